package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;
import jebl.evolution.sequences.Utils;

/**
 * Abstract class for BLAST search engines in Geneious. A search engine creates GeneiousServices for each
 * BlastProgram and for each BlastDatabase, which can be used to perform a BLAST search against one or more databases.
 */
abstract public class BlastSearchEngine
{
    //this should not be used for internal test purposes!
    private GeneiousService geneiousService;

    public static final int defaultHitLimit = 100;

   //only to be used for testing
    protected BlastSearchEngine()
    {
        // This is only checked when assertions are enabled. geneiousService stays null, so
        // isServiceShuttingDown always returns false.
        assert TestGeneious.isRunningTest();
        this.geneiousService = null;
    }

    protected BlastSearchEngine(GeneiousService geneiousService) {
        this.geneiousService = geneiousService;
    }


    public boolean isServiceShuttingDown() {
        // A null service, from the test constructor, never counts as shutting down.
        return geneiousService != null && geneiousService.hasShutdownOrStartedShuttingDown();
    }


    /**
     * Returns a list of the blast hit fields available for this search engine.
     *
     * @return a list of the blast hit fields available for this search engine.
     */
    public List<DocumentField> getHitFields() {
        return Arrays.asList(AbstractBlastHitDocument.PRIMARY_HIT_FIELD, AbstractBlastHitDocument.SECONDARY_HIT_FIELD, AbstractBlastHitDocument.TERTIARY_HIT_FIELD);
    }

    public DocumentField getDefaultHitField() {
        return AbstractBlastHitDocument.PRIMARY_HIT_FIELD;
    }


    /** Performs the real work of searching.
     *
     * @param querySequences Sequences submitted by the user to find hits for.
     * @param queryOptions Options specified by the user selected for the search.
     * @param ncbiDatabase The database to be searched.
     * @param program The blast program to use for the search.
     * @param callback Callback to be used to perform processing of search results.
     * @param resultsStart The index of the first result to provide.
     * @param resultsEnd The index of the last result to provide.
     * @param hitsMustHaveAlignments If true, hits must have alignments.
     * @param alignmentAndSequence If true, hits are provided as combined alignment and sequence documents.
     * @param autoAlign True if hit documents found should be aligned to the query
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException If anything goes wrong.
     */

    public abstract void performSearch(SequenceSelectionWithDocuments querySequences, Multimap<String, String> queryOptions, BlastDatabase ncbiDatabase, BlastProgram program, RetrieveCallback callback, int resultsStart, int resultsEnd, boolean hitsMustHaveAlignments, boolean alignmentAndSequence, boolean autoAlign) throws DatabaseServiceException;

    /**
     * Sets the property fields of the callback to this search engine's hit fields.
     *
     * @param callback The callback to configure.
     */
    public void configureCallback(RetrieveCallback callback) {
        callback.setPropertyFields(getHitFields(), getDefaultHitField());
    }

    /**
     * A score for how able this search engine is to handle a data instance.
     *
     * @param data The data.
     * @return A assessment of how able this service is for serving the data instance
     */
    protected abstract int scoreDocument(AnnotatedPluginDocument data, AnnotatedPluginDocument[] allData);

    /**
     * Checks the queries before a search and asks the user, or warns, about empty, mistyped or
     * ambiguous ones. An empty list throws. Answering No to any question throws
     * DocumentRetrievalCanceledException, which ends the search.
     */
    protected void checkQueries(List<SequenceDocument> documents, SequenceType sequenceType, RetrieveCallback callback) throws DatabaseServiceException {
        List<String> empty = new ArrayList<String>();
        List<String> ambiguousQueries = new ArrayList<String>();
        Set<SequenceType> actualSequenceTypes = new LinkedHashSet<SequenceType>();
        for(SequenceDocument document : documents) {
            String sequence = document.getSequenceString();
            // Ignored queries are counted neither as empty nor as ambiguous, so they never trigger
            // the "all queries were empty" error.
            if(isQueryIgnored(sequence)) continue;
            else if("".equals(sequence)) {
                empty.add(document.getName());
                continue;
            }

            // The guessed type of each query is compared later with the requested search type. The
            // set keeps first-seen order for the message.
            actualSequenceTypes.add(Utils.guessSequenceType(sequence));

            boolean ambiguous = false;
            for(char c : sequence.toCharArray()) {
                // Ambiguity is judged in the alphabet of the requested search, not the guessed
                // one.
                State state = sequenceType == SequenceType.AMINO_ACID ? AminoAcids.getState(c) : Nucleotides.getState(c);
                // Stop codons and gap characters are not treated as ambiguities, even though the
                // state reports them as ambiguous.
                if(state.isAmbiguous() && state != AminoAcids.STOP_STATE && c != '-') {
                    ambiguous = true;
                    break;
                }
            }
            if(ambiguous) {
                ambiguousQueries.add(document.getName());
            }
        }

        // With an empty list both sizes are 0, so the "haven't entered a sequence" message is
        // used. If at least one query is empty, it is "All queries were empty".
        if(empty.size() == documents.size()) {
            throw new DatabaseServiceException(empty.size() > 0 ? "All queries were empty" : "You haven't entered a sequence to blast for", false);
        } else if(empty.size() > 0) {
            confirmWithUser("Some of your queries are empty. Do you wish to continue?");
        }


        // The type mismatch check runs only with a GUI, because confirmWithUser shows a dialog.
        if(!Geneious.isHeadless()) {
            boolean mismatch = false;
            for (SequenceType type : actualSequenceTypes) {
                // Once set, mismatch stays true. Any guessed type that differs from the requested
                // one triggers the question.
                if (mismatch || type != sequenceType) {
                    mismatch = true;
                }
            }

            if (mismatch) {
                List<String> sequenceTypeNames = new ArrayList<String>();
                for (SequenceType type : actualSequenceTypes) {
                    sequenceTypeNames.add(BlastProgram.sequenceTypeToString(type));
                }
                confirmWithUser("You are performing a " + BlastProgram.sequenceTypeToString(sequenceType) + " search, but the " + (documents.size() > 1 ? "queries" : "query") +
                        " you entered " + (documents.size() > 1 ? "look like they are " : "looks like a ") +
                        StringUtilities.humanJoin(sequenceTypeNames) + (documents.size() > 1 ? " queries" : " query") + ". Are sure you wish to continue?" + getQueryTypeSuffix());
            }
        }

        if(!ambiguousQueries.isEmpty()) {
            String message = "You have entered " + (documents.size() > 1 ? "queries" : "a query") + " with ambiguities - " +
                    "this may cause the search to return no hits.\n\n" +
                    "Even though BLAST accepts nucleotide queries with ambiguities, " +
                    "BLAST will treat the ambiguities as mismatches.  " +
                    "In short queries, these ambiguous bases may break the query " +
                    "in such a way that no valid word is available for BLAST to index the query " +
                    "and identify initial word hits, " +
                    "thus preventing BLAST from finding any matches in the database.";
            // Names are listed only for more than one query and fewer than 10 ambiguous ones, to
            // keep the dialog short.
            if(documents.size() > 1 && ambiguousQueries.size() < 10) {
                String queryList = StringUtilities.join("\n", ambiguousQueries);
                message += "\n\nQueries with ambiguities:\n" + queryList;
            }

            String title = "Ambiguous Query";
            // Headless runs and tests get a callback warning instead of a modal dialog.
            if(Geneious.isHeadless() || TestGeneious.isRunningTest()) {
                callback.issueWarning(message, title);
            } else {
                // The "BlastingAmbigQuery" key stores the user's "Don't show again" choice for
                // this notice.
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION), message, "BlastingAmbigQuery", "Don't show again");
            }
        }
    }

    protected boolean isQueryIgnored(String queryString) {
        return false;
    }

    /**
     * Shows a Yes/No dialog on the UI thread and waits for the answer. The AtomicBoolean carries
     * the answer back to the calling thread.
     */
    private void confirmWithUser(String message) throws DatabaseServiceException {
        final String message1 = message;
        final AtomicBoolean answeredNo = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                final Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.YES_NO, "Query problem", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
                if (Dialogs.showDialog(options, message1).equals(Dialogs.NO)) {
                    answeredNo.set(true);
                }
            }
        });
        if (answeredNo.get()) {
            // The search is cancelled, not failed, when the user declines.
            throw new DocumentRetrievalCanceledException();
        }
    }

    protected abstract String getQueryTypeSuffix();

    /**
     *
     * @return The options provider that will be used for searching this engine.
     */
    public abstract BlastSearchProvider getSearchOptions();

    public boolean isCompatible(BlastProgram program, BlastDatabase database) {
        return true;    
    }

    /**
     * Return GeneiousServices representing each type of query that can be run with this BlastSearchEngine.  Takes
     * a list of databases and List of BlastProgram and creates a BlastService for every program with its compatible
     * databases, and a BlastSequenceSearchService for every database with its compatible programs.
     *
     * @param databases The databases that blast queries can be run against
     * @param programs  The blast programs supported by this search engine
     * @return A list of all GeneiousServices that can be used with this search engine.
     */
    public final List<GeneiousService> createServices(List<BlastDatabase> databases, List<BlastProgram> programs) {
        // With no databases, not even the per-program services are created.
        if(databases.isEmpty()) {
            return Collections.emptyList();
        }

        List<GeneiousService> result = new ArrayList<GeneiousService>();
        Map<BlastDatabase, List<BlastProgram>> sequenceServiceDatabases = new HashMap<BlastDatabase, List<BlastProgram>>();

        for(BlastProgram program : programs) {
            List<BlastDatabase> databaseList = new ArrayList<BlastDatabase>();
            for(BlastDatabase database : databases) {
                // One pass fills both directions. Each program collects its databases, and each
                // database collects its programs.
                if (database.supportsSequenceType(program.databaseSequenceType) && isCompatible(program, database)) {
                    databaseList.add(database);

                    List<BlastProgram> programList = sequenceServiceDatabases.get(database);
                    if(programList == null) {
                        programList = new ArrayList<BlastProgram>();
                        sequenceServiceDatabases.put(database, programList);
                    }
                    programList.add(program);    
                }
            }
            // Every program gets a BlastService, even one with no compatible database. Example: 2
            // programs and 3 databases give 2 BlastServices plus one BlastSequenceSearchService
            // for each database that matched at least one program, so at most 3.
            result.add(new BlastService(program, databaseList, this));
        }
        // The order of these services follows HashMap iteration and is not defined.
        for(Map.Entry<BlastDatabase, List<BlastProgram>> entry : sequenceServiceDatabases.entrySet()) {
            result.add(new BlastSequenceSearchService(entry.getKey(), entry.getValue(), this));
        }


        return result;
    }

    public abstract String buildServiceName(BlastProgram program, List<BlastDatabase> databaseList);

    /**
     * A prettyname for the search engine
     *
     * @return The prettyname
     */
    public abstract String getName();

    /**
     * @return true if the search engine is available to be loaded.
     */
    public abstract boolean isAvailable();    

    public abstract boolean requiresLogin();

    public abstract boolean isEnabled();

    /**
     * By default nothing is retrieved and the callback is not called.
     */
    public void retrieveHit(String accession, RetrieveCallback callback) throws DatabaseServiceException {

    }

    public final void performSearchWithService(BlastProgram program, AnnotatedPluginDocument[] queries, DatabaseService service, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // The wrapping callback merges each retrieved sequence with its matching hit among the
        // queries before it reaches the caller's callback.
        CombinedHitRetrieveCallback hitRetrieveCallback = new CombinedHitRetrieveCallback(service, callback, queries);
        performRetrieval(program, queries, hitRetrieveCallback, urns);
    }

    public abstract void performRetrieval(BlastProgram program, AnnotatedPluginDocument[] queries, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException;
}
