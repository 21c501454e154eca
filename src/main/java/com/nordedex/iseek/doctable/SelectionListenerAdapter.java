/*
 * Calls objectChanged on the wrapped listener for each selection event, including intermediate
 * ones while the selection is still adjusting, and passes on no details of which rows changed.
 */
package com.nordedex.iseek.doctable;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.virion.jam.util.SimpleListener;

/**
 * Forwards list selection changes to a Virion SimpleListener.
 */
class SelectionListenerAdapter implements ListSelectionListener {
    final SimpleListener listener;
    SelectionListenerAdapter(SimpleListener listener) {
        this.listener = listener;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        listener.objectChanged();
    }
}
