/*
 * Runs a fixed SQL text page by page: fetchPage passes the stored query to
 * LumaApiQueries.runSqlQuery with false, then limit, then offset.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApiQueries;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class PagedQuery<R> extends PagedSqlQuery<R> {
    public PagedQuery(String queryText, Class<R> resultClass) {
        super(queryText, resultClass);
    }

    @Override
    public SqlQueryWithResult fetchPage(int offset, int limit) throws LumaAPIServerStatusException {
        return LumaApiQueries.runSqlQuery(queryText, false, limit, offset);
    }
}
