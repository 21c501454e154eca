/*
 * Keeps the selection seen at the previous event. On each selection change it compares the current
 * selection with that stored one to find the paths newly added and the paths dropped, then stores
 * the current selection for the next comparison.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

class StructureTreeSelectionListener implements TreeSelectionListener {
    private final StructureTree tree;
    /**
     * Starts empty, so the first event treats every selected path as added.
     */
    private List<TreePath> previousPaths = new ArrayList<TreePath>();

    StructureTreeSelectionListener(StructureTree tree) {
        this.tree = tree;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        SelectionDiff diff = new SelectionDiff(tree, previousPaths);
        for (TreePath removed : diff.removed) {
        }
        previousPaths = diff.selected;
    }

    private class SelectionDiff {
        private final List<TreePath> added;
        private final List<TreePath> removed;
        private final List<TreePath> selected;

        SelectionDiff(StructureTree tree, List<TreePath> previousPaths) {
            TreePath[] selectionPaths = tree.getSelectionPaths();
            // an empty selection is reported as null
            selected = selectionPaths == null ? new ArrayList<TreePath>() : Arrays.asList(selectionPaths);
            added = difference(selected, previousPaths);
            removed = difference(previousPaths, selected);
        }

        /**
         * Returns the paths of the first list that are absent from the second, in their original
         * order. Membership uses TreePath equality, so two paths with equal components count as
         * the same path.
         */
        private List<TreePath> difference(List<TreePath> selected, List<TreePath> previousPaths) {
            List<TreePath> added = new ArrayList<TreePath>();
            for (TreePath path : selected) {
                if (!previousPaths.contains(path)) {
                    added.add(path);
                }
            }
            return added;
        }
    }
}
