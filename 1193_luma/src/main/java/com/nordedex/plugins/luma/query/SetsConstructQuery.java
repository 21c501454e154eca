/*
 * Looks up constructs belonging to sets whose lowercased name contains the term, one distinct row
 * per set and construct, with name, ids and sequence JSON in a struct. A SequenceSetResultHandler
 * receives the pages. Cancelling the callback cancels the fetcher, which also polls the callback.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsConstructResults;

public class SetsConstructQuery extends BaseSearchQuery<SequenceSetsConstructResults> {

    public SetsConstructQuery(String term, int limit, String suffix, RetrieveCallback callback, QueryOptions options) {
        // Assigned before buildSql in the next statement, which reads it.
        this.term = term;

        this.fetcher = new PagedQuery<>(buildSql(), SequenceSetsConstructResults.class);
        this.limit = limit;

        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);

        this.resultHandler = new SequenceSetResultHandler<>(callback, suffix, options);
    }

    @Override
    String buildSql() {
        // A member with no registration_id is resolved to a construct through Sub_Reg_Links;
        // coalesce uses the member's own id when it is present. Rows sort by set id, set name,
        // then construct id.
        String sql = """
        select distinct(sets.set_id) as setId,
                   sets.name as setName,
                   named_struct('name', constructs.name, 'constructId', constructs.registration_id, 'materialId',
                                constructs.primary_material_id, 'sequenceJson', constructs.sequence_json) as constructResult
        from Sets sets
                 inner join Set_Members members on sets.set_id = members.set_id
                 left join Sub_Reg_Links sub_reg_links
                           on members.submission_id = sub_reg_links.submission_id or members.registration_id = sub_reg_links.registration_id
                 inner join Constructs constructs on constructs.registration_id = coalesce(members.registration_id, sub_reg_links.registration_id)
        where lower(sets.name) like '%%%s%%'
        order by setId, setName, constructResult.constructId
        """;
        return sql.formatted(escapeStringLiteral(term));    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private final String term;
}
