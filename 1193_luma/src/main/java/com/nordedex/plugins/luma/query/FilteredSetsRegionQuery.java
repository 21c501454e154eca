/*
 * Searches region results in sets whose lowercased name contains the term, optionally narrowed to
 * a list of ids, with the SQL built by RegionQuery. The constructor that takes a suffix and ids
 * hands rows to a RegionResultHandler; the other passes null ids and a GroupingResultHandler.
 * Cancelling the callback cancels the fetcher, and the fetcher also polls the callback.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

import java.util.List;

public class FilteredSetsRegionQuery extends BaseSearchQuery<SequenceSetsRegionResults> {

    private FilteredSetsRegionQuery(String term, List<String> ids, int limit, QueryResultHandler<SequenceSetsRegionResults> handler,
                                    RetrieveCallback callback) {
        // Both fields must be set before buildSql runs two statements later, since buildSql reads
        // them.
        this.term = term;
        this.ids = ids;

        this.fetcher = new PagedQuery<>(buildSql(), SequenceSetsRegionResults.class);
        this.limit = limit;

        this.resultHandler = handler;

        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);
    }

    public FilteredSetsRegionQuery(String term, int limit, String suffix, List<String> ids, RetrieveCallback callback, QueryOptions options) {
        this(term, ids, limit, new RegionResultHandler(callback, suffix, options), callback);
    }

    public FilteredSetsRegionQuery(String term, int limit, RetrieveCallback callback, QueryOptions options) {
        this(term, null, limit, new GroupingResultHandler(callback, options), callback);
    }

    @Override
    String buildSql() {
        String setFilter = "lower(setName) like '%" + escapeStringLiteral(term) + "%'";
        return RegionQuery.buildRegionQuery(ids, setFilter);
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the escapes added for quotes stay single, e.g. a'b
        // becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private final String term;
    private final List<String> ids;
}
