/*
 * Setup options for Custom BLAST, built on the file-database setup options. They give the
 * service's name and description, and tell the user how to download and unpack the BLAST programs.
 * They also notify the database manager's listener whenever a watched file appears or disappears.
 * Before the base class's own checks, they reject 32-bit Solaris.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;
import com.nordedex.utilities.Utils;

/**
 * Options for the local blast service
 */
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
        return LocalBlastServices.description;
    }

    public String getDoItYourselfInstructions() {
        // Expects the file database to list at least one file. The first one's file name is shown
        // as the example download.
        String fileName = ((FileDatabaseFile) fileDatabase.list().get(0)).getFilename();
        String location = LocalBlastFileDatabase.getInstance().getDomain() + "/" + LocalBlastFileDatabase.getInstance().getDirectory();
        // Windows-style .exe downloads are told to be run to unpack; any other file is told to be
        // unpacked.
        return "To use Custom BLAST, first download the NCBI BLAST file for your operating system from <a href=\"ftp://" + location + "\">" +
                "ftp://" + location + "</a>. " +
                "The correct file should look something like <b>" + fileName + "</b>.<br><br>  " +
                (fileName.endsWith(".exe") ? "Run the program to unpack " : "Unpack " ) +
                "the files to a directory " +
                "of your choice. When you have done this, make sure that you have set the <b>New Database Location</b> " +
                "to your chosen directory.  Then click OK to begin using Custom BLAST.";
    }

    public void doWhenGeneiousGainsFocus() {

    }

    public void presenceNotification(FileDatabaseFile file, boolean isPresent) {
        // The same listener runs whether the file appeared or vanished.
        // LocalBlastServices.initialize registers it to reload databases and child services.
        DatabaseManager.getDatabasesChangedListener().objectChanged();
    }

    @Override
    public String verifyOptionsAreValid() {
        // The data-model property is read only on Solaris, since && skips it elsewhere. Other
        // platforms, and 64-bit Solaris, go on to the base checks.
        if(Utils.getPlatform().isSolaris() && System.getProperty("sun.arch.data.model").equals("32")) {
            return "Custom BLAST is not supported for 32 bit Solaris";
        }
        return super.verifyOptionsAreValid();
    }
}
