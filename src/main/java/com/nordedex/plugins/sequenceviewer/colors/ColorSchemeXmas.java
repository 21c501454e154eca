/*
 * Animated, column-based scheme that gives each residue a shade of green and randomly lights
 * single cells as colored "twinkles". Twinkles are stored per sequence row and column, and
 * getCharBackground both reads and changes that store. It rarely starts a twinkle on a plain cell
 * and removes one once its time is up, so repeated calls for the same cell can return different
 * colors. Text is always black.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.awt.Color;
import java.util.HashMap;

public final class ColorSchemeXmas extends ColorScheme {
    /**
     * Background for any character missing from the residue map, including all lowercase letters.
     */
    private final static Color defaultColor = new Color(0, 100, 0);

    // coordinates:  sequence index, column
    private Table<Integer, Integer, Twinkle> twinkles;
    /**
     * Twenty-eight characters; the constructor gives them green levels 71 through 98 in this
     * order, so 'A' is 71 and '?' is 98.
     */
    char[] residues = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '*', '?'};
    private HashMap<Character, Color> residueColors;
    private Color[] twinkleColors;

    public ColorSchemeXmas(ColorScheme sourceScheme) {
        super("backgroundXmas", "Christmas Lights");
        this.residueColors = new HashMap<Character, Color>();
        this.twinkleColors = new Color[] {
                Color.RED,Color.RED,Color.RED,Color.RED,Color.MAGENTA,Color.CYAN,Color.YELLOW,Color.ORANGE};
        this.twinkles = HashBasedTable.create();
        int green = 70;
        for(char c: residues) {
            this.residueColors.put(c, new Color(0, ++green, 0));
        }

    }

    /**
     * @return always true
     */
    @Override
    public boolean isAnimated() {
        return true;
    }

    /**
     * @return always returns true
     */
    @Override
    public boolean isColumnBased() {
        return true;
    }

    /**
     * @param sequenceRow the row in the alignment
     * @param column the column in the alignment
     * @param c the character to check
     * @param selected whether the character is selected
     * @return the color to use for the text
     */
    @Override
    public java.awt.Color getCharColor(int sequenceRow, int column, char c, boolean selected) {
        return getTextColor(c);
    }

    @Override
    public Color getCharBackground(int sequenceRow, int column, char c, boolean selected) {
        Twinkle twinkle = twinkles.get(sequenceRow,column);
        if(twinkle != null) {
            // An expired twinkle is removed, and the cell returns to its residue color on this
            // same call.
            if(twinkle.isExpired() ) {
                twinkles.remove(sequenceRow,column);
                return getResidueColor(c);
            }
            return twinkle.getColor();
        }
        // About one call in 5000 for a cell with no twinkle starts one; this call still returns
        // the plain color, and the twinkle first shows on the next repaint.
        if(Math.random() < 0.0002) {
            // Truncating a value in [0,8) gives an index from 0 to 7, matching the eight colors.
            int twinkleIndex = (int) (Math.random() * 8);
            twinkles.put(sequenceRow,column, new Twinkle(twinkleColors[twinkleIndex]));
        }
        return getResidueColor(c);
    }

    @Override
    public Color getTextColor(char c) {
        return Color.BLACK;
    }

    @Override
    public Color getResidueColor(char c) {
        // Checking first means an unmapped character gets the default green rather than null.
        if(!residueColors.containsKey(c)) {
            return defaultColor;
        }
        return residueColors.get(c);
    }

    class Twinkle {
        private Color color;
        private long startTime;
        private long duration;

        public Twinkle(Color color) {
            this.color = color;
            // Lasts between 1000 and 2499 ms: a random draw of 400 is raised to 1000, while a draw
            // of 2200 is kept.
            this.duration = Math.max((int) (Math.random() * 2500), 1000);
            this.startTime = System.currentTimeMillis();

        }
        public Color getColor() {
            return color;
        }
        public boolean isExpired() {
            return System.currentTimeMillis() > startTime+duration;
        }
    }
}
