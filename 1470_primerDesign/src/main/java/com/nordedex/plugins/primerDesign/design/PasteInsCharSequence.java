/*
 * Presents a base character sequence with stretches of replacement text laid over fixed positions,
 * without copying the base. Builder collects PasteIn pieces and rejects negative positions and any
 * piece that disagrees with an earlier one where they overlap; build then checks that each piece
 * fits within the base. Reads go through charAt, which takes the first piece covering an index,
 * and through subSequence, which cuts the base and every overlapping piece to the requested
 * window. Length always equals the base length, because pieces overwrite characters rather than
 * add them.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A charSequence that allows inserting bits of sequence at some points
 */
public class PasteInsCharSequence implements CharSequence {

    private CharSequence base;
    /**
     * Unmodifiable copy, so later additions to a builder's list do not affect a sequence that was
     * already built.
     */
    private List<PasteIn> pasteIns;

    private PasteInsCharSequence(CharSequence toPasteOverTheTopOf, List<PasteIn> pasteInsThatDontConflict) {
        this.base = toPasteOverTheTopOf;
        this.pasteIns = Collections.unmodifiableList(new ArrayList<PasteIn>(pasteInsThatDontConflict));

    }

    @Override
    public int length() {
        return base.length();
    }

    @Override
    public char charAt(int index) {
        // The builder only admits pieces that agree where they overlap, so whichever covering
        // piece is found first gives the same character; indices that no piece covers fall back to
        // the base.
        for (PasteIn p : pasteIns) {
            Character character = p.characterAt(index);
            if (character != null) {
                return character;
            }
        }
        return base.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // The base is cut first; each piece is then clipped to the window and shifted so its
        // position is relative to start. For example, with a piece "ACG" at 3 and a window from 4
        // to 10, the clipped piece is "CG" at 4, stored at 0.
        CharSequence baseSubSequence = base.subSequence(start, end);
        Interval restriction = new Interval(start, end);
        List<PasteIn> subsequencePasteIns = new ArrayList<PasteIn>();
        for (PasteIn p: pasteIns) {
            PasteIn restricted = p.restrictTo(restriction);
            if (restricted != null) {
                // Move position to account for offset of subsequence.
                subsequencePasteIns.add(new PasteIn(restricted.lowestIndex - restriction.getMin(), restricted.sequence));
            }
        }

        // Built directly, bypassing the builder's conflict and bounds checks; the clipped pieces
        // come from pieces that already agreed, and they lie within the window.
        return new PasteInsCharSequence(baseSubSequence, subsequencePasteIns);
    }

    @Override
    public String toString() {
        // Resolves every index through charAt, so the cost grows with the length times the number
        // of pieces.
        StringBuilder result = new StringBuilder(length());
        for (int i = 0; i < length(); i++) {
            result.append(charAt(i));
        }
        return result.toString();
    }

    public static class PasteIn {
        private final CharSequence sequence;
        private final int lowestIndex;
        /**
         * Covers the positions from lowestIndex for the length of the piece's text.
         */
        private final Interval interval;

        public PasteIn(int lowestIndex, CharSequence sequence) {
            this.sequence = sequence;
            this.lowestIndex = lowestIndex;
            this.interval = new Interval(lowestIndex, lowestIndex + sequence.length());
        }

        public Interval getInterval() {
            return interval;
        }

        /**
         * Returns null outside the piece, which charAt treats as not covered.
         */
        public Character characterAt(int index) {
            if (interval.contains(index)) {
                return sequence.charAt(index - lowestIndex);
            } else {
                return null;
            }
        }

        /**
         * Checks whether the sequences in the two PasteIns agree about what is at an index they both set
         * @param other the other paste ins
         * @throws PasteInsConflictException if they both set an index and disagree about what is at that index
         */
        public void checkConflict(PasteIn other) throws PasteInsConflictException {
            // Text is compared via toString, so two CharSequence types holding the same characters
            // count as agreeing; no overlap means no conflict.
            Pair<CharSequence, CharSequence> intersectionSequences = getIntersectionSequences(other);
            if (intersectionSequences != null) {
                if (!intersectionSequences.getItemA().toString().equals(intersectionSequences.getItemB().toString())) {
                    throw new PasteInsConflictException(this, other, intersectionSequences.getItemA(), intersectionSequences.getItemB());
                }
            }
        }

        /**
         * @return a PasteIn which agrees with this PasteIn, but set to an interval entirely within the given restriction interval.
         * @param restriction an interval to with which only part of this PasteIn will overlap
         */
        @Nullable
        public PasteIn restrictTo(Interval restriction) {
            // A missing or empty overlap yields null, which subSequence uses to drop the piece.
            Interval intersectionWith = getInterval().getIntersectionWith(restriction);
            if (intersectionWith == null || intersectionWith.getLength() == 0) {
                return null;
            }
            CharSequence restrictedSequence = sequence.subSequence(intersectionWith.getMin() - lowestIndex, intersectionWith.getMaxExclusive() - lowestIndex);
            return new PasteIn(intersectionWith.getMin(), restrictedSequence);
        }

        @Nullable
        public Pair<CharSequence, CharSequence> getIntersectionSequences(PasteIn other) {
            Interval intersection = getInterval().getIntersectionWith(other.getInterval());
            if (intersection == null || intersection.getLength() == 0) {
                return null;
            } else {
                // Both texts are cut at the shared positions, each offset by its own lowestIndex;
                // for example, "ACG" at 3 and "GT" at 5 share position 5, giving "G" and "G".
                CharSequence mySequence = sequence.subSequence(intersection.getMin() - lowestIndex, intersection.getMaxExclusive() - lowestIndex);
                CharSequence theirSequence = other.sequence.subSequence(intersection.getMin() - other.lowestIndex, intersection.getMaxExclusive() - other.lowestIndex);
                return new Pair<CharSequence, CharSequence>(mySequence, theirSequence);
            }
        }

        @Override public String toString() {
            return "(lowestIndex:" + lowestIndex + ", seq:" + sequence.toString()+")";
        }
    }

    public static class Builder {
        private List<PasteIn> pasteIns = new ArrayList<PasteIn>();
        public Builder add(PasteIn pasteIn) throws PasteInsConflictException {
            // Negative positions are refused before any conflict check.
            if (pasteIn.lowestIndex < 0) {
                throw new IllegalArgumentException("Cannot have negative lowest index!");
            }
            // A conflicting piece throws before it is added, so the builder keeps only its earlier
            // pieces.
            for (PasteIn p : pasteIns) {
                p.checkConflict(pasteIn);
            }
            pasteIns.add(pasteIn);
            return this;
        }

        public PasteInsCharSequence build(CharSequence seq) {
            Interval underlyingSequenceInterval = new Interval(0, seq.length());
            for (PasteIn pasteIn : pasteIns) {
                // Bounds can only be checked here, once the base length is known; a piece at 8 of
                // length 3 needs a base of at least 11 characters.
                if (!underlyingSequenceInterval.contains(pasteIn.getInterval())) {
                    throw new IndexOutOfBoundsException("your sequence was too short for the paste-ins in this builder, paste-in was "+pasteIn.getInterval()+"but the pasted-over sequence was "+underlyingSequenceInterval);
                }
            }
            return new PasteInsCharSequence(seq, pasteIns);
        }
    }

    public static class PasteInsConflictException extends Exception {
        /**
         * Keeps both pieces and their overlapping texts so a caller can show where they disagree.
         */
        private final PasteIn first;
        private final PasteIn second;
        private final CharSequence firstIntersection;
        private final CharSequence secondIntersection;

        public PasteInsConflictException(PasteIn first, PasteIn second, CharSequence firstIntersection, CharSequence secondIntersection) {
            super("Pasteins have conflicting sequences: "+first+", "+second+" and with intersection "+firstIntersection+" and "+secondIntersection);
            this.first = first;
            this.second = second;
            this.firstIntersection = firstIntersection;
            this.secondIntersection = secondIntersection;
        }

        public PasteIn getFirst() {
            return first;
        }

        public PasteIn getSecond() {
            return second;
        }

        public CharSequence getFirstIntersection() {
            return firstIntersection;
        }

        public CharSequence getSecondIntersection() {
            return secondIntersection;
        }
    }
}
