/*
 * Draws a coverage bar above each block of aligned nucleotide columns, plus a legend and scale in
 * the scale-bar area. performBackgroundCalculations fills the shared coverageData object, and both
 * draw and drawScaleBar read from what that call stored. Each bar's height follows the mean
 * coverage of its columns. Its colour is red when the minimum falls below the user threshold,
 * green when both strands are covered and coverageData.a() is true, and yellow otherwise. When the
 * highlight option is on, both drawing methods take 5 pixels off the bottom for a red warning
 * strip.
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

/**
 * Displays the number of non-gap characters at each residue
 *
 */
public class CoverageGraph extends SequenceGraph {
    /**
     * Bar colours: green for both strands, yellow for one strand, red for coverage below the
     * threshold; the legend in drawScaleBar uses the same colours.
     */
    private static final Color BOTH_STRANDS_COLOR = Color.green.darker();
    private static final Color ONE_STRAND_COLOR = Color.yellow.darker();
    private static final Color LOW_COVERAGE_COLOR = Color.red.darker();

    /**
     * Comes from the factory's showByDefault flag and is returned as is by getDefaultVisibility.
     */
    private boolean defaultVisibility;
    private List<CharSequence> residues;
    private CoverageOptions options;
    /**
     * Created here, so it is never null; filled by the background calculation and then read by
     * both drawing methods.
     */
    private c coverageData = new c();

    public CoverageGraph(boolean defaultVisibility) {
        this.defaultVisibility = defaultVisibility;
        this.options = new CoverageOptions();
    }


    public String getName() {
        return "Coverage";
    }

    public String getDescription() {
        return "The number of non-gap characters at each position";
    }

    /**
     * startPosition and endPosition are both inclusive, which is why endPosition + 1 is passed as
     * the exclusive end of the range.
     */
    public void draw(GeneiousGraphics2D graphics, int startPosition, int endPosition, int left, int top, int right, int bottom, double residueWidth, int i6, int i7, int i8, int i9) {
        // Keeps the 5-pixel strip below the bar free; the red band is drawn there at bottom + 1.
        if(isHighlightLowCoverage()) {
            bottom -= 5;
        }

        SequenceListSummary.Coverage coverage = coverageData.a(startPosition, endPosition + 1);
        int minimumCoverage = coverage.getMinimumCoverage();
        double meanCoverage = coverage.getMeanCoverage();
        boolean bothStrandsCovered = coverage.isBothStrandsCovered();

        int graphHeight = bottom - top;

        // getMinCoverageThreshold returns 0 when highlighting is off, so no minimum of 0 or more
        // then counts as low.
        boolean lowCoverage = minimumCoverage < options.getMinCoverageThreshold();
        if(meanCoverage > 0) {
            // The bar's height is the mean divided by coverageData.a_2(), times the pixel height.
            // For example, a mean of 5, a_2() of 10 and a height of 30 give ceil(0.5 × 30) = 15
            // pixels. Rounding up keeps any mean above 0 at least 1 pixel tall.
            int barHeight = (int) Math.ceil((double) meanCoverage / coverageData.a_2() * graphHeight);
            int barTop = top + graphHeight - barHeight;
            if(lowCoverage) {
                graphics.setColor(LOW_COVERAGE_COLOR);
            }
            else {
                // Green needs both the coverage summary and coverageData.a() to be true; otherwise
                // the bar is yellow.
                graphics.setColor(bothStrandsCovered && coverageData.a() ? BOTH_STRANDS_COLOR : ONE_STRAND_COLOR);
            }
            // right is inclusive, hence the + 1 on the width.
            graphics.fillRect(left, barTop, right - left + 1, barHeight);
            graphics.setColor(Color.black);
            graphics.drawLine(left, barTop,right, barTop);
        }

        // Same test as the red bar colour, drawn only when the strip was reserved above.
        if(lowCoverage && isHighlightLowCoverage()) {
            graphics.setColor(LOW_COVERAGE_COLOR);
            graphics.fillRect(left, bottom + 1, right - left + 1, 5);
        }
    }

    public boolean getDefaultVisibility() {
        return defaultVisibility;
    }

    public int getApproximateCalculationWorkRequiredPerResidue() {
        return Integer.MAX_VALUE;
    }

    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    public void setResidues(List<CharSequence> residues, List<NucleotideGraph> nucleotideGraphs, boolean isAligned) {
        this.residues = residues;
    }

    /**
     * Fills coverageData, which the draw methods depend on.
     */
    public void performBackgroundCalculations(ProgressListener listener) {
        coverageData.a(listener, getSequencePropertyRetriever());
    }

    private boolean isHighlightLowCoverage() {
        return options.showMin.getValue();
    }

    /**
     * Splits the width left after the gaps into 22% for the "Strands" label, 54% for the legend,
     * 18% for the number labels, and the rest for the grid. With the 45-pixel width from
     * getScaleBarWidth, the usable width is 35, giving 7, 18 and 7 pixels.
     */
    public void drawScaleBar(GeneiousGraphics2D graphics, int left, int top, int right, int bottom){
        if(isHighlightLowCoverage()) {
            bottom -= 5;
        }

        int currentLeft = left;
        int currentTop = top;
        int height = bottom - top;

        int colourSquareSize = 2;

        int width = right-left;
        int effectiveWidth = width - colourSquareSize*5;

        graphics.setColor(Color.black);

        int strandsLabelWidth = (int)(0.22*effectiveWidth);
        boolean hasStrands = coverageData.a();
        // Without strand data the whole legend is left blank, but its space is still kept.
        if(hasStrands) {
            graphics.drawStringWithinBounds("Strands", currentLeft, currentTop, strandsLabelWidth, height, true);
        }
        currentLeft+=strandsLabelWidth + colourSquareSize;

        int colourSquareWidth = (int)(0.54*effectiveWidth);

        // Four rows with gaps: the "Both" label, the green square, the "One" label and the yellow
        // square. A height of 25 gives (25 - 8) / 4 = 4 pixels per row.
        int colourSquareHeight = (height-colourSquareSize*4)/4;
        if(hasStrands) {
            graphics.drawStringWithinBounds("Both", currentLeft, currentTop, colourSquareWidth, colourSquareHeight, false);
        }
        currentTop += colourSquareHeight + colourSquareSize;
        if(hasStrands) {
            graphics.setColor(BOTH_STRANDS_COLOR);
            graphics.fillRect(currentLeft, currentTop, colourSquareWidth, colourSquareHeight);
            graphics.setColor(Color.black);
            graphics.drawRect(currentLeft, currentTop, colourSquareWidth, colourSquareHeight);
        }
        currentTop += colourSquareHeight + colourSquareSize*2;
        if(hasStrands) {
            graphics.drawStringWithinBounds("One", currentLeft, currentTop, colourSquareWidth, colourSquareHeight, false);
        }
        currentTop += colourSquareHeight + colourSquareSize;
        if(hasStrands) {
            graphics.setColor(ONE_STRAND_COLOR);
            graphics.fillRect(currentLeft, currentTop, colourSquareWidth, colourSquareHeight);
            graphics.setColor(Color.black);
            graphics.drawRect(currentLeft, currentTop, colourSquareWidth, colourSquareHeight);
        }

        // Goes back to the top for the number column to the right of the legend.
        currentTop = top;
        currentLeft += colourSquareWidth+colourSquareSize*3;

        int maxLabelWidth = (int)Math.ceil(0.18*effectiveWidth);
        graphics.setColor(Color.gray);
        // The top label shows the same coverageData.a_2() value that bars are scaled against, and
        // "0" sits at the bottom. Both labels are square boxes maxLabelWidth wide.
        graphics.drawStringWithinBounds(""+coverageData.a_2(), currentLeft, currentTop, maxLabelWidth, maxLabelWidth, false);
        graphics.drawStringWithinBounds("0", currentLeft, currentTop+ height-maxLabelWidth, maxLabelWidth, maxLabelWidth, false);

        currentLeft += maxLabelWidth+colourSquareSize;
        currentTop = top;
        // The grid fills whatever width is left up to the right edge: a top line, a centre
        // vertical line and a bottom line.
        int gridLinesWidth = (right-left)-(currentLeft-left);
        graphics.setColor(Color.black);
        graphics.drawLine(currentLeft, currentTop, currentLeft+gridLinesWidth, currentTop);
        graphics.drawLine(currentLeft+gridLinesWidth/2, currentTop, currentLeft+gridLinesWidth/2, currentTop+height);
        graphics.drawLine(currentLeft, currentTop+height, currentLeft+gridLinesWidth, currentTop+height);
    }

    public int getScaleBarWidth() {
        return 45;
    }

    public int getDefaultHeight() {
        return 30;
    }

    /**
     * Puts the checkbox and its threshold spinner on one row. The spinner is enabled only while
     * the checkbox is ticked and reads 0 when disabled.
     */
    private static final class CoverageOptions extends Options {

        private BooleanOption showMin;
        private IntegerOption minCoverage;

        private CoverageOptions() {
            beginAlignHorizontally(null, false);
            showMin = addBooleanOption("showMin", "Highlight coverage below", false);
            // Threshold from 0 to 99, starting at 2.
            minCoverage = addIntegerOption("minCoverage", "", 2, 0, 99);
            ((JSpinner)minCoverage.getComponent()).setPreferredSize(null);
            showMin.addDependent(minCoverage, true);
            minCoverage.setDisabledValue(0);
            minCoverage.setDescription("Any region where coverage is below this threshold will be rendered in red");
            showMin.setDescription("Any region where coverage is below this threshold will be rendered in red");
            endAlignHorizontally();
        }
        /**
         * The threshold only applies while highlighting is on; otherwise it is 0.
         */
        public int getMinCoverageThreshold() {
            return showMin.getValue() ? minCoverage.getValue() : 0;
        }
    }

    public Options getOptions() {
        return options;
    }
}
