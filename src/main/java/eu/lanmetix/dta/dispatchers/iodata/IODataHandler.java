/*
 * Routes stored incoming (mobile-terminated) and outgoing (mobile-originated) records to listeners
 * registered per application id, then cleans the records up. Records reach listeners in two ways:
 * a sweep over every application id through the process...Pending methods, or the data-layer
 * callbacks installed by startListening. Each callback is posted to the listener's own Handler, so
 * it runs on that looper's thread, not the caller's. The listener map is guarded by one lock.
 * Listeners report back through reportProcessedIncomingData and reportProcessedOutgoingData, which
 * advance the stored segment counter or delete the record.
 */
package eu.lanmetix.dta.dispatchers.iodata;

import android.util.Log;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;
import eu.lanmetix.dta.database.IOriginatedDataLayer;
import eu.lanmetix.dta.database.ITerminatedDataLayer;
import eu.lanmetix.dta.database.daos.IOriginatedDao;
import eu.lanmetix.dta.database.daos.ITerminatedDAO;
import eu.lanmetix.dta.datatypes.MobileOriginated;
import eu.lanmetix.dta.datatypes.MobileTerminated;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class IODataHandler implements IExternalDataHandler{
    private static final String TAG = "IODataHandler";
    private final ITerminatedDataLayer mMtDataLayer;
    private final IOriginatedDataLayer mMoDataLayer;
    /**
     * Guards every access to mModuleDataListeners, since neither HashMap nor HashSet is
     * thread-safe on its own.
     */
    private final Object mDataListenersLock = new Object();
    /**
     * Every key present maps to a non-empty set: add stores a set only after putting a listener in
     * it, and removal drops the key once its set empties.
     */
    private final HashMap<QfvCommConstants.ApplicationId, HashSet<DataListener>> mModuleDataListeners =
            new HashMap<>();

    public IODataHandler(ITerminatedDataLayer terminatedDataLayer, IOriginatedDataLayer originatedDataLayer) {
        this.mMtDataLayer = terminatedDataLayer;
        this.mMoDataLayer = originatedDataLayer;
    }

    /**
     * This method will loop over all stored incoming data and dispatch it according to the
     * application Id that belongs to that data. If no application is listening to the data then
     * the data will be deleted and won't be processed. This method iterates over the available
     * application ids according to the content of {@link QfvCommConstants.ApplicationId}
     */
    public void processIncomingDataPending() {
        // Walks every enum value, so one sweep queries the store once per application id whether
        // or not anything is registered.
        for (QfvCommConstants.ApplicationId appId : QfvCommConstants.ApplicationId.values()) {
            List<MobileTerminated> list = mMtDataLayer.readAllMobileTerminated(appId.toInt());
            if (list.size() > 0) {
                Log.d(TAG, "processing " + list.size() + " packets of incoming pending data for app " + appId);
                for (MobileTerminated mt : list) {
                    long id = mt.getId();
                    // The stored segment counter is passed on as currentSegment, so a record saved
                    // after partial processing resumes at its next unprocessed segment.
                    int currentSegment = mt.getSegmentsParsed();
                    byte[] data = mt.getData();

                    dispatchIncomingDataToListeners(appId, id, data, currentSegment, mt.getPacketId());
                }
            } else {
                Log.d(TAG, "No incoming data for " + appId);
            }
        }
    }

    private void dispatchIncomingDataToListeners(QfvCommConstants.ApplicationId appId, long id, byte[] data,
                                                 int currentSegment, long packetId) {
        // Holding the lock while posting means the set cannot change mid-iteration; the callbacks
        // themselves run later on each handler's thread, outside the lock.
        synchronized (mDataListenersLock) {
            HashSet<DataListener> listeners = mModuleDataListeners.get(appId);
            if (listeners != null) {
                for (DataListener listener : listeners) {
                    // The same data array reference is handed to every listener of the app.
                    listener.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener.mCallback != null) {
                                listener.mCallback.onNewIncomingData(id, data, currentSegment, packetId);
                            }
                        }
                     });
                }
            } else {
                // A missing key means no listener at all, given the map's non-empty rule, so the
                // record is deleted at once; a sweep run before any module registers discards that
                // app's pending incoming data.
                Log.d(TAG, "No one is listening to new data for app: " + appId);
                // If no one is listening, remove data.
                mMtDataLayer.deleteMobileTerminated(id);
            }
        }
    }

    public void processOutgoingDataPending() {
        for (QfvCommConstants.ApplicationId appId : QfvCommConstants.ApplicationId.values()) {
            List<MobileOriginated> list = mMoDataLayer.readAllMobileOriginatedForApplication(appId.toInt());
            if (list != null && list.size() > 0) {
                Log.d(TAG, "processing " + list.size() + " packets of outgoing pending data for app " + appId);
                for (MobileOriginated mo : list) {
                    int status = mo.getStatus();
                    // The sweep skips records whose status is 0 and dispatches only non-zero
                    // statuses.
                    if (status != 0) {
                        dispatchOutgoingDataStatusToListeners(appId, mo.getId(), mo.getLinkedId(),
                                status);
                    }
                }
            } else {
                Log.d(TAG, "No outgoing data for " + appId);
            }
        }

    }

    private void dispatchOutgoingDataStatusToListeners(QfvCommConstants.ApplicationId appId, long id,
                                                long linkedId, int status) {
        synchronized (mDataListenersLock) {
            HashSet<DataListener> listeners = mModuleDataListeners.get(appId);
            if (listeners != null) {
                for (DataListener listener : listeners) {
                    listener.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener.mCallback != null) {
                                listener.mCallback.onUpdatedOutgoingData(id, linkedId, status);
                            }
                        }
                    });
                }
            } else {
                // As for incoming data, an app with no listener has its outgoing record deleted
                // immediately.
                Log.d(TAG, "No one is listening to data updates for app: " + appId);
                // If no one is listening, remove the data.
                mMoDataLayer.deleteMobileOriginated(id);
            }
        }
    }

    /**
     * Starts listening for incoming and outgoing data changes
     */
    public void startListening() {
        // Routes each newly inserted incoming record and each updated outgoing record through the
        // same dispatch methods the sweeps use.
        startIncomingDataListener();
        startOutgoingDataListener();
    }

    private void startIncomingDataListener() {
        mMtDataLayer.setOnInsertedMobileTerminatedListener(
                new ITerminatedDAO.InsertedMobileTerminatedListener() {
                    @Override
                    public void onInsertedMobileTerminated(MobileTerminated mt) {
                        // The record's stored integer is mapped back to the enum that keys the
                        // listener map; if that key has no listeners, dispatch deletes the record.
                        QfvCommConstants.ApplicationId appId =
                                QfvCommConstants.ApplicationId.fromInt(mt.getApplicationId());
                        long id = mt.getId();
                        int currentSegment = mt.getSegmentsParsed();
                        byte[] data = mt.getData();

                        dispatchIncomingDataToListeners(appId, id, data, currentSegment, mt.getPacketId());
                    }
                });
    }

    private void startOutgoingDataListener() {
        mMoDataLayer.setUpdatedMobileOriginatedListener(
                new IOriginatedDao.UpdatedMobileOriginatedListener() {
                    @Override
                    public void onUpdateMobileOriginated(long mobileOriginatedId) {
                        // The update callback carries only the id, so the record is re-read for
                        // its application, linked id and status; unlike the sweep, every status,
                        // including 0, is dispatched here.
                        MobileOriginated mo = mMoDataLayer.readMobileOriginatedFromId(mobileOriginatedId);
                        QfvCommConstants.ApplicationId appId =
                                QfvCommConstants.ApplicationId.fromInt(mo.getApplicationId());
                        long linkedId = mo.getLinkedId();
                        int status = mo.getStatus();

                        dispatchOutgoingDataStatusToListeners(appId, mobileOriginatedId, linkedId, status);
                    }
                });
    }

    /**
     * Stops listening for incoming and outgoing data changes
     */
    public void stopListening() {
        // Passes null to both data-layer setters, undoing startListening; registered module
        // listeners stay in the map.
        stopIncomingDataListener();
        stopOutgoingDataListener();
    }

    private void stopIncomingDataListener() {
        mMtDataLayer.setOnInsertedMobileTerminatedListener(null);
    }

    private void stopOutgoingDataListener() {
        mMoDataLayer.setUpdatedMobileOriginatedListener(null);
    }

    @Override
    public void addModuleDataListener(QfvCommConstants.ApplicationId appId, DataListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("DataListener cannot be null");
        // Rejects a handler whose looper thread was never started or has finished, because posted
        // callbacks would then never run; for example a HandlerThread constructed but not yet
        // started is in State.NEW and fails here.
        if (listener.mHandler.getLooper().getThread().getState() == Thread.State.NEW ||
                listener.mHandler.getLooper().getThread().getState() == Thread.State.TERMINATED)
            throw new IllegalArgumentException("DataListener Handler should be in a running loop/started thread");

        synchronized (mDataListenersLock) {
            HashSet<DataListener> listeners = mModuleDataListeners.get(appId);
            if (listeners == null) {
                listeners = new HashSet<>();
            }

            // HashSet compares with DataListener.equals, so adding a listener with the same
            // handler and callback again is a no-op; put only matters for a newly created set.
            if (listeners.add(listener)) {
                mModuleDataListeners.put(appId, listeners);
            }
        }
    }

    @Override
    public boolean checkRegisteredModuleDataListeners(QfvCommConstants.ApplicationId appId) {
        synchronized (mDataListenersLock) {
            HashSet<DataListener> listeners = mModuleDataListeners.get(appId);
            if (listeners == null || listeners.size() == 0)
                return false;
            else
                return true;
        }
    }

    @Override
    public void removeModuleDataListener(QfvCommConstants.ApplicationId appId, DataListener listener) {
        if (listener == null)
            throw new IllegalArgumentException("DataListener cannot be null");

        synchronized (mDataListenersLock) {
            HashSet<DataListener> listeners = mModuleDataListeners.get(appId);
            if (listeners != null) {
                // Matches by handler and callback equality, not identity, so a fresh DataListener
                // built from the same pair removes the registered one.
                listeners.remove(listener);
                // Dropping the key when its set empties keeps the rule the dispatch methods rely
                // on to decide deletion; the else branch re-stores the same set.
                if (listeners.size() == 0) {
                    mModuleDataListeners.remove(appId);
                } else {
                    mModuleDataListeners.put(appId, listeners);
                }
            }
        }
    }

    /**
     * After this, records for the app are deleted by dispatch until a listener registers again.
     */
    public void removeAllDataListener(QfvCommConstants.ApplicationId appId) {
        synchronized (mDataListenersLock) {
            mModuleDataListeners.remove(appId);
        }
    }

    @Override
    public void reportProcessedIncomingData(QfvCommConstants.ApplicationId appId, long processedDataId,
                                            int currentSegment, int status, int totalSegments) {
        // Segments are zero-based: currentSegment 2 with totalSegments 3 gives nextSegment 3,
        // which is not below 3, so the record is deleted; currentSegment 0 of 3 instead stores 1
        // and keeps it.
        if (status == ProcessedDataStatus.OK) {
            int nextSegment = currentSegment + 1;
            if (nextSegment >= totalSegments) {
                Log.d(TAG, "full data processed for app " + appId + ": " + processedDataId +
                        " deleting from database");
                mMtDataLayer.deleteMobileTerminated(processedDataId);
            } else {
                // read data packet from id
                MobileTerminated mt = mMtDataLayer.readMobileTerminated(processedDataId);
                // A missing record leaves nothing to update, so the report is logged and dropped.
                if (mt == null) {
                    Log.e(TAG, "MobileTerminated not found for id " + processedDataId + " while " +
                            "reporting progress for app " + appId);
                    return;
                }
                // Stops one app's report from advancing a record owned by another app; on mismatch
                // the record is left unchanged.
                if (mt.getApplicationId() != appId.toInt()) {
                    Log.e(TAG, "MobileTerminated found for id " + processedDataId + " but app id " +
                            mt.getApplicationId() + " does not match expected;" + appId);
                    return;
                }
                // The incremented count is saved back, so the next sweep hands this record out
                // again starting at nextSegment.
                Log.d(TAG, "segment " + currentSegment + " processed from a total of " +
                        totalSegments + " for id " + processedDataId + " beloging to app " + appId
                        + " . Updating db");
                // update its segment
                mt.setSegmentsParsed(nextSegment);
                // update data packet with incremented segment
                mMtDataLayer.saveMobileTerminated(mt);
            }
        } else if (status == ProcessedDataStatus.FAILED) {
            // A failure on any segment deletes the whole record, including segments not yet
            // processed.
            Log.e(TAG, "Failed processing MT packet with id " + processedDataId + " for app " +
                    appId + ". Deleting from database");
            mMtDataLayer.deleteMobileTerminated(processedDataId);
        } else if (status == ProcessedDataStatus.IGNORED) {
            // The record is left as is for other listeners or a later sweep; any status outside
            // OK, FAILED and IGNORED is ignored silently.
            Log.d(TAG, "processor ignored MT packet with id " + processedDataId + " for app " +
                    appId + ". Maybe other listener will process it");
        }
    }

    @Override
    public void reportProcessedOutgoingData(QfvCommConstants.ApplicationId appId, int status, long id) {
        // The literals 0 and 1 equal ProcessedDataStatus.OK and FAILED. Unlike a failed incoming
        // record, a failed outgoing one is only logged and stays stored, and a status of 2 or more
        // does nothing.
        if (status == 0) {
            Log.d(TAG, "io data handler deleting id " + id + " from app id: " + appId);
            mMoDataLayer.deleteMobileOriginated(id);
        } else if (status == 1) {
            Log.e(TAG, "Failed processing MO packet with id " + id + " for app " + appId);
        }
    }
}
