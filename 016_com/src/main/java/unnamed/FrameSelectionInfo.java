/*
 * Computes the ungapped length of a selection and of its sequence, then tests them against
 * translation frames: whether a length is under 3, and its remainder (phase) in a given frame. In
 * wrapped mode the constructor moves each selected interval into the sequence's range by whole
 * sequence lengths and counts its non-gap characters. An interval that runs past the end is joined
 * to the start of the sequence. Other modes store -1 for a length that is not computed, and every
 * query treats -1 as "no check". Forward queries use the sequence length and the others use the
 * selection length.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

/**
 * Ungapped lengths of the selection and of the sequence, used to check whether they fit a translation frame.
 */
class FrameSelectionInfo {
    /**
     * Both lengths exclude '-' gap characters in wrapped mode. Either one may be -1 when it is not
     * computed.
     */
    private final int selectionLength;
    private final int sequenceLength;

    FrameSelectionInfo(SelectedRegions regions, SequenceViewerController controller){
        if(regions.isWrapped()) {
            int selectionLength = 0;

            SelectedRegions.RegionBounds selection = regions.getBounds();
            SequenceCharSequence sequence = controller.sequenceStore.getSequence(selection.getSequenceIndex());
            int sequenceLength = sequence.length();

            for (Interval interval : selection.getIntervals()) {
                // Shifts the interval by whole sequence lengths until it starts inside the
                // sequence. On a length of 100, a start of 230 becomes 130 and then 30.
                while (interval.getMin() >= sequenceLength) {
                    interval = interval.offsetBy(-sequenceLength);
                }
                // A negative start is shifted forward, so -20 on a length of 100 becomes 80.
                while (interval.getMin() < 0) {
                    interval = interval.offsetBy(sequenceLength);
                }
                CharSequence chunk;
                // An interval that runs past the end is joined to the sequence start. With a
                // minimum of 95 and an inclusive maximum of 104 on length 100, endHalfLength is 4,
                // and characters 95–99 are joined with 0–3.
                if (interval.getMaxInclusive() > sequenceLength) {
                    int endHalfLength = interval.getMaxInclusive() - sequenceLength;
                    chunk = sequence.subSequence(interval.getMin(), sequenceLength).toString() + sequence.subSequence(0, endHalfLength).toString();
                } else {
                    // Otherwise the end is clamped so subSequence never reads past the sequence.
                    chunk = sequence.subSequence(interval.getMin(), Math.min(interval.getMaxExclusive(), sequenceLength));
                }
                int gaps = CharSequenceUtilities.count('-', chunk);
                selectionLength += (chunk.length() - gaps);
            }

            // The sequence length also has its gaps removed, so both lengths compare like with
            // like.
            this.sequenceLength = sequenceLength - CharSequenceUtilities.count('-', sequence);
            this.selectionLength = selectionLength;
        }
        else {
            // for options that allow you to treat the whole sequence as a selection
            if(regions.isWholeSequence() && controller.getSequenceCount() == 1) {
                // A selection length of 0 makes isReverseTooShort return true, while forward
                // checks use the whole sequence's length.
                this.sequenceLength = controller.sequenceStore.getSequence(0).length();
                this.selectionLength = 0;
            }
            else { // for other cases, extra checking is not relevant
                // Sets -1 so that isPartial, describe and the too-short checks all skip checking.
                this.sequenceLength = -1;
                this.selectionLength = -1;
            }
        }
    }

    boolean isForwardTooShort() {
        return sequenceLength != -1 && sequenceLength < 3;
    }
    boolean isReverseTooShort() {
        return selectionLength != -1 && selectionLength < 3;
    }
    private int forwardPhase(int frame) {
        return phase(sequenceLength, frame);
    }
    private int reversePhase(int frame) {
        return phase(selectionLength, frame);
    }
    private static int phase(int length, int frame) {
        // The phase is the number of bases left over. A length of 10 gives 1 in frame 0 and 0 in
        // frame 1. Java's % keeps the sign, so a frame larger than the length gives a negative
        // result. A length of -1 returns 0.
        return length == -1 ? 0 : (length - frame) % 3;
    }
    String describe() {
        // An empty string when the selection length was not computed.
        if(selectionLength == -1) {
            return "";
        }
        if(isReverseTooShort()) {
            return "(too short)";
        }
        return "("+selectionLength+" bases)";
    }
    private int phaseFor(boolean isForward, int frame) {
        return isForward ? forwardPhase(frame) : reversePhase(frame);
    }
    private boolean isTooShort(boolean isForward) {
        return isForward ? isForwardTooShort() : isReverseTooShort();
    }
    boolean isPartial(boolean isForward, int frame) {
        // A frame is partial when the length is under 3 or leaves a remainder, so a 2-base
        // selection is partial in every frame.
        return isTooShort(isForward) ||  phaseFor(isForward, frame) != 0;
    }
    int getPhase(boolean isForward, int frame) {
        return phaseFor(isForward, frame);
    }
}
