package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GDefaultTreeCellRenderer;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree of database folders: the given services with all their sub-folders, for choosing one
 * folder. Each node's user object is its {@link WritableDatabaseService}. Folders that are
 * unavailable can't be selected.
 */
public class WritableDatabaseServiceTree extends JTree {

    private final Map<WritableDatabaseService, Integer> counts;

    /**
     * @param services the top-level folders
     * @param showCounts true to show beside each folder the number of documents it holds according to counts
     * @param counts the number of documents in each folder including its sub-folders; may be null if showCounts is false
     */
    public WritableDatabaseServiceTree(List<WritableDatabaseService> services, boolean showCounts, Map<WritableDatabaseService, Integer> counts) {
        this.counts = showCounts ? counts : null;
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        for (WritableDatabaseService service : services) {
            root.add(createNode(service));
        }
        setModel(new DefaultTreeModel(root));
        setRootVisible(false);
        setShowsRootHandles(true);
        setSelectionModel(new AvailableServicesSelectionModel());
        setCellRenderer(new ServiceRenderer());
    }

    private static DefaultMutableTreeNode createNode(WritableDatabaseService service) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(service);
        for (GeneiousService child : service.getChildServices()) {
            if (child instanceof WritableDatabaseService) {
                node.add(createNode((WritableDatabaseService) child));
            }
        }
        return node;
    }

    private static WritableDatabaseService getService(TreePath path) {
        Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return userObject instanceof WritableDatabaseService ? (WritableDatabaseService) userObject : null;
    }

    /**
     * @return the selected folder, or null if none is selected
     */
    public WritableDatabaseService getSelectedService() {
        TreePath path = getSelectionPath();
        return path == null ? null : getService(path);
    }

    /**
     * Selects a folder, expanding its parents; does nothing if the folder is not in the tree.
     */
    public void setSelectedService(WritableDatabaseService service) {
        Enumeration<?> nodes = ((DefaultMutableTreeNode) getModel().getRoot()).breadthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.getUserObject() == service) {
                TreePath path = new TreePath(node.getPath());
                expandPath(path.getParentPath());
                setSelectionPath(path);
                return;
            }
        }
    }

    /**
     * Single selection that ignores folders whose status is unavailable.
     */
    private static class AvailableServicesSelectionModel extends DefaultTreeSelectionModel {
        AvailableServicesSelectionModel() {
            setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        }

        @Override
        public void setSelectionPaths(TreePath[] paths) {
            if (paths != null) {
                for (TreePath path : paths) {
                    WritableDatabaseService service = getService(path);
                    if (service == null || service.getStatus(true) == GeneiousService.ServiceStatus.UNAVAILABLE) {
                        return;
                    }
                }
            }
            super.setSelectionPaths(paths);
        }
    }

    /**
     * Shows each folder's name and icon, and its document count when counts are shown.
     */
    private class ServiceRenderer extends GDefaultTreeCellRenderer {
        @Override
        protected void _getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
            if (!(userObject instanceof WritableDatabaseService)) {
                return;
            }
            WritableDatabaseService service = (WritableDatabaseService) userObject;
            String text = service.getName();
            if (counts != null) {
                Integer count = counts.get(service);
                text += " (" + (count == null ? 0 : count) + ")";
            }
            setText(text);
            Icons icons = service.getIcons();
            setIcon(icons == null ? null : icons.getIcon16());
            setEnabled(service.getStatus(true) != GeneiousService.ServiceStatus.UNAVAILABLE);
        }
    }
}
