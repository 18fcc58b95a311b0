package eu.lanmetix.aal.qfvcomm;

/**
 * Interface class for easy management of a DataBlock of the Application Data
 * of a Bearer Blob. Used know what type of application data needs to be
 * processed.
 *
 */
public interface IDataBlock {

    QfvCommConstants.ApplicationId getApplicationId();

    /**
     * DataBlock returns null here when it was built without data.
     */
    byte[] getApplicationData();
}
