/*
 * Searches the NCBI taxonomy database and turns each matching taxon into a TaxonomyPluginDocument.
 * An Entrez search yields taxon IDs, and an ESummaryRetriever parses each TaxaSet/Taxon element of
 * the summary results. A DocumentBatchRetriever pulls IDs from the search and hands them to the
 * summary retriever, taking urnsToNotRetrieve into account.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentBatchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESummaryRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSource;

import org.jdom.Element;

public class NCBITaxonomyService extends NCBIDatabaseService {

    /**
     * The same name serves as the NCBI database for both the search and the summary requests and
     * forms the unique ID, which is therefore "NCBI_taxonomy".
     */
    private static String serviceName = "taxonomy";
    public NCBITaxonomyService() {
        super(serviceName);
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        IdSource retriever = new EntrezSearchIdSource(query, serviceName);
        ESummaryRetriever summaryRetriever = new ESummaryRetriever(callback, serviceName, false, null,
                "TaxaSet/Taxon") {
            @Override
            public PluginDocument createDocument(Element thisElement) {
                return new TaxonomyPluginDocument(thisElement);
            }
        };

        DocumentBatchRetriever worker = new DocumentBatchRetriever(retriever, summaryRetriever, urnsToNotRetrieve);

        worker.download();
    }

    @Override
    public String getUniqueID() {
        return "NCBI_" + serviceName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_tree.png", "database24_tree.png", "database32_tree.png",
                "database48_tree.png", "database64_tree.png");
    }

}
