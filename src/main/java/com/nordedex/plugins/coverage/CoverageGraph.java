/*
 * Draws a coverage graph above the residues. A background calculation fills a SequenceCoverage
 * from sequence properties; draw then asks it for the minimum, mean and strand coverage of each
 * visible nucleotide range. Each range becomes a bar whose height is the mean scaled against the
 * maximum coverage (linear or log). A bar is red when coverage falls below the user threshold,
 * green when the range is covered on both strands and the data has mixed strands, and yellow
 * otherwise. The scale bar draws a strand legend, the maximum and 0 labels and a line at the
 * overall mean. The nested CoverageOptions holds the threshold and the log-scale flag used by both
 * drawing paths.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;

import java.awt.Color;
import java.util.List;

import javax.swing.JSpinner;

import jebl.util.ProgressListener;

public class CoverageGraph extends SequenceGraph {
    private static final Color bothStrandsColor = Color.green.darker();
    private static final Color oneStrandColor = Color.yellow.darker();
    private static final Color lowCoverageColor = Color.red.darker();
    private boolean defaultVisibility;
    private List<CharSequence> residues;
    private CoverageOptions options;
    /**
     * Filled by performBackgroundCalculations and only read while drawing.
     */
    private SequenceCoverage coverageData = new SequenceCoverage();

    /**
     * Pixels reserved below the graph for the red low-coverage strip when highlighting is on.
     */
    private static final int lowCoverageBarHeight = 5;

    public CoverageGraph(boolean defaultVisibility) {
        this.defaultVisibility = defaultVisibility;
        options = new CoverageOptions();
    }

    public String getName() {
        return "Coverage";
    }

    public String getDescription() {
        return "The number of non-gap characters at each position";
    }

    public void draw(GeneiousGraphics2D g2, int firstNucleotide, int lastNucleotide, int xStart, int yStart, int xEnd, int yEnd, double charWidth, int charXStart, int baseLineY, int charYEnd, int charAscent) {
        // Shrinks the graph area so the red strip drawn at yEnd+1 fits below the bars.
        if(isHighlightLowCoverage()) {
            yEnd -= lowCoverageBarHeight; // leave space for "low coverage" bars
        }

        // The end passed is one past lastNucleotide so the last visible nucleotide is included.
        SequenceListSummary.Coverage coverage = coverageData.getCoverageRange(firstNucleotide, lastNucleotide + 1);
        int minCoverage = coverage.getMinimumCoverage();
        double meanCoverage = coverage.getMeanCoverage();
        boolean hasReverseComplementCoverage = coverage.isBothStrandsCovered();

        int height = yEnd - yStart;

        // getMinCoverage returns 0 when highlighting is off, so non-negative coverage never counts
        // as low then.
        boolean lowCoverage = minCoverage < options.getMinCoverage();

        if(meanCoverage > 0) {
            // E.g. linear scale, mean 5, max 10, height 20 gives ceil(0.5*20)=10 pixels; ceil
            // gives any positive mean at least one pixel.
            int meanHeight = (int)Math.ceil(getScaledCoverage(meanCoverage) * height);

            int meanY = yStart + height - meanHeight;
            if(lowCoverage) {
                g2.setColor(lowCoverageColor);
            } else {
                // Green needs both-strand coverage in this range and mixed strands in the whole
                // data set; otherwise yellow.
                g2.setColor(hasReverseComplementCoverage && coverageData.hasMixedStrands() ? bothStrandsColor : oneStrandColor);
            }
            // Width +1 so adjacent ranges touch without gaps.
            g2.fillRect(xStart, meanY, xEnd - xStart+1, meanHeight);
            g2.setColor(Color.black);
            g2.drawLine(xStart, meanY, xEnd, meanY);
        }

        if(lowCoverage && isHighlightLowCoverage()) {
            g2.setColor(lowCoverageColor);
            g2.fillRect(xStart, yEnd+1, xEnd-xStart+1, lowCoverageBarHeight);
        }
    }

    /**
     * Log scale maps c to (ln c + 1)/(ln max + 1); e.g. max 100 gives c=1 about 0.18 and c=10
     * about 0.59, instead of 0.01 and 0.1 linearly.
     */
    private double getScaledCoverage(double coverage) {
        if(options.isLogScale()) {
            return (Math.log(coverage) + 1) / (Math.log(coverageData.getMaxCoverage()) + 1);
        } else {
            return coverage / coverageData.getMaxCoverage();
        }
    }

    public boolean getDefaultVisibility() {
        return defaultVisibility;
    }


    public int getApproximateCalculationWorkRequiredPerResidue() {
        // Calculate the graph regardless of how much work is required
        return Integer.MAX_VALUE;
    }

    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    public void setResidues(final List<CharSequence> residues, final List<NucleotideGraph> dependentNucleotideGraphs, boolean canContinueAddingResidues) {
        this.residues = residues;
    }

    /**
     * Draw and drawScaleBar read the coverage computed here from the sequence property retriever.
     */
    public void performBackgroundCalculations(ProgressListener remainingCalculationWorkCalculator) {
        coverageData.computeCoverage(remainingCalculationWorkCalculator, getSequencePropertyRetriever());
    }

    private boolean isHighlightLowCoverage() {
        return options.highlightLowCoverage.getValue();
    }

    @Override
    public void drawScaleBar(GeneiousGraphics2D g2, final int x, final int y, final int xEnd, int yEnd) {
        if(isHighlightLowCoverage()) {
            yEnd -= lowCoverageBarHeight; // leave space for "low coverage" bars
        }

        int currentX = x;
        int currentY = y;
        int height = yEnd - y;
        int gap = 2;
        // E.g. a 45-pixel bar gives width 35: labels 7, bar column 18, text column ceil(6.3)=7.
        int width = xEnd - x - gap * 5;
        g2.setColor(Color.black);

        int stringWidth = (int)(width * .22);
        int labelX = currentX;
        currentX = currentX + (stringWidth + gap);

        int barWidth = (int)(width * .54);
        int textWidth = (int)Math.ceil(width * .18);
        int colourBarWidth = barWidth;
        String textToDraw = "" + coverageData.getMaxCoverage();
        int maxLabelWidth = estimateStringWidth(width, textToDraw);
        // E.g. max label "123" with width 35 estimates ceil(3*35*0.12)=13 pixels, 6 over the text
        // column, so the coloured bars shrink from 18 to 12.
        if(maxLabelWidth > textWidth) {
            // make room for a wide maximum coverage label
            colourBarWidth -= maxLabelWidth - textWidth;
        }
        // The strand legend appears only when the data has mixed strands and the bars still have
        // positive width.
        boolean drawStrandBars = coverageData.hasMixedStrands() && colourBarWidth > 0;
        if(drawStrandBars) {
            g2.drawStringWithinBounds("Strands", labelX, currentY, stringWidth, height, true);
        }

        // Both strands
        int spacing = 1;
        // Four rows (two labels, two bars) split the height with 1-pixel spacing.
        int barHeight = (height - spacing * 4)/4;

        if(drawStrandBars) {
            g2.drawStringWithinBounds("Both", currentX, currentY, colourBarWidth, barHeight, false);
        }
        currentY = currentY + (barHeight + spacing);
        if(drawStrandBars) {
            g2.setColor(bothStrandsColor);
            g2.fillRect(currentX, currentY, colourBarWidth, barHeight);
            g2.setColor(Color.black);
            g2.drawRect(currentX, currentY, colourBarWidth, barHeight);
        }

        // One strand
        currentY = currentY + (barHeight + spacing * 2);
        if(drawStrandBars) {
            g2.drawStringWithinBounds("One", currentX, currentY, colourBarWidth, barHeight, false);
        }
        currentY = currentY + (barHeight + spacing);
        if(drawStrandBars) {
            g2.setColor(oneStrandColor);
            g2.fillRect(currentX, currentY, colourBarWidth, barHeight);
            g2.setColor(Color.black);
            g2.drawRect(currentX, currentY, colourBarWidth, barHeight);
        }

        int currentY1 = y;
        // Advances by barWidth, not colourBarWidth, so the text column stays put when the bars
        // shrink.
        currentX = currentX + (barWidth + gap);

        if(options.isLogScale()) {
            g2.drawStringWithinBounds("log", currentX, currentY1+height/3, stringWidth+1, Math.max(10, height/3), true);
        }

        currentX += gap * 2;
        g2.setColor(Color.black);
        // Shifted left by the label's excess width so a wide maximum still ends at the text
        // column's right edge.
        g2.drawStringWithinBounds(textToDraw, currentX - (maxLabelWidth - textWidth), currentY1, maxLabelWidth, textWidth, false);

        // The "0" label sits at the bottom, using textWidth as its height.
        int minLabelY = currentY1 + (height - textWidth);

        String smallestLabelPossible = "0";
        int minWidth = estimateStringWidth(width, smallestLabelPossible);
        g2.drawStringWithinBounds(smallestLabelPossible, currentX - (minWidth - textWidth), minLabelY, minWidth, textWidth, false);

        currentX = currentX + (textWidth + gap);
        // Whatever width remains up to xEnd becomes the axis lines.
        int scaleLineWidth = xEnd - x - (currentX - x);

        g2.setColor(Color.black);
        g2.drawLine(currentX, y, currentX + scaleLineWidth, y);
        // The top, middle-vertical and bottom lines frame the scale.
        g2.drawLine(currentX + scaleLineWidth / 2, y, currentX + scaleLineWidth / 2, y + height);
        g2.drawLine(currentX, y + height, currentX + scaleLineWidth, y + height);

        double meanCoverage = coverageData.getMeanCoverage(getSequencePropertyRetriever());
        // Uses the same scaling as the bars, so the mean line lines up with bar heights.
        int meanCoverageY = (int)(getScaledCoverage(meanCoverage) * (height+1));
        g2.drawLine(currentX, y + height - meanCoverageY, currentX + scaleLineWidth, y + height - meanCoverageY);
    }

    // Approximates the width of a label from the available scale bar width
    private int estimateStringWidth(int availableWidth, String text) {
        // About 12% of the available width per character.
        return (int)Math.ceil(text.length() * availableWidth * 0.12);
    }

    @Override
    public int getScaleBarWidth() {
        return 45;
    }

    @Override
    public int getDefaultHeight() {
        return 30;
    }


    private static final class CoverageOptions extends Options {
        private BooleanOption highlightLowCoverage;
        private IntegerOption minCoverage;
        private BooleanOption logScale;
        private CoverageOptions() {
            beginAlignHorizontally(null, false);
            highlightLowCoverage = addBooleanOption("showMin", "Highlight coverage below", false);
            minCoverage = addIntegerOption("minCoverage" , "", 2, 0, 99);
            ((JSpinner)minCoverage.getComponent()).setPreferredSize(null);
            highlightLowCoverage.addDependent(minCoverage, true);
            // While highlighting is off the field shows 0, matching getMinCoverage.
            minCoverage.setDisabledValue(0);
            minCoverage.setDescription("Any region where coverage is below this threshold will be rendered in red");
            highlightLowCoverage.setDescription("Any region where coverage is below this threshold will be rendered in red");
            endAlignHorizontally();

            logScale = addBooleanOption("logScale", "Log Scale", false);
            logScale.setDescription("Draws the coverage graph on a logarithmic scale");
        }

        public int getMinCoverage() {
            return highlightLowCoverage.getValue() ? minCoverage.getValue() : 0;
        }

        public boolean isLogScale() {
            return logScale.getValue();
        }
    }

    public Options getOptions() {
        return options;
    }
}
