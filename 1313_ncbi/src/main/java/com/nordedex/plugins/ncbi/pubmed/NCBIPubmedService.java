/*
 * Exposes the pubmed database as a search service: retrieve pairs an esearch ID gatherer with a
 * PubmedRetriever that parses and reports articles, and runs both through a RetrievalTask that
 * skips the given URNs.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.NCBIDatabaseService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

public class NCBIPubmedService extends NCBIDatabaseService {

    /**
     * Shared by the superclass constructor, the retrieve pipeline and the unique ID, which becomes
     * NCBI_pubmed.
     */
    private static String databaseName = "pubmed";

    public NCBIPubmedService() {
        super(databaseName);
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // A new retriever and gatherer are built on each call, so no parsing state carries over
        // between queries.
        PubmedRetriever input = new PubmedRetriever(callback, databaseName);
        EsearchIdGatherer gatherer = new EsearchIdGatherer(query, databaseName);
        new RetrievalTask(gatherer, input, urnsToNotRetrieve).execute();
    }

    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_publication.png");
    }
}
