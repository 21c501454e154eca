/*
 * Computes the complement of a JTree's selection within a subtree as a short list of paths. It
 * returns whole branches that hold no selected node, and descends only into branches that contain
 * a selection. collectPaths and collectNodePaths recurse into each other, and every check reads
 * the tree's current selection paths again.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class SelectionPathFinder {
    private final JTree tree;

    SelectionPathFinder(JTree tree) {
        this.tree = tree;
    }

    /**
     * Returns nothing when root itself is selected. Example: take a root with children X and Y,
     * where only a grandchild under X is selected. The result is Y's path plus the paths of that
     * grandchild's unselected siblings, not the selected grandchild.
     */
    List<TreePath> collectPaths(DefaultMutableTreeNode root) {
       if(isSelected(root)) return Collections.emptyList();
        
        return collectChildPaths(root);
    }

    private List<TreePath> collectChildPaths(DefaultMutableTreeNode root) {
        List<TreePath> result = new ArrayList<TreePath>();
        for (int i = 0; i < root.getChildCount(); i++) {
            result.addAll(collectBranchPaths((DefaultMutableTreeNode) root.getChildAt(i)));
        }

        return result;
    }

    private List<TreePath> collectBranchPaths(DefaultMutableTreeNode child) {
        if (!isSelected(child)) { //if the branch node is already selected then we must not descend
            return collectNodePaths(child);
        }

        return Collections.emptyList();
    }

    /**
     * A node with no selected node below it is returned whole, so its descendants need no separate
     * paths.
     */
    private List<TreePath> collectNodePaths(DefaultMutableTreeNode child) {
        if (hasSelectedDescendant(child)) {
            //no need to check it's selected it's not
            return collectPaths(child);
        }

        return Collections.singletonList(new TreePath(child.getPath()));
    }

    private boolean isSelected(DefaultMutableTreeNode node) {
        TreePath path = new TreePath(node.getPath());
        return Arrays.asList(tree.getSelectionPaths()).contains(path);
    }

    private boolean hasSelectedDescendant(DefaultMutableTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (isSelectedOrHasSelectedDescendant((DefaultMutableTreeNode) node.getChildAt(i))) {
                return true;
            }
        }

        return false;
    }

    private boolean isSelectedOrHasSelectedDescendant(DefaultMutableTreeNode n) {
        return isSelected(n) || hasSelectedDescendant(n);
    }

}
