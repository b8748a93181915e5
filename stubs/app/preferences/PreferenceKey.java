// Stand-in for DataStore's Preferences.Key: its name.
package app.preferences;

/**
 * Keys are equal only by identity here, while DataStore's Preferences.Key equals any key with the
 * same name.
 */
public class PreferenceKey {
    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }
}
