/*
 * Turns a plugin search query into a flat list of search terms, a combining operator and a
 * subfolder flag. fromQuery picks a converter by query class. Each advanced term goes through
 * SearchTerm and the supplied validator, which may reject it, while a basic query becomes a single
 * name term. Every path reads the subfolder option the same way.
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
    private final Collection<SearchTerm> terms;
    private final CompoundSearchQuery.Operator operator;
    private final boolean includeSubfolders;

    private SearchRequest(Collection<SearchTerm> terms, CompoundSearchQuery.Operator operator, boolean includeSubfolders) {
        this.terms = terms;
        this.operator = operator;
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

    public static SearchRequest fromQuery(Query query, SearchValidator validator) throws SearchRequestException {
        // Browse queries are refused before any type dispatch.
        if (query.isBrowse()) {
            throw new UnsupportedSearchException("Cannot create SearchRequest from a browse query!", UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
        }

        if (query instanceof BasicSearchQuery) {
            return fromBasic((BasicSearchQuery) query, validator);
        }

        if (query instanceof AdvancedSearchQueryTerm) {
            return fromTerm((AdvancedSearchQueryTerm)query, validator);
        }

        if (query instanceof CompoundSearchQuery) {
            return fromCompound((CompoundSearchQuery) query, validator);
        }

        // Reached for any query that is none of the three handled kinds.
        throw new SearchRequestException("Unknown search query type '" + query.toString() + "'");
    }

    private static SearchRequest fromCompound(CompoundSearchQuery query, SearchValidator validator) throws SearchRequestException {
        List<SearchTerm> terms = new ArrayList<>();

        // Only one level is supported: a nested compound child is rejected like any other non-term
        // child, and conversion stops at the first bad child. A compound with no children yields
        // an empty term list.
        for(Query child : query.getChildren()) {
            if(!(child instanceof AdvancedSearchQueryTerm)) {
                throw new UnsupportedSearchException("Unsupported compound query - only 'AdvancedSearchQueryTerm' children are supported, but found a '" + child.toString() + "'", UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
            }

            terms.add(SearchTerm.fromAdvancedQuery((AdvancedSearchQueryTerm) child, validator));
        }

        // Keeps the compound query's own operator for combining its terms.
        return new SearchRequest(terms, query.getOperator(), includesSubfolders(query));
    }

    private static SearchRequest fromBasic(BasicSearchQuery query, SearchValidator validator) throws SearchRequestException {
        // A missing searchType is treated as Name, so only an absent option or the value Name gets
        // past the check below.
        Object type = query.getExtendedOptionValue("searchType");
        if(type == null) {
            type = "Name";
        }

        String typeString = type.toString();

        if(!"Name".equals(typeString)) {
            throw new UnsupportedSearchException("Unsupported basic search - only 'Name' searching is supported", UnsupportedSearchException.UnsupportedType.BASIC_SEARCH_TYPE, typeString, null);
        }

        // A basic query becomes one name-contains term; with a single term the OR operator has no
        // effect.
        return new SearchRequest(List.of(SearchTerm.fromBasicQuery(query)), CompoundSearchQuery.Operator.OR, includesSubfolders(query));
    }

    private static SearchRequest fromTerm(AdvancedSearchQueryTerm term, SearchValidator validator) throws SearchRequestException {
        SearchTerm searchTerm = SearchTerm.fromAdvancedQuery(term, validator);

        return new SearchRequest(List.of(searchTerm), CompoundSearchQuery.Operator.OR, includesSubfolders(term));
    }

    private static boolean includesSubfolders(Query query) {
        // Defaults to true when the option is absent; otherwise only Boolean.TRUE counts, so a
        // String "true" or Boolean.FALSE gives false.
        if(query.getExtendedOptionValue("includeSubfolders") == null) {
            return true;
        }
        return Boolean.TRUE.equals(query.getExtendedOptionValue("includeSubfolders"));
    }
}
