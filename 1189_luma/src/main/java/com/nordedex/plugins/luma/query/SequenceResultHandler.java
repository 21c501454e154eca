/*
 * Callback pair for a paged search: handleResults receives each page of typed rows, and
 * finishedHandling concludes the handling.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;

public interface SequenceResultHandler<T> {
    void handleResults(SqlQueryResult<? extends T> results) throws IOException;
    void finishedHandling();
}
