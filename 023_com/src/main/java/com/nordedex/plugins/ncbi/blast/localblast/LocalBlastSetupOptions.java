/*
 * Setup options for the Custom BLAST file database, adding user instructions, a change notice and
 * a platform check to the shared file-database setup. The instructions are built from the first
 * file entry's example name and the database host and path. Any presence change fires
 * LocalDatabaseManager's change listener.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseEntry;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.utilities.Utilities;

import unnamed.LocalDatabaseManager;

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

    @SuppressWarnings({"StringBufferReplaceableByString"})
    public String getDoItYourselfInstructions() {
        // Assumes the file database has at least one entry. An example name ending in .exe
        // switches the wording from unpacking the file to running it.
        String example = ((FileDatabaseEntry) fileDatabase.getFileEntries().get(0)).getExampleName();
        String ftpSite = LocalBlastEnvironment.getFileDatabase().getHost() + "/" + LocalBlastEnvironment.getFileDatabase().getPath();
        return
                "To use Custom BLAST, first download the NCBI BLAST file for your operating system from <a href=\"ftp://" + ftpSite + "\">"
                    + "ftp://" + ftpSite + "</a>. The correct file should look something like <b>" + example + "</b>.<br><br>  " +
                (example.endsWith(".exe") ? "Run the program to unpack " : "Unpack ")
                    + "the files to a directory "
                    + "of your choice. When you have done this, make sure that you have set the <b>New Database Location</b> " +
                "to your chosen directory.  Then click OK to begin using Custom BLAST.";
    }

    public void doWhenGeneiousGainsFocus() {
    }

    /**
     * The entry and its presence state are ignored; each notification fires the manager's change
     * listener.
     */
    public void presenceNotification(FileDatabaseEntry entry, boolean present) {
        LocalDatabaseManager.getChangeListener().objectChanged();
    }

    @Override
    public String verifyOptionsAreValid() {
        // 32-bit Solaris, judged by the JVM's sun.arch.data.model property, is rejected before the
        // superclass checks run.
        if(Utilities.getPlatform().isSolaris() && System.getProperty("sun.arch.data.model").equals("32")) {
            return "Custom BLAST is not supported for 32 bit Solaris";
        }
        return super.verifyOptionsAreValid();
    }
}
