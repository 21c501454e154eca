package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class SequenceAnnotationIntervalUtilities {

    private SequenceAnnotationIntervalUtilities() {
        // private constructor for Utility class
    }

    /**
     * Simplifies a map of intervals to scores by removing any scores for regions that have the same score.
     * The resulting intervals will therefore have non-uniform lengths. Any regions that have a different (or greater)
     * score are preserved.
     *
     * @param intervals The intervals to simplify.
     * @return The simplified intervals. The map is unmodifiable.
     */
    public static <T extends Comparable<T>> Map<SequenceAnnotationInterval, T> mergeScores(Map<SequenceAnnotationInterval, T> intervals) {
        return mergeScores(intervals, null);
    }

    /**
     * Simplifies a map of intervals to scores by removing any scores for regions that have the same score.
     * The resulting intervals will therefore have non-uniform lengths. Any regions
     * that have a different (or greater) score, as according to the comparison function, are preserved
     * <p/>
     * The merged intervals will all have a {@link Direction#none} direction
     *
     * @param intervals The intervals to merge.
     * @param comparator     The comparison function used to determine if scores are equal.
     * @return The merged intervals
     */
    public static <T> Map<SequenceAnnotationInterval, T> mergeScores(Map<SequenceAnnotationInterval, T> intervals,
                                                                     Comparator<T> comparator) {
        List<IntervalBorder> intervalBorderList = createBorders(intervals.keySet());

        Map<SequenceAnnotationInterval, T> mergedIntervals = new LinkedHashMap<SequenceAnnotationInterval, T>();

        Comparator<T> reversed = Collections.reverseOrder(comparator);
        // Reversing the order makes peek() return the highest current score; a null comparator
        // gives reversed natural order, which is why the one-argument overload needs Comparable
        // scores.
        PriorityQueue<T> currentScores = new PriorityQueue<T>(11, reversed);

        int lastIndex = 0;
        boolean inInterval = false;

        for (IntervalBorder intervalBorder : intervalBorderList) {
            // oldScore is the top score just before this border and newScore the top score just
            // after it.
            T oldScore = currentScores.peek();
            T thisScore = intervals.get(intervalBorder.interval);
            if (intervalBorder.isStart()) {
                currentScores.add(thisScore);
            } else {
                currentScores.remove(thisScore);
            }
            T newScore = currentScores.peek();


            // A run ends when coverage starts or stops or the top score changes; overlapping or
            // adjacent intervals with equal top scores stay in one run and so merge.
            if ((oldScore == null) != (newScore == null) || (oldScore != null && reversed.compare(oldScore, newScore) != 0)) {
                //score has changed
                if (oldScore != null) {
                    assert inInterval;
                    int end = intervalBorder.getPosition();

                    assert lastIndex <= end;

                    // Zero width occurs when several borders share one tick, e.g. two starts at
                    // the same position.
                    if (lastIndex < end) { // skip zero-width intervals
                        // Converts tick positions back to one-based inclusive. Example: 1-10
                        // scored 1 and 5-20 scored 2 give ticks 0, 4, 10, 20 and output 1-4→1,
                        // 5-20→2.
                        SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(lastIndex + 1, end, Direction.none);
                        mergedIntervals.put(annotationInterval, oldScore);
                    }
                }

                if (newScore != null) {
                    lastIndex = intervalBorder.getPosition();
                    inInterval = true;
                }
            }

        }

        // Every start border has a matching end border, so all scores have been removed by here.
        assert currentScores.isEmpty();

        return Collections.unmodifiableMap(mergedIntervals);
    }

    /**
     * Scores intervals to keep as 1 and intervals to subtract as 2; the highest score wins, so any
     * region under a subtracting interval is dropped and only uncovered parts of subtractFrom
     * remain.
     */
    public static List<SequenceAnnotationInterval> mergeSubtract(List<SequenceAnnotationInterval> subtractFrom,
                                                                 List<SequenceAnnotationInterval> subtractWith) {
        Map<SequenceAnnotationInterval, Integer> mergeMap = new HashMap<SequenceAnnotationInterval, Integer>();
        for (SequenceAnnotationInterval wholeInterval : subtractFrom) {
            mergeMap.put(wholeInterval, 1);
        }
        for (SequenceAnnotationInterval subtractInterval : subtractWith) {
            // An interval in both lists is overwritten with 2 and so removed entirely.
            mergeMap.put(subtractInterval, 2);
        }

        Map<SequenceAnnotationInterval, Integer> simplifiedIntervals = mergeScores(mergeMap);

        List<SequenceAnnotationInterval> synergyIntervals = new ArrayList<SequenceAnnotationInterval>();

        for (Map.Entry<SequenceAnnotationInterval, Integer> simplifiedEntry : simplifiedIntervals.entrySet()) {
            if (simplifiedEntry.getValue() == 1) {
                synergyIntervals.add(simplifiedEntry.getKey());
            }
        }

        return Collections.unmodifiableList(synergyIntervals);
    }

    private static List<IntervalBorder> createBorders(Collection<SequenceAnnotationInterval> subtractFrom) {
        List<IntervalBorder> intervalBorderList = new ArrayList<IntervalBorder>(subtractFrom.size() * 2);


        for (SequenceAnnotationInterval interval : subtractFrom) {
            IntervalBorder startBorder = new IntervalBorder(IntervalBorderType.start, interval);
            intervalBorderList.add(startBorder);

            IntervalBorder endBorder = new IntervalBorder(IntervalBorderType.end, interval);
            intervalBorderList.add(endBorder);
        }

        Collections.sort(intervalBorderList);

        assert intervalBorderList.size() == subtractFrom.size() * 2;
        return Collections.unmodifiableList(intervalBorderList);
    }

    private enum IntervalBorderType {start, end}

    private static class IntervalBorder implements Comparable<IntervalBorder> {
        final IntervalBorderType type;
        final SequenceAnnotationInterval interval;

        public IntervalBorder(IntervalBorderType type, SequenceAnnotationInterval interval) {
            this.type = type;
            this.interval = interval;
        }

        public int compareTo(IntervalBorder o) {
            int result = getPosition() - o.getPosition();
            if (result == 0) {
                // if two borders are at the same position sort them "start" before "end"
                result = type.compareTo(o.type);
            }
            return result;
        }

        int getPosition() {
            // Convert from one-based inclusive to tick positions (zero-based exclusive)
            return isStart() ? interval.getMinimumIndex() - 1 : interval.getMaximumIndex();
        }

        boolean isStart() {
            return type.equals(IntervalBorderType.start);
        }

        @Override
        public String toString() {
            // Right-to-left intervals put the bracket on the opposite side of the position.
            boolean printBeforePos = (interval.getDirection().equals(Direction.rightToLeft)) ^ isStart();
            return printBeforePos ? "[" + getPosition() : getPosition() + "]";
        }
    }
}
