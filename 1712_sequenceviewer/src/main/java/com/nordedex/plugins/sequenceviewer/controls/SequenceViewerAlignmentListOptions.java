/*
 * Offers a combo box for choosing which of the manager's alignments to show. Each entry is keyed
 * by its list index and labelled with the alignment's name and approximate length in kbp. Choosing
 * an entry asks the manager to switch; if the manager returns false, the combo box is set back to
 * the manager's current alignment. The updating flag stops that reset from triggering the listener
 * again.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerAlignmentListOptions extends Options {

    private final ComboBoxOption<OptionValue> alignmentOption;
    private final SequenceViewerManager manager;

    public SequenceViewerAlignmentListOptions(SequenceViewerManager manager) {
        super(SequenceViewerAlignmentListOptions.class);
        this.manager = manager;
        setVerticallyCompact(true);
        setInScrollPane(false);


        // At least one alignment is required, because alignmentNames.get(0) is used as the
        // default; an empty list throws IndexOutOfBoundsException.
        List<SequenceAlignmentDocument> alignments = this.manager.getAlignments2();

        ArrayList<OptionValue> alignmentNames = new ArrayList<OptionValue>();

        int currentIndex = 0;
        for(SequenceAlignmentDocument doc : alignments) {
            // Length of the first sequence, rounded to the nearest thousand: 1499 gives 1, and
            // 1500 gives 2.
            int length = (doc.getSequence(0).getSequenceLength()+500)/1000;
            // The value name is the index as a string, which getSelectedAlignmentIndex parses back
            // into an int.
            alignmentNames.add(new OptionValue(""+currentIndex++, doc.getName(), StringUtilities.commaFormat(length)+" kbp"));
        }
        alignmentOption = addComboBoxOption("currentAlignment", "Alignment:", alignmentNames, alignmentNames.get(0));
        ((JComboBox)alignmentOption.getComponent()).setPrototypeDisplayValue("LCB 100 (500kbp)");
        alignmentOption.setRestorePreferenceApplies(false);

        SimpleListener simpleListener = new SimpleListener() {
            public void objectChanged() {
                if(!updating && !SequenceViewerAlignmentListOptions.this.manager.selectAlignment(getSelectedAlignmentIndex())) {
                    selectCurrentAlignment();
                }
            }
        };
        alignmentOption.addChangeListener(simpleListener);
    }

    public int getSelectedAlignmentIndex() {
        return Integer.parseInt(alignmentOption.getValue().getName());
    }

    private boolean updating = false;
    /**
     * Sets the combo box to the manager's index while updating is true, so the change listener
     * does nothing during the reset.
     */
    public void selectCurrentAlignment() {
        updating = true;
        alignmentOption.setValueFromString(""+ manager.getCurrentAlignmentIndex());
        updating = false;
    }
}
