/*
 * An action built from the given options that keeps a reference to its MenuActionFactory.
 * Performing it always throws a RuntimeException, so only its options and state are usable.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

class UnusedExternalAction extends GeneiousAction{
    final MenuActionFactory owner;

    UnusedExternalAction(MenuActionFactory factory, GeneiousActionOptions options) {
        super(options);
        this.owner = factory;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        throw new RuntimeException("Shouldn't be called");
    }
}
