/*
 * Ranks how well a query matches a result. compute() normalizes the query, splits it on spaces,
 * scores each query word against the result's words, and records running totals. It doubles the
 * score when the result text appears as a whole word in the query, then converts the score to a
 * percentage of the maximum. compareScores orders higher percent first, then higher running
 * totals, then shorter arrays.
 */
package com.nordedex.iseek.application.globalSearch;

import java.util.Arrays;

final class MatchScore implements Comparable {

    /**
     * The tiers evaluate to exact at the same position 7, exact elsewhere 6, prefix 5, suffix 2,
     * contains 1 and none 0.
     */
    private static final int MATCH_EXACT_POSITION = 3 + 4;
    private static final int MATCH_EXACT = 6;
    private static final int MATCH_PREFIX = 2 + 3;
    private static final int MATCH_SUFFIX = 2 - 0;
    private static final int MATCH_CONTAINS = 2 - 1;
    private static final int MATCH_NONE = 2 - 2;
    private static final int MAX_WORD_SCORE = MATCH_EXACT_POSITION;

    private final int percent;
    /**
     * Each entry holds the cumulative score up to that query word, not that word's own score.
     */
    private final int[] wordScores;

    MatchScore(int percent, int[] wordScores) {
        this.percent = percent;
        this.wordScores = wordScores;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof MatchScore)) return false;
        MatchScore other = (MatchScore)obj;
        return this.percent == other.percent && Arrays.equals(this.wordScores, other.wordScores);
    }

    @Override
    public int hashCode() {
        return 17 * percent + Arrays.hashCode(wordScores);
    }

    /**
     * A negative result means this score ranks first. For example, 80 percent against 60 returns
     * -20.
     */
    public int compareScores(final MatchScore other) {
        int p = other.percent - percent;
        if (Math.abs(p) > 0) {
            return p;
        } else {
            for (int i = 0; i < Math.min(wordScores.length, other.wordScores.length); i++) {
                int t = wordScores[i];
                int u = other.wordScores[i];
                p = u - t;
                if(Math.abs(p) > 0) {
                    return p;
                }
            }
        }
        // When every shared total is equal, the score with fewer query words sorts first.
        return wordScores.length - other.wordScores.length;
    }

    static MatchScore compute(String text, String[] words, String query) {
        query = GlobalSearchManager2.normalizeQuery(query);
        String[] queryWords = query.split(" ");
        // Each word can earn at most 7, and a whole-word match doubles the total. With two query
        // words the maximum is 28: both exact in position gives 14, which is 50 percent, or 100
        // percent once doubled.
        int maxScore = queryWords.length * MAX_WORD_SCORE * 2;
        int score = 0;
        int[] wordScores = new int[queryWords.length];
        for(int i = 0; i < queryWords.length; i++) {
            score = score + wordScore(words, queryWords[i], i);
            wordScores[i] = score;
        }
        if(isWholeWord(query, text)) {
            score *= 2;
        }
        int percent = Math.round((float)score / (float)maxScore * 100.0f);
        return new MatchScore(percent, wordScores);
    }

    /**
     * Tests whether the query word equals, begins with, ends with or contains each result word;
     * for example, query word "align" against result word "al" scores prefix. An exact match at
     * the same index, or at a later index, returns at once. Otherwise the tier of the last
     * matching result word is kept, so a later prefix match can overwrite an earlier exact one.
     */
    private static int wordScore(String[] words, String value, int wordIndex) {
        int score = MATCH_NONE;
        for (int index = 0; index < words.length; index++) {
            String word = words[index];
            if (value.equals(word) && index == wordIndex) {
                return MATCH_EXACT_POSITION;
            } else if (value.equals(word)) {
                score = MATCH_EXACT;
                if (index > wordIndex) {
                    return score;
                }
            } else if (value.startsWith(word)) {
                score = MATCH_PREFIX;
            } else if (value.endsWith(word)) {
                score = MATCH_SUFFIX;
            } else if (value.contains(word)) {
                score = MATCH_CONTAINS;
            }
        }
        return score;
    }

    // True if text occurs in the query bounded by spaces or the query's ends.
    private static boolean isWholeWord(String query, String text) {
        if(query.isEmpty() || text.isEmpty()) return false;
        // Only the first occurrence is tested. For example, query "xabc abc" with text "abc" finds
        // index 1, preceded by 'x', and returns false.
        if (query.contains(text)) {
            int s = query.indexOf(text);
            int e = s + text.length() - 1;
            boolean q1, q2 = false;
            if (s == 0) {
                q1 = true;
            } else {
                q1 = query.charAt(s - 1) == ' ';
            }
            if (e == query.length() - 1) {
                q2 = true;
            } else {
                q2 = query.charAt(e + 1) == ' ';
            }
            return q1 && q2;
        }
        return false;
    }

    @Override
    public int compareTo(Object o1) {
        // Passing anything other than a MatchScore throws ClassCastException.
        return compareScores((MatchScore) o1);
    }
}
