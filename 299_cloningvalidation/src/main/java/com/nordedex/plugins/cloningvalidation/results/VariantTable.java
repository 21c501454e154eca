/*
 * Shows one read-only, striped row per variant annotation with a 1-based number, the Change
 * qualifier, the annotation's overall span, the amino acid change and the polymorphism type. The
 * first four columns have fixed widths and the last column takes any extra width. Header cells are
 * bold HTML labels, and even and odd rows get the two given background colours.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.awt.Color;
import java.awt.Component;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

class VariantTable extends JTable {

    public VariantTable(Border tableBorder,
                        List<SequenceAnnotation> variants, Color oddRow, Color evenRow) {
        super();
        setBorder(tableBorder);

        DefaultTableCellRenderer renderer;
        // The model starts with variants.size() empty rows, which the loop below fills; overriding
        // isCellEditable makes every cell read-only.
        setModel(new DefaultTableModel( new String[]{"#", "Nucleotide Change", "Interval", "Amino Acid Change", "Polymorphism Type"}, variants.size()) {
            public boolean isCellEditable(int rowIndex, int mColIndex) {
                return false;
            }
        });

        // Resizing is off while the widths are set, then switched to last-column mode so only the
        // polymorphism column absorbs extra width.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        getColumnModel().getColumn(0).setPreferredWidth(30);
        getColumnModel().getColumn(1).setPreferredWidth(150);
        getColumnModel().getColumn(2).setPreferredWidth(110);
        getColumnModel().getColumn(3).setPreferredWidth(150);

        // second, don't allow expanding!
        getColumnModel().getColumn(0).setMaxWidth(30);
        getColumnModel().getColumn(1).setMaxWidth(150);
        getColumnModel().getColumn(2).setMaxWidth(110);
        getColumnModel().getColumn(3).setMaxWidth(150);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        for (int i = 0; i < variants.size(); i++) {

            SequenceAnnotation a = variants.get(i);
            // Row numbers start at 1.
            getModel().setValueAt(i + 1, i, 0);
            getModel().setValueAt(a.getQualifierValue("Change"), i, 1);
            // The span runs from the first interval's minimum to the last interval's maximum, so
            // intervals 10–12 and 20–25 show as 10 to 25. Each annotation must have at least one
            // interval.
            int start = a.getIntervals().get(0).getMinimumIndex();
            int end = a.getIntervals().get(a.getIntervals().size() - 1).getMaximumIndex();

            getModel().setValueAt(new Interval(start, end).toString(), i, 2);
            getModel().setValueAt(a.getQualifierValue("Amino Acid Change"), i, 3);
            getModel().setValueAt(a.getQualifierValue("Polymorphism Type"), i, 4);
        }
        setShowVerticalLines(false);

        // Header cells are replaced by bold HTML labels, and only the "#" header is centred.
        getTableHeader().setDefaultRenderer((table, value, isSelected, hasFocus, row, column) -> {

            JLabel label = new JLabel(bold((String) value));
            if (column == 0) {
                label.setHorizontalAlignment(SwingConstants.CENTER);
            }
            return label;
        });

        getTableHeader().setBackground(oddRow);

        // Renderer for the "#" column: the same striping as the other cells plus centred text. Row
        // 0 uses evenRow, row 1 uses oddRow, and so on.
        renderer = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (row % 2 != 0) {
                    c.setBackground(oddRow);
                } else {
                    c.setBackground(evenRow);
                }
                return c;
            }
        };
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        getColumnModel().getColumn(0).setCellRenderer(renderer);

        // Default renderer for every other column, which colours rows by the same even/odd rule
        // and keeps default alignment.
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (row % 2 != 0) {
                    c.setBackground(oddRow);
                } else {
                    c.setBackground(evenRow);
                }
                return c;
            }
        });

        setBorder(new EmptyBorder(0, 0, 0, 0));
        getTableHeader().setBorder(new EmptyBorder(0, 0, 0, 0));

    }

    /**
     * Wraps the header text in HTML bold tags, which a JLabel renders as bold.
     */
    private String bold(String input) {
        return "<html><b>"+input+"</b></html>";
    }

}
