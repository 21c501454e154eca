package com.nordedex.iseek.standard.agents;

import java.awt.Component;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the text cells of the agent table: top aligned on alternating row backgrounds, greyed
 * out for agents that are disabled. Table rows are in the order of {@link AgentStore#getAgents()}.
 */
class StringCellRenderer extends DefaultTableCellRenderer {

    StringCellRenderer() {
        setOpaque(true);
        setVerticalAlignment(SwingConstants.TOP);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, selected, hasFocus, row, column);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setVerticalAlignment(SwingConstants.TOP);
        if (selected) {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        } else {
            setBackground(AlternatingRowColors.forRow(row));
            List<Agent> agents = AgentStore.getAgents();
            boolean enabled = row < agents.size() && agents.get(row).isEnabled();
            setForeground(enabled ? table.getForeground() : UIManager.getColor("Label.disabledForeground"));
        }
        return this;
    }
}
