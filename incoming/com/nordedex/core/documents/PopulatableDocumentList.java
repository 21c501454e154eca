package com.nordedex.core.documents;

/**
 * A document list that fills itself when populated.
 */
public interface PopulatableDocumentList extends DocumentList, PopulatableList {
}
