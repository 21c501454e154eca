/*
 * Adapts a combo box to the notes panel framework. The given vocabulary is shown after a leading
 * "No value" entry. Choosing that first entry reads back as null, and setting null selects it.
 * Item events are turned into change events for the superclass. Showing the editor also opens the
 * drop-down list.
 */
package com.nordedex.plugins.notes.notespanel;

import com.nordedex.geneious.publicapi.components.GComboBox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class NotesComboBox extends NotesComponentPanel<String, JComboBox>
{
    private final String[] items;

    public NotesComboBox(String[] values, NotesComponent notesComponent, NotesComponent.FocusCallback focusListener)
    {
        super(notesComponent, focusListener);
        // The superclass constructor does not build the editor, so this array is ready before init
        // calls createEditingComponent, which reads it.
        this.items = getItems(values);
    }

    @Override
    protected JComboBox createEditingComponent()
    {
        return new GComboBox(items);
    }

    protected String valueToString(String value)
    {
        return value;
    }

    private static String[] getItems(String[] vocab)
    {
        // One extra slot holds the empty choice: vocab {"A", "B"} gives {"No value", "A", "B"},
        // and an empty vocab gives only {"No value"}.
        String[] items = new String[vocab.length + 1];
        items[0] = "No value";
        System.arraycopy(vocab, 0, items, 1, vocab.length);
        return items;
    }

    @Override
    protected void showEditingComponent(boolean showEditor)
    {
        super.showEditingComponent(showEditor);
        if(showEditor)
        {
            (getEditingComponent()).showPopup();
        }
    }

    @Override
    protected boolean editingComponentStillHasFocus()
    {
        // Always true, so every selection change goes on to the data change listener and the
        // recolouring step in the superclass.
        return true;
    }

    @Override
    protected void addChangeListenerToEditingComponent(final ChangeListener changeListener)
    {
        getEditingComponent().addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent itemEvent)
            {
                // A combo box fires one event for the deselected item and one for the selected
                // item, so a single change can produce two change events here.
                changeListener.stateChanged(new ChangeEvent(this));
            }
        });
    }

    public int getSelectedIndex()
    {
        // The combo box reports -1 when nothing is selected; the max keeps the result from going
        // below that.
        return Math.max(-1, getEditingComponent().getSelectedIndex());
    }

    @Override
    protected String getValueFromEditingComponent()
    {
        int selectedIndex = getSelectedIndex();
        // Index 0 is the "No value" entry, so it maps to null rather than to its display text.
        return selectedIndex == 0 ? null : (String) getEditingComponent().getItemAt(selectedIndex);
    }

    @Override
    protected void setValueOnEditingComponent(String termIfSet)
    {
        // Null is translated back to the first entry, keeping the round trip with
        // getValueFromEditingComponent consistent.
        getEditingComponent().setSelectedItem(termIfSet == null ? getEditingComponent().getItemAt(0) : termIfSet);
    }
}
