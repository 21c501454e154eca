/*
 * Text area that paints a light grey watermark string over itself while a flag says it is empty.
 * The flag starts true, is cleared on focus gain, is set again on focus loss only if the text is
 * empty, and is cleared by setText with non-empty text.
 */
package com.nordedex.components;

import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.FontRenderContext;

public class WatermarkTextArea extends GTextArea {

    private String watermark;
    private boolean searchTextEmpty = true;

    public WatermarkTextArea(String watermark) {
        // A null watermark is stored as an empty string so drawString never gets null.
        this.watermark = watermark != null ? watermark : "";
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                searchTextEmpty = false;
                repaint();
            }

            public void focusLost(FocusEvent e) {
                // The watermark comes back only if the user left the area empty.
                searchTextEmpty = getText().equals("");
                repaint();
            }
        });
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        if (searchTextEmpty)
        {

            if(Utils.IS_MAC) {
                g = getGraphics();
            }
            Rectangle bounds = getBounds();
            g.setColor(Color.lightGray);
            g.setFont(getFont());

            FontRenderContext frc = new FontRenderContext(null, false, false);
            // The text is centred on the whole component height; for example height 20 and a
            // string height of 15 give 20 / 2.0 + 15 / 2 = 10.0 + 7 = 17, drawn at baseline 16,
            // five pixels from the left.
            int height = (int)g.getFont().getStringBounds("a", frc).getHeight();

            int y= (int) ((int) bounds.getHeight() / 2. + (height / 2));
            g.drawString(watermark, 5, y-1);
        }
    }

    /**
     * Sets watermark text
     *
     * @param watermark Watermark text
     */
    public void setWatermark(String watermark) {
        this.watermark = watermark != null ? watermark : "";
        repaint();
    }

    /**
     * Sets text content and may change watermark paint state, depending on text content.
     *
     * @param text The text
     */
    @Override
    public void setText(String text) {
        // Null or empty text leaves the flag unchanged, so it does not bring the watermark back.
        if (text != null && !text.equals("")) {
            searchTextEmpty = false;
        }
        super.setText(text);
    }
}
