/*
 * Imports the sample document set into the writable database on a background thread, and copies
 * sample importable files into a user directory. Both steps are guarded by per-version markers in
 * user preferences. importSampleDocuments waits for services and the database to become available,
 * skips work already done for the running version, and retries a failed import once.
 * isSampleImportDone reports the static flag that this thread sets when it finishes or skips.
 * copySampleImportableFiles works independently and runs on the caller's thread.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.VersionInfo;
import com.nordedex.geneious.common.logging.ApplicationLog;
import com.nordedex.geneious.common.privateapi.DatabaseServiceAccess;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.UserDataLocations;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * Imports the sample documents and copies the sample importable files.
 * */
public class SampleDocumentImporter {

    /**
     * Written by the import thread and read by isSampleImportDone. It stays false if the thread
     * exits because no visible writable service exists.
     */
    private static boolean importDone = false;
    private static final String SAMPLE_IMPORTABLE_DIR = "Sample Importable Files";

    private SampleDocumentImporter() { }

    /**
     * Imports the sample documents in a new thread.
     * @param onStartUp only imports the documents if the importedSamplesForVersion value is not equal to
     * {@link com.nordedex.geneious.common.VersionInfo#getVersion()}
     * @param overWriteExisting whether to overwrite existing documents
     */
    public static void importSampleDocuments(final boolean onStartUp, final boolean overWriteExisting) {
        String sampleFileName = "sampleDocuments.XML";
        // Only in a non-distribution build and only for a manual call (not start-up), a dialog
        // lets the user pick the older samples file. Cancelling the dialog imports nothing.
        if(!PrivateApiUtilities.isRunningFromADistribution() && !onStartUp) {
            JCheckBox densityCheckBox = new JCheckBox("Import old sample docs (dev only)", false);
            if(!Dialogs.showInputDialog("", "Import Samples", null, new JComponent[] {densityCheckBox})) {
                return;
            }
            if(densityCheckBox.isSelected()) {
                sampleFileName = "sampleDocumentsOld.XML";
            }
        }

        // The samples file path is relative to the working directory.
        final File samplesFile = new File(sampleFileName);
        new Thread("import sample documents"){
            public void run(){
                int attemptCount = 0;
                // Allows at most two import attempts. Each attempt fetches the service again,
                // because a failure may coincide with the database shutting down and being
                // replaced.
                while (attemptCount < 2) {
                    attemptCount++;
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

                    WritableDatabaseService service = DatabaseServiceAccess.getWritableDatabaseService();
                    if(service == null || !service.showInServiceTree()) {
                        return;
                    }

                    // Polls every 100 ms until the database is available, and stops waiting if the
                    // database begins shutting down.
                    while(!service.hasShutdownOrStartedShuttingDown() && service.getStatus(false) != GeneiousService.ServiceStatus.AVAILABLE) {
                        ApplicationLog.trace("Waiting for database to finish initializing before importing sample docs");
                        ThreadUtilities.sleep(100);
                    }


                    final String lastInsetedSamplesForVersion = preferences().get("importedSamplesForVersion", "");


                    // skip if the samples were already imported for this version
                    if (onStartUp) {
                        if (lastInsetedSamplesForVersion.equals(VersionInfo.getVersion())) {
                            importDone = true;
                            return;
                        }
                        //if samples are already imported and user deleted them don't re-import them
                        if (lastInsetedSamplesForVersion.length() > 0
                                && service.getChildService("Sample Documents") == null
                                && service.getChildServices().size() > 1) {
                            // An earlier recorded import, with no "Sample Documents" child and
                            // more than one child service, is taken to mean the user deleted the
                            // samples, so they are not imported again.
                            importDone = true;
                            return;
                        }
                    }

                    GuiUtils.setBusy();
                    final long startTime = SystemUtilities.milliTime();

                    final ImportTaskOptions options = new ImportTaskOptions().setShowProgress(true).setProgressMessage("Importing Sample Documents");
                    boolean success = LocalDatabaseExporterImporter.importDocuments(samplesFile, service, options, overWriteExisting);

                    final long duration = SystemUtilities.milliTime() - startTime;
                    ApplicationLog.debug("took " + duration + " milliseconds to import sample documents. Success = " + success);
                    GuiUtils.clearBusy();
                    if(success) {
                        break;
                    }

                    // After a failure, this waits while the service is shutting down, fetching the
                    // current service every 100 ms before the second attempt.
                    while(service.hasShutdownOrStartedShuttingDown()) {
                        ApplicationLog.debug("Waiting for database to be available for importing to");
                        ThreadUtilities.sleep(100);
                        service = DatabaseServiceAccess.getWritableDatabaseService();
                    }
                }

                // Reached after a success or after both attempts fail, so the version marker is
                // written either way and a later start-up call will not retry for this version.
                importDone = true;
                preferences().put("importedSamplesForVersion", VersionInfo.getVersion());
            }
        }.start();
    }

    public static boolean isSampleImportDone() {
        return importDone;
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(SampleDocumentImporter.class);
    }

    /**
     * Imports the sample documents. Will only import if they haven't been imported for this version
     */
    public static void importSampleDocumentsNow() {
        // Returns at once, because the import runs on its own thread; poll isSampleImportDone for
        // completion.
        importSampleDocuments(true, false);
    }


    /**
     * Copies the sample importable files to a user directory.
     * */
    public static void copySampleImportableFiles(final boolean override) {

        final String lastCopiedSamplesForVersion = preferences().get("copiedSamplesForVersion", "");
        File destinationDir = UserDataLocations.getFile(SAMPLE_IMPORTABLE_DIR);
        FileUtils.prepareDirectory(destinationDir.getPath());
        // Copies when override is true, when the destination is missing, or when the last copy was
        // for another version. The source folder path is relative to the working directory.
        if (override || !destinationDir.exists() || !lastCopiedSamplesForVersion.equals(VersionInfo.getVersion())) {
            File sampleFilesDir = new File(SAMPLE_IMPORTABLE_DIR);
            if(sampleFilesDir.exists() && sampleFilesDir.isDirectory()) {
                try {
                    FileUtilities.copyDirectory(sampleFilesDir, destinationDir, true, ProgressListener.EMPTY);
                } catch (IOException e) {
                    // An IOException is only printed, and the version is still recorded below.
                    e.printStackTrace();
                }
            }
            else {
                // A missing source folder returns without recording the version, so the copy is
                // tried again on the next call.
                return;
            }

            preferences().put("copiedSamplesForVersion", VersionInfo.getVersion());
        }
    }

    /**
     * Uses the same test the import thread applies to decide whether there is a database to import
     * into.
     */
    public static boolean hasSampleDatabaseService() {
        WritableDatabaseService service = DatabaseServiceAccess.getWritableDatabaseService();
        return service != null && service.showInServiceTree();
    }
}
