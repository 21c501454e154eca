package com.nordedex.utilities;

public class IntegerDisplayedAsBytes extends ExtendableInteger {

    public IntegerDisplayedAsBytes(int value) {
        super(value);
    }

    public IntegerDisplayedAsBytes() {
    }

    @Override
    public String toString() {
        // Rounds to the nearest KB: 1535 gives 1 KB and 1536 gives 2 KB.
        long kb = (value + 512)/1024;
        return String.format("%,d KB", kb);
    }
}
