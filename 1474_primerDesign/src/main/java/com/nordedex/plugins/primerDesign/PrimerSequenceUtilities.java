package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsHelper;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

/**
 * Provides a number of static methods to find and analyze oligos bound to template sequences.
 */
public class PrimerSequenceUtilities {
    
    
    private PrimerSequenceUtilities() {
    }

    /**
     * Parses an interval from a <code>Primer3Options</code> object.
     * @param key      "TARGET", "INCLUDED_REGION" or "PRIMER_PRODUCT_SIZE_RANGE"
     * @param options  options whose intervals will be parsed
     * @param maxLength  sequence length; larger values are clamped to it
     * @return  null if <code>key</code> is none of the above
     */
    public static SequenceAnnotationInterval parseInterval(String key, Primer3Options options, int maxLength) {
        // Any other key returns null, so callers such as formatInterval must pass one of these
        // three keys.
        if (!(key.equals("INCLUDED_REGION") || key.equals("TARGET") || key.equals("PRIMER_PRODUCT_SIZE_RANGE"))) {
            return null;
        }

        // Throws NumberFormatException if either option value is not an integer.
        int from = Integer.parseInt(options.getValueAsString(key + "_FROM"));
        int to = Integer.parseInt(options.getValueAsString(key + "_TO"));
        // Only the upper bound is clamped; values below 1 pass through unchanged.
        if (to > maxLength) to = maxLength;
        if (from > maxLength) from = maxLength;
        return new SequenceAnnotationInterval(from, to);
    }


    /**
     * Formats an interval parsed by {@link #parseInterval}.  Intervals are inclusive, and
     * looping intervals are allowed (where end < start).
     * @param key        "TARGET", "INCLUDED_REGION" or "PRIMER_PRODUCT_SIZE_RANGE"
     * @param options    options whose intervals will be parsed
     * @param maxLength  sequence length
     * @return  for "TARGET" and "INCLUDED_REGION" the start and the length, eg. '10,2' (start at base 10, two bases long);
     * otherwise the start and end, eg. '10-11'
     */
    public static String formatInterval(String key, Primer3Options options, int maxLength) {
        SequenceAnnotationInterval interval = parseInterval(key, options, maxLength);
        int from = interval.getFrom();
        int to = interval.getTo();

        if (!(key.equals("INCLUDED_REGION") || key.equals("TARGET"))) {
            return from + "-" + to;
        } else {
            // A looping interval wraps past the end, e.g. from 95 to 4 with maxLength 100 gives
            // 95,10.
            if (from > to) to += maxLength;
            return from + "," + (to - from + 1);
        }
    }




    /**
     * Find oligos binding to <code>seq</code> which match <code>primer</code>.
     *
     * @param seq                  The sequence we are finding oligo-binding sites on
     * @param primer               The primer we're investigating
     * @param allowedMismatches    the maximum number of mismatches per binding site
     * @param minLocation  percentage of the primer length before which no mismatch is allowed
     * @param maxLocation  percentage of the primer length from which on no mismatch is allowed
     * @param progressListener     Receives the progress; if its <code>setProgress</code> returns true the search is canceled
     * @param ignoreGaps           If false, a gap only matches a gap
     * @return a list of all binding sites of <code>primer</code> on <code>seq</code>
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException.Canceled  if the task is cancelled
     */
    static List<OligoMatch> findMatchingOligos(CharSequence seq, CharSequence primer, int allowedMismatches, int minLocation, int maxLocation, ProgressListener progressListener, boolean ignoreGaps) throws DocumentOperationException.Canceled {
        CharSequence oligo = CharSequenceUtilities.asUpperCase(seq);
        CharSequence primerSeq = CharSequenceUtilities.asUpperCase(primer);

        int seqLength = oligo.length();
        int primerLength = primerSeq.length();

        // Percentages become primer positions, e.g. a 20-base primer with minLocation 25 and
        // maxLocation 80 allows mismatches only at indices 5 through 15.
        int minMatchingExtensions = Math.max(0, primerLength * minLocation /100);
        int maxMatchingExtensions = primerLength * maxLocation / 100 - 1;

        // An ambiguous first primer base contributes one start state per canonical base.
        Set<State> primerState = getStatesAt(primerSeq, 0, ignoreGaps);

        List<OligoMatch> matchingOligos = new ArrayList<OligoMatch>();
        // Nulls from createCandidate are dropped by this list, so no null check is needed when
        // adding.
        List<PrimerCandidate> candidates = new NullIgnoringList<PrimerCandidate>();

        // in case there are any N or ? runs > 10bp we will ignore these regions. Find them now
        List<SequenceAnnotationInterval> ignoredAreas = findLongGaps(oligo);

        List<PrimerCandidate> candidatesSnapshot;
        for (int oligoIndex = 0; oligoIndex < seqLength; oligoIndex++) {
            // Progress is checked once per template position, so a cancel takes effect before the
            // next base is scanned.
            if (progressListener.setProgress(oligoIndex, seqLength))
                throw new DocumentOperationException.Canceled();          

            Set<State> unextendedMatchingCandidateState = getStatesAt(oligo, oligoIndex, ignoreGaps);

            // extend the existing possible candidates
            // iterate over a snapshot because candidates is modified in the loop
            candidatesSnapshot = new ArrayList<PrimerCandidate>(candidates);
            for (PrimerCandidate candidate : candidatesSnapshot) {
                // Each candidate is replaced by its extensions; one that cannot be extended simply
                // disappears.
                candidates.remove(candidate);

                int nextPrimerCharacterIndex = candidate.extensionCount + 1;

                List<PrimerCandidate> possibilities = new ArrayList<PrimerCandidate>();
                for (State candidateToExtend : unextendedMatchingCandidateState) {
                    possibilities.addAll(extendCandidates(candidate, candidateToExtend, primerSeq, nextPrimerCharacterIndex, allowedMismatches, minMatchingExtensions, maxMatchingExtensions, ignoreGaps));
                }
                
                for (PrimerCandidate possibility : possibilities) {
                    // A candidate reaching full primer length becomes a match and stops extending.
                    if (possibility.sequence.length() == primerLength) {   // we've found full-length primer.
                        matchingOligos.add(possibility.toOligoMatch());
                    } else {
                        candidates.add(possibility);
                    }
                }
            }

            // Candidates are cleared after the extension step, so a primer that completes on the
            // first base of a long N run is still reported.
            if (isCoveredByAny(oligoIndex, ignoredAreas)) {
                candidates.clear();   // too many Ns to rely on
            } else {
                // fold in the new starting primer character states into the Candidate list
                for (State pState : primerState) {
                    for (State sState : unextendedMatchingCandidateState ) {
                        PrimerCandidate candidate = createCandidate(oligoIndex, sState, pState, primerLength, allowedMismatches, minMatchingExtensions);
                        candidates.add(candidate);
                    }
                }

                // A single-base primer is complete as soon as it starts, and extension never
                // reaches it.
                if (primerLength == 1) {
                    for (PrimerCandidate candidate : candidates) {
                        matchingOligos.add(candidate.toOligoMatch());
                    }
                    candidates.clear();
                }
            }
        }    

        return matchingOligos;
    }

    private static boolean isCoveredByAny(int position, List<SequenceAnnotationInterval> intervals) {
        for(SequenceAnnotationInterval interval : intervals) {
            // Intervals are 1-based and position is 0-based, so the range runs from one before the
            // minimum index up to but not including the maximum.
            if (position >= (interval.getMinimumIndex() - 1) && position < interval.getMaximumIndex()) {
                return true;
            }
        }
        return false;
    }


    /*
     * Finds runs of more than 10 N or ? characters and returns them as 1-based intervals.
     */
    static List<SequenceAnnotationInterval> findLongGaps(CharSequence s) {
        List<SequenceAnnotationInterval> ignoredAreas = new ArrayList<SequenceAnnotationInterval>();

        int gapCount = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 'N' || c == '?') {
                gapCount++;
            } else {
                // Only runs of 11 or more count; a run of exactly 10 is kept.
                if (gapCount > 10) {
                    // i is the 0-based index of the first non-gap base, which equals the 1-based
                    // index of the last gap base, e.g. gaps at 0 to 10 give interval 1 to 11.
                    ignoredAreas.add(new SequenceAnnotationInterval(i - gapCount + 1, i));
                }
                gapCount = 0;
            }
        }
        // sequence might end with a lot of the gap characters too...
        if (gapCount > 10) {
            ignoredAreas.add(new SequenceAnnotationInterval(s.length() - gapCount + 1, s.length()));
        }
        return ignoredAreas;
    }

    private static List<PrimerCandidate> extendCandidates(PrimerCandidate candidate, State candidateToExtend, CharSequence primerSeq, int primerCharIndex, int allowedMismatches, int minMatchingExtensions, int maxMatchingExtensions, boolean ignoreGaps) {
        List<PrimerCandidate> extendedCandidates = new ArrayList<PrimerCandidate>();

        for (State primerMatchesThis : getStatesAt(primerSeq, primerCharIndex, ignoreGaps)) {


            String primerChar = primerMatchesThis.getCode();

            // An exact match returns at once with just this one extension, and any mismatch
            // extensions already collected are dropped.
            if (primerMatchesThis == candidateToExtend) {
                PrimerCandidate extendedCandidate = new PrimerCandidate(candidate);
                extendedCandidate.append(primerChar);
                return Collections.singletonList(extendedCandidate);
            } else {
                // we can have a mismatch while fewer than allowedMismatches were used
                // and the position lies within the allowed range.
                // try creating a new primer candidate in which this character goes unmatched
                if (candidate.score.size()  < allowedMismatches && primerCharIndex >= minMatchingExtensions && primerCharIndex <= maxMatchingExtensions) {
                    PrimerCandidate extendedCandidate = new PrimerCandidate(candidate, primerCharIndex);
                    extendedCandidate.append(primerChar);
                    extendedCandidates.add(extendedCandidate);
                }
            }
        }

        return extendedCandidates;
    }

    /**
     * Creates a starting candidate at <code>offset</code> if <code>targetChar</code> and <code>primerChar</code> are the same state.
     *
     * Otherwise a candidate with a mismatch at <code>offset</code> is returned if mismatches are allowed from the first base,
     * else null.
     *
     * @param offset  position in the template at which the candidate starts
     * @return the new candidate or null
     */
    private static PrimerCandidate createCandidate(int offset, State targetChar, State primerChar, int primerLength, int allowedMismatches, int minMatchingExtensions) {
        String primerCharString = primerChar.getCode();

        if (primerChar == targetChar) {
            return new PrimerCandidate(offset, primerCharString, primerLength);
        } else {
            // no point trying to find a mismatch if 0 mismatches allowed by user, or if mismatches aren't allowed at the first base
            if (allowedMismatches > 0 && minMatchingExtensions == 0) {
                PrimerCandidate candidate = new PrimerCandidate(offset, primerCharString, primerLength);
                candidate.score.add(offset);
                return candidate;
            } else {
                return null;
            }
        }
    }

    private static Set<State> getStatesAt(CharSequence sequence, int position, boolean ignoreGaps) {
        Set<State> states = new HashSet<State>();
        NucleotideState nucleotideAtPosition = Nucleotides.getState(sequence.charAt(position));

        // With ignoreGaps true a gap is treated like any other state, and ambiguous states expand
        // to their canonical bases.
        if (ignoreGaps || !nucleotideAtPosition.isGap()) {
            if (nucleotideAtPosition.isAmbiguous()) {
                states.addAll(nucleotideAtPosition.getCanonicalStates());   // for DNA just get elementary nucleotides
            } else {
                states.add(nucleotideAtPosition);
            }
        } else {
            // a gap only matches a gap
            states.add(nucleotideAtPosition);
        }
        return states;
    }

    /** Convenience method for getting the number of possible combinations for an ambiguous sequence */
    static int countCombinations(CharSequence ambiguousSeq) {
        int combinations = 1;
        for (int i = 0; i < ambiguousSeq.length(); i++) {
            combinations *= Nucleotides.getState(ambiguousSeq.charAt(i)).getCanonicalStates().size();
        }
        return combinations;
    }

    /**
     * Returns the number of ungapped positions the two intervals cover.  For coverage that spans ungapped sequences this
     * is simply the length of coverage, and for coverage spanning an alignment gap it will be shorter.
     *
     * Assumes interval1 and interval2 are on the same strand.
     */
    static int getUngappedSpan(SequenceDocument srcSequence, SequenceAnnotationInterval interval1, SequenceAnnotationInterval interval2) {
        // The span runs from the smallest start to the largest end; intervals are 1-based, hence
        // min - 1 in the subsequence.
        int min = Math.min(interval1.getMinimumIndex(), interval2.getMinimumIndex());
        int max = Math.max(interval1.getMaximumIndex(), interval2.getMaximumIndex());

        return max - min + 1 - srcSequence.getCharSequence().subSequence(min - 1, max).count('-');
    }

    /**
     * Creates all the possible expansions of an ambiguous nucleotide sequence.
     */
    static List<String> expandAmbiguities(String ambiguousSequence) throws DocumentOperationException {

        // Throws on the first character that is not a nucleotide, before any expansion starts.
        List<Set<State>> separateNucleotides = new LinkedList<Set<State>>();
        for (char nucleotide : ambiguousSequence.toCharArray()) {
            NucleotideState nucleotideState = Nucleotides.getState(nucleotide);
            if (nucleotideState == null) throw new DocumentOperationException("Invalid character for a nucleotide sequence: " + nucleotide);
            separateNucleotides.add(nucleotideState.getCanonicalStates());
        }

        ListIterator<Set<State>> iterator = separateNucleotides.listIterator();
        List<String> variations = new LinkedList<String>();
        StringBuilder builder = new StringBuilder("");

        // Every sequence in the output has the same length as the input, and their count is the
        // product of the canonical state counts.
        expandRecursively(builder, variations, iterator);
        return variations;
    }

    private static void expandRecursively(StringBuilder builder, List<String> output, ListIterator<Set<State>> iterator) {
        // Calls next on the iterator with no check, so the input sequence must not be empty.
        Set<State> currentNucleotides = iterator.next();
        if (!iterator.hasNext()) {
            // we are at the end of the input sequence
            String prefix = builder.toString();
            for (State nucleotide : currentNucleotides) {
                output.add(prefix + nucleotide.getCode());
            }
        } else {
            for (State nucleotide : currentNucleotides) {
                // if we have more nucleotides to iterate over, then make a new StringBuilder
                // and recursively create all possible completions of the sequence for this new StringBuilder.
                StringBuilder newBuilder = new StringBuilder(builder);
                newBuilder.append(nucleotide.getCode());
                expandRecursively(newBuilder, output, iterator);
            }
        }

        // step back so the caller continues from its own position
        if (iterator.hasPrevious())  iterator.previous();
    }


    /**
     * Returns only the annotations from <code>oligoAnnotations</code> whose intervals don't end in end gaps of
     * <code>alignment</code> and whose ends don't lie inside an annotation of type 'trimmed'.
     */
    static List<SequenceAnnotation> filterTrimmedAnnotations(List<SequenceAnnotation> oligoAnnotations, SequenceDocument alignment) throws DocumentOperationException {

        List<SequenceAnnotation> trimmedAnns = SequenceUtilities.getAnnotationsOfType(alignment.getSequenceAnnotations(), "trimmed");

        List<SequenceAnnotation> filteredAnns = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation annotation : oligoAnnotations) {
            boolean keep = true;
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                // An annotation is kept only if every one of its intervals passes.
                keep = keep && isWithinTrimmed(trimmedAnns, interval, alignment);
            }

            if (keep) filteredAnns.add(annotation);
        }
        return filteredAnns;
    }

    private static boolean isWithinTrimmed(List<SequenceAnnotation> trimmed, SequenceAnnotationInterval interval, SequenceDocument alignment) {
        EndGapsHelper gapHelper = new EndGapsHelper(new CharSequence[]{alignment.getCharSequence()},  true);
        // Interval indices are 1-based, while EndGapsHelper takes 0-based positions.
        if (gapHelper.isEndGap(0,interval.getMinimumIndex() - 1)) return false;
        if (gapHelper.isEndGap(0,interval.getMaximumIndex() - 1)) return false;

        for (SequenceAnnotation trimmedAnnotation : trimmed) {
            for (SequenceAnnotationInterval trimmedInterval : trimmedAnnotation.getIntervals()) {
                if (trimmedInterval.contains(interval.getMinimumIndex()) || trimmedInterval.contains(interval.getMaximumIndex())) return false;
            }
        }

        return true;
    }

    /**
     * @param directionFull  The direction annotation of the full primer.  eg. _LEFT, _RIGHT or _INTERNAL_OLIGO
     * @return  Primer description eg. "forward primer", "reverse primer", "DNA probe binding site".
     */
    static String getPrimerDescription(String directionFull) {
        if (directionFull.equals("_INTERNAL_OLIGO")) return "DNA probe binding site";
        else return (directionFull.equals("_LEFT") ? "forward" : "reverse") + " primer";
    }


    public static String describePrimerSet(List<? extends  CharSequence> primerSet) {
        // Elements are in the order left primer, right primer, probe, matching primerTypeLabels;
        // null elements are listed as missing.
        if (primerSet.size() != 3) throw new RuntimeException("Attempted to string represent this array, but the size wasn't 3: " + primerSet);

        String primerDescriptor = "";

        String missing = "";
        for(int i = 0; i < 3; i++) {
            if(primerSet.get(i) == null) {
                missing += "no " + primerTypeLabels[i] + ", ";
            } else {
                primerDescriptor += primerTypeLabels[i] + ": '" + primerSet.get(i) + "', ";
            }
        }
        if (primerDescriptor.length() > 0) primerDescriptor = primerDescriptor.substring(0,primerDescriptor.length() - 2);
        if (missing.length() > 0) missing = missing.substring(0,missing.length() - 2);

        // A ", " separator is always added, even when nothing is missing or nothing is present.
        primerDescriptor += ", " + missing;
        return primerDescriptor;
    }

    final static String[] primerTypeLabels = { "left primer", "right primer", "probe"};

    /**
     * A primer binding site: the matched sequence, its interval and the mismatch positions.
     */
    static class OligoMatch {
        OligoMatch(CharSequence oligo, SequenceAnnotationInterval interval, IntList score) {
            this.sequence = oligo;
            this.interval = interval;
            this.score = score;
        }
        CharSequence sequence;
        SequenceAnnotationInterval interval;
        IntList score;

        public String toString() {
            return sequence.toString();
        }
    }

    /**
     * A simple holder for a currently extending oligo candidate.  Holds the start offset on the template,
     * the matched sequence so far and the positions of its mismatches.
     */
    private static class PrimerCandidate {
        int start;
        int extensionCount;
        int maxLength;
        StringBuilder sequence;
        IntList score = new IntList();

        PrimerCandidate(int start, String base, int maxLength) {
            this.start = start;
            this.extensionCount = 0;
            this.maxLength = maxLength;
            sequence = new StringBuilder(maxLength);
            sequence.append(base);
        }

        PrimerCandidate(PrimerCandidate toClone) {
            this(toClone, null);
        }

        /**
         * Creates a copy of <tt>toClone</tt>.  If <tt>doubleMismatchIndex</tt> is non-null then a mismatch
         * at this primer position is recorded in the copy.
         *
         * @param toClone  the candidate to clone
         * @param doubleMismatchIndex  the primer position of the new mismatch, or null for a plain copy
         */
        PrimerCandidate(PrimerCandidate toClone, Integer doubleMismatchIndex) {
            this.start = toClone.start;
            this.extensionCount = toClone.extensionCount;
            this.maxLength = toClone.maxLength;
            this.sequence = new StringBuilder(maxLength);
            this.sequence.append(toClone.sequence.toString());
            this.score = new IntList(toClone.score.values());
            // The copy gets its own score list, so recording a mismatch does not change the
            // original candidate.
            if(doubleMismatchIndex != null) this.score.add(doubleMismatchIndex);
        }

        void append(String primerMatch) {
            assert sequence.length() < maxLength;
            sequence.append(primerMatch);
            extensionCount++;
        }

        


        OligoMatch toOligoMatch() {
            // Converts the 0-based start to a 1-based interval of exactly maxLength bases.
            return new OligoMatch(sequence.toString(), new SequenceAnnotationInterval(start + 1, start + this.maxLength), score);
        }
    }

    public static class ScoredIndex {
        public double value;
        public int index;

        public ScoredIndex(double value, int i) {
            this.value = value;
            index = i;
        }

    }

    public static interface Scorer<E> {

        public double score(E e);
    }

    private static <T> ScoredIndex findMaxScoring(List<T> list, Scorer<T> scorer){
        if(list.size() == 0){
            return null;
        }
        ScoredIndex maxIndex = null;
        for(int i=0; i<list.size(); i++){
            T t = list.get(i);
            double score = scorer.score(t);
            if(maxIndex == null){
                maxIndex = new ScoredIndex(score, i);
            }
            else if(maxIndex.value < score){
                maxIndex.value = score;
                maxIndex.index = i;
            }
        }
        return maxIndex;
    }

    public static <T extends CharSequence> T selectBestByGc(List<T> listToSelectBy, boolean mostGc){
        ScoredIndex scoredIndex = findMaxScoring(listToSelectBy, new GcContentScorer<T>(mostGc));
        return scoredIndex == null ? null : listToSelectBy.get(scoredIndex.index);
    }

    public static class GcContentScorer<T extends CharSequence> implements Scorer<T>{
        private String gcChars;
        private String atChars;

        public GcContentScorer(boolean mostGc){
            // For mostGc false the scorer counts A/T, so the highest score picks the most AT-rich
            // sequence.
            this.gcChars = mostGc ? "CcGg" : "AaTt";
            this.atChars = mostGc ? "AaTt" : "CcGg";
        }

        public double score(T sequence) {
            int gcCount = 0;
            for (int index = 0; index < sequence.length(); index++) {
                char base = sequence.charAt(index);
                if (gcChars.indexOf(base) != -1)
                    gcCount++;
                else if(atChars.indexOf(base) == -1)   // just to check if in allowed char set / validate..
                    throw new IllegalArgumentException("The character " + base + " is not valid. Sequence can only contain acgt (case insensitive), was " + sequence);
            }
            // Result is a percentage from 0 to 100; an empty sequence gives NaN.
            return gcCount * 100.0 / sequence.length();

        }
    }

    /**
     * Orders matches by end, then by start; with a modulus, positions are reduced first so matches
     * on a looped sequence compare by wrapped position.
     */
    static class OligoMatchComparator implements Comparator<OligoMatch> {
        private Integer modulus;
        public OligoMatchComparator() {
            this(null);
        }

        public OligoMatchComparator(Integer modulus) {
            this.modulus = modulus;
        }

        public int compare(OligoMatch o1, OligoMatch o2) {
            int o1Start = o1.interval.getMinimumIndex();
            int o1End = o1.interval.getMaximumIndex();
            int o2Start = o2.interval.getMinimumIndex();
            int o2End = o2.interval.getMaximumIndex();

            if (modulus != null) {
                o1Start %= modulus;
                o1End %= modulus;
                o2Start %= modulus;
                o2End %= modulus;
            }

            if (o1End > o2End) {
                return 1;
            } else {
                if (o1End == o2End) {
                    if (o1Start > o2Start) {
                        return 1;
                    } else {
                        return o1Start == o2Start ? 0 : -1;
                    }
                } else return -1;

            }
        }
    }
}
