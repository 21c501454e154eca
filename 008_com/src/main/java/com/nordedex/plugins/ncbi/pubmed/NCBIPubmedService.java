/*
 * Connects the NCBI PubMed database to the search framework under the fixed name "pubmed". Each
 * retrieve call wires a PubmedDocumentRetriever to the caller's callback, wraps the query for that
 * database and hands both, with the referenced URNs, to DocumentRetriever2, which runs the search.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.NCBIDatabaseService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DatabaseQuery;

public class NCBIPubmedService extends NCBIDatabaseService {
    /**
     * The constructor, retrieve and getUniqueID all share this name, so the unique ID comes out as
     * "NCBI_pubmed".
     */
    private static String databaseName = "pubmed";

    public NCBIPubmedService() {
        super( databaseName);
    }

    @Override
    public void retrieve(Query query, RetrieveCallback rc, URN[] referencedUrns) throws DatabaseServiceException {
        PubmedDocumentRetriever pdretriever = new PubmedDocumentRetriever(rc, databaseName);
        DatabaseQuery dQuery = new DatabaseQuery(query, databaseName);
        new DocumentRetriever2(dQuery, pdretriever, referencedUrns).retrieve();
    }


    @Override
    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_publication.png");
    }


}
