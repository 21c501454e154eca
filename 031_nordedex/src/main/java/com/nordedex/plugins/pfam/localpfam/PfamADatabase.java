/*
 * Reads Pfam-A Stockholm alignment records for the shared Pfam database search, naming the service
 * "Pfam-A (seed)" or "Pfam-A (full)" from the isSeed flag. Its record reader turns each aligned
 * row into a Pfam-A alignment sequence document and each finished record into a PfamDomain. It
 * then passes the domain, the record's sequence documents and its references to
 * createDomainDocument, which concrete subclasses supply.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.plugins.pfam.document.PfamAAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamADomainDocument;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

abstract class PfamADatabase extends PfamDatabase {
    PfamADatabase(boolean isSeed, String filename) {
        super("Pfam-A (" + (isSeed ? "seed" : "full") + ")", filename);
    }

    @Override
    protected StockholmParser createParser(BufferedReader in) throws IOException {
        return new PfamARecordReader(in);
    }

    /**
     * Called from the reader's createDocument with the sequence documents and references gathered
     * for one record; the subclass decides which domain document type wraps them.
     */
    protected abstract PfamADomainDocument createDomainDocument(PfamDomain domain, List<PfamAlignmentSequenceDocument> sequenceDocuments, List<PfamReference> references);

    private class PfamARecordReader extends StockholmAlignmentParser {
        PfamARecordReader(BufferedReader in) throws IOException {
            super(in);
        }

        @Override
        protected PfamAlignmentSequenceDocument createSequenceDocument(String accession, String sequenceName, String sequenceString, SequenceAnnotationInterval annotationInterval) {
            // Copies the annotation interval's from and to bounds into the document rather than
            // passing the interval itself.
            return new PfamAAlignmentSequenceDocument(accession, sequenceName, sequenceString, annotationInterval.getFrom(), annotationInterval.getTo());
        }

        @Override
        protected PluginDocument createDocument() throws IOException {
            PfamDomain domain = new PfamDomain(accession, identification, author, definition, comment);
            return createDomainDocument(domain, createSequenceDocuments(), references);
        }
    }
}
