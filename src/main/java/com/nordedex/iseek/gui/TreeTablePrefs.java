/*
 * Saves JTree expansion and selection, and JTable column widths, order and sort, into
 * java.util.prefs Preferences, and restores them. Tree nodes are keyed by the slash-joined string
 * forms of the nodes on their path, stored as booleans under child preference nodes. Table keys
 * start with a caller prefix: prefix.name.size holds a width, prefix.sort and prefix.sort-reversed
 * hold the sort, and prefix.position.name holds a double weight whose ascending order gives column
 * order. restoreTableState calls loadColumnOrder to turn the weights back into a column sequence,
 * then moves, sizes and sorts the columns.
 */
package com.nordedex.iseek.gui;

import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.utilities.ListUtilities;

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

import unnamed.DebugLog;

/**
 * Saves and restores tree and table state in preferences.
 */
public class TreeTablePrefs {
    private static final Logger logger = Logger.getLogger(TreeTablePrefs.class.getName());

    /**
     * Joins each node's toString from the root down with "/", e.g. root "Root", child "A" and
     * grandchild "B" give "Root/A/B"; a bare root gives "Root".
     */
    static String nodePath(DefaultMutableTreeNode parent) {
        final Object[] nodes = new TreePath(parent.getPath()).getPath();
        StringBuilder buffer = new StringBuilder();
        for (Object node : nodes) {
            if (node instanceof DefaultMutableTreeNode) {
                final DefaultMutableTreeNode parent1 = (DefaultMutableTreeNode) node;
                if (buffer.length() > 0) {
                    buffer.append("/");
                }
                buffer.append(parent1);
            }
        }
        return buffer.toString();
    }

    /**
     * Drops one leading slash, then splits at the last slash: "Root/A/B" reads key "B" from child
     * node "Root/A", while a path with no slash reads the key on the given node. An empty path
     * throws from charAt.
     */
    private static boolean getNodeBoolean(Preferences preferences, String path, boolean defaultValue) {
        logger.fine(path + ";dv=" + defaultValue);
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        int index = path.lastIndexOf('/');
        if (index > 0) {
            String parentPath = path.substring(0, index);
            path = path.substring(index + 1);
            preferences = preferences.node(parentPath);
        }

        return preferences.getBoolean(path, defaultValue);
    }


    /**
     * Splits the path the same way as getNodeBoolean, so a value written here is read back there
     * under the same path.
     */
    private static void putNodeBoolean(Preferences preferences, String path, boolean value) {
        logger.fine(path + "=" + value);
        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        int index = path.lastIndexOf('/');
        if (index > 0) {
            String parentPath = path.substring(0, index);
            path = path.substring(index + 1);
            preferences = preferences.node(parentPath);
        }
        preferences.putBoolean(path, value);
    }

    /**
     * Walks the subtree depth first; only nodes with children get an expanded flag, so leaves
     * store nothing.
     */
    private static void saveExpandedState(JTree tree, Preferences preferences, DefaultMutableTreeNode parent) {
        final TreePath treePath = new TreePath(parent.getPath());
        if (parent.getChildCount() > 0) {
            putNodeBoolean(preferences, nodePath(parent), tree.isExpanded(treePath));
        }
        for (Enumeration enumeration = parent.children(); enumeration.hasMoreElements(); ) {
            saveExpandedState(tree, preferences, (DefaultMutableTreeNode) enumeration.nextElement());
        }
    }

    public static void saveTreeState(JTree tree, Preferences preferences) {
        saveExpandedState(tree, preferences, (DefaultMutableTreeNode) tree.getModel().getRoot());
    }

    /**
     * When nothing is selected no key is written, so the previously saved selection stays in
     * place.
     */
    public static void saveSelection(JTree tree, Preferences preferences) {
        String selected = "";
        final TreePath path = tree.getSelectionPath();
        if (path != null) {
            selected = nodePath((DefaultMutableTreeNode) path.getLastPathComponent());
        }
        if (!selected.equals("")) {
            preferences.put(".selected", selected);
        }
    }

    /**
     * Acts on the given node only, with no recursion: with full set, the root is always expanded
     * and other nodes when their stored flag (default defRoot) is true. The node is selected when
     * its path equals the saved selection; alwaysSelect picks row 0 only if the tree has no
     * selection and no selection was ever saved.
     */
    public static void restoreTreeState(JTree tree, Preferences preferences, DefaultMutableTreeNode parent, boolean full, boolean alwaysSelect, boolean defRoot) {
        final TreePath treePath = new TreePath(parent.getPath());
        final String path = nodePath(parent);
        if (full && (getNodeBoolean(preferences, path, defRoot) || parent.isRoot())) {
            tree.expandPath(treePath);
        }
        String selected = preferences.get(".selected", "");
        DebugLog.debug("selected name =" + path + " selected =" + selected);
        if (path.equals(selected)) {
            // JTree returns -1 here when an ancestor of the node is collapsed.
            int selectionRow = tree.getRowForPath(treePath);
            tree.setSelectionInterval(selectionRow, selectionRow);
            DebugLog.debug("selecting index" + selectionRow);
        }

        if (alwaysSelect) {
            if (tree.getSelectionCount() == 0 && selected.equals("")) {
                tree.setSelectionInterval(0, 0);
            }
        }
    }


    /**
     * Widths are read in view order and keyed by column name. The expand column's width is skipped
     * only when the table's preferred width equals its parent's width; otherwise expandColumn is
     * cleared and that width is saved like the rest. Always returns true.
     */
    public static boolean saveTableState(Preferences preferences, String prefix, JTable table, TableComparatorChooser chooser, String expandColumn) {
        TableColumnModel tcm = table.getColumnModel();
        int n = tcm.getColumnCount();
        DebugLog.debug("saving table preferences");
        if (n > 0) {
            Container parent = table.getParent();
            if (parent != null) {
                int size = table.getPreferredSize().width;
                int width = parent.getWidth();
                DebugLog.debug("size =" + size + " actual =" + width);
                if (width != size) {
                    expandColumn = "";
                }
            }
            DebugLog.debug("saving " + n + "positions");
            if (chooser != null) {
                // The first sorting column is a model index, so its name is taken from the table
                // model rather than the view.
                final List<Integer> sort = chooser.getSortingColumns();
                if (sort.size() > 0) {
                    DebugLog.debug("this size =" + sort.size());
                    final int col = sort.get(0);
                    final String name = table.getModel().getColumnName(col);
                    boolean rev = chooser.isColumnReverse(col);
                    DebugLog.debug("sort of column is " + col + " " + name + " reverse =" + rev);
                    preferences.put(prefix + ".sort", name);
                    preferences.putBoolean(prefix + ".sort-reversed", rev);
                }
            }

            List<String> names = new ArrayList<String>();
            for (int i = 0; i < n; i++) {

                TableColumn column = tcm.getColumn(i);
                String name = table.getColumnName(i);
                names.add(name);
                boolean saveWidth = true;
                // The length check means empty-named columns always get a width saved, even when
                // expandColumn is empty.
                if (name.length() > 0 && name.equals(expandColumn)) {
                    saveWidth = false;
                }

                int width = column.getWidth();

                String key = prefix + "." + name;
                DebugLog.debug("saving " + key + " at position " + i);
                if (saveWidth) {
                    preferences.putInt(key + ".size", width);
                }
                if (i == 1) {
                    DebugLog.debug("saving column " + key + " size =" + width);
                }
            }
            // Weights are refreshed from the current view order, so columns the user has dragged
            // keep their new place.
            saveColumnOrder(preferences, prefix + ".position.", names.toArray(new String[0]));

        }
        return true;
    }

    /**
     * Keeps stored weights that already follow defaultOrder and gives every other column a new
     * weight between its neighbours. Example: order A, B, C with A=0 and C=2 stored and B unset: A
     * matches, so last=0; B gets (0+2)/2=1; C matches, so last=2. A column after the last stored
     * weight gets last+1.
     */
    public static void saveColumnOrder(Preferences preferences, String prefix, String[] defaultOrder) {
        List<NamedWeight> weights = new ArrayList<NamedWeight>();
        for (String columnName : defaultOrder) {
            double weight = preferences.getDouble(prefix + columnName, Double.NaN);
            if (!Double.isNaN(weight)) {
                weights.add(new NamedWeight(columnName, weight));
            }
        }
        weights = ListUtilities.sorted(weights);
        double last = 0;
        Iterator<NamedWeight> iterator = weights.iterator();
        NamedWeight namedWeight = iterator.hasNext() ? iterator.next() : null;
        for (String aDefaultOrder : defaultOrder) {
            if (namedWeight != null && aDefaultOrder.equals(namedWeight.name)) {
                last = namedWeight.weight;
                namedWeight = iterator.hasNext() ? iterator.next() : null;
            } else {
                if (namedWeight != null) {
                    last = (last + namedWeight.weight) / 2;
                } else {
                    last++;
                }
                preferences.putDouble(prefix + aDefaultOrder, last);
            }
        }
    }

    /**
     * Orders columns as stored weights below unhiddenCutOff ascending, then unweighted columns in
     * the given order, then weights at or above the cut-off ascending. Example: A=2, B unset, C=0,
     * D=9999999 gives C, A, B, D. Collections.sort is stable, so equal weights keep their input
     * order.
     */
    public static String[] loadColumnOrder(Preferences preferences, String prefix, String[] current) {
        List<NamedWeight> weights = new ArrayList<NamedWeight>();
        List<String> defaulted = new ArrayList<String>();
        List<String> chosen = new ArrayList<String>();
        double maxWeight = 0;
        for (String aDefaultOrder : current) {
            double weight = preferences.getDouble(prefix + aDefaultOrder, Double.NaN);
            if (!Double.isNaN(weight)) {
                weights.add(new NamedWeight(aDefaultOrder, weight));
                maxWeight = Math.max(maxWeight, weight);
            } else {
                defaulted.add(aDefaultOrder);
            }
        }
        Collections.sort(weights);
        for (NamedWeight namedWeight : weights) {
            if (namedWeight.weight < unhiddenCutOff) {
                chosen.add(namedWeight.name);
            }
        }
        for (String aDefaulted : defaulted) {
            chosen.add(aDefaulted);
        }
        for (NamedWeight namedWeight : weights) {
            if (namedWeight.weight >= unhiddenCutOff) {
                chosen.add(namedWeight.name);
            }
        }
        return chosen.toArray(new String[0]);
    }

    private static class NamedWeight implements Comparable<NamedWeight> {
        String name;
        double weight;

        public NamedWeight(String name, double weight) {
            this.name = name;
            this.weight = weight;
        }

        public int compareTo(NamedWeight o) {
            return Double.compare(weight, o.weight);
        }
    }

    /**
     * Weight -1 places the named column before every column with a non-negative weight on the next
     * restore.
     */
    public static void overrideSort(Preferences preferences, String prefix, String name, boolean reverse) {
        preferences.put(prefix + ".sort", name);
        preferences.putInt(prefix + ".position." + name, -1);
        preferences.putBoolean(prefix + ".sort-reversed", reverse);
        DebugLog.debug("override for:" + name);
    }

    /**
     * Writes only when no double is stored, so positions already arranged are kept.
     */
    private static void putDefaultDouble(Preferences preferences, String key, double value) {
        if (Double.isNaN(preferences.getDouble(key, Double.NaN))) {
            preferences.putDouble(key, value);
        }
    }

    /**
     * Shown columns default to weights 0, 1, 2 and so on, and hidden ones to unhiddenCutOff plus
     * their index, so loadColumnOrder places hidden columns after columns with no weight.
     */
    public static void saveColumnPositions(Preferences preferences, String prefix, String[] shownColumns, String[] hiddenColumns) {
        String positionPrefix = prefix + ".position.";
        for (int i = 0; i < shownColumns.length; i++) {
            putDefaultDouble(preferences, positionPrefix + shownColumns[i], i);
        }
        for (int i = 0; i < hiddenColumns.length; i++) {
            putDefaultDouble(preferences, positionPrefix + hiddenColumns[i], unhiddenCutOff + i);
        }
    }

    // positions at or above this value are placed after columns without a stored position
    private static final int unhiddenCutOff = 9999999;

    public static boolean restoreTableState(Preferences preferences, String prefix, JTable table, TableComparatorChooser chooser, String expandColumn) {
        TableColumnModel tcm = table.getColumnModel();
        int n = tcm.getColumnCount();
        TableColumn expand = null;
        DebugLog.debug("restoring table preferences");
        DebugLog.debug("arranging " + n + " columns");
        int sortCol = -1;
        // "Name" is the fallback sort column name when no sort was saved.
        String sorted = preferences.get(prefix + ".sort", "Name");
        boolean notsorted = false;
        DebugLog.debug("sorted column =" + sorted);
        int total = 0;
        List<String> columns = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            String columnName = table.getColumnName(i);
            columns.add(columnName);
        }
        // The names come from the current view names, each once, so the search below finds each
        // one among the slots not yet placed (from to n-1) and moves it into slot from.
        final String[] names = loadColumnOrder(preferences, prefix + ".position.", columns.toArray(new String[0]));
        for (int from = 0; from < n; from++) {
            String name = names[from];
            int at = -1;
            for (int j = from; j < n; j++) {
                if (table.getColumnName(j).equals(name)) {
                    at = j;
                }
            }
            tcm.moveColumn(at, from);

            DebugLog.debug("best_name =" + name + " sorted =" + sorted);
            // A column matching the stored sort name always wins; the NAME_FIELD column is a
            // fallback taken only while no sort column is found, and notsorted makes it ignore the
            // stored reversed flag.
            if (!name.equals("") && name.equals(sorted)) {
                sortCol = from;
                notsorted = false;
            }
            if (name.equals(DocumentField.NAME_FIELD.getName()) && sortCol == -1) {
                sortCol = from;
                notsorted = true;
            }
            int width = preferences.getInt(prefix + "." + name + ".size", 0);
            TableColumn column = tcm.getColumn(from);
            if (expandColumn.length() > 0 && name.equals(expandColumn)) {
                expand = column;
            }
            // A zero or missing stored width, or a blank or single-space name, falls back to the
            // column's preferred width; columns that cannot be resized keep their width.
            if (width <= 0 || name.equals("") || name.equals(" ")) {
                width = column.getPreferredWidth();
            }
            if (column.getResizable()) {
                column.setWidth(width);
                column.setPreferredWidth(width);
            }
            total += width;
        }
        DebugLog.debug("total =" + total);
        DebugLog.debug("total width =" + table.getWidth());
        DebugLog.debug("preferred size =" + table.getPreferredSize());
        final int size = table.getPreferredSize().width;

        // Spare parent width goes to the expand column: with a parent 800 wide and a table
        // preferred width of 700, a column 100 wide becomes 200.
        if (expand != null) {
            Container parent = table.getParent();
            if (parent != null) {
                int width = parent.getWidth();
                if (width > 0 && width > size) {
                    int increase = width - size;
                    int was = expand.getWidth();
                    DebugLog.debug("increasing expansion column " + increase + " +" + was);
                    expand.setWidth(was + increase);
                    expand.setPreferredWidth(was + increase);
                }
            }
        }
        DebugLog.debug("new preferred size =" + table.getPreferredSize());

        if (chooser != null && sortCol >= 0 && sortCol < n) {
            DebugLog.debug("old sort of index =" + sortCol);
            // Until here sortCol is a view slot; the chooser works in model indices, the same
            // index that saveTableState read from it.
            sortCol = table.convertColumnIndexToModel(sortCol);
            DebugLog.debug("new sort of index =" + sortCol);
            DebugLog.debug("table count =" + n);

            final boolean rev;
            if (!notsorted) {
                rev = preferences.getBoolean(prefix + ".sort-reversed", false);
            } else {
                rev = false;
            }
            DebugLog.debug("setting sort column to be " + sortCol);
            // Re-sorts only when the first sort column or its direction differs and the column has
            // comparators, replacing the whole sort with comparator 0 in the chosen direction.
            boolean different = chooser.getSortingColumns().size() == 0 || ((Integer) chooser.getSortingColumns().get(0)).intValue() != sortCol;
            boolean reverse = chooser.isColumnReverse(sortCol) != rev;
            if (different || reverse) {
                if (chooser.getComparatorsForColumn(sortCol).size() > 0) {
                    chooser.clearComparator();
                    chooser.appendComparator(sortCol, 0, rev);
                }
            }
        }
        return true;
    }


}
