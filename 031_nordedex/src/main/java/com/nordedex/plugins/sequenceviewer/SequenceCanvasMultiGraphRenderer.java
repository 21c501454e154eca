/*
 * Draws one row's nucleotide trace graph on a sequence canvas, with one coloured line per
 * canonical base, plus an optional per-base quality histogram and a translucent selection overlay.
 * paintGraph is the entry point. It derives a vertical scale from the trace values at base
 * positions, then passes the column range to paintGraphSegment, once per display block in
 * fixed-width mode or once otherwise. paintGraphSegment maps graph sample indices to canvas x
 * positions column by column, using sequences, row heights and colours from the manager and
 * geometry from the locations and properties objects. countGaps supplies the starting gap count,
 * whose sign switches gap skipping on or off.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import jebl.evolution.sequences.Nucleotides;

/**
 * Holds only its three collaborators, and each paint call reads sequence, graph, options and
 * selection from the manager again.
 */
final public class SequenceCanvasMultiGraphRenderer {
    // Fields

    private SequenceViewerManager manager;

    private SequenceViewerProperties properties;

    private SequenceViewerLocations locations;

    // CONSTRUCTOR

    public SequenceCanvasMultiGraphRenderer(
            SequenceViewerManager manager,
            SequenceViewerProperties properties,
            SequenceViewerLocations locations
    ) {
        this.manager = manager;
        this.properties = properties;
        this.locations = locations;
    }

    // METHODS

    //  Paint the graph for a segment of the sequence.

    private int paintGraphSegment(NucleotideGraph graph, double yscale, double maxQuality, int s, int start0, int end, int countGaps, final Graphics2D g, boolean doFills) {
        // Reduce errors in end-of-sequence calculations.

        int seqLength = manager.sequences.getSequenceLength(s);
        int maxIndex = seqLength - 1;

        // Clamps end to the last column so callers may pass a range past the sequence end; every
        // exit returns countGaps unchanged.
        end = Math.min(end, maxIndex);
        if (start0 > maxIndex) return countGaps;
        
        // Get the sequence and trim gaps from both ends of the segment.

        CharSequence seq = manager.sequences.getSequence(s);
        // A non-negative countGaps turns gap handling on: leading and trailing '-' columns are
        // dropped so the trace starts and ends on bases, and an all-gap segment draws nothing.
        if (countGaps >= 0) {
            while (end > start0 && seq.charAt(end) == '-') end--;
            while (start0 <= end && seq.charAt(start0) == '-') start0++;
            if (start0 > end) return countGaps;
        }

        // Get the canvas positions of the start and end columns (we don't yet care what the x positions
        // of the bases within this column are).

        Point2D startPoint = locations.getCanvasPoint(s, start0, SequenceViewerLocations.CanvasPosition.MULTI_GRAPH, null);
        Point2D endPoint = locations.getCanvasPoint(s, end, SequenceViewerLocations.CanvasPosition.MULTI_GRAPH, null);
        assert(startPoint.getY() == endPoint.getY());
        int height = manager.graphs.getRowHeight(s);

        int graphLength = graph.getGraphLength();
        // siteMap holds, for each column, the trace sample index of that base, with negative
        // values for columns that have no sample; it has one entry per column.
        int[] siteMap = graph.getGraphSitePositions();
        assert(siteMap.length == seqLength);

        // Extract the graph data.

        int gl = Nucleotides.getCanonicalStateCount();
        int[][] traces = new int[gl][];
        Color[] traceColors = new Color[gl];
        for (int i = 0; i < gl; i++) {
            traces[i] = graph.getGraphValues(i);
            traceColors[i] = manager.colorScheme.getColor(Nucleotides.getState(i).getCode().charAt(0));
        }

        // Calculate the graph positions of the first and last bases.

        int startSite = start0 - 1;
        while (startSite >= 0 && siteMap[startSite] < 0) startSite--;
        // The graph starts halfway between the previous sampled base and the first base, so sites
        // 100 and 112 give 106; with no earlier sampled base it starts at sample 0.
        startSite = (startSite < 0) ? 0 : (siteMap[startSite] + siteMap[start0]) / 2;
        int endSite = end + 1;
        while (endSite < siteMap.length && siteMap[endSite] < 0) endSite++;
        // In the same way it ends halfway to the next sampled base after end, rounding up (200 and
        // 211 give 206), or at the graph length when no such base follows.
        endSite = (endSite >= siteMap.length) ? graphLength : (siteMap[end] + siteMap[endSite] + 1) / 2;

        if (startSite >= graphLength) return countGaps;

        // Calculate the starting x position, the baseline and the initial x step.

        double startX = startPoint.getX() - (properties.columnWidth / 2.), x = startX;
        int baseLine = height / 2;
        baseLine += 10;
        // y is the traces' zero line; values are drawn upward from it and clamped to the row
        // height.
        double y = endPoint.getY() - baseLine + height;
        int length = siteMap[start0] - startSite;
        if (length == 0) length = 1;
        // The samples before the first base's peak fill the left half column: startSite 106, site
        // 112 and a 12 px column give dx = 6/6 = 1 px per sample. length is forced to 1 so dx
        // never divides by zero.
        double dx = (properties.columnWidth / 2.) / ((double)length);
        double[] oldYValues = new double[4];
        for (int i = 0; i < 4; i++) oldYValues[i] = Math.min((double)traces[i][startSite] * yscale, height);

        // Paint the quality if requested.

        if (manager.options.showQualities) {
            int[] quality = graph.getGraphQualities();
            if (quality != null) {
                Color qualityFillColor = manager.colorScheme.getQualityFillColor();
                Color qualityLineColor = manager.colorScheme.getQualityLineColor();
                int oldLead = (int)y;
                // oldLead tracks the top of the previous bar, so the vertical edges join adjacent
                // bars into one outline.
                int qualityBase = (int)y; // start baseline of histogram here
                Point2D.Double point = new Point2D.Double();
                for (int i = start0; i <= end; i++) {
                    int qx = (int)Math.round(locations.getCanvasPoint(s, i, SequenceViewerLocations.CanvasPosition.MULTI_GRAPH, point).getX() - (properties.charWidth / 2.));
                    // A gap column drops the outline to the base line, and draws that edge only if
                    // the previous bar was raised.
                    if (seq.charAt(i) == '-') {
                        if (i > start0 && oldLead != qualityBase) {
                            g.setColor(qualityLineColor);
                            g.drawLine(qx, oldLead, qx, qualityBase);
                        }
                        oldLead = qualityBase;
                    }
                    else {
                        double quality1 = quality[i];
                        // Quality 30 with maxQuality 60 and height 40 gives a 20 px bar.
                        quality1 = Math.min(quality1, maxQuality);
                        quality1 /= maxQuality;
                        quality1 *= height;
                        int qWidth = (int)Math.round(properties.charWidth);
                        int nextQuality = (int)Math.round(y - quality1);
                        g.setColor(qualityFillColor);
                        g.fillRect(qx, nextQuality, qWidth + 1, (int)Math.round(quality1));
                        g.setColor(qualityLineColor);
                        g.drawLine(qx, oldLead, qx, nextQuality);
                        g.drawLine(qx, nextQuality, qx + qWidth, nextQuality);
                        oldLead = nextQuality;
                        if (i == end)
                            g.drawLine(qx + qWidth, nextQuality, qx + qWidth, qualityBase);
                    }
                }
            }
        }

        // Now paint the selection (half transparent) if there is one.

        SequenceViewerSelection selection = manager.selection;
        // Drawn only when filling and one of the segment's end columns is selected. It covers the
        // overlap of segment and selection over the full row height at 0.7 alpha, and the old
        // composite is restored afterwards.
        if (doFills && (selection.isSelected(s, start0) || selection.isSelected(s, end))) {
            Point2D selStartPoint = locations.getCanvasPoint(s, Math.max(start0, selection.getStart()), SequenceViewerLocations.CanvasPosition.MULTI_GRAPH, null);
            Point2D selEndPoint = locations.getCanvasPoint(s, Math.min(end, selection.getEnd()), SequenceViewerLocations.CanvasPosition.MULTI_GRAPH, null);
            double sx = selStartPoint.getX() - (properties.columnWidth / 2.);
            double sy = selEndPoint.getY() - baseLine;
            g.setColor(manager.colorScheme.getSelectionColor());
            Composite oldComposite = g.getComposite();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, .7f));
            g.fillRect((int)Math.round(sx), (int)Math.round(sy), (int)Math.round((selEndPoint.getX() + (properties.columnWidth / 2.)) - sx), height);
            g.setComposite(oldComposite);
        }

        // Paint the graphs within the start to end columns.

        double gapWidth = 0.0;
        int nextGap = -1;
        for (int i = startSite+1; i <= endSite; i++) {
            int ox = (int)Math.round(x);
            x += dx;
            int tx = (int)Math.round(x);
            // A line is drawn only when the rounded x reaches a new pixel, so samples that fall
            // within one pixel add no segments.
            if (ox != tx) {
                for (int j = 0; j < 4; j++) {
                    int oy = (int)Math.round(y - oldYValues[j]);
                    // A trace may be shorter than the graph.
                    if (i >= traces[j].length) break;
                    double newYValue = Math.min((double)traces[j][i] * yscale, height);
                    int toy = (int)Math.round(y - newYValue);
                    g.setColor(traceColors[j]);
                    g.drawLine(ox, oy, tx, toy);
                    oldYValues[j] = newYValue;
                }
            }
            // Skipped gap columns get no samples; their total width is added to x as one jump, at
            // the sample midway between the bases on either side.
            if (i == nextGap) {
                x += gapWidth;
                gapWidth = 0.0;
            }

            // Move if we are ready to move to the next base.

            if (start0 < seqLength-1 && i >= siteMap[start0]) {
                double dx1 = properties.baseSpacing + (locations.isSpacedColumn(start0) ? properties.charWidth : 0.);
                gapWidth = 0.0;
                // With gap handling on, runs of gap columns after this base are skipped up to end,
                // and their widths are summed into gapWidth.
                if (countGaps >= 0) while (start0 < Math.min(end, maxIndex - 1) && seq.charAt(start0+1) == '-') {
                    gapWidth += properties.baseSpacing + (locations.isSpacedColumn(start0+1) ? properties.charWidth : 0.);
                    start0++;
                }
                int n = (start0+1 < siteMap.length) ? siteMap[start0+1] : graphLength;
                int wN = n - i;
                // If the next site is not ahead of i, wN becomes 1 and i steps back, so the loop
                // repeats this sample with the new step instead of dividing by zero or a negative
                // count.
                if (wN <= 0) {
                    wN = 1;
                    i--;
                }
                if (gapWidth > 0.) nextGap = i + (wN + 1) / 2;
                else nextGap = -1;
                // Spreads the column distance over the samples up to the next peak: 12 px over 6
                // samples gives 2 px each.
                dx = dx1 / wN;
                if (++start0 > end) return countGaps; // Also avoids out-of-bounds at ends of sequence.
            }
        }
        return countGaps;
    }

    /**
     * Counts '-' columns from i0 inclusive to i1 exclusive; an empty range gives 0.
     */
    private int countGaps(int s, int i0, int i1) {
        CharSequence seq = manager.sequences.getSequence(s);
        int countGaps = 0;
        for (int i = i0; i < i1; i++) {
            if (seq.charAt(i) == '-') countGaps++;
        }
        return countGaps;
    }

    // PUBLIC METHODS

    //  Paint the graph for a row.

    public void paintGraph(int s, int end, int start, boolean doFills, final Graphics2D g) {

        // Get info about this graph.

        NucleotideGraph graph = manager.graphs.getGraph(s);

        // Outside fixed-width mode, one column is added on each side where possible, so the lines
        // leading into and out of the range are drawn.
        if (!manager.options.isFixedWidth()) {
           if (start > 0) start--;
           if (end < manager.sequences.getSequenceLength(s)-1) end++;
        }

        // Calculate the maximum value to be plotted.

        int maxY = 0, n = 0;
        float sum = 0.F, sumSq = 0.F;
        for (int i = 0; i < 4; i++) {
            int[] trace = graph.getGraphValues(i);
            for (int j: graph.getGraphSitePositions()) {
                if (j < 0) continue;
                int x = trace[j];
                maxY = Math.max(maxY, x);
                n++;
                sum += x;
                sumSq += (x * x);
            }
        }
        float mean = sum / n;
        // maxValue is the smaller of the largest sampled value and a bound three spread terms
        // above the mean, so a few tall peaks do not squash the rest of the trace.
        double maxValue = Math.min(mean + 3. * Math.sqrt((sumSq - n * mean) / (n-1)), maxY);

        // Count gaps if we are doing so.

        int countGaps = (manager.isGapCountingEnabled()) ? countGaps(s, 0, start) : -1;

        // Now paint the graph.

        double yscale = manager.graphs.getRowHeight(s) / maxValue;
        // Quality values of 60 or more fill the whole row height.
        double maxQuality = 60.;

        int start1 = start;
        if (manager.options.isFixedWidth()) {
            while (true) {
                // end1 is the last column of the display block that holds start1: with blockSize
                // 10, start1 13 gives 13 + 9 - 3 = 19. Each block is painted as its own segment
                // until one would reach end, and the remaining columns are painted below.
                int end1 = start1 + manager.gridValues.blockSize - 1 - (start1 % manager.gridValues.blockSize);
                if (end1 >= end) break;
                countGaps = paintGraphSegment(graph, yscale, maxQuality, s, start1, end1, countGaps, g, doFills);
                start1 = end1 + 1;
            }
        }
        paintGraphSegment(graph, yscale, maxQuality, s, start1, end, countGaps, g, doFills);
    }
}
