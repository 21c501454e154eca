/*
 * Paints the selection graphics on a sequence canvas: filled bands behind selected residues,
 * vertical site bars for the caret and site selections, two-tone outlines around selected row and
 * site regions, shading for annotation selections with an annotation extension cut out of it,
 * cursor glyphs and a dashed outline. The package-level entry points first check visibility. They
 * then read intervals from the manager's selection state, clip them to the visible segments or
 * ranges, and hand them through SiteRangeSplitter to static span painters, which turn site indices
 * into canvas points through manager.locations. Span ends are first moved inward off gap sites.
 * Vertical strokes go through drawTranslatedLine or fillTranslatedRect, which leave the rows of
 * visible translation frames uncovered. The static painters read the render style from
 * manager.painterController.selectionRenderer, and every position lookup shares the static Point2D
 * buffers declared near the end of the class.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerScrollHelper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionIntervals;
import com.nordedex.plugins.sequenceviewer.selection.SequenceCanvasEditControl;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.utilities.GraphicsUtilities;
import com.nordedex.plugins.sequenceviewer.utilities.SiteRangeSplitter;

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
 * Handles drawing of selections.
 */

public class SequenceCanvasSelectionRenderer {
    /**
     * Source of every service used here: layout, locations, selection state, residues, colour
     * scheme and scroll helper.
     */
    private SequenceViewerManager manager;
    /**
     * Starts as STANDARD. The static span painters do not read this field directly; they read the
     * style of manager.painterController.selectionRenderer.
     */
    private RenderStyle renderStyle = RenderStyle.STANDARD;

    public SequenceCanvasSelectionRenderer(SequenceViewerManager manager) {
        this.manager = manager;
    }

    /**
     * Paints the selections using the specified PaintParameters.
     *
     * @param segments The segments of the canvas which are visible, i.e. which may contain selections.
     * @param params   The paint parameters with which selections will be drawn.
     * @param editingIsVisible  Decides whether selections are shown, also for each sequence
     */
    void paintSelections(List<SegmentedCanvasRenderer.SequenceSegment> segments, SequenceViewerPainter.PaintParameters params, SequenceCanvasEditControl editingIsVisible) {
        // Starts true. Only the branch below, taken while editing outside the overview with the
        // edit control hiding selections, can clear it, and it lets the scroll helper decide.
        boolean selectionsNeedingDrawing = true;
        if (!params.selectionVisible) {
            return;
        } else if (manager.editing.isActive() && !params.overview && !editingIsVisible.isSelectionVisible()) {
            selectionsNeedingDrawing = manager.scrollHelper.isSelectionShownWhileEditing();
        }
        if (!selectionsNeedingDrawing) {
            return;
        }

        // Read once and reused for every pass and every segment.
        SequenceViewerSelectionState selectionState = manager.selectionManager.getSelectionState();
        // Pass 0 paints every segment. Passes 1 to 3 run only for sequences that
        // manager.isSequenceTransformed reports, and each shifts the query window right by one
        // span length. A selection lying one to three span lengths past the start is then drawn at
        // its position modulo the span.
        for (int borderPass = 0; borderPass <= 3; borderPass++) {
            for (SegmentedCanvasRenderer.SequenceSegment seg : segments) { // for each sequence in view...
                if (manager.isSequenceTransformed(seg.sequenceIndex) || borderPass <= 0) {
                    // Selected sites of this row, limited by the display length.
                    SelectionIntervals selectedSiteIntervals = selectionState.getSelectedSites(seg.sequenceIndex, manager.getDisplayLength());
                    // Rows with no selection are skipped. Rows with more than 1000 intervals are
                    // also skipped while a residue is narrower than one pixel (residueWidth < 1),
                    // so very fragmented selections are not drawn at sub-pixel zoom.
                    if (!selectedSiteIntervals.isEmpty() && (selectedSiteIntervals.size() <= 1000 || manager.viewportLayout.residueWidth >= 1)) {
                        int sizeOfSpan = manager.residues.getSpanLength(seg.sequenceIndex);
                        // With a span length of 100, pass 2 uses offset 200, so selected sites 205
                        // to 210 are matched against the window shifted by 200.
                        int offset = borderPass * sizeOfSpan;
                        // The window is the segment shifted by the offset and widened by two sites
                        // on each side, so intervals that only touch the segment edges are still
                        // matched.
                        for (Interval selectionInterval : selectedSiteIntervals.overlapping(
                                new Interval(seg.startIndex + offset - 2, seg.endIndex + offset + 2))) {
                            //A single selection may be split into two intervals by the gap adjustment
                            for (Interval splitInterval : getGapAdjustedIntervals(seg.sequenceIndex, selectionInterval, 0)) {
                                // These convert back to unshifted, inclusive site indices. With
                                // offset 100, the interval [105,110) gives i = 5 and j = 9.
                                int i = splitInterval.getMin() - offset;
                                int j = splitInterval.getMaxExclusive() - 1 - offset;
                                // Clipping to the segment can leave leftInView greater than
                                // rightInView when the interval only touched the widened window;
                                // the next test skips that case.
                                int leftInView = Math.max(seg.startIndex, i);  // left edge of the region in view for this span
                                int rightInView = Math.min(seg.endIndex, j);   // right edge of the region in view for this span
                                if (leftInView <= rightInView &&
                                        editingIsVisible.isSequenceSelectionVisible(seg.sequenceIndex)) {
                                    // Residue bands are filled only for negative sequence indices
                                    // or when residue highlighting is on, in the colour scheme's
                                    // default residue colour.
                                    if (seg.sequenceIndex < 0 || manager.controls.residueHighlighting.isEnabled()) {
                                        paintRange(manager, params.graphics, seg.sequenceIndex, leftInView, rightInView,
                                                manager.painterController.colorScheme.getDefaultResidueColor(params));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the interval unchanged for negative rows or when contig ordering is off. Otherwise
     * it clips the interval to the sequence's non-gap stretch, widened by buffer (the only caller
     * passes 0). For example, with leading gaps ending at 10, trailing gaps starting at 50 and an
     * input of [0,100), the result is [10,50).
     */
    private List<Interval> getGapAdjustedIntervals(int sequenceIndex, Interval originalInterval, int buffer) {
        boolean drawAllResidues = sequenceIndex < 0 || !manager.viewportLayout.usesContigOrdering();
        if (drawAllResidues) {
            return Collections.singletonList(originalInterval);
        }
        SequenceCharSequence seq = manager.residues.getSequence(sequenceIndex);

        int leadingTrimEnd = seq.getLeadingGapsLength();
        // A reference row in a view with a positive display length keeps its leading gaps, because
        // its leading trim is set to zero.
        if (manager.getDisplayLength() > 0 && manager.referenceSequence.isReference(sequenceIndex)) {
            leadingTrimEnd = 0;
        }

        int trailingTrimStart = seq.getTrailingGapsStartIndex();

        Interval leftInterval = originalInterval;
        // The interval is rebuilt only if one of the trim bounds cuts into it.
        if ((leadingTrimEnd - buffer) > originalInterval.getMin() || (trailingTrimStart + buffer) < originalInterval.getMaxExclusive()) {
            int trimmedMin = Math.max(originalInterval.getMin(), leadingTrimEnd - buffer);
            int trimmedMax = Math.min(originalInterval.getMaxExclusive(), trailingTrimStart + buffer);
            // If the interval lies wholly inside a gap run, the bounds cross. They are then pinned
            // to an empty interval: input [0,5) with leadingTrimEnd 10 becomes [10,10).
            if (trimmedMax < trimmedMin) {
                trimmedMax = trimmedMin;
            }
            leftInterval = new Interval(trimmedMin, trimmedMax);
        }
        int displayLength = manager.getDisplayLength();
        // When the non-gap stretch runs past the display length, a second interval is built from
        // the trim bounds shifted left by displayLength. With displayLength 100, leading gaps
        // ending at 90, trailing gaps starting at 130 and input [0,40), the second interval is
        // [0,30) and the first collapses to [90,90).
        if (displayLength > 0 && trailingTrimStart > displayLength) {
            int trimmedMin = Math.max(originalInterval.getMin(), leadingTrimEnd - buffer - displayLength);
            int trimmedMax = Math.min(originalInterval.getMaxExclusive(), trailingTrimStart - displayLength + buffer);
            if (trimmedMax < trimmedMin) {
                trimmedMax = trimmedMin;
            }
            Interval rightInterval = new Interval(trimmedMin, trimmedMax);
            return Arrays.asList(leftInterval, rightInterval);
        }
        return Collections.singletonList(leftInterval);
    }


    /**
     * An empty range where startIndex equals endIndex + 1 still passes this test. Each piece that
     * SiteRangeSplitter returns is painted on its own, with the piece's min and exclusive max as
     * its bounds.
     */
    private static void paintRange(SequenceViewerManager manager, GeneiousGraphics2D g, int row, int startIndex, int endIndex, Color selectionColour) {
        if (startIndex > endIndex + 1) {
            return;
        }

        for (Interval range : SiteRangeSplitter.split(manager, startIndex, endIndex)) {
            paintSelectedSpan(manager, g, row, range.getMin(), range.getMaxExclusive(), selectionColour);
        }

    }

    /**
     * Fills one residue band between two sites on a row. It trims gap sites off both ends, looks
     * up the canvas centres of the end residues, and widens by half a residue on each side. The
     * band is residueHeight + 2 tall and centred on the residue row.
     */
    private static void paintSelectedSpan(SequenceViewerManager manager, GeneiousGraphics2D g, int row, int leftBound, int rightBound, Color selectionColour) {
        Point2D point1, point2;
        int topY, bottomY;
        int left, right;

        // The right end is trimmed first, so the left search stops at the trimmed right end. If
        // every site is a gap, the results are left = leftBound and right = leftBound - 1.
        int actualRight = findTrailingGapStart(manager, leftBound, rightBound);
        int actualLeft = findLeadingGapEnd(manager, leftBound, actualRight);


        // Separate point buffers are passed for the two ends, so both results are available
        // together.
        point1 = manager.locations.getResiduePositionInto(row, actualLeft,
                leftPoint);
        point2 = manager.locations.getResiduePositionInto(row, actualRight,
                rightPoint);

        RenderStyle renderStyle = manager.painterController.selectionRenderer.renderStyle;
        int selectionHeight = manager.viewportLayout.residueHeight + 2;
        double selectionWidth = manager.viewportLayout.residueWidth / 2.0;

        left = (int) Math.round(point1.getX() - selectionWidth);
        right = (int) Math.round(point2.getX() + selectionWidth);
        // selectionHeight / 2 is integer division before the subtraction. A residue height of 14
        // gives a band height of 16, and the top sits 8 pixels above the residue centre.
        topY = (int) Math.round(point1.getY() - selectionHeight / 2);
        bottomY = topY + selectionHeight;

        boolean paintCenter = true;
        if (bottomY < topY) {
            fillSelectionRect(g, right, right, bottomY - selectionHeight + 1, bottomY, selectionColour, renderStyle);
            bottomY = topY + selectionHeight;
            right = left;
            if (actualLeft == manager.maxSequenceLength) {
                paintCenter = false;
            }
        }
        // This holds when the trimmed span contained only gaps. Both edges collapse to their
        // midpoint, giving a marker about two pixels wide. The sum is formed as a long so that two
        // large coordinates do not overflow before halving.
        if (actualLeft == actualRight + 1) {
            //point1 could be pointing to a gap
            left = (int) ((long) left + right) / 2;
            right = left;
        }
        if (paintCenter) {
            fillSelectionRect(g, left, right, topY, bottomY, selectionColour, renderStyle);
        }
    }

    /**
     * Moves left rightward past gap sites, without passing actualRight. It returns actualRight + 1
     * when every site in the range is a gap. The gap test takes only the site, not a row.
     */
    private static int findLeadingGapEnd(SequenceViewerManager manager, int leftBound, int actualRight) {
        int actualLeft = leftBound;
        while (actualRight >= actualLeft && manager.toolTipsHelper.isGapAt(actualLeft)) {
            ++actualLeft;
        }
        return actualLeft;
    }

    /**
     * Moves actualRight leftward past gap sites, without passing leftBound. It returns leftBound -
     * 1 when every site is a gap.
     */
    private static int findTrailingGapStart(SequenceViewerManager manager, int leftBound, int actualRight) {
        while (actualRight >= leftBound && manager.toolTipsHelper.isGapAt(actualRight)) {
            --actualRight;
        }
        return actualRight;
    }

    /**
     * The rectangle spans one extra pixel on each side. For left 10 and right 20, x is 9 and the
     * width is 12. The render style's colour override, if present, replaces the given colour for
     * the first fill.
     */
    private static void fillSelectionRect(GeneiousGraphics2D g, int left, int right, int topY, int bottomY, Color colour, RenderStyle renderStyle) {
        g.setColor(renderStyle.getSelectionBackgroundColorOverride().orElse(colour));
        int x = left - 1;
        int y = topY;
        int width = (right + 1 - x);
        int height = bottomY - topY;

        switch (renderStyle) {
            case STANDARD:
                g.fillRect(x, y, width, height);
                break;
            // Draws a band 20 pixels taller above and below in the override colour, then repaints
            // the residue band in the given colour on top of it.
            case CLONING_FRAGMENT:
                g.fillRect(x, y - 20, width, height + 40);
                g.setColor(colour);
                g.fillRect(x, y, width, height);
                break;
            // Nothing is filled, and the graphics colour is left at the override colour instead of
            // being reset below.
            case CLONING_VALIDATION:
                // do nothing
                return;
        }
        // For the other styles, the graphics colour is left at the given colour on return.
        g.setColor(colour);
    }

    /**
     * Unlike paintRange, this returns on any start greater than end, so empty ranges are not
     * painted.
     */
    private static void paintAnnotationRange(SequenceViewerManager manager, GeneiousGraphics2D g, int topSpanIndex,
                                             int bottomSpanIndex, int startSiteIndex, int endSiteIndex, SequenceAnnotationWrapper wrapper) {
        if (startSiteIndex > endSiteIndex) {
            return;
        }

        for (Interval range : SiteRangeSplitter.split(manager, startSiteIndex, endSiteIndex)) {
            paintAnnotationSpan(manager, g, topSpanIndex, bottomSpanIndex, range.getMin(), range.getMaxExclusive(), wrapper);
        }
    }

    /**
     * Draws either annotation-selection shading (topSpanIndex == -2) or an outline around a block
     * of selected rows. Both use the gap-trimmed site ends, with x positions taken from row 0 and
     * widened by half a residue.
     */
    private static void paintAnnotationSpan(SequenceViewerManager manager, GeneiousGraphics2D g, int topSpanIndex,
                                            int bottomSpanIndex, int leftBound, int rightBound, SequenceAnnotationWrapper wrapper) {
        int actualRight = findTrailingGapStart(manager, leftBound, rightBound);
        int actualLeft = findLeadingGapEnd(manager, leftBound, actualRight);

        // Limit the span to one sequence length
        if (manager.graphicsTransformer.isCircular() && actualRight >= actualLeft + manager.maxSequenceLength) {
            actualRight = actualLeft + manager.maxSequenceLength - 1;
        }
        Point2D point1 = manager.locations.getResiduePositionInto(0, actualLeft,
                leftPoint);
        Point2D point2 = manager.locations.getResiduePositionInto(0, actualRight,
                rightPoint);

        RenderStyle renderStyle = manager.painterController.selectionRenderer.renderStyle;

        double selectionWidth = manager.viewportLayout.residueWidth / 2.0;
        int left = (int) Math.round(point1.getX() - selectionWidth);
        int right = (int) Math.round(point2.getX() + selectionWidth);
        // Shading runs from under the site numbers to the bottom of all sequences. An edge within
        // 5 pixels of the left bound, or 6 pixels of the right bound, snaps to that bound so no
        // thin unshaded sliver is left.
        if (topSpanIndex == -2) {
            int topY = (int) manager.locations.getPositionAt(0, actualLeft,
                    SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, leftPoint).getY();
            int bottomY = (int) manager.locations.getPositionAt(0, actualRight,
                    SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, leftPoint).getY();
            g.setColor(SequenceCanvasColors.shadeColor);
            if (left <= manager.viewportLayout.getLeftBound() + 5) {
                left = manager.viewportLayout.getLeftBound();
            }
            if (right >= manager.viewportLayout.getRightBound() - 6) {
                right = manager.viewportLayout.getRightBound();
            }
            // The shade starts one pixel right of the left edge. Its height includes both the top
            // and bottom y values.
            Rectangle shadeRect = new Rectangle(left + 1, topY, right - left - 1, bottomY - topY + 1);
            // With an extension annotation, the shade is cut around that annotation instead of
            // being filled as one rectangle.
            if (wrapper != null) {
                cutAnnotationArea(wrapper, manager, g, shadeRect, actualLeft, actualRight, selectionWidth);
            } else {
                g.fillRect(shadeRect.x, shadeRect.y, shadeRect.width, shadeRect.height);
            }
        } else {
            int topY = (int) manager.locations.getPositionAt(0, actualLeft,
                    SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, leftPoint).getY();
            g.setColor(Color.GRAY);
            // True when bottomSpanIndex is fewer than 1000 rows below topSpanIndex.
            boolean firstRowInSeq = topSpanIndex + 1000 > bottomSpanIndex;
            // When site numbers show for the top row, or per-sequence site numbers are on, gray
            // connectors are drawn. They run from under the global site numbers to the top row,
            // and then through the gap above each later row, stepping around translation rows of
            // the row above.
            if (firstRowInSeq && (manager.controls.siteNumbering.isShownFor(topSpanIndex) || manager.viewportLayout.showsPerSequenceSiteNumbers())) {
                int seqTopY = (int) manager.locations.getPositionAt(topSpanIndex, actualLeft,
                        SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, leftPoint).getY() - 1;
                g.drawLine(left, topY, left, seqTopY);
                g.drawLine(right, topY, right, seqTopY);

                topY = (int) manager.locations.getPositionAt(topSpanIndex, actualLeft,
                        SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, leftPoint).getY();
                for (int nextRow = topSpanIndex + 1; nextRow <= bottomSpanIndex; nextRow++) {
                    seqTopY = (int) manager.locations.getPositionAt(nextRow, actualLeft,
                            SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, leftPoint).getY() - 1;
                    drawTranslatedLine(manager, nextRow - 1, actualLeft, left, topY, seqTopY, g);
                    drawTranslatedLine(manager, nextRow - 1, actualLeft, right, topY, seqTopY, g);
                    topY = (int) manager.locations.getPositionAt(nextRow, actualLeft,
                            SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, leftPoint).getY();
                }
            }
            // Each edge gets the accent colour when the scroll helper marks it highlighted: the
            // left edge uses the "top" flag and the right edge the "bottom" flag.
            boolean yellowAtTop = manager.scrollHelper.isHighlightedEdge(actualLeft, true);
            boolean yellowAtBottom = manager.scrollHelper.isHighlightedEdge(actualRight, false);
            // The edges start at topY, which the loop above may have moved down to the last row's
            // per-sequence numbers. They end at the bottom of all sequences, with the translation
            // layout of bottomSpanIndex.
            paintSelectionEdges(g, left, topY, right, (int) manager.locations.getPositionAt(0, actualRight,
                    SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, leftPoint).getY(), renderStyle, yellowAtTop, yellowAtBottom, manager, bottomSpanIndex, actualLeft, actualRight);

            // With several sequences, the block is framed in two tones: a gray line with a black
            // line one pixel up and to the left of it, on the top, sides and bottom.
            if (manager.getSequenceCount() > 1) {
                //Outline the selection around the selected sequences
                int seqTopY = (int) manager.locations.getPositionAt(topSpanIndex, actualLeft,
                        SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, leftPoint).getY();

                g.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                g.drawLine(left, seqTopY - 1, right, seqTopY - 1);
                g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                g.drawLine(left - 1, seqTopY - 2, right - 1, seqTopY - 2);
                if (firstRowInSeq) {
                    // Both ends come from the top of the same row, so these are short stubs just
                    // above that row's top.
                    int seqBottomY = (int) manager.locations.getPositionAt(topSpanIndex, actualLeft, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, leftPoint).getY() - 2;
                    g.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                    g.drawLine(left, seqTopY, left, seqBottomY);
                    g.drawLine(right, seqTopY, right, seqBottomY);
                    g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                    g.drawLine(left - 1, seqTopY, left - 1, seqBottomY);
                    g.drawLine(right - 1, seqTopY, right - 1, seqBottomY);
                    seqTopY = (int) manager.locations.getPositionAt(topSpanIndex, actualLeft, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, leftPoint).getY();
                    for (int nextRow = topSpanIndex + 1; nextRow <= bottomSpanIndex; nextRow++) {
                        seqBottomY = (int) manager.locations.getPositionAt(nextRow, actualLeft, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, leftPoint).getY() - 2;
                        g.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                        drawTranslatedLine(manager, nextRow - 1, actualLeft, left, seqTopY, seqBottomY, g);
                        drawTranslatedLine(manager, nextRow - 1, actualLeft, right, seqTopY, seqBottomY, g);
                        g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                        drawTranslatedLine(manager, nextRow - 1, actualLeft, left - 1, seqTopY, seqBottomY, g);
                        drawTranslatedLine(manager, nextRow - 1, actualLeft, right - 1, seqTopY, seqBottomY, g);
                        seqTopY = (int) manager.locations.getPositionAt(nextRow, actualLeft, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, leftPoint).getY();
                    }
                }
                // If the first-row branch did not run, seqTopY is still the top of the top row, so
                // the sides below reach from the top row to the bottom row. A reference row has
                // its reference spacing taken off the bottom.
                int seqBottomY = (int) manager.locations.getPositionAt(bottomSpanIndex, actualRight, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, leftPoint).getY();
                if (manager.referenceSequence.isReference(bottomSpanIndex)) {
                    seqBottomY -= manager.viewportLayout.getReferenceSpacing();
                }
                g.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                drawTranslatedLine(manager, bottomSpanIndex, actualLeft, left, seqTopY, seqBottomY, g);
                drawTranslatedLine(manager, bottomSpanIndex, actualLeft, right, seqTopY, seqBottomY, g);
                g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                drawTranslatedLine(manager, bottomSpanIndex, actualLeft, left - 1, seqTopY, seqBottomY, g);
                drawTranslatedLine(manager, bottomSpanIndex, actualLeft, right - 1, seqTopY, seqBottomY, g);
                g.setColor(UI.ThemeInvertedColor.THEMED_GRAY);
                g.drawLine(left, seqBottomY, right, seqBottomY);
                g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                g.drawLine(left - 1, seqBottomY - 1, right - 1, seqBottomY - 1);
            }
        }
    }

    /**
     * Saves the current stroke and colour, applies the style's colour and stroke overrides, draws
     * the two vertical edges, and restores both at the end. The left edge is placed at actualLeft
     * and the right edge at actualRight, using the translation layout of viewRow.
     */
    private static void paintSelectionEdges(GeneiousGraphics2D g, int left, int topY, int right, int bottomY, RenderStyle renderStyle, boolean yellowAtTop,
                                            boolean yellowAtBottom, SequenceViewerManager manager, int viewRow, int actualLeft, int actualRight) {
        Stroke originalStroke = g.getStroke();
        Color originalColor = g.getColor();

        renderStyle.getSelectionBackgroundColorOverride().ifPresent(g::setColor);
        renderStyle.getStrokeOverride().ifPresent(g::setStroke);

        switch (renderStyle) {
            case STANDARD:
                Color edgeColor = g.getColor();
                Color accentColor = UI.General.getAccentColor();
                if (yellowAtTop) {
                    g.setColor(accentColor);
                }
                drawTranslatedLine(manager, viewRow, actualLeft, left, topY, bottomY, g);
                g.setColor(edgeColor);
                if (yellowAtBottom) {
                    g.setColor(accentColor);
                }
                drawTranslatedLine(manager, viewRow, actualRight, right, topY, bottomY, g);
                break;
            // Plain lines that reach 5 pixels above and 10 below the range, with no stepping
            // around translation rows.
            case CLONING_FRAGMENT:
                g.drawLine(left, topY - 5, left, bottomY + 10);
                g.drawLine(right, topY - 5, right, bottomY + 10);
                break;
            // Same edge logic as STANDARD, but drawn with this style's thicker stroke and override
            // colour.
            case CLONING_VALIDATION:
                Color color = g.getColor();
                Color accentColor1 = UI.General.getAccentColor();
                if (yellowAtTop) {
                    g.setColor(accentColor1);
                }
                drawTranslatedLine(manager, viewRow, actualLeft, left, topY, bottomY, g);
                g.setColor(color);
                if (yellowAtBottom) {
                    g.setColor(accentColor1);
                }
                drawTranslatedLine(manager, viewRow, actualRight, right, topY, bottomY, g);
                break;
        }

        g.setColor(originalColor);
        g.setStroke(originalStroke);
    }

    /**
     * Fills the shade rectangle minus the box around the selected annotation's first interval or
     * extension, clipped to the shaded sites. The box spans the annotation's x range plus half a
     * residue on each side. Vertically it extends half the style's computed spacing beyond the
     * annotation, plus the label allowance on the label side.
     */
    private static void cutAnnotationArea(SequenceAnnotationWrapper wrapper, SequenceViewerManager manager, GeneiousGraphics2D g, Rectangle shadeRect, int actualLeft, int actualRight, double selectionWidth) {
        List<Area> shadeAreas = Collections.singletonList(new Area(shadeRect));

        SequenceAnnotationInterval extension = wrapper.getIntervalOrExtension(0);
        if (extension != null) {

            Interval extensionRange = extension.asInterval();
            int startSite = Math.max(extensionRange.getMin(), actualLeft);
            int endSite = Math.min(extensionRange.getMaxInclusive(), actualRight);
            if (startSite <= endSite) {

                Point2D startPoint = manager.locations.getResiduePositionInto(wrapper.getSequenceIndex(), startSite, annotationStartPoint);
                Point2D leftPoint = manager.locations.getAnnotationPosition(wrapper.getSequenceIndex(), startSite, SequenceViewerLocations.CanvasPosition.ANNOTATION, wrapper.getKey(), annotationEndPoint);
                Point2D rightPoint = manager.locations.getAnnotationPosition(wrapper.getSequenceIndex(), endSite, SequenceViewerLocations.CanvasPosition.ANNOTATION, wrapper.getKey(), annotationMidPoint);
                boolean paired = manager.controls.annotationLayout.getMode().isPaired();
                double minimumSpacing = wrapper.getRenderStyle().computeSpacing(paired, manager.viewportLayout.getAnnotationScale(), manager.viewportLayout.residueWidth, manager.viewportLayout.getAnnotationGap(), wrapper.getInterval(0), manager.controls.annotationSizing.heightOption.getCurrentValue()) / 2.0;
                // True when the residue row lies lower on screen than the annotation. The label
                // allowance is then added above the annotation instead of below it.
                boolean oppositeStrand = startPoint.getY() > leftPoint.getY();
                // Five pixels, plus the label offset if the annotation has an extension sequence.
                // The allowance is zero when annotation labels are hidden.
                int labelWidth = manager.viewportLayout.showsAnnotationLabels() ? 5 + (wrapper.hasExtensionSequence() ? SequenceCanvasAnnotationRenderer.getLabelOffset() : 0) : 0;

                int extensionLeft = (int) Math.round(leftPoint.getX() - selectionWidth) - 2;
                int extensionRight = (int) Math.round(rightPoint.getX() + selectionWidth);
                int extensionHeight = (int) Math.round(leftPoint.getY() - minimumSpacing - (oppositeStrand ? labelWidth : 0));
                int extensionBottom = (int) Math.round(rightPoint.getY() + minimumSpacing + (oppositeStrand ? 0 : labelWidth));
                Rectangle extensionRectangle = new Rectangle(extensionLeft + 1, extensionHeight, extensionRight - extensionLeft - 1, extensionBottom - extensionHeight + 1);

                // A box fully inside the shade would leave a hole. The region below is filled one
                // closed subpath at a time, and filling the hole's own subpath would fill the hole
                // too. So the shade is split at the box's middle x into two notched pieces without
                // holes.
                if (shadeAreas.get(0).contains(extensionRectangle)) {
                    shadeAreas.get(0).subtract(new Area(extensionRectangle));
                    Area leftArea = new Area(shadeAreas.get(0));
                    Area rightArea = new Area(shadeAreas.get(0));
                    int extensionMidX = extensionRectangle.x + extensionRectangle.width / 2;
                    // Offset of the split from the shade's left edge. With a shade at x 100 and a
                    // box at x 150 and width 40, the midpoint is 170 and rightX is 70, so the left
                    // piece keeps x below 170.
                    int rightX = extensionMidX - leftArea.getBounds().x;
                    leftArea.subtract(new Area(new Rectangle(shadeRect.x + rightX, shadeRect.y, shadeRect.width - rightX, shadeRect.height)));
                    rightArea.subtract(new Area(new Rectangle(shadeRect.x, shadeRect.y, rightX, shadeRect.height)));
                    shadeAreas = Arrays.asList(leftArea, rightArea);
                } else if (shadeAreas.get(0).intersects(extensionRectangle)) {
                    shadeAreas.get(0).subtract(new Area(extensionRectangle));
                }
            }
        }

        // Each area's outline is turned into polygons. Every non-closing segment adds its first
        // coordinate pair, truncated to int, and each SEG_CLOSE fills the points gathered so far.
        // A last unclosed subpath is filled after the loop.
        for (Area area : shadeAreas) {
            PathIterator i = area.getPathIterator(null);
            Polygon poly = null;
            float[] coordinates = new float[6];
            while (!i.isDone()) {
                if (i.currentSegment(coordinates) == PathIterator.SEG_CLOSE) {
                    g.fillPolygon(poly);
                    poly = null;
                } else {
                    if (poly == null) {
                        poly = new Polygon();
                    }
                    poly.addPoint((int) coordinates[0], (int) coordinates[1]);
                }
                i.next();
            }
            if (poly != null) {
                g.fillPolygon(poly);
            }
        }
    }

    /**
     * Gray tones for site columns. The light and medium tones are for the full-height ruler line
     * (light for the gray caret, medium otherwise); the dark tone is for the caret's bar.
     */
    private static final Color lightGray = new Color(220, 220, 220);
    private static final Color mediumGray = new Color(190, 190, 190);
    private static final Color darkGray = new Color(150, 150, 150);

    //paints the selection bars over an entire site
    private void paintSiteSelection(SequenceViewerPainter.PaintParameters params, int selectionStartSite, int topSpanIndex, int bottomSpanIndex,
                                    boolean gray) {

        if (selectionStartSite < 0) { // bad value for the site
            return;
        }

        // Used as an x offset: minus half a residue puts the bar on a site's left edge, and plus
        // half a residue puts it on a site's right edge.
        double selectionWidth = manager.viewportLayout.residueWidth / 2.0;
        boolean haveRulers = manager.controls.preferences.showRulers.getCurrentValue();

        // The bar sits on the site's left edge, except when rulers are shown and the site is at or
        // beyond maxSequenceLength.
        if (!haveRulers || selectionStartSite < manager.maxSequenceLength) {
            paintSiteColumn(selectionStartSite, params, gray, topSpanIndex, bottomSpanIndex, -selectionWidth);
        }

        // When rulers are shown and the site lies on a ruler (a multiple of the ruler spacing, or
        // the end of the sequences), the right edge of the previous site is also drawn. With
        // spacing 10 and site 20, site 19's right edge is painted.
        if (haveRulers && ((selectionStartSite > 0) || (manager.maxSequenceLength == 0)) &&
                ((selectionStartSite % manager.viewportLayout.getRulerSpacing() == 0) || (selectionStartSite == manager.maxSequenceLength))
                ) { // at a ruler
            paintSiteColumn(selectionStartSite - 1, params, gray, topSpanIndex, bottomSpanIndex, selectionWidth);            //paint the previous site and this ruler
        }
    }

    /**
     * Draws up to three layers at x = site centre + offset. First comes a ruler line from under
     * the site numbers to the bottom of all sequences. Then comes a bar over the selected rows,
     * unless site selection is suppressed. Last comes a strip three pixels wide over the residue
     * rows.
     */
    private void paintSiteColumn(int selectionStartSite, SequenceViewerPainter.PaintParameters params, boolean gray, int topSpanIndex, int bottomSpanIndex, double offset) {

        // If the selection covers row 0 through the last row, and contig ordering is on, the
        // bottom becomes the row shown last in contig order, so the bar reaches the lowest row on
        // screen.
        if (manager.viewportLayout.usesContigOrdering() && topSpanIndex <= 0 && bottomSpanIndex == manager.getSequenceCount() - 1) {
            bottomSpanIndex = manager.contigOrdering.fromContigIndex(manager.contigOrdering.getCount() - 1);
        }

        Point2D point = manager.locations.getPositionAt(0, selectionStartSite, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, leftPoint);

        int left = (int) Math.round(point.getX() + offset);
        int rulerStartY = (int) point.getY();

        int bottomY = (int) manager.locations.getPositionAt(0, selectionStartSite, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, leftPoint).getY();

        GeneiousGraphics2D g = params.graphics;
        g.setColor(gray ? lightGray : mediumGray);
        // The whole ruler line steps around translation rows using the top row's layout only.
        drawTranslatedLine(manager, topSpanIndex, selectionStartSite, left, rulerStartY, bottomY, g);

        if (!manager.scrollHelper.isSiteSelectionSuppressed()) {
            g.setColor(gray ? darkGray :
                    manager.painterController.colorScheme.getDefaultResidueColor(params));
            int selectionStartY = (int) manager.locations.getPositionAt(topSpanIndex, selectionStartSite,
                    SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, leftPoint).getY();
            int selectionEndY = (int) manager.locations.getPositionAt(bottomSpanIndex, selectionStartSite,
                    SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, leftPoint).getY();
            drawTranslatedLine(manager, topSpanIndex, selectionStartSite, left, selectionStartY, selectionEndY, g);
        }

        // The residue strip is skipped for a gray caret while site selection is suppressed, and
        // for a coloured selection while editing outside the overview.
        boolean skipResidueSelection = (gray && manager.scrollHelper.isSiteSelectionSuppressed()) || (!gray && manager.editing.isActive() && !params.overview);
        if (!skipResidueSelection) {
            if (!gray) {
                g.setColor(manager.painterController.colorScheme.getDefaultResidueColor(params));
            }
            int residueStrip_Top = (int) manager.locations.getPositionAt(topSpanIndex, selectionStartSite, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, leftPoint).getY();
            int residueStrip_Bottom = (int) manager.locations.getPositionAt(bottomSpanIndex, selectionStartSite, SequenceViewerLocations.CanvasPosition.BELOW_RESIDUES, leftPoint).getY();
            fillTranslatedRect(manager, topSpanIndex, selectionStartSite, left, residueStrip_Top, residueStrip_Bottom, g, 3);
        }
    }

    /**
     * Fills a vertical strip from spanTopY to spanBottomY, leaving the row of each visible
     * translation frame uncovered. Without visible translations it fills one block of fixed width
     * 3; its one caller passes 3 as width.
     */
    private static void fillTranslatedRect(SequenceViewerManager manager, int viewSpan, int actualSite, int left, int spanTopY,
                                           int spanBottomY, GeneiousGraphics2D g, int width) {
        if (!manager.viewportLayout.hasTranslations(viewSpan) || !manager.viewportLayout.areTranslationsVisible(viewSpan)) {
            g.fillRect(left - 1, spanTopY, 3, spanBottomY - spanTopY + 1);
        } else {
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (manager.viewportLayout.isFrameVisible(frame)) {
                    int frameTopY = (int) manager.locations.getFramePosition(viewSpan, actualSite,
                            SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES_NUMBERING, null, frame, leftPoint).getY();
                    // Fills down to the frame's numbering row, then continues below that
                    // translation row. The final block starts one pixel lower than the running
                    // top.
                    g.fillRect(left - 1, spanTopY, width, frameTopY - spanTopY);
                    spanTopY = frameTopY + manager.viewportLayout.getTranslationRowHeight();
                }
            }
            g.fillRect(left - 1, spanTopY + 1, width, spanBottomY - spanTopY + 1);
        }
    }

    /**
     * The line counterpart of fillTranslatedRect. After each visible frame it resumes one pixel
     * below the translation row, so the line does not cross translation residues.
     */
    private static void drawTranslatedLine(SequenceViewerManager manager, int viewSpan, int actualSite, int left, int spanTopY,
                                           int spanBottomY, GeneiousGraphics2D g) {
        if (!manager.viewportLayout.hasTranslations(viewSpan) || !manager.viewportLayout.areTranslationsVisible(viewSpan)) {
            g.drawLine(left, spanTopY, left, spanBottomY);
        } else {
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if (manager.viewportLayout.isFrameVisible(frame)) {
                    int frameTopY = (int) manager.locations.getFramePosition(viewSpan, actualSite,
                            SequenceViewerLocations.CanvasPosition.TRANSLATION_RESIDUES_NUMBERING, null, frame, leftPoint).getY();
                    g.drawLine(left, spanTopY, left, frameTopY);
                    spanTopY = frameTopY + manager.viewportLayout.getTranslationRowHeight() + 1;
                }
            }
            g.drawLine(left, spanTopY, left, spanBottomY);
        }
    }

    /**
     * Static scratch points that every instance shares. They are passed as the output argument to
     * position lookups, and each result is read right after its lookup.
     */
    private static Point2D.Double leftPoint = new Point2D.Double();
    private static Point2D.Double rightPoint = new Point2D.Double();
    private static Point2D.Double annotationStartPoint = new Point2D.Double();
    private static Point2D.Double annotationEndPoint = new Point2D.Double();
    private static Point2D.Double annotationMidPoint = new Point2D.Double();

    /**
     * Paints primarily  whatever appropriate for high selections (i.e., the "cursor").
     *
     * @param params The parameters with which to paint
     */
    void paintSelectionLayer(SequenceViewerPainter.PaintParameters params) {
        // The caret bar and site-selection bars are drawn only when painting the TOP, ALL or MAIN
        // region.
        boolean showCaretAndOutline = params.region == SequenceViewerPainter.PaintParameters.Region.TOP
                || params.region == SequenceViewerPainter.PaintParameters.Region.ALL
                || params.region == SequenceViewerPainter.PaintParameters.Region.MAIN;
        if (showCaretAndOutline) {

            int selectStart = manager.selectionManager.getCaretSite();
            int selectEnd = manager.selectionManager.getCaretSequence();

            // The gray caret bar needs visible selections, an unsuppressed and enabled cursor, a
            // caret site of at least 0, a caret sequence other than -2, and no drag in progress.
            if (params.selectionVisible && !params.suppressCursor && selectStart >= 0 && selectEnd != -2 && manager.scrollHelper.isCursorEnabled() && !manager.scrollHelper.isDragging() && manager.scrollHelper.getActiveDrag() == null) {
                paintSiteSelection(params, selectStart, selectEnd, selectEnd, true);
            }

            if (params.selectionVisible && !manager.selectionManager.isSiteSelectionEmpty()) {
                for (SelectedRegion region : manager.selectionManager.getSiteSelection().getRegions()) {
                    // selectionEnd holds the region's site range and selectionStart its sequence
                    // range. A bar is drawn only at the region's first site, across rows min to
                    // max - 1.
                    Interval selectionEnd = region.getSiteRange();
                    Interval selectionStart = region.getSequenceRange();
                    int selectScreenStart = selectionStart.getMin();
                    int screenEnd = selectionStart.getMaxExclusive() - 1;
                    paintSiteSelection(params, selectionEnd.getMin(), selectScreenStart, screenEnd, false);
                }
            }
        }

        // The cursor glyph goes at the scroll helper's cursor point, chosen by whether the cursor
        // is a top, bottom or left cursor. Any other active cursor draws nothing, and fails the
        // assertion when assertions are enabled.
        if (!params.suppressCursor && manager.scrollHelper.isCursorEnabled()) {
            if (manager.cursor.isActive()) {
                Point cursorPoint = manager.scrollHelper.getCursorPoint(true);
                SequenceViewerGeneiousGraphicsImplementation graphics = params.graphics;
                if (manager.cursor.isTopCursor()) {
                    graphics.drawTopCursor(cursorPoint.x, cursorPoint.y);
                } else if (manager.cursor.isBottomCursor()) {
                    graphics.drawBottomCursor(cursorPoint.x, cursorPoint.y);
                } else if (manager.cursor.isLeftCursor()) {
                    graphics.drawLeftCursor(cursorPoint.x, cursorPoint.y);
                } else {
                    assert false : "can i has cursor?";
                }
            }
        }

        manager.rendererSettings.paint(params.baseGraphics);

        // The dashed outline comes last, after the renderer settings have painted on the base
        // graphics.
        paintOutline(params);
    }

    /**
     * One-pixel dashes: three pixels drawn, two skipped.
     */
    private static final BasicStroke dashedStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{3.0f, 2.0f}, 0.0f);

    /**
     * Draws a dashed rectangle from the top of the outline's start position to the bottom of its
     * end position. min and abs keep the height positive when the bottom lies above the top.
     * Anti-aliasing is restored afterwards, but the stroke is reset to a plain one-pixel stroke
     * rather than to the previous stroke.
     */
    private void paintOutline(SequenceViewerPainter.PaintParameters params) {
        SequenceViewerScrollHelper.Outline outline = manager.scrollHelper.getOutline(false);
        if (outline != null && outline.isValid()) {
            SequenceViewerGeneiousGraphicsImplementation g = params.graphics;
            g.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
            boolean isAntiAliased = GraphicsUtilities.getAntiAliasing(g);
            GraphicsUtilities.setAntiAliasing(g,true);
            g.setStroke(dashedStroke);
            Point2D topLeft = manager.locations.getPositionAt(outline.getSequenceIndex(), outline.getStartRow(), SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
            Point2D bottomRight = manager.locations.getPositionAt(outline.getSequenceIndex(), outline.getEndRow(), SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
            int left = (int) topLeft.getX();
            int right = (int) bottomRight.getX();
            int top = (int) topLeft.getY();
            int bottom = (int) bottomRight.getY();
            g.drawRect(left, Math.min(top, bottom), right - left, Math.abs(bottom - top));
            GraphicsUtilities.setAntiAliasing(g,isAntiAliased);
            g.setStroke(new BasicStroke(1.0f));
        }
    }

    /**
     * Paints the ranges using the specified PaintParameters.
     *
     * @param ranges  The ranges which are visible, i.e. which may contain selections.
     * @param params  The paint parameters with which selections will be drawn.
     * @param editingIsVisible    Decides whether selections are shown
     * @param bounds  Regions used to check whether a single-sequence selection is visible
     */
    void paintCursorRanges(List<SegmentedCanvasRenderer.SequenceRange> ranges, SequenceViewerPainter.PaintParameters params, SequenceCanvasEditControl editingIsVisible, List<Rectangle> bounds) {
        if (!params.selectionVisible) {
            return;
        } else if (!editingIsVisible.isSelectionVisible()) {
            return;
        }
        // Used as the shift per border pass below.
        int numSequences = manager.getMaxSequenceLength();
        List<SelectedRegion> selectionRegions = manager.selectionManager.getSelectionState().getSelectedRegions();
        // With contig ordering, regions are rebuilt so their row ranges follow contig order.
        if (manager.viewportLayout.usesContigOrdering()) {
            selectionRegions = getSelectionRegions();
        }
        // More than 100 regions are replaced by the single bounding region of the selection.
        if (selectionRegions.size() > 100) {
            selectionRegions = Collections.singletonList(manager.selectionManager.getSelectionState().getBoundingRegion());
        }
        // Each later pass shifts the selection left by one sequence length
        for (int borderPass = 0; borderPass <= 3; borderPass++) {
            // Passes 1 to 3 run only for a single-sequence view that is neither an alignment nor
            // circular.
            if (borderPass <= 0 || (!manager.isAlignment() && manager.isSingleSequenceView() && !manager.graphicsTransformer.isCircular())) {
                for (SegmentedCanvasRenderer.SequenceRange thisRange : ranges) { // for each sequence in view...
                    for (SelectedRegion selectedRegion : selectionRegions) {
                        Interval selectionColumns = selectedRegion.getSiteRange();
                        Interval selectionRows = selectedRegion.getSequenceRange();
                        // A region is outlined when it is the only region, when it spans more than
                        // one row, or when its single row is not visible within the given bounds
                        // for this range.
                        if (selectionRegions.size() <= 1 || selectionRows.getLength() != 1||
                                !manager.painterController.isVisibleInRegion(selectionRows.getMin(), bounds, thisRange.startIndex, thisRange.endIndex, null, true))
                        {
                            if (selectionColumns == null) {
                                continue;
                            }
                            // With a max sequence length of 500, pass 1 turns site columns
                            // [510,520) into sites 10 to 19.
                            int startIndex = selectionColumns.getMin() - borderPass * numSequences;
                            int endIndex = selectionColumns.getMaxExclusive() - 1 - borderPass * numSequences;
                            int leftInView = startIndex;   // left edge of the region in view for this span
                            int rightInView = endIndex;
                            // On circular views the range is not clipped, so the span painter's
                            // one-length cap limits it instead.
                            if(!manager.graphicsTransformer.isCircular()) {
                                leftInView = Math.max(thisRange.startIndex, startIndex);  // left edge of the region in view for this span
                                 rightInView = Math.min(thisRange.endIndex, endIndex);
                            }
                            int actualRightEnd = findTrailingGapStart(manager, leftInView, rightInView);
                            int actualleftEnd = findLeadingGapEnd(manager, leftInView, actualRightEnd);
                            // Ranges made only of gaps leave left greater than right after
                            // trimming and are skipped.
                            if (actualleftEnd <= actualRightEnd) {
                                int topSpanIndex = selectionRows.getMin();
                                int bottomSpanIndex = selectionRows.getMaxExclusive() - 1;
                                // If the top row comes after the bottom row in contig order, the
                                // two are swapped, so the outline starts at the row shown higher
                                // on screen.
                                if (manager.viewportLayout.usesContigOrdering()) {
                                    int topContigIndex = manager.contigOrdering.toContigIndex(topSpanIndex);
                                    int bottomContigIndex = manager.contigOrdering.toContigIndex(bottomSpanIndex);
                                    if (topContigIndex > bottomContigIndex) {
                                        topSpanIndex = selectionRows.getMaxExclusive() - 1;
                                        bottomSpanIndex = selectionRows.getMin();
                                    }
                                }
                                // A null wrapper and row indices other than -2 select the outline
                                // branch of paintAnnotationSpan.
                                paintAnnotationRange(manager, params.graphics, topSpanIndex  , bottomSpanIndex, actualleftEnd, actualRightEnd, null);
                            }
                        }

                    }
                }
            }
        }
    }

    void paintAnnotationSelections(List<SegmentedCanvasRenderer.SequenceRange> ranges, SequenceViewerPainter.PaintParameters params, SequenceCanvasEditControl editingIsVisible) {
        if (!params.selectionVisible) {
            return;
        } else if (!editingIsVisible.isSelectionVisible()) {
            return;
        }

        for (SegmentedCanvasRenderer.SequenceRange thisRange : ranges) { // for each sequence in view...
            //Find selections in regions like thisRange below the annotations that will cause an overlap
            // annotation with them and repaint at least partially those annotations.
            int startViewRange = thisRange.startIndex;
            int endViewRange = thisRange.endIndex;


            SequenceViewerSelectionState selectionState = editingIsVisible.getSelectionState();
            // Intervals are asked for in single-sequence form when the view is single-sequence or
            // has a positive display length. The bounds are the left margin and either the display
            // length or the right margin.
            List<Interval> selectionIntervals = selectionState.getSelectedIntervals(manager.isSingleSequenceView() || manager.getDisplayLength() > 0, manager.getLeftMargin(), manager.getDisplayLength() > 0 ? manager.getDisplayLength() : manager.getRightMargin());
            Interval extension11 = null;
            SequenceAnnotationWrapper extendedAnnotation = null;
            AnnotationPosition identifier = selectionState.getSelectedAnnotation();
            if (identifier != null) {
                SequenceAnnotationWrapper selectedAnnotation = manager.annotationsManager.getWrapper(identifier);
                // The selected annotation's first interval is kept for cutting only if the
                // annotation has an extension, has at least one interval, is displayable, has a
                // selection index of at least 0, and extensions are shown.
                if (selectedAnnotation.hasExtension() && selectedAnnotation.getNumberOfIntervals() > 0 && selectedAnnotation.isDisplayable() && (Boolean) manager.controls.annotationOptions.showExtensions.getValue() && selectedAnnotation.getSelectionIndex() >= 0) {
                    extendedAnnotation = selectedAnnotation;
                    extension11 = selectedAnnotation.getInterval(0).asInterval();
                }
            }
            for (Interval range : selectionIntervals) {
                // Inclusive overlap test between the selection interval and this view range.
                if (range.getMin() <= endViewRange && range.getMaxInclusive() >= startViewRange) {
                    // Clipped to one site beyond each side of the view range, so the shading edges
                    // fall just off-screen.
                    Interval clippedRange = range.clipToRange(startViewRange - 1, endViewRange + 1);
                    SequenceAnnotationWrapper wrapper = null;
                    if (extension11 != null) {
                        // The annotation is passed for cutting only if its first interval overlaps
                        // the same widened range.
                        Interval clippedExtension = extension11.clipToRange(startViewRange - 1, endViewRange + 1);
                        if (clippedExtension.getLength() > 0) {
                            wrapper = extendedAnnotation;
                        }
                    }
                    // Row indices of -2 select the shading branch of paintAnnotationSpan.
                    paintAnnotationRange(manager, params.graphics, -2, -2, clippedRange.getMin(), clippedRange.getMaxInclusive(), wrapper);
                }
            }
        }
    }

    /**
     * Rebuilds the selected regions for contig ordering. Regions with the same site range are
     * merged into one entry, keyed by site range, whose row range is the span of contig positions
     * involved. Each span is then mapped back to row indices. The LinkedHashMap keeps the regions
     * in first-seen order.
     */
    private List<SelectedRegion> getSelectionRegions() {
        Map<Interval, Interval> accumulator = new LinkedHashMap<Interval, Interval>();

        SequenceViewerSelectionState selectionState = manager.selectionManager.getSelectionState();

        Interval alignedSelection = selectionState.getAlignedSelection();

        // An aligned selection becomes the only entry, keyed by its aligned site range.
        if (alignedSelection != null) {
            accumulator.put(selectionState.getAlignedSelectionSites(), alignedSelection);
        } else {
            for (SelectedRegion selectedRegion : selectionState.getSelectedRegions()) {
                // Here selectionRow holds the region's site range and selectionColumn its sequence
                // range.
                Interval selectionRow = selectedRegion.getSiteRange();
                Interval selectionColumn = selectedRegion.getSequenceRange();

                // A region that covers every sequence maps directly to contig positions from its
                // min up to the contig count.
                if (selectionColumn.getMin() <= 0 && selectionColumn.getMaxExclusive() == manager.getSequenceCount()) {
                    accumulator.put(selectionRow, new Interval(selectionColumn.getMin(), manager.contigOrdering.getCount()));
                } else {
                    // Each row is converted to its contig position and merged into the entry's
                    // bounding interval. With sites [5,10) and rows mapping to contig positions 4
                    // and 1, the entry becomes [1,5).
                    for (int column : selectionColumn) {
                        int alignedColumn = manager.contigOrdering.toContigIndex(column);
                        Interval rowRange = accumulator.get(selectionRow);
                        if (rowRange == null) {
                            accumulator.put(selectionRow, new Interval(alignedColumn));
                        } else if (!rowRange.contains(alignedColumn)) {
                            accumulator.put(selectionRow, new Interval(
                                    Math.min(alignedColumn, rowRange.getMin()),
                                    Math.max(alignedColumn + 1, rowRange.getMaxExclusive())));
                        }
                    }
                }
            }
        }

        List<SelectedRegion> result = new ArrayList<SelectedRegion>();
        for (Map.Entry<Interval, Interval> entry : accumulator.entrySet()) {
            Interval rowIntrivalForCanvas = entry.getValue();
            // Only the two end contig positions are mapped back to rows. The region then covers
            // every row index between those two rows, ordered low to high, with an exclusive max.
            int unalignedMin = manager.contigOrdering.fromContigIndex(rowIntrivalForCanvas.getMin());
            int unalignedMax = manager.contigOrdering.fromContigIndex(rowIntrivalForCanvas.getMaxInclusive());
            result.add(new SelectedRegion(new Interval(Math.min(unalignedMin, unalignedMax), Math.max(unalignedMin, unalignedMax) + 1), entry.getKey()));
        }

        return result;
    }


    /**
     * Changes the style used by later paints, through whichever renderer
     * manager.painterController.selectionRenderer points to.
     */
    public void setRenderStyle(RenderStyle renderStyle) {
        this.renderStyle = renderStyle;
    }

    /**
     * Selection drawing styles. STANDARD keeps the graphics colour and stroke and highlights
     * residues. The two cloning styles supply their own colour and stroke, and CLONING_VALIDATION
     * reports that residues should not be highlighted.
     */
    public enum RenderStyle {
        STANDARD, CLONING_FRAGMENT {
            // A 1.5-pixel stroke used for the outline edges in this style.
            private Stroke stroke = new BasicStroke(1.5f);
            private Color color = new Color(13557247);

            @Override
            Optional<Color> getSelectionBackgroundColorOverride() {
                return Optional.of(color) ;
            }

            @Override
            Optional<Stroke> getStrokeOverride() {
                return Optional.of(stroke) ;
            }
        }, CLONING_VALIDATION {
            // A 3-pixel stroke used for the outline edges in this style.
            private Stroke cloningValidationStroke = new BasicStroke(3.0f);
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

        /**
         * Default: no colour override, so callers keep the colour they were given.
         */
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
     * The style currently set on this renderer.
     */
    public RenderStyle getRenderStyle() {
        return renderStyle;
    }
}
