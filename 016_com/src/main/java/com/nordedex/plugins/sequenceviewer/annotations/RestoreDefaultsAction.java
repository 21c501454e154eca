/*
 * Swing action with a given label that, when triggered, restores the default option values of the
 * owner's wrapper.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RestoreDefaultsAction extends AbstractAction {
    final GeneratorWrapperHandler owner;

    RestoreDefaultsAction(GeneratorWrapperHandler owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.wrapper.options.restoreDefaults();
    }
}
