package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

/**
 * OK action for a file name dialog that refuses to close until the name is accepted.
 */
class FileNameValidationAction extends Dialogs.DialogAction {
    final Options.StringOption option;
    final SequenceViewerControls$7 owner;

    FileNameValidationAction(SequenceViewerControls$7 owner, String s, Options.StringOption stringOption) {
        super(s);
        this.owner = owner;
        option = stringOption;
    }

    /**
     * Checks the entered file name and keeps the dialog open while it is not allowed.
     *
     * @param dialog the dialog of interest
     * @return true if the dialog should close, false if not
     */
    public boolean performed(GDialog dialog) {
        // A non-null result is the message describing why the name is not allowed.
        String error = FileUtilities.isFileNameAllowed(option.getValue());
        if(error != null) {
            Dialogs.showMessageDialog(error);
            return false;
        }
        return true;
    }
}
