package eu.lanmetix.aal.remotesync;

import android.content.Context;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.ProtocolException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;

import eu.lanmetix.aal.Environments;
import eu.lanmetix.aal.datatypes.DropboxAuthData;
import eu.lanmetix.aal.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Provides utilities for reading from and writing to a Folder of the user's
 * Dropbox
 */
public class DropboxHandler implements IRemoteSyncHandler {

	//Class Fields
	private final static String TAG = "DropboxHandler";
	/**
	 * Limits how much of the token appears in getAuthDataReport.
	 */
	private static final int MAX_TOKEN_CHARACTERS_FOR_REPORTING = 10;
		
	/**
	 * Extensions are lowercase and without the dot, because acceptDownload lowercases the file
	 * name and adds the dot itself.
	 */
	private final static String[] SUPPORTED_FILE_EXTENSIONS = {
		"mp4" , "mov" , "webm" , "mpg" ,  "ogm" , "mpeg" , "avi" , "xwma" , "flv" , "jpg" , "png" , "jpeg" , "gif", "pdf"
	};
	
	

	//Member Fields
	
	/**
	 * The application context, used to access the cache directory
	 */
	private final Context mContext;
	
	/**
	 * The Dropbox client
	 */
	private final DbxClientV2 mClient;
	
	/**
	 * Data used for authentication
	 */
	private final DropboxAuthData.DropboxAuthServer mDropboxAuthServer = Environments.DROP_BOX_ENDPOINT;
	
	/**
	 *  token for this session
	 */
	private String mToken;
	
	/**
	 * Builds a DropboxAdapter, storing the input properly and making sure we have an
	 * auth token or a way to get one.
	 */
	public DropboxHandler(Context applicationContext, ITokenStorage tokenStorage) {

		mContext = applicationContext;
		
		// Auto-retry is disabled, so every failure reaches the listener at once and
		// OperationResult.shouldRetry decides what happens next.
		DbxRequestConfig requestConfig = DbxRequestConfig
		        .newBuilder("android-aal/1.0")
		        .withAutoRetryDisabled()
		        .build();
		
		// The storage must return a non-null string. An empty string means no token is stored yet.
		mToken = tokenStorage.getToken(mContext);

		//If we don't have a token, we get one from server
		if (mToken.length() == 0) {
			
			// A token from the server is saved so that later handlers reuse it rather than asking
			// again.
			mToken = mDropboxAuthServer.getToken();
			
			//The token obtained from the server is stored
			tokenStorage.setToken(mContext, mToken);
			
		}
		
		// The client is bound to this token for its lifetime. The token is never refreshed here.
		mClient = new DbxClientV2(requestConfig, mToken);
	}	
	
	/**
	 * Creates a new folder in Dropbox
	 * @param folder The folder
	 * @return true if the folder was created in Dropbox, false otherwise
	 * @throws IllegalArgumentException
	 */
	@Override
	public boolean createFolder(String folder) {
		if(StringUtils.isEmpty(folder)){
			throw new IllegalArgumentException("folder can't be null or empty");
		}
		
		//Creating new folder
		try {
			// Any Dropbox error, an existing folder included, is reported as false and not thrown.
			mClient.files().createFolder(folder);
			Log.d(TAG, "Folder created: " + folder );
			return true;
		} catch (DbxException e) {
			Log.e(TAG, "Error creating folder " + folder + " [" + e.toString() +  "]");
			return false;
		}
	}
	
	/**
	 * Deletes a folder from Dropbox
	 * @param folder The folder
	 * @return true if the folder was deleted in Dropbox, false otherwise
	 * @throws IllegalArgumentException
	 */
	@Override
	public boolean deleteFolder(String folder) {
		if(StringUtils.isEmpty(folder)){
			throw new IllegalArgumentException("folder can't be null or empty");
		}
		
		//Deleting folder
		try {
			// Permanent deletion, which cannot be restored from Dropbox history.
			mClient.files().permanentlyDelete(folder);
			Log.d(TAG, "Folder deleted: " + folder );
			return true;
		} catch (DbxException e) {
			Log.e(TAG, "Error deleting folder " + folder + " [" + e.toString() + "]");
			return false;
		}
	}
	
	/**
	 * Uploads a file to Dropbox
	 * @param fileToUpload The File to upload
	 * @param destinationPath The destination path
	 * @param progressListener the object to be notified if something happens during the transfer operation
	 * @return the Metadata of the uploaded file
	 * @throws IllegalArgumentException
	 */
	private FileMetadata upload(File fileToUpload, String destinationPath, FileSyncProgressListener progressListener) {
		
		// Null or empty arguments throw. Past these checks, the listener gets exactly one
		// onFinished call on every path.
		if(fileToUpload==null){
			throw new IllegalArgumentException("file can't be null");
		}
		
		if(StringUtils.isEmpty(destinationPath)){
			throw new IllegalArgumentException("destinationPath can't be null or empty");
		}
		
		FileInputStream inputStream = null;
		FileMetadata metadata = null;

		//Getting required object references
		try {
			inputStream = new FileInputStream(fileToUpload);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Local error putting file " + fileToUpload.getName() + " [" + e.toString() +  "]");
			progressListener.onFinished(OperationResult.FILE_ERROR);
			return metadata;
		}
		
		//Upload file to Dropbox
		try {
			// OVERWRITE replaces an existing file at the path, so repeating an upload does not
			// fail on a conflict.
			UploadBuilder upload = mClient.files().uploadBuilder(destinationPath).withMode(WriteMode.OVERWRITE);
			
			metadata = upload.start().uploadAndFinish(inputStream);
			
			Log.d(TAG, "File " + fileToUpload.getName() + " uploaded to " + destinationPath );
			progressListener.onFinished(OperationResult.NO_ERROR);
		} catch (com.dropbox.core.DbxException e) {
			Log.e(TAG, "Dropbox error putting file " + fileToUpload.getName() + " to destination path " + destinationPath + " [" + e.toString() +  "]");
			// UploadErrorException is not grouped with network errors, so it maps to UNKNOWN_ERROR.
			if (e instanceof InvalidAccessTokenException) {
				//Access error, warn the user
				progressListener.onFinished(OperationResult.AUTH_ERROR);
			} else if (e instanceof NetworkIOException || e instanceof ProtocolException || e instanceof ServerException) {
				//Network error, attempt later
				progressListener.onFinished(OperationResult.NETWORK_ERROR);
			} else {
				//Unknown, warn the user
				progressListener.onFinished(OperationResult.UNKNOWN_ERROR);
			}
		} catch (IOException e) {
			// A failure reading the local stream counts as a file error. The metadata stays null.
			progressListener.onFinished(OperationResult.FILE_ERROR);
		} finally {
			//Close the inputStream
			try {
				// The stream is never null here, because a failed open returned earlier.
				inputStream.close();
			} catch (IOException e) {
				Log.e(TAG, "There was a problem closing the inputStream uploading file", e);
			}
		}
		// Null whenever the upload failed. The listener has already been told why.
		return metadata;
	}

	@Override
	public void uploadFile(final File fileToUpload, final String destinationPath, final FileSyncProgressListener progressListener) {
		
		Log.d(TAG, "Going to upload " + fileToUpload.getAbsolutePath() + " to " + destinationPath);
		
		try {
			upload(fileToUpload, destinationPath, progressListener);
		} catch (IllegalArgumentException e) {
			// Argument errors are reported to the listener as FILE_ERROR instead of being thrown
			// to the caller.
			progressListener.onFinished(OperationResult.FILE_ERROR);
		}
	}

	@Override
	public void uploadContents(final String stringToUpload, final String destinationPath, final FileSyncProgressListener progressListener) {
		
		File tempFile;
		try {
			// The temp file goes in the app cache directory. A null suffix gives it the ".tmp"
			// extension.
			tempFile = File.createTempFile("metadatafile", null, mContext.getCacheDir());
			OutputStream os = new FileOutputStream(tempFile);
			// The string is encoded with the platform default charset.
			os.write(stringToUpload.getBytes());
			os.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot save metadata local file, aborting upload");
			progressListener.onFinished(OperationResult.FILE_ERROR);
			return;
		}
	
		Log.d(TAG, "Going to upload " + stringToUpload + " to " + destinationPath);
		
		try {
			upload(tempFile, destinationPath, progressListener);
		} catch (IllegalArgumentException e) {
			progressListener.onFinished(OperationResult.FILE_ERROR);
		} finally {
			tempFile.delete();
		}

	}

	/**
	 * Uploads the provided File to Dropbox and returns the link to view the
	 * uploaded File.
	 * 
	 * @param fileToUpload
	 *            the File to upload
	 * @param destinationPath
	 *            the path on Dropbox where the file will be located
	 * @param progressListener
	 *            the object notified when something happens during transfer
	 * @return the link to view the file in Dropbox.
	 */
	public String uploadFileWithLink(final File fileToUpload, final String destinationPath, final FileSyncProgressListener progressListener) {
		
		String sharedUrl;
		// The listener has already been notified by upload. On any failure the link step is
		// skipped.
		Metadata properUploadMetadata = upload(fileToUpload, destinationPath, progressListener);
		
		if (properUploadMetadata == null) {
			return null;
		}
		
		try {
			// If link creation fails, null is returned even though the listener already received
			// NO_ERROR.
			SharedLinkMetadata sharedLink = mClient.sharing().createSharedLinkWithSettings(properUploadMetadata.getPathLower());
			sharedUrl = sharedLink.getUrl();
		} catch (DbxException e) {
			Log.e(TAG, "Error creating link for properly uploaded file: " + fileToUpload.getPath());
			return null;
		}
		
		return sharedUrl;
	}

	@SuppressWarnings("unused")
	private boolean downloadFile(final String sourcePath, final String destinationFile) {
		throw new UnsupportedOperationException();
	}

	/**
	 * If this Handler supports downloading this file
	 * @param file the file to evaluate
	 * @return true if it's supported. False otherwiese
	 */
	public boolean acceptDownload(final File file){
		// Matching ignores case: "Clip.MP4" is accepted, "clipmp4" is not. Locale.US keeps
		// lowercasing independent of the device locale.
		for(String ext: SUPPORTED_FILE_EXTENSIONS){
			if(file.getName().toLowerCase(Locale.US).endsWith("." + ext)){
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAuthDataReport() {
		String shortToken = mToken;
		// A 40-character token is reported as its first 10 characters plus "...", 13 in all.
		// Tokens of 10 characters or fewer are shown whole.
		shortToken = shortToken.length() > MAX_TOKEN_CHARACTERS_FOR_REPORTING ? shortToken.substring(0, MAX_TOKEN_CHARACTERS_FOR_REPORTING).concat("...") : shortToken;  
		String shortTokenFVServer = "Token: " + shortToken;
		String getTheTokenServer = "FV server: " + mDropboxAuthServer.toString();
		
		return "DropBox auth data: " + getTheTokenServer + ". " + shortTokenFVServer;
	}
	
}
