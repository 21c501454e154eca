/*
 * Measures text with java.awt and uses those widths to pad strings to a common width or cut them
 * down to fit a pixel width. Width queries all go through getTextWidthResult, which keys a shared
 * map by render context, font and text, so the many repeated calls from padWithSpaces and
 * trimToWidth reuse earlier layouts. Every read, write and clear of that map synchronizes on the
 * map itself.
 */
package com.nordedex.utilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

public class StringDimensionUtilities {

    public static final TextWidthResult EMTPY = new TextWidthResult(0, 0);

    /**
     * Pads each array element in place with trailing spaces until one more space would push it
     * past the widest element's width plus half a space. With a 50px widest string and 4px spaces,
     * a string keeps growing while its width with one more space is at most 52. A null font falls
     * back to padding by character count.
     */
    public static void padWithSpaces(Font font, String[] stringArray) {
        if (font == null) {
            padWithSpaces(stringArray);
            return;
        }
        int highestWidth = 0;
        int spaceWidth = textWidth(" ", font);
        for (String string : stringArray) {
            highestWidth = Math.max(highestWidth, textWidth(string, font));
        }
        int index = 0;
        for (String string : stringArray) {
            while (textWidth(string + " ", font) <= highestWidth + (spaceWidth / 2)) {
                string += " ";
            }
            stringArray[index++] = string;
        }
    }

    /**
     * Pads in place by character count to the longest element, so {"ab", "abcd"} becomes {"ab  ",
     * "abcd"}.
     */
    public static void padWithSpaces(String[] stringArray) {
        int highestLength = 0;
        for (String string : stringArray) {
            highestLength = Math.max(highestLength, string.length());
        }
        int index = 0;
        for (String string : stringArray) {
            int thisLength = string.length();
            StringBuilder string2 = new StringBuilder(string);
            for (int i = 0; i < highestLength - thisLength; i++)
                string2.append(" ");
            stringArray[index++] = string2.toString();
        }
    }

    public static int fudgedTextWidth2(String string, Font font) {
        return textWidth(string, font) + 10;
    }

    public static int textWidth(String string, Font font) {
        return textWidth(string, font, null);
    }

    /**
     * Rounds up so a fractional width such as 12.2 is reported as 13 and never under-reports.
     */
    public static int textWidth(String string, Font font, Graphics2D g) {
        return (int) Math.ceil(doubleTextWidth(string, font, g));
    }

    /**
     * Holds the width and x of the laid-out text's bounds; the inset is where the glyphs start
     * relative to the drawing origin.
     */
    public static class TextWidthResult {
        double width;
        double inset;

        private TextWidthResult(double width, double inset) {
            this.width = width;
            this.inset = inset;
        }
    }

    /**
     * equals and hashCode use all three fields, so a cached width is reused only when render
     * context, font and text all match.
     */
    public static class TextWidthCacheKey {
        FontRenderContext renderContext;
        Font font;
        String text;

        private TextWidthCacheKey(FontRenderContext renderContext, Font font, String text) {
            this.renderContext = renderContext;
            this.font = font;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextWidthCacheKey that = (TextWidthCacheKey) o;

            if (!font.equals(that.font)) return false;
            if (!renderContext.equals(that.renderContext)) return false;
            if (!text.equals(that.text)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = renderContext.hashCode();
            result = 31 * result + font.hashCode();
            result = 31 * result + text.hashCode();
            return result;
        }
    }

    /**
     * Grows with each distinct key measured; entries leave only through clearTextWidthCache.
     */
    public static final Map<TextWidthCacheKey, TextWidthResult> textWidthCache = new HashMap<TextWidthCacheKey, TextWidthResult>();


    public static void clearTextWidthCache() {
        synchronized (textWidthCache) {
            textWidthCache.clear();
        }
    }


    public static double doubleTextWidth(String string, Font font, Graphics2D g) {
        return getTextWidthResult(string, font, g).width;
    }

    public static int getTextInset(String string, Font font, Graphics2D g) {
        return (int)getTextWidthResult(string, font, g).inset;
    }

    public static TextWidthResult getTextWidthResult(String string, Font font, Graphics2D g) {
        // Empty text returns the shared EMTPY result and never touches the cache.
        if (string.length() == 0) {
            return EMTPY;
        }

        // With no Graphics2D, an identity-transform context with antialiasing and fractional
        // metrics is built, so every such call shares cache entries with equal keys.
        FontRenderContext frc = (g == null) ? new FontRenderContext(new AffineTransform(), true, true) : g.getFontRenderContext();

        TextWidthCacheKey key = new TextWidthCacheKey(frc, font, string);

        TextWidthResult result;
        // The lookup and the store are separate locked steps, so two threads missing the same key
        // both lay it out and the later put replaces the earlier equal result.
        synchronized (textWidthCache) {
            result = textWidthCache.get(key);
        }
        if (result != null) {
            return result;
        }
        TextLayout layout = new TextLayout(string, font, frc);
        // These are the visual bounds of the glyphs as laid out.
        Rectangle2D bounds = layout.getBounds();
        result = new TextWidthResult(bounds.getWidth(), bounds.getX());
        synchronized (textWidthCache) {
            textWidthCache.put(key, result);
        }
        return result;
    }

    public static int textHeight(String string, Font font) {
        return (int) font.getStringBounds(string, new FontRenderContext(new AffineTransform(), true, true)).getHeight();
    }

    public static double getFontCharacterWidth(Font font) {
        // The width of "A" serves as a single representative character width.
        return font.getStringBounds("A", new FontRenderContext(new AffineTransform(), true, true)).getWidth();
    }

    public static double getFontCharacterHeight(Font font) {
        // Height of the outline of "Q", which descends below the baseline.
        return font.createGlyphVector(new FontRenderContext(new AffineTransform(), true, true),
                "Q").getOutline().getBounds2D().getHeight();
    }

    /**
     * Returns the difference between the text centre, and the baseline; a positive number indicates the baseline is below the centre
     */
    public static double getFontBaseOffsetFromCentre(Graphics2D graphics, Font font) {
        FontMetrics fm = graphics.getFontMetrics(font);
        int descent = fm.getDescent();
        int ascent = fm.getAscent();
        return (ascent - descent) / 2;
    }


    public static String trimToWidth(String string, Font font, int width, int minimumStringLength, Graphics2D g) {
        if (width <= 0) {
            return "";
        }
        // Text that already fits, measured without any dots, is returned unchanged.
        if (textWidth(string, font, g) <= width) {
            return string;
        }
        // remove characters in halving steps first, then one at a time
        int jump = string.length() - minimumStringLength;
        // Each pass strips jump characters while the shortened text plus "..." is still too wide,
        // then halves jump. With 20 characters and a minimum of 4, jump runs 16, 8, 4, 2.
        while (jump >= 2) {
            while (string.length() >= minimumStringLength + jump && textWidth(string.substring(0, string.length() - jump) + "...", font, g) > width) {
                string = string.substring(0, string.length() - jump);
            }
            jump /= 2;
        }
        // Then removes one character at a time and returns the first prefix longer than the
        // minimum that fits with "...".
        while (string.length() > minimumStringLength) {
            string = string.substring(0, string.length() - 1);
            if (string.length() > minimumStringLength && textWidth(string + "...", font, g) <= width) {
                return string + "...";
            }
        }
        // At the minimum length, tries three dots, then two, then one, then none, and gives up
        // with an empty string.
        if (textWidth(string + "...", font, g) <= width) {
            return string + "...";
        } else if (textWidth(string + "..", font, g) <= width) {
            return string + "..";
        } else if (textWidth(string + ".", font, g) <= width) {
            return string + ".";
        } else if (textWidth(string, font, g) <= width) {
            return string;
        }
        return "";
    }
}
