package eu.lanmetix.dta.database;

import eu.lanmetix.dta.database.daos.IOriginatedDao;
import eu.lanmetix.dta.datatypes.MobileOriginated;

import java.util.List;

/**
 * Mobile originated manipulation interface
 */
public  interface IOriginatedDataLayer
{

	/**
	 * Saves mobileOriginated object into db
	 *
	 * @param mobileOriginated api3 mobileOriginated object
	 * @return dbid of the object
	 */
	long saveMobileOriginated(MobileOriginated mobileOriginated);

	/**
	 * Returns MobileOriginated object from a certain DB id
	 *
	 * @param dbId id in db
	 * @return mobileOriginated object
	 */
	MobileOriginated readMobileOriginatedFromId(long dbId);

	/**
	 * Returns MobileOriginated object from a certain application id
	 *
	 * @param applicationId serialNumber
	 * @return MobileOriginated object if found, null elsewhere
	 */
	MobileOriginated readMobileOriginatedForApplication(int applicationId);

	/**
	 * Returns MobileOriginated object from a given application id
	 *
	 * @param applicationId applicationId value
	 * @return list containing the objects associated with the given
	 * applicationId, or empty list if none is found
	 */
	List<MobileOriginated> readAllMobileOriginatedForApplication(int applicationId);

	/**
	 * Returns mobileOriginated with a certain status code
	 *
	 * @param status status to look for
	 * @return list containing the objects, or empty list if none is found
	 */
	List<MobileOriginated> readAllMobileOriginatedByStatus(int status);

	/**
	 * Deletes the given mobileOriginated object from db
	 *
	 * @param mobileOriginated MO to delete
	 * @return true if the object was found, false otherwise
	 */
	boolean deleteMobileOriginated(MobileOriginated mobileOriginated);

	/**
	 * Deletes mobileOriginated object from db by id
	 *
	 * @param id id of the mobileOriginated object
	 * @return true if the object was found, false otherwise
	 */
	boolean deleteMobileOriginated(long id);

	/**
	 * Returns all the elements on mobile originated table
	 * @return all the mobileOriginated in database
	 */
	List<MobileOriginated> readAllMobileOriginated();

	/**
	 * Clear the mobile originated table
	 */
	void emptyMobileOriginatedTable();

	/**
	 * Sets the listener interface to receive updates of the field changes
	 * @param listener notify mobile originated changes interface
	 */
	void setUpdatedMobileOriginatedListener(
		IOriginatedDao.UpdatedMobileOriginatedListener listener);

	/**
	 * Sets the mobile originated dao
	 * @param originatedDAO mobile originated dao to be set
	 */
	void setMobileOriginatedDao(IOriginatedDao originatedDAO);


}
