package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

/**
 * Time-limited trials of plugin licences. A trial runs for the licence's trial length from the
 * day it was started; the start is remembered per licence key and trial version.
 */
class TrialManager {
    private static final Preferences prefs = Preferences.userNodeForPackage(TrialManager.class).node("pluginTrials");

    private static String key(License.PluginLicense license) {
        return license.getKey() + "_" + license.getTrialVersion();
    }

    /**
     * @return whether a trial of this licence has not been started yet
     */
    boolean isTrialAvailable(License.PluginLicense license) {
        return prefs.getLong(key(license), -1) == -1;
    }

    /**
     * Starts the trial now, unless it was already started.
     */
    void startTrial(License.PluginLicense license) {
        if (isTrialAvailable(license)) {
            prefs.putLong(key(license), System.currentTimeMillis());
        }
    }

    /**
     * @param interactive whether to tell the user when the trial has ended
     * @return the time left in the trial in milliseconds; {@link Long#MIN_VALUE} if it was never
     * started; 0 if it has ended
     */
    long getTimeRemaining(License.PluginLicense license, boolean interactive) {
        long start = prefs.getLong(key(license), -1);
        if (start == -1) {
            return Long.MIN_VALUE;
        }
        long end = start + TimeUnit.DAYS.toMillis(license.getTrialLength());
        long remaining = end - System.currentTimeMillis();
        if (remaining <= 0 || start > System.currentTimeMillis()) {
            if (interactive) {
                Dialogs.showMessageDialog("Your trial of " + license.getName() + " has ended.", "Trial Ended", null, Dialogs.DialogIcon.INFORMATION);
            }
            return 0;
        }
        return remaining;
    }
}
