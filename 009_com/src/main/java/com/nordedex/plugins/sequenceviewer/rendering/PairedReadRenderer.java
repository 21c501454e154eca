/*
 * Draws the visual links between paired reads in the sequence viewer. These are connector lines
 * between a read and its mate, outlines around each mate's residues, and a colour chosen from the
 * state of the pair. drawConnectors looks up the mate and compares leading and trailing gap
 * positions to decide whether the pair wraps past the end of a circular sequence. It then splits
 * the line into segments, which drawConnectorSegment turns into canvas points through the viewer's
 * locations. getConnectorColor picks an unpaired, non-spanning or spanning colour from the
 * options, using getMateDistance and getPhaseOffset for the spanning case. paintMatePairs combines
 * these for the read under the cursor.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;
import java.awt.geom.Point2D;

import jebl.util.MaybeBoolean;

import org.virion.jam.util.SimpleListener;

/**
 * Renders mate pairs
 */
public class PairedReadRenderer {
    /**
     * Supplies the pairing, residue, layout, line-ordering and location data that every method
     * here reads.
     */
    private final SequenceViewerManager viewer;
    private final SequenceCanvasPairedReadRendererOptions options;

    public PairedReadRenderer(SequenceViewerManager viewer) {
        this.viewer = viewer;
        // The options are created per renderer and loaded from stored preferences straight away,
        // so connector colours follow saved settings from the first paint.
        options = new SequenceCanvasPairedReadRendererOptions();
        options.restorePreferences();
    }

    public SequenceCanvasPairedReadRendererOptions getOptions() {
        return options;
    }

    /**
     * Draws the connecting lines for the specified sequence.
     *
     * @param rowIndex      The index of the sequence to draw connecting lines for.
     * @param graphics             graphics object to draw.
     * @param connectedOnly if true, only the connections drawn as flat lines between mates on the same line will be drawn
     */
    public void drawConnectors(int rowIndex, SequenceViewerGeneiousGraphicsImplementation graphics, boolean connectedOnly) {
        // A negative row means there is no sequence to draw from.
        if (rowIndex < 0) {
            return;
        }
        // A mate index of -1 marks an unpaired read, which has no connector.
        int mateIndex = viewer.pairedReads.getMateIndex(rowIndex);
        if (mateIndex == -1) {
            return;
        }
        SequenceCharSequence firstSequenceChars = viewer.residues.getSequenceChars(rowIndex);
        SequenceCharSequence mateSequenceChars = viewer.residues.getSequenceChars(mateIndex);

        // The leading gap length is used as the column of a read's first residue, and the
        // trailing-gap start index is used as one past its last residue.
        int firstLgap = firstSequenceChars.getLeadingGapsLength();
        int mateLgap = mateSequenceChars.getLeadingGapsLength();

        if (needsWrapping(firstSequenceChars, mateSequenceChars, viewer.getCircularLength())) {
            // Wrapped case, where the mate starts earlier: the line is split into a piece at the
            // start of the sequence and a piece at its end. For example, with circular length
            // 1000, this read at columns 950..1019 (trailing start 1020) and the mate starting at
            // 40, the first segment runs 20..39 and the second runs 1020..1000, which
            // drawConnectorSegment skips.
            if (mateLgap < firstLgap) { // the pair is wrapped around the consensus
                drawConnectorSegment(
                        rowIndex, graphics, mateIndex,
                        Math.max(0, firstSequenceChars.getTrailingGapsStartIndex() - viewer.getCircularLength()), mateSequenceChars.getLeadingGapsLength() - 1,
                        connectedOnly);
                drawConnectorSegment(rowIndex, graphics, mateIndex,
                                     firstSequenceChars.getTrailingGapsStartIndex(), viewer.getCircularLength(),
                                     connectedOnly);
            } else {
                // Mirror of the branch above with the roles swapped: the mate is the read near the
                // end, so both segments start from the mate's row.
                drawConnectorSegment(
                        mateIndex, graphics, rowIndex,
                        Math.max(0, mateSequenceChars.getTrailingGapsStartIndex() - viewer.getCircularLength()), firstSequenceChars.getLeadingGapsLength() - 1,
                        connectedOnly);
                drawConnectorSegment(
                        mateIndex, graphics, rowIndex,
                        mateSequenceChars.getTrailingGapsStartIndex(), viewer.getCircularLength(),
                        connectedOnly);
            }
        } else {
            // Only the read that starts first draws the line, so calling this for both mates draws
            // the connector once. Mates with equal leading gaps both draw.
            if (mateLgap < firstLgap) { // ignore the right mate
                return;
            }
            // The line runs from the column after this read's last residue to the column before
            // the mate's first residue.
            drawConnectorSegment(
                    rowIndex, graphics, mateIndex,
                    firstSequenceChars.getTrailingGapsStartIndex(), mateSequenceChars.getLeadingGapsLength() - 1,
                    connectedOnly);
        }
    }

    /**
     * Draws a line from residue "from" of row "row" to residue "to" of row "otherRow".
     */
    private void drawConnectorSegment(
            int row,
            SequenceViewerGeneiousGraphicsImplementation g,
            int otherRow,
            int from,
            int to,
            boolean connectedOnly) {
        // An empty or reversed range, such as overlapping mates, draws nothing.
        if (from > to) {
            return;
        }

        Point2D p = viewer.locations.getResiduePosition(row, from);
        int y1 = (int)p.getY();
        // The start point is moved half a residue spacing left and the end point half a spacing
        // right, so the line is one spacing wider than the distance between the two positions.
        int x1 = (int)(p.getX() - viewer.viewportLayout.residueSpacing / 2.0);
        p = viewer.locations.getResiduePosition(otherRow, to);
        int x2 = (int)(p.getX() + viewer.viewportLayout.residueSpacing / 2.0);
        int y2 = (int)p.getY();

        // Mates count as connected only in a packed layout where both rows sit on the same line.
        // The line is then drawn flat at the smaller of the two y values.
        boolean connected = viewer.viewportLayout.isPacked() &&
                viewer.contigOrdering.getLineIndex(row) == viewer.contigOrdering.getLineIndex(otherRow);

        if (connectedOnly && !connected) {
            return;
        }

        // The colour always comes from the starting row, in its non-current variant.
        g.setColor(getConnectorColor(row, false));
        if (connected) {
            y1 = Math.min(y1, y2);
            y2 = y1;
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Returns null for a negative row. Otherwise it returns the unpaired colour keyed by strand,
     * the non-spanning colour, or a spanning colour built from the mate distance and phase offset.
     */
    public Color getConnectorColor(int row, boolean current) {
        if (row < 0) {
            return null;
        }
        if (viewer.pairedReads.getMateIndex(row) < 0) {
            return options.getUnpairedColor(!viewer.sequenceNames.isReverseStrand(row), current);
        } else if (!isMatePairSpanning(row)) {
            return options.getNonSpanningColor(current);
        } else {
            int phaseOffset = getPhaseOffset(row);
            int mateDistance = getMateDistance(row);
            return options.getSpanningColor(mateDistance, phaseOffset, current);
        }
    }

    /**
     * Returns true if the specified row is a mate pair with the mates spanning.
     *
     * @param rowIndex the row index in question.
     * @return true, if this row is a mate pair with the mates spanning, false otherwise.
     */
    public boolean isMatePairSpanning(int rowIndex) {
        int mateIndex = viewer.pairedReads.getMateIndex(rowIndex);
        if (mateIndex < 0) {
            throw new IllegalArgumentException("Sequence " + rowIndex + " is not paired");
        }
        int distance = viewer.pairedReads.getMateExpectedDistance(rowIndex);
        int mateDistance = viewer.pairedReads.getMateExpectedDistance(mateIndex);
        // Spanning means the two expected distances do not share a sign. For example, 300 and -300
        // span, 300 and 300 do not, and a zero on either side counts as spanning.
        return !(distance < 0 && mateDistance < 0 || distance > 0 && mateDistance > 0);
    }

    public int getMateDistance(int rowIndex) {
        if (viewer.pairedReads.getMateIndex(rowIndex) < 0) {
            throw new IllegalArgumentException("Sequence " + rowIndex + " is not paired");
        }
        int distance = viewer.pairedReads.getMateExpectedDistance(rowIndex);
        // The absolute value of this row's own expected distance; for example, -450 gives 450.
        if (distance < 0) { // ensure positive
            distance = -distance;
        }
        return distance;
    }

    public int getPhaseOffset(int rowIndex) {
        int mateIndex = viewer.pairedReads.getMateIndex(rowIndex);
        if (mateIndex < 0) {
            throw new IllegalArgumentException("Sequence " + rowIndex + " is not paired");
        }
        int distance = viewer.pairedReads.getMateExpectedDistance(rowIndex);
        SequenceCharSequence rowChars = viewer.residues.getSequenceChars(rowIndex);
        SequenceCharSequence mateChars = viewer.residues.getSequenceChars(mateIndex);


        // The read with the non-negative expected distance is placed first, so the offset is
        // measured from that read's start to the other read's end.
        if (distance < 0) {    // order the pair by the sign of the expected distance
            SequenceCharSequence swap = rowChars;
            rowChars = mateChars;
            mateChars = swap;
        }
        return getWrappedOffset(rowChars, mateChars, viewer.getCircularLength());
    }

    /**
     * Determines if a pair of sequence when translated overlap the consensus.
     */
    public static boolean needsWrapping(SequenceCharSequence rowChars, SequenceCharSequence mateChars, int circularLength) {

        // A non-positive circular length is treated as a linear sequence.
        if (circularLength <= 0) { // nothing to wrap around
            return false;
        }

        // The read that starts earlier becomes the first argument.
        if (rowChars.getLeadingGapsLength() > mateChars.getLeadingGapsLength()) {
            SequenceCharSequence swap = rowChars;
            rowChars = mateChars;
            mateChars = swap;
        }

        int offset = getWrappedOffset(rowChars, mateChars, circularLength);
        // Wrapping is needed when folding the span into the circular range changes it. For
        // example, with length 1000, a read starting at 40 and a mate whose trailing start is 1020
        // give an unfolded span of 980, which folds to -20, so the result is true.
        return offset != getWrappedOffset(rowChars, mateChars, 0);
    }

    /**
     * get the offset between two matepairs where wrapping is considered
     */
    public static int getWrappedOffset(SequenceCharSequence rowChars, SequenceCharSequence mateChars, int circularLength) {
        int lgap1 = rowChars.getLeadingGapsLength();
        int rgap2 = mateChars.getTrailingGapsStartIndex() - 1;

        // For example, a read starting at 100 and a mate with trailing start 400 give 399 - 100 +
        // 1 = 300.
        int offset = (rgap2 - lgap1) + 1; // span from the start of the first read to the end of its mate

        // adjust for circularity
        if (circularLength > 0) {
            // The offset is folded by whole circular lengths into roughly minus half to plus half
            // the length, using integer halves. For length 1000, 980 becomes -20.
            while (offset < -circularLength / 2) {
                offset += circularLength;
            }
            while (offset > circularLength / 2) {
                offset -= circularLength;
            }
        }
        return offset;
    }

    /**
     * Paints mate pairs of current read into the current graphics context.
     */
    public void paintMatePairs(SequenceViewerPainter.PaintParameters params) {
        // Nothing is drawn unless the cursor is active, and nothing is drawn while printing.
        if (!viewer.cursor.isActive() || params.printing) {
            return;
        }
        int rowIndex = viewer.selectionManager.getCursorRow();
        // Only a definite False from isGapAt proceeds, so a cursor on a gap or an undetermined
        // answer draws nothing.
        if (rowIndex >= 0 && viewer.residues.isGapAt(rowIndex, viewer.selectionManager.getCursorPosition(), (SimpleListener) null) == MaybeBoolean.False) {
            int mateIndex = viewer.pairedReads.getMateIndex(rowIndex);
            if (mateIndex >= 0) {
                drawConnectors(rowIndex, params.graphics, false);
                drawConnectors(mateIndex, params.graphics, false);
                // Both mates are outlined in one darker shade of the cursor row's connector
                // colour. That colour is non-null here because the row is non-negative and paired.
                Color darkerColor = getConnectorColor(rowIndex, false).darker();
                paintMateSpans(params, rowIndex, darkerColor);
                paintMateSpans(params, mateIndex, darkerColor);
            }
        }
    }

    /**
     * Paints an outline around the residues of row <code>row</code>
     */
    public void paintMateSpans(SequenceViewerPainter.PaintParameters params, int row, Color color) {
        SequenceViewerLocations.CanvasPosition canvasLocation = SequenceViewerLocations.CanvasPosition.RESIDUES;

        int lgap = viewer.residues.getSequenceChars(row).getLeadingGapsLength();
        int rgap = viewer.residues.getSequenceChars(row).getTrailingGapsStartIndex() - 1;

        // A read without residues has nothing to outline.
        if (lgap > rgap) {
            return;
        }

        // A read running past the display length is outlined in two parts. For example, with
        // length 1000 and residues 980..1019, the parts are 980..999 and 0..19.
        if (viewer.getDisplayLength() > 0 && rgap >= viewer.getDisplayLength()) {
            // the read runs past the end, so the remainder is painted at the start of the consensus
            fillSpan(params, row, color, canvasLocation, lgap, viewer.getDisplayLength() - 1);
            fillSpan(params, row, color, canvasLocation, 0, rgap - viewer.getDisplayLength());
        } else {
            fillSpan(params, row, color, canvasLocation, lgap, rgap);
        }
    }

    private void fillSpan(
            SequenceViewerPainter.PaintParameters params,
            int row,
            Color color,
            SequenceViewerLocations.CanvasPosition canvasLocation,
            int fromLocation,
            int toLocation) {
        Point2D from = viewer.locations.getPositionAt(row, fromLocation, canvasLocation, null);
        Point2D to = viewer.locations.getPositionAt(row, toLocation, canvasLocation, null);

        SequenceViewerGeneiousGraphicsImplementation g = params.graphics;
        g.setColor(color);
        // The box extends half a residue width beyond each end position and is one row tall,
        // starting half a row above the first position.
        int x1 = (int)(from.getX() - viewer.viewportLayout.residueWidth / 2.0);
        int x2 = (int)(to.getX() + viewer.viewportLayout.residueWidth / 2.0);
        int y1 = (int)Math.round(from.getY() - viewer.viewportLayout.rowHeight / 2);
        int y2 = y1 + viewer.viewportLayout.rowHeight - 1;
        int w = x2 - x1;
        // Forces the box to be at least one pixel wide.
        x2 = (w < 1) ? x1 + 1 : x2;
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

}
