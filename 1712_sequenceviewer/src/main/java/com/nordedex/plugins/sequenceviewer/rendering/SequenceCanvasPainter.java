package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionSpan;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.selection.SelectionView;
import com.nordedex.plugins.sequenceviewer.selectionbox.SelectionBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AnnotationTypeFilters;

/**
 * Paints selection highlights, column guides and overlays into the sequence canvas.
 */
public class SequenceCanvasPainter {

    private SequenceViewer2 viewer;


    public SequenceCanvasPainter(SequenceViewer2 viewer) {
        this.viewer = viewer;

    }

    /**
     * Paints the selection highlight over each visible row.
     * Circular rows are also painted at up to three wrapped offsets.
     */
    void paintSelectionHighlights(List<ColumnRange> columnRanges, PaintContext paintContext, SelectionView selectionView) {
        // Nothing is painted when the context excludes selection, such as a pass that only draws
        // residues.
        if (!paintContext.paintSelection) {
            return;
        }

        // Highlights are hidden only when dimming of inactive viewers is on, the viewer is
        // inactive and the selection is not visible. A drag in progress always paints, so feedback
        // continues while the user drags.
        boolean paintLink = !(viewer.displayOptions.isDimmedWhenInactive() && !paintContext.active && !selectionView.isSelectionVisible())
                || viewer.mouseHandler.isDragging();
        if (!paintLink) {
            return;
        }

        SequenceViewerSelectionState state = viewer.selectionHandler.getSelectionState();
        // Pass 0 paints the unwrapped positions. Passes 1 to 3 repeat the selection shifted by
        // whole sequence lengths, so a circular selection that crosses the origin still shows in
        // later wrapped copies.
        for (int wrap = 0; wrap <= 3; wrap++) {
            for (ColumnRange col : columnRanges) {
                // Linear rows have no wrapped copies, so only pass 0 applies to them.
                if (!viewer.isCircular(col.row) && wrap > 0) {
                    continue;
                }
                SelectionSpan seqSpan = state.getSelectionSpan(col.row, viewer.getCircularLength());
                // Selections over 1000 columns are skipped when a residue is narrower than a
                // pixel, because they would cost many fills and show little.
                if(seqSpan.isEmpty() || (seqSpan.size() > 1000 && viewer.metrics.residueWidth < 1)) {
                    continue; // skip very long selections when zoomed out
                }
                // For example, a row of length 500 on pass 2 gives an offset of 1000, so selection
                // index 1003 maps to column 3.
                int wrapOffset = wrap * viewer.sequences.getLength(col.row);
                // The window is widened by 2 columns at each end so that intervals touching the
                // visible columns are still returned. The later clamp to col.start and col.end
                // removes the extra columns.
                Interval colRangeWrapped = new Interval(col.start + wrapOffset - 2, col.end + wrapOffset + 2);

                //clip to visible region
                for (Interval index : seqSpan.getIntervals(colRangeWrapped)) {

                    /*
                    Clip to the part of the row that has residues, so nothing is painted over leading or trailing gaps.
                    For circular sequences this may give two intervals, one on each side of the sequence.
                     */
                    for (Interval residueIndex : clipToResidues(col.row, index, 0)) {

                        // This converts back from the wrapped index space to column space by
                        // removing the same offset that was added to the window.
                        int startClippedToColumn = residueIndex.getMin() - wrapOffset;
                        // The exclusive end becomes an inclusive column, which is what startColumn
                        // and endColumn use.
                        int endClippedToColumn = residueIndex.getMaxExclusive() - 1 - wrapOffset;

                        int startColumn = Math.max(col.start, startClippedToColumn);
                        int endColumn = Math.min(col.end, endClippedToColumn);
                        // An empty result means this interval lies wholly outside the visible
                        // columns.
                        if (startColumn > endColumn) {
                            continue;
                        }
                        // Negative rows are always highlighted. Sequence rows are highlighted only
                        // when the highlight option is enabled.
                        if (!selectionView.isRowVisible(col.row) || (col.row >= 0 && !viewer.options.selectionOptions.isHighlightEnabled())) {
                            continue;
                        }
                        fillSiteRange(viewer, paintContext.graphics, col.row, startColumn, endColumn, viewer.renderer.colors.getSelectionColor(paintContext));
                    }
                }
            }
        }
    }


    /**
     * Given an interval representing all or part of a row in the alignment, returned a sub-interval containing only the
     * part that overlaps sequence (rather than one or many leading or trailing gaps.)  For circular sequences this is
     * adjusted for the wraparound point - ie, it may contain two intervals.
     *
     * Used to ensure that any highlights or selections do not render outside the actual sequence.
     *
     * @param row The row in the alignment - a sequence index or number or the reference index
     * @param range An interval in this row (which might include gaps and/or amino acids)
     * @param wrap The number of columns to widen the residue range by at each end.
     * @return  The range of indexes that overlap a residues.  Note that this may return multiple intervals in the case of circular sequences.
     */
    private List<Interval> clipToResidues(int row, Interval range, int wrap) {
        // Clipping applies only to sequence rows in an alignment. Negative rows and single
        // sequences are returned unchanged.
        if (row >= 0 && viewer.metrics.isAlignment()) {
            SequenceCharSequence chars = viewer.sequences.getCharSequence(row);
            int endOfLeadingGaps = chars.getLeadingGapsLength();


            // A row that wraps around the origin starts with residues, so its leading gaps are not
            // treated as gaps.
            if (viewer.getCircularLength() > 0 && viewer.wrappedRows.contains(row)) {
                endOfLeadingGaps = 0;
            }

            int startOfTrailingGaps = chars.getTrailingGapsStartIndex();

            Interval firstRange = range;
            // The range is narrowed only when it reaches into the leading or trailing gaps. For
            // example, leading gaps ending at 5, trailing gaps starting at 40, wrap 0 and a range
            // of [0,50) give [5,40).
            if (endOfLeadingGaps - wrap > range.getMin() || startOfTrailingGaps + wrap < range.getMaxExclusive()) {
                int min2 = Math.max(range.getMin(), endOfLeadingGaps - wrap);
                int max2 = Math.min(range.getMaxExclusive(), startOfTrailingGaps + wrap);

                // A range lying entirely in gaps becomes empty at min2 instead of forming an
                // inverted interval.
                if(max2 < min2) {
                    max2 = min2;
                }
                firstRange = new Interval(min2, max2);
            }

            int endOfSequence = viewer.getCircularLength();
            // When the residues run past the circular length, the overflow is also mapped back by
            // one length. This gives a second interval near the start of the row.
            if (endOfSequence > 0 && startOfTrailingGaps > endOfSequence) {
                int min2 = Math.max(range.getMin(), endOfLeadingGaps - wrap - endOfSequence);
                int max2 = Math.min(range.getMaxExclusive(), startOfTrailingGaps - endOfSequence + wrap);
                if(max2 < min2) {
                    max2 = min2;
                }
                Interval secondRange = new Interval(min2, max2);
                return Arrays.asList(firstRange, secondRange);
            }
            return Collections.singletonList(firstRange);
        }
        return Collections.singletonList(range );
    }

    /**
     * fill a region of one row of residues with given color, split into site blocks when block numbering is shown
     */
    private static void fillSiteRange(SequenceViewer2 viewer, GeneiousGraphics2D g2, int x, int y1, int y2, Color color) {

        // An inverted range by one is still passed on, so fillSiteBlock can draw its collapsed
        // single position. Ranges inverted by more draw nothing.
        if (y1 > y2 + 1) {
            return;
        }
        boolean blockSelection = viewer.options.siteNumberOptions.showBlocks.getValue().booleanValue();
        if (blockSelection) {
            int i;
            for (int currentY = y1; currentY <= y2; currentY = i + 1) {
                // For example, with a block size of 10 and currentY 23, this gives 23 - 3 + 10 - 1
                // = 29, the last site of the block 20 to 29.
                i = currentY - currentY % viewer.metrics.blockSize + viewer.metrics.blockSize - 1; // End Site Number for the block that currentY lies within
                // The final block is left for the call after the loop. Here y1 has already been
                // advanced to its first column.
                if (i >= y2) {
                    break; // the last block is filled below
                }
                fillSiteBlock(viewer, g2, x, y1, i, color);
                // The parameter y1 is moved forward, so the fill after the loop starts at the last
                // block.
                y1 = i + 1;
            }
        }
        fillSiteBlock(viewer, g2, x, y1, y2, color);
    }


    /**
     * fill a region of one row of one block of sites with given {@code color}.
     */
    private static void fillSiteBlock(SequenceViewer2 viewer, GeneiousGraphics2D graphics, int row, int y1, int y2, Color color)
    {
        // skip hidden columns at both ends of the range
        y2 = skipMarkedBackward(viewer, y1, y2);
        y1 = skipMarkedForward(viewer, y1, y2);

        // Start and end use separate shared scratch points. If they shared one, the second call
        // would overwrite the first result.
        Point2D start = viewer.positions.getResiduePosition(row, y1, scratchPoint);
        Point2D end = viewer.positions.getResiduePosition(row, y2, scratchPointEnd);

        // The fill is two pixels taller than the track and centred on the residue row.
        int height = 2 + viewer.metrics.trackHeight;
        int yLoc = (int) Math.round(start.getY()) -height/2; // start of the line

        // Residue positions are column centres, so half a residue width is added on each side to
        // reach the column edges.
        double fudge = viewer.metrics.residueWidth / 2.0;
        int startX = (int) Math.round(start.getX() - fudge);
        int endX = (int)Math.round(end.getX() + fudge);

        int bottom = yLoc + height;
        boolean both = true;
        // This handles integer overflow of yLoc + height, which would make the bottom edge smaller
        // than the top.
        if (bottom < yLoc) {
            // the bottom edge overflowed
            fillColumnRectangle(graphics, endX, endX, bottom - height + 1, bottom, color);
            bottom = yLoc + height;
            startX = endX = startX;
            both = (y1 != viewer.columnCount);
        }
        // Every column in the range was hidden, so the highlight becomes a thin mark at the
        // midpoint of the two positions.
        if (y1 == y2+1) {
            // every column was hidden: collapse to a single x position
            endX = startX = (int) ((startX + endX)/2);
        }

        if (both) {
            fillColumnRectangle(graphics, startX, endX, yLoc, bottom, color);
        }
    }


    /**
     * move y1 to the right past any columns that are hidden in the current render
     */
    private static int skipMarkedForward(SequenceViewer2 viewer, int y1, int y2)
    {
        while (y1 <= y2 && viewer.hiddenColumns.isHidden(y1)) {
            y1++;
        }
        return y1;
    }


    /**
     * move y2 to the left past any columns that are hidden in the current render
     */
    private static int skipMarkedBackward(SequenceViewer2 viewer, int y1, int y2)
    {
        while (y2 >= y1 && viewer.hiddenColumns.isHidden(y2)) {
            y2--;
        }
        return y2;
    }


    /**
     * Fills a region of the tracks with a solid color, taking one pixel on each side (so ranges can connect).
     */
    private static void fillColumnRectangle(GeneiousGraphics2D graphics2D, int x1, int x2, int y1, int y2, Color color) {
        graphics2D.setColor(color);
        // The width is x2 - x1 + 2. For example, x1 10 and x2 20 fill pixels 9 to 20, a width of
        // 12.
        graphics2D.fillRect(x1 - 1, y1, x2 + 1 - (x1 - 1), y2-y1);  // x1 - 1 and x2 + 1 widen the fill by one pixel on each side
    }


    /**
     * Draws the outline of a column range, split into site blocks when block numbering is shown.
     */
    private static void drawSiteBars(SequenceViewer2 viewer, GeneiousGraphics2D graphics, int rowA, int rowB, int colStart, int colEnd) {
        if (colStart > colEnd) {
            return;
        }
        boolean blockSelection = viewer.options.siteNumberOptions.showBlocks.getValue().booleanValue();
        if (blockSelection) {
            int i;
            for (int currentY = colStart; currentY <= colEnd; currentY = i + 1) {
                // The block split here works the same way as in fillSiteRange. With block size 10,
                // columns 23 to 41 give the blocks 23 to 29, 30 to 39 and 40 to 41.
                i = currentY - currentY % viewer.metrics.blockSize + viewer.metrics.blockSize - 1; // End Site Number for the block that currentY lies within
                if (i >= colEnd) {
                    break; // the last block is drawn below
                }
                drawSiteMarkers(viewer, graphics, rowA, rowB, colStart, i);
                colStart = i + 1;
            }
        }
        drawSiteMarkers(viewer, graphics, rowA, rowB, colStart, colEnd);
    }


    /**
     * Draws the outline of one column range.
     *
     * @param rowA the first selected row, or -2 to fill the columns across all sequences
     * @param rowB the last selected row, or -2 together with rowA
     * @param colStart the first column in the range
     * @param colEnd the last column in the range
     */
    private static void drawSiteMarkers(SequenceViewer2 viewer, GeneiousGraphics2D graphics, int rowA, int rowB, int colStart, int colEnd) {

        // skip hidden columns at both ends of the range
        colEnd = skipMarkedBackward(viewer, colStart, colEnd);
        colStart = skipMarkedForward(viewer, colStart, colEnd);
        int height;
        if (viewer.wrapMode.isEnabled()) {
            // In wrap mode the range is limited to columnCount columns, so an outline never spans
            // more than one wrapped line.
            height = viewer.columnCount;
            if (colEnd >= colStart + height) {
                colEnd = colStart + height -1;
            }
        }

        // Row 0 is used only for the x positions. The rows passed in decide only the vertical
        // extent.
        Point2D start = viewer.positions.getResiduePosition(0, colStart, scratchPoint);
        Point2D end = viewer.positions.getResiduePosition(0, colEnd, scratchPointEnd);
        double fudge = viewer.metrics.residueWidth / 2.0;

        int startX = (int) Math.round(start.getX() - fudge);
        int endX = (int) Math.round(end.getX() + fudge);

        // A value of -2 means a whole-column selection, which is filled from under the site
        // numbers down to the bottom of all sequences.
        if (rowA == -2) {
            int yLoc = (int) viewer.positions.getCanvasPosition(0, colStart, SequenceLayout.CanvasPosition.UNDER_SITE_NUMBERS, scratchPoint).getY();

            int bottom = (int) viewer.positions.getCanvasPosition(0, colEnd, SequenceLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint).getY();

            graphics.setColor(HighlightColors.HIGHLIGHT);

            // if our selection is mostly on screen, pretend it is and fix up the selection a smidge
            if (startX <= viewer.metrics.getVisibleLeft() + 5) {
                startX = viewer.metrics.getVisibleLeft();
            }
            if (endX >= viewer.metrics.getVisibleRight() - 5) {
                endX = viewer.metrics.getVisibleRight() - 1;
            }

            graphics.fillRect(startX, yLoc, endX - startX + 1, bottom - yLoc + 1);
        } else {
            int yLocAll = (int)viewer.positions.getCanvasPosition(0, colStart, SequenceLayout.CanvasPosition.UNDER_SITE_NUMBERS, scratchPoint).getY();

            graphics.setColor(Color.GRAY);
            // For example, rowA 0 and rowB 999 still use the per-row path, but rowB 1000 does not.
            // Very tall selections skip the per-row loop and draw one line.
            boolean noFancyOwntoms = rowA + 1000 > rowB;  // follow the per-sequence site number rows only for fewer than 1000 rows
            int yLocRow, yLocRowEnd, xLoc;
            int seg;
            if (noFancyOwntoms) {
                for (int row = rowA; row <= rowB; row++) {
                    if (!viewer.options.perSequenceSiteNumbers.isShownFor(row)) {
                        continue;
                    }
                    // Each shown per-sequence site number row breaks the side lines. A segment is
                    // drawn down to just above that sequence, and the next segment resumes below
                    // its numbers.
                    seg = (int) viewer.positions.getCanvasPosition(row, colStart, SequenceLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY() - 1;
                    graphics.drawLine(startX, yLocAll, startX, seg);
                    graphics.drawLine(endX, yLocAll, endX, seg);
                    yLocAll = (int) viewer.positions.getCanvasPosition(row, colStart, SequenceLayout.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchPoint).getY();
                }
            }
            // The last segment runs from the final resume point down to the bottom of all
            // sequences.
            seg = (int) viewer.positions.getCanvasPosition(0, colEnd, SequenceLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint).getY();
            xLoc = startX;
            graphics.drawLine(xLoc, yLocAll, xLoc, seg);
            xLoc = endX;
            graphics.drawLine(xLoc, yLocAll, xLoc, seg);

            if (viewer.getSequenceCount() > 1) {
                // outline the selected rows when there is more than one sequence
                int row = rowA;

                // A grey line with a black line offset by one pixel gives the outline a bevelled
                // look. The same pattern is repeated below.
                seg = (int) viewer.positions.getCanvasPosition(rowA, colStart, SequenceLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY();
                yLocRow = seg + 1;
                graphics.setColor(Color.GRAY);
                graphics.drawLine(startX - 1 + 1, yLocRow + 1 - 2, endX, yLocRow + 1 - 2);
                graphics.setColor(Color.BLACK);
                graphics.drawLine(startX - 1, yLocRow - 2, endX - 1, yLocRow - 2);

                if (noFancyOwntoms) {
                    for (; row <= rowB; row++) {
                        if (!viewer.options.perSequenceSiteNumbers.isShownFor(row)) {
                            continue;
                        }
                        seg = (int) viewer.positions.getCanvasPosition(row, colStart, SequenceLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY();
                        yLocRowEnd = seg - 2;
                        graphics.setColor(Color.GRAY);
                        xLoc = startX;
                        graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                        xLoc = endX;
                        graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                        graphics.setColor(Color.BLACK);
                        xLoc = startX - 1;
                        graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                        xLoc = endX - 1;
                        graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                        seg = (int) viewer.positions.getCanvasPosition(row, colStart, SequenceLayout.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchPoint).getY();
                        yLocRow = seg;
                    }
                }

                seg = (int) viewer.positions.getCanvasPosition(rowB, colEnd, SequenceLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPoint).getY();
                // A wrapped final row ends above the site numbers, so its outline stops short of
                // them.
                if (viewer.wrappedRows.contains(rowB)) {
                    seg -= viewer.metrics.getSiteNumberHeight();
                }
                yLocRowEnd = seg;

                graphics.setColor(Color.GRAY);
                xLoc = startX;
                graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                xLoc = endX;
                graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                graphics.setColor(Color.BLACK);
                xLoc = startX - 1;
                graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);
                xLoc = endX - 1;
                graphics.drawLine(xLoc, yLocRow, xLoc, yLocRowEnd);

                graphics.setColor(Color.GRAY);
                graphics.drawLine(startX - 1 + 1, yLocRowEnd, endX, yLocRowEnd);
                graphics.setColor(Color.BLACK);
                graphics.drawLine(startX - 1, yLocRowEnd - 1, endX - 1, yLocRowEnd - 1);
            }
        }
    }

    private static final Color LIGHT_GRAY = new Color(220, 220, 220);
    private static final Color MID_GRAY = new Color(0xbe, 0xbe, 0xbe);
    private static final Color DARK_GRAY = new Color(0x96, 0x96, 0x96);

    /**
     * Draws the guide on the left edge of the column at {@code position}. When block numbering is shown this guide is
     * only drawn inside the alignment, and a guide on the right edge of the previous column is added at block
     * boundaries and after the last column.
     *
     * @param paintContext PaintContext we're using
     * @param position The column index in the alignment the guide is located at
     * @param colStart The first row the guide covers
     * @param colEnd The last row the guide covers
     * @param isDimGuides True if these are the guides for the mouse hover
     */
    private void drawColumnGuides(PaintContext paintContext, int position, int colStart, int colEnd, boolean isDimGuides) {
        if (position < 0) {
            return;
        }
        double offsetPx = viewer.metrics.residueWidth / 2.0;

        // guide on the left edge of the column
        boolean showBlockGuide = viewer.options.siteNumberOptions.showBlocks.getValue().booleanValue();
        // With blocks shown, a left-edge guide at columnCount would fall outside the alignment, so
        // only the right-edge guide of the last column is drawn there.
        if (!showBlockGuide || position < viewer.columnCount) {
            drawColumnGuide(position, paintContext, isDimGuides, colStart, colEnd, -offsetPx);
        }

        // guide on the right edge of the previous column, at block boundaries and after the last column
        if (showBlockGuide && (position > 0 || viewer.columnCount == 0) && (position % viewer.metrics.getGuideBlockSize() == 0 || position == viewer.columnCount)) {
            drawColumnGuide(position - 1, paintContext, isDimGuides, colStart, colEnd, offsetPx);
        }
    }

    /**
     * Helper method for {@link #drawColumnGuides(PaintContext, int, int, int, boolean)}.
     */
    private void drawColumnGuide(int position, PaintContext paintContext, boolean drawEndLines, int colStart, int colEnd, double offsetPx) {
        // A guide covering every row is extended to the last displayed row, which can differ from
        // the last sequence index when rows are reordered.
        if (viewer.metrics.isAlignment() && colStart <= 0 && colEnd == viewer.getSequenceCount() - 1) {
            colEnd = viewer.rowOrder.toRowIndex(viewer.rowOrder.getDisplayedRowCount() - 1); // all rows: end at the last displayed row
        }
        Point2D topPoint = viewer.positions.getCanvasPosition(0, position, SequenceLayout.CanvasPosition.UNDER_SITE_NUMBERS, scratchPoint);
        // A negative offset places the guide on the left edge of the column, and a positive offset
        // on the right edge.
        int xPos = (int) Math.round(topPoint.getX() + offsetPx);
        int topY = (int) topPoint.getY();
        int bottomY = (int) viewer.positions.getCanvasPosition(0, position, SequenceLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchPoint).getY();
        GeneiousGraphics2D g2 = paintContext.graphics;
        g2.setColor(drawEndLines ? LIGHT_GRAY : MID_GRAY);
        g2.drawLine(xPos, topY, xPos, bottomY);

        // The guide is not highlighted while a selection drag is in progress.
        if (!viewer.mouseHandler.isSelecting()) {
            g2.setColor(drawEndLines ? DARK_GRAY : viewer.renderer.colors.getSelectionColor(paintContext));
            g2.drawLine(xPos, (int) viewer.positions.getCanvasPosition(colStart, position, SequenceLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchPoint).getY(),
                    xPos, (int) viewer.positions.getCanvasPosition(colEnd, position, SequenceLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchPoint).getY());
        }
        // Hover guides get end caps unless a selection drag is active. Selection guides get them
        // unless they are dimmed because the viewer is inactive.
        boolean paintGuideEnds = drawEndLines && !viewer.mouseHandler.isSelecting() || (!drawEndLines &&
                (!viewer.displayOptions.isDimmedWhenInactive() || paintContext.active));
        if (paintGuideEnds) {
            if (!drawEndLines) {
                g2.setColor(viewer.renderer.colors.getSelectionColor(paintContext));
            }
            int top = (int) viewer.positions.getCanvasPosition(colStart, position, SequenceLayout.CanvasPosition.ABOVE_RESIDUES, scratchPoint).getY();
            int bottom = (int) viewer.positions.getCanvasPosition(colEnd, position, SequenceLayout.CanvasPosition.BELOW_RESIDUES, scratchPoint).getY();
            // The cap is 3 pixels wide and centred on the guide line.
            g2.fillRect(xPos - 1, top, 3, bottom - top + 1);
        }
    }

    /**
     * These scratch points are shared by every painter, so a returned point is valid only until
     * the next call that uses the same scratch point.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();
    private static Point2D.Double scratchPointEnd = new Point2D.Double();

    /**
     * Paints the overlays: column guides for the mouse hover and the selection, the text cursor and the selection box.
     */
    void paintOverlays(PaintContext paintContext) {
        boolean paintMouseOverCursors = paintContext.region == PaintContext.Region.TOP || paintContext.region == PaintContext.Region.ALL || paintContext.region == PaintContext.Region.MAIN;

        if (paintMouseOverCursors) {
            int selStart = viewer.selectionHandler.getHoverColumn();
            int colEnd = viewer.selectionHandler.getHoverRow();
            // Hover guides are never drawn during export. A hover row of -2 means there is no
            // hover target.
            if (paintContext.paintSelection && !paintContext.exporting && selStart >= 0 && colEnd != -2 && viewer.mouseHandler.isMouseOver()) {
                drawColumnGuides(paintContext, selStart, colEnd, colEnd, true);
            }

            if (paintContext.paintSelection && !viewer.selectionHandler.isSelectionEmpty()) {// paint selection guides, if a selection exists
                for (SelectedRegion region : viewer.selectionHandler.getSelection().getRegions()) {
                    drawColumnGuides(paintContext, region.getColumns().getMin(), region.getRows().getMin(), region.getRows().getMaxExclusive() - 1, false);
                }
            }
        }

        // the text cursor
        if (!paintContext.exporting && viewer.mouseHandler.isMouseOver()
                && viewer.cursor.isVisible()) {
            Point location = viewer.mouseHandler.getCursorLocation(true);
            SequenceViewerGeneiousGraphicsImplementation graphics = paintContext.graphics;
            if (viewer.cursor.isInsertCursor()) {
                graphics.drawInsertCursor(location.x, location.y);
            } else if (viewer.cursor.isOverwriteCursor()) {
                graphics.drawOverwriteCursor(location.x, location.y);
            } else if (viewer.cursor.isRangeCursor()) {
                graphics.drawRangeCursor(location.x, location.y);
            } else {
                // This is reached only if a visible cursor is of none of the three known kinds.
                assert false : "can i has cursor?";
            }
        }

        viewer.overlayRenderer.paint(paintContext.bounds);

        paintSelectionBox(paintContext);
    }

    /**
     * The dash pattern is 3 pixels on and 2 pixels off.
     */
    private static final BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
                                                 BasicStroke.JOIN_MITER, 1f,
                                                 new float[]{3f, 2f}, 0f);

    private void paintSelectionBox(PaintContext paintContext) {
        SelectionBox selectionBox = viewer.mouseHandler.getSelectionBox(false);
        if (selectionBox != null && selectionBox.isCanvasEvent()) {
            SequenceViewerGeneiousGraphicsImplementation graphics = paintContext.graphics;
            graphics.setColor(Color.BLACK);
            // The previous antialiasing state is saved so it can be restored after the box is
            // drawn.
            boolean oldAntiAliasing = AnnotationTypeFilters.isAntialiasing(graphics);
            AnnotationTypeFilters.setAntialiasing(graphics, true);
            graphics.setStroke(dashedStroke);
            Point2D p1 = viewer.positions.getCanvasPosition(selectionBox.getIndex(), selectionBox.getStartIndex(), SequenceLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D p2 = viewer.positions.getCanvasPosition(selectionBox.getIndex(), selectionBox.getEndIndex(), SequenceLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
            int min = (int)p1.getX();
            int max = (int)p2.getX();
            int minY = (int)p1.getY();
            int maxY = (int)p2.getY();
            // Math.min and Math.abs keep the height positive when the end lies above the start.
            graphics.drawRect(min, Math.min(minY, maxY), max-min, Math.abs(maxY-minY));

            AnnotationTypeFilters.setAntialiasing(graphics, oldAntiAliasing);
        }
    }

    void paintCursorSelections(List<RangeHighlight> dataCoords, PaintContext paintContext, SelectionView selectionView, List<Rectangle> previousRects) {
        if (!paintContext.paintSelection || !selectionView.isSelectionVisible()) {
            return;
        }

        int readSpan = viewer.getAlignmentLength();
        List<SelectedRegion> selectedRegions = viewer.selectionHandler.getSelectionState().getSelectedRegions();

        if(viewer.metrics.isAlignment()) {
            selectedRegions = collectSelectedRegions();
        }
        // Beyond 100 regions, one bounding region is drawn, which keeps painting time bounded.
        if (selectedRegions.size() > 100) {
            // too many regions: draw the bounding region instead
            selectedRegions = Collections.singletonList(viewer.selectionHandler.getSelectionState().getBoundingRegion());
        }

        // this outer cycle is to support drawing end-wraparound.  otherwise, there is only one pass.
        for (int wrap = 0; wrap <= 3; wrap++) {
            // Extra wrap passes apply only to a circular view without wrap mode. All other views
            // paint once.
            if (wrap > 0 && (viewer.isLinearView() || !viewer.isCircularView() || viewer.wrapMode.isEnabled())) {
                continue;
            }
            for (RangeHighlight range : dataCoords) {
                for (SelectedRegion sr : selectedRegions) {

                    Interval rows = sr.getColumns();
                    Interval cols = sr.getRows();
                    boolean singleResidue = cols.getLength() == 1;

                    // skip single-residue selections the renderer has already painted
                    if (singleResidue && viewer.renderer.isSingleResidueSelectionPainted(cols.getMin(), previousRects, range.start, range.end, null)) {
                        continue;
                    }
                    if (rows == null) {
                        continue;
                    }
                    // Each pass shifts the selection back by a further alignment length to find
                    // its wrapped copy.
                    int locXA = rows.getMin() - wrap * readSpan; // left edge of the column selection
                    int locXB = rows.getMaxExclusive() - 1 - wrap * readSpan;
                    // In wrap mode the outline is not clipped to the visible range.
                    int xStart = viewer.wrapMode.isEnabled() ? locXA : (int) Math.max(range.start, locXA);
                    int xEnd = viewer.wrapMode.isEnabled() ? locXB : (int) Math.min(range.end, locXB);

                    // skip hidden columns at both ends of the range
                    xEnd = skipMarkedBackward(viewer, xStart, xEnd);
                    xStart = skipMarkedForward(viewer, xStart, xEnd);
                    if (xStart <= xEnd) {
                        // if there IS exactly some positions to draw, do so
                        int selRowOrRowA = sr.getRows().getMin();
                        int selRowOrRowB = sr.getRows().getMaxExclusive() - 1;
                        // The two rows are swapped when their display order is reversed, so
                        // drawSiteBars always receives the top row first.
                        if (viewer.metrics.isAlignment() && viewer.rowOrder.toDisplayIndex(selRowOrRowA) > viewer.rowOrder.toDisplayIndex(selRowOrRowB)) {
                            // rows are displayed in reverse order
                            selRowOrRowA = sr.getRows().getMaxExclusive() - 1;
                            selRowOrRowB = sr.getRows().getMin();
                       }
                        SequenceCanvasPainter.drawSiteBars(viewer, paintContext.graphics, selRowOrRowA, selRowOrRowB, xStart, xEnd);
                    }
                }

            }
        }
    }

    void paintRangeOutlines(List<RangeHighlight> dataCoords, PaintContext paintContext, SelectionView selectionView) {
        if (!paintContext.paintSelection || !selectionView.isSelectionVisible()) {
            return;
        }

        for (RangeHighlight range : dataCoords) {
            int startColumn = range.start;
            int endColumn = range.end;
            boolean considerWrapAround = viewer.isCircularView() || viewer.getCircularLength() > 0;
            // The circular length is used as the wrap length when it is set. Otherwise the
            // alignment length is used.
            List<Interval> columnRanges = selectionView.getSelection().getColumnIntervals(considerWrapAround, viewer.getCircularLength() > 0 ? viewer.getCircularLength() : viewer.getAlignmentLength());
            for (Interval col : columnRanges) {
                if (col.getMin() <= endColumn && col.getMaxInclusive() >= startColumn) {
                    // The clip keeps one column beyond each end, so outlines that run off the
                    // visible range still reach its edge.
                    Interval currentColumn = col.clipToRange(startColumn - 1, endColumn + 1);
                    drawSiteBars(viewer, paintContext.graphics, -2, -2, currentColumn.getMin(), currentColumn.getMaxInclusive());
                }
            }
        }
    }


    /*
     Maps each selected column range to the span of display rows it covers, then converts each span back to
     sequence rows, giving one selected region per column range.
     */
    private List<SelectedRegion> collectSelectedRegions() {
        // The map is keyed by column interval. Regions with equal column intervals are merged into
        // one span of display rows.
        Map<Interval, Interval> rowsToCols = new HashMap<Interval, Interval>();

        SequenceViewerSelectionState sequenceSelectionHandler = viewer.selectionHandler.getSelectionState();
        Interval rangeIndex = sequenceSelectionHandler.getSelectedRows();
        Interval sigOptRow;
        // A plain row selection gives exactly one entry.
        if (rangeIndex != null) {
            sigOptRow = sequenceSelectionHandler.getSelectedColumns();
            rowsToCols.put(sigOptRow, rangeIndex);
        } else {
            for (SelectedRegion selectedRegion : sequenceSelectionHandler.getSelectedRegions()) {

                sigOptRow = selectedRegion.getColumns();
                Interval selectionSpan = selectedRegion.getRows();
                // A selection covering every sequence is taken as every displayed row, without
                // mapping each row one by one.
                if (selectionSpan.getMin() <= 0 && selectionSpan.getMaxExclusive() == viewer.getSequenceCount()) {
                    // the selection covers every row
                    rowsToCols.put(sigOptRow, new Interval(selectionSpan.getMin(), viewer.rowOrder.getDisplayedRowCount()));
                    continue;
                }
                for (Integer selIdx : selectionSpan) {
                    int col = viewer.rowOrder.toDisplayIndex(selIdx);
                    Interval c1 = rowsToCols.get(sigOptRow);
                    if (c1 == null) {
                        rowsToCols.put(sigOptRow, new Interval(col));
                    } else {
                        if (!c1.contains(col)) {
                            // For example, display rows 7, 3 and 5 grow the span to [3,8). Hidden
                            // gaps inside the span are included.
                            rowsToCols.put(sigOptRow, new Interval((int) Math.min(col, c1.getMin()), (int) Math.max(col + 1, c1.getMaxExclusive())));
                        }
                    }
                }
            }
        }
        List<SelectedRegion> selectedRegions = new ArrayList<SelectedRegion>();
        Set<Map.Entry<Interval, Interval>> entrySet = rowsToCols.entrySet();
        for (Map.Entry<Interval, Interval> rowColPair : entrySet) {
            Interval val = rowColPair.getValue();

            int i = viewer.rowOrder.toRowIndex(val.getMin());
            int j = viewer.rowOrder.toRowIndex(val.getMaxInclusive());
            // The end rows are ordered again after mapping back to sequence rows, because display
            // order may reverse them.
            selectedRegions.add(new SelectedRegion(new Interval((int) Math.min(i, j), (int) Math.max(i, j) + 1), rowColPair.getKey()));
        }
        return selectedRegions;
    }
}
