/*
 * Opens a dialog with a generator's advanced options panel. The dialog has a Done action and,
 * beside it, a Restore Defaults button whose enabled state follows the wrapper's shared options.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.virion.jam.util.SimpleListener;

class AdvancedOptionsAction implements ActionListener {
    AdvancedOptionsAction(RealTimeAnnotationManager.GeneratorWrapper wrapper) {
        this.wrapper = wrapper;
    }

    final RealTimeAnnotationManager.GeneratorWrapper wrapper;

    public void actionPerformed(ActionEvent e) {
        ConfirmAction action = new ConfirmAction(this, "Done");
        GButton restoreDefaults = new GButton(new RestoreDefaultsAction(this, "Restore Defaults"));
        // Each click registers a new change listener on the shared options, so the button is
        // enabled or disabled as the options are edited while the dialog is open.
        wrapper.options.addChangeListener(new SimpleListener() {
            final GButton restoreButton = restoreDefaults;
            @Override
            public void objectChanged() {
                restoreButton.setEnabled(wrapper.options.canRestoreDefaults());
            }
        });
        // This initial state is needed because the listener only reacts to later changes.
        restoreDefaults.setEnabled(wrapper.options.canRestoreDefaults());
        // For a generator named "Motifs", the title is "Motifs Advanced Options" when basic
        // options exist and "Motifs Options" otherwise.
        String title = wrapper.generator.getNameInSequenceViewer() + (wrapper.options.hasBasicOptions() ? " Advanced" :"") + " Options";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new Dialogs.DialogAction[] { action },
                title,
                wrapper.manager.viewer.canvas,
                Dialogs.DialogIcon.NO_ICON
        );
        dialogOptions.setMaxHeight(1024);
        dialogOptions.setMaxWidth(1400);
        // Because the same action is also the cancel button, closing the dialog behaves like
        // pressing Done.
        dialogOptions.setCancelButton(action);
        GPanel panel = new GPanel();
        panel.add(restoreDefaults);
        Dialogs.showDialog(dialogOptions, wrapper.options.getAdvancedPanel(), panel);
    }
}
