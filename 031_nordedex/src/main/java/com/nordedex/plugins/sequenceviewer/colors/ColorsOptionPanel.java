/*
 * Draws one color swatch as a label and turns mouse clicks on it into one of four caller-supplied
 * actions. The action depends on the button and, for swatches with text, on whether the pointer is
 * in a narrow central band that counts as the text area. Hovering swaps the border to highlight
 * either that band or the area around it.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.components.GLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.border.LineBorder;

/*
* the panel that displays the color for the option, and allows users to select colors
 */
class ColorsOptionPanel extends GLabel {

    /**
     * When false, the whole swatch counts as background and isOverText never returns true.
     */
    private final boolean hasText;

    public ColorsOptionPanel(String text, boolean hasText,
                             final Runnable leftBackground, final Runnable leftText, final Runnable rightBackground, final Runnable rightText)
    {
        super(text);
        this.hasText = hasText;
        setHorizontalAlignment(CENTER);
        setOpaque(true);
        // Fixes the width at 40 pixels while keeping the label's own preferred height.
        setPreferredSize(new Dimension(40, getPreferredSize().height));
        final LineBorder defaultBorder = new LineBorder(Color.BLACK, 1);
        // Swatches with text highlight both side areas around the central band; swatches without
        // text use a plain two-pixel blue outline.
        final LineBorder hoverBorder = hasText ? new VariableBorder(Color.BLUE.brighter(), Color.BLACK, false, 8) :
                new LineBorder(Color.BLUE, 2);
        final VariableBorder internalHoverBorder = new VariableBorder(Color.BLUE.brighter(), Color.BLACK, true, 8);
        setBorder(defaultBorder);
        MouseAdapter mouseAdapter = new MouseAdapter() {

            public void mouseEntered(MouseEvent e) {
                setBorder(isOverText(e) ? internalHoverBorder : hoverBorder);
            }

            public void mouseExited(MouseEvent e) {
                setBorder(defaultBorder);
            }

            // Button 1 runs the left-click actions; any other button runs the right-click ones,
            // which open context menus.
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    if(isOverText(e)) {
                        rightText.run();
                    } else {
                        rightBackground.run();
                    }
                    return;
                }
                if(isOverText(e)) {
                    leftText.run();
                } else {
                    leftBackground.run();
                }
            }

            
        };
        addMouseListener(mouseAdapter);
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {}

            public void mouseMoved(MouseEvent e) {
                setBorder(isOverText(e) ? internalHoverBorder : hoverBorder);
            }
        });
    }

    /**
     * A two-pixel border that outlines either the central band (internal) or the two side areas,
     * then redraws a one-pixel black frame around the whole swatch.
     */
    private static class VariableBorder extends LineBorder {

        private final Color color2;
        private final Color color1;
        private final boolean internal;
        private final int internalWidth;

        private VariableBorder(Color color1, Color color2, boolean internal, int internalWidth) {
            super(color1, 2);
            this.color1 = color1;
            this.color2 = color2;
            this.internal = internal;
            this.internalWidth = internalWidth;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            Color oldColor = g.getColor();
            g.setColor(lineColor);
            if(internal) {
                // With width 40 and internalWidth 8, the band is drawn at x 12 with width 16; the
                // side areas are x 0 to 12 and x 28 to 40.
                drawBorder(g, width/2-internalWidth, y, internalWidth * 2, height);
            } else {
                drawBorder(g, x, y, width/2-internalWidth, height);
                drawBorder(g, x + width/2+internalWidth, y, width/2-internalWidth, height);
            }
            g.setColor(Color.BLACK);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(oldColor);
        }

        
        /**
         * Draws one nested rectangle per pixel of thickness: the outer ring in color1 and the
         * inner rings in color2.
         */
        private void drawBorder(Graphics g, int x, int y, int width, int height) {
            for (int i = 0; i < thickness; i++) {
                g.setColor(i == 0 ? color1 : color2);
                g.drawRect(x+i, y+i, width-i-i-1, height-i-i-1);
            }
        }

    }

    public boolean isOverText(MouseEvent e) {
        if(!hasText) {
            return false;
        }
        // With width 40 the center is 20, so x from 12 to 28 counts as text, matching the 8-pixel
        // internalWidth of the borders.
        return Math.abs(getWidth()/2 - e.getX()) <= 8;
    }

}
