/*
 * A dialog action with the given label that holds the restore-defaults listener that created it;
 * performing it does nothing except return true.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class ConfirmDialogAction extends Dialogs.DialogAction{

    final RestoreDefaultsDialogListener owner;

    ConfirmDialogAction(RestoreDefaultsDialogListener owner, String actionString) {
        super(actionString);
        this.owner = owner;
    }

    @Override
    public boolean performed(GDialog dialog) {
        return true;
    }
}
