/*
 * Renders list cells with one shared label: selected rows take the list's selection colours, other
 * rows alternate two backgrounds, and a replaceable StringFactory supplies each cell's text,
 * colour and icon.
 */
package com.nordedex.components;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class GeneiousListRenderer implements ListCellRenderer {
    public static final Color BG1 = new Color(237, 243, 254);
    public static final Color BG2 = Color.WHITE;

    private final JLabel label = new JLabel();

    public GeneiousListRenderer() {
        label.setOpaque(true);
    }

    /**
     * Rows 0 and 2 get BG1 and row 1 gets BG2; the factory's colour applies only to unselected
     * rows, while its icon is set in both cases.
     */
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean active, boolean leadSelection) {
        label.setText(stringFactory.asString(value));
        if(active) {
            label.setBackground(list.getSelectionBackground());
            label.setForeground(list.getSelectionForeground());
        }
        else {
            if(index % 2 == 0) label.setBackground(BG1);
            else label.setBackground(BG2);
            label.setForeground(stringFactory.getColor(value));
        }
        label.setIcon(stringFactory.getIcon(value));
        return label;
    }

    /**
     * The default uses toString and inherits the default colour and no icon.
     */
    private StringFactory stringFactory = new StringFactory() {
        @Override public String asString(Object object) {
            return object.toString(); 
        }
    };

    public void setStringFactory(StringFactory stringFactory) {
        this.stringFactory = stringFactory;
    }

    public static abstract class StringFactory {
        /**
         * Captured once, when the class loads, from a fresh JLabel.
         */
        private static final Color defaultForeground = new JLabel().getForeground();
        public abstract String asString(Object object);
        
        public Color getColor(Object object) {
            return defaultForeground;
        }

        public Icon getIcon(Object object) {
            return null;
        }
    }
}
