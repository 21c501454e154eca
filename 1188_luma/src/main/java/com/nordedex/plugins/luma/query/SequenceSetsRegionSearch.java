/*
 * Sets up a paged region search for a text term or a material ID and wires it to the callback.
 * Results go to a SequenceSetsRegionHandler that shares the same matcher, and a cancel in the
 * callback cancels the query.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsRegionResults;

public class SequenceSetsRegionSearch extends SearchQueryBase<SequenceSetsRegionResults> {

    private final SearchTermMatcher matcher;
    private final String materialId;

    public SequenceSetsRegionSearch(String textValue, String materialId, int pageSize, String label,
                                    RetrieveCallback callback, ImportOptions importOptions) {
        this.matcher = new SearchTermMatcher(textValue);
        this.materialId = materialId;
        // buildQuery reads matcher and materialId, so both must be assigned first.
        query = new PagedSqlQuery<>(buildQuery(), SequenceSetsRegionResults.class);
        this.pageSize = pageSize;
        resultHandler = new SequenceSetsRegionHandler(callback, label, importOptions, matcher);
        callback.addSearchCancelledListener(query::cancel);
        query.setStopCondition(callback::isCanceled);
    }

    @Override
    String buildQuery() {
        // A row matches when the set name or the region name fits the term, or when the lowercased
        // primary material ID equals the escaped materialId. A null materialId becomes the text
        // null inside the quotes.
        return SequenceRegionQueries.buildQuery(null,
                matcher.toSqlFilter("setName") + " or "
                        + matcher.toSqlFilter("name")
                        + " or lower(primary_material_id) = '" + escapeSqlString(materialId) + "'");
    }

    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
