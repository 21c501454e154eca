/*
 * Draws an AnnotationGraph over a residue range by cutting it into segments and then into
 * pixel-aligned GraphBlocks that the target renders. drawRange chooses the cuts: at layout block
 * boundaries when the model is refreshed, around hidden residues when any are hidden and residues
 * are at least one pixel wide, and otherwise one segment. drawSegment clamps the range to the
 * sequence and maps its ends to canvas x. It then either renders one block for the whole span or
 * walks the residues, cutting a block each time x reaches a new pixel. createBlock widens each
 * block to the sliding window and renders the previous block with the new one's width and bin
 * count, so rendering lags one block and drawSegment renders the last.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.plugins.sequenceviewer.AnnotationGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public class GraphRenderer {
    /**
     * Bundles what every draw call needs: the model, both graphics wrappers, the graph target and
     * the sequence index used to build annotation positions.
     */
    public static final class RenderContext {
        final SequenceViewerManager model;
        final Graphics2D graphics;
        private GeneiousGraphics2D geneiousGraphics;
        final AnnotationGraph target;
        final int sequenceIndex;

        public RenderContext(SequenceViewerManager model, Graphics2D graphics, GeneiousGraphics2D geneiousGraphics,
                             AnnotationGraph target, int sequenceIndex)
        {
            this.model = model;
            this.graphics = graphics;
            this.geneiousGraphics = geneiousGraphics;
            this.target = target;
            this.sequenceIndex = sequenceIndex;
        }
    }

    /**
     * Reused by createBlock's position lookup so that each block does not allocate a point.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();

    static void drawRange(RenderContext context, int start, int stop) {
        if (context.model.refreshed) {
            final int cellWidthWithSpacers = (Integer)context.model.controls.layoutOptions.blockSizeOption.getValue();
            // split the range at block boundaries
            for (int i = start; i <= stop;) {
                // i + size - 1 - i % size is the last index of i's layout block, capped at stop.
                // With size 10, start 7 and stop 30, the segments are 7-9, 10-19, 20-29 and 30-30.
                final int minValue = Math.min(i + cellWidthWithSpacers - 1 - i % cellWidthWithSpacers, stop);
                drawSegment(context, i, minValue, false);
                i = minValue + 1;
            }
        } else {
            // Hidden residues split the range only when a residue is at least a pixel wide;
            // narrower layouts draw one segment and let drawSegment place each residue by
            // position.
            if (context.model.hiddenResidues.hasAny() && context.model.layout.residueWidth >= 1.0) {
                for (int i = start; i <= stop;) {
                    // Skips a run of hidden residues; if everything left up to stop is hidden,
                    // nothing more is drawn.
                    while (i <= stop && context.model.hiddenResidues.isHidden(i)) {
                        i++;
                    }
                    if (i > stop) {
                        return;
                    }
                    int j = i;
                    // Grows the visible run while the next residue is also visible, never past
                    // stop. With 0-9 and 3, 4 hidden, it draws 0-2 and then 5-9.
                    while ( j < stop && !context.model.hiddenResidues.isHidden(j+1)) {
                        j++;
                    }
                    drawSegment(context, i, j, false);
                    i = j + 1;
                }
            } else {
                drawSegment(context, start, stop, true);
            }
        }
    }

    /**
     * With ignoreInvisibleResidues true and some residues hidden, each residue's x is looked up
     * rather than accumulated, so hidden gaps are respected.
     */
    static void drawSegment(RenderContext context, int start, int stop, boolean ignoreInvisibleResidues) {
        final AnnotationGraph target = context.target;
        final SequenceViewerManager model = context.model;
        int seq = target.getSequenceIndex();
        // -2 maps to the index after the last sequence
        if (seq == -2) {
            seq = model.getSequenceCount();
        }
        // Only a real sequence index clamps the range, to both its length and its [getStart,
        // getEnd) span; other indexes, such as the count produced from -2, keep the range as
        // given.
        if (seq >= 0 && seq < model.getSequenceCount()) {
            int max = model.residues.getSequenceLength(seq);
            if (stop >= max) {
                stop = max - 1;
            }
            if (start < model.residues.getStart(seq)) {
                start = model.residues.getStart(seq);
            }
            if (stop >= model.residues.getEnd(seq)) {
                stop = model.residues.getEnd(seq) - 1;
            }
        }
        // Nothing is drawn when clamping leaves an empty range.
        if (start > stop) {
            return;
        }
        final AnnotationPosition pos = new AnnotationPosition(seq, -1, context.sequenceIndex);

        int from = start;
        int to = stop;
        // When the range lies past a positive concatenation display length, both ends are shifted
        // back by it for the position lookup only. With length 1000, 1200-1250 is looked up as
        // 200-250, while start and stop keep their original values.
        int displayedConcatenationLength = model.getDisplayMaxLength();
        if (displayedConcatenationLength > 0 && from >= displayedConcatenationLength) {
            from -= displayedConcatenationLength;
            to -= displayedConcatenationLength;
        }
        final Point2D a = model.locations.getPositionForAnnotation(seq, from,
                SequenceViewerLocations.CanvasPosition.GRAPH, pos, null);
        final Point2D b = model.locations.getPositionForAnnotation(seq, to,
                SequenceViewerLocations.CanvasPosition.GRAPH, pos, null);

        // The band is centred on the first residue's y and moved by the target's offset; y2 is
        // inclusive. For example, y 100, height 20 and offset 0 give 90..109.
        final int height = target.getScaleBarHeight();
        final int y1 = (int) a.getY() - height / 2 + target.getLocationOffset();
        final int y2 = y1 + height - 1;

        final double halfWidth = model.layout.residueWidth / 2;
        // The pixel edges are the outer residues' centres plus or minus half a residue width,
        // rounded.
        int left = (int) Math.round(a.getX() - halfWidth);
        int right = (int) Math.round(b.getX() + halfWidth);
        // Pixels per residue counting both edge pixels: left 10, right 29 and 40 residues give
        // 0.5.
        double widthPerResidue = ((double) right - left + 1) / (stop - start + 1);
        double renderWidth = model.layout.residueWidth;
        int x1 = left;
        double x = x1;
        GraphBlock previous = null;
        int s1 = start;
        boolean calculateOnPosition = ignoreInvisibleResidues && model.hiddenResidues.hasAny();
        Point2D.Double scratchPoint = calculateOnPosition ? new Point2D.Double() : null;
        // The per-residue walk is also used when the target cannot take one block for a large
        // region.
        if (calculateOnPosition || !target.supportsLargeRegions()) {
            int i = start;
            while (i <= stop) {
                if (calculateOnPosition) {
                    x = model.locations.getPositionForAnnotation(seq, i,
                            SequenceViewerLocations.CanvasPosition.GRAPH, pos, scratchPoint).getX() - halfWidth;
                }
                // x2 is the current residue's left pixel, never beyond the segment's right edge.
                int x2 = Math.min((int) x, right);

                // Once x reaches a new pixel, residues s1..i-1 become a block over x1..x2-1;
                // createBlock renders the block before it.
                if (x2 > x1) {
                    previous = createBlock(context, s1, i - 1, y1, y2, x1, x2 - 1, previous, renderWidth);
                    x1 = x2;
                    s1 = i;
                } else if (widthPerResidue < 0.1) {  // TODO Magic number
                    //skip to the next pixel boundary
                    int numFilling = (int) ((x2 + 1.0 - x) / widthPerResidue);
                    // numFilling is how many residues fit before the next pixel boundary; all but
                    // three are skipped so the crossing is still caught by the stepwise test. At
                    // 0.05 px per residue from x 10.0, 20 fit, so 17 are skipped.
                    if (numFilling > 3) {
                        x += (numFilling - 3) * widthPerResidue;
                        i += numFilling - 3;
                    }
                }
                x += widthPerResidue;
                i++;
            }

            // The tail block from s1 to the right edge; no later createBlock call would render it,
            // so it is rendered here.
            previous = createBlock(context, s1, stop, y1, y2, x1, right, previous, renderWidth);
            if (previous != null) { // null when the sliding window had to be clamped
                target.render(previous, renderWidth, previous.x2 - previous.x1 + 1, previous.lastResidue - previous.firstResidue + 1);
            }
        } else { // For large regions when calculateOnPosition is false
            // One block for the whole pixel span and residue range, with the truncated residue
            // width and 1 in the slots that createBlock fills with section width and bin count.
            final GraphBlock next = new GraphBlock(model, context.geneiousGraphics, context.graphics, left, y1, right, y2,
                    start, stop, (int) renderWidth, 1);
            target.render(next, renderWidth, next.x2 - next.x1 + 1, next.lastResidue - next.firstResidue + 1);
        }
    }

    /**
     * Returns a block for start..stop widened to the sliding window, after rendering previous with
     * this block's width and bins. It returns null when the window was clamped or inverted, so
     * that block is never rendered by a later call.
     */
    private static GraphBlock createBlock(RenderContext context, int start, int stop, int y1, int y2, int x1, int x2, GraphBlock previous, double renderWidth) {
        final AnnotationGraph target = context.target;
        final SequenceViewerManager model = context.model;
        int previousX2 = previous != null ? previous.x2 : -1;
        final int seq = target.getSequenceIndex();
        // In the refreshed layout, the block's x extent is the residue centre for sequence 0 plus
        // or minus half the truncated residue width. A residue that starts a layout block drops
        // the edge adjustment against the previous block.
        if (model.refreshed) {
            int middle = (int) model.locations.getPositionInto(0, start, scratchPoint).getX();
            int w = (int)model.layout.residueWidth;
            x1 = middle - w/2;
            x2 = middle + w/2;
            if (start % (Integer)model.controls.layoutOptions.blockSizeOption.getValue() == 0) {
                previousX2 = -1;
            }
        }
        int slidingWindowSize = (Integer)context.model.controls.graphOptions.slidingWindowSizeOption.getValue();
        // Graphs without sliding-window support always use a window of 1, so the block keeps its
        // own residues.
        if (!target.getGraph().supportsSlidingWindows()) {
            slidingWindowSize = 1;
        }
        // Residues needed beyond the block to fill the window, with an odd one going after. A
        // window of 5 over block 10-11 gives extra 3, one before and two after, which is 9-13.
        int extra = slidingWindowSize - (stop - start + 1);

        if (extra < 0) {
            extra = 0;
        }

        int expandBefore = extra / 2;
        int expandAfter = (extra / 2) + (extra % 2);

        int slidingWindowBefore = start - expandBefore;
        boolean adjustedForStartOrEndConcatenationSequence = false;
        // Clamping at 0 or at maxSequenceLength marks the window as adjusted; for a real sequence,
        // the end is also clamped to its last index.
        if (slidingWindowBefore < 0) {
            slidingWindowBefore = 0;
            adjustedForStartOrEndConcatenationSequence = true;
        }
        int slidingWindowAfter = stop + expandAfter;
        if (slidingWindowAfter >= model.maxSequenceLength) {
            slidingWindowAfter = model.maxSequenceLength;
            adjustedForStartOrEndConcatenationSequence = true;
        }
        if (seq >= 0 && seq < model.getSequenceCount()) {
            int max = model.residues.getSequenceLength(seq);
            if (slidingWindowAfter >= max) {
                slidingWindowAfter = max - 1;
            }
        }
        assert slidingWindowAfter >= slidingWindowBefore;
        // An inverted window returns null before rendering previous.
        if (slidingWindowAfter < slidingWindowBefore) {
            return null;
        }
        // adjust the left edge relative to the previous block's right edge
        if (previousX2 >= 0) {
            // A one-pixel gap (previous ends at x1 - 2) is closed by moving x1 left; touching
            // (previous ends at x1) is avoided by moving x1 right. After the first case the second
            // cannot apply.
            if (previousX2 == x1 - 2) {
                x1--;
            }
            if (previousX2 == x1) {
                x1++;
            }
        }
        // This block's width and bin count are what previous is rendered with; the new block
        // instead stores the previous block's own width and bins, or its own when there is none.
        int sectionWidth = x2 - x1 + 1;
        int bins = slidingWindowAfter - slidingWindowBefore + 1;
        int sectionWidth2 = sectionWidth;
        int bins2 = bins;
        if (previous != null) {
            target.render(previous, renderWidth, sectionWidth, bins);
            sectionWidth2 = previous.x2 - previous.x1 + 1;
            bins2 = previous.lastResidue - previous.firstResidue + 1;
        }

        // previous has already been rendered, so returning null here only stops the clamped block
        // from being passed on or rendered at the end.
        if (adjustedForStartOrEndConcatenationSequence) {
            return null;
        }
        return new GraphBlock(model, context.geneiousGraphics, context.graphics, x1, y1, x2, y2,
                slidingWindowBefore, slidingWindowAfter, sectionWidth2, bins2);
    }

}
