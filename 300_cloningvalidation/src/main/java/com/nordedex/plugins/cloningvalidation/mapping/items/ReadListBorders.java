/*
 * Holds the shared Swing borders for group panels and for the group name field, built once from
 * the UI theme colours when the class loads.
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

public class ReadListBorders {

    /**
     * Outer padding of 5 and 2, then a rounded 1.5-pixel dashed outline, then inner padding that
     * leaves 10 pixels at the bottom.
     */
    static final Border normalGroupBorder = new CompoundBorder(
            new CompoundBorder(
                new EmptyBorder(5, 2, 5, 2),
                BorderFactory.createDashedBorder(UI.General.getTextSecondaryColor(), 1.5f, 2f, 2f, true)),
            new EmptyBorder(4, 4, 10, 4));
    /**
     * Same padding as the normal border, with a solid rounded 2-pixel accent outline in place of
     * the dashed one.
     */
    static final Border dropOnTargetBorder =
            new CompoundBorder(
                new CompoundBorder(
                    new EmptyBorder(5, 2, 5, 2),
                    BorderFactory.createLineBorder(UI.General.getAccentColor(), 2, true)),
                new EmptyBorder(4, 4, 10, 4));
    static final Border dropAboveTargetBorder =
            new CompoundBorder(
                normalGroupBorder,
                new CompoundBorder(
                    new CompoundBorder(
                    new EmptyBorder(2, 2, 5, 2),
                    new MatteBorder(3, 0, 0, 0, UI.General.getAccentColor())),
                new EmptyBorder(4, 4, 10, 4))
            ) {

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if (outsideBorder != null) {
                outsideBorder.paintBorder(c, g, x, y, width, height);
            }
            if (insideBorder != null) {
                insideBorder.paintBorder(c, g, x, y, width, height);
            }
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Reports only the normal border's insets, so the contents keep their layout when this
            // border replaces normalGroupBorder.
            return outsideBorder.getBorderInsets(c);
        }
    };

    /**
     * 4 pixels of padding plus the 1-pixel dashed line give the same 5-pixel insets as
     * unfocusedNameFieldBorder, so the text does not shift when focus changes.
     */
    static final Border focusedNameFieldBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 4, 4, 4),
            BorderFactory.createDashedBorder(Color.GRAY, 1, 1f, 1, false));
    static final Border unfocusedNameFieldBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
}
