/*
 * Lays out text labels for annotation placements by building candidate label rows above and below
 * the sequence row hit by the first placement, then giving each placement the row where it fits at
 * least cost. Placements are capped in number, then sorted so that shorter ranges claim row space
 * first. A first pass picks a row for each placement and records it in a map. A second pass reads
 * each label's start back from its row and stores an Extent holding the text position and a
 * connector point on the range.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LabelPlacer extends AnnotationRenderer {
    @Override
    public void placeLabels(AnnotationPainter.PaintContext paintContext, List<AnnotationPlacement> annotationPlacements, AllowedAnnotationPositions allowedPositions) {
        // Returning here matters because the code below reads element 0 without checking.
        if (annotationPlacements.isEmpty()) return;

        Rectangle paintRect = paintContext.bounds;
        int x0 = (int) paintRect.getMinX();
        int x1 = (int) Math.ceil(paintRect.getMaxX());
        int leadingWidth = paintContext.viewer.display.leadingWidth();
        // Both edges shift right, e.g. leadingWidth 40 turns 0..500 into 45..539.
        if(leadingWidth > 0) {
            // skip past the leading column
            x0 += leadingWidth + 5;
            x1 += leadingWidth - 1;
        }

        // Working copy, so the cut and sort below leave the caller's list order unchanged.
        List<AnnotationPlacement> placements = new ArrayList<AnnotationPlacement>(annotationPlacements);
        List<LabelCandidate> candidates = new ArrayList<LabelCandidate>();

        // add a horizontal row for potential labels of an annotation
        AnnotationPlacement first = placements.get(0);
        // Rows reach 7 pixels past each edge, which leaves room for the 8-pixel pad put on each
        // side of a label.
        int rowStart = x0 - 8 + 1;
        int rowEnd = x1 + 8 - 1;

        SequenceViewer2 viewer2 = paintContext.viewer;

        // Only the first placement is hit-tested, so its residue r and sequence row s fix every
        // candidate row built below.
        CanvasLayout.ResidueLocation loc = viewer2.canvas.hitTest(new Point(first.getRange().min, first.getRange().frame), false, false);
        int r = loc.residue;
        int s = loc.sequence;
        int eu = viewer2.display.rowHeight();
        AnnotationRowLayout pRight = viewer2.layoutManager.getRightLayout(s);

        int aboveLabels = 0;
        int belowLabels = 0;
        if (allowedPositions == AllowedAnnotationPositions.ABOVE || allowedPositions == AllowedAnnotationPositions.BOTH) {
            // One candidate per spacer row, centered in it: with ay 200 and row height 16 the rows
            // sit at 208, 224 and so on.
            int ay = (int) viewer2.canvas.locate(s, r, CanvasLayout.CanvasPosition.ANNOTATION_TEXT_ABOVE_RESIDUES, null).getY();
            for (int row = 0; row < pRight.getSpacerRows(); row++) {
                candidates.add(new LabelCandidate((int) (ay + (row + 0.5) * eu), new AnnotationRow<AnnotationPlacement>(rowStart, rowEnd)));
                aboveLabels++;
            }
        }
        AnnotationRowLayout pLeft = viewer2.layoutManager.getLeftLayout(s);
        if (allowedPositions == AllowedAnnotationPositions.BELOW || allowedPositions == AllowedAnnotationPositions.BOTH) {
            int by = (int) viewer2.canvas.locate(s, r, CanvasLayout.CanvasPosition.ANNOTATION_TEXT_BELOW_RESIDUES, null).getY();
            for (int row = 0; row < pLeft.getSpacerRows(); row++) {
                candidates.add(new LabelCandidate((int) (by + (row + 0.5) * eu), new AnnotationRow<AnnotationPlacement>(rowStart, rowEnd)));
                belowLabels++;
            }
        }

        int cy = viewer2.display.annotationTop();
        int n = cy;
        int gapBetweenRowsInCanvas = viewer2.metrics.getGap();

        // Whole row heights that fit above annotationTop, e.g. 50 / 16 = 3 rows, centered at 42,
        // 26 and 10 going upward.
        int aboveTopAnnotationRow = cy / eu;
        if (!viewer2.options.isEditable() || viewer2.display.visibleRows() == 1) {
            if (s == viewer2.firstVisibleRow() && (allowedPositions == AllowedAnnotationPositions.ABOVE || allowedPositions == AllowedAnnotationPositions.BOTH)) {
                for (int row = 0; row < aboveTopAnnotationRow; row++) {
                    candidates.add(new LabelCandidate((int) (cy - (row + 0.5) * eu), new AnnotationRow<AnnotationPlacement>(rowStart, rowEnd)));
                    aboveLabels++;
                }
            }
            if (s == viewer2.residueCount() - 1 && (allowedPositions == AllowedAnnotationPositions.BELOW || allowedPositions == AllowedAnnotationPositions.BOTH)) {
                // n equals cy, so this count matches the one above; these rows start one gap below
                // cy.
                int belowTopAnnotationRow = n / eu;
                for (int row = 0; row < belowTopAnnotationRow; row++) {
                    candidates.add(new LabelCandidate((int) (cy + gapBetweenRowsInCanvas + (row + 0.5) * eu), new AnnotationRow<AnnotationPlacement>(rowStart, rowEnd)));
                    belowLabels++;
                }
            }
        }

        Map<AnnotationPlacement, LabelCandidate> childToParent = new LinkedHashMap<AnnotationPlacement, LabelCandidate>();
        double textPlacementAdjustment = StringDimensionUtilities.getFontCharacterHeight(viewer2.display.font());

        // In compact mode each side counts at most 5 rows, halved by integer division, plus one
        // per sequence row, all times 5; e.g. 3 above and 8 below give (1 + 1 + 1 + 2) * 5 = 25.
        boolean shouldLimitLabels = paintContext.viewer.options.isCompact();
        int maxLabels = 100;
        if (shouldLimitLabels) {
            int above = StrictMath.min(5, aboveLabels);
            int below = StrictMath.min(5, belowLabels);
            maxLabels = (1/*seq row*/ + (above * 5/10) + 1/*seq row*/ + (below * 5/10)) * 5;
        }

        if(placements.size() > maxLabels) {
            if(shouldLimitLabels) {
                placements = limitPlacements(placements, maxLabels);
            } else {
                // Keeps the first maxLabels in the caller's order, before the sort.
                placements = placements.subList(0, maxLabels);
            }
        }

        // Shorter ranges come first, then smaller getPosition values, then earlier starts.
        Collections.sort(placements, new Comparator<AnnotationPlacement>() {
            public int compare(AnnotationPlacement o1, AnnotationPlacement o2) {
                int c = o1.getRange().length() - o2.getRange().length();
                if (c != 0) return c;
                c = o1.getPosition() - o2.getPosition();
                if (c != 0) return c;
                c = o1.getRange().min - o2.getRange().min;
                if (c != 0) return c;
                return 0;
            }
        });
        AnnotationRow.PlacementOptions options = new AnnotationRow.PlacementOptions().setAllowShift(true).setAllowOverlap(true).setAllowClip(true);

        for (AnnotationPlacement p : placements) {
            options.setLenient(true); // lenient
            AnnotationPlacement.IndexRange drawingRange = p.getRange();
            // getPosition is used as the label width plus 8 on each side; the start bounds keep
            // the label center within the range, e.g. range 100..140 with 40 gives width 56 and
            // starts 72..112.
            int drawingWidth = p.getPosition() + 16;

            long fitness = Long.MAX_VALUE;
            LabelCandidate chosenCandidate = null;
            AnnotationRow.PlacementQuery<AnnotationPlacement> query = new AnnotationRow.PlacementQuery<AnnotationPlacement>(p, drawingWidth,
                    drawingRange.min - drawingWidth / 2, // earliest start
                    drawingRange.max - drawingWidth / 2, // latest start
                    drawingRange.min, drawingRange.max);
            for (LabelCandidate candidate : candidates) {
                // A failed fit returns Long.MAX_VALUE and can never beat the initial fitness, so
                // chosenCandidate stays null if every row fails; a fit adds the vertical distance
                // to the range's frame, so nearer rows win, and strict less-than keeps the earlier
                // row on ties.
                long f = candidate.bounds.tryPlace(query, options);
                if (f < Long.MAX_VALUE) { // place ok
                    f += Math.abs(drawingRange.frame - candidate.y);
                }

                if (f < fitness) {
                    fitness = f;
                    chosenCandidate = candidate;
                }
            }
            if (chosenCandidate != null) {
                // The chosen row is queried again with lenient off; lenient is reset at the top of
                // each loop so every search starts lenient.
                options.setLenient(false);
                chosenCandidate.bounds.tryPlace(query, options);
                childToParent.put(p, chosenCandidate);
            }

        }
        for (AnnotationPlacement p : placements) {
            LabelCandidate c = childToParent.get(p);
            if(c == null) {
                // label could not be placed in any row
                continue;
            }
            // Adding 8 undoes the left pad, giving the text's x.
            int x = (int) c.bounds.startOf(p) + 8;
            int y = c.y;
            int midX = x + p.getPosition() / 2;
            int start = p.getRange().min;
            int end = p.getRange().max;
            // The label center clamped into the range: center 90 on range 100..140 gives 100.
            int nearest = midX;
            if (midX < start) nearest = start;
            if (midX > end) nearest = end;
            // Half a character height toward the frame's side of the row: frame 80, row 120,
            // height 12 gives 114.
            int cursor = (int) (p.getRange().frame < c.y ? y - textPlacementAdjustment / 2 : y + textPlacementAdjustment / 2);
            int xCursor = nearest;
            int textOffset = 5 - 0;
            // The connector x is kept within the label width inset by 5 per side: a 40-wide label
            // centered at 120 allows 105..135.
            int textOffsetStart = midX - StrictMath.max(0, p.getPosition() / 2 - textOffset);
            int textOffsetEnd = midX + StrictMath.max(0, p.getPosition() / 2 - textOffset);
            if (xCursor < textOffsetStart) xCursor = textOffsetStart;
            if (nearest > textOffsetEnd) xCursor = textOffsetEnd;

            AnnotationPlacement.Extent extent = new AnnotationPlacement.Extent(x, y, xCursor, cursor, nearest, 0, false);
            p.setExtent(extent);
        }
    }

    /**
     * One candidate label row: its center y and the AnnotationRow that tracks horizontal space
     * already taken in it.
     */
    private static class LabelCandidate {
        AnnotationRow<AnnotationPlacement> bounds;
        int y;

        public LabelCandidate(int y, AnnotationRow<AnnotationPlacement> bounds) {
            this.bounds = bounds;
            this.y = y;
        }
    }

}
