/*
 * Places a text label beside each scatterplot point so that labels overlap neither each other nor
 * other points, using simulated annealing. The first call to getLabelLocation runs placeLabels,
 * which seeds every label north or south of its point and then runs up to four annealing stages
 * with progressively freer candidate positions, stopping at the first stage that reaches zero
 * collisions. Candidate rectangles come from findPlacement, which keeps labels inside a margin of
 * the plot, and moves are judged by the collision counts from collides and collidesWithBounds. All
 * label rectangles live in labelBounds, and all randomness comes from one generator re-seeded on
 * reset, so identical input gives identical layouts.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import com.nordedex.components.ScatterplotPanel.DataPoint;
import com.nordedex.components.ScatterplotPanel.LabelPositioner;
import com.nordedex.utilities.FontUtilities;

import java.awt.FontMetrics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of a label positioning algorithm.
 */
public class SimulatedAnnealingPositioner extends LabelPositioner {
    /**
     * Gap in pixels left between a point's bounds and its label, also added to the extents of the
     * free-placement outline.
     */
    private static final int LABEL_PADDING = 2;
    /**
     * Label rectangle for each point in plot pixel coordinates; the keys are fixed at construction
     * and the values are replaced as moves are accepted.
     */
    private Map<DataPoint, Rectangle2D> labelBounds;
    /**
     * Starting temperature for each annealing stage; with it a move adding two conflicts passes
     * with probability 1/9.
     */
    private double temperature = 1 / Math.log(3);//target acceptance probability of 1/3 when there are modest conflicts
    private static final long SEED = 1;

    /**
     * Every time reset is called, random generator is re-seeded so that the same label positions are produced each time.
     */
    private Random random = new Random(SEED);
    /**
     * Number of random outline positions tried in free placement before the last one is clamped
     * into the plot.
     */
    private static final int MAX_ATTEMPTS = 10;
    /**
     * Minimum distance in pixels between a label and each edge of the plot.
     */
    private static final int MARGIN = 5;

    /**
     * Every point starts with an empty rectangle, which intersects nothing, so no label collisions
     * are counted before placeLabels runs. Collectors.toMap throws IllegalStateException if two
     * points are equal.
     */
    SimulatedAnnealingPositioner(List<DataPoint> allPoints) {
        labelBounds = allPoints.stream().collect(Collectors.toMap(Function.identity(), p -> new Rectangle2D.Double()));
    }

    /**
     * Lays out all labels on the first request, then returns the label's left edge and a y at its
     * vertical centre shifted by FontUtilities.getVerticalCenterOffset for the point's font
     * metrics.
     */
    @Override
    public Point2D getLabelLocation(DataPoint point) {
        if(!positionsComputed) {
            placeLabels();
        }

        Rectangle2D bounds = labelBounds.get(point);
        return new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight() / 2 + FontUtilities.getVerticalCenterOffset(point.getFontMetrics()));
    }

    /**
     * Also restores the generator to its seed so the next layout repeats the same random sequence.
     */
    @Override
    public void reset() {
        super.reset();
        random = new Random(SEED);
    }

    /**
     * Each annealing step picks one label at random, proposes a new rectangle with the current
     * stage's strategy, and accepts or rejects it via acceptMove from the change in that label's
     * conflicts. A stage is skipped once an earlier one leaves zero conflicts.
     */
    private void placeLabels() {
        // Cleared so the stage loop below runs; it then serves as the flag that a conflict-free
        // layout was found.
        positionsComputed = false;
        // Array order fixes the index used both for random picks and for pairwise counting.
        DataPoint[] points = labelBounds.keySet().toArray(new DataPoint[labelBounds.size()]);
        // Initial layout: every label directly above or below its point.
        for (DataPoint point: points) {
            labelBounds.put(point, findPlacement(point, PreferredPositions.NorthSouth));
        }

        Stream.of(PreferredPositions.NorthSouth, PreferredPositions.AnyCardinal, PreferredPositions.AnyHillClimbing, PreferredPositions.Any)
                .forEach(preferredPosition -> {
                    if(positionsComputed) return;

                    // Full pairwise count with j < i, so each unordered pair is tested once;
                    // collides also counts a label lying over the other point.
                    int conflicts = 0;
                    for(int i = 0; i < points.length; i++) {
                        for(int j = 0; j < i; j++) {
                            if(collides(points[i], points[j])) {
                                conflicts++;
                            }
                        }
                    }
                    int iteration = 0;
                    double T = temperature;
                    int numAcceptedMoves = 0;
                    int numConsecutiveRejectedMoves = 0;
                    // A stage ends when conflicts reach zero, after 50 cooling steps, or after 20
                    // moves per label since the last cooling step; with 10 labels that is 200
                    // moves.
                    while(conflicts > 0 && iteration < 50 && numConsecutiveRejectedMoves < 20 * labelBounds.size()) {
                        int i = random.nextInt(labelBounds.size());

                        Rectangle2D newBounds = findPlacement(points[i], preferredPosition);
                        int oldConflictCount = 0;
                        int newConflictCount = 0;
                        for(int j = 0; j < labelBounds.size(); j++) {
                            if(j != i) {
                                oldConflictCount += collides(points[j], points[i]) ? 1 : 0;
                                // The candidate is tested against point j's current label and
                                // point, while the old count uses the label stored for points[i].
                                newConflictCount += collidesWithBounds(points[j], points[i].getShape().getBounds(), newBounds) ? 1 : 0;
                            }
                        }
                        if(acceptMove(newConflictCount - oldConflictCount, T, preferredPosition.equals(PreferredPositions.AnyHillClimbing))) {
                            // Running total updated by swapping this label's old contribution for
                            // its new one instead of recounting all pairs.
                            conflicts = conflicts - oldConflictCount + newConflictCount;
                            labelBounds.put(points[i], newBounds);
                            numAcceptedMoves++;
                        }
                        // Cooling: after 5 accepted moves per label (50 for 10 labels) T drops by
                        // 10%, e.g. from 0.910 to 0.819, and both counters restart.
                        if(numAcceptedMoves >= 5 * labelBounds.size()) {
                            T *= 0.9;
                            iteration++;
                            numAcceptedMoves = 0;
                            numConsecutiveRejectedMoves = 0;
                        }else {
                            // Incremented on every move that does not trigger cooling, whether
                            // accepted or not.
                            numConsecutiveRejectedMoves++;
                        }
                    }

                    if(conflicts <= 0) {
                        positionsComputed = true;
                    }
                });

        // Set unconditionally, so the layout stays fixed after the last stage even if conflicts
        // remain.
        positionsComputed = true;
    }

    /**
     * Metropolis rule: a move lowering conflicts is always taken; in hill-climbing mode any other
     * move is refused; otherwise it passes with probability exp(-delta / T), which is 1 for a
     * delta of 0.
     */
    private boolean acceptMove(double deltaFunction, double temperature, boolean forceHillClimbing) {
        if(deltaFunction < 0) {
            return true;
        }
        if(forceHillClimbing) {
            return false;
        }
        return random.nextDouble() <= Math.exp(-deltaFunction / temperature);
    }

    /**
     * Tests p1 against p2's stored label and p2's point bounds.
     */
    private boolean collides(DataPoint p1, DataPoint p2) {
        Rectangle2D r2 = labelBounds.get(p2);
        return collidesWithBounds(p1, p2.getShape().getBounds(), r2);
    }

    /**
     * Counts a collision if the given label covers p1's point, or if p1's stored label overlaps
     * the given label or p2's point; with no entry for p1 only the first test applies.
     */
    private boolean collidesWithBounds(DataPoint p1, Rectangle2D p2Bounds, Rectangle2D labelBounds) {
        //TODO: use padding to check if label would be too close to the points instead of labels
        if(labelBounds.intersects(p1.getShape().getBounds())) {
            return true;
        }
        Rectangle2D labelBounds1 = this.labelBounds.get(p1);
        if (labelBounds1 == null) {
            return false;
        }
        return labelBounds1.intersects(labelBounds) || labelBounds1.intersects(p2Bounds);
    }
    
    /**
     * Cardinal strategies put the label next to a random side of the point; Any draws positions
     * along an outline around it.
     */
    private Rectangle2D findPlacement(DataPoint p, PreferredPositions preferredPosition) {
        FontMetrics metrics = p.getFontMetrics();
        Rectangle2D pointBounds = p.getShape().getBounds2D();
        double labelWidth = metrics.getStringBounds(p.getLabel(), p.getGraphics()).getWidth();
        int labelHeight = metrics.getHeight();

        Rectangle2D labelBounds = null;
        
        if(!preferredPosition.equals(PreferredPositions.Any)) {
            CardinalDirection direction = preferredPosition.equals(PreferredPositions.NorthSouth) ? CardinalDirection.randomNorthSouth(random) : CardinalDirection.randomDirection(random);
            labelBounds = placeBeside(direction, labelWidth, labelHeight, pointBounds, false);
            if(isWithinBounds(labelBounds)) {
                return labelBounds;
            }
            boolean verticalWithinBounds = isWithinVerticalBounds(labelBounds);
            boolean horizontalWithinBounds = isWithinHorizontalBounds(labelBounds);
            boolean isHorizontal = direction.equals(CardinalDirection.East) || direction.equals(CardinalDirection.West);
            // Overflow along the offset axis, e.g. an East label past the right margin, flips to
            // the opposite side; overflow only on the other axis keeps the side and clamps.
            if(isHorizontal && !horizontalWithinBounds || !isHorizontal && !verticalWithinBounds) {
                return placeBeside(CardinalDirection.opposite(direction), labelWidth, labelHeight, pointBounds, true);
            }
            return placeBeside(direction,labelWidth, labelHeight, pointBounds, true);
        }

        // Label centres are drawn along a box around the point: positive offsets walk the right
        // edge then the south edge, negative ones the top edge then the west edge. Example: label
        // 40x12 and point 6x6 give limits 45 and 17, perimeter 124, offsets in [-62, 62).
        double xOffsetLimit = labelWidth + pointBounds.getWidth() / 2 + LABEL_PADDING;
        double yOffsetLimit = labelHeight + pointBounds.getHeight() / 2 + LABEL_PADDING;
        double perimeter = (xOffsetLimit + yOffsetLimit) * 2;

        for(int attempts = 0; attempts < MAX_ATTEMPTS; attempts++) {
            double randomOffset = (random.nextDouble() - 0.5) * perimeter;
            
            double x;
            double y;
            // With the numbers above, offset 30 exceeds 17, so the centre lands on the south edge
            // at (cx - 9.5, cy + 10.5).
            if(randomOffset > 0) {
                if(randomOffset > yOffsetLimit) {
                    x = pointBounds.getCenterX() - xOffsetLimit / 2 + (randomOffset - yOffsetLimit);
                    y = pointBounds.getCenterY() + yOffsetLimit / 2 + LABEL_PADDING;
                }else {
                    x = pointBounds.getCenterX() + xOffsetLimit / 2 + LABEL_PADDING;
                    y = pointBounds.getCenterY() - yOffsetLimit / 2 + randomOffset;
                }

            }else {
                randomOffset = -randomOffset;
                if(randomOffset > xOffsetLimit) {
                    x = pointBounds.getCenterX() - xOffsetLimit / 2 - LABEL_PADDING;
                    y = pointBounds.getCenterY() - yOffsetLimit / 2 + (randomOffset - xOffsetLimit);
                }else {
                    x = pointBounds.getCenterX() - xOffsetLimit / 2 + randomOffset;
                    y = pointBounds.getCenterY() - yOffsetLimit / 2 - LABEL_PADDING;
                }
            }
            
            labelBounds = createCenteredRect(x, y, labelWidth, labelHeight);
            if(isWithinBounds(labelBounds)) {
                break;
            }
            
            //on the last attempt, force the label within the bounds of the plot
            if(attempts == MAX_ATTEMPTS - 1) {
                labelBounds = placeClamped(x,y, labelWidth, labelHeight);
            }
        }

        return labelBounds;
    }

    /**
     * True only when the rectangle keeps MARGIN pixels from all four plot edges.
     */
    private boolean isWithinBounds(Rectangle2D r) {
        return isWithinHorizontalBounds(r) &&
                isWithinVerticalBounds(r);
    }

    private boolean isWithinVerticalBounds(Rectangle2D r) {
        return r.getY() >= MARGIN && r.getMaxY() <= getPlotHeight() - MARGIN;
    }

    private boolean isWithinHorizontalBounds(Rectangle2D r) {
        return r.getX() >= MARGIN && r.getMaxX() <= getPlotWidth() - MARGIN;
    }

    /**
     * Centres the label on the point's axis, just past its edge by LABEL_PADDING; North means
     * smaller y. With clamp set, the centre is then moved inside the plot.
     */
    private Rectangle2D placeBeside(CardinalDirection dir, double labelWidth, double labelHeight, Rectangle2D pointBounds, boolean clamp) {
        Point2D location;
        if(dir.equals(CardinalDirection.North)) {
            location = new Point2D.Double(pointBounds.getCenterX(), pointBounds.getMinY() - labelHeight / 2 - LABEL_PADDING);
        }else if(dir.equals(CardinalDirection.South)) {
            location = new Point2D.Double(pointBounds.getCenterX(), pointBounds.getMaxY() + labelHeight / 2 + LABEL_PADDING);
        }else if(dir.equals(CardinalDirection.East)) {
            location = new Point2D.Double(pointBounds.getMaxX() + labelWidth / 2 + LABEL_PADDING, pointBounds.getCenterY());
        }else {
            location = new Point2D.Double(pointBounds.getMinX() - labelWidth / 2 - LABEL_PADDING, pointBounds.getCenterY());
        }

        return clamp ? placeClamped(location.getX(), location.getY(), labelWidth, labelHeight) : createCenteredRect(location.getX(), location.getY(), labelWidth, labelHeight);
    }

    /**
     * Clamps a label centre so the whole rectangle stays MARGIN inside the plot. Example: plot
     * width 300 and label width 40 give marginX 25, limiting x to [25, 275]. If the plot is
     * narrower than the label plus margins, the right-edge test runs second and decides.
     */
    private Rectangle2D placeClamped(double x, double y, double labelWidth, double labelHeight) {
        int marginX = (int)(labelWidth / 2 + MARGIN);
        // Height is cast before halving, so integer division applies: height 13 gives 6 + 5 = 11.
        int marginY = (int)labelHeight / 2 + MARGIN;

        if(x < marginX) {
            x = marginX;
        }
        if(x + marginX > getPlotWidth()) {
            x = getPlotWidth() - marginX;
        }
        if(y < marginY) {
            y = marginY;
        }
        if(y + marginY > getPlotHeight()) {
            y = getPlotHeight() - marginY;
        }

        return createCenteredRect(x, y, labelWidth, labelHeight);
    }

    /**
     * Only the top-left corner is rounded to whole pixels; width and height stay fractional.
     */
    private Rectangle2D createCenteredRect(double centerX, double centerY, double width, double height) {
        return new Rectangle2D.Double(Math.round(centerX - width / 2), Math.round(centerY - height / 2), width, height);
    }

    private enum CardinalDirection {
        North, South, East, West;

        /**
         * Cached copy of values(); randomNorthSouth relies on North and South being the first two
         * constants.
         */
        private static final CardinalDirection[] directions = values();

        static CardinalDirection randomDirection(Random r) {return directions[r.nextInt(directions.length)];}
        static CardinalDirection randomNorthSouth(Random r) {return directions[r.nextInt(2)];}

        /**
         * The final case returns East, reached only by West.
         */
        static CardinalDirection opposite(CardinalDirection dir) {
            if(dir.equals(North)) {
                return South;
            }
            if(dir.equals(South)) {
                return North;
            }
            if(dir.equals(East)) {
                return West;
            }
            return East;
        }

        /**
         * Given a CardinalDirection it returns the next in a clockwise rotation of directions 
         */
        static CardinalDirection nextDirection(CardinalDirection dir) {
            if(dir.equals(North)) {
                return East;
            }
            if(dir.equals(East)) {
                return South;
            }
            else if(dir.equals(South)) {
                return West;
            }
            return North;
        }
    }
    
    /**
     * Strategies for findPlacement, in the order placeLabels tries them; AnyHillClimbing uses any
     * cardinal side but makes acceptMove refuse non-improving moves.
     */
    private enum PreferredPositions {
        NorthSouth, AnyCardinal, AnyHillClimbing, Any
    }
}
