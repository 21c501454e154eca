package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

public class ImportSampleDocuments {

    /**
     * Set once the samples are imported, or found to be already imported for this version. It
     * stays false when there is no primary database.
     */
    private static boolean isDone = false;

    private ImportSampleDocuments() {}

    public static void importNow(final boolean checkIfAlreadyImported, final boolean displayProgressFrame) {
        Thread importXMLThread = new Thread("import sample documents") {
            @Override
            public void run() {
                // A relative path, resolved against the working directory.
                File importFile = new File("sampleDocuments.XML");
                // Keeps retrying until an import succeeds or there is no primary database.
                while(true) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService primaryLocalDatabaseService = PrivateApiUtilities.getPrimaryLocalDatabaseService();
                    if(primaryLocalDatabaseService == null) {
                        return;
                    }
                    // The import is skipped only when checkIfAlreadyImported is true and the
                    // recorded version matches the program version.
                    if(preferences.get("importedSamplesForVersion", "").equals(Program.version()) && checkIfAlreadyImported) {
                        //already imported - no need to import again
                        isDone = true;
                        return;
                    }
                    GuiUtils.setBusy();
                    long time = System.currentTimeMillis();
                    boolean success = LocalDatabaseExporterImporter.importEntireDatabase(importFile, true, displayProgressFrame);
                    long duration = System.currentTimeMillis() - time;
                    Logs.temp("took " + duration + " milliseconds to import sample documents. Success = " + success);
                    GuiUtils.clearBusy();
                    if(success) {
                        isDone = true;
                        // The version is recorded only after a successful import.
                        preferences.put("importedSamplesForVersion", Program.version());
                        return;
                    } else {
                        // After a failure, this waits while the primary database is shutting down,
                        // fetching it again every 100 ms, and then retries. If the database is not
                        // shutting down, the retry is immediate.
                        while(primaryLocalDatabaseService.hasShutdownOrStartedShuttingDown()) {
                            Logs.temp("Waiting for database to be available for importing to");
                            //wait for a while so that we don't swamp the CPU checking for an available database
                            ThreadUtilities.sleep(100);
                            primaryLocalDatabaseService = PrivateApiUtilities.getPrimaryLocalDatabaseService();
                        }
                        //loop again and try again with the new database
                    }
                }

            }
        };
        importXMLThread.start();
    }

    public static boolean isSampleImportingDone() {
        return isDone;
    }

    /**
     * Holds the imported and copied version markers in this package's user node.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(ImportSampleDocuments.class);

    private static final String SAMPLE_IMPORTABLE_FILES = "Sample Importable Files";

    /**
     * Checks to see whether we have previously imported samples, and if not do so now.
     */
    public static void importOnStartupCheck() {
        importNow(true, false);
    }

    /**
     * Copies the "Sample Importable Files" directory to the user data
     * directory and sets it as the default save and load directory.
     * The copy only occurs when forced, when the copy is missing, or when the version changes.
     * Should be run from a non-EDT thread as it may block while files are copied.
     */
    public static void copySampleImportableFiles(boolean force) {
        String lastCopiedVersion = preferences.get("copiedSamplesForVersion", "");
        File geneiousDataImportableFiles = DataDirectory.getFileInUserDataDirectory(SAMPLE_IMPORTABLE_FILES);
        // The default directory is set on every call, even when nothing is copied.
        FileUtils.setDefaultSaveAndLoadDirectory(geneiousDataImportableFiles.getPath());
        // The files are copied when forced, when the target folder is missing, or when the program
        // version has changed since the last copy.
        if(force || !geneiousDataImportableFiles.exists() || !lastCopiedVersion.equals(Program.version())) {
            File sampleImportablFiles = new File(SAMPLE_IMPORTABLE_FILES);
            if(sampleImportablFiles.exists() && sampleImportablFiles.isDirectory()) {
                try {
                    FileUtilities.copyDirectory(sampleImportablFiles, geneiousDataImportableFiles, true, ProgressListener.EMPTY);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The version is recorded even if the copy threw IOException. It is not recorded
                // when the source folder is absent, so a later call tries again.
                preferences.put("copiedSamplesForVersion", Program.version());
            }
        }
    }
}
