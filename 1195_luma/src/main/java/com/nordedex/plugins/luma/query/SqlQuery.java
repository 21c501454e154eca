/*
 * Starts queries through addSqlQueryForDatasource, passing the inherited flag, which is always
 * false, plus the default and requested page sizes.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class SqlQuery<R> extends AbstractSqlQuery<R> {

    public SqlQuery(String query, Class<R> clazz) {
        super(query, clazz);
    }

    @Override
    public SqlQueryWithResult startQuery(int pageSize) {
        return LumaApiClient.addSqlQueryForDatasource(query, flag, DEFAULT_PAGE_SIZE, pageSize);
    }

}
