/*
 * Menu action that lets the user renumber residues in one of two ways, picked by
 * manager.isSingleSequenceView(). In that view it asks for a new origin position; otherwise it
 * asks for a new start position and a reversed flag for the first document. Each dialog is modal,
 * and manager.editing is changed only when the user confirms it.
 */
package com.nordedex.plugins.sequenceviewer.actions;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.event.ActionEvent;

public class ChangeNumberingAction extends GeneiousAction {
    private SequenceViewerManager manager;

    public ChangeNumberingAction(SequenceViewerManager manager) {
        super(getActionOptions());
        this.manager = manager;
    }

    public void actionPerformed(ActionEvent e) {
        // The view type picks the dialog: the single-sequence view gets the origin-offset dialog,
        // and every other view gets the start-position dialog.
        if(manager.isSingleSequenceView()) {
            circularChangeNumbering();
        }
        else {
            linearChangeNumbering();
        }
    }

    private void circularChangeNumbering() {
        CircularChangeNumberingOptions options = new CircularChangeNumberingOptions(manager);
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            // getOffset() is already zero-based, so the one-based position the user typed is never
            // passed through unchanged.
            manager.editing.setOriginOffset(options.getOffset());
        }
    }

    private void linearChangeNumbering() {
        // The dialog is built from a duplicate of document 0, and the renumbering below also
        // targets index 0, so only the first document is ever renumbered.
        LinearChangeNumberingOptions options = new LinearChangeNumberingOptions(manager.duplicateDocumentAt(0));
        if (Dialogs.showOptionsDialog(options, "Change Numbering", true)) {
            int newStartPosition = options.getStartPosition();
            boolean reversed = options.isReversed();

            manager.editing.changeOriginalNumbering(0, newStartPosition, reversed);
        }
    }

    /**
     * Static because the constructor must pass the result to super() before any instance fields
     * exist.
     */
    public static GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Change Residue Numbering...", "Change the original residue numbering of the selected sequence document")
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.34).setProOnly(true);
    }
}
