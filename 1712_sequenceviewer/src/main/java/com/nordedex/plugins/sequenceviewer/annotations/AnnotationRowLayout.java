/*
 * Lays out annotation labels around a circular sequence view by carving the drawing area into
 * horizontal text rows and assigning each label a pixel position in one row, close to its span.
 * layoutAnnotations caps the annotation count, builds rows above the circle and/or inside it,
 * converts each row's pixel extent into a sequence range, then places items greedily through
 * placeOrTruncate and Row.costToPlace, which can shorten a label to fit. After each placement
 * resolveOverlaps tries pairwise row swaps with items in nearby rows. Each Row's items, intervals
 * and usedWidth must stay consistent with each RowItem's row, shape, cost and position;
 * Row.removeItem and committed costToPlace calls update both sides. Finally every placed item's
 * shape is copied onto its annotation.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationRenderer.RenderContext;
import com.nordedex.plugins.sequenceviewer.rendering.CanvasMetrics;
import com.nordedex.plugins.sequenceviewer.rendering.GraphicsPainter;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import com.nordedex.geneious.common.logging.ActivityLog;

/**
 * Places annotations into rows.
 */
public class AnnotationRowLayout extends AnnotationLayout {


    public static final boolean DEBUG_ENABLED = false;



    /**
     * Working state for one annotation during layout. label and width start from the annotation
     * and can be shortened by placeOrTruncate; row, shape, cost and position are filled in when a
     * Row places the item and cleared again by Row.removeItem.
     */
    private static class RowItem {
        Annotation annotation;
        public Row row;
        Annotation.AnnotationShape shape;
        public double cost;        // Cost for this item in its current row.
        long position;
        public int score;          // An estimate of this item's quality that we sort by
        int truncationLength = 0;  // The number of characters we'd need to truncate off
        int width;
        String label;

        public RowItem(Annotation annotation) {
            this.annotation = annotation;
            this.label = annotation.getLabel();
            this.width = annotation.getLabelWidth();
        }

        /**
         * Snapshot used by costToPlace before displacing items: row, shape, cost and position come
         * from toCopy, but label and width are read again from the annotation, and score and
         * truncationLength keep their defaults.
         */
        public RowItem(RowItem toCopy) {
            this(toCopy.annotation);
            this.row = toCopy.row;
            this.shape = toCopy.shape;
            this.cost = toCopy.cost;
            this.position = toCopy.position;
        }

        /**
         * Width the item occupies in a row, label plus PADDING (16); a 40 px label takes 56 px,
         * and this is the amount added to or removed from Row.usedWidth.
         */
        public int paddedWidth() {
            return width + PADDING;
        }

        /**
         * Converts both span ends to screen x through the painter and passes them in ascending
         * order, so a span whose end maps left of its start still gives a valid range.
         */
        public IntervalSet.Candidate<RowItem> toCandidate(GraphicsPainter painter, long preferredPosition) {
            Annotation.AnnotationSpan span = annotation.getSpan();
            int pos1 = (int)painter.toScreen(new Point(span.start, span.line)).getX();
            int pos2 = (int)painter.toScreen(new Point(span.end, span.line)).getX();

            return new IntervalSet.Candidate<RowItem>(this, paddedWidth(), preferredPosition, preferredPosition,
                    Math.min(pos1, pos2), Math.max(pos1, pos2));
       }
    }

    /**
     * Runs the whole layout for one render: filter, build rows, score, place greedily, swap to
     * reduce cost, then publish shapes. Annotations that end up unplaced get no setShape call.
     */
    @Override
    public void layoutAnnotations(int screenStart, int screenEnd, RenderContext renderContext, List<Annotation> annotations, AllowedAnnotationPositions allowedAnnotationPositions) {

        SequenceViewer2 viewerState = renderContext.viewerState;

        boolean advancedLayout = (Boolean)viewerState.settings.annotationSettings.advancedLayoutOption.getValue();
        // The cap is 50 when both sides are allowed and 30 for one side in advanced mode, 100
        // otherwise; the simple mode keeps the first 100 in list order, the advanced one delegates
        // the choice to limitAnnotations.
        int annotationLimit = allowedAnnotationPositions == AllowedAnnotationPositions.BOTH ? 50 : 30;
        if(!advancedLayout) annotationLimit = 100;
        if (annotations.size() > annotationLimit) {
            if (advancedLayout) {
                annotations = limitAnnotations(annotations, annotationLimit);
            }
            else {
                annotations = annotations.subList(0, annotationLimit);
            }
       }

        List<RowItem> items = new ArrayList<RowItem>();
        for (Annotation annotation : annotations) {
            items.add(new RowItem(annotation));
        }

        double lineHeight = renderContext.lineHeight;
        CanvasMetrics metrics = (CanvasMetrics) viewerState.painter;

        // Above rows are added before below rows, so row indices in beginning follow that order.
        List<Row> rows = new ArrayList<Row>();
        if(allowedAnnotationPositions == AllowedAnnotationPositions.ABOVE || allowedAnnotationPositions == AllowedAnnotationPositions.BOTH) {
            rows.addAll(layoutAboveRows(viewerState, lineHeight, renderContext.bounds, metrics));
        }
        if(allowedAnnotationPositions == AllowedAnnotationPositions.BELOW || allowedAnnotationPositions == AllowedAnnotationPositions.BOTH) {
            rows.addAll(layoutBelowRows(viewerState, lineHeight, renderContext.bounds, metrics, renderContext));
        }
        
        // Must run before screenStart and screenEnd are read below; until then those fields are
        // zero.
        computeRowBounds(rows, metrics);

        renderContext.graphics2D.setColor(Color.GRAY);

        // With no rows nothing can be placed, so no annotation receives a shape.
        if(rows.size() == 0) return;

        // Keys are sequence positions of row ends; if two rows share an end position, the later
        // row overwrites the earlier one's index.
        SortedMap<Integer, Integer> beginning = new TreeMap<Integer, Integer>(); // Maps each row's screen start and end to its index
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            beginning.put(r.screenStart, i);
            beginning.put(r.screenEnd, i);
        }
        // The sequence length is the wrap period for every distance computed below.
        int screenWidth = metrics.getSequenceLength();
        for(RowItem item : items) {
            Annotation annotation = item.annotation;
            Annotation.AnnotationSpan span = annotation.getSpan();
            // For a span from 100 to 300 the midpoint is 200; nearestValue then picks the row
            // whose end is closest to 200 around the circle.
            int mid = (span.start + span.end) / 2;// Reasonably representative of where we are...
            int index = nearestValue(beginning, mid, screenWidth);
            Row row = rows.get(index);
            // Score is the gap in sequence units between the span and that row's range, 0 when
            // they overlap, so higher means the annotation sits farther from any row.
            item.score = rowClearance(span.start, span.end, row.screenStart, row.screenEnd, screenWidth);
        }

        // Orders by score descending, then shorter span, then lower line, then wider label first.
        // The greedy loop below keeps the first item on a score tie, so this order decides ties.
        GeneralUtilities.sort(items, new Comparator() {
            int compareItems(RowItem item1, RowItem item2) {
                Annotation annotation1 = item1.annotation;
                Annotation annotation2 = item2.annotation;

                int result;

                result = item2.score - item1.score;
                if (result != 0) return result;

                result = annotation1.getSpan().getLength() - annotation2.getSpan().getLength();
                if (result != 0) return result;

                result = annotation1.getSpan().line - annotation2.getSpan().line;
                if (result != 0) return result;

                return annotation2.getLabelWidth() - annotation1.getLabelWidth();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareItems((RowItem) o1, (RowItem) o2);
            }
        });
        
        // Farthest a row or label anchor may be from a span and still be used; with a sequence
        // length of 8000 and visible width 800, merge is min(1000, 200) = 200.
        int merge = Math.min(screenWidth / 8, metrics.getVisibleWidth() / 4);

        // Insertion order is kept so each pass scans items in the sorted order above.
        Set<RowItem> notDone = new LinkedHashSet<RowItem>(items);

        // Each pass places exactly one item, so this loop runs once per item and rescans the
        // remaining set every time.
        while (!notDone.isEmpty()) {
            RowItem bestItem = null;
            int bestScore = Integer.MIN_VALUE;
            for (RowItem item : notDone) {
                int score;
                Annotation.AnnotationSpan span = item.annotation.getSpan();
                int mid = (span.start + span.end) / 2;
                int index = nearestValue(beginning, mid, screenWidth);
                Row row = rows.get(index);
                // An item whose nearest row is still empty and wide enough gets its clearance as
                // score; anything else gets 1000, which outranks every empty-row item whose
                // clearance is under 1000.
                if (row.isUnused() && row.canFit(item,false)) {
                    score = rowClearance(span.start, span.end, row.screenStart, row.screenEnd, screenWidth);
                } else {
                    // Items that can't go into their nearest unused row are placed first
                    score = 1000;
                }
                if (score > bestScore) {
                    bestScore = score;
                    bestItem = item;
                }
            }
            // Every score exceeds Integer.MIN_VALUE, so bestItem is always set while notDone is
            // non-empty.
            notDone.remove(bestItem);
            RowItem item = bestItem;
            // A failed placement leaves shape null; the item is then skipped by resolveOverlaps
            // and by the final copy.
            placeOrTruncate(item, beginning, rows, renderContext, merge,false);
            if (item.shape != null) {
                resolveOverlaps(item, beginning, rows, renderContext, merge);
            }
        }
        for (RowItem item : items) {
            if (item.shape != null) {
                item.annotation.setShape(item.shape);
            }
        }
    }

    /**
     * Worklist search: takes an item, tries swapping it with each item in rows reachable from its
     * row, and on the first swap that lowers cost re-queues both items and starts over. At most
     * ten swaps are made per call.
     */
    private void resolveOverlaps(RowItem startItem, SortedMap<Integer, Integer> beginning, List<Row> rows, RenderContext renderContext, int merge) {
        Set<RowItem> testNext = new LinkedHashSet<RowItem>();
        testNext.add(startItem);
        int resolveLimit = 10;
        outerLoop:
        while (!testNext.isEmpty() && resolveLimit > 0) {
            RowItem item = testNext.iterator().next();
            testNext.remove(item);
            Row row = item.row;

            // Reachable rows never include the item's own row, so swaps always move items between
            // different rows.
            for(Row r : row.getReachableRows()) {
                // Iterates a copy because trySwapRows removes items from r.items and re-adds them.
                for (RowItem overlappingItem : new ArrayList<RowItem>(r.items)) {
                    boolean rowsChanged = trySwapRows(item, overlappingItem, beginning, rows, renderContext, merge);
                    if(rowsChanged) {
                        testNext.add(item);
                        testNext.add(overlappingItem);
                        resolveLimit--;
                        continue outerLoop;
                    }                    
                }
            }

        }
        // Reached when the tenth swap happens, even if the worklist would then have emptied.
        if(resolveLimit == 0) {
            ActivityLog.warning("Swapped a lot of stuff around during layout. This should only happen on very crowded displays that probably don't look good anyway");
        }
    }

    /**
     * Swaps two items' rows only when both fit in the other's row and the sum of the new costs is
     * strictly below the current sum; otherwise puts each back into its own row, not necessarily
     * at its old position. Returns true only when a swap was made.
     */
    private boolean trySwapRows(RowItem item1, RowItem item2, SortedMap<Integer, Integer> beginning, List<Row> rows, RenderContext renderContext, int merge) {
        Row row1 = item1.row, row2 = item2.row;

        double totalCost = item1.cost + item2.cost;

        // Take both items out, then price placing each one in the other's row
        row1.removeItem(item1);
        row2.removeItem(item2);


        // Priced with evaluateOnly true and no cutoff, so these calls change no state.
        double cost1 = row2.costToPlace(item1,renderContext,true,Double.MAX_VALUE,beginning,rows,false,merge);
        double cost2 = row1.costToPlace(item2,renderContext,true,Double.MAX_VALUE,beginning,rows,false,merge);

        if(cost1 < Double.MAX_VALUE && cost2 < Double.MAX_VALUE && cost1 + cost2 < totalCost) {
            // Perform this swap
            cost1 = row2.costToPlace(item1,renderContext,false,Double.MAX_VALUE,beginning,rows,false,merge);
            // Placing for real must succeed after the same placement was priced as possible; a
            // failure here means pricing and placing disagree.
            if(cost1 == Double.MAX_VALUE) throw new IllegalStateException("Shouldn't happen 1");
            cost2 = row1.costToPlace(item2,renderContext,false,Double.MAX_VALUE,beginning,rows,false,merge);
            if(cost2 == Double.MAX_VALUE) throw new IllegalStateException("Shouldn't happen 2");
            return true;
        }
        else {
            // Re-add what we removed
            cost1 = row1.costToPlace(item1,renderContext,false,Double.MAX_VALUE,beginning,rows,false,merge);
            if(cost1 == Double.MAX_VALUE) {
                // Passing Integer.MAX_VALUE as merge disables the anchor-distance test at the end
                // of costToPlace, so re-adding to the original row can still succeed when the new
                // anchor lies farther than merge from the span.
                cost1 = row1.costToPlace(item1,renderContext,false,Double.MAX_VALUE,beginning,rows,false,Integer.MAX_VALUE);
                if(cost1 == Double.MAX_VALUE) throw new IllegalStateException("Removed row 1 but failed to re-add it");
            }
            cost2 = row2.costToPlace(item2,renderContext,false,Double.MAX_VALUE,beginning,rows,false,merge);
            if(cost2 == Double.MAX_VALUE) {
                cost2 = row2.costToPlace(item2,renderContext,false,Double.MAX_VALUE,beginning,rows,false,Integer.MAX_VALUE);
                if(cost2 == Double.MAX_VALUE) throw new IllegalStateException("Removed row 2 but failed to re-add it");
            }
            return false;
        }
    }

    /**
     * Prices the item in every row within merge of its span and places it in the cheapest. If no
     * row takes the full label, it probes the widest free gap of each row for a shortened width,
     * truncates the label once and retries. Returns whether the item was placed.
     */
    private static boolean placeOrTruncate(RowItem item, SortedMap<Integer, Integer> beginning, List<Row> rows, RenderContext renderContext, int merge, boolean allowWrapping) {
        int width = renderContext.viewerState.painter.getSequenceLength();
        Annotation annotation = item.annotation;
        double bestScore = Double.MAX_VALUE;
        Row bestRow = null;
        int widthRequiredToFit = 0;
        for (Row r : rows) {
            int d = rowClearance(annotation.getSpan().start, annotation.getSpan().end, r.screenStart, r.screenEnd, width);
            // A row is skipped when its sequence range is more than merge away from the span; for
            // span 100 to 200, row 250 to 400 and merge 200, the clearance 50 passes.
            if (d > merge) continue;
            // The widest gap minus PADDING is the widest label that gap can hold; a 116 px gap
            // allows a 100 px label.
            int widthOfRow = (int)r.intervals.getWidestGap() - PADDING; // widest free space in the row
            int minWidthWorthRendering = 30;

            // Passing the current best as cutoff makes costToPlace return Double.MAX_VALUE for
            // rows that cannot beat it.
            double score = r.costToPlace(item,renderContext,true,bestScore,beginning,rows,allowWrapping,merge);

            if(score < bestScore) {
                bestScore = score;
                bestRow = r;
            }
            else if(score == Double.MAX_VALUE && item.width > widthOfRow && bestRow == null)
            {
                // Too large. Maybe we can truncate it to fit
                if(widthOfRow > widthRequiredToFit && widthOfRow >= minWidthWorthRendering) {
                    // Trial only while no row has accepted the full label: width is set to the
                    // gap, priced, and restored. widthRequiredToFit keeps the largest gap width
                    // that fitted, since only wider gaps than the previous one are tried.
                    int oldWidth = item.width;
                    item.width = widthOfRow;
                    // Does it fit now?
                    score = r.costToPlace(item,renderContext,true,bestScore,beginning,rows,allowWrapping,merge);
                    if(score < Double.MAX_VALUE) {
                        widthRequiredToFit = widthOfRow;
                    }
                    item.width = oldWidth;
                }
            }
        }
        // The truncationLength test stops a second truncation once characters have been cut, so
        // the recursion below shortens a label at most once.
        if (bestRow == null && widthRequiredToFit > 0 && item.truncationLength == 0) {
            final String oldLabel = item.label;
            Font f = renderContext.viewerState.fonts.getFont();
            String newLabel = TextMetrics.truncateToWidth(oldLabel, f, widthRequiredToFit, 1, renderContext.graphics2D);
            int width2 = TextMetrics.getStringWidth(newLabel, f, renderContext.graphics2D);
            if (!newLabel.equals(oldLabel)) {
                // For a 20 character label cut to 10 characters, truncateFrom is 7 and
                // truncationLength is 13; this count is later passed to the shape.
                int truncateFrom = Math.max(0, newLabel.length() - 3);
                item.truncationLength = oldLabel.length() - truncateFrom;
                assert item.truncationLength > 0;
            }

            item.label = newLabel;
            // Uses the smaller of the target width and the measured width of the shortened text.
            item.width = Math.min(widthRequiredToFit, width2);

            // Retries every row with the shortened label and width.
            return placeOrTruncate(item,beginning,rows,renderContext,merge,allowWrapping);
        }
        if(bestRow != null) {

            // Commits in the chosen row; the item must fit since it was just priced there.
            double score = bestRow.costToPlace(item,renderContext,false,Double.MAX_VALUE,beginning,rows,allowWrapping,merge);
            if(score == Double.MAX_VALUE) throw new IllegalStateException();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Finds the map key just below value (headMap excludes value) and the first key at or above it
     * (tailMap includes it), wrapping to the last or first key when a side is empty, and returns
     * the value of the closer one; ties go to the key above. With keys 100 and 900, length 1000
     * and value 980, below is 900 at distance 80, above wraps to 100 at distance 120, so 900 wins.
     * Returns null on an empty map.
     */
    private static <T> T nearestValue(SortedMap<Integer, T> map, int value, int screenWidth) {
        if (map.isEmpty()) return null;
        SortedMap<Integer, T> headMap = map.headMap(value);
        final int below;
        if (!headMap.isEmpty()) {
            below = headMap.lastKey();
        } else {
            below = map.lastKey();
        }
        headMap = map.tailMap(value);
        final int above;
        if (!headMap.isEmpty()) {
            above = headMap.firstKey();
        } else {
            above = map.firstKey();
        }

        if(wrappedDistance(value,below,screenWidth) < wrappedDistance(value,above,screenWidth)) {
            return map.get(below);
        }
        else {
            return map.get(above);
        }
    }

    /**
     * Distance around a circle of length seqLength, wrapping once: positions 950 and 50 with
     * length 1000 give 900, which exceeds 500, so the result is 100.
     */
    private static int wrappedDistance(int pos1, int pos2, int seqLength) {
        int d1 = Math.abs(pos1 - pos2); // no wrap
        if (d1 > seqLength / 2) {
            d1 = Math.abs(d1 - seqLength);  // by wrapping at the seam
        }
        return d1;
    }

    /**
     * Returns 0 when point, shifted by up to three whole sequence lengths either way, falls in
     * [spanMin, spanMax); otherwise the wrapped distance to the nearer span end.
     */
    private static int distanceToSpan(int spanMin, int spanMax, int point, int seqLength) {
        for(int offset = -3; offset <= 3; offset++) {
            if (point + seqLength*offset >= spanMin && point + seqLength*offset < spanMax) return 0;
        }
        return Math.min(wrappedDistance(spanMin, point, seqLength), wrappedDistance(spanMax, point, seqLength));
    }

    /**
     * Gap between a span and a row range, checked with the row range shifted by -3 to +3 sequence
     * lengths; touching ranges count as overlapping and give 0. For span 100 to 200, row 250 to
     * 400 and length 1000, offset 0 gives 50 and the other offsets give more, so the result is 50.
     * Every offset either returns or sets distance, so the result is always finite.
     */
    public static int rowClearance(int spanMin, int spanMax, int start, int end, int seqLength) {
        int distance = Integer.MAX_VALUE;
        for(int offset = -3; offset <= 3; offset++) {
            int start1 = start + seqLength * offset, end1 = end + seqLength * offset;
            if(spanMin < start1) {
                if(spanMax >= start1) return 0; // overlaps
                distance = Math.min(distance, Math.abs(spanMax - start1));
            }
            else {
                if(end1 >= spanMin) return 0; // overlaps
                distance = Math.min(distance, Math.abs(end1 - spanMin));
            }
        }
        return distance;
    }

    /**
     * Stacks rows of the font's line height over the whole bounds, centred vertically. Rows clear
     * of the circle plus 5 px span the full width; rows that cross it are split into a left and
     * right row ending at the circle's half-width at the row edge nearest the centre. Each new row
     * is linked as adjacent to the rows created in the previous step.
     */
    private List<Row> layoutAboveRows(SequenceViewer2 viewerState, double lineHeight, Rectangle bounds, CanvasMetrics metrics) {
        List<Row> rows = new ArrayList<Row>();
        double circleSize = metrics.getRadius() + 5;
        double circleY = metrics.getCenterY();
        long circleX = Math.round(bounds.getCenterX());
        
        long startX = Math.round(bounds.getMinX() + 1);
        long endX = Math.round(bounds.getMaxX() - 1);

        double realLineHeight = viewerState.fonts.getLineHeight();
        int lineCount = (int) (bounds.getHeight() / realLineHeight);
        double remainder = bounds.getHeight() - lineCount * realLineHeight;

        Row leftRow = null, rightRow = null, centralRow = null;

        // The vertical leftover after fitting whole lines is split evenly above and below the
        // stack.
        for(double y = bounds.getMinY() + remainder / 2 + realLineHeight / 2; y <= bounds.getMaxY() - lineHeight/2; y+=realLineHeight) {
            if (y <= circleY - circleSize - lineHeight/2 || y >= circleY + circleSize + lineHeight/2) {
                // A full-width row links to whichever of the previous left, right and full rows
                // exist, then the left and right pointers reset.
                centralRow = createRow(rows, startX,endX,y,lineHeight,leftRow,rightRow,centralRow);
                leftRow = rightRow = null;
            } else {
                double circleYAtEdge;
                if (y < circleY) {
                    // The edge is clamped to the centre so a row that straddles the centre uses
                    // the full radius. With circleSize 105 and the edge 63 px from the centre,
                    // xRadius is sqrt(105² - 63²) = 84.
                    circleYAtEdge = Math.min(y + lineHeight / 2,circleY);
                } else {
                    circleYAtEdge = Math.max(y - lineHeight / 2,circleY);
                }
                long xRadius = Math.round(Math.sqrt(circleSize*circleSize - (circleY-circleYAtEdge)*(circleY-circleYAtEdge)));
                // createRow returns null for pieces 10 px wide or less, which leaves the next step
                // with nothing to link to on that side.
                leftRow = createRow(rows, startX,circleX-xRadius,y,lineHeight,leftRow,centralRow);
                rightRow = createRow(rows, circleX+xRadius,endX,y,lineHeight,rightRow,centralRow);
                centralRow = null;
            }
        }

        for(Row r : rows) {
            assert r.getAdjacentRows().size() <= 3;
        }

        return rows;
    }

    /**
     * Fills the inside of the circle with rows, using a radius reduced by the font height and 2 px
     * so labels stay clear of the circle's own text, with each row's gap 2 px taller than
     * lineHeight. Each row spans the chord at its edge farthest from the centre, clamped to the
     * bounds; rows overlapping the rectangle from shellerView vertically are split into left and
     * right rows around it.
     */
    private List<Row> layoutBelowRows(SequenceViewer2 viewerState, double lineHeight, Rectangle bounds, CanvasMetrics metrics, RenderContext renderContext) {
        Rectangle spaceToLeave = viewerState.centerView.shellerView.getBounds(renderContext.renderOptions);

        List<Row> rows = new ArrayList<Row>();
        double circleSize = metrics.getRadius();
        int textPadding = 2;
        double circleY = metrics.getCenterY();
        long circleX = Math.round(bounds.getCenterX());
        
        long startX = Math.round(bounds.getMinX() + 1);
        long endX = Math.round(bounds.getMaxX() - 1);

        double verticalBoundsPadding = 2;

        // Circle-based layout
        double circleSizeY = circleSize - viewerState.fonts.getFontMetrics().getHeight() - textPadding; // For annotation text
        double topY = Math.max(bounds.getMinY(),circleY - circleSizeY);
        double bottomY = Math.min(bounds.getMaxY(),circleY + circleSizeY);

        double realLineHeight = lineHeight + verticalBoundsPadding;        
        int lineCount = (int) ((bottomY - topY) / realLineHeight);
        double remainder = bottomY - topY - (lineCount) * realLineHeight;

        Row leftRow = null, rightRow = null, centralRow = null;

        for(double y = topY + remainder / 2 + realLineHeight / 2; y <= bottomY - lineHeight/2; y+=realLineHeight) {
            double circleYAtEdge;

            if(y < circleY) {
                // The edge farther from the centre gives the narrower chord, so the whole row
                // height fits inside; the loop limits keep that edge between topY and bottomY, so
                // the square root argument stays non-negative.
                circleYAtEdge = y - lineHeight / 2;
            } else {
                circleYAtEdge = y + lineHeight / 2;
            }
            long xRadius = Math.round(Math.sqrt(circleSizeY * circleSizeY - (circleY-circleYAtEdge)*(circleY-circleYAtEdge)));
            long startX2 = Math.max(startX,circleX-xRadius);
            long endX2 = Math.min(endX,circleX+xRadius);

            boolean intersectsShellerView = false;
            if(spaceToLeave != null) {
                intersectsShellerView = y + lineHeight/2 >= spaceToLeave.getMinY() && y - lineHeight/2 <= spaceToLeave.getMaxY();
                if(intersectsShellerView) {
                    int width = (int)spaceToLeave.getWidth();
                    // A 100 px wide rectangle gives midX 55, leaving the gap from circleX - 55 to
                    // circleX + 55 free.
                    int midX = width / 2 + 5;// For padding
                    leftRow = createRow(rows, startX2,circleX-midX,y,lineHeight,leftRow,centralRow);
                    rightRow = createRow(rows, circleX+midX,endX2,y,lineHeight,rightRow,centralRow);
                    centralRow = null;
                }
            }

            if(!intersectsShellerView) {
                centralRow = createRow(rows, startX2, endX2, y, lineHeight, leftRow, rightRow, centralRow);
                leftRow = rightRow = null;
            }
        }

        for(Row r : rows) {
            assert r.getAdjacentRows().size() <= 3;
        }

        return rows;
    }

    /**
     * Maps each row's left and right pixel ends, at its vertical middle, to sequence positions.
     * When the two differ by more than half the sequence length the row crosses the wrap point, so
     * one end is moved up by a full length: with length 1000, ends 950 and 50 become the range 950
     * to 1050.
     */
    private static void computeRowBounds(List<Row> rows, GraphicsPainter painter) {
        // Re-compute in screen coordinates
        for(Row r : rows) {
            double y = r.top + r.height/2;
            int start = (int)painter.toSequence(new Point((int)r.startX,(int)y)).getX();
            int end = (int)painter.toSequence(new Point((int)r.endX,(int)y)).getX();

            int screenWidth = painter.getSequenceLength();

            if( start - end > screenWidth / 2) {
                // Hacky way to handle fully-wrapped rows
                end += screenWidth;
            }
            if( end - start > screenWidth / 2) {
                // Hacky way to handle fully-wrapped rows
                start += screenWidth;
            }

            r.screenStart = Math.min(start,end);
            r.screenEnd = Math.max(start,end);
        }
    }

    /**
     * Total padding of 16 px: a label's padded width adds all of it, and each row is widened by
     * half of it on both sides.
     */
    private static final int PADDING = 16/2+8; // White space we leave around stuff
    /**
     * Creates a row only when it is wider than 10 px, adds it to rows and links it both ways with
     * every non-null row given; returns null otherwise.
     */
    private static Row createRow(List<Row> rows, long startX, long endX, double y, double lineHeight, Row... otherRows) {
        if (endX - startX > 10) {
            Row row = new Row(startX,endX,y,lineHeight);
            rows.add(row);

            for(Row r : otherRows) {
                if(r != null) {
                    r.addAdjacentRow(row);
                    row.addAdjacentRow(r);
                }
            }
            return row;
        }
        return null;
    }

    /**
     * Euclidean length of (h, v), used for distances between label test points and their anchors.
     */
    private static double hypot(final double h, final double v) {
        return Math.sqrt(h * h + v * v);
    }


    /**
     * One horizontal strip of screen space. startX and endX are pixel ends already widened by
     * PADDING/2, screenStart and screenEnd are its sequence range from computeRowBounds, intervals
     * tracks the pixel spans taken by items, and usedWidth is the sum of their padded widths.
     */
    private static class Row {
        private List<Row> adjacentRows = new ArrayList<Row>();
        /**
         * Built on first use and dropped when this row gains a neighbour.
         */
        private List<Row> reachableRows = null; // A cache
        long startX,endX;
        double top, height;
        int screenStart, screenEnd;
        double usedWidth = 0;
        IntervalSet<RowItem> intervals;
        private List<RowItem> items = new ArrayList<RowItem>();

        private final static int MAX_NEIGHBOURS = 2;

        public List<Row> getAdjacentRows() {
            return adjacentRows;
        }

        /**
         * Neighbours plus the neighbours' neighbours, excluding this row, without duplicates, in
         * first-seen order.
         */
        public List<Row> getReachableRows() {
            if(reachableRows == null) {
                Set<Row> allReachableRows = new LinkedHashSet<Row>();
                for(Row r : adjacentRows) {
                    allReachableRows.add(r);
                    for(Row r2 : r.getAdjacentRows()) {
                        if(r2 != this) {
                            allReachableRows.add(r2);
                        }
                    }
                }
                reachableRows = new ArrayList<Row>(allReachableRows);
            }
            return reachableRows;
        }

        public void addAdjacentRow(Row r) {
            reachableRows = null;
            adjacentRows.add(r);
        }

        private Row(long startX, long endX, double top, double height) {
            this.startX = startX - PADDING/2;
            this.endX = endX + PADDING/2;
            this.top = top;
            this.height = height;
            intervals = new IntervalSet<RowItem>(this.startX,this.endX);
       }

        /**
         * Widths are whole numbers, so usedWidth returns to exactly zero once every item is
         * removed.
         */
        public boolean isUnused() {
            return usedWidth == 0;
        }

        /**
         * Compares the free space reported by the interval set, wrapped or not, with the item's
         * padded width.
         */
        public boolean canFit(RowItem item, boolean allowWrapping) {
            double freeSpace;
            if(allowWrapping) {
                freeSpace = intervals.getWrappedFreeSpace();
            }
            else {
                freeSpace = intervals.getFreeSpace();
            }
            return freeSpace >= item.width + PADDING;
        }

        /**
         * Undoes a placement on both sides: throws if the item is not placed in this row,
         * otherwise frees its interval and width and clears its placement fields.
         */
        public void removeItem(RowItem item) {
            if(item.row != this) {
                throw new IllegalStateException("RowPlaced in=" + item.row);
            }
            if(!items.remove(item)) {
                throw new IllegalStateException("Row did not contain " + item);
            }
            intervals.remove(item);
            usedWidth -= item.paddedWidth();
            item.position = 0;
            item.cost = 0;
            item.shape = null;
            item.row = null;
        }

        /**
         * Prices placing item in this row and returns the cost, or Double.MAX_VALUE when it does
         * not fit, costs more than cutoffCost, or its anchor would lie farther than merge from the
         * span. Cost is the pixel distance from a point on the label to its anchor on the
         * sequence, plus a small term for distance from the label centre. With evaluateOnly false
         * it also places the item, and if the best option displaced others it re-places them
         * through placeOrTruncate.
         */
        public double costToPlace(RowItem item, RenderContext renderContext, boolean evaluateOnly, double cutoffCost, SortedMap<Integer, Integer> beginning, List<Row> rows, boolean allowWrapping, int merge) {
            Annotation annotation = item.annotation;
            final int width = item.paddedWidth();

            if(!canFit(item, allowWrapping)) {
                return Double.MAX_VALUE;
            }

            CanvasMetrics metrics = (CanvasMetrics)renderContext.viewerState.painter;

            int startCol = annotation.getSpan().start;
            int endCol = annotation.getSpan().end;

            long annotationStart = (long)metrics.getSpanStartX(startCol,endCol, annotation.getSpan().line);
            long annotationEnd = (long)metrics.getSpanEndX(startCol, endCol,annotation.getSpan().line);

            Point p1 = metrics.toScreen(new Point(startCol,annotation.getSpan().line));
            Point p2 = metrics.toScreen(new Point(endCol,annotation.getSpan().line));
            long p1x = (long)p1.getX();
            long p2x = (long)p2.getX();

            Set<Long> testPositions = new LinkedHashSet<Long>();
            // Row ends become test positions when the annotation's screen extent reaches past
            // them; span end points count only when they fall inside the row.
            if(annotationEnd >= endX) testPositions.add(endX);
            if(annotationStart <= startX) testPositions.add(startX);
            if(p1x >= startX && p1x <= endX) testPositions.add(p1x);
            if(p2x >= startX && p2x <= endX) testPositions.add(p2x);

            long bestPosition = Long.MAX_VALUE;
            long bestX = Long.MAX_VALUE;
            long bestY = Long.MAX_VALUE;
            long bestTestPosition = Long.MAX_VALUE;
            boolean bestRemovesRows = false;
            double bestImmediateCost = Double.MAX_VALUE;
            double bestCost = Double.MAX_VALUE;
            Set<Long> insertionPositionsToTest = new LinkedHashSet<Long>();
            for(long testPosition : testPositions) {
                // Centre the item on the test position, clamped to the row
                long bestInsertionPositionAttempt = testPosition - width/2;
                if(bestInsertionPositionAttempt < startX) bestInsertionPositionAttempt = startX;
                // With startX 0, endX 500, width 56 and test position 490, the centred start 462
                // would end at 517, so it is pulled back to 445; if the row is narrower than the
                // item the start falls left of startX and the position is dropped.
                if(bestInsertionPositionAttempt + width - 1 > endX) bestInsertionPositionAttempt = endX - width + 1;
                if(bestInsertionPositionAttempt >= startX) {
                    insertionPositionsToTest.add(bestInsertionPositionAttempt);
                }
            }
            boolean foundBest = false;
            List<Long> list = new ArrayList<Long>(insertionPositionsToTest);
            // removedRows and lastPos carry state from the placement query into the displacement
            // step.
            List<RowItem> removedRows = Collections.emptyList();
            long lastPos = Long.MIN_VALUE;
            lookAtAllPositions:
            for(int i = 0; i <= list.size() + (allowWrapping ? 1 : 0); i++) {
                
                boolean failedToAddRemovedRows = false;
                long bestInsertionPosition;
                boolean removeExistingRows = false;
                double cost = 0;
                if(i < list.size()) {
                    bestInsertionPosition = list.get(i);
                }
                else if(i == list.size()) {
                    
                    // This is where the cutoff applies: if nothing scored or the best probe
                    // already exceeds cutoffCost, the row is rejected.
                    if(bestCost == Double.MAX_VALUE || bestCost > cutoffCost) {
                        return Double.MAX_VALUE;
                    }
                    // Resetting bestCost lets the position returned by the dry-run query replace
                    // the earlier probe results whenever that query succeeds.
                    bestCost = Double.MAX_VALUE;

                    final IntervalSet.Candidate<RowItem> candidate = item.toCandidate(metrics, bestPosition);

                    IntervalSet.QueryOptions options = new IntervalSet.QueryOptions().allowShift(true).allowWrap(false).allowSplit(false).dryRun(true).preferNearest(true).clampToBounds(true);
                    // A dry run changes nothing; a result of Long.MAX_VALUE is treated below as no
                    // position.
                    bestInsertionPosition = intervals.place(candidate,options);
                    
                    lastPos = bestPosition;

                    // foundBest records that the query moved away from bestPosition; the
                    // displacement step runs only in that case.
                    if(bestInsertionPosition != bestPosition) {
                        foundBest = true;
                    }
                }
                else {
                    if(!foundBest) {
                        break lookAtAllPositions;
                    }
                    // Try displacing the items that overlap the best position
                    removeExistingRows = true;
                    // Add it to the table, then find what rows were displaced. We want to kick those rows out, and re-place them
                    removedRows = intervals.getOverlapping(lastPos,lastPos+width);
                    // Test the cost if we move intervals
                    if(removedRows.isEmpty()) throw new IllegalStateException("bestInsertionPosition=" + bestPosition + " row=" + intervals);

                    // Remove all of the overlapping items
                    Map<RowItem,RowItem> copies = new LinkedHashMap<RowItem,RowItem>();
                    // Displacement trial: overlapping items are snapshotted and removed, the item
                    // is inserted at lastPos, the removed items are re-placed anywhere and their
                    // new costs summed, then all of it is undone.
                    double removedCost = 0;
                    for(RowItem removedItem : removedRows) {
                        removedCost += removedItem.cost;
                        copies.put(removedItem,new RowItem(removedItem));
                        removeItem(removedItem);
                    }
                    bestInsertionPosition = intervals.insert(item,width,lastPos,lastPos,true,false,false,false,false);
                    double reAddedItemCost = 0;
                    for(RowItem removedItem : removedRows) {
                        if(!AnnotationRowLayout.placeOrTruncate(removedItem, beginning, rows, renderContext, merge,false)) {
                            failedToAddRemovedRows = true;
                            break;
                        }
                        reAddedItemCost += removedItem.cost;
                    }

                    // The item is taken out again before the clean-up, so this trial leaves it
                    // unplaced.
                    intervals.remove(item);

                    // Now remove whatever leaked back in
                    for(RowItem removedItem : removedRows) {
                        if(removedItem.row != null) {
                            removedItem.row.removeItem(removedItem);
                        }
                    }

                    // Put the removed items back where they were
                    for(RowItem removedItem : removedRows) {
                        RowItem copy = copies.get(removedItem);
                        int width1 = copy.paddedWidth();
                        removedItem.row = copy.row;
                        removedItem.shape = copy.shape;
                        removedItem.cost = copy.cost;
                        removedItem.position = copy.position;

                        // Restores each displaced item's row, shape, cost and position from its
                        // snapshot and re-inserts its interval at the old position directly.
                        removedItem.row.usedWidth += width1;
                        removedItem.row.intervals.insert(removedItem,width1,copy.position,copy.position,true,false,false,false,false);   
                    }
                    if(failedToAddRemovedRows) {
                        ActivityLog.warning("failedToAddRemovedRows");
                        break lookAtAllPositions;
                    }
                    else {
                        // The extra cost is how much worse the displaced items fare after moving.
                        cost = reAddedItemCost - removedCost;
                        assert(cost >= 0.0);
                    }
                    
                }

                if(bestInsertionPosition < Long.MAX_VALUE) {
                    Set<Long> widthsToTest = new LinkedHashSet<Long>();
                    // Test points along the label, inset from its padding by 2 px. With insertion
                    // 100 and width 56 they are 106, 150 and 128, plus 111 and 145 and any span
                    // end points between them.
                    long minTestPosition = bestInsertionPosition + PADDING/2 - 2; // The first few pixels don't really count
                    long maxTestPosition = bestInsertionPosition + width - PADDING/2 + 2;

                    // Add a position relative to shape
                    widthsToTest.add(minTestPosition);
                    widthsToTest.add(maxTestPosition);
                    widthsToTest.add((minTestPosition + maxTestPosition)/2);

                    if(minTestPosition < p1x && p1x < maxTestPosition) widthsToTest.add(p1x);
                    if(minTestPosition < p2x && p2x < maxTestPosition) widthsToTest.add(p2x);
                    if(minTestPosition < annotationStart && annotationStart < maxTestPosition) widthsToTest.add(annotationStart);
                    if(minTestPosition < annotationEnd && annotationEnd < maxTestPosition) widthsToTest.add(annotationEnd);

                    if(minTestPosition + 5 < maxTestPosition) {
                        widthsToTest.add(minTestPosition + 5);// To give room for the shape to fit
                        widthsToTest.add(maxTestPosition - 5);// To give room for the shape to fit
                    }

                    for(long testPosition : widthsToTest) {

                        Set<Integer> heightsToTest = new LinkedHashSet<Integer>();
                        heightsToTest.add((int)top);
                        // Only points at least 5 px inside the label edges also try half a line
                        // above and below the row top.
                        if(testPosition >= minTestPosition + 5 && testPosition <= maxTestPosition - 5) {
                            // Away from the edges, also try half a line above and below
                            heightsToTest.add((int)(top + renderContext.lineHeight/2));
                            heightsToTest.add((int)(top - renderContext.lineHeight/2));
                        }

                        for(int testY : heightsToTest) {
                            // Maps the test point to a column, then shifts it by whole sequence
                            // lengths to bring it inside the span when one of the shifts lands
                            // there.
                            int testX = (int)metrics.toSequence(new Point((int)testPosition,testY)).getX();
                            boolean shouldWrap = true;
                            int colWidth = metrics.getSequenceLength();
                            for(int offset = -1; offset <= 1; offset++) {
                                if(startCol <= testX + colWidth*offset && testX + colWidth*offset <= endCol) {
                                    shouldWrap = false;
                                    testX += colWidth*offset;
                                }
                            }

                            if(shouldWrap) {
                                // Not inside the annotation, so attach to its nearest end
                                double dist1 = hypot(p1.getX() - testPosition, p1.getY() - testY);
                                double dist2 = hypot(p2.getX() - testPosition, p2.getY() - testY);
                                // Outside the span the anchor snaps to whichever span end is
                                // nearer on screen.
                                if(dist1 < dist2) testX = startCol;
                                else testX = endCol;
                            }

                            Point p3 = metrics.toScreen(new Point(testX, annotation.getSpan().line));

                            // A test point 40 px from its anchor and 20 px from the label centre
                            // costs 40 + 20/1000 = 40.02.
                            double immediateCost = hypot(p3.getX() - testPosition,p3.getY() - testY)
                                    + Math.abs(testPosition - (bestInsertionPosition + width/2.0)) / 1000;

                            // The strict comparison keeps the first position found on a tie.
                            if (immediateCost + cost < bestCost) {
                                bestImmediateCost = immediateCost;
                                bestCost = immediateCost + cost;
                                bestPosition = bestInsertionPosition;// This is where we will place our shape
                                bestTestPosition = testPosition;
                                bestY = testY;
                                bestX = testX;
                                bestRemovesRows = removeExistingRows;
                            }
                        }
                    }
                }    
            }

            int seqLength = metrics.getSequenceLength();
            int bestCol = (int)renderContext.viewerState.painter.toSequence(new Point((int)bestTestPosition,(int)bestY)).getX();

            // Rejects placements whose chosen label point maps farther than merge from the span;
            // this test is disabled when merge is Integer.MAX_VALUE.
            if(distanceToSpan(annotation.getSpan().start,annotation.getSpan().end,bestCol,seqLength) > merge) {
                return Double.MAX_VALUE; 
            }


            // Pricing stops here before any state changes.
            if (evaluateOnly) {
                return bestCost;
            }

            if (bestCost < Double.MAX_VALUE) {

                List<RowItem> removedRowItems = Collections.emptyList();

                // When the best option displaced items, they are removed first and re-placed after
                // this item; any that cannot be re-placed causes an exception.
                if(bestRemovesRows) {
                    removedRowItems = intervals.getOverlapping(lastPos,lastPos+width);
                    if(removedRowItems.isEmpty()) throw new IllegalStateException("bestInsertionPosition=" + bestPosition + " row=" + intervals);
                    
                    for(RowItem rowItem : removedRowItems) {
                        removeItem(rowItem);
                    }
                }

                IntervalSet.Candidate<RowItem> candidate = item.toCandidate(metrics, bestPosition);

                IntervalSet.QueryOptions options = new IntervalSet.QueryOptions().allowShift(true).allowWrap(false).allowSplit(false).dryRun(false).preferNearest(true).clampToBounds(true);
                // The real placement uses the same options as the dry run, and the shape uses the
                // position it returns.
                long position = intervals.place(candidate,options);

                if(position != Long.MAX_VALUE) {
                    item.row = this;
                    items.add(item);

                    usedWidth += width;
                    // The label's left edge sits PADDING/2 inside its padded interval; the
                    // anchor's test x, y and column and the truncation count come from the chosen
                    // option.
                    item.shape = new Annotation.AnnotationShape((int)position + PADDING / 2, (int)top, (int)bestTestPosition, (int)bestY, (int)bestX, item.truncationLength,false);

                    // Only the distance cost is stored, without any displacement cost, so
                    // trySwapRows compares these values alone.
                    item.cost = bestImmediateCost; // Just the immediate cost
                    item.position = bestPosition;
                }
                
                else {
                    throw new IllegalStateException("We added it when cost testing, but failed to add it for real");
                }


                if(bestRemovesRows) {
                    for(RowItem rowItem : removedRowItems) {
                        if(!AnnotationRowLayout.placeOrTruncate(rowItem, beginning,rows,renderContext,merge,false)) {
                            throw new IllegalStateException();
                        }
                    }
                }
            }


            return bestCost;
        }
    }

}
