/*
 * Collects and validates the user's settings for finding polymorphisms in a contig or alignment,
 * and hands them to the finder through typed getters and setters. The constructor builds four
 * groups of controls: find, translation effects, advanced and p-value. It then ties them together
 * with dependents and change listeners, so that enabling one checkbox, or the presence of a
 * reference or CDS annotations, switches others on or off. The private SignificanceFilter helper
 * builds one row whose threshold is a power of ten: a checkbox, an exponent spinner and a label
 * showing the resulting percentage. The getters apply their own gating on top of the stored
 * values, returning 0, null, false or an empty list when a checkbox is off or no reference
 * sequence was given.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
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
 * Most getters cast the raw option value, so each option must hold the type its getter expects.
 * Several results also depend on the final flags fixed at construction, not only on what the user
 * picked.
 */
public class MutationFinderOptions extends Options {
    private IntegerOption minimumCoverageOption;
    private BooleanOption applyMinimumCoverage;
    private BooleanOption applyMinimumFrequency;
    private DoubleOption minimumFrequencyOption;
    /**
     * This checkbox sits on the root options rather than in a child group, defaults to true and is
     * hidden, so users never see it. The finder reads it through isIgnoreTrims.
     */
    BooleanOption ignoreTrims;
    private BooleanOption snpsOnly, mergeAdjacentVariations;
    /**
     * Fixed at construction. isSnpsOnly, the three isFinding methods, getGeneticCode and
     * isAnalyzeTranslationEffects all return false or null when it is false, whatever the user
     * selected.
     */
    private final boolean hasReferenceSequence;
    /**
     * This is both the default and the disabled value of findWhereOption. The isFinding methods
     * compare the current selection against it and the other three values.
     */
    private final OptionValue everywhereValue = new OptionValue("everywhere", "Inside & Outside CDS");
    final OptionValue onlyInsideCdsValue = new OptionValue("onlyInsideCds", "Only inside CDS");
    private final OptionValue synonymousOnlyValue = new OptionValue("synonymousOnly", "Synonymous only", "silent polymorphisms in CDS annotations");
    final OptionValue nonSynonymousOnlyValue = new OptionValue("nonSynonymousOnly", "Non-synonymous only", "non-silent polymorphisms in CDS annotations");
    ComboBoxOption<OptionValue> findWhereOption;
    private BooleanOption findInSelectedRegionOnly;
    BooleanOption separateAnnotationsForEachVariation;
    private BooleanOption recordSequenceNames;
    final BooleanOption isIgnoreAnnotationTypes;
    final StringOption ignoreAnnotationTypes;
    final BooleanOption isOnlyInAnnotationTypes;
    final StringOption onlyInAnnotationTypes;
    private StringOption qualifiersToCopy;

    private BooleanOption calculatePValues;
    /**
     * Both filters are built in the constructor before addPValueOptions runs. That method calls
     * their updateState and registers a listener on maximumPValueFilter, so these fields must be
     * assigned first.
     */
    private SignificanceFilter maximumPValueFilter;
    private SignificanceFilter strandBiasFilter;

    private IntegerOption defaultQualityOption;
    /**
     * Holds derived text such as "(99.0% correct)" that updateQualityPercentLabel recomputes from
     * the default quality. It is excluded from restoring defaults and preferences so a stale saved
     * string never replaces the computed one.
     */
    private Option<String, ? extends JComponent> qualityPercentLabel;
    /**
     * Only one of these three values is selected at a time. isPValueNotApproximate is true for
     * exact and both, and isPValueNotExact is true for approximate and both, so "both" makes both
     * getters return true.
     */
    private final OptionValue approximateMethodValue = new OptionValue("pValueMethodApproximate", "Approximate", "calculates an approximation to the p-value");
    private final OptionValue exactMethodValue = new OptionValue("pValueMethodExact", "Exact (very slow)", "calculates the exact p-value");
    private final OptionValue bothMethodValue = new OptionValue("pValueMethodBoth", "Both (very slow)", "calculates both the exact p-value and the approximation for comparison purposes");
    private ComboBoxOption<OptionValue> pValueMethodOption;

    private BooleanOption ignoreReferenceSequence;

    /**
     * Only true when the alignment is nucleotide and has CDS annotations. Protein input therefore
     * never enables the CDS-dependent find modes or translation analysis.
     */
    private final boolean hasCdsAnnotations;
    private final boolean isNucleotide;

    /**
     * Returned unchanged by getAdvancedOptions, so callers can reach the Advanced child group
     * directly.
     */
    private Options advancedOptions;

    private BooleanOption homoPolymerReductionEnabled;
    private IntegerOption homoPolymerReductionPercentage;

    private BooleanOption ignoreMultiMappedReads;

    private IntegerOption onlyFindInRangeOption;
    private BooleanOption excludeDistantPairedReadsOption;
    private IntegerOption excludeDistantPercentOption;

    /**
     * Used when the caller has no read-mapping information. It passes true for
     * isReadMappingSingleBest, so the multi-mapped-reads checkbox stays enabled.
     */
    public MutationFinderOptions(boolean hasReferenceSequence, boolean isNucleotide, boolean hasCdsAnnotations, boolean warnAboutOverlappingCds, SequenceAnnotationGenerator.SelectionRange range, boolean isContig, boolean isNiaReads) {
        this(hasReferenceSequence, isNucleotide, hasCdsAnnotations, warnAboutOverlappingCds, range, isContig, isNiaReads, true);
        // The main constructor creates both filters with enabledByDefault equal to isContig. These
        // two calls then force both filters off regardless of document type.
        maximumPValueFilter.enabledOption.setValue(false);
        strandBiasFilter.enabledOption.setValue(false);
        // Minimum coverage is applied by default only for contigs. For an alignment the checkbox
        // starts unchecked, and getMinimumCoverage returns 0.
        applyMinimumCoverage.setValue(isContig);
    }

    /**
     * Builds every control in a fixed order. Fields read by the update methods and listeners,
     * especially ignoreReferenceSequence and analyzeTranslationEffects, must exist before
     * updateAnalyzeTranslationsEnabled and updateEffectOptionsEnabled first run. The p-value group
     * is added last because it reads both significance filters.
     */
    public MutationFinderOptions(boolean hasReferenceSequence, boolean isNucleotide, boolean hasCdsAnnotations, boolean warnAboutOverlappingCds, SequenceAnnotationGenerator.SelectionRange range, boolean isContig, boolean isNiaReads, boolean isReadMappingSingleBest) {
        // The suffix is appended to the option keys, so stored preferences are kept apart per
        // combination of flags. For example, a nucleotide contig with CDS annotations gets
        // "_withRefSeq_withCdsAnnotations_contig".
        super(null, buildKeySuffix(isNucleotide, hasCdsAnnotations, isContig));
        this.hasReferenceSequence = hasReferenceSequence;
        this.isNucleotide = isNucleotide;


        // The parameter is narrowed here, but the later label check and
        // qualifiersToCopy.setEnabled use the raw parameter rather than this field.
        this.hasCdsAnnotations = isNucleotide && hasCdsAnnotations;

        Options findOptions = addChildOptions("findPolymorphisms", "Find Polymorphisms", "");

        // The label carries the text and the integer field beside it has an empty label. The
        // checkbox and field therefore render as one "Minimum Coverage: [5]" row.
        applyMinimumCoverage = findOptions.addBooleanOption("applyMinimumCoverage", "Minimum Coverage:", false);
        // Coverage is counted in reads, with a default of 5 and a range from 1 up to
        // Integer.MAX_VALUE. getMinimumCoverage returns 0 instead of this value while the checkbox
        // is unchecked.
        minimumCoverageOption = findOptions.addIntegerOption("minimumCoverage", "", 5, 1, Integer.MAX_VALUE);
        minimumCoverageOption.setDescription("The minimum number of reads (that meet the minimum quality criteria) that must cover a base to consider calling a variation/SNP");
        applyMinimumCoverage.setDescription(minimumCoverageOption.getDescription());
        applyMinimumCoverage.addDependent(minimumCoverageOption, true, true);
        minimumCoverageOption.setDisabledValue(1);

        // Unlike minimum coverage, the frequency filter is on by default, and getMinimumFrequency
        // reports the fraction 0.25 until the user changes it.
        applyMinimumFrequency = findOptions.addBooleanOption("applyMinimumFrequency", "Minimum Variant Frequency:", true);
        // The frequency is a fraction from 0.0 to 1.0, not a percentage. Each spinner click moves
        // it by 0.05, so 0.25 goes to 0.30 or 0.20.
        minimumFrequencyOption = findOptions.addDoubleOption("minimumFrequency", "", 0.25, 0.0, 1.0);
        minimumFrequencyOption.setIncrement(0.05);
        minimumFrequencyOption.setDescription("The minimum fraction of reads that must contain a base for it to be called as a variation");
        minimumFrequencyOption.setDisabledValue(0.0);

        applyMinimumFrequency.setDescription(minimumFrequencyOption.getDescription());
        applyMinimumFrequency.addDependent(minimumFrequencyOption, true, true);

        // Builds the p-value row with exponents from 1 to 999, default 6, which getMaximumPValue
        // turns into 1E-6. It has no threshold field, and its label reads "(0.0001% to see variant
        // by chance)" at the default.
        maximumPValueFilter = new SignificanceFilter(findOptions, "maximumPValue", "Maximum Variant P-value", 1, 6, "to see variant by chance", false, null, null, buildPValueHelpText(true, false), isContig);
        // Builds the strand-bias row with exponents from 0 to 999, default 5, plus a bias
        // threshold spinner. With no percent text, its label shows the prefix "when exceeding"
        // ahead of the "65% bias" threshold.
        strandBiasFilter = new SignificanceFilter(findOptions, "standBiasMinimumValue", "Minimum Strand-Bias P-value", 0, 5, null, true, "when exceeding", "% bias", strandBiasHelpText(false), isContig);
        // The constructor's helpText argument feeds only the help button. This call then puts the
        // HTML-wrapped, line-broken version on the checkbox, spinner and labels as their tooltip.
        strandBiasFilter.setHelpText("<html>" + strandBiasHelpText(true) + "</html>");

        // These suffixes are appended to descriptions of options that only work with a reference
        // or CDS annotations. The user then sees why a control is greyed out.
        String addDependentBecause = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence.";
        String addDependentBecausePgmQS = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence which has CDS annotations.";

        String addDependentBecauseRef = "<br><br>This option is only available on contigs/alignments that have a reference sequence";

        // The four values run from least to most restrictive. The isFinding getters read the
        // selection by comparing against each value rather than by index.
        findWhereOption = findOptions.addComboBoxOption("findWhere", "Find Polymorphisms", Arrays.asList(everywhereValue, onlyInsideCdsValue, synonymousOnlyValue, nonSynonymousOnlyValue), everywhereValue);
        findWhereOption.setDescription("<html>Specifies where to find polymorphisms based on CDS annotations in the reference sequence" + addDependentBecausePgmQS + "<html>");
        // The three CDS-bound choices can only be picked when the field says CDS annotations
        // exist. updateEffectOptionsEnabled later recomputes the synonymous and non-synonymous
        // entries from the translation and ignore-reference checkboxes.
        onlyInsideCdsValue.setEnabled(this.hasCdsAnnotations);
        synonymousOnlyValue.setEnabled(this.hasCdsAnnotations);
        nonSynonymousOnlyValue.setEnabled(this.hasCdsAnnotations);
        // Without CDS annotations, a saved preference could restore a CDS-only mode the user can't
        // select. Preference restoring is therefore turned off for this combo and the value is
        // forced back to everywhere.
        if(!this.hasCdsAnnotations) {
            findWhereOption.setRestorePreferenceApplies(false);
            findWhereOption.setValue(everywhereValue);
        }
        findWhereOption.setDisabledValue(everywhereValue);

        // Builds a suffix for the region checkbox label. Two or more intervals give " (2
        // intervals)", one interval gives its SequenceAnnotationInterval text, and a null range or
        // an empty list leaves the label unchanged.
        String rangeString = "";
        if(range != null) {
            List<Interval> intervals = range.getResidueIntervals();
            if(!intervals.isEmpty()) {
                if(intervals.size() > 1) {
                    rangeString = " (" + intervals.size() + " intervals)";
                }
                else {
                    Interval interval = intervals.get(0);
                    SequenceAnnotationInterval intervalObject = new SequenceAnnotationInterval(interval);
                    rangeString = " (" + intervalObject.toString() + ")";
                }
            }
        }

        findInSelectedRegionOnly = findOptions.addBooleanOption("findInSelectedRegionOnly", "In selected region only" + rangeString, false);
        findInSelectedRegionOnly.setDescription("Excludes polymorphisms found outside of the selected region. Only the horizontal aspect of the selection is taken into account.");
        // With no selection, the checkbox is forced off, disabled and kept from restoring a saved
        // true. isFindInSelectedRegionOnly therefore returns false.
        if (range == null) {
            findInSelectedRegionOnly.setRestorePreferenceApplies(false);
            findInSelectedRegionOnly.setValue(false);
            findInSelectedRegionOnly.setEnabled(false);
        }
        // The raw parameter is tested here, so the grey note about missing CDS annotations appears
        // whenever the caller passed false, even for protein input.
        if(!hasCdsAnnotations) {
            String documentName = isContig ? "contig" : "alignment";
            String text = "<html><font color='gray'>This " + documentName + " does not have a reference sequence with<br>CDS annotations so some options are unavailable.</font></html>";
            findOptions.addLabelWithIcon(text, IconUtilities.getIcons("info16.png"));
        }

        // Added to the root options rather than findOptions. It is hidden right away but is still
        // stored and read through isIgnoreTrims.
        ignoreTrims = addBooleanOption("ignoreTrims", "Ignore trimmed regions", true);
        ignoreTrims.setVisible(false);

        Options translationOptions = addChildOptions("analyzeTranslations", "Analyze Effects on Translations", "");
        // Defaults to true. Whether it can be toggled is decided by
        // updateAnalyzeTranslationsEnabled, which requires a nucleotide reference with CDS
        // annotations and an unchecked ignore-reference box.
        analyzeTranslationEffects = translationOptions.addBooleanOption("analyzeTranslationEffects", "Analyze effect of polymorphisms on translations", true);
        analyzeTranslationEffects.setDescription("<html>For regions annotated with CDS annotations the effects the variations on the translation are analyzed too to identify for example silent vs non-silent mutations. This option is slow on very large contigs. " + addDependentBecausePgmQS + "</html>");
        analyzeTranslationEffects.setDisabledValue(false);
        analyzeTranslationEffects.setSpanningComponent(true);

        // The combo value type is GeneticCodeOption, and getGeneticCode calls a() on the selected
        // value.
        geneticCodeOption = GeneticCodeOption.a(translationOptions, "defaultGeneticCode", "Default Genetic Code:");
        geneticCodeOption.setDescription("<html>The default genetic code to use when analyzing the effects of translations for CDS annotations that don't already specify their genetic code. " + addDependentBecausePgmQS + "</html>");
        // Enabled only for nucleotide input with a reference. It is also registered as a dependent
        // of analyzeTranslationEffects a few lines below.
        geneticCodeOption.setEnabled(isNucleotide && hasReferenceSequence);


        // The overlapping-CDS note is only added when the caller asked for it. It is then made a
        // dependent of the translation checkbox so it follows that option.
        if (warnAboutOverlappingCds) {
            Option note = translationOptions.addLabel("<html>Note: Variations found within overlapping CDS annotations<br> will create separate annotations for each CDS</html>");
            note.setSpanningComponent(true);
            analyzeTranslationEffects.addDependent(note, true);
        }

        analyzeTranslationEffects.addDependent(geneticCodeOption, true, false);

        // Each row below is wrapped in beginAlignHorizontally and endAlignHorizontally. It ends
        // with a spacer from addSpacer so the controls stay left-aligned and the row is marked
        // advanced.
        advancedOptions = addChildOptions("advanced", "Advanced", "");

        advancedOptions.beginAlignHorizontally(null, false);
        snpsOnly = advancedOptions.addBooleanOption("snpsOnly", "Only Find SNPs", false);
        snpsOnly.setDescription("<html>Only finds variations that are a single base long and are not insertions or deletions. " + addDependentBecause + "</html>");
        snpsOnly.setAdvanced(true);
        // The SNP-only setting is editable only for nucleotide input with a reference. isSnpsOnly
        // also returns false without a reference, even if a stale true was stored.
        snpsOnly.setEnabled(isNucleotide && hasReferenceSequence);
        snpsOnly.setDisabledValue(false);
        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        mergeAdjacentVariations = advancedOptions.addBooleanOption("mergeAdjacentVariations", "Merge adjacent variations", true);
        mergeAdjacentVariations.setDescription("<html>Directly adjacent variations (that have only a single variation and are not from separate coding regions) are merged into a single annotation as" +
                "<br>long as the variation is on the same subset of reads (with a small tolerance for read errors). This option must be on to find tandem repeat variations." +
                "<br><br>Even if this option is off, when analyzing the effects of translations, variants within a codon may be merged in order to call correct amino acid effects." +
                "<br><br>Merging of adjacent variants is not supported when a single variant is within multiple overlapping CDS annotations, except for the purposes of merging for" +
                "<br>correct amino acid effects." +
                "<br><br>This option is only available on contigs/alignments that have a reference sequence" +
                "</html>");
        mergeAdjacentVariations.setAdvanced(true);
        // Merging needs nucleotide input but, unlike SNP-only, not a reference. Its description
        // still says a reference is required.
        mergeAdjacentVariations.setEnabled(isNucleotide);
        mergeAdjacentVariations.setDisabledValue(false);

        // When translation analysis is toggled, the synonymous and non-synonymous find modes are
        // re-enabled or disabled to match.
        analyzeTranslationEffects.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateEffectOptionsEnabled();
            }
        });

        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Defaults to false. Its listener below recomputes both the translation checkbox and the
        // effect-based find modes, because neither means anything once the reference is ignored.
        ignoreReferenceSequence = advancedOptions.addBooleanOption("ignoreReferenceSequence", "Ignore reference sequence (only find variations within the sample)", false);
        ignoreReferenceSequence.setAdvanced(true);
        ignoreReferenceSequence.setDescription("<html>Ignores the reference sequence when determining variations so that only variations within the sample are identified.<br>This is equivalent to what you would get if you deleted the reference sequence from the contig prior to finding variations/SNPs.</html>");
        ignoreReferenceSequence.setEnabled(isNucleotide);
        ignoreReferenceSequence.setDisabledValue(false);

        ignoreReferenceSequence.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateAnalyzeTranslationsEnabled();
                updateEffectOptionsEnabled();
            }
        });

        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // The percentage field is a dependent of this checkbox.
        // getExcludeDistantPairedReadsPercent returns the stored percentage even while the
        // checkbox is off, so callers should check isExcludeDistantPairedReads first.
        excludeDistantPairedReadsOption = advancedOptions.addBooleanOption("excludeDistantPairedReads", "Exclude paired reads over", false);
        excludeDistantPairedReadsOption.setDescription("<html>Paired reads that are more than this percentage above or below their expected distance will be excluded from variant finding calculations." +
                "<br>If this option is on, then no matter what percentage is selected, paired reads incorrectly orientated will be excluded." +
                "<br>This setting is useful for filtering out incorrect variants around expanded or collapsed repeat regions.</html>");

        excludeDistantPairedReadsOption.setAdvanced(true);
        // Accepts 0 to 1000 percent, default 30. For example, with an expected distance of 500
        // bases and 30%, pairs outside 350 to 650 bases are excluded.
        excludeDistantPercentOption = advancedOptions.addIntegerOption("excludeDistantPairedReadsPercent", "", 30, 0, 1000);
        advancedOptions.addLabel("% from their expected distance").setAdvanced(true);
        excludeDistantPercentOption.setAdvanced(true);
        excludeDistantPercentOption.setDescription(excludeDistantPairedReadsOption.getDescription());
        excludeDistantPercentOption.setPreferredWidth(60);
        excludeDistantPairedReadsOption.addDependent(excludeDistantPercentOption, true);
        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        // The first run of both updates, placed after ignoreReferenceSequence and
        // analyzeTranslationEffects exist. Running them earlier would dereference a null field.
        updateAnalyzeTranslationsEnabled();
        updateEffectOptionsEnabled();

        advancedOptions.beginAlignHorizontally(null, false);
        separateAnnotationsForEachVariation = advancedOptions.addBooleanOption("separateAnnotationsForEachVariation", "Use separate annotations for each variant at a position", true);
        separateAnnotationsForEachVariation.setAdvanced(true);
        separateAnnotationsForEachVariation.setDescription("<html>If for a given position contains multiple variations (e.g. a heterozygote) then create a separate annotation for each variation rather than" +
                "<br>merging them in a single annotation. Variations spread across multiple columns or in regions where translation effects are analyzed are not merged.</html>");
        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // Recording names is on by default for alignments and off for contigs.
        recordSequenceNames = advancedOptions.addBooleanOption("recordSequenceNames", "Record names of all contributing sequences for each variant", !isContig);
        recordSequenceNames.setAdvanced(true);
        recordSequenceNames.setDescription("Records the name of all sequences contributing to the variant on each variant annotation");
        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        ignoreMultiMappedReads = advancedOptions.addBooleanOption("ignoreReadsMappedToMultipleLocations", "Ignore reads mapped to multiple locations", false);
        ignoreMultiMappedReads.setAdvanced(true);
        ignoreMultiMappedReads.setDescription("Reads that have been mapped to multiple locations will be treated as if they are not there");
        // Only editable when the caller's reads were mapped as single best. The simpler
        // constructor always passes true.
        ignoreMultiMappedReads.setEnabled(isReadMappingSingleBest);
        addSpacer(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        isIgnoreAnnotationTypes = advancedOptions.addBooleanOption("isIgnoreAnnotationTypes", "Don't find variations in annotation types:", false);
        isIgnoreAnnotationTypes.setDisabledValue(false);

        // Defaults to the single type "Coverage - High". getIgnoredAnnotationTypes splits this
        // comma list only while isIgnoreAnnotationTypes is checked.
        ignoreAnnotationTypes = advancedOptions.addStringOption("ignoreAnnotationTypes", "", "Coverage - High");
        ignoreAnnotationTypes.setDescription("<html>A comma separated list of annotation types on the reference or consensus sequence in which variations should not be found.</html>");

        isIgnoreAnnotationTypes.setDescription(ignoreAnnotationTypes.getDescription());
        isIgnoreAnnotationTypes.setAdvanced(true);
        ignoreAnnotationTypes.setAdvanced(true);

        isIgnoreAnnotationTypes.addDependent(ignoreAnnotationTypes, true, false);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        isOnlyInAnnotationTypes = advancedOptions.addBooleanOption("isOnlyInAnnotationTypes", "Only find variations in annotation types:", false);
        isOnlyInAnnotationTypes.setDisabledValue(false);

        // Defaults to "motif". getOnlyInAnnotationTypes returns an empty list when the checkbox is
        // off, so an empty result means no restriction, not "no types allowed".
        onlyInAnnotationTypes = advancedOptions.addStringOption("onlyInAnnotationTypes", "", "motif");
        onlyInAnnotationTypes.setDescription("<html>A comma separated list of annotation types on the reference or consensus sequence in which variations must<br>" +
                "be found. Variations not in one of these annotation types will be ignored.<br><br>" +
                "This could be used for example with methylation analysis of bisulfite sequencing data where<br>" +
                "you first annotate CG motifs on your reference sequence using the motif finder.");

        isOnlyInAnnotationTypes.setDescription(onlyInAnnotationTypes.getDescription());
        isOnlyInAnnotationTypes.setAdvanced(true);
        onlyInAnnotationTypes.setAdvanced(true);

        isOnlyInAnnotationTypes.addDependent(onlyInAnnotationTypes, true, false);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // The extra distance in bases around the restricting types, from 0 to 9999999. It is a
        // dependent of the only-in-types checkbox, and 0 means only positions inside those
        // annotations.
        onlyFindInRangeOption = advancedOptions.addIntegerOption("onlyFindInRange", "       Also find variations within", 0, 0, 9999999);
        onlyFindInRangeOption.setUnits(" bases of those types");
        onlyFindInRangeOption.setPreferredWidth(60);
        onlyFindInRangeOption.setAdvanced(true);
        isOnlyInAnnotationTypes.addDependent(onlyFindInRangeOption, true);
        // A single-space label set to fill horizontal space, which pushes the range field to the
        // left of the row.
        Option label = advancedOptions.addLabel(" ");
        label.setFillHorizontalSpace(true);
        label.setAdvanced(true);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        // getQualifiersToCopy always splits this list, with no enabling checkbox. The default
        // yields the five names gene, product, protein_id, locus_tag and note.
        qualifiersToCopy = advancedOptions.addStringOption("qualifiersToCopy", "CDS Properties to Copy:", "gene, product, protein_id, locus_tag, note");
        qualifiersToCopy.setAdvanced(true);
        qualifiersToCopy.setDescription("<html>Specifies a comma separated list of qualifiers to copy from CDS annotations to the variation annotations." + addDependentBecausePgmQS + "</html>");
        qualifiersToCopy.setEnabled(hasCdsAnnotations);
        advancedOptions.endAlignHorizontally();

        // The p-value group is built after both significance filters exist, because
        // addPValueOptions calls their updateState and hooks a listener onto maximumPValueFilter.
        addPValueOptions(isNiaReads);

        // Registered last, once all three options exist. These two dependents are added with false
        // rather than the true used for other dependents in this class.
        ignoreReferenceSequence.addDependent(snpsOnly, false);
        ignoreReferenceSequence.addDependent(mergeAdjacentVariations, false);
    }

    @Override
    protected JPanel createPanel() {
        maximumPValueFilter.fixSpinnerWidth();
        strandBiasFilter.fixSpinnerWidth();
        return super.createPanel();    
    }

    /**
     * The constructor passes isNucleotide as the first flag, so "_withRefSeq" is appended for
     * nucleotide input. All three flags false give the empty suffix, and each true flag adds its
     * part in a fixed order.
     */
    private static String buildKeySuffix(boolean hasReferenceSequence, boolean hasCdsAnnotations, boolean isContig) {
        String suffix = "";
        if(hasReferenceSequence) {
            suffix += "_withRefSeq";
        }
        if(hasCdsAnnotations) {
            suffix += "_withCdsAnnotations";
        }
        if(isContig) {
            suffix += "_contig";
        }

        return suffix;
    }

    /**
     * When rich is true the long sentences are wrapped with <br> for tooltips. When false they are
     * joined with spaces for the help dialog, while the explicit paragraph breaks stay in both.
     */
    private String strandBiasHelpText(boolean rich) {
        String br = rich ? "<br>" : " ";
        return "<b>Strand-Bias indicates the percentage of variant reads on one strand. This value will be in the range 50% to 100%.</b>" +
                "<br><br>" +
                "Click the <b>up arrow</b> next to the exponent to <b>increase</b> the number of variants found.<br><br>" +
                // Explanation
                "* Some errors from sequencing machines are more likely to happen depending on nearby upstream bases. Therefore these errors" + br +
                "will occur less frequently if reading bases in the opposite direction. These errors can be identified and filtered out using" + br +
                "the strand-bias of the possible variant.<br><br>" +

                "* A <i>'" + "Strand-Bias" + "'</i> property is added to each SNP.<br><br>" +

                "* A <i>'" + MutationFinderAnnotationGenerator.strandBiasTitle(50) + "'</i> property is added to each SNP to indicate the probability of seeing a value at least this" + br +
                "extreme assuming that there is no strand bias.<br><br>" +

                "* An additional <i>'strand-bias p-value'</i> property is added to each SNP to indicate the probability of seeing a value at least" + br +
                "this extreme given that the strand bias does not exceed the threshold. For example, if the threshold is set at 65% then all" + br +
                "variants with a strand-bias less than 65% will be given a p-value of 1. Variants with a higher strand-bias will have p-values" + br +
                "closer to 0." +
                "<br><br>" +

                "* The above three qualifiers are always added to discovered SNPs. The checkbox can exclude results based on the third" + br +
                "qualifier (default 65%)." +
                "<br><br>" +

                "* If there are any forward/reverse or reverse/forward style paired reads, then variants with strand bias which are less than" + br +
                "1.5 times the insert size from either end of the contig will not be filtered out.";
    }

    /**
     * The final field already implies nucleotide, so the check reduces to a reference with CDS
     * annotations and an unchecked ignore-reference box. Both the constructor and the
     * ignore-reference listener call it.
     */
    private void updateAnalyzeTranslationsEnabled() {
        analyzeTranslationEffects.setEnabled(isNucleotide && hasReferenceSequence && hasCdsAnnotations && !(Boolean)ignoreReferenceSequence.getValue());
    }

    public boolean isIgnoreReferenceSequence() {
        return (Boolean)ignoreReferenceSequence.getValue();
    }

    /**
     * Returns the stored percentage without checking homoPolymerReductionEnabled.
     * setHomoPolymerReductionPercentage checks that box whenever it sets a value.
     */
    public int getHomoPolymerReductionPercentage() {
        return (Integer)homoPolymerReductionPercentage.getValue();
    }


    /**
     * One row of controls for a threshold written as a power of ten. The checkbox label ends in
     * "10", the exponent label shows "- n" beside it, and the value spinner holds n.
     */
    private static class SignificanceFilter {
        BooleanOption enabledOption;
        IntegerOption valueOption;
        /**
         * The exponent label is a plain Swing label outside the options framework, so updateState
         * and the spinner panel's setEnabled override set its text and enabled state by hand.
         */
        JLabel exponentLabel;
        JLabel valueLabel;

        private final String suffixText, prefixText;
        private Option valueLabelOption;
        /**
         * Only created when hasThreshold is true. In this class that is only the strand-bias
         * filter, so getStrandBiasThreshold and setStrandBiasThreshold read strandBiasFilter.
         */
        private IntegerOption thresholdOption;

        /**
         * Adds its controls in order: fill label, checkbox, exponent panel, value spinner, value
         * label, optional threshold, optional help button and fill label. They all go into one
         * horizontal row of the given options. The options keys are optionName+"Apply" for the
         * checkbox and optionName for the exponent.
         */
        private SignificanceFilter(Options options, String optionName, String optionLabel, int minimumValue, int defaultValue,String percentText, final boolean hasThreshold, String helpPrefix, String thresholdUnits, String helpText, boolean enabledByDefault) {
            suffixText = percentText;
            prefixText = helpPrefix;
            options.beginAlignHorizontally(null, false);
            // Fill labels on both ends centre the row's controls horizontally.
            options.addLabel("").setFillHorizontalSpace(true);
            enabledOption = options.addBooleanOption(optionName+"Apply", optionLabel + ": 10", enabledByDefault);

            // Starts with the default exponent, for example "- 6". updateState rewrites it on
            // every change, and shows "0  " for an exponent of 0.
            exponentLabel = new JLabel("- " + defaultValue);
            exponentLabel.setPreferredSize(null);

            // This override never calls super. Enabling or disabling the panel only toggles the
            // exponent label, and the panel's own enabled state is left unchanged.
            JPanel spinnerPanel = new JPanel(new BorderLayout()) {
                @Override
                public void setEnabled(boolean enabled) {
                    exponentLabel.setEnabled(enabled);
                }
            };
            spinnerPanel.setEnabled(true);
            // Adds 10 pixels of space below the exponent label inside the panel.
            spinnerPanel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
            spinnerPanel.add(exponentLabel, BorderLayout.CENTER);
            options.addCustomComponent(spinnerPanel);

            // The exponent range runs from the given minimum to 999. updateState only shows up to
            // 9 decimal places of the derived percentage.
            valueOption = options.addIntegerOption(optionName, "", defaultValue, minimumValue, 999);
            valueLabel = new JLabel("");
            valueLabelOption = options.addCustomComponent(valueLabel);

            if(hasThreshold) {
                // The key is the fixed "threshold" rather than one built from optionName. The bias
                // percentage runs from 50 to 99, default 65, and is read through
                // getStrandBiasThreshold.
                thresholdOption = options.addIntegerOption("threshold", "", 65, 50, 99);
                thresholdOption.setUnits(thresholdUnits);
                thresholdOption.setPreferredWidth(50);
            }
            // A single listener is shared by the exponent spinner and the checkbox. Either change
            // refreshes both labels together.
            SimpleListener updateListener = new SimpleListener() {
                public void objectChanged() {
                    updateState();
                }
            };

            valueOption.addChangeListener(updateListener);
            enabledOption.addChangeListener(updateListener);
            enabledOption.addDependent(valueOption, true);
            enabledOption.setDisabledValue(false);

            // The maximum p-value filter gets buildPValueHelpText(true, false) and the strand-bias
            // filter gets strandBiasHelpText(false). Both show up as help buttons at the end of
            // the row.
            if(helpText != null) {
                options.addHelpButton("Variation/SNP Options", helpText);
            }

            options.addLabel("").setFillHorizontalSpace(true);
            options.endAlignHorizontally();

            // Fills the labels once with the defaults before any change fires. addPValueOptions
            // calls it again after construction.
            updateState();


        }

        /**
         * Must run after the options have components, which is why createPanel calls it first. It
         * drops the checkbox border so the "10" label sits against the exponent label.
         */
        public void fixSpinnerWidth() {

            JCheckBox checkBox = (JCheckBox)enabledOption.getComponent();
            checkBox.setBorder(new EmptyBorder(0,0,0,0));

            // Sets the spinner to the width of its first arrow button, or 15 if none is found. The
            // spinner's text field is then squeezed out and the separate exponent label shows the
            // number instead.
            JSpinner spinner = (JSpinner)valueOption.getComponent();
            int width = 15;
            Component[] components = spinner.getComponents();
            for (Component component : components) {
                if(component instanceof AbstractButton) {
                    width = component.getPreferredSize().width;
                    break;
                }
            }
            spinner.setPreferredSize(new Dimension(width, spinner.getPreferredSize().height));
            spinner.setSize(new Dimension(width, spinner.getPreferredSize().height));
            spinner.setMaximumSize(new Dimension(width, spinner.getPreferredSize().height));

        }

        /**
         * Derives the percentage by dividing 100 by ten once per exponent step. For example, 6
         * gives 100 → 10 → 1 → 0.1 → 0.01 → 0.001 → 0.0001, shown as "(0.0001% to see variant by
         * chance)". 0 gives "100".
         */
        private void updateState() {
            exponentLabel.setText(valueOption.getValue() == 0 ? "0  " : ("- " + valueOption.getValue()));
            BigDecimal decimal = new BigDecimal(100);
            int exponent = (Integer) valueOption.getValue();
            String prefix = "";
            // Caps the loop at nine divisions and marks the label with "<". For example, 12 shows
            // "(<0.0000001% ...)" rather than the exact percentage.
            if(exponent > 9) {
                exponent = 9;
                prefix = "<";
            }
            for (int i = 0; i < exponent; i++) {
                decimal = decimal.divide(BigDecimal.TEN);
            }
            // With suffix text the label shows the percentage. Otherwise it shows the prefix text,
            // which for the strand-bias filter reads "when exceeding" ahead of the threshold
            // spinner, or nothing if both are null.
            valueLabel.setText(suffixText != null ? "(" + prefix +decimal.toPlainString() + "% " + suffixText + ")" : prefixText != null ? prefixText : "");
            exponentLabel.setEnabled(enabledOption.isEnabled());
            // The value label is greyed out when the checkbox is unchecked or is itself disabled.
            // The exponent label only follows the checkbox's enabled state.
            boolean enabled = enabledOption.isEnabled() && enabledOption.getValue();
            valueLabel.setEnabled(enabled);
            valueLabelOption.setEnabled(enabled);
        }

        /**
         * Sets the same text as description or tooltip on all four parts, so hovering anywhere on
         * the row shows it.
         */
        public void setHelpText(String helpText) {
            enabledOption.setDescription(helpText);
            valueOption.setDescription(helpText);
            exponentLabel.setToolTipText(helpText);
            valueLabel.setToolTipText(helpText);
        }
    }

    /**
     * Runs once while the p-value group is built. It replaces the filter's text with the
     * line-wrapped version, and gives the calculate checkbox the version without click
     * instructions.
     */
    private void updateDescriptions() {
        String s = buildPValueHelpText(true, true);
        maximumPValueFilter.setHelpText(s);
        calculatePValues.setDescription(buildPValueHelpText(false, true));
    }

    /**
     * rich picks <br> and indented spaces for tooltips, or plain spaces for the help button.
     * addClickInstructions prepends the filter-specific lines explaining how the spinner arrows
     * change the results.
     */
    private String buildPValueHelpText(boolean addClickInstructions, boolean rich) {
        String nbsp =  rich ? "&nbsp;&nbsp; " : "";
        String br = rich ? "<br>" : " ";
        String htmlTag = rich ? "":"<br>";

        String start = "<html>";

        String clickDirections = addClickInstructions ?
                "<b>Filters out variants with a p-value greater than this.</b><br>" +
                        "<br>" +
                        "Click the <b>down arrow</b> next to the exponent to <b>increase</b> the number of variants found.<br>" +
                        "<br>" : "";

        // Separates the explanatory text from the binomial formula. It becomes a <br> only in the
        // non-rich form, because in the rich form the preceding br already breaks the line.
        String clickDirectionsClose = htmlTag;
        return    start + clickDirections + "The p-value represents the probability of a sequencing error resulting in observing bases with at least the given sum of qualities. The" + br +
                "lower the p-value, the more likely the variation at the given position represents an allele.<br>" +
                "<br>" +
                "When calculating p-values:<br>" +
                "<br>" +
                "* The contig is assumed to have been fine tuned around indels<br>" +
                "<br>" +
                "* Ambiguity characters are ignored (other characters in the column are still used)<br>" +
                "<br>" +
                "* Homopolymer region qualities are reduced to be symmetrical across the homopolymer. For example if a series of 6 Gs have quality" + br + nbsp +
                "values 37, 31, 23, 15, 7, 2 then these are treated as though they are 2, 7, 15, 15, 7, 2." + br + nbsp +
                "This is done because variations may be called at either end of the homopolymer and because reads may be from different strands.<br>" +
                "<br>" +
                "* Gaps are assumed to have a quality equal to the minimum quality on either side of them (after adjusting for homopolymers).<br>" +
                "<br>" +
                "* When finding variations relative to a reference sequence, the p-value calculated is for the variant, not the change. In other words" + br + nbsp +
                "the p-values calculated are independent of the reference sequence data.<br>" +
                "<br>" +
                "* " + buildApproximateMethodHelp(rich, br) + "<br>" +
                "<br>" +
                "* Example: Assume you have a column where the reference sequence is an A and there are 3 reads covering that position." + br + nbsp +
                "1 read contains an A in the column and the other 2 reads contain a G. All 3 reads have quality 20 ( = 99% confidence) at this position." + br + nbsp +
                "We want to calculate the p-value for calling a G SNP in this column.<br><br>" + nbsp +
                "Since the quality values are all equal, the p-value is the probability of seeing at least 2 G's if there isn't really a variant here." + br + nbsp +
                "In other words, the probability of seeing 2 G's by chance due to a sequencing error plus the probability of seeing 3 G's by chance due" + br + nbsp +
                "to a sequencing error, which is calculated using the <a href=\"https://en.wikipedia.org/wiki/Binomial_distribution\">binomial distribution</a>:" +
                 clickDirectionsClose +
                "<sup>3</sup>C<sub>2</sub> &times; 0.01<sup>2</sup> &times; 0.99 + <sup>3</sup>C<sub>3</sub> &times; 0.01<sup>3</sup> " +
                "(<sup>N</sup>C<sub>K</sub> is a <a href=\"https://en.wikipedia.org/wiki/Binomial_coefficient\">binomial coefficient</a>)" +
                "<html>";
    }

   /**
    * Returns the same sentence for the p-value help and for the method combo's description. rich
    * only indents the wrapped second line.
    */
   private String buildApproximateMethodHelp(boolean rich, String br) {
        return "The approximate p-value method calculates the p-value by first averaging the qualities of each base equal to the proposed SNP and" + br +
                (rich ? "&nbsp;&nbsp; " : "") + "averaging the qualities of each base not equal to the proposed SNP.";
    }

    /**
     * The parameter is the caller's isNiaReads flag. It only sets whether the default-quality
     * field and its label start enabled.
     */
    private void addPValueOptions(boolean enabled) {
        // Added to the root options, not to the p-value group. addChildOptionsDependent below then
        // makes that whole group follow this checkbox.
        calculatePValues = addBooleanOption("calculatePValues", "Calculate Variant P-values", false);

        Options pValueOptions = addChildOptions("pValue", "Calculate p-V", "");
        pValueOptions.beginAlignHorizontally(null, false);
        // Quality runs from 1 to 9999, default 20. The label next to it is recomputed on every
        // change by updateQualityPercentLabel.
        defaultQualityOption = pValueOptions.addIntegerOption("defaultQuality", "Assumed quality of bases without quality:", 20, 1, 9999);
        qualityPercentLabel = pValueOptions.addLabel("%");
        qualityPercentLabel.setRestoreDefaultApplies(false);
        qualityPercentLabel.setRestorePreferenceApplies(false);
        defaultQualityOption.setDescription("For sequences that don't have quality, they are assumed to have this quality value");

        defaultQualityOption.setEnabled(enabled);
        qualityPercentLabel.setEnabled(enabled);
        // Fills the percentage label from the default quality before any listener exists, so the
        // panel never shows the bare "%" placeholder.
        updateQualityPercentLabel();
        defaultQualityOption.setPreferredWidth(50);
        SimpleListener updateListener = new SimpleListener() {
            public void objectChanged() {
                updateQualityPercentLabel();
            }
        };
        defaultQualityOption.addChangeListener(updateListener);
        qualityPercentLabel.addChangeListener(updateListener);
        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();
        pValueOptions.beginAlignHorizontally(null, false);
        pValueMethodOption = pValueOptions.addComboBoxOption("pValueMethod", "P-value calculation method:", Arrays.asList(approximateMethodValue, exactMethodValue, bothMethodValue), approximateMethodValue);
        pValueMethodOption.setDescription("<html>Correctly calculating the exact p-value is very slow. But generally an exact value isn't<br>" +
                "necessary anyway since the sequence qualities are only approximations in the first place.<br>" +
                "<br>" + buildApproximateMethodHelp(false, "<br>") + "</html>");
        pValueOptions.addLabel("").setFillHorizontalSpace(true);
        pValueOptions.endAlignHorizontally();

        pValueOptions.beginAlignHorizontally(null, false);

        homoPolymerReductionEnabled = pValueOptions.addBooleanOption("applyHomoPolymerQualityReductionPercentage", "Homopolymer quality reduction for 454 / Ion Torrent:", false);
        homoPolymerReductionEnabled.setDisabledValue(false);
        // The reduction runs from 0 to 99 percent, default 30. With 30% and a homopolymer of
        // length 5, the help text traces end qualities from 20 down to 4.
        homoPolymerReductionPercentage = pValueOptions.addIntegerOption("homoPolymerQualityReductionPercentage", "", 30, 0, 99);
        homoPolymerReductionPercentage.setDisabledValue(0);
        homoPolymerReductionPercentage.setUnits("%");
        homoPolymerReductionPercentage.setPreferredWidth(55);
        homoPolymerReductionEnabled.addDependent(homoPolymerReductionPercentage, true);
        String helpText = buildHomoPolymerHelpText(true);
        homoPolymerReductionPercentage.setDescription(helpText);
        homoPolymerReductionEnabled.setDescription(helpText);

        pValueOptions.addHelpButton("Variation/SNP Options", buildHomoPolymerHelpText(false));

        pValueOptions.addLabel("").setFillHorizontalSpace(true);

        pValueOptions.endAlignHorizontally();

        calculatePValues.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updatePValueState();
            }
        });

        // Ties the p-value child group to the calculate checkbox, so its controls follow that
        // checkbox.
        calculatePValues.addChildOptionsDependent(pValueOptions, true, true);

        // Both filters are refreshed here because their labels were last set before this group
        // existed.
        maximumPValueFilter.updateState();
        strandBiasFilter.updateState();

        updateDescriptions();

        // Sets the value used while the checkbox is disabled to true. updatePValueState disables
        // the checkbox whenever the maximum p-value filter is checked.
        calculatePValues.setDisabledValue(true);

        // Ticking the maximum p-value filter must disable the calculate checkbox. This listener is
        // what keeps the two in step.
        maximumPValueFilter.enabledOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updatePValueState();
            }
        });

        // Applies the rule once for the initial filter state. The filters are off by default, so
        // the calculate checkbox starts enabled.
        updatePValueState();
    }

    /**
     * rich chooses <br> or spaces only inside sentences. The paragraph breaks and the worked
     * example of 20,26,28,26,20 becoming 4,18,28,18,4 stay in both forms.
     */
    private String buildHomoPolymerHelpText(boolean rich) {
        String isRich = rich ? "<br>" : " ";
        return "<html>" +
                "We recommend turning this setting on for 454 or Ion Torrent data.<br>" +
                "<br>" +
                "454/Ion Torrent data are prone to calling the wrong length of homopolyer regions." + isRich +
                "Sequencing machines often overestimate the quality to assign to these resulting in " + isRich +
                "variants being called with much lower p-values than they should have.<br>" +
                "<br>" +
                "This setting reduces the quality of end bases by this percentage a number of times " + isRich +
                "equal to the homopolymer length-1. Bases near the end of long homopolymers at least 5" + isRich +
                "bases long have their quality reduced once.<br>" +
                "<br>" +
                "For example if there is a homopolymer GGGGG with quality values 30,30,28,26,20. " + isRich +
                "Geneious first makes these symmetrical to give 20,26,28,26,20. If the quality reduction " + isRich +
                "is set to 30%, then the quality of the end bases are reduced by 30% 4 times and the 2nd " + isRich +
                "to end bases 1 time, to give 4,18,28,18,4." +
                "</html>";
    }

    /**
     * The calculate checkbox can be edited only while the maximum p-value filter is unchecked.
     * Both filter rows are then redrawn, because their label state depends on the checkbox values.
     */
    private void updatePValueState() {
        calculatePValues.setEnabled(!((Boolean)maximumPValueFilter.enabledOption.getValue()));
        maximumPValueFilter.updateState();
        strandBiasFilter.updateState();
    }

    /**
     * Compares the selected value by equals against the approximate constant. Any other selection,
     * exact or both, returns true.
     */
    public boolean isPValueNotApproximate() {
        return ! ((OptionValue)pValueMethodOption.getValue()).equals(approximateMethodValue);
    }

    public boolean isPValueNotExact() {
        return ! ((OptionValue)pValueMethodOption.getValue()).equals(exactMethodValue);
    }

    public int getDefaultQuality() {
        return (Integer)defaultQualityOption.getValue();
    }
    /**
     * Formats 100 minus the probability returned for the default quality, times 100, with as many
     * decimals as needed to avoid showing 100, plus one more. For example, 99.0 gives "99" at 0
     * decimals, then "99.0"; 99.99 rounds to "100" and "100.0" before "99.99", then ends as
     * "99.990".
     */
    private void updateQualityPercentLabel() {
        double percent = 100 - ExactProbabilities.phredProbability(getDefaultQuality()).doubleValue() * 100;
        String text = "";
        boolean done = false;
        // If every format from 0 to 9 decimals still starts with "100", the loop ends without
        // breaking and keeps the 9-decimal text.
        for (int i = 0; i < 10; i++) {
            text = String.format("%1." + i + "f", percent);
            if(done) {
                break;
            }
            if(!text.startsWith("100")) {
                done = true;
            }
        }
        qualityPercentLabel.setValue("(" + text + "% correct)");
    }

    public boolean isCalculatePValues() {
        return (Boolean)calculatePValues.getValue();
    }

    /**
     * Returns the exponent even when the filter is unchecked. getMaximumPValue is the gated form.
     */
    public int getMaximumPValueExponent() {
        return (Integer)maximumPValueFilter.valueOption.getValue();
    }

    /**
     * Builds 1 with the exponent as scale, so 6 gives 1E-6 (0.000001). It returns null when the
     * filter is unchecked, so null means no p-value limit.
     */
    public BigDecimal getMaximumPValue() {
        if((Boolean)maximumPValueFilter.enabledOption.getValue()) {
            return new BigDecimal(BigInteger.ONE, (Integer)maximumPValueFilter.valueOption.getValue());
        }
        return null;
    }

    /**
     * Same construction as getMaximumPValue. The default exponent 5 gives 1E-5, and null is
     * returned when the strand-bias filter is off.
     */
    public BigDecimal getStrandBiasMinimumValue() {
        if((Boolean)strandBiasFilter.enabledOption.getValue()) {
            return new BigDecimal(BigInteger.ONE, (Integer)strandBiasFilter.valueOption.getValue());
        }
        return null;
    }

    /**
     * Always parses, because the first argument is true. A blank list yields an empty list.
     */
    public List<String> getQualifiersToCopy() {
        return parseCommaList(true, (String)qualifiersToCopy.getValue());
    }

    /**
     * Adds an empty label marked advanced that fills the rest of the row. It keeps the preceding
     * controls left-aligned inside each horizontal group.
     */
    private static void addSpacer(Options advancedOptions) {
        Option space = advancedOptions.addLabel("");
        space.setFillHorizontalSpace(true);
        space.setAdvanced(true);
    }

    /**
     * Both effect-based find modes need translation analysis turned on and the reference kept. The
     * two values are always enabled or disabled together.
     */
    private void updateEffectOptionsEnabled() {
        synonymousOnlyValue.setEnabled((Boolean)analyzeTranslationEffects.getValue() && !(Boolean)ignoreReferenceSequence.getValue());
        nonSynonymousOnlyValue.setEnabled((Boolean) analyzeTranslationEffects.getValue() && !(Boolean) ignoreReferenceSequence.getValue());
    }

    /**
     * Gated by the construction flag, so a stored true is ignored without a reference sequence.
     */
    public boolean isSnpsOnly() {
        return hasReferenceSequence && (Boolean)snpsOnly.getValue();
    }

    public void setSnpsOnly(boolean snpsOnl) {
        this.snpsOnly.setValue(snpsOnl);
    }

    public boolean isMergeAdjacentVariations() {
        return (Boolean)mergeAdjacentVariations.getValue();
    }

    /**
     * Returns 0 when the checkbox is off, so callers get no minimum instead of the stored count.
     * For example, a stored 5 with the box unchecked reads as 0.
     */
    public int getMinimumCoverage() {
        return (Boolean)applyMinimumCoverage.getValue() ? (Integer) minimumCoverageOption.getValue() : 0;
    }

    /**
     * Returns 0 when unchecked. Otherwise it returns the stored fraction, default 0.25.
     */
    public double getMinimumFrequency() {
        return (Boolean)applyMinimumFrequency.getValue() ? (Double)minimumFrequencyOption.getValue() : 0;
    }

    public boolean isIgnoreTrims() {
        return(Boolean)ignoreTrims.getValue();
    }

    /**
     * True for the inside-CDS, synonymous and non-synonymous selections, since each limits results
     * to CDS regions. It is false for everywhere and whenever there is no reference.
     */
    public boolean isFindingOnlyInsideCds() {
        return hasReferenceSequence && !findWhereOption.getValue().equals(everywhereValue);
    }
    /**
     * Non-synonymous variants are dropped only when synonymous-only is selected. Selecting
     * synonymous-only makes this true and isFindingAllButSynonymous false.
     */
    public boolean isFindingAllButNonSynonymous() {
        return hasReferenceSequence && !findWhereOption.getValue().equals(nonSynonymousOnlyValue);
    }
    public boolean isFindingAllButSynonymous() {
        return hasReferenceSequence && !findWhereOption.getValue().equals(synonymousOnlyValue);
    }

    /**
     * Declared down here but assigned in the constructor. Both fields are package-private, so
     * other classes in the package can reach them.
     */
    ComboBoxOption<GeneticCodeOption> geneticCodeOption;
    BooleanOption analyzeTranslationEffects;

    /**
     * Returns null without a reference sequence. Otherwise it returns the result of a() on the
     * selected combo value.
     */
    public GeneticCode getGeneticCode() {
       return hasReferenceSequence ? geneticCodeOption.getValue().a() : null;
    }

    /**
     * Reads the stored checkbox value. Because it only checks the reference flag, a true stored
     * value counts even when the checkbox is disabled for lack of CDS annotations.
     */
    public boolean isAnalyzeTranslationEffects() {
        return hasReferenceSequence && analyzeTranslationEffects.getValue();
    }

    /**
     * An unchecked box gives an empty list rather than the default "motif".
     */
    public List<String> getOnlyInAnnotationTypes() {
        return parseCommaList(isOnlyInAnnotationTypes.getValue(), onlyInAnnotationTypes.getValue());
    }

    public List<String> getIgnoredAnnotationTypes() {
        return parseCommaList(isIgnoreAnnotationTypes.getValue(), ignoreAnnotationTypes.getValue());
    }

    /**
     * Splits on commas and trims each piece. For example, "gene, product,,note" gives [gene,
     * product, note]: StringTokenizer skips empty runs between consecutive commas, but a piece of
     * only spaces becomes an empty string after trim. When include is false it returns an empty
     * list without reading the string.
     */
    private static List<String> parseCommaList(boolean include, String ignoreAnnotationTypes) {
        if(!include) {
            return Collections.emptyList();
        }

        List<String> ignoredAnnotationTypes = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(ignoreAnnotationTypes, ",", false);
        while(tokenizer.hasMoreTokens()) {
            ignoredAnnotationTypes.add(tokenizer.nextToken().trim());
        }

        return ignoredAnnotationTypes;
    }


    public boolean isSeparateAnnotationsForEachVariation() {
        return (Boolean)separateAnnotationsForEachVariation.getValue();
    }

    /**
     * Always false when no range was passed to the constructor, because the checkbox was forced
     * off then.
     */
    public boolean isFindInSelectedRegionOnly() {
        return (Boolean)findInSelectedRegionOnly.getValue();
    }

    /**
     * Also checks the apply box. Without that, getMinimumCoverage would keep returning 0 despite
     * the new value.
     */
    public void setMinimumCoverage(int minimumCoverage) {
        applyMinimumCoverage.setValue(true);
        minimumCoverageOption.setValue(minimumCoverage);
    }

    /**
     * Like setMinimumCoverage, it checks the apply box so the new fraction is actually reported.
     */
    public void setMinimumFrequency(double minimumFrequency) {
        applyMinimumFrequency.setValue(true);
        minimumFrequencyOption.setValue(minimumFrequency);
    }

    /**
     * Changing the checkbox fires the listener that disables or enables calculatePValues through
     * updatePValueState.
     */
    public void setMaximumPValueEnabled(boolean value) {
        maximumPValueFilter.enabledOption.setValue(value);
    }

    public void setStrandBiasEnabled(boolean value) {
        strandBiasFilter.enabledOption.setValue(value);
    }

    /**
     * Checks the filter as well, so setting an exponent always turns the p-value limit on.
     */
    public void setMaximumPValueExponent(int maximumPValueExponent) {
        maximumPValueFilter.enabledOption.setValue(true);
        maximumPValueFilter.valueOption.setValue(maximumPValueExponent);
    }

    /**
     * The change listener then recomputes the translation checkbox and the effect-based find
     * modes.
     */
    public void setIgnoreReferenceSequence(boolean ignoreReferenceSequence) {
        this.ignoreReferenceSequence.setValue(ignoreReferenceSequence);
    }

    /**
     * null turns the restriction off and leaves the stored text as it was, while any non-null
     * string turns it on and replaces the list.
     */
    public void setIgnoredAnnotationTypes(String ignoredAnnotationTypes) {
        isIgnoreAnnotationTypes.setValue(ignoredAnnotationTypes != null);
        if (ignoredAnnotationTypes != null) {
            ignoreAnnotationTypes.setValue(ignoredAnnotationTypes);
        }
    }

    /**
     * null turns the only-in restriction off and keeps the existing text. The range set by
     * setOnlyFindInRange stays stored either way.
     */
    public void setOnlyInAnnotationTypes(String onlyInAnnotationTypes) {
        isOnlyInAnnotationTypes.setValue(onlyInAnnotationTypes != null);
        if (onlyInAnnotationTypes != null) {
            this.onlyInAnnotationTypes.setValue(onlyInAnnotationTypes);
        }
    }

    /**
     * Returns the stored distance in bases even when the only-in restriction is off.
     */
    public int getOnlyFindInRange() {
        return (Integer)onlyFindInRangeOption.getValue();
    }

    public void setOnlyFindInRange(int onlyFindInRange) {
        onlyFindInRangeOption.setValue(onlyFindInRange);
    }

    public Options getAdvancedOptions() {
        return advancedOptions;
    }

    /**
     * When the maximum p-value filter is checked, the checkbox is disabled but still takes this
     * value.
     */
    public void setCalculatePValues(boolean calculatePValues) {
        this.calculatePValues.setValue(calculatePValues);
    }

    /**
     * Reads the threshold spinner, which only the strand-bias filter has. Values range from 50 to
     * 99.
     */
    public int getStrandBiasThreshold() {
        return (Integer)strandBiasFilter.thresholdOption.getValue();
    }

    public void setStrandBiasThreshold(int threshold) {
        strandBiasFilter.thresholdOption.setValue(threshold);
    }

    public boolean isRecordSequenceNames() {
        return (Boolean)recordSequenceNames.getValue();
    }

    public void setRecordSequenceNames(boolean recordSequenceNames) {
        this.recordSequenceNames.setValue(recordSequenceNames);
    }

    /**
     * Also checks the enabling box, so the percentage is applied.
     */
    public void setHomoPolymerReductionPercentage(int percentage) {
        homoPolymerReductionEnabled.setValue(true);
        homoPolymerReductionPercentage.setValue(percentage);
    }

    /**
     * Returns the stored value even when the checkbox was disabled because reads were not mapped
     * as single best.
     */
    public boolean isIgnoreMultiMappedReads() {
        return (Boolean)ignoreMultiMappedReads.getValue();
    }

    public void setIgnoreMultiMappedReads(boolean ignoreMultiMappedReads) {
        this.ignoreMultiMappedReads.setValue(ignoreMultiMappedReads);
    }

    public boolean isNucleotide() {
        return isNucleotide;
    }

    /**
     * Also checks the enabling box, so the new percentage takes effect.
     */
    public void setExcludeDistantPairedReadsPercent(int percent) {
        excludeDistantPairedReadsOption.setValue(true);
        excludeDistantPercentOption.setValue(percent);
    }
    
    public boolean isExcludeDistantPairedReads() {
        return (Boolean)excludeDistantPairedReadsOption.getValue();
    }

    /**
     * Not gated by the enabling checkbox. Check isExcludeDistantPairedReads before using the
     * percentage.
     */
    public int getExcludeDistantPairedReadsPercent() {
        return (Integer)excludeDistantPercentOption.getValue();
    }
}
