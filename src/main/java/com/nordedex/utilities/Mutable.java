/*
 * A box holding one Object that also records whether it has ever been set; setting null still
 * counts as set. Equality, hash code and string form all delegate to the held value.
 */
package com.nordedex.utilities;

public final class Mutable implements Cloneable {

    public Mutable(Object value) {
        this();
        setValue(value);
    }

    public Mutable() {}

    public boolean isValueSet() {
        return valueSet;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        valueSet = true;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Mutable) {
            Mutable mutable = (Mutable)obj;
            return value.equals(mutable.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplying by 23 keeps equal values mapping to equal hashes.
        return 23 * value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }

    public Object value = null;
    private boolean valueSet = false;
}
