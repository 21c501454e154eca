/*
 * Opens a dialog that renumbers the residues of the viewed sequence and applies the result through
 * the viewer's editor. The kind of dialog depends on whether the sequence is circular: a circular
 * sequence gets a new origin, and a linear one gets a new start number for the first sequence.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.awt.event.ActionEvent;

public class ChangeNumberingAction extends GeneiousAction {
    private SequenceViewerContext manager;

    public ChangeNumberingAction(SequenceViewerContext manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Circularity decides the kind of change: a circular sequence is rotated to a new origin,
        // while a linear one keeps its residues and only changes how they are counted.
        if (manager.isCircular())
            circularChangeNumbering();
        else
            linearChangeNumbering();
    }

    private void circularChangeNumbering() {
        CircularChangeNumberingOptions options = new CircularChangeNumberingOptions(manager);
        // The edit runs only when the dialog returns true, so cancelling leaves the sequence
        // untouched; getOffset has already turned the 1-based entry into a 0-based origin.
        if (Dialogs.showOptionsDialog(
                options,
                "Change Numbering",
                true))
            manager.editor.setOrigin(options.getOffset());
    }

    private void linearChangeNumbering() {
        LinearChangeNumberingOptions options = new LinearChangeNumberingOptions(manager.getSequence(0));
        if (Dialogs.showOptionsDialog(
            options,
            "Change Numbering",
            true)) {
            int startNumber = options.getStartNumber();
            boolean relative = options.isRelativeNumbering();
            // Applies to sequence index 0, the same sequence the options were built from.
            manager.editor.changeNumbering(0, startNumber, relative);
        }
    }

    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Change Residue Numbering...", "Change the original residue numbering of the selected sequence document")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.34)
            .setLicensedOnly(true);
    }

}
