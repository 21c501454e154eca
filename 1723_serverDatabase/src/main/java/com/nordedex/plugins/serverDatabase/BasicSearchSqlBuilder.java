/*
 * Builds the SQL condition for a plain text search, matching the search text as a contains clause
 * against every field in the string-value table.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import java.util.List;

public class BasicSearchSqlBuilder extends SearchClauseBuilder{
    private BasicSearchQuery query;

    public BasicSearchSqlBuilder(BasicSearchQuery query) {
        this.query = query;
    }

    @Override
    public String buildClause(List<Object> placeHolderValues, String tableLabel) {
        // The search text is bound through placeHolderValues rather than written into the SQL.
        return buildContainsClause(query.getSearchText(), DocumentField.ALL.getCode(), true, placeHolderValues, tableLabel);
    }

    @Override
    public String getTableName() {
        return SqlFieldMapping.STRING.getTableName();
    }
}
