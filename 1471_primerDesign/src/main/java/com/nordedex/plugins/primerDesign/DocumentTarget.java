/*
 * Adapts an annotated plugin document that must wrap a nucleotide sequence to the PrimerSequence
 * interface, forwarding name, sequence text, length and annotation queries to the wrapped sequence
 * document. The constructor checks the wrapped type once, so every later call can use the cast
 * sequence document without checking again. Equality depends on the outer annotated document.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

public final class DocumentTarget implements PrimerSequence {
    private AnnotatedPluginDocument annotatedDocument;
    private NucleotideSequenceDocument sequenceDocument;

    /**
     * Throws DocumentOperationException when the wrapped document is anything other than a
     * NucleotideSequenceDocument, so no instance can hold an unusable sequenceDocument.
     */
    public DocumentTarget(AnnotatedPluginDocument apd) throws DocumentOperationException {
        if (!(apd.getDocument() instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Must be a NucleotideSequence");
        }
        this.annotatedDocument = apd;
        this.sequenceDocument = (NucleotideSequenceDocument) apd.getDocument();
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }

    public String getSequenceString() {
        return sequenceDocument.getSequenceString();
    }

    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    public CharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    public String getName() {
        return sequenceDocument.getName();
    }

    /**
     * Builds a new ArrayList from the annotations SequenceUtilities yields for the sequence
     * document, so callers may add to or remove from the result without touching the iterable it
     * was read from.
     */
    public List<SequenceAnnotation> getSequenceAnnotations() {
        List<SequenceAnnotation> seqAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            seqAnnotations.add(annotation);
        }
        return seqAnnotations;
    }

    public NucleotideSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentTarget that = (DocumentTarget) o;

        // Only the annotated document is compared, since the sequence document is taken from it in
        // the constructor.
        if (annotatedDocument != null ? !annotatedDocument.equals(that.annotatedDocument) : that.annotatedDocument != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = annotatedDocument != null ? annotatedDocument.hashCode() : 0;
        result = 31 * result + (sequenceDocument != null ? sequenceDocument.hashCode() : 0);
        return result;
    }
}
