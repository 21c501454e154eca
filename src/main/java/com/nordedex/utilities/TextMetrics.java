package com.nordedex.utilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures and draws text. Widths are measured by {@link StringDimensionUtilities}, which caches
 * them; a null Graphics2D measures with a plain anti-aliased render context.
 */
public class TextMetrics {

    private static final FontRenderContext DEFAULT_CONTEXT = new FontRenderContext(new AffineTransform(), true, true);

    /**
     * Glyph outlines by render context, font and character.
     */
    private static final Map<TextKey, List<Shape>> glyphShapes = new HashMap<TextKey, List<Shape>>();

    private TextMetrics() {
    }

    /**
     * Identifies a piece of text drawn in a font in a render context, for caches.
     */
    public static final class TextKey {
        public final FontRenderContext context;
        public final Font font;
        public final String text;

        public TextKey(FontRenderContext renderContext, Font font, String text) {
            this.context = renderContext;
            this.font = font;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TextKey)) {
                return false;
            }
            TextKey other = (TextKey) o;
            return context.equals(other.context) && font.equals(other.font) && text.equals(other.text);
        }

        @Override
        public int hashCode() {
            return (context.hashCode() * 31 + font.hashCode()) * 31 + text.hashCode();
        }
    }

    /**
     * The extent of a piece of text: its width, and the gap between the drawing position and the
     * left edge of the first glyph.
     */
    public static final class TextBounds {
        public final double width;
        public final double leftBearing;

        public TextBounds(double width, double leftBearing) {
            this.width = width;
            this.leftBearing = leftBearing;
        }
    }

    /**
     * @return the width of the text's glyphs, rounded up to whole pixels
     */
    public static int getStringWidth(String text, Font font, Graphics2D g) {
        return StringDimensionUtilities.textWidth(text, font, g);
    }

    /**
     * @return the width of the text's glyphs, unrounded
     */
    public static double preciseStringWidth(String text, Font font, Graphics2D g) {
        return StringDimensionUtilities.doubleTextWidth(text, font, g);
    }

    public static TextBounds getTextBounds(String text, Font font, Graphics2D g) {
        return new TextBounds(StringDimensionUtilities.doubleTextWidth(text, font, g), StringDimensionUtilities.getTextInset(text, font, g));
    }

    /**
     * @return the gap between the drawing position and the left edge of the text's first glyph
     */
    public static int getLeftBearing(String text, Font font, Graphics2D g) {
        return StringDimensionUtilities.getTextInset(text, font, g);
    }

    /**
     * @return the height of the text's bounds in the font
     */
    public static int getStringHeight(String text, Font font) {
        return StringDimensionUtilities.textHeight(text, font);
    }

    /**
     * @return the height of a line of text in the font (ascent, descent and leading)
     */
    public static double getFontHeight(Font font) {
        LineMetrics metrics = font.getLineMetrics("Ag", DEFAULT_CONTEXT);
        return metrics.getHeight();
    }

    /**
     * @return the height of text from the top of the tallest glyph to the bottom of the lowest (ascent plus descent)
     */
    public static double getTextHeight(Graphics2D g, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        return metrics.getAscent() + metrics.getDescent();
    }

    public static double getAscent(Graphics2D g, Font font) {
        return g.getFontMetrics(font).getAscent();
    }

    /**
     * @return how far the baseline is below the vertical centre of the text, so that text drawn at
     * centre + this offset is centred vertically
     */
    public static double getBaselineOffset(Graphics2D g, Font font) {
        return getMetricsBaselineOffset(g.getFontMetrics(font));
    }

    /**
     * @see #getBaselineOffset(Graphics2D, Font)
     */
    public static double getMetricsBaselineOffset(FontMetrics metrics) {
        return (metrics.getAscent() - metrics.getDescent()) / 2.0;
    }

    /**
     * @see #getMetricsBaselineOffset(FontMetrics), for the font as laid out in the render context
     */
    public static double getMetricsBaselineOffset(Font font, FontRenderContext context) {
        LineMetrics metrics = font.getLineMetrics("Ag", context);
        return (metrics.getAscent() - metrics.getDescent()) / 2.0;
    }

    /**
     * @return the width of a typical character ("A") in the font
     */
    public static double getCharWidth(Font font) {
        return StringDimensionUtilities.getFontCharacterWidth(font);
    }

    /**
     * @return the height of a typical tall character ("Q") in the font
     */
    public static double getCharHeight(Font font) {
        return StringDimensionUtilities.getFontCharacterHeight(font);
    }

    /**
     * Shortens the text with "..." so that it fits the width.
     *
     * @param minimumLength the fewest characters to keep; "" is returned if even these don't fit
     */
    public static String truncateToWidth(String text, Font font, int width, int minimumLength, Graphics2D g) {
        return StringDimensionUtilities.trimToWidth(text, font, width, minimumLength, g);
    }

    public static void drawString(Graphics2D g, String text, int x, int y) {
        g.drawString(text, x, y);
    }

    /**
     * @return a font like the given one that can show characters the given font lacks (the logical "Dialog" font, which falls back across installed fonts)
     */
    public static Font getFallbackFont(Font font) {
        return new Font(Font.DIALOG, font.getStyle(), font.getSize()).deriveFont(font.getSize2D());
    }

    /**
     * @return the outlines of the character's glyphs, with the baseline at y = 0 and the left edge at x = 0
     */
    public static List<Shape> getGlyphShapes(FontRenderContext renderContext, Font font, char character) {
        TextKey key = new TextKey(renderContext, font, String.valueOf(character));
        synchronized (glyphShapes) {
            List<Shape> shapes = glyphShapes.get(key);
            if (shapes == null) {
                GlyphVector glyphs = font.createGlyphVector(renderContext, String.valueOf(character));
                shapes = new ArrayList<Shape>(glyphs.getNumGlyphs());
                for (int i = 0; i < glyphs.getNumGlyphs(); i++) {
                    shapes.add(glyphs.getGlyphOutline(i));
                }
                glyphShapes.put(key, shapes);
            }
            return shapes;
        }
    }

    /**
     * Forgets all cached measurements, e.g. after fonts change.
     */
    public static void clearCache() {
        StringDimensionUtilities.clearTextWidthCache();
        synchronized (glyphShapes) {
            glyphShapes.clear();
        }
    }
}
