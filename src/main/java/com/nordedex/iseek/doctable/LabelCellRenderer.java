package com.nordedex.iseek.doctable;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

/**
 * Document table renderer that shows a value as plain text on one reused label.
 */
class LabelCellRenderer extends DocumentRowRenderer {
    final JLabel label = new JLabel();

    LabelCellRenderer() {
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 4));
    }

    /**
     * Puts the value's text on the label; null shows as "-".
     */
    void setValue(Object value) {
        label.setText(value == null ? "-" : value.toString());
    }

    @Override
    protected Component createRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        label.setIcon(null);
        setValue(value);
        return label;
    }
}
