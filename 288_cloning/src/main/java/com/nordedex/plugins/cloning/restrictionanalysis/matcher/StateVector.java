/*
 * A fixed-length array of bytes, each holding one small state index. equals and hashCode compare
 * the contents, so a vector can serve as a signature key in PatternFinder's map.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.matcher;

import java.util.Arrays;

final class StateVector {
    final byte[] bytes;
    final int length;

    StateVector(int length) {
        this.bytes = new byte[length];
        this.length = length;
    }

    void setByte(int index, byte b) {
        bytes[index] = b;
    }

    byte getByte(int index) {
        return bytes[index];
    }

    int getUnsignedByte(int index) {
        int value = bytes[index];
        // Stores values 0 to 255 in signed bytes. For example, a stored -1 is returned as 255.
        if (value < 0) value += 256;
        return value;
    }

    int size() {
        return bytes.length;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StateVector)) return false;
        StateVector other = (StateVector) obj;
        return Arrays.equals(bytes, other.bytes);
    }
}
