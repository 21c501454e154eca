/*
 * Adapts a whole nucleotide sequence document, wrapped in an annotated document, to the
 * DesignSource interface used by primer design. The constructor rejects any wrapped document that
 * is not a NucleotideSequenceDocument, so every accessor can read the stored sequence document
 * directly. Sequence text, length, name and annotations all come from that document, and the index
 * is fixed.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence source for sequence document rather than the selected part of a sequence document
 */

public final class AnnotatedSequenceSource implements DesignSource {

    private NucleotideSequenceDocument sequenceDocument;
    private AnnotatedPluginDocument annotatedDocument;

    public AnnotatedSequenceSource(AnnotatedPluginDocument doc) throws DocumentOperationException {
        final PluginDocument pluginDoc = doc.getDocument();
        if (!(pluginDoc instanceof NucleotideSequenceDocument)) {
            // Wrapping any other document type fails at construction with IllegalArgumentException
            // naming the class it received, rather than later when the sequence is read.
            throw new IllegalArgumentException("You must construct this with a single NucleotideSequenceDocument. You provided a " + pluginDoc.getClass());
        }
        annotatedDocument = doc;
        // The instanceof check on the same document above is what lets this cast succeed.
        sequenceDocument = (NucleotideSequenceDocument)doc.getDocument();
    }

    @Override
    public AnnotatedPluginDocument getAnnotatedDocument() {
        return annotatedDocument;
    }
    
    @Override
    public String getSequenceString() {
        return sequenceDocument.getSequenceString();
    }

    @Override
    public int getSequenceLength() {
        return sequenceDocument.getSequenceLength();
    }

    @Override
    public CharSequence getCharSequence() {
        return sequenceDocument.getCharSequence();
    }

    @Override
    public String getName() {
        return sequenceDocument.getName();
    }

    @Override
    public List<SequenceAnnotation> getAnnotations() {
        // Copies whatever getSequenceAndTrackAnnotations yields into a new ArrayList, so callers
        // may add or remove entries without touching the document's own annotations.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequenceDocument)) {
            annotations.add(annotation);
        }
        return annotations;
    }

    @Override
    public NucleotideSequenceDocument getNucleotideDocument() {
        return sequenceDocument;
    }

    @Override
    public int getIndex() {
        // Always 0, whereas SelectionSequenceSource reports the sequence's position within its
        // selection.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnnotatedSequenceSource that = (AnnotatedSequenceSource) o;

        // Two sources are equal when they wrap equal annotated documents; the sequence document
        // field is not compared.
        if (annotatedDocument != null ? !annotatedDocument.equals(that.annotatedDocument) : that.annotatedDocument != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes both fields with the usual multiplier of 31, treating a null field as 0.
        int result = annotatedDocument != null ? annotatedDocument.hashCode() : 0;
        result = 31 * result + (sequenceDocument != null ? sequenceDocument.hashCode() : 0);
        return result;
    }
}
