/*
 * Imports the bundled sample documents into the default database on a background thread, and
 * copies the sample importable files into a user folder. User preferences record the version each
 * step last ran for. Later calls compare that record with the current build version to skip
 * repeated work, and a static flag reports when the import pass has finished.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.DataLocations;
import com.nordedex.utilities.FileChooser;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import unnamed.Log;

public class SampleDocuments {
    private SampleDocuments() {

    }

    /**
     * Set once the import thread finishes or decides to skip. isSamplesImported reads it from
     * other threads without any synchronization.
     */
    private static boolean samplesImported = false;

    public static void importSampleDocuments(final boolean checkForNew, final boolean silent) {
        new Thread("import sample documents") {
            public void run() {
                // Relative path, so it is resolved against the process working directory.
                File dependenciesFolder = new File("sampleDocuments.XML");

                boolean continuing = true;
                int tries = 0;
                // At most two import attempts are made, and a success ends the loop early.
                while (continuing && tries < 2) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService db = ClipboardAccess.getDefaultDatabase();
                    // The thread exits without setting the flag when no default database is
                    // available.
                    if (db == null) {
                        return;
                    }
                    String importedForVersion = preferences.get("importedSamplesForVersion", "");
                    // With checkForNew, no import happens if this version was already recorded. It
                    // also skips when an earlier version was recorded but the "Sample Documents"
                    // folder is now missing from the database.
                    if (checkForNew) {
                        //check if we have already imported samples for this version
                        if (importedForVersion.equals(BuildInfo.getVersion())) {
                            samplesImported = true;
                            return;
                        }
                        //samples were imported for an earlier version but the sample folder is no longer there
                        if (importedForVersion.length() > 0 && db.getChildService("Sample Documents") == null) {
                            samplesImported = true;
                            return;
                        }
                    }

                    GuiUtils.setBusy();
                    //import samples
                    long t = System.currentTimeMillis();
                    // Passes the silent argument through, and turns on a titled progress display
                    // through ImportOptions.
                    boolean success = DocumentArchive.importFileWithProgress(dependenciesFolder, db, new ImportOptions().setShowProgress(true).setTitle("Importing Sample Documents"), silent);
                    long time = System.currentTimeMillis() - t;
                    Log.info("took " + time + " milliseconds to import sample documents. Success = " + success);
                    GuiUtils.clearBusy();

                    //on failure wait until the database is no longer shutting down before trying again
                    if (!success) {
                        // After a failure, polls every 100 ms while the database is shut down or
                        // shutting down, fetching the default database again on each pass.
                        while (db.hasShutdownOrStartedShuttingDown()) {
                            Log.info("Waiting for database to be available for importing to");
                            ThreadUtilities.sleep(100);
                            db = ClipboardAccess.getDefaultDatabase();
                        }
                    } else {
                        continuing = false;
                    }

                    tries++;
                }

                // Reached after a success or after both attempts, and in either case it records
                // the current version as imported.
                samplesImported = true;
                preferences.put("importedSamplesForVersion", BuildInfo.getVersion());
            }
        }.start();
    }

    public static boolean isSamplesImported() {
        return samplesImported;
    }

    private static Preferences preferences = Preferences.userNodeForPackage(SampleDocuments.class);

    private static final String importableFilesFolder = "Sample Importable Files";

    /**
     * Entry point that skips the import when this version's samples are already present.
     */
    public static void importSampleDocumentsIfNew() {
        importSampleDocuments(true, false);
    }

    /**
     * The chooser's default directory is pointed at the user samples folder before any early
     * return, so it is set on every call.
     */
    public static void copySampleFiles(boolean showSamplePreference) {
        String installedForVersion = preferences.get("copiedSamplesForVersion", "");
        File samplesLocation = DataLocations.getUserFolder(importableFilesFolder);
        FileChooser.setDefaultDirectory(samplesLocation.getPath());
        // Skips the copy only when this version was recorded, the folder exists and
        // showSamplePreference is false.
        if (installedForVersion.equals(BuildInfo.getVersion()) && samplesLocation.exists() && !showSamplePreference) {
            return;
        }

        File source = new File(importableFilesFolder);
        if (source.exists() && source.isDirectory()) {
            try {
                // A copy failure is printed, and the version is still recorded below.
                FileUtilities.copyDirectory(source, samplesLocation, true, ProgressListener.EMPTY);
            } catch (IOException e) {
                e.printStackTrace();
            }
            preferences.put("copiedSamplesForVersion", BuildInfo.getVersion());
        }
    }
}
