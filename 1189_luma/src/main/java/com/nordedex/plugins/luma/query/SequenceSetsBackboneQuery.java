/*
 * Finds vector backbones belonging to sets whose name contains the search text and passes each
 * page of rows to a handler that builds one document per set. The constructor builds the SQL text,
 * stores the page size, ties the search's cancellation to the query and picks the handler; run in
 * the base class then drives paging.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsBackboneResults;

public class SequenceSetsBackboneQuery extends SequenceSetsQuery<SequenceSetsBackboneResults> {

    private final String setName;

    public SequenceSetsBackboneQuery(String setName, final int pageSize, String searchTypeName, RetrieveCallback callback, QueryResultErrorAggregator queryErrorAggregator) {
        // Must be assigned before getQueryString runs on the next line, since the query text is
        // built inside the constructor.
        this.setName = setName;
        this.query = new RegistrationLumaSqlQuery<>(getQueryString(), SequenceSetsBackboneResults.class);
        this.pageSize = pageSize;
        // Cancelling the search aborts the running query, and the query polls isCanceled between
        // steps.
        callback.addSearchCancelledListener(query::cancel);
        query.setCancelCheck(callback::isCanceled);
        this.handler = new SequenceSetPartsHandler<>(callback, searchTypeName, queryErrorAggregator);
    }

    @Override
    String getQueryString() {
        // With search text "abc" the pattern becomes '%abc%', since %% is a literal percent in
        // formatted. A member's own registration id wins over one reached through a submission
        // link. Ordering by set id keeps each set's rows together, which the handler needs to emit
        // one document per set.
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
                where lower(sets.name) like '%%%s%%'
                order by setId, setName, backboneResult.backboneId
                """.formatted(escapeSqlStringLiteral(setName));
    }
}
