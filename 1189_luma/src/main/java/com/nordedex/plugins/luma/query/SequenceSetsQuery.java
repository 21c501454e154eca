/*
 * Runs a paginated query and streams each page into a result handler, then tells the handler the
 * data is complete. Subclass constructors must set query, pageSize and handler before run is
 * called. A stop request skips remaining pages and the final flush.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.plugins.luma.LumaAPIServerStatusException;
import com.nordedex.plugins.luma.models.SqlQueryResult;

import java.io.IOException;
import java.io.UncheckedIOException;

public abstract class SequenceSetsQuery<T> {
    /**
     * Set by subclass constructors; run fails if any of these three is still unset.
     */
    protected RegistrationLumaSqlQuery<? extends T> query;
    protected int pageSize;
    protected SequenceResultHandler<T> handler;

    public void run() throws LumaAPIServerStatusException {
        // The page callback cannot throw checked exceptions, so IOException is wrapped and
        // rethrown unchecked.
        query.searchPaginated(pageSize, (sqlQueryResult) -> {
            if (query.stopRequested()) {
                return;
            }

            try {
                handler.handleResults(sqlQueryResult);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        // After a stop, finishedHandling is skipped, so the last buffered set is never flushed.
        if (query.stopRequested()) {
            return;
        }

        handler.finishedHandling();
    }

    abstract String getQueryString();

    // Escapes backslashes and single quotes so user text can sit inside a quoted SQL string literal
    static String escapeSqlStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        // For input O'Brien the result is O\'Brien, and a single backslash becomes two.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
