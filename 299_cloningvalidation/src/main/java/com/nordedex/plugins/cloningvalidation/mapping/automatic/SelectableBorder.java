/*
 * Paints a rounded 2 px line border around a part toggle button and draws a checkmark icon over
 * its top-left corner. On every paint it reads the button's selected state and switches between
 * the highlight colour with a blue check and the dark border colour with a grey check.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.LineBorder;

/**
 * Line border that also paints a checkmark icon: blue when the button is selected, grey otherwise.
 */
class SelectableBorder extends LineBorder {

    private static final int LINE_WIDTH = 2;
    private static final int ICON_OFFSET = 5;

    private static final Icon SELECTED_ICON = StandardIcons.circleCheckmarkBlue.getIcons().getIcon(14);
    private static final Icon DESELECTED_ICON = StandardIcons.circleCheckmarkGray.getIcons().getIcon(14);

    private final JToggleButton button;
    /**
     * Taken once at construction. In SelectablePatternBox that happens before this border is set
     * on the button, so these are the insets of the button's earlier border, not of the 2 px line.
     */
    private final Insets insets;
    private final Color NORMAL_COLOR;
    private final Color ON_COLOR;

    public SelectableBorder(JToggleButton button) {
        super(UI.General.getBorderDarkColor(), LINE_WIDTH, true);
        NORMAL_COLOR = UI.General.getBorderDarkColor();
        ON_COLOR = CloningValidationTheme.getHighlightColor();
        this.button = button;
        this.insets = button.getInsets();
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // lineColor is the field that LineBorder paints with, so setting it before
        // super.paintBorder makes the line follow the current selection.
        this.lineColor = button.isSelected() ? ON_COLOR : NORMAL_COLOR;
        super.paintBorder(c, g, x, y, width, height);
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(UI.General.getPanelDarkColor());
        // The filled circle in the panel colour goes under the icon so the border line does not
        // show through it. The -5 offset moves the icon up and left past the corner, into the 5 px
        // outer line that SelectablePatternBox puts around this border.
        g2.fillOval(x - ICON_OFFSET, y - ICON_OFFSET, SELECTED_ICON.getIconWidth(), SELECTED_ICON.getIconHeight());
        if (button.isSelected()) {
            SELECTED_ICON.paintIcon(c, g2, x - ICON_OFFSET, y - ICON_OFFSET);
        } else {
            DESELECTED_ICON.paintIcon(c, g2, x - ICON_OFFSET, y - ICON_OFFSET);
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return insets;
    }

    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
