/*
 * Marks a domain document as Pfam B. It names the XML root and keys the URN on the domain
 * accession, and keeps the inherited display name unchanged.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.pfam.PfamDomain;

import java.util.List;

public class PfamBDomainDocument extends PfamDomainDocument {
    public PfamBDomainDocument() {
    }

    public PfamBDomainDocument(PfamDomain domain, List sequences, List references) {
        super(domain, sequences, references);
    }

    @Override
    public String getDocumentType() {
        return "PfamBDomainDocument";
    }

    @Override
    public URN getURN() {
        return new URN("pfam","pfam-b", getAccession());
    }
}
