/*
 * Iterates the nodes of the tree's selected paths in the order getSelectionPaths returns them,
 * skipping any path whose direct parent path is also selected. The next path is found one step
 * ahead, which lets peekNode show the upcoming node without advancing.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreePath;

class TopLevelSelectionIterator implements Iterator<StructureTreeNode> {

    private final Iterator<TreePath> pathIterator;
    private final List<TreePath> selectedPaths;
    private TreePath nextPath;

    TopLevelSelectionIterator(StructureTree tree) {
        TreePath[] selectionPaths = tree.getSelectionPaths();
        // With no selection every field stays null, so hasNext is false and findNextTopPath is
        // never called.
        if(selectionPaths == null) {
            nextPath = null;
            selectedPaths = null;
            pathIterator = null;
        }
        else {
            selectedPaths = Arrays.asList(selectionPaths);
            pathIterator = selectedPaths.iterator();
            nextPath = findNextTopPath();
        }
    }

    // skips paths whose parent path is itself selected
    private TreePath findNextTopPath() {
        while(pathIterator.hasNext()) {
            TreePath nextPath = pathIterator.next();
            // Only the direct parent is checked. An atom whose chain is selected but whose residue
            // is not is still returned.
            if(!selectedPaths.contains(nextPath.getParentPath())) {
                return nextPath;
            }
        }
        return null;
    }

    public boolean hasNext() {
        return nextPath != null;
    }

    StructureTreeNode peekNode() {
        return nextPath == null ? null : nodeOf(nextPath);
    }

    private StructureTreeNode nodeOf(TreePath path) {
        // The last path component is the selected node itself.
        return (StructureTreeNode)path.getPathComponent(path.getPathCount()-1);
    }

    public StructureTreeNode next() {
        if(nextPath == null) {
            throw new IllegalStateException("No next");
        }
        TreePath returnPath = nextPath;
        nextPath = findNextTopPath();
        return nodeOf(returnPath);
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
