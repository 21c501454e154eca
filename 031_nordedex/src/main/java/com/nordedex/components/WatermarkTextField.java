/*
 * Text field that paints a light grey watermark while a flag says it is empty. The flag starts
 * true, is cleared on focus gain, is reset from the text on focus loss, and is set by every
 * setText call. The watermark is drawn after the normal painting, five pixels from the left and
 * centred on the field's height.
 */
package com.nordedex.components;

import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.FontRenderContext;

/**
 * Text field that paints a light grey watermark while it is empty and not focused.
 */
public class WatermarkTextField extends GTextField {

    private String watermark;
    private boolean searchTextEmpty = true;

    public WatermarkTextField(String watermark, int cols) {
        // The column count is applied after the one-argument constructor has set up the watermark
        // and focus listener.
        this(watermark);
        setColumns(cols);        
    }

    public WatermarkTextField(String watermark) {
        this.watermark = watermark != null ? watermark : "";
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                searchTextEmpty = false;
                repaint();
            }

            public void focusLost(FocusEvent e) {
                // The watermark comes back only if the user left the field empty.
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
            int height = (int)g.getFont().getStringBounds("a", frc).getHeight();

            // For example a height of 22 and a string height of 15 give 11.0 + 7 = 18, so the
            // baseline is 17.
            int y= (int) ((int) bounds.getHeight() / 2. + (height / 2));
            g.drawString(watermark, 5, y-1);
        }
    }

    /**
     * Sets text content and may change watermark paint state, depending on text content.
     *
     * @param text The text
     */
    @Override
    public void setText(String text) {
        // Unlike focus gain, this can set the flag to true, so setting empty text shows the
        // watermark even while the field has focus.
        searchTextEmpty = text == null || text.equals("");
        super.setText(text);
    }
}
