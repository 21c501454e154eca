package com.nordedex.geneious.common.privateapi;

/**
 * The values of boolean, for looping over both.
 */
public class BooleanValues {

    /** false, then true. */
    public static final boolean[] ALL = {false, true};

    private BooleanValues() {
    }
}
