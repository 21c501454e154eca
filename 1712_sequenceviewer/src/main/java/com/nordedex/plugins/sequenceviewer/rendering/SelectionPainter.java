/*
 * Paints the selection layer of the sequence canvas: filled bands behind selected residues,
 * outline boxes and translucent bands around selected columns when only a cursor is shown, column
 * marker lines for the hovered and selected positions, the mouse cursor, and a dashed rectangle
 * while a range is dragged. The package-private paint methods read selection, hover and layout
 * state from the shared SequenceViewerManager and pass residue and sequence indices to static
 * helpers. Those helpers trim gap columns from both ends, map indices to canvas points through
 * context.locations, and split spans at block boundaries when the base-pair ruler is on.
 * Coordinate lookups reuse two static scratch points, with the start and end of a span written
 * into separate ones.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils;
import com.nordedex.plugins.sequenceviewer.selection.IntervalIndex;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paints the highlights, columns and such that make up the selection in the SequenceViewer.
 *
 */
public class SelectionPainter {
    /**
     * Shared viewer state that every paint method reads: layout metrics, residues, selection
     * manager, locations, controls and scroll handler.
     */
    private SequenceViewerManager context;

    public SelectionPainter(SequenceViewerManager context) {
        this.context = context;
    }

    /**
     * Fills the selection colour behind selected residues in each visible span. While an extended
     * printable is being edited, it paints only if the caller asks for a visible cursor, the
     * selection is cursor-only, or a scroll drag is under way. Otherwise it returns with nothing
     * drawn.
     */
    void paintHighlights(List<SequenceViewerCanvasPainter.SequenceSpan> spans, SequenceViewerPainter.PaintParameters painter, SequenceViewerSelectionController selectionController) {
        boolean visible = true;
        if(!painter.renderSelection) {
            return; // we do not paint selections, cursors or column spines
        }
        if(context.editing.hasExtendedPrintable()) {
            visible = painter.visibleCursorWhenEditing || selectionController.isCursorOnly() || context.scrollHandler.isDragging();
        }
        if(!visible) {
            return;
        }
        SequenceViewerSelectionState selection = context.selectionManager.getSelectionState();
        // Passes 1 to 3 only apply to circular sequences, whose wrapped regions can run past the
        // sequence end. For example, with length 100, pass 1 uses offset 100, so a wrapped region
        // 150..160 is drawn at 50..60.
        for(int i=0; i<=3; i++) {
            for(SequenceViewerCanvasPainter.SequenceSpan span : spans) {
                if(!context.isCircularSequence(span.sequence)) {
                    if(i > 0) {
                        continue;
                    }
                }
                // The display max length is passed so the selection state can give regions in the
                // wrapped coordinate space that the offsets below undo.
                IntervalIndex<SelectedRegion> selRegions = selection.getWrappedRegions(span.sequence, context.getDisplayMaxLength());
                if(selRegions.isEmpty()) {
                    continue;
                }

                // With more than 1000 regions and residues narrower than a pixel, this sequence is
                // not filled at all, so dense selections at that zoom are not drawn one by one.
                if(selRegions.size() > 1000 && context.layout.residueWidth < 1.0) {
                    continue;
                }

                int offset = i * context.residues.getLength(span.sequence);
                // The query is widened by 2 on each side so regions that touch the span edges are
                // still returned. The exact clip to the span happens at the Math.max/Math.min step
                // below.
                List<Interval> selectedInvertals = selRegions.findIntersecting(new Interval(span.start+offset-2, span.end+offset+2));
                for(Interval selRegion : selectedInvertals) {
                    List<Interval> split = splitAroundGaps(span.sequence, selRegion, 0);
                    for(Interval region : split) {
                        // Shifts the region back by this pass's offset and turns the exclusive end
                        // into an inclusive index, to match span.start and span.end.
                        int regionMin = region.getMin() - offset;
                        int regionMax = region.getMaxExclusive()-1 - offset;

                        int min = Math.max(span.start, regionMin);
                        int max = Math.min(span.end, regionMax);
                        // The region lies wholly outside this span once clipped, so nothing is
                        // filled.
                        if(min > max) {
                            continue;
                        }
                        // The fill only happens when the controller reports a selection in this
                        // sequence and either the row index is negative or sequence highlighting
                        // is enabled.
                        if(selectionController.hasSelectionInSequence(span.sequence) && (span.sequence < 0 || context.controls.sequenceHighlighting.isEnabled())) {
                            fillSpan(context, painter.graphicsImplementation, span.sequence, min, max, context.painterState.selectionColor.get(painter));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the parts of range to fill for a row. In contig layout for non-negative rows, the
     * range is clipped to lie between the leading gaps and the trailing-gap start, each widened by
     * buffer. Example: leading 10, trailing start 50, buffer 0, range [0,100) gives [10,50). With
     * display max length 40, a second interval [max(0,10-40), min(100,50-40)) = [0,10) is added
     * for the part that wraps to the start. Other rows and layouts get range unchanged.
     */
    private List<Interval> splitAroundGaps(int seqIndex, Interval range, int buffer) {
        if(seqIndex >= 0 && context.layout.isContigLayout()) {
            SequenceCharSequence seq = context.residues.getSequence(seqIndex);

            int leadingGapLength = seq.getLeadingGapsLength();
            // A reference row in a wrapped display is treated as having no leading gaps, so its
            // clip starts at range.getMin().
            if(context.getDisplayMaxLength() > 0 && context.referenceSequence.isReference(seqIndex)) {
                 leadingGapLength = 0;
            }
            int trailingGapStart = seq.getTrailingGapsStartIndex();
            Interval seqInterval = range;
            if(leadingGapLength-buffer > range.getMin() || trailingGapStart+buffer < range.getMaxExclusive()) {
                //clip the range so it excludes the leading and trailing gap regions
                int newMin = Math.max(range.getMin(), leadingGapLength-buffer);
                int newMax = Math.min(range.getMaxExclusive(), trailingGapStart+buffer);
                // A range lying wholly inside the gaps would give an inverted interval; it
                // collapses to empty instead. For example, range [0,5) with 10 leading gaps
                // becomes [10,10).
                if(newMax < newMin) {
                    newMax = newMin;
                }
                seqInterval = new Interval(newMin, newMax);
            }
            int maxLength = context.getDisplayMaxLength();
            if(maxLength > 0 && trailingGapStart > maxLength) {
                //the sequence extends past the display length, so also add the part that wraps around to the start
                int newMin = Math.max(range.getMin(), leadingGapLength-buffer-maxLength);
                int newMax = Math.min(range.getMaxExclusive(), trailingGapStart-maxLength+buffer);
                if(newMax < newMin) {
                    newMax = newMin;
                }
                Interval seqInterval2 = new Interval(newMin, newMax);
                return Arrays.asList(seqInterval, seqInterval2);
            }
            return Collections.singletonList(seqInterval);
        }
        return Collections.singletonList(range);
    }

    /**
     * Fills residues minIndex..maxIndex inclusive of one row. minIndex == maxIndex+1 is still
     * allowed and ends as a thin column in fillSpanBlock; anything more inverted draws nothing.
     * With the base-pair ruler on, the span is cut at blockLength boundaries. For example, with
     * blockLength 10 and span 7..25 it fills 7..9 and 10..19, then the loop breaks at 29 >= 25 and
     * the final call fills 20..25.
     */
    private static void fillSpan(SequenceViewerManager context, GeneiousGraphics2D g, int row, int minIndex, int maxIndex, Color fillColor) {
        if(minIndex > maxIndex+1) {
            return;
        }
        if(context.controls.rulerOptions.basePairRuler.getValue().booleanValue()) { // Check to see if the user wants basePair ruler
            int minorMod;
            for (int majorMod = minIndex; majorMod <= maxIndex; majorMod = minorMod + 1) {
                minorMod = majorMod - (majorMod % context.layout.blockLength);
                minorMod += context.layout.blockLength - 1;
                if (minorMod >= maxIndex) {
                    break;
                }
                fillSpanBlock(context, g, row, minIndex, minorMod, fillColor);
                minIndex = minorMod + 1;
            }
        }
        // Always fills the remaining piece, which is the whole span when the ruler is off.
        fillSpanBlock(context, g, row, minIndex, maxIndex, fillColor);
    }

    /**
     * Fills one block of a row. It trims gap columns at both ends, then spans from half a residue
     * left of the first position to half a residue right of the last. The height is
     * residueHeight+2, centred on the first position's y.
     */
    private static void fillSpanBlock(SequenceViewerManager context, GeneiousGraphics2D g, int row, int minIndex, int maxIndex, Color fillColor) {
        // The back end is trimmed first so the forward trim is bounded by it. If every column is a
        // gap, the result is minIndex == maxIndex+1.
        maxIndex = skipGapsBackward(context, minIndex, maxIndex);
        minIndex = skipGapsForward(context, minIndex, maxIndex);

        Point2D minLocation = context.locations.getPositionInto(row, minIndex, scratchPoint);
        Point2D maxLocation = context.locations.getPositionInto(row, maxIndex, scratchPointEnd);
        int rowHeight = context.layout.residueHeight+2;
        double halfResidue = context.layout.residueWidth/2;
        int xRight = (int)Math.round(maxLocation.getX()+halfResidue);
        int xLeft = (int)Math.round(minLocation.getX()-halfResidue);
        int y = (int)Math.round(minLocation.getY()-rowHeight/2);
        int y2 = y+rowHeight;
        boolean render = true;
        if(y2 < y) {
            fillColumn(g, xRight, xRight, y2-rowHeight+1, y2, fillColor);
            y2 = y+rowHeight;
            xRight = xLeft;
            if(minIndex == context.maxSequenceLength) {
                render = false;
            }
        }
        // An empty block, such as an all-gap one after trimming, is drawn as a single thin column
        // at the midpoint of the two edges instead of a band.
        if(minIndex == maxIndex+1) {
            xLeft = (int)((long)xLeft+xRight)/2;
            xRight = xLeft;
        }
        if(render) {
            fillColumn(g, xLeft, xRight, y, y2, fillColor);
        }
    }

    /**
     * Advances minIndex past gap columns but never beyond maxIndex+1.
     */
    private static int skipGapsForward(SequenceViewerManager context, int minIndex, int maxIndex) {
        while(maxIndex >= minIndex && context.gapColumns.isGap(minIndex)) {
            minIndex++;
        }
        return minIndex;
    }

    /**
     * Moves maxIndex back past gap columns but never below minIndex-1.
     */
    private static int skipGapsBackward(SequenceViewerManager context, int minIndex, int maxIndex) {
        while(maxIndex >= minIndex && context.gapColumns.isGap(maxIndex)) {
            maxIndex--;
        }
        return maxIndex;
    }

    /**
     * The rectangle starts one pixel left of xLeft and ends at xRight inclusive. For example,
     * xLeft = xRight = 50 fills x 49..50, which is two pixels wide.
     */
    private static void fillColumn(GeneiousGraphics2D g, int xLeft, int xRight, int y, int y2, Color color) {
        g.setColor(color);
        g.fillRect(xLeft-1, y, xRight+1-(xLeft-1), y2-y);
    }

    /**
     * Outlines residue positions minRow..maxRow, here column indices, around sequences
     * minIndex..maxIndex. It uses the same blockLength splitting as fillSpan when the base-pair
     * ruler is on, so each block gets its own box.
     */
    private static void drawSpanLines(SequenceViewerManager context, GeneiousGraphics2D g, int minIndex, int maxIndex, int minRow, int maxRow) {
        if(minRow > maxRow) {
            return;
        }

        if(context.controls.rulerOptions.basePairRuler.getValue().booleanValue()) { //Check if the user wants basePair ruler
            int minorMod;
            for (int majorMod = minRow; majorMod <= maxRow; majorMod = minorMod + 1) { // Find the left edge of this major mod, and loop through until we get to the end of the forceSelected region
                minorMod = majorMod - (majorMod % context.layout.blockLength); // Then we add as many rows as there are in a "minor mod"
                minorMod += context.layout.blockLength - 1; // Then we're at the end of the minor mod, at which point we double check to make sure we're still in the forceSelected region
                if (minorMod >= maxRow)
                    break;
                drawSequenceBounds(context, g, minIndex, maxIndex, minRow, minorMod);
                minRow = minorMod + 1;
            }
        }
        drawSequenceBounds(context, g, minIndex, maxIndex, minRow, maxRow);
    }

    /**
     * Draws the outline for one column block. A minIndex of -2, as passed by paintRangeOutlines,
     * fills a translucent white band from under the site numbers to the bottom of all sequences.
     * Any other value draws grey edge lines down the full height and, when there is more than one
     * sequence, a two-tone box around sequences minIndex..maxIndex.
     */
    private static void drawSequenceBounds(SequenceViewerManager context, GeneiousGraphics2D g, int minIndex, int maxIndex, int minRow, int maxRow) {
        maxRow = skipGapsBackward(context, minRow, maxRow);
        minRow = skipGapsForward(context, minRow, maxRow);

        // While panning, the block is capped at maxSequenceLength columns. For example, min 10,
        // max 150 and length 100 give max 109.
        if(context.graphicsTransformer.isPanning()) {
            int max = context.maxSequenceLength;
            if(maxRow >= minRow+max) {
                maxRow = minRow+max-1;
            }
        }

        Point2D minLocation = context.locations.getPositionInto(0, minRow, scratchPoint);
        Point2D maxLocation = context.locations.getPositionInto(0, maxRow, scratchPointEnd);
        double halfResidue = context.layout.residueWidth/2;
        int xLeft = (int)Math.round(minLocation.getX()-halfResidue);
        int xRight = (int)Math.round(maxLocation.getX()+halfResidue);

        if(minIndex == -2) {
            int y = (int)context.locations.getPositionAt(0, minRow, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, scratchPoint).getY();
            int y2 = (int)context.locations.getPositionAt(0, maxRow, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint).getY();
            g.setColor(SequenceColors.transparentWhite);
            //When xRight or xLeft is near the edge of the canvas, set it to the edge of the canvas.
            if (xLeft <= context.layout.getCanvasLeft() + 5)
                xLeft = context.layout.getCanvasLeft();
            if (xRight >= (context.layout.getCanvasRight()) - 6)
                xRight = context.layout.getCanvasRight();
            g.fillRect(xLeft+1, y, xRight-xLeft-1, y2-y+1);
        } else {
            int y = (int)context.locations.getPositionAt(0, minRow, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, scratchPoint).getY();
            g.setColor(Color.GRAY);
            // hasMany is true when the sequence range spans fewer than 1000 indices. Only then are
            // the per-sequence site-number gaps cut out of the lines below.
            boolean hasMany = minIndex + 1000 > maxIndex;
            if(hasMany) {
                // For each sequence that shows its own site numbers, the edge lines are drawn down
                // to just above it. Drawing then resumes under its numbers, so the lines skip over
                // the number rows.
                for(int i=minIndex; i<=maxIndex; i++) {
                    if(!context.controls.perSequenceSiteNumbers.isShown(i)) {
                        continue;
                    }
                    int y2 = (int)context.locations.getPositionAt(i, minRow, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY()-1;
                    g.drawLine(xLeft, y, xLeft, y2);
                    g.drawLine(xRight, y, xRight, y2);
                    y = (int)context.locations.getPositionAt(i, minRow, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchPoint).getY();
                }
            }
            // The last segment runs from the current y to the bottom of all sequences.
            int y2 = (int)context.locations.getPositionAt(0, maxRow, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint).getY();
            g.drawLine(xLeft, y, xLeft, y2);
            g.drawLine(xRight, y, xRight, y2);

            if(context.getSequenceCount() > 1) {
                // The box around the selected sequences starts at the top of the first one. Each
                // edge is drawn in grey and then in black offset one pixel, giving a two-tone
                // border.
                int y4 = (int)context.locations.getPositionAt(minIndex, minRow, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY();
                y4++;

                g.setColor(Color.GRAY);
                g.drawLine(xLeft - 1 + 1, y4 + 1 - 2, xRight, y4 + 1 - 2); //top line
                g.setColor(Color.BLACK);
                g.drawLine(xLeft - 1, y4 - 2, xRight - 1, y4 - 2);

                // The box sides are broken around per-sequence site numbers in the same way as the
                // full-height lines above.
                if (hasMany) {
                    for (int i = minIndex; i <= maxIndex; i++) {
                        if (!context.controls.perSequenceSiteNumbers.isShown(i)) {
                            continue;
                        }
                        int y5 = (int) context.locations.getPositionAt(i, minRow, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY() - 2;

                        g.setColor(Color.GRAY);
                        g.drawLine(xLeft, y4, xLeft, y5);
                        g.drawLine(xRight, y4, xRight, y5);

                        g.setColor(Color.BLACK);
                        g.drawLine(xLeft - 1, y4, xLeft - 1, y5);
                        g.drawLine(xRight - 1, y4, xRight - 1, y5);

                        y4 = (int) context.locations.getPositionAt(i, minRow, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchPoint).getY();
                    }
                }

                int y5 = (int) context.locations.getPositionAt(maxIndex, maxRow, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPoint).getY();
                // A reference sequence's bottom is raised by the extra reference height, so the
                // box closes at its residues and not below the added area.
                if (context.referenceSequence.isReference(maxIndex)) {
                    y5 -= context.layout.getReferenceExtraHeight();
                }

                g.setColor(Color.GRAY);
                g.drawLine(xLeft, y4, xLeft, y5);
                g.drawLine(xRight, y4, xRight, y5);

                g.setColor(Color.BLACK);
                g.drawLine(xLeft - 1, y4, xLeft - 1, y5);
                g.drawLine(xRight - 1, y4, xRight - 1, y5);

                g.setColor(Color.GRAY);
                g.drawLine(xLeft - 1 + 1, y5, xRight, y5);

                g.setColor(Color.BLACK);
                g.drawLine(xLeft - 1, y5 - 1, xRight - 1, y5 - 1);
            }
        }
    }

    /**
     * Marker line colours: lighter shades are used for hover, and darkLineColor is used for the
     * hover line over the selected sequences.
     */
    private static final Color lightLineColor = new Color(220,220,220);
    private static final Color mediumLineColor = new Color(190,190,190);
    private static final Color darkLineColor = new Color(150,150,150);
    /**
     * Draws the column marker for residue position row across sequences minIndex..maxIndex, at the
     * left edge of that position. With the base-pair ruler on, a position that starts a line (row
     * % lineLength == 0) or equals maxSequenceLength also gets a marker at the right edge of
     * row-1. For example, with line length 60 and row 120, markers go before 120 and after 119, so
     * the cursor shows at both ends of the wrap.
     */
    private void paintColumnMarker(SequenceViewerPainter.PaintParameters painter, int row, int minIndex, int maxIndex, boolean hover) {
        if(row < 0) {
            return;
        }
        double halfResidue = context.layout.residueWidth/2;
        // With the ruler on, a position at or past maxSequenceLength gets only the right-edge
        // marker from the block below.
        if(!context.controls.rulerOptions.basePairRuler.getValue().booleanValue() || row < context.maxSequenceLength) {
            paintMarkerAt(row, painter, hover, minIndex, maxIndex, -halfResidue);
        }

        if(context.controls.rulerOptions.basePairRuler.getValue().booleanValue()) {
            if((row > 0 || context.maxSequenceLength == 0) && (row % context.layout.getLineLength() == 0 || row == context.maxSequenceLength)) {
                paintMarkerAt(row-1, painter, hover, minIndex, maxIndex, halfResidue);
            }
        }
    }

    /**
     * Paints one marker at horizontal offset halfResidue from the position. A thin line runs from
     * under the site numbers to the bottom of all sequences. Unless a selectable item is hovered,
     * a line in the selection or dark colour spans the chosen sequences. A 3-pixel bar covers the
     * residue rows of those sequences.
     */
    private void paintMarkerAt(int row, SequenceViewerPainter.PaintParameters painter, boolean hover, int minIndex, int maxIndex, double halfResidue) {
        int maxIndexTemp = maxIndex;
        // When the full sequence range is covered in contig layout, the end sequence becomes the
        // sorted index of the last contig, so the marker reaches the bottom of the displayed
        // order.
        if(context.layout.isContigLayout() && minIndex <= 0 && maxIndex == context.getSequenceCount()-1) { //Contigs can be ordered weirdly. For example the first one is last so need to extend it to the very end of the sequence
            maxIndexTemp = context.contigOrdering.toSortedIndex(context.contigOrdering.getCount()-1);
        }
        Point2D temp = context.locations.getPositionAt(0, row, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, scratchPoint);
        int x = (int)Math.round(temp.getX()+halfResidue);
        int y = (int)temp.getY();
        int y2 = (int)context.locations.getPositionAt(0, row, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint).getY();
        GeneiousGraphics2D g = painter.graphicsImplementation;
        g.setColor(hover ? lightLineColor : mediumLineColor);
        g.drawLine(x, y, x, y2);
        if(!context.scrollHandler.isHoveringSelectable()) {
            g.setColor(hover ? darkLineColor : context.painterState.selectionColor.get(painter));
            g.drawLine(x, (int)context.locations.getPositionAt(minIndex, row, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY(), x, (int)context.locations.getPositionAt(maxIndexTemp, row, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPoint).getY());
        }
        // && binds tighter than ||. The bars are painted for a hover that is not over something
        // selectable, or for a non-hover marker when no extended printable is edited or a visible
        // cursor is wanted while editing.
        boolean paintResidueBars = hover && !context.scrollHandler.isHoveringSelectable() || (!hover && (!context.editing.hasExtendedPrintable() || painter.visibleCursorWhenEditing));
        if(paintResidueBars) {
            if(!hover) {
                g.setColor(context.painterState.selectionColor.get(painter));
            }
            int y3 = (int)context.locations.getPositionAt(minIndex, row, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, scratchPoint).getY();
            g.fillRect(x-1, y3, 3, (int)context.locations.getPositionAt(maxIndexTemp, row, SequenceViewerLocations.CanvasPosition.BELOW_RESIDUES, scratchPoint).getY()-y3+1);
        }
    }

    /**
     * Shared scratch points, reused by every instance, so coordinate lookups do not allocate.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();
    private static Point2D.Double scratchPointEnd = new Point2D.Double();

    /**
     * Paints, in order: the hover column marker, a marker at the start of each selected region,
     * the mouse cursor, then the renderer's output, and finally the drag rectangle so it lies on
     * top. Column markers are limited to the TOP, ALL and MAIN regions, while the cursor and
     * rectangle are drawn for any region.
     */
    void paintSelectionAndCursor(SequenceViewerPainter.PaintParameters painter) {
        boolean hasMainRegion = painter.region == SequenceViewerPainter.PaintParameters.Region.TOP || painter.region == SequenceViewerPainter.PaintParameters.Region.ALL || painter.region == SequenceViewerPainter.PaintParameters.Region.MAIN;
        if(hasMainRegion) {
            int hoverResidueEnd = context.selectionManager.getHoverResidueEnd();
            int hoverSequence = context.selectionManager.getHoverSequence();
            // The hover marker is skipped for printing and image export, when no residue is
            // hovered, when the hover sequence is -2, or when the mouse is outside the canvas.
            if(painter.renderSelection && !painter.printingOrSavingImage && hoverResidueEnd >= 0 && hoverSequence != -2 && context.scrollHandler.isMouseInside()) {
                paintColumnMarker(painter, hoverResidueEnd, hoverSequence, hoverSequence, true);
            }

            if(painter.renderSelection && !context.selectionManager.isCursorOnly()) {
                // Each selected region gets a non-hover marker at its first residue, across its
                // first to last sequence.
                for(SelectedRegion selection : context.selectionManager.getSelectionSnapshot().copyRegions()) {
                    paintColumnMarker(painter, selection.getResidues().getMin(), selection.getSequences().getMin(), selection.getSequences().getMaxExclusive()-1, false);
                }
            }
        }

        // The cursor is only drawn live, never when printing or saving. The cursor kind picks
        // moveTo, drawDot or lineTo at the mouse's canvas point.
        if(!painter.printingOrSavingImage && context.scrollHandler.isMouseInside() && context.cursor.isVisible()) {
            Point mouseLocation = context.scrollHandler.getMouseCanvasPoint(true);
            SequenceViewerGeneiousGraphicsImplementation g = painter.graphicsImplementation;
            if(context.cursor.isMoveCursor()) {
                g.moveTo(mouseLocation.x, mouseLocation.y);
            } else if(context.cursor.isDotCursor()) {
                g.drawDot(mouseLocation.x, mouseLocation.y);
            } else if(context.cursor.isLineCursor()) {
                g.lineTo(mouseLocation.x, mouseLocation.y);
            } else {
                assert false: "can i has cursor?";
            }
        }
        context.renderer.paint(painter.graphics);

        paintSelectionRectangle(painter);
    }

    /**
     * One-pixel dashed stroke, 3 on and 2 off, for the drag rectangle.
     */
    private final static BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f,
            new float[]{3.0f, 2.0f}, 0);
    /**
     * Outlines the area being dragged when the click target is a range. The corners run from the
     * top of the start residue to the bottom of the end residue in the target row. Math.min and
     * Math.abs keep the height positive when the drag moves upward. Antialiasing is restored to
     * its prior state, while the stroke is reset to a solid 1-pixel stroke.
     */
    private void paintSelectionRectangle(SequenceViewerPainter.PaintParameters painter) {
        SequenceCanvasMouseController.ClickTarget mouseDragStart = context.scrollHandler.getClickTarget(false);
        if (mouseDragStart != null && mouseDragStart.isRange()) {
            
            SequenceViewerGeneiousGraphicsImplementation g = painter.graphicsImplementation;
            g.setColor(Color.BLACK);
            boolean antialiased = ViewerUtils.isAntialiased(g);
            ViewerUtils.setAntialiased(g, true);
            g.setStroke(dashedStroke);

            Point2D p1 = context.locations.getPositionAt(mouseDragStart.getRow(), mouseDragStart.getStart(),
                    SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D p2 = context.locations.getPositionAt(mouseDragStart.getRow(), mouseDragStart.getEnd(),
                    SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);

            int minX = (int)(p1.getX());
            int maxX = (int)p2.getX();
            int minY = (int)(p1.getY());
            int maxY = (int)p2.getY();

            g.drawRect(minX, Math.min(minY, maxY), maxX-minX, Math.abs(maxY-minY));

            ViewerUtils.setAntialiased(g, antialiased);
            g.setStroke(new BasicStroke(1));
        }
    }

    /**
     * Draws outline boxes around selected regions, and only while the selection is cursor-only.
     * Extra passes 1 to 3 shift regions back by multiples of maxSequenceLength to catch wrapped
     * selections. Those passes run only in a single-sequence, non-alignment view that is not
     * panning.
     */
    void paintSequenceHighlights(List<SequenceViewerCanvasPainter.VisibleRange> paintedRanges, SequenceViewerPainter.PaintParameters painter, SequenceViewerSelectionController selectionController, List<Rectangle> selectedRows) {
        if(!painter.renderSelection) {
            return;
        }
        if(!selectionController.isCursorOnly()) {
            return;
        }
        int max = context.getMaxSequenceLength();

        List<SelectedRegion> selectedRegions = context.selectionManager.getSelectionState().getSelectedRegions();
        // Contig layout rebuilds the regions per contig group, so the boxes follow the displayed
        // contig order.
        if (context.layout.isContigLayout()) {
            selectedRegions = collectSelectedRegions();
        }
        // More than 100 regions are replaced by the single overall selection region, so only one
        // box is drawn. For example, 150 scattered regions give one outline.
        if(selectedRegions.size() > 100) {
            selectedRegions = Collections.singletonList(context.selectionManager.getSelectionState().getSelectionRegion());
        }

        for(int i=0; i<=3; i++) {
            if(i > 0 && (context.isAlignment() || !context.isSingleSequenceView() || context.graphicsTransformer.isPanning())) {
                continue;
            }
            for(SequenceViewerCanvasPainter.VisibleRange visibleRegion : paintedRanges) {
                for(SelectedRegion selectedRegion : selectedRegions) {
                    Interval region = selectedRegion.getResidues();
                    Interval seq = selectedRegion.getSequences();
                    // A single-sequence region whose row is already highlighted is skipped,
                    // because it is shown by the highlight and not by a box.
                    if (seq.getLength() == 1 && context.painterState.isHighlighted(seq.getMin(), selectedRows, visibleRegion.start, visibleRegion.end, null, true)) {
                        continue; //is highlighted
                    }

                    if (region == null) {
                        continue;
                    }

                    int regionMin = region.getMin()-i*max;
                    int regionMax = region.getMaxExclusive()-1-i*max;

                    int minIndex;
                    int maxIndex;
                    // While panning, the range is left unclipped so the outline stays whole as the
                    // view moves. Otherwise it is clipped to the visible range.
                    if (context.graphicsTransformer.isPanning()) { // if we are panning don't clip the range
                        minIndex = regionMin;
                        maxIndex = regionMax;
                    } else {
                        minIndex = Math.max(visibleRegion.start, regionMin);
                        maxIndex = Math.min(visibleRegion.end, regionMax);
                    }
                    // Gap trimming uses the same back-then-forward order as fillSpanBlock. If
                    // every column is a gap, minIndex2 ends past maxIndex2 and nothing is drawn.
                    int maxIndex2 = skipGapsBackward(context, minIndex, maxIndex);
                    int minIndex2 = skipGapsForward(context, minIndex, maxIndex2);
                    if(minIndex2 <= maxIndex2) {
                        int start = seq.getMin();
                        int end = seq.getMaxExclusive() - 1;

                        if (context.layout.isContigLayout()) {
                            //contigs can be ordered weird, so check that the starting and ending points are in increasing original order
                            if (context.contigOrdering.toUnsortedIndex(start) > context.contigOrdering.toUnsortedIndex(end)) {
                                start = seq.getMaxExclusive() - 1;
                                end = seq.getMin();
                            }
                        }
                        drawSpanLines(context, painter.graphicsImplementation, start, end, minIndex2, maxIndex2);
                    }
                }
            }
        }
    }

    /**
     * This is used when we have a cursor displayed so we don't paint the whole selection highlight.
     * @param visibleRegions the currently visible region
     * @param painter the Painter which will be used to draw onto the given canvas
     * @param selectionController the SelectionController associated with this canvas
     */
    void paintRangeOutlines(List<SequenceViewerCanvasPainter.VisibleRange> visibleRegions, SequenceViewerPainter.PaintParameters painter, SequenceViewerSelectionController selectionController) {
        if(!painter.renderSelection) {
            return;
        }
        if(!selectionController.isCursorOnly()) {
            return;
        }

        // Gap regions are fetched and clipped once per visible range. The interval overlap test
        // keeps only those touching min..max.
        for (SequenceViewerCanvasPainter.VisibleRange visibleRegion : visibleRegions) {
            int min = visibleRegion.start;
            int max = visibleRegion.end;
            SequenceViewerSelectionState selectionState = selectionController.getSelectionState();
            // Gap intervals are computed in wrapped coordinates when the view is single-sequence
            // or has a display max length. That length, or else the longest sequence, is the wrap
            // length.
            boolean wrapped = context.isSingleSequenceView() || context.getDisplayMaxLength() > 0;
            int maxLength = context.getDisplayMaxLength() > 0 ? context.getDisplayMaxLength() : context.getMaxSequenceLength();
            List<Interval> gapRegions = selectionState.getGapIntervals(wrapped, maxLength);
            for (Interval r : gapRegions) {
                if(r.getMin() <= max && r.getMaxInclusive() >= min) {
                    // Clipping to one column beyond each end lets the band reach past the visible
                    // edges. Passing -2 as both sequence indices selects the translucent-band
                    // branch of drawSequenceBounds.
                    r = r.clipToRange(min-1, max+1);
                    drawSequenceBounds(context, painter.graphicsImplementation, -2, -2, r.getMin(), r.getMaxInclusive());
                }
            }
        }
    }

    /**
     * In contig alignments we want to paint the square around selected groups.
     * And we want that group to be per contig, not the regions created by the selection controller and that contain that contig.
     * @return the regions
     */
    private List<SelectedRegion> collectSelectedRegions() {
        // The map goes from a residue interval to the span of original (unsorted) contig indices
        // selected in it. LinkedHashMap keeps the regions in the order they were first found.
        Map<Interval, Interval> rangeMap = new LinkedHashMap<Interval, Interval>();

        SequenceViewerSelectionState selectionState = context.selectionManager.getSelectionState();
        Interval anchorInterval = selectionState.getAnchorInterval();
        // When an anchor interval exists, it alone is used, keyed by the override interval, and
        // the selected regions are not examined.
        if (anchorInterval != null) {
            rangeMap.put(selectionState.getOverrideInterval(), anchorInterval);
        } else {
            for (SelectedRegion selectedRegion : selectionState.getSelectedRegions()) {
                Interval residueRegion = selectedRegion.getResidues();
                Interval sequenceInterval = selectedRegion.getSequences();

                // A region covering every sequence is mapped to contig indices from its start
                // through contigOrdering.getCount(), which is all contigs.
                if (sequenceInterval.getMin() <= 0 && sequenceInterval.getMaxExclusive() == context.getSequenceCount()) {
                    //unwind the contigs
                    rangeMap.put(residueRegion, new Interval(sequenceInterval.getMin(), context.contigOrdering.getCount()));
                } else {
                    Iterator<Integer> iterator = sequenceInterval.iterator();
                    while (iterator.hasNext()) {
                        Integer sequenceIndex = iterator.next();
                        int unsortedIndex = context.contigOrdering.toUnsortedIndex(sequenceIndex);

                        // Regions with the same residue interval merge into one entry. Each
                        // contig's original index widens the stored span. For example, original
                        // indices 5 then 1 grow it to cover 1 through 5.
                        Interval previousRange = rangeMap.get(residueRegion);
                        if (previousRange == null) {
                            rangeMap.put(residueRegion, new Interval(unsortedIndex));
                        } else if (!previousRange.contains(unsortedIndex)) {
                            rangeMap.put(residueRegion, new Interval(Math.min(unsortedIndex, previousRange.getMin()), Math.max(unsortedIndex+1, previousRange.getMaxExclusive())));
                        }
                    }
                }
            }
        }

        List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
        for(Map.Entry<Interval,Interval> entry : rangeMap.entrySet()) {
            //resort the region
            Interval range = entry.getValue();
            // Only the two ends are converted back to sorted indices, then reordered, and the
            // range is made exclusive at the top. For example, if the ends map to sorted 4 and 0,
            // the range is [0,5).
            int start = context.contigOrdering.toSortedIndex(range.getMin());
            int end = context.contigOrdering.toSortedIndex(range.getMaxInclusive());
            range = new Interval(Math.min(start, end), Math.max(start, end) + 1);
            selectedRegions.add(new SelectedRegion(range, entry.getKey()));
        }

        return selectedRegions;
    }
}
