package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionComparator;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * For managing the versions of the software that have been run.
 * Provides information about whether the user has just upgraded or if they have started an older version.
 */
public class VersionRunManager {
    /**
     * Each version that has run is stored as a key under "versionsRun". Only the key names are
     * read; the stored values are not.
     */
    private static Preferences preferences = FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VersionRunManager.class).node("versionsRun");

    /**
     * Returns the most recent version of the software that has been run.
     * Will return null if no versions have been run.
     *
     * @return the most recent version that has been run or null if no versions have been run.
     */
    public static String getLastRunVersion() {
        try {
            String lastRunVersion = null;
            // Keeps the highest key according to VersionComparator. An empty node leaves the
            // result null.
            for (String s : preferences.keys()) {
                if (lastRunVersion == null || VersionComparator.compare(s, lastRunVersion) >0) {
                    lastRunVersion = s;
                }
            }
            return lastRunVersion;
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if no version has been run yet or the current version is newer than the most recent version run.
     *
     * @return true if the current version is newer than every version run before.
     */
    public static boolean isCurrentVersionNewer() {
        final String lastRunVersion = getLastRunVersion();
        // An equal version is not newer, so running the same version again returns false.
        return lastRunVersion == null || VersionComparator.compare(lastRunVersion, Geneious.getVersion()) < 0;
    }

    /**
     * Records the fact that this version has been run.
     */
    public static void recordVersionRun() {
        // The value is only a marker. Recording a version that is already stored adds no new key.
        preferences.putBoolean(Geneious.getVersion(), true);
    }

    /**
     * If the user is starting a version that is older than the last started version then asks the user whether
     * they really want to start the older version.
     *
     * @return {@code true} iff the user chose not to start the older version; {@code false} otherwise, including
     * when running in headless mode or running in TestGeneious.
     */
    public static boolean confirmStartingOlderVersion() {
        if(Geneious.isHeadless()) {
            return false;
        }
        if(TestGeneious.isRunningTest()) {
            return false;
        }
        final String lastRunVersion = getLastRunVersion();
        // A prompt appears only when a previously run version compares strictly higher than this
        // one.
        if (lastRunVersion != null && VersionComparator.compare(lastRunVersion, Geneious.getVersion()) > 0) {
            String message = "<html><b>You are starting Geneious " + Geneious.getVersion() + " but previously you have been using " + lastRunVersion + ".</b><br><br>";
            // The backup warning is added only when the major versions differ.
            if(VersionComparator.compareMajorVersions(lastRunVersion, Geneious.getVersion()) > 0) {
                message += "<b>WARNING:</b> This version will use the automatic backup that was created when you upgraded to "+lastRunVersion+". Data cannot be shared between the versions.<br><br>";
            }
            message += "Are you sure you want to start Geneious " + Geneious.getVersion() + "?</html>";
            final String continueOption = "Continue";
            final String cancelOption = "Cancel";
            final Object choice = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueOption, cancelOption}, "Starting Old Version of Geneious", null, Dialogs.DialogIcon.INFORMATION), message, "VersionsOfGeneiousRunManager", "Don't show again");
            // The choice is compared by identity with the option string passed in. A null choice
            // also counts as continuing, so only an explicit Cancel stops startup.
            boolean continuing = choice == continueOption || choice == null;
            if(!continuing) {
                return true;
            }
        }
        return false;
    }
}
