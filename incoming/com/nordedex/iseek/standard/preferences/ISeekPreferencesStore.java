/*
 * Maps the two boolean fields of ISeekPreferences to two keys in the user preferences node for
 * that class's package. load builds a fresh object from that node, and save writes both values
 * back, so the two methods share only the key names and the node.
 */
package com.nordedex.iseek.standard.preferences;

import java.util.prefs.Preferences;

/**
 * Reads and writes {@link ISeekPreferences} in the user's preferences. Checking for new versions is off
 * unless the user turned it on.
 */
public final class ISeekPreferencesStore {
    private static final String CHECK_FOR_UPGRADES = "checkForUpgrades";
    private static final String CHECK_FOR_BETA_VERSIONS = "checkForBetaVersions";

    private ISeekPreferencesStore() {
    }

    /**
     * Both methods look the node up again on each call. The node is keyed by the package of
     * ISeekPreferences, which is also this class's package.
     */
    private static Preferences node() {
        return Preferences.userNodeForPackage(ISeekPreferences.class);
    }

    public static ISeekPreferences load() {
        Preferences node = node();
        ISeekPreferences preferences = new ISeekPreferences();
        preferences.setCheckForUpgrades(node.getBoolean(CHECK_FOR_UPGRADES, false));
        preferences.setCheckForBetaVersions(node.getBoolean(CHECK_FOR_BETA_VERSIONS, false));
        return preferences;
    }

    public static void save(ISeekPreferences preferences) {
        Preferences node = node();
        node.putBoolean(CHECK_FOR_UPGRADES, preferences.isCheckForUpgrades());
        node.putBoolean(CHECK_FOR_BETA_VERSIONS, preferences.isCheckForBetaVersions());
    }
}
