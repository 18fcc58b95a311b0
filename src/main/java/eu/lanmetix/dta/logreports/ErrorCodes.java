package eu.lanmetix.dta.logreports;

/**
 * Class containing error codes used in different parts of the project
 */
public class ErrorCodes {
    /**
     * Zero means success; every other value is a failure code, so callers compare results against
     * SUCCESS.
     */
    public static final int SUCCESS = 0;

    //LOG REPORTS
    public static final int LOG_REPORTS_FOLDER_NOT_CREATED = 1;
    public static final int LOG_REPORTS_FILE_NOT_CREATED = 2;
    public static final int LOG_REPORTS_REPORT_NOT_CREATED = 3;
    public static final int LOG_REPORTS_FILE_NOT_COMPRESSED = 4;
    public static final int LOG_REPORTS_TEMP_FILE_NOT_DELETED = 5;
}
