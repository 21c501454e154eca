/*
 * Paints the selection decoration for the sequence viewer canvas: background fills behind selected
 * residue intervals, grey or black guide edges around selected blocks, whole-column background
 * bands, the hover guide and cursor marker, and a dashed box while a range is being dragged. The
 * entry methods take a DrawParams and the visible spans or column ranges, read selection state
 * from the shared SequenceViewerContext, and turn sequence and column positions into canvas
 * coordinates through canvasLayout before drawing on the graphics in DrawParams. Long runs are
 * split at guide block boundaries before drawing, so each block is painted as its own piece.
 * Canvas lookups pass two static Point2D buffers that every instance shares, and each result is
 * read before the next lookup that passes the same buffer.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerMouseHandler;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.GraphicsHints;

/**
 * Stateless apart from the viewer context; every paint method reads the current selection, metrics
 * and preferences from that context at call time, so one instance can serve repeated repaints.
 */
public class SelectionRenderer {

    /**
     * Source of settings, metrics, layout, selection model, mouse handler and colours for every
     * paint method here.
     */
    private SequenceViewerContext viewer;

    public SelectionRenderer(SequenceViewerContext viewer) {
        this.viewer = viewer;
    }

    /**
     * Paint the background for the currently selected region in the given range.
     */
    void paintSelectedRegions(List<VisibleRanges.SequenceSpan> sequenceSpans, RegionRenderer.DrawParams drawParams, SelectionModel selectionModel) {
        // With selection painting turned off for this pass, nothing is filled at all.
        if (!drawParams.paintSelection) {
            return;
        }
        // The fill is shown when gaps are not hidden or this is a preview; otherwise it is shown
        // only while there is a selection or a mouse drag is in progress.
        boolean selectionVisible = false;
        if (!viewer.settings.isHideGaps() || drawParams.isPreview) {
            selectionVisible = true;
        } else if (selectionModel.hasSelection()) {
            selectionVisible = true;
        } else if (viewer.mouseHandler.isDragging()) {
            selectionVisible = true;
        }

        if (!selectionVisible) {
            return;
        }

        // the current selection state
        final SequenceViewerSelectionState selectionState = viewer.selectionModel.getState();
        // for each seq:
        // - get the set of intervals
        // - draw each interval
        // - we need to do this four times, for the seq themselves and all of the copies
        for (int layer=0; layer <= 3; layer++) {
            for (VisibleRanges.SequenceSpan sequenceSpan: sequenceSpans) {
                final int sequence = sequenceSpan.sequence;
                // Layer 0 is always tried; the shifted copies in layers 1 to 3 are drawn only for
                // sequences that are currently visible.
                if (!viewer.isSequenceVisible(sequence) && layer > 0) {
                    continue;
                }
                List<Interval> intervals = selectionState.getIntervals(sequence);
                if (intervals.isEmpty()) {
                    continue;
                }
                // Each interval is first trimmed to the sequence's content between its leading and
                // trailing gaps, then turned into an inclusive column range shifted back by the
                // layer.
                for (Interval interval : intervals) {
                    interval = trimToSequenceContent(sequence, interval, 0);
                    // Each layer moves the interval left by one sequence offset; for example min
                    // 10 with offset 100 at layer 2 gives start column 10 - 200 = -190.
                    final int startColumn = interval.getMin() - layer * viewer.sequences.getSequenceOffset(sequence);
                    final int endColumn = interval.getMaxExclusive() - 1 - layer * viewer.sequences.getSequenceOffset(sequence);
                    // Clipping to the span can leave start greater than end; paintGridColumns
                    // draws nothing when start exceeds end + 1 and a zero-width mark when start
                    // equals end + 1.
                    final int start = Math.max(sequenceSpan.start, startColumn);
                    final int end = Math.min(sequenceSpan.end, endColumn);
                    // only selected sequences, and only where the selection fill does not apply
                    if (selectionModel.isSequenceSelected(sequence) && !(sequence >= 0 && viewer.preferences.display.showSelectionFill.getValue())) {
                        // Fill happens only for selected sequences, and for a non-negative
                        // sequence index only when the showSelectionFill preference is off.
                        paintGridColumns(viewer, drawParams.graphics, sequence, start, end, viewer.colors.colorScheme.getColor(drawParams));
                    }
                }
            }
        }
    }

    /**
     * Clips the interval to [leading gap length - shift, trailing gap start + shift) when gaps are
     * being shown for a real sequence. Example: leading gaps 5, trailing gaps start at 50, shift
     * 0, interval [2, 60) becomes [5, 50). An interval already inside the content, or a negative
     * sequence index, comes back unchanged.
     */
    private Interval trimToSequenceContent(int sequence, Interval interval, final int shift) {
        if (sequence >= 0 && viewer.metrics.isShowingGaps()) {
            SequenceCharSequence seq = viewer.sequences.getSequence(sequence);
            if (seq.getLeadingGapsLength() - shift > interval.getMin() ||
                    seq.getTrailingGapsStartIndex() + shift < interval.getMaxExclusive())
            {
                int min = Math.max(interval.getMin(), seq.getLeadingGapsLength() - shift);
                int max = Math.min(interval.getMaxExclusive(), seq.getTrailingGapsStartIndex() + shift);
                return new Interval(min, max);
            }
        }
        return interval;
    }

    /**
     * Splits the inclusive range [start, end] at guide block boundaries when guides are on, so
     * each block gets its own rectangle, then paints the remainder. Example with blockSize 10,
     * start 13, end 27: block end 19 is below 27, so 13..19 is painted and start becomes 20; the
     * next block end 29 reaches 27, so the loop stops and 20..27 is painted after it.
     */
    private static void paintGridColumns(SequenceViewerContext viewer, GeneiousGraphics2D g, int sequence, int start, int end, final Color color) {
        if (start > end+1) {
            return;
        }
        if (viewer.preferences.display.showGuides.get()) {
            int nextGridLine;
            // The update sets col to nextGridLine and then increments it, so each pass begins at
            // the first column of the next block, the same value start is moved to.
            for (int col = start; col <= end; col = nextGridLine, col++) {
                // last column of the current block
                nextGridLine = (col - col % viewer.metrics.blockSize) + viewer.metrics.blockSize - 1;
                if (nextGridLine >= end) {
                    break;
                }
                paintGridBlock(viewer, g, sequence, start, nextGridLine, color);
                start = nextGridLine + 1;
            }
        }
        paintGridBlock(viewer, g, sequence, start, end, color);
    }

    /**
     * Builds a cell rectangle from half a residue left of the start column's centre to half a
     * residue right of the end column's centre, lineHeight + 2 pixels high and centred vertically
     * on the start point. Two buffers are passed because both points are read after both lookups.
     */
    private static void paintGridBlock(SequenceViewerContext viewer, GeneiousGraphics2D g, int sequence, int start, int end, Color color) {
        final Point2D topPoint = viewer.canvasLayout.getCanvasPoint(sequence, start, reusablePointA);
        final Point2D bottomPoint = viewer.canvasLayout.getCanvasPoint(sequence, end, reusablePointB);
        final int h = (viewer.metrics.lineHeight +2);
        double resWidth = viewer.metrics.residueWidth / 2.0;
        int x1 = (int) Math.round(topPoint.getX() - resWidth);
        int x2 = (int) Math.round(bottomPoint.getX() + resWidth);
        int y1 = (int) Math.round(topPoint.getY() - (h/2) );
        int y2 = y1 + h - 1;
        boolean drawFill = true;
        // Since y2 is set to y1 + h - 1, this branch runs only when h is below 1.
        if (y2 < y1) {
            // ok, we wrapped, we need to draw a flat line on the end of our start block and start
            // a fresh block on the next line
            fillColoredRect(g, x2, x2, y2 - h + 1, y2, color);
            // reset the coordinates for a new grid cell at the start of the next line
            y2 = y1 + h - 1;
            x2 = x1;
            // The fill is dropped only in that branch and only when the block starts at the
            // viewer's last column.
            if (start == viewer.lastColumn) {
                // we wrapped from the end of the canvas to the start
                drawFill = false;
            }
        }
        // An empty range (start one past end) is drawn as a zero-width mark at the midpoint, e.g.
        // x1 10 and x2 20 give 15.
        if (start == end + 1) {
            // empty range, collapse to the midpoint
            x1 = (int) ((long) x1 + x2) / 2;
            x2 = x1;
        }
        if (drawFill) {
            fillColoredRect(g, x1, x2, y1, y2, color);
        }
    }

    /**
     * Covers x from x1 - 1 through x2 and y from y1 through y2 - 1, since fillRect spans width and
     * height pixels from its origin; x1 10 and x2 20 give origin 9 and width 12.
     */
    private static void fillColoredRect(GeneiousGraphics2D g, int x1, int x2, int y1, int y2, Color color) {
            g.setColor(color);
            g.fillRect(x1 - 1, y1, x2 + 1 - (x1 - 1), y2 - y1);
    }

    /**
     * Same block splitting as paintGridColumns, but start greater than end returns without
     * drawing, so an empty range produces nothing. The two leading int arguments are passed on to
     * paintGuideLines unchanged.
     */
    private static void paintGuideRange(SequenceViewerContext viewer, GeneiousGraphics2D g, int sequence, int seq2, int start, int end) {
        if (start > end) {
            return;
        }
        if (viewer.preferences.display.showGuides.get()) {
            int nextGridLine;
            for (int col = start; col <= end; col = nextGridLine, col++) {
                // last column of the current block
                nextGridLine = (col - col % viewer.metrics.blockSize) + viewer.metrics.blockSize - 1;
                if (nextGridLine >= end) {
                    break;
                }
                paintGuideLines(viewer, g, sequence, seq2, start, nextGridLine);
                start = nextGridLine + 1;
            }
        }
        paintGuideLines(viewer, g, sequence, seq2, start, end);
    }

    private static void paintGuideLines(SequenceViewerContext viewer, GeneiousGraphics2D g, int sequence, int seq2, int start, int end) {
        // In collapsed column mode the range is capped at lastColumn columns, e.g. start 5,
        // lastColumn 10, end 30 gives end 14.
        if (viewer.columns.isCollapsed()) {
            int numColumnsShown = viewer.lastColumn;
            if (end >= start + numColumnsShown) {
                end = start + numColumnsShown - 1;
            }
        }
        // Horizontal edges come from row 0 so every row in the range shares the same x positions.
        final Point2D topPoint = viewer.canvasLayout.getCanvasPoint(0, start, reusablePointA);
        final Point2D bottomPoint = viewer.canvasLayout.getCanvasPoint(0, end, reusablePointB);
        double resWidth = viewer.metrics.residueWidth / 2.0;
        int x1 = (int) Math.round(topPoint.getX() - resWidth);
        int x2 = (int) Math.round(bottomPoint.getX() + resWidth);
        // The value -2 selects a background band across every sequence, from under the site
        // numbers to the bottom of all sequences, instead of outlined edges.
        if (sequence == -2) {
            // highlight whole columns across all sequences
            final int top = (int)viewer.canvasLayout.getCanvasPointAt(0, start, CanvasLayout.CanvasPosition.UNDER_SITE_NUMBERS, reusablePointA).getY();
            final int bottom = (int)viewer.canvasLayout.getCanvasPointAt(0, end, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, reusablePointA).getY();
            g.setColor(ColorScheme.BACKGROUND_COLOR);
            // Edges within 5 pixels of the canvas sides are snapped to them so the band meets the
            // border without a sliver.
            if (x1 <= viewer.metrics.getLeft() + 5) {
                x1 = viewer.metrics.getLeft();
            }
            if (x2 >= viewer.metrics.getRight() - 5) {
                x2 = viewer.metrics.getRight() - 1;
            }
            g.fillRect(x1, top, x2 - x1 + 1, bottom - top + 1);
        } else {
            // y1 starts under the site numbers; each loop pass draws edges down to just above one
            // sequence, then moves y1 below that sequence's own site numbers so those labels are
            // not crossed.
            int y1 = (int) viewer.canvasLayout.getCanvasPointAt(0, start, CanvasLayout.CanvasPosition.UNDER_SITE_NUMBERS, reusablePointA).getY();
            g.setColor(Color.GRAY);
            if (viewer.preferences.lines.showSequenceLines.getValue()) {
                for (int seq=sequence; seq<=seq2; seq++) {
                    int yEnd = (int) viewer.canvasLayout.getCanvasPointAt(seq, start, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, reusablePointA).getY() - 1;
                    // left edge
                    g.drawLine(x1, y1, x1, yEnd);
                    // right edge
                    g.drawLine(x2, y1, x2, yEnd);
                    y1 = (int) viewer.canvasLayout.getCanvasPointAt(seq, start, CanvasLayout.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, reusablePointA).getY();
                }
            }
            // now we finish off the range for the final seq
            int y2 = (int) viewer.canvasLayout.getCanvasPointAt(0, end, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, reusablePointA).getY();
            // left edge
            g.drawLine(x1, y1, x1, y2);
            // right edge
            g.drawLine(x2, y1, x2, y2);

            // now for lines at the ends
            if (viewer.getColumnCount() > 1) {
                int yStart = (int) viewer.canvasLayout.getCanvasPointAt(sequence, start, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, reusablePointA).getY();
                g.setColor(Color.GRAY);
                g.drawLine(x1 - 1 + 1, yStart + 1 - 2, x2, yStart + 1 - 2);
                g.setColor(Color.BLACK);
                g.drawLine(x1 - 1, yStart - 2, x2 - 1, yStart - 2);

                if (viewer.preferences.lines.showSequenceLines.getValue()) {
                    // guide lines for the others
                    for (int seq=sequence; seq<=seq2; seq++) {
                        // Each side segment again stops above a sequence and restarts below its
                        // per-sequence site numbers, matching the plain edges above.
                        int yEnd = (int) viewer.canvasLayout.getCanvasPointAt(seq, start, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, reusablePointA).getY() - 2; // room for cell border
                        g.setColor(Color.GRAY);
                        // left edge
                        g.drawLine(x1, yStart, x1, yEnd);
                        // right edge
                        g.drawLine(x2, yStart, x2, yEnd);
                        g.setColor(Color.BLACK);
                        g.drawLine(x1 - 1, yStart, x1 - 1, yEnd);
                        g.drawLine(x2 - 1, yStart, x2 - 1, yEnd);
                        yStart = (int) viewer.canvasLayout.getCanvasPointAt(seq, start, CanvasLayout.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, reusablePointA).getY();
                    }
                }
                // now for the last one
                int yEnd = (int) viewer.canvasLayout.getCanvasPointAt(seq2, end, CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, reusablePointA).getY();
                g.setColor(Color.GRAY);
                // left edge
                g.drawLine(x1, yStart, x1, yEnd);
                // right edge
                g.drawLine(x2, yStart, x2, yEnd);
                g.setColor(Color.BLACK);
                g.drawLine(x1 - 1, yStart, x1 - 1, yEnd);
                g.drawLine(x2 - 1, yStart, x2 - 1, yEnd);

                g.setColor(Color.GRAY);
                g.drawLine(x1 - 1 + 1, yEnd, x2, yEnd);
                g.setColor(Color.BLACK);
                g.drawLine(x1 - 1, yEnd - 1, x2 - 1, yEnd - 1);
            }
        }
    }

    /**
     * Light and medium are used for the full-height guide line; dark is used for the dotted hover
     * guide's overlay and nub.
     */
    private static final Color LIGHT_GUIDE_COLOR = new Color(220, 220, 220);
    private static final Color MEDIUM_GUIDE_COLOR = new Color(190, 190, 190);
    private static final Color DARK_GUIDE_COLOR = new Color(150, 150, 150);

    /**
     * Negative columns draw nothing. The left edge is drawn half a residue left of col when guides
     * are off or col is before the last column. With guides on, a right edge is added half a
     * residue right of col - 1, but only when col is a multiple of the guide interval or is the
     * last column, and not when col is 0 or below while lastColumn is non-zero; col 20 with
     * interval 10 puts it at column 19.
     */
    private void paintGuideAt(RegionRenderer.DrawParams p, int col, int seqStart, int seqEnd, boolean dot) {
        if (col < 0) {
            return;
        }

        double resWidth = viewer.metrics.residueWidth / 2.0;

        // left side
        if (!viewer.preferences.display.showGuides.get() || col < viewer.lastColumn) {
            paintGuideLine(col, p, dot, seqStart, seqEnd, -resWidth);
        }

        // right side
        if (viewer.preferences.display.showGuides.get() && !(col <= 0 && viewer.lastColumn != 0)) {
            if ((col % viewer.metrics.getGuideInterval() == 0) || col == viewer.lastColumn) {
                paintGuideLine(col - 1, p, dot, seqStart, seqEnd, resWidth);
            }
        }
    }

    /**
     * Draws a full-height line from under the site numbers to the bottom of all sequences, then a
     * darker line over just the seqStart to seqEnd rows, then optionally a three-pixel nub over
     * the residue area of those rows.
     */
    private void paintGuideLine(int col, RegionRenderer.DrawParams p, boolean dot, int seqStart, int seqEnd, double diff) {
        final Point2D location = viewer.canvasLayout.getCanvasPointAt(0, col, CanvasLayout.CanvasPosition.UNDER_SITE_NUMBERS, reusablePointA);
        int tickX = (int) Math.round(location.getX() + diff);
        int labelTop = (int) location.getY();
        int tickY = (int) viewer.canvasLayout.getCanvasPointAt(0, col, CanvasLayout.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, reusablePointA).getY();

        final GeneiousGraphics2D g = p.graphics;
        g.setColor(dot ? LIGHT_GUIDE_COLOR : MEDIUM_GUIDE_COLOR);
        g.drawLine(tickX, labelTop, tickX, tickY);

        g.setColor(dot ? DARK_GUIDE_COLOR : viewer.colors.colorScheme.getColor(p));
        g.drawLine(tickX, (int)viewer.canvasLayout.getCanvasPointAt(seqStart, col, CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, reusablePointA).getY(),
                tickX, (int)viewer.canvasLayout.getCanvasPointAt(seqEnd, col, CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, reusablePointA).getY());

        // nubs
        boolean showCharNub = false;
        // The nub is shown for the dotted hover guide, when gaps are not hidden, or in preview; a
        // dotted guide keeps the dark colour, others use the scheme colour.
        if (dot || !viewer.settings.isHideGaps() || p.isPreview) {
            showCharNub = true;
        }

        if (showCharNub) {
            if (!dot) {
                g.setColor(viewer.colors.colorScheme.getColor(p));
            }

            int y1 = (int) viewer.canvasLayout.getCanvasPointAt(seqStart, col, CanvasLayout.CanvasPosition.ABOVE_RESIDUES, reusablePointA).getY();
            g.fillRect(tickX - 1, y1, 3, (int) viewer.canvasLayout.getCanvasPointAt(seqEnd, col, CanvasLayout.CanvasPosition.BELOW_RESIDUES, reusablePointA).getY() - y1 + 1);
        }
    }

    /**
     * Shared by every instance; passed as the point argument of the canvasLayout lookups in this
     * class, except paintDashedBox, which passes null.
     */
    private static Point2D.Double reusablePointA = new Point2D.Double();
    private static Point2D.Double reusablePointB = new Point2D.Double();

    /**
     * Guides are painted only for the TOP, ALL and MAIN regions, but the cursor marker, overlay
     * and dashed box are considered in every region; the dashed box is painted last, so it appears
     * on top.
     */
    void paintSelectionAndCursor(RegionRenderer.DrawParams p) {
        boolean showCursor = p.region == RegionRenderer.DrawParams.Region.TOP || p.region == RegionRenderer.DrawParams.Region.ALL || p.region == RegionRenderer.DrawParams.Region.MAIN;
        if (showCursor) {
            int cursorCol = viewer.selectionModel.getCursorColumn();
            int cursorRow = viewer.selectionModel.getCursorRow();
            // dot guide line
            if (p.paintSelection && !p.isHidden && cursorCol >= 0 && cursorRow != -2 && viewer.mouseHandler.isHovering()) {
                paintGuideAt(p, cursorCol, cursorRow, cursorRow, true);
            }

            // guide lines for the selected regions
            if (p.paintSelection && !viewer.selectionModel.hasSelection()) {
                for (SelectedRegion s : viewer.selectionModel.getSelectedRegions().getRegions()) {
                    paintGuideAt(p, s.getRows().getMin(), s.getColumns().getMin(), s.getColumns().getMaxExclusive() - 1, false);
                }
            }

        }

        // cursor
        if (!p.isHidden &&
                viewer.mouseHandler.isHovering() && viewer.cursor.isVisible()) {
            // The marker is drawn at the mouse location in whichever of the three cursor modes is
            // active.
            java.awt.Point loc = viewer.mouseHandler.getMouseLocation(true);
            final SequenceViewerGeneiousGraphicsImplementation g = p.graphics;
            if (viewer.cursor.isFillMarkerMode()) {
                g.fillMarker(loc.x, loc.y);
            } else if (viewer.cursor.isDotMode()) {
                g.drawDot(loc.x, loc.y);
            } else if (viewer.cursor.isMarkerMode()) {
                g.drawMarker(loc.x, loc.y);
            } else {
                assert false : "can i has cursor?";
            }
        }

        viewer.overlayPainter.paint(p.overlay);

        paintDashedBox(p);
    }

    /**
     * One-pixel stroke with 3-pixel dashes and 2-pixel gaps.
     */
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{3.0f, 2.0f}, 0.0f);

    /**
     * Outlines the range being dragged, from the top of the drag row at the start column to its
     * bottom at the offset column, only when the drag target is a range selection.
     */
    private void paintDashedBox(RegionRenderer.DrawParams p) {
        SequenceViewerMouseHandler.ClickTarget target = viewer.mouseHandler.findDragTarget(false);
        if (target != null && target.isRangeSelection()) {
            final SequenceViewerGeneiousGraphicsImplementation g = p.graphics;
            g.setColor(Color.BLACK);
            // save the antialiasing so we don't hose other drawing
            boolean antialiasing = GraphicsHints.isAntialiasing(g);
            // Antialiasing is turned on only for the dashed outline and restored afterwards, so
            // later drawing on the same graphics keeps its earlier setting.
            GraphicsHints.setAntialiasing(g, true);
            g.setStroke(DASHED_STROKE);
            Point2D topEnd = viewer.canvasLayout.getCanvasPointAt(target.getLocation(), target.getStart(), CanvasLayout.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D bottomEnd = viewer.canvasLayout.getCanvasPointAt(target.getLocation(), target.getOffset(), CanvasLayout.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
            int x1 = (int)topEnd.getX();
            int x2 = (int)bottomEnd.getX();
            int y1 = (int)topEnd.getY();
            int y2 = (int)bottomEnd.getY();
            // min and abs keep the height non-negative when the bottom point lies above the top
            // one.
            g.drawRect(x1, Math.min(y1, y2), x2 - x1, Math.abs(y2 - y1));
            GraphicsHints.setAntialiasing(g, antialiasing);
        }
    }

    /**
     * Draws guide edges around each selected region in each visible column range, for layer 0 and
     * up to three copies shifted by the sequence span. Needs selection painting on and an existing
     * selection.
     */
    void paintRegionHighlights(List<VisibleRanges.ColumnRange> columns, RegionRenderer.DrawParams p, SelectionModel selectionModel, List<Rectangle> clipRects) {
        if (!p.paintSelection) {
            return;
        }

        if (!selectionModel.hasSelection()) {
            return;
        }

        // Used as the per-layer shift of each region's row interval.
        int alignHack = viewer.getSequenceSpan();

        List<SelectedRegion> selections = viewer.selectionModel.getState().getRegions();
        // if we have a gappy view and are showing the gaps, we need to look at the projected columns instead of the model ones
        // as it is entirely possible that the user has selected distinct intervals, but contiguous columns in the gappy view.  In this case we want the whole set to be highlighted
        if (viewer.metrics.isShowingGaps()) {
            selections = collectSelectedColumnRegions();
        }

        for (int layer = 0; layer <= 3; layer++) {
            // Shifted copies are skipped while resizing, when the first selected sequence is not
            // visible, or when columns are collapsed.
            if (layer > 0 && (viewer.isResizing() || (!viewer.isSequenceVisible(selectionModel.getSelectionRange().getMin())) || viewer.columns.isCollapsed())) {
                continue;
            }
            for (VisibleRanges.ColumnRange r : columns) {
                for (SelectedRegion s : selections) {
                    Interval seqInterval = s.getRows();
                    Interval colInterval = s.getColumns();
                    // skip single-column selections that are already highlighted
                    if (colInterval.getLength() == 1 && viewer.colors.isRegionHighlighted(colInterval.getMin(), clipRects, r.start, r.end, null)) {
                        continue;
                    }

                    // Example: rows [3, 6) with a span of 50 at layer 1 give start -47 and end
                    // -45.
                    int start = seqInterval.getMin() - layer * alignHack;
                    int end = seqInterval.getMaxExclusive() - 1 - layer * alignHack;
                    int startC;
                    int endC;
                    // in a collapsed mode we don't overnormalize
                    if (viewer.columns.isCollapsed()) {
                        startC = start;
                        endC = end;
                    } else {
                        startC = Math.max(r.start, start);
                        endC = Math.min(r.end, end);
                    }

                    if (startC <= endC) {
                        int col1 = colInterval.getMin();
                        int col2 = colInterval.getMaxExclusive() - 1;
                        // When gaps are shown and the display order of the two end columns is
                        // reversed, the ends are swapped so they follow display order.
                        if (viewer.metrics.isShowingGaps() && viewer.columnMap.toDisplayColumn(col1) > viewer.columnMap.toDisplayColumn(col2)) {
                            col1 = colInterval.getMaxExclusive() - 1;
                            col2 = colInterval.getMin();
                        }
                        paintGuideRange(viewer, p.graphics, col1, col2, startC, endC);
                    }
                }
            }
        }
    }

    /**
     * Paints a background band across every sequence for each selected column interval that
     * overlaps a visible range.
     */
    void paintClippedHighlights(List<VisibleRanges.ColumnRange> columns, RegionRenderer.DrawParams p, SelectionModel selectionModel) {
        if (!p.paintSelection) {
            return;
        }

        if (!selectionModel.hasSelection()) {
            return;
        }

        for (VisibleRanges.ColumnRange r : columns) {
            int start = r.start;
            int end = r.end;

            // go through the columns and highlight anything we should
            for (Interval i : selectionModel.getState().getColumnIntervals(viewer.isSequenceVisible(0), viewer.getSequenceSpan())) {
                // find the intervals that overlap our range
                if (i.getMin() <= end && i.getMaxInclusive() >= start) {
                    // The interval is passed to clipToRange with bounds one column outside each
                    // end of the visible range before painting.
                    i = i.clipToRange(start - 1, end + 1);
                    // Passing -2 as both leading arguments picks the whole-column background
                    // branch of paintGuideLines.
                    paintGuideRange(viewer, p.graphics, -2, -2, i.getMin(), i.getMaxInclusive());
                }
            }
        }
    }

    /**
     * Map the selected regions to just the visible columns.  If the selection is contiguous
     * in the view then regions with the same row set will be collapsed into a single column interval.
     */
    private List<SelectedRegion> collectSelectedColumnRegions() {
        // Keyed by row interval, so regions that share the same rows end up as one entry whose
        // display-column interval covers them all.
        Map<Interval, Interval> rowToColumns = new HashMap<Interval, Interval>();
        SequenceViewerSelectionState state = viewer.selectionModel.getState();

        // A single selected interval is stored as it is under its key, skipping the per-column
        // mapping.
        Interval singleInterval = state.getSingleInterval();
        if (singleInterval != null) {
            rowToColumns.put(state.getSingleKey(), singleInterval);
        } else {
            for (SelectedRegion s : state.getRegions()) {
                final Interval rowInterval = s.getRows();
                final Interval colInterval = s.getColumns();

                // A region starting at column 0 or below and ending at the column count is stored
                // as ending at the column map's count, without column-by-column mapping.
                if (colInterval.getMin() <= 0 && colInterval.getMaxExclusive() == viewer.getColumnCount()) {
                    // ok, its a whole interval, no need to mess around
                    rowToColumns.put(rowInterval, new Interval(colInterval.getMin(), viewer.columnMap.getCount()));
                } else {
                    // look at all of the selected columns (in visible space)
                    // and collapse intervals that overlap or directly, contiguously abut
                    for (Integer modelCol : colInterval) {
                        // Each model column is mapped to a display column and the entry grows to
                        // the bounding span; model columns 4, 5 and 7 shown at 2, 3 and 6 give [2,
                        // 3), then [2, 4), then [2, 7).
                        final int displayCol = viewer.columnMap.toDisplayColumn(modelCol);
                        Interval currentCols = rowToColumns.get(rowInterval);
                        if (currentCols != null) {
                            if (!currentCols.contains(displayCol)) {
                                currentCols = new Interval(Math.min(displayCol, currentCols.getMin()), Math.max(displayCol + 1, currentCols.getMaxExclusive()));
                            }
                        } else {
                            currentCols = new Interval(displayCol);
                        }
                        rowToColumns.put(rowInterval, currentCols);
                    }
                }
            }
        }

        // map the columns back to model space; the mapped ends may be reversed
        List<SelectedRegion> regions = new ArrayList<SelectedRegion>();
        // Both ends map back to alignment columns in either order, so min and max restore the
        // order and + 1 makes the end exclusive; if 2 and 6 map to 9 and 4, the region gets
        // columns [4, 10). The list follows HashMap iteration order.
        for (Map.Entry<Interval, Interval> rowToCol : rowToColumns.entrySet()) {
            Interval colInterval = rowToCol.getValue();
            int start = viewer.columnMap.toAlignmentColumn(colInterval.getMin());
            int end = viewer.columnMap.toAlignmentColumn(colInterval.getMaxInclusive());
            regions.add(new SelectedRegion(new Interval(Math.min(start, end), Math.max(start, end) + 1), rowToCol.getKey()));
        }

        return regions;
    }
}
