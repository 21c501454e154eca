/*
 * Search service for the NCBI "taxonomy" database. A SearchIdRetriever finds ids, and each "Taxon"
 * element of a "TaxaSet" response becomes a TaxonomyPluginDocument. Its unique id is
 * "NCBI_taxonomy".
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchIdRetriever;

import org.jdom.Element;

public class NCBITaxonomyService extends NCBIDatabaseService {

    /**
     * One static name is used for the superclass, both retrievers and the unique id.
     */
    private static String databaseName = "taxonomy";

    public NCBITaxonomyService() {
        super(databaseName);
    }

    // retrieve documents from search
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException {
        SearchIdRetriever searchTask = new SearchIdRetriever(query, databaseName);
        EntrezFetchRetriever fetchTask = new EntrezFetchRetriever(callback, databaseName, false, "TaxaSet", "Taxon", null) {
            @Override
            public PluginDocument parseDocument(Element ncbiDocument) {
                return new TaxonomyPluginDocument(ncbiDocument);
            }
        };
        // The search task supplies ids to the fetch task, and urnsToRetrieve is passed through
        // unchanged.
        new DocumentRetriever(searchTask, fetchTask, urnsToRetrieve).retrieve();    
    }

    @Override
    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_tree.png");
    }
}
