/*
 * Accumulates pairwise similarity statistics over alignment columns given as character counts.
 * Each call to add or addFast weighs every unordered pair of sequences in a column by a similarity
 * taken from tables built once from the jebl nucleotide and amino-acid states. It adds the
 * column's similarity sum and pair count to the running totals and may count the column as
 * comparable and identical. The per-column figures can be returned in a ValuesToIncrement and
 * applied later with add(ValuesToIncrement), and toPairwiseSimilarity packs the totals.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.sequences.State;

class PairwiseSimilarityCalculator {

    /**
     * Sum, over all compared pairs, of the similarity of their two characters.
     */
    private double similaritySum;
    private long totalPairs;
    private long identicalSites;
    private long comparableSites;

    private static final float[][] nucleotideSimilarity;
    private static final float[][] aminoAcidSimilarity;
    private static final int[] nucleotideIndex;
    private static final int[] aminoAcidIndex;

    static {
        int nucLength = Nucleotides.getStateCount();
        int aaLength = AminoAcids.getStateCount();
        // Each character code from 0 to 255 maps to its state index, or to -1 where jebl has no
        // state, so add needs no jebl lookup per character.
        nucleotideIndex = new int[256];
        aminoAcidIndex = new int[256];
        for(int i=0; i<256; i++) {
            State state = Nucleotides.getState((char) i);
            nucleotideIndex[i] = state != null ? state.getIndex() : -1;
            state = AminoAcids.getState((char) i);
            aminoAcidIndex[i] = state != null ? state.getIndex() : -1;
        }
        // The similarity of two states is their fractionEqual value; entries where either state is
        // null stay 0.
        nucleotideSimilarity = new float[nucLength][nucLength];
        for(int i=0; i<nucLength; i++) {
            State state1 = Nucleotides.getState(i);
            if(state1 == null) continue;
            for(int j=0; j<nucLength; j++) {
                State state2 = Nucleotides.getState(j);
                if(state2 != null) {
                    nucleotideSimilarity[i][j] = (float)state1.fractionEqual(state2);
                }
            }
        }
        aminoAcidSimilarity = new float[aaLength][aaLength];
        for(int i=0; i<aaLength; i++) {
            State state1 = AminoAcids.getState(i);
            if(state1 == null) continue;
            for(int j=0; j<aaLength; j++) {
                State state2 = AminoAcids.getState(j);
                if(state2 != null) {
                    aminoAcidSimilarity[i][j] = (float)state1.fractionEqual(state2);
                }
            }
        }
    }

    /**
     * Starts from the given totals, so counting can continue from earlier results; zeros start a
     * fresh count.
     */
    public PairwiseSimilarityCalculator(double similaritySum, long totalPairs, long identicalSites, long comparableSites) {
        this.similaritySum = similaritySum;
        this.totalPairs = totalPairs;
        this.identicalSites = identicalSites;
        this.comparableSites = comparableSites;
    }

    public long getNumberOfIdenticalSites() {
        return identicalSites;
    }

    public static abstract class CharacterFrequencies {
        public abstract int getNumberOfUniqueCharacters();
        public abstract int getNumTotalCharacters();
        public abstract int getCharacterCount(int index);
        public abstract char getCharacter(int index);

        /**
         * True for one distinct character and also for none, though add never counts an empty
         * column.
         */
        public boolean isIdentical() {
            return getNumberOfUniqueCharacters() <= 1;
        }
    }

    // This class is for passing values from calculation of a site back to outside caller
    static class ValuesToIncrement {
        /**
         * similarity and pairs are one column's share of the totals; identical and counted tell
         * whether it raised identicalSites and comparableSites.
         */
        private double similarity;
        private long pairs;
        private boolean identical;
        private boolean counted;
    }

    /**
     * Each sequence is paired with every other: different characters give count1*count2 ordered
     * pairs, and a character with itself gives count1*(count1-1), so each unordered pair appears
     * twice and both sums are halved. Example: counts A=2, C=1 give A-A 2, A-C 2, C-A 2 and C-C 0,
     * so 6 comparisons, 3 pairs and similarity sim(A,A)+sim(A,C)+sim(C,A).
     */
    public void add(CharacterFrequencies characterFrequencies, SequenceType sequenceType, ValuesToIncrement returnValues) {
        // Any type other than NUCLEOTIDE, null included, uses the amino-acid tables.
        float[][] pairwiseSimilarities = SequenceType.NUCLEOTIDE.equals(sequenceType) ? nucleotideSimilarity : aminoAcidSimilarity;
        int[] characterIndex = SequenceType.NUCLEOTIDE.equals(sequenceType) ? nucleotideIndex : aminoAcidIndex;

        double similaritySum = 0;
        long comparisonCount = 0;
        for(int f1 = 0; f1< characterFrequencies.getNumberOfUniqueCharacters(); f1++) {
            long count1 = characterFrequencies.getCharacterCount(f1);
            if(count1 == 0) continue;
            char char1 = characterFrequencies.getCharacter(f1);
            for(int f2 = 0; f2< characterFrequencies.getNumberOfUniqueCharacters(); f2++) {
                int count2 = characterFrequencies.getCharacterCount(f2);
                if(f1 == f2) {          // Don't pair a character with itself
                    count2--;
                }
                if(count2 <= 0) {       // Count of second character drops to zero when both are equal and count is 1
                    continue;
                }
                char char2 = characterFrequencies.getCharacter(f2);
                // Gap against gap is neither compared nor counted; gap against another character
                // is counted.
                if(char1 == '-' && char2 == '-') {
                    continue;
                }
                // Characters index the 256-entry tables directly, so each must have a code below
                // 256; a character with no state still counts as a pair but adds 0 similarity.
                int index1 = characterIndex[char1];
                int index2 = characterIndex[char2];
                similaritySum += (index1 != -1 && index2 != -1 ? pairwiseSimilarities[index1][index2] : 0.0) * count1 * count2/2.0D;
                comparisonCount += count1 * count2;
            }
        }
        long pairCount = comparisonCount/2;

        // Every field is overwritten, so one ValuesToIncrement can be reused across columns.
        if(returnValues != null) {
            returnValues.similarity = similaritySum;
            returnValues.pairs = pairCount;
            returnValues.identical = false;
            returnValues.counted = false;
        }
        // The locals shadow the fields of the same name; here the column's figures join the
        // running totals.
        this.similaritySum += similaritySum;
        this.totalPairs += pairCount;

        // Only count columns with more than one character that don't consist of gaps only
        if(characterFrequencies.getNumberOfUniqueCharacters() > 0 && !(characterFrequencies.getNumberOfUniqueCharacters() == 1 && characterFrequencies.getCharacter(0) == '-') && characterFrequencies.getNumTotalCharacters() > 1) {
            // Only columns with more than one character in total that are not all gaps get here:
            // '-','-' and a lone 'A' are skipped, while 'A','A' is comparable and identical.
            boolean identical = characterFrequencies.isIdentical();
            if(identical) {
                identicalSites++;
            }
            comparableSites++;
            if(returnValues != null) {
                returnValues.counted = true;
                returnValues.identical = identical;
            }
        }
    }

    // Same as add, but taking SequenceListSummaryAlignmentColumnCharacters directly
    public void addFast(SequenceListSummaryAlignmentColumnCharacters characterFrequencies, SequenceType sequenceType, ValuesToIncrement returnValues) {
        // Mirrors add step for step on the concrete column type, so a change to one method must go
        // into both for their results to stay equal.
        float[][] pairwiseSimilarities = SequenceType.NUCLEOTIDE.equals(sequenceType) ? nucleotideSimilarity : aminoAcidSimilarity;
        int[] characterIndex = SequenceType.NUCLEOTIDE.equals(sequenceType) ? nucleotideIndex : aminoAcidIndex;

        double similaritySum = 0;
        long comparisonCount = 0;
        for(int f1 = 0; f1< characterFrequencies.getNumberOfUniqueCharacters(); f1++) {
            long count1 = characterFrequencies.getCharacterCount(f1);
            if(count1 == 0) continue;
            char char1 = characterFrequencies.getCharacter(f1);
            for(int f2 = 0; f2< characterFrequencies.getNumberOfUniqueCharacters(); f2++) {
                int count2;
                if(f1 == f2) {          // Don't pair a character with itself
                    count2 = characterFrequencies.getCharacterCount(f2) - 1;
                } else {
                    count2 = characterFrequencies.getCharacterCount(f2);
                }
                if(count2 <= 0) {       // Count of second character drops to zero when both are equal and count is 1
                    continue;
                }
                char char2 = characterFrequencies.getCharacter(f2);
                if(char1 == '-' && char2 == '-') {
                    continue;
                }
                int index1 = characterIndex[char1];
                int index2 = characterIndex[char2];
                similaritySum += (index1 != -1 && index2 != -1 ? pairwiseSimilarities[index1][index2] : 0.0) * count1 * count2/2.0D;
                comparisonCount += count1 * count2;
            }
        }
        long pairCount = comparisonCount/2;

        if(returnValues != null) {
            returnValues.similarity = similaritySum;
            returnValues.pairs = pairCount;
            returnValues.identical = false;
            returnValues.counted = false;
        }
        this.similaritySum += similaritySum;
        this.totalPairs += pairCount;

        // Only count columns with more than one character that don't consist of gaps only
        if(characterFrequencies.getNumberOfUniqueCharacters() > 0 && !(characterFrequencies.getNumberOfUniqueCharacters() == 1 && characterFrequencies.getCharacter(0) == '-') && characterFrequencies.getNumTotalCharacters() > 1) {
            boolean identical = characterFrequencies.isIdentical();
            if(identical) {
                identicalSites++;
            }
            comparableSites++;
            if(returnValues != null) {
                returnValues.counted = true;
                returnValues.identical = identical;
            }
        }
    }

    /**
     * Replays a column recorded by add or addFast; replaying it into the calculator that recorded
     * it counts the column twice.
     */
    public void add(ValuesToIncrement toIncrement) {
        similaritySum += toIncrement.similarity;
        totalPairs += toIncrement.pairs;
        if(toIncrement.identical) {
            identicalSites++;
        }
        if(toIncrement.counted) {
            comparableSites++;
        }
    }

    /**
     * The totals are passed as primitive values, so later adds do not change the returned object.
     */
    public SequenceListSummary.PairwiseSimilarity toPairwiseSimilarity() {
        return new SequenceListSummary.PairwiseSimilarity(similaritySum, totalPairs, identicalSites, comparableSites);
    }
}
