/*
 * Builds per-character ResidueGlyph objects and vertical offsets for one font, style and padding
 * setting, so that residue letters line up when painted. The constructor renders each residue in
 * the alphabet once to measure it. It builds histograms of glyph heights and ascents from the
 * non-lowercase residues, takes a typical height and ascent from them, and stores a top and bottom
 * offset per character. Later lookups index by char value, creating glyphs lazily and falling back
 * to '?' for characters outside the alphabet. matches lets callers reuse a cache when padding,
 * font, anti-aliasing and scale are unchanged.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.FontUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Caches residue glyph metrics.
 * Using this class is faster for painting a large number of glyphs.
 */
class ResidueGlyphCache {

    private final Font font;
    private final double baselineOffset;
    private final String residues;
    private final int style;
    private final double scale;
    private boolean bold;
    private int horizontalPadding, verticalPadding;

    private double fontHeight;

    private static final int CACHE_SIZE = 256;
    /**
     * cache of residue glyphs for all residues in the alphabet. Index is the char value.
     */
    private ResidueGlyph[] glyphs = new ResidueGlyph[CACHE_SIZE];
    private int[] glyphTops = new int[CACHE_SIZE]; // glyph top
    private int[] glyphBottoms = new int[CACHE_SIZE];   // glyph bottom
    private double lineMetricHeight;
    private final boolean antiAlias;

    /**
     * Holds the last font object found equal to font, so repeat checks with that object succeed by
     * reference without calling equals.
     */
    private Font cachedFont;

    public ResidueGlyphCache(Font font, boolean antiAlias, String residues, int style, boolean bold, int horizontalPadding, int verticalPadding, double scale) {
        this.scale = scale;
        this.font = font;
        this.antiAlias = antiAlias;
        this.residues = residues;
        this.style = style;
        this.bold = bold;
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
        this.fontHeight = FontUtilities.getFontHeight(font);

        long startTime = Logs.start();

        for (int i = 0; i < CACHE_SIZE; i++) {
            glyphs[i] = null;
        }

        lineMetricHeight = FontUtilities.getLineHeight(font);
        JComponent label = new JLabel();
        FontMetrics fontMetrics = label.getFontMetrics(font);

        // The line height kept from here on is the ascent plus descent from a JLabel's metrics.
        lineMetricHeight = fontMetrics.getDescent() + fontMetrics.getAscent();

        baselineOffset = computeBaseline(font, label);

        final int maxHeight = Integer.MAX_VALUE;
        int minimumAscent = maxHeight;

        int maxObservedHeight = 0;

        final int histogramResolution = 1000;
        // Indexed by pixel height and ascent, so both must stay below 1000.
        int[] heightHistogram = new int[histogramResolution];
        int[] ascentHistogram = new int[histogramResolution];

        int[] widthCache = new int[CACHE_SIZE];
        int[] heightCache = new int[CACHE_SIZE];
        ResidueGlyph[] residueGlyphs = new ResidueGlyph[CACHE_SIZE];
        int[] ascentCache = new int[CACHE_SIZE];

        // get useful data from all glyphs
        for (char residue : this.residues.toCharArray()) {
            ResidueGlyph g = new ResidueGlyph(font, residue, baselineOffset, lineMetricHeight, style, horizontalPadding);

            // Each residue is rendered once with themed colours at the cache's scale, only to
            // measure its image size.
            BufferedImage image = g.render(UI.ThemeInvertedColor.THEMED_BLACK, UI.ThemeInvertedColor.THEMED_WHITE, scale, true, false);
            int height = image.getHeight(null);
            int ascent = g.getAscent();
            residueGlyphs[residue] = g;
            ascentCache[residue] = ascent;
            widthCache[residue] = image.getWidth();
            heightCache[residue] = height;

            // record the min ascent value
            if (ascent < minimumAscent) {
                minimumAscent = ascent;
            }
            // only upper case residues count towards the histograms
            if (!Character.isLowerCase(residue)) {
                heightHistogram[height]++;
                ascentHistogram[ascent]++;
            }

            if (height > maxObservedHeight) {
                maxObservedHeight = height;
            }
        }

        // heightAtPeak ends as the largest height shared by at least three counted residues, or
        // the most common height if that is larger. For example, 12 letters of height 10, 3 of
        // height 11 and 1 of height 14 give 11. Ties for most common keep the smaller height.
        int hmax = 0;
        int heightAtPeak = 0;  // represents a prototypical height for a printable char in this font.
        for (int i = 0; i < histogramResolution; i++) {
            if (heightHistogram[i] > heightHistogram[hmax]) {
                hmax = i;
            }
            if (heightHistogram[i] >= 3) {
                heightAtPeak = Math.max(heightAtPeak, i);
            }
        }
        heightAtPeak = Math.max(heightAtPeak, hmax);

        int ascmax = 0;
        // If no ascent is shared by three residues, this stays at the maximum and the later min
        // makes it the most common ascent.
        int prototypicalAscent = maxHeight; // represents a prototypical ascent for a printable char in this font.
        for (int i = 0; i < histogramResolution; i++) {
            if (ascentHistogram[i] > ascentHistogram[ascmax]) {
                ascmax = i;
            }

            if (ascentHistogram[i] >= 3) { // smallest ascent shared by at least three residues
                prototypicalAscent = Math.min(prototypicalAscent, i);
            }
        }
        prototypicalAscent = Math.min(prototypicalAscent, ascmax);
        // determine  top and bottom offsets for painting glyphs
        for (char residue : this.residues.toCharArray()) {
            ResidueGlyph g = residueGlyphs[residue];

            int residueHeight = heightCache[residue];
            int heightDiff = residueHeight - heightAtPeak; // negative if the residue is shorter than a prototypical height

            int residueAscent = ascentCache[residue];
            int ascentDiff = prototypicalAscent - residueAscent; // increase ascent if less than a prototypical

            // A glyph that is shorter and sits lower than typical is raised by the smaller
            // shortfall. For example, heightAtPeak 11 with glyph height 8 (shortfall 3), and
            // typical ascent 10 with glyph ascent 6 (shortfall 4), give an ascent of 9.
            if (heightDiff < 0) { // this residue is shorter than a prototypical height
                if (ascentDiff > 0) { // this residues' ascent less than a prototypical ascent
                    int adjust = Math.min(-heightDiff, ascentDiff); // take the smallest adjustment

                    residueAscent += adjust;
                }
            }

            int top;

            // Continuing the example: 11 / 2 + (10 - 9) = 6 for the top, and the bottom is the
            // glyph descent minus 6.
            top = heightAtPeak / 2 + (prototypicalAscent - residueAscent);

            glyphTops[residue] = top;
            glyphBottoms[residue] = g.getDescent() - top;
        }

        Logs.duration(startTime, 100, "calculate residue height");
    }

    public int getGlyphTop(char c) {
        // Top and bottom are shifted in opposite directions by an amount that ResidueGlyph derives
        // from the font size.
        return glyphTops[c] - getSizeOffset();
    }

    public double getGlyphBottom(char c) {
        return glyphBottoms[c] + getSizeOffset();
    }

     private int getSizeOffset() {
        return ResidueGlyph.getSizeOffset(font.getSize());
    }

    public BufferedImage getGlyphImage(char c, Color foreground, Color background, double scale, boolean cacheResult) {
        return getGlyph(c).render(background, foreground, scale, false, cacheResult);
    }

    public int getGlyphWidth(char c, boolean cacheResult) {
        return getGlyph(c).getWidth(cacheResult);
    }

    private ResidueGlyph getGlyph(char c) {
        // Glyphs are created on first request and kept in the array. Characters outside the
        // alphabet share the '?' glyph, which is also created on demand.
        if (glyphs[c] == null) {
            if (residues.indexOf(c) < 0) {
                c = '?';
            }

            if (glyphs[c] == null) {
                glyphs[c] = new ResidueGlyph(font, c, baselineOffset, lineMetricHeight, style, horizontalPadding);
            }
        }
        return glyphs[c];
    }

    private boolean matchesFont(Font hisFont) {
        // Checks identity against the original font and the remembered equal font before falling
        // back to equals.
        if (hisFont == this.font) {
            return true;
        }

        if (hisFont == this.cachedFont) {
            return true;
        }

        if (hisFont.equals(this.font)) {
            this.cachedFont = hisFont;
            return true;
        }
        return false;
    }

    private double computeBaseline(Font hisFont, JComponent rc) {
        FontMetrics fontMetrics = rc.getFontMetrics(hisFont);
        // compute baseline
        int descent = fontMetrics.getDescent();
        int ascent = fontMetrics.getAscent();
        // Half of ascent minus descent, computed in integers before conversion. For example,
        // ascent 12 and descent 3 give 4.
        return (ascent - descent) / 2;
    }

    public boolean matches(int horizontalPadding, int verticalPadding, Font desiredFont, boolean antiAlias, double scale) {
        return
                this.horizontalPadding == horizontalPadding
                        && this.verticalPadding == verticalPadding
                        && matchesFont(desiredFont)
                        && this.antiAlias == antiAlias
                        && scale == this.scale;
    }
}
