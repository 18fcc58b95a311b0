/*
 * Declares a single submit operation that takes a URL and three string arguments and returns a
 * MAPConnectionResponse.
 */
package eu.lanmetix.dta.mapservice;

public interface IConnectionHandler {
	
	public MAPConnectionResponse doSubmit(String url,
		String connectionProperties,
		String urlData,
		String doAllowingSelfSignedCertificates);

}
