/*
 * Creates and memoizes AWT fonts by point size, in plain and bold, along with the largest rendered
 * width and height of a fixed character set at each size. Names ending in ".ttf" are loaded
 * through FontLoader and checked by rendering the glyph "A" both before and after deriving the
 * style and size; other names go straight to the Font constructor. getMaxWidth and getMaxHeight
 * measure each character with GlyphSizeCalculator using the plain font for that size, and
 * largestFittingSize steps down through sizes using those cached widths. All public methods are
 * synchronized on the instance, so the four maps are only touched under that lock.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.fonts.FontLoader;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

public class FontCache {

    private final String fontName;
    /**
     * Optional separate font for bold; when null, boldFont derives a bold style from fontName
     * instead.
     */
    private String boldFontName;
    /**
     * The set whose widest and tallest rendered glyph defines the max width and height; an empty
     * string makes both maxima 0.
     */
    private final char[] characters;
    private final boolean antiAliased;
    /**
     * This and the next three maps are keyed by point size and are filled on first request; no
     * entry is ever removed.
     */
    private Map<Integer, Font> plainFontCache = new HashMap<Integer, Font>();
    private Map<Integer, Font> boldFontCache = new HashMap<Integer, Font>();
    private Map<Integer, Integer> maxWidthCache = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> maxHeightCache = new HashMap<Integer, Integer>();

    public FontCache(String fontName, String characters, boolean antiAliased) {
        this(fontName, null, characters, antiAliased);
    }

    public FontCache(String fontName, String boldFontName, String characters, boolean antiAliased) {
        this.fontName = fontName;
        this.boldFontName = boldFontName;
        this.characters = characters.toCharArray();
        this.antiAliased = antiAliased;
    }

    /**
     * Throws RuntimeException when either validation fails, joining both messages with the loader
     * status; the derived font is still built and checked even if the raw one already failed.
     */
    private static Font createFont(String fontName, int style, int pointSize) {
        if (fontName.endsWith(".ttf")) {
            Font f = FontLoader.loadFont(fontName);
            String error1 = validateFont(f, fontName);
            f = f.deriveFont(style, pointSize);
            // The label carries style and size, so a bold 12 pt check of "x.ttf" reports
            // "x.ttf_1_12".
            String error2 = validateFont(f, fontName + "_" + style + "_" + pointSize);

            if (error1.isEmpty() && error2.isEmpty()) {
                return f;
            } else {
                throw new RuntimeException(error1 + " / " + error2 + " " + FontLoader.getLoadStatus());
            }
        }
        return new Font(fontName, style, pointSize);
    }

    /**
     * Validates the font is working as expected by checking the glyph of the letter "A".
     *
     * @param f         The font to be validated
     * @param filename  the name used in the error message
     * @return an error message or "" if there were no problems
     */
    private static String validateFont(Font f, String filename) {
        // Identity transform with antialiasing and fractional metrics on, so the check does not
        // depend on any screen setup.
        final FontRenderContext fontRenderContext = new FontRenderContext(AffineTransform
                .getTranslateInstance(0, 0), true, true);
        GlyphVector aVector = f.createGlyphVector(fontRenderContext, "A");
        // "A" must map to exactly one glyph; any other count is reported as invalid.
        if (aVector.getNumGlyphs() != 1) {
            return "Invalid font " + filename + " #glyphs=" + aVector.getNumGlyphs();
        }
        Shape shape = aVector.getGlyphOutline(0, 0, 0);
        // A missing or zero-width outline means the font produced no drawable shape; the message
        // includes the outline, bounds and font for diagnosis.
        if (shape == null || shape.getBounds().width == 0) {
            return "Invalid font " + filename + " outline=" + ResidueImageCache.describeShape(shape) + "glyphVector=" + aVector + " font=" + f
                    + " getLogicalBounds=" + aVector.getLogicalBounds() + " getGlyphVisualBounds=" + ResidueImageCache.describeShape(aVector.getGlyphVisualBounds(0));
        }
        return "";
    }

    public synchronized Font plainFont(int pointSize) {
        Font font = plainFontCache.get(pointSize);
        if (font == null) {
            font = createFont(fontName, Font.PLAIN, pointSize);
            plainFontCache.put(pointSize, font);
        }
        return font;
    }

    public synchronized Font boldFont(int pointSize) {
        Font font = boldFontCache.get(pointSize);
        if (font == null) {
            // The bold cache holds fonts from boldFontName when it is set, otherwise the plain
            // font name with the BOLD style.
            font = boldFontName != null ? createFont(boldFontName, Font.BOLD, pointSize) : createFont(fontName, Font.BOLD, pointSize);
            boldFontCache.put(pointSize, font);
        }
        return font;
    }

    public synchronized int getMaxWidth(int pointSize) {
        Integer width = maxWidthCache.get(pointSize);
        if (width == null) {
            width = 0;
            // Widths are measured only with the plain font, so bold glyphs do not affect this
            // maximum.
            for (char c : characters) {
                width = Math.max(width, GlyphSizeCalculator.getRenderedWidth(c, plainFont(pointSize), antiAliased));
            }
            maxWidthCache.put(pointSize, width);
        }
        return width;
    }
    /**
     * Returns the first size, counting down from startPointSize, whose max width is at most
     * maxWidth, or 0 if none fits. For example, with widths 9, 8, 7 at 12, 11, 10 and maxWidth 8,
     * it returns 11. Each size it checks is measured and cached.
     */
    public synchronized int largestFittingSize(int maxWidth, int startPointSize) {
        int size = startPointSize;
        while (size > 0 && getMaxWidth(size) > maxWidth) {
            size--;
        }
        return size;
    }

    public synchronized int getMaxHeight(int pointSize) {
        Integer height = maxHeightCache.get(pointSize);
        if (height == null) {
            height = 0;
            // Heights are taken from the plain font as well, as the max over every character.
            for (char c : characters) {
                height = Math.max(height, GlyphSizeCalculator.getRenderedHeight(c, plainFont(pointSize), antiAliased));
            }
            maxHeightCache.put(pointSize, height);
        }
        return height;
    }
}
