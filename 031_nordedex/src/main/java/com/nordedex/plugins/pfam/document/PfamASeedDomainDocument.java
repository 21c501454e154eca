/*
 * Marks a domain document as a Pfam A seed alignment. It tags the inherited name with " (seed)",
 * names the XML root and keys the URN on the domain accession alone.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.pfam.PfamDomain;

import java.util.List;

public class PfamASeedDomainDocument extends PfamDomainDocument {
    public PfamASeedDomainDocument() {
    }

    public PfamASeedDomainDocument(PfamDomain domain, List sequences, List references) {
        super(domain, sequences, references);
    }
           @Override
    public String getName() {
        return super.getName() + " (seed)";
    }

    @Override
    public String getDocumentType() {
        return "PfamASeedDomainDocument";
    }

    /**
     * Keyed on the accession rather than getName, so the " (seed)" suffix does not enter the URN.
     */
    @Override
    public URN getURN() {
        return new URN("pfam","pfam-a-seed", getAccession());
    }
}
