/*
 * Interval transform that always works right to left: transformRegions prepares regions with the
 * reverse flag set, and reverseTransform tags them with the right-to-left direction through
 * withDirection.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class RightToLeftIntervalSorter extends IntervalTransform {

    RightToLeftIntervalSorter(int width) {
        super(width);
    }

    @Override
    List<SequenceAnnotationInterval> reverseTransform(List<SequenceAnnotationInterval> regions) {
        return withDirection(regions, SequenceAnnotationInterval.Direction.rightToLeft);
    }

    @Override
    protected List<SequenceAnnotationInterval> transformRegions(List<SequenceAnnotationInterval> regions) {
        return prepare(regions, true);
    }
}
