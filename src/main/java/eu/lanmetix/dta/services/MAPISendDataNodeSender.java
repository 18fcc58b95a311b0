/*
 * Builds and submits the send-data XML for outgoing items. sendPackets takes a list of
 * mobile-originated rows and sendFile takes one application file. Both create a fresh ISendData
 * node, fill it, serialize it to XML and hand it with the MSISDN and the default URLs to the
 * connection handler. The caller's sequence number is stamped on each entry and advanced after it,
 * wrapping past 255 to 0. Subclasses can read the resulting sequence and last XML through the
 * protected getters. Any failure before submission sets an error flag and returns null.
 */
package eu.lanmetix.dta.services;

import android.util.Base64;
import android.util.Log;

import eu.lanmetix.aal.mapi.ISendData;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.dta.datatypes.DTAApplicationFile;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.mapservice.IConnectionHandler;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;
import eu.lanmetix.dta.utils.FileUtils;
import eu.lanmetix.dta.utils.Utils;
import eu.lanmetix.dta.utils.Environments;

import java.io.File;
import java.util.List;

public class MAPISendDataNodeSender implements ISendDataNodeSender {

	private static final String TAG = "MAPISendDataNodeSender";
	private final String mMSISDN;
	private final String mFirmware;
	private final IConnectionHandler mMapConnectionHandler;
	private ISendData mSendDataNode;
	private String mSendDataXML;
	/**
	 * Set true by a failed send and never reset, so after one failure fatalErrorSending reports
	 * true for the rest of this instance's life.
	 */
	private boolean mError;
	/**
	 * Next sequence to assign; starting at 254 with three packets, they get 254, 255 and 0, and 1
	 * is left here.
	 */
	private int mSequence;
	/**
	 * Used for packets whose company id is 0, and for every file.
	 */
	private final long mDefaultCid;
	private List<MobileOriginated> mMobileOriginatedItems;
	private DTAApplicationFile mDtaApplicationFile;
	
	public MAPISendDataNodeSender(String msisdn, long defaultCid, String firmware, IConnectionHandler mapConnectionHandler) {
		this.mMSISDN = msisdn;
		this.mFirmware = firmware;
		this.mMapConnectionHandler = mapConnectionHandler;
		this.mError = false;
		this.mDefaultCid = defaultCid;
	}

	@Override
	public boolean fatalErrorSending() {
		return mError;
	}

	@Override
	public MAPConnectionResponse sendPackets(List<MobileOriginated> mobileOriginatedItems, int sequence) {

		mSequence = sequence;
		if (mobileOriginatedItems!=null) {
			mMobileOriginatedItems = mobileOriginatedItems;
		} else {
			Log.w(TAG, "mobileOriginatedItems list is null.");
			mError = true;
			return null;
		}
		initSendDataNode();
		// Short-circuit keeps the fill from running on a null node when creation failed.
		if (mSendDataNode == null || !addPacketsToSendDataNode()) {
			mError = true;
			return null;			
		}
		else {			
			mSendDataXML = mSendDataNode.toXML();
			// The handler's response is returned without inspection, and the submission never
			// changes mError.
			MAPConnectionResponse response = mMapConnectionHandler.doSubmit(
					mMSISDN,
					Environments.DEFAULT_STANDARD_URL,
					Environments.DEFAULT_SECURITY_URL, 
					mSendDataXML
					);

			return response;
		}
	}
	
	@Override
	public MAPConnectionResponse sendFile(DTAApplicationFile dtaApplicationFile, int sequence) {

		mSequence = sequence;
		if (dtaApplicationFile!=null) {
			mDtaApplicationFile = dtaApplicationFile;
		} else {
			Log.w(TAG, "dtaApplicationFile is null.");
			mError = true;
			return null;
		}
		initSendDataNode();
		if (mSendDataNode == null || !addFileToSendDataNode()) {
			mError = true;
			return null;			
		}
		else {			
			mSendDataXML = mSendDataNode.toXML();
			MAPConnectionResponse response = mMapConnectionHandler.doSubmit(
					mMSISDN,
					Environments.DEFAULT_STANDARD_URL,
					Environments.DEFAULT_SECURITY_URL, 
					mSendDataXML
					);

			return response;
		}
	}

	private void initSendDataNode() {
		Log.d(TAG, "Filling ISendData...");
		MAPIManager mapiManager;
		// Cleared first so that a creation failure leaves null, not the previous call's node,
		// which the callers' null check depends on.
		mSendDataNode = null;
		try {
			mapiManager = new MAPIManager(MAPIConstants.Version.V1);
			mSendDataNode = mapiManager.createNewSendData(mMSISDN, "1", mFirmware);
			Log.d(TAG, "ISendData created correctly");
		} catch (Exception e) {
			Log.w(TAG, "Error creating ISendData: " + e.getMessage());
		}
	}
	
	private boolean addPacketsToSendDataNode() {
		// Stays -1 in the log if the first item fails before its id is read.
		long id = -1;
		
		try {			
			// An empty list adds nothing, returns true and still gets submitted as an empty node.
			for(MobileOriginated mo : mMobileOriginatedItems){				
				id = mo.getId();
				long cid = (mo.getCompanyId() != 0)?mo.getCompanyId() : mDefaultCid;
				mSendDataNode.addPacket(id, cid, mSequence,
						Base64.encodeToString(mo.getData(), Base64.NO_WRAP));
				Log.d(TAG, "MO row, ID: " + mo.getId() +", added to the packet.");
				Log.d(TAG, "MO row, data: " + Utils.bytesToHEXString(mo.getData()));
				// Advanced only after addPacket succeeds; if a later item throws, the partly
				// filled node is not submitted because false is returned.
				updateLocallySendDataSequence();
			}
			Log.d(TAG, "ISendData filled correctly");
			return true;
		} catch (Exception e) {
			Log.w(TAG, "Error filling ISendData with packet id " + id + ": " + e.getMessage());
			return false;
		}	
	}
	
	private boolean addFileToSendDataNode() {	
		long id = mDtaApplicationFile.getId();
		String fileContentBase64 = null;
		int contentType = mDtaApplicationFile.getContentType();
		int fileType = mDtaApplicationFile.getType();
		String filePath = mDtaApplicationFile.getPath();
		
		// A missing or unread file gives null, which returns false and makes sendFile set the
		// error flag.
		byte[] fileContentBytes = getFileContentInBytes(filePath);
		if(fileContentBytes != null) {
			fileContentBase64 = Base64.encodeToString(fileContentBytes, Base64.NO_WRAP);
			try {
				// Any exception thrown while converting the stored type codes or adding the file
				// is logged and reported as false.
				mSendDataNode.addFile(id, mDefaultCid, mSequence, MAPIConstants.ContentType.fromInt(contentType),
						MAPIConstants.FileType.fromInt(fileType), fileContentBase64);
				updateLocallySendDataSequence();
				Log.d(TAG, "ISendData filled correctly");
				return true;
			} catch (Exception e) {
				Log.w(TAG, "Error filling ISendData with file id " + id + ": " + e.getMessage());
				return false;
			}
		}
		return false;
	}
	


	private byte[] getFileContentInBytes(String filePath) {
		File file = new File(filePath);
		byte[] fileContentBytes = null;
		if(file.exists()) {
			fileContentBytes = FileUtils.readFileContentBytes(file);
		} else {
			Log.w(TAG, filePath + " file does not exist.");
		}
		return fileContentBytes;
	}

	private void updateLocallySendDataSequence(){
		// Keeps the value in 0–255 after each step: 255 becomes 256 and is then reset to 0.
		mSequence++;
		if (mSequence>255){
			mSequence = 0;
		}
	}

	protected String getSendDataXML() {
		return mSendDataXML;
	}

	protected int getSequence() {
		return mSequence;
	}

}
