/*
 * Renders list rows through one shared opaque JLabel, reset for each cell, with text, foreground
 * and icon taken from a replaceable CellStyler. Unselected rows alternate between a light blue and
 * white by index, and selected rows use the list's selection colours.
 */
package com.nordedex.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ObjectListCellRenderer implements ListCellRenderer {
    public static final Color evenRowColor = new Color(237, 243, 254);
    public static final Color oddRowColor = Color.WHITE;

    /**
     * The same label is returned for every row, so each property is set on every call.
     */
    private final JLabel label = new JLabel();

    public ObjectListCellRenderer() {
        label.setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                           boolean cellHasFocus) {
        label.setText(styler.getText(value));
        if (isSelected) {
            label.setBackground(list.getSelectionBackground());
            label.setForeground(list.getSelectionForeground());
        } else {
            if (index % 2 == 0) {
                label.setBackground(evenRowColor);
            } else {
                label.setBackground(oddRowColor);
            }
            // The styler's foreground applies only to unselected rows.
            label.setForeground(styler.getForeground2(value));
        }
        // Set even when null, which clears the icon left by the previous row.
        label.setIcon(styler.getIcon(value));
        return label;
    }

    /**
     * The default styler shows toString() with the default foreground and no icon.
     */
    private CellStyler styler = new CellStyler() {
        public String getText(Object o) {
            return o.toString();
        }
    };

    public void setStyler(CellStyler styler) {
        this.styler = styler;
    }

    public static abstract class CellStyler {
        /**
         * Taken once, from a new JLabel, when the class loads.
         */
        private static final Color defaultForeground = new JLabel().getForeground();
        public abstract String getText(Object o);

        public Color getForeground2(Object o) {
            return defaultForeground;
        }

        public Icon getIcon(Object o) {
            return null;
        }

    }
}
