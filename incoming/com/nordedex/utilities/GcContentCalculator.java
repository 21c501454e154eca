package com.nordedex.utilities;

/**
 * GC content and rough melting temperature of nucleotide sequences.
 */
public class GcContentCalculator {

    /**
     * Below this length the Wallace rule is used for the melting temperature.
     */
    private static final long SHORT_SEQUENCE_LENGTH = 14;

    private GcContentCalculator() {
    }

    /**
     * @return the percentage (0 to 100) of G, C and S among the determined bases (A, C, G, T, U,
     * S and W), or -1 if there are none; gaps and other ambiguity codes are not counted
     */
    public static double calculate(CharSequence residues) {
        long gc = 0;
        long determined = 0;
        for (int i = 0; i < residues.length(); i++) {
            switch (Character.toUpperCase(residues.charAt(i))) {
                case 'G':
                case 'C':
                case 'S':
                    gc++;
                    determined++;
                    break;
                case 'A':
                case 'T':
                case 'U':
                case 'W':
                    determined++;
                    break;
                default:
                    break;
            }
        }
        return determined == 0 ? -1 : 100.0 * gc / determined;
    }

    /**
     * A rough melting temperature in °C: 2°C per A/T and 4°C per G/C for short sequences (the
     * Wallace rule), 64.9 + 41 × (GC − 16.4) / length for longer ones.
     *
     * @param gcCount the number of G and C bases
     * @param length  the number of bases (not counting gaps); more than 0
     */
    public static double calculateTm(long gcCount, long length) {
        if (length < SHORT_SEQUENCE_LENGTH) {
            return 2.0 * (length - gcCount) + 4.0 * gcCount;
        }
        return 64.9 + 41.0 * (gcCount - 16.4) / length;
    }
}
