/*
 * Publishes a locally installed BLAST as a database service whose child services are built by the
 * name provider from the current databases and programs. DatabaseManager change events call
 * refreshAndUpdate, which reloads the list from DatabaseListLoader and then adds or removes child
 * services through the listener stored by initialize. Reloading, copying, and the add and remove
 * methods all hold the lock on the database list, so a reload never interleaves with them.
 * Applying setup options installs the chosen configuration and, on macOS for setups that are not
 * automatic, strips the quarantine attribute from the BLAST executables.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseProvider;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastServiceNameProvider;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseListLoader;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;
import com.nordedex.plugins.ncbi.blast.DatabaseNamer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class LocalBlastServices extends SequenceDatabaseSuperService implements com.nordedex.geneious.plugins.c, BlastDatabaseProvider {
    /**
     * Fixed at construction from BlastProgram.getPrograms() and passed with the databases to the
     * name provider whenever child services are built.
     */
    private final List<BlastProgram> programs;    
    /**
     * Current databases; also the lock object for refresh, copy, add and remove, so those never
     * see a half-rebuilt list.
     */
    private final List<BlastDatabase> databases = new ArrayList<>();
    /**
     * Null until initialize stores it; while null, updateChildServices does nothing.
     */
    private GeneiousServiceListener serviceListener;

    public static final String SERVICE_NAME = "Custom BLAST";
    static final String SERVICE_DESCRIPTION = "A local copy of BLAST containing your databases";

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Databases are loaded before the superclass initialization runs, and the listener is
        // stored only afterwards, so child services are first synced by the explicit objectChanged
        // call below.
        refreshDatabases();
        super.initialize(listener);

        serviceListener = listener;

        // Each database change reloads the list first, then syncs child services against the
        // reloaded list.
        SimpleListener databaseListener = this::refreshAndUpdate;
        DatabaseManager.addDatabaseChangeListener(databaseListener);

        // Make sure the initial databases are showed
        databaseListener.objectChanged();
    }

    public String getHelp() {
        return "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence." +
                "<br><br>" +
                "The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying " +
                "regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. " +
                "<br><br>" +
                "BLAST was developed by the National Center for Biotechnology Information (NCBI)" + "<br><br>";

    }

    /**
     * E.g. a user.home of /home/user gives /home/user/blast on Unix-like systems.
     */
    public static String getDefaultDirectory() {
        return System.getProperty("user.home") + File.separator + "blast";
    }

    @Override
    public String getUniqueID() {
        return SERVICE_NAME;
    }

    @Override
    public String getName() {
        return SERVICE_NAME;
    }

    @Override
    public String getDescription() {
        return SERVICE_DESCRIPTION;
    }

    public LocalBlastServices() {
        programs = BlastProgram.getPrograms();
    }

    public String getServiceTreeLabel(boolean multiServiceType, boolean containsOnlyLocalServices) {
        return getName();
    }

    /**
     * Returns the shared store instance; isSetUp, refreshDatabases and the setup options all
     * consult this same object.
     */
    protected com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b getFileDatabase() {
        return BlastDatabaseStore.getInstance();
    }

    public void updateChildServices() {
        // Adds a child service for each new database and removes those whose databases are gone
        if (serviceListener != null) {
            // Starts with every current child keyed by unique ID; any ID still in the map after
            // matching the freshly created services is stale.
            Map<String, GeneiousService> toRemove = new LinkedHashMap<>();
            for (GeneiousService child : getChildServices()) {
                toRemove.put(child.getUniqueID(), child);
            }

            for (GeneiousService service : nameProvider.createServices(databases, programs)) {
                // Example: children A and B, new services A and C. C is announced as added, A is
                // kept by dropping it from the map, and B is left over and announced as removed.
                if(toRemove.get(service.getUniqueID()) == null) {
                    serviceListener.childServiceAdded(service);
                }
                else {
                    toRemove.remove(service.getUniqueID());
                }
            }

            for (GeneiousService service : toRemove.values()) {
                serviceListener.childServiceRemoved(service);
            }
        }
    }

    /**
     * This field initializer runs before the constructor body and hands this service to the
     * retriever, which builds child services and supplies the naming that removeDatabase matches
     * IDs against.
     */
    private final BlastServiceNameProvider nameProvider = new LocalBlastRetriever(this);
    /**
     * Options key for the verify checkbox in AddDatabaseOptions.
     */
    private static final String verifyKey = "verify";

    private void refreshAndUpdate() {
        refreshDatabases();
        updateChildServices();
    }

    @Override
    public void refreshDatabases() {
        synchronized (databases) {
            List<BlastDatabase> blastDatabases;
            // A load failure returns before the clear, so the previous list stays in place.
            try {
                blastDatabases = DatabaseListLoader.loadDatabases();
            } catch (DatabaseServiceException e) {
                return;
            }
            // Cleared before the setup check, so an installation that is not set up leaves the
            // list empty rather than stale.
            databases.clear();
            if(!getFileDatabase().f()) {
                // Custom BLAST is not set up
                return;
            }
            for (BlastDatabase toAdd : blastDatabases) {
                // Duplicates are detected only by databaseName and only against entries already
                // added in this pass.
                boolean isDuplicate = false;
                for (BlastDatabase blastDatabase : databases) {
                    if (blastDatabase.databaseName.equals(toAdd.databaseName)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (isDuplicate){
                    // The later occurrence keeps its niceName and flags but gets a fixed suffix on
                    // databaseName. E.g. two loaded entries both named nt leave the first as nt
                    // and give the second a different name.
                    toAdd = new BlastDatabase(
                                    toAdd.niceName,
                                    toAdd.databaseName + "_Geneious_says_duplicate_DBNAME_#[0123456789]",
                                    toAdd.isProtein, toAdd.isNucleotide, toAdd.description);
                }
                databases.add(toAdd);
            }
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        synchronized (databases) {
            // Returns a copy taken under the lock, so callers can iterate while a refresh rebuilds
            // the list.
            return new ArrayList<>(databases);
        }
    }

    @Override
    public void setDatabases(List<BlastDatabase> tempDatabases) {
        // The list is only rebuilt from DatabaseListLoader, so assignment from outside is
        // rejected.
        throw new UnsupportedOperationException("You cannot set the databases of a local blast service in this way.");
    }

    public Icons getIcons() {
        return NCBIPlugin.loadIcons();
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Reports the same store check that refreshDatabases uses to decide whether to keep any
     * databases.
     */
    public boolean isSetUp() {
        com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b fileDatabase = getFileDatabase();
        return fileDatabase.f();
    }

    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(getFileDatabase());
    }

    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // The platform is checked before any options are applied.
        if (!LocalBlastSetup.isSupportedPlatform()) {
            throw new DatabaseServiceException("Custom BLAST is not supported on this platform", false);
        }
        if (setupOptions instanceof LocalBlastSetupOptions) {
            ((LocalBlastSetupOptions)setupOptions).applyOptions(progressListener);

            // Quarantine removal runs only for setups that are not automatic, and only after
            // applyOptions has finished.
            boolean verifySetup = !((LocalBlastSetupOptions)setupOptions).isAutomaticSetup();
            if (verifySetup) {
                removeQuarantineFlags((LocalBlastSetupOptions)setupOptions);
            }
        }
    }

    private void removeQuarantineFlags(LocalBlastSetupOptions setupOptions) throws DatabaseServiceException {
        // On any platform other than macOS this method does nothing.
        if (SystemUtilities.isMac()) {
            boolean flagError = false;
            StringBuilder errorMessages = new StringBuilder();
            // Executables are expected in a bin folder under the chosen directory. A missing
            // folder, a non-directory, or an unreadable listing each raise their own message.
            File binFolder = new File(setupOptions.getDirectoryPath() + File.separator + "bin");
            if (!FileUtilities.exists(binFolder)) {
                throw new DatabaseServiceException("No BLAST files found in the directory selected", false);
            }
            if (!binFolder.isDirectory()) {
                throw new DatabaseServiceException("The selected directory does not contain a `bin` directory", false);
            }
            File[] files = binFolder.listFiles();
            if (files == null) {
                throw new DatabaseServiceException("The selected directory doesn't contain executables in `bin`", false);
            }
            for (File file : files) {
                Process removeQuarantineFlag;
                try {
                    // Runs xattr with bin as its working directory on each entry by name,
                    // recursively deleting the com.apple.quarantine attribute, and waits up to two
                    // seconds.
                    removeQuarantineFlag = Runtime.getRuntime().exec(
                            new String[] {"xattr", "-r", "-d", "com.apple.quarantine", file.getName()}, 
                            null,
                            binFolder);
                    removeQuarantineFlag.waitFor(2, TimeUnit.SECONDS);
                } catch (IOException | InterruptedException e) {
                    throw new DatabaseServiceException(String.format("An error occurred when running xattr: %s", e.getMessage()), false);
                }
                // A nonzero exit records the file name and its stderr text, e.g. "blastn:
                // message". The loop then moves to the next file, so all failures are reported
                // together in one exception.
                if (removeQuarantineFlag.exitValue() != 0) {
                    flagError = true;
                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(removeQuarantineFlag.getErrorStream()));
                    String error = errorReader.lines().collect(Collectors.joining());
                    errorMessages.append(file.getName()).append(":").append(" ").append(error).append("\n");
                }
            }
            if (flagError) {
                throw new DatabaseServiceException(String.format("xattr could not remove the quarantine flag from these files: \n%s", errorMessages), false);
            }
        }
    }

    public String getDatabasePath() {
        return BlastDatabaseStore.getInstance().c();
    }

    public void createDatabase(String databaseName, String databasePath, SequenceType sequenceType, ProgressListener progressListener) throws DatabaseServiceException {
        // Delegates with verification off; the final false argument is the verify flag.
        DatabaseManager.createDatabaseFromFile(databaseName, databasePath, sequenceType, progressListener, false);
    }

    public void removeDatabase(final String databaseId, ProgressListener progressListener) throws DatabaseServiceException {
        synchronized (databases) {
            // Compares the given ID with the unique ID that DatabaseNamer derives through the name
            // provider for each database; an unknown ID does nothing and reports no error.
            BlastDatabase toRemove = databases.stream().filter(database -> databaseId.equals(DatabaseNamer.getUniqueId(nameProvider, database))).findAny().orElse(null);
            if(toRemove != null) {
                progressListener.setIndeterminateProgress();
                try {
                    DatabaseManager.removeDatabase(toRemove);
                } catch (DocumentOperationException e) {
                    // Wraps the manager's failure in the service exception type, keeping its
                    // message.
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }
        }
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType sequenceType) {
        // Only nucleotide and protein, the two query types that addDatabase can map to a
        // SequenceType.
        return sequenceType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || sequenceType == DatabaseService.SequenceSearchQueryType.PROTEIN;
    }

    public List<String> getDatabaseFileFormatExtensions() {
        // Accepted FASTA extensions, each with its leading dot.
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType sequenceType) {
        return new AddDatabaseOptions();
    }

    public void addDatabase(File fastaFile, String databaseName, Options databaseOptions, ProgressListener progressListener, DatabaseService.SequenceSearchQueryType expectedSequenceType) throws DatabaseServiceException {
        // Unlike the document variant, this variant rejects an options object of any other type
        // outright.
        if (!(databaseOptions instanceof AddDatabaseOptions)) {
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }

        Boolean verify = ((AddDatabaseOptions)databaseOptions).verifyOption.getValue();

        // 1e8 bytes is 100,000,000. A larger file with verification requested shows an
        // informational dialog before creation starts.
        if (verify && fastaFile.length() > 1e8) {
            Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
        }

        progressListener.setMessage("Creating database...");
        progressListener.setIndeterminateProgress();

        SequenceType sequenceType;
        // Query types other than nucleotide and protein throw after the progress message has
        // already been set.
        if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE) {
            sequenceType = SequenceType.NUCLEOTIDE;
        }
        else if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.PROTEIN) {
            sequenceType = SequenceType.AMINO_ACID;
        }
        else {
            throw new IllegalArgumentException("Unsupported expectedSequenceType");
        }
        // The lock keeps database creation from interleaving with a refresh or a removal.
        synchronized (databases) {
            DatabaseManager.createDatabaseFromFile(databaseName, fastaFile.getAbsolutePath(),
                sequenceType, progressListener, verify);
        }
    }

    public void addDatabase(AnnotatedPluginDocument[] documentsToAddToDatabase, String databaseName, Options databaseOptions, ProgressListener progressListener) throws DatabaseServiceException {
        Boolean verify = false;
        // Any other options object, including null, leaves verification off.
        if(databaseOptions instanceof AddDatabaseOptions) {
            verify = ((AddDatabaseOptions)databaseOptions).verifyOption.getValue();
        }

        try {
            progressListener.setMessage("Creating database...");
            progressListener.setIndeterminateProgress();
            synchronized (databases) {
                DatabaseManager.createDatabaseFromDocuments(databaseName, documentsToAddToDatabase, progressListener, verify);
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * A single checkbox, on by default, whose value becomes the verify flag passed to
     * DatabaseManager.
     */
    private static class AddDatabaseOptions extends Options {
        Options.BooleanOption verifyOption;

        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
            verifyOption = addBooleanOption(verifyKey, "Check file for duplicate names or invalid bases/residues (slower)", true);
        }
    }

    protected void _shutdown() {
        // Store shutdown is skipped on platforms where setup is unsupported.
        if(LocalBlastSetup.isSupportedPlatform()){
            BlastDatabaseStore.getInstance().g();
        }
    }
}
