/*
 * Button action that resets the options of the dialog listener's generator state to their
 * defaults.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RestoreDefaultsAction extends AbstractAction {

    final RestoreDefaultsDialogListener dialogListener;

    RestoreDefaultsAction(RestoreDefaultsDialogListener dialogListener, String name) {
        super(name);
        this.dialogListener = dialogListener;
    }

    public void actionPerformed(ActionEvent e) {
        // The button's enabled state is kept current by the dialog's change listener.
        dialogListener.state.options.restoreDefaults();
    }
}
