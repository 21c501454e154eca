package com.nordedex.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * List cell renderer whose text and text colour come from an {@link ItemFormatter}.
 */
public class FormattedListCellRenderer extends DefaultListCellRenderer {

    /**
     * Supplies the text and colour shown for each list value.
     */
    public static abstract class ItemFormatter {
        public abstract String getText(Object value);

        /**
         * @return the colour to draw the value in, or null for the list's normal colour
         */
        public Color getColor(Object value) {
            return null;
        }
    }

    private ItemFormatter itemFormatter;

    public void setItemFormatter(ItemFormatter itemFormatter) {
        this.itemFormatter = itemFormatter;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Object shown = itemFormatter == null ? value : itemFormatter.getText(value);
        Component c = super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
        if (itemFormatter != null && !isSelected) {
            Color color = itemFormatter.getColor(value);
            if (color != null) {
                c.setForeground(color);
            }
        }
        return c;
    }
}
