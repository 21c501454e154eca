package com.nordedex.utilities;

/**
 * A mutable boolean, for returning a second result from a method.
 */
public final class BooleanHolder {
    private boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
