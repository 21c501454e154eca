/*
 * Exposes a local BLAST installation as a sequence database service whose searchable databases are
 * found by the database loader and shown as child services. Initialization loads the database
 * list, stores the service listener and registers a change listener, so each later database change
 * reloads the list and diffs child services against it. The shared `databases` list is guarded by
 * its own monitor in every method that reads or changes it. Setup checks the platform and, for a
 * manual install on macOS, strips quarantine attributes from the BLAST executables before use.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.CustomServiceProvider;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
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
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseSource;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastServiceWatcher;
import com.nordedex.plugins.ncbi.blast.DatabaseIdentifiers;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseLoader;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;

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

/**
 * Acts both as the service tree node and as the BLAST database source that the child services
 * query.
 */
public class LocalBlastServices extends SequenceDatabaseSuperService implements CustomServiceProvider, BlastDatabaseSource {

    /**
     * Fixed at construction and paired with every database when child services are built.
     */
    private final List<BlastProgram> blastPrograms;
    /**
     * Current database list, rebuilt by loadDatabases; use it only while holding its monitor.
     */
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * Null until initialize runs, and updateChildServices does nothing while it is null.
     */
    private GeneiousServiceListener serviceListener;

    public static final String SERVICE_NAME = "Custom BLAST";
    static final String SERVICE_DESCRIPTION = "A local copy of BLAST containing your databases";

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Loading before super.initialize gives the superclass a populated list to work with
        // during initialization.
        loadDatabases();
        super.initialize(listener);
        serviceListener = listener;
        // The same listener is registered for later changes and invoked once right away, so child
        // services are created now instead of waiting for the first change.
        SimpleListener databaseListener = this::onDatabasesChanged;
        DatabaseManager.addDatabasesChangedListener(databaseListener);
        databaseListener.objectChanged();
    }

    @Override
    public String getHelp() {
        return
        "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br> Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence.<br><br>"
                +
        "The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. <br><br>"
                +
        "BLAST was developed by the National Center for Biotechnology Information (NCBI)<br><br>";
    }

    /**
     * Resolves to a "blast" folder in the user's home directory, for example /home/ann/blast on
     * Linux.
     */
    public static String getBlastDirectory() { return System.getProperty("user.home") + File.separator + "blast";}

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
        this.blastPrograms = BlastProgram.getPrograms();
    }

    @Override
    public String getServiceTreeLabel(boolean lastRetrieveSucceeded, boolean consultRemoteService) {
        return getName();
    }

    @Override
    protected FileDatabase getFileDatabase() {
        return LocalBlast.getInstance();
    }

    @Override
    public void updateChildServices() {
        if (serviceListener != null) {
            // Records the current children by unique ID; entries still left after the next loop
            // are stale.
            Map<String, GeneiousService> databaseNameToService = new LinkedHashMap<>();

            for (GeneiousService childService : getChildServices()) {
                databaseNameToService.put(childService.getUniqueID(), childService);
            }

            // Example: current children {A, B} and fresh services {B, C}: C is announced as added,
            // B is kept and dropped from the map, and A is left over and then removed.
            for (GeneiousService service : ChildServiceFactory.createServices(databases, blastPrograms)) {
                if(databaseNameToService.get(service.getUniqueID()) == null) {
                    serviceListener.childServiceAdded(service);
                } else {
                    databaseNameToService.remove(service.getUniqueID());
                }
            }

            //Any services remaining in the map do not represent up to date databases
            for (GeneiousService serviceToBeRemoved : databaseNameToService.values()) {
                serviceListener.childServiceRemoved(serviceToBeRemoved);
            }
        }
    }

    /**
     * Supplies the context DatabaseIdentifiers needs to compute the IDs that removeDatabase
     * matches against.
     */
    private final BlastServiceWatcher databaseWatcher = new LocalBlastWatcher(this);

    private void onDatabasesChanged() {
        loadDatabases();
        updateChildServices();
    }

    @Override
    public void loadDatabases() {
        // Holding the monitor keeps readers from seeing a list that has been cleared but not yet
        // refilled.
        synchronized (databases) {
            List<BlastDatabase> newDbs;
            try {
                newDbs = DatabaseLoader.loadDatabases();
            } catch (DatabaseServiceException e) {
                // When loading fails, the previous list is left untouched.
                return;
            }
            databases.clear();
            // The clear comes first, so an installation that is not set up leaves the list empty
            // rather than stale.
            if(!getFileDatabase().isSetUp()) {
                return;
            }
            for (BlastDatabase newDb : newDbs) {

                // Only databases already added in this pass are compared, so the first one with a
                // given name keeps it unchanged.
                boolean containsSameDbName = false;
                for (BlastDatabase existingDb : databases) {
                    if (existingDb.databaseName.equals(newDb.databaseName)) {
                        containsSameDbName = true;
                        break;
                    }
                }
                if (containsSameDbName) {
                    // Any later database with the same name gets a renamed copy with the suffix
                    // appended, keeping its other fields.
                    newDb = new BlastDatabase(newDb.niceName,
                            newDb.databaseName + "_Geneious_says_duplicate_DBNAME_#" + "[0123456789]",
                            newDb.isProtein,
                            newDb.isNucleotide,
                            newDb.description);
                }

                databases.add(newDb);
            }
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        synchronized (databases) {
            // Callers get a snapshot, so they can iterate it without holding the lock.
            return new ArrayList<BlastDatabase>(databases);
        }
    }

    @Override
    public void setDatabases(List<BlastDatabase> databases) {
        // The list can only change through the loader and DatabaseManager, never from outside.
        throw new UnsupportedOperationException("You cannot set the databases of a local blast service in this way.");
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public boolean isSetUp() {
        return getFileDatabase().isSetUp();
    }

    @Override
    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(getFileDatabase());
    }

    @Override
    public void applySetupOptions(Options options, ProgressListener progressListener) throws DatabaseServiceException {
        // Rejected before any options are applied, so nothing is written on unsupported platforms.
        if (!PlatformSupport.isSupported()) {
            throw new DatabaseServiceException("Custom BLAST is not supported on this platform", false);
        }
        if(options instanceof LocalBlastSetupOptions) {
            LocalBlastSetupOptions makeBlastDbOptions = (LocalBlastSetupOptions) options;
            makeBlastDbOptions.applyOptions(progressListener);

            // Only a directory the user set up by hand gets quarantine attributes removed.
            if (!makeBlastDbOptions.isAutomaticSetup()) {
                removeQuarantineFlags(makeBlastDbOptions);
            }
        }
    }

    private void removeQuarantineFlags(LocalBlastSetupOptions setupOptions) throws DatabaseServiceException {
        // On other systems this does nothing and returns normally.
        if (SystemUtilities.isMac()) {
            boolean didShowError = false;
            StringBuilder errorBuilder = new StringBuilder();
            File binDirectory = new File(setupOptions.getDirectoryPath() + File.separator + "bin");
            // These checks run in order: a missing bin, then a bin that is not a directory, then a
            // listing that returns null.
            if (!binDirectory.exists()) {
                throw new DatabaseServiceException("No BLAST files found in the directory selected", false);
            }
            if (!binDirectory.isDirectory()) {
                throw new DatabaseServiceException("The selected directory does not contain a `bin` directory", false);
            }
            File[] binFiles = binDirectory.listFiles();
            if (binFiles == null) {
                throw new DatabaseServiceException("The selected directory doesn't contain executables in `bin`", false);
            }
            for (File file : binFiles) {
                try {
                    // The file name is relative, which works because the process runs with bin as
                    // its working directory.
                    Process process = Runtime.getRuntime().exec(new String[]{"xattr",  "-r", "-d", "com.apple.quarantine", file.getName()}, null, binDirectory);
                    // Waits at most two seconds per file before reading the exit code.
                    process.waitFor(2, TimeUnit.SECONDS);

                    if (process.exitValue() != 0) {
                        didShowError = true;
                        // The error output is joined with no separators and kept, labelled by file
                        // name, so one message can report every failure.
                        String errorOut = new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().collect(Collectors.joining());
                        errorBuilder.append(file.getName()).append(":")
                                .append(" ")
                                .append(errorOut)
                                .append("\n");
                    }
                } catch (IOException | InterruptedException e) {
                    throw new DatabaseServiceException(String.format("An error occurred when running xattr: %s", e.getMessage()), false);
                }
            }
            // Reports all failing files together after every file has been tried.
            if (didShowError) {
                throw new DatabaseServiceException(String.format("xattr could not remove the quarantine flag from these files: \n%s", errorBuilder), false);
            }
        }
    }
    
    @Override
    public String getDataLocation() {
        return LocalBlast.getInstance().getLocation();
    }


    @Override
    public void createDatabase(String name, String path, SequenceType sequenceType, ProgressListener progressListener) throws DatabaseServiceException {
        DatabaseManager.createDatabase(name, path, sequenceType, progressListener, false);
    }

    @Override
    public void removeDatabase(String sequenceDatabaseID, ProgressListener progressListener) throws DatabaseServiceException {

        synchronized (databases) {
            // A database is found by comparing the caller's ID with each database's computed ID;
            // if none matches, nothing is deleted and no error is raised.
            BlastDatabase selectedDb = databases.stream().filter(
                    db -> sequenceDatabaseID.equals(DatabaseIdentifiers.getDatabaseId(databaseWatcher, db))
            ).findAny().orElse(null);

            if (selectedDb != null) {
                progressListener.setIndeterminateProgress();
                try {
                    DatabaseManager.deleteDatabase(selectedDb);
                } catch (DocumentOperationException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), false);
                }
            }
        }
    }

    @Override
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType type) {
        // Only nucleotide and protein queries can add or remove databases.
        return  type == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || type == DatabaseService.SequenceSearchQueryType.PROTEIN;
    }

    @Override
    public List<String> getDatabaseFileFormatExtensions() {
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    @Override
    
    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType expectedSequenceType) {
        return new AddDatabaseOptions();
    }

    @Override
    public void addDatabase(File file, String name, Options options, ProgressListener progressListener,
                            DatabaseService.SequenceSearchQueryType expectedSequenceType) throws DatabaseServiceException {

        // The verify flag is read from this options class, so any other options type is rejected
        // at once.
        if(!(options instanceof AddDatabaseOptions)) {
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
        Boolean shouldVerify = (Boolean)((AddDatabaseOptions)options).verifyOption.getValue();
        if(shouldVerify) {
            // Files over 100,000,000 bytes only trigger a warning dialog, and the flag is passed
            // on unchanged.
            if (file.length() > 100000000) {
                Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
            }
        }

        progressListener.setMessage("Creating database...");
        progressListener.setIndeterminateProgress();

        SequenceType type;
        // Maps the query type to a sequence type, and any other query type raises
        // IllegalArgumentException.
        if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE) {
            type = SequenceType.NUCLEOTIDE;
        } else if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.PROTEIN) {
            type = SequenceType.AMINO_ACID;
        } else {
            throw new IllegalArgumentException("Unsupported expectedSequenceType");
        }
        // Holds the list lock so the build does not overlap a reload or removal.
        synchronized (databases) {
            DatabaseManager.createDatabase(name, file.getAbsolutePath(), type, progressListener, shouldVerify);
        }
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] documents, String name, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        // Without AddDatabaseOptions, verification defaults to off instead of failing as the file
        // variant does.
        Boolean shouldVerify = false;
        if(options instanceof AddDatabaseOptions) {
            shouldVerify = (Boolean)((AddDatabaseOptions)options).verifyOption.getValue();
        }

        try {
            progressListener.setMessage("Creating database...");
            progressListener.setIndeterminateProgress();
            synchronized (databases) {
                DatabaseManager.createDatabaseFromDocuments(name, documents, progressListener, shouldVerify);
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

    }

    /**
     * Single checkbox that is on by default and decides whether DatabaseManager verifies the
     * input.
     */
    private static class AddDatabaseOptions extends Options {

        private static final String VERIFY_OPTION_KEY = "verify";

        Options.BooleanOption verifyOption = addBooleanOption(VERIFY_OPTION_KEY, "Check file for duplicate names or invalid bases/residues (slower)", true);

        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
        }
    }

    @Override
    protected void _shutdown() {
        // Only a supported platform has a LocalBlast instance to shut down.
        if (PlatformSupport.isSupported()) {
            LocalBlast.getInstance().shutdown();
        }
    }
}
