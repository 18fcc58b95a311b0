package eu.lanmetix.aal.mapi;

/**
 * Platform check request.
 *
 */
public interface ICheckPlatform extends IRequest {

}
