package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Document fields shared by several kinds of documents.
 */
public final class CommonDocumentFields {
    private CommonDocumentFields() {
    }

    /** How many parts a document is made of, such as the pieces of a contig. */
    public static final DocumentField ITEM_COUNT = DocumentField.createIntegerField("# Items", "The number of parts the document is made of", "itemCount");
}
