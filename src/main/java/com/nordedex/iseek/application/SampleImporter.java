/*
 * Imports sample documents into the local database on a background thread, and copies the sample
 * importable files into the user data folder. User preferences remember which application version
 * each task was last done for. importSampleDocuments waits for services and the database, decides
 * whether an import is needed, and makes at most two import attempts; it sets importDone when it
 * finishes or finds no import is needed. copySampleFiles runs independently and copies again only
 * when forced, when the target folder is missing or when the stored version differs.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * The class is responsible for performing the initial sample import. This class ensures that this is only performed once
 * and the required services are up and running.
 */
public class SampleImporter {
    /**
     * Written by the import thread and read through isSampleImportDone; it stays false when the
     * thread gives up because no local database is shown.
     */
    private static boolean importDone = false;
    private static final String SAMPLE_IMPORTABLE_FILES_DIR = "Sample Importable Files";

    private SampleImporter() {
    }

    public static void importSampleDocuments(final boolean importOnlyFirstTimeRun, final boolean asynchronous) {
        String samplesFileName = "sampleDocuments.XML";
        // A manual import outside a distribution first shows a dialog where the developer can pick
        // the older sample file or cancel; startup imports skip it.
        if(!PrivateApiUtilities.isRunningFromADistribution() && !importOnlyFirstTimeRun) {
            JCheckBox  checkBox = new JCheckBox("Import old sample docs (dev only)", false);
            if(!Dialogs.showInputDialog("", "Import Samples", null, new JComponent[]{checkBox})) {
                return;
            }
            if(checkBox.isSelected()) {
                samplesFileName = "sampleDocumentsOld.XML";
            }
        }

        // A relative path, so it is resolved against the working directory.
        final File sourceFile = new File(samplesFileName);
        final Thread importThread = new Thread("import sample documents") {
            public void run() {
                // At most two attempts: the loop breaks on success, and after a failure it waits
                // for a database that is not shutting down before trying again.
                for(int i = 0; i < 2; i++) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService database = ClipboardAccess.getLocalDatabaseService();
                    if(database == null || !database.showInServiceTree()) {
                        return;
                    }
                    // Polls every 100 ms until the database reports AVAILABLE or starts shutting
                    // down.
                    while(!database.hasShutdownOrStartedShuttingDown() && database.getStatus(false) != GeneiousService.ServiceStatus.AVAILABLE) {
                        ActivityLog.debug("Waiting for database to finish initializing before importing sample docs");

                        ThreadUtilities.sleep(100);
                    }
                    String v = userPreferences().get("importedSamplesForVersion", "");
                    // For example, if the stored version equals the current one the import is
                    // skipped. If an older version is stored, the import runs again only when a
                    // "Sample Documents" child service exists or the database has at most one
                    // child service.
                    if (importOnlyFirstTimeRun) {
    
                        if (v.equals(AppBuild.getVersion())) {   //if samples for current version have been imported, then we are done
                            importDone = true;
                            return;
                        }
                        if (v.length() > 0) {       //if samples have been imported for some other version, then only attempt to re-import if there is a new sample database service
                            if (database.getChildService("Sample Documents") != null) {
                                //new sample folder service exists, so attempt the import
                            } else {
                                //new sample folder doesn't exist but other services do. so we probably just don't need to import new samples
                                if (database.getChildServices().size() > 1) {
                                    importDone = true;
                                    return;
                                }
                            }
                        }
                    }
                    GuiUtils.setBusy();
                    long startT = SystemUtilities.milliTime();
                    final ImportOptions options = new ImportOptions()
                            .setShowProgress(true)
                            .setTitle("Importing Sample Documents");
                    boolean result = LocalDatabaseExporterImporter.importFileWithProgressFrame(sourceFile, database, options, asynchronous);
                    long took = SystemUtilities.milliTime() - startT;
                    ActivityLog.info("took " + took + " milliseconds to import sample documents. Success = " + result);
                    GuiUtils.clearBusy();
                    if(result) {
                        break;
                    } else {
                        // After a failed import the database reference is fetched again until it
                        // is no longer shutting down, so the next attempt uses the current
                        // service.
                        while(database.hasShutdownOrStartedShuttingDown()) {
                            ActivityLog.info("Waiting for database to be available for importing to");
                            ThreadUtilities.sleep(100);
                            database = ClipboardAccess.getLocalDatabaseService();
                        }
                    }
                }
                // Reached after success or after both attempts fail, so the current version is
                // recorded either way.
                importDone = true;
                userPreferences().put("importedSamplesForVersion", AppBuild.getVersion());
            }
        };
        importThread.start();
    }

    public static boolean isSampleImportDone() {
        return importDone;
    }

    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(SampleImporter.class);
    }

    public static void importSampleDocumentsOnStartup() {
        importSampleDocuments(true, false);
    }

    public static void copySampleFiles(boolean force) {
        String v = userPreferences().get("copiedSamplesForVersion", "");
        File tempSamplesDir = DataLocation.getUserDataFile(SAMPLE_IMPORTABLE_FILES_DIR);

        FileUtils.prepareDirectory(tempSamplesDir.getPath());
        if(force || !tempSamplesDir.exists() || !v.equals(AppBuild.getVersion())) {
            // When the bundled folder is missing or is not a directory, nothing is copied and no
            // version is recorded, so the next call checks again.
            if(!new File(SAMPLE_IMPORTABLE_FILES_DIR).exists() || !new File(SAMPLE_IMPORTABLE_FILES_DIR).isDirectory()) {
                return;
            }

            try {
                FileUtilities.copyDirectory(new File(SAMPLE_IMPORTABLE_FILES_DIR), tempSamplesDir, true, ProgressListener.EMPTY);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The version is stored even if copying threw, because the exception is only printed.
            userPreferences().put("copiedSamplesForVersion", AppBuild.getVersion());
        }
    }

    public static boolean isDatabaseServiceAvailable() {
        WritableDatabaseService database = ClipboardAccess.getLocalDatabaseService();
        // The same test the import thread uses to decide whether to give up.
        return database != null && database.showInServiceTree();
    }
}
