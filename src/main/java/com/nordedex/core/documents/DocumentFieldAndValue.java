/*
 * Pairs a document field definition with its value in two public mutable fields, as
 * DefaultDocumentFields builds them.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;

public class DocumentFieldAndValue {
    public DocumentField field;
    public Object value;

    public DocumentFieldAndValue(DocumentField field, Object value) {
        this.field = field;
        this.value = value;
    }
}
