/*
 * Builds the chromatogram track drawn above nucleotide residues in the sequence viewer. The
 * factory returns an anonymous SequenceGraph only for numeric nucleotide views. setResidues gives
 * it one sequence and its NucleotideGraph, and draw then paints a range of residues. draw works
 * out a vertical scale (maxQuality) on first use, picks a colour for each base, then paints
 * quality bars and either four-base traces (wide residues) or grey peak bars (narrow residues).
 * scaleY, shared by every painter, maps values into the pixel band using that scale, and
 * setResidues clears the scale and colours so they are rebuilt for new data.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

class ChromatogramGraphFactory extends SequenceGraphFactory{
    /**
     * Returns null, so no graph is offered, for protein alphabets or when the view is not using
     * numbers; every other case gets a fresh graph instance with its own options and cached scale.
     */
    public SequenceGraph createResidueBasedGraph(final SequenceDocument.Alphabet alphabet, final boolean isProtein, boolean isUsingNumbers, boolean isStepchartGraph) {
        if (isProtein) return null;
        if (!isUsingNumbers) return null;
        return new SequenceGraph() {

            @Override
            public boolean isProOnly() {
                return true;
            }

            // Per-sequence state set by setResidues; draw returns early while graph is still null.
            NucleotideGraph graph;

            CharSequence residues;

            boolean enabled = true;
            boolean ready = true;

            // Per-base trace colours, indexed by the same base number 0..3 passed to
            // getChromatogramValue.
            Color[] stateColors;

            // Signal value that maps to the top of the band; zero means "not yet computed" and
            // triggers a recompute in draw.
            int maxQuality;

           Options options = new Options(ChromatogramGraphFactory.class);

           // Checkbox on by default; draw reads it on every call, so toggling takes effect on the
           // next repaint.
           Options.BooleanOption showQualityOption = options.addBooleanOption("showQuality", "Show Quality", true);


            public String getLegendName() {
                return "";
            }

            public SequenceGraph.Location getDefaultLocation() {
                return Location.ABOVE_RESIDUES;
            }

            public String getName() {
                return "Chromatogram";
            }

            public Options getOptions() {
                return options;
            }

            public boolean supportsRenderingLargeRegions() {
                return true;
            }

            public boolean supportsSlidingWindows() {
                return false;
            }


            public void draw(GeneiousGraphics2D painter, int firstResidue, int lastResidue, int x0, int y0, int x1, int y1, double residueWidth, int yMargin, int scrollX, int scrollY, int screenDPI) {
                if (graph == null) return;

                int nchromPeaks = graph.getChromatogramLength();

                if (stateColors == null) initColors();

                // Computed once per setResidues, using the signal of all four bases at each
                // residue's peak position only, not at every sample.
                if (maxQuality == 0) {
                    int max = Integer.MIN_VALUE;
                    float sum = 0, sumSq = 0;
                    int count = 0;

                    // we want to draw histograms etc. nicely, so calculate a typical maximum quality by using all the 
                    // signal values.  In the case of a chromatogram without any real chromatogram, we will instead 
                    // use the sequence quality scores.

                    for (int base = 0; base < 4; base++) {
                        if (graph.hasChromatogramValues(base)) {
                            for (int i = 0; i < graph.getSequenceLength(); i++) {
                                int pos = graph.getChromatogramPositionForResidue(i);
                                if (pos >= 0) {
                                    int value = graph.getChromatogramValue(base, pos);
                                    max = Math.max(max, value);
                                    ++count;
                                    sum += value;
                                    sumSq += value * value;
                                }
                            }
                        }
                    }

                    // A trace that sums to zero carries no usable signal, so the per-residue
                    // quality scores build the scale instead; Integer.MIN_VALUE marks a residue
                    // with no quality.
                    if (sum == 0 && graph.hasSequenceQualities()) {
                        //use quality scores as chromatogram is blank
                        for (int i = 0; i < graph.getSequenceLength(); i++) {
                            int value = graph.getSequenceQuality(i);
                            if (value != Integer.MIN_VALUE) {
                                max = Math.max(max, value);
                                ++count;
                                sum += value;
                                sumSq += value * value;
                            }
                        }
                    }

                    float mean = sum / count;
                    double sd = Math.sqrt((sumSq - count * mean) / (count - 1));
                    // Caps the scale at the mean plus three times the computed spread, or at the
                    // true maximum if that is lower, so a few tall outliers do not flatten the
                    // rest of the trace; a floor of 1 keeps the division in scaleY away from zero.
                    maxQuality = (int) Math.min(mean + 3 * sd, max);
                    if (maxQuality <= 0) {
                        maxQuality = 1;
                    }
                }

                initColors();

                painter.setStroke(new BasicStroke(1));

                // Quality bars need both the option switched on and quality data in the graph.
                boolean hasQuality = ((Boolean) showQualityOption.getValue()).booleanValue() && graph.hasSequenceQualities();

                if (hasQuality) {
                    drawQualityBars(painter, firstResidue, lastResidue, x0, y0, y1, residueWidth);
                }

                Stroke stroke = painter.getStroke();
                // Line width is the pixels per residue divided by 20, clamped to 1..3; e.g. 800
                // pixels over 20 residues gives 40/20 = 2.
                painter.setStroke(new BasicStroke(Math.min(Math.max(((float)x1-x0) / ((float)(lastResidue-firstResidue+1)) / 20f, 1), 3)));

                if (!graph.hasChromatogramPositionsForResidues()) return;

                // Full traces need more than two pixels per residue; narrower views fall back to
                // peak bars, and skip even those when quality bars already fill the band.
                if (residueWidth > 2) {
                    drawTraces(painter, firstResidue, lastResidue, x0, y0, x1, y1, residueWidth, nchromPeaks);
                } else if (!hasQuality) {
                    drawPeaks(painter, firstResidue, lastResidue, x0, y0, x1, y1, residueWidth, nchromPeaks);
                }

                painter.setStroke(stroke);

            }

            // Quality is capped at 60 and rescaled into maxQuality units, so a score of 60 reaches
            // the top. For example, with maxQuality 200, a score of 30 maps to 100 (half height).
            // Gap residues only advance x.
            private void drawQualityBars(GeneiousGraphics2D painter, int firstResidue, int lastResidue, int x0, int yStart, int yEnd, double residueWidth) {
                double maxQualityReported = 60;

                double x = x0;

                for (int i = firstResidue; i <= lastResidue; i++) {
                    if (residues.charAt(i) == '-') {
                        x += residueWidth;
                        continue;
                    }

                    int quality = this.graph.getSequenceQuality(i);

                    quality = (int) Math.min(quality, maxQualityReported);

                    int y = scaleY((int) (maxQuality * ( quality / maxQualityReported)), yStart, yEnd);
                    // Height of the previous residue, or the bottom edge at residue 0, so the
                    // vertical edge drawn below joins the two bars into a step outline.
                    int yPrev = i > 0 ? scaleY((int) (maxQuality * (Math.min(this.graph.getSequenceQuality(i - 1), maxQualityReported) / maxQualityReported)), yStart, yEnd) : yEnd;

                    // Residues wider than four pixels get a pale fill plus a darker top edge and
                    // step; narrower ones get a single mid-tone fill with no outline.
                    if (residueWidth > 4) {
                        painter.setColor(new Color(231, 249, 255));
                        painter.fillRect((int) x, y, (int) residueWidth + 1, yEnd - y);
                        painter.setColor(new Color(102, 167, 255));
                        
                        painter.drawLine((int) x, y, (int) (x + residueWidth), y);
                        painter.drawLine((int) x, y, (int) x, yPrev);
                    } else {
                        painter.setColor(new Color(201, 227, 255));
                        painter.fillRect((int) x, y, (int) residueWidth + 1, yEnd - y);
                    }
                    x += residueWidth;
                }
            }

            private void drawTraces(GeneiousGraphics2D painter, int firstResidue, int lastResidue, int x0, int yStart, int x1, int yEnd, double residueWidth, int nchromPeaks) {
                int firstVisible = firstResidue;
                if (residues.charAt(firstVisible) == '-') {
                    while (residues.charAt(firstVisible) == '-' && firstVisible < lastResidue) ++firstVisible;
                }

                int lastVisible = lastResidue;
                if (residues.charAt(lastVisible) == '-') {
                    while (residues.charAt(lastVisible) == '-' && lastVisible > firstVisible) --lastVisible;
                }

                // Sample range from the residue before the first to the residue after the last; a
                // negative position means the residue has no mapping, so the range widens to the
                // chromatogram's start or end.
                int nchromPositions0 = this.graph.getChromatogramPositionForResidue(Math.max(firstResidue - 1, 0));
                int nchromPositions1 = this.graph.getChromatogramPositionForResidue(Math.min(lastResidue + 1, residues.length() - 1));

                if (nchromPositions0 < 0) nchromPositions0 = 0;
                if (nchromPositions1 < 0) nchromPositions1 = graph.getChromatogramLength();

                int nMax = 1000;

                // Initial point-buffer size, capped at 1000; the buffers double through growArray
                // when nearly full, so this is only a starting capacity.
                int nPointsToDraw = Math.min(nchromPositions1 - nchromPositions0 + lastResidue - firstResidue, nMax);

                if (nPointsToDraw <= 0) {
                    nPointsToDraw = 1000;
                    // A one-residue sequence has no neighbour to bound it, so its sample window is
                    // widened by five samples on each side.
                    if (this.graph.getSequenceLength() == 1) {
                        nchromPositions0 = Math.max(nchromPositions0 - 5, 0);
                        nchromPositions1 = Math.min(nchromPositions1 + 5, graph.getChromatogramLength() - 1);
                    }
                    else {
                        assert false : "graph fail: " + nchromPositions1 + ", " + nchromPositions0 + ", " + lastResidue + ", " + firstResidue;
                    }
                }

                int[] x = new int[nPointsToDraw];
                int[] y = new int[nPointsToDraw];

                // One polyline per base, drawn in that base's colour; the x and y buffers are
                // reused across bases with count reset.
                for (int base = 0; base < 4; base++) {

                    int count = 0;

                    if (residueWidth > 2) {
                        painter.setColor(stateColors[base]);
                    } else {
                        painter.setColor(Color.lightGray);
                    }

                    boolean forceNewLinesOnNextGap = false;

                    double sampleWidth = (nchromPositions1 - nchromPositions0 + 1) / (x1 - x0 + 1);
                    for (int i = firstResidue; i <= lastResidue; i++) {
                        // A gap ends the current polyline so the trace does not bridge the gap,
                        // and marks the next residue to start a fresh segment.
                        if (residues.charAt(i) == '-') {
                            forceNewLinesOnNextGap = true;
                            if (count > 1) {
                                painter.drawPolyLine(x, y, count);
                                count = 0;
                            }
                            continue;
                        }

                        // Each residue covers the samples from its own chromatogram position up to
                        // the next mapped residue's position; the last residue runs to its own
                        // position plus one residue's width of samples, limited by the
                        // chromatogram length.
                        int start = nchromPositions0, end = nchromPositions1;
                        if (this.graph.getSequenceLength() != 1) {
                            start = this.graph.getChromatogramPositionForResidue(i);
                            if (i + 1 < residues.length()) {
                                end = this.graph.getChromatogramPositionForResidue(i + 1);
                            } else {
                                int maxPos = this.graph.getChromatogramPositionForResidue(residues.length() - 1);
                                maxPos = Math.max(maxPos, start + (int) (residueWidth / sampleWidth));
                                end = Math.min(this.graph.getChromatogramLength(), maxPos + 1);
                            }
                        }

                        int forward = 1;
                        while (i + forward + 1 < residues.length() && (end = this.graph.getChromatogramPositionForResidue(i + forward)) < 0) ++forward;
                        end = Math.min(this.graph.getChromatogramLength(), end);

                        int leftCenter = x0 + (int)(((i - firstResidue)  * residueWidth) + residueWidth / 2);
                        int rightCenter = x0 + (int)((((i - firstResidue) + 1) * residueWidth) + residueWidth / 2);

                        // Pixels per sample for this residue, the span between the two residue
                        // centres divided by the sample count, so each residue's samples fill its
                        // own slot.
                        sampleWidth = (double) (rightCenter - leftCenter + 1) / (end - start + 1);

                        int xMidPoint = leftCenter + (int) residueWidth / 2;

                        // At the first residue, or just after a gap, the samples are pulled back
                        // by half the residue's span and the start x is moved left to match, so
                        // the trace starts before the peak rather than at it.
                        if (i == firstResidue || forceNewLinesOnNextGap) {
                            int oldStart = start;
                            start = Math.max(0, start - (end - start) / 2);
                            leftCenter -= (int)((oldStart - start) * sampleWidth);
                        }

                        int lastX = 0;

                        int lastY = Integer.MAX_VALUE;

                        for (int p = start; p < end; p++) {
                            if (count >= x.length - 2) {
                                x = growArray(x);
                                y = growArray(y);
                            }

                            int nextX = leftCenter + (int)(sampleWidth * (p - start));

                            // Several samples can round to the same pixel column; only the first
                            // is kept.
                            if (nextX == lastX) {
                                continue;
                            }

                            // When the next residue is a gap, the trace stops at the middle of
                            // this residue's slot.
                            if (residues.length() - 1 > i && residues.charAt(i + 1) == '-' && nextX >= xMidPoint) {
                                break;
                            }

                            lastX = nextX;

                            int chromValue = this.graph.getChromatogramValue(base, p);

                            int nextY = scaleY(chromValue, yStart, yEnd);

                            // keep points at or below the top edge, clipping the trace where it crosses it
                            if (nextY >= yStart && lastY >= yStart) {
                                x[count] = nextX;
                                y[count] = nextY;
                                count++;
                            } else if (nextY >= yStart || lastY >= yStart) {
                                x[count] = interpolate(lastX, lastY, nextX, nextY, yStart);
                                y[count] = yStart;
                                count++;
                            }
                            lastY = nextY;
                        }
                        forceNewLinesOnNextGap = false;
                    }
                    painter.drawPolyLine(x, y, count);
                }
            }

            // Paints one grey bar per non-gap residue, as tall as the strongest signal of any base
            // across that residue's samples.
            private void drawPeaks(GeneiousGraphics2D painter, int firstResidue, int lastResidue, int x0, int yStart, int x1, int yEnd, double residueWidth, int nchromPeaks) {

                double x = x0;
                
                for (int i = firstResidue; i <= lastResidue; i++) {

                    if (residues.charAt(i) == '-') {
                        x += residueWidth;
                        continue;
                    }


                    int max = 0;
                    int start = this.graph.getChromatogramPositionForResidue(i);
                    int end = Math.max(nchromPeaks - 1, start);
                    int forward = 1;
                    while (i + forward + 1 < residues.length() && (end = this.graph.getChromatogramPositionForResidue(i + forward++)) < 0);
                    for (int base = 0; base < 4; base++) {
                        for (int j = start; j <= end; j++) {
                            max = Math.max(max, this.graph.getChromatogramValue(base, j));
                        }
                    }
                    int y = scaleY(max, yStart, yEnd);
                    painter.setColor(Color.lightGray);
                    // Width is computed from the rounded end minus the rounded start so adjacent
                    // bars tile exactly; e.g. x 10.6 and width 1.5 give 12 - 10 = 2.
                    painter.fillRect((int) x, y, (int) (x + residueWidth) - (int) (x), yEnd - y);
                    x += residueWidth;
                }
            }

            private int[] growArray(int[] arr) {

                int[] arr2 = new int[arr.length * 2];
                System.arraycopy(arr, 0, arr2, 0, arr.length);
                return arr2;
            }

            // Returns the x at which the segment from (x0,y0) to (x1,y1) reaches the given level,
            // using the segment's slope from whichever end lies below that level.
            private int interpolate(int x0, int y0, int x1, int y1, int level) {
                if (y0 < level && y1 < level) {
                    return x0;
                } else if (y0 < level) {
                    return (int)(x0 + (level - y0) /((double) (y1 - y0) / (x1 - x0)));
                } else if (y1 < level) {
                    return (int)(x1 + ((level - y1) / ((double) (y1 - y0) / (x1 - x0))));
                } else {
                    return -1;
                }
            }

            // Linear map from value 0..maxQuality to the bottom..top of the band whichever way
            // round the edges are passed; e.g. edges 10 and 50 with maxQuality 100 put a value of
            // 50 at 50 - 50*40/100 = 30. Values above maxQuality land above the top edge.
            private int scaleY(int value, int yStart, int yEnd) {
                int max, min;
                if (yStart < yEnd) {
                    min = yStart;
                    max = yEnd;
                } else {
                    min = yEnd;
                    max = yStart;
                }

                return max - value * (max - min) / maxQuality;
            }

            @Override
            public int getDefaultHeight() {
                return isProtein ? 20 : 40;
            }


            // Accepts exactly one sequence and one graph and throws otherwise; clearing maxQuality
            // and stateColors makes the next draw rebuild both for the new data.
            public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> graphs, boolean forSlidingWindow) {

                if (sequences.size() != 1 || graphs.size() != 1) {
                    throw new IllegalArgumentException("Expected one sequence & graph, but got " + sequences.size() + ", " + graphs.size());
                }

                this.residues = sequences.get(0);
                this.graph = graphs.get(0);

                maxQuality = 0;

                stateColors = null;
            }

            // Uses the viewer's foreground colour for each canonical base. If any two match, it
            // tries darker versions of the background colours instead. If those still match, every
            // base is drawn in black.
            private void initColors() {
                int stateCount = Nucleotides.getCanonicalStateCount();
                stateColors = new Color[stateCount];

                boolean collision = false;
                for (int i = 0; i < stateCount; i++) {
                    stateColors[i] = getCurrentForegroundColorFor(Nucleotides.getState(i).getCode().charAt(0));

                    for (int j = 0; j < i; j++) {
                        if (stateColors[i] == stateColors[j]) {
                            collision = true;
                            break;
                        }
                    }
                }

                if (collision) {
                    collision =false;
                    for (int i = 0; i < stateCount; i++) {
                        stateColors[i] = getCurrentBackgroundColorFor(Nucleotides.getState(i).getCode().charAt(0));

                        if (stateColors[i] != null) {
                            stateColors[i] = stateColors[i].darker();
                        }

                        for (int j = 0; j < i; j++) {
                            if (stateColors[i] == stateColors[j]) {
                                collision = true;
                                break;
                            }
                        }
                    }
                }

                if (collision) {

                    stateColors[0] = new Color(0x000000);
                    stateColors[1] = new Color(0x000000);
                    stateColors[2] = new Color(0x000000);
                    stateColors[3] = new Color(0x000000);
                }
            }
        };

    }
}
