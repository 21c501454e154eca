/*
 * A Swing panel that shows a sorted tree under a centered "Sources" header strip painted with a
 * stretched background image. The constructor gives the supplied JTree a fresh model rooted at a
 * node wrapping the given object. It also installs a selection model that lets registered
 * listeners veto each set or add of selected paths. New children go through addObject, which
 * places each node among its siblings by the subclass's compareNodes order and inserts it through
 * the model so the tree repaints. Removal and clearing also go through the model.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.logging.ActivityLog;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FontUtilities;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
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

    /**
     * Loaded once by the static block and shared by every instance; each repaint of a header strip
     * draws it.
     */
    private static Image labelBackground;

    static {
        labelBackground = IconUtilities.getImage("expanderBar.png");
    }

    public DynamicTreePanel(Object userObject) {
        this(new JTree(), userObject);
    }

    public static interface AllowSelectionToChangeListener {
        public boolean allowSetSelection(TreePath[] newSelecton);

        public boolean allowAddSelection(TreePath[] newSelecton);
    }

    /**
     * Inner class, so it reads the enclosing panel's listener list on every call rather than
     * holding its own copy.
     */
    private class SelectionModel extends DefaultTreeSelectionModel {
        @Override
        public void addSelectionPaths(TreePath[] newPaths) {
            // Listeners are asked in registration order; the first one that returns false cancels
            // the whole add, and later listeners are not asked.
            for (AllowSelectionToChangeListener allowSelectionToChangeListener : allowSelectionToChangeListeners) {
                if (!allowSelectionToChangeListener.allowAddSelection(newPaths)) {
                    return;
                }
            }
            super.addSelectionPaths(newPaths);
        }

        @Override
        public void setSelectionPaths(TreePath[] newPaths) {
            // Reselecting the same single path is ignored before any listener is asked. This only
            // applies when at most one path is selected now and at most one is requested. For
            // example, current [A] and new [A] returns here, while current [A, B] and new [A] goes
            // on to the listeners.
            if ((super.getSelectionPaths() == null || super.getSelectionPaths().length <= 1) && newPaths.length <= 1 ) {
                TreePath currentTreePath = super.getSelectionPath();
                TreePath newTreePath = newPaths.length >= 1 ? newPaths[0] : null;
                // Reference equality also covers both being null, such as clearing an already
                // empty selection.
                if (currentTreePath == newTreePath) {
                    return;
                }
                if (currentTreePath != null && currentTreePath.equals(newTreePath)) {
                    return;
                }
            }
            for (AllowSelectionToChangeListener allowSelectionToChangeListener : allowSelectionToChangeListeners) {
                if (!allowSelectionToChangeListener.allowSetSelection(newPaths)) {
                    return;
                }
            }
            super.setSelectionPaths(newPaths);
        }
    }

    /**
     * Package-private and append-only; no remove method exists, so a listener stays for the
     * panel's lifetime.
     */
    List<AllowSelectionToChangeListener> allowSelectionToChangeListeners = new ArrayList<AllowSelectionToChangeListener>();
    public void addAllowSelectionToChangeListener(AllowSelectionToChangeListener listener) {
        allowSelectionToChangeListeners.add(listener);
    }

    /**
     * Whatever model the passed tree already had is replaced, so callers must add nodes through
     * this panel and not through the old model.
     */
    public DynamicTreePanel(JTree userTree, Object rootObject) {
        super();
        this.rootNode = new DefaultMutableTreeNode(rootObject);
        this.treeModel = new DefaultTreeModel(rootNode);
        tree = userTree;
        tree.setModel(treeModel);
        tree.setEditable(false);
        // Must come before the next line, because the selection mode is applied to whichever
        // selection model is installed at that moment.
        tree.setSelectionModel(new SelectionModel());
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setShowsRootHandles(true);
        setLayout(new BorderLayout());

        JPanel labelPanel = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // Stretched to the panel's full width and drawn from y = -1 with one extra pixel
                // of height, so the image overshoots the top edge by one pixel.
                g.drawImage(labelBackground, 0, -1, getWidth(), getHeight() + 1, this);
            }
        };
        labelPanel.setBorder(new MatteBorder(0, 0, 0, 1, GuiUtils.BORDER_COLOR));
        final JLabel label = new JLabel("Sources");
        label.setOpaque(false);

        // The label font is scaled to 1.1 on Windows and 0.9 elsewhere.
        double size;
        if(SystemUtilities.isWindows()) {
            size = 1.1;
        } else {
            size = 0.9;
        }
        label.setFont(FontUtilities.scaleFont(label.getFont(), size));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        labelPanel.add(label, BorderLayout.CENTER);

        Dimension size2 = labelPanel.getPreferredSize();
        // Only the height is overridden: a font line height of 15 px gives round(15 × 1.07) =
        // round(16.05) = 16 px, and the width keeps its preferred value.
        size2.height = (int) Math.round(label.getFontMetrics(label.getFont()).getHeight() * 1.07);
        labelPanel.setPreferredSize(size2);

        add(labelPanel, BorderLayout.NORTH);
        scrollPane = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(scrollPane, BorderLayout.CENTER);
    }

    public void clear() {
        rootNode.removeAllChildren();
        // reload tells the tree that the whole structure changed, so expansion state below the
        // root is lost.
        treeModel.reload();
    }

    public void removeCurrentNode() {
        // Only the lead selection path is used, so with several paths selected just one node is
        // removed.
        TreePath currentSelection = tree.getSelectionPath();
        if (currentSelection != null) {
            DefaultMutableTreeNode currentNode;
            currentNode = (DefaultMutableTreeNode)
                    (currentSelection.getLastPathComponent());
            removeNode(currentNode);
        }
    }

    public void removeNode(DefaultMutableTreeNode currentNode) {
        if (currentNode == null) {
            return;
        }
        DefaultMutableTreeNode parent;
        parent = (DefaultMutableTreeNode) currentNode.getParent();

        // The root has no parent, so it is never removed this way.
        if (parent != null) {
            treeModel.removeNodeFromParent(currentNode);
        }
    }

    /**
     * Add child to the currently selected node.
     */
    public DefaultMutableTreeNode addObject(Object child) {
        DefaultMutableTreeNode parentNode = null;
        TreePath parentPath = tree.getSelectionPath();

        if (parentPath == null) {
            parentNode = rootNode;
        } else {
            parentNode = (DefaultMutableTreeNode)
                    (parentPath.getLastPathComponent());
        }

        return addObject(parentNode, child, true);
    }

    /**
     * Unlike the single-argument form, this does not scroll to the new node.
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child) {
        return addObject(parent, child, false);
    }

    /**
     * A negative result means node1 sorts before node2; addObject relies on this sign only.
     */
    abstract int compareNodes(TreeNode node1, TreeNode node2);

    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, Object child, boolean shouldBeVisible) {
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
        if (parent == null) {
            parent = rootNode;
        }
        int index;
        int childCount = parent.getChildCount();
        // keep children sorted: insert before the first node that compares greater
        for (index = 0; index < childCount; index++) {
            TreeNode currentNode = parent.getChildAt(index);
            int comparison = compareNodes(childNode, currentNode);
            // Equal nodes (0) do not stop the loop, so a new node goes after all its equals. If
            // the new node is greater than child 0, equal to child 1 and less than child 2, it
            // lands at index 2. On an empty parent the loop never runs and index stays 0.
            if (comparison < 0) {
                break;
            }
        }
        ActivityLog.logDebug("inserting node: at " + index + " under " + parent.getUserObject().toString());
        treeModel.insertNodeInto(childNode, parent, index);

        if (shouldBeVisible) {
            // scrollPathToVisible also expands every collapsed ancestor of the new node.
            tree.scrollPathToVisible(new TreePath(childNode.getPath()));
        }
        return childNode;
    }
}
