/*
 * Paints a nucleotide chromatogram as a Swing component: four trace curves, a tick at each called
 * base, numbered ticks every tenth base and, when the document has qualities, base letters whose
 * height follows quality, with selection and cursor marks. paint takes its vertical scale from the
 * cached largest trace value and maxFactor. It draws only the trace samples inside the clip
 * bounds, plus a margin. setXscale, setShowConf and setMaxFaxctor invalidate and repaint at once,
 * while the other setters only store values for the next paint. setSelectedBases stores the
 * selection and cursor, which paint reads, and scrolls them into view.
 */
package com.nordedex.plugins.ChromatogramViewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.JComponent;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;

/**
 * Class that takes graph data and draws a corresponding graphic image and draws
 * the resulting images on a Graphics context.
 */
class GraphPane extends JComponent {
    /**
     * Cached largest chromatogram value over all four channels. Zero means not yet computed, so an
     * all-zero trace is rescanned on every call.
     */
    private int maximumVerticalValue = 0;
    /**
     * Cache for optimum(); 0.0 means not yet computed.
     */
    private double optimumYScale = 0.0;
    /**
     * Number of chromatogram samples, fixed at construction. It sets the horizontal scale in paint
     * and setSelectedBases and the preferred width.
     */
    private final int traceLength;
    /**
     * When true, paint draws a light line from each called base up through the trace area to
     * topInset.
     */
    private boolean markCalls = true;
    private NucleotideGraphSequenceDocument graph;
    /**
     * True when at least one entry of selectedBases is set. paint reads selectedBases only while
     * this is true, so that array needs an entry for every residue.
     */
    private boolean selectionMade;
    private boolean notScrolled = false;
    private boolean[] selectedBases;
    /**
     * Residue index of the cursor. paint draws it as a gray vertical line at the left edge of that
     * residue's box, and only when the document has qualities.
     */
    private int cursorPos = 0;

    /**
     * Constructor
     *
     * @param graph
     */
    public GraphPane(NucleotideGraphSequenceDocument graph) {
        this.graph = graph;
        traceLength = graph.getChromatogramLength();
    }

    /**
     * Colors for A, G, T and C. Ambiguity codes with two canonical states blend two of these.
     */
    Color greenForeground = Color.GREEN.darker();
    Color redForeground = Color.RED.darker();
    Color blueForeground = Color.BLUE;
    Color yellowForeground = new Color(255, 200, 0).darker();

    /**
     * Converts a nucleotide state into a color
     *
     * @param state nucleotide state
     * @return Color, or null for gaps and unknown states
     */
    private Color dnaCode2Color(NucleotideState state) {
        // Gaps and unknown states get null, so they have no color of their own.
        if (state.isGap() || Nucleotides.isUnknown(state)) {
            return null;
        } else {
            Color result;
            if (state == Nucleotides.A_STATE) {
                result = redForeground;
            } else if (state == Nucleotides.G_STATE) {
                result = yellowForeground;
            } else if (state == Nucleotides.T_STATE) {
                result = greenForeground;
            } else if (state == Nucleotides.C_STATE) {
                result = blueForeground;
            } else if (state == Nucleotides.N_STATE) {
                result = Color.pink;
            } else {
                // An ambiguity code with two canonical states averages their colors. For example A
                // (178,0,0) and G (178,140,0) give (178,70,0). Three or more canonical states give
                // black.
                State[] states = state.getCanonicalStates().toArray(new State[0]);
                if (states.length == 2) {
                    Color c1 = dnaCode2Color((NucleotideState) states[0]);
                    Color c2 = dnaCode2Color((NucleotideState) states[1]);
                    //average the colors

                    result = new Color((c1.getRed() + c2.getRed()) / 2, (c1.getGreen() + c2.getGreen()) / 2, (c1.getBlue() + c2.getBlue()) / 2);

                } else {
                    result = Color.BLACK;
                }
            }
            return result;
        }
    }

    private static int[] allBases = new int[]{Nucleotides.A_STATE.getIndex(), Nucleotides.C_STATE.getIndex(),
            Nucleotides.G_STATE.getIndex(), Nucleotides.T_STATE.getIndex()};

    /**
     * @return Returns the optimum Y ratio of the fragment. Returnes a value from 0 to 1.
     *         1 if the most of points are close to the Maximum value of the curve or
     *         a smaller number if there is a long tail of very high values that may constitute outlyers. 0 is not
     *         expected to be returned.
     */
    public double optimimYratio() {
        // Divides the three-sigma peak estimate by the overall trace maximum. The estimate is
        // capped at the largest residue peak, which cannot exceed that maximum, so the ratio is at
        // most 1.
        return optimum() / getMaximumGraphValue();
    }

    /**
     * Takes the highest channel value at each called base's peak, then returns mean plus three
     * sample standard deviations, capped at the largest of those peaks. Peaks 100, 200 and 300
     * give mean 200, variance (140000 − 120000)/2 = 10000 and sd 100. That yields 500, capped to
     * 300.
     */
    private double optimum() {
        if (optimumYScale == 0.0) {
            double total = 0.0;
            double sum2 = 0.0;
            double max = -1.0;
            for (int i = 0; i < graph.getSequenceLength(); i++) {
                int pos = graph.getChromatogramPositionForResidue(i);
                int localMax = 0;
                for (int j = 0; j < 4; ++j) {
                    // Channels without values are left out of the per-base maximum.
                    if (graph.hasChromatogramValues(j))
                        localMax = Math.max(localMax, graph.getChromatogramValue(j, pos));
                }
                total += localMax;
                sum2 += localMax * localMax;
                max = Math.max(max, localMax);
            }
            int n = graph.getSequenceLength();

            double mean = total / n;
            // Math.max keeps rounding error from giving a negative variance.
            double var = Math.max(0.0, (sum2 - n * mean * mean) / (n - 1));
            int sigma = 3;

            optimumYScale = Math.min(mean + sigma * Math.sqrt(var), max);
        }
        return optimumYScale;
    }

    /**
     * Returns the maximum value of the trace
     *
     * @return maximum value of the trace
     */
    private int getMaximumGraphValue() {
        if (maximumVerticalValue == 0) {
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < graph.getChromatogramLength(); ++i) {
                    maximumVerticalValue = Math.max(maximumVerticalValue, graph.getChromatogramValue(j, i));
                }
            }
        }
        return maximumVerticalValue;
    }

    boolean showPcon = true;
    private double widthScale = 1.0;
    private int topInset = 5;
    private int statusHeight = 45;
    int logoHeight = 100;
    int minFontSize = 8;
    double maxFactor = 1.0;
    private int imageHeight;
    private static final double confFactor = 10.0;

    /**
     * Pixels per trace unit: the height above the status band and top inset divided by maxFactor
     * times the maximum. A maxFactor below 1 magnifies the trace and clips the tallest peaks.
     * Height 300, statusHeight 134 and topInset 5 leave 161 px; with max 1000 and maxFactor 0.5
     * that gives 161/500 = 0.322.
     */
    private double calculateScale(int height) {
        double maxVal = getMaximumGraphValue();
        return (height - (statusHeight + topInset)) / (maxFactor * maxVal);
    }

    /**
     * Maps a value to a screen row above the baseline at imageHeight − statusHeight, with larger
     * values higher. With scale 1.0 and a negative y it places rows below the baseline, so −7 is 7
     * px under it.
     */
    private int transformY(int y, double scaleY) {
        return imageHeight - statusHeight - (int) (y * scaleY);
    }

    /**
     * Causes this component to draw itself on to the passed in Graphics cause
     * the drawing to appear on screen
     *
     * @param g Graphics context
     */
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Stored in a field because transformY reads it, so it must be set before any transformY
        // call.
        imageHeight = getHeight();
        int imageWidth = getWidth();
        int confHeight = showPcon ? logoHeight : 11;
        // Height of the band under the traces. It is 134 with confidence letters at the default
        // 100 px and 45 without them, matching the field's initial value. It must be set before
        // calculateScale reads it.
        statusHeight = 7 + confHeight + 2 + 5 + 11 + 14 - topInset;

        Font saveFont = g2.getFont();//save old font
        g2.setFont(new Font("Arial", Font.PLAIN, 14));


        // Pixels per chromatogram sample.
        double scaleX = imageWidth / (double) traceLength;

        final double scaleY = calculateScale(imageHeight);

        //clear the background

        g2.setBackground(Color.white);
        g2.clearRect(0, 0, imageWidth, imageHeight);
        FontMetrics fm = g2.getFontMetrics();
        Font smallFont = new Font("Ariel", Font.PLAIN, minFontSize);


        // Builds code, glyph width and color arrays in the order of Nucleotides.getStates(). A
        // letter's index in seq then selects its width and color, and the first four colors also
        // serve the four trace channels.
        List states = Nucleotides.getStates();
        int nBases = states.size();
        char[] codes = new char[nBases];
        double[] widths = new double[nBases];

        Color[] colors = new Color[nBases];

        double maxv = 0.0;
        for (int i = 0; i < nBases; i++) {
            NucleotideState state = (NucleotideState) states.get(i);
            String code = state.getCode();
            assert code.length() == 1;
            codes[i] = code.charAt(0);
            Rectangle2D bounds = fm.getStringBounds(code, g2);
            widths[i] = bounds.getWidth();
            maxv = Math.max(maxv, bounds.getHeight());
            colors[i] = dnaCode2Color(state);
        }


        // Only the clipped region is drawn. start and end are sample indices widened by one on
        // each side and clamped to the trace.
        Rectangle r = g.getClipBounds();
        int x = r.x;
        int w = r.width;

        int start = Math.max((int) (x / scaleX) - 1, 0);
        int end = Math.min((int) ((x + w) / scaleX) + 1, traceLength - 1);
        String seq = new String(codes);

        //traces
        for (int j = 0; j < 4; ++j) {
            g2.setColor(colors[j]);
            // Each channel is drawn as a polyline joining consecutive samples from start to end.
            int y1 = transformY(graph.getChromatogramValue(j, start), scaleY);
            for (int i = start; i < end; ++i) {
                int y2 = transformY(graph.getChromatogramValue(j, i + 1), scaleY);
                g2.drawLine((int) Math.round(scaleX * i), y1,
                        (int) Math.round(scaleX * (i + 1)), y2);
                y1 = y2;
            }
        }

        //bases
        String seqString = graph.getSequenceString();
        assert graph.getSequenceLength() == seqString.length();
        // Rows below the baseline: y0 at 2 px, y1 at the top of the letter band and y2 at its
        // bottom. y3 to y5 are the tick and position-label rows under it.
        int y0 = transformY(-2, 1.0);
        int y1 = transformY(-7, 1.0);
        int y2 = transformY(-(7 + confHeight), 1.0);
        int y3 = transformY(-(7 + confHeight + 2), 1.0);
        int y4 = transformY(-(7 + confHeight + 2 + 5), 1.0);
        int y5 = transformY(-(7 + confHeight + 2 + 5 + 11), 1.0);

        for (int i = 0; i < graph.getSequenceLength(); i++) {
            int pos = graph.getChromatogramPositionForResidue(i);
            // Bases whose peak lies up to five samples outside the drawn range are still painted,
            // so a letter straddling the clip edge is not cut off.
            if (pos < start - 5 || pos > end + 5)
                continue;
            int x1 = (int) Math.round(scaleX * pos);
            g2.setColor(Color.gray);
            if (markCalls) {
                g2.setColor(Color.gray.brighter());
                g2.drawLine(x1, y0, x1, topInset);
            }
            // A short gray tick from y1 to y0 marks every called base whatever markCalls is.
            g2.drawLine(x1, y1, x1, y0);
            g2.setColor(Color.black);
            // Every tenth base, counted from 1, gets a tick and a position number centered on it.
            if ((i + 1) % 10 == 0) {
                g2.drawLine(x1, y3, x1, y4);
                String s = Integer.toString(i + 1);
                g2.drawString(s,
                        (int) (x1 - fm.getStringBounds(s, g2).getWidth() / 2),
                        y5);
            }
        }

        // quality values are capped at maxConf * confFactor
        final double maxConf = 7.0;
        // Quality is divided by 10 and capped at 7, so 70 or more fills the whole band. With
        // confHeight 100, quality 35 gives 3.5, so y = y1 + 50 and the letter is 50 px tall.
        double confScale = confHeight / maxConf;
        Color emptyColor = g2.getBackground();
        if (graph.hasSequenceQualities()) {

            // Background for the small-font fallback letters.
            Color lightGrey = new Color(210, 210, 210);

            // lastEnd is the right edge of the last drawn letter and hStart the left edge of the
            // current box. Both change only for residues in view, so the first visible box starts
            // at x 0.
            int lastEnd = 0;
            int hStart = 0;

            //cursor and selection boxes, drawn beneath the letters
            for (int i = 0; i < graph.getSequenceLength(); i++) {
                int qValue = graph.getSequenceQuality(i);
                int pos = graph.getChromatogramPositionForResidue(i);
                int x1 = (int) Math.round(scaleX * pos);
                if (pos < start - 5 || pos > end + 5)
                    continue;

                int y = y1 + (int) Math.round(confScale *
                        (maxConf - Math.min(Math.max(0, qValue) / confFactor, maxConf)));

                int padding = 2;
                // Half-width of the letter box: half the pixel gap to the next base minus padding,
                // or the remaining width for the last base. It is then limited by the room after
                // the previous letter.
                int maxSpace = (i + 1 < graph.getSequenceLength()) ?
                        (int) (Math.round(scaleX
                                * (graph.getChromatogramPositionForResidue(i + 1) - pos)) - padding)
                                / 2 : (imageWidth - x1 - padding);
                int relative = x1 - (i > 0 ? lastEnd + padding : 0);
                int freeSpace = 2 * (y1 + confHeight - y);
                maxSpace = Math.min(maxSpace, relative);
                // Also caps the half-width at about two thirds of the letter height, keeping wide
                // gaps from stretching letters flat. A 50 px letter gives freeSpace 100 and a cap
                // of 34.
                maxSpace = Math.min(maxSpace, (freeSpace + 2) / 3);

                // This pass repeats the letter pass's geometry so the boxes line up with the
                // letters. Both calculations must stay identical.
                if (cursorPos == i) {
                    g2.setColor(Color.gray);
                    g2.drawLine(hStart, 0, hStart, getHeight());
                }

                if (selectionMade) {
                    if (selectedBases[i]) {
                        // draws the first line at the starting edge of a highlighted selection area
                        if (i == 0 || !(selectedBases[i - 1])) {
                            g2.setColor(Color.gray);
                            g2.drawLine(hStart, 0, hStart, getHeight());
                        }
                        // draws the last line at the end edge of a highlighted selection area
                        if ((i + 1) == graph.getSequenceLength() || !(selectedBases[i + 1])) {
                            g2.setColor(Color.gray);
                            // The right edge of a box is x1 + maxSpace + 2·scaleX − 2, the same
                            // value that becomes the next residue's hStart.
                            g2.drawLine((int) (x1 + maxSpace + 2 * scaleX - 2), 0,
                                    (int) (x1 + maxSpace + 2 * scaleX - 2), getHeight());
                            g2.drawLine((int) (x1 + maxSpace + 2 * scaleX - 2), 0,
                                    (int) (x1 + maxSpace + 2 * scaleX - 2), getHeight());
                        }

                        // draws the selection part of the box, taller when confidence letters are shown
                        g2.setPaint(new Color(51, 94, 168));
                        // The selection box covers the full confidence band, or 12 px when letters
                        // are drawn as plain text.
                        if (showPcon) {
                            g2.fill
                                    (new Rectangle2D.Double(hStart, y1, ((int) (x1 + maxSpace + 2 * scaleX - 2)) - hStart, confHeight + 3));
                        } else {
                            g2.fill
                                    (new Rectangle2D.Double(hStart, y1, ((int) (x1 + maxSpace + 2 * scaleX - 2)) - hStart, 11 + 1));
                        }
                    }
                }
                hStart = (int) (x1 + maxSpace + 2 * scaleX - 2);
                lastEnd = x1 + maxSpace;
            }
            // Reset so the letter pass gets the same relative limits as the box pass.
            lastEnd = 0;

            //letters
            for (int i = 0; i < graph.getSequenceLength(); i++) {
                int qValue = graph.getSequenceQuality(i);
                int pos = graph.getChromatogramPositionForResidue(i);
                int x1 = (int) Math.round(scaleX * pos);
                if (pos < start - 5 || pos > end + 5)
                    continue;

                // Looks up the upper-cased base in the state codes, so every sequence character
                // has to be one of them.
                int baseIdx = seq.indexOf(Character.toUpperCase(seqString.charAt(i)));

                int y = y1 + (int) Math.round(confScale *
                        (maxConf - Math.min(Math.max(0, qValue) / confFactor, maxConf)));
                int padding = 2;
                int maxSpace = (i + 1 < graph.getSequenceLength()) ?
                        (int) (Math.round(scaleX
                                * (graph.getChromatogramPositionForResidue(i + 1) - pos)) - padding)
                                / 2 : (imageWidth - x1 - padding);
                int relative = x1 - (i > 0 ? lastEnd + padding : 0);
                int freeSpace = 2 * (y1 + confHeight - y);
                maxSpace = Math.min(maxSpace, relative);
                maxSpace = Math.min(maxSpace, (freeSpace + 2) / 3);

                double stringWidth = widths[baseIdx];
                String code = seq.substring(baseIdx, baseIdx + 1);
                if (showPcon) {
                    // A letter is scaled only when its height reaches minFontSize pixels.
                    // Otherwise it falls back to a small fixed font.
                    if ((y1 + confHeight - y) >= minFontSize) {

                        Font f = g2.getFont();
                        Shape shape = f.createGlyphVector(g2.getFontRenderContext(), code).getOutline();
                        Rectangle2D br = shape.getBounds2D();
                        AffineTransform sf = new AffineTransform();

                        // The transforms apply to the glyph in reverse order: shift its bounds to
                        // the origin, stretch to 2·maxSpace by the letter height, then move to the
                        // box corner at (x1 − maxSpace, y).
                        sf.setToTranslation(x1 - maxSpace, y);
                        sf.scale(2 * maxSpace / br.getWidth(), (y1 + confHeight - y) / br.getHeight());
                        sf.translate(-br.getMinX(), -br.getMinY());
                        shape = sf.createTransformedShape(shape);

                        g2.setPaint(colors[baseIdx]);
                        // Selected letters turn white over the blue box. Unselected letters are
                        // drawn in color and then covered with translucent white, so they look
                        // faded.
                        if (selectionMade) {
                            // if base is hit then change color to white
                            if (selectedBases[i]) {
                                g2.setPaint(Color.white);
                            } else {
                                g2.fill(shape);
                                g2.setPaint(new Color(255, 255, 255, 180));
                            }
                        }
                        g2.fill(shape);

                    } else {
                        //too little room for a scaled letter
                        //first clear the area with grey color.
                        Font actual = g2.getFont();

                        // Clears a light grey patch behind the small letter, then restores the
                        // background color that later clearRect calls rely on.
                        g2.setBackground(lightGrey);
                        g2.setFont(smallFont);
                        FontMetrics smallMetrics = g2.getFontMetrics();

                        Rectangle2D bounds = smallMetrics.getStringBounds(code, g2);
                        int h = (int) bounds.getHeight();
                        g2.clearRect(x1 - maxSpace, y1 + confHeight - h, (int) bounds.getWidth(), h);
                        g2.setBackground(emptyColor);

                        g2.setColor(Color.black);
                        g2.drawString(code, x1 - maxSpace, y1 + confHeight - smallMetrics.getMaxDescent());
                        g2.setFont(actual);
                    }
                } else {
                    // selection comes here
                    //  Highlighted bases are rendered white, non-Highlighted are normal
                    if (selectionMade) {
                        if (selectedBases[i]) {
                            g2.setPaint(Color.white);
                            // Without confidence letters, each letter is centered on its peak and
                            // sits on row y2.
                            g2.drawString(code, Math.round(x1 - stringWidth / 2.0), y2);

                        } else {
                            g2.setPaint(colors[baseIdx]);
                            g2.drawString(code, Math.round(x1 - stringWidth / 2.0), y2);
                            g2.setPaint(new Color(255, 255, 255, 180));
                            g2.drawString(code, Math.round(x1 - stringWidth / 2.0), y2);
                        }
                    } else {
                        // no selection
                        g2.setPaint(colors[baseIdx]);
                        g2.drawString(code, Math.round(x1 - stringWidth / 2.0), y2);
                    }
                }
                // Only drawn letters move lastEnd, so skipped residues do not limit the next
                // letter's width.
                lastEnd = x1 + maxSpace;
            }
        }
        // Restores the caller's font, which paint replaced with a 14 pt font.
        g2.setFont(saveFont);
    }

    /**
     * Returns the preferred size of the panel.
     *
     * @return the dimension of the given panel
     */
    public Dimension getPreferredSize() {
        // Width follows widthScale times the sample count, so a scroll pane's horizontal extent
        // tracks the zoom. The height is fixed at 200.
        int width = (int) Math.round(widthScale * traceLength);
        return new Dimension(width, 200);
    }

    /**
     * Does this trace have any quality info.
     *
     * @return boolean value
     */
    public boolean hasGraphQualities() {
        return graph.hasSequenceQualities();
    }

    /**
     * invalidate lets an enclosing scroll pane lay out again with the new preferred width before
     * the repaint.
     */
    public void setXscale(double x) {
        widthScale = x;
        invalidate();
        repaint();
    }

    /**
     * @param flag whether to show confidence-scaled letters
     * @return true if the setting changed.
     */
    public boolean setShowConf(boolean flag) {
        // Repaints and returns true only on a real change, so the caller can tell whether anything
        // happened.
        if (flag != showPcon) {
            showPcon = flag;
            invalidate();
            repaint();
            return true;
        }
        return false;
    }

    /**
     * A factor of 0 picks the automatic ratio from optimimYratio. Any other value is a percentage
     * clamped to 0.01–1.0, so 50 gives 0.5 and 0.5 gives 0.01.
     */
    public void setMaxFaxctor(double factor) {
        if (factor == 0.0) {
            maxFactor = optimimYratio();
        } else {
            maxFactor = Math.min(Math.max(factor / 100.0, 0.01), 1.0);
        }
        invalidate();
        repaint();
    }

    /**
     * Takes effect on the next paint, because nothing here repaints.
     */
    public void setConfLettersSize(int pixels) {
        logoHeight = pixels;
    }

    /**
     * Letters shorter than this many pixels are drawn in the small fallback font at this size.
     */
    public void setMinFontSize(int font) {
        minFontSize = font;
    }

    public void setMarkCalls(boolean mark) {
        markCalls = mark;
    }

    /**
     * Finds the first and last selected residues, widens the range by two residues and clamps it,
     * then scrolls that pixel span into view. With no selection it scrolls a seven-residue window
     * around the cursor instead. Pixel positions use the current component width.
     */
    public void setSelectedBases(boolean[] baseList, int currentPos) {
        int first = Integer.MAX_VALUE;
        int last = Integer.MIN_VALUE;
        double scaleX = getWidth() / (double) traceLength;

        selectedBases = baseList;
        cursorPos = currentPos;
        selectionMade = false;

        for (int i = 0; i < baseList.length; i++) {
            if (baseList[i]) {
                selectionMade = true;
                if (i < first) {
                    first = i;
                }
                if (i > last) {
                    last = i;
                }
            }
        }

        if (selectionMade) {

            first -= 2;
            if (first < 0) {
                first = 0;
            }
            last += 2;
            if (last > graph.getSequenceLength() - 1) {
                last = graph.getSequenceLength() - 1;
            }
//	Scroll the selection into view.
            int startPixel = (int) (graph.getChromatogramPositionForResidue(first) * scaleX);
            int width = (int) ((graph.getChromatogramPositionForResidue(last) - graph.getChromatogramPositionForResidue(first)) * scaleX);
            Rectangle toScrollTo = new Rectangle(startPixel, 0, width, 0);
            // The rectangle has zero height, so only horizontal scrolling results.
            scrollRectToVisible(toScrollTo.getBounds());
        } else {

            // Cursor at residue 10 gives the window 7 to 13, clamped to the sequence.
            first = currentPos - 3;
            if (first < 0) {
                first = 0;
            }
            last = currentPos + 3;
            if (last > graph.getSequenceLength() - 1) {
                last = graph.getSequenceLength() - 1;
            }
//	Scroll the current position into view.
            int startPixel = (int) (graph.getChromatogramPositionForResidue(first) * scaleX);
            int width = (int) ((graph.getChromatogramPositionForResidue(last) - graph.getChromatogramPositionForResidue(first)) * scaleX);
            Rectangle toScrollTo = new Rectangle(startPixel, 0, width, 0);
            scrollRectToVisible(toScrollTo.getBounds());
        }
    }
}
