/*
 * Child service for the NCBI taxonomy database; its retriever is set up with the TaxaSet and Taxon
 * names and turns each element into a TaxonomyPluginDocument.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DocumentRetriever;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import org.jdom.Element;

public class NCBITaxonomyService extends NCBIDatabaseService {
    static private String databaseName = "taxonomy";

    public NCBITaxonomyService() {
        super(databaseName);
    }

    public DocumentRetriever getDocumentRetriever(Query query) {
        return new JDomDocumentRetriever(query, databaseName, null, "TaxaSet", "Taxon", false, false, false) {
            public PluginDocument elementToDocument(Element elem, DelayedDocumentListener lsnr) {
                return new TaxonomyPluginDocument(elem);
            }
        };
    }

    /**
     * Gives "NCBI_taxonomy", which is distinct from the other children's IDs.
     */
    public String getUniqueID() {
        return "NCBI_" + databaseName;
    }
}
