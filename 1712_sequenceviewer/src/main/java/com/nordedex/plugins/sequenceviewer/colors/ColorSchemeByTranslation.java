/*
 * Colors each nucleotide column by the amino acid it translates to. The residue comes from the
 * manager's base translation in the first frame of the background runner, and the colour comes
 * from the manager's amino-acid scheme. A translation result of zero means the column has no amino
 * acid, and it gets a fixed colour for each role. While a pass is in progress, every per-character
 * and range method returns null. Per-letter lookups that carry no position go to the default
 * scheme given at construction.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;

public class ColorSchemeByTranslation extends ColorScheme {
    private final SequenceViewerManager manager;
    private final ColorScheme defaultScheme;

    public ColorSchemeByTranslation(SequenceViewerManager manager, ColorScheme defaultScheme) {
        super("byTranslation", "By Translation");
        this.manager = manager;
        this.defaultScheme = defaultScheme;
    }

    /**
     * Only the in-progress pass is suppressed; finished passes use the inherited range colouring.
     */
    public Color getRangeColor(int seqIndex, int start, int end, CharSequence residues, boolean inProgress) {
        if(inProgress) {
            return null;
        }
        return super.getRangeColor(seqIndex, start, end, residues, inProgress);
    }

    public Color getCharFallback(int seqIndex, int position, char residue, boolean inProgress) {
        if(inProgress) {
            return null;
        }
        if(residue == '.') {
            return null;
        }
        char translated = translate(seqIndex, position);
        // Zero means no translated residue here, so the column gets a neutral light grey instead
        // of an amino-acid colour.
        if(translated == 0) {
            return Color.LIGHT_GRAY;
        }
        return getManagerScheme().getDisplayColor(translated);
    }

    public Color getCharBackground(int seqIndex, int position, char residue, boolean inProgress) {
        if(inProgress) {
            return null;
        }
        if(residue == '.') {
            return null;
        }
        char translated = translate(seqIndex, position);
        if(translated == 0) {
            return null;
        }
        return getManagerScheme().getResidueColor(translated);
    }

    /**
     * Shared by all instances and returned as the text colour when a column has no translation.
     */
    private static Color unknownColor = new Color(1, 1, 1);
    @Override
    public Color getCharColor(int seqIndex, int position, char residue, boolean inProgress) {
        if(inProgress) {
            return null;
        }
        // Unlike the fallback and background methods, '.' is not filtered here, so it is
        // translated like any other residue.
        char translated = translate(seqIndex, position);
        if(translated == 0) {
            return unknownColor;
        }
        return getManagerScheme().getTextColor(translated);
    }

    private ColorScheme getManagerScheme() {
        return manager.aminoAcidEntries.getScheme();
    }

    private char translate (int seqIndex, int position) {
        return manager.baseTranslation.getResidue(seqIndex, position, getTranslationFrame(), null, false, false);
    }

    private SequenceViewerTranslationFrame getTranslationFrame() {
        // Always takes the first frame, so the frame source must return at least one frame or this
        // throws ArrayIndexOutOfBoundsException.
        return manager.controls.backgroundRunner.getFrameSource().getFrames()[0];
    }

    @Override
    public Runnable getUpdateAction() {
        return new Runnable() {
            public void run() {
                // Colouring depends on the frames held by the background runner, so the update
                // action reruns that runner.
                manager.controls.backgroundRunner.runUpdate();
            }
        };
    }

    @Override
    public boolean isColumnBased() {
        return true;
    }

    private static final Color highlightColor = new Color(255, 120, 120);
    @Override
    public Color[] getLegendColors() {
        return new Color[] {highlightColor, highlightColor, highlightColor, Color.GREEN, Color.GREEN};
    }

    @Override
    public Color[] getDefaultLegendColors() {
        return new Color[] {Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK};
    }

    /**
     * No position is given here, so translation cannot be used and the default scheme answers.
     */
    @Override
    public Color getTextColor(char residue) {
        return defaultScheme.getTextColor(residue);
    }

    @Override
    public Color getResidueColor(char residue) {
        return defaultScheme.getResidueColor(residue);
    }
}
