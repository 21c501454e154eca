/*
 * Measures and serves per-character residue images for one font setup. The constructor renders
 * each character in characters once through ResidueImageCache, counts image heights and top rows
 * over the characters that are not lowercase, and uses the most common values to fix a top and
 * bottom offset per character, so glyphs line up on a shared baseline. Images used for drawing are
 * built lazily by getGlyph and kept in a char-indexed array, with characters outside the set drawn
 * as '?'. Callers use matches to decide whether an existing instance still fits the current
 * offsets, font, bold flag and zoom.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.profiling.DebugLog;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;

class GlyphCache {

    private final Font font;
    private final double baselineShift;
    private final String characters;
    private final int strokeWidth;
    private final double zoom;
    private boolean antialias;
    private int xOffset;
    private int yOffset;
    private double baseline;

    private static final int CACHE_SIZE = 256;
    /**
     * Indexed directly by char value, so a char of 256 or above throws
     * ArrayIndexOutOfBoundsException; entries stay null until getGlyph first asks for them.
     */
    private ResidueImageCache[] glyphs = new ResidueImageCache[CACHE_SIZE];
    /**
     * Computed once in the constructor; getGlyphTop and getGlyphBottom shift these by the
     * font-size up-shift on every call.
     */
    private int[] glyphTop = new int[CACHE_SIZE];
    private int[] glyphBottom = new int[CACHE_SIZE];
    private double lineHeight;
    private final boolean bold;
    /**
     * Holds the last Font that was not the same object as font but compared equal, so repeated
     * checks with that object skip Font.equals.
     */
    private Font lastMatchedFont;

    public GlyphCache(Font font, boolean bold, String characters, int strokeWidth, boolean antialias, int xOffset, int yOffset, double zoom) {
        this.zoom = zoom;
        this.font = font;
        this.bold = bold;
        this.characters = characters;
        this.strokeWidth = strokeWidth;
        this.antialias = antialias;
        this.xOffset = xOffset;
        this.yOffset = yOffset;

        baseline = TextMetrics.getBaseline(font);

        long t = DebugLog.startTimer();
        for(int i=0; i<CACHE_SIZE; i++) {
            glyphs[i] = null;
        }
        lineHeight = TextMetrics.getLineHeight(font);
        JComponent c = new JLabel();
        FontMetrics fm = c.getFontMetrics(font);
        int descent = fm.getDescent();
        lineHeight = descent + fm.getAscent();

        // Must be set before the loop below, because every ResidueImageCache built there takes it.
        baselineShift = computeBaselineShift(font, c);

        int lowestMinRow = Integer.MAX_VALUE;
        int greatestHeight = 0;
        // Heights and top rows are used directly as indexes into these count arrays, so each must
        // fall in 0..999.
        int maxHeights = 1000;
        int[] commonHeights = new int[maxHeights];
        int[] commonTops = new int[maxHeights];

        int[] glyphHeight = new int[CACHE_SIZE];
        int[] glyphWidth = new int[CACHE_SIZE];
        ResidueImageCache[] glyphObjects = new ResidueImageCache[CACHE_SIZE];
        int[] glyphTops = new int[CACHE_SIZE];

        for(char s: characters.toCharArray()) {
            ResidueImageCache glyph = new ResidueImageCache(font, s, baselineShift, lineHeight, strokeWidth, xOffset);
            // Rendered once at the constructor's zoom only to be measured; these objects stay
            // local and are not put into glyphs.
            BufferedImage image = glyph.getImage(Color.BLACK, Color.WHITE, zoom, true, false);
            int height = image.getHeight(null);
            int min_row = glyph.getMinimumY();
            glyphObjects[s] = glyph;
            glyphTops[s] = min_row;
            glyphWidth[s] = image.getWidth();
            glyphHeight[s] = height;
            if(min_row < lowestMinRow) {
                lowestMinRow = min_row;
            }
            if(!Character.isLowerCase(s)) {
                //ignore lower case when calculating font metrics
                commonHeights[height]++;
                commonTops[min_row]++;
            }
            if(height > greatestHeight) {
                greatestHeight = height;
            }
        }
        // highestCount ends as the most frequent height (the earliest on ties), and highestHeight
        // as the tallest height shared by at least three characters; the larger of the two is
        // kept. For counts {20:5, 22:3, 25:1} the mode is 20 and the cut-off leaves 22, so
        // highestHeight is 22.
        int highestCount = 0;
        int highestHeight = 0;
        for(int i = 0; i< maxHeights; i++) {
            if(commonHeights[i] > commonHeights[highestCount]) {
                highestCount = i;
            }
            if(commonHeights[i] >= 3) {  //arbitrary cut off, so that a few unusual characters do not skew the result
                highestHeight = Math.max(highestHeight, i);
            }
        }
        highestHeight = Math.max(highestHeight, highestCount);

        // Same pass for top rows, keeping the smaller of the most frequent top and the smallest
        // top shared by at least three characters; counts {3:4, 1:3, 0:1} give lowestHeightTop 1.
        int highestCountTop = 0;
        int lowestHeightTop = Integer.MAX_VALUE;
        for(int i = 0; i< maxHeights; i++) {
            if(commonTops[i] > commonTops[highestCountTop]) {
                highestCountTop = i;
            }
            if(commonTops[i] >= 3) {  //arbitrary cut off, so that a few unusual characters do not skew the result
                lowestHeightTop = Math.min(lowestHeightTop, i);
            }
        }
        lowestHeightTop = Math.min(lowestHeightTop, highestCountTop);

        for(char s: characters.toCharArray()) {
            ResidueImageCache glyph = glyphObjects[s];
            int height = glyphHeight[s];
            // A glyph shorter than highestHeight whose top sits above lowestHeightTop is pushed
            // down by the lesser of its shortfall and that gap. With height 18 against 22 and top
            // 0 against 1, the top moves by min(4, 1) = 1.
            int heightDifference = height - highestHeight;
            if(heightDifference < 0) {
                int topDifference = lowestHeightTop - glyphTops[s];
                if(topDifference > 0) {
                    int diff = Math.min(-heightDifference, topDifference);
                    glyphTops[s] += diff;
                }
            }
            // Half the common height plus the gap from the adjusted top to lowestHeightTop;
            // continuing the example, 22/2 + (1 - 1) = 11.
            glyphTop[s] = highestHeight/2 + (lowestHeightTop - glyphTops[s]);
            glyphBottom[s] = glyph.getDrawYOffset() - glyphTop[s]; //uses the glyphTop computed above
        }
        DebugLog.endTimer(t, 100, "calculate residue height");
    }

    /**
     * The size-dependent up-shift is subtracted here and added in getGlyphBottom, so top and
     * bottom move in opposite directions.
     */
    public int getGlyphTop(char s) {
        return glyphTop[s] - getSizeOffset();
    }

    public double getGlyphBottom(char s) {
        return glyphBottom[s] + getSizeOffset();
    }

    private int getSizeOffset() {
        return ResidueImageCache.getUpShift(font.getSize());
    }

    /**
     * Goes through getGlyph, so a character outside characters is drawn as '?'.
     */
    public BufferedImage getGlyphImage(char residue, Color background, Color foreground, double zoom, boolean greyed) {
        return getGlyph(residue).getImage(foreground, background, zoom, false, greyed);
    }

    public int getGlyphMetric(char residue, boolean left) {
        return getGlyph(residue).getInset(left);
    }

    /**
     * A character outside characters is redirected to '?' before the second null check, so all
     * unknown characters share the one '?' entry, which is built even when '?' is not in
     * characters.
     */
    private ResidueImageCache getGlyph(char s) {
        if(glyphs[s] == null) {
            if(characters.indexOf(s) < 0) {
                s = '?';
            }
            if(glyphs[s] == null) {
                glyphs[s] = new ResidueImageCache(font, s, baselineShift, lineHeight, strokeWidth, xOffset);
            }
        }
        return glyphs[s];
    }

    /**
     * Checks identity with the constructor font, then with the last matched font, and only then
     * calls equals, remembering a positive result.
     */
    private boolean matchesFont(Font font) {
        if(font == this.font) {
            return true;
        }
        if(font == lastMatchedFont) {
            return true;
        }
        boolean equal = font.equals(this.font);
        if(equal) {
            this.lastMatchedFont = font;
        }
        return equal;
    }

    private double computeBaselineShift(Font f, JComponent c) {
        FontMetrics fm = c.getFontMetrics(f);
        int descent = fm.getDescent();
        // The difference is halved in int arithmetic before it becomes a double, so an odd
        // difference rounds toward zero: ascent 12 and descent 3 give 4.0.
        return (fm.getAscent() - descent)/2;
    }

    /**
     * characters, strokeWidth and antialias are not compared, so setups that differ only in those
     * count as a match.
     */
    public boolean matches(int xOffset, int yOffset, Font font, boolean bold, double zoom) {
        return this.xOffset == xOffset && this.yOffset == yOffset && matchesFont(font) && this.bold == bold && zoom == this.zoom;
    }
}
