package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;

/**
 * Superclass for implementations of the color scheme used to color the sequences in the sequence viewer.
 * <p/>
 * Note: the standard way to render per sequence schemes is to use isColumnBased() to return false and implement the
 * getCharColor, getCharFallback and getRangeColor methods without reference to columns.
 */
public abstract class ColorScheme extends Options.OptionValue {
    protected ColorScheme(String id, String label) {
        super(id, label);
    }

    /**
     * Always throws, because the enabled state of a scheme is read elsewhere to decide
     * restricted-mode disabling.
     */
    @Override
    public void setEnabled(boolean enabled) {
        throw new UnsupportedOperationException("Cannot disable color schemes because the enable state is used for " +
                "determining restricted mode disabledness in renderer");
    }

    public boolean isColumnBased() {
        return false;
    }

    /**
     * Per-sequence and column-based are treated as exact opposites; override isColumnBased, not
     * this.
     */
    public boolean isPerSequence() {
        return !isColumnBased();
    }

    /**
     * The default position-aware lookups ignore row, column and protein flag and delegate to the
     * per-character methods.
     */
    public Color getCharColor(int row, int col, char c, boolean isProtein) {
        return getTextColor(c);
    }

    public Color getCharBackground(int row, int col, char c, boolean isProtein) {
        return getResidueColor(c);
    }

    public Color getCharFallback(int row, int col, char c, boolean isProtein) {
        return getDisplayColor(c);
    }

    /**
     * Null means the scheme gives no single color for a range, so characters are colored
     * individually.
     */
    public Color getRangeColor(int row, int start, int end, CharSequence chars, boolean isProtein) {
        return null;
    }

    /**
     * For displaying swatches in the legend. Elements in the array can be null if they should use the default color
     * for the component.
     */
    public Color[] getLegendColors() {
        // Empty arrays mean no legend swatches are shown.
        return new Color[0];
    }

    /**
     * Default colors for the legend swatches.
     */
    public Color[] getDefaultLegendColors() {
        return new Color[0];
    }


    public abstract Color getTextColor(char c);

    /**
     * @param c the character in question
     * @return the background color for the given residue, or null if this scheme does not color it.
     */
    public abstract Color getResidueColor(char c);

    /**
     * @param c the character in question
     * @return the residue color, or else a brightened text color, or null if neither is provided.
     */
    public Color getDisplayColor(char c) {
        // Use the residue color if there is one, otherwise fall back to a brighter text color.
        Color c1 = getResidueColor(c);
        if (c1 != null)
            return c1;

        c1 = getTextColor(c);
        // A text-only scheme still gets a visible background by brightening its text color.
        return c1 == null ? null : c1.brighter();
    }





    Color darkerGreen = Color.GREEN.darker();
    Color darkerRed = Color.RED.darker();
    Color darkerBlue = Color.BLUE.darker();
    Color darkerYellow = new Color(251, 231, 2).darker();
    Color black = Color.BLACK;

    Color green = Color.GREEN;

    Color lightRed = new Color(255, 120, 120);
    Color lightBlue = new Color(120, 120, 255);

    Color yellow = new Color(251, 231, 2);
    Color gray = new Color(150, 150, 150);

    Color oliveDrab = new Color(107, 142, 35);
    Color saddleBrown = new Color(139, 69, 19);
    Color purple = new Color(160, 32, 240);
    Color cadetBlue = new Color(95, 158, 160);
    Color seaGreen = new Color(46, 139, 87);
    Color maroon = new Color(176, 48, 96);
    Color mediumVioletRed = new Color(199, 21, 133);

    Color salmon = new Color(250, 128, 114);
    Color sandyBrown = new Color(244, 164, 96);
    Color steelBlue = new Color(70, 130, 180);
    Color darkGoldenrod = new Color(184, 134, 11);
    Color forestGreen = new Color(0, 100, 0);
    Color greenYellow = new Color(173, 255, 47);
    Color khaki = new Color(240, 230, 140);
    Color lightSkyBlue = new Color(135, 206, 250);

    public Options getOptions() {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    public void reset() {
    }

    /**
     * @return the action to run after the scheme is selected, or null if there is none
     */
    public Runnable getUpdateAction() {
        return null;
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean usesAnnotations() {
        return false;
    }

    /**
     * Returns the color for the whole row, or null if the color scheme does not color rows.
     *
     * @param row       the row
     * @param isProtein true if the display should use the protein (amino acid) color scheme
     */
    public Color getColorForRow(int row, boolean isProtein) {
        return null;
    }

    public boolean isAnimated() {
        return false;
    }

    public boolean requiresSequenceData() {
        return false;
    }
}
