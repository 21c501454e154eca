package com.nordedex.geneious.common;

import com.nordedex.core.documents.DocumentFieldHelper;
import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Document fields shared by the document table and the clipboard code.
 */
public final class CommonFields {
    private CommonFields() {
    }

    /** The size of a document in bytes, a LongDisplayedAsBytes. */
    public static final DocumentField DOCUMENT_SIZE = DocumentFieldHelper.SIZE_FIELD;

    /** The number of sequences in an alignment or sequence list. */
    public static final DocumentField sequenceCount = DocumentField.SEQUENCE_COUNT;
}
