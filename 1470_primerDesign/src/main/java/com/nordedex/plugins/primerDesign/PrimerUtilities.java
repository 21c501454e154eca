package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.S;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EndGapsHelper;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.combinations.Combinations;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

public class PrimerUtilities {

    private PrimerUtilities() {
    }

    /**
     * Product of the canonical state counts over the ungapped sequence, e.g. "ANR" gives 1*4*2 =
     * 8; an empty sequence gives 1. The int product can overflow on long ambiguous runs.
     */
    public static int countAmbiguityCombinations(CharSequence sequence) {
        sequence = SequenceUtilities.removeGaps(sequence);
        int count = 1;
        for(int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            NucleotideState state = Nucleotides.getState(c);
            count *= state.getCanonicalStates().size();
        }
        return count;
    }

    /**
     * Counts the length of the given primer pair on the document
     * @param doc - the document the primer pair is on. Used to find the length of the sequence and whether it is circular or not
     * @param primer - the left primer of the primer pair
     * @param other - the right primer of the primer pair
     * @return the length of the primer pair
     */
    public static int countPrimerSpan(SequenceDocument doc, SequenceAnnotationInterval primer, SequenceAnnotationInterval other) {
        return countPrimerPairSpan(doc.getCharSequence(), doc.isCircular(), primer, other);
    }

    /**
     * Counts the length of the given primer pair on the document
     * @param sequence - the CharSequence to count the length of
     * @param isCircular - a boolean indicating if the CharSequence is circular or not
     * @param primer - the left primer of the primer pair
     * @param other - the right primer of the primer pair
     * @return the length of the primer pair
     */
    public static int countPrimerPairSpan(CharSequence sequence, boolean isCircular, SequenceAnnotationInterval primer, SequenceAnnotationInterval other) {
        // On a linear sequence the left primer must not start after its partner; only a circular
        // one may wrap.
        if(!isCircular && primer.getMinimumIndex() > other.getMinimumIndex()) {
            throw new IllegalArgumentException("You specified a non circular sequence and the left primer " + primer + " less than the right primer " + other + ", which is invalid.");
        }
        // Determine minimum and maximum extents of the two primers for counting the span
        int originalLength = sequence.length();
        String originalPartner = other.toString();
        // A partner that starts before the primer has wrapped past the origin, so it is moved one
        // sequence length on to lie after the primer.
        if(other.getMinimumIndex() < primer.getMinimumIndex()) {
            other = other.offsetBy(sequence.length());
        }
        int min = Math.min(primer.getMinimumIndex(), other.getMinimumIndex());
        int max = Math.max(primer.getMaximumIndex(), other.getMaximumIndex());

        // With the partner shifted, max can pass the end of the sequence, so two copies are joined
        // to let the subsequence reach it.
        if(isCircular){
            sequence = CharSequenceUtilities.repeatedCharSequence(sequence, 2); // Double the sequence
        }

        int length;
        SequenceCharSequence sCharSequence = SequenceCharSequence.valueOf(sequence);
        try {
            // Indexes are 1-based and inclusive, so the span is max-min+1 less the gaps inside it;
            // e.g. min=3, max=10 with two '-' gives 6.
            length = max-min+1 - sCharSequence.subSequence(min-1, max).count('-');
        } catch(IndexOutOfBoundsException e) {
            // The extra values are kept so a bad interval can be traced from the exception.
            throw new AccumulatingException(e).addInfo("primer=" + primer +"\n")
                    .addInfo("partner=" + other +"\n")
                    .addInfo("min=" + min +"\n")
                    .addInfo("max=" + max +"\n")
                    .addInfo("seqClass=" + sequence.getClass() +"\n")
                    .addInfo("seqLen=" + sequence.length() +"\n")
                    .addInfo("charSeqLen=" + sCharSequence.length())
                    .addInfo("originalLen=" + originalLength)
                    .addInfo("originalPartner=" + originalPartner)
                    .addInfo("isCircular=" +isCircular+"\n");
        }
        return length;
    }

    /**
     * Returns every plain sequence the ambiguity codes allow; ambiguous characters become slots
     * filled from each combination of their canonical states. Gaps are copied as they are.
     */
    public static List<String> expandAmbiguities(String s) {
       S.a builder = new S.a();
       List<List<State>> allAmbiguities = new LinkedList<List<State>>();

       for(char c : s.toCharArray()) {
           NucleotideState state = Nucleotides.getState(c);
           if(state == null) {
               throw new IllegalArgumentException("Invalid character for a nucleotide sequence: "+c);
           }
           if(!state.isGap() && state.isAmbiguous()) {
               builder.a();
               Set<State> s1 = state.getCanonicalStates();
               allAmbiguities.add(new ArrayList<State>(s1));
           } else {
               builder.a(c);
           }
       }
       // With no ambiguity the input itself is the only expansion.
       if(allAmbiguities.isEmpty()) {
           return Collections.singletonList(s);
       }
       S muddle = builder.b();

       List<String> allSequences = new ArrayList<String>();

        for(List<State> product : Combinations.d(allAmbiguities)) {
           allSequences.add(muddle.a(Lists.transform(product, new Function<State, String>() {
               public String toCode(State state) {
                   return state.getCode();
               }

               @Override
               public String apply(State state) {
                   return toCode(state);
               }
           })));
       }
       return allSequences;
    }

    /**
     * Treats the sequence as linear, so primers lying in end gaps are also dropped.
     */
    public static List<SequenceAnnotation> filterOutsideTrimmed(List<SequenceAnnotation> primers, SequenceDocument sequence) {
        return filterOutsideTrimmedRegions(primers, sequence, false);
    }

    public static List<SequenceAnnotation> filterOutsideTrimmedRegions(List<SequenceAnnotation> primers, SequenceDocument sequence, boolean isCircular) {
        List<SequenceAnnotation> trimmed = SequenceUtilities.getAnnotationsOfType(sequence.getSequenceAnnotations(), "trimmed");
        List<SequenceAnnotation> filtered = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation primer : primers) {
            boolean isOutside = true;
            // A primer is kept only when every one of its intervals clears the trimmed regions.
            for(SequenceAnnotationInterval interval : primer.getIntervals()) {
                isOutside = isOutside && isClearOfTrimmed(trimmed, interval, isCircular, sequence);
            }
            if(isOutside) {
                filtered.add(primer);
            }
        }
        return filtered;
    }

    /**
     * Only the two ends of the interval are tested, so a trimmed region lying wholly inside the
     * interval does not exclude it.
     */
    private static boolean isClearOfTrimmed(List<SequenceAnnotation> trimmed, SequenceAnnotationInterval interval, boolean isCircular, SequenceDocument sequence) {
        if(!isCircular) {
            EndGapsHelper endGapsHelper = new EndGapsHelper(new CharSequence[]{sequence.getCharSequence()}, true);
            // End gaps count only on a linear sequence; the indexes move from 1-based to 0-based
            // here.
            if(endGapsHelper.isEndGap(0, interval.getMinimumIndex()-1) || endGapsHelper.isEndGap(0, interval.getMaximumIndex()-1)) {
                return false;
            }
        }
        for(SequenceAnnotation t : trimmed) {
            for(SequenceAnnotationInterval trimmedInterval : t.getIntervals()) {
                if(trimmedInterval.contains(interval.getMinimumIndex()) || trimmedInterval.contains(interval.getMaximumIndex())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Lists each gap run as "start,length" with 0-based starts, separated by spaces, e.g. "AC--G-"
     * gives "2,2 5,1". Returns null when there are no gaps.
     */
    public static String formatGapRanges(String arseAroundString) {
        char[] arsearoundChars = arseAroundString.replace("-", "?").toCharArray();
        StringBuilder arseAroundRegions = new StringBuilder();
        String prefix = "";
        // -2 keeps endGap == i-1 false at i=0, so the first gap opens a new run.
        int startGap = -2;
        int endGap = -2;
        // The loop goes one past the end so a run reaching the last character is still written.
        for(int i=0; i < arsearoundChars.length+1; i++) {
            if(i != arsearoundChars.length && arsearoundChars[i] == '?') {
                if(arsearoundChars[i] == '?') {
                    if(endGap == i - 1) {
                        endGap = i;
                        continue;
                    }
                    startGap = i;
                    endGap = i;
                }
            } else if(endGap == i-1) {
                arseAroundRegions.append(prefix)
                        .append(startGap)
                        .append(",")
                        .append(endGap - startGap + 1);
                prefix = " ";
                if(i == arsearoundChars.length) {
                    break;
                }
            } else if(i == arsearoundChars.length) {
                break;
            }
        }
        return arseAroundRegions.length() == 0 ? null : arseAroundRegions.toString();
    }

    private static final String[] primerLabels = {"left primer", "right primer", "probe"};
    /**
     * The list must hold exactly the left primer, right primer and probe in that order; null
     * entries are listed as missing after the present ones.
     */
    public static String describePrimerSet(List<? extends CharSequence> nonNullPrimers) {
        if(nonNullPrimers.size() != 3) {
            throw new RuntimeException("Attempted to string represent this array, but the size wasn't 3: " + nonNullPrimers);
        }
        String returnString = "";
        String failString = "";
        for(int i = 0; i < 3; i++) {
            if(nonNullPrimers.get(i) == null) {
                failString += "no " + primerLabels[i] + ", ";
            } else {
                returnString += primerLabels[i] + ": '" + nonNullPrimers.get(i) + "', ";
            }
        }
        if(returnString.length() > 0) { // cuts off the last ", "
            returnString = returnString.substring(0, returnString.length()-2);
        }
        if(failString.length() > 0) {
            failString = failString.substring(0, failString.length()-2);
        }
        return returnString + ", " + failString;
    }

    /**
     * Orders locations by maximum index, then minimum; with a modulus both are taken modulo it
     * first so positions on a circular sequence compare after wrapping.
     */
    public static class ModularPositionComparator implements Comparator {
        private final Integer modulus;
        public ModularPositionComparator() {
            this(null);
        }
        public ModularPositionComparator(Integer modulus) {
            this.modulus = modulus;
        }

        public int compareLocations(PrimerLocation a, PrimerLocation b) {
            int minA = a.getInterval().getMinimumIndex();
            int maxA = a.getInterval().getMaximumIndex();

            int minB = b.getInterval().getMinimumIndex();
            int maxB = b.getInterval().getMaximumIndex();
            if(modulus != null) {
                minA %= modulus;
                maxA %= modulus;
                minB %= modulus;
                maxB %= modulus;
            }
            if(maxA > maxB) {
                return 1;
            }
            if(maxA == maxB) {
                return minA > minB ? 1 : minA == minB ? 0 : -1;
            }
            return -1;
        }

        public int compare(Object a, Object b) {
           return compareLocations((PrimerLocation)a, (PrimerLocation)b);
        }
    }

    public static class MaxScore {
        public double score;
        public int index;
        public MaxScore( double score, int index ) {
            this.score = score;
            this.index = index;
        }
    }
    /**
     * returns the max score from a collection of sequences using a given
     * scoring function.
     */
    private static<T> MaxScore maxScored(List<T> sequences, Scorer<T> scorer) {

        //need at least one sequence
        if ( sequences.size() == 0 ) {
            return null;
        }

        MaxScore maxScore = null;

        for ( int i = 0; i < sequences.size(); i++ ) {
            double currentScore = scorer.score(sequences.get(i));

            if ( maxScore == null ) {
                maxScore = new MaxScore( currentScore, i );
            }
            else {
                if ( maxScore.score < currentScore ) {
                    maxScore.score = currentScore;
                    maxScore.index = i;
                }
            }
        }
        return maxScore;
    }
    /**
     * Checks that all the characters in the string are valid nucleotides or ambiguity codes, and returns a string where
     * each character is replaced by the least ambiguous code covering only its GC (or AT) members, keeping the case.
     * Characters without any such members are kept unchanged. Examples:
     * <ul>
     * <li>n &#8594; s (the GC members of A,C,G,T are C and G)</li>
     * <li>r &#8594; g (the only GC member of A,G is G)</li>
     * </ul>
     * @param symbol either a nucleotide symbol or an ambiguity code
     * @param restrictGC whether to restrict to GC members. If false, restricts to AT members.
     */
    public static String restrictToGcOrAt(String symbol, boolean restrictGC) {
        StringBuilder returnSymbol = new StringBuilder();
             for(char c : symbol.toCharArray()) {
                 NucleotideState state = Nucleotides.getState(c);
                 if(state == null) {
                     throw new IllegalArgumentException("Character '"+c+"' wasn't a valid nucleotide or ambiguity code");
                 }
                 Set<State> restricted;
                 Set<State> allGC = new HashSet<State>();
                 Set<State> allAT = new HashSet<State>();
                 // A canonical state can add to both sets or neither, so each set is built
                 // separately.
                 for(State child : state.getCanonicalStates()) {
                     if(Nucleotides.isGCstate(child)) {
                         allGC.add(child);
                     }
                     if(Nucleotides.isATstate(child)) {
                         allAT.add(child);
                     }
                 }
                 restricted = restrictGC ? allGC : allAT;
                 // No GC or AT member to keep, so the character stays as it is.
                 if(restricted.isEmpty()) {
                     returnSymbol.append(c);
                     continue;
                 }
                 String asString = smallestCoveringState(restricted).getCode();
                 asString = Character.isUpperCase(c) ? asString.toUpperCase() : asString.toLowerCase();
                 returnSymbol.append(asString);
            }
         return returnSymbol.toString();
    }

    /**
     * @param s the string to check. Must contain valid nucleotide symbols or ambiguity codes
     * @return the number of GC states among the canonical states of the characters, divided by the string length
     * @throws IllegalArgumentException if a character is not a nucleotide or ambiguity code
     */
    public static double gcFraction(String s) {
        int gcLength = 0;
        for(char c : s.toCharArray()) {
            NucleotideState state = Nucleotides.getState(c);
            if(state == null) {
                throw new IllegalArgumentException("Character '"+c+"' wasn't a valid nucleotide or ambiguity code");
            }
            for(State child : state.getCanonicalStates()) {
                if(Nucleotides.isGCstate(child)) {
                    gcLength++;
                }
            }
        }
        // An ambiguous code counts every GC member, so "S" counts 2 and the fraction can exceed 1;
        // an empty string gives NaN.
        return (double)gcLength/(double)s.length();
    }

    /**
     * Checks that all the characters in the string are valid nucleotides or ambiguity codes, and returns a string where
     * every ambiguity code is replaced by the first of its canonical states, keeping the case. Gap characters and
     * characters without canonical states are kept unchanged.
     *
     * @param symbol either a nucleotide symbol or an ambiguity code
     *
     */
    public static String collapseAmbiguities(String symbol) {
        StringBuilder returnSymbol = new StringBuilder();
            for(char c : symbol.toCharArray()) {
                NucleotideState state = Nucleotides.getState(c);
                if(state == null) {
                    throw new IllegalArgumentException("Character '"+c+"' wasn't a valid nucleotide or ambiguity code");
                }
                if(state.isGap()) { // for gap symbols, don't use "-"
                    returnSymbol.append(c);
                    continue;
                }
                if(state.getCanonicalStates().size() > 0) {
                    boolean upperCase = Character.isUpperCase(c);
                    // Which state comes first depends on the iteration order of the set returned
                    // by getCanonicalStates.
                    String asString = state.getCanonicalStates().iterator().next().getCode();
                    asString = upperCase ? asString.toUpperCase() : asString.toLowerCase();
                    returnSymbol.append(asString);
                } else {
                    returnSymbol.append(c);
                }
            }
        return returnSymbol.toString();
    }

    /**
     * Returns a state that is the least ambiguous state that represents all of the given characters
     * @param possibleCharacters a list of characters, where each character is a nucleotide/ambiguity code in the Nucleotides
     * character encoding
     * @throws IllegalArgumentException if not all the characters are nucleotides or ambiguity codes
     */
    public static State toCommonState(List<Character> possibleCharacters) {
        List<State> states = new ArrayList<State>();
        for(Character c : possibleCharacters) {
            NucleotideState state = Nucleotides.getState(c);
            if(state == null) {
                throw new IllegalArgumentException("Character '"+possibleCharacters+"' wasn't a recognised nucleotide or ambiguity code");
            }
            states.add(state);
        }
        return smallestCoveringState(states);
    }

    /**
     * Returns the least ambiguous possible nucleotide state that contains every single state in the collection
     * @param possibleStates a list of possible states to create a smallest covering state for. Must all be
     *        NucleotideStates
     * @throws IllegalArgumentException if the collection is empty or contains a state that is not a NucleotideState
     *
     */
    public static State smallestCoveringState(Collection<State> possibleStates) {
        // Gathers the canonical states of every input, then picks the state with the fewest
        // canonical states that still contains them all.
        Set<State> completeState = new HashSet<State>();
        if(possibleStates.isEmpty()) {
            throw new IllegalArgumentException("can't call this on an empty collection");
        }
        for(State s : possibleStates) {
            if(!(s instanceof NucleotideState)) {
                throw new IllegalArgumentException("State '"+s+"' wasn't a recognised nucleotide state");
            }
            NucleotideState s1 = (NucleotideState)s;
            completeState.addAll(s1.getCanonicalStates());
        }

        State bestSoFar = null;
        for(State c : Nucleotides.getStates()) {
            if(!c.getCanonicalStates().containsAll(completeState)) {
                continue;
            }
            // On a tie the earlier state in Nucleotides.getStates() is kept.
            if(bestSoFar == null || c.getCanonicalStates().size() < bestSoFar.getCanonicalStates().size()) {
                bestSoFar = c;
            }
        }
        return bestSoFar;
    }

    public interface Scorer<E> {
        public double score(E s);
    }

    public static class PercentScorer<T extends CharSequence> implements Scorer<T> {
        private final String matchChars, otherChars;

        public PercentScorer(boolean gc) {
            matchChars = gc ? "CcGg" : "AaTtUu";
            otherChars = gc ? "AaTtUu" : "CcGg";
        }

        public double score(T seq ) {
            int count = 0;
            for(int i=0; i<seq.length(); i++) {
                char ch = seq.charAt(i);
                if(matchChars.indexOf(ch) != -1) {
                    count++;
                }
                else if(otherChars.indexOf(ch) == -1) {
                    throw new IllegalArgumentException("The character "+ch+" is not valid. Sequence can only " +
                            "contain acgt (case insensitive), was "+seq);
                }
            }
            // Percentage of the matched bases; U counts as AT and anything other than ACGTU
            // throws. An empty sequence gives NaN.
            return count*100.0/seq.length();
        }
    }

}
