/*
 * Parses restriction-site descriptors in three notations into a recognition pattern plus a list of
 * cut positions, and formats them back with toRebaseDescriptor. forRebaseDescriptor tries a bare
 * sequence, then a caret form, then the REBASE form with cut offsets in parentheses, turning each
 * cut into indices counted from the start of the sequence. Equality, hashing and toString all go
 * through the descriptor, so they throw IllegalArgumentException for more than two cuts, while
 * compareTo compares pattern, cut count and cuts directly.
 */
package com.nordedex.geneious.common.restrictionAnalysis;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Describes the recognition site and cut positions of a restriction enzyme.
 */
public final class RecognitionInformation implements Comparable<RecognitionInformation> {
    private final List<CutPosition> cutPositionList;
    private final RestrictionPattern pattern;
    private static final Logger logger = Logger.getLogger(RecognitionInformation.class.getName());


    /**
     * Rejects null entries but keeps the given list itself, so a caller that later changes that
     * list changes this object.
     */
    public RecognitionInformation(RestrictionPattern pattern, List<CutPosition> cutPositionList) {
        for(CutPosition cut : cutPositionList) {
            if(cut == null) throw new NullPointerException("Cut position is null");
        }
        this.pattern = pattern;
        this.cutPositionList = cutPositionList;
    }

    /**
     * Read-only view over the stored list.
     */
    public List<CutPosition> cutPositions() {
        return Collections.unmodifiableList(cutPositionList);
    }

    /** returns the type and size of overhang of the first cut, or null if there are no cuts */
    public CutPosition.Overhang overhang() {
        // For a descriptor parsed in REBASE form, the first cut is the one after the sequence.
        if(cutPositionList.isEmpty()) return null;
        return cutPositionList.get(0).overhang();
    }

    public RestrictionPattern restrictionPattern() {
        return pattern;
    }

    public int numCuts() {
        return cutPositionList.size();
    }

    private static String formatCutPosition(int forwardIndex, int backwardIndex) {
        return "(" + forwardIndex + "/" + backwardIndex + ")";
    }

    private static Matcher matcherFor(String pattern, String input) {
        return Pattern.compile("^" + pattern + "$").matcher(input);
    }

    /**
     * The same three alternatives forRebaseDescriptor tries, joined with | and without anchors.
     */
    public static String getRecognitionInformationRegexp() {
        return  // valid IUPAC symbols
                "([ATGCMRWSYKVHDBN]+)" +
                // forward strand only with cut character
                "|([ATGCMRWSYKVHDBN]*)\\^([ATGCMRWSYKVHDBN]*)" +
                // forward strand with forward cut site and optional backwards strand cut site
                "|(\\((-?\\d+)/(-?\\d+)\\))?\\s?([ATGCMRWSYKVHDBN]+)\\s?\\((-?\\d+)/(-?\\d+)\\)";
    }

    /**
     * Input containing "," or equal to "?" is rejected before matching; input fitting none of the
     * three forms throws IllegalArgumentException naming the descriptor.
     */
    public static RecognitionInformation forRebaseDescriptor(String adjustedRebaseDescriptor) throws IllegalArgumentException {
        if(adjustedRebaseDescriptor.contains(",")) {
            throw new IllegalArgumentException("Recognition sequence descriptor contains \',\' - multiple recognition sequences are not supported: " + adjustedRebaseDescriptor);
        }
        if(adjustedRebaseDescriptor.equals("?")) {
            throw new IllegalArgumentException("Recognition sequence descriptor \'?\' (i.e. unknown sequence) not supported");
        }

        List<CutPosition> cutPositionList = new LinkedList<CutPosition>();

        // Each matcher is anchored and used with matches(), so the whole descriptor must fit one
        // form; only upper-case IUPAC letters are accepted, so lower case fails.
        Matcher recognitionNoCutMatcher = matcherFor("([ATGCMRWSYKVHDBN]+)", adjustedRebaseDescriptor);
        Matcher recognitionRelativeCutMatcher = matcherFor("([ATGCMRWSYKVHDBN]*)\\^([ATGCMRWSYKVHDBN]*)", adjustedRebaseDescriptor);
        Matcher recognitionAbsoluteCutMatcher = matcherFor("(\\((-?\\d+)/(-?\\d+)\\))?\\s?([ATGCMRWSYKVHDBN]+)\\s?\\((-?\\d+)/(-?\\d+)\\)", adjustedRebaseDescriptor);


        String recognitionSequence;
        // A bare sequence yields no cut positions.
        if(recognitionNoCutMatcher.matches()) {
            recognitionSequence = adjustedRebaseDescriptor;
        }
        else if(recognitionRelativeCutMatcher.matches()) {
            String leftCut = null;
            String leftSide = recognitionRelativeCutMatcher.group(1);
            String rightSide = recognitionRelativeCutMatcher.group(2);
            recognitionSequence = leftSide + rightSide;
            // The forward index is the count of bases left of the caret and the backward index the
            // count right of it, placing the lower-strand cut by mirroring; e.g. G^AATTC gives
            // (1/5), a 4-nucleotide 5' overhang.
            cutPositionList.add(new CutPosition(leftSide.length(), rightSide.length()));
        }
        else {// match the REBASE format
            if(!recognitionAbsoluteCutMatcher.matches()) {
                throw new IllegalArgumentException("Illegal recognition sequence descriptor: '" + adjustedRebaseDescriptor + "'");
            }

            // compute indices of the cut following the recognition sequence
            String leftCut = null;
            // Offsets after the sequence count from its end; e.g. GACGC(5/10) has length 5 and
            // gives the cut (10/15).
            recognitionSequence = recognitionAbsoluteCutMatcher.group(4);
            int sequenceLength = recognitionSequence.length();
            int rigthCutFirst = Integer.valueOf(recognitionAbsoluteCutMatcher.group(5));
            int rigthCutSecond = Integer.valueOf(recognitionAbsoluteCutMatcher.group(6));
            CutPosition rightCutPostion = new CutPosition(sequenceLength + rigthCutFirst, sequenceLength + rigthCutSecond);
            cutPositionList.add(rightCutPostion);
            // Group 1 holds the optional leading offsets; the cut before the sequence goes second
            // in the list.
            if(recognitionAbsoluteCutMatcher.group(1) != null) { // cut site before the recognition sequence was included
                String leftCutFirst = recognitionAbsoluteCutMatcher.group(2);
                String leftCutSecond = recognitionAbsoluteCutMatcher.group(3);
                // Leading offsets count leftward from the start, so (8/13) becomes (-8/-13).
                CutPosition leftCutPosition = new CutPosition(-Integer.valueOf(leftCutFirst), -Integer.valueOf(leftCutSecond));
                cutPositionList.add(leftCutPosition);
                // Compares only the overhang kinds, 5', 3' or blunt; a mismatch logs a warning and
                // both cuts are kept.
                if(Math.signum(rightCutPostion.overhang().getFivePrimeOverhangAmount()) != Math.signum(leftCutPosition.overhang().getFivePrimeOverhangAmount())) {
                    logger.warning("two cuts with different overhang type");
                }
            }
        }

        return new RecognitionInformation(new RestrictionPattern(recognitionSequence), cutPositionList);
    }

    /**
     * Returns a string describing the full recognition information for the enzyme in REBASE format.  For
     * example ^ATCGAT, or ATCGAT(3/3).
     *
     * @throws IllegalArgumentException if there are more than two cuts
     */
    public String toRebaseDescriptor() throws IllegalArgumentException {
        int numCuts = cutPositionList.size();

        // REBASE notation has room for at most one cut on each side of the sequence.
        if(numCuts > 2) {
            throw new IllegalArgumentException("Too many cuts for rebase format: " + numCuts);
        }

        String recognitionSequence = pattern.recognitionSequence();
        StringBuilder rebaseDescriptorBuilder = new StringBuilder();

        // List position decides placement: element 0 is written after the sequence and element 1
        // before it, mirroring the order forRebaseDescriptor builds.
        CutPosition leftCutPosition = numCuts >= 1 ? cutPositionList.get(0) : null;
        CutPosition rightCutPosition = numCuts >= 2 ? cutPositionList.get(1) : null;

        // The caret form is used only for a palindromic pattern with one cut whose indices are
        // both non-negative and sum to the sequence length; (1/5) on GAATTC gives "G^AATTC" again.
        if(pattern.isPalindromic() && numCuts == 1 &&
                leftCutPosition.forwardIndex >= 0 && leftCutPosition.backwardIndex >= 0 &&
                leftCutPosition.forwardIndex + leftCutPosition.backwardIndex == recognitionSequence.length()) {
            rebaseDescriptorBuilder.append(recognitionSequence.substring(0, leftCutPosition.forwardIndex));
            rebaseDescriptorBuilder.append("^");
            rebaseDescriptorBuilder.append(recognitionSequence.substring(leftCutPosition.forwardIndex));
        }
        else {
            // REBASE style cut site formatting
            if(rightCutPosition != null) {
                // Negating the indices turns (-8/-13) back into "(8/13)".
                rebaseDescriptorBuilder.append(formatCutPosition(-rightCutPosition.forwardIndex, -rightCutPosition.backwardIndex));
            }
            rebaseDescriptorBuilder.append(recognitionSequence);
            int pos = recognitionSequence.length();
            if(leftCutPosition != null) {
                // Subtracting the length turns indices into offsets from the end, e.g. (10/15) on
                // a 5-base sequence gives "(5/10)"; a caret-parsed cut (1/5) on a non-palindromic
                // 6-base sequence is written "(-5/-1)".
                rebaseDescriptorBuilder.append(formatCutPosition(leftCutPosition.forwardIndex - pos, leftCutPosition.backwardIndex - pos));
            }
        }

        return rebaseDescriptorBuilder.toString();
    }

    public boolean equals(Object obj) {
        if(!(obj instanceof RecognitionInformation)) {
            return false;
        }
        RecognitionInformation ris = (RecognitionInformation)obj;
        // Equal when both format to the same descriptor; either side having more than two cuts
        // makes this throw.
        return (toRebaseDescriptor().equals(ris.toRebaseDescriptor()));
    }

    public int hashCode() {
        return toRebaseDescriptor().hashCode();
    }

    public String toString() {
        return toRebaseDescriptor();
    }

    /** compares recognition information first by the pattern, then by the number of cuts and then by the cut positions
     * @see RestrictionPattern
     * @see CutPosition */
    public int compareTo(RecognitionInformation other) {

        // Cuts are compared position by position only while the counts are equal, so both lists
        // have an element at each index the loop reaches.
        int result = restrictionPattern().compareTo(other.pattern);
        if(result == 0) result = cutPositions().size() - other.cutPositions().size();
        int cutIndex = 0;
        while(result == 0 && cutIndex < cutPositionList.size()) {
            result = cutPositions().get(cutIndex).compareTo(other.cutPositions().get(cutIndex));
            cutIndex++;
        }
        return result;
    }
}
