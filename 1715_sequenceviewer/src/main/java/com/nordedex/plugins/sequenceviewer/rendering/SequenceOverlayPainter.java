/*
 * Draws the overlays on the sequence canvas: residue selection fills, column-region fills with a
 * cut-out around an outlined annotation, frames around selected residue blocks, position tick
 * lines for the hover and keyboard positions, the edit cursor and the dashed drag box. Every
 * method reads its state from the shared SequenceViewerManager: selection, metrics, options, gap
 * columns and the locations that map residue and column indexes to canvas points. Column ranges go
 * through the same pipeline each time. They are first split at group boundaries when grouping is
 * on, then trimmed of gap columns at both ends, then turned into pixel edges from residue centres
 * plus or minus half a residue width, and finally filled or outlined. Coordinate lookups write
 * into static scratch points shared by every instance, so each result is read before the next
 * lookup reuses the same point.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.graphics.AnnotationSequenceHelper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationFilter;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.SelectionTracker;
import com.nordedex.plugins.sequenceviewer.selection.IntervalSelection;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionFilter;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the drawing of overlay visuals on the sequence canvas: selection
 * highlights, dashed selection box, annotation area fills, and position markers.
 */
public class SequenceOverlayPainter {

    /**
     * Source of all drawing state; it is read on every paint and never replaced after
     * construction.
     */
    private SequenceViewerManager viewModel;

    public SequenceOverlayPainter(SequenceViewerManager viewModel) {
        this.viewModel = viewModel;
    }

    /**
     * Paint the current sequence selection.
     */
    void paintSelectionHighlights(List<SequenceViewerCanvasPainter.ResidueSpan> residueSpans, SequenceViewerPainter.PaintParameters params,
            SelectionFilter selectionFilter) {
        // Nothing is drawn unless the paint operation asks for selection painting.
        if (!params.paintSelection) {
            return;
        }
        // Highlights are hidden while editing a non-composite paint whose filter excludes regions,
        // but an in-progress selection gesture (isSelecting) always shows them.
        boolean visible = !(viewModel.editState.isEditing() && !params.composite && !selectionFilter.includesRegions()) || viewModel.selectionTracker.isSelecting();
        if (!visible) {
            return;
        }

        // Read once so every span and every copy below uses the same selection snapshot.
        SequenceViewerSelectionState selectionState = viewModel.selectionManager.getSelectionState();

        // Copy 0 is the normal position; copies 1 to 3 are shifted by whole multiples of the shown
        // residue count and are painted only for circular sequences. For example, with 500 shown
        // residues, copy 2 looks for selections around span position plus 1000.
        for (int duplicateNumber = 0; duplicateNumber <= 3; duplicateNumber++) {
            for (SequenceViewerCanvasPainter.ResidueSpan residueSpan : residueSpans) {
                //only circular sequences are painted again for their duplicated copies
                if (!viewModel.isCircularSequence(residueSpan.sequenceIndex) && duplicateNumber > 0) {
                    continue;
                }
                // Selections come back in the circular coordinate system, which is why the copy
                // offset is added to the bounding box below instead of being taken off the
                // selection.
                IntervalSelection residueSelections = selectionState.getResidueSelection(residueSpan.sequenceIndex, viewModel.getCircularWrapLength());

                if(residueSelections.isEmpty()){
                    continue;
                }

                // More than 1000 intervals at under one pixel per residue would cost a lot to draw
                // and could not be seen, so this sequence's row is skipped.
                if(residueSelections.size() > 1000 && viewModel.metrics.residueWidth < 1){
                    //too many to draw and we cannot read them anyway
                    continue;
                }

                // Length of one copy of the sequence, used as the offset between copies.
                int totalNumberOfShownResidues = viewModel.sequences.getShownResidueCount(residueSpan.sequenceIndex);

                //we add two points either side of the visible area so that if the selection contains a sequence of characters
                //in a row they will 'join up'
                Interval boundingBox = new Interval(residueSpan.start + totalNumberOfShownResidues * duplicateNumber - 2,
                        residueSpan.end + totalNumberOfShownResidues * duplicateNumber + 2);

                // Only intervals touching the widened box are drawn; the two extra residues on
                // each side let runs that continue past the span join up.
                for (Interval intervalSelectedInCircularSequenceCoordinateSystem : residueSelections.getOverlapping(boundingBox)) {
                    // With overshoot 0 this removes the leading and trailing gap parts in compact
                    // mode and may return two pieces when the trailing part lies beyond the
                    // circular wrap length.
                    List<Interval> intervalsInNormalCoordinateSystem = clipToResidueRange(residueSpan.sequenceIndex, intervalSelectedInCircularSequenceCoordinateSystem, 0);
                    for (Interval intervalInNormalCoordinateSystem : intervalsInNormalCoordinateSystem) {
                        // Moves the piece back from copy coordinates to span coordinates and makes
                        // the end inclusive. For example, [1005, 1010) in copy 2 with 500 shown
                        // residues gives start 5 and end 9.
                        int start = intervalInNormalCoordinateSystem.getMin() - duplicateNumber * totalNumberOfShownResidues;
                        int end = intervalInNormalCoordinateSystem.getMaxExclusive() - 1 - duplicateNumber * totalNumberOfShownResidues;

                        // Clamped to the residues this span actually shows; a piece that lies
                        // fully outside clamps to start > end and is skipped.
                        start = Math.max(residueSpan.start, start);
                        end = Math.min(residueSpan.end, end);
                        if (start > end) {
                            continue;
                        }

                        // The filter checks run after clamping, so a sequence the filter excludes
                        // draws nothing for any of its pieces.
                        if(!selectionFilter.includesSequence(residueSpan.sequenceIndex)){
                            continue;
                        }

                        // Rows with a negative index are still painted when the highlight option
                        // is off; only non-negative sequence rows depend on it.
                        if (residueSpan.sequenceIndex >= 0 && !viewModel.options.highlightSequenceSelection.isEnabled()) {
                            continue;
                        }

                        // The colour is worked out from the paint parameters each time, so
                        // exported and on-screen paints can differ.
                        fillColumnRange(viewModel, params.graphics, residueSpan.sequenceIndex, start, end, viewModel.canvasPainter.selectionColor.colorFor(params));
                    }
                }
            }
        }
    }


    /**
     * Cuts a residue interval down to the part between the sequence's leading gaps and its
     * trailing gaps, widened on each side by overshoot. This happens only in compact mode and for
     * non-negative indexes; otherwise the interval is returned as is. For example, with 3 leading
     * gaps, trailing gaps from 20 and overshoot 0, [0, 25) becomes [3, 20).
     */
    private List<Interval> clipToResidueRange(int sequenceIndex, Interval residueInterval, int overshoot) {
        // Outside compact mode, or for a negative index, there is nothing to trim.
        if (sequenceIndex < 0 || !viewModel.metrics.isCompactMode()) {
            return Collections.singletonList(residueInterval);
        }
        SequenceCharSequence seq = viewModel.sequences.getCharSequence(sequenceIndex);
        int realStart = seq.getLeadingGapsLength();
        // For translations with a circular wrap the leading-gap trim is turned off, so the start
        // is not clipped by leading gaps.
        if (viewModel.getCircularWrapLength() > 0 && viewModel.translations.isTranslation(sequenceIndex)) {
            realStart = 0;
        }
        int trailingStartIndex = seq.getTrailingGapsStartIndex();
        int adjustedStart = realStart - overshoot;
        Interval startInterval = residueInterval;
        int trailingStartAdjust = trailingStartIndex + overshoot;
        // The interval is only rebuilt when it reaches past the residue range at either end;
        // otherwise the same object is returned.
        if (adjustedStart > residueInterval.getMin() || trailingStartAdjust < residueInterval.getMaxExclusive()) {
            //min is maybe not on a residue.
            int min = residueInterval.getMin();
            int maxExclusive = residueInterval.getMaxExclusive();
            int trueMinIndex = Math.max(min, adjustedStart);
            int trueMaxIndex = Math.min(maxExclusive, trailingStartAdjust);
            // A range that lies fully inside the gaps collapses to an empty interval at its
            // minimum instead of being inverted.
            if (trueMaxIndex < trueMinIndex) {
                trueMaxIndex = trueMinIndex;
            }
            startInterval = new Interval(trueMinIndex, trueMaxIndex);
        }

        // When a wrap length is set and the trailing gaps start past it, a second piece covers the
        // part beyond the wrap, shifted back by the wrap length. For example, with wrap 100,
        // trailing gaps from 130, no leading gaps and interval [0, 50), that piece is [0, 30).
        int startOfEndRegion = viewModel.getCircularWrapLength();
        if(startOfEndRegion > 0 && trailingStartIndex > startOfEndRegion) {
            int trueStartInEndPortion = Math.max(residueInterval.getMin(), adjustedStart - startOfEndRegion);
            int trueEndInEndPortion = Math.min(residueInterval.getMaxExclusive(), trailingStartIndex - startOfEndRegion + overshoot);
            if (trueEndInEndPortion < trueStartInEndPortion) {
                trueEndInEndPortion = trueStartInEndPortion;
            }
            Interval endInterval = new Interval(trueStartInEndPortion, trueEndInEndPortion);
            // The first piece is still returned, even when it is empty, so callers always get the
            // wrapped piece second.
            return Arrays.asList(startInterval, endInterval);
        }
        return Collections.singletonList(startInterval);
    }

    /**
     * Fills the inclusive column range start..end in one sequence row. start == end + 1 is
     * accepted as an empty range and ends up as a thin marker in fillColumnSpan.
     */
    private static void fillColumnRange(SequenceViewerManager viewModel, GeneiousGraphics2D g, int sequenceIndex, int start, int end, Color color) {
        if (start > end+1) {
            return;
        }
        // With group splitting on, the range is cut at each group end so that no fill crosses the
        // visual gap between groups. For example, with 10 residues per group, 7..24 is filled as
        // 7..9, 10..19 and 20..24.
        if(viewModel.options.grouping.splitAtGroups.value()) {
            for (int i = start; i <= end; i++) {
                // Last column of the group that holds i; for i = 13 and groups of 10 this is 10 +
                // 9 = 19.
                int endOfThirdOfCurrentGroup = i - i % viewModel.metrics.residuesPerGroup + viewModel.metrics.residuesPerGroup - 1;
                if (endOfThirdOfCurrentGroup < end) {
                    fillColumnSpan(viewModel, g, sequenceIndex, start, endOfThirdOfCurrentGroup, color);
                    start = endOfThirdOfCurrentGroup + 1;
                    // Jumps the loop to the group end, so the next pass starts at the first column
                    // of the next group.
                    i = endOfThirdOfCurrentGroup;
                } else {
                    break;
                }
            }
        }
        // Fills whatever is left after the last full group, or the whole range when splitting is
        // off.
        fillColumnSpan(viewModel, g, sequenceIndex, start, end, color);
    }

    /**
     * Trims gap columns from both ends and then fills one rectangle, residueHeight + 2 high,
     * centred on the start residue's row. End is trimmed first and the trimmed end is used for the
     * start scan; an all-gap range therefore becomes start == end + 1.
     */
    private static void fillColumnSpan(SequenceViewerManager viewModel, GeneiousGraphics2D g, int sequenceIndex, int start, int end, Color color) {
        end = lastNonGapFrom(viewModel, start, end);
        start = firstNonGapFrom(viewModel, start, end);

        // Both lookups pass the static scratch points, so their coordinates must be read before
        // any other lookup reuses those points.
        Point2D startPoint = viewModel.locations.getResiduePoint(sequenceIndex, start, startScratchPoint);
        Point2D endPoint = viewModel.locations.getResiduePoint(sequenceIndex, end, endScratchPoint);

        int height = viewModel.metrics.residueHeight +2;
        double halfCharWidth = viewModel.metrics.residueWidth / 2.0;
        int left = (int) Math.round(startPoint.getX() - halfCharWidth);
        int right = (int) Math.round(endPoint.getX() + halfCharWidth);
        // height / 2 is integer division, so an odd height puts the extra pixel below the centre;
        // for height 15 the top is centre minus 7.
        int top = (int) Math.round(startPoint.getY() - height / 2);
        int bottom = top + height;

        boolean shouldFill = true;
        if (bottom < top) {
            //inverted coordinates: fill a one pixel wide strip at the right edge, then continue with a normal rectangle
            fillColumnRect(g, right, right, bottom - height + 1, bottom, color);
            //we dont want to let the fillColumnRect below have a negative width either!
            bottom = top + height;
            right = left;
            if(start == viewModel.alignmentLength) {
                shouldFill = false;
            }
        }
        // A range left with only gap columns has no residue of its own, so it is drawn as a
        // zero-width rectangle at the midpoint between the two edges. fillColumnRect still widens
        // it to two pixels.
        if (start == end + 1) {
            //handle annotation regions covering only inserted gaps
            int averageX = (int) ((long) left + right) / 2;
            left = averageX;
            right = averageX;
        }
        if(shouldFill) {
            fillColumnRect(g, left, right, top, bottom, color);
        }
    }

    /**
     * Moves start right past gap columns but never beyond end; if every column is a gap it returns
     * end + 1.
     */
    private static int firstNonGapFrom(SequenceViewerManager viewModel, int start, int end) {
        while (end >= start && viewModel.gapColumns.isGap(start)) {
            start++;
        }
        return start;
    }

    /**
     * Moves end left past gap columns but never before start; if every column is a gap it returns
     * start - 1.
     */
    private static int lastNonGapFrom(SequenceViewerManager viewModel, int start, int end) {
        while (end >= start && viewModel.gapColumns.isGap(end)) {
            end--;
        }
        return end;
    }

    /**
     * The rectangle runs from left - 1 to right inclusive, so it is right - left + 2 wide. For
     * example, left 10 and right 20 fill x 9 with width 12.
     */
    private static void fillColumnRect(GeneiousGraphics2D g, int left, int right, int top, int bottom, Color color) {
        g.setColor(color);
        g.fillRect(left - 1, top, right + 1 - (left - 1), bottom - top);
    }

    /**
     * Splits an inclusive column range at group ends, in the same way as fillColumnRange, and
     * draws each piece with drawRangeBoundaries. Unlike fillColumnRange it returns at once when
     * start == end + 1.
     */
    private static void fillRangeAroundAnnotations(SequenceViewerManager viewModel, GeneiousGraphics2D g, int topSequence, int bottomSequence, int start, int end, SequenceAnnotationWrapper wrapper) {
        if (start > end) {
            return;
        }

        if(viewModel.options.grouping.splitAtGroups.value()) {
            for (int i = start; i <= end; i++) {
                int endOfThirdOfCurrentGroup = i - i % viewModel.metrics.residuesPerGroup + viewModel.metrics.residuesPerGroup - 1;
                if (endOfThirdOfCurrentGroup < end) {
                    drawRangeBoundaries(viewModel, g, topSequence, bottomSequence, start, endOfThirdOfCurrentGroup, wrapper);
                    start = endOfThirdOfCurrentGroup + 1;
                    i = endOfThirdOfCurrentGroup;
                } else {
                    break;
                }
            }
        }
        drawRangeBoundaries(viewModel, g, topSequence, bottomSequence, start, end, wrapper);
    }

    /**
     * Draws one column range either as a filled band across all sequences (topSequence == -2) or
     * as a frame around rows topSequence..bottomSequence. Horizontal edges always come from row 0
     * positions.
     */
    private static void drawRangeBoundaries(SequenceViewerManager viewModel, GeneiousGraphics2D g, int topSequence, int bottomSequence, int start, int end, SequenceAnnotationWrapper wrapper) {
        end = lastNonGapFrom(viewModel, start, end);
        start = firstNonGapFrom(viewModel, start, end);
        // In circular view a range is capped at one full turn. For example, with 100 columns,
        // 10..150 becomes 10..109.
        if (viewModel.viewMode.isCircular()) {
            int width = viewModel.alignmentLength;
            if (end >= start + width) {
                end = start + width - 1;
            }
        }

        Point2D startPoint = viewModel.locations.getResiduePoint(0, start, startScratchPoint);
        Point2D endPoint = viewModel.locations.getResiduePoint(0, end, endScratchPoint);
        double halfCharWidth = viewModel.metrics.residueWidth / 2.0;
        int left = (int) Math.round(startPoint.getX() - halfCharWidth);
        int right = (int) Math.round(endPoint.getX() + halfCharWidth);
        // -2 marks a column region that spans every sequence, so it is filled from under the site
        // numbers to the bottom of all sequences.
        if(topSequence == -2) {
            //column region spanning all sequences
            int top = (int) viewModel.locations.getPoint(0, start, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, startScratchPoint).getY();
            int bottom = (int) viewModel.locations.getPoint(0, end, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, startScratchPoint).getY();
            g.setColor(CanvasColors.REGION_HIGHLIGHT);

            // Edges within a few pixels of the canvas edge snap to it, so no thin unfilled strip
            // is left at the border.
            if(left <= viewModel.metrics.getLeftEdge() + 5) {
                left = viewModel.metrics.getLeftEdge();
            }
            if(right >= viewModel.metrics.getRightEdge() - 6) {
                right = viewModel.metrics.getRightEdge();
            }
            Rectangle regionRect = new Rectangle(left + 1, top, right - left - 1, bottom - top + 1);
            // With an outlined annotation the band is filled with the annotation's box cut out;
            // without one it is a plain rectangle.
            if(wrapper != null) {
                fillAreaMinusAnnotation(wrapper, viewModel, g, regionRect, start, end, halfCharWidth);
            } else {
                g.fillRect(regionRect.x, regionRect.y, regionRect.width, regionRect.height);
            }
        } else {
            int top = (int) viewModel.locations.getPoint(0, start, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, startScratchPoint).getY();

            //outline the selected columns, breaking the lines at per-sequence site numbers
            g.setColor(Color.GRAY);
            // True when bottomSequence is under topSequence + 1000. The per-row walk over
            // site-number rows below only runs for spans of fewer than 1000 rows.
            boolean largeRegion = topSequence + 1000 > bottomSequence;
            if (largeRegion) {
                for (int sequence = topSequence; sequence <= bottomSequence; sequence++) {
                    // Each row that shows its own site numbers breaks the vertical lines. A
                    // segment is drawn down to one pixel above that row, and the next segment
                    // starts under the row's site numbers.
                    if (viewModel.options.perSequenceSiteNumbers.isShownFor(sequence)) {
                        int bottom = (int) viewModel.locations.getPoint(sequence, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, startScratchPoint).getY() - 1;
                        g.drawLine(left, top, left, bottom);
                        g.drawLine(right, top, right, bottom);
                        top = (int) viewModel.locations.getPoint(sequence, start, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, startScratchPoint).getY();
                    }
                }
            }
            // The last segment reaches the bottom of all sequences and uses the end column's
            // position.
            int bottom = (int) viewModel.locations.getPoint(0, end, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, startScratchPoint).getY();
            g.drawLine(left, top, left, bottom);
            g.drawLine(right, top, right, bottom);

            //mark start and end base positions
            if(viewModel.getSequenceCount() > 1) {
                top = (int) viewModel.locations.getPoint(topSequence, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, startScratchPoint).getY() + 1;
                g.setColor(Color.GRAY);
                g.drawLine(left - 1 + 1, top + 1 - 2, right, top + 1 - 2);
                g.setColor(Color.BLACK);
                g.drawLine(left - 1, top - 2, right - 1, top - 2);
                if (largeRegion) {
                    for (int sequence = topSequence; sequence <= bottomSequence; sequence++) {
                        if (viewModel.options.perSequenceSiteNumbers.isShownFor(sequence)) {
                            bottom = (int) viewModel.locations.getPoint(sequence, start, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, startScratchPoint).getY() - 2;
                            g.setColor(Color.GRAY);
                            g.drawLine(left, top, left, bottom);
                            g.drawLine(right, top, right, bottom);
                            g.setColor(Color.BLACK);
                            g.drawLine(left - 1, top, left - 1, bottom);
                            g.drawLine(right - 1, top, right - 1, bottom);
                            top = (int) viewModel.locations.getPoint(sequence, start, SequenceViewerLocations.CanvasPosition.UNDER_PER_SEQUENCE_SITE_NUMBERS, startScratchPoint).getY();
                        }
                    }
                }
                // The frame's bottom edge is placed at the bottom of the last selected row at the
                // end column.
                bottom = (int) viewModel.locations.getPoint(bottomSequence, end, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, startScratchPoint).getY();
                if(viewModel.translations.isTranslation(bottomSequence)) {
                    bottom -= viewModel.metrics.getTranslationHeight();//if it's translation, we draw the fwd and rev pair as, basically, one sequence
                }
                g.setColor(Color.GRAY);
                g.drawLine(left, top, left, bottom);
                g.drawLine(right, top, right, bottom);
                g.setColor(Color.BLACK);
                g.drawLine(left - 1, top, left - 1, bottom);
                g.drawLine(right - 1, top, right - 1, bottom);
                g.setColor(Color.GRAY);
                g.drawLine(left - 1 + 1, bottom, right, bottom);
                g.setColor(Color.BLACK);
                g.drawLine(left - 1, bottom - 1, right - 1, bottom - 1);
            }
        }
    }

    /**
     * Fills an area around an annotation.
     *
     *
     * @param wrapper        The wrapper that the annotation bars will be drawn for
     * @param viewerModel        the view model
     * @param g              The graphics object to paint on.
     * @param regionRect     The rectangle representing the region being drawn
     * @param startBaseRegion Where the region starts. This is to check if it intersects with an gene mark.
     * @param endBaseRegion where the region ends.
     * @param halfCharWidth  Half the width of a residue. Used to extend the region to fit under the gene mark.
     */
    private static void fillAreaMinusAnnotation(SequenceAnnotationWrapper wrapper, SequenceViewerManager viewerModel, GeneiousGraphics2D g, Rectangle regionRect, int startBaseRegion,
                                                int endBaseRegion, double halfCharWidth) {
        // Starts with the whole region as a single area. If the annotation's first visible
        // interval overlaps the region's columns, a box around the annotation bar (plus room for
        // its label) is cut out before the rest is filled as polygons.
        List<Area> areas = Collections.singletonList(new Area(regionRect));
        SequenceAnnotationInterval interval = wrapper.getVisibleInterval(0);
        if (interval != null) {
            // The visible interval is clipped to the region, so only the columns both share decide
            // where the box goes.
            Interval intervalClippedTolVisibleRange = interval.asInterval();
            int annotationStartBase = Math.max(intervalClippedTolVisibleRange.getMin(), startBaseRegion);
            int annotationEndBase = Math.min(intervalClippedTolVisibleRange.getMaxInclusive(), endBaseRegion);

            if (annotationStartBase <= annotationEndBase) {
                Point2D interGeneStart = viewerModel.locations.getResiduePoint(wrapper.getSequenceIndex(), annotationStartBase, annotationStartPoint);
                Point2D geneStart = viewerModel.locations.getAnnotationPoint(wrapper.getSequenceIndex(), annotationStartBase, SequenceViewerLocations.CanvasPosition.ANNOTATION, wrapper.getTrack(), annotationMidPoint);
                Point2D geneEnd = viewerModel.locations.getAnnotationPoint(wrapper.getSequenceIndex(), annotationEndBase, SequenceViewerLocations.CanvasPosition.ANNOTATION, wrapper.getTrack(), annotationEndPoint);

                // The bar thickness depends on whether annotations track inserted gaps and on the
                // current scales, so the cut-out matches the drawn bar height.
                boolean annotationTracksInsertedGaps = viewerModel.options.annotationLayout.getGapMode().tracksInsertedGaps();
                double halfAnnotationThickness = wrapper.getShape().getThickness(annotationTracksInsertedGaps,
                        viewerModel.metrics.getHorizontalScale(), viewerModel.metrics.residueWidth, viewerModel.metrics.getVerticalScale(), wrapper.getInterval(0), viewerModel.options.annotationStyle.annotationHeight.value()) / 2.0;
                int padding = 5;
                // When the residue row is lower on the canvas than the annotation point, the label
                // room is added above the bar; otherwise it is added below.
                boolean strands = interGeneStart.getY() > geneStart.getY();//Is on the '-' strand.
                boolean showRemainder = viewerModel.metrics.hasAnnotationLabels();
                if (showRemainder) {
                    padding += wrapper.hasLabel() ? SequenceCanvasAnnotationRenderer.getLabelHeight() : 0;
                } else {
                    // Without annotation labels no room is added beyond the bar itself, not even
                    // the base 5 pixels.
                    padding = 0;
                }
                int left = (int) Math.round(geneStart.getX() - halfCharWidth) - 2;
                int right = (int) Math.round(geneEnd.getX() + halfCharWidth);
                int top = (int) Math.round(geneStart.getY() - halfAnnotationThickness - (strands ? padding : 0));
                int bottom = (int) Math.round(geneEnd.getY() + halfAnnotationThickness + (strands ? 0 : padding));
                Rectangle initialGeneRect = new Rectangle(left + 1, top, right - left - 1, bottom - top + 1);
                /*
                 * Removes any gene block areas from the area to draw.
                 */
                if (areas.get(0).contains(initialGeneRect)) {
                    //annotation fully fits inside the rect (and usually not 'at the edges')
                    //we are going to cut this rectangle in the middle, which will produce complex overlapping shapes
                    //for which the 'point in' test will fail.
                    //so we have to cut it in two such that the annotation doesn't cross the cut point
                    areas.get(0).subtract(new Area(initialGeneRect));

                    // After the hole is cut, the area is split at the horizontal middle of the
                    // annotation box into a left part and a right part, so neither part has a
                    // hole.
                    Area keepLeft = new Area(areas.get(0));
                    Area keepRight = new Area(areas.get(0));
                    // Distance from the area's left edge to the box centre. For example, with the
                    // area starting at x 100 and a box at x 140 that is 40 wide, this is 60, so
                    // the left part keeps x below 160.
                    int widthOfLeft = initialGeneRect.x + initialGeneRect.width / 2 - keepLeft.getBounds().x;
                    keepLeft.subtract(new Area(new Rectangle(regionRect.x + widthOfLeft, regionRect.y, regionRect.width - widthOfLeft, regionRect.height)));
                    keepRight.subtract(new Area(new Rectangle(regionRect.x, regionRect.y, widthOfLeft, regionRect.height)));
                    areas = Arrays.asList(keepLeft, keepRight);
                } else if(areas.get(0).intersects(initialGeneRect)) {
                    areas.get(0).subtract(new Area(initialGeneRect));
                }
            }
        }


        for (Area shape : areas) {
            // Each closed subpath becomes its own polygon. Points are added from the first
            // coordinate pair of each segment, truncated to whole pixels, and are filled when
            // SEG_CLOSE is reached.
            PathIterator pathIterator = shape.getPathIterator(null);
            Polygon p = null;
            float[] data = new float[6];
            while (!pathIterator.isDone()) {
                int type = pathIterator.currentSegment(data);
                if(type == PathIterator.SEG_CLOSE) {
                    g.fillPolygon(p);
                    p = null;
                } else {
                    if (p == null) {
                        p = new Polygon();
                    }
                    p.addPoint((int) data[0], (int) data[1]);
                }
                pathIterator.next();
            }
            if(p != null) {
                //For any unclosed polygons.
                g.fillPolygon(p);
            }
        }
    }

    /**
     * Light is used for the hover line across all rows, medium for keyboard selection lines, and
     * dark for the hover line within its own row.
     */
    private static final Color LIGHT_TICK_COLOR = new Color(220, 220, 220);
    private static final Color MEDIUM_TICK_COLOR = new Color(190, 190, 190);
    private static final Color DARK_TICK_COLOR = new Color(150, 150, 150);

    /**
     * Paints a tick marker to show a base/amino position
     *
     * @param params The paint parameters the paint operation was started with.
     * @param column Column of the position marker to paint
     * @param topSequence the top sequence
     * @param bottomSequence the bottom sequence
     * @param selection whether the marker is for the hovered position rather than a selected region
     */
    private void paintPositionMarkers(SequenceViewerPainter.PaintParameters params, int column, int topSequence, int bottomSequence, boolean selection) {
        // A negative column means there is no position to mark.
        if (column < 0) {
            return;
        }

        double xOffset = viewModel.metrics.residueWidth / 2.0;

        // The line normally sits on the left edge of the column. With group splitting, column ==
        // alignmentLength is past the last column, so it is drawn only from the previous column
        // below.
        if (!viewModel.options.grouping.splitAtGroups.value() || column < viewModel.alignmentLength) {
            drawPositionLine(column, params, selection, topSequence, bottomSequence, -xOffset);
        }

        // At a group start (or the alignment end) a second line is drawn on the right edge of the
        // previous column, so the marker shows on both sides of the gap between groups. For
        // example, with groups of 10, column 20 marks the left edge of 20 and the right edge of
        // 19.
        if (viewModel.options.grouping.splitAtGroups.value() && (column > 0 || viewModel.alignmentLength == 0) && (column % viewModel.metrics.getColumnsPerGroup() == 0 || column == viewModel.alignmentLength)) {
            drawPositionLine(column - 1, params, selection, topSequence, bottomSequence, xOffset);
        }
    }

    private void drawPositionLine(int column, SequenceViewerPainter.PaintParameters params, boolean selection, int topSequence, int bottomSequence, double xOffset) {
        // In compact mode a range that covers every sequence from the top is extended down to the
        // last displayed row, which may be a different sequence index from count - 1.
        if(viewModel.metrics.isCompactMode() && topSequence <= 0 && bottomSequence == viewModel.getSequenceCount() - 1) {
            bottomSequence = viewModel.sequenceOrder.toSequenceIndex(viewModel.sequenceOrder.getDisplayedCount() - 1);
        }
        // The pale line runs the full canvas height, from under the site numbers to the bottom of
        // all sequences.
        Point2D point = viewModel.locations.getPoint(0, column, SequenceViewerLocations.CanvasPosition.UNDER_SITE_NUMBERS, startScratchPoint);
        int x = (int) Math.round(point.getX() + xOffset);
        int y1 = (int) point.getY();
        int y2 = (int) viewModel.locations.getPoint(0, column, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_ALL_SEQUENCES, startScratchPoint).getY();

        GeneiousGraphics2D g = params.graphics;
        g.setColor(selection ? LIGHT_TICK_COLOR : MEDIUM_TICK_COLOR);
        g.drawLine(x, y1, x, y2);
        // During a drag only the pale full-height line is drawn; otherwise a stronger line covers
        // just the rows topSequence..bottomSequence.
        if (!viewModel.selectionTracker.isDragging()) {
            g.setColor(selection ? DARK_TICK_COLOR : viewModel.canvasPainter.selectionColor.colorFor(params));
            g.drawLine(x, (int)viewModel.locations.getPoint(topSequence, column, SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, startScratchPoint).getY(),
                    x, (int)viewModel.locations.getPoint(bottomSequence, column, SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, startScratchPoint).getY());
        }

        // The 3-pixel insertion bar is left out for the hover marker while dragging, and for
        // keyboard markers while editing outside a composite paint.
        boolean showInsertionGapMarker = !(selection && viewModel.selectionTracker.isDragging() || !selection && ( viewModel.editState.isEditing() ) && !params.composite);
        if (showInsertionGapMarker) {
            // The hover bar keeps the colour set just above (dark tick colour); keyboard bars use
            // the selection colour.
            if (!selection) {
                g.setColor(viewModel.canvasPainter.selectionColor.colorFor(params));
            }
            int top = (int) viewModel.locations.getPoint(topSequence, column, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, startScratchPoint).getY();
            int bottom = (int) viewModel.locations.getPoint(bottomSequence, column, SequenceViewerLocations.CanvasPosition.BELOW_RESIDUES, startScratchPoint).getY();
            g.fillRect(x - 1, top, 3, bottom - top + 1);
        }
    }

    // Scratch points that are mutated and reused to avoid excessive object creation.
    private static Point2D.Double startScratchPoint = new Point2D.Double();
    /**
     * Static, so every painter instance shares them; they hold only the latest lookup result and
     * are not tied to any one paint.
     */
    private static Point2D.Double endScratchPoint = new Point2D.Double();

    /**
     * Used only by fillAreaMinusAnnotation, so its three annotation lookups do not overwrite the
     * region's start and end points.
     */
    private static Point2D.Double annotationStartPoint = new Point2D.Double();
    private static Point2D.Double annotationMidPoint = new Point2D.Double();
    private static Point2D.Double annotationEndPoint = new Point2D.Double();


    /**
     * Paints decorations over the sequences: position markers, cursors etc.
     * @param params Paint parameters of the paint operation
     */
    void paintOverlays(SequenceViewerPainter.PaintParameters params) {
        // Hover and keyboard markers are drawn only when painting the top, whole or main region;
        // the cursor, overlay markers and drag box are drawn for every region.
        boolean doInteractiveLayer = params.region == SequenceViewerPainter.PaintParameters.Region.TOP
                || params.region == SequenceViewerPainter.PaintParameters.Region.ALL
                || params.region == SequenceViewerPainter.PaintParameters.Region.MAIN;
        if(doInteractiveLayer) {
            int pos = viewModel.selectionManager.getHoverColumn();
            int seq = viewModel.selectionManager.getHoverSequence();
            // The hover marker needs a valid hover column, a hover row other than -2, the mouse
            // inside the canvas, and a paint that is not an export.
            if (params.paintSelection && !params.exporting && pos >= 0 && seq != -2 && viewModel.selectionTracker.isMouseInside()) {
                paintPositionMarkers(params, pos, seq, seq, true);
            }

            if (params.paintSelection && !viewModel.selectionManager.isKeyboardSelectionEmpty()) {
                // Each keyboard region gets one marker at its first column, covering its sequence
                // rows from first to last inclusive.
                for (SelectedRegion region : viewModel.selectionManager.getKeyboardSelection().getRegions()) {
                    paintPositionMarkers(params, region.getColumns().getMin(), region.getSequences().getMin(), region.getSequences().getMaxExclusive() - 1, false);
                }
            }
        }


        // The cursor shape follows the cursor mode: insert, replace or delete.
        if (!params.exporting && viewModel.selectionTracker.isMouseInside() && viewModel.cursorMode.isShown()) {
            // Paint cursor.
            Point point = viewModel.selectionTracker.getCursorLocation(true);
            SequenceViewerGeneiousGraphicsImplementation noIndexGraphics = params.graphics;
            if (viewModel.cursorMode.isInsert()) {
                noIndexGraphics.drawInsertCursor(point.x, point.y);
            } else if (viewModel.cursorMode.isReplace()) {
                noIndexGraphics.drawReplaceCursor(point.x, point.y);
            } else if (viewModel.cursorMode.isDelete()) {
                noIndexGraphics.drawDeleteCursor(point.x, point.y);
            } else {
                assert false : "can i has cursor?";
            }
        }

        // Drawn on the raw graphics, not on the viewer's wrapped graphics.
        viewModel.overlayMarkers.paint(params.rawGraphics);

        // Painted last so the drag box sits above everything else.
        paintDashedSelectionBox(params);
    }

    /**
     * One-pixel dashed stroke, 3 pixels drawn and 2 left blank.
     */
    private static final BasicStroke DASHED_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{3, 2}, 0);
    private void paintDashedSelectionBox(SequenceViewerPainter.PaintParameters params) {
        // Only a visible drag selection is outlined; null or hidden draws nothing.
        SelectionTracker.SelectionRange selection = viewModel.selectionTracker.getDragSelection(false);
        if(selection == null || !selection.isVisible()) {
            return;
        }
        SequenceViewerGeneiousGraphicsImplementation g = params.graphics;
        g.setColor(Color.BLACK);
        // The stroke-normalized flag is saved and forced on for the dashed box, then set back
        // afterwards.
        boolean eventually_restore = AnnotationSequenceHelper.isStrokeNormalized(g);
        AnnotationSequenceHelper.setStrokeNormalized(g, true);
        g.setStroke(DASHED_STROKE);

        final Point2D selectionStartPoint = viewModel.locations.getPoint(selection.getSequenceIndex(), selection.getStartColumn(), SequenceViewerLocations.CanvasPosition.TOP_OF_THIS_SEQUENCE, null);
        final Point2D selectionEndPoint = viewModel.locations.getPoint(selection.getSequenceIndex(), selection.getEndColumn(), SequenceViewerLocations.CanvasPosition.BOTTOM_OF_THIS_SEQUENCE, null);
        int selectionStartX = (int) selectionStartPoint.getX();
        int selectionEndX = (int) selectionEndPoint.getX();
        int selctionStartY = (int) selectionStartPoint.getY();
        int selectionEndY = (int) selectionEndPoint.getY();
        // min and abs keep the height positive when the end row lies above the start row.
        g.drawRect(selectionStartX, Math.min(selctionStartY, selectionEndY), selectionEndX - selectionStartX, Math.abs(selectionEndY - selctionStartY));
        AnnotationSequenceHelper.setStrokeNormalized(g, eventually_restore);
        // The stroke is left as a plain one-pixel line and not the stroke that was set before this
        // call.
        g.setStroke(new BasicStroke(1));
    }

    /**
     * Frames every selected block of residues. It needs selection painting and a filter that
     * includes regions.
     */
    void paintSelectedResidueBlocks(List<SequenceViewerCanvasPainter.WrappedRange> residueSpans, SequenceViewerPainter.PaintParameters painterParams, SelectionFilter selectionFilter, List<Rectangle> regionsPainted) {
        if(!painterParams.paintSelection) {
            return;
        }
        if(!selectionFilter.includesRegions()) {
            return;
        }

        int colOffset = viewModel.getCircularColumnOffset();
        List<SelectedRegion> regions = viewModel.selectionManager.getSelectionState().getSelectedRegions();
        // Compact mode merges regions by column range in display order, so blocks whose rows are
        // split up by the display order become one frame.
        if (viewModel.metrics.isCompactMode()) {
            regions = collectSelectedRegions();
        }
        // More than 100 regions are replaced by their single bounding region to limit drawing
        // cost.
        if (regions.size() > 100) {
            regions = Collections.singletonList(viewModel.selectionManager.getSelectionState().getBoundingRegion());
        }

        for (int duplicateNumber = 0; duplicateNumber <= 3; duplicateNumber++) {
            // Copy 0 is always drawn. Copies 1 to 3, shifted left by multiples of the circular
            // column offset, are drawn only in a non-linear, non-circular view that holds circular
            // sequences.
            if (duplicateNumber <= 0 || !viewModel.isLinearView() && viewModel.hasCircularSequences() && !viewModel.viewMode.isCircular()) {

                for (SequenceViewerCanvasPainter.WrappedRange residueSpan : residueSpans) {
                    for (SelectedRegion selectionRange : regions) {
                        Interval columnSpan = selectionRange.getColumns();
                        Interval residueSpan1 = selectionRange.getSequences();

                        //we want to see the selected insertion gap, if it's all there's selected.
                        if (!(residueSpan1.getLength() == 1 && viewModel.canvasPainter.isInsertionGapPainted(residueSpan1.getMin(), regionsPainted, residueSpan.start, residueSpan.end, null, true)) && columnSpan != null) {
                            int start = columnSpan.getMin() - duplicateNumber * colOffset;
                            int end = columnSpan.getMaxExclusive() - 1 - duplicateNumber * colOffset;

                            // In circular view the columns are not clamped to the wrapped range;
                            // drawRangeBoundaries caps them to one turn instead.
                            if (!viewModel.viewMode.isCircular()) {
                                start = Math.max(residueSpan.start, start);
                                end = Math.min(residueSpan.end, end);
                            }

                            int lastCol = lastNonGapFrom(viewModel, start, end);
                            int firstCol = firstNonGapFrom(viewModel, start, lastCol);
                            // Both ends are trimmed of gap columns; a block with only gaps in this
                            // range draws nothing.
                            if (firstCol > lastCol) {
                                //none of the selected positions are in this span
                                continue;
                            }
                            int seqMin = residueSpan1.getMin();
                            int seqMax = residueSpan1.getMaxExclusive() - 1;
                            // When display order is the reverse of index order, the row bounds are
                            // swapped so the frame goes from the row displayed first to the row
                            // displayed last.
                            if (viewModel.metrics.isCompactMode() && viewModel.sequenceOrder.toDisplayIndex(seqMin) > viewModel.sequenceOrder.toDisplayIndex(seqMax)) {
                                seqMin = residueSpan1.getMaxExclusive() - 1;
                                seqMax = residueSpan1.getMin();
                            }
                            fillRangeAroundAnnotations(viewModel, painterParams.graphics, seqMin, seqMax, firstCol, lastCol, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills every selected column span that overlaps each wrapped range as a band across all
     * sequences. The band has a hole around the selected annotation when that annotation is
     * visible, has intervals, is ungapped and the outline option is on.
     */
    void paintAnnotationRegions(List<SequenceViewerCanvasPainter.WrappedRange> residueSpans, SequenceViewerPainter.PaintParameters painterParams, SelectionFilter selectionFilter) {
        if(!painterParams.paintSelection) {
            return;
        }
        if(!selectionFilter.includesRegions()) {
            return;
        }

        for (SequenceViewerCanvasPainter.WrappedRange residueSpan : residueSpans) {
            int start = residueSpan.start;
            int end = residueSpan.end;
            SequenceViewerSelectionState state = selectionFilter.getSelectionState();

            // The first argument says whether circular handling is needed. The second is the wrap
            // length when one is set, and the circular column offset otherwise.
            List<Interval> spans = state.getSelectedColumnSpans(viewModel.hasCircularSequences() || viewModel.getCircularWrapLength() > 0, viewModel.getCircularWrapLength() > 0 ? viewModel.getCircularWrapLength() : viewModel.getCircularColumnOffset());
            AnnotationFilter annotationFilter = state.getSelectedAnnotation();

            final SequenceAnnotationWrapper annotation;
            Interval intervalCover = null;
            if(annotationFilter != null) {
                SequenceAnnotationWrapper wrapper = viewModel.annotationWrappers.getWrapper(annotationFilter);
                if(wrapper.isVisible()) {
                    if(wrapper.getNumberOfIntervals() > 0) {
                        //only draw the first interval if the annotation has no gaps
                        if (wrapper.isUngapped() && (Boolean) viewModel.options.selectionOptions.outlineSelectedAnnotation.getValue()) {
                            annotation = wrapper;
                            // Only the first interval is kept as the cover, and it decides whether
                            // the cut-out applies in this range.
                            intervalCover = wrapper.getInterval(0).asInterval();
                        } else {
                            annotation = null;
                        }
                    } else {
                        annotation = null;
                    }
                }  else {
                    annotation = null;
                }
            } else {
                annotation = null;
            }
            for (Interval columnSpan : spans) {
                // Spans that lie wholly before start or after end are skipped.
                if(!(columnSpan.getMin() > end || columnSpan.getMaxInclusive() < start)) {
                    // Clipped to one column beyond each end of the wrapped range, and the
                    // annotation is passed on only when its cover overlaps that same widened
                    // range.
                    Interval cappedSpan = columnSpan.clipToRange(start - 1, end + 1);
                    fillRangeAroundAnnotations(viewModel, painterParams.graphics, -2, -2, cappedSpan.getMin(), cappedSpan.getMaxInclusive(), intervalCover != null && intervalCover.clipToRange(start-1, end+1).getLength() > 0 ? annotation : null);
                }
            }
        }
    }

    /**
     * Merges selected regions that share a column interval into one region whose rows cover every
     * display position they use. It returns regions in sequence indexes, sorted so that min is no
     * greater than max.
     */
    private List<SelectedRegion> collectSelectedRegions() {
        //want to get rid of sequence coordinate duplicates because we use this to draw selected annotations
        Map<Interval, Interval> sequenceToColumnInterval = new LinkedHashMap<Interval, Interval>();
        // The map keeps column intervals in first-seen order, so the output regions follow the
        // order of the selection.
        SequenceViewerSelectionState state = viewModel.selectionManager.getSelectionState();
        Interval overlappingSelections = state.getCommonSequenceInterval();
        // A common sequence interval yields exactly one region with the common columns.
        if(overlappingSelections != null) {
            sequenceToColumnInterval.put(state.getCommonColumnInterval(), overlappingSelections);
        } else {
            for (SelectedRegion selectionRange : state.getSelectedRegions()) {
                Interval columnInterval = selectionRange.getColumns();
                Interval sequenceInterval = selectionRange.getSequences();
                // A region covering all sequences is stored as display rows from its min up to the
                // displayed count. This replaces any earlier entry for the same columns.
                if (sequenceInterval.getMin() <= 0 && sequenceInterval.getMaxExclusive() == viewModel.getSequenceCount()) {
                    //all sequences are selected, so just report the whole interval
                    sequenceToColumnInterval.put(columnInterval, new Interval(sequenceInterval.getMin(), viewModel.sequenceOrder.getDisplayedCount()));
                } else {
                    for (Iterator<Integer> iterator = sequenceInterval.iterator(); iterator.hasNext(); ) {
                        int sequenceIndex = iterator.next();
                        // Each row is moved to display order, and the stored interval grows to
                        // take it in. For example, display rows 3 and then 1 for the same columns
                        // give [1, 4).
                        sequenceIndex = viewModel.sequenceOrder.toDisplayIndex(sequenceIndex);
                        Interval matchInSeq = sequenceToColumnInterval.get(columnInterval);
                        if (matchInSeq == null) {
                            sequenceToColumnInterval.put(columnInterval, new Interval(sequenceIndex));
                        } else if (!matchInSeq.contains(sequenceIndex)) {
                            sequenceToColumnInterval.put(columnInterval, new Interval(Math.min(sequenceIndex, matchInSeq.getMin()), Math.max(sequenceIndex + 1, matchInSeq.getMaxExclusive())));
                        }
                    }
                }
            }
        }
        List<SelectedRegion> normalized = new ArrayList<SelectedRegion>();
        for(Map.Entry<Interval,Interval> selRect : sequenceToColumnInterval.entrySet()) {
            Interval intervalOnSequence = selRect.getValue();
            // The display-order ends map back to sequence indexes that may come out reversed, so
            // the min and max are taken again before building the region.
            int trueMinIndex = viewModel.sequenceOrder.toSequenceIndex(intervalOnSequence.getMin());
            int trueMaxIndex = viewModel.sequenceOrder.toSequenceIndex(intervalOnSequence.getMaxInclusive());
            normalized.add(new SelectedRegion(new Interval(Math.min(trueMinIndex, trueMaxIndex), Math.max(trueMinIndex, trueMaxIndex) + 1), selRect.getKey()));
        }
        return normalized;
    }
}
