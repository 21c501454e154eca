/*
 * Sends its statement through LumaAPIUtils.addRegistrationAppSqlQuery, so the paging, polling and
 * cancellation of LumaSqlQuery run against that call for results of type R.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.LumaAPIUtils;
import com.nordedex.plugins.luma.models.SqlQueryWithResult;

public class RegistrationLumaSqlQuery<R> extends LumaSqlQuery<R> {
    public RegistrationLumaSqlQuery(String sqlStatement, Class<R> resultType) {
        super(sqlStatement, resultType);
    }

    @Override
    public SqlQueryWithResult sendQuery(int pageSize, int waitForCompletionTimeoutSeconds) throws LumaAPIServerStatusException {
        return LumaAPIUtils.addRegistrationAppSqlQuery(sqlStatement, false, waitForCompletionTimeoutSeconds, pageSize);
    }
}
