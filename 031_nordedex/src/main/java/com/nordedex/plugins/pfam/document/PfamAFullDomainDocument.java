/*
 * Marks a domain document as a Pfam A full alignment. It names the XML root, appends " (Full)" to
 * the inherited display name and derives the URN from that name.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.pfam.PfamDomain;

import java.util.List;

public class PfamAFullDomainDocument extends PfamDomainDocument {
    public PfamAFullDomainDocument() {
    }

    public PfamAFullDomainDocument(PfamDomain domain, List sequences, List references) {
        super(domain, sequences, references);
    }

    @Override
    public String getDocumentType() {
        return "PfamAFullDomainDocument";
    }

    @Override
    public String getName() {
        return super.getName() + " (Full)";
    }

    /**
     * Unlike the seed and B documents, the URN value is the whole display name: accession A1 and
     * id Foo give "A1: Foo (Full)".
     */
    @Override
    public URN getURN() {
        return new URN("pfam","pfam-a-full", getName());
    }
}
