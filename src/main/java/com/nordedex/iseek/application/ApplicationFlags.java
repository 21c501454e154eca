package com.nordedex.iseek.application;

import java.util.prefs.Preferences;

/**
 * Facts about this installation that are remembered between runs.
 */
public class ApplicationFlags {
    private static final Preferences prefs = Preferences.userNodeForPackage(ApplicationFlags.class);
    private static final String PAY_FOR_PLUGIN_INSTALLED = "payForPluginInstalled";

    private ApplicationFlags() {
    }

    /**
     * Records whether a plugin that needs a paid licence has been installed.
     */
    public static void setPayForPluginInstalled(boolean installed) {
        prefs.putBoolean(PAY_FOR_PLUGIN_INSTALLED, installed);
    }

    public static boolean isPayForPluginInstalled() {
        return prefs.getBoolean(PAY_FOR_PLUGIN_INSTALLED, false);
    }
}
