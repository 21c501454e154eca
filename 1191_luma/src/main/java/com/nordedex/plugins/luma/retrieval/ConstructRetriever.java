/*
 * Finds sets of any type whose lower-cased name contains the filter and, for each member that
 * resolves directly or via Sub_Reg_Links to a construct, returns the set id and name with the
 * construct's name, id, material id and sequence JSON. The constructor builds the SQL once, ties
 * search cancellation to the executor and passes pages to a SequenceSetsRetriever for the data
 * source.
 */
package com.nordedex.plugins.luma.retrieval;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsConstructResults;

public class ConstructRetriever extends BaseQuery<SequenceSetsConstructResults> {

    private final String nameFilter;

    public ConstructRetriever(String nameFilter, int pageSize, String dataSourceId, RetrieveCallback callback) {
        this.nameFilter = nameFilter;
        // nameFilter has to be set first because buildSql reads it.
        this.executor = new SqlQueryContinuer<>(buildSql(), SequenceSetsConstructResults.class);
        this.pageSize = pageSize;
        callback.addSearchCancelledListener(executor::cancel);
        this.consumer = new SequenceSetsRetriever<>(callback, dataSourceId);
    }

    @Override
    String buildSql() {
        // distinct collapses rows repeated when a member matches several Sub_Reg_Links rows.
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
                """.formatted(escapeLiteral(nameFilter));
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
