/*
 * Turns a query into a flat search request: a collection of terms, an operator joining them, and
 * whether subfolders are searched. create rejects browse queries and then dispatches on the
 * query's class. A basic query becomes one name-contains term and a single advanced term becomes
 * one term. A compound query becomes one term per child, with each advanced term checked against
 * the SearchValidator through SearchTerm.fromAdvancedTerm. Unsupported shapes throw before any
 * request is built.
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

/**
 * Models a request to search for documents, built from a {@link Query} validated against a {@link SearchValidator}.
 */
public class SearchRequest {
    private final CompoundSearchQuery.Operator operator;
    /**
     * Stored as passed. The factory methods supply either an immutable single-element List.of or a
     * fresh ArrayList.
     */
    private final Collection<SearchTerm> terms;
    private final boolean includeSubfolders;

    public SearchRequest(Collection<SearchTerm> terms, CompoundSearchQuery.Operator operator, boolean includeSubfolders) {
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

    /**
     * Validate the {@link Query} against the {@link SearchValidator}
     * @param query query to validate
     * @param validator the search validator that tells us what we can handle
     * @return a valid search request
     * @throws com.nordedex.plugins.cloud.client.exceptions.SearchRequestException if the query is invalid
     */
    public static SearchRequest create(Query query, SearchValidator validator) throws SearchRequestException {
        // Checked first, so a browse query is rejected whatever its class.
        if (query.isBrowse()) {
            throw new UnsupportedSearchException(
                "Cannot create SearchRequest from a browse query!",
                UnsupportedSearchException.UnsupportedType.UNKNOWN,
                null, null
            );
        } else if (query instanceof BasicSearchQuery) {
            return fromBasic((BasicSearchQuery)query, validator);
        } else if (query instanceof AdvancedSearchQueryTerm) {
            return fromTerm((AdvancedSearchQueryTerm)query, validator);
        } else if (query instanceof CompoundSearchQuery) {
            final CompoundSearchQuery compoundSearchQuery = (CompoundSearchQuery)query;
            return fromCompound(compoundSearchQuery, validator);
        } else {
            // Reached for any other Query subtype, and thrown as the general
            // SearchRequestException rather than UnsupportedSearchException.
            throw new SearchRequestException("Unknown search query type '" + query.toString() + "'");
        }
    }

    private static SearchRequest fromCompound(CompoundSearchQuery query, SearchValidator validator) throws SearchRequestException {
        final Collection<SearchTerm> terms = new ArrayList<>();
        // Children are converted in order, and the first unsupported child aborts the whole
        // request; a nested CompoundSearchQuery or a BasicSearchQuery child counts as unsupported.
        // A compound query with no children yields a request with no terms.
        for (Query queryChild : query.getChildren()) {
            if (queryChild instanceof AdvancedSearchQueryTerm) {
                final AdvancedSearchQueryTerm advancedChild = (AdvancedSearchQueryTerm)queryChild;
                terms.add(SearchTerm.fromAdvancedTerm(advancedChild, validator));
            } else {
                // compound queries can only contain AdvancedSearchQueryTerm children
                throw new UnsupportedSearchException(
                    "Unsupported compound query - only 'AdvancedSearchQueryTerm' children are supported, but found a '" + queryChild.toString() + "'",
                    UnsupportedSearchException.UnsupportedType.UNKNOWN,
                    null, null
                );
            }
        }

        // The compound query's own operator is kept, so only compound queries can produce an
        // operator other than OR.
        return new SearchRequest(terms, query.getOperator(), includesSubfolders(query));
    }

    private static SearchRequest fromBasic(BasicSearchQuery query, SearchValidator validator) throws SearchRequestException {
        final Object searchTypeOption = query.getExtendedOptionValue("searchType");
        // A missing searchType option defaults to Name. Any other value, compared by its toString
        // form, is rejected with that type attached to the exception.
        String type = (searchTypeOption == null) ? "Name" : searchTypeOption.toString();
        if (!"Name".equals(type)) {
            // no other types/relationships are currently supported
            throw new UnsupportedSearchException(
                "Unsupported basic search - only 'Name' searching is supported",
                UnsupportedSearchException.UnsupportedType.BASIC_SEARCH_TYPE,
                type,
                null
            );
        }
        // The operator is fixed to OR because there is only one term to join.
        return new SearchRequest(
            List.of(SearchTerm.fromBasicQuery(query)),
            CompoundSearchQuery.Operator.OR,
            includesSubfolders(query)
        );
    }

    private static SearchRequest fromTerm(AdvancedSearchQueryTerm term, SearchValidator validator) throws SearchRequestException {
        // Checks of the value count, field type and condition happen inside fromAdvancedTerm,
        // which throws on the first failure.
        final SearchTerm searchTerm = SearchTerm.fromAdvancedTerm(term, validator);
        return new SearchRequest(
            List.of(searchTerm),
            CompoundSearchQuery.Operator.OR,
            includesSubfolders(term));
    }

    private static boolean includesSubfolders(Query query) {
        // An absent option means subfolders are included. When the option is present, only
        // Boolean.TRUE counts, so Boolean.FALSE or even the string "true" excludes them.
        if (query.getExtendedOptionValue("includeSubfolders") == null) {
            return true;
        }
        return Boolean.TRUE.equals(query.getExtendedOptionValue("includeSubfolders"));
    }
}
