/*
 * Draws the annotations of one canvas row: shapes, arrowheads, restriction cut marks, extension
 * text, sub-annotations and labels. renderAnnotations splits the row into blocks when lines wrap
 * and calls renderSpan for each block. renderSpan collects AnnotationType entries from the row's
 * visible layers through collectWrapperLabels, addIntervalLabels, addLabelsForInterval and
 * addLabelEntry, then computes each entry's pixel geometry and label text with layoutLabel. In the
 * hi-res case it groups pending outside labels, lays them out and caches the results in the
 * caller's map, keyed by annotation; otherwise it reuses that map. Drawing then runs five priority
 * passes chosen by isDrawnForPass, so later passes paint over earlier ones. Static Point2D buffers
 * are shared by layoutLabel and drawTrimText across all calls.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.extension.PrimerExtensionSequences;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerLocations;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.rendering.ColorInterpolator;
import com.nordedex.plugins.sequenceviewer.rendering.ResidueColorScheme;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerCanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SelectionFilter;
import com.nordedex.utilities.ColorPalette;
import com.nordedex.utilities.ColumnAligner;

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
 * Holds only static members; all state for one paint travels in a RenderContext and in the lists
 * and maps the caller passes in.
 */
public class SequenceCanvasAnnotationRenderer {

    /**
     * Bundles the graphics, clip, manager and preference values for one paint, read once in the
     * constructor so every renderSpan call during that paint sees the same settings.
     */
    public static class RenderContext {
        /**
         * Hi-res layout puts annotations narrower than this many residues into the "sparse" list
         * so they can be merged into group labels. isWithinGroup also uses it as the largest
         * distance in residues from a group's first start.
         */
        private static final int LABEL_MIN_SPAN = 5;
        /**
         * Point size used, after CanvasLayout scaling, for sub-annotation labels, the
         * sub-annotation half-width in layoutLabel and the cut-mark height when a fixed y is
         * given.
         */
        private static final int LABEL_FONT_SIZE = 9;
        /**
         * Used as the stroke width when an outside label is outlined or emphasized in
         * drawLabelPart.
         */
        private static final int LABEL_PADDING = 2;
        private static final int EDGE_PADDING = 3;

        /**
         * Computed once when the class initializes: 10 pixels plus the rounded height of the
         * scaled 9-point font. getDefaultSpacing returns it.
         */
        private static final int DEFAULT_SPACING =
                10+(int) Math.round(ColumnAligner.fontHeight(CanvasLayout.scaledFont(LABEL_FONT_SIZE)));

        /**
         * Pixel area being painted; layoutLabel and drawLabel derive left and right bounds from
         * its x and width.
         */
        final Rectangle clipBounds;
        /**
         * Graphics used for annotation shapes, arrowheads and inside text; rawGraphics below
         * measures strings and draws outside labels.
         */
        final GeneiousGraphics2D graphics;

        final boolean centerLabels;

        /**
         * Plain AWT graphics whose font metrics drive every ColumnAligner width measurement;
         * drawLabelPart also draws leader lines and boxed outside labels on it directly.
         */
        final Graphics2D rawGraphics;
        /**
         * When true, addLabelEntry works out whether each wrapper belongs to the selected track
         * and whether it is selected; when false both flags stay false.
         */
        final boolean matchTracks;
        /**
         * Row baseline in pixels: the minimum text x in non-antialiased mode, and one of the two
         * alignment targets when labels are not centred.
         */
        final int baseY;
        final SequenceViewerManager manager;
        public final SequenceViewerPainter.PaintParameters paintParams;
        /**
         * Height of the layout font; drawLabelPart uses its ceiling as the height of the white box
         * behind an outside label.
         */
        public final double fontScale;

        public final boolean colourSubLabels;

        /**
         * Upper bound on the luminance of outside-label text colour; a value of zero or less makes
         * the text plain black.
         */
        public final int maxLuminosity;

        public RenderContext(Rectangle clipBounds, GeneiousGraphics2D graphics, Graphics2D rawGraphics, boolean matchTracks, int baseY, SequenceViewerManager manager, SequenceViewerPainter.PaintParameters paintParameters) {
            this.clipBounds = clipBounds;
            this.graphics = graphics;
            this.rawGraphics = rawGraphics;
            this.matchTracks = matchTracks;
            this.baseY = baseY;
            this.manager = manager;
            this.paintParams = paintParameters;

            // Measured once here, so a font change needs a new RenderContext before label boxes
            // resize.
            fontScale = ColumnAligner.fontHeight(manager.layout.getFont());

            // Both flags default to true when the preference has never been stored.
            centerLabels = UserEditablePreferences.getBooleanSettingIfNotPresent(
                    "SequenceViewer.CenterAnnotationLabels", true);

            colourSubLabels = UserEditablePreferences.getBooleanSettingIfNotPresent(
                    "SequenceViewer.ColourSubAnnotationLabels", true);

            // The default of 150 caps text brightness; the stored value may be decimal or
            // 0x-prefixed hexadecimal.
            maxLuminosity = getIntSetting("SequenceViewer.AnnotationTextMaxLuminosity", 150);

        }

        /**
         * Parses "0x"-prefixed text as hexadecimal and anything else as decimal, so "0x96" and
         * "150" both give 150. Text that does not parse, including the bare "0x" (too short for
         * the hex branch), leaves defaultValue in place.
         */
        private int getIntSetting(String key, int defaultValue) {
            int value = defaultValue;
            String stringSettingIfNotPresent = UserEditablePreferences.getStringSettingIfNotPresent(key, String.valueOf(defaultValue));
            try {
                if (stringSettingIfNotPresent.length() > 2 && stringSettingIfNotPresent.startsWith("0x")) {
                    value = Integer.parseInt(stringSettingIfNotPresent.substring(2), 16);
                }
                else {
                    value = Integer.parseInt(stringSettingIfNotPresent);
                }
            }
            catch (NumberFormatException ignored) {
                // we use the default.
            }
            return value;
        }
    }

    /**
     * Entry point for one row. With wrapped lines the caller must pass exactly one range, which is
     * cut at multiples of blockWidth so each renderSpan call covers a single block. Without
     * wrapping one renderSpan call covers the span bounded by IndexLimits.limit of the maximum
     * length on both sides. existingLayoutResults is read and filled by renderSpan.
     */
    public static void renderAnnotations(RenderContext renderContext, List<Rectangle> reservedSpace, int row, List<SequenceViewerCanvasPainter.WrappedRange> ranges, boolean isHiRes, Map<AnnotationType.Key, AnnotationStyle.LayoutResult> existingLayoutResults) {
        // In the top region only rows up to 1 carry annotations, so deeper rows return before any
        // work.
        if(renderContext.paintParams.region == SequenceViewerPainter.PaintParameters.Region.TOP && row > 1) {
            return;
        }
        SequenceViewerManager manager = renderContext.manager;

        // Set before any drawing so text drawn through graphics uses the layout font.
        renderContext.graphics.setFont(manager.layout.getFont());
        if(manager.settings.layoutOptions.wrapLines.get()) {
            assert ranges.size() == 1;
            SequenceViewerCanvasPainter.WrappedRange range = ranges.get(0);
            int rangeStart = range.start;
            int rangeEnd = range.end;
            int blockEnd;
            for(int blockStart = rangeStart; blockStart <= rangeEnd; blockStart = blockEnd + 1) {
                // Rounds blockStart down to its block boundary and takes the last index of that
                // block, clamped to rangeEnd. Example: blockWidth 10 and range 5..27 gives blocks
                // 5..9, 10..19 and 20..27.
                blockEnd = (blockStart - blockStart% manager.layout.blockWidth) + manager.layout.blockWidth - 1;
                if(blockEnd >= rangeEnd) {
                    blockEnd = rangeEnd;
                }
                renderSpan(blockStart, blockEnd, renderContext, reservedSpace, row, ranges, isHiRes, existingLayoutResults);
            }
        } else {
            renderSpan(IndexLimits.limit(3, -manager.getMaxLength()), IndexLimits.limit(3, manager.getMaxLength()), renderContext, reservedSpace, row, ranges, isHiRes, existingLayoutResults);
        }
    }

    /**
     * Takes the layer's vertical band at this row, from its canvas top down by the layer height,
     * and reports whether any reserved rectangle overlaps that band vertically. Horizontal
     * position is ignored. renderSpan draws a layer only when overlap is allowed or this returns
     * true.
     */
    private static boolean isRowBlocked(int row, SequenceViewerManager manager, List<Rectangle> reservedSpace, AnnotationLayer layer, boolean isTopLayer) {
        SequenceViewerLocations.CanvasPosition annotationCanvasPosition = isTopLayer ? SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_ABOVE_RESIDUES : SequenceViewerLocations.CanvasPosition.ANNOTATION_LAYOUTER_BELOW_RESIDUES;
        int top = (int)manager.positions.getPosition(row, 0, annotationCanvasPosition, layer.getTrackKey(), null).getY();
        int bottom = top + layer.getHeight();
        for(Rectangle rectangle : reservedSpace) {
            if(rectangle.getMinY() <= bottom && rectangle.getMaxY() >= top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders one block: collects entries, lays out geometry and labels, resolves outside-label
     * positions (fresh in hi-res, cached otherwise), registers label hit rectangles, then draws in
     * priority passes. locations is the per-paint map of outside-label results, shared across
     * calls and keyed by annotation.
     */
    private static void renderSpan(int startIndex, int endIndex, RenderContext renderContext, List<Rectangle> reservedSpace, int row, List<SequenceViewerCanvasPainter.WrappedRange> ranges, boolean isHiRes, Map<AnnotationType.Key, AnnotationStyle.LayoutResult> locations) {
        SequenceViewerManager manager = renderContext.manager;

        SequenceViewerAnnotations annotations = manager.annotations;
        List<AnnotationType> allRenderingIntervals = new ArrayList<>();
        int totalAnnotationCount = 0;
        // Pass 0 takes the row's active layouts (the top layer), pass 1 the inactive ones; the
        // flag is carried into every entry created from them.
        for(int j = 0; j < 2; j++) {
            boolean isTopLayer = j == 0;
            List<AnnotationLayer> layersInRow = isTopLayer ? annotations.getLayouts(row) : annotations.getInactiveLayouts(row);
            for(AnnotationLayer annotationLayer : layersInRow) {
                if(annotationLayer.getCount() == 0) {
                    continue;
                }
                SequenceViewerAnnotationTrack track = manager.annotations.getTrack(annotationLayer.getTrackKey());
                // A layer with no track entry counts as visible; a hidden track is skipped
                // whatever the overlap state.
                if((track == null || !track.isHidden()) && (manager.layout.isOverlapAllowed() || isRowBlocked(row, manager, reservedSpace, annotationLayer, isTopLayer))) {
                    collectWrapperLabels(annotationLayer, startIndex, endIndex, renderContext, row, ranges, manager, allRenderingIntervals, isTopLayer);
                    // Counts layer sizes, not entries added, so a non-empty layer keeps rendering
                    // going even when none of its annotations fall inside this block.
                    totalAnnotationCount += annotationLayer.size();
                }
            }
        }

        if(totalAnnotationCount == 0) {
            return;
        }

        // True whenever the canvas is not a single row or labels are forced; drawLabel receives it
        // as its emphasis flag.
        final boolean isFullyZoomedIn = !renderContext.paintParams.singleRow || renderContext.paintParams.forceLabels;
        List<AnnotationStyle> labelsAtBlocks;

        // Computes every entry's pixel extent and label text first; the pending flags read below
        // are checked only after this whole pass.
        for(AnnotationType type : allRenderingIntervals) {
            layoutLabel(type, renderContext, reservedSpace, null);
        }
        SequenceViewerAnnotationTextLayouter layouter;
        // Direct-draw transformers get the row layouter, all others the residue-based layouter;
        // both receive the same AnnotationStyle list.
        if(manager.transformer.isDirectDraw()) {
            layouter = new SequenceAnnotationRowLayouter();
        } else {
            layouter = new ResidueAnnotationTextLayouter();
        }

        // Collect the labels still waiting for placement and clear their pending flag
        List<AnnotationType> labelInRegion = new ArrayList<>();
        // Each pending entry is moved into labelInRegion exactly once, because the flag is cleared
        // as it is taken.
        for(AnnotationType type : allRenderingIntervals) {
            if(type.pending) {
                labelInRegion.add(type);
                type.pending = false;
            }
        }

        // Hi-res paints lay out outside labels afresh and store them in locations; other paints
        // only copy cached results back onto the entries.
        if(isHiRes) {
            final long t = DebugLog.startTimer();
            // Sorts sparse labels by interval start, then by annotation type name, then by the
            // location row, so labels that start together and share a type end up next to each
            // other for grouping.
            final Comparator<AnnotationType> comparator = new Comparator<AnnotationType>() {
                @Override
                public int compare(AnnotationType o1, AnnotationType o2) {
                    final int diff = o1.location.getStart() - o2.location.getStart();
                    if(diff != 0){
                        return diff;
                    }

                    int n1 = o1.wrapper.getType().compareTo(o2.wrapper.getType());
                    if(n1 != 0){
                        return n1;
                    }
                    return o1.location.row - o2.location.row;
                }
            };

            final List<AnnotationType> sparse = new ArrayList<>();
            final Map<AnnotationStyle, List<AnnotationType>> groups = new LinkedHashMap<>();
            // Labels spanning at least LABEL_MIN_SPAN residues get a one-member group of their
            // own; shorter ones wait in sparse to be merged with nearby neighbours.
            for(final AnnotationType type : labelInRegion) {
                if(type.location.getSize() < RenderContext.LABEL_MIN_SPAN){
                    sparse.add(type);
                }else{
                    final List<AnnotationType> single = Collections.singletonList(type);
                    // groups is a LinkedHashMap, so labelsAtBlocks below keeps this insertion
                    // order: wide labels first, then sparse groups, above-side before below-side.
                    groups.put(new AnnotationStyle(type.location, type.text, type.wrapper.getType(), type.labelWidth, type.placeAbove), single);
                }
            }
            GeneralUtilities.sort(sparse, comparator);

            // Two sweeps, labels placed above first and then those placed below, so a group never
            // mixes sides.
            for(int up = 0; up < 2; up++) {
                final boolean placeAbove = up == 0;
                int prev = Integer.MIN_VALUE;
                List<AnnotationType> list = new ArrayList<>();
                AnnotationType first = null;
                // first starts as the first sparse label whatever its side. Because prev starts at
                // Integer.MIN_VALUE, the first label on each side fails isWithinGroup's distance
                // test for any start above Integer.MIN_VALUE + 5 and opens a fresh group.
                if (sparse.size() > 0) {
                    first = sparse.iterator().next();
                }
                for(final AnnotationType type : sparse){
                    if((placeAbove && !type.placeAbove) || (!placeAbove && type.placeAbove)){
                        continue;
                    }
                    final int i = type.location.getStart();
                    // Opens a new group when this label starts more than LABEL_MIN_SPAN after the
                    // group's first start or differs from it in type, sequence, track, text row,
                    // or when both are editable. Example with one type: starts 100, 103 and 108
                    // give groups {100, 103} and {108}, since 108 > 100 + 5.
                    if(!isWithinGroup(prev, i, first, type)){
                        if(list.isEmpty() == false){
                            // The finished group is keyed by a combined AnnotationStyle whose text
                            // joins the member texts with ", ".
                            groups.put(createGroupLabel(renderContext, list), list);
                            list = new ArrayList<>();
                        }
                        prev = i;
                        first = type;
                    }
                    list.add(type);
                }
                if(list.isEmpty() == false){
                    groups.put(createGroupLabel(renderContext, list), list);
                }
            }
            labelsAtBlocks = new ArrayList<>();
            labelsAtBlocks.addAll(groups.keySet());
            // The layouter stores a LayoutResult on each AnnotationStyle that it manages to place;
            // styles left without one are skipped below.
            layouter.layoutAnnotations(startIndex, endIndex, renderContext, labelsAtBlocks);

            // Width of one space as it renders between two letters: width of "A A" minus width of
            // "AA" in the layout font.
            final int space = ColumnAligner.stringWidth("A A", manager.layout.getFont(), renderContext.rawGraphics) - ColumnAligner.stringWidth("AA", manager.layout.getFont(), renderContext.rawGraphics);

            // Spreads each group's single layout result over its members: every member's x is the
            // group x plus the width of the member texts and separators before it.
            for(final AnnotationStyle label0 : labelsAtBlocks){
                final List<AnnotationType> group = groups.get(label0);
                if(label0.getResult() != null){
                    final AnnotationStyle.LayoutResult bb = label0.getResult();
                    // Number of characters of the combined text still visible after the layouter
                    // truncated bb.truncatedChars from its end.
                    int left = label0.getText().length() - bb.truncatedChars; // visible characters remaining
                    String t2 = "";
                    for(int i = 0; i < group.size() && left > 0; ++i){
                        int offset = bb.x + ColumnAligner.stringWidth(t2, manager.layout.getFont(), renderContext.rawGraphics);
                        if(i > 0){
                            offset += space;
                        }
                        final AnnotationType type = group.get(i);
                        final int len = type.text.length();
                        // left0 is how many of this member's characters are cut off. Example:
                        // "EcoRI, BamHI" (12 chars) truncated by 3 leaves 9. EcoRI keeps all 5,
                        // and left drops to 2 after the 5 chars and ", ". BamHI then loses 5 - 2 =
                        // 3 and left goes negative, ending the loop.
                        int left0 = left >= len ? 0 : len - left;
                        // The extra 2 accounts for the ", " separator that follows each member in
                        // the combined text.
                        left -= (len + 2);
                        boolean overflow = (i < group.size() - 1);
                        // A non-last member that uses up the visible budget exactly would report
                        // no truncation; forcing one truncated character marks it as overflowing.
                        if(len >= 1 && overflow && left <= 0){
                            if(left0 == 0){ // one char should fit
                                left0 = 1;
                            }
                        }
                        // All members share the group's y, leader end point and anchor; only x,
                        // truncation and the overflow flag differ per member.
                        type.setLayout(new AnnotationStyle.LayoutResult(offset, bb.y, bb.endX, bb.endY, bb.anchorX, left0, overflow));
                        t2 += type.text + ", ";
                    }
                }
            }
            // Logs the layout time only when it exceeds 100 ms.
            DebugLog.logIfSlow(t, 100L, "Layout " + allRenderingIntervals.size() + " annotation texts outside of image");
            // In multi-row mode each annotation key may be cached only once per paint. Finding a
            // key already stored aborts with an IllegalStateException carrying sequence, length
            // and list-size diagnostics.
            if(!renderContext.paintParams.singleRow){
                // Map size before the loop, or -1 with no map; it only feeds the exception
                // message.
                final int s = locations != null ? locations.size() : -1;
                for(final AnnotationType type : allRenderingIntervals) {
                    if (locations.get(type.getKey()) != null) {
                        final SequenceCharSequence sequence = manager.sequences.getSequence(type.wrapper.getSequenceIndex());
                        final Set<Object> identifiers = new LinkedHashSet<>();
                        for(final AnnotationType t1 : allRenderingIntervals){
                            identifiers.add(t1.getKey());
                        }
                        throw new IllegalStateException("Already done " + type.getKey()
                                + " when doing for alignment=" + manager.isAlignment()
                                + " #sequences=" + manager.getSequenceCount()
                                + " maxLength=" + manager.maxLength
                                + " seqLen=" + sequence.length() + "/" + sequence.getInternalSequenceLength()
                                + " getLeadingGapsLength=" + sequence.getLeadingGapsLength()
                                + " maxLength=" + manager.getMaxLength()
                                + " circular alignment length=" + manager.getCircularLength() + "/" + manager.getCircularOffset()
                                +  " renderingIntervals=" + allRenderingIntervals.size()
                                +  " identifiersSize=" + identifiers.size()
                                + " annotationTextPositionsSizePriorToLoop=" + s
                        );
                    }
                    // Only entries whose pending flag is set at this point are cached.
                    if(type.pending) {
                        locations.put(type.getKey(), type.layout);
                    }
                }
            }
        }else{
            // Non-hi-res paints reuse the layout cached by key; an entry with no cached result
            // keeps whatever layout it already had.
            for(AnnotationType type : allRenderingIntervals) {
                AnnotationStyle.LayoutResult bb = locations.get(type.getKey());
                if(bb != null) {
                    type.setLayout(bb);
                }
            }
        }

        // Multi-row mode registers a rectangle for every pending label, together with its residue
        // location, in manager.positions.
        if(!renderContext.paintParams.singleRow) {
            Font font = manager.layout.getFont();
            int halfHeight = (int)Math.ceil(manager.layout.getRowHeight() / 2.0);
            List<SequenceViewerLocations.LabelPlacement> labelPlacements = new ArrayList<>();
            for(AnnotationType type : allRenderingIntervals) {
                if(type.pending) {
                    // For extended annotations the location uses only the part beyond the
                    // extension, converting the second interval's 1-based bounds to 0-based and
                    // clamping to the entry's span.
                    final int s = type.extensionCount > 0 ? Math.max(type.startIndex, type.secondInterval.getMinimumIndex() - 1) : type.startIndex;
                    final int e = type.extensionCount > 0 ? Math.min(type.endIndex, type.secondInterval.getMaximumIndex() - 1) : type.endIndex;
                    // Midpoint residue of the label's span; for example s = 10 and e = 20 give 15.
                    final int npos = (s + e) / 2;
                    final SequenceViewerLocations.Location location = new SequenceViewerLocations.Location(row, npos, type.wrapper.getTrackKey(), -1);
                    final int HPAD = 2;
                    final int XPAD = 3;
                    final int textWidth = ColumnAligner.stringWidth(type.getDisplayText(), font, renderContext.rawGraphics);
                    // Pads the text box by 3 px sideways and 2 px vertically around a full row
                    // height centred on the layout y. Example: x 100, y 50, halfHeight 8, text
                    // width 40 gives Rectangle(97, 40, 46, 20).
                    final Rectangle label = new Rectangle(type.layout.x - XPAD, type.layout.y - halfHeight - HPAD, textWidth + XPAD * 2, halfHeight * 2 + HPAD * 2);
                    labelPlacements.add(new SequenceViewerLocations.LabelPlacement(label, location));
                }
            }
            manager.positions.setLocations(labelPlacements);
        }

        boolean isTop = renderContext.paintParams.region == SequenceViewerPainter.PaintParameters.Region.TOP;
        boolean isResidueRow = manager.layout.hasResidues(row);


        // Five priority passes, -1 to 3: fixed-position items, ordinary annotations, restriction
        // sites, focused ones, then highlighted ones, each painting over the earlier passes.
        // Within one pass shapes come first, then leader lines, then outside text, so lines and
        // outside labels sit above every shape of that pass.
        for(int i = -1; i < 4; ++i) {
            for(AnnotationType type : allRenderingIntervals) {
                if(!isDrawnForPass(manager, type, i)) {
                    continue;
                }
                // In the top region of a non-compact layout, shapes are drawn only for negative
                // rows or for residue rows with level 0 or below. Inside text and sub-annotations
                // additionally need a non-top region, a negative row or a compact layout.
                if(!isTop || row < 0 || isResidueRow && type.level <= 0 || manager.layout.isCompact()) {
                    drawLabel(type, renderContext, isFullyZoomedIn, null);
                    if(!isTop || row < 0 || manager.layout.isCompact()) {
                        drawLabelPart(type, renderContext, DrawWhat.TextInsideImage);
                        if(type.extensionLength > 0 && renderContext.manager.layout.isWideView()) {
                            // drawSubAnnotations sets fonts while drawing, so the raw graphics
                            // font is saved and restored around it.
                            Font originalFont = renderContext.rawGraphics.getFont();
                            drawSubAnnotations(type, renderContext, reservedSpace);
                            renderContext.rawGraphics.setFont(originalFont);
                        }
                    }
                }
            }
            for(AnnotationType type : allRenderingIntervals) {
                if(!isDrawnForPass(manager, type, i)) {
                    continue;
                }
                drawLabelPart(type, renderContext, DrawWhat.Lines);
            }
            for(AnnotationType type : allRenderingIntervals) {
                if(!isDrawnForPass(manager, type, i)) {
                    continue;
                }
                drawLabelPart(type, renderContext, DrawWhat.TextOutsideImage);
            }
        }
    }

    /**
     * prev and t1 describe the group's first label and t2 the candidate; i is the candidate's
     * start. The candidate joins only when within LABEL_MIN_SPAN residues and when it matches t1
     * in type, sequence, track and text row.
     */
    private static boolean isWithinGroup(final int prev, final int i, final AnnotationType t1, final AnnotationType t2) {
        if(i > (prev + RenderContext.LABEL_MIN_SPAN)){
            return false;
        }
        if(t1.wrapper.getType().equals(t2.wrapper.getType()) == false){
            return false;
        }
        if(t1.wrapper.getSequenceIndex() != t2.wrapper.getSequenceIndex()){
            return false;
        }
        if(t1.wrapper.getTrackIndex() != t2.wrapper.getTrackIndex()){
            return false;
        }
        // Two editable annotations are never merged; an editable one can still join a non-editable
        // group.
        if(t2.wrapper.isEditable() && t1.wrapper.isEditable()){
            return false;
        }
        if(t1.textY == t2.textY){
            return true;
        }
        return false;
    }

    /**
     * Key made of a wrapper's group key and its layer priority; wrappers that share both are
     * collected so connector entries can be drawn across the gaps between them. equals and
     * hashCode cover both fields.
     */
    private static class LabelKey {

        final String name;
        final int index;

        private LabelKey(String name, int index) {
            this.name = name;
            this.index = index;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) return true;
            if(o == null || getClass() != o.getClass()) return false;

            LabelKey labelKey = (LabelKey)o;

            if(index != labelKey.index) return false;
            if(!name.equals(labelKey.name)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = name.hashCode();
            result = 31 * result + index;
            return result;
        }
    }

    /**
     * Sentinel meaning "no fixed y": drawCutSites then places arrowheads from residue positions,
     * and drawLabel passes it when no sub-annotation offset applies.
     */
    private static final int UNSET_VALUE = Integer.MIN_VALUE;

    /**
     * For each wrapper in the layer, visited in the layer's index order, adds connector entries
     * for gaps between segments (fudgeEnds true), then one entry per segment, then keeps only the
     * widest displayed entry of that wrapper. After all wrappers, wrappers that share a group key
     * at the same priority get connectors across the gaps between them.
     */
    private static void collectWrapperLabels(final AnnotationLayer row, int startIndex, int endIndex, RenderContext renderContext, int rowY, List<SequenceViewerCanvasPainter.WrappedRange> ranges, SequenceViewerManager manager, List<AnnotationType> renderingIntervals, boolean isTopLayer) {
        Map<LabelKey, List<SequenceAnnotationWrapper>> labelKeyListMap = null;

        for(int i0 = 0; i0 < row.size(); ++i0) {
            final int i = row.getIndex(i0);
            final int index = row.getPriority(i);
            final SequenceAnnotationWrapper wrapper = row.getWrapper(i);
            final String key = wrapper.getGroupKey();
            // A null or empty group key means the wrapper takes no part in cross-wrapper
            // connectors.
            final LabelKey key0 = key != null && key.length() > 0 ? new LabelKey(key, index) : null;
            if(key0 != null) {
                if(labelKeyListMap == null) {
                    labelKeyListMap = new LinkedHashMap<>();
                }
                List<SequenceAnnotationWrapper> list2 = labelKeyListMap.get(key0);
                if(list2 == null) {
                    list2 = new ArrayList<>();
                    labelKeyListMap.put(key0, list2);
                }
                list2.add(wrapper);
            }
            // List size before this wrapper's entries, so hideOverlapping touches only the entries
            // added for this wrapper.
            final int count = renderingIntervals.size();
            final int n = wrapper.getSegmentCount();
            // Gap connectors are built only for wrappers whose segment count equals their interval
            // count and that have more than one segment.
            final boolean isComplex = wrapper.getSegmentCount() != wrapper.getNumberOfIntervals();

            if(!isComplex && n > 1) {
                // add the gaps between consecutive segments
                final boolean isCircular = manager.isCircular(rowY);
                // On a circular row only wrappers that span the origin get gap connectors; for any
                // other wrapper the loop breaks at its first gap.
                boolean isSpanning = isCircular && AnnotationLayer.isSpanning(wrapper);
                boolean isTrimmed = isSpanning && AnnotationLayer.isTrimmed(wrapper);
                for(int j = 1; j < n; ++j) {
                    final SequenceAnnotationInterval current = wrapper.getSegment(j);
                    final SequenceAnnotationInterval prev = wrapper.getSegment(j - 1);
                    SequenceAnnotationInterval gap = null;
                    if(isCircular) {
                        if(isSpanning == false) {
                            break;
                        }
                        // Trimmed spanning case: the next segment is shifted forward by whole
                        // sequence lengths until it starts at or after the previous one. Example:
                        // length 1000, previous 950..1000, current 11..40 shifts to 1011..1040,
                        // giving gap 1001..1010.
                        if(isTrimmed) {
                            SequenceAnnotationInterval inext = current;
                            while(inext.getMinimumIndex() < prev.getMinimumIndex()) {
                                inext = inext.offsetBy(manager.sequences.getSequenceLength(rowY));
                            }
                            if(prev.getMaximumIndex() < inext.getMinimumIndex() - 1) {
                                gap = new SequenceAnnotationInterval(prev.getMaximumIndex() + 1, inext.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        }else{
                            // Untrimmed spanning case: the next segment is shifted back by whole
                            // lengths until it ends at or before the previous end. Example: length
                            // 1000, previous 5..30, current 980..995 becomes -20..-5, giving a
                            // right-to-left gap -4..4.
                            SequenceAnnotationInterval inext = current;
                            while(inext.getMaximumIndex() > prev.getMaximumIndex()) {
                                inext = inext.offsetBy(-manager.sequences.getSequenceLength(rowY));
                            }
                            if(inext.getMaximumIndex() < prev.getMinimumIndex() - 1) {
                                gap = new SequenceAnnotationInterval(inext.getMaximumIndex() + 1, prev.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }
                    }else if(prev.getMaximumIndex() < current.getMinimumIndex() - 1) {
                        gap = new SequenceAnnotationInterval(prev.getMaximumIndex() + 1, current.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                    }else if(current.getMaximumIndex() < prev.getMinimumIndex() - 1) {
                        gap = new SequenceAnnotationInterval(current.getMaximumIndex() + 1, prev.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                    }
                    if(gap != null) {
                        addIntervalLabels(startIndex, endIndex, renderContext, rowY, ranges, manager, renderingIntervals, isTopLayer, wrapper, j, gap, index, true, null);
                    }
                }
            }
            // Trimmed wrappers widen each segment by the trim text length on the side the segment
            // starts from: the minimum for right-directed, the maximum for left-directed. Example:
            // right-directed 100..150 with 20 trim characters becomes 80..150.
            for(int j = 0; j < n; ++j) {
                SequenceAnnotationInterval interval0 = wrapper.getSegment(j);
                if(wrapper.isTrimmed()) {
                    final int minimumIndex0 = interval0.getMinimumIndex() - (interval0.getDirection().isDirectedRight() ? wrapper.getTrimText().length() : 0);
                    final int maximumIndex0 = interval0.getMaximumIndex();
                    final int end0 = maximumIndex0 + (interval0.getDirection().isDirectedLeft() ? wrapper.getTrimText().length() : 0);
                    interval0 = new SequenceAnnotationInterval(minimumIndex0, end0, interval0.getDirection());
                }
                addIntervalLabels(startIndex, endIndex, renderContext, rowY, ranges, manager, renderingIntervals, isTopLayer, wrapper, j, interval0, index, false, wrapper.getIntervalLabel(j));
            }
            hideOverlapping(renderingIntervals, count, renderingIntervals.size());
        }
        if(labelKeyListMap != null) {
            for(Map.Entry<LabelKey, List<SequenceAnnotationWrapper>> entry : labelKeyListMap.entrySet()) {
                List<SequenceAnnotationWrapper> list = entry.getValue();
                int index = entry.getKey().index;
                // On a circular row, a three-wrapper group with exactly two primary members is
                // reduced to those two.
                if(manager.isCircular(rowY) && list.size() == 3) {
                    List<SequenceAnnotationWrapper> primaries = new ArrayList<>();
                    for(SequenceAnnotationWrapper wrapper : list) {
                        if(wrapper.isPrimary()) {
                            primaries.add(wrapper);
                        }
                    }
                    if(primaries.size() == 2) {
                        list = primaries;
                    }
                }
                // Two origin-spanning wrappers are joined across the origin, with previous made
                // the right-directed one when the pair is ordered left then right. s is raised by
                // whole lengths until it reaches e; for example length 1000, previous ending at
                // 990 and current starting at 10 give connector 991..1009.
                if(manager.isCircular(rowY) && list.size() == 2 && list.get(0).isSpanning() && list.get(1).isSpanning()) {
                    SequenceAnnotationWrapper previous = list.get(0);
                    SequenceAnnotationWrapper current = list.get(1);
                    if(previous.getDirection().isDirectedLeft() && current.getDirection().isDirectedRight()) {
                        previous = list.get(1);
                        current = list.get(0);
                    }
                    int e = previous.getMaxIndex() + 1;
                    int s = current.getMinIndex() - 1;
                    while(s < e) {
                        s += manager.sequences.getSequenceLength(rowY);
                    }
                    addIntervalLabels(startIndex, endIndex, renderContext, rowY, ranges, manager, renderingIntervals, isTopLayer, previous, 1, new SequenceAnnotationInterval(e, s, SequenceAnnotationInterval.Direction.none), index, true, null);
                    continue;
                }
                // Otherwise neighbours are ordered by position and each gap becomes a connector
                // attributed to the later wrapper, with its list position as the segment number.
                Collections.sort(list, SequenceAnnotationWrapper.ORDER_BY_POSITION);
                for(int j = 1; j < list.size(); ++j) {
                    SequenceAnnotationWrapper a = list.get(j - 1);
                    SequenceAnnotationWrapper b = list.get(j);
                    SequenceAnnotationInterval gap = null;
                    if(a.getMaxIndex() < b.getMinIndex() - 1) {
                        gap = new SequenceAnnotationInterval(a.getMaxIndex() + 1, b.getMinIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }else if(b.getMaxIndex() < a.getMinIndex() - 1) {
                        gap = new SequenceAnnotationInterval(b.getMaxIndex() + 1, a.getMinIndex() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    if(gap != null) {
                        addIntervalLabels(startIndex, endIndex, renderContext, rowY, ranges, manager, renderingIntervals, isTopLayer, b, j, gap, index, true, null);
                    }
                }
            }
        }
    }

    /**
     * Among displayed entries in [start, end), keeps only the one with the longest interval, the
     * earliest winning a tie, and clears displayed on all others. layoutLabel builds label text
     * only for displayed entries, so each wrapper's label appears at most once.
     */
    private static void hideOverlapping(List<AnnotationType> rangeList, int start, int end) {
        AnnotationType largest = null;
        for(int i = start; i < end; ++i) {
            final AnnotationType r1 = rangeList.get(i);
            if(r1.isDisplayed()) {
                if(largest == null || r1.interval.getLength() > largest.interval.getLength()) {
                    largest = r1;
                }
            }
        }
        for(int i = start; i < end; ++i) {
            final AnnotationType range = rangeList.get(i);
            if(range.isDisplayed() && range != largest) {
                range.setDisplayed(false);
            }
        }
    }

    /**
     * Joins member texts with ", ", so "EcoRI" and "PstI" give "EcoRI, PstI", and measures it in
     * the layout font. Location, type and side come from the first member.
     */
    private static AnnotationStyle createGroupLabel(RenderContext renderContext, final List<AnnotationType> list) {
        final StringBuilder builder = new StringBuilder();
        for(final AnnotationType type : list){
            if(builder.length() > 0){
                builder.append(", ");
            }
            builder.append(type.text);
        }
        final String label = builder.toString();
        if(list.size() > 1){
        }
        final AnnotationType first = list.get(0);
        final int width = ColumnAligner.stringWidth(label, renderContext.manager.layout.getFont(), renderContext.rawGraphics);
        return new AnnotationStyle(first.location, label, first.wrapper.getType(), width, first.placeAbove);
    }

    /**
     * Pass -1 takes only fixed-position entries, and no later pass takes them. Pass 0 takes plain
     * non-restriction entries and pass 1 plain restriction sites, both only when neither
     * highlighted nor focused.
     */
    private static boolean isDrawnForPass(final SequenceViewerManager manager, final AnnotationType type, final int p) {
        final boolean isRestriction = isRestrictionSite(type.wrapper);
        final boolean highlighted = manager.selection.isHighlighted(type.wrapper);
        final boolean focused = manager.selection.isFocused(type.wrapper);

        if(p == -1){
            return type.fixedPosition;
        }else if(type.fixedPosition){
            return false;
        }else if(p == 0) {
            if(isRestriction) {
                return false;
            }
            return !highlighted && !focused;
        }else if(p == 1) {
            if(!isRestriction) {
                return false;
            }
            return !highlighted && !focused;
        }else if(p == 2){
            // Pass 2 is for making the focused item without highlighting be on top
            return focused && !highlighted;
        }
        // Pass 3 is for making the highlighted items be on top
        return highlighted;
    }

    private static boolean isRestrictionSite(SequenceAnnotationWrapper wrapper) {
        // Type names are compared exactly, with case.
        return "restriction site".equals(wrapper.getType()) || "potential restriction site".equals(wrapper.getType());
    }

    /**
     * Builds a triangle whose tip is at the rounded point and whose base lies size+1 pixels away
     * in y: above the tip when up is true, below otherwise. Example: point (10, 20), size 3, up
     * gives (7, 16), (10, 20), (13, 16); with reverse it shrinks by one pixel to (8, 17), (10,
     * 19), (12, 17).
     */
    private static Polygon createArrowhead(Point2D point, boolean reverse, boolean up, int size) {
        int x = (int)Math.round(point.getX());
        int y = (int)Math.round(point.getY());
        int factor = up ? 1 : -1;
        int smallSize = reverse ? 1 : 0;

        Polygon poly = new Polygon();
        poly.addPoint(x - size + smallSize, y + factor * (smallSize - size - 1));
        poly.addPoint(x, y - factor * (smallSize));
        poly.addPoint(x + size -  smallSize, y + factor * (smallSize - size - 1));
        return poly;
    }

    /**
     * With an outline colour, the full triangle is filled and outlined, then a one-pixel-smaller
     * triangle is outlined in the highlight colour. Without one, only the smaller triangle is
     * filled and outlined in the highlight colour.
     */
    private static void drawArrowhead(GeneiousGraphics2D g, Point2D point, Color outline, Color outlineHighlight, Color fill, boolean up, int size) {
        if(outline != null) {
            Polygon poly = createArrowhead(point, false, up, size);
            g.setColor(fill);
            g.fillPolygon(poly);
            g.setColor(outline);
            g.drawPolygon(poly);
        }

        Polygon poly = createArrowhead(point, true, up, size);
        if(outline == null) {
            g.setColor(fill);
            g.fillPolygon(poly);
        }
        g.setColor(outlineHighlight);
        g.drawPolygon(poly);
    }

    /**
     * Draws a downward-pointing mark at each cut's top-strand position and, in wide view or with
     * the reverse complement shown, a mark at its bottom-strand position. A real yPosition places
     * both marks around that y with a font-based height; UNSET_VALUE uses residue positions and
     * half the row gap.
     */
    private static void drawCutSites(RenderContext renderContext, SequenceAnnotationWrapper wrapper, SequenceAnnotationInterval interval, SequenceAnnotationInterval trimmedInterval, Color outline, Color outlineHighlight, Color fill, int selected, int yPosition) {
        SequenceViewerManager manager = renderContext.manager;

        int offset = renderContext.manager.sequences.getSequenceOffset(wrapper.getSequenceIndex());

        List<CutPosition> cuts = wrapper.getCutPositions();

        final double halfWidth = manager.layout.residueWidth / 2.0;
        final boolean hasYPos = yPosition != UNSET_VALUE;
        final int height = hasYPos ? manager.layout.scaledHeight(RenderContext.LABEL_FONT_SIZE) / 2 : manager.layout.rowGap / 2;

        GeneiousGraphics2D graphics = renderContext.graphics;

        Point2D.Double temp = new Point2D.Double();
        Point2D.Double temp3 = new Point2D.Double();

        for(CutPosition cutPosition : cuts) {
            int topIndex = cutPosition.getTopIndex(interval);
            int bottomIndex = cutPosition.getBottomIndex(interval);

            // With a trimmed interval, cuts whose top or bottom position (moved to 1-based) falls
            // outside it are skipped.
            if(trimmedInterval != null) {
                if(!trimmedInterval.containsOnPotentiallyCircularSequence(topIndex + 1, offset) || !trimmedInterval.containsOnPotentiallyCircularSequence(bottomIndex + 1, offset)) {
                    continue;
                }
            }

            manager.positions.getResiduePosition(wrapper.getSequenceIndex(), topIndex, SequenceViewerLocations.CanvasPosition.ABOVE_RESIDUES, null, null, true, temp);

            // Arrowheads grow with the selection offset: an offset of 4 gives size 5, placed 4 px
            // from a residue position or 3 px from a fixed y.
            int arrowheadSize = 3 + (selected / 2);
            int arrowheadOffset = arrowheadSize - (hasYPos ? 2 : 1);

            double topPos = hasYPos ? yPosition - height - 1 : temp.getY();
            // The mark is shifted left by half a residue width from the position returned for
            // topIndex.
            temp.setLocation(temp.getX() - halfWidth, topPos + arrowheadOffset);
            drawArrowhead(graphics, temp, outline, outlineHighlight, fill, true, arrowheadSize);

            if(manager.layout.isWideView() || (Boolean)manager.settings.displayOptions.reverseComplement.getValue()) {
                renderContext.manager.positions.getResiduePosition(wrapper.getSequenceIndex(), bottomIndex, (Boolean)manager.settings.displayOptions.reverseComplement.getValue() ? SequenceViewerLocations.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES : SequenceViewerLocations.CanvasPosition.RESIDUES, null, null, true, temp3);
                double bottomPos = yPosition == UNSET_VALUE ? temp3.getY() : yPosition;
                temp3.setLocation(temp3.getX() - halfWidth, bottomPos + height - arrowheadOffset + 1);
                // At a fixed y the bottom mark has no outline, so only the smaller highlight
                // triangle is drawn.
                drawArrowhead(graphics, temp3, hasYPos ? null : outline, outlineHighlight, fill, false, arrowheadSize);
            }
        }
    }

    /**
     * Adds entries for the interval itself and, when an alignment or circular length applies, for
     * copies shifted by -3 to +3 multiples of that length, so wrapped views show every visible
     * repeat. The isHiRes argument is forwarded unchanged to each entry.
     */
    private static void addIntervalLabels(
            int startIndex, int endIndex,
            RenderContext renderContext, int y, List<SequenceViewerCanvasPainter.WrappedRange> ranges, SequenceViewerManager manager, List<AnnotationType> renderingIntervals,
            boolean isHiRes,
            SequenceAnnotationWrapper wrapper,
            int segment, SequenceAnnotationInterval interval, int level, boolean fudgeEnds, String labelSuffix) {
        addLabelsForInterval(renderingIntervals, startIndex, endIndex, renderContext, wrapper, segment, interval, ranges, level, isHiRes, fudgeEnds, labelSuffix);

        int alignmentLength = 0;
        // Alignments use the circular offset as repeat length when it is positive and the row's
        // trailing gaps start past it or the row is hidden; row -1 uses it whenever it is
        // positive.
        if(manager.isAlignment()) {
            if(y >= 0 && manager.getCircularOffset() > 0 && (manager.sequences.getSequence(y).getTrailingGapsStartIndex() > manager.getCircularOffset() || manager.hiddenSequences.isHidden(y))) {
                alignmentLength = manager.getCircularOffset();
            }
            if(y == -1 && manager.getCircularOffset() > 0) {
                alignmentLength = manager.getCircularOffset();
            }
        }else if(manager.isCircular(y)) {
            final int length = manager.sequences.getSequenceLength(y);
            final boolean withinSequence = interval.getMaximumIndex() <= length && interval.getMinimumIndex() > 0;
            if(!withinSequence && !manager.transformer.isDirectDraw()) {
                alignmentLength = length;
            }
        }
        if(alignmentLength > 0) {
            // Example: interval 990..1010 with length 1000 adds copies such as -10..10 (shift -1)
            // and 1990..2010 (shift +1), six copies in all.
            for(long i0 = -3; i0 <= 3; i0++) {
                if(i0 == 0) {
                    continue;
                }
                final long start0 = interval.getMinimumIndex() + i0 * alignmentLength;
                final long end0 = interval.getMaximumIndex() + i0 * alignmentLength;
                // Trivial check for int wrapping
                if(start0 < Integer.MIN_VALUE || end0 > Integer.MAX_VALUE) {
                    continue;
                }
                addLabelsForInterval(renderingIntervals, startIndex, endIndex, renderContext, wrapper, segment, new SequenceAnnotationInterval((int)start0, (int)end0, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()), ranges, level, isHiRes, fudgeEnds, labelSuffix);
            }
        }
    }

    /**
     * Converts the 1-based interval to 0-based indices, clips it to what this block or the visible
     * ranges show, and adds an entry for each visible piece.
     */
    private static void addLabelsForInterval(
            List<AnnotationType> renderingIntervals,
            int startBlock, int endBlock,
            RenderContext renderContext,
            SequenceAnnotationWrapper wrapper,
            int segment,
            final SequenceAnnotationInterval interval, List<SequenceViewerCanvasPainter.WrappedRange> ranges, int level, boolean isHiRes, boolean cutEnds, String labelSuffix) {
        SequenceViewerManager manager = renderContext.manager;

        int rangeStart = interval.getMinimumIndex() - 1;
        int rangeEnd = interval.getMaximumIndex() - 1;
        int length = manager.sequences.getSequenceLength(wrapper.getSequenceIndex());

        // Direct-draw views clip against the visible ranges. With two ranges the window runs from
        // the second range's start, moved back one sequence length, to the first range's end; it
        // is then tried at three successive shifts of one length.
        if(manager.transformer.isDirectDraw()) {
            int clipStart;
            int clipEnd;
            int length0;
            if(ranges.size() > 1) {
                clipStart = ranges.get(1).start - length;
                clipEnd = ranges.get(0).end;
                length0 = 3;
            }else{
                SequenceViewerCanvasPainter.WrappedRange frontRegion = ranges.get(0);
                clipStart = frontRegion.start;
                clipEnd = frontRegion.end;
                // a single region covering the whole sequence
                if(frontRegion.start == 0 && frontRegion.end == length - 1) {
                    // A single range covering the whole sequence needs no clipping, so one
                    // unbounded pass suffices.
                    clipStart = Integer.MIN_VALUE;
                    clipEnd = Integer.MAX_VALUE;
                    length0 = 1;
                }else{
                    length0 = 3;
                }
            }
            for(int i = 0; i < length0; i++) {
                if(rangeEnd >= clipStart && rangeStart <= clipEnd) {
                    int drawStart;
                    int drawEnd;
                    // Between-base intervals keep their full extent instead of being cut to the
                    // window.
                    if(interval.isBetweenBases()) {
                        drawStart = rangeStart;
                        drawEnd = rangeEnd;
                    }else{
                        drawStart = Math.max(clipStart, rangeStart);
                        drawEnd = Math.min(clipEnd, rangeEnd);
                    }
                    addLabelEntry(renderingIntervals, renderContext, wrapper, segment, interval, level, isHiRes, cutEnds, manager, drawStart, drawEnd, labelSuffix, startBlock, endBlock);
                }
                clipStart += length;
                clipEnd += length;
            }
            return;
        }

        // Keeps the block start as passed in, before gap clamping, for the between-base boundary
        // test below.
        int l0 = startBlock;
        if(wrapper.getSequenceIndex() >= 0) {
            if (!manager.hiddenSequences.isHidden(wrapper.getSequenceIndex())) {
                final SequenceCharSequence sequence = manager.sequences.getSequence(wrapper.getSequenceIndex());
                // Keeps the block within the sequence's residues, between its leading and trailing
                // gaps, unless a circular offset applies and trailing gaps start beyond it.
                if (manager.getCircularOffset() <= 0 || sequence.getTrailingGapsStartIndex() <= manager.getCircularOffset()) {
                    if (startBlock < sequence.getLeadingGapsLength()) {
                        startBlock = sequence.getLeadingGapsLength();
                    }
                    if (endBlock >= sequence.getTrailingGapsStartIndex()) {
                        endBlock = sequence.getTrailingGapsStartIndex() - 1;
                    }
                }
            }
        }
        // The non-direct path requires exactly one clip range and throws otherwise.
        if(ranges.size() != 1) {
            throw new RuntimeException(" there should be a single clip region");
        }
        SequenceViewerCanvasPainter.WrappedRange region = ranges.get(0);
        startBlock = Math.max(region.start, startBlock);
        endBlock = Math.min(region.end, endBlock);

        // Overlap of the block with the interval. Example: block 0..59 and interval 50..80 (49..79
        // 0-based) give 49..59.
        int start = Math.max(startBlock, rangeStart);
        int end = Math.min(endBlock, rangeEnd);

        // A between-base point has a start one past its end, so it is drawn only when wholly
        // inside the block. When the block starts after index 0 exactly at the point, it is
        // skipped: the point between 59 and 60 is drawn by block 0..59, not by block 60..119.
        if(rangeStart == rangeEnd + 1) {
            // We have an intra-base-point position
            if(start > rangeStart || end < rangeEnd) {
                return;
            }
            if(l0 > 0) {
                if(startBlock == rangeStart) {
                    return;
                }
            }
        }else if(end < start) {
            // this rangeInfo is outside of the block being rendered, ignore.
            return;
        }

        addLabelEntry(renderingIntervals, renderContext, wrapper, segment, interval, level, isHiRes, cutEnds, manager, start, end, labelSuffix, startBlock, endBlock);
    }

    /**
     * Wraps one visible piece into an AnnotationType; inactive wrappers are marked locked, and
     * track-match flags are set only when the context asks for them.
     */
    private static void addLabelEntry(
            List<AnnotationType> renderingIntervals,
            RenderContext renderContext,
            SequenceAnnotationWrapper wrapper,
            int segment,
            SequenceAnnotationInterval interval,
            int level,
            boolean isHiRes,
            boolean cutEnds,
            SequenceViewerManager manager,
            int start, int end,
            String labelSuffix,
            int startOffset, int endOffset) {
        boolean isLockedAnnotation = false;
        if(!wrapper.isActive()) {
            isLockedAnnotation = true;
        }

        boolean firstInGroup = false;
        boolean selected = false;

        if(renderContext.matchTracks) {
            final int sequenceIndex = wrapper.getSequenceIndex();
            final LabelKeyTrack trackKey0 = manager.selection.getTrackKey(sequenceIndex);
            firstInGroup = wrapper.getTrackKey().equals(trackKey0) || manager.selection.isSameTrack(trackKey0, wrapper.getTrackKey());
            selected = wrapper.isSelected();
        }

        // Only real segments (cutEnds false) of trimmed wrappers carry trim text and their first
        // interval; connectors get neither.
        final int trimmedTextLength = !cutEnds && wrapper.isTrimmed() ? wrapper.getTrimText().length() : 0;
        SequenceAnnotationInterval trimmedInterval = !cutEnds && wrapper.isTrimmed() ? wrapper.getInterval(0) : null;

        renderingIntervals.add(
                new AnnotationType(manager, wrapper, segment, interval, trimmedInterval, trimmedTextLength, start, end, level, isLockedAnnotation, selected, firstInGroup, isHiRes, cutEnds, labelSuffix));
    }

    /**
     * Builds a renderer context from the entry's placement and asks the wrapper's renderer to add
     * it as a normal layer, or as a top layer for fixed-position entries. A non-null wrapper means
     * a sub-annotation drawn under that parent: its height is 5 px and its cut marks are placed
     * relative to the parent.
     */
    private static void drawLabel(AnnotationType range, RenderContext renderContext, boolean emphasis, SequenceAnnotationWrapper wrapper) {
        SequenceAnnotationWrapper wrapper0 = range.wrapper;
        SequenceAnnotationInterval interval0 = range.interval;
        SequenceViewerManager manager = renderContext.manager;

        Color annotationColor = resolveColor(wrapper0, manager, range.typeOverride);

        AnnotationShapes.Renderer shape = wrapper0.getRenderer();
        int leftSpace = renderContext.clipBounds.x + manager.layout.getLeftMargin();

        boolean draw = wrapper != null;
        int width = draw ? 5 : manager.settings.annotationOptions.annotationHeight.get();
        // Overlapping labels apply only to full-size annotations that have a label and only when
        // the setting asks for them.
        boolean overlapLabels = manager.settings.textOptions.isOverlapLabels() && wrapper0.hasLabel() && !draw;
        // Compact genes use half height, at least 7 px, and never overlap labels, unless a
        // different type override is set.
        if(AnnotationShapes.useCompactGenes() && "gene".equals(wrapper0.getType()) && (range.typeOverride == null || range.typeOverride.equals(wrapper0.getType()))) {
            width = Math.max(7, width / 2);
            overlapLabels = false;
        }
        // Large annotations shrink to two thirds, but never below the height setting's minimum.
        if(wrapper0.isLarge()) {
            width = Math.max((Integer) manager.settings.annotationOptions.annotationHeight.spec.getMinimum(), width * 2 / 3);
        }
        // Wiggle tracks take the renderer's base height times the scaled height stored in the
        // wrapper's hidden qualifier; for example base 10 and scale 0.5 give 5.
        if(wrapper0.hasWiggle() && wrapper0.getTrackIndex() != -1) {
            manager.annotations.getTrack(wrapper0.getTrackKey());
            double physicalHeight = Double.parseDouble(wrapper0.getQualifierValue(".hidden_wiggle height scaled"));
            int baseLevel = (int) (Math.round(shape.getHeight(false, 0, 0.0, 0, null, 0) * physicalHeight));
            width = baseLevel;
        }

        int offs = getLabelOffset(range, wrapper0, manager);
        // The offset is rounded down to an even number so halving it splits it evenly between the
        // x and y shifts; 7 becomes 6 and shifts 3 px each way.
        offs = (offs / 2) * 2;

        AnnotationShapes.Renderer.Context ctx = new AnnotationShapes.Renderer.Context(renderContext.graphics,
                range.centreX - offs / 2, range.centreY + offs / 2,
                range.extensionCount, range.baseY, range.fromX, interval0,
                manager.layout.residueWidth, range.endX, range.lineOffset, annotationColor, range.emphasized, range.outlined,
                wrapper0.isHighlighted(), emphasis, overlapLabels,
                manager.layout.getTextSize(),
                manager.layout.getCanvasMode(),
                manager.layout.isWideView(),
                wrapper0.isHighlighted(),
                range.placeAbove,
                manager.settings.textOptions.isTextOutlined(),
                leftSpace, leftSpace + renderContext.clipBounds.width,
                width + offs, renderContext.paintParams.singleRow,
                wrapper0.isTrimmed() ? wrapper0.getQualifierValue("Extension") : null
        );

        if(range.fixedPosition) {
            shape.addTopLayer(ctx);
        }else{
            shape.addLayer(ctx);
            // Extension letters are drawn only for fixed-position-free entries with an extension
            // in wide view.
            if(range.extensionCount > 0 && renderContext.manager.layout.isWideView()) {
                drawTrimText(range, renderContext, wrapper0, wrapper0.getTrimText());
            }
        }

        boolean isCute = isRestrictionSite(wrapper0);
        if(isCute) {
            // Sub-annotation cut marks sit at the parent's above-offset, limited to the trimmed
            // original interval plus one residue at its maximum end.
            int overlapOffset = draw ? getCutOffsetAbove(wrapper, manager, range, renderContext, range.baseY) : UNSET_VALUE;
            SequenceAnnotationInterval trimmedInterval = null;
            if(draw) {
                final String trimText = wrapper.getTrimText();
                if(trimText != null) {
                    SequenceAnnotationInterval otherInterval = trimInterval(wrapper.getOriginalInterval(0), trimText.length());
                    trimmedInterval = new SequenceAnnotationInterval(otherInterval.getMinimumIndex(), otherInterval.getMaximumIndex() + 1, otherInterval.getDirection());
                }
            }
            // Sub-annotations pass no outline colour, so their arrowheads are drawn as small
            // filled triangles.
            drawCutSites(renderContext, wrapper0, interval0, trimmedInterval, draw ? null : ctx.getOutlineColor(), ctx.getHighlightColor(), annotationColor, offs, overlapOffset);
        }
    }

    private static int getCutOffsetAbove(SequenceAnnotationWrapper wrapper, SequenceViewerManager manager, AnnotationType range, RenderContext renderContext, int y) {
        return computeCutOffset(wrapper, manager, range, renderContext, y, true);
    }

    private static int getCutOffsetBelow(SequenceAnnotationWrapper wrapper, SequenceViewerManager manager, AnnotationType range, RenderContext renderContext, int y) {
        return computeCutOffset(wrapper, manager, range, renderContext, y, false);
    }

    /**
     * Distance from y to a cut mark: half the renderer height plus 5, rounded, then plus 2, with 5
     * more below; the sign points toward the label side. Example: height 10 gives 10, so above
     * with placeAbove is y + 10 and below with placeAbove is y - 15.
     */
    private static int computeCutOffset(SequenceAnnotationWrapper wrapper, SequenceViewerManager manager, AnnotationType range, RenderContext renderContext, int y, boolean above) {
        boolean text = manager.settings.textOptions.getTextLocation().isInside();
        int textHeight = wrapper.getRenderer().getHeight(text, manager.layout.getTextSize(), manager.layout.residueWidth, manager.layout.getCanvasMode(),
                wrapper.getInterval(0), manager.settings.annotationOptions.annotationHeight.get());
        int size = (int)Math.round((textHeight + 5.0) / 2.0);
        size += 2;

        if(!above) {
            size += 5;
            if(range.placeAbove) {
                size *= -1;
            }
        } else {
            if(!range.placeAbove) {
                size *= -1;
            }
        }
        return y + size;
    }

    private static int getLabelOffset(AnnotationType range, SequenceAnnotationWrapper wrapper, SequenceViewerManager manager) {
        // Emphasized entries, and entries in the same group as the selected wrapper, take the
        // selection's label offset; others start at 0.
        int offset = range.emphasized || isSameAsSelected(wrapper, manager) ? manager.selection.getLabelOffset() : 0;
        int maxOffset = manager.selection.getMaxOffset();
        // Annotations in the searched tracks are pushed to at least the maximum offset.
        if(maxOffset > 0 && manager.annotations.search != null && manager.annotations.search.getTrackKeys().contains(wrapper.getTrackKey())) {
            offset = Math.max(offset, maxOffset);
        }
        return offset;
    }

    private static boolean isSameAsSelected(SequenceAnnotationWrapper wrapper0, SequenceViewerManager manager) {
        String group = wrapper0.getGroup();
        if(group != null) {
            SequenceAnnotationWrapper selected = manager.selection.getSelectedWrapper();
            if(selected != null && group.equals(selected.getGroup())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shortest distance between a and b on a loop of the given length; a = 95, b = 5, length 100
     * gives 10 through the wrapped copy.
     */
    private static int wrappedDistance(int a, int b, int length) {
        return Math.min(Math.abs(a - b), Math.min(Math.abs(a + length - b), Math.abs(a - length - b)));
    }

    /**
     * True when pos, or pos shifted by plus or minus length, lies inside [start, end].
     */
    private static boolean isWithinRange(int start, int end, int pos, int length) {
        return (pos >= start && pos <= end) || (pos + length >= start && pos + length <= end) || (pos - length >= start && (pos - length <= end));
    }

    /**
     * Computes an entry's pixel extent, arrow direction, extension width, cut offsets and visible
     * label window, stored via setPlacement, then its label text and position, stored via setText.
     * A non-null wrapper marks a sub-annotation under that parent, which uses the small label
     * font, 3 px spacing and a position offset from the parent.
     */
    private static void layoutLabel(AnnotationType range, RenderContext renderContext, List<Rectangle> mapping, SequenceAnnotationWrapper wrapper) {
        SequenceAnnotationWrapper wrapper0 = range.wrapper;
        int start = range.startIndex;
        int end = range.endIndex;

        int sequenceIndex = wrapper0.getSequenceIndex();
        LabelKeyTrack trackKey = wrapper0.getTrackKey();
        SequenceAnnotationInterval interval0 = range.interval;
        SequenceViewerManager manager = renderContext.manager;
        GeneiousGraphics2D graphics = renderContext.graphics;

        final int sequenceLength = manager.sequences.getSequenceLength(sequenceIndex);

        SequenceViewerGraphicsTransformer transformer = manager.transformer;
        SequenceViewerLocations.CanvasPosition position0 = SequenceViewerLocations.CanvasPosition.ANNOTATION;
        // In direct-draw mode end is reset to cover exactly one sequence length from start.
        if(transformer.isDirectDraw() && end >= IndexLimits.limitIndex(start, sequenceLength)) { // detect block wrapping
            end = start + sequenceLength - 1;
        }
        // The static startPoint and endPoint buffers are passed as output points; they are shared
        // by every call and reused below for the text bounds.
        Point2D point2D = manager.positions.getPosition(sequenceIndex, start, position0, trackKey, startPoint);
        Point2D point2D2 = manager.positions.getPosition(sequenceIndex, end, position0, trackKey, endPoint);
        // Half a residue for full-size annotations, half the scaled 9-point width for
        // sub-annotations; it turns residue centres into pixel edges.
        double fudge2 = wrapper == null ? manager.layout.residueWidth / 2.0 : manager.layout.scaledWidth(RenderContext.LABEL_FONT_SIZE) / 2;
        int padding = range.fixedPosition ? 1 : 2;
        if(end < manager.sequences.getSequenceLength(sequenceIndex) - 1) {
            Point2D pointAfter = manager.positions.getPosition(sequenceIndex, end + 1, position0, trackKey, afterPoint);
            // Zoomed beyond 2, when the next residue on the same line starts exactly where this
            // end stops, the end is pulled in one pixel so the annotation stops short of its
            // neighbour. The start must stay left of the end and the span must exceed padding.
            if(manager.layout.zoomLevel > 2.0 && pointAfter.getY() == point2D2.getY() && pointAfter.getX() >= point2D2.getX() &&
                    Math.round(pointAfter.getX() - fudge2) == Math.round(point2D2.getX() + fudge2) &&
                    point2D2.getX() > point2D.getX() && Math.round(point2D.getX() - fudge2) + padding < Math.round(point2D2.getX() + fudge2)) {
                point2D2.setLocation(point2D2.getX() - 1, point2D2.getY());
            }
        }

        boolean intraBaseIvl = start == end + 1;

        // for points between residues The end intersects the start, so need to alter x coord
        if(intraBaseIvl) {
            // Start and end collapse onto one point half a residue right of the end, the boundary
            // the point sits on.
            point2D = new Point2D.Double(point2D2.getX() + fudge2, point2D2.getY());
            point2D2 = point2D;
        }

        // draw arrowhead?
        boolean directedLeft = interval0.getMinimumIndex() - 1 == start && interval0.getDirection().isDirectedLeft() && wrapper == null;
        // Arrowheads appear only on full-size annotations and only where this piece includes the
        // interval's true end in the direction it points.
        boolean directedRight = interval0.getMaximumIndex() - 1 == end && interval0.getDirection().isDirectedRight() && wrapper == null;

        // ensure the correct arrowhead is displayed
        int cutLeftOffset = 0;
        // The sign records which way the interval runs past a clipped start. A right-directed
        // 50..100 clipped at 70 gives 1; a left-directed one from 100 to 50 gives -1.
        if(interval0.getTo() - 1 < start) {
            cutLeftOffset = -1;
        }
        if(interval0.getFrom() - 1 < start) {
            cutLeftOffset = 1;
        }

        // A truncated end never gets an arrowhead; its cut offset follows the interval's direction
        // instead.
        if(interval0.isTruncatedAtMinimumIndex()){
            cutLeftOffset = interval0.getDirection().isDirectedLeft() ? -1 : 1;
            directedLeft = false;
        }
        int cutRightOffset = 0;
        if(interval0.getTo() - 1 > end) {
            cutRightOffset = 1;
        }
        if(interval0.getFrom() - 1 > end) {
            cutRightOffset = -1;
        }

        if(interval0.isTruncatedAtMaximumIndex()) {
            cutRightOffset = interval0.getDirection().isDirectedLeft() ? -1 : 1;
            directedRight = false;
        }

        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(directedLeft, directedRight);

        int x = (int)Math.round(point2D.getX() - fudge2);
        int endX = (int)Math.round(point2D2.getX() + fudge2);

        int extensionCount = 0;
        int extensionWidth = 0;
        // The extension is the trimInterval part at the interval's starting end. A piece wholly
        // past it has no extension width; a piece covering part of it measures from its edge to
        // the extension's end. A piece wholly inside it counts as pure extension.
        if(range.extensionLength > 0) {
            final SequenceAnnotationInterval extensionInterval = trimInterval(interval0, range.extensionLength);
            if(interval0.getDirection().isDirectedRight() && start > extensionInterval.getMaximumIndex() - 1 || interval0.getDirection().isDirectedLeft() && end < extensionInterval.getMinimumIndex() - 1) {
                extensionWidth = 0;
            }else if(start < extensionInterval.getMinimumIndex() - 1 || end > extensionInterval.getMaximumIndex() - 1) {
                if(interval0.getDirection().isDirectedRight()) {
                    Point2D p = manager.positions.getPosition(sequenceIndex, extensionInterval.getMaximumIndex() - 1, position0, trackKey, extensionPoint);
                    double end2 = p.getX() + fudge2;
                    extensionWidth = (int)(end2 - x) + 1;
                } else {
                    Point2D p = manager.positions.getPosition(sequenceIndex, extensionInterval.getMinimumIndex() - 1, position0, trackKey, extensionPoint);
                    double start2 = p.getX() - fudge2;
                    extensionWidth = (int)(endX - start2) + 1;
                }
            }else{
                extensionCount = 1;
                extensionWidth = endX - x + 1;
            }
        }
        assert extensionWidth >= 0 : "Extension width is negative, send this document to Robin";

        // Single-residue annotations are shrunk alternately from the left and right to the floored
        // residue width, at least padding. Example: 10..30 with width 12 ends at 14..26.
        if(start == end && !range.fixedPosition) { // single residue annotation
            int residueWidth = (int)Math.floor(manager.layout.residueWidth);
            int zoomLimit = padding;
            if(residueWidth < zoomLimit) {
                residueWidth = zoomLimit;
            }
            while(endX - x > residueWidth) {
                x++;
                if(endX - x > residueWidth) {
                    endX--;
                }
            }
            padding = residueWidth;
        }

        // pad above the size of precise annotation
        if(endX - x < padding) {
            if(interval0.getDirection().isDirectedRight()) {
                endX++;
            }else if(interval0.getDirection().isDirectedLeft()) {
                x--;
            }
        }


        // make sure arrow is big enough to hold an arrowhead etc
        while(endX - x < padding) {
            if(interval0.getDirection().isDirectedRight()) {
                endX++;
                if(endX - x < padding) {
                    x--;
                }
            }else{
                x--;
                if(endX - x < padding) {
                    endX++;
                }
            }
        }

        // A pure extension piece covers the whole widened width.
        if(extensionCount > 0) {
            extensionWidth = endX - x + 1;
        }
        int y2 = (int)Math.round(point2D.getY());
        if(wrapper != null) {
            // Sub-annotations sit at the parent's below-offset, on the side opposite the label.
            y2 = getCutOffsetBelow(wrapper, manager, range, renderContext, y2);
        }

        int width2 = wrapper0.getRenderer().getHeight(false, manager.layout.getTextSize(), manager.layout.residueWidth, manager.layout.getCanvasMode(), interval0, wrapper == null ? manager.settings.annotationOptions.annotationHeight.get() : 5);

        int y = y2 - (width2 / 2);
        int endY = y2 + (width2 / 2);

        // Antialiased rendering moves x to 25 px before the visible start when the marker,
        // excluding its extension, begins earlier than that and continues past the visible start.
        // This applies only when mapping holds one rectangle with positive x and the visible start
        // is positive.
        if(transformer.isAntialiased()) {
            final int pos = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getVisibleStart(endY, endY);
            int markerStart = extensionWidth > 0 && extensionCount == 0 && interval0.getDirection().isDirectedRight() ? x + extensionWidth : x;
            int markerEnd = extensionWidth > 0 && extensionCount == 0 && interval0.getDirection().isDirectedLeft() ? endX - extensionWidth + 1 : endX;
            if(markerStart < pos - 25 && markerEnd > pos && mapping.size() < 2 && mapping.get(0).x > 0 && pos > 0) {
                x = pos - 25;
            }
        }

        // Logical extents leave out the extension, which carries no label.
        int logicalStartX = x;
        int logicalEndX = endX;
        if(extensionWidth > 0) {
            if(interval0.getDirection().isDirectedRight()) {
                logicalStartX += extensionWidth;
            }else{
                logicalEndX -= extensionWidth;
            }
        }

        // Non-sideways renderers attach labels at the edge facing the label side; sideways ones
        // use the centre line.
        int lineY = y2;
        if(!wrapper0.getRenderer().isSideways()) {
            lineY = range.placeAbove ? y : endY;
        }
        int leftBound = transformer.findIndex(lineY, lineY, renderContext.clipBounds);
        int rightBound = transformer.findOffset(lineY, lineY, renderContext.clipBounds);
        int rowY = manager.layout.getWrapWidth();
        boolean draw = range.isDisplayed();
        // Pure extension pieces never get a label.
        if(extensionWidth > 0 && extensionCount != 0) {
            draw = false;
        }
        // In direct draw the visible window is shifted by -1, 0 or +1 wrap widths to whichever
        // copy overlaps the labelled extent most; with no overlapping copy the label is dropped.
        if(transformer.isDirectDraw()) {
            if(leftBound != Integer.MIN_VALUE && rightBound != Integer.MAX_VALUE) {
                // pick the wrap of the visible range that overlaps the annotation most
                int bestOverlap = 0;
                int bestShift = -2;
                for(int shift = -1; shift <= 1; shift++) {
                    int shiftedLeft = leftBound + shift * rowY;
                    int shiftedRight = rightBound + shift * rowY;
                    if(x <= shiftedRight && endX >= shiftedLeft) {
                        int overlapStart = Math.max(shiftedLeft, logicalStartX);
                        int overlap = Math.min(shiftedRight, logicalEndX) - overlapStart;
                        if(overlap > bestOverlap) {
                            bestShift = shift;
                            bestOverlap = overlap;
                        }
                    }
                }
                if(bestShift > -2) {
                    leftBound += bestShift * rowY;
                    rightBound += bestShift * rowY;
                } else {
                    draw = false;
                }
            }
        } else {
            // Without direct draw the bounds move right by the left margin, with 5 px more room on
            // the left edge.
            int leftMargin = manager.layout.getLeftMargin();
            if(leftMargin > 0) {
                leftBound += leftMargin + 5;
                rightBound += leftMargin - 1;
            }
        }
        if(logicalEndX < leftBound || logicalStartX > rightBound) {
            draw = false;
        }

        // Visible window of the label, kept padded by 3 px and then inset 10 px per side, or
        // collapsed to its midpoint when under 20 px. Example: 100..150 becomes 110..140; 100..115
        // becomes 107..107.
        int visibleStart = Math.max(leftBound, logicalStartX);
        int visibleEnd = Math.min(rightBound, logicalEndX);
        int paddedStart = visibleStart - 3;
        int paddedEnd = visibleEnd + 3;
        if(visibleEnd - visibleStart < 20) {
            visibleStart += (visibleEnd - visibleStart) / 2;
            visibleEnd = visibleStart;
        } else {
            visibleEnd -= 10;
            visibleStart += 10;
        }

        range.setPlacement(
                x, endX, extensionWidth, y2, direction, cutLeftOffset, cutRightOffset, new AnnotationStyle.AnnotationBounds(visibleStart, visibleEnd, paddedStart, paddedEnd, lineY));

        // For trimmed wrappers the label covers only the part beyond the extension; a piece that
        // is all extension has none.
        if(wrapper0.isTrimmed()) {
            if(endX - x == extensionWidth) {
                return;
            }
            interval0 = range.secondInterval;
            start = Math.max(start, interval0.getMinimumIndex() - 1);
            Math.min(end, interval0.getMaximumIndex() - 1);
            if(interval0.getDirection().isDirectedRight()) {
                x += extensionWidth;
            }else{
                endX -= extensionWidth;
            }
        }

        // With text turned off only the placement above is kept.
        AnnotationTextLocation labels = manager.settings.textOptions.getTextLocation();
        if(labels == AnnotationTextLocation.NONE) {
            return;
        }

        // Inactive full-size annotations never get outside labels; AUTO is forced to INSIDE for
        // them.
        if(!wrapper0.isActive() && wrapper == null) {
            if(labels == AnnotationTextLocation.OUTSIDE) {
                return;
            }
            if(labels == AnnotationTextLocation.AUTO) {
                labels = AnnotationTextLocation.INSIDE;
            }
        }

        String label = buildLabelText(manager, wrapper0, manager.annotations.getAnnotationType(wrapper0.getType()));
        if(isRestrictionSite(wrapper0) && (Boolean)manager.settings.restrictionOptions.showCutSites.getValue() && wrapper == null) {
            label += formatCutSites(manager, wrapper0, interval0);
        }
        // No text is laid out when the entry is not drawn, has no label flag or the built text is
        // empty.
        if(!draw || !wrapper0.hasLabel() || label.length() == 0) {
            return;
        }

        // 0-based ends of the whole interval, used to centre text over the full annotation rather
        // than just this piece.
        int realLeftIndex = interval0.getMinimumIndex() - 1;
        int realRightIndex = interval0.getMaximumIndex() - 1;

        boolean truncLeft = interval0.isTruncatedAtMinimumIndex();
        boolean truncRight = interval0.isTruncatedAtMaximumIndex();

        if(transformer.isDirectDraw() && realRightIndex >= realLeftIndex + sequenceLength) { // we only have a single block
            realRightIndex = realLeftIndex + sequenceLength - 1;
        }

        if(!manager.transformer.isDirectDraw() && wrapper0.getSequenceIndex() >= 0) {
            SequenceCharSequence s = manager.sequences.getSequence(wrapper0.getSequenceIndex());
            if(realLeftIndex < s.getLeadingGapsLength() + 1) {
                realLeftIndex = s.getLeadingGapsLength() + 1;
            }
            if(realRightIndex > s.getTrailingGapsStartIndex()) {
                realRightIndex = s.getTrailingGapsStartIndex();
            }
        }
        // With wrapped lines text stays inside the block holding start and is marked truncated
        // where cut. Example: blockWidth 60 and start 75 keep text within 60..119.
        if(manager.settings.layoutOptions.wrapLines.get()) {
            int realLeftBlock = start - start % manager.layout.blockWidth;
            int realRightBlock = realLeftBlock + manager.layout.blockWidth - 1;
            if(realLeftIndex < realLeftBlock) {
                realLeftIndex = realLeftBlock;
                truncLeft = true;
            }
            if(realRightIndex > realRightBlock) {
                realRightIndex = realRightBlock;
                truncRight = true;
            }
        }

        // Spanning wrappers double the extra room on the arrow side. Example: spacing 4 on a
        // right-directed, non-spanning interval gives lhs 4 and rhs 8.
        int spacing = wrapper == null ? manager.layout.getLabelSpacing() : 3;
        final int actualSpacing = wrapper0.isSpanning() ? 2 * spacing : spacing;
        int lhs = spacing + (interval0.getDirection().isDirectedLeft() ? actualSpacing : 0);
        int rhs = spacing + (interval0.getDirection().isDirectedRight() ? actualSpacing : 0);

        Point2D leftPoint = manager.positions.getPosition(sequenceIndex, realLeftIndex, position0, trackKey, startPoint);
        // Text bounds are the union of this piece and the whole interval's pixel extent, widened
        // by 1 px each side.
        int textLeft = Math.min(x, (int)Math.round(leftPoint.getX() - fudge2)) - 1;
        Point2D rightPoint = manager.positions.getPosition(sequenceIndex, realRightIndex, position0, trackKey, endPoint);
        int textRight = Math.max(endX, (int)Math.round(rightPoint.getX() + fudge2)) + 1;

        // Between-base text uses the span between the two point positions, widened alternately
        // until it is at least 4 px.
        if(intraBaseIvl) {
            textLeft = (int)Math.round(rightPoint.getX());
            textRight = (int)Math.round(leftPoint.getX());
            while(textRight - textLeft < 4) {
                textLeft--;
                if(textRight - textLeft < 4) {
                    textRight++;
                }
            }
        }

        // Counts as a residue-sized label when a one-character label sits on a single residue or a
        // point, or a label of at most 3 characters matches the interval length, such as "ATG"
        // over 3 residues.
        boolean singleResidueLabel = (intraBaseIvl || interval0.getLength() == 1) && label.length() == 1;
        if(label.length() <= 3 && interval0.getLength() == label.length()) {
            singleResidueLabel = true;
        }

        boolean offScreen = textLeft < leftBound - 2 || textRight > rightBound;
        // Residue-sized labels at zoom 1 or more that stay on screen use the label as is, with 1
        // px side padding.
        final boolean transformedText = singleResidueLabel && manager.zoom.scale >= 1.0 && !offScreen;

        if(transformedText) {
            lhs = 1;
            rhs = 1;
        }

        int textStartX = textLeft + lhs;
        int textEndX = textRight - rhs;
        int initialLhs = lhs;
        int initialRhs = rhs;

        Font font = wrapper == null ? manager.layout.getFont() : CanvasLayout.scaledFont(RenderContext.LABEL_FONT_SIZE);
        double minAbscissa;
        // Without antialiasing, text may not start before baseY, and its right edge stops at the
        // clip's right edge plus 1 plus the left margin.
        if(!transformer.isAntialiased()) {
            minAbscissa = renderContext.baseY;
            double maxX = renderContext.clipBounds.getMaxX() + 1.0 + manager.layout.getLeftMargin();
            if(textRight > maxX) {
                textRight = (int)Math.ceil(maxX);
                rhs = 3;
            }
        }else{
            // Centred labels sit midway in the text bounds, clamped to the visible bounds.
            // Example: bounds 100..200, label width 40, lhs 4 give labelX 126.
            int labelWidth = ColumnAligner.stringWidth(label, font, renderContext.rawGraphics);
            int labelX;
            if(renderContext.centerLabels) {
                minAbscissa = leftBound;
                labelX = (textLeft + textRight - labelWidth) / 2 - lhs;
                if(labelX > rightBound - labelWidth - lhs - rhs) {
                    labelX = rightBound - labelWidth - lhs - rhs;
                }
                if(labelX < leftBound) {
                    labelX = leftBound;
                }
            }else{
                // Uncentred labels align either to baseY or to the middle of the wrap (baseY +
                // rowY/2), whichever is nearer the text ends on the loop. The choice flips or is
                // forced when the text covers those points, and non-empty visible space always
                // forces baseY.
                int baseY = renderContext.baseY;
                int alignMid = baseY + rowY / 2;
                int endDistance = Math.min(wrappedDistance(textLeft, baseY, rowY), wrappedDistance(textRight, baseY, rowY));
                boolean align2Residue = Math.min(wrappedDistance(textLeft, alignMid, rowY), wrappedDistance(textRight, alignMid, rowY)) < endDistance;

                boolean midOccupied = isWithinRange(textLeft, textRight, alignMid, rowY);
                boolean endOccupied = isWithinRange(textLeft, textRight, baseY, rowY);

                if(endOccupied && midOccupied) {
                    align2Residue = !align2Residue;
                } else if(midOccupied) {
                    align2Residue = true;
                } else if(endOccupied) {
                    align2Residue = false;
                }
                // check for empty space
                minAbscissa = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getVisibleStart(y, endY);
                int visibleRight = ((SequenceViewerGeneiousGraphicsImplementation)graphics).getVisibleEnd(y, endY);
                if(minAbscissa > 0.0 || visibleRight < rowY) { // not empty. do not align to residue position
                    align2Residue = false;
                }

                // The target is moved by whole wrap widths to the copy nearest the text centre,
                // and minAbscissa follows it when aligning to baseY.
                int target = align2Residue ? alignMid : baseY;
                int anchor = (textLeft + textRight) / 2;
                if(target < anchor - rowY / 2) {
                    target += rowY;
                }
                if(target > anchor + rowY / 2) {
                    target -= rowY;
                }

                if(!align2Residue) {
                    if(minAbscissa < target - rowY / 2) {
                        minAbscissa += rowY;
                    }
                    if(minAbscissa > target + rowY / 2) {
                        minAbscissa -= rowY;
                    }
                }

                // if possible, indent it to fit inside the arrow
                int padding0 = textRight - textLeft - labelWidth - lhs - rhs - 1;
                if(padding0 > 0) {
                    final int maximumInset = 10;
                    if(padding0 < maximumInset * 2) {
                        textLeft = textLeft + padding0 / 2;
                        textRight = textRight - padding0 / 2;
                    }else{
                        textLeft = textLeft + maximumInset;
                        textRight = textRight - maximumInset;
                    }
                }

                labelX = target - labelWidth / 2;
            }

            // Keeps the label start inside the text bounds, leaving room for its width and
            // padding.
            if(labelX > textRight - labelWidth - lhs - rhs) {
                labelX = textRight - labelWidth - lhs - rhs;
            }

            if(labelX < textLeft) {
                labelX = textLeft;
            }

            textLeft = labelX;
            if(textRight > rightBound) {
                textRight = rightBound;
            }
        }

        // Text never starts before minAbscissa; when pushed there the left padding becomes 3 px.
        if(textLeft < minAbscissa) {
            textLeft = (int)minAbscissa;
            lhs = 3;
        }

        // Without antialiasing, full-size labels pushed inward or truncated get extra room for an
        // arrowhead cue on that side.
        final int cuePadding = AnnotationShapes.Arrowhead.getWidth() + 8;

        boolean antialiased = manager.transformer.isAntialiased();
        if(!antialiased && wrapper == null) {
            if(textLeft > textStartX || truncLeft) {
                lhs += cuePadding;
            }
            if(textRight < textEndX || truncRight) {
                rhs += cuePadding;
            }
        }

        int textWrapWidth = textRight - textLeft - lhs - rhs;
        boolean showText = wrapper != null || (wrapper0.getRenderer().isTextVisible() && range.typeOverride == null);
        // Proceeds when more than 1 px is left for wrapping, when labels are not forced inside, or
        // when the renderer hides inside text.
        if(textWrapWidth > 1 || labels != AnnotationTextLocation.INSIDE || !showText) {
            int yLabel = y2;
            // Very long labels are cut to 997 characters plus "...", 1000 in all.
            if(label.length() > 1000){
                label = label.substring(0, 997) + "...";
            }
            String wrappedText;
            // Full-size labels skip wrapping when they are residue-sized, placed outside or
            // hidden; everything else is wrapped to textWrapWidth.
            if(wrapper == null && (transformedText || !labels.isInside() || !showText)) {
                wrappedText = label;
            }else{
                wrappedText = ColumnAligner.wrapText(label, font, textWrapWidth, 1, renderContext.rawGraphics);
            }
            String lineWrappedText = wrappedText;

            // One-line inside text is used when labels are forced inside, or in AUTO mode when
            // wrapping left the label unchanged; otherwise the full label is kept for outside
            // placement.
            boolean useOneLine = showText && (labels == AnnotationTextLocation.INSIDE || (labels.isAuto() && (lineWrappedText.equals(label))));
            if(!useOneLine || wrapper != null) {
                lineWrappedText = label;
            }

            // Full-size labels shift by the font's ascent offset; sub-annotation labels move 5.5
            // px up, or down by that plus ascent minus descent.
            if(wrapper == null) {
                yLabel += manager.layout.getAscentOffset(font);
            } else {
                double offset = 2.5 + 3;
                if(range.placeAbove) {
                    offset = -offset;
                } else {
                    FontMetrics fontMetrics = renderContext.rawGraphics.getFontMetrics(font);
                    offset += (fontMetrics.getAscent() - fontMetrics.getDescent());
                }
                yLabel += (int)(offset);
            }

            if(useOneLine && wrapper == null) {
                int fontSize = manager.settings.annotationOptions.fontSize.get();
                // One-line antialiased labels at these font sizes are raised by one pixel.
                if(antialiased && (fontSize == 9 || fontSize == 11 || fontSize == 12 || fontSize >= 14)) {
                    yLabel -= 1;
                }
            }

            int symbolWidth = (int)Math.round(ColumnAligner.measureBounds(lineWrappedText, font, renderContext.rawGraphics).width);
            double lineWidth = ColumnAligner.measureBounds(wrappedText, font, renderContext.rawGraphics).width;
            double xLabel = textLeft + lhs;
            // Residue-sized labels are centred in the bounds with the font's advance adjustment,
            // then nudged 3 px against the interval's direction.
            if(singleResidueLabel) {
                xLabel = textLeft + (textRight - textLeft - lineWidth - 2.0) / 2.0 + manager.settings.annotationOptions.getAdvance(lineWrappedText, graphics.getRealGraphics().getFontRenderContext());
                if(range.interval.getDirection() == SequenceAnnotationInterval.Direction.leftToRight) {
                    xLabel -= 3.0;
                }else if(range.interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
                    xLabel += 3.0;
                }
            } else if(!antialiased) {
                // center on arrow
                int centered = (int)Math.round(textStartX + initialLhs + (textEndX - initialRhs - (textStartX + initialLhs) - lineWidth) / 2.0);
                if(centered > textRight - rhs - lineWidth) {
                    xLabel = textRight - rhs - lineWidth;
                }else if(centered > xLabel) {
                    xLabel = centered;
                }
            }
            range.setText(!useOneLine, xLabel, yLabel, lineWrappedText, wrappedText, symbolWidth);
        }
    }

    /**
     * Keeps textLength residues at the end the interval starts from: the low end for
     * right-directed, the high end for left-directed. Example: 100..150 with 20 gives 100..119
     * right-directed and 131..150 left-directed.
     */
    private static SequenceAnnotationInterval trimInterval(SequenceAnnotationInterval interval, int textLength) {
        int difference = interval.getLength() - textLength;
        SequenceAnnotationInterval trimmed = new SequenceAnnotationInterval(interval.getMinimumIndex() + (interval.getDirection().isDirectedLeft() ? difference : 0),
                interval.getMaximumIndex() - (interval.getDirection().isDirectedRight() ? difference : 0), interval.getDirection());
        assert trimmed.getLength() == textLength;
        return trimmed;
    }

    /**
     * Appends " (a; b; ...)" with each cut's position, or " (unknown cut sites)" when the wrapper
     * has no cut positions.
     */
    private static String formatCutSites(SequenceViewerManager manager, SequenceAnnotationWrapper wrapper, SequenceAnnotationInterval interval) {
        String text = "";
        List<CutPosition> cuts = wrapper.getCutPositions();
        text += " (";
        Iterator<CutPosition> ci = cuts.iterator();
        if(ci.hasNext()) {
            text += StringUtilities.commaFormat(cutSiteNumber(manager, wrapper.getSequenceIndex(), interval, ci.next()));
            while(ci.hasNext()) {
                text += "; " + StringUtilities.commaFormat(cutSiteNumber(manager, wrapper.getSequenceIndex(), interval, ci.next()));
            }
        } else {
            text += "unknown cut sites";
        }
        text += ")";
        return text;
    }

    /**
     * Circular sequences fold positions back into 1..length once; length 1000 turns 1005 into 5
     * and 0 into 1000.
     */
    private static int cutSiteNumber(SequenceViewerManager manager, int sequenceIndex, SequenceAnnotationInterval interval, CutPosition cutPosition) {
        int cutSiteOffset = cutSiteOffset(interval, cutPosition);
        if(manager.isCircular(sequenceIndex)) {
            final int length = manager.sequences.getSequenceLength(sequenceIndex);
            if(cutSiteOffset > length) {
                cutSiteOffset -= length;
            }
            if(cutSiteOffset < 1) {
                cutSiteOffset += length;
            }
        }
        return cutSiteOffset;
    }

    private static int cutSiteOffset(SequenceAnnotationInterval interval, CutPosition cutPosition) {
        // Forward intervals count topOffset from the start; reverse ones count bottomOffset back
        // from the start, plus one.
        if(interval.getFrom() <= interval.getTo()) {
            return interval.getFrom() + cutPosition.topOffset;
        }
        return interval.getFrom() - cutPosition.bottomOffset + 1;
    }

    /**
     * Joins the name, type name and shown qualifier values with "; ", in that order, each part
     * only when its option is on; edit history is formatted instead of printed raw.
     */
    private static String buildLabelText(final SequenceViewerManager manager, SequenceAnnotationWrapper wrapper, AnnotationOptionsProvider type) {
        List<String> values = new ArrayList<>();
        if(type.isShowName()) {
            values.add(wrapper.getDisplayName());
        }
        if(type.isShowType()) {
            values.add(type.name);
        }
        for(String qualifier : getQualifierNames(manager, type, wrapper)) {
            if(wrapper.hasEditHistory() && "Editing History".equals(qualifier)) {
                values.add(EditingHistoryFormatter.format(manager, wrapper, true));
                continue;
            }
            String value = wrapper.getQualifierValue(qualifier);
            values.add(value);
        }
        return StringUtilities.join("; ", values);
    }

    /**
     * Starts from the type's qualifier list and, for generated annotations, appends generator
     * qualifiers not already listed and non-empty for this wrapper. It copies first, so the type's
     * own list is not changed.
     */
    private static List<String> getQualifierNames(SequenceViewerManager manager, AnnotationOptionsProvider type, SequenceAnnotationWrapper wrapper) {
        List<String> names = type.getQualifiersToShow();
        String generatorName = wrapper.getGeneratorName();
        if(generatorName != null) {
            SequenceAnnotationGenerator generator = manager.generators.getGenerator(generatorName);
            List<String> qualifierNames = generator.getAnnotationQualifiersToShowAfterNameForRealTimeAnnotations(manager.generators.getOptions(generator));
            if(!qualifierNames.isEmpty()) {
                names = new ArrayList<>(names);
                for(String qualifierName : qualifierNames) {
                    if(!names.contains(qualifierName) && !wrapper.getQualifierValue(qualifierName).isEmpty()) {
                        names.add(qualifierName);
                    }
                }
            }
        }
        return names;
    }

    /**
     * The three drawing steps of each priority pass in renderSpan, run in this order.
     */
    static enum DrawWhat {
        TextInsideImage,
        Lines,
        TextOutsideImage
    }

    /**
     * Shared output buffer for residue centres in drawTrimText; every call overwrites it.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();

    /**
     * Pending entries draw a leader line in the Lines step and a boxed label in the
     * TextOutsideImage step. Other entries draw their inside text only in the TextInsideImage
     * step, and only when text is inside and the renderer shows it.
     */
    private static void drawLabelPart(AnnotationType range, RenderContext b, DrawWhat drawWhat) {
        SequenceAnnotationWrapper wrapper = range.wrapper;
        SelectionFilter selectionContext = b.manager.selection;

        boolean shaded = false;
        if(!range.visible) {
            return;
        }
        if(range.pending) {
            if(drawWhat == DrawWhat.TextInsideImage) {
                return;
            }

            Color color = resolveColor(wrapper, b.manager, null);
            // With an active selection in antialiased mode, outside labels are shaded unless the
            // wrapper is selected or overlaps a selected region of its sequence. The region check
            // runs only with fewer than 10 regions.
            if(selectionContext.isActive() && b.manager.transformer.isAntialiased()) {
                shaded = true;
                if (wrapper.isSelected()) {
                    shaded = false;
                }
                List<SelectedRegion> selection = selectionContext.getSelection().getRegions();
                if(selection.size() < 10) {
                    for(SelectedRegion region : selection) {
                        if(region.getSequences().contains(wrapper.getSequenceIndex())) {
                            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(region.getInterval());
                            int offset = b.manager.sequences.getSequenceOffset(wrapper.getSequenceIndex());
                            for(int i = 0, c = wrapper.getNumberOfIntervals(); i < c; ++i) {
                                // A non-negative offset means the sequence may be circular, so the
                                // wrap-aware intersection test is used.
                                if(offset >= 0) {
                                    if(wrapper.getInterval(i).intersectsWithInCircularSequence(interval, offset)) {
                                        shaded = false;
                                    }
                                } else{
                                    if(wrapper.getInterval(i).intersectsWith(interval)) {
                                        shaded = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Graphics2D g = b.rawGraphics;
            final Color labelColor = color.darker();
            g.setColor(labelColor);

            int y = range.layout.y;
            int x = range.layout.x;

            // Leader lines start at the anchor x and the entry's row y, nudged 2 px toward the
            // label side for non-sideways renderers.
            int lineOffset = range.location.row;

            if(!wrapper.getRenderer().isSideways()) {
                lineOffset += range.placeAbove ? -2 : 2;
            }

            Point point = new Point(range.layout.anchorX, lineOffset);
            final Point point2 = b.manager.transformer.transformPoint(point);

            if(drawWhat == DrawWhat.Lines) {
                // A 3 px white line goes first, so the coloured 1 px line drawn later in this step
                // has a halo against the canvas.
                g.setStroke(new BasicStroke(3.0f));
                g.setColor(Color.WHITE);
                g.drawLine(point2.x, point2.y, range.layout.endX, range.layout.endY);
                g.setStroke(new BasicStroke(1.0f));
            }

            Font oldFont = null;

            boolean emphasize = false;
            if(range.outlined || range.emphasized) {
                emphasize = true;
            }
            if(emphasize) {
                g.setStroke(new BasicStroke(RenderContext.LABEL_PADDING));
            }
            // Text colour is the annotation colour darkened until its luminance is at most
            // maxLuminosity, or black when the cap is zero or less.
            Color stroke = Color.black;
            if(b.maxLuminosity <= 0) {
                stroke = Color.black;
            }else{
                stroke = color.darker();
                while (luminance(stroke) > b.maxLuminosity) {
                    stroke = stroke.darker();
                }
            }

            // Dimmed entries use light grey; shaded and highlighted entries get a shaded colour.
            if (range.dimmed) {
                stroke = new Color(200, 200, 200);
            } else if (shaded) {
                stroke = ColorInterpolator.shade(stroke);
            } else if (wrapper.isHighlighted()) {
                stroke = ColorInterpolator.shade(stroke);
            }
            if (drawWhat == DrawWhat.Lines) {
                g.setColor(stroke);
                g.drawLine(point2.x, point2.y, range.layout.endX, range.layout.endY);
            } else {
                Color fillColor = Color.WHITE;
                SequenceViewerManager manager = b.manager;
                // Antialiased labels sit on white. Otherwise labels above the top offset sit on
                // the default residue colour when there are several sequences, labels below the
                // residue area on white, and others on the residue colour at their start.
                if (!manager.transformer.isAntialiased()) {
                    if (y < manager.layout.getTopOffset()) {
                        if(manager.getSequenceCount() > 1) {
                            fillColor = ResidueColorScheme.DEFAULT_COLOR;
                        } else {
                            fillColor = Color.WHITE;
                        }
                    } else if (y > manager.layout.getTopOffset() + manager.transformer.getPixelOffsetY()) {
                        fillColor = Color.WHITE;
                    } else {
                        fillColor = b.manager.colorScheme.residueColors.colorAt(b.paintParams.offsetX, range.wrapper.getSequenceIndex(), range.startIndex, b.paintParams.offsetY);
                    }
                }
                g.setColor(fillColor);
                // The box is one font height tall, centred vertically on the layout y.
                int textHeight = (int)(Math.ceil(b.fontScale));

                String txt = range.getDisplayText();
                int rectWidth = ColumnAligner.stringWidth(txt, g.getFont(), g);

                // Emphasized labels switch to the selection font and grow by the width difference.
                // x shifts left by half the growth when the leader ends within the label, by all
                // of it when the leader ends to the right, and never past the clip's left edge.
                if (emphasize) {
                    oldFont = g.getFont();
                    g.setFont(manager.layout.getSelectionFont());
                    double initialWidth = ColumnAligner.preciseWidth(txt, oldFont, g);
                    double finalWidth = ColumnAligner.preciseWidth(txt, g.getFont(), g);
                    int extra = (int) (finalWidth - initialWidth);
                    if (range.layout.endX >= x && range.layout.endX <= x + range.labelWidth) {
                        x -= extra / 2;
                    } else if (range.layout.endX > x) {
                        x -= extra;
                    }
                    if(x < b.clipBounds.getMinX()) {
                        x = (int) b.clipBounds.getMinX();
                    }
                    rectWidth = (int) finalWidth;
                }

                // The background box starts 2 px left of the text; the text baseline is one ascent
                // below the layout y.
                g.fillRect(x - 2, y - textHeight / 2, rectWidth + 2, textHeight);
                g.setColor(stroke);
                ColumnAligner.drawText(g, txt, x, (int) (y + ColumnAligner.fontAscent(g, g.getFont())));
            }
            g.setStroke(new BasicStroke(1.0f));
            if(oldFont != null) {
                g.setFont(oldFont);
            }
        } else if(b.manager.settings.textOptions.getTextLocation().isInside() && wrapper.getRenderer().isTextVisible()) {
            if(drawWhat != DrawWhat.TextInsideImage) {
                return;
            }
            if(range.displayText.length() > 0) {
                // Inside text uses a readable form of the annotation colour, or medium grey when
                // dimmed.
                Color color1 = ColorPalette.readable(resolveColor(range.wrapper, b.manager, range.typeOverride));
                if(shaded) {
                    color1 = ColorInterpolator.shade(color1);
                }
                if(range.dimmed) {
                    color1 = new Color(170, 170, 170);
                }
                GeneiousGraphics2D g = b.graphics;
                g.setColor(color1);
                // Single characters are filled as glyph outlines at the text position, raised by
                // the ascent, with sub-pixel nudges: a quarter pixel left and half a pixel up when
                // hinted, a quarter pixel up otherwise. The transform is restored after each
                // glyph.
                if(range.displayText.length() == 1 && g.getGraphicsIfFlat() != null) {
                    boolean hinted = b.paintParams.hinted;
                    for(Shape shape : ColumnAligner.glyphOutlines(g.getRealGraphics().getFontRenderContext(), g.getFont(), range.displayText.charAt(0))) {
                        AffineTransform transform = g.getGraphicsIfFlat().getTransform();
                        double x = range.textX;
                        double y = range.textY - (int)ColumnAligner.fontAscent(g.getRealGraphics(), g.getFont());
                        if(hinted) {
                            y = y - 1.0 / 2.0;
                            x = x - 1.0 / 4.0;
                        }else{
                            y = y - 1.0 / 4.0;
                        }
                        g.getGraphicsIfFlat().translate(x, y);
                        g.getGraphicsIfFlat().fill(shape);
                        g.getGraphicsIfFlat().setTransform(transform);
                    }
                }else{
                    AffineTransform transform0 = null;
                    // Hinted multi-character text is shifted by the same quarter and half pixel
                    // around drawString, then the transform is restored.
                    if(b.paintParams.hinted && g.getGraphicsIfFlat() != null) {
                        transform0 = g.getRealGraphics().getTransform();
                        g.getRealGraphics().translate(-1.0 / 4.0, -1.0 / 2.0);
                    }
                    g.drawString(range.displayText, (int)range.textX, (int)range.textY);
                    if(transform0 != null) {
                        g.getRealGraphics().setTransform(transform0);
                    }
                }
            }
        }
    }

    /**
     * Weighted brightness with the Rec. 709 coefficients: white gives 255 and pure red about 54.2.
     */
    private static double luminance(Color c) {
        double r = 0.2126 * c.getRed();
        double g = 0.7152 * c.getGreen();
        double b = 0.0722 * c.getBlue();
        return r + g + b;
    }

    /**
     * Draws the extension letters one per residue, each centred on its residue in a font up to 2
     * points smaller, 5 px from the baseline toward the label side. Left-directed text is reversed
     * so letters follow residue order.
     */
    private static void drawTrimText(AnnotationType range, RenderContext b, SequenceAnnotationWrapper wrapper, String text) {
        CanvasLayout layout = b.manager.layout;
        int sequenceIndex = wrapper.getSequenceIndex();
        final int sequenceLength = b.manager.sequences.getSequenceLength(sequenceIndex);

        Font oldFont = b.rawGraphics.getFont();
        Font font2 = layout.deriveFont(Math.min(layout.baseFontSize - 2, layout.getFont().getSize()));
        b.manager.settings.annotationOptions.annotationHeight.get();
        final int deltaY = 5;
        double size = layout.scaledHeight(font2.getSize());
        int textBaseY = range.baseY + deltaY * (range.placeAbove ? -1 : 1) + (int)Math.round(size / 2.0);

        GeneiousGraphics2D g = b.graphics;
        g.setFont(font2);
        g.setColor(Color.black);

        final SequenceAnnotationInterval interval = trimInterval(range.interval, range.extensionLength);
        String text0;
        if(range.interval.getDirection().isDirectedRight()) {
            text0 = text;
        }else {
            StringBuilder builder = new StringBuilder(text);
            text0 = builder.reverse().toString();
        }
        // Keeps only the letters whose residues lie in this piece. Example: extension 80..99
        // (1-based) with startIndex 85 starts at letter 86 - 80 = 6.
        String subText = text0.substring(
                Math.max(interval.getMinimumIndex(), range.startIndex + 1) - interval.getMinimumIndex(),
                Math.min(interval.getMaximumIndex(), range.endIndex + 1) - interval.getMinimumIndex() + 1);

        int index = Math.max(interval.getMinimumIndex() - 1, range.startIndex);
        double residueCentre;
        Color trimColour = new Color(74, 74, 74);
        for(int i = 0; i < subText.length(); i++) {
            String subString = subText.substring(i, i + 1);
            // On circular rows positions past the end wrap back to the start.
            if(index >= sequenceLength) {
                index -= sequenceLength;
            }
            ColumnAligner.TextMetrics textBounds = ColumnAligner.measureBounds(subString, font2, b.rawGraphics);
            residueCentre = b.manager.positions.getCentre(wrapper.getSequenceIndex(), index++, scratchPoint).getX();
            final double start = residueCentre - textBounds.width / 2.0;
            g.setColor(trimColour);
            g.drawString(subString, (int)start, textBaseY);
        }
        b.rawGraphics.setFont(oldFont);
    }

    /**
     * Inactive annotations are always light grey. Otherwise the colour comes from, in order: a
     * track colorizer result, a wiggle track's stored colour, a colour qualifier on the
     * annotation, or the type colour. Reverse primer_bind annotations use the
     * "primer_bind_reverse" type colour unless a type override is given.
     */
    private static Color resolveColor(SequenceAnnotationWrapper wrapper0, SequenceViewerManager manager, String type) {
        if(!wrapper0.isActive()) {
            return DEFAULT_ANNOTATION_COLOR;
        }
        Color annotationColor;
        if("primer_bind".equalsIgnoreCase(wrapper0.getType()) && wrapper0.getNumberOfIntervals() > 0 && wrapper0.getInterval(0).getDirection().isDirectedLeft()) {
            annotationColor = manager.annotations.getTypeColor(type != null ? type : "primer_bind_reverse");
        } else {
            annotationColor = manager.annotations.getTypeColor(type != null ? type : wrapper0.getType());
        }
        if(wrapper0.hasTrack()) {
            SequenceViewerAnnotationTrack track = manager.annotations.getTrack(wrapper0.getTrackKey());
            if(track.getColorizer() != null) {
                Color color = track.getColorizer().colorFor(wrapper0, annotationColor);
                if(color != null) {
                    return adjustColor(manager, color);
                }
            }else if(wrapper0.hasWiggle()) {
                // The wiggle colour setting is parsed as a decimal RGB integer.
                return new Color(Integer.parseInt(track.getSetting(".hidden_wiggle colour")));
            }
        }
        Color qualcolor = AnnotationColorEditor.getAnnotationColorFromQualifiers(wrapper0);
        if(qualcolor != null) {
            return adjustColor(manager, qualcolor);
        }
        annotationColor = adjustColor(manager, annotationColor);
        return annotationColor;
    }

    /**
     * Reads annotations from the wrapper's extension sequence, reverse-complemented for
     * left-directed wrappers, and moves them onto the extension's position. Only single-interval
     * annotations of types visible by default are kept.
     */
    private static List<SequenceAnnotation> getSubAnnotations(AnnotationType range) {
        SequenceAnnotationWrapper wrapper = range.wrapper;
        DefaultNucleotideSequence sequence = PrimerExtensionSequences.getExtensionSequence(wrapper.getSequenceAnnotation());
        if(sequence == null || sequence.getSequenceAnnotations().isEmpty()) {
            return Collections.emptyList();
        }

        if(wrapper.getDirection().isDirectedLeft()) {
            sequence = (DefaultNucleotideSequence) SequenceExtractionUtilities.reverseComplement(sequence);
        }
        // Example: right-directed 100..150 with a 20-residue extension sequence trims to 100..119,
        // so offset 99.
        final int sequenceOffset = trimInterval(range.interval, sequence.getSequenceLength()).getMinimumIndex() - 1; // -1 for 1-based interval

        List<SequenceAnnotation> subAnnotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : sequence.getSequenceAnnotations()) {
            if(annotation.getNumberOfIntervals() != 1) {
                continue;
            }
            AnnotationTypeDefault defaultType = AnnotationTypeDefault.forTypeString(annotation.getType());
            if(defaultType != null && !defaultType.defaultVisible) {
                continue;
            }
            subAnnotations.add(new SequenceAnnotation(annotation, sequenceOffset));
        }
        return subAnnotations;
    }

    /**
     * Draws each sub-annotation of an extension, at three circular offsets on circular sequences,
     * clipped to the extension part. The first sub-annotation to claim a stretch wins and
     * overlapping later ones are skipped. Each is laid out and drawn under the parent, and its
     * label is drawn only when fully shown.
     */
    private static void drawSubAnnotations(AnnotationType type, RenderContext renderContext, List<Rectangle> annotationPositions) {
        SequenceAnnotationWrapper wrapper = type.wrapper;

        final List<SequenceAnnotation> subAnnotations = getSubAnnotations(type);
        if(subAnnotations.isEmpty()) {
            return;
        }

        for(int i0 = -1; i0 <= 1; i0++) { // multiple offsets if circular
            if(!renderContext.manager.isCircular(wrapper.getSequenceIndex()) && i0 != 0) {
                continue;
            }
            int start = type.startIndex;
            int end = type.endIndex;
            if(type.interval.getDirection().isDirectedRight()) {
                // Right-directed extensions end two indices before the second interval's 1-based
                // start; left-directed ones begin at its maximum index, both shifted by the
                // circular offset.
                end = Math.min(end, type.secondInterval.getMinimumIndex() + i0 * renderContext.manager.sequences.getSequenceLength(wrapper.getSequenceIndex()) - 2);
            }else{
                start = Math.max(start, type.secondInterval.getMaximumIndex() + i0 * renderContext.manager.sequences.getSequenceLength(wrapper.getSequenceIndex()));
            }

            final List<SequenceAnnotationInterval> intervals = new LinkedList<SequenceAnnotationInterval>();
            SequenceViewerManager manager = renderContext.manager;
            for(final SequenceAnnotation subAnnotation : subAnnotations) {
                if(subAnnotation.getNumberOfIntervals() != 1) {
                    continue;
                }

                int subStart = subAnnotation.getInterval().getMinimumIndex() - 1;
                int subEnd = subStart + subAnnotation.getInterval().getLength() - 1;
                int start0 = Math.max(subStart, start);
                int end0 = Math.min(subEnd, end);
                // Skips sub-annotations outside this piece or intersecting one already drawn in
                // this offset.
                if(start0 > end0 || intervals.stream().anyMatch(interval -> interval.intersectsWith(subAnnotation.getInterval()))) {
                    continue;
                }
                intervals.add(subAnnotation.getInterval());
                SequenceAnnotationWrapper wrapper1 = new SequenceAnnotationWrapper(subAnnotation, wrapper.getTrackIndex(), wrapper.getTrackName(), wrapper.getSequenceIndex(), wrapper.getGeneratorName(), manager.annotations.getAnnotationType(subAnnotation.getType()));
                AnnotationType range = new AnnotationType(manager, wrapper1, 0, subAnnotation.getInterval(), subAnnotation.getInterval(), 0, start0, end0, type.level, type.dimmed, false, false, type.placeAbove, false, null);
                layoutLabel(range, renderContext, annotationPositions, wrapper);
                drawLabel(range, renderContext, false, wrapper);
                // Sub-labels use the darkened type colour when the preference is on, black
                // otherwise.
                final Color subLabelColor = renderContext.colourSubLabels ? renderContext.manager.annotations.getTypeColor(subAnnotation.getType()).darker() : Color.black;
                // Labels that are hidden or were shortened to fit are not drawn.
                if(!range.visible || !range.text.equals(range.displayText)) {
                    continue;
                }
                drawSubLabel(range.text, renderContext, (int)Math.round(range.textX), (int)range.textY, subLabelColor);
            }
        }
    }

    /**
     * Draws through graphics in the scaled 9-point font, leaving that font and colour set
     * afterwards.
     */
    private static void drawSubLabel(String txt, RenderContext renderContext, int x, int y, Color color) {
        GeneiousGraphics2D g = renderContext.graphics;
        Font font = CanvasLayout.scaledFont(RenderContext.LABEL_FONT_SIZE);
        g.setColor(color);
        g.setFont(font);
        g.drawString(txt, x, y);
    }

    public static int getDefaultSpacing() {
        return RenderContext.DEFAULT_SPACING;
    }


    /**
     * Light grey used for every inactive annotation.
     */
    public static final Color DEFAULT_ANNOTATION_COLOR = new Color(230, 230, 230);

    private static final int LABEL_MARGIN = 3;

    /**
     * Leaves colours alone when layout is disabled or no annotation types exist. Otherwise it
     * darkens until at least one channel is 200 or less; (240, 240, 240) becomes (168, 168, 168)
     * after one step.
     */
    public static Color adjustColor(SequenceViewerManager manager, Color color) {
        if(manager.annotations.isLayoutDisabled() || manager.annotations.getAnnotationTypes().isEmpty()) {
            return color;
        }
        while (color.getRed() > 200 && color.getBlue() > 200 && color.getGreen() > 200) {
            color = color.darker();
        }
        return color;
    }

    /**
     * Shades by at least 30, or by a sixth of the brightest channel if larger, and forces full
     * opacity. Example: (240, 120, 60) shades by -40.
     */
    public static Color darkenForContrast(Color color0) {
        int amount = Math.max(30, color0.getRed() / 6);
        amount = Math.max(amount, color0.getGreen() / 6);
        amount = Math.max(amount, color0.getBlue() / 6);
        amount = -amount;
        Color color = ColorInterpolator.shade(color0, amount);
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), 255);
    }

    /**
     * Output buffers for layoutLabel's getPosition calls; being static, every call overwrites
     * them.
     */
    private static Point2D.Double startPoint = new Point2D.Double();
    private static Point2D.Double endPoint = new Point2D.Double();
    private static Point2D.Double afterPoint = new Point2D.Double();
    private static Point2D.Double extensionPoint = new Point2D.Double();
}
