package eu.lanmetix.aal.datatypes;

/**
 * Authentication data of the Dropbox remote-sync server.
 */
public class DropboxAuthData {

	/**
	 * A Dropbox server, reached with its access token.
	 */
	public static class DropboxAuthServer {

		private final String mToken;

		public DropboxAuthServer(String token) {
			mToken = token;
		}

		public String getToken() {
			return mToken;
		}

		@Override
		public String toString() {
			return "Dropbox";
		}
	}
}
