/*
 * Receives query result pages through onResult, then completes the work in finish.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.models.SqlQueryResult;

public interface ResultHandler<T> {

    void onResult(SqlQueryResult<? extends T> results);

    void finish();

}
