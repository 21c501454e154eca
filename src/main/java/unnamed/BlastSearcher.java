package unnamed;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.align.scores.Scores;

/**
 * Scores how well a query sequence matches other sequences, BLAST style without gaps: words of the
 * subject that score at least the cutoff against a word of the query seed a match, which is extended in
 * both directions until its score drops too far below the best so far. For nucleotides the reverse
 * complement of the query is searched too.
 */
public class BlastSearcher {

    /**
     * An extension stops once its score falls this far below the best score it has reached.
     */
    private static final float X_DROP = 20f;

    private final WordLookup wordLookup;
    private final Scores scores;
    private final List<QueryStrand> strands = new ArrayList<QueryStrand>();

    /**
     * @param wordLookup the alphabet and word length used for seeds
     * @param scores     the residue substitution scores
     * @param query      the query sequence
     * @param cutoff     the least score a subject word must have against a query word to seed a match
     * @throws DocumentOperationException if the query contains no word of residues from the alphabet, so
     *                                    nothing can be searched for
     */
    public BlastSearcher(WordLookup wordLookup, Scores scores, String query, float cutoff) throws DocumentOperationException {
        this.wordLookup = wordLookup;
        this.scores = scores;
        String residues = query.toUpperCase();
        strands.add(new QueryStrand(residues, cutoff));
        if (wordLookup.isNucleotide()) {
            strands.add(new QueryStrand(reverseComplement(residues), cutoff));
        }
        boolean hasSeeds = false;
        for (QueryStrand strand : strands) {
            hasSeeds |= !strand.seeds.isEmpty();
        }
        if (!hasSeeds) {
            throw new DocumentOperationException("The query sequence has no words of length " + wordLookup.getWordLength() + " that can be searched for");
        }
    }

    /**
     * @param subject the sequence to search
     * @return the best ungapped match of the query in the subject, or null if no word of the subject seeds a
     *         match
     * @throws DocumentOperationException if the search fails
     */
    public BlastHit search(CharSequence subject) throws DocumentOperationException {
        float best = Float.NEGATIVE_INFINITY;
        for (QueryStrand strand : strands) {
            best = Math.max(best, strand.bestScore(subject));
        }
        return best == Float.NEGATIVE_INFINITY ? null : new BlastHit(best);
    }

    private float score(char a, char b) {
        return scores.getScore(a < 127 ? a : '?', b < 127 ? b : '?');
    }

    private static String reverseComplement(String residues) {
        StringBuilder builder = new StringBuilder(residues.length());
        for (int i = residues.length() - 1; i >= 0; i--) {
            char c = residues.charAt(i);
            switch (c) {
                case 'A': builder.append('T'); break;
                case 'T': case 'U': builder.append('A'); break;
                case 'C': builder.append('G'); break;
                case 'G': builder.append('C'); break;
                default: builder.append('N');
            }
        }
        return builder.toString();
    }

    /**
     * One orientation of the query with its seed table: for each word code, the query positions whose word
     * it scores at least the cutoff against.
     */
    private final class QueryStrand {
        private final String residues;
        private final Map<Integer, int[]> seeds = new HashMap<Integer, int[]>();

        QueryStrand(String residues, float cutoff) {
            this.residues = residues;
            int wordLength = wordLookup.getWordLength();
            Map<Integer, List<Integer>> positionsByWord = new HashMap<Integer, List<Integer>>();
            for (int start = 0; start + wordLength <= residues.length(); start++) {
                float[] bestFromOffset = new float[wordLength + 1];
                for (int k = wordLength - 1; k >= 0; k--) {
                    float best = Float.NEGATIVE_INFINITY;
                    for (int letter = 0; letter < wordLookup.getAlphabetSize(); letter++) {
                        best = Math.max(best, score(residues.charAt(start + k), wordLookup.getLetter(letter)));
                    }
                    bestFromOffset[k] = bestFromOffset[k + 1] + best;
                }
                addNeighbourhood(start, 0, 0, 0f, cutoff, bestFromOffset, positionsByWord);
            }
            for (Map.Entry<Integer, List<Integer>> entry : positionsByWord.entrySet()) {
                List<Integer> positions = entry.getValue();
                int[] array = new int[positions.size()];
                for (int i = 0; i < array.length; i++) {
                    array[i] = positions.get(i);
                }
                seeds.put(entry.getKey(), array);
            }
        }

        /**
         * Adds every word scoring at least the cutoff against the query word at start, choosing one letter
         * per call and skipping letters after which the cutoff can no longer be reached.
         */
        private void addNeighbourhood(int start, int offset, int code, float score, float cutoff, float[] bestFromOffset, Map<Integer, List<Integer>> positionsByWord) {
            if (offset == wordLookup.getWordLength()) {
                List<Integer> positions = positionsByWord.get(code);
                if (positions == null) {
                    positions = new ArrayList<Integer>();
                    positionsByWord.put(code, positions);
                }
                positions.add(start);
                return;
            }
            char queryResidue = residues.charAt(start + offset);
            for (int letter = 0; letter < wordLookup.getAlphabetSize(); letter++) {
                float newScore = score + score(queryResidue, wordLookup.getLetter(letter));
                if (newScore + bestFromOffset[offset + 1] >= cutoff) {
                    addNeighbourhood(start, offset + 1, code * wordLookup.getAlphabetSize() + letter, newScore, cutoff, bestFromOffset, positionsByWord);
                }
            }
        }

        /**
         * @return the best score of a match seeded in the subject, or negative infinity if there is none
         */
        float bestScore(CharSequence subject) {
            int wordLength = wordLookup.getWordLength();
            int alphabetSize = wordLookup.getAlphabetSize();
            int numberOfWords = 1;
            for (int i = 0; i < wordLength; i++) {
                numberOfWords *= alphabetSize;
            }
            int subjectLength = subject.length();
            // for each diagonal (subject position - query position), the subject position up to which it
            // has already been extended, so overlapping seeds are not extended again
            int[] extendedTo = new int[residues.length() + subjectLength + 1];
            float best = Float.NEGATIVE_INFINITY;
            int code = 0;
            int validRun = 0;
            for (int end = 0; end < subjectLength; end++) {
                int letter = wordLookup.getLetterCode(subject.charAt(end));
                if (letter < 0) {
                    validRun = 0;
                    code = 0;
                    continue;
                }
                validRun++;
                code = (code * alphabetSize + letter) % numberOfWords;
                if (validRun < wordLength) {
                    continue;
                }
                int[] queryPositions = seeds.get(code);
                if (queryPositions == null) {
                    continue;
                }
                int subjectStart = end - wordLength + 1;
                for (int queryStart : queryPositions) {
                    int diagonal = subjectStart - queryStart + residues.length();
                    if (subjectStart < extendedTo[diagonal]) {
                        continue;
                    }
                    float score = 0;
                    for (int k = 0; k < wordLength; k++) {
                        score += score(residues.charAt(queryStart + k), subject.charAt(subjectStart + k));
                    }
                    float right = 0;
                    float running = 0;
                    int rightEnd = subjectStart + wordLength;
                    for (int k = wordLength; queryStart + k < residues.length() && subjectStart + k < subjectLength; k++) {
                        running += score(residues.charAt(queryStart + k), subject.charAt(subjectStart + k));
                        if (running > right) {
                            right = running;
                            rightEnd = subjectStart + k + 1;
                        }
                        if (right - running > X_DROP) {
                            break;
                        }
                    }
                    float left = 0;
                    running = 0;
                    for (int k = 1; queryStart - k >= 0 && subjectStart - k >= 0; k++) {
                        running += score(residues.charAt(queryStart - k), subject.charAt(subjectStart - k));
                        if (running > left) {
                            left = running;
                        }
                        if (left - running > X_DROP) {
                            break;
                        }
                    }
                    extendedTo[diagonal] = rightEnd;
                    best = Math.max(best, score + left + right);
                }
            }
            return best;
        }
    }

    /**
     * The best match of the query in one subject sequence. Hits sort best (highest score) first.
     */
    public static class BlastHit implements Comparable<BlastHit> {
        /**
         * The score of the match.
         */
        public final float score;
        /**
         * Where the subject came from in the caller's list of sequences; set by the caller.
         */
        public int documentIndex;

        BlastHit(float score) {
            this.score = score;
        }

        public int compareTo(BlastHit other) {
            return Float.compare(other.score, score);
        }
    }
}
