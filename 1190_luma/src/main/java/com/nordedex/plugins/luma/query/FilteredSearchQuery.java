/*
 * Paged query whose first page comes from LumaApi.addSqlQueryForRegistration, given the query
 * name, false, the page timeout and the page size; paging and polling come from PagedSearchQuery.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class FilteredSearchQuery<R> extends PagedSearchQuery<R> {
    public FilteredSearchQuery(String queryName, Class<R> resultClass) {
        super(queryName, resultClass);
    }

    @Override
    public SqlQueryWithResult fetchPage(int pageSize, int pageTimeout) throws LumaAPIServerStatusException {
        return LumaApi.addSqlQueryForRegistration(queryName, false, pageTimeout, pageSize);
    }

}
