/*
 * Stops the table's current text edit when the text field loses focus for good. It reaches the
 * table through the select task's editor.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

@SuppressWarnings("CanBeFinal")
class TextFieldFocusLostListener extends FocusAdapter {
    final TextFieldSelectRunnable selectTask;

    TextFieldFocusLostListener(TextFieldSelectRunnable selectTask) {
        this.selectTask = selectTask;
    }

    public void focusLost(FocusEvent e) {
        // Only stop editing if losing the focus permanently.
        if (e.getOppositeComponent() == null || e.isTemporary()){
            return;
        }

        DocumentTable.GeneiousTextCellEditor ce = (DocumentTable.GeneiousTextCellEditor)selectTask.textEditor.editor;
        ce.table.editingStopped(null);
    }
}
