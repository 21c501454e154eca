/*
 * Keeps a sequence index, a list of annotations and a group name, and hands all three unchanged to
 * the annotations manager of the SequenceViewerManager given to apply, so one event can be applied
 * to several viewers.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.List;

/**
 * Records that annotations of a group were added to one sequence; applying it adds them again.
 */
public class AddAnnotationsEvent extends ViewerAction {
    private final int sequenceIndex;
    private final List<SequenceAnnotation> annotations;
    private final String group;

    public AddAnnotationsEvent(int sequenceIndex, List<SequenceAnnotation> annotations, String group) {
        this.sequenceIndex = sequenceIndex;
        // The caller's list is stored as passed rather than copied, so changes made to it later
        // show up when the event is applied.
        this.annotations = annotations;
        this.group = group;
    }

    @Override
    public void apply(SequenceViewerManager state) {
        state.annotationsManager.addGroupAnnotations(sequenceIndex, annotations, group);
    }

    @Override
    public String toString() {
        return "addAnnotations " + annotations.size() + " to " + sequenceIndex + " group " + group;
    }
}
