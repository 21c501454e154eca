/*
 * Draws a coverage bar graph above the residues of a sequence map, with optional highlight strips
 * underneath it. performBackgroundCalculations loads the calculator from the sequence property
 * retriever and records any failure in errorMessage. While errorMessage is set, getName shows the
 * message and getValue, draw and drawScaleBar produce nothing. draw asks the calculator for
 * coverage over the drawn range, scales it linearly or logarithmically by the calculator's c()
 * value, and stacks maximum, mean and minimum bands. The strips underneath use thresholds, flags
 * and colors from the nested CoverageOptions, which getOptions hands to the host.
 */
package com.nordedex.plugins.coverage;

import com.nordedex.geneious.common.r;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousGraphics2D;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.options.ColorOption;

import java.awt.Color;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Bar graph of the coverage of a sequence map (contig/alignment)
 */
public class CoverageGraph extends SequenceGraph {
    private static final Color MIN_COLOR = new Color(17, 153, 255);
    private static final Color MEAN_COLOR = Color.black;
    private static final Color MAX_COLOR = new Color(230, 168, 8);
    private static final Color SINGLE_STRAND_COLOR = new Color(171, 42, 40);

    private boolean visibleByDefault;
    private CoverageOptions options;
    private c coverageCalculator = new c();
    /**
     * Null after a successful background calculation; otherwise holds the failure message, which
     * disables values and drawing and is appended to the graph name.
     */
    private String errorMessage = null;
    private static final int ROW_HEIGHT = 5;


    public CoverageGraph(boolean visibleByDefault) {
        this.visibleByDefault = visibleByDefault;
        options = new CoverageOptions();
    }

    public String getName() {
        return errorMessage != null ? "Coverage (" + errorMessage + ")" : "Coverage";
    }

    public String getDescription() {
        return  "Coverage: The number of non end-gap characters at each position. The scale bar has an indicator at the mean coverage level.";
    }

    /**
     * Each enabled highlight option reserves one ROW_HEIGHT strip, so with all three on this
     * returns 15. draw and drawScaleBar subtract it from bottom so the graph and scale bar end
     * above the strips.
     */
    private int getExtraBarsHeight() {
        int returnValue = 0;
        if(isHighlightSingleStrand()) {
            returnValue += ROW_HEIGHT;
        }
        if(isHighlightAbove()) {
            returnValue += ROW_HEIGHT;
        }
        if(isHighlightBelow()) {
            returnValue += ROW_HEIGHT;
        }
        return returnValue;
    }

    public boolean hasValues() {
        return true;
    }

    /**
     * Asks the calculator for the half-open range [residue, residue + 1), which covers a single
     * residue, and returns its mean.
     */
    public Double getValue(int residue) {
        return errorMessage != null ? null : coverageCalculator.a(residue, residue + 1).getMeanCoverage();
    }

    public void draw(GeneiousGraphics2D g, int startLoc, int stopLoc, int left, int top, int right, int bottom,
                     double availableHeight, int contigStart, int contigOffsetFromDocument, int minColWidth, int hRangeStart)
    {
        if(errorMessage != null) {
            return;
        }

        // Moves bottom down one row so that heightToUse and the fill heights, all computed as
        // bottom minus an offset, reach the last row of the area.
        bottom++;

        // Gives the strip rows to the highlight bars drawn at the end; the bands below only use
        // the space above them.
        bottom -= getExtraBarsHeight();

        // stopLoc is inclusive here, while the calculator range ends one past it, the same form
        // getValue uses.
        SequenceListSummary.Coverage coverage = coverageCalculator.a(startLoc, stopLoc + 1);
        double minCoverage = coverage.getMinimumCoverageAsDouble();
        double maxCoverage = coverage.getMaximumCoverageAsDouble();
        double meanCoverage = coverage.getMeanCoverage();
        boolean bothStrands = coverage.isBothStrandsCovered();

        int heightToUse = bottom - top;
        // A disabled option yields a threshold of 0 for below and Integer.MAX_VALUE for above, so
        // these flags stay false for any coverage between 0 and Integer.MAX_VALUE.
        boolean highlightBelow = minCoverage < options.getHighlightBelowThreshold();
        boolean highlightAbove = maxCoverage > options.getHighlightAboveThreshold();
        // Only flagged when the option is on and the range has some coverage, so empty regions
        // never get a single-strand bar.
        boolean highlightStrandBias = !bothStrands && isHighlightSingleStrand() && meanCoverage > 0;
        // With zero mean coverage or no vertical room, no bands are drawn, but the highlight
        // strips below are still laid out.
        if(meanCoverage > 0 && heightToUse > 0) {
            // When availableHeight is at least 1, a single min-colored bar is filled up to the
            // mean with a mean-colored line on top; otherwise three stacked bands for max, mean
            // and min are drawn.
            if(availableHeight >= 1) {
                int meanOffset = scaledY(top, meanCoverage, heightToUse);
                g.setColor(getMinColor());
                g.fillRect(left, meanOffset, right - left + 1, bottom - meanOffset);
                g.setColor(getMeanColor());
                g.drawLine(left, meanOffset, right, meanOffset);
            } else {

                // We'd like to draw 2 columns of pixels: meanCoverage and min/maxCoverage
                // To draw the min/max, we need to know what the min/max across all covered positions in this pixel
                assert minCoverage <= meanCoverage;
                assert meanCoverage <= maxCoverage;
                int meanOffset = scaledY(top, meanCoverage, heightToUse);
                int minOffset = scaledY(top, minCoverage, heightToUse);
                int maxOffset = scaledY(top, maxCoverage, heightToUse);

                // Guard against the case where the min is very small (e.g. 1 / 1000) and the max coverage is large and causes the mean to round to the bottom, making it invisible
                if(minOffset == meanOffset) {
                    minOffset++;
                }
                assert (maxOffset <= meanOffset);
                assert (meanOffset <= minOffset);

                // The bands share edges and do not overlap: max from maxOffset to meanOffset, mean
                // from meanOffset to minOffset, min from minOffset to bottom, with heights kept
                // non-negative by the ordering asserted above.
                g.setColor(getMaxColor());
                g.fillRect(left, maxOffset, right - left + 1, meanOffset - maxOffset);

                g.setColor(getMeanColor());
                g.fillRect(left, meanOffset, right - left + 1, minOffset - meanOffset);

                g.setColor(getMinColor());
                g.fillRect(left, minOffset, right - left + 1, bottom - minOffset);
            }
        }
        // Each strip starts one row below the current bottom and is ROW_HEIGHT - 1 tall, which
        // leaves a one-pixel gap. bottom advances whenever the option is on, even if the strip is
        // not flagged, so the rows keep a fixed order: above, below, then single strand.
        if(isHighlightAbove()) {
            if(highlightAbove) {
                g.setColor(getMaxColor());
                g.fillRect(left, bottom + 1, right - left + 1, ROW_HEIGHT - 1);
            }
            bottom += ROW_HEIGHT;
        }
        if(isHighlightBelow()) {
            if(highlightBelow) {
                g.setColor(getMinColor());
                g.fillRect(left, bottom + 1, right - left + 1, ROW_HEIGHT - 1);
            }
            bottom += ROW_HEIGHT;
        }
        if(isHighlightSingleStrand()) {
            if(highlightStrandBias) {
                g.setColor(getSingleStrandColor());
                g.fillRect(left, bottom + 1, right - left + 1, ROW_HEIGHT - 1);
            }
        }
    }

    /**
     * Example: top 0, heightToUse 30, scaled value 0.5 gives 0 + 30 - 15 = 15. The ceiling rounds
     * bar height up, so any positive scaled value gets at least one pixel.
     */
    private int scaledY(int top, double coverageValue, int heightToUse) {
        return top + heightToUse - (int) Math.ceil(scaleCoverage(coverageValue) * heightToUse);
    }

    /**
     * Zero is returned without dividing, so it stays 0 even when the calculator's c() is 0, where
     * both formulas would give 0/0.
     */
    private double scaleCoverage(double coverageValue) {
        if(coverageValue == 0) {
            return coverageValue;
        }
        if(options.isLogScale()) {
            // Example: coverage 9 with c() 99 gives log 10 / log 100 = 0.5, so the bar fills half
            // the height.
            return Math.log(coverageValue + 1) / Math.log(coverageCalculator.c() + 1);
        } else {
            return coverageValue / coverageCalculator.c();
        }
    }

    public boolean getDefaultVisibility() {
        return visibleByDefault;
    }

    /**
     * Returns an integer describing the amount of computation required to add a residue of sequence to this graph.
     * <p/>
     * A value of 1 is the cheapest possible, higher values are more expensive.
     *
     * @return the amount of work the plugin will perform per residue; always the maximum here
     */
    public int getApproximateCalculationWorkRequiredPerResidue() {
        return Integer.MAX_VALUE;
    }

    public SequenceGraph.Location getDefaultLocation() {
        return SequenceGraph.Location.ABOVE_RESIDUES;
    }

    /**
     * Coverage is not taken from these residues; performBackgroundCalculations reads it through
     * getSequencePropertyRetriever instead.
     */
    public void setResidues(List<CharSequence> charSequences, List<NucleotideGraph> nucleotideGraphs, boolean doSharedCalculation) {
        // Do nothing
    }

    public void performBackgroundCalculations(ProgressListener progressListener) {
        try {
            // Cleared first so that a successful recalculation removes the message left by an
            // earlier failure.
            errorMessage = null;
            coverageCalculator.a(progressListener, getSequencePropertyRetriever());
        }
        catch (DocumentOperationException ex) {
            errorMessage = ex.getMessage();
            // When r.a returns true for the exception's message, the message is replaced with the
            // memory text shown in the graph name.
            if(r.a(errorMessage)) {
                errorMessage = "Not enough free memory to calculate coverage";
            }
        }
    }

    private Color getSingleStrandColor() {
        return (Color) options.singleStrandColor.getValue();
    }

    private Color getMinColor() {
        return (Color) options.minColor.getValue();
    }

    private Color getMeanColor() {
        return (Color) options.meanColor.getValue();
    }

    private Color getMaxColor() {
        return (Color) options.maxColor.getValue();
    }

    private boolean isHighlightBelow() {
        return (Boolean) options.highlightBelow.getValue();
    }

    private boolean isHighlightAbove() {
        return (Boolean) options.highlightAbove.getValue();
    }

    private boolean isHighlightSingleStrand() {
        return (Boolean) options.highlightSingleStrand.getValue();
    }

    /**
     * Draws a vertical line with ticks at the top and bottom of the graph area, plus a tick at the
     * scaled value of coverageCalculator.a_2(). It labels the top with the formatted c() value and
     * the bottom with 0, all right-aligned against the ticks.
     */
    public void drawScaleBar(GeneiousGraphics2D g, int left, int top, int right, int bottom) {
        if(errorMessage != null) {
            return;
        }
        bottom -= getExtraBarsHeight();
        int height = bottom - top;
        int markingOffset = 4;
        int baseXOffset = right - markingOffset;
        g.setColor(Color.black);
        g.drawLine(baseXOffset, top, baseXOffset + markingOffset, top);
        g.drawLine(baseXOffset + markingOffset / 2, top, baseXOffset + markingOffset / 2, top + height);
        g.drawLine(baseXOffset, top + height, baseXOffset + markingOffset, top + height);

        // Unlike scaledY, this truncates and scales by height + 1. For example, height 25 and
        // scaled 0.5 give 13, and the tick is drawn at top + 12.
        int meanYValue = (int) (scaleCoverage(coverageCalculator.a_2()) * (height + 1));
        g.drawLine(baseXOffset, top + height - meanYValue, baseXOffset + markingOffset, top + height - meanYValue);
        // The rotated-style "log" label needs room, so it appears only on log scale with at least
        // 30 pixels of height.
        if(options.isLogScale() && height >= 30) {
            int width = 8;
            int textHeight = 15;
            g.drawStringWithinBounds("log", right - markingOffset - 1 - width, top + height / 2 - textHeight / 2 + 1, width, textHeight, true);
        }
        // The top label gets 5 pixels per character, capped at the space left of the ticks. For
        // example, "1,234" wants 25 pixels, and a narrower space squeezes it.
        String topValue = formatScaleValue(coverageCalculator.c());
        int textWidth = 5;
        int textHeight = 8;
        int availableWidth = right - markingOffset - 1 - left;
        int desiredWidth = topValue.length() * textWidth;
        int widthToUse = Math.min(desiredWidth, availableWidth);

        g.setColor(Color.black);
        g.drawStringWithinBounds(topValue, right - markingOffset - 1 - widthToUse, top, widthToUse, textHeight, false);
        // The "0" label is only drawn when the height exceeds 16 pixels, so it cannot overlap the
        // top label.
        if(height > textHeight * 2) {
            g.drawStringWithinBounds("0", right - markingOffset - 1 - textWidth, bottom - textHeight + 1, textWidth, textHeight, false);
        }
    }

    /**
     * Examples: 1234.5 is over 1000 and becomes "1,235"; 12.0 has a fractional part under 0.001
     * and becomes "12"; 12.34 becomes "12.3".
     */
    private static String formatScaleValue(double value) {
        if(value > 1000 || (value - Math.floor(value)) < 0.001) {
            return StringUtilities.commaFormat((int)Math.round(value));
        }
        return String.format("%,1.1f", value);
    }

    public int getScaleBarWidth() {
        return 35;
    }

    public int getDefaultHeight() {
        return 30;
    }

    /**
     * Groups the graph's user options in four horizontal rows: below threshold, above threshold,
     * single strand, and the three band colors. The getters hand draw the effective thresholds and
     * the log flag.
     */
    private static final class CoverageOptions extends Options {
        private final ColorOption minColor;
        private final ColorOption meanColor;
        private final ColorOption maxColor;
        private BooleanOption highlightBelow;
        private IntegerOption highlightBelowValue;
        private BooleanOption highlightAbove;
        private IntegerOption highlightAboveValue;
        private BooleanOption logScale = addBooleanOption("logScale", "Log Scale", false);
        private BooleanOption highlightSingleStrand;
        private final ColorOption singleStrandColor;

        private CoverageOptions() {
            logScale.setDescription("<html>"
                    + "Draws the coverage graph on a logarithmic scale. The height of the graph (as a fraction between 0 and 1) is<br>"
                    + "  Linear Scale: coverage / maximumCoverage<br>"
                    + "  Log Scale: log(coverage+1) / log(maximumCoverage+1)"
                    + "</html>");

            beginAlignHorizontally(null, false);
            highlightBelow = addBooleanOption("highlightCoverageBelow", "Highlight below",false);
            // Allowed range is 0 to 99 with default 2. The disabled value 0 matches the threshold
            // getHighlightBelowThreshold returns when the box is unchecked.
            highlightBelowValue = addIntegerOption("highlightCoverageBelowValue", "", 2, 0, 99);
            highlightBelow.addDependent(highlightBelowValue, true);
            highlightBelowValue.setPreferredWidth(60);
            highlightBelowValue.setDisabledValue(0);
            String description = "Any region where coverage is below this threshold will have a bar rendered underneath the main graph";
            highlightBelowValue.setDescription(description);
            highlightBelow.setDescription(description);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            highlightAbove = addBooleanOption("highlightCoverageAbove", "Highlight above",false);
            // Allowed range is 0 to 99999 with default 50.
            highlightAboveValue = addIntegerOption("highlightCoverageAboveValue", "", 50, 0, 99999);
            highlightAboveValue.setPreferredWidth(60);
            highlightAbove.addDependent(highlightAboveValue, true);
            description = "Any region where coverage is above this threshold will have a bar rendered underneath the main graph";
            highlightAboveValue.setDescription(description);
            highlightAbove.setDescription(description);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            highlightSingleStrand = addBooleanOption("highlightSingleStrand", "Highlight single strand",false);
            description = "Any region where coverage is all on the same strand (all forward or all reverse) will have a bar rendered underneath the main graph";
            highlightSingleStrand.setDescription(description);
            // The empty label means createColorOption adds no separate label, so the swatch sits
            // right after the checkbox on the same row.
            singleStrandColor = createColorOption("singleStrandColor","", SINGLE_STRAND_COLOR, description, false);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            minColor = createColorOption("minColor", "Minimum  ", MIN_COLOR,
                    "<html>"
                            + "The color of the bar graph showing the minimum coverage.<br>"
                            + "This graph is drawn over the top of the mean color graph but if<br>"
                            + "necessary, the minimum color graph will be reduced in height so that<br>"
                            + "a single pixel of the mean color graph is always visible at each position."
                            + "</html>", true);

            meanColor = createColorOption("meanColor", "Mean  ", MEAN_COLOR,
                    "<html>"
                            + "The color of the bar graph showing the mean coverage.<br>"
                            + "This graph is drawn over the top of the maximum color graph, but<br>"
                            + "underneath the minimum color graph. However, at least one pixel<br>"
                            + "of this graph will always be visible at each position.<br>",false);

            maxColor = createColorOption("maxColor", "Maximum", MAX_COLOR,
                    "<html>"
                            + "The color of the bar graph showing the maximum coverage.<br>"
                            + "This graph is drawn underneath the other two graphs. Therefore this graph<br>"
                            + "will only be visible when zoomed out far enough such that the mean coverage<br>"
                            + "over a single pixel is lower than the maximum coverage over that pixel."
                            + "</html>",false);
            endAlignHorizontally();
        }

        /**
         * Registers a narrow color swatch with the description, then adds a label after it only
         * for a non-empty label, prefixed with a space on Mac.
         */
        private ColorOption createColorOption(String name, String label, Color defaultValue, String description, boolean addSpacer) {
            ColorOption option = new ColorOption(name, addSpacer ? " " : "", defaultValue);
            option.setPreferredWidth(18);
            option.setDescription(description);
            addCustomOption(option);
            if(!label.isEmpty()) {
                (addLabel(((SystemUtilities.isMac() ? " " : "") + label))).setDescription(description);
            }
            return option;
        }

        public int getHighlightBelowThreshold() {
            // Returns 0 when disabled, so in draw minCoverage < 0 is false for any non-negative
            // coverage.
            return (Boolean)highlightBelow.getValue() ? (Integer)highlightBelowValue.getValue() : 0;
        }

        public int getHighlightAboveThreshold() {
            // Returns Integer.MAX_VALUE when disabled, so maxCoverage must exceed it before the
            // strip would show.
            return (Boolean)highlightAbove.getValue() ? (Integer)highlightAboveValue.getValue() : Integer.MAX_VALUE;
        }
        
        public boolean isLogScale() {
            return (Boolean)logScale.getValue();
        }
    }

    public Options getOptions() {
        return options;
    }
}
