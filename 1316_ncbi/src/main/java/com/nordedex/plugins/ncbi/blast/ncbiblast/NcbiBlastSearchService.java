/*
 * Submits BLAST searches for a sequence selection to NCBI, waits until each job's results are
 * ready, downloads them into a RetrieveCallback, and later fetches the full documents behind BLAST
 * hits and summaries. Both search and resumeSearch end in runSearch: search builds a new
 * BlastSearchContext, and resumeSearch restores one from its identifier. runSearch starts a
 * BlastSubmissionMonitor and loops between waitForResponse, which counts down a delay from
 * estimateWaitSeconds, and one pass over the jobs that downloads each ready one. The handled flags
 * and resumption identifier in the context carry progress across resumptions. retrieveDocuments
 * routes hits through HitRetriever, then sends leftover and summary documents to the NCBI database
 * service.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.documents.SequenceSearchFolderViewDocument;
import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.CompositeRetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BlastCallbackWrapper;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastResultDownloader;
import com.nordedex.plugins.ncbi.blast.BlastResultHandler;
import com.nordedex.plugins.ncbi.blast.BlastResultsLoader;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import unnamed.HitRetriever;

/**
 * NCBI-backed BLAST service; its search, resume and retrieval methods share one downloader cache
 * and one default search options object per instance.
 */
class NcbiBlastSearchService extends AbstractBlastService {

    protected NcbiBlastSearchService(GeneiousService geneiousService) {
        super(geneiousService);
    }

    protected NcbiBlastSearchService() {
    }

    /**
     * Builds the search context, asks for confirmation on large interactive searches, and then
     * runs the search; a DocumentOperationException is rethrown as a DatabaseServiceException with
     * the same message.
     */
    @Override
    public void search(final SequenceSelectionWithDocuments selectedSequences, Map<String, String> advancedOptionsValues,
                                                          BlastDatabase sequenceDatabase, BlastProgram program, RetrieveCallback resultsCallback,
                                                          int numberOfHits, int expectValue, boolean performAllVsAllSearch, boolean zestoreSave, boolean annotate) throws DatabaseServiceException {
        try {
            final BlastSearchContext searchContext = new BlastSearchContext(selectedSequences, advancedOptionsValues, sequenceDatabase, program,
                    numberOfHits, expectValue, performAllVsAllSearch, zestoreSave, annotate);

            int sequences = searchContext.getJobs().size();
            // The dialog appears only with more than 50 jobs, a non-headless session and the
            // warning enabled: 51 jobs in the GUI prompt the user, but 50 do not; answering no
            // returns before anything is run.
            if(sequences > 50 && !Geneious.isHeadless() && BlastSequenceJob.isLargeSearchWarningEnabled()) {
                if(!Dialogs.showYesNoDialog("You are about to run more than 50 BLAST searches.  NCBI recommends " +
                            "that a large amount of searches be done on weekends or between 9 pm and 5 am Eastern Time on a weekday.\n\nDo you wish to continue?",
                            "Submitting a large number of searches", null, Dialogs.DialogIcon.QUESTION)) {
                    return;
                }
            }
            runSearch(searchContext, resultsCallback, false);

        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }

    }

    /**
     * Drives a search from submission to the end of result download; resumingSearch is not read in
     * this body, so a resumed context is told apart only by the handled flags already set on its
     * jobs.
     */
    void runSearch(BlastSearchContext searchContext, RetrieveCallback resultsCallback, boolean resumingSearch) throws DatabaseServiceException {
        SequenceDocument.Alphabet alphabet;
        // An empty selection falls back to the nucleotide alphabet so that get(0) is never called
        // on an empty list.
        if(searchContext.getSelection().getSequences().size() == 0) {
            alphabet = SequenceDocument.Alphabet.NUCLEOTIDE;
        }
        else {
            alphabet = SequenceUtilities.getAlphabet(searchContext.getSelection().getSequences().get(0));
        }

        try {
            // These two builders are filled only in hits-list mode, where each query sequence goes
            // to the hits or the no-hits list depending on whether its search found anything.
            SequenceListOnDisk.Builder hitsSequences = new SequenceListOnDisk.Builder(false, alphabet, false);
            SequenceListOnDisk.Builder noHitsSequences = new SequenceListOnDisk.Builder(false, alphabet, false);

            //The first 60% of the callback is the submission.  The next 40% is the retrieval of results
            CompositeRetrieveCallback callback = new CompositeRetrieveCallback(resultsCallback, new double[] {.6, .4});

            // This first sub-task is the 60% submission slice; the second beginSubTask call, made
            // when the first download starts, moves progress into the 40% retrieval slice.
            callback.beginSubTask();
            callback.setMessage("Submitting BLAST jobs to " + NcbiBlastServices.getDatabaseLocation());
            // The monitor runs submission alongside this loop, and every later throwIfFailed call
            // rethrows the failure it records.
            BlastSubmissionMonitor monitor = new BlastSubmissionMonitor(callback, searchContext);
            monitor.start();

            boolean started = false;
            // Splits the parent callback into one equal slice per job: with 4 jobs each
            // beginSubTask advances a quarter of the range.
            CompositeRetrieveCallback jobCallback = new CompositeRetrieveCallback(callback, searchContext.getJobs().size());

            //If this was resumed then some jobs may already have been handled
            int jobsStarted = 0;
            // Jobs already marked handled by an earlier run count as started, so the loop below
            // waits only on the rest.
            for (BlastSequenceJob job : searchContext.getJobs()) {
                if(job.isHandled()) {
                    jobsStarted++;
                }
            }
            boolean waited = false;
            // Each pass of this loop waits once and then walks the job list in order until it hits
            // a job that is still running.
            while(jobsStarted < searchContext.getJobs().size()) {
                // The identifier is passed again on each pass so that the callback holds it
                // throughout the wait.
                if(searchContext.isResumable()) {
                    resultsCallback.setSearchResumptionIdentifier(searchContext.resumptionId);
                }
                // Progress is driven by the countdown only during the very first wait, before any
                // download has begun or any wait has run; later waits only update the message.
                waitForResponse(callback, searchContext.getJobs(), monitor, 5, !started && !waited);        //Wait at least 5 seconds.
                waited = true;
                jobCallback.setMessage("Requesting results from server...");
                throwIfFailed(monitor);

                for(int i = 0; i < searchContext.getJobs().size(); i++) {
                    BlastSequenceJob job = searchContext.getJobs().get(i);
                    if(job.isHandled()) {     // Already handled
                        continue;
                    }

                    // A job is downloaded only while it is not finished, its server estimate has
                    // reached zero and it can be retrieved in the current search mode; all other
                    // jobs fall through to the else branch.
                    if(!job.isFinished() && job.getEstimatedWaitSeconds() == 0 && job.canRetrieve(searchContext.searchMode)) {
                        if(!started) {
                            callback.beginSubTask();
                            started = true;
                        }
                        jobCallback.beginSubTask();
                        // A one-sequence sub-selection at index i, used both for the folder view
                        // and for the result handler of this query.
                        SequenceSelectionWithDocuments currentSingleSequenceSelection = searchContext.getSelection().subSelection(new int[] {i});
                        addSearchFolderView(searchContext, resultsCallback, i, currentSingleSequenceSelection);

                        BlastResultDownloader client = getDownloader(searchContext.program, resultsCallback);
                        BlastResultHandler resultHandler;
                        // In hits-list mode the loader only records whether hits exist; otherwise
                        // the factory builds a full handler, and the cast holds because
                        // getDownloader stores only BlastDownloaderFactory instances.
                        if(searchContext.isHitsListMode()) {
                            resultHandler = new BlastResultsLoader(resultsCallback, ProgressListener.EMPTY);
                        }
                        else {
                            resultHandler = ((BlastDownloaderFactory)client).createHandler(resultsCallback, searchContext.searchMode, currentSingleSequenceSelection, searchContext.options.values, searchContext.outputOptions, searchContext.displayOptions);
                        }
                        downloadResults(searchContext, i, resultsCallback, client, resultHandler);
                        // Sorts the query into the hits or no-hits list according to whether the
                        // loader saw any hit.
                        if(searchContext.isHitsListMode()) {
                            if(((BlastResultsLoader)resultHandler).hasHits()) {
                                hitsSequences.addSequence(searchContext.getSelection().getSequences().get(i), ProgressListener.EMPTY);
                            }
                            else {
                                noHitsSequences.addSequence(searchContext.getSelection().getSequences().get(i), ProgressListener.EMPTY);
                            }
                        }
                        else {
                            // The warning string, when present, is shown per query in a modal
                            // dialog, so a multi-query search can show several dialogs.
                            String warning = resultHandler.getWarning(true);
                            if(warning != null) {
                                Dialogs.showMessageDialog(warning, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
                            }
                        }

                        // Stopping returns before markHandled, so this job stays unhandled, and
                        // the failure report, the hit lists and complete() are all skipped.
                        if(isStopped()) {
                            return;
                        }
                        // The job is marked handled only after its download finishes, so a resumed
                        // search will download again any job interrupted mid-download.
                        jobsStarted++;
                        job.markHandled();
                        if(searchContext.isResumable()) {
                            resultsCallback.setSearchResumptionIdentifier(searchContext.resumptionId);
                        }
                        jobCallback.setMessage("Requesting results from server...");
                    }
                    else {
                        // An unfinished job that is not ready ends this pass, and later jobs are
                        // not checked until the next wait; finished jobs get a folder view and are
                        // marked handled without any download here.
                        if(!job.isFinished()) {
                            break; // We still have jobs outstanding.  Go back to waiting for a response
                        }
                        addSearchFolderView(searchContext, resultsCallback, i, searchContext.getSelection().subSelection(new int[] {i}));
                        job.markHandled();
                        jobsStarted++;
                        if(searchContext.isResumable()) {
                            resultsCallback.setSearchResumptionIdentifier(searchContext.resumptionId);
                        }
                    }
                }
            }

            // Builds one block per error message listing the names of the sequences whose jobs
            // failed with it; the name is found through the job's index in the job list, which
            // matches the index of its query sequence.
            if(searchContext.getFailures().size() > 0) { //Some searches failed
                String warningMessage = "The following sequences failed because: \n";
                for(Map.Entry<String, Set<BlastSequenceJob>> errorMessageAndJobs : searchContext.getFailures().entrySet()) {
                    warningMessage += errorMessageAndJobs.getKey() + "\n";
                    for(BlastSequenceJob job : errorMessageAndJobs.getValue()) {
                        warningMessage += searchContext.getSelection().getSequences().get(searchContext.getJobs().indexOf(job)).getName() + "\n";
                    }
                    warningMessage += "\n";
                }
                resultsCallback.issueWarning(warningMessage, "Not All Sequences Were Blasted");
            }

            // Only non-empty builders become documents, and each document is also checked for at
            // least one sequence before it is added to the callback.
            if(searchContext.isHitsListMode()) {
                DefaultSequenceListDocument hitDocument = null;
                DefaultSequenceListDocument noHitDocument = null;
                if(hitsSequences.getNumberOfSequences() != 0) {
                    hitDocument = hitsSequences.toSequenceListDocument(ProgressListener.EMPTY);
                    hitDocument.setName("Hits");
                }
                if(noHitsSequences.getNumberOfSequences() != 0) {
                    noHitDocument = noHitsSequences.toSequenceListDocument(ProgressListener.EMPTY);
                    noHitDocument.setName("No Hits");
                }
                // The array can hold nulls when one of the two lists is empty; the loop below
                // skips them.
                DefaultSequenceListDocument[] docs = new DefaultSequenceListDocument[] {hitDocument, noHitDocument};
                for (DefaultSequenceListDocument doc : docs) {
                    if(doc != null && doc.getAminoAcidSequences().size() + doc.getNucleotideSequences().size() > 0) {
                        resultsCallback.add(doc, null);
                    }
                }
            }

            // Reached only when the loop ends normally, not after a stop or a thrown exception.
            searchContext.complete();
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Sets the folder view document for query i on the results callback, unless the callback is a
     * BlastCallbackWrapper whose delegate is an i whose a() result is greater than i.
     */
    private void addSearchFolderView(BlastSearchContext searchContext, RetrieveCallback resultsCallback, int i, SequenceSelectionWithDocuments currentSingleSequenceSelection) {
        com.nordedex.geneious.common.i folderViewDocumentWrapper = null;
        if(resultsCallback instanceof BlastCallbackWrapper) {
            BlastCallbackWrapper wrapper = (BlastCallbackWrapper)resultsCallback;
            if(wrapper.getDelegate() instanceof com.nordedex.geneious.common.i) {
                folderViewDocumentWrapper = (com.nordedex.geneious.common.i)wrapper.getDelegate();
            }
        }
        if(folderViewDocumentWrapper == null || folderViewDocumentWrapper.a() <= i) {
            SequenceDocument firstDocument = currentSingleSequenceSelection.getSequences().get(0);
            // No folder view is built when the context suppresses it, in hits-list mode, or in
            // search mode 1; in those cases null is passed instead.
            if(!searchContext.suppressesFolderView() && !searchContext.isHitsListMode() && searchContext.searchMode != 1) {
                // The name is zero-padded to the width of the job count, so with 12 jobs query
                // index 2 becomes "03. " followed by the sequence name.
                String name = numberedName(i, searchContext.getJobs().size(), firstDocument.getName());
                resultsCallback.setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new SequenceSearchFolderViewDocument(name, firstDocument,
                       currentSingleSequenceSelection, getDisplayedFields(), getSortField())));
            }
            else {
                resultsCallback.setFolderViewDocument(null);
            }
        }
    }

    /**
     * Reports that results for query i are ready, and then has the downloader stream them into the
     * handler using the job id for the current search mode.
     */
    private void downloadResults(BlastSearchContext searchContext, int i, RetrieveCallback resultsCallback, BlastResultDownloader client, BlastResultHandler resultHandler) throws DatabaseServiceException {
        SequenceDocument sequence = searchContext.getSelection().getSequences().get(i);
        BlastSequenceJob job = searchContext.getJobs().get(i);
        // A true return from setStatus means the user cancelled, which is turned into
        // DocumentRetrievalCanceledException before any download starts.
        if(resultsCallback.setStatus("  Results are ready for " + sequence.getName() + ". Downloading now", -1, false, -1, -1, -1)) {
            throw new DocumentRetrievalCanceledException();
        }
        client.download(resultHandler, searchContext.searchMode, job.getJobId(searchContext.searchMode), resultsCallback);
    }

    /**
     * Caches one downloader per BLAST program for the lifetime of this service instance, so later
     * jobs and later searches reuse it.
     */
    private Map<BlastProgram, BlastResultDownloader> programServices = new HashMap<BlastProgram, BlastResultDownloader>();

    /**
     * Creates the BlastDownloaderFactory for a program on first use and returns the cached one
     * after that; the callback argument is not used in this body.
     */
    private BlastResultDownloader getDownloader(BlastProgram program, RetrieveCallback callback) throws DatabaseServiceException {
        if(!programServices.containsKey(program)) {
            BlastDownloaderFactory factory = new BlastDownloaderFactory(program);
            programServices.put(program, factory);
        }
        return programServices.get(program);
    }

    /**
     * Turns a zero-based index into a one-based label, left-padded with zeros to the digit count
     * of total; because index < total, the pad length is never negative (index 9 of 10 gives "10.
     * ").
     */
    private static String numberedName(int number, int total, String name) {
        number++;
        char[] zeroes = new char[(total +"").length() - ((number)+"").length()];
        Arrays.fill(zeroes, '0');

        return new String(zeroes) + number +". " + name;
    }

    /**
     * First polls once a second until some estimate is available, then counts down that many
     * seconds, checking for cancellation and submission failure on every tick.
     */
    private void waitForResponse(RetrieveCallback callback, List<BlastSequenceJob> jobs, BlastSubmissionMonitor monitor, final int fixedWaitTime, boolean shouldSetProgress) throws DatabaseServiceException {
        int estimatedWaitTime = Integer.MAX_VALUE;
        // Each poll sleeps one second before it re-estimates, so even the shortest wait takes at
        // least one second before the countdown.
        while(estimatedWaitTime == Integer.MAX_VALUE) { // Integer.MAX_VALUE means no wait time estimate is available yet
            if(callback.setMessage("Waiting for response from NCBI...")) {
                throw new DocumentRetrievalCanceledException();
            }
            throwIfFailed(monitor);
            ThreadUtilities.sleep(1000);

            estimatedWaitTime = estimateWaitSeconds(jobs, fixedWaitTime);
        }

        // The loop variable counts elapsed seconds; with an estimate of 12, the message shows 12
        // down to 1 seconds remaining.
        for(int remainingSeconds = 0; remainingSeconds < estimatedWaitTime; remainingSeconds++) {
            if(shouldSetProgress) {
                // Progress is the elapsed fraction, for example 3 of 12 seconds gives 0.25.
                callback.setProgress((double)remainingSeconds / (double)estimatedWaitTime);
            }

            String waitMessage;
            int timeLeft = estimatedWaitTime - remainingSeconds;
            // A result equal to the fixed wait is shown as a client-side delay; an NCBI estimate
            // that happens to equal it exactly also gets this wording.
            if(estimatedWaitTime == fixedWaitTime) {
                waitMessage = "  Requesting results from server in: " + timeLeft + " second" + (timeLeft == 1 ? "" : "s");
            }
            else {
                waitMessage = "  NCBI estimates " + timeLeft + " second" + (timeLeft == 1 ? "" : "s") + " remaining";
            }
            if(callback.setMessage(waitMessage)) {
                throw new DocumentRetrievalCanceledException();
            }
            throwIfFailed(monitor);
            ThreadUtilities.sleep(1000);
        }
    }

    /**
     * Rethrows any exception the submission monitor has recorded, so a submission error stops the
     * waiting or download loop at the next check.
     */
    private void throwIfFailed(BlastSubmissionMonitor monitor) throws DatabaseServiceException{
        DatabaseServiceException e = monitor.getFailure();
        if(e != null) {
            throw e;
        }
    }

    /**
     * Returns 0 when every job is finished, otherwise the smallest remaining estimate, raised to
     * at least fixedWaitTime. For example, with a fixed wait of 5 and estimates of 0 and 30, the
     * result is max(0,5)=5.
     */
    private int estimateWaitSeconds(List<BlastSequenceJob> jobs, int fixedWaitTime) {
        // Integer.MAX_VALUE stays the result while every unhandled job itself reports
        // Integer.MAX_VALUE, which keeps waitForResponse polling.
        int waitSeconds = Integer.MAX_VALUE;
        ArrayList<BlastSequenceJob> jobsRemaining = new ArrayList<BlastSequenceJob>();

        for(BlastSequenceJob job : jobs) {                  //Populate list with jobs that are not yet handled
            if(!job.isHandled()) {
                jobsRemaining.add(job);
            }
        }

        for(BlastSequenceJob nextJob : jobsRemaining) {
            waitSeconds = Math.min(waitSeconds, Math.max(nextJob.getEstimatedWaitSeconds(), fixedWaitTime)); //Shortest estimated wait time among the remaining jobs, but no less than the fixed wait time

        }

        // All jobs are checked here, handled ones included, so a single unfinished job keeps the
        // computed wait instead of 0.
        boolean allReady = true;                //True if every job is finished
        for(BlastSequenceJob nextJob : jobs) {
            if(!nextJob.isFinished()) {
                allReady = false;
            }
        }
        if(allReady) {
            return 0;
        }
        else {
            return waitSeconds;
        }
    }

    /**
     * Splits the requested documents into BLAST hits and others, retrieves the hits first through
     * a collecting callback, and then asks the NCBI service for the other documents plus any
     * summary documents produced by hit retrieval.
     */
    @Override
    public void retrieveDocuments(BlastProgram blastProgram, AnnotatedPluginDocument[] toRetrieve, RetrieveCallback callback, URN[] hitURNs) throws DatabaseServiceException {

        //BLAST hits are retrieved using the HitRetriever, other documents from the NCBI service
        List<AbstractBlastHitDocument> blastResults = new ArrayList<AbstractBlastHitDocument>();
        List<AnnotatedPluginDocument> otherDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : toRetrieve) {
            // getDocumentOrThrow turns a failure to load any requested document into a
            // DatabaseServiceException, which ends the whole retrieval.
            PluginDocument document = doc.getDocumentOrThrow(DatabaseServiceException.class);

            if(document instanceof AbstractBlastHitDocument) {
                blastResults.add((AbstractBlastHitDocument)document);
            }
            else if(document instanceof NucleotideBlastSummaryDocument ||
                    document instanceof AminoAcidBlastSummaryDocument) {        //BLAST summary: use the hit held as its alignment document
                // A BLAST summary document is unwrapped to its alignment document, which is cast
                // to the hit type and retrieved as a hit.
                blastResults.add((AbstractBlastHitDocument)((CombinedAlignmentAndSequenceDocument)document).getAlignmentDocument());
            }
            else {
                otherDocuments.add(doc);
            }
        }

        // The total is every requested document, and progress is marked indeterminate whenever
        // non-hit documents will follow, since their retrieval comes after the hit phase.
        ResultCollectingCallback summaryDocumentCollector = new ResultCollectingCallback(callback, toRetrieve.length, !otherDocuments.isEmpty());

        // First, if we have blast hits, do those
        if(!blastResults.isEmpty()) {
            AbstractBlastHitDocument[] blastResultsArray = blastResults.toArray(new AbstractBlastHitDocument[blastResults.size()]);
            retrieveHits(blastProgram.databaseSequenceType, blastResultsArray, summaryDocumentCollector, hitURNs);
        }

        // Then download any other documents
        summaryDocumentCollector.markCompleted();
        otherDocuments.addAll(summaryDocumentCollector.getSummaryDocuments());
        if(!otherDocuments.isEmpty()) {
            // The second phase runs on the registered "NCBI" service, with the same collector as
            // its callback.
            DatabaseService dws = (DatabaseService)PluginUtilities.getGeneiousService("NCBI");
            dws.retrieve(otherDocuments.toArray(new AnnotatedPluginDocument[otherDocuments.size()]), summaryDocumentCollector, hitURNs);
        }
    }

    /**
     * Returns the index of the hit matching a GenBank sequence by accession or by its "SummaryId"
     * field, plus BlastHitUtils.matchesHit; if no hit matches, the NCBI service's
     * locateSummaryDocument decides, and a sequence without a GenBank document gives -1.
     */
    @Override
    protected int findMatchingHit(AnnotatedPluginDocument sequence, AnnotatedPluginDocument[] docs) {
        GenBankSequenceDocument sequenceDoc = getGenBankDocument(sequence);
        if (sequenceDoc == null) return -1;
        for (int i = 0; i < docs.length; i++) {
            PluginDocument doc = docs[i].getDocumentOrNull();
            if (doc == null)
                continue;
            String hitIdString = getHitAccession(doc);
            if (hitIdString == null)
                continue;
            boolean sequenceMatches = (sequenceDoc.getAccession().equals(hitIdString) || hitIdString.equals(sequenceDoc.getFieldValue("SummaryId")));
            if (sequenceMatches && BlastHitUtils.matchesHit(sequenceDoc, docs[i]))
                return i;
        }
        DatabaseService service = (DatabaseService)PluginUtilities.getGeneiousService("NCBI");
        return service.locateSummaryDocument(sequence, docs);
    }

    /**
     * Returns null when the document holds no BLAST hit, so findMatchingHit skips it.
     */
    private String getHitAccession(PluginDocument doc) {
        AbstractBlastHitDocument hitDocument = BlastHitUtils.getHitDocument(doc);
        if(hitDocument == null) {
            return null;
        }
        return AbstractBlastHitDocument.toAccession(hitDocument.getHitId());
    }

    /**
     * Accepts a GenBank document directly or the sequence inside a combined alignment-and-sequence
     * document; any other content, including unloaded documents, gives null.
     */
    private GenBankSequenceDocument getGenBankDocument(AnnotatedPluginDocument sequence) {
        PluginDocument sequenceDoc = sequence.getDocumentOrNull();
        if(sequenceDoc instanceof GenBankSequenceDocument) {
            return (GenBankSequenceDocument)sequenceDoc;
        }
        if(sequenceDoc instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument innerDocument = ((CombinedAlignmentAndSequenceDocument)sequenceDoc).getSequenceDocument();
            if(innerDocument instanceof GenBankSequenceDocument) {
                return (GenBankSequenceDocument)innerDocument;
            }
        }
        return null;
    }

    /**
     * Sets the callback's displayed and sort fields before HitRetriever starts adding documents.
     */
    protected void retrieveHits(SequenceType databaseSequenceType, AbstractBlastHitDocument[] hits, RetrieveCallback callback, final URN[] hitURNs) throws DatabaseServiceException {
        callback.setPropertyFields(getDisplayedFields(), getSortField());
        HitRetriever.retrieve(databaseSequenceType, hits, callback, hitURNs, false);
    }

    /**
     * Callback used by retrieveDocuments that keeps back summary documents for the second phase,
     * forwards all other documents to the wrapped callback, and joins the progress of both phases
     * into one count.
     */
    private class ResultCollectingCallback extends RetrieveCallback {

        private RetrieveCallback wrapped;
        /**
         * Holds the last secondary progress reported before markCompleted; later reports are
         * offset by it.
         */
        AtomicLong baseProgress = new AtomicLong(0);
        AtomicBoolean completed = new AtomicBoolean(false);
        boolean indeterminate;
        int sequenceCount;
        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();

        protected ResultCollectingCallback(RetrieveCallback parent, int sequenceCount, boolean isIndeterminate) {
            super(parent);
            this.wrapped = parent;
            this.indeterminate = isIndeterminate;
            this.sequenceCount = sequenceCount;
        }

        /**
         * Summary documents are wrapped and kept for later retrieval instead of being passed on;
         * everything else goes straight to the wrapped callback.
         */
        protected void _add(PluginDocument document, Map<String, Object> stringObjectMap) {
            if (document instanceof SummaryDocument) {
                summaryDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            }
            else {
                wrapped.add(document, stringObjectMap);
            }
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> stringObjectMap) {

            if (document.getDocumentOrNull() instanceof SummaryDocument) {
                summaryDocuments.add(document);
            }
            else {
                wrapped.add(document, stringObjectMap);
            }

        }

        /**
         * Cancellation is read from the wrapped callback, so cancelling the caller also stops both
         * retrieval phases.
         */
        protected boolean _isCanceled() {
            return wrapped.isCanceled();
        }

        /**
         * Before completion it records secondaryCurrent and, in indeterminate mode, hides the
         * maximum with -1; after completion it shifts both values. For example, with 7 reached in
         * the hit phase, a report of 2 of 5 becomes 9 of 12. The current argument is always
         * replaced by sequenceCount.
         */
        @Override
        protected void _setStatus(String label, long current, boolean cancelable, long percent, long secondaryCurrent, long secondaryMaximum) {

            if(!completed.get()) { // Not yet completed: remember the progress reached so far
                baseProgress.set(secondaryCurrent);
                if(indeterminate) {
                    secondaryMaximum = -1;
                }
            }
            else {
                // Completed: offset by the progress reached before completion
                secondaryCurrent += baseProgress.get();
                secondaryMaximum += baseProgress.get();
            }

            super._setStatus(label, sequenceCount, cancelable, percent, secondaryCurrent, secondaryMaximum);
        }

        void markCompleted() {
            completed.set(true);
        }

        List<AnnotatedPluginDocument> getSummaryDocuments() {
            return summaryDocuments;
        }
    }

    /**
     * Server-error detection is passed on to the downloader factory's static check.
     */
    @Override
    protected boolean isServerError(String error) {
        return BlastDownloaderFactory.isServerError(error);
    }

    @Override
    protected String getServerErrorWarning() {
        return " NCBI may generate an internal server error if you do.";
    }

    /**
     * One options object per service instance, returned by every getSearchOptions call.
     */
    DefaultBlastSearchOptions searchOptions = new DefaultBlastSearchOptions();
    @Override
    public BlastSearchOptions getSearchOptions() {
        return searchOptions;
    }

    /**
     * TBLASTX against the database named "nr" is the only unsupported combination; all other
     * program and database pairs return true.
     */
    @Override
    public boolean isSupported(BlastProgram program, BlastDatabase database) {
        return !(program == BlastProgram.TBLASTX && database.getName().equals("nr"));
    }

    @Override
    public boolean canResumeSearches() {
        return true;
    }

   @Override
    public boolean supportsMultipleQueries() {
        return true;
    }

    @Override
    public String getIdentifierPrefix() {
        return "NCBI_";
    }

    /**
     * Restores the context saved under identifier s and reruns it, wrapping the callback in a
     * BlastCallbackWrapper for the restored sequences; a null context becomes a
     * DatabaseServiceException.
     */
    @Override
    public void resumeSearch(String s, RetrieveCallback resultsCallback) throws DatabaseServiceException {
        BlastSearchContext searchContext = BlastSearchContext.restore(s);
        if(searchContext != null) {
            runSearch(searchContext, new BlastCallbackWrapper(resultsCallback, searchContext.getSelection().getSequences()), true);
        }
        else {
            throw new DatabaseServiceException("Could not resume BLAST search for identifier " + s + "; this was because either preferences were not available or they did not contain saved " +
                    "information on this job.", false);
        }

    }

    /**
     * Builds the help HTML from the program name and description, followed by one bold entry per
     * database.
     */
    @Override
    public String getDocumentationHtml(BlastProgram blastProgram, List<BlastDatabase> blastDatabases) {
        String documentationXML = "The <b>"+blastProgram.programName+"</b> service "+blastProgram.description+"<br><br>\n";
        documentationXML += "Like all NCBI blast services, "+blastProgram.programName+" allows you to submit a sequence, accession or gi number" +
                " to a database at NCBI.<br><br>\n";

        documentationXML += "<h2>Available databases</h2>";
        for(BlastDatabase database : blastDatabases){
            documentationXML += "<b>" +database.name +"</b>: "+database.description+"<br><br>\n";
        }
        return documentationXML;
    }

    @Override
    public boolean isLocalService() {
        return false;
    }

}
