/*
 * Keeps a weakly referenced list of listeners. On notifyChanged, it first informs the in-memory
 * documents of a plugin change, then calls every listener on the Swing event thread. Because the
 * references are weak, a listener not referenced elsewhere may stop receiving calls.
 */
package unnamed;

import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class PluginChangeNotifier {
    private static final WeakReferenceList<SimpleListener> listeners = new WeakReferenceList<SimpleListener>();

    public static void addListener(SimpleListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }


    public static void removeListener(SimpleListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    public static void notifyChanged() {
        InMemoryDocuments.notifyPluginChanged();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The list is read when the task runs on the event thread, not when notifyChanged
                // is called.
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    SimpleListener listener = (SimpleListener) iterator.next();
                    listener.objectChanged();
                }
            }
        });
    }
}
