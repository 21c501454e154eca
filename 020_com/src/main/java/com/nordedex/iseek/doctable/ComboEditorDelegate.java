/*
 * Editing delegate for a combo-box table cell. It loads a cell value into the combo box through
 * the owning editor's conversion, reports the selected item as the edited value, and commits typed
 * text before editing stops. After each value is loaded, a ComboEditorUpdateTask is queued on the
 * event thread.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

import com.nordedex.utilities.EdtUtilities;

class ComboEditorDelegate extends DefaultCellEditor.EditorDelegate {
    ComboEditorDelegate(DocumentTable.GeneiousComboCellEditor geneiousComboCellEditor, DocumentTable documentTable, JComboBox combo) {
        geneiousComboCellEditor.super();
        editor = geneiousComboCellEditor;
        table = documentTable;
        comboBox = combo;
    }

    @Override
    public void setValue(Object value) {
        comboBox.setSelectedItem(editor.getEditorValue(value));
        EdtUtilities.invokeLater(new ComboEditorUpdateTask(this));
    }

    @Override
    public Object getCellEditorValue() {
        return comboBox.getSelectedItem();
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        // Mouse drag events do not select the cell, while every other event, mouse or not, does.
        if(anEvent instanceof MouseEvent) {
            return ((MouseEvent)anEvent).getID() != (MouseEvent.MOUSE_DRAGGED);
        }
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        // On an editable combo, firing an action moves the typed editor text into the selection,
        // so the superclass stops editing with that text as the value.
        if(comboBox.isEditable()) {
            comboBox.actionPerformed(new ActionEvent(table, 0, ""));
        }
        return super.stopCellEditing();
    }

    final DocumentTable.GeneiousComboCellEditor editor;
    final DocumentTable table;
    final JComboBox comboBox;
}
