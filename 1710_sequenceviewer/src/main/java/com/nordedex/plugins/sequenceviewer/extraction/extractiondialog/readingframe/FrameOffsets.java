/*
 * Measures a selection against the reading frame by storing the gap-free length of the sequence
 * and the number of non-gap bases selected, with -1 meaning unknown. forSelection and forIntervals
 * build an instance from the current selection or from explicit intervals. The package-level
 * queries then report whether either length is under three bases, or leaves a remainder modulo
 * three after bases are stripped from the end.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.readingframe;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.List;

/**
 * For working out whether user may select a multiple of three nucleotides.
 */
public class FrameOffsets {

    /**
     * Has both lengths unknown, so hasFrameProblem is false for it and describe gives an empty
     * string.
     */
    static final FrameOffsets NONE = new FrameOffsets(-1, -1);

    private final int selectedBases;
    private final int sequenceLength;

    public FrameOffsets(int sequenceLength, int selectedBases) {
        this.selectedBases = selectedBases;
        this.sequenceLength = sequenceLength;
    }

    boolean isSequenceShort() {
        return sequenceLength != -1 && (sequenceLength) < 3;
    }


    boolean isSelectionShort(){
        return selectedBases != -1 && (selectedBases) < 3;
    }

    private int offsetForSequence(int toStripFromEnd) {
        return frameOffset(sequenceLength, toStripFromEnd);
    }

    private int offsetForSelection(int toStripFromEnd) {
        return frameOffset(selectedBases, toStripFromEnd);
    }

    private static int frameOffset(int baseLength, int toStripFromEnd) {
        if (baseLength == -1) {
            return 0; // We don't know anything!  No offset.
        } else {
            // For example, 10 bases with nothing stripped leave 1, and with 1 stripped leave 0. If
            // more is stripped than there are bases, Java's remainder is negative, such as (1 - 3)
            // % 3 = -2.
            return (baseLength - toStripFromEnd) % 3;
        }
    }
    String describe(){
        if(selectedBases == -1){
            return "";
        }
        if(isSelectionShort()){
            return "(too short)";
        }
        return "(" +  selectedBases + " bases)";

    }

    private int pickOffset(boolean forSequence, int toStripFromEnd) {
        return forSequence ? offsetForSequence(toStripFromEnd) : offsetForSelection(toStripFromEnd);
    }

    private boolean isShort(boolean forSequence) {
        return forSequence ? isSequenceShort() : isSelectionShort();
    }

    boolean hasFrameProblem(boolean forSequence, int toStripFromEnd) {
        return isShort(forSequence) || pickOffset(forSequence, toStripFromEnd) != 0;
    }

    int frameOffsetOf(boolean forSequence, int toStripFromEnd) {
        return pickOffset(forSequence, toStripFromEnd);
    }

    public static FrameOffsets forSelection(SequenceViewerContext context, SelectedRegions regions) {


        // A selection at a single position is measured through its intervals, but the consensus
        // row (index -1) only when a consensus is available. An empty selection in a one-document
        // context measures the raw length of sequence 0, gaps included, with nothing selected.
        // Anything else gives NONE.
        if (regions.hasSinglePosition()) {
            SelectedRegions.SingleSequenceSelection selection = regions.getSingleSequenceSelection();
            List<Interval> intervals = selection.getIntervals();
            int sequenceIndex = selection.getSequenceIndex();
            if (sequenceIndex == -1 && !context.consensus.isAvailable()) {
                return NONE; // No offsets for consensus
            } else {
                return forIntervals(context, intervals, sequenceIndex);
            }
        } else if (regions.isEmpty() && context.getDocumentCount() == 1) {

            // No selection, but one sequence in manager
            return new FrameOffsets(context.sequences.getCharSequence(0).length(), 0);
        }
        return NONE;
    }

    public static FrameOffsets forIntervals(SequenceViewerContext context, List<Interval> intervals, int sequenceIndex) {

        int selectedBases = 0;
        SequenceCharSequence sequence = context.sequences.getCharSequence(sequenceIndex);

        int length = sequence.length();

        for (Interval i : intervals) {
            // This check has to come before the wrapping loops, which would never end with an
            // offset of zero.
            if (length == 0) {
                return FrameOffsets.NONE;
            }

            boolean circular = context.circularity.isCircular(sequenceIndex);

            // Circular intervals are shifted by whole lengths until their start is in range; for
            // example, 105-110 on a length of 100 becomes 5-10, and -3 to 5 becomes 97-105. Linear
            // ones are clipped to the sequence.
            if (circular) {
                while (i.getMin() >= length) {
                    i = i.offsetBy(-length);
                }
                while (i.getMin() < 0) {
                    i = i.offsetBy(length);
                }
            } else {
                i = i.clipToRange(0, length);
            }

            CharSequence chars;

            // Only a circular interval can still run past the end here, and it is rebuilt as the
            // tail from its start, then full copies of the sequence, then the head. For 97-105 on
            // length 100 that is 3 + 0 copies + 5 = 8 bases; for 97-200 it is 3 + one copy of 100
            // + 0 = 103.
            if (i.getMaxExclusive() > length) {
                assert circular;
                StringBuilder b = new StringBuilder();

                b.append(sequence.subSequence(i.getMin(), length));
                for (int part = 0; part < i.getMaxExclusive() / length - 1; part++) {
                    b.append(sequence);
                }
                b.append(sequence.subSequence(0, i.getMaxExclusive() % length));
                chars = b.toString();
            } else {
                //otherwise just get the subsequence so we don't waste our time copying the whole sequence.
                chars = sequence.subSequence(i.getMin(), i.getMaxExclusive());
            }
            // Gaps are not counted as selected bases.
            selectedBases += chars.length() - CharSequenceUtilities.count('-', chars);  // no gaps!
        }


        // The sequence length handed on also leaves out gaps.
        return new FrameOffsets(length - CharSequenceUtilities.count('-', sequence), selectedBases);
    }

    public int getSequenceLength() {
        return sequenceLength;
    }
}
