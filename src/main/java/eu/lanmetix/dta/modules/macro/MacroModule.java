/*
 * Keeps the text macros received over the CONFIGURATION channel. Field, text and prefill
 * definitions are persisted in MacroPreference, assembled into Macro objects in the in-memory
 * mMacroCache, and looked up by id, version and type. Incoming MT blocks arrive through
 * mMacroDataListenerCallback and go through processMtBlock, which stores each definition, rebuilds
 * the cache, notifies observers and queues a status reply; replies are batched and written as one
 * MO record through mMODataLayer once no new status has arrived for DELAY_STATUS_REPLY_MS.
 * sendMacroStatus reports the whole cache, and the deletion paths (DeleteMacroAsyncTask and the
 * commands installed on MagicHandler) remove macros, persist the rest and write DELETED
 * confirmations. The cache and the pending status lists share mInternalAccessLock, observers use
 * mLock, and one HandlerThread runs incoming data, delayed replies and most MO saves.
 */
package eu.lanmetix.dta.modules.macro;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import eu.lanmetix.aal.datatypes.macro.Macro;
import eu.lanmetix.aal.datatypes.macro.MacroAppId;
import eu.lanmetix.aal.datatypes.macro.MacroFieldsDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroId;
import eu.lanmetix.aal.datatypes.macro.MacroPrefillDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroTextDefinition;
import eu.lanmetix.aal.datatypes.macro.MacroViewData;
import eu.lanmetix.aal.datatypes.macro.ResponseId;
import eu.lanmetix.aal.exceptions.ProtocolParseException;
import eu.lanmetix.aal.qfvcomm.IConfigManager;
import eu.lanmetix.aal.qfvcomm.IMoWorkflowAppDefinition;
import eu.lanmetix.aal.qfvcomm.MacroDefinitionStatus;
import eu.lanmetix.aal.qfvcomm.MacroPrefillStatus;
import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.aal.qfvcomm.QfvProtocolManager;
import eu.lanmetix.aal.qfvcomm.mo.IMoBlock;
import eu.lanmetix.aal.qfvcomm.mo.MoBlockFactory;
import eu.lanmetix.aal.qfvcomm.mt.IMtBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroDeletionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroFieldDefinitionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroPrefilledDefinitionBlock;
import eu.lanmetix.aal.qfvcomm.mt.IMtMacroTextDefinitionBlock;
import eu.lanmetix.aal.utils.Pair;
import eu.lanmetix.aal.utils.StringUtils;
import eu.lanmetix.dta.TestClass;
import eu.lanmetix.dta.database.IOriginatedDataLayer;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.dispatchers.iodata.DataListener;
import eu.lanmetix.dta.dispatchers.iodata.IExternalDataHandler;
import eu.lanmetix.dta.modules.messaging.MagicHandler;
import eu.lanmetix.dta.observer.MacroVoyeur;
import eu.lanmetix.dta.preference.MacroPreference;
import eu.lanmetix.dta.tasks.DeleteMacroAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Work runs on two kinds of threads: the caller's thread and the private HandlerThread behind
 * mHandler. Anything that reads or replaces mMacroCache, or touches the pending status lists of
 * the two batching runnables, takes mInternalAccessLock. Observer registration and notification
 * take the separate mLock.
 */
public class MacroModule {

    private static final String TAG = "MacroModule";
    /**
     * The version that notifyObservers receives when a macro is deleted, so observers can tell a
     * deletion from a new definition.
     */
    public static final short MACRO_DELETION_VERSION = 0;

    /**
     * Guards mMacroCache and the pending lists inside both status runnables. It is taken
     * re-entrantly, because run() holds it while sendMacroFieldDefinitionStatus calls
     * getMacroFromCacheEvenIfIncomplete, which takes it again.
     */
    private final Object mInternalAccessLock = new Object();
    /**
     * In-memory cache of the macros built from the {@link MacroFieldsDefinition},
     * {@link MacroTextDefinition} and {@link MacroPrefillDefinition} objects stored in {@link MacroPreference}.
     * The cache is rebuilt in {@link MacroModule#updateMacroCache()}, which is called upon {@link MacroModule}
     * construction and whenever macro definitions are added.
     */
    public Set<Macro> mMacroCache;
    /**
     * A single instance is reused for every queued field status. Because the instance stays the
     * same, mHandler.removeCallbacks can cancel the pending send and postDelayed can restart it,
     * which is what batches several statuses into one reply.
     */
    private final SendMacroFieldDefinitionStatusRunnable mSendMacroFieldDefinitionStatusRunnable = new SendMacroFieldDefinitionStatusRunnable();
    private final SendMacroPrefillStatusRunnable mSendMacroPrefillStatusRunnable = new SendMacroPrefillStatusRunnable();
    /**
     * Parses raw CONFIGURATION payloads into MT blocks and parses workflow app definitions for the
     * unsolicited-response checks.
     */
    private final IConfigManager mConfigManager;
    private final IExternalDataHandler mIODataHandler;
    /**
     * Destination of every MO block built here. When it is a TestClass, the status and report
     * paths save synchronously instead of posting to mHandler.
     */
    public final IOriginatedDataLayer mMODataLayer;
    /**
     * Bound to the looper of the "MacroHandlerThread" started in the constructor. It is handed to
     * the DataListener and used for delayed status replies and for posted MO saves.
     */
    private final Handler mHandler;

    /**
     * Linked id given to the status and report records that the batching and sendMacroStatus paths
     * save. onUpdatedOutgoingData compares against it to recognise them; deletion confirmations
     * are saved with linked id 0 and so take the other branch there.
     */
    private static final int LINKED_ID_MAGIC = -593481984;
    /**
     * Quiet period in milliseconds: a batch of queued statuses is sent only after 5000 ms pass
     * with no new status added.
     */
    private static final int DELAY_STATUS_REPLY_MS = 5 * 1000;

    /** Used for thread synchronization */
    private final Object mLock = new Object();

    /**
     * Stays null until the first registerVoyeur call creates it under mLock.
     */
    private Set<MacroVoyeur> mObservers;

    /**
     * runs on handlerThread
     */
    DataListener.IDataListenerCallback mMacroDataListenerCallback = new DataListener.IDataListenerCallback() {

        // Parses the whole payload on every call, then processes the blocks from currentSegment to
        // the end, reporting one processed status per block index to mIODataHandler. The status
        // passed on is the value returned by processMtBlock: 0 for a handled block, 2 for an
        // unrecognised one. A parse failure or an out-of-range segment is reported as 1.
        @Override
        public void onNewIncomingData(long id, byte[] data, int currentSegment, long totalLength) {

            Log.d(TAG, "Got incoming data with id " + id + ". Index for currentSegment is: " + currentSegment);

            // Each parsed block counts as one segment, so the list size is the segment total used
            // in the reports below.
            List<IMtBlock> parsedBlocks = mConfigManager.parseApplicationData(data);
            // On a null or empty parse the single report uses currentSegment both as the index and
            // as the total argument, because no block count is known.
            if (parsedBlocks == null || parsedBlocks.isEmpty()) {
                // could not parse segment for some reason.
                Log.e(TAG, "error parsing MT segment for CONFIG app");
                // report processed status
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.CONFIGURATION,
                        id, currentSegment, 1, currentSegment);
                return;
            }

            int segmentsCount = parsedBlocks.size();

            // A segment index past the parsed blocks cannot be processed. For example, with 3
            // blocks and currentSegment 3, 3 + 1 > 3, so it reports 1 with total 3 and stops.
            if (currentSegment + 1 > segmentsCount) {
                Log.e(TAG, "cannot parse a segment " + currentSegment + " higher than the current total " +
                        segmentsCount + " for CONFIG app");
                // report processed status
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.CONFIGURATION,
                        id, currentSegment, 1, segmentsCount);
                return;
            }

            // Starting at currentSegment means that blocks before it in the same payload are
            // skipped. For example, with 3 blocks and currentSegment 1, blocks 1 and 2 are
            // processed and reported as indices 1 and 2 with total 3.
            for (int i = currentSegment; i < segmentsCount; i++) {
                Log.d(TAG, "Processing CONFIG block with index " + i + " (total " + segmentsCount + " blocks)");
                IMtBlock mtBlock = parsedBlocks.get(i);
                // May block this thread for a while, because definition blocks persist to
                // MacroPreference and rebuild the cache synchronously.
                int processResult = processMtBlock(mtBlock);

                // report processed status
                mIODataHandler.reportProcessedIncomingData(QfvCommConstants.ApplicationId.CONFIGURATION,
                        id, i, processResult, segmentsCount);
            }
        }

        // Acknowledges a change in the delivery state of an outgoing record so that mIODataHandler
        // can account for it. The result sent depends on whether the record carries
        // LINKED_ID_MAGIC.
        @Override
        public void onUpdatedOutgoingData(long id, long linkedId, int communicationStatus) {

            Log.d(TAG, "Got updated outgoing data data with id " + id + ". Linked id is: " + linkedId
                    + ". Communication status is :" + communicationStatus);

            // Records saved with LINKED_ID_MAGIC are acknowledged with result 0 for
            // communicationStatus 1 and for 418, and 418 is also logged as an error. Any other
            // status on such a record is left unreported. Records with any other linked id,
            // including the deletion confirmations saved with 0, are acknowledged with result 2
            // whatever their status.
            if (linkedId == LINKED_ID_MAGIC) {
                // CONFIG data updated status
                if (communicationStatus == 1) {
                    mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.CONFIGURATION,
                            0, id);
                } else if (communicationStatus == 418) {
                    Log.e(TAG, "Got an error for MO data!");
                    mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.CONFIGURATION,
                            0, id);
                }
            } else {
                // data without the magic linked id
                mIODataHandler.reportProcessedOutgoingData(QfvCommConstants.ApplicationId.CONFIGURATION,
                        2, id);
            }
        }
    };

    /**
     * Builds the cache before anything else, so lookups work as soon as construction returns.
     * Incoming data is received only after registerListeners is called.
     */
    public MacroModule(IExternalDataHandler iodataHandler, IOriginatedDataLayer moDataLayer, MagicHandler magic) {
        // Reads MacroPreference and prunes outdated prefill responses. Only static storage is used
        // here, which is why it can run before the other fields are assigned.
        updateMacroCache();
        mConfigManager = QfvProtocolManager.getConfigManager();
        mIODataHandler = iodataHandler;
        this.mMODataLayer = moDataLayer;

        // The thread is started before its looper is read, so getLooper() returns a live looper
        // for mHandler.
        HandlerThread handlerThread = new HandlerThread("MacroHandlerThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        // Adds the "#diag,macros" and "#macro" developer commands to the given MagicHandler.
        installMagicCommands(magic);
    }

    /**
     * Replaces mMacroCache with a fresh set built from storage and then prunes prefills, both
     * under the lock. Any in-memory change not yet persisted is therefore lost.
     */
    public void updateMacroCache(){
        synchronized (mInternalAccessLock) {
            mMacroCache = retrieveMacros();
            // Pruning must follow the rebuild, because it compares the prefills against the RETURN
            // versions in the new cache.
            removeOldMacroResponses();
        }
    }

    /**
     * Drops each prefill response whose target RETURN macro version is older than the newest
     * cached version of that RETURN id. When no RETURN macro with that id is cached, the latest
     * version is -1, so non-negative versions are kept. The removal goes through the iterator of
     * the list returned by getResponseMacros().
     */
    private void removeOldMacroResponses() {
        for (Macro parentMacro : mMacroCache) {
            Iterator<MacroPrefillDefinition> iterator = parentMacro.getResponseMacros().iterator();
            while (iterator.hasNext()) {
                MacroPrefillDefinition prefill = iterator.next();
                short latestVersion = getLatestMacroVersion(MacroId.Type.RETURN, prefill.getReturnMacroId().getId());

                // Example: with RETURN 3 cached in versions 1 and 2, a prefill pointing at 3.1 has
                // 1 < 2 and is removed, while one pointing at 3.2 is kept.
                if (prefill.getReturnDefinitionVersion() < latestVersion) {
                    Log.d(TAG, "Removing response for macro " + parentMacro.getId() + ": latest MO version " + latestVersion +
                            " >  MO prefill version " + prefill.getReturnDefinitionVersion());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Linear scan of the cache that returns the highest version among macros of the given type and
     * id, or -1 if none match. Callers must hold mInternalAccessLock, as updateMacroCache does.
     */
    private short getLatestMacroVersion(MacroId.Type type, byte id) {
        short latestVersion = -1;
        for (Macro macro : mMacroCache) {
            if (macro.getType() == type) {
                if (macro.getId() == id) {
                    if (macro.getVersion() > latestVersion) {
                        latestVersion = macro.getVersion();
                    }
                }
            }
        }
        return latestVersion;
    }

    /**
     * Subscribes to CONFIGURATION application data. It must be called once after construction, and
     * the callback is wrapped with mHandler, so incoming blocks are processed on the macro thread.
     */
    public void registerListeners() {
        mIODataHandler.addModuleDataListener(QfvCommConstants.ApplicationId.CONFIGURATION,
                new DataListener(mHandler, mMacroDataListenerCallback));
    }

    /**
     * Register a MacroVoyeur to notify of change in macros
     * @param voyeur MacroVoyeur to register.
     */
    public void registerVoyeur(MacroVoyeur voyeur) {
        if (voyeur == null) {
            Log.e(TAG, "registerVoyeur: Don't register null bro" );
        } else {
            synchronized (mLock) {
                if (null == mObservers) {
                    mObservers = new HashSet<>();
                }
                // Held in a HashSet, so registering the same voyeur twice leaves one entry and it
                // is notified once per change.
                mObservers.add(voyeur);
            }
        }
    }

    /**
     * Unregister a MacroVoyeur to notify of change in macros
     * @param voyeur MacroVoyeur to unregister
     */
    public void unregisterVoyeur( MacroVoyeur voyeur) {
        if (voyeur == null) {
            Log.e(TAG, "registerVoyeur: Don't register null bro" );
        } else {
            synchronized (mLock) {
                // Removes the voyeur only if the set exists and holds it; otherwise it only logs.
                if (null != mObservers && mObservers.contains(voyeur)) {
                    mObservers.remove(voyeur);
                } else {
                    Log.e(TAG, "unregisterVoyeur: Trying to unregister a non registered item" );
                }
            }
        }
    }

    /**
     * Notify all observers of a macro change.
     * @param macroId Id of the changed macro
     * @param macroVersion Version of the changed macro
     */
    public void notifyObservers(final int macroId, final short macroVersion) {
        // With no set created yet it only logs; a set that exists but is empty simply notifies
        // nobody.
        if (null == mObservers) {
            Log.w(TAG, "notifyObservers: sombody called notify with no observers");
        } else {
            synchronized (mLock) {
                // Iterates a copy, so an observer that registers or unregisters from inside
                // onMacroChanged on the same thread does not modify the set being iterated.
                Iterator<MacroVoyeur> iterator = new ArrayList<>(mObservers).iterator();
                while (iterator.hasNext()) {
                    MacroVoyeur moo = iterator.next();
                    moo.onMacroChanged(macroId, macroVersion);
                }
            }
        }
    }

    /**
     * @return CONFIG block processed status. See {@link IDataListenerCallback#onNewIncomingData(long, byte[], int, long)}
     */
    private int processMtBlock(IMtBlock mtBlock) {
        // Dispatches one parsed MT block by its interface: field, text and prefill definitions are
        // stored and queue a status reply, while a deletion block starts an async delete. The
        // return value, 0 for a recognised block and 2 otherwise, is what onNewIncomingData
        // reports. Failures inside the definition branches are caught and turned into
        // GENERIC_FAILURE statuses, not into a different return value.
        if (mtBlock instanceof IMtMacroFieldDefinitionBlock) {
            IMtMacroFieldDefinitionBlock macroBlock = (IMtMacroFieldDefinitionBlock) mtBlock;
            int wireId = macroBlock.getMacroId();
            QfvCommConstants.ApplicationId origAppId = macroBlock.getApplicationIdWhichUsesThisMacro();
            int version = macroBlock.getVersion();

            // The wire id packs the type into bit 7 and the id into the low 7 bits. This runs
            // outside the try, so an exception from getMacroIdFromByte is not turned into a
            // status.
            MacroId macroId = getMacroIdFromByte((byte) wireId);

            // An application id that has no MacroAppId counterpart is stored as WORKFLOW, so the
            // definition is still kept.
            MacroAppId appId = MacroAppId.fromInt(origAppId.toInt());
            if (appId == null) {
                Log.e(TAG, "null app id! (orig app id was: " + origAppId  + "). Setting to MacroAppId.WORKFLOW");
                appId = MacroAppId.WORKFLOW;
            }

            try {
                // Both hex payloads are converted inside the try, so an exception there queues
                // GENERIC_FAILURE for this id, type and version.
                byte[] appDefinitionBytes = StringUtils.toByteArray(macroBlock.getAppDefHEX());
                byte[] fieldDefinitionBytes = StringUtils.toByteArray(macroBlock.getFieldHEX());
                MacroFieldsDefinition macroFieldsDefinition = new MacroFieldsDefinition(macroId,
                        (short) version, appId, appDefinitionBytes, fieldDefinitionBytes);

                Log.d(TAG, "updating macro fields definition for " + macroId + "." + version + ": " + macroFieldsDefinition);
                // Appends the definition to storage, rebuilds the cache and notifies observers,
                // all before the cache lookup below.
                addMacroFieldsDefinition(macroFieldsDefinition);

                // Confirms that the rebuilt cache holds the definition under the same id, version
                // and type, and replies OK or GENERIC_FAILURE.
                Macro macro = getMacroFromCacheEvenIfIncomplete(macroId.getId(), (short) version, macroId.getType());
                if (macro == null) {
                    Log.e(TAG, "Got macro definition but was not able to add it to our cache. This should not happen!");
                    enqueSendMacroFieldDefinitionStatus(new MacroViewData.MacroViewId((short) macroId.getId(), macroId.getType(), (short) version),
                            QfvCommConstants.MacroDefinitionStatus.GENERIC_FAILURE);
                } else {
                    enqueSendMacroFieldDefinitionStatus(new MacroViewData.MacroViewId((short) macroId.getId(), macroId.getType(), (short) version),
                            QfvCommConstants.MacroDefinitionStatus.OK);
                }
            } catch (Exception e) {
                Log.e(TAG, "Got macro definition (id:" + macroId.getId() + ", version:" + version + ", type:" + macroId.getType() + ") but was not able to add it to our cache: " + e.getMessage());
                enqueSendMacroFieldDefinitionStatus(new MacroViewData.MacroViewId((short) macroId.getId(), macroId.getType(), (short) version),
                        QfvCommConstants.MacroDefinitionStatus.GENERIC_FAILURE);
            }
        } else if (mtBlock instanceof IMtMacroTextDefinitionBlock) {
            IMtMacroTextDefinitionBlock macroBlock = (IMtMacroTextDefinitionBlock) mtBlock;
            int wireId = macroBlock.getMacroId();
            int wireVersion = macroBlock.getFieldVersion();
            int textVersion = macroBlock.getTextVersion();
            QfvCommConstants.TextDefinitionLanguage language = macroBlock.getLanguage();
            String name = macroBlock.getName();

            MacroId macroId = getMacroIdFromByte((byte) wireId);

            try {
                byte[] staticTextBytes = StringUtils.toByteArray(macroBlock.getStaticDefHex());
                // The dynamic-text payload is optional: a null hex leaves dynamicTextBytes null,
                // while the static and position payloads are always converted.
                byte[] dynamicTextBytes = macroBlock.getFieldDefHex() != null ? StringUtils.toByteArray(macroBlock.getFieldDefHex()) : null;
                byte[] fieldPositionBytes = StringUtils.toByteArray(macroBlock.getFieldPosHex());
                MacroTextDefinition macroTextDefinition = new MacroTextDefinition(macroId,
                        (short) wireVersion, (short) textVersion, language, name,
                        staticTextBytes, dynamicTextBytes, fieldPositionBytes);

                Log.d(TAG, "updating macro text definition " + textVersion + " for " + macroId + "." + wireVersion + ": " + macroTextDefinition);

                // Text definitions attach to a macro by field definition version, so the lookup
                // uses wireVersion and not textVersion.
                Macro macroFromCache = getMacroFromCacheEvenIfIncomplete(macroId.getId(), (short) wireVersion, macroId.getType());
                if (macroFromCache != null) {

                    // Checked before adding, because the add rebuilds the cache. Checking
                    // afterwards would always find the language just added.
                    boolean alreadyPresent = false;
                    for (MacroTextDefinition defAtCache : macroFromCache.getMacroTextsDefinition()) {
                        if (defAtCache.getLanguage().equals(macroTextDefinition.getLanguage())) {
                            alreadyPresent = true;
                            Log.i(TAG, "Text " + defAtCache.getLanguage() + " already present. Sending ALREADY_EXISTS");
                            break;
                        }
                    }

                    // Added even when the language already exists. There is no replacement step,
                    // so the stored list gains another entry for that language.
                    addMacroTextDefinition(macroTextDefinition);

                    // The reply is keyed by field definition version. The text versions for each
                    // language are taken from the cache at the time the batch is sent.
                    QfvCommConstants.MacroDefinitionStatus status = alreadyPresent ? QfvCommConstants.MacroDefinitionStatus.ALREADY_EXISTS : QfvCommConstants.MacroDefinitionStatus.OK;
                    enqueSendMacroFieldDefinitionStatus(new MacroViewData.MacroViewId((short) macroId.getId(),
                            macroId.getType(), (short) wireVersion), status);
                } else {

                    // we have the text definition but not the fields definition: send [Missing field definition] macro status

                    addMacroTextDefinition(macroTextDefinition);
                    // The text is still stored, but retrieveMacros attaches it only once a
                    // matching field definition exists, so the reply asks for the field
                    // definitions.
                    enqueSendMacroFieldDefinitionStatus(new MacroViewData.MacroViewId((short) macroId.getId(),
                            macroId.getType(), (short) wireVersion), QfvCommConstants.MacroDefinitionStatus.MISSING_FIELD_DEFINITIONS);
                }
            } catch (Exception e) {
                // Any exception while converting or storing becomes GENERIC_FAILURE under the
                // field definition version.
                Log.e(TAG, "Got macro text definition (id:" + macroId.getId() + ", version:" + wireVersion + ", type:" + macroId.getType() + ") but was not able to add it to our cache: " + e.getMessage());
                enqueSendMacroFieldDefinitionStatus(new MacroViewData.MacroViewId((short) macroId.getId(), macroId.getType(), (short) wireVersion),
                        QfvCommConstants.MacroDefinitionStatus.GENERIC_FAILURE);
            }
        } else if (mtBlock instanceof IMtMacroPrefilledDefinitionBlock) {
            IMtMacroPrefilledDefinitionBlock macroBlock = (IMtMacroPrefilledDefinitionBlock) mtBlock;
            int moId = macroBlock.getMoId();
            int mtId = macroBlock.getMtId();
            int prefilledVersion = macroBlock.getVersion();
            int moVersion = macroBlock.getMOVersion();
            int mtVersion = macroBlock.getMTVersion();
            byte[] options = macroBlock.getFieldFill();

            // Both ids come off the wire in the same packed form as definition ids, type in bit 7.
            MacroId moMacroId = getMacroIdFromByte((byte) moId);
            MacroId mtMacroId = getMacroIdFromByte((byte) mtId);

            // The constructor takes the MO id before the MT id, and the prefill version before the
            // MT and MO versions.
            MacroPrefillDefinition fillDefinition = new MacroPrefillDefinition(moMacroId,
                    mtMacroId, (short) prefilledVersion, (short) mtVersion, (short) moVersion, options);

            Log.d(TAG, "updating macro prefill definition " + mtMacroId  + "." + mtVersion + " -> " + moMacroId + "." + moVersion + " (" + prefilledVersion + ")");

            // Stored unconditionally. retrieveMacros attaches it only to a FORWARD macro whose id
            // and version match its forward id and forward definition version.
            addMacroPrefillDefinition(fillDefinition);

            // send prefilled message status, even if we do not save anything:

            // 1. Check if we have some of the macro fields in cache:
            Macro mtMacro = getMacroFromCacheEvenIfIncomplete(mtMacroId.getId(), (short) mtVersion, mtMacroId.getType());
            // The cache lookups only choose a branch, and every branch queues OK for the same
            // PrefillId. Missing macros show up only later, as MISSING_RETURN_MACRO in
            // sendMacroStatus.
            if (mtMacro == null) {
                // no mt macro at all
                enqueSendMacroPrefillStatus(new PrefillId(moMacroId.getId(), mtMacroId.getId(), prefilledVersion), QfvCommConstants.MacroPrefillStatus.OK);
            } else {
                Macro moMacro = getMacroFromCacheEvenIfIncomplete(moMacroId.getId(), (short) moVersion, moMacroId.getType());
                if (moMacro == null) {
                    // no mo macro at all: misconfiguration: send [OK] anyway
                    enqueSendMacroPrefillStatus(new PrefillId(moMacroId.getId(), mtMacroId.getId(), prefilledVersion), QfvCommConstants.MacroPrefillStatus.OK);
                } else {
                    // send OK status
                    enqueSendMacroPrefillStatus(new PrefillId(moMacroId.getId(), mtMacroId.getId(), prefilledVersion), QfvCommConstants.MacroPrefillStatus.OK);
                }
            }

        } else if (mtBlock instanceof IMtMacroDeletionBlock) {

            IMtMacroDeletionBlock mtDeletionBlock = (IMtMacroDeletionBlock) mtBlock;
            MacroId macroId = getMacroIdFromByte((byte) mtDeletionBlock.getMacroId());
            // The deletion runs in DeleteMacroAsyncTask, so this block is reported as processed
            // (0) before the deletion has finished.
            deleteMacroByIdAndTypeIfInDeletionList(macroId.getId(), macroId.getType());
        } else {
            Log.i(TAG, "Cannot parse CONFIG block: " + mtBlock + ", ignoring");
            // Unrecognised block types are reported with 2 and leave the cache untouched.
            return 2;
        }
        return 0;
    }

    /*
    Runnable used by sendMacroFieldDefinitionStatus to clump up messages together
     */
    private class SendMacroFieldDefinitionStatusRunnable implements Runnable {
        /**
         * Pending replies in arrival order, at most one per id, version and type. It is read and
         * cleared only under mInternalAccessLock.
         */
        private final List<Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus>> mList;

        SendMacroFieldDefinitionStatusRunnable() {
            mList = new ArrayList<>();
        }

        /*
        Overwrites earlier status for the same macro. Only the latest is kept
        This should be called inside an internal lock do avoid run() is called in the middle
        of this
         */
        private void addMacroFieldDefinitionStatus(MacroViewData.MacroViewId macroFieldId, QfvCommConstants.MacroDefinitionStatus status){
            // Takes the same lock as run(), so a status is never added between sending the list
            // and clearing it.
            synchronized (mInternalAccessLock) {
                for (int i = 0; i < mList.size(); i++) {
                    Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus> element = mList.get(i);
                    MacroViewData.MacroViewId macroFieldDefId = element.first;
                    // Matching is by id, version and type. A later status for the same macro
                    // replaces the earlier one in its original position instead of being appended.
                    // Example: OK for F5.2 at 0 s, then ALREADY_EXISTS for F5.2 at 3 s, sends one
                    // entry with ALREADY_EXISTS.
                    if (macroFieldDefId.id == macroFieldId.id
                            && macroFieldDefId.version == macroFieldId.version
                            && macroFieldDefId.type == macroFieldId.type) {

                        Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus> newElement =
                                new Pair<>(macroFieldDefId, status);
                        mList.set(i, newElement);
                        return;
                    }
                }
                Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus> newElement =
                        new Pair<>(macroFieldId, status);
                mList.add(newElement);
            }
        }

        /**
         * Sends the whole pending batch as one block and empties it. On the handler thread this
         * runs DELAY_STATUS_REPLY_MS after the last enqueue; in the TestClass path it runs
         * directly on the caller's thread.
         */
        @Override
        public void run() {
            synchronized (mInternalAccessLock) {
                sendMacroFieldDefinitionStatus(mList);
                // Clearing is safe right after sending, because sendMacroFieldDefinitionStatus
                // copies the entries into its own list of MacroDefinitionStatus before returning.
                mList.clear();
                Log.d(TAG, "Ran the sendMacroFieldDefinitionStatus");
            }
        }
    }

    /*
    Runnable used by sendMacroPrefillStatus to clump up messages together
     */
    private class SendMacroPrefillStatusRunnable implements Runnable {
        /**
         * Pending prefill replies, at most one per rId, fId and version, guarded by
         * mInternalAccessLock.
         */
        private final List<Pair<PrefillId, QfvCommConstants.MacroPrefillStatus>> mList;

        SendMacroPrefillStatusRunnable() {
            mList = new ArrayList<>();
        }

        /*
        May overwrites earlier status for the same prefill definition. Only the latest can be kept
        This should be called inside an internal lock do avoid run() is called in the middle
        of this
         */
        private void addMacroPrefillStatus(PrefillId prefillId, QfvCommConstants.MacroPrefillStatus status){
            synchronized (mInternalAccessLock) {
                for (int i = 0; i < mList.size(); i++) {
                    Pair<PrefillId, QfvCommConstants.MacroPrefillStatus> element = mList.get(i);
                    PrefillId prefillIdElem = element.first;
                    // All three fields must match for a newer status to replace a queued one;
                    // anything else is appended.
                    if (prefillIdElem.rId == prefillId.rId
                            && prefillIdElem.fId == prefillId.fId
                            && prefillIdElem.version == prefillId.version) {

                        Pair<PrefillId, QfvCommConstants.MacroPrefillStatus> newElement =
                                new Pair<>(prefillIdElem, status);
                        mList.set(i, newElement);
                        return;
                    }
                }
                Pair<PrefillId, QfvCommConstants.MacroPrefillStatus> newElement =
                        new Pair<>(prefillId, status);
                mList.add(newElement);
            }
        }

        @Override
        public void run() {
            // Sends and clears under the lock, for the same reason as the field status runnable.
            synchronized (mInternalAccessLock) {
                sendMacroPrefillDefinitionStatus(mList);
                mList.clear();
                Log.d(TAG, "Ran the sendMacroPrefillDefinitionStatus");
            }
        }
    }

    /**
     * Key for one queued prefill status. Equality is only the field-by-field comparison in
     * addMacroPrefillStatus, since equals is not overridden.
     */
    private class PrefillId {

        public int rId;
        public int fId;
        public int version;

        @Override
        public String toString() {
            return "PrefillId{" +
                    "rId=" + rId +
                    ", fId=" + fId +
                    ", version=" + version +
                    '}';
        }

        PrefillId(int rId, int fId, int version) {
            this.rId = rId;
            this.fId = fId;
            this.version = version;
        }
    }
    /*
    This will compile all statuses passed in into one bigger packet and send this to FV.

    It is run DELAY_STATUS_REPLY_MS after a new status is queued, and the delay is reset whenever a new status is
    added in the meantime, so that several statuses are sent together.
     */
    public void sendMacroFieldDefinitionStatus(final List<Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus>> fieldDefinitions)  {

        // Turns each queued entry into one MacroDefinitionStatus that carries the cached text
        // versions for each language, then builds a single MO block for the whole batch.
        List<MacroDefinitionStatus> finalDefinitions = new ArrayList<>(fieldDefinitions.size());
        for (Pair<MacroViewData.MacroViewId, QfvCommConstants.MacroDefinitionStatus> pair : fieldDefinitions ) {

            MacroViewData.MacroViewId queueKey = pair.first;
            QfvCommConstants.MacroDefinitionStatus status = pair.second;

            short versionAndId = queueKey.getFullId();

            // If the macro is not cached, for instance after MISSING_FIELD_DEFINITIONS, the map
            // stays empty and the status carries no text versions.
            Map<QfvCommConstants.TextDefinitionLanguage, Integer> languageMap = new HashMap<>();
            // The key stores the id as a short; it is narrowed to byte to match how cached macros
            // are compared.
            Macro inCache = getMacroFromCacheEvenIfIncomplete((byte) queueKey.id, queueKey.version, queueKey.type);
            if (inCache != null) {
                for (MacroTextDefinition textDef : inCache.getMacroTextsDefinition()) {
                    languageMap.put(textDef.getLanguage(), (int) textDef.getTextDefinitionVersion());
                }
            }

            MacroDefinitionStatus currentMacro = new MacroDefinitionStatus(versionAndId, queueKey.version, status, languageMap);
            Log.d(TAG, "adding status " + status + " for field definitions " + queueKey + ": " + status + " with " + languageMap.size() + " texts");
            finalDefinitions.add(currentMacro);
        }

        // The block and its bytes are built now, on the calling thread, so the posted save does
        // not depend on the list that run() clears afterwards.
        final IMoBlock moStatusBlock = MoBlockFactory.createMoMacroDefinitionStatusBlock(finalDefinitions);
        final byte[] moBlockBytes = QfvProtocolManager.getMoStructure(moStatusBlock);

        // In the TestClass case the save is synchronous, so the record exists as soon as the call
        // returns.
        if (mMODataLayer instanceof TestClass) {
            mMODataLayer.saveMobileOriginated(new MobileOriginated(moStatusBlock.getApplicationId().toInt(),
                    moBlockBytes, LINKED_ID_MAGIC));
        } else {
            // Otherwise the save is posted to mHandler and happens after the current handler task,
            // including the calling run(), has finished.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    long id = mMODataLayer.saveMobileOriginated(new MobileOriginated(moStatusBlock.getApplicationId().toInt(),
                            moBlockBytes, LINKED_ID_MAGIC));
                    Log.d(TAG, "Persisted block with field definition status for " + finalDefinitions.size() + " macros to MO Database: " + id);
                }
            });
        }
    }

    /*
     * This will compile all prefill statuses (as defined by the list passed) into one bigger packet and send this to FV.
     */
    private void sendMacroPrefillDefinitionStatus(final List<Pair<PrefillId, QfvCommConstants.MacroPrefillStatus>> fillDefinitionStatus) {
        // Builds one MO block holding a prefill status for each queued entry, then saves it with
        // LINKED_ID_MAGIC the same way as the field statuses.
        List<MacroPrefillStatus> statuses = new ArrayList<>(fillDefinitionStatus.size());
        for (Pair<PrefillId, QfvCommConstants.MacroPrefillStatus> statusPair : fillDefinitionStatus) {

            // Each id is packed with the type code of its side in bit 7. Example: fId 5 with a
            // type code of 1 gives 5 | (1 << 7) = 133, and with a type code of 0 it stays 5.
            int moIdWithBit = (byte) statusPair.first.fId | ((byte) MacroId.Type.FORWARD.toInt()) << 7;
            int mtIdWithBit = (byte) statusPair.first.rId | ((byte) MacroId.Type.RETURN.toInt()) << 7;

            // TODO: we have to set the version here: use lowest macro version when there are more?
            MacroPrefillStatus macroPrefillStatus = new MacroPrefillStatus(
                    mtIdWithBit, moIdWithBit, statusPair.first.version, statusPair.second);
            Log.d(TAG, "adding status " + statusPair.second + " for prefill definitions " + statusPair.first.fId
                    + " -> " + statusPair.first.rId + " version " + statusPair.first.version);
            statuses.add(macroPrefillStatus);
        }

        // Built before the save is posted, so the runnable only writes bytes that are already
        // fixed.
        final IMoBlock moPrefillBlock = MoBlockFactory.createMoMacroPrefillStatusBlock(statuses);
        final byte[] moBlockBytes = QfvProtocolManager.getMoStructure(moPrefillBlock);

        if (mMODataLayer instanceof TestClass) {
            mMODataLayer.saveMobileOriginated(new MobileOriginated(moPrefillBlock.getApplicationId().toInt(),
                    moBlockBytes, LINKED_ID_MAGIC));
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    long id = mMODataLayer.saveMobileOriginated(new MobileOriginated(moPrefillBlock.getApplicationId().toInt(),
                            moBlockBytes, LINKED_ID_MAGIC));
                    Log.d(TAG, "Persisted block with prefill status for " + statuses.size() + " prefills to MO Database: " + id);
                }
            });
        }
    }

    /*
    Will queue status. If no more statuses are given, the queued statuses are sent
    after DELAY_STATUS_REPLY_MS milliseconds
     */
    private void enqueSendMacroFieldDefinitionStatus(final MacroViewData.MacroViewId macroFieldIdentifier, final QfvCommConstants.MacroDefinitionStatus status) {
        // In the TestClass case the status is added and sent at once, one block per status.
        // Otherwise the send is debounced.
        synchronized (mInternalAccessLock) {
            if (mMODataLayer instanceof TestClass) {
                mSendMacroFieldDefinitionStatusRunnable.addMacroFieldDefinitionStatus(macroFieldIdentifier, status);
                mSendMacroFieldDefinitionStatusRunnable.run();
            } else {
                // Cancels the pending send before adding, so each new status pushes the batch back
                // by the full delay. Example: statuses at 0 s and 3 s are sent together at 8 s.
                mHandler.removeCallbacks(mSendMacroFieldDefinitionStatusRunnable);
                Log.d(TAG, "enqueuing macro field definition status reply for " + macroFieldIdentifier + ":" + status);
                mSendMacroFieldDefinitionStatusRunnable.addMacroFieldDefinitionStatus(macroFieldIdentifier, status);
                // Reposts the same runnable instance, which is what lets the next removeCallbacks
                // find and cancel it.
                mHandler.postDelayed(mSendMacroFieldDefinitionStatusRunnable, DELAY_STATUS_REPLY_MS);
            }
        }
    }

    /**
     * Same debounce as enqueSendMacroFieldDefinitionStatus, applied to the prefill runnable and
     * its list.
     */
    private void enqueSendMacroPrefillStatus(final PrefillId prefillIdentifier, final QfvCommConstants.MacroPrefillStatus status) {
        synchronized (mInternalAccessLock) {
            if (mMODataLayer instanceof TestClass) {
                mSendMacroPrefillStatusRunnable.addMacroPrefillStatus(prefillIdentifier, status);
                mSendMacroPrefillStatusRunnable.run();
            } else {
                mHandler.removeCallbacks(mSendMacroPrefillStatusRunnable);
                Log.d(TAG, "enqueuing macro prefill status reply for " + prefillIdentifier + ":" + status);
                mSendMacroPrefillStatusRunnable.addMacroPrefillStatus(prefillIdentifier, status);
                mHandler.postDelayed(mSendMacroPrefillStatusRunnable, DELAY_STATUS_REPLY_MS);
            }
        }
    }

    /**
     * Splits a packed wire byte into type and id: bit 7 selects the type code and bits 0 to 6 give
     * the id, from 0 to 127.
     */
    public MacroId getMacroIdFromByte(byte rawId) {
        // The byte is sign-extended before the shift, so >>> 7 alone would keep high bits; the & 1
        // keeps only bit 7. Example: 0x85 becomes 0xFFFFFF85, and >>> 7 & 1 gives 1.
        Integer typeInt = (rawId >>> 7) & 1;

        MacroId.Type type = MacroId.Type.fromInt(typeInt);

        // Thrown when MacroId.Type has no constant for the extracted bit. The caller in
        // processMtBlock lets this escape.
        if (type == null) {
            throw new IllegalArgumentException("Invalid macro type " + typeInt);
        }

        // Masking with 0x7F drops the type bit. Example: 0x85 gives id 5.
        return new MacroId(type, (byte) (rawId & 0x7F));
    }

    /**
     * Send the macro definition status (version and status for each macro) to the fv. Status is based on internal cache.
     */
    public void sendMacroStatus() {
        // Reports every cached macro as OK in three MO blocks, return definitions, forward
        // definitions and prefills, saved in that order with LINKED_ID_MAGIC. The lists are filled
        // under the lock, and the blocks are built and saved afterwards.
        List<MacroDefinitionStatus> returnMacroDefinitions = new ArrayList<>();
        List<MacroDefinitionStatus> forwardMacroDefinitions = new ArrayList<>();
        List<MacroPrefillStatus> macroPrefillDefinitions = new ArrayList<>();

        // first id of the forward range: type bit 7, id 1
        int rIdStart = ((byte) MacroId.Type.FORWARD.toInt() << 7) | 1;

        // last id of the forward range: type bit 7, id 127
        int rIdEnd = ((byte) MacroId.Type.FORWARD.toInt() << 7) | 127;

        // first id of the return range: type bit 7, id 1
        int fIdStart = ((byte) MacroId.Type.RETURN.toInt() << 7) | 1;

        // last id of the return range: type bit 7, id 127
        int fIdEnd = ((byte) MacroId.Type.RETURN.toInt() << 7) | 127;

        // Each macro goes to the forward list when its type is FORWARD, and to the return list
        // otherwise.
        synchronized (mInternalAccessLock) {
            for (Macro macro : mMacroCache) {

                if (macro.getType() == MacroId.Type.FORWARD) {

                    List<MacroPrefillDefinition> responseMacros = macro.getResponseMacros();

                    // TODO: report # of text definitions when macrofields def is not complete?
                    // languages:
                    Map<QfvCommConstants.TextDefinitionLanguage, Integer> languageMap = new HashMap<>();
                    for (MacroTextDefinition macroTextDefinition : macro.getMacroTextsDefinition()) {
                        languageMap.put(macroTextDefinition.getLanguage(), (int) macroTextDefinition.getTextDefinitionVersion());
                    }

                    // prefill definitions for this macro:
                    if (null != responseMacros) {
                        for (MacroPrefillDefinition fillingMacro : responseMacros) {

                            // A prefill is OK only if its target RETURN macro is cached at exactly
                            // the referenced version; otherwise it is MISSING_RETURN_MACRO.
                            QfvCommConstants.MacroPrefillStatus status = getMacroFromCacheEvenIfIncomplete(fillingMacro.getReturnMacroId().getId(),
                                    fillingMacro.getReturnDefinitionVersion(), MacroId.Type.RETURN) != null ?
                                    QfvCommConstants.MacroPrefillStatus.OK : QfvCommConstants.MacroPrefillStatus.MISSING_RETURN_MACRO;

                            if (QfvCommConstants.MacroPrefillStatus.MISSING_RETURN_MACRO == status) {
                                Log.i(TAG, "Adding status missing return macro for prefill: " + fillingMacro.toString());
                            }

                            // Uses the packed byte ids of both macros, so the type bit is
                            // included.
                            MacroPrefillStatus macroPrefillStatus = new MacroPrefillStatus(
                                    fillingMacro.getReturnMacroId().getByteId(), fillingMacro.getForwardMacroId().getByteId(),
                                    fillingMacro.getPrefillDefinitionVersion(), status);

                            macroPrefillDefinitions.add(macroPrefillStatus);
                        }
                    }

                    // Forward macros are reported OK even with no text definitions; the language
                    // map is then empty.
                    forwardMacroDefinitions.add(new MacroDefinitionStatus(macro.getByteId(), macro.getVersion(),
                            QfvCommConstants.MacroDefinitionStatus.OK, languageMap));
                } else {
                    Map<QfvCommConstants.TextDefinitionLanguage, Integer> languageMap = new HashMap<>();
                    for (MacroTextDefinition macroTextDefinition : macro.getMacroTextsDefinition()) {
                        languageMap.put(macroTextDefinition.getLanguage(), (int) macroTextDefinition.getTextDefinitionVersion());
                    }
                    returnMacroDefinitions.add(new MacroDefinitionStatus(macro.getByteId(), macro.getVersion(),
                            QfvCommConstants.MacroDefinitionStatus.OK, languageMap));
                }
            }
        }

        final List<IMoBlock> mobileOriginatedBlocks = new ArrayList<>();
        Log.i(TAG, "creating packet with status for " + returnMacroDefinitions.size() + " MO macros");
        // Return definitions use the range built from RETURN's type code and forward definitions
        // the one built from FORWARD's, both covering ids 1 to 127. Example: a type code of 1
        // gives 129 to 255, and a type code of 0 gives 1 to 127.
        IMoBlock returnMacroFieldBlock = MoBlockFactory.createMoMacroStatusReplyBlock(new ArrayList<>(returnMacroDefinitions),
                QfvCommConstants.ReplyBlockType.MACRO_DEFINITION, fIdStart, fIdEnd);
        mobileOriginatedBlocks.add(returnMacroFieldBlock);

        Log.i(TAG, "creating packet with status for " + forwardMacroDefinitions.size() + " MT macros");
        IMoBlock forwardMacroFieldBlock = MoBlockFactory.createMoMacroStatusReplyBlock(new ArrayList<>(forwardMacroDefinitions),
                QfvCommConstants.ReplyBlockType.MACRO_DEFINITION, rIdStart, rIdEnd);
        mobileOriginatedBlocks.add(forwardMacroFieldBlock);

        Log.i(TAG, "creating packet with status for " + macroPrefillDefinitions.size() + " Prefills");
        // The prefill block is given the same id range as the forward definition block.
        IMoBlock macroPrefillFieldBlock = MoBlockFactory.createMoMacroStatusReplyBlock(new ArrayList<>(macroPrefillDefinitions),
                QfvCommConstants.ReplyBlockType.PREFILL_DEFINITION, rIdStart, rIdEnd);
        mobileOriginatedBlocks.add(macroPrefillFieldBlock);

        // The TestClass path saves the three blocks synchronously; the other path posts one
        // runnable that saves them in list order.
        if (mMODataLayer instanceof TestClass) {
            int appId = QfvCommConstants.ApplicationId.CONFIGURATION.toInt();
            for (IMoBlock block : mobileOriginatedBlocks) {
                mMODataLayer.saveMobileOriginated(new MobileOriginated(appId,
                        QfvProtocolManager.getMoStructure(block), LINKED_ID_MAGIC));
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    int appId = QfvCommConstants.ApplicationId.CONFIGURATION.toInt();
                    for (IMoBlock block : mobileOriginatedBlocks) {
                        long id = mMODataLayer.saveMobileOriginated(new MobileOriginated(appId,
                                QfvProtocolManager.getMoStructure(block), LINKED_ID_MAGIC));
                        Log.d(TAG, "Persisted block with macro/prefill statuses to MO Database: " + id);
                    }
                }
            });
        }
    }

    /**
     * Builds the set of macros from the field, text and prefill definitions stored in {@link MacroPreference}.
     *
     * @return set{@link Macro} the resulting macros
     */
    public Set<Macro> retrieveMacros() {
        // Builds the macros only from storage: one Macro per stored field definition, then texts
        // and prefills attached to matching macros. Without stored field definitions the set is
        // empty, even if texts or prefills are stored.
        Set<Macro> macros = new HashSet<>();

        List<MacroFieldsDefinition> fieldsDefinitionList = MacroPreference.getMacroFieldDefinitions();
        List<MacroTextDefinition> textList;
        List<MacroPrefillDefinition> prefillList;

        // Texts and prefills are read only inside this branch, so nothing is attached when there
        // are no field definitions.
        if (fieldsDefinitionList != null) {
            // set macro fields definition:
            for (MacroFieldsDefinition fieldsDefinition : fieldsDefinitionList) {
                Macro macro = new Macro();
                macro.setMacroFieldDefinition(fieldsDefinition);
                macros.add(macro);
            }

            textList = MacroPreference.getMacroTextDefinitions();
            if (textList != null) {
                // add text definitions:
                for (MacroTextDefinition textDefinition : textList) {
                    // A text attaches to the first macro whose id, field definition version and
                    // type all match. Texts without such a macro stay in storage but are absent
                    // from the cache.
                    for (Macro macro : macros) {
                        if (macro.getId() == textDefinition.getMacroId().getId()
                                && macro.getVersion() == textDefinition.getFieldDefinitionVersion()
                                && macro.getType() == textDefinition.getMacroId().getType()) {
                            macro.addMacroTextsDefinition(textDefinition);
                            break;
                        }
                    }
                }
            }
            prefillList = MacroPreference.getMacroPrefillDefinitions();
            if (prefillList != null) {
                for (MacroPrefillDefinition prefillDefinition : prefillList) {
                    // A prefill attaches only to a FORWARD macro matching its forward id and
                    // forward definition version; RETURN macros never receive prefills.
                    for (Macro macro : macros) {
                        if (macro.getId() == prefillDefinition.getForwardMacroId().getId()
                                && macro.getVersion() == prefillDefinition.getForwardDefinitionVersion()
                                && macro.getMacroFieldDefinition().getMacroId().getType() == MacroId.Type.FORWARD) {
                            macro.addResponseMacro(prefillDefinition);
                            break;
                        }
                    }
                }
            }
        }

        Log.d(TAG, "Macro cache retrieved with " + macros.size() + " macros");
        return macros;
    }

    /**
     * Retrieves a macro from cache regardless of its status (e.g., missing field or language definitions)
     */
    public Macro getMacroFromCacheEvenIfIncomplete(byte id, short version, MacroId.Type type) {
        // Linear scan under the lock that returns the first macro matching id, version and type,
        // without checking whether it is complete. It returns null if nothing matches.
        Macro result = null;
        synchronized (mInternalAccessLock) {
            for (Macro macro : mMacroCache) {
                if (macro.getId() == id && macro.getVersion() == version && macro.getType() == type) {
                    result = macro;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns a cached macro only when it has a field definition, at least one text definition,
     * and among them one in the DEFAULT language; otherwise null.
     */
    private Macro getMacroFromCache(byte nodeId, short nodeVersion, MacroId.Type macroType) {
        Macro macro = getMacroFromCacheEvenIfIncomplete(nodeId, nodeVersion, macroType);
        if (macro == null) {
            // macro does not exist:
            return null;
        } else {
            // A null field definition or text list, or an empty text list, counts as incomplete
            // and yields null.
            if (macro.getMacroFieldDefinition() == null || macro.getMacroTextsDefinition() == null ||
                    macro.getMacroTextsDefinition().size() < 1) {
                // incomplete macro (missing field fields or languages):
                Log.i(TAG, "Requested macro " + macroType + " " + nodeId + "." + nodeVersion + " hass missing info, not returning it" );
                return null;
            }
            // check if we have default language:
            boolean hasDefaultLanguage = false;
            // A macro whose texts are only in other languages is still rejected, because the
            // DEFAULT text is required.
            for (MacroTextDefinition textDef : macro.getMacroTextsDefinition()) {
                if (textDef.getLanguage() == QfvCommConstants.TextDefinitionLanguage.DEFAULT) {
                    hasDefaultLanguage = true;
                    break;
                }
            }
            if (!hasDefaultLanguage) {
                Log.i(TAG, "Requested macro " + macroType + " " + nodeId + "." + nodeVersion + " has not default language, not returning it" );
                return null;
            }
        }
        return macro;
    }

    /**
     * Get the macro from the specified id and version (that is in cache)
     * @param macroViewId MacroViewId identifier
     * @return MacroViewData type, if null nothing was found in the cache
     */
    public MacroViewData getMacroFromCache(MacroViewData.MacroViewId macroViewId) {
        // Builds a MacroViewData from a complete cached macro. It returns null when the macro is
        // missing or incomplete, when parsing throws ProtocolParseException, or when the parsed
        // data lacks field definitions or DEFAULT text blocks.
        MacroViewData data = null;

        // The view id stores the id as a short; it is narrowed to byte for the cache comparison.
        Macro macro = getMacroFromCache((byte)macroViewId.id, macroViewId.version, macroViewId.type);
        if (macro != null) {
            try {
                data = new MacroViewData(macro);
                // A macro that passed the cache checks can still fail here, because this looks at
                // the parsed content and not just at the presence of definitions.
                if ( data.getMacroDefinitionFields() == null ||
                        data.getMacroTextBlocks(QfvCommConstants.TextDefinitionLanguage.DEFAULT) == null) {
                    data = null;
                } else {
                    Log.w(TAG, "found macro, returning: " + macroViewId.getFullId());
                }
            } catch (ProtocolParseException e) {
                Log.e(TAG, "Exception parsing macro data from getMacroFromCache", e);
                data = null;
            }
        }

        if (data == null) {
            Log.w(TAG, "macroview from cache = null. MacroViewId=" + macroViewId.getFullId());
        }

        return data;
    }

    /**
     * Saves the in-memory macro cache to {@link MacroPreference}.
     * Macros without a field definition are not stored.
     */
    public void persistMacroCache() {
        // Writes the three definition lists from the cache back to MacroPreference under the lock.
        // What is not attached to a cached macro with a field definition, such as orphan texts, is
        // left out of what is written.
        synchronized (mInternalAccessLock) {
            if (mMacroCache == null) {
                Log.d(TAG, "[persistMacroCache] called while macroCache is null");
                return;
            }

            List<MacroFieldsDefinition> macroFieldDefinitions = new ArrayList<>();
            List<MacroTextDefinition> macroTextDefinitions = new ArrayList<>();
            List<MacroPrefillDefinition> macroPrefillDefinitions = new ArrayList<>();

            for (Macro macro : mMacroCache) {
                // Texts and prefills of a macro without a field definition are skipped together
                // with it.
                if (macro.getMacroFieldDefinition() == null) {
                    // too soon to store this
                } else {
                    macroFieldDefinitions.add(macro.getMacroFieldDefinition());

                    List<MacroTextDefinition> textDefinitions = macro.getMacroTextsDefinition();
                    if (textDefinitions != null) {
                        macroTextDefinitions.addAll(textDefinitions);
                    }
                    List<MacroPrefillDefinition> prefillDefinitions = macro.getResponseMacros();
                    if (prefillDefinitions != null) {
                        macroPrefillDefinitions.addAll(prefillDefinitions);
                    }
                }
            }

            // The three saves run one after another with no rollback, so a failure partway leaves
            // the earlier lists already written.
            saveMacroFieldsDefinitions(macroFieldDefinitions);
            saveMacroTextDefinitions(macroTextDefinitions);
            saveMacroPrefillDefinitions(macroPrefillDefinitions);
        }
    }

    /**
     * Save a list of macro field definition to the local storage
     *
     * @param macroFieldsDefinitions list of definitions
     */
    public void saveMacroFieldsDefinitions(List<MacroFieldsDefinition> macroFieldsDefinitions) {
        // A null list is only logged; an empty list is passed on to MacroPreference.
        if (macroFieldsDefinitions == null) {
            Log.d(TAG, "[saveMacroFieldsDefinitions] called with a null list");
        } else {
            MacroPreference.saveMacroFieldDefinitions(macroFieldsDefinitions);
        }
    }

    /**
     * Add a list of macro fields definition to the persistently saved store
     *
     * @param macroFieldsDefinitions list of macro fields definitions
     */
    public void addMacroFieldsDefinitions(List<MacroFieldsDefinition> macroFieldsDefinitions) {
        // Reads the stored list, appends the new definitions and saves the whole list back. There
        // is no duplicate check, so a definition received twice is stored twice.
        List<MacroFieldsDefinition> existingFieldDefinitions = MacroPreference.getMacroFieldDefinitions();
        existingFieldDefinitions.addAll(macroFieldsDefinitions);
        saveMacroFieldsDefinitions(existingFieldDefinitions);

        // The cache is rebuilt after saving, so it reflects the new definitions before observers
        // are told.
        updateMacroCache();

        // One notification per added definition, carrying its macro id and field definition
        // version.
        for (MacroFieldsDefinition def:macroFieldsDefinitions) {
            notifyObservers(def.getMacroId().getId(), def.getVersion());
        }
    }

    /**
     * Only writes to storage, replacing the stored list with this one-element list; unlike
     * addMacroFieldsDefinition it does not rebuild the cache or notify.
     */
    public void saveMacroFieldsDefinition(MacroFieldsDefinition macroFieldsDefinition) {
        saveMacroFieldsDefinitions(Collections.singletonList(macroFieldsDefinition));
    }

    public void addMacroFieldsDefinition(MacroFieldsDefinition macroFieldsDefinition) {
        addMacroFieldsDefinitions(Collections.singletonList(macroFieldsDefinition));
    }

    /**
     * Save a list of macro text definition to the local storage
     *
     * @param macroTextDefinitions list of definitions
     */
    public void saveMacroTextDefinitions(List<MacroTextDefinition> macroTextDefinitions) {
        if (macroTextDefinitions == null) {
            Log.d(TAG, "[saveMacroTextDefinitions] called with a null list");
        } else {
            MacroPreference.saveMacroTextDefinitions(macroTextDefinitions);
        }
    }

    /**
     * Add a list of macro text definition to the persistently saved store
     *
     * @param macroTextDefinitions list of macro text definitions
     */
    public void addMacroTextDefinitions(List<MacroTextDefinition> macroTextDefinitions) {
        // Same read, append and save pattern as for field definitions. Observers are notified with
        // the field definition version, not the text version.
        List<MacroTextDefinition> existingTextDefinitions = MacroPreference.getMacroTextDefinitions();
        existingTextDefinitions.addAll(macroTextDefinitions);
        saveMacroTextDefinitions(existingTextDefinitions);

        updateMacroCache();

        for (MacroTextDefinition def:macroTextDefinitions) {
            notifyObservers(def.getMacroId().getId(), def.getFieldDefinitionVersion());
        }
    }

    public void addMacroTextDefinition(MacroTextDefinition macroTextDefinition) {
        addMacroTextDefinitions(Collections.singletonList(macroTextDefinition));
    }

    /**
     * Save a list of macro Prefill definition to the local storage
     *
     * @param macroPrefillDefinitions list of definitions
     */
    public void saveMacroPrefillDefinitions(List<MacroPrefillDefinition> macroPrefillDefinitions) {
        if (macroPrefillDefinitions == null) {
            Log.d(TAG, "[saveMacroPrefillDefinitions] called with a null list");
        } else {
            MacroPreference.saveMacroPrefillDefinitions(macroPrefillDefinitions);
        }
    }

    /**
     * Add a list of macro prefill definition to the persistently saved store
     *
     * @param macroPrefillDefinitions list of macro prefill definitions
     */
    public void addMacroPrefillDefinitions(List<MacroPrefillDefinition> macroPrefillDefinitions) {
        List<MacroPrefillDefinition> existingPrefillDefinitions = MacroPreference.getMacroPrefillDefinitions();
        existingPrefillDefinitions.addAll(macroPrefillDefinitions);
        saveMacroPrefillDefinitions(existingPrefillDefinitions);

        // The rebuild attaches the new prefills to their forward macros. Observers are then told
        // about the forward macro id and version.
        updateMacroCache();

        for (MacroPrefillDefinition def:macroPrefillDefinitions) {
            notifyObservers(def.getForwardMacroId().getId(), def.getForwardDefinitionVersion());
        }
    }

    /**
     * Replaces the stored prefill list with this single definition, without a cache rebuild or
     * notification.
     */
    public void saveMacroPrefillDefinition(MacroPrefillDefinition macroPrefillDefinition) {
        saveMacroPrefillDefinitions(Collections.singletonList(macroPrefillDefinition));
    }

    public void addMacroPrefillDefinition(MacroPrefillDefinition macroPrefillDefinition) {
        addMacroPrefillDefinitions(Collections.singletonList(macroPrefillDefinition));
    }

    /**
     * REMOVES A MACRO FROM THE MACRO CACHE !
     *
     * the removed macro will no longer be reported when the status of the macros in memory is requested.
     * The remaining cache is persisted.
     *
     * @param idAndVersion macro to remove ID and version
     */
    public void removeFromCache(Pair<MacroId, Short> idAndVersion) {

        // Skips the work when the cache is empty, before the lock is taken.
        if (mMacroCache == null || mMacroCache.size() == 0) {
            Log.d(TAG, "[removeFromCache] called while macroCache is null or its size is 0");
            return ;
        }

        synchronized (mInternalAccessLock) {
            boolean removed = false;
            Iterator<Macro> macroIterable = mMacroCache.iterator();
            while (macroIterable.hasNext()) {
                Macro macro = macroIterable.next();
                // A macro matches when its field definition's MacroId equals the given id and its
                // version equals the given version. Only the first match is removed.
                if (idAndVersion.first.equals(macro.getMacroFieldDefinition().getMacroId()) && macro.getVersion() == idAndVersion.second) {
                    macroIterable.remove();
                    removed = true;
                    Log.d(TAG, "[deleteMacro] Called delete a macro for existing macro with id " + idAndVersion.first + " and version " + idAndVersion.second);
                    // The whole remaining cache is persisted right after the removal, while still
                    // inside the lock.
                    persistMacroCache();
                    break;
                }
            }
            if (!removed) {
                Log.e(TAG, "[deleteMacro] Macro " + idAndVersion.first + "." + idAndVersion.second + " not removed from cache!");
            }
        }
    }

    public void removeFromCache(Macro macro) {
        // Rebuilds the MacroId from the macro's type and id, so the match above also depends on
        // type.
        MacroId id = new MacroId(macro.getType(), macro.getId());
        removeFromCache(new Pair<>(id, macro.getVersion()));
    }

    public void deleteMacroByIdAndTypeIfInDeletionList(int macroId, MacroId.Type type) {
        // Returns at once; the task works on this module.
        new DeleteMacroAsyncTask(this, macroId, type).execute();
    }

    /**
     * Writes one DELETED status for the macro and notifies observers with MACRO_DELETION_VERSION.
     * The record is saved synchronously on the calling thread with linked id 0, so
     * onUpdatedOutgoingData acknowledges it with 2.
     */
    public void sendMacroDeletionConfirmation(int macroId, MacroId.Type type, int version) {
        Log.d(TAG, "Sending deletion confirmation to FV for macro " + type + " " + macroId + "." + version);
        // create confirmation block:
        int encodedId = (byte) macroId;
        // Packs the type code into bit 7 above the id. Example: id 5 with a type code of 1 gives
        // 133.
        encodedId = ((byte) type.toInt() << 7) | encodedId;

        Map<QfvCommConstants.TextDefinitionLanguage, Integer> mapLangToTextVersion = new HashMap<>();
        // The status carries one DEFAULT language entry with text version 0.
        mapLangToTextVersion.put(QfvCommConstants.TextDefinitionLanguage.DEFAULT, 0);
        List<MacroDefinitionStatus> statuses = new ArrayList<>();

        MacroDefinitionStatus status = new MacroDefinitionStatus(encodedId, version,
                QfvCommConstants.MacroDefinitionStatus.DELETED, mapLangToTextVersion);

        statuses.add(status);
        IMoBlock deleteMacroConfirmationBlock = QfvProtocolManager.getConfigManager().getNewMoMacroDefinitionStatusBlock(statuses);
        byte[] deleteConfirmByteArray = QfvProtocolManager.getMoStructure(deleteMacroConfirmationBlock);

        mMODataLayer.saveMobileOriginated(new MobileOriginated(deleteMacroConfirmationBlock.getApplicationId().toInt(),
                deleteConfirmByteArray, 0));

        Log.d(TAG, "Persisted new MacroDeletion to MO Database");

        // Observers receive the id without the type bit.
        notifyObservers(macroId, MACRO_DELETION_VERSION);
    }

    /**
     * Writes one block with a DELETED status for each given prefill, saved synchronously with
     * linked id 0. Callers skip it for an empty list.
     */
    public void sendPrefillsDeletionConfirmation(List<MacroPrefillDefinition> deleteConfirmForPrefills) {
        List<MacroPrefillStatus> deletedPrefillDefinitions = new ArrayList<>();

        for (MacroPrefillDefinition prefillDefinitionToDelete : deleteConfirmForPrefills) {
            Log.d(TAG, "Sending deletion confirmation to FV for prefill " + prefillDefinitionToDelete);
            deletedPrefillDefinitions.add(new MacroPrefillStatus(prefillDefinitionToDelete.getReturnMacroId().getByteId(),
                    prefillDefinitionToDelete.getForwardMacroId().getByteId(),
                    prefillDefinitionToDelete.getPrefillDefinitionVersion(), QfvCommConstants.MacroPrefillStatus.DELETED));
        }

        IMoBlock deleteConfirmationBlock = QfvProtocolManager.getConfigManager().getNewMoMacroPrefillStatusBlock(deletedPrefillDefinitions);
        byte[] deleteConfirmByteArray = QfvProtocolManager.getMoStructure(deleteConfirmationBlock);
        mMODataLayer.saveMobileOriginated(new MobileOriginated(deleteConfirmationBlock.getApplicationId().toInt(),
                deleteConfirmByteArray, 0));
        Log.d(TAG, "Persisted new PrefillDeletion to MO Database");
    }

    /**
     * Returns all unsolicited-enabled return macros of the workflow app, in all their versions.
     */
    private List<ResponseId> getAllUnsolicitedResponseIds() {
        // Collects one ResponseId, with menu version 0, for each cached WORKFLOW RETURN macro
        // version whose app definition parses and has unsolicited replies enabled. Versions whose
        // definition fails to parse are left out.
        List<ResponseId> result = new ArrayList<>();

        synchronized (mInternalAccessLock) {
            for (Macro macro : mMacroCache) {

                // check if it is of type WORKFLOW and RETURN:
                if (macro.getMacroFieldDefinition().getAppId() == MacroAppId.WORKFLOW) {
                    // The type is read from the field definition's MacroId here, rather than from
                    // macro.getType().
                    if (macro.getMacroFieldDefinition().getMacroId().getType() == MacroId.Type.RETURN) {
                        try {
                            IMoWorkflowAppDefinition appDef = mConfigManager.parseMoWorkflowAppDefinition(macro.getMacroFieldDefinition().getAppDefinition());
                            if (appDef.isUnsolicitedEnabled()) {
                                result.add(new ResponseId((short) macro.getId(), macro.getVersion(), (short) 0));
                            }
                        } catch (ProtocolParseException e) {
                            Log.w(TAG, "Error parsing workflow app definition. Will not be included in list of unsolicited replies", e);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the list of unsolicited response ids.
     */
    public List<ResponseId> getUnsolicitedResponseIds() {
        // Starts from every enabled version, then drops any candidate for which the same WORKFLOW
        // RETURN id has a version greater than or equal to it with unsolicited replies disabled.
        List<ResponseId> result = getAllUnsolicitedResponseIds();

        // now check whether the latest versions are actually unsolicited or not:

        synchronized (mInternalAccessLock) {
            for (Macro macro : mMacroCache) {

                // check if it is of type WORKFLOW and RETURN:
                if (macro.getMacroFieldDefinition().getAppId() == MacroAppId.WORKFLOW) {
                    if (macro.getMacroFieldDefinition().getMacroId().getType() == MacroId.Type.RETURN) {
                        try {
                            IMoWorkflowAppDefinition appDef = mConfigManager.parseMoWorkflowAppDefinition(macro.getMacroFieldDefinition().getAppDefinition());
                            Iterator<ResponseId> itResp = result.iterator();
                            while (itResp.hasNext()) {
                                ResponseId resp = itResp.next();
                                // Example: R7.1 enabled and R7.2 disabled: candidate 7.1 is
                                // removed because 1 ≤ 2 and 7.2 is disabled. With R7.1 disabled
                                // and R7.2 enabled, candidate 7.2 stays because 2 ≤ 1 fails.
                                if (resp.macroId == macro.getId() && resp.macroVersion <= macro.getVersion()) {

                                    if (appDef.isUnsolicitedEnabled()) {
                                        // todo: what to do if we also set the menuVersion = 0 here as we do for macro version
                                    } else {
                                        itResp.remove();
                                    }
                                }
                            }

                        } catch (ProtocolParseException e) {
                            Log.w(TAG, "Error parsing workflow app definition. Will not be included in list of unsolicited replies", e);
                        }
                    }
                }
            }
        }

        return result;
    }

    public String getMacroSummary() {
        // Human-readable listing for the "#diag,macros" command.
        String str = "We have " + mMacroCache.size() + " macro definitions:\n";

        synchronized (mInternalAccessLock) {
            for (Macro macro : mMacroCache )
            {
                // One line per macro with its type, id.version and text count, followed by one
                // line per prefill target.
                str += macro.getType().toString() + " " + macro.getId() + "." + macro.getVersion() + " with " +  macro.getMacroTextsDefinition().size() + " text definitions. \n";
                for (MacroPrefillDefinition prefill : macro.getResponseMacros()) {
                    str += " Prefill: -> " + prefill.getReturnMacroId() + "." + prefill.getReturnDefinitionVersion() + "\n";
                }
            }
        }

        return str;
    }

    /* COMMANDS TO INSTALL:
        #diag,macros		| lists the macros in the cache
        #macro,F<id>	| deletes forward macro <id>
        #macro,R<id>	| deletes return macro <id>
        #macro,A<id>  | delete both the forward and return macro
        #macro,A0     | delete ALL the macros
        #macro,<A or F or R><id>,<version>|	deletes only the version of that macro
     */
    private void installMagicCommands(MagicHandler magic) {
        // Returns the cache summary for "#diag,macros" whatever arguments are given.
        magic.addCommand(new MagicHandler.MagicHandlerCommand() {
            @Override
            public String execute(String[] arguments) {
                Log.d(TAG, "Received macros command with " + arguments.length + " params: " + Arrays.toString(arguments));
                return getMacroSummary();
            }

            @Override
            public String getCommand() {
                return "#diag,macros";
            }
        });

        final String command = "#macro";
        // Parses "#macro" arguments: the first character of the first argument selects R, F or A,
        // the rest is the id, and an optional second argument is the version. Example: arguments
        // {"F12", "3"} delete forward macro 12 version 3, and {"A5"} delete every version of R5
        // and F5.
        magic.addCommand(new MagicHandler.MagicHandlerCommand() {
            @Override
            public String getCommand() {
                return command;
            }

            @Override
            public String execute(String[] arguments) {
                Log.d(TAG, "Received delete macros command with " + arguments.length + " params: " + Arrays.toString(arguments));
                // With no arguments it logs and returns null, like every other path of this
                // command.
                if (arguments.length < 1) {
                    Log.e(TAG, command + " needs at least 1 parameter");
                    return null;
                } else {
                    try {
                        // A first argument that is only a type letter makes Integer.valueOf fail,
                        // which is caught below and logged.
                        char type = arguments[0].charAt(0);
                        int macroId = Integer.valueOf(arguments[0].substring(1));
                        int version = 0;
                        if (arguments.length > 1) {
                            version = Integer.valueOf(arguments[1]);
                        }
                        if (type == 'R') {
                            deleteMacrosFromCommand(MacroId.Type.RETURN, macroId, version);
                        } else if (type == 'F') {
                            deleteMacrosFromCommand(MacroId.Type.FORWARD, macroId, version);
                        } else if (type == 'A') {
                            // A0 deletes everything, including prefills, through deleteAllMacros;
                            // any other A id runs the per-type delete for RETURN and then FORWARD.
                            if (macroId == 0) {
                                return deleteAllMacros();
                            } else {
                                deleteMacrosFromCommand(MacroId.Type.RETURN, macroId, version);
                                deleteMacrosFromCommand(MacroId.Type.FORWARD, macroId, version);
                            }
                        } else {
                            Log.e(TAG, "unknown type in delete macro command arguments: " + Arrays.toString(arguments));
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid macro number/version in delete macro command arguments: " + Arrays.toString(arguments));
                    }

                    return null;
                }
            }
        });
    }

    /*
     * delete macro from command as entered by developer
     * the result of this is persisted.
     * a macro deletion confirmation MO block is sent if the macro exists.
     */
    private void deleteMacrosFromCommand(MacroId.Type type, int macroId, int version) {
        // Selects the macros first and deletes them afterwards, because removeFromCache removes
        // through its own iterator over mMacroCache, which would break an iteration still running
        // over the same set.
        List<Macro> macrosToDelete = new ArrayList<>();
        synchronized (mInternalAccessLock) {

            // find macros to delete:
            for (Macro macro : mMacroCache) {
                // Id 0 selects every macro of the type whatever the version; version 0 selects
                // every version of the given id.
                if (macro.getType() == type) {
                    if (macroId == 0 || macro.getId() == macroId) {
                        if (macroId == 0 || version == 0 || macro.getVersion() == version) {
                            // select macro to delete:
                            macrosToDelete.add(macro);
                        }
                    }
                }
            }

            // delete them:
            for (Macro macroToDelete : macrosToDelete) {
                Log.d(TAG, "deleting macro " + macroToDelete);
                // Prefills are gathered before the macro is removed and the cache persisted, so
                // the confirmation lists the prefills as they were at deletion.
                List<MacroPrefillDefinition> deleteConfirmForPrefills = getPrefillsAssociatedWithMacro(macroToDelete);

                // Removes and persists one macro at a time, inside the already-held lock.
                removeFromCache(macroToDelete);

                // Each confirmation carries the macro's real version, unlike deleteAllMacros,
                // which sends 0.
                sendMacroDeletionConfirmation(macroToDelete.getId(), type, macroToDelete.getVersion());

                if (deleteConfirmForPrefills != null && !deleteConfirmForPrefills.isEmpty()) {
                    // send prefills deletion confirmation:
                    sendPrefillsDeletionConfirmation(deleteConfirmForPrefills);
                }
            }
        }
    }

    /*
     Returns the list of MacroPrefillDefinition objects associated with the given macro.
     In case of a forward macro, it just returns the macro's list of response macros. In case of
     a return macro, it looks for all prefills linked to this return macro with the same id and version.
     */
    private List<MacroPrefillDefinition> getPrefillsAssociatedWithMacro(Macro macro) {
        // For a FORWARD macro this is its own response list. For a RETURN macro it collects, from
        // every cached FORWARD macro, the prefills targeting this id at exactly this version.
        // Example: R3.2 collects prefills pointing to 3.2 but not to 3.1.
        if (macro.getType() == MacroId.Type.FORWARD) {
            return macro.getResponseMacros();
        } else {
            List<MacroPrefillDefinition> returnList = new ArrayList<>();
            synchronized (mInternalAccessLock) {
                for (Macro cached : mMacroCache) {
                    if (cached.getType() == MacroId.Type.FORWARD) {
                        for (MacroPrefillDefinition prefillDef : cached.getResponseMacros()) {
                            if (prefillDef.getReturnMacroId().getId() == macro.getId() &&
                                    prefillDef.getReturnDefinitionVersion() == macro.getVersion()) {

                                returnList.add(prefillDef);
                            }
                        }
                    }
                }
            }
            return returnList;
        }
    }

    /*
     * Deletes all macros and prefills.
     */
    private String deleteAllMacros() {

        // Distinct ids of each type, so a macro cached in several versions gets one confirmation.
        List<Integer> forwardIds = new ArrayList<>();
        List<Integer> returnIds = new ArrayList<>();

        synchronized (mInternalAccessLock) {
            Log.d(TAG, "Deleting all macros (" + mMacroCache.size() + ")");

            for (Macro macro : mMacroCache) {
                // The forward check masks the id with getIdAsInteger while the return check casts
                // it. Both give the same value for ids 0 to 127.
                if (macro.getType() == MacroId.Type.FORWARD && !forwardIds.contains(getIdAsInteger(macro.getId()))) {
                    forwardIds.add(Integer.valueOf(macro.getId()));
                } else if (macro.getType() == MacroId.Type.RETURN && !returnIds.contains((int) macro.getId())) {
                    returnIds.add(Integer.valueOf(macro.getId()));
                }
            }

            // Clearing under the lock empties the cache; the persist that follows then writes
            // empty definition lists to MacroPreference.
            mMacroCache.clear();
        }

        // TODO: delete from shared prefs here or in removeFromCache?
        persistMacroCache();

        // send confirmation blocks to FV:
        for (Integer forwardId : forwardIds) {
            // Confirmations are sent with version 0 and, through sendMacroDeletionConfirmation,
            // also notify observers of each id.
            sendMacroDeletionConfirmation(forwardId, MacroId.Type.FORWARD, 0);
        }

        for (Integer returnId : returnIds) {
            sendMacroDeletionConfirmation(returnId, MacroId.Type.RETURN, 0);
        }

        // Returning null gives the "#macro" command no reply text, the same as the per-type
        // deletions.
        return null;
    }

    private int getIdAsInteger(byte id) {
        // Masks the sign-extended byte to an unsigned value from 0 to 255. Example: (byte) -1
        // gives 255.
        return id & 0xFF;
    }
}
