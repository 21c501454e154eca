/*
 * Dialog button whose performed method does nothing but return true; the label goes to the
 * superclass and the owner is kept in a field.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

/**
 * Dialog action that only closes the dialog.
 */
class CancelAction extends Dialogs.DialogAction {
    final SequenceViewerEditing$3 owner;

    CancelAction(SequenceViewerEditing$3 string, String string2) {
        super(string2);
        owner = string;
    }

    public boolean performed(GDialog dialog) {
        return true;
    }
}
