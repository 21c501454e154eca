/*
 * Base for BLAST search back ends: subclasses run the actual search, while this class checks
 * queries, wraps callbacks and builds the services shown to the user. runSearch wraps the caller's
 * callback in a SummaryHitCallback and then hands off to the subclass's searchDocuments.
 * checkQueries reads every residue of each query. It aborts when all queries are empty or when one
 * holds Inosine, asks whether to go on when only some are empty, and warns about ambiguities.
 * createServices pairs each program with the databases it can search, giving one BlastService per
 * program and one BlastSequenceSearchService per database matched by at least one program.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.common.privateapi.BlastDialogPreferences;
import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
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
     * Null only when built through the test constructor; isShutdown treats a null service as
     * running.
     */
    protected GeneiousService service;

    protected AbstractBlastService() {
        // The no-argument constructor is only meant for tests, which the assert checks when
        // assertions are enabled.
        assert TestGeneious.isRunningTest();
        this.service = null;
    }

    protected AbstractBlastService(GeneiousService service) {
        this.service = service;
    }

    public boolean isShutdown() {
        // Returns false when there is no service, so test instances never count as shut down.
        return service != null && service.hasShutdownOrStartedShuttingDown();
    }

    /**
     * The four hit columns passed by configureCallback, returned as a fixed-size list.
     */
    public static List<DocumentField> getPropertyFields() {
        return Arrays.asList(AbstractBlastHitDocument.evalueField, AbstractBlastHitDocument.gradeField, AbstractBlastHitDocument.hitStartField, AbstractBlastHitDocument.hitEndField);
    }

    public static DocumentField getPrimaryField() {
        return AbstractBlastHitDocument.bitScoreField;
    }

    public abstract void search(SequenceSelectionWithDocuments documentSelection, BlastSearchOptions searchOptions, BlastDatabase database,
                                BlastProgram program, RetrieveCallback callback, int hitLimit, boolean enableCache,
                                boolean saveAlignments, boolean removeIdenticalMatches
    ) throws DatabaseServiceException;

    /**
     * Final, so every subclass search that comes through here sees the caller's callback only
     * through the SummaryHitCallback wrapper built with the query documents.
     */
    final void runSearch(BlastProgram blastProgram,
                                  AnnotatedPluginDocument[] query,
                                  DatabaseService databaseService,
                                  RetrieveCallback callback, URN[] locallyStoredQueryUrns) throws DatabaseServiceException {
        SummaryHitCallback wrappedCallback = new SummaryHitCallback(databaseService, callback, query);
        searchDocuments(blastProgram, query, wrappedCallback, locallyStoredQueryUrns);
    }

    public abstract void searchDocuments(BlastProgram blastProgram,
                                         AnnotatedPluginDocument[] query,
                                         RetrieveCallback callback, URN[] locallyStoredQueryUrns) throws DatabaseServiceException;

    /**
     * Sets the hit property columns with bit score as the primary field; the XML handlers call
     * this once per query iteration.
     */
    public static void configureCallback(RetrieveCallback callback) {
        callback.setPropertyFields(getPropertyFields(), getPrimaryField());
    }

    protected abstract int compareDocuments(AnnotatedPluginDocument o1, AnnotatedPluginDocument[] query);

    /**
     * Throws DatabaseServiceException to stop the search, or DocumentRetrievalCanceledException
     * when the user declines to continue; returns normally, with at most a warning, in all other
     * cases.
     */
    protected void checkQueries(List<SequenceDocument> advancedOptionsQueryDocuments, SequenceType expectedType, RetrieveCallback callback) throws DatabaseServiceException {
        List<String> emptyDocumentNames = new ArrayList<String>();
        List<String> ambiguousDocumentNames = new ArrayList<String>();

        for (SequenceDocument document : advancedOptionsQueryDocuments) {
            String sequence = document.getSequenceString();
            // Subclass hook; skipped sequences count neither as empty nor as ambiguous.
            if(shouldSkipSequence(sequence)) {
                continue;
            }
            if("".equals(sequence)) {
                emptyDocumentNames.add(document.getName());
                continue;
            }
            boolean seenAmbiguousResidue = false;
            for (char residue : sequence.toCharArray()) {
                // Only AMINO_ACID uses the amino acid alphabet; every other expected type is read
                // as nucleotides.
                State residueState = expectedType == SequenceType.AMINO_ACID ? AminoAcids.getState(residue) : Nucleotides.getState(residue);
                // Stop codons and '-' gaps are not reported as ambiguities even when their State
                // says ambiguous.
                if(residueState.isAmbiguous() && residueState != AminoAcids.STOP_STATE && residue != '-') {
                    // The flag adds each document's name once, however many ambiguous residues it
                    // has.
                    if(!seenAmbiguousResidue) {
                        ambiguousDocumentNames.add(document.getName());
                        seenAmbiguousResidue = true;
                    }
                    // Inosine is checked only inside the ambiguous branch and throws at once, so
                    // later documents are not examined.
                    if(residueState.equals(Nucleotides.I_STATE)) {
                        throw new DatabaseServiceException("<b>Queries contain Inosine.</b> <br>" +
                                "NCBI does not handle Inosine, please remove or replace any Inosine in your query.", false);
                    }
                }
            }
        }
        // Also covers an empty query list (0 == 0), which gives the "haven't entered a sequence"
        // message. For example, with three queries of which two are empty, sizes 2 and 3 differ,
        // so the user is asked instead.
        if(emptyDocumentNames.size() == advancedOptionsQueryDocuments.size()) {
            throw new DatabaseServiceException(emptyDocumentNames.size() > 0 ? "All queries were empty" : "You haven't entered a sequence to blast for",false);
        }

        if(emptyDocumentNames.size() > 0) {
            askToContinue("Some of your queries are empty. Do you wish to continue?");
        }

        // Ambiguities only warn; the search goes ahead either way.
        if(!ambiguousDocumentNames.isEmpty()) {
            String warningMessage = "You have entered " + (advancedOptionsQueryDocuments.size() > 1 ? "queries" : "a query") + " with ambiguities - " +
                    "this may cause the search to return no hits.\n\n" +
                    "Even though BLAST accepts nucleotide queries with ambiguities, BLAST will treat the ambiguities as mismatches.  " +
                    "In short queries, these ambiguous bases may break the query in such a way that no valid word is available for BLAST to index the query and identify initial word hits, thus preventing BLAST from finding any matches in the database.";
            // Names are listed only for multi-query searches with fewer than 10 ambiguous queries,
            // which keeps the dialog short.
            if(advancedOptionsQueryDocuments.size() > 1 && ambiguousDocumentNames.size() < 10) {
                String queryList = StringUtilities.join("\n", ambiguousDocumentNames);
                warningMessage += "\n\nQueries with ambiguities:\n" + queryList;
            }
            String title = "Ambiguous Query";
            // Interactive runs show a dialog the user can suppress under the "BlastingAmbigQuery"
            // key; non-interactive and test runs send the same text through the callback.
            if(!BlastDialogPreferences.isNonInteractive() && !TestGeneious.isRunningTest()) {
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, title, null, Dialogs.DialogIcon.INFORMATION),
                        warningMessage, "BlastingAmbigQuery", "Don't show again");
            }
            else {
                callback.issueWarning(warningMessage, title);
            }
        }
    }

    protected boolean shouldSkipSequence(String sequence) {
        return false;
    }

    /**
     * Runs the yes/no dialog through invokeNowOrWait and waits for it; the AtomicBoolean carries
     * the answer back from the dialog's thread.
     */
    private void askToContinue(final String message) throws DatabaseServiceException {
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                if(Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.YES_NO, "Query problem", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION), message).equals(Dialogs.NO)) {
                    cancelled.set(true);
                }
            }
        });
        if(cancelled.get()) {
            throw new DocumentRetrievalCanceledException();
        }
    }


    protected abstract String getBlastDescription();

    public abstract BlastExtendedOptionsManager getExtendedOptions();

    /**
     * Subclasses override this to drop program and database pairs; createServices consults it for
     * each pair.
     */
    public boolean supportsCombination(BlastProgram program, BlastDatabase blastDatabase) {
        // Everything is supported by default
        return true;
    }

    /**
     * Example: programs P (nucleotide database type) and Q (protein), databases N (nucleotide) and
     * R (protein). This gives BlastService(P,[N]) and BlastService(Q,[R]), then
     * BlastSequenceSearchService(N,[P]) and (R,[Q]).
     */
    public final List<GeneiousService> createServices(List<BlastDatabase> databases, List<BlastProgram> programs) {
        // With no databases, no services are made even for the programs.
        if(databases.isEmpty()) {
            return Collections.emptyList();
        }

        List<GeneiousService> defaultServices = new ArrayList<GeneiousService>();

        Map<BlastDatabase, List<BlastProgram>> categoryToPrograms = new HashMap<BlastDatabase, List<BlastProgram>>();

        for (BlastProgram blastProgram : programs) {
            // A program still gets a BlastService when no database matches it, just with an empty
            // list.
            List<BlastDatabase> localDatabasesPerProgram = new ArrayList<BlastDatabase>();
            for (BlastDatabase blastDatabase : databases) {
                if(blastDatabase.supportsSequenceType(blastProgram.databaseSequenceType) && supportsCombination(blastProgram, blastDatabase)) {
                    localDatabasesPerProgram.add(blastDatabase);
                    categoryToPrograms.computeIfAbsent(blastDatabase, k -> new ArrayList<BlastProgram>()).add(blastProgram);
                }
            }
            defaultServices.add(new BlastService(blastProgram, localDatabasesPerProgram, this));
        }

        // The per-database services follow all the per-program ones; their order among themselves
        // follows HashMap iteration and is not fixed.
        for (Map.Entry<BlastDatabase, List<BlastProgram>> entry : categoryToPrograms.entrySet()) {
            defaultServices.add(new BlastSequenceSearchService(entry.getKey(), entry.getValue(), this));
        }
        return defaultServices;
    }

    public abstract String describeSearch(BlastProgram blastProgram, List<BlastDatabase> subject);

    public abstract String getUniqueId();

    public abstract boolean isLocal();

    public abstract boolean supportsBatchSearch();

    public abstract boolean isPrivateDatabase();

    public abstract boolean supportsDirectRetrieval();

    /**
     * Hit limit constants, not read anywhere in this class.
     */
    public static final int DEFAULT_HIT_LIMIT = 100;
    public static final int MAX_HIT_LIMIT = 1000;

    /**
     * Always throws unless a subclass overrides it.
     */
    public void retrieveSequence(String urn, RetrieveCallback callback, SequenceType sequenceType) throws DatabaseServiceException {
        throw new IllegalStateException("This service does not support direct retrieval; use sequenceSearch");
    }
}
