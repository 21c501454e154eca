/*
 * Takes every color for paired reads from the manager's paired-read renderer. Fill, background,
 * range and track color all come from getPairColor for the track, ignoring the character and
 * position. The legend samples the renderer's close, expected and distant colors, and this
 * scheme's options are the renderer's options object.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceCanvasPairedReadRendererOptions;

import java.awt.Color;

public class ColorSchemePairedReads extends ColorScheme {
    private final SequenceViewerManager manager;
    private final SequenceCanvasPairedReadRendererOptions renderOptions;

    public ColorSchemePairedReads(SequenceViewerManager manager) {
        super("pairedDistance", "Paired Distance" );
        this.manager = manager;
        // Fetched once, so pairedReadRenderer must already exist when this scheme is constructed;
        // the same object is later handed out by getColorSchemeOptions.
        renderOptions = manager.pairedReadRenderer.getRendererOptions();
    }

    @Override
    public boolean isPositionDependent() {
        return true;
    }

    @Override
    public Color getForegroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        // Text is black, or gray when selected, at every position.
        return selected ? Color.GRAY : Color.black;
    }

    @Override
    public Color getFillColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        return manager.pairedReadRenderer.getPairColor(trackIndex, selected);
    }

    @Override
    public Color getBackgroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        return manager.pairedReadRenderer.getPairColor(trackIndex, selected);
    }

    @Override
    public Color getRangeColor(int trackIndex, int frameIndex, int charIndex, CharSequence cs, boolean selected) {
        return manager.pairedReadRenderer.getPairColor(trackIndex, selected);        
    }

    /**
     * frameIndex is passed to getPairColor as the track.
     */
    @Override
    public Color getTrackColor(int frameIndex, boolean selected) {
        return manager.pairedReadRenderer.getPairColor(frameIndex, selected);
    }

    @Override
    public Color[] getLegendBackgroundColors() {
        // Legend order runs close at 255 and 127, then expected, then distant at 127 and 255, then
        // null.
        return new Color[] {renderOptions.getCloseColor(255, false), renderOptions.getCloseColor(127, false), renderOptions.getExpectedColor(false), renderOptions.getDistantColor(127, false), renderOptions.getDistantColor(255, false), null }; 
    }

    @Override
    public Color[] getLegendForegroundColors() {
        Color black = Color.black;
         return new Color[] {black, black, black, black, black};
    }

    @Override
    public Color getCharForegroundColor(char aChar) {
        return null;
    }

    @Override
    public Color getCharBackgroundColor(char aChar) {
        return null;
    }

    @Override
    public Options getColorSchemeOptions() {
        return renderOptions;
    }
}
