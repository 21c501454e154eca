package com.nordedex.iseek.standard.agents;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 *
 * This is the renderer for cells in the query agent table
 * 
 */
public class AgentRenderer implements TableCellRenderer{
    public static final Color evenRowBackground = new Color(237, 243, 254);
    public static final Color oddRowBackground = Color.WHITE;
    /**
     * One label is reused for every cell, so each property it shows is set again on every call.
     */
    private JLabel label;

    /**
     * Create a new renderer
     */
    public AgentRenderer(){
        label = new JLabel();
        label.setOpaque(true);
        label.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    }

    /**
     * Gets the renderer for the agent table
     * @param onTable the table on which the cell resides
     * @param objectValue the value for the cell
     * @param selected if true, the cell is selected
     * @param hasFocus if true, the cell has focus
     * @param rowIndex the row of the cell to be rendered
     * @param columnIndex the column of the cell to be rendered
     * @return the rendered cell
     */
    public Component getTableCellRendererComponent(JTable onTable, Object objectValue, boolean selected, boolean hasFocus, final int rowIndex, final int columnIndex) {
        //extract the Agent
        Agent rowAgent = (Agent) AgentStore.getAgents().get(rowIndex);
        // The agent is found by row index in AgentStore. The table's rows must therefore be in the
        // same order as AgentStore.getAgents().
        return prepareLabel(rowAgent, onTable, objectValue, selected, hasFocus, rowIndex, columnIndex);
    }

    private JLabel prepareLabel(Agent rowAgentArg, JTable onTable, Object objectValue, boolean selected, boolean hasFocus, final int rowIndex, final int columnIndex) {
        JLabel l = label;

        if (selected) {
            l.setBackground(onTable.getSelectionBackground());
            l.setForeground(onTable.getSelectionForeground());
        } else {
            // Unselected rows alternate colours: even rows light blue, odd rows white.
            if(rowIndex % 2 == 0)
                l.setBackground(evenRowBackground);
            else
                l.setBackground(oddRowBackground);

            // Agents that are not query agents, and disabled query agents, are drawn in the
            // disabled label colour.
            if(rowAgentArg.isQueryAgent() && ((QueryAgent)rowAgentArg).isEnabled()){
                l.setForeground(onTable.getForeground());
            }
            else{
                l.setForeground(UIManager.getColor("Label.disabledForeground"));
            }
        }

        // The cell value must be a String or the cast fails.
        l.setText((String) objectValue);
        l.setVerticalAlignment(SwingConstants.TOP);
        return l;
    }

}
