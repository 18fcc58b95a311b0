/*
 * Runs device activation as queued background work: it builds an activation request from stored
 * activation data, the app version and the comm id, sends it over a newly initialized connection
 * handler, reads the server reply, and reports the outcome to the app through a local broadcast.
 * onHandleWork must load mKeyData before activateDevice runs, because activateDevice reads it to
 * fill the request. activateDevice returns null on success or a localized error string. Each stage
 * runs only while no error has been recorded, so the first failure decides the message. The
 * handler from createCommHandlerByPresets is finalized once request building, sending and parsing
 * end.
 */
package eu.lanmetix.dta.services;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.lanmetix.aal.mapi.IActivation;
import eu.lanmetix.aal.mapi.IActivationResponse;
import eu.lanmetix.aal.mapi.IResponse;
import eu.lanmetix.aal.mapi.MAPIConstants;
import eu.lanmetix.aal.mapi.MAPIManager;
import eu.lanmetix.aal.qfvcomm.IConfigManager;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.datatypes.ActivationKeyData;
import eu.lanmetix.dta.mapservice.MAPConnectionHandler;
import eu.lanmetix.dta.mapservice.MAPConnectionResponse;
import eu.lanmetix.dta.mapservice.MAPConnectionSecurity;
import eu.lanmetix.dta.preference.GenericPreference;
import eu.lanmetix.dta.utils.BuildUtils;
import eu.lanmetix.dta.utils.Utils;
import eu.lanmetix.dta.utils.Environments;

import java.io.IOException;

public class ActivationService extends JobIntentService {

    private static final String TAG = "ActivationService";
    /**
     * Intent extra key under which the failure broadcast carries the localized error string
     * returned by activateDevice.
     */
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";
    /**
     * Filled from preferences at the start of every onHandleWork call and read by activateDevice
     * for the operation id, phone, host and customer fields.
     */
    private ActivationKeyData mKeyData;

    /**
     * Passed to the connection handler's initialize call; 600000 ms is ten minutes.
     */
    private static final int MINIMUM_DNS_TTL = 600000; //en milliseconds

    /**
     * Convenience method for enqueuing work to this service.
     *
     * @param context
     * @param intent
     */
    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService requires the same job ID for every enqueue of a given service class, so
        // the ID comes from the shared JobServices constants.
        enqueueWork(context, ActivationService.class, JobServices.ACTIVATION_SERVICE_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        Log.d(TAG, "Running ActivationService");

        String errorMessage;

        mKeyData = GenericPreference.getActivationData();
        Intent i = new Intent();

        errorMessage = activateDevice();

        // A null result means every stage passed. Only then are the activated and new-comm-id
        // flags persisted, and this happens before the broadcast, so a receiver reacting to
        // success already sees them set.
        if (errorMessage == null) {
            //activation OK
            Log.d(TAG, "Activation completed successfully!");
            GenericPreference.setAppActivated(true);
            GenericPreference.setUsingNewCommId(true);
            i.setAction("activationSuccess");
        }
        else {
            //activation failed
            Log.d(TAG, "Activation failed");
            i.setAction("activationFailed");
            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }

        // LocalBroadcastManager delivers only to receivers registered with it inside this app's
        // process, under the action names set above.
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    //region activateDevice
    /**
     * activateDevice() returns error string or null if activation was successful
     */
    private String activateDevice() {
        //region Variable definition
        String errorMessage = null;
        MAPConnectionResponse connectionResponse = null;
        IActivation request = null;
        MAPConnectionHandler handler = null;
        String httpResp = null;
        MAPIManager tmpMapi = null;
        IConfigManager cfg = null;
        //endregion

        try {
            // A non-IO exception while initializing the handler skips straight to the outer catch
            // and the general communication error. The finally block below has not been entered
            // yet, so no handler is finalized in that case.
            handler = createCommHandlerByPresets();
            tmpMapi = new MAPIManager(MAPIConstants.Version.V1);
            cfg = QfvProtocolManager.getConfigManager();

            Log.d(TAG, "Communication activation - Parsers created");
            // The finally clause finalizes the handler on every exit from request building,
            // sending and parsing, whether an error string was set or an exception escaped.
            try {
                try {
                    //create request
                    byte[] msg = null;

                    //create message
                    String[] appVersionData = BuildUtils.getVersionNameSplitted();

                    // The version name is expected to split into at least three numeric parts: for
                    // example "2.3.1" gives 2, 3 and 1. A missing or non-numeric part throws here
                    // and is reported as a pre-communication error by the catch below.
                    msg = QfvProtocolManager.getMoStructure(cfg.getNewMoConfigDeviceActivationConfirmationBlock(true,
                            mKeyData.getOperationId(), Integer.parseInt(appVersionData[0]),
                            Integer.parseInt(appVersionData[1]), Integer.parseInt(appVersionData[2])));

                    String firmware = BuildUtils.getFirmwareForEcp(appVersionData);
                    // The binary confirmation block is Base64 encoded without line breaks so it
                    // can travel inside the XML request body.
                    request = tmpMapi.createNewActivation(mKeyData.getPhone(), "1", firmware,
                            Utils.getCommId(DTAApplication.getInstance()), mKeyData.getHostId(),
                            mKeyData.getCustomerName(), mKeyData.getCustomerId(),
                            Base64.encodeToString(msg, Base64.NO_WRAP));

                } catch (Exception ex) {
                    Log.e(TAG, "Error creating IActivity: " + ex.getMessage());
                    // Setting the error here keeps the request, which is still null, from being
                    // sent in the block below.
                    errorMessage = getString(R.string.error_activation_error_in_process_comm_pre);
                }

                if (errorMessage == null) {
                    Log.d(TAG, "Communication activation - Request created");

                    //communication for activation
                    connectionResponse = handler.doActivation(Environments.DEFAULT_SECURITY_URL, request.toXML());

                    Log.d(TAG, "Communication activation - Request executed");

                    // A non-zero status is treated as a connection failure, and the body is
                    // examined only when the status is 0. A body made only of whitespace gets its
                    // own message.
                    if (connectionResponse.getStatus() != 0) {
                        Log.e(TAG, "Error during doActivation: " + connectionResponse.getStatus());
                        errorMessage = getString(R.string.error_activation_error_in_process_comm_conn);
                    } else if (connectionResponse.getResponse().trim().equals("")) {
                        // response from the server is empty
                        Log.e(TAG, "Activation - Empty response received");
                        errorMessage = getString(R.string.error_activation_error_in_process_comm_conn_2);
                    }
                    else {
                        Log.d(TAG, "Communication activation - Response obtained");

                        httpResp = connectionResponse.getResponse();
                        IResponse mapiResponse;
                        IActivationResponse response = null;

                        // The parser may yield another IResponse type. Anything other than an
                        // activation response, and any parse exception, leaves response null with
                        // a response error recorded.
                        try {
                            //response
                            mapiResponse = tmpMapi.parseXML(connectionResponse.getResponse());

                            if (mapiResponse instanceof IActivationResponse)
                                response = (IActivationResponse) mapiResponse;
                            else
                            {
                                // unexpected response type
                                errorMessage = getString(R.string.error_activation_error_in_process_comm_resp);
                                Log.e(TAG, "Error parsing AR, unexpected response: " + httpResp);
                            }

                        } catch (Exception ex) {
                            Log.e(TAG, "Error parsing AR: " + ex.getMessage());
                            errorMessage = getString(R.string.error_activation_error_in_process_comm_resp);
                        }

                        // response stays null whenever parsing failed, so this block only runs
                        // with a valid activation response.
                        if (response != null) {
                            Log.d(TAG, "Communication activation - Response parsed");

                            if (response.getResultType() != MAPIConstants.ResultType.OK)
                            {
                                // Each of these error codes maps to its own message and to an
                                // analytics event in the "Activation Errors" category.
                                if (response.getErrorCode() == MAPIConstants.ActivationErrorCode.INTERNAL) {
                                    errorMessage = getString(R.string.error_activation_error_in_process_server_response_1);
                                    DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Internal server error");
                                }
                                else if (response.getErrorCode() == MAPIConstants.ActivationErrorCode.UNKNOWN_COMPANY) {
                                    errorMessage = getString(R.string.error_activation_error_in_process_server_response_2);
                                    DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Unknown company");
                                }
                                else if (response.getErrorCode() == MAPIConstants.ActivationErrorCode.UNKNOWN_HOST) {
                                    errorMessage = getString(R.string.error_activation_error_in_process_server_response_3);
                                    DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Unknown host");
                                }
                                else if (response.getErrorCode() == MAPIConstants.ActivationErrorCode.OTHER_COMPANY) {
                                    errorMessage = getString(R.string.error_activation_error_in_process_server_response_4);
                                    DTAApplication.getInstance().getAnalytics().logAction("Activation", "Activation Errors", "Linked to other company");
                                }
                            }
                            else	//Activation OK from server
                            {
                                Log.d(TAG, "Communication activation - Server activation done");

                                //sec mechanism
                                //only saves the information about sec mechanism if is provided by the server
                                if (response.getExpiration() > 0 && !response.getKey().equals(""))
                                {
                                    Log.d(TAG, "Communication activation - Server send key");

                                    Log.d(TAG, "Key received - expiration: " + response.getExpiration() );

                                    // Reached only when the server sends both a positive
                                    // expiration and a non-empty key. The pair is registered
                                    // through MAPConnectionSecurity under this device's comm id.
                                    MAPConnectionSecurity theSecurityMechanism = new MAPConnectionSecurity(response.getKey(), response.getExpiration());
                                    MAPConnectionSecurity.setMapConnectionSecurity(Utils.getCommId(DTAApplication.getInstance()), theSecurityMechanism);
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                handler.finalize();
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "communicationActivation - General exception [" + ex.getMessage() + "]");
            // Catches anything not handled above, including exceptions from doActivation, the
            // response handling or finalize, and replaces any earlier message with the general
            // communication error.
            errorMessage = getString(R.string.error_activation_error_in_process_comm);
        }

        return errorMessage;
    }
    //endregion activateDevice

    private MAPConnectionHandler createCommHandlerByPresets() throws Exception {

        MAPConnectionHandler handler;
        handler = new MAPConnectionHandler(Utils.getCommId(DTAApplication.getInstance()));
        // * initialize the connection
        boolean initialized = false;
        // Loops until initialize returns true. An IOException, for example while opening the
        // client.bks asset, is logged and the attempt is repeated; any other exception propagates
        // to activateDevice.
        while(!initialized) {
            Log.d(TAG, "Initializing MapConnectionHandler...");
            try {
                // Ports 755 and 443 are the same values
                // CommunicationService.needsToRefreshCommunication compares against.
                initialized = handler.initialize(755, 443, MINIMUM_DNS_TTL, getResources().getAssets().open("client.bks"));
            } catch (IOException e) { // while we could not load client.bks...
                // report an error and retry
                Log.w(TAG, "Error initializing MapConnectionHandler: " + e.getMessage());
            }
        }

        return handler;
    }

}
