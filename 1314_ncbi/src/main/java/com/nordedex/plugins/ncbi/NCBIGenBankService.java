/*
 * Serves an NCBI GenBank-style database by answering text queries and expanding downloaded summary
 * documents into full records. A query pairs a QuerySource with a DocumentRetriever in a
 * RetrievalTask. retrieveDocuments splits summaries into WGS contig summaries, which fetch their
 * own sequences one contig after another, and all other documents, which are fetched together
 * through MapRetriever. An AnnotationCopyingCallback sits in front of the caller's callback and
 * copies accession and BLAST Hit annotations from each summary onto its downloaded record.
 * Progress is carried between batches in CountingCallback, and the database code chooses the icon,
 * the unique id suffix and the accession fetcher mode.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.contig.ContigAnnotations;
import com.nordedex.plugins.ncbi.contig.ContigCallback;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.MapRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.QuerySource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalOptions;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;
import com.nordedex.plugins.sequencesearch.CallbackException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.GenBankAccessionFetcher;
import unnamed.SequenceRetrievalStrategy;

public class NCBIGenBankService extends NCBIDatabaseService {

    /**
     * Passed to the superclass and to every retriever and source this service builds.
     */
    protected final String databaseName;
    /**
     * Chooses the icon, the unique id suffix and the GenBankAccessionFetcher mode.
     */
    protected final String databaseCode;
    /**
     * The sequence size limit option is offered only when this is set and debug mode is on.
     */
    protected boolean supportsExtendedOptions = false;


    public NCBIGenBankService(String name, String databaseCode, boolean supportsExtendedOptions) {
        super(name);
        this.databaseName = name;
        this.databaseCode = databaseCode;
        this.supportsExtendedOptions = supportsExtendedOptions;
    }

    @Override
    public Icons getIcons() {
        // Only "gbc" gets the nucleotide icon; every other code gets the protein icon.
        if(databaseCode.equals("gbc")) {
            return IconUtilities.getIcons("database16_nucleotide.png");
        } else {
            return IconUtilities.getIcons("database16_protein.png");
        }
    }

    @Override
    public void retrieve(final Query query, final RetrieveCallback callback, URN[] results) throws DatabaseServiceException {
        // The option may be missing or empty, and either case gives -1 for no limit; "5000" gives
        // 5000. Text that is not an integer makes parseInt throw NumberFormatException.
        Object sizeLimitOption = query.getExtendedOptionValue("limitSequenceSize");
        int sizeLimit;
        if(sizeLimitOption != null && !sizeLimitOption.equals("")) {
            sizeLimit = Integer.parseInt(sizeLimitOption.toString());
        }
        else {
            sizeLimit = -1;
        }

        DocumentRetriever retriever = createDocumentRetriever(callback, sizeLimit);
        RetrievalSource source = createQueryFetcher(query);
        // The task pulls records from the query source into the retriever and is also given the
        // caller's results URNs.
        new RetrievalTask(source, retriever, results).start();
    }

    protected DocumentRetriever createDocumentRetriever(RetrieveCallback callback, int sizeLimit) {
        return new DocumentRetriever(callback, databaseName, false, databaseCode, sizeLimit) {

            @Override
            protected SequenceRetrievalStrategy createSource(RetrievalOptions options) {

                String databaseCode = NCBIGenBankService.this.databaseCode;
                // Qualified with NCBIGenBankService.this so the service's own code is read, not a
                // same-named member of the anonymous subclass. "gp" selects "GB" mode and any
                // other code selects "INSD".
                return new GenBankAccessionFetcher("gp".equals(databaseCode) ? "GB" : "INSD", this);
            }
        };
    }

    protected RetrievalSource createQueryFetcher(final Query query) {
        return new QuerySource(query, databaseName);
    }

    @Override
    public String getUniqueID() {
        // Only a database named "protein" swaps its code for "gpc": "protein" with "gp" gives
        // "NCBI_protein_gpc", while "nucleotide" with "gbc" gives "NCBI_nucleotide_gbc".
        return "NCBI_" + databaseName + "_" + ("protein".equals(databaseName) ? "gpc" : databaseCode);
    }

    @Override
    public void retrieve(final AnnotatedPluginDocument[] annotatedResults, final RetrieveCallback callback, final URN[] locusURNs) throws DatabaseServiceException {
        // This service is passed on so that WGS contigs fetch their sequences through it.
        retrieveDocuments(annotatedResults, callback, locusURNs, this);
    }

    /**
     * Retrieves the full documents for the given results, skipping those whose URN is in locusURNs.
     *
     * @param annotatedResults Documents to retrieve
     * @param callback         the RetrieveCallback
     * @param locusURNs        which URNs to skip
     * @param service          the service used when fetching the sequences of contigs
     * @throws DatabaseServiceException  if any NCBI query fails
     */
    public static void retrieveDocuments(final AnnotatedPluginDocument[] annotatedResults, final RetrieveCallback callback, final URN[] locusURNs, NCBIGenBankService service) throws DatabaseServiceException {
        // A list view over the array, so each contains check below scans the whole skip list.
        List<URN> locusURNList = Arrays.asList(locusURNs);
        List<GenBankContigSummarySequence> expandedContigs = new ArrayList<GenBankContigSummarySequence>();
        List<GenBankSequenceDocument> sequences = new ArrayList<GenBankSequenceDocument>();
        for (AnnotatedPluginDocument result : annotatedResults) {
            if(!locusURNList.contains(result.getURN())) {
                PluginDocument doc = result.getDocumentOrNull();
                // Only contig summaries carrying WGS contig annotations are expanded. Any other
                // document, including a non-WGS contig summary, is cast to
                // GenBankSequenceDocument, and another type throws ClassCastException. A document
                // that is not loaded passes the cast as null.
                if (doc instanceof GenBankContigSummarySequence && ((GenBankContigSummarySequence)doc).getContigAnnotations() instanceof ContigAnnotations.WgsContigAnnotations) {
                    expandedContigs.add((GenBankContigSummarySequence) doc);
                } else {
                    sequences.add((GenBankSequenceDocument) doc);
                }
            }
        }

        // Running completed count, handed to each CountingCallback as its starting point so the
        // figure keeps rising across batches.
        long progress = 0;

        // Each WGS contig fetches its own sequences; progress carries over from one contig to the next
        if (!expandedContigs.isEmpty()) {
            for (GenBankContigSummarySequence contig : expandedContigs) {
                try {
                    // A new counter starts from the total left by the previous contig, and the
                    // contig count goes to fetchSequences.
                    CountingCallback countingCallback = new CountingCallback(callback, progress);
                    ((ContigAnnotations.WgsContigAnnotations)contig.getContigAnnotations()).fetchSequences(contig, service, countingCallback,  expandedContigs.size());
                    // Cancellation is checked after each contig, and the exception abandons the
                    // remaining contigs and the plain sequences.
                    if(callback.isCanceled()) {
                        throw new DocumentRetrievalCanceledException();
                    }
                    progress = countingCallback.getProgress();
                } catch (IOException e) {
                    // IOException from a contig fetch is rethrown as the service's exception type,
                    // keeping its message.
                    throw new DatabaseServiceException(e, e.getMessage(), true);
                }
            }
        }

        // Plain sequences are fetched last, after all contigs. If the contigs finished at 40, this
        // counter starts at 40.
        if (!sequences.isEmpty()) {
            CountingCallback countingCallback = new CountingCallback(callback, progress);
            retrieveGenBankDocuments(countingCallback, sequences);
        }
    }

    /**
     * The callback's constructor builds id-to-length and id-to-name maps in document order.
     * MapRetriever receives those same map instances, so the ids it downloads are exactly the ones
     * copyAnnotations matches against.
     */
    public static void retrieveGenBankDocuments(RetrieveCallback callback, List<GenBankSequenceDocument> locusList) throws DatabaseServiceException {
        AnnotationCopyingCallback annotationAddingCallback = new AnnotationCopyingCallback(callback, locusList);

        MapRetriever fetcher = new MapRetriever(
                annotationAddingCallback, annotationAddingCallback.sequenceLengths, annotationAddingCallback.sequenceNames);
        fetcher.retrieve(new URN[0]);
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument result, AnnotatedPluginDocument[] alreadyDownloadedSequences) {
        // Returns the index of an already-downloaded document with the same accession, or -1. Only
        // GenBank sequence summaries and sequence lists whose WGS field is TRUE are matched.
        final PluginDocument document = result.getDocumentOrNull();
        boolean isGenbank = document instanceof GenBankSequenceDocument;
        boolean isWgs = document != null && document instanceof DefaultSequenceListDocument && Boolean.TRUE.equals(document.getFieldValue(ContigAnnotations.WGS_FIELD.getCode()));
        if (document == null || !(isGenbank || isWgs)) {
            return -1;
        }
        for (int i = 0; i < alreadyDownloadedSequences.length; i++) {
            // Documents deleted from a writable database are skipped and never returned.
            if (alreadyDownloadedSequences[i].isDeletedFromWritableDatabaseService()) {
                continue;
            }
            final PluginDocument doc = alreadyDownloadedSequences[i].getDocumentOrNull();
            // Only GenBank sequence documents yield an accession; any other candidate is compared
            // using an empty string.
            String accession = doc instanceof GenBankSequenceDocument ? ((GenBankSequenceDocument)doc).getAccessionNumber() : "";
            if(isGenbank && accession.equals(((GenBankSequenceDocument)document).getAccessionNumber())) {
                return i;
            }
            // WGS summaries compare against their accession field. The first match in array order
            // wins.
            if(isWgs && accession.equals(document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode()))) {
                return i;
            }
        }

        return -1;
    }

    public void retrieveRanges(List<String> idsToRetrieve, List<NCBIConstants> ranges, RetrieveCallback resultCallback) throws DatabaseServiceException {
        // Ids and ranges are paired by position, so ids [A, B] with a single range are rejected
        // before any request is made.
        if(ranges.size() != idsToRetrieve.size()) {
            throw new IllegalArgumentException("the length of 'ranges' must be equal to the length of 'idsToRetrieve'");
        }
        RetrievalSource fetcher = RangeSource.forRanges(idsToRetrieve, ranges);
        retrieveWithFetcher(resultCallback, fetcher);
    }

    private void retrieveWithFetcher(RetrieveCallback callback, RetrievalSource fetcher) throws DatabaseServiceException {
        // Wraps the result callback with the database name, the "gb" code and this service's
        // unique id.
        ContigCallback requestCallback = new ContigCallback(callback, databaseName, false, "gb", getUniqueID());

        new RetrievalTask(fetcher, requestCallback, new URN[0]).start();
    }

    /**
     * A delegating RetrieveCallback that will add each sequence as it comes in and copy the accession
     * and BLAST Hit annotations from the matching query documents.
     */
    private static class AnnotationCopyingCallback extends RetrieveCallback {
        /**
         * The two maps are keyed by sequence id in the order of downloadedDocuments, and are
         * shared with the MapRetriever.
         */
        private final Map<String, Integer> sequenceLengths;
        private final Map<String, String> sequenceNames;
        /**
         * The position of an id in queryIds is used as an index into downloadedDocuments. That
         * lookup only lines up when each document contributes exactly one distinct id.
         */
        private final List<String> queryIds;
        private final RetrieveCallback delegate;
        private final List<GenBankSequenceDocument> downloadedDocuments;

        AnnotationCopyingCallback(RetrieveCallback delegate, List<GenBankSequenceDocument> downloadedDocuments) throws DatabaseServiceException {
            // The delegate is also kept here so that every add can be forwarded after the
            // annotations are copied.
            super(delegate);
            this.delegate = delegate;
            this.downloadedDocuments = downloadedDocuments;

            GenBankAccessionFetcher.SequenceMaps allMaps = collectSequenceMaps(downloadedDocuments);

            sequenceLengths = allMaps.lengths;
            sequenceNames = allMaps.names;
            queryIds = new ArrayList<String>(sequenceLengths.keySet());
        }

        protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
            // Annotations are merged before forwarding, so the delegate only ever sees the merged
            // document.
            copyAnnotations((GenBankSequenceDocument)pluginDocument);
            delegate.add(pluginDocument, searchResultProperties);
        }

        private void copyAnnotations(GenBankSequenceDocument sequenceDocument) {
            String idFromDownload = sequenceDocument.getSequenceId();
            GenBankSequenceDocument documentFromQuery;
            // A record without an id can be matched only when exactly one id was requested, and
            // then it is paired with the first query document.
            if(idFromDownload == null) {
                if(queryIds.size() != 1) {
                    String message = "Could not identify which of the downloaded documents corresponds to " + sequenceDocument.getName() + " because the Id was missing.\nTry downloading a single sequence instead.";
                    throw new CallbackException("", new DocumentImportException(message));
                }
                documentFromQuery = downloadedDocuments.get(0);                
            } else {
                int index = queryIds.indexOf(idFromDownload);
                // An id that was not requested aborts the add. The message lists every requested
                // id joined by commas.
                if(index == -1) {
                    String message = "Downloaded document (ID: " + idFromDownload + ") did not match any of the IDs in query (" + StringUtilities.join(",", queryIds) + ")";
                    throw new CallbackException(message, new DocumentImportException(message));
                } else {
                    documentFromQuery = downloadedDocuments.get(index);
                }
            }
            List<SequenceAnnotation> oldAnnotations = documentFromQuery.getSequenceAnnotations();
            List<SequenceAnnotation> newAnnotations = sequenceDocument.getSequenceAnnotations();

            // The query document's accession and BLAST Hit annotations are appended to the
            // downloaded ones, and the combined list is set back. The modified flag is then
            // cleared.
            newAnnotations.addAll(SequenceUtilities.getAnnotationsOfType(oldAnnotations, "accession"));
            newAnnotations.addAll(SequenceUtilities.getAnnotationsOfType(oldAnnotations, "BLAST Hit"));
            sequenceDocument.setAnnotations(newAnnotations);
            sequenceDocument.setModified(false);
        }

        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> searchResultProperties) {
            // The annotations are copied and saved only when the document is loaded, but the
            // delegate receives the document in either case.
            GenBankSequenceDocument sequenceDocument = (GenBankSequenceDocument)annotatedPluginDocument.getDocumentOrNull();
            if (sequenceDocument != null) {
                copyAnnotations(sequenceDocument);
                annotatedPluginDocument.saveDocument();
            }
            delegate.add(annotatedPluginDocument, searchResultProperties);
        }

        /**
         * Merges per-document maps in order. A repeated id overwrites the earlier value but keeps
         * its first position, because LinkedHashMap keeps insertion order when a key is replaced.
         */
        private static GenBankAccessionFetcher.SequenceMaps collectSequenceMaps(List<GenBankSequenceDocument> documents) throws DatabaseServiceException {
            GenBankAccessionFetcher.SequenceMaps summary = new GenBankAccessionFetcher.SequenceMaps(new LinkedHashMap<String, Integer>(), new LinkedHashMap<String, String>());
            for (GenBankSequenceDocument document : documents) {
                GenBankAccessionFetcher.SequenceMaps toMerge = GenBankAccessionFetcher.extractSequenceMaps(document);
                if(toMerge != null) {
                    summary.lengths.putAll(toMerge.lengths);
                    summary.names.putAll(toMerge.names);
                } else {
                    // Without maps from the document itself, lengths and names come from the contig summary
                    GenBankContigSummarySequence contig = (GenBankContigSummarySequence)document;
                    summary.lengths.put(contig.getSequenceId(), contig.getSequenceLength());
                    summary.names.put(contig.getSequenceId(), contig.getName());
                }
            }
            return summary;
        }
    }

    @Override
    public QueryField[] getSearchFields() {
        List<QueryField> fields = new ArrayList<QueryField>();
        // Copies the superclass fields unchanged into a new array.
        fields.addAll(Arrays.asList(super.getSearchFields()));
        return fields.toArray(new QueryField[0]);
    }

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean debugModeEnabled) {
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();
        // Both debug mode and the constructor flag are needed; otherwise an empty array is
        // returned.
        if(debugModeEnabled && supportsExtendedOptions) {
            options.add(NCBIDatabaseService.LIMIT_SEQUENCE_SIZE_OPTION);
        }
        return options.toArray(new ExtendedSearchOption[0]);
    }

}
