package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;

/**
 * Replaces the viewer's sequences with those of a sequence list.
 */
public class SequenceListEdit {
    private final DefaultSequenceListDocument sequenceList;

    public SequenceListEdit(DefaultSequenceListDocument sequenceList) {
        this.sequenceList = sequenceList;
    }

    /** @return the sequences to show */
    public DefaultSequenceListDocument getSequenceList() {
        return sequenceList;
    }
}
