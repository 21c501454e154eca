/*
 * Opens a dialog holding a generator's advanced options panel, with a Done button that also acts
 * as cancel and a Restore Defaults button. The wrapper's options drive the panel shown, the title
 * and whether restoring defaults is possible.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.sequenceviewer.annotations.RealTimeAnnotationManager.GeneratorWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.virion.jam.util.SimpleListener;

class PreferencesEditor implements ActionListener {
        final String preferenceKey;
        final GeneratorWrapper wrapper;

        PreferencesEditor(GeneratorWrapper generatorWrapper, String id) {
            this.wrapper = generatorWrapper;
            this.preferenceKey = id;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DialogButtonAction close = new DialogButtonAction(this, "Done");
            final GButton restoreButton = new GButton(new RestoreDefaultsAction(this, "Restore Defaults"));

            // A change listener keeps the restore button enabled only while canRestoreDefaults
            // reports true; the line after it sets the initial state.
            wrapper.options.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    restoreButton.setEnabled(wrapper.options.canRestoreDefaults());
                }
            });
            restoreButton.setEnabled(wrapper.options.canRestoreDefaults());

            String title = wrapper.generator.getNameInSequenceViewer();

            // The title is the generator's viewer name plus " Advanced Options" when basic options
            // exist, or plus " Options" otherwise.
            title += (wrapper.options.hasBasicOptions() ? " Advanced" : "") + " Options";
            Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{close}, title, wrapper.manager.sequenceViewer.parentWindow, Dialogs.DialogIcon.NO_ICON);
            options.setMaxHeight(1024);
            options.setMaxWidth(1400);
            // Using Done as the cancel button makes closing the dialog behave like Done.
            options.setCancelButton(close);

            GPanel buttons = new GPanel();
            buttons.add(restoreButton);

            Dialogs.showDialog(options, wrapper.options.getAdvancedPanel(), buttons);
        }
    }
