/*
 * Exposes GenericPreference through the key-based repository interface and serves only the
 * remote-log filter key. Any other key is ignored on save and delete, and reads back as null.
 */
package eu.lanmetix.dta.preference;

public class GenericPreferenceRepository implements IPreferenceRepository {

    @Override
    public void saveInPreference(String key, Object value) {
        if (key.equals(GenericPreference.FILTER_REMOTE_LOGS)) {
            // The cast throws ClassCastException for a non-String value.
            GenericPreference.setFilterForRemoteLogs((String) value);
        }
    }

    @Override
    public Object getFromPreference(String key) {

        if (key.equals(GenericPreference.FILTER_REMOTE_LOGS)) {
            return GenericPreference.getFilterForRemoteLogs();
        }
        return null;
    }

    @Override
    public void deleteFromPreference(String key) {
        if (key.equals(GenericPreference.FILTER_REMOTE_LOGS)) {
            GenericPreference.deleteFilterForRemoteLogs();
        }
    }
}
