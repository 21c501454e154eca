/*
 * A dialog button action whose press does no work here and returns true.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class DeleteDialogAction extends Dialogs.DialogAction {
    final EditDialogContext owner;

    DeleteDialogAction(EditDialogContext owner, String name) {
        super(name);
        this.owner = owner;
    }

    public boolean performed(GDialog dialog) {
        return true;
    }
}
