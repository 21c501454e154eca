package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell of the agent table using a single reused JLabel. It finds the Agent by looking up
 * the row index in AgentStore.getAgents(). Rows are striped, selected cells use the table's
 * selection colours, and text is greyed unless the agent is enabled and its service is available.
 */
public class AgentRenderer implements TableCellRenderer {
    /**
     * Background for even-numbered rows; odd rows use plainColor.
     */
    public static final Color stripeColor = new Color(237, 243, 254);
    public static final Color plainColor = Color.WHITE;

    private JLabel label;

    public AgentRenderer() {
        label = new JLabel();
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The row index is used directly as the list index, so table rows must follow AgentStore's
        // order; getAgents copies the list on each call.
        Agent agent = AgentStore.getAgents().get(row);

        return prepareLabel(agent, table, value, isSelected, hasFocus, row, column);
    }

    private JLabel prepareLabel(Agent agent, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // With no table, a temporary JTable supplies the default selection and foreground colours.
        if (table == null) {
            table = new JTable();
        }

        // The same label is returned for every cell, so each call must reset every property it
        // sets.
        JLabel l = label;

        if (isSelected) {
            l.setBackground(table.getSelectionBackground());
            l.setForeground(table.getSelectionForeground());
        } else {
            l.setBackground(row % 2 == 0 ? stripeColor : plainColor);
            // Normal text colour is used only when the agent is enabled and, after a cast to
            // QueryAgent, reports its service as available.
            if (agent.isEnabled() && ((QueryAgent)agent).isServiceAvailable()) {
                l.setForeground(table.getForeground());
            } else {
                l.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
            }
        }

        // The cell value is cast to String and shown as the label text.
        l.setText((String)value);
        l.setVerticalAlignment(SwingConstants.TOP);

        return l;
    }
}
