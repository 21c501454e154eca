/*
 * Colours nucleotide backgrounds by per-base quality score. The background lookup first handles
 * '.', 'N' and other characters outside A, C, G, T, U. It then fetches the sequence's nucleotide
 * graph from the controller's metadata. With no graph or no qualities it falls back to the scheme
 * given at construction; otherwise it bins the score against the active binning thresholds into
 * low, medium or high colours. The zoomed-out lookup reuses the background lookup, while text
 * colour depends only on the character.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.Color;

public class ColorSchemeConfidence extends ColorScheme {
    private final SequenceViewerController manager;
    private final ColorScheme backgroundSchemeToUseWhenNoQualityPresent;


    private static final Color LOW_QUALITY_COLOR = new Color(0, 100, 255);
    private static final Color MEDIUM_QUALITY_COLOR = new Color(75, 175, 255);
    private static final Color HIGH_QUALITY_COLOR = new Color(150, 250, 255);
    private static final Color N_COLOR = Color.red.darker().darker();
    private static final Color OTHER_AMBIGUITY_COLOR = new Color(235, 172, 172);

    public ColorSchemeConfidence(SequenceViewerController manager, ColorScheme backgroundSchemeToUseWhenNoQualityPresent) {
        super("quality", "Quality");
        setProOnly(true);
        this.manager = manager;
        this.backgroundSchemeToUseWhenNoQualityPresent = backgroundSchemeToUseWhenNoQualityPresent;
    }

    @Override
    public boolean isIndexColorScheme() {
        return true;
    }

    /**
     * Text is light gray for '.', white for 'N' so it stands out on the dark N background, and
     * black otherwise. It is null when the zoomedOut flag is set.
     */
    public Color lookupForegroundColor(int sequenceNum, int base, char c, boolean zoomedOut) {
        if(zoomedOut) {
            return null;
        }
        if(c == '.') {
            return Color.lightGray;
        } else if(c == 'N') {
            return Color.white;
        } else {
            return Color.black;
        }
    }

    /**
     * A true flag returns null here, so the background call below always receives false and
     * reaches the quality logic.
     */
    public Color lookupZoomedOutColor(int sequenceNum, int base, char c, boolean zoomedOut){
        if(zoomedOut) {
            return null;
        }
        return lookupBackgroundColor(sequenceNum, base, c, zoomedOut);
    }

    public Color lookupBackgroundColor(int sequenceNum, int base, char c, boolean zoomedOut)
    {
        if(zoomedOut) {
            return null;
        }
        // The order of checks matters: '.' returns null before the ambiguity test, and no other
        // non-ACGTU character reaches the quality lookup. For example, 'N' gives N_COLOR and 'R'
        // gives OTHER_AMBIGUITY_COLOR.
        if(c == '.') {
            return null;
        } if(c != 'A' && c != 'C' && c != 'G' && c != 'T' && c != 'U') {
            if(c == 'N') {
                return N_COLOR;
            }
            return OTHER_AMBIGUITY_COLOR;
        }

        NucleotideGraph quality = manager.sequenceMetadata.getNucleotideGraph(sequenceNum);
        if(quality == null || !quality.hasSequenceQualities()) {
            return backgroundSchemeToUseWhenNoQualityPresent.lookupBackgroundColor(c);
        }

        // Integer.MIN_VALUE marks a base with no quality value, and no background is drawn for it.
        int qualityValue = quality.getSequenceQuality(base);
        if(qualityValue == Integer.MIN_VALUE) {
            return null;
        }

        // Scores below the medium minimum are low and scores strictly above the high minimum are
        // high. Everything in between, both bounds included, is medium. With thresholds 20 and 30,
        // scores 19, 20, 30 and 31 give low, medium, medium and high.
        if(qualityValue < BinningOptions.getActiveBinningOptions().getMinimumMediumQualityLevel()) {
            return LOW_QUALITY_COLOR;
        }
        if(qualityValue > BinningOptions.getActiveBinningOptions().getMinimumHighQualityLevel()) {
            return HIGH_QUALITY_COLOR;
        }

        return MEDIUM_QUALITY_COLOR;
    }

    @Override
    public Color[] getOverrideBackgroundRenderingColor() {
        return new Color[] {
                LOW_QUALITY_COLOR,
                MEDIUM_QUALITY_COLOR,
                HIGH_QUALITY_COLOR,
                HIGH_QUALITY_COLOR,
                null
        };
    }

    @Override
    public Color[] getOverrideForegroundRenderingColor() {
        return new Color[] {
                Color.black,
                Color.black,
                Color.black,
                Color.black,
                Color.black
        };
    }

    /**
     * Maps A, G, T/U and C to the inherited foreground colours and returns null for any other
     * character.
     */
    public Color lookupForegroundColor(char base) {
        if(base=='A'){
            return redForeground;
        }else if(base=='G'){
            return yellowForeground;
        }else if(base=='T'){
            return greenForeground;
        }else if(base=='U'){
            return greenForeground;
        }else if(base=='C'){
            return blueForeground;
        }else return null;
    }

    /**
     * The character-only background is always null; all quality colouring comes from the
     * positional four-argument lookup.
     */
    public Color lookupBackgroundColor(char base) {
        return null;
    }

}
