/*
 * Editor delegate for text cells. It loads the editor's converted value into the text field, logs
 * the call and queues a TextFieldSelectRunnable; the committed value is the field's current text.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.utilities.Utils;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

class DocumentTable$GeneiousTextCellEditor$1 extends DefaultCellEditor.EditorDelegate {
        final DocumentTable table;
        final JTextField textField;
        final boolean isTheNameColumn;
        final DocumentTable.GeneiousTextCellEditor editor;

        DocumentTable$GeneiousTextCellEditor$1(DocumentTable.GeneiousTextCellEditor geneioustextcelleditor, DocumentTable documenttable, JTextField jtextfield1,
                                               boolean flag) {
            geneioustextcelleditor.super();
            this.editor = geneioustextcelleditor;
            table = documenttable;
            textField = jtextfield1;
            isTheNameColumn = flag;
        }

        public void setValue(Object obj) {
            // getEditorValue must return a String here, or the cast throws ClassCastException.
            textField.setText((String) editor.getEditorValue(obj));
            TextFieldSelectRunnable textfieldselectrunnable = new TextFieldSelectRunnable(this);

            ActivityLog.log("setVal cell editor");
            Utils.invokeLater(textfieldselectrunnable);
        }

        public Object getCellEditorValue() {
            return textField.getText();
        }
    }
