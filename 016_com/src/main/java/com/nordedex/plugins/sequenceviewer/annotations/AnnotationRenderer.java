/*
 * Draws the annotations of one sequence row, both their shapes and their labels. drawAnnotations
 * splits the visible residues into chunks, and layoutRange handles one chunk at a time. For each
 * chunk it builds an AnnotationLayout for every annotation interval, for the gap between
 * consecutive intervals, and for the gap between annotations that share a label. layoutLabel then
 * computes the pixel geometry and any label that fits inside the shape. Labels that do not fit are
 * merged into groups and placed beside the shape by a LabelStrategy. A measuring call stores those
 * placements in the caller's locations map, and a later non-measuring call reads them back.
 * Drawing then runs in ordered passes so that locked, plain, cut-site, selected and highlighted
 * annotations stack in that order.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.restrictionAnalysis.CutPosition;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.CanvasLayout;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.controls.AnnotationTextLocation;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasPainter;
import com.nordedex.plugins.sequenceviewer.rendering.ColorPalette;
import com.nordedex.plugins.sequenceviewer.rendering.PaintUtils;
import com.nordedex.plugins.sequenceviewer.rendering.RegionPainter.RenderPass;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGeneiousGraphicsImplementation;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerRenderer.ResidueRange;
import com.nordedex.utilities.ColorGenerator;
import com.nordedex.utilities.StringDimensionUtilities;
import unnamed.AnnotationShapeRenderer;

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

/**
 * Stateless apart from the two static scratch points at the end, which layoutLabel reuses for
 * coordinate lookups.
 */
public class AnnotationRenderer{

    /**
     * Per-paint values that are passed unchanged through every layout and draw method. fontHeight
     * is computed once, from the viewer font at construction, and drawAnnotation uses it to size
     * label backgrounds.
     */
    public static class RenderContext{
        final Rectangle clip;
        final GeneiousGraphics2D graphics;
        final Graphics2D awtGraphics;
        /**
         * When set, addIntervalsInClip flags each layout whose frame matches the selected, trimmed
         * or highlighted frame of its sequence.
         */
        final boolean markAdjacent;
        /**
         * In the non-absolute path of layoutLabel this is the left clip limit for label text; in
         * the absolute path it is the x that a label tries to centre on.
         */
        final int originX;
        final SequenceViewerController viewer;
        public final RenderPass settings;
        public final double fontHeight;

        public RenderContext(Rectangle clip, GeneiousGraphics2D graphics, Graphics2D awtGraphics, boolean markAdjacent, int originX, SequenceViewerController viewer, RenderPass settings) {
            this.clip = clip;
            this.graphics = graphics;
            this.awtGraphics = awtGraphics;
            this.markAdjacent = markAdjacent;
            this.originX = originX;
            this.viewer = viewer;
            this.settings = settings;
            // Taken from the viewer font at construction, so it goes stale if the font changes
            // while this context is still in use.
            this.fontHeight = StringDimensionUtilities.getFontCharacterHeight(viewer.viewportModel.getFont());
        }
    }

    /**
     * Sets the viewer font on the graphics, then lays out and draws the row chunk by chunk. The
     * locations map carries truncated-label positions from a measuring call to the drawing call
     * that follows it.
     */
    public static void drawAnnotations(final RenderContext context, List<Rectangle> rectangles, int row, List<ResidueRange> ranges, boolean measuring, Map<AnnotationLayout.LayoutKey, AnnotationRecord.AnnotationPosition> locations){
        SequenceViewerController viewer = context.viewer;
        context.graphics.setFont(viewer.viewportModel.getFont());
        // With wrapping on, the single range is cut at each wrapped-line boundary, so no
        // layoutRange call spans two wrapped lines.
        if(viewer.controls.layout.wrap.getValue()){
            assert ranges.size() == 1;
            ResidueRange range = ranges.get(0);
            int start = range.start;
            int finish = range.end;
            for(int offset = start; offset <= finish; ++offset){
                // Finds the last index of the wrapped line that contains offset. With wrapWidth
                // 60, start 50 and finish 130, the chunks are 50-59, 60-119 and 120-130.
                int end = offset - (offset % viewer.viewportModel.wrapWidth) + viewer.viewportModel.wrapWidth - 1;
                if(end >= finish){
                    end = finish;
                }
                layoutRange(offset, end, context, rectangles, row, ranges, measuring, locations);
                // Setting offset to end lets the loop increment move the next chunk to the first
                // index of the following line.
                offset = end;
            }
        }else{
            // Without wrapping the row is laid out in one call, with bounds set symmetrically at
            // three times the gap offset on either side of zero.
            layoutRange(-viewer.getGapOffset() * 3, 3 * viewer.getGapOffset(), context, rectangles, row, ranges, measuring, locations);
        }

    }

    /**
     * Lays out and draws all annotations that fall in residues start..finish. Its result is
     * visible only through the drawing, the rectangles list, the locations map and the regions
     * handed to coordinateMapper.
     */
    private static void layoutRange(int start, int finish, final RenderContext context, List<Rectangle> rectangles, int row, List<ResidueRange> ranges, boolean measuring, Map<AnnotationLayout.LayoutKey, AnnotationRecord.AnnotationPosition> locations) {
        SequenceViewerController viewer = context.viewer;
        AnnotationManager manager = viewer.annotationManager;
        List<AnnotationLayout> layouts = new ArrayList<AnnotationLayout>();
        int annotationCount = 0;
        // Pass 0 reads the primary index and pass 1 reads the secondary one. Layouts from both
        // passes go into one list, marked with their primary flag.
        for(int pass = 0; pass < 2; ++pass){
            boolean primary = pass == 0;
            AnnotationIndex2 layout = primary ? manager.getPrimaryLayout(row) : manager.getSecondaryLayout(row);
            addAnnotationIntervals(layout, start, finish, context, row, ranges, viewer, layouts, primary);
            // annotationCount counts index entries, not layouts. One entry can produce several
            // layouts, or none when it lies outside the chunk.
            annotationCount += layout.size();
        }

        // The early return keeps the density division below from running on rows with no
        // annotations.
        if(annotationCount == 0)
            return;
        // dense is true when fewer than 50 annotations fall per residue-width-in-characters unit.
        // It is passed to the shape renderer for every layout in this chunk.
        double charactersPerPixel = annotationCount / (viewer.scrollController.residueWidth / viewer.viewportModel.charWidth);
        boolean dense = charactersPerPixel < 50;

        // Every layout gets its geometry and inside-label decision before any grouping, because
        // the grouping step reads the truncated flag that this loop leaves behind.
        for (AnnotationLayout layout : layouts) {
            layoutLabel(layout, context, rectangles);
        }

        // Circular views place labels inside the arrow and linear views place them outside it.
        // Only the measuring branch uses the strategy.
        LabelStrategy labelStrategy;
        if (viewer.layoutRenderer.isCircular()) {
            labelStrategy = new InArrowLabelStrategy();
        } else {
            labelStrategy = new OutOfArrowLabelStrategy();
        }
        // Collects the layouts whose labels did not fit and resets their flag. From here on,
        // truncated stays set only where a grouped placement is assigned again below.
        List<AnnotationLayout> ignored = new ArrayList<AnnotationLayout>();
        for (AnnotationLayout layout : layouts) {
            if(layout.truncated){
                ignored.add(layout);
                layout.truncated = false;
            }
        }



        // The measuring path computes outside-label placement from scratch. The other path only
        // replays positions that an earlier measuring call stored in locations.
        if(measuring) {
            long time = Logs.start();
            // Orders short labels by shape midpoint, then annotation type, then frame, so that
            // neighbouring same-type labels sit next to each other for grouping.
            Comparator<AnnotationLayout> comparator = new Comparator<AnnotationLayout>() {
                public int compare(AnnotationLayout o1, AnnotationLayout o2) {
                    int posCompare = o1.style.midpoint() - o2.style.midpoint();
                    if(posCompare != 0){
                        return posCompare;
                    }
                    int typeCompare = o1.annotation.getType().compareTo(o2.annotation.getType());
                    if(typeCompare != 0){
                        return typeCompare;
                    }
                    return o1.style.frame - o2.style.frame;
                }
            };
            // Layouts shorter than 5 residues go into single and may be merged. Longer ones each
            // get a group of their own, keyed by a record built from the layout itself.
            List<AnnotationLayout> single = new ArrayList<AnnotationLayout>();

            Map<AnnotationRecord, List<AnnotationLayout>> groups = new LinkedHashMap<AnnotationRecord, List<AnnotationLayout>>();

            for (AnnotationLayout layout : ignored) {
                if(layout.style.length() < 5){
                    single.add(layout);
                    continue;
                }
                // Collections.singletonList gives an immutable one-element group. The placement
                // loop below only reads groups.
                groups.put(new AnnotationRecord(layout.style, layout.text,layout.annotation.getType(), layout.textOffset, layout.clipped), Collections.singletonList(layout));
            }
            GeneralUtilities.sort(single, comparator);
            // Two sweeps over the sorted short labels. Sweep 0 groups only clipped layouts and
            // sweep 1 only unclipped ones, so a group never mixes the two.
            for(int clipped = 0; clipped < 2; ++clipped) {
            int lastPos = Integer.MIN_VALUE;
			boolean lastHidden = clipped == 0;
		    List<AnnotationLayout> prev = new ArrayList<AnnotationLayout>();
            AnnotationLayout first = null;
            if(single.size() > 0){
                first = single.iterator().next();
            }
            for (AnnotationLayout layout : single) {
				// lastHidden mirrors the sweep number. Any layout whose clipped flag differs from
				// it is left for the other sweep.
				if(lastHidden && !layout.clipped || !lastHidden && layout.clipped){
					continue;
				}
                int pos = layout.style.midpoint();
                // A new group starts when the midpoint is more than 5 past the group's first
                // midpoint, or when the type differs from that first layout. Same-type midpoints
                // 10, 13, 16 and 30 give the groups [10,13], [16] and [30].
                if (pos > lastPos + 5 || !first.annotation.getType().equals(layout.annotation.getType())) {
                    if (!prev.isEmpty()) {
                        groups.put(buildLabelGroup(context, prev), prev);
                        prev = new ArrayList<AnnotationLayout>();
                    }
                    lastPos = pos;
                    first = layout;

                }
                prev.add(layout);
            }
			if(!prev.isEmpty()){
                groups.put(buildLabelGroup(context, prev), prev);
            }
                }
            // The group keys in insertion order, since groups is a LinkedHashMap. The strategy
            // fills in a match for each key it manages to place.
            List<AnnotationRecord> labels = new ArrayList<AnnotationRecord>();
            labels.addAll(groups.keySet());

            labelStrategy.placeLabels(context, labels);
            // The pixel width of one space, found as width("A A") minus width("AA"). It is
            // inserted between items of a group after the first.
            int space = StringDimensionUtilities.textWidth("A A", viewer.viewportModel.getFont(), context.awtGraphics) - StringDimensionUtilities.textWidth("AA", viewer.viewportModel.getFont(), context.awtGraphics);

            for (AnnotationRecord label : labels) {

                List<AnnotationLayout> layoutGroup = groups.get(label);
                if(label.getMatch() == null){
                    continue;
                }
                AnnotationRecord.AnnotationPosition position = label.getMatch();
                // width is a character budget: the name length minus the depth of the match. Each
                // item in the group consumes its length plus 2 for the ", " separator.
                int width = label.getName().length() - position.depth;
                String placed = "";

                for(int clip = 0; clip < layoutGroup.size(); ++clip) {
                    if (width <= 0)
                        break;
                    // Each item starts after the pixel width of the text already placed, which
                    // includes the ", " separators. Items after the first also get one extra
                    // space.
                    int pos = position.start + StringDimensionUtilities.textWidth(placed, viewer.viewportModel.getFont(), context.awtGraphics);
                    if(clip > 0){
                        pos += space;
                    }
                    AnnotationLayout layout = layoutGroup.get(clip);
                    int thisLength = layout.text.length();
                    // clippedAmount is how many trailing characters this item loses. With a budget
                    // of 10 and items "abcd" and "efghij", the first keeps everything and leaves
                    // 4, and the second loses 2.
                    int clippedAmount;
                    if(width >= thisLength) {
                        clippedAmount = 0;
                    }else {
                        clippedAmount = thisLength - width;
                    }
                    width -= thisLength + 2;
                    boolean endClipped = clip < layoutGroup.size() - 1;
                    // A non-last item that uses up the rest of the budget loses one character,
                    // even if it fitted exactly, so that the following items visibly mark the cut.
                    if(thisLength >= 1 && endClipped && width <= 0 && clippedAmount == 0){
                        clippedAmount = 1;
                    }
                    // setTruncation gives each grouped layout its own start x, with the rest of
                    // the match shared across the group.
                    layout.setTruncation(new AnnotationRecord.AnnotationPosition(pos, position.end, position.offset, position.length, position.position, clippedAmount, endClipped));
                    placed += layout.text + ", ";
                }

            }
            // Logs the elapsed time only when it exceeds the 50 threshold given to Logs.duration.
            Logs.duration(time, 50, "Layout " + layouts.size() + " annotation texts outside of image");
            // A layout key may be stored only once per measuring call. A duplicate means the same
            // interval was laid out twice and raises IllegalStateException.
            if (!context.settings.measureOnly) {
                for (AnnotationLayout clipped : layouts) {
                    AnnotationRecord.AnnotationPosition l = locations.get(clipped.getKey());
                    if (l != null) {
                        throw new IllegalStateException("Already done " + clipped.getKey());
                    }
                    if(clipped.truncated){
                        locations.put(clipped.getKey(), clipped.truncation);
                    }
                }
            }
        }else {
            // Non-measuring path: layouts with a stored position get it back. Layouts without one
            // keep truncated false, so no outside label is drawn for them.
            for (AnnotationLayout layout : layouts) {
                AnnotationRecord.AnnotationPosition clipped = locations.get(layout.getKey());
                if (clipped != null) {
                    layout.setTruncation(clipped);
                }
            }
        }
        // Registers hit regions for outside labels so that the coordinate mapper can map a canvas
        // point back to the annotation's row, middle residue and frame.
        if(!context.settings.measureOnly){
            Font font = viewer.viewportModel.getFont();
            // Half the row height, rounded up. With a row height of 15 this gives 8, so each box
            // is 2*8 + 2*2 = 20 pixels tall, centred on truncation.end.
            int offset = (int)Math.ceil(viewer.viewportModel.getRowHeight() / 2.0);
            List<CanvasLayout.CanvasRegion> regions = new ArrayList<CanvasLayout.CanvasRegion>();
            for (AnnotationLayout layout : layouts) {
                if(layout.truncated){
                    int pos = (layout.start + layout.end) / 2;
                    CanvasLayout.Location location = new CanvasLayout.Location(row, pos, layout.annotation.getFrame(), -1);
                    int yPadding = 2;
                    int xPadding = 3;
                    int width = StringDimensionUtilities.textWidth(layout.getDisplayText(), font, context.awtGraphics);
                    // The box spans the display text plus 3 pixels on each side, starting at the
                    // label's x, which is truncation.start.
                    Rectangle bounds = new Rectangle(layout.truncation.start - xPadding, layout.truncation.end - offset - yPadding, width + xPadding * 2, offset * 2 + yPadding * 2);
                    CanvasLayout.CanvasRegion region = new CanvasLayout.CanvasRegion(bounds, location);
                    regions.add(region);
                }
            }
            // Called once per chunk with that chunk's regions, including an empty list when no
            // label is truncated.
            viewer.coordinateMapper.setRegions(regions);
        }


        // In the top region with a row index of 0 or above, only overhanging shapes are drawn, and
        // only when overhang is allowed and the layout is on row 0.
        boolean top = context.settings.region == RenderPass.Region.TOP;
        boolean multi = viewer.viewportModel.allowsOverhang();

        // Passes -1 to 3 stack the drawing: locked layouts first, then plain ones, then
        // restriction sites, then selected ones, with highlighted ones last and on top.
        // shouldDrawInPass puts each layout in exactly one pass.
        for(int pass = -1; pass < 4; ++pass) {

            for (AnnotationLayout layout : layouts) {
                if(!shouldDrawInPass(viewer, layout, pass)){
                    continue;
                }
                // Skips the shape in the top region unless overhang is allowed and the layout sits
                // on row 0.
                if(top && row >= 0 && (!multi || layout.row > 0))
                    continue;
                addGraphicsAnnotation(layout, context, dense);
                // In the top region, text inside the shape is never drawn. Only leader lines and
                // outside text follow.
                if(top && row >= 0)
                    continue;
                drawAnnotation(layout, context, DrawWhat.TextInsideImage);
            }
            // Leader lines are drawn after every shape in the pass, so a later shape cannot cover
            // them.
            for (AnnotationLayout layout : layouts) {
                if(!shouldDrawInPass(viewer, layout, pass) ){
                    continue;
                }

                drawAnnotation(layout, context, DrawWhat.Lines);
            }
            // Outside text comes last within the pass, so its opaque background is painted over
            // the lines.
            for (AnnotationLayout layout : layouts) {
                if(!shouldDrawInPass(viewer, layout, pass) ){
                    continue;
                }
                drawAnnotation(layout, context, DrawWhat.TextOutsideImage);
            }
        }
    }



    /**
     * A map key that pairs label text with row offset. Annotations with the same label on the same
     * row offset are joined by connector intervals.
     */
    private static class LabelKey{
        final String text;
        final int position;

        private LabelKey(String text, int position) {
            this.text = text;
            this.position = position;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LabelKey labelKey = (LabelKey) o;

            if (position != labelKey.position) return false;
            if (!text.equals(labelKey.text)) return false;

            return true;
        }

            @Override
            public int hashCode() {
                int result = text.hashCode();
                result = 31 * result + position;
                return result;
            }
    }

    /**
     * Collects layouts for every interval of the indexed annotations, plus connecting intervals
     * between consecutive intervals and between annotations that share a label.
     */
    private static void addAnnotationIntervals(AnnotationIndex2 layout, int start, int end, RenderContext context, int row, List<ResidueRange> ranges, SequenceViewerController viewer, List<AnnotationLayout> toLayout, boolean primary) {
        // Created only when a labelled annotation is found, so rows without labels allocate no
        // map.
        Map<LabelKey, List<AnnotationRecord2>> primerPairLabels = null;
        
        for (int i = 0; i < layout.size(); ++i) {
            int index = layout.getIndex(i);
            int offset = layout.getRowOffset(index);
            AnnotationRecord2 annotation = layout.getAnnotation(index);

            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

            // Restriction sites and empty labels are left out of label pairing, so they never get
            // connectors.
            String displayLabel = "restriction site".equals(annotation.getType()) ? null : annotation.getLabel();
            LabelKey key = displayLabel != null && displayLabel.length() > 0 ? new LabelKey(displayLabel, offset) : null;
            if(key != null){
                if(primerPairLabels == null){
                    primerPairLabels = new HashMap<LabelKey, List<AnnotationRecord2>>();
                }
                List<AnnotationRecord2> labeled = primerPairLabels.get(key);
                if(labeled == null){
                    labeled = new ArrayList<AnnotationRecord2>();
                    primerPairLabels.put(key, labeled);
                }
                labeled.add(annotation);
            }
            // The first layout index added for this annotation. It lets keepLongestOnly look at
            // only this annotation's layouts.
            int startIndex = toLayout.size();
            for(int j = 0; j < intervals.size(); ++j) {
                SequenceAnnotationInterval interval = intervals.get(j);
                addCircularIntervals(start, end, context, row, ranges, viewer, toLayout, primary, annotation, j, interval, offset , false);
                // For every interval after the first, the gap back to the previous interval
                // becomes a connector layout marked jiggled. Adjacent intervals such as [10,20]
                // and [21,30] leave no gap, so no connector is made.
                if(j > 0){

                    SequenceAnnotationInterval previous = intervals.get(j - 1);
                    SequenceAnnotationInterval feature = null;
                    // if this annotation extends across the wrap point...
                    if(viewer.hasWrapAround(row)){
                        // Shifting the current interval by whole sequence lengths puts it past the
                        // previous one, so the gap is measured in the same direction as the
                        // annotation across the origin.
                        if(AnnotationIndex2.isLeftward(intervals)){
                            while(interval.getMinimumIndex() < previous.getMinimumIndex()){
                                interval = interval.offsetBy(viewer.sequenceStore.getLength(row));
                            }
                            if(previous.getMaximumIndex() < interval.getMinimumIndex() - 1){
                                feature = new SequenceAnnotationInterval(previous.getMaximumIndex() + 1, interval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        }else {
                            // The rightward case mirrors the leftward one: shift back until the
                            // interval ends at or before the previous one, and then take the gap
                            // up to the previous minimum.
                            while (interval.getMaximumIndex() > previous.getMaximumIndex()) {
                                interval = interval.offsetBy(-viewer.sequenceStore.getLength(row));
                            }
                            if (interval.getMaximumIndex() < previous.getMinimumIndex() - 1) {
                                feature = new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, previous.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }
                    }else if(previous.getMaximumIndex() < interval.getMinimumIndex() - 1){
                        feature = new SequenceAnnotationInterval(previous.getMaximumIndex() + 1, interval.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.leftToRight);
                    }else if(interval.getMaximumIndex() < previous.getMinimumIndex() - 1){
                        feature = new SequenceAnnotationInterval(interval.getMaximumIndex() + 1, previous.getMinimumIndex() - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                    }

                    if(feature != null){
                        addCircularIntervals(start, end, context, row, ranges, viewer, toLayout, primary, annotation, j, feature, offset , true);
                    }
                }
            }
            // Among this annotation's layouts, including its connectors, only the longest keeps
            // its visible flag.
            keepLongestOnly(toLayout, startIndex, toLayout.size());
        }
        // Same-label annotations are sorted by position, and each consecutive pair separated by at
        // least one residue gets an undirected connector. The connector is attributed to the later
        // annotation and carries the pair index i.
        if(primerPairLabels != null){
            for (Map.Entry<LabelKey, List<AnnotationRecord2>> entry : primerPairLabels.entrySet()) {
                List<AnnotationRecord2> labeled = entry.getValue();
                LabelKey key = entry.getKey();
                Collections.sort(labeled, AnnotationRecord2.ORDER_BY_POSITION);
                for (int i = 1; i < labeled.size(); i++) {
                    AnnotationRecord2 prev = labeled.get(i - 1);
                    AnnotationRecord2 next = labeled.get(i);
                    int offset = key.position;
                    SequenceAnnotationInterval feature = null;
                    if(prev.getEnd() < next.getStart() - 1){
                        feature = new SequenceAnnotationInterval(prev.getEnd() + 1, next.getStart() - 1, SequenceAnnotationInterval.Direction.none);
                    }else if(next.getEnd() < prev.getStart() - 1){
                        feature = new  SequenceAnnotationInterval(next.getEnd() + 1, prev.getStart() - 1, SequenceAnnotationInterval.Direction.none);
                    }
                    if(feature != null) {
                        addCircularIntervals(start, end, context, row, ranges, viewer, toLayout, primary, next, i, feature, offset, true );
                    }
                }
            }
        }
    }

    /**
     * Of the visible layouts in [start, end), only the one with the longest interval stays
     * visible; on a tie the first one wins, because the comparison is strict. layoutLabel later
     * uses this flag as the starting value of its inside-label test.
     */
    private static void keepLongestOnly(List<AnnotationLayout> layouts, int start, int end) {
        AnnotationLayout longest = null;

        for(int index = start; index < end; ++index){
            AnnotationLayout layout = layouts.get(index);
            if(!layout.isVisible()){
                continue;
            }
            if(longest == null || layout.interval.getLength() > longest.interval.getLength()){
                longest = layout;
            }

        }
        // The second loop runs only after the longest layout is known, because hiding layouts
        // during the first loop would change which ones it compares.
        for(int index = start; index < end; ++index) {
            AnnotationLayout layout = layouts.get(index);
            if(!layout.isVisible())
                continue;
            if(layout != longest){
                layout.setVisible(false);
            }
        }
    }

    /**
     * Joins the texts of a group with ", " and keys the group by the first layout's style, type
     * and clipped flag, with the pixel width of the joined text.
     */
    private static AnnotationRecord buildLabelGroup(RenderContext context, List<AnnotationLayout> prev) {
        StringBuilder sb = new StringBuilder();
        for (AnnotationLayout aPrev : prev) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(aPrev.text);
        }
        String text = sb.toString();
        if (prev.size() > 1) {

        }


        AnnotationLayout first = prev.get(0);
        int width = StringDimensionUtilities.textWidth(text, context.viewer.viewportModel.getFont(), context.awtGraphics);
        return new AnnotationRecord(first.style, text, first.annotation.getType(), width, first.clipped);
    }

    /**
     * Decides the pass a layout is drawn in. The local first holds the highlight state.
     */
    private static boolean shouldDrawInPass(SequenceViewerController viewer, AnnotationLayout layout, int pass) {
        boolean cut = "restriction site".equals(layout.annotation.getType());
        boolean first = viewer.selectionModel.isHighlighted(layout.annotation);
        boolean isSelected = viewer.selectionModel.isSelected(layout.annotation);
        // Locked layouts are drawn only in pass -1, below everything else.
        if(pass == -1){
            return layout.locked;
        }
        if(layout.locked){
            return false;
        }
        // Pass 0 takes unlocked, non-restriction layouts that are neither highlighted nor
        // selected.
        if(pass == 0){
            if(cut){
                return false;
            }
            if(first || isSelected){
                return false;
            }
            return true;
        }
        // Pass 1 takes restriction sites with the same exclusions, so they are drawn over plain
        // annotations.
        if(pass == 1){
            if(!cut){
                return false;
            }
            if(first || isSelected){
                return false;
            }
            return true;
        }
        // Pass 2 takes selected layouts that are not highlighted. A layout that is both selected
        // and highlighted falls to pass 3.
        if(pass == 2){
            if(!isSelected){
                return false;
            }
            return !first;
        }
        // Reached for pass 3 and above. Only highlighted layouts are drawn here.
        return first;
    }

    /**
     * Builds a triangle with its tip at location and its base i+1 pixels away. isOnTop puts the
     * base above the tip, so the arrow points down; otherwise it points up.
     */
    private static Polygon createArrowhead(Point2D location, boolean fill, boolean isOnTop, int i ){
        int xx = (int)Math.round(location.getX());
        int yy = (int)Math.round(location.getY());
        int sign = isOnTop ? 1 : -1;
        int offset = fill ? 1 : 0;
        
        Polygon polygon = new Polygon();
        // With i = 3, fill false and isOnTop true, the points are (x-3, y-4), (x, y) and (x+3,
        // y-4). With fill true the triangle shrinks to (x-2, y-3), (x, y-1) and (x+2, y-3), one
        // pixel inside.
        polygon.addPoint(xx - i + offset, yy + sign * (offset - i - 1));
        polygon.addPoint(xx, yy - sign * offset);
        polygon.addPoint(xx + i - offset, yy + sign * (offset - i - 1));
        return polygon;
    }


    /**
     * Paints the outer triangle in the background colour, outlines it in color, and then outlines
     * the one-pixel-smaller inner triangle in the colour passed as black.
     */
    private static void drawArrowhead(GeneiousGraphics2D graphics, Point2D c, Color color, Color black, Color backgroundColor, boolean isOnTop, int size) {
        Polygon fill = createArrowhead(c, false, isOnTop, size);
        graphics.setColor(backgroundColor);
        graphics.fillPolygon(fill);
        
        graphics.setColor(color);
        graphics.drawPolygon(fill);

        // The inner outline gives each arrow a two-tone edge that stays visible against both the
        // shape and the background.
        fill = createArrowhead(c, true, isOnTop, size);
        graphics.setColor(black);
        graphics.drawPolygon(fill);
    }

    /**
     * Draws one arrowhead per cut position at the cut index on the sense strand, plus one on the
     * complement row when that row is shown.
     */
    private static void drawCutSites(RenderContext context, AnnotationRecord2 annotation, SequenceAnnotationInterval interval, Color color, Color black, Color backgroundColor) {
        SequenceViewerController viewer = context.viewer;
        List<CutPosition> cutPositions = annotation.getCutPositions();
        // Half a residue width. Subtracting it moves each arrow from a residue's centre to the
        // boundary before it, where the cut falls.
        final double x = viewer.viewportModel.scale / 2.0;
        GeneiousGraphics2D graphics = context.graphics;
        Point2D.Double senseLocation = new Point2D.Double();
        Point2D.Double complementLocation = new Point2D.Double();
        for (CutPosition position : cutPositions) {
            int senseCutIndex = position.getSenseCutIndex(interval);
            int antisenseCutIndex = position.getAntisenseCutIndex(interval);
            viewer.coordinateMapper.getPosition(annotation.getSequenceIndex(), senseCutIndex, CanvasLayout.CanvasPosition.ABOVE_RESIDUES, senseLocation);
            int size = 3;
            int offset = size - 1;
            // The sense arrow is lowered by size-1 pixels and points down toward the residues from
            // above.
            senseLocation.setLocation(senseLocation.getX() - x, senseLocation.getY() + offset);
            drawArrowhead(graphics, senseLocation, color, black, backgroundColor, true, size);

            // The antisense arrow uses the reverse-complement position and points up from half a
            // line lower.
            if ((Boolean)viewer.controls.display.showComplement.getValue()) {
                context.viewer.coordinateMapper.getPosition(annotation.getSequenceIndex(), antisenseCutIndex, CanvasLayout.CanvasPosition.REVERSE_COMPLEMENT_RESIDUES, complementLocation);
                int offsetTop = viewer.viewportModel.lineHeight / 2;
                complementLocation.setLocation(complementLocation.getX() - x, complementLocation.getY() + offsetTop - offset + 1);
                drawArrowhead(graphics, complementLocation, color, black, backgroundColor, false, size);
            }
        }

    }

    /**
     * Adds the interval's own layouts, then tries copies shifted by one to three sequence lengths
     * each way, but only when the interval runs past either end of the sequence, the row wraps
     * around and the view is not circular.
     */
    private static void addCircularIntervals(int start, int end, RenderContext context, int row, List<ResidueRange> ranges, SequenceViewerController viewer, List<AnnotationLayout> toLayout, boolean primary, AnnotationRecord2 annotation, int index, SequenceAnnotationInterval interval, int offset , boolean jiggled) {
        addIntervalsInClip(toLayout, start, end, context, annotation, index, interval, ranges, offset , primary, jiggled);
        int seqLength = viewer.sequenceStore.getLength(row);

        boolean infiniteClip;
        // For 1-based bounds, a maximum above the length or a minimum of 0 or below places the
        // interval across the origin.
        if(interval.getMaximumIndex() > seqLength || interval.getMinimumIndex() <= 0) {
            infiniteClip = true;
        }else{
            infiniteClip = false;
        }

        if((!infiniteClip)  || !viewer.hasWrapAround(row) || viewer.layoutRenderer.isCircular()){
            return;
        }
        // With a length of 100, an interval [95,105] is also tried at [-205,-195] up to [395,405].
        // addIntervalsInClip discards copies that fall outside the visible range.
        for(int j = -3; j <= 3; ++j){
            if(j==0){
                continue;
            }
            SequenceAnnotationInterval altInterval = new SequenceAnnotationInterval(interval.getMinimumIndex() + seqLength * j, interval.getMaximumIndex() + seqLength * j, interval.getDirection(), interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
            addIntervalsInClip(toLayout, start, end, context, annotation, index, altInterval, ranges, offset , primary, jiggled);
        }
    }

    /**
     * Makes zero or more layouts for one interval, clipped to the visible residues. Circular views
     * test up to three turns of the sequence, and linear views test one clip range.
     */
    private static void addIntervalsInClip(List<AnnotationLayout> toLayout, int start, int finish, RenderContext context, AnnotationRecord2 annotation, int index, SequenceAnnotationInterval interval, List<ResidueRange> ranges, int offset , boolean primary, boolean jiggled) {
        SequenceViewerController viewer = context.viewer;
        // convert from intervals to indexes
        int minimum = interval.getMinimumIndex() - 1;
        int maximum = interval.getMaximumIndex() - 1;
        int seqLength = viewer.sequenceStore.getLength(annotation.getSequenceIndex());
        // Circular case. The window is first built in the same coordinates as the first turn of
        // the sequence, then shifted forward one length per iteration.
        if(viewer.layoutRenderer.isCircular()){
            int integer = 3;
            int rangeStart;
            int rangeEnd;
            // Two ranges mean the view crosses the origin. Starting at the second range minus the
            // length joins them into one continuous window: with a length of 1000, a range ending
            // at 50 and one starting at 900 give -100..50.
            if(ranges.size() > 1) {
                rangeStart = ranges.get(1).start - seqLength;
                rangeEnd = ranges.get(0).end;
            }else{
                ResidueRange range = ranges.get(0);
                rangeStart = range.start;
                rangeEnd = range.end;
                // If the single range covers the whole sequence, the window is unbounded and one
                // iteration is enough.
                if(rangeStart == 0 && rangeEnd == seqLength - 1){
                    rangeStart = Integer.MIN_VALUE;
                    rangeEnd = Integer.MAX_VALUE;
                    integer = 1;
                }
            }


            for (int i = 0; i < integer; ++i) {
                if(maximum >= rangeStart && minimum <= rangeEnd) {
                    int minX;
                    int maxX;
                    // Between-base intervals keep their full extent, and other intervals are
                    // clamped to the current window.
                    if(interval.isBetweenBases()){
                        minX = minimum;
                        maxX = maximum;
                    }else{
                        minX = Math.max(rangeStart, minimum);
                        maxX = Math.min(rangeEnd, maximum);
                    }
                    boolean selected = viewer.selectionModel.isSelected(annotation);
                    // When another annotation is being edited, white marks this layout so that it
                    // is drawn blended into the background.
                    boolean white = viewer.selectionModel.isEditing() && !selected;
                    boolean adjacent = false;
                    boolean highlighted = false;
                    // This block is duplicated in the linear branch below, so both branches flag
                    // layouts the same way.
                    if(context.markAdjacent){
                        int sequenceIndex = annotation.getSequenceIndex();
                        int frame = annotation.getFrame();
                        int selectedFrame = viewer.selectionModel.getSelectedFrame(sequenceIndex);
                        if(selectedFrame == frame || viewer.selectionModel.isTrimmed(sequenceIndex, selectedFrame, frame)){
                            adjacent = true;
                        }

                        int highlightedFrame = viewer.selectionModel.getHighlightedFrame(sequenceIndex);
                        if(highlightedFrame == frame){
                            highlighted = true;
                        }
                    }
                    AnnotationLayout layout = new AnnotationLayout(viewer, annotation, index, interval, minX, maxX,  offset, white, highlighted, adjacent, primary, jiggled);
                    toLayout.add(layout);
                }
                rangeStart += seqLength;
                rangeEnd += seqLength;
            }

        }else {


            // Linear case. The chunk bounds are pulled in to exclude leading and trailing gaps,
            // while actualStart keeps the chunk start as it was passed in.
            SequenceCharSequence sequence = viewer.sequenceStore.getSequence(annotation.getSequenceIndex());
            int actualStart = start;
            if(start < sequence.getLeadingGapsLength()){
                start = sequence.getLeadingGapsLength();
            }
            if(finish >= sequence.getTrailingGapsStartIndex()){
                finish = sequence.getTrailingGapsStartIndex() - 1;
            }

            // Linear layout depends on a single clip range and fails hard otherwise.
            if(ranges.size() != 1)
                throw new RuntimeException(" there should be a single clip region");
            ResidueRange clip = ranges.get(0);
            // The visible window is the overlap of the clip range and the chunk.
            // clipMax..clipMaximum is the part of the interval inside it.
            int commonStart = Math.max(clip.start, start);
            int commonEnd = Math.min(clip.end, finish);
            int clipMax = Math.max(commonStart, minimum);
            int clipMaximum = Math.min(commonEnd, maximum);
            // A zero-width interval (minimum = maximum+1) is kept only if the boundary lies inside
            // the window. For chunks 0-59 and 60-119, a site with minimum 60 is drawn only by the
            // first chunk; the second drops it because it starts exactly at 60 with actualStart
            // above 0.
            if(minimum == maximum + 1){
                if(commonStart > minimum || commonEnd < maximum){
                    return;
                }
                if(actualStart > 0 && commonStart == minimum) {
                    return;
                }
            }else if(clipMaximum < clipMax){
                return;
            }
            boolean selected = viewer.selectionModel.isSelected(annotation);
            boolean white = viewer.selectionModel.isEditing() && !selected;
            boolean adjacent = false;
            boolean highlighted = false;
            if(context.markAdjacent){
                int sequenceIndex = annotation.getSequenceIndex();
                int frame = annotation.getFrame();
                int selectedFrame = viewer.selectionModel.getSelectedFrame(sequenceIndex);
                if(selectedFrame == frame || viewer.selectionModel.isTrimmed(sequenceIndex, selectedFrame, frame)){
                    adjacent = true;
                }

                int highlightedFrame = viewer.selectionModel.getHighlightedFrame(sequenceIndex);
                if(highlightedFrame == frame){
                    highlighted = true;
                }
            }
            AnnotationLayout layout = new AnnotationLayout(viewer, annotation, index, interval, clipMax, clipMaximum, offset , white, highlighted, adjacent, primary, jiggled);
            toLayout.add(layout);
        }
    }

    /**
     * Hands the geometry that layoutLabel computed to the annotation's own shape renderer.
     * Restriction sites then get cut arrows drawn in the renderer's line and contrast colours over
     * the type colour.
     */
    private static void addGraphicsAnnotation(AnnotationLayout layout, RenderContext context, boolean dense) {
        AnnotationRecord2 annotation = layout.annotation;
        SequenceAnnotationInterval interval = layout.interval;
        SequenceViewerController viewer = context.viewer;
        Color typeColor = viewer.annotationManager.getAnnotationType(annotation.getType()).color;
        AnnotationShapeRenderer renderer = annotation.getRenderer();
        // The label-visible argument is also true for interactive annotations. The text argument
        // requires both the general text setting and a label on the annotation.
        AnnotationShapeRenderer.RenderRequest request = new AnnotationShapeRenderer.RenderRequest(context.graphics, layout.startX, layout.endX, layout.y, layout.direction, interval, viewer.viewportModel.scale, layout.truncateStart, layout.truncateEnd, typeColor, layout.aboveSequence, layout.filled,
                layout.labelVisible || annotation.isInteractive(), dense, viewer.controls.annotationsGeneral.mayContainText() && annotation.hasLabel(), viewer.viewportModel.isBold(),
                viewer.viewportModel.getLabelPadding(), annotation.isInteractive(), layout.clipped);
        // Locked layouts use the renderer's separate locked drawing.
        if (layout.locked) {
            renderer.drawLocked(request);
        } else {
            renderer.draw(request);
        }
        if (annotation.getType().equals("restriction site")) {
            drawCutSites(context, annotation, interval, request.getLineColor(), request.getContrastColor(), typeColor);
        }
    }

    /**
     * Works out pixel geometry, truncation markers and arrow ends for one layout, and decides
     * whether its label can be drawn inside the shape. It reads static scratch points, so startX,
     * endX and y must be taken before the points are reused further down.
     */
    private static void layoutLabel(AnnotationLayout layout, RenderContext context, List<Rectangle> previousLabelBounds) {
        AnnotationRecord2 annotation = layout.annotation;
        int lower = layout.start;
        int upper = layout.end;

        int sequenceIndex = annotation.getSequenceIndex();
        int frame = annotation.getFrame();
        SequenceAnnotationInterval interval = layout.interval;
        SequenceViewerController viewer = context.viewer;
        GeneiousGraphics2D graphics = context.graphics;

        int seqLength = viewer.sequenceStore.getLength(sequenceIndex);

        CanvasPainter renderer = viewer.layoutRenderer;
        final CanvasLayout.CanvasPosition fixedPosition = CanvasLayout.CanvasPosition.ANNOTATION;
        // In a circular view, a layout one full turn or longer is capped to one turn so that its
        // two ends map to different points.
        if (renderer.isCircular() && upper >= lower + seqLength) {
            upper = lower + seqLength - 1;
        }
        // Both calls write into the shared static scratch points, so the returned objects are
        // overwritten by the next lookup that uses the same point.
        Point2D startPoint = viewer.coordinateMapper.getPosition(sequenceIndex, lower, fixedPosition, frame, scratchPointA);
        Point2D endPoint = viewer.coordinateMapper.getPosition(sequenceIndex, upper, fixedPosition, frame, scratchPointB);

        // Half a residue width, with a minimum of 2 pixels. It extends the shape from residue
        // centres to residue edges.
        double offset = Math.max(viewer.viewportModel.scale / 2.0, 2.0);
        
        // A zero-width layout (lower = upper+1) becomes a single point half a residue to the right
        // of upper.
        boolean singleResidue = lower == upper + 1;
        if (singleResidue) {
            startPoint = new Point2D.Double(endPoint.getX() + offset, endPoint.getY());
            endPoint = startPoint;
        }

        // An arrow is drawn at an end only when the layout reaches the interval's true 0-based end
        // in the direction the interval points.
        boolean arrowAtStart = interval.getMinimumIndex() - 1 == lower && interval.getDirection().isDirectedLeft();
        boolean arrowAtEnd = interval.getMaximumIndex() - 1 == upper && interval.getDirection().isDirectedRight();

        // The sign encodes which strand end was cut. A left-to-right interval 11..50 laid out from
        // lower 19 has from-1 = 10 < 19, which gives 1; for a right-to-left interval only to-1
        // lies below lower, which gives -1.
        int truncateStart = 0;
        if(interval.getTo() - 1 < lower){
            truncateStart = -1;
        }

        if(interval.getFrom() - 1 < lower){
            truncateStart = 1;
        }
        // An interval already marked truncated takes its sign from its direction and loses its
        // arrow at that end.
        if (interval.isTruncatedAtMinimumIndex())   {
            truncateStart = interval.getDirection().isDirectedLeft() ? -1 : 1;
            arrowAtStart = false;
        }

        // The end side mirrors the start side: to beyond upper gives 1, and from beyond upper
        // gives -1.
        int truncateEnd = 0;
        if(interval.getTo() - 1 > upper){
            truncateEnd = 1;
        }
        if(interval.getFrom() - 1 > upper){
            truncateEnd = -1;
        }
        if (interval.isTruncatedAtMaximumIndex())   {
            truncateEnd = interval.getDirection().isDirectedLeft() ? -1 : 1;
            arrowAtEnd = false;
        }

        SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.valueOf(arrowAtStart, arrowAtEnd);


        
        // Shape edges in pixels, rounded to whole pixels after widening by half a residue on each
        // side.
        int startX = (int) Math.round(startPoint.getX() - offset);
        int endX = (int) Math.round(endPoint.getX() + offset);
        int y = (int) Math.round(startPoint.getY());

        // The renderer's vertical extent of the shape. Half of it above and below y gives the
        // label rows minY and maxY.
        int layoutOffset = annotation.getRenderer().getLayoutOffset(false, viewer.viewportModel.isBold(), viewer.viewportModel.scale, viewer.viewportModel.getLabelPadding(), interval);
        int minY = y - layoutOffset / 2;
        int maxY = y + layoutOffset / 2;

        // offset any very long annotation lines which go past the screen
        if (renderer.isAbsolutePositioned()){
            int clip = ((SequenceViewerGeneiousGraphicsImplementation)graphics).clipCoordinate(maxY, maxY);
            if(startX < clip - 25 && endX > clip && previousLabelBounds.size() < 2 && previousLabelBounds.get(0).x > 0 && clip > 0){
                int offsetAmount = 25;
                startX = clip - offsetAmount;
            }
        }

        // Shapes that are not always drawn carry their text above the shape when clipped and below
        // it otherwise.
        int textY = y;
        if (!annotation.getRenderer().isAlwaysDrawn()) {
            textY = layout.clipped ? minY : maxY;
        }

        // The visible horizontal limits at the text row, taken from the canvas painter and the
        // context clip.
        int leftEdge = renderer.getLeftBound(textY, textY, context.clip);
        int rightEdge = renderer.getRightBound(textY, textY, context.clip);

        int columns = viewer.viewportModel.getWrapLength();
        boolean internal = layout.isVisible();
        
        // In a circular view the visible span may repeat every wrap length. The edges are shifted
        // by -1, 0 or +1 turns to whichever copy overlaps the shape by the most pixels.
        if (renderer.isCircular()) {

            if(leftEdge != Integer.MIN_VALUE && rightEdge != Integer.MAX_VALUE) {
                int bestPos = Integer.MIN_VALUE;
                int offsetBest = 0;
                int bestOverlap = 0;
                // Overlap must be strictly positive, so a shape that only touches an edge counts
                // as having no overlap, and its label is not drawn inside.
                for (int i = -1; i <= 1; ++i) {
                    int rot = i * columns;
                    int rotatedMinX = leftEdge + rot;
                    int rotatedMaxX = rightEdge + rot;
                    if (startX <= rotatedMaxX && endX >= rotatedMinX) {
                        int start = Math.max(rotatedMinX, startX);

                        int end = Math.min(rotatedMaxX, endX);
                        int overlap = end - start;
                        if (overlap > bestOverlap) {
                            bestOverlap = overlap;
                            offsetBest = rot;
                            bestPos = rot;
                        }

                    }
                }
                if (bestPos > Integer.MIN_VALUE) {
                    leftEdge += offsetBest;
                    rightEdge += offsetBest;
                } else {
                    internal = false;
                }
            }

        }else{
            // In a linear view a positive top margin shifts the left edge by the margin plus 5 and
            // the right edge by the margin minus 1.
            int topMargin = viewer.viewportModel.getTopMargin();
            if(topMargin > 0){
                leftEdge += topMargin + 5;
                rightEdge += topMargin - 1;
            }

        }
        boolean border = true;
        // A shape lying completely outside the edges cannot hold an inside label.
        if(endX < leftEdge || startX > rightEdge) {
            border = false;
        }
        if (!border) {
            internal = false;
        }
        // If the visible part of the shape is narrower than 20 pixels, both ends of the label
        // range collapse to its midpoint. Visible 100..110 gives 105..105, while 100..200 is inset
        // by 10 to 110..190.
        int clampMin = Math.max(leftEdge, startX);
        int clampMax = Math.min(rightEdge, endX);
        int best;
        if(clampMax - clampMin < 20) {
            clampMin += clampMax;
            clampMin /= 2;
            best = clampMin;
        }else{
            best = clampMax;
            best -= 10;
			clampMin += 10;
        }

        // The geometry is stored before any label decision, so shapes are drawn even when the
        // label step returns early.
        layout.setPosition(startX, endX, y, direction, truncateStart, truncateEnd, new AnnotationRecord.IndexRange(clampMin, best, textY));



        AnnotationTextLocation labelPosition = (AnnotationTextLocation) viewer.controls.annotationsGeneral.labelPosition.getValue();
        // With labels turned off, layoutLabel stops after storing the geometry.
        if(labelPosition == AnnotationTextLocation.NONE){
            return;
        }
        String label = buildAnnotationLabel(viewer, annotation, viewer.annotationManager.getAnnotationType(annotation.getType()));

        // With cut positions shown, restriction-site labels get a bracketed list of cut indices
        // added.
        if (annotation.getType().equals("restriction site") && (Boolean)viewer.controls.annotations.showCutPositions.getValue()) {
            label += buildCutSiteSuffix(annotation, interval);
        }

        // No inside label if the shape is off screen, was hidden by keepLongestOnly, has no label,
        // or has empty label text.
        if(!internal || !annotation.hasLabel() || label.length() == 0){
            return;
        }


        // The room for text is worked out over the whole interval, not just this layout's part. It
        // is capped to one turn in circular views.
        int testMin = interval.getMinimumIndex() - 1;
        int testMax = interval.getMaximumIndex() - 1;
        if (renderer.isCircular() && testMax >= testMin + seqLength) {
            testMax = testMin + seqLength - 1;
        }
        // In linear views the room is limited to the residues between leading and trailing gaps.
        if(!viewer.layoutRenderer.isCircular()) {
			SequenceCharSequence sequence = viewer.sequenceStore.getSequence(annotation.getSequenceIndex());
			if(testMin < sequence.getLeadingGapsLength() + 1) {
				testMin = sequence.getLeadingGapsLength() + 1;
			}
			if(testMax > sequence.getTrailingGapsStartIndex()) {
				testMax = sequence.getTrailingGapsStartIndex();
			}
		}

        // With wrapping on, the room is also limited to the wrapped line that holds lower. With
        // wrapWidth 60 and lower 130, that is 120..179.
        if (viewer.controls.layout.wrap.getValue()) {
            int wrapWidth = viewer.viewportModel.wrapWidth;
            int min = lower - lower % wrapWidth;
            int max = min + wrapWidth - 1;
            if (testMin < min) {
                testMin = min;
            }
            if (testMax > max) {
                testMax = max;
            }
        }

        // Each side gets 3 pixels of spacing, plus 10 on a side with an arrowhead or 3 on a side
        // without one.
        int gapWidth = 3;
        int spacing = 3;
        int beforePadding = spacing + (interval.getDirection().isDirectedLeft() ? 10 : gapWidth);
        int afterPadding = spacing + (interval.getDirection().isDirectedRight() ? 10 : gapWidth);
        Point2D minPoint = viewer.coordinateMapper.getPosition(sequenceIndex, testMin, fixedPosition, frame, scratchPointA);
        
        // The text span is the larger of the shape and the interval extent, widened by a pixel on
        // each side.
        int textMin = Math.min(startX, (int) Math.round(minPoint.getX() - offset)) - 1;
        int textMax = Math.max(endX, (int) Math.round(viewer.coordinateMapper.getPosition(sequenceIndex, testMax, fixedPosition, frame, scratchPointB).getX() + offset)) + 1;
        // A zero-width layout gets room of one residue width ending at the point.
        if(singleResidue){
            textMin = (int) Math.round(minPoint.getX() - offset * 2);
            textMax = (int) Math.round(minPoint.getX());
        }

        // width becomes 1 when a one-character label sits on a single residue or a zero-width
        // point, or when a label of up to 3 characters is exactly as long as its interval.
        int width = singleResidue || interval.getLength() == 1 ? (label.length() == 1 ? 1 : 0) : 0;
        if(label.length() <= 3 && interval.getLength() == label.length()){
            width = 1;
        }

        // Such labels are centred one character per residue with 1-pixel padding instead of the
        // usual padding.
        boolean fit = width == 1 && viewer.scrollController.residueWidth >= 1;
        if(fit){
            beforePadding = 1;
            afterPadding = 1;
        }

        // clip is the leftmost x allowed for text. Non-absolute views use the context origin and
        // also limit the right side to the clip rectangle, unless labels must stay in the arrow.
        double clip;
        if (!renderer.isAbsolutePositioned()){
            clip = context.originX;
            double maxX = context.clip.getMaxX() + 1;
            if(textMax > maxX && labelPosition != AnnotationTextLocation.ALWAYS_IN_ARROW){
                textMax = (int)Math.ceil(maxX);
                afterPadding = spacing;
            }
        }else{
            // In absolute views the origin and the clip coordinate are both moved by whole wrap
            // lengths to lie within half a turn of the text centre, so all three use the same
            // copy.
            int absoluteX = context.originX;
            int center  = (textMin + textMax) / 2;
            if(absoluteX < center - columns / 2){
                absoluteX += columns;
            }
            if(absoluteX > center + columns / 2){
                absoluteX -= columns;
            }
            clip = ((SequenceViewerGeneiousGraphicsImplementation)graphics).clipCoordinate(minY, maxY);
            if(clip < absoluteX - columns / 2){
                clip+=columns;
            }
            if(clip > absoluteX + columns / 2){
                clip-=columns;
            }



            // Centres the label on the origin where room allows, then pushes it left to keep it
            // before textMax and right to keep it after textMin.
            int width1 = StringDimensionUtilities.textWidth(label, viewer.viewportModel.getFont(), context.awtGraphics);
            // if we have room then try to center on absolute position
            int length = absoluteX - width1 / 2;
            if(length > textMax - width1 - beforePadding - afterPadding){
                length = textMax - width1 - beforePadding - afterPadding;
            }
            if(length < textMin){
                length = textMin;
            }
            textMin = length;
        }
        // Text that would begin left of clip is moved to clip, and its left padding falls back to
        // the plain spacing.
        if(textMin < clip){
            textMin = (int)clip;
            beforePadding = spacing;
        }
        // Pixels available for the label after both paddings.
        int maxLabelWidth = textMax - textMin - beforePadding - afterPadding;

        // Despite its name, truncated holds whether the annotation's renderer is visible.
        boolean truncated = layout.annotation.getRenderer().isVisible();

        // Labels are set unless the available width is 1 pixel or less, the mode is
        // ALWAYS_IN_ARROW and the renderer is visible.
        if(maxLabelWidth > 1 || labelPosition != AnnotationTextLocation.ALWAYS_IN_ARROW || !truncated){

            int textBaseline = y;

            String trimmed = label;
            // The label is trimmed to the available width only for visible renderers, when the
            // label mode allows text and the label is not centred one character per residue.
            if(!fit && labelPosition.mayContainText() && truncated){
                trimmed = StringDimensionUtilities.trimToWidth(label, viewer.viewportModel.getFont(), maxLabelWidth, 1, context.awtGraphics);
            }

            String measureText = trimmed;
            // The label stays inside the shape when the mode is ALWAYS_IN_ARROW, or when inside
            // placement is preferred and trimming removed nothing. Otherwise the full label is
            // marked for outside placement.
            boolean alwaysInsideImage = truncated && (labelPosition == AnnotationTextLocation.ALWAYS_IN_ARROW || (labelPosition.isDisplayInsideIfPossible() && measureText.equals(label)));

            
            String displayText = alwaysInsideImage ? measureText : label;
            // setLabels takes a baseline, so the font ascent is added to the shape's y.
            textBaseline += (int)viewer.viewportModel.getAscent(viewer.viewportModel.getFont());
            int width1 = (int)Math.round(StringDimensionUtilities.getTextWidthResult(displayText, viewer.viewportModel.getFont(), context.awtGraphics).width);
            // Centred labels take an even share of the leftover width as left padding.
            if(fit) {
                beforePadding =(textMax - textMin - width1 + 2) / 2;
            }
            // The first argument marks the label for outside placement. layoutRange later collects
            // layouts whose truncated flag is set and groups them.
            layout.setLabels(!alwaysInsideImage, textMin + beforePadding, textBaseline, displayText, trimmed, width1);

        }
    }

    /**
     * Builds " (a; b; ...)" from the cut indices of the interval, each formatted by commaFormat,
     * or " (no cut sites)" when there are none.
     */
    private static String buildCutSiteSuffix(AnnotationRecord2 annotation, SequenceAnnotationInterval interval) {
        String label;
        label = "";
        List<CutPosition> cutPositions = annotation.getCutPositions();
        label += " (";
        Iterator<CutPosition> iterator = cutPositions.iterator();
        if (iterator.hasNext()) {
            label += StringUtilities.commaFormat(cutPositionIndex(interval, iterator.next()));
            while (iterator.hasNext()) {
                label += "; " + StringUtilities.commaFormat(cutPositionIndex(interval, iterator.next()));
            }
        }
        else {
            label += "no cut sites";
        }
        label += ")";
        return label;
    }

    /**
     * For a forward interval the cut index counts from its from end: from 100 and forwardIndex 5
     * give 105. For a reverse interval it counts backwards: from 200 and backwardIndex 5 give 196.
     */
    private static int cutPositionIndex(SequenceAnnotationInterval interval, CutPosition cutPosition) {
        int index;
        if (interval.getFrom() <= interval.getTo()) {
            index = interval.getFrom() + cutPosition.forwardIndex;
        }
        else {
            index = interval.getFrom() - cutPosition.backwardIndex + 1;
        }
        return index;
    }

    /**
     * Builds label parts in order: the name if the type is enabled, the type's niceName if it is
     * locked, then one value per configured qualifier. The parts are joined with "; ", and an
     * empty list gives an empty label.
     */
    private static String buildAnnotationLabel(SequenceViewerController viewer, AnnotationRecord2 annotation, final AnnotationManager.AnnotationTypeState state) {
        List<String> text = new ArrayList<String>();
        if(state.getEnabled()){
            text.add(annotation.getName());
        }
        if(state.getLocked()){
            text.add(state.niceName);
        }

        // For annotations that hold editing history, the "Editing History" qualifier is replaced
        // by the manager's description of the edit.
        for(String qual : state.getQualifierNames()){
            if (annotation.isEditingHistory() && "Editing History".equals(qual)) {
                text.add(viewer.annotationManager.describeEdit(annotation, true));
            }
            else {
                text.add(annotation.getQualifierValue(qual));
            }
        }
        return StringUtilities.join("; ", text);

    }
    /**
     * The three stages of drawAnnotation that layoutRange calls for each pass: inside text, leader
     * lines, outside text.
     */
    enum DrawWhat {TextInsideImage, Lines, TextOutsideImage};
    /**
     * Draws only layouts whose parent flag is set. Grouped outside labels get a leader line and a
     * text with a background, and other layouts get their inside text. The stage chooses which
     * parts are drawn.
     */
    private static void drawAnnotation(AnnotationLayout layout, final RenderContext context, DrawWhat drawWhat) {

        Color color = context.viewer.annotationManager.getColor(layout.annotation.getType());


        AnnotationRecord2 annotation = layout.annotation;
        boolean isSelected = context.viewer.selectionModel.isSelected(annotation);
        boolean isEditing = context.viewer.selectionModel.isEditing() && !isSelected;
        // bigLabelColor is a colour derived from the type colour. It is blended into the
        // background when another annotation is being edited.
        if(layout.parent){
            Color bigLabelColor = ColorGenerator.distinctColor(color);
            if(isEditing){
                bigLabelColor = PaintUtils.blendWithBackground(bigLabelColor);
            }

            // Outside labels have no inside text; their line and text are drawn in the later
            // stages.
            if(layout.truncated){
                if(drawWhat == DrawWhat.TextInsideImage){
                    return;
                }

                Graphics2D g2 = context.awtGraphics;

                g2.setColor(color.darker());
                int middle = layout.truncation.end;

                int start = layout.truncation.start;
                // The leader starts at the shape's frame row, moved 2 pixels up when clipped or
                // down otherwise for shapes that are not always drawn.
                int lineMiddle = layout.style.frame;

                if(!annotation.getRenderer().isAlwaysDrawn()){

                    lineMiddle += layout.clipped ? -2 : 2;
                }

                // The leader's start is converted to screen coordinates. The stored truncation
                // offset and length are used directly as the end point.
                Point line = new Point(layout.truncation.position, lineMiddle);
                Point clippedLine = context.viewer.layoutRenderer.getPointOnScreen(line);  // clip this position
                // A 3-pixel white line is drawn first as a halo, so the thinner coloured line
                // drawn over it stays readable on any background.
                if(drawWhat == DrawWhat.Lines){
                    g2.setStroke(new BasicStroke(3));
                    g2.setColor(Color.WHITE);
                    g2.drawLine(clippedLine.x,  clippedLine.y, layout.truncation.offset, layout.truncation.length);
                    g2.setStroke(new BasicStroke(1));
                }


                Font font = null;
                // Filled or above-sequence shapes get a 2-pixel leader and a bold label.
                boolean v = layout.filled || layout.aboveSequence;

                if(v){
                    g2.setStroke(new BasicStroke(2));
                }

                // The line colour is a darker type colour, blended with the background for
                // visible-label or interactive annotations.
                Color lineColor = color.darker();
                if(layout.labelVisible){
                    lineColor = PaintUtils.blendWithBackground(lineColor);
                }else if(annotation.isInteractive()){
                    lineColor = PaintUtils.blendWithBackground(lineColor);
                }

                if(drawWhat == DrawWhat.Lines){
                    g2.setColor(lineColor);
                    g2.drawLine(clippedLine.x,  clippedLine.y, layout.truncation.offset, layout.truncation.length);
                }else{
                    Color fill = Color.WHITE;
                    SequenceViewerController viewer = context.viewer;
                    // The label background matches what lies behind it. Labels above the view top
                    // get the highlight colour when several sequences are shown and white
                    // otherwise. Labels past the span get white. Labels in between get the residue
                    // colour at the layout start.
                    if (!viewer.layoutRenderer.isAbsolutePositioned()) {
                        int top = viewer.viewportModel.getViewTop();
                        if(middle < top) {
                            if (viewer.getSequenceCount() > 1) {
                                fill = ColorPalette.HIGHLIGHT;
                            }else{
                                fill = Color.WHITE;
                            }
                        }else if(middle > top +  viewer.layoutRenderer.getSpanWidth()){
                            fill = Color.WHITE;
                        }else {
                            fill = context.viewer.sequencePainter.colorRenderer.getResidueColor(context.settings.colorScheme, layout.annotation.getSequenceIndex(),
                                    layout.start, context.settings.highlightStyle);
                        }
                    }else{
                        fill = Color.WHITE;
                    }

                    g2.setColor(fill);
                    String text = layout.getDisplayText();
                    int height = (int)Math.ceil(context.fontHeight);
                    int size = StringDimensionUtilities.textWidth(text, g2.getFont(), g2);
                    // Bold text is wider. The background takes the bold width, and the text is
                    // moved left by half the growth when the leader ends inside the text, or by
                    // the whole growth when it ends to the right. It never moves past the clip's
                    // left edge.
                    if(v){
                        font = g2.getFont();
                        g2.setFont(g2.getFont().deriveFont(Font.BOLD));
                        // widen the background and shift the text for the bold font
                        FontRenderContext frc = g2.getFontRenderContext();
                        double width2 = new TextLayout(text, font, frc).getBounds().getWidth();
                        double width2big = new TextLayout(text, g2.getFont(), frc).getBounds().getWidth();
                        int diff = (int) (width2big - width2);
                        if(layout.truncation.offset >= start && layout.truncation.offset <= start + layout.textOffset){
                            start -= diff / 2;
                        }else if(layout.truncation.offset > start){
                            start -= diff;
                        }
                        if(start < context.clip.getMinX()){
                            start = (int)context.clip.getMinX();
                        }
                        size = (int) width2big;
                    }
                    // The background starts 2 pixels before the text and is one font height tall,
                    // centred on the label's y.
                    g2.fillRect(start - 2, middle - height / 2, size + 2, height);
    
                    g2.setColor(lineColor);
                    g2.drawString(text, start, (int)(middle + StringDimensionUtilities.getFontBaseOffsetFromCentre(g2, g2.getFont())));

                }

                // The stroke and the original font are restored so that later drawing is not left
                // bold or thick.
                g2.setStroke(new BasicStroke(1));

                if(font != null){
                    g2.setFont(font);
                }

            }else{
                // Inside text is drawn only if the label mode allows text, the renderer is visible
                // and the stage is TextInsideImage.
                if(!((AnnotationTextLocation) context.viewer.controls.annotationsGeneral.labelPosition.getValue()).mayContainText()){
                    return;
                }
                if(!annotation.getRenderer().isVisible()){
                    return;
                }

                if(drawWhat != DrawWhat.TextInsideImage){
                    return;
                }
                // The tooltip field holds the text drawn inside the shape. It is drawn only when
                // non-empty, at the left and top stored for the layout.
                String tooltip = layout.tooltip;
                if(tooltip.length() > 0) {

                    int y = layout.textTop;
                    GeneiousGraphics2D g = context.graphics;
                    g.setColor(bigLabelColor);
                    g.drawString(tooltip, layout.textLeft, y);
                }
            }
        }
    }

    /**
     * Returns Color.darker() of the given colour.
     */
    public static Color darken(Color color) {
        return color.darker();
    }

    /**
     * Shared by every layoutLabel call to avoid allocating points. Any caller must read a returned
     * point before the next lookup that writes the same scratch point.
     */
    private static Point2D.Double scratchPointA = new Point2D.Double();
    private static Point2D.Double scratchPointB = new Point2D.Double();


}
