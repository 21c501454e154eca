/*
 * Colours nucleotide positions by the amino acid they translate to. Each positional lookup asks
 * the controller's translation cache for the translated character at that sequence and base, using
 * the first frame of the display's frame list. That character is then passed to the controller's
 * current secondary (protein) scheme. Positions with no translation ('\0') fall back to light gray
 * when zoomed out, no background, and black text. Character-only lookups skip translation and use
 * the default scheme given to the constructor.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Color;

public class ColorSchemeByTranslation extends com.nordedex.plugins.sequenceviewer.colors.ColorScheme{
    private final SequenceViewerController manager;
    private final ColorScheme defaultScheme;

    public ColorSchemeByTranslation(SequenceViewerController manager, ColorScheme defaultScheme) {
        super("byTranslation", "By Translation");
        setProOnly(true);
        this.manager = manager;
        this.defaultScheme = defaultScheme;
    }

    /**
     * Returns null when premultiplied alpha is requested; otherwise defers to the inherited
     * gapped-base lookup unchanged.
     */
    public Color lookupZoomedOutColor(int sequenceNumber, int base, int gappedBase, CharSequence alignmentCharSeq, boolean usePremultipliedAlpha) {
        if(usePremultipliedAlpha) {
            return null;
        }    
        return super.lookupZoomedOutColor(sequenceNumber, base, gappedBase, alignmentCharSeq, usePremultipliedAlpha);
    }

    /**
     * Returns null under premultiplied alpha or for '.'. Otherwise it gives light gray when the
     * cache yields no translated character, or the protein scheme's zoomed-out colour for the
     * translated residue.
     */
    public Color lookupZoomedOutColor(int sequenceNumber, int base, char c, boolean usePremultipliedAlpha){
        if(usePremultipliedAlpha) {
            return null;
        }
        if(c == '.') {
            return null;
        }

        char translatedCharacter = getTranslatedChar(sequenceNumber, base);
        if(translatedCharacter == '\0') {
            return Color.LIGHT_GRAY;
        }

        return getProteinColorScheme().lookupZoomedOutColor(translatedCharacter);
    }

    /**
     * Follows the same translation path as the zoomed-out lookup, but an untranslatable position
     * gets no background (null) instead of gray. A set ignore flag also short-circuits to null.
     */
    public Color lookupBackgroundColor(int sequenceNum, int droppedBase, char c, boolean ignore)
    {
        if(ignore) {
            return null;
        }
        if(c == '.') {
            return null;
        }
        char translatedCharacter = getTranslatedChar(sequenceNum, droppedBase);
        if(translatedCharacter == '\0') {
            return null;
        }

        return getProteinColorScheme().lookupBackgroundColor(translatedCharacter);
    }

    /**
     * Unlike the background and zoomed-out lookups, '.' is not filtered here, so it still goes
     * through translation. An untranslatable position gets black text.
     */
    public Color lookupForegroundColor(int sequenceNum, int base, char c, boolean ignore){
        if(ignore) {
            return null;
        }
        char translatedCharacter = getTranslatedChar(sequenceNum, base);
        if(translatedCharacter == '\0') {
            return Color.BLACK;
        }
        return getProteinColorScheme().lookupForegroundColor(translatedCharacter);
    }

    /**
     * The scheme is read from the controller on every call, so a change to the secondary scheme
     * applies on the next lookup without rebuilding this object.
     */
    private ColorScheme getProteinColorScheme() {
        return manager.secondaryColorScheme.getCurrentScheme();
    }

    private char getTranslatedChar(int sequenceNum, int base) {
        return manager.translationCache.getTranslatedCharacter(sequenceNum, base, getTranslationFrame(), null, false);
    }

    /**
     * Only the first entry of the display's frame array is used, whatever other frames the display
     * holds.
     */
    private SequenceViewerTranslationFrame getTranslationFrame() {
        return manager.controls.display.getFrame().getFrames()[0];
    }

    @Override
    public Runnable getRunnableOptions() {
        return new Runnable() {
            public void run() {
                manager.controls.display.focusTranslationOptions();
            }
        };
    }

    public boolean isIndexColorScheme() {
        return true;
    }

    private static final Color redBackground = new Color(255, 120, 120);
    @Override
    public Color[] getOverrideBackgroundRenderingColor() {
        return new Color[] {
                redBackground,
                redBackground,
                redBackground,
                Color.GREEN,
                Color.GREEN
        };
    }

    @Override
    public Color[] getOverrideForegroundRenderingColor() {
        return new Color[] {
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
                Color.BLACK,
                Color.BLACK
        };
    }

    /**
     * Character-only lookups bypass translation entirely and answer from the default scheme
     * supplied at construction.
     */
    @Override
    public Color lookupForegroundColor(char c) {
        return defaultScheme.lookupForegroundColor(c);
    }

    @Override
    public Color lookupBackgroundColor(char c) {
        return defaultScheme.lookupBackgroundColor(c);
    }
}
