/*
 * Paints every agent table cell with one shared opaque JLabel: selected rows use the table's
 * selection colours, other rows alternate between stripe and white, and agents that are disabled
 * or not active get the disabled label foreground.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renders agent rows with alternating stripes, greying out disabled or inactive agents.
 */
public class AgentTableCellRenderer implements TableCellRenderer {

    /**
     * Background for even-numbered rows; odd rows use PLAIN_COLOR.
     */
    public final static Color STRIPE_COLOR = new Color(237, 243, 254);
    public final static Color PLAIN_COLOR = Color.WHITE;

    /**
     * One label is reused for every cell, so each call must set all of its properties again.
     */
    private JLabel label = new JLabel();

    public AgentTableCellRenderer() {
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int col) {
        // The row index is used directly into AgentManager.getAgents(), so table rows must be in
        // the same order as that list; each agent is treated as a QueryAgent.
        return prepareLabel((Agent) AgentManager.getAgents().get(row), table, value, selected, hasFocus, row, col);
    }

    private JLabel prepareLabel(Agent agent, JTable table, Object value, boolean selected, boolean hasFocus, int row, int col) {

        // With no table a new GTable is made only to supply default colours.
        if(table == null) table = new GTable();

        JLabel lab = label;

        if (selected) {
            lab.setBackground(table.getSelectionBackground());
            lab.setForeground(table.getSelectionForeground());
        } else {
            if (row % 2 == 0) {
                lab.setBackground(STRIPE_COLOR);
            } else {
                lab.setBackground(PLAIN_COLOR);
            }

            if (!agent.isEnabled() || !((QueryAgent) agent).isActive()) {
                lab.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
            } else {
                lab.setForeground(table.getForeground());
            }
        }

        // The cell value is shown as text and must be a String.
        lab.setText((String)value);

        lab.setVerticalAlignment(SwingConstants.TOP);
        return lab;
    }
}
