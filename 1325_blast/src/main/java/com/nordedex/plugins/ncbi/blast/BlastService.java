/*
 * Offers one BLAST program over a list of databases as a query-based service. The search panel
 * combines a database combobox, built from the databases list, with the engine's option set for
 * the program. retrieve(Query) reads the sequence text, database name, threads, max hits and
 * annotation flag from the query. It checks the typed residues, wraps them in a new query document
 * and runs the engine, which sends results straight to the callback. Summary documents are
 * expanded to full results by the engine, using this service's program.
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
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * A generic version of the service used by Normal NCBI Blast
 */
public class BlastService extends DatabaseService {

    /**
     * While null, initialize registers no child services; any null entries in the list are also
     * skipped.
     */
    private ArrayList<DatabaseService> childServices = null;
    protected BlastProgram program;
    protected List<BlastDatabase> databases;
    /**
     * The same key names the database combobox in getExtendedSearchOptions and is read back in
     * getDatabaseFromQuery, so the two must stay in step.
     */
    public static final String DATABASE_OPTION_CODE = "blastDatabase";
    BlastSearchEngine searchEngine;

    public String getHelp() {
        return searchEngine.getHelp(program, databases);
    }

    @Override
    public String getUniqueID() {
        // The engine's prefix plus the program name. For example, a prefix "X-" with program name
        // "blastn" gives "X-blastn".
        return searchEngine.getIdPrefix() + program.programName;
    }

    /**
     * Construct a Database service for a blast program
     *
     * @param program the blast program to use
     * @param databases   blast databases available for this program
     * @param searchEngine search engine supplying the database
     */
    public BlastService(BlastProgram program, List<BlastDatabase> databases, BlastSearchEngine searchEngine) {
        this.program = program;
        this.databases = databases;
        this.searchEngine = searchEngine;
    }

    @Override
    public void initialize(GeneiousServiceListener gsl) {
        if (childServices != null) {
            for(DatabaseService service : childServices) {
                if (service != null) {
                    gsl.childServiceAdded(service);
                }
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

    @Override
    public QueryField[] getSearchFields() {
        return new QueryField[0];
    }

    /**
     * With no databases, the result is an empty array, and even the program options are left out.
     * Otherwise the combobox defaults to the first database. It is labelled only for searching,
     * and only then are the engine's program options appended.
     */
    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean forSearch) {
        List<String> databaseNames = new ArrayList<String>();
        for (BlastDatabase database : databases) {
            databaseNames.add(database.name);
        }
        List<ExtendedSearchOption> optionsList = new ArrayList<ExtendedSearchOption>();
        String[] databaseValues = databaseNames.toArray(new String[databaseNames.size()]);
        if(databaseValues.length != 0) {
            optionsList.add(new ComboboxSearchOption(DATABASE_OPTION_CODE, databaseValues, databaseValues[0], forSearch ? "Database:" : null));
            if (forSearch) {
                List<ExtendedSearchOption> programSearchOptions = searchEngine.getOptionsProvider().getExtendedSearchOptions(program);
                optionsList.addAll(programSearchOptions);
            }
        }
        return optionsList.toArray(new ExtendedSearchOption[optionsList.size()]);
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument toRetrieve, AnnotatedPluginDocument[] searchResults) {
        return searchEngine.findSummaryIndex(toRetrieve, searchResults);
    }

    /**
     * Matches names exactly, including case, and returns null when none matches;
     * getDatabaseFromQuery turns that null into an error.
     */
    protected BlastDatabase findDatabase(String databaseName) {
        for (BlastDatabase blastDatabase : databases) {
            if(databaseName.equals(blastDatabase.name)) {
                return blastDatabase;
            }
        }
        return null;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] fieldsToFill) throws DatabaseServiceException {
        String sequenceData = BlastOptionReader.getQuerySequence(query);
        BlastDatabase database = getDatabaseFromQuery(query);
        int threads = BlastOptionReader.getThreads(query);
        int maxHits = BlastOptionReader.getMaxHits(query);
        Object getHitAnnosObject = query.getExtendedOptionValue("getHitAnnos");
        // A missing annotation flag counts as false; when the flag is present, its value must be a
        // Boolean.
        boolean getHitAnnos = getHitAnnosObject == null ? false : (Boolean) getHitAnnosObject;

        Multimap<String, String> params = searchEngine.getOptionsProvider().getParameters(query, program);

        try{
            // Results go straight to the caller's callback. Hits/no-hits binning and
            // query-centric-only output are both off for typed queries, and
            // DocumentOperationException is rethrown as DatabaseServiceException.
            searchEngine.runSearch(new SequenceSelectionWithDocuments(Collections.singletonList(createQueryDocument(sequenceData, program.querySequenceType))), params, database, program, callback, maxHits, threads, getHitAnnos, false, false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * A missing database option and an unknown database name each fail with their own message.
     */
    private BlastDatabase getDatabaseFromQuery(Query query) throws DatabaseServiceException {
        String databaseString = (String) query.getExtendedOptionValue(DATABASE_OPTION_CODE);
        if(databaseString == null) {
            throw new DatabaseServiceException("Invalid BLAST query. Error GEN-14214 (No database specified).", false);
        }
        BlastDatabase database = findDatabase(databaseString);
        if(database == null) {
            throw new DatabaseServiceException("The Database \"" + databaseString + "\" cannot be found.", false);
        }
        return database;
    }

    /**
     * Rejects text that holds a residue invalid for the program's query type and reports that
     * residue. Any type other than nucleotide is built as an amino-acid sequence named "Query" and
     * stamped with the current time.
     */
    private AnnotatedPluginDocument createQueryDocument(String sequenceData, SequenceType sequenceType) throws DatabaseServiceException {
        String invalidResidue = SequenceUtilities.containsInvalidResidues(sequenceData, sequenceType, false, false);
        if(invalidResidue != null) {
            throw new DatabaseServiceException("Invalid sequence " + invalidResidue, false);
        }
        DefaultSequenceDocument document;
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            document = new DefaultNucleotideSequence("Query", "A query sequence entered manually", sequenceData, new Date());
        } else {
            document = new DefaultAminoAcidSequence("Query", "A query sequence entered manually", sequenceData, new Date());
        }

        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    /*
     This method will fetch the full alignment from a summary document.
     */
    @Override
    public final void retrieve(AnnotatedPluginDocument[] selection, RetrieveCallback callback, URN[] fieldsToFill) throws DatabaseServiceException {
        // Uses this service's single program for every document in the selection, unlike the
        // per-program grouping in the sequence-search service.
        searchEngine.retrieveDocuments(program, selection, this, callback, fieldsToFill);
    }

    @Override
    public boolean isProOnly() {
        return searchEngine.isProOnly();
    }
}
