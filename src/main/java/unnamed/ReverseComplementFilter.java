/*
 * Extraction strategy driven by dialog settings. Any reverse-complement choice other than None
 * applies right-to-left direction and reversed sorting; None gives left-to-right and forward
 * sorting.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.util.List;

/**
 * Used to apply either reverse complement or concatenated extraction options
 */
class ReverseComplementFilter extends ExtractionStrategy{
    private final ExtractionSettings options;

    ReverseComplementFilter(ExtractionSettings options){
        // The concatenation setting is handed to the superclass, and the stored options drive
        // direction and ordering.
        super(options.isConcatenated());
        this.options = options;
    }

    @Override
    List<SequenceAnnotationInterval> preprocess(List<SequenceAnnotationInterval> intervals){
        return applyDirection(intervals, intervalOrdering()? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    /**
     * preprocess and transform both read the settings here, so they always agree on direction.
     */
    private boolean intervalOrdering(){
        return options.getReverseComplement() != ExtractionSettings.ReverseComplement.None;
    }

    @Override
    protected List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals) {
        return sortIntervals(intervals, intervalOrdering());
     }
}
