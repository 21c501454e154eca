/*
 * Serves NCBI sequence databases that return GenBank-style records. A search builds a query
 * request and runs it through an XML retriever, capped by an optional sequence-size limit.
 * Downloading full records for existing results splits them into two groups. Contig summaries
 * whose source is a ContigDownloader download one at a time. All other sequence documents are
 * fetched in one GenBank batch afterwards. A byte count carries over from each download to the
 * next, and the batch passes through a wrapping callback. That callback matches each downloaded
 * record to its query document by accession and copies the query's accession and BLAST hit
 * annotations across.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.privateApi.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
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
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;
import com.nordedex.plugins.ncbi.contig.ContigDefinitions;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;
import com.nordedex.plugins.ncbi.documents.elements.SourceRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetchJob;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.GenBankDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSetRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.QueryRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlDocumentRetriever;
import com.nordedex.plugins.sequencesearch.CallbackException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NCBIGenBankService extends NCBIDatabaseService {

    protected final String databaseName;
    /**
     * Record format code: "gbc" selects nucleotide icons and any other value protein icons, while
     * "gp" makes each source retriever use "GB" instead of "INSD".
     */
    protected final String format;
    /**
     * Read only by getExtendedSearchOptions, where it decides whether advanced searches offer the
     * sequence-size limit.
     */
    protected boolean supportsLengthLimit = false;

    public NCBIGenBankService(String name, String format, boolean supportsLengthLimit) {
        super(name);
        this.databaseName = name;
        this.format = format;
        this.supportsLengthLimit = supportsLengthLimit;
    }

    @Override
    public Icons getIcons() {
        // Only the exact string "gbc" gets nucleotide icons; every other format falls back to the
        // protein set.
        if(format.equals("gbc")) {
            return IconUtilities.getIcons(new String[]{"database16_nucleotide.png", "database24_nucleotide.png", "database32_nucleotide.png",  "database48_nucleotide.png", "database64_nucleotide.png"});
        }
        return IconUtilities.getIcons(new String[]{"database16_protein.png", "database24_protein.png", "database32_protein.png",  "database48_protein.png", "database64_protein.png"});
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {        
        // The option value is untyped: null or the empty string mean no limit (-1), otherwise its
        // string form is parsed, so "250" gives 250 and a non-numeric value throws
        // NumberFormatException.
        final Object limit = query.getExtendedOptionValue("limitSequenceSize");
        int lim;
        if(limit == null || limit.equals("")) {
            lim = -1;
        } else {
            lim = Integer.parseInt(limit.toString());
        }
        final XmlDocumentRetriever retriever = createDocumentRetriever(callback, lim);
        final DocumentRequest docRequest = createQueryRetriever(query);
        // Runs synchronously in the calling thread, passing urnsToNotRetrieve on to the fetch job.
        new DocumentFetchJob(docRequest, retriever, urnsToNotRetrieve).run();
    }

    protected XmlDocumentRetriever createDocumentRetriever(RetrieveCallback callback, int lim) {
        // Every fetch request gets a SourceRetriever tagged "GB" when this service's format is
        // "gp" and "INSD" otherwise; the fetchRequests argument itself is not read.
        return new XmlDocumentRetriever(callback, databaseName, false, format, lim) {
            @Override
            protected RetrievalStep createRequest(FetchRequest fetchRequests) {
                return new SourceRetriever("gp".equals(NCBIGenBankService.this.format) ? "GB" : "INSD", this);
            }
        };
    }

    protected DocumentRequest createQueryRetriever(Query query) {
        return new QueryRequest(query, databaseName);
    }

    @Override
    public String getUniqueID() {
        // The "protein" database always reports "gpc" here whatever its format field holds. For
        // example, name "protein" with format "gp" gives "NCBI_protein_gpc", while name
        // "nucleotide" with format "gbc" gives "NCBI_nucleotide_gbc".
        return "NCBI_" + databaseName + "_" + ("protein".equals(databaseName) ? "gpc" : format);
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] resultsToRetrieve, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        retrieveDocuments(resultsToRetrieve, callback, urnsToNotRetrieve, this);
    }

    /**
     * Static so a caller can supply the service explicitly; the service is handed only to contig
     * downloaders. Contigs are always downloaded before the remaining sequence documents.
     */
    public static void retrieveDocuments(AnnotatedPluginDocument[] resultsToRetrieve, RetrieveCallback callback,
                                  URN[] urnsToNotRetrieve, NCBIGenBankService service) throws DatabaseServiceException {
        // Each result's URN is checked against this list with contains, a linear scan per result.
        List<URN> toSkip = Arrays.asList(urnsToNotRetrieve);
        List<GenBankContigSummarySequence> contigSummaries = new ArrayList<GenBankContigSummarySequence>();
        List<GenBankSequenceDocument> toDownload = new ArrayList<GenBankSequenceDocument>();

        for (AnnotatedPluginDocument resultToRetrieve : resultsToRetrieve) {
            if(toSkip.contains(resultToRetrieve.getURN())) {
                continue;
            }
            PluginDocument document = resultToRetrieve.getDocumentOrNull();
            // Only contig summaries backed by a ContigDownloader take the per-contig path; every
            // other document is expected to be a GenBankSequenceDocument for the batch fetch.
            if(document instanceof GenBankContigSummarySequence && ((GenBankContigSummarySequence)document).getContigSource() instanceof ContigDefinitions.ContigDownloader) {
                contigSummaries.add((GenBankContigSummarySequence) document);
            } else {
                toDownload.add((GenBankSequenceDocument) document);
            }
        }
        // Running byte total. Each contig's counting callback starts from the value read back from
        // the previous one, so if the first reports 1000 from getBytes, the second starts at 1000.
        long downloadedSoFar = 0;
        if(!contigSummaries.isEmpty()) {
            for(GenBankContigSummarySequence summary : contigSummaries) {
                try {
                    final ByteCountingCallback callback2 = new ByteCountingCallback(callback, downloadedSoFar);
                    ((ContigDefinitions.ContigDownloader)summary.getContigSource()).download(summary, service, callback2, contigSummaries.size());
                    // Checked after each contig so that, once the callback reports cancellation,
                    // no further contigs or the batch fetch are started.
                    if(callback.isCanceled()) {
                        throw new DocumentRetrievalCanceledException();
                    }
                    downloadedSoFar = callback2.getBytes();
                } catch (IOException e) {
                    // Any IOException from one contig aborts the whole retrieval, including
                    // sequence documents not yet fetched.
                    throw new DatabaseServiceException(e, e.getMessage(), true);
                }
            }
        }

        if(!toDownload.isEmpty()) {
            // The batch continues the byte count from where the contig downloads stopped.
            retrieveSequenceDocuments(new ByteCountingCallback(callback, downloadedSoFar), toDownload);
        }


    }

    /**
     * Wraps the callback so each downloaded record is matched back to its query document. The
     * wrapper's accession-to-length and accession-to-name maps are then handed to the GenBank
     * retriever, which is started with an empty URN array.
     */
    public static void retrieveSequenceDocuments(RetrieveCallback callback, List<GenBankSequenceDocument> documents) throws DatabaseServiceException {
        RetrieveCallback replacedDocumentCallback = new GenBankRetrieveCallback(callback, documents);

        GenBankDocumentRetriever genBankDocumentRetriever = new GenBankDocumentRetriever(
                replacedDocumentCallback, ((GenBankRetrieveCallback)replacedDocumentCallback).lengthsByAccession,
                ((GenBankRetrieveCallback)replacedDocumentCallback).namesByAccession);
        genBankDocumentRetriever.retrieveByUrns(new URN[0]);
    }

    /**
     * Wraps the caller's callback for one batch. queryAccessions comes from the keys of
     * lengthsByAccession, and annotateDocument turns a position in queryAccessions into a position
     * in documents.
     */
    private static class GenBankRetrieveCallback extends RetrieveCallback {

        private final RetrieveCallback delegate;
        private final List<GenBankSequenceDocument> documents;
        private final Map<String, Integer> lengthsByAccession;
        private final Map<String, String> namesByAccession;
        private final List<String> queryAccessions;

        GenBankRetrieveCallback(RetrieveCallback delegate, List<GenBankSequenceDocument> documents) throws DatabaseServiceException {
            super(delegate);
            this.delegate = delegate;
            this.documents = documents;
            // Both maps come from a single pass over the documents and are then re-keyed by
            // normalized accession.
            GenBankSequenceBuilder.AccessionLookup lookup = collectMaps(documents);
            lengthsByAccession = normalizeKeys(lookup.lengths);
            namesByAccession = normalizeKeys(lookup.names);
            queryAccessions = new ArrayList<String>(lengthsByAccession.keySet());
        }
        private <T> Map<String, T> normalizeKeys(Map<String, T> map) {
            // Collectors.toMap builds a new map. It throws IllegalStateException if two accessions
            // normalize to the same key, and NullPointerException on a null value.
            return map.entrySet().stream().collect(Collectors.toMap(e -> DocumentFieldLookup.normalizeAccession(e.getKey()), Map.Entry::getValue));
        }
        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            // The cast expects every added record to be a GenBankSequenceDocument; annotations are
            // merged before the delegate sees the document.
            annotateDocument((GenBankSequenceDocument) document);
            delegate.add(document, searchResultProperties);
        }

        // Copies the accession and BLAST hit annotations of the matching query document onto the downloaded one
        private void annotateDocument(GenBankSequenceDocument newDoc) {
            String newDocAccession = newDoc.getAccessionOrGid();
            GenBankSequenceDocument matchingDocument;
            // A record with no accession can only be matched when exactly one accession was
            // queried, and then the first document is used; otherwise the download aborts with a
            // CallbackException.
            if(newDocAccession == null) {
                if(queryAccessions.size() == 1) {
                    matchingDocument = documents.get(0);
                } else {
                    throw new CallbackException("", new DocumentImportException("Could not identify which of the downloaded documents" +
                                        " corresponds to " + newDoc.getName() +
                                        " because the Id was missing.\nTry downloading a single sequence instead."));
                }
            } else {
                // The raw accession is tried first, then its normalized form, because
                // queryAccessions holds normalized keys.
                int index = queryAccessions.indexOf(newDocAccession);
                if(index == - 1) {
                    index = queryAccessions.indexOf(DocumentFieldLookup.normalizeAccession(newDocAccession));
                    if(index == - 1) {
                        String message = "Downloaded document (ID: " + newDocAccession + ") did not match any of the IDs in query (" +
                                StringUtilities.join(",", queryAccessions) + ")";
                        throw new CallbackException(message, new DocumentImportException(message));
                    }
                }
                matchingDocument = documents.get(index);
            }

            // The downloaded document keeps its own annotations and gains the query document's
            // "accession" and "BLAST Hit" annotations; other annotation types on the query
            // document are not carried over.
            List<SequenceAnnotation> before = matchingDocument.getSequenceAnnotations();
            List<SequenceAnnotation> annotations = newDoc.getSequenceAnnotations();
            annotations.addAll(SequenceUtilities.getAnnotationsOfType(before, "accession"));
            annotations.addAll(SequenceUtilities.getAnnotationsOfType(before, "BLAST Hit"));
            newDoc.setAnnotations(annotations);
            // Done after setAnnotations so the merge itself leaves the document marked unmodified.
            newDoc.setModified(false);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            // Documents whose content can't be loaded are forwarded untouched; loaded ones are
            // annotated and saved before forwarding.
            GenBankSequenceDocument seqDocument = (GenBankSequenceDocument)document.getDocumentOrNull();
            if(seqDocument != null) {
                annotateDocument(seqDocument);
                document.saveDocument();
            }
            delegate.add(document, searchResultProperties);
        }
        /**
         * Documents with a contig source contribute every accession in that source. Others are
         * read as contig summary sequences and contribute their own accession, length and name. A
         * later entry with the same accession overwrites an earlier one.
         */
        private static GenBankSequenceBuilder.AccessionLookup collectMaps(List<GenBankSequenceDocument> documents) throws DatabaseServiceException {
            final GenBankSequenceBuilder.AccessionLookup lookup = new GenBankSequenceBuilder.AccessionLookup(new LinkedHashMap<String, Integer>(),
                    new LinkedHashMap<String, String>());
            for(GenBankSequenceDocument document : documents) {
                final GenBankSequenceBuilder.AccessionLookup contigSource = GenBankSequenceBuilder.findContigSource(document);
                if(contigSource != null) {
                    lookup.lengths.putAll(contigSource.lengths);
                    lookup.names.putAll(contigSource.names);
                } else {
                    GenBankContigSummarySequence summary = (GenBankContigSummarySequence)document;
                    lookup.lengths.put(summary.getAccessionOrGid(), summary.getSequenceLength());
                    lookup.names.put(summary.getAccessionOrGid(), summary.getName());
                }
            }
            return lookup;
        }

    }

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument resultDocument, AnnotatedPluginDocument[] summaryDocuments) {
        // Returns the index of the first summary that is not deleted and whose accession equals
        // the result's accession or its normalized form, or -1 when none does. Results that are
        // neither GenBank sequence documents nor sequence lists flagged as contigs also give -1.
        PluginDocument sharedResultDocument = resultDocument.getDocumentOrNull();
        final boolean genbankDoc = sharedResultDocument instanceof GenBankSequenceDocument;
        boolean contigList = sharedResultDocument != null && sharedResultDocument instanceof DefaultSequenceListDocument &&
                Boolean.TRUE.equals(sharedResultDocument.getFieldValue(ContigDefinitions.CONTIG_FIELD.getCode()));
        if(sharedResultDocument == null || (!genbankDoc && !contigList)) {
            return -1;
        }

        String accessionNumber;
        if(genbankDoc) {
            accessionNumber = ((GenBankSequenceDocument) sharedResultDocument).getAccessionOrGid();
        } else {
            // Contig lists carry their accession only as a field value; without it there is
            // nothing to compare.
            Object value = sharedResultDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
            if(value == null) {
                return -1;
            }
            accessionNumber = String.valueOf(value);
        }
        for (int i = 0; i < summaryDocuments.length; i++) {
            if(summaryDocuments[i].isDeletedFromWritableDatabaseService()) {
                continue;
            }
            PluginDocument summaryDocument = summaryDocuments[i].getDocumentOrNull();
            String curAccessionNumber;
            // Summaries that aren't GenBank sequence documents are read through the accession
            // field and skipped when it is absent.
            if(summaryDocument instanceof GenBankSequenceDocument) {
                curAccessionNumber = ((GenBankSequenceDocument) summaryDocument).getAccessionOrGid();
            } else {
                Object value = summaryDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
                if(value == null) {
                    continue;
                }
                curAccessionNumber = String.valueOf(value);
            }
            // Only the result's accession is normalized; each summary's accession is compared as
            // stored.
            if(curAccessionNumber.equals(accessionNumber) || curAccessionNumber.equals(DocumentFieldLookup.normalizeAccession(accessionNumber))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fetches records for an explicit ID list through a ContigRetriever in "gb" format. The
     * retriever is tagged with this service's unique ID, and the job runs synchronously with an
     * empty exclusion array.
     */
    public void retrieveByIds(List<String> ids, RetrieveCallback callback) throws DatabaseServiceException {
        retrieveWith(callback, new IdSetRequest(ids));
    }

    private void retrieveWith(RetrieveCallback callback, DocumentRequest docRequest) throws DatabaseServiceException {
        final ContigRetriever retriever = new ContigRetriever(callback, databaseName, false, "gb", getUniqueID());
        new DocumentFetchJob(docRequest, retriever, new URN[0]).run();    
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();
        options.addAll(Arrays.asList(super.getExtendedSearchOptions(isAdvancedSearch)));
        // The length limit is added only for advanced searches and only on services constructed
        // with supportsLengthLimit set.
        if(isAdvancedSearch && supportsLengthLimit) {
            options.add(LIMIT_SEQUENCE_SIZE_OPTION);
        }
        return options.toArray(new ExtendedSearchOption[0]);
    }
}
