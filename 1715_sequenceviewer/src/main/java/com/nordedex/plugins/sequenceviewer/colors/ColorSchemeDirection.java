/*
 * Colors tracks by strand. The track at index -1 and the reference track take every color from the
 * manager's current scheme. Every other track gets the forward or reverse strand color from the
 * options, chosen through trackStrands. The options are created once in the constructor and handed
 * out as this scheme's options, so edits made there change the colors read here.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;

public class ColorSchemeDirection extends ColorScheme {
    private final SequenceViewerManager manager;
    private ColorSchemeDirectionOptions options;

    public ColorSchemeDirection(SequenceViewerManager manager) {
        super("direction", "By Direction");
        this.manager = manager;
        options = new ColorSchemeDirectionOptions();
    }

    @Override
    public boolean isPositionDependent() {
        return true;
    }

    @Override
    public Color getForegroundColor(int frameIndex, int charIndex, char aChar, boolean selected) {
        if(isMatchingFrame(frameIndex)) {
            return getDefaultScheme().getForegroundColor(frameIndex, charIndex, aChar, selected);
        }
        return selected ? Color.WHITE : Color.WHITE;
    }

    private Color getReverseColor(boolean selected) {
        return options.getReverseStrandColor(selected);
    }

    private Color getForwardColor(boolean selected) {
        return options.getForwardStrandColor(selected);
    }

    // -1 or the reference track are colored by the default scheme
    private boolean isMatchingFrame(int frameIndex) {
        return frameIndex == -1 || frameIndex == manager.referenceTrack.getTrackIndex();
    }

    /**
     * Looked up on every call, so the delegate follows whatever scheme the manager currently has.
     */
    private ColorScheme getDefaultScheme() {
        return manager.colorSchemes.getCurrentScheme();
    }

    /**
     * rold is passed through unchanged as the selected flag for the options' strand colors.
     */
    private Color getStrandColor(int frameIndex, boolean rold) {
        return manager.trackStrands.isReverseStrand(frameIndex) ? getReverseColor(rold) : getForwardColor(rold);
    }

    @Override
    public Color getFillColor(int frameIndex, int charIndex, char aChar, boolean selected) {
        if(isMatchingFrame(frameIndex)) {
            return getDefaultScheme().getFillColor(frameIndex, charIndex, aChar, selected);
        }
        return getStrandColor(frameIndex, selected);
    }

    @Override
    public Color getBackgroundColor(int frameIndex, int charIndex, char aChar, boolean selected) {
        if(isMatchingFrame(frameIndex)) {
            return getDefaultScheme().getBackgroundColor(frameIndex, charIndex, aChar, selected);
        }
        return getStrandColor(frameIndex, selected);
    }

    /**
     * The first argument is the one matched against the reference track; the second, named
     * trackIndex, is only passed on to the current scheme.
     */
    @Override
    public Color getRangeColor(int frameIndex, int trackIndex, int position, CharSequence cs, boolean selected) {
        if(isMatchingFrame(frameIndex)) {
            return getDefaultScheme().getRangeColor(frameIndex, trackIndex, position, cs, selected);
        }
        return getStrandColor(frameIndex, selected);
    }

    @Override
    public Color getTrackColor(int frameIndex, boolean selected) {
        if(isMatchingFrame(frameIndex)) {
            return getDefaultScheme().getTrackColor(frameIndex, selected);
        }
        return getStrandColor(frameIndex, selected);
    }

    /**
     * The legend uses the unselected colors: three forward swatches, two reverse ones, then null.
     */
    @Override
    public Color[] getLegendBackgroundColors() {
        Color forward = getForwardColor(false);
        Color reverse = getReverseColor(false);
        return new Color[] {forward, forward, forward, reverse, reverse, null};
    }

    @Override
    public Color[] getLegendForegroundColors() {
        Color white = Color.WHITE;
        return new Color[] {white, white, white, white, white};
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
        return options;
    }
}
