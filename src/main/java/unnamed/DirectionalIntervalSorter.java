/*
 * Interval transform whose direction is fixed by the constructor flag. When the flag is true,
 * regions are prepared with the reverse flag and reverseTransform tags them right to left; when it
 * is false, regions are prepared without it and tagged left to right.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.util.List;

class DirectionalIntervalSorter extends IntervalTransform {
    private final boolean reverse;

    DirectionalIntervalSorter(boolean ascending, int width) {
        super(width);
        // The ascending argument is stored as reverse, so passing true selects the right-to-left
        // behaviour.
        reverse=ascending;
    }

    @Override
    List<SequenceAnnotationInterval> reverseTransform(List<SequenceAnnotationInterval> annotations) {
        return withDirection(annotations, reverse ?
                SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    protected List<SequenceAnnotationInterval> transformRegions(List<SequenceAnnotationInterval> annotations) {
        return prepare(annotations, reverse);
    }
}
