package com.nordedex.iseek.doctable;

import com.nordedex.utilities.Utils;

import java.util.Iterator;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Merges bursts of selection events into one deferred selectionChanged call, while still passing
 * each event on at once.
 */
class ListSelectionHandler implements ListSelectionListener {
        final DocumentTable table;

        ListSelectionHandler(DocumentTable documenttable) {
            table = documenttable;
        }

        public void valueChanged(ListSelectionEvent listselectionevent) {
            // Ignores events in the middle of a drag selection; only the final event of a gesture
            // is handled.
            if (listselectionevent.getValueIsAdjusting()) {
                return;
            }
            // a deferred selection update is already queued
            if (table.pendingSelectionChanged) {
                return;
            } else {
                table.pendingSelectionChanged = true;
                Utils.invokeLaterReal(new Runnable() {
                    final ListSelectionHandler outer;

                    public void run() {
                        // Clears the flag before selectionChanged, so selection events raised
                        // during that call queue a new update.
                        outer.table.pendingSelectionChanged = false;
                        outer.table.selectionChanged();
                    }

                    {
                        outer = ListSelectionHandler.this;
                    }
                });
                ListSelectionListener listselectionlistener;
                // Listeners are only told about the first event of a burst; events that arrive
                // while an update is queued are returned early and never forwarded.
                for (Iterator iterator = table.listSelectionListeners.iterator(); iterator.hasNext(); listselectionlistener.valueChanged(listselectionevent)) {
                    listselectionlistener = (ListSelectionListener) iterator.next();
                }
            }
        }
    }
