/*
 * Lists candidate tool names as small bordered tags in a left-aligned flow with no gaps, each
 * marked as still possible or ruled out. The set of names is fixed at construction; setPossible
 * only flips each name's flag before update rebuilds the tags. A selected tag's SelectableBorder
 * paints a blue line and blue check, and an unselected one a thinner dark line and grey check.
 */
package com.nordedex.plugins.alignment.assembly.wizard;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

class PossibilitiesPanel extends GPanel {

    /**
     * Insertion ordered, so tags keep the order of the constructor's list and a repeated name
     * appears once.
     */
    private final Map<String, Boolean> possibilities;

    public PossibilitiesPanel(List<String> possibilities) {
        FlowLayout myLayout = new FlowLayout();
        myLayout.setAlignment(FlowLayout.LEFT);
        myLayout.setHgap(0);
        myLayout.setVgap(0);
        setLayout(myLayout);
        setAlignmentX(Component.LEFT_ALIGNMENT);
        this.possibilities = new LinkedHashMap<String, Boolean>();
        for (String possibility : possibilities) {
            this.possibilities.put(possibility, true);
        }
        update();
    }

    /**
     * Names not in the original list are ignored, and names missing from stillPossible are marked
     * false; an empty list marks every tag as ruled out.
     */
    void setPossible(List<String> stillPossible) {
        for (String possibility : new ArrayList<>(possibilities.keySet())) {
            possibilities.put(possibility, stillPossible.contains(possibility));
        }
        update();
    }

    /**
     * Discards all tags and recreates them in map order, each with a new border carrying its flag.
     */
    private void update() {
        removeAll();
        for (Map.Entry<String, Boolean> possibility : possibilities.entrySet()) {
            GPanel possibilityPanel = new GPanel();
            final GLabel possibilityLabel = new GLabel(possibility.getKey());
            possibilityPanel.add(possibilityLabel);
            possibilityLabel.setBorder(new EmptyBorder(3, 6, 3, 6));
            final boolean isSelected = Boolean.TRUE.equals(possibility.getValue());
            // The border reports the label's insets, taken from its 3, 6, 3, 6 EmptyBorder, as the
            // panel's own padding.
            possibilityPanel.setBorder(new SelectableBorder(possibilityLabel.getInsets(), isSelected));
            add(possibilityPanel);
        }
    }

    /**
     * The thickness and colour given to the constructor are overwritten on every paint from
     * isSelected, so setSelected takes effect at the next repaint.
     */
    private static class SelectableBorder extends LineBorder {
        private static final int SELECTED_LINE_WIDTH = 2;
        private static final int DESELECTED_LINE_WIDTH = 1;
        private static final int ICON_OFFSET = 4;
        private static final int MARGIN = 5;

        private static final Icon SELECTED_ICON = StandardIcons.circleCheckmarkBlue.getIcons().getIcon(14);
        private static final Icon DESELECTED_ICON = StandardIcons.circleCheckmarkGray.getIcons().getIcon(14);

        private boolean isSelected;
        private final Insets insets;

        private final Color NORMAL_COLOR = UI.General.getBorderDarkColor();
        private final Color ON_COLOR = new Color(87, 155, 226);

        public SelectableBorder(Insets insets, boolean isSelected) {
            super(UI.General.getBorderDarkColor(), isSelected ? SELECTED_LINE_WIDTH : DESELECTED_LINE_WIDTH, true);
            this.isSelected = isSelected;
            this.insets = insets;
        }

        public void setSelected(boolean isSelected) {
            this.isSelected = isSelected;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // The line is drawn inset by MARGIN so the check icon can overlap its top-left corner
            this.thickness = isSelected ? SELECTED_LINE_WIDTH : DESELECTED_LINE_WIDTH;
            this.lineColor = isSelected ? ON_COLOR : NORMAL_COLOR;
            super.paintBorder(c, g, x + MARGIN, y + MARGIN, width - (2 * MARGIN), height - (2 * MARGIN));

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(UI.General.getPanelDarkColor());
            // With MARGIN 5 and ICON_OFFSET 4, the icon sits 1 pixel in from the corner and
            // overlaps the inset line.
            int iconX = x + MARGIN - ICON_OFFSET;
            int iconY = y + MARGIN - ICON_OFFSET;
            Icon icon = isSelected ? SELECTED_ICON : DESELECTED_ICON;
            // A filled circle in the panel colour behind the icon hides the line where the two
            // overlap.
            g2.fillOval(iconX, iconY, icon.getIconWidth(), icon.getIconHeight());
            icon.paintIcon(c, g2, iconX, iconY);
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
}
