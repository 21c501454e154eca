/*
 * Colors the reference row, and row index -1, with the manager's current colour scheme. Every
 * other row gets a single forward or reverse colour, chosen by whether manager.names marks that
 * row as reversed. The two colours come from a ColorSchemeDirectionOptions owned here and exposed
 * through getOptions, so edits there change painting. The inProgress flag is passed on as the
 * "rough" argument, picking the alternate variant during in-progress passes. Per-letter text and
 * residue colours are null because all colouring here depends on the row.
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
    public boolean isColumnBased() {
        return true;
    }

    @Override
    public Color getCharColor(int seqIndex, int position, char residue, boolean inProgress) {
        // Non-reference rows always get white text; only the reference row follows the current
        // scheme.
        if(isCurrent(seqIndex)) {
            return getCurrentScheme().getCharColor(seqIndex, position, residue, inProgress);
        } else {
            return inProgress ? Color.WHITE : Color.WHITE;
        }
    }

    private Color getReverseColor(boolean rough) {
        return options.getReverseColor(rough);
    }

    private Color getForwardColor(boolean rough) {
        return options.getForwardColor(rough);
    }

    private boolean isCurrent(int seqIndex) {
        // The reference index is read on each call, so a change of reference sequence takes effect
        // without rebuilding this scheme.
        return seqIndex == -1 || seqIndex == manager.referenceSequence.getIndex();
    }

    private ColorScheme getCurrentScheme() {
        return manager.colors.getCurrent();
    }

    private Color getDirectionColor(int seqIndex, boolean inProgress) {
        // inProgress doubles as the rough flag: true picks the blended variant from the options.
        return manager.names.isReverse(seqIndex) ? getReverseColor(inProgress) : getForwardColor(inProgress);
    }

    @Override
    public Color getCharFallback(int seqIndex, int position, char residue, boolean inProgress) {
        if(isCurrent(seqIndex)) {
            return getCurrentScheme().getCharFallback(seqIndex, position, residue, inProgress);
        } else {
            return getDirectionColor(seqIndex, inProgress);
        }
    }

    @Override
    public Color getCharBackground(int seqIndex, int position, char residue, boolean inProgress) {
        if(isCurrent(seqIndex)) {
            return getCurrentScheme().getCharBackground(seqIndex, position, residue, inProgress);
        } else {
            return getDirectionColor(seqIndex, inProgress);
        }
    }

    public Color getRangeColor(int seqIndex, int start, int end, CharSequence residues, boolean inProgress) {
        if(isCurrent(seqIndex)) {
            return getCurrentScheme().getRangeColor(seqIndex, start, end, residues, inProgress);
        } else {
            return getDirectionColor(seqIndex, inProgress);
        }
    }

    /**
     * Gives a whole row one colour by the same rule as the per-character methods: delegate for the
     * reference row, direction colour otherwise.
     */
    public Color getColorForRow(int seqIndex, boolean inProgress) {
        if(isCurrent(seqIndex)) {
            return getCurrentScheme().getColorForRow(seqIndex, inProgress);
        } else {
            return getDirectionColor(seqIndex, inProgress);
        }
    }

    @Override
    public Color[] getLegendColors() {
        return new Color[]{getForwardColor(false), getForwardColor(false), getForwardColor(false), getReverseColor(false), getReverseColor(false), null};
    }

    @Override
    public Color[] getDefaultLegendColors() {
        return new Color[]{Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};
    }

    @Override
    public Color getTextColor(char residue) {
        return null;
    }

    @Override
    public Color getResidueColor(char residue) {
        return null;
    }

    @Override
    public Options getOptions() {
        return options;
    }
}
