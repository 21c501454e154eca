/*
 * Lays out and paints sequence annotations on the viewer canvas, one row at a time.
 * drawAnnotations splits the visible residues into blocks, or one span, and calls drawRow for each
 * piece. drawRow gathers an AnnotationPlacement for every visible interval piece through
 * addRowAnnotations and gets bar geometry and label text from placeLabel. It can merge and
 * position labels that do not fit inside their bars, registers hit regions, then paints bars,
 * connector lines and labels in layers. Positions computed in one pass are stored in the caller's
 * map, keyed by placement, so a later pass can reuse them.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ArrowRenderer;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.GlyphRenderer;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceColors;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.utilities.ColorUtilities;
import com.nordedex.utilities.TextMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every method here is static and takes a RenderContext, so the per-paint values travel through
 * all helpers. The only shared mutable state is the three static scratch points at the end.
 */
public class SequenceCanvasAnnotationRenderer {

    /**
     * Bundles the per-paint values every helper needs. These are the canvas bounds, a plugin
     * graphics wrapper used for bars and inside labels, the AWT graphics used for measuring and
     * for outside labels, whether hover and selection highlighting apply, a horizontal origin, the
     * viewer, and the paint parameters.
     */
    public static class RenderContext {
        final Rectangle bounds;
        final GeneiousGraphics2D geneiousGraphics;
        final Graphics2D awtGraphics;
        final boolean selectionEnabled;
        /**
         * placeLabel uses this as the lowest allowed label x when positions are whole pixels, and
         * as one of two anchors for centring labels when positioning is fractional.
         */
        final int origin;
        final SequenceViewerManager viewer;
        public final SequenceViewerPainter.PaintParameters paintParameters;
        /**
         * Set from the layout font's line height; drawPlacement uses its ceiling as the height of
         * the background box behind outside labels.
         */
        public final double charWidth;

        public RenderContext(Rectangle bounds, GeneiousGraphics2D geneiousGraphics, Graphics2D awtGraphics, boolean selectionEnabled, int origin, SequenceViewerManager viewer, SequenceViewerPainter.PaintParameters paintParameters) {
            this.bounds = bounds;
            this.geneiousGraphics = geneiousGraphics;
            this.awtGraphics = awtGraphics;
            this.selectionEnabled = selectionEnabled;
            this.origin = origin;
            this.viewer = viewer;
            this.paintParameters = paintParameters;
            this.charWidth = TextMetrics.getLineHeight(viewer.layout.getFont());
        }

    }

    /**
     * Entry point for one row. When computeLabels is true, this pass lays out the labels that do
     * not fit in their bars and writes their positions into labelPositions. When it is false,
     * positions already stored there are reused. In block mode each block is drawn separately, so
     * clamps and labels stay inside one block.
     */
    public static void drawAnnotations(final RenderContext context, List<Rectangle> clipRects, int row, List<SequenceViewerCanvasPainter.VisibleRange> ranges, boolean computeLabels, Map<AnnotationPlacement.PlacementKey, AnnotationPlacement2.Match> labelPositions) {

        // In the TOP paint region only rows up to 1 are drawn; later rows return before any work.
        if (context.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP && row>1) {
            return;
        }

        final SequenceViewerManager viewer = context.viewer;
        // Set first, so that every text width measured further down uses the layout font.
        context.geneiousGraphics.setFont(viewer.layout.getFont());

        if(viewer.controls.blockOptions.enabled.getValue()) {
            // Block mode expects exactly one visible range and reads only the first.
            assert ranges.size()==1;
            SequenceViewerCanvasPainter.VisibleRange range = ranges.get(0);
            int start = range.start;
            int end = range.end;
            for(int j = start; j <= end; ) {
                // Last index of the block containing j. Example: blockLength 10 and range 3..25
                // give pieces 3..9, 10..19 and 20..25, with the last clamped to the range end.
                int newEnd = j - j % viewer.layout.blockLength + viewer.layout.blockLength - 1;
                if (newEnd >= end) {
                    newEnd = end;
                }
                drawRow(j, newEnd, context, clipRects, row, ranges, computeLabels, labelPositions);
                // newEnd is inclusive, so j must move one past it to reach the first index of the
                // next block.
                j = newEnd;
                j++;
            }
        }
        else {
            // Without blocks a single drawRow call is made, with bounds derived from plus and
            // minus the maximum sequence length. The visible ranges still narrow each placement
            // later, in addClippedPlacements.
            drawRow(AnnotationRow.limit(3, -(viewer.getMaxSequenceLength())), AnnotationRow.limit(3, viewer.getMaxSequenceLength()), context, clipRects, row, ranges, computeLabels, labelPositions);
        }
    }

    /**
     * Tells whether a layout's vertical band for this row touches any clip rectangle. The band
     * starts at the y of index 0 for the layout's track, above or below the residues according to
     * before, and spans the layout height. Comparisons are inclusive, so touching edges count, and
     * an empty clip list gives false.
     */
    private static boolean overlapsClip(final int row, SequenceViewerManager viewer, List<Rectangle> clipRects, SequenceAnnotationLayout layout, boolean before) {
        final SequenceViewerLocations.CanvasPosition ap = before ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int y = (int) viewer.locations.getPositionForAnnotation(row, 0, ap, layout.getTrack(), null).getY();
        int bottom = y + layout.getHeight();
        for (Rectangle clip : clipRects) {
            if (clip.getMinY() <= bottom && clip.getMaxY() >= y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds every placement for one row and index range, then paints them. The order matters: all
     * placements must exist before placeLabel runs, labels must be placed before the ones that did
     * not fit are gathered, and hit regions use the final outside positions. Painting runs five
     * layers, so hovered annotations end up on top.
     */
    private static void drawRow(int minVisibleIndex, int maxVisibleIndex, final RenderContext context, List<Rectangle> clipRects, int row, List<SequenceViewerCanvasPainter.VisibleRange> visibleRange, boolean computeLabels, Map<AnnotationPlacement.PlacementKey, AnnotationPlacement2.Match> labelPositions) {

        final SequenceViewerManager viewer = context.viewer;

        SequenceViewerAnnotations annotationsManager = viewer.annotations;

        final List<AnnotationPlacement> placements = new ArrayList<AnnotationPlacement>();
        // Sum of annotation counts over the layouts that were processed; zero means there is
        // nothing to draw, and the method returns.
        int remaining = 0;

        // Pass 0 reads the layouts drawn above the residues and pass 1 the trailing layouts below
        // them; the flag is carried into each placement.
        for (int pos=0; pos<2; ++pos) {
            boolean before = pos==0;

            for (SequenceAnnotationLayout layout : before ? annotationsManager.getLayouts(row) : annotationsManager.getTrailingLayouts(row)) {
                if (layout.getRowCount()==0) {
                    continue;
                }
                final AnnotationPosition ap = layout.getTrack();
                SequenceViewerAnnotationTrack avt = viewer.annotations.getTrack(ap);

                // Skips a layout whose track is hidden. Unless the layout shows all annotations,
                // it also skips a layout whose band misses every clip rectangle.
                if ((avt != null && avt.isHidden()) || (!viewer.layout.showsAllAnnotations() && !overlapsClip(row, viewer, clipRects, layout, before))) {
                    continue;
                }


                addRowAnnotations(layout, minVisibleIndex, maxVisibleIndex, context, row, visibleRange, viewer, placements, before);
                remaining += layout.getAnnotationCount();
            }
        }
        if (remaining == 0) {
            return;
        }

        // Shadows are always drawn on screen; when printing or saving, they are drawn only if the
        // paint parameters ask for shaded annotations.
        boolean drawAnnotationShadow = !context.paintParameters.printingOrSavingImage || context.paintParameters.shadedAnnotationsWhenPrintingOrSaving;

        // Fills in bar geometry and label text for each placement; drawRow then reads each
        // placement's truncated flag.
        for (final AnnotationPlacement placement : placements) {
            placeLabel(placement, context, clipRects);
        }

        SequenceViewerAnnotationTextLayouter layouter;
        // Whole-pixel transformers get the circular layouter and others the linear label layouter;
        // both receive the same merged label list below.
        if (viewer.graphicsTransformer.requiresWholePixelCoordinates()) {
            layouter = new CircularTextLayouter();
        }
        else {
            layouter = new AnnotationLabelLayouter();
        }

        // Placements whose truncated flag is set after placeLabel are collected for outside
        // layout, and the flag is cleared. The flag is read again after the layout pass, before
        // positions are stored.
        List<AnnotationPlacement> leftOutside = new ArrayList<AnnotationPlacement>();
        for (AnnotationPlacement placement : placements) {
            if (placement.truncated) {
                leftOutside.add(placement);
                placement.truncated = false;
            }
        }


        if (computeLabels) {
            final long start = DebugLog.startTimer();

            // Orders merge candidates by layout start, then annotation type, then layout row, so
            // neighbouring labels of the same type end up next to each other when grouped below.
            final Comparator compareRows = new Comparator() {

                public int compareRows(final AnnotationPlacement a, final AnnotationPlacement b) {

                    int rc = a.layout.getStart()-b.layout.getStart();
                    if (0!=rc) {
                        return rc;
                    }

                    rc = a.wrapper.getType().compareTo(b.wrapper.getType());
                    if (0!=rc) {
                        return rc;
                    }

                    return a.layout.rowIndex-b.layout.rowIndex;
                }

                @Override
                public int compare(final Object o, final Object o1) {
                    return compareRows((AnnotationPlacement)o, (AnnotationPlacement)o1);
                }
            };

            final List<AnnotationPlacement> toConsider = new ArrayList<AnnotationPlacement>();
            final Map<AnnotationPlacement2, List<AnnotationPlacement>> mergedRows = new LinkedHashMap<AnnotationPlacement2, List<AnnotationPlacement>>();
            // Layouts with fewer than five entries supply merge candidates. Each placement from a
            // larger layout becomes its own merged label holding a one-element list.
            for (final AnnotationPlacement placement : leftOutside) {
                if (placement.layout.getCount() < 5) {
                    toConsider.add(placement);
                }
                else {
                    mergedRows.put(new AnnotationPlacement2(placement.layout, placement.text, placement.wrapper.getType(), placement.textLength, placement.clippedStart),
                            Collections.singletonList(placement));
                }
            }

            GeneralUtilities.sort(toConsider, compareRows);
            // Integer.MIN_VALUE as the group start means the first candidate can never satisfy x
            // <= start + 5, so it always opens a new group.
            final int initialYCoordinate = Integer.MIN_VALUE;

            // Runs twice: the first pass groups placements whose start was clipped and the second
            // groups the rest, so one merged label never mixes the two kinds.
            for (int zoomedLeft=0; zoomedLeft<2; zoomedLeft++) {
                int annotationY = initialYCoordinate;
                boolean clippedStart = zoomedLeft==0;
                AnnotationPlacement rowStart = null;
                // Seeded with the first candidate of either kind. canMergeLabels fails on its
                // first test against the initial start and never reads rowStart then, and the
                // value is replaced as soon as a group opens.
                if (toConsider.size()>0) {
                    rowStart = toConsider.iterator().next();
                }
                List<AnnotationPlacement> subRow = new ArrayList<AnnotationPlacement>();
                for (AnnotationPlacement annotationPlacement : toConsider) {
                    if ((clippedStart && !annotationPlacement.clippedStart) || (!clippedStart && annotationPlacement.clippedStart)) {
                        continue;
                    }
                    final int x = annotationPlacement.layout.getStart();

                    // When the placement cannot join the current group, the open group is closed
                    // into a merged label and this placement starts a new one.
                    boolean mergewithOthers = canMergeLabels(annotationY, x, rowStart, annotationPlacement);
                    if (!mergewithOthers) {
                        if (!subRow.isEmpty()) {
                            final AnnotationPlacement2 merged = createMergedLabel(context, subRow);
                            mergedRows.put(merged, subRow);
                            subRow = new ArrayList<AnnotationPlacement>();
                        }

                        // annotationY holds the starting residue index of the current group, and
                        // each later start is compared against it.
                        annotationY = x;
                        rowStart = annotationPlacement;
                    }
                    subRow.add(annotationPlacement);
                }
                // Closes the last open group of this pass.
                if (!subRow.isEmpty()) {
                    final AnnotationPlacement2 merged = createMergedLabel(context, subRow);
                    mergedRows.put(merged, subRow);
                }
            }

            // The merged labels in insertion order, because the LinkedHashMap keeps first-put
            // order.
            ArrayList<AnnotationPlacement2> annotationPlacements = new ArrayList<AnnotationPlacement2>();
            annotationPlacements.addAll(mergedRows.keySet());

            // The layouter sets each merged label's match, holding its position and the number of
            // cut characters. The match stays null when the label cannot be placed, which the loop
            // below checks.
            layouter.layoutAnnotations(minVisibleIndex, maxVisibleIndex, context, annotationPlacements);

            // Width of one space in the layout font: the width of "A A" minus that of "AA". Every
            // piece after the first adds it on top of the width of the text before it.
            final int commaWidth = TextMetrics.stringWidth("A A",
                    viewer.layout.getFont(), context.awtGraphics) - TextMetrics.stringWidth("AA", viewer.layout.getFont(), context.awtGraphics);

            for (final AnnotationPlacement2 merged : annotationPlacements) {
                final List<AnnotationPlacement> merges = mergedRows.get(merged);
                if (merged.getMatch()!=null) {   //may not be able to fit any labels
                    // Characters left to hand out: the merged text length minus the characters the
                    // layouter cut. Each piece uses its own length plus two for the ", "
                    // separator.
                    int remainingTextSpace = merged.getText().length() - merged.getMatch().truncatedChars;
                    String prev = "";
                    for (int j=0; j<merges.size() && remainingTextSpace > 0; j++) {
                        final AnnotationPlacement2.Match text = merged.getMatch();
                        final int w = TextMetrics.stringWidth(prev, viewer.layout.getFont(), context.awtGraphics);
                        int xOffset = text.x + w;
                        if (j>0) {
                            xOffset += commaWidth;
                        }
                        final AnnotationPlacement annotationPlacement = merges.get(j);
                        final int length = annotationPlacement.text.length();
                        // Example: merged text "EcoRI, BamHI" (12 characters) with 4 cut leaves 8.
                        // The first piece (5 characters) is cut by 0 and leaves 8-7=1. The second
                        // piece finds 1 < 5, so 4 characters are cut, and the budget reaches -6,
                        // ending the loop.
                        int amountOff =  remainingTextSpace < length ? length - remainingTextSpace : 0;
                        remainingTextSpace -= length + 2;
                        boolean more = j < merges.size() - 1;
                        // A non-empty piece followed by more pieces gets at least one cut
                        // character once the budget is used up, even if it fitted exactly.
                        if (length >= 1 && more && remainingTextSpace <= 0 && amountOff == 0) {
                            amountOff = 1;
                        }
                        // Each piece gets a Match that shares the merged label's y, line end and
                        // anchor, with its own x, cut count and a flag saying whether more pieces
                        // follow.
                        annotationPlacement.setTruncation(new AnnotationPlacement2.Match(xOffset, text.y, text.lineX, text.lineY, text.anchorX, amountOff, more));
                        // prev gathers the text already laid out, including separators, so the
                        // next piece's x starts after it.
                        prev = prev + annotationPlacement.text + ", ";
                    }
                }
            }

            DebugLog.logSlowOperation(start, 100L, "Layout " + placements.size() + " annotation texts outside of image");

            // Only on-screen paints record positions for later passes; printing or saving skips
            // this bookkeeping.
            if (!context.paintParameters.printingOrSavingImage) {
                // Captured only for the diagnostic message below; -1 when no map was given.
                final int size = labelPositions!=null ? labelPositions.size() : -1;
                for (final AnnotationPlacement placement : placements) {

                    AnnotationPlacement.PlacementKey key = placement.getKey();
                    // A key already stored means the same placement was laid out twice in one
                    // paint, so an exception is thrown. Its message gathers sequence and layout
                    // figures, so each placement key may be recorded only once per paint.
                    AnnotationPlacement2.Match truncation = labelPositions.get(key);
                    if (truncation != null) {
                        final SequenceCharSequence sequence = viewer.residues.getSequence(placement.wrapper.getSequenceIndex());
                        Set<AnnotationPlacement.PlacementKey> identifiers = new LinkedHashSet<AnnotationPlacement.PlacementKey>();
                        for (AnnotationPlacement annotationPlacement : placements) {
                            identifiers.add(annotationPlacement.getKey());
                        }

                        throw new IllegalStateException("Already done " + placement.getKey() + " when doing for alignment=" + viewer.isAlignment() + " #sequences="
                            + viewer.getSequenceCount() + " maxLength=" + viewer.maxSequenceLength + " seqLen=" +
                            sequence.length() + "/" + sequence.getInternalSequenceLength() + " getLeadingGapsLength=" + sequence.getLeadingGapsLength() +" maxLength=" +
                            viewer.getMaxSequenceLength() + " circular alignment length=" + viewer.getCircularLength() + "/" + viewer.getDisplayMaxLength() +
                            " renderingIntervals=" + placements.size() + " identifiersSize=" + identifiers.size() + " annotationTextPositionsSizePriorToLoop=" + size);
                    }
                    // Only placements whose truncated flag is set at this point are stored, under
                    // their key, so a pass with computeLabels false can restore them.
                    if (placement.truncated) {
                        labelPositions.put(placement.getKey(), placement.truncation);
                    }
                }
            }
        }
        else {
            // Reuse pass: copies each stored position onto the matching placement; placements
            // without an entry stay as placeLabel left them.
            for (final AnnotationPlacement placement : placements) {
                final AnnotationPlacement2.Match pos = labelPositions.get(placement.getKey());
                if (pos != null) {
                    placement.setTruncation(pos);
                }
            }
        }

        if (!context.paintParameters.printingOrSavingImage) {
            final Font font = viewer.layout.getFont();

            // Half the annotation height, rounded up. With a height of 11 this is 6, so each hit
            // rectangle is 6*2+2*2 = 16 pixels tall and starts 8 pixels above the label's y.
            final int y = (int) Math.ceil(viewer.layout.getAnnotationHeight()/2.0);
            final List<SequenceViewerLocations.LocatedRectangle> locatedRectangles = new ArrayList<SequenceViewerLocations.LocatedRectangle>();
            for (final AnnotationPlacement placement : placements) {
                if (placement.truncated) {
                    // Hit regions are located at the placement's middle residue; start 10 and end
                    // 15 give 12 by integer division.
                    final int midX = (placement.start + placement.end)/2;

                    final SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(row, midX, placement.wrapper.getKey(), -1);
                    final int padding = 2;
                    final int xPad = 3;
                    final int w = TextMetrics.stringWidth(placement.getDisplayText(), font, context.awtGraphics);
                    // Spans the display text width plus 3 pixels on each side, vertically centred
                    // on the outside label's y.
                    final Rectangle rectangle = new Rectangle(placement.truncation.x-xPad, placement.truncation.y-y-padding, w+xPad*2, y*2+padding*2);
                    locatedRectangles.add(new SequenceViewerLocations.LocatedRectangle(rectangle, location));
                }
            }
            viewer.locations.addHitRegions(locatedRectangles);
        }

        final boolean top = context.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP;
        final boolean wrapped = viewer.layout.hasWrappedResidues(row);

        // Five layers are drawn in order: -1 hidden placements, 0 ordinary annotations, 1 ordinary
        // restriction sites, 2 selected but not hovered, and 3 hovered. Within each layer, bars
        // with inside text come first, then connector lines, then outside labels, so later items
        // paint over earlier ones.
        for (int selectionFlag=-1; selectionFlag<4; selectionFlag++) {
            for (final AnnotationPlacement placement : placements) {
                if (belongsToLayer(viewer, placement, selectionFlag)) {
                    // In the TOP region bars are drawn only for negative rows, for wrapped rows on
                    // tracks at or below 0, or when the layout shows all labels. Inside text there
                    // leaves out the wrapped-track case.
                    if (!top || (row < 0) || (wrapped && placement.track<=0) || viewer.layout.showsAllLabels()) {
                        drawAnnotationBar(placement, context, drawAnnotationShadow);
                        if (!top || (row<0) || viewer.layout.showsAllLabels()) {
                            drawPlacement(placement, context, DrawWhat.TextInsideImage);
                        }
                    }
                }
            }

            for (final AnnotationPlacement placement : placements) {
                if (belongsToLayer(viewer, placement, selectionFlag)) {
                    drawPlacement(placement, context, DrawWhat.Lines);
                }
            }

            for (final AnnotationPlacement placement : placements) {
                if (belongsToLayer(viewer, placement, selectionFlag)) {
                    drawPlacement(placement, context, DrawWhat.TextOutsideImage);
                }
            }
        }
    }

    /**
     * Two placements share one label when this one starts at most five residues after the group
     * start and both have the same type, sequence and track index. A differing yCoordinate also
     * blocks merging, unless both are restriction sites. Example: a start of 100 with group start
     * 96 merges, and 102 does not.
     */
    private static boolean canMergeLabels(final int annotationY, final int x, final AnnotationPlacement rowStart, final AnnotationPlacement annotationPlacement) {
        boolean mergewithOthers = x<= annotationY+5;
        if (mergewithOthers) {
            if (!rowStart.wrapper.getType().equals(annotationPlacement.wrapper.getType())) {
                mergewithOthers = false;
            }
        }
        if (mergewithOthers) {
            if (rowStart.wrapper.getSequenceIndex() != annotationPlacement.wrapper.getSequenceIndex()) {
                mergewithOthers = false;
            }
        }
        if (mergewithOthers) {
            if (rowStart.wrapper.getTrackIndex() != annotationPlacement.wrapper.getTrackIndex()) {
                mergewithOthers = false;
            }
        }
        if (mergewithOthers) {
            if (rowStart.yCoordinate!=annotationPlacement.yCoordinate) {
                if (!(annotationPlacement.wrapper.isRestrictionSite() && rowStart.wrapper.isRestrictionSite())) {
                    mergewithOthers = false;
                }
            }
        }
        return mergewithOthers;
    }

    /**
     * Groups annotations that share a display group string and a layout row. Equality and hash use
     * both fields, so the same group on different rows forms separate entries.
     */
    private static class LayoutKey {
        final String text;
        final int trackIndex;
        private LayoutKey(String text, int group) {
            this.text = text;
            this.trackIndex = group;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final LayoutKey layoutKey = (LayoutKey) o;

            if (trackIndex != layoutKey.trackIndex) return false;
            if (!text.equals(layoutKey.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // text is never null here, because keys are built only for non-empty group strings.
            int result = text.hashCode();
            result = 31 * result + trackIndex;
            return result;
        }
    }


    /**
     * Turns each annotation of a layout into placements: one per displayed interval, plus gap
     * placements. Gaps join consecutive intervals of a multi-interval annotation and annotations
     * that share a display group. Gap placements pass hideShadow true and no label text.
     */
    private static void addRowAnnotations(final SequenceAnnotationLayout layout, int minVisibleIndex, int maxVisibleIndex, RenderContext context, int row, List<SequenceViewerCanvasPainter.VisibleRange> visibleRanges, final SequenceViewerManager viewer, final List<AnnotationPlacement> placements, final boolean before) {

        Map<LayoutKey, List<SequenceAnnotationWrapper>> annotationsForGroup = null;

        for (int j=0; j<layout.getAnnotationCount(); j++) {

            // Annotations are visited in the layout's sorted order. rowIndex is the layout row the
            // annotation occupies and also serves as the group index for gap placements.
            final int index = layout.getSortedIndex(j);
            final int rowIndex = layout.getRowIndex(index);
            final SequenceAnnotationWrapper wrapper = layout.getAnnotation(index);
            final String aag = wrapper.getGroupForDisplay();

            // Annotations with a null or empty display group get no key and are not grouped.
            final LayoutKey key = aag==null || aag.length()<=0 ? null : new LayoutKey(aag, rowIndex);

            if (key!=null) {
                if(annotationsForGroup==null) {
                    // The map is created lazily; LinkedHashMap keeps groups in first-seen order
                    // for the pass below.
                    annotationsForGroup = new LinkedHashMap<LayoutKey, List<SequenceAnnotationWrapper>>();
                }
                List<SequenceAnnotationWrapper> n = annotationsForGroup.get(key);
                if(n==null) {
                    annotationsForGroup.put(key, n = new ArrayList<SequenceAnnotationWrapper>());
                }
                n.add(wrapper);
            }

            // Marks where this annotation's placements begin, so hideOverlappingPlacements
            // compares only those.
            final int oldPlacements = placements.size();

            int zzCount;
            SequenceAnnotationInterval interval;

            // Add placements for the gaps between consecutive displayed intervals
            zzCount = wrapper.getDisplayedIntervalCount();
            // True whenever the displayed interval count differs from the total count; joins
            // between intervals are added only when it is false and there are at least two
            // intervals.
            final boolean previousIntervalsAllSuppressed = (wrapper.getDisplayedIntervalCount() != wrapper.getNumberOfIntervals());
            if(!previousIntervalsAllSuppressed && zzCount > 1) {
                // On a circular sequence, joins are made only when isDirectionallyConsistent
                // holds; otherwise the loop stops at its first iteration. forward then picks which
                // way to unwrap.
                boolean circular = viewer.isCircularSequence(row);
                boolean consistent = circular && SequenceAnnotationLayout.isDirectionallyConsistent(wrapper);
                boolean forward = consistent && SequenceAnnotationLayout.isForward(wrapper);

                for(int i = 1; i < zzCount; i++) {
                    interval = wrapper.getDisplayedInterval(i);
                    SequenceAnnotationInterval previous = wrapper.getDisplayedInterval(i - 1);

                    SequenceAnnotationInterval gap = null;

                    if(circular) {
                        if (!consistent) {
                            break;
                        }
                        else if (forward) {
                            // Shifts the interval forward by whole sequence lengths until it does
                            // not start before the previous one. Example: length 100, previous
                            // 90..98 and interval 5..10 give 105..110, so the gap is 99..104.
                            while(interval.getMinimumIndex() < previous.getMinimumIndex()) {
                                interval = interval.offsetBy(viewer.residues.getSequenceLength(row));
                            }
                            if(previous.getMaximumIndex() < interval.getMinimumIndex() - 1) {
                                gap = new SequenceAnnotationInterval(previous.getMaximumIndex() + 1, interval.getMinimumIndex() - 1,
                                    SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        }
                        else {
                            // Reverse case: the interval moves back by sequence lengths until its
                            // end is not past the previous end. Example: length 100, previous
                            // 5..10 and interval 90..95 give -10..-5, so the gap is -4..4.
                            while (interval.getMaximumIndex() > previous.getMaximumIndex()) {
                                interval = interval.offsetBy(-viewer.residues.getSequenceLength(row));
                            }
                            if (interval.getMaximumIndex() < previous.getMinimumIndex() - 1) {
                                gap = new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, previous.getMinimumIndex() - 1,
                                    SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }
                    }
                    else {
                        // Either order of the two intervals is accepted. Touching or overlapping
                        // intervals get no gap: 10..20 then 22..30 gives 21..21, while 10..20 then
                        // 21..30 gives none.
                        if(previous.getMaximumIndex() < interval.getMinimumIndex() - 1) {
                            gap = new SequenceAnnotationInterval(previous.getMaximumIndex() + 1, interval.getMinimumIndex() - 1,
                                SequenceAnnotationInterval.Direction.leftToRight);
                        }
                        else if(interval.getMaximumIndex() < previous.getMinimumIndex() - 1) {
                            gap = new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, previous.getMinimumIndex() - 1,
                                SequenceAnnotationInterval.Direction.rightToLeft);
                        }
                    }

                    if (gap != null) {
                        // The gap is passed with the index i of the later interval.
                        addPlacementsForInterval(minVisibleIndex, maxVisibleIndex, context, row, visibleRanges, viewer, placements, before, wrapper, i, gap, rowIndex, true, null);
                    }
                }
            }

            for(int i = 0; i < zzCount; i++) {
                interval = wrapper.getDisplayedInterval(i);
                String name = wrapper.getDisplayedIntervalLabel(i);
                addPlacementsForInterval(minVisibleIndex, maxVisibleIndex, context, row, visibleRanges, viewer, placements, before, wrapper, i, interval, rowIndex, false, name);
            }

            // Among this annotation's placements only the longest visible one stays visible; ties
            // keep the earliest, since a later one must be strictly longer.
            hideOverlappingPlacements(placements, oldPlacements, placements.size());
        }

        if (annotationsForGroup != null) {
            for (Map.Entry<LayoutKey, List<SequenceAnnotationWrapper>> g : annotationsForGroup.entrySet()) {
                List<SequenceAnnotationWrapper> wrappers = g.getValue();
                final int group = g.getKey().trackIndex;

                // On a circular sequence, a group of three with exactly two primer binding sites
                // is reduced to those two, so the pair case below can join them.
                if (viewer.isCircularSequence(row) && wrappers.size()==3) {
                    List<SequenceAnnotationWrapper> forPrimers = new ArrayList<SequenceAnnotationWrapper>();
                    for (SequenceAnnotationWrapper wrapper : wrappers) {
                        if (wrapper.isPrimerBind()) {
                            forPrimers.add(wrapper);
                        }
                    }
                    if (forPrimers.size() == 2) {
                        wrappers = forPrimers;
                    }
                }

                if (viewer.isCircularSequence(row) && wrappers.size()==2) {
                    SequenceAnnotationWrapper left = wrappers.get(0);
                    SequenceAnnotationWrapper right = wrappers.get(1);
                    // Two primers or probes on a circular sequence are joined by one span from the
                    // end of the left one to the start of the right one. They are swapped first
                    // when the first points left and the second points right.
                    if (left.isPrimerOrProbe() && right.isPrimerOrProbe()) {
                        if (left.getDirection2().isDirectedLeft() && right.getDirection2().isDirectedRight()) {
                            final SequenceAnnotationWrapper temp = left;
                            left = right;
                            right = temp;
                        }
                        int primersBoundStart = left.getMaxIndex() + 1;
                        int primersBoundEnd = right.getMinIndex() - 1;
                        // The span end is advanced by whole sequence lengths until it is not below
                        // the start. Example: length 100, left ending at 90 and right starting at
                        // 10 turn 91..9 into 91..109.
                        while (primersBoundEnd < primersBoundStart) {
                            primersBoundEnd += viewer.residues.getSequenceLength(row);
                        }
                        // Uses the left wrapper, index 1 and direction none; continue skips the
                        // pairwise joins for this group.
                        addPlacementsForInterval(minVisibleIndex, maxVisibleIndex, context, row, visibleRanges, viewer, placements, before, left, 1, new SequenceAnnotationInterval(primersBoundStart, primersBoundEnd, SequenceAnnotationInterval.Direction.none), group, true, null);
                        continue;
                    }
                }
                // Sorted in place. Each pair of neighbours is joined by the residues strictly
                // between them, in whichever order they lie; touching or overlapping neighbours
                // get nothing.
                Collections.sort(wrappers, SequenceAnnotationWrapper.byPosition);
                for (int i=1; i < wrappers.size(); i++) {
                    final SequenceAnnotationWrapper left = wrappers.get(i-1);
                    final SequenceAnnotationWrapper right = wrappers.get(i);
                    SequenceAnnotationInterval interval = null;

                    if (left.getMaxIndex() < right.getMinIndex() - 1) {
                        interval = new SequenceAnnotationInterval(left.getMaxIndex() + 1, right.getMinIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    } else if (right.getMaxIndex() < left.getMinIndex() - 1) {
                        interval = new SequenceAnnotationInterval(right.getMaxIndex() + 1, left.getMinIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    if (interval != null) {
                        // Each join is attributed to the right-hand wrapper and its list index.
                        addPlacementsForInterval(minVisibleIndex, maxVisibleIndex, context, row, visibleRanges, viewer, placements, before, right, i, interval, group, true, null);
                    }
                }
            }
        }
    }

    /**
     * Works on placements from the first index up to, but not including, the second. It keeps only
     * the longest visible placement visible and hides the other visible ones; hidden ones are
     * untouched and an empty range does nothing.
     */
    private static void hideOverlappingPlacements(List<AnnotationPlacement> placements, int placementsSize, int placementsSize1) {
        AnnotationPlacement largest = null;
        for(int i = placementsSize; i < placementsSize1; i++) {
            AnnotationPlacement zzPlacement = placements.get(i);
            if(zzPlacement.isVisible() && (largest == null || zzPlacement.interval.getLength() > largest.interval.getLength())) {
                largest = zzPlacement;
            }
        }

        for(int i = placementsSize; i < placementsSize1; i++) {
            AnnotationPlacement zzPlacement = placements.get(i);
            if(zzPlacement.isVisible() && zzPlacement != largest) {
                zzPlacement.setVisible(false);
            }
        }
    }

    /**
     * Joins the group's texts with ", " and measures the result; layout, type and clipped flag
     * come from the first member. Example: "HindIII" and "PstI" give "HindIII, PstI". The list
     * must not be empty.
     */
    private static AnnotationPlacement2 createMergedLabel(final RenderContext context, final List<AnnotationPlacement> merges) {
        final StringBuilder sb = new StringBuilder();
        for (AnnotationPlacement placement : merges) {
            if (sb.length()>0) {
                sb.append(", ");
            }
            sb.append(placement.text);
        }

        final String text = sb.toString();

        final AnnotationPlacement first = merges.get(0);
        final int w3 = TextMetrics.stringWidth(text, context.viewer.layout.getFont(), context.awtGraphics);
        return new AnnotationPlacement2(first.layout, text, first.wrapper.getType(), w3, first.clippedStart);
    }

    /**
     * Puts each placement in exactly one layer. Hidden placements go only to -1. Visible ones go
     * to 0 when not a restriction site and neither hovered nor matching the selection, to 1 when a
     * restriction site in that state, to 2 when matching the selection but not hovered, and to any
     * other layer value, such as 3, when hovered.
     */
    private static boolean belongsToLayer(SequenceViewerManager viewer, AnnotationPlacement zzPlacement, int layer) {
        boolean restrictionSite = isRestrictionSite(zzPlacement.wrapper);
        boolean hover = viewer.selectionManager.matchesHoverAnnotation(zzPlacement.wrapper);
        boolean grouped = viewer.selectionManager.matchesSelectedAnnotation(zzPlacement.wrapper);

        if(layer == -1) return zzPlacement.hidden;

        if(zzPlacement.hidden) return false;
        if(layer == 0) {
            if (restrictionSite) {
                return false;
            }
            return !hover && !grouped;
        }
        else if(layer == 1) {
            if (!restrictionSite) {
                return false;
            }
            return !hover && !grouped;
        }
        else if (layer==2) {
            return grouped && !hover;
        }

        return hover;
    }

    private static boolean isRestrictionSite(final SequenceAnnotationWrapper wrapper) {
        // A restriction site is either of these two type strings; the comparison is on the literal
        // type.
        return "restriction site".equals(wrapper.getType()) || "potential restriction site".equals(wrapper.getType());
    }

    /**
     * Builds a three-point triangle with its tip at the rounded point and its base size+1 pixels
     * away: above the tip when top is true, below it otherwise. hollow shrinks it by one pixel for
     * the inner outline. Example: point (10,20), size 4 and top give (6,15), (10,20), (14,15);
     * hollow gives (7,16), (10,19), (13,16).
     */
    private static Polygon createArrowhead(final Point2D point, final boolean hollow, final boolean top, final int size) {
        int x = (int)Math.round(point.getX());
        int y = (int)Math.round(point.getY());
        final int direction = top ? 1 : -1;
        final int diff = hollow ? 1 : 0;

        final Polygon polygon = new Polygon();

        polygon.addPoint(x - size + diff, y + direction * (diff - size - 1));
        polygon.addPoint(x, y - direction * diff);
        polygon.addPoint(x + size - diff, y + direction * (diff - size - 1));
        return polygon;
    }

    /**
     * Fills, then draws the outer outline, then the inset outline in its own colour, so the inner
     * line sits on top.
     */
    private static void drawCutMarker(final GeneiousGraphics2D g2, final Point2D point, final Color borderColor, final Color borderInsideColor, final Color fillColor, final boolean top, final int size) {
        final Polygon polygon = createArrowhead(point, false, top, size);
        g2.setColor(fillColor);
        g2.fillPolygon(polygon);
        g2.setColor(borderColor);
        g2.drawPolygon(polygon);
        final Polygon inset = createArrowhead(point, true, top, size);
        g2.setColor(borderInsideColor);
        g2.drawPolygon(inset);
    }

    /**
     * Draws a downward-pointing marker above the residues at each top-strand cut index. When
     * labels are allowed or the reverse complement is shown, it also draws an upward-pointing
     * marker at the bottom-strand cut index, on the reverse complement row if shown or on the
     * residue row otherwise.
     */
    private static void drawCutSites(final RenderContext context, final SequenceAnnotationWrapper wrapper, final SequenceAnnotationInterval interval, final Color borderColor, final Color borderInsideColor, final Color fillColor, int selSize) {
        final SequenceViewerManager viewer = context.viewer;
        List<CutPosition> positions = wrapper.getCutPositions();
        // Half a residue; each marker is moved this far left of the computed position.
        final double w = viewer.layout.residueWidth/2.0;
        GeneiousGraphics2D g2 = context.geneiousGraphics;
        final Point2D.Double p = new Point2D.Double();
        final Point2D.Double p2 = new Point2D.Double();
        for (final CutPosition position : positions) {
            final int index = position.getTopCutIndex(interval);
            final int index2 = position.getBottomCutIndex(interval);

            viewer.locations.computePosition(wrapper.getSequenceIndex(), index, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, null, null, true, p);

            // The marker grows with the emphasis pulse: selSize 4 gives size 5 and a vertical
            // shift of 4.
            final int size = 3 + selSize / 2;
            final int shift = size-1;
            p.setLocation(p.getX() - w, p.getY() + shift);

            drawCutMarker(g2, p, borderColor, borderInsideColor, fillColor, true, size);

            if (viewer.layout.allowsAnnotationLabels() || (Boolean)viewer.controls.viewOptions.showReverseComplement.getValue()) {
                viewer.locations.computePosition(wrapper.getSequenceIndex(), index2, (Boolean)viewer.controls.viewOptions.showReverseComplement.getValue() ? SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceViewerLocations.CanvasPosition.RESIDUES, null, null, true, p2);

                // The bottom marker is offset by half a residue height, less the shift, plus one
                // pixel.
                final int padding = viewer.layout.residueHeight/2;
                p2.setLocation(p2.getX() - w, p2.getY() + padding-shift+1);

                drawCutMarker(g2, p2, borderColor, borderInsideColor, fillColor, false, size);
            }
        }

    }

    /**
     * Adds placements for the interval and, when the view repeats, for copies shifted up to three
     * repeat lengths each way. For alignments the repeat length is the display length, on row -1,
     * the reference row, or rows whose trailing gaps start past it. For a circular sequence it is
     * the sequence length when the interval crosses the ends and whole-pixel coordinates are not
     * required.
     */
    private static void addPlacementsForInterval(int minVisibleIndex, int maxVisibleIndex, RenderContext context, int row, List<SequenceViewerCanvasPainter.VisibleRange> visibleRange, SequenceViewerManager viewer, List<AnnotationPlacement> placements, boolean before, SequenceAnnotationWrapper wrapper, int i, SequenceAnnotationInterval interval, int group, boolean hideShadow, String text) {
        addClippedPlacements(placements, minVisibleIndex, maxVisibleIndex, context, wrapper, i, interval, visibleRange, group, before, hideShadow, text);

        int wrap = 0;
        if(viewer.isAlignment()) {
            if(row >= 0 && viewer.getDisplayMaxLength() > 0 && (viewer.residues.getSequence(row).getTrailingGapsStartIndex() > viewer.getDisplayMaxLength() || viewer.referenceSequence.isReference(row))) {
                wrap = viewer.getDisplayMaxLength();
            }
            if(row == -1 && viewer.getDisplayMaxLength() > 0) {
                wrap = viewer.getDisplayMaxLength();
            }
        }else if (viewer.isCircularSequence(row)) {
            int length = viewer.residues.getSequenceLength(row);
            final boolean withinSequence = interval.getMaximumIndex() <= length && interval.getMinimumIndex() > 0;
            if (!withinSequence && !viewer.graphicsTransformer.requiresWholePixelCoordinates()) {
                wrap = length;
            }
        }

        if (wrap>0) {
            // j is a long, so bound plus wrap*j is computed without int overflow, and copies
            // outside the int range are skipped. Example: interval 5..8 with wrap 100 gives copies
            // -295..-292 through 305..308, leaving out 5..8 itself.
            for(long j = -3; j <= 3; j++) {
                if (j!=0) {
                    if(interval.getMinimumIndex() + wrap * j >= Integer.MIN_VALUE && interval.getMaximumIndex() + wrap * j <= Integer.MAX_VALUE) {
                        addClippedPlacements(placements, minVisibleIndex, maxVisibleIndex, context, wrapper, i, new SequenceAnnotationInterval((int)(interval.getMinimumIndex() + wrap * j), (int)(interval.getMaximumIndex() + wrap * j), interval.getDirection(),
                                interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()), visibleRange, group, before, hideShadow, text);
                    }
                }
            }
        }
    }

    /**
     * Clips an interval to what is visible and adds at most one placement, or in whole-pixel mode
     * up to three, one for each repeat of the visible window.
     */
    private static void addClippedPlacements(List<AnnotationPlacement> placements, int minVisibleIndex, int maxVisibleIndex, RenderContext context, SequenceAnnotationWrapper wrapper, int i, SequenceAnnotationInterval interval, List<SequenceViewerCanvasPainter.VisibleRange> visibleRange, int group, boolean before, boolean hideShadow, String text) {
        // Correct coordinates to be 0-based
        final int intervalStart = interval.getMinimumIndex() - 1;
        final int intervalEnd = interval.getMaximumIndex() - 1;

        final SequenceViewerManager viewer = context.viewer;
        final int sequenceLength = viewer.residues.getSequenceLength(wrapper.getSequenceIndex());

        // Whole-pixel mode, the case where the circular layouter is used: the visible window is
        // tried three times, each copy one sequence length further on.
        if (viewer.graphicsTransformer.requiresWholePixelCoordinates()) {
            int count = 3;
            int start;
            int end;
            // Two visible ranges mean the window crosses the origin, so the second range is moved
            // back one length to join the first. Example: length 100 with ranges 0..20 and 90..99
            // tries -10..20, 90..120 and 190..220.
            if (visibleRange.size()>1) {
                start = visibleRange.get(1).start-sequenceLength;
                end = visibleRange.get(0).end;
            }
            else {
                final SequenceViewerCanvasPainter.VisibleRange range = visibleRange.get(0);
                start = range.start;
                end = range.end;
                // A single range covering the whole sequence is treated as unbounded and tried
                // once, so the interval is never clipped.
                if (start==0 && end==sequenceLength-1){
                    start = Integer.MIN_VALUE;
                    end = Integer.MAX_VALUE;
                    count = 1;
                }
            }
            for (int j = 0; j < count; j++) {
                if (intervalEnd >= start && intervalStart <= end) {
                    int a;
                    int b;
                    // Between-base intervals keep their own bounds; other intervals are cut to the
                    // window.
                    if (interval.isBetweenBases()) {
                        a = intervalStart;
                        b = intervalEnd;
                    }
                    else {
                        a = Math.max(start, intervalStart);
                        b = Math.min(end, intervalEnd);
                    }
                    addPlacement(placements, context, wrapper, i, interval, group, before, hideShadow, viewer, a, b, text);
                }
                start += sequenceLength;
                end += sequenceLength;
            }
            return;
        }


        // Non-whole-pixel path: starts from the index range given by drawRow, then narrows it by
        // gaps and by the single visible range.
        int start = minVisibleIndex;
        int end = maxVisibleIndex;

        // Index range start before gap narrowing. A between-base placement exactly at the
        // intersection's left edge is dropped unless this is 0 or less.
        final int canvasStart = start;

        // Gap clamping applies only to non-reference rows with an index of 0 or more, and only
        // when no display length is set or the trailing gaps start within it.
        if(wrapper.getSequenceIndex() >= 0 && !viewer.referenceSequence.isReference(wrapper.getSequenceIndex())) {
            final SequenceCharSequence sc = viewer.residues.getSequence(wrapper.getSequenceIndex());
            // Restrict to the range between the leading and trailing gaps
            if(viewer.getDisplayMaxLength() <= 0 || sc.getTrailingGapsStartIndex() <= viewer.getDisplayMaxLength()) {
                if (start < sc.getLeadingGapsLength()) {
                    start = sc.getLeadingGapsLength();
                }
                if(end >= sc.getTrailingGapsStartIndex()) {
                    end = sc.getTrailingGapsStartIndex() - 1;
                }
            }


        }

        // This path needs exactly one visible range; anything else throws.
        if (visibleRange.size()!=1) {
            throw new RuntimeException(" there should be a single clip region");
        }
        final SequenceViewerCanvasPainter.VisibleRange visibleSequenceRange = visibleRange.get(0);
        final int intersectionStart = Math.max(visibleSequenceRange.start, start);
        final int intersectionEnd = Math.min(visibleSequenceRange.end, end);
        // start..end is the visible part of the interval; end < start means nothing is visible,
        // apart from the between-base case.
        start = Math.max(intersectionStart, intervalStart);
        end = Math.min(intersectionEnd, intervalEnd);
        // Between-base intervals, where start is one past end, are kept only when the insertion
        // point lies within the intersection. Example: an interval with minimum 6 and maximum 5
        // gives start 5 and end 4.
        if (intervalStart==intervalEnd+1) {   //special case - between intervals
            if (intersectionStart>intervalStart || intersectionEnd<intervalEnd) {
                return;
            }
            if (canvasStart>0 && intersectionStart==intervalStart) {
                return;
            }
        }
        else if (end<start) {
            return;
        }

        addPlacement(placements, context, wrapper, i, interval, group, before, hideShadow, viewer, start, end, text);
    }

    /**
     * Adds one placement for residues a..b. It records whether the annotation is fixed (grey),
     * selected or hovered; selection and hover stay false when the context disables selection.
     */
    private static void addPlacement(List<AnnotationPlacement> placements, RenderContext context, SequenceAnnotationWrapper wrapper, int i, SequenceAnnotationInterval interval, int group, boolean before, boolean hideShadow, SequenceViewerManager viewer, int a, int b, String text) {
        boolean grey = false;
        boolean selected = false;
        boolean hover = false;
        if (!wrapper.isMovable()) {
            grey = true;
        }

        if(context.selectionEnabled) {
            final int index = wrapper.getSequenceIndex();
            AnnotationPosition selectedAnnotation = viewer.selectionManager.getHoverAnnotation(index);
            // Hover also matches an annotation with the same name as the hovered one, through
            // areSameAnnotationName.
            if (wrapper.getKey().equals(selectedAnnotation)
                    || viewer.selectionManager.areSameAnnotationName(selectedAnnotation, wrapper.getKey())) {
                hover = true;
            }
            if (wrapper.isSelected()) {
                selected = true;
            }
        }
        placements.add(new AnnotationPlacement(viewer, wrapper, i, interval, a, b, group, grey, selected, hover, before, hideShadow, text));
    }

    /**
     * Draws the glyph for one placement in its annotation's style, then cut markers for
     * restriction sites. Hidden placements get only the bar, and others the full glyph.
     */
    private static void drawAnnotationBar(final AnnotationPlacement placement, RenderContext context, boolean drawAnnotationShadow) {

        final SequenceAnnotationWrapper wrapper = placement.wrapper;
        final SequenceAnnotationInterval interval = placement.interval;
        final SequenceViewerManager viewer = context.viewer;

        Color color = resolveColor(wrapper, viewer, placement.name);

        final GlyphRenderer style = wrapper.getStyle();
        final int x = context.bounds.x + viewer.layout.getLeftPadding();
        int fontSize = viewer.controls.sizeOptions.fontSize.getValue();
        boolean showDefaultLabel = viewer.controls.labelOptions.isShowLabels() && wrapper.isTypeSpecial();
        // With the gene linker enabled, a gene without a name, or named after its type, uses half
        // the font size but at least 7, and no default label. Example: size 12 gives 7.
        if (GeneAnnotationLinker.isEnabled() && "gene".equals(wrapper.getType()) && (placement.name==null || placement.name.equals(wrapper.getType()))) {
            fontSize = Math.max(7, fontSize / 2);
            showDefaultLabel = false;
        }
        if(wrapper.isTrimmed()) {
            // Trimmed annotations use two thirds of the font size, never below the control's
            // minimum. Example: 12 gives 8.
            fontSize = Math.max(((Integer) viewer.controls.sizeOptions.fontSize.model.getMinimum()).intValue(), (fontSize * 2) / 3);
        }
        int pulse = getBarPadding(placement, wrapper, viewer);
        // Rounded down to an even number so it splits evenly: 5 becomes 4, and line is then
        // reduced and yOffset increased by 2 each.
        pulse = (pulse / 2) * 2;
        final GlyphRenderer.DrawParameters drawParameters = new GlyphRenderer.DrawParameters(context.geneiousGraphics, placement.line - pulse/2, placement.yOffset + pulse / 2, placement.columnIndex, placement.direction, interval, viewer.layout.residueWidth, placement.xOffset, placement.maxWidth, color, placement.complemented, placement.showLabel,
                wrapper.hasAnnotationGenerator(), drawAnnotationShadow, showDefaultLabel, viewer.layout.getFontHeight(), viewer.layout.getLabelSpacing(), wrapper.hasAnnotationGenerator(), placement.clippedStart, viewer.controls.labelOptions.getLabelSpacing(), x, x + context.bounds.width,
                 fontSize + pulse, context.paintParameters.printingOrSavingImage, wrapper.hasExtension());

        if (placement.hidden) {
            style.drawBar(drawParameters);
        }
        else {
            style.draw(drawParameters);
        }

        if (isRestrictionSite(wrapper)) {
            final Color borderColor = drawParameters.getPrettyColor();
            final Color insideColor = drawParameters.getInnerColor();
            final Color fillColor = color;
            drawCutSites(context, wrapper, interval, borderColor, insideColor, fillColor, pulse);
        }
    }

    /**
     * Extra size used to emphasise a placement. It is the left pulse when the placement is
     * complemented or in the selected annotation's group, raised to the right pulse when that is
     * positive and the annotation filter contains its key, and 0 otherwise.
     */
    private static int getBarPadding(AnnotationPlacement placement, SequenceAnnotationWrapper wrapper, SequenceViewerManager viewer) {
        int pulse = placement.complemented || isInSelectedGroup(wrapper, viewer) ? viewer.selectionManager.getLeftPulse() : 0;
        final int rc = viewer.selectionManager.getRightPulse();
        if (rc>0 && viewer.annotations.annotationFilter!=null && viewer.annotations.annotationFilter.getKeys().contains(wrapper.getKey())) {
            pulse = Math.max(pulse, rc);
        }
        return pulse;
    }

    /**
     * True only when the wrapper has a group, an annotation is selected, and both groups are
     * equal.
     */
    private static boolean isInSelectedGroup(final SequenceAnnotationWrapper wrapper, final SequenceViewerManager viewer) {
        final String group = wrapper.getAnnotationGroup();
        if (group!=null) {
            final SequenceAnnotationWrapper selection = viewer.selectionManager.getSelectedAnnotationWrapper();
            if (selection!=null && group.equals(selection.getAnnotationGroup())) {
                return true;
            }
        }
        return false;
    }



    /**
     * Returns minimum distance from this position to the target position, allowing for circular sequence wrapping
     *
     * @param position
     *            coordinate to find the closest distance to the target
     * @param target
     *            coordinate the distance is measured to
     * @param wrapSize
     *            total length of the sequence
     * @return the smallest distance from the position to the target
     */
    private static int nearestWrapDistance(int position, int target, int wrapSize) {
    // Example: position 5, target 95 and wrapSize 100 give a direct distance of 90, 10 shifted
    // forward and 190 shifted back, so the result is 10.
    return Math.min(Math.abs(position - target), Math.min(
        Math.abs(position + wrapSize - target),
        Math.abs(position - wrapSize - target)));
    }


    /**
     * Determines if a target coordinate lies within a range, allowing the target to be shifted by one wrapSize either way
     *
     * @param min
     *            the start coordinate of the range
     * @param max
     *            the end coordinate of the range
     * @param target
     *            the coordinate to check
     * @param wrapSize
     *            total length of the sequence
     * @return true if the target is contained within the range
     */
    private static boolean overlapsWithWrap(int min, int max, int target, int wrapSize) {
    // Example: range 90..110, target 5 and wrapSize 100: 5 and -95 fall outside but 105 falls
    // inside, so the result is true. Only one shift each way is tried.
    return (target >= min && target <= max) || target+wrapSize >= min
        && target+wrapSize <= max || target-wrapSize >= min && target-wrapSize <= max;
    }

    /**
     * Computes a placement's bar extent in pixels, its arrow heads, its text band and, if it has a
     * label, where and how that label fits. Results go into the placement through setPlacement and
     * setTextMetrics for drawRow and drawPlacement to read. The method returns after setPlacement
     * when labels are off, or when the annotation is fixed and labels are outside only.
     */
    private static void placeLabel(AnnotationPlacement placement, final RenderContext context, List<Rectangle> clips) {
        final SequenceAnnotationWrapper wrapper = placement.wrapper;
        final int a = placement.start;
        int b = placement.end;
        final int index = wrapper.getSequenceIndex();
        final AnnotationPosition pos = wrapper.getKey();
        final SequenceAnnotationInterval interval = placement.interval;
        final SequenceViewerManager viewer = context.viewer;
        final GeneiousGraphics2D g2 = context.geneiousGraphics;

        final int sequenceLength = viewer.residues.getSequenceLength(index);

        final SequenceViewerGraphicsTransformer t = viewer.graphicsTransformer;
        final SequenceViewerLocations.CanvasPosition p = SequenceViewerLocations.CanvasPosition.ANNOTATION;
        // In whole-pixel mode, when b reaches AnnotationRow.wrapLimit(a, length), the span is cut
        // to exactly one sequence length starting at a.
        if (t.requiresWholePixelCoordinates() && b >= AnnotationRow.wrapLimit(a, sequenceLength)) {
            b = a + sequenceLength - 1;
        }
        Point2D startPoint = viewer.locations.getPositionForAnnotation(index, a, p, pos, scratchStartPoint);
        Point2D endPoint = viewer.locations.getPositionForAnnotation(index, b, p, pos, scratchEndPoint);

        final double halfResidue = viewer.layout.residueWidth/2.0;

        int minWidth = placement.hidden ? 1 : 2;

        // Zoomed in past 2, with the next residue on the same line and exactly adjacent, the end
        // is pulled in one pixel, leaving a gap before the next residue. This happens only when
        // the bar stays wider than minWidth.
        if (b < sequenceLength-1) {
            final Point2D nextPoint = viewer.locations.getPositionForAnnotation(index, b+1, p, pos, scratchPoint);
            if (viewer.layout.zoomFactor > 2 && nextPoint.getY() == endPoint.getY()
                    && nextPoint.getX() >= endPoint.getX() && Math.round(nextPoint.getX()-halfResidue) == Math.round(endPoint.getX()+halfResidue)
                    && endPoint.getX() > startPoint.getX()  && Math.round(startPoint.getX()-halfResidue)+minWidth < Math.round(endPoint.getX()+halfResidue)) {
                endPoint.setLocation(endPoint.getX()-1, endPoint.getY());
            }
        }

        // a one past b marks an insertion between bases; the bar collapses to the point half a
        // residue right of the end position.
        final boolean betweenBases = a==b+1;
        if (betweenBases) {   //special case for insertions between bases
            startPoint = new Point2D.Double(endPoint.getX()+halfResidue, endPoint.getY());
            endPoint = startPoint;
        }

        // truncatedStart holds when the piece begins at the interval's minimum and the interval
        // points left; truncatedEnd likewise holds at the maximum for right-pointing intervals.
        // The pair selects the drawn direction.
        boolean truncatedStart = interval.getMinimumIndex() - 1 == a && interval.getDirection().isDirectedLeft();
        boolean truncatedEnd = interval.getMaximumIndex() - 1 == b && interval.getDirection().isDirectedRight();

        // -1 when the interval's "to" end lies before the piece start, 1 when its "from" end does,
        // and 0 otherwise; the second check wins. An interval truncated at its minimum overrides
        // this with its direction and clears truncatedStart.
        int arrowHeadStart = 0;
        if(interval.getTo()-1 < a) {
            arrowHeadStart = -1;
        }
        if(interval.getFrom()-1 < a) {
            arrowHeadStart = 1;
        }
        if(interval.isTruncatedAtMinimumIndex()) {
            truncatedStart = false;
            arrowHeadStart = interval.getDirection().isDirectedLeft() ? -1 : 1;
        }
        // Same rule for the piece end, with "beyond b" in place of "before a"; truncation at the
        // maximum overrides it.
        int arrowHeadEnd = 0;
        if(interval.getTo()-1 > b) {
            arrowHeadEnd = 1;
        }
        if(interval.getFrom()-1 > b) {
            arrowHeadEnd = -1;
        }
        if(interval.isTruncatedAtMaximumIndex()) {
            truncatedEnd = false;
            arrowHeadEnd = interval.getDirection().isDirectedLeft() ? -1 : 1;
        }
        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(truncatedStart, truncatedEnd);

        int startX = (int)Math.round(startPoint.getX()-halfResidue);
        int endX = (int)Math.round(endPoint.getX()+halfResidue);

        // A visible single-residue bar is shrunk to floor(residueWidth) pixels, and at least
        // minWidth, trimming the left then the right in turn. Example: residueWidth 8.6 and span
        // 100..110 give 101..109.
        if (a==b && !placement.hidden) {
            int size = (int)Math.floor(viewer.layout.residueWidth);
            if (size<minWidth) {
                size = minWidth;
            }
            while (endX-startX>size) {
                startX++;
                if (endX - startX > size) {
                    endX--;
                }
            }
            minWidth = size;
        }

        // A bar that is too narrow grows first on the side its interval points to, then on both
        // sides in turn until it reaches minWidth. Example: 100..101 with minWidth 2 pointing
        // right becomes 100..102; undirected it becomes 99..101.
        if (endX-startX < minWidth) {
            if (interval.getDirection().isDirectedRight()) {
                endX++;
            }
            else if (interval.getDirection().isDirectedLeft()) {
                startX--;
            }
        }
        while (endX-startX < minWidth) {
            if (interval.getDirection().isDirectedRight()) {
                endX++;
                if (endX-startX < minWidth) {
                    startX--;
                }
            }
            else {
                startX--;
                if (endX-startX < minWidth) {
                    endX++;
                }
            }
        }

        int centerHeight = (int)Math.round(startPoint.getY());

        // Pixel height of the bar from its glyph style, centred on the start point's y.
        int currentAnnHeight = wrapper.getStyle().computeHeight(false, viewer.layout.getFontHeight(), viewer.layout.residueWidth, viewer.layout.getLabelSpacing(), interval, viewer.controls.sizeOptions.fontSize.getValue());
        int startY = centerHeight-(currentAnnHeight/2);
        int endY = centerHeight+(currentAnnHeight/2);
        // With fractional positioning, a bar starting more than 25 pixels left of the transformed
        // minimum x and reaching past it is cut to start 25 pixels before it, under the listed
        // clip conditions.
        if (t.supportsFractionalPositioning()) {
            int transformedMinX = ((SequenceViewerGeneiousGraphicsImplementation) g2).transformX(endY, endY);
            if (startX < transformedMinX - 25 && endX > transformedMinX && clips.size() < 2 && clips.get(0).x > 0 && transformedMinX > 0) {
                startX = transformedMinX - 25;
            }
        }
        int textMinX = startX;
        int textMaxX = endX;

        // Non-selectable styles anchor the text band at the bar's top when the start is clipped
        // and at its bottom otherwise; selectable styles use the centre.
        int borderY = centerHeight; //positioned either at top or bottom
        if (!wrapper.getStyle().isSelectable()) {
            if (placement.clippedStart) {
                borderY = startY;
            }
            else {
                borderY = endY;
            }
        }

        int startXPoint = t.getIndexAtX(borderY, borderY, context.bounds);
        int endXPoint = t.getIndexAtY(borderY, borderY, context.bounds);

        // Row spacing is the wrap length in pixels for whole-pixel mode and for label mirroring
        // below.
        final int squishTotalLength = viewer.layout.getRowSpacing();

        boolean visible = placement.isVisible();

        if (t.requiresWholePixelCoordinates()) {

            // choose the wrap-around copy of the visible range that overlaps the text span most
            if (startXPoint!=Integer.MIN_VALUE && endXPoint!=Integer.MAX_VALUE) {
                final int delta = squishTotalLength;
                int deltaMax = 0;
                int deltaIndex = -2;
                // Tries the window one row spacing left, unshifted and right, and keeps the copy
                // with the largest overlap; with no overlap the label is not visible. Example:
                // spacing 1000, window 0..300 and bar 950..1100: only the +1 copy, 1000..1300,
                // overlaps, by 100 pixels.
                for (int i=-1; i<=1; i++) {
                    final int tempStartCoord = startXPoint+i*delta;
                    final int tempEndCoord = endXPoint+i*delta;
                    if (startX > tempEndCoord || endX < tempStartCoord) {
                        continue;
                    }
                    final int tempDeltaMax = Math.min(tempEndCoord, textMaxX)-Math.max(tempStartCoord, textMinX);
                    if (tempDeltaMax>deltaMax) {
                        deltaMax=tempDeltaMax;
                        deltaIndex = i;
                    }
                }
                if (deltaIndex>-2) {
                    startXPoint+=deltaIndex*delta;
                    endXPoint+=deltaIndex*delta;
                }
                else {
                    visible = false;
                }
            }
        }
        else {
            // Linear mode shifts the window right by the left padding, plus 5 more pixels at its
            // left end and 1 fewer at its right end.
            int offset = viewer.layout.getLeftPadding();
            if (offset > 0) {
                startXPoint += offset+5;
                endXPoint += offset-1;
            }
        }

        if(endX < startXPoint || startX > endXPoint) {
            visible = false;
        }

        textMinX = Math.max(startXPoint, textMinX);
        textMaxX = Math.min(endXPoint, textMaxX);
        int expand = 3;
        final int expandedMinX = textMinX-expand;
        final int expandedMaxX = textMaxX+expand;
        // Text band: the bar span cut to the window, then inset 10 pixels on each side; spans
        // under 20 pixels collapse to their midpoint. Example: 100..115 becomes 107..107 and
        // 100..200 becomes 110..190. The expanded bounds keep the unshrunk span plus 3 pixels.
        if (textMaxX-textMinX < 2*10) {
            int j = (textMaxX-textMinX)/2;
            textMinX+=j;
            textMaxX = textMinX;
        }
        else {
            int overlap = 10;
            textMaxX -= overlap;
            textMinX += overlap;
        }

        // Geometry is stored before any label handling, so bars are drawn even when the label is
        // skipped below.
        placement.setPlacement(startX, endX, centerHeight, direction, arrowHeadStart, arrowHeadEnd, new AnnotationPlacement2.Span(textMinX, textMaxX, expandedMinX, expandedMaxX, borderY));

        AnnotationTextLocation location = (AnnotationTextLocation) viewer.controls.labelOptions.labelLocation.getValue();

        if (location == AnnotationTextLocation.NONE) {
            return;
        }

        if (!wrapper.isMovable()) {
            if (location == AnnotationTextLocation.OUTSIDE) {
                return;
            }
            if (location == AnnotationTextLocation.INSIDE_OR_OUTSIDE) {
                location = AnnotationTextLocation.INSIDE;
            }
        }

        String label = resolveLabelText(viewer, wrapper, viewer.annotations.getAnnotationType(wrapper.getType()));

        final boolean annotationSeparatelyDrawn = isRestrictionSite(wrapper);
        // Restriction sites get their cut positions appended when names are shown.
        if (annotationSeparatelyDrawn && (Boolean)viewer.controls.nameOptions.showNames.getValue()) {
            label = label + getCutSiteText(viewer, wrapper, interval);
        }

        // Only visible, special-type annotations with a non-empty label get text.
        if (visible && wrapper.isTypeSpecial() && label.length()>0) {
            // The label extent comes from the whole interval, in 0-based indices, not just the
            // visible piece.
            int xLeft = interval.getMinimumIndex() - 1;
            int xRight = interval.getMaximumIndex() - 1;
            truncatedStart = interval.isTruncatedAtMinimumIndex();
            truncatedEnd = interval.isTruncatedAtMaximumIndex();

            if (t.requiresWholePixelCoordinates() && xRight >= xLeft+sequenceLength) {
                xRight = xLeft+sequenceLength-1;
            }
            // Linear views clamp the extent to one past the leading gap length and to the trailing
            // gap start.
            if (!viewer.graphicsTransformer.requiresWholePixelCoordinates() && wrapper.getSequenceIndex()>=0) {
                SequenceCharSequence sc = viewer.residues.getSequence(wrapper.getSequenceIndex());
                // If below first non-gap char
                if(xLeft < sc.getLeadingGapsLength()+1) {
                    xLeft = sc.getLeadingGapsLength()+1;
                }
                // If past the trailing gaps start
                if(xRight > sc.getTrailingGapsStartIndex()) {
                    xRight = sc.getTrailingGapsStartIndex();
                }
            }
            // In block mode the label is confined to the block holding a, and any clipped side
            // counts as truncated. Example: blockLength 10 and a 23 give block 20..29.
            if (viewer.controls.blockOptions.enabled.getValue()) {
                int blockStart = a-a%viewer.layout.blockLength;
                int blockEnd = blockStart+viewer.layout.blockLength-1;
                if (xLeft<blockStart) {
                    xLeft=blockStart;
                    truncatedStart=true;
                }
                if (xRight>blockEnd) {
                    xRight=blockEnd;
                    truncatedEnd = true;
                }
            }



            // Padding reserves room on the side the interval points to, twice as much for primers
            // and probes. Example: spacing 2 and a right-pointing primer give padLeft 2 and
            // padRight 6.
            final int spacing = viewer.layout.getLabelPadding();
            final int indicatorSpace = wrapper.isPrimerOrProbe() ? spacing*2 : spacing;
            int padLeft = spacing + (interval.getDirection().isDirectedLeft() ? indicatorSpace : 0);
            int padRight = spacing + (interval.getDirection().isDirectedRight() ? indicatorSpace : 0);

            final Point2D start = viewer.locations.getPositionForAnnotation(index, xLeft, p, pos, scratchStartPoint);

            // Text bounds take the wider of the bar and the label extent, plus one pixel on each
            // side.
            int textLeft = Math.min(startX, (int)Math.round(start.getX()-halfResidue))-1;

            final Point2D end = viewer.locations.getPositionForAnnotation(index, xRight, p, pos, scratchEndPoint);

            int textRight = Math.max(endX, (int)Math.round(end.getX()+halfResidue))+1;

            // For insertions the text span is rebuilt from the two positions and widened in turn
            // until it is at least 4 pixels.
            if (betweenBases) {
                textLeft = (int) Math.round(end.getX());
                textRight = (int) Math.round(start.getX());
                while (textRight-textLeft < 4) {
                    textLeft--;
                    if (textRight-textLeft < 4) {
                        textRight++;
                    }
                }
            }

            // Labels go inside the bar when one character labels a one-residue or between-base
            // feature, or when a label of up to three characters covers exactly that many
            // residues, such as "ATG" on 3 residues.
            boolean showInside = false;
            if ((betweenBases || interval.getLength() == 1) && label.length() == 1) {
                showInside = true;
            }
            if (label.length()<=3 && interval.getLength()==label.length()) {
                showInside = true;
            }

            boolean	externalShift = false;
            if(textLeft < startXPoint - 2 || textRight > endXPoint) {
                externalShift = true;
            }

            // Inside drawing also needs zoom level 1 or more and a text span within the visible
            // window; padding then drops to 1.
            boolean withinBar = showInside && viewer.zoom.zoomLevel >= 1 && !externalShift;
            if (withinBar) {
                padLeft = 1;
                padRight = 1;
            }

            // The unshifted bounds and paddings are kept for centring and for the cut-padding test
            // below.
            int textStartIn = textLeft + padLeft;
            int textEndIn = textRight - padRight;
            int padLeftIn = padLeft;
            int padRightIn = padRight;

            double lowestLeft;
            int rightRepeat = 3;

            // Whole-pixel output: labels may not start before the origin, and a span ending past
            // the canvas is cut at its right edge with padding 3.
            if (!t.supportsFractionalPositioning()) {
                lowestLeft = context.origin;
                double maxLabel = context.bounds.getMaxX()+1+viewer.layout.getLeftPadding();
                if (textRight > maxLabel) {
                    textRight = (int)Math.ceil(maxLabel);
                    padRight = rightRepeat;
                }
            }
            else {
                // Fractional output: the label centres on either the origin or the point half a
                // row spacing further on, whichever is nearer the text span, measured with
                // wraparound. A span containing only one anchor uses that anchor, and one
                // containing both flips the choice. Mirroring is off when the transformed left is
                // positive or the transformed extent is shorter than a row.
                int rh = context.origin + squishTotalLength/2;
                int dl = Math.min(nearestWrapDistance(textLeft, context.origin, squishTotalLength),
                    nearestWrapDistance(textRight, context.origin, squishTotalLength));

                boolean mirror = false;
                int dr = Math.min(nearestWrapDistance(textLeft, rh, squishTotalLength),
                    nearestWrapDistance(textRight, rh, squishTotalLength));
                if (dr < dl) {
                    mirror = true;
                }

                boolean mr = overlapsWithWrap(textLeft, textRight, rh, squishTotalLength);
                boolean ml = overlapsWithWrap(textLeft, textRight, context.origin, squishTotalLength);
                if(ml && mr) {
                    mirror = !mirror;
                }
                else if(mr) {
                    mirror = true;
                }
                else if(ml) {
                    mirror = false;
                }

                lowestLeft = ((SequenceViewerGeneiousGraphicsImplementation) g2).transformX(startY, endY);
                int transformedExtent = ((SequenceViewerGeneiousGraphicsImplementation) g2).transformExtent(startY, endY);
                if (lowestLeft > 0 || transformedExtent < squishTotalLength) {
                    mirror = false;
                }

                // The chosen anchor and the lowest left are moved by whole row spacings so they
                // lie within half a row of the span's middle.
                int chosenLeft = mirror ? rh : context.origin;
                int middle = (textLeft + textRight) / 2;
                if(chosenLeft < middle - squishTotalLength / 2) {
                    chosenLeft += squishTotalLength;
                }

                if(chosenLeft > middle + squishTotalLength / 2) {
                    chosenLeft -= squishTotalLength;
                }

                if(!mirror) {
                    if(lowestLeft < chosenLeft - squishTotalLength / 2) {
                        lowestLeft += squishTotalLength;
                    }
                    if(lowestLeft > chosenLeft + squishTotalLength / 2) {
                        lowestLeft -= squishTotalLength;
                    }
                }

                int labelWidth = TextMetrics.stringWidth(label, viewer.layout.getFont(), context.awtGraphics);

                // Spare width beyond the label and padding. Under 20 spare pixels is split evenly
                // between the two sides; more leaves a 10-pixel margin on each side. Example: span
                // 0..100, label width 60 and paddings 4 and 4 leave 31 spare, so the span becomes
                // 10..90.
                int wiggle = textRight - textLeft - labelWidth - padLeft - padRight - 1;

                final int desiredMargin = 10;
                if (wiggle>0) {
                    if (wiggle<2*desiredMargin) {
                        textLeft += wiggle/2;
                        textRight -= wiggle/2;
                    }
                    else {
                        textLeft+=desiredMargin;
                        textRight-=desiredMargin;
                    }
                }

                // The label's left edge is centred on the anchor, then clamped so the label fits
                // within the span; the left bound is applied last and wins.
                int chosenLeftI = chosenLeft - labelWidth / 2;
                if(chosenLeftI > textRight - labelWidth - padLeft - padRight) {
                    chosenLeftI = textRight - labelWidth - padLeft - padRight;
                }

                if(chosenLeftI < textLeft) {
                    chosenLeftI = textLeft;
                }
                textLeft = chosenLeftI;
            }

            // A label may not start left of lowestLeft; when pushed, its left padding becomes 3.
            if(textLeft < lowestLeft) {
                textLeft = (int) lowestLeft;
                padLeft = rightRepeat;
            }
            // Room for the zigzag at cut ends, plus 8 pixels.
            int cutPadding = ArrowRenderer.getMaxZigZagSize() + 8;

            final boolean canFallBackOnWholePixelDrawing = viewer.graphicsTransformer.supportsFractionalPositioning();
            // Whole-pixel output adds that room on a side when the text was pushed past its
            // natural start there, or when the label extent is truncated on that side.
            if (!canFallBackOnWholePixelDrawing) {
                if((textLeft > textStartIn || truncatedStart)) {
                    padLeft += cutPadding;
                }
                if((textRight < textEndIn || truncatedEnd)) {
                    padRight += cutPadding;
                }
            }

            final int rightEnd = textRight - padRight;
            final int w = rightEnd - textLeft - padLeft;

            // Line-style annotations without an interval name are the ones whose label may go
            // inside the bar.
            boolean selectableHoverOnLine = wrapper.getStyle().isLineStyle() && placement.name==null;

            // Nothing is set when such an annotation is limited to inside labels and has 1 pixel
            // of room or less.
            if (w>1 || location != AnnotationTextLocation.INSIDE || !selectableHoverOnLine) {
                int textHeight = centerHeight;

                // Labels over 1000 characters are cut to 997 plus "...", 1000 characters in all.
                if (label.length()>1000) {
                    label = label.substring(0,997)+"...";
                }
                String text = label;
                // Truncated to the available width when the label may go inside and is not already
                // placed within the bar.
                if (!withinBar && location.allowsInside() && selectableHoverOnLine) {
                    text = TextMetrics.truncate(text, viewer.layout.getFont(), w, 1, context.awtGraphics);
                }

                String inside = text;
                // Drawn inside when the location is INSIDE, or inside-when-possible and the label
                // fitted untruncated; otherwise the full label is kept. The negation is passed as
                // the first argument to setTextMetrics.
                boolean showInside1 = selectableHoverOnLine && (location == AnnotationTextLocation.INSIDE || location.isInsideWhenPossible() && inside.equals(label));
                if (!showInside1) {
                    inside = label;
                }

                int length = viewer.controls.sizeOptions.lengthOption.getValue();

                // Certain length option values set hasDescender; with inside text and fractional
                // positioning, those raise the baseline by one pixel.
                boolean hasDescender = length==9 || length==11 || length==12 || length>=14;
                int descentFix = 0;
                if (showInside1 && canFallBackOnWholePixelDrawing && hasDescender) {
                    descentFix = 1;
                }
                int yPos = textHeight+viewer.layout.getFontAscent(viewer.layout.getFont())-descentFix;

                int insideWidth = (int) Math.round(TextMetrics.measure(inside, viewer.layout.getFont(), context.awtGraphics).width);

                final double measureWholeText = TextMetrics.measure(text, viewer.layout.getFont(), context.awtGraphics).width;

                double textX = textLeft + padLeft;
                // Within the bar the text is centred in the span, adjusted by the size options'
                // label measure, and nudged 3 pixels away from the arrow head.
                if (withinBar) {
                    textX = textLeft + (textRight - textLeft - measureWholeText - 2.0)/2.0 + viewer.controls.sizeOptions.measureLabel(inside, g2.getRealGraphics().getFontRenderContext());

                    if (placement.interval.getDirection()== SequenceAnnotationInterval.Direction.leftToRight) {
                        textX -=3;
                    }
                    else if (placement.interval.getDirection()== SequenceAnnotationInterval.Direction.rightToLeft) {
                        textX +=3;
                    }
                }
                else if (!canFallBackOnWholePixelDrawing) {
                    int middle = (int) Math.round(textStartIn + padLeftIn + (textEndIn - padRightIn - (textStartIn + padLeftIn) - measureWholeText) / 2.0);
                    if (middle > textRight - padRight - measureWholeText) {
                        textX = textRight - padRight - measureWholeText;
                    }
                    else if(middle > textX) {
                        textX = middle;
                    }
                }
                placement.setTextMetrics(!showInside1, textX, yPos, inside, text, insideWidth);
            }
        }
    }

    /**
     * Builds " (p1; p2; ...)" from the comma-formatted cut positions, or " (no cut sites)" when
     * there are none. The leading space lets it be appended straight to the label.
     */
    private static String getCutSiteText(final SequenceViewerManager viewer, final SequenceAnnotationWrapper wrapper, final SequenceAnnotationInterval interval) {
        String output = "";
        final List<CutPosition> cutPositions = wrapper.getCutPositions();
        output += " (";
        final Iterator<CutPosition> iter = cutPositions.iterator();
        if (iter.hasNext()) {
            final CutPosition position = iter.next();
            output = output + StringUtilities.commaFormat(getCutSitePosition(viewer, wrapper.getSequenceIndex(), interval, position));
            while (iter.hasNext()) {
                final CutPosition nextPosition = iter.next();
                output = output + "; " + StringUtilities.commaFormat(getCutSitePosition(viewer, wrapper.getSequenceIndex(), interval, nextPosition));
            }
        }
        else {
            output +=  "no cut sites";
        }
        output +=  ")";
        return output;
    }

    /**
     * On circular sequences one wrap is undone in either direction. Example: length 100 turns
     * offset 105 into 5 and offset 0 into 100.
     */
    private static int getCutSitePosition(final SequenceViewerManager viewer, final int wrapperIndex, final SequenceAnnotationInterval range, final CutPosition position) {
        int offset = getCutSiteOffset(range, position);
        if (viewer.isCircularSequence(wrapperIndex)) {
            int length = viewer.residues.getSequenceLength(wrapperIndex);
            if (offset>length) {
                offset -= length;
            }
            if (offset<1) {
                offset += length;
            }
        }
        return offset;
    }

    /**
     * Forward intervals count from their "from" end with the forward offset; reverse intervals
     * count back with the reverse offset, plus one. Example: 50 to 45 with reverse offset 2 gives
     * 49, and 10 to 20 with forward offset 3 gives 13.
     */
    private static int getCutSiteOffset(final SequenceAnnotationInterval range, final CutPosition position) {
        if (range.getFrom()<=range.getTo()) {   //is the direction forward?
            return range.getFrom()+position.forwardOffset;
        }
        else {
            return range.getFrom()-position.reverseOffset+1;
        }
    }

    /**
     * Joins with "; " the name if the type is active, the bracket text if selectable, and each
     * qualifier value to show. For an editing type, "Editing History" becomes an edit description.
     * Example: name "lacZ" and one qualifier value "beta" give "lacZ; beta".
     */
    private static String resolveLabelText(SequenceViewerManager viewer, SequenceAnnotationWrapper wrapper, AnnotationType annotationType) {
        List<String> parts = new ArrayList<String>();
        if (annotationType.getActive()) {
            parts.add(wrapper.getName());
        }
        if (annotationType.getSelectable()) {
            parts.add(annotationType.bracketType);
        }
        for (String qualifier : getQualifiersToShow(viewer, annotationType, wrapper)) {
            if (wrapper.isEditingType() && "Editing History".equals(qualifier)) {
                parts.add(AnnotationTooltips.describeEdit(viewer, wrapper, true));
            }
            else {
                parts.add(wrapper.getQualifierValue(qualifier));
            }
        }
        return StringUtilities.join("; ", parts);
    }

    /**
     * Starts from the type's aliases. For annotations with a generator, it appends the generator's
     * extra qualifiers that are not yet listed and have a non-empty value. The aliases are copied
     * before adding, so the type's list is not changed, and they are returned as is when nothing
     * is added.
     */
    private static List<String> getQualifiersToShow(SequenceViewerManager viewer, AnnotationType annotationType, SequenceAnnotationWrapper wrapper) {
        List<String> qualifiers = annotationType.getAliases();
        final String annotationGeneratorId = wrapper.getAnnotationGeneratorUniqueId();
        if (annotationGeneratorId != null) {
            SequenceAnnotationGenerator annGen = viewer.treeSelection.getGenerator(annotationGeneratorId);
            List<String> extraQualifiers = annGen.getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(viewer.treeSelection.getGeneratorOptions(annGen));
            if(!extraQualifiers.isEmpty()) {
                qualifiers = new ArrayList<String>(qualifiers);
                for(String extraQual : extraQualifiers) {
                    if(!qualifiers.contains(extraQual) && !wrapper.getQualifierValue(extraQual).isEmpty()) {
                        qualifiers.add(extraQual); // Ensure its not added twice
                    }
                }
            }
        }
        return qualifiers;
    }

    /**
     * The three drawing passes per layer in drawRow: bars with inside text, connector lines, then
     * labels placed outside.
     */
    enum DrawWhat { TextInsideImage, Lines, TextOutsideImage }


    /**
     * Draws one part of a placement's label for the given pass. Placements with an outside
     * position draw a connector line in the Lines pass and a boxed label in the TextOutsideImage
     * pass. Others draw inside text only in the TextInsideImage pass, for line styles when the
     * location allows inside text. Nothing is drawn before textSet.
     */
    private static void drawPlacement(final AnnotationPlacement placement, final RenderContext context, final DrawWhat what) {
        final SequenceAnnotationWrapper wrapper = placement.wrapper;
        final SequenceViewerSelectionController selectionManager = context.viewer.selectionManager;
        boolean annotationHasCursorOnly = false;
        if (placement.textSet) {
            if (placement.truncated) {
                if (what==DrawWhat.TextInsideImage) {
                    return;
                }

                Color color = resolveColor(placement.wrapper, context.viewer, null);
                // With only a cursor and fractional positioning, the line is darkened unless the
                // annotation is selected, or unless, when there are fewer than ten regions, a
                // selected region on its sequence meets one of its intervals. The test is circular
                // when a circular length of 0 or more is known.
                if (selectionManager.isCursorOnly() && context.viewer.graphicsTransformer.supportsFractionalPositioning()) {
                    annotationHasCursorOnly = true;
                    if (wrapper.isSelected()) {
                        annotationHasCursorOnly = false;
                    }
                    List<SelectedRegion> regions = selectionManager.getSelectionState().getSelectedRegions();
                    if (regions.size()<10){
                        for (SelectedRegion region : regions) {
                            if (region.getSequences().contains(wrapper.getSequenceIndex())) {
                                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(region.getResidues());

                                int length = context.viewer.residues.getCircularLength(wrapper.getSequenceIndex());
                                for(int i = 0, annotationIntervalCount = wrapper.getNumberOfIntervals(); i < annotationIntervalCount; i++) {
                                    SequenceAnnotationInterval features = wrapper.getInterval(i);
                                    if(length >= 0) {
                                        if (features.intersectsWithInCircularSequence(interval, length)) {
                                            annotationHasCursorOnly = false;
                                        }
                                    }
                                    else {
                                        if (features.intersectsWith(interval)) {
                                            annotationHasCursorOnly = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                final Graphics2D g2 = context.awtGraphics;
                g2.setColor(color.darker());
                int y = placement.truncation.y;
                int x = placement.truncation.x;
                // The line anchor uses the layout row, moved by -2 when the start is clipped and
                // by +2 otherwise for non-selectable styles.
                int row = placement.layout.rowIndex;
                if (!wrapper.getStyle().isSelectable()) {
                    row += placement.clippedStart ? -2 : 2;
                }
                final Point p1 = context.viewer.graphicsTransformer.transformPoint((Point2D) new Point(placement.truncation.anchorX, row));

                // A 3-pixel white line is drawn first and the coloured line over it, leaving a
                // white edge around the connector.
                if (what==DrawWhat.Lines) {
                    g2.setStroke(new BasicStroke(3f));
                    g2.setColor(Color.WHITE);
                    g2.drawLine(p1.x,p1.y,placement.truncation.lineX,placement.truncation.lineY);
                    g2.setStroke(new BasicStroke(1f));
                }

                Font font = null;
                // Labels that are shown or complemented use a 2-pixel stroke and the label font.
                final boolean labelVisible = placement.showLabel || placement.complemented;

                if (labelVisible) {
                    g2.setStroke(new BasicStroke(2f));
                }

                Color lineColor = color.darker();
                // Gap placements get light grey lines; cursor-only or generated annotations get a
                // darker line.
                if (placement.betweenIntervals) {
                    lineColor = new Color(200,200,200);
                }
                else {
                    if (annotationHasCursorOnly) {
                        lineColor = ColorBlender.darken(lineColor);
                    }
                    else if (wrapper.hasAnnotationGenerator()) {
                        lineColor = ColorBlender.darken(lineColor);
                    }
                }
                if (what==DrawWhat.Lines) {
                    g2.setColor(lineColor);
                    g2.drawLine(p1.x,p1.y,placement.truncation.lineX,placement.truncation.lineY);
                }
                else {
                    Color background = Color.WHITE;
                    SequenceViewerManager viewer = context.viewer;
                    // Whole-pixel output picks the box background from where the label lies. Above
                    // the top it is faint blue for several sequences and white otherwise; past the
                    // clip origin it is white; otherwise it is the colour at the placement's first
                    // residue.
                    if (!viewer.graphicsTransformer.supportsFractionalPositioning()) {
                        if (y < viewer.layout.getTopY()) {
                            if (viewer.getSequenceCount() > 1) {
                                background = SequenceColors.faintBlueBackground;
                            }
                            else {
                                background = Color.WHITE;
                            }
                        }
                        else {
                            if (y > viewer.layout.getTopY() + viewer.graphicsTransformer.getClipOriginY()) {
                                background = Color.WHITE;
                            }
                            else {
                                background = viewer.painterState.colors.getPositionColor(context.paintParameters.renderSelection, wrapper.getSequenceIndex(), placement.start, context.paintParameters.drawBlueBackgrounds);
                            }
                        }
                    }
                    g2.setColor(background);
                    int h = (int) Math.ceil(context.charWidth);
                    String text = placement.getDisplayText();
                    int w = TextMetrics.stringWidth(text, g2.getFont(), g2);
                    // Switching to the label font changes the text width. The box moves left by
                    // half the change when the line meets the text and by all of it when the line
                    // is to its right, never past the canvas's left edge.
                    if (labelVisible) {
                        font = g2.getFont();
                        g2.setFont(viewer.layout.getLabelFont());

                        double w2 = TextMetrics.stringWidth(text, font, g2);
                        double w3 = TextMetrics.stringWidth(text, g2.getFont(), g2);

                        int delta = (int) (w3 - w2);

                        if (placement.truncation.lineX>= x && placement.truncation.lineX <= x + placement.textLength) {
                            x -= delta/2;
                        }
                        else if (placement.truncation.lineX > x){
                            x -= delta;
                        }
                        if (x < context.bounds.getMinX()){
                            x = (int) context.bounds.getMinX();
                        }
                        w = (int) w3;
                    }

                    // The box starts 2 pixels left of the text and is as tall as the line height,
                    // centred on y; the text baseline comes from the font.
                    g2.fillRect(x - 2, y - h/2, w + 2, h);
                    g2.setColor(lineColor);
                    TextMetrics.drawString(g2, text, x, (int) (y + TextMetrics.getBaselineOffset(g2, g2.getFont())));
                }
                // Stroke and font are restored so later drawing on the AWT graphics is unaffected.
                g2.setStroke(new BasicStroke(1f));
                if (font != null) {
                    g2.setFont(font);
                }
            }
            else {
                if (!((AnnotationTextLocation)context.viewer.controls.labelOptions.labelLocation.getValue()).allowsInside() || !wrapper.getStyle().isLineStyle()) {
                    return;
                }

                if (what!=DrawWhat.TextInsideImage) {
                    return;
                }
                if (placement.fullText.length()>0) {


                    Color c = ColorUtilities.toLabelColor(resolveColor(placement.wrapper, context.viewer, placement.name));

                    if (annotationHasCursorOnly) {
                        c = ColorBlender.darken(c);
                    }
                    if (placement.betweenIntervals) {
                        c = new Color(170, 170, 170);
                    }
                    GeneiousGraphics2D g2 = context.geneiousGraphics;
                    g2.setColor(c);
                    // Single characters on a flat graphics are filled as glyph outlines at
                    // fractional offsets, restoring the transform after each shape. High-quality
                    // saving shifts them 0.25 left and 0.5 up; otherwise they shift 0.25 up only.
                    if (placement.fullText.length()==1 && g2.getGraphicsIfFlat() != null) {
                        boolean adjust = context.paintParameters.offsetTextPositionsForHighQualitySaving;
                        List<Shape> shapes = (List<Shape>) (List) TextMetrics.getGlyphShapes(g2.getRealGraphics().getFontRenderContext(), g2.getFont(), placement.fullText.charAt(0));

                        for (Shape shape : shapes) {
                            final AffineTransform at = g2.getGraphicsIfFlat().getTransform();
                            final double x = placement.xCoordinate;
                            final double v = placement.yCoordinate - (int)TextMetrics.getBaselineOffset(g2.getRealGraphics(), g2.getFont());
                            double y;
                            if (adjust) {
                                y = v -0.5;
                                g2.getGraphicsIfFlat().translate(x-0.25, y);
                            }
                            else {
                                y = v -0.25;
                                g2.getGraphicsIfFlat().translate(x, y);
                            }
                            g2.getGraphicsIfFlat().fill(shape);
                            g2.getGraphicsIfFlat().setTransform(at);
                        }
                    }
                    else {
                        // Other text is drawn at whole-pixel coordinates, shifted by -0.25 and
                        // -0.5 for high-quality saving and restored afterwards.
                        AffineTransform at = null;
                        if (context.paintParameters.offsetTextPositionsForHighQualitySaving && g2.getGraphicsIfFlat() != null) {
                            at = g2.getRealGraphics().getTransform();
                            g2.getRealGraphics().translate(-0.25, -0.5);
                        }
                        g2.drawString(placement.fullText, (int)placement.xCoordinate, (int)placement.yCoordinate);
                        if (at != null) {
                            g2.getRealGraphics().setTransform(at);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fixed annotations always use FALLBACK_COLOR. Otherwise the base colour comes from the given
     * label, if any, or from the type. A track colorizer result, then a qualifier colour, take
     * precedence, and the chosen colour passes through clampBrightness.
     */
    private static Color resolveColor(SequenceAnnotationWrapper wrapper, SequenceViewerManager viewer, String restrictionZoomedOutLabel) {
        if (!wrapper.isMovable()) {
            return FALLBACK_COLOR;
        }

        Color color = viewer.annotations.getAnnotationColor(restrictionZoomedOutLabel != null ? restrictionZoomedOutLabel : wrapper.getType());
        if(wrapper.hasTrack()) {
            final SequenceViewerAnnotationTrack track = viewer.annotations.getTrack(wrapper.getKey());
            if(track.getColorizer() != null) {
                Color c = track.getColorizer().colorFor(wrapper, color);
                if(c != null) {
                    return clampBrightness(viewer, c);
                }
            }
        }

        final Color attributeColor = AnnotationColorEditor.getAnnotationColorFromQualifiers(wrapper);
        if(attributeColor != null) {
        	return clampBrightness(viewer, attributeColor);
        }

        return clampBrightness(viewer, color);
    }
    public static final Color FALLBACK_COLOR = new Color(230, 230, 230);

    private static final int MAX_TEXT_ROWS = 3;

    /**
     * When filter text is active and filtered annotations are not hidden, a colour with all
     * channels above 200 is darkened until one channel drops to 200 or below. Color.darker scales
     * by 0.7, so (240,240,240) becomes (168,168,168) in one step.
     */
    public static Color clampBrightness(final SequenceViewerManager viewer, Color color) {
        if (viewer.annotations.isHideFilteredAnnotations()) {
            return color;
        }
        if (viewer.annotations.getActiveFilterText().isEmpty()) {
            return color;
        }
        while (color.getRed()>200 && color.getBlue()>200 && color.getGreen()>200) {
            color = color.darker();
        }
        return color;
    }

    /**
     * Shifts the colour by minus the largest of 30 and a sixth of each channel, then makes it
     * fully opaque. Example: (240,120,60) gives a shift of 40.
     */
    public static Color withoutAlpha(Color c) {
        int delta = 30;
        int change = Math.max(delta, c.getRed() / 6);
        change = Math.max(change, c.getGreen() / 6);
        change = Math.max(change, c.getBlue() / 6);
        c = ColorBlender.shift(c, -change);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 0xff);
    }

    /**
     * Static point holders passed to the location lookups in placeLabel; being static, they are
     * shared by every call.
     */
    private static Point2D.Double scratchStartPoint = new Point2D.Double();
    private static Point2D.Double scratchEndPoint = new Point2D.Double();
    private static Point2D.Double scratchPoint = new Point2D.Double();

}
