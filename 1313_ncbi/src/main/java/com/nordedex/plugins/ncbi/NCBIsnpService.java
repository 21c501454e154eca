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

class NCBIsnpService extends NCBIDatabaseService {
    private static String databaseName = "snp";

    public NCBIsnpService() {
        super(databaseName);
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_nucleotide.png");
    }

    /**
     * Same gather-then-fetch flow as the taxonomy service, but reading SNP records from the snp
     * database.
     */
    public void retrieve(Query queryXml, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        //use an esearchGatherer to get a list of IDs that matches the queried
        EsearchIdGatherer gatherer = new EsearchIdGatherer(queryXml, databaseName);

        // Each ExchangeSet/Rs element in the response is turned into one SNP document.
        IdListRetriever retriever = new IdListRetriever(callback, databaseName, false, null, "ExchangeSet/Rs") {
            public PluginDocument parseDocument(Element element) {
                return NucleotideSnpDocument.fromElement(element);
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
}
