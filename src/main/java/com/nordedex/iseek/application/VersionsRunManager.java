/*
 * Keeps a record of which application versions have been launched on this machine, stored as keys
 * of a "versionsRun" preferences node, and compares them with the running version. markVersionRun
 * adds the current version, and getLastRunVersion picks the highest recorded one by
 * VersionComparator. isNewerVersionRun and confirmOldVersionStart compare that highest version
 * with Geneious.getVersion() to decide whether this launch is an upgrade or a step back.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionComparator;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Manages the versions of GeneiousPro that have run on this machine
 *
 *
 */
public class VersionsRunManager {
    /**
     * Obtained through FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage. Only
     * the key names carry information; each value is true.
     */
    private static Preferences versionsNode = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VersionsRunManager.class).node("versionsRun");

    public static String getLastRunVersion() {
        try {
            String lastVersion = null;

            // A linear scan that keeps the key VersionComparator ranks above all the others.
            // Returns null when the node has no keys.
            for(String key : versionsNode.keys()) {
                if(lastVersion == null || VersionComparator.compare(key, lastVersion) > 0) {
                    lastVersion = key;
                }
            }
            return lastVersion;
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True on a first run, or when the running version ranks above every recorded one. False when
     * the running version equals or is below the highest recorded version.
     */
    public static boolean isNewerVersionRun() {
        String lastVersion = getLastRunVersion();
        return lastVersion == null || VersionComparator.compare(lastVersion, Geneious.getVersion()) < 0;
    }

    public static void markVersionRun() {
        // Marking the same version again just rewrites the same key.
        versionsNode.putBoolean(Geneious.getVersion(), true);
    }

    /**
     * Opens up a dialog asking user if they want to start an old version of Geneious if they previously
     * used a newer version.
     *
     * @return true if the user chose not to continue launching the older version of Geneious
     */
    public static boolean confirmOldVersionStart() {
        // No dialog is shown in headless mode or during tests, and those launches always go ahead.
        if(Geneious.isHeadless() || TestGeneious.isRunningTest()) {
            return false;
        }
        String lastVersion = getLastRunVersion();
        if(lastVersion == null) {
            return false;
        } else if(VersionComparator.compare(lastVersion, Geneious.getVersion()) > 0) {
            String message = "<html><b>You are starting Geneious " + Geneious.getVersion() + " but previously you have been using " + lastVersion + ".</b><br><br>";
            // The backup warning is added only when the recorded version has a higher major
            // version.
            if(VersionComparator.compareMajor(lastVersion, Geneious.getVersion()) > 0) {
                message += "<b>WARNING:</b> This version will use the automatic backup that was created when you upgraded to " + lastVersion + ". Data cannot be shared between the versions.<br><br>";
            }
            message += "Are you sure you want to start Geneious " + Geneious.getVersion() + "?</html>";

            String option = "Continue";
            Object result = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[] {option, "Cancel"}, "Starting Old Version of Geneious", null, Dialogs.DialogIcon.INFORMATION), message, "VersionsOfGeneiousRunManager", "Don't show again");
            // True only when the dialog returns something other than the Continue option and the
            // result is non-null, so a null result lets the launch go ahead.
            return result != option && result != null;
        }
        return false;
    }
}
