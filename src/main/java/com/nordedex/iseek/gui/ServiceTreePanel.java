/*
 * Shows a tree of services in a Swing tree and keeps it in step with service events. populateModel
 * builds the nodes by walking each service's children recursively, registering serviceListener
 * with each getChildren call and skipping services whose showInServiceTree is false. Each listener
 * handler defers its tree work through Utils.invokeLaterReal, and the code it reaches asserts the
 * dispatch thread. That work finds the affected node by a depth-first search from the root and
 * then edits the model. Expansion and selection state is saved to a shared Preferences node on
 * every selection or expansion change and restored after nodes are added. Label refreshes are
 * collected in a set and flushed no sooner than DELAY_UPDATES_BY after the previous flush.
 */
package com.nordedex.iseek.gui;

import com.nordedex.core.services.ServiceHandle;
import com.nordedex.core.services.ServiceNode;
import com.nordedex.core.services.ServiceWrapper;
import com.nordedex.core.services.TreeListener;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.iseek.application.MenuManager;
import com.nordedex.utilities.CallSoon;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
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

/**
 * Panel displaying a tree of services (the main window's service tree); its nodes hold ServiceWrappers.
 */
public class ServiceTreePanel extends DynamicTreePanel {
    /**
     * Passed to every getChildren call in populateModel, and removed recursively from a service
     * when its node is removed or renamed, so removed subtrees stop reporting here.
     */
    final TreeListener serviceListener;
    private final MenuManager menuHelper;

    /**
     * @param rootService the root of the service tree; it is not shown itself
     * @param menuHelper  supplies the actions of the tree's popup menu
     */
    public ServiceTreePanel(ServiceNode rootService, MenuManager menuHelper) {
        // The explicit cast throws ClassCastException if the node is not a ServiceWrapper; passing
        // true hides the root row.
        this((ServiceWrapper) rootService, menuHelper, true);
    }

    public ServiceTreePanel(ServiceWrapper rootService, MenuManager menuHelper, boolean hideRoot) {
        // Later code casts tree to ServiceTree, which holds because the superclass is handed a
        // ServiceTree here.
        super(new ServiceTree(), rootService);
        this.menuHelper = menuHelper;

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // The whole tree state is written on each selection change, so the preference
                // store always holds the latest selection.
                savePreferences();
            }
        });
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                savePreferences();
            }

            public void treeCollapsed(TreeExpansionEvent event) {
                savePreferences();
            }
        });

        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handlePopupTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handlePopupTrigger(e);
            }

            // Both press and release call this because Swing reports isPopupTrigger on press on
            // some platforms and on release on others; clicks on empty space give a null path and
            // show nothing.
            private void handlePopupTrigger(MouseEvent e) {
                int x = e.getX();
                int y = e.getY();
                TreePath path = tree.getPathForLocation(x, y);

                if (path != null && e.isPopupTrigger()) {

                    Object pathComponent = path.getLastPathComponent();

                    if (!(pathComponent instanceof DefaultMutableTreeNode)) {
                        return;
                    }

                    DefaultMutableTreeNode node = ((DefaultMutableTreeNode) pathComponent);

                    doPopup(node, x, y);
                }
            }
        };
        getTree().addMouseListener(mouseAdapter);

        serviceListener = new TreeListener() {
            public void statusChanged(ServiceHandle service, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
                // A status change is handled exactly like any other node change: the node is
                // queued for a redraw.
                nodeChanged(service);
            }

            public void nodeChanged(final ServiceHandle service) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        // The search starts at the root and marks the service's node and every
                        // ancestor of it.
                        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) ((DefaultTreeModel) tree.getModel()).getRoot();
                        ServiceTreePanel.this.nodeChanged(rootNode, service);
                    }
                });
            }

            public void childAdded(final ServiceHandle parent, final ServiceHandle newChild) {
                // Hidden services get no node, so this is checked before any work is queued.
                if (!showServiceInServiceTree(newChild)) {
                    return;
                }
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {

                        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                        DefaultMutableTreeNode foundNode = getNode(rootNode, parent);
                        if (foundNode == null) {
                            Logs.warning("An already removed service added its own child");
                            return;
                        }
                        // Taken before the add: if the parent had no children and its own parent
                        // is expanded, restorePreferences is asked to expand it so the first child
                        // becomes visible.
                        int oldSize = foundNode.getChildCount();
                        DefaultMutableTreeNode newNode = addObject(foundNode, newChild);
                        Logs.fine("restore preferences for node " + foundNode + " count =" + oldSize);
                        // Builds the new child's subtree and registers serviceListener on its
                        // children.
                        populateModel(newNode, (ServiceWrapper) newChild);

                        restorePreferences(foundNode, oldSize == 0 && isParentExpanded(foundNode));
                        tree.repaint();
                    }
                });
            }

            public void childRemoved(ServiceHandle parent, final ServiceHandle oldChild) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
                        DefaultMutableTreeNode foundNode = getNode(rootNode, oldChild);
                        if (foundNode == null) {
                            // A missing node is normal for a service that was never shown, so only
                            // shown services log a warning.
                            if (showServiceInServiceTree(oldChild)) {
                                Logs.warning("An already removed service removed one of its children");
                            }
                            return;
                        }
                        removeNode(foundNode);
                        assert oldChild != null;
                        // Removes the listener from the whole removed subtree so events from it no
                        // longer reach this tree.
                        oldChild.removeListenerRecursive(serviceListener);
                        tree.repaint();
                    }
                });
            }

            public void nameChanged(final ServiceHandle parent, final ServiceHandle service) {
                Utils.invokeLaterReal(new Runnable() {
                    public void run() {
                        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();

                        DefaultMutableTreeNode foundNode = getNode(rootNode, service);
                        DefaultMutableTreeNode parentNode = getNode(rootNode, parent);
                        // The state is saved before the node is removed so that restorePreferences
                        // can reopen the re-added subtree as it was.
                        GuiPreferences.saveTreeState(tree, PREFS, "");

                        // A rename is applied by removing the node and adding it again under the
                        // same parent, then rebuilding its subtree.
                        removeNode(foundNode);
                        service.removeListenerRecursive(serviceListener);

                        int oldSize = parentNode.getChildCount();
                        DefaultMutableTreeNode newNode = addObject(parentNode, service);
                        populateModel(newNode, (ServiceWrapper) service);

                        restorePreferences(parentNode, oldSize == 0 && isParentExpanded(parentNode));

                        tree.repaint();
                    }
                });
            }
        };

        Logs.fine("populate entire model");
        populateModel((DefaultMutableTreeNode) tree.getModel().getRoot(), rootService);
        // Fixed row height of 17 pixels.
        tree.setRowHeight(17);
        tree.setRootVisible(!hideRoot);
        // Several rows may only be selected together when the tree allows it (writable folders only).
        final ServiceTree serviceTree = (ServiceTree) tree;
        // Both whole replacements and additions of selection paths go through ServiceTree's
        // checks.
        addAllowSelectionToChangeListener(new AllowSelectionToChangeListener() {
            public boolean allowSetSelectionPaths(TreePath[] paths) {
                return serviceTree.allowSelectionToChange(paths);
            }

            public boolean allowAddSelectionPaths(TreePath[] paths) {
                return serviceTree.allowSelectionToAdd(paths);
            }
        });
    }

    /**
     * Returns true when the node has no DefaultMutableTreeNode parent (the root), so a root with
     * no children counts as having an expanded parent.
     */
    private boolean isParentExpanded(DefaultMutableTreeNode parentNode) {
        if(parentNode.getParent() != null && parentNode.getParent() instanceof DefaultMutableTreeNode){
            return tree.isExpanded(new TreePath((((DefaultMutableTreeNode) parentNode.getParent()).getPath())));
        }
        return true;
    }

    /**
     * One preference node per package, shared by all instances; every save and restore here uses
     * the key prefix "".
     */
    private static Preferences PREFS = Preferences.userNodeForPackage(ServiceTreePanel.class);

    /**
     * Must run on the dispatch thread. For example, with the last flush at 10000 ms, a change at
     * 10400 gives minUpdateTime 11000 and a flush scheduled in 600 ms; a change at 11500 is
     * scheduled with no delay.
     */
    private void addNodeChanged(DefaultMutableTreeNode node) {
        Utils.assertIsDispatchThread();
        nodesChanged.add(node);
        long now = System.currentTimeMillis();
        long minUpdateTime = lastNodeUpdate + DELAY_UPDATES_BY;
        if (now > minUpdateTime) {
            CallSoon.schedule(applyChangedNodesNow, 0, true);
        } else {
            CallSoon.schedule(applyChangedNodesNow, minUpdateTime - now, true);
        }
    }

    /**
     * Sends model.nodeChanged for each collected node, then records the flush time used by
     * addNodeChanged and empties the set. Because it is a set, a node changed many times is
     * refreshed only once.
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
    private long lastNodeUpdate = 0;
    private Set<DefaultMutableTreeNode> nodesChanged = new HashSet<DefaultMutableTreeNode>();
    private static final long DELAY_UPDATES_BY = 1000;

    /**
     * Returns true if this node or any descendant holds changedService, compared by identity with
     * the user object. All children are visited even after a match, so every copy of the service
     * is marked. Each node on a matching path is queued through invokeLater, so ancestors redraw
     * too.
     */
    private boolean nodeChanged(final DefaultMutableTreeNode node, ServiceHandle changedService) {
        boolean changed = false;
        if (changedService == node.getUserObject()) {
            changed = true;
        }
        Enumeration e = node.children();
        while (e.hasMoreElements()) {
            if (nodeChanged((DefaultMutableTreeNode) e.nextElement(), changedService)) {
                changed = true;
            }
        }

        if(changed) {
	        SwingUtilities.invokeLater(new Runnable() {
		        public void run() {
			        addNodeChanged(node);
		        }
	        });
        }

	    return changed;
    }

    /**
     * Restores saved expansion and selection under node; expand asks for node itself to be
     * expanded.
     */
    public void restorePreferences(DefaultMutableTreeNode node, boolean expand) {
        Utils.assertIsDispatchThread();
        GuiPreferences.restoreTreeState(tree, PREFS, "", node, expand, false, true);
    }

    public void savePreferences() {
        Utils.assertIsDispatchThread();
        GuiPreferences.saveTreeState(tree, PREFS, "");
    }

    public JTree getTree() {
        return tree;
    }

    private boolean showServiceInServiceTree(ServiceHandle service) {
        return service.getService().showInServiceTree();
    }

    /**
     * Must run on the dispatch thread. The returned list is locked while it is iterated.
     * restorePreferences(top, true) runs once, right after the first visible child is added. If no
     * child is visible, expand is size > 0, and size counts hidden children as well. The final
     * nodeChanged queues redraws for top and any of its descendants that hold service.
     */
    private void populateModel(DefaultMutableTreeNode top, ServiceWrapper service) {
        Logs.fine("populate model for " + service.getName());
        Utils.assertIsDispatchThread();
        List<? extends ServiceHandle> services = service.getChildren(serviceListener);
        synchronized (services) {
            int size = services.size();
            boolean expandedRoot = false;
            for (ServiceHandle aService : services) {
                if (!showServiceInServiceTree(aService)) {
                    continue;
                }
                DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) addObject(top, aService);
                if (!expandedRoot) {
                    expandedRoot = true;
                    restorePreferences(top, true);
                }
                populateModel(newNode, (ServiceWrapper) aService);

            }
            if (!expandedRoot) {
                restorePreferences(top, size > 0);
            }
        }
        nodeChanged(top, service);
    }

    /**
     * The user object is cast to ServiceWrapper. No menu is shown when there are no actions.
     */
    private void doPopup(DefaultMutableTreeNode node, int x, int y) {
        ServiceWrapper service = (ServiceWrapper) node.getUserObject();

        List<GeneiousAction> actions = menuHelper.getPopupActions(service);
        if (actions == null || actions.size() == 0) {
            return;
        }
        JPopupMenu popup = GuiUtils.makePopup(GeneiousAction.getActionsInPopupMenuOrder(actions), 5);
        popup.show(tree, x, y);
    }

    public ServiceWrapper getSelectedService() {
        return ((ServiceTree) tree).getSelectedService();
    }

    /**
     * @return the selected writable folders other than the one returned by {@link #getSelectedService()}
     */
    public List<WritableDatabaseService> getExtraSelectedServices() {
        return ((ServiceTree) tree).getExtraSelectedServices();
    }

    /**
     * Node lookup for helpers outside this class (such as {@link ExpandServiceThread}).
     */
    static DefaultMutableTreeNode findNode(ServiceTreePanel panel, DefaultMutableTreeNode parent, GeneiousService service) {
        return panel.getNode(parent, service);
    }

    /**
     * Matches on the underlying GeneiousService rather than on the handle, so different handles
     * that wrap the same service find the same node.
     */
    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode rootNode, ServiceHandle service) {
        return (getNode(rootNode, service.getService()));
    }

    /**
     * Selects all the given services in the tree; the first becomes the primary selection.
     *
     * @return true if every service was found (nothing is selected otherwise)
     */
    public boolean selectServices(List<GeneiousService> services) {
        // Returns false at the first service that is not found, before the selection is touched;
        // an empty list also returns false and leaves the selection unchanged.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        List<TreePath> paths = new ArrayList<TreePath>();
        for (GeneiousService service : services) {
            DefaultMutableTreeNode node = getNode(root, service);
            if (node == null) {
                return false;
            }
            paths.add(new TreePath(node.getPath()));
        }
        if (paths.isEmpty()) {
            return false;
        }
        // Setting the first path replaces the old selection and makes it the primary one; the
        // remaining paths are then added to it.
        tree.getSelectionModel().setSelectionPath(paths.get(0));
        if (paths.size() > 1) {
            tree.getSelectionModel().addSelectionPaths(paths.subList(1, paths.size()).toArray(new TreePath[0]));
        }
        return true;
    }

    /**
     * Expands the service's node (and so its ancestors), if the service is in the tree.
     */
    public void expandService(GeneiousService service) {
        DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree.getModel().getRoot(), service);
        if (node != null) {
            tree.expandPath(new TreePath(node.getPath()));
        }
    }

    /**
     * Shows the service's label in bold, for example a folder that has just received new results.
     */
    public void boldifyService(GeneiousService service) {
        ((ServiceTree) tree).setBold(service, true);
    }

    /**
     * Select the service in the service tree
     *
     * @param service
     * @return true if the service was found
     */
    public boolean selectService(GeneiousService service) {
        ServiceTree tree2 = (ServiceTree) tree;
        DefaultMutableTreeNode node = getNode((DefaultMutableTreeNode) tree2.getModel().getRoot(), service);
        if (node == null) {
            return false;
        }
        // Replaces any existing selection, including extra selected folders.
        TreePath path = new TreePath(node.getPath());
        tree2.getSelectionModel().setSelectionPath(path);
        return true;
    }

    /**
     * Returns null for nodes that are not DefaultMutableTreeNodes or whose user object is not a
     * ServiceWrapper.
     */
    private ServiceWrapper getObject(TreeNode node) {
        if (node instanceof DefaultMutableTreeNode) {
            Object obj = ((DefaultMutableTreeNode) node).getUserObject();
            if (obj instanceof ServiceWrapper) {
                return (ServiceWrapper) obj;
            }
        }
        return null;
    }

    /**
     * Depth-first pre-order search by identity of the GeneiousService, returning the first match
     * or null. Every user object is cast to ServiceHandle. The parameter node is reused to hold
     * each child's result.
     */
    private DefaultMutableTreeNode getNode(DefaultMutableTreeNode node, GeneiousService service) {
        ServiceHandle serviceObject = (ServiceHandle) node.getUserObject();
        if (serviceObject.getService() == service) {
            return node;
        }
        Enumeration e = node.children();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
            node = getNode(child, service);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    @Override
    int compareNodes(TreeNode node1, TreeNode node2) {
        // Ordering follows the nodes' compareTo (service tree nodes are Comparable). A node that does
        // not hold a ServiceWrapper would give null here and throw.
        return ((Comparable) getObject(node1)).compareTo(getObject(node2));
    }

}
