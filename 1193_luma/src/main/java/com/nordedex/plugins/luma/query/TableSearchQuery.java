/*
 * Runs caller-supplied SQL as a paged query and imports each row through a TableResultImporter,
 * with callback cancellation wired into the fetcher. No finish step follows retrieval.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.models.TableResult;

import java.io.IOException;
import java.io.UncheckedIOException;

public class TableSearchQuery {

    public TableSearchQuery(String queryText, int limit, RetrieveCallback callback, QueryOptions options) {
        // queryText is used as the SQL exactly as given.
        this.fetcher = new PagedQuery<>(queryText, TableResult.class);
        this.limit = limit;

        this.resultHandler = new TableResultImporter(callback, options);

        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);
    }

    public void execute() throws LumaAPIServerStatusException {
        fetcher.retrieve(limit, result -> {
            // Pages that arrive after a stop are dropped, and IOExceptions from the handler are
            // rethrown as UncheckedIOException.
            if (fetcher.shouldStop()) {
                return;
            }
            try {
                resultHandler.handleResults(result);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    protected PagedQuery<TableResult> fetcher;
    protected int limit;
    private final TableResultImporter resultHandler;
}
