/*
 * Top-level service for custom local BLAST: it keeps the list of installed BLAST databases and
 * publishes child search services built from every database and program. initialize loads the
 * databases, registers onDatabasesChanged with LocalDatabaseManager and fires it once, so every
 * later change reloads the list and compares child services through the service listener. The
 * databases list is guarded by its own monitor, and readers receive a copy. Setup, creation,
 * addition and removal of databases go through LocalDatabaseManager or setup options, and a
 * DocumentOperationException is rethrown as DatabaseServiceException.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.b;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.NCBIPlugin;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.AlternativeBlastProvider;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseValidator;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseLister;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.LocalDatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class LocalBlastServices extends SequenceDatabaseSuperService implements com.nordedex.geneious.plugins.c, AlternativeBlastProvider {

    /**
     * Filled once by the constructor from BlastProgram.getPrograms and passed with the databases
     * to createServices.
     */
    private final List<BlastProgram> programs;


    // synchronize on this object for any reading or write access
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * Null until initialize runs; refreshChildServices does nothing while it is null.
     */
    private GeneiousServiceListener serviceListener;

    public static final String SERVICE_NAME = "Custom BLAST";
    static final String DESCRIPTION = "A local copy of BLAST containing your databases";

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Databases are loaded before super.initialize, and the listener is stored before
        // objectChanged runs, so that call reloads again and can already publish child services.
        reloadDatabases();
        super.initialize(listener);
        this.serviceListener = listener;
        SimpleListener l = this::onDatabasesChanged;
        LocalDatabaseManager.setChangeListener(l);
        l.objectChanged();
    }


    @Override
    public String getHelp() {
        return "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a " +
                "query sequence.<br><br>" +
                "The BLAST (Basic Local Alignment Search Tool) family of programs searches " +
                "similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments," +
                " between the query sequence and sequences from the database. <br><br>BLAST was developed by the National Center " +
                "for Biotechnology Information (NCBI)<br><br>";
    }


    /**
     * The path is the user's home directory followed by a "blast" folder.
     */
    public static String getBlastDirectory() {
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
        return DESCRIPTION;
    }

    public LocalBlastServices() {
        programs = BlastProgram.getPrograms();
    }

    @Override
    public String getServiceTreeLabel(boolean expanded, boolean showAdditionalInformation) {
        return getName();
    }

    /**
     * Protected so that subclasses can return another settings object; isSetUp and reloadDatabases
     * both read it.
     */
    protected b getDatabaseManager() {
        return BlastInstallSettings.getInstance();
    }

    @Override
    public void refreshChildServices() {
        if (serviceListener != null) {
            // Compares by unique ID: new IDs are announced as added, matching IDs are removed from
            // the map, and the IDs left over are announced as removed. Example: existing {A,B} and
            // new {B,C} give C added, A removed, and B untouched.
            Map<String, GeneiousService> existingServices = new LinkedHashMap<String, GeneiousService>();
            for (GeneiousService s : getChildServices()) {
                existingServices.put(s.getUniqueID(), s);
            }
            List<GeneiousService> childServices = retrievalService.createServices(databases, programs);
            for (GeneiousService service : childServices) {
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
     * The field initialiser runs before the constructor body; the service is used to build child
     * services and to compute database IDs in removeDatabase.
     */
    private AbstractBlastService retrievalService = new LocalBlastRetrievalService(this);

    public final static String VERIFY_KEY = "verify";


    private void onDatabasesChanged() {
        reloadDatabases();
        refreshChildServices();
    }

    @Override
    public void reloadDatabases() {
        // The whole reload runs under the lock, so getDatabases never sees a half-built list.
        synchronized (databases) {
            List<BlastDatabase> newDatabases;
            try {
                newDatabases = BlastDatabaseLister.getLocalDatabases();
            } catch (DatabaseServiceException e1) {
                // A listing failure returns before the clear, so the previous list is kept.
                return;
            }
            databases.clear();
            b manager = getDatabaseManager();
            // After the clear, a false result from manager.f() leaves the list empty.
            if(!manager.f()) {
                return;
            }
            for (BlastDatabase newNewDatabase : newDatabases) {
                // Checked only against databases already added in this pass; a repeated name gets
                // a fixed suffix on databaseName, and its other fields are copied.
                boolean duplicate = false;
                for (BlastDatabase database : databases) {
                    if (database.databaseName.equals(newNewDatabase.databaseName)) {
                        duplicate = true;
                    }
                }
                if (duplicate) {
                    newNewDatabase = new BlastDatabase(newNewDatabase.niceName, newNewDatabase.databaseName + "_Geneious_says_duplicate_DBNAME_#[0123456789]", newNewDatabase.isProtein, newNewDatabase.isNucleotide, newNewDatabase.description);
                }
                databases.add(newNewDatabase);
            }
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        List<BlastDatabase> returnValue;
        synchronized (databases) {
            // The copy is taken under the lock, so callers can iterate it without holding the
            // monitor.
            returnValue = new ArrayList<BlastDatabase>(databases);
        }
        return returnValue;
    }

    @Override
    public void setDatabases(List<BlastDatabase> allDatabases) {
        // Always throws; the list changes only through reloadDatabases.
        throw new UnsupportedOperationException("You cannot set the databases of a local blast service in this way.");
    }

    /**
     * Get any Icons for this DatabaseService.
     *
     * @return our icons.
     */
    @Override
    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * Return <code>true</code> if this service is ready for use.
     */
    @Override
    public boolean isSetUp() {
        // Uses the same f() check that reloadDatabases requires before it fills the list.
        return getDatabaseManager().f();
    }

    @Override
    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(getDatabaseManager());
    }

    @Override
    public void applySetupOptions(Options optionsToApply, ProgressListener progress) throws DatabaseServiceException {
        // The platform check comes first, and options of any other type are then ignored without
        // error.
        if(!LocalBlastSetup.isPlatformSupported()) {
            throw new DatabaseServiceException("Custom BLAST is not supported on this platform", false);
        }
        if(optionsToApply instanceof LocalBlastSetupOptions) {
            ((LocalBlastSetupOptions)optionsToApply).applyOptions(progress);
        }
    }

    @Override
    public String getDatabasePath() {
        return BlastInstallSettings.getInstance().c();
    }

    @Override
    public void createDatabase(String blastDBName, String fastaFile, SequenceType type, ProgressListener progress) throws DatabaseServiceException {
        // The final false is passed to createDatabase unchanged.
        LocalDatabaseManager.createDatabase(blastDBName, fastaFile, type, progress, false);
    }

    @Override
    public void removeDatabase(String id, ProgressListener progress) throws DatabaseServiceException {
        // look for a database with the id of this database
        synchronized (databases) {
            // A database matches when the ID that DatabaseValidator computes with retrievalService
            // equals id; the first match is deleted, no match does nothing, and the lock is held
            // throughout.
            BlastDatabase toRemove = null;
            for(BlastDatabase database : databases) {
                String dbid = DatabaseValidator.getDatabaseId(retrievalService, database);
                if(id.equals(dbid)) {
                    toRemove = database;
                    break;
                }
            }
            if(toRemove != null) {
                progress.setIndeterminateProgress();
                try {
                    LocalDatabaseManager.deleteDatabase(toRemove);
                } catch (DocumentOperationException ex) {
                    throw new DatabaseServiceException(ex, ex.getMessage(), false);
                }
            }
        }
    }

    @Override
    public boolean supportsModifyingDatabases(SequenceSearchQueryType queryType) {
        // Only nucleotide and protein query types are accepted.
        return queryType == SequenceSearchQueryType.NUCLEOTIDE || queryType == SequenceSearchQueryType.PROTEIN;
    }

    public List<String> getDatabaseFileFormatExtensions() {
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    public Options getAddDatabaseOptions(SequenceSearchQueryType queryType) {
        return new AddDatabaseOptions();
    }


    @Override
    public void addDatabase(File fastaFile, String name, Options options, ProgressListener progress, SequenceSearchQueryType expectedSequenceType) throws DatabaseServiceException {
        if(!(options instanceof AddDatabaseOptions)) {
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
        Boolean verify = ((AddDatabaseOptions)options).verifyOption.getValue();
        // For a file over 100,000,000 bytes with verification on, a message dialog is shown, and
        // verify is still passed on unchanged below.
        if (verify && fastaFile.length() > 100000000) {
            Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
        }
        progress.setMessage("Creating database...");
        progress.setIndeterminateProgress();

        SequenceType sequenceType;
        // Maps the query type to a sequence type; any other type throws IllegalArgumentException
        // before creation starts.
        if (expectedSequenceType == SequenceSearchQueryType.NUCLEOTIDE) {
            sequenceType = SequenceType.NUCLEOTIDE;
        } else if (expectedSequenceType == SequenceSearchQueryType.PROTEIN) {
            sequenceType = SequenceType.AMINO_ACID;
        } else {
            throw new IllegalArgumentException("Unsupported expectedSequenceType");
        }

        // Creation runs under the databases lock, so it is serialised with reloads, reads and
        // removals.
        synchronized (databases) {
            LocalDatabaseManager.createDatabase(name, fastaFile.getAbsolutePath(), sequenceType, progress, verify);
        }
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] sequenceDocuments, String name, Options options, ProgressListener progress) throws DatabaseServiceException {
        // Stays false when the options are not AddDatabaseOptions, including when they are null.
        Boolean verify = false;
        if(options instanceof AddDatabaseOptions) {
            verify = (Boolean) ((AddDatabaseOptions)options).verifyOption.getValue();
        }
        try {
            progress.setMessage("Creating database...");
            progress.setIndeterminateProgress();
            synchronized (databases) {
                LocalDatabaseManager.processDocuments(name, sequenceDocuments, progress, verify);
            }
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private static class AddDatabaseOptions extends Options {
        /**
         * On by default; addDatabase reads it to decide whether to verify.
         */
        BooleanOption verifyOption = addBooleanOption(VERIFY_KEY, "Check file for duplicate names or invalid bases/residues (slower)", true);
        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
        }
    }

    @Override
    protected void _shutdown() {
        // The settings object's g() is called only on platforms that LocalBlastSetup supports.
        if(LocalBlastSetup.isPlatformSupported()) {
            BlastInstallSettings.getInstance().g();
        }
    }
}
