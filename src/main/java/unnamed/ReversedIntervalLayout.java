/*
 * Extraction strategy that passes input intervals through applyDirection with right-to-left
 * direction, then returns the output from sortIntervals with the flag true.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class ReversedIntervalLayout extends ExtractionStrategy {
    ReversedIntervalLayout(boolean mapping) {
        super(mapping);
    }

    @Override
    List<SequenceAnnotationInterval> preprocess(List<SequenceAnnotationInterval> input) {
        return applyDirection(input, SequenceAnnotationInterval.Direction.rightToLeft);
    }

    @Override
    protected List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> output) {
        return sortIntervals(output, true);
    }
}
