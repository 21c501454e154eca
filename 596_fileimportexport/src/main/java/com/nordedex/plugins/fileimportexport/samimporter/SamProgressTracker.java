/*
 * Splits one progress listener into the phases of a SAM import. The weights are 0.5, 0.2 and 0.1,
 * plus 0.2 for an optional phase. Record and reference counts come from a SamRecordProcessor, so
 * that processor must already have read its records. Example: 1,000 records in small input give
 * 2,000 steps, since small input counts two passes per record and larger input counts four.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.ProgressCounter;

import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class SamProgressTracker {
    final ProgressCounter sequenceProgress;
    final CompositeProgressListener referenceProgress;
    final ProgressListener optionalProgress;
    final CompositeProgressListener readProgress;
    private ProgressListener listener;

    SamProgressTracker(ProgressListener listener, SamRecordProcessor processor, boolean hasOptional) {
        this.listener = listener;
        List<ProgressListener> progressListeners = ProgressListener.createSplitProgress(listener, hasOptional ? new double[]{0.5, 0.2, 0.1, 0.2} : new double[]{0.5, 0.2, 0.1});

        int numReferences = processor.getReferences().size();
        int readPhases = processor.isSmallInput() ? 2 : 4;
        this.sequenceProgress = new ProgressCounter(progressListeners.get(0), processor.getRecordCount() * readPhases);
        // One subtask per reference plus one extra.
        this.referenceProgress = new CompositeProgressListener(progressListeners.get(1), numReferences +1);
        this.readProgress = new CompositeProgressListener(progressListeners.get(2), processor.getReferences().size());

        // Null unless hasOptional, because the split then makes only three listeners.
        this.optionalProgress = hasOptional ? progressListeners.get(3) : null;
    }

    public void setMessage(String s) {
        listener.setMessage(s);
    }
}
