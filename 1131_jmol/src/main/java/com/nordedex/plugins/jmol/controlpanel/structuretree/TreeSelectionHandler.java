/*
 * Keeps the tree's selection from the previous event so each selection change can be compared with
 * it: valueChanged builds a SelectionDiff of added and removed paths against that list, then
 * stores the current paths as the baseline for the next event.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

class TreeSelectionHandler implements TreeSelectionListener {

    private List<TreePath> previousSelection = new ArrayList<TreePath>();
    private final StructureTree tree;

    TreeSelectionHandler(StructureTree tree) {
        this.tree = tree;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        SelectionDiff diff = new SelectionDiff(tree, previousSelection);
        for (TreePath s : diff.removed) {
        }
        previousSelection = diff.selected;

    }

    private class SelectionDiff {
        private final List<TreePath> added;
        private final List<TreePath> removed;
        private final List<TreePath> selected;

        SelectionDiff(StructureTree tree, List<TreePath> previousSelection) {
            // Taken from the tree's current selection rather than from the event, so the diff
            // covers every change since the last handled event.
            selected = Arrays.asList(tree.getSelectionPaths());

            added = difference(selected, previousSelection);
            removed = difference(previousSelection, selected);
        }

        /**
         * Keeps the paths of from that subtract does not contain, in from's order, comparing with
         * equals.
         */
        private List<TreePath> difference(List<TreePath> from, List<TreePath> subtract) {
            List<TreePath> filtered = new ArrayList<TreePath>();
            for(TreePath path : from) {
                if(!subtract.contains(path)) {
                    filtered.add(path);
                }
            }
            return filtered;
        }
    }
}
