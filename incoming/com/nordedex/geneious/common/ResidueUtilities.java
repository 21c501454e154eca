package com.nordedex.geneious.common;

/**
 * Helpers for residue characters.
 */
public final class ResidueUtilities {
    private ResidueUtilities() {
    }

    /**
     * @return the residue in upper case, with uracil written as thymine, so that DNA and RNA residues compare equal
     */
    public static char normalizeResidue(char residue) {
        char upper = Character.toUpperCase(residue);
        return upper == 'U' ? 'T' : upper;
    }
}
