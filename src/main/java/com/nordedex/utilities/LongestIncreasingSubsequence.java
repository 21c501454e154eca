package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculate the longest increasing subsequence of a list
 */
public class LongestIncreasingSubsequence {

    /**
     * Returns a strictly increasing subsequence of maximal length using O(n²) comparisons. An
     * empty list is returned as the same instance. For example, [3,1,2,4] gives [1,2,4].
     */
    public static <T extends Comparable<T>> List<T> longestIncreasingSubsequence(List<T> list) {
        int listLength = list.size();
        if (listLength == 0) {
            return list;
        }

        // The length of the longest subsequence "starting" at the corresponding object, using
        // subsequent objects only.
        int[] longestHere = new int[listLength];

        int longestSeen = listLength - 1;
        for (int left = listLength - 1; left >= 0; left--) {
            longestHere[left] = 1;   // subsequence consisting only of the current object
            for (int right = left + 1; right < listLength; right++) {
                // The >= test keeps the best successor count, so longestHere[left] ends as 1 plus
                // the maximum over larger later values.
                if (list.get(right).compareTo(list.get(left)) > 0 && longestHere[right] >= longestHere[left]) {
                    longestHere[left] = longestHere[right] + 1;
                }
            }

            // Strict > keeps the rightmost start among equal lengths.
            if (longestHere[left] > longestHere[longestSeen]) {
                longestSeen = left;
            }
        }

        T currentValue = list.get(longestSeen);
        int currentHere = longestHere[longestSeen] - 1;  // decrement by 1 because we already have one value set from above
        List<T> subArray = new ArrayList<T>();
        subArray.add(currentValue);

        // starting from the object we found, step up to longestHere[longestSeen] of the remaining objects, taking each one that fits the constraints
        int current = longestSeen + 1;
        // A later, larger value with exactly currentHere always exists, so current never runs past
        // the end.
        while (currentHere > 0) {
            if (longestHere[current] == currentHere && list.get(current).compareTo(currentValue) > 0) {
                currentValue = list.get(current);
                subArray.add(currentValue);
                currentHere--;
            }
            current++;
        }
        return subArray;
    }

}
