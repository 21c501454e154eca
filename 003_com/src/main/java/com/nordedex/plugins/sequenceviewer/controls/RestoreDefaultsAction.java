/*
 * Wraps an Options instance in a labelled dialog action. When the dialog invokes performed, every
 * option is reset to its default and false is returned to the dialog.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;

class RestoreDefaultsAction extends Dialogs.DialogAction {
    final Options options;
    final SequenceViewerControls$5 owner;

    RestoreDefaultsAction(SequenceViewerControls$5 owner, String text, Options options) {
        super(text);
        this.owner = owner;
        this.options = options;
    }

    public boolean performed(GDialog dialog) {
        options.restoreDefaults();
        return false;
    }

}
