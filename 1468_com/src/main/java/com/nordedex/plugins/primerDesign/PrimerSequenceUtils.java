/*
 * Static helpers for primer design on nucleotide sequences. They count and expand the concrete
 * sequences an ambiguous primer stands for, collapse or canonicalize ambiguity codes, measure GC
 * content and the span of a primer pair, and filter annotations that touch trimmed regions. Others
 * describe gap runs and primer triples as text, order intervals, and group annotations. The
 * methods share no state. Most look up characters with Nucleotides.getState and work on canonical
 * state sets, and findSmallestCommonState is the step shared by resolveAmbiguity and
 * canonicalizeByBase.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.P;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsHelper;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.exception.AccumulatingException;
import com.nordedex.utilities.combinations.Combinations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class PrimerSequenceUtils {
    /**
     * Indexed in step with the three-element list describePrimers expects: left, right, probe.
     */
    private static final String[] PRIMER_LABELS = new String[]{"left primer", "right primer", "probe"};
    
    private PrimerSequenceUtils(){
    }

    /**
     * Removes gaps, then multiplies the number of canonical bases at each position. For example,
     * "ANR" gives 1 × 4 × 2 = 8. An empty or all-gap input gives 1.
     */
    public static int countPossibleSequences(CharSequence unambiguousSequence) {
        unambiguousSequence = SequenceUtilities.removeGaps(unambiguousSequence);
        int count = 1;
        for(int i = 0; i < unambiguousSequence.length(); i++) {
            NucleotideState state = Nucleotides.getState(unambiguousSequence.charAt(i));
            count *= state.getCanonicalStates().size();
        }
        return count;
    }

    /**
     * Indices are 1-based and inclusive, as the subSequence(min - 1, max) call shows. Returns the
     * pair's length in ungapped bases, widened by any primer extensions. Example on a circular
     * 100-base sequence with no extensions, left 90..95 and right 5..10: right is shifted to
     * 105..110, so min is 90 and max is 110, and the sequence is repeated ceil(110/100) + 1 = 3
     * times. With no gaps in 90..110, the result is 110 - 90 + 1 = 21.
     */
    public static int getPrimerPairSpanLength(CharSequence sequence, boolean isCircular, SequenceAnnotationInterval left, SequenceAnnotationInterval right, PrimerExtensions primerExtensions) {
        if(!isCircular && left.getMinimumIndex() > right.getMinimumIndex()) {
            throw new IllegalArgumentException(
                "You specified a non circular sequence and the left primer " + left +
                    " less than the right primer " + right + ", which is invalid."
            );
        }
        final int originalLen = sequence.length();
        String originalPartner = right.toString();


        // To make calculations easier assume left primer is always on left
        if (right.getMinimumIndex() < left.getMinimumIndex()) {
            // The right interval moves by one sequence length only when it starts first, so min
            // and max stay increasing across the origin of a circular sequence.
            right = right.offsetBy(sequence.length());
        }

        int min;
        int max;
        // With extensions, a right-directed interval reaches further left by the forward extension
        // length, and a left-directed one further right by the reverse extension length. Without
        // extensions, the interval ends are used as they are.
        if (Objects.nonNull(primerExtensions)) {
            min = Math.min(getLeftExtent(left, primerExtensions), getLeftExtent(right, primerExtensions));
            max = Math.max(getRightExtent(left, primerExtensions), getRightExtent(right, primerExtensions));
        } else {
            min = Math.min(left.getMinimumIndex(), right.getMinimumIndex());
            max = Math.max(left.getMaximumIndex(), right.getMaximumIndex());
        }

        // Repeating the sequence ceil(max / length) + 1 times makes the shifted indices past the
        // original end valid for subSequence.
        if(isCircular) {
            sequence = CharSequenceUtilities.repeatedCharSequence(
                sequence,
                (int) Math.round(Math.ceil((double)max / sequence.length())) + 1
            );
        }

         SequenceCharSequence charSeq = SequenceCharSequence.valueOf(sequence);
         int gaps;
        try {
            // Gaps are counted only within the primers' own bounds, not the extended min..max, and
            // are then subtracted from the span.
            gaps = charSeq
                .subSequence(Math.min(left.getMinimumIndex(), right.getMinimumIndex()) - 1,
                             Math.max(left.getMaximumIndex(), right.getMaximumIndex()))
                .count('-');
        } catch(IndexOutOfBoundsException e) {
            // Rethrows with the intervals, bounds and lengths attached, so an out-of-range index
            // can be diagnosed.
            throw new AccumulatingException(e)
                .addInfo("primer=" + left + "\n")
                .addInfo("partner=" + right + "\n")
                .addInfo("min=" + min + "\n")
                .addInfo("max=" + max + "\n")
                .addInfo("seqClass=" + sequence.getClass()+"\n")
                .addInfo("seqLen=" + sequence.length() + "\n")
                .addInfo("charSeqLen=" + charSeq.length())
                .addInfo("originalLen=" + originalLen)
                .addInfo("originalPartner=" + originalPartner)
                .addInfo("isCircular=" + isCircular + "\n");
        }
        return max - min + 1 - gaps;
     }

    /**
     * Only right-directed intervals are pushed left, and only when a forward extension sequence is
     * present; otherwise the plain minimum index is returned.
     */
    private static int getLeftExtent(SequenceAnnotationInterval intervalAnnotation, PrimerExtensions primerExtensions) {

        if(intervalAnnotation.getDirection().isDirectedRight()) {
            DefaultNucleotideSequence primerExtension = primerExtensions.getSequence(OligoType.Forward);
            if (Objects.nonNull(primerExtension)) {
                return intervalAnnotation.getMinimumIndex() - primerExtension.getSequenceLength();
            }
        }
        return intervalAnnotation.getMinimumIndex();
    }


    /**
     * Mirror of getLeftExtent: only left-directed intervals are pushed right, by the reverse
     * extension length.
     */
    private static int getRightExtent(SequenceAnnotationInterval intervalAnnotation, PrimerExtensions primerExtensions) {
        if(intervalAnnotation.getDirection().isDirectedLeft()) {
            DefaultNucleotideSequence primerExtension = primerExtensions.getSequence(OligoType.Reverse);
            if (Objects.nonNull(primerExtension)) {
                return intervalAnnotation.getMaximumIndex() + primerExtension.getSequenceLength();
            }
        }
        return intervalAnnotation.getMaximumIndex();
    }

    /**
     * Each non-gap ambiguous character adds a list of its canonical states, in order of position,
     * and calls the builder's no-argument a(). Every other character, gaps included, is passed to
     * the builder as is. An unknown character throws IllegalArgumentException.
     */
    public static List<String> expandAmbiguities(String input){
        P.a baseProteinBuilder = new P.a();
        List<List<State>> ambiguities = new LinkedList<>();
        for(char c : input.toCharArray()) {
            NucleotideState state = Nucleotides.getState(c);
            if(state == null) throw new IllegalArgumentException("Invalid character for a nucleotide sequence: " + c);
            if(!state.isGap() && state.isAmbiguous()) {
                baseProteinBuilder.a();
                Set<State> canonicalStates = state.getCanonicalStates();
                ambiguities.add(new ArrayList<>(canonicalStates));
            } else {
                baseProteinBuilder.a(c);
            }
        }
        // With no ambiguous positions, the input itself is the only result and the builder is
        // never finished.
        if(ambiguities.isEmpty()) return Collections.singletonList(input);
        P baseProtein = baseProteinBuilder.b();

        List<String> expandedSequences = new ArrayList<>();
        // One output string is added per list yielded by Combinations.d, built from the codes of
        // that list's states.
        for(List<State> combos : Combinations.d(ambiguities)) {
            expandedSequences.add(baseProtein.a(combos.stream().map(State::getCode).collect(Collectors.toList())));
        }
        return expandedSequences;
    }

    /**
     * Returns a new list containing only the annotations which do not overlap with trimmed regions.
     * This list is in the same order as the source list, and does not contain any additional annotations.
     * Internal gaps are not considered trimmed.
     *
     * @param annotations list of potential primers (or annotations of any kind)
     * @param sequenceDocument sequence containing the annotation
     * @return annotations which do not overlap with any trimmed regions of the sequence
     */
    public static List<SequenceAnnotation> filterUntrimmedAnnotations(List<SequenceAnnotation> annotations, SequenceDocument sequenceDocument) {
        return filterAnnotationsByTrim(annotations, sequenceDocument, false);
    }

    /**
     * An annotation is kept only if every one of its intervals passes. Once one interval fails,
     * the && skips the remaining checks. With inverse false, intervals touching end gaps are also
     * rejected.
     */
    private static List<SequenceAnnotation> filterAnnotationsByTrim(List<SequenceAnnotation> annotations, SequenceDocument sequenceDocument, boolean inverse) {
        List<SequenceAnnotation> trimAnnotations = SequenceUtilities.getAnnotationsOfType(sequenceDocument.getSequenceAnnotations(), "trimmed");
        List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation a : annotations) {
            boolean annotationHasNoTrim = true;
            for(SequenceAnnotationInterval i : a.getIntervals()) {
                annotationHasNoTrim = annotationHasNoTrim && isIntervalFree(trimAnnotations, i, inverse, sequenceDocument);
            }
            if(annotationHasNoTrim) filtered.add(a);
        }
        return filtered;
    }

    private static boolean isIntervalFree(List<SequenceAnnotation> annotations, SequenceAnnotationInterval interval, boolean inverse, SequenceDocument sequenceDocument) {
        // The end-gap check applies only in the non-inverse mode. The helper is given a
        // one-element array, which is why sequence index 0 is queried.
        if(!inverse) {
            // will deal with end gaps
            EndGapsHelper helper = new EndGapsHelper(new CharSequence[]{sequenceDocument.getCharSequence()}, true);
            // change from 1-based to 0-based
            if(helper.isEndGap(0, interval.getMinimumIndex() - 1) || helper.isEndGap(0, interval.getMaximumIndex() - 1)) return false;
        }
        // Only the interval's two end positions are tested for containment in each trimmed
        // interval.
        for(SequenceAnnotation a : annotations) {
            for(SequenceAnnotationInterval i : a.getIntervals()) {
                if(i.contains(interval.getMinimumIndex())) return false;
                if(i.contains(interval.getMaximumIndex())) return false;
            }
        }
        return true;
    }

    /**
     * Returns a string describing which ranges of a char sequence are gaps ('-' or '?').
     * The string will be in format "position,length position2,length2 ..." using 0-indexed positions.
     *
     * @param sequence sequence of characters to check
     * @return String describing all the gap ranges of the sequence, or null if sequence contains no '-' or '?' characters.
     */
    public static String describeGapRanges(String sequence) {
        // Mapping '-' to '?' lets one comparison find both gap characters. Example: "AC--T?" gives
        // "2,2 5,1".
        char[] chars = sequence.replace("-", "?").toCharArray();

        StringBuilder gaps = new StringBuilder();
        String separator = "";

        // Starting at -2 makes currentEnd == i - 1 false at i = 0, so nothing is written before
        // the first gap.
        int currentStart = -2;
        int currentEnd = -2;

        // Runs one step past the end, so a gap run reaching the last character is still written
        // before the break.
        for (int i = 0; i < chars.length + 1; i++) {
            //dump text if next character is not gap (or end of sequence)
            if(i == chars.length || chars[i] != '?') {
                // A run has just ended when the previous character was a gap, so its start and
                // length are appended here.
                if(currentEnd == i - 1) { //need to dump
                    gaps.append(separator).append(currentStart).append(",").append((currentEnd - currentStart + 1));
                    separator = " ";
                }
                if(i == chars.length) break;
            }

            if(chars[i] == '?') {
                // Extends the current run if the previous character was a gap; otherwise a new run
                // starts at i.
                if(currentEnd == i - 1) {
                    currentEnd = i;
                } else {
                    currentStart = i;
                    currentEnd = i;
                }
            }
        }
        return gaps.length() == 0 ? null : gaps.toString();
    }

    /**
     * Requires exactly three entries (left, right, probe), with null marking a missing one.
     * Example: ["ACGT", null, "TTT"] gives "left primer: 'ACGT', probe: 'TTT', no right primer".
     */
    public static String describePrimers(List<? extends CharSequence> primers){
        if(primers.size() != 3){
            throw new RuntimeException("Attempted to string represent this array, but the size wasn't 3: " + primers);
        }

        String presentPrimersString = "";
        String missingPrimersString = "";

        for(int i = 0; i < 3; i++){
            if(primers.get(i) == null){
                missingPrimersString += "no " + PRIMER_LABELS[i] + ", ";
            }else{
                presentPrimersString += PRIMER_LABELS[i] + ": '" + primers.get(i) + "', ";
            }
        }

        // Drops the trailing ", " from each part before they are joined.
        if(presentPrimersString.length() > 0){
            presentPrimersString = presentPrimersString.substring(0, presentPrimersString.length() - 2);
        }

        if(missingPrimersString.length() > 0){
            missingPrimersString = missingPrimersString.substring(0, missingPrimersString.length() - 2);
        }

        return presentPrimersString + ", " + missingPrimersString;
    }

    /**
     * Orders regions by interval end, then by start; equal ends and starts compare as 0. With a
     * modulus, positions are reduced first, e.g. modulus 100 turns end 105 into 5, so wrapped
     * intervals sort near the origin.
     */
    public static class IntervalOrderComparator implements Comparator {

        private final Integer modulus;

        public IntervalOrderComparator() {
            this(null);
        }

        public IntervalOrderComparator(Integer modulus) {
            this.modulus = modulus;
        }

        public int compareIntervals(SequenceRegion region1, SequenceRegion region2) {
            int start1 = region1.getInterval().getMinimumIndex();
            int end1 = region1.getInterval().getMaximumIndex();
            int start2 = region2.getInterval().getMinimumIndex();
            int end2 = region2.getInterval().getMaximumIndex();
            if(modulus != null) {
                start1 = start1 % modulus;
                end1 = end1 % modulus;
                start2 = start2 % modulus;
                end2 = end2 % modulus;
            }
            if(end1 > end2) {
                return 1;
            } else if(end1 == end2) {
                if(start1 > start2) {
                    return 1;
                } else if(start1 == start2) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareIntervals((SequenceRegion)o1, (SequenceRegion)o2);
        }

    }

    protected interface Scorer<T>{

        double score(T testVal);

    }

    protected static class ScoredIndex {
        protected double score;
        protected int index;
        protected ScoredIndex(double score, int index) {
            this.score = score; this.index = index;
        }

    }

    /**
     * Returns null for an empty list. Only a strictly higher score replaces the best, so on ties
     * the earliest index wins.
     */
    private static <T> ScoredIndex findHighestScore(List<T> primers, Scorer<T> scorer) {
        if(primers.size() == 0) return null;
        ScoredIndex best = null;
        for(int i = 0; i < primers.size(); i++) {
            T p = primers.get(i);
            double score = scorer.score(p);
            if(best == null) {
                best = new ScoredIndex(score, i);
            } else if(best.score < score) {
                best.score = score;
                best.index = i;
            }
        }
        return best;
    }

    /**
     * For each base, the canonical states are split into G/C and A/T sets, and base true selects
     * the G/C set. The smallest nucleotide state covering the selected set replaces the character,
     * keeping its case; if the set is empty, the character is kept. Example: 'R' (A or G) becomes
     * 'G' with base true and 'A' with false.
     */
    public static String canonicalizeByBase(String sequence, boolean base) {
        StringBuilder builder = new StringBuilder();
        for(char c : sequence.toCharArray()) {
            NucleotideState state = Nucleotides.getState(c);
            if (state == null) {
                throw new IllegalArgumentException("Character '" + c + "' wasn't a valid nucleotide or ambiguity code");
            }
            Set<State> gc = new HashSet<State>();
            Set<State> at = new HashSet<State>();
            for(State canon : state.getCanonicalStates()) {
                if (Nucleotides.isGCstate(canon)) {
                    gc.add(canon);
                }
                if (Nucleotides.isATstate(canon)) {
                    at.add(canon);
                }
            }
            Set<State> dominant = base ? gc : at;
            
            if(dominant.isEmpty()) {
                builder.append(c);
            } else {
                String code = findSmallestCommonState(dominant).getCode();
                builder.append(Character.isUpperCase(c) ? code.toUpperCase() : code.toLowerCase());
            }
        }
        return builder.toString();
    }

    /**
     * Each G/C canonical state of a character counts once, so a code covering both G and C adds
     * two. An empty string gives 0/0 in double arithmetic, which is NaN.
     */
    public static double gcContent(String sequence) {
        int gcBases = 0;
        for(char c : sequence.toCharArray()) {
            NucleotideState state = Nucleotides.getState(c);
            if (state == null) {
                throw new IllegalArgumentException("Character '" + c + "' wasn't a valid nucleotide or ambiguity code");
            }
            for(State canon : state.getCanonicalStates()) {
                if (Nucleotides.isGCstate(canon)) {
                    gcBases++;
                }
            }
        }
        return (double)gcBases / sequence.length();
    }


    /**
     * Collapses each base using an ambiguity code into the single base that the code represents.
     * If the code is ambiguous between more than one base, one of the bases will be selected arbitrarily.
     * 
     * @param sequence sequence which may or may not contain ambiguity codes
     * @return a sequence containing no ambiguity codes, or an empty sequence if the input was empty
     */
    public static String collapseAmbiguities(String sequence) {
        StringBuilder builder = new StringBuilder();
        // Gaps are copied through unchanged. Any other character takes the first canonical state
        // from its set's iterator, in the input character's case.
        for(char c : sequence.toCharArray()) {
            NucleotideState state = Nucleotides.getState(c);
            if(state == null) {
                throw new IllegalArgumentException("Character '" + c + "' wasn't a valid nucleotide or ambiguity code");
            } else if(state.isGap()) {
                builder.append(c);
            } else {
                if(state.getCanonicalStates().size() > 0) {
                    boolean isUpper = Character.isUpperCase(c);
                    String code = state.getCanonicalStates().iterator().next().getCode();
                    builder.append(isUpper ? code.toUpperCase() : code.toLowerCase());
                } else {
                    //invalid
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Each character must be a known code. The result is the narrowest state covering all of them,
     * e.g. ['A', 'G'] gives R.
     */
    public static State resolveAmbiguity(List<Character> combo) {
        List<State> states = new ArrayList<State>();
        for(Character c : combo) {
            NucleotideState ns = Nucleotides.getState(c);
            if(ns == null) {
                throw new IllegalArgumentException("Character '" + combo + "' wasn't a recognised nucleotide or ambiguity code");
            }
            states.add(ns);
        }
        return findSmallestCommonState(states);
    }

    /**
     * Unions the canonical bases of all inputs, then scans Nucleotides.getStates for the state
     * with the fewest canonical bases that still contains them all. On ties the first found is
     * kept, and null is returned if none qualifies.
     */
    private static State findSmallestCommonState(Collection<State> states) {
        Set<State> canonicals = new HashSet<State>();
        if(states.isEmpty()) {
            throw new IllegalArgumentException("can't call this on an empty collection");
        }
        for(State s : states) {
            if(!(s instanceof NucleotideState)) {
                throw new IllegalArgumentException("State '" + s + "' wasn't a recognised nucleotide state");
            }
            canonicals.addAll(((NucleotideState)s).getCanonicalStates());
        }
        State smallest = null;
        for(State s : Nucleotides.getStates()) {
            if(s.getCanonicalStates().containsAll(canonicals)) {
                if(smallest == null || s.getCanonicalStates().size() < smallest.getCanonicalStates().size()) {
                    smallest = s;
                }
            }
        }
        return smallest;
    }
    /**
     * Groups annotations by key returned by function. Only annotations matching filter function are grouped.
     * Functions and filter accept an instance of {@link SequenceAnnotation} type.
     *
     * @param annotations - A list of annotations to group.
     * @param filterFunc - A filter, which determines whether annotation should be grouped or not
     * @param groupFuncs - A function (for example mapping annotation instances to annotation qualifiers).
     * @return - A collection of lists of annotations grouped by key.
     */
    @SafeVarargs
    public static Collection<List<SequenceAnnotation>> groupAnnotations(
            List<SequenceAnnotation> annotations,
            final Function<SequenceAnnotation, Boolean> filterFunc,
            final Function<SequenceAnnotation, Object> ...groupFuncs
    ) {
        // The key for each annotation is the list of groupFuncs results in argument order, so two
        // annotations share a group only when every function returns equal values. groupingBy does
        // not specify the order of the returned groups.
        return annotations.stream()
                .filter(filterFunc::apply)
                .collect(Collectors.groupingBy(primer ->  Stream.of(groupFuncs)
                        .map( func -> func.apply(primer))
                        .collect(Collectors.toList())))
                .values();
    }
}
