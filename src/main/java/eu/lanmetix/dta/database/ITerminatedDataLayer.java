package eu.lanmetix.dta.database;

import eu.lanmetix.dta.database.daos.ITerminatedDAO;
import eu.lanmetix.dta.datatypes.MobileTerminated;

import java.util.ArrayList;
import java.util.List;

/**
 * Inbox manipulation interface
 */
public  interface ITerminatedDataLayer
{
	/**
	 * Insert single mobileTerminated object
	 *
	 * @param mobileTerminated single mobileTerminated object
	 * @return db id of the record
	 */
	long saveMobileTerminated(MobileTerminated mobileTerminated);

	/**
	 * Method for inserting a list of mobileTerminated object into the database
	 *
	 * @param mobileTerminatedList list of api3 messages to be inserted into the inbox
	 * @return true if they were succesfully inserted
	 */
	boolean saveMobileTerminated(List<MobileTerminated> mobileTerminatedList);

	/**
	 * For an argument typed ArrayList, Java picks this more specific overload. One typed List goes
	 * to the List overload, so both paths are reachable.
	 */
	boolean saveMobileTerminated(
		ArrayList<MobileTerminated> mobileTerminatedList);

	/**
	 * Returns MobileTerminated object from a certain DB id
	 *
	 * @param dbId id in db
	 * @return mobileTerminated object
	 */
	MobileTerminated readMobileTerminated(long dbId);

	/**
	 * Deletes mobileTerminated object from db from a certain DB id
	 *
	 * @param dbId id in db
	 * @return true if the mobileTerminated was found, false otherwise
	 */
	boolean deleteMobileTerminated(long dbId);

	/**
	 * Returns mobileTerminated object from db by applicationId
	 *
	 * @param applicationId applicationId value
	 * @return mobileTerminated object
	 */
	MobileTerminated readMobileTerminated(int applicationId);

	/**
	 * Deletes the given mobileTerminated object from db
	 *
	 * @return true if the object was found, false otherwise
	 */
	boolean deleteMobileTerminated(MobileTerminated newMobileTerminated);

	/**
	 * Method that returns all the MobileTerminated data.
	 * Providing that the MobileTerminated should be readed locally in order to get all the
	 * fields
	 *
	 * @param readStatus read status value
	 * @return list of mobileTerminated in the DB
	 */
	List<MobileTerminated> readAllMobileTerminated(int readStatus);

	/**
	 * Method for delete Mobile Terminated table content
	 */
	void emptyMobileTerminatedTable();

	/**
	 * Sets the mobile terminated Dao
	 * @param terminatedDAO mobile terminated dao
	 */
	void setMobileTerminatedDao(ITerminatedDAO terminatedDAO);

	/**
	 * Sets the listener interface receive MobileTerminated Inserted notification
	 * @param listener mobile terminated inserted interface
	 */
	void setOnInsertedMobileTerminatedListener(ITerminatedDAO.InsertedMobileTerminatedListener listener);

}
