package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.URN;

/**
 * A reference to a particular revision of a document.
 */
public final class ReferencedDocumentRef {
    private final URN urn;
    private final int revision;

    public ReferencedDocumentRef(URN urn, int revision) {
        this.urn = urn;
        this.revision = revision;
    }

    public URN getUrn() {
        return urn;
    }

    public int getRevision() {
        return revision;
    }
}
