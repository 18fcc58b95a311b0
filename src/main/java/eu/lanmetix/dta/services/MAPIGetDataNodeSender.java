package eu.lanmetix.dta.services;

import android.util.Log;

import eu.lanmetix.aal.mapi.IGetData;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.dta.mapservice.IConnectionHandler;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;
import eu.lanmetix.dta.utils.Environments;

/**
 * This class uses the method GetData from the MAPI library, and sends the request through the connection handler specified in the Constructor.
 */
public class MAPIGetDataNodeSender implements IGetDataNodeSender {

    private static final String TAG = "MAPIGetDataNodeSender";

    private final String mMSISDN;
    private final String mFirmware;

    private boolean mError;
    private final IConnectionHandler mMapConnectionHandler;

    /**
     * MAPIGetDataNodeSender
     * @param MSISDN cant be NULL
     * @param firmware cant be NULL
     * @param mapConnectionHandler cant be NULL
     * @throws IllegalArgumentException if any object is NULL
     */
    public MAPIGetDataNodeSender(String MSISDN, String firmware, IConnectionHandler mapConnectionHandler) throws IllegalArgumentException {

        // All three are checked up front, so send never uses a null argument.
        if ( MSISDN == null || firmware == null || mapConnectionHandler == null ) {

            throw new IllegalArgumentException("Arguments can not be null.");
        }

        mMSISDN = MSISDN;
        mMapConnectionHandler = mapConnectionHandler;
        // Only send sets this; once true it stays true for this instance.
        mError = false;
        mFirmware = firmware;
    }

    @Override
    public MAPConnectionResponse send() {

        IGetData theRequest;
        MAPIManager lparser = null;

        //Creating get data
        try
        {
            lparser = new MAPIManager(MAPIConstants.Version.V1);
            theRequest = lparser.createNewGetData(mMSISDN, "1", mFirmware);
        } catch (Exception ex) {
            Log.w(TAG, "Error creating IGetData: " + ex.getMessage());
            // Returns null without any network call; callers check fatalErrorSending to stop.
            mError = true;
            return null;
        }

        // sending messages
        return mMapConnectionHandler.doSubmit(mMSISDN, Environments.DEFAULT_STANDARD_URL, Environments.DEFAULT_SECURITY_URL, theRequest.toXML());
    }

    @Override
    public boolean fatalErrorSending() {

        return mError;
    }
}
