/*
 * Lets the user renumber the first sequence in the viewer, choosing one of two dialogs by whether
 * sequence 0 wraps around. A wrapping sequence gets the circular dialog, whose answer moves the
 * origin through the editing model. Any other sequence gets the linear dialog, seeded from the
 * document for editing, whose start index and reverse flag are passed to the model's renumber
 * call. Nothing changes unless the modal dialog is confirmed.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.event.ActionEvent;

/**
 * An action to change the numbering.
 */
public class ChangeNumberingAction extends GeneiousAction {
    private SequenceViewerController manager;

    public ChangeNumberingAction(SequenceViewerController manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only sequence index 0 is checked, so the dialog choice follows the first sequence even
        // when others are shown.
        if (manager.hasWrapAround(0)) {
            circularChangeNumbering();
        } else {
            linearChangeNumbering();
        }
    }

    private void circularChangeNumbering() {
        CircularChangeNumberingOptions options = new CircularChangeNumberingOptions(manager);
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            // getOffset already converts the 1-based position typed by the user to the 0-based
            // origin the model takes.
            manager.editingModel.setOrigin(options.getOffset());
        }
    }

    private void linearChangeNumbering() {
        LinearChangeNumberingOptions options = new LinearChangeNumberingOptions(manager.getDocumentForEditing(0));
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            int startIndex = options.getStartIndex();
            boolean reverse = options.isReverse();
            // In reverse mode the start index is the highest number, start plus length minus one,
            // so the model numbers downward from it.
            manager.editingModel.renumber(0, startIndex, reverse);
        }
    }

    
    public static GeneiousActionOptions getActionOptions() {
        return (new GeneiousActionOptions("Change Residue Numbering...",
                "Change the original residue numbering of the selected sequence document"))
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.34)
                .setProOnly(true);
    }

}
