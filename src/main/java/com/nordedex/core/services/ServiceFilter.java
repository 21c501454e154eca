/*
 * Lets a view narrow what it shows by a SearchQuery, and clear that filter.
 */
package com.nordedex.core.services;

import com.nordedex.core.documents.SearchQuery;

public interface ServiceFilter {

    public void filterBy(SearchQuery searchQuery);

    public void clearFilter();

}
