/*
 * A 13-pixel translucent shadow frame built from eight images: the four corners are drawn at their
 * natural size, and the four edge images are stretched to fill the space between them.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A border with a nice rounded shadow edge.
 * 
 */
public class RoundedShadowBorder implements Border {

    private static final Image northImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderN.png");
    private static final Image northEastImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderNE.png");
    private static final Image northWestImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderNW.png");
    private static final Image eastImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderE.png");
    private static final Image westImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderW.png");
    private static final Image southImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderS.png");
    private static final Image southWestImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderSW.png");
    private static final Image southEastImage = GuiUtils.getImage(RoundedShadowBorder.class, "images/borderSE.png");

    /**
     * Edges span the size minus the two 13-pixel corners: for a width of 200, the top strip starts
     * at x+13 and is 174 pixels wide, and the right corners start at x+187.
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        g.drawImage(northWestImage, x, y, c);
        g.drawImage(northImage, x+13, y, width-26, 13, null, c);
        g.drawImage(northEastImage, x+width-13, y ,  c);
        g.drawImage(eastImage, x+width-13, y+13 ,13, height-26, null,  c);
        g.drawImage(southEastImage, x+width-13, y+height-13 ,  c);
        g.drawImage(southImage, x+13, y+height-13, width-26, 13, null,  c);
        g.drawImage(southWestImage, x, y+height-13,  c);
        g.drawImage(westImage, x, y+13 ,13, height-26, null, c);
    }

    /**
     * Reserves 13 pixels on every side, matching the corner size used in paintBorder.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(13,13,13,13);
    }

    /**
     * The shadow images do not cover every pixel, so Swing must paint what lies behind the border.
     */
    public boolean isBorderOpaque() {
        return false;
    }
}
