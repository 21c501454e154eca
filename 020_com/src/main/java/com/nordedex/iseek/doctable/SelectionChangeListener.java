/*
 * Merges table selection events into at most one pending call to the table's selectionChanged,
 * which runs later on the event thread.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.EdtUtilities;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener {
    SelectionChangeListener(DocumentTable table) {
        this.table = table;
    }

    public void valueChanged(ListSelectionEvent ev) {
        final int selection = table.getSelectedRowCount();
        if(selection == 0) {
        }

        // Events sent while the selection is still adjusting are skipped, so only the final one
        // can schedule work.
        if(ev.getValueIsAdjusting()) {
            return;
        }
        // The flag is set before queuing and cleared just before the call, so a burst of changes
        // in between leads to a single call.
        if(table.pendingSelectionChanged) {
            return;
        }
        table.pendingSelectionChanged = true;
        EdtUtilities.invokeLater(new Runnable() {
            public void run() {
                table.pendingSelectionChanged = false;
                table.selectionChanged();
            }
        });
    }

    final DocumentTable table;
}
