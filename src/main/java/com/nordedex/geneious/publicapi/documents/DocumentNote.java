package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * A note attached to a document: one set of field values for a {@link DocumentNoteType}.
 * Created with {@link DocumentNoteType#createDocumentNote()}; plugins should not implement this.
 */
public interface DocumentNote {

    /**
     * @return the name of this note's type.
     */
    String getName();

    /**
     * @return the description of this note's type.
     */
    String getDescription();

    /**
     * @return the code of this note's {@link DocumentNoteType}.
     */
    String getNoteTypeCode();

    /**
     * @return the fields this note has values for.
     */
    List<DocumentNoteField> getFields();

    /**
     * @return the value of the field with the given code, or null if not set.
     */
    Object getFieldValue(String fieldCode);

    /**
     * Sets the value of a field.
     *
     * @return false if the value does not satisfy the field's constraints (and was not set).
     */
    boolean setFieldValue(String fieldCode, Object value);
}
