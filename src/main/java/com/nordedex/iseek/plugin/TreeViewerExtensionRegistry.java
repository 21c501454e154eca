package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered tree viewer extension factories.
 */
public class TreeViewerExtensionRegistry {
    private static final List<TreeViewerExtension.Factory> factories = new CopyOnWriteArrayList<TreeViewerExtension.Factory>();

    private TreeViewerExtensionRegistry() {
    }

    public static void register(TreeViewerExtension.Factory factory) {
        factories.add(factory);
    }

    public static void unregister(TreeViewerExtension.Factory factory) {
        factories.remove(factory);
    }

    /**
     * @return a copy of the registered factories, in the order they were registered
     */
    public static List<TreeViewerExtension.Factory> getFactories() {
        return new ArrayList<TreeViewerExtension.Factory>(factories);
    }
}
