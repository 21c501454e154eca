package com.nordedex.utilities;

import java.util.BitSet;

/**
 * A set of non-negative ints stored as bits.
 */
public class IntSet {

    private final BitSet bits = new BitSet();

    public void add(int value) {
        bits.set(value);
    }

    public boolean contains(int value) {
        return bits.get(value);
    }

    public boolean isEmpty() {
        return bits.isEmpty();
    }

    /**
     * @return the members in increasing order
     */
    public int[] toArray() {
        return bits.stream().toArray();
    }
}
