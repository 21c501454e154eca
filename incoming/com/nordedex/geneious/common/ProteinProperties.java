package com.nordedex.geneious.common;

/**
 * Physical properties of amino acids.
 */
public final class ProteinProperties {
    private ProteinProperties() {
    }

    /** Kyte-Doolittle hydropathy of each amino acid, indexed by its one-letter code minus 'A'; NaN for letters that are not amino acids. */
    private static final double[] KYTE_DOOLITTLE = new double[26];

    static {
        java.util.Arrays.fill(KYTE_DOOLITTLE, Double.NaN);
        String codes = "ARNDCQEGHILKMFPSTWYV";
        double[] values = {1.8, -4.5, -3.5, -3.5, 2.5, -3.5, -3.5, -0.4, -3.2, 4.5, 3.8, -3.9, 1.9, 2.8, -1.6, -0.8, -0.7, -0.9, -1.3, 4.2};
        for (int i = 0; i < codes.length(); i++) {
            KYTE_DOOLITTLE[codes.charAt(i) - 'A'] = values[i];
        }
    }

    /**
     * @param residue an amino acid's one-letter code, in either case
     * @return its hydrophobicity on the Kyte-Doolittle scale scaled to 0 (least, arginine) to 1 (most,
     * isoleucine), or null if the character is not one of the 20 standard amino acids
     */
    public static Double getHydrophobicity(char residue) {
        char upper = Character.toUpperCase(residue);
        if (upper < 'A' || upper > 'Z' || Double.isNaN(KYTE_DOOLITTLE[upper - 'A'])) {
            return null;
        }
        return (KYTE_DOOLITTLE[upper - 'A'] + 4.5) / 9.0;
    }

    /**
     * Obfuscated name of {@link #getHydrophobicity(char)}.
     */
    public static Double a(char residue) {
        return getHydrophobicity(residue);
    }
}
