/*
 * Base service for NCBI databases whose searches return eSummary "DocSum" records. Subclasses
 * build summary documents, supply the fetcher for full records and match full documents to
 * summaries. A query search pairs a SearchIdRetriever, which finds ids, with an
 * EntrezFetchRetriever that parses each DocSum; the "limitSequenceSize" option becomes a length
 * cap on each document. A full download collects the id and cap from each summary document and
 * hands both lists to a RangeFetcher.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchIdRetriever;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public abstract class NCBISummaryService extends NCBIDatabaseService {

    /**
     * Kept here to build the retrievers and the unique id.
     */
    private final String databaseName3;

    public NCBISummaryService(String databaseName) {
        super(databaseName);
        this.databaseName3 = databaseName;
        truncatable = false;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_nucleotide.png");
    }

    // retrieve documents from search
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException {
        int maxSeqLen;
        Object o = query.getExtendedOptionValue("limitSequenceSize");
        // A missing or empty option gives -1, and "5000" gives 5000; text that is not a number
        // makes parseInt throw NumberFormatException.
        if(o != null && !o.equals("")) {
            maxSeqLen = Integer.parseInt(o.toString());
        } else {
            maxSeqLen = -1;
        }
        // A final copy is needed because the anonymous retriever below captures it.
        final int finalMaxSeqLen = maxSeqLen; // used in EntrezFetchRetriever
        SearchIdRetriever searchRetriever = new SearchIdRetriever(query, databaseName3);
        EntrezFetchRetriever entrezFetchTask = new EntrezFetchRetriever(callback, databaseName3, true, "eSummaryResult", "DocSum", null) {
            @Override
            public PluginDocument parseDocument(Element ncbiDocument) {
                return createDocument(ncbiDocument, finalMaxSeqLen);
            }
        };
        new DocumentRetriever(searchRetriever, entrezFetchTask, urnsToRetrieve).retrieve();
    }

    protected abstract PluginDocument createDocument(Element ncbiDocument, int maxSeqLen);

    // retrieve full documents for the given summary documents
    @Override
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException {
        DocumentRetriever retrievalTask = createRetrievalTask(documents, callback);
        if (retrievalTask != null) {
            retrievalTask.retrieve();
        }
    }

    private DocumentRetriever createRetrievalTask(AnnotatedPluginDocument[] documents, RetrieveCallback callback) {
        List<String> idList = new ArrayList<String>();
        List<Integer> gidList = new ArrayList<Integer>();
        // Entries whose document is not loaded, or is not an NCBISummaryDocument, are skipped.
        // Both lists grow together, so an id and its cap share an index.
        for (AnnotatedPluginDocument apDocument : documents) {
            PluginDocument pluginDocument = apDocument.getDocumentOrNull();
            if (pluginDocument instanceof NCBISummaryDocument) {
                NCBISummaryDocument summaryDoc = (NCBISummaryDocument) pluginDocument;
                idList.add(summaryDoc.getIdForRetrievingFullDocument());
                gidList.add(summaryDoc.getMaxSequenceLengthToDownload());
            }
        }
        // With no usable summaries no task is made, and retrieve then does nothing.
        if (idList.size() == 0) {
            return null;
        }
        // The callback factory gets the whole input array, skipped entries included.
        EntrezFetchRetriever fetchTask = createCallback(callback, documents, databaseName3);
        RangeFetcher rangeFetcher = RangeFetcher.fromIdsAndGids(idList, gidList);
        return new DocumentRetriever(rangeFetcher, fetchTask, new URN[0]);
    }

    protected abstract EntrezFetchRetriever createCallback(final RetrieveCallback callback, final AnnotatedPluginDocument[] documents, String databaseName);

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument fullDocument, AnnotatedPluginDocument[] summaryDocuments) {
        PluginDocument pluginDocument = fullDocument.getDocumentOrNull();
        if (pluginDocument == null) {
            return -1;
        }
        for (int i = 0; i < summaryDocuments.length; i++) {
            if (isSameDocument(summaryDocuments[i].getDocumentOrNull(), pluginDocument)) {
                return i;
            }
        }
        return -1;
    }

    protected abstract boolean isSameDocument(PluginDocument summaryDocument, PluginDocument fullDocument);

    @Override
    public String getUniqueID() {
        // For a database named "protein" this gives "NCBI_protein".
        return "NCBI_" + this.databaseName3;
    }

}
