/*
 * Builds the settings panel for finding sequence variants in contigs or alignments, and exposes
 * the chosen settings through typed getters and setters. The constructor adds four groups: variant
 * filters, translation-effect analysis, advanced filters and p-value settings. It enables or
 * disables each option from flags describing the input: nucleotide or not, reference sequence, CDS
 * annotations on it, contig, reads without quality, and selection. Change listeners keep state in
 * step: the ignore-reference and analyze-translation checkboxes decide which find-where choices
 * and translation options are enabled, and the maximum p-value checkbox decides whether the
 * calculate-p-values checkbox is enabled. ThresholdControls builds the two exponent spinners with
 * live explanation labels and narrows them when the panel is created. Several getters return a
 * neutral value (0, null, an empty list or false) when their checkbox is off or the input is not
 * nucleotide.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

/**
 * Stored preferences are keyed with a suffix built from the input flags, so settings chosen for a
 * contig with a reference are kept apart from those for a plain alignment. The option fields are
 * created in the nine-argument constructor or in initPValueOptions, and callers read them through
 * the getters below.
 */
public class MutationFinderOptions extends Options {
    /**
     * Minimum coverage and minimum frequency are each a spinner paired with an apply checkbox; the
     * getters return the spinner value only while its checkbox is ticked, and 0 otherwise.
     */
    private IntegerOption minimumCoverage;
    private BooleanOption applyMinimumCoverage;
    private BooleanOption applyMinimumFrequency;
    private DoubleOption minimumFrequency;
    /**
     * These three fields are package-private, unlike most here, so other classes in this package
     * can reach them directly.
     */
    BooleanOption ignoreTrims;
    ComboBoxOption<GeneticCodeOption> defaultGeneticCode;
    BooleanOption analyzeTranslationEffects;
    private BooleanOption snpsOnly;
    private BooleanOption mergeAdjacentVariations;
    /**
     * Fixed at construction. isSnpsOnly, isAnalyzeTranslationEffects and the find-where tests
     * return false, and getGeneticCode returns null, for non-nucleotide input whatever the stored
     * option holds.
     */
    private final boolean isNucleotide;

    /**
     * Choices for findWhere, each pairing a stored key with a display label. onlyInsideCds is
     * enabled only when CDS annotations are available. The two synonymous choices are set the same
     * way here, but updateTranslationOptionsEnabledState then overrides them from the
     * analyze-translation and ignore-reference values.
     */
    private final OptionValue everywhereOption = new OptionValue("everywhere", "Inside & Outside CDS");
    final OptionValue onlyInsideCdsOption = new OptionValue("onlyInsideCds", "Only inside CDS");
    private final OptionValue synonymousOnlyOption = new OptionValue("synonymousOnly", "Synonymous only", "silent variants in CDS annotations");
    final OptionValue nonSynonymousOnlyOption = new OptionValue("nonSynonymousOnly", "Non-synonymous only", "non-silent variants in CDS annotations");
    ComboBoxOption<OptionValue> findWhere;
    private BooleanOption findInSelectedRegionOnly;

    BooleanOption separateAnnotationsForEachVariation;
    private BooleanOption recordSequenceNames;
    final BooleanOption useIgnoredAnnotationTypes;
    final StringOption ignoredAnnotationTypes;
    final BooleanOption useOnlyInAnnotationTypes;
    final StringOption onlyInAnnotationTypes;

    private StringOption qualifiersToCopy;
    private BooleanOption calculatePValues;
    /**
     * Both threshold controls hold an integer exponent n that stands for a p-value of 10^-n;
     * getMaximumPValue and getStandBiasPValue turn it into a BigDecimal.
     */
    private ThresholdControls maximumPValueControls;
    private ThresholdControls standBiasControls;
    private IntegerOption defaultQuality;
    private Option<String, ? extends JComponent> percentCorrectLabel;
    /**
     * The isNot...PValueMethod getters compare against these three values, so "Both" passes both
     * tests and callers compute both the exact and the approximate value.
     */
    private final OptionValue pValueMethodApproximate = new OptionValue("pValueMethodApproximate", "Approximate", "calculates an approximation to the p-value");
    private final OptionValue pValueMethodExact = new OptionValue("pValueMethodExact", "Exact (very slow)", "calculates the exact p-value");
    private final OptionValue pValueMethodBoth = new OptionValue("pValueMethodBoth", "Both (very slow)", "calculates both the exact p-value and the approximation for comparison purposes");
    private ComboBoxOption<OptionValue> pValueMethod;
    private BooleanOption ignoreReferenceSequence;

    /**
     * True only when there is a reference sequence and it carries CDS annotations. It gates the
     * CDS-based find-where choices and whether analyzeTranslationEffects can be enabled.
     */
    private final boolean translationAnnotationsAvailable;
    private final boolean hasReferenceSequence;
    private Options advancedOptions;

    private BooleanOption applyHomoPolymerQualityReduction;
    private IntegerOption homoPolymerQualityReductionPercentage;
    private BooleanOption ignoreReadsMappedToMultipleLocations;
    private IntegerOption onlyFindInRange;
    private BooleanOption excludeDistantPairedReads;
    private IntegerOption excludeDistantPairedReadsPercent;

    /**
     * HTML fragments shared by the strand-bias and p-value help texts.
     */
    private static final String binomialDistributionLink = "<a href=\"https://en.wikipedia.org/wiki/Binomial_distribution\">binomial distribution</a>";
    private static final String binomialCoefficientLink = "<a href=\"https://en.wikipedia.org/wiki/Binomial_coefficient\">binomial coefficient</a>";

    private static final String binomialCoefficientNote = "(<sup>N</sup>C<sub>K</sub> is a " + binomialCoefficientLink + ")";

    /**
     * Convenience constructor. It passes false for transl_except qualifiers and true for allowing
     * the multiple-location option. It then turns both threshold checkboxes off and turns minimum
     * coverage on only for contigs. These assignments run after the full constructor, so they
     * replace the defaults it set, including the contig-dependent checkbox defaults.
     */
    public MutationFinderOptions(boolean isNucleotide, boolean hasReferenceSequence, boolean translationAnnotationsOnReferenceSequence, boolean overlappingTranslationAnnotationsOnReferenceSequence, SequenceAnnotationGenerator.SelectionRange selection, boolean isContig, boolean hasReadsWithoutQuality) {
        this(isNucleotide, hasReferenceSequence, translationAnnotationsOnReferenceSequence, overlappingTranslationAnnotationsOnReferenceSequence, false, selection, isContig, hasReadsWithoutQuality, true);

        maximumPValueControls.applyOption.setValue(false);
        standBiasControls.applyOption.setValue(false);
        applyMinimumCoverage.setValue(isContig);
    }

    /**
     * Builds every option in a fixed order, and the order matters. The update methods and
     * listeners read options created earlier. For example, updateTranslationOptionsEnabled reads
     * ignoreReferenceSequence, so its first call comes only after that option exists.
     * initPValueOptions likewise needs the threshold controls created near the top.
     */
    public MutationFinderOptions(boolean isNucleotide,
                                 boolean hasReferenceSequence, boolean translationAnnotationsOnReferenceSequence,
                                 boolean overlappingTranslationAnnotationsOnReferenceSequence,
                                 boolean hasTranslationExceptionQualifiers,
                                 SequenceAnnotationGenerator.SelectionRange selection, boolean isContig, boolean hasReadsWithoutQuality, boolean enableIgnoreReadsMappedToMultipleLocations) {
        // No parent name is given; the suffix from buildOptionKeySuffix is what separates the
        // stored preferences by input kind.
        super(null, buildOptionKeySuffix(hasReferenceSequence, translationAnnotationsOnReferenceSequence, isContig));
        this.isNucleotide = isNucleotide;
        this.hasReferenceSequence = hasReferenceSequence;
        this.translationAnnotationsAvailable = hasReferenceSequence && translationAnnotationsOnReferenceSequence;


        // First section: the filters that decide whether a column is called as a variant, plus
        // where to look.
        Options findPolyMorphamOptions = addChildOptions("findPolymorphisms", "Find Variants", "");

        applyMinimumCoverage = findPolyMorphamOptions.addBooleanOption("applyMinimumCoverage", "Minimum Coverage:", false);
        // Default 5 reads, minimum 1. The checkbox copies the spinner's description so both show
        // the same tooltip.
        minimumCoverage = findPolyMorphamOptions.addIntegerOption("minimumCoverage", "", 5, 1, Integer.MAX_VALUE);
        minimumCoverage.setDescription("<html>The minimum number of reads (that meet the minimum quality criteria) that must cover a base to consider calling a variation/SNP.<br>i.e. This is the minimum coverage of the region <b>before</b> looking for variants.</html>");
        applyMinimumCoverage.setDescription(minimumCoverage.getDescription());
        applyMinimumCoverage.addDependent(minimumCoverage, true, true);
        // The spinner's disabled value is 1. getMinimumCoverage still returns 0 when the checkbox
        // is off, because it tests the checkbox first.
        minimumCoverage.setDisabledValue(1);

        applyMinimumFrequency = findPolyMorphamOptions.addBooleanOption("applyMinimumFrequency", "Minimum Variant Frequency:", true);
        // A fraction from 0 to 1, stepped by 0.05. The default 0.25 means a base must appear in a
        // quarter of the covering reads, e.g. at least 3 of 12.
        minimumFrequency = findPolyMorphamOptions.addDoubleOption("minimumFrequency", "", 0.25, 0.0, 1.0);
        minimumFrequency.setIncrement(0.05);
        minimumFrequency.setDescription("The minimum fraction of reads that must contain a base for it to be called as a variation");
        minimumFrequency.setDisabledValue(0.0);
        applyMinimumFrequency.setDescription(minimumFrequency.getDescription());
        applyMinimumFrequency.addDependent(minimumFrequency, true, true);

        // Exponent spinner with minimum 1, maximum 999 and default 6, i.e. a maximum p-value of
        // 10^-6, explained as "(0.0001% to see variant by chance)". The final argument makes the
        // checkbox default to on for contigs.
        maximumPValueControls = new ThresholdControls(findPolyMorphamOptions, "maximumPValue", "Maximum Variant P-value", 1, 6, "to see variant by chance", false, null, null, buildPValueDescription(true, false), isContig);
        // Strand-bias row: exponent 0 to 999, default 5, plus a bias-threshold spinner (default
        // 65, range 50–99, units "% bias"). With no explanation prefix, refresh shows the fixed
        // text "when exceeding" instead of a percentage.
        standBiasControls = new ThresholdControls(findPolyMorphamOptions, "standBiasMinimumValue", "Minimum Strand-Bias P-value", 0, 5, null, true, "when exceeding", "% bias", strandBiasDescription(false), isContig);
        // Replaces the single-line description with the multi-line HTML version on the checkbox,
        // the spinner and both labels.
        standBiasControls.setDescriptionAll("<html>" + strandBiasDescription(true) + "</html>");



        // Notes appended to descriptions of options that depend on a reference or on CDS
        // annotations.
        String refSeqNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence.";
        String cdsNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence which has CDS annotations.";
        String referenceNote = "<br><br>This option is only available on contigs/alignments that have a reference sequence";


        // Defaults to searching both inside and outside CDS annotations.
        findWhere = findPolyMorphamOptions.addComboBoxOption("findWhere", "Find Variants", Arrays.asList(everywhereOption, onlyInsideCdsOption, synonymousOnlyOption, nonSynonymousOnlyOption), everywhereOption);
        findWhere.setDescription("<html>Specifies where to find variants based on CDS annotations in the reference sequence" + cdsNote + "<html>");
        onlyInsideCdsOption.setEnabled(translationAnnotationsAvailable);
        synonymousOnlyOption.setEnabled(translationAnnotationsAvailable);
        nonSynonymousOnlyOption.setEnabled(translationAnnotationsAvailable);

        // Without CDS annotations, a stored CDS-based choice could otherwise be restored. So
        // preference restore is turned off for this option and the value is forced to everywhere.
        if(!translationAnnotationsAvailable) {
            findWhere.setRestorePreferenceApplies(false);
            findWhere.setValue(everywhereOption);
        }
        findWhere.setDisabledValue(everywhereOption);

        // Labels the checkbox with the selection. One interval is shown through
        // SequenceAnnotationInterval's text, several are shown as a count such as " (3
        // intervals)", and an empty interval list adds nothing.
        String selectionSuffix = "";
        if(selection != null) {
            List<Interval> intervals = selection.getResidueIntervals();
            if(!intervals.isEmpty()) {
                if(intervals.size() > 1) {
                    selectionSuffix = " (" + intervals.size() + " intervals)";
                } else {
                    Interval interval = intervals.get(0);
                    selectionSuffix = " (" + new SequenceAnnotationInterval(interval).toString() + ")";
                }
            }
        }
        findInSelectedRegionOnly = findPolyMorphamOptions.addBooleanOption("findInSelectedRegionOnly", "In selected region only" + selectionSuffix, false);
        findInSelectedRegionOnly.setDescription("Excludes variants found outside of the selected region. Only the horizontal aspect of the selection is taken into account.");
        // With no selection, the checkbox is forced off, disabled, and kept from restoring a
        // stored true value.
        if(selection == null) {
            findInSelectedRegionOnly.setRestorePreferenceApplies(false);
            findInSelectedRegionOnly.setValue(false);
            findInSelectedRegionOnly.setEnabled(false);
        }

        // Shows a grey info note whenever the translation-annotation flag is false, naming the
        // input as a contig or an alignment.
        if(!translationAnnotationsOnReferenceSequence) {
            String sequenceType = isContig ? "contig" : "alignment";
            findPolyMorphamOptions.addLabelWithIcon("<html><font color='gray'>This " + sequenceType + " does not have a reference sequence with<br>CDS annotations so some options are unavailable.</font></html>", IconUtilities.getIcons("info16.png"));
        }

        // Top-level option with default true, hidden from the panel; isIgnoreTrims reads it.
        ignoreTrims = addBooleanOption("ignoreTrims", "Ignore trimmed regions", true);
        ignoreTrims.setVisible(false);

        // Second section: whether and how to analyze the effect of variants on CDS translations.
        Options analyzeTranslationOptions = addChildOptions("analyzeTranslations", "Analyze Effects on Translations", "");

        analyzeTranslationEffects = analyzeTranslationOptions.addBooleanOption("analyzeTranslationEffects", "Analyze effect of variants on translations", true);
        analyzeTranslationEffects.setDescription("<html>For regions annotated with CDS annotations the effects the variations on the translation are analyzed too to identify" +
                " for example silent vs non-silent mutations. This option is slow on very large contigs. " + cdsNote + "</html>");
        // Disabled value false; updateTranslationOptionsEnabled decides when the checkbox is
        // disabled.
        analyzeTranslationEffects.setDisabledValue(false);
        analyzeTranslationEffects.setSpanningComponent(true);

        // Enabled only for nucleotide input with a reference, and registered as a dependent of
        // analyzeTranslationEffects at the end of this section.
        defaultGeneticCode = GeneticCodeOption.addGeneticCodeOption(analyzeTranslationOptions, "defaultGeneticCode", "Default Genetic Code:");
        defaultGeneticCode.setDescription("<html>The default genetic code to use when analyzing the effects of translations for CDS annotations that don't already specify their genetic code. " + cdsNote + "</html>");
        defaultGeneticCode.setEnabled(hasReferenceSequence && isNucleotide);


        // The overlapping-CDS note is added only when the reference has overlapping CDS
        // annotations, and it follows analyzeTranslationEffects.
        if(overlappingTranslationAnnotationsOnReferenceSequence) {
            Option overlappingAnnotationsWarning = analyzeTranslationOptions.addLabel("<html>Note: Variations found within overlapping CDS annotations<br> will create separate annotations for each CDS</html>");
            overlappingAnnotationsWarning.setSpanningComponent(true);
            analyzeTranslationEffects.addDependent(overlappingAnnotationsWarning, true);
        }

        // The transl_except warning label and its help button share one row, and both are
        // registered as dependents of analyzeTranslationEffects.
        if(hasTranslationExceptionQualifiers) {
            analyzeTranslationOptions.beginAlignHorizontally();
            Option transl_exceptColonsOoYaaaOmkayDoesntSoundRightKthnxBai = analyzeTranslationOptions.addLabelWithIcon("<html>Warning: transl_except properties are ignored. Use a custom genetic code instead</html>", StandardIcons.warning.getIcons());
            transl_exceptColonsOoYaaaOmkayDoesntSoundRightKthnxBai.setSpanningComponent(true);
            Option links = analyzeTranslationOptions.addHelpButtonOption(StringUtilities.capitalize("transl_except") + " Properties", "<html>This sequence contains NCBI transl_except properties which aren't respected during translation effect analysis. "
                    + "This is because these properties contain insufficient information to describe how a translation would vary as nucleotides vary.<br><br>"
                    + "In most cases, transl_except properties are used when a custom genetic code would suffice.<br><br>"
                    + "You can define a custom genetic code by clicking on the cog icon next to the genetic code in the translation options in the sequence or alignment viewer.</html>");
            analyzeTranslationEffects.addDependent(transl_exceptColonsOoYaaaOmkayDoesntSoundRightKthnxBai, true);
            analyzeTranslationEffects.addDependent(links, true);
            analyzeTranslationOptions.endAlignHorizontally();
        }
        analyzeTranslationEffects.addDependent(defaultGeneticCode, true, false);


        // Third section. Each advanced row is wrapped in begin/endAlignHorizontally and closed
        // with a filling spacer from addAdvancedSpacer, so the controls stay left-aligned.
        advancedOptions = addChildOptions("advanced", "Advanced", "");

        advancedOptions.beginAlignHorizontally(null, false);

        // Needs a nucleotide reference. isSnpsOnly also returns false for non-nucleotide input
        // whatever is stored here.
        snpsOnly = advancedOptions.addBooleanOption("snpsOnly", "Only Find SNVs", false);
        snpsOnly.setDescription("<html>Only finds variations that are a single base long and are not insertions or deletions. " + refSeqNote + "</html>");
        snpsOnly.setAdvanced(true);
        snpsOnly.setEnabled(hasReferenceSequence && isNucleotide);
        snpsOnly.setDisabledValue(false);

        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();


        advancedOptions.beginAlignHorizontally(null, false);

        // Default on, but enabled only with a reference sequence; its disabled value is false.
        mergeAdjacentVariations = advancedOptions.addBooleanOption("mergeAdjacentVariations", "Merge adjacent variations", true);
        mergeAdjacentVariations.setDescription("<html>Directly adjacent variations (that have only a single variation and are not from separate coding regions) are merged into a single annotation as<br>" +
                "long as the variation is on the same subset of reads (with a small tolerance for read errors). This option must be on to find tandem repeat variations.<br><br>" +
                "Even if this option is off, when analyzing the effects of translations, variants within a codon may be merged in order to call correct amino acid effects.<br><br>" +
                "Merging of adjacent variants is not supported when a single variant is within multiple overlapping CDS annotations, except for the purposes of merging for<br>correct amino acid effects." +
                referenceNote + "</html>");
        mergeAdjacentVariations.setAdvanced(true);
        mergeAdjacentVariations.setEnabled(hasReferenceSequence);
        mergeAdjacentVariations.setDisabledValue(false);

        // Re-evaluates the synonymous find-where choices whenever analyzeTranslationEffects
        // changes. The listener reads ignoreReferenceSequence, which is created below; it runs on
        // change events, not at this point.
        analyzeTranslationEffects.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateTranslationOptionsEnabledState();
            }
        });
        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);

        // Enabled only with a reference; its disabled value is false.
        ignoreReferenceSequence = advancedOptions.addBooleanOption("ignoreReferenceSequence", "Ignore reference sequence (only find variations within the sample)", false);
        ignoreReferenceSequence.setAdvanced(true);
        ignoreReferenceSequence.setDescription("<html>Ignores the reference sequence when determining variations so that only variations within the sample are identified.<br>" +
                "This is equivalent to what you would get if you deleted the reference sequence from the contig prior to finding variations/SNPs.</html>");

        ignoreReferenceSequence.setEnabled(hasReferenceSequence);
        ignoreReferenceSequence.setDisabledValue(false);
        // Ignoring the reference affects both translation analysis and the synonymous choices.
        // updateTranslationOptionsEnabled runs first because it sets whether
        // analyzeTranslationEffects is enabled, and the second method reads that option's value.
        ignoreReferenceSequence.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateTranslationOptionsEnabled();
                updateTranslationOptionsEnabledState();
            }
        });

        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);

        // Off by default. When ticked, it enables the percentage spinner beside it (default 30,
        // range 0–1000).
        excludeDistantPairedReads = advancedOptions.addBooleanOption("excludeDistantPairedReads", "Exclude paired reads over", false);
        excludeDistantPairedReads.setDescription("<html>Paired reads that are more than this percentage above or below their expected distance will be excluded from variant finding calculations." +
                "<br>If this option is on, then no matter what percentage is selected, paired reads incorrectly orientated will be excluded." +
                "<br>This setting is useful for filtering out incorrect variants around expanded or collapsed repeat regions.</html>");
        excludeDistantPairedReads.setAdvanced(true);

        excludeDistantPairedReadsPercent = advancedOptions.addIntegerOption("excludeDistantPairedReadsPercent", "", 30, 0, 1000);
        advancedOptions.addLabel("% from their expected distance").setAdvanced(true);
        excludeDistantPairedReadsPercent.setAdvanced(true);
        excludeDistantPairedReadsPercent.setDescription(excludeDistantPairedReads.getDescription());
        excludeDistantPairedReadsPercent.setPreferredWidth(60);

        // The percentage spinner follows this checkbox.
        excludeDistantPairedReads.addDependent(excludeDistantPairedReadsPercent, true);

        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();

        // First evaluation of both enabled states. It is placed here because both methods read
        // ignoreReferenceSequence, which now exists.
        updateTranslationOptionsEnabled();
        updateTranslationOptionsEnabledState();

        advancedOptions.beginAlignHorizontally(null, false);

        // Default on: several variants at one position get separate annotations.
        separateAnnotationsForEachVariation = advancedOptions.addBooleanOption("separateAnnotationsForEachVariation", "Use separate annotations for each variant at a position", true);
        separateAnnotationsForEachVariation.setAdvanced(true);
        separateAnnotationsForEachVariation.setDescription("<html>If for a given position contains multiple variations (e.g. a heterozygote) then create a separate annotation for each variation rather than<br>merging them in a single annotation. Variations spread across multiple columns or in regions where translation effects are analyzed are not merged.</html>");

        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Defaults to on for alignments and off for contigs.
        recordSequenceNames = advancedOptions.addBooleanOption("recordSequenceNames", "Record names of all contributing sequences for each variant", !isContig);

        recordSequenceNames.setAdvanced(true);
        recordSequenceNames.setDescription("Records the name of all sequences contributing to the variant on each variant annotation");


        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();


        advancedOptions.beginAlignHorizontally(null, false);

        // Enabled from the constructor argument; the convenience constructor always passes true.
        ignoreReadsMappedToMultipleLocations = advancedOptions.addBooleanOption("ignoreReadsMappedToMultipleLocations", "Ignore reads mapped to multiple locations", false);
        ignoreReadsMappedToMultipleLocations.setAdvanced(true);
        ignoreReadsMappedToMultipleLocations.setDescription("Reads that have been mapped to multiple locations will be treated as if they are not there");
        ignoreReadsMappedToMultipleLocations.setEnabled(enableIgnoreReadsMappedToMultipleLocations);

        addAdvancedSpacer(advancedOptions);

        advancedOptions.endAlignHorizontally();



        advancedOptions.beginAlignHorizontally(null, false);

        // Checkbox and comma-separated list, default "Coverage - High", parsed by
        // getIgnoredAnnotationTypes only while the checkbox is ticked.
        useIgnoredAnnotationTypes = advancedOptions.addBooleanOption("isIgnoreAnnotationTypes", "Don't find variations in annotation types:", false);
        useIgnoredAnnotationTypes.setDisabledValue(false);
        ignoredAnnotationTypes = advancedOptions.addStringOption("ignoreAnnotationTypes", "", "Coverage - High");
        ignoredAnnotationTypes.setDescription("<html>A comma separated list of annotation types on the reference or consensus sequence in which variations should not be found.</html>");
        useIgnoredAnnotationTypes.setDescription(ignoredAnnotationTypes.getDescription());

        useIgnoredAnnotationTypes.setAdvanced(true);
        ignoredAnnotationTypes.setAdvanced(true);

        useIgnoredAnnotationTypes.addDependent(ignoredAnnotationTypes, true, false);


        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);

        // Checkbox and comma-separated list, default "motif", parsed by getOnlyInAnnotationTypes
        // only while the checkbox is ticked.
        useOnlyInAnnotationTypes = advancedOptions.addBooleanOption("isOnlyInAnnotationTypes", "Only find variations in annotation types:", false);
        useOnlyInAnnotationTypes.setDisabledValue(false);
        onlyInAnnotationTypes = advancedOptions.addStringOption("onlyInAnnotationTypes", "", "motif");
        onlyInAnnotationTypes.setDescription("<html>A comma separated list of annotation types on the reference or consensus sequence in which variations must" +
                "<br>be found. Variations not in one of these annotation types will be ignored." +
                "<br><br>This could be used for example with methylation analysis of bisulfite sequencing data where" +
                "<br>you first annotate CG motifs on your reference sequence using the motif finder.");
        useOnlyInAnnotationTypes.setDescription(onlyInAnnotationTypes.getDescription());
        useOnlyInAnnotationTypes.setAdvanced(true);
        onlyInAnnotationTypes.setAdvanced(true);
        useOnlyInAnnotationTypes.addDependent(onlyInAnnotationTypes, true, false);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);

        // Extra margin in bases around the only-in annotation types: range 0 to 9999999, default
        // 0. The leading spaces in the label indent it under the row above, and it follows that
        // row's checkbox through addDependent.
        onlyFindInRange = advancedOptions.addIntegerOption("onlyFindInRange", "       Also find variations within", 0, 0, 9999999);
        onlyFindInRange.setUnits(" bases of those types");
        onlyFindInRange.setPreferredWidth(60);
        onlyFindInRange.setAdvanced(true);
        useOnlyInAnnotationTypes.addDependent(onlyFindInRange, true);

        Option spacer = advancedOptions.addLabel(" ");
        spacer.setFillHorizontalSpace(true);
        spacer.setAdvanced(true);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);

        // The default list parses to five trimmed names. The option is enabled from the raw CDS
        // flag passed to the constructor.
        qualifiersToCopy = advancedOptions.addStringOption("qualifiersToCopy", "CDS Properties to Copy:", "gene, product, protein_id, locus_tag, note");
        qualifiersToCopy.setAdvanced(true);
        qualifiersToCopy.setDescription("<html>Specifies a comma separated list of qualifiers to copy from CDS annotations to the variation annotations." + cdsNote + "</html>");

        qualifiersToCopy.setEnabled(translationAnnotationsOnReferenceSequence);

        advancedOptions.endAlignHorizontally();

        // Called near the end because it refreshes maximumPValueControls and standBiasControls and
        // attaches a listener to the maximum p-value checkbox, all created near the top.
        initPValueOptions(hasReadsWithoutQuality);

        // Registers snpsOnly and mergeAdjacentVariations as dependents of ignoreReferenceSequence,
        // passing false as the flag.
        ignoreReferenceSequence.addDependent(snpsOnly, false);
        ignoreReferenceSequence.addDependent(mergeAdjacentVariations, false);
    }

    @Override
    protected JPanel createPanel() {
        maximumPValueControls.fixSpinnerWidth();
        standBiasControls.fixSpinnerWidth();
        return super.createPanel();
    }

    /**
     * The suffix is built from three flags. For example, a contig with a reference but no CDS
     * annotations gives "_withRefSeq_contig", and an alignment without a reference gives the empty
     * string.
     */
    private static String buildOptionKeySuffix(boolean hasReferenceSequence, boolean hasTranslationAnnotationsOnReferenceSequence, boolean isContig) {
        // Preferences are stored separately for each kind of input these options are shown for
        String keySuffix = "";
        if (hasReferenceSequence) {
            keySuffix += "_withRefSeq";
        }
        if (hasTranslationAnnotationsOnReferenceSequence) {
            keySuffix += "_withCdsAnnotations";
        }
        if (isContig) {
            keySuffix += "_contig";
        }
        return keySuffix;
    }

    /**
     * Returns HTML help text, where htmlMultiline picks "<br>" or a space for the soft line
     * breaks. The worked example is (1 + 9 + 9 + 1) × 0.5^9 = 20/512 ≈ 0.039, the chance of 0, 1,
     * 8 or 9 of 9 reads landing on the forward strand.
     */
    private String strandBiasDescription(boolean htmlMultiline) {
        String descriptionMultiline = htmlMultiline ? "<br>" : " ";
        return "<b>Strand-Bias indicates the percentage of variant reads on one strand. This value will be in the range 50% to 100%.</b><br>" +
                "<br>" +
                "Click the <b>up arrow</b> next to the exponent to <b>increase</b> the number of variants found.<br>" +
                "<br>" +
                "* Some errors from sequencing machines are more likely to happen depending on nearby upstream bases. Therefore these errors" + descriptionMultiline +
                "will occur less frequently if reading bases in the opposite direction. These errors can be identified and filtered out using" + descriptionMultiline +
                "the strand-bias of the possible variant.<br>" +
                "<br>" +
                "* A <i>'" + "Strand-Bias" + "'</i> property is added to each variant.<br>" +
                "<br>" +
                "* A <i>'" + MutationFinderAnnotationGenerator.getStrandBiasPValuePropertyName(50) + "'</i> property is added to each variant to indicate the probability of seeing a value at least this" + descriptionMultiline +
                "extreme assuming that there is no strand bias.<br>" +
                "<br>" +
                "* An additional <i>'strand-bias p-value'</i> property is added to each variant to indicate the probability of seeing a value at least" + descriptionMultiline +
                "this extreme given that the strand bias does not exceed the threshold. For example, if the threshold is set at 65% then all" + descriptionMultiline +
                "variants with a strand-bias less than 65% will be given a p-value of 1. Variants with a higher strand-bias will have p-values" + descriptionMultiline +
                "closer to 0.<br>" +
                "<br>" +
                "* The above three qualifiers are always added to discovered variants. The checkbox can exclude results based on the third" + descriptionMultiline +
                "qualifier (default 65%).<br>" +
                "<br>" +
                "* If there are any forward/reverse or reverse/forward style paired reads, then variants with strand bias which are less than" + descriptionMultiline +
                "1.5 times the insert size from either end of the contig will not be filtered out.<br>" +
                "<br>" +
                "* <i>" + MutationFinderAnnotationGenerator.getStrandBiasPValuePropertyName(50) + "</i>&nbsp; " +
                "Example: Assume you have a column covered by 9 reads containing an A, 8 of which are on the forward strand. We calculate the probability of seeing bias at least this extreme, assuming there is no strand-bias, which is the probability of seeing either 0, 1, 8, or 9 reads on the forward strand. " +
                "Using the " + binomialDistributionLink + ", this is " + binomialCoefficientHtml(9, 0) + timesPowerHtml(0.5, 9) + " + " + binomialCoefficientHtml(9, 1) + timesPowerHtml(0.5, 9) +
                " + " + binomialCoefficientHtml(9, 8) + timesPowerHtml(0.5, 9) + " + " + binomialCoefficientHtml(9, 9) + timesPowerHtml(0.5, 9) + " = 0.039 " + binomialCoefficientNote;
    }

    /**
     * Translation analysis can be enabled only for nucleotide input whose reference has CDS
     * annotations, and only while the reference is not being ignored.
     */
    private void updateTranslationOptionsEnabled() {
        analyzeTranslationEffects.setEnabled(hasReferenceSequence && isNucleotide && translationAnnotationsAvailable && !(Boolean) ignoreReferenceSequence.getValue());
    }

    public boolean isIgnoreReferenceSequence() {
        return (Boolean)ignoreReferenceSequence.getValue();
    }

    /**
     * Returns the spinner value without checking the apply checkbox; the spinner's disabled value
     * is 0.
     */
    public int getHomoPolymerQualityReductionPercentage() {
        return (Integer)homoPolymerQualityReductionPercentage.getValue();
    }

    /**
     * One row of the variant section. It holds a checkbox labelled "<title>: 10", a label showing
     * "- n" so the pair reads as 10^-n, a narrowed exponent spinner, an explanation label and an
     * optional threshold spinner. Filling spacers at both ends keep the row centred.
     */
    private static class ThresholdControls {

        BooleanOption applyOption;
        IntegerOption valueOption;
        JLabel valueLabel;
        JLabel explanationLabel;
        private final String explanationPrefix;
        private final String fallbackExplanation;
        private IntegerOption thresholdOption;
        private Option labelOption;

        /**
         * defaultLabelValue is the spinner minimum and defaultOptionValue its default.
         * maximumPValue is the checkbox default, and label, when non-null, becomes the help-button
         * text.
         */
        private ThresholdControls(final Options findPolyMorphamOptions, String optionLabelPrefix, String explanationTitle,
                                  int defaultLabelValue, int defaultOptionValue, String explanationPrefix, boolean showThresholdOption, String fallbackExplanation, String thresholdOptionUnits,
                                  String label, boolean maximumPValue) {
            this.explanationPrefix = explanationPrefix;
            this.fallbackExplanation = fallbackExplanation;
            findPolyMorphamOptions.beginAlignHorizontally(null, false);
            findPolyMorphamOptions.addLabel("").setFillHorizontalSpace(true);

            this.applyOption = findPolyMorphamOptions.addBooleanOption(optionLabelPrefix + "Apply", explanationTitle + ": 10", maximumPValue);

            // Initial text matches the default exponent; refresh keeps it in step with the
            // spinner.
            valueLabel = new JLabel("- " + defaultOptionValue);
            valueLabel.setPreferredSize(null);
            // Overrides setEnabled to forward only to valueLabel, so enabling or disabling this
            // custom component greys the "- n" text.
            JPanel valuePanel = new JPanel(new BorderLayout()) {
                @Override
                public void setEnabled(boolean enabled) {
                    valueLabel.setEnabled(enabled);
                }
            };
            valuePanel.setEnabled(true);
            valuePanel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
            valuePanel.add(valueLabel, BorderLayout.CENTER);
            findPolyMorphamOptions.addCustomComponent(valuePanel);

            // Stored under the bare prefix key, while the checkbox uses prefix + "Apply", so the
            // two values are saved separately.
            this.valueOption = findPolyMorphamOptions.addIntegerOption(optionLabelPrefix, "", defaultOptionValue, defaultLabelValue, 999);

            explanationLabel = new JLabel("");
            labelOption = findPolyMorphamOptions.addCustomComponent(explanationLabel);

            // Only the strand-bias row asks for it, so thresholdOption stays null for the maximum
            // p-value row.
            if (showThresholdOption) {
                this.thresholdOption = findPolyMorphamOptions.addIntegerOption("threshold", "", 65, 50, 99);
                thresholdOption.setUnits(thresholdOptionUnits);
                thresholdOption.setPreferredWidth(50);
            }

            // Refreshes the labels whenever the exponent or the checkbox changes.
            SimpleListener listener = new SimpleListener() {
                public void objectChanged() {
                    ThresholdControls.this.refresh();
                }
            };

            valueOption.addChangeListener(listener);
            applyOption.addChangeListener(listener);

            // The exponent spinner follows the checkbox, and the checkbox's disabled value is
            // false.
            applyOption.addDependent(valueOption, true);
            applyOption.setDisabledValue(false);

            if (label != null) {
                findPolyMorphamOptions.addHelpButton("Variation/SNP Options", label);
            }

            findPolyMorphamOptions.addLabel("").setFillHorizontalSpace(true);
            findPolyMorphamOptions.endAlignHorizontally();

            // Initial refresh so the labels show the default exponent before any change event.
            refresh();
        }

        /**
         * Removes the checkbox border so the "10" in its label sits against the value label. It
         * then shrinks the spinner to the preferred width of its first button child (15 pixels if
         * it has none), so mainly the arrows remain and the number is read from valueLabel.
         */
        public void fixSpinnerWidth() {
            ((JCheckBox)applyOption.getComponent()).setBorder(new EmptyBorder(0, 0, 0, 0));
            JSpinner spinner = (JSpinner) valueOption.getComponent();

            int width = 15;
            for(Component c : spinner.getComponents()) {
                if(c instanceof AbstractButton) {
                    width = c.getPreferredSize().width;
                    break;
                }
            }

            spinner.setPreferredSize(new Dimension(width, spinner.getPreferredSize().height));
            spinner.setSize(new Dimension(width, spinner.getPreferredSize().height));
            spinner.setMaximumSize(new Dimension(width, spinner.getPreferredSize().height));
        }

        /**
         * Converts the exponent into a percentage. Exponent 6 gives 100/10^6 = 0.0001, shown as
         * "(0.0001% to see variant by chance)". Exponents above 9 are clamped to 9 with a "<"
         * prefix, so 12 shows "(<0.0000001% ...)". Exponent 0 shows "0  " in the value label and
         * 100%.
         */
        private void refresh() {
            valueLabel.setText(valueOption.getValue() == 0 ? "0  " : "- " + valueOption.getValue());
            BigDecimal value = new BigDecimal(100);
            int exponent = valueOption.getValue();
            String prefix = "";
            if(exponent > 9) {
                exponent = 9;
                prefix = "<";
            }

            // Each exact division by ten shifts the decimal point, so toPlainString prints the
            // result without an exponent.
            for (int i = 0; i < exponent; i++) {
                value = value.divide(BigDecimal.TEN);
            }

            String explanationSuffix = "";
            if (explanationPrefix != null) {
                explanationSuffix = "(" + prefix + value.toPlainString() + "% " + explanationPrefix + ")";
            } else if (fallbackExplanation != null) {
                explanationSuffix = fallbackExplanation;
            }
            explanationLabel.setText(explanationSuffix);
            // The value label follows only whether the checkbox is enabled; the explanation is
            // active only when the checkbox is both enabled and ticked.
            valueLabel.setEnabled(applyOption.isEnabled());
            boolean enabled = applyOption.isEnabled() && (Boolean) applyOption.getValue();
            explanationLabel.setEnabled(enabled);
            labelOption.setEnabled(enabled);
        }

        /**
         * Puts one description on the checkbox and spinner and as tooltips on both labels.
         */
        public void setDescriptionAll(String description) {
            applyOption.setDescription(description);
            valueOption.setDescription(description);
            valueLabel.setToolTipText(description);
            explanationLabel.setToolTipText(description);
        }
    }

    /**
     * The maximum p-value row gets the version with the filter headline; the calculate checkbox
     * gets it without the headline.
     */
    private void updateDescriptions() {
        String descriptionWithIntro = buildPValueDescription(true, true);
        maximumPValueControls.setDescriptionAll(descriptionWithIntro);

        String descriptionWithoutIntro = buildPValueDescription(false, true);
        calculatePValues.setDescription(descriptionWithoutIntro);
    }

    /**
     * Renders N-choose-K as HTML; (9, 1) gives "<sup>9</sup>C<sub>1</sub>".
     */
    private static String binomialCoefficientHtml(int N, int K) {
        return "<sup>" + N+"</sup>C<sub>" + K + "</sub>";
    }

    /**
     * Renders a multiplied power as HTML; (0.5, 9) gives "&times; 0.5<sup>9</sup>".
     */
    private static String timesPowerHtml(double d, int n) {
        return "&times; " + d+"<sup>"+n+"</sup>";
    }

    /**
     * includeIntro adds the filter headline, and html switches soft breaks to "<br>" and adds
     * indents. The worked example is 3 × 0.01² × 0.99 + 1 × 0.01³ = 0.000297 + 0.000001 =
     * 0.000298, shown rounded as 0.0003.
     */
    private String buildPValueDescription(boolean includeIntro, boolean html) {
        String tab = html? "&nbsp;&nbsp; " : "";
        String newline = html ? "<br>" : " ";
        String contextPrefix = html ? "" : "<br>";
        return "<html>" + (includeIntro ? "<b>Filters out variants with a p-value greater than this.</b><br><br>" +
                "Click the <b>down arrow</b> next to the exponent to <b>increase</b> the number of variants found.<br><br>" :"") +
                "The p-value represents the probability of a sequencing error resulting in observing bases with at least the given sum of qualities. The" + newline +
                "lower the p-value, the more likely the variation at the given position represents an allele.<br><br>" +
                "When calculating p-values:<br><br>" +
                "* The contig is assumed to have been fine tuned around indels<br><br>" +
                "* Ambiguity characters are ignored (other characters in the column are still used)<br><br>" +
                "* Homopolymer region qualities are reduced to be symmetrical across the homopolymer. For example if a series of 6 Gs have quality" + newline +
                tab + "values 37, 31, 23, 15, 7, 2 then these are treated as though they are 2, 7, 15, 15, 7, 2." + newline +
                tab + "This is done because variations may be called at either end of the homopolymer and because reads may be from different strands.<br><br>" +
                "* Gaps are assumed to have a quality equal to the minimum quality on either side of them (after adjusting for homopolymers).<br><br>" +
                "* When finding variations relative to a reference sequence, the p-value calculated is for the variant, not the change. In other words" + newline +  tab +
                "the p-values calculated are independent of the reference sequence data.<br><br>" +
                "* " + approximatePValueDescription(html, newline)+"<br><br>" +
                "* Example: Assume you have a column where the reference sequence is an A and there are 3 reads covering that position." + newline +
                tab + "1 read contains an A in the column and the other 2 reads contain a G. All 3 reads have quality 20 ( = 99% confidence) at this position." + newline +
                tab + "We want to calculate the p-value for calling a G SNV in this column.<br><br>" +
                tab + "Since the quality values are all equal, the p-value is the probability of seeing at least 2 G's if there isn't really a variant here." + newline +
                tab + "In other words, the probability of seeing 2 G's by chance due to a sequencing error plus the probability of seeing 3 G's by chance due" + newline +
                tab + "to a sequencing error, which is calculated using the " + binomialDistributionLink + ":" + contextPrefix +
                "<sup>3</sup>C<sub>2</sub> &times; 0.01<sup>2</sup> &times; 0.99 + <sup>3</sup>C<sub>3</sub> &times; 0.01<sup>3</sup>  = 0.0003 " + binomialCoefficientNote + "<html>";
    }


    /**
     * shortVersion indents the text that follows the line break so it lines up under its bullet.
     */
    private String approximatePValueDescription(boolean shortVersion, String newline) {
        return "The approximate p-value method calculates the p-value by first averaging the qualities of each base equal to the proposed variant and" +
                newline + (shortVersion ? "&nbsp;&nbsp; " : "") + "averaging the qualities of each base not equal to the proposed variant.";
    }

    /**
     * Adds the calculate checkbox at top level and the p-value child section after the advanced
     * section. It must run after the threshold controls exist, because it refreshes them and
     * listens to the maximum p-value checkbox.
     */
    private void initPValueOptions(boolean hasReadsWithoutQuality) {
        calculatePValues = addBooleanOption("calculatePValues", "Calculate Variant P-values", false);

        Options pValueOptions = addChildOptions("pValue", "Calculate p-V", "");
        pValueOptions.beginAlignHorizontally(null, false);

        // Default 20, range 1 to 9999; enabled only when some reads lack quality values.
        this.defaultQuality = pValueOptions.addIntegerOption("defaultQuality", "Assumed quality of bases without quality:", 20, 1, 9999);
        percentCorrectLabel = pValueOptions.addLabel("%");
        // The label holds derived text, so restoring defaults or preferences must not overwrite
        // it.
        percentCorrectLabel.setRestoreDefaultApplies(false);
        percentCorrectLabel.setRestorePreferenceApplies(false);

        defaultQuality.setDescription("For sequences that don't have quality, they are assumed to have this quality value");
        defaultQuality.setEnabled(hasReadsWithoutQuality);
        percentCorrectLabel.setEnabled(hasReadsWithoutQuality);
        // Computed now so the label has text before any change event.
        updatePercentCorrectLabel();
        defaultQuality.setPreferredWidth(50);

        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                updatePercentCorrectLabel();
            }
        };

        defaultQuality.addChangeListener(listener);
        percentCorrectLabel.addChangeListener(listener);

        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();

        pValueOptions.beginAlignHorizontally(null, false);

        pValueMethod = pValueOptions.addComboBoxOption("pValueMethod", "P-value calculation method:", Arrays.asList(pValueMethodApproximate, pValueMethodExact, pValueMethodBoth), pValueMethodApproximate);
        pValueMethod.setDescription("<html>Correctly calculating the exact p-value is very slow. But generally an exact value isn't<br>necessary anyway since the sequence qualities are only approximations in the first place.<br><br>" + approximatePValueDescription(false, "<br>") + "</html>");

        pValueOptions.addLabel("").setFillHorizontalSpace(true);

        pValueOptions.endAlignHorizontally();

        pValueOptions.beginAlignHorizontally(null, false);

        // Homopolymer reduction: checkbox plus percentage spinner (default 30, range 0–99,
        // disabled value 0).
        applyHomoPolymerQualityReduction = pValueOptions.addBooleanOption("applyHomoPolymerQualityReductionPercentage", "Homopolymer quality reduction for 454 / Ion Torrent:", false);
        applyHomoPolymerQualityReduction.setDisabledValue(false);
        homoPolymerQualityReductionPercentage = pValueOptions.addIntegerOption("homoPolymerQualityReductionPercentage", "", 30, 0, 99);
        homoPolymerQualityReductionPercentage.setDisabledValue(0);
        homoPolymerQualityReductionPercentage.setUnits("%");
        homoPolymerQualityReductionPercentage.setPreferredWidth(55);
        applyHomoPolymerQualityReduction.addDependent(homoPolymerQualityReductionPercentage, true);
        // The short version uses "<br>" for tooltips; the help button gets the space-separated
        // version. The text's example fits 30% cuts: 20 × 0.7^4 ≈ 4.8 and 26 × 0.7 = 18.2, giving
        // its 4 and 18.
        String description = homoPolymerDescription(true);
        homoPolymerQualityReductionPercentage.setDescription(description);
        applyHomoPolymerQualityReduction.setDescription(description);
        pValueOptions.addHelpButton("Variation/SNP Options", homoPolymerDescription(false));
        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();


        calculatePValues.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updatePValueEnabled();
            }
        });

        // Ties the whole p-value child section to the calculate checkbox.
        calculatePValues.addChildOptionsDependent(pValueOptions, true, true);

        maximumPValueControls.refresh();
        standBiasControls.refresh();

        // Must follow the creation of calculatePValues, whose description it sets.
        updateDescriptions();

        // When updatePValueEnabled disables this checkbox, its disabled value is true.
        calculatePValues.setDisabledValue(true);

        maximumPValueControls.applyOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updatePValueEnabled();
            }
        });
        // Initial sync of the calculate checkbox's enabled state with the maximum p-value
        // checkbox.
        updatePValueEnabled();
    }

    private String homoPolymerDescription(boolean shortVersion) {
        String newline = shortVersion ? "<br>" : " ";
        return "<html>We recommend turning this setting on for 454 or Ion Torrent data.<br>" +
                "<br>" +
                "454/Ion Torrent data are prone to calling the wrong length of homopolyer regions." + newline +
                "Sequencing machines often overestimate the quality to assign to these resulting in " + newline +
                "variants being called with much lower p-values than they should have.<br>" +
                "<br>" +
                "This setting reduces the quality of end bases by this percentage a number of times " + newline +
                "equal to the homopolymer length-1. Bases near the end of long homopolymers at least 5" + newline +
                "bases long have their quality reduced once.<br>" +
                "<br>" +
                "For example if there is a homopolymer GGGGG with quality values 30,30,28,26,20. " + newline +
                "Geneious first makes these symmetrical to give 20,26,28,26,20. If the quality reduction " + newline +
                "is set to 30%, then the quality of the end bases are reduced by 30% 4 times and the 2nd " + newline +
                "to end bases 1 time, to give 4,18,28,18,4.</html>";
    }

    /**
     * Disables the calculate checkbox whenever the maximum p-value filter is ticked, then
     * refreshes both threshold rows so their labels follow.
     */
    private void updatePValueEnabled() {
        calculatePValues.setEnabled(!(Boolean) maximumPValueControls.applyOption.getValue());
        maximumPValueControls.refresh();
        standBiasControls.refresh();
    }

    /**
     * True for Exact and for Both.
     */
    public boolean isNotApproximatePValueMethod() {
        return !pValueMethod.getValue().equals(this.pValueMethodApproximate);
    }

    /**
     * True for Approximate and for Both, so Both satisfies this test and the one above.
     */
    public boolean isNotExactPValueMethod() {
        return !pValueMethod.getValue().equals(this.pValueMethodExact);

    }

    public int getDefaultQuality() {
        return (Integer) defaultQuality.getValue();
    }

    /**
     * Turns the default quality into an error probability through QualityConversion, and from that
     * into a percentage correct for the label.
     */
    private void updatePercentCorrectLabel() {
        double v = QualityConversion.errorProbability(getDefaultQuality()).doubleValue();

        double percentCorrectNumeric = 100.0 - (v*100);

        double percentCorrectDisplay = percentCorrectNumeric;

        // Uses one more decimal place than needed to show a value below 100
        String str = "";
        boolean foundString = false;
        // Uses the fewest decimals that show a value below 100, plus one more. For 99.0, i=0 gives
        // "99", which sets the flag, and i=1 gives "99.0" before breaking. For 99.99, "100" and
        // "100.0" are passed over, "99.99" sets the flag, and "99.990" is kept. A value still
        // formatting as 100 after nine decimals keeps the nine-decimal text.
        for (int i=0; i < 10; i++) {

            str = String.format("%1."+i+"f", percentCorrectDisplay);
            if (foundString) {
                break;
            }
            if (!str.startsWith("100")) {
                foundString = true;
            }
        }


        percentCorrectLabel.setValue("(" + str + "% correct)");
    }

    public boolean isCalculatePValues() {
        return (Boolean) calculatePValues.getValue();
    }

    public int getMaximumPValueExponent() {
        return (Integer) maximumPValueControls.valueOption.getValue();
    }

    /**
     * BigDecimal(ONE, n) is 1 × 10^-n, so exponent 6 gives 0.000001. null means no maximum p-value
     * filter is applied.
     */
    public BigDecimal getMaximumPValue() {
        if ( (Boolean)maximumPValueControls.applyOption.getValue()) {
            return new BigDecimal(BigInteger.ONE, (Integer) maximumPValueControls.valueOption.getValue());
        }
        return null;
    }

    /**
     * Same scale conversion as above; the strand-bias default exponent of 5 gives 0.00001, and
     * null means the filter is off.
     */
    public BigDecimal getStandBiasPValue() {
        if ( (Boolean)standBiasControls.applyOption.getValue()) {
            return new BigDecimal(BigInteger.ONE, (Integer) standBiasControls.valueOption.getValue());
        }
        return null;
    }

    /**
     * Always parsed: there is no checkbox for this list, so true is passed as the active flag.
     */
    public List<String> getQualifiersToCopy() {
        return parseCommaList(true,  qualifiersToCopy.getValue());
    }

    /**
     * Adds an empty label that fills the remaining width, so each advanced row stays left-aligned.
     */
    private static void addAdvancedSpacer(Options advancedOptions) {
        Option spacer = advancedOptions.addLabel("");
        spacer.setFillHorizontalSpace(true);
        spacer.setAdvanced(true);
    }

    private void updateTranslationOptionsEnabledState() {
        // The two synonymous choices need translation analysis on and the reference not ignored;
        // onlyInsideCds is left as the constructor set it.
        synonymousOnlyOption.setEnabled((Boolean) analyzeTranslationEffects.getValue() && !(Boolean) ignoreReferenceSequence.getValue());
        nonSynonymousOnlyOption.setEnabled((Boolean) analyzeTranslationEffects.getValue() && !(Boolean) ignoreReferenceSequence.getValue());
    }

    public boolean isSnpsOnly() {
        return isNucleotide && (Boolean)snpsOnly.getValue();
    }

    public void setSnpsOnly(boolean selected) {
        snpsOnly.setValue(selected);
    }

    public boolean isMergeAdjacentVariations() {
        return (Boolean)mergeAdjacentVariations.getValue();
    }

    /**
     * Unchecked gives 0; checked with the spinner at 5 gives 5.
     */
    public int getMinimumCoverage() {
        return ((Boolean)applyMinimumCoverage.getValue()).booleanValue() ? ((Integer)minimumCoverage.getValue()).intValue() : 0;
    }

    /**
     * Unchecked gives 0.0; checked gives the fraction, e.g. 0.25.
     */
    public double getMinimumFrequency() {
        return ((Boolean)applyMinimumFrequency.getValue()).booleanValue() ? ((Double)minimumFrequency.getValue()).doubleValue() : 0.0;
    }

    public boolean isIgnoreTrims() {
        return (Boolean)ignoreTrims.getValue();
    }

    /**
     * False for non-nucleotide input; otherwise true for any choice except everywhere.
     */
    public boolean isNotEverywhere() {
        return isNucleotide && !findWhere.getValue().equals(everywhereOption);
    }

    /**
     * Nucleotide input with any choice except non-synonymous gives true; for example,
     * synonymousOnly gives true here.
     */
    public boolean isNotNonSynonymousOnly() {
        return isNucleotide && !findWhere.getValue().equals(nonSynonymousOnlyOption);
    }

    public boolean isNotSynonymousOnly() {
        return isNucleotide && !findWhere.getValue().equals(synonymousOnlyOption);
    }

    /**
     * Returns null for non-nucleotide input; otherwise the genetic code of the chosen option.
     */
    public GeneticCode getGeneticCode() {
        return isNucleotide ? defaultGeneticCode.getValue().getGeneticCode() : null;
    }

    public boolean isAnalyzeTranslationEffects() {
        return isNucleotide && (Boolean)analyzeTranslationEffects.getValue();
    }

    public List<String> getOnlyInAnnotationTypes() {
        return parseCommaList(useOnlyInAnnotationTypes.getValue(), onlyInAnnotationTypes.getValue());
    }

    public List<String> getIgnoredAnnotationTypes() {
        return parseCommaList(useIgnoredAnnotationTypes.getValue(), ignoredAnnotationTypes.getValue());
    }

    /**
     * Returns an empty list when inactive. StringTokenizer skips empty segments, so "gene,
     * product,,note" yields [gene, product, note]. A segment of only spaces trims to an empty
     * string entry.
     */
    private static List<String> parseCommaList(boolean isActive, String commaList) {
        if(!isActive) return Collections.emptyList();
        List<String> annotations = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(commaList, ",", false);
        while(tokenizer.hasMoreTokens()) {
            annotations.add(tokenizer.nextToken().trim());
        }
        return annotations;
    }

    public boolean isSeparateAnnotationsForEachVariation() {
        return (Boolean)separateAnnotationsForEachVariation.getValue();
    }

    public boolean isFindInSelectedRegionOnly() {
        return (Boolean)findInSelectedRegionOnly.getValue();
    }

    /**
     * Setting a threshold also ticks its checkbox, so the getter returns it afterwards.
     */
    public void setMinimumCoverage(int minimumCoverage) {
        this.applyMinimumCoverage.setValue(true);
        this.minimumCoverage.setValue(minimumCoverage);
    }

    public void setMinimumFrequency(double minimumFrequency) {
        this.applyMinimumFrequency.setValue(true);
        this.minimumFrequency.setValue(minimumFrequency);
    }

    public void setMaximumPValueEnabled(boolean enabled) {
        this.maximumPValueControls.applyOption.setValue(enabled);

    }
    public void setStandBiasPValueEnabled(boolean enabled) {
        this.standBiasControls.applyOption.setValue(enabled);
    }

    /**
     * Also ticks the maximum p-value checkbox, so getMaximumPValue returns 10^-n afterwards.
     */
    public void setMaximumPValueExponent(int maximumPValueExponent) {
        this.maximumPValueControls.applyOption.setValue(true);
        this.maximumPValueControls.valueOption.setValue(maximumPValueExponent);
    }

    public void setIgnoreReferenceSequence(boolean ignoreReferenceSequence) {
        this.ignoreReferenceSequence.setValue(ignoreReferenceSequence);
    }

    /**
     * A null argument unticks the checkbox and leaves the stored list text unchanged; a non-null
     * argument ticks it and stores the list.
     */
    public void setIgnoredAnnotationTypes(String annotationTypes) {
        this.useIgnoredAnnotationTypes.setValue(annotationTypes != null);
        if(annotationTypes != null) {
            this.ignoredAnnotationTypes.setValue(annotationTypes);
        }
    }

    public void setOnlyInAnnotationTypes(String annotationTypes) {
        this.useOnlyInAnnotationTypes.setValue(annotationTypes != null);
        if(annotationTypes != null) {
            this.onlyInAnnotationTypes.setValue(annotationTypes);
        }
    }

    /**
     * Returned whether or not the only-in annotation types checkbox is ticked.
     */
    public int getOnlyFindInRange() {
        return onlyFindInRange.getValue();
    }

    public void setOnlyFindInRange(int onlyFindInRange) {
        this.onlyFindInRange.setValue(onlyFindInRange);
    }

    public Options getAdvancedOptions() {
        return advancedOptions;
    }

    public void setCalculatePValues(boolean shouldCalculate) {
        calculatePValues.setValue(shouldCalculate);
    }

    /**
     * Reads the threshold spinner, which only the strand-bias row creates.
     */
    public int getStandBiasThreshold() {
        return (Integer) standBiasControls.thresholdOption.getValue();
    }

    public void setStandBiasThreshold(int standBiasThreshold) {
        this.standBiasControls.thresholdOption.setValue(standBiasThreshold);
    }

    public boolean isRecordSequenceNames() {
        return (Boolean)recordSequenceNames.getValue();
    }

    public void setRecordSequenceNames(boolean value) {
        recordSequenceNames.setValue(value);
    }

    /**
     * Also ticks the apply checkbox before storing the percentage.
     */
    public void setHomoPolymerQualityReductionPercentage(int value) {
        this.applyHomoPolymerQualityReduction.setValue(true);
        this.homoPolymerQualityReductionPercentage.setValue(value);
    }

    public boolean isIgnoreReadsMappedToMultipleLocations() {
        return (Boolean)ignoreReadsMappedToMultipleLocations.getValue();
    }

    public void setIgnoreReadsMappedToMultipleLocations(boolean checked) {
        ignoreReadsMappedToMultipleLocations.setValue(checked);
    }

    public boolean hasReferenceSequence() {
        return hasReferenceSequence;
    }

    /**
     * Also ticks the exclude checkbox before storing the percentage.
     */
    public void setExcludeDistantPairedReadsPercent(int percent) {
        excludeDistantPairedReads.setValue(true);
        excludeDistantPairedReadsPercent.setValue(percent);
    }

    public boolean isExcludeDistantPairedReads() {
        return (Boolean) excludeDistantPairedReads.getValue();
    }

    /**
     * Returned whether or not the exclude checkbox is ticked; callers check
     * isExcludeDistantPairedReads first.
     */
    public int getExcludeDistantPairedReadsPercent() {
        return (Integer) excludeDistantPairedReadsPercent.getValue();
    }
}
