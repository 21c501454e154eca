/*
 * Exposes locally installed BLAST databases as a service whose children are built from the loaded
 * databases paired with the available programs. initialize loads the database list, stores the
 * host listener and registers a change listener with LocalDatabaseManager. It then fires that
 * listener once so the host receives the first set of children. Each change reloads the list from
 * LocalDatabaseRegistry and replaces the child services. Setup, adding and removing databases are
 * passed on to LocalBlastSetupOptions and LocalDatabaseManager.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.GeneiousPluginService;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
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
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseNaming;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import unnamed.LocalDatabaseManager;
import unnamed.LocalDatabaseRegistry;

/**
 * A local instance of BLAST database (requires the BLAST binaries to be installed locally)
 *
 */

@SuppressWarnings("UnusedDeclaration")
public class LocalBlastServices extends SequenceDatabaseSuperService implements GeneiousPluginService {

    /**
     * Fixed at construction from BlastProgram.getPrograms and combined with the databases whenever
     * children are built.
     */
    private final List<BlastProgram> programs;
    /**
     * Locked on itself inside reloadDatabases, and cleared and refilled on each reload.
     */
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    private GeneiousServiceListener serviceListener;

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Databases are loaded before the superclass sets up, and loaded again below once the
        // listener is stored.
        reloadDatabases();
        super.initialize(listener);
        this.serviceListener = listener;
        SimpleListener refreshDatabasesListener = new SimpleListener() {
            public void objectChanged() {
                refreshDatabases();
            }
        };
        LocalDatabaseManager.addChangeListener(refreshDatabasesListener);
        // Fired by hand after serviceListener is set, because notifyChildServices does nothing
        // while that field is null.
        refreshDatabasesListener.objectChanged();
    }

    public String getHelp() {
        return  "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br>" +
                " Select the desired program in the Services panel, then select the BLAST database to be used and enter a " +
                "query sequence.<br><br>" +
                "The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database " +
                "by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence " +
                "and sequences from the database. <br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)<br><br>";
    }

    public String getUniqueID() {
        return "Custom BLAST";
    }

    public String getName() { return "Custom BLAST"; }
    public String getDescription() { return "A local copy of BLAST containing your databases"; }

    public LocalBlastServices() {
        programs = BlastProgram.getPrograms();
    }

    public String getServiceTreeLabel(boolean addRefreshLabel, boolean isRefreshing) {
        return getName();
    }


    protected FileDatabase getFileDatabase() {
        return LocalBlastEnvironment.getFileDatabase();
    }

    /**
     * Removes the current children first and then adds a freshly built set, so the host ends up
     * with children that match the current database list.
     */
    public void notifyChildServices() {
        if(serviceListener != null) {
            for (GeneiousService service : getChildServices()) {
                serviceListener.childServiceRemoved(service);
            }
            for (GeneiousService child : databaseNaming.createChildServices(databases, programs)) {
                serviceListener.childServiceAdded(child);
            }

        }
    }

    /**
     * Besides building child services, this supplies the name prefix that removeDatabase expects
     * in front of each database name.
     */
    private DatabaseNaming databaseNaming = new DatabaseSearchBase(this);

    private void refreshDatabases() {
        reloadDatabases();
        notifyChildServices();
    }

    /**
     * This will reload the Databases
     */
    public void reloadDatabases() {
        // An unavailable file database leaves the list empty. A name already in the list gets a
        // fixed suffix: for two registry entries both named nt, the first stays nt and the second
        // is stored as nt plus that suffix.
        synchronized(databases) {
            databases.removeAll(databases);
            if(!getFileDatabase().isAvailable()) {
                return;
            }
            for(BlastDatabase database : LocalDatabaseRegistry.getDatabases()) {
                boolean isDuplicate = false;
                for(BlastDatabase databaseInList : databases) {
                    if(databaseInList.name.equals(database.name)) {
                        isDuplicate = true;
                    }
                }
                if(isDuplicate) {
                    database = new BlastDatabase(database.location, database.name + "_Geneious_says_duplicate_DBNAME_#[0123456789]", database.sequenceType, database.title, database.sequenceCount);
                }

                databases.add(database);
            }
        }
    }

    public Icons getIcons() {
        return NCBIPlugin.getBlastIcons();
    }


    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public boolean isSetUp() {
        return getFileDatabase().isAvailable();
    }

    @Override
    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(getFileDatabase());
    }

    @Override
    public void applySetupOptions(Options options, ProgressListener progressListener) throws DatabaseServiceException {
        // Options of any other type are ignored without error.
        if(options instanceof LocalBlastSetupOptions) {
            ((LocalBlastSetupOptions) options).applyOptions(progressListener);
        }
    }

    public String getDatabaseLocation() {
        return LocalBlastEnvironment.getFileDatabase().getLocation();
    }

    public void createDatabase(String dbName, String path, SequenceType sequenceType, ProgressListener progress) {
        LocalDatabaseManager.createDatabase(dbName, path, sequenceType, progress, false);
    }

    @Override
    public void removeDatabase(String dbName, ProgressListener progress) throws DatabaseServiceException {
        BlastDatabase dbToDelete = null;
        // The requested name must carry the naming prefix. With no match nothing is removed and no
        // error is raised.
        for(BlastDatabase db : databases) {
            if(dbName.equals(databaseNaming.getPrefix() + db.name)) {
                dbToDelete = db;
            }
        }
        if(dbToDelete != null) {
            progress.setIndeterminateProgress();
            LocalDatabaseManager.removeDatabase(dbToDelete);
        }
    }

    @Override
    public boolean supportsModifyingDatabases(SequenceSearchQueryType sequenceSearchQueryType) {
        // Only nucleotide and protein query types can add or remove databases.
        return sequenceSearchQueryType == SequenceSearchQueryType.NUCLEOTIDE || sequenceSearchQueryType == SequenceSearchQueryType.PROTEIN;
    }

    @Override
    public List<String> getDatabaseFileFormatExtensions() {
        return Arrays.asList(
                ".fasta",
                ".fas",
                ".fa",
                ".mpfa",
                ".fna",
                ".fsa"
        );
    }

    @Override
    public Options getAddDatabaseOptions(SequenceSearchQueryType sequenceSearchQueryType) {
        return new AddDatabaseOptions();
    }

    @Override
    public void addDatabase(File sequenceFile, String dbName, Options addDatabaseOptions, ProgressListener progress, SequenceSearchQueryType querySequenceType) throws DatabaseServiceException {
        if(addDatabaseOptions instanceof AddDatabaseOptions) {
            // The option is phrased negatively, so its default of false means the file is
            // verified.
            Boolean shouldVerifyFile = !(Boolean) ((AddDatabaseOptions)addDatabaseOptions).doNotVerifyOption.getValue();
            // Above 100,000,000 bytes a message is shown, but the verify flag passed on below is
            // left as it was.
            if(shouldVerifyFile && sequenceFile.length() > 100000000) {
                Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
            }
            // Progress is reported through this new frame rather than through the listener that
            // was passed in.
            ProgressFrame newProgress = new ProgressFrame("Creating Database", "", 500, false);
            SequenceType jeblSequenceType;
            if(querySequenceType == SequenceSearchQueryType.NUCLEOTIDE) {
                jeblSequenceType = SequenceType.NUCLEOTIDE;
            }
            else if(querySequenceType == SequenceSearchQueryType.PROTEIN) {
                jeblSequenceType = SequenceType.AMINO_ACID;
            }
            else {
                // Query types other than nucleotide and protein have no matching sequence type
                // here.
                throw new IllegalArgumentException("Unsupported expectedSequenceType");
            }
            LocalDatabaseManager.createDatabase(dbName, sequenceFile.getAbsolutePath(), jeblSequenceType, newProgress, shouldVerifyFile);
        }
        else {
            // Only AddDatabaseOptions, as returned by getAddDatabaseOptions, carries the verify
            // flag read above.
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] documents, String dbName, Options addDatabaseOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // Both checked failures are rewrapped with their message and cause, so callers only have
        // to handle DatabaseServiceException.
        try {
            LocalDatabaseManager.createDatabaseFromDocuments(dbName, documents, new ProgressFrame("Creating Database", "Exporting Sequences", 500, true));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private static class AddDatabaseOptions extends Options {

        Options.BooleanOption doNotVerifyOption;

        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
            doNotVerifyOption = addBooleanOption("doNotVerify", "Do not check file " +
                    "for duplicate names or invalid bases/residues (better performance)", false);
        }
    }
}
