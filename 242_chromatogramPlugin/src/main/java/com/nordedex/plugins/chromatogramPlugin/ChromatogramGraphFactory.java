/*
 * Draws a chromatogram track above the residues of a single sequence in the sequence viewer. The
 * factory creates a graph object only for chromatograms that are not part of an alignment. The
 * viewer must call setResidues with exactly one sequence and its NucleotideGraph before draw does
 * anything. Each draw works out a vertical scale from the visible trace or quality values,
 * optionally paints quality bars, then draws per-channel trace polylines or, at narrow residue
 * widths, a grey peak outline. Mouse presses and drags adjust a vertical zoom that later draws
 * use, and draw in turn sets dragEnabled, which gates the mouse handlers and the cursor.
 */
package com.nordedex.plugins.chromatogramPlugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.ColorUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import jebl.evolution.sequences.Nucleotides;

class ChromatogramGraphFactory extends SequenceGraphFactory {

    /**
     * The four trace channels are indexed 0 to 3; isChannelHidden maps them to A, C, G and T in
     * that order.
     */
    private static final int CHANNEL_COUNT = 4;
    /**
     * Quality values are capped here, so a quality of 60 or more fills the full bar height and 30
     * fills half of it.
     */
    private static final double QUALITY_CEILING = 60;

    /**
     * returns a sequence graph that is based on individual residues.
     *
     *
     * @param alphabet   the alphabet of the document being added.
     * @param isAlignment True if the sequence is being added as part of an alignment
     * @param isChromatogram True if the sequence is being added to the viewer as a chromatogram. Note that a
     *                       chromatogram could be added with an amino acid alphabet (for protein chromatograms)
     * @param isContig True if the sequence is being added as part of a contig
     * @return a chromatogram graph. If this factory does not handle this type of graph, it should
     *         return null.
     */
    public SequenceGraph createResidueBasedGraph(SequenceDocument.Alphabet alphabet, boolean isAlignment,
                                                 boolean isChromatogram, boolean isContig) {
        // Because only non-alignment chromatograms get a graph, the flag passed on is always
        // false, so getDefaultHeight returns 40 for graphs made here.
        if(!isAlignment && isChromatogram) {
            return new MySequenceGraph(isAlignment);
        } else {
            return null;
        }
    }


    public static class MySequenceGraph extends SequenceGraph {

        /**
         * Both graph and sequence stay null until setResidues runs; draw returns early while graph
         * is null.
         */
        NucleotideGraph graph;
        SequenceCharSequence sequence;
        boolean isSelectable = true;
        boolean enabled = true;

        /**
         * Per-channel trace colours, indexed like the channels; setResidues clears them so the
         * next draw rebuilds them.
         */
        Color[] channelColors;

        private Options options;
        private Options.BooleanOption showQualityOption;
        private Options.BooleanOption showAOption;
        private Options.BooleanOption showGOption;
        private Options.BooleanOption showCOption;
        private Options.BooleanOption showTOption;
        private Options.BooleanOption animatedOption;

        private final Options.BooleanOption highlightOption;

        private final boolean alignment;

        /**
         * Builds two compact rows of checkboxes: the four base channels plus Animate, then Quality
         * plus Highlight.
         */
        public MySequenceGraph(boolean alignment) {
            this.alignment = alignment;
            options = new Options(ChromatogramGraphFactory.class);
            options.setHorizontallyCompact(true);
            options.beginAlignHorizontally("",false);
            showAOption = options.addBooleanOption("a","A",true);
            showGOption = options.addBooleanOption("g","G",true);
            showCOption = options.addBooleanOption("c","C",true);
            showTOption = options.addBooleanOption("t","T",true);
            animatedOption = options.addBooleanOption("animated", "Animate", false);

            options.endAlignHorizontally();

            options.beginAlignHorizontally("", false);
            showQualityOption = options.addBooleanOption("showQuality","Quality",true);
            highlightOption = options.addBooleanOption("highlight","Highlight",false);
            highlightOption.setDescription("Fades trace sections which match their base call, leaving only mismatching sites in color");
            animatedOption.setDescription("Animates the traces so that they can be seen one at a time");
            // Animate is hidden unless the preference is set, and isAnimated also needs the box to
            // be visible, so a hidden but ticked box has no effect.
            animatedOption.setVisible(UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.ShowAnimatedChromatogramsCheckbox", false));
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

        public boolean isAnimated() {
            return (Boolean)animatedOption.getValue() && animatedOption.isVisible();
        }

        public boolean supportsRenderingLargeRegions() {
            return true;
        }
        /**
         * draw divides the scale height by this, so a zoom of 10 draws peaks ten times taller and
         * 0.1 draws them ten times shorter.
         */
        private double zoom=1;

        /**
         * Zoom and anchor captured by mousePressed; mouseDragged measures every drag step against
         * them rather than against the previous step.
         */
        private double dragStartZoom=1;

        private int dragAnchorY=0;
        private int dragAnchorX=0;

        /**
         * Replaced by endY minus startY on every draw; 50 is used only before the first draw.
         */
        private int trackHeight = 50;

        /**
         * Flips a mouse y so that larger values mean higher up the track, which makes an upward
         * drag zoom in.
         */
        private int toTrackY(int y) {
            return trackHeight - y;
        }
        @Override
        public void mouseDragged(MouseEvent e) {
            // The drag maps the vertical offset from the anchor onto a log zoom. With a start zoom
            // of 1 and a 50 px track, no movement gives pos 50 and zoom 1, 50 px up gives pos 100
            // and zoom 10, and 50 px down gives pos 0 and zoom 0.1. pos is clamped to 0 through
            // twice the track height, so zoom stays between 0.1 and 10.
            if (!isDragStart(e)) {
                return;
            }
            boolean horizontalZoomGesture = isHorizontalDrag(e);
            // For a horizontal gesture the anchor y is used, so any vertical jitter does not
            // change pos.
            int y = horizontalZoomGesture ? dragAnchorY : toTrackY(e.getY());
            double logZoom = 1+Math.log10(dragStartZoom);
            double anchor = dragAnchorY;
            double zoomHeight = trackHeight*logZoom;
            double pos = y-(anchor-zoomHeight);
            // Dragging more than 25 px past the lower limit, or more than a track height past the
            // upper limit, is treated as a horizontal gesture.
            if(pos<0) {
                if(pos<-25) {
                    horizontalZoomGesture = true;
                }
                pos = 0;
            }
            if(pos> 2*trackHeight) {
                if(pos>3*trackHeight) {
                    horizontalZoomGesture = true;
                }
                pos = 2*trackHeight;
            }
            double dragZoom = pos/ trackHeight;
            this.zoom = Math.pow(10,dragZoom-1);
            // A horizontal gesture restores the starting zoom and leaves the event unconsumed, so
            // other handlers still receive it.
            if(horizontalZoomGesture) {
                this.zoom = dragStartZoom;
            } else {
                e.consume();
            }
        }

        /**
         * A drag counts as horizontal once it has moved at least 5 px sideways and at least as far
         * sideways as vertically from the anchor.
         */
        private boolean isHorizontalDrag(MouseEvent e) {
            int dx = Math.abs(e.getX()-dragAnchorX);
            return dx >= Math.abs(toTrackY(e.getY())-dragAnchorY)  && dx>=5;
        }

        private boolean dragEnabled = true;
        /**
         * Only a plain left-button event with no modifier keys starts a zoom drag, and only while
         * the last draw set dragEnabled.
         */
        private boolean isDragStart(MouseEvent e) {
            if(e.getButton() == MouseEvent.BUTTON1 && e.getModifiers() == InputEvent.BUTTON1_MASK) {
                return dragEnabled;
            } else {
                return false;
            }
        }
        @Override
        public void mousePressed(MouseEvent e) {
            if(!isDragStart(e)) {
                return;
            }
            dragAnchorX = e.getX();
            dragAnchorY = toTrackY(e.getY());
            dragStartZoom = this.zoom;
        }

        @Override
        public Cursor getCursor() {
            // The resize cursor is shown only while the last draw left zoom dragging enabled.
            return dragEnabled ? Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) : null;
        }

        @Override
        public void draw(GeneiousGraphics2D g, int startResidue, int endResidue,
                         int startX, int startY, int endX, int endY,
                         double averageResidueWidth, int previousSectionWidth, int nextSectionWidth,
                         int previousSectionResidueCount, int nextSectionResidueCount) {
            if(graph == null) {
                return;
            }

            // Recording the track height here is what lets the mouse handlers and toTrackY work in
            // the current track's pixels.
            trackHeight = endY-startY;
            int dataLength = graph.getChromatogramLength();
            int minResidue = startResidue;
            int maxResidue = endResidue;

            if(channelColors == null) {
                initChannelColors();
            }

            // Samples each visible channel at every visible residue's trace position, skipping
            // positions outside the data, to collect the max, count, sum and sum of squares used
            // for the scale.
            int maxHeight = Integer.MIN_VALUE;
            float sum=0, sum2=0;
            int count = 0;
            for(int i=0; i<CHANNEL_COUNT; i++) {
                if(isChannelHidden(i)) {
                    continue;
                }
                if(graph.hasChromatogramValues(i) && graph.hasChromatogramPositionsForResidues()) {
                    for(int j=minResidue; j<=maxResidue; j++) {
                        int position = graph.getChromatogramPositionForResidue(j);
                        if(position < 0 || position >= graph.getChromatogramLength()) {
                            continue;
                        }
                        int height = graph.getChromatogramValue(i, position);
                        maxHeight = Math.max(maxHeight, height);
                        count++;
                        sum+=height;
                        sum2+=height*height;
                    }
                }
            }
            //if no chromatogram, then set the preferred scale based on sequence qualities
            if(sum == 0 && graph.hasSequenceQualities()) {
                for(int i=minResidue; i<=maxResidue; i++) {
                    int height = graph.getSequenceQuality(i);
                    if(height != Integer.MIN_VALUE) {
                        maxHeight = Math.max(maxHeight, height);
                        count++;
                        sum+=height;
                        sum2+=height*height;
                    }
                }
            }
            float mean = sum/count;
            double sigma = Math.sqrt( (sum2 - count*mean)/(count-1) );
            // The scale is mean plus three times sigma, capped at the largest sample and never
            // below 30. With a max of 800 and mean plus 3 sigma of 500, h is 500, and taller peaks
            // run past the top of the track, where drawTraces clips them.
            int h = Math.max((int)Math.min(mean + 3*sigma, maxHeight), 30);

            // Colours are rebuilt on every draw, so the traces follow the current residue colour
            // scheme.
            initChannelColors();

            g.setStroke(new BasicStroke(1f));
            boolean showQuality = (Boolean)showQualityOption.getValue() && graph.hasSequenceQualities();
            if(showQuality) {
                drawQualityBars(g, minResidue, maxResidue, startX, startY, endY, averageResidueWidth, h);
            }

            // For example, h 500 at zoom 10 gives 50, which makes traces ten times taller; the
            // value never drops below 1, which keeps the later divisions valid.
            int scaledHeight = Math.max((int)(h / zoom),1);
            // Dragging is enabled only when a zoom-sensitive picture is drawn: traces at more than
            // 2 px per residue, or the peak outline when narrow and quality bars are off.
            dragEnabled = false;
            if(graph.hasChromatogramPositionsForResidues() && graph.getChromatogramLength() != 0) {
                Stroke savedStroke = g.getStroke();
                // Stroke width is pixels per residue divided by 20, clamped to between 1 and 3;
                // for example, 600 px over 10 residues gives 3.
                float strokeWidth = Math.min(Math.max(((float) endX-startX)/(maxResidue-minResidue+1) / 20, 1), 3);
                BasicStroke regularStroke = new BasicStroke(strokeWidth);

                // The one-pixel-wider stroke is used for the unfaded parts of a trace in highlight
                // mode.
                BasicStroke underlayStroke = new BasicStroke(strokeWidth+1);

                g.setStroke(regularStroke);
                if(averageResidueWidth > 2) {
                    dragEnabled = true;
                    drawTraces(g, minResidue, maxResidue, startX, startY, endX, endY, averageResidueWidth, dataLength, scaledHeight, regularStroke, underlayStroke);
                } else if(!showQuality) {
                    drawPeakBackground(g, minResidue, maxResidue, startX, startY, endX, endY, averageResidueWidth, dataLength, scaledHeight);
                    dragEnabled = true;
                }

                g.setStroke(savedStroke);
            }
        }

        /**
         * Bars are laid out left to right one residue width apart; gap columns still advance x but
         * draw nothing. Bar height is half times min(quality, 60) / 60, so half 100 and quality 30
         * gives 50.
         */
        private void drawQualityBars(GeneiousGraphics2D g, int minResidue, int maxResidue, int startX, int startY, int endY, double residueWidth, int half) {
            double qualityScale = QUALITY_CEILING;
            double x = startX;
            for(int i=minResidue; i<=maxResidue; i++) {
                if(sequence.charAt(i) == '-') {
                    x+=residueWidth;
                    continue;
                }
                int qualityHeight = (int)(half*(Math.min(graph.getSequenceQuality(i),qualityScale)/qualityScale));
                int y = interpolateY(qualityHeight, startY, endY, half);
                // y2 is the previous residue's bar top, used for the vertical joining line; the
                // first residue joins from the bottom of the track.
                int y2 = i >0 ? interpolateY((int)(half * (Math.max(0,Math.min(graph.getSequenceQuality(i-1), qualityScale)) / qualityScale)), startY, endY, half) : endY;
                // Wider residues get a filled bar with an outline on the top and left edges;
                // narrower ones get only a darker fill.
                if(residueWidth > 4) {
                    UI.ThemeInvertedColor fillColor = new UI.ThemeInvertedColor(new Color(231, 249, 255), new Color(60, 70, 100));
                    UI.ThemeInvertedColor lineColor = new UI.ThemeInvertedColor(new Color(102, 167, 255), new Color(82, 147, 200));

                    g.setColor(fillColor);
                    g.fillRect((int)x, y, (int)residueWidth+1, endY-y);
                    g.setColor(lineColor);
                    g.drawLine((int) x, y, (int) (x + residueWidth), y);
                    g.drawLine((int) x, y, (int) x, y2);
                } else {
                    UI.ThemeInvertedColor fillColor = new UI.ThemeInvertedColor(new Color(201, 227, 255), new Color(80, 90, 150));
                    g.setColor(fillColor);
                    g.fillRect((int)x, y, (int)residueWidth+1, endY-y);
                }
                x += residueWidth;
            }
        }

        /**
         * Returns true for any index outside 0 to 3 as well as for unticked channels.
         */
        private boolean isChannelHidden(int i) {
            switch(i) {
                case 0:
                    if((Boolean)showAOption.getValue()) {
                        return  false;
                    }
                    break;
                case 1:
                    if((Boolean)showCOption.getValue()) {
                        return  false;
                    }
                    break;
                case 2:
                    if((Boolean)showGOption.getValue()) {
                        return  false;
                    }
                    break;
                case 3:
                    if((Boolean)showTOption.getValue()) {
                        return  false;
                    }
                    break;
            }
            return true;
        }

        private void drawTraces(GeneiousGraphics2D g, int minResidue, int maxResidue, int startX, int startY, int endX, int endY, double residueWidth, int dataLength, int h, BasicStroke regularStroke, BasicStroke underlay) {
            boolean highlight = (Boolean)highlightOption.getValue();
            // The trim lengths and the gap bounds give the fader the first and last residues that
            // are neither trimmed nor gaps.
            int firstNonTrimmed = getSequencePropertyRetriever().getLeadingTrimLength(0);
            int lastNonTrimmed = getSequencePropertyRetriever().getTrailingTrimLength(0);
            int firstNonUnderChar = sequence.getLeadingGapsLength() + firstNonTrimmed;
            int lastNonUnderChar = sequence.getTrailingGapsStartIndex() - lastNonTrimmed;
            int lowerResidue = Math.min(minResidue, maxResidue);
            maxResidue = Math.max(minResidue, maxResidue);
            minResidue = lowerResidue;

            // The trace range covers one residue beyond each side of the view, clamped to residues
            // that are not end gaps. A negative position means none is known, so the range falls
            // back to the start or end of the data.
            int startingChromatogramPos = graph.getChromatogramPositionForResidue(Math.min(Math.max(minResidue-1, sequence.getLeadingGapsLength()), sequence.length() - sequence.getTrailingGapsLength() - 1));
            int endingChromatogramPos = graph.getChromatogramPositionForResidue(Math.max(Math.min(maxResidue + 1, sequence.length() - sequence.getTrailingGapsLength() - 1), 0));
            if(startingChromatogramPos < 0) {
                startingChromatogramPos = 0;
            }
            if(endingChromatogramPos < 0) {
                endingChromatogramPos = graph.getChromatogramLength();
            }
            // This is only the starting buffer size, capped at 1000; the points loop grows the
            // arrays when they fill.
            int requiredXValuesCount = Math.min(endingChromatogramPos - startingChromatogramPos + maxResidue - minResidue, 1000);
            if(requiredXValuesCount <= 0) {
                //if we only have gaps.
                requiredXValuesCount = 1000;
                // When the sequence has a single residue, the range is widened by 5 trace points
                // on each side, within the data.
                if(sequence.getInternalSequenceLength() == 1) {
                    //if we only have 1 residue, just draw some
                    //traces a bit outside the specified range
                    startingChromatogramPos = Math.max(startingChromatogramPos - 5, 0);
                    endingChromatogramPos = Math.min(endingChromatogramPos + 5, graph.getChromatogramLength() - 1);
                }
            }
            int[] points = new int[requiredXValuesCount];
            int[] trackContributions = new int[requiredXValuesCount];

            // The fade intensity preference defaults to 30 and is clamped to 0 to 256 before it is
            // blended with the channel colour.
            int fadePercent = Math.max(0, Math.min(256, UserEditablePreferences.getIntSettingIfNotPresent("Chromatograms.FadedColorIntensity", 30)));
            for(int i=0; i<CHANNEL_COUNT; i++) {
                if(isChannelHidden(i)) {
                    continue;
                }
                int animatedHeight = scaleForAnimation(i, h);
                int arrayLength = 0;
                Color defaultColor = channelColors[i];
                boolean highResolution = residueWidth > 2;
                Color fadedColor = Color.lightGray;
                Color fadedDefaultColor =  ColorUtilities.blend(fadedColor, defaultColor, fadePercent);
                Color color = highResolution ? defaultColor : fadedColor;
                g.setColor(color);
                g.setStroke(highlight ? underlay : regularStroke);

                // This is the zoom-adjusted scale relative to five track heights; it goes to the
                // fader along with a factor of 1.2.
                int zoomTwoFactor = 5 * h / Math.abs(startY - endY);
                boolean lastPixelFaded = false;
                boolean lastIsGap = false;
                // This first estimate is used only to extend the last residue before trailing
                // gaps; each residue then recomputes it.
                double pixelsPerPoint = (double) (1 + endingChromatogramPos - startingChromatogramPos) / (1 + endX - startX);
                ChromatogramFader chromatogramFader = highlight ? new ChromatogramFader(graph, i, minResidue, maxResidue, 1.2, zoomTwoFactor, firstNonUnderChar, lastNonUnderChar, sequence) : null;
                for(int j=minResidue; j<=maxResidue; j++) {
                    // A gap flushes the current polyline, so the trace breaks across gap columns
                    // instead of bridging them.
                    if(sequence.charAt(j) == '-') {
                        lastIsGap = true;
                        //finish drawing what we have so far
                        if(arrayLength > 1) {
                            g.drawPolyLine(points, trackContributions, arrayLength);
                            arrayLength = 0;
                        }
                        continue;
                    }
                    int position;
                    int nextPosition;
                    if(sequence.getInternalSequenceLength() == 1) {
                        //the contig only has 1 residue, e.g. "-----------------A------"
                        position = startingChromatogramPos;
                        nextPosition = endingChromatogramPos;
                    } else {
                        position = graph.getChromatogramPositionForResidue(j);
                        // For the last residue before the trailing gaps, the curve extends by at
                        // least one residue width of points plus one, capped at the data length,
                        // so it runs flat into the missing region.
                        if(j+1<sequence.getTrailingGapsStartIndex()) {
                            nextPosition = graph.getChromatogramPositionForResidue(j+1);
                        } else {
                            nextPosition = graph.getChromatogramPositionForResidue(sequence.getTrailingGapsStartIndex()-1);
                            //for sequences with missing chars at the end, we want the curve to just go flat where the sequence characters are missing
                            nextPosition = Math.max(nextPosition, position + (int)(residueWidth / pixelsPerPoint));
                            nextPosition += 1;
                            nextPosition = Math.min(graph.getChromatogramLength(), nextPosition);
                        }
                    }
                    //look ahead to the next residue that has a chromatogram position
                    int offset = 1;
                    while((j+1) + offset<sequence.getTrailingGapsStartIndex()
                            && (nextPosition = graph.getChromatogramPositionForResidue(j + offset++)) < 0) {
                    }
                    if(nextPosition < 0) {
                        nextPosition = graph.getChromatogramLength();
                    }
                    nextPosition = Math.min(graph.getChromatogramLength(),nextPosition);

                    // residueStart is the centre of residue j. pixelsPerPoint spreads the points
                    // up to the next position across the distance to the next centre; at 10 px per
                    // residue with positions 100 and 112, that is 11/13, about 0.85 px per point.
                    int residueStart = startX + (int) (((j - minResidue) * residueWidth) + (residueWidth / 2d));
                    //compute the scaling factor (pixels per chromatogram point)
                    pixelsPerPoint = (double) (startX + (int) (((j - minResidue + 1) * residueWidth) + (residueWidth / 2d)) - residueStart + 1) / (nextPosition - position + 1);

                    int residueMidPoint = residueStart + (int)residueWidth/2;
                    // For example, positions 100 and 112 start drawing at point 94 and shift
                    // residueStart left by 6 points' worth of pixels.
                    if (j == minResidue || lastIsGap) {
                        //for the first residue and residues after a gap, start drawing
                        //half a residue's worth of chromatogram points further to the left
                        int startingChromatogramPosClose = Math.max(0, position - (nextPosition - position) / 2);
                        int startOffset = position - startingChromatogramPosClose;
                        residueStart -= (int) (startOffset * pixelsPerPoint);
                        position = startingChromatogramPosClose;
                    }
                    // MAX_VALUE makes the first point of each residue count as inside the track
                    // for the clipping test.
                    int prevValue = Integer.MAX_VALUE;
                    int lastPointMatchX = 0;
                    for (int c = position; c < nextPosition; c++) {

                        // Two slots are kept spare so that the carried-over point and the next
                        // point always fit.
                        if(arrayLength >= points.length - 2) {
                            points = growArray(points);
                            trackContributions = growArray(trackContributions);
                        }
                        int matchX = residueStart + (int) (pixelsPerPoint * (c - position));
                        // Points that land on the same pixel column as the previous one are
                        // dropped.
                        if (matchX == lastPointMatchX) {
                            continue;
                        }
                        // If the next residue is a gap, the trace stops at this residue's
                        // midpoint.
                        if (sequence.length() - 1 > j && sequence.charAt(j + 1) == '-' && matchX >= residueMidPoint) {
                            break;
                        }
                        lastPointMatchX = matchX;
                        int h2 = interpolateY(graph.getChromatogramValue(i, c), startY, endY, animatedHeight);
                        // In highlight mode, a point for which the fader's isFaded returns false
                        // is drawn in the faded colour with the regular stroke; all other points
                        // use the channel colour with the wider stroke.
                        boolean shouldBeFaded = highlight && !chromatogramFader.isFaded(c);
                        // On a colour change, the polyline so far is drawn and its last point
                        // becomes the first of the next one, so the two segments join without a
                        // gap.
                        if(shouldBeFaded != lastPixelFaded) {
                            //we should draw the faded or unfaded polyline
                            if (arrayLength > 1) {
                                //finish drawing what we have so far
                                g.drawPolyLine(points, trackContributions, arrayLength);
                                points[0] = points[arrayLength -1];
                                trackContributions[0] = trackContributions[arrayLength -1];
                                arrayLength = 1;
                            }
                            Color appropriateColor = shouldBeFaded ? fadedDefaultColor : defaultColor;
                            g.setColor(appropriateColor);
                            g.setStroke(shouldBeFaded ? regularStroke : underlay);
                            lastPixelFaded = shouldBeFaded;
                        }
                        // Points below the top of the track are added. When only one of a pair is
                        // above it, the point where the line crosses the top is added instead, and
                        // when both are above, nothing is added.
                        if(h2 >= startY || prevValue >= startY) {
                            if(h2 >= startY && prevValue >= startY) {
                                points[arrayLength] = matchX;
                                trackContributions[arrayLength++] = h2;
                            } else {
                                //crossing the top of the track, so clip the line there
                                points[arrayLength] = clipIntersection(lastPointMatchX, prevValue, matchX, h2, startY);
                                trackContributions[arrayLength++] = startY;
                            }
                        }
                        prevValue = h2;
                    }
                    lastIsGap = false;
                }
                // Draws whatever remains of this channel after the last residue.
                g.drawPolyLine(points, trackContributions, arrayLength);
            }
        }

        /**
         * Cycles each channel over 2000 ms, with channels offset by a quarter period. The scale is
         * a sine clamped at 0, and h is divided by it: at a sine of 0.5, h doubles and the peaks
         * are half as tall. At 0, the result is infinite and clamps to 10000, which flattens the
         * channel for half of each cycle.
         */
        private int scaleForAnimation(int trackIndex, int h) {
            if(isAnimated()) {
                int speed = 2000;
                int offSet = ((trackIndex-1) * speed) / 4;
                double time = (double)(((SystemUtilities.currentTimeMillis()%speed) + offSet))/speed;
                double scale = Math.sin(time * Math.PI * 2);
                if(scale < 0) {
                    scale = .0;
                }
                double newH = (h / scale);
                if(newH < 1) {
                    newH = 1;
                }
                if(newH > 10000) {
                    newH = 10000;
                }
                h = (int)newH;
            }
            return h;
        }

        /**
         * For each non-gap residue, fills a grey column from the track bottom up to the tallest
         * value of all four channels between its trace position and the next known one. If no
         * later residue is found, the column extends to the end of the data.
         */
        private void drawPeakBackground(GeneiousGraphics2D g, int minResidue, int maxResidue, int startX, int startY, int endX, int endY, double residueWidth, int dataLength, int h) {
            double x = startX;
            for(int k=minResidue; k<=maxResidue; k++) {
                if(sequence.charAt(k) == '-') {
                    x+=residueWidth;
                    continue;
                }
                int position = graph.getChromatogramPositionForResidue(k);
                int nextPosition = Math.max(dataLength - 1, position);
                int offset = 1;
                while ((k+ 1)+offset <sequence.length()
                        && (nextPosition = graph.getChromatogramPositionForResidue(k + offset++)) < 0) {
                }
                int maxChromatogramHeight = 0;
                for(int i=0; i<4; i++) {
                    for(int j=position; j<=nextPosition; j++) {
                        maxChromatogramHeight = Math.max(maxChromatogramHeight, graph.getChromatogramValue(i, j));
                    }
                }
                int y = interpolateY(maxChromatogramHeight, startY, endY, h);
                g.setColor(GuiUtilities.isDarkThemedUI() ? Color.darkGray : Color.lightGray);
                g.fillRect((int) x , y, (int) (x + residueWidth) - (int)x, endY - y);

                x += residueWidth;
            }
        }

        /**
         * Doubles the capacity and keeps the existing contents.
         */
        private int[] growArray(int[] points) {
            int[] newArray = new int[points.length * 2];
            System.arraycopy(points, 0, newArray, 0, points.length);
            return newArray;
        }


        /**
         * Maps 0 to the bottom pixel and h to the top pixel linearly, whatever order startY and
         * endY come in. With startY 0, endY 40, h 500 and value 250, the result is 20; values
         * above h land above the track.
         */
        private int interpolateY(int value, int startY, int endY, int h) {
            int min;
            int max;
            if(startY < endY) {
                min = startY;
                max = endY;
            } else {
                min = endY;
                max = startY;
            }
            return max - (value*(max-min))/h;
        }

        /**
         * Accepts exactly one sequence and one graph, and throws IllegalArgumentException
         * otherwise.
         */
        public void setResidues(List<CharSequence> sequences, List<NucleotideGraph> nucleotideGraphs, boolean ignoreEndGaps) {
            if(sequences.size() != 1 || nucleotideGraphs.size() != 1) {
                throw new IllegalArgumentException("Expected one sequence & graph, but got " + sequences.size() + ", "+nucleotideGraphs.size());
            }
            this.sequence = SequenceCharSequence.valueOf(sequences.get(0));
            this.graph = nucleotideGraphs.get(0);
            channelColors = null;

        }

        /**
         * Takes the foreground colour of each canonical nucleotide's first code character. If any
         * two are the same Color instance (compared with ==), it falls back to darker background
         * colours, and if those still clash, it makes every channel black.
         */
        private void initChannelColors() {
            int map =  Nucleotides.getCanonicalStateCount();
            channelColors = new Color[map];
            boolean found = false;
            for(int i=0; i<map; i++) {
                channelColors[i] = getCurrentForegroundColorFor(Nucleotides.getState(i).getCode().charAt(0));
                for(int j=0; j<i; j++) {
                    if(channelColors[i] == channelColors[j]) {
                        found = true;
                        break;
                    }
                }
            }
            if(found) {
                found = false;
                for(int i=0; i<map; i++) {
                    channelColors[i] = getCurrentBackgroundColorFor(Nucleotides.getState(i).getCode().charAt(0));
                    if(channelColors[i] != null) {
                        channelColors[i] = channelColors[i].darker();
                    }
                    for(int j=0; j<i; j++) {
                        if(channelColors[i] == channelColors[j]) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if(found) {
                channelColors[0] = new Color(0x000000);
                channelColors[1] = new Color(0x000000);
                channelColors[2] = new Color(0x000000);
                channelColors[3] = new Color(0x000000);
            }
        }


        public boolean supportsSlidingWindows() {
            return false;
        }

        /**
         * Gives 20 px inside an alignment and 40 px otherwise.
         */
        public int getDefaultHeight() {
            return alignment ? 20 : 40;
        }

        /**
         * Returns the x at which the line from (x1, y1) to (x2, y2) crosses yCeiling,
         * x1 if both points are above the ceiling, or -1 if neither is.
         */
        private int clipIntersection(int x1, int y1, int x2, int y2, int yCeiling) {
            if(y1 < yCeiling && y2<yCeiling) {
                return x1;
            } else if(y1 < yCeiling) {
                // For example, (0, 10) to (10, 30) with a ceiling of 20 has slope 2, so the
                // crossing is at 0 + 10 / 2 = 5.
                double slope = (double) (y2 - y1) / (x2 - x1);
                return (int) (x1 + (yCeiling - y1) / slope);
            } else if(y2 < yCeiling) {
                double slope = (double) (y2 - y1) / (x2 - x1);
                return (int) (x2 + (yCeiling - y2) / slope);
            } else {
                return -1;
            }
        }


    }
}
