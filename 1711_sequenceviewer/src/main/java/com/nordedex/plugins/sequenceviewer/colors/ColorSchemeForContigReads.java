/*
 * Base for schemes that color reads by a per-position value, which a subclass supplies through
 * getColorForValue. Each position-based getter first checks that the document position is
 * non-negative and not in the manager's excluded set; those positions get the subclass color.
 * Other positions get null when only solid or zoomed-out colors are wanted, or in the
 * per-character getters for '.'. Anything else goes to a fallback nucleotide background scheme.
 * The character-only getters and getOptions return null.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;

public abstract class ColorSchemeForContigReads extends ColorScheme {

    /**
     * Package-visible so that subclasses can read the read-mapping data through it.
     */
    final SequenceViewerManager manager;
    private final ColorScheme fallbackScheme;

    public ColorSchemeForContigReads(SequenceViewerManager manager, String name, String label) {
        super(name, label);
        this.manager = manager;
        // Created once per instance and used only for positions that fail isValidPosition.
        this.fallbackScheme = new ColorSchemeDNABackgroundScheme1();
    }

    @Override
    public boolean isPositionBased() {
        return true;
    }

    @Override
    public Color getForegroundColor(int documentPosition, int sequenceOffset, char c, boolean solidColorsOnly) {
        if(isValidPosition(documentPosition)) {
            // On valued positions the letters are plain black, or gray in solid-color mode.
            return solidColorsOnly ? Color.GRAY : Color.BLACK;
        }
        else if(solidColorsOnly || c == '.') {
            return null;
        }
        return fallbackScheme.getForegroundColor(documentPosition, c, c, solidColorsOnly);
    }

    @Override
    public Color getZoomedOutColor(int documentPosition, int sequenceOffset, char c, boolean solidColorsOnly) {
        if(isValidPosition(documentPosition)) {
            return getColorForValue(documentPosition, solidColorsOnly);
        }
        else if(solidColorsOnly || c == '.') {
            return null;
        }
        return fallbackScheme.getZoomedOutColor(documentPosition, c, c, solidColorsOnly);
    }

    @Override
    public Color getBackgroundColor(int documentPosition, int sequenceOffset, char c, boolean solidColorsOnly) {
        if(isValidPosition(documentPosition)) {
            return getColorForValue(documentPosition, solidColorsOnly);
        }
        else if(solidColorsOnly || c == '.') {
            return null;
        }
        return fallbackScheme.getBackgroundColor(documentPosition, c, c, solidColorsOnly);
    }

    @Override
    public Color getForegroundColor(int documentPosition, int rangeStart, int rangeEnd, CharSequence characters, boolean zoomedOut) {
        if(isValidPosition(documentPosition)) {
            // For range queries the foreground itself carries the value color.
            return getColorForValue(documentPosition, zoomedOut);
        }
        else if(zoomedOut) {
            return null;
        }
        return fallbackScheme.getForegroundColor(documentPosition, rangeStart, rangeEnd, characters, zoomedOut);
    }

    @Override
    public Color getForegroundForValue(int position, boolean zoomedOut) {
        if(isValidPosition(position)) {
            return getColorForValue(position, zoomedOut);
        }
        else if(zoomedOut) {
            return null;
        }
        return fallbackScheme.getForegroundForValue(position, zoomedOut);
    }

    // Positions the manager excludes fall back to the plain nucleotide colors.
    private boolean isValidPosition(int documentPosition) {
        return documentPosition >= 0 && !manager.excludedPositions.contains(documentPosition);
    }

    /**
     * Subclasses return the color for a valid position and use zoomedOut to pick the faded
     * variant.
     */
    abstract Color getColorForValue(int position, boolean zoomedOut);

    /**
     * Blends the color with white at weight 90 through ColorBlender; subclasses use it to build
     * their zoomed-out palettes.
     */
    static Color fade(Color color) {
        return ColorBlender.blend(Color.WHITE, color, 90);
    }

    @Override
    public Color[] getBlackLegendColors() {
        // Five black entries, one per legend slot.
        return new Color[] { Color.black, Color.black, Color.black, Color.black, Color.black };
    }

    @Override
    public Color getForegroundColor(char c) {
        return null;
    }

    @Override
    public Color getBackgroundColor(char c) {
        return null;
    }

    @Override
    public Options getOptions() {
        return null;
    }


}
