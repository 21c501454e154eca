/*
 * A dialog action that, when performed, asks the frame held by its owner's task to close and
 * returns true; the dialog argument is not used.
 */
package com.nordedex.utilities;

import com.nordedex.components.Dialogs;
import com.nordedex.components.GDialog;

public class DialogCloseAction extends Dialogs.Action {
    public final LowMemoryDialogRunnable owner;

    public DialogCloseAction(LowMemoryDialogRunnable owner, String name) {
        super(name);
        this.owner = owner;
    }

    // closes the frame being monitored
    @Override
    public boolean performAction(GDialog dialog) {
        owner.task.frame.requestClose();
        return true;
    }
}
