/*
 * Finds constructs belonging to sets whose name contains the search text and feeds each page of
 * rows to a handler that builds one document per set. The constructor builds the SQL, stores the
 * page size, links search cancellation to the query and selects the handler; run in the base class
 * drives paging and flushes the final set.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsConstructResults;

public class SequenceSetsConstructQuery extends SequenceSetsQuery<SequenceSetsConstructResults> {

    private final String setName;

    public SequenceSetsConstructQuery(String setName, final int pageSize, String searchTypeName, RetrieveCallback callback, QueryResultErrorAggregator queryErrorAggregator) {
        // Must be assigned before the next line, since getQueryString reads it while the
        // constructor builds the query.
        this.setName = setName;
        this.query = new RegistrationLumaSqlQuery<>(getQueryString(), SequenceSetsConstructResults.class);
        this.pageSize = pageSize;
        // Cancelling the search stops the query, and the query checks isCanceled as it pages.
        callback.addSearchCancelledListener(query::cancel);
        query.setCancelCheck(callback::isCanceled);
        this.handler = new SequenceSetPartsHandler<>(callback, searchTypeName, queryErrorAggregator);
    }

    @Override
    String getQueryString() {
        // '%%%s%%' formats to '%text%', a contains-match on the lowercased set name. Coalesce
        // prefers the member's own registration id over a linked one. Rows come ordered by set id,
        // which keeps a set's constructs together for the handler.
        return """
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
                """.formatted(escapeSqlStringLiteral(setName));
    }
}
