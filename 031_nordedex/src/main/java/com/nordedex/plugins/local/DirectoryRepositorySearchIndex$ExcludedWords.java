/*
 * Finds which words of a query occur in a given word list. It walks basic text queries, advanced
 * terms and compound queries recursively, and unions the matches. The set is computed once in the
 * constructor and read through getExcludedWords. The constructor sorts the supplied array in place
 * so that Arrays.binarySearch works, which reorders the caller's array. Matching is exact and
 * case-sensitive.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class DirectoryRepositorySearchIndex$ExcludedWords {
    private String[] words;

    public Set getExcludedWords() {
        return excludedWords;
    }

    private Set excludedWords;

    public final DirectoryRepositorySearchIndex searchIndex;

    public DirectoryRepositorySearchIndex$ExcludedWords(DirectoryRepositorySearchIndex oSearchIndex, Query query, String[] words) {
        this.searchIndex = oSearchIndex;
        this.words = words;
        Arrays.sort(this.words);
        excludedWords = findExcluded(query);
    }

    private Set findInBasicQuery(BasicSearchQuery q) {
        Set result = new HashSet();
        String text = q.getSearchText();
        // Splits on spaces and double quotes, so a quoted phrase "foo bar" is checked as foo and
        // bar separately.
        StringTokenizer tok = new StringTokenizer(text, "\" ");
        while (tok.hasMoreTokens()) {
            String wordFromQuery = tok.nextToken();
            if (Arrays.binarySearch(words, wordFromQuery) >= 0) {
                result.add(wordFromQuery);
            }
        }
        return result;
    }

    private Set findInTerm(AdvancedSearchQueryTerm term) {
        Object[] values = term.getValues();
        Set result = new HashSet();
        for (Object value : values) {
            if (value instanceof String) {
                // Only String values are checked; other value types are ignored.
                if (Arrays.binarySearch(words, value) >= 0) {
                    result.add((String) value);
                }
            }
        }
        return result;
    }

    private Set findInCompound(CompoundSearchQuery compoundQuery) {
        Set result = new HashSet();
        for (Query subQuery : compoundQuery.getChildren()) {
            result.addAll(findExcluded(subQuery));
        }
        return result;
    }

    private Set findExcluded(Query query) {
        if (query instanceof AdvancedSearchQueryTerm) {
            return findInTerm((AdvancedSearchQueryTerm) query);
        }
        if (query instanceof BasicSearchQuery) {
            return findInBasicQuery((BasicSearchQuery) query);
        }

        // Any query that is neither a term nor a basic query is cast to CompoundSearchQuery; any
        // other kind throws ClassCastException.
        return findInCompound((CompoundSearchQuery) query);
    }

}
