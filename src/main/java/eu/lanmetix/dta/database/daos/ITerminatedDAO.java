package eu.lanmetix.dta.database.daos;

import android.database.Cursor;

import eu.lanmetix.dta.datatypes.MobileTerminated;

import java.util.List;

/**
 * Data access for mobile terminated messages. Reads return a raw Cursor, which the caller must
 * close. readMobileTerminated is overloaded on int status and long id, so an int argument selects
 * the status read and only a long selects the read by id. The insert listener receives the
 * inserted message object itself, not its id.
 */
public interface ITerminatedDAO {
    /**
     * Read a {@link MobileTerminated} by status
     *
     * @param status {@link MobileTerminated.StatusMT} determines which messages are returned
     */
    Cursor readMobileTerminated(int status);

    /**
     * Save or update a {@link MobileTerminated}
     *
     * @param mt {@link MobileTerminated} to be saved
     * @return the number of the saved row
     */
    long saveMobileTerminated(MobileTerminated mt);


    /**
     * Save or update a list {@link MobileTerminated}.
     * @param mobileTerminatedList - {@link List} of the objects of {@link MobileTerminated}
     * @return true if saving was successful, false otherwise.
     */
    boolean saveMobileTerminatedList(List<MobileTerminated> mobileTerminatedList);

    /**
     * Delete a {@link MobileTerminated}
     *
     * @param mt {@link MobileTerminated} to be deleted
     * @return the number of the deleted message
     */
    int deleteMobileTerminated(MobileTerminated mt);

    /**
     * Delete a {@link MobileTerminated}
     *
     * @param id of the {@link MobileTerminated} to be deleted
     * @return the number of the deleted message
     */
    int deleteMobileTerminated(long id);

    /**
     * Deletes all {@link MobileTerminated} with creation timestamp older than the timestamp
     * passed to the method's parameters
     *
     * @param timeInMillis timestamp
     * @return - number of deleted messages
     */
    int deleteAllMobileTerminatedOlderThanTimestamp(long timeInMillis);

    /**
     * Read a {@link MobileTerminated} by id
     *
     * @return cursor query or null
     */
    Cursor readMobileTerminated(long id) throws NullPointerException;

    /**
     * Sets the listener notified when a {@link MobileTerminated} is inserted in the database
     */
    void setOnInsertedMobileTerminatedListener(InsertedMobileTerminatedListener onInsertedMobileTerminatedListener);

    /**
     * Delete all rows from table
     */
    void emptyTable();

    /**
     * Read all {@link MobileTerminated} rows for specified application.
     * @param applicationId - {@link MobileTerminated}
     */
    Cursor readAllMobileTerminated(int applicationId);

    /**
     * Read a {@link MobileTerminated} by status
     *
     * @param status {@link MobileTerminated.StatusMT} determines which messages are returned
     * @param sender {@link MobileTerminated} sender
     */
    Cursor readMobileTerminated(int status, String sender) throws NullPointerException;

    /**
     * States that a listener for inserting MobileTerminated can be registered and will be notified
     * when a new MT is inserted in the database
     */
    public interface InsertedMobileTerminatedListener {
        /**
         * Callback called when MobileTerminated is inserted.
         *
         * @param mobileTerminated - an inserted message
         */
        void onInsertedMobileTerminated(MobileTerminated mobileTerminated);
    }
}
