/*
 * A dialog button action that keeps the show-options action given at construction; when pressed it
 * does nothing with the dialog and returns true.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class AlwaysPerformAction extends Dialogs.DialogAction {
    final DocumentOperationGUI.ShowOptionsDialogAction showOptionsAction;

    AlwaysPerformAction(DocumentOperationGUI.ShowOptionsDialogAction showOptionsAction, String text) {
        super(text);
        this.showOptionsAction = showOptionsAction;
    }

    @Override
    public boolean performed(GDialog dialog) {
        return true;
    }
}
