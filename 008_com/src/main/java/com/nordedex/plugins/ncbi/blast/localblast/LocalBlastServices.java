/*
 * Groups the Custom BLAST services under one parent. It loads the local BLAST databases, builds
 * one program-wide service per BLAST program and one search service per database, and republishes
 * these child services whenever the database manager reports a change. initialize registers that
 * change listener and triggers it once. Each change clears and reloads the shared database list
 * under its lock, then reports the old child services removed and fresh ones added through the
 * service listener. Setup, and adding or removing databases, are handed to the database manager
 * and the local BLAST file database.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.HasDatabases;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastService;
import com.nordedex.plugins.ncbi.blast.BlastServices;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseLoader;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * A service that provides a user interface to a command line blast.  Requires that the command line utilities are downloaded
 * by the user.  Will manage local copies of the sequence databases.
 */
public class LocalBlastServices extends SequenceDatabaseSuperService implements HasDatabases, BlastServices {
    /**
     * Fetched once in the constructor. Every rebuild of child services pairs these programs with
     * the databases.
     */
    private final List<BlastProgram> programs;
    /**
     * Reloaded by the change listener and read by getDatabases and getChildServicesToAdd, so reads
     * and reloads lock on this list itself.
     */
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * Null until initialize runs. While it is null, removeAndAddChildServices does nothing.
     */
    private GeneiousServiceListener listener;

    static final String description = "A local copy of BLAST containing your databases";

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Filling the database list before super.initialize means the list is already loaded while
        // the base class initializes.
        createDatabases();
        super.initialize(listener);
        this.listener = listener;
        SimpleListener databaseChangeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                createAndAddServices();
            }
        };
        // From here on, every database change the manager reports reloads the databases and
        // republishes the child services.
        DatabaseManager.setDatabasesChangedListener(databaseChangeListener);
        //check if databases have changed in case this method is being run more than once.
        databaseChangeListener.objectChanged();
    }

    @Override
    public String getHelp() {
        return "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence." +
                "<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying " +
                "regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. <br><br>" +
                "BLAST was developed by the National Center for Biotechnology Information (NCBI)<br><br>";
    }

    public static String getSampleFolderName() {
        // For example, a home directory of /home/a on Unix gives /home/a/blast.
        return System.getProperty("user.home") + File.separator + "blast";
    }

    @Override
    public String getUniqueID() {
        return "Custom BLAST";
    }

    public String getName() {
        return "Custom BLAST";
    }

    public String getDescription() {
        return description;
    }

    public LocalBlastServices() {
        this.programs = BlastProgram.getPrograms();
    }

    public String getServiceTreeLabel(boolean enabled, boolean short_) {
        return getName();
    }

    protected FileDatabase getFileDatabase() {
        return LocalBlastFileDatabase.getInstance();
    }

    /**
     * Removes any child services found and then adds services for the currently known databases.
     */
    public void removeAndAddChildServices() {
        // Without a listener there is nowhere to report changes, so no child is removed or added.
        if(listener != null) {
            // Every current child is reported removed before the fresh list is reported added.
            for (GeneiousService child : getChildServices()) {
                listener.childServiceRemoved(child);
            }
            for (GeneiousService service : getChildServicesToAdd()) {
                listener.childServiceAdded(service);
            }
        }

    }

    /**
     * Example: program P1 searches nucleotide databases and P2 protein ones, with nucleotide
     * database N and protein database Q. P1 gets one service over [N] and P2 one over [Q]. The map
     * becomes N to [P1] and Q to [P2], adding two search services, four services in all.
     */
    protected List<GeneiousService> getChildServicesToAdd() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();
        Map<BlastDatabase, List<BlastProgram>> sequenceSearchServicesToAdd = new HashMap<BlastDatabase, List<BlastProgram>>();
        for (BlastProgram program : programs) {
            List<BlastDatabase> appropriateDatabases = new ArrayList<BlastDatabase>();
            // Locked so that createDatabases cannot clear or refill the list during this pass.
            synchronized (databases) {
                for (BlastDatabase blastDatabase : databases) {
                    if (blastDatabase.supportsSequenceType(program.databaseSequenceType)) {
                        appropriateDatabases.add(blastDatabase);
                        // This local shadows the programs field. It holds the programs for this
                        // one database and is created on its first match.
                        List<BlastProgram> programs = sequenceSearchServicesToAdd.get(blastDatabase);
                        if (programs == null) {
                            programs = new ArrayList<BlastProgram>();
                            sequenceSearchServicesToAdd.put(blastDatabase, programs);
                        }
                        programs.add(program);
                    }
                }
            }
            // A program with no matching database gets no service.
            if (!appropriateDatabases.isEmpty()) {
                BlastService service = createBlastService(program, appropriateDatabases);
                services.add(service);
            }
        }
        for (Map.Entry<BlastDatabase, List<BlastProgram>> entry : sequenceSearchServicesToAdd.entrySet()) {
            // Each database that matched at least one program gets exactly one search service,
            // listing all of those programs.
            services.add(new LocalBlastSequenceSearchService(entry.getKey(), entry.getValue(), implementation));
        }
        return services;
    }

    /**
     * One implementation, built with this parent, is shared by every child service created here.
     */
    private BlastImplementation implementation = new LocalBlastImplementation(this);

    /**
     * Key of the option that turns off file checking when a database is added from a FASTA file.
     */
    public static final String DO_NOT_VERIFY = "doNotVerify";

    protected BlastService createBlastService(BlastProgram program, List<BlastDatabase> appropriateDatabases) {
        return new LocalBlastService(program, appropriateDatabases, implementation);
    }

    private void createAndAddServices() {
        createDatabases();
        removeAndAddChildServices();
    }

    public void createDatabases() {
        synchronized(databases) {
            // Removing the list from itself empties it. If the file database is not fully set up,
            // no databases and so no child services remain.
            databases.removeAll(databases);
            if(!getFileDatabase().allSetUp()) {
                return;
            }
            List<BlastDatabase> allDatabases = DatabaseLoader.getDatabases();
            for (BlastDatabase database : allDatabases) {
                boolean alreadyPresent = false;
                for(BlastDatabase presentDb : databases) {
                    if(presentDb.databaseName.equals(database.databaseName)) {
                        alreadyPresent = true;
                    }
                }
                // A name already in the list gets a fixed suffix, so the two entries differ in
                // databaseName. The nice name and other fields are kept.
                if(alreadyPresent) {
                    database = new BlastDatabase(database.niceName, database.databaseName + "_Geneious_says_duplicate_DBNAME_#[0123456789]", database.isProtein, database.isNucleotide, database.description);
                }
                databases.add(database);
            }
        }
    }

    public List<BlastDatabase> getDatabases() {
        synchronized(databases) {
            // Returns a copy made under the lock, so callers can iterate it while a reload runs.
            return new ArrayList<BlastDatabase>(databases);
        }
    }

    public void setDatabases(List<BlastDatabase> databases) {
        // Databases come only from the database manager, so setting them directly is refused.
        throw new UnsupportedOperationException("You cannot set the databases of a local blast service in this way.");
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcon();
    }

    public boolean isProOnly() {
        return true;
    }

    public boolean isSetUp() {
        return getFileDatabase().allSetUp();
    }

    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(getFileDatabase());
    }

    public void applySetupOptions(Options options, ProgressListener progressListener) throws DatabaseServiceException {
        // Options of any other type are ignored without error.
        if(options instanceof LocalBlastSetupOptions) {
            ((LocalBlastSetupOptions)options).applyOptions(progressListener);
        }
    }

    public String getPath() {
        return LocalBlastFileDatabase.getInstance().getPath();
    }

    public void addDatabase(String niceName, String description, SequenceType type, ProgressListener callback) {
        DatabaseManager.addDatabase(niceName, description, type, callback, false);
    }

    public void removeDatabase(String databaseName, ProgressListener progressListener) throws DatabaseServiceException {
        BlastDatabase db = null;
        for(BlastDatabase database : databases) {
            // The given name must be a search service's unique ID, that is ID_PREFIX plus the
            // database name. If several databases match, the last one wins; if none match, nothing
            // happens.
            if(databaseName.equals(LocalBlastSequenceSearchService.ID_PREFIX + database.databaseName)) {
                db = database;
            }
        }
        if(db != null) {
            progressListener.setIndeterminateProgress();
            DatabaseManager.removeDatabase(db);
        }
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType queryType) {
        // Only nucleotide and protein query types can change databases. Any other type returns
        // false.
        return queryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || queryType == DatabaseService.SequenceSearchQueryType.PROTEIN;
    }

    public List<String> getDatabaseFileFormatExtensions() {
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType sequenceSearchQueryType) {
        return new AddDatabaseOptions();
    }

    public void addDatabase(File databaseFile, String databaseNiceName, Options options, ProgressListener progressListener, DatabaseService.SequenceSearchQueryType sequenceSearchQueryType) throws DatabaseServiceException {
        if(options instanceof AddDatabaseOptions) {
            // The option says not to verify, so its value is negated: ticking it gives verify
            // false.
            Boolean verify = !(Boolean)((AddDatabaseOptions)options).doNotVerify.getValue();
            // The message appears only when verify is on and the file exceeds 100,000,000 bytes.
            if(verify && databaseFile.length() > 100000000) {
                Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
            }
            ProgressFrame progress = new ProgressFrame("Creating Database", "", 500, false);
            SequenceType sequenceType;
            // Nucleotide maps to NUCLEOTIDE and protein to AMINO_ACID. Any other query type throws
            // before a database is created.
            if(sequenceSearchQueryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE) {
                sequenceType = SequenceType.NUCLEOTIDE;
            }
            else if(sequenceSearchQueryType == DatabaseService.SequenceSearchQueryType.PROTEIN) {
                sequenceType = SequenceType.AMINO_ACID;
            }
            else {
                throw new IllegalArgumentException("Unsupported expectedSequenceType");
            }

            DatabaseManager.addDatabase(databaseNiceName, databaseFile.getAbsolutePath(), sequenceType, progress, verify);
        }
        else {
            // Any other options object is rejected with a checked exception.
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
    }

    public void addDatabase(AnnotatedPluginDocument[] documents, String databaseNiceName, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        try {
            // IO and document-operation failures are both rewrapped as DatabaseServiceException,
            // carrying the same message.
            DatabaseManager.addDatabase(databaseNiceName, documents);
        } catch(IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private static class AddDatabaseOptions extends Options {
        /**
         * Defaults to false, so files are checked unless the user opts out.
         */
        Options.BooleanOption doNotVerify = addBooleanOption(DO_NOT_VERIFY, "Do not check file for duplicate names or invalid bases/residues (better performance)", false);

        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
        }
    }

}
