/*
 * Runs BLAST searches against a remote BLAST web service and turns the hits into documents, and it
 * is the NCBI variant of the shared search engine. A search either runs one query sequence at a
 * time or sends the queries in contiguous batches through one shared progress callback. Retrieving
 * results happens in two phases: hit documents are fetched first, while a collecting callback
 * holds back any summary documents. Those summaries and all other documents are then fetched from
 * the NCBI database service and tagged with the summary gid, and `indexOfSummaryFor` later uses
 * that tag to pair a full record with its summary.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.plugins.GeneiousPluginContext;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BatchProgressCallback;
import com.nordedex.plugins.ncbi.blast.BlastDocumentRetriever;
import com.nordedex.plugins.ncbi.blast.BlastResultSource;
import com.nordedex.plugins.ncbi.blast.BlastSearchParams;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BlastSearchEngine;
import com.nordedex.plugins.ncbi.blast.ncbiblast.allatoncebatch.AllAtOnceNcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.OneAtATimeNcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.BlastSummaryReader;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomHitRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.ResumableInputStream;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.StreamJdomHitRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.UrlStreamOpener;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.XmlDocumentStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.DocumentIdExtractor;
import unnamed.HitSequenceRetriever;
import unnamed.Logger;
import unnamed.NcbiFields;

/**
 * Search engine whose batching, retrieval and summary matching are tuned for the remote NCBI
 * service, with capability flags that say it runs remotely, supports batches and summary
 * documents, and needs accession lookup.
 */
public class BatchControl extends BlastSearchEngine {
    private static final String SEARCHES_FOLDER_NAME = "ncbiBlastSearches";

    protected BatchControl(GeneiousService service) {
        super(service);
    }
    public BatchControl() {
    }

    @Override
    public void runSearch(SequenceSelectionWithDocuments sequences, BlastSearchParams params, BlastDatabase database,
                          final BlastProgram program, RetrieveCallback resultCallback, int numberOfResults,
                          boolean includeSequence, boolean exportResults, boolean isRemote)
            throws DatabaseServiceException
    {
        // The notice appears only for a non-NCBI server URL and never under tests, and the user
        // can suppress it for good with the "usingWwwblast" key.
        if(!NcbiBlastServices.isUsingNcbiServer() && !TestGeneious.isRunningTest()) {
            Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Using WWWBlast", null, Dialogs.DialogIcon.INFORMATION),
                    "You are using a non-standard URL for BLAST which indicates you are using WWWBlast.\n\n" +
                            "Please be aware that WWWBlast is not officially supported and we recommend you instead use an " +
                            "installation of BLAST+ in a shared location.", "usingWwwblast", "Don't show again");
        }

        int threads = params.getThreadCount();
        // Queries go one at a time whenever sequences are wanted in the results or the server is
        // not NCBI's, so the chunked all-at-once path below runs only against the NCBI server with
        // includeSequence false.
        if(includeSequence || !NcbiBlastServices.isUsingNcbiServer()) {
            try {
                new OneAtATimeNcbiBlastBatch(sequences, params.getOptions(), database, program, threads, numberOfResults, includeSequence, exportResults, isRemote).run(resultCallback, this);
            } catch (DocumentOperationException e) {
                // Batch failures reach callers as DatabaseServiceException, the only checked
                // exception this method declares.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        } else {
            // Integer division sets the chunk size, so with 4 threads each chunk holds 1000/4 =
            // 250 queries; 600 queries then run as chunks of 250, 250 and 100.
            int batchSize = NcbiBlastServices.isUsingNcbiServer() ? (1000/params.getThreadCount()) : sequences.getSequences().size();
            int nDocs = sequences.getSequences().size();

            // One callback spans every chunk so that progress and results add up to a single
            // search rather than restarting for each chunk.
            BatchProgressCallback callback = new BatchProgressCallback(exportResults, resultCallback);
            for(int start = 0; start < nDocs; start += batchSize) {
                // The last chunk takes only the remainder, for example 600 - 500 = 100 queries.
                int doCount = Math.min(batchSize, nDocs - start);
                int[] ids = new int[doCount];
                for(int i = 0; i < ids.length; i++) {
                    ids[i] = start + i;
                }
                // Each chunk is a contiguous run of query indices from start to start + doCount -
                // 1.
                SequenceSelectionWithDocuments selection = sequences.subSelection(ids);

                // The offset is the share of queries already finished, so the third chunk above
                // starts at 500/600 ≈ 0.833.
                double sum = (double)start / (double)nDocs;

                // The fraction is this chunk's share of all queries, here 100/600 ≈ 0.167, which
                // lets the callback scale the chunk's own 0–1 progress into the overall range.
                callback.setBatchFraction((double)ids.length / (double)nDocs);
                callback.setBatchOffset(sum);

                AllAtOnceNcbiBlastBatch batch = new AllAtOnceNcbiBlastBatch(selection, params.getOptions(), database, program, threads, numberOfResults, includeSequence, exportResults, isRemote);
                batch.run(callback, this);
            }

            // Called once, only after every chunk has run.
            callback.finish();
        }
    }

    @Override
    public void retrieveDocuments(final BlastProgram program, AnnotatedPluginDocument[] urns, final RetrieveCallback callback, URN[] resultsDataUrns) throws DatabaseServiceException {
        // Inputs are sorted three ways: hit documents go straight to hit retrieval, nucleotide or
        // amino-acid summary results contribute their alignment as a hit, and everything else
        // waits for the second phase.
        List<AbstractBlastHitDocument> hitsToRetrieve = new ArrayList<AbstractBlastHitDocument>();
        final List<AnnotatedPluginDocument> documentsToRetrieve = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : urns) {
            PluginDocument pluginDocument = doc.getDocumentOrThrow(DatabaseServiceException.class);
            if(pluginDocument instanceof AbstractBlastHitDocument) {
                hitsToRetrieve.add((AbstractBlastHitDocument)pluginDocument);
            }else if(pluginDocument instanceof NucleotideBlastSummaryDocument || pluginDocument instanceof AminoAcidBlastSummaryDocument) {
                CombinedAlignmentAndSequenceDocument blastResult = (CombinedAlignmentAndSequenceDocument)pluginDocument;
                hitsToRetrieve.add((AbstractBlastHitDocument)blastResult.getAlignmentDocument());
            }
            else
                documentsToRetrieve.add(doc);
        }
        // Progress counts against the number of input documents, and it is marked indeterminate
        // during phase one only when a second phase is already known to follow.
        SummaryCollectingCallback collectionCallback = new SummaryCollectingCallback(callback, urns.length, !documentsToRetrieve.isEmpty());


        if(!hitsToRetrieve.isEmpty()) {
            // Any summary documents produced here are kept by collectionCallback instead of being
            // passed on, and they are retrieved further down.
            retrieveHits(hitsToRetrieve.toArray(new AbstractBlastHitDocument[hitsToRetrieve.size()]), collectionCallback, resultsDataUrns);
        }
        // This has to happen before any second-phase retrieval so that later progress reports are
        // shifted past the first phase's progress.
        collectionCallback.startSecondPhase();
        // Summaries collected in phase one join the other documents for a single retrieval from
        // the NCBI service.
        documentsToRetrieve.addAll(collectionCallback.getSummaryDocuments());
        if(!documentsToRetrieve.isEmpty()) {
            DatabaseService databaseService = (DatabaseService)PluginUtilities.getGeneiousService("NCBI");
            AnnotatedPluginDocument[] docsToRetrieve = documentsToRetrieve.toArray(new AnnotatedPluginDocument[documentsToRetrieve.size()]);

            // Maps an id taken from each document to that document's gid field, so the full record
            // can carry the gid of the summary it came from.
            final Map<String, String> summaryGids = new HashMap<String, String>();

//            we need to preserve the gid from the summary documents, so we can set the field value on the retrieved GenBank document
            for(AnnotatedPluginDocument doc : docsToRetrieve) {
                PluginDocument pluginDoc = doc.getDocumentOrThrow(DatabaseServiceException.class);
                DocumentIdExtractor.Result idAndAccession = DocumentIdExtractor.extract(pluginDoc);
                if(idAndAccession != null) {
                    // Only the first key of the extracted ids is used, and a document that yields
                    // no ids gets no entry.
                    summaryGids.put(idAndAccession.ids.keySet().iterator().next(), (String)pluginDoc.getFieldValue(GenBankSequenceDocument.GID_FIELD.getCode()));
                }
            }


            // Documents go straight to the outer callback rather than through collectionCallback,
            // so retrieved records are never held back as summaries again.
            RetrieveCallback wrappedCallback = new RetrieveCallback(collectionCallback) {
                protected void _add(PluginDocument document, Map<String, Object> searchCriteria) {
                    // The lookup key is the retrieved record's own gid value, so the tag is set
                    // only when that value equals an id stored in summaryGids.
                    String gid = summaryGids.get(document.getFieldValue(GenBankSequenceDocument.GID_FIELD.getCode()));
                    if(gid == null) {
                        // A missing entry is only logged, and the document is still delivered
                        // without a SUMMARY_GID value.
                        Logger.warning("Got document whose summary gid was null! Full gid was " + document.getFieldValue(GenBankSequenceDocument.GID_FIELD.getCode()));
                    }
                    if(gid != null) {
                        ((GenBankSequenceDocument)document).setFieldValue(NcbiFields.SUMMARY_GID,gid );
                    }
                    callback.add(document, searchCriteria);
                }

                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchCriteria) {
                    // This variant reads the gid through the field object rather than its code,
                    // and the assert only fires when assertions are enabled.
                    String gid = summaryGids.get(document.getFieldValue(GenBankSequenceDocument.GID_FIELD));
                    assert gid != null;
                    if(gid != null) {
                        document.setFieldValue(NcbiFields.SUMMARY_GID, gid);
                    }
                    callback.add(document, searchCriteria);
                }
            };
            databaseService.retrieve(docsToRetrieve, wrappedCallback, resultsDataUrns);
        }


    }

    /**
     * Returns -1 when the document holds no GenBank sequence. Otherwise it returns the first
     * summary whose hit gi matches and which BlastSummaryReader also accepts, and it falls back to
     * the NCBI service's own lookup when none does.
     */
    @Override
    protected int indexOfSummaryFor(AnnotatedPluginDocument document, AnnotatedPluginDocument[] summaryDocuments) {
        GenBankSequenceDocument genBankDocument = getGenBankDocument(document);
        if(genBankDocument == null) {
            return -1;
        }
        for(int i = 0; i < summaryDocuments.length; i++) {
            PluginDocument pluginDocument = summaryDocuments[i].getDocumentOrNull();
            if(pluginDocument != null) {
                String gid = getGid(pluginDocument);
                // The gi matches either the record's own gid or the SUMMARY_GID set during
                // retrieval, which pairs a record with a summary whose hit used another id.
                boolean matchesGiOrAccession = (gid != null && (genBankDocument.getGid().equals(gid) || gid.equals(genBankDocument.getFieldValue(NcbiFields.SUMMARY_GID.getCode()))));
                if(matchesGiOrAccession && BlastSummaryReader.isMatchingSummary(genBankDocument, summaryDocuments[i])) {
                    return i;
                }
            }
        }
        return ((DatabaseService)PluginUtilities.getGeneiousService("NCBI")).locateSummaryDocument(document, summaryDocuments);
    }

    /**
     * Yields the gi from a document's BLAST hit id, or null when the document has no hit document.
     */
    private String getGid(PluginDocument document) {
        AbstractBlastHitDocument blastHitDocument = BlastSummaryReader.getHitDocument(document);
        if(blastHitDocument == null) {
            return null;
        }
        return AbstractBlastHitDocument.extractGi(blastHitDocument.getHitId());
    }

    /**
     * Accepts a GenBank record directly or the GenBank sequence referenced by a combined
     * alignment-and-sequence document, and returns null for anything else or for an unloaded
     * document.
     */
    private GenBankSequenceDocument getGenBankDocument(AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrNull();
        if (pluginDocument instanceof GenBankSequenceDocument) {
            return (GenBankSequenceDocument)pluginDocument;
        }
        if (pluginDocument instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument referencedSequence = ((CombinedAlignmentAndSequenceDocument)pluginDocument).getSequenceDocument();
            if (referencedSequence instanceof GenBankSequenceDocument) {
                return (GenBankSequenceDocument)referencedSequence;
            }
        }
        return null;
    }

    protected void retrieveHits(final AbstractBlastHitDocument[] hits, final RetrieveCallback callback, URN[] resultUrns) throws DatabaseServiceException {
        // Property fields are set on the callback before any hit is delivered to it.
        callback.setPropertyFields(getDisplayableFields(), getDefaultSortField());
        HitSequenceRetriever.retrieve(hits, callback, resultUrns, false);
    }

    public BlastDocumentRetriever createRetriever(BlastProgram blastProgram) throws DatabaseServiceException {
        // Each call creates a new retriever, so connection and retry state is never shared between
        // retrievals.
        return new RetryingHitRetriever(blastProgram);
    }

    /**
     * Document retriever whose download stream reconnects at the byte position where a read
     * failed, up to a fixed number of times.
     */
    private static class RetryingHitRetriever extends com.nordedex.plugins.ncbi.blast.ncbiblast.NcbiBlastDocumentRetriever {
        /**
         * Replaced on every reconnect, and the anonymous stream always reads through whichever
         * reader is current.
         */
        private ResumableInputStream currentReader;

        public RetryingHitRetriever(BlastProgram blastProgram) {
            super(blastProgram);
        }

        /**
         * Counts failures over the whole life of this retriever and is never reset after a
         * successful read, so there are at most MAX_RETRIES reconnections in total.
         */
        private int retryCount = 0;
        private static final int MAX_RETRIES = 5;
        @Override
        protected JdomHitRetriever createDocumentRetriever(final GeneiousPluginContext context, String url) throws IOException {
            final UrlStreamOpener retriever = new UrlStreamOpener(new URL(url));
            // The first connection starts at offset 0.
            currentReader = retriever.open(context, 0);
            // Reopens the connection from the current position when reading fails, unless the user cancelled
            InputStream inputStream = new InputStream() {
                @Override
                public int read() throws IOException {
                    try {
                        // Only single-byte read is overridden, so the inherited bulk read also
                        // goes through this retry logic one byte at a time.
                        return currentReader.read();
                    }catch (IOException e) {
                        // A user cancellation is rethrown at once, and the sixth failure is
                        // rethrown once five reconnections are used up.
                        if(e instanceof ProgressInputStream.ProgressInterruptedIOException || ++retryCount > MAX_RETRIES) {
                            throw e;
                        }
                        // Reopening at the failed reader's position resumes the download without
                        // repeating bytes the XML parser has already consumed, and the recursive
                        // call retries the read.
                        currentReader = retriever.open(context, currentReader.getPosition());
                        return read();
                    }
                }
            };
            XmlDocumentStream jdomStream = new XmlDocumentStream(inputStream);
            return new StreamJdomHitRetriever(jdomStream);
        }

        @Override
        protected String getQueryName(String url) {
            // No query name is taken from the URL.
            return null;
        }
    }

    /**
     * Collects summary documents for a second retrieval pass and passes all other documents on.
     */
    private class SummaryCollectingCallback extends RetrieveCallback {
        /**
         * Receives every non-summary document and answers cancellation checks.
         */
        private RetrieveCallback wrappedCallback;
        /**
         * Holds the last progress reported in phase one, which becomes the starting point for
         * phase two.
         */
        AtomicLong progressOffset = new AtomicLong(0);
        AtomicBoolean inSecondPhase = new AtomicBoolean(false);
        /**
         * When true, phase-one progress is shown without a known maximum.
         */
        boolean indeterminate;
        int sequenceCount;


        /**
         * Summary documents held back during phase one, handed out through getSummaryDocuments.
         */
        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();

        /**
         *
         * @param wrappedCallback the callback to delegate non-summary documents to
         */
        protected SummaryCollectingCallback(RetrieveCallback wrappedCallback, int sequenceCount, boolean indeterminate) {
            super(wrappedCallback);
            this.wrappedCallback = wrappedCallback;
            this.indeterminate = indeterminate;
            this.sequenceCount = sequenceCount;
        }

        protected void _add(PluginDocument document, Map<String, Object> searchCriteria) {
            // Bare summary documents are wrapped into annotated documents so they can be passed to
            // a database retrieve call later.
            if(document instanceof SummaryDocument) {
                AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(document);
                summaryDocuments.add(annotatedDocument);
            }
            else {
                wrappedCallback.add(document, searchCriteria);
            }
        }


        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchCriteria) {
            // A document that is not loaded has no summary to test, so it is passed on.
            if(document.getDocumentOrNull() instanceof SummaryDocument) {
                summaryDocuments.add(document);
            }
            else{
                wrappedCallback.add(document, searchCriteria);
            }
        }

        protected boolean _isCanceled() {
            // Cancelling the outer callback also stops both retrieval phases.
            return wrappedCallback.isCanceled();
        }

        @Override
        protected void _setStatus(String message, long maxProgress, boolean indeterminate, long phasesCompleted, long currentPhaseProgress, long currentPhaseMaxProgress) {
            // In phase one, currentPhaseMaxProgress = -1 hides the maximum when a second phase
            // will follow. In phase two both values are shifted by the phase-one progress: if
            // phase one ended at 40 and phase two reports 10 of 60, the display shows 50 of 100.
            if(!inSecondPhase.get()) {
                progressOffset.set(currentPhaseProgress);
                //While other documents still have to be retrieved afterwards, the overall progress of the first phase is unknown.
                //In the second phase, progress continues from where the first phase stopped.
                if(this.indeterminate) {
                    currentPhaseMaxProgress = -1;
                }
            }
            else{
                currentPhaseProgress += progressOffset.get();
                currentPhaseMaxProgress += progressOffset.get();
            }
            // The overall maximum is always the input document count given at construction.
            super._setStatus(message, sequenceCount, indeterminate, phasesCompleted, currentPhaseProgress, currentPhaseMaxProgress);
        }

        /**
         * Has to be called between the two retrieval phases, because only afterwards are reported
         * values shifted by progressOffset.
         */
        void startSecondPhase() {
            inSecondPhase.set(true);
        }

        List<AnnotatedPluginDocument> getSummaryDocuments() {
            // Returns the live list, so summaries added later would show up in it.
            return summaryDocuments;
        }
    }

    @Override
    protected boolean isValidSequenceId(String uid) {
        return NcbiBlastDocumentRetriever.isValidSequenceId(uid);
    }

    @Override
    protected String getExtraWarning() {
        // Extra text appended to a warning built by the shared engine.
        return " NCBI may generate an internal server error if you do.";
    }

    /**
     * Each engine instance keeps a single result source.
     */
    NcbiBlastResultSource resultSource = new NcbiBlastResultSource();
    @Override
    public BlastResultSource getResultSource() {
        return resultSource;
    }

    /**
     * Override this method to express any program / database restrictions.
     * eg.  NCBI does not support submitting a TBLASTX search against the nr database
     *
     * @param program the program to run
     * @param database the database to search
     * @return true if the program / database combination is supported, false otherwise.
     */
    @Override
    public boolean isSupportedCombination(BlastProgram program, BlastDatabase database) {
        // Only TBLASTX against the database with id "nr" is rejected, and every other pairing is
        // allowed.
        if(program == BlastProgram.TBLASTX && database.getId().equals("nr")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean supportsBatchSearch() {
        return true;
    }

    @Override
    public boolean requiresAccessionLookup() {
        return true;
    }

    @Override
    public boolean supportsSummaryDocuments() {
        return true;
    }

    @Override
    public String getUrnPrefix() {
        // Prefix for the URNs of documents produced by this engine.
        return "NCBI_";
    }

    @Override
    public String describeDatabases(BlastProgram blastProgram, List<BlastDatabase> blastDatabases) {
        // Builds an HTML description: the program name and description first, then one bold-named
        // entry per database in list order.
        String description = "The <b>"+blastProgram.programName+"</b> service ";
        description += blastProgram.description + "<br><br>\n";
        description += "Like all NCBI blast services, "+blastProgram.programName+" allows you to submit a sequence, accession or gi number to a database at NCBI.<br><br>\n";
        description += "<h2>Available databases</h2>";
        for(BlastDatabase db : blastDatabases) {
            description += "<b>"+db.name+"</b>: "+db.description+"<br><br>\n";
        }
        return description;
    }

    @Override
    public boolean isLocalService() {
        return false;
    }

    /**
     * Returns the hidden local folder "ncbiBlastSearches", and throws when the local documents
     * service is not available.
     */
    public static WritableDatabaseService getSearchFolder() throws DatabaseServiceException {
        WritableDatabaseService localDocs = (WritableDatabaseService)ServiceUtilities.getService("LocalDocuments");
        if(localDocs == null) {
            throw new DatabaseServiceException("Local database is shut down", false);
        }
        return localDocs.getHiddenFolder(SEARCHES_FOLDER_NAME, true);
    }
}
