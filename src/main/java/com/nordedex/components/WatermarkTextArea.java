/*
 * A text area that paints a light gray hint string over itself while it is empty and unfocused. A
 * focus listener and setText keep the searchTextEmpty flag current, and paintComponent draws the
 * hint after normal painting when the flag is set.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextArea;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class WatermarkTextArea extends GTextArea {
    private String watermark;
    /**
     * True while the hint should show: focus gain clears it, focus loss sets it from whether the
     * text is empty, and setText clears it only for non-empty text.
     */
    private boolean searchTextEmpty = true;

    public WatermarkTextArea(String watermark) {
        this.watermark = watermark == null ? "" : watermark;
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                searchTextEmpty = false;
                repaint();
            }

            public void focusLost(FocusEvent e) {
                searchTextEmpty = getText().equals("");
                repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (searchTextEmpty) {
            if (SystemUtilities.isMac()) {
                g = getGraphics();
            }
            Rectangle bounds = this.getBounds();
            int y;

            g.setColor(Color.lightGray);
            g.setFont(getFont());
            Rectangle2D stringBounds = g.getFont().getStringBounds("a", new FontRenderContext(null, false, false));
            // For a height of 20 and a glyph height of 15, y is 10 + 7 = 17 and the hint is drawn
            // at baseline 16, five pixels from the left.
            y = (int) (bounds.getHeight() / 2 + (int) stringBounds.getHeight() / 2);
            g.drawString(watermark, 5, y - 1);
        }
    }

    public void setWatermark(String watermark) {
        this.watermark = watermark == null ? "" : watermark;
        repaint();
    }

    public String getWatermark() {
        return watermark;
    }

    @Override
    public void setText(String t) {
        if (t != null && !t.equals("")) {
            searchTextEmpty = false;
        }
        super.setText(t);
    }
}
