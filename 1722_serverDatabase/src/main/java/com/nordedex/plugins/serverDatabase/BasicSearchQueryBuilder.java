/*
 * Builds the condition for a plain text search: every whitespace-separated word of the search text
 * must appear, upper-cased, in the same value row of any field, looked up in the string
 * search-field table.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;

public class BasicSearchQueryBuilder extends BaseQueryBuilder {

    private BasicSearchQuery query;

    public BasicSearchQueryBuilder(BasicSearchQuery query) {
        this.query = query;
    }

    @Override
    public String buildCondition(List<Object> params, String alias) throws DatabaseServiceException {
        return buildLikeClause(query.getSearchText(), DocumentField.ALL.getCode(), true, params, alias);
    }

    @Override
    public String getTableName() {
        return SearchFieldType.STRING.getTableName();
    }
}
