/*
 * Action that hands a complete reset to its owning ResetActions, passing its writer and the
 * reset-to-saved action, which resetToDefaults disables when no saved state exists.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.jmol.ScriptWriter;

class ResetCompletelyAction extends ResetActions.ScriptedAction {
    final ScriptWriter writer;
    final GeneiousAction savedAction;
    final ResetActions owner;

    ResetCompletelyAction(ResetActions owner, String name, String description, SelectionState selection, SaveAction saveAction, ScriptWriter writer, GeneiousAction savedAction) {
        // The qualified owner.super call supplies the enclosing instance that the inner
        // ScriptedAction needs.
        owner.super(name, description,
                selection, saveAction);
        this.owner = owner;
        this.writer = writer;
        this.savedAction = savedAction;
    }

    @Override
    protected void perform() {
        owner.resetToDefaults(writer, savedAction);
    }
}
