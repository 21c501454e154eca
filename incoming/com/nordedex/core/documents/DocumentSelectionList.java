package com.nordedex.core.documents;

/**
 * An in-memory document selection.
 */
public class DocumentSelectionList extends MemoryDocumentList implements DocumentSelection {

    public DocumentSelectionList() {
    }
}
