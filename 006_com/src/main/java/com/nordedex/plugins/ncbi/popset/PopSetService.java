/*
 * Connects the popset search to the shared NCBI summary service. retrieve pages through search IDs
 * one at a time, and it feeds the results to a summary retriever that yields
 * PopSetSummaryDocuments. When full documents are requested, createCallback supplies a
 * PopSetFullDocumentRetriever that matches the full records back to those summaries.
 * isSameDocument decides whether a stored full popset corresponds to a summary.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.PagedRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchIdRetriever;

import org.jdom.Element;

public class PopSetService extends NCBISummaryService {

    /**
     * The tool name is passed to the superclass and to the search and summary retrievers, and the
     * email goes to both Entrez retrievers.
     */
    private final String toolName;
    private final String email;

    public PopSetService(String toolName, String email) {
        super(toolName);
        this.toolName = toolName;
        this.email = email;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        PagedRetriever retriever = createRetriever(query);
        PopSetSummaryRetriever summaryCallback = new PopSetSummaryRetriever(toolName, email, callback);
        // The URNs are handed to DocumentRetriever along with the paging search and the summary
        // callback.
        new DocumentRetriever(retriever, summaryCallback, urns).retrieve();
    }

    @Override
    protected PluginDocument createDocument(Element item, int counter) {
        // The counter is ignored; each summary is built only from its element.
        return new PopSetSummaryDocument(item);
    }

    @Override
    protected EntrezFetchRetriever createCallback(RetrieveCallback callback, AnnotatedPluginDocument[] hits, String referredFrom) {
        // The referredFrom value is passed as the retriever's tool name, not the field toolName.
        return new PopSetFullDocumentRetriever(hits, callback, referredFrom, email);
    }

    @Override
    protected boolean isSameDocument(PluginDocument pluginDocument, PluginDocument urnDocument) {
        // A null summary, or a URN document that is not a full popset, never counts as a match.
        if (!(urnDocument instanceof PopSetDocument) || pluginDocument == null) {
            return false;
        }
        // Matching works because a summary's name is its Gi value, while a full popset's first
        // sequence carries the same GID.
        return pluginDocument.getName().equals(((PopSetDocument) urnDocument).getGidOfFirstDocument());
    }

    /**
     * This method can be overridden to modify the behaviour of the retriever
     *
     * @param query query
     * @return the retriever
     */
    protected PagedRetriever createRetriever(Query query) {
        return new SearchIdRetriever(query, toolName) {
            @Override
            protected int getPageSize() {
                // A page size of 1 means each page of the search covers a single ID.
                return 1;
            }

            @Override
            protected void updateProgress(int value) {
                progress.setValue(value);
            }
        };
    }
}
