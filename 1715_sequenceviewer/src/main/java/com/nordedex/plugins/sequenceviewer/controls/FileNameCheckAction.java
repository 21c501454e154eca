/*
 * Dialog action that checks the value of a string option as a file name when it is pressed. A
 * rejected name shows the returned error message and gives false, and an accepted name gives true.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

class FileNameCheckAction
        extends Dialogs.DialogAction
{
    final SequenceViewerControls$7 owner;
    final Options.StringOption fileNameOption;

    FileNameCheckAction(SequenceViewerControls$7 owner, String text, Options.StringOption fileNameOption)
    {
        super(text);
        this.owner = owner;
        this.fileNameOption = fileNameOption;
    }

    public boolean performed(GDialog dialog)
    {
        // A non-null result is the error text to show; null means the name is allowed.
        String errorMsg = FileUtilities.isFileNameAllowed(fileNameOption.getValue());
        if (errorMsg != null)
        {
            Dialogs.showMessageDialog(errorMsg);
            return false;
        } else
        {
            return true;
        }
    }
}
