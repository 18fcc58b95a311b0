package eu.lanmetix.aal.remotesync;

import android.content.Context;

import java.io.File;

/**
 * Interface for Dropbox, Google Drive and other handlers.
 */
public interface IRemoteSyncHandler {
	
	/**
	 * TokenStorage
	 */
	public interface ITokenStorage {
		
		/**
		 * Gets the token from the storage
		 * @return the token
		 */
		public String getToken(final Context context);
		
		/**
		 * Sets the token in the storage 
		 * @param token the token to save
		 */
		public void setToken(final Context context, final String token);
	}
	
	/**
	 * Responses received when transferring a file
	 */
	public enum OperationResult {
		/**
		 * Each result says whether the transfer should be attempted again. Only NETWORK_ERROR,
		 * FILE_ERROR and AUTH_ERROR return true.
		 */
		NO_ERROR {
			@Override
			public boolean shouldRetry(){
				return false;
			}
		},
		NETWORK_ERROR {
			@Override
			public boolean shouldRetry(){
				return true;
			}
		},
		FILE_ERROR {
			@Override
			public boolean shouldRetry(){
				return true;
			}
		},
		/**
		 * Authentication failures are retried, unlike UNKNOWN_ERROR, which is given up on.
		 */
		AUTH_ERROR {
			@Override
			public boolean shouldRetry(){
				return true;
			}
		},
		UNKNOWN_ERROR {
			@Override
			public boolean shouldRetry(){
				return false;
			}
		},
		/**
		 * A file deleted locally cannot be uploaded again, so this is not retried.
		 */
		FILE_DELETED_ERROR {
			@Override
			public boolean shouldRetry(){
				return false;
			}
		};
		
		
		/**
		 * Abstract, so every constant must give its own answer. A new constant will not compile
		 * without one.
		 */
		public abstract boolean shouldRetry();
			
	}
	
	/**
	 * Base class for monitoring the progress of transferring a file
	 */
	public abstract class FileSyncProgressListener {
		
		/**
		 * Action to perform on progress
		 * @param bytesCopied bytes copied so far
		 * @param totalBytes total bytes of the file
		 */
		public abstract void onProgress(long bytesCopied, long totalBytes);
		
		/**
		 * The operation has finished
		 * @param result the result of the operation
		 */
		public abstract void onFinished(OperationResult result);
		
	}

	/**
	 * Creates a folder
	 * @param folderName The relative folder path
	 * @return true if the operation finished ok, false otherwise
	 */
	boolean createFolder(String folderName);
	
	/**
	 * Deletes a folder
	 * @param folderName The folderPath
	 * @return true if the operation finished ok, false otherwise
	 */
	boolean deleteFolder(String folderName);

	/**
	 * Uploads a file to the remote storage
	 * @param sourceFile File to upload
	 * @param destFile Destination file
	 * @param progressListener the object notified when something happens during transfer
	 */
	void uploadFile(File sourceFile, String destFile, FileSyncProgressListener progressListener);
	
	/**
	 * Uploads the contents in a String to a file
	 * @param contents The contents to store
	 * @param destinationPath the destination path to use
	 * @param progressListener the object notified when something happens during transfer
	 */
	void uploadContents(String contents, String destinationPath, FileSyncProgressListener progressListener);
	
	/**
	 * Returns a report regarding the auth data 
	 * @return the info 
	 */
	String getAuthDataReport();
	
}
