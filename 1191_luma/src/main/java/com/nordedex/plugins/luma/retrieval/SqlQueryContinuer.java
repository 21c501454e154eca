/*
 * Retriever whose query is begun by continuing the named saved query, passing false, the fixed
 * default page size of 55 and the requested page size; the base class then does the polling and
 * paging.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIService;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

/**
 * Implementation of {@link AbstractSqlQueryRetriever} that starts its query through
 * {@link LumaAPIService#continueSqlQuery}.
 */
public class SqlQueryContinuer<R> extends AbstractSqlQueryRetriever<R> {

    public SqlQueryContinuer(String queryName, Class<R> resultClass) {
        super(queryName, resultClass);
    }

    @Override
    public SqlQueryWithResult createQuery(int pageSize) throws LumaAPIServerStatusException{
        return LumaAPIService.continueSqlQuery(queryName, false, DEFAULT_PAGE_SIZE, pageSize);
    }
}
