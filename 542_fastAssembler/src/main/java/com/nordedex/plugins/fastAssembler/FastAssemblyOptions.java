/*
 * Holds the settings for both de novo assembly and reference mapping, and lays them out as Swing
 * controls. The constructor picks defaults from the input size and calls buildOptions to register
 * the options and their dependencies. Change listeners then send each edit through
 * updateEnabledState, which enables, hides or, when passed true, resets the preset-controlled
 * fields from the selected sensitivity. Preset numbers come from static lookup methods keyed on
 * the sensitivity OptionValue, and many setters switch the combo to Custom before writing.
 * estimateMemory turns input sizes into a byte range that a polled label shows, and
 * areValuesGoodEnoughToContinue checks it again with dialogs before a run.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.blast.GeneiousBlast;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.alignment.AlignmentLimits;
import com.nordedex.geneious.common.alignment.GappedSequence;
import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.common.operations.sequencing.SequencingTechnologyOperation;
import com.nordedex.geneious.common.privateapi.RunMode;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * The options for the de novo assembler and the reference mapper
 */
@SuppressWarnings("unchecked")
public class FastAssemblyOptions extends Options {
    /**
     * Default coverage above which variant contigs are not merged.
     *
     * @see #getDontMergeVariantContigsMaxCoverage()
     */
    public static final int defaultCoverageLimit = 6;

    public static final boolean defaultEnabled = true;

    /**
     * Test runs lower the default junction support from 2 reads to 1. getStructuralHelpText quotes
     * this same constant, so the help text matches the default in both cases.
     */
    private static final int defaultMinimumJunctionSupport = TestGeneious.isRunningTest() ? 1 : 2;

    /**
     * The expansion word length must stay at least the index word length. Two listeners registered
     * near the end of buildOptions each push the other value to keep this true.
     */
    private IntegerOption expansionWordLengthOption, indexWordLengthOption;
    private BooleanOption allowGapsOption;
    private IntegerOption maxGapsPerReadOption;
    private IntegerOption maxMismatchesOption, maxAmbiguityOption;

    private IntegerOption maxGapSizeOption;
    private IntegerOption reanalyzeThresholdOption;
    private Option spacerLabel;

    /**
     * Total reference length is copied from inputProperties here and again on every input change.
     * estimateMemory sizes the reference index from it.
     */
    private long referenceSequencesLength;

    /**
     * Starts at 3 and changes only through setIterationCount. It is separate from the iteration
     * count chosen in the fine tuning combo, which getIterationsToRun reads.
     */
    private int iterationCount = 3;
    /**
     * The constructor fixes these by mode: reference mapping uses bounds 5..6 with a gap limit of
     * 4, and de novo uses 2..26 with no effective gap limit (Integer.MAX_VALUE). The two bounds
     * can later be overwritten through their setters.
     */
    private int lowerWordBound, upperWordBound, maxGapLimit;

    /**
     * Each preset is matched by equals in the is...Sensitivity helpers, and the static default
     * methods below map it to word lengths, gap limits, mismatch percentages and the other
     * preset-controlled values.
     */
    public static final OptionValue highestSensitivity = new OptionValue("highest", "Highest Sensitivity / Slow");
    public static final OptionValue highSensitivity = new OptionValue("high", "High Sensitivity / Medium");
    public static final OptionValue mediumSensitivity = new OptionValue("medium", "Medium Sensitivity / Fast");
    public static final OptionValue mediumLowSensitivity = new OptionValue("mediumLow", "Medium-Low Sensitivity / Fast");
    /**
     * Offered only in de novo mode. isLowSensitivity treats it the same as lowSensitivity, so
     * every lookup gives the same numbers; the one difference is the memory-vs-speed slider, which
     * starts at 2 instead of 5.
     */
    public static final OptionValue lowMemorySensitivity = new OptionValue("lowWithLowMemoryUsage", "Low Sensitivity / Fast");
    public static final OptionValue lowSensitivity = new OptionValue("low", "Low Sensitivity / Fastest");
    private static final OptionValue customSensitivity = new OptionValue("custom", "Custom Sensitivity");
    /**
     * Disabled, blank entry placed between the standard presets and Custom in the combo so the
     * list shows a visual break. getSensitivityLevel has no case for it and throws if it is ever
     * passed in.
     */
    private static final OptionValue dividerValue = new OptionValue("divider", "", "", false);

    /**
     * getPairedReadHandling and setPairedReadHandling translate these three choices to and from
     * GeneiousBlast.PairedReadHandling values.
     */
    private static final OptionValue bothMapValue = new OptionValue("bothMap", "both map");
    private static final OptionValue mapNearbyValue = new OptionValue("mapNearby", "map nearby", "Only map paired reads if they are in the correct orientation and within insertSize" + "\u00B1" + "insertSize*2");
    private static final OptionValue mapCloselyNearbyValue = new OptionValue("mapCloselyNearby", "map closely nearby", "Only map paired reads if they are in the correct orientation and within insertSize" + "\u00B1" +"insertSize/2");

    /**
     * Choices for a read that maps equally well to several places. noMapping is also registered as
     * the combo's disabled value; updateEnabledState disables the combo once the minimum mapping
     * quality reaches 4.
     */
    public static final OptionValue randomMapping = new OptionValue("mapRandomly", "Randomly", "The read will be mapped to a random one of the best locations");
    public static final OptionValue allMapping = new OptionValue("mapAll", "To all", "The read will be mapped to all of the best locations (this will distort consensus and variant calling)");
    public static final OptionValue noMapping = new OptionValue("mapNone", "To none", "The read will not be mapped");
    /**
     * Reference mapping offers standardSensitivityValues, which leaves out the low-memory preset.
     * De novo offers allSensitivityValues. Both lists end with the divider and Custom.
     */
    private static final List<OptionValue> standardSensitivityValues = Arrays.asList(highestSensitivity, highSensitivity, mediumSensitivity, mediumLowSensitivity, lowSensitivity, dividerValue, customSensitivity);
    private static final List<OptionValue> allSensitivityValues = Arrays.asList(highestSensitivity, highSensitivity, mediumSensitivity, mediumLowSensitivity, lowMemorySensitivity, lowSensitivity, dividerValue, customSensitivity);
    /**
     * Must stay at index 0 of fineTuningValues. The constructor's input listener and
     * setDisabledValue in buildOptions both address it by that position.
     */
    private final OptionValue noFineTuning = new OptionValue("fineTuningNone", "None (fast / read mapping)", "Reads are only individually aligned to the reference sequence");
    private final OptionValue gapAdjustmentMediumFineTuning = new OptionValue("fineTuningMedium", "Move some gaps (very slow)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other.");
    private final OptionValue gapAdjustmentMaximumFineTuning = new OptionValue("fineTuningMaximum", "Move many gaps (extremely slow)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other.");

    /**
     * Built once per instance by createFineTuningOptions in this order: None, a separator,
     * iteration counts from 2 to 100000, a separator, then the two gap-adjustment modes.
     */
    private final List<OptionValue> fineTuningValues;

    /**
     * Source of the selected preset. Setters that pick Custom write to this combo, and
     * updateEnabledState reads it to decide which fields the user may edit.
     */
    private ComboBoxOption<OptionValue> sensitivityOption;

    /**
     * Re-entry guard. updateEnabledState sets option values, and those fire change listeners that
     * call updateEnabledState again; while this flag is set, those nested calls return at once.
     */
    boolean updatingEnabledState = false;

    private Option<String, ? extends JComponent> customSettingsLabel;

    private BooleanOption filterRepeatsOption;
    private IntegerOption filterRepeatsSizeOption;
    private BooleanOption trimPairedOverhangsOption;
    private BooleanOption onlyUsePairedHitsDeNovoOption, onlyMapPairedHitsReferenceOption;
    private ComboBoxOption<OptionValue> pairedReadHandlingOption;
    private BooleanOption dontMergeVariantContigsOption, allowCircularContigsOption;
    private IntegerOption dontMergeVariantContigsMaxCoverageOption;
    private BooleanOption mergeHomopolymerVariantsOption;
    /**
     * Copy of the input sequence count, refreshed on every input change. It decides the size
     * adjustment for the sensitivity warning and feeds the de novo memory estimate.
     */
    private long numberOfSequences;

    private ComboBoxOption<OptionValue> multipleBestMatchesOption;
    private BooleanOption accuratelyMapReadsOption;
    private BooleanOption doMoreThoroughSearchingOption;
    private ComboBoxOption<OptionValue> fineTuningOption;
    /**
     * Holds a GLabel, created lazily in buildOptions, whose text and colour updateMemoryLabel
     * rewrites.
     */
    private Option memoryRequiredOption;
    /**
     * Fixed in the constructor from the sequence count. It supplies the initial values of all
     * preset-driven options and is the baseline that the sensitivity warning compares against.
     */
    private OptionValue defaultSensitivity;
    public static final String onlyPairedHitsLabel = "Only use paired hits during assembly";
    private static final String pairedDistancesLabel = "Use paired read distances to improve assembly";

    /**
     * Byte range written by estimateMemory and read by the memory label and the confirmation
     * dialogs. These values are stale until estimateMemory runs again.
     */
    private long lowerMemoryEstimate, upperMemoryEstimate;

    private BooleanOption applyMinOverlapOption;
    private IntegerOption minOverlapOption;
    private BooleanOption applyMinOverlapIdentityOption;
    private IntegerOption minOverlapIdentityOption;

    private boolean isReferenceSequenceAssembly;
    private AssemblerInput.Properties inputProperties;
    /**
     * May be null. When it is null or has no selected location, isLocationUnset is true and the
     * memory checks apply. Otherwise the memory label is shown grey and the memory and sensitivity
     * dialogs are skipped.
     */
    private final OperationLocationOptions locationOptions;

    public static final int shortSequenceLimit = 2;
    public static final int longSequenceLimit = 26;
    private LabelOption memoryWarningLabel;
    private IntegerSliderOption memoryVsSpeedOption;
    private Option lowMemoryUseLabel;
    private Option speedLabel;
    private long referenceSequenceCount;
    private BooleanOption produceScaffoldsOption;
    private BooleanOption linkShortOverlapsOption;

    private BooleanOption applyMinimumMappingQualityOption;
    private IntegerOption minimumMappingQualityOption;
    private IntegerOption maximumNovelIntronSizeOption;
    private ComboBoxOption<OptionValue> intronTypeOption;
    private BooleanOption findDeletionsOption;
    private IntegerOption maximumDeletionSizeOption;
    private BooleanOption findStructuralVariantsOption;
    private final boolean isRnaSeq;
    /**
     * A value of -1 means no override. The constructor loads it from a user preference whose key
     * ends in RNA or DNA. getMaxGapForAlignment returns it whenever it is 0 or more.
     */
    private int overrideMaximumGapSize;
    private RadioOption<OptionValue> rnaSeqMethodOption;
    private IntegerOption minimumJunctionSupportOption;
    private BooleanOption productionIncludeInsertionsOption;
    private IntegerOption minimumSequencesToCircularizeOption;

    /**
     * Treats any positive reference length as reference mapping. It builds input properties from
     * the fixed argument 100 and passes no location options.
     */
    public FastAssemblyOptions(int referenceSequenceLength) {
        this(referenceSequenceLength > 0, new AssemblerInput.Properties(100), null);
    }

    public FastAssemblyOptions(boolean isReferenceSequenceAssembly, AssemblerInput.Properties inputProperties, OperationLocationOptions locationOptions) {
        this(isReferenceSequenceAssembly, false, inputProperties, locationOptions);
    }

    /**
     * The name given to Options is picked by input size. For example, 5 sequences gives "few",
     * 2,000,000 gives "lotsAndLots", 5,000 gives "lots", and 500 or 0 gives "some", since
     * isFewSequences needs at least one sequence. lotsAndLots is tested before lots because every
     * count that passes it also passes isLotsOfSequences.
     */
    public FastAssemblyOptions(boolean isReferenceSequenceAssembly, boolean isRnaSeq, AssemblerInput.Properties inputProperties, OperationLocationOptions locationOptions) {
        super(FastAssemblyOptions.class, isFewSequences(inputProperties.getNumberOfSequences()) ? "few" : isLotsAndLotsOfSequences(inputProperties.getNumberOfSequences()) ? "lotsAndLots" : isLotsOfSequences(inputProperties.getNumberOfSequences()) ? "lots" : "some");
        this.isRnaSeq = isRnaSeq;
        // Reads the maximum-gap override for this mode. The default of -1 leaves
        // getMaxGapForAlignment on its computed limit.
        overrideMaximumGapSize = UserEditablePreferences.getIntSettingIfNotPresent("MapToReferenceStructuralVariants.overrideMaximumGapSizeToReplaceWithGaps"+ (isRnaSeq ? "RNA" : "DNA"), -1);
        this.locationOptions = locationOptions;
        if(isReferenceSequenceAssembly) {
            lowerWordBound = 5;
            upperWordBound = 6;
            maxGapLimit = 4;
        } else {
            lowerWordBound = 2;
            upperWordBound = 26;
            maxGapLimit = Integer.MAX_VALUE;
        }
        this.isReferenceSequenceAssembly = isReferenceSequenceAssembly;
        this.inputProperties = inputProperties;
        numberOfSequences = inputProperties.getNumberOfSequences();
        referenceSequencesLength = inputProperties.getReferenceSequencesLength();
        referenceSequenceCount = inputProperties.getNumberOfReferenceSequences();
        // For example, 8 sequences gives highest sensitivity, 3,000,000 gives medium-low, and 0 or
        // 50,000 gives medium.
        defaultSensitivity = isFewSequences(numberOfSequences) ? highestSensitivity :
                (isLotsAndLotsOfSequences(numberOfSequences) ? mediumLowSensitivity : mediumSensitivity);
        // Must run before buildOptions, because the fine tuning combo and
        // getDefaultFineTuningValue read this list.
        fineTuningValues = createFineTuningOptions();

        // Main and advanced options go into this same instance. The advanced ones are set apart
        // only by setAdvanced(true) and by their place in createAdvancedPanel.
        buildOptions(this, this);

        // On each input change, the cached sizes are re-read first so that estimateMemory, the
        // memory label and updateEnabledState all see the new counts.
        inputProperties.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                numberOfSequences = inputProperties.getNumberOfSequences();
                referenceSequencesLength = inputProperties.getReferenceSequencesLength();
                referenceSequenceCount = inputProperties.getNumberOfReferenceSequences();
                estimateMemory(null);
                refreshMemoryPanel();
                updateEnabledState(false);

                boolean areMultipleContigs = !inputProperties.isSingleInputContig();
                boolean iterationsDisabled = inputProperties.isAnyReferenceSequenceFromAnUndissolvedContig();
                // None can be chosen only when the input is more than one contig. Iteration counts
                // also need every reference to come from dissolved contigs. The two gap-adjustment
                // entries are not touched here.
                fineTuningValues.get(0).setEnabled(areMultipleContigs);
                for (OptionValue fineTuningValue : fineTuningValues) {
                    if(fineTuningValue instanceof FineTuningIterationsValue) {
                        fineTuningValue.setEnabled(areMultipleContigs && !iterationsDisabled);
                    }
                }
            }
        });
        // This returns early until createAdvancedPanel has set advancedPanelCreated, so at
        // construction time the call only takes effect if the panel already exists.
        refreshMemoryPanel();
        updateEnabledState(false);

        // A change of location affects whether memory is checked at all, so only the label needs
        // redrawing here.
        if(locationOptions != null) {
            locationOptions.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    refreshMemoryPanel();
                }
            });
        }
    }

    /**
     * Will enable the minimum mapping quality setting and set the quality to the one provided
     *
     * @param quality A mapping quality in the range 0 to 254
     */
    public void setMinimumMappingQuality(int quality) {
        // Turns the checkbox on first so that getMinimumMappingQuality reports the new value
        // rather than 0. A quality of 4 or more then disables the multiple-best-matches combo on
        // the next updateEnabledState.
        applyMinimumMappingQualityOption.setValue(true);
        minimumMappingQualityOption.setValue(quality);
    }

    /**
     * A fine tuning entry that carries an iteration count. For example, 5 gets the label "Iterate
     * up to 5 times" with a "Recommended - " tooltip, 3 gets "Iterate 3 times", counts of 100 or
     * more add "(slow)", and 1000 or more add "(very slow)". The id is "iterate_" plus the count.
     */
    private static class FineTuningIterationsValue extends OptionValue {
        private final int iterations;

        private FineTuningIterationsValue(int iterations) {
            super("iterate_" + iterations, "Iterate " + (iterations > 3 ? "up to " : "") + StringUtilities.commaFormat(iterations) + " times" + (iterations >= 1000 ? " (very slow)" : (iterations >= 100 ? " (slow)" : "")),
                    (iterations == 5 ? "Recommended - " : "") + "Maps reads to the consensus from the previous iteration");
            this.iterations = iterations;
        }
    }

    private List<OptionValue> createFineTuningOptions() {
        List<OptionValue> options = new ArrayList<OptionValue>();
        options.add(noFineTuning);
        options.add(new OptionValue("gap1", "", "", false));
        // getRecommendedFineTuningValue needs 5 in this array, and getFineTuningValue throws for
        // any count that is missing from it.
        for (int value : new int[]{2, 3, 5, 10, 25, 100, 1000, 10000, 100000}) {
            options.add(new FineTuningIterationsValue(value));
        }
        options.add(new OptionValue("gap2", "", "", false));
        options.add(gapAdjustmentMediumFineTuning);
        options.add(gapAdjustmentMaximumFineTuning);
        return options;
    }

    /**
     * Linear search through the iteration entries. A count not offered, for example 4, throws
     * IllegalArgumentException instead of returning null.
     */
    private OptionValue getFineTuningValue(int iterations) {
        for (OptionValue fineTuningValue : fineTuningValues) {
            if(fineTuningValue instanceof FineTuningIterationsValue) {
                FineTuningIterationsValue value = (FineTuningIterationsValue) fineTuningValue;
                if(iterations == value.iterations) {
                    return value;
                }
            }
        }
        throw new IllegalArgumentException("Can't find " + iterations);
    }

    /**
     * True when there are no location options or none is selected. In that case memory limits are
     * enforced and the label shows available memory.
     */
    private boolean isLocationUnset() {
        return locationOptions == null || locationOptions.getSelectedLocation() == null;
    }

    /**
     * Covers counts 1 to 10 only, so an empty input (0) is not treated as a few sequences and does
     * not get the highest-sensitivity default.
     */
    private static boolean isFewSequences(long count) {
        return count > 0 && count <= 10;
    }

    private static boolean isLotsOfSequences(long count) {
        return count >= 1000;
    }

    /**
     * Every count of 1,000,000 or more also passes isLotsOfSequences, so callers must test this
     * method first, as the constructor does.
     */
    private static boolean isLotsAndLotsOfSequences(long count) {
        return count >= 1000000;
    }

    /**
     * getIntronType returns the name of the chosen entry, for example "mRNA", in annotated-intron
     * mode.
     */
    private static final OptionValue mRnaValue = new OptionValue("mRNA", "mRNA");
    private static final OptionValue cdsValue = new OptionValue("CDS", "CDS");
    private static final OptionValue miRnaValue = new OptionValue("miRNA", "miRNA");
    private static final OptionValue ncRnaValue = new OptionValue("ncRNA", "ncRNA");
    private static final OptionValue rnaValue = new OptionValue("RNA", "RNA", "Any annotation type that ends with RNA");
    private static final OptionValue junctionValue = new OptionValue("Junction", "Junction");
    private static final String clickHelpHint = "Click the ? button for further details.";
    private static final String clickHelpBelowHint = "Click the ? button below for further details.";
    private static final String clickHelpAboveHint = "Click the ? button above for further details.";
    /**
     * These three radio choices select RNA-seq behaviour. isAnnotatedIntronMode, isNovelIntronMode
     * and isFusionGeneMode each compare the radio value against one of them.
     */
    private static final OptionValue spanAnnotationsValue = new OptionValue("spanAnnotations", "Span annotated", "Reads are still allowed to map anywhere, but may freely span annotated introns if that produces the best mapping. Click the ? button below for further details.");
    private static final OptionValue findIntronsValue = new OptionValue("findIntrons", "Find novel introns up to", "The maximum size of introns that will be discovered. Higher values are more likely produce false positives. Click the ? button below for further details.");
    private static final OptionValue findFusionGenesValue = new OptionValue("findFusionGenes", "Find fusion genes and novel introns", "Find fusion genes and novel introns of any size. May produce false positives. Click the ? button for further details.");

    /**
     * Options show up in the order they are added, so the layout follows this sequence. Order also
     * matters for dependencies: the discovery checkboxes must exist before fine tuning and overlap
     * identity register on them, and filterRepeatsOption must exist before its listener is added.
     */
    @SuppressWarnings({"unchecked"})
    public void buildOptions(Options options, Options advancedOptions) {

        String sensitivityDescription = "<html>Specifies a trade off between the time it takes to assemble and the accuracy of the assembly.<br>\n" +
                "Higher sensitivity is likely to result in more reads being assembled.\n";

        beginAlignHorizontally(null, false);
        // Reference mapping hides the low-memory preset because the memory-vs-speed slider exists
        // only in de novo mode.
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity:", isReferenceSequenceAssembly() ? standardSensitivityValues : allSensitivityValues, defaultSensitivity);

        sensitivityOption.setDescription(sensitivityDescription);
        addHelpButton("Choosing Sensitivity", getSensitivityHelpText());
        endAlignHorizontally();

        // Builds the structural-variant, deletion or RNA-seq controls. Their fields must exist
        // before the dependency calls further down.
        if(isReferenceSequenceAssembly()) {
            addDiscoveryOptions();
        }

        beginAlignHorizontally(null, false);
        // Test runs default to maximum gap adjustment; otherwise the default is the 5-iteration
        // entry from getRecommendedFineTuningValue.
        fineTuningOption = options.addComboBoxOption("fineTune", "Fine Tuning:", fineTuningValues, getDefaultFineTuningValue());
        // While the combo is disabled it is treated as None, so isFineTuningActive is false and
        // getIterationsToRun returns 1.
        fineTuningOption.setDisabledValue(fineTuningValues.get(0));
        fineTuningOption.setVisible(isReferenceSequenceAssembly);
        fineTuningOption.setDescription("Improves results by aligning reads to each other");
        if(isReferenceSequenceAssembly() && !isRnaSeq) {
            addHelpButton("Fine Tuning", getFineTuningHelpText());
            // Links fine tuning to both discovery checkboxes with the value false, which matches
            // the help text: fine tuning is unavailable while deletions or structural variants are
            // being found.
            findDeletionsOption.addDependent(fineTuningOption, false);
            findStructuralVariantsOption.addDependent(fineTuningOption, false);
        }
        endAlignHorizontally();

        options.beginAlignHorizontally(null, false);
        // The label is built lazily by the supplier, and its tooltip reuses the shared memory
        // advice. Its text is filled in later by updateMemoryLabel.
        memoryRequiredOption = options.addCustomComponent(() -> {
            JLabel label = new GLabel("Memory Required");
            label.setToolTipText(getMemoryAdvice());
            return label;
        });

        options.endAlignHorizontally();

        // Starts hidden. updateEnabledState shows it when the chosen preset is too far above the
        // default, and swaps in the stronger wording when it is two or more levels above.
        memoryWarningLabel = addLabelWithIcon(getSensitivityWarning(false), StandardIcons.warning.getIcons());
        memoryWarningLabel.setVisible(false);

        // The memory vs speed trade off only applies to de novo assembly
        if (!isReferenceSequenceAssembly()) {
            advancedOptions.beginAlignHorizontally("", false);
            lowMemoryUseLabel = advancedOptions.addLabel("Low Memory Use");
            lowMemoryUseLabel.setAdvanced(true);
            // Slider from 1 to 5. It starts at 2 for the low-memory preset and at 5 otherwise.
            // estimateMemory and getMemorySpeedFactor read it, and only in de novo mode.
            memoryVsSpeedOption = new IntegerSliderOption("memoryVsSpeed", "", 1, 5, getMemoryVsSpeedValue(defaultSensitivity));
            memoryVsSpeedOption.setAdvanced(true);
            advancedOptions.addCustomOption(memoryVsSpeedOption);
            speedLabel = advancedOptions.addLabel("Speed");
            speedLabel.setAdvanced(true);
            advancedOptions.endAlignHorizontally();
            String memOptionDescription = "<html>Specifies a trade off between using lots of memory for fastest performance vs using less memory with slower performance.<br>The extreme values of this setting differ in memory usage/performance by very roughly a factor of 2.</html>";
            memoryVsSpeedOption.setDescription(memOptionDescription);
            lowMemoryUseLabel.setDescription(memOptionDescription);
            speedLabel.setDescription(memOptionDescription);
        }
        // Shown only while Custom is not selected, as a hint that the fields below are locked.
        // createPanel renders it in italics one point smaller.
        customSettingsLabel = advancedOptions.addLabel("<html>To specify any of the settings below, choose the <b>Custom Sensitivity</b> method&nbsp;&nbsp;</html>", true, true);
        customSettingsLabel.setAdvanced(true);

        int preferredWidth = 65;

        // Range 4 to 99. The preset default ranges from 10 (highest) to 24 (low or custom).
        // Together with the index word length it sets the indexing stride in getWordLengthGap.
        expansionWordLengthOption = advancedOptions.addIntegerOption("expansionWordLength", "Word Length:", getExpansionWordLength(defaultSensitivity), 4, 99);
        expansionWordLengthOption.setDescription("<html>Specifies the minimum number of consecutive bases that must match perfectly in order to find a match between 2 sequences.<br>A higher word length is faster but is less likely to find dissimilar matches.</html>");
        expansionWordLengthOption.setPreferredWidth(preferredWidth);
        expansionWordLengthOption.setAdvanced(true);

        // Range 4 to 15. The preset default ranges from 10 to 14. estimateMemory sizes a table of
        // 4^(length+1) entries from it, so each step up multiplies that term by 4.
        indexWordLengthOption = advancedOptions.addIntegerOption("indexWordLength", "Index Word Length:", getIndexWordLength(defaultSensitivity), 4, 15);
        indexWordLengthOption.setDescription("<html>Specifies the size of words (number of consecutive bases) in each sequence to put into an index for quickly finding all other sequences containing the same word.<br>A higher index word length is faster but uses more memory. This setting cannot be bigger than the word length.</html>");
        indexWordLengthOption.setAdvanced(true);
        indexWordLengthOption.setPreferredWidth(preferredWidth);
        // The option names get the suffix deNovo or Reference, and the reference flag passed on
        // picks the smaller reference thresholds for the repeat size.
        addFilterRepeatsOptions(advancedOptions, !isReferenceSequenceAssembly, defaultSensitivity).setPreferredWidth(preferredWidth);

        allowGapsOption = advancedOptions.addBooleanOption("allowGaps", "Allow Gaps", true);
        allowGapsOption.setAdvanced(true);

        maxGapsPerReadOption = advancedOptions.addIntegerOption("maxGapsPerRead", "Maximum Per Read:", getMaxGapsPerReadPercent(defaultSensitivity));
        maxGapsPerReadOption.setUnits("%");
        maxGapsPerReadOption.setAdvanced(true);
        maxGapsPerReadOption.setPreferredWidth(preferredWidth);

        // Range 0 to 99999. For example, medium sensitivity gives 50 for reference mapping and 2
        // for de novo.
        maxGapSizeOption = advancedOptions.addIntegerOption("maxGapSize", "Maximum Gap Size:",
                getMaxGapSizeDefault(defaultSensitivity, isReferenceSequenceAssembly()), 0, 99999);
        maxGapSizeOption.setAdvanced(true);
        maxGapSizeOption.setPreferredWidth(preferredWidth);
        // Both gap limits depend on allowGapsOption. getEffectiveMaxGapsPerRead also returns 0
        // when gaps are off.
        allowGapsOption.addDependent(maxGapsPerReadOption, true);
        allowGapsOption.addDependent(maxGapSizeOption, true);

        maxMismatchesOption = advancedOptions.addIntegerOption("maxMismatches", "Maximum Mismatches Per Read:", getMaxMismatchesPercent(defaultSensitivity), 0, 100);
        maxMismatchesOption.setUnits("%");
        maxMismatchesOption.setAdvanced(true);
        maxMismatchesOption.setPreferredWidth(preferredWidth);

        // Range 1 to 64. The presets give 16 for highest and high and 4 otherwise; the description
        // explains 16 as two N's at 4 states each.
        maxAmbiguityOption = advancedOptions.addIntegerOption("maxAmbiguity", "Maximum Ambiguity:", getMaxAmbiguity(defaultSensitivity), 1, 64);
        maxAmbiguityOption.setDescription("<html>The maximum ambiguity allowed in word matches.<br>For example to allow to 2 N's to match,the maximum ambiguity would need to be 16 (4 * 4 because N resolves to 4 different states)</html>");
        maxAmbiguityOption.setAdvanced(true);
        maxAmbiguityOption.setPreferredWidth(preferredWidth);

        // The overlap length counts only while this checkbox is on. Otherwise getMinOverlapLength
        // returns 0.
        applyMinOverlapOption = advancedOptions.addBooleanOption("applyMinOverlap", "Minimum Overlap:", false);
        applyMinOverlapOption.setDescription("Overlap (in base-pairs) that is required for a sequence to be assembled in to a contig");
        applyMinOverlapOption.setAdvanced(true);
        minOverlapOption = advancedOptions.addIntegerOption("minOverlap", "", 25, 1, 9999);
        minOverlapOption.setDescription(applyMinOverlapOption.getDescription());
        minOverlapOption.setAdvanced(true);
        minOverlapOption.setPreferredWidth(preferredWidth);
        applyMinOverlapOption.addDependent(minOverlapOption, true, true);

        // The description gets a mode-specific sentence appended, matching why updateEnabledState
        // or the discovery dependencies below disable this checkbox.
        applyMinOverlapIdentityOption = advancedOptions.addBooleanOption("applyMinOverlapPercentageIdentical", "Minimum Overlap Identity:", false);
        String identityDescription = "Minimum percentage of bases that must be identical in overlap region for a sequence to be assembled";
        if (isReferenceSequenceAssembly()) {
            if (isRnaSeq) {
                identityDescription += ". This option is not supported for RNA seq.";
            } else {
                identityDescription += ". This option is not supported when finding large deletions or structural variants.";
            }
        }
        applyMinOverlapIdentityOption.setDescription(identityDescription);
        applyMinOverlapIdentityOption.setAdvanced(true);
        applyMinOverlapIdentityOption.setDisabledValue(false);
        minOverlapIdentityOption = advancedOptions.addIntegerOption("minOverlapPercentageIdentical", "", 80, 0, 100);
        minOverlapIdentityOption.setDescription(applyMinOverlapIdentityOption.getDescription());
        minOverlapIdentityOption.setAdvanced(true);
        minOverlapIdentityOption.setUnits("%");
        applyMinOverlapIdentityOption.addDependent(minOverlapIdentityOption, true, true);
        minOverlapIdentityOption.setPreferredWidth(preferredWidth);

        // DNA reference mapping makes overlap identity depend on both discovery checkboxes being
        // false. RNA-seq disables it through updateEnabledState instead.
        if (isReferenceSequenceAssembly() && !isRnaSeq) {
            findDeletionsOption.addDependent(applyMinOverlapIdentityOption, false);
            findStructuralVariantsOption.addDependent(applyMinOverlapIdentityOption, false);
        }


        advancedOptions.beginAlignHorizontally(null, true);
        // Defaults to on only for highest and high sensitivity. It is visible only in reference
        // mapping.
        doMoreThoroughSearchingOption = advancedOptions.addBooleanOption("doMoreThoroughSearching", "Search more thoroughly for poor matching reads", shouldSearchThoroughly(defaultSensitivity));
        doMoreThoroughSearchingOption.setDescription("<html>If the first attempt at mapping a read to the reference sequence produces no reasonably good results,<br>" +
                "then perform a more thorough search (which takes about 20 times longer) for that read by searching for all words in the index that differ from the read by a single nucleotide.</html>");
        doMoreThoroughSearchingOption.setAdvanced(true);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, true);
        multipleBestMatchesOption = advancedOptions.addComboBoxOption("multipleBestMatches", "Map multiple best matches:", Arrays.asList(randomMapping, allMapping, noMapping), randomMapping);
        multipleBestMatchesOption.setDescription("<html>Specifies how to handle reads that map equally well to multiple locations.<br>" +
                "Note: A fixed random seed is used so that repeated assemblies on the same data using identical settings will produce consistent results.<br>" +
                "Note: Links from the contig back to the original reads are unsupported when mapping to all locations.<br>" +
                "Note: This setting is not available when 'Use paired read distances to improve assembly' is off.<br>" +
                "<b>Warning</b>: Mapping to multiple locations will distort consensus calling and variant finding frequencies. But they do provide an option to ignore reads mapped to multiple locations.</html>");
        multipleBestMatchesOption.setAdvanced(true);
        multipleBestMatchesOption.setDisabledValue(noMapping);

        // Added to this instance directly rather than to advancedOptions. The constructor passes
        // this for both, so the effect is the same there.
        applyMinimumMappingQualityOption = this.addBooleanOption("applyMinimumMappingQuality", "Minimum mapping quality:", false);
        applyMinimumMappingQualityOption.setAdvanced(true);
        applyMinimumMappingQualityOption.setDisabledValue(false);
        // Range 0 to 254, default 30. The value counts only while the checkbox above is on.
        minimumMappingQualityOption = this.addIntegerOption("minimumMappingQuality", "", 30, 0, 254);
        minimumMappingQualityOption.setPreferredWidth(preferredWidth);
        minimumMappingQualityOption.setAdvanced(true);
        applyMinimumMappingQualityOption.addDependent(minimumMappingQualityOption, true);
        String mappingQualityDescription = "<html>Specifies a minimum confidence that the mapping is correct in order to map the reads.<br>" +
                "A quality of 10 means 90% confidence the mapping is correct, 20 means 99% and 30 means 99.9%.<br>" +
                "When this is set to at least 4, a read with multiple best locations will never map since a<br>" +
                "quality of 3 means 50% confidence that the read is correctly mapped.</html>";
        applyMinimumMappingQualityOption.setDescription(mappingQualityDescription);
        minimumMappingQualityOption.setDescription(mappingQualityDescription);

        advancedOptions.endAlignHorizontally();

        // Created only for reference mapping. In de novo it stays null, which is why
        // updateEnabledState checks it for null and isAccuratelyMapReads returns true.
        if(isReferenceSequenceAssembly()) {
            accuratelyMapReadsOption = advancedOptions.addBooleanOption("accuratelyMapReadsWithErrorsToRepeatRegions", "Accurately map reads with errors to repeat regions", shouldAccuratelyMapRepeats(defaultSensitivity));
            accuratelyMapReadsOption.setDescription("If this setting is off, then occasionally reads containing read errors may map to an incorrect location around repetitive regions or have incorrect mapping qualities. This setting makes mapping about twice as slow.");
            accuratelyMapReadsOption.setAdvanced(true);
        } 

        // Reference-only advanced block. In de novo these fields stay null and updateEnabledState
        // checks them for null before use.
        if(isReferenceSequenceAssembly()) {
            advancedOptions.beginAlignHorizontally(null, true);
            trimPairedOverhangsOption = advancedOptions.addBooleanOption("trimPairedOverhangs", "Trim paired read overhangs", true);
            trimPairedOverhangsOption.setDescription("When the end of a read extends back past the start of its mate, soft trim that region since it is very likely to be adapter sequence. This happens if the read length is longer than the insert size.");
            trimPairedOverhangsOption.setAdvanced(true);
            advancedOptions.endAlignHorizontally();

            String discoveryType = isRnaSeq ? "intron / fusion gene" : "structural variant";
            advancedOptions.beginAlignHorizontally(null, true);
            productionIncludeInsertionsOption = advancedOptions.addBooleanOption("includeInsertionsInStructuralVariants", isRnaSeq ? "Include insertions with novel introns" : "Include insertions in structural variants", true);
            productionIncludeInsertionsOption .setAdvanced(true);
            productionIncludeInsertionsOption.setDisabledValue(false);
            productionIncludeInsertionsOption.setDescription("When discovering " + (isRnaSeq ? "novel introns" : "structural variants or large deletions")+
                    ", using the same system also detect insertions where the ends of a read map to nearby locations but the center of the read doesn't map");
            // Range 1 to 100000. Enabled only while structural discovery, novel introns or
            // deletion discovery is in use.
            minimumJunctionSupportOption = advancedOptions.addIntegerOption("minimumJunctionSupport", "Minimum support for " + discoveryType + " discovery:", defaultMinimumJunctionSupport, 1, 100000);
            minimumJunctionSupportOption.setDescription("<html>At least this many reads must support the discovery of a " + discoveryType + " in order for reads to use it during the next iteration. " +
                    "Junctions with lower support may still<br>" +
                    "be found in cases where other reads supported discovery of a slightly offset version of a junction, which allows that junction to be retained on the next pass.</html>");
            minimumJunctionSupportOption.setAdvanced(true);
            minimumJunctionSupportOption.setPreferredWidthForNumberOfDigits(6);
            minimumJunctionSupportOption.setUnits(" reads");
            advancedOptions.endAlignHorizontally();
        }
        // Range 0 to Integer.MAX_VALUE. The presets give 0, 4, 8 or 16 as sensitivity drops.
        // updateEnabledState shows it only in de novo mode.
        reanalyzeThresholdOption = advancedOptions.addIntegerOption("reanalyzeSequencesThreshold", "Reanalyze threshold:", getReanalyzeThreshold(defaultSensitivity), 0, Integer.MAX_VALUE);
        reanalyzeThresholdOption.setDescription("<html>Sequences are reanalyzed for new hits when the score of the best hit drops this much below the previous best hit.<br>This setting is used to improve performance with a very small chance the quality of the assembly will be reduced.<br>A value of 0 gives the best results, but is slowest. Higher values both reduce the work needed and increase the<br>amount of remaining work that can be spread over multiple CPUs. Setting this to 5 times the maximum read length<br>effectively disables reanalysis.</html>");
        reanalyzeThresholdOption.setAdvanced(true);
        reanalyzeThresholdOption.setPreferredWidth(preferredWidth);
        // Empty label that takes the reanalyze threshold's grid cell in reference layouts, so the
        // rows keep their shape.
        spacerLabel = advancedOptions.addLabel("");

        advancedOptions.beginAlignHorizontally(null, true);
        // Shown only in de novo mode and editable only under Custom with paired input. Its
        // disabled value is false.
        onlyUsePairedHitsDeNovoOption = advancedOptions.addBooleanOption("onlyUsePairedHitsDeNovo", onlyPairedHitsLabel, false);
        onlyUsePairedHitsDeNovoOption.setDescription("<html>When this setting is on, then once no more paired hits are found, the assembly finishes.<br>" +
                "This is useful to stop the assembly before it potentially starts incorrectly joining contigs based on unpaired overlaps.<br>" +
                "This setting should probably only be used if you have very high (50 fold or more) coverage using paired reads</html>");
        onlyUsePairedHitsDeNovoOption.setAdvanced(true);
        onlyUsePairedHitsDeNovoOption.setDisabledValue(false);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, true);
        // Shown only in reference mode. The combo starts on map nearby and is enabled only while
        // the checkbox is on.
        onlyMapPairedHitsReferenceOption = advancedOptions.addBooleanOption("onlyMapPairedHitsReference", "Only map paired reads which", false);
        pairedReadHandlingOption = advancedOptions.addComboBoxOption("onlyMapPairedHitsReferenceCombobox", "", Arrays.asList(mapCloselyNearbyValue, mapNearbyValue, bothMapValue), mapNearbyValue);
        onlyMapPairedHitsReferenceOption.setDescription("<html>When this setting is on, paired reads are only mapped to the reference sequence if they either map at approximately their expected distance or if they both map.<br>" +
                "When map nearby is selected, if only one sequence from a pair maps anywhere, it will be treated as unmapped.</html>");
        onlyMapPairedHitsReferenceOption.setAdvanced(true);
        pairedReadHandlingOption.setAdvanced(true);
        pairedReadHandlingOption.setDescription(onlyMapPairedHitsReferenceOption.getDescription());
        onlyMapPairedHitsReferenceOption.addDependent(pairedReadHandlingOption, true);
        advancedOptions.endAlignHorizontally();

        // De novo-only block. In reference mode these fields stay null.
        if(!isReferenceSequenceAssembly()) {
            advancedOptions.beginAlignHorizontally(null, true);
            dontMergeVariantContigsOption = advancedOptions.addBooleanOption("dontMergeVariantContigs", "Don't merge variants with coverage over approximately", true);

            String dontMergeContigDescription = "<html><p width=600>Usually the assembler will create separate contigs if for example you have 2 copies of a chromosome with only small variations between the 2 copies. Turn this option off to allow the assembler to combine them into a single contig as long as there aren't too many differences.<br><br>The threshold is based on the quality (if available), assuming an average quality of 30 per high quality base. Even if all high quality bases have a quality of 30, the coverage limit specified is still an approximation. e.g. if this setting has a value of 6 sequences, then if the total quality of all nucleotides contributing to a variant exceeds 6 * 30, then the variant will not be merged into a single contig.<br><br>Note that on very high coverage contigs (and cases where reads have high error rates), this setting could have the undesirable effect of splitting apart contigs which should be merged. Therefore if a minor variant is under 10% of the coverage of a major variant, this setting is ignored and those contigs may still be merged</p></html>";
            dontMergeVariantContigsOption.setDescription(dontMergeContigDescription);
            dontMergeVariantContigsOption.setAdvanced(true);
            // Range 1 to 999, default 6. The description relates it to a summed quality of value ×
            // 30.
            dontMergeVariantContigsMaxCoverageOption = advancedOptions.addIntegerOption("dontMergeVariantContigsMaxCoverage", "", defaultCoverageLimit, 1, 999);
            dontMergeVariantContigsMaxCoverageOption.setAdvanced(true);
            dontMergeVariantContigsMaxCoverageOption.setDescription(dontMergeContigDescription);
            dontMergeVariantContigsMaxCoverageOption.setPreferredWidth(50);
            dontMergeVariantContigsOption.addDependent(dontMergeVariantContigsMaxCoverageOption, true);

            mergeHomopolymerVariantsOption = advancedOptions.addBooleanOption("mergeHomopolymerVariants", "Merge homopolymer variants", true);
            mergeHomopolymerVariantsOption.setDescription("<html>Allows the assembler to still merge contigs that it would normally not merge if the variant is a homopolymer indel, which typical of 454 or Ion Torrent data error models</html>");
            mergeHomopolymerVariantsOption.setAdvanced(true);
            // Depends on the don't-merge checkbox; while that is off, this reports its disabled
            // value of true.
            mergeHomopolymerVariantsOption.setDisabledValue(true);
            dontMergeVariantContigsOption.addDependent(mergeHomopolymerVariantsOption, true);
            advancedOptions.endAlignHorizontally();

            advancedOptions.beginAlignHorizontally(null, true);
            allowCircularContigsOption = advancedOptions.addBooleanOption("allowCircularContigs", "Circularize contigs of", false);
            // Range 2 to 99999, default 3. It applies only while circularizing is switched on.
            minimumSequencesToCircularizeOption = advancedOptions.addIntegerOption("minimumSequencesToCircularizeContig", "", 3, 2, 99999);
            minimumSequencesToCircularizeOption.setAdvanced(true);
            minimumSequencesToCircularizeOption.setPreferredWidthForNumberOfDigits(3);
            minimumSequencesToCircularizeOption.setUnits("or more sequences, if ends match");


            allowCircularContigsOption.setDescription("<html>Allows contigs with matching ends (subject to standard contig matching requirements) to circularize.</html>");
            allowCircularContigsOption.setAdvanced(true);
            allowCircularContigsOption.addDependent(minimumSequencesToCircularizeOption, true);
            String circularizeDescription = "If the ends of the contig match, circularizes any contig containing at least this many sequences.";
            allowCircularContigsOption.setDescription(circularizeDescription);
            minimumSequencesToCircularizeOption.setDescription(circularizeDescription);
            advancedOptions.endAlignHorizontally();

            advancedOptions.beginAlignHorizontally(null, true);
            // Defaults to off in test runs. updateEnabledState enables it only for paired input.
            produceScaffoldsOption = advancedOptions.addBooleanOption("produceScaffolds", "Produce scaffolds", !TestGeneious.isRunningTest());

            String scaffoldsTooltip = "<html>Scaffolds are contigs linked together with the size of missing regions between them based on paired read distances.<br><br>" +
                    "Unlike some assemblers where scaffolding is performed after contig formation, Geneious scaffolding is integrated into<br>" +
                    "the contig assembly process. When there is strong support for scaffolding, it may take precedence over potentially<br>" +
                    "conflicting standard contig formation. For this reason, Geneious can't be configured to produce both scaffolds and<br>" +
                    "non-scaffolds from a single run.<br><br>" +
                    "If this setting is disabled it is because your data does not have paired reads or you haven't marked the data as<br>" +
                    "paired using 'Set Paired Reads' from the Sequence menu.</html>";

            produceScaffoldsOption.setDescription(scaffoldsTooltip);
            produceScaffoldsOption.setAdvanced(true);
            produceScaffoldsOption.setDisabledValue(false);

            linkShortOverlapsOption = advancedOptions.addBooleanOption("linkShortOverlaps", "Use paired distances to link contigs with short overlaps", true);
            linkShortOverlapsOption.setDescription("<html>This is very similar to the scaffolding process. Normally contigs with overlaps shorter than the word length will not be merged together.<br>" +
                    "But when paired reads indicate the contigs should lie next to each other, this allows these contigs to be merged with confidence.</html>");
            linkShortOverlapsOption.setAdvanced(true);
            // Never shown. Its value is tied to the scaffolds checkbox through the dependency
            // below, with a disabled value of true.
            linkShortOverlapsOption.setVisible(false);

            advancedOptions.endAlignHorizontally();
            linkShortOverlapsOption.setDisabledValue(true);
            produceScaffoldsOption.addDependent(linkShortOverlapsOption, false);
        }
        // Shared listener that sends every tracked change into updateEnabledState without
        // resetting values to preset defaults.
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                updateEnabledState(false);
            }
        };
            
        // First full pass, run once every option above exists. It sets the initial enabled and
        // visible state.
        updateEnabledState(false);

        // Raising the index word length above the expansion length pulls the expansion length up
        // with it; for example, index 15 with expansion 14 sets expansion to 15. That set fires
        // the opposite listener, but its condition no longer holds, so the chain stops.
        indexWordLengthOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int indexWLength = indexWordLengthOption.getValue();
                if(indexWLength > getExpansionWordLength()) {
                    expansionWordLengthOption.setValue(indexWLength);
                }
            }
        });
        // Lowering the expansion length below the index length pulls the index down; for example,
        // expansion 10 with index 12 sets index to 10.
        expansionWordLengthOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int expansionWordLength = expansionWordLengthOption.getValue();
                if(expansionWordLength < getIndexWordLength()) {
                    indexWordLengthOption.setValue(expansionWordLength);
                }
            }
        });
        // Turning repeat filtering on or off changes whether the repeat size field is enabled, so
        // that checkbox is watched as well.
        filterRepeatsOption.addChangeListener(listener);

        // Register for sensitivity, speed and advanced changes
        addChangeListener(listener);
        // Both of these are this instance when called from the constructor, so the listener may be
        // attached more than once.
        advancedOptions.addChangeListener(listener);
        options.addChangeListener(listener);

        refreshMemoryPanel();
    }

    @Override
    protected JPanel createPanel() {
        // The cast relies on addLabel producing a JLabel component. The font is changed before
        // super.createPanel builds the panel.
        JLabel c = (JLabel) customSettingsLabel.getComponent();
        c.setFont(c.getFont().deriveFont(Font.ITALIC, c.getFont().getSize()-1));
        return super.createPanel();
    }

    /**
     * DNA mode adds a structural-variant checkbox and a deletion-size checkbox; the first disables
     * the second through dependencies. RNA mode adds a three-way radio whose choices reveal the
     * intron type, the intron size or a help button.
     */
    private void addDiscoveryOptions() {
        if (!isRnaSeq) {
            beginAlignHorizontally(null, false);
            findStructuralVariantsOption = addBooleanOption("findStructuralVariants", "Find structural variants, short insertions, and deletions of any size", false);
            findStructuralVariantsOption.setDisabledValue(false);
            findStructuralVariantsOption.setDescription("Finds structural variants, short insertions, and deletions of any size. May produce false positives, so consider finding limited size deletions instead. Click the ? button for further details.");
            addHelpButtonOption("Deletion and structural variant discovery", getStructuralHelpText());
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            findDeletionsOption = addBooleanOption("findDeletions", "Find short insertions and large deletions up to", false);
            findDeletionsOption.setDisabledValue(true);
            // Range 1 to 99,999,999 bp, default 1000, stepping by 100.
            maximumDeletionSizeOption = addIntegerOption("maximumDeletionSize", "", 1000, 1, 99999999);
            maximumDeletionSizeOption.setIncrement(100);
            maximumDeletionSizeOption.setPreferredWidthForNumberOfDigits(8);
            maximumDeletionSizeOption.setUnits(" bp");
            maximumDeletionSizeOption.setDescription("Finds deletions up the the given size. Higher values are more likely to produce false positives. Click the ? button above for further details.");
            findDeletionsOption.setDescription(maximumDeletionSizeOption.getDescription());
            findDeletionsOption.addDependent(maximumDeletionSizeOption, true);
            endAlignHorizontally();

            // Structural variant discovery covers deletions of any size, so both deletion controls
            // are disabled while it is on.
            findStructuralVariantsOption.addDependent(findDeletionsOption, false);
            findStructuralVariantsOption.addDependent(maximumDeletionSizeOption, false);
        } else {

            beginAlignHorizontally(null, false);
            // Defaults to spanning annotated introns. The radio's dependents appear to its right.
            rnaSeqMethodOption =  addRadioOption("RNASeqMethod", "", Arrays.asList(spanAnnotationsValue, findIntronsValue, findFusionGenesValue), spanAnnotationsValue, Alignment.VERTICAL_ALIGN);
            rnaSeqMethodOption.setDescription("Choose either to map to existing annotated introns, or discover new introns and fusion genes during mapping. Click the ? button below for further details.");
            endAlignHorizontally();

            rnaSeqMethodOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

            intronTypeOption = addComboBoxOption("intronType", "", Arrays.asList(mRnaValue, miRnaValue, ncRnaValue, rnaValue, cdsValue, junctionValue), mRnaValue);
            intronTypeOption.setDescription(spanAnnotationsValue.getDescription());

            Option introns = addLabel("introns");
            introns.setDescription(spanAnnotationsValue.getDescription());

            // The intron type combo and its "introns" label are enabled only while the
            // span-annotated choice is selected.
            rnaSeqMethodOption.addDependent(spanAnnotationsValue, intronTypeOption, true);
            rnaSeqMethodOption.addDependent(spanAnnotationsValue, introns, true);

            // Range 1 to 99,999,999 bp, default 500,000, stepping by 10,000. Used only in
            // novel-intron mode.
            maximumNovelIntronSizeOption = addIntegerOption("maximumNovelIntronSize", "", 500000, 1, 99999999);
            maximumNovelIntronSizeOption.setPreferredWidthForNumberOfDigits(8);
            maximumNovelIntronSizeOption.setIncrement(10000);
            maximumNovelIntronSizeOption.setUnits(" bp");
            maximumNovelIntronSizeOption.setDescription(findIntronsValue.getDescription());
            rnaSeqMethodOption.addDependent(findIntronsValue, maximumNovelIntronSizeOption, true);

            // A layout dependent only, so the help button sits next to the fusion-gene choice.
            rnaSeqMethodOption.addLayoutDependent(findFusionGenesValue, addHelpButtonOption("Intron and fusion gene discovery", getStructuralHelpText()));
        }
    }

    /**
     * Builds help HTML whose wording switches on isRnaSeq. Junction labels come from
     * JunctionAssembler and sizes from GeneiousBlast and AlignmentLimits, so the text follows the
     * values the code uses.
     */
    private String getStructuralHelpText() {

        String html = "<width=800><height=950><html>";
        String bullet = "&nbsp;&nbsp;&nbsp;&nbsp;- ";
        html += "<b>Introduction</b><br>";
        html += "The " + FastReferenceSequenceAssembly.buildName(isRnaSeq) + " mapper can discover " + (isRnaSeq ? "introns and fusion genes" : "structural rearrangements, short insertions, and arbitrarily large deletions") + " from paired or unpaired reads by analyzing how fragments of each read align to different regions of the reference sequence(s).";
        if (isRnaSeq) {
            html += " Discovering novel introns and fusion genes may be significantly slower than using annotated introns.";
        } else {
            html += " Discovering these during mapping may be significantly slower than normal mapping.";
        }
        html += "<br><br>";
        html += "<b>Algorithm</b><br>";
        String junctionType = isRnaSeq ? "sites where introns or fusion genes start/end" : "sites for structural variants";
        html += "Geneious makes two passes during mapping. On the first pass each read mapped will generate candidate junctions (" + junctionType + ") based on where fragments of the read align to different regions of the reference sequence(s). The more reads that support a candidate junction, the more likely it will be used during the second pass. The second pass involves mapping reads using the discovered junctions. ";
        html += "<br><br>";
        html += "Insertions where the ends of a read map to nearby locations but the center of the read doesn't map are also detected. Since discovered insertions must be less than the read length, only short insertions (up to the read length minus 25 bp on each side on the insertion) are generally discovered. ";
        html += " Only the most common insertion at a each position will be annotated and have reads correctly aligned with it. ";
        html += "<br><br>";
        // Quotes the real default constant, so the text shows 1 in test runs and 2 otherwise.
        html += "By default, at least " + defaultMinimumJunctionSupport + " reads must support the discovery of a junction in order for it to be used during the next pass. This threshold can be adjusted and insertion discovery can be disabled under the advanced settings.";
        if(isRnaSeq) {
            html += "<br><br>Alternatively, junctions can be created from existing annotations on the reference sequence. Reads are still allowed to map anywhere, but will be allowed to freely span these junctions if that produces the best mapping.";
        }
        html += "<br><br>";
        html += "<b>Results</b><br>";
        html += "Junctions used during the second mapping pass are annotated on the reference sequence under a track named after the reads. Annotations are only created for variants which are at least 3 bp in size. Each junction annotation has the following properties:<br><br>";

        String typeLabel = isRnaSeq ? "intron" : "deletion";
        String longTypeLabel = typeLabel + "s";
        // For example, for RNA this reads "for introns up to N bp", where N is the short-junction
        // limit that GeneiousBlast reports for that mode.
        String upToLabel = "for " + longTypeLabel + " up to " + StringUtilities.commaFormat(GeneiousBlast.getMaximumShortJunctionSize(isRnaSeq)) + " bp";
        String otherTypeLabel = isRnaSeq ? "fusion genes" : "structural variants";
        String longLabel = "For longer " + longTypeLabel + " or " + otherTypeLabel;

        html += bullet + "<b>" + "Junction Type" + "</b>: This will be <i>" + JunctionAssembler.junctionTypeLabel(false, true, isRnaSeq) + "</i> for short insertions. This will be <i>" +
                JunctionAssembler.junctionTypeLabel(true, false, isRnaSeq) + "</i> " + upToLabel + ". " +
                longLabel + ", this will be <i>" + JunctionAssembler.junctionTypeLabel(false, false, isRnaSeq) + "</i>, with <i>" + " (inversion)" + "</i> potentially appended.<br><br>";

        html += bullet + "<b>Intervals</b>: Junctions of type <i>" + "Insertion" + "</i> are shown as one single interval annotation covering the gapped region in the contig, or when viewed on the unaligned reference sequence, positioned between the nucleotides on either side of the insertion." +
                " Junctions of type <i>" + JunctionAssembler.junctionTypeLabel(true, false, isRnaSeq) + "</i> and <i>" + JunctionAssembler.junctionTypeLabel(false, false, isRnaSeq) + "</i> are each represented with two 1-bp annotation intervals positioned on the last nucleotide before the read jumps and continues elsewhere. For <i>" +
                JunctionAssembler.junctionTypeLabel(true, false, isRnaSeq) + "s</i>, this is a single annotation with two linked intervals.";
        if (isRnaSeq) {
            html += " Introns that have common start and finish nucleotides will be assigned an appropriate direction.";
        }
        html += " For <i>" + JunctionAssembler.junctionTypeLabel(false, false, isRnaSeq) + "s</i>, the junction site is split into two separate annotations, each with a jagged edge on one side of the interval to indicate the side which jumps elsewhere.";
        html += "<br><br>";

        html += bullet + "<b>" + (isRnaSeq ? "Intron Size" : "Deletion Size") + "</b>: This is present when <i>" + "Junction Type" + "</i> is <i>" + JunctionAssembler.junctionTypeLabel(true, false, isRnaSeq) + "</i>.<br><br>";

        html += bullet + "<b>" + (isRnaSeq ? "Fusion Distance" : "Rearrangement Distance") + "</b>: This is present when <i>" + "Junction Type" + "</i> is <i>" + JunctionAssembler.junctionTypeLabel(false, false, isRnaSeq) + "</i> to indicate the distance between the two junction sites.<br><br>";
        html += bullet + "<b>" + "Insertion Size" + "</b>: This is present when <i>" + "Junction Type" + "</i> is <i>" + JunctionAssembler.junctionTypeLabel(false, true, isRnaSeq) + "</i> to indicate the number of nucleotides in the insertion.<br><br>";
        html += bullet + "<b>" + "Insertion" + "</b>: This is present when <i>" + "Junction Type" + "</i> is <i>" + JunctionAssembler.junctionTypeLabel(false, true, isRnaSeq)+ "</i> to indicate the nucleotides inserted.<br><br>";
        html += bullet + "<b>" + "Reads supporting discovery" + "</b>: Indicates the number of reads that supported discovery of this junction during the first pass. This may be lower than the advanced minimum support setting in cases where other reads supported discovery of a slightly offset version of this junction, which allows this junction to be retained on the next pass.<br><br>";
        html += bullet + "<b>" + "Reads using" + "</b>: Indicates the number of reads that used this junction as part of their mapping during the second pass.<br><br>";
        html += bullet + "<b>" + "Junction Source" + " &amp; " + "Junction Destination" + "</b>: Clickable links to the junction positions in the reference sequence. When the destination is a different reference sequence, this is prefixed with the sequence name followed by a colon.<br><br>";
        html += bullet + "<b>Color</b>: Annotations are colored from cyan to green based on increasing values of <i>" + "Reads supporting discovery" + "</i>. At " + 5 + " and above the color is fully green.<br><br>";

        html += "Reads spanning junctions may be represented in one of three possible ways:<br>";
        html += bullet + "For insertions, the insertion is represented as a gap in the reference sequence.<br>";
        // Uses the same gap limit as getMaxGapForAlignment. The DNA-only note below mirrors that
        // method raising the limit to the longest read.
        html += bullet + "For " + longTypeLabel + " under " +StringUtilities.commaFormat(getSequenceTypeGapLimit()) + " bp";
        if (!isRnaSeq) {
            html += " (or the maximum read length if that is greater)";
        }
        html += ", the " + typeLabel + " is represented as a gap in the read. This gap contributes towards calling a gap in the consensus sequence.<br>";
        html += bullet + "For longer " + longTypeLabel + " or for " + otherTypeLabel + ", two copies of the read appear in the contig with the fragment of the read extending past the junction marked as trimmed. " +
                "Trimmed regions do not contribute to consensus sequence calling. These trim regions will only be visible when in editing mode. When not in editing mode, the trimmed regions will appear as 3 gaps fading to light grey. Clicking on these fading gaps will jump to the read at the other end of the junction. " +
                "Faded gaps depend on the presence of " + (isRnaSeq ? "either CDS/mRNA annotations or " : "") + "the junction track created at the time of mapping. If these annotations are deleted, the faded gaps will appear as trimmed regions instead.<br>";

        html += "</html>";
        return html;
    }

    /**
     * Fixed at 5 iterations. getFineTuningValue throws if 5 is ever removed from
     * createFineTuningOptions.
     */
    private OptionValue getRecommendedFineTuningValue() {
        return getFineTuningValue(5);
    }

    /**
     * Test runs default to maximum gap adjustment instead of the iterative entry.
     */
    private OptionValue getDefaultFineTuningValue() {
        return TestGeneious.isRunningTest() ? gapAdjustmentMaximumFineTuning : getRecommendedFineTuningValue();
    }

    /**
     * The stronger bold wording is used when the selection is at least two levels above the
     * adjusted default.
     */
    private String getSensitivityWarning(boolean isHighMemory) {
        if(isHighMemory) {
            return "<html><b>We strongly recommend using a lower sensitivity on your data</b></html>";
        }
        return "<html>We recommend using a lower sensitivity on your data</html>";
    }

    /**
     * Help text for the sensitivity button. De novo adds advice on excess coverage and on
     * supported data.
     */
    private String getSensitivityHelpText() {
        String description = ("<b>For most situations, using the default sensitivity is recommended.</b><br>" +
                "<br><b>Sanger Sequencing</b><br>" +
                "Highest sensitivity is intended for use with smaller numbers of Sanger reads (1,000 or less). ");
        description += "<br><br><b>Next-Generation Sequencing</b><br>";
        description += "Medium or medium-low sensitivity is usually the best option for large numbers (e.g. 100,000 or more) of nextgen sequencing reads - " +
                "using higher sensitivities is unlikely to improve results and will probably take too long and is usually unnecessary if you have sufficient coverage.";

        // This paragraph is shown only for de novo assembly.
        if(!isReferenceSequenceAssembly()) {
            description += "<br><br>De novo assembly can be slow and use a lot of temporary disk space if you have excessive (several thousand fold) coverage of your genome or regions within it. Try using a " +
                    "subset of your data that would give around 50 to 100 fold coverage by using the <i>Use X% of data</i> setting." +
                    " If it is still slow this could be caused by sample contamination with high coverage. To filter this out try assembling a very small subset of your data to identify contigs with very high coverage. " +
                    "Take the consensus sequences of the high coverage contigs and assemble your data using these as reference sequences, using the 'Save unused reads' option to obtain the uncontaminated data. " +
                    "Alternatively, try normalising data using <i>Sequence -> Error correct & normalize reads</i>.";
        }

        description += "<br><br><b>Supported Sequencing Data Types</b><br>";

        if(!isReferenceSequenceAssembly()) {
            description += "The Geneious de novo assembler works well with Illumina, Ion Torrent, 454, and PacBio CCS data.  " +
                    "When de novo assembling only Illumina sequencing data, turning off 'Allow gaps' (in the advanced options) can sometimes improve performance and results. " +
                    "<br><br>PacBio CLR and Oxford Nanopore data is more problematic for Geneious due to the very high error rates. " +
                    "Depending on the data quality, you may be able to use these with map to reference, but are unlikely to be able to successfully de novo assemble them. " +
                    pacBioNanoporeNote;
        } else {
            description += "The Geneious mapper works well with Illumina, Ion Torrent, 454, and PacBio CCS data. " +
                    "<br><br>PacBio CLR and Oxford Nanopore data is more problematic for Geneious due to the very high error rates. " +
                    "Depending on the data quality, you may be able to map these.";
        }

        description += "<br><br>Both the Geneious de novo assembler and mapper will work with arbitrarily long reads. For example, you can use high quality contig consensus sequences as input to either of these.";

        description += "<br><br><b>Advanced Options</b><br>" + "" +
                "Select 'Custom' sensitivity to allow editing of the advanced options, but before doing this it is a good idea to select a standard sensitivity option which fills in appropriate default values for advanced options.<br><br>" +
                "For more detailed help on any settings, hover the mouse over them for an explanation.";
        return description;
    }

    /**
     * Help text for the fine tuning button. It is added only for DNA reference mapping.
     */
    private String getFineTuningHelpText() {
        String s = "Fine tuning is used to improve the results. All types of fine tuning cause reads to align better to each other around indels which improves the accuracy of consensus and variant calling. " +
                "There are 2 methods of fine tuning available. Iterative fine tuning is the recommended option.<br><br>" +
                "Fine tuning is disabled when mapping just a single read or contig to a reference sequence because it won't change the result. " +
                "Fine tuning is also disabled when finding structural variants or discovering large deletions, but in these cases, it automatically does a two pass mapping so that the ends of reads are correctly aligned around large deletions and structural variants.<br>";
        s += "<br><b>Iterative Fine Tuning</b><br>";
        s += "After mapping reads, Geneious calls the consensus sequence of the reads and repeats the mapping process to the consensus sequence. " +
                "The results are then converted back to mappings relative to the original reference sequence and the process is repeated until the results stabilise or the maximum number of iterations is reached.<br><br>" +
                "Iterative assembly greatly improves results around regions that differ from the reference sequence. Later iterations generally map a higher fraction of reads as the mapping extends into regions where reads were previously un-mappable.<br><br>";
        s += "Read more about the iterative system and how the results compare to other mappers <a href=\"https://docs.example/assets/documentation/ReadMapper.pdf\">here</a>.<br>";

        s += "<br><b>Gap Adjustment Fine Tuning</b><br>";
        s += "This method of fine tuning was the only method available prior to Geneious 6.0. " +
                "It works by tweaking the gap positions of the results until reads better align to each other. " +
                "It requires all the reads to be loaded into memory at once and is very slow, making it unsuitable for large scale assemblies. " +
                "Gap adjustment fine tuning does not work with circular reference sequences.";

        return s;
    }

    /**
     * Lays options out on a GridBagLayout. A gridwidth of 0 is GridBagConstraints.REMAINDER and
     * ends the row, while a positive width spans that many cells and keeps the row going. For
     * example, allowGaps (0,1), maxGapsPerRead (1,1) and maxGapSize (2,0) share a row that the
     * last one closes.
     */
    protected JPanel createAdvancedPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        if (isReferenceSequenceAssembly()) {
            addOptionRow(panel, applyMinimumMappingQualityOption, 0, 2, GridBagConstraints.EAST);
            addOptionRow(panel, minimumMappingQualityOption, 0, 1, GridBagConstraints.WEST);

            addOptionRow(panel, multipleBestMatchesOption, 2, 0, GridBagConstraints.WEST);

            addOptionRow(panel, trimPairedOverhangsOption, 0, 2, GridBagConstraints.WEST);

            addSpacer(panel, 1);

            addOptionRow(panel, onlyMapPairedHitsReferenceOption, 0, 1, GridBagConstraints.WEST);
            addOptionRow(panel, pairedReadHandlingOption, 0, 0, GridBagConstraints.WEST);

            addOptionRow(panel, minimumJunctionSupportOption, 2, 1, GridBagConstraints.WEST);
            addOptionRow(panel, productionIncludeInsertionsOption, 0, 0, GridBagConstraints.WEST);
        } else {

            addOptionRow(panel, dontMergeVariantContigsOption, 0, 3, GridBagConstraints.WEST);
            addOptionRow(panel, dontMergeVariantContigsMaxCoverageOption, 0, 1, GridBagConstraints.WEST);
            // Left padding in pixels for options shown as sub-items of the row above.
            int indentation = 40;
            addOptionRowSpanning(panel, mergeHomopolymerVariantsOption, 0, 0, GridBagConstraints.WEST, 1, indentation);

            // Groups the circularize checkbox, count field and units into one cell spanning 4
            // columns, so they stay together.
            JPanel cirularizePanel = new JPanel(new BorderLayout());
            cirularizePanel.add(allowCircularContigsOption.getComponent(), BorderLayout.WEST);
            cirularizePanel.add(minimumSequencesToCircularizeOption.getComponent(), BorderLayout.CENTER);
            cirularizePanel.add(minimumSequencesToCircularizeOption.getUnitComponent(), BorderLayout.EAST);
            GridBagConstraints cirularizePanelConstraints = new GridBagConstraints();
            cirularizePanelConstraints.gridheight = 1;
            cirularizePanelConstraints.insets = new Insets(2,2,2,2);
            cirularizePanelConstraints.gridwidth = 4;
            cirularizePanelConstraints.anchor = GridBagConstraints.WEST;
            panel.add(cirularizePanel, cirularizePanelConstraints);

            addOptionRowSpanning(panel, produceScaffoldsOption, 0, 0, GridBagConstraints.WEST, 1, indentation);
        }

        addOptionRow(panel, customSettingsLabel, 0, 0, GridBagConstraints.CENTER);
        addOptionRow(panel, allowGapsOption, 0, 1, GridBagConstraints.EAST);
        addOptionRow(panel, maxGapsPerReadOption, 1, 1, GridBagConstraints.WEST);
        addOptionRow(panel, maxGapSizeOption, 2, 0, GridBagConstraints.WEST);
        addOptionRow(panel, applyMinOverlapOption, 0, 2, GridBagConstraints.EAST);
        addOptionRow(panel, minOverlapOption, 0, 1, GridBagConstraints.WEST);

        addOptionRow(panel, applyMinOverlapIdentityOption, 0, 2, GridBagConstraints.EAST);
        addOptionRow(panel, minOverlapIdentityOption, 0, 0, GridBagConstraints.WEST);
        addOptionRow(panel, expansionWordLengthOption, 2, 1, GridBagConstraints.WEST);
        addOptionRow(panel, indexWordLengthOption, 2, 0, GridBagConstraints.WEST);
        addOptionRow(panel, filterRepeatsOption, 0, 2, GridBagConstraints.EAST);
        addOptionRow(panel, filterRepeatsSizeOption, 0, isReferenceSequenceAssembly() ? 1 : 1, GridBagConstraints.WEST);
        // Exactly one of the two fills this slot, so the rows after it line up in both modes.
        if(!isReferenceSequenceAssembly) {
            addOptionRow(panel, reanalyzeThresholdOption, 2, 0, GridBagConstraints.WEST);
        } else {
            addOptionRow(panel, spacerLabel, 2, 0, GridBagConstraints.WEST);
        }
        addOptionRow(panel, maxMismatchesOption, 2, 1, GridBagConstraints.WEST);
        addOptionRow(panel, maxAmbiguityOption, 2, 0, GridBagConstraints.WEST);
        if (isReferenceSequenceAssembly()) {
            addOptionRow(panel, accuratelyMapReadsOption, 0, 3, GridBagConstraints.WEST);
            addOptionRow(panel, doMoreThoroughSearchingOption, 0, 0, GridBagConstraints.WEST);
        } else {
            // Puts the slider between its two end labels in one box spanning 3 columns and 2 rows.
            Box memoryVsSpeedPanel = Box.createHorizontalBox();
            memoryVsSpeedPanel.add(Box.createHorizontalBox());
            memoryVsSpeedPanel.add(lowMemoryUseLabel.getComponent());
            memoryVsSpeedPanel.add(memoryVsSpeedOption.getComponent());
            memoryVsSpeedPanel.add(speedLabel.getComponent());
            panel.add(memoryVsSpeedPanel, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 3, 2, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

            addOptionRow(panel, onlyUsePairedHitsDeNovoOption, 0, 0, GridBagConstraints.WEST);
            addSpacer(panel, 0);
        }

        // Set before the refresh so that refreshMemoryPanel stops returning early and can fill in
        // the label now that it is laid out.
        advancedPanelCreated = true;
        refreshMemoryPanel();

        return panel;
    }

    /**
     * Adds padding to the left of a component
     */
    private static JComponent indentComponent(JComponent component, int padding) {
        // A padding of zero returns the component itself without a wrapper panel.
        if(padding == 0) {
            return component;
        }
        JPanel padPanel = new JPanel(new BorderLayout());
        padPanel.add(Box.createHorizontalStrut(padding), BorderLayout.WEST);
        padPanel.add(component, BorderLayout.CENTER);
        return padPanel;
    }

    private void addOptionRow(JPanel panel, Option option, int labelGridWidth, int componentGridWidth, int anchor) {
        addOptionRowSpanning(panel, option, labelGridWidth, componentGridWidth, anchor, 1, 0);
    }

    /**
     * The label is always right-aligned (EAST), while the component uses the caller's anchor.
     * Reusing one constraints object for both adds works because GridBagLayout copies the
     * constraints when a component is added.
     */
    private void addOptionRowSpanning(JPanel panel, Option option, int labelGridWidth, int componentGridWidth, int anchor, int spanRows, int indentation) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridheight = spanRows;
        constraints.insets = new Insets(2,2,2,2);
        constraints.gridwidth = labelGridWidth;
        constraints.anchor = GridBagConstraints.EAST;

        JLabel optionLabel = createOptionLabel(option);
        if(optionLabel != null) {
            panel.add(optionLabel, constraints);
        }
        constraints.anchor = anchor;
        constraints.gridwidth = componentGridWidth;
        panel.add(indentComponent((JComponent)option.getComponentWithUnitsAndHelpButton(), indentation), constraints);
    }

    private static void addSpacer(JPanel panel, int gridWidth) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridheight = 1;
        constraints.insets = new Insets(2,2,2,2);
        constraints.gridwidth = gridWidth;
        constraints.anchor = GridBagConstraints.CENTER;
        panel.add(new JLabel(" "), constraints);
    }

    /**
     * Returns null for a null or empty label, so label-less options add only their component. A
     * pro-only option gets the pro-only label class, and the label is passed to the option through
     * setLabelComponent.
     */
    private static JLabel createOptionLabel(Option option) {
        String label = option.getDisplayedLabel();
        if(label == null || label.length() <= 0) {
            return null;
        }
        JLabel jLabel = option.isProOnly() ? new ProOnlyComponents.Label(label) : new JLabel(label);
        jLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        if(option.getDescription() != null) {
            jLabel.setToolTipText(option.getDescription());
        }
        option.setLabelComponent(jLabel);
        return jLabel;
    }

    /**
     * For example, medium sensitivity gives a threshold of 20 for reference mapping and 200 for de
     * novo. The method returns the size option so the caller can set its width.
     */
    private Option addFilterRepeatsOptions(Options options, boolean hasDeNovoAssemblyFeatures, OptionValue sensitivityValue) {
        String suffix = hasDeNovoAssemblyFeatures ? "deNovo" : "Reference";
        filterRepeatsOption = options.addBooleanOption("filterRepeats" + suffix, "Ignore words repeated more than", shouldFilterRepeats(sensitivityValue));
        filterRepeatsSizeOption = options.addIntegerOption("filterRepeatsSize" + suffix, "", getFilterRepeatsSize(sensitivityValue, !hasDeNovoAssemblyFeatures), 1, Integer.MAX_VALUE);
        filterRepeatsOption.setAdvanced(true);
        filterRepeatsOption.addDependent(filterRepeatsSizeOption, true, true);
        filterRepeatsSizeOption.setAdvanced(true);
        filterRepeatsSizeOption.setUnits("times");

        String tooltip1 = "This improves assembly performance at the cost of possibly failing to assemble reads in repetitive regions. If the index is large enough such that<br>" +
                "it is expected by chance for most words to occur more than once then the threshold specified here is scaled up so that each word is expected to<br> " +
                "occur on average once prior to applying the stated threshold.";
        String tooltip2 = !hasDeNovoAssemblyFeatures ? 
                "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times in the reference sequence then it is not indexed.<br><br>" + tooltip1 + "</html>" : 
                "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times then is is not indexed.<br><br>" + tooltip1 +
                    "<br><br>For de novo assembly you should set this to at least the maximum coverage at any point multiplied by the maximum number of times a long perfect repeat may occur</html>";
        filterRepeatsOption.setDescription(tooltip2);
        filterRepeatsSizeOption.setDescription(tooltip2);
        return filterRepeatsSizeOption;
    }

    /**
     * Reference mapping gives 500, 100, 50 and 15 from highest to medium-low, and 3 for low, low
     * memory or custom. De novo gives 5, 5, 2, 2, and 1 otherwise.
     */
    private static int getMaxGapSizeDefault(OptionValue value, boolean isReferenceAssembly) {
        if(isReferenceAssembly) {
            return (isHighestSensitivity(value)) ? 500 : (isHighSensitivity(value) ? 100 : (isMediumSensitivity(value) ? 50 : (isMediumLowSensitivity(value) ? 15 : 3)));
        }
        return (isHighestSensitivity(value)) ? 5 : (isHighSensitivity(value) ? 5 : (isMediumSensitivity(value) ? 2 : (isMediumLowSensitivity(value) ? 2 : 1)));
    }

    /**
     * 20% for highest and high, 15% for medium, and 10% for everything else, including custom.
     */
    private static int getMaxGapsPerReadPercent(OptionValue value) {
        return isHighestSensitivity(value) ? 20 : (isHighSensitivity(value) ? 20 : (isMediumSensitivity(value) ? 15 : 10));
    }

    /**
     * Falls from 50% at highest through 40, 30 and 20 to 10% for low, low memory or custom.
     */
    private static int getMaxMismatchesPercent(OptionValue value) {
        return isHighestSensitivity(value) ? 50 : (isHighSensitivity(value) ? 40 : (isMediumSensitivity(value) ? 30 : (isMediumLowSensitivity(value) ? 20 : 10)));
    }

    /**
     * False only for low, low memory and custom. With those presets, accurate repeat mapping is
     * turned off to gain speed.
     */
    private static boolean shouldAccuratelyMapRepeats(OptionValue value) {
        return isHighestSensitivity(value) || isHighSensitivity(value) || isMediumSensitivity(value) || isMediumLowSensitivity(value);
    }

    /**
     * 0 (always reanalyze) for highest, then 4, 8, and 16 for everything else.
     */
    private static int getReanalyzeThreshold(OptionValue value) {
        return isHighestSensitivity(value) ? 0 : (isHighSensitivity(value) ? 4 : (isMediumSensitivity(value) ? 8 : 16));
    }

    /**
     * Gives 16 for highest and high, and 4 otherwise. Per the option's description, 16 permits two
     * N's and 4 permits one.
     */
    private static int getMaxAmbiguity(OptionValue value) {
        return isHighestSensitivity(value) ? 16 : (isHighSensitivity(value) ? 16 : (isMediumSensitivity(value) ? 4 : 4));
    }

    private static boolean shouldFilterRepeats(OptionValue value) {
        return !isHighestSensitivity(value);
    }

    private static boolean shouldSearchThoroughly(OptionValue value) {
        return isHighestSensitivity(value) || isHighSensitivity(value);
    }

    /**
     * Reference thresholds are 8 for low, 12 for medium-low, 20 for medium and 100 otherwise. De
     * novo gives 100, 200 or 1000. Highest disables filtering anyway through shouldFilterRepeats.
     */
    private static int getFilterRepeatsSize(OptionValue value, boolean hasReferenceSequenceFeatures) {
        if(hasReferenceSequenceFeatures) {
            return isLowSensitivity(value) ? 8 : (isMediumLowSensitivity(value) ? 12 : (isMediumSensitivity(value) ?  20 : 100));
        }
        return isMediumLowSensitivity(value) || isLowSensitivity(value) ?  100 : (isMediumSensitivity(value) ? 200 : 1000);
    }

    /**
     * 10, 11, 12, 13 from highest to medium-low, and 14 for low or custom. It stays below or equal
     * to getExpansionWordLength for every preset.
     */
    static int getIndexWordLength(OptionValue value) {
        return isHighestSensitivity(value) ? 10 : (isHighSensitivity(value) ? 11 : (isMediumSensitivity(value) ? 12 : (isMediumLowSensitivity(value) ? 13 : 14)));
    }

    /**
     * 10, 12, 14, 18, and 24 otherwise. For example, medium gives a gap of 14 − 12 = 2 in
     * getWordLengthGap.
     */
    static int getExpansionWordLength(OptionValue value) {
        return isHighestSensitivity(value) ? 10 : (isHighSensitivity(value) ? 12 : (isMediumSensitivity(value) ? 14 : (isMediumLowSensitivity(value) ? 18 : 24))); 
    }

    /**
     * Only the low-memory preset starts the slider at 2. Every other preset uses 5, the fastest
     * setting.
     */
    private static int getMemoryVsSpeedValue(OptionValue value) {
        return value.equals(lowMemorySensitivity) ? 2 : 5;
    }

    /**
     * Calling equals on the constant side means a null value yields false instead of an exception.
     */
    private static boolean isHighestSensitivity(OptionValue value) {
        return highestSensitivity.equals(value);
    }

    private static boolean isHighSensitivity(OptionValue value) {
        return highSensitivity.equals(value);
    }

    private static boolean isMediumSensitivity(OptionValue value) {
        return mediumSensitivity.equals(value);
    }

    private static boolean isMediumLowSensitivity(OptionValue value) {
        return mediumLowSensitivity.equals(value);
    }

    /**
     * Counts both low presets as the same level, which is why getSensitivityLevel gives both the
     * value 4.
     */
    private static boolean isLowSensitivity(OptionValue value) {
        return lowSensitivity.equals(value) || lowMemorySensitivity.equals(value);
    }

    private static boolean isCustomSensitivity(OptionValue value) {
        return customSensitivity.equals(value);
    }

    /**
     * Static text embedded in the de novo gap-size description and in the sensitivity help.
     */
    private static final String pacBioNanoporeNote = "If any of the input sequences are PacBio or Oxford Nanopore (set using " + SequencingTechnologyOperation.getLocationAsHtml() + 
            "), Geneious will automatically adjust the maximum gap size for these data types, such that a size of 2 to 3 times the specified value will be used.";

    /**
     * Rewrites mode-specific descriptions on every updateEnabledState pass. Reference mapping
     * describes gaps in either sequence as a share of read length; de novo describes them as a
     * share of the overlap.
     */
    private void updateDescriptions() {

        if(isReferenceSequenceAssembly()) {
            maxGapSizeOption.setDescription("The maximum size of each gap that may be inserted into either the read or reference sequence. High values of this will significantly affect performance.");
        } else {
            maxGapSizeOption.setDescription("<html>The maximum size of each gap that may be inserted into reads. High values of this will significantly affect performance.<br>" + pacBioNanoporeNote + "</html>");
        }

        allowGapsOption.setDescription(isReferenceSequenceAssembly() ?
                "Whether or not gaps may be inserted into reads or the reference sequence when aligning them" :
                "Whether or not gaps may be inserted into reads when aligning them");
        maxGapsPerReadOption.setDescription("The maximum number of gaps that may be inserted into " + (isReferenceSequenceAssembly() ? "either the read or the reference sequence for each read as a percentage of the read length" : "each read as a percentage of the size of the overlap between 2 reads"));
        maxMismatchesOption.setDescription("The maximum number of single base mismatches allowed per read " + (isReferenceSequenceAssembly() ? "as a percentage of the read length" : "as a percentage of the size of the overlap between 2 reads"));
    }

    public boolean isCustomSensitivitySelected() {
        return customSensitivity.equals(sensitivityOption.getValue());
    }

    @SuppressWarnings("unchecked")
    public void updateEnabledState(boolean updateToDefaultSettings) {
        if(updatingEnabledState) {
            return;
        }
        updatingEnabledState = true;
        // A minimum quality of 4 or more means reads with several best locations can never map, so
        // the choice of how to map them is disabled.
        multipleBestMatchesOption.setEnabled(getMinimumMappingQuality() < 4);
        // A single input contig locks the sensitivity combo. It also makes customSelected false,
        // which disables every custom field.
        boolean disabledSpeedMemory = inputProperties.isSingleInputContig();

        sensitivityOption.setEnabled(!disabledSpeedMemory);
        OptionValue selectedSensitivity = sensitivityOption.getValue();

        boolean customSelected = isCustomSensitivitySelected() && !disabledSpeedMemory;
        indexWordLengthOption.setEnabled(customSelected);
        expansionWordLengthOption.setEnabled(customSelected);
        maxGapSizeOption.setEnabled(customSelected);

        onlyUsePairedHitsDeNovoOption.setVisible(!isReferenceSequenceAssembly());
        onlyMapPairedHitsReferenceOption.setVisible(isReferenceSequenceAssembly());
        pairedReadHandlingOption.setVisible(isReferenceSequenceAssembly());

        // An empty input counts as paired, so paired-read options stay usable before any reads are
        // known.
        boolean arePairedReads = inputProperties.getNumberOfPairedSequences() > 0 || inputProperties.getNumberOfSequences() == 0;
        onlyUsePairedHitsDeNovoOption.setEnabled(customSelected && arePairedReads);
        onlyMapPairedHitsReferenceOption.setEnabled(arePairedReads);
        pairedReadHandlingOption.setEnabled(arePairedReads);
        if (produceScaffoldsOption != null) {
            produceScaffoldsOption.setEnabled(arePairedReads);
        }

        allowGapsOption.setEnabled(customSelected);
        maxGapsPerReadOption.setEnabled(customSelected);
        maxMismatchesOption.setEnabled(customSelected);

        if(trimPairedOverhangsOption != null) {
            trimPairedOverhangsOption.setEnabled(arePairedReads);
        }

        applyMinOverlapOption.setEnabled(customSelected);
        applyMinOverlapIdentityOption.setEnabled(customSelected && !isRnaSeq);
        reanalyzeThresholdOption.setEnabled(customSelected);
        doMoreThoroughSearchingOption.setEnabled(customSelected);
        if(accuratelyMapReadsOption != null) {
            // Accurate repeat mapping is locked while any structural discovery runs; its disabled
            // value is set to true further down.
            accuratelyMapReadsOption.setEnabled(customSelected && !usesStructuralDiscovery());
        }
        filterRepeatsOption.setEnabled(customSelected && !usesStructuralDiscovery());
        maxAmbiguityOption.setEnabled(customSelected);

        if(minimumJunctionSupportOption != null) {
            minimumJunctionSupportOption.setEnabled(usesStructuralDiscovery());
            productionIncludeInsertionsOption.setEnabled(usesStructuralDiscovery());
        }

        if(memoryVsSpeedOption != null) {
            memoryVsSpeedOption.setEnabled(customSelected);
            lowMemoryUseLabel.setEnabled(customSelected);
            speedLabel.setEnabled(customSelected);
        }

        customSettingsLabel.setVisible(!customSelected);
        // Presets overwrite the advanced values only when the caller asks and Custom is not
        // chosen. Each listener in this file passes false here, so a preset change alone does not
        // rewrite them through those listeners.
        if(updateToDefaultSettings && !customSelected) {
            if(memoryVsSpeedOption != null) {
                memoryVsSpeedOption.setValue(getMemoryVsSpeedValue(selectedSensitivity));
            }

            expansionWordLengthOption.setValue(getExpansionWordLength(selectedSensitivity));
            indexWordLengthOption.setValue(getIndexWordLength(selectedSensitivity));
            filterRepeatsOption.setValue(shouldFilterRepeats(selectedSensitivity));
            filterRepeatsSizeOption.setValue(getFilterRepeatsSize(selectedSensitivity, isReferenceSequenceAssembly()));
            // Under structural discovery the disabled value is false; otherwise it follows the
            // preset, for example false for highest.
            filterRepeatsOption.setDisabledValue(!usesStructuralDiscovery() && shouldFilterRepeats(selectedSensitivity));
            maxGapSizeOption.setValue(getMaxGapSizeDefault(selectedSensitivity, isReferenceSequenceAssembly()));
            maxGapsPerReadOption.setValue(getMaxGapsPerReadPercent(selectedSensitivity));
            maxMismatchesOption.setValue(getMaxMismatchesPercent(selectedSensitivity));
            if(accuratelyMapReadsOption != null) {
                accuratelyMapReadsOption.setValue(shouldAccuratelyMapRepeats(selectedSensitivity));
            }
            maxAmbiguityOption.setValue(getMaxAmbiguity(selectedSensitivity));
            doMoreThoroughSearchingOption.setValue(shouldSearchThoroughly(selectedSensitivity));
            reanalyzeThresholdOption.setValue(getReanalyzeThreshold(selectedSensitivity));
            onlyUsePairedHitsDeNovoOption.setValue(false);
            applyMinOverlapOption.setValue(false);
            applyMinOverlapIdentityOption.setValue(false);
            allowGapsOption.setValue(true);
        } else {
            // When not resetting, the disabled value is simply true unless structural discovery is
            // on.
            filterRepeatsOption.setDisabledValue(!usesStructuralDiscovery());
        }
        if(accuratelyMapReadsOption != null) {
            accuratelyMapReadsOption.setDisabledValue(usesStructuralDiscovery() || shouldAccuratelyMapRepeats(selectedSensitivity));
        }
        if(customSelected) {
            // The gap size field is disabled when gaps are off or the per-read gap percentage is
            // 0, because no gap could be placed.
            maxGapSizeOption.setEnabled(getEffectiveMaxGapsPerRead() >= 1);
        }
        // The repeat size field is editable only under Custom with filtering ticked.
        filterRepeatsSizeOption.setEnabled(customSelected && (Boolean) filterRepeatsOption.getValue());

        this.fineTuningOption.setVisible(isReferenceSequenceAssembly() && !isRnaSeq());
        this.memoryRequiredOption.setVisible(true);

        reanalyzeThresholdOption.setVisible(!isReferenceSequenceAssembly());
        this.spacerLabel.setVisible(isReferenceSequenceAssembly());
        multipleBestMatchesOption.setVisible(isReferenceSequenceAssembly());

        doMoreThoroughSearchingOption.setVisible(isReferenceSequenceAssembly());

        updateDescriptions();
        // Example: with 2,000,000 reads the default is medium-low (level 3) and the adjustment is
        // 0, so highest, high and medium warn, and highest and high get the strong wording. With
        // 5,000 reads under a medium default, only highest (level 0 < 2 − 1) warns.
        if (!customSelected) {
            // Warn when the selected sensitivity is much higher than the default; fewer sequences allow a higher sensitivity before warning
            int sizeAdjustment = 0;
            if(numberOfSequences <= 1000) {
                sizeAdjustment = 2;
            } else if(numberOfSequences < 10000) {
                sizeAdjustment = 1;
            }

            boolean showWarningLabel = getSensitivityLevel(selectedSensitivity) <  getSensitivityLevel(defaultSensitivity) - sizeAdjustment ;
            boolean isHighMemoryWarning = getSensitivityLevel(selectedSensitivity) < getSensitivityLevel(defaultSensitivity) - 1 - sizeAdjustment ;
            this.memoryWarningLabel.setVisible(showWarningLabel);
            memoryWarningLabel.setValue(getSensitivityWarning(isHighMemoryWarning));
        }

        // Fine tuning is enabled outside RNA-seq when there is no input yet, in tests, or when
        // there is more than one sequence and the input is not a single contig from a separate
        // document.
        fineTuningOption.setEnabled(!isRnaSeq() && (inputProperties.getNumberOfSequences() == 0 || TestGeneious.isRunningTest() || (!inputProperties.isSingleContigMappingToReferenceSequenceFromSeparateDocument() && inputProperties.getNumberOfSequences() > 1)));
        updatingEnabledState = false;
    }

    /**
     * False outside reference mapping. Otherwise true for structural-variant or fusion mode,
     * novel-intron mode or deletion discovery.
     */
    private boolean usesStructuralDiscovery() {
        return isReferenceSequenceAssembly() && (isStructuralDiscoveryEnabled() || isNovelIntronMode() || isDeletionDiscovery());
    }

    /**
     * Maps presets to 0 (highest) through 4 (either low preset) and 5 (custom). The divider or any
     * other value throws IllegalArgumentException.
     */
    private static int getSensitivityLevel(OptionValue selectedSensitivity) {
        if(isHighestSensitivity(selectedSensitivity)) {
            return 0;
        } else if(isHighSensitivity(selectedSensitivity)) {
            return 1;
        } else if(isMediumSensitivity(selectedSensitivity)) {
            return 2;
        } else if(isMediumLowSensitivity(selectedSensitivity)) {
            return 3;
        } else if(isLowSensitivity(selectedSensitivity)) {
            return 4;
        } else if(isCustomSensitivity(selectedSensitivity)) {
            return 5;
        }
        throw new IllegalArgumentException("Invalid sensitivity value " + selectedSensitivity);
    }

    /**
     * @return one of {@link #randomMapping}, {@link #allMapping} or {@link #noMapping}
     */
    public OptionValue getMultipleBestMatchesMode() {
        return multipleBestMatchesOption.getValue();
    }

    public void setMultipleBestMatchesMode(OptionValue multipleBestMatchesMode) {
        // Switches to Custom first so that a later preset reset does not overwrite the value, and
        // so that the field stays editable.
        selectCustomSensitivity();
        multipleBestMatchesOption.setValue(multipleBestMatchesMode);
    }

    /**
     * Time of the last background poll start, used to start at most one poll every 10 seconds.
     */
    private long lastMemoryUpdateTime = 0;
    /**
     * Set while a poll thread runs so that a second one is not started.
     */
    boolean updatingMemoryPanel = false;
    private boolean advancedPanelCreated = false;
    private static final String dontShowMemoryDialogKey = "Assembly.showNotEnoughMemoryDialog";
    /**
     * 20 × 1024 × 1024, the same base amount estimateMemory adds as BASE_MEMORY.
     */
    public static final int baseMemoryBytes = 20971520;

    /**
     * Updates the label once. If the estimate may exceed available memory, it starts a background
     * thread that keeps re-checking while memory is freed. It returns early in tests, before the
     * advanced panel exists, or when the label is missing.
     */
    final void refreshMemoryPanel() {
        if(TestGeneious.isRunningTest()) {
            return;
        }
        if(!advancedPanelCreated) {
            return;
        }

        if(memoryRequiredOption == null) {
            return;
        }

        Utils.checkThread();
        if(!updateMemoryLabel()) {
            return;
        }

        if(updatingMemoryPanel) {
            return;
        }
        // For example, a call 4 seconds after the last poll started returns here without starting
        // another.
        if(lastMemoryUpdateTime > System.currentTimeMillis() - 10 * 1000) {
            return;
        }
        lastMemoryUpdateTime = System.currentTimeMillis();
        updatingMemoryPanel = true;

        Thread thread = new Thread("updateMemoryPanel") {
            public void run() {
                int count = 0;
                // At most 10 checks 500 ms apart, about 5 seconds, stopping as soon as the
                // estimate fits.
                while(count < 10 && updateMemoryLabel()) {
                    count++;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                updatingMemoryPanel = false;
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    /**
     * @return true if the estimated memory may exceed the available memory
     */
    final boolean updateMemoryLabel() {
        
        if(memoryRequiredOption == null) {
            return false;
        }
        long availableMemory = SystemUtilities.getAvailableMemory()+ ReferenceIndex.getMemoryInUse();
        
        estimateMemory(null);
        // True when a location is selected or when available memory covers even the upper
        // estimate. When false, the estimate is shown in bold.
        boolean safeLowerEstimate =  (!isLocationUnset()) || availableMemory >= upperMemoryEstimate ;
        // True when a location is selected or when available memory covers the lower estimate. It
        // picks black over red for the text colour.
        boolean safeUpperEstimate = (!isLocationUnset()) || availableMemory >= lowerMemoryEstimate;
        String lowerMemoryEstimateString = StringUtilities.bytesToString(lowerMemoryEstimate);
        String upperMemoryEstimateString = StringUtilities.bytesToString(upperMemoryEstimate);
        // Equal formatted strings collapse to one figure; otherwise the label reads "Between lower
        // and upper".
        String memoryEstimate = lowerMemoryEstimateString.equals(upperMemoryEstimateString) ? lowerMemoryEstimateString : ("Between " + lowerMemoryEstimateString + " and " + upperMemoryEstimateString);
        String startBoldExtra  = (safeLowerEstimate ? "" : "<b>");
        String endBoldExtra = (safeLowerEstimate ? "" : "</b>");
        String toDisplay = "<html><center>Memory Required: " + startBoldExtra + memoryEstimate;
        if(isLocationUnset()) {
            toDisplay += " of " + StringUtilities.bytesToString(availableMemory);
        }
        toDisplay += endBoldExtra + "</center></html>";
        ((JLabel) memoryRequiredOption.getComponent()).setText(toDisplay);
        // Grey when the upper estimate fits, black when only the lower estimate fits, and red when
        // even the lower estimate exceeds available memory.
        memoryRequiredOption.getComponent().setForeground(safeLowerEstimate ? Color.GRAY : (safeUpperEstimate ? Color.BLACK : Color.RED));
        return !safeLowerEstimate;
    }

    /**
     * Preference node used to look up whether the possibly-insufficient dialog was switched off.
     */
    private static Preferences getDialogPreferences() {
        return Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    }

    /**
     * Note that this method shows the dialog as well
     *
     * @return true if the values are acceptable
     */
    public boolean areValuesGoodEnoughToContinue() {
        if(inputProperties.isSingleInputContig() && !isFineTuningActive()) {
            Dialogs.showMessageDialog("If you don't dissolve the contig then there is nothing to do unless you enable fine tuning.");
            return false;
        }
        if(isReferenceSequenceAssembly()) {
            // Applies only to gap-adjustment fine tuning, which is the only case where
            // isFineTuningActive is true, on one reference shorter than 50,000,000 bases. Loading
            // the reference document answers whether it is circular.
            if(isFineTuningActive() && inputProperties.getReferenceSequences().size() == 1 && inputProperties.getMaximumReferenceSequenceLength() < 50000000) {
                try {
                    if(inputProperties.getReferenceSequences().get(0).getSequenceDocument(ProgressListener.EMPTY).isCircular()) {
                        String message = "Fine tuning by moving gaps on circular contigs is not supported. Try iterative fine tuning instead.";
                        // A non-interactive run cannot show a dialog, so it throws a runtime
                        // wrapper around a DocumentOperationException instead.
                        if(RunMode.isNonInteractive()) {
                            throw new RuntimeDocumentOperationException(new DocumentOperationException(message));
                        }
                        Dialogs.showMessageDialog(message);
                        return false;
                    }
                } catch (DocumentOperationException e) {
                    // If the reference cannot be loaded, the circular check is skipped and
                    // validation continues.
                    e.printStackTrace();
                }
            }

        }
        // With a location selected, no local sensitivity or memory checks are made.
        if(!isLocationUnset()) {
            return true;
        }

        // A script run skips this dialog. Otherwise the OK/Cancel answer decides the result
        // outright, and the memory checks are not reached.
        if(memoryWarningLabel.isVisible() && !PluginUtilities.isRunningFromScript()) {
            String message = "<html>Are you sure you want to use this sensitivity?<br><br>" + memoryWarningLabel.getValue() + ".<br><br>The assembler is likely to take a very" +
                    " long time, possibly never completing";
            if(!isReferenceSequenceAssembly()) {
                message += ", and use a lot of temporary disk space";
            }

            message += ". On large data sets the results are likely to be just as good using a lower sensitivity. Don't be misled by the sensitivity settings being labelled low. On large data sets the lowest sensitivity is usually sufficient to give good results.<br><br>For more information on the sensitivity settings, click the '?' button next the the sensitivity options.</html>";

            return Dialogs.showOkCancelDialog(message, "Sensitivity is too high", null);
        }

        estimateMemory(null);

        // Estimates are converted to whole megabytes with integer division. If the lower estimate
        // does not fit, the stronger dialog appears, and it has no don't-show-again choice.
        if(isMemoryInsufficient(lowerMemoryEstimate/1024/1024)) {
            return confirmMemoryUse(true);
        }

        Preferences preferences = getDialogPreferences();
        // The upper-estimate warning appears only while no value is stored under
        // dontShowMemoryDialogKey in the Dialogs preference node.
        if(preferences.get(dontShowMemoryDialogKey, null) == null && isMemoryInsufficient(upperMemoryEstimate/1024/1024)) {
            return confirmMemoryUse(false);
        }
        return true;
    }

    /**
     * Subtracts the megabytes ReferenceIndex already holds before asking whether enough memory is
     * available. For example, an estimate of 4000 MB with 1500 MB in use checks for 2500 MB. When
     * under 1 MB is in use, the full estimate is checked.
     */
    private static boolean isMemoryInsufficient(long memoryEstimateMegs) {
        long megsInUse = ReferenceIndex.getMemoryInUse() / 1024 / 1024;
        if(megsInUse ==0) {
            return SystemUtilities.isAvailableMemoryLessThan(memoryEstimateMegs);
        }
        boolean result = SystemUtilities.isAvailableMemoryLessThan((memoryEstimateMegs - megsInUse));

        if(ReferenceIndex.getMemoryInUse() == 0) {
            return SystemUtilities.isAvailableMemoryLessThan(memoryEstimateMegs);
        }
        return result;
    }

    /**
     * Cancel is both the default and the Escape button. Continuing logs the message, and in the
     * definitely-insufficient case it also reports an incident.
     */
    private boolean confirmMemoryUse(boolean isDefinitelyInsufficientWarning) {
        final String lowerMemoryEstimateString = StringUtilities.bytesToString(lowerMemoryEstimate);
        final String upperMemoryEstimateString = StringUtilities.bytesToString(upperMemoryEstimate);
        String memoryEstimate = lowerMemoryEstimateString.equals(upperMemoryEstimateString) ? lowerMemoryEstimateString : ("Between " + lowerMemoryEstimateString + " and " + upperMemoryEstimateString);
        String title = isDefinitelyInsufficientWarning ? "Insufficient Memory" : "Possibly Insufficient Memory";
        String message = "<html>There " + (isDefinitelyInsufficientWarning ? "is not" : "might not be") +
                " enough memory available to perform this assembly." +
                "<br><br>Estimated Memory Required: " + memoryEstimate + "<br>Available Memory: " +
                StringUtilities.bytesToString(SystemUtilities.getAvailableMemory() + ReferenceIndex.getMemoryInUse()) + "<br><br>" +
                ErrorUtilities.MEMORY_ADVICE + "\n\nIf you choose to continue anyway, " + Geneious.getName() + " may become unresponsive and require forced exit.";
        String continueAnyway = "Continue Anyway";
        String cancel = "Cancel";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{continueAnyway, cancel}, title, null, Dialogs.DialogIcon.INFORMATION);
        options.setDefaultButton(cancel);
        options.setCancelButton(cancel);
        options.setMaxWidth(650);
        Object firstOptionSelected;
        if(isDefinitelyInsufficientWarning) {
            firstOptionSelected = Dialogs.showDialog(options, message);
        } else {
            firstOptionSelected = Dialogs.showDialogWithDontShowAgain(options, message, dontShowMemoryDialogKey, "Don't show again if possibly enough");
        }

        if(cancel.equals(firstOptionSelected)) {
            return false;
        } else {
            Log.info("Attempting assembly despite warning: " + message);
            if(isDefinitelyInsufficientWarning) {
                TalkbackIncidentFactory.reportIncident("RunningAssemblyWhenNotEnoughMemory");
            }
        }
        return true;
    }

    /**
     * Lowercases only the first character of the shared advice so it can follow "To increase
     * available memory, ".
     */
    private String getMemoryAdvice() {
        String advice = ErrorUtilities.MEMORY_ADVICE;
        String lowerCaseAdvice = advice.substring(0,1).toLowerCase() + advice.substring(1);
        return "To increase available memory, " + lowerCaseAdvice;
    }

    public void estimateMemory(AssemblyStatistics assemblyStatistics) {
        // Every index word length has 4^(n+1) table entries; for example, index 12 gives 4^13 =
        // 67,108,864. The word length here is the indexing stride: expansion 14 with index 12
        // gives 3, so one word in three is indexed.
        long hashMapSize = (long)Math.pow(4, getIndexWordLength() + 1);
        final int wordLength = getWordLengthGap() + 1;

        long lowerIndexedWords;
        long upperIndexedWords;
        int lowerBytesPerWord;
        int upperBytesPerWord;
        long numberOfSequencesInLargestContig;
        long maxContigSize;
        if (isReferenceSequenceAssembly()) {
            lowerIndexedWords = referenceSequencesLength / wordLength;
            upperIndexedWords = lowerIndexedWords;
            // Bytes stored per indexed word grow with the reference count: 8 at 256 or more
            // references, 5 for 2 to 255, and 4 for one or none. For example, a 3,000,000-base
            // single reference with stride 3 gives 1,000,000 words × 4 = 4,000,000 bytes.
            if(referenceSequenceCount >= 256) {
                lowerBytesPerWord = 8;
            } else if(referenceSequenceCount > 1) {
                lowerBytesPerWord = 5;
            } else {
                lowerBytesPerWord = 4;
            }
            upperBytesPerWord = lowerBytesPerWord;
            numberOfSequencesInLargestContig = referenceSequenceCount;
            maxContigSize = referenceSequencesLength;
        } else {
            // De novo indexes reads, adding one word per sequence to the nucleotides divided by
            // the stride.
            lowerIndexedWords = inputProperties.getNumberOfNucleotidesInAllSequences() / wordLength + numberOfSequences;
            upperIndexedWords = inputProperties.getNumberOfNucleotidesInAllSequences() / wordLength + numberOfSequences;
            // Reads of 256 bases or more together with 256 or more sequences need 8 bytes per
            // word. Otherwise the lower bound is 5 bytes, and the upper bound is 8 only when some
            // read is 256 bases or longer.
            if(inputProperties.getMaximumSequenceLength() >= 256 && numberOfSequences >= 256) {
                lowerBytesPerWord = 8;
                upperBytesPerWord = 8;
            } else {
                lowerBytesPerWord = 5;
                if(inputProperties.getMaximumSequenceLength() < 256) {
                    upperBytesPerWord = 5;
                } else {
                    upperBytesPerWord = 8;
                }
            }
            numberOfSequencesInLargestContig = numberOfSequences;
            maxContigSize = inputProperties.getNumberOfNucleotidesInAllSequences();
        }

        final long lowerPositionArray = lowerIndexedWords * lowerBytesPerWord;
        final long upperPositionArray = upperIndexedWords * upperBytesPerWord;
        final long lowerHashMap = hashMapSize + lowerPositionArray;
        final long upperHashMap = hashMapSize + upperPositionArray;
        // Gap-adjustment fine tuning loads every sequence (the cap becomes 2147483647); otherwise
        // the count is capped by the plugin's maximum loaded sequences.
        final long loadedSequenceCount = Math.min(numberOfSequences, isFineTuningActive() ? 2147483647L : FastAssemblerPlugin.getMaximumLoadedSequences());
        // Memory for loaded reads: the smaller of the total nucleotides and longest read × loaded
        // count, plus 100 bytes per loaded read.
        final long loadedSequencesMemory = Math.min(inputProperties.getNumberOfNucleotidesInAllSequences(), inputProperties.getMaximumSequenceLength() * loadedSequenceCount) + loadedSequenceCount * 100;
        final long sequenceReferenceArray = GeneiousBlast.estimateReferenceMemory(numberOfSequencesInLargestContig, maxContigSize);

        final long BASE_MEMORY = 20 * 1024 * 1024; // 20 Mb

        if(isReferenceSequenceAssembly()) {
            long lowerExtra = 0;
            long upperExtra = 0;
            // Two bits per reference base; for example, 8,000,000 bases gives 2,000,000 bytes.
            final long gapAdjustMemory = (referenceSequencesLength * 2) / 8;

            // The lower bound takes the larger of gap-adjustment memory and the index, and the
            // upper bound the larger of loaded reads and the index. Each then adds the 20 MB base.
            lowerMemoryEstimate = Math.max(gapAdjustMemory, sequenceReferenceArray + lowerHashMap) + lowerExtra + BASE_MEMORY;
            upperMemoryEstimate = Math.max(loadedSequencesMemory, sequenceReferenceArray + upperHashMap) + upperExtra + BASE_MEMORY;
            // Gapped alignment raises only the upper bound, by the gap memory that AlignmentLimits
            // estimates for the references.
            if((Boolean)allowGapsOption.getValue()) {
                upperMemoryEstimate += AlignmentLimits.estimateGapMemory(referenceSequencesLength, referenceSequenceCount, true);
            }
            // Iterative fine tuning of 2 or more passes adds an iteration cost: without gaps for
            // the lower bound, and with the actual gap setting for the upper.
            if(getIterationsToRun() > 1) {
                lowerMemoryEstimate += IterationMemoryEstimator.estimate(inputProperties.getMaximumReferenceSequenceLength(), false);
                upperMemoryEstimate += IterationMemoryEstimator.estimate(inputProperties.getMaximumReferenceSequenceLength(), ((Boolean)allowGapsOption.getValue()).booleanValue());
            }
        } else {
            final long bytesPerSequence = Segment.estimateMemoryUsage() + ContigBlastResult.estimateMemoryUsage();
            long bytesPerContigSequence = bytesPerSequence;
            if((Boolean)allowGapsOption.getValue()) {
                // With gaps allowed, each contig sequence also budgets twice the memory of a short
                // sample gapped sequence.
                bytesPerContigSequence += 2L * GappedSequence.parse("T-A--G---G----C").getMemoryUsage();
            }
            final long referenceSequencesArray = bytesPerSequence * numberOfSequences;
            final long contigSequencesArray = bytesPerContigSequence * numberOfSequences;
            // Budgets one cached contig per 20 reads and one new contig per 5 reads; for example,
            // 100,000 reads gives 5,000 and 20,000.
            final long numberOfCachedContigs = numberOfSequences / 20;
            final long numberOfNewContigs = numberOfSequences / 5;
            // The slider sets the divisor: 5 (fastest) gives 1 and 1 (lowest memory) gives 5. For
            // example, 10,000,000 nucleotides allow 24 × 10,000,000 / 5 / 1 = 48,000,000 per
            // contig at 5, and 9,600,000 at 1.
            int speedDivisor = 6 - ((Integer)memoryVsSpeedOption.getValue()).intValue();

            long maximumNucleotidesPerContig = 24L * inputProperties.getNumberOfNucleotidesInAllSequences() / 5L / speedDivisor;
            long maximumAlignmentsPerContig = AssemblyStatistics.estimateAlignmentMemory(numberOfSequences) / 5L / speedDivisor;
            // When a statistics object is supplied, it also receives the per-contig and index
            // parts of the estimate.
            if(assemblyStatistics != null) {
                assemblyStatistics.contigMemoryEstimate = maximumAlignmentsPerContig + maximumNucleotidesPerContig;
                assemblyStatistics.indexMemoryEstimate = lowerHashMap;
            }
            final long unsavedContigs = referenceSequencesArray + FastDeNovoAssemblyContig.estimateMemoryUsage() * numberOfCachedContigs;
            final long unsavedNewContigs = contigSequencesArray + FastDeNovoAssemblyContig.estimateMemoryUsage() * numberOfNewContigs;

            long sizeMax1 = unsavedContigs + maximumNucleotidesPerContig;
            long sizeMax2 = unsavedNewContigs + maximumNucleotidesPerContig * 2L;
            sizeMax1 += maximumAlignmentsPerContig;
            sizeMax2 += maximumAlignmentsPerContig * 2L;
            final long fixedMemory = BASE_MEMORY + sequenceReferenceArray;

            // The lower bound takes the larger of the index and the cached-contig working set. The
            // upper bound counts the new-contig set twice and adds it to the largest of itself,
            // loaded reads and the index.
            lowerMemoryEstimate = Math.max(lowerHashMap, sizeMax1) + fixedMemory;
            upperMemoryEstimate = Math.max(sizeMax2, Math.max(loadedSequencesMemory, upperHashMap)) + sizeMax2 + fixedMemory;
        }
        // Passing null just updates the fields, as the label and dialog code do.
        if(assemblyStatistics != null) {
            assemblyStatistics.lowerMemoryEstimate = lowerMemoryEstimate;
            assemblyStatistics.upperMemoryEstimate = upperMemoryEstimate;
        }
    }

    public int getMaxAmbiguity() {
        return maxAmbiguityOption.getValue(); 
    }

    public void setIndexWordLength(int indexWordLength) {
        selectCustomSensitivity();
        indexWordLengthOption.setValue(indexWordLength);
    }

    public int getIndexWordLength() {
        return indexWordLengthOption.getValue().intValue();
    }

    public void setMaxGapsPerRead(int maxGapsPerRead) {
        selectCustomSensitivity();
        allowGapsOption.setValue(true);
        maxGapsPerReadOption.setValue(maxGapsPerRead);
    }

    /**
     * Returns 0 when gaps are off, whatever percentage is stored. updateEnabledState uses this to
     * lock the gap size field.
     */
    public int getEffectiveMaxGapsPerRead() {
        return allowGapsOption.getValue() ? maxGapsPerReadOption.getValue() : 0;
    }

    public void setMaxMismatches(int maxMismatches) {
        selectCustomSensitivity();
        maxMismatchesOption.setValue(maxMismatches);
    }

    public int getMaxMismatches() {
        return maxMismatchesOption.getValue().intValue();
    }

    public void setMaxGapSize(int maxGapSize) {
        selectCustomSensitivity();
        maxGapSizeOption.setValue(maxGapSize);
    }

    public int getMaxGapSize() {
        return maxGapSizeOption.getValue();
    }

    /**
     * A standalone count, changed only by setIterationCount. It is not what getIterationsToRun
     * returns.
     */
    public int getIterationCount() {
        return iterationCount;
    }

    public void setIterationCount(int iterationCount) {
        selectCustomSensitivity();
        this.iterationCount = iterationCount;
    }

    /**
     * true selects maximum gap adjustment and false selects None; this setter never selects an
     * iterative entry.
     */
    public void setFineTuning(boolean fineTuning) {
        selectCustomSensitivity();
        fineTuningOption.setValue(fineTuning ? gapAdjustmentMaximumFineTuning : noFineTuning);
    }

    public void setGapAdjustmentMediumFineTuning() {
        selectCustomSensitivity();
        this.fineTuningOption.setValue(gapAdjustmentMediumFineTuning);
    }

    public void setIterativeFineTuning(boolean iterativeFineTuning) {
        selectCustomSensitivity();
        // true selects the recommended 5-iteration entry.
        this.fineTuningOption.setValue(iterativeFineTuning ? getRecommendedFineTuningValue() : noFineTuning);
    }

    /**
     * True only for the two gap-adjustment modes; None and every iteration count give false. A
     * positive static iteration override forces false.
     */
    public boolean isFineTuningActive() {
        if(overrideReferenceIterations > 0) {
            return false;
        }
        OptionValue value = fineTuningOption.getValue();
        return !value.equals(noFineTuning) && !(value instanceof FineTuningIterationsValue);
    }

    public boolean hasFineTuning() {
        return isFineTuningActive();
    }

    public boolean isFineTuningOn() {
        return isFineTuningActive();
    }

    public boolean isMaximumGapAdjustment() {
        return fineTuningOption.getValue().equals(gapAdjustmentMaximumFineTuning);
    }

    public boolean isMaximumGapAdjustmentSelected() {
        return fineTuningOption.getValue().equals(gapAdjustmentMaximumFineTuning);
    }

    /**
     * Used by many setters so that a preset does not overwrite the value they set and the related
     * fields stay editable.
     */
    private void selectCustomSensitivity() {
        sensitivityOption.setValue(customSensitivity);
    }

    public void setLowerWordBound(int lowerWordBound) {
        this.lowerWordBound = lowerWordBound;
    }

    public void setUpperWordBound(int upperWordBound) {
        this.upperWordBound = upperWordBound;
    }

    public int getLowerWordBound() {
        return lowerWordBound;
    }

    public int getUpperWordBound() {
        return upperWordBound;
    }

    public int getMaxGapLimit() {
        return maxGapLimit;
    }
    

    public int getExpansionWordLength() {
        return expansionWordLengthOption.getValue().intValue();
    }

    public void setExpansionWordLength(int expansionWordLength) {
        selectCustomSensitivity();
        expansionWordLengthOption.setValue(expansionWordLength);
    }
    
    /**
     * For example, expansion 14 and index 12 give 2. A negative difference is clamped to 0 with a
     * logged warning, so estimateMemory never gets a stride below 1.
     */
    public int getWordLengthGap() {
        int result = getExpansionWordLength() - getIndexWordLength(); 
        if (result < 0) {
            result = 0;
            Log.warning("This should almost never happen. It should only happen in the very rare case that the user decrements the word length and quickly decrements it again just before something else runs in the swing thread (e.g. evaluating required memory) but before the change listener has finished firing.");
        }
        return result;
    }
            

    public boolean isReferenceSequenceAssembly() {
        return isReferenceSequenceAssembly;
    }
    
    /**
     * Scales the user threshold by how overfull the word table would be. For example, threshold
     * 20, index 12 (16,777,216 slots), 100,000,000 reference bases and a gap of 2 gives 33,333,333
     * words, a ratio of about 1.987, and ceil(39.7) = 40. When filtering is off, Integer.MAX_VALUE
     * is returned, which filters no word.
     */
    public int getRepeatWordThreshold() {
        if(isFilterRepeatsEnabled()) {
            final int threshold = filterRepeatsSizeOption.getValue().intValue();
            // The size of the hash map
            final long maxHashIndices = (long)Math.pow(4, getIndexWordLength());
            long maxIndexedSequences;
            if(isReferenceSequenceAssembly()) {
                maxIndexedSequences = inputProperties.getReferenceSequencesLength();
            } else {
                maxIndexedSequences = inputProperties.getNumberOfNucleotidesInAllSequences();
            }
            maxIndexedSequences = maxIndexedSequences  / (getWordLengthGap() + 1);
            if(maxIndexedSequences > maxHashIndices) {
                return (int)Math.ceil(threshold * ((double)maxIndexedSequences / maxHashIndices));
            }
            return threshold;
        }
        return Integer.MAX_VALUE;
    }
    

    /**
     * Structural discovery turns filtering off whatever the checkbox says.
     */
    private Boolean isFilterRepeatsEnabled() {
        return ((Boolean)filterRepeatsOption.getValue()) && !usesStructuralDiscovery();
    }

    /**
     * Unlike most setters, this one leaves the sensitivity preset unchanged.
     */
    public void setFilterRepeats(boolean filterRepeats) {
        filterRepeatsOption.setValue(filterRepeats);
    }

    public boolean isDoThoroughSearch() {
        return doMoreThoroughSearchingOption.getValue();
    }

    public void setThoroughSearch(boolean thoroughSearch) {
        selectCustomSensitivity();
        doMoreThoroughSearchingOption.setValue(thoroughSearch);
    }

    public int getReanalyzeThresholdValue() {
        return reanalyzeThresholdOption.getValue();
    }

    /**
     * Returns MapAll while the checkbox is off. With it on, any combo value other than the three
     * known entries throws IllegalStateException.
     */
    public GeneiousBlast.PairedReadHandling getPairedReadHandling() {
        if(onlyMapPairedHitsReferenceOption.getValue()) {
            if(bothMapValue.equals(pairedReadHandlingOption.getValue())) {
                return GeneiousBlast.PairedReadHandling.OnlyMapPairedReadsWhichBothMap;
            } else if(mapCloselyNearbyValue.equals(pairedReadHandlingOption.getValue())) {
                return GeneiousBlast.PairedReadHandling.OnlyMapPairedReadsWhichMapCloselyNearby;
            } else if(mapNearbyValue.equals(pairedReadHandlingOption.getValue())) {
                return GeneiousBlast.PairedReadHandling.OnlyMapPairedReadsWhichMapNearby;
            }
            throw new IllegalStateException();
        }
        return GeneiousBlast.PairedReadHandling.MapAll;
    }

    /**
     * Reverses getPairedReadHandling. Any handling other than MapAll, both-map or closely-nearby
     * falls through to map nearby.
     */
    void setPairedReadHandling(GeneiousBlast.PairedReadHandling pairedReadHandling) {
        if(pairedReadHandling == GeneiousBlast.PairedReadHandling.MapAll) {
            onlyMapPairedHitsReferenceOption.setValue(false);
        } else {
            onlyMapPairedHitsReferenceOption.setValue(true);
            pairedReadHandlingOption.setValue(pairedReadHandling == GeneiousBlast.PairedReadHandling.OnlyMapPairedReadsWhichBothMap ? bothMapValue : (pairedReadHandling == GeneiousBlast.PairedReadHandling.OnlyMapPairedReadsWhichMapCloselyNearby ? mapCloselyNearbyValue : mapNearbyValue));
        }
    }

    public boolean isOnlyPairedHitsDeNovo() {
        return onlyUsePairedHitsDeNovoOption.getValue();
    }

    public boolean isDontMergeVariantContigs() {
        return dontMergeVariantContigsOption.getValue();
    }

    /**
     * Note that this is not a hard maximum coverage, and the coverage is based on the quality of each sequence if quality scores are available.
     *
     * @return the approximate coverage at a nucleotide above which the assembler stops merging variant contigs.
     */
    public int getDontMergeVariantContigsMaxCoverage() {
        return dontMergeVariantContigsMaxCoverageOption.getValue();
    }

    /**
     *
     * @param dontMergeVariantContigs whether the assembler shouldn't merge contigs where there are too many variations
     * @param maxCoverage the approximate coverage at a nucleotide above which the assembler stops merging variant contigs
     */
    public void setDontMergeVariantContigs(boolean dontMergeVariantContigs, int maxCoverage) {
        selectCustomSensitivity();
        dontMergeVariantContigsOption.setValue(dontMergeVariantContigs);
        dontMergeVariantContigsMaxCoverageOption.setValue(maxCoverage);
    }

    /**
     * @return the minimum overlap required for reads to be assembled together or 0 if there is no minimum
     */
    public int getMinOverlapLength() {
        // Returns 0 when the checkbox is off, meaning no minimum.
        return (Boolean) applyMinOverlapOption.getValue() ? minOverlapOption.getValue() : 0;
    }

    /**
     * @return the minimum percentage identical in the overlap required for reads to be assembled together or 0 if there is no minimum
     */
    public int getMinOverlapPercentageIdentical() {
        return (Boolean) applyMinOverlapIdentityOption.getValue() ? minOverlapIdentityOption.getValue() : 0;
    }

    public AssemblerInput.Properties getInputProperties() {
        return inputProperties;
    }

    public void setSensitivity(OptionValue sensitivity) {
        this.sensitivityOption.setValue(sensitivity);
    }

    public OptionValue getSensitivity() {
        return this.sensitivityOption.getValue();
    }

    public void setMinOverlapPercentageIdentical(int minOverlapPercentage) {
        selectCustomSensitivity();
        minOverlapIdentityOption.setValue(minOverlapPercentage);
        applyMinOverlapIdentityOption.setValue(true);
    }

    public void setMinOverlapLength(int minOverlapLength) {
        selectCustomSensitivity();
        minOverlapOption.setValue(minOverlapLength);
        applyMinOverlapOption.setValue(true);
    }

    public boolean isMergeHomopolymerVariants() {
        return mergeHomopolymerVariantsOption.getValue();
    }

    /**
     * Each step down the slider multiplies the factor by 5: 5 gives 5, 4 gives 20, 3 gives 100, 2
     * gives 500, and 1 or any other value gives 2500. The slider exists only in de novo mode.
     */
    public int getMemorySpeedFactor() {

        int memoryVsSpeed = (Integer) memoryVsSpeedOption.getValue();
        if(memoryVsSpeed == 5) {
            return 5;
        } else if(memoryVsSpeed == 4) {
            return 20;
        } else if(memoryVsSpeed == 3) {
            return 100;
        } else if(memoryVsSpeed == 2) {
            return 500;
        }
        return 2500;
    }

    /**
     * When positive, overrides the number of reference mapping iterations and disables gap adjustment fine tuning.
     */
    public static int overrideReferenceIterations = 0;

    /**
     * A positive override wins only while the fine tuning combo is enabled; otherwise it is logged
     * and ignored. After that, an iteration entry returns its count, and None or gap adjustment
     * returns 1.
     */
    public int getIterationsToRun() {
        if(overrideReferenceIterations > 0) {
            if(fineTuningOption.isEnabled()){
                return overrideReferenceIterations;
            }
            Log.info("ignoring OVERRIDE_REFERENCE_ASSEMBLY_ITERATIONS="+overrideReferenceIterations+" because fine tuning is disabled");
        }
        OptionValue fineTuning = fineTuningOption.getValue();
        if(fineTuning instanceof FineTuningIterationsValue) {
            FineTuningIterationsValue iterations = (FineTuningIterationsValue) fineTuning;
            return iterations.iterations;
        }
        return 1;
    }

    /**
     * Returns true in de novo mode, where the checkbox is never created.
     */
    public boolean isAccuratelyMapReads() {
        return accuratelyMapReadsOption == null || accuratelyMapReadsOption.getValue().booleanValue();
    }

    public boolean isCircularizeContigs() {
        return allowCircularContigsOption.getValue();
    }

    public void setCircularizeContigs(boolean circularizeContigs) {
        allowCircularContigsOption.setValue(circularizeContigs);
    }

    public boolean isProduceScaffolds() {
        return produceScaffoldsOption.getValue();
    }

    public boolean isLinkShortOverlaps() {
        return linkShortOverlapsOption.getValue();
    }

    public void setProduceScaffolds(boolean produceScaffolds) {
        this.produceScaffoldsOption.setValue(produceScaffolds);
    }

    public void setLinkShortOverlaps(boolean linkShortOverlaps) {
        this.linkShortOverlapsOption.setValue(linkShortOverlaps);
    }

    /**
     * Returns the required minimum mapping quality or 0 if there is no minimum
     * @return the required minimum mapping quality or 0 if there is no minimum
     */
    public int getMinimumMappingQuality() {
        return applyMinimumMappingQualityOption.getValue() ? minimumMappingQualityOption.getValue() : 0;
    }

    public void setTrimPairedOverhangs(boolean trimPairedOverhangs) {
        selectCustomSensitivity();
        trimPairedOverhangsOption.setValue(trimPairedOverhangs);
    }

    public boolean isTrimPairedOverhangs() {
        return trimPairedOverhangsOption.getValue();
    }

    private boolean isAnnotatedIntronMode() {
        return isRnaSeq() && rnaSeqMethodOption.getValue().equals(spanAnnotationsValue);
    }
    private boolean isNovelIntronMode() {
        return isRnaSeq() && rnaSeqMethodOption.getValue().equals(findIntronsValue);
    }
    private boolean isFusionGeneMode() {
        return isRnaSeq() && rnaSeqMethodOption.getValue().equals(findFusionGenesValue);
    }

    /**
     * False for RNA-seq. For DNA it follows the deletion checkbox directly.
     */
    private boolean isDeletionDiscovery() {
        return !isRnaSeq() && findDeletionsOption.getValue();
    }

    /**
     * @return the annotation type whose introns reads may span when mapping to annotated introns, otherwise null
     */
    public String getIntronType() {
        if(isAnnotatedIntronMode()) {
            return intronTypeOption.getValue().getName();
        }
        return null;
    }

    /**
     *
     * @return the maximum size of novel introns or deletions to find or -1 if this feature is disabled
     */
    public int getMaxNovelIntronOrDeletionSize() {
        if(isRnaSeq()) {
            return isNovelIntronMode() ?  maximumNovelIntronSizeOption.getValue() : -1;
        }
        return findDeletionsOption.getValue() ? maximumDeletionSizeOption.getValue() : -1;
    }

    /**
     * RNA-seq counts fusion-gene mode; DNA reads the structural variants checkbox.
     */
    public boolean isStructuralDiscoveryEnabled() {
        return isRnaSeq() ? isFusionGeneMode() : findStructuralVariantsOption.getValue();
    }

    /**
     * These RNA mode setters throw IllegalStateException for DNA, because the radio exists only in
     * RNA-seq.
     */
    public void setNovelIntronMode() {
        if(!isRnaSeq) {
            throw new IllegalStateException();
        }
        rnaSeqMethodOption.setValue(findIntronsValue);
    }

    public void setAnnotatedIntronMode() {
        if(!isRnaSeq) {
            throw new IllegalStateException();
        }
        rnaSeqMethodOption.setValue(spanAnnotationsValue);
    }

    public void setFusionGeneMode() {
        if(!isRnaSeq) {
            throw new IllegalStateException();
        }
        rnaSeqMethodOption.setValue(findFusionGenesValue);
    }

    /**
     * Throws for RNA-seq. It sets the structural variants checkbox, which through its dependencies
     * also disables the deletion controls and fine tuning.
     */
    public void setDeletionDiscovery() {
        if(isRnaSeq) {
            throw new IllegalStateException();
        }
        findStructuralVariantsOption.setValue(true);
    }

    public boolean isRnaSeq() {
        return isRnaSeq;
    }

    /**
     * An override of 0 or more wins, including 0. Otherwise the limit comes from AlignmentLimits,
     * and DNA raises it to the longest input read; for example, a read of 30,000 lifts a smaller
     * limit to 30,000.
     */
    public int getMaxGapForAlignment() {
        if(overrideMaximumGapSize >= 0) {
            return overrideMaximumGapSize;
        }
        int gapSize = getSequenceTypeGapLimit();
        if(!isRnaSeq) {
            gapSize = (int)Math.max(gapSize, getInputProperties().getMaximumSequenceLength());
        }
        return gapSize;
    }

    private int getSequenceTypeGapLimit() {
        return AlignmentLimits.getMaximumGapSize(isRnaSeq);
    }
    
    /**
     * Passing -1 restores the computed limit in getMaxGapForAlignment.
     */
    public void setMaxGapOverrideValue(int overrideMaximumGapSize) {
        this.overrideMaximumGapSize = overrideMaximumGapSize;
    }

    /**
     * The junction support and insertion options exist only in reference mapping; in de novo these
     * fields stay null.
     */
    public int getMinimumJunctionSupport() {
        return minimumJunctionSupportOption.getValue();
    }

    public void setMinimumJunctionSupport(int minimumSupport) {
        minimumJunctionSupportOption.setValue(minimumSupport);
    }
    public boolean isIncludeInsertions() {
        return productionIncludeInsertionsOption.getValue();
    }

    public void setIncludeInsertions(boolean trimSoft) {
        productionIncludeInsertionsOption.setValue(trimSoft);
    }

    /**
     * This option exists only in de novo assembly.
     */
    public int getMinimumSequencesToCircularize() {
        return minimumSequencesToCircularizeOption.getValue();
    }
}
