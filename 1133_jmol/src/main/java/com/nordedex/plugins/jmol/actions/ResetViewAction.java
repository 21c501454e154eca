/*
 * Action that sends the single reset command to restore the molecule's size and position. It keeps
 * its owner only because the inner ScriptedAction constructor requires one.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.plugins.jmol.ScriptWriter;

class ResetViewAction extends ResetActions.ScriptedAction {
    final ScriptWriter writer;
    final ResetActions owner;

    ResetViewAction(ResetActions owner, String name, String description, SelectionState selection, SaveAction saveAction, ScriptWriter writer) {
        owner.super(name, description, selection, saveAction);
        this.owner = owner;
        this.writer = writer;
    }

    @Override
    protected void perform() {
        writer.send("reset");
    }
}
