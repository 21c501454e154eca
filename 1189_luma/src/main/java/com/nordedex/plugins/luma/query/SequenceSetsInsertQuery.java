/*
 * Finds inserts belonging to sets whose name contains the search text and passes each page of rows
 * to a handler that turns each set into documents. The constructor builds the SQL, stores the page
 * size, hooks search cancellation to the query and picks the handler; run in the base class
 * performs the paging.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsInsertResults;

public class SequenceSetsInsertQuery extends SequenceSetsQuery<SequenceSetsInsertResults> {

    private final String setName;

    public SequenceSetsInsertQuery(String setName, final int pageSize, String searchTypeName, RetrieveCallback callback, QueryResultErrorAggregator queryErrorAggregator) {
        // Needed before the query is built below, because getQueryString reads it inside the
        // constructor.
        this.setName = setName;
        this.query = new RegistrationLumaSqlQuery<>(getQueryString(), SequenceSetsInsertResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        query.setCancelCheck(callback::isCanceled);
        // searchTypeName is passed to the handler, which can use it as the suffix of document
        // names.
        this.handler = new SequenceSetPartsHandler<>(callback, searchTypeName, queryErrorAggregator);
    }

    @Override
    String getQueryString() {
        // The escaped text lands inside '%...%', so any set whose lowercased name contains it
        // matches. The leading blank line is harmless whitespace. Ordering by set id keeps all
        // inserts of a set in consecutive rows, as the handler needs.
        return """
                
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
                """.formatted(escapeSqlStringLiteral(setName));
    }
}
