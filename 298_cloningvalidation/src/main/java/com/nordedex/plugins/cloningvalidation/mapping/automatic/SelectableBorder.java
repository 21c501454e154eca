/*
 * Paints a rounded two-pixel outline around a pattern part's toggle button, in the hyperlink
 * colour when the button is selected and in the dark border colour otherwise. It then draws a
 * check-circle icon over the top-left corner. The state is read from the button on every paint, so
 * no listener is needed to keep the border in sync.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloningvalidation.ColorPalette;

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
 * A line border for a toggle button, with a check circle drawn at its top-left corner
 *
 */
class SelectableBorder extends LineBorder {
    private static final int LINE_WIDTH = 2;
    private static final int ICON_OFFSET = 5;
    /**
     * Both icons are loaded once for the class. The selected icon's width and height also set the
     * size of the backing oval.
     */
    private static final Icon SELECTED_ICON = StandardIcons.circleCheckmarkBlue.getIcons().getIcon(14);
    private static final Icon DESELECTED_ICON = StandardIcons.circleCheckmarkGray.getIcons().getIcon(14);

    private final JToggleButton button;
    /**
     * Copied from the button when the border is built, so later changes to the button's own insets
     * do not change these.
     */
    private final Insets insets;
    private final Color NORMAL_COLOR = UI.General.getBorderDarkColor();
    private final Color ON_COLOR = ColorPalette.getHyperlinkColor();

    public SelectableBorder(JToggleButton button) {
        super(UI.General.getBorderDarkColor(), LINE_WIDTH, true);

        this.button = button;
        insets = button.getInsets();
    }



    /**
     * Sets the inherited lineColor before calling super so the outline uses the current state. The
     * circle is drawn afterwards so it sits on top of the outline.
     */
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Set the colour of the uncheck box
        this.lineColor = button.isSelected() ? ON_COLOR : NORMAL_COLOR;

        // Paint the box
        super.paintBorder(c, g, x, y, width, height);


        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // Fill in the circle/tick
        g2.setColor(UI.General.getPanelDarkColor());
        // The oval and icon start 5 pixels up and left of the border's origin, in the outer
        // 5-pixel margin of the button's compound border. The dark fill hides the outline beneath
        // the circle.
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

    /**
     * Returns false because the rounded outline and the corner circle leave parts of the border
     * area unpainted.
     */
    @Override
    public boolean isBorderOpaque() {
        return false;
    }
}
