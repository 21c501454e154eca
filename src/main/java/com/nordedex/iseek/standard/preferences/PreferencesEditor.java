/*
 * Lists every key of the user-editable preferences node as editable name/value rows, sorted by
 * name ignoring case, inside an OK/Cancel dialog. OK writes each remaining row back and removes
 * keys that were listed at the start but are now gone. Cancel writes nothing.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.NameValuePair;
import com.nordedex.components.NameValuePairEditorPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class PreferencesEditor extends JPanel{
    /**
     * Edited in place by the editor panel; save reads its final contents.
     */
    private final List<NameValuePair> values = new ArrayList<NameValuePair>();
    /**
     * List copy taken after population, so rows deleted in the panel can be found at save time.
     */
    private final List<NameValuePair> initialValues;
    private final Preferences prefs = UserEditablePreferences.getUserEditablePreferences();

    private PreferencesEditor() {
        super(new BorderLayout());

        // A backing-store failure is rethrown unchecked, so no dialog is shown.
        try {
            populateValues(values, prefs);
        } catch (BackingStoreException e) {
            throw new RuntimeException(e);
        }
        initialValues =new ArrayList<NameValuePair>(values);
        NameValuePairEditorPanel nameValuePairEditorPanel = new NameValuePairEditorPanel(values, 10, false);

        add(new GLabel("<html>" +
                 "This window allows editing of advanced preferences consisting of name/value pairs.<br><br>" +
                 "You should only edit these values if you know what you are doing. In other words, don't<br>" +
                 "change these unless Geneious support staff have recommended you do so in order to work<br>" +
                 "around a problem or limitation in Geneious.<br>" +
                 "<br>" +
                 "<b>Warning: Increasing numeric options could cause Geneious to hang or crash</b>.<br><br>"+
                 "</html>"), BorderLayout.NORTH);
        add(nameValuePairEditorPanel, BorderLayout.CENTER);
        // Widens the editor 50 pixels beyond its natural width and fixes its preferred height at
        // 400.
        nameValuePairEditorPanel.setPreferredSize(new Dimension(nameValuePairEditorPanel.getPreferredSize().width + 50, 400));
    }

    public static void showPreferencesEditorDialog() {
        PreferencesEditor panel = new PreferencesEditor();

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit Preferences", null, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(800);
        options.setMaxHeight(600);

        Object result = Dialogs.showDialog(options, panel);
        if(result == Dialogs.OK) {
            panel.save();
        }
    }

    /**
     * Example: initial keys a and b, rows a and c after editing. Both a and c are put, a leaves
     * the removal set, and only b is removed. Rows are written back even when unchanged.
     */
    private void save() {
        Set<String> keysToRemove = new HashSet<String>();
        for(NameValuePair value : initialValues) {
            keysToRemove.add(value.getName());
        }
        for(NameValuePair value : values) {
            prefs.put(value.getName(), value.getValue());
            keysToRemove.remove(value.getName());
        }
        for(String key : keysToRemove) {
            prefs.remove(key);
        }
    }
    
    /**
     * A null node leaves the list empty. The empty-string default applies only if a key vanishes
     * between keys and get.
     */
    private void populateValues(List<NameValuePair> values, Preferences prefs) throws BackingStoreException {
        if(prefs == null) {
            return;
        }
        for(String key : prefs.keys()) {
            values.add(new NameValuePair(key, prefs.get(key, "")));
        }

        Collections.sort(values, new Comparator<NameValuePair>() {
            public int compare(NameValuePair o1, NameValuePair o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

}
