/*
 * Searches sequence sets and their inserts by term or material id and feeds the rows to a
 * SequenceSetsDocumentHandler. The constructor stores the search fields, builds the SQL and links
 * cancellation both ways: a cancel event on the callback calls the fetcher's cancel, and the
 * fetcher polls isCanceled. The fetcher, limit and resultHandler fields it assigns are inherited.
 */
package com.nordedex.plugins.luma.query;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.luma.models.SequenceSetsInsertResults;

public class SequenceSetsInsertQuery extends BaseSearchQuery<SequenceSetsInsertResults> {
    private final String searchTerm;
    private final String materialId;

    public SequenceSetsInsertQuery(String searchTerm, String materialId, int limit, String folderName, RetrieveCallback callback, QueryOptions options) {
        // These must be set before buildSql runs two lines below, since it reads them.
        this.searchTerm = searchTerm;
        this.materialId = materialId;
        this.fetcher = new PagedQuery<>(buildSql(), SequenceSetsInsertResults.class);
        this.limit = limit;
        callback.addSearchCancelledListener(fetcher::cancel);
        fetcher.setCancelCheck(callback::isCanceled);

        resultHandler = new SequenceSetsDocumentHandler<>(callback, folderName, options);
    }

    @Override
    String buildSql() {
        // Each %% becomes a literal %, so the term "abc" gives like '%abc%' on set and insert
        // names, while the material id must match exactly. A member reaches its insert through its
        // own registration id or, via Sub_Reg_Links, through its submission id.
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
                where lower(sets.name) like '%%%1$s%%' or lower(inserts.name) like '%%%1$s%%' or lower(inserts.primary_material_id) = '%2$s'
                order by setId, setName, insertResult.insertId
                """.formatted(escapeLiteral(searchTerm), escapeLiteral(materialId));
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
     * again: O'Brien becomes O\'Brien. Null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
