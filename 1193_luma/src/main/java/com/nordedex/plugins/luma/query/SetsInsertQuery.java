/*
 * Searches sets whose lowercased name contains the term for their inserts, one distinct row per
 * set and insert, holding name, ids and sequence JSON. Pages go to a SequenceSetResultHandler, and
 * the callback's cancellation is linked to the fetcher in both directions.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsInsertResults;

public class SetsInsertQuery extends BaseSearchQuery<SequenceSetsInsertResults> {

    public SetsInsertQuery(String term, int limit, String suffix, RetrieveCallback callback, QueryOptions options) {
        // Must come before the PagedQuery is built, because buildSql reads term.
        this.term = term;

        this.fetcher = new PagedQuery<>(buildSql(), SequenceSetsInsertResults.class);
        this.limit = limit;

        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);

        this.resultHandler = new SequenceSetResultHandler<>(callback, suffix, options);
    }

    @Override
    String buildSql() {
        // Each insert is matched through the member's registration_id or, when that is absent, the
        // one linked through Sub_Reg_Links. The doubled percent signs survive formatting as single
        // ones, so term x13 gives like '%x13%'.
        String sql = """
        
        select distinct(sets.set_id) as setId,
                   sets.name as setName,
                   named_struct('name', inserts.name, 'insertId', inserts.registration_id, 'materialId', inserts.primary_material_id,
                                'sequenceJson', inserts.sequence_json) as insertResult
        from Sets sets
                 inner join Set_Members members on sets.set_id = members.set_id
                 left join Sub_Reg_Links sub_reg_links
                           on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                 inner join Inserts inserts on inserts.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id)
        where lower(sets.name) like '%%%s%%'
        order by setId, setName, insertResult.insertId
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
