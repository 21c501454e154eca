/*
 * Viewer change that removes generated annotations from one annotation track by passing the track
 * index, generator name, hidden flag and annotation set unchanged to the viewer's annotation
 * model, then refreshing that model.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.Set;

public class RemoveGeneratedAnnotations extends ViewerChange {
    private final int trackIndex;
    private final String generatorName;
    private final boolean includeHidden;
    private final Set<SequenceAnnotation> annotations;

    public RemoveGeneratedAnnotations(int trackIndex, String generatorName, 
    		boolean includeHidden, Set<SequenceAnnotation> annotations) {
        this.trackIndex = trackIndex;
        this.generatorName = generatorName;
        this.includeHidden = includeHidden;
        this.annotations = annotations;
    }

    @Override
    public void apply(SequenceViewerManager viewer) {
        viewer.annotations.removeGeneratedAnnotations(
        		trackIndex, generatorName, includeHidden, annotations);
        // The refresh runs after the removal so that what is shown reflects it.
        viewer.annotations.refresh();
    }

    @Override
    public String toString() {
        return "RemoveGeneratedAnnotations " + generatorName;
    }
}
