/*
 * Pages through a query started by LumaQueryClient.startSearchQuery with the inherited name, flag
 * and type id; all fetching is inherited.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaQueryClient;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class SearchQueryPager extends SequencingQueryTask {

    public SearchQueryPager(String queryName, Class clazz) {
        super(queryName, clazz);
    }

    @Override
    public SqlQueryWithResult createQuery(int pageSize) {
        return LumaQueryClient.startSearchQuery(queryName, includeAll, QUERY_TYPE_ID, pageSize);
    }
}
