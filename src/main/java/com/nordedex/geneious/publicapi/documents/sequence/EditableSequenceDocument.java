package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument}
 * that can be modified.
 *
 */
public interface EditableSequenceDocument extends SequenceDocumentWithEditableAnnotations {

    /**
     * Sets the sequence and annotations for this SequenceDocument. Note that you must explicitly call
     * fireDocumentChanged after calling this method.
     * <p/>
     * Calling this method will cause the sequence to 'lock in' these annotations and calculate visible bounds
     * for each annotation. You should provide all the annotations you want on the document as this method
     * will clear any other annotations previously set for this document, including deleting any you may have just
     * passed in with the intention of editing them.
     *
     * @param sequence      the new string for this sequence. This should be made up of valid IUB characters (GATC etc)
     * @param annotations   any annotations which should be associated with this sequence document.
     * @throws UnsupportedOperationException if the sequence doesn't support the selected IUB Alphabet.
     */
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> annotations) throws UnsupportedOperationException;

    /**
     * Marks the sequence as circular or linear. Callers must still call fireDocumentChanged
     * themselves, as with setSequenceAndAnnotations, for views to see the change.
     */
    public void setCircular(boolean circular);

}
