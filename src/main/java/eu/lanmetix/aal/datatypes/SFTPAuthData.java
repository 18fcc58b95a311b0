package eu.lanmetix.aal.datatypes;

/**
 * Authentication data of the SFTP remote-sync server.
 */
public class SFTPAuthData {

	/**
	 * An SFTP server: its host, the user and password to log in with, and the remote folder
	 * uploads go to.
	 */
	public static class SFTPAuthServer {

		private final String mEndpoint;
		private final String mUser;
		private final String mPass;
		private final String mRemotePath;

		public SFTPAuthServer(String endpoint, String user, String pass, String remotePath) {
			mEndpoint = endpoint;
			mUser = user;
			mPass = pass;
			mRemotePath = remotePath;
		}

		public String getEndpoint() {
			return mEndpoint;
		}

		public String getUser() {
			return mUser;
		}

		public String getPass() {
			return mPass;
		}

		public String getRemotePath() {
			return mRemotePath;
		}

		@Override
		public String toString() {
			return mEndpoint + mRemotePath;
		}
	}
}
