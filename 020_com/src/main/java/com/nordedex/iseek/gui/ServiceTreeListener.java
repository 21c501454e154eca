/*
 * Keeps a ServiceTreePanel's tree in step with service notifications. Each callback queues its
 * tree work through EdtUtilities.runLater. That work finds the affected node with
 * ServiceTreePanel.findNode, a depth-first search from the model root, and then adds, removes,
 * moves or marks nodes through the panel. Added and moved services get their subtrees loaded by
 * populateModel, which also passes the panel's serviceListener to their getChildServices calls.
 * Removed and moved services have that listener detached.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.utilities.EdtUtilities;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import unnamed.DebugLog;

class ServiceTreeListener implements ServiceListener {

        /**
         * The panel whose tree, model root and serviceListener every callback reads.
         */
        final ServiceTreePanel treePanel;

        ServiceTreeListener(ServiceTreePanel treePanel) {
            this.treePanel = treePanel;
        }

        /**
         * The search starts at the root so that nodeChanged marks the service's node and every
         * ancestor above it; with root R, child A and grandchild S, a change to S queues updates
         * for S, A and R.
         */
        public void serviceStatusChanged(final SelectableService service, GeneiousService.ServiceStatus newStatus, GeneiousService.ServiceStatus prevStatus) {
            EdtUtilities.runLater(new Runnable() {
                public void run() {
                    final DefaultTreeModel model = (DefaultTreeModel) treePanel.tree.getModel();
                    DefaultMutableTreeNode serviceNode = (DefaultMutableTreeNode) model.getRoot();
                    treePanel.nodeChanged(serviceNode, service);
                }
            });
        }

        public void serviceAdded(final SelectableService parent, final SelectableService parentService) {
            // The visibility test runs on the notifying thread, before any work is queued, so a
            // hidden service gets no node and nor do its descendants. The second argument is the
            // service being added, and it goes under the node of the first.
            if (!treePanel.showServiceInServiceTree(parentService)) {
                return;
            }
            EdtUtilities.runLater(new Runnable() {
                public void run() {
                    DefaultMutableTreeNode node = ServiceTreePanel.findNode(treePanel, (DefaultMutableTreeNode) treePanel.tree.getModel().getRoot(), parent);
                    // The parent's node is missing when the parent was removed before this queued
                    // task ran.
                    if (node == null) {
                        DebugLog.warning("An already removed service added its own child");
                        return;
                    }
                    int count = node.getChildCount();
                    DefaultMutableTreeNode newNode = treePanel.addObject(node, parentService);
                    DebugLog.log("restore preferences for node " + node + " count =" + count);
                    // Loads the new service's own children beneath its node and restores their
                    // saved expansion state.
                    treePanel.populateModel(newNode, parentService);
                    treePanel.tree.repaint();
                }
            });
        }

        public void serviceRemoved(final SelectableService parent, final SelectableService removed) {
            EdtUtilities.runLater(new Runnable() {
                public void run() {
                    DefaultMutableTreeNode node = ServiceTreePanel.findNode(treePanel, (DefaultMutableTreeNode) treePanel.tree.getModel().getRoot(), removed);
                    if (node == null) {
                        // Hidden services never had nodes, so a missing node is only worth a
                        // warning for a service that would have been shown.
                        if (treePanel.showServiceInServiceTree(removed))
                            DebugLog.warning("An already removed service removed one of its children");
                        return;
                    }
                    treePanel.removeNode(node);
                    assert removed != null;
                    // Detaches the panel's listener so the removed service no longer reports to
                    // this tree.
                    removed.removeListener(treePanel.serviceListener);
                    treePanel.tree.repaint();
                }
            });
        }

        public void serviceMoved(final SelectableService newParent, final SelectableService service) {
            EdtUtilities.runLater(new Runnable() {
                public void run() {
                    DefaultMutableTreeNode node = ServiceTreePanel.findNode(treePanel, (DefaultMutableTreeNode) treePanel.tree.getModel().getRoot(), service);
                    DefaultMutableTreeNode newParentNode = ServiceTreePanel.findNode(treePanel, (DefaultMutableTreeNode) treePanel.tree.getModel().getRoot(), newParent);
                    // A move is a remove plus a re-add: the old node and listener go, then
                    // addObject places the service under its new parent and populateModel rebuilds
                    // its subtree, passing the listener to getChildServices again.
                    treePanel.removeNode(node);
                    service.removeListener(treePanel.serviceListener);
                    DefaultMutableTreeNode newNode = treePanel.addObject(newParentNode, service);
                    treePanel.populateModel(newNode, service);
                    treePanel.tree.repaint();
                }
            });
        }
    }
