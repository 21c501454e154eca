/*
 * Sets up a paged search for sets whose set name or insert name fits a text term, or whose
 * insert's primary material ID matches, and wires it to the callback. Rows go to a
 * SequenceSetResultsHandler that shares the same matcher, and a cancel in the callback cancels the
 * query.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsInsertResults;

public class SetsInsertSearch extends SearchQueryBase<SequenceSetsInsertResults> {

    private final SearchTermMatcher matcher;
    private final String materialId;

    public SetsInsertSearch(String textValue, String materialId, int pageSize, String label,
                            RetrieveCallback callback, ImportOptions importOptions) {
        this.matcher = new SearchTermMatcher(textValue);
        this.materialId = materialId;
        // buildQuery reads matcher and materialId, so both must be assigned first.
        query = new PagedSqlQuery<>(buildQuery(), SequenceSetsInsertResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(query::cancel);
        // Stop when user cancels or when no longer connected to Luma.
        query.setStopCondition(callback::isCanceled);
        resultHandler = new SequenceSetResultsHandler<>(callback, label, importOptions, matcher);
    }

    @Override
    String buildQuery() {
        // Members reach inserts either directly by registration ID or through a submission link,
        // and coalesce prefers the member's own registration ID. The three placeholders take the
        // set-name filter, the insert-name filter and the escaped material ID. Ordering by set,
        // set name and insert ID keeps the rows in one order across page requests.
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
                where %1$s or %2$s or lower(inserts.primary_material_id) = '%3$s'
                order by setId, setName, insertResult.insertId
                """.formatted(matcher.toSqlFilter("sets.name"), matcher.toSqlFilter("inserts.name"), escapeSqlString(materialId));
    }

    private static String escapeSqlString(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
