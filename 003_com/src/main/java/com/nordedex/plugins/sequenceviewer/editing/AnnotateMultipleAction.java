/*
 * Adds prepared per-sequence lists of annotations to the viewer and can optionally place them in a
 * named group that is then hidden. annotationLists is read by position: entry i goes to row i for
 * every row in the viewer, so it needs at least as many entries as there are sequences. The
 * annotation store is committed once after all rows are processed.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.util.List;

public class AnnotateMultipleAction extends EditingAction {
    List<List<SequenceAnnotation>> annotationLists;
    private final String label;

    public AnnotateMultipleAction(List<List<SequenceAnnotation>> anns) {
        // With a null label, execute adds the annotations only and does no grouping or hiding.
        this(anns, null);
    }

    public AnnotateMultipleAction(List<List<SequenceAnnotation>> anns, String label) {
        annotationLists = anns;
        this.label = label;
    }

    public List<List<SequenceAnnotation>> getAnnotationLists() {
        return annotationLists;
    }

    @Override
    public String toString() {
        return "MultipleAnnotate " + annotationLists.size();
    }

    public String getLabel() {
        return label;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        List<List<SequenceAnnotation>> annotationLists = getAnnotationLists();
        String label = getLabel();
        for (int seqIndex = 0; seqIndex < viewer.getSequenceCount(); seqIndex++) {
            for (SequenceAnnotation ann : annotationLists.get(seqIndex)) {
                viewer.annotations.addAnnotation(seqIndex, ann, true);
                viewer.editor.refreshRow(seqIndex);
            }
            // With a label, each row is added to that group, and the group and its annotation
            // controls are set invisible; this repeats for every row with the same label.
            if (label != null) {
                viewer.annotations.addToGroup(seqIndex, label);
                viewer.groups.setVisible(label, false);
                viewer.panels.annotationControls.setVisible(label, false);
                viewer.editor.refreshRow(seqIndex);
            }
        }
        viewer.annotations.commit();
        return null;
    }
}
