/*
 * Lays out annotation labels for a circular sequence view by cutting the screen into horizontal
 * label rows and greedily giving each selected annotation's label the cheapest row within reach.
 * The ABOVE option builds rows outside the circle, the BELOW option builds them inside it, and
 * BOTH builds both sets. Rows are linked to their vertical neighbours, given spans in annotation
 * pixel coordinates, and indexed by edge in a sorted map so nearestValue can find the row nearest
 * an annotation. Each LayoutRow owns a PlacementSolver for horizontal occupancy; placementCost
 * prices and commits placements, placeItem picks a row and may truncate text, and resolveOverlaps
 * with trySwap exchanges labels between nearby rows when that lowers their summed cost. Pixel
 * positions wrap around the circle, so distances are measured modulo the transformer's pixel
 * width.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStyle.AnnotationBounds;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationStyle.LayoutResult;
import com.nordedex.plugins.sequenceviewer.annotations.PlacementSolver.SolverOptions;
import com.nordedex.plugins.sequenceviewer.annotations.PlacementSolver.SolverRequest;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceCanvasAnnotationRenderer.AnnotationRenderContext;
import com.nordedex.plugins.sequenceviewer.rendering.CircularGraphicsTransformer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerGraphicsTransformer;
import com.nordedex.utilities.ColumnAligner;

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

public class SequenceAnnotationRowLayouter extends SequenceViewerAnnotationTextLayouter {
    /**
     * Total horizontal padding added to every label's width when reserving space in a row; half of
     * it, 8, is the offset from the reserved slot's start to the drawn text.
     */
    private static final int labelPadding = 16;

    /**
     * Runs the whole layout: builds items, rows and the edge index, ranks items, places them one
     * at a time, then copies each placed item's LayoutResult onto its annotation. It returns early
     * with no results when no row survives creation, for example when every gap is 10 pixels or
     * narrower.
     */
    @SuppressWarnings("null")
    @Override
    public void layoutAnnotations(int sequenceLength, int sequenceDrawingWidth, AnnotationRenderContext renderContext, List<AnnotationStyle> allAnnotations, AllowedAnnotationPositions allowedPositions) {
        SequenceViewerManager manager = renderContext.manager;

        boolean colorLabel = (Boolean)manager.options.annotationOptions.colorLabelsOption.getValue();
        // At most 50 annotations are kept when rows exist on both sides of the circle and 30
        // otherwise; the colour-labels option is passed on to the selection.
        List<AnnotationStyle> annotations = selectAnnotations(allAnnotations, colorLabel, allowedPositions == AllowedAnnotationPositions.BOTH ? 50 : 30);

        List<AnnotationLayoutItem> items = new ArrayList<AnnotationLayoutItem>();
        for( AnnotationStyle a : annotations ) {
            items.add( new AnnotationLayoutItem(a) );
        }

        List<LayoutRow> rows = new ArrayList<LayoutRow>();
        // Every row is as tall as one label.
        double viewerHeight = renderContext.labelHeight;

        // The cast requires the manager to use the circular transformer; any other transformer
        // fails here with a ClassCastException.
        CircularGraphicsTransformer graphicsTransformer = (CircularGraphicsTransformer)manager.graphicsTransformer;

        // Create the rows
        if(allowedPositions == AllowedAnnotationPositions.ABOVE || allowedPositions == AllowedAnnotationPositions.BOTH) {
            rows.addAll(createRowsAbove(manager, viewerHeight, renderContext.bounds, graphicsTransformer));
        }

        if(allowedPositions == AllowedAnnotationPositions.BELOW|| allowedPositions == AllowedAnnotationPositions.BOTH) {
            rows.addAll(createRowsBelow(manager, viewerHeight, renderContext.bounds, graphicsTransformer, renderContext));
        }

        // Pixel spans must be set before the edge map below is built from them.
        computePixelExtents(rows, graphicsTransformer);

        renderContext.graphics.setColor(Color.GRAY);

        for (LayoutRow row :rows) {
            if(debug) {
                renderContext.graphics.drawLine((int)row.start, (int)row.y, (int)row.end, (int)row.y);
            }
        }

        // With no rows the edge map would be empty, nearestValue would return null and unboxing it
        // to an int would throw, so the layout stops here.
        if (rows.size() == 0) {
            return;
        }

        // Map the pixel edges of each row to the row's index
        SortedMap<Integer, Integer> locations = new TreeMap<Integer, Integer>();
        int numRows = rows.size();
        for(int rowIndex = 0; rowIndex < numRows; rowIndex++) {
            LayoutRow row = rows.get(rowIndex);
            // Both edges of every row are keys, so a lookup finds the row with the closest edge;
            // when two rows share an edge pixel, put keeps only the later index.
            locations.put(row.pixelStart, rowIndex);
            locations.put(row.pixelEnd, rowIndex);
        }

        int pixelWidth = graphicsTransformer.getPixelWidth();

        // Distance from each item to the clear space of its nearest row
        for(AnnotationLayoutItem item : items) {
            AnnotationBounds bounds = item.annotation.getBounds();
            // The annotation's midpoint picks the row; the distance is then measured from the
            // whole annotation span to that row's span and is 0 when they overlap.
            int segmentCenter = (bounds.start + bounds.end) / 2;
            int activeRowIndex = nearestValue(locations, segmentCenter, pixelWidth);
            LayoutRow row = rows.get(activeRowIndex);

            item.distance = distanceToClearSpace(bounds.start, bounds.end, row.pixelStart, row.pixelEnd, pixelWidth);
        }

        // Sort by position, then by distance to clear space
        GeneralUtilities.sort(items, new Comparator<AnnotationLayoutItem>() {
            @Override
            public int compare(AnnotationLayoutItem al1, AnnotationLayoutItem al2) {
                AnnotationStyle a1 = al1.annotation;
                AnnotationStyle a2 = al2.annotation;

                int result = a1.getBounds().start - a2.getBounds().start;   // Sort by start pixel
                if (result != 0) {
                    return result;
                }

                result = al2.distance - al1.distance; // Sort by distance to clear space (furthest at the start)
                if(result != 0) {
                    return result;
                }

                result = a1.getBounds().getWidth() - a2.getBounds().getWidth();    // Sort by width
                if (result != 0) {
                    return result;
                }

                result = a1.getBounds().y - a2.getBounds().y; // Sort by y position
                if (result != 0) {
                    return result;
                }

                return a2.getWidth() - a1.getWidth(); // If they are the same then sort by label width
            }
        });

        // How close is too close for comfort
        int spaceAroundItem = Math.min(pixelWidth / 8, graphicsTransformer.getDisplayWidth() / 4);    // On each side

        // Place the annotations one at a time
        LinkedHashSet<AnnotationLayoutItem> placeSet = new LinkedHashSet<AnnotationLayoutItem>(items);
        while(!placeSet.isEmpty()) {
            AnnotationLayoutItem placeNext = null;
            int bestScore = Integer.MIN_VALUE;
            for(AnnotationLayoutItem candidate : placeSet) {
                AnnotationBounds candidateRange = candidate.annotation.getBounds();
                int segmentCenter = (candidateRange.start + candidateRange.end)/2;
                int activeRowIndex = nearestValue(locations, segmentCenter, pixelWidth);
                LayoutRow row = rows.get(activeRowIndex);
                
                int candidateScore;
                // An item whose nearest row is still empty and has room scores its distance to
                // that row's span; any other item scores a flat 1000, which outranks every
                // free-row item whose distance is under 1000.
                if(row.isUnoccupied() && row.canFit(candidate, false)) {
                    candidateScore = distanceToClearSpace(candidateRange.start, candidateRange.end, row.pixelStart, row.pixelEnd, pixelWidth);
                } else {
                    candidateScore = 1000;
                }

                if(candidateScore > bestScore) {
                    placeNext = candidate;
                    bestScore = candidateScore;
                }
            }

            // bestScore starts at Integer.MIN_VALUE, so a candidate is always chosen while the set
            // is non-empty and the loop makes one pass per item.
            placeSet.remove(placeNext);

            // placeItem leaves position null when no row in reach can take the label, even after
            // truncation; such items are not laid out.
            placeItem(placeNext, locations, rows, renderContext, spaceAroundItem, false);
            // Swaps are tried only for placed items because resolveOverlaps reads the item's row.
            if(placeNext.position != null) {
                resolveOverlaps(placeNext, locations, rows, renderContext, spaceAroundItem);
            }
        }
        

        // Set annotation positions
        for(AnnotationLayoutItem item : items) {
            LayoutResult position = item.position;
            if(position == null) {
                // The item wasn't placed into one of the rows
            } else {
                item.annotation.setLayoutResult(position);    
            }
        }
    }


    /**
     * Mutable per-layout state for one annotation: the row holding it, its LayoutResult, the cost
     * it was placed at, its requested solver position, the distance used by the sort, and its
     * possibly truncated text and width. row, position, layoutCost and insertionPosition are set
     * together on placement and cleared together by removeItem.
     */
    private static class AnnotationLayoutItem {
        AnnotationStyle annotation;
        public LayoutRow row;
        LayoutResult position;
        public double layoutCost;
        long insertionPosition;
        public int distance;
        /**
         * Number of characters cut from the text; it stays 0 until placeItem truncates, and a
         * nonzero value blocks a second truncation.
         */
        int truncation = 0;

        /**
         * Label width in pixels without padding; placeItem lowers it briefly to test whether a
         * truncated label fits.
         */
        int width;

        String text;

        public AnnotationLayoutItem(AnnotationStyle annotation) {
            this.annotation = annotation;
            text = annotation.getText();
            width = annotation.getWidth();
        }

        /**
         * Snapshot used to restore an item's placement: row, position, cost and insertion position
         * come from the source item, while text and width are read again from the annotation
         * rather than copied.
         */
        public AnnotationLayoutItem(AnnotationLayoutItem item) {
            this(item.annotation);
            this.row = item.row;
            this.position = item.position;
            this.layoutCost = item.layoutCost;
            this.insertionPosition = item.insertionPosition;
        }
        
        /**
         * Example: a 60-pixel label reserves 76 pixels.
         */
        public int getPaddedWidth() {
            return width + labelPadding;
        }

        /**
         * Builds a solver request for the padded label that asks for the given position in both
         * position arguments, and also passes the annotation's screen x range, its two ends mapped
         * through the transformer and ordered with min and max because the mapping can reverse
         * them.
         */
        public SolverRequest<AnnotationLayoutItem> createInterval(SequenceViewerGraphicsTransformer transformer, long insertionPosition) {
            AnnotationBounds annotationBounds = annotation.getBounds();

            int start = (int)transformer.transformPoint(new Point(annotationBounds.start, annotationBounds.y)).getX();
            int end = (int)transformer.transformPoint(new Point(annotationBounds.end, annotationBounds.y)).getX();

            return new SolverRequest<AnnotationLayoutItem>(
                    this, getPaddedWidth(), insertionPosition, insertionPosition, Math.min(start, end), Math.max(start, end));
        }
    }

    /**
     * A horizontal strip that can hold labels, with its x range in screen coordinates, its centre
     * y and height, and its span in annotation pixel coordinates. addRow links rows in both
     * directions to the rows of the band directly before them, and these links decide which rows
     * resolveOverlaps tries for swaps.
     */
    private static class LayoutRow {
        private List<LayoutRow> children = new ArrayList<LayoutRow>();
        private List<LayoutRow> neighbours = null;

        public List<LayoutRow> getChildren() {
            return children;
        }

        /**
         * Returns linked rows plus rows linked to those, excluding this row, so rows up to two
         * steps away without duplicates. The list is built once and cached until addChild changes
         * the links.
         */
        public List<LayoutRow> getNeighbours() {
            if(neighbours == null) {
                Set<LayoutRow> neighbours = new LinkedHashSet<LayoutRow>();

                for(LayoutRow child : children) {
                    neighbours.add(child);

                    for(LayoutRow grandChild : child.getChildren()) {
                        if(grandChild != this) {
                            neighbours.add(grandChild);
                        }
                    }
                }

                this.neighbours = new ArrayList<LayoutRow>(neighbours);
            }

            return neighbours;
        }

        public void addChild(LayoutRow child) {
            // A new link can add neighbours, so the cached list is dropped.
            neighbours = null;
            this.children.add(child);
        }

        long start, end;
        double y;
        double height;
        /**
         * Row span in annotation pixel coordinates, set by computePixelExtents; pixelEnd can
         * exceed the pixel width when the row straddles the wrap point.
         */
        int pixelStart;
        int pixelEnd;

        /**
         * Sum of padded widths of the labels placed here; isUnoccupied tests it against 0.
         */
        double occupiedWidth = 0;
        PlacementSolver<AnnotationLayoutItem> intervals;
        private List<AnnotationLayoutItem> items = new ArrayList<AnnotationLayoutItem>();

        private final static int ROW_LIMIT = 2;

        /**
         * Widens the row by 8 pixels on each side, matching the 8 pixels between a reserved slot's
         * start and its text, and creates the solver over that widened range.
         */
        private LayoutRow(long start, long end, double y, double height) {
            this.start = start - 8;
            this.end = end + 8;
            this.y = y;
            this.height = height;

            intervals = new PlacementSolver<AnnotationLayoutItem>(this.start, this.end);
        }

        public boolean isUnoccupied() {
            return occupiedWidth == 0;
        }


        /**
         * Checks capacity only, not position: with addingTooManyRows the solver's total free space
         * is used instead of its free space. The padded width must fit, so a 60-pixel label needs
         * 76 pixels.
         */
        public boolean canFit(AnnotationLayoutItem item, boolean addingTooManyRows) {
            double sizeAvaliable = addingTooManyRows ? intervals.getTotalFreeSpace() : intervals.getFreeSpace();

            return sizeAvaliable >= item.width + labelPadding;
        }

        /**
         * Undoes a placement: the item must be held by this row, otherwise IllegalStateException.
         * Its solver interval and padded width are released and every placement field is reset, so
         * the item can be placed again.
         */
        public void removeItem(AnnotationLayoutItem item) {
            if (item.row != this) {
                throw new IllegalStateException("RowPlaced in="+item.row);
            } 

            if(!items.remove(item)) {
                throw new IllegalStateException("Row did not contain "+item);
            }

            intervals.remove(item);

            occupiedWidth -= item.getPaddedWidth();

            item.insertionPosition = 0;
            item.layoutCost = 0;
            item.position = null;
            item.row = null;
        }

        // Returns the cost of placing the item in this row, or Double.MAX_VALUE if it can't go here.
        // Unless justCost is set, the item is also placed.
        public double placementCost(AnnotationLayoutItem item, AnnotationRenderContext renderContext, boolean justCost, double limit, SortedMap<Integer, Integer> locations, List<LayoutRow> rowsList, boolean addingTooManyRows, int spaceAroundItem) {
            // The search has three stages: each preferred slot taken from the annotation's screen
            // ends is scored; the best slot is sent to the solver as a dry run and scored again at
            // the position the solver would really use; and, only with addingTooManyRows,
            // overlapping labels are moved out and placed elsewhere for a trial to price their
            // removal. limit lets a caller abandon this row once it is already worse than the
            // caller's best row.
            AnnotationStyle annotation = item.annotation;
            int width = item.getPaddedWidth();

            // Stops at once when the row has no room for the padded label anywhere.
            if(!canFit(item, addingTooManyRows)) {
                return Double.MAX_VALUE;
            }

            CircularGraphicsTransformer graphicsTransformer = (CircularGraphicsTransformer)renderContext.manager.graphicsTransformer;
            int b = annotation.getBounds().start;
            int e = annotation.getBounds().end;

            // leftEdge and rightEdge come from the transformer for the annotation's span, while
            // leftPos and rightPos are the screen x of its start and end; both pairs feed
            // candidate slots and anchor points.
            long rightEdge = (long) graphicsTransformer.getRightEdge(b, e, annotation.getBounds().y);
            long leftEdge = (long)graphicsTransformer.getLeftEdge(b, e, annotation.getBounds().y);
            Point revB = graphicsTransformer.transformPoint(new Point(b, annotation.getBounds().y));
            Point revE = graphicsTransformer.transformPoint(new Point(e, annotation.getBounds().y));
            long leftPos = (long)revB.getX();
            long rightPos = (long)revE.getX();

            // Find where to try inserting it
            Set<Long> insertionPositions = new LinkedHashSet<Long>();
            if(leftEdge >= end) {
                insertionPositions.add(end);                
            }
            if(rightEdge <= start) {
                insertionPositions.add(start);
            }
            if(leftPos >= start && leftPos <= end) {
                insertionPositions.add(leftPos);
            }
            if(rightPos >= start && rightPos <= end) {
                insertionPositions.add(rightPos);
            }

            long bestInsertionPosition = Long.MAX_VALUE;
            long bestEndPoint = Long.MAX_VALUE;
            long bestInsertionY = Long.MAX_VALUE;
            long bestXPixel = Long.MAX_VALUE;

            boolean bestRemovesItems = false;
            double bestCost = Double.MAX_VALUE;
            double bestTotalCost = Double.MAX_VALUE;

            Set<Long> positions = new LinkedHashSet<Long>();

            for (long insertionVal : insertionPositions) {
                // Each anchor is moved 15 pixels left, then clamped so the padded slot stays
                // inside the row. Example: row 100 to 300, padded width 60: anchor 110 gives 95
                // then 100; anchor 290 gives 275, whose last pixel 334 passes 300, so 241. A slot
                // wider than the row starts before the row and is dropped.
                long insertion = insertionVal - 15;

                if(insertion < start) {
                    insertion = start;
                }

                if(insertion + width - 1 > end) {
                    insertion = end - width + 1;
                }

                if ((insertion >= start)) {
                    positions.add(insertion);
                }
            }

            List<Long> posArray = new ArrayList<Long>(positions);
            boolean wasTooBig = false;
            long insertedInterval = Long.MIN_VALUE;

            // The index runs past the slot list: one extra pass for the solver check, and a second
            // extra pass for eviction only when addingTooManyRows is set.
            for(int i=0; i<=posArray.size() + (addingTooManyRows ? 1 : 0); i++) {
                boolean removesItems = false;
                double removalCost = 0;
                long newBestPosition;

                if(i < posArray.size()) {
                    newBestPosition = posArray.get(i);                                    
                } else if(i == posArray.size()) {
                    // The preferred slots have all been scored by now; no finite score, or one
                    // above the caller's limit, ends the search.
                    if (bestTotalCost == Double.MAX_VALUE || bestTotalCost > limit) {
                        return Double.MAX_VALUE;
                    }

                    // The cost is reset so only the solver's real position, and later the eviction
                    // option, compete from here on; the earlier scores only chose which slot to
                    // request.
                    bestTotalCost = Double.MAX_VALUE;
                    insertedInterval = bestInsertionPosition;
                    SolverRequest<AnnotationLayoutItem> solverRequest = item.createInterval(graphicsTransformer, bestInsertionPosition);
                    SolverOptions solverOptions = new SolverOptions().setAllowMoving(false).setAllowOverlap(false).setDryRun(true).setClampToBounds(true).setSearchBothWays(true);
                    // A dry run that may not move or overlap other labels; a result different from
                    // the requested slot means that spot is taken, which is what allows the
                    // eviction pass.
                    newBestPosition = intervals.insert(solverRequest, solverOptions);

                    if(newBestPosition != bestInsertionPosition) {
                        wasTooBig = true;
                    }
                } else {
                    // Eviction is priced only when the requested slot was taken.
                    if(!wasTooBig) {
                        break;
                    }

                    // Clear the overlapped items out of the way and try placing them elsewhere
                    List<AnnotationLayoutItem> clear = intervals.getItemsInRange(insertedInterval, insertedInterval + width);
                    if(clear.isEmpty()) {
                        throw new IllegalStateException("bestInsertionPosition="+bestInsertionPosition+" row="+intervals);
                    }

                    double oldCost = 0;
                    double newCost = 0;
                    Map<AnnotationLayoutItem, AnnotationLayoutItem> copies = new LinkedHashMap<AnnotationLayoutItem, AnnotationLayoutItem>();
                    
                    for(AnnotationLayoutItem ci : clear) {
                        oldCost += ci.layoutCost;
                        copies.put(ci, new AnnotationLayoutItem(ci));
                        removeItem(ci);
                    }

                    long insertionFinal = intervals.insertAt(item, width, insertedInterval, insertedInterval, true, false, false, false, false);

                    boolean failedToAddRemovedRows = false;
                    for (AnnotationLayoutItem ci : clear) {
                        if (!placeItem(ci, locations, rowsList, renderContext, spaceAroundItem, false)) {
                            failedToAddRemovedRows = true;
                            break;
                        }
                        newCost += ci.layoutCost;
                    }

                    intervals.remove(item);

                    // Put the removed items back where they were
                    for(AnnotationLayoutItem ci : clear) {
                        // Removed labels that found a new row are taken out of it before they are
                        // restored.
                        if(ci.row != null) {
                            ci.row.removeItem(ci);
                        }
                    }

                    for(AnnotationLayoutItem ci : clear) {
                        AnnotationLayoutItem copy = copies.get(ci);
                        int p = copy.getPaddedWidth();

                        ci.row = copy.row;
                        ci.position = copy.position;
                        ci.layoutCost = copy.layoutCost;
                        ci.insertionPosition = copy.insertionPosition;
                        // insertAt only updates the solver, so occupiedWidth is restored here to
                        // match the amount removeItem subtracted.
                        ci.row.occupiedWidth += p;
                        ci.row.intervals.insertAt(ci, p, copy.insertionPosition, copy.insertionPosition, true, false, false, false, false);
                    }

                    // If any removed label could not be placed again, eviction is ruled out and
                    // the search keeps what it has.
                    if(failedToAddRemovedRows) {    
                        DebugLog.log("failedToAddRemovedRows");
                        break;
                    }
                    removesItems = true;
                    // The extra cost paid by the removed labels is charged to this placement.
                    removalCost = (newCost - oldCost);
                    assert removalCost >= 0;

                    newBestPosition = insertionFinal;
                }

                // Candidate anchor points along the slot: the slot narrowed by 8 pixels on each
                // side and widened again by maxOffset 2, its midpoint, any of the annotation's
                // screen ends or edges strictly inside, and points 5 pixels in from each end.
                // Example: slot 100 with padded width 60 gives 106, 154, midpoint 130, plus 111
                // and 149.
                long maxOffset = 2;
                // Long.MAX_VALUE from the solver means no position, and nothing is scored.
                if (newBestPosition < Long.MAX_VALUE) {
                    //Try a few potential positions
                    Set<Long> potentialXPositions = new LinkedHashSet<Long>();
                    long min = newBestPosition + 8 - maxOffset;
                    long max = newBestPosition + width - 8 + maxOffset;
                    
                    potentialXPositions.add(min);
                    potentialXPositions.add(max);
                    potentialXPositions.add((min + max)/2);

                    if(min < leftPos && leftPos < max) {
                        potentialXPositions.add(leftPos);
                    }
                    if(min < rightPos && rightPos < max) {
                        potentialXPositions.add(rightPos);
                    }
                    if(min < rightEdge && rightEdge < max) {
                        potentialXPositions.add(rightEdge);
                    }
                    if(min < leftEdge && leftEdge < max) {
                        potentialXPositions.add(leftEdge);
                    }

                    if(min + 5 < max) {
                        potentialXPositions.add(min + 5);
                        potentialXPositions.add(max - 5);
                    }

                    for(Long xInsertion : potentialXPositions) {
                        Set<Integer> potentialYPositions = new LinkedHashSet<Integer>();
                        potentialYPositions.add((int)y);
                        if(xInsertion >= min+5 && xInsertion <= max-5) {
                            // Away from the ends of the slot, also try above and below the row's centre
                            potentialYPositions.add((int)(y + renderContext.labelHeight / 2));
                            potentialYPositions.add((int)(y - renderContext.labelHeight / 2));
                        }

                        for(Integer yInsertion : potentialYPositions) {
                            long tx_insertion = xInsertion;
                            // The candidate screen point is mapped back into annotation pixel
                            // coordinates; shifts of one pixel width either way look for a wrapped
                            // copy of that coordinate inside the annotation's span, and the last
                            // match wins.
                            int xPixel = (int)graphicsTransformer.transformIntPoint(new Point((int)(tx_insertion), yInsertion)).getX();
                            boolean isWithinAnnotation = false;

                            int pixelWidth1 = graphicsTransformer.getPixelWidth();
                            for(int d = -1; d <= 1; d++) {
                                if(b <= xPixel + d*pixelWidth1 && xPixel + d*pixelWidth1 <= e) {
                                    isWithinAnnotation = true;
                                    xPixel += d*pixelWidth1;
                                }
                            }

                            if(!isWithinAnnotation) {
                                // Point at whichever end of the annotation is closer
                                double leftDistance = euclideanDistance(revB.getX() - tx_insertion, revB.getY() - yInsertion);
                                double rightDistance = euclideanDistance(revE.getX() - tx_insertion, revE.getY() - yInsertion);

                                if(leftDistance < rightDistance) {
                                    xPixel = b;
                                } else {
                                    xPixel = e;
                                }
                            }

                            // The chosen annotation pixel is mapped to screen, giving the point
                            // the label will point at.
                            Point pixelPoint = graphicsTransformer.transformPoint(new Point(xPixel, annotation.getBounds().y));

                            // Cost is the straight distance from the anchor to that point, plus a
                            // tie-breaker of one thousandth of the anchor's distance from the slot
                            // position less 15. Example: an anchor 3 pixels across and 4 down from
                            // the point and 30 pixels from that position costs 5 + 0.03 = 5.03.
                            double scoretx_insertion = euclideanDistance(pixelPoint.getX() - tx_insertion, pixelPoint.getY() - yInsertion) + Math.abs(tx_insertion - (newBestPosition - 15)) / 1000.0;
                            double newCost = (justCost ? 0 : 0) + scoretx_insertion + removalCost;
                            if (newCost < bestTotalCost) {
                                // bestCost keeps the distance part alone, without any eviction
                                // charge, and becomes the item's layoutCost.
                                bestCost = scoretx_insertion;
                                bestTotalCost = newCost;
                                bestInsertionPosition = newBestPosition;
                                bestEndPoint = tx_insertion;
                                bestInsertionY = yInsertion;
                                bestXPixel = xPixel;
                                bestRemovesItems = removesItems;
                            }
                        }
                    }
                }
            }

            // Reach check: the best anchor, mapped back to annotation pixels, must lie within
            // spaceAroundItem of the annotation's span, counting wrap; callers pass
            // Integer.MAX_VALUE to lift this limit.
            int pixelWidth1 = graphicsTransformer.getPixelWidth();
            int bestPixel = (int)renderContext.manager.graphicsTransformer.transformIntPoint(new Point((int)bestEndPoint, (int)bestInsertionY)).getX();
            if(distanceToCircularSpan(annotation.getBounds().start, annotation.getBounds().end, bestPixel, pixelWidth1) > spaceAroundItem) {
                return Double.MAX_VALUE;
            }

            // With justCost the row is left unchanged and only the price is returned.
            if(justCost) {
                return bestTotalCost;
            } else {
                if(bestTotalCost < Double.MAX_VALUE) {
                    List<AnnotationLayoutItem> clear = Collections.emptyList();
                    // Eviction is repeated for real over the same overlapping range that was
                    // priced.
                    if(bestRemovesItems) {
                        clear = intervals.getItemsInRange(insertedInterval, insertedInterval + width);
                        if(clear.isEmpty()) {
                            throw new IllegalStateException("bestInsertionPosition="+bestInsertionPosition+" row="+intervals);
                        }
                        for(AnnotationLayoutItem ci : clear) {
                            removeItem(ci);
                        }                    
                    }
                    SolverRequest<AnnotationLayoutItem> solverRequest = item.createInterval(graphicsTransformer, bestInsertionPosition);
                    SolverOptions solverOptions = new SolverOptions().setAllowMoving(false).setAllowOverlap(false).setDryRun(false).setClampToBounds(true).setSearchBothWays(true);
                    // The real insert uses the same request and options as the dry run apart from
                    // dryRun, so failing here throws.
                    long insertedIntervalPartTwo = intervals.insert(solverRequest, solverOptions);

                    if(insertedIntervalPartTwo == Long.MAX_VALUE) {
                        throw new IllegalStateException("We added it when cost testing, but failed to add it for real");
                    }

                    // Bookkeeping mirrors removeItem: row, item list, occupied width, position,
                    // cost and insertion position are all set here.
                    item.row = this;
                    items.add(item);
                    occupiedWidth += width;

                    // The text starts half the padding, 8 pixels, into the reserved slot.
                    int renderedTextX = (int)insertedIntervalPartTwo + labelPadding / 2;
                    int renderedTextY = (int)y;

                    item.position = new LayoutResult(renderedTextX, renderedTextY, (int)bestEndPoint, (int)bestInsertionY, (int)bestXPixel, item.truncation, false);
                    item.layoutCost = bestCost;
                    item.insertionPosition = bestInsertionPosition;

                    if(bestRemovesItems) {
                        for(AnnotationLayoutItem ci : clear) {
                           // Removed labels are placed again now; their move was already priced,
                           // so a failure throws.
                           if(!placeItem(ci, locations, rowsList, renderContext, spaceAroundItem, false)) {
                               throw new IllegalStateException();
                           }
                        }
                    }
                }
            }

            return bestTotalCost;
        }
    }

    private static double euclideanDistance(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Starting from the newly placed item, tries to swap each queued item with any label in a
     * nearby row; a successful swap queues both items again so their new rows are checked too.
     * Work stops when the queue is empty or after 10 swaps, which bounds the loop.
     */
    private void resolveOverlaps(AnnotationLayoutItem placeNext, SortedMap<Integer, Integer> locations, List<LayoutRow> rowsList, AnnotationRenderContext renderContext, int spaceAroundItem) {
        Set<AnnotationLayoutItem> toTry = new LinkedHashSet<AnnotationLayoutItem>();
        toTry.add(placeNext);

        int maxIter = 10;

        while(!toTry.isEmpty() && maxIter > 0) {
            // The LinkedHashSet makes the queue first in, first out, and an item already queued is
            // not added twice.
            AnnotationLayoutItem toTest = toTry.iterator().next();
            toTry.remove(toTest);

            LayoutRow row = toTest.row;

            boolean removedItem = false;
            for(LayoutRow neighbour : row.getNeighbours()) {
                // The row's items are copied because a swap changes that list during the loop.
                List<AnnotationLayoutItem> swapPossibilities = new ArrayList<AnnotationLayoutItem>(neighbour.items);

                for(AnnotationLayoutItem swapItem : swapPossibilities) {
                    if(trySwap(toTest, swapItem, locations, rowsList, renderContext, spaceAroundItem)) {
                        // A swap was made
                        toTry.add(toTest);
                        toTry.add(swapItem);
                        removedItem = true;
                        // Only the first successful swap for an item is made before it is taken
                        // from the queue again and reconsidered.
                        maxIter--;
                        break;
                    }
                }

                if(removedItem) {
                    break;
                }
            }
        }

        if(maxIter == 0) {
            DebugLog.log("Swapped a lot of stuff around during layout. This should only happen on very crowded displays that probably don't look good anyway");
        }
    }

    /**
     * Removes both labels, prices each in the other's row, and commits the exchange only if both
     * fit and their summed cost is strictly below the current sum. Otherwise each label is put
     * back in its own row; if the reach check rejects it, the same placement is retried with
     * spaceAroundItem at Integer.MAX_VALUE, and only a second failure throws. Both items must be
     * placed when this is called.
     */
    private boolean trySwap(AnnotationLayoutItem toTest, AnnotationLayoutItem swapItem, SortedMap<Integer, Integer> locations, List<LayoutRow> rowsList, AnnotationRenderContext renderContext, int spaceAroundItem) {
        LayoutRow row1 = toTest.row;
        LayoutRow row2 = swapItem.row;

        double originalLayoutCost = toTest.layoutCost + swapItem.layoutCost;

        row1.removeItem(toTest);
        row2.removeItem(swapItem);

        // Prices are taken with both labels out, so each sees the space the other freed.
        double costRow1 = row2.placementCost(toTest, renderContext, true, Double.MAX_VALUE, locations, rowsList, false, spaceAroundItem);
        double costRow2 = row1.placementCost(swapItem, renderContext, true, Double.MAX_VALUE, locations, rowsList, false, spaceAroundItem);

        if(costRow1 < Double.MAX_VALUE && costRow2 < Double.MAX_VALUE && (costRow1 + costRow2) < originalLayoutCost) {
            // The swap would reduce the overall score

            double newCost = row2.placementCost(toTest, renderContext, false, Double.MAX_VALUE, locations, rowsList, false, spaceAroundItem);
            if(newCost == Double.MAX_VALUE) {
                throw new IllegalStateException("Shouldn't happen 1");
            }

            newCost = row1.placementCost(swapItem, renderContext, false, Double.MAX_VALUE, locations, rowsList, false, spaceAroundItem);
            if(newCost == Double.MAX_VALUE) {
                throw new IllegalStateException("Shouldn't happen 2");
            }
            
            return true;
        }

        // Try to put the rows back how they were originally, and indicate that no swap was made
        double newCost = row1.placementCost(toTest, renderContext, false, Double.MAX_VALUE, locations, rowsList, false, spaceAroundItem);
        if(newCost == Double.MAX_VALUE && row1.placementCost(toTest, renderContext, false, Double.MAX_VALUE, locations, rowsList, false, Integer.MAX_VALUE) == Double.MAX_VALUE) {
            throw new IllegalStateException("Removed row 1 but failed to re-add it");
        }

        newCost = row2.placementCost(swapItem, renderContext, false, Double.MAX_VALUE, locations, rowsList, false, spaceAroundItem);
        if(newCost == Double.MAX_VALUE && row2.placementCost(swapItem, renderContext, false, Double.MAX_VALUE, locations, rowsList, false, Integer.MAX_VALUE) == Double.MAX_VALUE) {
            throw new IllegalStateException("Removed row 2 but failed to re-add it");
        }

        return false;
    }

    // Places the item in the cheapest row close enough to its annotation,
    // truncating its text if it fits in no row as it is
    private static boolean placeItem(AnnotationLayoutItem item, SortedMap<Integer, Integer> locations, List<LayoutRow> rowsList, AnnotationRenderContext renderContext, int spaceAroundItem, boolean addingTooManyRows) {
        // Rows whose span is farther than spaceAroundItem from the annotation are skipped. Each
        // other row is priced as a dry run with the best cost so far as limit, and the cheapest
        // wins; the strict comparison keeps the first row on ties.
        int pixelWidth = renderContext.manager.graphicsTransformer.getPixelWidth();

        AnnotationStyle annotation = item.annotation;
        AnnotationBounds annotationRange = annotation.getBounds();

        // Use the row with the least cost
        double bestCost = Double.MAX_VALUE;
        LayoutRow labelRow = null;
        int labelWidth = 0;

        for (LayoutRow r : rowsList) {
            int vertDist = distanceToClearSpace(annotationRange.start, annotationRange.end, r.pixelStart, r.pixelEnd, pixelWidth);
            if(vertDist <= spaceAroundItem) {
                // The largest free gap minus padding is the widest unpadded label this row can
                // hold, and is the width tried for truncation.
                int width = (int)r.intervals.getLargestFreeSpace() - labelPadding;
                int minTolerable = 30;
                double cost = r.placementCost(item, renderContext, true, bestCost, locations, rowsList, addingTooManyRows, spaceAroundItem);

                if (cost < bestCost) {
                    bestCost = cost;
                    labelRow = r;
                } else if(cost == Double.MAX_VALUE) {
                    // Won't fit, for various possible reasons. Try truncating but don't bother on small widths
                    if(item.width > width && labelRow == null && width > labelWidth && width >= minTolerable) {
                        int origWidth = item.width;
                        item.width = width;

                        cost = r.placementCost(item, renderContext, true, bestCost, locations, rowsList, addingTooManyRows, spaceAroundItem);
                        if(cost < Double.MAX_VALUE) {
                            labelWidth = width;
                        }

                        item.width = origWidth;
                    }
                }
            }
        }

        // Truncation runs once per item: a nonzero truncation count blocks another pass.
        if (labelRow == null && labelWidth > 0 && item.truncation == 0) {
            //Try truncate it if there is no other way

            String oldText = item.text;
            Font font = renderContext.manager.labelRenderer.getFont();

            String newText = ColumnAligner.truncate(oldText, font, labelWidth, 1, renderContext.graphics);
                        
            int newWidth = ColumnAligner.getStringWidth(newText, font, renderContext.graphics);

            if (!newText.equals(oldText)) {
                // truncation counts the old text's characters beyond newText's length minus 3.
                // Example: 20 characters cut to 12 give truncateAt 9 and truncation 11. If the
                // text comes back unchanged the count stays 0.
                int truncateAt = Math.max(0, newText.length() - 3);
                item.truncation = oldText.length() - truncateAt;
                assert item.truncation > 0;
            }

            item.text = newText;
            // The width is capped at the width that was tested to fit.
            item.width = Math.min(labelWidth, newWidth);

            //Try again with the truncated stuff
            return placeItem(item, locations, rowsList, renderContext, spaceAroundItem, addingTooManyRows);
        }

        if (labelRow != null) {
            // Commits in the chosen row; its dry run already succeeded, so failure throws.
            double newCost = labelRow.placementCost(item, renderContext, false, Double.MAX_VALUE, locations, rowsList, addingTooManyRows, spaceAroundItem);
            if(newCost == Double.MAX_VALUE) {
                throw new IllegalStateException();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the value of the key nearest to value, treating keys as positions on a circle of
     * pixelWidth. The lower key is the greatest key strictly below value, wrapping to the last
     * key; the upper is the least key at or above it, wrapping to the first. Ties go to the upper
     * key and an empty map gives null. Example: keys 10, 200, 390, width 400, value 395: 390 is 5
     * away, 10 is 15 away after wrapping, so 390's value is returned.
     */
    private static <T> T nearestValue(SortedMap<Integer, T> locations, int value, int pixelWidth) {
        if (locations.isEmpty()) {
            return null;
        }

        int lowerKey;
        SortedMap<Integer, T> lowerMap = locations.headMap(value);
        if (!lowerMap.isEmpty()) {
            lowerKey = lowerMap.lastKey();
        } else {
            lowerKey = locations.lastKey();
        }

        int upperKey;
        SortedMap<Integer, T> upperMap = locations.tailMap(value);
        if(!upperMap.isEmpty()) {
            upperKey = upperMap.firstKey();
        } else {
            upperKey = locations.firstKey();
        }

        int lowerDistance = wrappedDistance(value, lowerKey, pixelWidth);
        int upperDistance = wrappedDistance(value, upperKey, pixelWidth);

        if(lowerDistance < upperDistance) {
            return locations.get(lowerKey);
        } else {
            return locations.get(upperKey);
        }
    }

    /**
     * Distance between two positions on a circle of pixelWidth, valid when they lie within one
     * width of each other. Example: 10 and 390 with width 400 differ by 380, more than 200, so the
     * result is 20.
     */
    private static int wrappedDistance(int b, int lowerKey, int pixelWidth) {
        int d = Math.abs(b - lowerKey);
        if(d > pixelWidth/2) {
            d = Math.abs(d - pixelWidth);
        }

        return d;
    }

    /**
     * Returns 0 when the point, shifted by up to three pixel widths either way, lies in the
     * half-open span from b to e; otherwise the wrapped distance to the nearer end.
     */
    private static int distanceToCircularSpan(int b, int e, int segmentCenter, int pixelWidth) {        
        for(int d = -3; d <= 3; d++) {
            if(segmentCenter + pixelWidth*d >= b && segmentCenter + pixelWidth*d < e) {
                return 0;
            }
        }

        int value = Math.min(wrappedDistance(b, segmentCenter, pixelWidth), wrappedDistance(e, segmentCenter, pixelWidth));
        return value;
    }
    
    /**
     * Gap between an annotation span and a row span, trying the row shifted by up to three pixel
     * widths either way and keeping the smallest gap; touching or overlapping spans give 0.
     * Example: annotation 50 to 80, row 100 to 200, width 1000: the unshifted gap is 20, the row
     * shifted back one width ends at -800, 850 away, so the result is 20.
     */
    public static int distanceToClearSpace(int startB, int endB, int startRow, int endRow, int pixelWidth) {
        int minDistance = Integer.MAX_VALUE;

        for(int d = -3; d <= 3; d++) {
            int rowStartPos = startRow + pixelWidth*d;
            int rowEndPos = endRow + pixelWidth*d;
            if(startB < rowStartPos) {
                if(endB >= rowStartPos) {
                    return 0;
                }

                minDistance = Math.min(minDistance, Math.abs(endB - rowStartPos));
            } else {
                if(rowEndPos >= startB) {
                    return 0;
                }
                minDistance = Math.min(minDistance, Math.abs(rowEndPos - startB));
            }
        }
        return minDistance;
    }

    /**
     * Builds label rows at line-height spacing over the whole screen height, avoiding a circle of
     * the transformer's radius plus 5, centred at the screen's horizontal centre and the
     * transformer's centre y. Where a band overlaps the circle vertically it becomes a left row
     * and a right row clear of it; elsewhere the row spans the full width.
     */
    private List<LayoutRow> createRowsAbove(SequenceViewerManager manager, double viewerHeight, Rectangle screenBounds, CircularGraphicsTransformer graphicsTransformer) {
        List<LayoutRow> rowsList;
        rowsList = new ArrayList<LayoutRow>();
        
        double radius = graphicsTransformer.getRadius() + 5;
        double cy = graphicsTransformer.getCenterY();
        long cx = Math.round(screenBounds.getCenterX());
        long left = Math.round(screenBounds.getMinX() + 1);
        long right = Math.round(screenBounds.getMaxX() - 1);

        double rowIntervalHeight = manager.labelRenderer.getLineHeight();
        LayoutRow prevRowLeft = null;
        LayoutRow prevRowRight = null;
        LayoutRow prevRowTop = null;
        int numberOfRowsAvailable = (int)(screenBounds.getHeight() / rowIntervalHeight);
        // Height left over after whole rows is split equally above and below, centring the stack
        // of rows.
        double spareHeight = screenBounds.getHeight() - numberOfRowsAvailable * rowIntervalHeight;
        for(double y = screenBounds.getMinY() + spareHeight/2 + rowIntervalHeight/2; y <= screenBounds.getMaxY() - viewerHeight / 2; y += rowIntervalHeight) {
            if(y > cy - radius - viewerHeight / 2 && y < cy + radius + viewerHeight / 2) {
                //Fits inside the circle
                double y2;

                // y2 is the band edge nearer the centre line, clamped to cy, where the circle is
                // widest across this band, so the gap clears the circle over the full band height.
                // Example: radius 100, cy 300, band height 20, y 195: y2 205, offset 95,
                // half-chord sqrt(975), about 31.
                if(y < cy) {
                    y2 = Math.min(y + viewerHeight / 2, cy);
                } else {
                    y2 = Math.max(y - viewerHeight / 2, cy);
                }

                long innerRadius = Math.round(Math.sqrt(radius * radius - (cy - y2) * (cy - y2)));

                // Split rows link to the previous band's row on the same side and to a previous
                // full row; addRow returns null for gaps of 10 pixels or less, which also leaves
                // the next band with nothing to link to on that side.
                LayoutRow newRowLeft = addRow(rowsList, left, cx - innerRadius, y, viewerHeight, prevRowLeft, prevRowTop);
                LayoutRow newRowRight = addRow(rowsList, cx + innerRadius, right, y, viewerHeight, prevRowRight, prevRowTop);

                prevRowLeft = newRowLeft;
                prevRowRight = newRowRight;
                prevRowTop = null;
            } else {
                // A full row links to every row of the previous band.
                LayoutRow newRowTop = addRow(rowsList, left, right, y, viewerHeight, prevRowLeft,  prevRowRight, prevRowTop);

                prevRowLeft = null;
                prevRowRight = null;
                prevRowTop = newRowTop;
            }            
        }

        for(LayoutRow row : rowsList) {
            // Checks that no row gained more than three links.
            assert row.getChildren().size() <= 3;
        }
        return rowsList;
    }

    /**
     * Builds rows inside the circle, within a radius reduced by one label height and a 2-pixel
     * margin, spaced by the row height plus 2 and clipped to the screen. Bands that overlap the
     * corner renderer's bounds vertically are split around the centre so that area stays free.
     */
    private List<LayoutRow> createRowsBelow(SequenceViewerManager manager, double viewerHeight, Rectangle screenBounds, CircularGraphicsTransformer graphicsTransformer, AnnotationRenderContext renderContext) {
        Rectangle cornerRenderedBounds = manager.overlays.cornerRenderer.getRenderedBounds(renderContext.viewState);

        List<LayoutRow> rowsList;
        rowsList = new ArrayList<LayoutRow>();

        double radius = graphicsTransformer.getRadius();
        int margin = 2;
        double cy = graphicsTransformer.getCenterY();
        long cx = Math.round(screenBounds.getCenterX());
        long left = Math.round(screenBounds.getMinX() + 1);
        long right = Math.round(screenBounds.getMaxX() - 1);

        LayoutRow prevRowLeft = null;
        LayoutRow prevRowRight = null;
        LayoutRow prevRowTop = null;

        double spacing = 2;
        double innerRadius = radius - manager.labelRenderer.getLabelSize().getHeight() - margin;
        double topY = Math.max(screenBounds.getMinY(), cy - innerRadius);
        double bottomY = Math.min(screenBounds.getMaxY(), cy + innerRadius);
        double interval = viewerHeight + spacing;
        int numberOfRowsAvailable = (int)((bottomY - topY) / interval);
        double spareHeight = (bottomY - topY) - numberOfRowsAvailable * interval;
        
        for(double y = topY + spareHeight/2 + interval / 2; y <= bottomY - viewerHeight / 2; y += interval) {
            double y2;

            // y2 is the band edge farther from the centre, where the inner circle is narrowest
            // across this band, so the row stays inside over its full height.
            if(y < cy) {
                y2 = y - viewerHeight / 2;
            } else {
                y2 = y + viewerHeight / 2;
            }

            long innerRadius1 = Math.round(Math.sqrt(innerRadius * innerRadius - (cy - y2) * (cy - y2)));

            boolean clashBelow = false;
            if(cornerRenderedBounds != null) {
                if(y + viewerHeight/2 >= cornerRenderedBounds.getMinY() && y - viewerHeight/2 <= cornerRenderedBounds.getMaxY()) {
                    clashBelow = true;
                    // The gap is half the corner bounds' width plus 5 pixels on each side of the
                    // centre.
                    int w = (int)cornerRenderedBounds.getWidth()/2 + 5;

                    long centre = cx;
                    LayoutRow newRowLeft = addRow(rowsList, Math.max(left, centre - innerRadius1), centre - w, y, viewerHeight, prevRowLeft, prevRowTop);
                    LayoutRow newRowRight = addRow(rowsList, centre + w, Math.min(right, centre + innerRadius1), y, viewerHeight, prevRowRight, prevRowTop);

                    prevRowLeft = newRowLeft;
                    prevRowRight = newRowRight;
                    prevRowTop = null;
                }
            }

            if(!clashBelow) {
                LayoutRow newRowTop = addRow(rowsList, Math.max(left, cx - innerRadius1), Math.min(right, cx + innerRadius1), y, viewerHeight, prevRowLeft, prevRowRight, prevRowTop);

                prevRowLeft = null;
                prevRowRight = null;
                prevRowTop = newRowTop;                
            }
        }

        for(LayoutRow row : rowsList) {
            assert row.getChildren().size() <= 3;
        }
        return rowsList;
    }

    /**
     * Maps each row's ends into annotation pixel coordinates at the row's y plus half its height.
     * Those coordinates wrap, so when the ends land more than half a width apart the smaller one
     * moves up by a full width and the span runs the short way round. Example: width 1000, ends
     * 950 and 30: right becomes 1030, giving 950 to 1030.
     */
    private static void computePixelExtents(List<LayoutRow> rowsList, SequenceViewerGraphicsTransformer t) {
        for(LayoutRow row : rowsList) {
            double y = row.y + row.height / 2;
            int left = (int)t.transformIntPoint(new Point((int)row.start, (int)y)).getX();
            int right = (int)t.transformIntPoint(new Point((int)row.end, (int)y)).getX();

            int width = t.getPixelWidth();
            if(left - right > width/2) {
                right += width;
            }
            if(right - left > width/2) {            
                left += width;
            }
            row.pixelStart = Math.min(left, right);
            row.pixelEnd = Math.max(left, right);
        }        
    }

    /**
     * Creates and appends a row only when it is wider than 10 pixels, linking it both ways to each
     * non-null row in connects; otherwise returns null and adds nothing.
     */
    private static LayoutRow addRow(List<LayoutRow> rows, long start, long end, double y, double height,  LayoutRow... connects) {
        if(end - start > 10) {
            LayoutRow row = new LayoutRow(start, end, y, height);
            rows.add(row);

            for(LayoutRow connect : connects) {
                if(connect != null) {
                    connect.addChild(row);
                    row.addChild(connect);
                }
            }

            return row;
        }
        
        return null;
    }

    /**
     * When true, layoutAnnotations draws each row's line in gray.
     */
    public static final boolean debug = false;
}
