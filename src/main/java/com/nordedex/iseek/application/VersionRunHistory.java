/*
 * Records each version run as a boolean key in a versionsRun preferences node, then compares the
 * highest recorded version with the running one. recordVersionRun adds the current version, and
 * getLatestRunVersion scans every key for the maximum. isCurrentVersionNewer uses that maximum to
 * detect an upgrade, and confirmOldVersionStart uses it to detect a downgrade.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionNumberUtilities;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Manages a history of which versions of Geneious have been run by the user
 */
public class VersionRunHistory {

    private static Preferences getVersionsNode() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VersionRunHistory.class).node("versionsRun");
    }

    public static String getLatestRunVersion() {
        String highestVersion = null;
        Preferences node = getVersionsNode();
        try {
            // Keys are compared with VersionNumberUtilities rather than as plain strings; with no
            // keys the result is null. A BackingStoreException is rethrown unchecked.
            for(String key : node.keys()) {
                if(highestVersion == null || VersionNumberUtilities.compare(key, highestVersion) > 0) {
                    highestVersion = key;
                }
            }
            return highestVersion;
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean isCurrentVersionNewer() {
        String latest = getLatestRunVersion();
        // With no recorded run the current version counts as newer, so a first launch returns
        // true.
        return latest == null ||  VersionNumberUtilities.compare(latest, Geneious.getVersion()) < 0;
    }

    public static void recordVersionRun() {
        // Only the key matters; the stored true value is never read here.
        getVersionsNode().putBoolean(Geneious.getVersion(), true);
    }

    /**
     * Checks if the user has previously run a newer version, and if so, asks whether to continue starting this older version.
     * @return true if the user chose not to continue.
     */
    public static boolean confirmOldVersionStart() {
        if(Geneious.isHeadless() || TestGeneious.isRunningTest()) {
            return false;  //Don't do this in headless mode
        }
        String latest = getLatestRunVersion();
        if(latest == null) {
            return false;
        }
        // Only a recorded version strictly higher than the running one triggers the prompt; an
        // equal or lower version returns false.
        if(VersionNumberUtilities.compare(latest, Geneious.getVersion()) > 0 ) {
            String info = "<html><b>You are starting " + AppBuild.getNameAndVersion() + " but previously you have been using " + latest + ".</b><br><br>";
            if(VersionNumberUtilities.compareIgnoringMinorVersionNumbers(latest, Geneious.getVersion()) > 0 ) {
                info += "<b>WARNING:</b> Data cannot be shared between versions. This will use your " + Geneious.getVersion() + " database, if available, and will not include changes you have made in "+latest+".<br><br>";
            }
            info += "Are you sure you want to start Geneious " + Geneious.getVersion() + "?</html>";
            final String CONTINUE = "Continue";
            Dialogs.DialogOptions confirmOlderVersionBeingUsed = new Dialogs.DialogOptions(new String[]{CONTINUE, "Cancel"}, "Starting Old Version of " + Geneious.getName(), null, Dialogs.DialogIcon.INFORMATION);
            // The don't-show-again key is a constant, so one suppression choice covers every
            // version.
            Object result = Dialogs.showDialogWithDontShowAgain(confirmOlderVersionBeingUsed, info, "VersionsOfGeneiousRunManager", "Don't show again");
            // Compared by reference with the CONTINUE instance placed in the options array. A null
            // result also counts as continuing, so only another non-null result, such as Cancel,
            // returns true.
            return (result != CONTINUE && result != null);
        }
        return false;
    }
}
