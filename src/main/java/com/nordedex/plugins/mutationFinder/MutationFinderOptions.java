/*
 * Builds the settings panel for a variant-finding annotation generator and turns it into typed
 * values for the caller. The constructor takes flags about the input (nucleotide or not, reference
 * present, CDS present, current selection, contig or alignment). It uses them to enable, disable
 * or force options in three child groups: finding polymorphisms, translation effects and advanced
 * settings. A change listener on the translation-effects checkbox keeps the synonymous and
 * non-synonymous choices in step with it. Several getters also check isNucleotide, so on
 * non-nucleotide input they return false or null whatever the panel shows.
 */
package com.nordedex.plugins.mutationFinder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.utilities.GeneticCodeOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

public class MutationFinderOptions extends Options {
    Options.IntegerOption minimumCoverage;
    Options.DoubleOption minimumFrequency;
    Options.BooleanOption ignoreTrims;
    Options.ComboBoxOption<GeneticCodeOption> geneticCode;
    Options.BooleanOption analyzeTranslationEffects;

    private Options.BooleanOption snpsOnly;
    private Options.BooleanOption mergeAdjacentVariations;
    /**
     * Kept so the getters can override panel values for non-nucleotide input, since disabling a
     * control alone does not change the value it holds.
     */
    private final boolean isNucleotide;

    /**
     * These four entries are the choices for findWhere, and the getters match the current choice
     * against these same instances with equals; everywhere is also the fallback value.
     */
    private final OptionValue everywhere = new OptionValue("everywhere", "Inside & Outside CDS");
    final OptionValue onlyInsideCds = new OptionValue("onlyInsideCds", "Only inside CDS");
    private final OptionValue synonymousOnly = new OptionValue("synonymousOnly", "Synonymous only", "silent polymorhisms in CDS annotations");
    private final OptionValue nonSynonymousOnly = new OptionValue("nonSynonymousOnly", "Non-synonymous only", "non-silent polymorhisms in CDS annotations");
    Options.ComboBoxOption<OptionValue> findWhere;
    private Options.BooleanOption findInSelectedRegionOnly;

    Options.BooleanOption separateAnnotationsForEachVariation;

    final Options.BooleanOption ignoreAnnotationTypesFlag;
    final Options.StringOption ignoreAnnotationTypes;
    final Options.BooleanOption onlyInAnnotationTypesFlag;
    final Options.StringOption onlyInAnnotationTypes;

    /**
     * hasCdsWithReference is true only when both a reference and CDS annotations exist; the
     * CDS-based findWhere entries require both.
     */
    public MutationFinderOptions(boolean isNucleotide, boolean hasReference, boolean hasCds, SequenceAnnotationGenerator.SelectionRange selectionRange, boolean isContig) {
        this.isNucleotide = isNucleotide;
        boolean hasCdsWithReference = hasReference && hasCds;

        Options coverageOptions = addChildOptions("findPolymorphisms", "Find Polymorphisms", "");
        // Defaults to 10 reads and accepts 1 up to Integer.MAX_VALUE, so zero coverage can never
        // be entered.
        minimumCoverage = coverageOptions.addIntegerOption("minimumCoverage", "Minimum Coverage", 10,  1, Integer.MAX_VALUE);
        minimumCoverage.setDescription("The minimum number of reads (that meet the minimum quality criteria) that must cover a base to consider calling a variation/SNP");

        // A fraction, not a percentage: the default 0.25 means a base must appear in at least a
        // quarter of the covering reads.
        minimumFrequency = coverageOptions.addDoubleOption("minimumFrequency", "Minimum Variant Frequency", 0.25D, 0.0, 1.0D);
        minimumFrequency.setIncrement(0.05D);
        minimumFrequency.setDescription("The minimum fraction of reads that must contain a base for it to be called as a variation");

        String refNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence.";
        String cdsNote = "<br><br>This option is only available on nucleotide contigs/alignments that have a reference sequence which has CDS annotations.";
        String refOnlyNote = "<br><br>This option is only available on contigs/alignments that have a reference sequence";
        findWhere = coverageOptions.addComboBoxOption("findWhere", "Find Polymorphisms", Arrays.asList(everywhere, onlyInsideCds, synonymousOnly, nonSynonymousOnly), everywhere);
        findWhere.setDescription("<html>Specifies where to find polymorphisms based on CDS annotations in the reference sequence" + cdsNote + "<html>");
        // Entries are enabled one by one, so everywhere stays selectable even when the other three
        // are not.
        onlyInsideCds.setEnabled(hasCdsWithReference);
        synonymousOnly.setEnabled(hasCdsWithReference);
        nonSynonymousOnly.setEnabled(hasCdsWithReference);
        // Without a CDS-bearing reference the saved preference is not restored, so a remembered
        // CDS-only choice cannot carry over; the value is forced to everywhere.
        if(!hasCdsWithReference) {
            findWhere.setRestorePreferenceApplies(false);
            findWhere.setValue(everywhere);
        }
        findWhere.setDisabledValue(everywhere);

        // The label suffix describes the selection: two intervals give " (2 intervals)", one
        // interval gives its own text form, and an empty interval list leaves the label plain
        // while the option stays enabled.
        String selectionSuffix = "";
        if(selectionRange != null) {
            List<Interval> intervals = selectionRange.getResidueIntervals();
            if(!intervals.isEmpty()) {
                if(intervals.size() > 1) {
                    selectionSuffix = " (" + intervals.size() + " intervals)";
                } else {
                    selectionSuffix = " (" + new SequenceAnnotationInterval(intervals.get(0)).toString() + ")";
                }
            }
        }
        findInSelectedRegionOnly = coverageOptions.addBooleanOption("findInSelectedRegionOnly", "In selected region only" + selectionSuffix, false);
        findInSelectedRegionOnly.setDescription("Excludes polymorphisms found outside of the selected region. Only the horizontal aspect of the selection is taken into account.");
        // With no selection at all, the checkbox is forced off, disabled and not restored from
        // preferences, so isFindInSelectedRegionOnly reports false.
        if(selectionRange == null) {
            findInSelectedRegionOnly.setRestorePreferenceApplies(false);
            findInSelectedRegionOnly.setValue(false);
            findInSelectedRegionOnly.setEnabled(false);
        }

        if(!hasCds) {
            String kind = isContig ? "contig" : "alignment";
            coverageOptions.addLabelWithIcon("<html><font color='gray'>This " + kind + " does not have a reference sequence with<br>CDS annotations so some options are unavailable.</font></html>", IconUtilities.getIcons("info16.png"));
        }

        // Added to the root options rather than a child group and hidden, so it always keeps its
        // default of true unless the code sets it.
        ignoreTrims = addBooleanOption("ignoreTrims", "Ignore trimmed regions", true);
        ignoreTrims.setVisible(false);

        Options cdsOptions = addChildOptions("analyzeTranslations", "Analyze Effects on Translations", "");
        analyzeTranslationEffects = cdsOptions.addBooleanOption("analyzeTranslationEffects", "Analyze effect of polymorphisms on translations", true);
        analyzeTranslationEffects.setDescription("<html>For regions annotated with CDS annotations the effects the variations on " +
                "the translation are analyzed too to identify for example silent vs non-silent mutations. This option is slow on very large contigs. " + cdsNote + "</html>");
        // Reported as false whenever the checkbox is disabled, regardless of its stored value.
        analyzeTranslationEffects.setDisabledValue(false);
        analyzeTranslationEffects.setSpanningComponent(true);
        geneticCode = GeneticCodeOption.addGeneticCodeOption(cdsOptions, "defaultGeneticCode", "Default Genetic Code");
        geneticCode.setDescription("<html>The default genetic code to use when analyzing the effects of translations for CDS " +
                "annotations that don't already specify their genetic code. " + cdsNote + "</html>");
        // The genetic code is enabled only for nucleotide input with a reference; addDependent
        // then also ties it to the translation-effects checkbox.
        geneticCode.setEnabled(hasReference && isNucleotide);
        analyzeTranslationEffects.addDependent(geneticCode, true);

        // Needs a CDS-bearing reference in addition to the conditions used for the genetic code.
        analyzeTranslationEffects.setEnabled(hasReference && isNucleotide && hasCdsWithReference);

        Options advancedOptions = addChildOptions("advanced", "Advanced", "");

        // Each advanced row is aligned horizontally and ends with a spacer label that takes up the
        // remaining width.
        advancedOptions.beginAlignHorizontally(null, false);
        snpsOnly = advancedOptions.addBooleanOption("snpsOnly", "Only Find SNPs", false);
        snpsOnly.setDescription("<html>Only finds variations that are a single base long and are not insertions or deletions. " + refNote + "</html>");
        snpsOnly.setAdvanced(true);
        snpsOnly.setEnabled(hasReference && isNucleotide);
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        mergeAdjacentVariations = advancedOptions.addBooleanOption("mergeAdjacentVariations", "Merge adjacent variations", true);
        mergeAdjacentVariations.setDescription("<html>Directly adjacent variations (that have only a single variation and are not from separate coding regions) are merged into a single annotation as<br>" +
                "long as the variation is on the same subset of reads (with a small tolerance for read errors). This option must be on to find tandem repeat variations. " + refOnlyNote + "</html>");
        mergeAdjacentVariations.setAdvanced(true);
        mergeAdjacentVariations.setEnabled(hasReference);
        // Runs after the enabled states set earlier, so from here on the synonymous and
        // non-synonymous entries follow the checkbox value rather than hasCdsWithReference alone;
        // the listener below repeats this on every change.
        updateCdsOptions();
        analyzeTranslationEffects.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateCdsOptions();
            }
        });
        addSpacerLabel(advancedOptions);

        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        separateAnnotationsForEachVariation = advancedOptions.addBooleanOption("separateAnnotationsForEachVariation", "Use separate annotations for each variant at a position", false);
        separateAnnotationsForEachVariation.setAdvanced(true);
        separateAnnotationsForEachVariation.setDescription("If for a given position contains multiple variations (e.g. a heterozygote) then create a separate annotation " +
                "for each variation rather than merging them in a single annotation. Variations spread across multiple columns or in regions where translation effects are analyzed are not merged.");
        addSpacerLabel(advancedOptions);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, false);
        ignoreAnnotationTypesFlag = advancedOptions.addBooleanOption("isIgnoreAnnotationTypes", "Don't find variations in annotation types", false);
        ignoreAnnotationTypesFlag.setDisabledValue(false);
        // The default text is one annotation type name; the string is split on commas by
        // parseAnnotationTypes.
        ignoreAnnotationTypes = advancedOptions.addStringOption("ignoreAnnotationTypes", "", "Coverage - High");
        ignoreAnnotationTypes.setDescription("<html>A comma separated list of annotation types on the reference sequence in which variations should not be found." + refOnlyNote + "</html>");
        ignoreAnnotationTypesFlag.setDescription(ignoreAnnotationTypes.getDescription());
        ignoreAnnotationTypesFlag.setAdvanced(true);
        ignoreAnnotationTypes.setAdvanced(true);
        // The text field is tied to its checkbox through addDependent, and a disabled checkbox
        // reads as false, so no types are ignored when there is no reference.
        ignoreAnnotationTypesFlag.addDependent(ignoreAnnotationTypes, true);
        advancedOptions.endAlignHorizontally();
        ignoreAnnotationTypesFlag.setEnabled(hasReference);

        advancedOptions.beginAlignHorizontally(null, false);
        onlyInAnnotationTypesFlag = advancedOptions.addBooleanOption("isOnlyInAnnotationTypes", "Only find variations in annotation types", false);
        onlyInAnnotationTypesFlag.setDisabledValue(false);

        // Same pattern as the ignore list, but the listed types are the only places where
        // variations are kept.
        onlyInAnnotationTypes = advancedOptions.addStringOption("onlyInAnnotationTypes", "", "motif");
        onlyInAnnotationTypes.setDescription("<html>A comma separated list of annotation types on the reference sequence in which variations must" +
                "<br>be found. Variations not in one of these annotation types will be ignored." +
                "<br><br>This could be used for example with methylation analysis of bisulfite sequencing data where" +
                "<br>you first annotate CG motifs on your reference sequence using the motif finder." +
                "<br><br>This option is only available on contigs/alignments that have a reference sequence");
        onlyInAnnotationTypesFlag.setDescription(onlyInAnnotationTypes.getDescription());
        onlyInAnnotationTypesFlag.setAdvanced(true);
        onlyInAnnotationTypes.setAdvanced(true);
        onlyInAnnotationTypesFlag.addDependent(onlyInAnnotationTypes, true);
        advancedOptions.endAlignHorizontally();
        onlyInAnnotationTypesFlag.setEnabled(hasReference);
    }

    /**
     * Adds an empty label that fills the row's spare width; marking it advanced keeps it shown or
     * hidden together with the advanced row it pads.
     */
    private static void addSpacerLabel(Options options) {
        Options.Option option = options.addLabel("");
        option.setFillHorizontalSpace(true);
        option.setAdvanced(true);
    }

    /**
     * Reads the checkbox value, not its enabled state, so the synonymous entries follow whatever
     * the box currently holds.
     */
    private void updateCdsOptions() {
        synonymousOnly.setEnabled((Boolean)analyzeTranslationEffects.getValue());
        nonSynonymousOnly.setEnabled((Boolean)analyzeTranslationEffects.getValue());
    }

    /**
     * Always false for non-nucleotide input, even if the checkbox holds true.
     */
    public boolean isSnpsOnly() {
        return isNucleotide && (Boolean)snpsOnly.getValue();
    }

    public boolean isMergeAdjacentVariations() {
        return (Boolean)mergeAdjacentVariations.getValue();
    }

    public int getMinimumCoverage() {
        return (Integer)minimumCoverage.getValue();
    }

    public double getMinimumFrequency() {
        return (Double)minimumFrequency.getValue();
    }

    /**
     * True for every findWhere choice except everywhere, so synonymous-only and
     * non-synonymous-only also limit the search to CDS regions.
     */
    public boolean isLimitedToCds() {
        return isNucleotide && !findWhere.getValue().equals(everywhere);
    }

    /**
     * False only when non-synonymous only is chosen; for example everywhere and onlyInsideCds both
     * report synonymous changes.
     */
    public boolean reportsSynonymous() {
        return isNucleotide && !findWhere.getValue().equals(nonSynonymousOnly);
    }

    /**
     * Mirror of reportsSynonymous: false only when synonymous only is chosen.
     */
    public boolean reportsNonSynonymous() {
        return isNucleotide && !findWhere.getValue().equals(synonymousOnly);
    }

    /**
     * Returns null for non-nucleotide input, so callers must handle a missing code.
     */
    public GeneticCode getGeneticCode() {
        return isNucleotide ? geneticCode.getValue().getGeneticCode() : null;
    }

    public boolean isAnalyzeTranslationEffects() {
        return isNucleotide && (Boolean)analyzeTranslationEffects.getValue();
    }

    /**
     * Returns an empty list when the checkbox is off, whatever text the field holds.
     */
    public List<String> getOnlyInAnnotationTypes() {
        return parseAnnotationTypes((Boolean)onlyInAnnotationTypesFlag.getValue(), (String) onlyInAnnotationTypes.getValue());
    }

    public List<String> getIgnoredAnnotationTypes() {
        return parseAnnotationTypes((Boolean)ignoreAnnotationTypesFlag.getValue(), (String) ignoreAnnotationTypes.getValue());
    }

    /**
     * When disabled, returns the shared immutable empty list; otherwise a new mutable list.
     * StringTokenizer skips empty runs between commas, so "a,,b" gives two entries, and trim
     * removes spaces around each name, so "Coverage - High, motif" gives "Coverage - High" and
     * "motif".
     */
    private static List<String> parseAnnotationTypes(boolean enabled, String types) {
        if(!enabled) {
            return Collections.emptyList();
        }
        List<String> ignoreAnnotationTypes = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(types, ",", false);
        while(tokenizer.hasMoreTokens()) {
            ignoreAnnotationTypes.add(tokenizer.nextToken().trim());
        }
        return ignoreAnnotationTypes;
    }

    public boolean isSeparateAnnotationsForEachVariation() {
        return (Boolean) separateAnnotationsForEachVariation.getValue();
    }

    /**
     * Already false when there was no selection, because the constructor forced and disabled the
     * option.
     */
    public boolean isFindInSelectedRegionOnly() {
        return (Boolean)findInSelectedRegionOnly.getValue();
    }
}
