package eu.lanmetix.dta.modules.configuration;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import eu.lanmetix.aal.qfvcomm.IServiceSetting;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.WorkflowServiceSetting;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtConfigDeactivationRequestBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtConfigServiceSettingBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroDeletionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroFieldDefinitionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroPrefilledDefinitionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtStatusRequestBlock;
import eu.lanmetix.aal.utils.DateUtils;
import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.database.IOriginatedDataLayer;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.dispatchers.iodata.DataListener;
import eu.lanmetix.dta.dispatchers.iodata.IExternalDataHandler;
import eu.lanmetix.dta.preference.GenericPreference;

import java.util.Date;
import java.util.List;

public class ConfigurationModule {

    public static final String TAG = "ConfigurationModule";
    private final IExternalDataHandler mIODataHandler;
    private final IOriginatedDataLayer mMODataLayer;

    public ConfigurationModule(IExternalDataHandler ioWriteHandler, IOriginatedDataLayer moDataLayer) {
        // throw runtime exception if there are null instances
        if (ioWriteHandler == null || moDataLayer == null) {
            throw new IllegalArgumentException("Injected dependencies has to be not null.");
        }

        mIODataHandler = ioWriteHandler;
        mMODataLayer = moDataLayer;
    }

    /**
     * Callback for CONFIGURATION data. It runs on the looper of the thread started in
     * registerListeners, not on the caller's thread.
     */
    DataListener.IDataListenerCallback mConfigurationDataListenerCallback = new DataListener.IDataListenerCallback() {
        @Override
        public void onNewIncomingData(long dataId, byte[] data, int currentSegment, long packetId) {
            Log.d(TAG, "Got incoming data with id " + dataId + ". Index for currentSegment is: " + currentSegment);
            List<IMtBlock> parsedBlocks = null;
            try {
                parsedBlocks = QfvProtocolManager.getConfigManager().parseApplicationData(data);
            } catch (Exception e) {
                Log.e(TAG, "Exception parsing application data.");
            }
            // A parse failure or an empty block list reports status 1 for the requested segment
            // and processes nothing.
            if (parsedBlocks == null || parsedBlocks.isEmpty()) {
                Log.e(TAG, "error parsing MT segment for CONFIG app");
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.CONFIGURATION, dataId, currentSegment, 1,
                        currentSegment);
                return;
            }

            int totalSegments = parsedBlocks.size();
            // currentSegment is ZERO-based, totalSegments is ONE-based
            int segmentToParse = currentSegment + 1;
            // Rejects a start index past the last parsed block. For example, currentSegment 3 with
            // 3 blocks gives segmentToParse 4, which is greater than 3.
            if (segmentToParse > totalSegments) {
                Log.e(TAG, "cannot parse a segment " + currentSegment + " higher than the current total " + totalSegments + " for CONFIG app");
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.CONFIGURATION, dataId, currentSegment, 1, totalSegments);
                return;
            }

            int errorStatus;
            // Processes every block from currentSegment to the end and reports each one
            // separately. For example, currentSegment 2 with 5 blocks handles indices 2, 3 and 4.
            for (int segmentIndex = currentSegment; segmentIndex < totalSegments; segmentIndex++) {
                Log.d(TAG, "Processing CONFIG block with index " + segmentIndex + " (total " + totalSegments + " blocks)");
                errorStatus = processMtBlock(parsedBlocks.get(segmentIndex), packetId);
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.CONFIGURATION, dataId, segmentIndex, errorStatus, totalSegments);
            }
        }

        @Override
        public void onUpdatedOutgoingData(long dataId, long packetId, int status) {
            // Status 1 is reported as 0 and status 418 as 1. Any other status is not reported.
            if (status == 1) {
                mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.CONFIGURATION, 0, dataId);
            } else if (status == 418) {
                mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.CONFIGURATION, 1, dataId);
            }
        }
    };

    /**
     * The method handles the raw application data. Based on the data it calls different methods
     * from Macro and Config module
     *
     * @param mtBlock the parsed data
     * @param packetId id of the packet the block arrived in
     * @return the status reported back for the processed block
     */
    private int processMtBlock(IMtBlock mtBlock, long packetId) {
        // Macro blocks are identified by instance of the block and are not handled here
        if (mtBlock instanceof IMtMacroDeletionBlock ||
                mtBlock instanceof IMtMacroFieldDefinitionBlock ||
                mtBlock instanceof IMtMacroPrefilledDefinitionBlock ||
                mtBlock instanceof IMtMacroTextDefinitionBlock) {
            return 2;
        }
        if (mtBlock instanceof IMtStatusRequestBlock) {
            IMtStatusRequestBlock block = (IMtStatusRequestBlock) mtBlock;
            // If status is requested for macros, calls SendMacroStatus from MacroModule
            for (byte reference : block.getRequests()) {
                if (reference == 2) {
                    Log.d(TAG, "Got a status request for macros with cid " + block.getCid() + ", asking MacroModule to send it");
                    DTAApplication.getInstance().getMacroModule().sendMacroStatus();
                } else if (reference == 0) {
                    // TODO implement status for service settings
                    Log.w(TAG, "Got a status request for services, not implemented yet");
                } else if (reference == 1) {
                    // TODO implement status for psets
                    Log.w(TAG, "Got a status request for PSETs, not implemented yet");
                }
            }
            return 0;
        }
        if (mtBlock instanceof IMtConfigDeactivationRequestBlock) {
            // With no application instance nothing is saved, but the block is still reported as 0.
            if(DTAApplication.getInstance() != null){
                IMtConfigDeactivationRequestBlock configDeactivationBlock = (IMtConfigDeactivationRequestBlock) mtBlock;
                saveDeactivationParametersInPreference(packetId, configDeactivationBlock.getOperationId(), configDeactivationBlock.getCid());
            }
            return 0;
        }
        if (mtBlock instanceof IMtConfigServiceSettingBlock) {
            if(DTAApplication.getInstance() != null){
                IMtConfigServiceSettingBlock configServiceSettingBlock = (IMtConfigServiceSettingBlock) mtBlock;
                if (configServiceSettingBlock.getSetting() != null) {
                    // TODO extend with other types as well
                    handleServiceSettingBlock(configServiceSettingBlock);
                } else {
                    Log.d(TAG,"Received a service setting for unsupported block, do nothing");
                }
            }

            return 0;
        }

        return 1;
    }

    /**
     * Stores the operation, customer and packet ids before the deactivating flag. Whenever the
     * flag is set, the ids from the same request are already stored.
     */
    private void saveDeactivationParametersInPreference(long packet_id, long operationId, long customerID){

        Log.d(TAG, "Deactivation operation Id: " + operationId);
        GenericPreference.setAppDeactivatingOperationId(operationId);

        Log.d(TAG, "Deactivation customer Id: " + customerID);
        GenericPreference.setAppDeactivatingCustomerID(customerID);

        Log.d(TAG, "Deactivation packet Id: " + packet_id);
        GenericPreference.setAppDeactivatingPacketID(packet_id);
        GenericPreference.setAppDeactivating(true);

    }

    /**
     * Registers it's listeners which can be notified when new incoming data arrives.
     */
    public void registerListeners() {
        // Each call starts a new HandlerThread and registers another DataListener. Call it once
        // per module instance.
        HandlerThread configurationHandlerThread = new HandlerThread("ConfigurationHandlerThread");
        configurationHandlerThread.start();
        Handler configurationDataListenerHandler = new Handler(configurationHandlerThread.getLooper());
        mIODataHandler.addModuleDataListener(QfvCommConstants.ApplicationId.CONFIGURATION, new DataListener(configurationDataListenerHandler, mConfigurationDataListenerCallback));
    }

    /**
     * Creates and persist block with Supported Capabilities.
     *
     * @param deviceFirmwareVersion installed firmware version in the separated fields (major, minor, build)
     */
    public void persistMoSupportedCapabilities(String[] deviceFirmwareVersion) {
        // Validation runs before the block is built, so an invalid array throws before anything is
        // saved.
        abortIfWrongDeviceFirmwareVersion(deviceFirmwareVersion);

        MobileOriginated mobileOriginated = getMobileOriginatedPacketFromCurrentMobileFeaturesSupportedMoBlock(deviceFirmwareVersion);

        mMODataLayer.saveMobileOriginated(mobileOriginated);

        Log.d(TAG,"Persisted block with Supported Features into MO Database");

    }

    /**
     * Throws IllegalArgumentException if deviceFirmwareVersion is null
     * Throws IllegalArgumentException if deviceFirmwareVersion does not contain exactly 3 elements
     *
     * @param deviceFirmwareVersion installed firmware version in the separated fields (major, minor, build)
     */
    private void abortIfWrongDeviceFirmwareVersion(String[] deviceFirmwareVersion) {
        // The length check only covers the element count. A non-numeric part such as {"1","x","3"}
        // passes here, and Integer.parseInt then throws NumberFormatException while the block is
        // being built.
        if (deviceFirmwareVersion == null) {
            throw new IllegalArgumentException("deviceFirmwareVersion should not be null.");
        }
        if (deviceFirmwareVersion.length != 3) {
            throw new IllegalArgumentException("deviceFirmwareVersion should contain major, minor and build parameters.");
        }
    }

    /**
     * Calls the config manager's getNewMoConfigCurrentMobileFeaturesSupportedBlock method and
     * constructs MobileOriginated object from returned IMoBlock instance
     *
     * @param deviceFirmwareVersion installed firmware version in the separated fields (major, minor, build)
     * @return returns MobileOriginated instance
     */
    private MobileOriginated getMobileOriginatedPacketFromCurrentMobileFeaturesSupportedMoBlock(String[] deviceFirmwareVersion) {
        // The array elements are read in order as major, minor, build. For example, {"2","10","5"}
        // gives 2, 10 and 5.
        IMoBlock mobileCapabilitiesMoBlock = QfvProtocolManager.getConfigManager().getNewMoConfigCurrentMobileFeaturesSupportedBlock(
                Integer.parseInt(deviceFirmwareVersion[0]),
                Integer.parseInt(deviceFirmwareVersion[1]),
                Integer.parseInt(deviceFirmwareVersion[2]));
        byte[] mobileCapabilitiesMoBlockBytes = QfvProtocolManager.getMoStructure(mobileCapabilitiesMoBlock);
        // The MobileOriginated takes its application id from the block itself rather than from a
        // fixed constant.
        MobileOriginated mobileOriginated = new MobileOriginated(mobileCapabilitiesMoBlock.getApplicationId().toInt(), mobileCapabilitiesMoBlockBytes, 0);
        return mobileOriginated;
    }

    /**
     * Creates and persists a version block based on the given arguments
     *
     * @param timestamp             current time formatted in UNIX epoch timestamp format
     * @param deviceFirmwareVersion installed firmware version in the separated fields (major, minor, build)
     */
    public void persistMoVersion(long timestamp, String[] deviceFirmwareVersion) {

        abortIfWrongDeviceFirmwareVersion(deviceFirmwareVersion);
        abortIfWrongTimestamp(timestamp);

        MobileOriginated mobileOriginated = getMobileOriginatedPacketFromVersionMoBlock(timestamp, deviceFirmwareVersion);

        mMODataLayer.saveMobileOriginated(mobileOriginated);

        Log.d(TAG,"Persisted block with Version into MO Database");
    }

    /**
     * Throws IllegalArgumentException if timestamp is less than zero.
     *
     * @param timestamp current time formatted in UNIX epoch timestamp format
     */
    private void abortIfWrongTimestamp(long timestamp) {
        // Zero is accepted. Only negative values throw.
        if (timestamp < 0) {
            throw new IllegalArgumentException("timestamp should be >= 0.");
        }
    }

    /**
     * Calls the config manager's getNewMoConfigVersionBlock method and
     * constructs MobileOriginated object from returned IMoBlock instance
     *
     * @param timestamp             current time formatted in UNIX epoch timestamp format
     * @param deviceFirmwareVersion installed firmware version in the separated fields (major, minor, build)
     * @return returns MobileOriginated instance
     */
    private MobileOriginated getMobileOriginatedPacketFromVersionMoBlock(long timestamp, String[] deviceFirmwareVersion) {
        IMoBlock versionMoBlock = QfvProtocolManager.getConfigManager().getNewMoConfigVersionBlock(timestamp,
                Integer.parseInt(deviceFirmwareVersion[0]),
                Integer.parseInt(deviceFirmwareVersion[1]),
                Integer.parseInt(deviceFirmwareVersion[2]));
        byte[] versionMoBlockBytes = QfvProtocolManager.getMoStructure(versionMoBlock);
        MobileOriginated mobileOriginated = new MobileOriginated(versionMoBlock.getApplicationId().toInt(), versionMoBlockBytes, 0);
        return mobileOriginated;
    }

    private void handleServiceSettingBlock(IMtConfigServiceSettingBlock configServiceSettingBlock) {
        IServiceSetting configServiceSetting = configServiceSettingBlock.getSetting();
        // Only workflow service settings are answered. Any other setting type gets no response
        // block.
        if (configServiceSetting.getType() == QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS) {
            Log.d(TAG, "Received workflow service setting block");
            WorkflowServiceSetting workflowServiceSetting = (WorkflowServiceSetting) configServiceSettingBlock.getSetting();
            // If the setting asks to be saved, the received hours are stored and echoed back.
            // Otherwise the response carries the hours already held in preferences, wrapped in a
            // new setting whose first argument is 0.
            if (workflowServiceSetting.shouldSaveToPreferences()) {
                GenericPreference.setExpirationWorkflowHours(workflowServiceSetting.getHours());
                Log.d(TAG, "Saved workflow expiration hours to preferences: " + workflowServiceSetting.getHours() + " hour" + (workflowServiceSetting.getHours() == 1 ? "" : "s"));
            } else {
                workflowServiceSetting = new WorkflowServiceSetting((byte) 0, GenericPreference.getExpirationWorkflowHours());
            }
            // A response is persisted in both branches. Its timestamp is in seconds since 2002,
            // as every MO time.
            persistMoConfigServiceSettingResponse(DateUtils.getSecondsFromLanmetixEpochToDate(new Date()), workflowServiceSetting);
        }
    }

    public void persistMoConfigServiceSettingResponse(long timestamp, IServiceSetting setting) {
        // Device-installation settings never produce a response block. A null setting throws
        // NullPointerException here.
        if (setting.getType() != QfvCommConstants.ServiceSetting.SET_DEVICE_INSTALLATION_SETTINGS) {
            Log.d(TAG, "Creating Mo block for service setting response");
            IMoBlock block = QfvProtocolManager.getConfigManager().getNewMoConfigServiceSettingResponseBlock(setting, timestamp);
            byte[] blockBytes = QfvProtocolManager.getMoStructure(block);
            MobileOriginated mobileOriginated = new MobileOriginated(block.getApplicationId().toInt(), blockBytes, 0);
            mMODataLayer.saveMobileOriginated(mobileOriginated);
            Log.d(TAG,"Persisted block with Service Setting into MO Database");
        }
    }

}
