/*
 * Ends the table's current edit as soon as the combo box loses focus, reaching the table through
 * the popup task's cell editor and calling editingStopped with no event.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

@SuppressWarnings("CanBeFinal")
class ComboFocusLostListener extends FocusAdapter {
    final ComboPopupRunnable popupTask;

    ComboFocusLostListener(ComboPopupRunnable popupTask) {
        this.popupTask = popupTask;
    }

    public void focusLost(FocusEvent e) {
        DocumentTable.GeneiousComboCellEditor ce = (DocumentTable.GeneiousComboCellEditor)popupTask.cellEditor.editor;
        ce.table.editingStopped(null);
    }
}
