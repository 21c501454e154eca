package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Color;

/**
 * Color schemes map symbol names (e.g.: nucleotides) to which colors will be used to paint their background or text.
 */
public abstract class ColorScheme extends Options.OptionValue {

    protected ColorScheme(String name, String label) {
        super(name, label);
    }

    /**
     * The enabled flag is reserved for the renderer's Pro-only check, so any call throws, even
     * setEnabled(true).
     */
    @Override
    public void setEnabled(boolean enabled) {
        throw new UnsupportedOperationException("Cannot disable color schemes because the enable state is used for determining Pro only disabledness in renderer");
    }

    public abstract Color lookupForegroundColor(char residue);

    public abstract Color lookupBackgroundColor(char residue);

    /**
     * Falls back from the background color to a brightened foreground color. It returns null only
     * when both are null.
     */
    public Color lookupZoomedOutColor(char residue) {
        Color background = lookupBackgroundColor(residue);
        if(background != null) {
            return background;
        }
        Color foreground = lookupForegroundColor(residue);
        if(foreground != null) {
            foreground = foreground.brighter();
        }
        return foreground;
    }

    public boolean isIndexColorScheme() {
        return false;
    }

    /**
     * By default, schemes that color by position are kept out of graph coloring.
     */
    public boolean useForGraphColors() {
        return !isIndexColorScheme();
    }

    /**
     * The default index-based lookups ignore position and the nucleotide flag and delegate to the
     * per-residue lookups. Position-dependent schemes override them.
     */
    public Color lookupForegroundColor(int sequenceIndex, int residueNumber, char residue, boolean isNucleotide) {
        return lookupForegroundColor(residue);
    }

    public Color lookupBackgroundColor(int sequenceIndex, int residueNumber, char residue, boolean isNucleotide) {
        return lookupBackgroundColor(residue);
    }

    public Color lookupZoomedOutColor(int sequenceIndex, int residueNumber, char residue, boolean isNucleotide) {
        return lookupZoomedOutColor(residue);
    }

    /**
     * Null means this scheme gives no color for a zoomed-out range.
     */
    public Color lookupZoomedOutColor(int sequenceIndex, int startLocation, int endLocation, CharSequence originalSequence, boolean isNucleotide) {
        return null;
    }

    /**
     * An empty array means no override colors. Subclasses return arrays aligned by index with
     * getOverrideForegroundRenderingColor.
     */
    public Color[] getOverrideBackgroundRenderingColor() {
        return new Color[0];
    }

    public Color[] getOverrideForegroundRenderingColor() {
        return new Color[0];
    }

    public Options getOptions() {
        return null;
    }

    public String getHelp() {
        return null;
    }

    public void refreshOptions() {}

    public Runnable getRunnableOptions() {
        return null;
    }

    public boolean canHighlightResidues() {
        return true;
    }

    /**
     * Returns true if the color scheme requires annotations and the residue positions to which they should be drawn.
     * A color scheme that requires annotations to be paired with a residue location for every residue instead of by
     * interval will be called to render the background as each residue is painted rather than as each annotation is painted.
     */
    public boolean requiresAnnotationsByResiduePosition() {
        // When true, the renderer paints the background as each residue is painted rather than
        // once per annotation interval.
        return false;
    }

    public Color lookupExtremelyZoomedOutColor(int alignmentColumn, boolean useOriginalSequence) {
        return null;
    }

    /**
     * @return True if this color scheme is some kind of animated mode with colors that constantly change, and so should
     * only be rendered when actually on screen.
     */
    public boolean isAnimatedScheme() {
        return false;
    }

    /**
     * These shared colors are instance fields reachable from subclasses in this package. Each
     * foreground is the darker() variant of its base hue.
     */
    Color greenForeground = Color.GREEN.darker();
    Color redForeground = Color.RED.darker();
    Color blueForeground = Color.BLUE.darker();
    Color yellowForeground = new Color(251,231,2).darker();
    Color blackForeground =  Color.BLACK;

    Color greenBackground = Color.GREEN;
    Color redBackground = new Color(255,120,120);
    Color blueBackground = new Color(120,120,255);
    Color yellowBackground = new Color(251,231,2);
    Color blackBackground =  new Color(150,150,150);

    Color olive = new Color(107, 142, 35);
    Color brown = new Color(139, 69, 19);
    Color purple = new Color(160, 32, 240);
    Color cadetBlue = new Color(95, 158, 160);
    Color seaGreen = new Color(46, 139, 87);
    Color maroon = new Color(176, 48, 96);
    Color violetRed = new Color(199, 21, 133);
    Color salmon = new Color(250, 128, 114);
    Color sandyBrown = new Color(244, 164, 96);
    Color steelBlue = new Color(70, 130, 180);
    Color darkGolden = new Color(184, 134, 11);
    Color darkGreen = new Color(0,100,0);
    Color greenYellow = new Color(173, 255, 47);
    Color khaki = new Color(240, 230, 140);
    Color skyBlue = new Color(135,206,250);
}
