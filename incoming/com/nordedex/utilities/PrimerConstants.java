package com.nordedex.utilities;

/**
 * Names used on primer annotations.
 */
public class PrimerConstants {

    /**
     * The qualifier holding the primer's sequence (without its extension).
     */
    public static final String SEQUENCE_QUALIFIER = "Sequence";

    private PrimerConstants() {
    }
}
