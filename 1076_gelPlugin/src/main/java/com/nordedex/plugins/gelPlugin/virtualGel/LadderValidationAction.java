package com.nordedex.plugins.gelPlugin.virtualGel;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

/**
 * Keeps the dialog open when the ladder text does not parse, so invalid ladders are never
 * accepted.
 */
class LadderValidationAction extends Dialogs.DialogAction {
    final LaddersEditPanel panel;
    final GelPanelOptions$6 owner;

    /**
     * Creates a dialog action that validates the edited ladders before accepting them.
     *
     * @param label  the label of the button.
     * @param panel  the panel holding the ladders text.
     */
     LadderValidationAction(GelPanelOptions$6 owner, String label, LaddersEditPanel panel) {
        super(label);
         this.owner = owner;
         this.panel = panel;
    }

    /**
     * Returns false after showing the parse error, which leaves the dialog open for editing.
     */
    public boolean performed(GDialog dialog) {
        String error = new Ladder.LadderParser(panel.getText()).getError();
        if (error == null) {
            return Dialogs.OK.performed(dialog);
        }
        Dialogs.showMessageDialog(error, "Ladders File Error");
        return false;
    }
}
