/*
 * Turns a platform search Query into a flat request: a list of terms, the operator joining them,
 * and whether subfolders are included. create dispatches on the query's runtime type and refuses
 * browse queries and unknown types with an exception. Basic queries must be name searches and
 * compound queries may hold only advanced terms, so a request never nests. Single-term requests
 * from basic or advanced queries are given OR.
 */
package com.nordedex.plugins.cloud.workspace.search;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.plugins.cloud.client.exceptions.SearchRequestException;
import com.nordedex.plugins.cloud.client.exceptions.UnsupportedSearchException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchRequest {
    // All the terms to search for
    private final Collection<SearchTerm> terms;

    // How to combine the terms above
    private final CompoundSearchQuery.Operator operator;

    /**
     * Taken from the query's includeSubfolders option; true when that option is absent.
     */
    private final boolean includeSubfolders;

    private SearchRequest(Collection<SearchTerm> terms, CompoundSearchQuery.Operator op, boolean includeSubfolders) {
        this.terms = terms;
        this.operator = op;
        this.includeSubfolders = includeSubfolders;
    }

    public CompoundSearchQuery.Operator getOperator() {
        return operator;
    }

    public Collection<SearchTerm> getTerms() {
        return terms;
    }

    public boolean isIncludeSubfolders() {
        return includeSubfolders;
    }

    public static SearchRequest create(Query query, SearchContext context) throws SearchRequestException {
        // Checked before the type tests, so a browse query is refused even when its type is
        // otherwise supported.
        if (query.isBrowse()) {
            throw new UnsupportedSearchException("Cannot create SearchRequest from a browse query!", UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
        } else if (query instanceof BasicSearchQuery) {
            return fromBasic((BasicSearchQuery) query, context);
        } else if (query instanceof AdvancedSearchQueryTerm) {
            return fromAdvanced((AdvancedSearchQueryTerm) query, context);
        } else if (query instanceof CompoundSearchQuery) {
            return fromCompound((CompoundSearchQuery) query, context);
        } else {
            throw new SearchRequestException("Unknown search query type '" + query.toString() + "'");
        }
    }

    private static SearchRequest fromCompound(CompoundSearchQuery query, SearchContext context) throws SearchRequestException {
        List<SearchTerm> terms = new ArrayList<>();
        // The first child that is not an advanced term aborts the whole request, so no partial
        // term list is returned.
        for (Query queryPart : query.getChildren()) {
            if (queryPart instanceof AdvancedSearchQueryTerm) {
                terms.add(SearchTerm.fromAdvancedTerm((AdvancedSearchQueryTerm) queryPart, context));
            } else {
                throw new UnsupportedSearchException("Unsupported compound query - only 'AdvancedSearchQueryTerm'" +
                        " children are supported, but found a '" + queryPart.toString() + "'", UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
            }
        }
        // The compound query's own operator is passed through unchanged.
        return new SearchRequest(terms, query.getOperator(), shouldIncludeSubfolders(query));
    }

    private static SearchRequest fromBasic(BasicSearchQuery query, SearchContext context) throws SearchRequestException {
        Object o = query.getExtendedOptionValue("searchType");
        // A missing searchType option counts as a name search, so plain basic queries are
        // accepted.
        if(o == null) {
            o = "Name";
        }
        String searchType = o.toString();
        // Any other searchType value is refused, and its text is handed to the exception for
        // reporting.
        if(!"Name".equals(searchType)) {
            throw new UnsupportedSearchException("Unsupported basic search - only 'Name' searching is supported", UnsupportedSearchException.UnsupportedType.BASIC_SEARCH_TYPE, searchType, null);
        }

        return new SearchRequest(List.of(SearchTerm.fromBasicQuery(query)), CompoundSearchQuery.Operator.OR, shouldIncludeSubfolders(query));
    }

    private static SearchRequest fromAdvanced(AdvancedSearchQueryTerm query, SearchContext context) throws SearchRequestException {
        final SearchTerm term = SearchTerm.fromAdvancedTerm(query, context);
        // The single term is wrapped in an immutable one-element list.
        return new SearchRequest(List.of(term), CompoundSearchQuery.Operator.OR, shouldIncludeSubfolders(query));
    }

    private static boolean shouldIncludeSubfolders(Query query) {
        // Once the option is set, only Boolean.TRUE gives true; FALSE or any other value, even the
        // string "true", gives false.
        if (query.getExtendedOptionValue("includeSubfolders") != null) {
            return Boolean.TRUE.equals(query.getExtendedOptionValue("includeSubfolders"));
        } else {
            return true;
        }
    }
}
