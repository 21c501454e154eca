/*
 * Replaces the custom residue numbering of one sequence. Existing "extracted region" and
 * "translated region" annotations are removed first. If the new numbering does not start at 1, an
 * "extracted region" annotation spanning the whole sequence is added, recording the numbered range
 * as a qualifier. The sequence is then marked edited, annotation listeners are notified, and
 * original residue positions are switched on in the view.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

public class ChangeOriginalNumbering extends EditingAction {
    final int position;
    final int startNumber;
    final boolean reversed;
    public ChangeOriginalNumbering(int position, int startNumber, boolean reversed) {
        this.position = position;
        this.startNumber = startNumber;
        this.reversed = reversed;
    }

    @Override
    public String toString() {
        return "ChangeOriginalNumbering:"+position+','+startNumber+','+reversed;
    }

    @Override
    public EditingAction apply(SequenceViewerController controller, boolean isInteractive, boolean isUndoRedo) {
        // remove any previous custom numbering
        controller.annotationManager.removeAnnotations("extracted region", null, -2);
        controller.annotationManager.removeAnnotations("translated region", null, -2);

        // With a start of 1 no annotation is added, so only the removal above takes effect.
        if (startNumber != 1) {

            int numOffset = controller.sequenceStore.getSequenceLength(position);
            // For a sequence of length 100 starting at 50, the end is 50 - 1 + 100 = 149 when
            // forward, or 50 + 1 - 100 = -49 when reversed.
            int endNumber = reversed ? startNumber + 1 - numOffset : startNumber - 1 + numOffset;

            SequenceAnnotationInterval range = new SequenceAnnotationInterval(startNumber, endNumber);

            SequenceAnnotation annotation = new SequenceAnnotation("Modified Numbering "+range.toString(), "extracted region");
            // The annotation covers residues 1 to the sequence length, while the qualifier carries
            // the start and end numbers.
            annotation.addInterval(1, numOffset);
            annotation.addQualifier("Extracted interval", range.toString());

            controller.annotationManager.addAnnotation(position, annotation, false);
        }

        controller.editingModel.markPropertyEdited(position);
        controller.annotationManager.fireAnnotationsChanged();
        // Turned on after the annotation change so the new numbering is shown.
        controller.controls.properties.showOriginalResiduePositions.setValue(true);
        return null;
    }
}
