package com.nordedex.core.documents;

/**
 * A listener interface for listening to documents changing or being removed
 */
public interface DocumentListener {

    /**
     * The flags say which parts changed; more than one may be true.
     */
    void documentChanged(AnnotatedDocument document, boolean metaDataChange, boolean sequenceChanged, boolean annotationsChanged);
    void documentRemoved(AnnotatedDocument document);

}
