package com.nordedex.plugins.jmol.actions;

import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;

import java.awt.event.ActionEvent;

/**
 * Any action that needs to allow state to be updated with the appearance of the jmol viewer
 */
public abstract class ActionThatNeedsSaving extends NordedexAction {


    private final SaveAction currentSaveAction;

    /**
     * @param currentSaveAction a hook into {@link #currentSaveAction}, which will be enabled when executing {@link #actionDone(java.awt.event.ActionEvent)}...
     */
    protected ActionThatNeedsSaving(GeneiousActionOptions options, SaveAction currentSaveAction) {
        super(options);
        this.currentSaveAction = currentSaveAction;
    }

    public void actionDone(ActionEvent e) {
        _actionDone();
        // Saving is enabled only after the subclass work has finished; if _actionDone throws, the
        // save button stays as it was.
        currentSaveAction.setEnabled(true);
    }

    /**
     * Override this instead of {@link #actionDone(java.awt.event.ActionEvent)}
     */
    public abstract void _actionDone();
}
