/*
 * Imports the bundled sample documents into the default database service on a background thread.
 * Copies the sample importable files into the application data folder. Each task stores the
 * application version in this package's user preferences, so it normally runs once per version
 * unless the caller forces it. The import tries at most twice and waits for the database to stop
 * shutting down between attempts.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.common.privateapi.PrivateServices;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.AppDataFiles;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

import unnamed.DebugLog;

public class SampleDocumentImporter {
    /**
     * Set by the import thread once it finishes or decides to skip the import.
     */
    private static boolean samplesImported = false;
    private SampleDocumentImporter(){}

    public static void importSampleDocuments(final boolean onlyIfNoSamplesPreviouslyImported, final boolean removeOldSampleFolder) {
        new Thread("import sample documents") {
            @Override
            public void run() {
                // Resolved against the process working directory.
                File sampleDocuments = new File("sampleDocuments.XML");
                for(int i=0; i < 2; i++) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService defaultService = PrivateServices.getDefaultDatabaseService();
                    // Returning here records no version, so a later call will try again.
                    if(defaultService == null) {
                        return;
                    }

                    String versionWhenSamplesWereImported = preferences.get("importedSamplesForVersion", "");

                    if(onlyIfNoSamplesPreviouslyImported) {
                        // Skips when the import already ran for this version. It also skips when
                        // samples were imported for some version before but the "Sample Documents"
                        // folder under the default service no longer exists.
                        if(versionWhenSamplesWereImported.equals(ApplicationInfo.getVersion())) {
                            samplesImported = true;
                            return;
                        }
                        else if(versionWhenSamplesWereImported.length() > 0 && defaultService.getChildService("Sample Documents") == null) {
                            //samples were imported before but their folder is gone, so don't import them again
                            samplesImported = true;
                            return;
                        }
                    }
                    ComponentUtilities.beginLongOperation();
                    long time = System.currentTimeMillis();
                    // The import is wrapped in begin/endLongOperation, and its duration and
                    // outcome are logged.
                    boolean success = RepositoryTransfer.importFile(sampleDocuments, defaultService, true, removeOldSampleFolder);
                    long took = System.currentTimeMillis() - time;
                    DebugLog.log("took " + took + " milliseconds to import sample documents. Success = " + success);
                    ComponentUtilities.endLongOperation();
                    if(success) {
                        break;
                    }
                    // After a failed attempt, the thread re-fetches the default service every 100
                    // ms until the service is no longer shutting down, then retries.
                    while(defaultService.hasShutdownOrStartedShuttingDown()) {
                        DebugLog.log("Waiting for database to be available for importing to");
                        ThreadUtilities.sleep(100);
                        defaultService = PrivateServices.getDefaultDatabaseService();
                    }
                }

                // Reached after a success or after both attempts fail, and the version is recorded
                // in either case.
                samplesImported = true;
                preferences.put("importedSamplesForVersion", ApplicationInfo.getVersion());
            }
        }.start();
    }

    /**
     * A static field, so it is initialized when the class loads, before any method above can run.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(SampleDocumentImporter.class);

    public static void importSampleDocumentsIfNeeded() {
        importSampleDocuments(true, false);
    }

    public static void copySampleFiles(boolean replaceExisting) {
        String versionWhenSampleFileWereCopied = preferences.get("copiedSamplesForVersion", "");

        final File importableSampleFilesDir = AppDataFiles.getFile("Sample Importable Files");
        FileSystemUtils.checkPath(importableSampleFilesDir.getPath());

        // The copy is skipped only when it is not forced, the target folder exists and the stored
        // version matches the running one.
        if (!replaceExisting && importableSampleFilesDir.exists() && versionWhenSampleFileWereCopied.equals(ApplicationInfo.getVersion())) {
            return;
        }

        File source = new File("Sample Importable Files");
        if (source.exists() && source.isDirectory()) {
            try {
                // An IOException is only printed, and the version below is still recorded. Nothing
                // is recorded when the source folder is missing.
                FileUtilities.copyDirectory(source, importableSampleFilesDir, true, ProgressListener.EMPTY);
            } catch (IOException e) {
                e.printStackTrace();
            }
            preferences.put("copiedSamplesForVersion", ApplicationInfo.getVersion());
        }
    }

}
