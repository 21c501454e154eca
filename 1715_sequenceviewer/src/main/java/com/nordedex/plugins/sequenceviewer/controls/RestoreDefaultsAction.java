/*
 * Dialog action that calls restoreDefaults on the given Options when it is pressed. Its performed
 * method always returns false, whatever the reset did.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;

class RestoreDefaultsAction extends Dialogs.DialogAction {
    final SequenceViewerColorOptions$1 owner;
    final Options options;

    RestoreDefaultsAction(SequenceViewerColorOptions$1 owner, String name, Options options) {
        super(name);
        this.owner = owner;
        this.options = options;
    }

    public boolean performed(GDialog dialog) {
        options.restoreDefaults();
        return false;
    }
}
