package com.nordedex.geneious.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jebl.evolution.align.scores.Scores;

/**
 * Finds, in a column of an alignment, the largest group of similar residues: residues of which every pair
 * scores at least the threshold in the score matrix, chosen to cover as many rows as possible.
 */
public class SimilarityGroupFinder {
    private final Scores matrix;
    private final int threshold;

    public SimilarityGroupFinder(Scores matrix, int threshold) {
        this.matrix = matrix;
        this.threshold = threshold;
    }

    /**
     * Builds a group from each residue of the column in turn, adding the other residues in order of their
     * counts whenever they are similar to all residues already in the group, and keeps the group that
     * covers the most rows. Gaps and unknown residues ('-', '?') are never in a group.
     *
     * @return the residues of the group, most common first; "" if the column has no residues
     */
    public String findLargestGroup(CharacterCounts counts) {
        final List<Character> residues = new ArrayList<Character>();
        final List<Integer> residueCounts = new ArrayList<Integer>();
        for (int i = 0; i < counts.getNumUniqueCharacters(); i++) {
            char c = counts.getCharacter(i);
            int count = counts.getCharacterCount(i);
            if (c != '-' && c != '?' && count > 0) {
                residues.add(c);
                residueCounts.add(count);
            }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < residues.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return residueCounts.get(b) - residueCounts.get(a);
            }
        });

        String best = "";
        int bestTotal = -1;
        for (int seed : order) {
            StringBuilder group = new StringBuilder().append(residues.get(seed));
            int total = residueCounts.get(seed);
            for (int candidate : order) {
                if (candidate == seed) {
                    continue;
                }
                char c = residues.get(candidate);
                if (isSimilarToAll(c, group)) {
                    group.append(c);
                    total += residueCounts.get(candidate);
                }
            }
            if (total > bestTotal) {
                bestTotal = total;
                best = group.toString();
            }
        }
        return best;
    }

    private boolean isSimilarToAll(char residue, CharSequence group) {
        for (int i = 0; i < group.length(); i++) {
            char member = group.charAt(i);
            if (matrix.getScore(Character.toUpperCase(residue), Character.toUpperCase(member)) < threshold) {
                return false;
            }
        }
        return true;
    }
}
