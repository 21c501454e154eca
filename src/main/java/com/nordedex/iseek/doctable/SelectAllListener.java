/*
 * Selects every row of the document table it was built with whenever its action fires, ignoring
 * the event's details.
 */
package com.nordedex.iseek.doctable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectAllListener implements ActionListener {
    final DocumentTable table;

    SelectAllListener(DocumentTable table) {
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        table.selectAll();
    }
}
