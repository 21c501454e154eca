/*
 * Keeps a process-wide list of sequence viewer extension factories that callers register and
 * unregister. All three methods synchronize on the class, so adds, removes and reads never
 * interleave.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceViewerExtensionRegistry {

    private static List<SequenceViewerExtension.Factory> factories = new ArrayList<SequenceViewerExtension.Factory>();

    public static synchronized void registerFactory(SequenceViewerExtension.Factory factory) {
        factories.add(factory);
    }

    public static synchronized void unregisterFactory(SequenceViewerExtension.Factory factory) {
        factories.remove(factory);
    }

    public static synchronized List<SequenceViewerExtension.Factory> getFactories() {
        // Returns a read-only copy, so later registrations do not change a list already handed
        // out.
        return Collections.unmodifiableList(new ArrayList<SequenceViewerExtension.Factory>(factories));
    }
}
