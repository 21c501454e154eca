/*
 * Swing action for the Restore Defaults button in the advanced options dialog, resetting the
 * listener state's advanced options.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RestoreDefaultsAction extends AbstractAction {
    final AdvancedOptionsListener listener;

    RestoreDefaultsAction(AdvancedOptionsListener listener, String name) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        listener.state.advancedOptions.restoreDefaults();
    }
}
