/*
 * Provides the popset database service: a search returns summary documents, and full popsets are
 * fetched for those summaries. retrieve pairs a single-threaded DatabaseQuery for the query with a
 * PopSetSummaryRetriever and runs them through DocumentRetriever2 on the calling thread.
 * createFullDocumentRetriever and isSameDocument let the base service fetch full documents and
 * match each one back to its summary by gid.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DatabaseQuery;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;

import org.jdom.Element;

public class PopSetService extends NCBISummaryService {

    /**
     * Holds the same value passed to the superclass, for use by the retrievers this class builds.
     */
    private final String databaseName2;
    private final String email;

    public PopSetService(String databaseName, String email) {
        super(databaseName);
        this.databaseName2 = databaseName;
        this.email = email;
    }

    @Override
    public void retrieve(Query q, RetrieveCallback callback, URN[] URNs) throws DatabaseServiceException {
        DocumentRetriever documentRetriever = createRetriever(q); 
        PopSetSummaryRetriever fullDocumentRetriever = new PopSetSummaryRetriever(databaseName2, email, callback);
        DocumentRetriever2 dr = new DocumentRetriever2(documentRetriever, fullDocumentRetriever, URNs);
        // run is called directly, so retrieve blocks until the combined retrieval finishes.
        dr.run();
    }

    @Override
    protected PluginDocument documentFromSummary(Element summary, int granularity) {
        return new PopSetSummaryDocument(summary);
    }

    @Override
    protected DocumentFetcher createFullDocumentRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] summaries, String databaseName) {
        return new PopSetDocumentRetriever(summaries, callback, databaseName, email);
    }

    @Override
    protected boolean isSameDocument(PluginDocument summary, PluginDocument fullDoc) {
        if(!(fullDoc instanceof PopSetDocument) || summary == null) {
            return false;
        }
        return summary.getName().equals(((PopSetDocument)fullDoc).getGidOfFirstDocument());

    }

    protected DocumentRetriever createRetriever( Query query ) {
        return new DatabaseQuery( query, databaseName2 ) {

            @Override
            protected int numFetchThreads() {
                // Searches run on one fetch thread.
                return 1;
            }

            @Override
            public void setResultCount(int i) {
                // Forwards the result count to the inherited status listener.
                statusListener.setResultCount(i);
            }
        };
    }
}
