/*
 * Reads the compressed Pfam-B Stockholm file "Pfam-B.gz" for the shared Pfam database search.
 * Unlike the Pfam-A service, its name and file are fixed and there is no subclass hook. Its record
 * reader builds a Pfam-B alignment sequence document for each row and wraps the record's
 * PfamDomain, sequences and references directly in a PfamBDomainDocument.
 */
package com.nordedex.plugins.pfam.localpfam;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.pfam.PfamDomain;
import com.nordedex.plugins.pfam.document.PfamAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamBAlignmentSequenceDocument;
import com.nordedex.plugins.pfam.document.PfamBDomainDocument;

import java.io.BufferedReader;
import java.io.IOException;

class PfamBDatabase extends PfamDatabase {
    PfamBDatabase() {
        super("Pfam B", "Pfam-B.gz");
    }

    @Override
    protected StockholmParser createParser(BufferedReader in) throws IOException {
        return new PfamBRecordReader(in);
    }

    private class PfamBRecordReader extends StockholmAlignmentParser {
        PfamBRecordReader(BufferedReader in) throws IOException {
            super(in);
        }

        @Override
        protected PfamAlignmentSequenceDocument createSequenceDocument(String accession, String sequenceName, String sequenceString, SequenceAnnotationInterval annotationInterval) {
            return new PfamBAlignmentSequenceDocument(accession, sequenceName, sequenceString, annotationInterval.getFrom(), annotationInterval.getTo());
        }

        @Override
        protected PluginDocument createDocument() throws IOException {
            PfamDomain domain = new PfamDomain(accession, identification, author, definition, comment);
            // The document type is chosen here rather than through an overridable factory, so
            // every Pfam-B record yields a PfamBDomainDocument.
            return new PfamBDomainDocument(domain, createSequenceDocuments(), references);
        }
    }
}
