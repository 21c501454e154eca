/*
 * Dialog button action that accepts only when the given string option holds an allowed file name.
 * Otherwise it shows the returned message and reports failure.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

/**
 * Overrides DialogAction to check the given option is set using a valid file name.
 */
class FileNameCheckAction extends Dialogs.DialogAction {
    final Options.StringOption option;

    FileNameCheckAction(SequenceViewerControls$2 parent, String name, Options.StringOption option) {
        super(name);
        this.option = option;
    }

    @Override
    public boolean performed(GDialog gdialog) {
        // isFileNameAllowed gives null for an allowed name, or else a message, which is shown to
        // the user.
        String invalidName = FileUtilities.isFileNameAllowed(option.getValue());
        if (invalidName != null) {
            Dialogs.showMessageDialog(invalidName);
            return false;
        }
        return true;
    }
}
