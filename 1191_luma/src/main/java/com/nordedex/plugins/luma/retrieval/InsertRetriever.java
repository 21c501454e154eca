/*
 * Finds sets of any type whose lower-cased name contains the filter and, for each member that
 * resolves directly or via Sub_Reg_Links to an insert, returns the set id and name with the
 * insert's name, id, material id and sequence JSON. The constructor builds the SQL once, ties
 * search cancellation to the executor and passes pages to a SequenceSetsRetriever for the data
 * source.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsInsertResults;

public class InsertRetriever extends BaseQuery<SequenceSetsInsertResults> {

    private final String nameFilter;

    public InsertRetriever(String nameFilter, int pageSize, String dataSourceId, RetrieveCallback callback) {
        this.nameFilter = nameFilter;
        // nameFilter has to be set first because buildSql reads it.
        this.executor = new SqlQueryContinuer<>(buildSql(), SequenceSetsInsertResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(executor::cancel);
        this.consumer = new SequenceSetsRetriever<>(callback, dataSourceId);
    }

    @Override
    String buildSql() {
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
                """.formatted(escapeLiteral(nameFilter));
    }

    /**
     * Doubles backslashes, then escapes quotes: it's becomes it\'s.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
