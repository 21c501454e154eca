/*
 * Runs NCBI BLAST searches and turns their hits into full documents. A batch search picks a
 * one-at-a-time or all-at-once batch and runs it. A saved one-at-a-time batch can be reloaded from
 * a hidden local folder and resumed. Retrieval runs in two phases through one
 * SummaryCollectingCallback: hit documents go to BlastRetrievalHelper while summary documents are
 * held back. Those summaries, with any non-BLAST inputs, then go to the NCBI service, and byte
 * progress carries over between the phases. Each search factory reads results through a stream
 * that reopens the download at its current position after a read error, within a fixed retry
 * budget.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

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
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BlastAnnotationCopier;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchEngine;
import com.nordedex.plugins.ncbi.blast.BlastSearchFactory;
import com.nordedex.plugins.ncbi.blast.BlastSearchProvider;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.allatoncebatch.AllAtOnceNcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.OneAtATimeNcbiBlastBatch;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomDocumentParser;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.RetrievalCursor;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.XmlStreamWrapper;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.BlastRetrievalHelper;

public class NcbiBlastService extends BlastSearchEngine {

    @Override
    public void runBatchSearch(SequenceSelectionWithDocuments query, Multimap<String, String> options,
                               BlastDatabase db, BlastProgram program, RetrieveCallback callback,
                               int timeoutInMilliseconds, int numThreads, final boolean downloadOneAtATime,
                               final boolean includeSummaries, final boolean includeDocuments) throws DatabaseServiceException {
        NcbiBlastBatch batch;
        // Only the one-at-a-time batch's constructor throws DocumentOperationException here, so
        // only that branch needs to wrap it into the service's exception type.
        if(downloadOneAtATime) {
            try {
                batch = new OneAtATimeNcbiBlastBatch(query, options, db, program, timeoutInMilliseconds,
                        numThreads, downloadOneAtATime, includeSummaries, includeDocuments);
            } catch(DocumentOperationException e) {
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
        else {
            batch = new AllAtOnceNcbiBlastBatch(query, options, db, program, timeoutInMilliseconds,
                    numThreads, downloadOneAtATime, includeSummaries, includeDocuments);
        }
        // The third argument is false for a new search; resumeSearch passes true when it runs a
        // reloaded batch.
        batch.run(callback, this, false);
    }

    protected NcbiBlastService(GeneiousService service) {
        super(service);
    }

    public NcbiBlastService() {

    }

    public static boolean isLocalSearchFolder() {
        // True only when the currently selected BLAST service is the default one.
        return NcbiBlastServices.getSelectedService().equals(NcbiBlastServices.getDefaultService());
    }

    /**
     * Name of the hidden folder in the local documents service that getSearchFolder opens, and
     * from which resumable batches are loaded.
     */
    private static final String hiddenFolderName = "ncbiBlastSearches";

    @Override
    public void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] documents,
                                         RetrieveCallback callback, URN[] additionalDocsToReturn) throws DatabaseServiceException {
        // Inputs are split: hits go to the BLAST helper, and everything else goes to the NCBI
        // service later.
        List<AbstractBlastHitDocument> hitsToRetrieve = new ArrayList<AbstractBlastHitDocument>();
        List<AnnotatedPluginDocument> otherDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument adoc : documents) {
            PluginDocument doc = adoc.getDocumentOrThrow(DatabaseServiceException.class);
            if(doc instanceof AbstractBlastHitDocument) {
                hitsToRetrieve.add((AbstractBlastHitDocument)doc);
            } else if(doc instanceof NucleotideBlastSummaryDocument || doc instanceof AminoAcidBlastSummaryDocument) {
                // A nucleotide or amino acid summary document is a combined alignment and
                // sequence. Its alignment part is cast to the hit it stands for, so such a summary
                // is retrieved as that hit.
                hitsToRetrieve.add((AbstractBlastHitDocument)((CombinedAlignmentAndSequenceDocument)doc).getAlignmentDocument());
            } else {
                otherDocuments.add(adoc);
            }
        }
        // Progress is reported against the total input count. When non-hit documents exist, the
        // byte total is marked unknown during the first phase, because the second phase's size is
        // not known yet.
        SummaryCollectingCallback myCallback = new SummaryCollectingCallback(callback, documents.length, !otherDocuments.isEmpty());

        if(!hitsToRetrieve.isEmpty()) {
            retrieveHits(hitsToRetrieve.toArray(new AbstractBlastHitDocument[hitsToRetrieve.size()]), myCallback, additionalDocsToReturn);   
        }
        // This must come after retrieveHits so that status updates from the NCBI phase are shifted
        // by the bytes already read. It also runs when there were no hits, in which case the
        // offset stays 0.
        myCallback.startSecondPhase();
        // Summaries diverted during hit retrieval are fetched in the second phase along with the
        // other documents.
        otherDocuments.addAll(myCallback.getSummaryDocuments());
        if(!otherDocuments.isEmpty()) {
            ((DatabaseService)PluginUtilities.getGeneiousService("NCBI")).retrieve(otherDocuments.toArray(new AnnotatedPluginDocument[otherDocuments.size()]), myCallback, additionalDocsToReturn);
        }
    }

    @Override
    protected int findSummaryIndex(AnnotatedPluginDocument document, AnnotatedPluginDocument[] avoidTheseDocs) {
        // Returns -1 when the document is not loaded or carries no GenBank sequence, either
        // directly or inside a combined document.
        GenBankSequenceDocument genbankDoc = getGenBankDocument(document);
        if(genbankDoc == null) {
            return -1;
        }

        // Match against BLAST hit ids first, then fall back to the NCBI service
        for (int i = 0; i < avoidTheseDocs.length; i++) {
            PluginDocument doc = avoidTheseDocs[i].getDocumentOrNull();
            if(doc != null) {
                String resultHit = getBlastHitId(doc);
                if(resultHit != null) {
                    // A hit matches when its normalized id equals the accession or the document's
                    // SummaryId field. For example, a hit id equal to accession X matches a
                    // GenBank document with accession X.
                    boolean hitsMatch = genbankDoc.getAccession().equals(resultHit)
                            || resultHit.equals(genbankDoc.getFieldValue("SummaryId"));
                    if(hitsMatch) {
                        // An id match is not enough on its own: the hit must also pass
                        // BlastAnnotationCopier's check. The first index that passes both tests is
                        // returned.
                        if(BlastAnnotationCopier.isMatchingHit(genbankDoc, avoidTheseDocs[i])) {
                            return i;
                        }
                    }
                }
            }
        }
        // Reached when no BLAST hit in avoidTheseDocs matches; the lookup is passed to the NCBI
        // service.
        return ((DatabaseService)PluginUtilities.getGeneiousService("NCBI")).locateSummaryDocument(document, avoidTheseDocs);
    }

    private String getBlastHitId(PluginDocument doc) {
        // Returns null for documents that carry no BLAST hit, so the caller skips them.
        AbstractBlastHitDocument hit = BlastAnnotationCopier.getHitDocument(doc);
        if (hit == null) {
            return null;
        }
        // The id is normalized before comparison so it can be matched against accessions.
        return AbstractBlastHitDocument.normalizeId(hit.getHitId()) ; 
    }

    private GenBankSequenceDocument getGenBankDocument(AnnotatedPluginDocument document) {
        // An unloaded document gives null here, which fails both instanceof tests and ends in a
        // null return.
        PluginDocument pluginDocumentToCheck = document.getDocumentOrNull();
        if(pluginDocumentToCheck instanceof GenBankSequenceDocument) {
            return (GenBankSequenceDocument)pluginDocumentToCheck;
        } else if(pluginDocumentToCheck instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument sequence = ((CombinedAlignmentAndSequenceDocument)pluginDocumentToCheck).getSequenceDocument();
            if(sequence instanceof GenBankSequenceDocument) {
                return (GenBankSequenceDocument)sequence;
            }
        }
        return null;
    }

    // Holds back summary documents for a second retrieval and carries progress over between both phases
    private class SummaryCollectingCallback extends RetrieveCallback {
        /**
         * Non-summary documents are forwarded here unchanged, as they arrive.
         */
        private RetrieveCallback delegate;
        /**
         * Bytes read in the first phase at its latest status update. It is added to every
         * second-phase update.
         */
        AtomicLong progressOffset = new AtomicLong(0);
        AtomicBoolean secondPhaseStarted = new AtomicBoolean(false);
        /**
         * True when a second phase will run, so first-phase byte totals would understate the real
         * size.
         */
        boolean hasUnknownTotal;
        /**
         * Reported as the document count on every status update, replacing whatever count the
         * current phase passes in.
         */
        int totalDocuments;
        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();

        protected SummaryCollectingCallback(RetrieveCallback callback, int totalDocuments, boolean hasUnknownTotal) {
            super(callback);
            this.delegate = callback;
            this.hasUnknownTotal = hasUnknownTotal;
            this.totalDocuments = totalDocuments;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            if(document instanceof SummaryDocument) {
                // Plain summary documents are wrapped as annotated documents so they can be passed
                // to the NCBI service's retrieve.
                summaryDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document));
            } else {
                delegate.add(document, properties);
            }
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            // Held back when the wrapped document is a summary; documents that are not loaded are
            // forwarded.
            if(document.getDocumentOrNull() instanceof SummaryDocument) {
                summaryDocuments.add(document);
            } else {
                delegate.add(document, properties);
            }
        }

        @Override
        protected boolean _isCanceled() {
            // Both phases check cancellation through the caller's callback.
            return delegate.isCanceled();
        }

        @Override
        protected void _setStatus(String statusMessage, long numberOfDocumentsToDownload, boolean showEstimates,
                                  long elapsedTimeMillis, long inputBytesRead, long estimatedTotalInputBytes) {
            // Example: the first phase last reports 300 bytes read, so the offset becomes 300. A
            // later second-phase report of 50 of 200 bytes is then shown as 350 of 500.
            if(!secondPhaseStarted.get()) {
                progressOffset.set(inputBytesRead);
                if(hasUnknownTotal) {
                    // -1 marks the total as unknown while a second phase is still pending.
                    estimatedTotalInputBytes = -1;
                }
            } else {
                estimatedTotalInputBytes += progressOffset.get();
                inputBytesRead += progressOffset.get();
            }
            super._setStatus(statusMessage, totalDocuments, showEstimates, elapsedTimeMillis, inputBytesRead, estimatedTotalInputBytes);
        }

        void startSecondPhase() {
            secondPhaseStarted.set(true);
        }

        List<AnnotatedPluginDocument> getSummaryDocuments() {
            return summaryDocuments;
        }
    }


    protected void retrieveHits(AbstractBlastHitDocument[] documents,
                                RetrieveCallback callback, URN[] additionalDocsToReturn)
            throws DatabaseServiceException {
        // Result fields and sort order are set before the helper adds any hits.
        callback.setPropertyFields(getResultFields(), getDefaultSortField());
        BlastRetrievalHelper.retrieve(documents, callback, additionalDocsToReturn, false);
    }
    
    public BlastSearchFactory createBlastSearch(BlastProgram program) throws DatabaseServiceException {
        // A new retriever is built for each search, so each search has its own retry count.
        return new RetryingRetriever(program, this);
    }
    
    private static class RetryingRetriever extends NcbiBlastRetriever {
        /**
         * Replaced by a fresh cursor after each reconnect; the anonymous stream always reads from
         * the current one.
         */
        private RetrievalCursor reader;
        public RetryingRetriever(BlastProgram program, NcbiBlastService service) {
            super(program, service);
        }
        /**
         * Shared by every source this retriever creates and never reset, so at most five
         * reconnects happen for the retriever's whole life.
         */
        private int retryCount = 0;
        private static final int MAX_RETRIES = 5;
        @Override
        protected com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomDocumentSource createDocumentSource(final com.nordedex.geneious.plugins.DownloadHelper helper, String url) throws IOException {
            final com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever retriever = new com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomRetriever(new URL(url));
            // The first connection starts reading at position 0.
            reader = retriever.open(helper, 0);
            // On a read failure, reconnect from the current position unless cancelled or out of retries
            InputStream streamToWrap = new InputStream() {
                @Override
                public int read() throws IOException {
                    try {
                        return reader.read();
                    } catch (IOException e1) {
                        // An interrupted-progress exception is rethrown at once and does not use
                        // up a retry. Any other IOException is retried, and the sixth failure is
                        // rethrown.
                        if (e1 instanceof ProgressInputStream.ProgressInterruptedIOException || ++retryCount > MAX_RETRIES) {
                            throw e1;
                        }
                        // Reopens at the failed cursor's position, so bytes already passed to the
                        // XML parser are not read again.
                        reader = retriever.open(helper, reader.getPosition());
                        // The recursion depth is bounded by MAX_RETRIES, because each level
                        // increments retryCount first.
                        return read();
                    }
                }
            };
            XmlStreamWrapper wrapper = new XmlStreamWrapper(streamToWrap);
            return new JdomDocumentParser(wrapper);
        }

        @Override
        protected String getResumeToken(String rid) {
            // Gives no resume token for any request id.
            return null;
        }
    }

    @Override
    protected String getServerErrorWarning() {
        return " NCBI may generate an internal server error if you do.";
    }

    /**
     * One provider per service instance, returned on every call.
     */
    NcbiBlastSearchProvider searchProvider = new NcbiBlastSearchProvider();
    @Override
    public BlastSearchProvider getBlastServices() {
        return searchProvider;
    }

    @Override
    protected boolean isSearchIdentifier(String databaseName) {
        return NcbiBlastRetriever.isValidIdentifier(databaseName);
    }


    @Override
    public boolean isProgramSupported(BlastProgram program, BlastDatabase db) {
        // Rejects only TBLASTX against the database with id "nr"; every other pairing is accepted.
        // db must be non-null.
        return !(program == BlastProgram.TBLASTX && db.getId().equals("nr"));
    }

    @Override
    public boolean supportsResume() {
        return true;
    }

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    @Override
    public String getIdentifierPrefix() {
        return "NCBI_";
    }

    @Override
    public void resumeSearch(String identifier, RetrieveCallback callback) throws DatabaseServiceException {
        // Looks up saved batch state by identifier in the hidden search folder. A null result
        // means nothing could be loaded.
        final NcbiBlastBatch batchToResume = OneAtATimeNcbiBlastBatch.loadBatch(identifier, getSearchFolder());
        if(batchToResume != null) {
            // true marks this as a resumed run, unlike runBatchSearch.
            batchToResume.run(callback,  this, true);
        }
        else {
            // Thrown rather than silently doing nothing, so the caller learns the identifier had
            // no saved job.
            throw new DatabaseServiceException(
                    "Could not resume BLAST search for identifier " + identifier + "; this was because either " +
                            "preferences were not available or they " +
                            "did not contain saved information on this job.", false);
        }
    }

    @Override
    public String buildDatabaseDescription(BlastProgram program, List<BlastDatabase> allDbs) {
        // Builds HTML: a bold program name, its description, a fixed NCBI sentence, then one
        // bold-name entry per database. An empty list leaves only the heading.
        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append("The <b>");
        descBuilder.append(program.programName);
        descBuilder.append("</b> service ");
        descBuilder.append(program.description);
        descBuilder.append("<br><br>\n");
        descBuilder.append("Like all NCBI blast services, ");
        descBuilder.append(program.programName);
        descBuilder.append(" allows you to submit a sequence, accession or gi number to a database at NCBI.<br><br>\n");
        String desc = descBuilder.toString();
        desc += "<h2>Available databases</h2>";
        for(BlastDatabase nextDb : allDbs) {
            // For example, a database named nt with description D adds "<b>nt</b>: D<br><br>" and
            // a newline.
            desc += "<b>"+nextDb.name+"</b>: "+nextDb.description+"<br><br>\n";
        }
        return desc;
    }

    @Override
    public boolean supportsPartialRetrieval() {
        return false;
    }


    public static WritableDatabaseService getSearchFolder() throws DatabaseServiceException {
        // The local documents service is cast to a writable service to reach its hidden folders.
        DatabaseService service = (DatabaseService) ServiceUtilities.getService("LocalDocuments");
        // Passes true along with the folder name; runBatchSearch does not use this folder, but
        // resumeSearch loads saved batches from it.
        return ((WritableDatabaseService)service).getHiddenFolder(hiddenFolderName, true);
    }
}
