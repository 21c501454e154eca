/*
 * Reverse complements sequences inside the viewer instead of producing new documents. execute
 * hands the edit to the viewer's background runner and returns at once with an empty output list.
 * The base task is given only the extract type and the viewer's paired reads; all other arguments
 * are null.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.Collections;

import jebl.util.ProgressListener;

/**
 * Reverse complements a sequence in the selection.
 */
class ReverseComplementExtraction extends ExtractionTask {

    private final SequenceViewerManager sequenceViewer;
    private final ExtractionOptions.ReverseComplement reverseComplement;

    /**
     * Constructor
     * @param sequenceViewer sequence viewer to perform the extraction on
     * @param reverseComplement the type of reverse complement
     */
    ReverseComplementExtraction(SequenceViewerManager sequenceViewer, ExtractionOptions.ReverseComplement reverseComplement) {
        super(null, ExtractType.reverseComplement, null, null, null, null, sequenceViewer.pairedReads, null);
        this.sequenceViewer = sequenceViewer;
        this.reverseComplement = reverseComplement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(ProgressListener listener) {
        // The edit runs later on the background runner, so the sequences may still be unchanged
        // when execute returns, and the listener reports no progress.
        sequenceViewer.backgroundRunner.submit(new Runnable() {
            @Override
            public void run() {
                // True only for SelectionInPlace; every other option passes false.
                sequenceViewer.editing.reverseComplementInPlace(reverseComplement == ExtractionOptions.ReverseComplement.SelectionInPlace);
            }
        });
        outputDocuments = Collections.emptyList();
    }
}
