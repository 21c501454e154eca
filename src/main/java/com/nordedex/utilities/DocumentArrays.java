package com.nordedex.utilities;

import java.util.Arrays;

/**
 * Helpers for arrays of documents.
 */
public class DocumentArrays {

    private DocumentArrays() {
    }

    /**
     * @return a new array of the same type holding the first length elements, padded with nulls if longer
     */
    public static <T> T[] copyOf(T[] documents, int length) {
        return Arrays.copyOf(documents, length);
    }
}
