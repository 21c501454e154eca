/*
 * Adapts an annotated document whose wrapped document is a nucleotide sequence to the
 * SequenceSource interface, handing sequence text, length, name and annotations on to that
 * nucleotide document. The constructor checks the type once and caches the cast, so each getter
 * afterwards can use the nucleotide document directly.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

public final class DocumentSequenceSource implements SequenceSource {

    private AnnotatedPluginDocument document;
    private NucleotideSequenceDocument sequenceDocument;

    /**
     * Throws DocumentOperationException when the wrapped document is not a nucleotide sequence, so
     * no instance is ever built with an unusable sequenceDocument.
     */
    public DocumentSequenceSource(AnnotatedPluginDocument document) throws DocumentOperationException {
        if(!(document.getDocument() instanceof NucleotideSequenceDocument)) {
            throw new DocumentOperationException("Must be a NucleotideSequence");
        }
        this.document = document;
        sequenceDocument = (NucleotideSequenceDocument)document.getDocument();
    }

    public AnnotatedPluginDocument getAnnotatedDocument() {
        return document;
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
     * Builds a new list on each call that holds both the sequence's own annotations and its track
     * annotations, so a caller can add to or remove from the result without changing the document.
     */
    public List<SequenceAnnotation> getAnnotations() {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            result.add(annotation);
        }
        return result;
    }

    public NucleotideSequenceDocument getSequenceDocument() {
        return sequenceDocument;
    }

    /**
     * Equality depends only on the wrapped annotated document, so two sources over the same
     * document are equal.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        DocumentSequenceSource that = (DocumentSequenceSource) o;
        if(document != null ? !document.equals(that.document) : that.document != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = document != null ? document.hashCode() : 0;
        result = 31 * result + (sequenceDocument != null ? sequenceDocument.hashCode() : 0);
        return result;
    }
}
