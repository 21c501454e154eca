/*
 * Expands a service's tree node from its own thread so the caller is not blocked. It looks up the
 * node once, polls its child count and then hands the expansion to the event dispatch thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Background thread that waits up to five seconds for a service's node to get children, then expands it.
 *
 */
class ExpandServiceThread extends Thread {

    final GeneiousService service;
    final ServiceTreePanel treePanel;

    ExpandServiceThread(ServiceTreePanel treePanel, String name, GeneiousService service) {
        super(name);
        this.treePanel = treePanel;
        this.service = service;
    }

    @Override
    public void run() {
        DefaultMutableTreeNode node = ServiceTreePanel.findNode(treePanel, (DefaultMutableTreeNode) treePanel.tree.getModel().getRoot(), service);
        long startTime = System.currentTimeMillis();
        // Polls every 10 ms until the node has a child or 5000 ms have passed; the node is
        // expanded either way.
        while (node.getChildCount() == 0 && System.currentTimeMillis() - startTime < 5000) {
            ThreadUtilities.sleep(10);
        }
        final TreePath path = new TreePath(node.getPath());
        // The JTree is only touched on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                treePanel.tree.expandPath(path);
            }
        });
    }
}
