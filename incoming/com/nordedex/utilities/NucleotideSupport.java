package com.nordedex.utilities;

/**
 * Whether nucleotide-only features (such as paired reads) are offered for sequence lists that
 * hold no nucleotide sequences yet.
 */
public class NucleotideSupport {

    private NucleotideSupport() {
    }

    /**
     * @return true: such lists are treated as possible nucleotide lists
     */
    public static boolean isAvailable() {
        return true;
    }
}
