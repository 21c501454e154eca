/*
 * Runs a paged query, passes each page to a result handler, then calls the handler's finish.
 * Subclasses must set fetcher, limit and resultHandler before execute is called. IOExceptions from
 * the handler are rethrown as UncheckedIOException.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class BaseSearchQuery<T> {

    public void execute() throws LumaAPIServerStatusException {
        fetcher.retrieve(limit, result -> {
            if (fetcher.shouldStop()) {
                return;
            }
            try {
                resultHandler.handleResults(result);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A stopped fetch skips finish, so partial results are not finalised.
        if (fetcher.shouldStop()) {
            return;
        }
        resultHandler.finish();
    }

    abstract String buildSql();

    protected PagedQuery<? extends T> fetcher;
    protected int limit;
    protected QueryResultHandler<T> resultHandler;
}
