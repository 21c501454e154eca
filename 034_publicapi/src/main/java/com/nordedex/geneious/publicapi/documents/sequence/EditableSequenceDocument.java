package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A sequence document whose sequence, annotations and circularity can be changed in place.
 */
public interface EditableSequenceDocument extends SequenceDocument {

    /**
     * Sets the sequence. Any annotations on this sequence will also be updated.
     * <p/>
     * Note that this method should be atomic or maintain consistency in the event of failure.
     * It should also do thorough checks of the data before making any modifications to the sequence document.
     * @throws UnsupportedOperationException if the doucment does not support setting
     */
    void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) throws UnsupportedOperationException;

    /**
     * Sets the annotations
     * <p/>
     * Note that this method should be atomic or maintain consistency in the event of failure.
     */
    void setAnnotations(List<SequenceAnnotation> annotations);

    /**
     * Sets whether the sequence is treated as circular.
     */
    void setCircular(boolean b);
}
