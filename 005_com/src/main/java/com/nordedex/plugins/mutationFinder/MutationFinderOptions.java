/*
 * Builds the settings panel for finding variants on a contig or alignment, and exposes the chosen
 * settings through typed getters and setters. The constructor fills four groups in order: general
 * filters (coverage, frequency, two p-value rows, where to search, selected region),
 * translation-effect analysis, an advanced group, and p-value calculation. It enables or disables
 * options from the facts passed in: nucleotide or not, reference present, CDS annotations, and
 * selection. Change listeners keep dependent choices in step: the translation and ignore-reference
 * checkboxes decide which find-where values are usable, and the maximum p-value checkbox decides
 * whether p-value calculation can be toggled. The private PValueOptionGroup draws a checkbox, an
 * exponent label and a spinner so that a threshold reads as a power of ten.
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
 * Keeps every created option in a field so the getters can read the current values after the user
 * edits the panel. Some fields are package-private rather than private, so other code in the same
 * package can reach them directly.
 */
public class MutationFinderOptions extends Options {
    /**
     * The coverage and frequency thresholds each come as a value option paired with an apply
     * checkbox; their getters return 0 whenever the checkbox is off, whatever the spinner holds.
     */
    private IntegerOption minimumCoverageOption;
    private BooleanOption applyMinimumCoverageOption;
    private BooleanOption applyMinimumFrequencyOption;
    private DoubleOption minimumFrequencyOption;
    /**
     * A top-level option that is hidden from the panel but still read by isIgnoreTrims, so its
     * default of true applies unless a caller sets it.
     */
    BooleanOption ignoreTrimsOption;
    ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    BooleanOption analyzeTranslationEffectsOption;
    private BooleanOption snpsOnlyOption;
    private BooleanOption mergeAdjacentVariationsOption;
    /**
     * Gates the translation-related getters: for non-nucleotide data isSnpsOnly,
     * isAnalyzeTranslationEffects and the three find-where tests return false, and getGeneticCode2
     * returns null.
     */
    private final boolean nucleotide;

    /**
     * The four find-where choices. The default "everywhere" stays usable in every case; the other
     * three are enabled or disabled during construction and again whenever the translation or
     * ignore-reference checkboxes change.
     */
    private final OptionValue everywhereValue = new OptionValue("everywhere", "Inside & Outside CDS");

    final OptionValue onlyInsideCdsValue = new OptionValue("onlyInsideCds", "Only inside CDS");
    private final OptionValue synonymousOnlyValue = new OptionValue("synonymousOnly", "Synonymous only", "silent variants in CDS annotations");
    final OptionValue nonSynonymousOnlyValue = new OptionValue("nonSynonymousOnly", "Non-synonymous only", "non-silent variants in CDS annotations");
    ComboBoxOption<OptionValue> findWhereOption;

    private BooleanOption findInSelectedRegionOnlyOption;

    BooleanOption separateAnnotationsForEachVariationOption;
    private BooleanOption recordSequenceNamesOption;
    /**
     * These four pairs are final because they are assigned exactly once in the main constructor;
     * each string list is parsed only while its checkbox is ticked.
     */
    final BooleanOption isIgnoreAnnotationTypesOption;
    final StringOption ignoreAnnotationTypesOption;
    final BooleanOption isOnlyInAnnotationTypesOption;
    final StringOption onlyInAnnotationTypesOption;

    private StringOption qualifiersToCopyOption;
    private BooleanOption calculatePValuesOption;
    private PValueOptionGroup maximumPValueGroup;
    private PValueOptionGroup minimumStrandBiasGroup;
    private IntegerOption defaultQualityOption;
    /**
     * Label beside the default-quality spinner, rewritten by updatePercentCorrectLabel to show the
     * correctness implied by that quality.
     */
    private Option<String, ? extends JComponent> percentCorrectLabel;

    /**
     * Choices for the p-value method. isPValueMethodNotApproximate and isPValueMethodNotExact
     * compare the selected value against the first two; "Both" makes both tests true.
     */
    private final OptionValue pValueMethodApproximateValue = new OptionValue("pValueMethodApproximate", "Approximate", "calculates an approximation to the p-value");
    private final OptionValue pValueMethodExactValue = new OptionValue("pValueMethodExact", "Exact (very slow)", "calculates the exact p-value");
    private final OptionValue pValueMethodBothValue = new OptionValue("pValueMethodBoth", "Both (very slow)",
            "calculates both the exact p-value and the approximation for comparison purposes");
    private ComboBoxOption<OptionValue> pValueMethodOption;
    private BooleanOption ignoreReferenceSequenceOption;
    /**
     * Derived once in the constructor and used to enable CDS-dependent choices; it is true only
     * when a reference exists and that reference carries translation annotations.
     */
    private final boolean hasReferenceWithCds;
    private final boolean hasReferenceSequence;
    /**
     * Kept so getAdvancedOptions can hand out the advanced group after construction.
     */
    private Options advancedOptions;

    private BooleanOption applyHomoPolymerQualityReductionOption;
    private IntegerOption homoPolymerQualityReductionPercentageOption;
    private BooleanOption ignoreReadsMappedToMultipleLocationsOption;
    private IntegerOption onlyFindInRangeOption;
    private BooleanOption excludeDistantPairedReadsOption;
    private IntegerOption excludeDistantPairedReadsPercentOption;

    /**
     * Reusable HTML fragments embedded in the p-value and strand-bias help texts; the note
     * explains the superscript/subscript C notation produced by binomialCoefficientHtml.
     */
    private static final String BINOMIAL_DISTRIBUTION_LINK = "<a href=\"https://en.wikipedia.org/wiki/Binomial_distribution\">binomial distribution</a>";
    private static final String BINOMIAL_COEFFICIENT_LINK = "<a href=\"https://en.wikipedia.org/wiki/Binomial_coefficient\">binomial coefficient</a>";
    private static final String BINOMIAL_COEFFICIENT_NOTE = "(<sup>N</sup>C<sub>K</sub> is a " + BINOMIAL_COEFFICIENT_LINK + ")";

    /**
     * Convenience constructor for callers without transl_except information; it delegates with
     * that flag false and the multiple-locations option enabled, then changes a few defaults.
     */
    public MutationFinderOptions(boolean nucleotide,
                                 boolean hasReferenceSequence,
                                 boolean hasTranslationAnnotationsOnReferenceSequence,
                                 boolean hasOverlappingTranslationAnnotationsOnReferenceSequence,
                                 SequenceAnnotationGenerator.SelectionRange selectionRange,
                                 boolean isContig,
                                 boolean needGlobalDefaultQuality) {
        this(nucleotide, hasReferenceSequence, hasTranslationAnnotationsOnReferenceSequence,
                hasOverlappingTranslationAnnotationsOnReferenceSequence, false, selectionRange, isContig, needGlobalDefaultQuality, true);
        // Both p-value filters start unticked here, overriding the isContig-based default the
        // groups were built with.
        this.maximumPValueGroup.applyOption.setValue(false);
        this.minimumStrandBiasGroup.applyOption.setValue(false);
        // Minimum coverage is switched on for contigs and off for alignments, instead of the false
        // default set in the main constructor.
        this.applyMinimumCoverageOption.setValue(isContig);
    }

    /**
     * Main constructor. It builds the options in a fixed order because later steps read options
     * created earlier: the update methods need ignoreReferenceSequenceOption, and addPValueOptions
     * needs both p-value groups.
     */
    public MutationFinderOptions(boolean nucleotide,
                                 boolean hasReferenceSequence,
                                 boolean hasTranslationAnnotationsOnReferenceSequence,
                                 boolean hasOverlappingTranslationAnnotationsOnReferenceSequence,
                                 boolean hasTranslationExceptionQualifiers,
                                 SequenceAnnotationGenerator.SelectionRange selectionRange,
                                 boolean isContig,
                                 boolean needGlobalDefaultQuality,
                                 boolean enableIgnoreReadsMappedToMultipleLocations) {
        // The second argument is a suffix built from three flags, so different document kinds get
        // different option-set names; for example reference yes, CDS no and contig yes give
        // "_withRefSeq_contig".
        super(null, buildSuffix(hasReferenceSequence, hasTranslationAnnotationsOnReferenceSequence, isContig));

        this.nucleotide = nucleotide;
        this.hasReferenceSequence = hasReferenceSequence;
        // Requires both a reference and translation annotations on it; the three CDS-based
        // find-where values and the translation analysis checkbox depend on this.
        this.hasReferenceWithCds = hasReferenceSequence && hasTranslationAnnotationsOnReferenceSequence;
        Options generalOptions = addChildOptions("findPolymorphisms", "Find Variants", "");

        applyMinimumCoverageOption = generalOptions.addBooleanOption("applyMinimumCoverage", "Minimum Coverage:", false);
        // Range is 1 up to Integer.MAX_VALUE with default 5; when the checkbox is off,
        // getMinimumCoverage reports 0 rather than this value.
        minimumCoverageOption = generalOptions.addIntegerOption("minimumCoverage", "", 5, 1, Integer.MAX_VALUE);
        minimumCoverageOption.setDescription("<html>The minimum number of reads (that meet the minimum quality criteria) that must cover a base to " +
                "consider calling a variation/SNP.<br>i.e. This is the minimum coverage of the region <b>before</b> looking for variants.</html>");
        // The checkbox reuses the spinner's tooltip so hovering over either shows the same
        // explanation.
        applyMinimumCoverageOption.setDescription(minimumCoverageOption.getDescription());
        applyMinimumCoverageOption.addDependent(minimumCoverageOption, true, true);
        minimumCoverageOption.setDisabledValue(1);

        applyMinimumFrequencyOption = generalOptions.addBooleanOption("applyMinimumFrequency", "Minimum Variant Frequency:", true);
        // A fraction between 0 and 1 (default 0.25, step 0.05); 0.25 means a base must appear in
        // at least a quarter of the reads to be called.
        minimumFrequencyOption = generalOptions.addDoubleOption("minimumFrequency", "", 0.25, 0, 1);
        minimumFrequencyOption.setIncrement(0.05);
        minimumFrequencyOption.setDescription("The minimum fraction of reads that must contain a base for it to be called as a variation");
        minimumFrequencyOption.setDisabledValue(0.0);
        applyMinimumFrequencyOption.setDescription(minimumFrequencyOption.getDescription());
        applyMinimumFrequencyOption.addDependent(minimumFrequencyOption, true, true);

        // Exponent may range from 1 to 999 with default 6, so the default filter is a p-value of
        // 10^-6; the suffix text makes the row read "(0.0001% to see variant by chance)". There is
        // no threshold spinner, and the help button uses the single-line form of the p-value text.
        maximumPValueGroup = new PValueOptionGroup(generalOptions, "maximumPValue", "Maximum Variant P-value", 1, 6,
                "to see variant by chance", false, null, null, getPValueDescription(true, false), isContig);
        // Exponent from 0 with default 5, so the default minimum strand-bias p-value is 10^-5;
        // this group adds a threshold spinner, shown after "when exceeding" with "% bias" units.
        minimumStrandBiasGroup = new PValueOptionGroup(generalOptions, "standBiasMinimumValue", "Minimum Strand-Bias P-value", 0, 5, null, true, "when exceeding", "% bias",
                getStrandBiasDescription(false), isContig);
        // Replaces the tooltips with the line-broken form of the strand-bias text, while the help
        // button keeps the space-separated form passed above.
        minimumStrandBiasGroup.setDescriptions("<html>" + getStrandBiasDescription(true) + "</html>");

        // HTML suffixes appended to tooltips, each stating the condition under which the option is
        // enabled.
        String refSequenceNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence.";
        String cdsNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence which has CDS annotations.";
        String refOnlyNote = "<br><br>This option is only available on contigs/alignments that have a reference sequence";

        findWhereOption = generalOptions.addComboBoxOption("findWhere", "Find Variants", Arrays.asList(
                everywhereValue,
                onlyInsideCdsValue,
                synonymousOnlyValue,
                nonSynonymousOnlyValue
        ), everywhereValue);
        findWhereOption.setDescription("<html>Specifies where to find variants based on CDS annotations in the reference sequence" + cdsNote + "<html>");
        // Only the choices that need CDS annotations are disabled; "everywhere" stays selectable
        // in every case.
        onlyInsideCdsValue.setEnabled(hasReferenceWithCds);
        synonymousOnlyValue.setEnabled(hasReferenceWithCds);
        nonSynonymousOnlyValue.setEnabled(hasReferenceWithCds);

        // Turn off preferences for find where in CDS if there is no reference sequence with CDS annotations
        if (!hasReferenceWithCds) {
            findWhereOption.setRestorePreferenceApplies(false);
            findWhereOption.setValue(everywhereValue);
        }
        // Paired with the forced selection above, so the option falls back to searching
        // everywhere.
        findWhereOption.setDisabledValue(everywhereValue);

        // Shows the selection in the checkbox label: one interval shows that interval's text,
        // several show a count such as " (3 intervals)", and a null or empty selection adds
        // nothing.
        String intervalSuffix = "";
        if (selectionRange != null) {
            List<Interval> intervals = selectionRange.getResidueIntervals();
            if (!intervals.isEmpty()) {
                if (intervals.size() > 1) {
                    intervalSuffix = " (" + intervals.size() + " intervals)";
                } else {
                    Interval interval = intervals.get(0);
                    intervalSuffix = " (" + new SequenceAnnotationInterval(interval).toString() + ")";
                }
            }
        }
        findInSelectedRegionOnlyOption = generalOptions.addBooleanOption("findInSelectedRegionOnly", "In selected region only" + intervalSuffix, false);
        findInSelectedRegionOnlyOption.setDescription("Excludes variants found outside of the selected region. Only the horizontal aspect of the selection is taken into account.");
        // With no selection the option is disabled, forced to false and excluded from preference
        // restore, so a saved true value cannot reappear. A non-null selection with no intervals
        // still leaves the option enabled.
        if (selectionRange == null) {
            findInSelectedRegionOnlyOption.setRestorePreferenceApplies(false);
            findInSelectedRegionOnlyOption.setValue(false);
            findInSelectedRegionOnlyOption.setEnabled(false);
        }

        // An informational label, added only when the reference lacks translation annotations,
        // explaining why some choices are greyed out.
        if (!hasTranslationAnnotationsOnReferenceSequence) {
            generalOptions.addLabelWithIcon("<html><font color='gray'>This " + (isContig ? "contig" : "alignment") +
                    " does not have a reference sequence with<br>CDS annotations so some options are unavailable.</font></html>",
                    IconUtilities.getIcons("info16.png"));
        }

        // Added to the top-level options rather than a child group, and hidden from the panel.
        ignoreTrimsOption = addBooleanOption("ignoreTrims", "Ignore trimmed regions", true);
        ignoreTrimsOption.setVisible(false);

        Options analyzeTranslationsOptions = addChildOptions("analyzeTranslations", "Analyze Effects on Translations", "");

        // Defaults to true; updateTranslationOptionEnabled, called later in the constructor,
        // decides whether the user can change it.
        analyzeTranslationEffectsOption = analyzeTranslationsOptions.addBooleanOption("analyzeTranslationEffects", "Analyze effect of variants on translations", true);
        analyzeTranslationEffectsOption.setDescription("<html>For regions annotated with CDS annotations the effects the variations on" +
                " the translation are analyzed too to identify for example silent vs non-silent mutations. This option is slow on" +
                " very large contigs. " +
                cdsNote + "</html>");
        analyzeTranslationEffectsOption.setDisabledValue(false);
        analyzeTranslationEffectsOption.setSpanningComponent(true);

        // Genetic code choice, enabled only for nucleotide data with a reference, and tied to the
        // analysis checkbox below.
        geneticCodeOption = GeneticCodeOption.addComboBoxOptionTo(analyzeTranslationsOptions, "defaultGeneticCode", "Default Genetic Code:");
        geneticCodeOption.setDescription("<html>The default genetic code to use when analyzing the effects of translations for CDS annotations that don't already specify their genetic code. " +
                cdsNote + "</html>");
        geneticCodeOption.setEnabled(hasReferenceSequence && nucleotide);

        // The note is added only when the reference has overlapping CDS annotations, and it is
        // tied to the analysis checkbox.
        if(hasOverlappingTranslationAnnotationsOnReferenceSequence) {
            Option notesAboutOverlappingCdsLabel = analyzeTranslationsOptions.addLabel("<html>Note: Variations found within overlapping CDS annotations<br> will create separate annotations for each CDS</html>");
            notesAboutOverlappingCdsLabel.setSpanningComponent(true);
            analyzeTranslationEffectsOption.addDependent(notesAboutOverlappingCdsLabel, true);
        }

        // When transl_except qualifiers are present, a warning label and a help button are laid
        // out on one row; both are tied to the analysis checkbox.
        if(hasTranslationExceptionQualifiers) {
            analyzeTranslationsOptions.beginAlignHorizontally();
            Option transExceptLabel = (Option) analyzeTranslationsOptions.addLabelWithIcon("<html>Warning: transl_except properties are ignored." +
                " Use a custom genetic code instead</html>", StandardIcons.warning.getIcons());
            transExceptLabel.setSpanningComponent(true);
            Option transExceptInfoButton = analyzeTranslationsOptions.addHelpButtonOption(StringUtilities.capitalize("transl_except") + " Properties",
                    "<html>This sequence contains NCBI transl_except properties which aren't respected during translation effect analysis." +
                    " This is because these properties contain insufficient information to describe how a translation would vary as nucleotides vary." +
                    "<br><br>In most cases, transl_except properties are used when a custom genetic code would suffice.<br><br>You can define a " +
                    "custom genetic code by clicking on the cog icon next to the genetic code in the translation options in the " +
                    "sequence or alignment viewer.</html>");
            analyzeTranslationEffectsOption.addDependent(transExceptLabel, true);
            analyzeTranslationEffectsOption.addDependent(transExceptInfoButton, true);
            analyzeTranslationsOptions.endAlignHorizontally();
        }
        // Registered after the optional labels so the genetic code choice follows the analysis
        // checkbox.
        analyzeTranslationEffectsOption.addDependent(geneticCodeOption, true, false);


        // Each advanced row is wrapped in beginAlignHorizontally/endAlignHorizontally and ends
        // with a spacer label that takes up the remaining width.
        advancedOptions = addChildOptions("advanced", "Advanced", "");
        advancedOptions.beginAlignHorizontally(null, false);

        snpsOnlyOption = advancedOptions.addBooleanOption("snpsOnly", "Only Find SNVs", false);
        snpsOnlyOption.setDescription("<html>Only finds variations that are a single base long and are not insertions or deletions. " +
                refSequenceNote + "</html>");
        snpsOnlyOption.setAdvanced(true);
        // Enabled only for nucleotide data with a reference; isSnpsOnly also returns false for
        // non-nucleotide data whatever this holds.
        snpsOnlyOption.setEnabled(hasReferenceSequence && nucleotide);
        snpsOnlyOption.setDisabledValue(false);

        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);

        // Defaults to true and is enabled only when a reference is present.
        mergeAdjacentVariationsOption = advancedOptions.addBooleanOption("mergeAdjacentVariations", "Merge adjacent variations", true);
        mergeAdjacentVariationsOption.setDescription("<html>Directly adjacent variations (that have only a single variation and are not from separate coding regions) are merged into a single annotation as" +
                "<br>long as the variation is on the same subset of reads (with a small tolerance for read errors). This option must be on to find tandem repeat variations." +
                "<br><br>Even if this option is off, when analyzing the effects of translations, variants within a codon may be merged in order to call correct amino acid effects." +
                "<br><br>Merging of adjacent variants is not supported when a single variant is within multiple overlapping CDS annotations, except for the purposes of merging for<br>correct amino acid effects." +
                refOnlyNote + "</html>");
        mergeAdjacentVariationsOption.setAdvanced(true);
        mergeAdjacentVariationsOption.setEnabled(hasReferenceSequence);
        mergeAdjacentVariationsOption.setDisabledValue(false);

        // Toggling translation analysis re-evaluates whether the synonymous and non-synonymous
        // find-where choices can be picked.
        analyzeTranslationEffectsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateTranslationValueEnablement();
            }
        });

        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();


        advancedOptions.beginAlignHorizontally(null, false);
        // Both update methods read this option, so it must exist before they are first called and
        // before its listener is added.
        ignoreReferenceSequenceOption = advancedOptions.addBooleanOption("ignoreReferenceSequence", "Ignore reference sequence (only find variations within the sample)", false);
        ignoreReferenceSequenceOption.setAdvanced(true);
        ignoreReferenceSequenceOption.setDescription("<html>Ignores the reference sequence when determining variations so that only variations within the sample are identified." +
                    "<br>This is equivalent to what you would get if you deleted the reference sequence from the contig prior to finding variations/SNPs.</html>");
        ignoreReferenceSequenceOption.setEnabled(hasReferenceSequence);
        ignoreReferenceSequenceOption.setDisabledValue(false);

        // Ignoring the reference disables translation analysis and the synonymous choices, so both
        // enablement methods run on every change.
        ignoreReferenceSequenceOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateTranslationOptionEnabled();
                updateTranslationValueEnablement();
            }
        });
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Checkbox and percent spinner sit on one row with a trailing unit label; the spinner
        // accepts 0 to 1000 percent (default 30) and follows the checkbox.
        excludeDistantPairedReadsOption = advancedOptions.addBooleanOption("excludeDistantPairedReads", "Exclude paired reads over", false);
        excludeDistantPairedReadsOption.setDescription("<html>Paired reads that are more than this percentage above or below their expected distance will" +
                " be excluded from variant finding calculations." +
                "<br>If this option is on, then no matter what percentage is selected, paired reads incorrectly orientated will be excluded." +
                "<br>This setting is useful for filtering out incorrect variants around expanded or collapsed repeat regions.</html>");
        excludeDistantPairedReadsOption.setAdvanced(true);
        excludeDistantPairedReadsPercentOption = advancedOptions.addIntegerOption("excludeDistantPairedReadsPercent", "", 30, 0, 1000);
        advancedOptions.addLabel("% from their expected distance").setAdvanced(true);
        excludeDistantPairedReadsPercentOption.setAdvanced(true);
        excludeDistantPairedReadsPercentOption.setDescription(excludeDistantPairedReadsOption.getDescription());
        excludeDistantPairedReadsPercentOption.setPreferredWidth(60);
        excludeDistantPairedReadsOption.addDependent(excludeDistantPairedReadsPercentOption, true);
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        // Sets the initial enablement now that every option the two methods read exists; until now
        // only the values set at creation applied.
        updateTranslationOptionEnabled();
        updateTranslationValueEnablement();

        advancedOptions.beginAlignHorizontally(null, false);
        // Defaults to true: several variants at one position produce separate annotations.
        separateAnnotationsForEachVariationOption = advancedOptions.addBooleanOption("separateAnnotationsForEachVariation", "Use separate annotations for each variant at a position", true);
        separateAnnotationsForEachVariationOption.setAdvanced(true);
        separateAnnotationsForEachVariationOption.setDescription("<html>If for a given position contains multiple variations (e.g. a heterozygote) then create " +
                "a separate annotation for each variation rather than" +
                "<br>merging them in a single annotation. Variations spread across multiple columns or in regions where translation effects" +
                " are analyzed are not merged.</html>");
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Defaults to true for alignments and false for contigs.
        recordSequenceNamesOption = advancedOptions.addBooleanOption("recordSequenceNames",
                "Record names of all contributing sequences for each variant", !isContig);
        recordSequenceNamesOption.setAdvanced(true);
        recordSequenceNamesOption.setDescription("Records the name of all sequences contributing to the variant on each variant annotation");
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Usable only when the caller says the data supports it; the convenience constructor
        // always passes true.
        ignoreReadsMappedToMultipleLocationsOption = advancedOptions.addBooleanOption("ignoreReadsMappedToMultipleLocations", "Ignore reads mapped to multiple locations", false);
        ignoreReadsMappedToMultipleLocationsOption.setAdvanced(true);
        ignoreReadsMappedToMultipleLocationsOption.setDescription("Reads that have been mapped to multiple locations will be treated as if they are not there");
        ignoreReadsMappedToMultipleLocationsOption.setEnabled(enableIgnoreReadsMappedToMultipleLocations);
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // A checkbox and a comma-separated type list on one row; getIgnoreAnnotationTypes parses
        // the list only while the checkbox is ticked. Default list is "Coverage - High".
        isIgnoreAnnotationTypesOption = advancedOptions.addBooleanOption("isIgnoreAnnotationTypes", "Don't find variations in annotation types:", false);
        isIgnoreAnnotationTypesOption.setDisabledValue(false);
        ignoreAnnotationTypesOption = advancedOptions.addStringOption("ignoreAnnotationTypes", "", "Coverage - High");
        ignoreAnnotationTypesOption.setDescription("<html>A comma separated list of annotation types on the reference or consensus sequence in which variations should not be found.</html>");
        isIgnoreAnnotationTypesOption.setDescription(ignoreAnnotationTypesOption.getDescription());
        isIgnoreAnnotationTypesOption.setAdvanced(true);
        ignoreAnnotationTypesOption.setAdvanced(true);
        isIgnoreAnnotationTypesOption.addDependent(ignoreAnnotationTypesOption, true, false);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Same pattern as the ignore row, with default type "motif"; getOnlyInAnnotationTypes
        // returns an empty list while unticked.
        isOnlyInAnnotationTypesOption = advancedOptions.addBooleanOption("isOnlyInAnnotationTypes", "Only find variations in annotation types:", false);
        isOnlyInAnnotationTypesOption.setDisabledValue(false);
        onlyInAnnotationTypesOption = advancedOptions.addStringOption("onlyInAnnotationTypes", "", "motif");
        onlyInAnnotationTypesOption.setDescription("<html>A comma separated list of annotation types on the reference or consensus sequence in which variations must" +
                "<br>be found. Variations not in one of these annotation types will be ignored." +
                "<br><br>This could be used for example with methylation analysis of bisulfite sequencing data where" +
                "<br>you first annotate CG motifs on your reference sequence using the motif finder.");
        isOnlyInAnnotationTypesOption.setDescription(onlyInAnnotationTypesOption.getDescription());
        isOnlyInAnnotationTypesOption.setAdvanced(true);
        onlyInAnnotationTypesOption.setAdvanced(true);
        isOnlyInAnnotationTypesOption.addDependent(onlyInAnnotationTypesOption, true, false);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // The leading spaces indent this row under the only-in-types row; the range is 0 to
        // 9999999 bases (default 0), and the row is tied to that row's checkbox.
        onlyFindInRangeOption = advancedOptions.addIntegerOption("onlyFindInRange",
                "       Also find variations within", 0, 0, 9999999);
        onlyFindInRangeOption.setUnits(" bases of those types");
        onlyFindInRangeOption.setPreferredWidth(60);
        onlyFindInRangeOption.setAdvanced(true);
        isOnlyInAnnotationTypesOption.addDependent(onlyFindInRangeOption, true);
        // A non-empty label is used here as the filler so the row keeps its height; it is marked
        // advanced like the row's other members.
        Option spacer = advancedOptions.addLabel(" ");
        spacer.setFillHorizontalSpace(true);
        spacer.setAdvanced(true);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Default list of CDS qualifiers; getQualifiersToCopy always parses it, since it passes
        // true as the enabled flag.
        qualifiersToCopyOption = advancedOptions.addStringOption("qualifiersToCopy",
                "CDS Properties to Copy:", "gene, product, protein_id, locus_tag, note");
        qualifiersToCopyOption.setAdvanced(true);
        qualifiersToCopyOption.setDescription("<html>Specifies a comma separated list of qualifiers to copy from CDS annotations to the " +
                "variation annotations." +
                cdsNote + "</html>");
        // Depends only on translation annotations on the reference, unlike the find-where choices,
        // which also require a reference sequence.
        qualifiersToCopyOption.setEnabled(hasTranslationAnnotationsOnReferenceSequence);
        advancedOptions.endAlignHorizontally();

        // Must run after both p-value groups exist, because it refreshes their labels and adds a
        // listener to the maximum group.
        addPValueOptions(needGlobalDefaultQuality);
        // Added last so these two advanced checkboxes also follow the ignore-reference checkbox,
        // with false as the second argument.
        ignoreReferenceSequenceOption.addDependent(snpsOnlyOption, false);
        ignoreReferenceSequenceOption.addDependent(mergeAdjacentVariationsOption, false);
    }

    /**
     * The spinner and checkbox sizes are adjusted before the superclass builds the panel from the
     * option components.
     */
    @Override
    protected JPanel createPanel() {
        // Make the check boxes visually align and make the spinners small enough
        maximumPValueGroup.fixSpinnerSize();
        minimumStrandBiasGroup.fixSpinnerSize();

        return super.createPanel();
    }

    /**
     * Concatenates suffixes in a fixed order: reference, CDS, then contig. All three false gives
     * an empty string, and all true gives "_withRefSeq_withCdsAnnotations_contig".
     */
    private static String buildSuffix(boolean hasReferenceSequence, boolean hasCdsAnnotations, boolean isContig) {
        String suffix = "";
        if (hasReferenceSequence) {
            suffix += "_withRefSeq";
        }
        if (hasCdsAnnotations) {
            suffix += "_withCdsAnnotations";
        }
        if (isContig) {
            suffix += "_contig";
        }
        return suffix;
    }

    /**
     * With includeNewLines true, long sentences break with "<br>" (tooltip form); otherwise they
     * join with spaces (help-button form). The worked example in the text sums four binomial
     * terms: (1 + 9 + 9 + 1) × 0.5^9 = 20/512 ≈ 0.039.
     */
    private String getStrandBiasDescription(boolean includeNewLines) {
        String LINE_BREAK = includeNewLines ? "<br>" : " ";
        String description = "<b>Strand-Bias indicates the percentage of variant reads on one strand. This value will be in the range 50% to 100%.</b><br><br>" +
                "Click the <b>up arrow</b> next to the exponent to <b>increase</b> the number of variants found.<br><br>" +
                "* Some errors from sequencing machines are more likely to happen depending on nearby upstream bases. Therefore these errors" +
                LINE_BREAK + "will occur less frequently if reading bases in the opposite direction. These errors can be identified and filtered out using" +
                LINE_BREAK + "the strand-bias of the possible variant.<br><br>" +
                "* A <i>'Strand-Bias'</i> property is added to each variant.<br><br>" +
                "* A <i>'" + MutationFinderAnnotationGenerator.getStrandBiasPValuePropertyName(50) + "'</i> property is added to each variant to indicate the probability of seeing a value at least this" +
                LINE_BREAK + "extreme assuming that there is no strand bias.<br><br>" +
                "* An additional <i>'strand-bias p-value'</i> property is added to each variant to indicate the probability of seeing a value at least" +
                LINE_BREAK + "this extreme given that the strand bias does not exceed the threshold. For example, if the threshold is set at 65% then all" +
                LINE_BREAK + "variants with a strand-bias less than 65% will be given a p-value of 1. Variants with a higher strand-bias will have p-values" +
                LINE_BREAK + "closer to 0.<br><br>" +
                "* The above three qualifiers are always added to discovered variants. The checkbox can exclude results based on the third" +
                LINE_BREAK + "qualifier (default 65%).<br><br>" +
                "* If there are any forward/reverse or reverse/forward style paired reads, then variants with strand bias which are less than" +
                LINE_BREAK + "1.5 times the insert size from either end of the contig will not be filtered out.<br><br>" +
                "* <i>" + MutationFinderAnnotationGenerator.getStrandBiasPValuePropertyName(50) + "</i>&nbsp; Example: Assume you have a column covered by 9 reads containing an A, 8 of which are on the forward strand. <br>" +
                "We calculate the probability of seeing bias at least this extreme, assuming there is no strand-bias, which is the probability of seeing either 0, 1, 8, or 9 reads on the forward strand. <br>" +
                "Using the " + BINOMIAL_DISTRIBUTION_LINK + ", this is " +
                binomialCoefficientHtml(9, 0) + timesPowerHtml(0.5, 9) + " + " +
                binomialCoefficientHtml(9, 1) + timesPowerHtml(0.5, 9) + " + " +
                binomialCoefficientHtml(9, 8) + timesPowerHtml(0.5, 9) + " + " +
                binomialCoefficientHtml(9, 9) + timesPowerHtml(0.5, 9) + " = 0.039 " +
                BINOMIAL_COEFFICIENT_NOTE;
        return description;
    }

    /**
     * Translation analysis is usable only for nucleotide data whose reference has CDS annotations,
     * and only while the reference is not being ignored.
     */
    private void updateTranslationOptionEnabled() {
        this.analyzeTranslationEffectsOption.setEnabled(hasReferenceSequence && nucleotide && hasReferenceWithCds && !(Boolean)ignoreReferenceSequenceOption.getValue());
    }

    public boolean isIgnoreReferenceSequence() {
        return (Boolean)ignoreReferenceSequenceOption.getValue();
    }

    /**
     * Returns the spinner value without consulting the apply-reduction checkbox.
     */
    public int getHomoPolymerQualityReductionPercentage() {
        return (Integer)homoPolymerQualityReductionPercentageOption.getValue();
    }

    /**
     * Builds one horizontal row: filler, checkbox whose label ends in "10", a raised exponent
     * label, a narrow spinner, a description label, an optional threshold spinner, an optional
     * help button and filler. The spinner holds the exponent n, and the threshold is 10^-n.
     */
    private static class PValueOptionGroup {
        BooleanOption applyOption;
        JLabel valueLabel;
        IntegerOption valueOption;
        JLabel descriptionLabel;
        private final String percentSuffix;
        private final String fallbackText;
        private IntegerOption thresholdOption;
        private Option descriptionComponentOption;

        private PValueOptionGroup(Options generalOptions, String pValuePrefix, String forwardCheckBoxLabel, int minimumValue, int defaultValue,
                                  String percentSuffix, boolean hasThreshold, String fallbackText, String thresholdUnits, String helpText, boolean defaultState) {
            this.percentSuffix = percentSuffix;
            this.fallbackText = fallbackText;
            String valueStartName = pValuePrefix;
            generalOptions.beginAlignHorizontally(null, false);
            // Fillers at both ends centre the row's contents.
            generalOptions.addLabel("").setFillHorizontalSpace(true);

            // The label ends with "10" so the exponent label that follows reads as a power, for
            // example "10" then "- 6".
            applyOption = generalOptions.addBooleanOption(pValuePrefix + "Apply", forwardCheckBoxLabel + ": 10", defaultState);

            // This label, not the spinner text, shows the exponent; updateLabels rewrites it on
            // every change.
            valueLabel = new JLabel("- " + defaultValue);

            valueLabel.setPreferredSize(null);
            generalOptions.addCustomComponent(new CustomComponentGenerator() {
                public JComponent getCustomComponent() {
                    // The framework enables and disables this custom panel; overriding setEnabled
                    // passes the state to the exponent label instead of the panel.
                    JPanel panel = new JPanel(new BorderLayout()) {
                        @Override
                        public void setEnabled(boolean enabled) {
                            valueLabel.setEnabled(enabled);
                        }
                    };
                    panel.setEnabled(true);

                    // The strut under the label pushes it upward so it sits like a superscript
                    // beside "10".
                    panel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
                    panel.add(valueLabel, BorderLayout.CENTER);
                    return panel;
                }
            });

            // Upper bound 999; the lower bound differs between the two groups (1 for maximum
            // p-value, 0 for strand bias).
            valueOption = generalOptions.addIntegerOption(valueStartName, "", defaultValue, minimumValue, 999);

            // Filled by updateLabels with either the percent text or the fallback text.
            descriptionLabel = new JLabel("");
            descriptionComponentOption = generalOptions.addCustomComponent(new CustomComponentGenerator() {
                public JComponent getCustomComponent() {
                    return descriptionLabel;
                }
            });

            // Only groups with a threshold get this spinner (range 50 to 99, default 65);
            // getMinimumStrandBiasThreshold relies on the strand-bias group being built with one.
            if (hasThreshold) {
                thresholdOption = generalOptions.addIntegerOption("threshold", "", 65, 50, 99);
                thresholdOption.setUnits(thresholdUnits);
                thresholdOption.setPreferredWidth(50);
            }

            // One listener serves both the spinner and the checkbox, so any change refreshes the
            // exponent and description labels.
            SimpleListener simpleListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    updateLabels();
                }
            };
            valueOption.addChangeListener(simpleListener);
            applyOption.addChangeListener(simpleListener);
            applyOption.addDependent(valueOption, true);
            applyOption.setDisabledValue(false);

            if (helpText != null) {
                generalOptions.addHelpButton("Variation/SNP Options", helpText);
            }

            generalOptions.addLabel("").setFillHorizontalSpace(true);
            generalOptions.endAlignHorizontally();

            // Initial label text and enablement, before any change event.
            updateLabels();
        }

        /**
         * Strips the checkbox border so "10" sits next to the exponent label, and shrinks the
         * spinner to the width of its arrow button plus 6 pixels (15 if no button is found),
         * leaving only the arrows visible.
         */
        public void fixSpinnerSize() {
            JCheckBox checkBox = (JCheckBox) applyOption.getComponent();
            checkBox.setBorder(new EmptyBorder(0,0,0,0));

            JSpinner spinner = (JSpinner) valueOption.getComponent();
            int width = 15;
            for (Component component : spinner.getComponents()) {
                if (component instanceof AbstractButton) {
                    width = component.getPreferredSize().width + 6;
                    break;
                }
            }
            spinner.setPreferredSize(new Dimension(width, spinner.getPreferredSize().height));
            spinner.setSize(new Dimension(width, spinner.getPreferredSize().height));
            spinner.setMaximumSize(new Dimension(width, spinner.getPreferredSize().height));
        }

        private void updateLabels() {
            // An exponent of 0 shows "0" with two padding spaces instead of "- 0", since 10^0 is 1
            // and has no minus sign.
            valueLabel.setText(((Integer) valueOption.getValue()) == 0 ? "0  " : "- " + valueOption.getValue());
            BigDecimal percent = new BigDecimal(100);
            int digits = (Integer) valueOption.getValue();
            String prefix = "";
            // Percent is 100 divided by ten once per exponent step, capped at nine steps with a
            // "<" prefix. Exponent 6 gives "0.0001"; exponent 12 gives "<0.0000001". Division by
            // ten always terminates, so no rounding mode is needed.
            if (digits > 9) {
                digits = 9;
                prefix = "<";
            }
            for (int i = 0; i < digits; i++) {
                percent = percent.divide(BigDecimal.TEN);
            }
            // Groups with a percent suffix show the computed percent, groups with fallback text
            // show that text, and a group with neither shows an empty label.
            descriptionLabel.setText(percentSuffix != null ? "(" + prefix + percent.toPlainString() + "% " + percentSuffix + ")" :
                    (fallbackText != null ? fallbackText : ""));
            valueLabel.setEnabled(applyOption.isEnabled());
            // The description greys out when the row is disabled or the checkbox is unticked,
            // while the exponent label follows only the enabled state.
            boolean enabled = applyOption.isEnabled() && (Boolean) applyOption.getValue();
            descriptionLabel.setEnabled(enabled);
            descriptionComponentOption.setEnabled(enabled);
        }

        /**
         * Gives one text to the checkbox, the spinner and both labels, so every part of the row
         * shows the same tooltip.
         */
        public void setDescriptions(String descriptions) {
            applyOption.setDescription(descriptions);
            valueOption.setDescription(descriptions);
            valueLabel.setToolTipText(descriptions);
            descriptionLabel.setToolTipText(descriptions);
        }
    }

    /**
     * The maximum p-value row gets the version with the filter heading and line breaks; the
     * calculate checkbox gets the version without the heading and with spaces. It needs
     * calculatePValuesOption to exist already.
     */
    private void updateVariantDescriptions() {
        String variantDescription = getPValueDescription(true, true);
        maximumPValueGroup.setDescriptions(variantDescription);
        String calculatePValuesDescription = getPValueDescription(false, true);
        calculatePValuesOption.setDescription(calculatePValuesDescription);
    }

    /**
     * Renders nCk in HTML; for example (9, 8) gives a superscript 9, C and a subscript 8.
     */
    private static String binomialCoefficientHtml(int length, int depth) {
        return "<sup>" + length + "</sup>C<sub>" + depth + "</sub>";
    }

    /**
     * Renders "× base^power"; for example (0.5, 9) gives "&times; 0.5" with a superscript 9.
     */
    private static String timesPowerHtml(double base, int power) {
        return "&times; " + base + "<sup>" + power + "</sup>";
    }

    /**
     * p1 adds the heading about filtering; includeNewLines picks "<br>" and indented continuations
     * for tooltips, or spaces for help text. postLineBreak does the opposite, adding a break
     * before the formula only in the space-separated form.
     */
    private String getPValueDescription(boolean p1, boolean includeNewLines) {
        String leadingSpace  = includeNewLines ? "&nbsp;&nbsp; " : "";
        String LINE_BREAK = includeNewLines ? "<br>" : " ";
        String postLineBreak = includeNewLines ? "" : "<br>";
        String initialSection = p1 ? "<b>Filters out variants with a p-value greater than this.</b><br><br>" +
                "Click the <b>down arrow</b> next to the exponent to <b>increase</b> the number of variants found.<br><br>" : "";
        // The worked example in the text evaluates 3 × 0.01² × 0.99 + 1 × 0.01³ = 0.000297 +
        // 0.000001 = 0.000298, which it rounds to 0.0003.
        String description = "<html>" + initialSection +
                "The p-value represents the probability of a sequencing error resulting in observing bases with at least the given sum of qualities. The" +
                LINE_BREAK + "lower the p-value, the more likely the variation at the given position represents an allele.<br><br>" +
                "When calculating p-values:<br><br>" +
                "* The contig is assumed to have been fine tuned around indels<br><br>" +
                "* Ambiguity characters are ignored (other characters in the column are still used)<br><br>" +
                "* Homopolymer region qualities are reduced to be symmetrical across the homopolymer. For example if a series of 6 Gs have quality" +
                LINE_BREAK + leadingSpace +  "values 37, 31, 23, 15, 7, 2 then these are treated as though they are 2, 7, 15, 15, 7, 2." +
                LINE_BREAK + leadingSpace + "This is done because variations may be called at either end of the homopolymer and because reads may be from different strands.<br><br>" +
                "* Gaps are assumed to have a quality equal to the minimum quality on either side of them (after adjusting for homopolymers).<br><br>"+
                "* When finding variations relative to a reference sequence, the p-value calculated is for the variant, not the change. In other words" +
                LINE_BREAK + leadingSpace + "the p-values calculated are independent of the reference sequence data.<br><br>" +
                "* " + getApproximateMethodDescription(includeNewLines, LINE_BREAK) +
                "<br><br>" +
                "* Example: Assume you have a column where the reference sequence is an A and there are 3 reads covering that position." +
                LINE_BREAK + leadingSpace + "1 read contains an A in the column and the other 2 reads contain a G. All 3 reads have quality 20 ( = 99% confidence) at this position." +
                LINE_BREAK + leadingSpace + "We want to calculate the p-value for calling a G SNV in this column.<br><br>" + leadingSpace +
                "Since the quality values are all equal, the p-value is the probability of seeing at least 2 G's if there isn't really a variant here." +
                LINE_BREAK + leadingSpace + "In other words, the probability of seeing 2 G's by chance due to a sequencing error plus the probability of seeing 3 G's by chance due" +
                LINE_BREAK + leadingSpace + "to a sequencing error, which is calculated using the " + BINOMIAL_DISTRIBUTION_LINK + ":" + postLineBreak +
                binomialCoefficientHtml(3, 2) + " &times; 0.01<sup>2</sup> &times; 0.99 + " +
                binomialCoefficientHtml(3, 3) + " &times; 0.01<sup>3</sup>  = 0.0003 " +
                BINOMIAL_COEFFICIENT_NOTE +
                "<html>";
        return description;
    }

    /**
     * Shared by the p-value help text and the method combo tooltip; when line breaks are used, the
     * second line is indented with two non-breaking spaces.
     */
    private String getApproximateMethodDescription(boolean includeNewLines, String LINE_BREAK) {
        return "The approximate p-value method calculates the p-value by first averaging the qualities of each base equal to the proposed variant and" +
                LINE_BREAK + (includeNewLines ? "&nbsp;&nbsp; " : "") + "averaging the qualities of each base not equal to the proposed variant.";
    }

    /**
     * The calculate checkbox goes on the top level, and its settings go in a child group that
     * follows the checkbox. The end of the method wires the maximum p-value row to this checkbox
     * and refreshes the labels.
     */
    private void addPValueOptions(boolean needGlobalDefaultQuality) {
        calculatePValuesOption = addBooleanOption("calculatePValues", "Calculate Variant P-values", false);
        Options pValueOptions = addChildOptions("pValue", "Calculate p-V", "");
        pValueOptions.beginAlignHorizontally(null, false);
        // Quality from 1 to 9999 (default 20), used for sequences without quality; it is editable
        // only when the caller says such a global default is needed.
        defaultQualityOption = pValueOptions.addIntegerOption("defaultQuality", "Assumed quality of bases without quality:", 20, 1, 9999);
        percentCorrectLabel = pValueOptions.addLabel("%");
        // The percent label is a computed display, so restoring defaults or preferences must not
        // overwrite it.
        percentCorrectLabel.setRestoreDefaultApplies(false);
        percentCorrectLabel.setRestorePreferenceApplies(false);
        defaultQualityOption.setDescription("For sequences that don't have quality, they are assumed to have this quality value");
        defaultQualityOption.setEnabled(needGlobalDefaultQuality);
        percentCorrectLabel.setEnabled(needGlobalDefaultQuality);
        // Runs once now so the label matches the default quality before any change event.
        updatePercentCorrectLabel();
        defaultQualityOption.setPreferredWidth(50);
        SimpleListener simpleListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updatePercentCorrectLabel();
            }
        };
        defaultQualityOption.addChangeListener(simpleListener);
        percentCorrectLabel.addChangeListener(simpleListener);

        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();

        pValueOptions.beginAlignHorizontally(null, false);
        // Defaults to the approximate method; the two isPValueMethodNot tests read this combo.
        pValueMethodOption = pValueOptions.addComboBoxOption("pValueMethod", "P-value calculation method:",
                Arrays.asList(pValueMethodApproximateValue, pValueMethodExactValue, pValueMethodBothValue),
                pValueMethodApproximateValue);

        pValueMethodOption.setDescription("<html>Correctly calculating the exact p-value is very slow. But generally an exact value isn't<br>" +
                "necessary anyway since the sequence qualities are only approximations in the first place.<br><br>" +
                getApproximateMethodDescription(false, "<br>") +
                "</html>");
        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();

        pValueOptions.beginAlignHorizontally(null, false);
        // A checkbox with a percent spinner (0 to 99, default 30) sharing the same tooltip, plus a
        // help button with the space-separated form of the text.
        applyHomoPolymerQualityReductionOption = pValueOptions.addBooleanOption("applyHomoPolymerQualityReductionPercentage",
                "Homopolymer quality reduction for 454 / Ion Torrent:", false);
        applyHomoPolymerQualityReductionOption.setDisabledValue(false);
        homoPolymerQualityReductionPercentageOption = pValueOptions.addIntegerOption("homoPolymerQualityReductionPercentage", "",
                30, 0, 99);
        homoPolymerQualityReductionPercentageOption.setDisabledValue(0);
        homoPolymerQualityReductionPercentageOption.setUnits("%");
        homoPolymerQualityReductionPercentageOption.setPreferredWidth(55);
        applyHomoPolymerQualityReductionOption.addDependent(homoPolymerQualityReductionPercentageOption, true);
        String homopolymerDescription = getHomopolymerDescription(true);
        homoPolymerQualityReductionPercentageOption.setDescription(homopolymerDescription);
        applyHomoPolymerQualityReductionOption.setDescription(homopolymerDescription);
        pValueOptions.addHelpButton("Variation/SNP Options", getHomopolymerDescription(false));
        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();

        calculatePValuesOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updatePValueEnablement();
            }
        });
        // Ties the whole p-value child group to the calculate checkbox.
        calculatePValuesOption.addChildOptionsDependent(pValueOptions, true, true);

        // The group labels and the descriptions are refreshed here because they could not be fully
        // set before the calculate checkbox existed.
        maximumPValueGroup.updateLabels();
        minimumStrandBiasGroup.updateLabels();
        updateVariantDescriptions();
        calculatePValuesOption.setDisabledValue(true);
        // Turning the maximum p-value filter on or off changes whether the calculate checkbox can
        // be toggled, so that listener is registered here.
        this.maximumPValueGroup.applyOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updatePValueEnablement();
            }
        });
        updatePValueEnablement();
    }

    /**
     * includeNewLines picks "<br>" breaks (tooltip) or spaces (help button). The example reduces
     * the end values of 20 by 30% four times: 20 × 0.7^4 ≈ 4.8. The 26s are reduced once: 26 × 0.7
     * ≈ 18.2.
     */
    private String getHomopolymerDescription(boolean includeNewLines) {
        String LINE_BREAK = includeNewLines ? "<br>" : " ";
        return "<html>We recommend turning this setting on for 454 or Ion Torrent data.<br><br>" +
                "454/Ion Torrent data are prone to calling the wrong length of homopolyer regions." +
                LINE_BREAK + "Sequencing machines often overestimate the quality to assign to these resulting in " +
                LINE_BREAK + "variants being called with much lower p-values than they should have.<br><br>" +
                "This setting reduces the quality of end bases by this percentage a number of times " +
                LINE_BREAK + "equal to the homopolymer length-1. Bases near the end of long homopolymers at least 5" +
                LINE_BREAK + "bases long have their quality reduced once.<br><br>" +
                "For example if there is a homopolymer GGGGG with quality values 30,30,28,26,20. " +
                LINE_BREAK + "Geneious first makes these symmetrical to give 20,26,28,26,20. If the quality reduction " +
                LINE_BREAK + "is set to 30%, then the quality of the end bases are reduced by 30% 4 times and the 2nd " +
                LINE_BREAK + "to end bases 1 time, to give 4,18,28,18,4.</html>";
    }

    /**
     * While the maximum p-value filter is ticked, the calculate checkbox is disabled; this is
     * paired with setDisabledValue(true) on that checkbox. Both group rows are refreshed so their
     * enablement follows.
     */
    private void updatePValueEnablement() {
        calculatePValuesOption.setEnabled(!(Boolean) maximumPValueGroup.applyOption.getValue());
        maximumPValueGroup.updateLabels();
        minimumStrandBiasGroup.updateLabels();
    }

    /**
     * True for "Exact" and "Both"; together with isPValueMethodNotExact, "Both" makes both tests
     * true.
     */
    public boolean isPValueMethodNotApproximate() {
        return !((OptionValue) pValueMethodOption.getValue()).equals(pValueMethodApproximateValue);
    }
    public boolean isPValueMethodNotExact() {
        return !((OptionValue) pValueMethodOption.getValue()).equals(pValueMethodExactValue);
    }

    public int getDefaultQuality() {
        return (Integer) defaultQualityOption.getValue();
    }

    /**
     * Converts the default quality to percent correct through its error probability, then shows
     * one decimal place more than needed to make the text differ from "100". For 99.0 the loop
     * yields "99" and then stops at "99.0". For 99.99 it passes "100" and "100.0", marks "99.99",
     * and stops at "99.990".
     */
    private void updatePercentCorrectLabel() {
        double percent = 100.0 - QualityUtilities.qualityToErrorProbability(getDefaultQuality()).doubleValue() * 100.0;
        String string = "";
        boolean okShown = false;
        // Show one more decimal place than needed for the value to differ from 100
        for (int i = 0; i < 10; i++) {
            string = String.format("%1." + i + "f", percent);
            // The check comes before the test, so the loop runs one extra iteration after the
            // first string that no longer starts with "100". If no string differs within ten
            // tries, the nine-decimal form is kept.
            if (okShown) {
                break;
            }
            if (!string.startsWith("100")) {
                okShown = true;
            }
        }
        percentCorrectLabel.setValue("(" + string + "% correct)");
    }

    public boolean isCalculatePValues() {
        return (Boolean) calculatePValuesOption.getValue();
    }

    /**
     * Returns the exponent even when the maximum p-value filter is unticked.
     */
    public int getMaximumPValueExponent() {
        return (Integer) maximumPValueGroup.valueOption.getValue();
    }

    /**
     * BigDecimal with unscaled value 1 and scale n equals 10^-n; an exponent of 6 gives 0.000001.
     * Returns null when the filter is unticked.
     */
    public BigDecimal getMaximumPValue() {
        if ((Boolean) maximumPValueGroup.applyOption.getValue()) {
            return new BigDecimal(BigInteger.ONE, (Integer) maximumPValueGroup.valueOption.getValue());
        }
        return null;
    }

    /**
     * Same scaling as the maximum p-value; exponent 0 gives 1 and the default 5 gives 0.00001.
     * Null when unticked.
     */
    public BigDecimal getMinimumStrandBiasPValue() {
        if ((Boolean) minimumStrandBiasGroup.applyOption.getValue()) {
            return new BigDecimal(BigInteger.ONE, (Integer) minimumStrandBiasGroup.valueOption.getValue());
        }
        return null;
    }

    /**
     * The qualifier list has no checkbox, so it is always parsed.
     */
    public List<String> getQualifiersToCopy() {
        return parseCommaList(true, (String) qualifiersToCopyOption.getValue());
    }

    /**
     * Filler that soaks up spare row width, marked advanced like the rows it ends.
     */
    private static void addSpacerLabel(Options options) {
        Option spacer = options.addLabel("");
        spacer.setFillHorizontalSpace(true);
        spacer.setAdvanced(true);
    }

    /**
     * The synonymous and non-synonymous choices are usable only while translation analysis is
     * ticked and the reference is not ignored; "everywhere" and "only inside CDS" are left as set.
     */
    private void updateTranslationValueEnablement() {
        this.synonymousOnlyValue.setEnabled((Boolean)this.analyzeTranslationEffectsOption.getValue() &&
                !(Boolean)ignoreReferenceSequenceOption.getValue());
        this.nonSynonymousOnlyValue.setEnabled((Boolean)this.analyzeTranslationEffectsOption.getValue() &&
                !(Boolean)ignoreReferenceSequenceOption.getValue());
    }

    /**
     * False for non-nucleotide data whatever the checkbox holds.
     */
    public boolean isSnpsOnly() {
        return nucleotide && (Boolean)snpsOnlyOption.getValue();
    }

    public void setSnpsOnly(boolean snpsOnly) {
        snpsOnlyOption.setValue(snpsOnly);
    }

    public boolean isMergeAdjacentVariations() {
        return (Boolean) mergeAdjacentVariationsOption.getValue();
    }

    public int getMinimumCoverage() {
        // Returns 0 when the checkbox is off, so callers see a zero threshold instead of the
        // spinner value.
        return (Boolean)this.applyMinimumCoverageOption.getValue() ? (Integer)this.minimumCoverageOption.getValue() : 0;
    }

    public double getMinimumFrequency() {
        return (Boolean)this.applyMinimumFrequencyOption.getValue() ? (Double)this.minimumFrequencyOption.getValue() : 0.0;
    }

    public boolean isIgnoreTrims() {
        return (Boolean)this.ignoreTrimsOption.getValue();
    }

    /**
     * True when any CDS-based choice is selected; always false for non-nucleotide data.
     */
    public boolean isFindWhereNotEverywhere() {
        return nucleotide && !findWhereOption.getValue().equals(everywhereValue);
    }

    /**
     * False when non-synonymous only is selected or the data is not nucleotide.
     */
    public boolean isFindWhereNotNonSynonymous() {
        return nucleotide && !findWhereOption.getValue().equals(nonSynonymousOnlyValue);
    }

    public boolean isFindWhereNotSynonymous() {
        return nucleotide && !findWhereOption.getValue().equals(synonymousOnlyValue);
    }

    /**
     * Null for non-nucleotide data; otherwise the genetic code of the selected combo entry.
     */
    public GeneticCode getGeneticCode2() {
        return nucleotide ? geneticCodeOption.getValue().getGeneticCode() : null;
    }

    public boolean isAnalyzeTranslationEffects() {
        return nucleotide && (Boolean)this.analyzeTranslationEffectsOption.getValue();
    }

    public List<String> getOnlyInAnnotationTypes() {
        return parseCommaList((Boolean) isOnlyInAnnotationTypesOption.getValue(), (String) onlyInAnnotationTypesOption.getValue());
    }

    public List<String> getIgnoreAnnotationTypes() {
        return parseCommaList((Boolean) isIgnoreAnnotationTypesOption.getValue(), (String) ignoreAnnotationTypesOption.getValue());
    }

    /**
     * Returns an empty list when disabled. Otherwise it splits on commas and trims each piece:
     * "gene, product" gives ["gene", "product"]. StringTokenizer skips empty tokens, so "a,,b"
     * gives two entries, but a whitespace-only piece becomes an empty string after trimming.
     */
    private static List<String> parseCommaList(boolean enabled, String commaList) {
        if (!enabled) {
            return Collections.emptyList();
        }
        List<String> retVal = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(commaList, ",", false);
        while (tokenizer.hasMoreTokens()) {
            retVal.add(tokenizer.nextToken().trim());
        }
        return retVal;
    }

    public boolean isSeparateAnnotationsForEachVariation() {
        return (Boolean) separateAnnotationsForEachVariationOption.getValue();
    }

    public boolean isFindInSelectedRegionOnly() {
        return (Boolean) findInSelectedRegionOnlyOption.getValue();
    }

    /**
     * Ticks the apply checkbox as well, so the value takes effect in getMinimumCoverage.
     */
    public void setMinimumCoverage(int minimumCoverage) {
        applyMinimumCoverageOption.setValue(true);
        minimumCoverageOption.setValue(minimumCoverage);
    }

    /**
     * Ticks the apply checkbox too; otherwise getMinimumFrequency would still return 0.
     */
    public void setMinimumFrequency(double minimumFrequency) {
        applyMinimumFrequencyOption.setValue(true);
        minimumFrequencyOption.setValue(minimumFrequency);
    }

    public void setMaximumPValueEnabled(boolean value) {
        maximumPValueGroup.applyOption.setValue(value);
    }

    public void setMinimumStrandBiasEnabled(boolean value) {
        minimumStrandBiasGroup.applyOption.setValue(value);
    }

    /**
     * Also ticks the filter checkbox, so getMaximumPValue returns 10^-n for the new exponent.
     */
    public void setMaximumPValueExponent(int maximumPValueExponent) {
        maximumPValueGroup.applyOption.setValue(true);
        this.maximumPValueGroup.valueOption.setValue(maximumPValueExponent);
    }

    public void setIgnoreReferenceSequence(boolean value) {
        this.ignoreReferenceSequenceOption.setValue(value);
    }

    /**
     * A null value unticks the checkbox and keeps the previous type list; a non-null value ticks
     * it and replaces the list.
     */
    public void setIgnoreAnnotationTypes(String value) {
        isIgnoreAnnotationTypesOption.setValue(value != null);
        if (value != null) {
            ignoreAnnotationTypesOption.setValue(value);
        }
    }

    /**
     * Same null handling as setIgnoreAnnotationTypes: null unticks and keeps the old list.
     */
    public void setOnlyInAnnotationTypes(String value) {
        isOnlyInAnnotationTypesOption.setValue(value != null);
        if (value != null) {
            onlyInAnnotationTypesOption.setValue(value);
        }
    }

    public int getOnlyFindInRange() {
        return (Integer)onlyFindInRangeOption.getValue();
    }

    public void setOnlyFindInRange(int range) {
        onlyFindInRangeOption.setValue(range);
    }

    public Options getAdvancedOptions() {
        return advancedOptions;
    }

    public void setCalculatePValues(boolean value) {
        calculatePValuesOption.setValue(value);
    }

    /**
     * Reads the threshold spinner, which exists only because the strand-bias group was built with
     * a threshold; the range is 50 to 99.
     */
    public int getMinimumStrandBiasThreshold() {
        return (Integer) minimumStrandBiasGroup.thresholdOption.getValue();
    }

    public void setMinimumStrandBiasThreshold(int threshold) {
        minimumStrandBiasGroup.thresholdOption.setValue(threshold);
    }

    public boolean isRecordSequenceNames() {
        return (Boolean) recordSequenceNamesOption.getValue();
    }

    public void setRecordSequenceNames(boolean value) {
        recordSequenceNamesOption.setValue(value);
    }

    /**
     * Ticks the reduction checkbox and sets the percent, which the spinner limits to 0 to 99.
     */
    public void setHomoPolymerQualityReductionPercentage(int percentage) {
        applyHomoPolymerQualityReductionOption.setValue(true);
        homoPolymerQualityReductionPercentageOption.setValue(percentage);
    }

    public boolean isIgnoreReadsMappedToMultipleLocations() {
        return (Boolean) ignoreReadsMappedToMultipleLocationsOption.getValue();
    }

    public void setIgnoreReadsMappedToMultipleLocations(boolean ignoreReadsMappedToMultipleLocations) {
        ignoreReadsMappedToMultipleLocationsOption.setValue(ignoreReadsMappedToMultipleLocations);
    }

    public boolean isReferenceSequencePresent() {
        return hasReferenceSequence;
    }

    /**
     * Ticks the exclusion checkbox as well; the percent spinner accepts 0 to 1000.
     */
    public void setExcludeDistantPairedReadsPercent(int percentOfInsertLength) {
        excludeDistantPairedReadsOption.setValue(true);
        excludeDistantPairedReadsPercentOption.setValue(percentOfInsertLength);
    }

    public boolean isExcludeDistantPairedReads() {
        return (Boolean) excludeDistantPairedReadsOption.getValue();
    }

    public int getExcludeDistantPairedReadsPercent() {
        return (Integer) excludeDistantPairedReadsPercentOption.getValue();
    }
}
