/*
 * Searches the NCBI PubMed database and retrieves matching records through the same c and d
 * pairing the PMC service uses, but with an n as the document retriever. It also supplies a
 * publication icon.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.d;

class NCBIPubmedService extends NCBIDatabaseService {
    private static String databaseName = "pubmed";

    public NCBIPubmedService() {
        super(databaseName);
    }

    /**
     * Unlike the PMC service, the document retriever here is an n given only the callback and
     * database name, with no element names and no parsing override.
     */
    public void retrieve(Query urn, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        n documentRetriever = new n(callback, databaseName);
        com.nordedex.plugins.ncbi.ncbidocumentretriever.d queryRetriever =
                new d(urn, databaseName);
        com.nordedex.plugins.ncbi.ncbidocumentretriever.c retriever =
            new com.nordedex.plugins.ncbi.ncbidocumentretriever.c(queryRetriever, documentRetriever, urns);
        retriever.a();
    }

    /**
     * @return a unique ID for this database
     */
    public String getUniqueID() {
        // Gives "NCBI_pubmed".
        return "NCBI_" + databaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_publication.png");
    }

}
