package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;

/**
 * Callers pass every page to handleResults and then call finish exactly once. Any output still
 * held is only written by finish.
 */
public interface ResultHandler<T> {

    /**
     * Processes a page of query results.
     *
     * @throws IOException if an error occurs writing results to disk
     */
    void handleResults(SqlQueryResult<? extends T> results) throws IOException;

    /**
     * Flushes any buffered data (e.g. writes remaining accumulated sequence builders to disk).
     */
    void finish();
}
