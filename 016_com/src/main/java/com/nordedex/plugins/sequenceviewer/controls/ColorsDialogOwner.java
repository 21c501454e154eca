/*
 * Adds a Swing action that opens the options dialog for the color scheme currently selected in a
 * SequenceViewerColorOptions. actionPerformed hands off to the scheme's own Runnable when there is
 * one. Otherwise it builds a modal dialog with the caller's done action and a Restore Defaults
 * action. It reads and sets the owner's shared showingColorOptions flag, and the done action
 * supplied by SequenceViewerColorOptions clears that flag again when the dialog closes.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.virion.jam.util.SimpleListener;

/**
 * Shows the options dialog of the current color scheme.
 */
class ColorsDialogOwner extends AbstractAction {

    final SequenceViewerColorOptions colorOptions;
    final Dialogs.DialogAction doneAction;

    ColorsDialogOwner(SequenceViewerColorOptions colorOptions, String text, Dialogs.DialogAction doneAction) {
        super(text);
        this.colorOptions = colorOptions;
        this.doneAction = doneAction;
    }

    public void actionPerformed(ActionEvent e) {
        // A scheme that supplies its own Runnable takes precedence, and no dialog or flag handling
        // happens in that case.
        Runnable runnable = colorOptions.colors.getRunnableOptions();
        if (runnable != null){
            runnable.run();
            return;
        }
        // This flag is still true while a dialog from an earlier click is open, so a second click
        // opens nothing.
        if(colorOptions.showingColorOptions.get()) {
            return;
        }
        final Options options = colorOptions.colors.getOptions();
        colorOptions.colors.getCurrentScheme().refreshOptions(); // refresh before the dialog opens
        final Dialogs.DialogAction restoreDefaults = new RestoreDefaultsAction(this, "Restore Defaults", options);
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                restoreDefaults.setEnabled(options.canRestoreDefaults());
            }
        });
        restoreDefaults.setEnabled(options.canRestoreDefaults());

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{doneAction, restoreDefaults}, colorOptions.colors.getLabel() + " Color Options", colorOptions.manager.canvas, Dialogs.DialogIcon.NO_ICON);

        // Closing through the window's cancel path also runs doneAction, so the
        // showingColorOptions flag is cleared however the dialog is dismissed.
        dialogOptions.setCancelButton(doneAction);
        dialogOptions.setModal(true);
        dialogOptions.setAllowAsOwnerOfOtherDialogs(true);
        // The flag is set before the modal call blocks, and it stays set until doneAction clears
        // it.
        colorOptions.showingColorOptions.set(true);
        options.setVisible(true);
        String what = colorOptions.colors.getHelp();
        if (what != null){
            // When help text exists, the dialog gets 50 extra pixels of height so the expandable
            // help area has room below the options panel.
            dialogOptions.setMaxHeight(dialogOptions.getMaxDimensions().height + 50);
            dialogOptions.setMoreOptionsButtonText("Show Help", "Hide Help");
            Dialogs.showMoreOptionsDialog(dialogOptions, options.getPanel(), Dialogs.createTextComponentForDialog(what, true, dialogOptions));
        }
        else{
            Dialogs.showDialog(dialogOptions, options.getPanel());
        }
        // This runs only after the modal dialog returns, so the options stay visible for exactly
        // as long as the dialog is open.
        options.setVisible(false);
    }
}
