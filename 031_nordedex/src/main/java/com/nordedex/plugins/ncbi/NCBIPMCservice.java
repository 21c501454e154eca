/*
 * Searches the NCBI PMC database and retrieves matching articles, turning each article element of
 * a pmc-articleset response into a PmcDocument.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.d;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.e;

import org.jdom.Element;

/**
 * Search NCBI for PMC items.
 */
class NCBIPMCservice extends NCBIDatabaseService {
    /**
     * One name serves as the query database, the retrieval database and the suffix of the unique
     * ID.
     */
    private static String databaseName = "pmc";

    public NCBIPMCservice() {
        super(databaseName);
    }

    /**
     * Builds a d for the query and a document retriever for the article elements, combines both
     * with the requested URNs in a c, then calls a() on it.
     */
    public void retrieve(Query urn, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        com.nordedex.plugins.ncbi.ncbidocumentretriever.d queryRetriever =
                new d(urn, databaseName);
        e documentRetriever = new e(callback, databaseName, false, "pmc-articleset", "article", null) {
            @Override
            public PluginDocument createDocument(Element element) {
                return new PmcDocument(element);
            }
        };
        com.nordedex.plugins.ncbi.ncbidocumentretriever.c retriever =
                new com.nordedex.plugins.ncbi.ncbidocumentretriever.c(queryRetriever, documentRetriever, urns);
        retriever.a();
    }

    /**
     * @return a unique ID for this database
     */
    public String getUniqueID() {
        // Gives "NCBI_pmc".
        return "NCBI_" + databaseName;
    }
}
