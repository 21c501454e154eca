/*
 * Draws the annotations of one sequence row. Each visible piece of every annotation interval
 * becomes a Label, and further Labels come from spacer pieces that join split intervals or members
 * of the same annotation group. Each label's shape and text position on the canvas is then
 * measured. Text that cannot go inside its shape can be laid out as callouts outside the image,
 * and finally shapes, connector lines and text are painted in layered passes. render splits the
 * visible columns into ranges and renderRange drives the whole pipeline for each range.
 * Outside-text layouts are shared between calls through the precomputedLayout map: a call with
 * layout true fills it and a call with layout false reads it back.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.restrictionAnalysis.CutSite;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.rendering.ClipRegions;
import com.nordedex.plugins.sequenceviewer.rendering.ColorFader;
import com.nordedex.plugins.sequenceviewer.rendering.ColorScheme;
import com.nordedex.plugins.sequenceviewer.rendering.RegionRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;
import com.nordedex.utilities.ColorUtilities;
import com.nordedex.utilities.TextMetrics;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AnnotationShape;
import com.nordedex.geneious.common.logging.ActivityLog;

/**
 * Stateless apart from two static scratch points, so every entry goes through the static render
 * method with a RenderContext.
 */
public class AnnotationRenderer {

    /**
     * Bundles the inputs of one draw call so helper methods need only one parameter; textHeight is
     * measured from the viewer font once, when the context is built.
     */
    public static class RenderContext {
        final Rectangle bounds;
        final GeneiousGraphics2D graphics;
        final Graphics2D graphics2D;
        /**
         * When true, addLabel compares the selection start and end of the annotation's row with
         * the annotation's rank to mark labels as always visible or flagged.
         */
        final boolean reverseStrand;
        /**
         * Used by computeLabelLayout as the left screen edge for clamping text when not printing,
         * and as the starting screen offset when printing.
         */
        final int offset;
        final SequenceViewerManager viewer;
        public final RegionRenderer.DrawParams drawParams;
        public final double textHeight;

        public RenderContext(Rectangle bounds, GeneiousGraphics2D graphics, Graphics2D graphics2D, boolean reverseStrand, int offset, SequenceViewerManager viewer, RegionRenderer.DrawParams drawParams) {
            this.bounds = bounds;
            this.graphics = graphics;
            this.graphics2D = graphics2D;
            this.reverseStrand = reverseStrand;
            this.offset = offset;
            this.viewer = viewer;
            this.drawParams = drawParams;
            // Captured at construction, so a font change made later in viewer.settings is not
            // reflected in this context.
            textHeight = TextMetrics.getFontHeight(viewer.settings.getFont());
        }
    }

    /**
     * With grouping enabled exactly one clip range is expected (asserted) and is walked in
     * block-aligned chunks. For example, blockSize 10 and clip 3..25 give the ranges 3..9, 10..19
     * and 20..25. Without grouping, one symmetric range of three times the render radius is used,
     * and addLabelsForInterval later narrows it to the clip.
     */
    public static void render(RenderContext context, List<Rectangle> labelRects, int row, List<ClipRegions.ClipRange> clips, boolean layout, Map<Label.LabelKey, LabelBox.Layout> precomputedLayout) {
        SequenceViewerManager viewer = context.viewer;
        context.graphics.setFont(viewer.settings.getFont());


        if (viewer.preferences.grouping.enabled.get()) {
            assert clips.size() == 1;
            ClipRegions.ClipRange clip = clips.get(0);
            int start = clip.start;
            int end = clip.end;
            for (int column = start; column <= end; ) {
                // Last column of the block containing column; for column 13 with blockSize 10 this
                // is 13 - 3 + 10 - 1 = 19.
                int nextGroup = column - column % viewer.settings.blockSize + viewer.settings.blockSize - 1;
                if(nextGroup >= end){
                    nextGroup = end;
                }
                renderRange(column, nextGroup, context, labelRects, row, clips, layout, precomputedLayout);
                // Advancing past nextGroup makes the next chunk start on a block boundary, so
                // chunks never overlap.
                column = nextGroup + 1;
            }
        } else {
            // A wide symmetric range is passed here because the linear branch of
            // addLabelsForInterval intersects it with the clip and with the sequence's non-gap
            // columns anyway.
            int radius = viewer.getRenderRadius() * 3;
            renderRange(-radius, radius, context, labelRects, row, clips, layout, precomputedLayout);
        }
    }


    /**
     * Reused as output targets of getCanvasPointForRow in computeLabelLayout; any point returned
     * through them is overwritten by the next call that passes the same object.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();
    private static Point2D.Double scratchPoint2 = new Point2D.Double();

    /**
     * Runs the full pipeline for one column range: collect labels from both strand lists, measure
     * each label, optionally lay out outside text, register hit regions and then paint. The labels
     * list is local to this call, but precomputedLayout and the canvas layout regions are shared
     * with other calls.
     */
    private static void renderRange(
            int startColumn,
            int endColumn,
            RenderContext context,
            List<Rectangle> labelRects,
            int row,
            List<ClipRegions.ClipRange> clips,
            boolean layout, Map<Label.LabelKey, LabelBox.Layout> precomputedLayout) {
        SequenceViewerManager viewer = context.viewer;
        com.nordedex.plugins.sequenceviewer.annotations.AnnotationSet annotationSet = viewer.annotations;
        List<Label> labels = new ArrayList<Label>();

        int annotationCount = 0;
        // Pass 0 reads the forward list with side1 true; pass 1 reads the reverse list with side1
        // false.
        for ( int i = 0; i<2; i++) {
            boolean side1 = i == 0;
            com.nordedex.plugins.sequenceviewer.annotations.AnnotationList list = (side1 ? annotationSet.getForwardList(row) : annotationSet.getReverseList(row));
            addAnnotationsFromList(list, startColumn, endColumn, context, row, clips, viewer, labels, side1);
            // Counts every annotation in the row's lists, not only those inside this range, so the
            // early return below happens only when the row has no annotations on either side.
            annotationCount += list.size();
        }

        if(annotationCount == 0){
            return;
        }

        // Compares annotations per visible residue column with 50. For example, 600 annotations
        // across 10 visible columns gives 60, which is not below 50, so the flag stays false.
        boolean hideAnnotationHighlighting = annotationCount / (viewer.viewport.width / viewer.settings.residueWidth) < 50.0;

        // Every label must be measured first, because computeLabelLayout sets the bounds and text
        // that the grouping, layout and drawing steps below read.
        for (Label label : labels) {
            computeLabelLayout(label, context, labelRects);
        }

        LabelLayoutStrategy strategy;
        // Circular views stack outside labels, while linear views use the flow strategy.
        if(viewer.renderer.isCircular()) {
            strategy = new StackedLayoutStrategy();
        }
        else {
            strategy = new FlowLayoutStrategy();
        }

        List<Label> labelsToLayoutOutside = new ArrayList<Label>();

        // Labels marked as having text outside the image are collected and their flag is cleared.
        // Later tests of outsideImage in this method therefore depend on the flag being set again
        // during layout or reuse.
        for(Label label : labels) {
            if(label.outsideImage) {
                labelsToLayoutOutside.add(label);
                label.outsideImage = false;
            }
        }

        if(layout) {
            long tStart = ActivityLog.start();
            // Orders labels by start of their drawable bounds, then by annotation type, then by
            // vertical position, so neighbouring labels of the same type end up adjacent for
            // grouping.
            Comparator<Label> comparator = new Comparator<Label>() {
                public int compare(Label label, Label label1) {
                    int order = label.bounds.getStart() - label1.bounds.getStart();
                    if(order != 0) {
                        return order;
                    }
                    order = label.annotation.getType().compareTo(label1.annotation.getType());
                    if(order != 0) {
                        return order;
                    }
                    return label.bounds.y - label1.bounds.y;
                }
            };
            List<Label> labelsToGroup = new ArrayList<Label>();
            Map<LabelBox, List<Label>> actuallyLayout = new LinkedHashMap<LabelBox, List<Label>>();
            // Labels whose drawable span is at least 5 get a box of their own; narrower ones
            // become candidates for merging into a shared comma-separated box.
            for(Label label : labelsToLayoutOutside) {
                int span = label.bounds.getSpan();
                if(span < 5) {
                    labelsToGroup.add(label);
                    continue;
                }
                LabelBox box = new LabelBox(label.bounds, label.text, label.annotation.getType(), label.width, label.reverse);
                actuallyLayout.put(box, Collections.singletonList(label));
            }
            // maximumGroupedEnd is set only when a group starts, to that label's start, so a group
            // holds same-type labels starting within 5 of its first label. For example, starts
            // 100, 103 and 105 group together, while 106 opens a new group.
            int labelGroupDistance = 5;

            GeneralUtilities.sort(labelsToGroup, comparator);

            for(int direction = 0; direction < 2; direction++) {
                int maximumGroupedEnd = Integer.MIN_VALUE;
                // first pass groups the reverse labels, second pass the forward ones
                boolean reverseLabels = direction == 0;
                List<Label> group = new ArrayList<Label>();
                Label first = null;
                // When the pass condition below is true for a label's start, the || stops before
                // first is read. Because maximumGroupedEnd begins at Integer.MIN_VALUE, the first
                // matching label of each pass always opens a new group and replaces first.
                if(labelsToGroup.size() > 0) {
                    first = labelsToGroup.iterator().next();
                }


                for(Label label : labelsToGroup) {
                    if (reverseLabels && !label.reverse) {
                        continue;
                    }
                    if (!reverseLabels && label.reverse) {
                        continue;
                    }
                    int minimumIndexOfLabel = label.bounds.getStart();
                    // A new group begins when the label starts too far from the current group's
                    // first label or has a different annotation type; the finished group is turned
                    // into a single box first.
                    if(minimumIndexOfLabel > maximumGroupedEnd + labelGroupDistance || !(first.annotation.getType().equals(label.annotation.getType()))) {
                        if(!group.isEmpty()) {
                            LabelBox box = createGroupedLabel(context, group);
                            // A LinkedHashMap keeps boxes in insertion order, so single-label
                            // boxes come first, then reverse groups, then forward groups, and this
                            // order is handed to the layout strategy.
                            actuallyLayout.put(box, group);
                            group = new ArrayList<Label>();
                        }
                        first = label;
                        maximumGroupedEnd = minimumIndexOfLabel;
                    }
                    group.add(label);
                }
                if (!group.isEmpty()) {
                    LabelBox box = createGroupedLabel(context, group);
                    actuallyLayout.put(box, group);
                }
            }

            List<LabelBox> boxesToLayout = new ArrayList<LabelBox>();
            boxesToLayout.addAll(actuallyLayout.keySet());
            // The strategy gives each box a Layout, or leaves it null when it could not be placed;
            // null boxes are skipped below and their labels keep no new layout.
            strategy.layout(context, boxesToLayout);

            // Width of one space measured as the difference between two strings, so kerning
            // between the letters is taken into account.
            int spaceWidth = TextMetrics.getStringWidth("A A", viewer.settings.getFont(), context.graphics2D) - TextMetrics.getStringWidth("AA", viewer.settings.getFont(), context.graphics2D);
            // Splits each laid-out box back into per-label layouts. charsRendered starts at the
            // visible character count, and each label uses its length plus 2 for the ", "
            // separator. For example, the box "EcoRI, BamHI" with charOffset 4 gives 8. EcoRI
            // keeps all 5 characters and leaves 1. BamHI then gets 4 truncated characters and the
            // total drops to -6.
            for(LabelBox box : boxesToLayout) {
                List<Label> labelsForBox = actuallyLayout.get(box);
                if(box.getLayout() != null) {
                    LabelBox.Layout boxLayout = box.getLayout();
                    int charsRendered = box.getText().length() - boxLayout.charOffset;
                    String renderedSoFar = "";
                    for(int index = 0; index < labelsForBox.size() && charsRendered > 0; index++) {
                        // Each label starts after the width of all preceding label texts with
                        // their ", " separators, plus spaceWidth for every label after the first.
                        int xPosition = boxLayout.x + TextMetrics.getStringWidth(renderedSoFar, viewer.settings.getFont(), context.graphics2D);
                        if(index > 0) {
                            xPosition += spaceWidth;
                        }
                        Label label = labelsForBox.get(index);
                        int labelLength = label.text.length();
                        // The number of this label's characters that fall beyond the visible
                        // limit, or 0 when it fits whole.
                        int truncatedChars = charsRendered >= labelLength ? 0 : labelLength - charsRendered;
                        charsRendered -= labelLength + 2;
                        boolean shouldDrawExtraText = index < labelsForBox.size() - 1;
                        // A label that is followed by others but exhausts the visible characters
                        // without being cut is treated as truncated by at least one character.
                        if(labelLength >= 1 && shouldDrawExtraText && charsRendered <= 0 && truncatedChars == 0) {
                            truncatedChars = 1;
                        }
                        // Every label of the box shares the box's top, connector line end and
                        // anchor; only x and the truncation values differ.
                        label.setLayout(new LabelBox.Layout(xPosition, boxLayout.top, boxLayout.lineX, boxLayout.lineY, boxLayout.anchorX, truncatedChars, shouldDrawExtraText));
                        renderedSoFar = renderedSoFar + label.text + ", ";
                    }
                }
            }
            ActivityLog.logElapsed(tStart, 50L, "Layout " + labels.size() + " annotation texts outside of image");
            // Stores every outside layout under its key, and each key may be stored only once.
            // Reusing a map that already holds a key from an earlier layout pass throws, so a
            // fresh map is needed per pass.
            if(!context.drawParams.hideOutside) {
                for (Label label : labels) {
                    LabelBox.Layout oldLayout = precomputedLayout.get(label.getKey());
                    if (oldLayout != null) {
                        throw new IllegalStateException("Already done " + label.getKey());
                    }
                    if(label.outsideImage) {
                        precomputedLayout.put(label.getKey(), label.layout);
                    }
                }
            }
        }
        else {
            // Reuse path: labels found in the map take the stored layout, and others keep the
            // result of computeLabelLayout.
            for (Label label : labels) {
                LabelBox.Layout oldLayout = precomputedLayout.get(label.getKey());
                if(oldLayout != null) {
                    label.setLayout(oldLayout);
                }
            }
        }

        // Registers a rectangle around each outside text with the canvas layout, tied to the row,
        // middle column and annotation rank. For example, font height 13 gives yAdjust 7, so the
        // rectangle is 18 pixels tall, starts 9 above the text top, and is 6 pixels wider than the
        // text.
        if(!context.drawParams.hideOutside) {
            Font font = viewer.settings.getFont();
            int yAdjust = (int) Math.ceil(viewer.settings.getFontHeight() / 2.0);

            List<CanvasLayout.Region> regions = new ArrayList<CanvasLayout.Region>();
            for (Label label : labels) {
                if (label.outsideImage) {
                    // Uses the middle column of the label's visible range as the location for the
                    // region.
                    int column = (label.start + label.end) / 2;
                    CanvasLayout.Location location = new CanvasLayout.Location(row, column, label.annotation.getRank(), -1);
                    int border = 2;
                    int inset = 3;
                    int width = TextMetrics.getStringWidth(label.getDisplayText(), font, context.graphics2D);
                    Rectangle bounds = new Rectangle(label.layout.x - inset, label.layout.top - yAdjust - (border), width + (2 * inset), 2 * yAdjust + (2 * border));
                    regions.add(new CanvasLayout.Region(bounds, location));
                }
            }
            viewer.canvasLayout.addRegions(regions);
        }



        // In the TOP region of a row, only annotations at depth 0 or less are drawn, and only in
        // translation mode; their text is left out.
        boolean baseLabelsInside = context.drawParams.region == RegionRenderer.DrawParams.Region.TOP;
        boolean translationMode = viewer.settings.isLabelsInside();

        // Layers run from -1 to 3 and isLayerMatch puts each label in exactly one layer, so later
        // layers paint over earlier ones: top-layer labels first and the primary selection last.
        // Within a layer, shapes and inside text come first, then connector lines, then outside
        // text, so text covers the lines of its own layer.
        for (int layer = -1; layer < 4; layer++) {
            for (Label label : labels) {
                if (isLayerMatch(viewer, label, layer)) {
                    if (!baseLabelsInside || row < 0 || (translationMode && label.depth <= 0)) {
                        drawAnnotationInterval(label, context, hideAnnotationHighlighting);

                        // Inside the TOP region of a real row, only the shape is painted and
                        // inside text is skipped.
                        if(baseLabelsInside && row >= 0) {
                            continue;
                        }
                        drawLabel(label, context, DrawWhat.TextInsideImage);
                    }
                }
            }
            for (Label label : labels) {
                if (isLayerMatch(viewer, label, layer)) {
                    drawLabel(label, context, DrawWhat.Lines);
                }
            }
            for (Label label : labels) {
                if (isLayerMatch(viewer, label, layer)) {
                    drawLabel(label, context, DrawWhat.TextOutsideImage);
                }
            }
        }
    }

    /**
     * Groups annotations of one annotation group within one frame offset, so spacers are only
     * drawn between members that share both; equals and hashCode use both fields.
     */
    private static class CutSiteKey {
        final String name;
        final int frame;

        private CutSiteKey(String name, int frame) {
            this.name = name;
            this.frame = frame;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CutSiteKey that = (CutSiteKey) o;

            if (frame != that.frame) return false;
            return name.equals(that.name);
        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + frame;
            return result;
        }
    }

    /**
     * Visits the list's annotations in its sorted order and adds labels for every interval of
     * each. It also adds spacer labels filling the gaps between consecutive intervals of one
     * annotation. Among the labels one annotation adds, only the one with the longest interval
     * stays a candidate for text. Afterwards, annotations collected under the same group and frame
     * get spacers between neighbours.
     */
    private static void addAnnotationsFromList(
            com.nordedex.plugins.sequenceviewer.annotations.AnnotationList list,
            int startColumn,
            int endColumn,
            RenderContext context,
            int inRow,
            List<ClipRegions.ClipRange> clips,
            SequenceViewerManager viewer,
            List<Label> labels, boolean side1) {
        // Created lazily, only when an annotation with a non-empty group appears, so most rows
        // never allocate it.
        Map<CutSiteKey, List<EditableAnnotation>> cutSites = null;
        for (int i = 0; i < list.size(); i++) {
            int j = list.getSortedIndex(i);
            int frameOffset = list.getFrameOffset(j);
            EditableAnnotation annotation = list.getAnnotation(j);
            List<SequenceAnnotationInterval> intervalList = annotation.getIntervals();
            // Annotations of type restriction site never join a group here; every other annotation
            // with a non-empty group name is collected.
            String group = "restriction site".equals(annotation.getType()) ? null : annotation.getAnnotationGroup();
            CutSiteKey key = (group != null && group.length() > 0) ? new CutSiteKey(group, frameOffset) : null;
            if (key != null) {
                if(cutSites == null) {
                    cutSites = new HashMap<CutSiteKey, List<EditableAnnotation>>();
                }
                List<EditableAnnotation> sameCutSites = cutSites.get(key);
                if (sameCutSites == null) {
                    sameCutSites = new ArrayList<EditableAnnotation>();
                    cutSites.put(key, sameCutSites);
                }
                sameCutSites.add(annotation);
            }
            int startCurrentLabels = labels.size();
            for (int k = 0; k < intervalList.size(); k++) {
                SequenceAnnotationInterval interval = intervalList.get(k);

                // The real interval is always added with spacer false; spacers are added only from
                // the second interval on.
                addIntervalLabels(startColumn, endColumn, context, inRow, clips, viewer, labels, side1, annotation, k, interval, frameOffset, false);
                if (k > 0) {
                    SequenceAnnotationInterval previousInterval = intervalList.get(k - 1);
                    SequenceAnnotationInterval spacer = null;
                    // On a circular row, a later interval may wrap past the origin. It is shifted
                    // by whole sequence lengths until it lies after the previous one (circular
                    // order) or before it, so the gap is measured along the drawing direction. For
                    // example, with length 1000, previous 900..980 and current 10..50, the current
                    // interval becomes 1010..1050 and the spacer is 981..1009.
                    if (viewer.isCircularRow(inRow)) {
                        if(AnnotationList.isCircularOrder(intervalList)) {
                            while (interval.getMinimumIndex() < previousInterval.getMinimumIndex()) {
                                interval = interval.offsetBy(viewer.sequences.getSequenceLength(inRow));
                            }
                            if (previousInterval.getMaximumIndex() < interval.getMinimumIndex() - 1) {
                                spacer = new SequenceAnnotationInterval(previousInterval.getMaximumIndex() + 1, interval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        }
                        else {
                            while (interval.getMaximumIndex() > previousInterval.getMaximumIndex()) {
                                interval = interval.offsetBy(-viewer.sequences.getSequenceLength(inRow));
                            }
                            if (interval.getMaximumIndex() < previousInterval.getMinimumIndex() - 1) {
                                spacer = new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, previousInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }
                    }
                    else if (previousInterval.getMaximumIndex() < interval.getMinimumIndex() - 1) {
                        spacer = new SequenceAnnotationInterval(previousInterval.getMaximumIndex() + 1, interval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                    }
                    else if (interval.getMaximumIndex() < previousInterval.getMinimumIndex() - 1) {
                        spacer = new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, previousInterval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                    }
                    if (spacer != null) {
                        addIntervalLabels(startColumn, endColumn, context, inRow, clips, viewer, labels, side1, annotation, k, spacer, frameOffset, true);
                    }
                }
            }
            // Only the labels added for this annotation are examined, so text suppression never
            // crosses annotations.
            hideOverlappingLabels(labels, startCurrentLabels, labels.size());
        }
        // Sorting each group by start lets spacers be built between direct neighbours, with no
        // direction and attributed to the later annotation. For example, members 100..120 and
        // 150..160 get the spacer 121..149.
        if (cutSites != null) {
            Iterator<Map.Entry<CutSiteKey, List<EditableAnnotation>>> it = cutSites.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<CutSiteKey, List<EditableAnnotation>> cutSitePair = it.next();
                List<EditableAnnotation> restrictionSites = cutSitePair.getValue();
                CutSiteKey key = cutSitePair.getKey();
                Collections.sort(restrictionSites, EditableAnnotation.ORDER_BY_START);
                for (int k = 1; k < restrictionSites.size(); k++) {
                    EditableAnnotation before = restrictionSites.get(k - 1);
                    EditableAnnotation after = restrictionSites.get(k);
                    int frameOffset = key.frame;
                    SequenceAnnotationInterval spacer = null;
                    if (before.getMaxIndex() < after.getMinIndex() - 1) {
                        spacer = new SequenceAnnotationInterval(before.getMaxIndex() + 1, after.getMinIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    else if (after.getMaxIndex() < before.getMinIndex() - 1) {
                        spacer = new SequenceAnnotationInterval(after.getMaxIndex() + 1, before.getMinIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    if (spacer != null) {
                        // k here is the position within the sorted group, not an interval index of
                        // the annotation.
                        addIntervalLabels(startColumn, endColumn, context, inRow, clips, viewer, labels, side1, after, k, spacer, frameOffset, true);
                    }
                }
            }
        }
    }

    /**
     * Leaves at most one candidate label in the given range: the one with the longest interval.
     * The strict comparison keeps the earliest label on ties, and labels that were not candidates
     * stay unchanged.
     */
    private static void hideOverlappingLabels(List<Label> labels, int startCurrentLabels, int allLabelsSize) {
        Label longestLabel = null;
        for (int i = startCurrentLabels; i < allLabelsSize; i++) {
            Label label = labels.get(i);
            if (label.isCandidate() && (longestLabel == null || label.interval.getLength() > longestLabel.interval.getLength())) {
                longestLabel = label;
            }
        }
        for (int i = startCurrentLabels; i < allLabelsSize; i++) {
            Label label = labels.get(i);
            if (label.isCandidate() && label != longestLabel) {
                label.setCandidate(false);
            }
        }
    }

    /**
     * Joins the group's texts with ", " and measures the result in the viewer font. The box reuses
     * the first label's bounds, type and strand, so the group must not be empty.
     */
    private static LabelBox createGroupedLabel(RenderContext context, List<Label> group) {

        StringBuilder combinedText = new StringBuilder();
        for(Label label : group) {
            if(combinedText.length() > 0) {
                combinedText.append(", ");
            }
            combinedText.append(label.text);
        }
        String combinedText1 = combinedText.toString();
        if(group.size() > 1) {
        }
        Label referenceLabel = group.get(0);
        int widthOfLabelBox = TextMetrics.getStringWidth(combinedText1, context.viewer.settings.getFont(), context.graphics2D);
        return new LabelBox(referenceLabel.bounds, combinedText1, referenceLabel.annotation.getType(), widthOfLabelBox, referenceLabel.reverse);
    }


    /**
     * Assigns each label to a paint layer. Layer -1 holds only top-layer labels. Every other label
     * matches exactly one of the rest: 0 for unselected non-restriction annotations, 1 for
     * unselected restriction sites, 2 for selected but not primary, and any other layer value for
     * the primary selection.
     */
    private static boolean isLayerMatch(SequenceViewerManager viewer, Label label, int layer) {
        boolean isRestrictionSite = "restriction site".equals(label.annotation.getType());
        boolean selected = viewer.selection.isPrimarySelection(label.annotation);
        boolean anySelected = viewer.selection.isSelected(label.annotation);
        if (layer == -1) {
            return label.topLayer;
        }
        else if (label.topLayer) {
            return false;
        }
        else if (layer == 0) {
            return !isRestrictionSite && !selected && !anySelected;
        }
        else if (layer == 1) {
            return isRestrictionSite && !selected && !anySelected;
        }
        else if (layer == 2) {
            return anySelected && !selected;
        }
        else {
            return selected;
        }
    }

    /**
     * Builds a triangle whose tip is at the point. For example, point (50,20), down true and width
     * 3 give (47,16), (50,20) and (53,16), a downward arrow with its base 4 pixels above. With
     * inside true the same call gives (48,17), (50,19) and (52,17), one pixel inset for the inner
     * outline.
     */
    private static Polygon arrowPolygon(
            Point2D point,
            boolean inside,
            boolean down,
            int width
    ) {
        int x = (int) Math.round(point.getX());
        int y = (int) Math.round(point.getY());
        int height = width;
        int ySign = down ? 1 : -1;
        int offset = inside ? 1 : 0;

        Polygon polygon = new Polygon();
        polygon.addPoint(x - width + offset, y + ySign * (offset - height - 1));
        polygon.addPoint(x, y - ySign * offset);
        polygon.addPoint(x + width - offset, y + ySign * (offset - height - 1));
        return polygon;
    }

    /**
     * Fills the outer triangle with the highlight colour, outlines it in the symbol colour, then
     * draws the inset triangle in the outlining colour, so the order of the three calls sets which
     * colour ends up on top.
     */
    private static void drawArrow(
            GeneiousGraphics2D graphics2D,
            Point2D point,
            Color color,
            Color outliningColor,
            Color highlightColor,
            boolean down,
            int width
    ) {
        Polygon polygon = arrowPolygon(point, false, down, width);

        graphics2D.setColor(highlightColor);
        graphics2D.fillPolygon(polygon);

        graphics2D.setColor(color);
        graphics2D.drawPolygon(polygon);

        Polygon inside = arrowPolygon(point, true, down, width);
        graphics2D.setColor(outliningColor);
        graphics2D.drawPolygon(inside);
    }


    /**
     * Draws one downward arrow above the residues at each top-strand cut. When the reverse strand
     * is shown, it also draws one upward arrow at the bottom-strand cut in the reverse-complement
     * row. Points are shifted half a character left so the tip sits on the boundary between
     * residues rather than on a residue centre.
     */
    private static void drawCutSites(
            RenderContext context,
            EditableAnnotation annotation,
            SequenceAnnotationInterval interval,
            Color symbolColor,
            Color symbolOutliningColor,
            Color highlightColor
    ) {
        SequenceViewerManager viewer = context.viewer;
        List<CutSite> cutSites = annotation.getRestrictionSites();
        double halfChar = viewer.settings.textSize / 2.0;
        GeneiousGraphics2D graphics2D = context.graphics;
        Point2D.Double point = new Point2D.Double();
        Point2D.Double reverse = new Point2D.Double();
        for (CutSite cutSite : cutSites) {
            int start = cutSite.getTopStrandCut(interval);
            int end = cutSite.getBottomStrandCut(interval);
            viewer.canvasLayout.getCanvasPointAt(annotation.getPosition(), start, CanvasLayout.CanvasPosition.ABOVE_RESIDUES, point);
            int width = 3;
            // With width 3, the point moves 2 pixels down, and arrowPolygon puts the tip exactly
            // there.
            point.setLocation(point.getX() - halfChar, point.getY() + width - 1);

            drawArrow(graphics2D, point, symbolColor, symbolOutliningColor, highlightColor, true, width);
            if((Boolean)viewer.preferences.drawReverse.visibleOption.getValue()) {
                context.viewer.canvasLayout.getCanvasPointAt(annotation.getPosition(), end, CanvasLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, reverse);
                int dy = viewer.settings.lineSpacing / 2;
                // Moves the reverse arrow half a line spacing down from the reverse-complement
                // position, minus the arrow's own height offset, so the upward tip lands by those
                // residues.
                reverse.setLocation(reverse.getX() - halfChar, reverse.getY() + dy - (width - 1) + 1.0);
                drawArrow(graphics2D, reverse, symbolColor, symbolOutliningColor, highlightColor, false, width);
            }
        }
    }


    /**
     * Adds labels for the interval as given. When that interval runs past either end of a circular
     * sequence drawn in a linear view, it adds copies shifted by one to three sequence lengths in
     * each direction. For example, with length 1000, the interval 950..1050 also yields -50..50,
     * which covers residues 1..50 at the start of the row.
     */
    private static void addIntervalLabels(
            int startColumn,
            int endColumn,
            RenderContext context,
            int row, List<ClipRegions.ClipRange> clips,
            SequenceViewerManager viewer, List<Label> labels, boolean side1, EditableAnnotation annotation, int k, SequenceAnnotationInterval interval, int frameOffset, boolean spacer) {
        addLabelsForInterval(labels, startColumn, endColumn, context, annotation, k, interval, clips, frameOffset, side1, spacer);
        int sequenceLength = viewer.sequences.getSequenceLength(row);
        // Indices are 1-based, so a minimum of 0 or below, or a maximum above the length, means
        // the interval wraps.
        boolean rangeIsCircularlyLinearised = interval.getMaximumIndex() > sequenceLength || interval.getMinimumIndex() <= 0;
        if (!rangeIsCircularlyLinearised) {
            return;
        }
        if (!viewer.isCircularRow(row) || viewer.renderer.isCircular()) {
            return;
        }

        int translations = 3;
        for (int linearCopies = -translations; linearCopies <= translations; ++linearCopies) {
            if (linearCopies == 0) {
                continue;
            }
            SequenceAnnotationInterval linearSpacer = new SequenceAnnotationInterval(
                    interval.getMinimumIndex() + sequenceLength * linearCopies,
                    interval.getMaximumIndex() + sequenceLength * linearCopies,
                    interval.getDirection(),
                    interval.isTruncatedAtMinimumIndex(),
                    interval.isTruncatedAtMaximumIndex());
            addLabelsForInterval(labels, startColumn, endColumn, context, annotation, k, linearSpacer, clips, frameOffset, side1, spacer);
        }
    }

    /**
     * Converts the 1-based interval to 0-based columns and adds a label for each visible piece. A
     * circular renderer checks up to three successive turns of the visible arc. A linear renderer
     * intersects the interval with the sequence's non-gap columns, the clip and the requested
     * column range.
     */
    private static void addLabelsForInterval(
            List<Label> labels,
            int startColumn,
            int endColumn,
            RenderContext context,
            EditableAnnotation annotation, int k, SequenceAnnotationInterval interval, List<ClipRegions.ClipRange> clips, int frameOffset, boolean side1, boolean spacer) {
        SequenceViewerManager viewer = context.viewer;
        int minIndex = interval.getMinimumIndex() - 1;
        int maxIndex = interval.getMaximumIndex() - 1;
        int sequenceLength = viewer.sequences.getSequenceLength(annotation.getPosition());
        if (viewer.renderer.isCircular()) {
            int min;
            int max;
            int repeat;
            // Two clips mean the visible arc crosses the origin, so it is expressed as one range
            // with a negative start. For example, with length 1000 and clips 0..99 and 900..999,
            // the range is -100..99.
            if (clips.size() > 1) {
                min = clips.get(1).start - sequenceLength;
                max = clips.get(0).end;
                repeat = 3;
            }
            else {
                ClipRegions.ClipRange clip = clips.get(0);
                min = clip.start;
                max = clip.end;
                repeat = 3;
                // A clip covering the whole sequence removes the bounds entirely, and a single
                // pass is enough.
                if (min == 0 && max == sequenceLength - 1) {
                    min = Integer.MIN_VALUE;
                    max = Integer.MAX_VALUE;
                    repeat = 1;
                }
            }
            for (int i = 0; i < repeat; i++) {
                if (maxIndex < min || minIndex > max) {
                }
                else {
                    int labelStart;
                    int labelEnd;
                    // Between-base intervals keep their full extent; others are cut to the visible
                    // window.
                    if(interval.isBetweenBases()) {
                        labelStart = minIndex;
                        labelEnd = maxIndex;
                    }
                    else {
                        labelStart = Math.max(min, minIndex);
                        labelEnd = Math.min(max, maxIndex);
                    }
                    int start = labelStart;
                    int end = labelEnd;
                    addLabel(labels, context, annotation, k, interval, frameOffset, side1, spacer, viewer, start, end);
                }
                // Moves the window one turn further so the interval is also matched against the
                // next copy of the sequence.
                max += sequenceLength;
                min += sequenceLength;
            }
            return;
        }
        else {
            int clip1Start = startColumn;
            if (annotation.getPosition() >= 0) {
                SequenceCharSequence sequence = viewer.sequences.getSequence(annotation.getPosition());
                // Gap columns before the first and after the last residue never receive annotation
                // labels.
                if (startColumn < sequence.getLeadingGapsLength()) {
                    startColumn = sequence.getLeadingGapsLength();
                }
                if (endColumn >= sequence.getTrailingGapsStartIndex()) {
                    endColumn = sequence.getTrailingGapsStartIndex() - 1;
                }

            }
            if (clips.size() != 1) {
                throw new RuntimeException(" there should be a single clip region");
            }
            ClipRegions.ClipRange clip = clips.get(0);
            int start1 = Math.max(clip.start, startColumn);
            int end1 = Math.min(clip.end, endColumn);
            int start = Math.max(start1, minIndex);
            int end = Math.min(end1, maxIndex);
            // A between-base interval has its minimum one past its maximum. It is added only if
            // its point lies inside the range, and not when it sits at the first column of a range
            // that starts after column 0. When ranges are contiguous, the preceding range ends at
            // maxIndex and adds it, so the point is drawn once.
            if (minIndex == maxIndex + 1) {
                // 0 length annotation
                if (start1 > minIndex || end1 < maxIndex) {
                }
                else if (clip1Start > 0 && start1 == minIndex) {
                }
                else {
                    addLabel(labels, context, annotation, k, interval, frameOffset, side1, spacer, viewer, start, end);
                }

            }
            else if (end < start) {
            }
            else {
                addLabel(labels, context, annotation, k, interval, frameOffset, side1, spacer, viewer, start, end);
            }

        }
    }

    /**
     * A label is dimmed when another annotation is selected. On the reverse strand, it is also
     * always visible when the selection starts at this annotation's rank or that region is
     * selected, and flagged when the selection ends at its rank.
     */
    private static void addLabel(List<Label> labels, RenderContext context, EditableAnnotation annotation, int k, SequenceAnnotationInterval interval, int frameOffset, boolean side1, boolean spacer, SequenceViewerManager viewer, int start, int end) {
        boolean selectedAnnotation = context.viewer.selection.isSelected(annotation);
        boolean otherAnnotationSelected = context.viewer.selection.hasSelection() && !selectedAnnotation;

        boolean alwaysVisible = false;
        boolean flagged = false;
        if (context.reverseStrand) {
            int position = annotation.getPosition();
            int rank = annotation.getRank();
            int selectionStart = viewer.selection.getSelectionStart(position);
            if (selectionStart == rank || viewer.selection.isRegionSelected(position,selectionStart,rank)) {
                alwaysVisible = true;
            }
            if (viewer.selection.getSelectionEnd(position) == rank) {
                flagged = true;
            }
        }

        labels.add(new Label(viewer, annotation, k, interval, start, end, frameOffset, otherAnnotationSelected, flagged, alwaysVisible, side1, spacer));
    }

    /**
     * Hands all geometry computed by computeLabelLayout, the type colour and the display flags to
     * the annotation's shape. Top-layer labels use drawTopLayer, and restriction sites
     * additionally get cut-site arrows in the shape's symbol colours.
     */
    private static void drawAnnotationInterval(Label label, RenderContext context, boolean hideAnnotationHighlighting) {
        EditableAnnotation annotation = label.annotation;
        SequenceAnnotationInterval interval = label.interval;
        SequenceViewerManager viewer = context.viewer;
        Color typeColor = viewer.annotations.getOptions(annotation.getType()).color;
        AnnotationShape shape = annotation.getRegion();
        AnnotationShape.DrawRequest request = new AnnotationShape.DrawRequest(context.graphics, label.x1, label.x2, label.y, label.direction, interval, viewer.settings.textSize,
                label.truncatedLeft, label.truncatedRight, typeColor, label.emphasized, label.bold, label.flagged || annotation.isDimmed(), hideAnnotationHighlighting,
                viewer.preferences.labelLocation.shouldShowLabels() && annotation.hasLabel(), viewer.settings.getAnnotationHeight(), viewer.settings.getLineSpacingValue(),
                annotation.isDimmed(), label.reverse);
        if (label.topLayer) {
            shape.drawTopLayer(request);
        }
        else {
            shape.draw(request);
        }
        if (annotation.getType().equals("restriction site")) {
            drawCutSites(context, annotation, interval, request.getSymbolColor(), request.getSymbolOutlineColor(), typeColor);
        }
    }

    /**
     * Measures one label: the pixel extent and vertical position of its shape, its truncation and
     * direction markers, and the horizontal range where outside text may be anchored. Then, when
     * text is shown, it decides the label text, whether it fits inside the shape, where it starts
     * and how it is truncated. The results are stored on the label through setBounds and setText.
     */
    private static void computeLabelLayout(Label label, RenderContext context, List<Rectangle> labelRects) {
        SequenceViewerManager viewer = context.viewer;
        EditableAnnotation annotation = label.annotation;
        SequenceAnnotationInterval interval = label.interval;
        int startColumn = label.start;
        int endColumn = label.end;

        int position = annotation.getPosition();
        int sequenceLength = viewer.sequences.getSequenceLength(position);
        int frameOffset = annotation.getRank();
        GeneiousGraphics2D graphics2D = context.graphics;
        CanvasLayout.CanvasPosition canvasPosition = CanvasLayout.CanvasPosition.ANNOTATION;


        if (viewer.renderer.isCircular()) {
            // On a circular view, a label is limited to one full turn of the sequence.
            if(endColumn >= startColumn + sequenceLength) {
                endColumn = startColumn + sequenceLength - 1;
            }
        }
        // The two points use separate scratch objects so both stay valid until the text-placement
        // code below reuses them.
        Point2D startPoint = viewer.canvasLayout.getCanvasPointForRow(position, startColumn, canvasPosition, frameOffset, scratchPoint);
        Point2D endPoint = viewer.canvasLayout.getCanvasPointForRow(position, endColumn, canvasPosition, frameOffset, scratchPoint2);
        double halfChar = Math.max(viewer.settings.textSize / 2.0, 2.0);
        // A between-base label has start one past end, so both points are placed at the boundary
        // half a character right of the end column.
        boolean betweenBaseAnnotation = startColumn == endColumn + 1;
        if(betweenBaseAnnotation) {
            startPoint = new Point2D.Double(endPoint.getX() + halfChar, endPoint.getY());
            endPoint = startPoint;
        }

        // Unknown ends are marked only where the interval really ends on this label and points
        // outward there.
        boolean unknownAtStart = interval.getMinimumIndex() - 1 == startColumn && interval.getDirection().isDirectedLeft();
        boolean unknownAtEnd = interval.getMaximumIndex() - 1 == endColumn && interval.getDirection().isDirectedRight();
        int truncLeft = 0, truncRight = 0;
        // truncLeft is 1 when the interval's from end lies left of the visible start and -1 when
        // only its to end does. Explicit truncation at the minimum index replaces this with a
        // value from the direction and clears the unknown-end marker; the right side follows the
        // same rule.
        if (interval.getTo() - 1 < startColumn) {
            truncLeft = -1;
        }
        if (interval.getFrom() - 1 < startColumn) {
            truncLeft = 1;
        }
        if (interval.isTruncatedAtMinimumIndex()) {
            truncLeft = interval.getDirection().isDirectedLeft() ? -1 : 1;
            unknownAtStart = false;
        }
        if (interval.getTo() - 1 > endColumn) {
            truncRight = 1;
        }
        if (interval.getFrom() - 1 > endColumn) {
            truncRight = -1;
        }
        if (interval.isTruncatedAtMaximumIndex()) {
            truncRight = interval.getDirection().isDirectedLeft() ? -1 : 1;
            unknownAtEnd = false;
        }
        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(unknownAtStart, unknownAtEnd);

        // Extends half a character past the outer residue centres so the shape covers whole
        // residues.
        int x1 = (int) Math.round(startPoint.getX() - halfChar);
        int x2 = (int) Math.round(endPoint.getX() + halfChar);

        int yMid = (int) Math.round(startPoint.getY());
        int height = annotation.getRegion().getHeight(false, viewer.settings.getAnnotationHeight(), viewer.settings.textSize, viewer.settings.getLineSpacingValue(), interval);

        int yTop = yMid - height / 2;
        int yBottom = yMid + height / 2;


        // When printing, a shape crossing the page's left edge is pulled in to 25 pixels before
        // that edge, which needs the graphics to be the viewer's own implementation.
        if(viewer.renderer.isPrinting()) {
            SequenceViewerGeneiousGraphicsImplementation implementation = (SequenceViewerGeneiousGraphicsImplementation)graphics2D;
            int leftEdge = implementation.getLeftEdge(yBottom, yBottom);
            if(x1 < leftEdge - 25 && x2 > leftEdge) {
                if(labelRects.size() < 2 && labelRects.get(0).x > 0 && leftEdge > 0) {
                    x1 = leftEdge - 25;
                }
            }
        }

        int bestDisjointStart = x1;
        int bestDisjointEnd = x2;
        int lineHeightForDrawingDetermination;
        // The row used to look up visible columns is the shape centre for centred shapes,
        // otherwise the edge facing the text side: the top for reverse labels, the bottom for
        // forward ones.
        if (annotation.getRegion().isCentered()) {
            lineHeightForDrawingDetermination = yMid;
        }
        else {
            lineHeightForDrawingDetermination = label.reverse ? yTop : yBottom;
        }
        int start = viewer.renderer.getColumnStart(lineHeightForDrawingDetermination, lineHeightForDrawingDetermination, context.bounds);
        int end = viewer.renderer.getColumnEnd(lineHeightForDrawingDetermination, lineHeightForDrawingDetermination, context.bounds);


        int step = viewer.settings.getStepSize();
        boolean potentiallyDrawable = label.isCandidate();
        // For example, with step 1000, visible columns 0..800 and a shape at 1700..2100, only the
        // +1 turn overlaps (by 100 pixels), so the window moves to 1000..1800. With no overlapping
        // turn, the label gets no text.
        if(viewer.renderer.isCircular()) {
            if (start != Integer.MIN_VALUE && end != Integer.MAX_VALUE) {
                // pick the turn of the circle where the label overlaps the visible columns the most
                int biggestDisjointOverlap = 0;
                int bestAdjustment = -2;
                for (int multiple = -1; multiple <=1; multiple++) {
                    int adjustedStart = start + multiple * step;
                    int adjustedEnd = end + multiple * step;
                    if(!(x1 > adjustedEnd || x2 < adjustedStart)) {
                        int disjointStart = Math.max(adjustedStart, bestDisjointStart);
                        int disjointEnd = Math.min(adjustedEnd, bestDisjointEnd);
                        int disjointOverlap = disjointEnd - disjointStart;
                        if(disjointOverlap > biggestDisjointOverlap) {
                            bestAdjustment = multiple;
                            biggestDisjointOverlap = disjointOverlap;
                        }
                    }
                }
                if(bestAdjustment > -2) {
                    start += bestAdjustment * step;
                    end += bestAdjustment * step;
                }
                else {
                    potentiallyDrawable = false;
                }
            }
        }
        else {
            // A positive label offset shifts the visible window right, trimming 5 extra pixels at
            // the left and adding 1 at the right.
            int offset = viewer.settings.getLabelOffset();
            if (offset > 0) {
                start = start + offset + 5;
                end = end + offset - 1;
            }
        }
        if (x2 < start) {
            potentiallyDrawable = false;
        }
        else if (x1 > end) {
            potentiallyDrawable = false;
        }

        // The anchor range is the overlap of shape and window. Under 20 pixels it collapses to its
        // midpoint, otherwise it is inset by 10 on each side; for example, 100..150 becomes
        // 110..140 and 100..115 becomes 107..107.
        int drawableStart = Math.max(start, bestDisjointStart);
        int drawableEnd = Math.min(end, bestDisjointEnd);
        if(drawableEnd - drawableStart < 20) {
            drawableStart = (drawableStart + drawableEnd) / 2;
            drawableEnd = drawableStart;
        }
        else {
            drawableEnd -= 10;
            drawableStart += 10;
        }



        // Bounds are stored before any early return, so labels that show no text still draw their
        // shape.
        label.setBounds(x1, x2, yMid, direction, truncLeft, truncRight, new LabelBox.Bounds(drawableStart, drawableEnd, lineHeightForDrawingDetermination));

        AnnotationTextLocation textLocation = (AnnotationTextLocation) viewer.preferences.labelLocation.locationOption.getValue();
        if (textLocation == AnnotationTextLocation.NONE) {
            return;
        }

        com.nordedex.plugins.sequenceviewer.annotations.AnnotationSet.DisplayOptions options = viewer.annotations.getOptions(annotation.getType());
        String showText = buildLabelText(viewer, annotation, options);
        // Restriction sites can append their cut positions to the text.
        if (annotation.getType().equals("restriction site")  && (Boolean) viewer.preferences.showCutSites.positionsOption.getValue()) {
            showText += describeCutSites(viewer, annotation, interval);
        }


        if (!potentiallyDrawable || !annotation.hasLabel() || showText.length() <= 0) {
            return;
        }

        // The text area uses the whole interval, not just its visible part, limited to one turn on
        // circular views and to non-gap columns on linear ones.
        int index1 = interval.getMinimumIndex() - 1;
        int index2 = interval.getMaximumIndex() - 1;
        if(viewer.renderer.isCircular()) {
            if(index2 >= index1 + sequenceLength) {
                index2 = index1 + sequenceLength - 1;
            }
        }
        if(!viewer.renderer.isCircular()) {
            SequenceCharSequence sequence = null;
            int annotationPosition = annotation.getPosition();
            if(annotationPosition >= 0) {
                sequence = viewer.sequences.getSequence(annotationPosition);
                if (index1 < sequence.getLeadingGapsLength() + 1) {
                    index1 = sequence.getLeadingGapsLength() + 1;
                }
                if (index2 > sequence.getTrailingGapsStartIndex()) {
                    index2 = sequence.getTrailingGapsStartIndex();
                }
            }
        }
        // With grouping enabled, the text area is limited to the block containing the label's
        // start column, so text stays within that block.
        if (viewer.preferences.grouping.enabled.get()) {
            int indexOfBlock = startColumn - startColumn % viewer.settings.blockSize;
            int groupingNextIndex = indexOfBlock + viewer.settings.blockSize - 1;
            if(index1 < indexOfBlock) {
                index1 = indexOfBlock;
            }
            if(index2 > groupingNextIndex) {
                index2 = groupingNextIndex;
            }
        }
        // Directed ends get 13 pixels of padding for the arrow head, other ends 6.
        int extraLeft = 3 + (interval.getDirection().isDirectedLeft() ? 10 : 3);
        int extraRight = 3 + (interval.getDirection().isDirectedRight() ? 10 : 3);
        Point2D iStart = viewer.canvasLayout.getCanvasPointForRow(position, index1, canvasPosition, frameOffset, scratchPoint);
        // The text area spans the shape and the whole interval plus one pixel on each side; a
        // between-base label instead gets a slot one character wide ending at its point.
        int spaceX1 = Math.min(x1, (int) Math.round(iStart.getX() - halfChar)) - 1;
        int spaceX2 = Math.max(x2, (int) Math.round(viewer.canvasLayout.getCanvasPointForRow(position, index2, canvasPosition, frameOffset, scratchPoint2).getX() + halfChar)) + 1;
        if(betweenBaseAnnotation) {
            spaceX1 = (int) Math.round(iStart.getX() - halfChar * 2);
            spaceX2 = (int) Math.round(iStart.getX());
        }
        // Marks short texts whose character count matches the interval length, such as a 3-letter
        // label on a 3-residue interval; these are centred with minimal padding below.
        boolean labelEqualBaseLength = (betweenBaseAnnotation || interval.getLength() == 1) && (showText.length() == 1);
        if(showText.length() <= 3) {
            if(interval.getLength() == showText.length()) {
                labelEqualBaseLength = true;
            }
        }
        boolean imageSufficientlyZoomed = labelEqualBaseLength && viewer.viewport.width >= 1;
        if (imageSufficientlyZoomed) {
            extraLeft = 1;
            extraRight = 1;
        }
        double screenStart;
        double screenEnd;
        // On screen, the left edge is the context offset. Text running past the right edge is
        // clamped there unless the text location is inside-only.
        if(!viewer.renderer.isPrinting()) {
            screenStart = context.offset;
            screenEnd = context.bounds.getMaxX() + 1;
            if(spaceX2 > screenEnd) {
                if(textLocation != AnnotationTextLocation.INSIDE) {
                    spaceX2 = (int) Math.ceil(screenEnd);
                    extraRight = 3;
                }
            }
        }
        else {
            // When printing, the label is centred on the page offset, which is first moved by one
            // page step toward the label. The page's left edge is normalised the same way, and the
            // start is kept between the area's left end and the point where the full width still
            // fits.
            int screenOffset = context.offset;
            int spaceCenter = (spaceX1 + spaceX2)/2;
            if(screenOffset < spaceCenter - step / 2) {
                screenOffset += step;
            }
            if(screenOffset > spaceCenter + step / 2) {
                screenOffset -= step;
            }
            SequenceViewerGeneiousGraphicsImplementation implementation = (SequenceViewerGeneiousGraphicsImplementation)graphics2D;
            screenStart = implementation.getLeftEdge(yTop, yBottom);

            if(screenStart < screenOffset - step / 2) {
                screenStart += step;
            }
            if(screenStart > screenOffset + step / 2) {
                screenStart -= step;
            }
            int labelWidth = TextMetrics.getStringWidth(showText, viewer.settings.getFont(), context.graphics2D);
            int labelStart = screenOffset - labelWidth / 2;
            if(labelStart > spaceX2 - labelWidth - extraLeft - extraRight) {
                labelStart = spaceX2 - labelWidth  - extraLeft - extraRight;
            }
            if(labelStart < spaceX1) {
                labelStart = spaceX1;
            }
            spaceX1 = labelStart;
        }
        if (spaceX1 < screenStart) {
            spaceX1 = (int)screenStart;
            extraLeft = 3;
        }


        // Pixels left for text after padding; negative when the area is smaller than its padding.
        int available = spaceX2 - spaceX1 - extraLeft - extraRight;

        boolean fitToSpace = annotation.getRegion().isTextInside();
        // Inside-only text with no room is dropped entirely, and setText is never called for this
        // label.
        if (available <= 1 && textLocation == AnnotationTextLocation.INSIDE && fitToSpace) {
            return;
        }
        int yText = yMid;

        String otherLineText;
        // Text is truncated to the available width only when it might be drawn inside the shape
        // and the label is not a base-width label.
        if (!imageSufficientlyZoomed && textLocation.allowsInside() && fitToSpace) {
            otherLineText = TextMetrics.truncateToWidth(showText, viewer.settings.getFont(), available, 1, context.graphics2D);
        }
        else {
            otherLineText = showText;
        }
        String trunc = otherLineText;
        // Text goes inside when the location is inside-only, or when inside is preferred and the
        // untruncated text fits; otherwise the full text is used.
        boolean insideRegion = fitToSpace && (textLocation == AnnotationTextLocation.INSIDE || textLocation.prefersInside() && trunc.equals(showText));
        if(!insideRegion) {
            trunc = showText;
        }
        int finalBaseLine = yText + (int) viewer.settings.getBaselineOffset(viewer.settings.getFont());
        int width = (int) Math.round(TextMetrics.getTextBounds(trunc, viewer.settings.getFont(), context.graphics2D).width);
        // Base-width labels are centred in their area: for example, area 12 and text width 8 give
        // a left padding of (12 - 8 + 2) / 2 = 3.
        if(labelEqualBaseLength) {
            extraLeft = (spaceX2 - spaceX1 - width + 2) / 2;
        }
        // The first argument tells setText whether the text belongs outside the shape;
        // otherLineText keeps the possibly truncated form.
        label.setText(!insideRegion, spaceX1 + extraLeft, finalBaseLine, trunc, otherLineText, width);

    }

    /**
     * Builds a suffix such as " (a; b)" listing each cut position formatted by commaFormat, or "
     * (no cut sites)" when the annotation has none.
     */
    private static String describeCutSites(SequenceViewerManager viewer, EditableAnnotation a, SequenceAnnotationInterval i) {
        String cutSitePositions = "";
        List<CutSite> sites = a.getRestrictionSites();
        cutSitePositions += " (";
        Iterator<CutSite> iterator = sites.iterator();
        if(iterator.hasNext()) {
            CutSite cutSite = iterator.next();
            cutSitePositions += StringUtilities.commaFormat(cutSitePosition(viewer, a.getPosition(), i, cutSite));
            while (iterator.hasNext()) {
                cutSite = iterator.next();
                cutSitePositions += "; " + StringUtilities.commaFormat(cutSitePosition(viewer, a.getPosition(), i, cutSite));
            }
        }
        else {
            cutSitePositions += "no cut sites";
        }
        cutSitePositions += ")";
        return cutSitePositions;
    }

    /**
     * On circular rows, the position is wrapped back into 1..length once in each direction; for
     * example, with length 1000, 1005 becomes 5 and 0 becomes 1000.
     */
    private static int cutSitePosition(SequenceViewerManager viewer, int position, SequenceAnnotationInterval interval, CutSite cutSite) {
        int start = cutSiteStart(interval, cutSite);
        if (viewer.isCircularRow(position)) {
            int length = viewer.sequences.getSequenceLength(position);
            if (start > length) {
                start -= length;
            }
            if (start < 1) {
                start += length;
            }
        }
        return start;
    }

    /**
     * A forward interval counts the top-strand offset from its from index. A reversed one counts
     * the bottom-strand offset back from it; for example, from 200 with offset 3 gives 198.
     */
    private static int cutSiteStart(SequenceAnnotationInterval interval, CutSite cutSite) {
        if (interval.getFrom() <= interval.getTo()) {
            return interval.getFrom() + cutSite.topStrandOffset;
        }
        else {
            return interval.getFrom() - cutSite.bottomStrandOffset + 1;

        }
    }


    /**
     * Joins the name, the prefix and each chosen qualifier value with "; ", in that order. For
     * editing-history annotations, the "Editing History" qualifier is replaced by the viewer's
     * formatted history.
     */
    private static String buildLabelText(SequenceViewerManager viewer, EditableAnnotation a, com.nordedex.plugins.sequenceviewer.annotations.AnnotationSet.DisplayOptions options) {
        List<String> list = new ArrayList<String>();
        if (options.isShowName()) {
            list.add(a.getName());
        }
        if (options.isShowPrefix()) {
            list.add(options.prefix);
        }
        for (String q : options.getQualifierNames()) {
            if (a.isEditingHistory() && "Editing History".equals(q)) {
                list.add(viewer.annotations.getEditingHistory(a, true));
            }
            else {
                list.add(a.getQualifierValue(q));
            }
        }
        return StringUtilities.join("; ", list);
    }

    /**
     * The three passes renderRange makes over each layer: inside text, connector lines, and
     * outside text.
     */
    enum DrawWhat {
        TextInsideImage,
        Lines,
        TextOutsideImage
    }


    /**
     * Invisible labels draw nothing. Outside labels draw their connector in the Lines pass and
     * their text on a background box in the TextOutsideImage pass. Inside labels draw only in the
     * TextInsideImage pass, and only when the text location allows inside text and the shape holds
     * text.
     */
    private static void drawLabel(
            Label label,
            RenderContext context,
            DrawWhat drawWhat) {
        Color textColor0 = context.viewer.annotations.getColor(label.annotation.getType());
        EditableAnnotation annotation = label.annotation;
        SelectionModel selectionModel = context.viewer.selection;
        boolean selectedAnnotation = selectionModel.isSelected(annotation);
        boolean otherAnnotationSelected = false;
        if (selectionModel.hasSelection()) {
            otherAnnotationSelected = !selectedAnnotation;
        }
        {

            if (!label.visible) {
                return;
            }
            else if (label.outsideImage) {
                if(drawWhat == DrawWhat.TextInsideImage) {
                    return;
                }
                // With no selection but a single-range selection, outside text is dimmed unless
                // the annotation intersects a selected region on its sequence. The check is made
                // only for fewer than 10 regions and uses the circular test when a circular length
                // is available.
                if(!selectionModel.hasSelection() && selectionModel.isSelectionSingleRange()) {
                    otherAnnotationSelected = true;
                    List<SelectedRegion> selectedRegion = selectionModel.getSelectedRegions().getRegions();
                    if(selectedRegion.size() < 10) {
                        for(SelectedRegion selection : selectedRegion) {
                            if(selection.getSequenceIndices().contains(annotation.getPosition())) {
                                SequenceAnnotationInterval interval = new SequenceAnnotationInterval(selection.getInterval());
                                int row = context.viewer.sequences.getCircularSequenceLength(annotation.getPosition());
                                for(SequenceAnnotationInterval annotationInterval : annotation.getIntervals()) {
                                    if(row >= 0) {
                                        if(annotationInterval.intersectsWithInCircularSequence(interval, row)) {
                                            otherAnnotationSelected = false;
                                        }
                                    }
                                    else {
                                        if(annotationInterval.intersectsWith(interval)) {
                                            otherAnnotationSelected = false;
                                        }
                                    }

                                }
                            }
                        }
                    }
                }

                Graphics2D graphics2D = context.graphics2D;
                graphics2D.setColor(textColor0.darker());



                int top = label.layout.top;
                int midX = label.layout.x;
                // The anchor's y moves 2 pixels off the shape centre toward the text side, unless
                // the shape is centred.
                int midY = label.bounds.y;
                int dy = 2;
                if(!annotation.getRegion().isCentered()) {
                    if (label.reverse) {
                        midY -= dy;
                    }
                    else {
                        midY += dy;
                    }
                }

                Point point = new Point(label.layout.anchorX, midY);
                Point point2 = context.viewer.renderer.toLocalPoint(point);
                // The connector is drawn first as a 3-pixel white halo; the coloured 1-pixel line
                // is drawn over it further down in the same pass.
                if (drawWhat == DrawWhat.Lines) {
                    graphics2D.setStroke(new BasicStroke(3));
                    graphics2D.setColor(Color.WHITE);
                    graphics2D.drawLine(point2.x, point2.y, label.layout.lineX, label.layout.lineY);
                    graphics2D.setStroke(new BasicStroke(1));
                }

                Font plainFont = null;
                boolean drawWithBold = label.bold || label.emphasized;
                if (drawWithBold) {
                    graphics2D.setStroke(new BasicStroke(2));
                }
                // Text is faded when the label is flagged, another annotation is selected or the
                // annotation is dimmed.
                Color textColor = textColor0.darker();
                if(label.flagged || otherAnnotationSelected) {
                    textColor = ColorFader.fade(textColor);
                }
                else {
                    if(annotation.isDimmed()) {
                        textColor = ColorFader.fade(textColor);
                    }
                }
                if (drawWhat == DrawWhat.Lines) {
                    graphics2D.setColor(textColor);
                    graphics2D.drawLine(point2.x, point2.y, label.layout.lineX, label.layout.lineY);
                }
                else {
                    // When not printing, text above the settings top gets the highlight colour for
                    // multi-sequence views, while text below the label area is white. Text within
                    // the area takes the label colour of its row and column; printing always uses
                    // white.
                    Color backgroundColor = Color.WHITE;
                    SequenceViewerManager viewer = context.viewer;
                    if (!viewer.renderer.isPrinting()) {
                        if(top < viewer.settings.getTop()) {
                            if(viewer.getSequenceCount() > 1) {
                                backgroundColor = ColorScheme.highlight;
                            }
                            else {
                                backgroundColor = Color.WHITE;
                            }
                        }
                        else if(top > viewer.settings.getTop() + viewer.renderer.getLabelAreaHeight()) {
                            backgroundColor = Color.WHITE;
                        }
                        else {
                            backgroundColor = context.viewer.colorScheme.labelColors.getLabelColor(context.drawParams.row, label.annotation.getPosition(), label.start, context.drawParams.column);
                        }
                    }

                    graphics2D.setColor(backgroundColor);
                    int height = (int) Math.ceil(context.textHeight);
                    String text = label.getDisplayText();
                    int width = TextMetrics.getStringWidth(text, graphics2D.getFont(), graphics2D);
                    // Bold text is wider, so it is shifted left by half the extra width when the
                    // connector meets the text, or by the whole extra width when the connector is
                    // to its right. It is also kept inside the context bounds.
                    if (drawWithBold) {
                        plainFont = graphics2D.getFont();
                        graphics2D.setFont(graphics2D.getFont().deriveFont(Font.BOLD));
                        FontRenderContext frc = graphics2D.getFontRenderContext();
                        double originalWidthOfLabelText = new TextLayout(text, plainFont, frc).getBounds().getWidth();
                        double newWidthOfLabelText = new TextLayout(text, graphics2D.getFont(), frc).getBounds().getWidth();
                        int extraWidthForBoldText = (int) (newWidthOfLabelText - originalWidthOfLabelText);
                        if(label.layout.lineX >= midX && label.layout.lineX <= midX + label.width) {
                            midX = midX - extraWidthForBoldText / 2;
                        }
                        else if(label.layout.lineX > midX) {
                            midX = midX - extraWidthForBoldText;
                        }

                        if(midX < context.bounds.getMinX()) {
                            midX = (int) context.bounds.getMinX();
                        }
                        width = (int) newWidthOfLabelText;
                    }

                    // Background box with a 2-pixel left margin, centred vertically on the layout
                    // top.
                    graphics2D.fillRect(midX - 2 , top - height / 2, width + 2, height);
                    graphics2D.setColor(textColor);
                    graphics2D.drawString(text, midX, (int) (top + TextMetrics.getBaselineOffset(graphics2D, graphics2D.getFont())));
                }

                // Stroke and font are restored because the Graphics2D is shared with the rest of
                // the row's drawing.
                graphics2D.setStroke(new BasicStroke(1));
                if (plainFont != null) {
                    graphics2D.setFont(plainFont);
                }

            }
            else if (((AnnotationTextLocation) context.viewer.preferences.labelLocation.locationOption.getValue()).allowsInside()) {
                if (annotation.getRegion().isTextInside()) {
                    if(drawWhat != DrawWhat.TextInsideImage) {
                        return;
                    }
                    // drawnText is the possibly truncated text chosen in computeLabelLayout; an
                    // empty string draws nothing.
                    if (label.drawnText.length() > 0) {
                        Color color = ColorUtilities.getTextColor(textColor0);
                        if (otherAnnotationSelected) {
                            color = ColorFader.fade(color);
                        }
                        GeneiousGraphics2D graphics2D = context.graphics;
                        graphics2D.setColor(color);
                        graphics2D.drawString(label.drawnText, label.textX, label.textY);
                    }
                }
            }
        }
    }

    /**
     * Color is immutable, so the argument is left unchanged and the new instance from darker() is
     * returned.
     */
    public static Color lighten(Color color) {
        return color.darker();
    }
}
