/*
 * Describes one local file to be sent to a remote folder under a given name, plus a flag saying
 * whether the local copy should be deleted, and exposes these through IFileSyncOperation.
 * Everything except the id is fixed at construction; the id is assigned later through setId.
 * Hashing covers file, folder, name and flag, while equality also compares the id.
 */
package eu.lanmetix.dta.datatypes.operation;

import java.io.File;

/**
 * DTO class that represents a publication of a file to a remote server
 */
public class RemotePutFileOperation implements IFileSyncOperation {

    /**
     * Declared volatile so an id written by one thread is visible to readers on another; it is 0
     * until setId is called.
     */
    private volatile long mId;
    private final File mLocalFile;
    /**
     * Only stored and reported through getShouldDelete; nothing in this class acts on it.
     */
    private final boolean mShouldDelete;

    private final String mRemoteFolder;
    private final String mRemoteName;

    public RemotePutFileOperation(File localFile, String remoteFolder, String remoteName,
                                  boolean shouldDelete) {
        mLocalFile = localFile;
        mRemoteFolder = remoteFolder;
        mRemoteName = remoteName;
        mShouldDelete = shouldDelete;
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
        // Resolves the stored File on every call, so a relative File becomes an absolute path
        // against the process working directory.
        return mLocalFile.getAbsolutePath();
    }

    public File getLocalFile() {
        return mLocalFile;
    }

    @Override
    public String getRemoteFolder() {
        return mRemoteFolder;
    }

    @Override
    public String getRemoteFileName() {
        return mRemoteName;
    }

    public boolean getShouldDelete() {
        return mShouldDelete;
    }

    /**
     * The id is left out here but checked in equals; equal objects still hash alike, so the
     * hashCode contract holds. Null fields add 0, and the flag adds 1231 for true or 1237 for
     * false, the same constants Boolean.hashCode uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mLocalFile == null) ? 0 : mLocalFile.hashCode());
        result = prime * result + ((mRemoteFolder == null) ? 0 : mRemoteFolder.hashCode());
        result = prime * result + ((mRemoteName == null) ? 0 : mRemoteName.hashCode());
        result = prime * result + (mShouldDelete ? 1231 : 1237);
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
        RemotePutFileOperation other = (RemotePutFileOperation) obj;
        // Checked first, so two operations with identical content but different ids compare
        // unequal.
        if (mId != other.mId)
            return false;
        if (mShouldDelete != other.mShouldDelete)
            return false;
        if (mLocalFile == null) {
            if (other.mLocalFile != null)
                return false;
        } else if (!mLocalFile.equals(other.mLocalFile))
            return false;
        if (mRemoteFolder == null) {
            if (other.mRemoteFolder != null)
                return false;
        } else if (!mRemoteFolder.equals(other.mRemoteFolder))
            return false;
        if (mRemoteName == null) {
            if (other.mRemoteName != null)
                return false;
        } else if (!mRemoteName.equals(other.mRemoteName))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Null fields are skipped, and the id never appears in the text.
        return "RemotePutFileOperation [" + (mLocalFile != null ? "mLocalFile=" + mLocalFile + ", " : "")
                + (mRemoteFolder != null ? "mRemoteFolder=" + mRemoteFolder + ", " : "")
                + (mRemoteName != null ? "mRemoteName=" + mRemoteName + ", " : "") + "mShouldDelete=" + mShouldDelete
                + "]";
    }
}
