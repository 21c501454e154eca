/*
 * Declares what a license dialog must be given: its buttons, the default button, and the handler
 * run when a dialog action completes.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

/**
 * Supplies the buttons of a license dialog
 */
abstract class DialogButtons {
    abstract Dialogs.DialogAction[] getButtons();
    abstract Dialogs.DialogAction getDefaultButton();

    protected abstract boolean performDialogAction(GDialog dialog);
}
