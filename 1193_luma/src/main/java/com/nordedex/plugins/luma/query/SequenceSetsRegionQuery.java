/*
 * Searches sequence-set regions by term or material id. It builds a where clause for
 * RegionQuery.buildRegionQuery and sends the rows to a SequenceSetsRegionDocumentHandler.
 * Cancellation is linked to the callback both ways.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class SequenceSetsRegionQuery extends BaseSearchQuery<SequenceSetsRegionResults> {
    private final String searchTerm;
    private final String materialId;

    public SequenceSetsRegionQuery(
            String searchTerm,
            String materialId,
            int limit,
            String folderName,
            RetrieveCallback callback,
            QueryOptions options
    ) {
        // These are set before buildSql runs, since it reads both.
        this.searchTerm = searchTerm;
        this.materialId = materialId;
        fetcher = new PagedQuery<>(buildSql(), SequenceSetsRegionResults.class);
        this.limit = limit;
        resultHandler = new SequenceSetsRegionDocumentHandler(callback, folderName, options);
        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);
    }

    @Override
    String buildSql() {
        String term = escapeLiteral(searchTerm);
        String material = escapeLiteral(materialId);
        // The term "abc" gives lower(setName) like '%abc%' or lower(name) like '%abc%', plus an
        // exact primary_material_id match.
        return RegionQuery.buildRegionQuery(
                null,
                "lower(setName) like '%" + term + "%' "
                        + "or lower(name) like '%" + term + "%' "
                        + "or lower(primary_material_id) = '" + material + "'"
        );
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again; null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
