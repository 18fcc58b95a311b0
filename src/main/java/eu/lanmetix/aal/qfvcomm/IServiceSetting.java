package eu.lanmetix.aal.qfvcomm;

/**
 * Interface for a service setting
 * <p>
 * Service settings are delivered to terminals within GWM messages.
 * G200 / G100 sends status information to terminals in the same manner as well.
 */
public interface IServiceSetting {

    /**
     * @return Setting type
     */
    QfvCommConstants.ServiceSetting getType();
}
