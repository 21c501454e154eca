/*
 * Offers BLAST searches against sequence databases stored on the local disk, with one child
 * service for each BLAST program that has at least one matching database. The constructor loads
 * every known program. initialize stores the listener and calls createDatabases, which scans a
 * data folder under the saved location. It then calls addChildServices, which pairs each program
 * with the protein or nucleotide databases it can search. setDatabaseLocation checks a new
 * location through a panel built on first use, and static helpers supply the platform-specific
 * download file name and sample folder used in the help text.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class LocalBlastServices extends BlastServices {

    /**
     * Null until initialize runs, so addChildServices checks it before announcing new children.
     */
    public GeneiousServiceListener serviceListener;
    /**
     * Built on first use by ensurePanel and not replaced afterwards.
     */
    private LocalBlastPanel panel;
    public GeneiousStringPreference databaseLocationPreference;

    @Override
    public void initialize(GeneiousServiceListener serviceListener) {
        // Must be stored before addChildServices so the new children can be reported to it.
        this.serviceListener = serviceListener;
        createDatabases();
        // When no databases are found, no child services are created, so no programs are offered.
        if (databases.size() != 0) {
            addChildServices();
        }
    }

    @Override
    public String getHelp() {
        // The .exe test below picks the wording: a Windows file is run to unpack it, while the
        // archives are unpacked directly.
        String filename = getDownloadFileName();
        return "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence.<br><br>" +
                "The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. <br><br>" +
                "BLAST was developed by the National Center for Biotechnology Information (NCBI)<br><br>" +
                "<h3>Setup Instructions</h3>To use Custom Blast, first download the NCBI BLAST files for your operating system from <a href=\"ftp://ftp.ncbi.nih.gov/blast/executables/LATEST\">the NCBI website</a>.  The correct file should look something like <b>" + filename + "</b>.<br><br>  " +
                (filename.endsWith(".exe") ? "Run the program to unpack " : "Unpack ") +
                "the files to a folder, click <i>\"Set database location\"</i> in the main custom blast panel, and choose the folder you have just created.";
    }


    public static String getDownloadFileName() {
        String fileName = "";
        String[] OSs = {"linux", "win32", "win64"};
        String[] arches = {"ia32", "x64"};

        // The bit width comes from the running JVM's data model, not from the operating system;
        // for example, a 64-bit JVM on Windows gives the fixed prefix followed by x64-win64.exe.
        boolean is64Bit = System.getProperty("sun.arch.data.model").equals("64");
        final String pre = "blast-2.2.15-";
        // Any platform not listed leaves the name empty.
        switch(Utils.getPlatform()) {
            case MAC:
                fileName = pre+"universal-macosx.tar.gz";
                break;
            case WINDOWS:
                fileName = pre+(is64Bit ? "x64-win64.exe" : "ia32-win32.exe");
                break;
            case LINUX:
                fileName = pre+(is64Bit ? "x64" : "ia32")+"-linux.tar.gz";
                break;
        }

        return fileName;
    }

    public static String getSampleFolderName() {
        switch(Utils.getPlatform()) {
            case MAC:
                return "/Users/Documents/blast";
            case WINDOWS:
                return "C:\\blast";
            case LINUX:
                return "~/blast";
        }
        // Reached for any other platform, which falls back to the Windows sample path.
        return "C:\\blast";
    }

    @Override
    public String getUniqueID() {
        // The ID is the display name, so renaming the service also changes its identity.
        return getName();
    }

    @Override
    public String getName() {
        return getStaticName();
    }

    public static String getStaticName() {
        return "Custom BLAST";
    }

    @Override
    public String getDescription() {
        return "A local copy of BLAST containing your databases";
    }

    public LocalBlastServices (GeneiousStringPreference databaseLocationPreference) {
        this.databaseLocationPreference = databaseLocationPreference;
        // Every program is offered here; which ones become children depends on the databases found
        // later.
        services = BlastProgram.getAllPrograms();
    }

    @Override
    public String getServiceTreeLabel(boolean hasResults, boolean isSelectedOrActive) {
        return getName();
    }

    @Override
    public void addChildServices() {
        // Children announced earlier are withdrawn first, so calling this again after a rescan
        // replaces them rather than duplicating them.
        for(BlastService service : (List<BlastService>) programs) {
            serviceListener.childServiceRemoved(service);
        }
        programs.clear();
        for (final BlastProgram program : (List<BlastProgram>) services) {
            List<BlastDatabase> filteredDatabases = new ArrayList<BlastDatabase>();
            for (BlastDatabase database : (List<BlastDatabase>) databases) {
                boolean isApplicable;
                // Protein programs take only protein databases and all others take only nucleotide
                // ones; a database marked as both would appear under both kinds.
                if (program.isProteinDatabase) {
                    isApplicable = database.isProtein;
                } else {
                    isApplicable = database.isNucleotide;
                }
                if (isApplicable) {
                    filteredDatabases.add(database);
                }
            }
            // A program with no applicable database gets no child service.
            if (!filteredDatabases.isEmpty()) {
                BlastService service = createChildService(program, filteredDatabases);
                programs.add(service);
                if (serviceListener != null) {   // Not set until initialize() has been called.
                    serviceListener.childServiceAdded(service);
                }
            }
        }
    }

    /**
     * Synchronized so that one caller at a time does the null check and the creation; the panel is
     * constructed inside a Runnable passed to Utils.invokeNowOrWait.
     */
    private synchronized void ensurePanel() {
        if(panel == null) {
            Utils.invokeNowOrWait(new Runnable() {
                @Override
                public void run() {
                    panel = new LocalBlastPanel(LocalBlastServices.this);
                }
            });
        }
    }
    public JPanel getPanel() {
        ensurePanel();
        return panel;
    }

    public void setDatabaseLocation(String location) {
        // An empty location is ignored without error.
        if(location.equals("")) return;
        if(panel == null) {
            ensurePanel();
        }
        // checkLocalDirectory returns the location to use, or null when it is not acceptable, and
        // null is turned into an IllegalArgumentException.
        String newLoc = panel.checkLocalDirectory(location);
        if (newLoc != null) {
            panel.setLocalLocation(newLoc);
            panel.updateButtonStates();
        } else {
            throw new IllegalArgumentException("Not a valid database location");
        }
    }

    /**
     * Called once for each program that has matching databases, with the filtered list for that
     * program.
     */
    public BlastService createChildService(BlastProgram program, List filteredDatabases) {
        return new LocalBlastService(program, filteredDatabases);
    }

    @Override
    public void createDatabases() {
        // Clears the results of any earlier scan so repeated scans don't pile up entries.
        databases.removeAll(databases);
        String protFileExt = ".aa.pin";
        String nucFileExt = ".nt.nin";
        // The location comes from the LOCAL_LOCATION key in the user preference node of the
        // LocalBlast class's package, with a "data" folder appended; if the key is unset or the
        // folder is missing, the method returns and leaves the list empty.
        File blastdbDir = new File(Preferences.userNodeForPackage(LocalBlast.class).get("LOCAL_LOCATION","") + File.separator + "data");
        if(!blastdbDir.isDirectory()) {
            return;
        }
        for(String name : blastdbDir.list()) {
            File blastdb = new File(blastdbDir + File.separator + name);
            // Subfolder entries keep their name unchanged, and a folder holding both index files
            // yields two databases of the same name, one protein and one nucleotide.
            if(blastdb.isDirectory()) {
                // A sub folder holding the database files named after it
                File protdb = new File(blastdb.getPath() + File.separator + name + protFileExt);
                File nucdb = new File(blastdb.getPath() + File.separator + name + nucFileExt);
                if(protdb.exists()) {
                    databases.add(new BlastDatabase(name, name, true, false, name + " db"));
                }
                if(nucdb.exists()) {
                    databases.add(new BlastDatabase(name, name, false, true, name + " db"));
                }
                continue;
            }
            // Both extensions are seven characters long, so one offset serves both tests, and the
            // match ignores case. For example, "swiss_prot.aa.pin" has length 17, which gives
            // offset 10 and the protein database "swiss prot", with underscores turned into
            // spaces.
            int ind = name.length() - protFileExt.length();
            if(ind >= 0) {
                if(name.substring(ind).equalsIgnoreCase(protFileExt)) {
                    String dbName = name.substring(0, ind).replace("_", " ");
                    databases.add(new BlastDatabase(dbName, dbName, true, false, dbName + " db"));
                }
                if(name.substring(ind).equalsIgnoreCase(nucFileExt)) {
                    String dbName = name.substring(0, ind).replace("_", " ");
                    databases.add(new BlastDatabase(dbName, dbName, false, true, dbName + " db"));
                }
            }
        }
    }

    /**
     * Writes to the preference object passed to the constructor.
     */
    public void saveDatabaseLocation(String destination) {
        databaseLocationPreference.setCurrentValue(destination);
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNCBIIcons();
    }

    /**
     * Always true.
     */
    public boolean isProOnly() {
        return true;
    }
}
