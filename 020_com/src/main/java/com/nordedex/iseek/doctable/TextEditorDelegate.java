/*
 * Editing delegate for a text table cell. It fills the text field with the owning editor's
 * conversion of the cell value and returns the field's text as the edited value. After every value
 * load it queues a TextEditorUpdateTask on the event thread.
 */
package com.nordedex.iseek.doctable;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

import com.nordedex.utilities.EdtUtilities;
import unnamed.DebugLog;

class TextEditorDelegate extends DefaultCellEditor.EditorDelegate {
    TextEditorDelegate(DocumentTable.GeneiousTextCellEditor geneiousTextCellEditor, DocumentTable table, JTextField textField) {
        geneiousTextCellEditor.super();
        editor = geneiousTextCellEditor;
        this.table = table;
        this.textField = textField;
    }

    @Override
    public void setValue(Object value) {
        // getEditorValue must return a String or null here, because its result is cast before
        // setText.
        textField.setText((String)editor.getEditorValue(value));
        TextEditorUpdateTask updateTask = new TextEditorUpdateTask(this);
        DebugLog.log("setVal cell editor");
        EdtUtilities.invokeLater(updateTask);
    }

    @Override
    public Object getCellEditorValue() {
        return textField.getText();
    }

    final DocumentTable.GeneiousTextCellEditor editor;
    final DocumentTable table;
    final JTextField textField;
}
