package com.nordedex.geneious.publicapi.documents;

/**
 * A single code/name/value field of a {@link DocumentHistoryEntry}.
 */
public abstract class DocumentHistoryEntryField implements XMLSerializable {

    /**
     * @return the code identifying this field.
     */
    public abstract String getFieldCode();

    /**
     * @return the name shown for this field (may be empty).
     */
    public abstract String getFieldName();

    /**
     * @return the value of this field.
     */
    public abstract String getFieldValue();
}
