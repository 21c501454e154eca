package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import org.jdom.Element;

public class NCBITaxonomyService extends NCBIDatabaseService {

    private static String databaseName = "taxonomy";

    public NCBITaxonomyService() {
        super(databaseName);
    }

    /**
     * Gathers matching taxonomy ids through esearch, then fetches them and turns each Taxon
     * element into a document.
     */
    public void retrieve(Query queryXml, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        //use an esearchGatherer to get a list of IDs that matches the queried
        EsearchIdGatherer gatherer = new EsearchIdGatherer(queryXml, databaseName);

        // The false flag and TaxaSet/Taxon path differ from the summary services; each matching
        // element becomes one taxonomy document.
        IdListRetriever retriever = new IdListRetriever(callback, databaseName, false, null, "TaxaSet/Taxon") {
            public PluginDocument parseDocument(Element element) {
                return new TaxonomyPluginDocument(element);
            }
        };

        //now run the retrieval task, which will take the ids and get the retriever to get the XML
        //documents corresponding to each of those.
        RetrievalTask task = new RetrievalTask(gatherer, retriever, urnsToExclude);
        task.execute();
    }

    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }


    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_tree.png");
    }
}
