/*
 * Exposes an NCBI sequence database as a searchable service, configured by a display name and a
 * short database code given at construction. A text query is run by pairing two parts under
 * DocumentRetriever2: a query-side retriever that finds IDs, and an element-side fetcher that
 * turns fetched records into documents. Subclasses can replace either part through the two
 * protected factory methods. Contig summary documents are expanded into full sequences through
 * ContigSequenceHandler. Per-ID subranges are fetched through a contig fetcher, with status
 * passing through a wrapping callback.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;
import com.nordedex.plugins.ncbi.contig.ContigSequenceHandler;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DatabaseQuery;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdRangeRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.GenBankDocumentBuilder;

public class NCBIGenBankService extends NCBIDatabaseService {

    /**
     * Short database code; it selects the icon and the label handed to the document builder, and
     * it forms the unique ID suffix except for the "protein" name.
     */
    protected final String databaseCode;
    protected final String databaseName;
    /**
     * When true, getSearchFields adds an equality search on molecule type.
     */
    private boolean moleculeTypeSearch;

    public NCBIGenBankService(String name, String code, boolean includeLimitSequenceSize, boolean moleculeTypeSearch) {
        super(name);
        this.databaseName = name;
        this.databaseCode = code;
        // Stores the flag in a field declared by the superclass.
        this.sequenceSizeOptionEnabled = includeLimitSequenceSize;
        this.moleculeTypeSearch = moleculeTypeSearch;
    }

    public Icons getIcons() {
        // Only the "gbc" code gets the nucleotide icon; every other code, including an unknown
        // one, falls back to the protein icon.
        if(databaseCode.equals("gbc")) {
            return IconUtilities.getIcons("database16_nucleotide.png");
        }
        return IconUtilities.getIcons("database16_protein.png");
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] searchEnvelopes) throws DatabaseServiceException {
        int maxSize;
        {
            Object value = query.getExtendedOptionValue("limitSequenceSize");
            // A missing or empty option means no size limit, encoded as -1. Otherwise the value's
            // string form must parse as an int, so "5000" gives maxSize 5000, and a non-numeric
            // value throws NumberFormatException before any retrieval starts.
            maxSize = value == null || value.equals("") ? -1 : Integer.parseInt(value.toString());
        }
        DocumentFetcher elementRetriever = createElementRetriever(callback, maxSize);
        DocumentRetriever queryRetriever = createQueryRetriever(query);

        // The query retriever supplies IDs and the element fetcher builds documents from them;
        // searchEnvelopes is handed on unchanged.
        new DocumentRetriever2(queryRetriever, elementRetriever, searchEnvelopes).retrieve();
    }

    protected DocumentFetcher createElementRetriever(RetrieveCallback callback, final int maxSize) {
        // Anonymous subclass that changes only how each fetched batch is parsed, keeping the
        // callback, name, code and size limit given to the superclass constructor.
        return new DocumentFetcher(callback, databaseName, false, databaseCode, maxSize) {
            protected NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback, IdBatch envelope) {
                // The qualified this reads the enclosing service's code at parse time: "gp"
                // selects "GB" and every other code selects "INSD", which the builder receives
                // along with the callback.
                String url = "gp".equals(NCBIGenBankService.this.databaseCode) ? "GB" : "INSD";
                return new GenBankDocumentBuilder(url, callback);
            }
        };
    }

    protected DocumentRetriever createQueryRetriever(Query query) {
        return new DatabaseQuery(query, databaseName);
    }

    public String getUniqueID() {
        // The "protein" name always uses "gpc" whatever code was passed in. So name "protein" with
        // code "gp" gives "NCBI_protein_gpc", while name "nucleotide" with code "gbc" gives
        // "NCBI_nucleotide_gbc".
        String code = "protein".equals(databaseName) ? "gpc" : databaseCode;
        return "NCBI_" + databaseName + "_" + code;
    }

    /**
     * Expands contig summary documents into assembled sequences one at a time; documents that are
     * not loaded or are not contig summaries are skipped without error.
     */
    public void retrieve(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] searchEnvelopes) throws DatabaseServiceException {
        for(AnnotatedPluginDocument apd : annotatedDocuments) {
            PluginDocument doc = apd.getDocumentOrNull();
            if(!(doc instanceof GenBankContigSummarySequence)) {
                continue;
            }
            GenBankContigSummarySequence gbss = (GenBankContigSummarySequence) doc;
            // A summary whose URN is already among the search envelopes is skipped.
            if(Arrays.asList(searchEnvelopes).contains(gbss.getURN())) {
                continue;
            }
            List<String> contigs = gbss.getContigs();
            try {
                ContigSequenceHandler.assembleContigs(gbss, contigs, this, callback, annotatedDocuments.length, 0);
                // Cancellation is checked after each summary, so a cancel ends the loop with an
                // exception instead of a normal return.
                if (callback.isCanceled()) {
                    throw new DocumentRetrievalCanceledException();
                }
            } catch(IOException e) {
                throw new DatabaseServiceException(e, e.getMessage(), true);
            }
        }
    }

    /**
     * Returns the index of the first GenBankSequenceDocument whose URN equals doc's URN, or -1
     * when doc is not loaded or nothing matches; entries that are not loaded or are of other types
     * are skipped.
     */
    public int locateSummaryDocument(AnnotatedPluginDocument doc, AnnotatedPluginDocument[] knownSummaryDocuments) {
        PluginDocument pd = doc.getDocumentOrNull();
        if(pd == null) {
            return -1;
        }
        URN targetURN = pd.getURN();
        for(int i = 0; i < knownSummaryDocuments.length; i++) {
            PluginDocument summaryDoc = knownSummaryDocuments[i].getDocumentOrNull();
            if(!(summaryDoc instanceof GenBankSequenceDocument)) {
                continue;
            }
            URN summaryURN = summaryDoc.getURN();
            if(summaryURN.equals(targetURN)) {
                return i;
            }
        }
        return -1;
    }

    public void retrieveRanges(List<String> gidsToRetrieve, final List<IntRange> ranges, RetrieveCallback callback) throws DatabaseServiceException {
        // ranges.get(i) applies to gidsToRetrieve.get(i), so a size mismatch throws
        // IllegalArgumentException before any fetching.
        if(ranges.size() != gidsToRetrieve.size()) {
            throw new IllegalArgumentException("the length of 'ranges' must be equal to the length of 'gidsToRetrieve'");
        }
        // Nothing in this method changes baseProgress after setting it to 0, so each status update
        // forwards totalProgress unchanged; for example 40 stays 40.
        final AtomicLong baseProgress = new AtomicLong();
        baseProgress.set(0);
        final AtomicLong progress = new AtomicLong();
        progress.set(0);
        // Forwards cancellation and documents to the caller's callback, and routes each status
        // update through the shared counters before passing it on.
        RetrieveCallback progressCallback = new RetrieveCallback(callback) {
            protected boolean _isCanceled() {
                return callback.isCanceled();
            }

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                callback.add(document, searchResultProperties);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                callback.add(document, searchResultProperties);
            }

            protected void _setStatus(String message, long finishedGroups, boolean hasSubdivisions, long currentProgress, long totalProgress, long total) {
                progress.set(baseProgress.get() + totalProgress);
                callback.setStatus(message, finishedGroups, hasSubdivisions, currentProgress, progress.get(), total);
            }
        };
        retrieveContigs(progressCallback, IdRangeRetriever.fromRanges(gidsToRetrieve, ranges));
    }

    private void retrieveContigs(RetrieveCallback callback, DocumentRetriever retriever) throws DatabaseServiceException {
        // The contig fetcher always uses format code "gb" and this service's unique ID, whatever
        // databaseCode is, and it gets no search envelopes.
        DocumentFetcher fetcher = new ContigRetriever(callback, databaseName, false, "gb", getUniqueID());
        new DocumentRetriever2(retriever, fetcher, new URN[0]).retrieve();
    }

    @Override
    public QueryField[] getSearchFields() {
        List<QueryField> searchFieldList = new ArrayList<QueryField>();
        // Starts from the superclass fields, so this service only ever adds to them.
        searchFieldList.addAll(Arrays.asList(super.getSearchFields()));

        // Molecule type is only searchable when enabled for this service
        if(moleculeTypeSearch) {
            searchFieldList.add(new QueryField(DocumentField.MOLECULE_TYPE_FIELD, new Condition[]{Condition.EQUAL}));
        }
        return searchFieldList.toArray(new QueryField[0]);
    }

}
