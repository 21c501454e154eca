/*
 * Lays out and paints the annotation tracks of one sequence row in the sequence viewer, on linear,
 * wrapped and circular canvases. renderAnnotations cuts the row into wrapped lines and passes each
 * to renderRange. renderRange gathers the visible layouts and turns each annotation into clipped
 * rendering intervals, including hidden connectors across gaps and between display-group members,
 * and extra pieces around an invalid stop codon. It picks which copy of an annotation carries its
 * text, places labels, and clusters small outside labels into joined group labels for a text
 * layouter. It then paints in ordered passes so connectors lie underneath and selected annotations
 * on top. The static scratch points are shared by every call that positions labels or extension
 * text.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.extension.ExtensionSequences;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations.CanvasPosition;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.AnnotationPainter;
import com.nordedex.plugins.sequenceviewer.annotations.arrows.ArrowAnnotationRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.ColorInterpolator;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasColors;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.ColorContrast;
import com.nordedex.utilities.TextMetrics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members: every method works from its parameters, an AnnotationRenderContext, a
 * few constants and the shared scratch points, so nothing carries over between paints except what
 * callers keep in the maps and lists they pass in.
 */
public class SequenceCanvasAnnotationRenderer {

    /**
     * Per-paint bundle of the drawing targets, clip bounds, viewer and paint parameters, plus
     * preferences read once in the constructor, so every method in one paint sees the same
     * settings. The luminosity limits bound the colours of outside labels and nested labels: dark
     * themes use the range 100 to 200, light themes 0 to 150.
     */
    public static class AnnotationRenderContext {
        public static final int DARK_MAX_LUMINOSITY = 200;
        public static final int LIGHT_MAX_LUMINOSITY = 150;
        public static final int DARK_MIN_LUMINOSITY = 100;
        public static final int LIGHT_MIN_LUMINOSITY = 0;
        /**
         * Used for annotation shapes, cut markers, stars, inside text and nested labels;
         * placeLabel casts it to the viewer's graphics implementation when the canvas is
         * transformed, so on transformed canvases it must be that type.
         */
        final GeneiousGraphics2D geneiousGraphics;
        /**
         * Used directly for outside labels, their leader lines and for text measurement;
         * drawLabelPart transforms the leader start point itself before drawing on it.
         */
        final Graphics2D graphics;
        final boolean showSelection;
        /**
         * Height of the ruler font in pixels, rounded up to give the height of the background box
         * behind each outside label.
         */
        public final double fontScale;
        /**
         * When true, placeLabel centres text between the free edges on transformed canvases; when
         * false it anchors text at baselineY or half a row further on.
         */
        final boolean centreLabels;
        public final SequenceViewerPainter.PaintParameters paintParameters;
        final Rectangle bounds;
        /**
         * placeLabel reads this as an x position: the left limit for text on untransformed
         * canvases and the preferred label centre when labels are not centred on transformed ones.
         */
        final int baselineY;
        final SequenceViewerManager viewer;
        public final boolean colourSubLabels;
        public final int maxLuminosity;
        public final int minLuminosity;


        public AnnotationRenderContext(Rectangle bounds, GeneiousGraphics2D geneiousGraphics, Graphics2D graphics, boolean showSelection, int baselineY, SequenceViewerManager viewer, SequenceViewerPainter.PaintParameters paintParameters) {
            this.bounds = bounds;
            this.geneiousGraphics = geneiousGraphics;
            this.graphics = graphics;
            this.showSelection = showSelection;
            this.baselineY = baselineY;
            this.viewer = viewer;
            this.paintParameters = paintParameters;
            this.fontScale = TextMetrics.getFontHeight(viewer.viewportLayout.getRulerFont());
            // Both preferences count as true when the user has never set them.
            centreLabels = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.CenterAnnotationLabels", true);
            colourSubLabels = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ColourSubAnnotationLabels", true);
            // The theme is checked separately for the upper and lower limit, so both always come
            // from the same theme only if the theme does not change during construction.
            maxLuminosity = GuiUtilities.isDarkThemedUI() ? DARK_MAX_LUMINOSITY : LIGHT_MAX_LUMINOSITY;
            minLuminosity = GuiUtilities.isDarkThemedUI() ? DARK_MIN_LUMINOSITY : LIGHT_MIN_LUMINOSITY ;
        }

        /**
         * Outside labels whose bounds are narrower than this many pixels are clustered into group
         * labels in renderRange; wider ones keep a label of their own.
         */
        private static final int MIN_CLUSTER_SIZE = 5;

        private static final int SMALL_FONT_SIZE = 9;
        private static final int LABEL_PADDING_Y = 2;
        private static final int LABEL_PADDING_X = 3;
        /**
         * Fixed 10 pixels plus the rounded height of the 9-point small font, computed once when
         * the class loads; for a font height of 11.3 it is 10 + 11 = 21.
         */
        private static final int TEXT_LINE_OFFSET = 10 + (int) Math.round(TextMetrics.getFontHeight(SequenceViewerLayout.createFont(SMALL_FONT_SIZE)));
    }

    /**
     * Renders the annotations of a row.
     * @param context The visual context for drawing
     * @param rowIndex The row to paint annotations for
     * @param residueRanges The range of the row currently being painted
     */
    public static void renderAnnotations(AnnotationRenderContext context, List<Rectangle> contiguousAnnotationRects, int rowIndex, List<SequenceViewerCanvasPainter.SequenceRange> residueRanges, boolean isSecondaryImagePresent,
                                         Map<SequenceViewerAnnotationRenderingInterval.RenderingIntervalKey, AnnotationRenderStyle.AnnotationRenderStyleEntry> annotationLabelPosition ) {

        // In the top region only rows with index 1 or lower are painted; any deeper row returns
        // before touching the graphics.
        if(context.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP && rowIndex>1) {
            return;
        }
        SequenceViewerManager viewer = context.viewer;
        // Set first so that every width measured later with the ruler font matches what is drawn.
        context.geneiousGraphics.setFont(viewer.viewportLayout.getRulerFont());

        int leftMargin = viewer.getLeftMargin();
        // In wrap mode the range is cut into one renderRange call per wrapped line, so no
        // interval, label or cluster spans a break between lines; wrapped painting is expected to
        // pass exactly one residue range.
        if (viewer.controls.preferences.wrap.get()) {
            assert residueRanges.size() == 1;
            SequenceViewerCanvasPainter.SequenceRange sequenceRange = residueRanges.get(0);
            int startResidues = sequenceRange.startIndex;
            // Clamped to the row length so a painted range past the end of a short row stops at
            // its last residue.
            int endResidues = Math.min(viewer.residues.getLength(rowIndex),sequenceRange.endIndex);

            int endOfTheRow;
            // Each pass computes the last residue of the wrapped line holding rowStartingResidue.
            // With 60 characters per line and a left margin of 0, a start of 75 gives 75 - 15 + 59
            // = 119, so this pass covers 75 to 119 and the next starts at 120, which is
            // line-aligned.
            for (int rowStartingResidue = startResidues; rowStartingResidue <= endResidues; rowStartingResidue = endOfTheRow + 1) {
                // last residue of the wrapped line containing rowStartingResidue
                endOfTheRow = rowStartingResidue - (rowStartingResidue - leftMargin) % viewer.viewportLayout.charactersPerLine + viewer.viewportLayout.charactersPerLine - 1;

                // The final wrapped line is cut short at endResidues; the loop condition is
                // inclusive, so endResidues itself is painted.
                endOfTheRow = endOfTheRow >= endResidues ? endResidues : endOfTheRow;

                renderRange(rowStartingResidue, endOfTheRow, context, contiguousAnnotationRects, rowIndex, residueRanges, isSecondaryImagePresent, annotationLabelPosition);
            }

        } else {
            // Unwrapped rows get a single pass from 0 to the row length; addIntervalForRanges then
            // clips to the residue ranges actually being painted.
            renderRange(0, viewer.residues.getLength(rowIndex), context, contiguousAnnotationRects, rowIndex, residueRanges, isSecondaryImagePresent, annotationLabelPosition);
        }
    }


    /**
     * @return whether the rows of the layout overlap any of the given rectangles
     */
    private static boolean overlapsExistingRect(int sequenceIndex, SequenceViewerManager viewer, List<Rectangle> existingRects, AnnotationLayout layout, boolean isPrimary) {
        // Primary layouts sit above the residues and secondary ones below, so the layouter
        // position is chosen by isPrimary. The track's band runs from its top y for getLength2
        // pixels and overlaps a rectangle when the two closed ranges meet, so sharing one edge
        // pixel counts: a rectangle spanning y 100 to 150 and a band from 150 to 170 overlap. An
        // empty list gives false.
        SequenceViewerLocations.CanvasPosition canvasPosition = isPrimary ? CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        Point2D location = viewer.locations.getPosition(sequenceIndex, 0, canvasPosition, layout.getTrackId(), null);
        int y1 = (int) location.getY();
        int y2 = y1 + layout.getLength2();
        for (Rectangle rect : existingRects) {
            if (rect.getMinY() <= y2 && rect.getMaxY()>= y1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does all work for one stretch of residues: collect intervals from the visible layouts, place
     * labels, cluster and lay out outside labels or restore cached positions, record clickable
     * label regions, then paint in passes and finally draw star markers. existingRects both
     * filters which layouts are collected and is handed on to label placement. annotationPositions
     * is read and written here and shared with other calls of the same paint.
     */
    private static void renderRange(int startResidue, int endResidue, AnnotationRenderContext context, List<Rectangle> existingRects, int sequenceIndex, List<SequenceViewerCanvasPainter.SequenceRange> residueRanges, boolean isSecondaryPresent, Map<SequenceViewerAnnotationRenderingInterval.RenderingIntervalKey, AnnotationRenderStyle.AnnotationRenderStyleEntry> annotationPositions) {
        SequenceViewerManager viewer = context.viewer;

        SequenceViewerAnnotations annotations = viewer.annotationsManager;

        List<SequenceViewerAnnotationRenderingInterval> annotationIntervals = new ArrayList<SequenceViewerAnnotationRenderingInterval>();
        // Counts annotations in layouts that passed the filters; when it stays zero the method
        // returns before any label placement, cache update, region registration or painting.
        int ac = 0; //ac - annotation count, used to determine if we should skip rendering
        // Primary rows are collected before secondary ones, so within each paint pass primary
        // intervals are drawn first and secondary ones over them.
        for (int i = 0; i < 2; i++) {//start with primary, then secondary
            boolean isPrimary = (i == 0);
            for (AnnotationLayout layout : (isPrimary ? annotations.getPrimaryRows(sequenceIndex) : annotations.getSecondaryRows(sequenceIndex))) {
                // Empty layouts and hidden tracks are skipped; a layout whose track lookup returns
                // null counts as visible.
                if(layout.getRowCount() == 0)continue;
                AnnotationPosition tid = layout.getTrackId();
                SequenceViewerAnnotationTrack annotationTrack = viewer.annotationsManager.getTrack(tid);
                if(annotationTrack!=null && annotationTrack.isHidden())continue;

                // In primer mode every layout is collected; otherwise only layouts whose vertical
                // band meets one of the existing rectangles, and layouts outside all of them are
                // skipped entirely.
                if (viewer.viewportLayout.isPrimerMode() || overlapsExistingRect(sequenceIndex, viewer,existingRects , layout, isPrimary)) {
                    collectLayoutIntervals(layout, startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, annotationIntervals, isPrimary, existingRects);
                    ac += layout.getAnnotationCount();
                }
            }
        }

        if (ac == 0) return;

        // Annotations are drawn above the image unless a cached layout is reused without relaying
        // out labels.
        boolean drawAnnotationAboveImage = !context.paintParameters.useCachedLayout || context.paintParameters.relayoutLabels;

        // First full placement: each interval gets image bounds and label geometry stored on it,
        // which also fills labelBounds, the input to clustering below.
        for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {
            placeLabel(interval, context, existingRects, null, false);
        }

        SequenceViewerAnnotationTextLayouter layouter;
        // Circular canvases need a layouter that places labels around the circle; all others use
        // the linear one.
        if(viewer.graphicsTransformer.isCircular()){
            layouter = new CircularAnnotationTextLayouter();
        }else{
            layouter = new LinearAnnotationTextLayouter();
        }

        List<SequenceViewerAnnotationRenderingInterval> labelsToAddRects = new ArrayList<>();
        // Intervals with outside labels are gathered and their flag is cleared here, so later
        // checks of labelOutside see only what is set again after label layout or from the cached
        // positions.
        for(SequenceViewerAnnotationRenderingInterval interval : annotationIntervals){
            if(interval.labelOutside){
                labelsToAddRects.add(interval);
                interval.labelOutside = false;
            }
        }

        // Computed before the branch because both the cache handling and the painting passes below
        // depend on it.
        final boolean isTopRegion = context.paintParameters.region == SequenceViewerPainter.PaintParameters.Region.TOP;
        // With a secondary image present, outside labels are clustered and laid out afresh;
        // otherwise the branch at the end restores positions stored in annotationPositions by an
        // earlier call.
        if (isSecondaryPresent) {
            long startTime = Logs.start();
            // Orders intervals by label position, then annotation type, then collisionY, so
            // intervals that may cluster end up next to each other in the sorted list.
            Comparator<SequenceViewerAnnotationRenderingInterval> comparator = new Comparator<SequenceViewerAnnotationRenderingInterval>() {
                public int compareIntervals(SequenceViewerAnnotationRenderingInterval interval1, SequenceViewerAnnotationRenderingInterval interval2) {
                    int posDifference = interval1.labelBounds.getPosition() - interval2.labelBounds.getPosition();
                    if (posDifference != 0) return posDifference;
                    int typeDifference = interval1.annotation.getType().compareTo(interval2.annotation.getType());
                    if (typeDifference != 0) return typeDifference;
                    return interval1.labelBounds.collisionY - interval2.labelBounds.collisionY;
                }

                @Override
                public int compare(SequenceViewerAnnotationRenderingInterval o1, SequenceViewerAnnotationRenderingInterval o2) {
                    return compareIntervals(o1, o2);
                }
            };
            List<SequenceViewerAnnotationRenderingInterval> segmentedAnnotationIntervals = new ArrayList<SequenceViewerAnnotationRenderingInterval>();

            LinkedHashMap<AnnotationRenderStyle, List<SequenceViewerAnnotationRenderingInterval>> annotationRenderStyles = new LinkedHashMap<AnnotationRenderStyle, List<SequenceViewerAnnotationRenderingInterval>>();

            // Labels narrower than MIN_CLUSTER_SIZE pixels wait for clustering; each wider one
            // becomes its own render style mapped to a one-element list.
            for (SequenceViewerAnnotationRenderingInterval segmentedAnnotationInterval : labelsToAddRects) {
                int length = segmentedAnnotationInterval.labelBounds.getWidth();
                if (length < AnnotationRenderContext.MIN_CLUSTER_SIZE) {

                    segmentedAnnotationIntervals.add(segmentedAnnotationInterval);

                } else {

                    AnnotationRenderStyle annotationRenderStyle = new AnnotationRenderStyle(segmentedAnnotationInterval.labelBounds, segmentedAnnotationInterval.label, segmentedAnnotationInterval.annotation.getType(), segmentedAnnotationInterval.labelWidth, segmentedAnnotationInterval.isPrimary, segmentedAnnotationInterval.annotation);

                    // The map keeps insertion order, so single labels come before cluster labels
                    // in the list handed to the layouter.
                    annotationRenderStyles.put(annotationRenderStyle, Collections.<SequenceViewerAnnotationRenderingInterval>singletonList(segmentedAnnotationInterval));
                }

            }
            /*
             * Now we split up the little ones into groups
             */
            GeneralUtilities.sort(segmentedAnnotationIntervals, comparator);

            //First cluster primary, then non-primary intervals
            for (int i = 0; i < 2; i++) {

                // Starting at Integer.MIN_VALUE makes the first interval of each pass fail the
                // spread check in canJoinGroup, since any position exceeds MIN_VALUE + 5, so it
                // always opens a fresh cluster.
                int threshold = Integer.MIN_VALUE;

                // Pass 0 clusters only primary intervals and pass 1 only the others, so a cluster
                // never mixes above-track and below-track labels.
                boolean flaggedIfFirst = (i == 0);

                List<SequenceViewerAnnotationRenderingInterval> cluster
                        = new ArrayList<SequenceViewerAnnotationRenderingInterval>();
                SequenceViewerAnnotationRenderingInterval first = null;

                if (segmentedAnnotationIntervals.size() > 0) {
                    // Seeded with the list head only so canJoinGroup has a non-null cluster start
                    // before the first cluster opens; it is replaced at that point.
                    first = segmentedAnnotationIntervals.iterator().next();
                }

                for (SequenceViewerAnnotationRenderingInterval segmentedAnnotationInterval : segmentedAnnotationIntervals) {
                    boolean skipCurrent = (flaggedIfFirst && !segmentedAnnotationInterval.isPrimary) || (!flaggedIfFirst && segmentedAnnotationInterval.isPrimary);
                    if (skipCurrent) continue;
                    int annotationFromIndex = segmentedAnnotationInterval.labelBounds.getPosition();
                    // A candidate joins while its position is at most 5 past the cluster's first
                    // interval and all other keys match. Positions 10, 13, 15 and 16 of one type,
                    // track and textY make one cluster of 10, 13 and 15; 16 is past 10 + 5 and
                    // opens a new one.
                    if (!canJoinGroup(threshold, annotationFromIndex, first, segmentedAnnotationInterval)) {
                        if (!cluster.isEmpty()) {
                            // The finished cluster becomes one render style whose label is all
                            // member labels joined with commas.
                            AnnotationRenderStyle groupLabel = groupLabel(context, cluster);
                            annotationRenderStyles.put(groupLabel, cluster);
                            cluster = new ArrayList<SequenceViewerAnnotationRenderingInterval>();
                        }
                        // start new cluster
                        threshold = annotationFromIndex;
                        first = segmentedAnnotationInterval;
                    }
                    cluster.add(segmentedAnnotationInterval);
                }

                // The last cluster of each pass is still open when the loop ends and is flushed
                // here.
                if (!cluster.isEmpty()) {
                    AnnotationRenderStyle groupLabel = groupLabel(context, cluster);
                    annotationRenderStyles.put(groupLabel, cluster);
                }
            }

            List<AnnotationRenderStyle> annotationRenderStyleList = new ArrayList<>();
            annotationRenderStyleList.addAll(annotationRenderStyles.keySet());
            // The layouter assigns a position entry to each style it manages to place; a style
            // left without an entry is skipped below and its members get no label position.
            layouter.layoutLabels(startResidue, endResidue, context, annotationRenderStyleList);
            // Width of one space as it sits between letters, found as the width of "A A" minus
            // that of "AA", so kerning around the space is included.
            int textSpacingWidth = TextMetrics.getStringWidth("A A", viewer.viewportLayout.getRulerFont(), context.graphics) - TextMetrics.getStringWidth("AA", viewer.viewportLayout.getRulerFont(), context.graphics);
            for (AnnotationRenderStyle annotationRenderStyle : annotationRenderStyleList) {

                List<SequenceViewerAnnotationRenderingInterval> segmentedAnnotationRenderingIntervals = annotationRenderStyles.get(annotationRenderStyle);

                // Splits a placed group label back into its members. The character budget is the
                // joined label length minus hiddenCharacters; each member uses its length plus 2
                // for the ", " separator. For "EcoRI, BamHI" (12 characters) with 4 hidden, the
                // budget is 8: EcoRI gets index 0 and leaves 1; BamHI gets index 5 - 1 = 4 and the
                // loop then stops.
                if (annotationRenderStyle.getEntry() != null) {
                    AnnotationRenderStyle.AnnotationRenderStyleEntry annotationRenderStyleEntry = annotationRenderStyle.getEntry();
                    int charactersRemaining = annotationRenderStyle.getLabel().length() - annotationRenderStyleEntry.hiddenCharacters;
                    String substitutionString = "";

                    for (int i = 0; i < segmentedAnnotationRenderingIntervals.size() && (charactersRemaining > 0); i++) {

                        // Each member starts after the measured width of all earlier member labels
                        // with their ", " separators, plus one space width from the second member
                        // on, so members line up along the laid-out group label.
                        int baseX = annotationRenderStyleEntry.x + TextMetrics.getStringWidth(substitutionString, viewer.viewportLayout.getRulerFont(), context.graphics);

                        if (i > 0)
                            baseX += textSpacingWidth;
                        SequenceViewerAnnotationRenderingInterval interval = segmentedAnnotationRenderingIntervals.get(i);

                        String label = interval.label;
                        int length = label.length();
                        int subStringIndex;
                        // The index handed to the member entry is 0 when its whole label fits the
                        // remaining budget and otherwise the count of its characters beyond the
                        // budget.
                        if (charactersRemaining >= length) {
                            subStringIndex = 0;
                        } else {
                            subStringIndex = length - charactersRemaining;
                        }
                        charactersRemaining -= length;
                        charactersRemaining -= 2;

                        boolean needsEllipses = i < segmentedAnnotationRenderingIntervals.size() - 1;
                        if (length >= 1) {
                            // A member that is not last and whose label exhausts the budget gets
                            // index 1 instead of 0, so it is not shown in full when an ellipsis
                            // follows it.
                            if (needsEllipses && charactersRemaining <= 0 && subStringIndex == 0) {
                                subStringIndex = 1;
                            }
                        }

                        // Every member shares the group's y, leader end point and anchor, and only
                        // its x, index and ellipsis flag differ.
                        AnnotationRenderStyle.AnnotationRenderStyleEntry substitutedAnnotationRenderStyleEntry
                                = new AnnotationRenderStyle.AnnotationRenderStyleEntry(baseX, annotationRenderStyleEntry.y, annotationRenderStyleEntry.lineEndX, annotationRenderStyleEntry.lineEndY, annotationRenderStyleEntry.anchorX, subStringIndex, needsEllipses);

                        interval.setLabelPosition(substitutedAnnotationRenderStyleEntry);
                        substitutionString += interval.label + ", ";
                    }
                }
            }
            Logs.duration(startTime, 100, "Layout " + annotationIntervals.size() + " annotation texts outside of image");

            // When the layout is not cached the positions found now are stored for later calls. A
            // key already in the map raises an IllegalStateException carrying the sequence and
            // alignment state, so each rendering interval key may be recorded only once per map.
            if (!context.paintParameters.useCachedLayout) {

                // -1 in the exception text marks a map that was null before the loop.
                int annotationTextPositionsSize = annotationPositions != null ? annotationPositions.size() : -1;
                for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {

                    AnnotationRenderStyle.AnnotationRenderStyleEntry cachedAnnotationRenderStyleEntry = annotationPositions.get(interval.getKey());
                    if (cachedAnnotationRenderStyleEntry != null) {
                        SequenceCharSequence sequence = viewer.residues.getSequence(interval.annotation.getSequenceIndex());
                        Set<SequenceViewerAnnotationRenderingInterval.RenderingIntervalKey> identifiers = new LinkedHashSet<>();
                        for (SequenceViewerAnnotationRenderingInterval other : annotationIntervals) {
                            identifiers.add(other.getKey());
                        }
                        throw new IllegalStateException("Already done " + interval.getKey() +
                                " when doing for alignment=" + viewer.isAlignment() +
                                " #sequences=" + viewer.getSequenceCount() +
                                " maxLength=" + viewer.maxSequenceLength +
                                " seqLen=" + sequence.length() + "/" + sequence.getInternalSequenceLength() +
                                " getLeadingGapsLength=" + sequence.getLeadingGapsLength() +
                                " maxLength=" + viewer.getMaximumLength() +
                                " circular alignment length=" + viewer.getCircularAlignmentLength() + "/" + viewer.getDisplayLength() +
                                " renderingIntervals=" + annotationIntervals.size() +
                                " identifiersSize=" + identifiers.size() +
                                " annotationTextPositionsSizePriorToLoop=" + annotationTextPositionsSize);
                    }
                    // Only intervals still flagged outside after layout are stored; the others
                    // keep nothing in the cache.
                    if(interval.labelOutside) {
                        annotationPositions.put(interval.getKey(), interval.labelPosition);
                    }
                }
            }
        } else {
            // Without a secondary image, positions cached by an earlier call are applied to
            // intervals with a label; intervals without a stored entry keep their outside flag
            // cleared and get no leader or outside text.
            for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {
                AnnotationRenderStyle.AnnotationRenderStyleEntry annotationRenderStyleEntry = annotationPositions.get(interval.getKey());
                if (annotationRenderStyleEntry != null && interval.label != null) {
                    interval.setLabelPosition(annotationRenderStyleEntry);
                }
            }
        }



        // Records a clickable rectangle around each outside label so pointer lookups can map the
        // label back to a residue of its annotation; skipped when the layout is cached, which
        // leaves the regions from the earlier computation in place.
        if (!context.paintParameters.useCachedLayout) {
            List<SequenceViewerLocations.RectangleLocation> rectAnnLocations = new ArrayList<SequenceViewerLocations.RectangleLocation>();
            Font rulerFont = viewer.viewportLayout.getRulerFont();

            // Half a character width, rounded up, sets the label box's vertical reach; with a
            // 9-pixel character width it is 5.
            int directionArrowWidth = (int) Math.ceil(viewer.viewportLayout.getFontCharWidth() / 2.0);

            for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {
                if (interval.labelOutside) {
                    AnnotationRenderStyle.AnnotationRenderStyleEntry annotationRenderStyleEntry = interval.labelPosition;
                    // For intervals with an extension the residue is limited to the base part,
                    // then the midpoint is taken. From 10 to 30 with a base of 21 to 30 gives
                    // max(10, 20) = 20 and min(30, 29) = 29, so the location residue is 24.
                    int startResidueIndex = (interval.extensionWidth > 0 ? Math.max(interval.from, interval.baseInterval.getMinimumIndex() - 1) : interval.from);
                    int endResidueIndex = (interval.extensionWidth > 0 ? Math.min(interval.to, interval.baseInterval.getMaximumIndex() - 1) : interval.to);
                    startResidueIndex =(startResidueIndex+endResidueIndex)/2;
                    SequenceViewerLocations.Location annLocation = new SequenceViewerLocations.Location(sequenceIndex, startResidueIndex , interval.annotation.getIdentifier(), -1);
                    int boundingRectHeight = 2 ;
                    int boundingRectWidth = 3 ;
                    int annotationLabelWidth = TextMetrics.getStringWidth(interval.getLabelText(), rulerFont, context.graphics);


                    // The box reaches 3 pixels beyond the text on each side and 2 pixels beyond
                    // the half-height above and below. A label at (100, 40), 30 pixels wide, with
                    // a half-height of 5 gives a rectangle at (97, 33) sized 36 by 14.
                    SequenceViewerLocations.RectangleLocation rectAnnotationLocation = new SequenceViewerLocations.RectangleLocation(new Rectangle(annotationRenderStyleEntry.x - boundingRectWidth, annotationRenderStyleEntry.y - directionArrowWidth - boundingRectHeight, annotationLabelWidth + boundingRectWidth*2, directionArrowWidth * 2 + boundingRectHeight*2), annLocation);
                    rectAnnLocations.add(rectAnnotationLocation);
                }
            }

            viewer.locations.putRegion(context.paintParameters.region, rectAnnLocations);
        }


        // True for real sequence rows painted in the top region; for those, inside text and nested
        // labels are drawn only when the header is visible.
        boolean rowIndexBiggerThanViewportSize = isTopRegion && sequenceIndex >= 0;
        boolean isAnnotationRow = viewer.viewportLayout.isAnnotationRowVisible(sequenceIndex);
        // pass -1 draws connectors, then plain, restriction/CRISPR, highlighted and finally selected annotations
        for (int i = -1; i < 4; i++) {
            // Pass -1 draws only connectors, 0 ordinary annotations, 1 restriction sites and
            // marked CRISPR sites, 2 highlighted and 3 selected ones. Within each pass boxes and
            // inside text come first, then leader lines, then outside text, so the lines lie over
            // that pass's boxes and the outside text over the lines.
            for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {

                boolean drawAnnotationLabel = shouldDrawPass(viewer, interval, i);

                if (!drawAnnotationLabel)
                    continue;
                // Shapes are always drawn outside the top region, for negative sequence indices,
                // for the first annotation row of a visible annotation row, when the header is
                // visible, and for marked CRISPR sites.
                boolean drawAnnotationBox = !isTopRegion || sequenceIndex<0  || (isAnnotationRow && interval.rowIndex<=0)|| viewer.viewportLayout.isHeaderVisible() || isCrispr(interval);
                if (drawAnnotationBox) {
                    // Pieces created with image drawing turned off around an invalid stop codon
                    // skip the shape but can still get inside text.
                    if (interval.isImageVisible()) {

                        drawAnnotationLabel(interval, context, drawAnnotationAboveImage, null);

                    }
                    if (!rowIndexBiggerThanViewportSize || viewer.viewportLayout.isHeaderVisible()) {
                        drawLabelPart(interval, context, DrawWhat.TextInsideImage);
                        // Nested annotations on the extension are drawn only at large font sizes;
                        // the current font of the plain graphics is saved and restored around that
                        // drawing.
                        if (interval.extensionLength > 0 && context.viewer.viewportLayout.isLargeFont()) {
                            Font font = context.graphics.getFont();
                            drawNestedAnnotations(interval, context, existingRects);
                            context.graphics.setFont(font);
                        }
                    }
                }
            }

            for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {

                boolean drawAnnotationLabel = shouldDrawPass(viewer, interval, i);

                if (drawAnnotationLabel)
                    drawLabelPart(interval, context, DrawWhat.Lines);
            }
            for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {

                boolean drawAnnotationLabel = shouldDrawPass(viewer, interval, i);

                if (drawAnnotationLabel)
                    drawLabelPart(interval, context, DrawWhat.TextOutsideImage);
            }
        }
        // Star markers are drawn after every pass so they sit on top of the shapes. The stop codon
        // position is lowered by one before it is located on the canvas.
        for (SequenceViewerAnnotationRenderingInterval interval : annotationIntervals) {
            if (interval.invalidStopCodonState == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON) {
                SequenceAnnotationWrapper annotationWrapper = interval.annotation;
                int sequenceCodonPosition = viewer.translation.getInvalidStopCodonPosition(interval.annotation);
                sequenceCodonPosition -= 1;
                drawStarMarker(context.geneiousGraphics, viewer, annotationWrapper, sequenceCodonPosition, interval);
            }
        }

    }

    /**
     * @return true if the interval passed should be added to the current group.
     */
    private static boolean canJoinGroup(int threshold, int annotationFromIndex, SequenceViewerAnnotationRenderingInterval firstAnnotationInCluster, SequenceViewerAnnotationRenderingInterval candidateInterval) {
        // Joining needs a position no more than 5 past the cluster's first, the same type,
        // sequence and track index, the same textY, and not both annotations fused; one fused
        // annotation may still join an unfused one.
        if (annotationFromIndex > threshold + 5) {//don't allow to spread too wide
            return false;
        }
        if (!firstAnnotationInCluster.annotation.getType().equals(candidateInterval.annotation.getType()))
            return false;
        if (firstAnnotationInCluster.annotation.getSequenceIndex() != candidateInterval.annotation.getSequenceIndex())
            return false;
        if (firstAnnotationInCluster.annotation.getTrackIndex() != candidateInterval.annotation.getTrackIndex())
            return false;
        if (candidateInterval.annotation.isFused() && firstAnnotationInCluster.annotation.isFused())
            return false;
        if (firstAnnotationInCluster.textY != candidateInterval.textY)
            return false;
        return true;
    }

    /**
     * Key for display groups: the group name together with the layout row, so members of one group
     * on different rows are merged separately. The name must be non-null because equals and
     * hashCode call it directly; callers create keys only for non-empty names.
     */
    private static class GroupKey {
        final String name;
        final int position;
        private GroupKey(String name, int position) {
            this.name = name;
            this.position = position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupKey groupKey = (GroupKey) o;

            if (position != groupKey.position) return false;
            return name.equals(groupKey.name);

        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + position;
            return result;
        }
    }

    /**
     * Turns every annotation of one layout into rendering intervals appended to intervals. For
     * each annotation, in the layout's sorted order, it adds hidden connectors across the gaps of
     * a disjoint annotation, then its real intervals, then keeps the label on only one of them.
     * After the loop it adds connectors between members of each display group on the same row.
     */
    private static void collectLayoutIntervals(AnnotationLayout layout, int startResidue, int endResidue, AnnotationRenderContext context, int sequenceIndex, List<SequenceViewerCanvasPainter.SequenceRange> residueRanges, SequenceViewerManager viewer, List<SequenceViewerAnnotationRenderingInterval> intervals, boolean isPrimary, List<Rectangle> existingRects) {
        Map<GroupKey, List<SequenceAnnotationWrapper>> primersToMerge = null;
        for (int i = 0; i < layout.getAnnotationCount(); i++) {
            // The sorted index gives drawing order; the row and annotation are both read by the
            // real index.
            int realIndex = layout.getSortedIndex(i);
            int rowIndex = layout.getRowIndex(realIndex);
            SequenceAnnotationWrapper annotation = layout.getAnnotation(realIndex);
            String displayGroup = annotation.getDisplayGroup();
            GroupKey groupKey = null;
            // Display-group members are only gathered here; their connectors are built after all
            // annotations of the layout have been added.
            if (displayGroup != null && displayGroup.length() > 0) {
                groupKey = new GroupKey(displayGroup, rowIndex);
                if (primersToMerge == null) {
                    primersToMerge = new LinkedHashMap<GroupKey, List<SequenceAnnotationWrapper>>();
                }
                List<SequenceAnnotationWrapper> primers = primersToMerge.get(groupKey);
                if (primers == null) {
                    primers = new ArrayList<SequenceAnnotationWrapper>();
                    primersToMerge.put(groupKey, primers);
                }
                primers.add(annotation);
            }

            // Remembers where this annotation's intervals begin so selectNonOverlapping looks only
            // at them.
            int nextIntervalIndex = intervals.size();
            int realNumberOfIntervals = annotation.getIntervalCount();
            /*
            If the annotation is disjoint, add an invisible annotation to join it
            */
            if (annotation.getIntervalCount() == annotation.getNumberOfIntervals() && realNumberOfIntervals > 1) {
                boolean isTransformedFor = viewer.isSequenceTransformed(sequenceIndex);
                // Monotonic and left-to-right checks matter only on transformed sequences, where
                // intervals may wrap past the sequence end.
                boolean isMonotonic = isTransformedFor && AnnotationLayout.isMonotonic(annotation);
                boolean isLeftToRight = isMonotonic && AnnotationLayout.isLeftToRight(annotation);
                for (int k = 1; k < realNumberOfIntervals; k++) {
                    SequenceAnnotationInterval nextInterval = annotation.getDisplayInterval(k);
                    SequenceAnnotationInterval lastInterval = annotation.getDisplayInterval(k-1);
                    SequenceAnnotationInterval segment = null;
                    if (isTransformedFor) {
                        if (isMonotonic) {
                            if (isLeftToRight) {
                                // Intervals should be increasing
                                while(nextInterval.getMinimumIndex()<lastInterval.getMinimumIndex()){
                                    nextInterval = nextInterval.offsetBy(viewer.residues.getLength(sequenceIndex));
                                }

                                if (lastInterval.getMaximumIndex() < nextInterval.getMinimumIndex() - 1) {
                                    segment = new SequenceAnnotationInterval(lastInterval.getMaximumIndex() + 1, nextInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                                }
                            } else {
                                // Intervals should be decreasing
                                while(nextInterval.getMaximumIndex()>lastInterval.getMaximumIndex()){
                                    nextInterval = nextInterval.offsetBy(-viewer.residues.getLength(sequenceIndex));
                                }
                                if (nextInterval.getMaximumIndex() < lastInterval.getMinimumIndex() - 1) {
                                    segment = new SequenceAnnotationInterval(nextInterval.getMaximumIndex() + 1, lastInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                                }
                            }
                        } else {
                            // A transformed annotation whose intervals are not monotonic gets no
                            // further connectors at all.
                            break;
                        }
                    } else {
                        // On untransformed sequences a gap in either order gets a connector, while
                        // adjacent or overlapping intervals get none: 10 to 20 and 22 to 30 give a
                        // connector at 21, 10 to 20 and 21 to 30 give nothing.
                        if (lastInterval.getMaximumIndex() < nextInterval.getMinimumIndex() - 1) {
                            segment = new SequenceAnnotationInterval(lastInterval.getMaximumIndex() + 1, nextInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                        } else if (nextInterval.getMaximumIndex() < lastInterval.getMinimumIndex() - 1) {
                            segment = new SequenceAnnotationInterval(nextInterval.getMaximumIndex() + 1, lastInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                        }
                    }

                    if (segment != null) {


                        // Connectors carry the index of the later interval, are flagged as
                        // connectors and have no label.
                        addInterval(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, annotation, k, segment, rowIndex, true, null, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
                    }
                }

            }


           // The real intervals are added after the connectors, so within this annotation the
           // connectors come first in drawing order.
           addSplitIntervals(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, rowIndex, annotation, realNumberOfIntervals);
            // Uses the circular length so copies shifted by whole cycles still count their overlap
            // with the painted range.
            selectNonOverlapping(intervals, nextIntervalIndex, intervals.size(), residueRanges, viewer.residues.getCircularLength(annotation.getSequenceIndex()), context, existingRects);

        }

        if (primersToMerge != null) {
            for (Map.Entry<GroupKey, List<SequenceAnnotationWrapper>> groupEntry : primersToMerge.entrySet()) {
                List<SequenceAnnotationWrapper> value = groupEntry.getValue();
                int rowIndex = groupEntry.getKey().position;
                boolean isTransformed = viewer.isSequenceTransformed(sequenceIndex);
                // On transformed sequences a group of three is cut to its two oligos when exactly
                // two of the three are oligos, so a primer pair with one extra member can still be
                // joined as a pair.
                if (isTransformed && value.size() == 3) {
                    List<SequenceAnnotationWrapper> elements = new ArrayList<SequenceAnnotationWrapper>();
                    for(SequenceAnnotationWrapper element : value) {
                        if(element.isOligo()) {
                            elements.add(element);
                        }
                    }
                    if(elements.size()==2) {
                        value = elements;
                    }
                }

                // Two primers on a transformed sequence are joined from the end of the left primer
                // to the start of the right one; when the first points left and the second right
                // they are swapped. With length 5000, a left end of 4900 and a right start of 100,
                // the connector runs 4901 to 5099.
                if (isTransformed && value.size() == 2) {
                    SequenceAnnotationWrapper annotation1 = value.get(0);
                    SequenceAnnotationWrapper annotation2 = value.get(1);
                    if (annotation1.isPrimer() && annotation2.isPrimer()) {
                        SequenceAnnotationWrapper left;
                        SequenceAnnotationWrapper right;
                        if (annotation1.getDirection().isDirectedLeft() && annotation2.getDirection().isDirectedRight()) {
                            left = annotation2;
                            right = annotation1;
                        } else {
                            left = annotation1;
                            right = annotation2;
                        }
                        int leftPos = left.getEnd() + 1;
                        int rightPos = right.getStart() - 1;
                        while (rightPos < leftPos) {
                            rightPos += viewer.residues.getLength(sequenceIndex);
                        }
                        SequenceAnnotationInterval segment = new SequenceAnnotationInterval(leftPos, rightPos, SequenceAnnotationInterval.Direction.none);
                        addInterval(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, left, 1, segment, rowIndex, true, null, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
                        // A joined primer pair skips the pairwise connectors below.
                        continue;
                    }
                }
                // Other groups are sorted by start and each consecutive pair separated by a gap
                // gets a connector; the sort reorders the list stored in the map.
                Collections.sort(value, SequenceAnnotationWrapper.BY_START_POSITION);
                for (int i = 1; i < value.size(); i++) {
                    SequenceAnnotationWrapper annotation1 = value.get(i-1);
                    SequenceAnnotationWrapper annotation2 = value.get(i);
                    SequenceAnnotationInterval segment = null;
                    if (annotation1.getEnd() < annotation2.getStart() - 1) {
                        segment = new SequenceAnnotationInterval(annotation1.getEnd() + 1, annotation2.getStart() - 1,
                                SequenceAnnotationInterval.Direction.none);
                    } else if (annotation2.getEnd() < annotation1.getStart() - 1) {
                        segment = new SequenceAnnotationInterval(annotation2.getEnd() + 1, annotation1.getStart() - 1,
                                SequenceAnnotationInterval.Direction.none);
                    }
                    if (segment != null) {
                        addInterval(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, annotation2, i, segment, rowIndex, true, null, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
                    }
                }
            }
        }
    }

    /**
     * Adds the display intervals of one annotation. Extensions widen each interval at its tail.
     * The first interval containing the invalid stop codon position is split into a visible part
     * up to the star, a part with image hidden beyond it and the whole interval with text hidden;
     * every later interval is marked as coming after the codon.
     */
    private static void addSplitIntervals(int startResidue, int endResidue, AnnotationRenderContext context, int sequenceIndex, List<SequenceViewerCanvasPainter.SequenceRange> residueRanges, SequenceViewerManager viewer, List<SequenceViewerAnnotationRenderingInterval> intervals, boolean isPrimary, int rowIndex, SequenceAnnotationWrapper annotation, int realNumberOfIntervals) {
        // A position of zero or less means there is no invalid stop codon and no interval is
        // split.
        int residueBeforeInvalidCodonCompensation = viewer.translation.getInvalidStopCodonPosition(annotation);
        boolean appendIgnoreDrawing = false;
        for (int k = 0; k < realNumberOfIntervals; k++) {
            SequenceAnnotationInterval originalDisplayInterval = annotation.getDisplayInterval(k);
            SequenceAnnotationInterval displayInterval = originalDisplayInterval;
            // The extension is added before the start of the interval: on the low side for
            // rightward intervals and the high side for leftward ones. A rightward interval of 100
            // to 120 with an 8-residue extension becomes 92 to 120.
            if (annotation.hasExtension()) {
                int min = originalDisplayInterval.getMinimumIndex();
                min -= originalDisplayInterval.getDirection().isDirectedRight() ? annotation.getExtension().length() : 0;
                int max = originalDisplayInterval.getMaximumIndex();
                max += originalDisplayInterval.getDirection().isDirectedLeft() ? annotation.getExtension().length() : 0;
                displayInterval = new SequenceAnnotationInterval(min, max, originalDisplayInterval.getDirection());
            }
            String originalLabel = annotation.getDisplayLabel(k);

            // Only one interval is ever split, because appendIgnoreDrawing is set after the first
            // split and blocks any later one.
            boolean needsSplit = !appendIgnoreDrawing && residueBeforeInvalidCodonCompensation > 0
                    && displayInterval.contains(residueBeforeInvalidCodonCompensation);
            if (needsSplit) {
                SequenceAnnotationInterval.Direction direction = displayInterval.getDirection();
                double annotationImageWidthLength = starSize(viewer);
                // Width of the star in residues, at least one for nucleotides. A 10-point ruler
                // font gives a 15-point star and a 7-pixel star size; with a 3.5-pixel character
                // width that is 2 residues.
                int maxInvisibleGap = Math.max((int) Math.round(annotationImageWidthLength / viewer.viewportLayout.characterWidth), viewer.isAminoAcid() ? 0 : 1);


                SequenceAnnotationInterval leftSplit, invisibleImage, rightSplit;
                // For a right-to-left interval getTo is the low end, so the visible part runs from
                // the star down to the far end; the new start is clamped so it never passes getTo.
                if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
                    int newFrom = Math.max(residueBeforeInvalidCodonCompensation - maxInvisibleGap, displayInterval.getTo());
                    leftSplit = new SequenceAnnotationInterval(newFrom, displayInterval.getFrom(), direction, newFrom == displayInterval.getTo() && displayInterval.isTruncatedAtMinimumIndex(), displayInterval.isTruncatedAtMaximumIndex());
                    invisibleImage = new SequenceAnnotationInterval(displayInterval.getTo(), newFrom - 1, direction, displayInterval.isTruncatedAtMinimumIndex(), newFrom == displayInterval.getTo() && displayInterval.isTruncatedAtMaximumIndex());
                    rightSplit = displayInterval;
                    residueBeforeInvalidCodonCompensation = newFrom;
                } else {
                    // Rightward example: an interval of 100 to 300 with the codon at 150 and a gap
                    // of 2 gives newTo 152, a visible part of 100 to 152 and a part of 153 to 300
                    // whose image is hidden.
                    int newTo = Math.min(residueBeforeInvalidCodonCompensation + maxInvisibleGap, displayInterval.getTo());
                    leftSplit = new SequenceAnnotationInterval(displayInterval.getFrom(), newTo, direction, displayInterval.isTruncatedAtMinimumIndex(), newTo == displayInterval.getTo() && displayInterval.isTruncatedAtMaximumIndex());
                    invisibleImage = new SequenceAnnotationInterval(newTo + 1, displayInterval.getTo(), direction, displayInterval.isTruncatedAtMinimumIndex(), newTo == displayInterval.getTo() && displayInterval.isTruncatedAtMaximumIndex());
                    rightSplit = displayInterval;
                    residueBeforeInvalidCodonCompensation = newTo;
                }

                // The whole interval is added with text hidden and the tail part with image
                // hidden, so the shape spans the full interval while the text and the star
                // placement follow the visible part.
                addInterval(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, annotation, k, rightSplit, rowIndex, false, originalLabel, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_TEXT);
                addInterval(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, annotation, k, invisibleImage, rowIndex, false, originalLabel, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_IMAGE);


                displayInterval = leftSplit;
            }

            // The split part is marked as ending before the codon, which is what triggers the star
            // marker and extra text room; later intervals are marked as coming after it.
            SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState isBeforeInvalidCondon = needsSplit ? SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON
                    : (appendIgnoreDrawing ? SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON
                    : SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.NO_INVALID_CODON);
            addInterval(startResidue, endResidue, context, sequenceIndex, residueRanges, viewer, intervals, isPrimary, annotation, k, displayInterval, rowIndex, false, originalLabel, isBeforeInvalidCondon);
            if (needsSplit) {
                appendIgnoreDrawing = true;
            }
        }
    }

    /**
     * Selects non-overlapping annotations from a range of a list of annotations, deselecting the text of the others.
     * @param intervals All the annotations
     * @param startIndex The first index to process in the annotations list
     * @param endIndex The index after the last one to process in the annotations list
     * @param regions The area being painted
     * @param sequenceLength The full length of the sequence (used for handling circular sequences)
     * @param context Context (for determining if a label fits)
     * @param contiguousRectangles Rectangles passed on to the label placement
     */
    private static void selectNonOverlapping(List<SequenceViewerAnnotationRenderingInterval> intervals, int startIndex, int endIndex, List<SequenceViewerCanvasPainter.SequenceRange> regions, int sequenceLength, AnnotationRenderContext context, List<Rectangle> contiguousRectangles) {
        // Keeps text visible on at most one interval of the range. Intervals not meeting the
        // painted residues lose their text. A candidate whose label fits replaces a selection that
        // does not fit; between fitting ones an unfaded interval beats a faded one, and otherwise
        // the strictly longer interval wins. When the candidate does not fit, it wins only if the
        // selection also does not fit and its overlap is strictly larger.
        SequenceViewerAnnotationRenderingInterval selectedAnnotationRenderingInterval = null;
        int maxOverlap = -1;
        boolean selectedFitsLabel = false;

        for (int i = startIndex; i < endIndex; i++) {
            SequenceViewerAnnotationRenderingInterval currentAnnotationRenderingInterval = intervals.get(i);
            // Intervals whose text is already hidden, such as the image-only parts around a stop
            // codon, take no part in the choice.
            if (!currentAnnotationRenderingInterval.isTextVisible()) {
                continue;
            }

            int currentOverlap = maxOverlap(regions, currentAnnotationRenderingInterval.interval, sequenceLength);
            if (currentOverlap < 0) {
                currentAnnotationRenderingInterval.setTextVisible(false);
                continue;
            }

            // An estimate only: label geometry is computed but nothing is stored on the interval.
            boolean currentFitsLabel = placeLabel(currentAnnotationRenderingInterval, context, contiguousRectangles, null, true);
            boolean nowSelectCurrentAnnotation; // Do we replace the old one
            if (selectedAnnotationRenderingInterval == null) {
                nowSelectCurrentAnnotation = true;
            } else if (currentFitsLabel) {
                boolean altLeft = selectedAnnotationRenderingInterval.isFaded() && (!currentAnnotationRenderingInterval.isFaded());
                boolean altRight = (!selectedAnnotationRenderingInterval.isFaded()) && currentAnnotationRenderingInterval.isFaded();
                boolean singleAnnotationRenderingInterval = selectedFitsLabel && (!altLeft) && (altRight
                        || currentAnnotationRenderingInterval.interval.getLength() <= selectedAnnotationRenderingInterval.interval.getLength()
                );
                nowSelectCurrentAnnotation = (!singleAnnotationRenderingInterval);
            } else {
                boolean multiAnnotationRenderingIntervals = !selectedFitsLabel && (currentOverlap > maxOverlap);
                nowSelectCurrentAnnotation = multiAnnotationRenderingIntervals;
            }
            if (nowSelectCurrentAnnotation) {
                if (selectedAnnotationRenderingInterval != null) selectedAnnotationRenderingInterval.setTextVisible(false);
                selectedAnnotationRenderingInterval = currentAnnotationRenderingInterval;
                selectedFitsLabel = currentFitsLabel;
                maxOverlap = currentOverlap;
            } else {
                currentAnnotationRenderingInterval.setTextVisible(false);
            }

        }
    }

    /**
     * Two ranges describe a wrapped circular view and are joined into one range starting at the
     * second range's start. Ranges 0 to 99 and 900 to 999 give 900 to 1098, which becomes the
     * 1-based interval 901 to 1099 before the overlap is measured.
     */
    private static int maxOverlap(List<SequenceViewerCanvasPainter.SequenceRange> list, SequenceAnnotationInterval interval, int sequenceLength) {
        assert list != null && !list.isEmpty() && list.size() <= 2 : "Unexpected residue ranges";
        SequenceViewerCanvasPainter.SequenceRange range;
        if (list.size() == 2) {
            range = new SequenceViewerCanvasPainter.SequenceRange(list.get(1).startIndex, list.get(1).endIndex + list.get(0).endIndex);
        } else {
            range = list.get(0);
        }
        SequenceAnnotationInterval sequenceAnnotationInterval = new SequenceAnnotationInterval(range.startIndex + 1, range.endIndex + 1);
        return maxOverlapWithShifts(sequenceAnnotationInterval, interval, sequenceLength);
    }

    /**
     * Tries the painted range shifted by up to three whole sequence lengths either way and keeps
     * the largest overlap, so annotation copies in neighbouring cycles still match; a length of
     * zero or less tests only the unshifted range.
     */
    private static int maxOverlapWithShifts(SequenceAnnotationInterval a, SequenceAnnotationInterval b, int sequenceLength) {
        int overlap = overlapLength(a, b);
        if (sequenceLength > 0) {
            for (int i = -3; i <= 3; i++) {
                overlap = Math.max(overlap, overlapLength(a.offsetBy(sequenceLength * i), b));
            }
        }
        return overlap;
    }

    /**
     * Returns -1 when the intervals do not intersect, which callers read as no overlap at all.
     */
    private static int overlapLength(SequenceAnnotationInterval a, SequenceAnnotationInterval b) {
        Interval intersection = a.asInterval().getIntersectionWith(b.asInterval());
        return intersection != null ? intersection.getLength() : -1;
    }

    /**
     * Builds the label of one cluster: member labels joined with ", ", measured in the ruler font.
     * Bounds, type, primary flag and annotation are taken from the first member, so the list must
     * not be empty.
     */
    private static AnnotationRenderStyle groupLabel(AnnotationRenderContext context, List<SequenceViewerAnnotationRenderingInterval> intervals2) {

        StringBuilder nameBuffer = new StringBuilder();
        for (SequenceViewerAnnotationRenderingInterval segmentedAnnotationInterval : intervals2) {
            if (nameBuffer.length() > 0) {
                nameBuffer.append(", ");

            }
            nameBuffer.append(segmentedAnnotationInterval.label);
        }

        String name = nameBuffer.toString();
        if (intervals2.size() > 1) {
        }
        SequenceViewerAnnotationRenderingInterval first = intervals2.get(0);

        int width = TextMetrics.getStringWidth(name, context.viewer.viewportLayout.getRulerFont(), context.graphics);


        return new AnnotationRenderStyle(first.labelBounds, name, first.annotation.getType(), width, first.isPrimary, first.annotation);
    }

    /**
     * Decides which paint pass draws an interval. Connectors are drawn only in pass -1. Pass 0
     * takes ordinary annotations and pass 1 restriction sites and marked CRISPR sites, both only
     * when neither highlighted nor selected; pass 2 takes highlighted but unselected ones and pass
     * 3 selected ones, so every non-connector is drawn in exactly one pass.
     */
    private static boolean shouldDrawPass(SequenceViewerManager viewer, SequenceViewerAnnotationRenderingInterval interval, int pass) {
        boolean isTypeRestrictionOrCrispr = isRestrictionOrCrispr(interval);
        boolean isSelected = viewer.selectionManager.isAnnotationSelected(interval.annotation);
        boolean isHighlighted = viewer.selectionManager.isAnnotationHighlighted(interval.annotation);
        if (pass == -1) return interval.isConnector;
        if (interval.isConnector) return false;
        boolean isType0 = (!isTypeRestrictionOrCrispr);
        boolean isType1 = isTypeRestrictionOrCrispr;
        if (pass == 0) {
            if (!isType0) return false;
            return !isSelected && !isHighlighted;
        }
        if (pass == 1) {
            if (!isType1) return false;
            return !isSelected && !isHighlighted;
        }
        if (pass == 2) {
            return isHighlighted && !isSelected;
        }
        return isSelected;


    }

    /**
     * Both restriction site types count, and CRISPR sites count only while selected or
     * highlighted; connectors never count.
     */
    private static boolean isRestrictionOrCrispr(SequenceViewerAnnotationRenderingInterval interval) {
        return !interval.isConnector && ("restriction site".equals(interval.annotation.getType()) || "potential restriction site".equals(interval.annotation.getType()) || isCrispr(interval));
    }

    private static boolean isCrispr(SequenceViewerAnnotationRenderingInterval interval) {
        return interval.annotation.getType().equals("CRISPR") && (interval.annotation.isSelected() || interval.highlighted);
    }

    /**
     * Builds a triangle with its apex at the point and its base width pixels away. With up true
     * and width 5 at (50, 20), the corners are (45, 15), (50, 20) and (55, 15), so the base lies
     * above the apex.
     */
    private static Polygon trianglePolygon(Point2D point, boolean up, int width) {
        int x = (int) Math.round(point.getX());
        int y = (int) Math.round(point.getY());

        int dir = up ? 1 : -1;

        Polygon polygon = new Polygon();
        polygon.addPoint(x - width, y - dir * width);
        polygon.addPoint(x, y);
        polygon.addPoint(x + width, y - dir * width);
        return polygon;
    }

    /**
     * Draws an optional 2-pixel outline in the first colour, fills with the third and outlines
     * again at 1 pixel in the second, leaving the stroke at 1 pixel. drawCutSites passes its
     * outline, line and fill colours in that order.
     */
    private static void  drawCutMarker(GeneiousGraphics2D geneiousGraphics, Point2D position, Color lightOutlineColour, Color colour, Color darkOutlineColour, boolean isTopTriangle, int triangleSize) {
        Polygon polygon = trianglePolygon(position, isTopTriangle, triangleSize);
        if (lightOutlineColour != null) {
            geneiousGraphics.setColor(lightOutlineColour);
            geneiousGraphics.setStroke(new BasicStroke(2.0F));
            geneiousGraphics.drawPolygon(polygon);
        }
        geneiousGraphics.setColor(darkOutlineColour);
        geneiousGraphics.fillPolygon(polygon);
        geneiousGraphics.setColor(colour);
        geneiousGraphics.setStroke(new BasicStroke(1.0F));
        geneiousGraphics.drawPolygon(polygon);
    }

    /**
     * Draws the cut markers of a restriction or CRISPR annotation: a downward marker above the
     * annotation at each forward cut and an upward one at the reverse cut on the complement or
     * residue row. rowYPosition of Integer.MIN_VALUE means positions come from the viewer; any
     * other value places both markers around that row, as for nested fragments. When maxInterval
     * is given, cuts outside it are skipped.
     */
    private static void drawCutSites(final AnnotationRenderContext context, SequenceAnnotationWrapper annotation, SequenceAnnotationInterval interval, SequenceAnnotationInterval maxInterval, final Color darkTriangleColour, Color lineColour, Color lightTriangleColour, int triangleSize, int rowYPosition) {
        SequenceViewerManager viewer = context.viewer;
        int sequenceIndex = annotation.getSequenceIndex();
        int zeroIndexedSequenceLength = context.viewer.residues.getCircularLength(sequenceIndex);

        List<CutPosition> cutPositions = annotation.getCutPositions();

        double jointWidth = viewer.viewportLayout.characterWidth / 2.0;
        boolean rowYPositionIsSet = rowYPosition != Integer.MIN_VALUE;
        // Half the line spacing of the 9-point size for an explicit row, otherwise half the
        // sequence row height, used to offset both markers vertically.
        int defaultRulerHeight = rowYPositionIsSet ? viewer.viewportLayout.getLineSpacingForSize(9) / 2 : viewer.viewportLayout.sequenceRowHeight / 2;
        GeneiousGraphics2D geneiousGraphics = context.geneiousGraphics;
        Point2D.Double topPoint = new Point2D.Double();
        Point2D.Double bottomPoint = new Point2D.Double();
        boolean isSmallFont = !viewer.viewportLayout.isLargeFont();

        for (CutPosition cutPosition : cutPositions) {
            int startLoc = cutPosition.getForwardCutIndex(interval);
            int endLoc = cutPosition.getReverseCutIndex(interval);

            if (maxInterval != null) {
                // Both cut positions must lie in maxInterval, with wrap-around on circular
                // sequences, or neither marker is drawn.
                if (!maxInterval.containsOnPotentiallyCircularSequence(startLoc + 1, zeroIndexedSequenceLength) || !maxInterval.containsOnPotentiallyCircularSequence(endLoc + 1, zeroIndexedSequenceLength)) {
                    continue;
                }
            }

            // Writes into the reused topPoint instead of allocating a new point for every cut.
            viewer.locations.computePosition(annotation.getSequenceIndex(), startLoc, CanvasPosition.ABOVE_RESIDUES, null, null, true, topPoint);
            //position the triangles above the annotation track
            int top = (isSmallFont ? 4 : 5) + triangleSize / 2;
            int directionArrowAdjustmentY = isSmallFont ? 1 : top - (rowYPositionIsSet ? 3 : 2);

            double topY = rowYPositionIsSet ? rowYPosition - defaultRulerHeight - 1 : topPoint.getY();
            topPoint.setLocation(topPoint.getX() - jointWidth, topY + directionArrowAdjustmentY);

            drawCutMarker(geneiousGraphics, topPoint, darkTriangleColour, lineColour, lightTriangleColour, true, top);

            // At small font sizes the lower marker is drawn only when the complement row is shown.
            if (isSmallFont && !(Boolean) viewer.controls.complement.visible.getValue()) {
                continue;
            }
            CanvasPosition canvasPosition = (Boolean) viewer.controls.complement.visible.getValue() ? CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : CanvasPosition.RESIDUES;

            context.viewer.locations.computePosition(annotation.getSequenceIndex(), endLoc, canvasPosition, null, null, true, bottomPoint);
            double bottomY = rowYPosition == Integer.MIN_VALUE ? bottomPoint.getY() : rowYPosition;
            bottomPoint.setLocation(bottomPoint.getX() - jointWidth, bottomY + defaultRulerHeight - directionArrowAdjustmentY + 1.0);

            // The lower marker of an explicit row gets no thick outline.
            drawCutMarker(geneiousGraphics, bottomPoint, rowYPositionIsSet ? null : darkTriangleColour, lineColour, lightTriangleColour, false, top);
        }

    }

    /**
     * Adds the interval for the painted ranges, then for alignments and transformed linear
     * sequences adds copies shifted by one to three cycle lengths each way, so annotations that
     * wrap around the sequence end also appear at the other side.
     */
    private static void addInterval(int startResidue, int endResidue, AnnotationRenderContext context, int sequenceIndex, List<SequenceViewerCanvasPainter.SequenceRange> residueRanges, SequenceViewerManager viewer, List<SequenceViewerAnnotationRenderingInterval> intervals, boolean isPrimary, SequenceAnnotationWrapper annotation, int annotationIntervalIndex, SequenceAnnotationInterval interval, int rowIndex, boolean isConnector, String displayLabel, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState isBeforeInvalidCodon) {
        addIntervalForRanges(intervals, startResidue, endResidue, context, annotation, annotationIntervalIndex, interval, residueRanges, rowIndex, isPrimary, isConnector, displayLabel, isBeforeInvalidCodon);
        int visibleIntervalLength = 0;

        if (viewer.isAlignment()) {
            if (sequenceIndex >= 0) {
                if (viewer.getDisplayLength() > 0) {
                    // Aligned sequences repeat with the display length only when their trailing
                    // gaps start past it or they are the reference.
                    if (viewer.residues.getSequence(sequenceIndex).getTrailingGapsStartIndex() > viewer.getDisplayLength() || viewer.referenceSequence.isReference(sequenceIndex)) {
                        visibleIntervalLength = viewer.getDisplayLength();
                    }
                }
            }
            if (sequenceIndex == -1) {
                if (viewer.getDisplayLength() > 0) {
                    visibleIntervalLength = viewer.getDisplayLength();
                }
            }
        } else if (viewer.isSequenceTransformed(sequenceIndex)) {
            int seqLength = viewer.residues.getLength(sequenceIndex);
            // A transformed linear sequence repeats only when the interval runs outside 1 to the
            // sequence length.
            if ((interval.getMaximumIndex() > seqLength || interval.getMinimumIndex() <= 0) && !viewer.graphicsTransformer.isCircular()) {
                visibleIntervalLength = seqLength; // check other cycles to see if they are in range.
            }
        }
        final int cycleSeqLength = visibleIntervalLength;
        if (cycleSeqLength > 0) {
            for (int i = -3; i <= 3; i++) {
                if (i == 0) continue; // already added
                // Computed in long so a shifted bound past the int range is skipped instead of
                // wrapping round to the opposite sign.
                long left = interval.getMinimumIndex() + cycleSeqLength * (long) i;
                long right = interval.getMaximumIndex() + cycleSeqLength * (long) i;
                if (left < Integer.MIN_VALUE || right > Integer.MAX_VALUE) {
                    continue;
                }
                SequenceAnnotationInterval copy = new SequenceAnnotationInterval((int) left, (int) right, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());


                addIntervalForRanges(intervals, startResidue, endResidue, context, annotation, annotationIntervalIndex, copy, residueRanges, rowIndex, isPrimary, isConnector, displayLabel, isBeforeInvalidCodon);
            }
        }
    }

    /**
     * Clips one interval to the painted window and adds a rendering interval for it; intervals
     * outside the window add nothing. Circular canvases test three consecutive cycles of the
     * window; linear ones test once, limited to margins or to the non-gap part of aligned
     * sequences.
     */
    private static void addIntervalForRanges(List<SequenceViewerAnnotationRenderingInterval> intervals, int startResidue, int endResidue, AnnotationRenderContext context, SequenceAnnotationWrapper annotation, int annotationIntervalIndex, SequenceAnnotationInterval interval, List<SequenceViewerCanvasPainter.SequenceRange> residueRanges, int rowIndex, boolean isPrimary, boolean isConnector, String displayLabel, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState isBeforeInvalidCodon) {
        SequenceViewerManager viewer = context.viewer;
        int left = interval.getMinimumIndex() - 1;
        int right = interval.getMaximumIndex() - 1;
        int sequenceLength = viewer.residues.getLength(annotation.getSequenceIndex());

        if (viewer.graphicsTransformer.isCircular()) {
            int maxX = Integer.MAX_VALUE;
            int minX = Integer.MIN_VALUE;
            int repeats = 3;
            // Two ranges mean a wrapped circular view: the window runs from the second range's
            // start moved back one length to the first range's end. With length 1000 and ranges 0
            // to 99 and 900 to 999, it is -100 to 99, then 900 to 1099, then 1900 to 2099.
            if (residueRanges.size() > 1) {
                minX = residueRanges.get(1).startIndex - sequenceLength;
                maxX = residueRanges.get(0).endIndex;
            } else {
                SequenceViewerCanvasPainter.SequenceRange bounds = residueRanges.get(0);
                minX = bounds.startIndex;
                maxX = bounds.endIndex;
                // A window covering the whole sequence is unbounded and tested once, so each
                // interval is added a single time.
                if (minX == 0 && maxX == sequenceLength - 1) {
                    minX = Integer.MIN_VALUE;
                    maxX = Integer.MAX_VALUE;
                    repeats = 1;
                }
            }

            for (int range = 0; range < repeats; range++) {
                if (right >= minX && left <= maxX) {
                    // Intervals between bases are not clipped, so their zero-length position is
                    // kept intact.
                    int clippedMaxLeft = interval.isBetweenBases() ? left : Math.max(minX, left);
                    int clippedMaxRight = interval.isBetweenBases() ? right : Math.min(maxX, right);
                    addRenderingInterval(intervals, context, annotation, annotationIntervalIndex, interval, rowIndex, isPrimary, isConnector, viewer, clippedMaxLeft, clippedMaxRight, displayLabel, startResidue, endResidue, isBeforeInvalidCodon);
                }
                minX += sequenceLength;
                maxX += sequenceLength;
            }
        } else {
            int originalStartResidue = startResidue;
            boolean isLeadingGap = false;
            if (annotation.getSequenceIndex() >= 0 && !viewer.referenceSequence.isReference(annotation.getSequenceIndex())) {
                SequenceCharSequence seq = viewer.residues.getSequence(annotation.getSequenceIndex());
                if (!viewer.isAlignment()) {
                    startResidue = Math.max(startResidue, viewer.getLeftMargin());
                    endResidue = Math.min(endResidue, viewer.getRightMargin());
                } else if (viewer.getDisplayLength() <= 0 || seq.getTrailingGapsStartIndex() <= viewer.getDisplayLength()) {
                    if (startResidue < seq.getLeadingGapsLength()) {
                        startResidue = seq.getLeadingGapsLength();
                    }

                    if (endResidue >= seq.getTrailingGapsStartIndex()) {
                        endResidue = seq.getTrailingGapsStartIndex() - 1;
                    }

                }
            }
            // Linear painting supports exactly one residue range; any other count throws.
            if (residueRanges.size() != 1) {
                throw new RuntimeException(" there should be a single clip region");
            }


            SequenceViewerCanvasPainter.SequenceRange regionInfo = residueRanges.get(0);

            int minX = Math.max(regionInfo.startIndex, startResidue);
            int maxX = Math.min(regionInfo.endIndex, endResidue);
            int clippedMaxLeft = Math.max(minX, left);
            int clippedMaxRight = Math.min(maxX, right);
            // A zero-length interval between two residues is dropped when it falls outside the
            // window, and also when painting starts after residue 0 and it sits exactly at the
            // window's left edge.
            if (left == right + 1) {
                if (minX > left || maxX < right) {
                    return;
                }
                if(originalStartResidue>0) {
                    isLeadingGap = minX==left;
                    if (isLeadingGap) {
                        return;
                    }
                }
            } else {
                // Ordinary intervals are dropped when clipping leaves nothing.
                if (clippedMaxRight < clippedMaxLeft) {
                    return;
                }
            }

            addRenderingInterval(intervals, context, annotation, annotationIntervalIndex, interval, rowIndex, isPrimary, isConnector, viewer, clippedMaxLeft, clippedMaxRight, displayLabel, minX, maxX, isBeforeInvalidCodon);

        }
    }

    /**
     * Builds one rendering interval with its greyed, highlighted and selected state and adds it to
     * the list. Highlight and selection are recorded only when the context shows selection.
     * Intervals after an invalid stop codon get their text or image hidden according to their
     * state.
     */
    private static void addRenderingInterval(List<SequenceViewerAnnotationRenderingInterval> intervals, AnnotationRenderContext context, SequenceAnnotationWrapper annotation, int annotationIntervalIndex, SequenceAnnotationInterval interval, int rowIndex, boolean isPrimary, boolean isConnector, SequenceViewerManager viewer, int clippedIntervalFrom, int clippedIntervalTo, String displayLabel, int rangeStart, int rangeEnd, SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState isBeforeInvalidCodon) {
        boolean isGreyed = false;
        boolean isTypeGreyed = !annotation.isSupported() || viewer.annotationsAux.isGreyedOut(annotation, false, false);
        if (isTypeGreyed)
            isGreyed = true;

        boolean isHighlighted = false;
        boolean isSelected = false;
        if (context.showSelection) {
            int seqIndex = annotation.getSequenceIndex();
            AnnotationPosition highlight = viewer.selectionManager.getHighlightedTrack(seqIndex);
            // Highlighted when the highlighted track of the sequence is this annotation or is
            // related to it.
            boolean hasSameAnnotation = annotation.getIdentifier().equals(highlight);
            if (hasSameAnnotation || viewer.selectionManager.isRelated(highlight, annotation.getIdentifier()))
                isHighlighted = true;
            if(annotation.isSelected()) {
                isSelected = true;
            }

        }

        // Connectors never carry extensions; real intervals of an extended annotation get the
        // extension length and first interval.
        int annotationExtensionLength = !isConnector && annotation.hasExtension() ? annotation.getExtension().length() : 0;
        SequenceAnnotationInterval extensionInterval = !isConnector && annotation.hasExtension() ? annotation.getInterval(0) : null;
        SequenceViewerAnnotationRenderingInterval segmentedAnnotationInterval =
                new SequenceViewerAnnotationRenderingInterval(viewer, annotation, annotationIntervalIndex, interval, extensionInterval, annotationExtensionLength, clippedIntervalFrom, clippedIntervalTo, rowIndex, isGreyed, isSelected, isHighlighted, isPrimary, isConnector, displayLabel);

        segmentedAnnotationInterval.invalidStopCodonState = isBeforeInvalidCodon;

        if (isBeforeInvalidCodon == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_TEXT) {
            segmentedAnnotationInterval.setTextVisible(false);
        } else if (isBeforeInvalidCodon == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.AFTER_INVALID_CODON_NO_IMAGE) {
            segmentedAnnotationInterval.setImageVisible(false);
        }
        intervals.add(segmentedAnnotationInterval);
    }

    /**
     * Draws the shape of one interval and, for restriction and CRISPR sites, their cut markers. A
     * non-null baseAnn means a nested fragment on an extension: it gets a fixed height of 5
     * pixels, no text on top and cut markers limited to the extension part.
     */
    private static void drawAnnotationLabel(SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, boolean drawAboveImage, SequenceAnnotationWrapper baseAnn) {
        SequenceAnnotationWrapper annotation = interval.annotation;
        SequenceAnnotationInterval intervalToPaint = interval.interval;
        SequenceViewerManager viewer = context.viewer;
        Color annotationColour = annotationColor(annotation, viewer, interval.typeOverride, interval.isFaded());
        AnnotationPainter annotationPainter = annotation.getRenderStyle();

        int leftMargin = context.bounds.x + viewer.viewportLayout.getLeftMargin();
        boolean drawingPrimaryPriority = baseAnn != null;
        int height = drawingPrimaryPriority ? 5 : viewer.controls.display.annotationHeight.get();
        boolean textOnTop = viewer.controls.annotationText.isTextAbove() && annotation.hasLabel() && !drawingPrimaryPriority;

        // Compact genes are drawn at half height but at least 7 pixels, with text moved off the
        // top: 20 becomes 10 and 10 becomes 7.
        if (AnnotationSupport.isCompactGenes() && "gene".equals(annotation.getType())) {
            if (interval.typeOverride == null || interval.typeOverride.equals(annotation.getType())) {
                height = Math.max(7, height / 2);
                textOnTop = false;
            }
        }

        // Wavy annotations use two thirds of the height but no less than the option's minimum: 12
        // becomes 8.
        if (annotation.isWavy()) {
            height = Math.max((Integer) viewer.controls.display.annotationHeight.option.getMinimum(), height * 2 / 3);


        }
        if (annotation.isWiggle() && annotation.getTrackIndex() != -1) {
            viewer.annotationsManager.getTrack(annotation.getIdentifier());
            // The wiggle scale is read from a hidden qualifier and must parse as a double or the
            // paint throws; the row height is scaled by it.
            double wiggleHeightScale = Double.parseDouble(annotation.getQualifierValue(".hidden_wiggle height scaled"));
            int rowHeight = annotationPainter.computeRowHeight(false, 0, 0.0, 0, null, 0);
            height = (int) Math.round((double) rowHeight * wiggleHeightScale);
        }

        int minExtent = minimumExtentFor(interval, annotation, viewer);


        // Rounded down to even so it splits equally on both sides: 7 becomes 6, widening the image
        // by 3 pixels each side and the height by 6.
        minExtent = (minExtent / 2) * 2; // for symmetry, should be even

        AnnotationPainter.DrawParameters drawParameters = new AnnotationPainter.DrawParameters(
                context.geneiousGraphics, interval.imageLeft - minExtent / 2, interval.imageRight + minExtent / 2, interval.extensionWidth,
                interval.arrowY, interval.truncationDirection, intervalToPaint, viewer.viewportLayout.characterWidth, interval.omittedBefore,
                interval.omittedAfter, annotationColour, interval.selected, interval.highlighted, annotation.isDisabled(), drawAboveImage,
                textOnTop, viewer.viewportLayout.getFontAscent(), viewer.viewportLayout.getRowPadding(),
                viewer.viewportLayout.isLargeFont(), annotation.isDisabled(), interval.isPrimary, viewer.controls.annotationText.isCompact(),
                leftMargin, leftMargin + context.bounds.width, height + minExtent, context.paintParameters.useCachedLayout,
                annotation.hasExtension() ? annotation.getQualifierValue("Extension") : null);


        // Connectors draw only their centre line.
        if (interval.isConnector) {
            annotationPainter.drawCentreLine(drawParameters);
        } else {
            annotationPainter.drawAnnotation(drawParameters);
            // Extension text is written along the arrow only at large font sizes.
            if (interval.extensionWidth > 0 && context.viewer.viewportLayout.isLargeFont()) {
                drawTextAlongInterval(interval, context, annotation, annotation.getExtension());
            }
        }

        if (isRestrictionOrCrispr(interval)) {
            int pixelGapToArrow;
            SequenceAnnotationInterval annotationInterval;
            if (baseAnn != null) {
                // For nested fragments the markers sit on a row offset above the fragment, and
                // only cuts within the extension part, widened by one at its top, are drawn.
                pixelGapToArrow = labelOffsetAbove(baseAnn, viewer, interval, context, interval.arrowY);

                String annotationExtension = baseAnn.getExtension();

                if (annotationExtension == null) {
                    annotationInterval = null;
                } else {
                    SequenceAnnotationInterval inv = trimInterval(baseAnn.getIntervalOrExtension(0), annotationExtension.length());
                    annotationInterval = new SequenceAnnotationInterval(inv.getMinimumIndex(), inv.getMaximumIndex()+1, inv.getDirection());
                }

            } else {
                pixelGapToArrow = Integer.MIN_VALUE;
                annotationInterval = null;
            }

            boolean isCRISPR = annotation.getType().equals("CRISPR");
            Color textColor = isCRISPR ? SequenceViewerCanvasPainter.textColor : drawParameters.getLineColor();
            // Nested fragments get no thick outline; CRISPR sites use the highlight or background
            // colour, and other sites the outline colour of the annotation.
            Color outlineColor = baseAnn != null ? null : (isCRISPR ? (interval.highlighted ? SequenceViewerCanvasPainter.highlightColor : SequenceViewerCanvasPainter.backgroundColor) : drawParameters.getOutlineColor());

            drawCutSites(context, annotation, intervalToPaint, annotationInterval, outlineColor, textColor, annotationColour, minExtent, pixelGapToArrow);
        }
    }

    /**
     * Draws the star for an invalid stop codon inside the interval's image. It skips images
     * narrower than twice the star size and stars outside the image, and keeps the star at least
     * one star size from either end.
     */
    private static void drawStarMarker(GeneiousGraphics2D geneiousGraphics, SequenceViewerManager viewer, SequenceAnnotationWrapper proteinAnnotation, int proteinStartSequenceIndex, SequenceViewerAnnotationRenderingInterval interval) {
        float starAnnotationWidth = starSize(viewer);

        // With a 10-point ruler font the star size is 7, so images narrower than 14 pixels get no
        // star.
        if (interval.imageRight - interval.imageLeft < starAnnotationWidth * 2) {
            return; // too short to fit the star
        }

        // The codon position is ungapped, so it is converted to a gapped index unless the viewer
        // shows ungapped coordinates.
        if (!viewer.controls.preferences.isUngappedCoordinates()) {
            proteinStartSequenceIndex = viewer.residues.toGappedIndex(proteinAnnotation.getSequenceIndex(), proteinStartSequenceIndex);
        }

        Point2D annotationPositionCentreAA = viewer.locations.getPosition(proteinAnnotation.getSequenceIndex(), proteinStartSequenceIndex, SequenceViewerLocations.CanvasPosition.ANNOTATION, proteinAnnotation.getIdentifier(), null);

        int x = (int) annotationPositionCentreAA.getX();
        int y = (int) annotationPositionCentreAA.getY() - 1;

        if (x < interval.imageLeft || x > interval.imageRight) {
            return;
        }

        int starSize = (int) starAnnotationWidth;
        // Clamped to keep the star inside the image: an image from 100 to 200 with the star at 195
        // moves it to 193.
        if (x > interval.imageRight - starSize) {
            x = interval.imageRight - starSize;
        } else if (x < interval.imageLeft + starSize) {
            x = interval.imageLeft + starSize;
        }

        Font temp = geneiousGraphics.getFont();
        geneiousGraphics.setFont(viewer.viewportLayout.getRulerFont().deriveFont(starFontSize(viewer)));
        geneiousGraphics.setColor(Color.black);

        geneiousGraphics.drawStringCentred("∗", x, y);

        // The caller's font is restored, but the colour is left black.
        geneiousGraphics.setFont(temp);
    }

    private static int starSize(SequenceViewerManager viewer) {
        // Half the star font size, truncated: a 15-point star gives 7.
        return (int) (starFontSize(viewer) / 2);
    }

    private static float starFontSize(SequenceViewerManager viewer) {
        return (float) (viewer.viewportLayout.getRulerFont().getSize() * 1.5);
    }

    /**
     * Offsets the given row position by half the arrow height of keyAnnotation plus some spacing,
     * upwards or downwards depending on whether the interval is primary.
     */
    private static int labelOffsetAbove(SequenceAnnotationWrapper keyAnnotation, SequenceViewerManager viewer, SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, int rowPosition) {
        return computeLabelOffset(keyAnnotation, viewer, interval, context, rowPosition, true);
    }

    /**
     * Same offset as labelOffsetAbove plus 5 pixels, with the sign turned the other way for
     * primary and secondary intervals.
     */
    private static int labelOffsetBelow(SequenceAnnotationWrapper keyAnnotation, SequenceViewerManager viewer, SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, int rowPosition) {
        return computeLabelOffset(keyAnnotation, viewer, interval, context, rowPosition, false);
    }

    /**
     * Adds 5 to the arrow height, halves and rounds it, then adds 2. A row height of 20 gives 25,
     * 13 and 15: above, primary intervals add 15 and secondary ones subtract it; below the amount
     * is 20, subtracted for primary and added for secondary.
     */
    private static int computeLabelOffset(SequenceAnnotationWrapper keyAnnotation, SequenceViewerManager viewer, SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, int rowPosition, boolean isOffsetAbove) {
        boolean textOnTop = viewer.controls.annotationText.getTextLocation().isInside();
        double arrowHeight = keyAnnotation.getRenderStyle().computeRowHeight(textOnTop, viewer.viewportLayout.getFontAscent(), viewer.viewportLayout.characterWidth, viewer.viewportLayout.getRowPadding(), keyAnnotation.getInterval(0), viewer.controls.display.annotationHeight.get());
        arrowHeight += 5;
        int number = (int) Math.round(arrowHeight / 2.0);
        number += 2;
        if (!isOffsetAbove) {
            number += 5;
            if (interval.isPrimary) {
                number *= -1;
            }
        } else {
            if (!interval.isPrimary) {
                number *= -1;
            }
        }
        rowPosition = rowPosition + number;
        return rowPosition;
    }

    /**
     * Returns the selection extent for the selected annotation or one sharing its group, and the
     * translation extent for annotations being translated, taking the larger when both apply;
     * otherwise 0.
     */
    private static int minimumExtentFor(SequenceViewerAnnotationRenderingInterval interval, SequenceAnnotationWrapper keyAnnotation, SequenceViewerManager viewer) {
        int minimumExtent = 0;
        boolean sameGroup = interval.selected || sharesGroupWithSelection(keyAnnotation, viewer);
        if (sameGroup) {
            minimumExtent = viewer.selectionManager.getSelectionExtent();
        }
        int translationExtent = viewer.selectionManager.getTranslationExtent();

        if (translationExtent > 0) {
            if (viewer.annotationsManager.translationState != null
                    && viewer.annotationsManager.translationState.getTranslatedIdentifiers().contains(keyAnnotation.getIdentifier())) {
                minimumExtent = Math.max(minimumExtent, translationExtent);
            }
        }

        return minimumExtent;
    }

    /**
     * Annotations without a group id never share a group.
     */
    private static boolean sharesGroupWithSelection(SequenceAnnotationWrapper annotation, SequenceViewerManager viewer) {
        String id = annotation.getGroupId();
        if (id != null) {
            SequenceAnnotationWrapper selectedAnnotation = viewer.selectionManager.getSelectedAnnotation();
            if (selectedAnnotation != null && id.equals(selectedAnnotation.getGroupId())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Shortest distance between two positions on a loop of the given period, trying one wrap each
     * way: 5 and 95 on a period of 100 are 10 apart.
     */
    private static int circularDistance(int i, int j, int period) {
        return Math.min(Math.abs(i - j),
                Math.min(Math.abs(i + period - j), Math.abs(i - period - j)));
    }

    /**
     * True when j lies in min to max directly or shifted one period either way: with min 90, max
     * 110 and period 100, j = 5 touches through 105.
     */
    private static boolean rangeTouches(int min, int max, int j, int period) {
        boolean touches = false;
        touches |= (j >= min && j <= max);
        touches |= (j + period >= min && j + period <= max);
        touches |= (j - period >= min && j - period <= max);
        return touches;
    }

    /**
     * Works out the image span, label area and label text of one interval. With estimateOnly it
     * stores nothing and only reports whether the label would fit inside; otherwise it stores
     * image bounds and label placement on the interval. A non-null baseAnn marks a nested
     * fragment, which uses the 9-point font, narrower gaps and offsets below its parent. Returns
     * true only when the full label fits inside.
     */
    private static boolean placeLabel(SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, List<Rectangle> existingRects, SequenceAnnotationWrapper baseAnn, boolean estimateOnly) {
        SequenceAnnotationWrapper annotation = interval.annotation;
        int intervalFrom = interval.from;
        int intervalTo = interval.to;
        int sequenceIndex = annotation.getSequenceIndex();
        AnnotationPosition annotationIdentifier = annotation.getIdentifier();
        SequenceAnnotationInterval intervalToPaint = interval.interval;


        SequenceViewerManager viewer = context.viewer;
        GeneiousGraphics2D geneiousGraphics = context.geneiousGraphics;

        if (estimateOnly) {
            // When the interval covers under 3 pixels of characters the estimate gives up at once:
            // 4 characters at 0.5 pixels wide is 2.0.
            int numberOfCharactersToShow = Math.max(1, intervalTo - intervalFrom);
            if (numberOfCharactersToShow * viewer.viewportLayout.averageCharWidth < 3.0) {
                return false;
            }
        }

        Point2D connectedLeftPos, connectedRightPos;

        int sequenceLength = viewer.residues.getLength(sequenceIndex);
        SequenceViewerGraphicsTransformer transformer = viewer.graphicsTransformer;
        CanvasPosition annotationCanvasPositionType = CanvasPosition.ANNOTATION;
        // On circular canvases an interval reaching into the next cycle is limited to one full
        // sequence length.
        if (transformer.isCircular() && intervalTo >= CircularCoordinates.nextCycleStart(intervalFrom, sequenceLength)) {
            intervalTo = intervalFrom + sequenceLength - 1;
        }

        // Both positions land in shared scratch points, so they stay valid only until the next
        // position lookup into the same point.
        connectedLeftPos = viewer.locations.getPosition(sequenceIndex, intervalFrom, annotationCanvasPositionType, annotationIdentifier, scratchPointA);
        connectedRightPos = viewer.locations.getPosition(sequenceIndex, intervalTo, annotationCanvasPositionType, annotationIdentifier, scratchPointB);

        // Half a character for ordinary intervals and half the 9-point ascent for nested
        // fragments; it sets how far the image reaches past the outer residue centres.
        double radius = baseAnn == null ? (viewer.viewportLayout.characterWidth / 2.0) : viewer.viewportLayout.getAscentForSize(9)/2 ;
        int minimumWidth = interval.isConnector ? 1 : 2;
        if (intervalTo < viewer.residues.getLength(sequenceIndex) - 1) {

            Point2D next1Pos = viewer.locations.getPosition(sequenceIndex, intervalTo + 1, annotationCanvasPositionType, annotationIdentifier, scratchPointC);
            //Narrow by 1 so adjacent annotations don't touch
            if (viewer.viewportLayout.averageCharWidth > 2 && next1Pos.getY() == connectedRightPos.getY() && next1Pos.getX() >= connectedRightPos.getX() && Math.round(next1Pos.getX() - radius) == Math.round(connectedRightPos.getX() + radius)) {
                if (connectedRightPos.getX() > connectedLeftPos.getX()) {
                    if (Math.round(connectedLeftPos.getX() - radius) + minimumWidth < Math.round(connectedRightPos.getX() + radius))
                        connectedRightPos.setLocation(connectedRightPos.getX() - 1, connectedRightPos.getY());
                }

            }
        }

        // A zero-length interval between residues is placed at the boundary after the right
        // position, with both ends at the same point.
        boolean isPoint = (intervalFrom == intervalTo + 1);
        if (isPoint) {
            connectedLeftPos = new Point2D.Double(connectedRightPos.getX() + radius, connectedRightPos.getY());
            connectedRightPos = connectedLeftPos;
        }

        // Flags that the arrowhead end of the interval falls inside this clipped piece; nested
        // fragments never draw arrowheads.
        boolean leftTruncated = (intervalToPaint.getMinimumIndex() - 1 == intervalFrom) && (intervalToPaint.getDirection().isDirectedLeft()) && (baseAnn == null);// means arrowhead might be drawn
        boolean rightTruncated = (intervalToPaint.getMaximumIndex() - 1 == intervalTo) && (intervalToPaint.getDirection().isDirectedRight()) && (baseAnn == null);// means arrowhead might be drawn
        // omittedBefore and omittedAfter mark with 1 or -1 that part of the interval lies beyond
        // the clipped piece and which way it continues; a truncated interval end sets them from
        // the direction and removes the arrowhead there.
        int omittedBefore = 0;
        if (intervalToPaint.getTo() - 1 < intervalFrom) {
            omittedBefore = -1;
        }
        if (intervalToPaint.getFrom() - 1 < intervalFrom) {
            omittedBefore = 1;
        }
        if (intervalToPaint.isTruncatedAtMinimumIndex()) {
            omittedBefore = (intervalToPaint.getDirection().isDirectedLeft() ? -1 : 1);

            leftTruncated = false;
        }
        int omittedAfter = 0;
        if (intervalToPaint.getTo() - 1 > intervalTo) {
            omittedAfter = 1;
        }
        if (intervalToPaint.getFrom() - 1 > intervalTo) {
            omittedAfter = -1;
        }

        if (intervalToPaint.isTruncatedAtMaximumIndex()) {

            omittedAfter = (intervalToPaint.getDirection().isDirectedLeft() ? -1 : 1);
            rightTruncated = false;
        }

        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(leftTruncated, rightTruncated);
        // The image spans from the left edge of the first residue to the right edge of the last:
        // centres at 100 and 140 with radius 5 give 95 to 145.
        int imageX = (int) Math.round(connectedLeftPos.getX() - radius);
        int imageX2 = (int) Math.round(connectedRightPos.getX() + radius);
        int restrictionSiteWidth = 0;
        boolean truncatedAtStart = false;
        // Measures in pixels the part of the image covered by the extension, the tail end of the
        // interval. When the whole piece lies in the extension, its full width counts and
        // truncatedAtStart is set.
        if (interval.extensionLength > 0) {
            SequenceAnnotationInterval truncated = trimInterval(intervalToPaint, interval.extensionLength);
            if ((!intervalToPaint.getDirection().isDirectedRight() || intervalFrom <= truncated.getMaximumIndex() - 1) && (!intervalToPaint.getDirection().isDirectedLeft() || intervalTo >= truncated.getMinimumIndex() - 1)) {
                if (intervalFrom >= truncated.getMinimumIndex() - 1 && intervalTo <= truncated.getMaximumIndex() - 1) {
                    truncatedAtStart = true;
                    restrictionSiteWidth = imageX2 - imageX + 1;
                } else {
                    if (intervalToPaint.getDirection().isDirectedRight()) {
                        Point2D truncPoint2D = viewer.locations.getPosition(sequenceIndex, truncated.getMaximumIndex() - 1, annotationCanvasPositionType, annotationIdentifier, scratchPointD);
                        restrictionSiteWidth = (int) (truncPoint2D.getX() + radius - imageX) + 1;
                    } else {
                        Point2D truncPoint2D = viewer.locations.getPosition(sequenceIndex, truncated.getMinimumIndex() - 1, annotationCanvasPositionType, annotationIdentifier, scratchPointD);
                        restrictionSiteWidth = (int) (imageX2 - (truncPoint2D.getX() - radius)) + 1;
                    }
                }
            }
        }
        assert (restrictionSiteWidth >= 0) : "Extension width is negative, send this document to Robin";

        if (intervalFrom == intervalTo && !interval.isConnector) {// draw point annotations

            // Single-residue annotations are cut to the floored character width by trimming
            // alternately from each side: 95 to 105 with a width of 7 becomes 97 to 104.
            int length = (int) Math.floor(viewer.viewportLayout.characterWidth);
            if (length < minimumWidth) {
                length = minimumWidth;
            }

            while (imageX2 - imageX > length) {// make sure lengths are equal
                imageX++;
                if (imageX2 - imageX > length) {
                    imageX2--;
                }
            }
            minimumWidth = length;
        }

        // Too-narrow images first grow by one pixel toward the arrowhead.
        if (imageX2 - imageX < minimumWidth) {
            if (intervalToPaint.getDirection().isDirectedRight()) {
                imageX2++;
            } else if (intervalToPaint.getDirection().isDirectedLeft()) {
                imageX--;
            }
        }

        // Then they grow alternately on both sides, starting on the arrowhead side, until they
        // reach the minimum width.
        while (imageX2 - imageX < minimumWidth) {
            if (intervalToPaint.getDirection().isDirectedRight()) {
                imageX2++;
                if (imageX2 - imageX < minimumWidth) {
                    imageX--;
                }
            } else {
                imageX--;

                if (imageX2 - imageX < minimumWidth) {
                    imageX2++;
                }
            }
        }

        // Recomputed because widening may have changed an image that is entirely extension.
        if (truncatedAtStart) {
            restrictionSiteWidth = imageX2 - imageX + 1;
        }
        int imageY = (int) Math.round(connectedLeftPos.getY());
        // Nested fragment labels sit below their parent's arrow.
        if (baseAnn != null) imageY = labelOffsetBelow(baseAnn, viewer, interval, context, imageY);

        int textHeight = annotation.getRenderStyle().computeRowHeight(false, viewer.viewportLayout.getFontAscent(), viewer.viewportLayout.characterWidth, viewer.viewportLayout.getRowPadding(), intervalToPaint, baseAnn == null ? viewer.controls.display.annotationHeight.get() : 5);


        int topTextY = imageY - textHeight / 2;
        int bottomTextY = imageY + textHeight / 2;

        // On transformed canvases an image starting more than 25 pixels before the visible start
        // of the row, and reaching past it, is pulled to start 25 pixels before it; only when
        // there is exactly one existing rectangle with positive x and the visible start is
        // positive.
        if(transformer.isTransformed()) {
            SequenceViewerGeneiousGraphicsImplementation contiguousGeneiousGraphics = (SequenceViewerGeneiousGraphicsImplementation) geneiousGraphics;
            int top = contiguousGeneiousGraphics.getMinX(bottomTextY, bottomTextY);
            int enforcedTop = truncatedAtStart || restrictionSiteWidth <= 0 || !intervalToPaint.getDirection().isDirectedRight() ? imageX : imageX + restrictionSiteWidth;
            int enforcedBottom = truncatedAtStart || restrictionSiteWidth <= 0 || !intervalToPaint.getDirection().isDirectedLeft() ? imageX2 : imageX2 - restrictionSiteWidth + 1;

            if(enforcedTop < top - 25 && enforcedBottom > top && existingRects.size() < 2 && existingRects.get(0).x > 0 && top > 0) {
                imageX = top - 25;
            }
        }


        // The label may use the image except the extension, which lies on the low side for
        // rightward intervals and the high side for leftward ones.
        int labelAvailableWidthMin = imageX;
        int labelAvailableWidthMax = imageX2;
        if (restrictionSiteWidth > 0) {
            if (intervalToPaint.getDirection().isDirectedRight()) {
                labelAvailableWidthMin += restrictionSiteWidth;
            } else {
                labelAvailableWidthMax -= restrictionSiteWidth;
            }
        }

        //Define arrow in coordinates for collision
        int collisionY = imageY;

        // Centred styles collide on their centre; others on their top edge when primary and bottom
        // edge otherwise.
        if (!annotation.getRenderStyle().drawsCentred()) {
            collisionY = interval.isPrimary ? topTextY : bottomTextY;
        }

        // Both values are x limits of the visible part of the row at the collision height, which
        // the later checks use for the label.
        int yMin = transformer.getMinVisibleX(collisionY, collisionY, context.bounds);
        int yMax = transformer.getMaxVisibleX(collisionY, collisionY, context.bounds);

        int rowWidth = viewer.viewportLayout.getCanvasWidth();

        boolean fitsInRow = interval.isTextVisible();
        if (restrictionSiteWidth > 0) {
            if (truncatedAtStart) {
                fitsInRow = false;
            }
        }
        // On circular canvases the visible range is tried shifted by -1, 0 and 1 row widths and
        // the shift overlapping the label area most is used; if no shift meets the image, the
        // label does not fit. An image at 990 to 1010 on a 1000-pixel row with visible range 0 to
        // 50 matches with shift 1.
        if (transformer.isCircular()) {
            if (yMin != Integer.MIN_VALUE && yMax != Integer.MAX_VALUE) {
                int maxOverlap = 0;
                int maxIntervalShift = -2;
                for (int intervalShift = -1; intervalShift <= 1; intervalShift++) {
                    int previousOffset = intervalShift * rowWidth;
                    int shiftedMinX = yMin + previousOffset;
                    int shiftedMaxX = yMax + previousOffset;
                    if (imageX <= shiftedMaxX && imageX2 >= shiftedMinX) { // overlap
                        int overlapMin = Math.max(shiftedMinX, labelAvailableWidthMin);
                        int overlapMax = Math.min(shiftedMaxX, labelAvailableWidthMax);
                        int overlap = overlapMax - overlapMin;
                        if (overlap > maxOverlap) {
                            maxOverlap = overlap;
                            maxIntervalShift = intervalShift;
                        }
                    }
                }
                if (maxIntervalShift > -2) {
                    yMin += maxIntervalShift * rowWidth;
                    yMax += maxIntervalShift * rowWidth;
                } else {
                    fitsInRow = false;
                }
            }
        } else {
            // On linear canvases with a left margin the visible range moves right by the margin,
            // keeping 5 pixels clear at its left and losing 1 at its right.
            int leftMargin = viewer.viewportLayout.getLeftMargin();
            if (leftMargin > 0) {
                yMin = yMin + leftMargin + 5;
                yMax = yMax + leftMargin - 1;
            }
        }

        if (labelAvailableWidthMax < yMin || labelAvailableWidthMin > yMax) {
            fitsInRow = false;
        }
        // Narrow label areas collapse to their midpoint and wider ones are inset 10 pixels each
        // side, while the collision bounds keep 3 pixels beyond the area: 100 to 110 gives 105 and
        // bounds 97 to 113, 100 to 200 gives 110 to 190.
        int tentativeY1Min = Math.max(yMin, labelAvailableWidthMin);
        int tentativeY1Max = Math.min(yMax, labelAvailableWidthMax);

        int boundsMargin = 3;
        int boundsMin = tentativeY1Min - boundsMargin;
        int boundsMax = tentativeY1Max + boundsMargin;
        if ((tentativeY1Max - tentativeY1Min) < 20) {
            tentativeY1Min += (tentativeY1Max - tentativeY1Min) / 2;
            tentativeY1Max = tentativeY1Min;
        } else {
            int extraLabelWidth = 10;
            tentativeY1Min = tentativeY1Min + extraLabelWidth;
            tentativeY1Max = tentativeY1Max - extraLabelWidth;
        }

        if (!estimateOnly) {
            AnnotationRenderStyle.LabelBounds boundingBox = new AnnotationRenderStyle.LabelBounds(tentativeY1Min, tentativeY1Max, boundsMin, boundsMax, collisionY);
            interval.setImageBounds(imageX, imageX2, restrictionSiteWidth, imageY, direction, omittedBefore, omittedAfter, boundingBox);
        }

        // With an extension, an image made only of extension gets no label; otherwise placement
        // continues on the base interval with the image shrunk past the extension.
        if (annotation.hasExtension()) {
            if (imageX2 - imageX == restrictionSiteWidth) { // only the extension is visible
                return false;
            }
            intervalToPaint = interval.baseInterval;
            intervalFrom = Math.max(intervalFrom, intervalToPaint.getMinimumIndex() - 1);
            intervalTo = Math.min(intervalTo, intervalToPaint.getMaximumIndex() - 1);

            if (intervalToPaint.getDirection().isDirectedRight()) {
                imageX += restrictionSiteWidth;
            } else {
                imageX2 -= restrictionSiteWidth;
            }
        }

        AnnotationTextLocation textLocation = viewer.controls.annotationText.getTextLocation();
        if (textLocation == AnnotationTextLocation.NONE) {
            return false;
        }

        // Unsupported annotations never get outside labels: outside-only gives no label, and
        // inside-or-outside is limited to inside.
        if (!annotation.isSupported() && baseAnn == null) {
            if (textLocation == AnnotationTextLocation.OUTSIDE)
                return false;
            if (textLocation == AnnotationTextLocation.INSIDE_OR_OUTSIDE)
                textLocation = AnnotationTextLocation.INSIDE;
        }

        // Label text is the name, type and chosen qualifiers; restriction and CRISPR sites can add
        // their cut positions and a trailing "*" when they are greyed out for cut sites.
        String displayLabel = qualifierText(viewer, annotation, viewer.annotationsManager.getAnnotationType(annotation.getType()));
        if (isRestrictionOrCrispr(interval) && (Boolean) viewer.controls.restrictionSites.showCutPositions.getValue() && baseAnn == null) {
            displayLabel += cutSiteSuffix(viewer, annotation, intervalToPaint);
            if(viewer.annotationsAux.isGreyedOut(annotation, true, true)) {
                displayLabel += "*";
            }
        }
        if (fitsInRow && annotation.hasLabel() && displayLabel.length() > 0) {
            // The text may run across the whole base interval, not just the clipped piece, so it
            // can be centred on the full annotation.
            int leftTextClipPosition = intervalToPaint.getMinimumIndex() - 1; // 0-indexed
            int rightTextClipPosition = intervalToPaint.getMaximumIndex() - 1; // 0-indexed
            boolean truncatedAtLeft = intervalToPaint.isTruncatedAtMinimumIndex();
            boolean truncatedAtRight = intervalToPaint.isTruncatedAtMaximumIndex();
            // On circular canvases the text span is limited to one full sequence length.
            if (transformer.isCircular() && rightTextClipPosition >= leftTextClipPosition + sequenceLength) {
                rightTextClipPosition = leftTextClipPosition + sequenceLength - 1;
            }
            // On linear canvases text stays within the non-gap part of the sequence: with 10
            // leading gaps the left limit is at least 11.
            if (!viewer.graphicsTransformer.isCircular() && annotation.getSequenceIndex() >= 0) {
                SequenceCharSequence sequence = viewer.residues.getSequence(annotation.getSequenceIndex());
                if (leftTextClipPosition < sequence.getLeadingGapsLength() + 1) {
                    leftTextClipPosition = sequence.getLeadingGapsLength() + 1;
                }
                if (rightTextClipPosition > sequence.getTrailingGapsStartIndex()) {
                    rightTextClipPosition = sequence.getTrailingGapsStartIndex();
                }
            }

            // In wrap mode text stays on the wrapped line of the piece's start, and the truncation
            // flags mark the cut. With 60 characters per line a start of 130 limits text to 120 to
            // 179.
            if (viewer.controls.preferences.wrap.get()) {
                int rowStartResidue = intervalFrom - (intervalFrom % viewer.viewportLayout.charactersPerLine);
                int rowEndResidue = rowStartResidue + viewer.viewportLayout.charactersPerLine - 1;

                if (leftTextClipPosition < rowStartResidue) {
                    leftTextClipPosition = rowStartResidue;
                    truncatedAtLeft = true;
                }
                if (rightTextClipPosition > rowEndResidue) {
                    rightTextClipPosition = rowEndResidue;
                    truncatedAtRight = true;
                }
            }

            // Gaps keep text off the ends, doubled on the arrowhead side for primers: with a
            // gutter of 4, a rightward primer gets 4 on the left and 12 on the right.
            int textGap = baseAnn == null ? viewer.viewportLayout.getGutterWidth() : 3;
            int arrowGap = annotation.isPrimer() ? textGap * 2 : textGap; // primers get lots of space
            int textBlankSpaceOnLeftOfAnnotation = textGap + (intervalToPaint.getDirection().isDirectedLeft() ? arrowGap : 0);
            int textBlankSpaceOnRightOfAnnotation = textGap + (intervalToPaint.getDirection().isDirectedRight() ? arrowGap : 0);

            connectedLeftPos = viewer.locations.getPosition(sequenceIndex, leftTextClipPosition, annotationCanvasPositionType, annotationIdentifier, scratchPointA);
            // The free area takes the wider of image and text span and reaches one pixel beyond it
            // on each side.
            int unallocatedXLocationLef = Math.min(imageX, (int) Math.round(connectedLeftPos.getX() - radius)) - 1;

            connectedRightPos = viewer.locations.getPosition(sequenceIndex, rightTextClipPosition, annotationCanvasPositionType, annotationIdentifier, scratchPointB);
            int unallocatedXLocationRight = Math.max(imageX2, (int) Math.round(connectedRightPos.getX() + radius)) + 1;

            // A zero-length interval gets a free area at least 4 pixels wide, grown alternately to
            // the left and right.
            if (isPoint) {

                unallocatedXLocationLef = (int) Math.round(connectedRightPos.getX());
                unallocatedXLocationRight = (int) Math.round(connectedLeftPos.getX());

                while (unallocatedXLocationRight < unallocatedXLocationLef + 4) {//make sure width is at least 4
                    unallocatedXLocationLef -= 1;

                    if (unallocatedXLocationRight < unallocatedXLocationLef + 4) {
                        unallocatedXLocationRight += 1;
                    }
                }
            }

            // Tiny labels can use the minimum margin: a one-character label on a point or single
            // residue, or a label of up to 3 characters exactly as long as the interval, such as
            // "M" over one residue or "Met" over three, but never for a piece before an invalid
            // stop codon.
            int halfLength = 1;
            boolean hasMinimumLength = (isPoint || (intervalToPaint.getLength() == halfLength))
                    && (displayLabel.length() == 1) &&
                    (interval.invalidStopCodonState != SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON);
            if (displayLabel.length() <= 3 && intervalToPaint.getLength() == displayLabel.length()
                    && interval.invalidStopCodonState != SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON
            ) {
                hasMinimumLength = true;
            }
            boolean rightTextFitsBorders = unallocatedXLocationLef >= yMin - 2 && unallocatedXLocationRight <= yMax;
            // The minimum margin of 1 pixel applies only at zoom level 1 or more and when the free
            // area lies within the visible range.
            boolean useMinimumMargin = hasMinimumLength && viewer.zoom.level >= 1.0 && rightTextFitsBorders;
            if (useMinimumMargin)
                textBlankSpaceOnLeftOfAnnotation = textBlankSpaceOnRightOfAnnotation = 1;

            // Saved before the later adjustments so the spacing step can tell whether the free
            // area was pulled in.
            int innerLeft = unallocatedXLocationLef + textBlankSpaceOnLeftOfAnnotation;
            int innerRight = unallocatedXLocationRight - textBlankSpaceOnRightOfAnnotation;

            // Pieces ending before an invalid stop codon keep 1.5 character widths free on the
            // side where the star sits.
            if (interval.invalidStopCodonState == SequenceViewerAnnotationRenderingInterval.InvalidStopCodonState.BEFORE_INVALID_CODON) {
                int adjust = (int) (1.5 * viewer.viewportLayout.characterWidth);//leave room for the star
                if (interval.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                    textBlankSpaceOnLeftOfAnnotation += adjust;
                } else {
                    textBlankSpaceOnRightOfAnnotation += adjust;
                }
            }
            int leftGap = textBlankSpaceOnLeftOfAnnotation;
            int rightGap = textBlankSpaceOnRightOfAnnotation;

            Font font = baseAnn == null ? viewer.viewportLayout.getRulerFont() : SequenceViewerLayout.createFont(AnnotationRenderContext.SMALL_FONT_SIZE);

            double minTextX;
            // Untransformed canvases limit text to between baselineY and one pixel past the right
            // of the bounds plus the left margin, reducing the right gap to 3 when it is clamped.
            if (!transformer.isTransformed()) {
                minTextX = context.baselineY;
                double maxTextX = context.bounds.getMaxX() + 1.0 + viewer.viewportLayout.getLeftMargin();
                if (unallocatedXLocationRight > maxTextX) {
                    unallocatedXLocationRight = (int) Math.ceil(maxTextX);
                    textBlankSpaceOnRightOfAnnotation = 3;
                }
            } else {
                int drawingWidth = TextMetrics.getStringWidth(displayLabel, font, context.graphics);
                int textStartX;

                if (context.centreLabels) {
                    minTextX = yMin;
                    // Centres text in the free area and keeps it within the visible range: a free
                    // area of 100 to 200 with text 40 wide and a left gap of 4 starts at (300 -
                    // 40) / 2 - 4 = 126.
                    textStartX = ((unallocatedXLocationLef + unallocatedXLocationRight - drawingWidth) / 2) - textBlankSpaceOnLeftOfAnnotation;

                    int maxTextStartX = yMax - drawingWidth - textBlankSpaceOnLeftOfAnnotation - textBlankSpaceOnRightOfAnnotation;
                    if (textStartX > maxTextStartX) {
                        textStartX = maxTextStartX;
                    }
                    if (textStartX < yMin)
                        textStartX = yMin;
                } else {

                    // Decide whether this label should go at the start position or half a row further
                    int labelStartX = context.baselineY;
                    int labelAltX = labelStartX + rowWidth / 2;
                    boolean labelBelow = false;
                    // Find minimum distance between left and right end of text
                    int distance = Math.min(circularDistance(unallocatedXLocationLef, labelStartX, rowWidth), circularDistance(unallocatedXLocationRight, labelStartX, rowWidth));
                    int distance2 = Math.min(circularDistance(unallocatedXLocationLef, labelAltX, rowWidth), circularDistance(unallocatedXLocationRight, labelAltX, rowWidth));
                    if (distance2 < distance) {
                        labelBelow = true;
                    }
                    boolean collidesWithTopAnnotation = rangeTouches(unallocatedXLocationLef, unallocatedXLocationRight, labelAltX, rowWidth);
                    boolean collidesWithBottomAnnotation = rangeTouches(unallocatedXLocationLef, unallocatedXLocationRight, labelStartX, rowWidth);

                    if (collidesWithBottomAnnotation && collidesWithTopAnnotation) {
                        labelBelow = !labelBelow;
                    } else if (collidesWithTopAnnotation) {
                        labelBelow = true;
                    } else if (collidesWithBottomAnnotation) {
                        labelBelow = false;
                    }

                    SequenceViewerGeneiousGraphicsImplementation contiguousGeneiousGraphics = (SequenceViewerGeneiousGraphicsImplementation) geneiousGraphics;
                    minTextX = contiguousGeneiousGraphics.getMinX(topTextY, bottomTextY);
                    int maxVisibleX = contiguousGeneiousGraphics.getMaxX(topTextY, bottomTextY);
                    if (minTextX > 0.0 || maxVisibleX < rowWidth) {
                        labelBelow = false;
                    }

                    int labelCentre = labelBelow ? labelAltX : labelStartX;
                    // Moves the anchor by a whole row width so it lies within half a row of the
                    // free area's midpoint.
                    int midPoint = (unallocatedXLocationLef + unallocatedXLocationRight) / 2;
                    if (labelCentre < (midPoint - (rowWidth / 2))) {
                        labelCentre += rowWidth;
                    }
                    if (labelCentre > (midPoint + (rowWidth / 2))) {
                        labelCentre -= rowWidth;
                    }

                    if (!labelBelow) {
                        if (minTextX < labelCentre - rowWidth / 2) {
                            minTextX += (double) rowWidth;
                        }
                        if (minTextX > labelCentre + rowWidth / 2) {
                            minTextX -= (double) rowWidth;
                        }
                    }

                    // Spare width beyond the text and gaps is trimmed from both sides, at most 10
                    // pixels each: 8 spare pixels take 4 from each side and 30 take 10.
                    int slop = unallocatedXLocationRight - unallocatedXLocationLef - drawingWidth - textBlankSpaceOnLeftOfAnnotation - textBlankSpaceOnRightOfAnnotation - 1;
                    if (slop > 0) {
                        int maxOffset = 10;
                        if (slop < maxOffset * 2) {
                            unallocatedXLocationLef += slop / 2;
                            unallocatedXLocationRight -= slop / 2;
                        } else {
                            unallocatedXLocationLef += maxOffset;
                            unallocatedXLocationRight -= maxOffset;
                        }
                    }
                    textStartX = labelCentre - drawingWidth / 2;
                }

                // Text start is clamped so text with both gaps stays in the free area, preferring
                // the left bound when the area is too small.
                if (textStartX > unallocatedXLocationRight - drawingWidth - textBlankSpaceOnLeftOfAnnotation - textBlankSpaceOnRightOfAnnotation) {
                    textStartX = unallocatedXLocationRight - drawingWidth - textBlankSpaceOnLeftOfAnnotation - textBlankSpaceOnRightOfAnnotation;
                }
                if (textStartX < unallocatedXLocationLef) {
                    textStartX = unallocatedXLocationLef;
                }

                unallocatedXLocationLef = textStartX;
                if (unallocatedXLocationRight > yMax)
                    unallocatedXLocationRight = yMax;

            }


            // Text never starts before minTextX; when clamped, the left gap becomes 3.
            if (unallocatedXLocationLef < minTextX) {
                unallocatedXLocationLef = (int) minTextX;
                textBlankSpaceOnLeftOfAnnotation = 3;
            }


            // On untransformed canvases, top-level labels pulled in from a side or cut by wrapping
            // get extra spacing on that side.
            int defaultSpacing = ArrowAnnotationRenderer.getTotalSpacing();
            int extraSpacing = defaultSpacing + 8;

            boolean alternateProcessing = viewer.graphicsTransformer.isTransformed();
            boolean primerGeneration = baseAnn == null;
            if (!alternateProcessing && primerGeneration) {
                if (unallocatedXLocationLef > innerLeft || truncatedAtLeft) {
                    textBlankSpaceOnLeftOfAnnotation += extraSpacing;
                }
                if (unallocatedXLocationRight < innerRight || truncatedAtRight) {
                    textBlankSpaceOnRightOfAnnotation += extraSpacing;
                }
            }

            // Width left for text after both gaps.
            int ulen = (unallocatedXLocationRight - unallocatedXLocationLef) - (textBlankSpaceOnLeftOfAnnotation) - textBlankSpaceOnRightOfAnnotation;

            boolean usePaddedMargin = baseAnn != null || (annotation.getRenderStyle().hasText() && interval.typeOverride == null);
            // A padded label that must be inside is dropped when no more than one pixel is left;
            // other cases go on.
            if (ulen > 1 || textLocation != AnnotationTextLocation.INSIDE || !usePaddedMargin) {

                int intervalY = imageY;

                // Labels over 1000 characters are cut to their first 997 plus "...", exactly 1000
                // in all.
                if (displayLabel.length() > 1000) {
                    displayLabel = displayLabel.substring(0, 997) + "...";
                }

                // Nested labels, and padded inside labels without the minimum margin, are
                // truncated to the usable width; all others keep the full text.
                String fittedLabel = baseAnn != null || (!useMinimumMargin && textLocation.isInside() && usePaddedMargin) ? TextMetrics.truncateToWidth(displayLabel, font, ulen, 1, context.graphics) : displayLabel;
                String shownLabel = fittedLabel;

                // A padded label fits inside when text must be inside, or when inside-if-fits
                // holds and no truncation was needed. Labels that do not fit, and every nested
                // label, keep the full text for outside drawing.
                boolean fitsLabel1 = usePaddedMargin && (textLocation == AnnotationTextLocation.INSIDE ||
                        (textLocation.isInsideIfFits() && shownLabel.equals(displayLabel)));
                if (!fitsLabel1 || baseAnn != null) {
                    shownLabel = displayLabel;
                }

                int textY;
                // Top-level text sits at the font baseline offset from the interval's y; nested
                // text sits 5.5 pixels above the arrow for primary intervals and below it by 5.5
                // plus ascent minus descent for others. An ascent of 9 and descent of 2 give 12.
                if (baseAnn == null) {
                    textY = intervalY + viewer.viewportLayout.getBaselineOffset(font);
                } else {
                    double arrowLabelSpacing = 2.5 + 3.0;
                    double labelOffset;
                    if (interval.isPrimary) {
                        labelOffset = arrowLabelSpacing * -1.0;
                    } else {
                        FontMetrics fontMetrics = context.graphics.getFontMetrics(font);
                        labelOffset = arrowLabelSpacing + (fontMetrics.getAscent() - fontMetrics.getDescent());
                    }
                    textY = intervalY + (int) labelOffset;
                }

                if (fitsLabel1 && baseAnn == null) {
                    int fontSize = viewer.controls.display.fontSize.get();
                    // On transformed canvases inside text is raised one pixel for font sizes 9,
                    // 11, 12 and 14 or more.
                    if (alternateProcessing && (fontSize == 9 || fontSize == 11 || fontSize == 12 || fontSize >= 14)) {
                        textY--;
                    }
                }

                int shownWidth = (int) Math.round(TextMetrics.getTextBounds(shownLabel, font, context.graphics).width);

                double fittedWidth = TextMetrics.getTextBounds(fittedLabel, font, context.graphics).width;
                double startPos = unallocatedXLocationLef + textBlankSpaceOnLeftOfAnnotation;

                // Tiny labels are centred in the free area and moved 3 pixels toward the tail of
                // the arrow, away from the arrowhead.
                if (hasMinimumLength) {

                    startPos = unallocatedXLocationLef + (unallocatedXLocationRight - unallocatedXLocationLef - fittedWidth - 2.0) / 2.0 + viewer.controls.display.getCentringOffset(shownLabel, geneiousGraphics.getRealGraphics().getFontRenderContext());

                    if (interval.interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                        startPos -= 3;
                    } else if (interval.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        startPos += 3;
                    }
                } else if (!alternateProcessing) {
                    // Otherwise on untransformed canvases text is centred between the saved inner
                    // bounds and their gaps: inner bounds 100 and 200 with gaps 4 and text 40 wide
                    // give 130, clamped so the text still ends before the right gap.
                    int centredX = (int) Math.round(innerLeft + leftGap + (innerRight - rightGap - (innerLeft + leftGap) - fittedWidth) / 2.0);
                    if (centredX > unallocatedXLocationRight - textBlankSpaceOnRightOfAnnotation - fittedWidth) {
                        startPos = unallocatedXLocationRight - textBlankSpaceOnRightOfAnnotation - fittedWidth;
                    } else if (centredX > startPos) {
                        startPos = centredX;
                    }
                }
                if (!estimateOnly) {
                    interval.setLabel(!fitsLabel1, startPos, textY, shownLabel, fittedLabel, shownWidth);
                }

                // True only when the label fits inside and is shown unchanged.
                return fitsLabel1 && shownLabel.equals(displayLabel);
            }
        }
        return false;
    }


    /**
     * Light grey used for unsupported and greyed-out annotations.
     */
    public static final Color DEFAULT_COLOR = new Color(230, 230, 230);
    private static final int ROW_SPACING = 3;

    public static int getTextLineOffset() {
        return AnnotationRenderContext.TEXT_LINE_OFFSET;
    }


    /**
     * Keeps only length residues at the tail end of the interval: the low end for rightward
     * intervals, the high end for leftward ones. A rightward interval of 100 to 130 with length 8
     * gives 100 to 107. A direction pointing neither way trims nothing.
     */
    private static SequenceAnnotationInterval trimInterval(SequenceAnnotationInterval interval, int length) {
        int offset = interval.getLength() - length;
        SequenceAnnotationInterval truncated = new SequenceAnnotationInterval(interval.getMinimumIndex() + (interval.getDirection().isDirectedLeft() ? offset : 0), interval.getMaximumIndex() - (interval.getDirection().isDirectedRight() ? offset : 0), interval.getDirection());
        assert (truncated.getLength() == length);
        return truncated;

    }

    /**
     * Lists cut positions as " (a; b)" with numbers comma-formatted, for example " (1,203;
     * 1,207)", or " (unknown cut sites)" when the annotation has none.
     */
    private static String cutSiteSuffix(SequenceViewerManager viewer, SequenceAnnotationWrapper annotation, SequenceAnnotationInterval interval) {

        String qualifierValueThis = "";
        List<CutPosition> annotationPositions = annotation.getCutPositions();
        String semicolon = "; ";
        qualifierValueThis = qualifierValueThis + " (";

        Iterator<CutPosition> iterator = annotationPositions.iterator();
        if (iterator.hasNext()) {
            qualifierValueThis = qualifierValueThis + StringUtilities.commaFormat(cutSiteLocation(viewer, annotation.getSequenceIndex(), interval, iterator.next()));
            for (; iterator.hasNext(); ) {
                qualifierValueThis = qualifierValueThis + semicolon + StringUtilities.commaFormat(cutSiteLocation(viewer, annotation.getSequenceIndex(), interval, iterator.next()));
            }
        } else {
            qualifierValueThis = qualifierValueThis + "unknown cut sites";
        }


        qualifierValueThis = qualifierValueThis + ")";
        return qualifierValueThis;
    }

    /**
     * On transformed sequences positions outside 1 to the length are moved back by one length:
     * 1005 on a sequence of 1000 becomes 5, and 0 becomes 1000.
     */
    private static int cutSiteLocation(SequenceViewerManager viewer, int originalIndex, SequenceAnnotationInterval interval, CutPosition position) {
        int location = cutSitePosition(interval, position);
        if (viewer.isSequenceTransformed(originalIndex)) {
            int sequenceLength = viewer.residues.getLength(originalIndex);
            if (location > sequenceLength) {
                location -= sequenceLength;
            }
            if (location < 1) {
                location += sequenceLength;
            }
        }
        return location;
    }

    /**
     * Forward intervals count the forward offset from their start, reverse ones count back by the
     * reverse offset plus one: from 50 with an offset of 4 gives 54; a reverse interval from 80
     * with an offset of 4 gives 77.
     */
    private static int cutSitePosition(SequenceAnnotationInterval interval, CutPosition position) {
        if (interval.getFrom() <= interval.getTo()) {
            return interval.getFrom() + position.forwardOffset;
        } else {
            return interval.getFrom() - position.reverseOffset + 1;
        }
    }

    /**
     * Label text in the order name, type display name, then each qualifier value, joined with ";
     * "; the editing history qualifier is described instead of read.
     */
    private static String qualifierText(SequenceViewerManager viewer, SequenceAnnotationWrapper annotation, AnnotationType annotationType) {

        List<String> strings = new ArrayList<String>();
        if (annotationType.isShowName()) strings.add(annotation.getName());
        if (annotationType.isShowType()) strings.add(annotationType.displayName);
        List<String> qualifierNames = qualifierNames(viewer, annotationType, annotation);
        for (String qualifierName : qualifierNames) {
            String value;
            if (annotation.hasEditingHistory() && "Editing History".equals(qualifierName)) {
                value = AnnotationTooltips.describeEdit(viewer, annotation, true);
            } else {
                value = annotation.getQualifierValue(qualifierName);
            }
            strings.add(value);
        }
        return StringUtilities.join("; ", strings);
    }

    /**
     * Real-time annotations also list qualifiers their generator asks for, when not yet listed and
     * not empty. The type's list is copied before adding, so the type itself is left unchanged.
     */
    private static List<String> qualifierNames(SequenceViewerManager viewer, AnnotationType annotationType, SequenceAnnotationWrapper annotation) {
        List<String> qualifierNames = annotationType.getQualifierNames();
        // For real-time annotations, also show the non-empty qualifiers the generator wants shown after the name
        String generatorId = annotation.getGeneratorId();
        if (generatorId != null) {
            SequenceAnnotationGenerator generator = viewer.annotationsHelper.getGenerator(generatorId);
            List<String> additionalQualifiers = generator.getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(viewer.annotationsHelper.getGeneratorOptions(generator));
            if (!additionalQualifiers.isEmpty()) {
                qualifierNames = new ArrayList<String>(qualifierNames);
                for (String additionalQualifier : additionalQualifiers) {
                    if (!qualifierNames.contains(additionalQualifier)) {
                        if (!annotation.getQualifierValue(additionalQualifier).isEmpty()) {
                            qualifierNames.add(additionalQualifier);
                        }
                    }
                }
            }
        }
        return qualifierNames;
    }

    /**
     * Colours are changed only when the background is not plain and some tracks are highlighted;
     * then near-white colours, all channels over 200, are darkened until one channel drops to 200
     * or below: 230, 230, 230 becomes 161, 161, 161.
     */
    public static Color adjustForBackground(SequenceViewerManager viewer, Color color) {
        if (viewer.annotationsManager.isPlainBackground() || viewer.annotationsManager.getHighlightedTracks().isEmpty()) {
            return color;
        }

        while (color.getRed() > 200 && color.getBlue() > 200 && color.getGreen() > 200) {
            color = color.darker();
        }
        return color;
    }

    /**
     * Darkens by the larger of 30 and a sixth of the brightest channel, and returns the result
     * opaque: 240, 120, 60 darkens by 40.
     */
    public static Color darkenForOutline(Color lightColor) {
        int diff = Math.max(30, lightColor.getRed() / 6);
        diff = Math.max(diff, lightColor.getGreen() / 6);
        diff = Math.max(diff, lightColor.getBlue() / 6);
        Color color = ColorInterpolator.adjustBrightness(lightColor, -diff);
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
    }

    /**
     * Reused for positions to avoid allocating points while painting; each holds a value only
     * until the next lookup written into it.
     */
    private static Point2D.Double scratchPointA = new Point2D.Double();
    private static Point2D.Double scratchPointB = new Point2D.Double();
    private static Point2D.Double scratchPointC = new Point2D.Double();
    private static Point2D.Double scratchPointD = new Point2D.Double();
    private static Point2D.Double scratchPointE = new Point2D.Double();


    /**
     * The three parts of a paint pass, drawn in this order by renderRange.
     */
    enum DrawWhat {
        TextInsideImage,
        Lines,
        TextOutsideImage
    }

    /**
     * Draws one part of an interval's label. Outside labels get a leader from the annotation to
     * the label, a background box and tinted text; inside labels get their text in a contrasting
     * colour. Intervals without a label draw nothing.
     */
    private static void drawLabelPart(SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, DrawWhat drawWhat) {

        SequenceAnnotationWrapper annotation = interval.annotation;
        SequenceViewerSelectionController selectionManager = context.viewer.selectionManager;
        boolean hasAnnotationLabel = interval.hasLabel;
        boolean isFaded = false;
        if (!hasAnnotationLabel)
            return;

        if (interval.labelOutside) {//labels drawn outside the annotation
            if (drawWhat == DrawWhat.TextInsideImage) return;

            Color annotationColour = annotationColor(interval.annotation, context.viewer, null, interval.isFaded());
            // On transformed canvases with a selection, outside labels fade unless the annotation
            // is selected or meets a selected region of its sequence; with 10 or more regions the
            // check is skipped and the label stays faded.
            if (selectionManager.hasSelection() && (context.viewer.graphicsTransformer.isTransformed())) {
                // fade labels of annotations that don't intersect the selection
                isFaded = true;
                if (annotation.isSelected()) {
                    isFaded = false;
                }
                List<SelectedRegion> selectedRegions = selectionManager.getSelection().getRegions();
                if (selectedRegions.size() < 10) {
                    for (SelectedRegion selectedRegion : selectedRegions) {
                        if (selectedRegion.getSequenceIndices().contains(annotation.getSequenceIndex())) {
                            SequenceAnnotationInterval input = new SequenceAnnotationInterval(selectedRegion.getInterval());

                            int sequenceLength = context.viewer.residues.getCircularLength(annotation.getSequenceIndex());
                            int intervalCount = annotation.getNumberOfIntervals();
                            for (int i = 0; i < intervalCount; i++) {
                                SequenceAnnotationInterval interval1 = annotation.getInterval(i);
                                // Whole-sequence annotations are faded by this test.
                                if (annotation.isWholeSequence()) {
                                    isFaded = true;
                                } else if (sequenceLength >= 0) {
                                    if (interval1.intersectsWithInCircularSequence(input, sequenceLength)) {
                                        isFaded = false;
                                    }
                                } else {
                                    if (interval1.intersectsWith(input)) {
                                        isFaded = false;
                                    }
                                }
                            }

                        }

                    }
                }
            }


            Graphics2D graphics = context.graphics;
            Color darkAnnotationVersion = annotationColour.darker();
            graphics.setColor(darkAnnotationVersion);
            int top = interval.labelPosition.y;
            int substitutedAnnotationRendering = interval.labelPosition.x;
            // The leader starts at the collision y, moved 2 pixels toward the arrow for styles not
            // drawn centred.
            int annotationX = interval.labelBounds.collisionY;
            if (!annotation.getRenderStyle().drawsCentred()) {
                annotationX += interval.isPrimary ? -2 : 2;
            }

            Point startAnnotationPaintPoint = new Point(interval.labelPosition.anchorX, annotationX);
            Point startPosRelativeToActiveWindow = context.viewer.graphicsTransformer.transform(startAnnotationPaintPoint);


            // A 3-pixel line in the background colour is drawn first, so the 1-pixel leader drawn
            // over it stands out from what lies beneath.
            if (drawWhat == DrawWhat.Lines) {
                //Outline the line in the background colour first
                graphics.setStroke(new BasicStroke(3.0F));
                graphics.setColor(UI.ThemeInvertedColor.THEMED_WHITE);
                graphics.drawLine(startPosRelativeToActiveWindow.x, startPosRelativeToActiveWindow.y, interval.labelPosition.lineEndX, interval.labelPosition.lineEndY);

                graphics.setStroke(new BasicStroke(1.0F));
            }

            Font oldFont = null;
            boolean hasHighlightedAnnotation = interval.highlighted || interval.selected || annotation.isHovered();
            if (hasHighlightedAnnotation) {
                graphics.setStroke(new BasicStroke(2.0F));
            }

            Color adjustedColor;
            if (context.maxLuminosity <= 0)
                adjustedColor = GuiUtilities.isDarkThemedUI() ? Color.gray : Color.black;
            else
                adjustedColor = ColorUtilities.adjustColorToBeWithinLuminosityRange((GuiUtilities.isDarkThemedUI() ? annotationColour.brighter() : annotationColour.darker()), context.minLuminosity, context.maxLuminosity);
            // Greyed annotations use the secondary text colour; faded or disabled ones use the
            // faded colour.
            if (interval.greyed) {//unsupported
                adjustedColor = UI.General.getTextSecondaryColor();
            } else if (isFaded) {
                adjustedColor = ColorInterpolator.fade(adjustedColor);
            } else if (annotation.isDisabled()) {
                adjustedColor = ColorInterpolator.fade(adjustedColor);
            }

            if (drawWhat == DrawWhat.Lines) {
                graphics.setColor(adjustedColor);
                graphics.drawLine(startPosRelativeToActiveWindow.x, startPosRelativeToActiveWindow.y, interval.labelPosition.lineEndX, interval.labelPosition.lineEndY);
            } else {


                // The box behind outside text matches what is behind it: on untransformed
                // canvases, the panel or plain background above the viewport, plain below it, and
                // the residue background colour inside. An annotation's own label background
                // always wins.
                Color newColor = UI.ThemeInvertedColor.THEMED_WHITE;
                SequenceViewerManager viewer = context.viewer;
                if (!(viewer.graphicsTransformer.isTransformed())) {

                    if (top < viewer.viewportLayout.getCenteringOffset()) {
                        if (viewer.getSequenceCount() > 1) {
                            newColor = SequenceCanvasColors.panelBackground;
                        } else {
                            newColor = UI.ThemeInvertedColor.THEMED_WHITE;
                        }
                    } else if (top > viewer.viewportLayout.getCenteringOffset() + viewer.graphicsTransformer.getHeight()) {
                        newColor = UI.ThemeInvertedColor.THEMED_WHITE;
                    } else {
                        Color viewportBgColour = context.viewer.painterController.colorScheme.getBackgroundColor(context.paintParameters.colourScheme,
                                interval.annotation.getSequenceIndex(), interval.from, context.paintParameters.colourMode);
                        newColor = viewportBgColour;
                    }
                }
                if (annotation.getLabelBackground() != null) {
                    newColor = annotation.getLabelBackground();//User specified
                }
                graphics.setColor(newColor);

                int height = (int) Math.ceil(context.fontScale);
                String labelText = interval.getLabelText();
                int substitutedAnnotationRenderingText = TextMetrics.getStringWidth(labelText, graphics.getFont(), graphics);


                // Bold text is wider, so it moves left by half the extra width when the leader
                // ends under the label, or by all of it when the leader ends to the right, but
                // never past the left of the bounds.
                if (hasHighlightedAnnotation) {
                    oldFont = graphics.getFont();
                    graphics.setFont(viewer.viewportLayout.getBoldFont());
                    double originalStringWidth = TextMetrics.preciseStringWidth(labelText, oldFont, graphics);
                    double newStringWidth = TextMetrics.preciseStringWidth(labelText, graphics.getFont(), graphics);
                    int stringWidthDifference = (int) (newStringWidth - originalStringWidth);
                    //The bold label is wider, so shift it left depending on where the line ends
                    if (interval.labelPosition.lineEndX >= substitutedAnnotationRendering && interval.labelPosition.lineEndX <= substitutedAnnotationRendering + interval.labelWidth) {
                        substitutedAnnotationRendering -= stringWidthDifference / 2;
                    } else if (interval.labelPosition.lineEndX > substitutedAnnotationRendering) {
                        substitutedAnnotationRendering -= stringWidthDifference;
                    }
                    if (substitutedAnnotationRendering < context.bounds.getMinX()) {
                        substitutedAnnotationRendering = (int) context.bounds.getMinX();
                    }
                    substitutedAnnotationRenderingText = (int) newStringWidth;
                }
                // The box starts one pixel left of the text, is 3 pixels wider than it and is
                // centred vertically on the label y.
                graphics.fillRect(substitutedAnnotationRendering - 1, top - height / 2, substitutedAnnotationRenderingText + 3, height);

                graphics.setColor(adjustedColor);

                TextMetrics.drawString(graphics, labelText, substitutedAnnotationRendering, (int) (top + TextMetrics.getBaselineOffset(graphics, graphics.getFont())));

            }
            graphics.setStroke(new BasicStroke(1.0F));

            if (oldFont != null) {
                graphics.setFont(oldFont);
            }

        } else if (context.viewer.controls.annotationText.getTextLocation().isInside() && annotation.getRenderStyle().hasText()) {
            if (drawWhat != DrawWhat.TextInsideImage) return;
            if (interval.displayedLabel.length() > 0) {
                Color textColour = annotationColor(interval.annotation, context.viewer, interval.typeOverride, interval.isFaded());
                // Text is given a colour that contrasts with the annotation colour, then faded or
                // greyed when needed.
                textColour = ColorContrast.getContrastingColor(textColour);
                if (isFaded)
                    textColour = ColorInterpolator.fade(textColour);
                if (interval.greyed) {
                    textColour = new Color(170, 170, 170);
                }
                GeneiousGraphics2D geneiousGraphics = context.geneiousGraphics;
                geneiousGraphics.setColor(textColour);
                // On flat graphics single characters are filled as glyph shapes, moved a fraction
                // of a pixel depending on the vector text setting, so they sit centred in the box.
                if (interval.displayedLabel.length() == 1 && geneiousGraphics.getGraphicsIfFlat() != null) {
                    // single characters are filled as glyph shapes
                    boolean vectorTextOffHalfAPixel = context.paintParameters.vectorTextOffset;

                    List<Shape> vectorTextCharacters = (List<Shape>) (List) TextMetrics.getGlyphShapes(geneiousGraphics.getRealGraphics().getFontRenderContext(), geneiousGraphics.getFont(), interval.displayedLabel.charAt(0));
                    Iterator<Shape> iterator = vectorTextCharacters.iterator();
                    while (iterator.hasNext()) {
                        Shape characterTextPolygon = iterator.next();
                        AffineTransform oldAf = geneiousGraphics.getGraphicsIfFlat().getTransform();
                        double x = interval.textX;
                        double baseY = interval.textY - (int) TextMetrics.getBaselineOffset(geneiousGraphics.getRealGraphics(), geneiousGraphics.getFont());
                        double y;
                        if (vectorTextOffHalfAPixel) {
                            y = baseY - .5;
                            x -= .25;
                        } else {
                            y = baseY - .25;
                        }
                        geneiousGraphics.getGraphicsIfFlat().translate(x, y);
                        geneiousGraphics.getGraphicsIfFlat().fill(characterTextPolygon);
                        geneiousGraphics.getGraphicsIfFlat().setTransform(oldAf);
                    }
                } else {
                    AffineTransform oldAf = null;
                    // Longer text is moved by a quarter and a half pixel for vector output and the
                    // transform restored afterwards.
                    if (context.paintParameters.vectorTextOffset && geneiousGraphics.getGraphicsIfFlat() != null) {
                        oldAf = geneiousGraphics.getRealGraphics().getTransform();
                        geneiousGraphics.getRealGraphics().translate(-.25, -.5);
                    }
                    geneiousGraphics.drawString(interval.displayedLabel, (int) interval.textX, (int) interval.textY);
                    if (oldAf != null) {
                        geneiousGraphics.getRealGraphics().setTransform(oldAf);
                    }
                }
            }
        }
    }

    /**
     * Writes the extension sequence along the arrow, one character centred on each residue,
     * reversed for leftward intervals. Only the characters inside the clipped piece are drawn, in
     * a font at most 2 points below the viewport size. The plain graphics font is restored at the
     * end.
     */
    private static void drawTextAlongInterval(SequenceViewerAnnotationRenderingInterval interval, AnnotationRenderContext context, SequenceAnnotationWrapper annotation, String text) {
        SequenceViewerManager viewer = context.viewer;
        SequenceViewerLayout viewportLayout = viewer.viewportLayout;
        int sequenceLength = viewer.residues.getLength(annotation.getSequenceIndex());

        Graphics2D graphics = context.graphics;

        Font oldFont = graphics.getFont();
        int antiAliasSize = 2;
        int size = Math.min(viewportLayout.fontSize - antiAliasSize, viewportLayout.getRulerFont().getSize());
        Font textFont = viewportLayout.getFontForSize(size);
        viewer.controls.display.annotationHeight.get().intValue();

        int arrowCenter = interval.arrowY;
        int yAdjustment = 5 * (interval.isPrimary ? -1 : 1);
        // Text sits 5 pixels above the arrow for primary intervals and below for others, plus half
        // the line spacing of the text font.
        int textCenterY = arrowCenter + yAdjustment + (int) Math.round(viewportLayout.getLineSpacingForSize(textFont.getSize()) / 2.0);

        GeneiousGraphics2D geneiousGraphics = context.geneiousGraphics;
        geneiousGraphics.setFont(textFont);
        geneiousGraphics.setColor(UI.ThemeInvertedColor.THEMED_BLACK);

        SequenceAnnotationInterval displayInterval = trimInterval(interval.interval, interval.extensionLength);

        String judiciousText;
        if (interval.interval.getDirection().isDirectedRight()) {
            judiciousText = text;
        } else {
            StringBuilder buffer = new StringBuilder(text);
            judiciousText = buffer.reverse().toString();
        }
        // only the part of the text within the painted range
        String visibleText = judiciousText.substring(Math.max(displayInterval.getMinimumIndex(), interval.from + 1) - displayInterval.getMinimumIndex(), Math.min(displayInterval.getMaximumIndex(), interval.to + 1) - displayInterval.getMinimumIndex() + 1);
        int residueIndex = Math.max(displayInterval.getMinimumIndex() - 1, interval.from);
        Color textColor = new Color(74, 74, 74);
        for (int innerIndex = 0; innerIndex < visibleText.length(); innerIndex++) {
            String characterString = visibleText.substring(innerIndex, innerIndex + 1);

            // On transformed canvases residues past the sequence end wrap back to its start.
            if (residueIndex >= sequenceLength && context.viewer.graphicsTransformer.isTransformed()) {
                residueIndex -= sequenceLength;
            }

            TextMetrics.TextBounds characterSize = TextMetrics.getTextBounds(characterString, textFont, context.graphics);
            double linePos = viewer.locations.getResiduePositionInto(annotation.getSequenceIndex(), residueIndex++, scratchPointE).getX() - characterSize.width / 2.0;

            geneiousGraphics.setColor(textColor);
            geneiousGraphics.drawString(characterString, (int) linePos, textCenterY);
        }

        graphics.setFont(oldFont);

    }


    /**
     * Chooses an annotation's colour: grey for unsupported or greyed annotations; otherwise the
     * track's colour provider, a wiggle colour, a colour from the annotation's qualifiers, or the
     * type colour, in that order. Reverse primer bind sites use their own type colour. Faded
     * colours are faded once on dark themes and twice on light ones.
     */
    public static Color annotationColor(SequenceAnnotationWrapper annotation, SequenceViewerManager viewer, String type, boolean faded) {

        if (!annotation.isSupported() || viewer.annotationsAux.isGreyedOut(annotation, false, false)) {
            return DEFAULT_COLOR;
        }
        Color typeColor;
        if ("primer_bind".equalsIgnoreCase(annotation.getType()) &&
                annotation.getNumberOfIntervals() > 0 && annotation.getInterval(0).getDirection().isDirectedLeft()) {
            typeColor = viewer.annotationsManager.getTypeColor(type != null ? type : "primer_bind_reverse");
        } else {
            typeColor = viewer.annotationsManager.getTypeColor(type != null ? type : annotation.getType());
        }
        if (annotation.hasTrack()) {
            SequenceViewerAnnotationTrack annotationTrack = viewer.annotationsManager.getTrack(annotation.getIdentifier());

            if (annotationTrack.getColorProvider() != null) {
                Color translatorColor = annotationTrack.getColorProvider().getColor(annotation, typeColor);
                if (translatorColor != null) {
                    return adjustForBackground(viewer, translatorColor);
                }
            } else if (annotation.isWiggle()) {
                // The wiggle colour is an integer RGB value stored as a track property.
                return new Color(Integer.parseInt(annotationTrack.getProperty(".hidden_wiggle colour")));
            }
        }
        Color annotationColor = AnnotationColorEditor.getAnnotationColorFromQualifiers(annotation);
        if (annotationColor == null) {
            annotationColor = typeColor;
        }
        if (faded) {
            annotationColor = (ColorInterpolator.fade(annotationColor));
            if (!GuiUtilities.isDarkThemedUI())
                annotationColor = ColorInterpolator.fade(annotationColor);

        }
        return adjustForBackground(viewer, annotationColor);

    }


    /**
     * Draws the annotations carried on an extension sequence as fragments inside the extension
     * part of the arrow, each with its shape and, when shown in full, a small label. Transformed
     * sequences repeat this for the previous and next cycle. Fragments overlapping one already
     * drawn are skipped.
     */
    private static void drawNestedAnnotations(SequenceViewerAnnotationRenderingInterval annotation, AnnotationRenderContext context, List<Rectangle> existingRects) {
        SequenceAnnotationWrapper keyAnnotation = annotation.annotation;
        List<SequenceAnnotation> nestedAnnotations = extractNestedAnnotations(annotation);
        if (nestedAnnotations.isEmpty()) return;

        // Need to repeat when sequence is transformed (i.e. -1, 0 and 1)
        for (int i = -1; i <= 1; i++) {
            if (!context.viewer.isSequenceTransformed(keyAnnotation.getSequenceIndex()) && i != 0) {
                continue;
            }
            int renderFrom = annotation.from;
            int renderTo = annotation.to;
            if (annotation.interval.getDirection().isDirectedRight()) {
                // Rightward arrows carry the extension before their base part, so fragments stop
                // just before it: a base start of 120 limits them to 0-based 118.
                if (annotation.baseInterval.getMinimumIndex() + i * context.viewer.residues.getLength(keyAnnotation.getSequenceIndex()) - 2 < renderTo)
                    renderTo = annotation.baseInterval.getMinimumIndex() + i * context.viewer.residues.getLength(keyAnnotation.getSequenceIndex()) - 2;
            } else {
                if (annotation.baseInterval.getMaximumIndex() + i * context.viewer.residues.getLength(keyAnnotation.getSequenceIndex()) > renderFrom)
                    renderFrom = annotation.baseInterval.getMaximumIndex() + i * context.viewer.residues.getLength(keyAnnotation.getSequenceIndex());
            }

            List<SequenceAnnotationInterval> rendered = new LinkedList<SequenceAnnotationInterval>();
            SequenceViewerManager viewer = context.viewer;
            for (SequenceAnnotation annotationFragment : nestedAnnotations) {
                if (annotationFragment.getNumberOfIntervals() != 1) continue;
                int annotationFrom = annotationFragment.getInterval().getMinimumIndex() - 1; // 0-indexed
                int annotationTo = annotationFrom + annotationFragment.getInterval().getLength() - 1; // 0-indexed
                int actualFrom = Math.max(annotationFrom, renderFrom);
                int actualTo = Math.min(annotationTo, renderTo);

                if (actualFrom > actualTo) continue;

                if (rendered.stream().anyMatch(x -> x.intersectsWith(annotationFragment.getInterval()))) continue;
                rendered.add(annotationFragment.getInterval());

                // Each fragment is wrapped with the parent's track, document, sequence and
                // generator so it is drawn and coloured like an annotation of that sequence.
                SequenceAnnotationWrapper fragmentWrapper = new SequenceAnnotationWrapper(annotationFragment, keyAnnotation.getTrackIndex(), keyAnnotation.getDocumentId(), keyAnnotation.getSequenceIndex(), keyAnnotation.getGeneratorId(), viewer.annotationsManager.getAnnotationType(annotationFragment.getType()));
                SequenceViewerAnnotationRenderingInterval fragmentInterval = new SequenceViewerAnnotationRenderingInterval(viewer, fragmentWrapper, 0, annotationFragment.getInterval(), annotationFragment.getInterval(), 0, actualFrom, actualTo, annotation.rowIndex, annotation.greyed, false, false, annotation.isPrimary, false, null);

                // Placed with the parent as baseAnn so it uses the small font and sits below the
                // parent.
                placeLabel(fragmentInterval, context, existingRects, keyAnnotation, false);

                if(fragmentInterval.isImageVisible()) {
                    drawAnnotationLabel(fragmentInterval, context, false, keyAnnotation);
                }

                // Labels use a darkened type colour, or themed black when sub-label colouring is
                // off, kept within the theme's luminosity range.
                Color fragColor = context.colourSubLabels ? context.viewer.annotationsManager.getTypeColor(annotationFragment.getType()).darker() : UI.ThemeInvertedColor.THEMED_BLACK;
                fragColor = ColorUtilities.adjustColorToBeWithinLuminosityRange(fragColor, context.minLuminosity, context.maxLuminosity);
                if (fragmentInterval.hasLabel && fragmentInterval.label.equals(fragmentInterval.displayedLabel)) {
                    drawNestedLabel(fragmentInterval.label, context, (int) Math.round(fragmentInterval.textX), (int) fragmentInterval.textY, fragColor);
                }
            }
        }
    }

    /*
     * Extracts the annotations on the extension sequence of the annotation, shifted to the interval's position
     */
    private static List<SequenceAnnotation> extractNestedAnnotations(SequenceViewerAnnotationRenderingInterval interval) {

        SequenceAnnotationWrapper annotation = interval.annotation;

        // Leftward annotations read their extension reverse-complemented so fragments line up with
        // the drawn direction.
        DefaultNucleotideSequence inner = ExtensionSequences.getExtensionSequence(annotation.getSequenceAnnotation());
        if (inner == null || inner.getSequenceAnnotations().isEmpty()) return Collections.emptyList();
        if (annotation.getDirection().isDirectedLeft()) {
            inner = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(inner);
        }
        // The trimmed interval has the length of the extension sequence
        SequenceAnnotationInterval truncated = trimInterval(interval.interval, inner.getSequenceLength());

        int startOfInteresting = truncated.getMinimumIndex() - 1; // 0-indexed
        List<SequenceAnnotation> extensionAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation extAnnotation : inner.getSequenceAnnotations()) {
            // Multi-interval fragments and types hidden by default are left out.
            if (extAnnotation.getNumberOfIntervals() != 1) continue;
            // Check visibility
            AnnotationTypeDefault defaultType = AnnotationTypeDefault.forTypeString(extAnnotation.getType());
            if (defaultType != null && !defaultType.defaultVisible) {
                continue;
            }
            extAnnotation = new SequenceAnnotation(extAnnotation, startOfInteresting);
            extensionAnnotations.add(extAnnotation);
        }
        return extensionAnnotations;
    }

    /**
     * Always uses the 9-point small font and leaves it and the colour set on the graphics.
     */
    private static void drawNestedLabel(String text, AnnotationRenderContext context, int x, int y, Color color) {
        GeneiousGraphics2D geneiousGraphics = context.geneiousGraphics;
        Font textFont = SequenceViewerLayout.createFont(AnnotationRenderContext.SMALL_FONT_SIZE);

        geneiousGraphics.setColor(color);
        geneiousGraphics.setFont(textFont);
        geneiousGraphics.drawString(text, x, y);
    }

}
