package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.io.IOException;

/**
 * Holds the single alignment-size limit for the alignment JSON exporter and enforces it before
 * export.
 */
public class JsonAlignmentExporterOptions extends Options {

    /**
     * Uses the same name as the hidden option in GeneiousJsonExporterOptions, so a command-line
     * value can be copied across by name.
     */
    private IntegerOption maxAlignmentSizeOption = addIntegerOption("maxAlignmentSizeOption", "Maximum size of an alignment to export beyond which an exception will be thrown (0 means no limit)", 0, 0, 2147483647);

    public int getMaxAlignmentSizeOption() {
        return maxAlignmentSizeOption.getValue();
    }

    public void ensureNumberOfSequencesIsUnderLimit(SequenceAlignmentDocument alignment) throws IOException {
        final int maxNumberOfSequences = maxAlignmentSizeOption.getValue();
        // With the default of 0 no check is made, so alignments of any size pass.
        if (maxNumberOfSequences == 0) { // 0 means 'no limit'
            return;
        }
        final int numberOfSequences = alignment.getNumberOfSequences();
        // The limit is inclusive. With a limit of 100, an alignment of 100 sequences passes and
        // one of 101 throws an IOException wrapping a DocumentOperationException.
        if (numberOfSequences > maxNumberOfSequences) {
            throw new IOException(new DocumentOperationException("Alignment size of " + numberOfSequences
                    + " exceeded the max alignment size of " + maxNumberOfSequences
            ));
        }
    }

}
