/*
 * Shared borders for group and read panels in this package. The group borders all add 5/2 outer
 * margins and 4,4,10,4 inner padding; they differ only in the line drawn between those margins.
 * dropAboveTargetBorder draws a top accent bar over the normal dashed frame without changing the
 * insets.
 */
package com.nordedex.plugins.cloningvalidation.mapping.items;

import com.nordedex.geneious.publicapi.laf.UI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

class ItemBorders {

    /**
     * Rounded dashed frame, 1.5 pixels thick with dashes 2 long and 2 apart, in the theme's
     * secondary text colour.
     */
    static final Border normalGroupBorder = new CompoundBorder(
            new CompoundBorder(
                    new EmptyBorder(5, 2, 5, 2),
                    BorderFactory.createDashedBorder(UI.General.getTextSecondaryColor(), 1.5f, 2, 2, true)
            ),
            new EmptyBorder(4, 4, 10, 4)
    );
    /**
     * Same geometry as normalGroupBorder, but with a solid 2-pixel accent-coloured rounded line.
     */
    static final Border dropOnTargetBorder = new CompoundBorder(
            new CompoundBorder(
                    new EmptyBorder(5, 2, 5, 2),
                    BorderFactory.createLineBorder(UI.General.getAccentColor(), 2, true)
            ),
            new EmptyBorder(4, 4, 10, 4)
    );
    /**
     * Both parts are painted over the full bounds instead of nesting, so the 3-pixel accent bar is
     * drawn on top of the dashed frame.
     */
    static final Border dropAboveTargetBorder = new CompoundBorder(normalGroupBorder,
            new CompoundBorder(
                    new CompoundBorder(
                            new EmptyBorder(2, 2, 5, 2),
                            new MatteBorder(3, 0, 0, 0, UI.General.getAccentColor())
                    ),
                    new EmptyBorder(4, 4, 10, 4)
            )) {
        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (getOutsideBorder() != null) {
                getOutsideBorder().paintBorder(c, g, x, y, width, height);
            }
            if (getInsideBorder() != null) {
                getInsideBorder().paintBorder(c, g, x, y, width, height);
            }
        }

        // Reports only the outer border's insets, the same as normalGroupBorder, so the content
        // does not move when this border is swapped in.
        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            return getOutsideBorder().getBorderInsets(c);
        }
    };
    /**
     * Margin of 4 on each side around a 1-pixel gray dashed line.
     */
    final static Border dashedPaddingBorder = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4,4,4,4), BorderFactory.createDashedBorder(Color.GRAY, 1f, 1, 1, false));
    final static Border emptyPaddingBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
}
