/*
 * Immutable holder of an options byte and an hour count, reported as workflow service settings.
 */
package eu.lanmetix.aal.qfvcomm;

public class WorkflowServiceSetting implements IServiceSetting {

    private final byte mOptions;
    private final int mHours;

    public WorkflowServiceSetting(byte pOptions, int pHours) {
        mOptions = pOptions;
        mHours = pHours;
    }

    @Override
    public QfvCommConstants.ServiceSetting getType() {
        return QfvCommConstants.ServiceSetting.WORKFLOW_SERVICE_SETTINGS;
    }

    public byte getOptions() {
        return mOptions;
    }

    public int getHours() {
        return mHours;
    }

    public boolean shouldSaveToPreferences() {
        // Only non-negative hours return true, so a value such as -1 marks a setting that should
        // not be saved.
        return mHours >= 0;
    }

    @Override
    public String toString() {
        return "WorkflowServiceSetting{" +
                "Options=" + mOptions +
                ", Hours=" + mHours +
                '}';
    }
}
