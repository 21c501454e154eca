/*
 * Runs BLAST searches on the NCBI remote service and fetches the full sequences behind the hits.
 * runSearch wraps its arguments in SearchParameters and hands them to runSearchJobs, which starts
 * a SearchMonitor, waits on job timings through waitForResults and estimateWaitSeconds, and then
 * downloads each ready job in order through a HitDownloader cached per program. After each job
 * completes, the resumption identifier is pushed to the callback, so resumeSearch can later
 * restore the parameters and continue from the jobs left unfinished. retrieve2 fetches hit
 * sequences through HitCollectingCallback, which sets aside summary documents for a second
 * retrieval through the "NCBI" database service.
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
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.AbstractBlastElementHandler;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastDocumentUtilities;
import com.nordedex.plugins.ncbi.blast.BlastHasHitsElementHandler;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchOptions;
import com.nordedex.plugins.ncbi.blast.HitDownloader;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.WrappedCallback;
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

import unnamed.gn;

/**
 * This blast service interoperates with the NCBI blast service.
 */
class NcbiBlastSearchService extends AbstractBlastService {

    protected NcbiBlastSearchService(GeneiousService service) {
        super(service);
    }

    protected NcbiBlastSearchService() {
    }

    /**
     * Builds the search parameters and runs every job from the start; a DocumentOperationException
     * raised while building them is rethrown as a DatabaseServiceException carrying the same
     * message.
     */
    @Override
    public void runSearch(SequenceSelectionWithDocuments selection, Map<String, String> options, BlastDatabase searchDb,
                          BlastProgram searchProgram, RetrieveCallback resultCallback, int maxHitsToRetrieve, int maxResultsToRetrieve, boolean retrieveDocuments, final boolean useKeyword, boolean fromRemoteService) throws DatabaseServiceException {
        try {
            SearchParameters params = new SearchParameters(selection, options, searchDb, searchProgram, maxHitsToRetrieve, maxResultsToRetrieve, retrieveDocuments, useKeyword, fromRemoteService);
            runSearchJobs(params, resultCallback, false);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Drives all jobs until each one is marked complete. Jobs are matched to query sequences by
     * index, so the job list and the selection's sequences must stay in the same order.
     */
    void runSearchJobs(SearchParameters searchParameters, RetrieveCallback resultsCallback, boolean isResuming) throws DatabaseServiceException {
        //These docs keep track of which queries had matching hits and which ones didn't.
        DefaultSequenceListDocument returnedDocs = new DefaultSequenceListDocument();
        returnedDocs.setName("Hits");
        DefaultSequenceListDocument noHitsDocs = new DefaultSequenceListDocument();
        noHitsDocs.setName("No Hits");

        // Progress is split 60/40: the first subtask covers submission and waiting, and the second
        // is begun only when the first download starts.
        CompositeRetrieveCallback callback = new CompositeRetrieveCallback(resultsCallback, new double[]{0.6, 0.4});
        callback.beginSubTask();
        callback.setMessage("Submitting BLAST jobs to " + NcbiBlastServices.getServiceName());

        // The monitor runs alongside this loop, and any error it records is rethrown by
        // throwIfFailed at each polling step.
        SearchMonitor monitor = new SearchMonitor(callback, searchParameters);
        monitor.start();

        boolean hasProgress = false;
        // Has one progress slot per job; each download begins the next slot.
        CompositeRetrieveCallback subCallback = new CompositeRetrieveCallback(callback, searchParameters.getJobs().size());

        // Jobs already complete, as in a resumed search, count toward the total from the start and
        // are skipped in the loop below.
        int completed = 0;
        for (BlastJob job : searchParameters.getJobs()) {
            if (job.getComplete()) {
                completed++;
            }
        }

        boolean first = true;
        while (completed < searchParameters.getJobs().size()) {
            if (searchParameters.isResumable()) {
                resultsCallback.setSearchResumptionIdentifier(searchParameters.resumptionId);
            }

            // Waits at least 5 seconds per pass. The progress bar moves only during the very first
            // wait, and only if no download has started yet.
            waitForResults(callback, searchParameters.getJobs(), monitor, 5, !hasProgress && first);

            first = false;
            subCallback.setMessage("Requesting results from server...");
            throwIfFailed(monitor);
            for (int i = 0; i < searchParameters.getJobs().size(); i++) {
                BlastJob job = searchParameters.getJobs().get(i);
                if (job.getComplete()) {
                    continue;
                }
                // A job that is not ready stops this pass, so results are taken strictly in job
                // order. For example, if job 0 is ready, job 1 is not and job 2 is ready, only job
                // 0 is downloaded now and job 2 waits for a later pass. Expired jobs are the
                // exception: they get a folder view, are marked complete without any download, and
                // the walk continues.
                if (job.getExpired() || job.secondsRemaining() != 0 || !job.isResultReady(searchParameters.resultFormat)) {
                    if (job.getExpired()) {
                        SequenceSelectionWithDocuments selection = searchParameters.getSelection().subSelection(new int[]{i});
                        addResultFolderView(searchParameters, resultsCallback, i, selection);
                        job.markComplete();
                        completed++;
                        if (searchParameters.isResumable()) {
                            resultsCallback.setSearchResumptionIdentifier(searchParameters.resumptionId);
                        }
                        continue;
                    }
                    break;
                }
                // Begins the download half of the 60/40 split exactly once, on the first job whose
                // results are fetched.
                if (!hasProgress) {
                    callback.beginSubTask();
                    hasProgress = true;
                }
                subCallback.beginSubTask();

                SequenceSelectionWithDocuments selection = searchParameters.getSelection().subSelection(new int[]{i});
                addResultFolderView(searchParameters, resultsCallback, i, selection);
                
                HitDownloader hitdownloader = getRetriever(searchParameters.program, resultsCallback);

                AbstractBlastElementHandler resultsHandler;
                // When documents are being created, the handler only records whether the query had
                // hits. Otherwise the cached NcbiHitService builds a downloader for this query's
                // selection, database and result format.
                if (searchParameters.createsDocuments()) {
                    resultsHandler = new BlastHasHitsElementHandler(resultsCallback, ProgressListener.EMPTY);
                } else {
                    resultsHandler = ((NcbiHitService) hitdownloader).createDownloader(resultsCallback, searchParameters.resultFormat, selection, searchParameters.settings.options, searchParameters.database, searchParameters.useSummary);
                }

                downloadResults(searchParameters, i, resultsCallback, hitdownloader, resultsHandler);

                if (searchParameters.createsDocuments()) {
                    // The query goes into the "Hits" or "No Hits" list, and is cast to the
                    // nucleotide or amino acid type according to its alphabet.
                    DefaultSequenceListDocument document = ((BlastHasHitsElementHandler) resultsHandler).hasHits() ? returnedDocs : noHitsDocs;
                    SequenceDocument.Alphabet alphabetToAddQueryFor = SequenceUtilities.getAlphabet((SequenceDocument) searchParameters.getSelection().getSequences().get(i));
                    if (SequenceDocument.Alphabet.NUCLEOTIDE.equals(alphabetToAddQueryFor)) {
                        document.addNucleotideSequence((NucleotideSequenceDocument) searchParameters.getSelection().getSequences().get(i));
                    } else {
                        document.addAminoAcidSequence((AminoAcidSequenceDocument) searchParameters.getSelection().getSequences().get(i));
                    }
                } else {
                    // Shows any message the handler reports after the download as a warning
                    // dialog; the loop still goes on to the next job.
                    String errorMessage = resultsHandler.getErrorMessage(true);
                    if (errorMessage != null) {
                        Dialogs.showMessageDialog(errorMessage, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
                    }
                }
                // Returning here leaves this job incomplete and skips the failure summary and
                // finish().
                if (isCancelled()) {
                    return;
                }
                job.markComplete();

                completed++;
                // The identifier is refreshed after every completed job, so a resume sees the
                // latest completion state.
                if (searchParameters.isResumable()) {
                    resultsCallback.setSearchResumptionIdentifier(searchParameters.resumptionId);
                }
                subCallback.setMessage("Requesting results from server...");
            }
        }

        // Failed jobs are grouped by failure reason. Each job is mapped back to its query name
        // through its position in the job list; for example, a job at index 2 reports the name of
        // the third selected sequence.
        if (searchParameters.getFailedSequences().size() > 0) {
            String failureMessage = "The following sequences failed because: \n";
            for (Map.Entry<String, Set<BlastJob>> entry : searchParameters.getFailedSequences().entrySet()) {
                failureMessage += entry.getKey() + "\n";
                for (BlastJob blastJob : entry.getValue()) {
                    failureMessage += searchParameters.getSelection().getSequences().get(searchParameters.getJobs().indexOf(blastJob)).getName() + "\n";
                }
                failureMessage += "\n";
            }
            resultsCallback.issueWarning(failureMessage, "Not All Sequences Were Blasted");
        }


        //If we're creating documents add the "Hits" and "No Hits" sequence lists.
        if (searchParameters.createsDocuments()) {
        // Each list is added to the results only if it holds at least one sequence.
        for (DefaultSequenceListDocument document : new DefaultSequenceListDocument[]{returnedDocs, noHitsDocs}) {
            if (document.getAminoAcidSequences().size() + document.getNucleotideSequences().size() > 0) {
                resultsCallback.add(document, null);
            }
        }
        }
        // Reached only when every job has completed without cancellation or an exception.
        searchParameters.finish();
    }


    /**
     * Sets or clears the folder view for the query at index. Nothing is set when the callback is a
     * WrappedCallback whose delegate is an i instance and that delegate's a() value is greater
     * than index.
     */
    private void addResultFolderView(SearchParameters searchParameters, RetrieveCallback resultsCallback, int index, SequenceSelectionWithDocuments selection) {
        com.nordedex.geneious.common.i finderFolderView = resultsCallback instanceof WrappedCallback && ((WrappedCallback)resultsCallback).getDelegate() instanceof com.nordedex.geneious.common.i ? (com.nordedex.geneious.common.i) ((WrappedCallback)resultsCallback).getDelegate() : null;
        if(finderFolderView == null || finderFolderView.a() <= index) {
            SequenceDocument querySequence = (SequenceDocument)selection.getSequences().get(0);
            // A new folder view is made only when the parameters carry none, no documents are
            // being created and the result format is not 1; in every other case the folder view is
            // cleared to null.
            if (!searchParameters.hasFolderView() && !searchParameters.createsDocuments() && searchParameters.resultFormat != 1) {
                String hitLabel = formatHitLabel(index, searchParameters.getJobs().size(), querySequence.getName());

                SequenceSearchFolderViewDocument folderViewDocument = new SequenceSearchFolderViewDocument(hitLabel, querySequence, selection, getPropertyFields(), getPropertyValues());
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(folderViewDocument);
                resultsCallback.setFolderViewDocument(document);
            } else {
                resultsCallback.setFolderViewDocument(null);
            }
        }
    }

    /**
     * Reports that the query's results are ready and then downloads them from the job's results
     * URL for the chosen format. A true return from setStatus means the user cancelled, which
     * aborts with DocumentRetrievalCanceledException.
     */
    private void downloadResults(SearchParameters searchParameters, int index, RetrieveCallback resultsCallback, HitDownloader hitdownloader, AbstractBlastElementHandler resultsHandler) throws DatabaseServiceException {
        SequenceDocument query = (SequenceDocument) searchParameters.getSelection().getSequences().get(index);
        BlastJob job = searchParameters.getJobs().get(index);
        String status = "  Results are ready for " + query.getName() + ". Downloading now";
        boolean cancel = resultsCallback.setStatus(status, -1, false, -1, -1, -1);
        if (cancel) {
            throw new DocumentRetrievalCanceledException();
        }
        hitdownloader.download(resultsHandler, searchParameters.resultFormat, job.getResultsUrl(searchParameters.resultFormat), resultsCallback);
    }

    /**
     * Holds one NcbiHitService per program, created on first use and reused for later searches on
     * this service instance.
     */
    private Map<BlastProgram, HitDownloader> retrieversByProgram = new HashMap<BlastProgram, HitDownloader>();

    private HitDownloader getRetriever(BlastProgram program, RetrieveCallback resultsCallback) throws DatabaseServiceException {
            if (!retrieversByProgram.containsKey(program)) {
                NcbiHitService currentNcbiService;
                currentNcbiService = new NcbiHitService(program);
                retrieversByProgram.put(program, currentNcbiService);
            }
        return retrieversByProgram.get(program);
    }

    /**
     * Zero-pads the 1-based label number to the digit count of jobCount so that labels sort in
     * order. For example, i=4 with jobCount=12 gives "05. name", and i=11 gives "12. name". Since
     * i is below jobCount, the padding length is never negative.
     */
    private static String formatHitLabel(int i, int jobCount, String name) {
        int labelNumber = i + 1;

        char[] padding = new char[(jobCount + "").length() - (labelNumber + "").length()];
        Arrays.fill(padding, '0');
        return new String(padding) + labelNumber + ". " + name;
    }


    /**
     * Polls once a second until at least one incomplete job gives a finite estimate, then counts
     * down that many seconds. Both phases check for cancellation and monitor errors on every tick.
     */
    private void waitForResults(RetrieveCallback callback, List<BlastJob> jobs, SearchMonitor monitor, int targetVal, boolean waitProgress) throws DatabaseServiceException {
        int estimatedSecs = Integer.MAX_VALUE;
        while (estimatedSecs == Integer.MAX_VALUE) {
            boolean cancelled = callback.setMessage("Waiting for response from NCBI...");
            if (cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
            throwIfFailed(monitor);
            ThreadUtilities.sleep(1000);
            estimatedSecs = estimateWaitSeconds(jobs, targetVal);
        }

        // Each iteration sleeps one second, so the countdown takes about estimatedSecs seconds.
        // When all jobs have expired the estimate is 0, and the countdown is skipped.
        for (int i = 0; i < estimatedSecs; i++) {
            if (waitProgress) {
                callback.setProgress((double) i / (double) estimatedSecs);
            }
            String message;
            int remaining = estimatedSecs - i;
            String s = remaining != 1 ? "s" : "";
            // An estimate equal to targetVal means the soonest job was at or below the minimum
            // wait, so the message shows the fixed re-poll delay instead of NCBI's own estimate.
            if (estimatedSecs == targetVal) {
                message = "  Requesting results from server in: " + remaining + " second" + s;
            } else {
                message = "  NCBI estimates " + remaining + " second" + s + " remaining";
            }

            boolean cancelled = callback.setMessage(message);
            if (cancelled) {
                throw new DocumentRetrievalCanceledException();
            }
            throwIfFailed(monitor);
            ThreadUtilities.sleep(1000);
        }
    }

    private void throwIfFailed(SearchMonitor monitor) throws DatabaseServiceException {
        DatabaseServiceException error = monitor.getError();
        if (error != null) {
            throw error;
        }
    }

    /**
     * Returns the soonest wait among incomplete jobs, with each job's wait raised to at least
     * targetValue. For example, remaining times {2, 30} with a target of 5 give min(max(2,5),
     * max(30,5)) = 5. The result stays Integer.MAX_VALUE while every incomplete job reports that
     * value.
     */
    private int estimateWaitSeconds(List<BlastJob> jobs, int targetValue) {
        int maxTo = Integer.MAX_VALUE;
        ArrayList<BlastJob> incomplete = new ArrayList<BlastJob>();
        for (BlastJob job : jobs) {
            if (!job.getComplete()) {
                incomplete.add(job);
            }
        }
        for (BlastJob job : incomplete) {
            int secsRemaining = job.secondsRemaining();
            maxTo = Math.min(maxTo, Math.max(secsRemaining, targetValue));
        }

        // Expiry is checked across every job, complete or not; an empty job list counts as all
        // expired and returns 0.
        boolean allExpired = true;
        for (BlastJob job : jobs) {
            if (!job.getExpired()) {
                allExpired = false;
            }
        }
        if (allExpired) {
            return 0;
        }
        return maxTo;
    }

    /**
     * Sorts the documents into BLAST hits, which are refreshed through retrieveSequences, and all
     * others. Summary-type documents contribute their alignment document as the hit. Summary
     * documents produced in the first phase are then retrieved together with the others through
     * the NCBI database service.
     */
    @Override
    public void retrieve2(BlastProgram blastProgram, AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] databaseUrns) throws DatabaseServiceException {
        final List<AbstractBlastHitDocument> hitsToRefresh = new ArrayList<AbstractBlastHitDocument>();
        final List<AnnotatedPluginDocument> remaining = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : documents) {
            PluginDocument pluginDocument = doc.getDocumentOrThrow(DatabaseServiceException.class);
            if (pluginDocument instanceof AbstractBlastHitDocument) {
                hitsToRefresh.add((AbstractBlastHitDocument) pluginDocument);
            } else if (pluginDocument instanceof NucleotideBlastSummaryDocument || pluginDocument instanceof AminoAcidBlastSummaryDocument) {
                hitsToRefresh.add((AbstractBlastHitDocument) ((CombinedAlignmentAndSequenceDocument) pluginDocument).getAlignmentDocument());
            } else {
                remaining.add(doc);
            }
        }
        // If any documents still need the NCBI service, the first phase reports an unknown
        // download total, because the overall size is not yet known.
        HitCollectingCallback collectingCallback = new HitCollectingCallback(callback, documents.length, !remaining.isEmpty());
        if (!hitsToRefresh.isEmpty()) {
            AbstractBlastHitDocument[] array = hitsToRefresh.toArray(new AbstractBlastHitDocument[hitsToRefresh.size()]);
            retrieveSequences(blastProgram.databaseSequenceType, array, collectingCallback, databaseUrns);
        }
        // Must be called before the second phase, so that its download counts are added on top of
        // the first phase's last reported count.
        collectingCallback.enableProgressOffset();
        remaining.addAll(collectingCallback.getSummaryDocuments());
        if (!remaining.isEmpty()) {
            DatabaseService ncbiService = (DatabaseService) PluginUtilities.getGeneiousService("NCBI");
            ncbiService.retrieve(remaining.toArray(new AnnotatedPluginDocument[remaining.size()]), collectingCallback, databaseUrns);
        }
    }

    /**
     * Finds the selected document whose hit gi equals the result's gid or its "SummaryId" field,
     * and which BlastDocumentUtilities.matches also accepts. If no local match is found, the
     * lookup is passed to the NCBI service.
     */
    @Override
    protected int findMatchingDocumentIndex(AnnotatedPluginDocument searchResultDocument, AnnotatedPluginDocument[] selectedDocuments) {
        GenBankSequenceDocument geneiousDocument = getGenBankDocument(searchResultDocument);
        if (geneiousDocument == null) {
            return -1;
        }

        for (int i = 0; i < selectedDocuments.length; i++) {
            AnnotatedPluginDocument existingDocument = selectedDocuments[i];
            PluginDocument pluginDocument = existingDocument.getDocumentOrNull();
            if (pluginDocument == null) {
                continue;
            }
            String selectedGi = getHitKey(pluginDocument);
            if (selectedGi == null) {
                continue;
            }

            if (geneiousDocument.getGid().equals(selectedGi) || selectedGi.equals(geneiousDocument.getFieldValue("SummaryId"))) {
                if(BlastDocumentUtilities.matches(geneiousDocument, selectedDocuments[i])) {
                    return i;
                }
            }
        }

        DatabaseService ncbiService = (DatabaseService) PluginUtilities.getGeneiousService("NCBI");
        return ncbiService.locateSummaryDocument(searchResultDocument, selectedDocuments);
    }

    /**
     * Returns the gi parsed from the hit id of the document's BLAST hit, or null when the document
     * has none.
     */
    private String getHitKey(PluginDocument pluginDocument) {
        AbstractBlastHitDocument blastHitDoc = BlastDocumentUtilities.getBlastHitDocument(pluginDocument);
        if (blastHitDoc == null) {
            return null;
        }
        return AbstractBlastHitDocument.parseGi(blastHitDoc.getHitId());
    }

    /**
     * Accepts a GenBank document directly or as the sequence part of a combined
     * alignment-and-sequence document; anything else, including an unloaded document, yields null.
     */
    private GenBankSequenceDocument getGenBankDocument(AnnotatedPluginDocument searchResultDocument) {
        PluginDocument pluginDocument = searchResultDocument.getDocumentOrNull();
        if (pluginDocument instanceof GenBankSequenceDocument) {
            return (GenBankSequenceDocument) pluginDocument;
        } else if (pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument sequenceDocument = ((CombinedAlignmentAndSequenceDocument) pluginDocument).getSequenceDocument();
            if (sequenceDocument instanceof GenBankSequenceDocument) {
                return (GenBankSequenceDocument) sequenceDocument;
            }
        }
        return null;
    }

    /**
     * Sets the property fields on the callback before the hits are passed on for retrieval.
     */
    protected void retrieveSequences(SequenceType hitSeqType, AbstractBlastHitDocument[] blastHitsToUpdate, RetrieveCallback collectingCallback, URN[] databaseUrns) throws DatabaseServiceException {
        collectingCallback.setPropertyFields(getPropertyFields(), getPropertyValues());
        gn.a(hitSeqType, blastHitsToUpdate, collectingCallback, databaseUrns, false);
    }

    /**
     * Forwards non-summary documents to the delegate straight away and keeps summary documents for
     * a later retrieval. It also rewrites status calls so that both retrieval phases form one
     * progress range.
     */
    private class HitCollectingCallback extends RetrieveCallback {
        private RetrieveCallback delegate;
        /**
         * During the first phase this holds the most recently reported downloaded count, which
         * serves as the offset for the second phase.
         */
        AtomicLong lastProgress = new AtomicLong(0);
        AtomicBoolean started = new AtomicBoolean(false);
        boolean hasUnmatched;
        int totalCount;
        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();

        protected HitCollectingCallback(RetrieveCallback delegate, int totalCount, boolean unmatchedExists) {
            super(delegate);
            this.delegate = delegate;
            this.hasUnmatched = unmatchedExists;
            this.totalCount = totalCount;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> data) {
            if (document instanceof SummaryDocument) {
                summaryDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            } else {
                delegate.add(document, data);
            }
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> data) {
            if (document.getDocumentOrNull() instanceof SummaryDocument) {
                summaryDocuments.add(document);
            } else {
                delegate.add(document, data);
            }
        }

        @Override
        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        /**
         * Before enableProgressOffset, records the downloaded count and hides the total when
         * unmatched documents remain. After it, adds the recorded count to both values. For
         * example, a first phase ending at 3 and a second-phase report of 2 of 4 become 5 of 7.
         * The maximum progress is always replaced by totalCount.
         */
        @Override
        protected void _setStatus(String message, long maxProgress, boolean _isIndeterminate, long doneProgress, long downloadedProgress, long totalToDownload) {
            if (!started.get()) {
                lastProgress.set(downloadedProgress);
                if (hasUnmatched) {
                    totalToDownload = -1;
                }
            } else {
                downloadedProgress += lastProgress.get();
                totalToDownload += lastProgress.get();
            }
            super._setStatus(message, totalCount, _isIndeterminate, doneProgress, downloadedProgress, totalToDownload);
        }

        void enableProgressOffset() {
            started.set(true);
        }

        List<AnnotatedPluginDocument> getSummaryDocuments() {
            return summaryDocuments;
        }
    }

    /**
     * Error classification is delegated to NcbiHitService, so both this service and the hit
     * downloads use the same retry rules.
     */
    @Override
    protected boolean isRetryable(String errorMessage) {
        return NcbiHitService.isRetryableError(errorMessage);
    }

    @Override
    protected String getErrorHint() {
        return " NCBI may generate an internal server error if you do.";
    }

    NcbiSettings settings = new NcbiSettings();

    @Override
    public BlastSearchOptions getSettings() {
        return settings;
    }

    /**
     * TBLASTX against the database named "nr" is the only combination refused; every other program
     * and database pair is reported as supported.
     */
    @Override
    public boolean supportsDatabase(BlastProgram program, BlastDatabase database) {
        return !(program == BlastProgram.TBLASTX && database.getName().equals("nr"));
    }

    @Override
    public boolean usesSummaryDocuments() {
        return true;
    }

    @Override
    public boolean supportsResume() {
        return true;
    }

    @Override
    public String getIdPrefix() {
        return "NCBI_";
    }

    /**
     * Restores the saved parameters and reruns only the jobs that are still incomplete. The
     * callback is wrapped with the query sequences, which addResultFolderView checks when deciding
     * whether to set a folder view. A missing record produces a DatabaseServiceException.
     */
    @Override
    public void resumeSearch(String resumptionId, RetrieveCallback callback) throws DatabaseServiceException {
        SearchParameters params = SearchParameters.restore(resumptionId);
        if(params != null) {
           runSearchJobs(params, new WrappedCallback(callback, params.getSelection().getSequences()), true);
        } else {
            throw new DatabaseServiceException("Could not resume BLAST search for identifier " + resumptionId +
                    "; this was because either preferences were not available or they did not contain saved " +
                    "information on this job.", false);
        }
    }

    /**
     * Builds an HTML description from the program's name and description, followed by one bold
     * entry for each available database.
     */
    @Override
    public String getServiceDescription(BlastProgram searchProgram, List<BlastDatabase> availableDatabases) {

        String description =  "The <b>" + searchProgram.programName + "</b> service " +searchProgram.description + "<br><br>\n";
        description += "Like all NCBI blast services, " + searchProgram.programName + " allows you to submit a sequence, accession or gi number to a database at NCBI.<br><br>\n";
        description += "<h2>Available databases</h2>";
        for (BlastDatabase db : availableDatabases) {
            description += "<b>" + db.name + "</b>: " + db.description + "<br><br>\n";
        }

        return description;
    }

    @Override
    public boolean isLocalSearch() {
        return false;
    }
}
