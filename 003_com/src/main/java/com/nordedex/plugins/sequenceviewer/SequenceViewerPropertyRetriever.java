/*
 * Answers sequence-graph queries about row names, reference rows and trimmed positions by passing
 * each one to the matching part of the wrapped SequenceViewer2.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

class SequenceViewerPropertyRetriever extends SequenceGraph.SequencePropertyRetriever {
    private final SequenceViewer2 data;

    SequenceViewerPropertyRetriever(SequenceViewer2 data) {
        this.data = data;
    }

    public String getSequenceName(int i) {
        return data.sequenceNames.getSequenceName(i);
    }

    public boolean isReferenceSequnece(int sequenceRow) {
        return data.referenceTracker.isReferenceSequence(sequenceRow);
    }

    public boolean isTrimmed(int row, int offset) {
        return data.trimState.isTrimmed(row, offset);
    }
}
