package com.nordedex.geneious.publicapi.documents.sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jebl.util.ProgressListener;

/**
 * Similarity statistics of an alignment, computed column by column over all pairs of sequences.
 * End gaps (gaps before a sequence starts or after it ends) are left out.
 */
public final class SequenceAlignmentStatistics {

    private SequenceAlignmentStatistics() {
    }

    /**
     * @return the pairwise similarity of the alignment's sequences; if the progress listener is
     *         cancelled the result covers only the columns done so far.
     */
    public static SequenceListSummary.PairwiseSimilarity getSimilarity(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        int numberOfSequences = alignment.getNumberOfSequences();
        List<SequenceCharSequence> sequences = new ArrayList<SequenceCharSequence>(numberOfSequences);
        int numberOfColumns = 0;
        for (int i = 0; i < numberOfSequences; i++) {
            SequenceCharSequence sequence = alignment.getSequence(i).getCharSequence();
            sequences.add(sequence);
            numberOfColumns = Math.max(numberOfColumns, sequence.length());
        }
        PairwiseSimilarityCalculator calculator = new PairwiseSimilarityCalculator(0, 0, 0, 0);
        ColumnCharacters column = new ColumnCharacters();
        for (int columnIndex = 0; columnIndex < numberOfColumns; columnIndex++) {
            if (progressListener.setProgress(columnIndex, numberOfColumns)) {
                break;
            }
            column.clear();
            for (SequenceCharSequence sequence : sequences) {
                if (columnIndex >= sequence.getLeadingGapsLength() && columnIndex < sequence.getTrailingGapsStartIndex()) {
                    column.add(Character.toUpperCase(sequence.charAt(columnIndex)));
                }
            }
            calculator.add(column, alignment.getSequenceType(), null);
        }
        return calculator.toPairwiseSimilarity();
    }

    /**
     * @return the fraction of compared columns in which all the sequences have the same residue.
     */
    public static double getFractionIdentical(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        return getSimilarity(alignment, progressListener).getFractionIdenticalSites();
    }

    /**
     * @param sequences      aligned sequences, gaps written as '-'
     * @param startColumn    the first column compared
     * @param endColumn      the column after the last one compared
     * @param freeEndGaps    true to leave out the end gaps of each sequence (the gaps before its first
     *                       residue and after its last), false to compare them like inner gaps
     * @return the similarity (0 to 1) of the sequences over those columns: the mean similarity of the
     *         pairs of residues; if the progress listener is cancelled, over the columns done so far
     */
    public static double getSimilarity(CharSequence[] sequences, jebl.evolution.sequences.SequenceType sequenceType, int startColumn, int endColumn, ProgressListener progressListener, boolean freeEndGaps) {
        return getPairwiseSimilarity(sequences, sequenceType, startColumn, endColumn, progressListener, freeEndGaps).getSimilarityFraction();
    }

    /**
     * The counts behind {@link #getSimilarity(CharSequence[], jebl.evolution.sequences.SequenceType, int, int, ProgressListener, boolean)}.
     *
     * @param endColumn the column after the last one compared
     * @return the pairwise similarity of the sequences over those columns; if the progress listener
     *         is cancelled, over the columns done so far
     */
    public static SequenceListSummary.PairwiseSimilarity getPairwiseSimilarity(CharSequence[] sequences, jebl.evolution.sequences.SequenceType sequenceType, int startColumn, int endColumn, ProgressListener progressListener, boolean freeEndGaps) {
        int[] firstResidue = new int[sequences.length];
        int[] afterLastResidue = new int[sequences.length];
        for (int i = 0; i < sequences.length; i++) {
            CharSequence sequence = sequences[i];
            int first = 0;
            int end = sequence.length();
            if (freeEndGaps) {
                while (first < end && sequence.charAt(first) == '-') {
                    first++;
                }
                while (end > first && sequence.charAt(end - 1) == '-') {
                    end--;
                }
            }
            firstResidue[i] = first;
            afterLastResidue[i] = end;
        }
        PairwiseSimilarityCalculator calculator = new PairwiseSimilarityCalculator(0, 0, 0, 0);
        ColumnCharacters column = new ColumnCharacters();
        for (int columnIndex = startColumn; columnIndex < endColumn; columnIndex++) {
            if (progressListener.setProgress(columnIndex - startColumn, endColumn - startColumn)) {
                break;
            }
            column.clear();
            for (int i = 0; i < sequences.length; i++) {
                if (columnIndex >= firstResidue[i] && columnIndex < afterLastResidue[i]) {
                    column.add(Character.toUpperCase(sequences[i].charAt(columnIndex)));
                }
            }
            calculator.add(column, sequenceType, null);
        }
        return calculator.toPairwiseSimilarity();
    }

    /**
     * @param characters the distinct characters of one alignment column
     * @param counts     how often each of those characters occurs in the column
     * @return the mean similarity over all pairs of residues in the column (ambiguity codes count
     *         fractionally; pairs of gaps are skipped), or 0 when the column holds no pair
     */
    public static double getSimilarity(final char[] characters, final int[] counts, jebl.evolution.sequences.SequenceType sequenceType) {
        PairwiseSimilarityCalculator.CharacterFrequencies frequencies = new PairwiseSimilarityCalculator.CharacterFrequencies() {
            public int getNumberOfUniqueCharacters() {
                return characters.length;
            }

            public int getNumTotalCharacters() {
                int total = 0;
                for (int count : counts) {
                    total += count;
                }
                return total;
            }

            public int getCharacterCount(int index) {
                return counts[index];
            }

            public char getCharacter(int index) {
                return characters[index];
            }
        };
        PairwiseSimilarityCalculator calculator = new PairwiseSimilarityCalculator(0, 0, 0, 0);
        calculator.add(frequencies, sequenceType, null);
        SequenceListSummary.PairwiseSimilarity similarity = calculator.toPairwiseSimilarity();
        return similarity.getNumberOfPairs() == 0 ? 0 : similarity.getNumberOfIdenticalPairs() / similarity.getNumberOfPairs();
    }

    /**
     * The counts of each character in one column.
     */
    private static final class ColumnCharacters extends PairwiseSimilarityCalculator.CharacterFrequencies {
        private final Map<Character, Integer> counts = new TreeMap<Character, Integer>();
        private char[] characters = new char[0];
        private int[] characterCounts = new int[0];
        private int total;

        void clear() {
            counts.clear();
            characters = null;
            total = 0;
        }

        void add(char c) {
            Integer count = counts.get(c);
            counts.put(c, count == null ? 1 : count + 1);
            characters = null;
            total++;
        }

        private void index() {
            if (characters != null) {
                return;
            }
            characters = new char[counts.size()];
            characterCounts = new int[counts.size()];
            int i = 0;
            for (Map.Entry<Character, Integer> entry : counts.entrySet()) {
                characters[i] = entry.getKey();
                characterCounts[i] = entry.getValue();
                i++;
            }
        }

        public int getNumberOfUniqueCharacters() {
            index();
            return characters.length;
        }

        public int getNumTotalCharacters() {
            return total;
        }

        public int getCharacterCount(int index) {
            index();
            return characterCounts[index];
        }

        public char getCharacter(int index) {
            index();
            return characters[index];
        }
    }
}
