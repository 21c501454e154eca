// Stand-in for jebl.gui.trees.treeviewer.TreeSelectionListener (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer;

/**
 * Told when the selected nodes of a {@link TreePane} change.
 */
public interface TreeSelectionListener {
    void selectionChanged();
}
