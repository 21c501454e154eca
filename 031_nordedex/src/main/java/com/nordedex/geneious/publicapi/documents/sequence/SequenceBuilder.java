/*
 * Turns any CharSequence into a compact SequenceCharSequence. createCompactCharSequence either
 * removes every '-' gap through a GaplessSequence view (unalign) or cuts off the leading and
 * trailing gap runs and keeps their counts. It then hands the remaining characters to
 * compactSequence. That method scans them once against the lookup table of each compact encoding
 * and builds the first encoding that accepts them all, in the order 2-bit DNA, 2-bit RNA, 3-bit,
 * 4-bit and 5-bit, then falls back to a byte-backed sequence. Characters outside ASCII, or running
 * out of memory, lead to wrapping the input without compacting it.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

public class SequenceBuilder {

    public static SequenceCharSequence createCompactCharSequence(CharSequence sequence) {
        return createCompactCharSequence(sequence, false);        
    }

    /**
     * With unalign true every gap is removed, internal ones included; with false, internal gaps
     * are kept and only the end gap runs are taken out and recorded as counts.
     */
    public static SequenceCharSequence createCompactCharSequence(CharSequence sequence, boolean unalign) {
        if(unalign) {
            if(sequence instanceof Compact2BitDnaCharSequence) {
                if(sequence instanceof Compact2BitDnaCharSequenceWithEndGaps) {
                    return new Compact2BitDnaCharSequence(((Compact2BitDnaCharSequenceWithEndGaps)sequence).inputSequence);
                }else {
                    return (SequenceCharSequence)sequence;
                }
            }


            if(sequence instanceof Compact2BitRnaCharSequence) {
                if(sequence instanceof Compact2BitRnaCharSequenceWithEndGaps) {
                        return new Compact2BitDnaCharSequence(((Compact2BitRnaCharSequenceWithEndGaps)sequence).inputSequence);
                }else {
                    return (SequenceCharSequence)sequence;
                }
            }

            // Passing true means a non-ASCII fallback copies this single-use view into a String
            // instead of keeping the view itself, and an OutOfMemoryError is rethrown rather than
            // answered by wrapping the view.
            return compactSequence(new GaplessSequence(sequence), 0, 0, true);
        }else {
            // An input that is already compact is returned unchanged, with its existing gaps.
            if(sequence instanceof CompactCharSequence) {
                return (SequenceCharSequence)sequence;
            }

            int leadingEndGaps = SequenceUtilities.getLeadingGapsLength(sequence);
            int trailingEndGaps = SequenceUtilities.getTrailingGapsLength(sequence);

            // For example "--ACGT-" has 2 leading and 1 trailing gaps, so subSequence(2, 6) gives
            // "ACGT", which is compacted with the counts 2 and 1.
            if(leadingEndGaps > 0 || trailingEndGaps > 0) {
                return compactSequence(sequence.subSequence(leadingEndGaps, sequence.length()-trailingEndGaps), leadingEndGaps, trailingEndGaps, false);
            }else {
                return compactSequence(sequence, 0, 0, false);
            }

        }
    }

  
    /**
     * Gap-free view that keeps a cursor between calls, so charAt must be called with consecutive
     * indexes from 0 and subSequence is not supported.
     */
    private static class GaplessSequence implements CharSequence{
        private CharSequence sequence;
        private final int length;
        private int gapsSkipped = 0;
        private int itemsEmitted = 0;
        private int leadingGaps;


        private GaplessSequence(CharSequence sequence) {
            this.sequence = sequence;
            leadingGaps = SequenceUtilities.getLeadingGapsLength(sequence);
            itemsEmitted = 0;
            gapsSkipped = leadingGaps;
            // Length counts only the non-gap characters; for example "-A-C" has 4 characters and 2
            // gaps, giving 2.
            length = sequence.length() - CharSequenceUtilities.count('-', sequence);
        }

        public int length() {
            return length;
        }

        public char charAt(int index) {
            // An out-of-order index is accepted only when it is 0, which restarts the cursor; any
            // other jump throws.
            if(index != itemsEmitted) {

                if(index != 0) {
                    throw new IllegalStateException("We can only iterate over chars in this sequence in order. "
                                           +"Requested index "+index+" but up to "+itemsEmitted);
                }
                //restart and skip the leading gaps
                itemsEmitted = 0;
                gapsSkipped = leadingGaps;
            }

            // Skips interior gaps; a non-gap character must lie ahead because fewer than length
            // characters have been emitted so far.
            while(sequence.charAt(gapsSkipped) == '-') {
                gapsSkipped++;
            }

            char value = sequence.charAt(gapsSkipped++);
            itemsEmitted++;

            // Resetting after the last character lets the next pass start at index 0 without
            // taking the restart branch.
            if(itemsEmitted == length) {
                //if we get to the end then assume there are going to be more iterations
                itemsEmitted = 0;
                gapsSkipped = leadingGaps;
            }
            return value;
        }

        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }
    }

    /** Creates a SequenceCharSequence from another Sequence or charSequence.**/
    static SequenceCharSequence compactSequence(CharSequence sequence, int leadingEndGaps, int trailingEndGaps, boolean shouldRaiseOutOfMemory) {

        if (sequence instanceof CompactCharSequence) {
            return (CompactCharSequence) sequence;
        }

        int sequenceLength = sequence.length();

        boolean allowDna = true;
        boolean allowRna = true;
        boolean allow3BitSequence = true;
        boolean allow4BitSequence = true;
        boolean allow5BitSequence = true;

        boolean endGaps = leadingEndGaps > 0 || trailingEndGaps > 0;
        // A single pass clears a flag whenever that encoding's table gives a negative entry; flags
        // only ever change from true to false.
        for (int i = 0; i < sequenceLength; i++) {

            char c = sequence.charAt(i);
            // A non-ASCII character returns at once, before any table is indexed with it, and
            // leaves the sequence uncompacted.
            if (c < 0 || c >= 128) {
                return SequenceCharSequence.withTerminalGaps(leadingEndGaps, shouldRaiseOutOfMemory ? CharSequenceUtilities.toString(sequence) : sequence, trailingEndGaps);
            }
            if (allowDna && Compact2BitDnaCharSequence.b[c] < 0) {
                allowDna = false;
            }
            if (allowRna && Compact2BitRnaCharSequence.b[c] < 0) {
                allowRna = false;
            }
            if (allow3BitSequence && Compact3BitCharSequence.b[c] < 0) {
                allow3BitSequence = false;
            }
            if (allow4BitSequence && Compact4BitCharSequence.b[c] < 0) {
                allow4BitSequence = false;
            }
            if (allow5BitSequence && Compact5BitCharSequence.b[c] < 0) {
                allow5BitSequence = false;
            }

        }

        try {
            // The encodings are tried from the fewest bits up, so the narrowest one that accepted
            // every character is used; if only the DNA table rejected a character, RNA is chosen
            // next.
            if (allowDna) {
                return endGaps ? new Compact2BitDnaCharSequenceWithEndGaps(sequence, leadingEndGaps, trailingEndGaps) : new Compact2BitDnaCharSequence(sequence);
            }
            if (allowRna) {
                return endGaps ? new Compact2BitRnaCharSequenceWithEndGaps(sequence, leadingEndGaps, trailingEndGaps) : new Compact2BitRnaCharSequence(sequence);
            }

            if (allow3BitSequence) {
                return endGaps ? new Compact3BitCharSequenceWithEndGaps(sequence, leadingEndGaps, trailingEndGaps) : new Compact3BitCharSequence(sequence);
            }
            if (allow4BitSequence) {
                return endGaps ? new Compact4BitCharSequenceWithEndGaps(sequence, leadingEndGaps, trailingEndGaps) : new Compact4BitCharSequence(sequence);
            }
            if (allow5BitSequence) {
                return endGaps ? new Compact5BitCharSequenceWithEndGaps(sequence, leadingEndGaps, trailingEndGaps) : new Compact5BitCharSequence(sequence);
            }

            // No compact table accepted every character, so a byte-backed copy is used, wrapped
            // together with the end gap counts.
            return SequenceCharSequence.withTerminalGaps(leadingEndGaps, new ByteBackedCharSequence(sequence), trailingEndGaps);

        } catch (OutOfMemoryError e) {
            // On the unalign path the error propagates; otherwise the uncompacted input is kept
            // with its end gaps.
            if (shouldRaiseOutOfMemory) throw e;

            System.err.println("Not enough memory to compact memory usage of " + sequence.length());
            return SequenceCharSequence.withTerminalGaps(leadingEndGaps, sequence, trailingEndGaps);
        }
    }
}
