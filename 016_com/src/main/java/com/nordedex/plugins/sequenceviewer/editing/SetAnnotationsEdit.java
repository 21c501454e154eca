/*
 * Adds precomputed annotation lists to the viewer, with list i going to sequence i-1, so list 0
 * targets index -1. When a generator name is given, it is recorded for each of those indices. That
 * generator is also disabled in the annotation model and unchecked in the annotate/predict and
 * restriction controls. All changes are committed once at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.List;

public class SetAnnotationsEdit extends EditingAction {

    /**
     * Must hold at least getSequenceCount()+1 lists, with the first one for index -1.
     */
    List<List<SequenceAnnotation>> annotationLists;
    private final String generatorName;

    public SetAnnotationsEdit(List<List<SequenceAnnotation>> annotationLists) {
        this(annotationLists, null);
    }

    public SetAnnotationsEdit(List<List<SequenceAnnotation>> annotationLists, String generatorName) {
        this.annotationLists = annotationLists;
        this.generatorName = generatorName;
    }

    public List<List<SequenceAnnotation>> getAnnotationLists() {
        return annotationLists;
    }

    @Override
    public String toString() {
        return "MultipleAnnotate " + annotationLists.size();
    }

    public String getGeneratorName() {
        return generatorName;
    }

    @Override
    public EditingAction apply(SequenceViewerManager controller, boolean foreground, boolean reversing) {
        List<List<SequenceAnnotation>> annotationLists1 = getAnnotationLists();
        String generator = getGeneratorName();
        // The loop is inclusive of the count. With 3 sequences, lists 0..3 go to indices -1, 0, 1
        // and 2.
        for (int i = 0; i <= controller.getSequenceCount(); i++) {
            List<SequenceAnnotation> annotations = annotationLists1.get(i);
            int sequenceIndex = i - 1;
            if (!annotations.isEmpty()) {
                controller.annotationManager.addAnnotations(sequenceIndex, annotations, !reversing);
                controller.editingModel.markPropertyEdited(sequenceIndex);
            }
            // These calls repeat for every index, including those whose list is empty.
            if (generator != null) {
                controller.annotationManager.setGenerator(sequenceIndex, generator);
                controller.annotationModel.setGeneratorEnabled(generator, false);
                controller.controls.annotatePredict.uncheckGeneratorAfterApplying(generator);
                controller.controls.restriction.uncheckGeneratorAfterApplying(generator);
                controller.editingModel.markPropertyEdited(sequenceIndex);
            }
        }
        controller.annotationManager.commitChanges();
        return null;
    }
}
