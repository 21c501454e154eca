package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.Set;

/**
 * Records that annotations were removed from one sequence; applying it removes them again.
 */
public class RemoveAnnotationsEvent extends ViewerAction {
    private final int sequenceIndex;
    private final String group;
    private final boolean saveStateFirst;
    private final Set<SequenceAnnotation> annotations;

    /**
     * @param group       the group removed, or null for all groups
     * @param annotations the annotations removed, or null for all in the group
     */
    public RemoveAnnotationsEvent(int sequenceIndex, String group, boolean saveStateFirst, Set<SequenceAnnotation> annotations) {
        this.sequenceIndex = sequenceIndex;
        this.group = group;
        this.saveStateFirst = saveStateFirst;
        this.annotations = annotations;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.annotationsManager.removeMatchingAnnotations(sequenceIndex, group, saveStateFirst, annotations);
    }

    @Override
    public String toString() {
        return "removeAnnotations from " + sequenceIndex + " group " + group;
    }
}
