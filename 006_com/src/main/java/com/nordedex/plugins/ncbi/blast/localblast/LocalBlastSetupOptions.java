/*
 * Setup options for the Custom BLAST file database. It gives manual-install instructions built
 * from the first required file's name and the download address, and forwards each file presence
 * change to the BLAST database change listener. It rejects 32-bit Solaris before running the base
 * class's validation.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.utilities.Utils;

import unnamed.BlastDatabases;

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
        // Takes the first file of the database; LocalBlastDatabase registers exactly one, a
        // BlastInstallFile.
        String name = fileDatabase.list().get(0).getFilename();
        String address = LocalBlastDatabase.getInstance().getBlastDomain() + "/" + LocalBlastDatabase.getInstance().getBlastPath();
        // A name ending in ".exe" makes the text say "Run the program to unpack"; any other name
        // gives "Unpack".
        return "To use Custom BLAST, first download the NCBI BLAST file for your operating system from " +
                "<a href=\"ftp://" + address + "\">ftp://" + address + "</a>. " +
                "The correct file should look something like <b>" + name +
                "</b>.<br><br>  " + (name.endsWith(".exe") ? "Run the program to unpack " : "Unpack ") + "the files to a directory " +
                "of your choice. When you have done this, make sure that you have set the <b>New Database Location</b> " +
                "to your chosen directory.  Then click OK to begin using Custom BLAST.";
    }

    public void doWhenGeneiousGainsFocus() {
    }

    public void presenceNotification(FileDatabaseFile fileDatabaseFile, boolean isPresent) {
        // The listener installed by LocalBlastServices.initialize reloads databases and rebuilds
        // child services when a file appears or disappears.
        BlastDatabases.getChangeListener().objectChanged();
    }

    @Override
    public String verifyOptionsAreValid() {
        // The JVM data model, not the OS, decides 32-bit here; any other case is left to the base
        // check.
        if(Utils.getPlatform().isSolaris() && System.getProperty("sun.arch.data.model").equals("32")) {
            return "Custom BLAST is not supported for 32 bit Solaris";
        }
        return super.verifyOptionsAreValid();
    }

}
