package com.nordedex.utilities;

/**
 * An {@link IntList} for code that already uses another class named IntList.
 */
public class IntList2 extends IntList {

    public IntList2(int initialCapacity) {
        super(initialCapacity);
    }
}
