/*
 * Colours each nucleotide position by the residue it translates to in the first translation frame
 * of the viewer's settings. The per-position methods look up the translated residue through the
 * viewer's residue source. They colour it with whatever scheme the viewer's colour manager
 * currently holds. While this scheme is selected, those lookups come back to its own per-character
 * methods, which pass to the fallback scheme given at construction.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;

public class TranslationColorScheme extends ColorScheme {

    private final SequenceViewer2 viewer;
    private final ColorScheme fallbackScheme;

    public TranslationColorScheme(SequenceViewer2 viewer, ColorScheme fallbackScheme) {
        this.viewer = viewer;
        this.fallbackScheme = fallbackScheme;
    }

    @Override
    public Color getSequenceColor(int row, int offset, int alignedIndex, CharSequence sequence) {
        Color color = super.getSequenceColor(row, offset, alignedIndex, sequence);
        return color;
    }

    @Override
    public Color getHighlightAt(int row, int offset, char c) {
        // Dots get no colour before any translation is looked up.
        if (c == '.') {
            return null;
        }
        // A null character from getTranslatedResidue means no translated residue at this position;
        // it gives light grey here, null from getForegroundAt and black from getBackgroundAt.
        char translatedResidue = getTranslatedResidue(row, offset);
        if (translatedResidue == '\0') {
            return Color.LIGHT_GRAY;
        }
        return getCurrentScheme().getDisplayColor(translatedResidue);

    }

    @Override
    public Color getForegroundAt(int row, int offset, char c) {
        if (c == '.') {
            return null;
        }
        char translatedResidue = getTranslatedResidue(row, offset);
        if (translatedResidue == '\0') {
            return null;
        }
        return getCurrentScheme().getBackgroundColor(translatedResidue);
    }

    @Override
    public Color getBackgroundAt(int row, int offset, char c) {
        char translatedResidue = getTranslatedResidue(row, offset);
        if (translatedResidue == '\0') {
            return Color.BLACK;
        }
        return getCurrentScheme().getForegroundColor(translatedResidue);
    }

    private ColorScheme getCurrentScheme() {
        return viewer.colorManager.getScheme();
    }

    /**
     * Only the first frame from the settings is passed, so other frames do not affect colouring.
     */
    private char getTranslatedResidue(int sequence, int letterPosition) {
        return viewer.residueSource.getResidue(sequence, letterPosition, getTranslationFrame(), null, false);
    }

    private SequenceViewerTranslationFrame getTranslationFrame() {
        return viewer.settings.getTranslation().getFrames()[0];
    }

    @Override
    public String getFamilyName() {
        return "By Translation";
    }

    @Override
    String getDescription() {
        return "By Translation";
    }

    /**
     * Running this scheme's options action refreshes the complement and translation controls.
     */
    @Override
    public Runnable getOptionsAction() {
        return new Runnable() {
            public void run() {
                viewer.controls.complementAndTranslationControls.update();
            }
        };
    }

    @Override
    public boolean requiresPro() {
        return true;
    }

    @Override
    public boolean isSequenceDependent() {
        return true;
    }

    private static final Color TRANSLATION_COLOR = new Color(255, 120, 120);

    @Override
    public Color[] getColumnBackgrounds() {
        return new Color[]{TRANSLATION_COLOR, TRANSLATION_COLOR, TRANSLATION_COLOR, Color.GREEN, Color.GREEN};
    }

    @Override
    public Color[] getColumnForegrounds() {
        return new Color[]{Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK};
    }

    /**
     * Plain per-character requests are answered entirely by the fallback scheme.
     */
    @Override
    public Color getForegroundColor(char c) {
        return fallbackScheme.getForegroundColor(c);    //we just fallback when asked
    }

    @Override
    public Color getBackgroundColor(char c) {
        return fallbackScheme.getBackgroundColor(c);    //we just fallback when asked     
    }

}
