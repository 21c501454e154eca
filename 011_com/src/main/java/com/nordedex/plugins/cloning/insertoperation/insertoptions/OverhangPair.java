package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashSet;
import java.util.Set;

import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * The overhangs at the two ends of a fragment, plus its sequence, for testing whether ends can
 * ligate.
 */
public class OverhangPair {
    final SequenceAnnotationInterval leftOverhang;
    final SequenceAnnotationInterval rightOverhang;
    final String sequence;

    public OverhangPair(NucleotideSequenceDocument insertFragment) {
        SequenceAnnotationInterval[] overhangs = findOverhangs(insertFragment);
        leftOverhang = overhangs[0];
        rightOverhang = overhangs[1];

        sequence = insertFragment.getSequenceString();
    }

    private static SequenceAnnotationInterval[] findOverhangs(NucleotideSequenceDocument insertFragment) {
        SequenceAnnotationInterval[] result = new SequenceAnnotationInterval[2];
        for (SequenceAnnotation overhang : SequenceUtilities.getAnnotationsOfType(insertFragment,
                "overhang")) {
            for (SequenceAnnotationInterval interval : overhang.getIntervals()) {
                // Indices are 1-based. An interval starting at base 1 is the left overhang and one
                // ending at the last base is the right; a later match replaces an earlier one.
                if (interval.getMinimumIndex() == 1) {
                    result[0] = interval;
                }
                else if (interval.getMaximumIndex() == insertFragment.getSequenceLength()) {
                    result[1] = interval;
                }
            }
        }
        return result;
    }

    public boolean hasNoOverhangs() {
        return leftOverhang == null && rightOverhang == null;
    }

    /**
     * Blunt ends on both sides are valid. Otherwise both ends are needed, facing opposite ways,
     * with the left equal to the reverse complement of the right, so the fragment can close on
     * itself.
     */
    public boolean hasValidOverhangs() {
        if (hasNoOverhangs()) {
            return true;
        }
        if (leftOverhang == null || rightOverhang == null) {
            return false;
        }
        if (overhangsSameDirection()) {
            return false;
        }
        if(!leftMatchesRightReverseComplement())  {
            return false;
        }
        return true;
    }

    private boolean leftMatchesRightReverseComplement() {
        String leftSequence = extractOverhangSequence(sequence, leftOverhang);
        String rightSequence = SequenceUtilities.reverseComplement(extractOverhangSequence(sequence, rightOverhang)).toString();
        if (!leftSequence.equals(rightSequence)) {
            return false;
        }
        return true;
    }

    private boolean overhangsSameDirection() {
        return leftOverhang.getDirection() == rightOverhang.getDirection();
    }

    private static String extractOverhangSequence(String fragmentSequence, SequenceAnnotationInterval overhang) {
        if (overhang == null) {
            return "";
        }
        String sequence = fragmentSequence.substring(overhang.getMinimumIndex() - 1, overhang.getMaximumIndex());
        // Case and U/T are normalised so that RNA and lower-case sequences compare equal, e.g.
        // "acu" becomes "ACT".
        return sequence.toUpperCase().replace("U", "T");
    }

    /**
     * Checks both junctions: the first's left end against the second's right end, and then the
     * reverse.
     */
    public static boolean areCompatible(OverhangPair firstVectorFragment, OverhangPair secondVectorFragment) {
        return isOneWayCompatible(firstVectorFragment, secondVectorFragment) &&
                isOneWayCompatible(secondVectorFragment, firstVectorFragment);
    }

    protected static boolean isOneWayCompatible(OverhangPair firstVectorFragment, OverhangPair secondVectorFragment) {
        return canLigate(firstVectorFragment.sequence, secondVectorFragment.sequence, firstVectorFragment.leftOverhang, secondVectorFragment.rightOverhang);
    }

    protected static boolean canLigate(String leftFragment, String rightFragment, SequenceAnnotationInterval fivePrime3, SequenceAnnotationInterval threePrime3) {
        String fivePrimeOverhang = extractOverhangSequence(leftFragment, fivePrime3);
        String fivePrimeOverhang3 = extractOverhangSequence(rightFragment, threePrime3);
        // A missing overhang extracts as "", so two blunt ends pass this check, while blunt
        // against sticky fails.
        if (fivePrimeOverhang.length() != fivePrimeOverhang3.length()) {
            return false;
        }
        if (!directionsOpposite(fivePrime3, threePrime3)) {
            return false;
        }

        // each position must share at least one canonical base
        for (int i = 0; i < fivePrimeOverhang.length(); ++i) {
            State state = Nucleotides.getState(fivePrimeOverhang.charAt(i));
            Set<State> first = new HashSet<State>(state.getCanonicalStates());
            Set<? extends State> second = Nucleotides.getState(fivePrimeOverhang3.charAt(i)).getCanonicalStates();
            // If the union is exactly as big as the two sets together, they share no base. For
            // example, A {A} and C {C} give 2 == 2, which fails, while N against A gives 5 > 4,
            // which matches.
            int sum = first.size() + second.size();
            first.addAll(second);
            if (sum == first.size()) {
                return false;
            }
        }
        return true;
    }


    private static boolean directionsOpposite(SequenceAnnotationInterval fivePrime3, SequenceAnnotationInterval threePrime3) {
        // Two blunt ends count as opposite; a blunt end never pairs with a sticky one.
        if (fivePrime3 == null) {
            return threePrime3 == null;
        }
        return threePrime3 != null && fivePrime3.getDirection().reverse() == threePrime3.getDirection();
    }

    public SequenceAnnotationInterval getLeftOverhang() {
        return leftOverhang;
    }

    public SequenceAnnotationInterval getRightOverhang() {
        return rightOverhang;
    }
}
