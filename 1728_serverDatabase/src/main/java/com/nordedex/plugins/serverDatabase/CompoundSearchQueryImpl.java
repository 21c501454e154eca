/*
 * Turns a compound AND/OR query into SQL by flattening it into rows of plain terms and emitting
 * one SELECT per row, joined with UNION. toSql runs expandGroups on each child and combines the
 * resulting rows. It then hands each row to buildJoins, which chains one INNER JOIN per term onto
 * annotated_document. Placeholder arguments are appended to the caller's list in the same order
 * the SQL text is built, so that list belongs to exactly the returned string. Only one level of
 * nesting is flattened; a compound grandchild reaches SearchTermFactory whole.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompoundSearchQueryImpl extends BaseSearchQuery {

    /**
     * Its operator chooses between the cross-product branch and the plain-collection branch in
     * toSql.
     */
    private CompoundSearchQuery query;

    public CompoundSearchQueryImpl(CompoundSearchQuery query) throws DatabaseServiceException {
        this.query = query;
    }


    /**
     * Compound queries are rendered only through toSql, never as a single aliased join term.
     */
    @Override
    public String toSqlWithAlias(List<Object> preparedStatementArguments, String alias) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDescription() {
        throw new UnsupportedOperationException();             
    }

    @Override
    public String toSql(List<Object> preparedStatementArguments, boolean standaloneQuery, List<Integer> databasePks, URN[] folderUrns) throws DatabaseServiceException {
        // Each row is a list of terms that are joined together; the rows are combined with union.
        // AND builds the cross product of the children's rows, OR just collects them.
        List<List<Query>> multiRowSearches = new ArrayList<List<Query>>();
        // Example: children A and (B OR C) expand to [[A]] and [[B],[C]], giving rows
        // [[A,B],[A,C]], which become two unioned SELECTs.
        if (query.getOperator().equals(CompoundSearchQuery.Operator.AND)) {
            List<List<Query>> expanded = new ArrayList<List<Query>>();
            for (Query child : query.getChildren()) {
                List<List<Query>> childExpanded = expandGroups(child);
                // The first child's rows seed the product; later children multiply the row count,
                // so 2 rows against 3 rows gives 6.
                if (expanded.size() == 0) {
                    expanded.addAll(childExpanded);
                } else {
                    List<List<Query>> newlyExpanded = new ArrayList<List<Query>>();
                    for (List<Query> childRow : expanded) {
                        for (List<Query> existRow: childExpanded) {
                            // A fresh list per combination keeps one prefix row from being shared
                            // and mutated across several results.
                            List<Query> copyOfChildRow = new ArrayList<Query>();
                            copyOfChildRow.addAll(childRow);
                            copyOfChildRow.addAll(existRow);
                            newlyExpanded.add(copyOfChildRow);
                        }
                    }
                    expanded = newlyExpanded;
                }
            }
            multiRowSearches.addAll(expanded);
        } else {
            for (Query child : query.getChildren()) {
                List<List<Query>> childExpanded = expandGroups(child);
                multiRowSearches.addAll(childExpanded);
            }
        }

        StringBuilder sb = new StringBuilder();
        // The filter clause is built once per row, so its arguments are appended again for each
        // SELECT, keeping them in step with the placeholders.
        for (List<Query> rowSearch : multiRowSearches) {
            StringBuilder soloSearch = new StringBuilder();
            soloSearch.append("SELECT urn, folder_id FROM ( ");
            String joins = buildJoins(rowSearch, preparedStatementArguments);
            soloSearch.append(joins).append(" ) ");
            soloSearch.append(buildFilterClause(preparedStatementArguments, databasePks, folderUrns));
            // The empty check keeps "union" off the first SELECT; with no rows at all the result
            // is an empty string.
            if (sb.toString().isEmpty()) {
                sb.append(soloSearch);
            }
            else {
                sb.append(" union ").append(soloSearch);
            }
        }
        return sb.toString();
    }


    /**
     * Every term's ON clause also ties it to annotated_document.id, so a row only matches
     * documents that satisfy all of its terms at once.
     */
    protected String buildJoins(List<Query> rowSearch, List<Object> preparedStatementArguments) throws DatabaseServiceException {
        StringBuilder sb = new StringBuilder();
        sb.append(" ").append("annotated_document").append(" ");
        int i = 1;
        for (Query child : rowSearch) {
            // Aliases restart at T1 for each row; that is fine because each row is its own
            // subquery.
            String alias = "T" + i++;
            SearchQueryImpl search = SearchTermFactory.createSearchTerm(child);
            // toSqlWithAlias adds its arguments while this string is being built, so argument
            // order follows term order.
            sb.append(" INNER JOIN ").append(search.getDescription()).append(" ").append(alias).append(" on ").append(search.toSqlWithAlias(preparedStatementArguments, alias))
                    .append(" AND annotated_document.id = ").append(alias).append(".annotated_document_id ");
        }
        return sb.toString();
    }

    /**
     * An AND compound becomes one row holding all of its children, an OR compound becomes one
     * single-term row per child, and a plain term becomes one single-term row.
     */
    private List<List<Query>> expandGroups(Query query) {
        List<List<Query>> toReturn = new ArrayList<>();

        if(query instanceof  CompoundSearchQuery) {
            CompoundSearchQuery csq = (CompoundSearchQuery) query;
            if (csq.getOperator().equals(CompoundSearchQuery.Operator.AND)) {
                List<Query> expanded = new ArrayList<>();
                for (Query child : csq.getChildren()) {
                    expanded.add(child);
                }
                toReturn.add(expanded);
            } else {
                for (Query child : csq.getChildren()) {
                    toReturn.add(Collections.singletonList(child));
                }
            }
        } else {
            toReturn.add(Collections.singletonList(query));
        }

        return toReturn;
    }
}
