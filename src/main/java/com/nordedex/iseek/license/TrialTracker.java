package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * Remembers for which versions a trial licence was activated on this computer.
 */
public class TrialTracker {
    private static final Preferences prefs = Preferences.userNodeForPackage(TrialTracker.class).node("trialActivations");

    private TrialTracker() {
    }

    public static void recordTrialActivation(int version) {
        prefs.putLong(Integer.toString(version), System.currentTimeMillis());
    }

    /**
     * @return whether a trial was activated for the version
     */
    public static boolean wasTrialActivated(int version) {
        return prefs.getLong(Integer.toString(version), -1) != -1;
    }
}
