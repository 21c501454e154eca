/*
 * Swing action that restores the owner's default preferences and then saves them to the editor's
 * target, so the defaults are what gets written.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RestoreDefaultsAction extends AbstractAction {
    final PreferencesEditor editor;

    RestoreDefaultsAction(PreferencesEditor o, String s) {
        super(s);
        editor = o;
    }

    public void actionPerformed(ActionEvent e) {
        editor.owner.preferences.restoreDefaults();
        editor.owner.preferences.savePreferences(editor.target);
    }
}
