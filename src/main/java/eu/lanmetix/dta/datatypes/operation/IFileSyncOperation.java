package eu.lanmetix.dta.datatypes.operation;

/**
 * Interface for a file sync operation that links a local file path to a remote folder and file name.
 */
public interface IFileSyncOperation {

    long getId();
    /**
     * The id is set after construction, so it is kept outside the constructor arguments.
     */
    void setId(long operationId);
    String getLocalFilePath();
    String getRemoteFileName();
    String getRemoteFolder();
}
