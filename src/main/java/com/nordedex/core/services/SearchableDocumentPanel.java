package com.nordedex.core.services;

import com.nordedex.core.documents.SearchQuery;

/**
 * A service panel showing documents that can be filtered.
 */
public interface SearchableDocumentPanel {

    /**
     * Shows only the documents matching the query.
     */
    void filterBy(SearchQuery query);

    /**
     * Shows all the documents again.
     */
    void clearFilter();
}
