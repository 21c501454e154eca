/*
 * Offers one BLAST program as a database service searched with a typed-in sequence against a
 * chosen database from a list. retrieve(Query) reads the sequence, database name, extend range,
 * max hits and annotation flag from the query, checks the sequence, builds a temporary query
 * document and runs a single-query engine search. Retrieval of summary documents is forwarded to
 * the engine with this service's program. The database combobox written by
 * getExtendedSearchOptions and the lookup in findDatabaseForQuery share the DATABASE_OPTION code.
 */
package com.nordedex.plugins.ncbi.blast;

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

import jebl.evolution.sequences.SequenceType;

public class BlastService extends DatabaseService {

    private ArrayList<DatabaseService> childServices = null;
    protected BlastProgram program;
    protected List<BlastDatabase> databases;
    /**
     * Code of the database combobox; findDatabaseForQuery reads the chosen name back under the
     * same key.
     */
    public static final String DATABASE_OPTION = "blastDatabase";

    BlastSearchEngine searchEngine;

    public String getHelp() {
        return searchEngine.getHelp(program, databases);
    }

    public String getUniqueID() {
        // Engine prefix plus program name, so each engine and program pair has its own ID.
        return searchEngine.getUniqueIDPrefix()+program.programName;
    }

    public BlastService(BlastProgram program, List<BlastDatabase> databases, BlastSearchEngine searchEngine) {
        this.program = program;
        this.databases = databases;
        this.searchEngine = searchEngine;
    }

    public void initialize(GeneiousServiceListener geneiousServiceListener) {
        // Registers each non-null child service with the listener; when no list is set, nothing is
        // registered.
        if(childServices != null) {
            for(DatabaseService service : childServices) {
                if(service == null) {
                    continue;
                }
                geneiousServiceListener.childServiceAdded(service);
            }
        }
    }

    public String getName() {
        return program.programName;
    }

    public String getDescription() {
        return program.getNiceName();
    }


    public Icons getIcons() {
        // The icon file name is built from the database sequence type of the program.
        return IconUtilities.getIcons("database16_" + BlastProgram.sequenceTypeToString(program.databaseSequenceType) + ".png");
    }

    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    /**
     * A database combobox defaulting to the first name, plus the program's search options when
     * labels are shown; with no databases the result is empty.
     */
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean showLabels) {
        List<String> databaseNames = new ArrayList<String>();
        for(BlastDatabase database : databases) {
            databaseNames.add(database.name);
        }
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();

        String[] namesArray = databaseNames.toArray(new String[databaseNames.size()]);
        if(namesArray.length != 0) {
            options.add(new ComboboxSearchOption(DATABASE_OPTION, namesArray, namesArray[0], showLabels ? "Database:" : null));
            if(showLabels) {
                options.addAll(searchEngine.getOptionFactory().getSearchOptions(program));
            }
        }
        return options.toArray(new ExtendedSearchOption[options.size()]);
    }

    public int locateSummaryDocument(AnnotatedPluginDocument queryDoc, AnnotatedPluginDocument[] existingHitSummaries) {
        return searchEngine.locateSummaryDocument(queryDoc, existingHitSummaries);
    }

    /**
     * Exact, case-sensitive name match; the first match wins and null means none.
     */
    protected BlastDatabase findDatabase(String databaseName) {
        for(BlastDatabase db : databases) {
            if(databaseName.equals(db.name)) {
                return db;
            }
        }
        return null;
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnToFetch) throws DatabaseServiceException {
        String sequence = BlastOptionReader.getQuerySequence(query);
        BlastDatabase database = findDatabaseForQuery(query);
        int extendRange = BlastOptionReader.getExtendRange(query);
        int maxHits = BlastOptionReader.getMaxHits(query);
        Object anno = query.getExtendedOptionValue("getHitAnnos");
        // A missing getHitAnnos option means no annotation.
        boolean annotate = anno == null ? false : (Boolean)anno;
        BlastSearchParams searchParams = searchEngine.getOptionFactory().createSearchParams(query, program, database, maxHits);
        try {
            // Always a single query with binning and query-centric output off.
            searchEngine.search(new SequenceSelectionWithDocuments(Collections.singletonList(createQueryDocument(sequence, program.querySequenceType))),
                    searchParams , database, program, callback, extendRange, annotate, false, false);
        }  catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    private BlastDatabase findDatabaseForQuery(Query query) throws DatabaseServiceException {
        String databaseName = (String)query.getExtendedOptionValue(DATABASE_OPTION);
        // A missing database name and an unknown one raise different non-retryable errors.
        if(databaseName == null)
            throw new DatabaseServiceException("Invalid BLAST query. Error GEN-14214 (No database specified).", false);
        BlastDatabase database = findDatabase(databaseName);
        if (database == null) {
            throw new DatabaseServiceException("The Database \"" + databaseName + "\" cannot be found.", false);
        }
        return database;
    }

    private AnnotatedPluginDocument createQueryDocument(String sequence, SequenceType sequenceType) throws DatabaseServiceException {
        // A non-null result names the offending residues and rejects the query before any document
        // is built.
        String invalidCharacter = SequenceUtilities.containsInvalidResidues(sequence, sequenceType, false, false);
        if(invalidCharacter != null) {
            throw new DatabaseServiceException("Invalid sequence "+invalidCharacter, false);
        }
        DefaultSequenceDocument queryDocument;
        // Every type other than nucleotide is built as an amino acid sequence named "Query" and
        // stamped with the current time.
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            queryDocument = new DefaultNucleotideSequence("Query", "A query sequence entered manually", sequence, new Date());
        }
        else {
            queryDocument = new DefaultAminoAcidSequence("Query", "A query sequence entered manually", sequence, new Date());
        }

        return DocumentUtilities.createAnnotatedPluginDocument(queryDocument);
    }

    /**
     * Cannot be overridden; summaries go straight to the engine with this service's single
     * program, without grouping.
     */
    public final void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnToFetch) throws DatabaseServiceException {
        searchEngine.retrieve(program, documents, this, callback, urnToFetch);
    }

    public boolean isProOnly() {
        return searchEngine.isProOnly();
    }

}
