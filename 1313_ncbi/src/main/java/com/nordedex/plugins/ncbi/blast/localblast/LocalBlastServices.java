/*
 * Presents a local BLAST installation as a service node whose children are built from the
 * installed databases and the BLAST programs. refresh reloads the database list from
 * BlastDatabaseLoader into a list guarded by its own lock. updateChildServices then compares the
 * children that LocalBlastFileManager derives from that list with the current ones, reporting
 * additions and removals to the listener. initialize must run before any child is reported, since
 * it stores that listener and registers with DatabaseManager a listener that repeats both steps.
 * Adding and removing databases is forwarded to DatabaseManager.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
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
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseGroup;
import com.nordedex.plugins.ncbi.blast.BlastFileManager;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastUtils;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseLoader;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class LocalBlastServices extends SequenceDatabaseSuperService implements com.nordedex.geneious.plugins.CustomBlastService, BlastDatabaseGroup {

    /**
     * Fixed at construction from BlastProgram.getPrograms() and passed, with the databases, to the
     * child-service builder.
     */
    private final List<BlastProgram> programs;
    /**
     * Also serves as the lock for refresh and getDatabases; it is refilled in place, never
     * replaced.
     */
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * Null until initialize, and while null updateChildServices does nothing.
     */
    private GeneiousServiceListener serviceListener;
    public static final String NAME = "Custom BLAST";
    static final String DESCRIPTION = "A local copy of BLAST containing your databases";

    @Override
    public void initialize(GeneiousServiceListener geneiousServiceListener) {
        // Databases are loaded before the superclass initializes, and the listener is stored only
        // afterwards.
        refresh();
        super.initialize(geneiousServiceListener);
        serviceListener = geneiousServiceListener;
        SimpleListener databasesChangedListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                refreshAll();
            }
        };
        DatabaseManager.addDatabasesChangedListener(databasesChangedListener);
        // Fired once straight away so that databases already on disk are reloaded and their child
        // services reported through the now-stored listener.
        databasesChangedListener.objectChanged();
    }

    @Override
    public String getHelp() {
        return "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br>" +
                " Select the desired program in the Services panel, then select the BLAST database to be used and enter a query" +
                " sequence.<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a" +
                " database by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence" +
                " and sequences from the database. <br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)<br><br>";
    }

    /**
     * With user.home set to /home/user on a system using '/', this gives /home/user/blast.
     */
    public static String getBlastDirectory() {
        return System.getProperty("user.home") + File.separator + "blast";
    }

    @Override
    public String getUniqueID() {
        // The display name doubles as the unique ID, so changing NAME changes the service's
        // identity.
        return LocalBlastServices.NAME;
    }

    @Override
    public String getName() {
        return LocalBlastServices.NAME;
    }

    @Override
    public String getDescription() {
        return LocalBlastServices.DESCRIPTION;
    }

    public LocalBlastServices() {
        programs = BlastProgram.getPrograms();
    }

    @Override
    public String getServiceTreeLabel(boolean pluralForm, boolean preferAbbreviation) {
        return getName();
    }

    /**
     * Protected so a subclass can swap the file database used by refresh, isSetUp and
     * getSetupOptions; getInstallDirectory does not go through it.
     */
    protected FileDatabase getFileDatabase() {
        return LocalBlastFileDatabase.getInstance();
    }

    @Override
    public void updateChildServices() {
        if (serviceListener != null) {
            // Children are keyed by unique ID only; LinkedHashMap keeps their order for the
            // removal notices below.
            Map<String, GeneiousService> existingServices = new LinkedHashMap<String, GeneiousService>();
            for (GeneiousService service : getChildServices()) {
                existingServices.put(service.getUniqueID(), service);
            }

            List<GeneiousService> shouldExistServices = childServiceSource.createChildServices(databases, programs);
            for (GeneiousService service : shouldExistServices) {
                // A new ID is reported as added; a known ID is dropped from the map, so the
                // existing instance is kept and the freshly built one discarded. For example,
                // existing {A, B} and wanted {B, C}: C is added, B kept, and A removed below.
                if (existingServices.get(service.getUniqueID()) == null) {
                    serviceListener.childServiceAdded(service);
                } else {
                    existingServices.remove(service.getUniqueID());
                }
            }
            for (GeneiousService service : existingServices.values()) {
                serviceListener.childServiceRemoved(service);
            }
        }
    }

    /**
     * Created while this object is being constructed, before the constructor body assigns
     * programs.
     */
    private BlastFileManager childServiceSource = new LocalBlastFileManager(this);

    /**
     * Used by the DatabaseManager listener: the database list is rebuilt before children are
     * compared against it.
     */
    private void refreshAll() {
        refresh();
        updateChildServices();
    }

    @Override
    public void refresh() {
        synchronized (databases) {
            List<BlastDatabase> foundDatabases;
            try {
                // A loading failure returns at once, leaving the previous list untouched.
                foundDatabases = BlastDatabaseLoader.loadDatabases();
            } catch (DatabaseServiceException e) {
                return;
            }
            // Cleared before the setup check, so an unset file database leaves the list empty
            // rather than stale.
            databases.clear();
            if (!getFileDatabase().isSetUp()) {
                return;
            }
            for (BlastDatabase database : foundDatabases) {
                // Names are compared against databases already accepted in this pass; the later
                // one of a clashing pair is re-created with a suffix appended to databaseName,
                // keeping its other fields.
                boolean duplicate = false;
                for (BlastDatabase existing : databases) {
                    if (existing.databaseName.equals(database.databaseName)) {
                        duplicate = true;
                    }
                }
                // give a database whose name is already taken a distinct name
                if (duplicate) {
                    database = new BlastDatabase(database.niceName,
                            database.databaseName + "_Geneious_says_duplicate_DBNAME_#[0123456789]", database.isProtein,
                            database.isNucleotide, database.description);
                }
                databases.add(database);
            }
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        synchronized (databases) {
            // Returns a copy taken under the lock, so callers can iterate while refresh rewrites
            // the list.
            return new ArrayList<BlastDatabase>(databases);
        }
    }

    @Override
    public void setDatabases(List<BlastDatabase> databases) {
        // Databases come only from refresh; this always throws.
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
        // Same check refresh applies before accepting any database.
        return getFileDatabase().isSetUp();
    }

    @Override
    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(getFileDatabase());
    }


    /**
     * Key of the option for verifying a database file before it is added
     */
    public static final String VERIFY_OPTION = "verify";

    @Override
    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // The platform check comes first; options of any type other than LocalBlastSetupOptions
        // are then ignored without error.
        if (!LocalBlastPlatform.isSupported()) {
            throw new DatabaseServiceException("Custom BLAST is not supported on this platform", false);
        }
        if (setupOptions instanceof LocalBlastSetupOptions) {
            ((LocalBlastSetupOptions)setupOptions).applyOptions(progressListener);
        }
    }

    @Override
    public String getInstallDirectory() {
        // Reads the singleton directly rather than going through getFileDatabase().
        return LocalBlastFileDatabase.getInstance().getInstallDirectory();
    }

    @Override
    public void createDatabase(String name, String nucleotides, SequenceType sequenceType, ProgressListener progressListener) throws DatabaseServiceException {
        // Forwards to DatabaseManager with verification off.
        DatabaseManager.createDatabaseFromFile(name, nucleotides, sequenceType, progressListener, false);
    }

    @Override
    public void removeDatabase(String databaseFilePath, ProgressListener progressListener) throws DatabaseServiceException {
        // Finds the database whose rebuilt file path equals the given one; if several match, the
        // last wins, and with none the method returns without touching progress.
        BlastDatabase db = null;
        for (BlastDatabase database : databases) {
            if (databaseFilePath.equals(BlastUtils.buildDatabaseFilePath(childServiceSource, database))) {
                db = database;
            }
        }

        if (db != null) {
            progressListener.setIndeterminateProgress();
            try {
                DatabaseManager.deleteDatabase(db);
            } catch (DocumentOperationException e) {
                // DocumentOperationException is rewrapped so callers see only
                // DatabaseServiceException.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
    }

    @Override
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType queryType) {
        // Only nucleotide and protein query types report true; any other type gives false.
        return (queryType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE || queryType == DatabaseService.SequenceSearchQueryType.PROTEIN);
    }

    @Override
    public List<String> getDatabaseFileFormatExtensions() {
        // Extensions include the leading dot.
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    @Override
    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType databaseQueryType) {
        return new AddDatabaseOptions();
    }

    @Override
    public void addDatabase(File databaseFilePath, String databaseName, Options addDatabaseOptions, ProgressListener progressListener, DatabaseService.SequenceSearchQueryType expectedDatabaseType) throws DatabaseServiceException {
        // Any other options type is rejected with DatabaseServiceException in the else branch,
        // unlike the document overload, which falls back to no verification.
        if (addDatabaseOptions instanceof AddDatabaseOptions) {
            AddDatabaseOptions options = (AddDatabaseOptions)addDatabaseOptions;
            Boolean verify = options.verifyOption.getValue();
            // The notice appears only when verification is on and the file exceeds 1e8 bytes, that
            // is 100,000,000; the method then goes on to create the database.
            if(verify && databaseFilePath.length() > 1e8) {
                Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
            }
            progressListener.setMessage("Creating database...");
            progressListener.setIndeterminateProgress();
            SequenceType sequenceType;
            // Maps the query type to a jebl SequenceType; any other type throws
            // IllegalArgumentException after the progress message has already been set.
            if(expectedDatabaseType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE) {
                sequenceType = SequenceType.NUCLEOTIDE;
            } else if(expectedDatabaseType == DatabaseService.SequenceSearchQueryType.PROTEIN) {
                sequenceType = SequenceType.AMINO_ACID;
            }else {
                throw new IllegalArgumentException("Unsupported expectedSequenceType");
            }
            DatabaseManager.createDatabaseFromFile(databaseName, databaseFilePath.getAbsolutePath(), sequenceType, progressListener, verify);
        }
        else {
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
    }

    /**
     * Holds one boolean option under VERIFY_OPTION, on by default.
     */
    private static class AddDatabaseOptions extends Options {
        BooleanOption verifyOption;

        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
            verifyOption = addBooleanOption(VERIFY_OPTION, "Check file for duplicate names or invalid bases/residues (slower)", true);
        }
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] sequenceDocuments, String databaseName, Options addDatabaseOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // Stays false when the options are not AddDatabaseOptions, including when they are null.
        Boolean verify = false;
        if(addDatabaseOptions instanceof AddDatabaseOptions) {
            verify = ((AddDatabaseOptions)addDatabaseOptions).verifyOption.getValue();
        }
        try {
            progressListener.setMessage("Creating database...");
            progressListener.setIndeterminateProgress();
            DatabaseManager.createDatabaseFromDocuments(databaseName, sequenceDocuments, progressListener, verify);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @Override
    protected void _shutdown() {
        if (LocalBlastPlatform.isSupported()) {
            LocalBlastFileDatabase.getInstance().getInstallDirectory();
        }
    }
}
