/*
 * Describes one metadata string to be sent to a remote folder under a given file name, tied to a
 * local file path kept as a plain string, and exposes the path and remote target through
 * IFileSyncOperation. Only the id can change after construction, through setId. Equality compares
 * the id and all four strings, while hashing uses the four strings only, so equal objects always
 * hash alike.
 */
package eu.lanmetix.dta.datatypes.operation;

/**
 * DTO class that represents a publication of metadata to a remote server
 */
public class RemotePutMetadataOperation implements IFileSyncOperation {

    /**
     * Declared volatile so an id set on one thread is seen by others; it defaults to 0 until setId
     * is called.
     */
    private volatile long mId;

    private final String mMetadata;
    private final String mLocalFilePath;
    private final String mRemoteFolder;
    private final String mRemoteFileName;

    public RemotePutMetadataOperation(String metadata, String localFilePath, String remoteFolder, String remoteFileName) {
        mMetadata = metadata;
        mLocalFilePath = localFilePath;
        mRemoteFolder = remoteFolder;
        mRemoteFileName = remoteFileName;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long operationId) {
        mId = operationId;
    }

    @Override
    public String getLocalFilePath() {
        // Returned exactly as passed in; unlike RemotePutFileOperation no File is held, so no path
        // resolution takes place.
        return mLocalFilePath;
    }

    @Override
    public String getRemoteFolder() {
        return mRemoteFolder;
    }

    @Override
    public String getRemoteFileName() {
        return mRemoteFileName;
    }

    public String getMetadata() {
        return mMetadata;
    }

    /**
     * The id is left out, which keeps the result stable when setId is called later. Null strings
     * contribute 0, so an object whose four strings are all null hashes to 31 to the fourth power:
     * 1, 31, 961, 29791, 923521.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mMetadata == null) ? 0 : mMetadata.hashCode());
        result = prime * result + ((mLocalFilePath == null) ? 0 : mLocalFilePath.hashCode());
        result = prime * result + ((mRemoteFolder == null) ? 0 : mRemoteFolder.hashCode());
        result = prime * result + ((mRemoteFileName == null) ? 0 : mRemoteFileName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RemotePutMetadataOperation other = (RemotePutMetadataOperation) obj;
        // Compared before any string, so the same content under different ids is unequal.
        if (mId != other.mId)
            return false;
        if (mLocalFilePath == null) {
            if (other.mLocalFilePath != null)
                return false;
        } else if (!mLocalFilePath.equals(other.mLocalFilePath))
            return false;
        if (mRemoteFolder == null) {
            if (other.mRemoteFolder != null)
                return false;
        } else if (!mRemoteFolder.equals(other.mRemoteFolder))
            return false;
        if (mRemoteFileName == null) {
            if (other.mRemoteFileName != null)
                return false;
        } else if (!mRemoteFileName.equals(other.mRemoteFileName))
            return false;
        if (mMetadata == null) {
            if (other.mMetadata != null)
                return false;
        } else if (!mMetadata.equals(other.mMetadata))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Null fields are omitted, and mMetadata, when present, comes last with no trailing
        // separator; the id is never printed.
        return "RemotePutMetadataOperation [" + (mLocalFilePath != null ? "mLocalFilePath=" + mLocalFilePath + ", " : "")
                + (mRemoteFolder != null ? "mRemoteFolder=" + mRemoteFolder + ", " : "")
                + (mRemoteFileName != null ? "mRemoteFileName=" + mRemoteFileName + ", " : "")
                + (mMetadata != null ? "mMetadata=" + mMetadata : "") + "]";
    }
}
