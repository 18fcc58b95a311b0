package eu.lanmetix.dta.dispatchers.iodata;

import eu.lanmetix.aal.qfvcomm.QfvCommConstants;

public interface IExternalDataHandler {
    void addModuleDataListener(QfvCommConstants.ApplicationId appId, DataListener listener);
    /**
     * Checks if someone has registered a listener to the {@see DataListener} interesting for
     * a specific {@see QfvCommConstants.ApplicationId}
     *
     * @param appId application id to check listeners of
     * @return true if someone is listening to data for the app, false otherwise
     */
    boolean checkRegisteredModuleDataListeners(QfvCommConstants.ApplicationId appId);
    void removeModuleDataListener(QfvCommConstants.ApplicationId appId, DataListener listener);
    /**
     * currentSegment is zero-based and status takes ProcessedDataStatus values. Only OK or FAILED
     * change the stored packet.
     */
    void reportProcessedIncomingData(QfvCommConstants.ApplicationId appId, long processedDataId,
                                     int currentSegment, int status, int totalSegments);
    /**
     * Status 0 deletes the packet and status 1 only logs. Any other value is ignored.
     */
    void reportProcessedOutgoingData(QfvCommConstants.ApplicationId appId, int status, long id);
}
