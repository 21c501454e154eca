/*
 * Gives tables alternating row backgrounds by wrapping every default cell renderer, including the
 * header's, in PrettyTableCellRenderer, which lets the wrapped renderer build the component and
 * then recolors it. The header subclass applies the wrapper again after each UI change, so a
 * look-and-feel switch does not drop it. Only the no-argument constructor also sets a light gray
 * grid and automatic column creation.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class GTable extends JTable {

    public GTable() {
        super();
        setGridColor(Color.lightGray);
        setAutoCreateColumnsFromModel(true);
    }

    public GTable(TableModel tableModel) {
        super(tableModel);
    }

    public GTable(TableModel tableModel, TableColumnModel tableColumnModel) {
        super(tableModel, tableColumnModel);
    }

    public GTable(TableModel tableModel, TableColumnModel tableColumnModel, ListSelectionModel listSelectionModel) {
        super(tableModel, tableColumnModel, listSelectionModel);
    }

    public GTable(int i, int i1) {
        super(i, i1);
    }

    public GTable(Vector vector, Vector vector1) {
        super(vector, vector1);
    }

    public GTable(Object[][] objects, Object[] objects1) {
        super(objects, objects1);
    }

    @Override
    public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
        // Builds a new wrapper on each call around whatever the superclass returns, so the stored
        // default renderers stay unwrapped and are never wrapped twice.
        final TableCellRenderer defaultRenderer = super.getDefaultRenderer(columnClass);
        final PrettyTableCellRenderer prettyTableCellRenderer = new PrettyTableCellRenderer(defaultRenderer);
        return prettyTableCellRenderer;
    }

    @Override
        protected JTableHeader createDefaultTableHeader() {
            return new TableHeader( columnModel );
    }
    
    
    @Override
    public void setTableHeader(JTableHeader tableHeader) {
        if (tableHeader != this.tableHeader) {
            super.setTableHeader(tableHeader);
        }
    }

    private final class TableHeader extends JTableHeader {
        private TableHeader(TableColumnModel cm ) {
            super(cm);
            setSortingRenderer();
        }

        @Override
        public void setUI(TableHeaderUI ui) {
            // Removing the wrapper before the new UI installs and adding it after leaves the
            // header with one wrapper around whichever default renderer is current after the
            // change.
            if(ui!=this.ui) {
                unsetCustomRenderer();
                super.setUI(ui);
                setSortingRenderer();
                repaint();
            }
        }
        
        private void unsetCustomRenderer() {
            final TableCellRenderer defaultRenderer = getDefaultRenderer();
            if (defaultRenderer instanceof PrettyTableCellRenderer) {
                setDefaultRenderer(((PrettyTableCellRenderer) defaultRenderer).getRenderer());
            }
        }

        private void setSortingRenderer() {
            final TableCellRenderer defaultRenderer = getDefaultRenderer();
            // The instanceof check keeps the wrapper from wrapping itself when called more than
            // once.
            if (!(defaultRenderer instanceof PrettyTableCellRenderer)) {
                setDefaultRenderer(new PrettyTableCellRenderer(defaultRenderer));
            }
        }
    }

    private static class PrettyTableCellRenderer extends DefaultTableCellRenderer {
        public static final Color BG1 = new Color(0xed, 0xf3, 0xfe);
        public static final Color BG2 = Color.WHITE;

        private TableCellRenderer renderer;

        public PrettyTableCellRenderer(TableCellRenderer renderer) {
             this.renderer = renderer;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            final Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Selected cells take the table's selection colors; other cells alternate by view row,
            // so row 0 gets BG1 and row 1 gets BG2. Header cells are rendered with row -1, and -1
            // % 2 is -1 in Java, so they get BG2.
            if(isSelected) {
                component.setBackground(table.getSelectionBackground());
                component.setForeground(table.getSelectionForeground());
            } else {
                if(row % 2 == 0) {
                    component.setBackground(BG1);
                } else {
                    component.setBackground(BG2);
                }
                // Both colors are set on every call because the wrapped renderer may hand back the
                // same component for every cell.
                component.setForeground(table.getForeground());
            }
            return component;
        }
        
        public TableCellRenderer getRenderer() {
            return renderer;
        }
        }
}
