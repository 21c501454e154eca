/*
 * Colors nucleotide backgrounds by base-call quality, read from the manager's nucleotide graph for
 * the row and sorted into three bands by the global binning thresholds. Rows whose graph has no
 * qualities fall back to the background scheme passed in. 'N' and other non-nucleotide letters get
 * fixed colours, and '.' gets no background. Text is black except on 'N' and '.', and the fallback
 * colour equals the background colour. Every per-character method returns null during an
 * in-progress pass.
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
    private static final Color midQualityColor = new Color(75, 175, 255);
    private static final Color highQualityColor = new Color(150, 250, 255);
    private static final Color nColor = Color.red.darker().darker();
    private static final Color defaultColor = new Color(235, 172, 172);

    public ColorSchemeConfidence(SequenceViewerManager manager, ColorScheme backgroundSchemeToUseWhenNoQualityPresent) {
        super("quality", "Base Call Quality");
        this.manager = manager;
        this.backgroundScheme = backgroundSchemeToUseWhenNoQualityPresent;
    }

    @Override
    public boolean isColumnBased() {
        return true;
    }

    @Override
    public Color getCharColor(int seqIndex, int position, char residue, boolean inProgress) {
        if(inProgress) {
            return null;
        }

        if(residue == '.') {
            return Color.lightGray;
        }
        if(residue == 'N') {
            return Color.white;
        }
        return Color.black;
    }

    @Override
    public Color getCharFallback(int seqIndex, int position, char residue, boolean inProgress) {
        if(inProgress) {
            return null;
        } else {
            // The fallback is the same colour as the background, computed only outside the
            // in-progress pass.
            return getCharBackground(seqIndex, position, residue, inProgress);
        }
    }

    @Override
    public Color getCharBackground(int seqIndex, int position, char residue, boolean inProgress) {
        if(inProgress) {
            return null;
        }
        if(residue == '.') {
            return null;
        }
        //calculate base quality colors
        if(residue == 'A' || residue == 'C' || residue == 'G' || residue == 'T' || residue == 'U') {
            NucleotideGraph graph = manager.nucleotideGraphs.getGraph(seqIndex);
            if(graph != null && graph.hasSequenceQualities()) {
                int quality = graph.getSequenceQuality(position);

                // take the better of this quality and the one a display length further along
                int displayMaxLength = manager.getDisplayMaxLength();
                // Looks one display length ahead and keeps the higher value, but only when that
                // index is inside the graph. With a sequence length of 100 and a display length of
                // 50, position 30 also reads 80, while position 60 would need 110 and reads only
                // its own value. A display length of zero or less skips the look-ahead.
                if(displayMaxLength > 0 && position + displayMaxLength < graph.getSequenceLength()) {
                    quality = Math.max(quality, graph.getSequenceQuality(position + displayMaxLength));
                }

                // Integer.MIN_VALUE means no quality for this base. Because Math.max is used
                // above, a real value one display length ahead still wins over it.
                if(quality == Integer.MIN_VALUE) {
                    return null;
                } else if(quality < BinningOptions.getInstance().getLowQualityThreshold()) {
                    return lowQualityColor;
                } else if(quality > BinningOptions.getInstance().getHighQualityThreshold()) {
                    return highQualityColor;
                } else {
                    return midQualityColor;
                }

            } else {
                // When the graph is missing or has no qualities, the background scheme's
                // nucleotide colour is used.
                return backgroundScheme.getResidueColor(residue);
            }

        } else if(residue == 'N') {
            return nColor;
        } else {
            return defaultColor;
        }

    }

    @Override
    public Color[] getLegendColors() {
        return new Color[] {lowQualityColor, midQualityColor, highQualityColor, highQualityColor, null};
    }

    @Override
    public Color[] getDefaultLegendColors() {
        return new Color[] {Color.black, Color.black, Color.black, Color.black, Color.black};
    }

    @Override
    public Color getTextColor(char residue) {
        // The darker* constants are inherited from ColorScheme; any letter other than A, C, G, T
        // or U gives null.
        if(residue=='A') return darkerRed;
        if(residue=='G') return darkerYellow;
        if(residue=='T') return darkerGreen;
        if(residue=='U') return darkerGreen;
        if(residue=='C') return darkerBlue;
        return null;
    }

    @Override
    public Color getResidueColor(char residue) {
        // Always null, since backgrounds in this scheme need a row and position and none is given
        // per letter.
        return null;
    }
}
