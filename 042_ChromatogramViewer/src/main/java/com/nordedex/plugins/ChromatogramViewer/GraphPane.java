/*
 * Renders a nucleotide chromatogram as a Swing component. It draws the four trace curves scaled to
 * the component's size, a mark under each called residue, a number every tenth residue, and, in
 * the band below the traces, either plain coloured letters or letters whose height follows each
 * residue's quality value. paint does all drawing in one pass: it first recomputes statusHeight
 * from the letter band size, then the vertical scale from maxFactor and the cached maximum trace
 * value, and it only draws samples near the clip. Some setters repaint at once, while
 * setConfLettersSize, setMinFontSize and setMarkCalls only store a value that the next paint uses.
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
 * Trace values grow upward from a zero line that sits statusHeight pixels above the bottom edge;
 * everything below that line is laid out at fixed pixel offsets from it.
 */
class GraphPane extends JComponent {
    // cached maximum value of the four nucleotide graphs (A, C, G, T)
    private int maximumVerticalValue = 0;
    /**
     * Cached result of optimum(); 0 means it has not been computed yet.
     */
    private double optimumYScale = 0;

    /**
     * Number of samples per trace; it sets the horizontal scale in paint and the preferred width.
     */
    private final int traceLength;

    /**
     * When true, each residue also gets a grey line from the zero line up to topInset across the
     * trace area.
     */
    private boolean markCalls = true;

    public GraphPane(NucleotideGraphSequenceDocument graph) {
        this.graph = graph;
        this.traceLength = graph.getChromatogramLength();
    }

    private NucleotideGraphSequenceDocument graph;

    /**
     * Base colours are A red, C blue, G dark yellow and T green, so each of the four curves and
     * its letter share one colour.
     */
    Color greenForeground = Color.GREEN.darker();
    Color redForeground = Color.RED.darker();
    Color blueForeground = Color.BLUE;

    Color yellowForeground = new Color(255, 200, 0).darker();

    /**
     * Returns the color that a nucleotide should be
     *
     * @param code must be an ambiguous or non-ambiguous nucleotide (including gaps)
     * @return the foreground color, or null for gaps and unknown states
     */
    private Color dnaCode2Color(NucleotideState code) {
        // A gap or unknown state gets no colour, and the caller receives null.
        if (code.isGap() || Nucleotides.isUnknown(code)) {
            return null;
        }
        Color color;
        if (code == Nucleotides.A_STATE) {
            color = redForeground;
        } else if (code == Nucleotides.G_STATE) {
            color = yellowForeground;
        } else if (code == Nucleotides.T_STATE) {
            color = greenForeground;
        } else if (code == Nucleotides.C_STATE) {
            color = blueForeground;
        } else if (code == Nucleotides.N_STATE) {
            color = Color.pink;
        } else {
            // An ambiguity code with exactly two canonical bases averages their colours channel by
            // channel. For example, R (A or G) gives ((178+178)/2, (0+140)/2, 0) = (178, 70, 0)
            // from the darkened red and yellow; codes with three or more bases are black.
            State[] nucleotideStates = code.getCanonicalStates().toArray(new State[0]);
            if (nucleotideStates.length == 2) {
                Color color1 = dnaCode2Color((NucleotideState)nucleotideStates[0]);
                Color color2 = dnaCode2Color((NucleotideState)nucleotideStates[1]);
                color = new Color(
                        (color1.getRed()+color2.getRed())/2,
                        (color1.getGreen()+color2.getGreen())/2,
                        (color1.getBlue()+color2.getBlue())/2
                );
            }
            else
            {
                color = Color.black;
            }
        }
        return color;
    }

    private static int[] allBases = {Nucleotides.A_STATE.getIndex(), Nucleotides.C_STATE.getIndex(), Nucleotides.G_STATE.getIndex(), Nucleotides.T_STATE.getIndex()};

    /**
     * Used by setMaxFaxctor for automatic scaling. Since calculateScale divides by maxFactor times
     * the maximum, setting maxFactor to optimum/maximum makes a value equal to the optimum reach
     * the top of the plot, and taller outlier peaks run past it.
     */
    public double optimimYratio() {
        double optimum = optimum();
        return optimum / getMaximumGraphValue();
    }

    /**
     * For each residue it takes the highest of the four channels at its called sample. It then
     * computes mean and sample standard deviation from the running sum and sum of squares, and
     * caps mean + 3·sd at the largest value seen. Example: peaks 100, 200, 300 give mean 200 and
     * variance (140000 − 3·40000)/2 = 10000, so sd is 100; 200 + 300 = 500 is capped to 300.
     */
    private double optimum() {
        if (optimumYScale == 0) {
            double sum = 0.0;
            double sumSuqares = 0.0;
            double max = -1.0;
            for( int i = 0; i < graph.getSequenceLength(); ++i )
            {
                int pos = graph.getChromatogramPositionForResidue(i);
                int value = 0;
                for( int j = 0; j < 4; j++ ) {
                    // Channels without values are skipped, so they never raise the peak.
                    if( graph.hasChromatogramValues(j) ) value = Math.max(value, graph.getChromatogramValue(j, pos));
                }
                sum += (double)value;
                sumSuqares += (double)(value*value);
                max = Math.max(max, (double)value);
            }
            int count = graph.getSequenceLength();
            double mean = sum/count;
            double stdDev = Math.sqrt( (sumSuqares - count*mean*mean)/(count-1));
            double scaleFactor = 3; // mean + scaleFactor*sd will (approx) be above 99% of values
            optimumYScale = Math.min( mean + scaleFactor*stdDev, max );
        }
        return optimumYScale;
    }


    /**
     * Scans every sample of all four channels once and caches the result; if every value is 0 the
     * cache stays 0 and the scan runs again on each call.
     */
    private int getMaximumGraphValue() {
        if (maximumVerticalValue == 0) {
            for (int i = 0; i < 4; i++) {
                for (int p = 0; p < graph.getChromatogramLength(); p++) {
                    maximumVerticalValue = Math.max(maximumVerticalValue, graph.getChromatogramValue(i, p));
                }
            }
        }
        return maximumVerticalValue;
    }

    /**
     * true draws quality-sized letters in a band logoHeight pixels tall; false draws plain font
     * letters in an 11-pixel band.
     */
    boolean showPcon = true;
    /**
     * Pixels per sample used only for the preferred width; paint scales to the actual component
     * width.
     */
    private double widthScale = 1;

    // some constants for Y axis
    private int topInset = 5;
    private int statusHeight = 45;            // space at the bottom (will be recalculated at paint time)

    int logoHeight = 100;                // height of color letters
    int minFontSize = 8;                // minimum size of the text to substitute
    /**
     * Valid range is 0.01 to 1 when set from a percentage, or the optimum ratio when set
     * automatically.
     */
    double maxFactor = 1.0;            // user defined scale

    // These members are set during each call to paint
    private int imageHeight;

    /**
     * Quality is divided by this before mapping to letter height, so any quality of 70 or more
     * fills the whole band (70/10 = yRange 7).
     */
    private static final double confFactor = 10.0;

    /**
     * Example: height 300, statusHeight 45 and topInset 5 leave 250 pixels. With a maximum value
     * of 1000 and maxFactor 1 this gives 0.25 pixels per unit; maxFactor 0.5 doubles it to 0.5.
     */
    private double calculateScale(int jcurHeight) {  // in pixels per unit
        double maximumGraphValue = getMaximumGraphValue();
        double yS = ((double) jcurHeight - (statusHeight + topInset)) / (maxFactor * maximumGraphValue);
        return yS;
    }

    /**
     * Flips the axis so value 0 sits statusHeight pixels above the bottom. paint also calls it
     * with scale 1.0 and negative values to place items a given number of pixels below that line.
     */
    private int transformY(int YValue, double yS) {
        return imageHeight - statusHeight - (int) (YValue * yS);
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Must be stored before any transformY call, which reads it.
        imageHeight = getHeight();
        int jcurWidth = getWidth();

        int confHeight = showPcon ? logoHeight : 11;
        // This reduces to confHeight + 34: 134 with the default 100-pixel logo and 45 with plain
        // letters. It must be set before calculateScale and transformY run.
        statusHeight = 7 + confHeight + 2 + 5 + 11 + 14 - topInset;  // recalculate the status height

        // saves the original font (must be restored before exiting)
        Font originalFont = g2.getFont();
        // sets the font to the logo font
        g2.setFont(new Font("Arial", Font.PLAIN, 12));

        // Pixels per sample from the current width; a width of 2000 over 10000 samples gives 0.2.
        double xScale = (double) jcurWidth / traceLength;
        double yScale = calculateScale(imageHeight);

        // clears the background to white
        g2.setBackground(Color.white);
        g2.clearRect(0, 0, jcurWidth, imageHeight);
        FontMetrics fontMetrics = g2.getFontMetrics();

        // font used to paint the substitute letters
        Font substituteFont = new Font("Ariel", Font.PLAIN, minFontSize);

        List<State> nucleotides = Nucleotides.getStates();
        // used to store the letters of all nucleotide states
        int numNucleotides = nucleotides.size();
        // These arrays follow the order of Nucleotides.getStates, and letters are later found by
        // their position in the bases string built from them, so one index serves the character,
        // width and colour.
        char nucleotideChars[] = new char[numNucleotides];
        double[] nucleotideWidth = new double[numNucleotides];
        Color[] nucleotideColors = new Color[numNucleotides];
        double maxNucleotideHeight = 0;
        for( int i = 0; i < numNucleotides; ++i )
        {
            State s = nucleotides.get(i);
            String l = s.getCode();
            assert l.length() == 1;
            nucleotideChars[i] = l.charAt(0);
            Rectangle2D nucleotideBounds = fontMetrics.getStringBounds(l, g2);
            nucleotideWidth[i] = nucleotideBounds.getWidth();
            maxNucleotideHeight = Math.max( maxNucleotideHeight, nucleotideBounds.getHeight() );
            nucleotideColors[i] = dnaCode2Color((NucleotideState)s);
        }

        // used to know how much to draw
        Rectangle clip = g.getClipBounds();
        int X1 = clip.x;
        int X2 = clip.x + clip.width;
        // The clip is widened by one sample on each side and clamped to the trace. For example,
        // clip x 100 to 300 with xScale 0.5 gives samples 199 to 601.
        int startSample = Math.max((int) (X1 / xScale) - 1, 0);
        int lastSample = Math.min((int) (X2 / xScale) + 1, traceLength - 1);

        String bases = new String(nucleotideChars);

        // paints the nucleotide graphs
        for (int nucleotide = 0; nucleotide < 4; nucleotide++) {
            // Curve colours come from the first four state entries, paired with chromatogram
            // channels 0 to 3.
            g2.setColor(nucleotideColors[nucleotide]);
            int oldY = transformY(graph.getChromatogramValue(nucleotide, startSample), yScale);
            // Each segment joins sample p to p+1, so the loop stops one short of lastSample and
            // p+1 never passes it.
            for (int p = startSample; p < lastSample; p++) {
                int currentY = transformY(graph.getChromatogramValue(nucleotide, p + 1), yScale);
                g2.drawLine((int) Math.round(xScale * p), oldY, (int) Math.round(xScale * (p + 1)), currentY);
                oldY = currentY;
            }
        }

        String residues = graph.getSequenceString();
        assert graph.getSequenceLength() == residues.length();

        // Y axis
        int baselineY = transformY(-2, 1.0);
        int lineStartY = transformY(-7, 1.0);
        int letterY = transformY(-(7 + confHeight), 1.0);
        int sequenceAxisY = transformY(-(7 + confHeight + 2), 1.0);
        int labelStartY = transformY(-(7 + confHeight + 2 + 5), 1.0);
        int labelBaselineY = transformY(-(7 + confHeight + 2 + 5 + 11), 1.0);

        // draws nucleotide letters and the sequence axis
        for( int i = 0; i < graph.getSequenceLength(); ++i )
        {
            int pos = graph.getChromatogramPositionForResidue(i);
            // The 5-sample margin lets letters and labels that straddle the clip edge still be
            // drawn.
            if (pos<(startSample-5) || pos>(lastSample+5))
                continue;  // out of range

            int tempPos = (int) Math.round(xScale * pos);

            g2.setColor(Color.black);
            g2.drawLine(tempPos, lineStartY, tempPos, baselineY);

            if (markCalls)
            {
                g2.setColor(Color.gray);
                g2.drawLine(tempPos, baselineY, tempPos, topInset);
            }

            // paints numbers in the sequence axis
            if( (i+1)%10 == 0) {
                g2.drawLine(tempPos, sequenceAxisY, tempPos, labelStartY);
                String index = Integer.toString(i+1);
                double indexLength = fontMetrics.getStringBounds(index, g2).getWidth();
                g2.drawString(index, (int) (tempPos - indexLength / 2.0), labelBaselineY);
            }

            // paints the nucleotide letter
            if(!showPcon) {
                // The residue character is upper-cased and located in bases, which also indexes
                // the width and colour arrays.
                int c = bases.indexOf(Character.toUpperCase(residues.charAt(i)));
                g2.setColor(nucleotideColors[c]);
                g2.drawString(bases.substring(c, c + 1), Math.round(tempPos - nucleotideWidth[c] / 2.0), letterY);
            }
        }

        // draws the conf letters (and scaled them in X direction if needed)
        if (showPcon) {
            // Quality is mapped onto 0 to 7 units, and dY converts units to pixels within the
            // band.
            double yRange = 7;
            double dY = confHeight / yRange;
            int lastX = 0;

            Color defaultBackground = g2.getBackground();

            // Without quality values, nothing is drawn in the letter band while showPcon is on.
            if ( graph.hasSequenceQualities())
            {
                // the outline around the conf letters
                Color confFrameBackgroundColor = new Color(210,210,210);
                for( int i = 0; i < graph.getSequenceLength(); ++i )
                {
                    int confValue = graph.getSequenceQuality(i);
                    int pos = graph.getChromatogramPositionForResidue(i);
                    int tempPos = (int) Math.round(xScale * pos);
                    if (pos<(startSample-5) || pos>(lastSample+5))
                        continue;  // out of range

                    int confIndexOfResidue = bases.indexOf(Character.toUpperCase(residues.charAt(i)));

                    // Y coordinate of top of the letter
                    int topY = lineStartY + (int) Math.round( (yRange - Math.min(Math.max(0,confValue)/confFactor,yRange))*dY );   // transformation of value...
                    int letterWidth; // set later
                    int letterHeight = lineStartY + confHeight - topY;
                    int extraX = 2;  // pixels extra horizontal (each side)

                    // work out Width in pixels of conf letter

                    int spaceBeforeLetter = tempPos - (i>0?(lastX+extraX):0);
                    int spaceAfterLetter;
                    if (i+1 < graph.getSequenceLength())
                        spaceAfterLetter = (int) Math.round((graph.getChromatogramPositionForResidue(i+1)-pos) * xScale - extraX) / 2;
                    else
                        spaceAfterLetter = jcurWidth-tempPos-extraX;
                    letterWidth = Math.min(spaceBeforeLetter,spaceAfterLetter);      // letter width is min distance to nearest signal
                    letterWidth = Math.min (letterWidth, (2*letterHeight+2)/3);      // width cannot be more than 2/3 height (round up)

                    String currentLetter = bases.substring(confIndexOfResidue, confIndexOfResidue + 1);
                    // Letters at least minFontSize pixels tall are drawn as stretched glyph
                    // outlines; shorter ones fall back to small text on a grey box.
                    if (letterHeight >= minFontSize)
                    {
                        // Letters are greater then minimum font size in pixels
                        // use vector outlines

                        Shape letterOutline = g2.getFont().createGlyphVector(g2.getFontRenderContext(), currentLetter).getOutline();

                        Rectangle2D bounds = letterOutline.getBounds2D();

                        // transform character to fit in space (tempPos - letterWidth)-(tempPos + letterWidth) and (topY - topY+letterHeight)
                        AffineTransform t = new AffineTransform();
                        // Applied to the outline in reverse order: it shifts the glyph bounds to
                        // the origin, stretches them to 2·letterWidth by letterHeight, then moves
                        // the box so it is centred on tempPos with its top at topY.
                        t.setToTranslation(tempPos-letterWidth, topY);
                        t.scale( (2*letterWidth)/bounds.getWidth(), letterHeight / bounds.getHeight() );
                        t.translate(-bounds.getMinX(), -bounds.getMinY() );

                        Shape letterOutlineTransformed = t.createTransformedShape(letterOutline);

                        g2.setPaint(nucleotideColors[confIndexOfResidue]);
                        g2.fill( letterOutlineTransformed );
                    }
                    else
                    {
                        // Not enough space to write the letter in outline form (use font)

                        Font prevFont = g2.getFont();
                        // clearRect fills with the background colour, so the grey is set only for
                        // this box and restored right after.
                        g2.setBackground(confFrameBackgroundColor);

                        g2.setFont(substituteFont);
                        FontMetrics substituteFontMetrics = g2.getFontMetrics();
                        Rectangle2D letterBounds = substituteFontMetrics.getStringBounds(currentLetter, g2);
                        int height = (int) letterBounds.getHeight();
                        // paints the frame around the conf letters
                        g2.clearRect(tempPos - letterWidth, lineStartY + confHeight - height, (int) letterBounds.getWidth(), height);
                        g2.setBackground(defaultBackground);

                        g2.setColor(Color.BLACK);
                        // The baseline is raised by the maximum descent so the small letter stays
                        // within the band's bottom edge.
                        g2.drawString(currentLetter, tempPos - letterWidth, lineStartY + confHeight - substituteFontMetrics.getMaxDescent());

                        // restore font
                        g2.setFont(prevFont);
                    }

                    // Right edge of this letter, used to limit the next letter's width.
                    lastX = tempPos + letterWidth;
                }

            }
        }

        // restores the original font
        g2.setFont(originalFont);
    }

    @Override
    public Dimension getPreferredSize() {
        // Example: widthScale 2 over 5000 samples asks for 10000 by 200 pixels.
        int width = (int) Math.round(widthScale * traceLength);
        return new Dimension(width, 200);
    }

    public boolean hasGraphQualities() {
        return graph.hasSequenceQualities();
    }

    public void setXscale(double scale) {
        widthScale = scale;
        // invalidate lets the enclosing layout pick up the new preferred width before repainting.
        invalidate();
        repaint();
    }

    /**
     * Returns true only when the mode actually changed, which also triggers a relayout and
     * repaint.
     */
    public boolean setShowConf(boolean showConf) {
        if (showConf != showPcon ) {
            showPcon = showConf;
            invalidate();
            repaint();
            return true;
        }
        else {
            return  false;
        }
    }

    /**
     * The value is a percentage: 50 becomes 0.5, 250 clamps to 1.0, and 0.5 clamps to 0.01.
     * Exactly 0 selects the automatic optimum ratio instead.
     */
    public void setMaxFaxctor(double value) {
        if (value == 0.0) {
            maxFactor = optimimYratio();
        } else {
            maxFactor = Math.min(Math.max(value / 100.0, 0.01), 1.0);
        }
        invalidate();
        repaint();
    }

    /**
     * Only stored; it changes the band height and statusHeight at the next paint, and only while
     * quality letters are shown.
     */
    public void setConfLettersSize(int size) {
        logoHeight = size;
    }

    /**
     * Only stored; it sets both the outline/text switch height and the fallback font size at the
     * next paint.
     */
    public void setMinFontSize(int size) {
        minFontSize = size;
    }

    /**
     * Only stored; the grey call lines change at the next paint.
     */
    public void setMarkCalls(boolean doMark) {
        markCalls = doMark;
    }

}
