/*
 * Colors paired reads by an int index rather than by character: each index lookup is passed to the
 * controller's overlay renderer, which maps the value to a color, while both char lookups return
 * null. The renderer's options are read once in the constructor and supply both getOptions and the
 * override palette. The override background array holds five distance colors, from most under to
 * most over the expected distance, then null; the foreground array holds five blacks.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasPairedReadRendererOptions;

import java.awt.Color;

public class ColorSchemePairedReads extends ColorScheme {
    private final SequenceViewerController manager;
    final private SequenceCanvasPairedReadRendererOptions options;

    public ColorSchemePairedReads(SequenceViewerController manager) {
        super("pairedDistance", "Paired Distance");
        setProOnly(true);
        this.manager = manager;
        // Fetched once here, so later calls use this same options instance and do not read the
        // renderer again.
        options = manager.overlayRenderer.getOptions();
    }

    @Override
    public boolean isIndexColorScheme() {
        return true;
    }

    @Override
    public Color lookupForegroundColor(int base, int rnb, char chBase, boolean highlighted) {
        // Text is gray on highlighted cells and black otherwise; rnb and chBase are ignored.
        return highlighted ? Color.GRAY : Color.BLACK;
    }

    @Override
    public Color lookupZoomedOutColor(int base, int rnb, char chBase, boolean highlighted) {
        return manager.overlayRenderer.getColor(base, highlighted);
    }

    @Override
    public Color lookupBackgroundColor(int base, int rnb, char chBase, boolean highlighted) {
        return manager.overlayRenderer.getColor(base, highlighted);
    }

    @Override
    public Color lookupZoomedOutColor(int base, int rnb, int runStart, CharSequence sequence, boolean highlighted) {
        return manager.overlayRenderer.getColor(base, highlighted);
    }

    @Override
    public Color lookupExtremelyZoomedOutColor(int hint, boolean fromThumbView) {
        // The fromThumbView flag is passed where the other lookups pass highlighted.
        return manager.overlayRenderer.getColor(hint, fromThumbView);
    }

    @Override
    public Color[] getOverrideBackgroundRenderingColor() {
        // Each call builds a new array: slots 0 and 4 use strength 255, slots 1 and 3 use strength
        // 127, and slot 5 is null.
        return new Color[]{
                options.getUnderExpectedDistanceColor(255, false),
                options.getUnderExpectedDistanceColor(127, false),
                options.getExpectedDistanceColor(false),
                options.getOverExpectedDistanceColor(127, false),
                options.getOverExpectedDistanceColor(255, false),
                null
        };
    }

    @Override
    public Color[] getOverrideForegroundRenderingColor() {
        return new Color[]{Color.black, Color.black, Color.black, Color.black, Color.black};
    }

    @Override
    public Color lookupForegroundColor(char c) {
        return null;
    }

    @Override
    public Color lookupBackgroundColor(char c) {
        return null;
    }

    @Override
    public Options getOptions() {
        return options;
    }
}
