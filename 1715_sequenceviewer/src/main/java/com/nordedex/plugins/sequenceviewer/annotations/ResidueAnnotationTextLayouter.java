/*
 * Lays out the text labels of one row's annotations into horizontal slots above and below the
 * residues. Each candidate slot is a vertical position paired with a PlacementSolver over an x
 * range: full-width slots come from every line of the annotation layers, narrower ones from the
 * layer intervals, and extra stretches are added beyond the first and last rows. Annotations are
 * capped in number, sorted, and placed one at a time in the slot with the lowest solver cost plus
 * distance from the annotation centre. Each committed label changes its slot's solver, so
 * placement order decides who gets space. A second pass turns solver offsets into label positions
 * and leader-line points.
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

public class ResidueAnnotationTextLayouter extends SequenceViewerAnnotationTextLayouter {

    /**
     * Pairs a vertical position with a solver that records which horizontal space is taken; one
     * instance is shared by every annotation tried against it, and committing a label changes it.
     */
    private static class LabelPlacement {
        PlacementSolver<AnnotationStyle> range;
        int row;

        public LabelPlacement(int row, PlacementSolver<AnnotationStyle> range) {
            this.range = range;
            this.row = row;
        }
    }

    @Override
    public void layoutAnnotations(int startResidue, int endResidue, SequenceCanvasAnnotationRenderer.AnnotationRenderContext context, List<AnnotationStyle> annotations, AllowedAnnotationPositions where) {

        // Returns early because get(0) below needs at least one annotation.
        if (annotations.isEmpty()) {
            return;
        }

        Rectangle bounds = context.bounds;
        // Insets the bounds by 1 px on the left and 2 px on the right, then shifts both edges past
        // the gutter; with bounds 0..500 and gutter 30 this gives canvasLeft 36 and canvasRight
        // 527.
        int canvasLeft = (int) bounds.getMinX() + 1;
        int canvasRight = (int) Math.ceil(bounds.getMaxX()) - 2;
        int gutterWidth = context.viewer.display.getGutterWidth();
        if (gutterWidth > 0) { // adjust for the gutter
            canvasLeft += gutterWidth + 5;
            canvasRight += gutterWidth - 1;
        }

        List<AnnotationStyle> sortedAnnotations = new ArrayList<AnnotationStyle>(annotations);
        List<LabelPlacement> slots = new ArrayList<LabelPlacement>();

        AnnotationStyle sampleAnnotation = sortedAnnotations.get(0);
        // Full-width slots reach 7 px past the canvas on each side.
        int slotLeft = canvasLeft - 8 + 1;
        int slotRight = canvasRight + 8 - 1;

        SequenceViewerManager viewer = context.viewer;
        // Every slot position below is computed from the row and column found at the first
        // annotation's start and centre.
        SequenceViewerLocations.Location topLeftLoc = viewer.locations.locate(new Point(sampleAnnotation.getBounds().start, sampleAnnotation.getBounds().center), false, false);
        int refCol = topLeftLoc.column;
        int refRow = topLeftLoc.row;
        int resWidth = viewer.display.getResidueWidth();

        int topSlots = 0, bottomSlots = 0;
        List<AnnotationLayer> topLayers = viewer.layers.getAboveLayers(refRow);
        if (where == AllowedAnnotationPositions.ABOVE || where == AllowedAnnotationPositions.BOTH) {
            for (AnnotationLayer layer : topLayers) {  // top
                int top = (int) viewer.locations.locate(refRow, refCol, SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES, layer.getIndex(), null).getY();
                for (int i = 0; i < layer.getCount(); ++i) {
                    // Centres a slot half a residue width into line i of the layer; with top 100,
                    // resWidth 10 and two lines the rows are 105 and 115.
                    slots.add(new LabelPlacement((int) (top + resWidth * (i + 0.5)), new PlacementSolver<AnnotationStyle>(slotLeft, slotRight)));
                    ++topSlots;
                }
            }
            // Interval slots are appended after all full-width slots, and the best-fit scan keeps
            // the earlier slot on a tie, so full-width slots win ties.
            for (AnnotationLayer layer : topLayers)
                addLabelCandidates(startResidue, endResidue, context, refRow, slots, viewer, layer, true, canvasLeft, canvasRight);
        }

        List<AnnotationLayer> bottomLayers = viewer.layers.getBelowLayers(refRow);
        if (where == AllowedAnnotationPositions.BELOW || where == AllowedAnnotationPositions.BOTH) {
            for (AnnotationLayer layer : bottomLayers) {  // below layers
                int bottom = (int) viewer.locations.locate(refRow, refCol, SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES, layer.getIndex(), null).getY();
                // Moves the below-layer reference up by the layer's height in lines and down by
                // its offset before the lines are laid out.
                bottom += layer.getOffset() - layer.getCount() * viewer.display.getResidueWidth();
                for (int i = 0; i < layer.getCount(); ++i) {
                    slots.add(new LabelPlacement((int) (bottom + resWidth * (i + 0.5)), new PlacementSolver<AnnotationStyle>(slotLeft, slotRight)));
                    ++bottomSlots;
                }
            }
            for (AnnotationLayer layer : bottomLayers)
                addLabelCandidates(startResidue, endResidue, context, refRow, slots, viewer, layer, false, canvasLeft, canvasRight);
        }
        int rowHeight = viewer.display.getSequenceWidth();

        int canvasWidth = rowHeight;
        int spacing = viewer.metrics.getSpacing();
        // Integer division: the number of residue-width lines that fit in one row height.
        int stretchSize = rowHeight / resWidth;
        /* extra slots above the first row and below the last row */
        if (!(viewer.prefs.wrapPrefs.enabled.getValue() && viewer.display.getLayoutMode() != 1)) {
            if (refRow == viewer.getTopRowIndex() && (where == AllowedAnnotationPositions.ABOVE || where == AllowedAnnotationPositions.BOTH)) {
                for (int i = 0; i < stretchSize; ++i) {
                    // Counts downward from rowHeight, so line i sits at rowHeight -
                    // resWidth*(i+0.5).
                    slots.add(new LabelPlacement((int) (rowHeight - resWidth * (i + 0.5)), new PlacementSolver<AnnotationStyle>(slotLeft, slotRight)));
                    ++topSlots;
                }
            }

            if (refRow == viewer.getRowCount() - 1 && (where == AllowedAnnotationPositions.BELOW || where == AllowedAnnotationPositions.BOTH)) {
                for (int i = 0, bottomStretchSize = canvasWidth / resWidth; i < bottomStretchSize; ++i) {
                    // Below the last row the slots start after rowHeight plus the metrics spacing.
                    slots.add(new LabelPlacement((int) (rowHeight + spacing + resWidth * (i + 0.5)), new PlacementSolver<AnnotationStyle>(slotLeft, slotRight)));
                    ++bottomSlots;
                }
            }
        }

        Map<AnnotationStyle, LabelPlacement> placements = new LinkedHashMap<AnnotationStyle, LabelPlacement>();
        double rowPercentile = viewer.display.getRowHeight();

        boolean moreLines = (Boolean) viewer.prefs.labelPrefs.stack.getValue();

        // Caps the label count from the slot counts; with 3 top and 4 bottom slots this is
        // (1+1+1+2)*5 = 25, and with none it is 10.
        int maxSlots = (1 + Math.min(5, topSlots) * 5 / 10 + 1 + Math.min(5, bottomSlots) * 5 / 10) * 5;
        sortedAnnotations = selectAnnotations(sortedAnnotations, moreLines, maxSlots);

        // Orders by start, then length, then height; an earlier annotation gets first claim on
        // slot space.
        GeneralUtilities.sort(sortedAnnotations, new Comparator<AnnotationStyle>() {
            public int compareAnnotations(AnnotationStyle ann1, AnnotationStyle ann2) {
                int delta;
                if ((delta = ann1.getBounds().start - ann2.getBounds().start) != 0) {
                    return delta;
                } else if ((delta = ann1.getBounds().getLength() - ann2.getBounds().getLength()) != 0) {
                    return delta;
                } else if ((delta = ann1.getHeight() - ann2.getHeight()) != 0) {
                    return delta;
                } else if ((delta = ann1.getBounds().start - ann2.getBounds().start) != 0) {
                    return delta;
                }
                return 0;
            }

            @Override
            public int compare(AnnotationStyle ann1, AnnotationStyle ann2) {
                return compareAnnotations(ann1, ann2);
            }
        });

        // Compact packing stays on for every request; only overlap is switched between the scoring
        // and commit passes.
        PlacementSolver.SolverOptions options = new PlacementSolver.SolverOptions().setCompact(true);
        for (AnnotationStyle annotation : sortedAnnotations) {
            // Scoring pass: overlap is allowed so every slot returns a cost even when already
            // crowded.
            options.setAllowOverlap(true);
            AnnotationStyle.AnnotationBounds annBounds = annotation.getBounds();
            // Adds 8 px of padding on each side of the label; the second pass offsets by the same
            // 8.
            int height = annotation.getHeight() + 8 * 2;

            long bestFit = Long.MAX_VALUE;
            LabelPlacement bestPlacement = null;

            // Start and end are shifted 15 px left, and the clip bounds are set to the same
            // values.
            int start = annBounds.start - 15;
            int startClip = annBounds.start - 15;
            int end = annBounds.end - 15;
            int endClip = annBounds.end - 15;

            PlacementSolver.SolverRequest<AnnotationStyle> req =
                    new PlacementSolver.SolverRequest<AnnotationStyle>(
                            annotation,
                            height,
                            start, end,
                            startClip, endClip
                    );

            // Cost is solver fit plus distance from the annotation centre to the slot row,
            // saturating at Long.MAX_VALUE; a fit of 40 with centre 120 and row 105 scores 55.
            for (LabelPlacement slot : slots) {
                long fit = slot.range.solve(req, options);
                int dist = Math.abs(annBounds.center - slot.row);
                if (fit < Long.MAX_VALUE - dist) {
                    fit += dist;
                } else {
                    fit = Long.MAX_VALUE;
                }
                if (fit < bestFit) {
                    bestFit = fit;
                    bestPlacement = slot;
                }
            }
            // If every slot scored Long.MAX_VALUE, no slot is chosen and the annotation gets no
            // layout.
            if (bestPlacement != null) {
                options.setAllowOverlap(false);
                // Commit pass without overlap; Long.MAX_VALUE here throws IllegalStateException
                // and stops the layout of all remaining annotations.
                long fit = bestPlacement.range.solve(req, options);
                if (fit == Long.MAX_VALUE) {
                    throw new IllegalStateException();
                }
                placements.put(annotation, bestPlacement);
            }
        }

        // Offsets are read only after every annotation has been committed; unplaced ones are
        // skipped and keep their old layout.
        for (AnnotationStyle annotation : sortedAnnotations) {
            LabelPlacement slot = placements.get(annotation);
            if (slot == null) {
                continue;
            }
            int offset = (int) slot.range.offset(annotation);

            int posX = offset + 8;
            int labelCenter = posX + annotation.getHeight() / 2;

            AnnotationStyle.AnnotationBounds annBounds = annotation.getBounds();
            int anchorX = annBounds.center;

            boolean lineNear = false, lineDirect = false;
            // Near means the slot row is within 3 px of the annotation centre, direct within 1 px;
            // a direct match anchors to the clipped extent instead of the full one.
            if (Math.abs(anchorX - slot.row) <= 3) {
                lineNear = true;
            }
            if (Math.abs(anchorX - slot.row) <= 1) {
                lineDirect = true;
            }

            int anchorLeft = lineDirect ? annBounds.clipStart : annBounds.start;
            int anchorRight = lineDirect ? annBounds.clipEnd : annBounds.end;
            // Clamps the attach point into the anchor span; with labelCenter 50 and span 60..90 it
            // becomes 60.
            int attach = labelCenter;
            if (attach < anchorLeft) {
                attach = anchorLeft;
            }
            if (attach > anchorRight) {
                attach = anchorRight;
            }

            // Puts the line end half a row height from the slot row, on the annotation's side;
            // near labels use the annotation centre instead.
            int anchorShift = (int) (anchorX < slot.row ? slot.row - rowPercentile / 2.0 : slot.row + rowPercentile / 2.0);

            int highShift = 5;
            anchorShift = lineNear ? anchorX : anchorShift;

            // keep the link point within the label, away from its ends
            int link = attach;
            // The allowed half-span is half the label height minus 5 when not near, or plus 3 when
            // near, floored at 0; a 20 px label not near gives labelCenter ± 5.
            int linkTop = labelCenter - Math.max(0, annotation.getHeight() / 2 - (!lineNear ? highShift : -3));
            int linkBottom = labelCenter + Math.max(0, annotation.getHeight() / 2 - (!lineNear ? highShift : -3));
            if (link < linkTop) {
                link = linkTop;
            }
            if (attach > linkBottom) {
                link = linkBottom;
            }

            // Stores label x, slot row, link point, line end and attach point on the annotation.
            annotation.setLayout(new AnnotationStyle.LayoutResult(posX, slot.row, link, anchorShift, attach, 0, false));
        }
    }

    /**
     * Adds a slot over each interval of the layer's rows that is visible and wide enough; adds
     * nothing when the hide-all label preference is set.
     */
    private void addLabelCandidates(int startResidue, int endResidue, SequenceCanvasAnnotationRenderer.AnnotationRenderContext context, int refRow, List<LabelPlacement> slots, SequenceViewerManager viewer, AnnotationLayer layer, boolean topLayers, int canvasLeft, int canvasRight) {
        if ((Boolean) viewer.prefs.labelPrefs.hideAll.getValue()) {
            return;
        }

        List<List<Interval>> rows = layer.getRows();
        SequenceViewerLocations.CanvasPosition capability = (topLayers ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES);
        int top = (int) viewer.locations.locate(refRow, startResidue, capability, layer.getIndex(), null).getY();
        for (int rowIndex = 0; rowIndex < rows.size(); ++rowIndex) {
            // Skips the first row of the outermost layer when the display reports that side as
            // first, and any row whose offset plus one is below context.maxRow.
            if (rowIndex == 0 && (topLayers ? layer == viewer.layers.getTopLayer(refRow) && viewer.display.isAboveFirst(refRow) :
                layer == viewer.layers.getBottomLayer(refRow) && viewer.display.isBelowFirst(refRow))
            || context.maxRow > layer.getOffset(rowIndex) + 1) {
                continue;
            }

            List<Interval> layerIntervals = rows.get(rowIndex);
            int blockShift = layer.getOffset(rowIndex, topLayers);
            // Above layers add the layer's full height so their slots sit below its lines.
            int y = top + blockShift + (topLayers ? layer.getCount() * viewer.display.getResidueWidth() : 0);
            for (Interval block : layerIntervals) {
                // Clips to startResidue..endResidue+1 and ignores blocks of length 1 or less.
                block = block.clipToRange(startResidue, endResidue + 1);
                if (block.getLength() > 1) {
                    int left = (int) viewer.locations.locate(refRow, block.getMin()).getX();
                    int right = (int) viewer.locations.locate(refRow, block.getMaxInclusive()).getX();
                    // Keeps only blocks overlapping the canvas, clamps them to it, and requires
                    // more than 20 px of width.
                    if (left < canvasRight && right > canvasLeft) {
                        if (left < canvasLeft) {
                            left = canvasLeft;
                        }
                        if (right > canvasRight) {
                            right = canvasRight;
                        }
                        if (right - left > 20) {
                            slots.add(new LabelPlacement(y, new PlacementSolver<AnnotationStyle>(left, right)));
                        }
                    }
                }
            }
        }
    }
}
