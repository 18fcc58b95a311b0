package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

/**
 * Get Data ACK request.
 *
 */
public interface IGetDataACK extends IRequest {

	/**
	 * Adds a result.
	 *
	 * @param packetId the packet id
	 * @param type the result type
	 * @param error the error information
	 */
	public void addResult(final long packetId, final MAPIConstants.ResultType type, final String error);

	/**
	 * Returns the results.
	 *
	 * @return the results
	 */
	public ArrayList<IResult> getResults();

}
