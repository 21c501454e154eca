/*
 * Defines a source of Luma search terms; ofTerm wraps one string in a record whose only term is
 * that string.
 */
package com.nordedex.plugins.luma;

import java.util.List;

/**
 * Types that provide search terms for Luma queries.
 */
public interface SearchableType {
    List<String> getSearchTerms();

    static SingleSearchableType ofTerm(String term) {
        return new SingleSearchableType(term);
    }

    record SingleSearchableType(String term) implements SearchableType {
        @Override
        public List<String> getSearchTerms() {
            return List.of(term);
        }
    }
}
