/*
 * Supplies a JCheckBox as the renderer for Boolean table cells, reconfiguring and returning the
 * same instance for every cell, so each call must set all the state it shows.
 */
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
 * Renders a boolean table cell as a centred check box on alternating row backgrounds.
 */

public class AgentBooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource
{
    /**
     * Set once and never changed per cell, so focus is not drawn.
     */
    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public AgentBooleanRenderer()
	{
        super();
        setHorizontalAlignment(SwingConstants.CENTER);

        setBorder(noFocusBorder);
		setBorderPainted(true);
    }



    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column)
    {

        // A null table gets a default JTable so the enabled, font and colour reads below still
        // work.
        if (table == null)
        {
            table = new JTable();
        }

        setEnabled(table.isEnabled());
        setFont(table.getFont());

        if (isSelected)
        {
            setBackground( table.getSelectionBackground());
            setForeground( table.getSelectionForeground());
        }
        else
        {
            // Row 0 takes EVEN_ROW, row 1 ODD_ROW, and so on.
            if(row % 2 == 0)
            {
                setBackground(AlternatingRowColors.EVEN_ROW);
            }
            else{
                setBackground(AlternatingRowColors.ODD_ROW);
            }

            setForeground( table.getForeground());
        }

        // Null shows unchecked; a non-Boolean value throws ClassCastException.
        setSelected(value != null && (Boolean)value);

        return this;
    }
}
