package com.nordedex.utilities;

/**
 * Names of annotation qualifiers that several importers and operations share.
 */
public final class QualifierNames {
    /** Melting temperature of a primer binding site. */
    public static final String MELTING_TEMPERATURE = "Melting Temperature";
    /** The part of a primer that binds to the target sequence. */
    public static final String BINDING_REGION = "Binding Region";
    /** The primer bases that do not match the target, shown in lower case. */
    public static final String MISMATCHES = "Mismatches";
    /** Number of primer bases that do not match the target. */
    public static final String MISMATCH_COUNT = "Number of Mismatches";

    private QualifierNames() {
    }
}
