package unnamed;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.virion.jam.util.SimpleListener;

/**
 * Registry of listeners for plugin changes, held weakly so that registering does not keep a listener alive.
 */
public final class al {

    private static final Set<SimpleListener> listeners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<SimpleListener, Boolean>()));

    private al() {
    }

    /**
     * Registers a listener, held weakly: the caller must keep its own reference.
     */
    public static void a(SimpleListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes a listener registered with {@link #a(SimpleListener)}.
     */
    public static void b(SimpleListener listener) {
        listeners.remove(listener);
    }
}
