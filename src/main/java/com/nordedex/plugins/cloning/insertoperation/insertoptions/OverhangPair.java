/*
 * Reads the overhang annotations at both ends of a DNA sequence and answers whether the ends are
 * blunt, fit each other, or fit the ends of another pair. The first constructor takes the
 * intervals touching base 1 and the last base, and the second builds a pair with given overhang
 * lengths over the same sequence. The compatibility checks read each end's bases in upper case
 * with U turned into T, require opposite strand directions, and compare positions by canonical
 * nucleotide states.
 */
package com.nordedex.plugins.cloning.insertoperation.insertoptions;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.Nucleotides;

public class OverhangPair {
    /**
     * Null when that end has no overhang annotation.
     */
    final SequenceAnnotationInterval leftEnd;
    final SequenceAnnotationInterval rightEnd;
    final String sequence;

    public OverhangPair(SequenceDocument dna) {
        SequenceAnnotationInterval[] overhangs = findOverhangs(dna);
        leftEnd = overhangs[0];
        rightEnd = overhangs[1];
        this.sequence = dna.getSequenceString();
    }

    public OverhangPair(OverhangPair source, int leftOverhang, int rightOverhang) {
        // Dereferences both ends of the source, so both must be non-null. On a 20-base sequence,
        // left 4 gives 1..4 and right 4 gives 16..20.
        this.leftEnd = new SequenceAnnotationInterval(1, leftOverhang, source.leftEnd.getDirection());
        int rightAnchor = source.sequence.length();
        this.rightEnd = new SequenceAnnotationInterval(rightAnchor - rightOverhang, rightAnchor, source.rightEnd.getDirection());
        this.sequence = source.sequence;
    }

    private static SequenceAnnotationInterval[] findOverhangs(SequenceDocument dna) {
        SequenceAnnotationInterval[] overhangs = new SequenceAnnotationInterval[2];
        List<SequenceAnnotation> overhangAnnotations = SequenceUtilities.getAnnotationsOfType(dna, "overhang", false);
        for (SequenceAnnotation annotation : overhangAnnotations) {
            for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // An interval starting at base 1 becomes the left end even if it also reaches the
                // last base; when several intervals qualify, the last one seen wins.
                if(interval.getMinimumIndex() == 1) {
                    overhangs[0] = interval;
                } else if (interval.getMaximumIndex() == dna.getSequenceLength()) {
                    overhangs[1] = interval;
                }
            }
        }
        return overhangs;
    }
    
    public boolean isBlunt() {
        return leftEnd == null && rightEnd == null;
    }

    public boolean isSelfCompatible() {
        // Two blunt ends count as compatible, while one blunt and one sticky end never do.
        if(isBlunt()) return true;
        if(leftEnd == null || rightEnd == null) return false; // one blunt one sticky
        if(this.hasSameDirection()) return false;
        // Passes, for example, left AATT forward with right AATT reverse, because the reverse
        // complement of AATT is AATT.
        return this.hasComplementaryEnds();
    }

    private boolean hasComplementaryEnds() {

        String leftSequence = getEndSequence(this.sequence, leftEnd);
        String rightSequence = getEndSequence(this.sequence, rightEnd);

        String reverseComplementRight = SequenceUtilities.reverseComplement(rightSequence).toString();
        return leftSequence.equals(reverseComplementRight);
    }

    private boolean hasSameDirection() {
        return leftEnd.getDirection() == rightEnd.getDirection();
    }

    private static String getEndSequence(String sequence, SequenceAnnotationInterval end) {
        if(end == null) {
            return "";
        }
        int start = end.getMinimumIndex();
        int stop = end.getMaximumIndex();
        // Converts the 1-based inclusive interval to substring bounds: 3..6 becomes substring(2,
        // 6), which is four bases.
        return sequence.substring(start - 1, stop).toUpperCase().replace("U", "T");
    }


    public static boolean isMutuallyCompatible(OverhangPair first, OverhangPair second) {
        return isCompatibleWith(first, second) && isCompatibleWith(second, first);
    }


    protected static boolean isCompatibleWith(OverhangPair first, OverhangPair second) {
        // Joins first's left end to second's right end; isMutuallyCompatible also checks the
        // opposite join.
        return canLigateSequences(first.sequence, second.sequence, first.leftEnd, second.rightEnd);
    }

    protected static boolean canLigateSequences(
            String sequence1,
            String sequence2,
            SequenceAnnotationInterval curr1End,
            SequenceAnnotationInterval curr2End) {


        String curr1OverhangSequence = getEndSequence(sequence1, curr1End);
        String curr2OverhangSequence = getEndSequence(sequence2, curr2End);

        // Two null ends give equal empty strings and pass the direction check, so two blunt ends
        // ligate with the loop never running.
        if(curr1OverhangSequence.length() != curr2OverhangSequence.length()) return false;
        if(!haveOppositeDirections(curr1End, curr2End)) return false;


        for (int i = 0; i < curr1OverhangSequence.length(); i++) {
            // Bases at the same index are compared. The two sets share a state exactly when their
            // union is smaller than their sizes added: N against A gives 4 + 1 = 5 but a union of
            // 4, so they match, while A against C gives 2 and 2, so they fail.
            Set<Object> canonical1 = new HashSet<Object>(Nucleotides.getState(curr1OverhangSequence.charAt(i)).getCanonicalStates());
            Set<?> canonical2 = Nucleotides.getState(curr2OverhangSequence.charAt(i)).getCanonicalStates();
            int size = canonical1.size() + canonical2.size();
            canonical1.addAll(canonical2);
            // no shared canonical state at this position
            if(size == canonical1.size()) {
                return false;
            }
        }
        return true;
    }

    
    private static boolean haveOppositeDirections(SequenceAnnotationInterval curr1End, SequenceAnnotationInterval curr2End) {
        if(curr1End == null) return curr2End == null;
        if(curr2End == null) return false;
        // For example, leftToRight reversed is rightToLeft, which passes only against a
        // rightToLeft end.
        return curr1End.getDirection().reverse() == curr2End.getDirection();
    }

    public SequenceAnnotationInterval getLeftEnd() {
        return leftEnd;
    }

    public SequenceAnnotationInterval getRightEnd() {
        return rightEnd;
    }


    public String describe() {
        return describeEnd(leftEnd) + " / " + describeEnd(rightEnd);
    }

    private String describeEnd(SequenceAnnotationInterval end) {
        if(end == null) {
            return "blunt";
        }
        // Any direction other than rightToLeft is labelled fwd, giving text such as "AATT (fwd) /
        // blunt".
        return getEndSequence(sequence, end) + " (" + (end.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft ? "rev" : "fwd") + ")";
    }
}
