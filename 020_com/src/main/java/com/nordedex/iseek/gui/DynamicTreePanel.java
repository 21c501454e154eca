/*
 * Shows an editable-looking but non-editable tree under a "Sources" header, with memory and
 * storage usage bars below it. Subclasses define compareNodes, and addObject uses it to keep each
 * node's children sorted on insertion. A custom selection model lets registered listeners veto
 * selection changes. It also ignores requests that would reselect the same single path. The
 * usage-bar panel follows the sources-visible preference and is updated whenever the preferences
 * change.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.standard.preferences.StandardPreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.virion.jam.util.SimpleListener;

import unnamed.DebugLog;

public abstract class DynamicTreePanel extends JPanel {

    protected final DefaultMutableTreeNode rootNode;
    protected final DefaultTreeModel treeModel;
    protected final JTree tree;
    /**
     * Static, so the image is loaded once and shared by every panel.
     */
    private static Image labelBackground = IconUtilities.getImage("expanderBar.png");

    public DynamicTreePanel(Object userObject) {
        this(new JTree(), userObject);
    }

    /**
     * Listeners are asked in registration order; the first refusal cancels the change and later
     * listeners are not consulted.
     */
    private class SelectionModel extends DefaultTreeSelectionModel {
        @Override
        public void addSelectionPaths(TreePath[] paths) {
            for(AllowSelectionToChangeListener listener : allowSelectionToChangeListeners) {
                if(!listener.allowAddSelectionPaths(paths))
                    return;
            }
            super.addSelectionPaths(paths);
        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            // Applies only when at most one path is selected now and at most one is requested.
            // Reselecting the same path, such as clicking the selected node again, then returns
            // early, so no listener is asked and no selection event fires.
            if((getSelectionPaths() == null || getSelectionPaths().length <= 1) && paths.length <= 1) {
                TreePath currentSel = getSelectionPath();
                // An empty request maps to null, so an empty request with nothing selected is also
                // ignored.
                TreePath newSel = paths.length >= 1 ? paths[0] : null;
                if(currentSel == newSel)
                    return;
                if(currentSel != null && currentSel.equals(newSel))
                    return;
            }
            for(AllowSelectionToChangeListener listener : allowSelectionToChangeListeners) {
                if(!listener.allowSetSelectionPaths(paths))
                    return;
            }
            super.setSelectionPaths(paths);
        }
    }

    /**
     * Returning false from either method cancels that selection change.
     */
    public static interface AllowSelectionToChangeListener {
        public boolean allowSetSelectionPaths(TreePath[] paths);
        public boolean allowAddSelectionPaths(TreePath[] paths);
    }
    /**
     * Package-private, with no removal method. It is walked on every add or set of selection
     * paths.
     */
    List<AllowSelectionToChangeListener> allowSelectionToChangeListeners = new ArrayList<AllowSelectionToChangeListener>();
    public void addAllowSelectionToChangeListener(AllowSelectionToChangeListener listener) {
        allowSelectionToChangeListeners.add(listener);
    }

    /**
     * The given tree's model and selection model are replaced, so anything set on them beforehand
     * is lost.
     */
    public DynamicTreePanel(JTree tree, Object userObject) {
        rootNode = new DefaultMutableTreeNode(userObject);
        treeModel = new DefaultTreeModel(rootNode);

        //Set up the tree to allow multiple selections.
        this.tree = tree;
        this.tree.setModel(treeModel);
        this.tree.setEditable(false);
        this.tree.setSelectionModel(new SelectionModel());
        // Set after the custom model is installed, because the mode belongs to the model instance.
        this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        this.tree.setShowsRootHandles(true);

        setLayout(new BorderLayout());

        //Create the label of the group of controls
        JPanel jp = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Stretches the image over the whole header on each paint.
                g.drawImage(labelBackground, 0, 0, getWidth(), getHeight(), this);
            }
        };
        JLabel sp = new JLabel("Sources");
        sp.setOpaque(false);
        sp.setFont(getFont().deriveFont(12f));
        sp.setHorizontalAlignment(JLabel.CENTER);
        // Under BorderLayout NORTH only the height of 16 counts; the width is stretched to the
        // panel.
        jp.setPreferredSize(new Dimension(10, 16));
        jp.add(sp, BorderLayout.CENTER);
        add(jp, BorderLayout.NORTH);
        //Create the scroll pane and add the tree to it. 
        add(new JScrollPane(this.tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        final JComponent memSwingbar = MemoryUsageMonitor.createMemoryUsageBar(getFont().deriveFont(12f), false);
        final JComponent storageSwingbar = MemoryUsageMonitor.createMemoryUsageBar(getFont().deriveFont(12f), true);
        // A restricted application hides the storage bar at first, though alt-click can still show
        // it.
        storageSwingbar.setVisible(!ApplicationInfo.isRestricted());

        final JPanel memoryPanelBorder = new JPanel(new BorderLayout());
        memoryPanelBorder.add(memSwingbar, BorderLayout.NORTH);
        memoryPanelBorder.add(storageSwingbar, BorderLayout.SOUTH);

        memoryPanelBorder.setVisible(StandardPreferences.isSourcesVisible());
        add(memoryPanelBorder, BorderLayout.SOUTH);
        StandardPreferences.changeListeners.add(new SimpleListener() {
            public void objectChanged() {
                // Re-read on every preference change, not only when the sources setting changes.
                memoryPanelBorder.setVisible(StandardPreferences.isSourcesVisible());
            }
        });

        // alt-click on either bar toggles the storage bar
        MouseAdapter ma2 = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only clicks with Alt held toggle the bar; plain clicks do nothing.
                if((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0) {
                    storageSwingbar.setVisible(!storageSwingbar.isVisible());
                }
            }
        };
        memSwingbar.addMouseListener(ma2);
        storageSwingbar.addMouseListener(ma2);

    }

    public void clear() {
        // reload tells the tree to redraw from the emptied root.
        rootNode.removeAllChildren();
        treeModel.reload();
    }


    /**
     * Remove the currently selected node.
     */
    public void removeCurrentNode() {
        TreePath currentSelection = tree.getSelectionPath();
        if (currentSelection != null) {
            DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) (currentSelection.getLastPathComponent());
            removeNode(currentNode);
        }
    }


    public void removeNode(DefaultMutableTreeNode currentNode) {
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) (currentNode.getParent());
        // The root has no parent, so passing it is silently ignored.
        if (parent != null) {
            treeModel.removeNodeFromParent(currentNode);
        }
    }


    /**
     * Add userObject under the currently selected node, or under the root
     * node if nothing is selected, and scroll it into view.
     */
    public DefaultMutableTreeNode addObject(Object userObject) {
        DefaultMutableTreeNode parentNode;

        // With several nodes selected, the first selected path becomes the parent.
        TreePath parentPath = tree.getSelectionPath();
        if (parentPath == null) {
            //There is no selection. Default to the root node.
            parentNode = rootNode;
        } else {
            parentNode = (DefaultMutableTreeNode) (parentPath.getLastPathComponent());
        }

        return addObject(parentNode, userObject, true);
    }

    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object child) {
        // Inserts without scrolling the new node into view.
        return addObject(parent, child, false);
    }

    /**
     * A negative result places node1 before node2.
     */
    abstract int compareNodes(TreeNode node1, TreeNode node2);

    /**
     * Add userObject as a child of parent (or of the root node if parent is null),
     * keeping the children in the order given by compareNodes.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent,
                                            Object userObject, boolean shouldBeVisible) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(userObject);

        if (parent == null) {
            parent = rootNode;
        }

        //Find the sorted position to insert at
        int childCount = parent.getChildCount();
        // Linear scan for the first child that sorts after the new node, so ties go after existing
        // equal children. For example, with children A and C, a new B that compares at or after A
        // but before C is inserted at position 1.
        int pos = 0;
        while (pos < childCount) {
            TreeNode treeNode = parent.getChildAt(pos);
            if (compareNodes(childNode, treeNode) < 0)
                break;
            pos++;
        }

        DebugLog.trace("inserting node: at " + pos + " under " + parent.getUserObject().toString());
        // insertNodeInto fires the model event, so the tree view shows the new node immediately.
        treeModel.insertNodeInto(childNode, parent, pos);

        //Make sure the user can see the lovely new node.
        if (shouldBeVisible) {
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }
        return childNode;
    }


}
