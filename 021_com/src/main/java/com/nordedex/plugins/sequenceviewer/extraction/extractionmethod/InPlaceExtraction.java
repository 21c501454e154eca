/*
 * Reverse-complements the whole sequence, or only the selection, directly in the viewer's editor
 * rather than creating new documents. The edit is queued on the plugin's executor, and the results
 * are set to an empty list straight away.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.Collections;

import jebl.util.ProgressListener;

/**
 * Handles the case when the user selects "Reverse Complement in Place" or "Reverse Complement Selection in Place".
 */
class InPlaceExtraction extends ExtractionMethod {
    private final SequenceViewer plugin;
    private final ExtractionOptions.ReverseComplement reverseComplementMode;

    InPlaceExtraction(SequenceViewer plugin, ExtractionOptions.ReverseComplement reverseComplementMode) {
        // Passes null for the selection, options, alignment, component, arranger and namer, so
        // inherited helpers that use them do not apply to this class.
        super(null, ExtractType.reverseComplement, null, null, null, null, plugin.pairedReadManager, null);
        this.plugin = plugin;
        this.reverseComplementMode = reverseComplementMode;
    }

    @Override
    public void extract(ProgressListener progressListener) {
        // The edit runs later on the executor, so extract returns before the editor changes, and
        // the progress listener is not used.
        plugin.executor.execute(new Runnable(){
            public void run() {
                plugin.editor.reverseComplementInPlace(reverseComplementMode == ExtractionOptions.ReverseComplement.SelectionInPlace);
            }
        });
        results = Collections.emptyList();
    }
}
