/*
 * Iterates over the nodes of the tree's selected paths, in the order getSelectionPaths returns
 * them, skipping any path whose immediate parent path is also selected. It holds a one-path
 * lookahead in nextPath, filled at construction and after each nextNode call. As a result, hasNext
 * and peekNode answer without advancing.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreePath;

class TopSelectedPathIterator implements Iterator {
    private final List<TreePath> selectedPaths;
    private final Iterator<TreePath> pathIterator;
    private TreePath nextPath;

    TopSelectedPathIterator(StructureTree tree) {
        TreePath[] rawSelection = tree.getSelectionPaths();
        // With no selection, all three fields stay null and hasNext is false, so findNextTopPath
        // is never reached.
        if(rawSelection == null) {
            nextPath = null;
            selectedPaths = null;
            pathIterator = null;
        } else {
            selectedPaths = Arrays.asList(rawSelection);
            pathIterator = selectedPaths.iterator();
            nextPath = findNextTopPath();
        }
    }

    private TreePath findNextTopPath() {
        while(pathIterator.hasNext()) {
            TreePath path = pathIterator.next();
            // Only the direct parent is checked. With A/B and A/B/C selected, only A/B is
            // returned, but with A and A/B/C selected, both are returned.
            if(!selectedPaths.contains(path.getParentPath())) {
                return path;
            }
        }
        return null;
    }

    public boolean hasNext() {
        return nextPath != null;
    }

    StructureTreeNode peekNode() {
        return nextPath == null ? null : toNode(nextPath);
    }

    private StructureTreeNode toNode(TreePath path) {
        return (StructureTreeNode) path.getPathComponent(path.getPathCount() - 1);
    }

    public StructureTreeNode nextNode() {
        if(nextPath == null) {
            throw new IllegalStateException("No next");
        }

        TreePath selectedPath = nextPath;
        this.nextPath = findNextTopPath();

        return toNode(selectedPath);
    }

    /**
     * Unsupported
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Object next() {
        return nextNode();
    }
}
