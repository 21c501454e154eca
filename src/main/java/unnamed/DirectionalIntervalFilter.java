/*
 * An interval transform whose behaviour depends on whether the extraction options request any
 * reverse complement. transformRegions passes that choice to prepare. reverseTransform marks
 * intervals right-to-left when a reverse complement is requested, and left-to-right otherwise.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.List;

class DirectionalIntervalFilter extends IntervalTransform {

    private final ExtractionOptions options;

    DirectionalIntervalFilter(ExtractionOptions options, int sequenceLength) {
        super(sequenceLength);
        this.options = options;
    }

    @Override
    List<SequenceAnnotationInterval> reverseTransform(List<SequenceAnnotationInterval> intervals) {
        return withDirection(intervals, byPosition() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    private boolean byPosition() {
        // True for every reverse-complement option other than None.
        return options.getReverseComplement() != ExtractionOptions.ReverseComplement.None;
    }

    @Override
    protected List<SequenceAnnotationInterval> transformRegions(List<SequenceAnnotationInterval> intervals) {
        return prepare(intervals, byPosition());
    }


}
