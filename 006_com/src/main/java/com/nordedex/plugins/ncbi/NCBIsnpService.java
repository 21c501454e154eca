/*
 * Search service for the NCBI "snp" database, marked as pro-only. Ids come from a
 * SearchIdRetriever, and each "Rs" element of an "ExchangeSet" response is parsed into a
 * NucleotideSnpDocument. Its unique id is "NCBI_snp".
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
     * Always true, so this service is flagged as pro-only.
     */
    @Override
    public boolean isProOnly() {
        return true;
    }

    // retrieve documents from search
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToRetrieve) throws DatabaseServiceException {
        SearchIdRetriever searchTask = new SearchIdRetriever(query, databaseName);
        EntrezFetchRetriever fetchTask = new EntrezFetchRetriever(callback, databaseName, false, "ExchangeSet", "Rs", null) {
            @Override
            protected PluginDocument parseDocument(Element ncbiDocument) {
                // Parse failures reach here as a RuntimeException wrapped by createFromNcbiXml.
                return NucleotideSnpDocument.createFromNcbiXml(ncbiDocument);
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

}
