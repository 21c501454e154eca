/*
 * Reads cloud-plugin settings from the user-editable preferences store under the "Cloud." prefix
 * and relays changes to registered listeners. Developer mode changes which defaults apply; it
 * holds when the app is not running from a distribution or the devForce system property is "1". A
 * single change listener, once attached with addPreferenceListener, schedules the registered
 * listeners to fire through CallSoon.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import java.util.prefs.PreferenceChangeListener;

import org.virion.jam.util.SimpleListener;

public final class CloudPreferences {

    private static final String CLOUD_PREFIX = "Cloud.";

    private static final String SHOW_DEVELOPER_OPTIONS_PREF = CLOUD_PREFIX + "ShowDeveloperConnectionOptions";
    private static final String DEBUG_LOGGING_PREF = CLOUD_PREFIX + "EnableDebugLogging";
    private static final String NJRC_DEBUG_LOGGING_PREF = CLOUD_PREFIX + "EnableNJRCDebugLogging";
    private static final String USER_AGENT_VERSION_PREF = CLOUD_PREFIX + "NucleusClientUserAgentVersion";

    private static final WeakSimpleListenerManager listeners = new WeakSimpleListenerManager();
    /**
     * One shared instance, so removePreferenceListener detaches exactly what addPreferenceListener
     * attached.
     */
    private static final PreferenceChangeListener preferenceChangeListener = evt ->
            CallSoon.add(listeners::fire, 0, true);
    /**
     * Evaluated once when the class loads, unlike isDeveloperMode, which rereads the system
     * property on each call.
     */
    private static final boolean devMode = !PrivateApiUtilities.isRunningFromADistribution() || "1".equals(System.getProperty("devForce"));

    private CloudPreferences() {

    }

    public static void addPreferenceListener() {
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(preferenceChangeListener);
    }

    public static void removePreferenceListener() {
        UserEditablePreferences.getUserEditablePreferences().removePreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Listeners added here fire only after addPreferenceListener has attached the store listener.
     */
    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * In developer mode the dev default goes through the getStringSettingIfNotPresent helper;
     * otherwise the stored value is read directly with the production default.
     */
    private static String getStringSetting(String key, String defaultDevValue, String defaultProdValue) {
        return devMode ?
                UserEditablePreferences.getStringSettingIfNotPresent(key, defaultDevValue) :
                UserEditablePreferences.getUserEditablePreferences().get(key, defaultProdValue);
    }

    /**
     * Outside developer mode the fallback is always false, whatever dev default the caller passes.
     */
    private static boolean getBooleanSetting(String key, boolean defaultDevValue) {
        return devMode ? UserEditablePreferences.getBooleanSettingIfNotPresent(key, defaultDevValue) :
                UserEditablePreferences.getUserEditablePreferences().getBoolean(key, false);
    }

    public static boolean showDeveloperConnectionOptions() {
        return getBooleanSetting(SHOW_DEVELOPER_OPTIONS_PREF, false);
    }

    public static boolean isDebugLoggingEnabled() {
        return getBooleanSetting(DEBUG_LOGGING_PREF, false);
    }

    public static boolean isNjrcDebugLoggingEnabled() {
        return getBooleanSetting(NJRC_DEBUG_LOGGING_PREF, false);
    }

    public static String getUserAgentVersion() {
        return getStringSetting(USER_AGENT_VERSION_PREF, "", "");
    }

    public static boolean isDeveloperMode() {
        return !PrivateApiUtilities.isRunningFromADistribution() || "1".equals(System.getProperty("devForce"));
    }

}
