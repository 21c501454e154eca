/*
 * Builds the sequence viewer's statistics panel and the text of its title label. Each setter
 * formats one group of figures (lengths, coverage, identity, protein values, base frequencies,
 * codon usage) into HTML text and stores it under fixed keys in the shared statistics map.
 * updateText then joins the map's non-null values into one preformatted HTML block and measures it
 * with a separate pane. If it is too wide for the enclosing scroll pane, every font size drops by
 * a point before the text goes to the visible pane. createPanel must run before updateText can
 * show anything, and the setters should run before updateText so their text is included.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AnimatedIcon;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.ComponentHelper;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.StringDimensionUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import jebl.evolution.sequences.NucleotideState;
import jebl.evolution.sequences.Nucleotides;
import jebl.evolution.sequences.State;
import jebl.math.MachineAccuracy;

import unnamed.CodonUsage;
import unnamed.QualityThreshold;
import unnamed.QualityThresholds;

/**
 * Statistics panel shown in the sequence viewer.
 */
public class SequenceViewerStatisticsControls extends Options {
    /**
     * Supplies the alignment and contig flags, sequence counts and lengths, reference
     * availability, the scheduler, the options panels and the extension components used
     * throughout.
     */
    private final SequenceViewerManager viewer;

    /**
     * Kept apart from its text row so updateTitle can append it to the title; null means no
     * identity is shown.
     */
    private Double pairwiseIdentity = null;
    /**
     * Stored by setLength and read by updateTitle, which compares it with the first sequence's
     * length.
     */
    private int sequenceLength;
    /**
     * A LinkedHashMap keeps keys in the order they were first put, and putting an existing key
     * again replaces the value in place. Display order is therefore fixed by the first call to
     * each setter. updateText skips null values, while an empty string still produces a blank
     * line.
     */
    Map<String, String> statistics = new LinkedHashMap<String, String>();
    /**
     * Read by updateTitle and refreshRunnable to switch between the calculating state and the
     * normal display.
     */
    private boolean calculating;
    /**
     * Starts true and is cleared by getAndSet in updateText, so only the first updateText that
     * finds a pane schedules the revalidate; nothing in this class sets it back to true.
     */
    private AtomicBoolean revalidatePending = new AtomicBoolean(true);
    private GTextPane statisticsPane;
    /**
     * An off-screen pane, created on first use in updateText, that only measures the preferred
     * width of the text before the visible pane receives it.
     */
    private GTextPane measurePane;
    private GLabel titleLabel;
    private JPanel contentPanel;
    private JPanel progressPanel;

    // Note that these are just the defaults. The actual sizes also depend on the width of the statistics panel
    private static final int LARGE_FONT_SIZE = 12;
    private static final int SMALL_FONT_SIZE = 11;

    /**
     * These exact fragments are embedded in the generated HTML, and updateText finds them by
     * string replacement to shrink the text. A fragment written with a different size string is
     * never shrunk; for example "11pt" becomes "10pt" and "12pt" becomes "11pt".
     */
    private static final String SMALL_FONT_SIZE_CSS = SMALL_FONT_SIZE + "pt";
    private static final String LARGE_FONT_SIZE_CSS = LARGE_FONT_SIZE + "pt";

    /**
     * Only the title label exists after construction; statisticsPane, contentPanel and
     * progressPanel stay null until createPanel runs.
     */
    public SequenceViewerStatisticsControls(SequenceViewerManager viewer) {
        this.viewer = viewer;
        titleLabel = new GLabel("");
        ExpandableOptions.applyCheckboxPaddingToLabel(titleLabel);
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected JPanel createPanel() {
        // The HTML pane sits in a scroll pane with both scrollbars disabled, so the text is
        // clipped rather than scrolled locally.
        statisticsPane = GTextPane.createHtmlPane("");
        statisticsPane.setBorder(new EmptyBorder(0, 5, 0, 0));
        JScrollPane scrollPane = new JScrollPane(statisticsPane, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setBorder(null);

        // In Swing, wheel events go to the nearest ancestor that has wheel listeners, so removing
        // these lets an outer scroll pane receive the wheel.
        MouseWheelListener[] listeners = scrollPane.getMouseWheelListeners();
        for (MouseWheelListener listener : listeners) {
            scrollPane.removeMouseWheelListener(listener);
        }

        contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        JComponent animatedIcon = AnimatedIcon.getActivityIcon().createComponent();

        // control the height of the 'Calculating...' label
        progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        progressPanel.setVisible(false);
        progressPanel.add(animatedIcon);
        JLabel textLabel = new JLabel("Calculating...");
        progressPanel.setPreferredSize(new Dimension(10,
                Math.max(textLabel.getPreferredSize().height, animatedIcon.getPreferredSize().height)));
        textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD));
        progressPanel.add(textLabel);
        contentPanel.add(progressPanel, BorderLayout.SOUTH);

        // Dragging a selection in the statistics pane asks the enclosing scrollable ancestor to
        // bring the pointer position into view.
        MouseMotionAdapter E_scrollStatsPane = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                Rectangle r = new Rectangle(e.getX(), e.getY(), 1, 1);
                contentPanel.scrollRectToVisible(r);
            }
        };
        statisticsPane.addMouseMotionListener(E_scrollStatsPane);

        // The statistics sit in NORTH at their preferred height, and the extension components fill
        // the remaining CENTER area.
        JPanel toReturn = new JPanel(new BorderLayout());
        toReturn.add(contentPanel, BorderLayout.NORTH);

        toReturn.add(viewer.extensionComponents.getComponent(SequenceViewerExtension.ComponentLocation.StatisticsControls), BorderLayout.CENTER);
        return toReturn;

    }

    /**
     * Runs only for alignments. A null percentage stores an empty string, so the key keeps its
     * place and shows as a blank line. Example: count 1234 and 98.76 give "Identical Sites: 1,234
     * (98.8%)".
     */
    public void setPercentIdentical(Integer percentIdenticalCount, Double percentIdentical) {
        if (!viewer.isAlignment()) {
            return;
        }
        String statisticsText;
        if (percentIdentical == null) {
            statisticsText = "";
        } else {
            statisticsText = String.format("Identical Sites: %,d", percentIdenticalCount) + " (" + formatPercent(percentIdentical) + ")";
        }
        statistics.put("percentIdentical", statisticsText);
    }

    /**
     * Ignored unless the viewer shows an alignment. The value is also kept for the title, so
     * passing null removes it there as well as blanking the row.
     */
    public void setPairwiseIdentity(Double percentIdentity) {
        if (!viewer.isAlignment()) {
            return;
        }
        this.pairwiseIdentity = percentIdentity;
        String statisticsText;
        if (percentIdentity == null) {
            statisticsText = "";
        } else {
            statisticsText = "Pairwise % Identity: " + formatPercent(percentIdentity);
        }
        statistics.put("pairwiseIdentity", statisticsText);
    }

    /**
     * Also feeds the title through sequenceLength; the row itself uses StringUtilities.commaFormat
     * for the number.
     */
    public void setLength(int length) {
        this.sequenceLength = length;
        statistics.put("length", "Length: " + StringUtilities.commaFormat(length));
    }

    /**
     * A null count leaves earlier rows untouched. Without a pro licence, a restricted label and
     * dashes are shown. Above one, all four values appear, for example "Ungapped lengths of 3
     * sequences:". At exactly one, the single length (mean, which must be non-null) goes into the
     * title row and the mean rows keep dashes. A count of zero or less keeps the default
     * "Lengths:" with dashes.
     */
    public void setLengthStatistics(Integer count, Double mean, Double stdDev, Integer min, Integer max) {
        if (count == null) {
            return;
        }
        String lengthPrettyName = viewer.isAlignment() ? "Ungapped length" : "Length";
        String seqsName = viewer.isContig() ? "read" : "sequence";
        String lengthsText = lengthPrettyName + "s:";
        String meanLen = "-";
        String stdDevLen = "-";
        String minLen = "-";
        String maxLen = "-";
        if(!License.isProVersion()) {
            lengthsText = "Read Lengths <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        }
        else if(count > 1) {
            lengthsText = String.format("%ss of %,d %ss:", lengthPrettyName, count, seqsName);
            meanLen = String.format("%1.1f", mean);
            stdDevLen = String.format("%1.1f", stdDev);
            minLen = min + "";
            maxLen = max + "";
        }
        else if(count == 1) {
            lengthsText = String.format("%s of %s: %,d", lengthPrettyName, seqsName, mean.intValue());
        }
        // The empty value makes a blank separator line before the length title.
        statistics.put("lengthSpace", "");
        statistics.put("lengthTitle", lengthsText);
        putMeanAndMinMax("length", meanLen, stdDevLen, minLen, maxLen);
    }

    /**
     * Writes two rows under keys built from the base name plus "MeanSd" and "MinMax", so length
     * and coverage each keep their own pair of rows.
     */
    private void putMeanAndMinMax(String stringBaseName, String mean, String stdDev, String min, String max) {
        statistics.put(stringBaseName + "MeanSd", "  Mean: "+ mean + "       Std Dev: " + stdDev);
        statistics.put(stringBaseName + "MinMax", "  Minimum: " + min + "    Maximum: " + max);
    }

    /**
     * A null numBases leaves every coverage row as it was. The title, mean, min/max and direction
     * rows are written only for contigs. The reference row is written when a reference is
     * available and its length is positive; otherwise it is set to null, which removes the old row
     * while keeping its slot.
     */
    public void setCoverage(Integer numBases, Double mean, Double forwardMean, Double reverseMean, Double stdDev, Integer min, Integer max, Integer referenceLength, Integer referenceCovered) {
        if (numBases == null) {
            return;
        }
        String coverageText = "Coverage:";
        String meanCoverage = "-";
        String forwardCoverage = "-";
        String reverseCoverage = "-";
        String sdCoverage = "-";
        String minCoverage = "-";
        String maxCoverage = "-";

        if (!License.isProVersion()) {
            coverageText = "Coverage <font color=gray>(" + License.restrictedName(false) + ")</font>:";
        } else if (numBases > 1) {
            coverageText = String.format("Coverage of %,d bases:", numBases);
            meanCoverage = String.format("%1.1f", mean);
            sdCoverage = String.format("%1.1f", stdDev);
            minCoverage = min + "";
            maxCoverage = max + "";
            forwardCoverage = forwardMean != null ? String.format("%1.1f", forwardMean) : "?";
            reverseCoverage = reverseMean != null ? String.format("%1.1f", reverseMean) : "?";
        } else if(numBases == 1) {
            coverageText = "Coverage of base: " + mean.intValue();
            forwardCoverage = forwardMean != null ? String.format("%1.0f", forwardMean) : "?";
            reverseCoverage = reverseMean != null ? String.format("%1.0f", reverseMean) : "?";
        }

        statistics.put("coverageSpace", "");

        if (viewer.isContig()) {
            statistics.put("coverageTitle", coverageText);
            putMeanAndMinMax("coverage", meanCoverage, sdCoverage, minCoverage, maxCoverage);
            statistics.put("coverageDirection", "  Forward: " + forwardCoverage + "   Reverse: " + reverseCoverage);
        }
        //noinspection ConstantConditions
        if (viewer.referenceSequence.isAvailable() && referenceLength != null && referenceLength > 0) {
            // referenceCovered is unboxed here, so it must be non-null whenever referenceLength is
            // positive. A partial coverage gets more decimals until the text no longer starts with
            // "100". Example: 99,999 of 100,000 gives "100.0%", then "100.00%", then "99.999%";
            // full coverage keeps "100%".
            double coveragePercentage = 100 * ((double)referenceCovered) / referenceLength;
            String coverageRangeText = "", coveragePercentageText = "100%";
            if (!referenceLength.equals(referenceCovered)) {
                int precision = 1;
                while(coveragePercentageText.startsWith("100")) {
                    coveragePercentageText = String.format("%1." + precision + "f%%", coveragePercentage);
                    precision++;
                }
            }
            // There are three layouts. When the reference length equals numBases, the covered bp
            // appear only if coverage is partial. Otherwise full coverage shows "of N bp", and
            // partial coverage shows covered and total. Example: length 5000 with 4000 covered and
            // 1000 bases gives "80.0% (4,000 of 5,000)".
            if (referenceLength.equals(numBases)) {
                if (!referenceCovered.equals(numBases)) {
                    coverageRangeText = " (" + StringUtilities.commaFormat(referenceCovered) + " bp)";
                }
            } else {
                if (referenceLength.equals(referenceCovered)) {
                    coverageRangeText = " of " + StringUtilities.commaFormat(referenceLength) + " bp";
                } else {
                    coverageRangeText = " (" + StringUtilities.commaFormat(referenceCovered) + " of " + StringUtilities.commaFormat(referenceLength) + ")";
                }
            }
            // In a contig the row is indented under the Coverage title; otherwise it stands alone
            // with its own full label.
            String refToRead = viewer.isContig() ? "  Ref-Seq" : "Ref-Seq Coverage";
            statistics.put("coverageRefSeq", refToRead + ": " + coveragePercentageText + coverageRangeText);
        } else {
            statistics.put("coverageRefSeq", null);
        }
    }

    /**
     * The test uses the viewer's sequence count, not the argument. With one sequence nothing is
     * written, and any earlier row stays.
     */
    public void setSequenceCount(int count) {
        if (viewer.getSequenceCount() > 1) {
            statistics.put("numberOfSequences", "Sequences: " + StringUtilities.commaFormat(count));
        }

    }

    /**
     * Shows two decimals; "(mean)" is added when the values are not compressed.
     */
    public void setIsoelectricPoint(Double pI, boolean compressed) {
        if (pI == null) {
            return;
        }
        statistics.put("pI", "Isoelectric point" + (compressed ? "" : " (mean)") + ": " + String.format("%1.2f", pI));
    }

    /**
     * Values above 1000 are shown in kDa with three decimals, so 25500 becomes "25.500 kDa"; 1000
     * and below stay in Da with one decimal.
     */
    public void setMolecularWeight(Double weight, boolean compressed) {
        if (weight == null) {
            return;
        }
        String weightText;
        if (weight > 1000) {
            weightText = String.format("%1.3f", weight / 1000) + " kDa";
        } else {
            weightText = String.format("%1.1f", weight) + " Da";
        }
        statistics.put("molecularWeight", "Molecular weight" + (compressed ? "" : " (mean)") + ": " + weightText);
    }

    /**
     * The value is rounded to a whole number and grouped, so 12345.6 becomes "12,346"; without a
     * pro licence only the restricted label is shown.
     */
    public void setExtinctionCoefficient(Double value, boolean compressed) {
        if (value == null) {
            return;
        }
        String valueText = "Extinction Coefficient" + (compressed ? "" : " (mean)") + ": ";
        if(License.isProVersion()) {
            DecimalFormat formatter = new DecimalFormat(",##0");
            long roundValue = Math.round(value);
            valueText += formatter.format(roundValue);
        }
        else {
            valueText += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        }
        statistics.put("extinctionCoefficient", valueText);
    }

    /**
     * Shows the mean confidence excluding the trimmed regions, followed by the value including them when it differs.
     * @param  postTrimConfidence the value after trimming; 0 falls back to the value before trimming
     * @param preTrimConfidence the value before trimming
     * @param compressed if false, the value is labelled as a mean
     */
    public void setMeanConfidence(Double postTrimConfidence, Double preTrimConfidence, boolean compressed) {
        if (postTrimConfidence == null) {
            return;
        }
        // Only an exact zero triggers the fallback. After it the two values are equal, so the
        // "incl. trim" note is left out.
        if (postTrimConfidence == 0) {
            postTrimConfidence = preTrimConfidence;
        }
        String meanConfidenceText = "Confidence" + (compressed ? "" : " Mean") + ": ";
        if(!License.isProVersion()) {
            meanConfidenceText += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        }
        else {
            meanConfidenceText += String.format("%1.1f", postTrimConfidence);
            // MachineAccuracy.same compares within floating-point tolerance, so tiny differences
            // do not add the pre-trim note.
            if (!MachineAccuracy.same(postTrimConfidence, preTrimConfidence)) {
                meanConfidenceText += "<font color=#696969>  (" + String.format("%1.1f", preTrimConfidence) + " incl. trim)</font>";
            }
        }
        statistics.put("meanConfidence", meanConfidenceText);
    }

    /**
     * One row per threshold, keyed by its threshold value. A repeated call overwrites matching
     * rows, but rows for thresholds missing from a later call remain.
     */
    public void setQualityThresholds(QualityThresholds qualityThresholds) {
        if (qualityThresholds == null) {
            return;
        }
        for (QualityThreshold q : qualityThresholds.getThresholds()) {
            statistics.put("qualityThreshold" + q.getThreshold(), q.getText());
        }
    }

    /**
     * Follows the same rules as setMeanConfidence: a zero post-trim value falls back to the
     * pre-trim value, and the pre-trim figure is appended only when the two differ.
     */
    public void setExpectedErrors(Double postTrimExpectedErrors, Double preTrimExpectedErrors) {
        if (postTrimExpectedErrors == null) {
            return;
        }
        if (postTrimExpectedErrors == 0) {
            postTrimExpectedErrors = preTrimExpectedErrors;
        }
        String expectedErrorsText = "Expected Errors: ";
        if(!License.isProVersion()) {
            expectedErrorsText += "<font color=gray>(" + License.restrictedName(false) + ")</font>";
        }
        else {
            expectedErrorsText += formatErrors(postTrimExpectedErrors);

            if (!MachineAccuracy.same(postTrimExpectedErrors, preTrimExpectedErrors)) {
                expectedErrorsText += "<font color=#696969>  (" + formatErrors(preTrimExpectedErrors) + " incl. trim)</font>";
            }
        }
        statistics.put("expectedErrors", expectedErrorsText);
    }

    /**
     * Large counts drop their decimals: 1234.56 gives "1,235", while 3.456 gives "3.46".
     */
    private static String formatErrors(double errors) {
        if(errors >= 1000) {
            return String.format("%,d", Math.round(errors));
        }
        return String.format("%1.2f", errors);
    }

    /**
     * The title changes at once; the pane and progress indicator follow through refreshRunnable,
     * which updateTitle schedules while the label is not showing.
     */
    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
        updateTitle();
    }

    /**
     * The first pass totals every count (stateCount), the non-gap counts, the unambiguous non-gap
     * counts and the GC and AT nucleotide counts. A positive atgcFrequency means nucleotide data
     * with at least one A, T, G or C. That condition adds the GC row and the melting-temperature
     * rows.
     */
    public void setBaseFrequencies(Map<State, Long> baseFrequencies, boolean hasConsensusSequence, boolean basedOnNonGaps, int percentageOfSequence) {
        StringBuilder freqStringBuilder = new StringBuilder();

        long stateCount = 0;
        long nonGapCount = 0;
        long unambiguousCount = 0;
        long gcFrequency = 0;
        long atgcFrequency = 0;
        for (Map.Entry<State, Long> entry : baseFrequencies.entrySet()) {
            long currentFrequency = entry.getValue();
            stateCount += currentFrequency;
            State currentState = entry.getKey();
            if (!currentState.isGap()) {
                nonGapCount += currentFrequency;
                if (!currentState.isAmbiguous()) {
                    unambiguousCount += currentFrequency;
                    if(currentState instanceof NucleotideState) {
                        if(Nucleotides.isGCstate(currentState)) {
                            gcFrequency += currentFrequency;
                            atgcFrequency += currentFrequency;
                        }
                        else if(Nucleotides.isATstate(currentState)) {
                            atgcFrequency += currentFrequency;
                        }
                    }
                }
            }
        }

        boolean hasRow = false;
        if (stateCount > 0) {
            freqStringBuilder.append("");
            // Rows are the header, one per map entry in iteration order, and a GC row in the last
            // slot when atgcFrequency is positive. Each column is added to all rows before
            // padWithSpaces is called, so padding is applied one column at a time.
            String[] outputRows = new String[baseFrequencies.size() + (atgcFrequency > 0 ? 1 : 0) +1];
            String headerRow = "<b></b>";
            int rowNumber = 0;
            outputRows[rowNumber++] = headerRow;

            for (Map.Entry<State, Long> entry : baseFrequencies.entrySet()) {
                State state = entry.getKey();
                outputRows[rowNumber++] = "<b>" + state + "</b>: ";
            }
            if(atgcFrequency > 0) {
                outputRows[outputRows.length-1] = "<b>GC</b>: ";
            }
            StringDimensionUtilities.padWithSpaces(outputRows);

            outputRows[0] = outputRows[0] + "Freq ";
            rowNumber = 1;
            for (Map.Entry<State, Long> entry : baseFrequencies.entrySet()) {
                long frequency = entry.getValue();
                outputRows[rowNumber++] += String.format("%,d ", frequency);
            }
            if(atgcFrequency > 0) {
                outputRows[outputRows.length-1] += String.format("%,d ", gcFrequency);
            }
            StringDimensionUtilities.padWithSpaces(outputRows);


            // This is a fraction, not a percentage. The extra column appears when ambiguous bases
            // make up at least 0.1% of non-gaps and some unambiguous bases exist. Example: 5 N
            // among 1000 non-gaps gives 0.005, so the column is added.
            double unknownsPercentage = nonGapCount > 0 ? ((double)(nonGapCount - unambiguousCount)) / nonGapCount : 0;
            boolean hasUnknowns = (unknownsPercentage >= 0.001 && unambiguousCount > 0);
            if(!basedOnNonGaps) {
                outputRows[0] += "   % ";
            }
            else if(hasUnknowns) {
                outputRows[0] += " % non-gap ";
            }
            else {
                outputRows[0] += " % of non-gaps ";
            }
            rowNumber = 1;
            // Gap rows are divided by all states and other rows by non-gaps. Example: A 30, C 20,
            // gap 50 give A 60.0%, C 40.0% and gap 50.0%.
            for (Map.Entry<State, Long> entry : baseFrequencies.entrySet()) {
                long state = entry.getValue();
                double percentage = state * 100d;
                if (entry.getKey().isGap()) {
                    percentage /= stateCount;
                } else {
                    percentage = nonGapCount > 0 ? (double)percentage / nonGapCount : 0;
                }
                outputRows[rowNumber++] += String.format(" %4.1f%%", percentage);
            }

            if(atgcFrequency > 0) {
                // The GC row divides by stateCount, so gaps count in its denominator. With the
                // counts above, the GC row reads 20.0% while C alone reads 40.0%.
                outputRows[outputRows.length-1] += String.format(" %4.1f%%", gcFrequency * 100 / (double)stateCount);
            }

            String unknownRow = null;
            // Only unambiguous non-gap rows, plus GC, get a percentage of unambiguousCount;
            // ambiguous and gap rows get an empty cell. When percentages are not based on
            // non-gaps, a four-space indent keeps the cells under the longer header.
            if (hasUnknowns) {
                StringDimensionUtilities.padWithSpaces(outputRows);
                if(basedOnNonGaps) {
                    // headerRow is "<b></b>", whose seven characters take no visible width, so
                    // they are subtracted to place "/ambig" under the new column heading.
                    unknownRow = CharSequenceUtilities.repeatedCharSequence(" ", outputRows[0].length()-headerRow.length()).toString() +  "   /ambig";
                }

                outputRows[0] += basedOnNonGaps ? " % non-gap" : "  % non-ambig";

                rowNumber=1;
                String unknownIndentString = "    ";
                for (Map.Entry<State, Long> entry : baseFrequencies.entrySet()) {
                    State state = entry.getKey();
                    long frequency = entry.getValue();
                    String percentageString = "";
                    if(!state.isAmbiguous() && !state.isGap()) {
                        percentageString = String.format(" %4.1f%%", frequency * 100 / (double)unambiguousCount);
                        if(!basedOnNonGaps) {
                            percentageString = unknownIndentString + percentageString;
                        }
                    }
                    outputRows[rowNumber++] += percentageString;
                }
                if(atgcFrequency > 0) {
                    if(!basedOnNonGaps) {
                        outputRows[outputRows.length-1] += unknownIndentString;
                    }
                    outputRows[outputRows.length-1] += String.format(" %4.1f%%", gcFrequency * 100 / (double)unambiguousCount);
                }
            }

            outputRows[0] = "<b>" + outputRows[0] + "</b>";
            String gapRow = null;
            if(unknownRow != null) {
                // The copy places the sub-header as the second row, directly under the bold header
                // and above the per-state rows.
                String[] newArray = new String[outputRows.length+1];
                System.arraycopy(outputRows, 0, newArray, 0, 1);
                newArray[1] = "<b>" + unknownRow + "</b>";
                System.arraycopy(outputRows, 1, newArray, 2, outputRows.length-1);
                outputRows = newArray;
            }
            // A row whose label starts with "-" is held back, leaving a blank line in its place.
            // It is then appended last with " (of any)", since its percentage was taken over all
            // states.
            for (String row : outputRows) {
                if (row.startsWith("<b>-")) {
                    gapRow = row;
                    freqStringBuilder.append("\n");
                    continue;
                }
                freqStringBuilder.append(row).append("\n");
            }
            if (gapRow != null) {
                freqStringBuilder.append(gapRow).append(" (of any)\n");
            }
            // Drops the final newline; the builder always holds at least the header row here
            // because stateCount is positive.
            freqStringBuilder.delete(freqStringBuilder.length() - 1, freqStringBuilder.length());
        }

        // The note is added even when there were no counts, so the frequencies entry can hold only
        // this line.
        if (hasConsensusSequence) {
            freqStringBuilder.append("\n(Excludes consensus)");
        }
        statistics.put("frequenciesGap", "");
        // The whole table uses SMALL_FONT_SIZE_CSS, so updateText can shrink it along with the
        // rest of the text.
        statistics.put("frequencies", "<span style=\"font-family:monospaced; font-size:" + SMALL_FONT_SIZE_CSS + ";\">" + freqStringBuilder.toString() + "</span>");


        // Above 13 non-gap bases: 64.9 + 41 × (GC − 16.4) / N; for example 20 bases with 10 GC
        // gives 51.8°C. Otherwise 4 per GC and 2 per other non-gap base: 10 bases with 4 GC gives
        // 28. Ambiguous bases count in N.
        if (atgcFrequency > 0) {
            double tm;
            if(nonGapCount > 0) {
                if(nonGapCount > 13) {
                    tm = 64.9 + 41d * (gcFrequency - 16.4) / nonGapCount;
                }
                else {
                    tm = 4*gcFrequency + 2*(nonGapCount-gcFrequency); //rule < 14 bases
                }
            }
            else {
                tm = 0;
            }
            statistics.put("tmGap", "");
            // The value is shown only when percentageOfSequence is 1; otherwise an empty string
            // keeps the row. Without a pro licence, the restricted label replaces it in either
            // case.
            String dogTmText = percentageOfSequence == 1 ? String.format("Rough Tm: %.1f\u00B0C", tm) : "";
            if(!License.isProVersion()) {
                dogTmText = "Rough Tm: <font color=\"gray\">(" + License.restrictedName(false) + ")";
            }
            statistics.put("roughTm", dogTmText);
        }
    }

    /**
     * Rebuilds everything from the current map and the title. It does nothing else until
     * createPanel has created statisticsPane.
     */
    public void updateText() {
        updateTitle();
        if (statisticsPane != null) {
            StringBuilder statsStringBuilder = new StringBuilder();
            for (String string : statistics.values()) {
                if (string != null) {
                    statsStringBuilder.append(string).append("\n");
                }
            }
            // An empty map yields an empty string with no HTML wrapper.
            if (statsStringBuilder.length() > 0) {
                statsStringBuilder.delete(statsStringBuilder.length() - 1, statsStringBuilder.length());
                statsStringBuilder
                        .insert(0, "<html><pre style=\"font-size:" + LARGE_FONT_SIZE_CSS + "; font-family:sans-serif;\">")
                        .append("</pre></html>");
            }
            String output = statsStringBuilder.toString();
            if (measurePane == null) {
                measurePane = GTextPane.createHtmlPane("");
                measurePane.setBorder(new EmptyBorder(0, 5, 0, 0));
            }
            measurePane.setText(output);
            // If no sized JScrollPane encloses the panel, the width is 0 and the text is always
            // shrunk. Small sizes are replaced before large ones; in the reverse order a 12pt font
            // would become 11pt and then be shrunk again to 10pt.
            if (measurePane.getPreferredSize().width + 20 > findScrollPaneWidth(contentPanel)) {
                output = output.replace("font-size:" + SMALL_FONT_SIZE_CSS, "font-size:" + (SMALL_FONT_SIZE - 1) + "pt").replace("font-size:" + LARGE_FONT_SIZE_CSS,
                        "font-size:" + (LARGE_FONT_SIZE - 1) + "pt");
            }

            statisticsPane.setText(output);

            // The only link produced here is the "codonUsage" Options anchor in the amino-acid
            // header. Any activated link opens the display options and reveals the codon usage
            // panel.
            statisticsPane.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        viewer.options.expandableOptions.setExpanded("display", true, false);
                        ComponentHelper.showComponent(viewer.options.displayOptions.codonUsageOptions.getPanel());
                    }
                }
            });

            // Revalidation is deferred to the scheduler instead of being done in this call.
            if (revalidatePending.getAndSet(false)) {
                viewer.scheduler.runLater(new Runnable() {
                    @Override
                    public void run() {
                        contentPanel.revalidate();
                    }
                });
            }
        }
    }

    /**
     * Walks up from the given component to the first JScrollPane with a positive width. Starting
     * from contentPanel, its own inner scroll pane is a child and is never found, so this is an
     * outer scroll pane. Returns 0 when there is none.
     */
    private int findScrollPaneWidth(Component component) {
        int width = 0;
        if (component.getWidth() > 0 && component instanceof JScrollPane) {
            width = component.getWidth();
            return width;
        }
        if (component.getParent() == null) {
            return width;
        }
        return findScrollPaneWidth(component.getParent());
    }

    /**
     * While the label is not showing, the text is left unchanged and refreshRunnable is scheduled
     * for 200 ms later. Otherwise the title shows the length, "/full length" when a single
     * sequence's length differs, and the pairwise identity for alignments.
     */
    private void updateTitle() {
        String title;
        if (titleLabel.isShowing()) {
            title = "Statistics (";
            if (calculating) {
                title += "calculating ...";
            } else {
                title += StringUtilities.commaFormat(sequenceLength);
                if (viewer.getSequenceCount() == 1 && sequenceLength != viewer.sequences.getLength(0)) {
                    title += "/" + StringUtilities.commaFormat(viewer.sequences.getLength(0));
                }
                if (viewer.isAlignment() && pairwiseIdentity != null) {
                    title += ", " + formatPercent(pairwiseIdentity);
                }
            }
            title += ")";
            titleLabel.setText(title);
        } else {
            viewer.scheduler.runDelayed(refreshRunnable, 200, true);
        }
    }

    /**
     * Disables the statistics pane and shows the progress panel while calculating. It uses fields
     * set in createPanel, so it must not run before that.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            statisticsPane.setEnabled(!calculating);
            progressPanel.setVisible(calculating);
        }
    };

    /**
     * Adds decimals while the value is under 100 but prints as "100.", so near-identical values
     * are never shown as 100. Example: 99.96 gives "100.0%", then "99.96%"; exactly 100 stays
     * "100.0%".
     */
    private static String formatPercent(double percent) {
        int precision = 1;
        String toReturn;
        while (true) {
            toReturn = String.format("%1." + precision + "f%%", percent);
            if (!(percent < 100) || !toReturn.startsWith("100.")) {
                break;
            }
            precision++;
        }
        return toReturn;
    }

    /**
     * Returns the label built in the constructor; its text is set later only by updateTitle.
     */
    public JComponent getTitleComponent() {
        return titleLabel;
    }

    /**
     * A null usage, or one with null codons, blanks both entries but keeps their slots. The count
     * column is as wide as the widest grouped count, at least 4 for "Freq". Example: a largest
     * count of 12,345 is 6 characters, so aaSpace is 3 spaces and every count is padded to 7.
     */
    public void setAminoAcidAndCodonUsage(CodonUsage codonUsage) {
        if(codonUsage == null || codonUsage.getCodons() == null) {
            statistics.put("aminoAcidUsage", "");
            statistics.put("codonUsage", "");
        }
        else {
            StringBuilder aminoBuilder = new StringBuilder();
            // The header sits outside the monospaced span, so it uses the large sans-serif font,
            // and its anchor is the link handled in updateText.
            String aaUsageHeader = " \nAmino Acids & Codons   <a href=\"codonUsage\">Options</a>\n";
            int maxWidth = 4; //at least as wide as the "Freq" heading
            for (CodonUsage.AminoAcidCount aminoAcidCount : codonUsage.getAminoAcids()) {
                maxWidth = Math.max(maxWidth, String.format("%,d", aminoAcidCount.getCount()).length());
            }

            String aaSpace = CharSequenceUtilities.repeatedCharSequence(" ", maxWidth + 1 - 4).toString();
            aminoBuilder.append("   Freq" + aaSpace + "  %\n");

            for (CodonUsage.AminoAcidCount aminoAcidCount : codonUsage.getAminoAcids()) {
                final char state = aminoAcidCount.getAminoAcid();
                String line = state + ": ";
                String freq = String.format("%,d", aminoAcidCount.getCount());
                while (freq.length() < maxWidth + 1) {
                    freq += " ";
                }
                line += freq;
                // "?" and "X" rows show only a count, with no percentage.
                if (state != '?' && state != 'X') {
                    line += formatUsagePercent(aminoAcidCount.getFraction()) + "  ";
                }
                aminoBuilder.append(line).append("\n");
            }
            statistics.put("aminoAcidUsage", aaUsageHeader + "<span style=\"font-family:monospaced; font-size:" + SMALL_FONT_SIZE_CSS + ";\">" + aminoBuilder.toString() + "</span>");

            StringBuilder codonBuilder = new StringBuilder();
            codonBuilder.append("Codon AA  % of AA  Freq\n");
            for (CodonUsage.CodonEntry codon : codonUsage.getCodons()) {
                // A null codon marks the combined row for codons containing ambiguous bases; it
                // has no amino acid or percentage, only a count.
                String line = codon.getCodon() == null ? "Codons with ambigs" : codon.getCodon() + "   " + codon.getAminoAcid() + "  ";
                if (codon.getCodon() != null) {
                    line += "  " + formatUsagePercent(codon.getFraction()) + "  ";
                }
                line += " " + String.format("%,d", codon.getCount());
                codonBuilder.append(line).append("\n");
            }
            statistics.put("codonUsage", "\n<span style=\"font-family:monospaced; font-size:" + SMALL_FONT_SIZE_CSS + ";\">" + codonBuilder.toString() + "</span>");
        }
    }

    /**
     * Takes a fraction from 0 to 1 and returns a five-character percentage. A value just under 1
     * that rounds up shows as "99.9%" rather than "100.0%"; exactly 1 shows " 100%". A single
     * leading digit gets a space, so 0.05 gives " 5.0%".
     */
    private static String formatUsagePercent(double percent) {
        String usageString = String.format("%1.1f%%", percent*100);
        if(usageString.startsWith("100.")) {
            if(percent == 1.0) {
                usageString = " 100%";
            }
            else {
                usageString = "99.9%";
            }
        }
        if (usageString.charAt(1) == '.') {
            usageString = " " + usageString;
        }
        return usageString;
    }

}
