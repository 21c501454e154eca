/*
 * Receives each extracted interval with its resulting sequence and the SequenceSource it came
 * from, and separately supplies a DefaultAlignmentDocument.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.utilities.Interval;

public interface ResultSink {
    void accept(Interval interval, SequenceDocument sequence, SequenceSource source);

    DefaultAlignmentDocument getAlignmentDocument();
}
