/*
 * Links the generic BLAST store to web BLAST services: it submits queries, fetches the hit and
 * sequence documents behind search results, and maps sequences back to their summary rows.
 * runSearch chooses between batched submission and one one-at-a-time batch, depending on whether
 * the services accept every query at once. retrieveDocuments first fetches hit documents through
 * BlastHitRetriever and collects any summary documents they produce. It then asks the NCBI
 * database service for full records and stamps each with the summary id that findSummaryIndex
 * later matches on. HitDocumentLoader supplies download streams that reopen the URL at the last
 * byte read after an error.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AminoAcidBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.BatchProgressCallback;
import com.nordedex.plugins.ncbi.blast.BlastDatabaseStore;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastHitUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchSettings;
import com.nordedex.plugins.ncbi.blast.BlastSummaryLoader;
import com.nordedex.plugins.ncbi.blast.NucleotideBlastSummaryDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.BlastDocumentFields;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.BlastHitRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.allatoncebatch.AllAtOnceNcbiBlastBatch;
import com.nordedex.plugins.ncbi.blast.ncbiblast.oneatatimebatch.OneAtATimeNcbiBlastBatch;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AlternateDownloader;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.UrlStreamOpener;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.download.DownloadInputStream;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.download.DownloadSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.download.ResumableDownloadStream;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.download.StreamDownloadSource;
import com.nordedex.utilities.w;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class NcbiBlastSearchService extends BlastDatabaseStore {

    private static final String HIDDEN_FOLDER_NAME = "ncbiBlastSearches";

    public NcbiBlastSearchService(WebBlastServices services) {
        super(services);
    }

    public NcbiBlastSearchService() {
        super(new NcbiBlastServices(w.a("com.nordedex.plugins.ncbi.NCBIPlugin")));
    }

    @Override
    public void runSearch(SequenceSelectionWithDocuments querySelection, BlastSearchSettings settings,
                          BlastDatabase databaseToSearch, BlastProgram program, RetrieveCallback callback, int maxHits, boolean translateQueries,
                          boolean shouldBlock, boolean debugMode) throws DatabaseServiceException {

        ((WebBlastServices)services).prepareSearch();

        int wordSize = settings.getWordSize();
        // Batched submission is used only when queries are not translated and the services cannot
        // take all queries at once; every other case sends all queries to one
        // OneAtATimeNcbiBlastBatch.
        if(!translateQueries && usesBatchedSubmission()) {
            // Batch size is chosen so that each batch stays at about 1000 words
            int NO_OF_BATCHES_TO_USE = usesBatchedSubmission() ? Math.max(1000 / settings.getWordSize(), 1) : querySelection.getSequences().size();

            int totalQueries = querySelection.getSequences().size();
            BatchProgressCallback callbackToUse = new BatchProgressCallback(shouldBlock, callback);
            // Worked example: 200 queries at 90 per batch give batches starting at 0, 90 and 180
            // holding 90, 90 and 20 queries, the last one clipped by Math.min.
            for(int i = 0; i < totalQueries; i += NO_OF_BATCHES_TO_USE) {
                    int[] subsetToAlign = new int[Math.min(NO_OF_BATCHES_TO_USE, totalQueries - i)];
                for(int j = 0; j < subsetToAlign.length; j++) {
                    // Indexes are absolute positions in the full selection, so in the example the
                    // second batch holds indexes 90 to 179.
                    subsetToAlign[j] = j + i;
                }
                SequenceSelectionWithDocuments subSelection = querySelection.subSelection(subsetToAlign);
                // For the batch starting at 90 of 200 queries, both the start fraction and the
                // size fraction are 0.45. Both are set on the shared callback before the batch
                // runs, and the double cast keeps 90/200 from truncating to 0.
                double proportion = (double)i/totalQueries;
                callbackToUse.setBatchProportion((double)subsetToAlign.length / totalQueries);
                callbackToUse.setBatchStart(proportion);
                new AllAtOnceNcbiBlastBatch(subSelection, settings.getSearchParameters(), databaseToSearch, program, wordSize, maxHits, translateQueries, shouldBlock, debugMode, (WebBlastServices) services).run(callbackToUse, this);
            }
            // finish is called once, after every batch has run on the same BatchProgressCallback.
            callbackToUse.finish();
        } else {
            try {
                new OneAtATimeNcbiBlastBatch(querySelection, settings.getSearchParameters(), databaseToSearch, program, wordSize, maxHits, translateQueries, shouldBlock, debugMode, (WebBlastServices)services).run(callback, this);
            } catch (DocumentOperationException e) {
                // DocumentOperationException from the one-at-a-time batch is rethrown as
                // DatabaseServiceException with the same message, to fit this method's throws
                // clause.
                throw new DatabaseServiceException(e, e.getMessage(), false);
            }
        }
    }

    private boolean usesBatchedSubmission() {
        // Batched submission is exactly the inverse of the services' all-at-once support.
        return !((WebBlastServices)services).supportsAllAtOnce();
    }


    /**
     * @return the search service url
     */
    public String getServiceUrl() {
        return ((WebBlastServices)services).getServiceUrl();
    }


    @Override
    public void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] searchResults, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        // Results are sorted into hit documents, which BlastHitRetriever can fetch, and all
        // others, which are treated as summaries to fetch from the NCBI service.
        List<AbstractBlastHitDocument> alignmentDocs = new ArrayList<AbstractBlastHitDocument>();
        List<AnnotatedPluginDocument> summaryDocs = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument searchResult : searchResults) {
            PluginDocument document = searchResult.getDocumentOrThrow(DatabaseServiceException.class);
            if(document instanceof AbstractBlastHitDocument) {
                alignmentDocs.add(((AbstractBlastHitDocument)document));
            } else if(document instanceof NucleotideBlastSummaryDocument || document instanceof AminoAcidBlastSummaryDocument) {
                // Nucleotide and amino-acid summary documents are combined alignment-and-sequence
                // documents. Their alignment part is taken as the hit, so it must be an
                // AbstractBlastHitDocument or this cast throws.
                alignmentDocs.add(((AbstractBlastHitDocument)((CombinedAlignmentAndSequenceDocument)document).getAlignmentDocument()));
            } else {
                summaryDocs.add(searchResult);
            }
        }
        // unknownTotal is true when summaries already wait before hit retrieval, because their
        // download size is not yet known. The document count reported is the number of search
        // results.
        SummaryCollectingCallback callbackToUse = new SummaryCollectingCallback(callback, searchResults.length, !summaryDocs.isEmpty());
        if(!alignmentDocs.isEmpty()) {
            // Hit retrieval runs first, and any SummaryDocument it yields is held by the
            // collecting callback instead of reaching the caller.
            retrieveHits(alignmentDocs.toArray(new AbstractBlastHitDocument[alignmentDocs.size()]), callbackToUse, urns);
        }
        // From here on, status updates are offset by the bytes counted during hit retrieval, so
        // progress continues rather than restarting at zero.
        callbackToUse.startRetrying();
        // Summaries produced during hit retrieval join those found in the input and are fetched
        // together in one NCBI request.
        summaryDocs.addAll(callbackToUse.getSummaryDocuments());

        if(!summaryDocs.isEmpty()) {
            DatabaseService ncbiService = (DatabaseService) PluginUtilities.getGeneiousService("NCBI");
            AnnotatedPluginDocument[] summaries = summaryDocs.toArray(new AnnotatedPluginDocument[summaryDocs.size()]);
            final Map<String,String> summaryIds = new HashMap<String, String>();
            for(AnnotatedPluginDocument summary : summaries) {
                PluginDocument doc = summary.getDocumentOrThrow(DatabaseServiceException.class);
                GenBankSequenceBuilder.AccessionLookup versionedAccession = GenBankSequenceBuilder.getAccessionLookup(doc);
                if(versionedAccession != null) {
                    // Only the first key of the lookup's lengths map is used as the id to match
                    // returned records. If two summaries share that id, the later summary's
                    // accession replaces the earlier one.
                    String matchableId = (String) versionedAccession.lengths.keySet().iterator().next();
                    // Maps the accession a retrieved record will carry to the summary's own
                    // accession, which becomes that record's SUMMARY_ID_FIELD.
                    summaryIds.put(matchableId, (String)doc.getFieldValue(DocumentField.ACCESSION_FIELD.getCode()));
                }
            }
            // Wraps the collecting callback, but both add methods forward straight to the caller's
            // callback, so retrieved records are never diverted as summaries.
            RetrieveCallback callbackToUse2 = new RetrieveCallback(callbackToUse) {
                @Override
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    String summaryId = summaryIds.get(document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode()));
                    if(summaryId == null ) {
                        Logs.info("Got document whose summary id was null! Full id was " + document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode()));
                    }
                    // When a matching summary exists, the document must be a
                    // GenBankSequenceDocument, or the cast throws ClassCastException.
                    if(summaryId != null) {
                        ((GenBankSequenceDocument)document).setFieldValue(BlastDocumentFields.SUMMARY_ID_FIELD, summaryId);
                    }
                    callback.add(document, searchResultProperties);
                }

                @Override
                protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    String summaryId = summaryIds.get(document.getFieldValue(DocumentField.ACCESSION_FIELD));
                    // The assertion fires only when assertions are enabled; without them an
                    // unmatched document is still passed on, just without a summary id.
                    assert summaryId != null;
                    if(summaryId != null) {
                        document.setFieldValue(BlastDocumentFields.SUMMARY_ID_FIELD, summaryId);
                    }
                    callback.add(document, searchResultProperties);
                }
            };
            // The same urns array given to hit retrieval is passed unchanged to this NCBI request.
            ncbiService.retrieve(summaries, callbackToUse2, urns);
        }
    }

    @Override
    protected int findSummaryIndex(AnnotatedPluginDocument sequenceDoc, AnnotatedPluginDocument[] summaryDocuments) {
        // A sequence that is not loaded, and is neither a GenBank document nor a combined document
        // with a GenBank sequence, returns -1 without trying the NCBI fallback.
        GenBankSequenceDocument document = asGenBankDocument((sequenceDoc));
        if(document == null) {
            return -1;
        }

        for(int i = 0; i < summaryDocuments.length; i++) {
            PluginDocument summaryDoc = summaryDocuments[i].getDocumentOrNull();
            // Summaries whose documents are not loaded are skipped rather than loaded here.
            if(summaryDoc == null) {
                continue;
            }
            String summaryId = getHitId(summaryDoc);
            // A summary is a candidate when its hit accession equals the sequence's accession, its
            // gid, or the SUMMARY_ID_FIELD stamped by retrieveDocuments. matchesSummary must then
            // confirm the pair, and the first confirmed index is returned.
            if(summaryId != null && (summaryId.equals(document.getAccession()) || summaryId.equals(document.getGid()) || summaryId.equals(document.getFieldValue(BlastDocumentFields.SUMMARY_ID_FIELD.getCode())))) {
                if(BlastHitUtilities.matchesSummary(document, summaryDocuments[i])) {
                    return i;
                }
            }
        }
        // When no summary matches by id, the NCBI database service's locateSummaryDocument decides
        // the index.
        return ((DatabaseService)PluginUtilities.getGeneiousService("NCBI")).locateSummaryDocument(sequenceDoc, summaryDocuments);
    }

    private String getHitId(PluginDocument summaryDoc) {
        // A summary without a hit document yields null here, so findSummaryIndex never treats it
        // as a candidate.
        AbstractBlastHitDocument doc = BlastHitUtilities.getHitDocument(summaryDoc);
        if(doc == null) {
            return null;
        }
        return doc.getHitAccession();
    }

    private GenBankSequenceDocument asGenBankDocument(AnnotatedPluginDocument sequenceDoc) {
        // An unloaded document gives null, and both instanceof tests are false for null, so the
        // method returns null in that case.
        PluginDocument document = sequenceDoc.getDocumentOrNull();
        if(document instanceof GenBankSequenceDocument) {
            return (GenBankSequenceDocument) document;
        }
        if(document instanceof CombinedAlignmentAndSequenceDocument) {
            EditableSequenceDocument sequenceDocument = ((CombinedAlignmentAndSequenceDocument) document).getSequenceDocument();
            if(sequenceDocument instanceof GenBankSequenceDocument) {
                return (GenBankSequenceDocument) sequenceDocument;
            }
        }
        return null;
    }

    protected void retrieveHits(AbstractBlastHitDocument[] hits, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
            // The callback receives the search-result fields and default sort field before
            // BlastHitRetriever adds any hit.
            callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        BlastHitRetriever.retrieve(hits, callback, urns, false);
    }

    public BlastSummaryLoader createSummaryLoader(BlastProgram program) throws DatabaseServiceException {
        return new HitDocumentLoader(program);
    }

    private class HitDocumentLoader extends NcbiBlastSummaryDocumentLoader {
        private ResumableDownloadStream currentStream;

        public HitDocumentLoader(BlastProgram program) {
            super(program);
        }

        @Override
        protected DownloadSource createRetriever(final h fetchMode, String urlAsString) throws IOException {
            final URL url = new URL(urlAsString);
            InputStream input = null;
            AlternateDownloader alternateDownloader = AlternateDownloader.getInstance();
            if(alternateDownloader != null) {
                input = alternateDownloader.openStream(url);
            }
            if(input == null) {
                currentStream = UrlStreamOpener.open(url, fetchMode, 0);
                // Only the single-byte read is overridden, so InputStream's default bulk read
                // calls it byte by byte and each byte gets the retry handling.
                InputStream retryingInputStream = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        try {
                            return currentStream.read();
                        } catch (IOException e) {
                            // Interrupted-progress exceptions are rethrown at once. retryCount
                            // belongs to the loader, is never reset and is shared by every stream
                            // it creates, so after five reopens in total the next failure
                            // (++retryCount = 6) is rethrown.
                            if(e instanceof ProgressInputStream.ProgressInterruptedIOException || ++retryCount > MAX_RETRIES) {
                                throw e;
                            }
                            // The URL is reopened at the position already reached on the failed
                            // stream, then the read is retried on the new stream. Each failure
                            // adds one level of recursion, bounded by MAX_RETRIES.
                            currentStream = UrlStreamOpener.open(url, fetchMode, currentStream.getPosition());
                            return read();
                        }
                    }
                };
                input = new DownloadInputStream(retryingInputStream);
            }
            return new StreamDownloadSource(input);
        }

        @Override
        protected String getResultPath(String rid) {
            return null;
        }
        private int retryCount = 0;
        private static final int MAX_RETRIES = 5;

    }

    /**
     * Sits between hit retrieval and the caller. It diverts summary documents into a list for a
     * later NCBI fetch and passes other documents and cancellation checks to the delegate. It also
     * rewrites progress so that hit retrieval and the later summary fetch read as one download.
     */
    private class SummaryCollectingCallback extends RetrieveCallback {
        private RetrieveCallback delegate;
        /**
         * Holds the bytes reported by the last status update before startRetrying; every later
         * update adds it.
         */
        AtomicLong bytesBefore = new AtomicLong(0);
        AtomicBoolean retrying = new AtomicBoolean(false);
        boolean unknownTotal;
        int totalDocuments;

        protected SummaryCollectingCallback(RetrieveCallback delegate, int totalDocuments, boolean unknownTotal) {
            super(delegate);
            this.delegate = delegate;
            this.unknownTotal = unknownTotal;
            this.totalDocuments = totalDocuments;
        }

        List<AnnotatedPluginDocument> summaryDocuments = new ArrayList<AnnotatedPluginDocument>();

        @Override
        protected void _add(PluginDocument fullDocument, Map<String, Object> searchResultProperties) {
            if(fullDocument instanceof SummaryDocument) {
                // Plain summary documents are wrapped so that both add paths store the same
                // AnnotatedPluginDocument type.
                summaryDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(fullDocument));
            } else {
                delegate.add(fullDocument, searchResultProperties);
            }
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            // An unloaded annotated document gives null here, so it is forwarded to the delegate
            // rather than collected.
            if(document.getDocumentOrNull() instanceof SummaryDocument) {
                summaryDocuments.add(document);
            } else {
                delegate.add(document, searchResultProperties);
            }
        }

        @Override
        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            if(!retrying.get()) {
                bytesBefore.set(numberOfBytesDownloaded);
                // Before startRetrying, when summaries are already waiting, the byte total is
                // reported as -1 because the size of the coming summary fetch is unknown.
                if(unknownTotal) {
                    totalNumberOfBytesToDownload = -1;
                }
            } else {
                // After startRetrying both counts are shifted by the earlier bytes: if hit
                // retrieval ended at 400 bytes and the summary fetch reports 100 of 300, the
                // update shows 500 of 700.
                numberOfBytesDownloaded += bytesBefore.get();
                totalNumberOfBytesToDownload += bytesBefore.get();
            }
            // The document count passed on is always the number of search results given to
            // retrieveDocuments, whatever count the caller reported.
            super._setStatus(message, this.totalDocuments, approximated, predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
        }

        void startRetrying() {
            retrying.set(true);
        }

        List<AnnotatedPluginDocument> getSummaryDocuments() {
            // Returns the live list, not a copy.
            return summaryDocuments;
        }
    }

    @Override
    protected boolean isValidAccession(String query) {
        // A query counts as a valid accession only when isVersionString accepts it.
        return NcbiBlastSummaryDocumentLoader.isVersionString(query);
    }

    @Override
    protected String getErrorHint() {
        return " NCBI may generate an internal server error if you do.";
    }

    /**
     * One options manager exists per service instance, and getOptionsManager returns that same
     * object every time.
     */
    NcbiBlastOptionsManager optionsManager = new NcbiBlastOptionsManager();

    @Override
    public BlastExtendedOptionsManager getOptionsManager() {
        return optionsManager;
    }

    @Override
    public boolean isSupported(BlastProgram program, BlastDatabase database) {
        // Only TBLASTX against the database whose nice name is exactly "nr" is refused; every
        // other program and database pair is reported as supported.
        return !(program == BlastProgram.TBLASTX && database.getNiceName().equals("nr"));
    }

    @Override
    public boolean supportsExtendedOptions() {
        return true;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    public boolean isSearchAvailable() {
        return true;
    }

    @Override
    public String getPluginName() {
        return ((WebBlastServices)services).getPluginName();
    }

    @Override
    public String getDescriptionHtml(BlastProgram program, List<BlastDatabase> blastDatabases) {
        // The HTML gives the program name and description, then one paragraph per database with
        // its nice name and description; an empty list leaves only the heading.
        String baseDescription = "The <b>" + program.programName + "</b> service " + program.description + "<br><br>\n" +
            "Like all NCBI blast services, " + program.programName+ " allows you to submit a sequence, accession or gi number to a database at NCBI.<br><br>\n";
        String description = baseDescription + "<h2>Available databases</h2>";
        for (BlastDatabase database : blastDatabases) {
            description += "<b>" + database.niceName + "</b>: " + database.description + "<br><br>\n";
        }
        return description;
    }


    @Override
    public boolean supportsDocumentUpload() {
        return false;
    }

    public static WritableDatabaseService getSearchFolder() throws DatabaseServiceException {
        // Throws when no LocalDocuments service is registered. Otherwise it returns that service's
        // hidden folder named by HIDDEN_FOLDER_NAME, passing true to getHiddenFolder.
        WritableDatabaseService localService = (WritableDatabaseService) ServiceUtilities.getService("LocalDocuments");
        if (localService == null) {
            throw new DatabaseServiceException("Local database is shut down", false);
        }
        WritableDatabaseService folder = localService.getHiddenFolder(HIDDEN_FOLDER_NAME, true);
        return folder;
    }
}
