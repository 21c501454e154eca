package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Finds and removes the "document type is (not) Alias" condition of a search query, so a search
 * service can apply it itself as a filter on the results.
 */
public class AliasSearchUtilities {

    /**
     * @return true if the query is, or (joined with the given operator) contains, a document type
     * condition of the given kind naming alias documents
     */
    public static boolean hasAliasCondition(Query query, CompoundSearchQuery.Operator operator, Condition condition) {
        if (isAliasCondition(query, condition)) {
            return true;
        }
        if (query instanceof CompoundSearchQuery && ((CompoundSearchQuery) query).getOperator() == operator) {
            for (Query child : ((CompoundSearchQuery) query).getChildren()) {
                if (isAliasCondition(child, condition)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the query without its alias conditions: a browse query if nothing else is left
     */
    public static Query removeAliasCondition(Query query) {
        if (isAliasCondition(query, null)) {
            return Query.Factory.createBrowseQuery();
        }
        if (!(query instanceof CompoundSearchQuery)) {
            return query;
        }
        CompoundSearchQuery compound = (CompoundSearchQuery) query;
        List<Query> remaining = new ArrayList<Query>();
        for (Query child : compound.getChildren()) {
            if (!isAliasCondition(child, null)) {
                remaining.add(child);
            }
        }
        if (remaining.size() == compound.getChildren().size()) {
            return query;
        }
        if (remaining.isEmpty()) {
            return Query.Factory.createBrowseQuery();
        }
        if (remaining.size() == 1) {
            return remaining.get(0);
        }
        Query[] children = remaining.toArray(new Query[0]);
        if (compound.getOperator() == CompoundSearchQuery.Operator.OR) {
            return Query.Factory.createOrQuery(children, new HashMap<String, Object>());
        }
        return Query.Factory.createAndQuery(children, new HashMap<String, Object>());
    }

    /**
     * @param condition the condition required, or null for any
     */
    private static boolean isAliasCondition(Query query, Condition condition) {
        if (!(query instanceof AdvancedSearchQueryTerm)) {
            return false;
        }
        AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
        if (!DocumentType.DOCUMENT_TYPE_FIELD.getCode().equals(term.getField().getCode())) {
            return false;
        }
        if (condition != null && term.getCondition() != condition) {
            return false;
        }
        for (Object value : term.getValues()) {
            if (DocumentType.ALIAS_DOCUMENT_TYPE.humanReadableName.equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }
}
