/*
 * Runs batches of BLAST requests and turns their results into documents. runBlastJobs starts a
 * BlastSubmitter, then repeatedly waits, polls each BlastRequest and downloads ready results
 * through a BlastHitRetriever loop, saving the batch after each step so the search can be resumed.
 * Failures raised on the submitter's side are rechecked through throwIfFailed while waiting.
 * retrieveDocuments splits selected documents into hit documents, fetched through
 * HitSequenceRetriever, and others, which go to the NCBI service together with any summary
 * documents intercepted by BlastStatusCallback, whose offset keeps progress counting continuously
 * across both phases.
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
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastHitUtils;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRetriever;
import com.nordedex.plugins.ncbi.blast.HitCollectingRetriever;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.AbstractRetrievalLoop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jebl.evolution.sequences.SequenceType;

import unnamed.HitSequenceRetriever;

class NcbiBlastRetriever extends BlastRetriever {
    @Override
    protected AbstractRetrievalLoop createResults(BlastProgram program, AnnotatedPluginDocument doc) {
        return new BlastHitRetriever(program);
    }

    @Override
    public void retrieve2(List<AnnotatedPluginDocument> sourceDocsToBlast, Map<String, String> otherOptions, BlastDatabase database, BlastProgram program, RetrieveCallback callback, int maxHits, int hitListSize, boolean currentAlignmentCount) throws DatabaseServiceException {
        // Fresh searches run as a non-resuming batch; the resuming flag only changes whether
        // property fields are set up front.
        BlastBatch batch = new BlastBatch(sourceDocsToBlast, otherOptions, database, program, maxHits, hitListSize, currentAlignmentCount);
        runBlastJobs(batch, callback, false);
    }

    void runBlastJobs(BlastBatch batch, RetrieveCallback callback, boolean resuming) throws DatabaseServiceException {
        // With a single query the hits are shown directly, so the hit and e-value fields are set
        // here; with several queries each result gets its own folder view in downloadResult
        // instead.
        boolean sequenceIsWrapper = batch.documents.size() == 1;
        if(!resuming && sequenceIsWrapper) {
            PluginDocument doc = batch.documents.get(0).getDocumentOrNull();
            if(doc instanceof SequenceDocument) {
                callback.setPropertyFields(getHitFields(), getEvalueField());
            } else {
                throw new DatabaseServiceException("Unable to load " + batch.documents.get(0).getName(), false);
            }
        }
        // Progress is split 60/40: the first subtask covers submission and waiting, the second
        // begins only when the first result is ready and covers the downloads.
        CompositeRetrieveCallback callbackList = new CompositeRetrieveCallback(callback, new double[]{0.6, 0.4});
        callbackList.beginSubTask();
        callbackList.setMessage("Submitting BLAST jobs to " + NcbiBlastServices.getServerUrl());
        final BlastSubmitter submitter = new BlastSubmitter(callbackList, batch);

        submitter.startSubmission();
        boolean inWaitingState = false;
        // The download part is divided equally between requests, and each download begins its own
        // subtask of it.
        final CompositeRetrieveCallback internalCallbacks = new CompositeRetrieveCallback(callbackList, batch.requests.size());
        // requests already downloaded in a resumed batch count as done
        int readyCount = 0;
        for(BlastRequest request : batch.requests) {
            if(request.isDownloaded()) {
                readyCount++;
            }
        }
        // Each pass saves the batch before waiting, and the resumption identifier is only handed
        // to the callback when the save reports success.
        while(readyCount < batch.requests.size()) {
            if(batch.save()) {
                callback.setSearchResumptionIdentifier(batch.batchName);
            }
            // Waiting progress is only drawn on the bar before the first download, because
            // afterwards the bar belongs to the download subtask.
            waitForRequestTime(callbackList, batch.requests, submitter, 5, !inWaitingState);
            internalCallbacks.setMessage("Requesting results from server...");
            throwIfFailed(submitter);
            for(int i = 0; i < batch.requests.size(); i++) {
                BlastRequest request = batch.requests.get(i);
                // The cheap checks come first so isReady, which makes a network request for the
                // default server, is only reached once the estimated time has run out; for a
                // custom server the remaining time is 0 and isReady is true, so it downloads at
                // once.
                if(request.isDownloaded() || request.getRemainingSeconds() != 0 || !request.isReady()) {
                    continue;
                }
                if(!inWaitingState) {
                    inWaitingState = true;
                    callbackList.beginSubTask();
                }
                internalCallbacks.beginSubTask();
                downloadResult(batch, i, internalCallbacks);
                // Marking and saving straight after the download means a resumed batch will not
                // fetch this result again.
                batch.requests.get(i).markDownloaded();
                readyCount++;
                if(batch.save()) {
                    callback.setSearchResumptionIdentifier(batch.batchName);
                }
                internalCallbacks.setMessage("Requesting results from server...");
            }
        }
        // The saved batch is only deleted after every request has been downloaded; an exception
        // leaving the loop skips this, so the saved batch remains available for resumption.
        submitter.reportUnsubmitted();
        batch.delete();
    }

    private void downloadResult(BlastBatch batch, int i, RetrieveCallback callback) throws DatabaseServiceException {
        AnnotatedPluginDocument hitDocument = batch.documents.get(i);
        PluginDocument doc = hitDocument.getDocumentOrNull();
        if(!(doc instanceof SequenceDocument)) {
            throw new DatabaseServiceException("Unable to load " + hitDocument.getName(), false);
        }
        SequenceDocument querySequence = (SequenceDocument) doc;

        BlastRequest request = batch.requests.get(i);
        // setStatus returns true when the user has cancelled, which aborts the whole batch.
        if(callback.setStatus("  Results are ready for " + querySequence.getName() + ". Downloading now", -1, false, -1, -1, -1)) {
            throw new DocumentRetrievalCanceledException();
        }
        // When saving more than one result, set a folder for each one
        if(batch.requests.size() != 1) {
            // Numbers are zero-padded so folders sort in query order.
            String folderName = numberedName(i, batch.requests.size(), hitDocument);
            callback.setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(new SequenceSearchFolderViewDocument(folderName, hitDocument, getHitFields(), getEvalueField())));
        }
        AbstractRetrievalLoop resultRetrieval = createRetrievalLoop(batch.program, hitDocument);
        // The results url asks for maxHits hits, and the download retriever collects them under
        // the hit document's folder using the batch's database, range and hit options.
        HitCollectingRetriever downloadRetriever = ((BlastHitRetriever) resultRetrieval).createDownloadRetriever(callback, batch.maxHits, hitDocument, batch.database.databaseName, batch.extendRange, batch.getHits);
        resultRetrieval.loadHits(downloadRetriever, callback, batch.maxHits, request.getResultsUrl(batch.maxHits));
        // Partial failures are reported as a warning rather than an exception, so the remaining
        // requests still download.
        String errorMessage = downloadRetriever.getErrorSummary(true);
        if(errorMessage != null) {
            Dialogs.showMessageDialog(errorMessage, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * Pads the 1-based index with zeros to the width of max; for i = 2 and max = 12 the index
     * becomes 3, one zero is added, giving "03. name", while i = 11 gives "12. name" with no
     * padding.
     */
    private String numberedName(int i, int max, AnnotatedPluginDocument hitDocument) {
        i++;
        int n = ("" + max).length() - ("" + i).length();
        char[] zeros = new char[n];
        Arrays.fill(zeros, '0');
        return new String(zeros) + i + ". " + hitDocument.getName();
    }

    /**
     * First polls once a second until some undownloaded request has an estimate, then counts down
     * that many seconds, checking for cancellation and submission failure on every tick.
     */
    private void waitForRequestTime(final RetrieveCallback callback, List<BlastRequest> requests, BlastSubmitter submissionThread, final int minimumSeconds, boolean verbose) throws DatabaseServiceException {
        int toWait = Integer.MAX_VALUE;
        while(toWait == Integer.MAX_VALUE) {
            if(callback.setMessage("Waiting for response from NCBI...")) {
                throw new DocumentRetrievalCanceledException();
            }
            throwIfFailed(submissionThread);
            ThreadUtilities.sleep(1000);
            toWait = estimateWaitSeconds(requests, minimumSeconds);
        }
        for(int i = 0; i < toWait; i++) {
            if(verbose) {
                callback.setProgress((double) i / (double) toWait);
            }
            int timeLeft = toWait - i;
            String message;
            // A wait equal to the minimum means no request needed longer, so a plain countdown is
            // shown; otherwise the figure is NCBI's own estimate, for example 40 seconds left
            // against a minimum of 5.
            if(toWait == minimumSeconds) {
                message = "  Requesting results from server in: " + timeLeft + " second" + (timeLeft == 1 ? "" : "s");
            } else {
                message = "  NCBI estimates " + timeLeft + " second" + (timeLeft == 1 ? "" : "s") + " remaining";
            }
            if(callback.setMessage(message)) {
                throw new DocumentRetrievalCanceledException();
            }
            throwIfFailed(submissionThread);
            ThreadUtilities.sleep(1000);
        }
    }

    private void throwIfFailed(BlastSubmitter submissionThread) throws DatabaseServiceException {
        DatabaseServiceException exception = submissionThread.getSubmissionException();
        if(exception != null) {
            throw exception;
        }
    }


    /**
     * Returns the shortest wait among undownloaded requests, each clamped to at least
     * minimumSeconds; remaining times of 0 and 30 with a minimum of 5 give 5. A request whose
     * estimate is still 0 reports Integer.MAX_VALUE, so the result stays Integer.MAX_VALUE while
     * no request has an estimate yet.
     */
    private int estimateWaitSeconds(List<BlastRequest> requests, int minimumSeconds) {
        int wait = Integer.MAX_VALUE;
        ArrayList<BlastRequest> requestsToTotal = new ArrayList<BlastRequest>();
        for(BlastRequest request : requests) {
            if(!request.isDownloaded()) {
                requestsToTotal.add(request);
            }
        }
        for(BlastRequest request : requestsToTotal) {
            wait = Math.min(wait, Math.max(request.getRemainingSeconds(), minimumSeconds));
        }
        return wait;
    }

    @Override
    public void retrieveDocuments(BlastProgram blastProgram, AnnotatedPluginDocument[] blastHits, RetrieveCallback callback, URN[] originalURNsIgnored) throws DatabaseServiceException {
        List<AbstractBlastHitDocument> hitDocuments = new ArrayList<AbstractBlastHitDocument>();
        List<AnnotatedPluginDocument> otherDocuments = new ArrayList<AnnotatedPluginDocument>();
        // BLAST summary documents contribute their alignment as a hit, so their sequence is
        // fetched along with the plain hits.
        for(AnnotatedPluginDocument hitDoc : blastHits) {
            PluginDocument doc = hitDoc.getDocumentOrThrow(DatabaseServiceException.class);
            if(doc instanceof AbstractBlastHitDocument) {
                hitDocuments.add((AbstractBlastHitDocument) doc);
            }else if (doc instanceof NucleotideBlastSummaryDocument || doc instanceof AminoAcidBlastSummaryDocument) {
                CombinedAlignmentAndSequenceDocument combinedDoc = (CombinedAlignmentAndSequenceDocument)doc;
                hitDocuments.add((AbstractBlastHitDocument) combinedDoc.getAlignmentDocument());
            }else {
                otherDocuments.add(hitDoc);
            }
        }
        // The last argument makes the final status value indeterminate during the hit phase when
        // other documents still follow.
        BlastStatusCallback statuAdjustingCallback = new BlastStatusCallback(callback, blastHits.length, !otherDocuments.isEmpty());
        if(!hitDocuments.isEmpty()) {
            retrieveBlastHits(blastProgram.databaseSequenceType, hitDocuments.toArray(new AbstractBlastHitDocument[hitDocuments.size()]), statuAdjustingCallback, originalURNsIgnored);
        }
        // From here on, status counts from the NCBI service are added to what the hit phase
        // already completed.
        statuAdjustingCallback.enableOffset();
        //this is done so that the summary documents are retrieved at the same time as the other documents
        otherDocuments.addAll(statuAdjustingCallback.getSummaryDocuments());
        if(!otherDocuments.isEmpty()) {
            ((DatabaseService) PluginUtilities.getGeneiousService("NCBI")).retrieve(otherDocuments.toArray(new AnnotatedPluginDocument[otherDocuments.size()]), statuAdjustingCallback, originalURNsIgnored);
        }
    }

    @Override
    protected int indexOfDocument(AnnotatedPluginDocument searchDocument, AnnotatedPluginDocument[] localdocs) {
        // Matches a local document whose hit id resolves to the same GID, or to the summary id,
        // and whose hit range agrees; if none matches, the NCBI service's own summary lookup
        // decides.
        AbstractGenbankDocument ncbiDoc = getGenbankDocument(searchDocument);
        if(ncbiDoc == null) {
            return -1;
        }
        for(int i = 0; i < localdocs.length; i++) {
            String otherId = getGid(localdocs[i].getDocumentOrNull());
            if(otherId != null) {
                boolean typesMatch = ncbiDoc.getGID().equals(otherId) || otherId.equals(ncbiDoc.getSummaryId());
                if(typesMatch && BlastHitUtils.hasMatchingHitRange(ncbiDoc, localdocs[i])) {
                    return i;
                }
            }
        }
        return ((DatabaseService) PluginUtilities.getGeneiousService("NCBI")).locateSummaryDocument(searchDocument, localdocs);

    }

    /**
     * Documents that are not BLAST hits yield null and are skipped by indexOfDocument.
     */
    private String getGid(PluginDocument otherDoc) {
        AbstractBlastHitDocument hitDoc = BlastHitUtils.asHitDocument(otherDoc);
        if(hitDoc == null) {
            return null;
        }
        return AbstractBlastHitDocument.getGID(hitDoc.getId());
    }

    /**
     * Unwraps the sequence of a combined alignment and sequence document; returns null when
     * neither form holds a GenBank document.
     */
    private AbstractGenbankDocument getGenbankDocument(AnnotatedPluginDocument searchDocument) {
        AbstractGenbankDocument ncbiDoc = null;
        PluginDocument doc = searchDocument.getDocumentOrNull();
        if(doc instanceof AbstractGenbankDocument) {
            ncbiDoc = (AbstractGenbankDocument) doc;
        }else if(doc instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument d = ((CombinedAlignmentAndSequenceDocument) doc).getSequenceDocument();
            if(d instanceof AbstractGenbankDocument) {
                ncbiDoc = (AbstractGenbankDocument) d;
            }
        }
        return ncbiDoc;
    }

    protected void retrieveBlastHits(SequenceType sequenceType, AbstractBlastHitDocument[] rawHitObjects, RetrieveCallback callback, URN[] originalURNsIgnored) throws DatabaseServiceException {
        // Property fields are set before retrieval so the hit columns exist when documents arrive.
        callback.setPropertyFields(getHitFields(), getEvalueField());
        HitSequenceRetriever.retrieveSequences(sequenceType, rawHitObjects, callback, originalURNsIgnored,
                false);
    }

    /**
     * Wraps the real callback, diverting summary documents into a list for later retrieval and
     * shifting progress once the offset is enabled.
     */
    private class BlastStatusCallback extends RetrieveCallback {
        private RetrieveCallback delegate;
        AtomicLong statusOffset = new AtomicLong(0);
        AtomicBoolean offsetEnabled = new AtomicBoolean(false);
        boolean indeterminate;
        /**
         * the count of documents that will be added to this callback
         */
        int totalCount;
        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();

        /**
         * A callback that intercepts {@link SummaryDocument}s and stores them so they can be retrieved separately.
         *
         * @param delegate           the actual callback
         * @param totalCount         the total number of documents to be retrieved
         * @param hintCOntainsSrcDoc whether other documents are retrieved afterwards; if so the last status value is reported as -1 until the offset is enabled
         */
        protected BlastStatusCallback(RetrieveCallback delegate, int totalCount, boolean hintCOntainsSrcDoc) {
            super(delegate);
            this.delegate = delegate;
            this.indeterminate = hintCOntainsSrcDoc;
            this.totalCount = totalCount;
        }

        protected void _add(PluginDocument document, Map<String, Object> folderPathInfo) {
            if(document instanceof SummaryDocument) {
                summaryDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            }else {
                delegate.add(document, folderPathInfo);
            }
        }

        protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> folderPathInfo) {
            if(annotatedDocument.getDocumentOrNull() instanceof SummaryDocument) {
                summaryDocuments.add(annotatedDocument);
            }else {
                delegate.add(annotatedDocument, folderPathInfo);
            }
        }

        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _setStatus(String statusText, long unused, boolean partialRetrievalResult, long unused2, long completed, long unused3) {
            // Before the offset is enabled the latest completed count is remembered; afterwards it
            // is added, so if the hit phase ended at 7 and the service later reports 2, 9 is
            // shown. The total is always the count of all requested documents.
            if(!offsetEnabled.get()) {
                statusOffset.set(completed);
                if(indeterminate) {
                    unused3 = -1;
                }
            }else {
                completed += statusOffset.get();
                unused3 += statusOffset.get();
            }
            super._setStatus(statusText, totalCount, partialRetrievalResult, unused2, completed, unused3);
        }

        void enableOffset() {
            offsetEnabled.set(true);
        }

        List<AnnotatedPluginDocument> getSummaryDocuments() {
            return summaryDocuments;
        }
    }

    /**
     * Sequences containing digits or separators are treated as accessions by BlastRequest, so they
     * are skipped here.
     */
    @Override
    protected boolean shouldSkipSequence(String s) {
        return BlastHitRetriever.containsNumericOrSeparator(s);
    }

    @Override
    protected String getSearchSuffix() {
        return " NCBI may generate an internal server error if you do.";
    }

    /**
     * Each retriever instance holds its own options object, returned as is by getSearchOptions.
     */
    NcbiBlastSearchOptions searchOptions = new NcbiBlastSearchOptions();

    @Override
    public com.nordedex.plugins.ncbi.blast.BlastSearchOptions getSearchOptions() {
        return searchOptions;
    }
}
