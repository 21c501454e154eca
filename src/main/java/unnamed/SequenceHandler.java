/*
 * Holds the sequence of one record, read from the text of its xmlType + "Seq_sequence" element or
 * supplied directly through setSequence.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;

/**
 * Handler which keeps the sequence read from its element.
 *
 */
class SequenceHandler extends TextHandler {
    private SequenceCharSequence sequence;

    SequenceHandler(String elementName) {
        super(elementName, "sequence");
    }

    void setText(String text) {
        sequence = SequenceBuilder.createCompactCharSequence(text);
    }


    @Override
    void reset() {
        // Clearing to null matters: the builder fills a record that has no sequence text with '?'
        // characters.
        sequence = null;
    }

    SequenceCharSequence getSequence() {
        return sequence;
    }

    void setSequence(SequenceCharSequence sequence) {
        this.sequence = sequence;
    }
}
