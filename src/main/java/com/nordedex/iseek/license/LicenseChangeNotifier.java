/*
 * Broadcasts license changes to two groups of listeners: strongly held ones kept by a
 * SimpleListenerManager, and ones kept in a WeakReferenceList. fireChangeListeners queues the
 * broadcast on the Swing event thread, where the managed group is fired first and the weak group
 * second.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;
import com.nordedex.utilities.Utils;

import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class LicenseChangeNotifier {
    private static final SimpleListenerManager managedListeners = new SimpleListenerManager() {
        @Override
        public void fire() {
            // Utils is told about the change before any managed listener runs.
            Utils.onLicenseChanged();
            super.fire();
        }
    };
    /**
     * These listeners are called directly rather than through the manager, so
     * Utils.onLicenseChanged still runs once per broadcast.
     */
    private static final WeakReferenceList<SimpleListener> weakListeners = new WeakReferenceList<SimpleListener>();

    static void fireChangeListeners() {

        // Listeners are therefore called later on the event thread, not on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                managedListeners.fire();
                for (Iterator<SimpleListener> iterator = new WeakReferenceList<SimpleListener>(weakListeners).iterator(); iterator.hasNext();) {
                    SimpleListener listener = iterator.next();
                    listener.objectChanged();
                }
            }
        });
    }

    public static void addListener(SimpleListener listener) {
        managedListeners.add(listener);
    }

    public static void removeListener(SimpleListener listener) {
        managedListeners.remove(listener);
    }

    public static void addWeakListener(SimpleListener listener) {
        weakListeners.add(listener);
    }

    public static void removeWeakListener(SimpleListener listener) {
        weakListeners.remove(listener);
    }
}
