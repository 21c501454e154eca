/*
 * Keeps the user's usage-tracking choice in Java user preferences and turns logging and the upload
 * timer on or off when it changes. A value found through FilePreferences for this node overrides
 * the prompt: it hides the opt-in checkbox and counts as the prompt having been shown. isEnabled
 * defaults to true when nothing is stored and is always false in headless mode.
 */
package com.nordedex.plugins.usageTracking;

import com.nordedex.geneious.common.tracking.logging.UsageLogFiles;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.utilities.FilePreferences;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import org.apache.log4j.Logger;

public class UsageTrackingSettings {
    private final static Logger LOG = UsageTrackingConstants.getLogger();

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(UsageTrackingSettings.class);
    }

    static final String ENABLED_PREF_KEY = "usageTrackingEnabled";
    static final String DISPLAYED_PREF_KEY = "usageTrackingDisplayed";
    /**
     * Set to true when setEnabled switches tracking on; nothing in this class resets it.
     */
    public static AtomicBoolean enabledThisSession = new AtomicBoolean(false);


    public static JCheckBox createOptInCheckBox() {
        // Returns null when a file value exists, so callers must handle a missing checkbox.
        // Otherwise the box starts with isEnabled, which is true if nothing is stored.
        if(readEnabledFromFile() != null) {
            return null;
        }

        GCheckBox checkBox = new GCheckBox("<html>Help us improve Geneious by sending anonymous usage information</html>");
        checkBox.setSmall(true);
        checkBox.setSelected(UsageTrackingSettings.isEnabled());
        checkBox.setToolTipText(getTooltipText(false));
        return checkBox;
    }

    public static String getTooltipText(boolean intallPropHelp) {
        String s = "<html>If selected, Geneious will log and send to Nordedex your actions and some system information.<br>All information is anonymous and will only be used by Nordedex for improvement of the software.";
        // With false, the tooltip also mentions that the setting can be changed in Preferences.
        if(!intallPropHelp){
            s += "<br>This setting can also be changed in Preferences.";
        }
        return s+"</html>";
    }

    public static boolean isEnabled() {
        if(Geneious.isHeadless()) {
            return false;
        }
        return getPreferences().getBoolean(UsageTrackingSettings.ENABLED_PREF_KEY, true);
    }


    /**
     * The change is compared against isEnabled, which is false when headless, so setEnabled(false)
     * does nothing there. When disabling, the timer stops before logging stops and the files are
     * deleted. The upload task checks trackingActive before each file, so it stops taking up
     * files.
     */
    public static void setEnabled(boolean usageTracking) {
        final boolean wasUsageTracking = isEnabled();
        boolean trackingUnchanged = wasUsageTracking == usageTracking;
        LOG.info("setUsageTrackingEnabled to " + usageTracking + ", wasUsageTrackingEnabled? " + wasUsageTracking);
        if(trackingUnchanged) return;
        getPreferences().putBoolean(UsageTrackingSettings.ENABLED_PREF_KEY, usageTracking);

        if(usageTracking) {
            enabledThisSession.set(true);
            UsageLogFiles.startLogging();
            UsageTrackingUploadService.startTimer();
            LOG.info("usageTrackingEnabled");
        } else {
            UsageTrackingUploadService.stopTimer();
            UsageLogFiles.stopLogging();
            UsageLogFiles.deleteLogFiles();
        }
    }

    public static boolean wasPromptShown() {
        // readEnabledFromFile writes the displayed flag when a file value exists, so this check
        // can change preferences as a side effect.
        return getPreferences().getBoolean(UsageTrackingSettings.DISPLAYED_PREF_KEY, false) || readEnabledFromFile() != null;
    }

    public static Boolean readEnabledFromFile() {
        String storedValue = FilePreferences.getValue(getPreferences().absolutePath(), UsageTrackingSettings.ENABLED_PREF_KEY);
        if(storedValue != null) {
            markDisplayed();
        }
        // Returns null when no file value exists; Boolean.valueOf gives true only for "true",
        // ignoring case, and false for anything else.
        return storedValue == null ? null : Boolean.valueOf(storedValue);
    }

    public static void markDisplayed() {
        getPreferences().putBoolean(DISPLAYED_PREF_KEY, true);
    }
}
