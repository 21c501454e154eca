/*
 * Collects one extracted sequence for each accepted interval and wraps them into a new alignment
 * document on request. Each accept call converts the raw interval into an annotation interval for
 * that sequence, passes it through the interval transform, and extracts the sequence with the
 * shared extraction options. getAlignmentDocument then builds an alignment from every sequence
 * gathered so far, in the order they arrived.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtilities;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlignmentBuilder implements ResultSink {

    /**
     * Grows by one entry per accept call and is never cleared, so a later getAlignmentDocument
     * call still includes the sequences gathered before an earlier one.
     */
    List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
    
    private final ExtractionOptions options;
    private final IntervalTransform intervalFilter;

    AlignmentBuilder(ExtractionOptions options, IntervalTransform intervalFilter) {
        this.options = options;
        this.intervalFilter = intervalFilter;
    }

    public void accept(Interval interval, SequenceDocument sequence, SequenceSource source) {
        // The sequence's length and circularity are passed so the interval is packed against this
        // particular sequence.
        SequenceAnnotationInterval packedInterval = ExtractionUtilities.toAnnotationInterval(interval, sequence.getSequenceLength(), sequence.isCircular());
        List<SequenceAnnotationInterval> processed = intervalFilter.extract(Collections.singletonList(packedInterval));
        documents.add(RegionAlignmentBuilder.extractSequence(sequence, options, null, processed, false));
    }

    public DefaultAlignmentDocument getAlignmentDocument() {
        // The alignment is named with the current time in milliseconds, as a string.
        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(documents.toArray(new SequenceDocument[documents.size()]), "" + System.currentTimeMillis(), null, null);
        return alignmentDocument;
    }
}
