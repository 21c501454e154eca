/*
 * Animates a sequence view by painting cells in shades of green by letter, and now and then
 * lighting a random cell in a burst colour for a short time. Lit cells are kept in a
 * row-and-column table. Each getBackgroundColorAt call either returns the cell's live light, drops
 * an expired one, or rolls for a new one. Text is always black.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.awt.Color;
import java.util.HashMap;

public final class ColorSchemeXmas extends ColorScheme {

    private static final Color defaultColor = new Color(0, 100, 0);

    class TimedLightColor {
        private Color color;
        private long startTime, lifetime;

        public TimedLightColor(Color color) {
            this.color = color;
            // A random value from 0 to 2499 ms is raised to at least 1000, so lights last 1 to 2.5
            // seconds.
            this.lifetime = Math.max((int) (Math.random() * 2500), 1000);
            this.startTime = System.currentTimeMillis();
        }

        public Color getColor() {
            return color;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() > startTime + lifetime;
        }
    }

    private Table<Integer, Integer, TimedLightColor> lightsByPosition;

    char[] letters = new char[] {'A','B','C','D','E','F','G','H','I','J',
    'K','L','M','N','O','P','Q','R','S','T',
    'U','V','W','X','Y','Z','*','?'};

    private HashMap<Character,Color> charColors = new HashMap<>();
    private Color[] burstColors = new Color[] {Color.RED, Color.RED, Color.RED, Color.RED, Color.MAGENTA, Color.CYAN, Color.YELLOW, Color.ORANGE};

    public ColorSchemeXmas(ColorScheme scheme) {
        super("backgroundXmas", "Christmas Lights");
        lightsByPosition = HashBasedTable.create();
        // Each letter gets a slightly brighter green in array order: 'A' is (0, 71, 0), 'Z' is (0,
        // 96, 0) and '?' is (0, 98, 0).
        int c = 70;
        for(char letter : letters) {
            charColors.put(letter, new Color(0, ++c, 0));
        }
    }

    @Override
    public boolean isAnimated() {
        return true;
    }

    @Override
    public boolean hasPositionColors() {return true;}

    @Override
    public Color getForegroundColorAt(int row, int column, char base, boolean droppedSequence) {
        return getForegroundColor(base);
    }

    @Override
    public Color getBackgroundColorAt(int row, int column, char base, boolean droppedSequence) {

        TimedLightColor cached = lightsByPosition.get(row, column);
        if(cached != null) {
            // An expired light is removed and the plain colour is returned on the same call.
            if(cached.isExpired()) {
                lightsByPosition.remove(row, column);
                return getBackgroundColor(base);
            }
            return cached.getColor();
        }

        // occasionally light up a random position for a short time
        if(Math.random() < 0.0002) {
            // Red fills half the burst entries, so it is picked with a chance of 4 in 8. The new
            // light shows from the next call for this cell.
            int randomIndex = (int)(Math.random() * burstColors.length);
            lightsByPosition.put(row, column, new TimedLightColor(burstColors[randomIndex]));
        }
        return getBackgroundColor(base);
    }

    @Override
    public Color getForegroundColor(char base) {
        return Color.BLACK;
    }

    @Override
    public Color getBackgroundColor(char base) {
        // Lowercase letters and other unlisted characters fall back to dark green.
        if(!charColors.containsKey(base)) return defaultColor;
        return charColors.get(base);
    }
}
