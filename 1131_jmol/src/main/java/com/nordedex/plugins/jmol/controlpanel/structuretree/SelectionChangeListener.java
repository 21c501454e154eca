/*
 * Remembers the tree's selected paths between selection events. Each event builds a SelectionDiff
 * from the tree's current selection and the paths stored at the previous event, then keeps the
 * current paths for the next comparison. Paths are compared by equals through List.contains, so
 * their order within the selection does not matter.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * Tracks the tree's selected paths across selection changes
 */
class SelectionChangeListener implements TreeSelectionListener {
    /**
     * Starts empty, so at the first event every selected path counts as added.
     */
    private List<TreePath> previousPaths = new ArrayList<TreePath>();
    private final StructureTree tree;

    SelectionChangeListener(StructureTree tree) {
        this.tree = tree;
    }

    public void valueChanged(TreeSelectionEvent e) {
        SelectionDiff diff = new SelectionDiff(tree, previousPaths);
        for(TreePath path : diff.removedPaths) {
        }
        previousPaths = diff.currentPaths;
    }

    private class SelectionDiff {
        private final List<TreePath> addedPaths;
        private final List<TreePath> removedPaths;
        private final List<TreePath> currentPaths;

        SelectionDiff(StructureTree tree, List<TreePath> previousPaths) {
            TreePath[] selectionPaths = tree.getSelectionPaths();
            // A null selection, meaning nothing is selected, becomes an empty list.
            currentPaths = selectionPaths == null ? new ArrayList<TreePath>() : Arrays.asList(selectionPaths);

            addedPaths = pathsMissingFrom(currentPaths, previousPaths);
            removedPaths = pathsMissingFrom(previousPaths, currentPaths);
        }

        /**
         * Keeps the paths of were that are absent from areNow, in were's order; for were [A, B]
         * and areNow [B, C] the result is [A].
         */
        private List<TreePath> pathsMissingFrom(List<TreePath> were, List<TreePath> areNow) {
            List<TreePath> missing = new ArrayList<TreePath>();
            for(TreePath path : were) {
                if(!areNow.contains(path)) {
                    missing.add(path);
                }
            }
            return missing;
        }
    }

}
