/*
 * Draws one color swatch as a label and sends mouse clicks to the runnables its owner supplies.
 * When the swatch has text, a central strip counts as the text area and the rest as background.
 * Left clicks run a color setter, and any other button runs a popup runnable. Hovering switches
 * the border so that it highlights whichever area the pointer is over.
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

class ColorsOptionPanel extends GLabel {
    private final boolean hasText;

    public ColorsOptionPanel(String label, boolean hasText, final Runnable zoomedInBackgroundColorSetter, final Runnable zoomedInTextColorSetter, final Runnable backgroundRightClicked, final Runnable textRightClicked) {
        super(label);
        this.hasText = hasText;
        setHorizontalAlignment(CENTER);
        setOpaque(true);
        // Fixes the width at 40 and keeps the label's own preferred height.
        setPreferredSize(new Dimension(40, getPreferredSize().height));
        final LineBorder normalBorder = new LineBorder(Color.BLACK, 1);
        final LineBorder hoverBorder;
        // With text, the hover border highlights only the two outer halves and leaves the central
        // strip plain. Without text, the whole swatch gets a plain blue frame.
        if(hasText) {
            hoverBorder = new VariableBorder(Color.BLUE.brighter(), Color.BLACK, false, 8);
        }else {
            hoverBorder = new LineBorder(Color.BLUE, 2);
        }
        final VariableBorder textHoverBorder = new VariableBorder(Color.BLUE.brighter(), Color.BLACK, true, 8);
        setBorder(normalBorder);
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                setBorder(isOverText(e) ? textHoverBorder : hoverBorder);
            }

            public void mouseExited(MouseEvent e) {
                setBorder(normalBorder);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Any button other than the primary one, such as a right or middle click, is
                // treated as a popup request.
                if(e.getButton() != MouseEvent.BUTTON1) {
                    if(isOverText(e)) {
                        textRightClicked.run();
                    }else {
                        backgroundRightClicked.run();
                    }
                }else {
                    if(isOverText(e)) {
                        zoomedInTextColorSetter.run();
                    }else {
                        zoomedInBackgroundColorSetter.run();
                    }
                }
            }
        });
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
            }

            // The border is updated on every move, so it changes as the pointer crosses the strip
            // edges.
            public void mouseMoved(MouseEvent e) {
                if(isOverText(e)) {
                    setBorder(textHoverBorder);
                }else {
                    setBorder(hoverBorder);
                }
            }
        });
    }

    /**
     * Draws a two-ring highlight, with a bright outer ring and black inner rings, over part of the
     * label. Thickness is 2 from the superclass. It then outlines the whole label in black so that
     * the unhighlighted part still looks framed.
     */
    private static class VariableBorder extends LineBorder {
        private final Color remainingLineColor;
        private final Color firstLineColor;
        private final boolean internal;
        private final int internalWidth;

        private VariableBorder(Color firstLineColor, Color remainingLineColor, boolean internal, int internalWidth) {
            super(firstLineColor, 2);
            this.firstLineColor = firstLineColor;
            this.remainingLineColor = remainingLineColor;
            this.internal = internal;
            this.internalWidth = internalWidth;
        }

        public void paintBorder(Component c, Graphics g, int x, int y,
                                int width, int height)
        {
            Color oldColor = g.getColor();
            g.setColor(lineColor);
            if(internal) {
                // With width 40 and internalWidth 8, the internal mode highlights x=12 to 28 and
                // the outer mode highlights 0 to 12 and 28 to 40. These bands match the strip that
                // isOverText tests.
                drawBorder(g, width / 2 - internalWidth, y, internalWidth * 2, height);
            }else {
                drawBorder(g, x, y, width / 2 - internalWidth, height);
                drawBorder(g, x + width / 2 + internalWidth, y, width / 2 - internalWidth, height);
            }
            g.setColor(Color.BLACK);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(oldColor);

        }

        private void drawBorder(Graphics g, int x, int y, int width, int height) {
            for (int i = 0; i < thickness; i++) {
                g.setColor(i == 0 ? firstLineColor : remainingLineColor);
                g.drawRect(x+i, y+i, width-i-i-1, height-i-i-1);
            }
        }
    }

    // The text area is the central strip, 8 pixels either side of the middle
    public boolean isOverText(MouseEvent e) {
        // A swatch without text has no text area, so every click and hover counts as background.
        if(!hasText) return false;
        return Math.abs(getWidth() / 2 - e.getX()) <= 8;
    }
}
