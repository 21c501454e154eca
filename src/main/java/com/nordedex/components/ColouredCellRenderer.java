package com.nordedex.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that paints alternating row colours and lets subclasses build and style each cell.
 */
public abstract class ColouredCellRenderer implements TableCellRenderer {

    private static final Color EVEN_ROW = Color.WHITE;
    private static final Color ODD_ROW = new Color(237, 243, 254);

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component c = createRendererComponent(table, value, isSelected, hasFocus, row, column);
        c.setFont(table.getFont());
        prepareRenderer(table, isSelected, table.hasFocus(), c, row, row % 2 == 0 ? EVEN_ROW : ODD_ROW);
        return c;
    }

    /**
     * Returns the component showing the value; its colours and font are set afterwards.
     */
    protected abstract Component createRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) throws IllegalArgumentException;

    /**
     * Sets the background (the selection colour or the row colour) and then lets {@link #styleCell} finish the cell.
     */
    protected void prepareRenderer(JTable table, boolean isSelected, boolean hasFocus, Component c, int row, Color rowColour) {
        if (isSelected) {
            c.setBackground(table.getSelectionBackground());
            c.setForeground(table.getSelectionForeground());
        } else {
            c.setBackground(rowColour);
            c.setForeground(table.getForeground());
        }
        styleCell(table, isSelected, hasFocus, c, row, rowColour);
    }

    /**
     * Final styling of a cell (font, foreground) after its background is set.
     */
    protected abstract void styleCell(JTable table, boolean isSelected, boolean hasFocus, Component c, int row, Color rowColour);

    /**
     * Mixes two colours: proportion 255 gives colour1 alone, 0 gives colour2 alone.
     */
    protected static Color blendColours(Color colour1, Color colour2, int proportion) {
        int other = 255 - proportion;
        return new Color(
                (colour1.getRed() * proportion + colour2.getRed() * other) / 255,
                (colour1.getGreen() * proportion + colour2.getGreen() * other) / 255,
                (colour1.getBlue() * proportion + colour2.getBlue() * other) / 255);
    }
}
