package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A methyltransferase whose methylation can block restriction enzymes: the sites it methylates (as IUPAC
 * patterns) and which base of each site gets the methyl group. Its code is the name the "Methylation"
 * qualifier of restriction sites uses for it.
 */
public final class Methyltransferase {
    /** Dam: methylates the adenine of GATC. */
    public static final Methyltransferase FIRST = new Methyltransferase("Dam", "Dam", new Pattern("GATC", 1));
    /** Dcm: methylates the second cytosine of CCWGG. */
    public static final Methyltransferase SECOND = new Methyltransferase("Dcm", "Dcm", new Pattern("CCWGG", 1));
    /** CpG methylation: methylates the cytosine of CG. */
    public static final Methyltransferase THIRD = new Methyltransferase("CpG", "CpG", new Pattern("CG", 0));

    /**
     * A site the methyltransferase methylates, read 5' to 3' on one strand.
     */
    public static final class Pattern {
        private final String bases;
        private final int methylatedIndex;

        public Pattern(String bases, int methylatedIndex) {
            this.bases = bases;
            this.methylatedIndex = methylatedIndex;
        }

        /**
         * @return the site as IUPAC nucleotide codes, e.g. "CCWGG"
         */
        public String getBases() {
            return bases;
        }

        /**
         * @return the 0-based index in the site of the base that is methylated
         */
        public int getMethylatedIndex() {
            return methylatedIndex;
        }
    }

    private final String name;
    private final String code;
    private final List<Pattern> patterns;

    private Methyltransferase(String name, String code, Pattern pattern) {
        this.name = name;
        this.code = code;
        this.patterns = Collections.singletonList(pattern);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the name of the methyltransferase in the "Methylation" qualifier of restriction sites
     */
    public String getCode() {
        return code;
    }

    public List<Pattern> getPatterns() {
        return patterns;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Finds the bases from start to end that this methyltransferase methylates, on either strand. Sites may
     * reach outside that range.
     *
     * @param sequence       the nucleotide sequence
     * @param sequenceLength the length of a circular sequence, whose positions wrap around at this length;
     *                       0 or less for a linear sequence
     * @param start          the first 0-based position to report
     * @param end            the position after the last one to report
     * @param allowAmbiguous true to count a site where an ambiguous base of the sequence might match the
     *                       pattern; false to count only definite matches
     * @return the 0-based positions of methylated bases from start to end
     */
    public Set<Integer> findMethylatedPositions(CharSequence sequence, int sequenceLength, int start, int end, boolean allowAmbiguous) {
        Set<Integer> positions = new LinkedHashSet<Integer>();
        boolean circular = sequenceLength > 0;
        int length = circular ? sequenceLength : sequence.length();
        if (length == 0) {
            return positions;
        }
        for (Pattern pattern : patterns) {
            String bases = pattern.getBases();
            int siteLength = bases.length();
            String reverseComplement = reverseComplement(bases);
            for (int siteStart = start - siteLength + 1; siteStart < end; siteStart++) {
                if (!circular && (siteStart < 0 || siteStart + siteLength > length)) {
                    continue;
                }
                if (matches(sequence, length, circular, siteStart, bases, allowAmbiguous)) {
                    addIfInRange(positions, siteStart + pattern.getMethylatedIndex(), start, end);
                }
                if (matches(sequence, length, circular, siteStart, reverseComplement, allowAmbiguous)) {
                    // the site on the other strand: its methylated base, counted from its own 5' end
                    addIfInRange(positions, siteStart + siteLength - 1 - pattern.getMethylatedIndex(), start, end);
                }
            }
        }
        return positions;
    }

    private static void addIfInRange(Set<Integer> positions, int position, int start, int end) {
        if (position >= start && position < end) {
            positions.add(position);
        }
    }

    private static boolean matches(CharSequence sequence, int length, boolean circular, int siteStart, String bases, boolean allowAmbiguous) {
        for (int i = 0; i < bases.length(); i++) {
            int position = siteStart + i;
            if (circular) {
                position = ((position % length) + length) % length;
            }
            if (position >= sequence.length()) {
                return false;
            }
            String sequenceBases = possibleBases(sequence.charAt(position));
            String patternBases = possibleBases(bases.charAt(i));
            if (allowAmbiguous) {
                if (!sharesBase(sequenceBases, patternBases)) {
                    return false;
                }
            } else if (sequenceBases.length() != 1 || patternBases.indexOf(sequenceBases.charAt(0)) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean sharesBase(String a, String b) {
        for (int i = 0; i < a.length(); i++) {
            if (b.indexOf(a.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the bases (of A, C, G and T) an IUPAC nucleotide code stands for; "" for gaps and other characters
     */
    private static String possibleBases(char code) {
        switch (Character.toUpperCase(code)) {
            case 'A': return "A";
            case 'C': return "C";
            case 'G': return "G";
            case 'T': case 'U': return "T";
            case 'R': return "AG";
            case 'Y': return "CT";
            case 'S': return "CG";
            case 'W': return "AT";
            case 'K': return "GT";
            case 'M': return "AC";
            case 'B': return "CGT";
            case 'D': return "AGT";
            case 'H': return "ACT";
            case 'V': return "ACG";
            case 'N': return "ACGT";
            default: return "";
        }
    }

    private static String reverseComplement(String bases) {
        StringBuilder result = new StringBuilder(bases.length());
        for (int i = bases.length() - 1; i >= 0; i--) {
            result.append(complement(bases.charAt(i)));
        }
        return result.toString();
    }

    private static char complement(char code) {
        switch (Character.toUpperCase(code)) {
            case 'A': return 'T';
            case 'C': return 'G';
            case 'G': return 'C';
            case 'T': case 'U': return 'A';
            case 'R': return 'Y';
            case 'Y': return 'R';
            case 'K': return 'M';
            case 'M': return 'K';
            case 'B': return 'V';
            case 'V': return 'B';
            case 'D': return 'H';
            case 'H': return 'D';
            default: return Character.toUpperCase(code); // S, W and N are their own complements
        }
    }

    /**
     * @param sequenceLength the length of a circular sequence, whose positions wrap around; 0 or less if linear
     * @return the residue at the 0-based position
     */
    public static char getBaseAt(CharSequence sequence, int position, int sequenceLength) {
        return sequence.charAt(sequenceLength > 0 ? position % sequenceLength : position);
    }
}
