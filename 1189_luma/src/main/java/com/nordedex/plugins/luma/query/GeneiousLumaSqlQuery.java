/*
 * Sends its statement through LumaAPIUtils.addGeneiousAppSqlQuery, and inherits paging, polling
 * and cancellation unchanged from LumaSqlQuery.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIUtils;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class GeneiousLumaSqlQuery extends LumaSqlQuery {
    public GeneiousLumaSqlQuery(String sqlStatement, Class resultType) {
        super(sqlStatement, resultType);
    }

    @Override
    public SqlQueryWithResult sendQuery(int pageSize, int waitForCompletionTimeoutSeconds) throws LumaAPIServerStatusException {
        // Passes the timeout before the page size, which reverses this method's parameter order.
        return LumaAPIUtils.addGeneiousAppSqlQuery(sqlStatement, false, waitForCompletionTimeoutSeconds, pageSize);
    }
}
