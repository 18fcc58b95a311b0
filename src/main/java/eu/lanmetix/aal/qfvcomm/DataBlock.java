package eu.lanmetix.aal.qfvcomm;

/**
 * Tool class for easy management of a DataBlock of the Application Data
 * of a Bearer Blob. Used know what type of application data needs to be
 * processed.
 *
 */
class DataBlock implements IDataBlock {

    /**
     * A null appId leaves NONE.
     */
    private QfvCommConstants.ApplicationId mAppId = QfvCommConstants.ApplicationId.NONE;
    private byte[] mAppData;

    /**
     * Constructor.
     * <p>
     * appId = The id of the application
     * data = The data block of the application
     */
    public DataBlock(QfvCommConstants.ApplicationId appId, byte[] data) {
        //Store the application id
        if (appId != null)
            mAppId = appId;

        //Store the binary data
        if (data != null) {
            // The data is copied, so later changes by the caller do not reach this block. Null
            // data leaves mAppData null.
            mAppData = new byte[data.length];
            System.arraycopy(data, 0, mAppData, 0, data.length);
        }
    }

    @Override
    public QfvCommConstants.ApplicationId getApplicationId() {
        return mAppId;
    }

    @Override
    public byte[] getApplicationData() {
        // Returns the stored array itself, not a copy.
        return mAppData;
    }
}
