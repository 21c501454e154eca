package com.nordedex.geneious.common;

/**
 * Physical properties of amino acids, each scaled to 0..1 for graphs.
 */
public final class ProteinProperties {
    private ProteinProperties() {
    }

    private static final String CODES = "ARNDCQEGHILKMFPSTWYV";

    /** Kyte-Doolittle hydropathy of each amino acid, indexed by its one-letter code minus 'A'; NaN for letters that are not amino acids. */
    private static final double[] KYTE_DOOLITTLE = table(new double[]{1.8, -4.5, -3.5, -3.5, 2.5, -3.5, -3.5, -0.4, -3.2, 4.5, 3.8, -3.9, 1.9, 2.8, -1.6, -0.8, -0.7, -0.9, -1.3, 4.2});

    /** Isoelectric point of each free amino acid, indexed like {@link #KYTE_DOOLITTLE}. */
    private static final double[] ISOELECTRIC_POINT = table(new double[]{6.00, 10.76, 5.41, 2.77, 5.07, 5.65, 3.22, 5.97, 7.59, 6.02, 5.98, 9.74, 5.74, 5.48, 6.30, 5.68, 5.60, 5.89, 5.66, 5.96});

    private static double[] table(double[] values) {
        double[] table = new double[26];
        java.util.Arrays.fill(table, Double.NaN);
        for (int i = 0; i < CODES.length(); i++) {
            table[CODES.charAt(i) - 'A'] = values[i];
        }
        return table;
    }

    private static Double scaled(double[] table, char residue, double min, double max) {
        char upper = Character.toUpperCase(residue);
        if (upper < 'A' || upper > 'Z' || Double.isNaN(table[upper - 'A'])) {
            return null;
        }
        return (table[upper - 'A'] - min) / (max - min);
    }

    /**
     * @param residue an amino acid's one-letter code, in either case
     * @return its hydrophobicity on the Kyte-Doolittle scale scaled to 0 (least, arginine) to 1 (most,
     * isoleucine), or null if the character is not one of the 20 standard amino acids
     */
    public static Double getHydrophobicity(char residue) {
        return scaled(KYTE_DOOLITTLE, residue, -4.5, 4.5);
    }

    /**
     * @param residue an amino acid's one-letter code, in either case
     * @return its isoelectric point scaled to 0 (lowest, aspartic acid) to 1 (highest, arginine), or
     * null if the character is not one of the 20 standard amino acids
     */
    public static Double getIsoelectricPoint(char residue) {
        return scaled(ISOELECTRIC_POINT, residue, 2.77, 10.76);
    }

    /**
     * Obfuscated name of {@link #getHydrophobicity(char)}.
     */
    public static Double a(char residue) {
        return getHydrophobicity(residue);
    }

    /**
     * Obfuscated name of {@link #getIsoelectricPoint(char)}.
     */
    public static Double c(char residue) {
        return getIsoelectricPoint(residue);
    }
}
