/*
 * Defines a dialog action that holds a PreferencesEditor owner; its performed handler does nothing
 * else and always returns true.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class DialogButtonAction extends Dialogs.DialogAction {
    final PreferencesEditor owner;
    DialogButtonAction(PreferencesEditor owner, String name) {
        super(name);
        this.owner = owner;
    }
    public boolean performed(GDialog dialog) {
        return true;
    }
}
