/*
 * Runs NCBI BLAST searches and fetches full documents for the hits. A search wraps the queries in
 * an NcbiBlastBatch and submits them through a BlastJobSubmitter. It then loops: it waits for the
 * shortest time the jobs estimate, asks every job whose wait has reached zero whether it is ready,
 * and downloads ready results through a loader cached per program. Batch state is saved to
 * preferences on each pass so the search can be resumed, and cleared once every job is done. Full
 * retrieval sends BLAST hits to FullBlastDocumentFetcher and all other documents, plus any
 * summaries that step returns, to the NCBI database service. An AggregateRetrieveCallback joins
 * the progress of both steps.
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
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastServiceElementHandler;
import com.nordedex.plugins.ncbi.blast.BlastSummaryDocumentLoader;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.SearchResultDocumentUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.FullBlastDocumentFetcher;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import jebl.evolution.sequences.SequenceType;

class NcbiBlastImplementation extends BlastImplementation {

    protected NcbiBlastImplementation(GeneiousService service) {
        super(service);
    }

    protected NcbiBlastImplementation() {}

    @Override
    public void performBlastSearch(
                                List<AnnotatedPluginDocument> documents,
                                Map<String, String> parameters,
                                BlastDatabase db,
                                BlastProgram program,
                                RetrieveCallback callback,
                                int maxHits,
                                int extendRange,
                                boolean getExtraHitInformation) throws DatabaseServiceException {

        NcbiBlastBatch batch = new NcbiBlastBatch(documents, parameters, db, program, maxHits, extendRange, getExtraHitInformation);
        // Always starts as a fresh search; passing resuming=true skips the single-query checks
        // below.
        runBlastBatch(batch, callback, false);
    }

    void runBlastBatch(final NcbiBlastBatch batch, RetrieveCallback callback, boolean resuming) throws DatabaseServiceException {
        // The check below runs only for a fresh search with a single query. It fails early if the
        // query is not a sequence and sets the result columns before any result arrives.
        final boolean singleSequence = batch.querySequences.size() == 1;

        if(!resuming && singleSequence) {
            PluginDocument query = batch.querySequences.get(0).getDocumentOrNull();
            if(!DocumentType.isSequence(query)) {
                throw new DatabaseServiceException("Unable to load " + query.getName(), false);
            }
            callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        }

        final CompositeRetrieveCallback compositeCallback
                = new CompositeRetrieveCallback(callback, new double[]{0.6, 0.4});
        compositeCallback.beginSubTask();
        compositeCallback.setMessage("Submitting BLAST jobs to " + NcbiBlastServices.getBlastUrl());

        final BlastJobSubmitter startJobs = new BlastJobSubmitter(compositeCallback, batch);
        startJobs.submit();
        boolean progressBarStarted = false;
        int jobsCompleted = 0;

        // The retrieval share is split again, one subtask per job, so each download advances the
        // bar by an equal part.
        final CompositeRetrieveCallback retrieveCallback = new CompositeRetrieveCallback(compositeCallback, batch.jobs.size());
        // Jobs that are already complete count from the start. When resuming, this keeps the loop
        // from fetching them again.
        for(NcbiBlastJob job : batch.jobs) {
            if(job.isCompleted()) {
                jobsCompleted++;
            }
        }
        boolean isFirst = true;
        while(jobsCompleted < batch.jobs.size()) {
            // State is saved before each wait, and whenever a save succeeds the batch id is given
            // to the callback as the resumption identifier.
            if(batch.saveStateToPreferences()) {
                callback.setSearchResumptionIdentifier(batch.uniqueId);
            }

            // Waits at least 5 seconds per pass. The progress bar is driven by the countdown only
            // on the first pass, and only if no results have been fetched yet.
            waitTilNextExpectedFinishTime(compositeCallback, batch.jobs, startJobs, 5, !progressBarStarted && isFirst);
            isFirst = false;

            retrieveCallback.setMessage("Requesting results from server...");
            // Any failure recorded by the submitter ends polling here with that exception.
            throwExceptionIfPresent(startJobs);
            for(int i = 0; i < batch.jobs.size(); i++) {
                NcbiBlastJob job = batch.jobs.get(i);
                if(!job.isCompleted()) {
                    // Only jobs whose estimated wait has reached zero are asked for results; the
                    // others are left for a later pass.
                    if(job.getExpectedWaitTime() == 0) {
                        if(job.checkIfResultsAreReady(batch.maxHits)) {
                            if(!progressBarStarted) {
                                compositeCallback.beginSubTask();
                                progressBarStarted = true;
                            }
                            retrieveCallback.beginSubTask();
                            retrieveBlastResults(batch,i,  retrieveCallback);
                            // On shutdown it returns without marking the job complete or clearing
                            // preferences, so the saved state remains for a resume.
                            if(serviceHasShutDownOrIsShuttingDown()) {
                                return;
                            }
                            batch.jobs.get(i).setComplete();
                            jobsCompleted++;
                            if(batch.saveStateToPreferences()) {
                                callback.setSearchResumptionIdentifier(batch.uniqueId);
                            }
                            retrieveCallback.setMessage("Requesting results from server...");
                        }
                    }
                }
            }
        }
        startJobs.notifyIfTooLong();
        // Reached only when every job is complete. Clearing the stored state here stops a later
        // resume from running the batch again.
        batch.clearJobFromPrefernces();

    }

    private void retrieveBlastResults(NcbiBlastBatch batch, int index, RetrieveCallback callback) throws DatabaseServiceException {
        AnnotatedPluginDocument queryAnno = batch.querySequences.get(index);
        PluginDocument queryDoc = queryAnno.getDocumentOrNull();
        if(!DocumentType.isSequence(queryDoc)) {
            throw new DatabaseServiceException("Unable to load " + queryAnno.getName(), false);
        }
        SequenceDocument query = (SequenceDocument)queryDoc;

        NcbiBlastJob job = batch.jobs.get(index);
        // setStatus returning true means the user cancelled, and that is turned into a
        // retrieval-cancelled exception.
        if(callback.setStatus("  Results are ready for " + query.getName() + ". Downloading now", -1, false, -1, -1, -1)) {
            throw new DocumentRetrievalCanceledException();
        }

        // With several jobs, each query's hits go into their own folder view, named after the
        // query's position and name. A single job adds its hits directly.
        if(batch.jobs.size() != 1) {
            String setName = getFolderName(index, batch.jobs.size(), queryAnno);
            callback.setFolderViewDocument(DocumentUtilities.createAnnotatedPluginDocument(
                    new SequenceSearchFolderViewDocument(setName, queryAnno, getSearchResultFields(), getDefaultSortingField())));
        }

        BlastSummaryDocumentLoader documentLoader = getDocumentLoader(batch.program, queryAnno);
        // The cast holds because getDocumentLoader only creates NcbiBlastSummaryDocumentLoader
        // instances. The location string for the job tells the loader where to fetch up to maxHits
        // hits.
        BlastServiceElementHandler elementHandler = ((NcbiBlastSummaryDocumentLoader)documentLoader).getBlastElementHandler(callback, batch.maxHits,
                queryAnno, batch.database.databaseName, batch.extendRange, batch.getHitAnnos);
        documentLoader.load(elementHandler, callback, batch.maxHits, job.getLocationString(batch.maxHits));

        // If some hits failed to load, a warning dialog is shown, but the hits that did load are
        // kept.
        String errorMessage = elementHandler.getFailedResultsMessage(true);
        if(errorMessage != null){
            Dialogs.showMessageDialog(errorMessage, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * One loader per BLAST program, created on first use and reused by every later batch on this
     * instance.
     */
    private Map<BlastProgram, BlastSummaryDocumentLoader> summaryDocumentLoaders = new HashMap<BlastProgram, BlastSummaryDocumentLoader>();

    private BlastSummaryDocumentLoader getDocumentLoader(BlastProgram program, AnnotatedPluginDocument queryAnno) throws DatabaseServiceException {
        if(!summaryDocumentLoaders.containsKey(program)) {
            BlastSummaryDocumentLoader documentLoader = new NcbiBlastSummaryDocumentLoader(program);
            summaryDocumentLoaders.put(program, documentLoader);
        }
        return summaryDocumentLoaders.get(program);
    }



    /**
     * Pads the 1-based position with zeros to the number of digits in numJobs, so names sort in
     * order. For i=2 and numJobs=12 it gives "03. " followed by the document name. The padding
     * length is never negative, since i+1 is at most numJobs.
     */
    private static String getFolderName(final int i, int numJobs, final AnnotatedPluginDocument document) {
        final int temp = i + 1;
        final String s = temp + "";
        final String n = numJobs + "";
        final char[] chars = new char[n.length() - s.length()];
        Arrays.fill(chars, '0');
        String zeros = new String(chars);
        return (zeros + temp + ". " + document.getName());
    }


    private void waitTilNextExpectedFinishTime(
                                        RetrieveCallback compositeCallback,
                                        List<NcbiBlastJob> jobs,
                                        BlastJobSubmitter jobSubmitter,
                                        int minimumWaitTime, boolean firstUpdate) throws DatabaseServiceException {

        // First phase: checks once a second for cancellation and submitter errors until some job
        // reports a wait shorter than Integer.MAX_VALUE.
        int timeToWait = Integer.MAX_VALUE;
        while(timeToWait == Integer.MAX_VALUE) {
            if(compositeCallback.setMessage("Waiting for response from NCBI...")) {
                throw new DocumentRetrievalCanceledException();
            }
            throwExceptionIfPresent(jobSubmitter);
            ThreadUtilities.sleep(1000); //poll once a second until a wait time is known
            timeToWait = getMinTimeToWait(jobs, minimumWaitTime);
        }

        // Second phase: counts down one second at a time. If the wait equals the minimum, the text
        // reads "Requesting results from server in: N seconds"; otherwise it reads "NCBI estimates
        // N seconds remaining". With a wait of 12, the last pass shows "1 second".
        for(int i = 0; i < timeToWait; i++) {
            if(firstUpdate) {
                compositeCallback.setProgress(i/(double)timeToWait);
            }
            int waitTime = timeToWait - i;
            String s = timeToWait == minimumWaitTime ? "  Requesting results from server in: " : "  NCBI estimates ";
            s += waitTime + " second" + (waitTime == 1 ? "" : "s");
            if(timeToWait != minimumWaitTime) {
                s += " remaining";
            }
            if(compositeCallback.setMessage(s)) {
                throw new DocumentRetrievalCanceledException();
            }
            throwExceptionIfPresent(jobSubmitter);
            ThreadUtilities.sleep(1000);
        }
    }

    private void throwExceptionIfPresent(BlastJobSubmitter jobSubmitter) throws DatabaseServiceException {
        // Gets the exception the submitter recorded, if any, and rethrows it so the caller stops
        // at once.
        DatabaseServiceException ex = jobSubmitter.getException();
        if(ex != null) {
            throw ex;
        }
    }

    /**
     * Raises each job's estimate to at least minimumWaitTime and takes the smallest. With waits 3
     * and 20 and a minimum of 5, the result is 5. An empty job list gives Integer.MAX_VALUE, and
     * so does a list where every job reports Integer.MAX_VALUE.
     */
    private int getMinTimeToWait(List<NcbiBlastJob> jobs, int minimumWaitTime) {
        int timeToWait = Integer.MAX_VALUE;

        ArrayList<NcbiBlastJob> remainingJobs = new ArrayList<NcbiBlastJob>(jobs);
        for(NcbiBlastJob job : jobs) {
            if(!job.isCompleted()) {
                remainingJobs.add(job);
            }
        }
        for(NcbiBlastJob job : remainingJobs) {
            int nextJobWait = job.getExpectedWaitTime();
            timeToWait = Math.min(timeToWait, Math.max(nextJobWait, minimumWaitTime));
        }
        return timeToWait;
    }

    @Override
    public void _getFullDocumentsForSummaries(BlastProgram program, final AnnotatedPluginDocument[] docsToGet, RetrieveCallback optionalRetrieveCallback, URN[] optionalUrns) throws DatabaseServiceException {
        List<AbstractBlastHitDocument> blastAlignments = new ArrayList<AbstractBlastHitDocument>();
        List<AnnotatedPluginDocument> otherDocs = new ArrayList<AnnotatedPluginDocument>();
        // Hit documents are used as they are; nucleotide or amino acid summary documents
        // contribute their alignment part, which is the hit; anything else goes to the NCBI
        // database service.
        for(AnnotatedPluginDocument doc : docsToGet) {
            PluginDocument doc2 = doc.getDocumentOrThrow(DatabaseServiceException.class);
            if(doc2 instanceof AbstractBlastHitDocument) {
                blastAlignments.add((AbstractBlastHitDocument)doc2);
            } else if(doc2 instanceof NucleotideBlastSummaryDocument || doc2 instanceof AminoAcidBlastSummaryDocument) {
                blastAlignments.add((AbstractBlastHitDocument)((CombinedAlignmentAndSequenceDocument)doc2).getAlignmentDocument());
            } else {
                otherDocs.add(doc);
            }
        }

        // The third argument tells the callback whether a second retrieval will follow, so that
        // the first step's byte total can be reported as unknown.
        AggregateRetrieveCallback aggregateRetrieveCallback = new AggregateRetrieveCallback(optionalRetrieveCallback, docsToGet.length, !otherDocs.isEmpty());
        if(!blastAlignments.isEmpty()) {

            AbstractBlastHitDocument[] alignmentsArray = blastAlignments.toArray(new AbstractBlastHitDocument[blastAlignments.size()]);
            retrieveFromBlastSummaries(program.databaseSequenceType, alignmentsArray, aggregateRetrieveCallback, optionalUrns);
        }
        // Marks the end of the BLAST step even if it did not run. Later status reports then add
        // its byte count to the totals of the second step.
        aggregateRetrieveCallback.finished();
        // Summary documents the BLAST step returned are fetched in full together with the other
        // documents by the NCBI service.
        otherDocs.addAll(aggregateRetrieveCallback.getAnyRetrievedSummaries());
        if(!otherDocs.isEmpty()) {
            DatabaseService dbService = (DatabaseService) PluginUtilities.getGeneiousService("NCBI");
            dbService.retrieve(otherDocs.toArray(new AnnotatedPluginDocument[otherDocs.size()]), aggregateRetrieveCallback, optionalUrns);
        }
    }

    /**
     * Locates the summary document matching the given search hit.
     * @param searchHit any summary document given back to us from the DatabaseService.search method
     * @param searchResultDocuments the documents returned from the DatabaseService.search
     * @return the index of the correct summary document to retrieve, -1 if we cannot find the proper search document in those returned by the search method
     */
    @Override
    protected int indexOfSummary(AnnotatedPluginDocument searchHit, AnnotatedPluginDocument[] searchResultDocuments) {
        // Search hits that hold no GenBank sequence give -1 right away, without trying the
        // service's own lookup.
        GenBankSequenceDocument genBankDocument = getGenbankDocument(searchHit);
        if(genBankDocument == null) {
            return -1;
        }

        for(int i = 0; i < searchResultDocuments.length; i++) {
            PluginDocument doc = searchResultDocuments[i].getDocumentOrNull();
            if(doc != null) {

                String gidOfResult = getGid(doc);
                if (gidOfResult != null) {
                    // A result matches if its GID equals the GenBank document's GID or its
                    // SummaryId field. It must also cover the same hit range, since one GID can
                    // appear in several hits.
                    boolean gidsEqualOrCanBeCompared = genBankDocument.getGid().equals(gidOfResult) || gidOfResult.equals(genBankDocument.getFieldValue("SummaryId"));
                    if(gidsEqualOrCanBeCompared && SearchResultDocumentUtilities.haveSameHitRange(genBankDocument, (AnnotatedPluginDocument) searchResultDocuments[i])) {
                        return i;
                    }
                }
            }

        }
        // If no result matches on GID and range, the NCBI service's own matching is used.
        DatabaseService dbService = (DatabaseService) PluginUtilities.getGeneiousService("NCBI");
        return dbService.locateSummaryDocument(searchHit, searchResultDocuments);
    }

    private String getGid(PluginDocument doc) {
        // Documents that hold no BLAST alignment give null, and so are skipped in the matching
        // loop.
        AbstractBlastHitDocument alignment = SearchResultDocumentUtilities.getBlastAlignment(doc);
        if(alignment == null) {
           return null;
        }
        return AbstractBlastHitDocument.getGID(alignment.getId());
    }

    private GenBankSequenceDocument getGenbankDocument(AnnotatedPluginDocument searchHit) {
        PluginDocument searchHitDoc = searchHit.getDocumentOrNull();
        // Accepts a GenBank document directly, or the sequence part of a combined
        // alignment-and-sequence document; anything else gives null.
        if(searchHitDoc instanceof GenBankSequenceDocument) return (GenBankSequenceDocument)searchHitDoc;

        if(searchHitDoc instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument sequenceDoc = ((CombinedAlignmentAndSequenceDocument)searchHitDoc).getSequenceDocument();
            if(sequenceDoc instanceof GenBankSequenceDocument) {
                return (GenBankSequenceDocument)sequenceDoc;
            }
        }
        return null;
    }

    protected void retrieveFromBlastSummaries(SequenceType sequenceType, AbstractBlastHitDocument[] hitsToRetrieveFullDocumentsFor, RetrieveCallback retrieveCallback, URN[] optionalUrns) throws DatabaseServiceException {
        // Sets the result columns on the callback before FullBlastDocumentFetcher adds any
        // document.
        retrieveCallback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        FullBlastDocumentFetcher.retrieveFromBlastSummaries(sequenceType, hitsToRetrieveFullDocumentsFor, retrieveCallback, optionalUrns, false);
    }

    /**
     * Forwards to a wrapped callback, collecting summary documents instead of adding them
     * and combining the byte progress of the BLAST retrieval with the later retrieval.
     */
    private class AggregateRetrieveCallback extends RetrieveCallback {

        /**
         * The wrapped callback; documents that are not summaries are passed to it.
         */
        private RetrieveCallback callback;
        /**
         * Completed byte count of the BLAST step. It is overwritten by each status report until
         * finished() is called, then added as an offset.
         */
        AtomicLong totalBytesFromBlastRetrieve = new AtomicLong(0L);
        AtomicBoolean finishedBlastRetrieve = new AtomicBoolean(false);
        boolean areOtherSummaries;
        /**
         * Total count of documents requested, passed on in every status report.
         */
        int numSummaries;
        /**
         * Summaries collected here instead of being added. The caller reads them after the first
         * step to retrieve them again.
         */
        List<AnnotatedPluginDocument> retrievedSummaries = new ArrayList<AnnotatedPluginDocument>();

        /**
         *
         * @param callback callback to report to
         * @param numSummaries number of summaries being loaded
         * @param areOtherSummaries are there other summaries, not from blast, being loaded?
         */
        protected AggregateRetrieveCallback(RetrieveCallback callback, int numSummaries, boolean areOtherSummaries) {
            super(callback);
            this.callback = callback;
            this.areOtherSummaries = areOtherSummaries;
            this.numSummaries = numSummaries;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
           // A plain summary document is wrapped in an annotated document before it is stored, so
           // both _add methods store the same type.
           if(document instanceof SummaryDocument) {
               retrievedSummaries.add(DocumentUtilities.createAnnotatedPluginDocument(document));
           } else {
               callback.add(document, properties);
           }
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            if (document.getDocumentOrNull() instanceof SummaryDocument) {
                retrievedSummaries.add(document);
            } else {
                callback.add(document, properties);
            }
        }

        @Override
        protected boolean _isCanceled() {
            return callback.isCanceled();
        }

        @Override
        protected void _setStatus(String message, long indeterminateProgressTime, boolean showAsIndeterminate, long completedObjects,
                                  long totalCompletedBytes, long totalToCompleteBytes) {
            // Before finished(), it records the bytes done and hides the total while a second step
            // is pending. After finished(), both counts are shifted by the BLAST bytes. For
            // example, 4000 BLAST bytes followed by a report of 1000 of 5000 shows 5000 of 9000.
            if(!finishedBlastRetrieve.get()) {
                totalBytesFromBlastRetrieve.set(totalCompletedBytes);
                if(areOtherSummaries) {
                    totalToCompleteBytes = -1;
                }
            } else {
                totalCompletedBytes += totalBytesFromBlastRetrieve.get();
                totalToCompleteBytes += totalBytesFromBlastRetrieve.get();
            }
            super._setStatus(message, numSummaries, showAsIndeterminate, completedObjects, totalCompletedBytes, totalToCompleteBytes);
        }

        void finished() {
            finishedBlastRetrieve.set(true);
        }

        List<AnnotatedPluginDocument> getAnyRetrievedSummaries() {
            return retrievedSummaries;
        }
    }

    @Override
    protected boolean queryIsValidAlternativeToSequence(String query) {
        // A GI number or an accession may be used as a query in place of a sequence.
        return NcbiBlastSummaryDocumentLoader.isGidNumberOrAccession(query);
    }

    @Override
    protected String getAdditionalWrongAlphabetInformation() {
       // Text added to the wrong-alphabet warning for this service.
       return " NCBI may generate an internal server error if you do.";
    }

    /**
     * One options manager per instance, returned by every call to the getter below.
     */
    NcbiBlastExtendedOptionsManager blastExtendedOptionsManager = new NcbiBlastExtendedOptionsManager();

    @Override
    public BlastExtendedOptionsManager getBlastExtendedOptionsManager() {
        return blastExtendedOptionsManager;
    }
}
