/*
 * Provides a scrollable tree panel whose nodes are kept in an order that subclasses define through
 * compareNodes. Each added object is placed by a binary search over its parent's children and
 * inserted through the tree model, so the JTree is notified of the change. Selection changes go
 * through a custom selection model that first asks every registered AllowSelectionToChangeListener
 * and drops the change if any of them refuses. The constructor wires together the root, model,
 * selection model and scroll pane, and the other methods change nodes only through that model.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.MatteBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;


public abstract class DynamicTreePanel extends JPanel {

    protected final DefaultMutableTreeNode rootNode;
    protected final DefaultTreeModel treeModel;
    protected final JTree tree;
    protected final JScrollPane scrollPane;

    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");


    public DynamicTreePanel(Object title) {
        this(new JTree(), title);
    }

    public static interface AllowSelectionToChangeListener {
        public boolean allowSetSelectionPaths(TreePath[] setPaths);

        public boolean allowAddSelectionPaths(TreePath[] setPaths);
    }

    /**
     * Listeners are asked in the order they were registered. The first refusal ends the call
     * without touching the selection, so later listeners are not asked.
     */
    private class SelectionModel extends DefaultTreeSelectionModel {
        @Override
        public void addSelectionPaths(TreePath[] setPaths) {
            for (AllowSelectionToChangeListener allowSelectionToChangeListener : allowSelectionToChangeListeners) {
                if (!allowSelectionToChangeListener.allowAddSelectionPaths(setPaths)) {
                    return;
                }
            }
            super.addSelectionPaths(setPaths);
        }

        @Override
        public void setSelectionPaths(TreePath[] setPaths) {
            // When at most one path is selected and at most one is requested, asking again for the
            // current path returns early. No listener is asked and no selection event fires. For
            // example, with [root, A] selected, setting [root, A] again returns at the equals
            // check below.
            if (getSelectionPaths() == null || getSelectionPaths().length <= 1) {
                if (setPaths.length <= 1) {
                    TreePath selectedPath = getSelectionPath();
                    TreePath newPath = setPaths.length >= 1 ? setPaths[0] : null;
                    if (selectedPath == newPath) {
                        return;
                    } else if (selectedPath != null && selectedPath.equals(newPath)) {
                        return;
                    }
                }
            }
            for (AllowSelectionToChangeListener allowSelectionToChangeListener : allowSelectionToChangeListeners) {
                if (!allowSelectionToChangeListener.allowSetSelectionPaths(setPaths)) {
                    return;
                }
            }
            super.setSelectionPaths(setPaths);
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is asked twice.
     */
    List<AllowSelectionToChangeListener> allowSelectionToChangeListeners = new ArrayList<AllowSelectionToChangeListener>();

    public void addAllowSelectionToChangeListener(AllowSelectionToChangeListener listener) {
        allowSelectionToChangeListeners.add(listener);
    }

    public DynamicTreePanel(JTree tree, Object title) {
        super();
        rootNode = new DefaultMutableTreeNode(title);
        treeModel = new DefaultTreeModel(rootNode);
        this.tree = tree;
        tree.setModel(treeModel);

        tree.setEditable(false);
        // The model is installed before the mode is set, because setSelectionMode acts on
        // whichever model the tree holds at that moment.
        tree.setSelectionModel(new SelectionModel());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        tree.setShowsRootHandles(true);

        setLayout(new BorderLayout());
        scrollPane = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
            // Pad the vertical scroll bar with the tree's background colour
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            scrollBar.setBorder(new MatteBorder(0, 2, 0, 2, tree.getBackground()));
            scrollBar.setPreferredSize(new Dimension((int) scrollBar.getPreferredSize().getWidth() + 2, 0));
            scrollBar.setBackground(tree.getBackground());
        add(scrollPane, BorderLayout.CENTER);
    }

    public void clear() {
        rootNode.removeAllChildren();
        // Removing children directly on the node fires no model events. Without reload, the JTree
        // would keep showing stale rows.
        treeModel.reload();
    }

    public void removeCurrentNode() {
        TreePath currentSelection = tree.getSelectionPath();
        if (currentSelection != null) {
            // The cast holds for the root and for every node created by addObject.
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)
                    (currentSelection.getLastPathComponent());
            removeNode(currentNode);
        }
    }

    public void removeNode(DefaultMutableTreeNode nodeToRemove) {
        if (nodeToRemove == null) return;
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) nodeToRemove.getParent();
        // The root has no parent, so asking to remove it does nothing.
        if (parent != null) {
            treeModel.removeNodeFromParent(nodeToRemove);
        }
    }

    /**
     * This method adds child at its sorted position, unless it is a duplicate.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object child) {
        return addObject(parent, child, false);
    }

    /**
     * This method determines the order by which the tree nodes are sorted
     */
    abstract int compareNodes(TreeNode a, TreeNode b);

    /**
     * A null parent means the root. Returns the new node, or null when the child is skipped as a
     * duplicate.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object child,
                                            boolean shouldBeVisible) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);

        //sort the tree

        if (parent == null) {
            parent = rootNode;
        }

        // Binary search for the insertion index
        int low = 0;
        // The search finds the first index after all children that compare less than or equal to
        // the new node, so equal nodes keep their insertion order. For keys [1,3,3,5] and a new 3:
        // mid=2 gives 3, not less, so low=3. Then mid=3 gives 5, which is less, so high=3. The
        // node goes in at index 3, after both 3s.
        int high = parent.getChildCount();
        while(low < high) {
            int currentIndex = (low + high) / 2;
            DefaultMutableTreeNode currentChild = (DefaultMutableTreeNode) parent.getChildAt(currentIndex);
            // Skip a child that is already present
            if(currentChild.getUserObject() == child) {
                ActivityLog.warning("Ignoring duplicate add of child service " + currentChild.getUserObject() + " to " + parent.getUserObject());
                return null;
            }

            if(compareNodes(childNode, currentChild) < 0) {
                high = currentIndex;
            } else {
                low = currentIndex + 1;
            }
        }

        ActivityLog.debug("inserting node " + child + " : at " + low + " under " + parent.getUserObject());
        // insertNodeInto fires the insertion event, so the JTree updates without a reload.
        treeModel.insertNodeInto(childNode, parent, low);


        //Make sure the user can see the lovely new node.
        if (shouldBeVisible) {
            // scrollPathToVisible also expands collapsed ancestors so the new row can be shown.
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }
        return childNode;
    }
}
