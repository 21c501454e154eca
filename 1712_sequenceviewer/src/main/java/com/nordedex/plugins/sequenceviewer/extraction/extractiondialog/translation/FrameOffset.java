/*
 * Measures the whole sequence and the selected region in ungapped bases, so translation can tell
 * whether a length fits a reading frame. The factory methods read the viewer's selection. A
 * selection within one sequence is summed over its intervals, with circular intervals wrapped and
 * linearized and linear ones clipped. When nothing is selected on a lone sequence, the result is a
 * whole-sequence measure with an empty selection. The value -1 marks an unset measure, and NONE
 * has both measures unset. The other methods pick one measure, start for the whole sequence or end
 * for the selection, and test it for shortness or a leftover modulo 3.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.List;

public class FrameOffset {
    /**
     * Ungapped length of the selected region, or -1 when unset.
     */
    private final int endOffset;
    /**
     * Length of the whole sequence, ungapped when built by fromIntervals, or -1 when unset.
     */
    private final int startOffset;
    static final FrameOffset NONE = new FrameOffset(-1, -1);

    public FrameOffset(int startOffset, int endOffset) {
        this.endOffset = endOffset;
        this.startOffset = startOffset;
    }

    boolean isStartShort() {
        return startOffset != -1 && startOffset < 3;
    }

    boolean isEndShort() {
        return endOffset != -1 && endOffset < 3;
    }

    private int startRemainder(final int frame) {
        return remainder(startOffset, frame);
    }

    private int endRemainder(final int frame) {
        return remainder(endOffset, frame);
    }

    // an unset offset (-1) never leaves a remainder
    private static int remainder(int offset, final int frame) {
        // Example: offset 10 with frame 1 gives (10 - 1) % 3 = 0, which fits; with frame 2 it
        // gives 8 % 3 = 2 leftover bases.
        return offset == -1 ? 0 : (offset - frame) % 3;
    }

    /**
     * Suffix for the selected-region label: empty when unset, "(too short)" under 3 bases,
     * otherwise for example "(12 bases)".
     */
    String describe() {
        if (endOffset == -1)
            return "";

        if (isEndShort())
            return "(too short)";

        return "(" + endOffset + " bases)";
    }

    /**
     * The whole-sequence choice reads the start measure and the selection choice reads the end
     * measure.
     */
    private int pickRemainder(final boolean entireSequence, int frame) {
        return entireSequence ? startRemainder(frame) : endRemainder(frame);
    }

    private boolean isShort(final boolean entireSequence) {
        return entireSequence ? isStartShort() : isEndShort();
    }

    /**
     * A region under 3 bases counts as misaligned even when its remainder is 0.
     */
    boolean isMisaligned(final boolean entireSequence, final int frame) {
        return isShort(entireSequence) || pickRemainder(entireSequence, frame) != 0;
    }

    int getRemainder(final boolean entireSequence, int frame) {
        return pickRemainder(entireSequence, frame);
    }

    public static FrameOffset fromSelection(SequenceViewerManager svm, SelectedRegions selectedRegions) {
        // Only a selection within one sequence row is measured. An unknown row (-1) yields NONE
        // unless the consensus is an alignment list. With nothing selected on a single sequence
        // the end measure is 0, so isEndShort holds.
        if (selectedRegions.hasSinglePosition()) {
            SelectedRegions.SelectedSequenceInfo info = selectedRegions.getSingleSequenceSelection();
            final List<Interval> list = info.getIntervals();
            final int firstPosition = info.getFirstPosition();
            if (firstPosition == -1 && !svm.consensus.isAlignmentList())
                return NONE;

            return fromIntervals(svm, list, firstPosition);
        }
        else if (selectedRegions.isEmpty() && svm.getSequenceCount() == 1) {
            // nothing selected - return a dummy FrameOffset for a single
            // sequence, so we can translate the entire thing.
            return new FrameOffset(svm.residues.get(0).length(), 0);
        }
        else {
            // Every other case, such as an empty selection with several sequences, gives NONE.
            return NONE;
        }
    }

    public static FrameOffset fromIntervals(SequenceViewerManager svm, List<Interval> list, final int firstPosition) {
        CharSequence cs;
        int i = 0;

        final SequenceCharSequence seq = svm.residues.get(firstPosition);
        final int size = seq.length();

        for (Interval interval : list) {
            // A zero-length row yields NONE, but only once there is at least one interval.
            if (size == 0)
                return NONE;

            // Circular intervals are shifted by whole sequence lengths until their start lies in
            // [0, size); linear ones are clipped to [0, size].
            final boolean circular = svm.sequenceFilter.isCircular(firstPosition);
            if (circular) {
                // if circular, wrap it around the sequence
                while (interval.getMin() >= size)
                    interval = interval.offsetBy(-size);

                while (interval.getMin() < 0)
                    interval = interval.offsetBy(size);
            } else {
                // if linear, clip it to the valid sequence range
                interval = interval.clipToRange(0, size);
            }

            // Only a wrapped circular interval can run past the end. Example: size 10 and an
            // interval from 8 to 23 exclusive; the tail 8 to 10 gives 2 bases, (23 / 10) - 1 = 1
            // whole copy gives 10, and 0 to 3 gives 3, for a total of 15 = 23 - 8.
            if (interval.getMaxExclusive() > size) {
                assert circular;

                StringBuilder sb = new StringBuilder();
                sb.append(seq.subSequence(interval.getMin(), size));

                // append the sequence the specified number of times (linearizing)
                int wholeSequences = (interval.getMaxExclusive() / size) - 1;
                for (int j = 0; j < wholeSequences; ++j) {
                    sb.append(seq);
                }

                sb.append(seq.subSequence(0, interval.getMaxExclusive() % size));
                cs = sb.toString();
            } else {
                cs = seq.subSequence(interval.getMin(),
                        interval.getMaxExclusive());
            }

            // Gap characters ('-') are not counted, so i sums the ungapped bases of all intervals.
            i += cs.length() - CharSequenceUtilities.count('-', cs);
        }

        // The whole-sequence measure is the row length minus its gaps. With an empty interval list
        // nothing is summed, so the end measure is 0.
        final int startOffset = size - CharSequenceUtilities.count('-', seq);
        return new FrameOffset(startOffset, i);
    }

    public int getStartOffset() {
        return startOffset;
    }
}
