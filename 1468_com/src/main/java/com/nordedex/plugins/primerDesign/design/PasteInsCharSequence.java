/*
 * Presents a base character sequence with stretches of text laid over it at fixed offsets, without
 * changing its length. PasteInsBuilder collects PasteIn pieces and rejects any whose overlap with
 * an earlier piece holds different characters. build then checks that every piece fits inside the
 * base before making the sequence. charAt returns the character of the first piece covering an
 * index, or else the base character. subSequence cuts both the base and the pieces and shifts the
 * pieces so they stay aligned. Because overlapping pieces must agree, the search order of pieces
 * never changes a character read.
 */
package com.nordedex.plugins.primerDesign.design;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class PasteInsCharSequence implements CharSequence {

    /**
     * The text under the paste-ins; it alone sets the length.
     */
    private CharSequence base;
    private List<PasteIn> pasteIns;

    private PasteInsCharSequence(CharSequence toPasteOverTheTopOf, List<PasteIn> pasteInsThatDontConflict) {
        this.base = toPasteOverTheTopOf;
        // Stored as an unmodifiable copy, so later additions to a builder's list do not reach an
        // already built sequence.
        pasteIns = Collections.unmodifiableList(new ArrayList<PasteIn>(pasteInsThatDontConflict));
    }

    /**
     * @return the length of the base sequence (the one we are adding paste-ins onto)
     */
    @Override
    public int length() {
        return base.length();
    }

    /**
     * will return the char at the given index. A PasteIn covering that index takes precedence over the base sequence.
     * @param index the char index to get the char of
     * @return the char at the given index
     */
    @Override
    public char charAt(int index) {
        // Takes the first paste-in covering the index; overlapping paste-ins were checked to
        // agree, so any covering one gives the same char.
        for(PasteIn pasteIn : pasteIns) {
            Character character = pasteIn.charAtIndex(index);
            if (character != null) {
                return character;
            }
        }
        return base.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Cuts the base, then keeps only the part of each paste-in inside start to end, shifted to
        // count from start; a paste-in of ACGT at 5 cut with subSequence(7, 20) becomes GT at 0.
        CharSequence sequence = base.subSequence(start, end);
        Interval interval = new Interval(start, end);
        List <PasteIn> list = new ArrayList<PasteIn>();

        for(PasteIn pasteIn : pasteIns) {
            PasteIn intersection = pasteIn.intersect(interval);
            if(intersection != null) {
                list.add(new PasteIn(intersection.lowestIndex - interval.getMin(), intersection.sequence));
            }
        }

        // The private constructor skips the builder's checks here; the cut pieces come from
        // paste-ins that already passed them.
        return new PasteInsCharSequence(sequence, list);
    }

    @Override
    public String toString() {
        // Built through charAt, so each character costs a scan over the paste-ins.
        StringBuilder builder = new StringBuilder(length());
        for(int i = 0; i < length(); i++) {
            builder.append(charAt(i));
        }
        return builder.toString();
    }


    public static class PasteIn {
        private final CharSequence sequence;
        private final int lowestIndex;

        /**
         * Covers lowestIndex up to lowestIndex plus the text length, end excluded, and serves
         * every containment and overlap test.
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

        public Character charAtIndex(int index) {
            if(interval.contains(index)) {
                // Inside the range the index is shifted to count from lowestIndex; outside, null
                // lets charAt move on to the next paste-in or the base.
                return sequence.charAt(index - lowestIndex);
            } else {
                return null;
            }
        }

        public void checkConflict(PasteIn other) throws PasteInsConflictException {
            Pair<CharSequence, CharSequence> overlap = findOverlap(other);
            if (overlap != null) {
                // Overlap is allowed when both texts are equal as strings; only differing text in
                // the shared range throws.
                if (!overlap.getItemA().toString().equals(overlap.getItemB().toString())) {
                    throw new PasteInsConflictException(this, other, overlap.getItemA(), overlap.getItemB());
                }
            }
        }

        /**
         * Creates a new paste in containing the intersection between this and the given interval
         * @param interval the interval to intersect this PasteIn
         * @return a new pastein covering the intersection. null if the intersection is empty.
         */
        @Nullable
        public PasteIn intersect(Interval interval) {
            Interval intersectionWith = getInterval().getIntersectionWith(interval);
            // A missing or zero-length intersection gives null, so paste-ins that only touch at an
            // edge are left out.
            if (intersectionWith != null && intersectionWith.getLength() != 0) {
                // Offsets are taken relative to lowestIndex to cut from this paste-in's own text,
                // while the result keeps its position in base coordinates.
                CharSequence part = sequence.subSequence(intersectionWith.getMin() - lowestIndex, intersectionWith.getMaxExclusive() - lowestIndex);
                return new PasteIn(intersectionWith.getMin(), part);
            } else {
                return null;
            }
        }

        @Nullable
        public Pair<CharSequence, CharSequence> findOverlap(PasteIn other) {
            Interval intersectionWith = getInterval().getIntersectionWith(other.getInterval());
            if (intersectionWith != null && intersectionWith.getLength() != 0) {
                CharSequence part = sequence.subSequence(intersectionWith.getMin() - lowestIndex, intersectionWith.getMaxExclusive() - lowestIndex);
                // Each side is cut from its own text with its own lowestIndex, so the pair lines
                // up character by character over the shared range.
                CharSequence otherPart = other.sequence.subSequence(intersectionWith.getMin() - other.lowestIndex, intersectionWith.getMaxExclusive() - other.lowestIndex);
                return new Pair<CharSequence, CharSequence>(part, otherPart);
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return "(lowestIndex:" + lowestIndex + ", seq:" + sequence.toString() + ")";
        }
    }

    public static class PasteInsBuilder {

        private List<PasteIn> pasteIns = new ArrayList<PasteIn>();

        public PasteInsBuilder addPasteIn(PasteIn pasteIn) throws PasteInsConflictException {
            // Negative positions are refused here; positions past the end are only caught in
            // build, once the base length is known.
            if(pasteIn.lowestIndex < 0) {
                throw new IllegalArgumentException("Cannot have negative lowest index!");
            }

            // If any earlier paste-in conflicts, the exception leaves the builder's list
            // unchanged.
            for(PasteIn otherPasteIn : pasteIns) {
                otherPasteIn.checkConflict(pasteIn);
            }
            this.pasteIns.add(pasteIn);
            return this;
        }

        /**
         * One builder can serve several bases; each build checks that every paste-in lies within 0
         * and the base length.
         */
        public PasteInsCharSequence build(CharSequence sequence) {
            Interval seqInterval = new Interval(0, sequence.length());
            for(PasteIn pasteIn : pasteIns) {
                if(!seqInterval.contains(pasteIn.getInterval())) {
                    throw new IndexOutOfBoundsException("your sequence was too short for the paste-ins in this builder, paste-in was " +
                            pasteIn.getInterval() + "but the pasted-over sequence was " + seqInterval);
                }
            }
            return new PasteInsCharSequence(sequence, pasteIns);
        }

    }


    /**
     * Carries both conflicting paste-ins and their differing texts over the shared range so a
     * caller can report them.
     */
    public static class PasteInsConflictException extends Exception {
        private final PasteIn first;
        private final PasteIn second;
        private final CharSequence firstIntersection;
        private final CharSequence secondIntersection;

        public PasteInsConflictException(PasteIn first, PasteIn second, CharSequence firstIntersection, CharSequence secondIntersection) {
            super("Pasteins have conflicting sequences: " + first + ", " + second + " and with intersection " + firstIntersection + " and " + secondIntersection);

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
