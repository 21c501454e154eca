/*
 * Genome-summary variant of the NCBI summary service: each summary element becomes a
 * GenomeSummaryDocument, and full records are fetched through a nucleotide retriever.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.contig.NucleotideRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;

import org.jdom.Element;

class NCBIGenomeService extends NCBISummaryService {

    public NCBIGenomeService(String uniqueID) {
        super(uniqueID);
    }

    @Override
    protected PluginDocument createDocument(Element element, int sequenceId) {
        return new GenomeSummaryDocument(element, sequenceId);
    }

    @Override
    protected DocumentRetriever createRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] docs, String taxId) {
        // Only the callback is passed on; docs and taxId go unused, so every call builds an
        // identically configured retriever.
        return new NucleotideRetriever(callback, "Nucleotide", false, "gb", "NCBI_nucleotide_gbc");
    }

    @Override
    protected boolean matches(PluginDocument pluginDoc, PluginDocument orig) {
        // Only GenomeSummaryDocument has an element id to compare with the original's URN element;
        // any other document type never matches.
        if(pluginDoc instanceof GenomeSummaryDocument) {
            return ((GenomeSummaryDocument)pluginDoc).getElementId().equals(orig.getURN().element);
        }
        return false;
    }

}
