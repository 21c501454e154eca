/*
 * Reverses an annotation's coordinates over a sequence of the stored length using the nucleotide
 * alphabet, and returns a clone of the wrapper holding the reversed annotation; unlike
 * CircularTransform it never returns null.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

public class ReverseTransform extends AnnotationTransform {
    private final int length;

    public ReverseTransform(int length) {
        this.length = length;
    }
    @Override
    public SequenceAnnotationWrapper transform(SequenceAnnotationWrapper wrapper) {
        SequenceAnnotation flipped = wrapper.getSequenceAnnotation().reverse(length, SequenceDocument.Alphabet.NUCLEOTIDE);
        return wrapper.cloneWithAnnotation(flipped);
    }
}
