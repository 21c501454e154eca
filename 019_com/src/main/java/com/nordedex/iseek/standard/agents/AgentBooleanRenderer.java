package com.nordedex.iseek.standard.agents;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;

/**
 * This class is a paraphrasing of the checkbox renderer in JTable, but it renders differently depending on the row
 * parity. This is to make the whole thing look nicer against the stripeColor background instead of just in
 * the actual checkbox.
 */
public class AgentBooleanRenderer extends JCheckBox implements UIResource, TableCellRenderer {

    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public AgentBooleanRenderer() {
        super();
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(noFocusBorder);
        setBorderPainted(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // A null table is replaced with a fresh JTable so that the default enabled state, font and
        // colours can still be read.
        if (table == null) {
            table = new JTable();
        }
        setEnabled(table.isEnabled());
        setFont(table.getFont());
        if (isSelected) {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        } else {
            // Even rows use stripeColor and odd rows use plainColor, matching AgentRenderer.
            if (row % 2 == 0) {
                setBackground(AgentRenderer.stripeColor);
            } else {
                setBackground(AgentRenderer.plainColor);
            }
            setForeground(table.getForeground());
        }
        // A null value renders unchecked. A non-null value must be a Boolean.
        setSelected(value != null && ((Boolean) value).booleanValue());
        return this;
    }
}
