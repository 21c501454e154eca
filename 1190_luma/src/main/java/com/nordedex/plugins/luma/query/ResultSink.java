package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;

/**
 * Pages arrive in offset order, and finish must be called after the last page.
 */
public interface ResultSink<T> {

    /**
     * Accept a page of results. Called once per fetched page, in order. May handle
     * multiple Registrations.
     */
    void accept(SqlQueryResult<? extends T> result) throws IOException;

    /**
     * May handle the last Registration.
     */
    void finish();
}
