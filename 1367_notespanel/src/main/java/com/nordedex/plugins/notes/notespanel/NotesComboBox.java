/*
 * Edits a string note by picking from a fixed list in a combo box. A "No value" entry is placed at
 * index 0 and stands for null. getValueFromEditingComponent and setValueOnEditingComponent convert
 * between that entry and null in both directions. Item events are forwarded to the base class's
 * change listener, and showing the editor opens the drop-down at once.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class NotesComboBox extends NoteFieldComponent<String, JComboBox> {

    /**
     * The caller's items with the placeholder prepended, so every real item's index is one higher
     * than in the array passed in.
     */
    private final String[] items;

    public NotesComboBox(String[] items, NoteFieldComponent dependentComponent, FocusHandler focusListener) {
        super(dependentComponent, focusListener);
        this.items = getItems(items);
    }

    protected JComboBox createEditingComponent() {
        return new GComboBox(items);
    }

    protected String valueToString(String s) {
        return s;
    }

    private static String[] getItems(String[] items) {
        // For example, {"A", "B"} becomes {"No value", "A", "B"}.
        String[] actualItems = new String[items.length+1];
        actualItems[0] = "No value";
        System.arraycopy(items, 0, actualItems, 1, items.length);
        return actualItems;
    }

    @Override
    protected void showEditingComponent(boolean show) {
        super.showEditingComponent(show);
        if(show) {
            // Opens the list as soon as the editor is shown, so a single click can pick a value.
            getEditingComponent().showPopup();
        }
    }

    @Override
    protected boolean editingComponentStillHasFocus() {
        // Always true, whatever the combo's real focus state.
        return true;
    }

    @Override
    protected void addChangeListenerToEditingComponent(final ChangeListener listener) {
        // A JComboBox fires an item event for the deselected item and another for the selected
        // one, so one user choice can reach the listener twice. The event source is this
        // ItemListener, not the combo.
        getEditingComponent().addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                listener.stateChanged(new ChangeEvent(this));
            }
        });
    }

    public int getSelectedIndex() {
        // JComboBox reports -1 when nothing is selected, and Math.max(-1, ...) keeps that as the
        // floor.
        return Math.max(-1, getEditingComponent().getSelectedIndex());
    }

    @Override
    protected String getValueFromEditingComponent() {
        // The placeholder at index 0 maps back to null.
        if(getSelectedIndex() == 0) {
            return null;
        }
        return (String)getEditingComponent().getItemAt(getSelectedIndex());
    }

    @Override
    protected void setValueOnEditingComponent(String value) {
        // Null selects the placeholder, which reverses the mapping in
        // getValueFromEditingComponent.
        getEditingComponent().setSelectedItem(value == null ? getEditingComponent().getItemAt(0) : value);
    }

}
