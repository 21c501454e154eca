package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.Comparator;

/**
 * Represents a restriction enzyme cut of a sequence on both forward and backward strands.
 *
 */
public class CutPosition implements Comparable<CutPosition> {
    /**
     * Index between the bases where the forward strand is cut, counted from the start of the
     * recognition sequence. It may be negative or past the sequence end for cuts outside the site.
     */
    public final int forwardIndex;
    /** index between the bases where the backward strand is cut */
    public final int backwardIndex;
    /**
     * Derived from the two indices in the constructor, so equals and hashCode can ignore it.
     */
    private final Overhang overhang;

    /**
     * Denotes the type and size of overhang caused by a cut
     */
    public static class Overhang implements Comparable<Overhang> {
        private final int fivePrimeOverhangAmount;

        private Overhang(int fivePrimeOverhangAmount) {
            this.fivePrimeOverhangAmount = fivePrimeOverhangAmount;
        }

        static Overhang fromIndexDifference(int diff) {
            // Negated so that a backward cut to the right gives a positive 5' amount, e.g. indices
            // (1/5) give a difference of -4 and a 5' overhang of 4.
            return new Overhang(-diff);
        }

        /** returns positive number for 5' overhang, negative number for 3' overhang, and zero for blunt end */
        public int getFivePrimeOverhangAmount() {
            return fivePrimeOverhangAmount;
        }

        public boolean equals(Object obj) {
            if(!(obj instanceof Overhang)) return false;
            Overhang other = (Overhang)obj;
            return fivePrimeOverhangAmount == other.fivePrimeOverhangAmount;
        }

        @Override
        public int hashCode() {
            // Uses only the field that equals compares, so equal overhangs hash alike.
            return fivePrimeOverhangAmount * 313;
        }

        public String toString() {
            if(fivePrimeOverhangAmount == 0) {
                return "blunt";
            }
            int absOverhangAmount = Math.abs(fivePrimeOverhangAmount);
            return (fivePrimeOverhangAmount > 0 ? "5\'" : "3\'") + " (" + absOverhangAmount + " nucleotide" +(absOverhangAmount == 1 ? ")":"s)");
        }

        /** compares overhang type and size by the signed 5' overhang amount */
        public int compareTo(Overhang otherOverhang) {
            // Orders 3' overhangs first (most negative), then blunt, then 5' overhangs by
            // increasing size.
            return fivePrimeOverhangAmount - otherOverhang.fivePrimeOverhangAmount;
        }
    }

    public CutPosition(int forwardIndex, int backwardIndex) {
        this.forwardIndex = forwardIndex;
        this.backwardIndex = backwardIndex;
        this.overhang = Overhang.fromIndexDifference(forwardIndex - backwardIndex);
    }

    /**
     * Same order as compareTo: forward index first, then backward index.
     */
    public static Comparator<CutPosition> FORWARD_INDEX_COMPARATOR = new Comparator<CutPosition>() {
        public int compare(CutPosition o1, CutPosition o2) {
            int result = o1.forwardIndex - o2.forwardIndex;
            if(result == 0) result = o1.backwardIndex - o2.backwardIndex;
            return result;
        }
    };

    /**
     * Backward index first, with the forward index breaking ties.
     */
    public static Comparator<CutPosition> BACKARD_INDEX_COMPARATOR = new Comparator<CutPosition>() {
        public int compare(CutPosition o1, CutPosition o2) {
            int result = o1.backwardIndex - o2.backwardIndex;
            if(result == 0) result = o1.forwardIndex - o2.forwardIndex;
            return result;
        }
    };

    public Overhang overhang() {
        return overhang;
    }

    /**
     * Java's % keeps the sign of x, so a negative remainder is shifted up by n, e.g. modulo(-3,
     * 10) is 7. An n of zero throws ArithmeticException.
     */
    private static int modulo(int x, int n) {
        int result = x % n;
        if (result < 0)
          result += n;
        return result;
    }

    /** returns a cut position that is normalised for the given length of a circular sequence.
     * <p>
     * E.g. if the length of the sequence is given as 10
     * and this cut position is (12/14) then normalised, it becomes (2/4).
     * </p><p>
     * Note that normalisation only affects the forward index. The backward index may remain out
     * of range, i.e. negative, or greater than the length of the sequence. For example, for a
     * length of 10, the cut position (12/10) will be transformed into (2/0).
     * </p>
     * */
    public CutPosition normaliseForCircularSequence(int seqLen) {

        // Already in range, so the same instance is returned. A seqLen of zero reaches modulo and
        // throws.
        if(forwardIndex >= 0 && forwardIndex < seqLen) return this;

        // Keeping the strand distance leaves the overhang unchanged, e.g. (-3/1) with length 10
        // becomes (7/11).
        int shift = backwardIndex - forwardIndex;  // distance between the two strands

        int newForwardIndex = modulo(forwardIndex,seqLen);
        int newBackwardIndex = newForwardIndex + shift;

        return new CutPosition(newForwardIndex, newBackwardIndex);
    }

    public int hashCode() {
        // Combines the same two fields as equals, so equal cuts hash alike.
        int result = 17;
        result = 37 * result + forwardIndex;
        result = 37 * result + backwardIndex;
        return result;
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof CutPosition)) return false;
        CutPosition other = (CutPosition)obj;
        return forwardIndex == other.forwardIndex && backwardIndex == other.backwardIndex;
    }

    public int compareTo(CutPosition other) {
        int result = forwardIndex - other.forwardIndex;
        if(result == 0) result = backwardIndex - other.backwardIndex;
        return result;
    }

    public String toString() {
        return "(" + forwardIndex + "/" + backwardIndex + ")";
    }
}
