/*
 * Key-based save, read and delete contract for preference storage backends.
 */
package eu.lanmetix.dta.preference;

public interface IPreferenceRepository {
    void saveInPreference(String key, Object value);
    Object getFromPreference(String key);
    void deleteFromPreference(String key);
}
