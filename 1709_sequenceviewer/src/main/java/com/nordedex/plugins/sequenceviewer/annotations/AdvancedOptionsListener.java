/*
 * Shows a modal dialog holding one generator state's advanced options panel, with a Restore
 * Defaults button below it. The button runs RestoreDefaultsAction, which calls back through this
 * listener's state. A change listener on the options keeps the button enabled only while the
 * options can be restored.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.virion.jam.util.SimpleListener;

class AdvancedOptionsListener implements ActionListener {
    final SequenceAnnotationGeneratorManager.GeneratorState state;

    AdvancedOptionsListener(SequenceAnnotationGeneratorManager.GeneratorState state) {
        this.state = state;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Dialogs.DialogAction BACK_ACTION = new Dialogs.DialogAction("Done") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };
        final GButton restoreDefaults = new GButton(new RestoreDefaultsAction(this, "Restore Defaults"));
        state.advancedOptions.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                restoreDefaults.setEnabled(state.advancedOptions.canRestoreDefaults());
            }
        });
        restoreDefaults.setEnabled(state.advancedOptions.canRestoreDefaults());
        // For a generator named X, this gives "X Advanced Options" when the options also have
        // basic options, otherwise "X Options".
        String title = state.generator.getNameInSequenceViewer() + (state.advancedOptions.hasBasicOptions() ? " Advanced" : "") + " Options";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{BACK_ACTION}, title, state.manager.sequenceViewer.getDialogOwner(), Dialogs.DialogIcon.NO_ICON);
        options.setMaxHeight(1024);
        options.setMaxWidth(1400);
        options.setCancelButton(BACK_ACTION);
        GPanel buttonPanel = new GPanel();
        buttonPanel.add(restoreDefaults);
        options.setAllowAsOwnerOfOtherDialogs(true);
        Dialogs.showDialog(options, state.advancedOptions.getAdvancedPanel(), buttonPanel);
    }
}
