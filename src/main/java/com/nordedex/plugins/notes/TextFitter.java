/*
 * Fits a string into a pixel width for a given font by cutting characters and appending dots.
 * Widths come from the visual bounds of a TextLayout rounded up to whole pixels, and a null
 * Graphics2D falls back to an identity-transform, antialiased, fractional-metrics render context.
 */
package com.nordedex.plugins.notes;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;

public class TextFitter {

    static int measureWidthCeil(String text, Font font, Graphics2D g) {
        return (int)Math.ceil(measureWidth(text,font,g));
    }

    static double measureWidth(String text, Font font, Graphics2D g) {
        if (text.length() == 0) {
            return 0;
        }
        FontRenderContext fontRenderContext = g == null ? new FontRenderContext(new AffineTransform(), true, true) : g.getFontRenderContext();
        return new TextLayout(text, font, fontRenderContext).getBounds().getWidth();
    }


    /**
     * Returns the text unchanged when it fits. Otherwise it keeps a prefix of no fewer than
     * minAllowed characters plus dots, or returns an empty string when nothing fits.
     */
    static String truncateToWidth(String w, Font f, int width, int minAllowed,Graphics2D g2d) {
        if (width <= 0) {
            return "";
        }
        int neededWidth = measureWidthCeil(w,f,g2d);
        if (neededWidth <= width) {
            return w;
        } else {
            // remove characters in halving steps first, then one at a time
            int scaleSubtraction = w.length() - minAllowed;
            // With 10 characters and minAllowed 2, this tries dropping 8, then 4, then 2
            // characters. Each drop that still overflows is kept before the step halves.
            while (scaleSubtraction >= 2) {
                while (w.length() >= scaleSubtraction + minAllowed) {
                    String shorterLabel = w.substring(0, w.length() - scaleSubtraction) + "...";
                    int length = measureWidthCeil(shorterLabel, f, g2d);
                    if (length <= width) {
                        break;
                    }
                    w =  shorterLabel.substring(0, shorterLabel.length() - 3);
                }
                scaleSubtraction = scaleSubtraction / 2;
            }

            while (w.length() > minAllowed) {
                w = w.substring(0, w.length() - 1);
                if (w.length() <= minAllowed) {
                    break;
                }
                int length = measureWidthCeil(w + "...", f, g2d);
                if (length <= width) {
                    return w + "...";
                }
            }
        }
        // Reached when the prefix is down to minAllowed characters. Fewer dots, then no dots, are
        // tried before giving up.
        if (measureWidthCeil(w + "...", f, g2d) <= width) {
            return w + "...";
        }
        if (measureWidthCeil(w + "..", f,g2d) <= width) {
            return w + "..";
        }
        if (measureWidthCeil(w + ".", f, g2d) <= width) {
            return w + ".";
        }
        if (measureWidthCeil(w,f,g2d) <= width) {
            return w;
        }
        return "";
    }
}
