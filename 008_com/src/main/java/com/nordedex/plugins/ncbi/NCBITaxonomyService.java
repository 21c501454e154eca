/*
 * Searches the NCBI taxonomy database and turns each TaxaSet/Taxon element of the reply into a
 * TaxonomyPluginDocument, using the same DatabaseQuery and DocumentRetriever2 path as the other
 * NCBI services.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DatabaseQuery;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementDocumentRetriever;

import org.jdom.Element;

public class NCBITaxonomyService extends NCBIDatabaseService {
    /**
     * Static, so it can be passed to the superclass constructor before any instance field is set;
     * it also feeds the query and the unique id NCBI_taxonomy.
     */
    private static String databaseName = "taxonomy";

    public NCBITaxonomyService() {
        super(databaseName);
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToRecord) throws DatabaseServiceException {
        DatabaseQuery ncbiQuery = new DatabaseQuery(query, databaseName);
        // Each matched element becomes a full document directly, with no size limit and no second
        // download step, unlike the summary services.
        ElementDocumentRetriever retriever = new ElementDocumentRetriever(callback, databaseName, false, null, "TaxaSet/Taxon") {
            @Override
            public PluginDocument parseElement(Element element) {
                return new TaxonomyPluginDocument(element);
            }
        };
        DocumentRetriever2 retrievalTaskHandler = new DocumentRetriever2(ncbiQuery, retriever, urnsToRecord);
        retrievalTaskHandler.retrieve();
    }

    @Override
    public String getUniqueID() {
        return "NCBI_"+databaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_tree.png");
    }
}
