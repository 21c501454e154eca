/*
 * Setup options for the local BLAST file database. They reuse the service's name and description
 * and build manual installation instructions from the database's first file and its FTP location.
 * On every file presence notification they fire the listener that DatabaseManager hands out.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;

public class LocalBlastSetupOptions extends FileDatabaseSetupOptions {

    private FileDatabase fileDatabase;

    protected LocalBlastSetupOptions(FileDatabase fileDatabase) {
        super(fileDatabase, LocalBlastSetupOptions.class, true);
        this.fileDatabase = fileDatabase;
    }

    @Override
    public String getName() {
        return LocalBlastServices.NAME;
    }

    @Override
    public String getDescription() {
        return LocalBlastServices.DESCRIPTION;
    }

    @Override
    public String getDoItYourselfInstructions() {
        // Assumes at least one file is registered; its name is shown as the example download.
        FileDatabaseFile file = (FileDatabaseFile) fileDatabase.getFiles().get(0);
        String fileName = file.getFileName();
        String url = LocalBlastFileDatabase.getInstance().getFtpHost() + "/" + LocalBlastFileDatabase.getInstance().getFtpPath();
        String instructions =
        "To use Custom BLAST, first download the NCBI BLAST file for your operating system from " +
        "<a href=\"ftp://"+url+"\">ftp://"+url+"</a>. The correct file should look something like <b>" + fileName + "</b>.<br><br> "+
                " ";

            // A name ending in .exe gets "Run the program to unpack"; anything else, such as a
            // .tar.gz archive, gets "Unpack". Both continue with the shared closing sentence.
            if(fileName.endsWith(".exe")) {
                instructions +=
                "Run the program to unpack ";
            }
            else {
                instructions +=
                "Unpack ";
            }
            instructions +=
            "the files to a directory of your choice. When you have done this, make sure that you have set the <b>New Database " +
                    "Location</b> to your chosen directory.  Then click OK to begin using Custom BLAST.";

        return instructions;
    }

    @Override
    public void doWhenGeneiousGainsFocus() {
    }

    @Override
    public void presenceNotification(FileDatabaseFile fileDatabaseFile, boolean areAllFilesPresent) {
        // Fires whether or not all files are present.
        DatabaseManager.getDatabasesChangedListener().objectChanged();
    }
}
