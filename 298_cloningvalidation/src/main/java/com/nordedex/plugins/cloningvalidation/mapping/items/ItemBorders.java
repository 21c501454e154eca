/*
 * Holds the shared borders a grouped item switches between. Normal and selected are dashed
 * outlines in shadow and hyperlink colours, drop-on-target is a solid rounded accent line, and
 * drop-above-target lays an accent strip over the top of the normal border. The first three each
 * pad the bottom by one gap inside the outline.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.CloningSizes;
import com.nordedex.plugins.cloningvalidation.ColorPalette;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;

class ItemBorders {
    /**
     * Dashes are 2 long with 2 spacing, at the configured border thickness, with rounded ends.
     */
    static final Border normalBorder = BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(ColorPalette.getShadowColor(), CloningSizes.getBorderThickness(), 2f, 2f, true),
            BorderFactory.createEmptyBorder(0, 0, CloningSizes.getGap(), 0));
    static final Border selectedBorder = BorderFactory.createCompoundBorder(BorderFactory.createDashedBorder(ColorPalette.getHyperlinkColor(), CloningSizes.getBorderThickness(), 2f, 2f, true),
            BorderFactory.createEmptyBorder(0, 0, CloningSizes.getGap(), 0));
    static final Border dropOnTargetBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UI.General.getAccentColor(), CloningSizes.getBorderThickness(), true),
                BorderFactory.createEmptyBorder(0, 0, CloningSizes.getGap(), 0));
    // Paints the accent line over the normal border while keeping the normal border's insets
    static final Border dropAboveTargetBorder = new CompoundBorder(normalBorder, new MatteBorder(3, 0, 0, 0, UI.General.getAccentColor())) {
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Both borders paint over the full bounds, so the inner 3-pixel matte lands at the
            // very top edge on top of the dashed outline rather than inside it.
            if (outsideBorder != null) {
                outsideBorder.paintBorder(c, g, x, y, width, height);
            }
            if (insideBorder != null) {
                insideBorder.paintBorder(c, g, x, y, width, height);
            }
        }

        @Override
        public Insets getBorderInsets(Component c, Insets newInsets) {
            // The matte's 3 pixels are left out and the passed Insets object is ignored, so
            // content does not shift when this border is set.
            return outsideBorder.getBorderInsets(c);
        }
    };
}
