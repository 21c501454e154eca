/*
 * Popup-menu action that, when chosen, asks the owning popup task's table to change the color of
 * its documents.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ChangeColorAction extends AbstractAction {
    ChangeColorAction(DocumentTablePopupMenuTask owner, String s) {
        super(s);
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.table.changeColorOfDocuments();
    }

    final DocumentTablePopupMenuTask owner;
}
