/*
 * Pairs a name with a similarity score so that names can be ordered by decreasing similarity, with
 * ties broken alphabetically. Equality and hashing use both fields, so the same name at two
 * different scores counts as two distinct entries. uniqueSortedNames sorts such entries and keeps
 * only the first, highest-scoring occurrence of each name.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class NamedSimilarity implements Comparable<NamedSimilarity> {
    final String name;
    final double similarity;

    NamedSimilarity(String name, double similarity) {
        this.name = name;
        this.similarity = similarity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NamedSimilarity that = (NamedSimilarity) o;

        if (Double.compare(that.similarity, similarity) != 0) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        result = name != null ? name.hashCode() : 0;
        // Positive zero maps to zero bits here, while negative zero takes the doubleToLongBits
        // path; this matches equals, where Double.compare treats the two zeros as different.
        temp = similarity != +0.0d ? Double.doubleToLongBits(similarity) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public int compareTo(NamedSimilarity o) {
        // Subtracts in reverse order so that higher similarity sorts first. For example, this=0.9
        // and o=0.8 give -0.1, and the method returns -1.
        double compare = o.similarity - similarity;
        if (compare == 0) {
            return name.compareTo(o.name);
        } else {
            return compare > 0 ? 1 : -1;
        }
    }

    public String getName() {
        return name;
    }

    public static List<String> uniqueSortedNames(Set<NamedSimilarity> similarities) {
        List<NamedSimilarity> namedSimilarityList = new ArrayList<NamedSimilarity>(similarities);
        GeneralUtilities.sort(namedSimilarityList);
        // The insertion-ordered set keeps the sorted order and drops later repeats, so a name seen
        // at 0.9 and at 0.7 appears once, in the 0.9 position.
        Set<String> names = new LinkedHashSet<String>();
        for (NamedSimilarity similarity : namedSimilarityList) {
            names.add(similarity.getName());
        }
        List<String> result = new ArrayList<String>(names);
        return result;
    }
}
