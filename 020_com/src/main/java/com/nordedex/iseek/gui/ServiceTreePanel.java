/*
 * Shows a SelectableService hierarchy as a JTree and keeps its selection and expansion state in
 * package-level user Preferences. The constructor wires selection, expansion and popup listeners
 * and creates the ServiceTreeListener. It then builds the whole model recursively with
 * populateModel, which restores saved state as each level is filled. Repaint requests from
 * nodeChanged collect in the nodesChanged set, and applyChangedNodesNow flushes them through
 * DelayedRunner, with later flushes delayed until about a second after the last. Node lookups are
 * identity-based depth-first searches on the wrapped GeneiousService, and most tree work asserts
 * the event dispatch thread.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.SelectableService;
import com.nordedex.core.services.ServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.DeletedItemsManager;
import com.nordedex.iseek.application.ISeekMenuManager;
import com.nordedex.utilities.ComponentUtilities;
import com.nordedex.utilities.DelayedRunner;
import com.nordedex.utilities.EdtUtilities;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import unnamed.DebugLog;

/**
 * Displays the service hierarchy in a tree.
 *
 */
public class ServiceTreePanel extends DynamicTreePanel {
    /**
     * Shared with ServiceTreeListener, which detaches it from services that leave the tree;
     * populateModel hands it to every getChildServices call.
     */
    final ServiceListener serviceListener;
    private static Preferences PREFS = Preferences.userNodeForPackage(ServiceTreePanel.class);
    /**
     * Flushes the batched repaint requests; the time stamped here is what addNodeChanged measures
     * its one-second gap from.
     */
    private Runnable applyChangedNodesNow = new Runnable() {
        public void run() {
            DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
            for (DefaultMutableTreeNode node : nodesChanged) {
                model.nodeChanged(node);
            }
            lastNodeUpdate = System.currentTimeMillis();
            nodesChanged.clear();
        }
    };
    /**
     * Zero makes the first request flush with no delay.
     */
    private long lastNodeUpdate = 0;
    /**
     * A set, so a node changed many times before a flush gets a single nodeChanged event.
     */
    private Set<DefaultMutableTreeNode> nodesChanged = new HashSet<DefaultMutableTreeNode>();

    public ServiceTreePanel(final SelectableService rootService, boolean hideRoot) {
        super(new ServiceTree(), rootService);
        // Every selection change is written to PREFS straight away.
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            public void valueChanged(TreeSelectionEvent treeSelectionEvent) {
                TreeTablePrefs.saveSelection(tree, PREFS);
            }
        });


        // Expanding and collapsing both rewrite the whole saved tree state.
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                saveExpansionPreferences();
            }
        });

        MouseAdapter popupListener = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Checked on both press and release because isPopupTrigger is true on press on
                // some platforms and on release on others.
                showPopupIfTriggered(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupIfTriggered(e);
            }

            private void showPopupIfTriggered(MouseEvent e) {
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                if (selPath != null) {
                    if (e.isPopupTrigger()) {
                        Object userObject = selPath.getLastPathComponent();
                        if (userObject instanceof DefaultMutableTreeNode) {
                            doPopup((DefaultMutableTreeNode) userObject, e.getX(), e.getY());
                        }
                    }
                }
            }
        };

        getTree().addMouseListener(popupListener);
        // Must be assigned before populateModel below, which reads this final field; read earlier
        // it would still be null.
        serviceListener = new ServiceTreeListener(this);

        DebugLog.log("populate entire model");
        populateModel((DefaultMutableTreeNode) tree.getModel().getRoot(), rootService);

        tree.setRowHeight(17);
        tree.setRootVisible(!hideRoot);
        final ServiceTree serviceTree = (ServiceTree) getTree();
        // Lets ServiceTree veto selection changes before they apply, for both replacing and adding
        // paths.
        this.addAllowSelectionToChangeListener(new AllowSelectionToChangeListener() {
            public boolean allowSetSelectionPaths(TreePath[] paths) {
                return serviceTree.allowSelectionToChange(paths);
            }

            public boolean allowAddSelectionPaths(TreePath[] paths) {
                return serviceTree.allowSelectionToAdd(paths);
            }
        });
    }

    private boolean isParentExpanded(DefaultMutableTreeNode node) {
        // A node with no DefaultMutableTreeNode parent, such as the root, is treated as if its
        // parent were expanded.
        if (node.getParent() == null || !(node.getParent() instanceof DefaultMutableTreeNode)) {
            return true;
        }
        return tree.isExpanded(new TreePath(((DefaultMutableTreeNode) node.getParent()).getPath()));
    }

    private void addNodeChanged(DefaultMutableTreeNode node) {
        EdtUtilities.assertEventThread();
        nodesChanged.add(node);
        // Limits flushes to one a second. With lastNodeUpdate 10000 and now 10400, nextUpdate is
        // 11000 and the flush is scheduled 600 ms later; at now 11200 it is scheduled with no
        // delay.
        long now = System.currentTimeMillis();
        long nextUpdate = lastNodeUpdate + 1000;
        if (now > nextUpdate) {
            DelayedRunner.schedule(applyChangedNodesNow, 0, true);
        }
        else {
            DelayedRunner.schedule(applyChangedNodesNow, nextUpdate - now, true);
        }
    }

    final boolean nodeChanged(final DefaultMutableTreeNode node, SelectableService service) {
        boolean includesMe = false;
        // Identity check. The recursion below returns true for any node whose subtree holds the
        // service, so every node on the path from here down to the service's node is queued.
        if (service == node.getUserObject()) {
            includesMe = true;
        }
        for (Enumeration en = node.children(); en.hasMoreElements();) {
            DefaultMutableTreeNode nextNode = (DefaultMutableTreeNode) en.nextElement();
            if (nodeChanged(nextNode, service)) {
                includesMe = true;
            }
        }
        if (includesMe) {
            // Each queued node is added to the batch in a later event, after this recursion has
            // returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    addNodeChanged(node);
                }
            });
        }
        return includesMe;
    }

    public void restorePreferences(DefaultMutableTreeNode node, SelectableService service) {
        EdtUtilities.assertEventThread();

        // Saved expansion applies only under an open parent. A writable database service may
        // expand only if it is not in deleted items and one of the three getParent steps reaches
        // null. For example, service S under A under root R passes, because
        // A.getParent().getParent() is null.
        boolean expand = isParentExpanded(node);
        if (expand && service.getService() instanceof WritableDatabaseService) {
            expand = (service.getParent() == null ||
                    service.getParent().getParent() == null ||
                    service.getParent().getParent().getParent() == null) &
                    !DeletedItemsManager.isInDeletedItems(service.getService());
        }

        TreeTablePrefs.restoreTreeState(tree, PREFS, node, true, false, expand);
    }

    /**
     * Also runs on every expand and collapse event through the listener set up in the constructor.
     */
    public synchronized void saveExpansionPreferences() {
        EdtUtilities.assertEventThread();
        TreeTablePrefs.saveTreeState(tree, PREFS);
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Certain services should not be displayed in the service tree.
     *
     * @return true if the service is to be displayed in the service tree.
     */
    final boolean showServiceInServiceTree(SelectableService service) {
        // Delegates to the wrapped GeneiousService's own flag.
        return service.getService().showInServiceTree();
    }

    final void populateModel(DefaultMutableTreeNode node, SelectableService service) {
        DebugLog.log("populate model for " +service.getName());
        EdtUtilities.assertEventThread();
        // The child list is fetched with this panel's listener and is iterated while holding the
        // list's own monitor.
        List<SelectableService> list = service.getChildServices(serviceListener);
        synchronized (list)
        {


            // This node's state is restored once, just after its first visible child is added and
            // before recursing, so the node is no longer a leaf when expansion is applied; with no
            // visible children it is restored after the loop instead.
            boolean restore = false;
            for (SelectableService child : list) {
                if (!showServiceInServiceTree(child)) {
                    continue;
                }
                DefaultMutableTreeNode childNode = addObject(node, child);
                if (!restore) {
                    restore = true;
                    restorePreferences(node, service);
                }
                populateModel(childNode, child);
            }
            if (!restore) {
                restorePreferences(node, service);
            }

        }
        // The parent's state is restored again once this subtree is filled, as it now may have
        // more to expand.
        if (node.getParent() instanceof DefaultMutableTreeNode) {
            restorePreferences((DefaultMutableTreeNode) node.getParent(), service.getParent());
        }
        // Starting from the node whose user object is the service, this queues a repaint of this
        // node.
        nodeChanged(node, service);
    }

    /**
     * Menu manager actions for the service come first, then ServiceTree's actions for it and the
     * selected writable databases; with no actions at all, no menu is shown.
     */
    private void doPopup(DefaultMutableTreeNode userObject, int x, int y) {
        SelectableService selectedService = (SelectableService) userObject.getUserObject();
        List<GeneiousAction> actions = ISeekMenuManager.getPopupActions(selectedService.getService());
        actions.addAll(ServiceTree.getPopupActions(selectedService, ((ServiceTree) tree).getSelectedWritableDatabaseServices(true)));
        if (actions.size() == 0) {
            return;
        }
        JPopupMenu menu = ComponentUtilities.createPopupMenu(GeneiousAction.getActionsInPopupMenuOrder(actions), 5);
        menu.show(tree, x, y);
    }

    public SelectableService getSelectedService() {
        return ((ServiceTree) tree).getSelectedService();
    }

    public List<WritableDatabaseService> getExtraSelectedServices() {
        return ((ServiceTree) tree).getExtraSelectedServices();
    }

    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode parent, SelectableService service) {
        return getNode(parent, service.getService());
    }

    /**
     * @return true if service is found
     */
    public boolean selectService(GeneiousService service) {
        ServiceTree tree = ((ServiceTree) this.tree);
        // Matches by identity of the wrapped GeneiousService; setting the selection also fires the
        // listener that saves it to PREFS.
        DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), service);
        if (node == null) {
            return false;
        }
        TreePath path = new TreePath(node.getPath());
        tree.getSelectionModel().setSelectionPath(path);
        return true;
    }

    public void expandService(GeneiousService service) {
        // Returns at once; the thread waits for the node's children and expands it later.
        ExpandServiceThread thread = new ExpandServiceThread(this, "Expand service", service);
        thread.start();
    }

    /**
     * Returns null for nodes without a SelectableService user object.
     */
    private SelectableService getObject(TreeNode node) {
        if ((node instanceof DefaultMutableTreeNode)) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node;
            Object obj = dmtn.getUserObject();
            if (obj instanceof SelectableService) {
                return (SelectableService) obj;
            }
        }
        return null;
    }

    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode parent, GeneiousService child) {
        // Preorder depth-first search returning the first node whose wrapped service is the same
        // object; every visited node must hold a SelectableService.
        if (((SelectableService) parent.getUserObject()).getService() == child) {
            return parent;
        }
        for (Enumeration en = parent.children(); en.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            DefaultMutableTreeNode ret = getNode(node, child);
            if (ret != null) {
                return ret;
            }
        }
        return null;
    }

    @Override
    int compareNodes(TreeNode node1, TreeNode node2) {
        SelectableService object1 = getObject(node1);
        SelectableService object2 = getObject(node2);
        // Sibling order comes from SelectableService.compareTo.
        return object1.compareTo(object2);
    }

    // Node lookups for the service listener and the expand thread, which live in their own classes.
    static DefaultMutableTreeNode findNode(ServiceTreePanel panel, DefaultMutableTreeNode parent, SelectableService service) {
        return panel.getNode(parent, service);
    }

    static DefaultMutableTreeNode findNode(ServiceTreePanel panel, DefaultMutableTreeNode parent, GeneiousService service) {
        return panel.getNode(parent, service);
    }
}
