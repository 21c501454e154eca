/*
 * Colors bases by base-call quality from the track's nucleotide graph. A, C, G, T and U get one of
 * three shades set by the global low and high thresholds, N gets dark red, and any other letter
 * gets pink. Without a graph, or without qualities in it, the fallback scheme supplies the
 * background. A position with no quality value gets none. Fill equals background, and text is
 * black except white on N and light gray on '.'.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;

public class ColorSchemeConfidence extends ColorScheme {
    private final SequenceViewerManager manager;
    private final ColorScheme backgroundScheme;

    private static final Color lowQualityColor = new Color(0, 100, 255);
    private static final Color mediumQualityColor = new Color(75, 175, 255);
    private static final Color highQualityColor = new Color(150, 250, 255);
    private static final Color nColor = Color.red.darker().darker();
    private static final Color otherColor = new Color(235, 172, 172);

    public ColorSchemeConfidence(SequenceViewerManager manager, ColorScheme backgroundSchemeToUseWhenNoQualityPresent) {
        super("quality", "Base Call Quality");
        this.manager = manager;
        this.backgroundScheme = backgroundSchemeToUseWhenNoQualityPresent;
    }

    @Override
    public boolean isPositionDependent() {
        return true;
    }

    @Override
    public Color getForegroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        if (aChar == '.') return Color.lightGray;
        if (aChar == 'N') return Color.white;
        return Color.black;
    }

    @Override
    public Color getFillColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        return getBackgroundColor(trackIndex, charIndex, aChar, selected);
    }

    @Override
    public Color getBackgroundColor(int trackIndex, int charIndex, char aChar, boolean selected) {
        if (selected) return null;
        if (aChar == '.') return null;
        switch (aChar) {
            case 'A':
            case 'C':
            case 'G':
            case 'T':
            case 'U':
                NucleotideGraph graph = manager.graphs.getNucleotideGraph(trackIndex);
                if (graph != null && graph.hasSequenceQualities()) {
                    int quality = graph.getSequenceQuality(charIndex);
                    // with an offset, take the higher of this quality and the one at the offset position
                    int complementOffset = manager.getComplementOffset();
                    // The offset position is read only when the offset is positive and still
                    // inside the graph. Math.max lets a real quality at either position win over
                    // Integer.MIN_VALUE, and qualities 12 here and 35 at the offset give 35.
                    if(complementOffset > 0 && charIndex + complementOffset < graph.getSequenceLength()) {
                        quality = Math.max(quality, graph.getSequenceQuality(charIndex + complementOffset));
                    }
                    if(quality == Integer.MIN_VALUE) { // no quality value at this index, use background
                        return null;
                    }
                    // A quality equal to either threshold falls through to the medium color; only
                    // strictly lower is low and strictly higher is high.
                    if (quality < BinningOptions.getInstance().getLowQualityThreshold()) return lowQualityColor;
                    if (quality > BinningOptions.getInstance().getHighQualityThreshold()) return highQualityColor;
                    return mediumQualityColor;
                }
                // Reached when there is no graph or the graph has no qualities; the fallback
                // scheme's per-character background is used.
                return backgroundScheme.getCharBackgroundColor(aChar);
            case 'N':
                return nColor;
            default:
                return otherColor;
        }
    }

    @Override
    public Color[] getLegendBackgroundColors() {
        return new Color[]{lowQualityColor,mediumQualityColor,highQualityColor,highQualityColor,null};
    }

    @Override
    public Color[] getLegendForegroundColors() {
        return new Color[] { Color.black, Color.black, Color.black, Color.black, Color.black};
    }

    /**
     * Per-character text uses the inherited base colors, with U sharing the T color; every other
     * character gets null.
     */
    @Override
    public Color getCharForegroundColor(char aChar) {
        switch(aChar) {
            case 'A':
                return adenineColor;
            case 'G':
                return guanineColor;
            case 'T':
                return thymineColor;
            case 'U':
                return thymineColor;
            case 'C':
                return cytosineColor;
            default: return null;
        }
    }

    @Override
    public Color getCharBackgroundColor(char aChar) {
        return null;
    }
}
