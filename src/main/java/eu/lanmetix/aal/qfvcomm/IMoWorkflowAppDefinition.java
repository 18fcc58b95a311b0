package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for ATAK workflow application data definition for mobile originated messages.
 */
public interface IMoWorkflowAppDefinition {

    /**
     * Gets the activity field - value defines the activity adjective inside the main activity.
     * <p>
     * Note! Only applicable if {@link #hasActivityField()} is True.
     *
     * @return 	Activity field (feeder identifier) to read detailed activity value from
     */
    int getActivityField();

    /**
     * Gets the main activity (if no activity field is used!)
     *
     * @return 	Main activity string id
     */
    int getMainActivity();

    /**
     * Gets the detailed activity (if no activity field is used!).
     *
     * @return 	Detailed activity string id
     */
    int getDetailedActivity();

    /**
     * Checks if the message is job completed.
     *
     * @return 	Job completed yes or no
     */
    boolean isJobCompleted();

    /**
     * Checks if the status field is used as feeder for page 2 content.
     *
     * @return 	True if status field is available, False otherwise
     */
    boolean hasStatusField();

    /**
     * Gets the status (if no status field is used!).
     *
     * @return 	Status string id
     */
    int getStatus();

    /**
     * Gets the status field - value defines the status adjective inside the main status.
     * <p>
     * Note! Only applicable if {@link #hasStatusField()} is True.
     *
     * @return 	Status field (feeder identifier) to read status value from
     */
    int getStatusField();

    /**
     * Checks if the activity field is used as feeder for page 2 content.
     *
     *
     * @return 	True if activity field is available, False otherwise
     */
    boolean hasActivityField();

    /**
     * Gets the icon id.
     * <p>
     * This value may be used on the application itself for adjusting the presentation.
     *
     * @return icon id
     */
    int getIconId();

    /**
     * Checks if 'unsolicited' messages are enabled.
     *
     * @see #getMainActivity(byte pVersion)
     * @see #getDetailedActivity(byte)
     * @see #getStatus(byte pVersion)
     * @see #isJobCompleted(byte pVersion)
     *
     * @return false if only solicited mode is allowed, True otherwise
     */
    boolean isUnsolicitedEnabled();

    /**
     * Adjust definition version.
     *
     * @return Hardcoded version for backward compatibility
     */
    int getVersion();

    /**
     * Gets the main activity if unsolicited version.
     *
     * @param pVersion hardcoded, solicited, version
     * @return value
     * @see #getVersion()
     */
    int getMainActivity(byte pVersion);

    /**
     * Gets the detailed activity if unsolicited version.
     *
     * @param pVersion hardcoded, solicited, version
     * @return value
     * @see #getVersion()
     */
    int getDetailedActivity(byte pVersion);


    /**
     * Gets the status if unsolicited version.
     *
     * @param pVersion hardcoded, solicited, version
     * @return value
     * @see #getVersion()
     */
    int getStatus(byte pVersion);

    /**
     * Checks if the job is completed if unsolicited version.
     *
     * @param pVersion hardcoded, solicited, version
     * @return value
     * @see #getVersion()
     */
    boolean isJobCompleted(byte pVersion);

}
