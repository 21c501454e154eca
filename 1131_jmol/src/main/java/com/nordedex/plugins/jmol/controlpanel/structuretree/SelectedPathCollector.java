/*
 * Collects, below an unselected node, tree paths covering every unselected part of its subtree, in
 * child order. An unselected child with no selected descendant is taken whole as one path, a child
 * with a selected descendant is split by recursing into its children, and a selected child is left
 * out. Selection is tested against the JTree's current selection paths.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

class SelectedPathCollector {

    private final JTree tree;

    SelectedPathCollector(JTree tree) {
        this.tree = tree;
    }

    // Preorder traversal
    List<TreePath> collectUnselectedPaths(DefaultMutableTreeNode node) {
        if (isSelected(node)) return Collections.emptyList();

        return collectChildPaths(node);
    }

    private List<TreePath> collectChildPaths(DefaultMutableTreeNode node) {
        List<TreePath> paths = new ArrayList<TreePath>();
        for (int i = 0; i < node.getChildCount(); i++) {
            paths.addAll(collectPaths((DefaultMutableTreeNode)node.getChildAt(i)));
        }
        return paths;
    }

    private List<TreePath> collectPaths(DefaultMutableTreeNode node) {
        if (!isSelected(node)) return collectNodePaths(node);
        return Collections.emptyList();
    }

    private List<TreePath> collectNodePaths(DefaultMutableTreeNode node) {
        if (hasSelectedDescendant(node)) return collectUnselectedPaths(node);
        return Collections.singletonList(new TreePath(node.getPath()));
    }

    private boolean isSelected(DefaultMutableTreeNode node) {
        // Each test builds a fresh path and scans every selection path, relying on TreePath
        // equality over the node sequence.
        TreePath unselectedPath = new TreePath(node.getPath());
        return Arrays.asList(tree.getSelectionPaths()).contains(unselectedPath);
    }

    private boolean hasSelectedDescendant(DefaultMutableTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (isSelectedOrHasSelectedDescendant((DefaultMutableTreeNode) node.getChildAt(i))) return true;
        }
        return false;
    }

    private boolean isSelectedOrHasSelectedDescendant(DefaultMutableTreeNode node) {
        return isSelected(node) || hasSelectedDescendant(node);
    }
}
