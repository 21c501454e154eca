package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Base class for rendering items in a list that have an icon.
 * Provide subclasses to get the icons and text for items.
 */
public abstract class IconListRenderer<T> extends DefaultListCellRenderer {

    private final int iconSize;
    private final int numberOfIcons;

    /**
     *
     * @param iconSize - size of the icon
     * @param numberOfIcons - the number of icons you wish to add to the list cell
     */
    public IconListRenderer(int iconSize, int numberOfIcons) {
        this.iconSize = iconSize;
        this.numberOfIcons = numberOfIcons;
    }

    /**
     * Get the icon to use for an item.  Should be fairly fast as it will be called for each render of an item.
     *
     * @param value - Value to get Icon for
     * @param iconIndex - the index of the icon to get.  The 0 index will be displayed left-most, with more to the right (limited by the number of icons)
     */
    public abstract Icons getIcons(T value, int iconIndex);

    /**
     * Get the text to use to represent the object.
     *
     * @param value - Object to get string for
     */
    public abstract String getString(T value);

    /**
     * The cast to T is unchecked, so subclasses must only be used with lists whose values are of
     * type T.
     */
    @SuppressWarnings("unchecked")
    @Override public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component result = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if(result instanceof JLabel && value != null) {
            ((JLabel)result).setText(getString((T)value));
        }

        // Icons are wrapped from the last index down, so each wrapper puts its icon to the left
        // and index 0 ends up left-most.
        for(int i=numberOfIcons-1; i>=0; i--) {
            JComponent panel = new GPanel(new BorderLayout());
            // The value may be null here, for an empty selection, so getIcons must accept null.
            Icons icon = getIcons(((T)value), i);
            JComponent iconLabel;
            if(icon != null) {
                iconLabel = new JLabel("", icon.getIcon(iconSize), LEFT);
            } else {
                iconLabel = new GPanel();
            }
            // Each icon slot keeps a fixed width of iconSize + 1, so text stays aligned even where
            // an icon is missing.
            iconLabel.setPreferredSize(new Dimension(iconSize + 1, iconLabel.getPreferredSize().height));
            // Index -1 is the combo box's own display, where the cells stay transparent; list rows
            // are painted opaque.
            iconLabel.setOpaque(index != -1);
            iconLabel.setBackground(list.getBackground());
            panel.add(iconLabel, BorderLayout.WEST);
            if(result instanceof JComponent) {
                ((JComponent)result).setOpaque(index != -1);
            }
            panel.add(result, BorderLayout.CENTER);
            result = panel;
        }

        return result;
    }

}
