/*
 * Base for schemes that tint each read row by a per-row value that a subclass supplies through
 * getMappedColor. The reference row and negative row indices fall through to the nucleotide
 * background scheme instead. Every color query makes the same isMapped test first, so subclasses
 * only decide the colors of read rows.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;

public abstract class ColorSchemeForContigReads extends ColorScheme {
    final SequenceViewerManager manager;
    private final ColorScheme backgroundScheme;

    public ColorSchemeForContigReads(SequenceViewerManager manager, String id, String name) {
        super(id, name);
        this.manager = manager;
        // Delegate for rows that are not reads.
        this.backgroundScheme = new ColorSchemeDNABackgroundScheme1();
    }

    public boolean isColumnBased() {
        return true;
    }

    public Color getTextColor(char c) {
        return null;
    }

    public Color getResidueColor(char c) {
        return null;
    }

    public Color getCharColor(int row, int column, char c, boolean mapped) {
        if (!isMapped(row)) {
            return backgroundScheme.getCharColor(row, c, c, mapped);
        } else {
            // Read rows draw text gray when the flag is set and black otherwise.
            return mapped ? Color.GRAY : Color.BLACK;
        }
    }

    public Color getCharFallback(int row, int column, char c, boolean mapped) {
        if (!isMapped(row)) {
            // Rows that are not reads get no fallback color when the flag is set or the character
            // is '.'.
            return mapped || c == '.' ? null : backgroundScheme.getCharFallback(row, c, c, mapped);
        } else {
            return getMappedColor(row, mapped);
        }
    }

    public Color getCharBackground(int row, int column, char c, boolean mapped) {
        if (!isMapped(row)) {
            return backgroundScheme.getCharBackground(row, c, c, mapped);
        } else {
            return getMappedColor(row, mapped);
        }
    }

    public Color getRangeColor(int row, int start, int end, CharSequence chars, boolean mapped) {
        if (!isMapped(row)) {
            return backgroundScheme.getRangeColor(row, start, end, chars, mapped);
        } else {
            return getMappedColor(row, mapped);
        }
    }

    public Color getColorForRow(int row, boolean mapped) {
        if (!isMapped(row)) {
            return backgroundScheme.getColorForRow(row, mapped);
        } else {
            return getMappedColor(row, mapped);
        }
    }

    /**
     * A row counts as a read only when its index is non-negative and the reference sequence does
     * not claim it.
     */
    private boolean isMapped(int row) {
        return row >= 0 && !manager.referenceSequence.isReferenceRow(row);
    }

    /**
     * Colors a read row; both subclasses here use the flag to pick a lightened variant.
     */
    abstract Color getMappedColor(int row, boolean mapped);

    @Override
    public Options getOptions() {
        return null;
    }

    /**
     * Blends the color with white through ColorBlender at weight 90, giving the pale variant that
     * the subclasses use when the flag is set.
     */
    static Color lighten(Color color) {
        return ColorBlender.blend(Color.WHITE, color, 90);
    }


    @Override
    public Color[] getDefaultLegendColors() {
        // Five black placeholder entries.
        return new Color[] {Color.black,Color.black,Color.black,Color.black,Color.black};
    }
}
