package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.Component;

/**
 * Asks to save the viewers' changes before an operation runs on the viewed documents. The work is
 * done by {@link ViewersPanelUtilities}.
 */
public class SaveChangesPrompt {
    private SaveChangesPrompt() {
    }

    /**
     * @param saveAction        the viewers' save action (enabled while there are unsaved changes), or null
     * @param message           why the changes should be saved
     * @param saveFailedMessage the question asked when saving fails: go on anyway?
     * @param owner             the owner of the dialogs, or null
     * @return true to go on: no changes, saved, not saved by choice, or going on after a failed save
     */
    public static boolean confirm(GeneiousAction saveAction, String message, String saveFailedMessage, Component owner) {
        return ViewersPanelUtilities.saveChangesBeforeContinuing(saveAction, message, saveFailedMessage, owner);
    }
}
