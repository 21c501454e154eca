/*
 * Translates the tracker's atom selection for one model into tree paths to select in the structure
 * tree. It walks the tree depth-first from the root, numbering atom leaves 1, 2, 3 in visiting
 * order and asking the tracker about each one. A parent whose children are all in the result
 * replaces them with its own path. If the tree already has every child selected, the child paths
 * are kept instead.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class SelectedPathCollector {
    private final StructureTree tree;
    private final AtomSelectionTracker selectionTracker;
    private final int modelIndex;
    /**
     * 1-based number of the last atom leaf visited, reset per collection so the numbering restarts
     * at 1 for the model's first atom.
     */
    private int atomCounter = 0;

    SelectedPathCollector(StructureTree tree, AtomSelectionTracker selectionTracker, int modelIndex) {
        this.tree = tree;
        this.selectionTracker = selectionTracker;
        this.modelIndex = modelIndex;
    }

    List<TreePath> collectSelectedPaths() {
        atomCounter = 0;
        return collectPaths((StructureTreeNode)tree.getModel().getRoot());
    }

    private List<TreePath> collectPaths(StructureTreeNode node) {
        if(node.getChildCount() == 0) {
            // Leaves at other levels yield nothing and do not advance the counter.
            if(node.level == Level.Atom) {
                atomCounter++;
                return selectionTracker.isAtomSelected(atomCounter, modelIndex) ?
                        Collections.singletonList(new TreePath(node.getPath())) :
                        Collections.<TreePath>emptyList();
            }
            return Collections.emptyList();
        }
        else {
            List<TreePath> childPaths = new ArrayList<TreePath>();
            for(int i=0; i < node.getChildCount(); i++) {
                childPaths.addAll(collectPaths((StructureTreeNode)node.getChildAt(i)));
            }
            // Works bottom-up, so a residue collapsed to its own path can in turn let its chain
            // collapse. Example: a residue with three selected atoms returns the residue path,
            // unless all three atom paths are already selected in the tree.
            if(allChildrenInList(node, childPaths) && !allChildrenSelected(node, tree)) {
                return Collections.singletonList(new TreePath(node.getPath()));
            }
            return childPaths;
        }
    }

    private boolean allChildrenSelected(StructureTreeNode node, StructureTree tree) {
        if(node.getChildCount() == 0) {
            return false;
        }
        // Reads the tree's current selection, not the paths being collected.
        List<TreePath> selection = getSelectionPathList(tree);
        for(int i=0; i < node.getChildCount(); i++) {
            if(!isPathInList(node.getChildAt(i), selection)) {
                return false;
            }
        }
        return true;
    }

    private List<TreePath> getSelectionPathList(StructureTree tree) {
        TreePath[] selectionPaths = tree.getSelectionPaths();
        // getSelectionPaths gives null when nothing is selected; an empty list makes every child
        // count as unselected.
        if(selectionPaths == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(selectionPaths);
    }

    private boolean isPathInList(TreeNode treeNode, List<TreePath> pathList) {
        return pathList.contains(new TreePath(((StructureTreeNode)treeNode).getPath()));
    }

    private boolean allChildrenInList(StructureTreeNode parent, List<TreePath> pathList) {
        for(int i=0; i < parent.getChildCount(); i++) {
            StructureTreeNode child = (StructureTreeNode)parent.getChildAt(i);
            if(!pathList.contains(new TreePath(child.getPath()))) {
                return false;
            }
        }
        return true;
    }
}
