/*
 * Lays out and paints the annotation shapes, connector bars and labels for one reference row of
 * the sequence viewer. layoutAnnotations splits the visible span into code pages, or one wide
 * range, and hands each to layoutRange. layoutRange builds IntervalLayout objects for every
 * visible group above and then below the row, through layoutAnnotationIntervals,
 * addIntervalLabels, addLabelForInterval and addLabel, and gives each one pixel geometry and
 * inside text in positionLabel. On the final pass it merges and places the labels that sit outside
 * the shapes and, in non-detailed mode, caches their shapes in the caller's map; other passes
 * reuse that cache. It then paints hidden, ordinary, restriction-site, front and frontmost layers
 * in that order, each as shapes, then lines, then outside text. Three static point buffers are
 * shared by every call of positionLabel.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutSite;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.SequenceLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;
import com.nordedex.plugins.sequenceviewer.rendering.GraphicsPainter;
import com.nordedex.plugins.sequenceviewer.rendering.HighlightColors;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasSpans;
import com.nordedex.plugins.sequenceviewer.rendering.RegionRenderer;
import com.nordedex.plugins.sequenceviewer.selection.AnnotationSelection;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.ColorUtilities;
import com.nordedex.utilities.TextUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AnnotationIcon;
import unnamed.AppLogger;
import unnamed.IconMetrics;

/**
 * Holds only static methods, so all state lives in the RenderContext, the caller's lists and maps,
 * and the shared point buffers below.
 */
public class AnnotationLayouter {

    /**
     * Bundles the inputs of one paint call so that the layout and draw methods take a single
     * argument instead of seven.
     */
    public static class RenderContext {
        /**
         * Canvas area being painted; its x and width bound icon drawing, and its max x bounds
         * label text in the linear view.
         */
        final Rectangle bounds;
        final GeneiousGraphics2D graphics;
        final Graphics2D graphics2D;
        /**
         * When false, addLabel never marks a layout as focused or selected, so selection is not
         * reflected in this render.
         */
        final boolean includeSelection;
        /**
         * Used by positionLabel as the leftmost x for label text in the linear view, and as the
         * starting x for centring labels in the circular view.
         */
        final int viewportIndex;
        /**
         * Source of metrics, options, sequences, selection, painter and canvas layout for every
         * step of the layout.
         */
        final SequenceViewer2 viewerState;
        public final double lineHeight;
        /**
         * Carries the region (TOP or not), the detailed and forceThinBars flags, and the color
         * source and options used for label backgrounds.
         */
        public final RegionRenderer.AnnotationPlacement renderOptions;
        public RenderContext(Rectangle bounds, GeneiousGraphics2D graphics, Graphics2D graphics2D, boolean includeSelection, int viewportIndex, SequenceViewer2 viewerState, RegionRenderer.AnnotationPlacement renderOptions) {
            this.bounds = bounds;
            this.graphics = graphics;
            this.graphics2D = graphics2D;
            this.includeSelection = includeSelection;
            this.viewportIndex = viewportIndex;
            this.viewerState = viewerState;
            this.renderOptions = renderOptions;
            // Measured once here from the viewer font, so every truncated label drawn in this pass
            // gets the same background box height.
            this.lineHeight = TextUtilities.getLineHeight(viewerState.metrics.getFont());
        }
    }

    /**
     * Pixels between the end of a label's connector line and its text span; also the horizontal
     * padding of the clickable rectangle registered for each outside label.
     */
    private static final int LABEL_PADDING = 3;

    /**
     * Entry point for one reference row; the cache map is filled on the final pass and read on
     * earlier passes, so both must get the same map.
     */
    public static void layoutAnnotations(RenderContext renderContext, List<Rectangle> tempSavedBounds, final int referenceSequenceRow, final List<CanvasSpans.CanvasSpan> clipRegions, final boolean finalPass, Map<IntervalLayout.LayoutKey, Annotation.AnnotationShape> cachedAnnotationLayout) {
        // The TOP region only handles rows up to 1, including negative rows; lower rows are left
        // to the other region.
        if (renderContext.renderOptions.region == RegionRenderer.AnnotationPlacement.Region.TOP && referenceSequenceRow > 1) {
            return;
        }
        SequenceViewer2 viewerState = renderContext.viewerState;
        // Sets the viewer font on the drawing graphics so text drawn later uses the same font that
        // string widths are measured with.
        renderContext.graphics.setFont(viewerState.metrics.getFont());

        if(viewerState.options.codePageOptions.splitByCodePage.value()) {
            // We must only render one clip region.
           assert clipRegions.size() == 1;
           CanvasSpans.CanvasSpan canvasSpan = clipRegions.get(0);
           int canvasStartBase = canvasSpan.start;
           int canvasEndBase = canvasSpan.end;
           // The loop variable is set to the page end at the bottom of each turn, so the increment
           // moves it to the first base of the next page.
           for (int basePosition = canvasStartBase; basePosition <= canvasEndBase; basePosition++) {
                // Render one code page worth of annotations at a time.
               int endOfCodePage = basePosition - basePosition % viewerState.metrics.codePageLength + viewerState.metrics.codePageLength - 1;
               if (endOfCodePage >= canvasEndBase) {
                   endOfCodePage = canvasEndBase;
               }
               // Each page gets its own call, so labels are merged, placed and drawn separately
               // per page.
               layoutRange(basePosition, endOfCodePage, renderContext, tempSavedBounds, referenceSequenceRow, clipRegions, finalPass, cachedAnnotationLayout);
               basePosition = endOfCodePage;
           }
       }else {
            // Range: +/- 3 sequence lengths.
            layoutRange(-viewerState.getMaxLength() * 3, viewerState.getMaxLength() * 3, renderContext, tempSavedBounds, referenceSequenceRow, clipRegions, finalPass, cachedAnnotationLayout);
       }
    }

    /**
     * Returns whether the rows of the annotation group overlap any of the saved bounds vertically.
     */
    private static boolean overlapsExistingLabel(int canvasX, SequenceViewer2 viewerState, List<Rectangle> tempSavedBounds, AnnotationGroup annotationGroup, boolean aboveRow) {
        // Above-row and below-row groups are measured at different canvas positions, so the caller
        // must pass the side the group is on.
        SequenceLayout.CanvasPosition canvasPosition = aboveRow ?
                                                       SequenceLayout.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES :
                                                       SequenceLayout.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;

        // Only the y of the group's row at base 0 is used; the x of the returned point is ignored.
        int annotationRowTop = (int) viewerState.canvasLayout.pointAt(canvasX, 0, canvasPosition, annotationGroup.getKey(), null).getY();
        int annotationRowBottom = annotationRowTop + annotationGroup.getHeight();
        for (Rectangle savedBound : tempSavedBounds) {
            if(savedBound.getMinY() <= annotationRowBottom && savedBound.getMaxY() >= annotationRowTop) {
                // overlapping y bounds are enough
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out and paints one base range of one row. It collects layouts, positions them, handles
     * labels that fall outside their shapes (placing them on the final pass or reading the cache
     * otherwise), registers clickable regions in non-detailed mode, and finally draws everything
     * layer by layer.
     */
    private static void layoutRange(int codePageStart, int codePageEnd, RenderContext renderContext, List<Rectangle> tempSavedBounds, final int referenceSequenceRow, final List<CanvasSpans.CanvasSpan> clipRegions, final boolean finalPass, Map<IntervalLayout.LayoutKey, Annotation.AnnotationShape> annotationTextPositions) {
        SequenceViewer2 viewerState = renderContext.viewerState;
        AnnotationManager annotationTracks = viewerState.annotationManager;
        // Filled by layoutAnnotationIntervals and read by every later step of this method, so its
        // order is the draw order within a layer.
        List<IntervalLayout> intervals = new ArrayList<IntervalLayout>();
        // Sums annotation counts of the groups that were laid out, not intervals. If no group
        // passes the filter, nothing is positioned or drawn for this range.
        int foundAnyAnnotationsInRange = 0;
        // Two turns: i == 0 handles groups above the reference row, i == 1 groups below it.
        for (int i = 0; i < 2; i++) {
            boolean aboveRow = i == 0;

            for (AnnotationGroup annotationGroup : aboveRow ? annotationTracks.getGroupsAbove(referenceSequenceRow) : annotationTracks.getGroupsBelow(referenceSequenceRow))
            {
                final AnnotationKey key = annotationGroup.getKey();
                AnnotationTrack annotationTrack = viewerState.annotationManager.getTrack(key);
                // Skips groups whose track is hidden. When the metrics do not lay out all rows, it
                // also skips groups whose row does not vertically meet any saved bound.
                if((annotationTrack != null && annotationTrack.isHidden()) ||
                    (!viewerState.metrics.layoutsAllRows() &&
                    !overlapsExistingLabel(referenceSequenceRow, viewerState, tempSavedBounds, annotationGroup, aboveRow)))
                {
                    continue;
                }
                layoutAnnotationIntervals(annotationGroup, codePageStart, codePageEnd, renderContext, referenceSequenceRow, clipRegions, viewerState, intervals, aboveRow);
                foundAnyAnnotationsInRange+=annotationGroup.getAnnotationCount();
            }
        }
        if (foundAnyAnnotationsInRange == 0) {
            return;
        }
        // Thin bars are used whenever the render is not detailed, or when the options force them.
        boolean thinBars = !renderContext.renderOptions.detailed || renderContext.renderOptions.forceThinBars;
        // Each layout gets its pixel span, open ends and inside text here, before the truncation
        // handling below reads those values.
        for (IntervalLayout intervalLayout : intervals) {
            positionLabel(intervalLayout, renderContext, tempSavedBounds);
        }

        AnnotationLayout layoutStrategy;
        // A wrapped painter uses the row layout strategy to place outside labels; any other
        // painter uses the simple strategy.
        if(viewerState.painter.isWrapped()) {
            layoutStrategy = new AnnotationRowLayout();
        }
        else {
            layoutStrategy = new SimpleLayoutStrategy();
        }

        // Collects the layouts flagged as truncated and clears the flag, so only the handling
        // below decides whether each one ends up with an outside label.
        List<IntervalLayout> toShowInLabel = new ArrayList<IntervalLayout>();
        for (IntervalLayout intervalLayout : intervals) {
            if(intervalLayout.truncated) {
                toShowInLabel.add(intervalLayout);
                intervalLayout.truncated = false;
            }
        }
        // Only the final pass computes outside label placements. Other passes copy cached shapes,
        // so they depend on an earlier final pass having filled the map with the same layout keys.
        if(finalPass) {
            long start = AppLogger.startTimer();
            // Orders layouts by the vertical middle of their line, then by annotation type name,
            // then by shape y, so neighbours that might merge end up next to each other.
            Comparator comparator = new Comparator()
            {

                public int compareLayouts(IntervalLayout one, IntervalLayout two)
                {
                    int yDifference = one.linePosition.getMiddle() - two.linePosition.getMiddle();
                    if(yDifference == 0) {
                        int typeDifference = one.owner.getType().compareTo(two.owner.getType());
                        if(typeDifference != 0) {
                            return typeDifference;
                        }
                        return one.linePosition.shapeY - two.linePosition.shapeY;
                    }
                    return yDifference;
                }

                @Override
                public int compare(Object o1, Object o2)
                {
                    return compareLayouts((IntervalLayout)o1, (IntervalLayout)o2);
                }
            };
            // Layouts whose line span is under 5 pixels wide are merge candidates; wider ones each
            // get a label of their own.
            List<IntervalLayout> notOutsideRelevantY = new ArrayList<IntervalLayout>();
            // Linked so that labels are handed to the layout strategy in the order they were
            // added: wide labels first, then merged groups.
            Map<Annotation, List<IntervalLayout>> labelsToRender = new LinkedHashMap<Annotation, List<IntervalLayout>>();
            for (IntervalLayout intervalLayout : toShowInLabel) {
                if(intervalLayout.linePosition.getWidth() < 5) {
                    notOutsideRelevantY.add(intervalLayout);
                } else {
                    // The key is a new Annotation built from this layout alone, mapped to a
                    // one-element list, so the distribution loop below treats it like a group of
                    // one.
                    labelsToRender.put(new Annotation(intervalLayout.linePosition, intervalLayout.text, intervalLayout.owner.getType(), intervalLayout.textOffset, intervalLayout.truncatedStart), Collections.singletonList(intervalLayout));
                }
            }
            // Sorting lets the grouping loop compare each layout with the one that started the
            // current group.
            GeneralUtilities.sort(notOutsideRelevantY, comparator);

            // First turn groups only layouts with truncatedStart set, second turn only the others,
            // so a merged label never mixes the two.
            for (int i = 0; i < 2; i++) {
                int lastMiddle = Integer.MIN_VALUE;
                boolean truncatedPass = i == 0;
                List<IntervalLayout> labelGroup = new ArrayList<IntervalLayout>();
                IntervalLayout groupIntervalLayout = null;
                // The group anchor starts as the first sorted layout whatever its flag; lastMiddle
                // starts at Integer.MIN_VALUE, so canMergeLabels rejects the first eligible layout
                // and it starts a fresh group.
                if(notOutsideRelevantY.size() > 0) {
                    groupIntervalLayout = notOutsideRelevantY.iterator().next();
                }

                for (IntervalLayout intervalLayout : notOutsideRelevantY) {
                    if((truncatedPass && !intervalLayout.truncatedStart) || (!truncatedPass && intervalLayout.truncatedStart)) {
                        continue;
                    }
                    int middleBoundsY = intervalLayout.linePosition.getMiddle();
                    // When the layout cannot join the current group, the finished group becomes
                    // one merged label and this layout becomes the anchor of the next group.
                    if(!canMergeLabels(lastMiddle, middleBoundsY, groupIntervalLayout, intervalLayout)) {
                        if(!labelGroup.isEmpty()) {
                             labelsToRender.put(buildMergedLabel(renderContext, labelGroup), labelGroup);
                            labelGroup = new ArrayList<IntervalLayout>();
                        }
                        lastMiddle = middleBoundsY;
                        groupIntervalLayout = intervalLayout;
                    }
                    labelGroup.add(intervalLayout);

                }
                // Flushes the last group of the turn, which the loop itself never reaches.
                if(!labelGroup.isEmpty()) {
                    labelsToRender.put(buildMergedLabel(renderContext, labelGroup), labelGroup);
                }
            }

            List<Annotation> toLayout = new ArrayList<Annotation>();
            toLayout.addAll(labelsToRender.keySet());

            // The strategy sets a shape on each label it can place; labels it leaves without a
            // shape are skipped below and get no truncation.
            layoutStrategy.layout(codePageStart, codePageEnd, renderContext, toLayout);

            // Width of one space as it appears between glyphs, measured as the difference between
            // "A A" and "AA".
            int spacing = TextUtilities.getStringWidth("A A", viewerState.metrics.getFont(), renderContext.graphics2D) - TextUtilities.getStringWidth("AA", viewerState.metrics.getFont(), renderContext.graphics2D);

            // Splits each placed label back over the layouts it was built from, giving every part
            // the x where its text begins inside the joined ", " text.
            for (Annotation annotation : toLayout) {
                List<IntervalLayout> intervalsToShow = labelsToRender.get(annotation);
                if(annotation.getShape() == null) {
                    continue;
                }
                Annotation.AnnotationShape annotationShape = annotation.getShape();
                // Number of characters still visible after the strategy hid some of the label's
                // text.
                int charactersLeftToShow = annotation.getText().length() - annotationShape.hiddenCharacters;
                String startText = "";
                for (int i = 0; i < intervalsToShow.size(); i++) {
                    if(charactersLeftToShow <= 0) {
                        break;
                    }
                    // Each part starts after the pixel width of all earlier parts and their ", "
                    // separators, plus one extra space for every part after the first.
                    int currentX = annotationShape.x + TextUtilities.getStringWidth(startText, viewerState.metrics.getFont(), renderContext.graphics2D);
                    if(i > 0) {
                        currentX += spacing;
                    }
                    IntervalLayout intervalLayout = intervalsToShow.get(i);
                    int length = intervalLayout.text.length();
                    // Offset is how many of this part's characters are cut. Example: text length 8
                    // with 5 characters left gives offset 3; the count then drops to 5 - 10 = -5,
                    // so the next part is never reached.
                    int offset = charactersLeftToShow < length ? length - charactersLeftToShow : 0;
                    // Subtracts two more for the ", " separator that follows each part in the
                    // merged text.
                    charactersLeftToShow -= length + 2;
                    boolean hasMore = (i < intervalsToShow.size() - 1);
                    // When this is the last part that fits, more parts follow and nothing was cut,
                    // one character is cut anyway. Example parts "abc" and "de" with 5 left: the
                    // first gets offset 0, the count reaches 0, so the offset becomes 1.
                    if(length >= 1 && hasMore && charactersLeftToShow <= 0 && offset == 0) {
                        offset = 1;
                    }
                    // All parts share the merged label's y, line end and anchor; only x, offset
                    // and the more-follows flag differ.
                    intervalLayout.setTruncation(new Annotation.AnnotationShape(currentX, annotationShape.y, annotationShape.lineEndX, annotationShape.lineEndY, annotationShape.anchorX, offset, hasMore));
                    startText += intervalLayout.text + ", ";
                }
            }
            // Writes a log entry only when the final-pass placement took longer than 100
            // milliseconds.
            AppLogger.logIfSlow(start, 100, "Layout "+intervals.size()+" annotation texts outside of image");
            // In non-detailed mode each truncated layout's shape is cached under its layout key. A
            // key already present stops the paint with an IllegalStateException whose message
            // carries sequence and layout counts.
            if(!renderContext.renderOptions.detailed) {
                // Holds -1 when no map was given; the value is used only in the exception message.
                int identifiersSize = annotationTextPositions != null ? annotationTextPositions.size() : -1;
                for (IntervalLayout intervalLayout : intervals) {
                    if(annotationTextPositions.get(intervalLayout.createLayoutKey()) != null) {
                        SequenceCharSequence sequence = viewerState.sequences.getSequence(intervalLayout.owner.getSequenceIndex());
                        // Built only for the exception message, to report how many distinct keys
                        // this range produced.
                        Set<IntervalLayout.LayoutKey> identifiers = new HashSet<IntervalLayout.LayoutKey>();
                        for (IntervalLayout layout : intervals) {
                            identifiers.add(layout.createLayoutKey());
                        }
                        throw new IllegalStateException("Already done "+intervalLayout.createLayoutKey()+
                                " when doing for alignment=" + viewerState.isAlignment()+
                                " #sequences="+viewerState.getSequenceCount()+" maxLength="+viewerState.maximumLength+" seqLen="+sequence.length()+"/"+ sequence.getInternalSequenceLength()+" getLeadingGapsLength="+sequence.getLeadingGapsLength()+" maxLength="+viewerState.getMaxLength()+" circular alignment length="+viewerState.getCircularAlignmentLength()+"/"+viewerState.getRepeatLength()+
                                " renderingIntervals="+intervals.size()+
                                " identifiersSize="+identifiers.size()+
                                " annotationTextPositionsSizePriorToLoop="+identifiersSize);
                    }
                    if(intervalLayout.truncated) {
                        annotationTextPositions.put(intervalLayout.createLayoutKey(), intervalLayout.truncation);
                    }
                }
            }
        }
        else {
            // Non-final pass: layouts that had a cached shape get it again; the others keep no
            // truncation.
            for (IntervalLayout intervalLayout : intervals) {
                Annotation.AnnotationShape annotationShape = annotationTextPositions.get(intervalLayout.createLayoutKey());
                if(annotationShape != null) {
                    intervalLayout.setTruncation(annotationShape);
                }
            }
        }

        // In non-detailed mode every outside label registers a rectangle with the canvas layout,
        // so the canvas can map a point back to this row, position and annotation.
        if(!renderContext.renderOptions.detailed) {
            Font font = viewerState.metrics.getFont();
            int yPadding = 2;
            int xPadding = LABEL_PADDING;
            // Half the row height rounded up. Example: row height 15 gives 8, so the rectangle
            // runs from y - 10 and is 20 pixels tall with the 2-pixel vertical padding.
            int middleY = (int) Math.ceil(viewerState.metrics.getRowHeight() / 2d);
            List<SequenceLayout.LocatedRectangle> locatedRectangles = new ArrayList<SequenceLayout.LocatedRectangle>();
            for (IntervalLayout intervalLayout : intervals) {
                if(!intervalLayout.truncated) {
                    continue;
                }
                // Midpoint of the layout's first and last base, passed as the position of the
                // location.
                int canvasY = (intervalLayout.position + intervalLayout.end) / 2;
                SequenceLayout.Location location = new SequenceLayout.Location(referenceSequenceRow, canvasY, intervalLayout.owner.getKey(), -1);
                int textWidth = TextUtilities.getStringWidth(intervalLayout.getDisplayText(), font, renderContext.graphics2D);
                // Rectangle spans the label text plus 3 pixels each side, centred vertically on
                // the label's y.
                Rectangle rectangle = new Rectangle(intervalLayout.truncation.x - xPadding, intervalLayout.truncation.y - middleY - yPadding, textWidth + xPadding * 2, middleY * 2 + yPadding * 2);
                locatedRectangles.add(new SequenceLayout.LocatedRectangle(rectangle, location));
            }

            // All rectangles of this range are added in one call after the loop.
            viewerState.canvasLayout.addRegions(locatedRectangles);
        }

        // In the TOP region only a reduced set of shapes and inside text is drawn, as the test
        // below sets out.
        final boolean onlyLayoutTopQuestionMarkAnnotation = renderContext.renderOptions.region == RegionRenderer.AnnotationPlacement.Region.TOP;
        final boolean topRow = viewerState.metrics.isTopRow(referenceSequenceRow);
        // Layers run -1 to 3: hidden layouts, ordinary annotations, restriction sites, front
        // layer, frontmost layer. Each later layer paints over the earlier ones.
        for (int layerToRender = -1; layerToRender < 4; layerToRender++) {
            for (IntervalLayout intervalLayout : intervals) {
                if(!isInLayer(viewerState, intervalLayout, layerToRender)) {
                    continue;
                }
                // Outside the TOP region every shape is drawn. In the TOP region shapes are drawn
                // only for negative rows, top-row layouts with stack level 0 or less, or expanded
                // metrics, and the inside text leaves out the top-row case.
                if(!onlyLayoutTopQuestionMarkAnnotation || referenceSequenceRow < 0 || (topRow && intervalLayout.stackLevel <=0) || viewerState.metrics.isExpanded()) {
                    drawAnnotationShape(intervalLayout, renderContext, thinBars);
                    if(!onlyLayoutTopQuestionMarkAnnotation || referenceSequenceRow < 0 || viewerState.metrics.isExpanded()) {
                        drawLabelPart(intervalLayout, renderContext, DrawWhat.TextInsideImage);
                    }
                }
            }

            // Lines are drawn after every shape of the layer, and outside text after every line,
            // so text is never covered by a line or shape of the same layer.
            for (IntervalLayout intervalLayout : intervals) {
                if(!isInLayer(viewerState, intervalLayout, layerToRender)) {
                    continue;
                }
                drawLabelPart(intervalLayout, renderContext, DrawWhat.Lines);
            }

            for (IntervalLayout intervalLayout : intervals) {
                if(!isInLayer(viewerState, intervalLayout, layerToRender)) {
                    continue;
                }
                drawLabelPart(intervalLayout, renderContext, DrawWhat.TextOutsideImage);
            }
        }
    }

    /**
     * Decides whether a layout may join the group started by lastInterval. It needs a middle no
     * more than 5 pixels below lastMiddle (101 joins 96, 102 does not), the same type, sequence
     * index and track index, and then either equal text y or both owners mergeable.
     */
    private static boolean canMergeLabels(final int lastMiddle, final int middle, final IntervalLayout lastInterval, final IntervalLayout intervalLayout) {
        if(middle > lastMiddle + 5) {
            return false;
        }

        if(!lastInterval.owner.getType().equals(intervalLayout.owner.getType())) {
            return false;
        }

        if(lastInterval.owner.getSequenceIndex() != intervalLayout.owner.getSequenceIndex()) {
            return false;
        }

        if(lastInterval.owner.getTrackIndex() != intervalLayout.owner.getTrackIndex()) {
            return false;
        }

        if(lastInterval.textY == intervalLayout.textY) {
            return true;
        }
        if(intervalLayout.owner.isMergeable() && lastInterval.owner.isMergeable()) {
            return true;
        }
        return false;
    }

    /**
     * Map key that groups a block's annotations sharing a link qualifier value and row offset;
     * only built for a non-empty qualifier, so text is never null in equals or hashCode.
     */
    private static class LabelKey {

        final String text;
        final int offset;

        private LabelKey(String text, int offset) {
            this.text = text;
            this.offset = offset;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass())
            {
                return false;
            }

            final LabelKey labelKey = (LabelKey) o;

            if (offset != labelKey.offset)
            {
                return false;
            }
            if (!text.equals(labelKey.text))
            {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode()
        {
            // Combines the text hash and the offset so keys with the same text but different rows
            // hash differently.
            return 31 * text.hashCode() + offset;
        }
    }


    /**
     * For each annotation in the group it adds connector layouts for the gaps between its
     * intervals, then layouts for each interval, and keeps only the longest visible label among
     * them. Afterwards it adds connector layouts between annotations that share a link qualifier
     * on the same row offset.
     */
    private static void layoutAnnotationIntervals(AnnotationGroup annotationGroup, int codePageStart, int codePageEnd, RenderContext renderContext, final int referenceSequenceRow, List<CanvasSpans.CanvasSpan> clipRegions, SequenceViewer2 viewerState, final List<IntervalLayout> intervalLayouts, boolean atTop)
    {
        // Created only when the first linked annotation is seen, so groups without link qualifiers
        // allocate no map.
        Map<LabelKey, List<EditableAnnotation>> similiarQualifierForEachKey = null;
        for (int i = 0; i < annotationGroup.getAnnotationCount(); i++) {
            int annotationIndex = annotationGroup.getAnnotationIndex(i);
            // Row offset is looked up by the annotation's index, not by its position i in the
            // group.
            int offset = annotationGroup.getRowOffset(annotationIndex);
            EditableAnnotation annotation = annotationGroup.getAnnotation(annotationIndex);

            String qualifier = annotation.getLinkQualifier();
            LabelKey labelKey = qualifier != null && qualifier.length() > 0 ? new LabelKey(qualifier, offset) : null;
            if(labelKey != null) {
                if(similiarQualifierForEachKey == null) {
                    similiarQualifierForEachKey = new HashMap<LabelKey, List<EditableAnnotation>>();
                }
                List<EditableAnnotation> similarAnnotations = similiarQualifierForEachKey.get(labelKey);
                if(similarAnnotations == null) {
                    similarAnnotations = new ArrayList<EditableAnnotation>();
                    similiarQualifierForEachKey.put(labelKey, similarAnnotations);
                }
                similarAnnotations.add(annotation);
            }
            // Marks where this annotation's layouts begin, so keepLongestLabelOnly touches only
            // layouts added for this annotation.
            int startNumOfAnnotations = intervalLayouts.size();
            final int count = annotation.getIntervalCount();
            // Gap connectors are built only when every interval is present and there are at least
            // two.
            boolean allIntervalsProvided = annotation.getIntervalCount() == annotation.getNumberOfIntervals();
            if(allIntervalsProvided && (count > 1)) {
                // Holds whether the reference row is a circular sequence; every interval of this
                // annotation is then treated by the circular branch.
                boolean intervalCrossesOriginOfCircularSequence = viewerState.isCircularSequence(referenceSequenceRow);
                boolean circularSequenceWithLongRestrictionSiteOrPrimer = intervalCrossesOriginOfCircularSequence && (AnnotationGroup.isLongSiteOrPrimer(annotation));
                boolean circularSequenceWithLongRestrictionSiteOrPrimerWrapsBackwards = circularSequenceWithLongRestrictionSiteOrPrimer && (AnnotationGroup.wrapsBackwards(annotation));
                for (int j = 1; j < count; j++) {
                    SequenceAnnotationInterval currentInterval = annotation.getIntervalOrSnapshot(j);
                    SequenceAnnotationInterval previousInterval = annotation.getIntervalOrSnapshot(j - 1);

                    SequenceAnnotationInterval interval = null;
                    // On a circular row only long restriction sites or primers get gap connectors;
                    // for any other annotation the gap loop stops at once.
                    if(intervalCrossesOriginOfCircularSequence) {
                        if(!circularSequenceWithLongRestrictionSiteOrPrimer) {
                            break;
                        }
                        else {
                            if(circularSequenceWithLongRestrictionSiteOrPrimerWrapsBackwards) {
                                // Moves the current interval forward whole sequence lengths until
                                // it no longer starts before the previous one. Example with length
                                // 100, previous 90..95 and current 3..8: current becomes 103..108
                                // and the gap is 96..102.
                                while(currentInterval.getMinimumIndex() < previousInterval.getMinimumIndex()) {
                                    currentInterval = currentInterval.offsetBy(viewerState.sequences.getLength(referenceSequenceRow));
                                }
                                if(previousInterval.getMaximumIndex() < currentInterval.getMinimumIndex() - 1) {
                                    interval = new SequenceAnnotationInterval(previousInterval.getMaximumIndex() + 1, currentInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                                }
                            }
                            else {
                                // Mirror of the backward case: the current interval moves back
                                // whole lengths until it ends no later than the previous one, and
                                // the gap runs between them right to left.
                                while(currentInterval.getMaximumIndex() > previousInterval.getMaximumIndex()) {
                                    currentInterval = currentInterval.offsetBy(-viewerState.sequences.getLength(referenceSequenceRow));
                                }
                                if(currentInterval.getMaximumIndex() < previousInterval.getMinimumIndex() - 1) {
                                    interval = new SequenceAnnotationInterval(currentInterval.getMaximumIndex()+1, previousInterval.getMinimumIndex()-1, SequenceAnnotationInterval.Direction.rightToLeft);
                                }
                            }
                        }
                    }
                    else if(previousInterval.getMaximumIndex() < currentInterval.getMinimumIndex() - 1)
                    {
                        interval = new SequenceAnnotationInterval(previousInterval.getMaximumIndex() + 1, currentInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                    }
                    else if(currentInterval.getMaximumIndex() < previousInterval.getMinimumIndex() - 1) {
                        interval = new SequenceAnnotationInterval(currentInterval.getMaximumIndex()+1, previousInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                    }
                    if(interval != null) {
                        // Gap connectors pass useInterval true and no display name, and carry the
                        // index of the later interval.
                        addIntervalLabels(codePageStart, codePageEnd, renderContext, referenceSequenceRow, clipRegions, viewerState, intervalLayouts, atTop, annotation, j, interval, offset, true, null);
                    }
                }
            }
            for(int j=0; j<count; j++)  {
                // Every interval gets a layout of its own, named with its snapshot name when it
                // has one.
                addIntervalLabels(codePageStart, codePageEnd, renderContext, referenceSequenceRow, clipRegions, viewerState, intervalLayouts, atTop, annotation, j, annotation.getIntervalOrSnapshot(j), offset, false, annotation.getSnapshotName(j));
            }
            // All of this annotation's visible layouts but the one with the longest interval are
            // hidden, so its label is drawn once.
            keepLongestLabelOnly(intervalLayouts, startNumOfAnnotations, intervalLayouts.size());
        }

        if(similiarQualifierForEachKey != null) {
            mainLoop : for (Map.Entry<LabelKey, List<EditableAnnotation>> entry : similiarQualifierForEachKey.entrySet()) {
                List<EditableAnnotation> annotations = entry.getValue();
                int offset = entry.getKey().offset;
                // On a circular row, a link group of three with exactly two primer-binding members
                // is reduced to those two, so the pairing below can apply.
                if(viewerState.isCircularSequence(referenceSequenceRow)) {
                    if(annotations.size() == 3) {
                        List<EditableAnnotation> primersOnly = new ArrayList<EditableAnnotation>();
                        for (EditableAnnotation toTest : annotations) {
                            if(toTest.isPrimerBind()) {
                                primersOnly.add(toTest);
                            }
                        }
                        if(primersOnly.size() == 2) {
                            annotations = primersOnly;
                        }
                    }
                }
                if(viewerState.isCircularSequence(referenceSequenceRow)) {
                    // Two binding sites on a circular row are treated as a primer pair. The
                    // right-pointing one is made the top primer, and the connector runs from after
                    // it to before the other, wrapped forward so it never runs backwards.
                    if(annotations.size() == 2 && (annotations.get(0).isBindingSite() && annotations.get(1).isBindingSite()))  {
                        EditableAnnotation topPrimer = annotations.get(0);
                        EditableAnnotation bottomPrimer = annotations.get(1);
                        if(topPrimer.getDirection2().isDirectedLeft() && bottomPrimer.getDirection2().isDirectedRight()) {
                            topPrimer = annotations.get(1);
                            bottomPrimer = annotations.get(0);
                        }
                        // Example with length 1000, top primer ending at 980 and bottom primer
                        // starting at 20: start 981, end 19 becomes 1019.
                        int finalPrimerStartInEntireSequence = topPrimer.getMaxIndex() + 1;
                        int finalPrimerEndInEntireSequence = bottomPrimer.getMinIndex() - 1;
                        while(finalPrimerEndInEntireSequence < finalPrimerStartInEntireSequence) {
                            finalPrimerEndInEntireSequence += viewerState.sequences.getLength(referenceSequenceRow);
                        }
                        addIntervalLabels(codePageStart, codePageEnd, renderContext, referenceSequenceRow, clipRegions, viewerState, intervalLayouts, atTop, topPrimer, 1, new SequenceAnnotationInterval(finalPrimerStartInEntireSequence, finalPrimerEndInEntireSequence, SequenceAnnotationInterval.Direction.none), offset, true, null);
                        // The pair gets only this connector and skips the generic linking below.
                        continue mainLoop;
                    }
                }
                // Sorts the group's own list in place by start, so connectors join neighbours in
                // sequence order.
                Collections.sort(annotations, EditableAnnotation.BY_START);
                for(int j=1; j<annotations.size(); j++) {
                    EditableAnnotation prev = annotations.get(j-1);
                    EditableAnnotation cur = annotations.get(j);
                    SequenceAnnotationInterval linkingInterval = null;
                    // Connectors need at least one base between the two annotations; overlapping
                    // or adjacent neighbours get none.
                    if(prev.getMaxIndex() < cur.getMinIndex() - 1) {
                        linkingInterval = new SequenceAnnotationInterval(prev.getMaxIndex()+1, cur.getMinIndex()-1, SequenceAnnotationInterval.Direction.none);
                    }
                    else if(cur.getMaxIndex() < prev.getMinIndex() - 1) {
                       linkingInterval = new SequenceAnnotationInterval(cur.getMaxIndex()+1, prev.getMinIndex()-1, SequenceAnnotationInterval.Direction.none);
                    }
                    if(linkingInterval != null) {
                        addIntervalLabels(codePageStart, codePageEnd, renderContext, referenceSequenceRow, clipRegions, viewerState, intervalLayouts, atTop, cur, j, linkingInterval, offset, true, null);
                    }
                }
            }
        }
    }

    /**
     * Picks, among the displayed layouts in [startIndex, endIndex), the one with the longest
     * interval, the first one winning ties, and hides the rest. An empty range or one with no
     * displayed layout changes nothing.
     */
    private static void keepLongestLabelOnly(List<IntervalLayout> intervalLayouts, int startIndex, int endIndex) {
        //keep longest label only
        IntervalLayout longest = null;
        for (int i = startIndex; i < endIndex; i++) {
            IntervalLayout intervalLayout = intervalLayouts.get(i);
            if(!(intervalLayout.isDisplayed())) {
                continue;
            }
            if(longest == null || (intervalLayout.interval.getLength() > longest.interval.getLength())) {
                longest = intervalLayout;
            }
        }
        for (int i = startIndex; i < endIndex; i++) {
            IntervalLayout intervalLayout = intervalLayouts.get(i);
            if(!(intervalLayout.isDisplayed())) {
                continue;
            }
            if(intervalLayout != longest) {
                intervalLayout.setVisible(false);
            }
        }
    }

    /**
     * Joins the parts' texts with ", " and anchors the result at the first layout's line position,
     * type and truncatedStart flag. The merged text's measured pixel width fills the argument that
     * the single-label case fills with the layout's text offset.
     */
    private static Annotation buildMergedLabel(RenderContext renderContext, List<IntervalLayout> intervalLayouts) {
        StringBuilder labelBuilder = new StringBuilder();
        for (IntervalLayout layout : intervalLayouts) {
            if(labelBuilder.length() > 0) {
                labelBuilder.append(", ");
            }
            labelBuilder.append(layout.text);
        }

        String merged = labelBuilder.toString();
        if(intervalLayouts.size() > 1) {
        }
        IntervalLayout first = intervalLayouts.get(0);
        int widthInCharacters = TextUtilities.getStringWidth(merged, renderContext.viewerState.metrics.getFont(), renderContext.graphics2D);
        
        Annotation annotation = new Annotation(first.linePosition, merged, first.owner.getType(), widthInCharacters, first.truncatedStart);
        return annotation;
    }

    /**
     * Each non-hidden layout falls in exactly one of layers 0 to 3, and hidden layouts only in
     * layer -1. Any value above 2 is treated as the frontmost layer.
     */
    private static boolean isInLayer(SequenceViewer2 viewerState, IntervalLayout intervalLayout, int layerToRender) {
        // Restriction sites are recognised by the exact type string, so they get a layer of their
        // own above ordinary annotations.
        boolean typeIsRestrictionSite = "restriction site".equals(intervalLayout.owner.getType());
        boolean inFrontmostLayer = viewerState.selection.isInFrontmostLayer(intervalLayout.owner);
        boolean inFrontLayer = viewerState.selection.isInFrontLayer(intervalLayout.owner);
        if(layerToRender == -1) {
            return intervalLayout.hidden;
        }
        if(intervalLayout.hidden) {
            return false;
        }
        if(layerToRender == 0) {
            //normal annotations
            if(typeIsRestrictionSite) {
                return false;
            }
            return !inFrontmostLayer && !inFrontLayer;
        }
        else if(layerToRender == 1) {
            //restriction sites
            if(!typeIsRestrictionSite) {
                return false;
            }
            return !inFrontmostLayer && !inFrontLayer;
        }
        else if(layerToRender == 2) {
            return inFrontLayer && !inFrontmostLayer;
        }
        else {
            return inFrontmostLayer;
        }
    }

    /**
     * Builds a triangle around the point. With onTop true and insideEdge false, height 3 gives
     * (x-3, y-4), (x, y), (x+3, y-4), a tip pointing down. insideEdge pulls each corner one pixel
     * inward; onTop false mirrors it vertically.
     */
    private static Polygon makeArrowhead(Point2D point, boolean insideEdge, boolean onTop, int height) {
        int xPos = (int) Math.round(point.getX());
        int yPos = (int) Math.round(point.getY());
       
        int flipSign = onTop ? 1 : -1;

        int edgeSize = insideEdge ? 1 : 0;


        Polygon arrow = new Polygon();
        arrow.addPoint(xPos-height+edgeSize, yPos+flipSign*((edgeSize-height) -1));
        arrow.addPoint(xPos, yPos-flipSign*edgeSize);
        arrow.addPoint(xPos+height-edgeSize, yPos+flipSign*((edgeSize-height) -1));

        return arrow;
    }

    /**
     * Draws a restriction enzyme "arrowhead", ie
     *    _
     *   /_\
     *
     *      Where onTop = true lies on the top, where onTop = false lies on the bottom.
     *
     * @param outlineColor Colour of the outline of the arrowhead
     * @param insideColor Colour of the inside edge of the arrowhead outline
     * @param fillColor Colour to fill the arrowhead with
     */
    private static void drawArrowhead(GeneiousGraphics2D graphics, Point2D point, Color outlineColor, Color insideColor, Color fillColor, boolean onTop, int height) {
        // Fill first, then the outer outline, then a smaller outline one pixel inside in
        // insideColor, so the inside edge is painted last and stays visible.
        Polygon arrow = makeArrowhead(point, false, onTop, height);

        graphics.setColor(fillColor);
        graphics.fillPolygon(arrow);

        graphics.setColor(outlineColor);
        graphics.drawPolygon(arrow);


        arrow = makeArrowhead(point, true, onTop, height);

        graphics.setColor(insideColor);
        graphics.drawPolygon(arrow);
    }

    /**
     * Marks each cut site with a downward arrow above the top-strand residue at its top cut index
     * and, when the reverse strand is shown, an upward arrow on the reverse-complement row at its
     * bottom cut index.
     */
    private static void drawCutSiteMarkers(RenderContext renderContext, EditableAnnotation annotation, SequenceAnnotationInterval interval, Color outlineColor, Color insideColor, Color fillColor) {
        SequenceViewer2 viewerState = renderContext.viewerState;

        List<CutSite> cutSites = annotation.getRestrictionSites();
        // Residue points are shifted left by half a character width so each arrow sits on the
        // boundary between two bases rather than on a base's centre.
        double middleBaseX = viewerState.metrics.charWidth / 2.0;

        GeneiousGraphics2D graphics = renderContext.graphics;
        // Both point objects are reused for every cut site to avoid allocating per site.
        Point2D.Double cutPosition = new Point2D.Double();
        Point2D.Double endTop = new Point2D.Double();
        for (CutSite cutSite : cutSites) {
            int cutSiteTop = cutSite.getTopCutIndex(interval);
            int cutSiteBottom = cutSite.getBottomCutIndex(interval);

            viewerState.canvasLayout.residuePointAt(annotation.getSequenceIndex(), cutSiteTop, SequenceLayout.CanvasPosition.ABOVE_RESIDUES, cutPosition);
            double arrowheadHeight = 3d;
            // Moves the arrow down by the arrowhead height minus one, here 2 pixels.
            cutPosition.setLocation(cutPosition.getX() - middleBaseX, cutPosition.getY() + arrowheadHeight - 1);
            drawArrowhead(graphics, cutPosition, outlineColor, insideColor, fillColor, true, (int) arrowheadHeight);

            boolean showReverseStrand = (Boolean)viewerState.options.strandOptions.showReverseStrand.getValue();
            if(showReverseStrand) {
                renderContext.viewerState.canvasLayout.residuePointAt(annotation.getSequenceIndex(), cutSiteBottom, SequenceLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, endTop);
                int verticalCenter = viewerState.metrics.residueHeight/2;
                // Places the lower arrow half a residue height below the reverse-strand point,
                // then back up by the arrowhead height minus two.
                endTop.setLocation(endTop.getX() - middleBaseX, endTop.getY() + verticalCenter - (arrowheadHeight - 1) + 1);
                drawArrowhead(graphics, endTop, outlineColor, insideColor, fillColor, false, (int)arrowheadHeight);
            }
        }
    }

    /**
     * Passed as the target argument to the canvas layout's pointAt calls in positionLabel; being
     * static, they are shared by every call.
     */
    private static Point2D.Double anchorStart = new Point2D.Double();
    private static Point2D.Double anchorEnd = new Point2D.Double();
    private static Point2D.Double anchorNext = new Point2D.Double();


    /**
     * Adds the layout for an interval, plus six copies shifted by -3 to +3 periods (skipping 0).
     * Alignments shift by the repeat length when the row's trailing gaps start beyond it;
     * unwrapped circular rows shift by the sequence length when the interval crosses the origin.
     */
    private static void addIntervalLabels(int codePageStart, int codePageEnd, RenderContext renderContext, int referenceSequenceRow, List<CanvasSpans.CanvasSpan> clipRegions, SequenceViewer2 viewerState, List<IntervalLayout> intervalLayouts, boolean above, EditableAnnotation annotation, int currentInterval, SequenceAnnotationInterval interval, int offset, boolean useInterval, String alternateDisplayName) {
        addLabelForInterval(intervalLayouts, codePageStart, codePageEnd, renderContext, annotation, currentInterval, interval, clipRegions, offset, above, useInterval, alternateDisplayName);
        if(viewerState.isAlignment()) {
            if(referenceSequenceRow >= 0 && (viewerState.getRepeatLength() > 0)) {
                // Holds the index where the row's trailing gaps start; copies are made only when
                // that index lies beyond one repeat.
                int trailingGapsLength = viewerState.sequences.getSequence(referenceSequenceRow).getTrailingGapsStartIndex();
                if(trailingGapsLength > viewerState.getRepeatLength()) {
                    int xOffset = viewerState.getRepeatLength();
                    int aboveIntervalThreshold = 3;
                    for (int i = -aboveIntervalThreshold; i <= aboveIntervalThreshold; i++) {
                        if(i != 0) {
                            SequenceAnnotationInterval shiftedInterval = new SequenceAnnotationInterval(interval.getMinimumIndex() + xOffset*i, interval.getMaximumIndex() + xOffset*i, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                            addLabelForInterval(intervalLayouts, codePageStart, codePageEnd, renderContext, annotation, currentInterval, shiftedInterval, clipRegions, offset, above, useInterval, alternateDisplayName);
                        }
                    }
                }
            }
        }
        else if(viewerState.isCircularSequence(referenceSequenceRow)) {
            int sequenceLength = viewerState.sequences.getLength(referenceSequenceRow);
            // With 1-based indices an interval crosses the origin when it ends past the sequence
            // length or starts at 0 or below. Example length 100, interval 95..105: copies land at
            // -205..-195, -105..-95, -5..5, 195..205, 295..305 and 395..405.
            boolean intervalCrossesOriginOfCircularSequence = (interval.getMaximumIndex() > sequenceLength || interval.getMinimumIndex() <= 0);
            if(intervalCrossesOriginOfCircularSequence && sequenceLength > 0) {
                if(!viewerState.painter.isWrapped()) {
                    int aboveIntervalThreshold = 3;
                    for (int i = -aboveIntervalThreshold; i <= aboveIntervalThreshold; i++) {
                        if(i != 0) {
                            SequenceAnnotationInterval shiftedInterval = new SequenceAnnotationInterval(interval.getMinimumIndex() + sequenceLength*i, interval.getMaximumIndex() + sequenceLength*i, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
                            addLabelForInterval(intervalLayouts, codePageStart, codePageEnd, renderContext, annotation, currentInterval, shiftedInterval, clipRegions, offset, above, useInterval, alternateDisplayName);
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the 1-based interval to 0-based bases and clips it to what is visible, then adds a
     * layout. Wrapped painters test the interval against the clip window and its copies shifted by
     * sequence length; linear painters clip against one window.
     */
    private static void addLabelForInterval(List<IntervalLayout> intervalLayouts, int codePageStart, int codePageEnd, RenderContext renderContext, EditableAnnotation annotation, int currentInterval, SequenceAnnotationInterval interval, List<CanvasSpans.CanvasSpan> clipRegions, int offset, boolean atTop, boolean useInterval, String alternateDisplayName) {
        SequenceViewer2 viewerState = renderContext.viewerState;
        int intervalStart = interval.getMinimumIndex() - 1;
        int intervalEnd = interval.getMaximumIndex() - 1;

        int seqLength = viewerState.sequences.getLength(annotation.getSequenceIndex());
        if(viewerState.painter.isWrapped()) {
            int paddingToAddToX = 3;
            int startX;
            int endX;
            // Two clip regions stand for a window that wraps past the origin: it starts at the
            // second region's start minus one length and ends at the first region's end.
            if(clipRegions.size() > 1) {
                startX = clipRegions.get(1).start-seqLength;
                endX = clipRegions.get(0).end;
            }
            else {
                CanvasSpans.CanvasSpan clipRegion = clipRegions.get(0);
                startX = clipRegion.start;
                endX = clipRegion.end;
                // A clip region covering the whole sequence is turned into an unbounded window
                // tested once. Example: length 100 with clip 0..99.
                if(startX == 0 && endX == seqLength - 1) {
                    startX = Integer.MIN_VALUE;
                    endX = Integer.MAX_VALUE;
                    paddingToAddToX = 1;                   
                }
            }
            // Example: length 100, clip 40..70 and interval 150..160: the first turn tests 40..70
            // and misses, the second tests 140..170 and adds 150..160.
            for (int i = 0; i < paddingToAddToX; i++) {
                if(intervalEnd >= startX && intervalStart <= endX) {
                    int actualStart;
                    int actualEnd;
                    // Between-bases intervals keep their exact ends, because clipping them could
                    // turn the zero-width point into an empty range.
                    if(interval.isBetweenBases()) {
                        actualStart = intervalStart;
                        actualEnd = intervalEnd;
                    }
                    else {
                        actualStart = Math.max(startX, intervalStart);
                        actualEnd = Math.min(endX, intervalEnd);
                    }
                    addLabel(intervalLayouts, renderContext, annotation, currentInterval, interval, offset, atTop, useInterval, viewerState, actualStart, actualEnd, alternateDisplayName);
                }
                startX += seqLength;
                endX += seqLength;
            }
        }
        else {
            int originalStart = codePageStart;
            // Trimmed rows in view narrow the page to the row's non-gap bases: from the leading
            // gap length to one before the trailing gaps start index. Rows with a repeat whose
            // trailing gaps start beyond it are left as they are.
            if(annotation.getSequenceIndex() >= 0 && (!viewerState.untrimmedRows.contains(annotation.getSequenceIndex()))) {
                SequenceCharSequence charSequence = viewerState.sequences.getSequence(annotation.getSequenceIndex());
                if(viewerState.getRepeatLength() <= 0 || charSequence.getTrailingGapsStartIndex() <= viewerState.getRepeatLength()) {
                    if(codePageStart < charSequence.getLeadingGapsLength()) {
                        codePageStart = charSequence.getLeadingGapsLength();
                    }
                    if(codePageEnd >= charSequence.getTrailingGapsStartIndex()) {
                        codePageEnd = charSequence.getTrailingGapsStartIndex() - 1; //-1 => index in sequence
                    }
                }
            }
            // The linear view supports only a single clip region and stops the paint with a
            // RuntimeException otherwise.
            if(clipRegions.size() != 1) {
                throw new RuntimeException(" there should be a single clip region");
            }
            CanvasSpans.CanvasSpan clipRegion = clipRegions.get(0);
            // Visible window is the clip region intersected with the page; the interval is then
            // intersected with that window.
            int visibleStart = Math.max(clipRegion.start, codePageStart);
            int visibleEnd = Math.min(clipRegion.end, codePageEnd);
            int clipAdjustedIntervalStart = Math.max(visibleStart, intervalStart);
            int clipAdjustedIntervalEnd = Math.min(visibleEnd, intervalEnd);
            
            // A start one past the end marks a zero-width point between bases. It is dropped when
            // outside the window, and also when it sits exactly at the start of a window whose
            // page started above 0.
            if(intervalStart == intervalEnd + 1) {
                if(visibleStart > intervalStart || visibleEnd < intervalEnd) {
                    return;
                }
                else if(originalStart > 0 && visibleStart == intervalStart) {
                    return;
                }
            }
            else if(clipAdjustedIntervalEnd < clipAdjustedIntervalStart) {
               return;
            }
            addLabel(intervalLayouts, renderContext, annotation, currentInterval, interval, offset, atTop, useInterval, viewerState, clipAdjustedIntervalStart, clipAdjustedIntervalEnd, alternateDisplayName);
        }
    }

    /**
     * The two int arguments are the clipped first and last bases. Focus is set when this
     * annotation is the focused key of its sequence or related to it, and both flags stay false
     * when the context excludes selection.
     */
    private static void addLabel(List<IntervalLayout> intervalLayouts, RenderContext renderContext, EditableAnnotation annotation, int currentInterval, SequenceAnnotationInterval interval, int offset, boolean atTop, boolean useInterval, SequenceViewer2 viewerState, int originalStart, int originalEnd, String alternameDisplayName)
    {
        boolean focused = false;
        boolean selected = false;
        if(renderContext.includeSelection) {
            int sequenceIndex = annotation.getSequenceIndex();
            AnnotationKey focusedKey = viewerState.selection.getFocusedKey(sequenceIndex);
            if(annotation.getKey().equals(focusedKey) || viewerState.selection.isRelated(focusedKey, annotation.getKey())) {
                focused = true;
            }
            if(annotation.isSelected()) {
                selected = true;
            }
        }
        IntervalLayout intervalLayout = new IntervalLayout(viewerState, annotation, currentInterval, interval, originalStart, originalEnd, offset, false, selected, focused, atTop, useInterval, alternameDisplayName);
        intervalLayouts.add(intervalLayout);
    }



    /**
     * Draws one layout's icon with its color, arrow settings and horizontal drawing limits, then
     * adds cut-site arrows for restriction sites.
     */
    private static void drawAnnotationShape(IntervalLayout intervalLayout, RenderContext renderContext, boolean thinBars) {
        final EditableAnnotation annotation = intervalLayout.owner;
        final SequenceAnnotationInterval interval = intervalLayout.interval;
        SequenceViewer2 viewerState = renderContext.viewerState;
        final Color color = annotationColor(annotation, viewerState, intervalLayout.typeName);
        AnnotationIcon icon = annotation.getIcon();
        int paddingRelativeToParent = viewerState.metrics.getLeftPadding();
        // Left edge of the drawable area: bounds x plus the viewer's left padding; the right edge
        // is this plus the bounds width.
        int remainingLayoutX = renderContext.bounds.x + paddingRelativeToParent;
        // Arrow size option, passed to the icon settings as yPos.
        int yPos = viewerState.options.shapeOptions.arrowSize.value();
        boolean renderTriangle = viewerState.options.annotationOptions.showArrows() && annotation.isDirectional();

        // In gene shape mode a gene drawn under its own type gets a halved arrow size of at least
        // 7 and no triangle. Example: arrow size 10 gives 7, 20 gives 10.
        if(GeneShapeMode.isActive() && "gene".equals(annotation.getType())) {
            if(intervalLayout.typeName == null || intervalLayout.typeName.equals(annotation.getType())) {
                yPos = Math.max(7, yPos/2);
                renderTriangle = false;
            }
        }

        AnnotationIcon.RenderSettings iconSettings = new AnnotationIcon.RenderSettings(
                renderContext.graphics, 
                intervalLayout.start,
                intervalLayout.extent,
                intervalLayout.rowOffset,
                intervalLayout.direction,
                interval,
                viewerState.metrics.charWidth,
                intervalLayout.gap,
                intervalLayout.spacing,
                color,
                intervalLayout.leftOpen,
                intervalLayout.rightOpen,
                intervalLayout.betweenIntervals || annotation.hasSourceName(),
                thinBars,
                renderTriangle,
                viewerState.metrics.getMajorIconWidth(),
                viewerState.metrics.getMinorIconWidth(),
                annotation.hasSourceName(),
                intervalLayout.truncatedStart,
                viewerState.options.annotationOptions.showShadows(),
                remainingLayoutX,
                remainingLayoutX+renderContext.bounds.width,
                yPos,
                renderContext.renderOptions.detailed
        );

        // Hidden layouts, the ones drawn in layer -1, use the icon's hidden rendering.
        if(intervalLayout.hidden) {
            icon.drawHidden(iconSettings);
        }
        else {
            icon.draw(iconSettings);
        }
        // Cut markers reuse the outline and inside colors the icon settings worked out, with the
        // annotation color as fill.
        if(annotation.getType().equals("restriction site"))  {
            drawCutSiteMarkers(renderContext, annotation, interval, iconSettings.getOutlineColor(), iconSettings.getInsideColor(), color);
        }
    }





    /**
     * Turns a layout's first and last base into a pixel span on the canvas, works out open ends
     * and edge extensions, and stores them with setLayout. It then builds the label text, finds
     * the room available around the shape, and stores the text position and any truncated text
     * with setTextInfo.
     */
    private static void positionLabel(IntervalLayout intervalLayout, RenderContext renderContext, List<Rectangle> tempSavedBounds) {

        final EditableAnnotation annotation = intervalLayout.owner;
        final int originalStart = intervalLayout.position;
        int originalEnd = intervalLayout.end;
        final int alignment = annotation.getSequenceIndex();
        AnnotationKey annotationKey = annotation.getKey();
        final SequenceAnnotationInterval interval = intervalLayout.interval;
        SequenceViewer2 viewerState = renderContext.viewerState;
        GeneiousGraphics2D graphics = renderContext.graphics;
        final int seqLength = viewerState.sequences.getLength(alignment);
        GraphicsPainter painter = viewerState.painter;
        SequenceLayout.CanvasPosition canvasPosition = SequenceLayout.CanvasPosition.ANNOTATION;
        // Wrapped views cap a layout at one sequence length. Example: start 10, length 100 and end
        // 150 give end 109.
        if(painter.isWrapped() && originalEnd >= originalStart + seqLength) {
            originalEnd = originalStart + seqLength - 1;
        }
        Point2D start = viewerState.canvasLayout.pointAt(alignment, originalStart, canvasPosition, annotationKey, anchorStart);
        Point2D end = viewerState.canvasLayout.pointAt(alignment, originalEnd, canvasPosition,  annotationKey, anchorEnd);
        final double baseWidth = viewerState.metrics.charWidth / 2.0;
        // When the next base is on the same line and its left edge rounds to this base's right
        // edge, the end is pulled back one pixel.
        if(originalEnd < viewerState.sequences.getLength(alignment) - 1) {
           Point2D nextStart = viewerState.canvasLayout.pointAt(alignment, originalEnd+1, canvasPosition,  annotationKey, anchorNext);
           if(nextStart.getY() == end.getY() && nextStart.getX() >= end.getX()) {
               boolean nextStartCloseEnough = Math.round(nextStart.getX() - baseWidth) == Math.round(end.getX() + baseWidth);
               if(nextStartCloseEnough) {
                   //the next base starts right where this one ends, so move the end back a pixel
                   end.setLocation(end.getX()-1, end.getY());
               }

           }
        }
        boolean betweenInterval = false;
        // A between-bases layout collapses both points onto the right edge of its end base, half a
        // character width past the end point.
        if(originalStart == originalEnd + 1) {
            Point2D actualTranslatedStart = new Point2D.Double(end.getX()+baseWidth, end.getY());
            betweenInterval = true;
            start = actualTranslatedStart;
            end = actualTranslatedStart;
        }

        int leftExtendPixels = 0;
        int rightExtendPixels = 0;

        // An end is open only when the layout reaches the interval's end on that side and the
        // interval points that way.
        boolean sequenceIsLeftOpen = (interval.getMinimumIndex() - 1 == originalStart) && interval.getDirection().isDirectedLeft();
        boolean sequenceIsRightOpen = (interval.getMaximumIndex() - 1 == originalEnd) && interval.getDirection().isDirectedRight();


        // Left extension is -1 when the interval's To lies before the layout start, then +1 when
        // its From does; the second test wins. Example: 1-based From 5 and layout start 20 give
        // +1. Truncation at the start overrides it by direction and closes the left end.
        if(interval.getTo() - 1 < originalStart) {
            leftExtendPixels = -1;
        }
        if(interval.getFrom() - 1 < originalStart) {
            leftExtendPixels = 1;
        }
        if(interval.isTruncatedAtMinimumIndex()) {
            leftExtendPixels = interval.getDirection().isDirectedLeft() ?  -1 : 1;
            sequenceIsLeftOpen = false;
        }

        // Right extension mirrors the left: +1 when To lies past the layout end, then -1 when From
        // does, and truncation at the end overrides it by direction.
        if(interval.getTo() - 1 > originalEnd) {
            rightExtendPixels = +1;
        }
        if(interval.getFrom() - 1 > originalEnd) {
            rightExtendPixels = -1;
        }
        if(interval.isTruncatedAtMaximumIndex()) {
            rightExtendPixels = interval.getDirection().isDirectedLeft() ? -1 : 1;
            sequenceIsRightOpen = false;
        }


        // Direction used for drawing has arrows only on open ends, so a clipped interval shows no
        // arrowhead at the cut side.
        SequenceAnnotationInterval.Direction adjustedDirection =  SequenceAnnotationInterval.Direction.valueOf(sequenceIsLeftOpen, sequenceIsRightOpen);

        // Pixel span runs from half a character before the start point to half after the end
        // point, rounded.
        int eventualStart = (int) Math.round(start.getX() - baseWidth);
        int eventualEnd = (int) Math.round(end.getX() + baseWidth);

        // Widens spans under 2 pixels, one pixel at a time, left first. Example: both ends at 100
        // become 99..101.
        while(eventualEnd - eventualStart < 2) {
            eventualStart -= 1;
            if(eventualEnd - eventualStart < 2) {
                eventualEnd += 1;
            }
        }

        int shapeYCenter = (int)Math.round(start.getY());
        int height = annotation.getIcon().getHeight(false, viewerState.metrics.getMajorIconWidth(), viewerState.metrics.charWidth, viewerState.metrics.getMinorIconWidth(), interval, viewerState.options.shapeOptions.arrowSize.value());
        // Top and bottom come from half the icon height either side of the centre, so odd heights
        // round down.
        int top = shapeYCenter - height/2;
        int bottom = shapeYCenter + height/2;
        // In the circular view a span that runs from more than 25 pixels left of the viewport
        // centre to past it is cut to start 25 pixels left of it, when exactly one saved bound
        // with positive x exists and the centre is positive.
        if(painter.isCircular()) {
            int xAtCentreOfViewport = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getViewportCenterX(bottom, bottom);
            if(eventualStart < xAtCentreOfViewport-25 && eventualEnd > xAtCentreOfViewport && tempSavedBounds.size() < 2 && tempSavedBounds.get(0).x > 0 && xAtCentreOfViewport > 0) {
                eventualStart = xAtCentreOfViewport-25;
            }
        }
        int minStartAndEnd = eventualStart;
        int maxStartAndEnd = eventualEnd;

        // Labels of centered icons hang off the shape centre; others use the top edge for
        // truncatedStart layouts and the bottom edge otherwise.
        int labelRefY = shapeYCenter;
        if(!annotation.getIcon().isCentered()) {
            labelRefY = intervalLayout.truncatedStart ? top : bottom;
        }
        // Text bounds along the row come from the painter; unbounded values are Integer.MIN_VALUE
        // and Integer.MAX_VALUE.
        int minTextBoundsY = painter.getMinTextX(labelRefY, labelRefY, renderContext.bounds);
        int maxTextBoundsY = painter.getMaxTextX(labelRefY, labelRefY, renderContext.bounds);

        int lineHeight = viewerState.metrics.getWrapWidth();
        // Starts as whether the layout is displayed; later tests clear it when the shape cannot
        // share space with the text bounds.
        boolean overlapping = intervalLayout.isDisplayed();
        // For finite bounds in a wrapped view, tries the bounds shifted by -1, 0 and +1 wrap
        // widths and keeps the shift with the most overlap. Example: bounds 0..500, wrap 600 and
        // shape 650..700 give overlap only at +1. With no overlap at all, no text is placed.
        if(painter.isWrapped()) {
            if(minTextBoundsY != Integer.MIN_VALUE && maxTextBoundsY != Integer.MAX_VALUE) {
                //check perturbation to see if overlap can be reduced
                int maxPurterbation = 0;
                int bestPerturbation = -2;
                for (int i = -1; i <= 1; i++) {
                   int shiftedTop = minTextBoundsY+i*lineHeight;
                   int shiftedBottom = maxTextBoundsY+i*lineHeight;
                   if(!((eventualStart > shiftedBottom || eventualEnd < shiftedTop))) {
                       int overlapTop = Math.max(shiftedTop, minStartAndEnd);
                       int overlapBottom = Math.min(shiftedBottom, maxStartAndEnd);
                       int numberOfOverlappingPixels = overlapBottom-overlapTop;
                       if(numberOfOverlappingPixels > maxPurterbation) {
                           maxPurterbation = numberOfOverlappingPixels;
                           bestPerturbation = i;
                       }
                   }
               }
               if(bestPerturbation > -2) {
                   minTextBoundsY += bestPerturbation*lineHeight;
                   maxTextBoundsY += bestPerturbation*lineHeight;
                }
               else {
                   overlapping = false;
                }
            }
        }
        else {
            // In the linear view a left padding moves the lower bound right by the padding plus 5
            // and the upper bound by the padding minus 1.
            int extraSpaceAfterMax = viewerState.metrics.getLeftPadding();
            if(extraSpaceAfterMax > 0) {
                int padding = 5;
                final int minDrawMargin = 1;
                minTextBoundsY += extraSpaceAfterMax + padding;
                maxTextBoundsY += extraSpaceAfterMax - minDrawMargin;
            }
        }

        if(eventualEnd < minTextBoundsY || eventualStart > maxTextBoundsY) {
            overlapping = false;
        }

        // Text span is the overlap of text bounds and shape span, and the connector line runs
        // LABEL_PADDING pixels beyond it on each side.
        int tempStartX = Math.max(minTextBoundsY, minStartAndEnd);
        int tempEndX = Math.min(maxTextBoundsY, maxStartAndEnd);
        int lineStartX = tempStartX - LABEL_PADDING;
        int lineEndX = tempEndX + LABEL_PADDING;

        // Spans under 20 pixels collapse to their midpoint; wider ones shrink by 10 pixels on each
        // side. Example: 100..110 becomes 105..105, and 100..200 becomes 110..190.
        if(tempEndX - tempStartX < 20) {
            int xMid = (tempEndX - tempStartX)/2;
            tempStartX += xMid;
            tempEndX = tempStartX;
        }
        else {
            tempEndX -= 10;
            tempStartX += 10;
        }

        Annotation.AnnotationSpan boundsRelevantToTextOnly = new Annotation.AnnotationSpan(tempStartX, tempEndX, lineStartX, lineEndX, labelRefY);

        // Stored before the NONE check, so shapes are still drawn when labels are turned off.
        intervalLayout.setLayout(eventualStart, eventualEnd, shapeYCenter, adjustedDirection, leftExtendPixels, rightExtendPixels, boundsRelevantToTextOnly);
        EditableAnnotation annot = annotation;
        AnnotationTextLocation annotationTextLocation = (AnnotationTextLocation)viewerState.options.annotationOptions.textLocation.getValue();
        if(annotationTextLocation == AnnotationTextLocation.NONE) {
            return;
        }
        // The type record decides which parts the label text contains.
        AnnotationType annotationType = viewerState.annotationManager.getAnnotationType(annotation.getType());
        String label = buildLabelText(viewerState, annot, annotationType);
        if (annotation.getType().equals("restriction site") &&
            (Boolean) viewerState.options.restrictionOptions.showCutPositions.getValue())
        {
            label += cutSiteLabel(viewerState, annotation, interval);
        }
        // Text placement is worked out only for overlapping, directional annotations with a
        // non-empty label.
        if(overlapping && annot.isDirectional() && label.length() > 0) {
            // Label room is measured over the whole interval in 0-based bases, not only the
            // clipped part this layout covers.
            int labelStartInSequence = (interval.getMinimumIndex()) - 1;
            int labelEndInSequence = (interval.getMaximumIndex()) - 1;
            boolean leadingTruncated = interval.isTruncatedAtMinimumIndex();
            boolean trailingTruncated = interval.isTruncatedAtMaximumIndex();
            if(painter.isWrapped() && labelEndInSequence >= labelStartInSequence + seqLength) {
                labelEndInSequence = labelStartInSequence + seqLength - 1;
            }
            // In the linear view the label range is kept to the row's non-gap part, starting at
            // the leading gap length plus one and ending at the trailing gaps start index.
            if(!(viewerState.painter.isWrapped())) {
                if(annotation.getSequenceIndex() >= 0) {
                    SequenceCharSequence sequence = viewerState.sequences.getSequence(annotation.getSequenceIndex());
                    if(labelStartInSequence < sequence.getLeadingGapsLength() + 1) {
                        labelStartInSequence = sequence.getLeadingGapsLength() + 1;
                    }
                    if(labelEndInSequence > sequence.getTrailingGapsStartIndex()) {
                        labelEndInSequence = sequence.getTrailingGapsStartIndex();
                    }
                }
            }
            // With code-page splitting the label range is clamped to the page holding the layout
            // start and marked truncated where cut. Example: page length 60 and start 75 give page
            // 60..119.
            if(viewerState.options.codePageOptions.splitByCodePage.value()) {
                //we need to check the start and end are within this code page
                int codePageStart = originalStart - originalStart%viewerState.metrics.codePageLength;
                int codePageEnd = codePageStart + viewerState.metrics.codePageLength - 1;
                if(labelStartInSequence < codePageStart) {
                    labelStartInSequence = codePageStart;
                    leadingTruncated = true;
                }
                if(labelEndInSequence > codePageEnd) {
                    labelEndInSequence = codePageEnd;
                    trailingTruncated = true;
                }
            }
            // Margins are a 3-pixel tick plus 10 on a side the interval points to, or 3 otherwise:
            // 13 or 6 pixels.
            final int tick = 3;
            int minX = tick + (interval.getDirection().isDirectedLeft() ? 10 : 3);
            int maxX = tick + (interval.getDirection().isDirectedRight() ? 10 : 3);

            Point2D labelAnchorStart = viewerState.canvasLayout.pointAt(alignment, labelStartInSequence, canvasPosition, annotationKey, anchorStart);

            // Text span covers both the shape and the label range's anchors, with one pixel spare
            // on each side.
            int startTextAt = Math.min(eventualStart, (int) Math.round(labelAnchorStart.getX() - baseWidth)) - 1;
            Point2D labelAnchorEnd = viewerState.canvasLayout.pointAt(alignment, labelEndInSequence, canvasPosition,  annotationKey, anchorEnd);
            int endTextAt = Math.max(eventualEnd, (int) Math.round(labelAnchorEnd.getX() + baseWidth)) + 1;
            // A between-bases label uses the span between its two anchors, widened to at least 4
            // pixels, one pixel at a time, left first.
            if(betweenInterval) {
                startTextAt = (int) Math.round(labelAnchorEnd.getX());
                endTextAt = (int) Math.round(labelAnchorStart.getX());
                
                while(endTextAt - startTextAt < 4) {
                    startTextAt -= 1;
                    if(endTextAt - startTextAt < 4) {
                        endTextAt += 1;
                    }
                }
            }
            // A label can sit inside a shape when it is one character on a between-bases or
            // one-base interval, or up to three characters on an interval of the same length, such
            // as "ATG" on three bases.
            boolean labelCanBeInside = (betweenInterval || interval.getLength() == 1) && label.length() == 1;
            if(!labelCanBeInside) {
                if(label.length() <= 3 && interval.getLength() == label.length() ) {
                    labelCanBeInside = true;
                }
            }
            boolean labelDoesNotFit = startTextAt < minTextBoundsY-2 || endTextAt > maxTextBoundsY;
            // Inside labels at zoom 1 or more that fit the text bounds, with 2 pixels of slack on
            // the left, use 1-pixel margins and are never truncated.
            boolean requiresScale = labelCanBeInside && viewerState.zoom.scale >= 1d && !(labelDoesNotFit);
            if(requiresScale) {
                minX = 1;
                maxX = 1;
            }
            // Span and margins before any viewport clamping, kept for centring single-line labels
            // below.
            int actualStartX = startTextAt + minX;
            int actualEndX = endTextAt - maxX;
            int actualMinX = minX;
            int actualMaxX = maxX;

            double minAvailableX;
            // Linear view: text may not start left of viewportIndex, and a span past the bounds'
            // right edge plus the left padding is cut there with only the tick as its right
            // margin.
            if(!painter.isCircular()) {
                minAvailableX = renderContext.viewportIndex;
                double viewPortRect = renderContext.bounds.getMaxX() + 1 + viewerState.metrics.getLeftPadding();

                if(endTextAt > viewPortRect) {
                    endTextAt = (int) Math.ceil(viewPortRect);
                    maxX = tick;
                }
            }
            else {
                // Circular view: moves the reference x by one wrap width toward the text region's
                // centre when it lies more than half a width away, does the same for the viewport
                // centre, then centres the label on the reference x within the span.
                int xAtCentreOfViewport = renderContext.viewportIndex;
                int centerofTextRegion = (startTextAt + endTextAt)/2;
                if(xAtCentreOfViewport < (centerofTextRegion - lineHeight/2)) {
                    //snap to grid
                    xAtCentreOfViewport += lineHeight;
                }
                if(xAtCentreOfViewport > (centerofTextRegion + lineHeight/2)) {
                    xAtCentreOfViewport -= lineHeight;
                }
                minAvailableX = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getViewportCenterX(top, bottom);
                if(minAvailableX < (xAtCentreOfViewport - lineHeight/2)) {
                    //snap to grid
                    minAvailableX += lineHeight;
                }
                if(minAvailableX > (xAtCentreOfViewport + lineHeight/2)) {
                    minAvailableX -= lineHeight;
                }
                int textWidth = TextUtilities.getStringWidth(label, viewerState.metrics.getFont(), renderContext.graphics2D);
                int proposedYPos = (xAtCentreOfViewport - textWidth/2);
                if(proposedYPos > (endTextAt - textWidth - minX - maxX)) {
                    proposedYPos = (endTextAt - textWidth - minX - maxX);
                }
                if(proposedYPos < startTextAt) {
                    proposedYPos = startTextAt;
                }
                startTextAt = proposedYPos;
            }

            // Text pushed right to the minimum keeps only the tick as its left margin.
            if(startTextAt < minAvailableX) {
                startTextAt = (int) minAvailableX;
                minX = tick;
            }
            // Linear view reserves an icon's width plus 8 pixels on a side where the text was
            // pushed inward or the label range was truncated.
            int iconWidth = IconMetrics.getWidth()+8;
            if(!viewerState.painter.isCircular()) {
                if(startTextAt > actualStartX || leadingTruncated) {
                    minX += iconWidth;
                }
                if(endTextAt < actualEndX || trailingTruncated) {
                    maxX += iconWidth;
                }
            }
            int availableWidth = endTextAt - startTextAt - minX - maxX;
            // True when the icon allows text inside and the layout has no separate type name.
            boolean labelLargerThanAvailableSpace = annotation.getIcon().allowsTextInside() && intervalLayout.typeName == null;
            // INSIDE labels with 1 pixel or less of room get no text info at all.
            if(availableWidth <= 1 && annotationTextLocation == AnnotationTextLocation.INSIDE && labelLargerThanAvailableSpace) {
                //insufficient room available
            }
            else {
                // Labels over 1000 characters are cut to 997 plus "...", 1000 characters in all.
                if(label.length() > 1000) {
                    label= label.substring(0, 997) + "...";
                }
                String wrappedLabelToUse = label;
                // Unless the label needs the fixed 1-pixel margins, text that may sit inside is
                // cut to the available width.
                if (!requiresScale)
                {
                    if (annotationTextLocation.allowsInside() && 
                        labelLargerThanAvailableSpace)
                    {
                        wrappedLabelToUse = TextUtilities.truncateToWidth(label, viewerState.metrics.getFont(), availableWidth, 1, renderContext.graphics2D);
                    }
                }
                String displayedLabel = wrappedLabelToUse;
                // The cut text is shown only for INSIDE placement, or inside-when-possible
                // placement where cutting changed nothing; otherwise the full label is used.
                boolean labelDoesNotFitOnOneLine = labelLargerThanAvailableSpace && (annotationTextLocation == AnnotationTextLocation.INSIDE || (annotationTextLocation.isInsideWhenPossible() && displayedLabel.equals(label)));
                if(!labelDoesNotFitOnOneLine) {
                    displayedLabel = label;
                }
                // Text baseline is the shape centre plus the font height.
                int textBottom = (int) (shapeYCenter+Math.round(viewerState.metrics.getFontHeight(viewerState.metrics.getFont())));
                int displayedWidth = (int) Math.round(TextUtilities.getTextBounds(displayedLabel, viewerState.metrics.getFont(), renderContext.graphics2D).width);
                int lineWidth = (int) Math.round(TextUtilities.getTextBounds(wrappedLabelToUse, viewerState.metrics.getFont(), renderContext.graphics2D).width);

                // Inside labels are centred in the span and nudged 3 pixels against their
                // direction. Example: span 100..140 and width 20 give 111, or 108 when the
                // interval runs left to right.
                int startXOffset = startTextAt + minX;
                if(labelCanBeInside) {
                    startXOffset = startTextAt + (endTextAt - startTextAt - lineWidth + 2)/2;
                    if(intervalLayout.interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                        startXOffset -= 3;
                    }
                    else if(intervalLayout.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                        startXOffset += 3;
                    }
                }
                else {
                    if(!viewerState.painter.isCircular()) {
                        //move single line annotations over as far as possible without intersecting icon
                        int lineXOffset = actualStartX + actualMinX + (actualEndX - actualMaxX - (actualStartX + actualMinX) - lineWidth)/2;
                        if(lineXOffset > endTextAt - maxX - lineWidth) {
                            startXOffset = endTextAt - maxX - lineWidth;
                        }
                        else if(lineXOffset > startXOffset) {
                            startXOffset = lineXOffset;
                        }
                    }
                }

                // First argument is true when the label fits on one line.
                intervalLayout.setTextInfo(!labelDoesNotFitOnOneLine, startXOffset, textBottom, displayedLabel, wrappedLabelToUse, displayedWidth);
            }
        }
    }

    /**
     * Builds " (" plus each cut position run through StringUtilities.commaFormat, separated by ";
     * ", then ")", or " (no cut sites)" when there are none. The for loop does all of its work in
     * its update clause.
     */
    private static String cutSiteLabel(SequenceViewer2 viewerState, EditableAnnotation annotation, SequenceAnnotationInterval interval) {
        //List the cut site positions
        String annotationLabel = "";
        List<CutSite> cutSites = annotation.getRestrictionSites();
        String prefix = annotationLabel + " (";
        Iterator iterator = cutSites.iterator();
        if(iterator.hasNext()) {
            prefix += StringUtilities.commaFormat(cutSitePosition(viewerState, annotation.getSequenceIndex(), interval, (CutSite) iterator.next()));
            for(; iterator.hasNext(); prefix += (new StringBuilder()).append("; ").append(StringUtilities.commaFormat(cutSitePosition(viewerState, annotation.getSequenceIndex(), interval, (CutSite) iterator.next()))).toString()) {
                // Do Nothing.
            }
        }
        else {
            prefix += "no cut sites";
        }
        return prefix + ")";
    }

    /**
     * On a circular sequence a position is brought back into 1..length with one correction.
     * Example: length 1000 turns 1003 into 3 and 0 into 1000.
     */
    private static int cutSitePosition(SequenceViewer2 viewerState, int sequenceUniqueId, SequenceAnnotationInterval interval, CutSite cutSite) {
        int position = cutSiteCoordinate(interval, cutSite);
        if (viewerState.isCircularSequence(sequenceUniqueId)) {
            int length = viewerState.sequences.getLength(sequenceUniqueId);
            if(position > length) {
                position -= length;
            }
            if(position < 1) {
                position += length;
            }
        }
        return position;
    }

    /**
     * Forward intervals cut at From plus the top offset; reverse intervals at From minus the
     * bottom offset plus one. Example: From 100, To 90 and bottom offset 4 give 97.
     */
    private static int cutSiteCoordinate(SequenceAnnotationInterval interval, CutSite cutSite) {
        if (interval.getFrom() <= interval.getTo()) {
            return (interval.getFrom() + cutSite.topCutOffset);
        }
        else {
            return (interval.getFrom() - cutSite.bottomCutOffset) + 1;
        }
    }

    /**
     * Collects, in order, the display name, the type's display name and each shown qualifier's
     * value, as the type allows, and joins them with "; ". An Editing History qualifier on an
     * annotation with history is formatted by EditingHistoryFormatter instead of read as a value.
     */
    private static String buildLabelText(SequenceViewer2 viewerState, EditableAnnotation annotation, AnnotationType annotationType) {
        List<Object> toShow = new ArrayList<Object>();
        if(annotationType.showsName()) {
            toShow.add(annotation.getDisplayName());
        }
        if(annotationType.showsTypeName()) {
            toShow.add(annotationType.displayName);
        }
        for (String qualifierName : qualifiersToShow(viewerState, annotationType, annotation))
        {
            if (annotation.hasEditingHistory() && "Editing History".equals(qualifierName))
            {
                toShow.add(EditingHistoryFormatter.format(viewerState, annotation, true));
            }
            else
            {
                toShow.add(annotation.getQualifierValue(qualifierName));
            }
        }
        return StringUtilities.join("; ", toShow);
    }

    /**
     * Starts from the type's qualifier list and appends the generator's dynamic qualifiers that
     * are not already in it. The type's list is copied before anything is added, so it stays
     * unchanged.
     */
    private static List<String> qualifiersToShow(SequenceViewer2 viewerState, AnnotationType annotationType, EditableAnnotation annotation) {
        List<String> toShow = annotationType.getQualifiersToShow();
        String generatorName = annotation.getGeneratorName();
        if(generatorName != null) {
           SequenceAnnotationGenerator generator = viewerState.generators.getGenerator(generatorName);
           List<String> dynamicQualifiers = generator.getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(viewerState.generators.getCurrentOptions(generator));
            if(!dynamicQualifiers.isEmpty()) {
                toShow = new ArrayList<String>(toShow);
                for (String dynamicQualifier : dynamicQualifiers)
                {
                    if(!toShow.contains(dynamicQualifier)) {
                        toShow.add(dynamicQualifier);
                    }
                }
            }
        }
        return toShow;
    }

    /**
     * Parts of a label, drawn in separate passes per layer so text always lands on top of lines.
     */
    static enum DrawWhat {
        TextInsideImage,
        Lines,
        TextOutsideImage;
    }


    /**
     * Draws one part of one layout's label and does nothing for layouts without a layout.
     * Truncated layouts draw their outside label and connector line; the others draw only inside
     * text, and only when both options and icon allow it.
     */
    private static void drawLabelPart(IntervalLayout intervalLayout, RenderContext renderContext, DrawWhat what) {
        EditableAnnotation annotation = intervalLayout.owner;
        SequenceViewer2 viewerState = renderContext.viewerState;
        AnnotationSelection annotationSelection = viewerState.selection;
        boolean joined = false;
        if(intervalLayout.hasLayout) {
            if(intervalLayout.truncated) {
                if(what == DrawWhat.TextInsideImage) {
                   return;
                }
                final Color color = annotationColor(intervalLayout.owner, viewerState, null);
                boolean drawFaded = false;
                // In the circular view with a selection, outside labels are faded unless the
                // annotation is selected or one of its intervals meets a selected region of its
                // sequence. With 10 or more regions the intervals are not checked and the label
                // stays faded.
                if(annotationSelection.hasSelection() && viewerState.painter.isCircular()) {
                    drawFaded = true;
                    if(annotation.isSelected()) {
                        drawFaded = false;
                    }
                    List<SelectedRegion> selectedRegionList = annotationSelection.getSelectionState().getRegions();
                    if(selectedRegionList.size() < 10) {
                        for (SelectedRegion selectedRegion : selectedRegionList) {
                            if(selectedRegion.getSequenceIndices().contains(annotation.getSequenceIndex())) {
                                SequenceAnnotationInterval selectedInterval = new SequenceAnnotationInterval(selectedRegion.getInterval());
                                int circularLength = viewerState.sequences.getCircularLength(annotation.getSequenceIndex());
                                int count = annotation.getNumberOfIntervals();
                                for(int i=0; i<count; i++) {
                                    SequenceAnnotationInterval interval = annotation.getInterval(i);
                                    if(circularLength >= 0) {
                                        if(interval.intersectsWithInCircularSequence(selectedInterval, circularLength)) {
                                            drawFaded = false;
                                        }
                                    }
                                    else{
                                        if(interval.intersectsWith(selectedInterval)) {
                                            drawFaded = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Graphics2D g2 = renderContext.graphics2D;


                g2.setColor(color.darker());
                int yPosForLabel = intervalLayout.truncation.y;
                int xStartForLabel = intervalLayout.truncation.x;
                int shapeY = intervalLayout.linePosition.shapeY;
                // For icons that are not centred, the line's anchor moves 2 pixels toward the
                // label's side of the shape.
                if(!annotation.getIcon().isCentered()) {
                    shapeY += intervalLayout.truncatedStart? -2 : 2;
                }                
                Point shapePoint = new Point(intervalLayout.truncation.anchorX, shapeY);
                // Anchor is in layout coordinates and goes through the painter's transform, while
                // the line end and label position are used as stored.
                shapePoint = viewerState.painter.transform(shapePoint);
                if(what == DrawWhat.Lines) {
                    // A 3-pixel white line is drawn first and the 1-pixel colored line over it,
                    // giving a white outline around each connector.
                    g2.setStroke(new BasicStroke(3f));
                    g2.setColor(Color.WHITE);
                    g2.drawLine(shapePoint.x, shapePoint.y, intervalLayout.truncation.lineEndX, intervalLayout.truncation.lineEndY);
                    g2.setStroke(new BasicStroke(1f));
                }
                Font beforeCustomization = null;
                // Labels of open-ended intervals use bold text and a 2-pixel stroke.
                boolean useEdges = intervalLayout.rightOpen || intervalLayout.leftOpen;
                if(useEdges) {
                    g2.setStroke(new BasicStroke(2f));
                }
                Color textColor = color.darker();
                // Text is faded for between-interval connectors, for labels faded by the selection
                // test and for source-named annotations.
                boolean showAnnotationDetails = !intervalLayout.betweenIntervals && !drawFaded ;
                if(showAnnotationDetails) {
                    if(annotation.hasSourceName()) {
                       textColor = ColorBlender.fade(textColor);
                    }
                }
                else {
                    textColor =  ColorBlender.fade(textColor);
                }
                if(what == DrawWhat.Lines) {
                    g2.setColor(textColor);
                    g2.drawLine(shapePoint.x, shapePoint.y, intervalLayout.truncation.lineEndX, intervalLayout.truncation.lineEndY);
                }
                else {
                    // Background box is white in the circular view. In the linear view it is the
                    // alignment background above the sequences when there are several, white above
                    // a single sequence or below the sequences, and the row's own background color
                    // between them.
                    Color lineColor = Color.white;
                    SequenceViewer2 t = viewerState;
                    if(!t.painter.isCircular()) {
                        if(yPosForLabel < t.metrics.getSequenceTop()) {
                            if(t.getSequenceCount() > 1) {
                                lineColor = HighlightColors.ALIGNMENT_BACKGROUND;
                            }
                            else{
                                lineColor = Color.white;
                            }
                        }
                        else if(yPosForLabel > t.metrics.getSequenceTop()+t.painter.getSequenceHeight()) {
                            lineColor = Color.WHITE;
                        }
                        else {
                            lineColor = t.colorRenderer.backgroundColors.getBackgroundColor(renderContext.renderOptions.colorSource, intervalLayout.owner.getSequenceIndex(), intervalLayout.position, renderContext.renderOptions.colorOptions);
                        }
                    }
                    g2.setColor(lineColor);
                    int rectHeight = (int) Math.ceil(renderContext.lineHeight);
                    String text = intervalLayout.getDisplayText();
                    int width = TextUtilities.getStringWidth(text, g2.getFont(), g2);
                    if(useEdges) {
                        beforeCustomization = g2.getFont();
                        g2.setFont(g2.getFont().deriveFont(Font.BOLD));
                        FontRenderContext fontRenderContext = g2.getFontRenderContext();
                        TextLayout textLayout = new TextLayout(text, beforeCustomization, fontRenderContext);
                        TextLayout textLayoutLarge = new TextLayout(text, g2.getFont(), fontRenderContext);
                        double small = textLayout.getBounds().getWidth();
                        double large = textLayoutLarge.getBounds().getWidth();
                        // Extra width bold text takes over regular text. The label moves left by
                        // half of it when the line ends within the text, by all of it when the
                        // line ends past the text start, and never left of the bounds.
                        int offset = (int) (large - small);

                        if(intervalLayout.truncation.lineEndX >= xStartForLabel && intervalLayout.truncation.lineEndX <= xStartForLabel+intervalLayout.textOffset) {
                            xStartForLabel -= offset/2;
                        }
                        else if(intervalLayout.truncation.lineEndX > xStartForLabel) {
                            xStartForLabel -= offset;
                        }
                        if(xStartForLabel < renderContext.bounds.getMinX()) {
                            xStartForLabel = (int) renderContext.bounds.getMinX();
                        }
                        width = (int) large;
                    }
                    // Box starts 2 pixels left of the text and is one line tall, centred on the
                    // label's y, so the text is drawn on a solid background.
                    g2.fillRect(xStartForLabel-2, yPosForLabel-rectHeight/2, width + 2, rectHeight);

                    g2.setColor(textColor);
                    // Label y is the vertical centre, so the baseline offset is added to place the
                    // text on it.
                    g2.drawString(text, xStartForLabel, (int) (yPosForLabel+TextUtilities.getBaselineOffset(g2,  g2.getFont())));
                }
                // Restores the 1-pixel stroke and the regular font for the next label sharing this
                // graphics.
                g2.setStroke(new BasicStroke(1f));
                if(beforeCustomization != null) {
                    g2.setFont(beforeCustomization);
                }
            }
            else {
                // Inside text needs both a text location that allows inside labels and an icon
                // that allows text inside.
                if((!((AnnotationTextLocation)renderContext.viewerState.options.annotationOptions.textLocation.getValue()).allowsInside()) || !(annotation.getIcon().allowsTextInside())) {
                    return;
                }
                if(what == DrawWhat.TextInsideImage) {
                    if(intervalLayout.label.length() > 0) {
                        // Text color is derived from the annotation's fill color, so inside text
                        // stays readable on it.
                        Color color = ColorUtilities.getTextColor(annotationColor(intervalLayout.owner, viewerState, intervalLayout.typeName));
                        if(joined) {
                            color = ColorBlender.fade(color);
                        }
                        GeneiousGraphics2D graphics = renderContext.graphics;
                        graphics.setColor(color);
                        graphics.drawString(intervalLayout.label, intervalLayout.textX, intervalLayout.textY);
                    }
                }
            }
        }
    }

    /**
     * A track color editor is asked first, then the annotation's qualifiers, and the type color is
     * the fallback.
     */
    private static Color annotationColor(EditableAnnotation annot, SequenceViewer2 viewerState, String individualName) {
        Color color = null;
        // A layout's own type name, when given, overrides the annotation's type for the fallback
        // color.
        String typeName = individualName != null ? individualName : annot.getType();
        Color annotationTypeColor = viewerState.annotationManager.getTypeColor(typeName);
        if(annot.hasTrack()) {
            AnnotationTrack track = viewerState.annotationManager.getTrack(annot.getKey());
            if(track.getColorEditor() != null) {
                color = track.getColorEditor().getColor(annot, annotationTypeColor);
            }
        }
        if(color == null) {
            color = AnnotationColorEditor.getAnnotationColorFromQualifiers(annot);
        }

        if(color == null) {
            return annotationTypeColor;
        }
        return color;
    }
    
    /**
     * Darkens by 40 or by a fifth of the brightest channel, whichever is larger, and sets alpha to
     * 150. Example: (250, 100, 50) is darkened by 50.
     */
    public static Color darkenTranslucent(Color color) {
        final int maxColorDiff = 40;
        final int minColorDiff = 5;
        int reverseColorDifference = Math.max(maxColorDiff, color.getRed() / minColorDiff);
        reverseColorDifference = Math.max(reverseColorDifference, color.getGreen() / minColorDiff);
        reverseColorDifference = Math.max(reverseColorDifference, color.getBlue() / minColorDiff);
        Color newColor = ColorBlender.adjustBrightness(color, 0 - reverseColorDifference);
        return new Color(newColor.getRed(), newColor.getGreen(), newColor.getBlue(), 150);
    }

}
