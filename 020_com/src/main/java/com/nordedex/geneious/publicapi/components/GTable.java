/*
 * Extends JTable so that every default cell renderer is wrapped by one that stripes unselected
 * rows in light blue and white. The wrapper calls the delegate renderer, then sets colours on the
 * component it returns.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Pretty much the same as JTable, but has a better default background colour (and some other spiffs.)
 *
 */
@SuppressWarnings("serial")
public class GTable extends JTable{
    /**
     * Only this constructor sets the light gray grid and automatic column creation; the other
     * constructors pass straight through to JTable.
     */
    public GTable() {
        setGridColor(Color.lightGray);
        setAutoCreateColumnsFromModel(true);
    }

    public GTable(TableModel m) {
        super(m);
    }

    public GTable(TableModel m, TableColumnModel cm) {
        super(m, cm);
    }

    public GTable(TableModel m, TableColumnModel cm, ListSelectionModel sm) {
        super(m, cm, sm);
    }

    public GTable(int r, int c) {
        super(r, c);
    }

    public GTable(Vector rd, Vector cn) {
        super(rd, cn);
    }

    public GTable(Object[][] rd, Object[] cn) {
        super(rd, cn);
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // A new wrapper is created on every call around whatever renderer JTable registers for the
        // column class.
        TableCellRenderer renderer = super.getDefaultRenderer(columnClass);
        return new PrettyTableCellRenderer(renderer);
    }

    private static class PrettyTableCellRenderer extends DefaultTableCellRenderer {

        /**
         * BG1 is used for even view rows (0, 2, 4…) and BG2 for odd rows, when they are not
         * selected.
         */
        public static final Color BG1 = new Color(237, 243, 254);
        public static final Color BG2 = Color.WHITE;

        private TableCellRenderer renderer;
        public PrettyTableCellRenderer(TableCellRenderer _renderer) {
            this.renderer =  _renderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Set background color
            if (isSelected) {
                c.setBackground(table.getSelectionBackground());
                c.setForeground(table.getSelectionForeground());
            } else {
                if ((row % 2) == 0) {
                    c.setBackground(BG1);
                } else {
                    c.setBackground(BG2);
                }
            }

            // Applied after the branch, so selected cells also get the table's normal foreground.
            c.setForeground(table.getForeground());

            return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }

    }
}
