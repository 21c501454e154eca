/*
 * Dialog button action for a results prompt. Pressing it does nothing except return true from
 * performed, and the owning prompt thread is kept in a field.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;

class NoOpDialogAction extends Dialogs.DialogAction {
    final AnnotationEditor.ResultsPromptThread owner;
    NoOpDialogAction(AnnotationEditor.ResultsPromptThread owner, String label) {
        super(label);
        this.owner = owner;
    }

    public boolean performed(GDialog dialog) {
        return true; /* passed */
    }
}
