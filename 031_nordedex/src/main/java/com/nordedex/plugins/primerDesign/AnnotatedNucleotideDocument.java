/*
 * Wraps a plugin document after checking that it holds a nucleotide sequence, and keeps the cast
 * sequence document beside it. The getters can then return its sequence string, name and
 * annotations directly.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.List;

public final class AnnotatedNucleotideDocument {
    private AnnotatedPluginDocument annotatedDocument;
    private NucleotideSequenceDocument sequenceDocument;

    /**
     * Throws DocumentOperationException for any document whose content is not a
     * NucleotideSequenceDocument, including null content, so sequenceDocument is always set after
     * construction.
     */
    public AnnotatedNucleotideDocument(AnnotatedPluginDocument annotatedDocument) throws DocumentOperationException {
        if (!(annotatedDocument.getDocument() instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Must be a NucleotideSequence");
        }
        this.annotatedDocument = annotatedDocument;
        this.sequenceDocument = (NucleotideSequenceDocument) annotatedDocument.getDocument();
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return this.annotatedDocument;
    }

    public String getSequenceString() {
        return this.sequenceDocument.getSequenceString();
    }

    public String getName() {
        return this.sequenceDocument.getName();
    }

    public List getAnnotations() {
        return this.sequenceDocument.getSequenceAnnotations();
    }

    public NucleotideSequenceDocument getSequenceDocument() {
        return this.sequenceDocument;
    }

    /**
     * Two wrappers are equal only when both the wrapped plugin document and the held sequence
     * document are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AnnotatedNucleotideDocument) {
            AnnotatedNucleotideDocument annotationDoc = (AnnotatedNucleotideDocument) o;
            return annotationDoc.getAnnotatedDocument().equals(this.annotatedDocument) && annotationDoc.getSequenceDocument().equals(this.sequenceDocument);
        }
        return false;
    }
}
