/*
 * Shows a read-only table with one row per variant annotation. The row holds a 1-based index, the
 * Change qualifier, the covered interval, the Amino Acid Change qualifier and the Polymorphism
 * Type qualifier. The constructor fills the model, fixes the widths of the first four columns and
 * installs a bold HTML header renderer. It also sets cell renderers that stripe rows by parity
 * with the two given colours.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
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

public class VariantTable extends JTable {
    public VariantTable(Border border, List<SequenceAnnotation> variants, Color oddRowColor, Color evenRowColor) {
        setBorder(border);
        // The model is created with variants.size() empty rows, so the loop below can write every
        // cell with setValueAt. Overriding isCellEditable makes every cell read-only.
        setModel(new DefaultTableModel(new String[] {"#", "Nucleotide Change", "Interval", "Amino Acid Change", "Polymorphism Type"}, variants.size()) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        // Auto-resize is off while widths are set, then switched to AUTO_RESIZE_LAST_COLUMN. The
        // first four columns are capped at their preferred widths (30, 150, 110 and 150), so only
        // Polymorphism Type absorbs any extra width.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        getColumnModel().getColumn(0).setPreferredWidth(30);
        getColumnModel().getColumn(1).setPreferredWidth(150);
        getColumnModel().getColumn(2).setPreferredWidth(110);
        getColumnModel().getColumn(3).setPreferredWidth(150);

        getColumnModel().getColumn(0).setMaxWidth(30);
        getColumnModel().getColumn(1).setMaxWidth(150);
        getColumnModel().getColumn(2).setMaxWidth(110);
        getColumnModel().getColumn(3).setMaxWidth(150);
        setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

        for (int i = 0; i < variants.size(); i++) {
            SequenceAnnotation variant = variants.get(i);
            getModel().setValueAt(i + 1, i, 0);
            getModel().setValueAt(variant.getQualifierValue("Change"), i, 1);
            // The interval runs from the minimum index of the first interval to the maximum index
            // of the last, so the list order is taken as position order. A variant with no
            // intervals throws IndexOutOfBoundsException at get(0).
            int intervalStart = ((SequenceAnnotationInterval) variant.getIntervals().get(0)).getMinimumIndex();
            int intervalEnd = ((SequenceAnnotationInterval) variant.getIntervals().get(variant.getIntervals().size() - 1)).getMaximumIndex();
            getModel().setValueAt(new Interval(intervalStart, intervalEnd).toString(), i, 2);
            getModel().setValueAt(variant.getQualifierValue("Amino Acid Change"), i, 3);
            getModel().setValueAt(variant.getQualifierValue("Polymorphism Type"), i, 4);
        }

        setShowVerticalLines(false);

        // A new JLabel is built for every header cell, with the title wrapped in HTML bold tags.
        // Only the # column is centred.
        getTableHeader().setDefaultRenderer((table, value, isSelected, hasFocus, row, column) -> {
            JLabel jLabel = new JLabel(bold((String) value));
            if (column == 0) {
                jLabel.setHorizontalAlignment(SwingConstants.CENTER);
            }
            return jLabel;
        });
        getTableHeader().setBackground(oddRowColor);

        // Stripes by view row: row 0 gets evenRowColor, row 1 gets oddRowColor, and so on. The
        // background is reassigned on every call because the renderer component is reused across
        // cells.
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (row % 2 != 0) {
                    tableCellRendererComponent.setBackground(oddRowColor);
                } else {
                    tableCellRendererComponent.setBackground(evenRowColor);
                }
                return tableCellRendererComponent;
            }
        };
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        // Only the # column uses this centred renderer. The other columns fall back to the Object
        // default below, which stripes in the same way but keeps the default left alignment.
        getColumnModel().getColumn(0).setCellRenderer(renderer);

        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if(row % 2 != 0) {
                    tableCellRendererComponent.setBackground(oddRowColor);
                } else {
                    tableCellRendererComponent.setBackground(evenRowColor);
                }
                return tableCellRendererComponent;
            }
        });

        setBorder(new EmptyBorder(0, 0, 0, 0));
        getTableHeader().setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    private String bold(String string) {
        return "<html><b>" + string + "</b></html>";
    }
}
