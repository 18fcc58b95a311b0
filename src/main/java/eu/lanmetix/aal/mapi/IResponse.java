package eu.lanmetix.aal.mapi;

/**
 * A basic response.
 *
 */
public interface IResponse {

	/**
	 * Returns the response type for better identification after parsing.
	 *
	 * @return the response type
	 */
	public MAPIConstants.ResponseType getResponseType();

	/**
	 * Returns the result type.
	 *
	 * @return the result type
	 */
	public MAPIConstants.ResultType getResultType();

}
