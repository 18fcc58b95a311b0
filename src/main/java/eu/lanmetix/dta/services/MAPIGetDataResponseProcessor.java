/*
 * Turns a server get-data reply into an acknowledgement to send back. process parses the XML with
 * a version-1 MAPI manager and passes only a get-data response to processGetDataResponse, which
 * builds one ACK and adds a result for each packet. Each packet body is Base64-decoded and its
 * structure validated, then looked up in the session store by packet id. A packet seen before has
 * its stored outcome resent. A new packet is split into data blocks and saved as mobile-terminated
 * rows, and its outcome is stored as session status 0 or 2.
 */
package eu.lanmetix.dta.services;

import android.util.Base64;
import android.util.Log;

import eu.lanmetix.aal.mapi.IGetDataACK;
import eu.lanmetix.aal.mapi.IGetDataResponse;
import eu.lanmetix.aal.mapi.IPacket;
import eu.lanmetix.aal.mapi.IResponse;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.aal.qfvcomm.IDataBlock;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.database.MobileTerminatedDataLayer;
import eu.lanmetix.dta.database.SessionInfoDataLayer;
import eu.lanmetix.dta.datatypes.MobileTerminated;
import eu.lanmetix.dta.datatypes.SessionInfo;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;
import eu.lanmetix.dta.utils.BuildUtils;
import eu.lanmetix.dta.utils.Constants;
import eu.lanmetix.dta.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MAPIGetDataResponseProcessor implements IGetDataResponseProcessor {
	
	public static final String TAG = "MAPIGetDataResponseProcessor";
	private final MAPIManager mMapiManager;
	private final String mMSISDN;
	/**
	 * Starts false and is updated only by a reply with at least one packet; an empty reply keeps
	 * the previous value.
	 */
	private boolean mHasServerPendingMT;
	
	public MAPIGetDataResponseProcessor(String msisdn) {
		// The MSISDN goes into every ACK created, so a null value is rejected here.
		if (msisdn==null) 
			throw new IllegalArgumentException("Arguments can not be null."); 
		mMSISDN = msisdn;
		mMapiManager = new MAPIManager(MAPIConstants.Version.V1);
	}

	@Override
	public boolean hasServerPendingMT() {
		return mHasServerPendingMT;
	}
	
	@Override
	public IGetDataACK process(MAPConnectionResponse response) {
		// Stays null when the reply is of another type or when any exception is thrown during
		// parsing or packet handling, since all exceptions are caught and logged below.
		IGetDataACK ack = null;
		try {
			IResponse iresponse = mMapiManager.parseXML(response.getResponse());
			if (iresponse.getResponseType() == MAPIConstants.ResponseType.GET_DATA_RESPONSE)
				ack = processGetDataResponse((IGetDataResponse) iresponse);
			else
				Log.w(TAG, "Error parsing GDRSP, unexpected response: " + response);
		} catch (Exception e) {
			Log.w(TAG, "Error parsing GDRSP: " + e.getMessage());
		}
		return ack;
	}
	
	private IGetDataACK processGetDataResponse(IGetDataResponse getDataResp) throws UnsupportedEncodingException {
		// An empty packet list returns no ACK and leaves the pending-MT flag unchanged.
		if(getDataResp.getPackets().size() == 0) {
			Log.v(TAG, "Nothing received from server");			
			return null;			
		}
		IGetDataACK ack = null;
		mHasServerPendingMT = getDataResp.getHasPendingMT();
		try {
			ack = mMapiManager.createNewGetDataACK(mMSISDN, "1", BuildUtils.getFirmwareForEcp());
		} catch (Exception e1) {
			Log.w(TAG, "Error creating IGetDataACK: " + e1.getMessage());
			// If the ACK cannot be built, no packet in this reply is handled or stored.
			return null;
		}
		for (int i=0; i <= getDataResp.getPackets().size() - 1; i++) {
			IPacket packet = getDataResp.getPackets().get(i);			
			Log.d(TAG, "Processing IPacket " + packet.getId());
			
			byte[] mtBytes = Base64.decode(packet.getBody(), Base64.NO_WRAP);
			if (Constants.LOG_LEVEL_DEBUG) Log.d(TAG, "Processing IPacket " + Utils.bytesToHEXString(mtBytes));
			
			int validationErrorCode = QfvProtocolManager.validateMTStructure(mtBytes);
			// A non-zero code fails the packet and stores status 2, so a redelivery of the same id
			// is answered FAIL from the store instead of being validated again.
			if(validationErrorCode != 0) {
				Log.d(TAG, "Validation error: " + validationErrorCode);
				ack.addResult(packet.getId(), MAPIConstants.ResultType.FAIL, "Unknown message type");
				SessionInfoDataLayer.getInstance().saveSessionInfo(new SessionInfo(packet.getId(), 2));				
				continue;
			}
			Log.d(TAG, "Validation success.");
			Log.d(TAG, "Checking session status...");
			SessionInfo info = SessionInfoDataLayer.getInstance().getSessionInfo(packet.getId());
			// -1 means no session stored for this packet yet
			int status = -1;
			if (info!=null) {
				status = info.getStatus();
			}
			if(status == -2) {
				Log.d(TAG, "Error getting sequence, no ACK for this packet");
				// Ends the whole loop and returns the ACK as built so far, so packets after this
				// one get no result.
				return ack;
			}
			if(status != -1) {

				Log.d(TAG, "Sequence " + packet.getId() + " repeated... resending status");								
				// Stored status maps to the resent result: 0 gives OK, 1 gives RETRY, and any
				// other value (for example 2) gives FAIL.
				if(status == 0) {
					ack.addResult(packet.getId(), MAPIConstants.ResultType.OK, null);
				} else if(status == 1) {
					ack.addResult(packet.getId(), MAPIConstants.ResultType.RETRY, null);
				} else {
					ack.addResult(packet.getId(), MAPIConstants.ResultType.FAIL, null);
				}
			} else {

				// A null block list leaves okSaving false, so the packet is failed and stored with
				// status 2.
				List<IDataBlock> blockList = QfvProtocolManager.parseMtStructure(mtBytes);
				boolean okSaving = false;
				if (blockList!=null) {
					List<MobileTerminated> mobileTerminatedList = new ArrayList<MobileTerminated>(blockList.size());
					for (IDataBlock data : blockList) {
						// Every block becomes its own row tagged with the packet id.
						MobileTerminated mt = new MobileTerminated(
								data.getApplicationId().toInt(),
								data.getApplicationData(),
								packet.getId()
								);
						mobileTerminatedList.add(mt);
						Log.d(TAG, "New Mt, data: " + Utils.bytesToHEXString(mt.getData()));
					}
					// All rows of a packet are saved in one call, and its single boolean decides
					// the whole packet's result.
					okSaving = MobileTerminatedDataLayer.getInstance().saveMobileTerminated(mobileTerminatedList);
				}
				if (okSaving) {
					ack.addResult(packet.getId(), MAPIConstants.ResultType.OK, null);
					SessionInfoDataLayer.getInstance().saveSessionInfo(new SessionInfo(packet.getId(), 0));
					Log.d(TAG, "Finished processing packet successfully");
				} else {
					ack.addResult(packet.getId(), MAPIConstants.ResultType.FAIL, null);
					SessionInfoDataLayer.getInstance().saveSessionInfo(new SessionInfo(packet.getId(), 2));
					Log.d(TAG, "Finished processing packet with error. Setting response as fail");
				}				
			}			
		}		
		return ack;
	}
	
	@Override
	public boolean fatalErrorProcessing() {
		// Always false for this processor.
		return false;
	}

}
