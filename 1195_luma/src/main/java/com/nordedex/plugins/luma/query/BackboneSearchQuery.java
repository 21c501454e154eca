/*
 * Builds the SQL for sets whose lowercased name contains the search text, giving one row per set
 * and vector backbone with the backbone's name, ids and sequence JSON packed into a struct. The
 * constructor fixes the SQL once, hooks search cancellation to the query, and hands pages to a
 * SetResultHandler when the inherited execute runs.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsBackboneResults;

public class BackboneSearchQuery extends SearchQuery<SequenceSetsBackboneResults> {
    private final String searchText;

    public BackboneSearchQuery(String searchText, int pageSize, String productsUrl, RetrieveCallback callback) {
        this.searchText = searchText;

        // getQuery reads searchText, so that field must be set first; a null searchText makes
        // escapeLiteral throw NullPointerException.
        query = new SqlQuery<>(getQuery(), SequenceSetsBackboneResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        this.resultHandler = new SetResultHandler<>(callback, productsUrl);

    }


    @Override
    String getQuery() {
        // DISTINCT covers every selected column despite the parentheses, so rows repeated by the
        // OR join collapse; coalesce prefers the member's own registration id over the linked one.
        return """
                select distinct(sets.set_id) as setId,
                           sets.name as setName,
                           named_struct('name', backbones.name, 'backboneId', backbones.registration_id, 'materialId',
                                        backbones.primary_material_id, 'sequenceJson', backbones.sequence_json) as backboneResult
                from Sets sets
                         inner join Set_Members members on sets.set_id = members.set_id
                         left join Sub_Reg_Links sub_reg_links
                                   on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                         inner join Vector_backbones backbones on backbones.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id)
                where lower(sets.name) like '%{setName}%'
                """
                .replace("{setName}", escapeLiteral(searchText));
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escape is not doubled
     * itself: O'Brien becomes O\'Brien and a\b becomes a\\b.
     */
    private static String escapeLiteral(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
