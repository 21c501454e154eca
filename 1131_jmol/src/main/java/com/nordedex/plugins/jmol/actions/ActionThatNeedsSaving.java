/*
 * Base for menu actions that change the structure's appearance: once a subclass's work in
 * _actionDone has run, the shared save action is enabled so the change can be saved.
 */
package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

public abstract class ActionThatNeedsSaving extends NordedexAction {
    private final SaveAction currentSaveAction;

    protected ActionThatNeedsSaving(GeneiousActionOptions options, SaveAction currentSaveAction) {
        super(options);
        this.currentSaveAction = currentSaveAction;
    }

    public void actionDone(ActionEvent event) {
        _actionDone();
        currentSaveAction.setEnabled(true);
    }

    /**
     * Subclasses put their effect here; it runs before the save action is enabled.
     */
    public abstract void _actionDone();
}
