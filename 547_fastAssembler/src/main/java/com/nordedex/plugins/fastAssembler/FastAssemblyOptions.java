package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.common.MemoryAdvice;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.MemoryMonitor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

import unnamed.PairedReadMemory;
import unnamed.ReadMemory;
import unnamed.SequenceLength;
import unnamed.Timing;

/**
 * Most fields are option handles created in addOptions during construction; the getters and
 * setters below assume that has happened, and several handles stay null depending on deNovo.
 */
public class FastAssemblyOptions extends Options {



    /**
     * Handles for the advanced numeric and gap settings; their values are reset from the preset
     * tables whenever a non-custom sensitivity is in effect and an option changes.
     */
    private Options.IntegerOption wordLengthOption;
    private Options.IntegerOption indexWordLengthOption;
    private Options.BooleanOption allowGapsOption;
    private Options.IntegerOption maxGapsPerReadOption;
    private Options.IntegerOption maxMismatchesOption;
    private Options.IntegerOption maxAmbiguityOption;
    private Options.IntegerOption maxGapSizeOption;
    private Options.IntegerOption reanalyzeThresholdOption;


    /**
     * Empty label placed in the advanced grid instead of the reanalyze threshold when deNovo is
     * set, so that grid cell stays filled; updateEnabledState shows it only in that mode.
     */
    private Option spacerLabel;



    /**
     * Total reference length, copied from the input at construction and again whenever the input
     * fires a change; estimateMemory divides it into index words when deNovo is set.
     */
    private long referenceLength;

    /**
     * Starts at 3; the int passed to the one-argument constructor does not reach this field, only
     * setMaxThreads changes it.
     */
    private int maxThreads = 3;

    /**
     * Set by the constructor from deNovo (5, 6 and 4 when set; 2, 26 and Integer.MAX_VALUE
     * otherwise); this class only stores them and hands them out through the getters.
     */
    private int lowerSensitivityLimit;
    private int upperSensitivityLimit;
    private int maxSensitivityLimit;
    /**
     * Preset values; each is recognised only through equals in the is...Sensitivity helpers, which
     * in turn select the rows of every preset table below.
     */
    public static final OptionValue highestSensitivity = new Options.OptionValue("highest", "Highest Sensitivity / Slow");
    public static final OptionValue highSensitivity = new Options.OptionValue("high", "High Sensitivity / Medium");
    public static final OptionValue mediumSensitivity = new Options.OptionValue("medium", "Medium Sensitivity / Fast");
    public static final OptionValue mediumLowSensitivity = new Options.OptionValue("mediumLow", "Medium-Low Sensitivity / Fast");
    public static final OptionValue lowMemorySensitivity = new Options.OptionValue("lowWithLowMemoryUsage", "Low Sensitivity / Fast");
    public static final OptionValue lowSensitivity = new Options.OptionValue("low", "Low Sensitivity / Fastest");
    private static final OptionValue customSensitivity = new Options.OptionValue("custom", "Custom Sensitivity");
    /**
     * Blank entry built with false as its last argument and placed before Custom in both lists as
     * a separator; getSensitivityRank throws if it is ever passed in.
     */
    private static final OptionValue dividerValue = new Options.OptionValue("divider", "", "", false);
    /**
     * Used when deNovo is set; the second list, used otherwise, inserts the low-memory preset
     * between medium-low and low. Both end with the separator and Custom.
     */
    private static final List<OptionValue> sensitivityValues = Arrays.asList(highestSensitivity, highSensitivity, mediumSensitivity,
            mediumLowSensitivity, lowSensitivity, dividerValue, customSensitivity);
    private static final List<OptionValue> sensitivityValuesLowMemory = Arrays.asList(highestSensitivity, highSensitivity, mediumSensitivity,
            mediumLowSensitivity, lowMemorySensitivity, lowSensitivity, dividerValue, customSensitivity);


    /**
     * Choices for reads that match equally well in several places; random is both the preset
     * default and the value registered for the disabled combo.
     */
    public static final OptionValue mapToRandomLocation = new Options.OptionValue("mapRandomly", "Randomly","The read will be mapped to a random one of the best locations");
    public static final OptionValue mapToAllLocations = new Options.OptionValue("mapAll", "To all","The read will be mapped to all of the best locations (this will distort consensus and variant calling)");
    public static final OptionValue mapToNoLocations = new Options.OptionValue("mapNone", "To none","The read will not be mapped");

    /**
     * Same values the constructor assigns to the sensitivity limits when deNovo is false.
     */
    public static final int defaultLowerSensitivityLimit = 2;
    public static final int defaultUpperSensitivityLimit = 26;

    /**
     * Instance fields, so enabling or disabling an entry, as the input listener does, affects only
     * this options object.
     */
    private final OptionValue fineTuningNone = new Options.OptionValue("fineTuningNone", "None (fast / read mapping)", "Reads are only individually aligned to the reference sequence");
    private final OptionValue fineTuningMedium = new Options.OptionValue("fineTuningMedium", "Move some gaps (very slow)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other.");
    private final OptionValue fineTuningMaximum = new Options.OptionValue("fineTuningMaximum", "Move many gaps (extremely slow)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other.");
    /**
     * Combo contents in display order, built once by createFineTuningValues; index 0 must stay
     * fineTuningNone because the input listener enables it by position.
     */
    private final List<OptionValue> fineTuningValues;
    private Options.ComboBoxOption<Options.OptionValue> fineTuneOption;


    /**
     * Combo entry carrying an iteration count; getFineTuningIterations reads the count back and
     * usesGapFineTuning treats any instance as non-gap tuning.
     */
    private static class FineTuningIterationsValue extends OptionValue {
        private final int iterations;

        private FineTuningIterationsValue(int iterations) {
            // Builds the id and texts from the count: 5 gives id iterate_5, label Iterate up to 5
            // times and a description starting Recommended; 3 gives Iterate 3 times; 100 appends
            // (slow) and 1000 or more appends (very slow), with the number formatted by
            // StringUtilities.commaFormat.
            super("iterate_" + iterations, "Iterate " + (iterations > 3 ? "up to " : "") + StringUtilities.commaFormat(iterations) + " times" + (iterations >= 1000 ? " (very slow)" : (iterations >= 100 ? " (slow)" : "")), (iterations == 5 ? "Recommended - " : "") + "Maps reads to the consensus from the previous iteration");
            this.iterations = iterations;
        }
    }
    /**
     * Must be one of the counts listed in createFineTuningValues, or findIterationsValue throws
     * when the default is looked up.
     */
    public static final int defaultIterations = 5;

    /**
     * Convenience constructor: a positive count only selects deNovo, the input properties are made
     * from 100L and no location options are given, so noLocationSelected is always true for this
     * object.
     */
    public FastAssemblyOptions(int maxThreads) {
        this(maxThreads > 0, new AssemblerInput.Properties(100L), null);
    }



    /**
     * Produces None, a blank separator, nine iteration entries from 2 up to 100,000, a second
     * separator, then the two gap-moving modes.
     */
    private List<OptionValue> createFineTuningValues() {
        List<OptionValue> values = new ArrayList<OptionValue>();
        values.add(fineTuningNone);
        values.add(new OptionValue("gap1", "", "", false));
        for(int iterations : new int[]{2, 3, defaultIterations, 10, 25, 100, 1000, 10000, 100000}) {
            values.add(new FineTuningIterationsValue(iterations));
        }
        values.add(new OptionValue("gap2", "", "", false));
        values.add(fineTuningMedium);
        values.add(fineTuningMaximum);
        return values;
    }

    /**
     * Linear scan for the iteration entry with exactly this count; a count not in the list, such
     * as 4, raises IllegalArgumentException.
     */
    private Options.OptionValue findIterationsValue(int iterations) {
        for(Options.OptionValue value : fineTuningValues) {
            if(value instanceof FineTuningIterationsValue) {
                FineTuningIterationsValue iterationsValue = (FineTuningIterationsValue)value;
                if(iterations == iterationsValue.iterations) {
                    return iterationsValue;
                }
            }
        }
        throw new IllegalArgumentException("Can't find " + iterations);
    }

    /**
     * True when no location options were supplied or none is selected; memory colouring and the
     * memory prompts apply only in that case.
     */
    private boolean noLocationSelected() {
        return locationOptions == null || locationOptions.getSelectedLocation() == null;
    }

    /**
     * Read-count bands shared by the constructor's tag and default preset: 10 or fewer is few,
     * 1,000 or more is many, 1,000,000 or more is very many.
     */
    private static boolean isFewSequences(long numberOfSequences) {
        return numberOfSequences <= 10;
    }

    private static boolean isManySequences(long numberOfSequences) {
        return numberOfSequences >= 1000;
    }

    private static boolean isVeryManySequences(long numberOfSequences) {
        return numberOfSequences >= 1000000;
    }

    /**
     * Source of all counts, and the object whose change events refresh the cached counts through
     * the constructor's listener.
     */
    private AssemblerInput.Properties assemblerInput;

    /**
     * May be null; being final, a null here keeps noLocationSelected true for this object's whole
     * life.
     */
    private final OperationLocationOptions locationOptions;

    public FastAssemblyOptions(boolean deNovo, AssemblerInput.Properties assemblerInput, OperationLocationOptions locationOptions) {
        // The superclass receives a tag chosen from the read count, with very many tested before
        // many so a million reads give lotsAndLots rather than lots; 5,000 reads give lots and 500
        // give some.
        super(FastAssemblyOptions.class, isFewSequences(assemblerInput.getNumberOfSequences()) ? "few" : isVeryManySequences(assemblerInput.getNumberOfSequences()) ? "lotsAndLots" : isManySequences(assemblerInput.getNumberOfSequences()) ? "lots" : "some");
        this.locationOptions = locationOptions;
        // Limits depend only on deNovo and are chosen here; the setters below can later replace
        // the lower and upper ones.
        if(deNovo) {
            lowerSensitivityLimit = 5;
            upperSensitivityLimit = 6;
            maxSensitivityLimit = 4;
        } else {
            lowerSensitivityLimit = 2;
            upperSensitivityLimit = 26;
            maxSensitivityLimit = Integer.MAX_VALUE;
        }
        // Must be assigned before addOptions runs, because addOptions and updateEnabledState
        // branch on isDeNovo to decide which options exist and which are visible.
        this.deNovo = deNovo;

        this.assemblerInput = assemblerInput;
        // Cached copies read by estimateMemory and updateEnabledState; the listener below
        // refreshes them whenever the input changes.
        this.numberOfSequences = assemblerInput.getNumberOfSequences();
        this.referenceLength = assemblerInput.getReferenceSequencesLength();
        this.numberOfReferenceSequences = assemblerInput.getNumberOfReferenceSequences();
        // Default preset by read count: 10 or fewer get highest, 1,000,000 or more get medium-low,
        // everything else (say 50,000) gets medium. addOptions seeds every advanced value from
        // this choice.
        this.defaultSensitivity = isFewSequences(numberOfSequences) ? highestSensitivity : (isVeryManySequences(numberOfSequences) ? mediumLowSensitivity : mediumSensitivity);
        // Built before addOptions because the fine tuning combo and its default value are taken
        // from this list.
        fineTuningValues = createFineTuningValues();
        // The same object serves as both main and advanced options, so every option is registered
        // on this instance.
        addOptions(this, this);

        // On any input change: re-read the counts, recompute estimates, refresh the label and
        // enabled state without resetting values, then lock fine tuning choices. None stays
        // selectable only when the input is not a single contig, and iteration entries
        // additionally need no reference taken from an undissolved contig.
        assemblerInput.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                numberOfSequences = assemblerInput.getNumberOfSequences();
                referenceLength = assemblerInput.getReferenceSequencesLength();
                numberOfReferenceSequences = assemblerInput.getNumberOfReferenceSequences();
                // Passed null, so only the estimate fields change and no AlignmentStats is filled.
                estimateMemory(null);
                scheduleMemoryUpdate();
                updateEnabledState(false);
                boolean unlocked = !assemblerInput.isSingleInputContig();
                boolean anyReferenceSequenceIsAnUndissolvedContig = assemblerInput.isAnyReferenceSequenceFromAnUndissolvedContig();
                fineTuningValues.get(0).setEnabled(unlocked);
                for(OptionValue value : fineTuningValues) {
                    if(value instanceof FineTuningIterationsValue) {
                        value.setEnabled(unlocked && !anyReferenceSequenceIsAnUndissolvedContig);
                    }
                }
            }
        });
        // Has no effect yet: scheduleMemoryUpdate returns early until createAdvancedPanel sets
        // advancedPanelCreated.
        scheduleMemoryUpdate();
        updateEnabledState(false);
        // The location choice decides whether memory limits apply, so a change triggers a label
        // refresh.
        if (locationOptions != null) {
            locationOptions.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    scheduleMemoryUpdate();
                }
            });
        }
    }

    /**
     * Creates every option and wires listeners last; the sensitivity combo, help buttons and
     * warning label go on this object, the others on the given main or advanced Options. Advanced
     * values are seeded from defaultSensitivity using the same preset tables that
     * updateEnabledState later applies.
     */
    public void addOptions(Options mainOptions, Options advancedOptions) {
        String sensitivityDescription = "<html>Specifies a trade off between the time it takes to assemble and the accuracy of the assembly.<br>\n" +
                    "Higher sensitivity is likely to result in more reads being assembled.\n";
        beginAlignHorizontally(null, false);
        // When deNovo is set the list without the low-memory preset is used.
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity:",
            isDeNovo() ? sensitivityValues : sensitivityValuesLowMemory, defaultSensitivity);
        sensitivityOption.setDescription(sensitivityDescription);
        addCustomComponent(createHelpButton("Choosing Sensitivity", getSensitivityHelp()));
        endAlignHorizontally();


        beginAlignHorizontally(null, false);
        // Shown only when deNovo is set; updateEnabledState reapplies the same visibility on each
        // refresh.
        fineTuneOption = mainOptions.addComboBoxOption("fineTune", "Fine Tuning:", fineTuningValues, getDefaultFineTuningValue());
        fineTuneOption.setVisible(isDeNovo());
        fineTuneOption.setDescription("Improves results by aligning reads to each other");
        if(isDeNovo()) {
            addCustomComponent(createHelpButton("Fine Tuning", getFineTuningHelp()));
        }
        endAlignHorizontally();


        // Placeholder text; updateMemoryLabel replaces it once the advanced panel exists.
        JLabel memoryLabel = new JLabel("Memory Required");
        memoryLabel.setToolTipText(getMemoryAdvice());

        mainOptions.beginAlignHorizontally(null, false);
        memoryRequiredComponent = mainOptions.addCustomComponent(memoryLabel);
        mainOptions.endAlignHorizontally();

        // Hidden until updateEnabledState finds the chosen preset more sensitive than the read
        // count warrants.
        memoryWarningLabel = addLabelWithIcon(getSensitivityWarning(false), StandardIcons.warning.getIcons());
        memoryWarningLabel.setVisible(false);

        // The memory/speed slider and its two labels exist only when deNovo is false; otherwise
        // these fields stay null, which is why updateEnabledState checks memorySpeedSlider for
        // null.
        if (!isDeNovo())
        {
            advancedOptions.beginAlignHorizontally("", false);
            
            memoryLowUseLabel = advancedOptions.addLabel("Low Memory Use");
            memoryLowUseLabel.setAdvanced(true);

            // Range 1 to 5; the value feeds estimateMemory's divisor (6 minus the value) and
            // getMemoryBudget.
            memorySpeedSlider = new IntegerSliderOption("memoryVsSpeed","",1, 5, getMemoryVsSpeedFor(defaultSensitivity));
            memorySpeedSlider.setAdvanced(true);
            advancedOptions.addCustomOption(memorySpeedSlider);
            speedLabel = advancedOptions.addLabel("Speed");
            speedLabel.setAdvanced(true);
            advancedOptions.endAlignHorizontally();

            String mvsf = "<html>Specifies a trade off between using lots of memory for fastest performance vs using less memory with slower performance.<br>"
                + "The extreme values of this setting differ in memory usage/performance by very roughly a factor of 2.</html>";
            memorySpeedSlider.setDescription(mvsf);
            memoryLowUseLabel.setDescription(mvsf);
            speedLabel.setDescription(mvsf);

        }
        // Shown while a preset is in effect to say that only Custom unlocks the fields below;
        // updateEnabledState hides it in custom mode.
        customNoteLabel = advancedOptions.addLabel("<html>To specify any of the following settings, choose the <b>Custom Sensitivity</b> method</html>", true, true);
        JLabel label = (JLabel) customNoteLabel.getComponent();
        // Italic and one point smaller than the label's current font.
        label.setFont(label.getFont().deriveFont(Font.ITALIC, label.getFont().getSize() - 1));
        customNoteLabel.setAdvanced(true);

        // Common preferred width for the numeric fields in the advanced grid.
        int pixesl = 65;
        // Word length 4 to 99 and index word length 4 to 15; the listeners added at the end keep
        // index word length no greater than word length.
        wordLengthOption = advancedOptions.addIntegerOption("expansionWordLength", "Word Length:", getDefaultWordLength(defaultSensitivity), 4, 99);
        wordLengthOption.setDescription("<html>Specifies the minimum number of consecutive bases that must match perfectly in order to find a match between 2 sequences.<br>" +
                                    "A higher word length is faster but is less likely to find dissimilar matches.</html>");
        wordLengthOption.setPreferredWidth(pixesl);
        wordLengthOption.setAdvanced(true);

        indexWordLengthOption = advancedOptions.addIntegerOption("indexWordLength", "Index Word Length:", getDefaultIndexWordLength(defaultSensitivity), 4, 15);
        indexWordLengthOption.setDescription("<html>Specifies the size of words (number of consecutive bases) in each sequence to put into an index for quickly finding all other sequences containing the same word.<br>" +
                                    "A higher index word length is faster but uses more memory. This setting cannot be bigger than the word length.</html>");
        indexWordLengthOption.setAdvanced(true);
        indexWordLengthOption.setPreferredWidth(pixesl);
        // Creates the repeat filter checkbox and size field and stores them in fields; the size
        // field is returned only so its width can be set here.
        addFilterRepeatsOptions(advancedOptions, !deNovo, defaultSensitivity).setPreferredWidth(pixesl);

        allowGapsOption = advancedOptions.addBooleanOption("allowGaps", "Allow Gaps", true);
        allowGapsOption.setAdvanced(true);

        maxGapsPerReadOption = advancedOptions.addIntegerOption("maxGapsPerRead", "Maximum Per Read:", getMaxGapsPerReadFor(defaultSensitivity));
        maxGapsPerReadOption.setUnits("%");
        maxGapsPerReadOption.setAdvanced(true);
        maxGapsPerReadOption.setPreferredWidth(pixesl);

        // Default depends on both the preset and deNovo; see getMaxGapSizeFor.
        maxGapSizeOption = advancedOptions.addIntegerOption("maxGapSize", "Maximum Gap Size:", getMaxGapSizeFor(defaultSensitivity, isDeNovo()), 0, 99999);
        maxGapSizeOption.setAdvanced(true);
        maxGapSizeOption.setPreferredWidth(pixesl);
        // Both gap limits follow the Allow Gaps checkbox.
        allowGapsOption.addDependent(maxGapsPerReadOption, true);
        allowGapsOption.addDependent(maxGapSizeOption, true);

        maxMismatchesOption = advancedOptions.addIntegerOption("maxMismatches", "Maximum Mismatches Per Read:", getMaxMismatchesFor(defaultSensitivity), 0, 100);
        maxMismatchesOption.setUnits("%");
        maxMismatchesOption.setAdvanced(true);
        maxMismatchesOption.setPreferredWidth(pixesl);

        // Range 1 to 64, defaulting to 16 for the two highest presets and 4 otherwise.
        maxAmbiguityOption = advancedOptions.addIntegerOption("maxAmbiguity", "Maximum Ambiguity:", getMaxAmbiguityFor(defaultSensitivity), 1, 64);
        maxAmbiguityOption.setDescription("<html>The maximum ambiguity allowed in word matches.<br>For example to allow to 2 N's to match," +
                "the maximum ambiguity would need to be 16 (4 * 4 because N resolves to 4 different states)</html>");
        maxAmbiguityOption.setAdvanced(true);
        maxAmbiguityOption.setPreferredWidth(pixesl);

        // Each minimum is a checkbox plus a dependent value field; the getters return 0 while the
        // checkbox is off.
        applyMinOverlapOption = advancedOptions.addBooleanOption("applyMinOverlap", "Minimum Overlap:", false);
        applyMinOverlapOption.setDescription("Overlap (in base-pairs) that is required for a sequence to be assembled in to a contig");
        applyMinOverlapOption.setAdvanced(true);

        minOverlapOption = advancedOptions.addIntegerOption("minOverlap", "", 25, 1, 9999);
        minOverlapOption.setDescription(applyMinOverlapOption.getDescription());
        minOverlapOption.setAdvanced(true);
        minOverlapOption.setPreferredWidth(pixesl);
        applyMinOverlapOption.addDependent(minOverlapOption, true, true);

        applyMinOverlapPercentageOption = advancedOptions.addBooleanOption("applyMinOverlapPercentageIdentical", "Minimum Overlap Identity:", false);
        applyMinOverlapPercentageOption.setDescription("Minimum percentage of bases that must be identical in overlap region for a sequence to be assembled");
        applyMinOverlapPercentageOption.setAdvanced(true);

        minOverlapPercentageOption = advancedOptions.addIntegerOption("minOverlapPercentageIdentical", "", 80, 0, 100);
        minOverlapPercentageOption.setDescription(applyMinOverlapPercentageOption.getDescription());
        minOverlapPercentageOption.setAdvanced(true);
        minOverlapPercentageOption.setUnits("%");
        applyMinOverlapPercentageOption.addDependent(minOverlapPercentageOption, true, true);

        minOverlapPercentageOption.setPreferredWidth(pixesl);



        advancedOptions.beginAlignHorizontally(null, true);
        // On by default only for the highest and high presets.
        searchMoreThoroughlyOption = advancedOptions.addBooleanOption("doMoreThoroughSearching", "Search more thoroughly for poor matching reads", isHighSensitivityOrBetter(defaultSensitivity));
        this.searchMoreThoroughlyOption.setDescription("<html>If the first attempt at mapping a read to the reference sequence produces no reasonably good results,<br>" +
                                    "then perform a more thorough search (which takes about 20 times longer) for that read by searching for all words in the index that differ from the read by a single nucleotide.</html>");
        this.searchMoreThoroughlyOption.setAdvanced(true);
        advancedOptions.endAlignHorizontally();

        advancedOptions.beginAlignHorizontally(null, true);
        multipleBestMatchesOption = advancedOptions.addComboBoxOption("multipleBestMatches", "Map multiple best matches:",
                Arrays.asList(mapToRandomLocation,mapToAllLocations,mapToNoLocations), mapToRandomLocation);
        multipleBestMatchesOption.setDescription("<html>Specifies how to handle reads that map equally well to multiple locations.<br>" +
                                    "Note: A fixed random seed is used so that repeated assemblies on the same data using identical settings will produce consistent results.<br>" +


                                    "Note: Links from the contig back to the original reads are unsupported when mapping to all locations.<br>" +
                                    "<b>Warning</b>: Mapping to multiple locations on will distort consensus calling and variant finding frequencies. But they do provide an option to ignore reads mapped to multiple locations.</html>");
        multipleBestMatchesOption.setAdvanced(true);
        multipleBestMatchesOption.setDisabledValue(mapToRandomLocation);
        advancedOptions.endAlignHorizontally();

        // Preset defaults are 0 for highest, 4 for high, 8 for medium and 16 otherwise; the upper
        // bound is Integer.MAX_VALUE.
        reanalyzeThresholdOption = advancedOptions.addIntegerOption("reanalyzeSequencesThreshold", "Reanalyze threshold:", getReanalyzeThresholdFor(defaultSensitivity), 0, Integer.MAX_VALUE);
        reanalyzeThresholdOption.setDescription("<html>Sequences are reanalyzed for new hits when the score of the best hit drops this much below the previous best hit.<br>" +
                                    "This setting is used to improve performance with a very small chance the quality of the assembly will be reduced.<br>" +
                                    "A value of 0 gives the best results, but is slowest. Higher values both reduce the work needed and increase the<br>" +
                                    "amount of remaining work that can be spread over multiple CPUs. Setting this to 5 times the maximum read length<br>" +
                                    "effectively disables reanalysis.</html>");
        reanalyzeThresholdOption.setAdvanced(true);
        reanalyzeThresholdOption.setPreferredWidth(pixesl);

        spacerLabel = advancedOptions.addLabel("");


        advancedOptions.beginAlignHorizontally(null, true);
        usePairedReadsOption = advancedOptions.addBooleanOption("usePairedReads", "Use paired read distances to improve assembly", true);

        usePairedReadsOption.setDescription("<html>To set up paired reads, use 'Set Paired Reads' from the Sequence menu before assembly.<br><br>" +
                "<b>Reference Assembly</b>: Using paired reads during reference assembly favours mapping reads to positions such that they are approximately separated by " +
                "their expected mate distance. <br><br>" +
                "<b>De Novo Assembly</b>: Using paired read distances during de novo assembly requires high coverage of paired reads for them to be useful and makes the assembly a few times slower." +
                "</html>");
        usePairedReadsOption.setAdvanced(true);
        advancedOptions.endAlignHorizontally();
        // The best-match combo and both paired-hit checkboxes depend on this checkbox.
        usePairedReadsOption.addDependent(multipleBestMatchesOption, true);


        advancedOptions.beginAlignHorizontally(null, true);
        onlyUsePairedHitsDeNovoOption = advancedOptions.addBooleanOption("onlyUsePairedHitsDeNovo", onlyUsePairedHitsDeNovoText, false);
        onlyUsePairedHitsDeNovoOption.setDescription("<html>When this setting is on, then once no more paired hits are found, the assembly finishes.<br>" +
                "This is useful to stop the assembly before it potentially starts incorrectly joining contigs based on unpaired overlaps.<br>" +
                "This setting should probably only be used if you have very high (50 fold or more) coverage using paired reads" +
                "</html>");
        onlyUsePairedHitsDeNovoOption.setAdvanced(true);
        usePairedReadsOption.addDependent(onlyUsePairedHitsDeNovoOption, true);
        advancedOptions.endAlignHorizontally();


        advancedOptions.beginAlignHorizontally(null, true);
        onlyMapPairedHitsReferenceOption = advancedOptions.addBooleanOption("onlyMapPairedHitsReference", "Only map paired reads which match nearby", false);
        onlyMapPairedHitsReferenceOption.setDescription("<html>When this setting is on, paired reads are only mapped to the reference sequence if they map at approximately their expected distance.<br>" +
                "If only one sequence from a pair maps anywhere, it will be treated as unmapped." +
                "</html>");
        onlyMapPairedHitsReferenceOption.setAdvanced(true);
        usePairedReadsOption.addDependent(onlyMapPairedHitsReferenceOption, true);
        advancedOptions.endAlignHorizontally();



        // Created only when deNovo is false; for deNovo both fields stay null, so
        // updateEnabledState guards them.
        if (!isDeNovo())
        {
            advancedOptions.beginAlignHorizontally(null, true);
            dontMergeVariantContigsOption = advancedOptions.addBooleanOption("dontMergeVariantContigs", "Don't merge contigs when there is a variant with coverage over approximately", true);
            String message = "<html>Usually the assembler will create separate contigs if for example you have 2 copies of a chromosome with only<br>" +
                        "small variations between the 2 copies. Turning this option on off allow the assembler to combine them into a<br>" +
                        "single contig if the under 10% of the contig contains variants.<br><br>" +
                        "The threshold is based on the quality (if available), assuming an average quality of 30 per high quality base.<br>" +
                        "Even if all high quality bases have a quality of 30, the coverage limit specified is still an approximation.<br><br>" +
                        "Occasionally if reads have many errors or high coverage then contigs that should normally join may not,<br>" +
                        "in which case turning off this setting may also be useful.</html>";
            dontMergeVariantContigsOption.setDescription(message);
            dontMergeVariantContigsOption.setAdvanced(true);

            // Default coverage 5 within 1 to 999; a preset reset restores it through
            // getDefaultValue.
            dontMergeVariantContigsMaxCoverageOption = advancedOptions.addIntegerOption("dontMergeVariantContigsMaxCoverage", "", 5, 1, 999);
            dontMergeVariantContigsMaxCoverageOption.setAdvanced(true);
            dontMergeVariantContigsMaxCoverageOption.setDescription(message);
            dontMergeVariantContigsMaxCoverageOption.setPreferredWidth(70);
            
            dontMergeVariantContigsOption.addDependent(dontMergeVariantContigsMaxCoverageOption, true);
            advancedOptions.endAlignHorizontally();
        }
        // Any option change re-runs updateEnabledState with changed set, so picking a preset
        // immediately overwrites the advanced values.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                updateEnabledState(true);
            }


        };
        // Run once before these listeners exist, to set enabled and visible states without
        // resetting any values.
        updateEnabledState(false);
        // Raising the index word length above the word length pulls the word length up to match,
        // e.g. index 15 with word 14 sets word to 15. The word listener then sees equal values and
        // does nothing, so the pair does not loop.
        indexWordLengthOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                int v = (Integer)indexWordLengthOption.getValue();
                if (v > getWordLengthValue())
                {
                    wordLengthOption.setValue(v);
                }
            }
        });
        // Mirror rule: lowering the word length below the index word length pulls the index down,
        // e.g. word 9 with index 12 sets index to 9.
        wordLengthOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                int v = (Integer)wordLengthOption.getValue();
                if (v < getIndexWordLengthValue())
                {
                    indexWordLengthOption.setValue(v);
                }
            }
        });
        // Refreshes only enabled state, so the size field follows the checkbox without presets
        // being reapplied.
        filterRepeatsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateEnabledState(false);
            }
        });
        // When called from the constructor all three targets are this object, so the listener is
        // added to it three times.
        this.addChangeListener(listener);
        advancedOptions.addChangeListener(listener);
        mainOptions.addChangeListener(listener);
        // No effect during construction, as the advanced panel does not exist yet.
        scheduleMemoryUpdate();
    }

    /**
     * 20 by 20 help icon that opens a message dialog with the given text and title.
     */
    private GButton createHelpButton(final String title, final String message) {
        GButton button = new GButton(StandardIcons.help.getIcons().getIcon16());
        button.setPreferredSize(new Dimension(20, 20));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dialogs.showMessageDialog(message, title);
            }
        });
        return button;
    }

    private OptionValue getDefaultIterationsValue() {
        return findIterationsValue(defaultIterations);
    }

    /**
     * Under tests the maximum gap-moving mode is the default, otherwise the 5-iteration entry; the
     * result does not depend on the read count.
     */
    private OptionValue getDefaultFineTuningValue() {
        OptionValue lessIterations = TestGeneious.isRunningTest() ? fineTuningMaximum : getDefaultIterationsValue();
        return  isManySequences(numberOfSequences) ? lessIterations : lessIterations;
    }

    /**
     * Bold wording for the severe case; updateEnabledState decides which wording to show.
     */
    private String getSensitivityWarning(boolean severe) {
        if(severe) {
            return "<html><b>We strongly recommend using a lower sensitivity on your data</b></html>";
        }
        return "<html>We recommend using a lower sensitivity on your data</html>";
    }

    /**
     * Text shown by the sensitivity help button.
     */
    private String getSensitivityHelp() {
        return "<b>For most situations, using the default sensitivity is recommended.</b><br><br>" +
                "<b>Sanger Sequencing</b><br>Highest sensitivity is intended for use with " +
                "smaller numbers of Sanger reads (1,000 or less). <br><br>" +
                "<b>Next-Generation Sequencing</b><br>" +
                "Medium or medium-low sensitivity is usually the best option for large numbers (e.g. 100,000 "+
                "or more) of nextgen sequencing reads - using higher sensitivities is unlikely to improve results " +
                "and will probably take too long and is usually unnecessary if you have sufficient coverage. " +
                "When de novo assembling only Illumina sequencing data, turning off 'Allow gaps" +
                "' (in the advanced options) can sometimes improve performance and results.<br><br>" +
                "De novo assembly can be slow and use a lot of temporary disk space if you have excessive " +
                "(several thousand fold) coverage of your genome or regions within it. Try using a subset " +
                "of your data that would give around 50 to 100 fold coverage by selecting and extracting " +
                "it from the sequence viewer. If it is still slow this could be caused by " +
                "sample contamination with high coverage. To filter this out try assembling a very small " +
                "subset of your data to identify contigs with very high coverage. Take the consensus " +
                "sequences of the high coverage contigs and assemble your data using these as reference " +
                "sequences, using the 'Save unused reads' " +
                "option to obtain the uncontaminated data.<br><br>" +
                "<b>RNA Sequencing</b><br>When assembling RNA sequencing data to a reference sequence, "+
                "increasing the maximum gap size to a value such as 5,000 is recommended " +
                "(in the advanced options).<br><br>" +
                "<b>Advanced Options</b><br>Select 'Custom' sensitivity to allow editing of the advanced options, "+
                "but before doing this it is a good idea to select a standard sensitivity option which fills in appropriate default values for advanced options.<br><br>" +
                "For more detailed help on any settings, hover the mouse over them for an explanation."
                ;
    }

    /**
     * Text shown by the fine tuning help button, which is created only when deNovo is set.
     */
    private String getFineTuningHelp() {
        return "Fine tuning is used to improve the results. All types of fine tuning cause " +
                "reads to align better to each other around indels which improves the accuracy " +
                "of consensus and variant calling. There are 2 methods of fine tuning available. " +
                "Iterative fine tuning is the recommended option.<br><br>" +
                "<b>Iterative Fine Tuning</b><br>After mapping reads, Geneious calls the consensus " +
                "sequence of the reads and repeats the mapping process to the consensus sequence. The results " +
                "are then converted back to mappings relative to the original reference sequence and the " +
                "process is repeated until the results stabilise or the maximum number of iterations " +
                "is reached.<br><br>" +
                "Iterative assembly greatly improves results around regions that differ from the reference " +
                "sequence. Later iterations generally map a higher fraction of reads as the mapping extends " +
                "into regions where reads were previously un-mappable.<br><br>" +
                "<b>Gap Adjustment Fine Tuning</b><br>This method of fine tuning was the only method " +
                "available prior to Geneious 6.0. It works by tweaking the gap positions " +
                "of the results until reads better align to each other. " +
                "It requires all the reads to be loaded into memory at once and is very slow, making " +
                "it unsuitable for large scale assemblies. Gap adjustment fine tuning does not work with circular reference" +
                " sequences.";
    }



    /**
     * Lays out the advanced options in a GridBagLayout. Each addOptionToPanel call places a label
     * and a component; a width of 0 equals GridBagConstraints.REMAINDER, so that cell ends its
     * row, and the order of calls therefore fixes the rows. The layout differs by deNovo, matching
     * which options were created.
     */
    protected JPanel createAdvancedPanel()
    {
        // Create the panel.
        JPanel panel = new JPanel(new GridBagLayout());
        int left = GridBagConstraints.WEST;
        int right = GridBagConstraints.EAST;

        // Add elements; the two numbers are the grid widths of the label and of the component.
        addOptionToPanel(panel, allowGapsOption, 0, 1, right);
        addOptionToPanel(panel, maxGapsPerReadOption, 1, 1, left);
        addOptionToPanel(panel, maxGapSizeOption, 1, 0, left);

        addOptionToPanel(panel, applyMinOverlapOption, 0, 2, right);
        addOptionToPanel(panel, minOverlapOption, 0, 1, left);

        addOptionToPanel(panel, applyMinOverlapPercentageOption, 0, 1, right);
        addOptionToPanel(panel, minOverlapPercentageOption, 0, 0, left);

        addOptionToPanel(panel, wordLengthOption, 2, 1, left);
        addOptionToPanel(panel, indexWordLengthOption, 1, 0, left);

        addOptionToPanel(panel, filterRepeatsOption, 0, 2, right);
        addOptionToPanel(panel, filterRepeatsSizeOption, 0, isDeNovo() ? 1 : 1, left);

        // The spacer keeps the cell filled when the reanalyze option is hidden for deNovo.
        if (!deNovo)
            addOptionToPanel(panel, reanalyzeThresholdOption, 1, 0, left);
        else
            addOptionToPanel(panel, spacerLabel, 1, 0, left);

        addOptionToPanel(panel, maxMismatchesOption, 2, 1, left);
        addOptionToPanel(panel, maxAmbiguityOption, 1, 0, left);

        if (isDeNovo()) {

            addOptionToPanel(panel, usePairedReadsOption, 0, 3, left);

            addOptionToPanel(panel,onlyMapPairedHitsReferenceOption, 0, 0, left);
            
            addOptionToPanel(panel, multipleBestMatchesOption, 2, 1, left);

            addOptionToPanel(panel, this.searchMoreThoroughlyOption, 0, 0, left);
        }
        else
        {
            // Slider and its two labels packed into one horizontal box spanning 3 columns and 2
            // rows.
            Box box = Box.createHorizontalBox();
            box.add(Box.createHorizontalBox());
            box.add(memoryLowUseLabel.getComponent());
            box.add(memorySpeedSlider.getComponent());
            box.add(speedLabel.getComponent());
            panel.add(box, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 3, 2, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2,2,2,2), 0, 0));
            
            addOptionToPanel(panel, usePairedReadsOption, 0, 0, left);


            addOptionToPanel(panel, onlyUsePairedHitsDeNovoOption, 0, 0, left);

            addOptionToPanel(panel, dontMergeVariantContigsOption, 0, 3, left);
            addOptionToPanel(panel, dontMergeVariantContigsMaxCoverageOption, 0, 0, left);


        }

        // From here on scheduleMemoryUpdate can run, so the first estimate appears as soon as the
        // panel exists.
        advancedPanelCreated = true;
        scheduleMemoryUpdate();
        return panel;
    }

    /**
     * Single-row form of the method below.
     */
    private void addOptionToPanel(final JPanel panel, final Option option, final int labelWidth, final int componentWidth, final int alignment)
    {
        addOptionToPanel(panel, option, labelWidth, componentWidth, alignment, 1);
    }

    /**
     * Labels are anchored east; the component takes the given alignment and width. Integer options
     * contribute their unit component so the units text sits beside the field. A null label from
     * createOptionLabel skips the label cell and adds only the component.
     */
    private void addOptionToPanel(final JPanel panel, final Option option, final int labelWidth, final int componentWidth, final int alignment, int height)
    {
        GridBagConstraints cst = new GridBagConstraints();
        cst.gridheight = height;
        cst.insets = new Insets(2,2,2,2);

        label: {
            cst.gridwidth = labelWidth;
            cst.anchor = GridBagConstraints.EAST;

            JLabel label = createOptionLabel(option);
            if (label == null) break label;
            panel.add(label, cst);
        }
        component: {
            cst.anchor = alignment;

            cst.gridwidth = componentWidth;
            final JComponent component = option instanceof IntegerOption ? ((IntegerOption) option).getUnitComponent() : option.getComponent();
            panel.add(component, cst);
        }
    }

    /**
     * Returns null for a null or empty label; otherwise a right-aligned label, a pro-only variant
     * when the option is pro-only, carrying the description as tooltip and registered back on the
     * option as its label component.
     */
    private static JLabel createOptionLabel(final Option option)
    {
        final String label = option.getDisplayedLabel();
        if(label != null && label.length() > 0)
        {
            final JLabel eltRet = option.isProOnly()? new ProOnlyComponents.Label(label): new JLabel(label);
            eltRet.setHorizontalAlignment(SwingConstants.RIGHT);
            final String description = option.getDescription();
            if(description != null)
                eltRet.setToolTipText(description);
            option.setLabelComponent(eltRet);
            return eltRet;
        }
        return null;
    }

    /**
     * The option-name suffix is deNovo when forReferenceAssembly is true and Reference otherwise,
     * so the two modes use different option names. The default size comes from
     * getFilterRepeatsSizeFor with the flag inverted.
     */
    private Option addFilterRepeatsOptions(Options advancedOptions, boolean forReferenceAssembly, Options.OptionValue sensitivity) {
        String filterRepeatsSufix = forReferenceAssembly ? "deNovo" : "Reference";
          this.filterRepeatsOption = advancedOptions.addBooleanOption(
                    "filterRepeats" + filterRepeatsSufix, "Ignore words repeated more than", usesRepeatFiltering(sensitivity));
        this.filterRepeatsSizeOption = advancedOptions.addIntegerOption(
                    "filterRepeatsSize" + filterRepeatsSufix, "", getFilterRepeatsSizeFor(sensitivity, !forReferenceAssembly), 1, Integer.MAX_VALUE);

        this.filterRepeatsOption.setAdvanced(true);
        // The size field follows the checkbox.
        this.filterRepeatsOption.addDependent(this.filterRepeatsSizeOption, true, true);
        this.filterRepeatsSizeOption.setAdvanced(true);
        this.filterRepeatsSizeOption.setUnits("times");

        String commonDescription = "This improves assembly performance at the cost of possibly failing to assemble reads in repetitive regions. If the index is large enough such that<br>" +
                "it is expected by chance for most words to occur more than once then the threshold specified here is scaled up so that each word is expected to<br> occur on average once prior to applying the stated threshold.";

        // When forReferenceAssembly is false the text refers to the reference sequence; when true
        // it adds advice on setting the threshold from coverage.
        String filterRepeatsDescription = !forReferenceAssembly ?
                "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times in the reference sequence then it is not indexed.<br><br>" +
                commonDescription + "</html>"
                :
                "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times then is is not indexed.<br><br>" +
                    commonDescription + "<br><br>" +
            "For de novo assembly you should set this to at least the maximum coverage at any point multiplied by the maximum number of times a long perfect repeat may occur</html>";

        this.filterRepeatsOption.setDescription(filterRepeatsDescription);
        this.filterRepeatsSizeOption.setDescription(filterRepeatsDescription);
        return this.filterRepeatsSizeOption;
    }

    /**
     * Gap size tables. With forDeNovo: highest 500, high 100, medium 50, medium-low 15, anything
     * else (low, low-memory, custom) 3. Without: 5, 5, 2, 2 and 1.
     */
    private static int getMaxGapSizeFor(Options.OptionValue sensitivity, boolean forDeNovo) {
        if(forDeNovo) {
            return isHighestSensitivity(sensitivity)
                ? 500
                : isHighSensitivity(sensitivity)
                ? 100
                : isMediumSensitivity(sensitivity)
                ? 50
                : isMediumLowSensitivity(sensitivity)
                ? 15
                : 3;
        }
        return isHighestSensitivity(sensitivity)
                ? 5
                : isHighSensitivity(sensitivity)
                ? 5
                : isMediumSensitivity(sensitivity)
                ? 2
                : isMediumLowSensitivity(sensitivity)
                ? 2
                : 1;

    }


    /**
     * Percent limits: 20 for highest and high, 15 for medium, 10 for every other value including
     * medium-low and custom.
     */
    private static int getMaxGapsPerReadFor(Options.OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity)
                ? 20


                : isHighSensitivity(sensitivity)
                ? 20
                : isMediumSensitivity(sensitivity)
                ? 15
                : 10;
    }

    /**
     * Mismatch percent 50, 40, 30 and 20 from highest down to medium-low, then 10 for the rest.
     */
    private static int getMaxMismatchesFor(Options.OptionValue sensitivity) {
        return  isHighestSensitivity(sensitivity) ? 50
                : isHighSensitivity(sensitivity) ? 40
                : isMediumSensitivity(sensitivity) ? 30
                : isMediumLowSensitivity(sensitivity) ? 20
                : 10;

    }

    /**
     * Unlike most tables, medium-low falls into the final case together with low.
     */
    private static int getReanalyzeThresholdFor(Options.OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity)
                ? 0
                : isHighSensitivity(sensitivity)
                ? 4
                : isMediumSensitivity(sensitivity) ? 8
                : 16;
    }

    /**
     * Only two levels: 16 for highest and high, 4 for everything else.
     */
    private static int getMaxAmbiguityFor(Options.OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity)
                ? 16
                : isHighSensitivity(sensitivity)
                ? 16
                : isMediumSensitivity(sensitivity) ? 4
                : 4;
    }



    /**
     * Every value except highest turns repeat filtering on.
     */
    private static boolean usesRepeatFiltering(Options.OptionValue sensitivity) {
        return !isHighestSensitivity(sensitivity);
    }
    private static boolean isHighSensitivityOrBetter(Options.OptionValue sensitivity) {
        return isHighestSensitivity(sensitivity) || isHighSensitivity(sensitivity);
    }

    /**
     * With forDeNovo: low and low-memory 8, medium-low 12, medium 20, otherwise 100. Without:
     * medium-low and both low presets 100, medium 200, otherwise 1000.
     */
    private static int getFilterRepeatsSizeFor(Options.OptionValue sensitivity, boolean forDeNovo) {
        if(forDeNovo) {
            return isLowSensitivity(sensitivity)
                    ? 8
                    : (isMediumLowSensitivity(sensitivity))
                    ? 12
                    : (isMediumSensitivity(sensitivity))
                    ? 20
                    : 100;
        }
        return (isMediumLowSensitivity(sensitivity) || isLowSensitivity(sensitivity))
                ? 100
                : (isMediumSensitivity(sensitivity))
                ? 200
                : 1000;
    }


    /**
     * Index word lengths 10 to 14 from highest down, with every other value taking 14.
     */
    static int getDefaultIndexWordLength(Options.OptionValue sensitivity) {
        return  isHighestSensitivity(sensitivity) ? 10
                : isHighSensitivity(sensitivity) ? 11
                : isMediumSensitivity(sensitivity) ? 12
                : isMediumLowSensitivity(sensitivity) ? 13
                : 14;
    }

    /**
     * Word lengths 10, 12, 14, 18, then 24; each is at least the matching index word length, so
     * presets never break the word-length rule.
     */
    static int getDefaultWordLength(Options.OptionValue sensitivity) {
        return  isHighestSensitivity(sensitivity) ? 10
                : isHighSensitivity(sensitivity) ? 12
                : isMediumSensitivity(sensitivity) ? 14
                : isMediumLowSensitivity(sensitivity) ? 18
                : 24;
    }

    /**
     * Only the low-memory preset moves the slider to 2; all others use 5, the Speed end.
     */
    private static int getMemoryVsSpeedFor(Options.OptionValue sensitivity) {
        if(sensitivity.equals(lowMemorySensitivity)) return 2;
        return 5;
    }

    /**
     * Presets are compared by equals, so any OptionValue equal to a preset counts as that preset.
     */
    private static boolean isHighestSensitivity(Options.OptionValue sensitivity) {
        return highestSensitivity.equals(sensitivity);
    }

    private static boolean isHighSensitivity(Options.OptionValue sensitivity) {
        return highSensitivity.equals(sensitivity);
    }

    private static boolean isMediumSensitivity(Options.OptionValue sensitivity) {
        return mediumSensitivity.equals(sensitivity);
    }

    private static boolean isMediumLowSensitivity(Options.OptionValue sensitivity)
    {
        return mediumLowSensitivity.equals(sensitivity);
    }

    /**
     * Both low presets count as low for the tables and for ranking.
     */
    private static boolean isLowSensitivity(Options.OptionValue sensitivity) {
        return lowSensitivity.equals(sensitivity) || lowMemorySensitivity.equals(sensitivity);
    }

    private static boolean isCustomSensitivity(Options.OptionValue sensitivity) {
        return customSensitivity.equals(sensitivity);
    }

    /**
     * Rewrites the gap and mismatch tooltips to match deNovo; called from updateEnabledState.
     */
    private void updateOptionDescriptions() {
        if(isDeNovo()) {
            maxGapSizeOption.setDescription("The maximum size of each gap that may be inserted into either the read or reference sequence. High values of this will significantly affect performance.");
        } else {
            maxGapSizeOption.setDescription("The maximum size of each gap that may be inserted into reads. High values of this will significantly affect performance.");
        }
        allowGapsOption.setDescription(isDeNovo() ? "Whether or not gaps may be inserted into reads or the reference sequence when aligning them" : "Whether or not gaps may be inserted into reads when aligning them");
        maxGapsPerReadOption.setDescription("The maximum number of gaps that may be inserted into " +
                (isDeNovo() ? "either the read or the reference sequence for each read as a percentage of the read length" : "each read as a percentage of the size of the overlap between 2 reads"));
        maxMismatchesOption.setDescription("The maximum number of single base mismatches allowed per read " +
                (isDeNovo() ? "as a percentage of the read length" : "as a percentage of the size of the overlap between 2 reads"));
    }

    /**
     * Looks only at the combo value, not at whether the input is locked, unlike the check inside
     * updateEnabledState.
     */
    public boolean isCustomSensitivitySelected()
    {
        return customSensitivity.equals(sensitivityOption.getValue());
    }

    /**
     * Central state refresh. With the input locked to a single contig, the sensitivity combo and
     * every field are disabled. Only Custom unlocks advanced fields; when changed is true and
     * Custom is not in effect, all advanced values are overwritten from the preset tables. It then
     * sets visibility, descriptions and the sensitivity warning.
     */
    public void updateEnabledState(boolean changed) {
        // Guards against re-entry: the setValue calls below fire change listeners that call back
        // into this method.
        if(updatingState) return;
        updatingState = true;

        boolean unlocked = !assemblerInput.isSingleInputContig();

        sensitivityOption.setEnabled(!unlocked? false : true);

        Options.OptionValue sensitivityValue = (Options.OptionValue)sensitivityOption.getValue();
        // A locked input counts as non-custom, so the reset below can run even while Custom is
        // selected.
        boolean customSensitivity = isCustomSensitivitySelected() && unlocked;

        indexWordLengthOption.setEnabled(customSensitivity);
        wordLengthOption.setEnabled(customSensitivity);

        maxGapSizeOption.setEnabled(customSensitivity);
        
        onlyUsePairedHitsDeNovoOption.setVisible(!isDeNovo());
        onlyMapPairedHitsReferenceOption.setVisible(isDeNovo());

        onlyUsePairedHitsDeNovoOption.setEnabled(customSensitivity);
        onlyMapPairedHitsReferenceOption.setEnabled(customSensitivity);

        if (dontMergeVariantContigsOption != null) {
            dontMergeVariantContigsOption.setEnabled(customSensitivity);
            dontMergeVariantContigsMaxCoverageOption.setEnabled(customSensitivity);
        }
        
        
        allowGapsOption.setEnabled(customSensitivity);
        maxGapsPerReadOption.setEnabled(customSensitivity);
        maxMismatchesOption.setEnabled(customSensitivity);

        this.multipleBestMatchesOption.setEnabled(customSensitivity);
        this.usePairedReadsOption.setEnabled(customSensitivity);
        this.applyMinOverlapOption.setEnabled(customSensitivity);
        this.applyMinOverlapPercentageOption.setEnabled(customSensitivity);
        reanalyzeThresholdOption.setEnabled(customSensitivity);
        searchMoreThoroughlyOption.setEnabled(customSensitivity);
        filterRepeatsOption.setEnabled(customSensitivity);
        maxAmbiguityOption.setEnabled(customSensitivity);

        if (memorySpeedSlider != null)
        {
            memorySpeedSlider.setEnabled(customSensitivity);
            memoryLowUseLabel.setEnabled(customSensitivity);
            speedLabel.setEnabled(customSensitivity);
        }
        customNoteLabel.setVisible(!customSensitivity);

        // Preset reset; skipped by the initial and structural refreshes, which pass false, so
        // those never overwrite user values.
        if(changed && !customSensitivity) {
            if (memorySpeedSlider != null)
            {
                memorySpeedSlider.setValue(getMemoryVsSpeedFor(sensitivityValue));
            }
            wordLengthOption.setValue(getDefaultWordLength(sensitivityValue));
            indexWordLengthOption.setValue(getDefaultIndexWordLength(sensitivityValue));
            filterRepeatsOption.setValue(usesRepeatFiltering(sensitivityValue));
            filterRepeatsSizeOption.setValue(getFilterRepeatsSizeFor(sensitivityValue, isDeNovo()));
            maxGapSizeOption.setValue(getMaxGapSizeFor(sensitivityValue, isDeNovo()));
            maxGapsPerReadOption.setValue(getMaxGapsPerReadFor(sensitivityValue));
            maxMismatchesOption.setValue(getMaxMismatchesFor(sensitivityValue));
            maxAmbiguityOption.setValue(getMaxAmbiguityFor(sensitivityValue));
            searchMoreThoroughlyOption.setValue(isHighSensitivityOrBetter(sensitivityValue));
            reanalyzeThresholdOption.setValue(getReanalyzeThresholdFor(sensitivityValue));
            this.multipleBestMatchesOption.setValue(mapToRandomLocation);
            this.usePairedReadsOption.setValue(true);
            this.onlyUsePairedHitsDeNovoOption.setValue(false);
            this.onlyMapPairedHitsReferenceOption.setValue(false);

            if(dontMergeVariantContigsOption != null) {
                dontMergeVariantContigsOption.setValue(true);
                dontMergeVariantContigsMaxCoverageOption.setValue(dontMergeVariantContigsMaxCoverageOption.getDefaultValue());
            }

            applyMinOverlapOption.setValue(false);
            this.applyMinOverlapPercentageOption.setValue(false);
            allowGapsOption.setValue(true);
        }
        // In custom mode the gap size field is disabled when gaps per read is 0, which includes
        // gaps being switched off, since getMaxGapsPerReadValue then returns 0.
        if(customSensitivity)
        {
            maxGapSizeOption.setEnabled(getMaxGapsPerReadValue() >= 1);
        }

        // The size field is editable only in custom mode with filtering ticked.
        filterRepeatsSizeOption.setEnabled(customSensitivity && (Boolean)filterRepeatsOption.getValue());
        
        fineTuneOption.setVisible(isDeNovo());

        memoryRequiredComponent.setVisible(true);
        reanalyzeThresholdOption.setVisible(!isDeNovo());
        spacerLabel.setVisible(isDeNovo());
        multipleBestMatchesOption.setVisible(isDeNovo());

        this.searchMoreThoroughlyOption.setVisible(isDeNovo());


        updateOptionDescriptions();

        // Warns when the preset is more sensitive than the default for the read count, allowing 2
        // extra ranks for 1,000 reads or fewer and 1 below 10,000. Example: 2,000,000 reads
        // default to medium-low (rank 3); medium warns, high or highest warn severely. With 5,000
        // reads (default medium, allowance 1) only highest warns, never severely. In custom mode
        // the label keeps its last state.
        if(!customSensitivity) {
            int mitigateWarningsNominally = 0;
            if(numberOfSequences <= 1000) {
                mitigateWarningsNominally = 2;
            } else if(numberOfSequences < 10000) {
                mitigateWarningsNominally = 1;
            }
            boolean tooHighSensitivity = getSensitivityRank(sensitivityValue) < getSensitivityRank(defaultSensitivity) - mitigateWarningsNominally;
            boolean severeTooHighSensitivity = getSensitivityRank(sensitivityValue) < getSensitivityRank(defaultSensitivity) - 1 - mitigateWarningsNominally;

            memoryWarningLabel.setVisible(tooHighSensitivity);
            memoryWarningLabel.setValue(getSensitivityWarning(severeTooHighSensitivity));
        }

        updatingState = false;
    }

    /**
     * Ordinal from most to least sensitive with custom last, used only for comparing against the
     * default preset.
     */
    private static int getSensitivityRank(Options.OptionValue sensitivity) {
        if(isHighestSensitivity(sensitivity)) return 0;
        if(isHighSensitivity(sensitivity)) return 1;
        if(isMediumSensitivity(sensitivity)) return 2;

        if(isMediumLowSensitivity(sensitivity)) return 3;

        if(isLowSensitivity(sensitivity)) return 4;
        if(isCustomSensitivity(sensitivity)) return 5;
        throw new IllegalArgumentException("Invalid sensitivity value " + sensitivity);
    }

    public Options.OptionValue getMultipleBestMatches() {
        return ((Options.OptionValue)multipleBestMatchesOption.getValue());
    }

    public void setMultipleBestMatches(Options.OptionValue multipleBestMatches) {
        multipleBestMatchesOption.setValue(multipleBestMatches);
    }

    /**
     * Throttle state for scheduleMemoryUpdate; memoryUpdateScheduled is package-visible so
     * MemoryUpdateThread can clear it on the event thread.
     */
    private long lastMemoryUpdateTime = 0;
    boolean memoryUpdateScheduled = false;

    private boolean advancedPanelCreated = false;
    // does nothing until the advanced panel has been created
    final void scheduleMemoryUpdate()
    {
        if(TestGeneious.isRunningTest()) return;
        if(!advancedPanelCreated) return;
        if(memoryRequiredComponent == null) return;

        // Runs before updateMemoryLabel reads the available memory.
        MemoryMonitor.refresh();

        if(!updateMemoryLabel()) return;
        // at most one background update every 10 seconds
        if(memoryUpdateScheduled) return;
        if(lastMemoryUpdateTime > System.currentTimeMillis() - 10*1000) return;
        lastMemoryUpdateTime = System.currentTimeMillis();
        memoryUpdateScheduled = true;


        Thread mur = new MemoryUpdateThread(FastAssemblyOptions.this, "updateMemoryPanel");
        mur.setPriority(Thread.NORM_PRIORITY);
        mur.start();
    }

    /**
     * Returns true when available memory is below the upper estimate; with a location selected
     * memory is always treated as enough. Colour is grey if enough, black if at least the lower
     * estimate, red below it; the figure is bold unless enough. Equal bounds show one figure
     * instead of a range.
     */
    final boolean updateMemoryLabel()
    {
        if(memoryRequiredComponent == null) return false;
        long systemMemory = SystemUtilities.getAvailableMemory();
        estimateMemory(null);//sets lower and upper memory estimates
        boolean enoughMemory = noLocationSelected() ? systemMemory >= upperMemoryEstimate : true;
        boolean possiblyEnoughMemory = noLocationSelected() ? systemMemory >= lowerMemoryEstimate : true;

        String lowerBound = StringUtilities.bytesToString(lowerMemoryEstimate);
        String upperBound = StringUtilities.bytesToString(upperMemoryEstimate);
        String range = lowerBound.equals(upperBound) ? lowerBound : "Between " + lowerBound + " and " + upperBound;


        String b = enoughMemory ? "" : "<b>";
        String bEnd = enoughMemory ? "" : "</b>";
        String text = "<html><center>Memory Required: " + b + range;
        if(noLocationSelected()) {
            text += " of " + StringUtilities.bytesToString(systemMemory);
        }
        text += bEnd + "</center></html>";
        ((JLabel)memoryRequiredComponent.getComponent()).setText(text);
        memoryRequiredComponent.getComponent().setForeground(enoughMemory ? Color.GRAY : (possiblyEnoughMemory ? Color.BLACK : Color.RED));
        return !enoughMemory;
    }

    /**
     * Any value stored under SHOW_NOT_ENOUGH_MEMORY_KEY in this node suppresses the
     * possibly-insufficient memory prompt; the same key is handed to the don't-show-again dialog.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    private static final String SHOW_NOT_ENOUGH_MEMORY_KEY = "Assembly.showNotEnoughMemoryDialog";

    /**
     * 20 MiB, the same figure estimateMemory adds as its constant.
     */
    public static final int DEFAULT_MEMORY_OVERHEAD = 20 * 1024 * 1024;

    /**
     * Pre-run checks, stopping at the first that decides: a single input contig needs gap fine
     * tuning; gap fine tuning with one circular reference is refused; then, with no location
     * selected, a visible sensitivity warning asks the user, otherwise memory below the lower
     * estimate always prompts and memory below the upper estimate prompts unless suppressed.
     */
    public boolean areValuesGoodEnoughToContinue()
    {
        if(assemblerInput.isSingleInputContig() && !usesGapFineTuning()) {
            Dialogs.showMessageDialog("If you don't dissolve the contig then there is nothing to do unless you enable fine tuning.");
            return false;
        }
        // Circularity is checked only for a single reference shorter than 50,000,000; if loading
        // the document fails the error is printed and the check passes.
        if(isDeNovo() && usesGapFineTuning() && assemblerInput.getReferenceSequences().size() == 1) {
            if(assemblerInput.getMaximumReferenceSequenceLength() < 50000000l) {
                try {
                    boolean circular = assemblerInput.getReferenceSequences().get(0).getSequenceDocument(ProgressListener.EMPTY).isCircular();
                    if(circular) {
                        Dialogs.showMessageDialog("Fine tuning by moving gaps on circular contigs is not supported. Try iterative fine tuning instead.");
                        return false;
                    }
                } catch (DocumentOperationException e) {
                    e.printStackTrace();
                }
            }
        }

        if(noLocationSelected()) {
            if(memoryWarningLabel.isVisible()) {
                String warning = "<html>Are you sure you want to use this sensitivity?<br><br>" +
                        memoryWarningLabel.getValue() + ".<br><br>" +
                        "The assembler is likely to take a very long time, possibly never completing";
                if (!isDeNovo())
                    warning += ", and use a lot of temporary disk space";
                warning += ". On large data sets the results are likely to be just as good using a lower sensitivity. Don't be misled by the " +
                        "sensitivity settings being labelled low. On large data sets the lowest sensitivity is usually sufficient to give good results." +
                        "<br><br>For more information on the sensitivity settings, click the '?' button next the the sensitivity options.</html>";
                // The user's answer decides the result here; the memory checks are not reached
                // while the warning is shown.
                return Dialogs.showOkCancelDialog(warning, "Sensitivity is too high", null);
            }

            estimateMemory(null);

            // The estimates are divided by 1024 twice, turning bytes into mebibytes for
            // isAvailableMemoryLessThan: 3,221,225,472 bytes become 3072.
            if(SystemUtilities.isAvailableMemoryLessThan(lowerMemoryEstimate / 1024 / 1024)) {
                return confirmMemoryUse(true);
            } else if(preferences.get(SHOW_NOT_ENOUGH_MEMORY_KEY, null) == null && SystemUtilities.isAvailableMemoryLessThan(upperMemoryEstimate / 1024 / 1024)) {
                return confirmMemoryUse(false);
            }
        }

        return true;
    }

    /**
     * Shows the memory warning with Cancel as both default and cancel button; only a Cancel result
     * returns false, any other result continues. The definite case offers no don't-show-again box.
     */
    private boolean confirmMemoryUse(boolean definitelyInsufficientMemory) {
        String lowerBound = StringUtilities.bytesToString(lowerMemoryEstimate);
        String upperBound = StringUtilities.bytesToString(upperMemoryEstimate);
        String range = lowerBound.equals(upperBound) ? lowerBound : "Between " + lowerBound + " and " + upperBound;

        String title = definitelyInsufficientMemory ? "Insufficient Memory" : "Possibly Insufficient Memory";
        String message = "<html>There " + (definitelyInsufficientMemory ? "is not" : "might not be") +
                " enough memory available to perform this assembly.<br><br>" +
                "Estimated Memory Required: " + range + "<br>" +
                "Available Memory: " + StringUtilities.bytesToString(SystemUtilities.getAvailableMemory()) + "<br><br>" +
                MemoryAdvice.text + "\n\n" +
                "If you choose to continue anyway, " + Geneious.getName() + " may become unresponsive and " +
                "require forced exit.";
        String continueButton = "Continue Anyway";
        String cancelButton = "Cancel";
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[] {continueButton, cancelButton}, title, null, Dialogs.DialogIcon.INFORMATION);
        options.setDefaultButton(cancelButton);
        options.setCancelButton(cancelButton);
        options.setMaxWidth(650);
        Object result;
        if(definitelyInsufficientMemory) {
            result = Dialogs.showDialog(options, message);
        } else {
            result = Dialogs.showDialogWithDontShowAgain(options, message, SHOW_NOT_ENOUGH_MEMORY_KEY, "Don't show again if possibly enough");
        }
        if(cancelButton.equals(result)) {
            return false;
        }
        return true;
    }

    /**
     * Lower-cases the first character of the shared advice text so it reads on after the fixed
     * prefix.
     */
    private String getMemoryAdvice() {
        String tip = MemoryAdvice.text;
        String num = tip.substring(0, 1).toLowerCase() + tip.substring(1);
        return "To increase available memory, " + num;
    }

    private Options.LabelOption memoryWarningLabel;

    private Options.IntegerOption minOverlapOption;
    private Options.BooleanOption applyMinOverlapOption;
    private Options.IntegerOption minOverlapPercentageOption;
    private Options.BooleanOption applyMinOverlapPercentageOption;
    /**
     * The slider and its labels are null when deNovo is set.
     */
    private IntegerSliderOption memorySpeedSlider;
    private Option memoryLowUseLabel;
    private Option speedLabel;



    /**
     * Fixed at construction.
     */
    private boolean deNovo;
    /**
     * Estimates memory from the cached counts and the current word lengths, gap and fine tuning
     * settings, storing lower and upper byte figures in the fields and, when alignmentStats is
     * given, in it too. Index size is 4 to the power of (index word length + 1) plus per-word
     * entries; the deNovo branches differ in what is indexed and how reads and contigs are
     * counted.
     */
    public void estimateMemory(AlignmentStats alignmentStats)
    {
        // Example: index word length 12 gives 4^13 = 67,108,864.
        long numberOfConsensusPositions = (long)Math.pow(4, getIndexWordLengthValue() + 1);
        // Words are taken every (word length minus index word length + 1) bases: word 14 and index
        // 12 give a step of 3.
        int gap = getWordLengthGap() + 1;

        long firstPart;
        long secondPart;
        int firstBpSize;
        int secondBpSize;

        long numberOfSeqs;
        long bpIn;
        if (isDeNovo()) {
            // Indexes the reference only; entry size is 4 bytes for one reference, 5 for 2 to 255
            // and 8 for 256 or more.
            firstPart = referenceLength/ gap;
            secondPart = firstPart;

            if (numberOfReferenceSequences >= 256) {
                firstBpSize = 8;
            }
            else if (numberOfReferenceSequences > 1)
            {
                firstBpSize = 5;
            }
            else
            {
                firstBpSize = 4;
            }
            secondBpSize = firstBpSize;
            numberOfSeqs = numberOfReferenceSequences;
            bpIn = referenceLength;
        }
        else {
            // Indexes all reads plus one entry per sequence: 1,000,000 bases in 10,000 reads with
            // step 3 give 343,333 entries. Entry size is 8 when both maximum length and count
            // reach 256; otherwise the first is 5 and the second is 8 only if the maximum length
            // reaches 256.
            firstPart = this.assemblerInput.getNumberOfNucleotidesInAllSequences()/gap + numberOfSequences;
            secondPart = this.assemblerInput.getNumberOfNucleotidesInAllSequences()/gap + numberOfSequences;

            if (this.assemblerInput.getMaximumSequenceLength() >= 256 && numberOfSequences >= 256) {
                firstBpSize = 8;
                secondBpSize = 8;
            }
            else {
                firstBpSize = 5;
                secondBpSize = this.assemblerInput.getMaximumSequenceLength() >= 256 ? 8 : 5;
            }
            numberOfSeqs = numberOfSequences;
            bpIn = this.assemblerInput.getNumberOfNucleotidesInAllSequences();
        }

        long first = firstPart*firstBpSize;
        long second = secondPart*secondBpSize;

        long lowerIndexMemory = numberOfConsensusPositions +
                first;

        long upperIndexMemory = numberOfConsensusPositions +
                second;

        // Caps how many reads are assumed held in memory: all of them with gap fine tuning, else
        // no more than FastAssemblerPlugin.getMinContigSizeForOnDisk. The consensus estimate is
        // then bounded by total bases, plus 100 bytes per such read.
        long minOfOnDisk = Math.min(numberOfSequences, usesGapFineTuning() ? Integer.MAX_VALUE : FastAssemblerPlugin.getMinContigSizeForOnDisk());
        long maxConsensusSize = Math.min(assemblerInput.getNumberOfNucleotidesInAllSequences(), (minOfOnDisk*assemblerInput.getMaximumSequenceLength())) + minOfOnDisk*100;

        long readsMemory = ReadMemory.estimate(numberOfSeqs, bpIn);

        long totalMemoryConstant = 20 * 1024 * 1024;//estimates are rough guides

        if(isDeNovo()) {
            long gapAdjustedMappedReadsMemory = 0;
            long gapAdjustedReadsMemory = 0;
            // The reference packed at 2 bits per base (length*2/8) or reads plus index, whichever
            // is larger; both gap-adjusted terms are zero here.
            lowerMemoryEstimate = Math.max(referenceLength*2/8, readsMemory + lowerIndexMemory) + gapAdjustedMappedReadsMemory + gapAdjustedReadsMemory + totalMemoryConstant;
            upperMemoryEstimate = Math.max(maxConsensusSize, readsMemory + upperIndexMemory) + gapAdjustedMappedReadsMemory + gapAdjustedReadsMemory + totalMemoryConstant;
            // Allowing gaps adds the paired-read estimate to the upper bound only.
            if(allowGapsOption.getValue()) {
                upperMemoryEstimate += PairedReadMemory.estimate(referenceLength, numberOfReferenceSequences, true);
            }

            // Iterative fine tuning (more than one iteration) adds reference memory, with the
            // gapped variant in the upper bound when gaps are allowed.
            if(getFineTuningIterations() > 1) {
                lowerMemoryEstimate += ReferenceMemory.estimate(assemblerInput.getMaximumReferenceSequenceLength(), false);
                upperMemoryEstimate += ReferenceMemory.estimate(assemblerInput.getMaximumReferenceSequenceLength(), allowGapsOption.getValue());
            }
        }
        else {
            // Per-read cost from the AssemblyRead and OverlapInfo sizes; allowing gaps adds twice
            // the length SequenceLength reports for a fixed sample string.
            long readMemoryPerSequence = (long)AssemblyRead.size() + (long)OverlapInfo.size();
            long gappedReadMemoryPerSequence = readMemoryPerSequence;
            if(allowGapsOption.getValue()) {
                gappedReadMemoryPerSequence += 2*SequenceLength.of("T-A--G---G----C").getLength();
            }
            long lowerReadsMemory = readMemoryPerSequence * numberOfSequences;
            long upperReadsMemory = gappedReadMemoryPerSequence * numberOfSequences;

            // Assumes between one contig per 20 reads and one per 5: 100,000 reads give 5,000 and
            // 20,000.
            long lowerContigCount = numberOfSequences/20;
            long upperContigCount = numberOfSequences/5;

            // Slider 5 gives divisor 1 and slider 1 gives 5, so the low-memory end cuts contig and
            // alignment memory fivefold: 100,000,000 bases give 480,000,000 bytes at slider 5 and
            // 96,000,000 at slider 1.
            int scaledMemVsSpeedparam = 6 - ((Integer)this.memorySpeedSlider.getValue());
            long contigsMemory = 24L*assemblerInput.getNumberOfNucleotidesInAllSequences()/5/scaledMemVsSpeedparam;
            long alignmentMemory = AlignmentStats.estimateSize(numberOfSequences)/5/scaledMemVsSpeedparam;
            // The caller's stats receive the contig and index components as well as the totals set
            // below.
            if (alignmentStats != null)
            {
                alignmentStats.contigsEstimate = alignmentMemory + contigsMemory;
                alignmentStats.indexEstimate = lowerIndexMemory;
            }

            long lowerAssemblyMemory = lowerReadsMemory + Contig.defaultSize() * lowerContigCount + contigsMemory + alignmentMemory;
            long upperAssemblyMemory = upperReadsMemory + Contig.defaultSize() * upperContigCount + contigsMemory * 2 + alignmentMemory * 2;
            long fixedMemory = totalMemoryConstant + readsMemory;

            // Lower is the larger of index and assembly memory plus the fixed part; upper counts
            // the upper assembly memory twice, once inside the max with consensus and index and
            // once added on.
            lowerMemoryEstimate = Math.max(lowerIndexMemory, lowerAssemblyMemory) + fixedMemory;
            upperMemoryEstimate = Math.max(upperAssemblyMemory, Math.max(maxConsensusSize, upperIndexMemory)) + upperAssemblyMemory + fixedMemory;
        }
        if (alignmentStats != null)
        {
            alignmentStats.lowerEstimate = lowerMemoryEstimate;
            alignmentStats.upperEstimate = upperMemoryEstimate;
        }
    }

    public int getMaxAmbiguityValue() {
        return ((Integer)this.maxAmbiguityOption.getValue());
    }

    public void setMaxAmbiguity(int maxAmbiguity) {
        ensureCustomSensitivity();
        this.indexWordLengthOption.setValue(maxAmbiguity);
    }

    public int getIndexWordLengthValue() {
        return this.indexWordLengthOption.getValue();
    }

    /**
     * Switches Allow Gaps on first, since getMaxGapsPerReadValue reports 0 while gaps are off.
     */
    public void setMaxGapsPerRead(int val) {
        ensureCustomSensitivity();
        allowGapsOption.setValue(true);
        this.maxGapsPerReadOption.setValue(val);
    }

    public int getMaxGapsPerReadValue() {
        return (this.allowGapsOption.getValue()) ? ((Integer)this.maxGapsPerReadOption.getValue()).intValue() : 0;
    }

    public void setAllowGaps(boolean allowGaps) {
        ensureCustomSensitivity();
        this.allowGapsOption.setValue(allowGaps);
    }

    public void setMaxMismatches(int maxMismatches) {
        ensureCustomSensitivity();
        this.maxMismatchesOption.setValue(maxMismatches);
    }

    public int getMaxMismatchesValue() {
        return ((Integer)this.maxMismatchesOption.getValue()).intValue();
    }

    /**
     * Always false in this class.
     */
    public boolean isPairedReadsDisabled() {
        return false;
    }



    public void setMaxGapSize(int val) {
        ensureCustomSensitivity();
        this.maxGapSizeOption.setValue(val);
    }

    public int getMaxGapSizeValue() {
        return ((Integer)this.maxGapSizeOption.getValue()).intValue();
    }

    public int getMaxThreads() {
        return this.maxThreads;
    }

    /**
     * Like the option setters, switches to Custom even though maxThreads is a plain field.
     */
    public void setMaxThreads(int max) {
        ensureCustomSensitivity();
        this.maxThreads = max;
    }

    /**
     * True selects the maximum gap-moving mode, false selects None.
     */
    public void setMaximumFineTuning(boolean useMaximumTuning) {
        ensureCustomSensitivity();
        fineTuneOption.setValue(useMaximumTuning ? fineTuningMaximum : fineTuningNone);
    }

    public void setFineTuningMedium() {
        ensureCustomSensitivity();
        fineTuneOption.setValue(fineTuningMedium);
    }

    /**
     * True selects the 5-iteration entry, false selects None.
     */
    public void setIterativeFineTuning(boolean useIterativeFineTuning) {
        ensureCustomSensitivity();
        fineTuneOption.setValue(useIterativeFineTuning ? getDefaultIterationsValue() : fineTuningNone);
    }

    /**
     * A static iterationOverride above 1 forces iterative mode and so rules out gap tuning;
     * otherwise true for any selected entry that is neither None nor an iteration count.
     */
    public boolean usesGapFineTuning() {
        if(iterationOverride > 1) return false;
        OptionValue value = (OptionValue)fineTuneOption.getValue();
        return !value.equals(fineTuningNone) && !(value instanceof FineTuningIterationsValue);
    }

    /**
     * Both aliases return usesGapFineTuning unchanged.
     */
    public boolean isGapAdjustmentSelected() {
        return usesGapFineTuning();
    }

    public boolean isGapFineTuningEnabled() {
        return usesGapFineTuning();
    }

    /**
     * Checks the combo only, ignoring iterationOverride; isMaximumFineTuningActive below does the
     * same.
     */
    public boolean isMaximumFineTuning() {
        return ((OptionValue)fineTuneOption.getValue()).equals(fineTuningMaximum);
    }

    public boolean isMaximumFineTuningActive() {
        return ((OptionValue)fineTuneOption.getValue()).equals(fineTuningMaximum);
    }

    /**
     * Preset-controlled setters call this first so that updateEnabledState, run by the change
     * listener, leaves their new value alone instead of resetting it from the preset table.
     */
    private void ensureCustomSensitivity() {
        sensitivityOption.setValue(customSensitivity);
    }

    /**
     * Replace the limits chosen by the constructor; nothing in this class re-reads them.
     */
    public void setLowerSensitivityLimit(int lowerLimit) {
        this.lowerSensitivityLimit = lowerLimit;
    }

    public void setUpperSensitivityLimit(int upperSensitivityLimit1) {
        this.upperSensitivityLimit = upperSensitivityLimit1;
    }

    public int getLowerSensitivityLimit() {
        return this.lowerSensitivityLimit;
    }

    public int getUpperSensitivityLimit() {
        return this.upperSensitivityLimit;
    }

    public int getMaxSensitivityLimit() {
        return this.maxSensitivityLimit;
    }

    public void setWordLength(int val) {
        ensureCustomSensitivity();
        this.wordLengthOption.setValue(val);
    }

    public int getWordLengthValue() {
        return this.wordLengthOption.getValue();
    }
    /**
     * Step between indexed words minus one; clamped to 0 with a warning if the word length briefly
     * sits below the index word length before the listeners align them.
     */
    public int getWordLengthGap() {
        int gap = getWordLengthValue()-getIndexWordLengthValue();

        if(gap < 0) {
            gap = 0;
            Timing.warn("This should almost never happen. It should only happen in the very rare case that the user decrements the " +
                        "word length and quickly decrements it again just before something else runs in the swing thread (e.g. evaluating required memory) but before the change listener has finished firing.");
        }
        return gap;
    }

    /**
     * Preset combo whose value drives updateEnabledState and the custom checks.
     */
    private Options.ComboBoxOption<Options.OptionValue> sensitivityOption;
    /**
     * Re-entry guard for updateEnabledState; package-visible.
     */
    boolean updatingState = false;
    private Options.Option<String, ? extends JComponent> customNoteLabel;
    private Options.BooleanOption filterRepeatsOption;
    private Options.IntegerOption filterRepeatsSizeOption;
    private Options.BooleanOption usePairedReadsOption;
    private Options.BooleanOption onlyUsePairedHitsDeNovoOption;
    private Options.BooleanOption onlyMapPairedHitsReferenceOption;
    private Options.BooleanOption searchMoreThoroughlyOption;


    private Options.BooleanOption dontMergeVariantContigsOption;
    private Options.IntegerOption dontMergeVariantContigsMaxCoverageOption;

    /**
     * Kept in sync with the input by the constructor's listener.
     */
    private long numberOfSequences;
    private Options.ComboBoxOption<Options.OptionValue> multipleBestMatchesOption;



    public boolean isDeNovo()
    {
        return this.deNovo;
    }

    /**
     * Returns Integer.MAX_VALUE when filtering is off. Otherwise, if there are more indexed words
     * than possible words (4 to the index word length), the threshold is scaled by that ratio and
     * rounded up. Example: index 10 allows 1,048,576 words; 10,485,760 indexed words give ratio
     * 10, so a threshold of 100 becomes 1000.
     */
    public int getMaxRepeatedWordOccurrences() {
        if(((Boolean)this.filterRepeatsOption.getValue()).booleanValue()) {
            int minRepeatedWordOccurrences = ((Integer)this.filterRepeatsSizeOption.getValue()).intValue();
            long numberOfPossibleWords = (long)Math.pow(4.0D, (double)getIndexWordLengthValue());
            // Counts reference bases when deNovo is set and all read bases otherwise, one word per
            // step.
            long wordsPerReference = (isDeNovo() ? this.assemblerInput.getReferenceSequencesLength() : this.assemblerInput.getNumberOfNucleotidesInAllSequences()) / (long)(getWordLengthGap() + 1);
            if(wordsPerReference > numberOfPossibleWords) {
                double coverage = (double)wordsPerReference / (double)numberOfPossibleWords;
                minRepeatedWordOccurrences = (int) Math.ceil((double)minRepeatedWordOccurrences * coverage);
            }
            return minRepeatedWordOccurrences;

        } else {
            return Integer.MAX_VALUE;
        }
    }

    public void setFilterRepeats(boolean filter) {
        filterRepeatsOption.setValue(filter);
    }
    public boolean isSearchMoreThoroughly()
    {
        return ((Boolean)searchMoreThoroughlyOption.getValue()).booleanValue();
    }

    public void setSearchMoreThoroughly(boolean val)
    {
        ensureCustomSensitivity();
        searchMoreThoroughlyOption.setValue(Boolean.valueOf(val));
    }

    public boolean isUsePairedReads()
    {
        return ((Boolean)usePairedReadsOption.getValue()).booleanValue();
    }

    public int getReanalyzeThresholdValue()
    {
        return ((Integer)reanalyzeThresholdOption.getValue()).intValue();
    }
    private long numberOfReferenceSequences;

    public boolean isOnlyMapPairedHitsReference()
    {
        return ((Boolean)onlyMapPairedHitsReferenceOption.getValue()).booleanValue();
    }

    public boolean isOnlyUsePairedHitsDeNovo()
    {
        return ((Boolean)onlyUsePairedHitsDeNovoOption.getValue()).booleanValue();
    }

    public boolean isDontMergeVariantContigs()
    {
        return ((Boolean)dontMergeVariantContigsOption.getValue()).booleanValue();
    }

    public int getDontMergeVariantContigsMaxCoverage()
    {
        return ((Integer)this.dontMergeVariantContigsMaxCoverageOption.getValue()).intValue();
    }

    public void setDontMergeVariantContigs(boolean enabled, int maxCoverage) {
        ensureCustomSensitivity();
        dontMergeVariantContigsOption.setValue(enabled);
        dontMergeVariantContigsMaxCoverageOption.setValue(maxCoverage);
    }

    /**
     * 0 while the checkbox is off, so callers need no separate flag; the percentage getter below
     * works the same way.
     */
    public int getMinOverlapLength()
    {
        return ((Boolean)applyMinOverlapOption.getValue()).booleanValue() ? ((Integer)minOverlapOption.getValue()).intValue() : 0;
    }

    public int getMinOverlapPercentage() {
        return ((Boolean)this.applyMinOverlapPercentageOption.getValue()).booleanValue() ? ((Integer)this.minOverlapPercentageOption.getValue()).intValue() : 0;
    }

    public static final String onlyUsePairedHitsDeNovoText = "Only use paired hits during assembly";
    /**
     * Null until addOptions creates the label; scheduleMemoryUpdate and updateMemoryLabel return
     * early while it is null.
     */
    private Options.Option memoryRequiredComponent;
    private OptionValue defaultSensitivity;

    /**
     * Written only by estimateMemory and read by the label and the memory prompts.
     */
    private long lowerMemoryEstimate;
    private long upperMemoryEstimate;

    public AssemblerInput.Properties getAssemblerInput()
    {
        return assemblerInput;
    }

    public OptionValue getSensitivity() {
        return (Options.OptionValue)sensitivityOption.getValue();
    }

    public void setSensitivity(Options.OptionValue sensitivity)
    {
        sensitivityOption.setValue(sensitivity);
    }

    public void setMinOverlapPercentage(int i)
    {
        minOverlapPercentageOption.setValue(i);
        applyMinOverlapPercentageOption.setValue(true);
    }

    /**
     * Maps slider positions 5, 4, 3, 2 and 1 to 5, 20, 100, 500 and 2500; needs the slider, which
     * exists only when deNovo is false.
     */
    public int getMemoryBudget()
    {
        int sliderVal = ((Integer) (memorySpeedSlider.getValue()));
        if (sliderVal == 5)
            return 5;
        else if (sliderVal == 4)
            return 20;
        else if (sliderVal == 3)
            return 100;
        else if (sliderVal == 2)
            return 500;
        else
            return 2500;
    }

    /**
     * Static, so it applies to every instance: a value above 0 replaces the chosen iteration
     * count, and above 1 also disables gap fine tuning.
     */
    public static int iterationOverride = 0;
    /**
     * Returns 1 for None and for the gap-moving modes.
     */
    public int getFineTuningIterations() {
        if(iterationOverride > 0) return iterationOverride;
        OptionValue value = (OptionValue)fineTuneOption.getValue();
        if(value instanceof FineTuningIterationsValue) {
            return ((FineTuningIterationsValue)value).iterations;
        }
        return 1;
    }

    public boolean isOverride() {
        return overrideFlag;
    }
    /**
     * Static flag returned by isOverride; nothing in this class sets it.
     */
    public static boolean overrideFlag = false;
    public void setUsePairedReads(boolean b)
    {
        usePairedReadsOption.setValue(b);
    }
}
