/*
 * Edits a String note field through a drop-down whose entries are the supplied choices preceded by
 * a "No value" entry at index 0. That entry stands for null: reading index 0 gives null and
 * setting null selects it, while any other selection returns that item's text. Item selection
 * changes are forwarded as ChangeEvents.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class NotesComboBox extends NoteFieldComponent<String, JComboBox> {
    private final String[] items;

    public NotesComboBox(String[] dropDown, FieldEditor noteFieldEditor, FieldEditor.FocusRequester focusRequester) {
        super(noteFieldEditor, focusRequester);
        items = getItems(dropDown);

    }

    protected JComboBox createEditingComponent() {
        return new GComboBox(items);
    }

    protected String valueToString(String value) {
        return value;
    }

    private static String[] getItems(String[] dropDown) {
        // Example: choices {A, B} become {No value, A, B}, so the choice at position i ends up at
        // index i+1.
        String[] items = new String[dropDown.length + 1];
        items[0] = "No value";
        System.arraycopy(dropDown, 0, items, 1, dropDown.length);
        return items;
    }

    @Override
    protected void showEditingComponent(boolean showed) {
        super.showEditingComponent(showed);
        // The popup is requested only when the editor is being shown and the combo box is already
        // on screen.
        if (showed && getEditingComponent().isShowing()) {
            getEditingComponent().showPopup();
        }
    }

    protected boolean editingComponentStillHasFocus() {
        return true;
    }

    protected void addChangeListenerToEditingComponent(final ChangeListener listener) {
        getEditingComponent().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                listener.stateChanged(new ChangeEvent(this));

            }
        });

    }

    public int getSelectedIndex() {
        return Math.max(-1, getEditingComponent().getSelectedIndex());
    }

    protected String getValueFromEditingComponent() {
        // Index 0 is the "No value" entry, so it reads as null; any other index returns the text
        // of its item.
        return (getSelectedIndex() == 0 ? null : (String) getEditingComponent().getItemAt(getSelectedIndex()));
    }

    @Override
    protected void setValueOnEditingComponent(String value) {
        // Null selects the "No value" entry; any other string is passed as is, and a non-editable
        // JComboBox selects it only if it is one of the items.
        getEditingComponent().setSelectedItem(value == null ? getEditingComponent().getItemAt(0) : value);
    }

}
