/*
 * Genome summary service: summaries become GenomeSummaryDocument objects, and full retrieval goes
 * to a contig fetcher over the nucleotide database.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;

import org.jdom.Element;

class NCBIGenomeService extends NCBISummaryService {
    public NCBIGenomeService(String name) {
        super(name);
    }

    @Override
    protected PluginDocument documentFromSummary(Element element, int buildFromId) {
        return new GenomeSummaryDocument(element, buildFromId);
    }

    @Override
    protected DocumentFetcher createFullDocumentRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] annotatedDocuments, String genbankBaseURL) {
        // Ignores the given documents and third argument; it always fetches with format code "gb"
        // under the ID "NCBI_nucleotide_gbc".
        return new ContigRetriever(callback, "Nucleotide", false, "gb", "NCBI_nucleotide_gbc");
    }

    @Override
    protected boolean isSameDocument(PluginDocument pd1, PluginDocument pd2) {
        // A summary matches when its sequenceId equals the element part of the other document's
        // URN.
        return pd1 instanceof GenomeSummaryDocument && ((GenomeSummaryDocument)pd1).sequenceId().equals(pd2.getURN().element);
    }
}
