/*
 * Places annotation name labels on the sequence canvas by building a list of candidate label slots
 * and giving each annotation the cheapest one. Each candidate is a PositionedLabel: a y coordinate
 * plus an AnnotationRow covering an x range. Candidates come from three sources: full-width rows
 * of each above and below track, annotation interval rows wide enough to hold text (via
 * addIntervalLabels), and blank margin rows above the first sequence or below the last. The
 * matches are capped, sorted and placed one by one. Each placed match then gets a Match holding
 * its label point and the ends of its connecting tail.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnnotationLabelLayouter extends SequenceViewerAnnotationTextLayouter {

    @Override
    public void layoutInPositions(int startSelection, int endSelection,
                                  SequenceCanvasAnnotationRenderer.RenderContext context, List<AnnotationPlacement2> matches, AllowedAnnotationPositions position) {
        if(matches.isEmpty()) {
            return;
        }
        Rectangle visibleBounds = context.bounds;
        // The drawable x range is inset by one pixel on the left and two on the right. When the
        // layout has a vertical offset, both ends shift right, the left end by six pixels more
        // than the right.
        int minX = (int)visibleBounds.getMinX() + 1;
        int maxX = (int) Math.ceil(visibleBounds.getMaxX()) - 2;
        int verticalOffset = context.viewer.layout.getVerticalOffset();
        if(verticalOffset > 0) {
            minX += verticalOffset + 5;
            maxX += verticalOffset - 1;
        }

        // This is a working copy of the matches, so the sublist and the sort below act on it
        // rather than on the caller's list.
        List<AnnotationPlacement2> availableMatches = new ArrayList<AnnotationPlacement2>(matches);

        List<PositionedLabel> availablePositions = new ArrayList<PositionedLabel>();

        // Only the first match's span start and frame are mapped back to a canvas location. Every
        // match is therefore looked up against that sequence and residue column when finding track
        // positions.
        AnnotationPlacement2 firstMatch = availableMatches.get(0);

        // Full-width label rows extend slightly past the visible bounds
        int rowMinX = minX - 16/2 + 1;
        // Both ends move outward by 16/2 - 1 = 7 pixels. For minX 1 and maxX 798, the rows run
        // from -6 to 805.
        int rowMaxX = maxX + 16/2 - 1;

        SequenceViewerManager viewer = context.viewer;
        SequenceViewerLocations.Location location = viewer.locations.getLocation(new Point(firstMatch.getSpan().start, firstMatch.getSpan().frame), false, false);
        int column = location.residueNumber;
        int sequenceWithAnnotation = location.sequenceNumber;
        int rowHeight = viewer.layout.getRowHeight();

        List<SequenceAnnotationLayout> aboveMatches = viewer.annotations.getAboveLayouts(sequenceWithAnnotation);

        int numAbove = 0;
        int numBelow = 0;

        if(position == AllowedAnnotationPositions.ABOVE || position == AllowedAnnotationPositions.BOTH) {

            // The first pass is to get the Y position of all the labels so that we can determine how many labels we
            // can fit

            for (SequenceAnnotationLayout layout : aboveMatches) {
                // Each row of each above track gets one candidate at the row's vertical centre.
                // With yStart 100 and rowHeight 12, rows 0 and 1 give y 106 and 118.
                int yStart = (int)viewer.locations.getPositionForAnnotation(sequenceWithAnnotation, column, SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES, layout.getTrack(), null).getY();
                int rowCount = layout.getRowCount();
                for(int row = 0; row < rowCount; row++) {
                    availablePositions.add(new PositionedLabel(
                            (int)(yStart + rowHeight * (row + 0.5)),
                            new AnnotationRow<AnnotationPlacement2>(rowMinX, rowMaxX)
                    ));
                    numAbove++;
                }
            }

            for (SequenceAnnotationLayout layout : aboveMatches) {
                // Interval slots are appended after all full-width above rows. The cheapest-slot
                // search keeps the first candidate among equal costs, so a full-width row wins a
                // tie.
                addIntervalLabels(startSelection, endSelection, context, sequenceWithAnnotation, availablePositions, viewer, layout, true, minX, maxX);
            }
        }

        List<SequenceAnnotationLayout> belowMatches = viewer.annotations.getBelowLayouts(sequenceWithAnnotation);

        if(position == AllowedAnnotationPositions.BELOW || position == AllowedAnnotationPositions.BOTH) {
            for (SequenceAnnotationLayout layout : belowMatches) {
                int yStart = (int)viewer.locations.getPositionForAnnotation(sequenceWithAnnotation, column, SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES, layout.getTrack(), null).getY();
                // Moves the start down so the rows fill the bottom of the layout's total height.
                // For a total size of 50 with three rows of 12, yStart moves down by 14.
                yStart += layout.getTotalSize() - layout.getRowCount() * viewer.layout.getRowHeight();
                int rowCount = layout.getRowCount();
                for(int row = 0; row < rowCount; row++) {
                    availablePositions.add(new PositionedLabel(
                            (int)(yStart + rowHeight * (row + 0.5)),
                            new AnnotationRow<AnnotationPlacement2>(rowMinX, rowMaxX)
                    ));
                    numBelow++;
                }
            }

            for (SequenceAnnotationLayout layout : belowMatches) {
                addIntervalLabels(startSelection, endSelection, context, sequenceWithAnnotation, availablePositions, viewer, layout, false, minX, maxX);
            }
        }

        // The margin height is turned into whole rows by integer division. 40 pixels with
        // rowHeight 12 gives 3 rows and leaves 4 pixels unused.
        int countAvailableWhitespace = viewer.layout.getAnnotationHeight();
        int beforeAbove = countAvailableWhitespace;
        int offset = viewer.graphicsTransformer.getBelowOffset();
        int positionsAboveCount = beforeAbove / rowHeight;
        int positionsBelowCount = 0;


        // Margin slots are added only when rows are not stacked, or when there is a single wrap.
        if(!viewer.controls.annotationOptions.stackedRows.getValue() || viewer.layout.getWrapCount() == 1) {


            // Margin rows above the first sequence count upward from the margin's lower edge. With
            // height 40 and rowHeight 12, their centres are 34, 22 and 10.
            if(sequenceWithAnnotation == viewer.getMinimumSequenceNumber() && (position == AllowedAnnotationPositions.ABOVE || position == AllowedAnnotationPositions.BOTH)) {
                for(int i = 0; i < positionsAboveCount; i++) {
                    availablePositions.add(new PositionedLabel(
                            (int)((beforeAbove) - rowHeight * (i + 0.5)),
                            new AnnotationRow<AnnotationPlacement2>(rowMinX, rowMaxX)
                    ));
                    numAbove++;
                }
            }

            // Below the last sequence, the same number of rows is stacked downward, starting from
            // offset plus the margin height.
            if(sequenceWithAnnotation == viewer.getSequenceCount() - 1 && (position == AllowedAnnotationPositions.BELOW || position == AllowedAnnotationPositions.BOTH)) {
                positionsBelowCount = beforeAbove / rowHeight;
                for(int i = 0; i < positionsBelowCount; i++) {
                    availablePositions.add(new PositionedLabel(
                            (int)((offset + beforeAbove) + rowHeight * (i + 0.5)),
                            new AnnotationRow<AnnotationPlacement2>(rowMinX, rowMaxX)
                    ));
                    numBelow++;
                }
            }
        }




        // Records the slot chosen for each match. Only matches that found a slot get an entry, and
        // insertion order is kept.
        Map<AnnotationPlacement2, PositionedLabel> matchPositions = new LinkedHashMap<AnnotationPlacement2, PositionedLabel>();
        double lineSpacing = viewer.layout.getLineSpacing();


        boolean limitLabels = (Boolean) context.viewer.controls.options.limitLabelsOption.getValue();
        // The label limit grows with the number of rows above and below, each capped at 5 and
        // halved by integer division. numAbove 3 and numBelow 0 give (1+1+1+0)*5 = 15, and the
        // result always lies between 10 and 30.
        int numLabels = 1 + Math.min(5, numAbove) * 5 / 10 +
                1 + Math.min(5, numBelow) * 5 / 10;
        numLabels *= 5;


        // When limiting is off, the matches kept are the first 100 in incoming order, taken before
        // sorting.
        int countLimit = limitLabels ? numLabels : 100;
        if(availableMatches.size() > countLimit) {
            if(limitLabels) {
                availableMatches = trimToLabelLimit(availableMatches, countLimit);
            }
            else {
                // Without the label limit, the number of labels is still capped at 100.
                availableMatches = availableMatches.subList(0, countLimit);
            }
        }


        // Matches are placed shortest span first, then by smaller getIndex value, then by leftmost
        // start. This lets short annotations claim slots before longer ones.
        GeneralUtilities.sort(availableMatches, new Comparator<AnnotationPlacement2>() {
            private int compareLayouts(AnnotationPlacement2 p1, AnnotationPlacement2 p2) {
                int c = p1.getSpan().getLength() - p2.getSpan().getLength();
                if (c != 0) {
                    return c;
                }
                c = p1.getIndex() - p2.getIndex();
                if (c != 0) {
                    return c;
                }
                c = p1.getSpan().start - p2.getSpan().start;
                if (c != 0) {
                    return c;
                }
                return 0;
            }

            public int compare(AnnotationPlacement2 p1, AnnotationPlacement2 p2) {
                return compareLayouts(p1, p2);
            }
        });

        // One options object is shared by all matches. Only the strict flag changes: it is on for
        // the search and off for the final check on the chosen row.
        AnnotationRow.LabelPlacementOptions options = new AnnotationRow.LabelPlacementOptions()
                .setAllowOverlap(true)
                .setPreferCenter(true)
                .setClampToBounds(true);

        for(AnnotationPlacement2 match : availableMatches) {
            options.setStrict(true);
            
            AnnotationPlacement2.Span span = match.getSpan();
            int index = match.getIndex();

            // The label width is getIndex() plus 8 pixels of padding on each side. The label may
            // start anywhere from one width left of the span start up to the span end. For
            // example, index 40 on span 100..300 gives width 56 and start range 44..300.
            int width = index + 2 * 8;
            int placeMinimum = span.start - width;
            int placeMaximum = span.end;
            AnnotationRow.LabelPlacementRequest<?> request = new AnnotationRow.LabelPlacementRequest<AnnotationPlacement2>
                    (
                            match,
                            width,
                            placeMinimum,
                            placeMaximum,
                            span.start,
                            span.end
                    );
            
            PositionedLabel best = null;
            long bestCost = Long.MAX_VALUE;
            for (PositionedLabel existingLabel : availablePositions) {
                long cost = existingLabel.range.computeCost(request, options);

                // The vertical distance from the annotation's frame to the slot is added to the
                // row cost, so the nearer of two equally cheap rows wins. The guard pins the sum
                // at Long.MAX_VALUE so it cannot wrap to a negative cost.
                int distance = Math.abs(span.frame - existingLabel.yPosition);
                if(cost < Long.MAX_VALUE - distance) {
                    cost += distance;
                }
                else {
                    cost = Long.MAX_VALUE;
                }
                // A candidate costing Long.MAX_VALUE can never replace the initial bestCost. So
                // best stays null when no row accepts the label, and that match gets no position.
                if(cost < bestCost) {
                    bestCost = cost;
                    best = existingLabel;
                }
            }
            if(best != null) {
                options.setStrict(false);
                // The chosen row is checked again with strict off. A row that passed the strict
                // search is expected to pass this check too; if it does not, placement stops with
                // an exception.
                if(best.range.computeCost(request, options) == Long.MAX_VALUE) {
                    throw new IllegalStateException();
                }
                matchPositions.put(match, best);
            }
        }

        for(AnnotationPlacement2 match : availableMatches) {
            PositionedLabel position1 = matchPositions.get(match);
            if(position1 == null) {
                continue;
            }
            // x is the left edge of the label text, just past the 8-pixel padding included in the
            // width, and cx is its centre.
            int x = (int)position1.range.getPlacedX(match) + 8;
            int y = position1.yPosition;

            int cx = x + match.getIndex() / 2;

            AnnotationPlacement2.Span span = match.getSpan();
            int cy = span.frame;
            // If the label lies within 3 pixels vertically, the tail runs straight to the frame.
            // Within 1 pixel, the tail's x range widens from start..end to min..max.
            boolean directTailRequest = Math.abs(span.frame - position1.yPosition) <= 3;
            boolean labelRequest = Math.abs(span.frame - position1.yPosition) <= 1;
            int tailStart = labelRequest ? span.min : span.start;
            int tailEnd = labelRequest ? span.max : span.end;

            // The tail target is the label centre clamped into the tail range. A centre of 120
            // with range 130..200 gives 130.
            int tx = cx;
            if(cx < tailStart) { tx = tailStart; }
            if(tx > tailEnd) { tx = tailEnd; }

            // Otherwise the tail starts half a line spacing above or below the label, on the side
            // facing the annotation.
            int ty = directTailRequest ? cy : (int)(span.frame < position1.yPosition ? y - lineSpacing / 2 : y + lineSpacing / 2);
            
            // The point where the tail leaves the label is kept within the centre plus or minus
            // half the label width minus indent. Index 40 allows ±15 pixels for a distant label
            // and ±23 for a near one.
            int indent = directTailRequest ? -3 : 5;
            int endCap1 = Math.max(0, match.getIndex() / 2 - indent);
            int endCap2 = Math.max(0, match.getIndex() / 2 - indent);
            int xStart = cx - endCap1;
            int xEnd = cx + endCap2;

            int pathX = tx;
            if(pathX < xStart) {pathX = xStart;}
            if(tx > xEnd) {pathX = xEnd;}

            // The label position, the clamped exit x, the tail y and the target x are stored on
            // the match for drawing.
            AnnotationPlacement2.Match result = new AnnotationPlacement2.Match(x, y, pathX, ty, tx, 0, false);
            match.setMatch(result);
        }
    }

    /**
     * Adds a slot inside each visible piece of this track's annotation intervals that is more than
     * 20 pixels wide, at the centre of the interval's row. Nothing is added while annotations are
     * hidden.
     */
    private void addIntervalLabels(int startSelection, int endSelection, SequenceCanvasAnnotationRenderer.RenderContext context, int sequence, List<PositionedLabel> positions, SequenceViewerManager viewer, SequenceAnnotationLayout intervalLayout, boolean above, int minX, int maxX) {
        if((Boolean) viewer.controls.options.hideAnnotationsOption.getValue()) return;
        List<List<Interval>> valueRows = intervalLayout.getRowIntervals();
        SequenceViewerLocations.CanvasPosition canvasPosition = above ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int top = (int)viewer.locations.getPositionForAnnotation(sequence, startSelection, canvasPosition, intervalLayout.getTrack(), null).getY();
        for(int row = 0; row < valueRows.size(); row++) {
            // Row 0 of the first layout on this side holds the header when the sequence has one,
            // so it gets no slots.
            if(row == 0 && (above ? intervalLayout == viewer.annotations.getFirstAboveLayout(sequence) && viewer.layout.hasAboveHeader(sequence) : intervalLayout == viewer.annotations.getFirstBelowLayout(sequence) && viewer.layout.hasBelowHeader(sequence))) {
                //skip the header
                continue;
            }
            // Rows narrower than one character width, with one pixel of slack, cannot hold text
            // and are skipped.
            if(context.charWidth > intervalLayout.getRowSize(row) + 1 ) {
                continue;
            }
            List<Interval> valueRow = valueRows.get(row);
            int yPosition = top + intervalLayout.getAnnotationCenter(row);
            // For above tracks, the full row height of the layout is added to the position.
            if(above) {
                yPosition += intervalLayout.getRowCount() * viewer.layout.getRowHeight();
            }
            for(Interval interval : valueRow) {
                // Each interval is cut to the selected residues, with endSelection + 1 as the
                // upper bound, and kept only if more than one residue remains.
                Interval clippedInterval = interval.clipToRange(startSelection, endSelection + 1);
                if(clippedInterval.getLength() > 1) {
                    int intervalStart = (int) viewer.locations.getPosition(sequence, clippedInterval.getMin()).getX();
                    int intervalEnd = (int) viewer.locations.getPosition(sequence, clippedInterval.getMaxInclusive()).getX();
                    // Pieces entirely outside minX..maxX are dropped and the rest are clamped to
                    // it. For example, 0..60 with minX 10 becomes 10..60, which is 50 wide and
                    // passes the 20-pixel minimum.
                    if(intervalStart < maxX && intervalEnd > minX) {
                        if(intervalStart < minX) {
                            intervalStart = minX;

                        }
                        if(intervalEnd > maxX) {
                            intervalEnd = maxX;
                        }
                        if(intervalEnd - intervalStart > 20) {
                            positions.add(new PositionedLabel(yPosition, new AnnotationRow<AnnotationPlacement2>(intervalStart, intervalEnd)));
                        }
                    }
                }
            }
        }
    }




    /**
     * A candidate slot: a fixed y centre plus an AnnotationRow holding the x range, from which
     * getPlacedX later reads each match's x.
     */
    private static class PositionedLabel {
        AnnotationRow<AnnotationPlacement2> range;
        int yPosition;

        public PositionedLabel(int yPosition, AnnotationRow<AnnotationPlacement2> range) {
            this.range = range;
            this.yPosition = yPosition;
        }
    }
}
