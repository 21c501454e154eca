/*
 * Holds the settings for a word-index read assembly, either against a reference or de novo: word
 * lengths, limits on gaps, mismatches and ambiguity, repeat filtering and fine-tuning flags. A
 * sensitivity combo box picks one of several presets. checkEnabled writes the preset values and
 * enables, disables or hides controls depending on whether Custom is chosen and whether reference
 * assembly is on. A change listener on the whole option set reruns it and then refreshes a memory
 * panel. That panel compares an estimate, built from the index word length and reference length,
 * with the memory available, and verifyOptionsAreValid rejects settings that need more than is
 * available.
 */
package com.nordedex.plugins.alignment.assembly.fast;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class FastReferenceSequenceAssemblyOptions extends Options{

    private IntegerOption expansionWordLength;
    private IntegerOption indexWordLength;
    private IntegerOption maxGapsPerRead;
    private IntegerOption maxMismatches;
    private IntegerOption maxAmbiguity;
    private IntegerOption maxGapSize;
    private BooleanOption doFineTuning;
    private BooleanOption fineTuneMoveReadsToMatchOtherReads;
    private BooleanOption fineTuneRemoveNearbyGaps;
    private BooleanOption fineTuneMoveNearGaps;

    private BooleanOption referenceAssembly;
    private JLabel memoryRequiredLabel;
    private JLabel memoryAvailableLabel;

    /**
     * Length of the reference; a value above zero means a reference exists. It is set in the
     * constructor only when the checkbox is shown, and otherwise stays zero until
     * setReferenceSequenceLength is called. It gates the fine-tuning and repeat-filter controls
     * and feeds the memory estimate.
     */
    private int referenceSequenceLength;

    /**
     * These three values are plain fields, not UI options, so they have no control and no preset
     * touches them.
     */
    private int matchesRequiredAfterGap = 3;
    private int gapOpenCost = 10;
    private int gapExtensionCost = 1;

    /**
     * The first argument is the stored key and the second is the text shown in the combo box.
     */
    private static final OptionValue highSensitivity = new OptionValue("high", "High Sensitivity / Slow");
    private static final OptionValue mediumSensitivity = new OptionValue("medium", "Medium Sensitivity / Medium Speed");
    private static final OptionValue lowSensitivity = new OptionValue("low", "Low Sensitivity / Fast");
    private static final OptionValue readMapping = new OptionValue("readMapping", "Read Mapping / Fastest");
    private static final OptionValue customSensitivity = new OptionValue("custom", "Custom Sensitivity");


    /**
     * Read mapping is offered only in the reference list; the de novo list lacks it.
     */
    private static final List<OptionValue> referenceAssemblySensitivityOptions = Arrays.asList(
            highSensitivity, mediumSensitivity, lowSensitivity, readMapping, customSensitivity
    );
    private static final List<OptionValue> deNovoAssemblySensitivityOptions = Arrays.asList(
            highSensitivity, mediumSensitivity, lowSensitivity, customSensitivity
    );

    private ComboBoxOption<OptionValue> sensitivityOption;
    /**
     * Guards against re-entry. checkEnabled sets option values, which fire change listeners that
     * would call checkEnabled again.
     */
    private boolean checkingEnabled = false;
    private Option<String, ? extends JComponent> customSensitivityLabel;

    private Options fineTuningOptions;

    private BooleanOption filterRepeats;
    private IntegerOption filterRepeatsSize;
    private Option<String, ? extends JComponent> filterRepeatsLabel;




    /**
     * Delegates with the reference checkbox and sensitivity combo shown.
     */
    public FastReferenceSequenceAssemblyOptions(int referenceSequenceLength) {
        this(referenceSequenceLength, true);
    }

    /**
     * Refreshes the memory estimate and the enabled state after the length changes, but passes
     * false so the current values are not replaced by the preset's.
     */
    public void setReferenceSequenceLength(int referenceSequenceLength) {
        this.referenceSequenceLength = referenceSequenceLength;
        updateMemoryPanel();
        checkEnabled(false);
    }

    /**
     * @param showSensitivityAndReferenceCheckbox - if true a reference assembly checkbox will be shown,
     * if false the sensitivity option will be hidden
     */
    public FastReferenceSequenceAssemblyOptions(int referenceSequenceLength, boolean showSensitivityAndReferenceCheckbox) {
        // The checkbox exists only in this mode. When it is null, isReferenceAssembly reports true
        // and the memory panel goes into the advanced panel instead.
        if(showSensitivityAndReferenceCheckbox) {
            this.referenceSequenceLength = referenceSequenceLength;
            // With no reference (length 0) the box is unchecked and locked, which forces de novo
            // mode.
            referenceAssembly = addBooleanOption("referenceAssembly","Reference Sequence Assembly", referenceSequenceLength > 0);
            referenceAssembly.setValue(referenceSequenceLength > 0);
            referenceAssembly.setEnabled(referenceSequenceLength > 0);
        }

        // The initial list depends only on the length. Afterwards checkEnabled re-picks it from
        // isReferenceAssembly. Medium is the default.
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity", 
                referenceSequenceLength > 0 ? referenceAssemblySensitivityOptions : deNovoAssemblySensitivityOptions, mediumSensitivity);
        sensitivityOption.setDescription("Chooses reasonable defaults for all other settings based on your desired sensitivity/speed tradeoff.");
        if(!showSensitivityAndReferenceCheckbox) {
            sensitivityOption.setVisible(false);
        }
        // checkEnabled hides this label once Custom is chosen.
        customSensitivityLabel = addLabel("To specify any of the following settings, choose 'Custom Sensitivity'", true, true);
        customSensitivityLabel.setAdvanced(true);


        // Allowed range is 4 to 99, while the index word length allows only 4 to 15. The two
        // listeners below keep index no larger than this value.
        expansionWordLength = addIntegerOption("expansionWordLength", "Word Length", 14, 4, 99);
        expansionWordLength.setDescription("A higher word length is faster but is less likely to find dissimilar matches.");
        expansionWordLength.setAdvanced(true);

        indexWordLength = addIntegerOption("indexWordLength", "Index Word Length",
                12, 4, 15);
        indexWordLength.setDescription("Specifies the size of words to index. A higher index word length is faster but uses more memory. This setting cannot be bigger than the word length.");
        indexWordLength.setAdvanced(true);

        // Lays the checkbox, the count field and the "times" label out on one row.
        this.beginAlignHorizontally(null, false);
        filterRepeats = addBooleanOption("filterRepeats","Filter repeated words occuring more than ", true);
        filterRepeatsSize = addIntegerOption("filterRepeatsSize","",5,1,Integer.MAX_VALUE);
        filterRepeats.setAdvanced(true);
        filterRepeatsSize.setAdvanced(true);
        filterRepeatsLabel = addLabel("times");
        filterRepeatsLabel.setAdvanced(true);
        this.endAlignHorizontally();

        // The defaults here and for mismatches match the medium preset, which is the initial
        // sensitivity.
        maxGapSize = addIntegerOption("maxGapSize", "Maximum Gap Size",
                isReferenceAssembly() ? 50 : 2, 0, 999);
        maxGapSize.setDescription("The maximum size of each gap that may be inserted into either the read or reference sequence. High values of this will significantly affect performance.");
        maxGapSize.setAdvanced(true);

        maxGapsPerRead = addIntegerOption("maxGapsPerRead", "Maximum Gaps Per Read", 20);
        maxGapsPerRead.setAdvanced(true);
        maxGapsPerRead.setDescription("The maximum number of gaps that may be inserted into either the read or the reference sequence for each read");

        maxMismatches = addIntegerOption("maxMismatches", "Maximum Mismatches",
                isReferenceAssembly() ? 200 : 20);
        maxMismatches.setAdvanced(true);
        maxMismatches.setDescription("The maximum number of single base mismatches allowed per read");

        maxAmbiguity = addIntegerOption("maxAmbiguity", "Maximum Ambiguity", 4, 1, 64);
        maxAmbiguity.setDescription("The maximum ambiguity allowed in word matches. For example to allow to 2 N's to match," +
                "the maximum ambiguity would need to be 16 (4 * 4 because N resolves to 4 different states)");
        maxAmbiguity.setAdvanced(true);

        doFineTuning = addBooleanOption("doFineTuning", "Fine Tune Assembly", true);
        doFineTuning.setAdvanced(true);
        doFineTuning.setDescription("Fine tunes the contig after building the rough initial contig");
        // A nested option set, added below as a child group whose enabled state follows
        // doFineTuning.
        fineTuningOptions = new Options(getClass());

        fineTuneMoveReadsToMatchOtherReads = fineTuningOptions.addBooleanOption("fineTuneMoveReadsToMatchOtherReads", "Move reads to match other reads", true);
        fineTuneMoveReadsToMatchOtherReads.setAdvanced(true);
        fineTuneMoveReadsToMatchOtherReads.setDescription("The initial assembly aligns each read to the reference sequence. But due to read errors some reads will align differently than others. This method makes the reads align more closely with nearby reads rather than the reference.");

        fineTuneRemoveNearbyGaps = fineTuningOptions.addBooleanOption("fineTuneRemoveNearbyGaps", "Remove nearby gaps", true);
        fineTuneRemoveNearbyGaps.setAdvanced(true);
        fineTuneRemoveNearbyGaps.setDescription("The initial assembly aligns each read to the reference sequence. But due to read errors some reads may introduce what should be the same gap into the reference sequecne at slightly different locations. This method merges those gaps back together.");

        fineTuneMoveNearGaps = fineTuningOptions.addBooleanOption("fineTuneMoveNearGaps", "Move reads near gaps", true);
        fineTuneMoveNearGaps.setAdvanced(true);

        addChildOptions("fineTuning", "Fine Tuning Options", "", fineTuningOptions);

        doFineTuning.addChildOptionsDependent(fineTuningOptions, true, true);
        // Any change to these options reapplies the preset for the current sensitivity, then
        // refreshes the memory panel. Changes made inside checkEnabled return early because of the
        // guard.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(checkingEnabled) {
                    return;
                }
                checkEnabled(true);
                // The memory refresh is deferred with invokeLater so it runs after the current
                // event has finished updating values.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateMemoryPanel();
                    }
                });

            }
        });
        // Sets the first enabled and visible state without overwriting the defaults above.
        checkEnabled(false);

        // Raising the index word length above the word length drags the word length up; for
        // example, word length 14 with index set to 15 becomes 15.
        indexWordLength.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                int newValue = getIndexWordLength();
                if(newValue > getExpansionWordLength()) {
                    expansionWordLength.setValue(newValue);
                }
            }
        });
        // Lowering the word length below the index word length drags the index down; for example,
        // index 12 with word length set to 10 becomes 10. Together these listeners keep
        // getWordLengthExtension at zero or above.
        expansionWordLength.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                int newValue = getExpansionWordLength();
                if(newValue < getIndexWordLength()) {
                    indexWordLength.setValue(newValue);
                }
            }
        });
        // Toggling the filter reruns the enable logic so the count field follows the checkbox.
        // Passing false keeps the typed values.
        filterRepeats.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                checkEnabled(false);
            }
        });
    }
    /**
     * Syncs the option list, the enabled and visible state, and, when setValues is true, the
     * preset values with the current sensitivity and mode.
     */
    private void checkEnabled(boolean setValues) {

        if(checkingEnabled) {
            return;
        }
        checkingEnabled = true;

        // Switching to de novo swaps in the list without Read Mapping.
        if(isReferenceAssembly()) {
            sensitivityOption.setPossibleValues(referenceAssemblySensitivityOptions);
        }
        else {
            sensitivityOption.setPossibleValues(deNovoAssemblySensitivityOptions);
        }

        boolean isReadMapping = readMapping.equals(sensitivityOption.getValue());
        boolean isHigh = highSensitivity.equals(sensitivityOption.getValue());
        boolean isMedium = mediumSensitivity.equals(sensitivityOption.getValue());
        boolean isLow = lowSensitivity.equals(sensitivityOption.getValue());
        boolean isCustom = customSensitivity.equals(sensitivityOption.getValue());


        // Only Custom lets the user edit tuning values; every preset locks them.
        indexWordLength.setEnabled(isCustom);
        expansionWordLength.setEnabled(isCustom);
        maxGapSize.setEnabled(isCustom);
        maxGapsPerRead.setEnabled(isCustom);
        maxMismatches.setEnabled(isCustom);
        // Fine tuning and repeat filtering also need an actual reference (length above zero), even
        // in Custom.
        doFineTuning.setEnabled(isCustom && referenceSequenceLength > 0);
        filterRepeats.setEnabled(isCustom && referenceSequenceLength > 0);
        filterRepeatsLabel.setEnabled(isCustom && referenceSequenceLength > 0);
        maxAmbiguity.setEnabled(isCustom);

        customSensitivityLabel.setVisible(!isCustom);

        fineTuningOptions.setEnabled(isCustom && referenceSequenceLength > 0);

        // Preset values. For example, High on a reference allows gaps up to 100, 100 gaps per
        // read, 500 mismatches and ambiguity 16 (two N's), and turns repeat filtering off. High
        // does not touch the repeat count.
        if (setValues) {
            if (isHigh) {
                expansionWordLength.setValue(10);
                indexWordLength.setValue(10);
                maxGapSize.setValue(isReferenceAssembly() ? 100 : 5);
                maxGapsPerRead.setValue(isReferenceAssembly() ? 100 : 20);
                maxMismatches.setValue(isReferenceAssembly() ? 500 : 50);
                maxAmbiguity.setValue(16);
                filterRepeats.setValue(false);
            }
            else if(isMedium) {
                expansionWordLength.setValue(14);
                indexWordLength.setValue(12);
                maxGapSize.setValue(isReferenceAssembly() ? 50 : 2);
                maxGapsPerRead.setValue(20);
                maxMismatches.setValue(isReferenceAssembly() ? 200 : 20);
                maxAmbiguity.setValue(4);
                filterRepeats.setValue(true);
                filterRepeatsSize.setValue(5);
            }
            else if(isLow || isReadMapping) {
                expansionWordLength.setValue(18);
                indexWordLength.setValue(13);
                maxGapSize.setValue(1);
                maxGapsPerRead.setValue(20);
                maxMismatches.setValue(20);
                maxAmbiguity.setValue(4);
                filterRepeats.setValue(true);
                filterRepeatsSize.setValue(1);
            }

            // Every preset turns all fine-tuning flags on, except Read Mapping, which turns them
            // off. Custom leaves them as the user set them.
            if (!isCustom) {
                boolean fineTuning = !isReadMapping;
                doFineTuning.setValue(fineTuning);
                fineTuneMoveNearGaps.setValue(fineTuning);
                fineTuneMoveReadsToMatchOtherReads.setValue(fineTuning);
                fineTuneRemoveNearbyGaps.setValue(fineTuning);
            }
        }
        // In Custom, the gap size field is editable only when at least one gap per read is
        // allowed.
        if(isCustom) {
            maxGapSize.setEnabled(getMaxGapsPerRead() >= 1);
        }
        // The repeat count is editable only when Custom, the filter is on and a reference exists.
        filterRepeatsSize.setEnabled(isCustom && filterRepeats.getValue() && referenceSequenceLength > 0);
        // These reference-only controls are hidden in de novo mode.
        fineTuningOptions.setVisible(isReferenceAssembly());

        doFineTuning.setVisible(isReferenceAssembly());
        filterRepeats.setVisible(isReferenceAssembly());
        filterRepeatsLabel.setVisible(isReferenceAssembly());
        filterRepeatsSize.setVisible(isReferenceAssembly());

        checkingEnabled = false;
    }

    /**
     * Does nothing until a memory panel has been built. It shows a figure at once, then calls
     * System.gc on a background thread and refreshes again on the Swing thread, so the available
     * figure reflects memory the collector freed.
     */
    private void updateMemoryPanel() {
        if(memoryRequiredLabel == null) {
            return;
        }

        
        updateMemoryPanelWithoutGCFirst();

        //run GC async
        new Thread("updateMemoryPanel") {
            public void run() {
                System.gc();

                Runnable updateComponents = new Runnable() {
                    public void run() {
                        updateMemoryPanelWithoutGCFirst();
                    }
                };
                SwingUtilities.invokeLater(updateComponents);
            }
        }.start();
    }


    /**
     * Turns the required label red when the estimate exceeds available memory, and black
     * otherwise.
     */
    private void updateMemoryPanelWithoutGCFirst() {
        if (memoryRequiredLabel == null)
            return;

        long availableMemory = SystemUtilities.getAvailableMemory();
        long requiredMemory = getRequiredMemory();

        if (memoryAvailableLabel != null) {
            memoryAvailableLabel.setText(StringUtilities.bytesToString(availableMemory));
        }
        if (memoryRequiredLabel != null) {
            memoryRequiredLabel.setText(StringUtilities.bytesToString(requiredMemory));
            boolean enoughMemoryAvailable = availableMemory >= requiredMemory;
            memoryRequiredLabel.setForeground(enoughMemoryAvailable ? Color.BLACK : Color.RED);
        }
    }

    /**
     * With the reference checkbox present, the full memory panel sits to the right of the main
     * panel. The memory panel is built first so its labels exist before any refresh.
     */
    @Override
    protected JPanel createPanel() {
        if(referenceAssembly != null) {
            JPanel memoryPanel = createMemoryPanel(false);
            JPanel p = super.createPanel();
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(p, BorderLayout.CENTER);
            mainPanel.add(memoryPanel, BorderLayout.EAST);
            return mainPanel;
        }
        return super.createPanel();
    }

    /**
     * Without the checkbox, a compact memory line goes at the top of the advanced panel instead.
     */
    @Override
    protected JPanel createAdvancedPanel() {
        if(referenceAssembly == null) {
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(createMemoryPanel(true), BorderLayout.NORTH);
            mainPanel.add(super.createAdvancedPanel(), BorderLayout.CENTER);        
            return mainPanel;
        }
        return super.createAdvancedPanel();
    }

    /**
     * Each call creates new labels and replaces the fields, so later updates go to the most
     * recently built panel. The compact layout shows only the required figure, and its available
     * label is never added.
     */
    private JPanel createMemoryPanel(boolean compactLayout) {
        memoryRequiredLabel = new JLabel();
        memoryAvailableLabel = new JLabel();
        JPanel panelToReturn;

        if(compactLayout) {
            panelToReturn = new JPanel();
            panelToReturn.add(new JLabel("Memory required for current settings: "));
            panelToReturn.add(memoryRequiredLabel);
        }
        else {
            OptionsPanel memoryPanel = new OptionsPanel();
            memoryPanel.setBorder(new OptionsPanel.RoundedLineBorder("Memory Usage", false));
            memoryAvailableLabel.setToolTipText(getMemoryTooltip());
            memoryPanel.addComponentWithLabel("Required: ", memoryRequiredLabel, false);
            memoryPanel.addComponentWithLabel("Available: ", memoryAvailableLabel, false).setToolTipText(getMemoryTooltip());
            panelToReturn = memoryPanel;
        }
        updateMemoryPanel();
        return panelToReturn;
    }

    /**
     * Refuses to run when the estimate exceeds available memory; otherwise it falls back to the
     * base checks.
     */
    @Override
    public String verifyOptionsAreValid() {
        if (SystemUtilities.getAvailableMemory() < getRequiredMemory()) {
            return "There is not enough available memory to perform the assembly.  " + ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        }
        return super.verifyOptionsAreValid();
    }

    /**
     * Lowercases the first character so the suggestion reads as the end of the sentence.
     */
    private String getMemoryTooltip() {
        String suggestion = ErrorUtilities.OUT_OF_MEMORY_SUGGESTION;
        suggestion = suggestion.substring(0, 1).toLowerCase() + suggestion.substring(1);
        return "To increase available memory, " + suggestion;
    }

    /**
     * Estimate in bytes: 4^(index word length+1) for the index map, plus 4 per reference base
     * divided by (extension+1), plus 20 MiB. For example, index 12, word length 14 and a
     * 1,000,000-base reference give 67,108,864 + 1,333,333 + 20,971,520 = 89,413,717. The 4L
     * forces long arithmetic, so a long reference cannot overflow int.
     */
    private long getRequiredMemory() {
        long memoryRequiredForIndexMap = (long) Math.pow(4, getIndexWordLength()+1);
        long memoryRequiredForIndexingReferenceSequence = referenceSequenceLength * 4L / (getWordLengthExtension() + 1);
        long extraMemory = 20L * 1024L * 1024L;
        return memoryRequiredForIndexMap + memoryRequiredForIndexingReferenceSequence + extraMemory;
    }

    public int getMaximumAmbiguity(){
        return (Integer) maxAmbiguity.getValue();
    }

    /**
     * Each tuning setter first switches to Custom, so a preset cannot overwrite the value given,
     * then stores it.
     */
    public void setIndexWordLength(int wordLength) {
        setCustom();
        indexWordLength.setValue(wordLength);
    }
    public int getIndexWordLength(){
        return (Integer)indexWordLength.getValue();
    }

    public void setMaxGapsPerRead(int maxGapsPerRead) {
        setCustom();
        this.maxGapsPerRead.setValue(maxGapsPerRead);        
    }
    public int getMaxGapsPerRead(){
        return (Integer)maxGapsPerRead.getValue();
    }

    public void setMaxMismatches(int maxIncorrectBasesPerRead) {
        setCustom();
        maxMismatches.setValue(maxIncorrectBasesPerRead);
    }
    public int getMaxMismatches() {
        return (Integer) maxMismatches.getValue();
    }

    /**
     * Fixed at false; no option controls it.
     */
    public boolean isMustFindTwoNonOverlappingWordMatches() {
        return false;
    }

    public void setMaxGapSize(int maxGapSize) {
        setCustom();
        this.maxGapSize.setValue(maxGapSize);
    }
    public int getMaxGapSize(){
        return (Integer)maxGapSize.getValue();
    }

    public int getMatchesRequiredAfterGap() {
        return matchesRequiredAfterGap;
    }

    /**
     * Unlike the gap cost setters, this one switches the sensitivity to Custom.
     */
    public void setMatchesRequiredAfterGap(int matchesRequiredAfterGap) {
        setCustom();
        this.matchesRequiredAfterGap = matchesRequiredAfterGap;
    }


    public void setFineTuning(boolean doFineTuning) {
        setCustom();
        this.doFineTuning.setValue(doFineTuning);
    }
    public boolean isDoFineTuning() {
        return doFineTuning.getValue();
    }
    public boolean isFineTuneMoveNearGaps() {
        return fineTuneMoveNearGaps.getValue();
    }
    public boolean isFineTuneMoveReadsToMatchOtherReads() {
        return fineTuneMoveReadsToMatchOtherReads.getValue();
    }
    public boolean isFineTuneRemoveNearbyGaps() {
        return fineTuneRemoveNearbyGaps.getValue();
    }

    private void setCustom() {
        sensitivityOption.setValue(customSensitivity);
    }
    /**
     * The gap costs are neither UI options nor preset values, so setting them leaves the
     * sensitivity as it is.
     */
    public void setGapOpenCost(int gapOpenCost) {
        this.gapOpenCost = gapOpenCost;
    }
    public void setGapExtensionCost(int gapExtensionCost) {
        this.gapExtensionCost = gapExtensionCost;
    }
    public int getGapOpenCost(){
        return gapOpenCost;
    }
    public int getGapExtensionCost(){
        return gapExtensionCost;
    }

    public int getExpansionWordLength() {
        return (Integer)expansionWordLength.getValue();
    }


    public void setExpansionWordLength(int value) {
        setCustom();
        expansionWordLength.setValue(value);
    }

    /**
     * Number of bases by which a word match extends past the indexed word; for example, 14 - 12 =
     * 2. The memory estimate divides by this plus one.
     */
    public int getWordLengthExtension() {
        return getExpansionWordLength()- getIndexWordLength();
    }

    /**
     * True when there is no checkbox, otherwise it follows the checkbox.
     */
    public boolean isReferenceAssembly() {
        return referenceAssembly == null || referenceAssembly.getValue();
    }

    public List<OptionValue> getReferenceSensitivityOptions() {
        return referenceAssemblySensitivityOptions;
    }

    public List<OptionValue> getDeNovoSensitivityOptions() {
        return deNovoAssemblySensitivityOptions;
    }

    /**
     * Sets the combo directly; unlike the tuning setters, it does not force Custom.
     */
    public void setSensitivity(OptionValue value) {
        sensitivityOption.setValue(value);
    }
    public OptionValue getDefaultSensitivity() {
        return mediumSensitivity;
    }

    /**
     * Returns the repeat threshold when filtering is on, for example 5. When filtering is off it
     * returns Integer.MAX_VALUE, so no count reaches the limit.
     */
    public int getFilterRepeats() {
        return filterRepeats.getValue() ? filterRepeatsSize.getValue() : Integer.MAX_VALUE;
    }

}
