/*
 * Colors nucleotide positions by the residue they translate to. It uses the first frame of the
 * canvas translation settings and the translation scheme currently selected in the manager. Each
 * position is translated through the manager's translator. A result of '\0' gets light gray fill,
 * no background and near-black text. Per-character lookups, which have no position, go to the
 * default scheme passed in.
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

    @Override
    public Color getRangeColor(int trackIndex, int charIndex, int index, CharSequence pair, boolean selected) {
        // Selected ranges get null; all others use the base class's range color unchanged.
        return selected ? null : super.getRangeColor(trackIndex, charIndex, index, pair, selected);
    }

    @Override
    public Color getFillColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        if(aChar == '.') return null;
        char translationChar = getTranslationChar(trackIndex, charIndex);
        // An untranslated position is still filled, in light gray, even though its background
        // below is null.
        return translationChar == '\0' ? Color.LIGHT_GRAY : getTranslationScheme().getCharFillColor(translationChar);
    }

    @Override
    public Color getBackgroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        if(aChar == '.') return null;
        char translationChar = getTranslationChar(trackIndex, charIndex);
        return translationChar == '\0' ? null : getTranslationScheme().getCharBackgroundColor(translationChar);
    }

    /**
     * Text color for untranslated positions, shared by all instances.
     */
    private static Color nearBlack = new Color(1, 1, 1);

    @Override
    public Color getForegroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        // Unlike fill and background, '.' positions still get a text color here.
        if (selected) return null;        
        char translationChar = getTranslationChar(trackIndex, charIndex);
        return translationChar == '\0' ? nearBlack : getTranslationScheme().getCharForegroundColor(translationChar);
    }

    private ColorScheme getTranslationScheme() {
        return manager.translationSchemes.getSelectedScheme();
    }

    // returns '\0' where the position has no translation
    private char getTranslationChar(int trackIndex, int charIndex) {
        return manager.translator.translateChar(trackIndex, charIndex, getTranslationFrame(), null, false, false);
    }

    private SequenceViewerTranslationFrame getTranslationFrame() {
        // Only frame 0 is used, so getFrames must return at least one frame, and the canvas must
        // be set whenever a position color is asked for.
        return manager.canvas.translationControl.getTranslationSettings().getFrames()[0];
    }

    @Override
    public boolean isPositionDependent() {
        return true;
    }

    /**
     * The options action opens the canvas translation options instead of this scheme returning an
     * Options object of its own.
     */
    @Override
    public Runnable getOptionsAction() {
        return new Runnable() {
            public void run() {
                manager.canvas.translationControl.showOptions();
            }
            
        };
    }

    private static final Color pinkColor = new Color(255, 120, 120);

    @Override
    public Color[] getLegendBackgroundColors() {
        Color pink = pinkColor;
        Color green = Color.GREEN;
        return new Color[] {pink, pink, pink, green, green};
    }

    @Override
    public Color[] getLegendForegroundColors() {
        Color black = Color.BLACK;
        return new Color[] { black, black, black, black, black};
    }

    /**
     * Character-only lookups ignore translation entirely and use the default scheme.
     */
    @Override
    public Color getCharForegroundColor(char aChar) {
        return defaultScheme.getCharForegroundColor(aChar);
    }

    @Override
    public Color getCharBackgroundColor(char aChar) {
        return defaultScheme.getCharBackgroundColor(aChar);
    }
}
