package eu.lanmetix.aal.mapi;

import java.util.ArrayList;

/**
 * Response sent back by the platform after a Send Data request.
 *
 */
public interface ISendDataResponse extends IResponse {

	/**
	 * Returns the error description.
	 *
	 * @return the description
	 */
	public String getError();

	/**
	 * Returns the HasPendingMT flag.
	 *
	 * @return the flag value
	 */
	public boolean getHasPendingMT();

	/**
	 * Returns the IsComplete flag.
	 *
	 * @return the flag value
	 */
	public boolean getIsComplete();

	/**
	 * Returns the operation results.
	 *
	 * @return the results
	 */
	public ArrayList<IResult> getResults();

}
