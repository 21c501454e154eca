/*
 * Paints selection graphics on the sequence canvas: filled selection bands on rows, column spans
 * selected in range mode, caret and region site lines, custom cursors and the dashed hover box.
 * Each paint entry point reads the selection from the context's cursor mover and clips it to the
 * paint ranges or spans it is given. It trims cap-gap columns from both ends, splits the range at
 * column block boundaries when column grouping is on, and turns columns into pixels through
 * context.locations. The static helpers read the style from the renderer held by ctx.painter, not
 * from their caller. Every location lookup is handed one of the static scratch points, and each
 * result is read before that same point is passed to another lookup.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.CanvasMouseState;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.graphics.GraphicsStateUtil;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.selection.CursorMover;
import com.nordedex.plugins.sequenceviewer.selection.IntervalIndex;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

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
 * Holds only the viewer context and a render style. Most drawing helpers are static and take the
 * context as a parameter, so they work through whatever renderer and style the context's painter
 * holds.
 */
public class SequenceCanvasSelectionRenderer {
    /**
     * Source of layout, locations, preferences, zoom, row mapping and selection state, read on
     * every paint call.
     */
    private SequenceViewerContext context;
    /**
     * Chosen through setRenderStyle. The static helpers read it as
     * ctx.painter.selectionRenderer.renderStyle, so it only takes effect for the instance that the
     * painter holds.
     */
    private RenderStyle renderStyle = RenderStyle.STANDARD;

    public SequenceCanvasSelectionRenderer(SequenceViewerContext manager) {
        this.context = manager;
    }

    /**
     * For each paint range, looks up the row's selected intervals that fall inside the visible
     * columns, maps them to display spans and clamps them to the range before filling. The
     * intervals come from context.cursorMover, while range mode and row paintability come from the
     * cursorMover argument. Up to four passes run; passes after the first are made only for
     * circular rows and shift by whole sequence lengths. Example: a sequence of length 100 with a
     * selection [105,116) and a paint range of columns 10..20 is found on pass 1 and filled over
     * columns 10..15.
     */
    void paintSelectionRanges(List<RenderedRegions.PaintRange> paintRanges, SequenceViewerPainter.PaintParameters pp, CursorMover cursorMover) {
        if(!pp.paintSelection) {
            return;
        }
        // In overview mode ranges are only painted in range mode, while dragging or when outlines are forced
        boolean compositeRangePossible = !context.displayState.isOverview() || pp.forceSelectionOutlines || cursorMover.isRangeMode() || context.mouseState.isDragging();
        if (!compositeRangePossible) {
            return;
        }

        SequenceViewerSelectionState selectionState = context.cursorMover.getSelectionState();

        // Pass 0 paints unshifted selections. Passes 1 to 3 catch selections on circular rows
        // whose coordinates run past the sequence end by one to three lengths.
        for (int offsetDirection = 0; offsetDirection <= 3; offsetDirection++) {
            for (RenderedRegions.PaintRange paintRange : paintRanges) {
                // Non-circular rows get only the unshifted pass.
                if (!context.isCircularRow(paintRange.row) && offsetDirection > 0) {
                    continue;
                }
                // The row's selection depends on the wrap length, so it is fetched per row and not
                // once per paint.
                IntervalIndex index = selectionState.getRowSelection(paintRange.row, context.getWrapLength());

                if(index.isEmpty()) {
                    continue;
                }
                // skip very many selection ranges when zoomed out below one pixel per residue
                if(index.size() > 1000 && context.layout.residueWidth < 1) {
                    continue;
                }

                // Zero on pass 0, otherwise a multiple of this row's sequence length, so rows of
                // different lengths shift by different amounts.
                final int increment = offsetDirection * context.sequences.getSequenceLength(paintRange.row);
                // The query is widened by two columns on each side. Anything this lets in beyond
                // the range is removed again by the clamp to startColumn and endColumn below.
                List<Interval> intervals = index.findIntersecting(new Interval(paintRange.startColumn + increment - 2, paintRange.endColumn + increment + 2));

                for (Interval selectedSpan : intervals) {
                    // Passing 0 gaps means an ungapped layout clips the selection to the
                    // sequence's bases only. Gapped layouts get the interval back unchanged.
                    for (Interval displaySpan : getSequenceIntervals(paintRange.row, selectedSpan, 0)) {
                        // Converts the exclusive end to an inclusive column and shifts both ends
                        // back into display coordinates. Example: span [105,116) with increment
                        // 100 gives columns 5..15.
                        int displayMin = displaySpan.getMin() - increment;
                        int displayMax = displaySpan.getMaxExclusive() - 1 - increment;
                        int minColumn = Math.max(paintRange.startColumn, displayMin);
                        int maxColumn = Math.min(paintRange.endColumn, displayMax);
                        // The span lies entirely outside this paint range.
                        if (minColumn > maxColumn) {
                            continue;
                        }
                        // Rows below zero are filled without checking the show-selection
                        // preference. Every row must still pass the cursor mover's paintability
                        // check.
                        if(cursorMover.isRowPaintable(paintRange.row) && (paintRange.row < 0 || context.preferences.sequencePreferences.isSelectionShown())) {
                            fillSelectionRange(context, pp.graphics, paintRange.row, minColumn, maxColumn, context.painter.colors.alphaBlendedSelectionColor(pp));
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a selection interval to the columns it covers on a row in an ungapped layout. Negative
     * rows and gapped layouts return it unchanged. Otherwise it is clipped to the span between the
     * leading gaps and the start of the trailing gaps, widened by numberOfGapsAdded. Example:
     * leading gaps 3, trailing gaps from 50, selection [0,10) gives [3,10).
     */
    private List<Interval> getSequenceIntervals(int displayRow, Interval selectionInterval, int numberOfGapsAdded) {
        if (displayRow < 0 || !context.layout.isUngapped()) {
            return Collections.singletonList(selectionInterval);
        }
        SequenceCharSequence sequence = context.sequences.getSequence(displayRow);
        // base coordinates
        int leadingGapsLength = sequence.getLeadingGapsLength();
        // In a wrapped layout, consensus rows are not clipped at their leading gaps.
        if(context.getWrapLength() > 0 && context.rowTypes.isConsensusRow(displayRow)) {
            leadingGapsLength = 0;
        }
        int trailingGapsStart = sequence.getTrailingGapsStartIndex();
        Interval interval1;
        // When the selection already lies inside the base span it is returned as is, without
        // allocating a new interval.
        if(leadingGapsLength - numberOfGapsAdded <= selectionInterval.getMin() && trailingGapsStart + numberOfGapsAdded >= selectionInterval.getMaxExclusive()) {
            interval1 = selectionInterval;
        } else {
            int minBase = Math.max(selectionInterval.getMin(), leadingGapsLength - numberOfGapsAdded);
            int maxBase = Math.min(selectionInterval.getMaxExclusive(), trailingGapsStart + numberOfGapsAdded);
            // When there is no overlap the result becomes an empty interval, not a reversed one.
            // Example: leading gaps 5 and selection [0,2) give [5,5).
            if(maxBase < minBase) {
                maxBase = minBase;
            }
            interval1 = new Interval(minBase, maxBase);
        }
        // A second interval is returned, clipped to the base span moved back by the wrap length.
        // Example: wrap 40, leading gaps 3, trailing gaps from 50, selection [0,10): min is max(0,
        // -37) = 0 and max is min(10, 10) = 10, giving [0,10).
        if(context.getWrapLength() > 0 && trailingGapsStart > context.getWrapLength()) {
            // the sequence continues past the wrap length, so the selection also shows shifted back by it
            int minBase = Math.max(selectionInterval.getMin(), leadingGapsLength - numberOfGapsAdded - context.getWrapLength());
            int maxBase = Math.min(selectionInterval.getMaxExclusive(), trailingGapsStart - context.getWrapLength() + numberOfGapsAdded);
            if(maxBase < minBase) {
                maxBase = minBase;
            }
            Interval interval2 = new Interval(minBase, maxBase);
            return Arrays.asList(interval1, interval2);
        } else {
            return Collections.singletonList(interval1);
        }
    }

    /**
     * A range one column shorter than empty (min equal to max + 1) is still passed on, and
     * fillSelectionColumn draws it as a thin marker. With column grouping on, the range is cut so
     * each piece stays inside one block of blockSize columns. Example: blockSize 10 and columns
     * 7..23 are filled as 7..9, then 10..19, then 20..23.
     */
    private static void fillSelectionRange(SequenceViewerContext ctx, GeneiousGraphics2D g2, int displayRow, final int minColumnIncluding, final int maxColumnIncluding, Color selectionColor) {
        if(minColumnIncluding > maxColumnIncluding + 1) return;

        int startColumn = minColumnIncluding;
        if(ctx.preferences.layoutPreferences.groupColumns.get()) { // split the range at column block boundaries
            int columnEndInclusive;
            for (int columnNumber = startColumn; columnNumber <= maxColumnIncluding; columnNumber = columnEndInclusive + 1) {
                final int step = ctx.layout.blockSize;
                // Last column of the block that contains columnNumber. Example: column 13 with
                // step 10 gives 13 - 3 + 9 = 19.
                columnEndInclusive = columnNumber - (columnNumber % step) + step - 1;
                if (columnEndInclusive >= maxColumnIncluding) {
                    break;
                }
                fillSelectionColumn(ctx, g2, displayRow, startColumn, columnEndInclusive, selectionColor);
                startColumn = columnEndInclusive + 1;
            }
        }
        // Fills the last piece, or the whole range when grouping is off.
        fillSelectionColumn(ctx, g2, displayRow, startColumn, maxColumnIncluding, selectionColor);
    }

    /**
     * Cap-gap columns are trimmed at the right end first, and the left scan is then bounded by the
     * new right end. The band runs from half a residue left of the first column's centre to half a
     * residue right of the last column's centre. Its height is residueHeight + 2, centred on the
     * residue's y.
     */
    private static void fillSelectionColumn(SequenceViewerContext ctx, GeneiousGraphics2D g2, int displayRow, int minColumnIncluding, int maxColumnIncluding, Color selectionColor) {

        // handle a selection on the cap gap on the right
        maxColumnIncluding = scanBackward(ctx, minColumnIncluding, maxColumnIncluding);


        // handle a selection on the cap gap on the left
        minColumnIncluding = scanForward(ctx, minColumnIncluding, maxColumnIncluding);


        Point2D a = ctx.locations.getResiduePoint(displayRow, minColumnIncluding, scratchA);
        Point2D b  = ctx.locations.getResiduePoint(displayRow, maxColumnIncluding, scratchB);

        boolean paintTop = true;
        final RenderStyle renderStyle = ctx.painter.selectionRenderer.renderStyle;
        // Example: residueHeight 14 gives a 16-pixel band whose top is at the residue's y minus 8.
        int selectionSiteHeight = ctx.layout.residueHeight+2;
        double width = ctx.layout.residueWidth / 2;
        int left = (int) Math.round(a.getX() - width);
        int right = (int) Math.round(b.getX() + width);

        int leftTop = (int) Math.round(a.getY() - selectionSiteHeight / 2);
        int leftBottom = leftTop + selectionSiteHeight;
        if(leftBottom < leftTop) {
            fillSelectionRect(g2, right, right, leftBottom - selectionSiteHeight + 1, leftBottom, selectionColor, renderStyle);
            leftBottom = leftTop + selectionSiteHeight;
            right = left;
            paintTop = minColumnIncluding != ctx.columnCount;
        }
        // True when trimming or the caller left min one past max. The band then collapses to the
        // midpoint of its two edges. Example: left 100 and right 110 give x 105, which
        // fillSelectionRect draws two pixels wide.
        boolean sameColumn = minColumnIncluding == maxColumnIncluding + 1;
        if(sameColumn) {
            left = right = (int) ((long)left + right)/2;
        }

        if (paintTop) {
            fillSelectionRect(g2, left, right, leftTop, leftBottom, selectionColor, renderStyle);
        }
    }

    /**
     * Moves min right past cap-gap columns while min does not exceed max. If every column is a cap
     * gap the result is max + 1. Example: min 5, max 7, all cap gaps returns 8.
     */
    private static int scanForward(SequenceViewerContext ctx, int min, int max) {
        while (max >= min) {
            if (ctx.capGaps.isCapGap(min)) {
                min++;
            } else {
                break;
            }
        }
        return min;
    }

    /**
     * Moves max left past cap-gap columns while max is not below min. If every column is a cap gap
     * the result is min - 1, which callers treat as an empty range.
     */
    private static int scanBackward(SequenceViewerContext ctx, int min, int max) {
        while (max >= min) {
            if (ctx.capGaps.isCapGap(max)) {
                max--;
            } else {
                break;
            }
        }
        return max;
    }

    /**
     * Fills the pixels from left - 1 through right, so the width is right - left + 2. Example:
     * left 10 and right 20 give x 9 and width 12. The cloning-fragment style first paints a band
     * 20 pixels taller above and below in its override colour, then the selection colour over the
     * core band. The graphics are left set to the selection colour afterwards.
     */
    private static void fillSelectionRect(GeneiousGraphics2D g2, int left, int right, int leftTop, int leftBottom, Color selectionColor, RenderStyle renderStyle) {
        g2.setColor(renderStyle.getSelectionBackgroundColorOverride().orElse(selectionColor));
        int x = left - 1;
        int y = leftTop;
        int width = right + 1 - x;
        int height = leftBottom - leftTop;
        switch (renderStyle) {
            case STANDARD:
                g2.fillRect(x, y, width, height);
                break;
            case CLONING_FRAGMENT:
                g2.fillRect(x, y - 20, width, height + 40);
                g2.setColor(selectionColor);
                g2.fillRect(x, y, width, height);
                break;
        }
        g2.setColor(selectionColor);
    }

    /**
     * Fills a selected column range, split at column block boundaries when that preference is on.
     * @param highlightedAnnotation The annotation whose shape is cut out of the fill, or null
     */
    private static void fillAnnotatedRange(SequenceViewerContext ctx, GeneiousGraphics2D g2, int actualDisplayRow, int rowOfMouseOver, int minColumnIncluding, int maxColumnIncluding,
                                    SequenceAnnotationWrapper highlightedAnnotation)
    {
        // Unlike fillSelectionRange, an empty range (min greater than max) draws nothing here.
        // Block splitting works the same way, but reuses minColumnIncluding as the running start
        // of each piece.
        if(minColumnIncluding > maxColumnIncluding) return;

        if(ctx.preferences.layoutPreferences.groupColumns.get()) { // split the range at column block boundaries
            int columnEndInclusive;
            for(int columnNumber = minColumnIncluding; columnNumber <= maxColumnIncluding; columnNumber = columnEndInclusive + 1) {
                final int step = ctx.layout.blockSize;
                columnEndInclusive = columnNumber - (columnNumber % step) + step - 1;
                if (columnEndInclusive >= maxColumnIncluding) {
                    break;
                }
                fillAnnotatedColumn(ctx, g2, actualDisplayRow, rowOfMouseOver, minColumnIncluding, columnEndInclusive, highlightedAnnotation);
                minColumnIncluding = columnEndInclusive + 1;
            }
        }

        fillAnnotatedColumn(ctx, g2, actualDisplayRow, rowOfMouseOver, minColumnIncluding, maxColumnIncluding, highlightedAnnotation);

    }

    /**
     * actualDisplayRow of -2 marks an annotation column span: a full-height fill, optionally with
     * an annotation cut out. Any other value is the first selected row and rowOfMouseOver the
     * last. In that case column borders are drawn, plus a two-tone frame around the rows when
     * there is more than one row. Column x positions come from row 0 because only the column
     * matters for x.
     */
    private static void fillAnnotatedColumn(SequenceViewerContext ctx, GeneiousGraphics2D g2, int actualDisplayRow, int rowOfMouseOver, int minColumnIncluding, int maxColumnIncluding,
                                           SequenceAnnotationWrapper highlightedAnnotation) {

        // handle a selection on the cap gap on the right
        maxColumnIncluding = scanBackward(ctx, minColumnIncluding, maxColumnIncluding);


        minColumnIncluding = scanForward(ctx, minColumnIncluding, maxColumnIncluding);

        // When fully zoomed in, the range is capped at columnCount columns. Example: min 10,
        // columnCount 50 and max 80 give max 59.
        if(ctx.zoom.isFullyZoomedIn())
        {
            // Limit the range to the column count when fully zoomed in
            if(maxColumnIncluding >= minColumnIncluding + ctx.columnCount)
            {
                maxColumnIncluding = minColumnIncluding + ctx.columnCount - 1;
            }
        }

        Point2D a = ctx.locations.getResiduePoint(0, minColumnIncluding, scratchA);
        Point2D b  = ctx.locations.getResiduePoint(0, maxColumnIncluding, scratchB);

        final RenderStyle renderStyle = ctx.painter.selectionRenderer.renderStyle;

        double width = ctx.layout.residueWidth / 2;
        int left = (int)Math.round(a.getX() - width);
        int right = (int)Math.round(b.getX() + width);

        if(actualDisplayRow == -2) {
            // Both values are read out of scratchA right away, because the next lookup reuses the
            // same point.
            int top = (int)ctx.locations.getPosition(0, minColumnIncluding, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, scratchA).getY();
            int bottom = (int)ctx.locations.getPosition(0, maxColumnIncluding, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchA).getY();
            // The names hold y values: contigWidth is the bottom y and contigHeight the top y. The
            // fill height covers both rows inclusively.
            int contigWidth = bottom;
            int contigHeight = top;
            int selectionFillWidth = right - left - 1;
            int selectionFillHeight = contigWidth - contigHeight + 1;
            g2.setColor(SequenceCanvasColors.ANNOTATION_SELECTION_COLOR);
            // Snap to the canvas edges when within a few pixels of them
            if(left <= ctx.layout.getLeftEdge() + 5) {
                left = ctx.layout.getLeftEdge();
            }
            if(right >= ctx.layout.getRightEdge() - 6) {
                right = ctx.layout.getRightEdge();
            }
            // Recomputed after snapping. The rectangle starts at left + 1, so it lies strictly
            // between the two edge x values. Example: left 10 and right 30 fill x 11 through 29.
            selectionFillWidth =  right - left - 1;
            Rectangle selectionRect = new Rectangle(left + 1, contigHeight, selectionFillWidth, selectionFillHeight);
            if (highlightedAnnotation != null) {
                // The annotation's own box is cut out of the rectangle before filling.
                fillAnnotationShape(highlightedAnnotation, ctx, g2, selectionRect, minColumnIncluding, maxColumnIncluding, width);
            } else {
                g2.fillRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);
            }
        }
        else {

            // The vertical borders start just below the site numbers at the top.
            int row = (int)ctx.locations.getPosition(0, minColumnIncluding, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, scratchA).getY();

            g2.setColor(Color.GRAY);

            // Draw brightened outlines for the selection everywhere
            boolean sequencesOnTop = actualDisplayRow + 1000 > rowOfMouseOver;
            if(sequencesOnTop) {
                // For each row in the range that shows its own site numbers, the left and right
                // borders are drawn down to just above that row. They then restart below its site
                // numbers, so the borders skip each per-sequence number strip.
                for(int displayRow = actualDisplayRow; displayRow <= rowOfMouseOver; displayRow++) {
                    if(ctx.preferences.rowPreferences.showsSiteNumbers(displayRow)) {
                        int bot = (int)ctx.locations.getPosition(displayRow, minColumnIncluding, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchA).getY() - 1;
                        g2.drawLine(left, row, left, bot);

                        g2.drawLine(right, row, right, bot);
                        row = (int)ctx.locations.getPosition(displayRow, minColumnIncluding, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchA).getY();
                    }
                }
            }

            // Draw Selection line on this sequence.  This is drawn thicker on some styles like fragmentation.
            int bot = (int)ctx.locations.getPosition(0, maxColumnIncluding, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchA).getY();
            drawSelectionLines(g2, left, row, right, bot, renderStyle);

            // The frame uses a gray line and a black line offset by one pixel, giving a shadowed
            // look. It runs along the top of the first row, down both sides (again skipping
            // per-row site numbers) and across the bottom of the last row.
            if(ctx.getRowCount() > 1)
            {
                // Draw brightened and shadowed outlines around the selected rows.
                row = (int)ctx.locations.getPosition(actualDisplayRow, minColumnIncluding, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchA).getY();

                // Shadowed
                row += 1;
                g2.setColor(Color.GRAY);
                g2.drawLine(left, row - 1, right, row - 1);

                g2.setColor(Color.BLACK);
                g2.drawLine(left - 1, row - 2, right - 1, row - 2);


                if(sequencesOnTop) {
                    for(int displayRow = actualDisplayRow; displayRow <= rowOfMouseOver; displayRow++) {
                        if(ctx.preferences.rowPreferences.showsSiteNumbers(displayRow)) {
                            int sequenceBottom = (int)ctx.locations.getPosition(displayRow, minColumnIncluding, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchA).getY() - 2;

                            // Shadowed
                            g2.setColor(Color.GRAY);
                            g2.drawLine(left, row, left, sequenceBottom);

                            // Drawn Border
                            g2.drawLine(right, row, right, sequenceBottom);

                            // Shadowed
                            g2.setColor(Color.BLACK);
                            g2.drawLine(left - 1, row, left - 1, sequenceBottom);

                            // Drawn Border
                            g2.drawLine(right - 1, row, right - 1, sequenceBottom);
                            row = (int)ctx.locations.getPosition(displayRow, minColumnIncluding, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, scratchA).getY();
                        }
                    }
                }
                // Shadowed
                bot = (int)ctx.locations.getPosition(rowOfMouseOver, maxColumnIncluding, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchA).getY();
                // For a consensus last row, the bottom edge is raised by one row gap.
                if(ctx.rowTypes.isConsensusRow(rowOfMouseOver)) {
                    bot -= ctx.layout.getRowGap();
                }

                g2.setColor(Color.GRAY);
                g2.drawLine(left, row, left, bot);

                // Drawn Border
                g2.drawLine(right, row, right, bot);

                // Shadowed
                g2.setColor(Color.BLACK);
                g2.drawLine(left - 1, row, left - 1, bot);

                // Drawn Border
                g2.drawLine(right - 1, row, right - 1, bot);

                // Shadowed
                g2.setColor(Color.GRAY);
                g2.drawLine(left, bot, right, bot);

                // Drawn Border
                g2.setColor(Color.BLACK);
                g2.drawLine(left - 1, bot - 1, right - 1, bot - 1);
            }
        }
    }

    private static void drawSelectionLines(GeneiousGraphics2D g2, int left, int leftTop, int right, int bot,
                                           RenderStyle renderStyle) {
        Stroke prevStroke = g2.getStroke();
        Color prevColor = g2.getColor();
        renderStyle.getSelectionBackgroundColorOverride().ifPresent(color -> g2.setColor(color));
        renderStyle.getStrokeOverride().ifPresent(o -> g2.setStroke(o));
        switch (renderStyle) {
            case STANDARD:
                g2.drawLine(left, leftTop, left, bot);
                g2.drawLine(right, leftTop, right, bot);
                break;
            case CLONING_FRAGMENT:
                g2.drawLine(left, leftTop - 5, left, bot + 10);
                g2.drawLine(right, leftTop - 5, right, bot + 10);
                break;
        }
        g2.setColor(prevColor);
        g2.setStroke(prevStroke);
    }

    /**
     * The annotation's pixel box for its first highlight interval, clipped to the column range, is
     * cut out of the fill rectangle. Vertically the box is padded by half the style height, plus
     * label room on the side the annotation sits: above when the annotation's y is above the
     * residue's y. The remaining area is then filled polygon by polygon.
     */
    private static void fillAnnotationShape(SequenceAnnotationWrapper annotation, SequenceViewerContext ctx, GeneiousGraphics2D g2, Rectangle fillShape, int minColumnIncluding, int maxColumnIncluding, double selectionWidth) {

        List<Area> shapes = Collections.singletonList(new Area(fillShape));

        // Cut the area of the annotation itself out of the fill
        SequenceAnnotationInterval minInterval = annotation.getHighlightInterval(0);
        if(minInterval != null) {
            Interval mininumAnnotationInterval = minInterval.asInterval();
            int firstColumn = Math.max(mininumAnnotationInterval.getMin(), minColumnIncluding);
            int lastColumn = Math.min(mininumAnnotationInterval.getMaxInclusive(), maxColumnIncluding);

            // The clipped annotation interval is empty, so the rectangle is filled uncut.
            if(firstColumn <= lastColumn) {
                Point2D topPoint = ctx.locations.getResiduePoint(annotation.getSequenceIndex(), firstColumn, scratchC);
                Point2D topRightPoint = ctx.locations.getAnnotationPosition(annotation.getSequenceIndex(), firstColumn, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotation.getTrack(), scratchD);
                Point2D botLeftPoint = ctx.locations.getAnnotationPosition(annotation.getSequenceIndex(), lastColumn, SequenceViewerLocations.CanvasPosition.ANNOTATION, annotation.getTrack(), scratchE);

                boolean enoughZoomforThresholding = ctx.preferences.zoomPreferences.getThreshold().isReached();

                double requiredSpaceAround = annotation.getStyle().getHeight(enoughZoomforThresholding, ctx.layout.getRowHeight(),
                        ctx.layout.residueWidth, ctx.layout.getOrientation(), annotation.getInterval(0), ctx.preferences.annotationPreferences.minimumHeight.get()) / 2.0;

                boolean drawUp = topPoint.getY() > topRightPoint.getY();


                int extraHeight = (ctx.layout.hasAnnotationLabels()) ? 5 + (annotation.isLabelShown() ? SequenceCanvasAnnotationRenderer.getLabelFontSize() : 0) : 0;

                int left = (int)Math.round(topRightPoint.getX() - selectionWidth) - 2;
                int right = (int)Math.round(botLeftPoint.getX() + selectionWidth);
                int top = (int)Math.round(topRightPoint.getY() - requiredSpaceAround - ((drawUp) ? extraHeight : 0));
                int bot = (int)Math.round(botLeftPoint.getY() + requiredSpaceAround + ((drawUp) ? 0 : extraHeight));

                Rectangle safeIntervalRect = new Rectangle(left + 1, top, right - left - 1, bot - top + 1);

                // Enclosed box: subtracting it leaves a frame with a hole. The polygon loop below
                // would fill the hole's outline as its own polygon. So the frame is split at the
                // box's horizontal centre into left and right pieces, neither of which contains a
                // hole.
                boolean containsCompletely = shapes.get(0).contains(safeIntervalRect);
                if(containsCompletely) {
                    shapes.get(0).subtract(new Area(safeIntervalRect));

                    Area area1 = new Area(shapes.get(0));

                    Area area2 = new Area(shapes.get(0));

                    // Distance from the area's left edge to the box centre. Example: box x 100 and
                    // width 40 with the area starting at x 50 gives 70. The left piece then keeps
                    // the first 70 pixels and the right piece the rest.
                    int safeAreaLeftDist = safeIntervalRect.x + (safeIntervalRect.width / 2) - area1.getBounds().x;

                    area1.subtract(new Area(new Rectangle(fillShape.x + safeAreaLeftDist, fillShape.y, fillShape.width - safeAreaLeftDist, fillShape.height)));
                    area2.subtract(new Area(new Rectangle(fillShape.x, fillShape.y, safeAreaLeftDist, fillShape.height)));

                    shapes = Arrays.asList(area1, area2);
                }
                else if(shapes.get(0).intersects(safeIntervalRect)) {
                    shapes.get(0).subtract(new Area(safeIntervalRect));
                }

            }
        }

        // Collects one point per path segment, truncated to int, and fills the polygon at each
        // SEG_CLOSE before starting a new one. A trailing unclosed polygon is filled after the
        // loop.
        for(Area shape : shapes) {
            Polygon polygon = null;
            PathIterator iterator = shape.getPathIterator(null);
            float[] polygonBorder = new float[6];
            while(!iterator.isDone()){
                int type = iterator.currentSegment(polygonBorder);
                if(type == PathIterator.SEG_CLOSE){
                    g2.fillPolygon(polygon);
                    polygon = null;
                }
                else
                {
                    if(polygon == null) {
                        polygon = new Polygon();
                    }
                    polygon.addPoint((int) polygonBorder[0], (int) polygonBorder[1]);
                }
                iterator.next();
            }
            if(polygon != null) {
                g2.fillPolygon(polygon);
            }
        }
    }

    /**
     * Site-line shades: LIGHT_GRAY for the full-height line under the caret, MID_GRAY for a
     * region's line, DARK_GRAY for the caret's segment over its rows.
     */
    private static final Color LIGHT_GRAY = new Color(220, 220, 220);
    private static final Color MID_GRAY = new Color(190, 190, 190);
    private static final Color DARK_GRAY = new Color(150, 150, 150);
    /**
     * Negative columns draw nothing. The line at the column's left side is drawn unless grouping
     * is on and the column is at or past columnCount. With grouping on, a line at the previous
     * column's right side is also drawn when the column starts a site-number interval or equals
     * columnCount, provided the column is above 0 or there are no columns. Example: interval 10
     * and column 20 draw both lines.
     */
    private void drawSiteLines(SequenceViewerPainter.PaintParameters pp, int selectionMinSelectedChar, int selectionRowMin, int selectionRowMax, final boolean selectionExists) {
        if(selectionMinSelectedChar < 0) return;
        double selectionWidth = context.layout.residueWidth / 2;

        if(!context.preferences.layoutPreferences.groupColumns.get() || selectionMinSelectedChar < context.columnCount) {
            drawSiteLine(selectionMinSelectedChar, pp, selectionExists, selectionRowMin, selectionRowMax, -selectionWidth);
        }
        if(context.preferences.layoutPreferences.groupColumns.get() && (selectionMinSelectedChar > 0 || context.columnCount == 0) && (selectionMinSelectedChar % context.layout.getSiteNumberInterval() == 0 || selectionMinSelectedChar == context.columnCount)) {
            drawSiteLine(selectionMinSelectedChar - 1, pp, selectionExists, selectionRowMin, selectionRowMax, selectionWidth);
        }
    }

    /**
     * In an ungapped layout, a selection from row 0 or above through the last row is extended to
     * the sequence row of the last display row. First a full-height line is drawn. Where column
     * numbers are hidden, the selected rows' part is drawn again in a stronger colour. Then a
     * 3-pixel bar may cover the residues.
     */
    private void drawSiteLine(int character, SequenceViewerPainter.PaintParameters pp, final boolean wholeSpanSelected, final int selectionRowMin, int selectionRowMax, double width) {
        if(context.layout.isUngapped() && selectionRowMin <= 0 && selectionRowMax == context.getRowCount() - 1) {
            selectionRowMax = context.rowMapping.toSequenceRow(context.rowMapping.getDisplayRowCount() - 1);
        }

        Point2D start = context.locations.getPosition(0, character, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, scratchA);
        int x = (int)Math.round(start.getX() + width);
        int y = (int)start.getY();
        int bot = (int)context.locations.getPosition(0, character, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, scratchA).getY();
        GeneiousGraphics2D g2 = pp.graphics;
        g2.setColor(wholeSpanSelected ? LIGHT_GRAY : MID_GRAY);
        g2.drawLine(x, y, x, bot);
        final boolean columnNumbersVisible = context.mouseState.areColumnNumbersVisible();
        if(!columnNumbersVisible) {
            final Color color;
            if (wholeSpanSelected) {
                color = DARK_GRAY;
            } else {
                color = context.painter.colors.alphaBlendedSelectionColor(pp);
            }
            g2.setColor(color);
            y = (int) context.locations.getPosition(selectionRowMin, character, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, scratchA).getY();
            bot = (int) context.locations.getPosition(selectionRowMax, character, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, scratchA).getY();
            g2.drawLine(x, y, x, bot);
        }
        boolean paintRange;
        if(wholeSpanSelected) {
            // The caret (whole-span) bar appears only when column numbers are hidden. A region's
            // bar follows the same overview and forced-outline rule as paintSelectionRanges.
            paintRange = !columnNumbersVisible;
        } else {
            paintRange = !context.displayState.isOverview() || pp.forceSelectionOutlines;
        }
        if(paintRange) {
            if(!wholeSpanSelected) {
                g2.setColor(context.painter.colors.alphaBlendedSelectionColor(pp));
            }
            y = (int)context.locations.getPosition(selectionRowMin, character, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, scratchA).getY();
            bot = (int)context.locations.getPosition(selectionRowMax, character, SequenceViewerLocations.CanvasPosition.BELOW_RESIDUES, scratchA).getY();
            // The bar is centred on x, from x - 1 to x + 1.
            g2.fillRect(x - 1, y, 3, bot - y + 1);
        }
    }

    // Temporary points reused while painting
    private static Point2D.Double scratchA = new Point2D.Double();
    /**
     * Static, so every renderer instance shares these points.
     */
    private static Point2D.Double scratchB = new Point2D.Double();
    private static Point2D.Double scratchC = new Point2D.Double();
    private static Point2D.Double scratchD = new Point2D.Double();
    private static Point2D.Double scratchE = new Point2D.Double();

    /**
     * Only the TOP, ALL and MAIN regions draw the caret line and region site lines. The caret line
     * also needs a non-negative column, a caret row other than -2, the mouse in the canvas and no
     * exporting. Custom cursors are drawn at the mouse hot spot, then the overlay, then the dashed
     * hover box, so the box ends up on top.
     */
    void paintSelection(SequenceViewerPainter.PaintParameters pp) {
        boolean paintCaretsAndPointers = pp.region == SequenceViewerPainter.PaintParameters.Region.TOP || pp.region == SequenceViewerPainter.PaintParameters.Region.ALL || pp.region == SequenceViewerPainter.PaintParameters.Region.MAIN;
        if(paintCaretsAndPointers) {
            int selectionMinSelectedChar = context.cursorMover.getCaretColumn();
            int selectionRowMin = context.cursorMover.getCaretRow();

            if(pp.paintSelection && !pp.exporting && selectionMinSelectedChar >= 0 && selectionRowMin != -2 && context.mouseState.isMouseInCanvas()) {
                drawSiteLines(pp, selectionMinSelectedChar, selectionRowMin, selectionRowMin, true);
            }

            if (pp.paintSelection && !context.cursorMover.isRangeMode()) {
                List<SelectedRegion> selectedRegions = context.cursorMover.getSiteSelection().getRegions();
                for (SelectedRegion region : selectedRegions) {
                    // The exclusive row end becomes the last selected row.
                    drawSiteLines(pp, region.getColumns().getMin(), region.getRows().getMin(), region.getRows().getMaxExclusive() - 1, false);
                }
            }
        }

        if(!pp.exporting && context.mouseState.isMouseInCanvas() && context.cursorType.isCustomCursor()) {
            Point toHotSpot = context.mouseState.getHotSpot(true);
            SequenceViewerGeneiousGraphicsImplementation g2 = pp.graphics;
            if(context.cursorType.isSelectCursor()) {
                g2.drawSelectCursor(toHotSpot.x, toHotSpot.y);
            } else if(context.cursorType.isDragCursor())  {
                g2.drawDragCursor(toHotSpot.x, toHotSpot.y);
            } else if(context.cursorType.isResizeCursor()) {
                g2.drawResizeCursor(toHotSpot.x, toHotSpot.y);
                // if not any of the cursors, there is definitely a bug here!
            } else assert false : "can i has cursor?";
        }

        context.overlay.paint(pp.canvas);

        drawCursorBox(pp);

    }

    /**
     * One-pixel dashed line: 3 pixels drawn, 2 pixels skipped.
     */
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[] {3f,2f}, 0f);

    /**
     * The box runs from the top of the hit range's start column to the bottom of its end column.
     * Math.min and Math.abs keep the height positive when the bottom y lies above the top y.
     * Antialiasing is restored afterwards, but the stroke is reset to a plain 1-pixel stroke
     * rather than its previous value.
     */
    private void drawCursorBox(SequenceViewerPainter.PaintParameters pp) {
        CanvasMouseState.SelectionHitRange hitRange = context.mouseState.getHitRange(false);
        if (hitRange != null && hitRange.isVisible()) {
            final SequenceViewerGeneiousGraphicsImplementation g2 = pp.graphics;
            g2.setColor(Color.BLACK);
            final boolean alpha = GraphicsStateUtil.isAntialiasing(g2);
            GraphicsStateUtil.setAntialiasing(g2, true);
            g2.setStroke(DASHED_STROKE);
            final int displayRow = hitRange.getRow();
            Point2D topPoint = context.locations.getPosition(displayRow, hitRange.getStartColumn(), SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D botPoint = context.locations.getPosition(displayRow, hitRange.getEndColumn(), SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
            final int left = (int)topPoint.getX();
            final int right = (int)botPoint.getX();
            final int top = (int)topPoint.getY();
            final int bottom = (int)botPoint.getY();

            g2.drawRect(left, Math.min(top, bottom), right - left, Math.abs(bottom - top));

            GraphicsStateUtil.setAntialiasing(g2, alpha);
            g2.setStroke(new BasicStroke(1.0f));
        }
    }

    /**
     * Draws range-mode column spans with borders and row frames. Ungapped layouts use rows mapped
     * through getDisplayRegions. More than 100 regions collapse into their single bounding region.
     * The extra shifted passes run only for circular, wrapped views that are not fully zoomed in.
     * Example: wrapping offset 100 and region columns [150,160) become columns 50..59 on pass 1.
     */
    void paintSelectionSpans(List<RenderedRegions.PaintSpan> paintSpans, SequenceViewerPainter.PaintParameters pp, CursorMover cursorMover, List<Rectangle> columnNumberBounds) {
        if(!pp.paintSelection) {
            return;
        }
        final boolean rangeMode = cursorMover.isRangeMode();
        if(!rangeMode) {
            return;
        }
        final int wrappingOffset = context.getWrappingOffset();
        List<SelectedRegion> selectedIntervals = context.cursorMover.getSelectionState().getSelectedRegions();
        if(context.layout.isUngapped()) {
            selectedIntervals = getDisplayRegions();
        }
        if(selectedIntervals.size() > 100) {
            selectedIntervals = Collections.singletonList(context.cursorMover.getSelectionState().getBoundingRegion()); // Too many regions, draw only their bounding region
        }

        for (int offsetDirection = 0; offsetDirection <= 3; offsetDirection++) {
            if (offsetDirection > 0 && (context.isWrapDisabled() || !context.isCircular() || context.zoom.isFullyZoomedIn())) {
                continue;
            }
            for (RenderedRegions.PaintSpan paintSpan : paintSpans) {
                for (SelectedRegion selectedRegion : selectedIntervals) {
                    final Interval displayRegion = selectedRegion.getColumns();
                    final Interval sequence1Region = selectedRegion.getRows();
                    // A single-row region is skipped in this span when the painter reports its row
                    // as covered by the column number bounds.
                    if(sequence1Region.getLength() == 1 && context.painter.isCoveredByColumnNumber(sequence1Region.getMin(), columnNumberBounds, paintSpan.startColumn, paintSpan.endColumn, null, true)) {
                        continue;
                    }
                    if(displayRegion == null) {
                        continue;
                    }
                    int minColumn = displayRegion.getMin() - offsetDirection * wrappingOffset;
                    int maxColumn = displayRegion.getMaxExclusive() - 1 - offsetDirection * wrappingOffset;
                    // When fully zoomed in, columns are not clamped to the span;
                    // fillAnnotatedColumn caps them at columnCount instead.
                    if(!context.zoom.isFullyZoomedIn()) {
                        minColumn = Math.max(paintSpan.startColumn, minColumn);
                        maxColumn = Math.min(paintSpan.endColumn, maxColumn);
                    }
                    maxColumn = scanBackward(context, minColumn, maxColumn);
                    minColumn = scanForward(context, minColumn, maxColumn);

                    // After trimming, only cap gaps were left.
                    if (minColumn > maxColumn) {
                        continue;
                    }

                    int left = sequence1Region.getMin();
                    int right = sequence1Region.getMaxExclusive() - 1;
                    // When the display order of the two rows is reversed, they are swapped so left
                    // is the row displayed first. fillAnnotatedRange walks from the first row down
                    // to the second.
                    if(context.layout.isUngapped() && context.rowMapping.toDisplayRow(left) > context.rowMapping.toDisplayRow(right)) {
                        left = sequence1Region.getMaxExclusive() - 1;
                        right = sequence1Region.getMin();
                    }
                    fillAnnotatedRange(context, pp.graphics, left, right, minColumn, maxColumn, null);
                }
            }
        }
    }

    /**
     * Range-mode only. Each selected column interval that overlaps a span is filled full height
     * through row -2. Column intervals are read as circular when the view is circular or wrapped,
     * with a length of the wrap length or, if there is none, the alignment length. Example: span
     * 10..20 takes the interval 5..29 but not 21..25.
     */
    void paintAnnotationSpans(List<RenderedRegions.PaintSpan> paintSpans, SequenceViewerPainter.PaintParameters pp, CursorMover cursorMover) {
        if (!pp.paintSelection) {
            return;
        }
        final boolean rangeMode = cursorMover.isRangeMode();
        if (!rangeMode) {
            return;
        }

        for (RenderedRegions.PaintSpan paintSpan : paintSpans) {
            int minColumn = paintSpan.startColumn;
            int maxColumn = paintSpan.endColumn;

            SequenceViewerSelectionState selectionState = cursorMover.getSelectionState();
            List<Interval> intervals = selectionState.getColumnIntervals(context.isCircular() || context.getWrapLength() > 0, context.getColumnOffset(), context.getWrapLength() > 0 ? context.getWrapLength() : context.getAlignmentLength());

            AnnotationLocation location = selectionState.getSelectedAnnotation();
            SequenceAnnotationWrapper highlightedAnnotation = null;

            Interval  highlightedInterval = null;
            if (location != null) {
                highlightedAnnotation = context.annotationWrappers.getWrapper(location);
                // The selected annotation is cut out only when it is visible, has intervals and a
                // fill shape, and the highlight preference is on. Otherwise it is dropped
                // entirely.
                if (highlightedAnnotation.isVisible() && highlightedAnnotation.getNumberOfIntervals() > 0 && highlightedAnnotation.hasFillShape() && (Boolean) context.preferences.selectionPreferences.highlightAnnotation.getValue()) {
                    highlightedInterval = highlightedAnnotation.getInterval(0).asInterval();
                } else {
                    // fail entirely
                    highlightedAnnotation = null;
                }
            }

            for (Interval region : intervals) {
                if (region.getMin() <= maxColumn && region.getMaxInclusive() >= minColumn) {

                    Interval fill = region.clipToRange(minColumn - 1, maxColumn + 1);
                    // The fill is clipped one column past each side of the span. The annotation is
                    // passed only when its first interval overlaps that widened span.
                    fillAnnotatedRange(context, pp.graphics, -2, -2, fill.getMin(), fill.getMaxInclusive(), highlightedInterval != null && highlightedInterval.clipToRange(minColumn - 1, maxColumn + 1).getLength() > 0 ? highlightedAnnotation : null);
                }
            }

        }
    }

    /**
     * Turns selected regions into display-row ranges for ungapped layouts, keyed by column
     * interval. Regions with an equal column interval share one entry, in insertion order. A
     * rectangle selection gives one entry, and a selection of all rows uses the display row count
     * directly. Each display range is mapped back to sequence rows with its ends ordered.
     */
    private List<SelectedRegion> getDisplayRegions() {
        Map<Interval,Interval> displayRegions = new LinkedHashMap<>();
        SequenceViewerSelectionState selectionState = context.cursorMover.getSelectionState();
        final Interval rect = selectionState.getRectangleRows();
        if(rect != null) {
            displayRegions.put(selectionState.getRectangleColumns(), rect);
        } else {
            List<SelectedRegion> selectedRegions = selectionState.getSelectedRegions();
            for (SelectedRegion selectedRegion : selectedRegions) {
                final Interval displayRegion = selectedRegion.getColumns();
                final Interval sequence1Region = selectedRegion.getRows();
                if (sequence1Region.getMin() <= 0 && sequence1Region.getMaxExclusive() == context.getRowCount()) {
                    // All rows are selected, so the whole display range is used
                    displayRegions.put(displayRegion, new Interval(sequence1Region.getMin(), context.rowMapping.getDisplayRowCount()));
                } else {
                    // Each sequence row widens its entry to include that row's display row.
                    // Example: an existing [5,6) and display row 1 become [1,6).
                    for (Integer base : sequence1Region) {
                        final int column = context.rowMapping.toDisplayRow(base);
                        Interval row = displayRegions.get(displayRegion);
                        if (row == null) {
                            displayRegions.put(displayRegion, new Interval(column));
                        } else if (!row.contains(column)) {
                            row = new Interval(Math.min(column, row.getMin()), Math.max(column + 1, row.getMaxExclusive()));
                            displayRegions.put(displayRegion, row);
                        }
                    }
                }
            }
        }
        List<SelectedRegion> regions = new ArrayList<>();
        for (Map.Entry<Interval, Interval> entry : displayRegions.entrySet()) {
            Interval values = entry.getValue();
            int min = context.rowMapping.toSequenceRow(values.getMin());
            int max = context.rowMapping.toSequenceRow(values.getMaxInclusive());
            // Row mapping can reverse order, so the ends are sorted before forming the exclusive
            // row interval.
            regions.add(new SelectedRegion(new Interval(Math.min(min, max), Math.max(min, max) + 1), entry.getKey()));
        }
        return regions;
    }

    /**
     * Affects drawing only if this is the instance the painter holds, since the static helpers
     * read the style from there.
     */
    public void setRenderStyle(RenderStyle renderStyle) {
        this.renderStyle = renderStyle;
    }

    /**
     * STANDARD has no overrides. CLONING_FRAGMENT supplies a fixed 1.5-pixel stroke and a
     * background colour. The switch statements also give it a taller fill band and longer border
     * lines.
     */
    public enum RenderStyle {
        STANDARD,
        CLONING_FRAGMENT {
            private Stroke stroke = new BasicStroke(1.5f);
            private Color color = new Color(0xceddff);

            @Override
            Optional<Color> getSelectionBackgroundColorOverride() {
                return Optional.of(color);
            }

            @Override
            Optional<Stroke> getStrokeOverride() {
                return Optional.of(stroke);
            }
        };

        /**
         * Empty means callers keep the colour they were given.
         */
        Optional<Color> getSelectionBackgroundColorOverride() {
            return Optional.empty();
        }

        /**
         * Empty means the current stroke stays in use.
         */
        Optional<Stroke> getStrokeOverride() {
            return Optional.empty();
        }

    }
}
