/*
 * Starts queries through addSqlQuery2 with a literal false, the default page size and the
 * requested size; raw types leave the rows untyped.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class LegacySqlQuery extends AbstractSqlQuery {

    public LegacySqlQuery(String query, Class resultClass) {
        super(query, resultClass);
    }

    @Override
    public SqlQueryWithResult startQuery(int pageSize) {
        return LumaApiClient.addSqlQuery2(query, false, DEFAULT_PAGE_SIZE, pageSize);
    }

}
