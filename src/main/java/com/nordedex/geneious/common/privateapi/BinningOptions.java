/*
 * Holds the thresholds that rate chromatogram base calls and assemblies and sort them into medium
 * and high quality bins, built on the Options framework. Construction creates two base-call
 * confidence levels first. It then creates a medium and a high requirements group for sequences
 * and another pair for assemblies, each group holding its values in its own child Options.
 * ensureLessOrEqual links pairs of options with change listeners so that editing one side pulls
 * the other along, keeping the high group at least as strict as the medium group. createPanel lays
 * all of this out as one form, and checkEqual walks options and child options to decide whether
 * new values call for documents to be rebuilt.
 */
package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class BinningOptions extends Options {


    /**
     * Built lazily by the first getActiveBinningOptions call when nothing is set.
     * setActiveBinningOptions may replace it, including with null, in which case the next get
     * builds a fresh default instance.
     */
    private static BinningOptions activeBinningOptions;
    public static BinningOptions getActiveBinningOptions() {
        if(activeBinningOptions == null) {
            activeBinningOptions = new BinningOptions();
        }
        return activeBinningOptions;
    }

    public static void setActiveBinningOptions(BinningOptions activeBinningOptions) {
        BinningOptions.activeBinningOptions = activeBinningOptions;
    }

    private BooleanOption trackBinningHistoryOption;
    /**
     * Option name of the history flag; checkEqual skips any option with this name, so toggling
     * history tracking alone never calls for a rebuild.
     */
    private static final String TRACK_BINNING_HISTORY_CODE = "trackBinningHistory";

    /**
     * Base-call confidence thresholds in the range 0 to 99 that split calls into low, medium and
     * high; createConfidenceOptions links them so medium never exceeds high.
     */
    private IntegerOption minimumMediumQualityLevel;
    private IntegerOption minimumHighQualityLevel;

    /**
     * One requirements group per bin level and kind; each group registers itself as a child
     * Options of this object inside its constructor.
     */
    private SequenceBinRequirements mediumSequenceBinRequirements;
    private SequenceBinRequirements highSequenceBinRequirements;
    private AssemblyBinRequirements mediumAssemblyBinRequirements;
    private AssemblyBinRequirements highAssemblyBinRequirements;

    public BinningOptions() {
        init();
    }

    /**
     * @param preferenceNameSuffix keeps this set of binning values apart in preferences from the program-wide one
     */
    public BinningOptions(String preferenceNameSuffix) {
        super(BinningOptions.class, preferenceNameSuffix);
        init();
    }

    /**
     * Order matters: each pair of groups must exist before its options can be linked, because
     * ensureLessOrEqual attaches listeners to both option objects. isHigh false builds a medium
     * group and isHigh true builds a high one, which selects the stricter defaults.
     */
    private void init() {

        createConfidenceOptions();

        mediumSequenceBinRequirements =  new SequenceBinRequirements(false);
        highSequenceBinRequirements =  new SequenceBinRequirements(true);

        // Keep the high bin at least as strict as the medium bin
        ensureLessOrEqual(this.mediumSequenceBinRequirements.minimumHighQualityOption, this.highSequenceBinRequirements.minimumHighQualityOption);
        // For maximum limits the high group takes the lower slot, so high's maximum % low quality
        // may not exceed medium's (defaults 10 and 15).
        ensureLessOrEqual(this.highSequenceBinRequirements.maximumLowQualityOption, this.mediumSequenceBinRequirements.maximumLowQualityOption);
        ensureLessOrEqual(this.mediumSequenceBinRequirements.minimumSequenceLengthOption, this.highSequenceBinRequirements.minimumSequenceLengthOption);
        // Same reversed order for ambiguity counts: high defaults to 10 and medium to 20, and high
        // is held at or below medium.
        ensureLessOrEqual(this.highSequenceBinRequirements.maximumAmbiguitiesOption, this.mediumSequenceBinRequirements.maximumAmbiguitiesOption);

        mediumAssemblyBinRequirements = new AssemblyBinRequirements(false);
        highAssemblyBinRequirements = new AssemblyBinRequirements(true);

        // Keep the high bin at least as strict as the medium bin
        ensureLessOrEqual(this.highAssemblyBinRequirements.maximumMismatchesOption, this.mediumAssemblyBinRequirements.maximumMismatchesOption);
        // Consensus length defaults to 300 at both levels, so this pair starts equal and only
        // diverges once one side is edited.
        ensureLessOrEqual(this.mediumAssemblyBinRequirements.minimumConsensusLengthOption, this.highAssemblyBinRequirements.minimumConsensusLengthOption);
        // Both sides are DoubleOptions (defaults 1.2 for medium and 1.8 for high), and
        // ensureLessOrEqual compares them as doubles.
        ensureLessOrEqual(this.mediumAssemblyBinRequirements.minimumMeanCoverageOption, this.highAssemblyBinRequirements.minimumMeanCoverageOption);
        ensureLessOrEqual(this.mediumAssemblyBinRequirements.minimumPercentageOfReferenceLengthOption, this.highAssemblyBinRequirements.minimumPercentageOfReferenceLengthOption);

        // Created last, after the child groups; it starts on only when
        // PrivateApiUtilities.isMooreaProject returns true.
        trackBinningHistoryOption = addBooleanOption(TRACK_BINNING_HISTORY_CODE, "Track binning history in Notes", PrivateApiUtilities.isMooreaProject());
    }

    public SequenceBinRequirements getMediumSequenceBinRequirements() {
        return mediumSequenceBinRequirements;
    }

    public SequenceBinRequirements getHighSequenceBinRequirements() {
        return highSequenceBinRequirements;
    }

    public AssemblyBinRequirements getMediumAssemblyBinRequirements() {
        return mediumAssemblyBinRequirements;
    }

    public AssemblyBinRequirements getHighAssemblyBinRequirements() {
        return highAssemblyBinRequirements;
    }

    /**
     * Read from the option on every call, so a value edited in the panel is seen by the next
     * caller without any reload.
     */
    public int getMinimumMediumQualityLevel() {
        return minimumMediumQualityLevel.getValue();
    }

    public int getMinimumHighQualityLevel() {
        return minimumHighQualityLevel.getValue();
    }

    public boolean isTrackBinningHistory() {
        return trackBinningHistoryOption.getValue();
    }

    /**
     * Shared base of the sequence and assembly groups. Each instance owns a child Options named by
     * its level, "High" or "Medium". It registers that child on the enclosing BinningOptions under
     * level + type + "Bin", for example "HighSequenceBin", which is the key checkEqual uses to
     * pair children.
     */
    private abstract class BinRequirements {

        protected Options options;
        protected String binLevel;

        protected BinRequirements(boolean isHigh, String type) {
            this.binLevel = isHigh ? "High" : "Medium";
            // The level string is passed as the preference-name suffix, the same constructor form
            // the suffixed BinningOptions constructor uses.
            options = new Options(BinningOptions.class, binLevel);
            addChildOptions(binLevel + type + "Bin", "", "", options);
        }

        /**
         * Each call builds a new panel around options.getPanel(), with a transparent 10x5 spacer
         * taking the top slot under the titled border.
         */
        protected JPanel buildRequirementsPanel(){
            JPanel panel = new GPanel();
            panel.setBorder(new OptionsPanel.RoundedLineBorder("Requirements for " + binLevel + " bin", false));
            panel.setLayout(new BorderLayout());
            JPanel spacePanel = new GPanel();
            spacePanel.setOpaque(false);
            spacePanel.setPreferredSize(new Dimension(10, 5));
            panel.add(spacePanel, BorderLayout.NORTH);
            panel.add(options.getPanel(), BorderLayout.CENTER);
            return panel;
        }
    }

    /**
     * Thresholds one sequence must meet for a single bin level. Percentages and ambiguity counts
     * range from 0 to 100, and length ranges from 0 to Integer.MAX_VALUE. The constructor is
     * private, so only init creates these groups.
     */
    public class SequenceBinRequirements extends BinRequirements {

        private IntegerOption minimumHighQualityOption;
        private IntegerOption maximumLowQualityOption;
        private IntegerOption maximumAmbiguitiesOption;
        private IntegerOption minimumSequenceLengthOption;

        private SequenceBinRequirements(boolean isHigh){
            super(isHigh, "Sequence");

            // Defaults depend on the level. High uses 90, 10, 10 and 400, and medium uses 80, 15,
            // 20 and 300, for min % high quality, max % low quality, max ambiguities and min
            // length in that order.
            minimumHighQualityOption = options.addIntegerOption("minimumHighQuality", "Min % high quality:", isHigh ? 90 : 80, 0, 100);
            minimumHighQualityOption.setDescription("Minimum percentage of base calls in a sequence (excluding trimmed regions) that must be high quality to achieve "+binLevel+" bin.");
            maximumLowQualityOption = options.addIntegerOption("maximumLowQuality", "Max % Low quality:", isHigh ? 10 : 15, 0, 100);
            maximumLowQualityOption.setDescription("Maximum percentage of base calls in a sequence (excluding trimmed regions) that can be low quality to achieve "+binLevel+" bin.");
            maximumAmbiguitiesOption = options.addIntegerOption("maximumAmbiguities", "Max # ambiguities:", isHigh ? 10 : 20, 0, 100);
            maximumAmbiguitiesOption.setDescription("Maximum number of ambiguities in a sequence (excluding trimmed regions) to achieve "+binLevel+" bin.");
            minimumSequenceLengthOption = options.addIntegerOption("minimumSequenceLength", "Min sequence length:", isHigh ? 400 : 300, 0, Integer.MAX_VALUE);
            minimumSequenceLengthOption.setDescription("Minimum sequence (excluding trimmed regions) length to achieve "+binLevel+" bin.");
        }

        public int getMinimumHighQuality() {
            return minimumHighQualityOption.getValue();
        }

        public int getMaximumLowQuality() {
            return maximumLowQualityOption.getValue();
        }

        public int getMaximumAmbiguities() {
            return maximumAmbiguitiesOption.getValue();
        }

        public int getMinimumSequenceLength() {
            return minimumSequenceLengthOption.getValue();
        }

        /**
         * Setting a value fires the option's change listeners, so the linked option in the other
         * level may be pushed to keep the order. For example, setting medium's minimum high
         * quality to 95 while high is at 90 raises high to 95.
         */
        public void setMinimumHighQuality(int val) {
            minimumHighQualityOption.setValue(val);
        }

        public void setMaximumLowQuality(int val) {
            maximumLowQualityOption.setValue(val);
        }

        public void setMaximumAmbiguities(int val) {
            maximumAmbiguitiesOption.setValue(val);
        }

        public void setMinimumSequenceLength(int val) {
            minimumSequenceLengthOption.setValue(val);
        }
    }

    /**
     * Thresholds an assembly must meet for a single bin level; mean coverage is the only
     * double-valued option, and the rest are ints.
     */
    public class AssemblyBinRequirements extends BinRequirements {
        private IntegerOption maximumMismatchesOption;
        private IntegerOption minimumConsensusLengthOption;
        private DoubleOption minimumMeanCoverageOption;
        private IntegerOption minimumPercentageOfReferenceLengthOption;

        private AssemblyBinRequirements(boolean isHigh){
            super(isHigh, "Assembly");

            // The option name maximumMismatches, not the label or the getter name, is what
            // checkEqual and getValue(name) look up.
            maximumMismatchesOption = options.addIntegerOption("maximumMismatches", "Max # disagreements:", isHigh ? 5 : 10, 0, Integer.MAX_VALUE);
            maximumMismatchesOption.setDescription("The maximum number of disagreements between reads to achieve "+binLevel+" bin.");
            minimumConsensusLengthOption = options.addIntegerOption("minimumConsensusLength", "Min consensus length (approx):", 300, 0, Integer.MAX_VALUE);
            minimumConsensusLengthOption.setDescription("The minimum length of the consensus sequence to achieve "+binLevel+" bin. The value is approximated and may be out by a few bases.");
            minimumMeanCoverageOption = options.addDoubleOption("minimumMeanCoverage", "Min mean converage:", isHigh ? 1.8d : 1.2d, 0d, Double.MAX_VALUE);
            minimumMeanCoverageOption.setDescription("The minimum mean coverage for an assembly to achieve "+binLevel+" bin.");
            // Defaults to 0 at both levels, so the two linked options start equal.
            minimumPercentageOfReferenceLengthOption = options.addIntegerOption("minimumPercentageOfReferenceLength", "Min % reference length:", 0, 0, 100);
            minimumPercentageOfReferenceLengthOption.setDescription("The minimum % of the reference sequence length that the consensus of the reads needs to be to achieve "+binLevel+" bin.");
        }

        public int getMaximumDisagreements() {
            return maximumMismatchesOption.getValue();
        }

        public int getMinimumConsensusLength() {
            return minimumConsensusLengthOption.getValue();
        }

        public double getMinimumMeanCoverage() {
            return minimumMeanCoverageOption.getValue();
        }

        public int getMinimumPercentageOfReferenceLength() {
            return minimumPercentageOfReferenceLengthOption.getValue();
        }
        /**
         * As with the sequence setters, a new value can push the paired option in the other level
         * through the listeners added in init.
         */
        public void setMaximumDisagreements(int val) {
            maximumMismatchesOption.setValue(val);
        }

        public void setMinimumMeanCoverage(double val) {
            minimumMeanCoverageOption.setValue(val);
        }

        public void setMinimumPercentageOfReferenceLength(int val) {
            minimumPercentageOfReferenceLengthOption.setValue(val);
        }

        public void setMinimumConsensusLength(int val) {
            minimumConsensusLengthOption.setValue(val);
        }
    }

    /**
     * Labels are empty because createConfidencePanel places the spinners between its own Low,
     * Medium and High text. The defaults are 20 and 40, and the link keeps medium at or below
     * high.
     */
    private void createConfidenceOptions() {

        minimumMediumQualityLevel = addIntegerOption("minimumMediumQualityLevel", "", 20, 0, 99);
        minimumMediumQualityLevel.setDescription("Confidence threshold for a base to be considered medium quality");
        minimumHighQualityLevel = addIntegerOption("minimumHighQualityLevel", "", 40, 0, 99);
        minimumHighQualityLevel.setDescription("Confidence threshold for a base to be considered high quality");

        ensureLessOrEqual(minimumMediumQualityLevel, minimumHighQualityLevel);
    }

    /**
     * Ensures that the Option represented by lower is less than or equal to the option represented by higher
     *
     * @param lower An Option <= higher
     * @param higher The Option that should be >= lower
     */
    private void ensureLessOrEqual(final Option lower, final Option higher) {
        // Only mixed pairs whose lower side is an IntegerOption or DoubleOption are rejected; a
        // lower option of any other type is not checked here.
        if((lower instanceof IntegerOption && !(higher instanceof IntegerOption)) || (lower instanceof DoubleOption && !(higher instanceof DoubleOption))) {
            throw new IllegalArgumentException("Both options must be IntegerOption or DoubleOption");
        }
        // When lower rises above higher, higher is raised to match. For example, setting the
        // medium level to 50 while high is at 40 sets high to 50.
        lower.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Values are compared as doubles, so the same listener serves both IntegerOption
                // and DoubleOption pairs.
                if(((Number)higher.getValue()).doubleValue()<((Number)lower.getValue()).doubleValue()) {
                    higher.setValue(lower.getValue());
                }
            }
        });
        // When higher drops below lower, lower is pulled down to match, so the side being edited
        // wins. The matching set fires the other listener, but its condition is then false, so the
        // chain stops after one step.
        higher.addChangeListener(new SimpleListener() {

            @Override
            public void objectChanged() {
                if(((Number)higher.getValue()).doubleValue()<((Number)lower.getValue()).doubleValue()) {
                    lower.setValue(higher.getValue());
                }
            }
        });

    }

    @Override
    protected JPanel createPanel() {
        // GridBag rows, top to bottom: two intro labels that each span the width, the confidence
        // panel, then for sequences and for assemblies a heading row followed by medium beside
        // high, and finally the history checkbox.
        JPanel panel = new GPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        GLabel l1 = new GLabel("<html><font size=\"2\">These preferences control how chromatograms and assemblies are rated for quality and automatically grouped into bins</font></html>");
        GLabel l2 = new GLabel("<html><font size=\"2\">based on their quality. The various values generated by these preferences appear as columns in the document table.</fong></html>");
        panel.add(l1, gbc);
        panel.add(l2, gbc);
        // Insets are set only after the intro labels, so those labels sit tight while every later
        // component gets 5-pixel spacing.
        gbc.insets = new Insets(5, 5, 5, 5);

        JPanel confidencePanel = createConfidencePanel();
        panel.add(confidencePanel, gbc);

        gbc.anchor = GridBagConstraints.CENTER;
        panel.add(new JLabel("Sequence binning options:"), gbc);
        // A gridwidth of 1 leaves the row open, so the high panel added next with REMAINDER lands
        // beside medium and closes the row.
        gbc.gridwidth = 1;
        panel.add(mediumSequenceBinRequirements.buildRequirementsPanel(), gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(highSequenceBinRequirements.buildRequirementsPanel(), gbc);

        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(new JLabel("Assembly binning options:"), gbc);
        gbc.gridwidth = 1;
        panel.add(mediumAssemblyBinRequirements.buildRequirementsPanel(), gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(highAssemblyBinRequirements.buildRequirementsPanel(), gbc);

        panel.add(trackBinningHistoryOption.getComponent(), gbc);
        return panel;
    }

    /**
     * Places the two threshold spinners inline between "Low", "Medium" and "High" text so they
     * read as the boundaries, with a gradient icon below that has 8 pixels of bottom padding.
     */
    private JPanel createConfidencePanel() {
        JPanel spinnerPanel = new GPanel();
        spinnerPanel.add(new JLabel(" Low < "));
        spinnerPanel.add(minimumMediumQualityLevel.getComponent());
        spinnerPanel.add(new JLabel(" <  Medium  < "));
        spinnerPanel.add(minimumHighQualityLevel.getComponent());
        spinnerPanel.add(new JLabel(" < High "));

        GPanel confidencePanel = new GPanel(new BorderLayout());
        confidencePanel.add(spinnerPanel, BorderLayout.CENTER);
        JLabel gradientLabel = new JLabel(IconUtilities.getIcons("confidenceGradient.png").getOriginalIcon());
        gradientLabel.setBorder(new EmptyBorder(0, 0, 8, 0));
        confidencePanel.add(gradientLabel, BorderLayout.SOUTH);

        confidencePanel.setBorder(new OptionsPanel.RoundedLineBorder("Confidence", false));
        return confidencePanel;
    }

    /**
     * Returns true when any option other than history tracking differs, with the comparison walked
     * from the new options' side. For example, changing high's minimum sequence length from 400 to
     * 450 gives true, while toggling history alone gives false.
     */
    public boolean documentsRequireRebuildIfOptionsChangedTo(BinningOptions otherBinningOptions) {
        return !checkEqual(otherBinningOptions, this);
    }

    /**
     * Compares each option of one by name against two's value using equals, then recurses into
     * each child of one, fetching two's child by the same key. The recursive call passes two's
     * child first, so the side being iterated alternates at each level. The history flag is
     * skipped at every level because the check is by name.
     */
    private static boolean checkEqual(Options one, Options two) {
        for (Option option : one.getOptions()) {
            if(option.getName().equals(TRACK_BINNING_HISTORY_CODE)) {
                continue;
            }
            Object val1 = option.getValue();
            Object val2 = two.getValue(option.getName());
            if(!val1.equals(val2)) {
                return false;
            }
        }
        for (Map.Entry<String, Options> child : one.getChildOptions().entrySet()) {
            boolean equal = checkEqual(two.getChildOptions().get(child.getKey()), child.getValue());
            if(!equal) {
                return false;
            }
        }
        return true;
    }
}
