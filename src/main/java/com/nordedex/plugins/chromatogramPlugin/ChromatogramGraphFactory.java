/*
 * Supplies a chromatogram track drawn above the residues of a single nucleotide sequence. The
 * factory hands out a MySequenceGraph, which receives its sequence and trace data through
 * setResidues and then paints through draw. draw first sizes the vertical axis from the visible
 * trace peaks, or from qualities. It then draws quality bars, full traces when residues are wide,
 * or grey per-residue blocks when they are narrow. Mouse press and drag events change a vertical
 * zoom factor that the next draw applies, and draw in turn updates the graph height and the
 * dragEnabled flag that those handlers read.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

class ChromatogramGraphFactory extends SequenceGraphFactory {

    /**
     * Number of trace channels; draw and the trace loops visit indices 0 to 3, which
     * isChannelHidden maps to A, C, G and T.
     */
    private static final int CHANNEL_COUNT = 4;

    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet sequenceAlphabet, boolean shouldSupportSlidingWindowScores, boolean canBeGeneralGraph, boolean isGeneralGraph) {
        // A graph is offered only for requests that need no sliding-window scores and allow a
        // general graph; every other request gets null.
        if(!shouldSupportSlidingWindowScores && canBeGeneralGraph) {
            // This branch only runs when shouldSupportSlidingWindowScores is false, so graphs made
            // here are never compact and default to a height of 40.
            return new MySequenceGraph(shouldSupportSlidingWindowScores);
        }
        return null;
    }

    public static class MySequenceGraph extends SequenceGraph {

        /**
         * Trace data and the matching sequence, both replaced by setResidues; draw returns at once
         * until chromatogram is set.
         */
        NucleotideGraph chromatogram;
        SequenceCharSequence sequence;

        boolean visible = true;
        boolean showing = true;
        /**
         * Trace colour for each channel index, built by initStateColors; setResidues clears it.
         */
        Color[] stateColors;

        private Options options;

        private Options.BooleanOption showQualityOption;
        private Options.BooleanOption adenineOption;
        private Options.BooleanOption guanineOption;
        private Options.BooleanOption cytosineOption;
        private Options.BooleanOption thymineOption;

        private final boolean compact;

        /**
         * Builds one horizontally aligned row of five checkboxes, one per base plus quality, all
         * on by default. draw and isChannelHidden read their values on every paint, so a toggle
         * takes effect on the next draw.
         */
        public MySequenceGraph(boolean compact) {
            this.compact = compact;
            options = new Options(ChromatogramGraphFactory.class);
            options.setHorizontallyCompact(true);

            options.beginAlignHorizontally("", false);
            adenineOption = options.addBooleanOption("a", "A", true);
            guanineOption = options.addBooleanOption("g", "G", true);
            cytosineOption = options.addBooleanOption("c", "C", true);
            thymineOption = options.addBooleanOption("t", "T", true);
            showQualityOption = options.addBooleanOption("showQuality", "Qual", true);
            options.endAlignHorizontally();
        }

        public String getLegendName() {
            return "";
        }

        public Location getDefaultLocation() {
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

        /**
         * Vertical zoom, applied in draw as a divisor of the axis maximum; mouse dragging keeps it
         * between 0.1 and 10.
         */
        private double verticalScale = 1;

        /**
         * Zoom, inverted y and x recorded at the last accepted press; every drag measures from
         * them until the next press.
         */
        private double scaleAtPress = verticalScale;
        private int pressOffset = 0;
        private int pressX = 0;
        /**
         * Pixel height of the graph, starting at 50 and overwritten by each draw so the drag maths
         * matches the last painted size.
         */
        private int graphHeight = 50;
        /**
         * Set by draw to true only when traces or residue blocks were painted; it gates both
         * dragging and the resize cursor.
         */
        private boolean dragEnabled = true;

        /**
         * Turns a component y, which grows downward, into a height measured up from the bottom of
         * the graph.
         */
        private int invertY(int y) { return graphHeight - y; }

        /**
         * Converts vertical drag distance into a logarithmic zoom, where each graphHeight of
         * travel multiplies the scale by 10.
         */
        public void mouseDragged(MouseEvent e) {
            if(!isDragEvent(e)) return;
            boolean isHorizontal = isHorizontalDrag(e);

            int y;
            if(isHorizontal) {
                y = pressOffset;
            }
            else {
                y = invertY(e.getY());
            }
            // initialY is the height that would give scaleAtPress under the formula below, so
            // relativeY equals initialY plus the drag distance and the zoom continues from its
            // value at the press. Example with graphHeight 50 and scaleAtPress 1: initialY is 50,
            // and pressing at height 30 then dragging to 40 gives relativeY 60 and a scale of
            // 10^0.2, about 1.58.
            double initialY = (1 + Math.log10(scaleAtPress)) * graphHeight;
            double difference = (pressOffset - initialY);
            double relativeY = y - difference;
            // Clamping relativeY to 0..2*graphHeight bounds the scale to 0.1..10. Overshooting far
            // below (by more than 25) or far above (past three graph heights) is treated as a
            // horizontal drag, which keeps the old scale.
            if(relativeY < 0) {
                if(relativeY < -25) {
                    isHorizontal = true;
                }
                relativeY = 0;
            }
            if(relativeY > 2 * graphHeight) {
                if(relativeY > graphHeight * 3) {
                    isHorizontal = true;
                }
                relativeY = 2 * graphHeight;
            }
            verticalScale = Math.pow(10, (1.0 * relativeY / graphHeight - 1));
            // A horizontal drag restores the zoom and leaves the event unconsumed for other
            // handlers; only a vertical zoom consumes it.
            if(isHorizontal) {
                verticalScale = scaleAtPress;
            }
            else {
                e.consume();
            }
        }

        /**
         * A drag counts as horizontal only when the x distance is at least the y distance and at
         * least 5 pixels. So dx 6 with dy 3 is horizontal, while dx 4 with dy 0 still counts as
         * vertical.
         */
        private boolean isHorizontalDrag(MouseEvent e) {
            int dx = Math.abs(e.getX() - pressX);

            final int rawDy = invertY(e.getY()) - pressOffset;
            int dy = Math.abs(rawDy);
            if(dx < dy) return false;
            else return dx >= 5;
        }

        /**
         * Accepts only the first mouse button with no other buttons or modifier keys held, and
         * only while draw has left dragging enabled.
         */
        private boolean isDragEvent(MouseEvent e) {
            return e.getButton() == MouseEvent.BUTTON1 && e.getModifiers() == MouseEvent.BUTTON1_MASK && dragEnabled;
        }

        /**
         * Records the press point and current zoom that mouseDragged measures from; a rejected
         * press leaves the previous reference in place.
         */
        public void mousePressed(MouseEvent e) {
            if(!isDragEvent(e)) return;

            pressX = e.getX();
            pressOffset = invertY(e.getY());
            scaleAtPress = verticalScale;
        }

        /**
         * Shows a vertical resize cursor while the zoom can be dragged, and null otherwise.
         */
        public Cursor getCursor() {
            if(dragEnabled){
                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            } else {
                return null;
            }
        }

        /**
         * Quality that fills the full bar height; drawQualityBars clamps each quality into 0..60
         * before scaling.
         */
        private static final double MAX_QUALITY = 60;

        /**
         * Doubles capacity and keeps the existing points in order; called when the trace buffers
         * fill.
         */
        private int[] growArray(int[] array) {
            int[] result = new int[array.length * 2];
            System.arraycopy(array, 0, result, 0, array.length);
            return result;
        }

        /**
         * Maps a value in 0..maxValue to a pixel row between two bounds given in either order,
         * with 0 at the larger row and maxValue at the smaller. Example: bounds 10 and 60,
         * maxValue 100 and value 50 give 10 + 50 - 25 = 35. The division truncates toward zero.
         */
        private int scaleValue(int value, int top, int bottom, int maxValue) {
            final int displayHeight;
            final int offset;
            if(top < bottom) {
                offset = top;
                displayHeight = bottom - top;
            }
            else {
                offset = bottom;
                displayHeight = top - bottom;
            }
            return offset + displayHeight - value * displayHeight / maxValue;
        }

        public void draw(GeneiousGraphics2D g, int firstResidue, int lastResidue, int startX, int startY, int endX, int endY, double residueWidth, int i, int j, int selectionBase, int padY) {
            if(chromatogram == null) return;
            graphHeight = endY - startY;

            // The first pass gathers the maximum, sum and sum of squares of each visible channel's
            // value at every on-screen residue's peak position, skipping positions outside the
            // trace.
            final int chromatogramLength = chromatogram.getChromatogramLength();

            int maxChromatogramValue = Integer.MIN_VALUE;
            float sum = 0;
            float sumSquared = 0;
            int pointsAdded = 0;
            if(stateColors == null) {
                initStateColors();
            }
            for(int channel = 0; channel < CHANNEL_COUNT; channel++) {
                if(!isChannelHidden(channel) && chromatogram.hasChromatogramValues(channel)) {
                    if(chromatogram.hasChromatogramPositionsForResidues()) {
                        for(int i1 = firstResidue; i1 <= lastResidue; i1++) {
                            int chromIndex = chromatogram.getChromatogramPositionForResidue(i1);
                            if(chromIndex >= 0 && chromIndex < chromatogram.getChromatogramLength()) {
                                final int point = chromatogram.getChromatogramValue(channel, chromIndex);
                                maxChromatogramValue = Math.max(maxChromatogramValue, point);
                                pointsAdded++;
                                sum += point;
                                sumSquared += point * point;
                            }
                        }
                    }
                }
            }
            // If the visible channels contribute nothing, the axis is sized from the sequence
            // qualities instead, skipping residues whose quality is Integer.MIN_VALUE.
            if(sum == 0 && chromatogram.hasSequenceQualities()) {
                for(int i1 = firstResidue; i1 <= lastResidue; i1++) {
                    final int quality = chromatogram.getSequenceQuality(i1);
                    if(quality == Integer.MIN_VALUE) continue;
                    maxChromatogramValue = Math.max(maxChromatogramValue, quality);
                    pointsAdded++;
                    sum += quality;
                    sumSquared += quality * quality;
                }
            }

            // The axis top is the smaller of mean plus three standard deviations and the true
            // maximum, so a few tall peaks do not flatten the rest; it is then raised to at least
            // 30. Example: mean 200, deviation 100 and maximum 900 give 500.
            float mean = (float)sum / (float)pointsAdded;
            double stdDev = Math.sqrt((sumSquared - pointsAdded * mean * mean)/(pointsAdded - 1));
            final int worstOnScreenValue = (int)Math.min(mean + 3.0 * stdDev, maxChromatogramValue);

            maxChromatogramValue = Math.max(worstOnScreenValue, 30);

            // Colours are rebuilt on every draw from the current residue colours.
            initStateColors();

            g.setStroke(new BasicStroke(1));

            // Quality bars need both the option and quality data in the chromatogram.
            boolean showQuality = (Boolean)showQualityOption.getValue() && chromatogram.hasSequenceQualities();

            if(showQuality) {
                drawQualityBars(g, firstResidue, lastResidue, startX, startY, endY, residueWidth, maxChromatogramValue);
            }

            // Dividing by the zoom raises the traces: at scale 2 the axis top halves and peaks
            // draw twice as tall. The floor of 1 keeps the later division in scaleValue away from
            // zero.
            final int effectiveMaxChromValue = Math.max((int)(maxChromatogramValue / verticalScale), 1);
            // dragEnabled is cleared here and set again only on the branches that draw traces or
            // blocks, so zoom dragging is offered only when a zoomable plot is on screen.
            dragEnabled = false;
            if(chromatogram.hasChromatogramPositionsForResidues() && chromatogram.getChromatogramLength() != 0) {
                Stroke oldStroke = g.getStroke();
                // Line width is the pixels per residue divided by 20, kept between 1 and 3. For
                // example, 800 pixels over 10 residues gives 4, which is clamped to 3.
                Stroke stroke = new BasicStroke(Math.min(Math.max(1f * (endX - startX) / (1 + lastResidue - firstResidue) / 20, 1), 3));
                g.setStroke(stroke);
                // Residues wider than 2 pixels get full traces. Narrower ones get grey blocks,
                // unless quality bars are shown, in which case only the bars appear.
                if(residueWidth > 2) {
                    dragEnabled = true;
                    drawChromatogramTraces(g, firstResidue, lastResidue, startX, startY, endX, endY, residueWidth, chromatogramLength, effectiveMaxChromValue);
                }
                else if(!showQuality) {
                    drawResidueBlocks(g, firstResidue, lastResidue, startX, startY, endX, endY, residueWidth, chromatogramLength, effectiveMaxChromValue);
                    dragEnabled = true;
                }
                g.setStroke(oldStroke);
            }
        }

        /**
         * Draws one bar per non-gap residue, its height being the residue's quality clamped to
         * 0..60 and stretched to maxAmplitude. Gaps only advance x, so later bars stay aligned
         * with their residues.
         */
        private void drawQualityBars(GeneiousGraphics2D g, int firstResidue, int lastResidue, int startX, int startY, int endY, double residueWidth, int maxAmplitude) {
            double usedMaxQuality = MAX_QUALITY;
            double currentX = startX;
            for(int i = firstResidue; i <= lastResidue; i++) {
                if(sequence.charAt(i) == '-') {
                    currentX += residueWidth;
                }
                else {
                    final int thisY = scaleValue((int)(maxAmplitude * (Math.max(0, Math.min(chromatogram.getSequenceQuality(i), usedMaxQuality)) / usedMaxQuality)), startY, endY, maxAmplitude);
                    // lastY is the previous residue's bar top, used for the left edge that joins
                    // the two steps; at residue 0 it is the bottom edge.
                    final int lastY = i > 0 ? scaleValue((int)(maxAmplitude * (Math.max(0, Math.min(chromatogram.getSequenceQuality(i - 1), usedMaxQuality)) / usedMaxQuality)), startY, endY, maxAmplitude) : endY;
                    // Wide residues get a filled bar outlined on its top and left edges, forming a
                    // stepped profile; narrow ones get only a fill.
                    if(residueWidth > 4) {
                        g.setColor(new Color(231, 249, 255));
                        g.fillRect((int)currentX, thisY, (int)residueWidth + 1, endY - thisY);
                        g.setColor(new Color(102, 167, 255));
                        g.drawLine((int)(currentX), thisY, (int)(currentX + residueWidth), thisY);
                        g.drawLine((int)(currentX), thisY, (int)(currentX), lastY);
                    }
                    else {
                        g.setColor(new Color(201, 227, 255));
                        g.fillRect((int)(currentX), thisY, (int)residueWidth + 1, endY - thisY);
                    }
                    currentX += residueWidth;
                }
            }
        }

        /**
         * Maps a channel index to its option (0 A, 1 C, 2 G, 3 T). A channel is hidden when its
         * box is off, and any index outside 0..3 counts as hidden.
         */
        private boolean isChannelHidden(int channel) {
            switch (channel) {
                case 0:if((Boolean)adenineOption.getValue()) return false;
                break;
                case 1:if((Boolean)cytosineOption.getValue()) return false;
                break;
                case 2:if((Boolean)guanineOption.getValue()) return false;
                break;
                case 3:if((Boolean)thymineOption.getValue()) return false;
                break;
            }
            return true;
        }

        /**
         * Draws one polyline per visible channel. Each residue's stretch of trace runs from its
         * peak position to the next residue's and is placed between the centres of the two
         * residues' columns.
         */
        private void drawChromatogramTraces(GeneiousGraphics2D g, int firstResidue, int lastResidue, int startX, int startY, int endX, int endY, double residueWidth, int chromatogramLength, int effectiveMaxChromValue) {
            int first = Math.min(firstResidue, lastResidue);
            int last = Math.max(firstResidue, lastResidue);
            // nearFirst and nearLast extend the range by one residue on each side but stay within
            // the sequence's non-gap span, so the buffer estimate covers the trace just off
            // screen.
            int nearFirst = Math.min(Math.max(first - 1, sequence.getLeadingGapsLength()), sequence.length() - sequence.getTrailingGapsLength() - 1);
            int adjustedStart = chromatogram.getChromatogramPositionForResidue(nearFirst);
            final int nearLast = Math.max(Math.min(last + 1, sequence.length() - sequence.getTrailingGapsLength() - 1), 0);
            int adjustedEnd = chromatogram.getChromatogramPositionForResidue(nearLast);

            // A negative position means the residue has no peak; the range then falls back to the
            // trace start or end.
            if(adjustedStart < 0) adjustedStart = 0;
            if(adjustedEnd < 0) adjustedEnd = chromatogram.getChromatogramLength();

            // The initial buffer size is the trace span plus the residue count, capped at 1000,
            // and growArray enlarges it as needed. When the span is not positive, 1000 is used,
            // and a one-residue sequence is widened by 5 trace points on each side.
            int pointsToDraw = Math.min(adjustedEnd - adjustedStart + last - first, 1000);
            if(pointsToDraw <= 0) {
                pointsToDraw = 1000;
                if(sequence.getInternalSequenceLength() == 1) {
                    adjustedStart = Math.max(adjustedStart - 5, 0);
                    adjustedEnd = Math.min(adjustedEnd + 5, chromatogram.getChromatogramLength() - 1);
                }
                else {
                    assert false : "graph fail: " + adjustedEnd + ", " + adjustedStart + ", " + last + ", " + first;
                }
            }
            int[] xPoints = new int[pointsToDraw];
            int[] yPoints = new int[pointsToDraw];

            for(int channel = 0; channel < CHANNEL_COUNT; channel++) {
                if(!isChannelHidden(channel)) {
                    int yIndex = 0;
                    if(residueWidth > 2) {
                        g.setColor(stateColors[channel]);
                    }
                    else {
                        g.setColor(Color.lightGray);
                    }

                    // prevGap records that the last residue was a gap, so the next trace segment
                    // gets the half-residue lead-in below.
                    boolean prevGap = false;
                    double xScale = (1 + adjustedEnd - adjustedStart) / (1 + endX - startX);
                    for(int i = first; i <= last; i++) {
                        // A gap ends the current polyline so no line is drawn across it; a run of
                        // a single point is dropped.
                        if(sequence.charAt(i) == '-') {
                            prevGap = true;
                            if(yIndex > 1) {
                                g.drawPolyLine(xPoints, yPoints, yIndex);
                                yIndex = 0;
                            }
                        }
                        else {

                            int startChrom;
                            int nextChrom;
                            // A one-residue sequence draws the whole adjusted range as its
                            // segment; otherwise the segment runs from this residue's peak to the
                            // next one's.
                            if(sequence.getInternalSequenceLength() == 1) {
                                startChrom = adjustedStart;
                                nextChrom = adjustedEnd;
                            }
                            else {
                                startChrom = this.chromatogram.getChromatogramPositionForResidue(i);
                                if(i + 1 < sequence.length()) {
                                    nextChrom = this.chromatogram.getChromatogramPositionForResidue(i + 1);
                                }
                                else {
                                    // For the last residue the segment runs past its peak by about
                                    // one residue width in trace points, capped at the trace
                                    // length.
                                    nextChrom = Math.max(this.chromatogram.getChromatogramPositionForResidue(sequence.length() - 1), startChrom + (int)(residueWidth / xScale)) + 1;
                                    nextChrom = Math.min(this.chromatogram.getChromatogramLength(), nextChrom);
                                }
                            }

                            int j = 1;
                            while(i + j + 1 < sequence.length() && (nextChrom = this.chromatogram.getChromatogramPositionForResidue(i + j++)) < 0) ;
                            if(nextChrom < 0) nextChrom = this.chromatogram.getChromatogramLength();
                            nextChrom = Math.min(this.chromatogram.getChromatogramLength(), nextChrom);
                            // These are the column centres of residues i and i+1, so each peak
                            // lands mid-residue. Example for the xScale below: residueWidth 20
                            // with peaks at 100 and 111 gives 21 / 12, about 1.75 pixels per
                            // point.
                            int startXForChar = startX + (int)(((i - first) * residueWidth) + (residueWidth / 2));
                            int endXForNextChar = startX + (int)(((i - first + 1) * residueWidth) + (residueWidth / 2));

                            // pixels per chromatogram point for this residue
                            xScale = (double)(endXForNextChar - startXForChar + 1) / (nextChrom - startChrom + 1);
                            // Right edge of residue i's column (its centre plus half a width);
                            // before a gap the trace stops here.
                            int midXCoordForCurrentChar = startXForChar + (int)residueWidth / 2;

                            // at the left edge or after a gap, start the trace half a residue earlier
                            if(i == first || prevGap) {
                                int startTrace = startChrom;
                                // Example: startChrom 100 with nextChrom 112 moves the start to 94
                                // and shifts the first x left by 6 * xScale pixels.
                                startChrom = Math.max(0, startChrom - (nextChrom - startChrom) / 2);
                                startXForChar -= (int)((startTrace - startChrom) * xScale);
                            }

                            int previousX = 0;
                            // previousY starts at Integer.MAX_VALUE so the first point is treated
                            // as following an in-range point.
                            int previousY = Integer.MAX_VALUE;
                            for(int chromPos = startChrom; chromPos < nextChrom; chromPos++) {
                                // Keeps two free slots before writing, growing both buffers
                                // together.
                                if(yIndex >= xPoints.length - 2) {
                                    xPoints = growArray(xPoints);
                                    yPoints = growArray(yPoints);
                                }
                                int xCoord = startXForChar;
                                xCoord += (int)(xScale * (chromPos - startChrom));
                                // Only one point per pixel column is kept; later points landing on
                                // the same x are skipped.
                                if(xCoord == previousX) {
                                    continue;
                                }
                                else {
                                    // When the next residue is a gap, the trace stops at the right
                                    // edge of this residue's column.
                                    if(sequence.length() - 1 > i && sequence.charAt(i + 1) == '-') {
                                        if(xCoord >= midXCoordForCurrentChar) {
                                            break;
                                        }
                                    }
                                    previousX = xCoord;
                                    int value = chromatogram.getChromatogramValue(channel, chromPos);
                                    // endY is passed as the first bound so a value of 0 sits on
                                    // the bottom edge.
                                    int yCoord = scaleValue(value, endY, startY, effectiveMaxChromValue);
                                    // points above the top edge are dropped; crossings are clipped to the edge
                                    if(yCoord >= startY || previousY >= startY) {
                                        if(yCoord >= startY && previousY >= startY) {
                                            xPoints[yIndex] = xCoord;
                                            yPoints[yIndex] = yCoord;
                                        }
                                        else {
                                            xPoints[yIndex] = interpolateCrossing(previousX, previousY, xCoord, yCoord, startY);
                                            yPoints[yIndex] = startY;
                                        }
                                        yIndex++;
                                    }
                                    previousY = yCoord;
                                }
                            }
                            prevGap = false;
                        }
                    }
                    // Flushes the remaining points of this channel after the last residue.
                    g.drawPolyLine(xPoints, yPoints, yIndex);
                }
            }
        }

        /**
         * Estimates the coordinate at which a line will cross the given value
         *
         * @param firstX First x point
         * @param firstY First y point
         * @param lastX  Last x point
         * @param lastY  Last y point
         * @param value  The value which to estimate when the line will cross
         * @return the interpolated x coordinate
         */
        private int interpolateCrossing(int firstX, int firstY, int lastX, int lastY, int value) {
            // When both ends lie below value, the first x is returned; when neither does, -1 is
            // returned; otherwise x is solved along the line. Example: (0, 5) to (10, 15) with
            // value 10 has slope 1 and gives 5.
            if(firstY < value && lastY < value) return firstX;
            else if(firstY < value) {
                double slope = (double)(lastY - firstY) / (lastX - firstX);
                int result = (int)(firstX + (value - firstY) / slope);
                return result;
            }
            else if(lastY < value) {
                double slope = (double)(lastY - firstY) / (lastX - firstX);
                return (int)(lastX + (value - lastY) / slope);
            }
            else {
                return -1;
            }
        }

        /**
         * Draws one light grey bar per non-gap residue. Its height is the largest value in any of
         * the four channels, hidden or not, from the residue's peak to the next residue's peak
         * inclusive.
         */
        private void drawResidueBlocks(GeneiousGraphics2D g, int firstResidue, int lastResidue, int startX, int startY, int endX, int endY, double residueWidth, int chromatogramLength, int effectiveMaxChromValue) {
            double currentX = startX;
            for(int i = firstResidue; i <= lastResidue; i++) {
                if(sequence.charAt(i) == '-') {
                    currentX += residueWidth;
                }
                else {
                    int chromPos = chromatogram.getChromatogramPositionForResidue(i);
                    // nextChrom starts at the last trace index, or at chromPos if that is larger,
                    // and keeps that value only when the forward scan below does not run.
                    int nextChrom = Math.max(chromatogramLength - 1, chromPos);
                    int j = 1;
                    while(i + j + 1 < sequence.length() && (nextChrom = chromatogram.getChromatogramPositionForResidue(i + j++)) < 0) ;
                    int maxChromValue = 0;
                    for(int channel = 0; channel < CHANNEL_COUNT; channel++) {
                        for(int chrom = chromPos; chrom <= nextChrom; chrom++) {
                            int value = chromatogram.getChromatogramValue(channel, chrom);
                            maxChromValue = Math.max(maxChromValue, value);
                        }
                    }
                    final int end = endY;
                    int offset = startY;
                    int yOffset = scaleValue(maxChromValue, offset, end, effectiveMaxChromValue);
                    g.setColor(Color.lightGray);
                    // The width is taken as the difference of the truncated edges, so neighbouring
                    // bars meet without gaps or overlap.
                    g.fillRect((int)(currentX), yOffset, (int)(currentX+residueWidth) - (int)(currentX), endY - yOffset);
                    currentX += residueWidth;
                }
            }
        }

        /**
         * Accepts exactly one sequence and one trace graph, and throws IllegalArgumentException
         * otherwise; clearing stateColors makes the next draw rebuild them.
         */
        public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> graphs, boolean deducedFromAlignment) {
            if(sequences.size() != 1 || graphs.size() != 1) {
                throw new IllegalArgumentException("Expected one sequence & graph, but got " + sequences.size() + ", " + graphs.size());
            }
            sequence = SequenceCharSequence.valueOf(sequences.get(0));
            chromatogram = graphs.get(0);
            stateColors = null;
        }

        /**
         * Uses the foreground colours of the nucleotides, falling back to darkened background colours
         * and then to black when colours are not distinct.
         */
        private void initStateColors() {
            // One entry per canonical nucleotide state; draw indexes it by channel.
            stateColors = new Color[Nucleotides.getCanonicalStateCount()];

            boolean fallback = false;
            boolean matchFound = false;
            for(int i = 0; i < stateColors.length; i++) {
                stateColors[i] = getCurrentForegroundColorFor(Nucleotides.getState(i).getCode().charAt(0));
                for(int j = 0; j < i; j++) {
                    // A duplicate here means the same Color reference as an earlier state.
                    if(stateColors[i] == stateColors[j]) {
                        matchFound = true;
                        break;
                    }
                }
            }
            if(matchFound) {
                // fallback is decided only by the darkened background colours; a null background
                // colour stays null.
                fallback = false;
                for(int state = 0; state < Nucleotides.getCanonicalStateCount(); state++) {
                    stateColors[state] = getCurrentBackgroundColorFor(Nucleotides.getState(state).getCode().charAt(0));
                    if(stateColors[state] != null) {
                        stateColors[state] = stateColors[state].darker();
                    }
                    for(int j = 0; j < state; j++) {
                        if(stateColors[state] == stateColors[j]) {
                            fallback = true;
                            break;
                        }
                    }
                }
            }
            // All four channels turn black when the background colours also repeat.
            if(fallback) {
                stateColors[0] = new Color(0, 0, 0);
                stateColors[1] = new Color(0, 0, 0);
                stateColors[2] = new Color(0, 0, 0);
                stateColors[3] = new Color(0, 0, 0);
            }
        }

        public boolean supportsSlidingWindows() {
            return false;
        }

        /**
         * Default height is 40, or 20 in compact mode.
         */
        public int getDefaultHeight() {
            return compact ? 20 : 40;
        }
    }

}
