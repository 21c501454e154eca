/*
 * Animates residue backgrounds over time. For each listed residue letter, the constructor builds a
 * 256-step ramp from defaultScheme's residue color blended toward white. On each call, pickFrame
 * chooses a frame from the current time, optionally shifted by row and column, so repeated
 * repaints cycle through the ramp. Three option flags are copied into fields when they change. '-'
 * and '.' get no background, and range colors come from the ramp built from black.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

/**
 * Color scheme whose residue backgrounds cycle over time.
 */
public final class ColorSchemeAnimated extends ColorScheme {
    /**
     * Indexed by character code; only the letters in residueChars get a ramp, so any other
     * character has a null entry and gets no color.
     */
    private Color[][] residueColors;
    private Color[] gapColors;

    char[] residueChars = new char[]{
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
            'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
            'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
            'Y', 'Z', '*', '?'
    };
    private Options options = null;
    private boolean movingSequences;
    private boolean movingResidues;
    private boolean differentFrequencyBases;



    public ColorSchemeAnimated(ColorScheme defaultScheme) {
        super("backgroundAnimated", "Animated :-)");
        residueColors = new Color[128][];
        for (char aChar : residueChars) {
            Color defaultRC = defaultScheme.getResidueColor(aChar);
            residueColors[aChar] = getCycleColors(defaultRC);
        }
        // Black sums to less than 100, so the gap ramp is built from light grey (180,180,180).
        gapColors = getCycleColors(Color.BLACK);

        options = new Options(getClass());
        final Options.BooleanOption movingSequences = options.addBooleanOption("movingSequences", "Moving Sequences", true);
        final Options.BooleanOption movingResidues = options.addBooleanOption("movingResidues", "Moving Residues", false);
        final Options.BooleanOption usingDifferentFrequencies = options.addBooleanOption("differentFrequencyBases", "Different Frequency Bases", false);
        this.movingSequences = movingSequences.getValue();
        this.movingResidues = movingResidues.getValue();
        // Keeps the three fields in step with the options whenever they change.
        options.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                ColorSchemeAnimated.this.movingSequences = movingSequences.getValue();
                ColorSchemeAnimated.this.movingResidues = movingResidues.getValue();
                ColorSchemeAnimated.this.differentFrequencyBases = usingDifferentFrequencies.getValue();
            }
        });
    }



    /**
     * Null, white, very dark (channel sum under 100) and grey with channels at or below 180 are
     * replaced by (180,180,180). For example, (120,120,120) is replaced, but (200,200,200) is
     * kept. Entry i is ColorBlender.blend(base, white, i), and each ramp is cached per base color
     * in a static map, with access guarded by the class lock.
     */
    private synchronized static Color[] getCycleColors(Color defaultRC) {
        if (defaultRC == null || defaultRC.equals(Color.WHITE) || defaultRC.getRed() + defaultRC.getGreen() + defaultRC.getBlue() < 100 ||
                ((defaultRC.getRed() == defaultRC.getGreen()) && (defaultRC.getGreen() == defaultRC.getBlue()) && (defaultRC.getBlue() <= 180))) {
            // Missing, white, very dark or grey base colors start from a light grey instead
            defaultRC = new Color(180, 180, 180);
        }
        Color[] ret = colorCache.get(defaultRC);
        if (ret == null) {
            ret = new Color[256];
            for (int i = 0; i < 256; i++) {
                ret[i] = ColorBlender.blend(defaultRC, Color.WHITE, i);
            }
            colorCache.put(defaultRC, ret);
        }
        return ret;
    }

    private static Map<Color, Color[]> colorCache = new HashMap<Color, Color[]>();

    @Override
    public Color getTextColor(char c) {
        return Color.BLACK;
    }

    @Override
    public Color getResidueColor(char c) {
        // Uses row and column 0, so residues are not offset by position here.
        return getAnimatedColor(c, 0, 0);
    }

    /**
     * Move everything down and repeat at about a second
     */
    private Color getAnimatedColor(char c, int row, int column) {
        if (c == '-' || c == '.')
            return null;
        Color[] colors = residueColors[c];
        return pickFrame(row, column, colors, c);
    }

    /**
     * Computes a time index from 0 to 511 and folds it into a ramp index from 0 to 255. By default
     * the index is millis % 1024 / 2, so one cycle lasts about 1024 ms. With different
     * frequencies, the product is taken mod 10240 before dividing by 20, so 'A' cycles every 1024
     * ms and 'T' about every 788 ms.
     */
    private Color pickFrame(int row, int column, Color[] colors, char c) {
        int index = 0;
        if (colors != null) {
            if (differentFrequencyBases) {
                int clockFactor = 10;
                if (c == 'A') clockFactor = 10;
                if (c == 'C') clockFactor = 11;
                if (c == 'G') clockFactor = 12;
                if (c == 'T' || c == 'U') clockFactor = 13;

                index = (int) ((clockFactor * System.currentTimeMillis() % 10240) / 20);
            } else {
                index = (int) ((System.currentTimeMillis() % 1024) / 2);
            }
            if (movingResidues) {
                // Shifts the index back by 5 per column, mod 512; for example, index 100 at column
                // 30 gives (100 + 512 - 150) % 512 = 462.
                index = (index + 512 - (5 * column) % 512) % 512;
            }
            if (movingSequences) {
                index = (index + 512 - (10 * row) % 512) % 512;
            }
            // Folds the index into a triangle wave: 462 becomes 49 and 300 becomes 211, so the
            // color moves toward one end of the ramp and back.
            if (index >= 256) {
                index = 511 - index;
            }
            return colors[index];

        }
        return null;
    }

    @Override
    public Color getDisplayColor(char c) {
        // Unlike the base class, there is no brightened text color fallback; the display color is
        // just the animated residue color.
        return getResidueColor(c);
    }



    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public boolean isColumnBased() {
        return true;
    }

    @Override
    public Color getCharColor(int row, int column, char aChar, boolean isProtein) {
        return getTextColor(aChar);
    }

    @Override
    public Color getCharBackground(int row, int column, char aChar, boolean isProtein) {
        return getAnimatedColor(aChar, row, column);
    }

    @Override
    public Color getCharFallback(int row, int column, char aChar, boolean isProtein) {
        return getAnimatedColor(aChar, row, column);
    }

    @Override
    public Color getRangeColor(int row, int start, int end, CharSequence chars, boolean isProtein) {
        // Ranges use the grey ramp, timed at the range's middle column, and 'A' selects a clock
        // factor of 10.
        return pickFrame(row, (start + end) / 2, gapColors, 'A');
    }

    @Override
    public Options getOptions() {
        return options;
    }
}
