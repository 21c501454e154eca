package com.nordedex.core.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the service selected in the main window changes.
 */
public class ServiceSelection {

    /**
     * Told when a service is selected or loses the selection.
     */
    public static abstract class Listener {
        /**
         * @param oldSelection the service selected before, or null
         * @param selected     the newly selected service
         */
        public abstract void onServiceSelected(ServiceWrapper oldSelection, ServiceWrapper selected);

        /**
         * @param oldSelection the service selected before (the one losing the selection)
         * @param deselected   the service losing the selection
         */
        public abstract void onServiceDeselected(ServiceWrapper oldSelection, ServiceWrapper deselected);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells the listeners that the selection moved from one service to another; either may be
     * null.
     */
    public void selectionChanged(ServiceWrapper oldSelection, ServiceWrapper newSelection) {
        if (oldSelection == newSelection) {
            return;
        }
        for (Listener listener : listeners) {
            if (oldSelection != null) {
                listener.onServiceDeselected(oldSelection, oldSelection);
            }
            if (newSelection != null) {
                listener.onServiceSelected(oldSelection, newSelection);
            }
        }
    }
}
