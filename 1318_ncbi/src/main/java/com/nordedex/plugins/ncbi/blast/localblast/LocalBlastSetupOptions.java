/*
 * Setup options for the Custom BLAST file database, giving its name, description and HTML
 * instructions for installing BLAST by hand. Any change in whether a database file is present is
 * forwarded to the local database manager's change listener.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;

public class LocalBlastSetupOptions extends FileDatabaseSetupOptions {

    private FileDatabase fileDatabase;

    protected LocalBlastSetupOptions(FileDatabase fileDatabase) {
        super(fileDatabase, LocalBlastSetupOptions.class, true);
        this.fileDatabase = fileDatabase;
    }

    public String getName() {
        return "Custom BLAST";
    }

    public String getDescription() {
        return "A local copy of BLAST containing your databases";
    }

    public String getDoItYourselfInstructions() {
        // Uses the first file of the file database as the example file name; a name ending in .exe
        // switches the wording to running the program rather than unpacking it.
        String fileName = ((FileDatabaseFile) fileDatabase.getFiles().get(0)).getFileName();
        String urlWithoutSlashes = BlastInstallSettings.getInstance().getDownloadHost() + "/" + BlastInstallSettings.getInstance().getDownloadPath();
        return "To use Custom BLAST, first download the NCBI BLAST file for your operating system from " +
                "<a href=\"https://" + urlWithoutSlashes + "\">https://" + urlWithoutSlashes +
                "</a>. The correct file should look something like <b>" + fileName + "</b>.<br><br>  " +
                ((fileName.endsWith(".exe")) ? "Run the program to unpack " : "Unpack ") +
                "the files to a directory of your choice. When you have done this, make sure that you have set the " +
                "<b>New Database Location</b> to your chosen directory.  Then click OK to begin using Custom BLAST.";
    }

    public void doWhenGeneiousGainsFocus() {
    }

    /**
     * Fires the same change notification whether the file appeared or disappeared.
     */
    public void presenceNotification(FileDatabaseFile fileDatabaseFile, boolean isPresent) {
        LocalDatabaseManager.getChangeListener().objectChanged();
    }
}
