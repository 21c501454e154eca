package com.nordedex.plugins.sequenceviewer;

/** Should we delete all the selected sequences, just the specified one, or none? */
public enum SequenceViewerEditing$DeleteSequences {
    /**
     * Selects which sequences a delete acts on: all selected ones, only the specified one, or
     * none.
     */
    AllSelected, SpecifiedSequence, None
}
