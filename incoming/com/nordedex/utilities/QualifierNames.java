package com.nordedex.utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of the qualifiers that describe a primer pair (rather than a single primer).
 */
public class QualifierNames {

    /**
     * Removed from primers that are separated from their pair.
     */
    public static final String[] REMOVED = {"Product Size", "Pair Tm Diff", "Pair Hairpin", "Pair Primer-Dimer"};

    /**
     * Copied onto primers that are made into a pair.
     */
    public static final List<String> COPIED = Collections.unmodifiableList(Arrays.asList(REMOVED));

    private QualifierNames() {
    }
}
