package com.nordedex.utilities;

import java.util.ArrayList;
import java.util.List;

public class LongestIncreasingSubsequence {

    /**
     * Finds a longest strictly increasing subsequence of a list of Comparable elements.
     */
    public static List longestIncreasingSubsequence(List arr) {
        // Quadratic dynamic programming. An empty list is returned as the same instance.
        int size = arr.size();
        if (size == 0) {
            return arr;
        }
        int[] rnk = new int[size];
        // table rnk is the ranking for the optimal subsequence that begins at x(i)

        int longest = size - 1;   // beginning index of the longest subsequence
        for (int i = size - 1; i>=0; i--){
            rnk[i] = 1;  // initialize
            // compare x(i) with x(target) for each i<target<range-1  such that x(i) < x(target)
            for (int target = i+1; target < size; target++){
                // rnk[i] becomes 1 plus the best rank of any later, strictly greater element.
                if ((((Comparable)arr.get(target)).compareTo(arr.get(i)) > 0) && rnk[target] >= rnk[i])
                    rnk[i] = rnk[target]+1;
            }

            // For example, [3,1,2] gives rnk [1,2,1] and the result [1,2].
            if (rnk[i] > rnk[longest]) {  // find the maximum throughout the iterations
                longest = i;
            }
        }

        // Retrieve the subsequence
        Comparable current = (Comparable)arr.get(longest);
        int longestsize = rnk[longest]-1;

        List incrSubseq = new ArrayList();
        incrSubseq.add(current);
        int i = longest+1;

        // Walks forward taking the first element whose rank is one lower and whose value is
        // greater. One always exists, because each rank was built from such an element.
        while (longestsize > 0){
            if (rnk[i] == longestsize && ((((Comparable)arr.get(i)).compareTo(current)) > 0)) {
                current = (Comparable)arr.get(i);
                incrSubseq.add(current);
                longestsize--;
            }
            i++;
        }
        return incrSubseq;
    }

}
