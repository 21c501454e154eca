/*
 * Provides the top-level Custom BLAST service, which offers one child search service per database
 * and program. initialize loads the database list from DatabaseRegistry and registers a
 * BlastDatabaseFiles listener. Each change reloads the list and replaces all child services with a
 * new set built by a LocalBlastRetriever. The class also handles setup, such as platform support
 * and the database file location, and adds databases from FASTA files or documents or removes
 * them, leaving the file work to BlastDatabaseFiles. The databases list is synchronized on itself
 * while it is rebuilt and while it is copied.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.SetupService;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFiles;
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
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchEngine;
import com.nordedex.plugins.ncbi.blast.LocalServiceMarker;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.BlastDatabaseFiles;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class LocalBlastServices extends SequenceDatabaseSuperService implements SetupService, LocalServiceMarker {
    /**
     * Fixed when the object is built, from BlastProgram.getPrograms().
     */
    private final List<BlastProgram> programs;
    /**
     * Emptied and rebuilt by refreshDatabases; callers only ever get copies.
     */
    private final List<BlastDatabase> databases = new ArrayList<BlastDatabase>();
    /**
     * Null until initialize runs, so notifyServiceListeners does nothing before then.
     */
    private GeneiousServiceListener serviceListener;

    public final static String CUSTOM_BLAST_NAME = "Custom BLAST";
    final static String DESCRIPTION = "A local copy of BLAST containing your databases";

    @Override
    public void initialize(final GeneiousServiceListener serviceListener) {
        // The database list is filled before the base class is initialized.
        refreshDatabases();
        super.initialize(serviceListener);
        this.serviceListener = serviceListener;
        SimpleListener l = new SimpleListener() {
            public void objectChanged() {
                refreshServices();
            }
        };
        BlastDatabaseFiles.addChangeListener(l);
        l.objectChanged(); //Note: This triggers the refresh even the first time the services are loaded even though nothing has changed.
    }

    public String getHelp() {
        return "Custom Blast allows you to perform BLAST searches against any sequence database (in the form of a FASTA file). <br><br> Select the desired program in the Services panel, then select the BLAST database to be used and enter a query sequence." +
                "<br><br>The BLAST (Basic Local Alignment Search Tool) family of programs searches similar sequences in a database by identifying regions of high similarity, i.e. high-scoring local alignments, between the query sequence and sequences from the database. " +
                "<br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)" +
                "<br><br>";
    }

    /**
     * Resolves to a "blast" folder inside the user.home system property.
     */
    public static String getBlastDirectory() {
        return System.getProperty("user.home") + File.separator + "blast";
    }

    public String getUniqueID() {
        return CUSTOM_BLAST_NAME;
    }

    public String getName() {
        return CUSTOM_BLAST_NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public LocalBlastServices() {
        programs = BlastProgram.getPrograms();
    }

    public String getServiceTreeLabel(boolean ncbiUp, boolean ncbiUpdating) {
        return getName();
    }

    

    protected FileDatabaseFiles getDatabaseFiles() {
        return DatabaseContext.getFiles();
    }

    public void notifyServiceListeners() {
        if(serviceListener != null) {
            // Removes every current child service and then adds a full new set built from all
            // databases and programs, so the listener sees a complete replacement.
            for(GeneiousService s : getChildServices()) {
                serviceListener.childServiceRemoved(s);
            }
            for(GeneiousService s : childServiceFactory.createServices(databases, programs)) {
                serviceListener.childServiceAdded(s);
            }
        }
    }

    /**
     * Besides building child services, this retriever supplies the service names that
     * removeDatabase matches against.
     */
    private BlastSearchEngine childServiceFactory = new LocalBlastRetriever(this);
    public static final String DO_NOT_VERIFY_KEY = "doNotVerify";
    
    /**
     * Refresh the databases and notify the listener of the changes
     */
    private void refreshServices() {
        refreshDatabases();
        notifyServiceListeners();
    }

    

    @Override
    public void refreshDatabases() {
        synchronized(databases) {
            // Empties the list in place so the same object, and its lock, are kept.
            databases.removeAll(databases);

            // When the file database is not set up, the list stays empty.
            if(!getDatabaseFiles().isSetUp()) {
                return;
            }
            // Suggest renaming duplicate databases...
            for(BlastDatabase d : DatabaseRegistry.getDatabases()) {
                // Only names already added are compared, so the first database keeps its name.
                // With two databases named "ref", the second becomes
                // "ref_Geneious_says_duplicate_DBNAME_#[0123456789]".
                boolean isDuplicate = false;
                for(BlastDatabase currentDb : databases){
                    if(currentDb.name.equals(d.name)) {
                        isDuplicate = true;
                    }
                }
                if(isDuplicate) {
                    // Only the name changes; directory, type, description and metadata are copied
                    // unchanged.
                    d = new BlastDatabase(
                        d.directory,
                        d.name+"_Geneious_says_duplicate_DBNAME_#[0123456789]",
                        d.sequenceType,
                        d.description,
                        d.metadata
                    );
                }
                databases.add(d);                
            }
        }
    }

    @Override
    public List<BlastDatabase> getDatabases() {
        synchronized(databases) {
            // The copy is taken under the lock, so a later refresh does not change the list the
            // caller holds.
            return new ArrayList<BlastDatabase>(databases);
        }
    }

    /**
     * Since databases for Custom BLAST searches cannot be managed externally, this method will throw an exception
     * @param databases is ignored
     */
    @Override
    public void setDatabases(List<BlastDatabase> databases) {
        // Always throws; databases change only through addDatabase, createDatabase and
        // removeDatabase.
        throw new UnsupportedOperationException("You cannot set the databases of a local blast service in this way.");
    }

    public Icons getIcons() {
        return NCBIPlugin.getNcbiIcons();
    }

    public boolean isProOnly() {
        return true;
    }

    public boolean isSetUp() {
        return this.getDatabaseFiles().isSetUp();
    }

    public Options getSetupOptions() {
        return new LocalBlastSetupOptions(this.getDatabaseFiles());
    }


    public void applySetupOptions(Options options, ProgressListener progress) throws DatabaseServiceException {
        // The platform is checked before any options are applied; options of another type are
        // ignored without error.
        if(!LocalBlastPlatform.isSupported()) {
            throw new DatabaseServiceException("Custom BLAST is not supported on this platform", false);
        }
        if(options instanceof LocalBlastSetupOptions) {
            ((LocalBlastSetupOptions)options).applyOptions(progress);
        }
    }

    public String getDatabaseLocation() {
        return DatabaseContext.getFiles().getLocation();
    }

    public void createDatabase(String databaseName, String fastaPath, SequenceType type, ProgressListener progressListener) {
        BlastDatabaseFiles.createDatabaseFromFasta(databaseName, fastaPath, type, progressListener, false);
    }

    public void removeDatabase(String databaseName, ProgressListener progress) throws DatabaseServiceException {
        BlastDatabase toRemove = null;
        // Matches on the child service name rather than the raw database name. If nothing matches,
        // nothing is removed and progress is left untouched.
        for(BlastDatabase b : databases) {
            if(databaseName.equals(b.getServiceName(childServiceFactory))) {
                toRemove = b;
            }
        }
        if(toRemove != null) {
            progress.setIndeterminateProgress();
            BlastDatabaseFiles.removeDatabase(toRemove);
        }
    }

    public boolean supportsModifyingDatabases(DatabaseService.SequenceSearchQueryType queryType) {
        // Only nucleotide and protein query types can have databases added or removed.
        return queryType == SequenceSearchQueryType.NUCLEOTIDE || queryType == SequenceSearchQueryType.PROTEIN;
    }

    public List<String> getDatabaseFileFormatExtensions() {
        return Arrays.asList(".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa");
    }

    public Options getAddDatabaseOptions(SequenceSearchQueryType queryType) {
        return new AddDatabaseOptions();
    }

    private static class AddDatabaseOptions extends Options {
        final BooleanOption doNotVerifyOption;
        private AddDatabaseOptions() {
            super(AddDatabaseOptions.class);
            // The default is false, so files are checked unless the user opts out.
            doNotVerifyOption = addBooleanOption(DO_NOT_VERIFY_KEY, "Do not check file for duplicate names or invalid bases/residues (better performance)", false);
        }
    }

    public void addDatabase(File file, String databaseName, Options options, ProgressListener progressListener, SequenceSearchQueryType expectedSequenceType) throws DatabaseServiceException {
        if(options instanceof AddDatabaseOptions) {
            // Verification is the inverse of the "do not verify" checkbox.
            Boolean verifyFasta = !(Boolean)((AddDatabaseOptions)options).doNotVerifyOption.getValue();
            // Files larger than 100,000,000 bytes show a message dialog when verification is
            // requested.
            if(verifyFasta && file.length() > 100000000) {
                Dialogs.showMessageDialog("This file is too large to check for duplicate names or invalid bases/residues", "Won't Verify File");
            }
            progressListener.setMessage("Creating database...");
            progressListener.setIndeterminateProgress();
            SequenceType sequenceType;
            // Maps the query type to a sequence type; any type other than nucleotide or protein
            // throws IllegalArgumentException.
            if(expectedSequenceType == SequenceSearchQueryType.NUCLEOTIDE) {
                sequenceType = SequenceType.NUCLEOTIDE;
            }
            else if(expectedSequenceType == SequenceSearchQueryType.PROTEIN) {
                sequenceType = SequenceType.AMINO_ACID;
            }
            else {
                throw new IllegalArgumentException("Unsupported expectedSequenceType");
            }
            BlastDatabaseFiles.createDatabaseFromFasta(databaseName, file.getAbsolutePath(), sequenceType, progressListener, verifyFasta);

        }
        else {
            throw new DatabaseServiceException("Options must be an instance of LocalBlastServices.AddDatabaseOptions", false);
        }
    }

    @Override
    public void addDatabase(AnnotatedPluginDocument[] anns, String databaseName, Options options, ProgressListener progressListener) throws DatabaseServiceException {
        // IOException and DocumentOperationException are both wrapped in DatabaseServiceException,
        // keeping the original message.
        try {
            progressListener.setMessage("Creating database...");
            progressListener.setIndeterminateProgress();
            BlastDatabaseFiles.createDatabaseFromDocuments(databaseName, anns, progressListener);
        } catch (IOException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    protected void _shutdown() {
        // The file database is closed only on supported platforms.
        if(LocalBlastPlatform.isSupported()) {
            DatabaseContext.getFiles().close();
        }
    }
}
