/*
 * Colours residue cells by their translated residue instead of the raw character, looking the
 * translation up through the viewer manager in the first selected translation frame. Background,
 * border and foreground colours come from the manager's sub-colour scheme applied to the
 * translated character. Consensus rows get null colours, and cells with no translation (character
 * 0) get fixed fallbacks. Per-character foreground and border lookups go to the default scheme
 * supplied at construction.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;

public class ColorSchemeByTranslation extends com.nordedex.plugins.sequenceviewer.colors.ColorScheme {

    private final SequenceViewerManager manager;
    private final ColorScheme defaultScheme;

    public ColorSchemeByTranslation(SequenceViewerManager manager, ColorScheme defaultScheme) {
        super("byTranslation", "By Translation");
        this.manager = manager;
        this.defaultScheme = defaultScheme;
    }

    @Override
    public Color getSequenceColor(int layerId, int sequence, int position, CharSequence sequenceString, boolean isConsensus) {
        // Consensus rows get null colours from every colour method here.
        if (isConsensus) {
            return null;
        }
        return super.getSequenceColor(layerId, sequence, position, sequenceString, isConsensus);
    }

    @Override
    public Color getBackgroundColor(int layerId, int sequence, char c, boolean isConsensus) {
        if (isConsensus) {
            return null;
        }
        // A '.' cell gets no background or border.
        if (c == '.') {
            return null;
        }
        char translated = getTranslationChar(layerId, sequence);
        // Character 0 means nothing was translated here, so a light grey background is used
        // instead of a scheme lookup.
        if (translated == 0) {
            return Color.LIGHT_GRAY;
        }
        return getTranslationScheme().getResidueBackgroundColor(translated);
    }

    @Override
    public Color getBorderColor(int layerId, int sequence, char c, boolean isConsensus) {
        if (isConsensus) {
            return null;
        }
        if (c == '.') {
            return null;
        }
        char translated = getTranslationChar(layerId, sequence);
        // Untranslated cells get no border, while their background is light grey.
        if (translated == 0) {
            return null;
        }
        return getTranslationScheme().getResidueBorderColor(translated);
    }
    // Used where there is no translated residue, depending on the UI theme
    private static Color BLANK_ON_LIGHT = new Color(1, 1, 1);
    /**
     * Near-black for light themes and near-white for dark themes; getForegroundColor picks one of
     * the two when there is no translation.
     */
    private static Color BLANK_ON_DARK = new Color(254, 254, 254);

    @Override
    public Color getForegroundColor(int layerId, int sequence, char c, boolean isConsensus) {
        if (isConsensus) {
            return null;
        }

        char translated = getTranslationChar(layerId, sequence);
        if (translated == 0) {
            // Unlike the background and border methods, this one has no '.' check, so dots also
            // get a translation-based foreground.
            return GuiUtilities.isDarkThemedUI() ? BLANK_ON_DARK : BLANK_ON_LIGHT;
        }
        return getTranslationScheme().getResidueForegroundColor(translated);
    }

    private ColorScheme getTranslationScheme() {
        // Read from the manager on each call, so a change to the sub-colour scheme takes effect at
        // the next paint.
        return manager.subColors.getScheme();
    }

    private char getTranslationChar(int layerId, int sequence) {
        // Looks the residue up by layer and sequence index in the current frame; the two false
        // flags and the null argument are passed as they stand.
        return manager.translation.translateResidue(layerId, sequence, getTranslationFrame(), null, false, false);
    }

    private SequenceViewerTranslationFrame getTranslationFrame() {
        // Only the first selected frame is used, even when several are selected.
        return manager.controls.translationOptions.getFrameOption().getSelectedFrames()[0];
    }

    @Override
    public Runnable getConfigureAction() {
        // Configuring this scheme opens the translation options rather than a dialog of its own.
        return new Runnable() {
            @Override
            public void run() {
                manager.controls.translationOptions.showOptions();
            }
        };
    }
    @Override
    public boolean isPositionDependent() {
        // True because the colour comes from the translation lookup, not from the character alone.
        return true;
    }

    private static final Color TRANSLATION_HIGHLIGHT = new Color(255, 120, 120);

    @Override
    public Color[] getHighlightColors() {
        // Five highlight entries: the first three are a light red and the last two are green;
        // getHighlightTextColors returns black for all five.
        return new Color[] { TRANSLATION_HIGHLIGHT, TRANSLATION_HIGHLIGHT, TRANSLATION_HIGHLIGHT, Color.GREEN, Color.GREEN };
    }

    @Override
    public Color[] getHighlightTextColors() {
        return new Color[] { Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK };
    }

    @Override
    public Color getResidueForegroundColor(char characterValue) {
        return defaultScheme.getResidueForegroundColor(characterValue);
    }

    @Override
    public Color getResidueBorderColor(char characterValue) {
        return defaultScheme.getResidueBorderColor(characterValue);
    }
}
