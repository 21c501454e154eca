/*
 * Turns BLAST results into documents in one of two ways, remote or local, and runs both through
 * the same sequence of calls. create picks the variant. download gets a loader for the program,
 * builds results with loadResults, updates the status and downloads the file, then calls
 * processHits. retrieve is called afterwards to hand any collected documents to a callback. The
 * remote variant lets its loader deliver hits directly and only reports a warning, while the local
 * variant sorts query sequences by whether they had hits and emits them as lists.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchResults;
import com.nordedex.plugins.ncbi.blast.BlastSequenceResults;
import com.nordedex.plugins.ncbi.blast.RetryingRetriever;
import com.nordedex.utilities.Utils;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * Used to retrieve hits for Blast search results, for both remote and local Blasts. When processing local Blasts
 * query sequences that have hits are grouped together into a
 * {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument} called "Hits", and sequences
 * that have no hits are grouped together into a list document called "No Hits".
 */
public abstract class HitRetriever<T extends BlastSearchResults> {
    /**
     * Passed to the loader provider to select the loader in download and retrieveHits.
     */
    private final BlastProgram program;
    protected final int maxHits;
    protected final SummaryLoaderProvider loaderProvider;

    protected HitRetriever(BlastProgram program, int maxHits, SummaryLoaderProvider loaderProvider) {
        this.program = program;
        this.maxHits = maxHits;
        this.loaderProvider = loaderProvider;
    }

    /**
     * In the remote case the arguments map by position: filePath becomes the retriever's query,
     * open its limit and doAnnotations its filterHits flag. The local case uses only the query's
     * sequences and maxHits.
     */
    public static HitRetriever create(boolean isLocal, BlastProgram program, SummaryLoaderProvider loaderProvider, SequenceSelectionWithDocuments query, int maxHits, String filePath, int open, boolean doAnnotations) throws DocumentOperationException {
        return isLocal ? new LocalHitRetriever(program, loaderProvider, query.getSequences(), maxHits) : new QueryHitRetriever(program, loaderProvider, maxHits, filePath, open, doAnnotations);
    }

    public abstract void retrieve(RetrieveCallback callback) throws DocumentOperationException;
    protected abstract void processHits(T results, SequenceSelectionWithDocuments querySequences) throws DocumentOperationException ;

    public void download(BlastStatusCallback callback, SequenceSelectionWithDocuments querySequences, String filePath, String dateString) throws DatabaseServiceException, DocumentOperationException {
        // The provider must return an NcbiBlastSummaryDocumentLoader for this program, or the cast
        // below fails.
        RetryingRetriever retriever = loaderProvider.getLoader(program);

        T results = loadResults(callback, querySequences, (NcbiBlastSummaryDocumentLoader) retriever);
        updateStatusAndDownload(filePath, dateString, callback, retriever, results);
        // Runs after the download so processHits works on the loaded results.
        processHits(results, querySequences);
    }

    /**
     * Builds results the same way as download but skips the status update, the download and
     * processHits, then calls finish on them.
     */
    public void retrieveHits(RetrieveCallback callback, SequenceSelectionWithDocuments querySequences) throws DatabaseServiceException {
        RetryingRetriever retriever = loaderProvider.getLoader(program);
        BlastSearchResults results = loadResults(callback, querySequences, (NcbiBlastSummaryDocumentLoader)retriever);
        results.finish();
    }

    private void updateStatusAndDownload(String filePath, String dateString, BlastStatusCallback callback, RetryingRetriever retriever, BlastSearchResults results) throws DatabaseServiceException {
        // A true return from setStatus aborts with DocumentRetrievalCanceledException before the
        // download starts. The message shows getFractionComplete scaled by 100 as a percentage.
        if(callback.setStatus(Utils.a(callback.getFractionComplete() * 100.0, 1) + "% complete. Results are ready for " + dateString + ". Downloading now.", -1L, false, -1L, -1L, -1L)) {
            throw new DocumentRetrievalCanceledException();
        }
        retriever.retrieve(results, filePath, callback);
    }

    protected abstract T loadResults(RetrieveCallback callback, SequenceSelectionWithDocuments querySequences, NcbiBlastSummaryDocumentLoader retriever) throws DatabaseServiceException;

    /**
     * Remote variant: a loader from NcbiBlastSummaryDocumentLoader.createLoader handles the hits,
     * so nothing is collected for retrieve.
     */
    private static class QueryHitRetriever extends HitRetriever<BlastSearchResults> {
        private final String query;
        private final int limit;
        private final boolean filterHits;

        public QueryHitRetriever(BlastProgram program, SummaryLoaderProvider loaderProvider, int maxHits, String query, int limit, boolean filterHits) {
            super(program, maxHits, loaderProvider);
            this.query = query;
            this.limit = limit;
            this.filterHits = filterHits;
        }

        @Override
        public void retrieve(RetrieveCallback callback) {
            // Doesn't need to do anything
        }

        @Override
        protected void processHits(BlastSearchResults results, SequenceSelectionWithDocuments querySequences) {
            String warning = results.getWarning(true);
            // A non-null warning is raised as an exception when running under tests and is shown
            // as a warning dialog otherwise.
            if(warning != null) {
                // Show warning
                if(TestGeneious.isRunningTest()) {
                    throw new RuntimeException(warning);
                }
                Dialogs.showMessageDialog(warning, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        }

        @Override
        protected BlastSearchResults loadResults(RetrieveCallback callback, SequenceSelectionWithDocuments querySequences, NcbiBlastSummaryDocumentLoader retriever) throws DatabaseServiceException {
            return retriever.createLoader(callback, maxHits, querySequences, query, limit, filterHits);
        }
    }

    /**
     * Local variant: query sequences are collected on disk in two builders and become documents
     * only when retrieve is called.
     */
    private static class LocalHitRetriever extends HitRetriever<BlastSequenceResults> {
        private final SequenceListOnDisk.Builder hitsBuilder;
        private final SequenceListOnDisk.Builder noHitsBuilder;

        LocalHitRetriever(BlastProgram program, SummaryLoaderProvider loaderProvider, List<? extends SequenceDocument> querySequences, int maxHits) throws DocumentOperationException {
            super(program, maxHits, loaderProvider);
            // Both builders use the alphabet of the first query sequence, or nucleotide for an
            // empty selection.
            SequenceDocument.Alphabet alphabet = querySequences.size() == 0 ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceUtilities.getAlphabet(querySequences.get(0));
            this.hitsBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);
            this.noHitsBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);
        }

        @Override
        public void retrieve(RetrieveCallback callback) throws DocumentOperationException {
            DefaultSequenceListDocument hits = null;
            DefaultSequenceListDocument noHits = null;
            // An empty builder produces no document and leaves its slot null.
            if(hitsBuilder.getNumberOfSequences() != 0) {
                hits = hitsBuilder.toSequenceListDocument(ProgressListener.EMPTY);
                hits.setName("Hits");
            }
            if(noHitsBuilder.getNumberOfSequences() != 0) {
                noHits = noHitsBuilder.toSequenceListDocument(ProgressListener.EMPTY);
                noHits.setName("No Hits");
            }
            for(DefaultSequenceListDocument document : new DefaultSequenceListDocument[]{hits, noHits}) {
                // A list is passed on only if it exists and holds at least one amino acid or
                // nucleotide sequence. Hits is offered before No Hits.
                if(document != null && document.getAminoAcidSequences().size() + document.getNucleotideSequences().size() > 0) {
                    callback.add(document, null);
                }
            }
        }

        @Override
        protected void processHits(BlastSequenceResults results, SequenceSelectionWithDocuments querySequences) throws DocumentOperationException {
            // Query i goes to Hits when results report hits for index i and to No Hits otherwise,
            // after its gaps are removed. For queries A, B and C with hits only for A and C, Hits
            // is [A, C] and No Hits is [B]. This relies on result indices following the order of
            // querySequences.
            for(int i = 0; i < querySequences.getSequences().size(); i++) {
                (results.hasHits(i) ? this.hitsBuilder : this.noHitsBuilder).addSequence(SequenceExtractionUtilities.removeGaps(querySequences.getSequences().get(i), false), ProgressListener.EMPTY);
            }
        }

        @Override
        protected BlastSequenceResults loadResults(RetrieveCallback callback, SequenceSelectionWithDocuments querySequences, NcbiBlastSummaryDocumentLoader retriever) {
            return new BlastSequenceResults(callback, ProgressListener.EMPTY);
        }
    }
}
