package com.nordedex.components;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Layout measurements shared by the expandable option panels.
 */
public class ExpandableOptions {

    private static final int DEFAULT_SCROLL_BAR_WIDTH = 15;

    private ExpandableOptions() {
    }

    /**
     * @return the width to leave free in case a vertical scroll bar appears beside the options
     */
    public static int getExtraPaddingForScrollBarsThatMayAppear() {
        Object width = UIManager.get("ScrollBar.width");
        return width instanceof Integer ? (Integer) width : DEFAULT_SCROLL_BAR_WIDTH;
    }

    /**
     * Indents the label by the width of a check box and its text gap, so its text lines up with
     * the text of check boxes above or below it.
     */
    public static void applyCheckboxPaddingToLabel(JLabel label) {
        JCheckBox checkBox = new JCheckBox();
        Icon icon = UIManager.getIcon("CheckBox.icon");
        int iconWidth = icon != null ? icon.getIconWidth() : 0;
        int left = iconWidth + checkBox.getIconTextGap() + checkBox.getInsets().left;
        label.setBorder(BorderFactory.createEmptyBorder(0, left, 0, 0));
    }
}
