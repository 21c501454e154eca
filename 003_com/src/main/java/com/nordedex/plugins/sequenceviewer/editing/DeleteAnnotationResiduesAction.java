/*
 * Deletes the residues covered by the selected annotation, interval by interval, until the
 * annotation has been detached. Each pass looks at the annotation's first interval. A
 * between-bases interval, or the interval handled on the previous pass, is removed from the
 * annotation, and the annotation itself is removed once no intervals remain. Any other interval
 * has its residue range passed to shiftBases.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.annotations.EditableAnnotation;

public class DeleteAnnotationResiduesAction extends  EditingAction{


    @Override
    public String toString() {
        return "delete annotation residues";
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        EditableAnnotation info = viewer.selection.getSelectedAnnotation();
        if (info == null) {
            viewer.editor.showMessage("No selected annotation");
            return null;
        }
        int sequenceIndex = info.getPosition();
        SequenceAnnotationInterval lastAdjacentSite = null;

        while(!info.isDetached() && !info.getIntervals().isEmpty()) {
            SequenceAnnotationInterval segment = info.getIntervals().get(0);
            // Remembering the last shifted interval means that if shiftBases leaves that same
            // interval first in the list, the next pass removes it instead of shifting it again.
            if(segment.isBetweenBases() || segment.equals(lastAdjacentSite)) {
                info.removeInterval(segment);
                if(info.getIntervals().isEmpty()) {
                    viewer.annotations.removeAnnotation(info);
                }
            }
            else {
                lastAdjacentSite = segment;
                boolean fillFromLeft = viewer.sequences.getResidueCountBetween(sequenceIndex, segment.getMinimumIndex(), null) <= 1;
                // The interval's minimum and maximum are each reduced by one before the call, so
                // the shifted columns are one lower than the interval bounds.
                viewer.editor.shiftBases(sequenceIndex, sequenceIndex, segment.getMinimumIndex()-1, segment.getMaximumIndex()-1, viewer.gapIndex, fillFromLeft);
            }
        }
        // If the loop ended because the interval list emptied while the annotation stayed
        // attached, this is reported as an error.
        if(!info.isDetached()) {
            throw new IllegalStateException("Annotation didn't get removed!");
        }
        viewer.editor.refreshRow(sequenceIndex);
        return null;
    }

}
