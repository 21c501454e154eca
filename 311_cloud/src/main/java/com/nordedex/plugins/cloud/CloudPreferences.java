/*
 * Reads and writes the plugin's user-editable preference flags, all stored under keys that begin
 * with "Cloud.". Whether the process runs in developer mode is fixed once at class load, and that
 * choice decides which preference lookup each getter uses. Preference changes reach listeners
 * registered with addChangeListener only after startListening has attached the shared change
 * listener, and only until stopListening detaches it.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import java.util.prefs.PreferenceChangeListener;

import org.virion.jam.util.SimpleListener;

public final class CloudPreferences {
    private CloudPreferences() {}

    private static final String keyPrefix = "Cloud.";

    private static final String developerOptionsKey = keyPrefix + "ShowDeveloperConnectionOptions";
    private static final String debugLoggingKey = keyPrefix + "EnableDebugLogging";
    private static final String njrcDebugLoggingKey = keyPrefix + "EnableNJRCDebugLogging";
    private static final String websocketKey = keyPrefix + "EnableWebsocket_v1";
    private static final String userAgentVersionKey = keyPrefix + "NucleusClientUserAgentVersion";

    private static final WeakSimpleListenerManager changeListeners = new WeakSimpleListenerManager();
    /**
     * A preference change does not notify listeners on the thread that made the change; it hands
     * the firing of changeListeners to CallSoon with a zero delay.
     */
    private static final PreferenceChangeListener preferenceChangeListener = evt -> CallSoon.add(changeListeners::fire, 0, true);

    /**
     * Evaluated once when the class loads: true when not running from a distribution, or when the
     * system property devForce is exactly "1".
     */
    private static final boolean developerMode = !PrivateApiUtilities.isRunningFromADistribution() || "1".equals(System.getProperty("devForce"));

    /**
     * Attaches and detaches the same listener instance, so a matching stopListening call removes
     * what this call added.
     */
    public static void startListening() {
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(preferenceChangeListener);
    }

    public static void stopListening() {
        UserEditablePreferences.getUserEditablePreferences().removePreferenceChangeListener(preferenceChangeListener);
    }

    public static void addChangeListener(SimpleListener listener) {
        changeListeners.add(listener);
    }

    /**
     * In developer mode the lookup goes through getStringSettingIfNotPresent with devValue;
     * otherwise it is a plain preference read that falls back to releaseValue.
     */
    private static String getStringSetting(String keySuffix, String devValue, String releaseValue) {
        if (developerMode) {
            return UserEditablePreferences.getStringSettingIfNotPresent(keySuffix, devValue);
        }
        return UserEditablePreferences.getUserEditablePreferences().get(keySuffix, releaseValue);
    }

    private static boolean getBooleanSetting(String keySuffix, boolean defaultValue) {
        if (developerMode) {
            return UserEditablePreferences.getBooleanSettingIfNotPresent(keySuffix, defaultValue);
        }
        return UserEditablePreferences.getUserEditablePreferences().getBoolean(keySuffix, false);
    }

    public static boolean isShowDeveloperConnectionOptions() {
        return getBooleanSetting(developerOptionsKey, false);
    }

    public static boolean isDebugLogging() {
        return getBooleanSetting(debugLoggingKey, false);
    }

    public static boolean isNjrcDebugLogging() {
        return getBooleanSetting(njrcDebugLoggingKey, false);
    }

    /**
     * The stored flag means "enabled", so the result is inverted: with no stored value this
     * returns true.
     */
    public static boolean isWebsocketDisabled() {
        return !getBooleanSetting(websocketKey, false);
    }

    /**
     * Writes "true" or "false" under the same key that getBoolean reads back in
     * isWebsocketDisabled.
     */
    public static void setWebsocketEnabled(boolean enabled) {
        UserEditablePreferences.getUserEditablePreferences().put(websocketKey, String.valueOf(enabled));
    }

    public static String getUserAgentVersion() {
        return getStringSetting(userAgentVersionKey, "", "");
    }

    public static boolean isDeveloperMode() {
        return !PrivateApiUtilities.isRunningFromADistribution() || "1".equals(System.getProperty("devForce"));
    }
}
