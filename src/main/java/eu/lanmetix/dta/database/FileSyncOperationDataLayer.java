package eu.lanmetix.dta.database;

import eu.lanmetix.dta.database.daos.FileSyncOperationDao;
import eu.lanmetix.dta.database.daos.IFileSyncOperationDao;
import eu.lanmetix.dta.datatypes.operation.IFileSyncOperation;

import java.util.List;

/**
 * Database layer for File Synchronization Operations
 */
public class FileSyncOperationDataLayer
{
	/**
	 * Bound to the writable database of the shared DtaDatabase helper.
	 */
	private final IFileSyncOperationDao mDao;

	/**
	 * Private, so getInstance() is the only way to get one. Opening the writable database may
	 * create or upgrade the schema on first use.
	 */
	private FileSyncOperationDataLayer()
	{
		mDao = new FileSyncOperationDao(
			DtaDatabase.getDbHelper().getWritableDatabase());
	}

	/**
	 * Built on the first getInstance() call, and class initialization makes that thread-safe.
	 */
	private static class SingletonHolder {
		final static FileSyncOperationDataLayer INSTANCE =
			new FileSyncOperationDataLayer();
	}

	/**
	 * Returns an instance of FileSyncOperationDataLayer
	 *
	 * @return instance of FileSyncOperationDataLayer
	 */
	public static FileSyncOperationDataLayer getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Find all operations in DB
	 *
	 * @return list of IFileSynOperation
	 */
	public List<IFileSyncOperation> findAll()
	{
		// These methods pass straight through to mDao.
		return mDao.findAll();
	}

	/**
	 * Insert a new operation in DB
	 *
	 * @param operation object
	 * @return result of the insertion
	 */
	public long insertOperation(IFileSyncOperation operation)
	{
		return mDao.insertOperation(operation);
	}

	/**
	 * Delete an operation by id
	 *
	 * @param dbId operation id
	 * @return true if deleted, false elsewhere
	 */
	public boolean deleteOperation(long dbId)
	{
		return mDao.deleteOperation(dbId);
	}

	/**
	 * Remove all the operations in DB
	 *
	 * @return number of rows deleted
	 */
	public int deleteAll()
	{
		return mDao.deleteAll();
	}
}
