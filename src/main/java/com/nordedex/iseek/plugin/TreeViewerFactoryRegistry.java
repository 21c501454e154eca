/*
 * Keeps a process-wide static list of tree viewer extension factories. Adding appends, allowing
 * duplicates. Removing deletes the first equal entry, if one exists. The getter hands out a
 * read-only view that reflects later registrations, so callers cannot change the list except
 * through add and remove.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A registry for the registered {@link com.nordedex.geneious.publicapi.plugin.TreeViewerExtension.Factory}s.
 */
public class TreeViewerFactoryRegistry {

    private static List<TreeViewerExtension.Factory> treeViewerFactories = new ArrayList<TreeViewerExtension.Factory>();

    public static void addTreeViewerFactory(TreeViewerExtension.Factory factory) {
        treeViewerFactories.add(factory);
    }

    public static void removeTreeViewerFactory(TreeViewerExtension.Factory factory) {
        treeViewerFactories.remove(factory);
    }

    public static List<TreeViewerExtension.Factory> getTreeViewerFactories() {
        return Collections.unmodifiableList(treeViewerFactories);
    }
}
