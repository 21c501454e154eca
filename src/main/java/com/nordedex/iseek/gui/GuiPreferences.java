/*
 * Persists and restores JTree and JTable layout in java.util.prefs.Preferences. Tree state is
 * keyed by a slash-joined path of node labels: expanded flags go into child preference nodes
 * through the boolean helpers, and the selection goes into a single string key. Table state uses
 * keys built from a caller prefix: per-column widths, the sort column and direction, and a
 * fractional position per column name under prefix + ".position.". saveColumnOrder,
 * loadColumnOrder, savePositions and saveSortOverride share that position scheme, so
 * restoreTableState can reorder columns by name even when the set of columns changes between
 * sessions.
 */
package com.nordedex.iseek.gui;

import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.utilities.LongestIncreasingSubsequence;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class GuiPreferences {

    private static final Logger logger = Logger.getLogger(GuiPreferences.class.getName());

    /**
     * Joins the toString labels of every node from the tree root down to node with "/", e.g. root
     * "Root", child "Genes" and grandchild "A" give "Root/Genes/A".
     */
    static String getNodePath(DefaultMutableTreeNode node) {
        TreePath tp2 = new TreePath(node.getPath());
        Object[] po = tp2.getPath();
        StringBuilder buf = new StringBuilder();
        for (Object o : po) {
            if (o instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) o;
                if (buf.length() > 0) {
                    buf.append("/");
                }
                String s = n.toString();
                buf.append(s);
            }
        }
        return buf.toString();
    }

    /**
     * Splits a slash path into a preference node and a leaf key. One leading "/" is dropped,
     * everything before the last "/" names a child node of prefs, and the rest is the key, so
     * "/tree/Root/A" reads key "A" in node "tree/Root". A key with no "/" is read straight from
     * prefs, and dv is returned when nothing is stored.
     */
    private static boolean getBooleanPref(Preferences prefs, String key, boolean dv) {
        logger.fine(key + ";dv=" + dv);
        if (key.charAt(0) == '/') {
            key = key.substring(1);
        }
        int ij = key.lastIndexOf('/');
        if (ij > 0) {
            String path = key.substring(0, ij);
            key = key.substring(ij + 1);
            prefs = prefs.node(path);
        }
        return prefs.getBoolean(key, dv);
    }

    /**
     * Uses the same node/key split as getBooleanPref, so a value put under a given path is read
     * back by that method under the same path.
     */
    private static void putBooleanPref(Preferences prefs, String key, boolean b) {
        logger.fine(key + "=" + b);        
        if (key.charAt(0) == '/') {
            key = key.substring(1);
        }
        int ij = key.lastIndexOf('/');
        if (ij > 0) {
            String path = key.substring(0, ij);
            key = key.substring(ij + 1);
            prefs = prefs.node(path);
        }
        prefs.putBoolean(key, b);
    }

    /*
     * saveExpandedState - save the expanded/collapsed state for all nodes of a given JTree
     */
    private static void saveExpandedState(JTree tree, String path_prefix, Preferences prefs, DefaultMutableTreeNode node) {
        TreePath tp = new TreePath(node.getPath());
        int cc = node.getChildCount();
        // Leaves are skipped because they have no expanded flag worth keeping; the key path_prefix
        // + "/" + node path is the one restoreTreeState reads.
        if (cc > 0) {
            putBooleanPref(prefs, path_prefix + "/" + getNodePath(node), tree.isExpanded(tp));
        }

        // walk through this nodes children
        for (Enumeration e = node.children(); e.hasMoreElements();) {
            // get the next child
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();

            // recurse over grandchildren
            saveExpandedState(tree, path_prefix, prefs, n);
        }
    }

    /*
     * saveTreeState: save the state of the tree control
     *   saves the expanded state of the nodes and the selection
     */
    public static void saveTreeState(JTree tree, Preferences prefs, String prefix) {
        // Assumes the model root and the selected node are DefaultMutableTreeNode instances; the
        // casts fail otherwise.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        saveExpandedState(tree, prefix, prefs, root);
        String selectedName = "";
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null) {
            DefaultMutableTreeNode cur = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            selectedName = getNodePath(cur);
        }
        // With no selection nothing is written, so a previously stored selection name stays in
        // place and is restored later.
        if (!selectedName.equals("")) {
            prefs.put(prefix + ".selected", selectedName);
        }
    }

    /*
     * restoreTreeState - restore the expanded state and selection of the given node
     */
    public static void restoreTreeState(JTree tree, Preferences prefs, String prefix, DefaultMutableTreeNode root, 
    		boolean expand, boolean selectFirstIfNone, boolean force_expand) {
        // Handles only the given node and does not recurse into its children.
        TreePath tp = new TreePath(root.getPath());
        String root_name = getNodePath(root);

        // Expansion is read with force_expand as the default, so nodes that were never saved
        // follow that flag; the tree root is expanded whenever expand is set.
        if (expand && (getBooleanPref(prefs, prefix + "/" + root_name, force_expand) || root.isRoot())) {
            tree.expandPath(tp);
        }

        String selectedName = prefs.get(prefix + ".selected", "");
        
        Logs.fine("selected name =" + root_name + " selected =" + selectedName);
        if (root_name.equals(selectedName)) {
            // JTree only has rows for nodes whose ancestors are expanded, so this lookup depends
            // on the ancestors' expansion having been restored first.
            int i = tree.getRowForPath(tp);
            tree.setSelectionInterval(i, i);
            Logs.fine("selecting index" + i);
        }
        // Row 0 is selected only when no name was ever stored and nothing is selected yet.
        if (selectFirstIfNone && tree.getSelectionCount() == 0 && selectedName.equals("")) {
            tree.setSelectionInterval(0, 0);
        }
        return;
    }

    /*
     * saveTableState: save the table's sort column, column sizes and column positions
     */
    public static boolean saveTableState(Preferences prefs, String prefix, JTable table, TableComparatorChooser sortModel, String expansionName) {
        TableColumnModel fTableModel = table.getColumnModel();
        int columnCount = fTableModel.getColumnCount();

        Logs.fine("saving table preferences");
        // An empty column model writes nothing; the method returns true in every case.
        if (columnCount > 0) {
            Container parent = table.getParent();
            if (parent != null) {
                int psize = table.getPreferredSize().width;
                int size = parent.getWidth();
                Logs.fine("size =" + psize + " actual =" + size);
                // When the table exactly fills its parent, the expansion column's width is left
                // unsaved, because restoreTableState stretches that column to fill the parent
                // again.
                if (size != psize) {
                    // table does not exactly fill its parent, so save the expansion column's size too
                    expansionName = "";
                }
            }
            Logs.fine("saving " + columnCount + "positions");
            if (sortModel != null) {
                // Only the first sorting column is kept. It holds a model index, so its name comes
                // from the table model rather than the view.
                List sl = sortModel.getSortingColumns();
                if (sl.size() > 0) {
                    Logs.fine("this size =" + sl.size());
                    int i = ((Integer) sl.get(0)).intValue();
                    String sn = table.getModel().getColumnName(i);
                    boolean b = sortModel.isColumnReverse(i);
                    Logs.fine("sort of column is " + i + " " + sn + " reverse =" + b);
                    {
                        prefs.put(prefix + ".sort", sn);
                        prefs.putBoolean(prefix + ".sort-reversed", b);
                    }
                }
            }
            List<String> lst = new ArrayList<String>();
            // Walks the columns in view order, so lst records the current on-screen order that
            // saveColumnOrder stores; each width goes to prefix.<name>.size.
            for (int i = 0; i < columnCount; i++) {
                int size;
                TableColumn tc = fTableModel.getColumn(i);
                String cname = table.getColumnName(i);
                lst.add(cname);
                boolean save_size = true;
                // An empty name never matches, so an unnamed column's width is always saved.
                if (cname.length() > 0 && cname.equals(expansionName)) {
                    save_size = false;
                }
                size = tc.getWidth();
                String key = prefix + "." + cname;
                Logs.fine("saving " + key + " at position " + i);
                if (save_size) {
                    prefs.putInt(key + ".size", size);
                }
                if (i == 1) {
                    Logs.fine("saving column " + key + " size =" + size);
                }
            }
            saveColumnOrder(prefs, prefix + ".position.", lst.toArray(new String[0]));
        }
        return true;
    }
    /*
     * OrderingEntry class: a pair of values
     */

    private static class OrderingEntry implements Comparable<OrderingEntry> {

        String name;
        double position;

        public OrderingEntry(String name, double position) {
            this.name = name;
            this.position = position;
        }

        /**
         * Orders by position alone, so entries with equal positions compare as equal and
         * Collections.sort keeps them in input order.
         */
        public int compareTo(OrderingEntry t) {
            return Double.compare(this.position, t.position);
        }
    }

    /**
     * Stores a position for each name so that loadColumnOrder reproduces the given order. Entries
     * returned by the subsequence helper act as anchors whose stored positions are kept, and only
     * the other columns are rewritten with values between the anchors around them.
     */
    public static void saveColumnOrder(Preferences prefs, String prefix, String[] columnNames) {
        // build a list of the requested columns which already have a position stored
        List<OrderingEntry> lst = new ArrayList<OrderingEntry>();
        for (String name : columnNames) {
            double d = prefs.getDouble(prefix + name, Double.NaN);
            if (!Double.isNaN(d)) {
                lst.add(new OrderingEntry(name, d));
            }
        }

        // The loop below matches anchors one at a time against columnNames, so the returned
        // entries must follow the same order as that array.
        List<OrderingEntry> no_ambiguity = LongestIncreasingSubsequence.longestIncreasingSubsequence(lst);


        // previous_position starts at 0, so a column before a first anchor at 4 is placed at 2.
        double previous_position = 0;
        OrderingEntry current = null;
        Iterator<OrderingEntry> iter = no_ambiguity.iterator();
        if (iter.hasNext()) {
            current = iter.next();
        }
        for (String name : columnNames) {
            if (current != null && name.equals(current.name)) {
                // keep the stored position of columns already in order
                previous_position = current.position;
                current = null;
                if (iter.hasNext()) {
                    current = iter.next();
                }
            } else {
                // place the other columns between their ordered neighbours
                if (current != null) {
                    // Example: stored A=0, B=5, C=1 with anchors A and C gives B=(0+1)/2=0.5. A
                    // second unanchored column after B would get (0.5+1)/2=0.75, so repeated
                    // halving keeps both columns between the same neighbours.
                    previous_position = (previous_position + current.position) / 2;
                } else {
                    // Past the last anchor, each column counts up by one from the previous
                    // position, e.g. after an anchor at 3 the next column gets 4.
                    previous_position = previous_position + 1;
                }
                prefs.putDouble(prefix + name, previous_position);
            }
        }
    }

    /**
     * Returns columnNames rearranged: stored positions below 9999999 in ascending order, then
     * names with no stored position in their given order, then positions from 9999999 up. Example:
     * A=2, B unset, C=0 and D=9999999 return C, A, B, D.
     */
    public static String[] loadColumnOrder(Preferences prefs, String prefix, String[] columnNames) {
        List<OrderingEntry> lst = new ArrayList<OrderingEntry>();
        List<String> lstNoPos = new ArrayList<String>();
        double max_pos = 0;
        for (String name : columnNames) {
            double d = prefs.getDouble(prefix + name, Double.NaN);            
            if (!Double.isNaN(d)) {                
                lst.add(new OrderingEntry(name, d));
                max_pos = Math.max(max_pos, d);
            } else {
                lstNoPos.add(name);
            }
        }
        // Sorting is stable, so ties keep the order of columnNames.
        Collections.sort(lst);
        // columns placed from 9999999 on come after the columns without a stored position
        List<String> lst2 = new ArrayList<String>();
        for (OrderingEntry e : lst) {
            if (e.position < 9999999) {
                lst2.add(e.name);
            }
        }
        for (String name : lstNoPos) {
            lst2.add(name);
        }
        for (OrderingEntry e : lst) {
            if (e.position >= 9999999) {
                lst2.add(e.name);
            }
        }

        String[] rv = lst2.toArray(new String[0]);
        return rv;
    }

    /**
     * Makes colname the sort column and gives it position -1. Stored as an int string, it still
     * reads back through getDouble as -1.0, which sorts it ahead of positions from 0 up.
     */
    public static void saveSortOverride(Preferences prefs, String prefix, String colname, boolean b) {
        prefs.put(prefix + ".sort", colname);
        prefs.putInt(prefix + ".position." + colname, -1);
        prefs.putBoolean(prefix + ".sort-reversed", b);
        Logs.fine("override for:" + colname);
    }

    private static void setDefaultPosition(Preferences prefs, String key, double position) {
        // Writes only when no parsable double is stored, so positions already saved are never
        // overwritten.
        double d = prefs.getDouble(key, Double.NaN);
        if (Double.isNaN(d)) {
            prefs.putDouble(key, position);
        }
    }

    /**
     * Seeds defaults: normal columns at 0, 1, 2 and so on, and descriptive columns from 9999999
     * up, which loadColumnOrder places after any column with no stored position.
     */
    public static void savePositions(Preferences prefs, String prefix, String[] normalCols, String[] descriptiveCols) {
        String new_prefix = prefix + ".position.";
        for (int i = 0; i < normalCols.length; i++) {
            String cname = normalCols[i];
            setDefaultPosition(prefs, new_prefix + cname, i);
        }
        for (int i = 0; i < descriptiveCols.length; i++) {
            String cname = descriptiveCols[i];
            setDefaultPosition(prefs, new_prefix + cname, 9999999 + i);
        }
    }

    /**
     * Reorders the view columns to the stored order, restores widths, stretches the expansion
     * column and reapplies the stored sort; it returns true whenever it completes.
     */
    public static boolean restoreTableState(Preferences prefs, String prefix, JTable table, TableComparatorChooser sortModel, String expansionName) {
        TableColumnModel fTableModel = table.getColumnModel();
        int columnCount = fTableModel.getColumnCount();
        int total = 0;
        TableColumn expandColumn = null;

        Logs.fine("restoring table preferences");

        Logs.fine("arranging " + columnCount + " columns");
        int sort_index = -1;
        // Without a stored sort column, the name "Name" is compared against the column names.
        String sorted_column_name = prefs.get(prefix + ".sort", "Name");

        boolean default_column = true;
        Logs.fine("sorted column =" + sorted_column_name);
        List<String> lst = new ArrayList<String>();
        for (int i = 0; i < columnCount; i++) {
            String cname = table.getColumnName(i);
            lst.add(cname);
        }

        String[] sorted_colums = loadColumnOrder(prefs, prefix + ".position.", lst.toArray(new String[0]));

        // Slot by slot, the column named for slot i is moved into it. Earlier slots are already
        // settled, so the search starts at i, and with duplicate names the last match wins.
        for (int i = 0; i < columnCount; i++) {
            int size;
            String best_name = sorted_colums[i];
            int best_index = -1;
            for (int j = i; j < columnCount; j++) {
                String name = table.getColumnName(j);
                if (name.equals(best_name)) {
                    best_index = j;
                }
            }

            fTableModel.moveColumn(best_index, i);

            Logs.fine("best_name =" + best_name + " sorted =" + sorted_column_name);
            // A column matching the stored sort name overrides the name-column fallback, even if
            // that fallback was set at an earlier slot.
            if (!best_name.equals("") && best_name.equals(sorted_column_name)) {
                sort_index = i;
                default_column = false;
            }
            // fall back to sorting by the name column
            if (best_name.equals(DocumentField.NAME_FIELD.getName()) && sort_index == -1) {
                sort_index = i;
                default_column = true;
            }
            size = 0;
            {
                String key = prefix + "." + best_name + ".size";
                size = prefs.getInt(key, 0);
            }
            {
                TableColumn tc = fTableModel.getColumn(i);
                if (expansionName.length() > 0 && best_name.equals(expansionName)) {
                    expandColumn = tc;
                }
                // A missing or non-positive stored width, or a blank column name, falls back to
                // the column's current preferred width. Non-resizable columns keep their width but
                // still count in total.
                if (size <= 0 || best_name.equals("") || best_name.equals(" ")) {
                    size = tc.getPreferredWidth();
                }
                if (tc.getResizable()) {
                    tc.setWidth(size);
                    tc.setPreferredWidth(size);
                }
                total += size;
            }
        }

        Logs.fine("total =" + total);

        Logs.fine("total width =" + table.getWidth());
        Logs.fine("preferred size =" + table.getPreferredSize());

        int psize = table.getPreferredSize().width;
        // Extra room goes to the expansion column only when the parent is wider than the table's
        // preferred width, e.g. a parent of 800 and a preferred width of 650 add 150 to that
        // column.
        if (expandColumn != null) {
            Container parent = table.getParent();
            if (parent != null) {
                int size = parent.getWidth();
                if (size > 0) {
                    if (size > psize) {
                        int additional = size - psize;
                        int old_width = expandColumn.getWidth();
                        Logs.fine("increasing expansion column " + additional + " +" + old_width);
                        expandColumn.setWidth(old_width + additional);
                        expandColumn.setPreferredWidth(old_width + additional);
                    }
                }
            }
        }
        Logs.fine("new preferred size =" + table.getPreferredSize());

        if (sortModel != null) {
            if (sort_index >= 0 && sort_index < columnCount) {
                Logs.fine("old sort of index =" + sort_index);
                // The sort chooser works with model indices, so the view slot is converted after
                // the columns have been moved.
                sort_index = table.convertColumnIndexToModel(sort_index);
                Logs.fine("new sort of index =" + sort_index);
                Logs.fine("table count =" + columnCount);

                boolean do_sort_reverse = false;
                if (!default_column) {
                    do_sort_reverse = prefs.getBoolean(prefix + ".sort-reversed", false);
                }

                Logs.fine("setting sort column to be " + sort_index);

                // The comparator is reset only when the first sorting column or its direction
                // differs and the column has at least one comparator; it then becomes the sole
                // sort, using comparator 0.
                boolean changed_sort = (sortModel.getSortingColumns().size() == 0) || (((Integer) sortModel.getSortingColumns().get(0)).intValue() != sort_index);
                boolean changed_dir = (sortModel.isColumnReverse(sort_index) != do_sort_reverse);
                if (changed_sort || changed_dir) {
                    if (sortModel.getComparatorsForColumn(sort_index).size() > 0) {
                        sortModel.clearComparator();
                        sortModel.appendComparator(sort_index, 0, do_sort_reverse);
                    }
                }
            }
        }
        return true;
    }
}
