/*
 * Searches the NCBI genome database, wrapping each hit as a GenomeSummaryDocument, and fetches
 * full records from the Nucleotide database as GBSeq elements inside a GBSet.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.e;

import java.io.IOException;

import org.jdom.Element;

class NCBIGenomeService extends NCBISummaryService {

    public NCBIGenomeService(String remoteDatabaseId) {
        super(remoteDatabaseId);
    }

    @Override
    protected PluginDocument createDocument(Element resultElement, int count) {
        return new GenomeSummaryDocument(resultElement, count);
    }


    @Override
    protected e createRetriever(RetrieveCallback callback, final AnnotatedPluginDocument[] wanted, final String dbName) {
        return new e(callback, "Nucleotide", false, "GBSet", "GBSeq", null) {
            public PluginDocument createDocument(Element element) throws IOException, DatabaseServiceException {
                // Contig records go to z.a with the gbc source id, the result-id-to-GI map and the
                // requested count; every other record becomes a nucleotide document with
                // annotations included.
                if(NucleotideGenbankDocument.sequenceIsContig(element)) {
                    return z.a(element, "NCBI_nucleotide_gbc", resultIdsToGis, wanted.length, a_5.a());
                }
                return new NucleotideGenbankDocument(element, -1, true);
            }
        };
    }

    @Override
    protected boolean isSameDocument(PluginDocument doc1, PluginDocument doc2) {
        // Matches by comparing the summary's GI with the element part of the retrieved document's
        // URN; a first document that is not a genome summary never matches.
        return doc1 instanceof GenomeSummaryDocument && ((GenomeSummaryDocument) doc1).sequenceId().equals(doc2.getURN().element);
    }
}
