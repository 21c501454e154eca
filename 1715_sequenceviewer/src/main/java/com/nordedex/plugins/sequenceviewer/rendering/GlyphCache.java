/*
 * Builds a glyph for each residue of an alphabet and works out X and Y offsets so that residues of
 * differing height and ascent line up on a shared level. The constructor renders each residue
 * once, builds histograms of the heights and ascents of the non-lowercase residues to pick a
 * common height and ascent, and stores the offsets in arrays indexed by the residue's char value.
 * Later render and measure calls go through getGlyph, which fills a separate 256-slot cache lazily
 * and substitutes '?' for characters outside the alphabet. matches lets a caller decide whether
 * this cache still fits a given cell size, font, antialias setting and scale.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Caches rendered glyphs for the residues of an alphabet, together with the
 * offsets needed to line them up.
 */
class GlyphCache {
    private final Font font;
    private final double baselineOffset;
    private final String residues;
    private final int lineWidth;
    private final double scale;

    private boolean useFractionalMetrics;

    private int cellWidth;
    private int cellHeight;

    private double averageWidth;

    private static final int CACHE_SIZE = 256;
    /**
     * Indexed directly by char value, so only characters below 256 fit; filled on demand by
     * getGlyph, apart from the glyphs built for measuring in the constructor.
     */
    private Glyph[] glyphs = new Glyph[CACHE_SIZE];

    /* The X and Y offset required to line up each glyph. */
    private int[] xOffsets = new int[256];
    private int[] yOffsets = new int[256];

    private double lineHeight;
    private final boolean antialias;
    /**
     * Holds the last font instance found equal to this cache's font, so repeated matches calls
     * with that instance skip Font.equals.
     */
    private Font lastMatchedFont;

    public GlyphCache(Font font, boolean antialias,
                      String residues, int lineWidth,
                      boolean useFractionalMetrics,
                      int cellWidth, int cellHeight, double scale) {
        this.scale = scale;
        this.font = font;
        this.antialias = antialias;
        this.residues = residues;
        this.lineWidth = lineWidth;
        this.useFractionalMetrics = useFractionalMetrics;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;

        this.averageWidth = TextMetrics.getCharWidth(font);

        long startTime = DebugLog.startTimer();
        // Every slot starts empty, so getGlyph creates each glyph on first request; the glyphs
        // rendered below for measuring are kept only in the local array.
        for (int i = 0; i < CACHE_SIZE; i++) {
            glyphs[i] = null;
        }

        this.lineHeight = TextMetrics.getFontHeight(font);
        JComponent dummyComponent = new JLabel();
        FontMetrics metrics = dummyComponent.getFontMetrics(font);
        // Replaces the TextMetrics value with ascent plus descent from the component's metrics for
        // the same font.
        this.lineHeight = metrics.getDescent() + metrics.getAscent();

        // vertical offset derived from the font's ascent and descent
        baselineOffset = computeBaselineOffset(font, dummyComponent);

        int minimumAscent = Integer.MAX_VALUE;

        int maximumHeight = 0;
        // Heights and ascents serve directly as indexes, so each must lie in 0 to 999.
        int histogramLength = 1000;
        int[] heightFrequencies = new int[histogramLength];
        int[] ascentFrequencies = new int[histogramLength];
        int[] glyphWidth = new int[CACHE_SIZE];
        int[] glyphHeight = new int[CACHE_SIZE];
        Glyph[] local = new Glyph[CACHE_SIZE];
        int[] localHeights = new int[CACHE_SIZE];

        for (char residue : residues.toCharArray()) {
            Glyph glyph = new Glyph(font, residue, baselineOffset,
                    lineHeight, lineWidth, cellWidth);
            // Rendered at this cache's scale only to read the image size; the image is not kept.
            BufferedImage image = glyph.render(Color.BLACK, Color.WHITE,
                    this.scale,
                    true,
                    false);

            int height = image.getHeight(null);
            int ascent = glyph.getAscent();
            local[residue] = glyph;
            localHeights[residue] = ascent;
            glyphWidth[residue] = image.getWidth();
            glyphHeight[residue] = height;
            if (ascent < minimumAscent) {
                minimumAscent = ascent;
            }

            // Don't bother taking lowercase into account
            if (!Character.isLowerCase(residue)) {
                // Lowercase residues still get offsets and still count toward the minimum ascent
                // and maximum height.
                heightFrequencies[height]++;
                ascentFrequencies[ascent]++;
            }

            if (height > maximumHeight) {
                maximumHeight = height;
            }
        }

        // Takes the most frequent height (a tie keeps the smaller value) and the largest height
        // shared by at least three residues, then keeps the larger of the two. Heights
        // 20,20,22,22,22,24,24,24 give 22 and 24, so commonHeight is 24. If no height occurs three
        // times, the most frequent one wins.
        int mostFrequentHeight = 0;
        int smallestSignificantHeight = 0;
        for (int i = 0; i < histogramLength; i++) {
            if (heightFrequencies[i] > heightFrequencies[mostFrequentHeight]) {
                mostFrequentHeight = i;
            }

            if (heightFrequencies[i] >= 3) {
                smallestSignificantHeight = Math.max(smallestSignificantHeight, i);
            }
        }

        int commonHeight = Math.max(smallestSignificantHeight, mostFrequentHeight);


        // Mirrors the height search: the smallest ascent shared by at least three residues against
        // the most frequent ascent, keeping the smaller. With no ascent reaching three,
        // largestSignificantAscent stays at Integer.MAX_VALUE and the most frequent ascent wins.
        int mostFrequentAscent = 0;
        int largestSignificantAscent = Integer.MAX_VALUE;
        for (int i = 0; i < histogramLength; i++) {
            if (ascentFrequencies[i] > ascentFrequencies[mostFrequentAscent]) {
                mostFrequentAscent = i;
            }

            if (ascentFrequencies[i] >= 3) {
                largestSignificantAscent = Math.min(largestSignificantAscent, i);
            }
        }

        int commonAscent = Math.min(largestSignificantAscent, mostFrequentAscent);

        // now update all the elements.
        for (char residue : residues.toCharArray()) {
            Glyph glyph = local[residue];

            // A glyph shorter than the common height has its ascent raised toward the common
            // ascent by no more than its height shortfall. Height 18, commonHeight 24, ascent 10,
            // commonAscent 14 gives a shortfall of 6 and a difference of 4, so the ascent becomes
            // 14.
            int heightAdjustment = glyphHeight[residue] - commonHeight;
            if (heightAdjustment < 0) {
                int ascentDifference = commonAscent - localHeights[residue];
                if (ascentDifference > 0) {
                    int adjustment = Math.min(-heightAdjustment, ascentDifference);
                    localHeights[residue] += adjustment;
                }
            }

            int x = commonHeight / 2;
            // With commonHeight 24, commonAscent 14 and ascent 12, the X offset is 12 + 2 = 14.
            xOffsets[residue] = x + (commonAscent - localHeights[residue]);

            // The Y offset depends on the X offset just stored, so a change to one moves the
            // other.
            int y = glyph.getBaseline() - xOffsets[residue];
            yOffsets[residue] = y;
        }
        // Logs the time since startTime only when it passes the threshold of 100.
        DebugLog.logIfSlow(startTime, 100, "calculate residue height");
    }

    /**
     * Returns the X offset for this glyph, reduced by the glyph size for the font.
     *
     * @param residue to lookup.
     */
    public int getXOffset(char residue) {
        // Both offsets shift by the same font-size-dependent amount, in opposite directions.
        return xOffsets[residue] - getGlyphSize();
    }

    /**
     * Returns the Y offset for this glyph, increased by the glyph size for the font.
     *
     * @param residue to lookup.
     */
    public double getYOffset(char residue) {
        return yOffsets[residue] + getGlyphSize();
    }

    private int getGlyphSize() {
        return Glyph.sizeForFont(font.getSize());
    }

    /**
     * Returns the image for this character.
     *
     * @param residue    to lookup.
     * @param foreground The first colour.
     * @param background The second colour.
     * @param scale      The target scaling of the image.
     * @param exact      Passed on to the glyph when rendering.
     */
    public BufferedImage render(char residue, Color foreground,
                                Color background, double scale, boolean exact) {
        Glyph glyph = getGlyph(residue);
        // The fourth argument is false here, whereas the measuring render in the constructor
        // passes true.
        return glyph.render(background, foreground, scale, false, exact);
    }


    public int measure(char residue, boolean exact) {
        Glyph glyph = getGlyph(residue);
        return glyph.measure(exact);
    }

    /**
     * Every character outside the alphabet shares the '?' slot, which is filled even when '?' is
     * not in residues. An alphabet member is built on first request and reused after that.
     */
    private Glyph getGlyph(char residue) {
        if (glyphs[residue] == null) {
            if (residues.indexOf(residue) < 0) {
                residue = '?';
            }

            if (glyphs[residue] == null) {
                glyphs[residue] = new Glyph(font, residue, baselineOffset,
                        lineHeight, lineWidth, cellWidth);
            }
        }
        return glyphs[residue];
    }


    /**
     * Tests identity first, then the remembered instance, and only then Font.equals, remembering a
     * positive equals match.
     */
    private boolean isSameFont(Font potentialMatch) {
        if (potentialMatch == font) {
            return true;
        }

        if (potentialMatch == lastMatchedFont) {
            return true;
        }

        if (potentialMatch.equals(font)) {
            lastMatchedFont = potentialMatch;
            return true;
        }

        return false;
    }

    private double computeBaselineOffset(Font font, JComponent dummyComponent) {
        FontMetrics metrics = dummyComponent.getFontMetrics(font);

        int descent = metrics.getDescent();
        int ascent = metrics.getAscent();

        // half the difference between ascent and descent
        return (ascent - descent) / 2;
    }

    public boolean matches(int cellWidth, int cellHeight,
                           Font font, boolean antialias,
                           double scale) {
        // Scale is compared with exact double equality, and the font through isSameFont.
        return (this.cellWidth == cellWidth) &&
                (this.cellHeight == cellHeight) &&
                isSameFont(font) &&
                (this.antialias == antialias) &&
                this.scale == scale;
    }
}
