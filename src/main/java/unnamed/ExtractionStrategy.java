/*
 * Base for a two-step interval pipeline. process copies its input, runs the subclass's preprocess
 * and then feeds the result to transform. Subclasses get static helpers that sort intervals by
 * start and then end, optionally reversed, and that rebuild intervals with a given direction.
 * forType maps each of the three extract types to its strategy subclass and passes the
 * concatenation setting through.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ExtractionStrategy {
    protected final boolean reversed;

    ExtractionStrategy(boolean reversed) {
        this.reversed = reversed;
    }

    List<SequenceAnnotationInterval> process(List<SequenceAnnotationInterval> sourceIntervals) {
        // The hooks work on a copy, so reordering the list never changes the caller's list.
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>(sourceIntervals);
        return transform(preprocess(intervals));
    }

    protected static List<SequenceAnnotationInterval> sortIntervals(List<SequenceAnnotationInterval> intervals, boolean reversed) {
        List<SequenceAnnotationInterval> result = new ArrayList<SequenceAnnotationInterval>(intervals);
        // Sorts ascending by minimum index and then by maximum index. For example, [5..9], [1..3],
        // [1..2] become [1..2], [1..3], [5..9]; reversed, they become [5..9], [1..3], [1..2].
        Collections.sort(result, intervalOrdering());
        if (reversed) {
            Collections.reverse(result);
        }
        return result;
    }

    protected static List<SequenceAnnotationInterval> applyDirection(List<SequenceAnnotationInterval> intervals,
                                                                     SequenceAnnotationInterval.Direction direction) {
        List<SequenceAnnotationInterval> sequenceAnnotationIntervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : intervals) {
            SequenceAnnotationInterval sai = withDirection(direction, interval);
            sequenceAnnotationIntervals.add(sai);
        }
        return sequenceAnnotationIntervals;
    }

    private static Comparator<SequenceAnnotationInterval> intervalOrdering() {
        return new Comparator<SequenceAnnotationInterval>() {
            public int compare(SequenceAnnotationInterval int1, SequenceAnnotationInterval int2) {
                if (int1.getMinimumIndex() == int2.getMinimumIndex())
                    return int1.getMaximumIndex() - int2.getMaximumIndex();
                else
                    return int1.getMinimumIndex() - int2.getMinimumIndex();
            }
        };
    }

    protected static SequenceAnnotationInterval withDirection(SequenceAnnotationInterval.Direction direction, SequenceAnnotationInterval interval) {
        // Keeps the minimum and maximum indices and replaces only the direction.
        return new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), direction);
    }

    protected abstract List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals);
    abstract List<SequenceAnnotationInterval> preprocess(List<SequenceAnnotationInterval> intervals);

    public static ExtractionStrategy forType(ExtractionSettings options, ExtractType type, Component parentComponent, boolean currentlySelected) {
        boolean concatenated = options.isConcatenated();
        switch (type) {
            case extract:
                // The parent component is passed on only when currentlySelected is true. Otherwise
                // the strategy gets null.
                return new ReverseComplementPrompt(concatenated, currentlySelected ? parentComponent : null);
            case reverseComplement:
                return new ReversedIntervalLayout(concatenated);
            case translate:
                return new ReverseComplementFilter(options);
        }
        // Reached only by a type that none of the three cases handles. A null type already fails
        // at the switch with a NullPointerException.
        throw new IllegalArgumentException("Enum has only 3 values!");
    }
}
