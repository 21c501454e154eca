package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs.DialogAction;
import com.nordedex.geneious.publicapi.components.GDialog;

/**
 * The buttons of the welcome dialog, which also saves the chosen data location.
 */
abstract class DialogChoice {
    abstract DialogAction[] getActions();

    abstract DialogAction getDefaultButton();

    /**
     * Saves the data location chosen in the dialog.
     *
     * @return whether it was saved, so the dialog may close
     */
    protected abstract boolean applyDataLocation(GDialog dialog);
}
