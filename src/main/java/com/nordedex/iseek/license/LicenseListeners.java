/*
 * Notifies license observers on the Swing event thread. fireChanged can be called from any thread:
 * it queues a task that runs the strongly held listeners first and then the weak listener list.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.Utils;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class LicenseListeners {
    private static final SimpleListenerManager listeners = new SimpleListenerManager() {
        public void fire() {
            // A direct call to fire from outside the event thread trips this assertion.
            // fireChanged always goes through invokeLater.
            Utils.assertIsDispatchThread();
            super.fire();
        }
    };
    private static final WeakReferenceList<SimpleListener> weakListeners = new WeakReferenceList<SimpleListener>();

    static void fireChanged() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                listeners.fire();
                // Iterates a separate list constructed from weakListeners, not weakListeners
                // itself.
                for(SimpleListener listener : new WeakReferenceList<SimpleListener>(weakListeners)) {
                    listener.objectChanged();
                }
            }
        });

    }

    public static void addListener(SimpleListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        listeners.remove(listener);
    }

    public static void addWeakListener(SimpleListener listener) {
        weakListeners.add(listener);
    }

    public static void removeWeakListener(SimpleListener listener) {
        weakListeners.remove(listener);
    }
}
