package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * How often each amino acid and each codon occurs in the translated sequences.
 */
public class CodonUsage {

    /**
     * The count of one amino acid.
     */
    public static class AminoAcidCount {
        private final char aminoAcid;
        private final long count;
        private final double fraction;

        /**
         * @param fraction the amino acid's share of all amino acids, 0 to 1
         */
        public AminoAcidCount(char aminoAcid, long count, double fraction) {
            this.aminoAcid = aminoAcid;
            this.count = count;
            this.fraction = fraction;
        }

        public char getAminoAcid() {
            return aminoAcid;
        }

        public long getCount() {
            return count;
        }

        public double getFraction() {
            return fraction;
        }
    }

    /**
     * The count of one codon.
     */
    public static class CodonEntry {
        private final String codon;
        private final char aminoAcid;
        private final long count;
        private final double fraction;

        /**
         * @param codon     the codon, or null for all codons with ambiguity codes together
         * @param aminoAcid the amino acid the codon codes for
         * @param fraction  the codon's share of the codons for its amino acid, 0 to 1
         */
        public CodonEntry(String codon, char aminoAcid, long count, double fraction) {
            this.codon = codon;
            this.aminoAcid = aminoAcid;
            this.count = count;
            this.fraction = fraction;
        }

        public String getCodon() {
            return codon;
        }

        public char getAminoAcid() {
            return aminoAcid;
        }

        public long getCount() {
            return count;
        }

        public double getFraction() {
            return fraction;
        }
    }

    private final List<AminoAcidCount> aminoAcids;
    private final List<CodonEntry> codons;

    public CodonUsage(List<AminoAcidCount> aminoAcids, List<CodonEntry> codons) {
        this.aminoAcids = Collections.unmodifiableList(aminoAcids);
        this.codons = codons == null ? null : Collections.unmodifiableList(codons);
    }

    public List<AminoAcidCount> getAminoAcids() {
        return aminoAcids;
    }

    /**
     * @return the codon counts, or null if they weren't counted
     */
    public List<CodonEntry> getCodons() {
        return codons;
    }
}
