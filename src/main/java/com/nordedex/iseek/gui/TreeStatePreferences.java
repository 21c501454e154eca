package com.nordedex.iseek.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Stores which nodes of a tree are expanded and selected in preferences, and restores that state.
 * A node is identified by the names of the nodes on its path.
 */
final class TreeStatePreferences {
    private static final String EXPANDED = "expanded";
    private static final String SELECTED = "selected";
    private static final String SEPARATOR = "\n";
    /** Longest value a preference may hold. */
    private static final int MAX_VALUE_LENGTH = Preferences.MAX_VALUE_LENGTH;

    private TreeStatePreferences() {
    }

    /**
     * Stores the expanded and the selected nodes of the tree.
     */
    static void saveState(JTree tree, Preferences preferences) {
        List<String> expanded = new ArrayList<String>();
        List<String> selected = new ArrayList<String>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            String key = getKey(tree.getPathForRow(row));
            if (tree.isExpanded(row)) {
                expanded.add(key);
            }
            if (tree.isRowSelected(row)) {
                selected.add(key);
            }
        }
        preferences.put(EXPANDED, join(expanded));
        preferences.put(SELECTED, join(selected));
    }

    /**
     * Expands and selects the nodes stored by {@link #saveState}. If no stored selection matches a
     * node, the default selection is selected instead and the default node scrolled to.
     */
    static void restoreState(JTree tree, Preferences preferences, DefaultMutableTreeNode defaultSelectedNode, Set<DefaultMutableTreeNode> defaultSelection) {
        Set<String> expanded = split(preferences.get(EXPANDED, ""));
        // Expanding a row adds rows below it, which are then checked in turn.
        for (int row = 0; row < tree.getRowCount(); row++) {
            if (expanded.contains(getKey(tree.getPathForRow(row)))) {
                tree.expandRow(row);
            }
        }
        Set<String> selectedKeys = split(preferences.get(SELECTED, ""));
        List<TreePath> selected = new ArrayList<TreePath>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            if (selectedKeys.contains(getKey(path))) {
                selected.add(path);
            }
        }
        TreePath scrollTo = null;
        if (selected.isEmpty()) {
            for (DefaultMutableTreeNode node : defaultSelection) {
                selected.add(new TreePath(node.getPath()));
            }
            if (defaultSelectedNode != null) {
                scrollTo = new TreePath(defaultSelectedNode.getPath());
            }
        } else {
            scrollTo = selected.get(0);
        }
        tree.setSelectionPaths(selected.toArray(new TreePath[selected.size()]));
        if (scrollTo != null) {
            tree.scrollPathToVisible(scrollTo);
        }
    }

    private static String getKey(TreePath path) {
        StringBuilder key = new StringBuilder();
        for (Object node : path.getPath()) {
            key.append('/').append(String.valueOf(node).replace(SEPARATOR, " "));
        }
        return key.toString();
    }

    private static String join(List<String> keys) {
        StringBuilder joined = new StringBuilder();
        for (String key : keys) {
            if (joined.length() + key.length() + 1 > MAX_VALUE_LENGTH) {
                break;
            }
            if (joined.length() > 0) {
                joined.append(SEPARATOR);
            }
            joined.append(key);
        }
        return joined.toString();
    }

    private static Set<String> split(String joined) {
        Set<String> keys = new HashSet<String>();
        if (joined.length() > 0) {
            keys.addAll(Arrays.asList(joined.split(SEPARATOR)));
        }
        return keys;
    }
}
