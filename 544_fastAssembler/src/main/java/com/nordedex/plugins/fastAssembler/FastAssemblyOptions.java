/*
 * Holds the settings for a sequence-read assembler, in either de novo or reference mode, as an
 * Options form with a sensitivity preset, advanced settings and an estimated memory requirement.
 * The constructor sets gap costs by mode, records the input statistics, and builds every option
 * through createOptionsNow. It then attaches listeners so that changes to the input, the run
 * location or any option re-run checkEnabled and the memory estimate. checkEnabled enables the
 * advanced settings only in custom mode, and otherwise overwrites them with the chosen preset's
 * defaults. The public setters switch to custom before writing a value, so that preset refresh
 * cannot overwrite it.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Each option object is created once in createOptionsNow and kept in a field, so the getters read
 * live values straight from the form.
 */
public class FastAssemblyOptions extends Options {
    /**
     * Expansion length must stay at least the index length; the two change listeners in
     * createOptionsNow keep that order.
     */
    private IntegerOption expansionWordLength, indexWordLength;
    private BooleanOption allowGaps;
    private IntegerOption maxGapsPerReadPercent;
    private IntegerOption maxMismatchesPercent;
    private IntegerOption maxAmbiguity;
    private IntegerOption maxGapSize;
    private IntegerOption reanalyzeSequencesThreshold;
    /**
     * Empty label that fills the reanalyze-threshold grid cell in reference mode, so the advanced
     * layout keeps its shape.
     */
    private Option reanalyzeSequencesThresholdPaddingForReferenceAssembly;
    /**
     * Total reference length from the input properties, refreshed by the properties listener and
     * used only by evaluateRequiredMemory.
     */
    private long referenceSequenceLength; //sequence length for reference assembly

    /**
     * Defaults to 3 and is not tied to any preset, so checkEnabled never resets it.
     */
    private int matchesRequiredAfterGap = 3;
    /**
     * The three gap values are fixed by mode in the constructor and are changed only by their
     * plain setters, which leave the sensitivity preset alone.
     */
    private int gapOpenCost;
    private int gapExtensionCost;
    private int getGapSizeToReduceExtensionCostTo0At;

    public static final OptionValue highestSensitivity = new OptionValue("highest", "Highest Sensitivity / Slow");
    public static final OptionValue highSensitivity = new OptionValue("high", "High Sensitivity / Medium");
    public static final OptionValue mediumSensitivity = new OptionValue("medium", "Medium Sensitivity / Fast");
    public static final OptionValue lowSensitivity = new OptionValue("low", "Low Sensitivity / Fastest");
    private static final OptionValue customSensitivity =  new OptionValue("custom", "Custom Sensitivity");
    /**
     * Empty-labelled entry placed between the four presets and the custom choice in the combo
     * list.
     */
    private static final OptionValue dividerSensitivity = new OptionValue("divider", "", "", false);
    /**
     * Order of the combo entries; only customSensitivity unlocks the advanced options (see
     * isCustomOptions).
     */
    private static final List<OptionValue> sensitivityOptions = Arrays.asList(highestSensitivity, highSensitivity, mediumSensitivity, lowSensitivity, dividerSensitivity, customSensitivity);

    private static final OptionValue fineTuningNone = new OptionValue("fineTuningNone", "None (fast / read mapping)",
            "Reads are only individually aligned to the reference sequence");
    private static final OptionValue fineTuningMedium = new OptionValue("fineTuningMedium", "Medium (slow)",
            "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other.");
    private static final OptionValue fineTuningMaximum = new OptionValue("fineTuningMaximum", "Maximum (slowest)",
            "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other.");
    /**
     * None disables every fine-tune flag, Medium enables all but nearby-gap removal, and Maximum
     * enables all four.
     */
    private static final List<OptionValue> fineTuningOptionValues = Arrays.asList(fineTuningNone, fineTuningMedium, fineTuningMaximum);

    private ComboBoxOption<OptionValue> sensitivityOption;
    /**
     * Re-entrance guard: set for the whole of checkEnabled, so that option changes made inside it
     * do not start another pass through enabledListener.
     */
    boolean checkingEnabled = false;
    private Option<String, ? extends JComponent> customSensitivityLabel;
    private BooleanOption filterRepeats;
    private IntegerOption filterRepeatsSize;
    private BooleanOption usePairedReads;
    private BooleanOption onlyUsePairedHitsDeNovo;
    private BooleanOption onlyMapPairedHitsReference;
    /**
     * Sequence count from the input properties, refreshed by the properties listener; it drives
     * the default presets and the de novo memory estimate.
     */
    private long totalNumberOfSequences;
    private BooleanOption randomlyChooseBetweeenBestMatches;
    private BooleanOption doMoreThoroughSearching;
    private ComboBoxOption<OptionValue> fineTuning;
    private Option memoryLabel;
    /**
     * Highest for 10 or fewer sequences, otherwise medium; it must be set before createOptionsNow,
     * because every default value there is derived from it.
     */
    private OptionValue defaultSensitivity;
    public static final String ONLY_USE_PAIRED_HITS_DURING_ASSEMBLY_NAME = "Only use paired hits during assembly";
    /**
     * Byte estimates written by evaluateRequiredMemory and read by the memory label and the
     * insufficient-memory dialog; they are valid only right after that method runs.
     */
    private long memoryRequiredMinimum, memoryRequiredMaximum;
    private BooleanOption applyMinOverlap;
    private IntegerOption minOverlap;
    private BooleanOption applyMinOverlapPercentageIdentical;
    private IntegerOption minOverlapPercentageIdentical;
    private boolean isReferenceSequenceAssembly;
    private AssemblerInput.Properties inputProperties;

    /**
     * Treats any positive assemblyType as reference mode and supplies a fresh properties object
     * built with 100, with no location options, so the run counts as local.
     */
    public FastAssemblyOptions(int assemblyType) {
        this(assemblyType > 0, new AssemblerInput.Properties(100), null);
    }
    public FastAssemblyOptions(boolean isReferenceSequenceAssembly, AssemblerInput.Properties properties, OperationLocationOptions locationOptions) {
        // The second superclass argument is chosen by sequence-count band: 10 or fewer gives
        // "few", 1000 or more gives "lots", and anything between gives "some". For example, 500
        // sequences gives "some".
        super(FastAssemblyOptions.class, isFewSequences(properties.getNumberOfSequences()) ? "few" : isLotsOfSequences(properties.getNumberOfSequences()) ? "lots" : "some");
        // Must be assigned before createOptionsNow, because its final updateMemoryPanel call
        // reaches isRunLocally, which reads this field.
        this.locationOptions = locationOptions;
        // Reference mode uses cheaper gaps (open 5, extension 6, extension cost reaching 0 at a
        // size of 6). De novo uses 13 and 15 with a threshold of Integer.MAX_VALUE, which no real
        // gap size reaches.
        if(isReferenceSequenceAssembly) {
            gapOpenCost = 5;
            gapExtensionCost = 6;
            getGapSizeToReduceExtensionCostTo0At = 6;
        }else {
            gapOpenCost = 13;
            gapExtensionCost = 15;
            getGapSizeToReduceExtensionCostTo0At = Integer.MAX_VALUE;
        }
        this.isReferenceSequenceAssembly = isReferenceSequenceAssembly;
        this.inputProperties = properties;
        // Count and reference length are copied into fields here and in the listener below; they
        // must be set before createOptionsNow, which reads the count for the fine-tuning default.
        totalNumberOfSequences = properties.getNumberOfSequences();
        referenceSequenceLength = properties.getReferenceSequencesLength();
        defaultSensitivity = isFewSequences(totalNumberOfSequences) ? FastAssemblyOptions.highestSensitivity : FastAssemblyOptions.mediumSensitivity;
        createOptionsNow(this, this);
        // When the input changes, the memory estimate and the label are refreshed.
        // checkEnabled(false) updates only enablement and visibility, so values the user already
        // typed are kept.
        properties.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                totalNumberOfSequences = properties.getNumberOfSequences();
                referenceSequenceLength = properties.getReferenceSequencesLength();
                evaluateRequiredMemory();
                updateMemoryPanel();
                checkEnabled(false);
            }
        });
        // Initial refresh, so the label and enabled states match the input before any change
        // happens.
        updateMemoryPanel();
        checkEnabled(false);
        if(locationOptions != null) {
            //need to update the memory estimate when the server or local option changes...
            locationOptions.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    updateMemoryPanel();
                }
            });
        }
    }

    /**
     * No location options, or no selected location, counts as a local run. Only local runs compare
     * the estimate against this machine's memory.
     */
    private boolean isRunLocally() {
        return locationOptions == null || locationOptions.getSelectedLocation() == null;
    }

    private static boolean isFewSequences(long number) {
        // Inclusive: exactly 10 sequences still counts as few.
        return number <= 10;
    }

    private static boolean isLotsOfSequences(long number) {
        // Inclusive: exactly 1000 sequences counts as lots.
        return number >= 1000;
    }

    /**
     * The constructor passes this object for both targets. The sensitivity combo is always added
     * to this object itself. Many values here are read from fields the constructor sets beforehand
     * (defaultSensitivity, totalNumberOfSequences, isReferenceSequenceAssembly).
     */
    public void createOptionsNow(Options basicOptions, Options advancedOptions) {
        String description = "<html>Specifies a trade off between the time it takes to assemble and the accuracy of the assembly.<br>\n" +
                "Higher sensitivity is likely to result in more reads being assembled.\n";
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity:", sensitivityOptions, defaultSensitivity);
        sensitivityOption.setDescription(description);

        // Inputs of 1000 or more sequences default to no fine tuning and smaller ones to maximum;
        // checkEnabled limits the option's visibility to reference mode.
        fineTuning = basicOptions.addComboBoxOption("fineTuning", "Fine Tuning:", fineTuningOptionValues,
                isLotsOfSequences(totalNumberOfSequences) ? fineTuningNone : fineTuningMaximum);
        fineTuning.setVisible(isReferenceSequenceAssembly);
        fineTuning.setDescription("After reads are aligned to the reference sequence, gap positions are optionally tweaked so reads better align to each other.");

        // The label text is replaced by updateMemoryPanelWithoutGCFirst; the tooltip stays fixed
        // with the host's out-of-memory advice.
        JLabel memoryComponent = new JLabel("Memory Required");
        memoryComponent.setToolTipText(getMemoryTooltip());
        basicOptions.beginAlignHorizontally(null, false);
        memoryLabel = basicOptions.addCustomComponent(memoryComponent);
        basicOptions.endAlignHorizontally();

        // Shown by checkEnabled only while a preset is selected, to explain why the advanced
        // fields are disabled.
        customSensitivityLabel = advancedOptions.addLabel("<html>To specify any of the following settings, choose the <b>Custom Sensitivity</b> method</html>", true, true);
        JLabel labelComponent = (JLabel)customSensitivityLabel.getComponent();
        // Italic, one point smaller than the label's current font size.
        labelComponent.setFont(labelComponent.getFont().deriveFont(Font.ITALIC, labelComponent.getFont().getSize() - 1));
        customSensitivityLabel.setAdvanced(true);
        int preferredWidth = 65;

        // Bounded 4 to 99, against an index bound of 4 to 15. With the medium default the starting
        // values are 14 for this field and 12 for the index.
        expansionWordLength = advancedOptions.addIntegerOption("expansionWordLength", "Word Length:", getDefaultExpansionWordSize(defaultSensitivity), 4, 99);
        expansionWordLength.setDescription("<html>Specifies the minimum number of consecutive bases that must match perfectly in order to find a match between 2 sequences.<br>A higher word length is faster but is less likely to find dissimilar matches.</html>");
        expansionWordLength.setPreferredWidth(preferredWidth);
        expansionWordLength.setAdvanced(true);

        indexWordLength = advancedOptions.addIntegerOption("indexWordLength", "Index Word Length:", getDefaultIndexWordSize(defaultSensitivity), 4, 15);
        indexWordLength.setDescription("<html>Specifies the size of words (number of consecutive bases) in each sequence to put into an index for quickly finding all other sequences containing the same word.<br>A higher index word length is faster but uses more memory. This setting cannot be bigger than the word length.</html>");
        indexWordLength.setAdvanced(true);
        indexWordLength.setPreferredWidth(preferredWidth);

        // Returns the size field so its width can be set here. The two option keys differ by mode,
        // so de novo and reference keep separate values.
        createFilterRepeatsOptions(advancedOptions, !isReferenceSequenceAssembly, defaultSensitivity).setPreferredWidth(preferredWidth);

        allowGaps = advancedOptions.addBooleanOption("allowGaps", "Allow Gaps", true);
        allowGaps.setAdvanced(true);

        maxGapsPerReadPercent = advancedOptions.addIntegerOption("maxGapsPerRead", "Maximum Per Read:", getDefaultMaxGapsPerReadPercent(defaultSensitivity));
        maxGapsPerReadPercent.setUnits("%");
        maxGapsPerReadPercent.setAdvanced(true);
        maxGapsPerReadPercent.setPreferredWidth(preferredWidth);

        maxGapSize = advancedOptions.addIntegerOption("maxGapSize", "Maximum Gap Size:", getDefaultMaxGapSize(defaultSensitivity, isReferenceAssembly()), 0, 99999);
        maxGapSize.setAdvanced(true);
        maxGapSize.setPreferredWidth(preferredWidth);
        // Gap count and gap size depend on allowGaps, and getMaxGapsPercent reports 0 when gaps
        // are off.
        allowGaps.addDependent(maxGapsPerReadPercent, true);
        allowGaps.addDependent(maxGapSize, true);

        maxMismatchesPercent = advancedOptions.addIntegerOption("maxMismatches", "Maximum Mismatches Per Read:", getDefaultMaxMismatchesPerReadPercent(defaultSensitivity), 0, 100);
        maxMismatchesPercent.setUnits("%");
        maxMismatchesPercent.setAdvanced(true);
        maxMismatchesPercent.setPreferredWidth(preferredWidth);

        // Bounded 1 to 64; the preset defaults are 16 for highest and high and 4 otherwise.
        maxAmbiguity = advancedOptions.addIntegerOption("maxAmbiguity", "Maximum Ambiguity:", getDefaultMaxAmbiguity(defaultSensitivity), 1, 64);
        maxAmbiguity.setDescription("<html>The maximum ambiguity allowed in word matches.<br>" +
                "For example to allow to 2 N's to match,the maximum ambiguity would need to be 16 (4 * 4 because N resolves to 4 different states)</html>");
        maxAmbiguity.setAdvanced(true);
        maxAmbiguity.setPreferredWidth(preferredWidth);

        applyMinOverlap = advancedOptions.addBooleanOption("applyMinOverlap", "Minimum Overlap:", false);
        applyMinOverlap.setDescription("Overlap (in base-pairs) that is required for a sequence to be assembled in to a contig");
        applyMinOverlap.setAdvanced(true);
        // Default 25 bases, range 1 to 9999; getMinOverlap reports 0 unless the checkbox above is
        // on.
        minOverlap = advancedOptions.addIntegerOption("minOverlap", "", 25, 1, 9999);
        minOverlap.setDescription(applyMinOverlap.getDescription());
        minOverlap.setAdvanced(true);
        minOverlap.setPreferredWidth(preferredWidth);
        applyMinOverlap.addDependent(minOverlap, true, true);

        applyMinOverlapPercentageIdentical = advancedOptions.addBooleanOption("applyMinOverlapPercentageIdentical", "Minimum Overlap Identity:", false);
        applyMinOverlapPercentageIdentical.setDescription("Minimum percentage of bases that must be identical in overlap region for a sequence to be assembled");
        applyMinOverlapPercentageIdentical.setAdvanced(true);
        // Default 80 percent, range 0 to 100; getMinOverlapPercentageIdentical reports 0 unless
        // its checkbox is on.
        minOverlapPercentageIdentical = advancedOptions.addIntegerOption("minOverlapPercentageIdentical", "", 80, 0, 100);
        minOverlapPercentageIdentical.setDescription(minOverlapPercentageIdentical.getDescription());
        minOverlapPercentageIdentical.setAdvanced(true);
        minOverlapPercentageIdentical.setUnits("%");
        applyMinOverlapPercentageIdentical.addDependent(minOverlapPercentageIdentical, true, true);
        minOverlapPercentageIdentical.setPreferredWidth(preferredWidth);

        advancedOptions.beginAlignHorizontally(null, true);
        doMoreThoroughSearching = advancedOptions.addBooleanOption("doMoreThoroughSearching", "Search more thoroughly for poor matching reads", getDefaultDoMoreThoroughSearching(defaultSensitivity));
        doMoreThoroughSearching.setDescription("<html>If the first attempt at mapping a read to the reference sequence produces no reasonably good results,<br>" +
                "then perform a more thorough search (which takes about 20 times longer) for that read by searching for all words in the index that differ from the read by a single nucleotide.</html>");
        doMoreThoroughSearching.setAdvanced(true);
        advancedOptions.endAlignHorizontally();
        
        advancedOptions.beginAlignHorizontally(null, true);
        randomlyChooseBetweeenBestMatches = advancedOptions.addBooleanOption("randomlyChooseBetweeenBestMatches", "Randomly choose between multiple best matches", true);
        randomlyChooseBetweeenBestMatches.setDescription("<html>If a read has more than one best scoring match to the reference sequence, then randomly choose one of the best positions rather than choosing the first one found.<br>" +
                "Note that a fixed random seed is used so that repeated assemblies on the same data using identical settings will produce consistent results.</html>");
        randomlyChooseBetweeenBestMatches.setAdvanced(true);
        advancedOptions.endAlignHorizontally();
        
        // Range 0 to Integer.MAX_VALUE; presets give 0 for highest, 4 for high, 8 for medium and
        // 16 otherwise. It is shown only in de novo mode.
        reanalyzeSequencesThreshold = advancedOptions.addIntegerOption("reanalyzeSequencesThreshold", "Reanalyze threshold:", getDefaultReanalyzeThreshold(defaultSensitivity), 0, Integer.MAX_VALUE);
        reanalyzeSequencesThreshold.setDescription("<html>Sequences are reanalyzed for new hits when the score of the best hit drops this much below the previous best hit.<br>" +
                "This setting is used to improve performance with a very small chance the quality of the assembly will be reduced.<br>" +
                "A value of 0 gives the best results, but is slowest. Higher values both reduce the work needed and increase the<br>" +
                "amount of remaining work that can be spread over multiple CPUs</html>");
        reanalyzeSequencesThreshold.setAdvanced(true);
        reanalyzeSequencesThreshold.setPreferredWidth(preferredWidth);
        // Placeholder paired with the field above: checkEnabled shows exactly one of the two, by
        // mode.
        reanalyzeSequencesThresholdPaddingForReferenceAssembly = advancedOptions.addLabel("");

        advancedOptions.beginAlignHorizontally(null, true);
        usePairedReads = advancedOptions.addBooleanOption("usePairedReads", "Use paired read distances to improve assembly", true);
        usePairedReads.setDescription("<html>" +
                "To set up paired reads, use 'Set Paired Reads' from the Sequence menu before assembly.<br><br>" +
            "<b>Reference Assembly</b>: Using paired reads during reference assembly favours mapping reads to positions such that they are approximately separated by their expected mate distance. <br><br>" +
            "<b>De Novo Assembly</b>: Using paired read distances during de novo assembly requires high coverage of paired reads for them to be useful and makes the assembly a few times slower.</html>");
        usePairedReads.setAdvanced(true);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, true);
        onlyUsePairedHitsDeNovo = advancedOptions.addBooleanOption("onlyUsePairedHitsDeNovo",
                ONLY_USE_PAIRED_HITS_DURING_ASSEMBLY_NAME, false);
        onlyUsePairedHitsDeNovo.setDescription("<html>When this setting is on, then once no more paired hits are found, the assembly finishes.<br>" +
                "This is useful to stop the assembly before it potentially starts incorrectly joining contigs based on unpaired overlaps.<br>" +
                "This setting should probably only be used if you have very high (50 fold or more) coverage using paired reads</html>");
        onlyUsePairedHitsDeNovo.setAdvanced(true);
        // Both paired-only options depend on usePairedReads; checkEnabled shows only the one that
        // fits the mode.
        usePairedReads.addDependent(onlyUsePairedHitsDeNovo, true);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, true);
        onlyMapPairedHitsReference = advancedOptions.addBooleanOption("onlyMapPairedHitsReference",
                "Only map paired reads which match nearby", false);
        onlyMapPairedHitsReference.setDescription("<html>When this setting is on, paired reads are only mapped to the reference sequence if they map at approximately their expected distance.<br>" +
                "If only one sequence from a pair maps anywhere, it will be treated as unmapped.</html>");
        onlyMapPairedHitsReference.setAdvanced(true);
        usePairedReads.addDependent(onlyMapPairedHitsReference, true);
        advancedOptions.endAlignHorizontally();

        // Shared listener for every option change. The guard skips changes made by checkEnabled
        // itself. Passing true re-applies preset values whenever a preset is selected. The memory
        // refresh is deferred to the Swing event thread and skipped in tests.
        SimpleListener enabledListener = new SimpleListener() {
            public void objectChanged() {
                if(checkingEnabled) {
                    return;
                }
                checkEnabled(true);
                if(!TestGeneious.isRunningTest())
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateMemoryPanel();
                    }
                });
            }
        };

        // Sets enablement and visibility once before any listener exists, so this first pass
        // changes no values.
        checkEnabled(false);

        // Keeps the index length no larger than the expansion length. Raising the index to 13
        // while expansion is 12 pushes expansion to 13. This also keeps the divisor in
        // evaluateRequiredMemory at 1 or more.
        indexWordLength.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int indexWordLength = FastAssemblyOptions.this.indexWordLength.getValue();
                int expansionWordLength = getExpansionWordLength();
                if(indexWordLength > expansionWordLength) {
                    FastAssemblyOptions.this.expansionWordLength.setValue(indexWordLength);
                }
            }
        });
        // Mirror rule: lowering expansion to 10 while the index is 12 pulls the index down to 10.
        expansionWordLength.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int expansionWordLength = FastAssemblyOptions.this.expansionWordLength.getValue();
                int indexWordLength = getIndexWordLength();
                if(expansionWordLength < indexWordLength) {
                    FastAssemblyOptions.this.indexWordLength.setValue(expansionWordLength);
                }
            }
        });
        // Toggling the checkbox only refreshes enablement, so the size field follows it without
        // resetting preset values.
        filterRepeats.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEnabled(false);
            }
        });

        // Registered on all three Options objects, which are the same object when the constructor
        // calls this method.
        addChangeListener(enabledListener);
        advancedOptions.addChangeListener(enabledListener);
        basicOptions.addChangeListener(enabledListener);
        updateMemoryPanel();
    }

    /**
     * Lays out the advanced options in a GridBagLayout, grouped as gaps and overlap, word
     * matching, mismatches and ambiguity, then the mode-specific paired and search options.
     */
    protected JPanel createAdvancedPanel(){
        JPanel advancedOptionsPanel = new JPanel(new GridBagLayout());
        // Passed as a gridwidth, 0 equals GridBagConstraints.REMAINDER, so that cell ends its row.
        int zero = 0;
        int alignRight = GridBagConstraints.EAST;
        int alignLeft = GridBagConstraints.WEST;
        // Gaps and overlap
        addOp(advancedOptionsPanel, allowGaps,                      zero,1, alignRight);
        addOp(advancedOptionsPanel, maxGapsPerReadPercent,          1,1, alignLeft);
        addOp(advancedOptionsPanel, maxGapSize,                     1,zero, alignLeft);
        addOp(advancedOptionsPanel, applyMinOverlap,                zero,2, alignRight);
        addOp(advancedOptionsPanel, minOverlap,                     zero,1, alignLeft);
        addOp(advancedOptionsPanel, applyMinOverlapPercentageIdentical,zero,1, alignRight);
        addOp(advancedOptionsPanel, minOverlapPercentageIdentical,  zero,zero, alignLeft);
        //matching settings
        addOp(advancedOptionsPanel, expansionWordLength,            2,1, alignLeft);
        addOp(advancedOptionsPanel, indexWordLength,                1,zero, alignLeft);
        addOp(advancedOptionsPanel, filterRepeats,                  zero,2, alignRight);
        addOp(advancedOptionsPanel, filterRepeatsSize,              zero,isReferenceAssembly() ? 1 : 1, alignLeft);
        // Only one of the threshold field and its empty placeholder is laid out, so the row shape
        // matches in both modes.
        if(!isReferenceSequenceAssembly) {
            addOp(advancedOptionsPanel, reanalyzeSequencesThreshold,1,zero, alignLeft);
        }
        else {
            addOp(advancedOptionsPanel, reanalyzeSequencesThresholdPaddingForReferenceAssembly,1,zero, alignLeft);
        }
        addOp(advancedOptionsPanel, maxMismatchesPercent,           2,1, alignLeft);
        addOp(advancedOptionsPanel, maxAmbiguity,                   1,zero, alignLeft);
        // Reference mode lays out the random-choice and thorough-search rows; de novo lays out
        // only the paired-hits pair.
        if(isReferenceAssembly()) {
            addOp(advancedOptionsPanel, usePairedReads,                 zero,3,alignLeft);
            addOp(advancedOptionsPanel, onlyMapPairedHitsReference,    zero,zero,alignLeft);
            addOp(advancedOptionsPanel, randomlyChooseBetweeenBestMatches,zero,3, alignLeft);
            addOp(advancedOptionsPanel, doMoreThoroughSearching,        zero,zero, alignLeft);
        }
        else {
            addOp(advancedOptionsPanel, usePairedReads,                 zero,3,alignLeft);
            addOp(advancedOptionsPanel, onlyUsePairedHitsDeNovo,       zero,zero,alignLeft);
        }

        return advancedOptionsPanel;
    }

    /**
     * The first width is applied to the label cell and the second to the component cell, each
     * anchored separately. The label is anchored east, the component by the given alignment.
     */
    private void addOp(JPanel panel, Option op, int componentGridWidth, int labelGridwidth, int alignment) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        //labels
        c.gridwidth = componentGridWidth;
        c.anchor = GridBagConstraints.EAST;
        JLabel label = getLabelForOption(op);
        // Options without a displayed label add only their component, which moves every later cell
        // one column left.
        if(label != null) {
            panel.add(label, c);
        }
        c.anchor = alignment;
        c.gridwidth = labelGridwidth;
        JComponent component = op.getComponent();
        // Integer options add their unit component (the field together with its unit text, such as
        // "%" or "times") in place of the bare field.
        if(op instanceof IntegerOption) {
            component = ((IntegerOption)op).getUnitComponent();
        }
        panel.add(component, c);
    }

    /**
     * Builds a right-aligned label for an option, or returns null when the displayed label is null
     * or empty. The description becomes its tooltip, and the label is registered back on the
     * option.
     */
    private static JLabel getLabelForOption(Option option) {
        String label = option.getDisplayedLabel();
        if (label != null && label.length() > 0) {

            // Pro-only options get the platform's pro-only label type in place of a plain JLabel.
            JLabel l = option.isProOnly() ? new ProOnlyComponents.Label(label) : new JLabel(label);
            l.setHorizontalAlignment(SwingConstants.RIGHT);

            if (option.getDescription() != null) {
                l.setToolTipText(option.getDescription());
            }

            option.setLabelComponent(l);
            return l;
        }
        return null;
    }

    /**
     * Creates the repeat-filter checkbox and count field, names their keys by mode, and gives both
     * the same mode-specific description. It stores both in fields and returns the count field.
     */
    private Option createFilterRepeatsOptions(Options options, boolean isDeNovo, OptionValue defaultSensitivity){
        String filterRepeatsDescription;
        String sensitivityString = isDeNovo ? "deNovo" : "Reference";
        // Default is off only for the highest preset; any other value, custom included, turns it
        // on.
        filterRepeats = options.addBooleanOption("filterRepeats" + sensitivityString, "Ignore words repeated more than",
                getDefaultFilterRepeats(defaultSensitivity));
        filterRepeatsSize = options.addIntegerOption("filterRepeatsSize" + sensitivityString, "",
                getDefaultFilterRepeatsSize(defaultSensitivity, !isDeNovo), 1, Integer.MAX_VALUE);

        filterRepeats.setAdvanced(true);

        // The count field depends on the checkbox, and getFilterRepeats returns Integer.MAX_VALUE
        // when the checkbox is off.
        filterRepeats.addDependent(filterRepeatsSize, true, true);

        filterRepeatsSize.setAdvanced(true);
        filterRepeatsSize.setUnits("times");

        if (!isDeNovo) {
            filterRepeatsDescription = "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times in the reference sequence then it is not indexed.<br>" +
                    "This improves assembly performance at the cost of possibly failing to assemble reads in repetitive regions.</html>";
        } else {
            filterRepeatsDescription = "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times then is is not indexed.<br>" +
                    "This improves assembly performance at the cost of possibly failing to assemble reads in repetitive regions. For de novo assembly" +
                    "you should set this to at least the maximum coverage at any point multiplied by the maximum number of times a long perfect repeat may occur<html>";
        }

        filterRepeats.setDescription(filterRepeatsDescription);
        filterRepeatsSize.setDescription(filterRepeatsDescription);

        return filterRepeatsSize;
    }

    /**
     * Each ladder below tests highest, high and medium in turn, so low, custom or divider all take
     * the last value. In reference mode, medium gives 50 and low gives 3.
     */
    private static int getDefaultMaxGapSize(OptionValue sensitivity, boolean isReferenceAssembly) {
        if(isReferenceAssembly) {
            return isHighestSensitivity(sensitivity) ? 100 : isHighSensitivity(sensitivity) ? 100 : isMediumSensitivity(sensitivity) ? 50 : 3;
        }
        else {
            return isHighestSensitivity(sensitivity) ? 5 : isHighSensitivity(sensitivity) ? 5 : isMediumSensitivity(sensitivity) ? 2 : 1;
        }
    }

    /**
     * Percent of read (or overlap) length: 20 for highest and high, 15 for medium, 10 otherwise.
     */
    private static int getDefaultMaxGapsPerReadPercent(OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) ? 20 : isHighSensitivity(sensitivity) ? 20 : isMediumSensitivity(sensitivity) ? 15 : 10;
    }

    private static int getDefaultMaxMismatchesPerReadPercent(OptionValue sensitivity) {
        return  isHighestSensitivity(sensitivity) ? 20 : isHighSensitivity(sensitivity) ? 20 : isMediumSensitivity(sensitivity) ? 15 : 10;
    }

    /**
     * 0 means always reanalyze. The threshold rises through 4 and 8 to 16 as sensitivity drops.
     */
    private static int getDefaultReanalyzeThreshold(OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) ? 0 : isHighSensitivity(sensitivity) ? 4 : isMediumSensitivity(sensitivity) ? 8 : 16;
    }

    private static int getDefaultMaxAmbiguity(OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) ? 16 : isHighSensitivity(sensitivity) ? 16 : isMediumSensitivity(sensitivity) ? 4 : 4;
    }

    /**
     * Filtering is on for every preset except highest.
     */
    private static boolean getDefaultFilterRepeats(OptionValue sensitivity) {
        return !isHighestSensitivity(sensitivity);
    }

    /**
     * Thorough search is on for highest and high only.
     */
    private static boolean getDefaultDoMoreThoroughSearching(OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) || isHighSensitivity(sensitivity);
    }

    /**
     * Here the ladder tests low first, so highest, high and custom all take the last value: 100 in
     * reference mode and 1000 in de novo mode. Medium gives 5 and 200.
     */
    private static int getDefaultFilterRepeatsSize(OptionValue sensitivity, boolean isReferenceAssembly) {
        if(isReferenceAssembly) {
            return isLowSensitivity(sensitivity) ? 1 : isMediumSensitivity(sensitivity) ? 5 : 100;
        }
        else {
            return isLowSensitivity(sensitivity) ? 100 : isMediumSensitivity(sensitivity) ? 200 : 1000;
        }
    }

    /**
     * Package-visible; it is used with getDefaultExpansionWordSize so each preset's index length
     * never exceeds its expansion length (10/10, 11/12, 12/14, 13/18).
     */
    static int getDefaultIndexWordSize(OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) ? 10 : isHighSensitivity(sensitivity) ? 11 : isMediumSensitivity(sensitivity) ? 12 : 13;
    }

    static int getDefaultExpansionWordSize(OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) ? 10 : isHighSensitivity(sensitivity) ? 12 : isMediumSensitivity(sensitivity) ? 14 : 18;
    }

    /**
     * Equality against the shared constants, so a null sensitivity matches none and takes each
     * ladder's last value.
     */
    private static boolean isHighestSensitivity(OptionValue sensitivity) {
        return FastAssemblyOptions.highestSensitivity.equals(sensitivity);
    }

    private static boolean isHighSensitivity(OptionValue sensitivity) {
        return FastAssemblyOptions.highSensitivity.equals(sensitivity);
    }

    private static boolean isMediumSensitivity(OptionValue sensitivity) {
        return FastAssemblyOptions.mediumSensitivity.equals(sensitivity);
    }

    private static boolean isLowSensitivity(OptionValue sensitivity) {
        return FastAssemblyOptions.lowSensitivity.equals(sensitivity);
    }

    /**
     * Rewrites the descriptions of the gap and mismatch settings for the mode, because
     * "percentage" refers to read length in reference mode and to overlap size in de novo.
     */
    private void checkDescriptions() {
        if(isReferenceAssembly()) {
            maxGapSize.setDescription("The maximum size of each gap that may be inserted into either the read or reference sequence. High values of this will significantly affect performance.");
        }
        else {
            maxGapSize.setDescription("The maximum size of each gap that may be inserted into reads. High values of this will significantly affect performance.");
        }
        allowGaps.setDescription(isReferenceAssembly() ? "Whether or not gaps may be inserted into reads or the reference sequence when aligning them" : "Whether or not gaps may be inserted into reads when aligning them");
        maxGapsPerReadPercent.setDescription("The maximum number of gaps that may be inserted into " + (isReferenceAssembly() ? "either the read or the reference sequence for each read as a percentage of the read length" : "each read as a percentage of the size of the overlap between 2 reads"));
        maxMismatchesPercent.setDescription("The maximum number of single base mismatches allowed per read " + (isReferenceAssembly() ? "as a percentage of the read length" : "as a percentage of the size of the overlap between 2 reads"));
    }

    /**
     * True only for the custom entry; every preset and the divider count as non-custom.
     */
    public boolean isCustomOptions() {
        return customSensitivity.equals(sensitivityOption.getValue());
    }

    /**
     * Syncs enabled, visible and (optionally) value state with the sensitivity and mode. The flag
     * is set first, because the setValue calls below fire change listeners that would otherwise
     * re-enter here through enabledListener.
     */
    public void checkEnabled(boolean updateSimpleValuesForNonEditable) {
        if(checkingEnabled) {
            return;
        }
        checkingEnabled = true;
        OptionValue sensitivity = sensitivityOption.getValue();
        boolean customOptionsShown = isCustomOptions();

        // Every advanced field is editable only in custom mode, so preset values cannot be
        // hand-edited.
        indexWordLength.setEnabled(customOptionsShown);
        expansionWordLength.setEnabled(customOptionsShown);
        maxGapSize.setEnabled(customOptionsShown);
        onlyUsePairedHitsDeNovo.setVisible(!isReferenceAssembly());
        onlyMapPairedHitsReference.setVisible(isReferenceAssembly());
        onlyUsePairedHitsDeNovo.setEnabled(customOptionsShown);
        onlyMapPairedHitsReference.setEnabled(customOptionsShown);
        allowGaps.setEnabled(customOptionsShown);
        maxGapsPerReadPercent.setEnabled(customOptionsShown);
        maxMismatchesPercent.setEnabled(customOptionsShown);
        randomlyChooseBetweeenBestMatches.setEnabled(customOptionsShown);
        usePairedReads.setEnabled(customOptionsShown);
        applyMinOverlap.setEnabled(customOptionsShown);
        applyMinOverlapPercentageIdentical.setEnabled(customOptionsShown);
        reanalyzeSequencesThreshold.setEnabled(customOptionsShown);
        doMoreThoroughSearching.setEnabled(customOptionsShown);
        filterRepeats.setEnabled(customOptionsShown);
        maxAmbiguity.setEnabled(customOptionsShown);
        customSensitivityLabel.setVisible(!customOptionsShown);

        // Runs only when the caller passes true and a preset is selected. It overwrites all
        // preset-driven fields with that preset's defaults and resets the fixed booleans, so
        // switching presets discards earlier custom values.
        if(updateSimpleValuesForNonEditable && !customOptionsShown) {
            expansionWordLength.setValue(getDefaultExpansionWordSize(sensitivity));
            indexWordLength.setValue(getDefaultIndexWordSize(sensitivity));
            filterRepeats.setValue(getDefaultFilterRepeats(sensitivity));
            filterRepeatsSize.setValue(getDefaultFilterRepeatsSize(sensitivity, isReferenceAssembly()));
            maxGapSize.setValue(getDefaultMaxGapSize(sensitivity, isReferenceAssembly()));
            maxGapsPerReadPercent.setValue(getDefaultMaxGapsPerReadPercent(sensitivity));
            maxMismatchesPercent.setValue(getDefaultMaxMismatchesPerReadPercent(sensitivity));
            maxAmbiguity.setValue(getDefaultMaxAmbiguity(sensitivity));
            doMoreThoroughSearching.setValue(getDefaultDoMoreThoroughSearching(sensitivity));
            reanalyzeSequencesThreshold.setValue(getDefaultReanalyzeThreshold(sensitivity));

            randomlyChooseBetweeenBestMatches.setValue(true);
            usePairedReads.setValue(true);
            onlyUsePairedHitsDeNovo.setValue(false);
            onlyMapPairedHitsReference.setValue(false);
            applyMinOverlap.setValue(false);
            applyMinOverlapPercentageIdentical.setValue(false);
            allowGaps.setValue(true);

        }

        // Overrides the enablement set above: with gaps off, getMaxGapsPercent returns 0, and the
        // gap-size field is disabled even in custom mode.
        if(customOptionsShown) {
            maxGapSize.setEnabled(getMaxGapsPercent() >= 1);
        }
        // The count field is editable only in custom mode with filtering on.
        filterRepeatsSize.setEnabled(customOptionsShown && filterRepeats.getValue());

        // Visibility is reapplied on every pass so that both modes keep their own set of rows.
        fineTuning.setVisible(isReferenceAssembly());
        memoryLabel.setVisible(true);
        reanalyzeSequencesThreshold.setVisible(!isReferenceAssembly());
        reanalyzeSequencesThresholdPaddingForReferenceAssembly.setVisible(isReferenceAssembly());
        randomlyChooseBetweeenBestMatches.setVisible(isReferenceAssembly());
        doMoreThoroughSearching.setVisible(isReferenceAssembly());
        
        checkDescriptions();
        
        // Cleared only after every nested change has been handled, so listener calls made during
        // this pass return at once.
        checkingEnabled = false;
    }

    /**
     * False in de novo mode whatever the checkbox holds.
     */
    public boolean isRandomChooseBestPosition() {
        return isReferenceAssembly() && randomlyChooseBetweeenBestMatches.getValue();
    }

    /**
     * Time in milliseconds of the last scheduled GC refresh; 0 lets the first call schedule one.
     */
    private long lastUpdateMemoryPanelWithGCTime = 0;

    /**
     * Updates the memory panel but first GCs to get an accurate count
     */
    final void updateMemoryPanel() {
        // The label is created in createOptionsNow; calls made before that do nothing.
        if(memoryLabel == null) {
            return;
        }
        updateMemoryPanelWithoutGCFirst();
        // Refreshes with current figures at once, but schedules a GC-backed refresh at most once
        // every 10 seconds.
        if(lastUpdateMemoryPanelWithGCTime > System.currentTimeMillis()-10000) {
            //we don't want to be constantly GCing...
            return;
        }

        lastUpdateMemoryPanelWithGCTime = System.currentTimeMillis();
        if(!TestGeneious.isRunningTest()) {
            // Background thread: waits 500 ms, requests garbage collection so the available-memory
            // figure is fresher, then updates the label again on the Swing event thread. It is
            // skipped when a test is running.
            Thread updateMemoryPanelThread = new Thread("updateMemoryPanel") {
                @Override
                public void run() {
                    ThreadUtilities.sleep(500);
                    System.gc();

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateMemoryPanelWithoutGCFirst();
                        }
                    });
                }
            };
            updateMemoryPanelThread.setPriority(Thread.NORM_PRIORITY);
            updateMemoryPanelThread.start();
        }
    }

    final void updateMemoryPanelWithoutGCFirst() {
        if(memoryLabel == null) {
            return;
        }
        long availableMemory = SystemUtilities.getAvailableMemory();
        evaluateRequiredMemory();

        // Remote runs set both flags true, so the label stays gray and unbolded and omits the
        // local available amount.
        boolean enoughMemoryHigh = !isRunLocally() || availableMemory >= memoryRequiredMaximum;
        boolean enoughMemoryLow = !isRunLocally() || availableMemory >= memoryRequiredMinimum;


        String lowMemoryString = StringUtilities.bytesToString(memoryRequiredMinimum);
        String highMemoryString = StringUtilities.bytesToString(memoryRequiredMaximum);

        // Identical formatted sizes are shown once; otherwise as a range, for example "Between 92
        // MB and 150 MB".
        String memoryPanelText = (lowMemoryString.equals(highMemoryString) ? lowMemoryString : "Between " + lowMemoryString + " and " + highMemoryString);
        String formatStartMarker = enoughMemoryHigh ? "" : "<b>";
        String formatEndMarker = enoughMemoryHigh ? "" : "</b>";

        String memoryLabelText = "<html><center>Memory Required: " + formatStartMarker + memoryPanelText;
        if(isRunLocally()) {
            memoryLabelText += " of " + StringUtilities.bytesToString(availableMemory);
        }
        memoryLabelText += formatEndMarker + "</center></html>";

        ((JLabel)memoryLabel.getComponent()).setText(memoryLabelText);
        // Gray when even the maximum estimate fits, black when only the minimum fits, red when not
        // even the minimum fits.
        memoryLabel.getComponent().setForeground(enoughMemoryHigh ? Color.GRAY : enoughMemoryLow ? Color.BLACK : Color.RED);
    }

    /**
     * The don't-show-again answer is stored under this key in the Dialogs preferences node, which
     * areValuesGoodEnoughToContinue reads to skip the "possibly" warning.
     */
    private static final Preferences DIALOGS_PREFS = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    private static final String DONT_SHOW_AGAIN_KEY = "Assembly.showNotEnoughMemoryDialog";
    /**
     * Shows a warning dialog if there may not be enough memory to run the assembly (if it is running locally)
     * @return true if we should continue
     */
    public boolean areValuesGoodEnoughToContinue() {
        // Remote runs skip the memory check entirely.
        if(!isRunLocally()) {
            return true;
        }
        // Recomputed here because the estimate fields may be out of date with the current options.
        evaluateRequiredMemory();

        // Estimates are in bytes, but this check takes megabytes, hence the division by 1024
        // twice: 92,080,384 bytes becomes 87.
        if(SystemUtilities.isAvailableMemoryLessThan(memoryRequiredMinimum/1024/1024)) {
            //we don't even have enough memory to try and assemble it!
            return showNotEnoughMemoryDialog(true);
        }
        else if(DIALOGS_PREFS.get(DONT_SHOW_AGAIN_KEY, null) == null && SystemUtilities.isAvailableMemoryLessThan(memoryRequiredMaximum/1024/1024)) {
            //we don't have enough memory to guarantee that the assembly will work if it reaches the worst case scenario
            return showNotEnoughMemoryDialog(false);
        }

        return true;
    }

    /**
     * Returns true to continue. Any result other than the Cancel label counts as continue, and
     * Cancel is both the default and the cancel button.
     */
    private boolean showNotEnoughMemoryDialog(boolean definitelyNotEnoughMemory) {
        String lowMemoryString = StringUtilities.bytesToString(memoryRequiredMinimum);
        String highMemoryString = StringUtilities.bytesToString(memoryRequiredMaximum);
        String memoryPanelText = lowMemoryString.equals(highMemoryString) ? lowMemoryString : "Between " + lowMemoryString + " and " + highMemoryString;

        String title = definitelyNotEnoughMemory ? "Insufficient Memory" : "Possibly Insufficient Memory";
        String message = "<html>There " + (definitelyNotEnoughMemory ? "is not" : ("might not be")) + " enough memory available to perform this assembly.<br><br>" +
                "Estimated Memory Required: " + memoryPanelText + "<br>" +
                "Available Memory: " + StringUtilities.bytesToString(SystemUtilities.getAvailableMemory()) + "<br><br>" +
                ErrorUtilities.OUT_OF_MEMORY_SUGGESTION + "\n\n" +
                "If you choose to continue anyway, " + Geneious.getName() + " may become unresponsive and " +
                "require forced exit.";
        final String approve = "Continue Anyway";
        final String cancel = "Cancel";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{approve, cancel}, title, null, Dialogs.DialogIcon.INFORMATION);
        dialogOptions.setDefaultButton(cancel);
        dialogOptions.setCancelButton(cancel);
        dialogOptions.setMaxWidth(650);

        Object result;
        // Only the "possibly" case offers don't-show-again; a definite shortfall is always shown.
        if(definitelyNotEnoughMemory) {
            result = Dialogs.showDialog(dialogOptions, message);
        }
        else {
            result = Dialogs.showDialogWithDontShowAgain(dialogOptions, message, DONT_SHOW_AGAIN_KEY, "Don't show again if possibly enough");
        }

        return !cancel.equals(result);
    }

    private String getMemoryTooltip() {
        String suggestionText = ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        // Lowercases the first character so the suggestion reads as the end of a sentence.
        suggestionText = suggestionText.substring(0, 1).toLowerCase() + suggestionText.substring(1);
        return "To increase available memory, " + suggestionText;
    }

    /**
     * Estimates memory in bytes as an index table of 4^(index length + 1) plus per-word data, or a
     * raw-bases figure if that is larger, then adds per-sequence overhead and a fixed 20 MiB. Both
     * results go to memoryRequiredMinimum and memoryRequiredMaximum.
     */
    private void evaluateRequiredMemory() {
        // The index is bounded 4 to 15, so the largest value is 4^16 = 4,294,967,296, which is
        // exact as a double and fits in a long. An index of 12 gives 4^13 = 67,108,864.
        long maxIndexCapacity = (long)Math.pow(4, getIndexWordLength()+1);
        // Expansion minus index, plus 1: 14 and 12 give 3. The word-length listeners keep this at
        // 1 or more, so the divisions below cannot divide by zero.
        int wordLengthExtension = getWordLengthExtension()+1;
        long indexDataExpectedSize, contigExpectedSize;
        int indexDataAndPositionDataMemoryPerElement;
        int contigDataMemoryPerElement;
        // Reference mode counts one index entry per extension-length stretch of reference, at 4
        // bytes each for both bounds; a 3,000,000-base reference with divisor 3 gives 1,000,000
        // entries, or 4,000,000 bytes.
        if(isReferenceAssembly()) {
            indexDataExpectedSize = referenceSequenceLength/wordLengthExtension;
            contigExpectedSize = indexDataExpectedSize;
            indexDataAndPositionDataMemoryPerElement = 4;
            contigDataMemoryPerElement = 4;
        }
        else{
            // De novo counts entries over all input bases plus one per sequence. Entries take 8
            // bytes when sequences reach 256 both in length and in count; otherwise the index uses
            // 5 bytes, and contig data uses 5 or 8 bytes by length.
            indexDataExpectedSize = inputProperties.getNumberOfNucleotidesInAllSequences() /wordLengthExtension + totalNumberOfSequences;
            contigExpectedSize = inputProperties.getNumberOfNucleotidesInAllSequences() /wordLengthExtension + totalNumberOfSequences;
            if(inputProperties.getMaximumSequenceLength() >= 256 && totalNumberOfSequences >= 256) {
                indexDataAndPositionDataMemoryPerElement = 8;
                contigDataMemoryPerElement = 8;
            }
            else {
                indexDataAndPositionDataMemoryPerElement = 5;
                contigDataMemoryPerElement = inputProperties.getMaximumSequenceLength() < 256 ? 5 : 8;
            }
        }
        long minIndexDataMemoryUse =  indexDataExpectedSize*indexDataAndPositionDataMemoryPerElement;
        long maxIndexDataMemoryUse =  contigExpectedSize*contigDataMemoryPerElement;

        long minMemoryRequired = maxIndexCapacity + minIndexDataMemoryUse;
        long maxMemoryRequired = maxIndexCapacity + maxIndexDataMemoryUse;

        // De novo adds 70 bytes per sequence to the minimum and 200 to the maximum; reference mode
        // adds nothing.
        long availableMemoryRequired = isReferenceAssembly() ? 0 : (70*totalNumberOfSequences);
        long availableMemoryRequiredMaximum = isReferenceAssembly() ? 0 : (200*totalNumberOfSequences);

        long minimumMemoryRequired2;
        if(isReferenceAssembly()) {
            // Two bits per base (2/8 of a byte); a 3,000,000-base reference needs 750,000 bytes.
            minimumMemoryRequired2 = referenceSequenceLength*2/8;
        }
        else {
            //for reading in bases
            minimumMemoryRequired2 = inputProperties.getNumberOfNucleotidesInAllSequences()*2/8 + totalNumberOfSequences*20;
        }
        // The maximum assumes one byte per input base plus 100 bytes per sequence, in both modes.
        long maximumMemoryRequired2 = inputProperties.getNumberOfNucleotidesInAllSequences() + totalNumberOfSequences*100;

        long minimumMemoryRequired2Padded = minimumMemoryRequired2;
        long maximumMemoryRequired2Padded = maximumMemoryRequired2;

        long extraMemoryRequiredMax = 20*1024*1024;
        // Reference example: max(750,000, 67,108,864 + 4,000,000) + 0 + 20,971,520 = 92,080,384
        // bytes.
        memoryRequiredMinimum = Math.max(minimumMemoryRequired2Padded, minMemoryRequired) + availableMemoryRequired + extraMemoryRequiredMax;
        memoryRequiredMaximum = Math.max(maximumMemoryRequired2Padded, maxMemoryRequired) + availableMemoryRequiredMaximum + extraMemoryRequiredMax;

    }

    public int getMaximumAmbiguity() {
        return maxAmbiguity.getValue();
    }

    /**
     * Switching to custom first stops a preset refresh from overwriting the new value; the
     * word-length listener may then raise the expansion length.
     */
    public void setIndexWordLength(int indexWordLength) {
        setCustom();
        this.indexWordLength.setValue(indexWordLength);
    }

    public int getIndexWordLength() {
        return indexWordLength.getValue();
    }

    /**
     * Also turns gaps on, because getMaxGapsPercent reports 0 while gaps are off.
     */
    public void setMaxGapsPerReadPercent(int maxGapsPercent) {
        setCustom();
        allowGaps.setValue(true);
        this.maxGapsPerReadPercent.setValue(maxGapsPercent);
    }

    /**
     * Returns 0 when gaps are disallowed, whatever the stored percentage; checkEnabled relies on
     * this to disable the gap-size field.
     */
    public int getMaxGapsPercent() {
        if(allowGaps.getValue()) {
            return maxGapsPerReadPercent.getValue();
        }
        return 0;
    }

    public void setMaxMismatchesPercent(int maxMismatchesPercent) {
        setCustom();
        this.maxMismatchesPercent.setValue(maxMismatchesPercent);
    }

    public int getMaxMismatchesPercent() {
        return maxMismatchesPercent.getValue();
    }

    /**
     * Always false; no option controls it.
     */
    public boolean isMustFindTwoNonOverlappingWordMatches() {
        return false;
    }

    public void setMaxGapSize(int maxGapSize) {
        setCustom();
        this.maxGapSize.setValue(maxGapSize);
    }

    public int getMaxGapSize() {
        return maxGapSize.getValue();
    }

    public int getMatchesRequiredAfterGap() {
        return matchesRequiredAfterGap;
    }

    /**
     * Sets a plain field, but still switches to custom, like the option-backed setters.
     */
    public void setMatchesRequiredAfterGap(int matchesRequiredAfterGap) {
        setCustom();
        this.matchesRequiredAfterGap = matchesRequiredAfterGap;
    }

    /**
     * True selects maximum and false selects none; medium can be reached only through the combo.
     */
    public void setFineTuning(boolean maximumFineTuning) {
        setCustom();
        fineTuning.setValue(maximumFineTuning ? fineTuningMaximum : fineTuningNone);
    }

    /**
     * This and the next two checks are true for medium and maximum, because they only exclude
     * none.
     */
    public boolean isDoFineTuning() {
        return !fineTuning.getValue().equals(fineTuningNone);
    }
    public boolean isFineTuneMoveNearGaps() {
        return !fineTuning.getValue().equals(fineTuningNone);
    }

    public boolean isFineTuneMoveReadsToMatchOtherReads() {
        return !fineTuning.getValue().equals(fineTuningNone);
    }

    /**
     * True only at maximum, which separates maximum from medium.
     */
    public boolean isFineTuneRemoveNearbyGaps() {
        return fineTuning.getValue().equals(fineTuningMaximum);
    }

    /**
     * Selecting custom fires enabledListener, but checkEnabled(true) leaves values alone in custom
     * mode, so the caller's value survives.
     */
    private void setCustom() {
        sensitivityOption.setValue(customSensitivity);
    }

    /**
     * The gap-cost setters leave the sensitivity preset alone, because these values are not driven
     * by presets.
     */
    public void setGapOpenCost(int gapOpenCost) {
        this.gapOpenCost = gapOpenCost;
    }

    public void setGapExtensionCost(int gapExtensionCost) {
        this.gapExtensionCost = gapExtensionCost;
    }

    public int getGapOpenCost() {
        return gapOpenCost;
    }

    public int getGapExtensionCost() {
        return gapExtensionCost;
    }

    public int getGapSizeToReduceExtensionCostTo0At() {
        return getGapSizeToReduceExtensionCostTo0At;
    }

    public int getExpansionWordLength() {
        return expansionWordLength.getValue();
    }

    public void setExpansionWordLength(int expansionWordLength) {
        setCustom();
        this.expansionWordLength.setValue(expansionWordLength);
    }

    /**
     * Difference between the two word lengths, at least 0 while the listeners hold expansion at or
     * above index; 14 and 12 give 2.
     */
    public int getWordLengthExtension() {
        return getExpansionWordLength() - getIndexWordLength();
    }

    public boolean isReferenceAssembly() {
        return isReferenceSequenceAssembly;
    }

    /**
     * Integer.MAX_VALUE stands for no limit when filtering is off; with filtering on, the stored
     * count is returned, for example 200.
     */
    public int getFilterRepeats() {
        return filterRepeats.getValue() ? filterRepeatsSize.getValue() : Integer.MAX_VALUE;
    }

    /**
     * Unlike the neighbouring setters, this does not switch the preset to custom.
     */
    public void setFilterRepeats(boolean filterRepeats) {
        this.filterRepeats.setValue(filterRepeats);
    }

    public boolean doMoreThoroughSearch() {
        return doMoreThoroughSearching.getValue();
    }

    public void setDoMoreThoroughSearch(boolean doMore) {
        setCustom();
        this.doMoreThoroughSearching.setValue(doMore);
    }

    public boolean isUsePairedReads() {
        return usePairedReads.getValue();
    }

    public int getReanalyzeSequencesThreshold() {
        return reanalyzeSequencesThreshold.getValue();
    }
    
    public boolean isOnlyMapPairedReadsReference() {
        return onlyMapPairedHitsReference.getValue();
    }
    
    public boolean isOnlyUsePairedHitsDeNovo() {
        return onlyUsePairedHitsDeNovo.getValue();
    }

    /**
     * 0 when the checkbox is off, otherwise the stored overlap, 25 by default.
     */
    public int getMinOverlap() {
        return applyMinOverlap.getValue() ? minOverlap.getValue() : 0;
    }

    public int getMinOverlapPercentageIdentical() {
        return applyMinOverlapPercentageIdentical.getValue() ? minOverlapPercentageIdentical.getValue() : 0;
    }

    public AssemblerInput.Properties getInputProperties() {
        return inputProperties;
    }

    public OptionValue getSensitivity() {
        return sensitivityOption.getValue();
    }

    /**
     * Selecting a preset fires the shared change listener, which re-applies that preset's values
     * through checkEnabled(true).
     */
    public void setSensitivity(OptionValue sensitivity) {
        sensitivityOption.setValue(sensitivity);
    }

    /**
     * Final and assigned in the constructor before createOptionsNow, because the memory refresh
     * reads it through isRunLocally; it may be null.
     */
    private final OperationLocationOptions locationOptions;
}
