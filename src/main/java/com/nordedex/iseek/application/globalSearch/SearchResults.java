/*
 * Holds one search's query text, matched items and exhaustive flag; the list is kept as given
 * rather than copied.
 */
package com.nordedex.iseek.application.globalSearch;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

final class SearchResults {
    private final String query;
    private final boolean exhaustive;
    private final List<SearchResultItem> results;

    public SearchResults(String query, List<SearchResultItem> results, boolean exhaustive) {
        this.results = Objects.requireNonNull(results);
        this.query = query;
        this.exhaustive = exhaustive;
    }

    /**
     * Groups items by the order of the given types. FOLDER then DOCUMENT yields every folder
     * before every document, each in list order, and repeating a type repeats its items.
     */
    public List<SearchResultItem> getResultsOfType(SearchResultItemType... types) {
        return Arrays.stream(types)
                .flatMap(type -> results.stream().filter(item -> item.getType() == type))
                .collect(Collectors.toList());
    }

    public String getQuery() {
        return query;
    }

    public List<SearchResultItem> getResults() {
        return results;
    }

    public boolean isExhaustive() {
        return exhaustive;
    }
}
