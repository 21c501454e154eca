/*
 * Collects the settings for comparing cluster frequencies between samples and exposes them through
 * typed getters and setters. The constructor builds the panel in display order: reclustering
 * sub-options gated by a check box, a normalization combo box with a dependent minimum-frequency
 * field, the P-value ratio row, in-frame and low-count filters, scoring fields, and an accuracy
 * flag. The getters turn the combo box choice into the NormalizationMethod enum. For settings
 * whose controlling choice is off, they return neutral values (0 or null). getDescription turns
 * the normalization and P-value settings into a one-line summary.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.Arrays;

public class NextgenBiologicsFrequencyComparisonOptions extends Options {

    /**
     * Public, and reused as the label of MEDIAN_RATIO_OPTION, so both always show the same text.
     */
    public static final String MEDIAN_RATIO_LABEL = "Median of frequency ratios";

    /**
     * These three combo box values are compared by equals in getNormalizationMethod and
     * getMinFrequency, so each must stay distinct from the others.
     */
    private static final OptionValue TOTAL_COUNT_OPTION = new OptionValue("total", "Frequency % (total count)",
            "Based on the total number of identified regions in each sample (i.e. the frequency percentage without normalization)");
    private static final OptionValue MEDIAN_RATIO_OPTION = new OptionValue("medianOfExpressionRatios", MEDIAN_RATIO_LABEL,
            "For all clusters found in both samples with at least this frequency, takes the median ratio of the all cluster count ratios. " +
                    "Similar to the DESeq method normalization method during differential gene expression. Only supported when comparing two samples");
    private static final OptionValue UPPER_QUARTILE_OPTION = new OptionValue("normalizationByTotalCountExcludingUpperQuartile",
            "Total count excluding upper quartile", "Excludes the 25% largest clusters when normalizing by total count (recommended)");
    /**
     * Public label text, also used as the in-frame check box label in the constructor.
     */
    public static final String IN_FRAME_DESCRIPTION = "Only use sequences that are fully annotated, in frame, and without stop codons";
    /**
     * Default for the median-ratio minimum frequency field, which accepts 1 to 9999999.
     */
    public static final int DEFAULT_MIN_FREQUENCY = 5;

    /**
     * Always holds one of the three OptionValue constants and starts on the upper-quartile value.
     */
    private final ComboBoxOption<OptionValue> normalizationMethod;
    private final IntegerOption minFrequency;
    private final BooleanOption inFrameOnly;
    private final BooleanOption filterLowCounts;
    private final DoubleOption lowCountThreshold;
    private final DoubleOption minPValueRatio;
    private final IntegerOption minCountForRatio;
    private final IntegerOption maxPValuePower;
    private final BooleanOption outputFullAccuracy;

    /**
     * Handed out by getReclusteringOptions only while reclusterBeforeComparison is ticked.
     */
    private final NextgenBiologicsInexactClusteringOptions reclusteringOptions;
    private final BooleanOption reclusterBeforeComparison;

    /**
     * Typed form of the combo box choice. The constant order here differs from the order shown in
     * the combo box, so don't rely on ordinals to map between them.
     */
    public enum NormalizationMethod {
        TotalCount,
        MedianOfFrequencyRatios,
        TotalCountExcludingUpperQuartile
    }

    public NextgenBiologicsFrequencyComparisonOptions(AnnotatedPluginDocument... selectedDocuments) {
        super();
        //Reclustering options
        reclusteringOptions = new NextgenBiologicsInexactClusteringOptions(selectedDocuments);
        addChildOptions("reclustering", "Reclustering", "", reclusteringOptions);
        reclusterBeforeComparison = addBooleanOption("reclusterBeforeComparison", "Recluster Before Comparison", false);
        // reclusteringOptions must already exist and be added before it is linked here, so that
        // the sub-options follow the check box, which defaults to off.
        reclusterBeforeComparison.addChildOptionsDependent(reclusteringOptions, true, true);
        //End reclustering options
        normalizationMethod = addComboBoxOption("normalization", "Normalization Method:",
                Arrays.asList(TOTAL_COUNT_OPTION, UPPER_QUARTILE_OPTION, MEDIAN_RATIO_OPTION), UPPER_QUARTILE_OPTION);
        // Only meaningful for median-of-ratios normalization: getMinFrequency returns 0 for the
        // other methods whatever this field holds.
        minFrequency = addIntegerOption("deSeqMinFrequency", "of frequencies at least:", DEFAULT_MIN_FREQUENCY, 1, 9999999);
        minFrequency.setPreferredWidthForNumberOfDigits(3);
        // Makes the field depend on the median-ratio value being selected. The layout dependency
        // keeps it beside the combo box, so the label 'of frequencies at least:' reads as a
        // continuation of the method name.
        normalizationMethod.addDependent(minFrequency, MEDIAN_RATIO_OPTION);
        normalizationMethod.addLayoutDependent(minFrequency);

        // The help button is attached to the combo box layout afterwards, so it sits with the
        // method choice rather than on its own row.
        Option helpMenuButton = addHelpButtonOption("Normalization",
                "<html>In order to compare samples to find out the relative abundance of clusters, the data from each set must be normalised to make the numbers between each sample comparable. " +
                        "For example, if one sample has  twice as many sequences in one particular cluster than the other sample, this does not necessarily mean that cluster is more abundant in the first sample, it could be due to higher sequencing depth.  " +
                        "The choice of the normalisation method used affects what the normalised ratio of each cluster will be as well as the P-Value which indicates whether or not the difference in size between the two clusters is statistically significant." +
                        "<br><br>" +
                        "<b>Frequency % (Total Count)</b><br>" +
                        "This is a simplistic way to compare samples by scaling the raw frequency counts based on the total number of sequences in the sample relative to the other sample. " +
                        "Total count normalization effectively just compares the raw frequency percentages of each cluster. However, this is prone to problems. " +
                        "For example, if one sample has a single new cluster that makes up 50% of sequences, then all other clusters will appear to have half their usual frequency, despite them not actually being any less frequent." +
                        "<br><br>" +
                        "<b>Median of frequency ratios</b><br>" +
                        "To solve the above bias, this method uses the DESeq2 approach to sample normalization during differential gene expression, but with an additional heuristic to exclude clusters with very low frequencies when calculating the normalization ratio. " +
                        "This is because the median frequencies may often be only 1 or 2 sequences, which can lead to inaccurate normalization ratios. " +
                        "For example if the median cluster has 1 sequence in one sample and 2 sequences in the other, this would produce a normalization ratio of 2. " +
                        "Instead we take the median ratio of those clusters where both samples have at least as many sequences as specified by the 'of frequencies at least' setting." +
                        "<br><br>" +
                        "<b>Total count excluding upper quartile</b> (recommended)<br>" +
                        "This is another approach used during differential gene expression normalization, and is usually better suited (than the DESeq2 normalization method) to immune system data comparison. " +
                        "This is due to there often being only a few regions in common between samples that have significant numbers of sequences, and selecting the median ratio of these produces a value which is quite sensitive to a change in only a few sequence frequencies." +
                        "<br><br>" +
                        "<b>Columns in Results</b>" +
                        "<br><br>" +
                        "<b>Frequency %</b>: The percentage of reads in this cluster out of the total number of reads from the sample used during analysis. " +
                        "If the `Only use sequences that are fully annotated, in frame, and without stop codons` setting is off, this total is the number of reads in the sample. " +
                        "If that setting is on, then the frequency is out of all reads in the sample which meet those conditions." +
                        "<br><br>" +
                        "<b>Normalized Count</b>: The raw count of the number of reads in this cluster, scaled according to the normalization method. " +
                        "For example if the 'frequency % (total count)' normalization method is used (which is not recommended), then the ratio between the normalized counts of two samples will be the same as the ratio between the frequency % of those two samples." +
                        "<br><br>" +
                        "<b>Normalized Frequency %</b>: This is the normalized count as a percentage of the 'total sample count adjusted according to frequency % normalization'. " +
                        "If the normalization method is 'Frequency % (Total Count)' then the 'Normalized Frequency %' will be identical to the 'Frequency %'." +
                        "<br><br>" +
                        "<b>Frequency % Ratio / Total Count Excluding Upper Quartile Normalized Ratio / Median Ratio Normalized Ratio</b>: The ratio between the normalized counts for each of the 3 normalization methods. " +
                        "When a normalized count is less than 1, for the purposes of calculating a ratio, both counts are incremented by the same amount to ensure both values are at least 1. " +
                        "For example if the normalized counts are 0.3 and 1.2, then these are first increased by 0.7 to make 1.0 and 1.9 before calculating the ratio to be 1.9." +
                        "<br><br>" +
                        "<b>Log2 Normalized Count Ratio</b>: The base 2 log of one of the above ratios, depending on which normalization method was selected in the options." +
                        "<br><br>" +
                        "<b>Max Ratio</b>: Only shown when analyzing more than two samples. This is the most extreme normalized count ratio between any two samples." +
                        "<br><br>" +
                        "<b>P-Value</b>: The probability that the difference between observed normalized counts would happen by chance if there is actually no difference in the levels of these clones between the samples." +
                        "<br><br>" +
                        "<b>Adjusted P-Value</b>: The P-Value adjusted upwards to account for the fact that many different clusters are being analyzed. " +
                        "For example when there are 1000 clusters, we would expect one of these to have a p-value of 0.001 by chance when there is no actual difference between the samples." +
                        "<br><br>" +
                        "<b>Score</b>: A higher score indicates the differences between counts in this cluster are more interesting. This is a combination of the normalized count ratio and the p-value. " +
                        "For example a normalized count change from 100 to 200 (ratio 2) is more interesting than a normalized count change from 1 to 4 (ratio 4), because the later case is likely to have happened by chance rather than there being any real difference between the samples." +
                        "</html>");
        normalizationMethod.addLayoutDependent(helpMenuButton);


        // Each beginAlignHorizontally must be paired with an endAlignHorizontally; everything
        // added between them shares one row.
        beginAlignHorizontally();
        // Default 2.0, range 1 to 1.0001E07, stepped by 0.5. The units text completes the sentence
        // that the label starts.
        minPValueRatio = addDoubleOption("minPValueRatio", "Calculate P-Values assuming frequency ratio of ", 2.0, 1, 1.0001E07);
        minPValueRatio.setUnits("is not significant.");
        minPValueRatio.setIncrement(0.5);
        // Width goes through GuiUtilities.getScaledValue so the field keeps its size under display
        // scaling.
        minPValueRatio.setPreferredWidth(GuiUtilities.getScaledValue(60));
        addHelpButtonOption("Minimum P-Value Ratio",
                "<html>When comparing samples, we may not be interested in cases where the frequencies only differ by a ratio of 2 for example. " +
                        "However, the P-Values calculated in this case could still indicate that this is a statistically significant difference." +
                        "<br><br>" +
                        "This setting assumes that any ratio less than this is not significant and reduces the significance of ratios larger than this accordingly when calculating P-Values." +
                        "<br><br>" +
                        "For example if this setting is 2, and a region has a ratio of 2.5, the calculated P-Value would be similar to that of a case where this setting is 1 and the region ratio is 1.5. " +
                        "This minimum ratio is applied equally in both directions, so if this setting is 2, then a ratio of 0.5 would not be considered significant either." +
                        "</html>");
        endAlignHorizontally();

        beginAlignHorizontally();
        inFrameOnly = addBooleanOption("inFrameWithoutStopCodonsOnly", IN_FRAME_DESCRIPTION, false);
        endAlignHorizontally();
        beginAlignHorizontally();
        // The check box and the empty-labelled threshold field share a row, so the number reads as
        // the end of the check box label. The threshold defaults to 5, with no practical upper
        // bound.
        filterLowCounts = addBooleanOption("filterOutCountAcrossSamples", "Filter clusters with total count below ", false);
        lowCountThreshold = addDoubleOption("filterOutCountAcrossSamplesLowerThan", "", 5, 0, Double.MAX_VALUE);
        endAlignHorizontally();
        beginAlignHorizontally();
        // Both scoring fields default to 10. Counts below the minimum are raised before the ratio
        // is taken. The power field (1 to 30) sets the full-score p-value cutoff as 10 to the
        // minus value, so the default is 1e-10.
        minCountForRatio = addIntegerOption("minimumCountForScoringRatio", "Scoring: Minimum count for ratio:", 10, 1, 9999999);
        minCountForRatio.setPreferredWidthForNumberOfDigits(3);
        maxPValuePower = addIntegerOption("maximumPValuePowerForFullScore", "Maximum p-value for full score:  10 ^ -", 10, 1, 30);
        maxPValuePower.setPreferredWidthForNumberOfDigits(3);
        // Worked example from the help: counts 6 and 23 with minimum 10 are both raised by 4,
        // giving 10 and 27, ratio 2.7 and log2 1.43. A p-value of 10^-4 against power 10 then
        // scales that by 4/10, giving 0.57.
        addHelpButton("Scoring",
                "A higher score indicates a result is more interesting. It is based on a combination of the size of the change between samples and the statistical confidence that this change is meaningful. " +
                        "For example a change between counts of 100 and 200 is more interesting than a change between counts of 1 and 2 because the first is more likely to be statistically meaningful even though the two ratios are identical." +
                        "<br><br>" +
                        "The maximum score is the base 2 log of the ratio of normalized counts, where if either count is below 'Minimum count for ratio', both counts are incremented prior to calculating the ratio to ensure they are at least this value." +
                        "<br><br>" +
                        "If the p-value is lower (better) than the 'maximum p-value for full score, then the score will be equal to the maximum score. " +
                        "If the p-value is higher than this the score will reduced based on a sliding log scale which reaches a score of 0 when the p-value is 1." +
                        "<br><br>" +
                        "For example, at default settings if the normalized counts are 6 and 23, these are incremented by 4 to 10 and 27, and the ratio is 2.7. " +
                        "Log2 of this is 1.43 which is the maximum score. If the p-value is 10^-4, the score is reduced to 4/10 of this, for a final score of 0.57.");
        endAlignHorizontally();
        // Added outside any row group and read back through isOutputFullAccuracy; defaults to off.
        outputFullAccuracy = addBooleanOption("outputValuesToMaximumAccuracy", "Output values to maximum accuracy", false);
    }

    public boolean isOutputFullAccuracy() {
        return outputFullAccuracy.getValue();
    }

    public int getMaxPValuePower() {
        return maxPValuePower.getValue();
    }

    public void setMaxPValuePower(int maxPValuePower) {
        this.maxPValuePower.setValue(maxPValuePower);
    }

    /**
     * Widens the integer option to double, while the setter takes an int.
     */
    public double getMinCountForRatio() {
        return minCountForRatio.getValue();
    }

    public void setMinCountForRatio(int minCountForRatio) {
        this.minCountForRatio.setValue(minCountForRatio);
    }

    public double getMinPValueRatio() {
        return minPValueRatio.getValue();
    }

    public void setMinPValueRatio(double minPValueRatio) {
        this.minPValueRatio.setValue(minPValueRatio);
    }

    /**
     * Matches the selected OptionValue against each constant by equals. The exception is reached
     * only if the selection equals none of the three.
     */
    public NormalizationMethod getNormalizationMethod() {
        if(normalizationMethod.getValue().equals(TOTAL_COUNT_OPTION)) {
            return NormalizationMethod.TotalCount;
        }
        else if(normalizationMethod.getValue().equals(UPPER_QUARTILE_OPTION)) {
            return NormalizationMethod.TotalCountExcludingUpperQuartile;
        }
        else if(normalizationMethod.getValue().equals(MEDIAN_RATIO_OPTION)) {
            return NormalizationMethod.MedianOfFrequencyRatios;
        }

        throw new IllegalStateException();
    }

    /**
     * Returns the field value only under median-of-ratios normalization. For example, with total
     * count selected and the field at 5, this still returns 0.
     */
    public int getMinFrequency() {
        return normalizationMethod.getValue().equals(MEDIAN_RATIO_OPTION) ? minFrequency.getValue() : 0;
    }

    public boolean isInFrameOnly() {
        return inFrameOnly.getValue();
    }

    public void setInFrameOnly(boolean inFrameOnly) {
        this.inFrameOnly.setValue(inFrameOnly);
    }

    public boolean isFilterLowCounts() {
        return filterLowCounts.getValue();
    }

    public void setFilterLowCounts(boolean filterLowCounts) {
        this.filterLowCounts.setValue(filterLowCounts);
    }

    public double getLowCountThreshold() {
        return lowCountThreshold.getValue();
    }

    /**
     * A null result means reclustering is off. Otherwise the caller gets the same child options
     * object the panel edits.
     */
    public NextgenBiologicsInexactClusteringOptions getReclusteringOptions() {
        return reclusterBeforeComparison.getValue() ? reclusteringOptions : null;
    }

    /**
     * Produces text such as 'Normalization: Median of frequency ratios >=5. P-Value minimum
     * frequency ratio: 2.00'. Only the median method includes the minimum frequency.
     */
    public String getDescription(){
        String description;
        // This local shadows the field of the same name and holds the enum, not the combo box.
        NormalizationMethod normalizationMethod = getNormalizationMethod();
        if(normalizationMethod == NormalizationMethod.TotalCountExcludingUpperQuartile) {
            description = "Normalization: Total count excluding upper quartile";
        }
        else if(normalizationMethod == NormalizationMethod.MedianOfFrequencyRatios) {
            description = "Normalization: Median of frequency ratios >=" + getMinFrequency();
        }
        else {
            description = "Normalization: Total count";
        }

        // '%1.2f' prints two decimals in the default locale, so 2.0 becomes 2.00, and some locales
        // use a comma separator.
        description += ". P-Value minimum frequency ratio: " + String.format("%1.2f", getMinPValueRatio());
        return description;
    }
}
