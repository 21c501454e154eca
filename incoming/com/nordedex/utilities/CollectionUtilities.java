package com.nordedex.utilities;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtilities {

    private CollectionUtilities() {
    }

    /**
     * @return the total of the numbers
     */
    public static int sum(Collection<Integer> numbers) {
        int total = 0;
        for (Integer number : numbers) {
            total += number;
        }
        return total;
    }
}
