/*
 * Shared SQL assembly for the search query builders: subclasses supply buildCondition and
 * getTableName, and buildSelectSql combines them with folder and URN filters into a query
 * returning urn and folder_id from annotated_document. All bind values go into one params list, so
 * the call order, condition first and filters second, must match the order of placeholders in the
 * final text. It also provides the per-word LIKE chain and value sorting that subclasses reuse.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseQueryBuilder implements QueryBuilder {

    protected static final String LIKE_OPERATOR = " LIKE ";
    protected static final String NOT_LIKE_OPERATOR = " NOT LIKE ";

    /**
     * Joins annotated_document to the subclass's table under alias T, and the condition is built
     * against that same alias.
     */
    protected String buildJoinClause(List<Object> params) throws DatabaseServiceException {
        StringBuilder sb = new StringBuilder();

        String joinCondition = buildCondition(params, "T");
        // negative conditions are evaluated in a subquery before joining
        if(joinCondition.contains(" NOT IN ")) {
            // The inner select keeps the distinct document ids of rows in T that pass the NOT IN
            // test, and the outer join attaches them to annotated_document.
            sb.append("annotated_document").append(" INNER JOIN ").append(" (select distinct annotated_document_id from ").append(getTableName());
            sb.append(" T ").append(" WHERE ").append(joinCondition).append(") T ");
            sb.append(" ON ").append("annotated_document").append(".id = ").append("T.").append("annotated_document_id");
        }
        else {
            // For positive conditions, the condition sits in the ON clause beside the id match, so
            // a document yields one joined row per matching value row.
            sb.append("annotated_document").append(" INNER JOIN ").append(getTableName()).append(" T ");
            sb.append(" ON ").append(joinCondition).append(" AND ").append("annotated_document").append(".id = ").append("T.").append("annotated_document_id");
        }
        return sb.toString();
    }

    @Override
    public String buildSelectSql(List<Object> params, boolean directTable, List<Integer> folderIds, URN[] exclusions) throws DatabaseServiceException {
        StringBuilder selectAndFrom = new StringBuilder("SELECT urn, folder_id FROM ");
        // With directTable, no condition is built and no condition params are added, so only the
        // folder and exclusion filters apply.
        if(directTable) {
            selectAndFrom.append(" ").append("annotated_document").append(" ");
        }
        else {
            selectAndFrom.append(" (").append(buildJoinClause(params)).append(") ");
        }
        // Called after the join clause is built, so folder ids and URNs land in params after the
        // condition's values.
        selectAndFrom.append(buildFilterClause(params, folderIds, exclusions));
        return selectAndFrom.toString();
    }

    protected String buildFilterClause(List<Object> params, List<Integer> folders, URN[] exclusions) {
        StringBuilder builder = new StringBuilder();
        // With no folders, no WHERE is written; otherwise each folder id is added to params in
        // list order to fill the placeholders.
        if(folders.size() > 0) {
            builder.append(" WHERE folder_id IN (");
            String interpolatedFolderIds = StringUtilities.join(",", Utils.repeat("?", folders.size()));
            builder.append(interpolatedFolderIds).append(") ");
            params.addAll(folders);
        }
        if(exclusions.length > 0) {
            builder.append(" AND urn NOT IN (");
            builder.append(StringUtilities.join(",", Utils.repeat("?", exclusions.length)));
            builder.append(") ");
            // URNs are bound as strings, one per placeholder, in array order.
            for(URN urn : exclusions) {
                params.add(urn.toString());
            }
        }
        return builder.toString();
    }

    /**
     * Splits searchText on single whitespace characters and ANDs one pattern per word, so "foo
     * bar" yields value LIKE ? AND value LIKE ? with params %FOO% and %BAR%. Two adjacent spaces
     * give an empty word whose pattern %% matches any value. The field-code test is left out when
     * the code is that of DocumentField.ALL, so the words may match any field.
     */
    protected String buildLikeClause(String searchText, String documentFieldCode, boolean hasPercentageAppended, List<Object> params, String alias) {
        String[] words = searchText.split("\\s");
        String condition = "";
        if(!DocumentField.ALL.getCode().equals(documentFieldCode)) {
            condition = alias + ".search_field_code = '"+ documentFieldCode +"' AND ";
        }
        boolean firstTime = true;
        for(String word : words) {
            if(firstTime) {
                firstTime = false;
            }
            else {
                condition += "AND ";
            }
            // hasPercentageAppended selects LIKE when true and NOT LIKE when false; the % wrapping
            // is added either way.
            condition += alias + ".value" + (hasPercentageAppended ? LIKE_OPERATOR : NOT_LIKE_OPERATOR) + "? ";
            params.add("%" + word.toUpperCase() + "%");
        }
        return condition;
    }

    /**
     * Returns a new sorted list when every element is Comparable, as range bounds need. If any
     * element is not, the elements come back in input order as a fixed-size list backed by the
     * array.
     */
    protected List<Object> toSortedList(Object[] input) {
        List<Comparable> objects = new LinkedList<Comparable>();
        boolean allComparable = true;
        for(Object o : input) {
            if(!(o instanceof Comparable)) {
                allComparable = false;
                break;
            }
            else {
                objects.add((Comparable) o);
            }
        }
        if(allComparable) {
            Collections.sort(objects);
            return new ArrayList<Object>(objects);
        }
        return Arrays.asList(input);
    }
}
