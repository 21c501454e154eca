package com.nordedex.utilities;

/**
 * A mutable boolean, for a method to hand back a second result through its argument.
 */
public class BooleanHolder {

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
