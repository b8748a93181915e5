// Stand-in for DataStore's Preferences: its entries by key.
package app.preferences;

import java.util.Map;

public interface Preferences {
    Map<PreferenceKey, Object> asMap();
}
