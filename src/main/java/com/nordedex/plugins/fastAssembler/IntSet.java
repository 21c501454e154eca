/*
 * Tracks a set of ints, using a BitSet when the constructor's size is below 1000 and a HashSet
 * otherwise. Exactly one of the two fields is non-null.
 */
package com.nordedex.plugins.fastAssembler;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

public class IntSet {

    private BitSet bits;
    private Set<Integer> largeSet;

    public IntSet(int size) {
        if (size < 1000) {
            bits = new BitSet(size);
        } else {
            largeSet = new HashSet<Integer>();
        }
    }

    public boolean addIfAbsent(int number) {
        // In BitSet mode a negative number throws IndexOutOfBoundsException, and numbers past size
        // simply grow the BitSet.
        if (bits != null) {
            if (bits.get(number)) {
                return false;
            } else {
                bits.set(number);
                return true;
            }
        }
        return largeSet.add(number);

    }

    public boolean contains(int element) {
        if (bits != null) {
            return bits.get(element);

        }
        return largeSet.contains(element);
    }

}
