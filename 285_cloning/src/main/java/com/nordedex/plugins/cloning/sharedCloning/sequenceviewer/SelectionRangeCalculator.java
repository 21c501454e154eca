package com.nordedex.plugins.cloning.sharedCloning.sequenceviewer;

import com.nordedex.plugins.cloning.sharedCloning.CloningSequenceWrapper;

/**
 * Converts restriction-site coordinates from the live cloning options into the selection coordinates expected by
 * document-based viewer updates.
 *
 * <p>The conversion accounts for sites that wrap around circular sequences and whether the represented sequence
 * is reverse-complemented.
 */
public final class SelectionRangeCalculator {

    /**
     * Static-only helper class.
     */
    private SelectionRangeCalculator() {
    }

    /**
     * Computes the start and end selection indices for a bulk update.
     *
     * @param sequence    the sequence currently selected in the options
     * @param settings    the coordinate-conversion rules for the resolved document
     * @param enzymeSites the enzyme site values supplying the site coordinates and the wrap-around length
     * @return the selection start and end indices
     */
    public static int[] computeSelectionRange(
            CloningSequenceWrapper<?> sequence,
            SelectionSettings settings,
            int[] enzymeSites) {

        // Index 3 is converted from one-based to a zero-based start; index 4 is used as is, as an
        // exclusive end.
        int start = enzymeSites[3] - 1;
        int end = enzymeSites[4];
        // A site that wraps around the origin extends the end past the sequence length when allowed;
        // otherwise the indices are put in order.
        if (end < start) {
            // A circular site crossing the origin is unrolled, for example start 95, end 5, length
            // 100 gives 95 to 105.
            if (settings.isCircular() && settings.hasDocument()) {
                end += settings.getSequenceLength();
            }
            else {
                // On a linear or unresolved sequence the ends are swapped instead.
                int temp = start;
                start = end;
                end = temp;
            }
        }
        else if (settings.isCircular() && end - start < enzymeSites[2] && settings.hasDocument()) {
            end += settings.getSequenceLength();
        }
        if (settings.isReverseComplemented()) {
            final int[] mirrored = mirrorRange(start, end, settings.getSequenceLength());
            start = mirrored[0];
            end = mirrored[1];
        }

        return new int[] {start, end};
    }

    /**
     * Mirrors a selection range around the reverse-complement axis of a document of the given length.
     */
    private static int[] mirrorRange(int start, int end, int length) {
        // For example length 100, range 10 to 20 becomes 80 to 90.
        return new int[] {length - end, length - start};
    }
}
