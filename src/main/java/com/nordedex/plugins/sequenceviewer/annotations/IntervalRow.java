package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
* A row of intervals with no overlaps.  Used to ensure annotated intervals do not overlap when drawing.
*/
class IntervalRow<T> {

    /**
     * Inclusive bounds of the row. Long.MIN_VALUE and Long.MAX_VALUE mean the row is unbounded on
     * that side.
     */
    private final long minimum, maximum;
    /**
     * Number of unoccupied points between minimum and maximum. Long.MAX_VALUE is a sticky marker
     * for "too large to count", and it is never adjusted once set.
     */
    private long freeCount;

    private TreeMap<Long, Interval2> intervalsByStart = new TreeMap<Long, Interval2>();
    // Translates between an object of type T and its corresponding Interval2.
    private Map<T, Interval2> intervalsByObject = new HashMap<T, Interval2>();

	public IntervalRow() {
        this(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public IntervalRow(long min, long max) {
        minimum = min;
        maximum = max;
        if(min > max) {
            throw new IllegalArgumentException("min=" + min + " max=" + max);
        }
        // The span is counted only when both bounds are within half the long range, so max - min +
        // 1 cannot overflow. For example, min=0 and max=99 gives 100 free points.
        freeCount = (max < Long.MAX_VALUE/2 && min > Long.MIN_VALUE/2) ? max - min + 1 : Long.MAX_VALUE;
    }

    public long getFreeCount() {
        return freeCount;
    }

    public long getRange() {
        // Returns maximum - minimum, which is one less than the number of points; for example,
        // 0..99 gives 99. An open side reports Long.MAX_VALUE.
        return (minimum == Long.MIN_VALUE || maximum == Long.MAX_VALUE) ? Long.MAX_VALUE : (maximum - minimum);
    }

    /**
     * Returns the widest run of free points, including the runs before the first interval and
     * after the last. This relies on intervalsByStart iterating in start order.
     */
    public long getLargestGap() {
        // An unbounded or very wide row reports an unlimited gap rather than walking the
        // intervals.
        if(freeCount == Long.MAX_VALUE) return Long.MAX_VALUE;
        long lastEnd = minimum;
        long gap = 0;
        for(Interval2 i : intervalsByStart.values()) {
            gap = Math.max(gap, i.start - lastEnd);
            // lastEnd is the first free point after the current interval. With 0..9, an interval
            // at [3->5] and maximum 9, the gaps are 3 and 4.
            lastEnd = i.getEnd() + 1;
        }
        return Math.max(gap, maximum - lastEnd + 1);
    }

    /**
     * Adds an interval with no object, so it can never be found by getStart or removed by remove.
     * Returns false and leaves the row unchanged if the interval would overlap one already
     * present.
     */
    public boolean addInterval(long inclusiveMinimum, long inclusiveMaximum) {
        if(inclusiveMaximum < inclusiveMinimum) throw new IllegalArgumentException("inclusiveMinimum=" + inclusiveMinimum + " inclusiveMaximum=" + inclusiveMaximum);
        if(overlaps(inclusiveMinimum, inclusiveMaximum)) {
            return false;
        }
        Interval2 e = new Interval2(inclusiveMinimum, inclusiveMaximum);
        // Bounds are not checked here, so intervals added this way may lie outside
        // minimum..maximum.
        insertInterval(e, true);
        return true;
    }

    /**
     * Throws if the object is not in this row rather than returning a sentinel value.
     */
    public long getStart(T object) {
        Interval2 interval2 = intervalsByObject.get(object);
        if(interval2 == null) {
            throw new IllegalStateException("This IntervalRow does not contain " + object);
        }
        return interval2.start;
    }

    /**
     * Removes the given object from the row and makes its space available for use by other intervals.
     * @param object
     */
    public void remove(T object) {
        Interval2 interval = intervalsByObject.get(object);
        if(interval == null) {
            throw new IllegalStateException("This IntervalRow does not contain " + object);
        }
        // Intervals are keyed by start, and the no-overlap rule keeps each start unique, so
        // removing by start removes exactly this interval.
        intervalsByStart.remove(interval.start);
        intervalsByObject.remove(object);

        // An unlimited free count stays at Long.MAX_VALUE.
        if(freeCount < Long.MAX_VALUE) {
            freeCount += interval.bounds.length;
        }
    }

    /**
     * Returns objects whose intervals touch the half-open range [inclusiveFrom, exclusiveTo). An
     * empty range returns an immutable empty list. Intervals without an object add a null entry.
     */
    public List<T> getObjectsInRange(long inclusiveFrom, long exclusiveTo) {
        if(inclusiveFrom == exclusiveTo) return Collections.emptyList();
        if(exclusiveTo < inclusiveFrom) throw new IllegalArgumentException("inclusiveFrom=" + inclusiveFrom + " exclusiveTo=" + exclusiveTo);
        List<T> list = new ArrayList<T>();

        // Only the last interval starting before inclusiveFrom can reach into the range, because
        // intervals never overlap.
        SortedMap<Long, Interval2> intervalsBefore = intervalsByStart.headMap(inclusiveFrom);
        if(!intervalsBefore.isEmpty()) {
            Interval2 last = intervalsBefore.get(intervalsBefore.lastKey());
            if(last.start + last.bounds.length - 1 >= inclusiveFrom) {
                list.add((T) last.bounds.object);
            }
        }

        for(Interval2 i : intervalsByStart.subMap(inclusiveFrom, exclusiveTo).values()) {
            list.add((T) i.bounds.object);
        }
        return list;
    }

    /**
     * Every interval is stored in intervalsByStart. An interval with a null object is stored only
     * there. When ignoreBounds is false, out-of-range placement is reported only when assertions
     * are enabled.
     */
    private void insertInterval(Interval2 e, boolean ignoreBounds) {
        if(!ignoreBounds && (e.start < minimum || e.getEnd() > maximum)) {
            assert false : "Label interval outside of expected range (add e=" + e + " this=" + toString() + ")";
        }
        // The interval is put into the maps before the overlap checks. If a check throws, the
        // interval stays in the maps and freeCount has not yet been reduced.
        intervalsByStart.put(e.start, e);
        if(e.bounds.object != null) {
            intervalsByObject.put((T) e.bounds.object, e);
        }

        // Checks the neighbours on both sides to keep the no-overlap invariant that all lookups by
        // start depend on.
        Interval2 nextInterval = nextInterval(e);
        if(nextInterval != null && nextInterval.start <= e.getEnd()) {
            throw new IllegalStateException("Overlapping interval " + e + " inserted into " + this);
        }
        Interval2 prevInterval = previousInterval(e);
        if(prevInterval != null && prevInterval.getEnd() >= e.start) {
            throw new IllegalStateException("Overlapping interval " + e + " inserted into " + this);
        }

        if(freeCount < Long.MAX_VALUE) {
            freeCount -= e.bounds.length;
        }
    }

    /**
     * Finds the position ('start') nearest the middle of minimalAcceptableStart and maximalAcceptableStart where an interval would
     * not overlap with any other interval in this row.  If none exists returns Long.MAX_VALUE.
     *
     * If split is true then neighbouring intervals may be moved left and/or right to make room.
     * If push is true then the bounds of the row may be exceeded.
     * @param object the object to insert (must not already be in this row), may be null
     * @param skipInsert if true the interval is not actually added to the row
     *
     * @return the placement position, or the distance from the acceptable range if returnMinimalDistance is true
     */
    public long findPlacement(T object, long length, long minimalAcceptableStart, long maximalAcceptableStart, boolean relocate, boolean push, boolean split, boolean skipInsert, boolean returnMinimalDistance) {
        return findPlacement(new PlacementRequest<T>(object, length, minimalAcceptableStart, maximalAcceptableStart), new PlacementOptions()
            .setAllowRelocation(relocate)
            .setAllowPushing(push)
            .setAllowSplitting(split)
            .setSkipInsert(skipInsert)
            .setReturnPosition(!returnMinimalDistance));
    }
    /**
     * Finds the position ('start') nearest the middle of the request's acceptable start range where the interval would
     * not overlap with any other interval in this row, and inserts it there unless options.skipInsert is set.
     * If none exists returns Long.MAX_VALUE.
     *
     * @return the placement position or the distance from the acceptable range, depending on options.returnPosition
     */
    public long findPlacement(PlacementRequest<T> request, PlacementOptions options) {
        // A placement within the row bounds is tried first. Pushing past the bounds is attempted
        // only when that attempt returns Long.MAX_VALUE.
        if(options.allowPushing) {
            PlacementOptions tempOptions = new PlacementOptions(options);
            tempOptions.setAllowPushing(false);
            long result = findPlacement(request, tempOptions);
            if(result < Long.MAX_VALUE) {
                return result;
            }
        }
        long minimalAcceptableStart = request.minStart;
        long maximalAcceptableStart = request.maxStart;
        long length = request.length;
        T object = request.object;
        if(minimalAcceptableStart > maximalAcceptableStart) throw new IllegalArgumentException("minimalAcceptableStart=" + minimalAcceptableStart + ", maximalAcceptableStart=" + maximalAcceptableStart);
        // An interval longer than a bounded row can never fit without pushing.
        if(!options.allowPushing && maximum < Long.MAX_VALUE && minimum > Long.MIN_VALUE && length > maximum - minimum + 1) {
            return Long.MAX_VALUE;
        }
        // Clamps the acceptable start range so the whole interval lies within minimum..maximum.
        // For example, in 0..99 with length 10, the maximum start becomes 90.
        if(minimalAcceptableStart < minimum) {
            minimalAcceptableStart = minimum;
        }
        if(maximalAcceptableStart < minimum) {
            maximalAcceptableStart = minimum;
        }
        if(maximalAcceptableStart > maximum - length + 1) {
            maximalAcceptableStart = maximum - length + 1;
        }
        if(minimalAcceptableStart > maximum - length + 1) {
            minimalAcceptableStart = maximum - length + 1;
        }
        // make a copy since the algorithm assumes these values don't change.
        request = new PlacementRequest<T>(object, length, minimalAcceptableStart, maximalAcceptableStart, request.minEnd, request.maxEnd);

        // The midpoint of the clamped range is the target. Every candidate is ranked by its
        // distance from this point.
        long preferredPosition = (minimalAcceptableStart + maximalAcceptableStart)/2;

        if(minimalAcceptableStart > maximalAcceptableStart) throw new IllegalStateException("Should not happen " + minimalAcceptableStart + ", " + maximalAcceptableStart);
        if(object != null && intervalsByObject.containsKey(object)) throw new IllegalArgumentException("Object " + object + " is already in this row");
        // The fixed flag is taken from allowRelocation.
        Interval2 newInterval = new Interval2(request, options.allowRelocation);
        long rowMinBeforePushing = Long.MIN_VALUE;
        // rowMinBeforePushing is the last point before the row, so a gap can begin at minimum. It
        // stays Long.MIN_VALUE when pushing is allowed or the row is unbounded.
        if(!options.allowPushing && minimum != Long.MIN_VALUE) {
            rowMinBeforePushing = minimum - 1;
        }

        // Now, we step along the differences (empty spaces) between the intervals trying to find the best fit for a new interval

        boolean incrementAlongFromMinimal = true;
        SortedMap<Long, Interval2> searchMap = intervalsByStart;
        Interval2 nearestHoleBeforePreferredArea = null;
        Interval2 nearestHoleAfterPreferredArea = null;
        // With searchAll set, the search is narrowed to intervals between the last one whose
        // bounds end before request.minEnd and the first one whose bounds start after
        // request.maxEnd.
        if(options.searchAll) {
            List<Interval2> allIntervals = new ArrayList<Interval2>(intervalsByStart.values());
            for(Interval2 i : allIntervals) {
                if(i.bounds.maxEnd < request.minEnd) {
                    nearestHoleBeforePreferredArea = i;
                }
            }
            Collections.reverse(allIntervals);
            for(Interval2 i : allIntervals) {
                if(i.bounds.minEnd > request.maxEnd) {
                    nearestHoleAfterPreferredArea = i;
                }
            }
        }
        if(nearestHoleBeforePreferredArea != null) {
            // From the first interval ending before the min
            rowMinBeforePushing = nearestHoleBeforePreferredArea.getEnd();
            // Now continue starting from the next interval after that one
            SortedMap<Long, Interval2> headMap = searchMap.tailMap(nearestHoleBeforePreferredArea.start + 1);
            searchMap = new TreeMap<Long, Interval2>(headMap);
        }
        if(nearestHoleAfterPreferredArea != null) {
            // continue to the last interval starting before the max
            incrementAlongFromMinimal = false;
            // headMap(start + 1) keeps the bounding interval itself, so the gap before it is still
            // considered.
            SortedMap<Long, Interval2> headMap = searchMap.headMap(nearestHoleAfterPreferredArea.start + 1);
            searchMap = new TreeMap<Long, Interval2>(headMap);
        }

        long bestDistance1 = Long.MAX_VALUE;
        // This is phase one, which looks for a free gap with no movement. start3 begins one point
        // before the acceptable range, so the range check below fails unless a gap was found.
        long start3 = minimalAcceptableStart - 1; // stays outside the acceptable range until a hole is found
        // Allow a 'hole' before the first interval (iteration will start at the end of the first interval there, so make sure we add the space before that)
        long lastIntervalFinish = minimalAcceptableStart - 1;
        if(lastIntervalFinish < rowMinBeforePushing) {
            lastIntervalFinish = rowMinBeforePushing;
        }
        // The scan starts from the end of the last interval that begins before the acceptable
        // range.
        SortedMap<Long, Interval2> intervalsBefore = searchMap.headMap(minimalAcceptableStart);
        if(!intervalsBefore.isEmpty()) {
            lastIntervalFinish = intervalsBefore.get(intervalsBefore.lastKey()).getEnd();
        }
        for(Interval2 ne : searchMap.tailMap(minimalAcceptableStart).values()) {
            // if this is big enough to fit a block in
            if(ne.start - lastIntervalFinish - 1 >= length) {
                long candidatePosition;
                if(lastIntervalFinish >= preferredPosition) {
                    // if the previous interval ends past the preferred position, the nearest start point in this gap is the first point after the previous interval
                    candidatePosition = lastIntervalFinish + 1;
                } else if(ne.start <= preferredPosition + length - 1) {
                    // if an interval starting at the preferred position would overlap the next interval,
                    // the nearest start point in this gap is the one ending just before the next interval
                    candidatePosition = ne.start - length;
                } else {
                    // the gap contains the whole interval when started at the preferred position
                    candidatePosition = preferredPosition;
                }
                long distance = Math.abs(candidatePosition - preferredPosition);
                if(distance < bestDistance1) {
                    bestDistance1 = distance;
                    start3 = candidatePosition;
                }
            }
            if(lastIntervalFinish >= maximalAcceptableStart) {
                // shortcut calculation - we are past the end of the range we are looking for holes in
                break;
            }
            lastIntervalFinish = ne.getEnd();
        }
        // This handles the open space after the last interval. It applies only when the search was
        // not cut off at a bounding interval on the right.
        if(lastIntervalFinish < maximalAcceptableStart && incrementAlongFromMinimal) {
            if(lastIntervalFinish < preferredPosition) {
                start3 = preferredPosition;
            } else {
                long candidatePosition = lastIntervalFinish + 1;
                if(Math.abs(candidatePosition - preferredPosition) < Math.abs(start3 - preferredPosition)) {
                    start3 = candidatePosition;
                }
            }
        }
        // If a gap was found, the interval is placed without moving any neighbour.
        if(start3 >= minimalAcceptableStart && start3 <= maximalAcceptableStart) {
            newInterval.start = start3;
            if(!options.skipInsert) {
                insertInterval(newInterval, options.allowPushing);
            }
            return options.returnPosition ? start3 : 0;
        }

        // If we've survived this far, we cannot insert without something overlapping
        // So, we try to find
        //   a) the way to space those overlapping objects out with minimal movement, which will give the lowest 'distance' from the preferred position
        // we will broadly consider any method requiring the movement of:
        //   a) a separate distance of up to k points with distance d to be acceptable if we already can fulfill the total required movement of k+d

        Interval2 nearestPointBefore = nearestHoleBeforePreferredArea;
        long bestPosition = Long.MAX_VALUE;
        long bestDistance = Long.MAX_VALUE;
        long leftPush = 0;
        long rightPush = 0;
        Interval2 leftClosest = null;
        Interval2 rightClosest = null;
        lastIntervalFinish = rowMinBeforePushing;
        Collection<Interval2> trialPositions = searchMap.values();
        for(Interval2 nextPoint : trialPositions) {
            // This caps how far the right neighbour would ever need to move so the new interval
            // can start no later than maximalAcceptableStart.
            long maxRightPushes = Math.max(0, maximalAcceptableStart + length - 1 - nextPoint.start + 1);
            long maxLeftPushes = nearestPointBefore != null ? Math.max(0, nearestPointBefore.getEnd() - minimalAcceptableStart + 1) : 0;
            long maxRightPush = options.allowSplitting ? getRightPush(nextPoint, 5, options.allowPushing, maxRightPushes) : 0;
            long maxLeftPush = (options.allowSplitting && nearestPointBefore != null) ? getLeftPush(nearestPointBefore, 5, options.allowPushing, maxLeftPushes) : 0;
            long previousRightPush = 0;
            long previousLeftPush = 0;
            boolean foundPlacement = false;
            // The depth (0 to 4) limits how many neighbours in a chain the push calculation may
            // consider. Depth 5 gives the upper bounds used to stop early.
            for(int i = 0; i < (options.allowSplitting ? 5 : 1); i++) {
                long thisRightPush = options.allowSplitting ? getRightPush(nextPoint, i, options.allowPushing, maxRightPushes) : 0;
                long thisLeftPush = (options.allowSplitting && nearestPointBefore != null) ? getLeftPush(nearestPointBefore, i, options.allowPushing, maxLeftPushes) : 0;
                assert thisRightPush >= previousRightPush;
                assert thisLeftPush >= previousLeftPush;

                // The first gap with no left neighbour in an unbounded row counts as infinite, so
                // no push is needed there.
                long totalGap = (lastIntervalFinish == Long.MIN_VALUE) ? Long.MAX_VALUE : nextPoint.start - lastIntervalFinish - 1;
                long requiredMapDisplacement = totalGap == Long.MAX_VALUE ? 0 : Math.max(0, length - totalGap);
                if(totalGap >= length || requiredMapDisplacement <= saturatingAdd(thisRightPush, thisLeftPush)) {
                    // Determine minimal movement required at these points
                    long leftSlackAvailable = 0, rightSlackAvailable = 0;
                    // normally extra slack is used for tie-breaking, but sometimes it makes up the difference
                    if(nearestPointBefore != null && lastIntervalFinish >= maximalAcceptableStart) {
                        leftSlackAvailable = Math.min((lastIntervalFinish - maximalAcceptableStart + 1), thisLeftPush);
                    }
                    if(nextPoint.start <= minimalAcceptableStart + length - 1) {
                        rightSlackAvailable = Math.min((minimalAcceptableStart + length - nextPoint.start), thisRightPush);
                    }

                    if(!foundPlacement) {
                        // translate as per slack calculations from the previous step
                        leftSlackAvailable = Math.max(leftSlackAvailable, previousLeftPush);
                        rightSlackAvailable = Math.max(rightSlackAvailable, previousRightPush);
                    }

                    // Any shortfall is split evenly between the two sides, with the odd point
                    // going right. Overflow on one side is then moved to the other. For example, a
                    // shortfall of 5 with caps of 1 on the left and 10 on the right gives 1 on the
                    // left and 4 on the right.
                    long remainingSpace = requiredMapDisplacement - leftSlackAvailable - rightSlackAvailable;
                    if(remainingSpace > 0) {
                        leftSlackAvailable += remainingSpace/2;
                        rightSlackAvailable += remainingSpace/2 + remainingSpace%2;
                        if(leftSlackAvailable > thisLeftPush) {
                            rightSlackAvailable += leftSlackAvailable - thisLeftPush;
                            leftSlackAvailable = thisLeftPush;
                        }
                        if(rightSlackAvailable > thisRightPush) {
                            leftSlackAvailable += rightSlackAvailable - thisRightPush;
                            rightSlackAvailable = thisRightPush;
                        }
                    }

                    // The number of neighbouring labels being moved can be reduced by 'sharing' the existing spaces between objects
                    // here we try to find the best place to put it by considering the space made available by adjusting that many labels both ways

                    long lastAvailableSpot = lastIntervalFinish - leftSlackAvailable;
                    long nextAvailableSpot = nextPoint.start + rightSlackAvailable;
                    assert leftSlackAvailable <= thisLeftPush;
                    assert rightSlackAvailable <= thisRightPush;
                    if(requiredMapDisplacement > leftSlackAvailable + rightSlackAvailable) {
                        throw new IllegalStateException("leftPush=" + leftSlackAvailable + " rightPush=" + rightSlackAvailable + " required=" + requiredMapDisplacement);
                    }

                    long suggestedPosition;
                    if(nearestPointBefore != null && lastAvailableSpot >= maximalAcceptableStart) {
                        suggestedPosition = lastAvailableSpot + 1;
                    } else if(nextAvailableSpot <= minimalAcceptableStart + length - 1) {
                        suggestedPosition = nextAvailableSpot - length;
                    } else {
                        suggestedPosition = Math.max(lastAvailableSpot + 1, minimalAcceptableStart);
                        if(suggestedPosition + length - 1 >= nextAvailableSpot) {
                            throw new IllegalStateException("Should not happen lastIntervalFinish=" + lastAvailableSpot + " nextIntervalStart=" + nextAvailableSpot + " length=" + length + " bestPositionInThisGap=" + suggestedPosition);
                        }
                    }
                    // how far away we are from the acceptable range

                    long distance = getDistanceToRange(suggestedPosition, minimalAcceptableStart, maximalAcceptableStart, length, options.allowPushing);
                    if(distance < Long.MAX_VALUE) {
                        // now we need to add to that distance the necessary movement of points
                        if (nearestPointBefore != null && leftSlackAvailable > 0) {
                            long leftPushRequest = -leftSlackAvailable;
                            // getSpread is called with justCalculateCost set, so it only prices
                            // the move and does not change any interval.
                            long tooFarLeft = getSpread(nearestPointBefore, leftPushRequest, true, options.allowPushing);
                            distance = saturatingAdd(distance, tooFarLeft);
                        }
                        if(rightSlackAvailable > 0) {
                            long tooFarRight = getSpread(nextPoint, rightSlackAvailable, true, options.allowPushing);
                            distance = saturatingAdd(distance, tooFarRight);
                        }
                    }
                    if(distance < bestDistance) {
                        bestPosition = suggestedPosition;
                        bestDistance = distance;
                        leftPush = leftSlackAvailable;
                        leftClosest = nearestPointBefore;
                        rightPush = rightSlackAvailable;
                        rightClosest = nextPoint;
                    }
                    foundPlacement = true;
                }
                if(thisRightPush >= maxRightPush && thisLeftPush >= maxLeftPush) {
                    break; // previous attempt was the last possible
                }
                previousRightPush = thisRightPush;
                previousLeftPush = thisLeftPush;
            }
            // keep this so we know how much 'slack' is available to the left when we find our suggestedPosition
            lastIntervalFinish = nextPoint.getEnd();
            nearestPointBefore = nextPoint;
        }

        // This tries the space after the last interval, pushing earlier intervals left if needed.
        // The right side is unused here.
        if(incrementAlongFromMinimal) {
            long borderedMaxEnd = Math.max(lastIntervalFinish - maximalAcceptableStart + 1, 0);
            long maxLeftPush = options.allowSplitting && nearestPointBefore != null ? getLeftPush(nearestPointBefore, 5, options.allowPushing, borderedMaxEnd) : 0;
            for(int i = 0; i < (options.allowSplitting ? 5 : 1); i++) {
                long leftLimit = options.allowSplitting && nearestPointBefore != null ? getLeftPush(nearestPointBefore, i, options.allowPushing, borderedMaxEnd) : 0;
                long leftShift = Math.min(borderedMaxEnd, leftLimit);
                long lastPosition = lastIntervalFinish - leftShift + 1;
                long distance = getDistanceToRange(lastPosition, minimalAcceptableStart, maximalAcceptableStart, length, options.allowPushing);
                if(distance < Long.MAX_VALUE && leftShift > 0) {
                    long leftPushRequest = -leftShift;
                    long tooFarLeft = getSpread(nearestPointBefore, leftPushRequest, true, options.allowPushing);
                    distance = saturatingAdd(distance, tooFarLeft);
                }
                if(distance < bestDistance) {
                    bestPosition = lastPosition;
                    bestDistance = distance;
                    leftPush = leftShift;
                    leftClosest = nearestPointBefore;
                    rightPush = 0;
                    rightClosest = null;
                }
                if(leftLimit >= maxLeftPush) {
                    break; // previous attempt was the last possible
                }
            }
        }

        // No candidate was found. The result is Long.MAX_VALUE, since bestPosition is also still
        // Long.MAX_VALUE.
        if(bestDistance == Long.MAX_VALUE) {
            return options.returnPosition ? bestPosition : bestDistance;
        }
        // Without relocation, a placement that is cost-free but outside the range is rejected.
        if(bestDistance > 0 && !options.allowRelocation) {
            return Long.MAX_VALUE;
        }

        if(!options.skipInsert) {
            // Move the previous, or following end-points in each direction to make space for the new point
            if(rightPush > 0) {
                getSpreadRight(rightClosest, rightPush, options.allowPushing);
            }
            if(leftPush > 0) {
                getSpreadLeft(leftClosest, leftPush, options.allowPushing);
            }
            newInterval.start = bestPosition;
            insertInterval(newInterval, options.allowPushing);
        }
        return options.returnPosition ? bestPosition : bestDistance;
    }

    private Interval2 nextInterval(Interval2 e) {
        SortedMap<Long, Interval2> nextIntervals = intervalsByStart.tailMap(e.start + 1);
        return nextIntervals.isEmpty() ? null : nextIntervals.get(nextIntervals.firstKey());
    }

    private Interval2 previousInterval(Interval2 e) {
        SortedMap<Long, Interval2> e1 = intervalsByStart.headMap(e.start);
        return e1.isEmpty() ? null : e1.get(e1.lastKey());
    }

    private long getRightPush(Interval2 nextPoint, int depth, boolean force, long maxRequiredDisplacement) {
        return getPushDistance(nextPoint, true, depth, force, maxRequiredDisplacement);
    }

    private long getLeftPush(Interval2 nearestPointBefore, int depth, boolean force, long maxRequiredDisplacement) {
        return getPushDistance(nearestPointBefore, false, depth, force, maxRequiredDisplacement);
    }

    private long getSlack(Interval2 point, boolean forward) {
        if(forward) {
            if(point.start < point.bounds.maxStart) {
                return point.bounds.maxStart - point.start;
            }  else {
                return 0;
            }
        } else {
            if(point.start > point.bounds.minStart) {
                return point.start - point.bounds.minStart;
            }  else {
                return 0;
            }
        }
    }

    /**
     * Returns how far intervalToPush can move in the given direction. This counts the free space
     * beside it plus what its neighbours can give, limited by its own slack, to a chain depth of
     * depth. The recursion stops once the required distance is used up.
     */
    private long getPushDistance(Interval2 intervalToPush, boolean forward, int depth, boolean force, long previousRequiredDistance) {
        if(previousRequiredDistance <= 0) return 0;
        if(intervalToPush == null) {
            throw new NullPointerException("intervalToPush must not be null");
        }
        long spaceRight;
        Interval2 intervalOnRight = forward ? nextInterval(intervalToPush) : previousInterval(intervalToPush);
        if(intervalOnRight == null) {
            // The last interval in the direction of travel has unlimited room when forced or when
            // the row is unbounded.
            if(force || minimum == Long.MIN_VALUE || maximum == Long.MAX_VALUE) {
                spaceRight = Long.MAX_VALUE;
            } else {
                spaceRight = forward ? (maximum - intervalToPush.getEnd()) : (intervalToPush.start - minimum);
                if(spaceRight < 0) {
                    throw new IllegalStateException("gapBetweenThisAndNextInterval=" + spaceRight + " intervalToPush=" + intervalToPush + " this=" + this.toString());
                }
            }
        } else {
            spaceRight = intervalToPush.gapTo(intervalOnRight);
        }
        // If the space is unlimited, nothing further is required
        long currentRequiredDistance = spaceRight == Long.MAX_VALUE ? Long.MAX_VALUE : (previousRequiredDistance - spaceRight);

        long slack = getSlack(intervalToPush, forward);

        if(depth == 0) {
            if(slack <= spaceRight) {
                // there's enough room between this label and the next for all of its slack
                // so no further checking is necessary
                return slack;
            }
            // otherwise the next interval has to move too, limited by this interval's slack
            return Math.min(slack, saturatingAdd(getPushDistance(intervalOnRight, forward, 0, force, currentRequiredDistance), spaceRight));
        }
        assert depth >= 1;

        if(intervalOnRight == null) {
            // there is nothing further to push, so the push distance is limited only by the vacant space
            return spaceRight;
        }

        // distance if used by this interval and the ones to the right at one more depth if needs be
        long distanceIfForcedToMaxRight = saturatingAdd(getPushDistance(intervalOnRight, forward, depth - 1, false, currentRequiredDistance), spaceRight);
        long requiredDistance;
        if(slack <= spaceRight) {
            // we had enough empty space to move only this level
            requiredDistance = distanceIfForcedToMaxRight;
        } else {
            // either :
            //  moving to the maximum distance for this level, and not for others to the right
            //  OR allowing the further movement of later points
            requiredDistance = Math.max(distanceIfForcedToMaxRight,
                    Math.min(slack, saturatingAdd(getPushDistance(intervalOnRight, forward, depth, false, currentRequiredDistance), spaceRight))
            );
        }

        // A fixed interval's result is not capped by its own slack.
        if(intervalToPush.fixed) {
            return requiredDistance;
        }

        return (slack < requiredDistance) ? slack : requiredDistance;
    }

    /**
     * Adds two longs, clamping to Long.MAX_VALUE or Long.MIN_VALUE on overflow. Many distances
     * here use Long.MAX_VALUE to mean infinite, and this keeps them from wrapping.
     */
    static long saturatingAdd(long x, long y) {
        long result = x + y;
        if ((x > 0 && y > 0) && (result < x || result < y)) {
            result = Long.MAX_VALUE;
        }
        if ((x < 0 && y < 0) && (result > x || result > y)) {
            result = Long.MIN_VALUE;
        }
        return result;
    }

    /**
     * Moves the given interval, and any intervals in its way, to the right by the given distance.
     * @param leftObject the interval to move
     */
    private long getSpreadRight(Interval2 leftObject, long rightPush, boolean force) {
        if(rightPush < 0) {
            throw new IllegalArgumentException("Distance is " + rightPush);
        }
        return getSpread(leftObject, rightPush, false, force);
    }

    /**
     * A positive distance moves right and a negative one moves left. Neighbours in the way are
     * moved first by whatever the gap does not absorb. The returned cost is the movement beyond
     * the interval's slack, reduced by any overhang the move corrects.
     */
    private long getSpread(Interval2 intervalToPushAway, long distance, boolean justCalculateCost, boolean force) {
        if(distance == 0) return 0;
        boolean forward = distance > 0;
        long absDistance = Math.abs(distance);

        long costRight = 0, costLeft = 0;
        Interval2 intervalOnRight = forward ? nextInterval(intervalToPushAway) : previousInterval(intervalToPushAway);
        if(intervalOnRight != null) {
            long remainingSpaceRequiredToAvoidLeft = absDistance - intervalToPushAway.gapTo(intervalOnRight);
            if(remainingSpaceRequiredToAvoidLeft > 0) {
                // absDistance either goes as far as the object to the right absorbs it, or is fully reduced if there is space
                costRight = getSpread(intervalOnRight, forward ? remainingSpaceRequiredToAvoidLeft : -remainingSpaceRequiredToAvoidLeft, justCalculateCost, force);
            }
        }
        costLeft = Math.max(0, absDistance - getSlack(intervalToPushAway, forward)) - Math.min(absDistance, getOverhang(intervalToPushAway, forward));

        // When justCalculateCost is set, intervals are still not moved, but neighbours are priced
        // recursively in the same way.
        if(!justCalculateCost) {
            moveInterval(intervalToPushAway, distance, force);
        }
        return saturatingAdd(costRight, costLeft);
    }

    /**
     * Returns how far the interval sits outside its allowed start range in the direction opposite
     * to travel, so a move in the given direction brings it back toward that range.
     */
    private long getOverhang(Interval2 point, boolean forward) {
        if(forward) {
            if(point.start < point.bounds.minStart) {
                return point.bounds.minStart - point.start;
            }  else {
                return 0;
            }
        } else {
            if(point.start > point.bounds.maxStart) {
                return point.start - point.bounds.maxStart;
            }  else {
                return 0;
            }
        }
    }

    /**
     * Moves the given interval, and any intervals in its way, to the left by the given distance.
     * @param rightObject the interval to move
     */
    private long getSpreadLeft(Interval2 rightObject, long leftPush, boolean force) {
        if(leftPush < 0) {
            throw new IllegalArgumentException("Distance is " + leftPush);
        }
        return getSpread(rightObject, -leftPush, false, force);
    }

    /**
     * Re-keys the interval under its new start. The caller must already have cleared room, because
     * put would replace an entry with the same key.
     */
    private void moveInterval(Interval2 interval2, long distance, boolean force) {
        if(!force && (interval2.start + distance < minimum || interval2.getEnd() + distance > maximum)) {
            throw new IllegalStateException("Move inteval=" + interval2 + " by " + distance + " in this=" + this.toString());
        }
        intervalsByStart.remove(interval2.start);
        interval2.start += distance;
        intervalsByStart.put(interval2.start, interval2);
    }

    /**
     * Returns 0 inside the acceptable start range and the number of points outside it otherwise.
     * Positions outside the row bounds give Long.MAX_VALUE unless forced.
     */
    private long getDistanceToRange(long preferredPosition, long minimalAcceptableStart, long maximalAcceptableStart, long length, boolean force) {
        if(!force) {
            if(preferredPosition < minimum) {
                return Long.MAX_VALUE;
            }
            if(preferredPosition + length - 1 > maximum) {
                return Long.MAX_VALUE;
            }
        }
        if(preferredPosition < minimalAcceptableStart) {
            return minimalAcceptableStart - preferredPosition;
        }
        if(preferredPosition > maximalAcceptableStart) {
            return preferredPosition - maximalAcceptableStart;
        }
        return 0;
    }

    /**
     * Intervals never overlap, so only two candidates need checking: the first interval starting
     * at or after inclusiveMinimum, and the last interval starting before it.
     */
    public boolean overlaps(long inclusiveMinimum, long inclusiveMaximum) {
        SortedMap<Long, Interval2> intervalsFromStart = intervalsByStart.tailMap(inclusiveMinimum);
        if(!intervalsFromStart.isEmpty() && intervalsFromStart.firstKey() <= inclusiveMaximum) {
            return true;
        }
        SortedMap<Long, Interval2> intervalsBefore = intervalsByStart.headMap(inclusiveMinimum);
        return !intervalsBefore.isEmpty() && intervalsBefore.get(intervalsBefore.lastKey()).getEnd() >= inclusiveMinimum;
    }

    public boolean overlapsRow(IntervalRow<T> other) {
        for (Map.Entry<Long, Interval2> longEntry : other.intervalsByStart.entrySet()) {
            if (overlaps(longEntry.getKey(), longEntry.getValue().getEnd())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The whole row is checked for overlaps before anything is added, so a false return leaves
     * this row unchanged. Copied intervals carry no objects.
     */
    public boolean addRow(IntervalRow<T> other) {
        if(overlapsRow(other)) {
            return false;
        }
        for (Map.Entry<Long, Interval2> longEntry : other.intervalsByStart.entrySet()) {
            if (!addInterval(longEntry.getKey(), longEntry.getValue().getEnd())) {
                throw new IllegalStateException("Can't add row " + longEntry.getKey() + "->" + longEntry.getValue());
            }
        }
        return true;
    }

    @Override
    public String toString() {
        String rangePrefix = "";
        if(minimum != Long.MIN_VALUE || maximum != Long.MAX_VALUE) {
            rangePrefix = minimum + "->" + maximum + ": ";
        }

        return rangePrefix + StringUtilities.join(", ", intervalsByStart.values());
    }

    public static class PlacementOptions {
        boolean allowRelocation = false; // if false the point must be placed within its acceptable start range
        boolean allowPushing = false; // if false the space will not exceed the allowed bounds of the row
        boolean allowSplitting = false; // if false no neighbouring points are moved to create space
        boolean searchAll = false; // if true the point will not go before the nearest space before minimalAcceptableStart, or after the first after maximalAcceptableStart
        boolean skipInsert = false; // if true the point will not actually be inserted, so this method can be used for distance measurements
        boolean returnPosition; // if true the method returns the position of the created space instead of the distance travelled

        public PlacementOptions() {
        }

        public PlacementOptions(PlacementOptions options) {
            allowRelocation = options.allowRelocation;
            allowPushing = options.allowPushing;
            allowSplitting = options.allowSplitting;
            searchAll = options.searchAll;
            skipInsert = options.skipInsert;
            returnPosition = options.returnPosition;
        }

        public PlacementOptions setAllowRelocation(boolean allowRelocation) {
            this.allowRelocation = allowRelocation;
            return this;
        }

        public PlacementOptions setAllowPushing(boolean allowPushing) {
            this.allowPushing = allowPushing;
            return this;
        }

        public PlacementOptions setAllowSplitting(boolean allowSplitting) {
            this.allowSplitting = allowSplitting;
            return this;
        }

        public PlacementOptions setSearchAll(boolean searchAll) {
            this.searchAll = searchAll;
            return this;
        }

        public PlacementOptions setSkipInsert(boolean skipInsert) {
            this.skipInsert = skipInsert;
            return this;
        }

        public PlacementOptions setReturnPosition(boolean returnPosition) {
            this.returnPosition = returnPosition;
            return this;
        }
    }

    public static class PlacementRequest<T> {
        public final T object;
        public final long length;
        public final long minStart;
        public final long maxStart;
        public final long minEnd;
        public final long maxEnd;

        public PlacementRequest(T object, long length, long minStart, long maxStart) {
            this(object, length, minStart, maxStart, minStart, maxStart);
        }

        public PlacementRequest(T object, long length, long minStart, long maxStart, long minEnd, long maxEnd) {
            this.object = object;
            this.length = length;
            this.minStart = minStart;
            this.maxStart = maxStart;
            this.minEnd = minEnd;
            this.maxEnd = maxEnd;
        }
    }

    private static class Interval2 {
        long start; // mutable
        boolean fixed; // if true the push distance is not limited by this interval's acceptable start range
        PlacementRequest bounds;

        // Creates an interval covering start to max inclusive.
        public Interval2(long start, long max) {
            this.start = start;
            // A plain interval has a single allowed start, so it has no slack to move in either
            // direction.
            bounds = new PlacementRequest(null, max - start + 1, start, start);
        }

        public Interval2(PlacementRequest placementRequest, boolean mayMove) {
            bounds = placementRequest;
            this.fixed = mayMove;
        }

        public long getEnd() {
            return start + bounds.length - 1;
        }

        public long gapTo(Interval2 intervalOnRight) {
            // Returns the free points between two intervals on either side. Overlapping intervals
            // throw an exception. For example, [0->4] and a start of 10 give a gap of 5.
            long gap = (intervalOnRight.start > start) ? (intervalOnRight.start - start - bounds.length) : start - intervalOnRight.start - intervalOnRight.bounds.length;
            if(gap < 0) throw new IllegalStateException("Gap=" + gap + " this=" + this.toString() + " that=" + intervalOnRight.toString());
            return gap;
        }

        @Override
        public String toString() {
            String fixStatus = "";
            if(fixed || bounds.minStart != bounds.maxStart) {
                fixStatus = "(" + (fixed ? "~" : "") + bounds.minStart + "->" + (fixed ? "~" : "") + bounds.maxStart + ")";
            }
            return "[" + start + fixStatus + "->" + (start + bounds.length - 1) + "]";
        }
    }
}
