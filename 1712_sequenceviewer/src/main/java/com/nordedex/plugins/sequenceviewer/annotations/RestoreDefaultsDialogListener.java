/*
 * Opens a dialog holding a generator's advanced options panel, with a Done button and a Restore
 * Defaults button. That button's enabled state follows options.canRestoreDefaults() while the
 * dialog is open.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.virion.jam.util.SimpleListener;

class RestoreDefaultsDialogListener implements ActionListener {
    final RealTimeAnnotationManager.GeneratorState state;

    RestoreDefaultsDialogListener(RealTimeAnnotationManager.GeneratorState generatorState) {
        this.state = generatorState;
    }

    public void actionPerformed(ActionEvent e) {
        Dialogs.DialogAction ok = new ConfirmDialogAction(this, "Done");
        final GButton defaultsButton = new GButton(new RestoreDefaultsAction(this, "Restore Defaults"));
        // The listener re-evaluates the button whenever the options change, for example disabling
        // it right after a restore.
        state.options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                defaultsButton.setEnabled(state.options.canRestoreDefaults());
            }
        });
        // Sets the starting state here, since the listener only reacts to later changes.
        defaultsButton.setEnabled(state.options.canRestoreDefaults());
        // The title gains " Advanced" when hasBasicOptions() is true, giving "<name> Advanced
        // Options".
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{ok}, state.generator.getNameInSequenceViewer() + (state.options.hasBasicOptions() ? " Advanced" : "") + " Options", state.manager.viewer.getComponent(), Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxHeight(1024);
        dialogOptions.setMaxWidth(1400);
        // Done also serves as the cancel action, so closing the dialog any other way behaves like
        // Done.
        dialogOptions.setCancelButton(ok);
        GPanel extraComponentsPanel = new GPanel();
        extraComponentsPanel.add(defaultsButton);
        Dialogs.showDialog(dialogOptions, state.options.getAdvancedPanel(), extraComponentsPanel);
    }

}
