package com.nordedex.geneious.common.d;

/**
 * Residue comparison.
 */
public class h {

    private h() {
    }

    /**
     * @return true if the two residues are the same letter, ignoring case
     */
    public static boolean a(char residue, char other) {
        return Character.toLowerCase(residue) == Character.toLowerCase(other);
    }
}
