/*
 * Raw-typed retriever that starts the named query through startSqlQuery with the same arguments as
 * the continuing variant; records are converted to the supplied class.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIService;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class SqlQueryStarter extends AbstractSqlQueryRetriever {

    public SqlQueryStarter(String queryName, Class resultClass) {
        super(queryName, resultClass);
    }

    @Override
    public SqlQueryWithResult createQuery(int pageSize) throws LumaAPIServerStatusException{
        return LumaAPIService.startSqlQuery(queryName, false, DEFAULT_PAGE_SIZE, pageSize);
    }
}
