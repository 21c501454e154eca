/*
 * Base for BLAST back ends: subclasses supply search execution, retrieval, command arguments and
 * availability, and this class holds the logic they share. createServices turns lists of databases
 * and programs into one BlastService per program plus one BlastSequenceSearchService per database
 * that fits at least one program, and passes this object to each as its back end. checkQueries
 * runs before a search: it throws when every query is empty, asks the user about some empty
 * queries, and reports ambiguous ones by dialog or callback warning. retrieveWithService wraps the
 * caller's callback in a ServiceRetrieveCallback before handing retrieval to the subclass's
 * retrieveDocuments.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

public abstract class AbstractBlastService {
    /**
     * Null only when built by the no-argument constructor; isShuttingDown treats null as not
     * shutting down.
     */
    private GeneiousService service;
    public static final int DEFAULT_PAGE_SIZE = 100;
    public static final int MAX_PAGE_SIZE = 1000;

    protected AbstractBlastService() {
        // The assert is checked only when assertions are enabled, so outside tests this
        // constructor still runs and leaves the service null.
        assert (TestGeneious.isRunningTest());
        service = null;
    }

    protected AbstractBlastService(GeneiousService service) {
        this.service = service;
    }

    public boolean isShuttingDown() {
        // With no service, as under the test constructor, this reports false and work is never
        // stopped for shutdown.
        return (service == null ? false : service.hasShutdownOrStartedShuttingDown());
    }

    /**
     * The four hit fields in a fixed order; configureFields hands them, with the index field, to a
     * callback.
     */
    public static List<DocumentField> getHitFields() {
        return Arrays.asList(AbstractBlastHitDocument.FIRST_HIT_FIELD, AbstractBlastHitDocument.SECOND_HIT_FIELD,
                AbstractBlastHitDocument.THIRD_HIT_FIELD, AbstractBlastHitDocument.FOURTH_HIT_FIELD);
    }

    public static DocumentField getIndexField() {
        return AbstractBlastHitDocument.INDEX_FIELD;
    }


    public abstract void runSearch(SequenceSelectionWithDocuments sd, BlastSearch search, BlastDatabase database, BlastProgram program,
                                   RetrieveCallback callback, int maxHits, boolean urlIncludesDescription,
                                   boolean additionalPage, boolean maskLowercase) throws DatabaseServiceException;

    /**
     * The subclass's retrieveDocuments gets a ServiceRetrieveCallback built from the service, the
     * caller's callback and the hits, so results reach the caller through that wrapper.
     */
    final void retrieveWithService(final BlastProgram program, final AnnotatedPluginDocument[] hits,
                              final DatabaseService service, final RetrieveCallback callback, final URN[] docURNs) throws DatabaseServiceException {
        retrieveDocuments(program, hits, new ServiceRetrieveCallback(service, callback, hits), docURNs);
    }

    public abstract void retrieveDocuments(final BlastProgram program, final AnnotatedPluginDocument[] hits,
                              final RetrieveCallback callback, final URN[] docURNs) throws DatabaseServiceException;

    public static void configureFields(RetrieveCallback callback) {
        callback.setPropertyFields(getHitFields(), getIndexField());
    }

    protected abstract int compareDocuments(AnnotatedPluginDocument document, AnnotatedPluginDocument[] hits);

    /**
     * Checks whether all of the queries are non empty and don't contain ambiguities that BLAST can't handle
     *
     * @param queries the queries to check
     * @param originalQueryType The sequence type used to read the query residues
     * @param callback callback for issuing warnings
     * @throws DatabaseServiceException if all queries are empty or the user cancels
     */
    protected void checkQueries(List<SequenceDocument> queries, SequenceType originalQueryType, RetrieveCallback callback) throws DatabaseServiceException {
        // Names are kept only for the messages; the continue after an empty match keeps an empty
        // query out of the ambiguity scan.
        List<String> empty = new ArrayList<String>();
        List<String> ambiguous = new ArrayList<String>();
        for (SequenceDocument query : queries) {
            String sequenceString = query.getSequenceString();
            // A skipped sequence lands in neither list but still counts in queries.size(), so two
            // queries that are both skipped raise no error (0 empty of 2).
            if(skipSequence(sequenceString)) {
                continue;
            }
            if("".equals(sequenceString)) {
                 empty.add(query.getName());
                 continue;
            }
            for (char base : sequenceString.toCharArray()) {
                // The original query type picks the alphabet: amino-acid states for AMINO_ACID,
                // nucleotide states for every other type.
                State state = originalQueryType == SequenceType.AMINO_ACID ? AminoAcids.getState(base) : Nucleotides.getState(base);
                // Stop and gap characters are let through even though ambiguous; the break records
                // each query's name at most once.
                if(state.isAmbiguous() && state != AminoAcids.STOP_STATE && base != '-') {
                    ambiguous.add(query.getName());
                    break;
                }
            }
        }
        // An empty list gives 0 == 0 and the "haven't entered" message; three queries that are all
        // empty give "All queries were empty"; one empty of three asks for confirmation.
        if (empty.size() == queries.size()) {
            throw new DatabaseServiceException(empty.size() > 0 ? "All queries were empty" : "You haven't entered a sequence to blast for", false);
        } else if (empty.size() > 0) {
            // A No answer throws DocumentRetrievalCanceledException here, so the ambiguity check
            // is never reached.
            confirmQueryProblem("Some of your queries are empty. Do you wish to continue?");
        }

        if(!ambiguous.isEmpty()) {
            String message = "You have entered " + (queries.size() > 1 ? "queries" : "a query") + " with ambiguities - " +
                    "this may cause the search to return no hits.\n\n" +
                    "Even though BLAST accepts nucleotide queries with ambiguities, " +
                    "BLAST will treat the ambiguities as mismatches.  " +
                    "In short queries, these ambiguous bases may break the query " +
                    "in such a way that no valid word is available for BLAST to index the query " +
                    "and identify initial word hits, " +
                    "thus preventing BLAST from finding any matches in the database.";
            // Names are listed only for more than one query and fewer than ten ambiguous ones;
            // twelve ambiguous queries get the message without the list.
            if(queries.size() > 1 && ambiguous.size() < 10) {
                String amb = StringUtilities.join("\n", ambiguous);
                message += "\n\nQueries with ambiguities:\n" + amb;
            }
            String title = "Ambiguous Query";
            // Headless or test runs get a callback warning instead of a modal dialog; either way
            // an ambiguity never stops the search.
            if(Geneious.isHeadless() || TestGeneious.isRunningTest()) {
                callback.issueWarning(message, title);
            } else {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION),
                        message, "BlastingAmbigQuery", "Don't show again");
            }
        }
    }

    /**
     * Allows to implementors to skip checks for ambiguous bases in a specified query. By default this method returns <code>false</code>
     * @param sequanceString The sequence to check
     * @return <code>true</code> if the checks should be skipped on the specified sequence, <code>false</code> if the checks should be performed as normal.   
     */
    protected boolean skipSequence(String sequanceString) {
        // Default keeps every sequence in the checks; subclasses override to exempt particular
        // sequences.
        return false;
    } 

    /**
     * The dialog runs through invokeNowOrWait, which blocks until it is answered; the
     * AtomicBoolean carries the answer out of the Runnable so the exception is thrown on the
     * calling thread.
     */
    private void confirmQueryProblem(final String text) throws DatabaseServiceException {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                Object result = Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO, "Query problem", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION), text);
                // Only an explicit NO cancels; any other result lets the search go on.
                if(result.equals(Dialogs.NO)) {
                    cancelled.set(true);
                }
            }
        });
        if(cancelled.get()) {
            throw new DocumentRetrievalCanceledException();
        }
    }

    protected abstract String getProgramDescription();

    public abstract BlastEngine getRunner();

    /**
     * Default accepts every pair; an override drops pairs from createServices.
     */
    public boolean isCompatible(BlastProgram program, BlastDatabase database) {
        return true;
    }

    public final List<GeneiousService> createServices(List<BlastDatabase> databases, List<BlastProgram> programs) {
        // With no databases, no service is made, not even the per-program ones.
        if (databases.isEmpty()) {
            return Collections.emptyList();
        }
        // one service per program, plus one per database listing the programs it supports
        List<GeneiousService> returnValue = new ArrayList<GeneiousService>();
        // Collects, for each database, the programs that fit it, in the order of the programs
        // list.
        Map<BlastDatabase, List<BlastProgram>> searchesForDatabases = new HashMap<BlastDatabase, List<BlastProgram>>();
        for (BlastProgram blastSearch : programs) {
            List<BlastDatabase> blastDatabases = new ArrayList<BlastDatabase>();
            for (BlastDatabase blastDatabase : databases) {
                // A pair is kept only if the database supports the program's databaseSequenceType
                // and isCompatible agrees.
                if (!blastDatabase.supportsSequenceType(blastSearch.databaseSequenceType) || !isCompatible(blastSearch, blastDatabase)) {
                    continue;
                }
                blastDatabases.add(blastDatabase);
                List<BlastProgram> blastPrograms = searchesForDatabases.get(blastDatabase);
                if (blastPrograms == null) {
                    blastPrograms = new ArrayList<BlastProgram>();
                    searchesForDatabases.put(blastDatabase, blastPrograms);
                }
                blastPrograms.add(blastSearch);
            }
            // Added for every program, even one that matched no database and so gets an empty
            // list.
            returnValue.add(new BlastService(blastSearch, blastDatabases, this));
        }
        // HashMap order, so the database services follow no set order; a database that fits no
        // program gets none. Two programs and three databases, each fitting one program, yield two
        // BlastService plus three BlastSequenceSearchService entries.
        for (Map.Entry<BlastDatabase, List<BlastProgram>> entry : searchesForDatabases.entrySet()) {
            returnValue.add(new BlastSequenceSearchService(entry.getKey(), entry.getValue(), this));
        }
        return returnValue;
    }

    public abstract String getCommandArgs(BlastProgram search, List<BlastDatabase> databases);

    public abstract String getExecutablePath();

    public abstract boolean requiresLocalFiles();

    public abstract boolean isRunnable();

    public abstract boolean isAvailable();

    public abstract boolean isEnabled();



}
