package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.List;

/**
 * A sequence whose annotations can be replaced.
 */
public interface SequenceDocumentWithEditableAnnotations extends SequenceDocument {

    /**
     * Replaces all the annotations of this sequence.
     */
    void setAnnotations(List<SequenceAnnotation> annotations);
}
