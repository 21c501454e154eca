/*
 * Converts a host search query into a flat request made of search terms, one combining operator
 * and a subfolder flag. fromQuery dispatches on the query's runtime type. A basic query becomes a
 * single name term and a lone advanced term becomes a single term, both under OR. A compound query
 * becomes one term per child, combined with the compound's own operator. Browse queries, compound
 * children that are not advanced terms, non-name basic searches and any other query type are
 * rejected with exceptions. The subfolder flag is read from the query's extended options on every
 * path.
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
    /**
     * Single-term requests built here always carry OR; only compound queries supply another
     * operator.
     */
    private final CompoundSearchQuery.Operator operator;
    private final boolean includeSubfolders;

    public SearchRequest(
            Collection<SearchTerm> terms,
            CompoundSearchQuery.Operator operator,
            boolean includeSubfolders
    ) {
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

    public static SearchRequest fromQuery(Query searchQuery, SearchContext searchContext) throws SearchRequestException {
        if(searchQuery.isBrowse()) {
            // Checked first, so a browse query is rejected before the type dispatch whatever its
            // concrete type.
            throw new UnsupportedSearchException(
                    "Cannot create SearchRequest from a browse query!",
                    UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
        }

        if (searchQuery instanceof BasicSearchQuery) {
            return fromBasicQuery((BasicSearchQuery) searchQuery, searchContext);
        } else if (searchQuery instanceof AdvancedSearchQueryTerm) {
            return fromTerm((AdvancedSearchQueryTerm) searchQuery, searchContext);
        } else if (searchQuery instanceof CompoundSearchQuery) {
            return fromCompoundQuery((CompoundSearchQuery) searchQuery, searchContext);
        }

        // Any Query that is not one of the three handled types ends here, with its toString in the
        // message.
        throw new SearchRequestException("Unknown search query type '" + searchQuery.toString() + "'");
    }

    private static SearchRequest fromCompoundQuery(CompoundSearchQuery compoundSearchQuery, SearchContext searchContext) throws SearchRequestException {
        List<SearchTerm> terms = new ArrayList<>();
        // Nesting is not flattened: a child that is itself compound or basic fails the whole
        // request instead of being skipped.
        for (Query query : compoundSearchQuery.getChildren()) {
            if (!(query instanceof AdvancedSearchQueryTerm)) {
                throw new UnsupportedSearchException(
                        "Unsupported compound query - only 'AdvancedSearchQueryTerm' children are supported, but found a '"
                                + query.toString() + "'",
                        UnsupportedSearchException.UnsupportedType.UNKNOWN, null, null);
            }
            // A failure in SearchTerm.fromQueryTerm propagates at once and discards the terms
            // collected so far.
            terms.add(SearchTerm.fromQueryTerm((AdvancedSearchQueryTerm) query, searchContext));
        }
        // The subfolder flag comes from the compound query's own options, not from its children.
        return new SearchRequest(terms, compoundSearchQuery.getOperator(), includeSubfoldersOf(compoundSearchQuery));
    }

    private static SearchRequest fromBasicQuery(BasicSearchQuery basicSearchQuery, SearchContext searchContext) throws SearchRequestException {
        Object searchTypeObj = basicSearchQuery.getExtendedOptionValue("searchType");
        if (searchTypeObj == null) {
            // No search type given: default to a name search
            searchTypeObj = "Name";
        }
        String searchType = searchTypeObj.toString();
        // The comparison is exact and case-sensitive, so "name" is rejected; the offending value
        // is carried in the exception.
        if (!"Name".equals(searchType)) {
            throw new UnsupportedSearchException(
                    "Unsupported basic search - only 'Name' searching is supported",
                    UnsupportedSearchException.UnsupportedType.BASIC_SEARCH_TYPE, searchType, null);
        }

        // The single name term is built from the basic query alone.
        return new SearchRequest(
                List.of(SearchTerm.fromBasicQuery(basicSearchQuery)),
                CompoundSearchQuery.Operator.OR,
                includeSubfoldersOf(basicSearchQuery));
    }

    private static SearchRequest fromTerm(AdvancedSearchQueryTerm searchQueryTerm, SearchContext searchContext)
            throws SearchRequestException {

        SearchTerm term = SearchTerm.fromQueryTerm(searchQueryTerm, searchContext);

        return new SearchRequest(
                List.of(term),
                CompoundSearchQuery.Operator.OR,
                includeSubfoldersOf(searchQueryTerm));
    }

    private static boolean includeSubfoldersOf(Query searchQuery) {
        // A missing option means true, and otherwise only Boolean.TRUE counts: null gives true,
        // Boolean.FALSE gives false, and the string "true" gives false.
        return searchQuery.getExtendedOptionValue("includeSubfolders") == null
                || Boolean.TRUE.equals(searchQuery.getExtendedOptionValue("includeSubfolders"));
    }
}
