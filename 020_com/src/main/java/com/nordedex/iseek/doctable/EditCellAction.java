/*
 * Popup-menu action that starts editing the cell at the row and column captured when the menu was
 * built, reaching the table through its owning popup task.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EditCellAction extends AbstractAction {
    final int row;
    final int col;

    EditCellAction(DocumentTablePopupMenuTask owner, String s, int i, int i1) {
        super(s);
        this.owner = owner;
        row = i;
        col = i1;
    }

    public void actionPerformed(ActionEvent e) {
        owner.table.editCellAt(row, col);
    }

    final DocumentTablePopupMenuTask owner;
}
