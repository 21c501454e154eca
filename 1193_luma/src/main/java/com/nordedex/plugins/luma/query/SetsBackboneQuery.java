/*
 * Finds sets whose lowercased name contains the term and yields one row per set and vector
 * backbone. Each backbone is packed as a struct of name, ids and sequence JSON. Rows go to a
 * SequenceSetResultHandler, and callback cancellation is wired into the fetcher in both
 * directions.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsBackboneResults;

public class SetsBackboneQuery extends BaseSearchQuery<SequenceSetsBackboneResults> {

    public SetsBackboneQuery(String term, int limit, String suffix, RetrieveCallback callback, QueryOptions options) {
        // term is set first because buildSql, called next, reads it.
        this.term = term;

        this.fetcher = new PagedQuery<>(buildSql(), SequenceSetsBackboneResults.class);
        this.limit = limit;

        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);

        this.resultHandler = new SequenceSetResultHandler<>(callback, suffix, options);
    }

    @Override
    String buildSql() {
        // A member reaches its backbone by its own registration_id or, when that is null, through
        // Sub_Reg_Links; coalesce prefers the direct id. Each %% becomes a literal %, so term abc
        // yields like '%abc%'.
        String sql = """
        select distinct(sets.set_id) as setId,
                   sets.name as setName,
                   named_struct('name', backbones.name, 'backboneId', backbones.registration_id, 'materialId',
                                backbones.primary_material_id, 'sequenceJson', backbones.sequence_json) as backboneResult
        from Sets sets
                 inner join Set_Members members on sets.set_id = members.set_id
                 left join Sub_Reg_Links sub_reg_links
                           on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                 inner join Vector_backbones backbones on backbones.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id)
        where lower(sets.name) like '%%%s%%'
        order by setId, setName, backboneResult.backboneId
        """;
        return sql.formatted(escapeStringLiteral(term));
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private final String term;

}
