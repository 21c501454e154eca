/*
 * Offers a combo box for choosing which of the controller's alignments is shown. Each entry's name
 * is its index in manager.getAlignmentList(), and its description gives the length of the
 * alignment's first sequence in thousands. A change listener asks the controller to select that
 * index. If the controller refuses, updateAlignmentComboBox resets the combo to the controller's
 * current index, and a flag stops that reset from re-entering the listener.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerAlignmentListOptions extends Options {

    private final ComboBoxOption<OptionValue> currentAlignment;

    private final SequenceViewerController manager;


    public SequenceViewerAlignmentListOptions(SequenceViewerController manager) {
        super(SequenceViewerAlignmentListOptions.class);

        this.manager = manager;

        setVerticallyCompact(true);
        setInScrollPane(false);

        List<SequenceAlignmentDocument> alignments = manager.getAlignmentList();
        List<OptionValue> optionValues = new ArrayList<OptionValue>();
        int i = 0;
        for (SequenceAlignmentDocument alignment : alignments) {
            // Rounds to the nearest thousand: a length of 1,499 gives (1499+500)/1000 = 1, 1,500
            // gives 2, and anything under 500 shows as 0 kbp.
            int alignmentLengthInThousands = (alignment.getSequence(0).getSequenceLength() + 500) / 1000;
            optionValues.add(new OptionValue("" + i++, alignment.getName(), StringUtilities.commaFormat(alignmentLengthInThousands) + " kbp"));
        }

        // The first alignment is the default, so an empty alignment list throws
        // IndexOutOfBoundsException here.
        currentAlignment = addComboBoxOption("currentAlignment", "Alignment:", optionValues, optionValues.get(0));
        ((JComboBox)currentAlignment.getComponent()).setPrototypeDisplayValue("LCB 100 (500kbp)");
        // The selected alignment is not restored from saved preferences.
        currentAlignment.setRestorePreferenceApplies(false);


        SimpleListener alignmentListener = new SimpleListener() {
            public void objectChanged() {
                // Skips changes made by updateAlignmentComboBox itself, which would otherwise call
                // selectAlignment again.
                if(updatingComboBox) {
                    return;
                }
                // revert the combo box when the controller refuses the selection
                if(!SequenceViewerAlignmentListOptions.this.manager.selectAlignment(getCurrentIndex())) {
                    updateAlignmentComboBox();
                }

            }
        };

        currentAlignment.addChangeListener(alignmentListener);
    }

    public int getCurrentIndex() {
        // Entry names are the stringified list indices, so parsing the name recovers the position.
        return Integer.parseInt(currentAlignment.getValue().getName());
    }

    private boolean updatingComboBox = false;
    public void updateAlignmentComboBox() {
        // The flag brackets the programmatic change so the listener fired by setValueFromString
        // returns early.
        updatingComboBox = true;
        currentAlignment.setValueFromString("" + manager.getCurrentAlignmentIndex());
        updatingComboBox = false;
    }

}
