/*
 * Colors sequence positions by read quality, reading qualities from the CachedNucleotideGraph
 * objects held in the manager's graph model. backgroundAt uses one graph's quality when a trace
 * index is given, or the highest quality over all graphs when the index is -1, and maps it to one
 * of three blues. foregroundAt only separates dots from other characters.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Color;
import java.util.List;

public class ColorSchemeConfidence extends ColorScheme {
    /**
     * Queried on every backgroundAt call, so the shades come from the graphs' current quality
     * arrays.
     */
    private final SequenceViewerManager viewerManager;

    public ColorSchemeConfidence(SequenceViewerManager manager) {
        viewerManager = manager;
    }


    @Override
    public boolean isQualityBased() {
        return true;
    }


    @Override
    public Color foregroundAt(int traceIndex, int sequenceIndex, char c) {
        if (c == '.') {
            // dots are drawn light gray
            return Color.lightGray;
        } else {
            return Color.black;
        }
    }


    @Override
    public Color backgroundAt(int traceIndex, int sequenceIndex, char c) {
        // without a particular sequence, use the best quality out of all sequences
        int quality;
        if (traceIndex != -1) {
            if (c == '.') return null;
            // sequenceIndex must be a valid column of that graph's quality array.
            quality = viewerManager.graphModel.getGraph(traceIndex).getGraphQualities()[sequenceIndex];
        } else {
            // A gap in the combined row gets no background, and the graphs are not read.
            if (c == '-') quality = Integer.MIN_VALUE;
            else {
                // Starting from the unset value lets any set quality win; e.g. qualities 12, unset
                // and 33 give 33, which falls in the 20 to 40 band and yields the middle blue.
                quality = Integer.MIN_VALUE;
                for (CachedNucleotideGraph graph : (List<CachedNucleotideGraph>) viewerManager.graphModel.getGraphs()) {
                    int graphQuality = graph.getGraphQualities()[sequenceIndex];
                    if (graphQuality > quality) quality = graphQuality;
                }
            }
        }

        // if the quality is not set, there's no background to show
        if(quality == Integer.MIN_VALUE) return null;

        // three levels of blue by quality
        if (quality < 20) return new Color(0, 100, 255);
        else if (quality > 40) return new Color(150, 250, 255);
        else return new Color(75, 175, 255);
    }


    @Override
    public Color[] legendColors() {
        // Legend colors run from the darkest blue (below 20) to the lightest (above 40).
        return new Color[] {new Color(0, 100, 255), new Color(75, 175, 255),
                            new Color(150, 250, 255), new Color(150, 250, 255), null};
    }


    @Override
    public Color[] legendTextColors() {
        // One black text color for each of the five legend entries.
        return new Color[] {Color.black, Color.black, Color.black, Color.black, Color.black};
    }

    @Override
    public Color foregroundColor(char ch) {
        // Nucleotide text colors, with T and U sharing green; any other character returns null.
        if (ch == 'A') return darkRed;
        else if (ch == 'G') return darkYellow;
            // U or T - they share a color
        else if (ch == 'T') return darkGreen;
        else if (ch == 'U') return darkGreen;
            // cytosine
        else if (ch == 'C') return darkBlue;
        return null;
    }

    @Override
    public Color backgroundColor(char ch) {
        return null;
    }

    @Override
    public String getSchemeName() {
        return "Quality";
    }

    @Override
    public String getShortName() {
        return "Quality";
    }
}
