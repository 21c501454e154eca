/*
 * A tree viewer extension supplies a titled Swing panel and relays tree and selection change
 * events to its own listeners. Add, remove and both fire methods share one list that is locked on
 * itself. Firing copies the list under the lock and calls listeners outside it, so a listener may
 * register or unregister others during delivery without breaking the iteration.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import jebl.evolution.trees.TreeChangeEvent;
import jebl.evolution.trees.TreeChangeListener;
import jebl.evolution.trees.TreeSelectionChangeEvent;

/**
 * A panel that displays information relevant to a phylogenetic tree and the currently selected items, nodes and branches.
 * 
 */
public abstract class TreeViewerExtension extends TreeChangeListener {

    public static abstract class Factory {
        /**
         * Ignores the viewer and defers to the one-argument method, which returns null unless a
         * subclass overrides it.
         */
        public TreeViewerExtension createTreeViewerExtension(DocumentViewer viewer, AnnotatedPluginDocument document) {
            return createTreeViewerExtension(document);
        }

        @Deprecated
        public TreeViewerExtension createTreeViewerExtension(AnnotatedPluginDocument document) {
            return null;
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice per event, and remove drops
     * only the first match.
     */
    private final List<TreeChangeListener> listeners = new ArrayList<TreeChangeListener>();

    /**
     * @return The title identifying this part of the tree viewer
     */
    public abstract String getPanelTitle();

    /**
     * @return The panel object displaying the information about the selected tree / items / node / branch
     */
    public abstract JPanel getPanel();

    public final void addTreeChangedListener(TreeChangeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final void removeTreeChangedListener(TreeChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected final void fireTreeChanged(TreeChangeEvent e) {
        List<TreeChangeListener> copyOfListeners;
        synchronized (listeners) {
            copyOfListeners = new ArrayList<TreeChangeListener>(listeners);
        }
        for (TreeChangeListener listener : copyOfListeners) {
            // Listeners are called in registration order on the firing thread, and an exception
            // thrown by one stops delivery to the rest.
            listener.treeChanged(e);
        }
    }

    protected final void fireSelectionChanged(TreeSelectionChangeEvent e) {
        List<TreeChangeListener> copyOfListeners;
        synchronized (listeners) {
            copyOfListeners = new ArrayList<TreeChangeListener>(listeners);
        }
        for (TreeChangeListener listener : copyOfListeners) {
            listener.selectionChanged(e);
        }
    }

}
