/*
 * Generates candidate sequences from one sequence whose positions each allow one or more
 * characters. The constructor builds the per-position alternatives and can turn a whole range into
 * A, T, C and G. It then picks up to ambiguousCount multi-alternative positions, counting from the
 * right end. Callers loop on hasNext and currentSequence, and each currentSequence call builds a
 * string from indices before advancing them. Outside the ambiguity modes the advance is an
 * odometer over every position; in them only the chosen positions vary, the rest keep their
 * original letter, and the chosen set moves left once its combinations run out.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.utilities.StringBuilderUtilities;

import java.util.ArrayList;

import jebl.util.ProgressListener;

/**
 * Class for iterating over ambiguous sequences.
 */


public class AmbiguityIterator {
    /**
     * One char[] per sequence position, listing the characters that position may take.
     */
    private ArrayList alternatives;
    /**
     * Per-position choice into alternatives; -1 means the position prints its original character.
     */
    private int[] indices;
    private int ambiguousCount;
    /**
     * Chosen positions in ascending order, rightmost last; a negative entry means no
     * multi-alternative position was left to fill that slot.
     */
    private int[] ambiguousPositions;
    private String sequence;
    private boolean hasAmbiguity = false;
    private boolean allowAmbiguous = false;
    private boolean allAmbiguous;
    private ProgressListener progressListener;

    public AmbiguityIterator(String sequence, boolean isNucleotide, boolean allowAmbiguous, int ambiguousCount, boolean allAmbiguous, boolean useRangeAsAmbiguity, int startRange, int endRange, ProgressListener progressListener) {
        this.progressListener = progressListener;
        this.allowAmbiguous = allowAmbiguous;
        this.allAmbiguous = allAmbiguous;

        if (isNucleotide) {
            this.alternatives = PrimerUtilities.getCanonicalStates(sequence);
        } else {
            this.alternatives = new ArrayList();
            for (int i = 0; i < sequence.length(); ++i) {
                this.alternatives.add(new char[] {sequence.charAt(i)});
            }
        }

        if (allAmbiguous) {
            int start = 0;
            int end = sequence.length() - 1;
            // Swapping keeps the percentage range ordered, so bounds of 60 and 20 become 20 and
            // 60.
            if (startRange > endRange) {
                int tmp = startRange;
                startRange = endRange;
                endRange = tmp;
            }

            if (useRangeAsAmbiguity) {
                // Bounds are percentages of the length. For length 20, bounds of 25 and 50 give
                // start 4 and end 9, so positions 4 to 9 get all four bases. An endRange of 0
                // gives end -1 and changes nothing.
                start = Math.max(0, sequence.length() * startRange / 100 - 1);
                end = sequence.length() * endRange / 100 - 1;
            }

            for (int i = start; i <= end; ++i) {
                this.alternatives.set(i, new char[] {'A', 'T', 'C', 'G'});
            }
        }

        this.indices = new int[this.alternatives.size()];
        this.ambiguousCount = ambiguousCount;
        this.ambiguousPositions = this.findAmbiguousPositions(this.ambiguousCount, this.alternatives);
        this.sequence = sequence;
        // For nucleotides, hasAmbiguity is true when any position has more than one alternative;
        // otherwise only allAmbiguous sets it.
        if (isNucleotide) {
            for (int i = 0; i < this.alternatives.size(); i++) {
                if (((char[]) this.alternatives.get(i)).length > 1) {
                    hasAmbiguity = true;
                }
            }
        } else {
            if (allAmbiguous)
                hasAmbiguity = true;
        }
        // In the ambiguity modes every position outside ambiguousPositions starts at index -1, so
        // it is printed from the original sequence.
        if (this.allAmbiguous || this.hasAmbiguity && this.allowAmbiguous)
            this.excludeFixedPositions();
    }

    public String currentSequence() {

        int length = this.alternatives.size();
        StringBuilder currentSeq = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // A cancel returns an empty string without advancing the indices.
            if (this.progressListener.isCanceled())
                return "";
            if (this.hasAmbiguity && this.indices[i] >= 0) {


                currentSeq.append(((char[]) this.alternatives.get(i))[this.indices[i]]);
            } else {

                currentSeq.append(this.sequence.charAt(i));
            }

        }

        // Advancing happens after the string is built, so the first call returns the sequence for
        // the starting indices.
        if (!this.allAmbiguous && (!this.allowAmbiguous || !this.hasAmbiguity))
            this.advanceIndices();
        else
            this.advanceAmbiguous();
        return StringBuilderUtilities.a(currentSeq);
    }

    public boolean hasNext() {
        if (this.progressListener.isCanceled()) {
            return false;
        }

        // The odometer ends by overflowing position 0, which has no neighbour to carry into.
        if (this.indices[0] >= ((char[]) this.alternatives.get(0)).length) {
            return false;
        }
        // In ambiguity mode, iteration ends once the rightmost chosen slot has gone negative.
        if (this.hasAmbiguity && this.ambiguousPositions.length > 0 && this.ambiguousPositions[this.ambiguousPositions.length - 1] < 0) {
            return false;
        }
        return true;
    }

    /**
     * Increments the last index, then scans right to left: any index past its alternatives carries
     * one into its left neighbour and resets itself and everything to its right. With alternative
     * counts 1 and 2, indices go from 0,0 to 0,1 to 1,0, so two sequences come out before hasNext
     * fails. With no multi-alternative position, the carry ripples to position 0 after one
     * sequence.
     */
    private void advanceIndices() {
        this.indices[this.alternatives.size() - 1]++;
        for (int i = this.indices.length - 1; i > -1; i--) {

            if (i != 0 && this.indices[i] >= ((char[]) this.alternatives.get(i)).length) {
                this.indices[i - 1]++;
                for (int j = i; j < this.indices.length; j++)
                    this.indices[j] = 0;
            }
        }
    }

    /**
     * Sets -1 at every position not listed in ambiguousPositions; listed positions keep their
     * current index.
     */
    private void excludeFixedPositions() {
        for (int i = 0; i < this.indices.length; i++) {
            if (this.progressListener.isCanceled())
                return;
            boolean isFixed = false;
            for (int k = 0; k < this.ambiguousPositions.length; k++) {

                if (i == this.ambiguousPositions[k]) {
                    isFixed = true;
                }
            }
            if (!isFixed)
                this.indices[i] = -1;
        }
    }


    /**
     * Runs the odometer over chosen positions only: firstPos skips leading negative slots, and a
     * carry is not passed into a slot whose left neighbour is negative.
     */
    private void advanceAmbiguous() {
        this.excludeFixedPositions();

        int lastPos = this.ambiguousPositions.length - 1;
        int firstPos = 0;
        for (; this.ambiguousPositions[firstPos] < 0; firstPos++)
            ;
        this.indices[this.ambiguousPositions[lastPos]]++;
        for (int i = this.ambiguousPositions.length - 1; i > -1; i--) {
            if (this.progressListener.isCanceled())
                return;
            if (i != 0 && this.ambiguousPositions[i - 1] > -1 && this.indices[this.ambiguousPositions[i]] >= ((char[]) this.alternatives.get(this.ambiguousPositions[i])).length) {
                this.indices[this.ambiguousPositions[i - 1]]++;
                for (int j = i; j < this.ambiguousPositions.length; j++) {
                    if (this.progressListener.isCanceled())
                        return;
                    this.indices[this.ambiguousPositions[j]] = 0;
                }
            }
        }

        // Once the leftmost valid chosen position overflows, its slot steps left to the next
        // position with more than one alternative.
        if (this.indices[this.ambiguousPositions[firstPos]] >= ((char[]) this.alternatives.get(this.ambiguousPositions[firstPos])).length) {
            do this.ambiguousPositions[firstPos]--;            while (!this.progressListener.isCanceled() && this.ambiguousPositions[firstPos] > -1 && ((char[])
                    this.alternatives.get(this.ambiguousPositions[firstPos])).length == 1);
            // If that slot reaches -1 while the last slot is still valid, each pass steps slot i+1
            // left to the previous multi-alternative position and rebuilds slots 0..i just left of
            // it. This repeats until the first slot is valid again or the last one runs out.
            while (!this.progressListener.isCanceled() && this.ambiguousPositions[firstPos] == -1 && this.ambiguousPositions[lastPos] != -1) {
                for (int i = 0; i < this.ambiguousPositions.length - 1; i++) {
                    do {
                        if (this.progressListener.isCanceled())
                            return;
                        this.ambiguousPositions[i + 1]--;
                    } while (!this.progressListener.isCanceled() && this.ambiguousPositions[i + 1] > -1 && ((char[]) this.alternatives.get(this.ambiguousPositions[i + 1])).length == 1);
                    for (int j = i; j >= 0; j--) {
                        if (this.progressListener.isCanceled())
                            return;
                        this.ambiguousPositions[j] = this.ambiguousPositions[j + 1];
                        do {
                            this.ambiguousPositions[j]--;
                        } while (!this.progressListener.isCanceled() && this.ambiguousPositions[j] > -1 && ((char[]) this.alternatives.get(this.ambiguousPositions[j])).length == 1);
                    }
                }
            }
            // The new chosen positions restart at index 0, and every other position is reset to
            // -1.
            for (int k = 0; k < this.ambiguousPositions.length; k++) {
                if (this.progressListener.isCanceled() || this.ambiguousPositions[k] <= -1) continue;
                this.indices[this.ambiguousPositions[k]] = 0;
            }
            this.excludeFixedPositions();
        }
    }

    /**
     * Scans from the right end, skipping single-alternative positions, and fills the slots from
     * last to first. With five positions where only index 3 has alternatives and ambiguousCount 2,
     * the result is -1 then 3. With ambiguousCount 3 it is -2, -1, 3.
     */
    private int[] findAmbiguousPositions(int ambiguousCount, ArrayList alternatives) {
        int[] positions = new int[ambiguousCount];
        int numFixed = 0;
        for (int i = positions.length - 1; i >= 0; i--) {
            for (; alternatives.size() - numFixed - 1 >= 0 && ((char[]) alternatives.get(alternatives.size() - 1 - numFixed)).length == 1; numFixed++)
                ;
            positions[i] = alternatives.size() - 1 - numFixed;
            numFixed++;
        }
        return positions;
    }
}
