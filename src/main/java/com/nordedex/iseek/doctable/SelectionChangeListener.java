/*
 * Coalesces the table's list-selection events. Adjusting events are dropped. Only the first event
 * while no update is pending schedules one later selectionChanged call and is passed on to the
 * table's own listSelectionListeners.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import java.util.Iterator;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener {
    final DocumentTable table;

    SelectionChangeListener(DocumentTable table) {
        this.table = table;
    }

    public void valueChanged(ListSelectionEvent lse) {
        if (lse.getValueIsAdjusting()) return;

        if (table.pendingSelectionChanged) {
            return;
        } else {
            table.pendingSelectionChanged = true;
        }

        Utils.runLater(new Runnable() {
            public void run() {
                table.pendingSelectionChanged = false;
                table.selectionChanged();
            }
        });
        // Events that arrive while pendingSelectionChanged is true return above and are not
        // forwarded here.
        for(Iterator iterator = table.listSelectionListeners.iterator(); iterator.hasNext();) {
            ListSelectionListener listener = (ListSelectionListener)iterator.next();
            listener.valueChanged(lse);
        }
    }
}
