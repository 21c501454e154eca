/*
 * Exposes the cloud plugin's two boolean user preferences and a developer-mode check as static
 * methods, and relays changes in the shared user-editable preference store to settings listeners.
 * registerPreferenceListener attaches one shared listener to that store, and each change then
 * schedules a fire of all listeners through CallSoon. Listeners added with addSettingsListener
 * hear nothing until that registration has happened.
 */
package com.nordedex.plugins.cloud;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;

import java.util.prefs.PreferenceChangeListener;

import org.virion.jam.util.SimpleListener;

/**
 * Global preferences for the Cloud Plugin
 */
public final class CloudPreferences {
    private static final String SHOW_DEVELOPER_OPTIONS_PREF = "Cloud.ShowDeveloperConnectionOptions";
    private static final String DISABLE_ISUL_AUTO_LOGIN_PREF = "Cloud.DisableIsulAutoLogin";

    private static final WeakSimpleListenerManager settingsListeners = new WeakSimpleListenerManager();
    private static final PreferenceChangeListener preferenceListener = (evt) -> {
        // Firing is queued through CallSoon with zero delay instead of being run inside the
        // preference change event itself.
        CallSoon.add(settingsListeners::fire, 0, true);
    };

    private CloudPreferences() {
    }

    public static void registerPreferenceListener() {
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(preferenceListener);
    }

    public static void unregisterPreferenceListener() {
        UserEditablePreferences.getUserEditablePreferences().removePreferenceChangeListener(preferenceListener);
    }

    public static void addSettingsListener(SimpleListener listener) {
        settingsListeners.add(listener);
    }

    public static boolean isShowDeveloperConnectionOptions() {
        // Returns false when the key has never been stored.
        return UserEditablePreferences.getBooleanSettingIfNotPresent(SHOW_DEVELOPER_OPTIONS_PREF, false);
    }

    public static boolean isDisableIsulAutoLogin() {
        return UserEditablePreferences.getBooleanSettingIfNotPresent(DISABLE_ISUL_AUTO_LOGIN_PREF, false);
    }

    public static void setDisableIsulAutoLogin(boolean disable) {
        UserEditablePreferences.getUserEditablePreferences().putBoolean(DISABLE_ISUL_AUTO_LOGIN_PREF, disable);
    }

    public static boolean isDeveloperMode() {
        // Turning it on needs devForce to be exactly "1", e.g. -DdevForce=1, when running from a
        // distribution.
        return !PrivateApiUtilities.isRunningFromADistribution() || "1".equals(System.getProperty("devForce"));
    }
}
