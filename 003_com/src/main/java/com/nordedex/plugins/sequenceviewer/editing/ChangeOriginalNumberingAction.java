/*
 * Records a manual change to a sequence's starting base number as an "extracted region" annotation
 * that spans the whole sequence. execute first removes all existing extracted-region and
 * translated-region annotations. Then, unless the start is 1, it adds a new one whose qualifier
 * holds the renumbered interval. It finishes by refreshing the row, committing and showing the
 * general controls.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * for tracking manual adjustment of base numbers.
 *
 */
public class ChangeOriginalNumberingAction extends  EditingAction{
    final int sequenceIndex;
    final int startNumber;
    final boolean reversed;

    public ChangeOriginalNumberingAction(int sequenceIndex, int startNumber, boolean reversed) {
        this.sequenceIndex = sequenceIndex;
        this.startNumber = startNumber;
        this.reversed = reversed;
    }

    @Override
    public String toString() {
        return "ChangeOriginalNumbering:"+sequenceIndex+","+startNumber+","+reversed;
    }

    @Override
    public EditingAction execute(SequenceViewer2 viewer, boolean isUndo) {
        final String EXTRACTED_REGION_TYPE = "extracted region";
        final String TRANSLATED_REGION_TYPE = "translated region";
        // Both types are cleared before anything is added, so no older extracted-region annotation
        // remains beside the new one.
        viewer.annotations.removeByType(EXTRACTED_REGION_TYPE, null, -2);
        viewer.annotations.removeByType(TRANSLATED_REGION_TYPE, null, -2);

        int endNumber;
        // A start of 1 adds nothing, so the row is left with no extracted-region or
        // translated-region annotations at all.
        if (startNumber != 1) {
            int sequenceLength = viewer.sequences.getLength(sequenceIndex);
            // When reversed, the numbers count down: start 100 with length 10 gives an end of 91.
            // Otherwise start 100 with length 10 gives 109.
            if (reversed) {
                endNumber = startNumber+1-sequenceLength;
            }
            else {
                endNumber = startNumber-1+sequenceLength;
            }
            SequenceAnnotationInterval sai = new SequenceAnnotationInterval(startNumber, endNumber);
            String annotationName = "Modified Numbering "+sai.toString();
            SequenceAnnotation newAnn = new SequenceAnnotation(annotationName, EXTRACTED_REGION_TYPE);
            // The annotation itself covers residues 1 to the sequence length, while the qualifier
            // carries the renumbered interval text such as the one in its name.
            newAnn.addInterval(1, sequenceLength);
            String extractedIntervalText = sai.toString();
            newAnn.addQualifier("Extracted interval", extractedIntervalText);
            viewer.annotations.addAnnotation(sequenceIndex, newAnn, false);
        }

        viewer.editor.refreshRow(sequenceIndex);
        viewer.annotations.commit();
        viewer.panels.generalControls.setVisible(true);
        return null;
    }

}
