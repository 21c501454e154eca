/*
 * Imports the bundled sample document database into the local repository and copies the sample
 * import files into the user data directory. The program version of each step is stored in user
 * preferences so later calls can tell it was already done. The import runs on a new thread that
 * marks the GUI busy while it works and logs how many milliseconds it took.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.repository.LocalRepository;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.plugins.local.LocalDatabaseExporterImporter;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

public class ImportSampleDocuments {

    private static boolean importing = false;
    private static Preferences preferences = Preferences.userNodeForPackage(ImportSampleDocuments.class);

    public static void importSamples(boolean force) {

        String lastVersionImported = preferences.get("importedSamplesForVersion", "");
        // Only when the repository already has documents, the samples were imported for this same
        // version and force is true does the call skip the import and set importing to true; every
        // other call starts a new import.
        if(LocalRepository.getLocalRepository().getDocumentCount(true) > 0 && lastVersionImported.equals(Program.getVersion()) && force)
            importing = true;
        else {
            final File sampleFile = new File("sampleDocuments.XML");
            Thread importThread = new Thread(new Runnable() {
                public void run() {
                    GuiUtils.setBusy();
                    long startTime = System.currentTimeMillis();
                    LocalDatabaseExporterImporter.importDatabase(sampleFile, true);
                    long timeTakenMS = System.currentTimeMillis() - startTime;
                    Logs.logMessage("took " + timeTakenMS + " milliseconds to import sample documents");
                    GuiUtils.clearBusy();
                    setImporting(true);
                }

            });
            importThread.start();
            // The version is stored right after the thread starts, before the import has finished.
            preferences.put("importedSamplesForVersion", Program.getVersion());
        }
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setImporting(boolean importing) {
        return ImportSampleDocuments.importing = importing;
    }

    public static void importSamplesNow() {
        importSamples(true);
    }

    public static void copySampleFiles(boolean forceUpdate) {
        String lastVersionCopied = preferences.get("copiedSamplesForVersion", "");
        File samplesDir = Utils.getFileInUserDataDirectory("Sample Importable Files");
        FileUtils.createDirectory(samplesDir.getPath());
        // createDirectory runs before this check; unless forced, the copy is skipped when the
        // directory exists and was last filled for the current version.
        if(!forceUpdate && samplesDir.exists() && lastVersionCopied.equals(Program.getVersion())) {
            return;
        }
        try {
            FileUtils.copyDirectory(new File("Sample Importable Files"), samplesDir, true);
        } catch (IOException e) {
            // A copy failure is printed, and the version is still recorded below.
            e.printStackTrace();
        }
        preferences.put("copiedSamplesForVersion", Program.getVersion());
    }
}
