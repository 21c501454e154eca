/*
 * Builds and manages the settings form for a read assembler that runs in either de novo or
 * reference mode. The constructor picks a default sensitivity preset from the input sequence
 * count, then addOptions creates the main and advanced controls. Choosing a preset runs
 * updateEnabledState, which locks the advanced controls and refills them from the getDefault
 * tables; only the Custom preset leaves them editable. Changes to the input properties, the
 * options or the run location re-estimate memory, refresh a colour-coded memory label and can show
 * a warning that the preset is too sensitive. Before running, areValuesGoodEnoughToContinue may
 * block or confirm through a memory dialog, and the assembler reads the result through the
 * getters.
 */
package com.nordedex.plugins.fastAssembler;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.AssemblerInput;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.virion.jam.util.SimpleListener;

/**
 * Here we define the Options
 */
public class FastAssemblyOptions extends Options {
    /**
     * Word length for a match; the two listeners in addOptions keep it at or above
     * indexWordLength, and memory estimation uses the gap between the two.
     */
    private IntegerOption wordLength;
    private IntegerOption indexWordLength;
    private BooleanOption allowGaps;
    private IntegerOption maxGapsPerRead;
    private IntegerOption maxMismatchesPerRead;
    private IntegerOption maxAmbiguity;
    private IntegerOption maxGapSize;
    private IntegerOption reanalyzeThreshold;
    private Option emptyLabel;
    /**
     * Total reference length, copied from the assembler properties at construction and refreshed
     * by the properties change listener.
     */
    private long referenceSequencesLength;
    /**
     * Fixed at 3 and only ever returned by getDefaultPasses.
     */
    private int defaultPasses = 3;
    private int lowerLimit, middleLimit, upperLimit;  // Conditions that vary between reference and denovo
    /**
     * The five presets are listed from most to least sensitive, matching ranks 0 to 4 in
     * getSensitivityRank.
     */
    public static final OptionValue sensitivityHighest = new OptionValue("highest", "Highest Sensitivity / Slow");
    public static final OptionValue sensitivityHigh = new OptionValue("high", "High Sensitivity / Medium");
    public static final OptionValue sensitivityMedium = new OptionValue("medium", "Medium Sensitivity / Fast");
    public static final OptionValue sensitivityMediumLow = new OptionValue("mediumLow", "Medium-Low Sensitivity / Fast");
    public static final OptionValue sensitivityLow = new OptionValue("low", "Low Sensitivity / Fastest");
    private static final OptionValue sensitivityCustom = new OptionValue("custom", "Custom Sensitivity");
    /**
     * Separates the presets from Custom in the combo box; getSensitivityRank has no rank for it
     * and throws if it is ever passed in.
     */
    private static final OptionValue sensitivityDivider = new OptionValue("divider", "", "", false);
    /**
     * The order here is the order shown in the sensitivity combo box.
     */
    private static final List<OptionValue> sensitivityValues = Arrays.asList(
            sensitivityHighest,
            sensitivityHigh,
            sensitivityMedium,
            sensitivityMediumLow,
            sensitivityLow,
            sensitivityDivider,
            sensitivityCustom
    );

    private final OptionValue fineTuningNone = new OptionValue(
            "fineTuningNone", "None (fast / read mapping)", "Reads are only individually aligned to the reference sequence"
    );
    private final OptionValue fineTuningMedium = new OptionValue(
            "fineTuningMedium", "Some (slow)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other."
    );
    private final OptionValue fineTuningLots = new OptionValue(
            "fineTuningLots", "Lots (slower)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other."
    );
    private final OptionValue fineTuningMaximum = new OptionValue(
            "fineTuningMaximum", "Maximum (slowest)", "After reads are aligned to the reference sequence, gap positions are tweaked so reads better align to each other."
    );

    /**
     * Index 0 must stay fineTuningNone, because the properties listener disables the entry at that
     * index when the input is already a single contig.
     */
    private final List<OptionValue> fineTuningValues = Arrays.asList(
            fineTuningNone,
            fineTuningMedium,
            fineTuningLots,
            fineTuningMaximum
    );

    private ComboBoxOption<OptionValue> sensitivityOption;
    /**
     * Re-entry guard for updateEnabledState, whose setValue calls fire the change listeners that
     * call it again.
     */
    boolean isUpdating = false;
    private Option<String, ? extends JComponent> advancedNoteLabel;
    private BooleanOption filterRepeats;
    private IntegerOption filterRepeatsSize;
    private BooleanOption usePairedReads;
    private BooleanOption onlyUsePairedHitsDeNovo;
    private BooleanOption onlyMapPairedHitsReference;
    /**
     * Sequence count, refreshed by the properties listener; it drives the default fine tuning, the
     * warning thresholds and the memory estimate.
     */
    private long numberOfSequences;
    private BooleanOption randomlyChooseBestMatches;
    private BooleanOption doMoreThoroughSearching;
    private ComboBoxOption<OptionValue> fineTuningOption;
    private Option memoryRequiredOption;
    /**
     * Preset chosen once in the constructor from the sequence count; it seeds every default and is
     * the baseline for the sensitivity warning.
     */
    private OptionValue defaultSensitivity;
    /**
     * Memory estimates in bytes, written only by estimateMemoryRequirement and read by the label
     * and the dialog code.
     */
    private long minMemoryRequired;
    private long maxMemoryRequired;
    private BooleanOption applyMinOverlap;
    private IntegerOption minOverlap;
    private BooleanOption applyMinOverlapPercentageIdentical;
    private IntegerOption minOverlapPercentageIdentical;

    private boolean deNovo;
    private AssemblerInput.Properties assemblerProperties;
    /**
     * May be null; a null value or no selected location means the run is taken to be local, so
     * memory is checked.
     */
    private final OperationLocationOptions locationOptions;

    /**
     * Treats any positive flag as de novo and builds its own properties object, with no location
     * options, so memory checks always apply.
     */
    public FastAssemblyOptions(int useDeNovo) {
        this(useDeNovo > 0, new AssemblerInput.Properties(100), null);
    }

    /**
     * Sets the mode limits and cached input sizes, builds the controls, then wires the listeners;
     * addOptions must run before updateEnabledState and scheduleMemoryUpdate because both read the
     * options it creates.
     */
    public FastAssemblyOptions(boolean deNovo, AssemblerInput.Properties properties,
                               final OperationLocationOptions locationOptions) {
        // Gives the superclass a tag based on the input size: 10 or fewer sequences gives "few",
        // 1,000,000 or more gives "lotsAndLots", 1000 or more gives "lots", and anything else
        // gives "some". The very-many test comes first because it is a subset of many.
        super(FastAssemblyOptions.class, isFewSequences(properties.getNumberOfSequences()) ? "few" :
                isVeryManySequences(properties.getNumberOfSequences()) ? "lotsAndLots" :
                        isManySequences(properties.getNumberOfSequences()) ? "lots" : "some");
        this.locationOptions = locationOptions;
        // These fixed limits differ by mode and are only exposed through getLowerLimit,
        // getMiddleLimit and getUpperLimit.
        if(deNovo) {
            lowerLimit=5;
            middleLimit=6;
            upperLimit=4;
        }
        else {
            lowerLimit=2;
            middleLimit=26;
            upperLimit=Integer.MAX_VALUE;
        }
        this.deNovo = deNovo;
        this.assemblerProperties = properties;
        numberOfSequences = properties.getNumberOfSequences();
        referenceSequencesLength = properties.getReferenceSequencesLength();
        // For example, 5 sequences default to Highest, 2,000,000 to Medium-Low, and 5000 to
        // Medium.
        defaultSensitivity = isFewSequences(numberOfSequences) ? sensitivityHighest : (isVeryManySequences(numberOfSequences) ? sensitivityMediumLow : sensitivityMedium);

        // The same object is passed as both the main and the advanced container, so every control
        // lands in this Options instance.
        addOptions(this, this);

        final AssemblerInput.Properties finalProperties = properties;
        // When the input changes, sizes are recopied and memory re-estimated, and enabled states
        // are refreshed without resetting values (false), so custom values survive.
        properties.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                numberOfSequences = finalProperties.getNumberOfSequences();
                referenceSequencesLength = finalProperties.getReferenceSequencesLength();
                estimateMemoryRequirement();
                scheduleMemoryUpdate();
                updateEnabledState(false);

                // "None" fine tuning is unavailable for a single input contig, because
                // areValuesGoodEnoughToContinue rejects that combination anyway.
                fineTuningValues.get(0).setEnabled(!finalProperties.isSingleInputContig());

            }
        });

        scheduleMemoryUpdate();
        updateEnabledState(false);

        // A change of run location can change whether memory warnings apply, so it only triggers a
        // memory refresh.
        if(locationOptions!=null) {
            locationOptions.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    scheduleMemoryUpdate();
                }
            });
        }

    }

    /**
     * True when there are no location options or nothing is selected; only then does memory
     * colouring, the available-memory text or the memory dialog apply.
     */
    private boolean hasNoSelectedLocation() {
        return locationOptions == null || locationOptions.getSelectedLocation() == null;
    }

    /**
     * The three size bands overlap: for example, 5,000,000 sequences count as both many and very
     * many, so callers test very many first.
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
     * Creates every control in display order, then attaches the listeners that keep word lengths
     * consistent and re-apply presets. The Options passed in as options and advanced decide where
     * the fine tuning, memory and advanced controls go.
     */
    public void addOptions(Options options, final Options advanced) {

        String sensitivityDescription = "<html>" +
                "Specifies a trade off between the time it takes to assemble and the accuracy of the assembly." +
                "<br>\n" +
                "Higher sensitivity is likely to result in more reads being assembled.\n" +
                "";

        // Puts the sensitivity combo and its help button on one row.
        beginAlignHorizontally(null,false);
        sensitivityOption = addComboBoxOption("sensitivity", "Sensitivity:", sensitivityValues,defaultSensitivity);
        sensitivityOption.setDescription(sensitivityDescription);

        GButton help = new GButton(IconUtilities.getIcons("help16.png").getIcon16());
        help.setPreferredSize(new Dimension(20,20));
        help.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Opens a static help text; it does not change any option.
                Dialogs.showMessageDialog(getSensitivityHelp(),"Choosing Sensitivity");
            }
        });
        addCustomComponent(help);

        endAlignHorizontally();

        beginAlignHorizontally(null,false);

        // Defaults to no fine tuning for 1000 or more sequences and to maximum otherwise; for
        // example, 999 reads get "Maximum (slowest)".
        fineTuningOption = options.addComboBoxOption("fineTuning", "Fine Tuning:", fineTuningValues, isManySequences(numberOfSequences) ? fineTuningNone : fineTuningMaximum);
        // hide if not running an de novo assembler
        fineTuningOption.setVisible(deNovo);
        fineTuningOption.setDescription("After reads are aligned to the reference sequence, gap positions are optionally tweaked so reads better align to each other.");

        endAlignHorizontally();

        // Doesn't take things like current load into account
        // Instead just provides optimistic and pessimistic maximums
        JLabel memoryRequiredLabel = new JLabel("Memory Required");
        // The label text is filled in later by updateMemoryLabel; only the tooltip is set here.
        memoryRequiredLabel.setToolTipText(getMemoryTip());
        options.beginAlignHorizontally(null, false);
        memoryRequiredOption = options.addCustomComponent(memoryRequiredLabel);
        options.endAlignHorizontally();

        // Created hidden with the mild text; updateEnabledState decides visibility and strength
        // once a preset is known.
        sensitivityWarningLabel = addLabelWithIcon(getSensitivityWarning(false), StandardIcons.warning.getIcons());
        sensitivityWarningLabel.setVisible(false);

        // Hint shown only while the advanced controls are locked, meaning a preset rather than
        // Custom is active.
        advancedNoteLabel = advanced.addLabel("<html>To specify any of the following settings, choose the <b>Custom Sensitivity</b> method</html>", true, true);
        JLabel advancedNoteLabel = (JLabel)this.advancedNoteLabel.getComponent();
        // Italic and one point smaller than the label's current font.
        advancedNoteLabel.setFont(advancedNoteLabel.getFont().deriveFont(Font.ITALIC, advancedNoteLabel.getFont().getSize() -1));
        this.advancedNoteLabel.setAdvanced(true);

        int advancedLabelWidth = 65;

        // Allowed range 4 to 99; the default comes from the preset table, for example 14 for
        // Medium.
        wordLength = advanced.addIntegerOption("expansionWordLength", "Word Length:", getDefaultWordLength(defaultSensitivity), 4, 99);
        wordLength.setDescription("<html>Specifies the minimum number of consecutive bases that must match perfectly in order to find a match between 2 sequences." +
                "<br>A higher word length is faster but is less likely to find dissimilar matches.</html>");

        wordLength.setPreferredWidth(advancedLabelWidth);
        wordLength.setAdvanced(true);


        // Range 4 to 15, narrower than the word length range; for example, Medium gives 12 here
        // against a word length of 14.
        indexWordLength = advanced.addIntegerOption("indexWordLength", "Index Word Length:", getDefaultIndexWordLength(defaultSensitivity), 4, 15);
        indexWordLength.setDescription("<html>Specifies the size of words (number of consecutive bases) in each sequence to put into an index for quickly finding all other sequences containing the same word." +
                "<br>A higher index word length is faster but uses more memory. This setting cannot be bigger than the word length.</html>");
        indexWordLength.setAdvanced(true);
        indexWordLength.setPreferredWidth(advancedLabelWidth);

        // The repeat filter pair is built by a helper, and its size field gets the same preferred
        // width as the other advanced fields.
        addFilterRepeatsOptions(advanced, !deNovo, defaultSensitivity).setPreferredWidth(advancedLabelWidth);

        allowGaps = advanced.addBooleanOption("allowGaps", "Allow Gaps", true);
        allowGaps.setAdvanced(true);

        // No bounds are given here, unlike the other integer options; the value is a percentage of
        // read or overlap length.
        maxGapsPerRead = advanced.addIntegerOption("maxGapsPerRead", "Maximum Per Read:", getDefaultMaxGapsPercent(defaultSensitivity));
        maxGapsPerRead.setUnits("%");
        maxGapsPerRead.setAdvanced(true);
        maxGapsPerRead.setPreferredWidth(advancedLabelWidth);

        maxGapSize = advanced.addIntegerOption("maxGapSize", "Maximum Gap Size:", getDefaultMaxGapSize(defaultSensitivity, isDeNovo()), 0, 99999);
        maxGapSize.setAdvanced(true);
        maxGapSize.setPreferredWidth(advancedLabelWidth);
        // Both gap limits are tied to allowGaps, and getMaxGapsPerRead reports 0 whenever gaps are
        // off.
        allowGaps.addDependent(maxGapsPerRead, true);
        allowGaps.addDependent(maxGapSize, true);

        maxMismatchesPerRead = advanced.addIntegerOption("maxMismatches", "Maximum Mismatches Per Read:", getDefaultMaxMismatchPercent(defaultSensitivity), 0, 100);
        maxMismatchesPerRead.setUnits("%");
        maxMismatchesPerRead.setAdvanced(true);
        maxMismatchesPerRead.setPreferredWidth(advancedLabelWidth);

        // Range 1 to 64; the default is 16 for Highest and High and 4 otherwise.
        maxAmbiguity = advanced.addIntegerOption("maxAmbiguity", "Maximum Ambiguity:", getDefaultMaxAmbiguity(defaultSensitivity), 1, 64);
        maxAmbiguity.setDescription("<html>The maximum ambiguity allowed in word matches.<br>For example to allow to 2 N's to match," +
                "the maximum ambiguity would need to be 16 (4 * 4 because N resolves to 4 different states)</html>");
        maxAmbiguity.setAdvanced(true);
        maxAmbiguity.setPreferredWidth(advancedLabelWidth);

        applyMinOverlap = advanced.addBooleanOption("applyMinOverlap", "Minimum Overlap:", false);
        applyMinOverlap.setDescription("Overlap (in base-pairs) that is required for a sequence to be assembled in to a contig");
        applyMinOverlap.setAdvanced(true);

        // No label of its own, so createOptionLabel returns null and only its field is laid out,
        // beside the applyMinOverlap checkbox.
        minOverlap = advanced.addIntegerOption("minOverlap", "", 25, 1, 9999);
        minOverlap.setDescription(applyMinOverlap.getDescription());
        minOverlap.setAdvanced(true);
        minOverlap.setPreferredWidth(advancedLabelWidth);
        applyMinOverlap.addDependent(minOverlap, true, true);

        applyMinOverlapPercentageIdentical = advanced.addBooleanOption("applyMinOverlapPercentageIdentical", "Minimum Overlap Identity:", false);
        applyMinOverlapPercentageIdentical.setDescription("Minimum percentage of bases that must be identical in overlap region for a sequence to be assembled");
        applyMinOverlapPercentageIdentical.setAdvanced(true);
        minOverlapPercentageIdentical = advanced.addIntegerOption("minOverlapPercentageIdentical", "", 80, 0, 100);
        minOverlapPercentageIdentical.setDescription(applyMinOverlapPercentageIdentical.getDescription());
        minOverlapPercentageIdentical.setAdvanced(true);
        minOverlapPercentageIdentical.setUnits("%");
        applyMinOverlapPercentageIdentical.addDependent(minOverlapPercentageIdentical, true, true);
        minOverlapPercentageIdentical.setPreferredWidth(advancedLabelWidth);

        advanced.beginAlignHorizontally(null, true);
        // On by default only for Highest and High sensitivity.
        doMoreThoroughSearching = advanced.addBooleanOption("doMoreThoroughSearching", "Search more thoroughly for poor matching reads", isHighSensitivity(defaultSensitivity));
        doMoreThoroughSearching.setDescription("<html>If the first attempt at mapping a read to the reference sequence produces no reasonably good results,<br>" +
                "then perform a more thorough search (which takes about 20 times longer) for that read by searching for all words in the index that differ from the read by a single nucleotide.</html>");
        doMoreThoroughSearching.setAdvanced(true);
        advanced.endAlignHorizontally();

        advanced.beginAlignHorizontally(null, true);
        randomlyChooseBestMatches = advanced.addBooleanOption("randomlyChooseBetweeenBestMatches", "Randomly choose between multiple best matches", true);
        randomlyChooseBestMatches.setDescription("<html>If a read has more than one best scoring match to the reference sequence, then randomly choose one of the best positions rather than choosing the first one found." +
                "<br>Note that a fixed random seed is used so that repeated assemblies on the same data using identical settings will produce consistent results.</html>");
        randomlyChooseBestMatches.setAdvanced(true);
        advanced.endAlignHorizontally();

        // Range 0 to Integer.MAX_VALUE; the default is 0 for Highest, 4 for High, 8 for Medium and
        // 16 otherwise.
        reanalyzeThreshold = advanced.addIntegerOption("reanalyzeSequencesThreshold", "Reanalyze threshold:", getDefaultReanalyzeThreshold(defaultSensitivity), 0, Integer.MAX_VALUE);
        reanalyzeThreshold.setDescription("<html>Sequences are reanalyzed for new hits when the score of the best hit drops this much below the previous best hit." +
                "<br>This setting is used to improve performance with a very small chance the quality of the assembly will be reduced.<br>" +
                "A value of 0 gives the best results, but is slowest. Higher values both reduce the work needed and increase the<br>amount of remaining work that can be " +
                "spread over multiple CPUs. Setting this to 5 times the maximum read length<br>effectively disables reanalysis.</html>");
        reanalyzeThreshold.setAdvanced(true);
        reanalyzeThreshold.setPreferredWidth(advancedLabelWidth);
        // Placeholder that createAdvancedPanel puts in the reanalyze threshold cell in de novo
        // mode to keep the grid shape.
        emptyLabel = advanced.addLabel("");

        advanced.beginAlignHorizontally(null,true);
        usePairedReads = advanced.addBooleanOption("usePairedReads", "Use paired read distances to improve assembly", true);
        usePairedReads.setDescription("<html>To set up paired reads, use 'Set Paired Reads' from the Sequence menu before assembly.<br><br>" +
                "<b>Reference Assembly</b>: Using paired reads during reference assembly favours mapping reads to positions such that they are approximately separated by their expected mate distance. " +
                "<br><br>" +
                "<b>De Novo Assembly</b>: Using paired read distances during de novo assembly requires high coverage of paired reads for them to be useful " +
                "and makes the assembly a few times slower.</html>");
        usePairedReads.setAdvanced(true);
        advanced.endAlignHorizontally();

        advanced.beginAlignHorizontally(null,true);
        onlyUsePairedHitsDeNovo = advanced.addBooleanOption("onlyUsePairedHitsDeNovo", "Only use paired hits during assembly", false);
        onlyUsePairedHitsDeNovo.setDescription("<html>When this setting is on, then once no more paired hits are found, the assembly finishes.<br>" +
                "This is useful to stop the assembly before it potentially starts incorrectly joining contigs based on unpaired overlaps.<br>" +
                "This setting should probably only be used if you have very high (50 fold or more) coverage using paired reads</html>");
        onlyUsePairedHitsDeNovo.setAdvanced(true);
        // Both paired-hit options are tied to usePairedReads, though updateEnabledState shows only
        // one of them for a given mode.
        usePairedReads.addDependent(onlyUsePairedHitsDeNovo, true);

        advanced.endAlignHorizontally();

        advanced.beginAlignHorizontally(null,true);
        onlyMapPairedHitsReference = advanced.addBooleanOption("onlyMapPairedHitsReference", "Only map paired reads which match nearby", false);
        onlyMapPairedHitsReference.setDescription("<html>When this setting is on, paired reads are only mapped to the reference sequence if they map at approximately their expected distance.<br>" +
                "If only one sequence from a pair maps anywhere, it will be treated as unmapped.</html>");
        onlyMapPairedHitsReference.setAdvanced(true);
        usePairedReads.addDependent(onlyMapPairedHitsReference, true);
        advanced.endAlignHorizontally();


        // Any option change re-applies preset defaults (true) and refreshes the memory estimate;
        // in Custom mode no values are reset.
        SimpleListener updateListener = new SimpleListener() {
            public void objectChanged() {
                updateEnabledState(true);
                scheduleMemoryUpdate();
            }
        };
        // Runs before the listeners are attached, so the initial lock state is applied without
        // firing the re-apply path.
        updateEnabledState(false);
        // Raising the index word length above the word length drags the word length up with it;
        // for example, index 13 with word 12 sets word to 13.
        indexWordLength.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int newWordLength = (Integer)indexWordLength.getValue();
                if(newWordLength > getWordLength()) {
                    wordLength.setValue(newWordLength);
                }
            }
        });
        // Lowering the word length below the index word length drags the index down; for example,
        // word 9 with index 12 sets index to 9. Together these keep index <= word.
        wordLength.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                int newWordLength = (Integer)wordLength.getValue();
                if(newWordLength < getIndexWordLength()) {
                    indexWordLength.setValue(newWordLength);
                }
            }
        });
        // The repeat filter checkbox only needs filterRepeatsSize re-enabled or disabled, so
        // values are not reset.
        filterRepeats.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateEnabledState(false);
            }
        });
        addChangeListener(updateListener);
        advanced.addChangeListener(updateListener);
        options.addChangeListener(updateListener);
        scheduleMemoryUpdate();
    }

    /**
     * The strong variant is used when the chosen preset is at least two steps more sensitive than
     * the warning threshold.
     */
    private String getSensitivityWarning(boolean strongWarning) {
        if(strongWarning) {
            return "<html><b>We strongly recommend using a lower sensitivity on your data</b></html>";
        }
        return "<html>We recommend using a lower sensitivity on your data</html>";
    }

    private String getSensitivityHelp() {
        return "<b>For most situations, using the default sensitivity is recommended.</b><br><br>" +
                "<b>Sanger Sequencing</b><br>" +
                "Highest sensitivity is intended for use with smaller numbers of Sanger reads (1,000 or less). <br><br>" +
                "<b>Next-Generation Sequencing</b><br>" +
                "Medium or medium-low sensitivity is usually the best option for large numbers (e.g. 100,000 or more) of nextgen sequencing reads - using higher sensitivities is unlikely to improve results and " +
                "will probably take too long and is usually unnecessary if you have sufficient coverage. When de novo assembling only Illumina sequencing data, " +
                "turning off 'Allow gaps' (in the advanced options) can sometimes improve performance and results.<br><br>" +
                "<b>RNA Sequencing</b><br>" +
                "When assembling RNA sequencing data to a reference sequence, increasing the maximum gap size to a value such as 5,000 is recommended (in the advanced options).<br><br>" +
                "<b>Advanced Options</b><br>" +
                "Select 'Custom' sensitivity to allow editing of the advanced options, but before doing this it is a good idea to select a standard sensitivity option which fills in appropriate default values for advanced options.<br><br>" +
                "For more detailed help on any settings, hover the mouse over them for an explanation.";
    }

    /**
     * Lays the advanced controls out in a GridBagLayout row by row, with a trailing gridwidth of 0
     * closing each row. The paired-read and search options placed differ by mode.
     */
    protected JPanel createAdvancedPanel() {
        JPanel advancedPanel = new JPanel(new GridBagLayout());

        int colourToCell = 0;

        addPanelComponent(advancedPanel, allowGaps, 0, 1, GridBagConstraints.EAST);
        addPanelComponent(advancedPanel, maxGapsPerRead, 1, 1, GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, maxGapSize, 1, 0, GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, applyMinOverlap,0,2,GridBagConstraints.EAST);
        addPanelComponent(advancedPanel, minOverlap,0,1,GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, applyMinOverlapPercentageIdentical,0,1,GridBagConstraints.EAST);
        addPanelComponent(advancedPanel, minOverlapPercentageIdentical,0,0,GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, wordLength, 2, 1, GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, indexWordLength, 1, 0, GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, filterRepeats, 0, 2, GridBagConstraints.EAST);
        addPanelComponent(advancedPanel, filterRepeatsSize, 0, isDeNovo() ? 1 : 1, GridBagConstraints.WEST);
        // The reanalyze threshold only appears in the grid when deNovo is false; otherwise the
        // empty label takes its cell.
        if(!deNovo) {
            addPanelComponent(advancedPanel, reanalyzeThreshold, 1, 0, GridBagConstraints.WEST);
        }
        else {
            addPanelComponent(advancedPanel, emptyLabel, 1, 0, GridBagConstraints.WEST);
        }

        addPanelComponent(advancedPanel, maxMismatchesPerRead, 2, 1, GridBagConstraints.WEST);
        addPanelComponent(advancedPanel, maxAmbiguity, 1, 0, GridBagConstraints.WEST);

        // When deNovo is true the panel carries onlyMapPairedHitsReference and the two search
        // options; otherwise it carries onlyUsePairedHitsDeNovo. This matches the visibility set
        // in updateEnabledState.
        if (isDeNovo()) {
            addPanelComponent(advancedPanel, usePairedReads, 0, 3, GridBagConstraints.WEST);
            addPanelComponent(advancedPanel, onlyMapPairedHitsReference, 0, 0, GridBagConstraints.WEST);
            addPanelComponent(advancedPanel, randomlyChooseBestMatches, 0, 3, GridBagConstraints.WEST);
            addPanelComponent(advancedPanel, doMoreThoroughSearching, 0, 0, GridBagConstraints.WEST);
        }
        else{
            addPanelComponent(advancedPanel, usePairedReads, 0, 3, GridBagConstraints.WEST);
            addPanelComponent(advancedPanel, onlyUsePairedHitsDeNovo, 0, 0, GridBagConstraints.WEST);
        }

        return advancedPanel;
    }

    /**
     * Adds a component to a panel in the advanced options so we can control the alignment
     *
     * @param panel The panel to add the component to
     * @param option The option to add
     * @param width The grid width of the label cell
     * @param height The grid width of the component cell
     * @param alignment The alignment of the cell
     */
    private void addPanelComponent(JPanel panel, Option option, int width, int height, int alignment) {
        // The width argument sets gridwidth for the label cell and height sets it for the
        // component cell. A value of 0 is GridBagConstraints.REMAINDER, which makes that cell end
        // the row.
        GridBagConstraints panelConstraint = new GridBagConstraints();
        panelConstraint.insets = new Insets(2,2,2,2);
        panelConstraint.gridwidth = width;
        panelConstraint.anchor = GridBagConstraints.EAST;
        JLabel optionLabel = createOptionLabel(option);
        // Options whose displayed label is null or empty add only their component, so a label-less
        // field sits next to the checkbox before it.
        if(optionLabel != null) {
            panel.add(optionLabel, panelConstraint);
        }
        panelConstraint.anchor = alignment;
        panelConstraint.gridwidth = height;
        JComponent component = option.getComponent();
        // Integer options are added through their unit component, so units such as "%" or "times"
        // appear beside the field.
        if(option instanceof com.nordedex.geneious.publicapi.plugin.Options.IntegerOption) {
            component = ((IntegerOption)option).getUnitComponent();
        }
        panel.add(component, panelConstraint);
    }

    /**
     * Detrmines if the option we are adding is PROOnly if so we need to add in the Pro only warning
     *
     * @param option - the option currently being added
     *
     * @return - a label to use to display the option.
     */
    private static JLabel createOptionLabel(Option option) {
        // Returns null for a null or empty label, which addPanelComponent treats as "no label
        // cell".
        String label = option.getDisplayedLabel();
        if(label == null || label.length() == 0) {
            return null;
        }

        // Pro-only options get the special pro label class; all labels are right-aligned to sit
        // against their field.
        JLabel optionLabel = option.isProOnly() ? new ProOnlyComponents.Label(label) : new JLabel(label);
        optionLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        if(option.getDescription() != null) {
            optionLabel.setToolTipText(option.getDescription());
        }

        // Registers the label with the option so that option can refer to this label component.
        option.setLabelComponent(optionLabel);

        return optionLabel;
    }

    /**
     * Creates the repeat filter checkbox and its size field, ties the size to the checkbox, and
     * returns the size field so the caller can set its width.
     */
    private Option addFilterRepeatsOptions(Options options, boolean isReference, OptionValue sensitivity) {
        // The key suffix depends on isReference, so the two modes use different option names.
        String optionSuffix = isReference ? "deNovo" : "Reference";
        filterRepeats = options.addBooleanOption("filterRepeats" + optionSuffix, "Ignore words repeated more than", isNotHighest(sensitivity));
        // The size default uses the inverse of isReference; addOptions passes !deNovo, so this is
        // deNovo, the same flag updateEnabledState passes when it resets the size.
        filterRepeatsSize = options.addIntegerOption("filterRepeatsSize" + optionSuffix, "", getDefaultFilterRepeatsSize(sensitivity, !isReference), 1, Integer.MAX_VALUE);
        filterRepeats.setAdvanced(true);
        filterRepeats.addDependent(filterRepeatsSize, true, true);
        filterRepeatsSize.setAdvanced(true);
        filterRepeatsSize.setUnits("times");
        String description = isReference ?
                "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times in the reference sequence then it is not indexed." +
                        "<br>This improves assembly performance at the cost of possibly failing to assemble reads in repetitive regions.</html>"
                :
                "<html>If a word (a sub-sequence equal in length to the index word length) occurs more than this many times then is is not indexed." +
                        "<br>This improves assembly performance at the cost of possibly failing to assemble reads in repetitive regions. " +
                        "For de novo assemblyyou should set this to at least the maximum coverage at any point multiplied by the maximum number of times a long perfect repeat may occur" +
                        "<html>";
        filterRepeats.setDescription(description);
        filterRepeatsSize.setDescription(description);
        return filterRepeatsSize;
    }

    /**
     * With the flag true the defaults run Highest 500, High 100, Medium 50, anything else 3; with
     * it false they run 5, 5, 2, 2 and then 1 for Low or any other value.
     */
    private static int getDefaultMaxGapSize(OptionValue sensitivity, boolean isDeNovo) {
        if(isDeNovo) {
            return isHighest(sensitivity) ? 500 : (isHigh(sensitivity) ? 100 : (isMedium(sensitivity) ? 50 : 3));
        }
        return isHighest(sensitivity) ? 5 : (isHigh(sensitivity) ? 5 : (isMedium(sensitivity) ? 2 : (isMediumLow(sensitivity) ? 2 : 1)));
    }


    /**
     * 20 percent for Highest and High, 15 for Medium, 10 for everything else, including Custom.
     */
    private static int getDefaultMaxGapsPercent(OptionValue sensitivity) {
        return isHighest(sensitivity) ? 20 : (isHigh(sensitivity) ? 20 : (isMedium(sensitivity) ? 15 : 10));
    }

    /**
     * 40, 20 and 15 percent for Highest, High and Medium; 10 for any other value.
     */
    private static int getDefaultMaxMismatchPercent(OptionValue sensitivity) {
        return isHighest(sensitivity) ? 40 : (isHigh(sensitivity) ? 20 : (isMedium(sensitivity) ? 15 : 10));
    }

    private static int getDefaultReanalyzeThreshold(OptionValue sensitivity) {
        return isHighest(sensitivity) ? 0 : (isHigh(sensitivity) ? 4 : (isMedium(sensitivity) ? 8 : 16));
    }

    private static int getDefaultMaxAmbiguity(OptionValue sensitivity) {
        return isHighest(sensitivity) ? 16 : (isHigh(sensitivity) ? 16 : (isMedium(sensitivity) ? 4 : 4));
    }

    private static boolean isNotHighest(OptionValue sensitivity) {
        return !isHighest(sensitivity);
    }

    private static boolean isHighSensitivity(OptionValue sensitivity) {
        return isHighest(sensitivity) || isHigh(sensitivity);
    }

    /**
     * With the flag true: Low 1, Medium-Low 5, Medium 10, anything else 100; with it false:
     * Medium-Low or Low 100, Medium 200, anything else 1000.
     */
    private static int getDefaultFilterRepeatsSize(OptionValue sensitivity, boolean isReference) {
        if(isReference) {
            return isLow(sensitivity) ? 1 : (isMediumLow(sensitivity) ? 5 : (isMedium(sensitivity) ? 10 : 100));
        }
        return (isMediumLow(sensitivity) || isLow(sensitivity)) ? 100 : (isMedium(sensitivity) ? 200 : 1000);
    }

    /**
     * Runs 10, 11, 12, 13, 14 from Highest down; any other value, such as Custom, falls through to
     * 14.
     */
    static int getDefaultIndexWordLength(OptionValue sensitivity) {
        return isHighest(sensitivity) ? 10 : (isHigh(sensitivity) ? 11 : (isMedium(sensitivity) ? 12 : (isMediumLow(sensitivity) ? 13 : 14)));
    }

    /**
     * Runs 10, 12, 14, 18, 24 from Highest down; each value is at least the matching index word
     * length, so the presets never break index <= word.
     */
    static int getDefaultWordLength(OptionValue sensitivity) {
        return isHighest(sensitivity) ? 10 : (isHigh(sensitivity) ? 12 : (isMedium(sensitivity) ? 14 : (isMediumLow(sensitivity) ? 18 : 24)));
    }

    /**
     * Compares by equals against the shared constants, so a null argument is simply not a match.
     */
    private static boolean isHighest(OptionValue sensitivity) {
        return sensitivityHighest.equals(sensitivity);
    }

    private static boolean isHigh(OptionValue sensitivity) {
        return sensitivityHigh.equals(sensitivity);
    }

    private static boolean isMedium(OptionValue sensitivity) {
        return sensitivityMedium.equals(sensitivity);
    }

    private static boolean isMediumLow(OptionValue sensitivity) {
        return sensitivityMediumLow.equals(sensitivity);
    }

    private static boolean isLow(OptionValue sensitivity) {
        return sensitivityLow.equals(sensitivity);
    }

    private static boolean isCustom(OptionValue sensitivity) {
        return sensitivityCustom.equals(sensitivity);
    }

    /**
     * Rewrites the gap, gap-per-read and mismatch descriptions for the current mode; called on
     * every updateEnabledState pass.
     */
    private void updateDescriptions() {
        if(isDeNovo()) {
            maxGapSize.setDescription("The maximum size of each gap that may be inserted into either the read or reference sequence. High values of this will significantly affect performance.");
        }
        else {
            maxGapSize.setDescription("The maximum size of each gap that may be inserted into reads. High values of this will significantly affect performance.");
        }

        allowGaps.setDescription(isDeNovo() ? "Whether or not gaps may be inserted into reads or the reference sequence when aligning them" : "Whether or not gaps may be inserted into reads when aligning them");
        maxGapsPerRead.setDescription("The maximum number of gaps that may be inserted into " +
                        (isDeNovo() ? "either the read or the reference sequence for each read as a percentage of the read length" :
                                "each read as a percentage of the size of the overlap between 2 reads")
        );

        maxMismatchesPerRead.setDescription("The maximum number of single base mismatches allowed per read " +
                        (isDeNovo() ? "as a percentage of the read length" : "as a percentage of the size of the overlap between 2 reads")
        );
    }

    /**
     * True only when Custom is selected, whatever the input; updateEnabledState adds the
     * single-contig check on top.
     */
    public boolean isCustomSensitivity() {
        return sensitivityCustom.equals(sensitivityOption.getValue());
    }

    /**
     * Enables and shows the options that apply to the selected sensitivity, optionally resetting them to its defaults,
     * and updates the sensitivity warning.
     */
    public void updateEnabledState(boolean updateValues) {
        // Stops the nested calls triggered by the setValue calls below from running the whole
        // update again.
        if(isUpdating) {
            return;
        }

        isUpdating = true;

        final boolean alreadyContig = assemblerProperties.isSingleInputContig();
        // With a single input contig, sensitivity is locked, and Custom is treated as not selected
        // so every advanced control stays disabled.
        sensitivityOption.setEnabled(!alreadyContig);

        OptionValue sensitivity = (OptionValue)sensitivityOption.getValue();
        boolean isCustom = isCustomSensitivity() && !alreadyContig;
        indexWordLength.setEnabled(isCustom);
        wordLength.setEnabled(isCustom);
        maxGapSize.setEnabled(isCustom);
        // Each of the two paired-hit options is visible in one mode only: onlyUsePairedHitsDeNovo
        // when deNovo is false, onlyMapPairedHitsReference when it is true.
        onlyUsePairedHitsDeNovo.setVisible(!isDeNovo());
        onlyMapPairedHitsReference.setVisible(isDeNovo());
        onlyUsePairedHitsDeNovo.setEnabled(isCustom);
        onlyMapPairedHitsReference.setEnabled(isCustom);
        allowGaps.setEnabled(isCustom);
        maxGapsPerRead.setEnabled(isCustom);
        maxMismatchesPerRead.setEnabled(isCustom);
        randomlyChooseBestMatches.setEnabled(isCustom);
        usePairedReads.setEnabled(isCustom);
        applyMinOverlap.setEnabled(isCustom);
        applyMinOverlapPercentageIdentical.setEnabled(isCustom);
        reanalyzeThreshold.setEnabled(isCustom);
        doMoreThoroughSearching.setEnabled(isCustom);
        filterRepeats.setEnabled(isCustom);
        maxAmbiguity.setEnabled(isCustom);
        advancedNoteLabel.setVisible(!isCustom);

        // Preset values are only written when the caller asks (true) and the advanced controls are
        // locked, so Custom edits are never overwritten.
        if(updateValues && !isCustom) {
            wordLength.setValue(getDefaultWordLength(sensitivity));
            indexWordLength.setValue(getDefaultIndexWordLength(sensitivity));
            filterRepeats.setValue(isNotHighest(sensitivity));
            filterRepeatsSize.setValue(getDefaultFilterRepeatsSize(sensitivity, isDeNovo()));
            maxGapSize.setValue(getDefaultMaxGapSize(sensitivity, isDeNovo()));
            maxGapsPerRead.setValue(getDefaultMaxGapsPercent(sensitivity));
            maxMismatchesPerRead.setValue(getDefaultMaxMismatchPercent(sensitivity));
            maxAmbiguity.setValue(getDefaultMaxAmbiguity(sensitivity));
            doMoreThoroughSearching.setValue(isHighSensitivity(sensitivity));
            reanalyzeThreshold.setValue(getDefaultReanalyzeThreshold(sensitivity));
            randomlyChooseBestMatches.setValue(true);
            usePairedReads.setValue(true);
            onlyUsePairedHitsDeNovo.setValue(false);
            onlyMapPairedHitsReference.setValue(false);
            applyMinOverlap.setValue(false);
            applyMinOverlapPercentageIdentical.setValue(false);
            allowGaps.setValue(true);
        }
        if(isCustom) {
            // In Custom mode the gap size limit is only editable when gaps are allowed and the
            // per-read gap percentage is at least 1.
            maxGapSize.setEnabled(getMaxGapsPerRead() >= 1);
        }

        // The repeat count is only editable in Custom mode with the repeat filter ticked.
        filterRepeatsSize.setEnabled(isCustom && filterRepeats.getValue());

        fineTuningOption.setVisible(isDeNovo());
        memoryRequiredOption.setVisible(true);
        reanalyzeThreshold.setVisible(!isDeNovo());
        emptyLabel.setVisible(isDeNovo());
        randomlyChooseBestMatches.setVisible(isDeNovo());
        doMoreThoroughSearching.setVisible(isDeNovo());

        updateDescriptions();

        // The warning is only recomputed for presets; under an unlocked Custom setting it keeps
        // whatever state it last had.
        if(!isCustom) {
            int sizeAdjust;
            // Smaller inputs tolerate more extra sensitivity: up to 1000 sequences allow 2 steps,
            // under 10000 allow 1 step, and larger inputs allow none.
            if(numberOfSequences <= 1000) {
                sizeAdjust = 2;
            } else if(numberOfSequences < 10000) {
                sizeAdjust = 1;
            }
            else {
                sizeAdjust = 0;
            }
            // For example, 5000 sequences give a Medium default (rank 2) and sizeAdjust 1; picking
            // Highest (rank 0) shows the warning, since 0 < 1, but not the strong one, since 0 < 0
            // is false.
            final boolean showWarning = getSensitivityRank(sensitivity) < getSensitivityRank(defaultSensitivity) - sizeAdjust;
            final boolean strongWarning = getSensitivityRank(sensitivity) < getSensitivityRank(defaultSensitivity) - 1 - sizeAdjust;
            sensitivityWarningLabel.setVisible(showWarning);
            sensitivityWarningLabel.setValue(getSensitivityWarning(strongWarning));
        }

        isUpdating = false;
    }

    /**
     * Ranks run 0 for Highest through 4 for Low and 5 for Custom; any other value, such as the
     * divider, throws IllegalArgumentException.
     */
    private static int getSensitivityRank(OptionValue sensitivity) {
        if(isHighest(sensitivity)) {
            return 0;
        }
        if(isHigh(sensitivity)) {
            return 1;
        }
        if(isMedium(sensitivity)) {
            return 2;
        }
        if(isMediumLow(sensitivity)) {
            return 3;
        }
        if(isLow(sensitivity)) {
            return 4;
        }
        if(isCustom(sensitivity)) {
            return 5;
        }
        throw new IllegalArgumentException("Invalid sensitivity value " + sensitivity);
    }

    private LabelOption sensitivityWarningLabel;


    /**
     * Reports the checkbox only when deNovo is true; in the other mode it is always false.
     */
    public boolean isRandomBestMatchesEnabled() {
        return isDeNovo() && randomlyChooseBestMatches.getValue();
    }


    /**
     * Time of the last background refresh in milliseconds; 0 lets the first call start a thread.
     */
    private long lastMemoryUpdateTime = 0;

    /**
     * Updates the memory label, and again on a background thread if the last background update was at least
     * 10 seconds ago.
     */
    final void scheduleMemoryUpdate() {

        // No memory label work is done while tests are running.
        if (TestGeneious.isRunningTest()) {
            return;
        }

        // Returns early until addOptions has created the memory label.
        if(memoryRequiredOption == null) {
            return;
        }

        // The label is refreshed right away on every call; only the extra background refresh is
        // rate-limited.
        updateMemoryLabel();

        // At most one background refresh per 10 seconds: a call 4 s after the last one only does
        // the direct update, while a call 11 s after also starts a thread.
        if (lastMemoryUpdateTime > System.currentTimeMillis() - 10000) return;

        lastMemoryUpdateTime = System.currentTimeMillis();

        Thread t = new Thread("updateMemoryPanel") {
            public void run(){
                final FastAssemblyOptions opts = FastAssemblyOptions.this;

                opts.updateMemoryLabel();
            }
        };

        t.setPriority(Thread.NORM_PRIORITY);
        t.start();
    }

    /**
     * Updates the Memory required depending on the input into the wizard
     *
     */
    final void updateMemoryLabel() {

        if(memoryRequiredOption == null) {
            return;
        }

        long availableMemory = SystemUtilities.getAvailableMemory();
        estimateMemoryRequirement();

        // minColor 0 means the available memory is below the upper estimate, and maxColor 0 means
        // it is below the lower one; both need local execution, so a selected location always
        // gives 1.
        int minColor = hasNoSelectedLocation() && availableMemory < maxMemoryRequired ? 0 : 1;
        int maxColor = hasNoSelectedLocation() && availableMemory < minMemoryRequired ? 0 : 1;

        String min = StringUtilities.bytesToString(minMemoryRequired);
        String max = StringUtilities.bytesToString(maxMemoryRequired);
        // A single figure is shown when both estimates format to the same text.
        String memoryString = min.equals(max) ? min : "Between " + min + " and " + max;
        String end = minColor == 0 ? "</b>" : "";
        String tipLabel = "<html><center>Memory Required: " + "" + (minColor == 0 ? "<b>" : "") + memoryString;
        if(hasNoSelectedLocation()) {
            tipLabel += " of " + StringUtilities.bytesToString(availableMemory);
        }
        tipLabel += end + "</center></html>";

        ((JLabel)memoryRequiredOption.getComponent()).setText(tipLabel);

        // Gray when the upper estimate fits or a location is selected, black when only the lower
        // estimate fits, and red when even the lower one does not fit; the text is bold whenever
        // it is not gray.
        memoryRequiredOption.getComponent().setForeground(minColor != 0 ? Color.GRAY : (maxColor != 0 ? Color.BLACK : Color.RED));
    }


    /**
     * Preference node under the Dialogs class's package, named "Dialogs"; it is read for the
     * don't-show-again key used by showMemoryDialog.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");


    /**
     * Checks if there is a good chance the memory is enough to continue using. Shows a dialog to allow the user to change
     * things if not
     * @return true if there is enough memory of there is a good chance of enough memory.
     */
    public boolean areValuesGoodEnoughToContinue() {
        // Keeping a single input contig with no fine tuning leaves nothing to run, so the user is
        // told and the run is refused.
        if(assemblerProperties.isSingleInputContig() && !isFineTuningEnabled()) {
            Dialogs.showMessageDialog("If you don't dissolve the contig then there is nothing to do unless you enable fine tuning.");
            return false;
        }
        // With a run location selected, memory is not checked here.
        if (!hasNoSelectedLocation()) {
            return true;
        }

        estimateMemoryRequirement();
        // The byte estimates are divided by 1024 twice before being passed in; a shortfall below
        // the lower estimate always gets the blocking dialog.
        if (SystemUtilities.isAvailableMemoryLessThan(minMemoryRequired / 1024 / 1024)) {
            return showMemoryDialog(true);
        }

        else if (preferences.get("Assembly.showNotEnoughMemoryDialog", null) == null &&
                SystemUtilities.isAvailableMemoryLessThan(maxMemoryRequired / 1024/ 1024)) {
            // A possible shortfall, below the upper estimate only, is only raised while the
            // "Assembly.showNotEnoughMemoryDialog" key has no stored value; the same key is given
            // to the dialog's don't-show-again box.
            return showMemoryDialog(false);
        }
        return true;
    }

    /**
     * Shows a dialog warning that the available memory may be less than is estimated for this assembly
     * @param definitelyNotEnough Is there definitely not enough memory available
     * @return true if the assembly operation should continue.
     */
    private boolean showMemoryDialog(boolean definitelyNotEnough) {
        String min = StringUtilities.bytesToString(minMemoryRequired);
        String max = StringUtilities.bytesToString(maxMemoryRequired);

        String title = definitelyNotEnough ? "Insufficient Memory" : "Possibly Insufficient Memory";
        String start = definitelyNotEnough ? "There is not" : "There might not be";
        String memoryString = min.equals(max) ? min : "Between " + min + " and " + max;

        String message = "<html>" + start +  " enough memory available to perform this assembly.<br><br>" +
                "Estimated Memory Required: " + memoryString + "<br>" +
                "Available Memory: " + StringUtilities.bytesToString(SystemUtilities.getAvailableMemory()) + "<br><br>" +
                com.nordedex.geneious.common.r.a + "\n\n" +
                "If you choose to continue anyway, " + Geneious.getName() + " may become unresponsive and require forced exit.";


        String continueString = "Continue Anyway";
        String cancelString = "Cancel";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                new String[] {continueString, cancelString},
                title, null, Dialogs.DialogIcon.INFORMATION);
        // Cancel is both the default and the escape button, so the safe choice needs no deliberate
        // click.
        dialogOptions.setDefaultButton(cancelString);
        dialogOptions.setCancelButton(cancelString);
        dialogOptions.setMaxWidth(650);
        Object answer;
        // A definite shortfall always asks, while a possible one offers the don't-show-again
        // option under the shared preference key.
        if (definitelyNotEnough) {
            answer = Dialogs.showDialog(dialogOptions, message);
        } else {
            answer = Dialogs.showDialogWithDontShowAgain(dialogOptions, message,
                    "Assembly.showNotEnoughMemoryDialog", "Don't show again if possibly enough");
        }

        // Any answer other than the Cancel text, not only "Continue Anyway", lets the run proceed.
        if (cancelString.equals(answer)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Lowercases only the first character of the shared text so it reads as the second half of a
     * sentence after "To increase available memory, ".
     */
    private String getMemoryTip() {
        String toLower = com.nordedex.geneious.common.r.a;
        toLower = toLower.substring(0, 1).toLowerCase() + toLower.substring(1);
        return "To increase available memory, " + toLower;
    }

    /**
     * Estimates how much memory this assembly will require from what we know.
     */
    private void estimateMemoryRequirement() {
        // The index holds 4^(k+1) bytes for index word length k; for example, k = 12 gives 4^13 =
        // 67,108,864 bytes, so each extra base multiplies this by 4.
        long indexSize = (long)Math.pow(4, getIndexWordLength()+1);
        // Each word of length w holds w - k + 1 index words; for example, word 14 and index 12
        // give 3, and hit counts are divided by this number.
        int wordsPerSequence = 1 + getWordLengthDifference();
        // When deNovo is true the hit count comes from the reference length; otherwise it comes
        // from all nucleotides plus one per sequence. Both bounds use the same formula, so they
        // differ only through bytes per hit.
        final long minAverageHitsPerPosition = isDeNovo() ?  (referenceSequencesLength/wordsPerSequence) : (assemblerProperties.getNumberOfNucleotidesInAllSequences()/wordsPerSequence + numberOfSequences);
        final long maxAverageHitsPerPosition = isDeNovo() ?  (referenceSequencesLength/wordsPerSequence) : (assemblerProperties.getNumberOfNucleotidesInAllSequences()/wordsPerSequence + numberOfSequences);
        long minBytesPerHit;
        long maxBytesPerHit;
        // When deNovo is true each hit costs 4 bytes; otherwise it costs 5, rising to 8 as set
        // below.
        if(isDeNovo()) {
            minBytesPerHit = 4;
            maxBytesPerHit = 4;
        }
        else {
            minBytesPerHit = 5;

            // 8 bytes per hit when both the longest sequence and the number of sequences reach 256
            if(assemblerProperties.getMaximumSequenceLength() >= 256 && numberOfSequences >= 256) {
                minBytesPerHit = 8;
                maxBytesPerHit = 8;
            }
            else {
                // The lower bound stays at 5 unless both size tests pass, while the upper bound
                // goes to 8 once the longest sequence reaches 256.
                maxBytesPerHit = 5;
                if(assemblerProperties.getMaximumSequenceLength() >= 256) {
                    maxBytesPerHit = 8;
                }
            }
        }


        long indexMin = minAverageHitsPerPosition * minBytesPerHit;
        long indexMax = maxAverageHitsPerPosition * maxBytesPerHit;


        long indexRequiredMin = indexSize + indexMin;
        long indexRequiredMax = indexSize + indexMax;

        long extraMemForLabelListHashMinIgnoringIndex = 0;
        long extraMemForLabelListHashMaxIgnoringIndex = 0;
        if(!isDeNovo()) {
            extraMemForLabelListHashMinIgnoringIndex = 70 * numberOfSequences;
            extraMemForLabelListHashMaxIgnoringIndex = 200 * numberOfSequences;
        }

        long storedSequences;
        if(isDeNovo()) {
            // Stores bases at 2 bits each, that is 2/8 of a byte; for example, 1,000,000 bases
            // take 250,000 bytes.
            storedSequences = referenceSequencesLength * 2 / 8;
        }
        else {
            // Besides 2 bits per base, each input sequence adds 20 bytes.
            storedSequences = assemblerProperties.getNumberOfNucleotidesInAllSequences() * 2 / 8 + numberOfSequences*20;
        }

        // 100 bytes per sequence, counted for at most one batch as set by the plugin's batch size.
        long extraMemAssemblingSequences = Math.min(numberOfSequences, FastAssemblerPlugin.getSequenceBatchSize()) * 100; //per sequence

        long incompressibleMemoryCost = 1024 * 1024 * 20;
        // The lower bound is the larger of sequence storage and the index, plus a fixed 20 MiB
        // (20,971,520 bytes) and the per-sequence hash cost when deNovo is false.
        minMemoryRequired = Math.max(storedSequences, indexRequiredMin) + incompressibleMemoryCost + extraMemForLabelListHashMinIgnoringIndex;
        // The upper bound is the larger of the index and one batch in flight; the batch is the
        // per-sequence cost plus the smaller of all nucleotides and the longest length times the
        // batch count. The same fixed and hash costs are then added.
        maxMemoryRequired = Math.max(extraMemAssemblingSequences + Math.min(assemblerProperties.getNumberOfNucleotidesInAllSequences(), assemblerProperties.getMaximumSequenceLength() * Math.min(numberOfSequences, FastAssemblerPlugin.getSequenceBatchSize())), indexRequiredMax) + incompressibleMemoryCost + extraMemForLabelListHashMaxIgnoringIndex;
    }



    public int getMaxAmbiguity() {
        return (Integer)maxAmbiguity.getValue();
    }


    public int getIndexWordLength() {
        return (Integer)indexWordLength.getValue();
    }

    public int getMaxGapsPerRead() {
        // Returns 0 when gaps are switched off, whatever the percentage field holds;
        // updateEnabledState uses this to lock the gap size.
        return (Boolean)allowGaps.getValue() ?
                (Integer)maxGapsPerRead.getValue() : 0;
    }

    public int getMaxMismatchesPerRead()
    {
        return ((Integer)maxMismatchesPerRead.getValue());
    }

    public boolean isLegacyMode()
    {
        return false;
    }

    public int getMaxGapSize()
    {
        return (Integer)maxGapSize.getValue();
    }

    public int getDefaultPasses()
    {
        return defaultPasses;
    }


    public boolean isFineTuningEnabled()
    {
        // isFineTuningEnabled, isFineTuningSelected and isFineTuningActive all return true for any
        // fine tuning value other than "None".
        return !fineTuningOption.getValue().equals(fineTuningNone);
    }


    public boolean isFineTuningSelected() {
        return !fineTuningOption.getValue().equals(fineTuningNone);
    }

    public boolean isFineTuningActive() {
        return !fineTuningOption.getValue().equals(fineTuningNone);
    }

    /**
     * True for "Lots" and "Maximum" only; "Some" and "None" give false.
     */
    public boolean isFineTuningLotsOrMore()
    {
        return fineTuningOption.getValue().equals(fineTuningLots) || fineTuningOption.getValue().equals(fineTuningMaximum);
    }

    public boolean isFineTuningMaximum()
    {
        return fineTuningOption.getValue().equals(fineTuningMaximum);
    }


    /**
     * Mode limits set in the constructor: 5, 6 and 4 when deNovo is true, and 2, 26 and
     * Integer.MAX_VALUE otherwise.
     */
    public int getLowerLimit()
    {
        return lowerLimit;
    }

    public int getMiddleLimit()
    {
        return middleLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }


    public int getWordLength() {
        return (Integer) wordLength.getValue();
    }


    /**
     * Word length minus index word length; for example, 14 - 12 = 2. The listeners keep this at 0
     * or above, and memory estimation adds 1 to it.
     */
    public int getWordLengthDifference() {
        return getWordLength() - getIndexWordLength();
    }

    public boolean isDeNovo() {
        return deNovo;
    }

    public int getFilterRepeatsLimit() {
        // Integer.MAX_VALUE means no repeat limit when the filter is off, so callers can compare
        // counts against it without a separate flag.
        return filterRepeats.getValue() ? (Integer)filterRepeatsSize.getValue() : Integer.MAX_VALUE ;
    }

    public boolean isDoMoreThoroughSearching() {
        return (Boolean)doMoreThoroughSearching.getValue();
    }

    public boolean usePairedReads() {
        return usePairedReads.getValue();
    }

    public int getReanalyzeThreshold() {
        return (Integer)reanalyzeThreshold.getValue();
    }

    public boolean isOnlyMapPairedHitsReference() {
        return onlyMapPairedHitsReference.getValue();
    }
    public boolean isOnlyUsePairedHitsDeNovo() {
        return onlyUsePairedHitsDeNovo.getValue();
    }

    public int getMinOverlap() {
        // Returns 0 when the minimum overlap is not applied, which the caller can treat as no
        // limit; the identity getter below does the same.
        return applyMinOverlap.getValue() ? (Integer)minOverlap.getValue() : 0;
    }

    public int getMinOverlapPercentageIdentical() {
        return applyMinOverlapPercentageIdentical.getValue() ?
                (Integer)minOverlapPercentageIdentical.getValue() : 0;
    }

    /**
     * Returns the same properties object this instance listens to, not a copy.
     */
    public AssemblerInput.Properties getAssemblerProperties() {
        return assemblerProperties;
    }
}
