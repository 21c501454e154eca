/*
 * Presents Custom BLAST as a service tree over the local BLAST databases found on disk. It creates
 * one service per program that has at least one compatible database, and one sequence search
 * service per database listing the programs that can search it. The database list is rebuilt by
 * reloadDatabases under its own lock. The change listener installed in initialize reloads it and
 * then replaces every child service through the service listener. Setup goes through
 * LocalBlastSetupOptions over the LocalBlastDatabase singleton, and adding or deleting databases
 * is handed to BlastDatabases.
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
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRetriever;
import com.nordedex.plugins.ncbi.blast.BlastService;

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

import unnamed.BlastDatabases;
import unnamed.LocalBlastDatabases;

public class LocalBlastServices extends SequenceDatabaseSuperService implements HasDatabases {
    /**
     * Fixed at construction from BlastProgram.getPrograms.
     */
    private final List<BlastProgram> programs;
    /**
     * Guarded by synchronizing on the list itself in reloadDatabases and createChildServices.
     */
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * Null until initialize runs; until then refreshChildServices does nothing.
     */
    private GeneiousServiceListener listener;

    @Override
    public void initialize(GeneiousServiceListener listener) {
        // Databases are loaded before the base class initializes, so the list is already filled.
        reloadDatabases();
        super.initialize(listener);
        this.listener = listener;
        SimpleListener serviceRefreshListener = new SimpleListener() {
            public void objectChanged() {
                refresh();
            }
        };
        // Any later BlastDatabases change calls refresh through this listener.
        BlastDatabases.setChangeListener(serviceRefreshListener);
        // Called once right away, so child services are announced now that listener is set.
        serviceRefreshListener.objectChanged();
    }

    public String getHelp() {
        return "Custom Blast allows you to perform BLAST searches against any sequence database " +
                "(in the form of a FASTA file). " +
                "<br><br> Select the desired program in the Services panel, then select the BLAST database to be used " +
                "and enter a query sequence.<br><br>" +
                "The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a " +
                "database by identifying regions of high similarity, i.e. high-scoring local alignments, between " +
                "the query sequence and sequences from the database. " +
                "<br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)" +
                "<br><br>";
    }

    @Override
    public String getUniqueID() {
        return "Custom BLAST";
    }

    public String getName() {
        return "Custom BLAST";
    }

    public String getDescription() {
        return "A local copy of BLAST containing your databases";
    }

    public LocalBlastServices() {
        programs = BlastProgram.getPrograms();
    }

    public String getServiceTreeLabel(boolean includeCount, boolean isUnread) {
        return getName();
    }

    protected FileDatabase getFileDatabase() {
        return LocalBlastDatabase.getInstance();
    }

    /**
     * Every current child is reported removed, then a fresh set is reported added, rather than
     * comparing the old and new sets.
     */
    public void refreshChildServices() {
        if(listener != null) {
            for (GeneiousService service : getChildServices()) {
                listener.childServiceRemoved(service);
            }
            for (GeneiousService service : createChildServices()) {
                listener.childServiceAdded(service);
            }
        }
    }

    /**
     * For example, with programs blastn (nucleotide databases) and blastp (protein databases) and
     * databases A (nucleotide) and B (protein): blastn gets a service over [A] and blastp a
     * service over [B]. A gets a search service with [blastn], and B one with [blastp]. A program
     * with no compatible database gets no service.
     */
    protected List<GeneiousService> createChildServices() {
        List<GeneiousService> services = new ArrayList<GeneiousService>();

        // Per-database program lists fill in the order of programs; as a HashMap, the search
        // services come out in no set order.
        Map<BlastDatabase, List<BlastProgram>> childServices = new HashMap<BlastDatabase, List<BlastProgram>>();
        for (BlastProgram program : programs) {
            final List<BlastDatabase> relevantDBs = new ArrayList<BlastDatabase>();
            synchronized (databases) {
                for (BlastDatabase database : databases) {
                    if (!database.supportsSequenceType(program.databaseSequenceType)) {
                        continue;
                    }

                    relevantDBs.add(database);

                    List<BlastProgram> childServicePrograms = childServices.get(database);
                    if (childServicePrograms == null) {
                        childServicePrograms = new ArrayList<BlastProgram>();
                        childServices.put(database, childServicePrograms);
                    }

                    childServicePrograms.add(program);
                }
            }

            if (!relevantDBs.isEmpty()) {
                services.add(createService(program, relevantDBs));
            }
        }

        for (Map.Entry<BlastDatabase, List<BlastProgram>> entry : childServices.entrySet()) {
            services.add(new LocalBlastSequenceSearchService(entry.getKey(), entry.getValue(), blastListener));
        }

        return services;
    }

    /**
     * One retriever instance is shared by every program and search service this object creates.
     */
    private BlastRetriever blastListener = new LocalBlastRetriever();

    protected BlastService createService(BlastProgram program, List<BlastDatabase> databases) {
        return new LocalBlastService(program, databases, blastListener);
    }

    private void refresh() {
        reloadDatabases();
        refreshChildServices();
    }

    /**
     * The list is emptied first and stays empty while the file database is not fully set up.
     */
    public void reloadDatabases() {
        synchronized (databases) {
            // Removing the list from itself empties it.
            databases.removeAll(databases);
            if (getFileDatabase().allSetUp()) {
                List<BlastDatabase> databasesFound = LocalBlastDatabases.findLocalDatabases();
                for (BlastDatabase database2 : databasesFound) {
                    BlastDatabase database = database2;
                    boolean duplicateName = false;
                    // Each found database is checked only against those already added, so the
                    // first of a name keeps it unchanged.
                    for (BlastDatabase databaseThatNameIsDuplicateOf : databases) {
                        if (databaseThatNameIsDuplicateOf.databaseName.equals(database.databaseName)) {
                            duplicateName = true;
                        }
                    }

                    if (duplicateName) {
                        // For example, a second database named "nt" is added as
                        // "nt_Geneious_says_duplicate_DBNAME_#[0123456789]", keeping its nice
                        // name, flags and description.
                        database = new BlastDatabase(database.niceName,
                                database.databaseName + "_Geneious_says_duplicate_DBNAME_#[0123456789]",
                                database.isProtein, database.isNucleotide, database.description);
                    }
                    databases.add(database);
                }
            }
        }
    }

    public Icons getIcons() {
        return NCBIPlugin.getPluginIcons();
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

    public void applySetupOptions(Options commandsToReturnInSetupWindow, ProgressListener progressListener)
            throws DatabaseServiceException {
        // Options of any other type are ignored without error.
        if (commandsToReturnInSetupWindow instanceof LocalBlastSetupOptions) {
            LocalBlastSetupOptions localBlastSetupOptions = (LocalBlastSetupOptions) commandsToReturnInSetupWindow;
            localBlastSetupOptions.applyOptions(progressListener);
        }
    }

    public String getPath() {
        FileDatabase fileDatabase = LocalBlastDatabase.getInstance();
        return fileDatabase.getPath();
    }

    public void addDatabase(String newName, String fileName, SequenceType sequenceType, ProgressListener listener) {
        BlastDatabases.createBlastDatabase(newName, fileName, sequenceType, listener, false);
    }

    /**
     * The given name is matched as "localblast_" plus a database name; for example,
     * "localblast_nt" selects the database named "nt". If several match, the last one wins.
     */
    public void removeDatabase(String newName, ProgressListener listener)
            throws DatabaseServiceException {
        BlastDatabase databaseToDelete = null;
        for (BlastDatabase database : databases) {
            if (newName.equals("localblast_" + database.databaseName)) {
                databaseToDelete = database;
            }
        }
        if (databaseToDelete != null) {
            String answer = Dialogs.showDialog(
                    new Dialogs.DialogOptions(new String[] {"Yes", "No"}, "Confirm", null, Dialogs.DialogIcon.WARNING),
                    "The database " + databaseToDelete.niceName +
                    " will be removed from your hard drive.  This operation cannot be undone.\n\nAre you sure you " +
                    "wish to continue?");

            // Deletion happens only on an explicit "Yes"; with no match, nothing is shown.
            if (answer.equals("Yes")) {
                listener.setIndeterminateProgress();
                BlastDatabases.deleteDatabase(databaseToDelete);
            }
        }

    }

    /**
     * Only nucleotide and protein query types can add or remove databases.
     */
    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType type)  {
        return type == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE
                || type == DatabaseService.SequenceSearchQueryType.PROTEIN;
    }

    public List<String> getDatabaseFileFormatExtensions() {
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    public Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType type) {
        return new AddDatabaseOptions();
    }

    public void addDatabase(File file, String databaseName, Options options, ProgressListener progressListener, DatabaseService.SequenceSearchQueryType expectedSequenceType) throws DatabaseServiceException {
        if(options instanceof AddDatabaseOptions) {
            // The option stores "do not verify", so it is negated here.
            Boolean verify = !(Boolean) ((AddDatabaseOptions)options).doNotVerify.getValue();
            // For files over 100,000,000 bytes this only shows a message; verify keeps its value
            // and is still passed on.
            if(verify && file.length() > 100000000) { //100mb
                Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
            }
            ProgressFrame progressFrame = new ProgressFrame("Creating Database", "", 500, false);

            SequenceType sequenceType;
            // Nucleotide maps to NUCLEOTIDE and protein to AMINO_ACID; any other type throws
            // IllegalArgumentException.
            if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.NUCLEOTIDE) {
                sequenceType = SequenceType.NUCLEOTIDE;
            }
            else if(expectedSequenceType == DatabaseService.SequenceSearchQueryType.PROTEIN) {
                sequenceType = SequenceType.AMINO_ACID;
            }
            else {
                throw new IllegalArgumentException("Unsupported expectedSequenceType");
            }
            BlastDatabases.createBlastDatabase(databaseName, file.getAbsolutePath(), sequenceType, progressFrame, verify);
        }
        else {
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
    }

    public void addDatabase(AnnotatedPluginDocument[] seqDocs, String databaseName, Options options, ProgressListener progressListener)
            throws DatabaseServiceException {
        try {
            // IO and document failures are both rethrown as DatabaseServiceException with the
            // original as cause.
            BlastDatabases.createDatabaseFromDocuments(databaseName, seqDocs);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * The option defaults to false, so files are verified unless the user opts out.
     */
    private static class AddDatabaseOptions extends Options {
        BooleanOption doNotVerify = addBooleanOption("doNotVerify",
                "Do not check file for duplicate names or invalid bases/residues (better performance)", false);

        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
        }
    }

}
