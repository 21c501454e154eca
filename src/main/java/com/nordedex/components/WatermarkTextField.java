/*
 * A text field that paints a light gray hint string while it is empty and unfocused. The
 * paintWatermark flag is kept current by a focus listener and by setText, and paintComponent draws
 * the hint after normal painting when the flag is set.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class WatermarkTextField extends GTextField {
    private String watermark;
    private boolean paintWatermark = true;

    /**
     * Sets the column count, which drives the field's preferred width, after the single-argument
     * constructor installs the watermark and focus listener.
     */
    public WatermarkTextField(String watermark, int length) {
        this(watermark);
        setColumns(length);
    }

    public WatermarkTextField(String watermark) {
        // Null becomes the empty string, so painting never passes null to drawString.
        this.watermark = watermark == null ? "" : watermark;
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                paintWatermark = false;
                repaint();
            }

            public void focusLost(FocusEvent e) {
                paintWatermark = getText().equals("");
                repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (paintWatermark) {
            if (SystemUtilities.isMac()) {
                // On Mac the hint is drawn through the component's own graphics from getGraphics
                // rather than the one passed in.
                g = getGraphics();
            }
            Rectangle bounds = this.getBounds();
            int y;

            g.setColor(Color.lightGray);
            g.setFont(getFont());
            Rectangle2D stringBounds = g.getFont().getStringBounds("a", new FontRenderContext(null, false, false));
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
        // Shows the hint only for null or empty text while the field lacks focus; clearing the
        // text while focused keeps the hint hidden until focus leaves.
        paintWatermark = (t == null || t.length() == 0) && !hasFocus();
        super.setText(t);
    }
}
