/*
 * Runs a caller-supplied SQL query in pages and passes each page to a TableResultHandler, which
 * adds the rows as documents to the retrieve callback; cancelling the search cancels the query.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.models.TableResult;

import java.io.IOException;
import java.io.UncheckedIOException;

public class TableQuery {
    protected RegistrationLumaSqlQuery<TableResult> query;
    protected int pageSize;
    private final TableResultHandler handler;

    public TableQuery(String query, int pageSize, RetrieveCallback callback, QueryResultErrorAggregator errorAggregator) {
        this.query = new RegistrationLumaSqlQuery<>(query, TableResult.class);
        this.pageSize = pageSize;
        this.handler = new TableResultHandler(callback, errorAggregator);

        callback.addSearchCancelledListener(this.query::cancel);
        this.query.setCancelCheck(callback::isCanceled);
    }

    public void run() throws LumaAPIServerStatusException {
        query.searchPaginated(pageSize, sqlQueryResult -> {
            // Once a stop is requested, any page that still arrives is dropped without being
            // handled.
            if (query.stopRequested()) {
                return;
            }
            try {
                handler.handleResults(sqlQueryResult);
            } catch (IOException e) {
                // The IOException is rethrown unchecked so the failure can leave the page lambda.
                throw new UncheckedIOException(e);
            }
        });
    }
}
