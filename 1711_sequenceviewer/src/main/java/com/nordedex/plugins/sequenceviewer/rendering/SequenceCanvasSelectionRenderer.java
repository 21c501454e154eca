/*
 * Paints selection visuals on the sequence viewer canvas. These include highlight blocks behind
 * selected residues, region-mode blocks with their borders and edge lines, cursor edge lines, a
 * custom mouse cursor and a dashed bounding box. The package-visible entry points paintSelections,
 * paintRegionBlocks, paintAnnotatedRegions and paint each take PaintParameters and clip selection
 * intervals to the rows being drawn. They trim gap columns off both ends with skipTrailingGaps
 * then skipLeadingGaps, cut ranges into pieces with IntervalUtilities.splitIntervals, and turn
 * residue positions into canvas points through manager.locations. The static helpers read the
 * active RenderStyle through manager.painter.selectionRenderer, and all location lookups share
 * static Point2D buffers.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SelectionAnnotationState;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationHandle;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.selection.IntervalIndex;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.utilities.IntervalUtilities;
import com.nordedex.plugins.sequenceviewer.utilities.ViewerUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds no paint state of its own besides the render style. Each paint call reads current
 * selection, layout, options and mouse state from the shared context.
 */
public class SequenceCanvasSelectionRenderer {

    /**
     * The viewer context every method reads from: layout, locations, selection, mouse state,
     * options, gaps and sequence order.
     */
    private SequenceViewerContext manager;

    public SequenceCanvasSelectionRenderer(SequenceViewerContext manager) {
        this.manager = manager;
    }

    /**
     * Fills selection-coloured blocks behind the selected residues of each visible row span. It
     * returns early when the parameters disable selection painting, or when an inactive selection
     * is hidden and the mouse is not over it.
     */
    void paintSelections(List<ViewerRowSet.RowSpan> rowSpans, SequenceViewerPainter.PaintParameters parameters, SelectionState currentSelection) {
        if (!parameters.paintSelection) {
            return;
        }
        // True only when settings hide inactive selections, the paint is not forced and the
        // selection is not in region mode. Even then, hovering the selection still shows it.
        boolean hideSelection = manager.displaySettings.hidesInactiveSelection() && !parameters.forceSelection && !currentSelection.isRegionMode();

        if (hideSelection && !manager.mouseState.isHoveringSelection()) {
            return;
        }

        SequenceViewerSelectionState sequenceSelection = manager.selection.getSequenceSelection();
        // Gives four passes, j = 0..3. Pass 0 paints every row; later passes only paint repeated
        // rows and look up the selection j cycle lengths further on. For example, with cycle
        // length 100 and j = 2, a selected interval [230,240) is painted at columns 30..39 of the
        // span.
        int cycles = 3;
        for(int j=0; j<=cycles; j++) {
            for(ViewerRowSet.RowSpan rowSpan : rowSpans) {
                if(!manager.isRepeated(rowSpan.row) && j>0) {
                    continue;
                }
                IntervalIndex sequenceSelectionForRow = sequenceSelection.getRowSelection(rowSpan.row, manager.getWrapPoint());
                // Because && binds tighter than ||, a row is skipped when it has no selection, or
                // when it has more than 1000 selected intervals while residues are narrower than
                // one pixel.
                if (sequenceSelectionForRow.isEmpty() || sequenceSelectionForRow.size() > 1000 && manager.layout.residueWidth < 1) {
                    continue;
                }
                int cycleOffset = j * manager.sequences.getCycleLength(rowSpan.row);
                // The query window is widened by two columns on each side. Intervals found only
                // through that margin are cut back to the span by the max/min clipping below.
                for (Interval selection : sequenceSelectionForRow.findIntersecting(new Interval(rowSpan.start + cycleOffset - 2, rowSpan.end + cycleOffset + 2))) {
                    for (Interval currentRange : clipToGaps(rowSpan.row, selection, 0)) {
                        // Converts the half-open interval into inclusive columns in span
                        // coordinates by removing the cycle offset.
                        int currentRangeStart = currentRange.getMin() - cycleOffset;
                        int currentRangeEnd = (currentRange.getMaxExclusive() - 1) - cycleOffset;
                        int clippedRangeStart = Math.max(rowSpan.start, currentRangeStart);
                        int clippedRangeEnd = Math.min(rowSpan.end, currentRangeEnd);
                        // A row must also be selected in currentSelection; sequence-selection
                        // intervals alone are not enough.
                        if (clippedRangeStart > clippedRangeEnd || !currentSelection.isRowSelected(rowSpan.row)) {
                            continue;
                        }
                        // Rows with a non-negative index need the sequence highlight option
                        // enabled. Negative rows are painted regardless of it.
                        if (rowSpan.row >= 0 && !manager.options.sequenceHighlight.isEnabled()) {
                            continue;
                        }
                        // The colour comes from the painter's colour scheme for these parameters,
                        // so forced and normal paints can differ.
                        paintRange(manager, parameters.graphics, rowSpan.row, clippedRangeStart, clippedRangeEnd, manager.painter.colors.getSelectionColor(parameters));
                    }
                }
            }
        }
    }

    /**
     * Limits a selected interval to the part of the sequence between its leading and trailing
     * gaps, widened by margin. Only sequence rows (index >= 0) in constant-order layouts are
     * clipped; all other rows get the interval back unchanged. Example: leading gaps end at 10,
     * trailing gaps start at 50, margin 0, interval [0,60) becomes [10,50).
     */
    private List<Interval> clipToGaps(int sequenceRow, Interval interval, int margin) {
        if(sequenceRow < 0 || !manager.layout.isConstantOrder()) {
            return Collections.singletonList(interval);
        }
        SequenceCharSequence sequence = manager.sequences.getSequence(sequenceRow);
        int start = sequence.getLeadingGapsLength();
        // A wrapped row does not exclude its leading gaps, so clipping starts at column 0.
        if(manager.getWrapPoint() > 0 && manager.wrapState.isWrapped(sequenceRow)) {
            start = 0;
        }
        int end = sequence.getTrailingGapsStartIndex();
        int min = interval.getMin();
        int max = interval.getMaxExclusive();
        Interval interval2 = interval;
        // A new Interval is only built when a bound actually exceeds the gap limits; otherwise the
        // input interval is returned as is.
        if(min < start-margin || max > end+margin) {
            min = Math.max(min, start-margin);
            max = Math.min(max, end+margin);
            // If the interval lies entirely in gaps, max falls below min. It is collapsed to an
            // empty interval at min instead of a negative length.
            if(max < min) {
                max = min;
            }
            interval2 = new Interval(min, max);
        }
        int wrapPoint = manager.getWrapPoint();
        // When the non-gap part runs past the wrap point, a second interval is returned for the
        // wrapped portion, with the gap bounds shifted back by the wrap point and applied to the
        // original interval. Example: wrap point 100, start 0, end 130, interval [0,200) gives a
        // second interval [0,30).
        if(wrapPoint > 0 && end > wrapPoint) {
            min = Math.max(interval.getMin(), start-margin-wrapPoint);
            max = Math.min(interval.getMaxExclusive(), end-wrapPoint+margin);
            if(max < min) {
                max = min;
            }
            Interval interval3= new Interval(min, max);
            return Arrays.asList(interval2, interval3);
        } else {
            return Collections.singletonList(interval2);
        }
    }

    /**
     * Takes an inclusive column range. It only returns early when start exceeds end by more than
     * one, so start == end + 1 still goes on to splitting.
     */
    private static void paintRange(SequenceViewerContext manager, GeneiousGraphics2D e, int currentRow, int clippedRangeStart, int clippedRangeEnd, Color bg) {
        if(clippedRangeStart > clippedRangeEnd+1) {
            return;
        }
        // Each piece is painted on its own, passing the piece's min and exclusive max to
        // paintColumnRange.
        List<Interval> splitIntervals = IntervalUtilities.splitIntervals(manager, clippedRangeStart, clippedRangeEnd);
        for (Interval splitInterval : splitIntervals) {
            paintColumnRange(manager, e, currentRow, splitInterval.getMin(), splitInterval.getMaxExclusive(), bg);
        }
    }

    /**
     * Trims gap columns from both ends, converts the remaining first and last column to canvas
     * points, and fills a block half a residue wider on each side. The block is rowHeight + 2 tall
     * and centred on the start point's y.
     */
    private static void paintColumnRange(SequenceViewerContext manager, GeneiousGraphics2D e, int currentRow, int min, int max, Color bg) {
        int backupEnd = skipTrailingGaps(manager, min, max);
        int end = backupEnd;
        int middle = skipLeadingGaps(manager, min, backupEnd);
        int start = middle;
        // The results land in the shared static buffers, so startPoint must be read before another
        // lookup reuses it.
        Point2D startPoint = manager.locations.getLocation(currentRow, start, SequenceCanvasSelectionRenderer.startPoint);
        Point2D endPoint = manager.locations.getLocation(currentRow, end, SequenceCanvasSelectionRenderer.endPoint);
        RenderStyle renderStyle = manager.painter.selectionRenderer.renderStyle;
        int height = manager.layout.rowHeight + 2;
        // Half a residue either side makes the block cover the end residues completely. Example:
        // residueWidth 10, centres 105 and 135 give xStart 100 and xEnd 140.
        double xOffset = manager.layout.residueWidth / 2.0;
        int xStart = (int) Math.round(startPoint.getX() - xOffset);
        int xEnd = (int) Math.round(endPoint.getX() + xOffset);
        // height / 2 is integer division. For example, rowHeight 15 gives height 17 and a top 8
        // pixels above the centre.
        int yStart = (int) Math.round(startPoint.getY() - height / 2);
        int yEnd = yStart + height;
        boolean normalDrawing = true;
        // Only reached when yStart + height overflows
        if (yEnd < yStart) {
            // Paints a single-column block at xEnd ending at the wrapped yEnd, then collapses the
            // x range to xStart. When start equals the sequence length, the regular block is not
            // drawn afterwards.
            fillSelectionBlock(e, xEnd, xEnd, yEnd - height + 1, yEnd, bg, renderStyle);
            yEnd = yStart + height;
            xEnd = xStart;
            if (start == manager.sequenceLength) {
                normalDrawing = false;
            }
        }
        // Happens when every column was a gap. Example: min 5, max 8, all gaps: skipTrailingGaps
        // returns 4 and skipLeadingGaps returns 5, so start is end + 1. The midpoint of xStart 100
        // and xEnd 140 would be 120.
        if (start == end + 1) {
            // Selection is entirely gap - pick the middle point between start and end
            xEnd = xStart = (int) ((long) xStart + xEnd) / 2;

        }
        if (normalDrawing) {
            fillSelectionBlock(e, xStart, xEnd, yStart, yEnd, bg, renderStyle);
        }
    }

    /**
     * Returns the first non-gap column at or after start. It returns end + 1 if all columns up to
     * end are gaps, or start unchanged if start already exceeds end. isGap takes only a column,
     * not a row.
     */
    private static int skipLeadingGaps(SequenceViewerContext manager, int start, int end) {
        while(end >= start && manager.gaps.isGap(start)){
            start++;
        }
        return start;
    }

    /**
     * Returns the last non-gap column at or below max, or min - 1 when every column down to min is
     * a gap.
     */
    private static int skipTrailingGaps(SequenceViewerContext manager, int min, int max) {
        while(max >= min && manager.gaps.isGap(max)){
             max --;
        }
        return max;
    }

    /**
     * Turns inclusive pixel bounds into a rectangle one pixel wider on the left and one on the
     * right. Example: xStart 100, xEnd 140 gives x 99 and width 42. The style decides what is
     * filled, and the colour is reset to bg afterwards except for CLONING_VALIDATION.
     */
    private static void fillSelectionBlock(GeneiousGraphics2D e, int xStart, int xEnd, int yStart, int yEnd, Color bg, RenderStyle renderStyle) {
        // The first fill uses the style's override colour when it has one, otherwise bg.
        e.setColor(renderStyle.getSelectionBackgroundColorOverride().orElse(bg));
        int x = xStart - 1;
        int y = yStart;
        int width = xEnd + 1 - x;
        int height = yEnd - y;
        switch (renderStyle) {
            case STANDARD:
                e.fillRect(x, y, width, height);
                break;
            // Fills a block 20 pixels taller above and below in the override colour, then repaints
            // the row band in bg on top of it.
            case CLONING_FRAGMENT:
                int topOffset = 20;
                e.fillRect(x, y- topOffset, width, height + 2 * topOffset);
                e.setColor(bg);
                e.fillRect(x, y, width, height);
                break;
            // Returns without filling and without resetting the colour; this style shows its
            // selection only through borders.
            case CLONING_VALIDATION:
                return;
        }

        e.setColor(bg);
    }

    /**
     * Like paintRange, but an empty range (start > end) is rejected outright. The sequence index,
     * row and optional annotation are passed through to every piece.
     */
    private static void paintAnnotationRange(SequenceViewerContext manager, GeneiousGraphics2D e, int currentSequenceIndex, int currentRow, int clippedRangeStart, int clippedRangeEnd, SequenceAnnotationWrapper annotationOnSelectedRow) {
        if(clippedRangeStart > clippedRangeEnd) {
            return;
        }
        List<Interval> splitIntervals = IntervalUtilities.splitIntervals(manager, clippedRangeStart, clippedRangeEnd);
        for(Interval splitInterval : splitIntervals) {
            paintAnnotationBlock(manager, e, currentSequenceIndex, currentRow, splitInterval.getMin(), splitInterval.getMaxExclusive(), annotationOnSelectedRow);
        }
    }

    /**
     * Greys for edge lines in paintEdgeLine: light and dark for the cursor edge, medium for the
     * guide line of a selection edge.
     */
    private static final Color lightGray = new Color(220, 220, 220);
    private static final Color mediumGray = new Color(190, 190, 190);
    private static final Color darkGray = new Color(150, 150, 150);

    /**
     * Works in two modes. With currentSequenceIndex == -2 it fills the column range from under the
     * site numbers to the bottom of all sequences, as paintAnnotatedRegions does. Otherwise it
     * draws edge lines and borders for a region covering sequences currentSequenceIndex through
     * currentRow, as paintRegionBlocks does.
     */
    private static void paintAnnotationBlock(SequenceViewerContext manager, GeneiousGraphics2D e, int currentSequenceIndex, int currentRow, int min, int max, SequenceAnnotationWrapper annotationOnSelectedRow) {
        int backupEnd = skipTrailingGaps(manager, min, max);
        int end = backupEnd;
        int middle = skipLeadingGaps(manager, min, backupEnd);

        int start = middle;
        // In the circular view, keep the block within one sequence length
        if(manager.circularView.isShown()) {
            int sequenceLength = manager.sequenceLength;
            // Keeps the block within one sequence length. Example: sequence length 100, start 90,
            // end 195 gives end 189.
            if(end >= start+sequenceLength) {
                end = start + sequenceLength -1;
            }
        }

        // Row 0 is used only to get x positions here; each y is looked up separately with a
        // CanvasPosition.
        Point2D startPoint = manager.locations.getLocation(0, start, SequenceCanvasSelectionRenderer.startPoint);
        Point2D endPoint = manager.locations.getLocation(0, end, SequenceCanvasSelectionRenderer.endPoint);
        RenderStyle renderStyle = manager.painter.selectionRenderer.renderStyle;
        double xOffset = manager.layout.residueWidth / 2.0;
        double xStart = startPoint.getX() - xOffset;
        double xEnd = endPoint.getX() + xOffset;

        int xStartInt = (int)(Math.round(xStart));
        int xEndInt = (int)(Math.round(xEnd));
        if(currentSequenceIndex == -2) {
            int topY = (int)manager.locations.getLocation(0, start, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, SequenceCanvasSelectionRenderer.startPoint).getY();
            int bottomY = (int)manager.locations.getLocation(0, end, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, SequenceCanvasSelectionRenderer.startPoint).getY();

            e.setColor(RenderingColors.SELECTION_FILL);
            // Snaps the fill to the layout edges when it comes within 5 pixels of the left edge or
            // 6 of the right edge.
            if (xStartInt <= manager.layout.getLeftEdge() + 5) {
                xStartInt = manager.layout.getLeftEdge();
            }

            if (xEndInt >= manager.layout.getRightEdge()-6) {
                xEndInt = manager.layout.getRightEdge();
            }
            // Starts one pixel right of xStartInt and is one pixel narrower. The height includes
            // bottomY itself.
            Rectangle rectBounds = new Rectangle(xStartInt + 1, topY, xEndInt - xStartInt-1, (bottomY - topY+1));
            if(annotationOnSelectedRow != null) {
                // With a selected annotation on this row, the fill is drawn around the
                // annotation's box instead of over it.
                subtractAnnotationArea(annotationOnSelectedRow, manager, e, rectBounds, start, end, xOffset);
            } else {
                e.fillRect(rectBounds.x, rectBounds.y, rectBounds.width, rectBounds.height);
            }
        } else {
            int defaultTopY = (int)manager.locations.getLocation(0, start, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, SequenceCanvasSelectionRenderer.startPoint).getY();

            e.setColor(Color.GRAY);

            // Holds unless currentRow is at least 1000 beyond currentSequenceIndex. For example,
            // index 3 and row 5 give true.
            boolean firstSequenceOfRow = currentSequenceIndex + 1000 > currentRow;
            // With site numbering shown, grey vertical lines run from under the site numbers to
            // the top of the first sequence. Then, for each following sequence, a segment runs
            // from under the previous sequence's own numbering to the top of that sequence, so
            // numbering bands stay clear.
            if (firstSequenceOfRow && (manager.options.siteNumbering.isShown(currentSequenceIndex) || manager.layout.showsAllSiteNumbers())) {
                int lineTopY = (int)manager.locations.getLocation(currentSequenceIndex, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, SequenceCanvasSelectionRenderer.startPoint).getY() - 1;
                e.drawLine(xStartInt, defaultTopY, xStartInt, lineTopY);
                e.drawLine(xEndInt, defaultTopY, xEndInt, lineTopY);

                defaultTopY = (int)manager.locations.getLocation(currentSequenceIndex, start, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, SequenceCanvasSelectionRenderer.startPoint).getY();
                for(int i = currentSequenceIndex + 1; i <= currentRow; i++) {
                    lineTopY = (int)manager.locations.getLocation(i, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, SequenceCanvasSelectionRenderer.startPoint).getY() - 1;
                    paintEdgeLineSegment(manager, i - 1, start, xStartInt, defaultTopY, lineTopY, e);
                    paintEdgeLineSegment(manager, i - 1, start, xEndInt, defaultTopY, lineTopY, e);
                    defaultTopY = (int)manager.locations.getLocation(i, start, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, SequenceCanvasSelectionRenderer.startPoint).getY();
                }
            }

            // A hovered start or end edge is drawn in the accent colour by paintSelectionBorders.
            boolean hoverStart = manager.mouseState.isHoveringEdge(start, true);
            boolean hoverEnd = manager.mouseState.isHoveringEdge(end, false);

            // Despite its name, this is a y coordinate: the bottom of all sequences, used as the
            // lower end of the border lines.
            int rectHeight = (int)manager.locations.getLocation(0, end, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, SequenceCanvasSelectionRenderer.startPoint).getY();

            paintSelectionBorders(e, xStartInt, defaultTopY, xEndInt, rectHeight, renderStyle, hoverStart, hoverEnd, manager, currentRow, start, end);

            // With more than one row, draws a two-tone frame around the selected sequences. A
            // themed grey line is paired with a themed black line one pixel up or left, along the
            // top, down each side and along the bottom.
            if (manager.getRowCount() > 1) {
                int topComplementBorderY = (int)manager.locations.getLocation(currentSequenceIndex, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, SequenceCanvasSelectionRenderer.startPoint).getY();
                e.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                e.drawLine(xStartInt, topComplementBorderY-1, xEndInt, topComplementBorderY-1);
                e.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                e.drawLine(xStartInt-1, topComplementBorderY-2, xEndInt-1, topComplementBorderY-2);
                if(firstSequenceOfRow) {
                    int lineTopY = (int) manager.locations.getLocation(currentSequenceIndex, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, SequenceCanvasSelectionRenderer.startPoint).getY() - 2;
                    e.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                    e.drawLine(xStartInt, topComplementBorderY, xStartInt, lineTopY);
                    e.drawLine(xEndInt, topComplementBorderY, xEndInt, lineTopY);
                    e.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                    e.drawLine(xStartInt - 1, topComplementBorderY, xStartInt - 1, lineTopY);
                    e.drawLine(xEndInt - 1, topComplementBorderY, xEndInt - 1, lineTopY);
                    // From here on, topComplementBorderY tracks the bottom of each sequence's own
                    // numbering. The side lines below therefore start under the last numbering
                    // band rather than at the top of the first sequence.
                    topComplementBorderY = (int)manager.locations.getLocation(currentSequenceIndex, start, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, SequenceCanvasSelectionRenderer.startPoint).getY();
                    for(int i = currentSequenceIndex + 1; i <= currentRow; i++) {
                        lineTopY = (int)manager.locations.getLocation(i, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, SequenceCanvasSelectionRenderer.startPoint).getY() - 2;
                        e.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                        paintEdgeLineSegment(manager, i - 1, start, xStartInt, topComplementBorderY, lineTopY, e);
                        paintEdgeLineSegment(manager, i - 1, start, xEndInt, topComplementBorderY, lineTopY, e);
                        e.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                        paintEdgeLineSegment(manager, i - 1, start, xStartInt - 1, topComplementBorderY, lineTopY, e);
                        paintEdgeLineSegment(manager, i - 1, start, xEndInt - 1, topComplementBorderY, lineTopY, e);
                        topComplementBorderY = (int) manager.locations.getLocation(i, start, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, SequenceCanvasSelectionRenderer.startPoint).getY();
                    }
                }
                // The bottom of the frame is the bottom of the last selected row at the end
                // column.
                int bottomComplementBorderY = (int)manager.locations.getLocation(currentRow, end, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, SequenceCanvasSelectionRenderer.startPoint).getY();
                // Wrapped rows have the layout's bottom margin removed so the frame does not
                // extend into it.
                if(manager.wrapState.isWrapped(currentRow)) {
                    bottomComplementBorderY -= manager.layout.getBottomMargin();
                }
                e.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                // Side lines through the last row run from the current top value to the frame
                // bottom, broken around any translation frames.
                paintEdgeLineSegment(manager, currentRow, start, xStartInt, topComplementBorderY, bottomComplementBorderY, e);
                paintEdgeLineSegment(manager, currentRow, start, xEndInt, topComplementBorderY, bottomComplementBorderY, e);
                e.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                paintEdgeLineSegment(manager, currentRow, start, xStartInt - 1, topComplementBorderY, bottomComplementBorderY, e);
                paintEdgeLineSegment(manager, currentRow, start, xEndInt - 1, topComplementBorderY, bottomComplementBorderY, e);
                e.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                e.drawLine(xStartInt, bottomComplementBorderY, xEndInt, bottomComplementBorderY);
                e.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                e.drawLine(xStartInt - 1, bottomComplementBorderY - 1, xEndInt - 1, bottomComplementBorderY - 1);
            }
        }
    }

    /**
     * Draws the region's start and end edges in the style's colour and stroke, then restores the
     * colour and stroke the graphics had on entry. STANDARD and CLONING_VALIDATION draw both edges
     * through paintEdgeLineSegment, with hovered edges in the accent colour. CLONING_FRAGMENT
     * draws plain lines reaching 5 pixels above the top and 10 below the bottom.
     */
    private static void paintSelectionBorders(GeneiousGraphics2D e, int xStartInt, int defaultTopY, int xEndInt, int rectHeight, RenderStyle renderStyle, boolean hoverStart, boolean hoverEnd, SequenceViewerContext manager, int row, int start, int end) {
        Stroke previousStroke = e.getStroke();
        Color previousColor = e.getColor();
        renderStyle.getSelectionBackgroundColorOverride().ifPresent(e::setColor);
        renderStyle.getStrokeOverride().ifPresent(e::setStroke);
        switch(renderStyle) {
            case STANDARD:
                // Captured after any override is applied, so the end edge reverts to the style's
                // colour when only the start is hovered.
                Color originalColor = e.getColor();
                Color accentColor = UI.General.getAccentColor();
                if (hoverStart) {
                    e.setColor(accentColor);
                }
                paintEdgeLineSegment(manager, row, start, xStartInt, defaultTopY, rectHeight,e);
                e.setColor(originalColor);
                if (hoverEnd) {
                    e.setColor(accentColor);
                }
                paintEdgeLineSegment(manager, row, end, xEndInt, defaultTopY, rectHeight,e);
                break;
            case CLONING_FRAGMENT:
                e.drawLine(xStartInt, defaultTopY - 5, xStartInt, rectHeight + 10);
                e.drawLine(xEndInt, defaultTopY - 5, xEndInt, rectHeight + 10);
                break;
            case CLONING_VALIDATION:
                Color originalValidationColor = e.getColor();
                Color accentValidationColor = UI.General.getAccentColor();
                if (hoverStart) {
                    e.setColor(accentValidationColor);
                }
                paintEdgeLineSegment(manager, row, start, xStartInt, defaultTopY, rectHeight,e);
                e.setColor(originalValidationColor);
                if (hoverEnd) {
                    e.setColor(accentValidationColor);
                }
                paintEdgeLineSegment(manager, row, end, xEndInt, defaultTopY, rectHeight,e);

                break;
        }

        e.setColor(previousColor);
        e.setStroke(previousStroke);
    }

    /**
     * Fills rectBounds minus the box of the annotation's first interval. The box is limited to the
     * columns shared with rangeStart..rangeEnd and is as tall as the arrow plus any qualifier
     * space. The remaining area is then filled polygon by polygon.
     */
    private static void subtractAnnotationArea(SequenceAnnotationWrapper annotationOnSelectedRow, SequenceViewerContext manager, GeneiousGraphics2D e, Rectangle rectBounds, int rangeStart, int rangeEnd, double offset) {

        List<Area> areas = Collections.singletonList(new Area(rectBounds));
        SequenceAnnotationInterval annotationInterval = annotationOnSelectedRow.getAnnotationInterval(0);
        if(annotationInterval != null) {
            Interval interval = annotationInterval.asInterval();
            // Intersects the annotation's inclusive interval with the range. If they do not
            // overlap, startX exceeds endX and nothing is subtracted.
            int startX = Math.max(interval.getMin(), rangeStart);
            int endX = Math.min(interval.getMaxInclusive(), rangeEnd);
            if(startX <= endX) {
                Point2D startPoint = manager.locations.getLocation(annotationOnSelectedRow.getSequenceIndex(), startX, annotationStartPoint);
                Point2D annotationMaxPoint = manager.locations.getLocation(annotationOnSelectedRow.getSequenceIndex(), startX, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotationOnSelectedRow.getTrack(), SequenceCanvasSelectionRenderer.annotationMaxPoint);
                Point2D annotationMinPoint = manager.locations.getLocation(annotationOnSelectedRow.getSequenceIndex(), endX, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotationOnSelectedRow.getTrack(), SequenceCanvasSelectionRenderer.annotationMinPoint);
                boolean highlightStartAndEndResidues = manager.options.residueOptions.getHighlightMode().highlightsEnds();
                double annotationArrowHeight = annotationOnSelectedRow.getShape().getHeight(highlightStartAndEndResidues, manager.layout.getAnnotationScale(), manager.layout.residueWidth, manager.layout.getAnnotationSpacing(), annotationOnSelectedRow.getInterval(0), manager.options.annotationOptions.size.get().intValue());
                double halfArrowHeight = annotationArrowHeight / 2.0;
                // AWT y grows downward, so this is true when the annotation track lies above the
                // residue row. The qualifier space is then added above the arrow instead of below
                // it.
                boolean above = startPoint.getY() > annotationMaxPoint.getY();

                boolean hasQualifiers = manager.layout.showsQualifiers();
                // Qualifier space is 5 pixels, plus the label height when the annotation has a
                // label, and is used only when qualifiers are shown.
                int qualifierHeight = hasQualifiers ? 5 + (annotationOnSelectedRow.hasLabel() ? SequenceCanvasAnnotationRenderer.getLabelHeight() : 0) : 0;
                int xStart = (int)Math.round(annotationMaxPoint.getX() - offset) - 2;
                int xEnd = (int)Math.round(annotationMinPoint.getX() + offset);
                int arrowStartY = (int)Math.round(annotationMaxPoint.getY()  - halfArrowHeight - (above ? qualifierHeight : 0));
                int arrowEndY = (int)Math.round(annotationMinPoint.getY() + halfArrowHeight + (above ? 0 : qualifierHeight));
                // Same convention as the selection rectangle: one pixel in from xStart, and the
                // height includes arrowEndY.
                Rectangle annotationRectBounds = new Rectangle(xStart + 1, arrowStartY, xEnd - xStart- 1, (arrowEndY - arrowStartY) + 1);
                // A box fully inside leaves a ring with a hole. Each closed subpath is filled
                // independently below, so the hole would be filled as well. The ring is therefore
                // cut at the annotation's horizontal centre into a left piece (topArea) and a
                // right piece (bottomArea), neither of which has a hole.
                if(areas.get(0).contains(annotationRectBounds)) {
                    areas.get(0).subtract(new Area(annotationRectBounds));
                    Area topArea = new Area(areas.get(0));
                    Area bottomArea = new Area(areas.get(0));

                    // Split what remains at the middle of the annotation into two separate areas
                    int topOffset = annotationRectBounds.x + annotationRectBounds.width / 2 - topArea.getBounds().x;
                    topArea.subtract(new Area(new Rectangle(rectBounds.x + topOffset, rectBounds.y, rectBounds.width - topOffset, rectBounds.height)));
                    bottomArea.subtract(new Area(new Rectangle(rectBounds.x, rectBounds.y, topOffset, rectBounds.height)));
                    areas = Arrays.asList(topArea, bottomArea);
                } else if(areas.get(0).intersects(annotationRectBounds)) {
                    areas.get(0).subtract(new Area(annotationRectBounds));
                }
            }
        }

        // Walks each area's outline, collecting points until SEG_CLOSE and then filling them as
        // one polygon. Only the first coordinate pair of each segment is used, which is enough for
        // outlines built solely from rectangles. Coordinates are truncated to int.
        for(Area currentArea : areas) {
            Polygon polygon = null;
            PathIterator pathIterator = currentArea.getPathIterator(null);
            float[] coordinates = new float[6];
            while (!pathIterator.isDone()) {
                int segmentType = pathIterator.currentSegment(coordinates);
                if(segmentType == PathIterator.SEG_CLOSE) {
                    e.fillPolygon(polygon);
                    polygon = null;
                } else {
                    if(polygon == null) {
                        polygon = new Polygon();
                    }
                    polygon.addPoint((int)coordinates[0], (int)coordinates[1]);
                }
                pathIterator.next();
            }
            // A final subpath without a closing segment is filled as well.
            if(polygon != null) {
                e.fillPolygon(polygon);
            }
        }
    }

    /**
     * Draws the vertical edge line on the left of residue. In wrap mode it also draws the right
     * edge of residue - 1 when residue starts a new wrapped line or equals the sequence length.
     * Example: line length 60 and residue 120 give a left edge at 120 and a right edge after 119
     * at the end of the previous line.
     */
    private void paintSelectionEdges(SequenceViewerPainter.PaintParameters parameters, int residue, int topSequence, int bottomSequence, boolean isCursorRange) {
        if(residue < 0) {
            return;
        }
        double xOffset = manager.layout.residueWidth / 2.0;
        // Without wrapping the left edge is always drawn. With wrapping it is drawn only for
        // residues inside the sequence, since the last boundary is covered by the right-edge case.
        if(!manager.options.wrapOptions.wrap.get() || residue < manager.sequenceLength) {
            paintEdgeLine(residue, parameters, isCursorRange, topSequence, bottomSequence, -xOffset);
        }

        // The sequenceLength == 0 case lets residue 0 draw a right edge at -1 in an empty
        // sequence.
        if(manager.options.wrapOptions.wrap.get() && (residue > 0 || manager.sequenceLength == 0) && ( (residue % manager.layout.getLineLength()) == 0 || residue == manager.sequenceLength)) {
            paintEdgeLine(residue-1, parameters, isCursorRange, topSequence, bottomSequence, xOffset);
        }
    }

    /**
     * Builds the edge in three layers. First a thin guide line from under the site numbers to the
     * bottom of all sequences; then a line over the selected sequences unless a region is being
     * dragged; then a 3-pixel bar across the residues unless that bar is skipped.
     */
    private void paintEdgeLine(int start, SequenceViewerPainter.PaintParameters parameters, boolean isCursorRange, int topSequence, int bottomSequence, double xOffset) {
        // In constant order, a selection spanning every row from the top has its bottom moved to
        // the row holding the last sequence in constant order.
        if(manager.layout.isConstantOrder() && topSequence <= 0 && bottomSequence == manager.getRowCount()-1) {
            bottomSequence = manager.sequenceOrder.toRow(manager.sequenceOrder.size()-1);
        }
        Point2D position = manager.locations.getLocation(0, start, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, startPoint);
        int currX = (int)Math.round(position.getX() + xOffset);
        int topY = (int)position.getY();
        int bottomY = (int)manager.locations.getLocation(0, start, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, startPoint).getY();
        SequenceViewerGeneiousGraphicsImplementation e = parameters.graphics;
        e.setColor(isCursorRange ? lightGray : mediumGray);
        paintEdgeLineSegment(manager, topSequence, start, currX, topY, bottomY, e);

        if(!manager.mouseState.isSelectingRegion()) {
            e.setColor(isCursorRange ? darkGray : manager.painter.colors.getSelectionColor(parameters));
            topY = (int) manager.locations.getLocation(topSequence, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, startPoint).getY();
            bottomY = (int) manager.locations.getLocation(bottomSequence, start, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, startPoint).getY();
            paintEdgeLineSegment(manager, topSequence, start, currX, topY, bottomY, e);
        }

        // The residue bar is left out for the cursor edge while selecting a region, and for
        // selection edges when inactive selections are hidden and the paint is not forced.
        boolean skipResidueEdge = (isCursorRange && manager.mouseState.isSelectingRegion()) || (!isCursorRange && manager.displaySettings.hidesInactiveSelection() && !parameters.forceSelection);
        if (!skipResidueEdge) {
            if (!isCursorRange) {
                e.setColor(manager.painter.colors.getSelectionColor(parameters));
            }

            topY = (int) manager.locations.getLocation(topSequence, start, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, startPoint).getY();
            bottomY = (int) manager.locations.getLocation(bottomSequence, start, SequenceViewerLocations.CanvasPosition.BELOW_RESIDUES, startPoint).getY();
            paintTranslationBar(manager, topSequence, start, currX, topY, bottomY, e, 3);
        }
    }

    /**
     * Fills a bar weight pixels wide starting one pixel left of currX. For a nucleotide row
     * showing translation, the bar stops at each shown frame's translation numbering and resumes
     * translationGap pixels below it, so numbering stays readable.
     */
    private static void paintTranslationBar(SequenceViewerContext manager, int topYSequence, int start, int currX, int topY, int bottomY, GeneiousGraphics2D e, int weight) {
        if (manager.layout.isNucleotide(topYSequence) && manager.layout.showsTranslation(topYSequence)) {
            int localTopY  = topY;
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (!manager.layout.showsFrame(frame)) {
                    continue;
                }
                int nextY = (int)manager.locations.getLocation(topYSequence, start, SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES_NUMBERING, null, frame, startPoint).getY();
                // Each segment runs from the current top down to the frame's numbering position.
                e.fillRect(currX - 1, localTopY, weight, nextY - localTopY);
                localTopY = nextY + manager.layout.getTranslationGap();
            }
            // The last segment starts one pixel below the current top and reaches one past
            // bottomY.
            e.fillRect(currX - 1, localTopY + 1, weight, bottomY - localTopY + 1);
        } else {
            e.fillRect(currX - 1, topY, weight, bottomY - topY + 1);
        }
    }

    /**
     * Line version of paintTranslationBar: a one-pixel vertical line at currX, broken around each
     * shown translation frame's numbering. Each segment resumes translationGap + 1 pixels below
     * the frame's numbering.
     */
    private static void paintEdgeLineSegment(SequenceViewerContext manager, int topYSequence, int start, int currX, int topY, int bottomY, GeneiousGraphics2D e) {
        if (manager.layout.isNucleotide(topYSequence) && manager.layout.showsTranslation(topYSequence)) {
            int localTopY  = topY;
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (!manager.layout.showsFrame(frame)) {
                    continue;
                }
                int nextY = (int)manager.locations.getLocation(topYSequence, start, SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES_NUMBERING, null, frame, startPoint).getY();
                e.drawLine(currX, localTopY, currX, nextY);
                localTopY = nextY + manager.layout.getTranslationGap() + 1;
            }
            e.drawLine(currX, localTopY, currX, bottomY);
        } else {
            e.drawLine(currX, topY, currX, bottomY);
        }
    }

    /**
     * Paints the top-layer selection decorations in a fixed order. For the TOP, ALL and MAIN
     * regions it draws the cursor edge and region-selection edges; then, in every region, the
     * custom mouse cursor, the overlay and finally the bounding box, which ends up above the
     * others.
     */
    void paint(SequenceViewerPainter.PaintParameters parameters) {
        SequenceViewerPainter.PaintParameters.Region paintRegion = parameters.region;
        boolean mainOrTop = paintRegion == SequenceViewerPainter.PaintParameters.Region.TOP || paintRegion == SequenceViewerPainter.PaintParameters.Region.ALL || paintRegion == SequenceViewerPainter.PaintParameters.Region.MAIN;
        if(mainOrTop) {
            int cursorResidue = manager.selection.getCursorResidue();
            int cursorSequence = manager.selection.getCursorSequence();

            // Edges at the cursor position
            if(parameters.paintSelection && !parameters.noInteraction &&  (cursorResidue >= 0 && cursorSequence != -2) && manager.mouseState.isMouseOver() && !manager.mouseState.isDragging() && manager.mouseState.getHoverTarget() == null) {
                paintSelectionEdges(parameters, cursorResidue, cursorSequence, cursorSequence, true);
            }

            if(parameters.paintSelection && !manager.selection.isEmpty()) {
                List<SelectedRegion> sequenceRanges = manager.selection.getRegionSelection().getSequences();
                for (SelectedRegion pairRange : sequenceRanges) {
                    // Each region's edge is at its first residue and spans its first through last
                    // selected sequence.
                    paintSelectionEdges(parameters, pairRange.getResidues().getMin(), pairRange.getSequences().getMin(), pairRange.getSequences().getMaxExclusive() - 1, false);
                }
            }
        }
        // A custom cursor is drawn at the current mouse point; exactly one of left, right or
        // centre is expected to be set.
        if (!parameters.noInteraction && manager.mouseState.isMouseOver() && manager.cursor.isCustom()) {
            Point point = manager.mouseState.getMousePoint(true);
            SequenceViewerGeneiousGraphicsImplementation e = parameters.graphics;
            if (manager.cursor.isLeft()) {
                e.drawLeftCursor(point.x, point.y);
            } else if (manager.cursor.isRight()) {
                e.drawRightCursor(point.x, point.y);
            } else if (manager.cursor.isCenter()) {
                e.drawCenterCursor(point.x, point.y);
            } else {
                assert false : "can i has cursor?";
            }
        }
        SequenceViewerPainter.PaintParameters p = parameters;
        manager.overlay.paint(p.bounds);

        paintBoundingBox(parameters);
    }

    /**
     * One-pixel dashed stroke: 3 pixels drawn, 2 skipped.
     */
    private static final BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER, 1.0f, new float[] {3, 2}, 0);

     /**
      * Draws the mouse state's bounding box as a dashed, antialiased rectangle from the top of its
      * sequence at the start residue to the bottom at the end residue. Antialiasing is restored
      * afterwards, but the stroke is set to a plain one-pixel stroke rather than restored.
      */
     private void paintBoundingBox(SequenceViewerPainter.PaintParameters parameters) {
        SelectionAnnotationState.BoundingBox bbox = manager.mouseState.getBoundingBox(false);
        // Overall box
        if (bbox != null && bbox.isVisible()) {
            SequenceViewerGeneiousGraphicsImplementation e = parameters.graphics;
            e.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
            boolean previousAntialiasing = ViewerUtils.isAntialiasingOn(e);
            ViewerUtils.setAntialiasing(e, true);
            e.setStroke(dashedStroke);
            Point2D start = manager.locations.getLocation(bbox.getSequenceIndex(), bbox.getStartResidue(), SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D end = manager.locations.getLocation(bbox.getSequenceIndex(), bbox.getEndResidue(), SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
            int start_x = (int) start.getX();
            int end_x = (int) end.getX();
            int y1 = (int) start.getY();
            int y2 = (int) end.getY();

            // min and abs keep the height non-negative whichever of the two y values is larger.
            e.drawRect(start_x, Math.min(y1, y2), end_x - start_x, Math.abs(y2 - y1));
            ViewerUtils.setAntialiasing(e, previousAntialiasing);
            e.setStroke(new BasicStroke(1));
        }
    }

    /**
     * In region mode, fills region selections across their sequence range. Regions go through the
     * constant sequence order when the layout has one, and more than 100 regions collapse to their
     * single bounding region. Each region is clipped to the row range, trimmed of gap columns and
     * passed to paintAnnotationRange with its top and bottom sequence.
     */
    void paintRegionBlocks(List<ViewerRowSet.RowRange> rowRanges, SequenceViewerPainter.PaintParameters parameters, SelectionState currentSelection, List<Rectangle> visibleSequences) {
        if(!parameters.paintSelection) {
            return;
        }
        if(!currentSelection.isRegionMode()) {
            return;
        }
        int cyclePeriod = manager.getCyclePeriod();
        List<SelectedRegion> pairPositions = manager.selection.getSequenceSelection().getRegions();

        if (manager.layout.isConstantOrder()) {
            pairPositions = getRegionsForDisplay();
        }
        if(pairPositions.size() > 100) {
            pairPositions = Collections.singletonList(manager.selection.getSequenceSelection().getBoundingRegion());
        }

        for(int j=0; j<=3; j++) {
            // Passes 1 to 3 run only for circular sequences whose repeats are not suppressed and
            // that are not in the circular view.
            if(j > 0 && (manager.isRepeatSuppressed() || !manager.isCircular() || manager.circularView.isShown())) {
                continue;
            }
            for(ViewerRowSet.RowRange rowRange : rowRanges) {

                for(SelectedRegion regionSelection : pairPositions) {
                    Interval backboneSelection = regionSelection.getResidues();
                    Interval sequenceSelection = regionSelection.getSequences();
                    // When several regions exist, a single-sequence region whose sequence is off
                    // screen for this row range is skipped.
                    if (pairPositions.size() > 1 && sequenceSelection.getLength() == 1 && manager.painter.isOffScreen(sequenceSelection.getMin(), visibleSequences, rowRange.start, rowRange.end, null, true)) {
                        continue;
                    }
                    if(backboneSelection == null) {
                        continue;
                    }
                    // Shift the selection back by whole cycles
                    int rangeStart = backboneSelection.getMin() - j*cyclePeriod;
                    // Example: cycle period 1000 and j = 1 turn residues [1200,1300) into the
                    // inclusive range 200..299.
                    int rangeEnd = (backboneSelection.getMaxExclusive()-1) - j*cyclePeriod;

                    int clippedRangeStart;
                    int clippedRangeEnd;
                    // The circular view keeps the unclipped range; paintAnnotationBlock caps it to
                    // one sequence length instead.
                    if (manager.circularView.isShown()) {
                        clippedRangeStart = rangeStart;
                        clippedRangeEnd = rangeEnd
                        ;
                    } else {
                        clippedRangeStart = Math.max(rowRange.start, rangeStart);
                        clippedRangeEnd = Math.min(rowRange.end, rangeEnd);
                    }

                    // Gaps are trimmed from the end first, and the leading scan is bounded by that
                    // trimmed end. A range that is all gaps therefore ends with start > end and is
                    // skipped.
                    int rangeEndStartGapsSkipped = skipTrailingGaps(manager, clippedRangeStart, clippedRangeEnd);
                    int rangeEndGapsSkipped = rangeEndStartGapsSkipped;
                    int rangeStartGapsSkipped = skipLeadingGaps(manager, clippedRangeStart, rangeEndStartGapsSkipped);
                    rangeEnd = rangeEndGapsSkipped;
                    rangeStart = rangeStartGapsSkipped;

                    if(rangeStart > rangeEnd) {
                        continue;
                    }

                    int yTopSequence = sequenceSelection.getMin();
                    int yBottomSequence = sequenceSelection.getMaxExclusive() - 1;
                    // If the top row comes later than the bottom row in constant order, the two
                    // are swapped, so the top is the one earlier in constant order.
                    if (manager.layout.isConstantOrder()) {
                        final int firstSequence = manager.sequenceOrder.toConstant(yTopSequence);
                        final int lastSequence = manager.sequenceOrder.toConstant(yBottomSequence);
                        if (firstSequence > lastSequence) {
                            int temp = yTopSequence;
                            yTopSequence = yBottomSequence;
                            yBottomSequence = temp;
                        }
                    }
                    // The top sequence is passed as currentSequenceIndex and the bottom as
                    // currentRow, which selects the border-drawing mode of paintAnnotationBlock.
                    paintAnnotationRange(manager, parameters.graphics, yTopSequence, yBottomSequence, rangeStart, rangeEnd, null);
                }

            }
        }
    }

    /**
     * In region mode, fills every selected interval that reaches into each row range using the
     * full-height mode (-2) of paintAnnotationBlock. If a selected annotation reaches into that
     * range, its box is cut out of the fill.
     */
    void paintAnnotatedRegions(List<ViewerRowSet.RowRange> rowRanges, SequenceViewerPainter.PaintParameters parameters, SelectionState currentSelection) {
        if(!parameters.paintSelection) {
            return;
        }
        if(!currentSelection.isRegionMode()) {
            return;
        }
        for(ViewerRowSet.RowRange rowRange : rowRanges) {

            int rangeStart = rowRange.start;
            int rangeEnd = rowRange.end;

            SequenceViewerSelectionState sequenceSelectionGroups = currentSelection.getSequenceSelection();
            // Intervals are requested with wrapping when the sequence is circular or wrapped,
            // using the origin and either the wrap point or the full length as the period.
            List<Interval> selectionIntervals = sequenceSelectionGroups.getSelectedIntervals(manager.isCircular() || manager.getWrapPoint() > 0, manager.getOrigin(), manager.getWrapPoint() > 0 ? manager.getWrapPoint() : manager.getLength());
            SequenceAnnotationWrapper annotationOnSelectedRow = null;
            Interval annotationInterval = null;
            AnnotationHandle selectedAnnotation = sequenceSelectionGroups.getSelectedAnnotation();
            if (selectedAnnotation != null) {
                SequenceAnnotationWrapper selectedAnnotationWrapper = manager.annotationWrappers.getWrapper(selectedAnnotation);
                // The annotation is used only if it is visible, has at least one interval, is
                // selectable and the showAnnotation option is on; its row must also be
                // non-negative.
                if (selectedAnnotationWrapper.isVisible() && selectedAnnotationWrapper.getNumberOfIntervals() > 0 && selectedAnnotationWrapper.isSelectable() && (Boolean) manager.options.selectionOptions.showAnnotation.getValue()) {
                    if (selectedAnnotationWrapper.getRow() >= 0) {
                        annotationOnSelectedRow = selectedAnnotationWrapper;
                        annotationInterval = selectedAnnotationWrapper.getInterval(0).asInterval();
                    }
                }
            }

            for(Interval selectionInterval : selectionIntervals) {
                // Skips intervals lying wholly before or after the row range.
                if(selectionInterval.getMin() > rangeEnd || selectionInterval.getMaxInclusive() < rangeStart) {
                    continue;
                }
                // Clips to one column beyond the range on each side so the fill can reach the
                // row's edges.
                Interval clippedInterval = selectionInterval.clipToRange(rangeStart-1, rangeEnd+1);
                // Uses only the annotation's first interval to decide whether its box must be cut
                // out of this row's fill.
                boolean selectedAnnotationOnRow = annotationInterval != null && annotationInterval.clipToRange(rangeStart-1, rangeEnd+1).getLength() > 0;
                paintAnnotationRange(manager, parameters.graphics, -2, -2, clippedInterval.getMin(), clippedInterval.getMaxInclusive(), selectedAnnotationOnRow ? annotationOnSelectedRow : null);
            }
        }
    }


    /**
     *  Selected regions with their sequence ranges recomputed through the constant sequence order.
     */
    private List<SelectedRegion> getRegionsForDisplay() {
        // Maps each residue interval to the span of constant-order indices it covers.
        // LinkedHashMap keeps the regions in selection order, and regions with equal residue
        // intervals merge into one entry.
        Map<Interval, Interval> sequencesToTrack = new LinkedHashMap<Interval, Interval>();
        SequenceViewerSelectionState selectionState = manager.selection.getSequenceSelection();
        // A tracked sequence range takes precedence and yields the single tracked region.
        Interval activeRegionInterval = selectionState.getTrackedSequences();
        if (activeRegionInterval != null) {
            sequencesToTrack.put(selectionState.getTrackedResidues(), activeRegionInterval);
        } else {
            for (SelectedRegion sequenceSelection : selectionState.getRegions()) {
                Interval region = sequenceSelection.getResidues();
                Interval range = sequenceSelection.getSequences();

                // A range starting at or before row 0 and ending at the row count covers
                // everything, so it becomes the whole constant order from range.getMin().
                if (range.getMin() <= 0 && range.getMaxExclusive() == manager.getRowCount()) {
                    // The bounds of the range cover the whole alignment, track the whole alignment
                    sequencesToTrack.put(region, new Interval(range.getMin(), manager.sequenceOrder.size()));
                } else {
                    // Each row's constant index widens the covered span. Example: rows 2 and 3
                    // with constants 7 and 4 give [7,8) and then [4,8).
                    for (int i : range) {
                        int constant = manager.sequenceOrder.toConstant(i);
                        Interval constants = sequencesToTrack.get(region);
                        if (constants == null) {
                            sequencesToTrack.put(region, new Interval(constant));
                        } else {
                            if (!constants.contains(constant)) {
                                sequencesToTrack.put(region, new Interval(Math.min(constant, constants.getMin()), Math.max(constant + 1, constants.getMaxExclusive())));
                            }
                        }
                    }
                }
            }
        }

        List<SelectedRegion> pairsToSelect = new ArrayList<SelectedRegion>();
        for (Map.Entry<Interval, Interval> positions : sequencesToTrack.entrySet()) {
            Interval constants = positions.getValue();
            // Only the two ends are mapped back to rows. Min and max order them, since the mapping
            // may reverse them, and every row in between is included. Example: constants [4,8) map
            // the rows of constants 4 and 7.
            int firstRow = manager.sequenceOrder.toRow(constants.getMin());
            int lastRow = manager.sequenceOrder.toRow(constants.getMaxInclusive());
            Interval range = new Interval(Math.min(firstRow, lastRow), Math.max(firstRow, lastRow) + 1);
            pairsToSelect.add(new SelectedRegion(range, positions.getKey()));
        }
        return pairsToSelect;
    }


    /**
     * Chooses how selection blocks and borders are drawn. STANDARD uses the given colours and
     * stroke; the two cloning styles override the colour and stroke, and CLONING_VALIDATION
     * reports false from shouldHighlightResidues.
     */
    public enum RenderStyle {
        STANDARD,
        CLONING_FRAGMENT {
            private Stroke stroke = new BasicStroke(1.5f);
            // Fixed colour used both for the taller background fill and for the borders of this
            // style.
            private Color color = new Color(13557247);

            @Override
            Optional<Color> getSelectionBackgroundColorOverride() {
                return Optional.of(color);
            }

            @Override
            Optional<Stroke> getStrokeOverride() {
                return Optional.of(stroke);
            }
        },
        CLONING_VALIDATION {
            private Stroke cloningValidationStroke = new BasicStroke(3f);
            private Color cloningValidationColor = new Color(27351);

            @Override
            Optional<Stroke> getStrokeOverride() {
                return Optional.of(cloningValidationStroke);
            }

            @Override
            Optional<Color> getSelectionBackgroundColorOverride() {
                return Optional.of(cloningValidationColor);
            }

            @Override
            boolean shouldHighlightResidues() {
                return false;
            }
        };

        Optional<Color> getSelectionBackgroundColorOverride() {
            return Optional.empty();
        }

        Optional<Stroke> getStrokeOverride() {
            return Optional.empty();
        }

        boolean shouldHighlightResidues() {
            return true;
        }
    }

    /**
     * The static helpers read the style through manager.painter.selectionRenderer, so a style set
     * here applies to painting when this is the renderer the painter holds.
     */
    public RenderStyle getRenderStyle() {
        return renderStyle;
    }

    public void setRenderStyle(RenderStyle renderStyle) {
        this.renderStyle = renderStyle;
    }

    private RenderStyle renderStyle = RenderStyle.STANDARD;
    /**
     * Static buffers shared by every instance and passed as the result argument of location
     * lookups. Each value must be read before the next lookup that passes the same buffer.
     */
    private static Point2D.Double startPoint = new Point2D.Double();
    private static Point2D.Double endPoint = new Point2D.Double();
    private static Point2D.Double annotationStartPoint = new Point2D.Double();
    private static Point2D.Double annotationMaxPoint = new Point2D.Double();
    private static Point2D.Double annotationMinPoint = new Point2D.Double();
}
