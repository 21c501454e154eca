/*
 * Dialog button action whose press does nothing except return true; it queues no operation and
 * selects no documents.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class ConfirmDialogAction extends Dialogs.DialogAction {
    final SequenceViewerEditing$3 owner;

    ConfirmDialogAction(SequenceViewerEditing$3 outer, String s) {
        super(s);
        owner = outer;
    }

    public boolean performed(GDialog dialog) {
        return true;
    }
}
