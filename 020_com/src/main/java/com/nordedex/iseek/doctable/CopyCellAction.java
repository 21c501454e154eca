/*
 * Popup-menu action that asks the owning popup task's table to copy the contents of the cell under
 * the point captured when the menu was built.
 */
package com.nordedex.iseek.doctable;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CopyCellAction extends AbstractAction {
    final Point point;

    CopyCellAction(DocumentTablePopupMenuTask owner, String s, Point p) {
        super(s);
        this.owner = owner;
        point = p;
    }

    public void actionPerformed(ActionEvent e) {
        owner.table.copyCellContents(point);
    }

    final DocumentTablePopupMenuTask owner;
}
