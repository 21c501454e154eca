/*
 * Position-based scheme that colors paired reads through the manager's pairedReadColors helper,
 * which returns a color for a position and a zoom flag. Letters are black, or gray in solid-color
 * mode. Background, zoomed-out and range foreground colors all come from that helper. The legend
 * and the options panel use the renderer options captured when the scheme is built.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasPairedReadRendererOptions;

import java.awt.Color;

public class ColorSchemePairedReads extends ColorScheme {
    private final SequenceViewerContext manager;
    private final SequenceCanvasPairedReadRendererOptions rendererOptions;

    public ColorSchemePairedReads(SequenceViewerContext manager) {
        super("pairedDistance", "Paired Distance");
        this.manager = manager;
        // Captured once, so getOptions and the legend use this instance rather than a fresh
        // lookup.
        rendererOptions = manager.pairedReadColors.getOptions();
    }

    @Override
    public boolean isPositionBased() {
        return true;
    }

    @Override
    public Color getForegroundColor(int documentPosition, int sequenceOffset, char c, boolean solidColorsOnly) {
        return solidColorsOnly ? Color.GRAY : Color.BLACK;
    }

    @Override
    public Color getZoomedOutColor(int position, int sequenceSpecificPosition, char c, boolean zoomedOut) {
        return manager.pairedReadColors.getColor(position, zoomedOut);
    }

    @Override
    public Color getBackgroundColor(int position, int sequenceSpecificPosition, char c, boolean zoomedOut) {
        return manager.pairedReadColors.getColor(position, zoomedOut);
    }

    @Override
    public Color getForegroundColor(int documentPosition, int rangeStart, int rangeEnd, CharSequence characters, boolean zoomedOut) {
        return manager.pairedReadColors.getColor(documentPosition, zoomedOut);
    }

    /**
     * Passes the value straight to getColor in place of a position.
     */
    @Override
    public Color getForegroundForValue(int value, boolean zoomedOut) {
        return manager.pairedReadColors.getColor(value, zoomedOut);
    }

    @Override
    public Color[] getLegendColors() {
        // Five legend steps run from below the expected distance, through the expected distance,
        // to above it, using the arguments 255 and 127, followed by a null entry.
        return new Color[] {
                rendererOptions.getColorBelowExpected(255, false),
                rendererOptions.getColorBelowExpected(127, false),
                rendererOptions.getColorAtExpected(false),
                rendererOptions.getColorAboveExpected(127, false),
                rendererOptions.getColorAboveExpected(255, false),
                null
        };
    }

    @Override
    public Color[] getBlackLegendColors() {
        return new Color[] { Color.black, Color.black, Color.black, Color.black, Color.black };
    }

    @Override
    public Color getForegroundColor(char c) {
        // There are no per-character colors; the scheme works only through its position-based
        // getters.
        return null;
    }

    @Override
    public Color getBackgroundColor(char c) {
        return null;
    }

    @Override
    public Options getOptions() {
        return rendererOptions;
    }
}
