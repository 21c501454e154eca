/*
 * Serves one NCBI database in GenBank form. A query search sends the ids found by esearch through
 * an EutilsRetriever, which parses each batch with GenBankParser. Retrieving chosen documents
 * splits them into assembled contig summaries and plain GenBank records. It downloads the contigs
 * one at a time and then the rest in one batch, passing a running byte total through
 * OffsetRetrieveCallback so progress keeps adding up across downloads. QueryResultCallback copies
 * accession and BLAST hit annotations from each queried document onto its download. It matches
 * them by accession, and so does locateSummaryDocument, with versionless ids also accepted.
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
import com.nordedex.plugins.ncbi.blast.ncbiblast.handlers.BlastResultHandler;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;
import com.nordedex.plugins.ncbi.contig.ContigSet;
import com.nordedex.plugins.ncbi.contig.ContigSet.ContigAssembler;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.parsers.GenBankParser;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.GenBankDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ListIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;
import com.nordedex.plugins.sequencesearch.CallbackException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NCBIGenBankService extends NCBIDatabaseService {
    protected final String format;
    protected final String databaseName2;
    /**
     * Controls whether the truncation option is offered in advanced search.
     */
    protected boolean supportsLengthLimit = false;

    public NCBIGenBankService(String databaseName, String format, boolean supportsLengthLimit) {
        super(databaseName);
        // Kept here because the parent's copy of the database name is private.
        this.databaseName2 = databaseName;
        this.format = format;
        this.supportsLengthLimit = supportsLengthLimit;
    }

    @Override
    public Icons getIcons() {
        // Format "gbc" gets the nucleotide icon; every other format gets the protein icon.
        return format.equals("gbc") ? IconUtilities.getIcons("database16_nucleotide.png")
                : IconUtilities.getIcons("database16_protein.png");
    }

    @Override
    public void retrieve(Query query, RetrieveCallback retrieveCallback, URN[] cancelledURN) throws DatabaseServiceException {
        Object sizeLimit = query.getExtendedOptionValue(NCBIDatabaseService.LIMIT_SEQUENCE_SIZE_KEY);
        EutilsRetriever retriever = createRetriever(retrieveCallback,
                sizeLimit == null || sizeLimit.equals("") ? -1 : Integer.parseInt(sizeLimit.toString()));
        IdGatherer queryResultsTask = createQueryRetriever(query);
        // The gatherer supplies matching ids and the retriever fetches and parses them, with
        // cancelledURN passed along.
        new RetrievalTask(queryResultsTask, retriever, cancelledURN).execute();
    }

    protected EutilsRetriever createRetriever(RetrieveCallback retrieveCallback, final int sizeLimit) {
        return new EutilsRetriever(retrieveCallback, databaseName2, false,  format, sizeLimit) {
            @Override
            protected BlastResultHandler createFetchTask(IdBatch batch) {
                // Format "gp" makes the parser use the "GB" prefix; every other format uses
                // "INSD".
                String prefix = "gp".equals(NCBIGenBankService.this.format) ? "GB" : "INSD";


                return new GenBankParser(prefix, this);
            }
        };
    }

    protected IdGatherer createQueryRetriever(Query query) {
        return new EsearchIdGatherer(query, databaseName2);
    }


    /**
     * Returns the Unique ID for this DatabaseService in the format NCBI_DATABASE-NAME_FORMAT.
     *
     * @return the Unique ID for this DatabaseService in the format NCBI_DATABASE-NAME_FORMAT.
     */
    @Override
    public String getUniqueID() {
        // The protein database always uses "gpc" whatever the format: ("protein", "gp") gives
        // "NCBI_protein_gpc", while ("nucleotide", "gbc") gives "NCBI_nucleotide_gbc".
        String prefix = "protein".equals(databaseName2) ? "gpc" : format;
        return "NCBI_" + databaseName2 + "_" + prefix;
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] docsToNotRetrieve) throws DatabaseServiceException {
        retrieveDocuments(documents, callback, docsToNotRetrieve, this);
    }

    public static void retrieveDocuments(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] docsToNotRetrieve, NCBIGenBankService service) throws DatabaseServiceException {
        // Documents whose URN is in this list are skipped entirely.
        List<URN> urnToNotRetrieveList = Arrays.asList(docsToNotRetrieve);
        List<GenBankContigSummarySequence> contigDocumentsToRetreive = new ArrayList<GenBankContigSummarySequence>();
        List<GenBankSequenceDocument> genbankDocumentsToRetrieve = new ArrayList<GenBankSequenceDocument>();
        for (AnnotatedPluginDocument document : documents) {
            if (!urnToNotRetrieveList.contains((document.getURN()))) {
                PluginDocument pluginDocument = document.getDocumentOrNull();
                // Only a contig summary whose contigs object is a ContigAssembler takes the contig
                // path; every other document is cast to GenBankSequenceDocument for the batch
                // path.
                if (pluginDocument instanceof GenBankContigSummarySequence && ((GenBankContigSummarySequence) pluginDocument).getContigs2() instanceof ContigAssembler) {
                    contigDocumentsToRetreive.add((GenBankContigSummarySequence) pluginDocument);
                } else {
                    genbankDocumentsToRetrieve.add((GenBankSequenceDocument) pluginDocument);
                }


            }
        }
        // Running byte total carried from one download to the next so reported progress keeps
        // growing rather than restarting.
        long bytesDownloaded = 0;
        if (contigDocumentsToRetreive.size() > 0) {
            for (GenBankContigSummarySequence contigDocument : contigDocumentsToRetreive) {
                try {
                    // Wraps the caller's callback offset by the bytes so far. For example, if the
                    // first contig took 2,000 bytes, the second starts reporting from 2,000.
                    OffsetRetrieveCallback offsetRetrieveCallback = new OffsetRetrieveCallback(callback, bytesDownloaded);
                    ((ContigAssembler) contigDocument.getContigs2()).retrieveContig(contigDocument, service, offsetRetrieveCallback, contigDocumentsToRetreive.size());
                    // Checked after each contig, so a cancel stops the loop before the next contig
                    // and skips the batch download.
                    if (callback.isCanceled())
                        throw new DocumentRetrievalCanceledException();

                    // Only reached when the contig finished without cancel, so the total excludes
                    // a cancelled download.
                    bytesDownloaded = offsetRetrieveCallback.getDownloaded();
                } catch (IOException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), true);
                }
            }
        }
        if (!genbankDocumentsToRetrieve.isEmpty()) {
            // The plain GenBank documents are fetched only after all contigs, starting from the
            // total the contigs reached.
            retrieveGenBankDocuments(new OffsetRetrieveCallback(callback, bytesDownloaded), genbankDocumentsToRetrieve);
        }
    }


    public static void retrieveGenBankDocuments(RetrieveCallback resultCallback, List<GenBankSequenceDocument> genbankDocumentsToRetrieve) throws DatabaseServiceException {
        // The callback gathers lengths and names for the documents before the download starts, and
        // the retriever is given those maps keyed by versionless id.
        QueryResultCallback callback = new QueryResultCallback(resultCallback, genbankDocumentsToRetrieve);
        // An empty URN array means no document is skipped.
        new GenBankDocumentRetriever(callback, callback.lengthsById, callback.namesById).retrieve(new URN[0]);
    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument actualSequence,
                                     AnnotatedPluginDocument[] matchingDocument) {
        PluginDocument actualDocument = actualSequence.getDocumentOrNull();
        boolean genbankSequence = actualDocument instanceof GenBankSequenceDocument;
        // A sequence list only counts as a contig when its IS_CONTIG field holds exactly
        // Boolean.TRUE.
        boolean contigSequence = actualDocument != null && actualDocument instanceof DefaultSequenceListDocument && Boolean.TRUE.equals(actualDocument.getFieldValue(ContigSet.IS_CONTIG_FIELD.getCode()));
        if (actualDocument == null || (!genbankSequence && !contigSequence)) {
            return -1;   // no match
        }

        String accession;
        if (genbankSequence) {
            accession = ((GenBankSequenceDocument) actualDocument).getAccessionId();
        } else {
            Object idField = actualDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
            // A contig without an accession field cannot be matched.
            if (idField == null){
                return -1;
            }
            accession = String.valueOf(idField);
        }
        for (int i = 0; i < matchingDocument.length; i++) {
            // Candidates deleted from a writable service are never chosen.
            if (matchingDocument[i].isDeletedFromWritableDatabaseService()) {
                continue;
            }
            PluginDocument possibleDocument = matchingDocument[i].getDocumentOrNull();
            String possibleAccession;
            if (possibleDocument instanceof GenBankSequenceDocument) {
                possibleAccession = ((GenBankSequenceDocument) possibleDocument).getAccessionId();
            } else {
                Object idField = possibleDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
                // A candidate that is not a GenBank document is compared by its accession field
                // and skipped when that field is missing.
                if (idField == null) continue;   // can't match if we have no accession
                possibleAccession = String.valueOf(idField);
            }
            if (possibleAccession.equals(accession)) {
                return i;    // exact match
            }
            // A candidate equal to the versionless form of the accession also matches. Candidates
            // are checked in order and the first index is returned, so an earlier versionless
            // match wins over a later exact one.
            if (possibleAccession.equals(IdExtractor.stripVersion(accession))) {
                return i;    // versionless matches are good enough
            }
        }
        return -1;  // no match
    }


    /**
     * @param ids ids to retrieve sequences for
     * @throws DatabaseServiceException
     */
    public void retrieveByIds(final List<String> ids, RetrieveCallback callback) throws DatabaseServiceException {
        // Ids given as a list are fetched through the contig retriever rather than the GenBank
        // parser path.
        retrieveContigs(callback, new ListIdGatherer(ids));
    }

    private void retrieveContigs(RetrieveCallback callback, IdGatherer idGatherer) throws DatabaseServiceException {
        // Always asks for "gb" format and tags results with this service's unique id.
        final ContigRetriever contigRetriever = new ContigRetriever(callback, databaseName2, false, "gb", getUniqueID());
        new RetrievalTask(idGatherer, contigRetriever, new URN[0]).execute();
    }

    @Override
    public QueryField[] getSearchFields() {
        List<QueryField> fields = new ArrayList<QueryField>();
        // Copies the parent's cached array into a new one, so callers cannot alter the cache.
        fields.addAll(Arrays.asList(super.getSearchFields()));
        return fields.toArray(new QueryField[0]);
    }

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        List<ExtendedSearchOption> extendedSearchOptions = new ArrayList<ExtendedSearchOption>();
        // The truncation option is offered only in advanced search and only when this service was
        // built with supportsLengthLimit.
        if (isAdvancedSearch && supportsLengthLimit) {
            extendedSearchOptions.add(NCBIDatabaseService.LIMIT_SEQUENCE_SIZE_OPTION);
        }
        return extendedSearchOptions.toArray(new ExtendedSearchOption[0]);
    }

    /**
     * Callback that adds annotations from the matching queried document to each downloaded
     * document before passing it on to the wrapped callback.
     */
    private static class QueryResultCallback extends RetrieveCallback {
        private final Map<String, Integer> lengthsById;
        private final Map<String, String> namesById;
        private final List<String> ids;
        private final RetrieveCallback delegate;
        private final List<GenBankSequenceDocument> documents;

        QueryResultCallback(RetrieveCallback delegate, List<GenBankSequenceDocument> documents) throws DatabaseServiceException {
            super(delegate);
            this.delegate = delegate;
            this.documents = documents;
            GenBankParser.ParsedMetadata data = collectMetadata(documents);
            // Keys are reduced to versionless ids. Collectors.toMap throws IllegalStateException
            // if two ids reduce to the same key, and it returns a map that need not keep the input
            // order.
            lengthsById = normalizeKeys(data.lengths);
            namesById = normalizeKeys(data.names);
            // An id's position in this list is used as the index into documents when finding the
            // source document.
            ids = new ArrayList<String>(lengthsById.keySet());
        }

        private <T> Map<String, T> normalizeKeys(Map<String, T> input) {
            return input.entrySet().stream().collect(Collectors.toMap(e -> IdExtractor.stripVersion(e.getKey()), Map.Entry::getValue));
        }

        /**
         * A bare plugin document is annotated in place and then forwarded.
         */
        protected void _add(PluginDocument doc, Map<String, Object> searchResultProperties) {
            annotateDocument((GenBankSequenceDocument) doc);
            delegate.add(doc, searchResultProperties);
        }

        private void annotateDocument(GenBankSequenceDocument sequence) {
            String seqId = sequence.getAccessionId();
            GenBankSequenceDocument sourceDocument;
            if (seqId == null) {
                if (ids.size() == 1) {
                    // with a single queried document it must be the source even without an Id
                    sourceDocument = documents.get(0);
                } else {
                    // With several queried ids and no accession on the download, the source cannot
                    // be chosen, so the download fails with a CallbackException wrapping a
                    // DocumentImportException.
                    throw new CallbackException("", new
                            DocumentImportException("Could not identify which of the downloaded documents corresponds to " + sequence.getName() +
                            " because the Id was missing.\nTry downloading a single sequence instead."
                    ));
                }
            } else {
                int i = ids.indexOf(seqId);
                if (i == -1) {
                    //this lets us match ids that differ only by version number
                    i = ids.indexOf(IdExtractor.stripVersion(seqId));
                    if (i == -1) {
                        String message = ("Downloaded document (ID: " + seqId + ") did not match any of the IDs in query (" + StringUtilities.join(",", ids) + ")");
                        throw new CallbackException(message, new
                                DocumentImportException(message));
                    }
                }
                sourceDocument = documents.get(i);
            }
            List<SequenceAnnotation> annotations = sourceDocument.getSequenceAnnotations();
            List<SequenceAnnotation> retrieved = sequence.getSequenceAnnotations();
            // Only annotations of type "accession" and "BLAST Hit" are copied from the source and
            // added after the downloaded document's own annotations.
            retrieved.addAll(SequenceUtilities.getAnnotationsOfType(annotations, "accession"));
            retrieved.addAll(SequenceUtilities.getAnnotationsOfType(annotations, "BLAST Hit"));
            sequence.setAnnotations(retrieved);
            // Marked unmodified so the copied annotations do not count as unsaved edits.
            sequence.setModified(false);
        }

        protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
            GenBankSequenceDocument sequence = (GenBankSequenceDocument) doc.getDocumentOrNull();
            if (sequence != null) {
                annotateDocument(sequence);
                // The annotated document is saved before forwarding; a document that is not loaded
                // is forwarded unchanged.
                doc.saveDocument();
            }
            delegate.add(doc, searchResultProperties);
        }

        /**
         * Gathers each queried document's length and name by accession. LinkedHashMap keeps the
         * documents' order, and a later document with the same id overwrites an earlier one.
         */
        private static GenBankParser.ParsedMetadata collectMetadata(List<GenBankSequenceDocument> documents) throws DatabaseServiceException {
            GenBankParser.ParsedMetadata metadata = new GenBankParser.ParsedMetadata(
                    new LinkedHashMap<String, Integer>(),
                    new LinkedHashMap<String, String>());
            for (GenBankSequenceDocument document : documents) {
                GenBankParser.ParsedMetadata doc = GenBankParser.extractMetadata(document);
                if (doc != null) {
                    metadata.lengths.putAll(doc.lengths);
                    metadata.names.putAll(doc.names);
                } else {
                    // When the parser finds no metadata, the document is cast to a contig summary
                    // and its accession, length and name are used instead.
                    GenBankContigSummarySequence contig = (GenBankContigSummarySequence) document;
                    metadata.lengths.put(contig.getAccessionId(), contig.getSequenceLength());
                    metadata.names.put(contig.getAccessionId(), contig.getName());
                }
            }
            return metadata;
        }
    }
}
