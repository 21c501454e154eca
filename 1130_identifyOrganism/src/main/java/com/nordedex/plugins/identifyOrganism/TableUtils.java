/*
 * Swing helpers for the identification tables. They provide sorting that keeps the selected row
 * object selected, a context popup that copies one cell or a tab-joined row, and a hover display
 * of cell text. Copy and hover text both go through getCellText, which removes HTML tags from the
 * string form of the value. installSorter works only on tables whose model is a
 * GeneiousAbstractTableModel and reads its default sort column and reverse flags.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.components.bS;
import com.nordedex.utilities.ae;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TableUtils {

    /**
     * Install sorting on the specified table and return the installed bS in case it is
     * useful to hold onto the instance.
     * <p/>
     * If a single row of the table is selected, this method will try to keep the same row
     * selected when re-sorting.
     *
     * @param table the table
     * @param onSort a method that will be called after the table is sorted and whenever the selection changes
     * @return the installed bS instance
     */
    public static bS installSorter(final JTable table, final Runnable onSort) {
        if(!(table.getModel() instanceof GeneiousAbstractTableModel)) {
            throw new IllegalArgumentException("Can only work on tables that have a model instance of a GeneiousAbstractTableModel");
        }
        // The sort runnable must exist before the bS is constructed, yet it needs that bS. This
        // holder bridges the two and is filled before the first run, which would otherwise read
        // null.
        final AtomicReference<bS> sorterRef = new AtomicReference<bS>();
        Runnable sortRunnable = new Runnable() {
            public void run() {
                bS sorter = sorterRef.get();
                GeneiousAbstractTableModel model = (GeneiousAbstractTableModel)table.getModel();
                // The selection is remembered as the row object, not its index, because sorting
                // moves rows; it is found again afterwards.
                Object selectedObject = null;
                int selectedRow = table.getSelectedRow();
                if(selectedRow >= 0) {
                    selectedObject = model.getRow(selectedRow);
                }
                model.sortByColumn(sorter.a(), sorter.a());
                if(selectedObject != null) {
                    table.clearSelection();
                    for (int i = 0; i < table.getRowCount(); i++) {
                        // Identity comparison: an equal but distinct row object is not reselected,
                        // and only the first match is used.
                        if(model.getRow(i) == selectedObject) {
                            bS.a(table, i);
                            break;
                        }
                    }
                }

                if(onSort != null) onSort.run();
            }
        };
        bS sorter = new bS(table, sortRunnable, false);
        GeneiousAbstractTableModel model = (GeneiousAbstractTableModel)table.getModel();
        sorter.a(model.getColumnsToSortReverseByDefault());
        int defaultSortingColumn = model.getDefaultSortingColumn();
        // A negative default column skips this block. Otherwise the reverse-flag array must be
        // long enough to index with it. For SummaryTableModel, column 2 is flagged, so
        // sorter.a(true) is called.
        if(defaultSortingColumn >= 0 ) {
            sorter.a(defaultSortingColumn);
            if(model.getColumnsToSortReverseByDefault() != null) {
                if(model.getColumnsToSortReverseByDefault()[defaultSortingColumn]) {
                    sorter.a(true);
                }
            }
        }
        sorterRef.set(sorter);

        // Applies the model sort once now, after the holder is set, and calls onSort for this
        // first sort as well.
        sortRunnable.run();
        
        if(onSort != null) {
            // Registered after the initial sort, so from then on onSort also runs on every
            // selection change, not only after sorting.
            table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    onSort.run();
                }
            });
        }
        return sorter;
    }

    public static void installPopupMenu(final JTable table) {
        // The same handler listens on press, release and click because which of these reports
        // isPopupTrigger differs between platforms; showPopupMenu ignores the rest.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showPopupMenu(table, e);
            }

            public void mousePressed(MouseEvent e) {
                showPopupMenu(table, e);
            }

            public void mouseReleased(MouseEvent e) {
                showPopupMenu(table, e);
            }
        });
    }

    public static void installCellTooltip(final JTable table, final JLabel label) {
        MouseAdapter l = new MouseAdapter() {
            public void mouseMoved(MouseEvent e) {
                int column = table.columnAtPoint(e.getPoint());
                int row = table.rowAtPoint(e.getPoint());
                // Outside any cell, the label shows a single space.
                if(column >= 0 && row >= 0) {
                    String text = getCellText(table, row, column);
                    label.setText(text);
                    table.setToolTipText(text);
                } else {
                    label.setText(" ");
                }
            }

            public void mouseExited(MouseEvent e) {
                label.setText(" ");
            }
        };
        // One adapter serves both registrations: motion events drive mouseMoved and plain mouse
        // events drive mouseExited.
        table.addMouseMotionListener(l);
        table.addMouseListener(l);
    }

    private static void showPopupMenu(final JTable table, MouseEvent e) {
        if(!e.isPopupTrigger()) return;
        JPopupMenu popupMenu = new JPopupMenu();
        int column = table.columnAtPoint(e.getPoint());
        final int row = table.rowAtPoint(e.getPoint());
        // Popup triggers outside the cells show no menu.
        if(column >= 0  && row >= 0) {
            String columnName = table.getModel().getColumnName(column);
            JMenuItem copyCell = new JMenuItem("Copy " + columnName);
            // Row and column are fixed when the menu opens, so a menu item copies whatever is at
            // that position when it is chosen.
            final int finalColumn = column;
            copyCell.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    ae.a(getCellText(table, row, finalColumn));
                }
            });
            JMenuItem copyRow = new JMenuItem("Copy Entire Row");
            copyRow.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Cells are joined with tabs in view order; for example, Bacteria, 3 and 25%
                    // become Bacteria, tab, 3, tab, 25%.
                    StringBuilder b = new StringBuilder();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        if(i > 0) b.append("\t");
                        b.append(getCellText(table, row, i));
                    }
                    ae.a(b.toString());
                }
            });
            popupMenu.add(copyCell);
            popupMenu.add(copyRow);
            popupMenu.show(table, e.getX(), e.getY());
        }
    }

    private static String getCellText(JTable table, int row, int column) {
        // Uses the value's toString, so formatted strings and HTML labels are reduced to plain
        // text.
        return stripHtmlTags(table.getValueAt(row,column).toString());
    }
    /**
     * Matches a tag that opens with < or </ followed by a letter or digit, up to the next >. A
     * lone < before a space, as in a < b, is left alone.
     */
    private static final Pattern htmlTagPattern = Pattern.compile("</?[a-zA-Z0-9][^>]*>");
    public static String stripHtmlTags(String input) {
        // Null and empty input are returned unchanged; for example, <b>Bacteria</b> becomes
        // Bacteria.
        if (input == null || "".equals(input)) {
            return input;
        }
        return htmlTagPattern.matcher(input).replaceAll("");
    }
}
