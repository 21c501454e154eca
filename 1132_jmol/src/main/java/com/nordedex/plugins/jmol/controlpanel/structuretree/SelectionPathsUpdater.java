/*
 * Rebuilds the tree's selection from Jmol's per-atom selection by a depth-first walk from the
 * start node. Selected atom leaves become paths, and a node whose children all came back as paths
 * is reported as a single path for itself. The walk carries the model index as shared state: it is
 * set on entering a model node or a root without models and used by every atom below.
 */
package com.nordedex.plugins.jmol.controlpanel.structuretree;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Computes tree selection paths from the current selection in Jmol and hands them to a callback on the Swing thread
 * when they differ from the original paths.
 */
class SelectionPathsUpdater implements Runnable {

    interface SelectionCallback {
        void applySelection(StructureTreeNode node, List<TreePath> selectedPaths);
    }

    private final ScriptSelectionSource selectionSource;
    /**
     * Stays -1 when no model node or modelless root is met before an atom.
     */
    private int modelIndex = -1;
    private final StructureTreeNode startNode;
    private final List<TreePath> originalPaths;
    private final SelectionCallback callback;

    SelectionPathsUpdater(StructureTreeNode startNode, List<TreePath> originalPaths, ScriptSelectionSource selectionSource, SelectionCallback callback) {
        this.startNode = startNode;
        // Copied so that sorting it in run never reorders the caller's list.
        this.originalPaths = new ArrayList<TreePath>(originalPaths);
        this.selectionSource = selectionSource;
        this.callback = callback;
    }

    public void run() {
        final List<TreePath> selectedPaths;
        try{
            selectedPaths = new ArrayList<TreePath>(computeSelectedPaths());
        } catch (InterruptedException e) {
            return;
        }
        sortPaths(selectedPaths);
        // Both lists are sorted by toString so the equals check ignores order; for example [B, A]
        // matches [A, B].
        sortPaths(originalPaths);
        if(!selectedPaths.equals(originalPaths)) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    callback.applySelection(startNode, selectedPaths);
                }
            });
        }
    }

    private static void sortPaths(List<TreePath> list) {
        Collections.sort(list, new Comparator<TreePath>() {
            public int compare(TreePath path, TreePath treePath1) {
                return path.toString().compareTo(treePath1.toString());
            }
        });
    }

    List<TreePath> computeSelectedPaths() throws InterruptedException {
        return collectSelectedPaths(startNode);
    }

    private List<TreePath> collectSelectedPaths(StructureTreeNode node) throws InterruptedException {
        if(node.getChildCount() == 0) {
            // Only atom leaves can be selected; any other leaf yields no path.
            if(node.level == Level.Atom) {
                int absoluteAtomIndex = ((StructureTreeNode.AtomStructureTreeNode)node).absoluteIndex;
                if(selectionSource.isAtomSelected(absoluteAtomIndex, modelIndex)) {
                    return Collections.singletonList(new TreePath(node.getPath()));
                }
                else {
                    return Collections.emptyList();
                }
            }
            else {
                return Collections.emptyList();
            }
        }
        // The model index is updated before the children are visited, so the atoms below are
        // checked against this model.
        if(node.level == Level.Model || isUnmodelledRoot(node)) {
            modelIndex = node.getModel();
        }
        List<TreePath> selectedPaths = new ArrayList<TreePath>();
        for(int i = 0; i < node.getChildCount(); i++) {
            selectedPaths.addAll(collectSelectedPaths((StructureTreeNode) node.getChildAt(i)));
        }
        // Example: a residue whose atoms 5 and 6 are both selected collects both atom paths, so
        // allChildrenListed is true. With an empty prior selection it returns just the residue
        // path, which its parent may collapse in turn. If the prior selection held both atom
        // paths, those two paths are kept.
        boolean allChildrenListed = allChildrenListed(node, selectedPaths);
        if(allChildrenListed && !allChildrenSelected(node)) {
            return Collections.singletonList(new TreePath(node.getPath()));
        }
        else {
            return selectedPaths;
        }
    }


    /**
     * True for a root at level All that has no children or whose first child is not a Model node,
     * meaning the root itself supplies the model index.
     */
    private boolean isUnmodelledRoot(StructureTreeNode node) {
        if(node.level != Level.All) {
            return false;
        }
        else if(node.getChildCount() == 0 || ((StructureTreeNode) node.getChildAt(0)).level != Level.Model) {
            return true;
        }
        return false;
    }

    /**
     * Checks the prior selection, not the new one, and returns false for a childless node.
     */
    private boolean allChildrenSelected(StructureTreeNode node) {
        if(node.getChildCount() == 0) {
            return false;
        }
        for(int i = 0; i < node.getChildCount(); i++) {
            if(!isPathListed(node.getChildAt(i), originalPaths)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPathListed(TreeNode node, List<TreePath> pathList) {
        return pathList.contains(new TreePath(((StructureTreeNode)node).getPath()));
    }

    private static boolean allChildrenListed(StructureTreeNode node, List<TreePath> pathList) {
        for(int i = 0; i < node.getChildCount(); i++) {
            StructureTreeNode childAt = (StructureTreeNode)node.getChildAt(i);
            if(!pathList.contains(new TreePath(childAt.getPath()))) {
                return false;
            }
        }
        return true;
    }
}
