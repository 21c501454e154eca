package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.URN;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompoundQuerySql extends BaseQueryBuilder {


    private CompoundSearchQuery compoundQuery;

    public CompoundQuerySql(CompoundSearchQuery query) throws DatabaseServiceException {
        compoundQuery=query;
    }

    @Override
    public String buildCondition(List<Object> parameters, String availableColumns) throws DatabaseServiceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTableName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String buildSelectSql(List<Object> parameters, boolean countFound, List<Integer> folderIds, URN[] keys) throws DatabaseServiceException {
        List<List<Query>> products = new ArrayList<List<Query>>();

        // AND distributes over the children's OR groups: (A or B) and (C or D) becomes four AND
        // lists, each run as its own joined select.
        if(compoundQuery.getOperator().equals(CompoundSearchQuery.Operator.AND)){
            // compound or combinations, (A or B) and (C or D), need to be expanded to get the right sql.
            // i.e. A and C, A and D, B and C, B and D. A join for each pairing that returns overlapping IDs
            // [A, B] x [C, D] <<< We want the pairwise cross product of these lists of ANDed terms
            for (Query child : this.compoundQuery.getChildren()) {
                List<List<Query>> currentQueries = expandConjunctions(child);

                // The first child seeds the products; an AND with no children leaves products
                // empty and yields an empty SQL string.
                if (products.size()==0){
                    products.addAll(currentQueries);
                } else {
                    // we want the cross product of products and currentQueries
                    List<List<Query>> newProducts = new ArrayList<List<Query>>();
                    for (List<Query> existingList : products) {
                        for (List<Query> appendingList : currentQueries) {
                            List<Query> existingAppended = new ArrayList<Query>();
                            existingAppended.addAll(existingList);
                            existingAppended.addAll(appendingList);
                            newProducts.add(existingAppended);
                        }
                    }
                    products=newProducts;
                }

            }
        } else {
            // compound OR combinations, (A and B) or C or D, can be expanded to get the right sql.
            // i.e. [A and B], [C], [D] A join for each of list. these lists are 'or'ed together
            for (Query child : this.compoundQuery.getChildren()) {
                // For OR every conjunction from every child becomes a separate select joined by
                // UNION.
                products.addAll(expandConjunctions(child));
            }
        }

        StringBuilder fullQry = new StringBuilder();
        for (List<Query> andList : products) {
            StringBuilder urnQry = new StringBuilder("SELECT urn, folder_id FROM ( ");
            urnQry.append(buildJoins(andList, parameters));
            urnQry.append(" ) ").append(buildFilterClause(parameters, folderIds, keys));
            //append UNION to the query if needed
            if (fullQry.toString().isEmpty()){
                fullQry.append(urnQry);
            } else {
                fullQry.append(" union ").append(urnQry);
            }
        }

        return fullQry.toString();
    }

    /**
     * Joins the annotated document table with one table per ANDed query.
     */
    protected String buildJoins(List<Query> andList, List<Object> parameters) throws DatabaseServiceException{

        StringBuilder fullQry = new StringBuilder();
        
        fullQry.append(" ").append("annotated_document").append(" ");
        int i=1;
        for (Query child : andList) {
            // Aliases T1, T2 and so on are unique within one join list so each table's condition
            // refers to its own rows.
            String shortForm = "T" + i++;

            QueryBuilder currentResult = SearchQueryFactory.create(child);
            fullQry.append(" INNER JOIN ").append(currentResult.getTableName());
            fullQry.append(" ").append(shortForm).append(" on ").append(currentResult.buildCondition(parameters,shortForm));
            // should always be part of the join - otherwise you get a cross join
            fullQry.append(" AND annotated_document.id = ").append(shortForm);
            fullQry.append(".annotated_document_id ");
        }

        return fullQry.toString();
    }

    /**
     * converts (A and B) to [[A,B]], (A or B) to [[A], [B]]
     * A to [[A]]
     * @param toExpand which compound query we're trying to expand
     * @return Queries in the form of ands and ors
     */
    private List<List<Query>> expandConjunctions(Query toExpand){
        List<List<Query>> allValues = new ArrayList<List<Query>>();
         // Only one level is flattened; nested compounds inside a child are kept as single
         // queries.
         if (toExpand instanceof CompoundSearchQuery){
            CompoundSearchQuery child = (CompoundSearchQuery) toExpand;
            if (child.getOperator().equals(CompoundSearchQuery.Operator.AND)){
                 List<Query> qs = new ArrayList<Query>();
                 for (Query query : child.getChildren()) {
                     qs.add(query);
                 }
                 allValues.add(qs);
             } else {

                 for (Query query : child.getChildren()) {
                     allValues.add(Collections.singletonList(query));
                 }
             }
        } else {
            allValues.add(Collections.singletonList(toExpand));
        }

        return allValues;

    }

}
