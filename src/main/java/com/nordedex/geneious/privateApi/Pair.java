package com.nordedex.geneious.privateApi;

import java.util.Map;
import java.util.Objects;

/**
 * Two values held together; as a {@link Map.Entry} the first is the key and the second the value.
 */
public class Pair<T0, T1> implements Map.Entry<T0, T1> {

    private final T0 itemA;
    private final T1 itemB;

    public Pair(T0 itemA, T1 itemB) {
        this.itemA = itemA;
        this.itemB = itemB;
    }

    public T0 getItemA() {
        return itemA;
    }

    public T1 getItemB() {
        return itemB;
    }

    /**
     * Same as {@link #getItemA()}.
     */
    public T0 getKey() {
        return itemA;
    }

    /**
     * Same as {@link #getItemB()}.
     */
    public T1 getValue() {
        return itemB;
    }

    /**
     * @throws UnsupportedOperationException always: a pair cannot be changed
     */
    public T1 setValue(T1 value) {
        throw new UnsupportedOperationException("Pair is immutable");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(itemA, pair.itemA) && Objects.equals(itemB, pair.itemB);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemA, itemB);
    }

    @Override
    public String toString() {
        return "(" + itemA + ", " + itemB + ")";
    }
}
