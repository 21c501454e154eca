package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Utility class to find a permutation a of boolean matrix
 *
 */
class PermutationFinder {
    /**
     * If a permutation exists, this method will return an array perm where matrix[i][perm[i]] = true for all i.
     * If a permutation does not exist, this method will return null
     */
    public static int[] findPermutation(boolean[][] matrix) {
        // Only square matrices are accepted. An empty matrix gives an empty permutation.
        int length = matrix.length;
        for (int i = 0; i < matrix.length; i++) {
            if(matrix[i].length != length) { // non-square
                throw new IllegalArgumentException("Expected a square matrix but length="+length+" and matrix["+i+"].length="+matrix[i].length);
            }
        }
        
        int[] assignedValues = new int[length];

        boolean success = assign(matrix, assignedValues, 0);
        if (success) {
            return assignedValues;
        } else {
            return null;
        }
    }

    private static boolean containsValue(int[] array, int length, int value) {
        for (int i = 0; i < length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Backtracking search: row currentStage takes the first unused column that is true there, and
     * the search backs up if later rows cannot be completed. In the worst case it takes factorial
     * time in the matrix size.
     */
    private static boolean assign(boolean[][] matrix, int[] assignedValues, int currentStage) {
        if(currentStage == assignedValues.length) {
            return true;
        }

        for (int i = 0; i < assignedValues.length; i++) {
            // Only the first currentStage entries are assigned. Entries beyond them are stale and
            // are not searched.
            if(matrix[currentStage][i] && !containsValue(assignedValues, currentStage, i)) {
                assignedValues[currentStage] = i;

                if (assign(matrix, assignedValues, currentStage+1)) {
                    return true;
                }
            }

        }


        return false;
    }
}
