package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.Nucleotides;

/**
 * Utility class for comparing overhang ends.
 */
public class FragmentEnds {
    final SequenceAnnotationInterval leftEnd;
    final SequenceAnnotationInterval rightEnd;
    final String sequence;

    public FragmentEnds(NucleotideSequenceDocument fragment) {
        SequenceAnnotationInterval[] overhangEnds = findOverhangEnds(fragment);
        leftEnd =overhangEnds[0];
        rightEnd = overhangEnds[1];
        sequence = fragment.getSequenceString();
    }

    public FragmentEnds(FragmentEnds fragment, int left, int right) {
        leftEnd = new SequenceAnnotationInterval(1, left, fragment.leftEnd.getDirection());
        int length = fragment.sequence.length();
        // The right end starts at length minus right, so it spans right+1 positions. The left end
        // spans exactly left positions.
        rightEnd = new SequenceAnnotationInterval(length - right, length, fragment.rightEnd.getDirection());
        sequence = fragment.sequence;
    }

    private static SequenceAnnotationInterval[] findOverhangEnds(NucleotideSequenceDocument fragment) {
        SequenceAnnotationInterval[] overhangsEnds = new SequenceAnnotationInterval[2];
        List<SequenceAnnotation> overhangs = SequenceUtilities.getAnnotationsOfType(fragment, "overhang", false);
        for (SequenceAnnotation overhang : overhangs) {
            for (SequenceAnnotationInterval interval : overhang.getIntervals()) {
                // Only overhang intervals touching position 1 or the last position count as ends.
                // Intervals inside the fragment are ignored, and a later matching interval
                // replaces an earlier one.
                if(interval.getMinimumIndex() == 1) {
                    overhangsEnds[0] = interval;
                }
                else if(interval.getMaximumIndex() == fragment.getSequenceLength()) {
                    overhangsEnds[1] = interval;
                }
            }
        }
        return overhangsEnds;
    }

    public boolean hasNoEnds() {
        return leftEnd == null && rightEnd == null;
    }
    public boolean isSelfCompatible() {
        // A fragment with two blunt ends can always close on itself. One sticky end next to a
        // blunt end cannot.
        if (hasNoEnds()) { // No ends
            return true;
        } else if (leftEnd == null || rightEnd == null) { // One end
            return false;
        } else if (hasSameDirection()) { // Two ends going the same way
            return false;
        }
        return hasComplementaryEnds();
    }

    private boolean hasComplementaryEnds() {
        // The left end must equal the reverse complement of the right end, after folding to upper
        // case and U to T.
        return getEndSequence(sequence, leftEnd).equals(SequenceUtilities.reverseComplement(getEndSequence(sequence, rightEnd)).toString());
    }

    private boolean hasSameDirection() {
        return leftEnd.getDirection() == rightEnd.getDirection();
    }

    private static String getEndSequence(String sequence, SequenceAnnotationInterval end) {
        if(end == null) {
            return "";
        }
        // Converts from 1-based inclusive positions to a substring. Upper case and U→T make RNA
        // and lowercase input compare like DNA.
        return sequence.substring(end.getMinimumIndex() - 1, end.getMaximumIndex()).toUpperCase().replace("U", "T");
    }

    public static boolean isCompatibleWith(FragmentEnds end1, FragmentEnds end2) {
        // Both joins must succeed, each fragment's left end with the other's right end, so that
        // the two fragments form a circle.
        return isEndCompatible(end1, end2) && isEndCompatible(end2, end1);
    }

    /**
     * Verify whether one end of two fragments, can ligate to each other.
     * It is assumed that end1's left end is connecting with end2's right end
     *
     * @param end1  The fragment whose left end is tested.
     * @param end2  The fragment whose right end is tested.
     * @return true if compatible, false if not.
     */
    protected static boolean isEndCompatible(FragmentEnds end1, FragmentEnds end2) {
        return areSequencesCompatible(end1.sequence, end2.sequence, end1.leftEnd, end2.rightEnd);
    }

    /**
     * Verify whether two sequences end in a fashion which compatible.
     *
     * @param sequence1 String of sequence 1.
     * @param sequence2 String of sequence 2
     * @param s1End     Interval of the sequence 1's end which we will test.
     * @param s2End     Interval of the sequence 2's end which we will test.
     * @return true if compatible, false if not.
     */
    protected static boolean areSequencesCompatible(String sequence1, String sequence2,
                                                    SequenceAnnotationInterval s1End, SequenceAnnotationInterval s2End) {
        String end1 = getEndSequence(sequence1, s1End);
        String end2 = getEndSequence(sequence2, s2End);

        // Ends must be the same length and run in opposite directions. Two blunt ends, both null
        // and both empty, pass this check.
        if (end1.length() != end2.length() || !areEndsOpposite(s1End, s2End)) {
            return false;
        }

        for(int i = 0; i < end1.length(); i ++ ) {
            // This is a copy, so that adding c2 below leaves the Nucleotides state untouched.
            Set<Object> c1 = new HashSet<Object>(Nucleotides.getState(end1.charAt(i)).getCanonicalStates());
            Set<?> c2 = Nucleotides.getState(end2.charAt(i)).getCanonicalStates();
            int total = c1.size() + c2.size();
            c1.addAll(c2);
            // If the union has as many members as the two sets together, no canonical base is
            // shared, so this position cannot match. Ambiguity codes match whenever they overlap.
            if(total == c1.size()) {
                return false;
            }
        }
        return true;
    }

    private static boolean areEndsOpposite(SequenceAnnotationInterval i, SequenceAnnotationInterval j) {
        if(i == null) {
            // A blunt end is opposite only to another blunt end.
            return j == null;
        }

        return j != null && i.getDirection().reverse() == j.getDirection();
    }

    public SequenceAnnotationInterval getLeftEnd() {
        return leftEnd;
    }

    public SequenceAnnotationInterval getRightEnd() {
        return rightEnd;
    }

    public String describeEnds() {
        return describeEnd(leftEnd) + " / " + describeEnd(rightEnd);
    }

    private String describeEnd(SequenceAnnotationInterval end) {
        if(end == null) {
            return "blunt";
        }
        String seq = getEndSequence(sequence, end);
        boolean isReverse = end.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
        return seq + " (" + (isReverse ? "rev" : "fwd") + ")";
    }
}
