package eu.lanmetix.dta.database.daos;

import eu.lanmetix.dta.datatypes.operation.IFileSyncOperation;

import java.util.List;

/**
 * Storage for pending file sync operations. The id returned by insertOperation is the one set on
 * operations read by findAll and the one deleteOperation expects.
 */
public interface IFileSyncOperationDao {

    /**
     * @return List of all {@link IFileSyncOperation} operations from data base
     */
    List<IFileSyncOperation> findAll();

    /**
     * Insert new {@link IFileSyncOperation} in database.
     * @param operation to be inserted
     * @return id of the new added IFileSyncOperation or -1 if the process fails
     */
    long insertOperation(IFileSyncOperation operation);

    /**
     * Deletes {@link IFileSyncOperation} from database
     * @param operationId id of the operation to be deleted
     * @return true if operation is deleted, false otherwise
     */
    boolean deleteOperation(long operationId);

    /**
     * Deletes all operations from data base.
     * @return number of deleted rows
     */
    int deleteAll();
}
