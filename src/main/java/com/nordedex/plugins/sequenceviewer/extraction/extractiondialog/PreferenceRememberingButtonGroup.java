/*
 * Groups buttons so only one is selected at a time, restores the selection from a stored list
 * index and saves the index again whenever the selection changes. The constructor adds the
 * buttons, then restores, then attaches the saving listener, so restoring does not write back.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog;

import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A button group that stores the index of the selected button in preferences and restores it on creation.
 */
public class PreferenceRememberingButtonGroup extends ButtonGroup {

    private final java.util.List<? extends AbstractButton> buttons;


    public PreferenceRememberingButtonGroup(List<? extends AbstractButton> buttons, String radioButtonPref, final Preferences preferences, AbstractButton defaultValue) {
        this.buttons = buttons;
        for (AbstractButton button : buttons) {
            add(button);
        }

        setPreferences(radioButtonPref, preferences, defaultValue);
    }

    private void setSelected(int index) {
        buttons.get(index).setSelected(true);
    }

    private int indexOfSelected() {
        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    private void addChangeListener(ChangeListener changeListener) {
        for (AbstractButton button : buttons) {
            button.addChangeListener(changeListener);
        }
    }

    private void setPreferences(final String radioButtonPref, final Preferences preferences, AbstractButton defaultValue) {
        // Falls back to the default button's position; if that button is absent, indexOf gives -1.
        // Example: with three buttons, a stored 5 or -1 fails the range check and no button is
        // selected.
        int i = preferences.getInt(radioButtonPref, buttons.indexOf(defaultValue));
        if (i >= 0 && i < buttons.size()) {
            setSelected(i);
        }

        // Fires on every state change of any button, including deselection.
        addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int i = indexOfSelected();
                // Nothing is saved while no button is selected.
                if (i >= 0) {
                    preferences.putInt(radioButtonPref, i);
                }
            }
        });
    }
}
