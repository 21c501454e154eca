/*
 * Reads user settings from one fixed preferences node, first storing the given default for any
 * missing key so that the node then lists that setting.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.util.prefs.Preferences;

public class UserEditablePreferences {

    public static Preferences getUserEditablePreferences() {
        return Preferences.userRoot().node("com").node("nordedex").node("geneious").node("userEditablePreferences");
    }

    public static int getIntSettingIfNotPresent(String key, int valueIfNotPreesent) {
        Preferences prefs = getUserEditablePreferences();
        // Reading with a null default tells an absent key apart from a stored value that equals
        // the default.
        if(prefs.get(key, null) == null) {
            prefs.putInt(key, valueIfNotPreesent);
        }
        // If the stored text is not a valid int, getInt returns the default without overwriting
        // the stored value.
        return prefs.getInt(key, valueIfNotPreesent);
    }

    public static boolean getBooleanSettingIfNotPresent(String key, boolean valueIfNotPreesent) {
        Preferences prefs = getUserEditablePreferences();
        if(prefs.get(key, null) == null) {
            prefs.putBoolean(key, valueIfNotPreesent);
        }
        return prefs.getBoolean(key, valueIfNotPreesent);
    }

    public static String getStringSettingIfNotPresent(String key, String valueIfNotPreesent) {
        Preferences prefs = getUserEditablePreferences();
        if(prefs.get(key, null) == null) {
            prefs.put(key, valueIfNotPreesent);
        }
        return prefs.get(key, valueIfNotPreesent);
    }



}
