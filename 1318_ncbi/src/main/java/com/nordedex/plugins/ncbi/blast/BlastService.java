/*
 * Exposes one BLAST program, with the databases it can search, as a database service, and hands
 * every search and document operation to an AbstractBlastService implementation. A typed-in query
 * flows through retrieve(Query…): it takes the sequence and limits from DatabaseValidator,
 * resolves the chosen database from the "blastDatabase" option, checks the residues and wraps them
 * in a one-document selection, then calls implementation.search. Retrieving existing documents
 * goes to implementation.searchDocuments. That call passes this service along, so
 * locateSummaryDocument can later match each result back to its summary.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.ComboboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import jebl.evolution.sequences.SequenceType;

public class BlastService extends DatabaseService {
    /**
     * Read only by initialize; while it stays null, no child services are reported to the
     * listener.
     */
    private ArrayList<DatabaseService> childServices = null;
    protected BlastProgram program;
    protected List<BlastDatabase> databases;

    public static final String DATABASE_OPTION = "blastDatabase";

    /**
     * Shared back end that all searches, option factories, help text, identity and pro-only status
     * are delegated to.
     */
    AbstractBlastService implementation;

    public String getHelp() {
        return implementation.describeSearch(program, databases);
    }

    @Override
    public String getUniqueID() {
        // Appending the program name means that two programs served by the same implementation
        // still get different IDs.
        return implementation.getUniqueId() + program.programName;
    }

    public BlastService(BlastProgram program, List<BlastDatabase> databases, AbstractBlastService implementation) {
        this.program = program;
        this.databases = databases;
        this.implementation = implementation;
    }

    /**
     * Forwards each non-null child to the listener; a null list or null entries are skipped rather
     * than failing.
     */
    public void initialize(GeneiousServiceListener gsm) {
        if(childServices != null) {
            for (DatabaseService child : childServices) {
                if(child != null) {
                    gsm.childServiceAdded(child);
                }
            }
        }
    }

    @Override
    public String getName() {
        return program.programName;
    }

    public String getDescription() {
        return program.getNiceName();
    }

    public Icons getIcons() {
        // The icon file name comes from the database sequence type, so nucleotide and protein
        // services show different icons.
        return IconUtilities.getIcons("database16_"+BlastProgram.sequenceTypeToString(program.databaseSequenceType)+".png");
    }

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advanced) {
        List<String> dbNames = new ArrayList<>();
        for(BlastDatabase d : databases) dbNames.add(d.niceName);
        List<ExtendedSearchOption> extendedSearchOptions = new ArrayList<>();

        String[] dbArray = dbNames.toArray(new String[dbNames.size()]);
        // With no databases, the array returned is empty: no database combobox and no advanced
        // options either. Otherwise the first nice name is the default choice, and the label is
        // shown only in advanced mode.
        if(dbArray.length!=0) {
            extendedSearchOptions.add(new ComboboxSearchOption(DATABASE_OPTION, dbArray, dbArray[0], advanced?"Database:":null));
            if(advanced) extendedSearchOptions.addAll(implementation.getSearchOptionsFactory().getExtendedSearchOptions(program));
        }

        return extendedSearchOptions.toArray(new ExtendedSearchOption[extendedSearchOptions.size()]);
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] summaries) {
        return implementation.compareDocuments(doc, summaries);
    }

    /**
     * Looks up a database by the value stored in the combobox option, which holds nice names. The
     * value "nr" is a special case: it is first matched against databaseName, taking the first
     * database whose internal name is "nr" even if its nice name differs. Otherwise the first
     * database in list order whose nice name matches exactly is returned, or null if none does,
     * which the caller turns into an error.
     */
    private BlastDatabase findDatabaseByName(String dbNiceName) {
        Optional<BlastDatabase> db = Optional.empty();

        if(dbNiceName.equals("nr")){
            db = databases.stream().filter(database -> database.databaseName.equals("nr")).findFirst();
        }

        if (db.isPresent()) {
            return db.get();
        }

        for(BlastDatabase d : databases) {
            if(dbNiceName.equals(d.niceName)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {

        String querySequence = DatabaseValidator.getQuerySequence(query);
        BlastDatabase database = findDatabaseForQuery(query);
        int maxHits = DatabaseValidator.getMaximumHits(query);
        int longestQuery = DatabaseValidator.getLongestQuery(query);
        // A missing "getHitAnnos" option means hit annotations are not requested.
        Object getAnnosObject = query.getExtendedOptionValue("getHitAnnos");
        boolean hitAnnotsRequested = getAnnosObject == null ? false : (Boolean)getAnnosObject;

        BlastSearchOptions optionsToUse = implementation.getSearchOptionsFactory().createSearchOptions(query, program, database, longestQuery);

        try {
            // The typed-in sequence is checked and turned into a document before the search;
            // invalid residues stop here with a DatabaseServiceException. Failures inside the
            // search are also rethrown as DatabaseServiceException, with the original as cause and
            // the same message.
            implementation.search(new SequenceSelectionWithDocuments(Collections.singletonList(createQueryDocument(querySequence, program.querySequenceType))), optionsToUse, database, program, callback, maxHits, hitAnnotsRequested, false, false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private BlastDatabase findDatabaseForQuery(Query query) throws DatabaseServiceException {
        String databaseName = (String)query.getExtendedOptionValue(DATABASE_OPTION);
        // The database option must be present, and must resolve through findDatabaseByName, or the
        // query is rejected before any search starts.
        if(databaseName == null) {
            throw new DatabaseServiceException("Invalid BLAST query. Error GEN-14214 (No database specified).", false);
        }
        BlastDatabase database = findDatabaseByName(databaseName);
        if (database == null) {
           throw new DatabaseServiceException("The Database \"" + databaseName + "\" cannot be found.", false);
        }
        return database;
    }

    private AnnotatedPluginDocument createQueryDocument(String querySequence, SequenceType sequenceType) throws DatabaseServiceException {
        // A non-null result is an error description; it is appended to the message thrown to the
        // caller.
        String errorMessage = SequenceUtilities.containsInvalidResidues(querySequence, sequenceType, false, false);
        if(errorMessage != null) {
            throw new DatabaseServiceException("Invalid sequence "+errorMessage, false);
        }
        DefaultSequenceDocument sequence;
        // Any type other than nucleotide is built as an amino-acid sequence.
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            sequence = new DefaultNucleotideSequence("Query", "A query sequence entered manually", querySequence, new Date());
        } else {
            sequence = new DefaultAminoAcidSequence("Query", "A query sequence entered manually", querySequence, new Date());
        }
        return DocumentUtilities.createAnnotatedPluginDocument(sequence);
    }

    @Override
    public final void retrieve(final AnnotatedPluginDocument[] docs, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // Passing this service lets the implementation call locateSummaryDocument while it matches
        // retrieved documents to their summaries.
        implementation.searchDocuments(program, docs, this, callback, urnsToNotRetrieve);
    }

    @Override
    public boolean isProOnly() {
        return implementation.isProOnly();
    }
}
