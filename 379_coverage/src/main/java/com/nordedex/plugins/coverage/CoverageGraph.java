/*
 * Draws a coverage graph above the residues of an alignment or contig.
 * performBackgroundCalculations fills a CoverageProfile from the sequence data, and getValue, draw
 * and drawScaleBar later read minimum, mean and maximum coverage for residue ranges from it. A
 * failed calculation stores its message, which shows in the graph name and makes those three
 * methods return early. The main area stacks maximum, mean and minimum bands, scaled linearly or
 * logarithmically against the profile's maximum coverage. Optional thin bars under it mark
 * coverage above or below user thresholds and single-strand coverage. The nested CoverageOptions
 * holds the user settings, which are read again on every draw.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.ColorOption;

import java.awt.Color;
import java.util.List;

import jebl.util.ProgressListener;

public class CoverageGraph extends SequenceGraph {
    private static final Color minColor = new Color(17, 153, 255);
    private static final Color meanColor = Color.BLACK;
    private static final Color maxColor = new Color(230, 168, 8);
    private static final Color singleStrandColor = new Color(171, 42, 40);
    /**
     * Only affects default visibility: the graph is shown by default on contigs and hidden on
     * other alignments.
     */
    private boolean isContig;
    private CoverageOptions options;

    /**
     * Filled by performBackgroundCalculations and read by every drawing and value method; those
     * methods only use it while errorMessage is null.
     */
    private CoverageProfile calculator = new CoverageProfile();
    /**
     * Null means the last calculation succeeded; otherwise it holds the text shown in the graph
     * name.
     */
    private String errorMessage = null;

    public CoverageGraph(boolean isContig) {
        this.isContig = isContig;
        options = new CoverageOptions();
    }

    @Override
    public String getName() {
        if(errorMessage != null) {
            return "Coverage (" + errorMessage + ")";
        }
        return "Coverage";
    }

    @Override
    public String getDescription() {
        return "Coverage: The number of non end-gap characters at each position. The scale bar has an indicator at the mean coverage level.";
    }

    /**
     * Pixels reserved per enabled highlight bar; each bar fills BAR_HEIGHT - 1 rows, leaving a
     * one-pixel gap above it.
     */
    private static final int BAR_HEIGHT = 5;

    /**
     * Sums BAR_HEIGHT for each enabled highlight, from 0 up to 15; for example, highlight above
     * plus single strand reserves 10 pixels.
     */
    private int getHighlightBarsHeight() {
        int height = 0;
        if(isHighlightSingleStrand()) {
            height += BAR_HEIGHT;
        }
        if(isHighlightAbove()) {
            height += BAR_HEIGHT;
        }
        if(isHighlightBelow()) {
            height += BAR_HEIGHT;
        }
        return height;
    }

    @Override
    public boolean hasValues() {
        return true;
    }

    @Override
    public Double getValue(int position) {
        // No value is reported while the last calculation failed.
        if(errorMessage != null) {
            return null;
        }
        // The half-open range [position, position + 1) covers exactly one residue, so the mean is
        // that residue's coverage.
        return calculator.getCoverage(position, position + 1).getMeanCoverage();
    }

    @Override
    public void draw(GeneiousGraphics2D graphics, int startResidue, int endResidue, int startX, int startY, int endX, int endY, double averageResidueWidth, int previousSectionWidth, int nextSectionWidth, int previousSectionResidueCount, int nextSectionResidueCount) {
        if(errorMessage != null) {
            return;
        }
        // endY arrives as the last pixel row; adding one makes it exclusive, then the highlight
        // rows are removed. For example, startY 0, endY 29 and three bars give endY 30 - 15 = 15
        // and a plot height of 15.
        endY++; // bottom pixel
        endY -= getHighlightBarsHeight();
        
        // The range end is exclusive, hence endResidue + 1.
        SequenceListSummary.Coverage coverage = calculator.getCoverage(startResidue, endResidue + 1);
        double minimumCoverage = coverage.getMinimumCoverageAsDouble();
        double maximumCoverage = coverage.getMaximumCoverageAsDouble();
        double meanCoverage = coverage.getMeanCoverage();

        boolean bothStrandCovered = coverage.isBothStrandsCovered();
        
        int height = endY - startY;

        // With highlighting off the thresholds are 0 and Integer.MAX_VALUE, so these tests stay
        // false for any non-negative coverage.
        boolean hasLowCoverage = minimumCoverage < options.getHighlightBelowThreshold();
        boolean hasHighCoverage = maximumCoverage > options.getHighlightAboveThreshold();

        // Single-strand marking needs some coverage; empty columns are never flagged.
        boolean hasSingleStrandOnly = !bothStrandCovered && isHighlightSingleStrand() && meanCoverage > 0;

        // Nothing is drawn in the plot area when there is no coverage or no room left after the
        // highlight bars.
        if(meanCoverage > 0 && height > 0) {
            // At one pixel or more per residue, only the mean is shown: a bar in the minimum
            // colour topped by a one-pixel line in the mean colour.
            if(averageResidueWidth >= 1) {
                int meanY = toPixelY(startY, meanCoverage, height);
                graphics.setColor(getMinColor());
                graphics.fillRect(startX, meanY, endX - startX + 1, endY - meanY);
                graphics.setColor(getMeanColor());
                graphics.drawLine(startX, meanY, endX, meanY);
            }
            else {
                // When zoomed out, several residues share a pixel, so three stacked bands are
                // drawn: maximum on top, then mean, then minimum down to the baseline.
                assert minimumCoverage <= meanCoverage;
                assert meanCoverage <= maximumCoverage;

                int meanY = toPixelY(startY, meanCoverage, height);
                int maxY = toPixelY(startY, maximumCoverage, height);
                int minY = toPixelY(startY, minimumCoverage, height);
                // Pushing minY down one row guarantees at least one row of the mean colour
                // whenever the mean and minimum map to the same pixel.
                if(minY == meanY) {
                    minY++; // We always want to see the colour of the mean as long as it's not 0
                }

                assert maxY <= meanY;
                assert meanY <= minY;

                // Bands run maxY to meanY, meanY to minY, and minY to endY; because y grows
                // downward, a higher coverage gives a smaller y.
                graphics.setColor(getMaxColor());
                graphics.fillRect(startX, maxY, endX - startX + 1, meanY - maxY);
                graphics.setColor(getMeanColor());
                graphics.fillRect(startX, meanY, endX - startX + 1, minY - meanY);
                graphics.setColor(getMinColor());
                graphics.fillRect(startX, minY, endX - startX + 1, endY - minY);
            }
        }

        // Highlight bars are stacked below the plot in a fixed order: above-threshold,
        // below-threshold, then single strand. Each one starts one pixel below the current endY.
        if(isHighlightAbove()) {
            if(hasHighCoverage) {
                graphics.setColor(getMaxColor()); // The above-threshold highlight uses the max color
                graphics.fillRect(startX, endY + 1, endX - startX + 1, BAR_HEIGHT - 1);
            }
            // endY advances even when this range has no high coverage, so each bar keeps the same
            // row across the whole graph.
            endY += BAR_HEIGHT;
        }
        
        if(isHighlightBelow()) {
            if(hasLowCoverage) {
                graphics.setColor(getMinColor());
                graphics.fillRect(startX, endY + 1, endX - startX + 1, BAR_HEIGHT - 1);
            }
            endY += BAR_HEIGHT;
        }

        if(hasSingleStrandOnly) {
            graphics.setColor(getSingleStrandColor());
            graphics.fillRect(startX, endY + 1, endX - startX + 1, BAR_HEIGHT - 1);
        }
    }

    /**
     * Converts coverage to a y pixel, counting up from the plot bottom. For example, startY 0,
     * height 20 and a scaled value of 0.5 give 20 - 10 = 10; ceil makes any non-zero coverage rise
     * at least one pixel.
     */
    private int toPixelY(int startY, double coverage, int height) {
        return (startY + height - (int)Math.ceil(scaleCoverage(coverage) *height));
    }

    /**
     * Returns a fraction of the profile's maximum coverage. Zero returns at once, which also
     * avoids 0/0 when the maximum is 0. On the log scale, coverage 9 with a maximum of 99 gives
     * log 10 / log 100 = 0.5; on the linear scale it gives 9 / 99.
     */
    private double scaleCoverage(double coverage) {
        if(coverage == 0) {
            return coverage;
        }
        if(options.isLogScale()) {
           return Math.log(coverage + 1)/ Math.log(calculator.getMaxCoverage()+1);
        }
        else {
            return coverage / calculator.getMaxCoverage();
        }
    }

    @Override
    public void setResidues(List<CharSequence> residuesSets, List<NucleotideGraph> graphSets, boolean ambiguousResidues) {
    }

    @Override
    public boolean getDefaultVisibility() {
        return isContig;
    }

    @Override
    public int getApproximateCalculationWorkRequiredPerResidue() {
        // Reports the largest possible per-residue cost.
        return Integer.MAX_VALUE;
    }

    @Override
    public Location getDefaultLocation() {
        return Location.ABOVE_RESIDUES;
    }

    /**
     * The error is cleared before each run, so a later successful calculation makes the graph draw
     * again.
     */
    @Override
    public void performBackgroundCalculations(ProgressListener progressListener) {
        try {
            errorMessage = null;
            calculator.calculate(progressListener, getSequencePropertyRetriever());
        } catch(DocumentOperationException ex) {
            // Storing the message makes getName show it and makes getValue, draw and drawScaleBar
            // return early.
            errorMessage = ex.getMessage();
            if(ErrorUtilities.c(errorMessage)) {
                errorMessage = "Not enough free memory to calculate coverage";
            }
        }
    }

    private Color getSingleStrandColor() {
        return (Color)options.singleStrandColorOption.getValue();
    }

    private Color getMinColor() {
        return (Color)options.minColorOption.getValue();
    }

    private Color getMeanColor() {
        return (Color)options.meanColorOption.getValue();
    }

    private Color getMaxColor() {
        return (Color)options.maxColorOption.getValue();
    }

    /**
     * Each highlight getter reads the live option value, so changes take effect on the next draw
     * without recalculating.
     */
    private boolean isHighlightBelow() {
        return (Boolean)options.highlightBelowOption.getValue();
    }

    private boolean isHighlightAbove() {
        return (Boolean)options.highlightAboveOption.getValue();
    }

    private boolean isHighlightSingleStrand() {
        return (Boolean)options.highlightSingleStrandOption.getValue();
    }

    @Override
    public void drawScaleBar(GeneiousGraphics2D graphics, int startX, int startY, int endX, int endY) {
        if(errorMessage != null) {
            return;
        }

        // Reserves the same highlight-bar rows as draw, so the scale lines up with the plot area.
        endY -= getHighlightBarsHeight();
        // Draw "I" symbol
        int height = endY - startY;
        int tickWidth = 4;
        int tickX = endX - tickWidth;
        graphics.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
        graphics.drawLine(tickX, startY, tickX + tickWidth, startY);
        // Vertical stroke of the "I" spanning the full plot height, with ticks at the top
        // (maximum) and bottom (zero).
        graphics.drawLine(tickX + tickWidth / 2, startY, tickX + tickWidth/2, startY +height);
        graphics.drawLine(tickX, startY + height, tickX + tickWidth, startY + height);

        // Tick Mark for mean coverage
        int meanOffset = (int)(scaleCoverage(calculator.getMeanCoverage()) * (height + 1));
        // The mean tick uses the same scaling as the plot, so it sits at the height of the mean
        // level.
        graphics.drawLine(tickX, startY + height - meanOffset, tickX + tickWidth, startY + height - meanOffset);

        // The "log" marker is drawn only when the scale is tall enough, at least 39 scaled pixels,
        // to fit it.
        if(options.isLogScale() && height >= GuiUtilities.getScaledValue(39)) {
            int logWidth = GuiUtilities.getScaledValue(8);
            int logHeight = GuiUtilities.getScaledValue(15);
            graphics.drawStringWithinBounds("log", endX - tickWidth - 1 - logWidth, startY + height / 2 - logHeight / 2 + 1, logWidth, logHeight, true);
        }

        String scaleMax = formatScaleLabel(calculator.getMaxCoverage());

        // Draw max value
        int approximateCharacterWidth = GuiUtilities.getScaledValue(5);
        int preferredMaxScaleLabelWidth = scaleMax.length() * approximateCharacterWidth;
        int maxScaleLabelRight = endX - tickWidth - 1;
        // Despite the name, this is the width available between startX and the label's right edge;
        // the label width is capped to it. For example, "1,234" asks for 5 × 5 = 25 scaled pixels.
        int maxScaleLabelLeft = maxScaleLabelRight - startX;
        int maxScaleLabelHeight = GuiUtilities.getScaledValue(8);
        int maxScaleLabelWidth = Math.min(preferredMaxScaleLabelWidth, maxScaleLabelLeft);
        graphics.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
        graphics.drawStringWithinBounds(scaleMax, maxScaleLabelRight - maxScaleLabelWidth, startY, maxScaleLabelWidth, maxScaleLabelHeight, false);

        // Draw 0 value
        int zeroScaleLabelWidth = approximateCharacterWidth;
        int zeroScaleLabelHeight = maxScaleLabelHeight;
        // The "0" label is drawn only when the plot is more than twice the label height, so it
        // cannot overlap the maximum label at the top.
        if(height > zeroScaleLabelHeight * 2) {
            graphics.drawStringWithinBounds("0", maxScaleLabelRight - zeroScaleLabelWidth, endY - zeroScaleLabelHeight + 1, zeroScaleLabelWidth, zeroScaleLabelHeight, false);
        }
    }

    /**
     * Values above 1000, or within 0.001 above a whole number, are rounded to an integer and
     * passed to StringUtilities.commaFormat; others get one decimal with grouping. For example,
     * 12.0004 becomes "12" and 12.5 becomes "12.5".
     */
    private static String formatScaleLabel(double scaleMax) {
        if(scaleMax > 1000 || scaleMax - Math.floor(scaleMax) < 0.001) {
            return StringUtilities.commaFormat((int)Math.round(scaleMax));
        }
        return String.format("%,1.1f", scaleMax);
    }

    @Override
    public int getScaleBarWidth() {
        return GuiUtilities.getScaledValue(35);
    }

    @Override
    public int getDefaultHeight() {
        // Default graph height, before highlight bars take rows from it.
        return 30;
    }

    @Override
    public Options getOptions() {
        return options;
    }
    
    /**
     * User settings for this graph, read again on each draw; the order of the add calls sets the
     * panel layout.
     */
    private static final class CoverageOptions extends Options {
        private final ColorOption minColorOption;
        private final ColorOption meanColorOption;
        private final ColorOption maxColorOption;
        private BooleanOption highlightBelowOption;
        private IntegerOption highlightBelowValueOption;
        private BooleanOption highlightAboveOption;
        private IntegerOption highlightAboveValueOption;
        /**
         * Initialised before the constructor body runs, so the log-scale checkbox is the first row
         * of the panel.
         */
        private BooleanOption logScaleOption = addBooleanOption("logScale", "Log Scale", false);
        private BooleanOption highlightSingleStrandOption;
        private final ColorOption singleStrandColorOption;

        private CoverageOptions() {
            logScaleOption.setDescription("<html>Draws the coverage graph on a logarithmic scale. The height of the graph (as a fraction between 0 and 1) is" +
                    "<br>  Linear Scale: coverage / maximumCoverage" +
                    "<br>  Log Scale: log(coverage+1) / log(maximumCoverage+1)</html>");
            beginAlignHorizontally(null, false);
            highlightBelowOption = addBooleanOption("highlightCoverageBelow", "Highlight below", false);
            // Below-threshold default is 2 in the range 0 to 99; while the checkbox is unticked
            // the field shows 0.
            highlightBelowValueOption = addIntegerOption("highlightCoverageBelowValue", "", 2, 0, 99);
            highlightBelowOption.addDependent(highlightBelowValueOption, true);
            highlightBelowValueOption.setPreferredWidth(60);
            highlightBelowValueOption.setDisabledValue(0);
            String description = "Any region where coverage is below this threshold will have a bar rendered underneath the main graph";
            highlightBelowValueOption.setDescription(description);
            highlightBelowOption.setDescription(description);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            highlightAboveOption = addBooleanOption("highlightCoverageAbove", "Highlight above", false);
            // Above-threshold default is 50 in the range 0 to 99999.
            highlightAboveValueOption = addIntegerOption("highlightCoverageAboveValue", "", 50, 0, 99999);
            highlightAboveValueOption.setPreferredWidth(60);
            highlightAboveOption.addDependent(highlightAboveValueOption, true);
            description = "Any region where coverage is above this threshold will have a bar rendered underneath the main graph";
            highlightAboveValueOption.setDescription(description);
            highlightAboveOption.setDescription(description);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            highlightSingleStrandOption = addBooleanOption("highlightSingleStrand", "Highlight single strand", false);
            description = "Any region where coverage is all on the same strand (all forward or all reverse) will have a bar rendered underneath the main graph";
            highlightSingleStrandOption.setDescription(description);
            // The colour picker shares the single-strand checkbox's row and description.
            singleStrandColorOption = addColorOption("singleStrandColor", "", singleStrandColor, description, false);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            minColorOption = addColorOption("minColor", "Minimum  ", minColor,
                    "<html>The color of the bar graph showing the minimum coverage.<br>" +
                            "This graph is drawn over the top of the mean color graph but if<br>" +
                            "necessary, the minimum color graph will be reduced in height so that<br>" +
                            "a single pixel of the mean color graph is always visible at each position.</html>", true);
            meanColorOption = addColorOption("meanColor", "Mean  ", meanColor,
                    "<html>The color of the bar graph showing the mean coverage.<br>" +
                            "This graph is drawn over the top of the maximum color graph, but<br>" +
                            "underneath the minimum color graph. However, at least one pixel<br>" +
                            "of this graph will always be visible at each position.<br>", false);
            maxColorOption = addColorOption("maxColor", "Maximum", maxColor,
                    "<html>The color of the bar graph showing the maximum coverage.<br>" +
                            "This graph is drawn underneath the other two graphs. Therefore this graph<br>" +
                            "will only be visible when zoomed out far enough such that the mean coverage<br>" +
                            "over a single pixel is lower than the maximum coverage over that pixel.</html>", false);
            endAlignHorizontally();
        }

        /**
         * Adds a colour picker followed by its own text label. Only the first picker in a row gets
         * a single-space label of its own, and an empty label adds no text.
         */
        private ColorOption addColorOption(String name, String label, Color defaultColor, String description, boolean first) {
            ColorOption colorOption = new ColorOption(name, first ? " " : "", defaultColor);
            colorOption.setPreferredWidth(18);
            colorOption.setDescription(description);
            addCustomOption(colorOption);
            if(!label.isEmpty()) {
                addLabel(" " + label).setDescription(description);
            }
            return colorOption;
        }

        /**
         * Returns 0 when below-highlighting is off and Integer.MAX_VALUE when above-highlighting
         * is off, so draw's comparisons stay false.
         */
        public int getHighlightBelowThreshold() {
            return (Boolean)highlightBelowOption.getValue() ? (Integer)highlightBelowValueOption.getValue() : 0;
        }
        
        public int getHighlightAboveThreshold() {
            return (Boolean)highlightAboveOption.getValue() ? (Integer)highlightAboveValueOption.getValue() : Integer.MAX_VALUE;
        }

        public boolean isLogScale() {
            return (Boolean)logScaleOption.getValue();
        }
    }
}
