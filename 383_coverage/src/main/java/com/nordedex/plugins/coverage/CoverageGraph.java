/*
 * Builds a per-column coverage graph for an alignment, counting for each column how many sequences
 * have a residue there that is neither a gap nor inside a "trimmed" annotation.
 * performBackgroundCalculations fills the shared state: per-column counts, per-column both-strand
 * flags, the highest count and whether any column saw both strands. It must run before draw or
 * drawScaleBar, which read those arrays. draw averages the counts over the region it is given and
 * paints one bar scaled against the highest count. drawScaleBar draws the matching colour legend
 * and a 0-to-max scale.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.Color;

import jebl.util.ProgressListener;

/**
 * Graph to show the coverage for a given alignment
 */
public class CoverageGraph extends SequenceGraph {

    /**
     * Source of the counts: the length of sequence 0 sets the number of columns, and every
     * sequence is read at each of those columns.
     */
    private final SequenceAlignmentDocument alignment;
    /**
     * Indexed by 0-based column; holds the number of sequences covering that column, and is null
     * until the background pass creates it.
     */
    private int[] coverageCounts;
    /**
     * True for a column covered both by a sequence whose name ends in " (reversed)" and by one
     * whose name does not.
     */
    private boolean[] bothStrands;
    /**
     * Largest value in coverageCounts; it scales bar heights and is printed as the top label of
     * the scale.
     */
    private int maxCoverage = 0;
    private static final Color bothStrandsColor = Color.green.darker();
    private static final Color oneStrandColor = Color.yellow.darker();
    /**
     * Set once any column has both strands; while false, every bar uses the one-strand colour and
     * the strand legend is left out.
     */
    private boolean anyBothStrands = false;

    public CoverageGraph(SequenceAlignmentDocument alignment) {
        this.alignment = alignment;
    }

    @Override
    public String getName() {
        return "Coverage";
    }

    @Override
    public String getDescription() {
        return "The number of non-gap characters at each position";
    }

    @Override
    public void draw(GeneiousGraphics2D geneiousGraphics2D, int regionStart, int regionEnd, int boundsX, int boundsY, int boundsWidth, int boundsHeight, double pixelsPerResidue, int clipX, int clipY, int clipWidth, int clipHeight) {
        // The region is inclusive at both ends, and it is coloured as both-strand only if every
        // column in it is.
        boolean bothStrandsThisRegion = true;
        int coverageThisRegion = 0;
        for (int i = regionStart; i <= regionEnd; i++) {
            bothStrandsThisRegion = bothStrandsThisRegion && bothStrands[i];
            coverageThisRegion += coverageCounts[i];
        }
        // Integer mean over the region: counts 3, 4, 4 give 11 / 3 = 3; a mean below 1 truncates
        // to 0, and nothing is drawn.
        int coverageLevel = coverageThisRegion / (regionEnd - regionStart + 1);
        int totalPixels = boundsHeight - boundsY;
        if(coverageLevel == 0) {
            return;
        }
        // The bar is drawn from the bottom: level 3 against a maximum of 6 with totalPixels 20
        // gives yOffset 10 and height 10.
        double fraction = coverageLevel / (double)maxCoverage;
        int yOffset = (int)((1.0 - fraction) * totalPixels);
        int height = (int)Math.ceil(fraction * totalPixels);

        geneiousGraphics2D.setColor(bothStrandsThisRegion && anyBothStrands ? bothStrandsColor : oneStrandColor);
        geneiousGraphics2D.fillRect(boundsX, boundsY + yOffset, boundsWidth - boundsX + 1, height);

        // A black line marks the top edge of the bar.
        geneiousGraphics2D.setColor(Color.black);
        geneiousGraphics2D.drawLine(boundsX, boundsY + yOffset, boundsWidth, boundsY + yOffset);
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public boolean getDefaultVisibility() {
        return alignment.isContig();
    }

    @Override
    public int getApproximateCalculationWorkRequiredPerResidue() {
        // Reports the largest possible work per residue for this calculation.
        return Integer.MAX_VALUE;
    }

    @Override
    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    @Override
    public void performBackgroundCalculations(ProgressListener progressListener) {
        // Column count is taken from the first sequence; charAt(i) below is then called on every
        // sequence at each of these columns.
        int seqLength = alignment.getSequence(0).getSequenceLength();
        coverageCounts = new int[seqLength];
        bothStrands = new boolean[seqLength];
        for (int i = 0; i < seqLength; i++) {
            int coverageHere = 0;
            boolean hasForward = false;
            boolean hasReversed = false;
            for (int sequenceNumber = 0; sequenceNumber < alignment.getNumberOfSequences(); sequenceNumber++) {
                SequenceDocument seq = alignment.getSequence(sequenceNumber);
                // A sequence covers a column only when its character there is not '-' and the
                // column lies outside its "trimmed" annotations.
                if (seq.getCharSequence().charAt(i) != '-' && !isTrimmed(i, seq)) {
                    // Strand is decided only from the name suffix, not from the sequence data.
                    if (seq.getName().endsWith(" (reversed)")) {
                        hasReversed = true;
                    } else {
                        hasForward = true;
                    }
                    coverageHere++;
                }
                // Cancellation is checked after each sequence and after each column; an early
                // return leaves later columns at 0 and false.
                if (progressListener.isCanceled()) {
                    return;
                }
            }
            coverageCounts[i] = coverageHere;
            boolean oppositeStrands = hasForward && hasReversed;
            if (oppositeStrands) {
                anyBothStrands = true;
            }
            bothStrands[i] = oppositeStrands;
            if (coverageHere > maxCoverage) {
                maxCoverage = coverageHere;
            }
            if (progressListener.isCanceled()) {
                return;
            }
        }
    }

    /**
     * Walks every interval of every "trimmed" annotation on each call, so the cost per column
     * grows with the number of such intervals.
     */
    private boolean isTrimmed(int i, SequenceDocument seq) {
        for (SequenceAnnotation trimmed : SequenceUtilities.getAnnotationsOfType(seq, "trimmed")) {
            for (SequenceAnnotationInterval interval : trimmed.getIntervals()) {
                // Converts the 0-based column to 1-based: column 0 is checked as position 1.
                if (interval.contains(i+1)) { // interval is in counting-from-one coords
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void drawScaleBar(GeneiousGraphics2D g, int x, int y, int width, int height) {
        int keyHeight = height - y;
        int padding = 2;
        // Width left for the legend: about 22% goes to the label, 54% to the swatches and 18% to
        // the numbers, with padding between them.
        int keyWidth = (int)(width - x - (padding * 5));

        g.setColor(Color.black);

        // Draw "Strands"
        int strandsWidth = (int)(keyWidth * 0.22);
        if (anyBothStrands) {
            g.drawStringWithinBounds("Strands", x, y, strandsWidth, keyHeight, true);
        }
        int strandsX = x + strandsWidth + padding;
        int strandsColourWidth = (int)(keyWidth * 0.54);

        int numberWidth = (int)Math.ceil(keyWidth * 0.18);
        int numbersY = y;

        int rowPadding = 1;
        // The key height is split into four rows: "Both" text, its swatch, "One" text and its
        // swatch.
        int strandsColourHeight = (keyHeight - (rowPadding * 4)) / 4;
        int bothStrandsColourY = y + strandsColourHeight + rowPadding;

        // Draw "Both <colour>"
        if(anyBothStrands) {
            g.drawStringWithinBounds("Both", strandsX, numbersY, strandsColourWidth, strandsColourHeight, false);
        }

        if (anyBothStrands) {
            g.setColor(bothStrandsColor);
            g.fillRect(strandsX, bothStrandsColourY, strandsColourWidth, strandsColourHeight);
            g.setColor(Color.black);
            g.drawRect(strandsX, bothStrandsColourY, strandsColourWidth, strandsColourHeight);
        }

        int oneStrandTextY = bothStrandsColourY + strandsColourHeight + rowPadding * 2;

        // Draw "One <colour>"
        if (anyBothStrands) {
            g.drawStringWithinBounds("One", strandsX, oneStrandTextY, strandsColourWidth, strandsColourHeight, false);
        }

        int oneStrandY = oneStrandTextY + rowPadding + strandsColourHeight;

        if (anyBothStrands) {
            g.setColor(oneStrandColor);
            g.fillRect(strandsX, oneStrandY, strandsColourWidth, strandsColourHeight);
            g.setColor(Color.black);
            g.drawRect(strandsX, oneStrandY, strandsColourWidth, strandsColourHeight);
        }

        int strandsNumbersX = strandsX + strandsColourWidth + padding * 3;

        // Draw graph key
        g.setColor(Color.gray);
        // The maximum is printed at the top and "0" at the bottom, each in a square box
        // numberWidth wide.
        g.drawStringWithinBounds("" + maxCoverage, strandsNumbersX, numbersY, numberWidth, numberWidth, false);
        g.drawStringWithinBounds("0", strandsNumbersX, numbersY + (keyHeight - numberWidth), numberWidth, numberWidth, false);

        // Draw the scale
        int scaleX = strandsNumbersX + numberWidth + padding;
        // The scale fills what is left of the width: a top line, a bottom line and a vertical line
        // at their midpoint.
        int scaleWidth = width - x - (scaleX - x);
        g.setColor(Color.black);
        g.drawLine(scaleX, y, scaleX + scaleWidth, y);
        g.drawLine(scaleX + scaleWidth / 2, y, scaleX + scaleWidth / 2, y + keyHeight);
        g.drawLine(scaleX, y + keyHeight, scaleX + scaleWidth, y + keyHeight);
    }

    @Override
    public int getScaleBarWidth() {
        // Fixed width reserved for drawScaleBar.
        return 45;
    }

    public int getDefaultHeight() {
        return 30;
    }
}
