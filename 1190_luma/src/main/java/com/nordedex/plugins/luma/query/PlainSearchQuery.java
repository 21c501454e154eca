/*
 * Raw-typed paged query whose first page comes from LumaApi.addSqlQueryForApp, given the query
 * name, false, the page timeout and the page size; results are converted to the supplied result
 * class.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApi;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class PlainSearchQuery extends PagedSearchQuery {
    public PlainSearchQuery(String queryName, Class resultClass) {
        super(queryName, resultClass);
    }

    @Override
    public SqlQueryWithResult fetchPage(int pageSize, int pageTimeout) throws LumaAPIServerStatusException {
        return LumaApi.addSqlQueryForApp(queryName, false, pageTimeout, pageSize);
    }
}
