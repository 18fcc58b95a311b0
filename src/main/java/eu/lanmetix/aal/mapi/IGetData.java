package eu.lanmetix.aal.mapi;

/**
 * Get Data request.
 *
 */
public interface IGetData extends IRequest {

}
