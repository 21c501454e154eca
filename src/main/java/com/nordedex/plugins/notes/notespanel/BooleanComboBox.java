/*
 * Edits a Boolean note field through a two-entry drop-down, where the first entry stands for true
 * and the second for false. The overrides convert between the value and the selected index, and
 * each item selection change is forwarded to the supplied ChangeListener as a ChangeEvent.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class BooleanComboBox extends NoteFieldComponent<Boolean, JComboBox> {
    private final String[] items;

    public BooleanComboBox(String[] items, FieldEditor fieldEditor, FieldEditor.FocusRequester focusRequester) {
        super(fieldEditor, focusRequester);
        this.items = items;
    }

    protected JComboBox createEditingComponent() {
        return new GComboBox(items);
    }

    protected String valueToString(Boolean value) {
        // true gives items[0], false gives items[1], and null gives null rather than any entry's
        // text.
        return (value == null ? null : items[value ? 0 : 1]);
    }

    @Override
    protected void showEditingComponent(boolean showed) {
        super.showEditingComponent(showed);
        if (showed) {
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
        // JComboBox reports -1 when nothing is selected, so -1 is the lowest index callers can
        // see.
        return Math.max(-1, getEditingComponent().getSelectedIndex());
    }

    protected Boolean getValueFromEditingComponent() {
        // With no selection the value is null; otherwise only index 0 reads as true, so every
        // other index reads as false.
        if (getSelectedIndex() < 0) {
            return null;
        }
        return getEditingComponent().getSelectedIndex() == 0;
    }

    @Override
    protected void setValueOnEditingComponent(Boolean value) {
        // Null and false both select the second entry, so a null value is shown as false.
        getEditingComponent().setSelectedItem(getEditingComponent().getItemAt(value != null && value ? 0 : 1));
    }

}
