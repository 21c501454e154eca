/*
 * Pages through a query started by LumaQueryClient.startSequencingQuery with the inherited name,
 * flag and type id; all fetching is inherited.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaQueryClient;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class SequencingQuery extends SequencingQueryTask {

    public SequencingQuery(String queryName, Class clazz) {
        super(queryName, clazz);
    }

    @Override
    public SqlQueryWithResult createQuery(int pageSize) {
        return LumaQueryClient.startSequencingQuery(queryName, includeAll, QUERY_TYPE_ID, pageSize);
    }
}
