/*
 * Paints the selection overlays of a sequence viewer: tinted fills behind selected residues, grid
 * lines and markers at the hovered column and at each selection's first column, framed or shaded
 * column ranges, the crosshair, the viewer's other overlays and the dashed drag-selection box. The
 * methods read layout, options and selection state from the viewer held in the field and turn
 * column and row indices into pixels through its canvas layout. Ranges that cross block spacing
 * are split so each block gets its own rectangle. For circular sequences the selection is
 * repainted up to three more times, each shifted back by one wrap, so a selection that runs past
 * the end also shows at the start. The two static scratch points are shared by every instance and
 * call.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceMouseHandler;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.PaintUtils;
import unnamed.SequenceRegion;
import unnamed.SequenceSelection2;
import unnamed.SequenceSelectionState;

public class SequenceOverlayPainter {

    /**
     * The viewer whose layout, selection model, options and colour scheme every painting method
     * reads; several methods take a render context parameter also called context, so the viewer is
     * always reached through this.context.
     */
    private SequenceViewer2 context;

    public SequenceOverlayPainter(SequenceViewer2 context) {
        this.context = context;
    }

    /**
     * Paint the selected columns in color
     */
    void paintHighlights(List<SequenceViewerRenderer.ResidueSpan> residues, RenderTarget.RenderContext context, SequenceSelection2 sequenceSelection) {
        // Fills the selected columns of each visible residue span with the scheme's selection
        // colour, clamped to the span's from and to.
        if(!context.drawGrid) {
            return;
        }
        // Under minimal markers nothing is tinted unless the ruler is shown, something is selected
        // or the mouse is dragging.
        boolean show = !this.context.viewSettings.isMinimalMarkers() || context.showRuler || sequenceSelection.hasSelection() || this.context.mouseHandler.isDragging();
        if(!show) {
            return;
        }
        SequenceSelectionState selectionState = this.context.selectionModel.getSelectionState();
        // blocks after the first are only painted for circular sequences
        for(int block = 0; block <= 3; block++) {
            for(SequenceViewerRenderer.ResidueSpan r : residues) {
                if (!this.context.isCircular(r.sequenceIndex) && block > 0) {
                    continue;
                }

                List<Interval> xIntervals = selectionState.getIntervals(r.sequenceIndex);
                if(xIntervals.isEmpty()) {
                    continue;
                }

                for (Interval interval : xIntervals) {
                    //selected residues may be hidden by being gaps
                    interval = clipToResidues(r.sequenceIndex, interval, 0);
                    int trueStart = interval.getMin();
                    int trueEnd = interval.getMaxExclusive() - 1;
                    int start = trueStart - block * this.context.sequences.getLength(r.sequenceIndex);
                    int end = trueEnd - block * this.context.sequences.getLength(r.sequenceIndex);

                    start = Math.max(r.from, start);
                    end = Math.min(r.to, end);
                    // Only selected sequences are tinted; a non-negative sequence index also needs
                    // highlightSelectedResidues, while negative indices skip that check.
                    if(sequenceSelection.isSequenceSelected(r.sequenceIndex)) {
                        if(r.sequenceIndex >= 0 && !this.context.options.highlightSelectedResidues) {
                            continue;
                        }
                        //noinspection SuspiciousNameCombination
                        fillColumnRange(this.context, context.implementation, r.sequenceIndex, start, end, this.context.appearance.colorScheme.getSelectionColor(context));
                    }
                }
            }
        }
    }

    /**
     * In compact layout, narrows the interval to the residues between the leading and trailing
     * gaps, widened outward by containsFalse. For example, 5 leading gaps, trailing gaps from 40
     * and interval [2,45) give [5,40). Negative indices and other layouts return the interval
     * unchanged.
     */
    private Interval clipToResidues(int sequenceIndex, Interval interval, int containsFalse) {
        if(sequenceIndex >= 0 && this.context.layout.isCompactLayout()) {
            SequenceCharSequence seq = this.context.sequences.getSequence(sequenceIndex);
            if(seq.getLeadingGapsLength()-containsFalse > interval.getMin() || seq.getTrailingGapsStartIndex()+containsFalse < interval.getMaxExclusive()) {
                final int newMin = Math.max(interval.getMin(), seq.getLeadingGapsLength() - containsFalse);
                final int newMax = Math.min(interval.getMaxExclusive(), seq.getTrailingGapsStartIndex() + containsFalse);
                interval = new Interval(newMin, newMax);
            }
        }
        return interval;
    }

    private static void fillColumnRange(final SequenceViewer2 context, GeneiousGraphics2D g, int r, int minColumn, int maxColumn, Color color) {
        // min equal to max+1 is let through on purpose as an empty range, which fillColumnBlock
        // draws as a single marker.
        if(minColumn > maxColumn+1) {
            return;
        }

        // split the range at the gaps between column blocks
        if(context.options.hasBlockSpacing()) {
            for(int i=minColumn; i<=maxColumn; i++) {
                // Last column of the block holding i: with blockWidth 10 and i = 13 this is 13 - 3
                // + 10 - 1 = 19. For 13..27 the loop fills 13..19, jumps i to 19 so the next pass
                // starts at 20, finds 29 beyond 27 and breaks, leaving 20..27 for the final fill.
                int nextBlankColumn = i-(i%context.layout.blockWidth)+context.layout.blockWidth-1;
                if(nextBlankColumn >= maxColumn) {
                    break;
                }
                else {
                    fillColumnBlock(context, g, r, minColumn, nextBlankColumn, color);
                    minColumn = nextBlankColumn+1;
                    i = nextBlankColumn;
                }
            }
        }
        fillColumnBlock(context, g, r, minColumn, maxColumn, color);
    }

    /**
     * Fills one contiguous run of columns in row r, from half a column left of the first centre to
     * half a column right of the last, with a height two pixels more than a row. Both ends are
     * located into separate scratch points so the second locate does not overwrite the first.
     */
    private static void fillColumnBlock(final SequenceViewer2 context, GeneiousGraphics2D g, int r, int minColumn, int maxColumn, Color color) {
        Point2D min, max;
        min = context.canvasLayout.locate(r, minColumn, scratchPoint1);
        max = context.canvasLayout.locate(r, maxColumn, scratchPoint2);
        final int dim = context.layout.rowHeight + 2;
        final double dw = context.layout.columnWidth/2.0;
        int x1 = (int)Math.round(min.getX()-dw);
        int x2 = (int)Math.round(max.getX()+dw);
        int y = (int)Math.round(min.getY()-dim/2);
        boolean drawLeftSide = true;
        // only when the marker height is not positive
        if(y+dim-1 < y) {
            fillColoredRect(g, x2, x2, y + dim - 1 - dim + 1, y + dim - 1, color);
            drawLeftSide = (minColumn != context.columnCount);
            y = y+dim-1-dim+1;
            x2 = x1;
        }
        if(minColumn == maxColumn+1) {
            //empty range: collapse to a single marker
            x1 = x2 = (int)((long)x1+(long)x2)/2;
        }
        if(drawLeftSide) {
            fillColoredRect(g, x1,x2,y,y+dim-1, color);
        }
    }

    /**
     * Fills from x1-1 through x2 horizontally and y2-y pixels high, so the rectangle reaches one
     * pixel left of x1.
     */
    private static void fillColoredRect(GeneiousGraphics2D g, int x1, int x2, int y, int y2, Color color) {
        g.setColor(color);
        g.fillRect(x1-1,y,x2+1-(x1-1),y2-y);
    }

    /**
     * Draws a selection range as one frame per column block, using the same block-splitting as
     * fillColumnRange, but an empty range (min > max) draws nothing.
     */
    private static void drawSelectionRange(final SequenceViewer2 context, GeneiousGraphics2D g, int minRow, int maxRow, int minColumn, int maxColumn) {
        if(minColumn > maxColumn) {
            return;
        }
        // split the range at the gaps between column blocks
        if(context.options.hasBlockSpacing()) {
            for(int i=minColumn; i<=maxColumn; i++) {
                int nextBlankColumn = i-(i%context.layout.blockWidth)+context.layout.blockWidth-1;
                if(nextBlankColumn >= maxColumn) {
                    break;
                }
                else {
                    drawRangeFrame(context, g, minRow, maxRow, minColumn, nextBlankColumn);
                    minColumn = nextBlankColumn+1;
                    i = nextBlankColumn;
                }
            }
        }
        drawRangeFrame(context, g, minRow, maxRow, minColumn, maxColumn);
    }

    /**
     * With whole-column selection the range is capped to columnCount columns: columnCount 50,
     * minColumn 10 and maxColumn 70 give 59.
     */
    private static void drawRangeFrame(final SequenceViewer2 context, GeneiousGraphics2D g, int minRow, int maxRow, int minColumn, int maxColumn) {
        if(context.selectionOptions.isWholeColumnSelection()) {
            if(maxColumn >= minColumn+context.columnCount) {
                maxColumn = minColumn+context.columnCount-1;
            }
        }
        Point2D min, max;
        min = context.canvasLayout.locate(0, minColumn, scratchPoint1);
        max = context.canvasLayout.locate(0, maxColumn, scratchPoint2);
        final double dw = context.layout.columnWidth/2.0;
        int x1 = (int)Math.round(min.getX()-dw);
        int x2 = (int)Math.round(max.getX()+dw);
        // row -2 shades the full height of the columns
        if(minRow == -2) {
            int y = (int)context.canvasLayout.locate(0, minColumn, CanvasLayout.CanvasPosition.TOP_OF_ALL_SEQUENCES, scratchPoint1).getY();
            int y2 = (int)context.canvasLayout.locate(0, maxColumn, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint1).getY();

            g.setColor(SelectionColors.UNSELECTED_FILL);
            if(x1 <= context.layout.getLeftEdge()+5) {
                x1 = context.layout.getLeftEdge();
            }
            if(x2 >= context.layout.getRightEdge()-5) {
                x2 = context.layout.getRightEdge()-1;
            }
            g.fillRect(x1, y, x2-x1+1, y2-y+1);
        }
        else {
            int y = (int)context.canvasLayout.locate(0, minColumn, CanvasLayout.CanvasPosition.TOP_OF_ALL_SEQUENCES, scratchPoint1).getY();
            int y2 = (int)context.canvasLayout.locate(0, maxColumn, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint1).getY();
            // A selected range gets gray full-height guide lines at both edges, then a gray frame
            // offset one pixel right and down under a black frame around rows minRow..maxRow,
            // giving a shadow.
            g.setColor(Color.GRAY);
            g.drawLine(x1,y,x1,y2);
            g.drawLine(x2,y,x2,y2);

            y = (int)context.canvasLayout.locate(minRow, minColumn, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint1).getY();
            y2 = (int)context.canvasLayout.locate(maxRow, maxColumn, CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPoint1).getY();
            g.setColor(Color.GRAY);
            g.drawRect(x1-1+1,y-2+1, x2-x1+1, y2-y+2);
            g.setColor(Color.BLACK);
            g.drawRect(x1-1, y-2, x2-x1+1, y2-y+2);
        }
    }

    /**
     * Gray levels for grid lines: light and dark for the hover column, medium for selection
     * columns.
     */
    private static final Color lightGridColor = new Color(220,220,220);
    private static final Color mediumGridColor = new Color(190,190,190);
    private static final Color darkGridColor = new Color(150,150,150);
    
    /**
     * Draws a grid line on the left edge of column. With block spacing a line is also drawn on the
     * right edge of the column before it when column starts a block or equals columnCount, since a
     * gap separates the two; with block size 10 and column 20, lines go left of 20 and right of
     * 19. Past the last column only that right-edge line is drawn.
     */
    private void paintGridLines(RenderTarget.RenderContext context, int column, int minRow, int maxRow, boolean highlight) {
        if(column < 0) {
            return;
        }
        final double dw = this.context.layout.columnWidth/2.0;
        if(!this.context.options.hasBlockSpacing() || column < this.context.columnCount) {
            drawGridLine(column, context, highlight, minRow, maxRow, -dw);
        }
        if(this.context.options.hasBlockSpacing() && (column > 0 || this.context.columnCount == 0) && (column % this.context.layout.getBlockSize() == 0 || column == this.context.columnCount)) {
            drawGridLine(column-1, context, highlight, minRow, maxRow,dw);
        }
    }

    /**
     * Draws a faint full-height line, then a stronger line over rows minRow..maxRow, then, unless
     * suppressed by minimal markers without a ruler, a 3-pixel-wide marker from above to below the
     * residues. dw shifts x by half a column to the left or right edge.
     */
    private void drawGridLine(int column, RenderTarget.RenderContext context, boolean highlight, int minRow, int maxRow, double dw) {
        Point2D min;
        min = this.context.canvasLayout.locate(0, column, CanvasLayout.CanvasPosition.TOP_OF_ALL_SEQUENCES, scratchPoint1);
        int x = (int)Math.round(min.getX()+dw);
        int y = (int)min.getY();
        int y2 = (int)this.context.canvasLayout.locate(0, column, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint1).getY();
        GeneiousGraphics2D g = context.implementation;
        g.setColor(highlight ? lightGridColor : mediumGridColor);
        g.drawLine(x, y, x, y2);
        g.setColor(highlight ? darkGridColor : this.context.appearance.colorScheme.getSelectionColor(context));
        y = (int)this.context.canvasLayout.locate(minRow, column, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint1).getY();
        y2 = (int)this.context.canvasLayout.locate(maxRow, column, CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPoint1).getY();
        g.drawLine(x, y, x, y2);
        boolean drawMarker = highlight || !this.context.viewSettings.isMinimalMarkers() || context.showRuler;
        if(drawMarker) {
            if(!highlight) {
                g.setColor(this.context.appearance.colorScheme.getSelectionColor(context));
            }
            y = (int)this.context.canvasLayout.locate(minRow, column, CanvasLayout.CanvasPosition.ABOVE_RESIDUES, scratchPoint1).getY();
            y2 = (int)this.context.canvasLayout.locate(maxRow, column, CanvasLayout.CanvasPosition.BELOW_RESIDUES, scratchPoint1).getY();
            g.fillRect(x-1, y, 3, y2-y+1);
        }
    }

    /**
     * Reusable points handed to canvasLayout.locate to avoid allocation; shared statically, so
     * each call reads a result before the next locate reuses the same point.
     */
    private static Point2D.Double scratchPoint1 = new Point2D.Double();
    private static Point2D.Double scratchPoint2 = new Point2D.Double();

    /**
     * Paints the grid, selection box, and GUI features
     *
     * @param context1 The render context
     */
    void paint(RenderTarget.RenderContext context1) {
        // Grid lines are drawn only for the top, main or whole region. Later steps paint over
        // earlier ones, so the drag box ends up on top.
        if((context1.region == RenderTarget.RenderContext.Region.TOP || context1.region == RenderTarget.RenderContext.Region.ALL || context1.region == RenderTarget.RenderContext.Region.MAIN)) {
            int probeColumn = this.context.selectionModel.getHoverEnd();
            int probeRow = this.context.selectionModel.getHoverRow();
            // Hover lines need a non-negative hover column, a row other than -2, the mouse inside
            // and a non-antialiased context.
            if(context1.drawGrid && !context1.antialiased && probeColumn >= 0 && probeRow != -2 && this.context.mouseHandler.isMouseInside()) {
                paintGridLines(context1, probeColumn, probeRow, probeRow, true);
            }
            if(context1.drawGrid) {
                if(!this.context.selectionModel.isSelectionEmpty()) {
                    // Works on a copy of the selection, and marks only the first column of each
                    // region across that region's rows.
                    SequenceSelection2 sequenceSelection = this.context.selectionModel.copySelection();
                    for(SequenceRegion selection : sequenceSelection.getRegions()) {
                        paintGridLines(context1, selection.getColumns().getMin(), selection.getRows().getMin(), selection.getRows().getMaxExclusive()-1, false);
                    }
                }
            }
        }

        // crosshair at the mouse position
        if (!context1.antialiased && this.context.mouseHandler.isMouseInside() && this.context.cursorOptions.isCrosshairEnabled()) {
            Point p = this.context.mouseHandler.getMousePosition(true);
            context1.implementation.drawCrosshair(p.x, p.y);
        }

        this.context.overlays.paint(context1.graphics);

        paintSelectionBox(context1);
    }

    /**
     * One-pixel stroke with 3-pixel dashes and 2-pixel gaps, used for the drag box.
     */
    private static final BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float []{3,2}, 0);
    /**
     * Draws the mouse handler's active drag selection as a dashed, antialiased rectangle from the
     * top of the start column to the bottom of the end column in one row, restoring the previous
     * antialiasing afterwards. Passing null to locate keeps the two corners separate from the
     * shared scratch points.
     */
    private void paintSelectionBox(RenderTarget.RenderContext context) {

        // Get selection from mouse handler
        SequenceMouseHandler.DragSelection selection = this.context.mouseHandler.getSelection();
        if(selection == null || !selection.isActive()) {
            return;
        }
        
        SequenceViewerGeneiousGraphicsImplementation g = context.implementation;
        g.setColor(Color.BLACK);

        boolean wasAntialiased = PaintUtils.isAntialiased(g);
        PaintUtils.setAntialiased(g, true);
        g.setStroke(dashedStroke);

        Point2D topRow = this.context.canvasLayout.locate(selection.getRow(), selection.getStart(), CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
        Point2D bottomRow = this.context.canvasLayout.locate(selection.getRow(), selection.getEnd(), CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);

        final int left = (int) topRow.getX();
        final int right = (int) bottomRow.getX();
        final int top = (int) topRow.getY();
        final int bottom = (int) bottomRow.getY();
        
        //Draw the outline (dashed by BasicStroke)
        g.drawRect(left, Math.min(top, bottom), right - left, Math.abs(bottom - top));

        PaintUtils.setAntialiased(g, wasAntialiased);
    }

    /**
     * Frames each selected region inside each residue range; nothing is drawn without a grid or a
     * selection.
     */
    void paintResidueRanges(List<SequenceViewerRenderer.ResidueRange> residueRanges, RenderTarget.RenderContext context, SequenceSelection2 sequenceSelection) {
        if(!context.drawGrid) {
            return;
        }
        //if nothing is selected, we don't draw anything at all!
        if(!sequenceSelection.hasSelection()) {
            return;
        }
        // Calculates how many residues in the previous alignment blocks
        final int wrapLength = this.context.getWrapLength();
        List<SequenceRegion> displayIntervals = this.context.selectionModel.copySelection().getRegions();
        if(this.context.layout.isCompactLayout()) {
            // In compact layout regions come from buildDisplayIntervals instead of the raw
            // selection copy.
            displayIntervals = buildDisplayIntervals();
        }
        for(int block = 0; block <= 3; block++) {
            // Extra wraps are painted only when the first selected sequence is circular and
            // selection is not whole-column; each wrap shifts columns back by wrapLength.
            if(block > 0 && (!this.context.isCircular(sequenceSelection.getSequenceRange().getMin()) || this.context.selectionOptions.isWholeColumnSelection())) {
                continue;
            }
            for(SequenceViewerRenderer.ResidueRange range : residueRanges) {
                for(SequenceRegion displayInterval : displayIntervals) {
                    Interval xInterval = displayInterval.getColumns();
                    Interval yInterval = displayInterval.getRows();
                    int minColumn = xInterval.getMin() - block * wrapLength;
                    int maxColumn = xInterval.getMaxExclusive() - 1 - block * wrapLength;
                    // Whole-column selection keeps the full columns instead of clamping them to
                    // the residue range.
                    if(!this.context.selectionOptions.isWholeColumnSelection()) {
                        minColumn = Math.max(range.minimum, minColumn);
                        maxColumn = Math.min(range.maximum, maxColumn);
                    }
                    if(minColumn > maxColumn) {
                        continue;
                    }
                    int minRow = yInterval.getMin();
                    int maxRow = yInterval.getMaxExclusive() - 1;
                    // When display order reverses the rows, minRow and maxRow are swapped so the
                    // frame still runs from top to bottom on screen.
                    if (this.context.layout.isCompactLayout() && this.context.rowOrder.toDisplayRow(minRow) > this.context.rowOrder.toDisplayRow(maxRow)) {
                        minRow = yInterval.getMaxExclusive() - 1;
                        maxRow = yInterval.getMin();
                    }
                    drawSelectionRange(this.context, context.implementation, minRow, maxRow, minColumn, maxColumn);
                }
            }
        }
    }

    /**
     * Shades each residue range outside the selected columns with the row -2 style: one band left
     * of the selection and one to its right.
     */
    void paintOutsideRanges(List<SequenceViewerRenderer.ResidueRange> residueRanges, RenderTarget.RenderContext context, SequenceSelection2 sequenceSelection) {
        if(!context.drawGrid) {
            return;
        }
        //if nothing is selected, we don't draw anything at all!
        if(!sequenceSelection.hasSelection()) {
            return;
        }
        for(SequenceViewerRenderer.ResidueRange range : residueRanges) {
            final int minColumn = range.minimum;
            final int maxColumn = range.maximum;
            int minColumn2 = range.minimum;
            Interval yInterval = sequenceSelection.getColumnRange();
            // For a circular sequence whose selection runs past its end, the left band starts just
            // after the wrapped part: selection end 105 with length 100 gives 105 % 100 + 1 = 6.
            // Length is at least 1 so the modulo never divides by zero.
            if(this.context.isCircular(0)) {
                int wrappedMinColumn = yInterval.getMaxExclusive();
                int width = Math.max(1, this.context.sequences.getLength(0));
                if(wrappedMinColumn >= width) {
                    wrappedMinColumn %= width;
                    wrappedMinColumn++;
                    minColumn2 = wrappedMinColumn;
                }
            }
            drawSelectionRange(this.context, context.implementation, -2, -2, minColumn2, Math.min(yInterval.getMin()-1, maxColumn));
            drawSelectionRange(this.context, context.implementation, -2, -2, Math.max(minColumn, yInterval.getMaxInclusive()+1), maxColumn);
        }
    }

    /**
     * Merges selected regions that share a column interval into one region whose rows span from
     * the smallest to the largest display row among them. Display rows are converted back to model
     * rows at both ends and put in order, so the frame covers everything between them on screen.
     */
    private List<SequenceRegion> buildDisplayIntervals() {
        Map<Interval,Interval> displayCoalescing = new HashMap<Interval,Interval>();
        for(SequenceRegion selection : this.context.selectionModel.getSelectionState().getSelectedRegions()) {
            Interval yInterval = selection.getColumns();
            for(Integer col : selection.getRows()) {
                col = this.context.rowOrder.toDisplayRow((int)col);
                Interval displayedViewed = displayCoalescing.get(yInterval);
                if(displayedViewed == null) {
                    displayedViewed = new Interval(col);
                    displayCoalescing.put(yInterval, displayedViewed);
                }
                else if(!displayedViewed.contains(col)) {
                    // A display row outside the current span grows it to include that row, keeping
                    // one past the largest row as the exclusive end.
                    displayedViewed = new Interval(Math.min(col, displayedViewed.getMin()), Math.max(col+1, displayedViewed.getMaxExclusive()));
                    displayCoalescing.put(yInterval, displayedViewed);
                }
            }
        }
        List<SequenceRegion> displayIntervals = new ArrayList<SequenceRegion>();
        for(Map.Entry<Interval,Interval> entry : displayCoalescing.entrySet()) {
            Interval displayedViewed = entry.getValue();
            int min = this.context.rowOrder.fromDisplayRow(displayedViewed.getMin());
            int max = this.context.rowOrder.fromDisplayRow(displayedViewed.getMaxInclusive());
            // The smaller converted row becomes the start and one past the larger the exclusive
            // end, since display order may reverse them.
            displayIntervals.add(new SequenceRegion(new Interval(Math.min(min, max), Math.max(min,max)+1), entry.getKey()));
        }
        return displayIntervals;
    }
}
