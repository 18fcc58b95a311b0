package eu.lanmetix.dta.database.daos;

import eu.lanmetix.dta.datatypes.DTAApplicationFile;

import java.util.List;

public interface IFileDao {

    /**
     * Returns every stored file. The result is an empty list when there are none or the query
     * yields no cursor.
     */
    List<DTAApplicationFile> findAll();

    /**
     * Insert {@link DTAApplicationFile} in database
     *
     * @param file {@link DTAApplicationFile}
     * @return id of the inserted file or -1 if inserting fails
     */
    long insertFile(DTAApplicationFile file);

    /**
     * Deletes {@link DTAApplicationFile} from database
     *
     * @param file - {@link DTAApplicationFile} to delete
     * @return true if file was deleted successfully, false otherwise
     */
    boolean deleteFile(DTAApplicationFile file);

    /**
     * Deletes all rows from database
     *
     * @return true if at least one row has been deleted
     */
    boolean deleteAll();
}
