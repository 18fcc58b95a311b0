package eu.lanmetix.dta.database.daos;

import android.database.Cursor;

import eu.lanmetix.dta.datatypes.MobileOriginated;

/**
 * Data access for mobile originated messages. The read methods return a raw Cursor, which the
 * caller must close. Status is passed as an int in most methods but as a String in the
 * application-and-status read.
 */
public interface IOriginatedDao {
    /**
     * Save or update a {@link MobileOriginated}
     *
     * @param mo {@link MobileOriginated} to be saved
     * @return the number of the saved row
     */
    long saveMobileOriginated(MobileOriginated mo);

    /**
     * Delete a {@link MobileOriginated}
     *
     * @param mo {@link MobileOriginated} to be deleted
     * @return the number of the deleted message
     */
    int deleteMobileOriginated(MobileOriginated mo);

    /**
     * Delete a {@link MobileOriginated}
     *
     * @param id of the {@link MobileOriginated} to be deleted
     * @return the number of the deleted message
     */
    int deleteMobileOriginated(long id);

    /**
     * Get all {@link MobileOriginated} by status
     *
     * @param status {@link MobileOriginated.StatusMO} determines which messages are returned
     * @return {@link Cursor} with all messages of specified status
     */
    Cursor readAllMobileOriginatedByStatus(int status);

    /**
     * Get all {@link MobileOriginated}
     *
     * @return {@link Cursor} with all messages
     */
    Cursor readAllMobileOriginated();

    /**
     * Deletes all {@link MobileOriginated} with creation timestamp older than the timestamp
     * passed to the method's parameters
     *
     * @param timeInMillis timestamp
     * @return - number of deleted messages
     */
    int deleteAllMobileOriginatedOlderThanTimestamp(long timeInMillis);

    /**
     * Read a {@link MobileOriginated} by id.
     *
     * @return cursor query or null
     */
    Cursor readMobileOriginatedFromId(long id) throws NullPointerException;

    /**
     * Delete all rows from table
     */
    void emptyTable();

    /**
     * Read all {@link MobileOriginated} rows for specified application.
     * @param applicationId - {@link MobileOriginated}
     */
    Cursor readMobileOriginatedForApplication(int applicationId);

    /**
     * Select all {@link MobileOriginated} from data base by status for specified application id.
     * @param applicationId - {@link MobileOriginated}
     * @param status - {@link MobileOriginated}
     */
    Cursor readMobileOriginatedForApplication(int applicationId, String status) throws NullPointerException;

    /**
     * Selects all {@link MobileOriginated} messages from data base by status
     * @param status {@link MobileOriginated.StatusMO}
     * @param idDestination {@link MobileOriginated} destination id
     * @return {@link Cursor} query for a specific status for a give recipient value.
     */
    Cursor readMobileOriginatedByStatus(int status, String idDestination) throws NullPointerException;

    /**
     * Read all {@link MobileOriginated} rows for specified application.
     *
     * @param applicationId - {@link MobileOriginated}s applicationId
     * @return {@link Cursor}
     * @see MobileOriginated
     */
    Cursor readAllMobileOriginatedForAplication(int applicationId);


    /**
     * The listener receives only the id of the updated message, not the message itself, so it must
     * read the row again if it needs the content.
     */
    void setUpdatedMobileOriginatedListener(UpdatedMobileOriginatedListener listener);

    /**
     * Listener interface for MobileOriginated updates.
     */
    public interface UpdatedMobileOriginatedListener {
        /**
         * Callback called when MobileOriginated is updated.
         *
         * @param mobileOriginatedId id of the updated mobile originated message.
         */
        void onUpdateMobileOriginated(long mobileOriginatedId);
    }
}
