/*
 * Action that restores the last saved appearance by delegating to the owning group's
 * restoreSavedState with its writer. Nothing is sent when the saved state is empty.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.plugins.jmol.ScriptWriter;

class ResetToSavedAction extends ResetActions.ScriptedAction {
    final ScriptWriter writer;
    final ResetActions owner;

    ResetToSavedAction(ResetActions owner, String name, String description, SelectionState selection, SaveAction saveAction, ScriptWriter writer) {
        owner.super(name, description,
                selection, saveAction);
        this.owner = owner;
        this.writer = writer;
    }

    @Override
    protected void perform() {
        owner.restoreSavedState(writer);
    }
}
