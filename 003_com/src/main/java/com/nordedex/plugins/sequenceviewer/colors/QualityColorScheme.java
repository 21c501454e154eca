/*
 * Colours nucleotide positions by the quality scores held in the viewer's per-sequence graphs, in
 * three blue bands set by the active binning thresholds. Because it reports itself
 * sequence-dependent, the colour manager asks it per position. A row without quality data falls
 * back to another scheme's per-character colour. Row -1 takes the highest quality any graph holds
 * at that offset.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.plugins.sequenceviewer.EditableNucleotideGraph;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

import java.awt.Color;

public class QualityColorScheme extends ColorScheme {

    private final SequenceViewer2 viewer;
    private final ColorScheme fallbackScheme;

    public QualityColorScheme(SequenceViewer2 viewer, ColorScheme fallbackScheme) {
        this.viewer = viewer;
        this.fallbackScheme = fallbackScheme;
    }

    @Override
    public boolean isSequenceDependent() {
        return true;
    }

    @Override
    public Color getBackgroundAt(int sequenceIndex, int offset, char residue) {
        if (residue == '.') {
            return Color.lightGray;
        }
        return Color.black;
    }

    /**
     * The zoomed-out colour is the same quality band as the per-position one.
     */
    @Override
    public Color getHighlightAt(int sequenceIndex, int offset, char residue) {
        return getForegroundAt(sequenceIndex, offset, residue);
    }

    @Override
    public Color getForegroundAt(int sequenceIndex, int offset, char residue) {
        int quality;
        if (sequenceIndex != -1) {
            if (residue == '.') {
                return null;
            }
            NucleotideGraph graph = viewer.graphs.getGraph(sequenceIndex);
            if (graph == null || !graph.hasSequenceQualities()) {
                return fallbackScheme.getBackgroundColor(residue);
            }
            quality = graph.getSequenceQuality(offset);
        } else {
            // For row -1 a gap gets no colour; otherwise the best quality among graphs that have
            // qualities is used, and Integer.MIN_VALUE remains when none do.
            if (residue == '-') {
                quality = Integer.MIN_VALUE;
            } else {
                quality = Integer.MIN_VALUE;
                for (EditableNucleotideGraph graph : viewer.graphs.getAll()) {
                    if (graph.hasSequenceQualities()) {
                        int candidateQuality = graph.getSequenceQuality(offset);
                        if (candidateQuality > quality) {
                            quality = candidateQuality;
                        }
                    }
                }
            }
        }
        // Integer.MIN_VALUE marks that no quality was found, so the position gets no colour.
        if (quality == Integer.MIN_VALUE) {
            return null;
        }

        // A quality below the medium level gives dark blue and one above the high level gives
        // light blue. Anything between, including exactly the high level, gives the middle blue.
        // With levels of 20 and 40, a quality of 40 takes the middle band and 41 the light one.
        if (quality < BinningOptions.getActiveBinningOptions().getMinimumMediumQualityLevel()) {
            return new Color(0, 100, 255);
        } else if (quality > BinningOptions.getActiveBinningOptions().getMinimumHighQualityLevel()){
            return new Color(150, 250, 255);
        } else {
            return new Color(75, 175, 255);
        }
    }

    @Override
    public Color[] getColumnBackgrounds() {
        return new Color[]{new Color(0, 100, 255), new Color(75, 175, 255), new Color(150, 250, 255),
                new Color(150, 250, 255), null};
    }

    @Override
    public Color[] getColumnForegrounds() {
        return new Color[]{Color.black, Color.black, Color.black, Color.black, Color.black};
    }

    /**
     * Per-residue text colours use darker colour constants from ColorScheme; any other character
     * gets null.
     */
    @Override
    public Color getForegroundColor(char residue) {
        if (residue == 'A') {
            return redDarker;
        } else if (residue == 'G') {
            return yellowDarker;
        } else if (residue == 'T') {
            return greenDarker;
        } else if (residue == 'U') {
            return greenDarker;
        } else if (residue == 'C') {
            return blueDarker;
        }
        return null;
    }

    @Override
    public Color getBackgroundColor(char residue) {
        return null;
    }

    @Override
    public String getDescription() {
        return "Quality";
    }

    @Override
    public String getFamilyName() {
        return "Quality";
    }

    @Override
    public boolean requiresPro() {
        return true;
    }
}
