/*
 * Pages through a named registration-app query, fetching each page from LumaApiClient by offset
 * and page size.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaApiClient;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class PagedSqlQuery<R> extends PagedSearch<R> {

    public PagedSqlQuery(String searchName, Class<R> resultClass) {
        super(searchName, resultClass);
    }

    @Override
    public SqlQueryWithResult fetchPage(int offset, int pageSize) throws LumaAPIServerStatusException {
        // The arguments go in as page size then offset, the reverse of this method's parameter
        // order.
        return LumaApiClient.queryRegistrationApp(searchName, false, pageSize, offset);
    }
}
