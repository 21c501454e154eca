/*
 * Searches the NCBI snp database, building each result document from an ExchangeSet/Rs element
 * through NucleotideSnpDocument.createFromNcbiXml. The class is package-private and reports itself
 * as pro-only through isProOnly.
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

class NCBIsnpService extends NCBIDatabaseService {

    /**
     * Static, so it is available to the superclass constructor call; the same name also forms the
     * unique id NCBI_snp.
     */
    private static String databaseName = "snp";

    public NCBIsnpService() {
        super(databaseName);
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_nucleotide.png");
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToRecord) throws DatabaseServiceException {
        DatabaseQuery ncbiQuery = new DatabaseQuery(query, databaseName);

        // Each Rs element under ExchangeSet in the reply is parsed on its own, so one search
        // yields one document per matched element, with no size limit applied.
        ElementDocumentRetriever retriever = new ElementDocumentRetriever(callback, databaseName, false, null, "ExchangeSet/Rs") {
            @Override
            public PluginDocument parseElement(Element element) {
                return NucleotideSnpDocument.createFromNcbiXml(element);
            }
        };
        DocumentRetriever2 retrievalTaskHandler = new DocumentRetriever2(ncbiQuery, retriever, urnsToRecord);
        retrievalTaskHandler.retrieve();
    }

    @Override
    public String getUniqueID() {
        return "NCBI_"+databaseName;
    }
}
