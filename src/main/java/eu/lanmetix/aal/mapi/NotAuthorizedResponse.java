/*
 * Fixed reply for a bare <NA/> body, reporting the not-authorized response type with a FAIL
 * result.
 */
package eu.lanmetix.aal.mapi;

class NotAuthorizedResponse implements IResponse {

	@Override
	public MAPIConstants.ResponseType getResponseType() {
		return MAPIConstants.ResponseType.NOT_AUTHORIZED_RESPONSE;
	}

	@Override
	public MAPIConstants.ResultType getResultType() {
		return MAPIConstants.ResultType.FAIL;
	}

}
