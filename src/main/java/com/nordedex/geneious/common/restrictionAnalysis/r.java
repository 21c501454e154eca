package com.nordedex.geneious.common.restrictionAnalysis;

/**
 * Names of enzyme sets.
 */
public class r {
    /** the name of the set of all enzymes, used when a ligation names no enzyme set of its own */
    public static final CharSequence a = "All enzymes";
}
