/*
 * Finds, by depth-first backtracking, a column for each row of a square boolean matrix so every
 * chosen cell is true and no column repeats; returns null if none exists and an empty array for a
 * 0x0 matrix. Example: {{T,T},{T,F}} tries row 0 at column 0, fails on row 1, then yields {1,0}.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Matches NxN boolean matrix with a permutation that puts a match on every diagonal entry.
 */
class PermutationMatcher {

    public static int[] findPermutation(boolean[][] matches) {
        int n = matches.length;
        for (int i = 0; i < matches.length; i++) {
            if (matches[i].length != n) throw new IllegalArgumentException("Expected a square matrix but length=" + n + " and matrix[" + i + "].length=" + matches[i].length);
        }
        int[] permutation = new int[n];
        if (assignRow(matches, permutation, 0)) return permutation;
        return null;
    }

    private static boolean isValueUsed(int[] permutation, int up_to, int value) {
        for (int i=0; i < up_to; i++) {
            if (permutation[i] == value) return true;
        }
        return false;
    }

    private static boolean assignRow(boolean[][] matches, int[] permutation, int row) {
        if (row == permutation.length) return true;
        for (int col = 0; col < permutation.length; col++) {
            if (!matches[row][col]) continue;
            // Checks only rows already assigned, since later entries may hold values left from
            // abandoned tries.
            if (isValueUsed(permutation, row, col)) continue;
            permutation[row] = col;
            if (assignRow(matches, permutation, row+1)) return true;
        }
        return false;
    }

}
