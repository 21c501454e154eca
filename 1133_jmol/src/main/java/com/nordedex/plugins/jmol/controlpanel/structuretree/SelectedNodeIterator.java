/*
 * Walks the tree's current selection in the order the tree reports it and yields the node at the
 * end of each selected path. A path is skipped when its direct parent path is also selected, so a
 * selected branch is reported once rather than together with its selected children. The next
 * qualifying path is always found ahead of time, which lets callers peek at it with currentNode
 * before advancing.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreePath;

class SelectedNodeIterator implements Iterator {
    private TreePath nextPath;
    private final Iterator<TreePath> pathIterator;
    private final List<TreePath> selectedPaths;

    SelectedNodeIterator(StructureTree tree) {
        // The tree gives null rather than an empty array when nothing is selected; all three
        // fields then stay null and hasNext is false.
        TreePath[] tps = tree.getSelectionPaths();
        if(tps == null) {
            nextPath = null;
            selectedPaths = null;
            pathIterator = null;
        } else {
            selectedPaths = Arrays.asList(tps);
            pathIterator = selectedPaths.iterator();
            nextPath = findNextPath();
        }
    }

    private TreePath findNextPath() {
        while (pathIterator.hasNext()) {
            TreePath next = pathIterator.next();
            if (!selectedPaths.contains(next.getParentPath())) {
                return next;
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        return nextPath != null;
    }

    StructureTreeNode currentNode() {
        return nextPath == null? null : nodeOf(nextPath);
    }

    private StructureTreeNode nodeOf(TreePath p) {
        return (StructureTreeNode) p.getPathComponent(p.getPathCount() - 1);
    }

    public StructureTreeNode nextNode() {
        if (nextPath == null) {
            throw new IllegalStateException("No next");
        }
        TreePath current = nextPath;
        nextPath = findNextPath();
        return nodeOf(current);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object next() {
        return nextNode();
    }
}
