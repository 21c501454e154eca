/*
 * Turns the atom selection held by a SelectionTracker into JTree paths over a StructureTreeNode
 * tree, and reports them only when they differ from the paths given at construction. run walks the
 * tree depth-first through collectPaths. collectPaths asks the tracker about each atom leaf, using
 * the model number recorded from the nearest enclosing Model node. run then sorts the new and
 * original lists by string form before comparing them. A changed result goes to the PathsListener
 * through ThreadUtilities.invokeNowOrLater.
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
 * Collects the tree paths of the atoms selected in Jmol, replacing the paths of fully selected children with the path
 * of their parent, and reports them to the listener when they differ from the original selection.
 *
 */
class SelectedPathsCollector implements Runnable {
    interface PathsListener {
        void pathsChanged(StructureTreeNode root, List<TreePath> newPaths);
    }
    private final SelectionTracker tracker;
    /**
     * Set as the walk enters a Model node, or an All node without Model children, and read by
     * every atom leaf visited below it; -1 until then.
     */
    private int lastModel = -1;
    private final StructureTreeNode root;
    private final List<TreePath> originalPaths;
    private final PathsListener listener;

    SelectedPathsCollector(StructureTreeNode root, List<TreePath> selectedPaths, SelectionTracker tracker, PathsListener listener) {
        this.root = root;
        // Copied so sortPaths can reorder it without touching the caller's list.
        originalPaths = new ArrayList<TreePath>(selectedPaths);
        this.tracker = tracker;
        this.listener = listener;
    }


    public void run() {
        final List<TreePath> collectedPaths;
        try {
            // Copied into an ArrayList because collectPaths can return immutable singleton and
            // empty lists, and the result is sorted in place next.
            collectedPaths = new ArrayList<TreePath>(collectSelectedPaths());
        } catch (InterruptedException e) {
            return;
        }

        // Both lists are sorted by TreePath.toString so the equals check ignores order: the same
        // paths found in a different order do not count as a change.
        sortPaths(collectedPaths);
        sortPaths(originalPaths);

        if(!collectedPaths.equals(originalPaths)) {

            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    listener.pathsChanged(root, collectedPaths);
                }
            }); //post to EDT if required

        }
    }

    private static void sortPaths(List<TreePath> paths) {
        Collections.sort(paths, new Comparator<TreePath>() {
            public int comparePaths(TreePath p1, TreePath p2) {
                return p1.toString().compareTo(p2.toString());
            }

            public int compare(TreePath o1, TreePath o2) {
                return comparePaths(o1, o2);
            }
        });
    }

    List<TreePath> collectSelectedPaths() throws InterruptedException {
        return collectPaths(root);
    }

    /**
     * An atom leaf yields its own path when the tracker reports it selected; other leaves yield
     * nothing. For an inner node, the children's paths are gathered first. When every child's path
     * is among them, they are replaced by the node's single path, unless every child was
     * individually in originalPaths; then the child paths are kept, so an unchanged selection
     * compares equal. Example: a residue whose three atoms are selected collapses to the residue
     * path if the original selection held the residue, but stays as three atom paths if it held
     * those three atoms.
     */
    private List<TreePath> collectPaths(StructureTreeNode node) throws InterruptedException {
        if(node.getChildCount() == 0) {
            if(node.level == Level.Atom) {
                if(tracker.isAtomSelected(((StructureTreeNode.AtomStructureTreeNode) node).absoluteIndex, lastModel)) {
                    return Collections.singletonList(new TreePath(node.getPath()));
                }
                return Collections.emptyList();
            }

            return Collections.emptyList();
        }

        if(node.level == Level.Model || isAllWithoutModels(node)) {
            lastModel = node.getModel();
        }
        List<TreePath> paths = new ArrayList<TreePath>();

        for (int i = 0; i < node.getChildCount(); i++) {
            paths.addAll(collectPaths((StructureTreeNode) node.getChildAt(i)));
        }

        if(allChildrenContained(node, paths) && !allChildrenSelected(node)) {
            return Collections.singletonList(new TreePath(node.getPath()));
        }

        return paths;
    }

    /**
     * True for an All node with no children, or one whose first child is not a Model; only the
     * first child decides.
     */
    private boolean isAllWithoutModels(StructureTreeNode node) {
        if(node.level != Level.All) return false;
        return node.getChildCount() == 0 || ((StructureTreeNode) node.getChildAt(0)).level != Level.Model;
    }

    private boolean allChildrenSelected(StructureTreeNode node) {
        if(node.getChildCount() == 0) return false;
        for(int i=0; i < node.getChildCount(); i++) {
            if(!containsPath(node.getChildAt(i), originalPaths)) return false;
        }

        return true;
    }

    /**
     * Relies on TreePath.equals comparing the path's nodes element by element, so a freshly built
     * path matches an equal one already in the list.
     */
    private static boolean containsPath(TreeNode treeNode, List<TreePath> selectedPaths) {
        TreePath path = new TreePath(((StructureTreeNode) treeNode).getPath());
        return selectedPaths.contains(path);
    }

    private static boolean allChildrenContained(StructureTreeNode node, List<TreePath> paths) {
        for(int i=0; i < node.getChildCount(); i++) {
            StructureTreeNode child = (StructureTreeNode) node.getChildAt(i);
            if(!paths.contains(new TreePath(child.getPath()))) return false;
        }

        return true;
    }
}
