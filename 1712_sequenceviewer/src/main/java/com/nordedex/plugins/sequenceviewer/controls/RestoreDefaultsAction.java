package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;

/**
 * Dialog button that resets the options to their defaults without closing the dialog.
 */
class RestoreDefaultsAction extends Dialogs.DialogAction {
    final Options options;
    final SequenceViewerColorOptions$3 owner;

    RestoreDefaultsAction(SequenceViewerColorOptions$3 owner, String s, Options options) {
        super(s);
        this.owner = owner;
        this.options = options;
    }

    /**
     * Restores the default values of the options and keeps the dialog open.
     *
     * @param dialog the dialog of interest
     * @return true if the dialog should close, false if not
     */
    public boolean performed(GDialog dialog) {
        // Returning false keeps the dialog open so the restored values can be seen.
        options.restoreDefaults();
        return false;
    }
}
