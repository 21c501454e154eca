/*
 * A dialog button action that resets a set of options to their default values when pressed.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;

class RestoreDefaultsAction extends Dialogs.DialogAction {
    final Options options;
    final ColorsDialogOwner owner;

    RestoreDefaultsAction(ColorsDialogOwner owner, String name, Options options) {
        super(name);
        this.owner = owner;
        this.options = options;
    }

    /**
     * Resets the held options to their defaults; the owner and name play no part here, and the
     * result is always false.
     */
    public boolean performed(GDialog dialog) {
        options.restoreDefaults();
        return false;
    }
}
