/*
 * Interprets the server reply to a send-data submission. processPacketsResult and
 * processFileResult both parse the XML with a version-1 MAPI manager and keep only a send-data
 * response in a shared field that their private helpers then read. A complete reply carries one
 * result for everything; otherwise per-id results are matched to the sent items or the file. For a
 * packet list each item's status is set to 1, 0 for retry or 418 for failure. For a file the
 * outcome is a boolean. The pending-MT flag and an error flag are exposed through the interface
 * methods.
 */
package eu.lanmetix.dta.services;

import android.util.Log;

import eu.lanmetix.aal.mapi.IResponse;
import eu.lanmetix.aal.mapi.IResult;
import eu.lanmetix.aal.mapi.ISendDataResponse;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.dta.datatypes.DTAApplicationFile;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Error handling: The error status on the {@link MobileOriginated} will be set to HTTP
 * ISendData error codes:
 * 
 * 418 - IresponseFail
 */
public class MAPISendDataResponseProcessor implements ISendDataResponseProcessor{

	public static final String TAG = "MAPISendDataResponseProcessor";
	private List<MobileOriginated> mMobileOriginatedSentList;
	private ISendDataResponse mSendDataResponse;
	/**
	 * Set true when a reply cannot be parsed as a send-data response and never reset.
	 */
	private boolean mError = false;
	private boolean mHasServerPendingMT;
	private DTAApplicationFile mDtaApplicationFile;
	
	@Override
	public boolean fatalErrorProcessing() {
		return mError;
	}

	@Override
	public boolean hasServerPendingMT() {
		return mHasServerPendingMT;
	}
	
	@Override
	public List<MobileOriginated> processPacketsResult(MAPConnectionResponse response, List<MobileOriginated> sendList) {
		mMobileOriginatedSentList = sendList;
		parseSendDataResponse(response.getResponse());
		if (mSendDataResponse == null) {
			mError = true;
			// An unusable reply marks every sent item 418 and returns the list rather than null.
			updateAllMobileOriginatedStatus(418);
		} else {
			processPacketsFromSendDataResponse();
		}
		return mMobileOriginatedSentList;
	}

	private void parseSendDataResponse(String mapConnectionResponse) {
		// Reset so that a failed parse cannot leave the previous call's response in place.
		mSendDataResponse = null;
		MAPIManager mapiManager = new MAPIManager(MAPIConstants.Version.V1);
		try {
			IResponse iresponse = mapiManager.parseXML(mapConnectionResponse);
			if (iresponse.getResponseType() == MAPIConstants.ResponseType.SEND_DATA_RESPONSE)
				mSendDataResponse = (ISendDataResponse) iresponse;
			else
				Log.e(TAG, "Error parsing SendDataResponse, unexpected response: " + mapConnectionResponse);
		} catch (Exception e) {
			Log.e(TAG, "Error parsing SendDataResponse: " + e.getMessage());
		}

	}

	private void updateAllMobileOriginatedStatus(int status){
		for(MobileOriginated mo : mMobileOriginatedSentList){
			mo.setStatus(status);
		}
	}

	private void processPacketsFromSendDataResponse(){

		mHasServerPendingMT = mSendDataResponse.getHasPendingMT();
		if(mSendDataResponse.getIsComplete()){			
			if(mSendDataResponse.getResultType() == MAPIConstants.ResultType.RETRY){
				Log.w(TAG, "Full retry received, nothing to do. Error: " + mSendDataResponse.getError());
				// A full retry returns null instead of the list, and no item status is changed.
				mMobileOriginatedSentList = null;
			}else if(mSendDataResponse.getResultType() == MAPIConstants.ResultType.FAIL){
				Log.w(TAG, "Full FAIL received from server with error: " + mSendDataResponse.getError());
				updateAllMobileOriginatedStatus(418);
			}else{
				updateAllMobileOriginatedStatus(1);
			}
		}else{

			ArrayList<IResult> resultList = mSendDataResponse.getResults();

			for(MobileOriginated mo : mMobileOriginatedSentList){

				long mobileOriginatedId = mo.getId();
				// Default for items without a matching result; with sent ids 5 and 6 and only a
				// FAIL result for 6, item 5 gets 1 and item 6 gets 418. An OK result also leaves
				// 1.
				mo.setStatus(1);

				for(IResult r : resultList){
					long resultId = r.getId();
					if(mobileOriginatedId == resultId){
						if(r.getType() == MAPIConstants.ResultType.FAIL){
							mo.setStatus(418);
						}else if( r.getType() == MAPIConstants.ResultType.RETRY){
							mo.setStatus(0);
							Log.v(TAG, "RETRY received from server for id " + resultId + " with error: " + r.getError());
						}
						// Only the first result with a matching id is used.
						break;
					}
				}

			}
		}
	}
	
	@Override
	public boolean processFileResult(DTAApplicationFile dtaApplicationFile, MAPConnectionResponse response) {
		mDtaApplicationFile = dtaApplicationFile;
		// On a parse failure the pending-MT flag keeps its previous value.
		parseSendDataResponse(response.getResponse());
		if (mSendDataResponse == null) {
			mError = true;
			return false;
		} else {
			return processFileFromSendDataResponse();
		}
	}
	
	private boolean processFileFromSendDataResponse(){
		boolean okProcess = false;
		mHasServerPendingMT = mSendDataResponse.getHasPendingMT();
		if(mSendDataResponse.getIsComplete()){
			if(mSendDataResponse.getResultType() == MAPIConstants.ResultType.RETRY){
				Log.w(TAG, "Full retry received, nothing to do. Error: " + mSendDataResponse.getError());
			}else if(mSendDataResponse.getResultType() == MAPIConstants.ResultType.FAIL){
				Log.w(TAG, "Full FAIL received from server with error: " + mSendDataResponse.getError());
				// A full FAIL returns true, the same as OK; only a full RETRY returns false.
				okProcess = true;
			}else{
				okProcess = true;
			}
		}else{			
			ArrayList<IResult> resultList = mSendDataResponse.getResults();
			for(IResult r : resultList){
				long resultId = r.getId();
				// The first result with the file's id decides: RETRY gives false, FAIL or any
				// other type gives true.
				if(mDtaApplicationFile.getId() == resultId){
					if( r.getType() == MAPIConstants.ResultType.RETRY){
						Log.w(TAG, "RETRY received from server with error: " + mSendDataResponse.getError() + 
								" for file id " + mDtaApplicationFile.getId() );
					} else if(r.getType() == MAPIConstants.ResultType.FAIL){
						Log.w(TAG, "FAIL received from server with error: " + mSendDataResponse.getError() + 
								" for file id " + mDtaApplicationFile.getId());
						okProcess = true;
					} else {
						okProcess = true;
					}
					return okProcess;
				}
			}
			// No result for the file leaves okProcess false.
			Log.w(TAG, "Result response for file (id) " + mDtaApplicationFile.getId() +  " didn't receive");
		}		
		return okProcess;
	}

}
