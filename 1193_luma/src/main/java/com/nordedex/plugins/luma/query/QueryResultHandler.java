package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;

public interface QueryResultHandler<T> {
    /**
     * Called once per fetched page. Rows may continue a set started on an earlier page.
     */
    void handleResults(SqlQueryResult<? extends T> result) throws IOException;
    /**
     * Must be called after all pages have been streamed. For batching handlers,
     * this is what flushes the last in-progress grouped document.
     */
    void finish();
}
