package eu.lanmetix.dta.logreports;

/**
 * Defines methods for setting an implemented ACRA reporter and printing the logcat dump to a file
 */
public interface IFileGenerator {
    /**
     * Install the filter applied to the logcat dump written to file.
     */
    public void installSetFilterOnFileCommand();

    /**
     * Do the specific implementation about what has to be done when the user requests to get the file with the
     * reports.
     */
    public void installGetFileCommand();

    /**
     * Do the specific implementation needed to delete the files with the reports generated.
     */
    public boolean deleteFileGenerated();
}
