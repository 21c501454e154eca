package com.nordedex.utilities;

/**
 * A mutable int count, e.g. for counting from inside an anonymous class or as a map value.
 */
public class Counter {

    private int count;

    public Counter(int initialCount) {
        this.count = initialCount;
    }

    public int get() {
        return count;
    }

    public void increment() {
        count++;
    }

    /**
     * Adds the amount (which may be negative) to the count.
     */
    public void add(int amount) {
        count += amount;
    }
}
