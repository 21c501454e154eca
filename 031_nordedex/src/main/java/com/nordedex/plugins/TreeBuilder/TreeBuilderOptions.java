/*
 * Builds the options panel for tree construction and exposes the chosen settings through typed
 * getters. When sequences are given it offers distance model, build method and outgroup choices,
 * and keeps the outgroup enabled only for unrooted methods. In consensus mode it adds resampling
 * and summary controls, whose enabled states refreshEnabledStates keeps consistent through change
 * listeners. Controls that are not created stay null, so several getters work only in the mode the
 * instance was built in.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.TreeBuilderFactory;

import org.virion.jam.util.SimpleListener;

public class TreeBuilderOptions extends Options {

    /**
     * Shared by all instances and compared with equals against the radio and combo values to tell
     * which summary or resampling method is selected.
     */
    private static final OptionValue consensusTreeOption = new OptionValue("consensusTree", "Create Consensus Tree", "Produce a tree which summarises the most common groupings in the resampled trees");
    private static final OptionValue sortTopologiesOption = new OptionValue("sortTopologies", "Sort Topologies", "Produce trees which summarise the most common topologies in the resampled trees");
    private static final OptionValue bootstrapOption = new OptionValue("Bootstrap", "Bootstrap");
    private static final OptionValue jackknifeOption = new OptionValue("Jackknife", "Jackknife");

    /**
     * Number of trees at the start of selectedTrees whose names mark them as consensus, topology
     * or ML trees; stays 0 unless consensus mode received a tree list.
     */
    private int leadingTreeCount = 0;
    private int treeCount = 0;

    private BooleanOption resampleTreeOption;
    private RadioOption summaryMethodOption;
    private IntegerOption numberOfSamplesOption;
    private DoubleOption supportThresholdOption;
    private DoubleOption topologyThresholdOption;
    private ComboBoxOption resamplingMethodOption;
    private ComboBoxOption outgroupOption;
    private BooleanOption saveRawTreesOption;
    private ComboBoxOption distanceModelOption;
    private ComboBoxOption buildMethodOption;

    public TreeBuilderOptions(final List sequences, boolean isConsensus, List selectedTrees) {
        super(TreeBuilderPlugin.class);

        List<Options.OptionValue> distanceModels = new ArrayList<Options.OptionValue>();

        // add controls
        if(sequences != null){
            distanceModels.add(new OptionValue("Jukes-Cantor", "Jukes-Cantor"));

            // Only the first sequence is inspected, so the list must be non-empty; with four
            // canonical states HKY and Tamura-Nei are offered as well.
            if(((Sequence)sequences.get(0)).getSequenceType().getCanonicalStateCount() == 4) {
                distanceModels.add(new OptionValue("HKY", "HKY"));
                distanceModels.add(new OptionValue("Tamura-Nei", "Tamura-Nei"));
            }
            // The default is the last model added: Tamura-Nei for four-state sequences,
            // Jukes-Cantor otherwise.
            distanceModelOption = addComboBoxOption("distanceModel","Genetic Distance Model:",
                                                    distanceModels.toArray(new OptionValue[0]),
                                                    distanceModels.get(distanceModels.size()-1));

            List<Options.OptionValue> methodValues = new ArrayList<Options.OptionValue>();

            for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                methodValues.add(new OptionValue(method.toString(),method.toString()));
            }

            buildMethodOption = addComboBoxOption("buildMethod","Tree build Method:", methodValues.toArray(new OptionValue[0]), methodValues.get(0));

            List<Options.OptionValue> outgroupValues = new ArrayList<Options.OptionValue>();
            outgroupValues.add(new OptionValue("none", "No Outgroup"));
            // Each taxon name becomes both value and label, after the leading "none" entry that is
            // the default.
            for (Sequence sequence : (List<Sequence>) sequences) {
                outgroupValues.add(new OptionValue(sequence.getTaxon().getName(), sequence.getTaxon().getName()));
            }
            outgroupOption = addComboBoxOption("outgroup", "Outgroup:", outgroupValues.toArray(new OptionValue[0]), outgroupValues.get(0));

            // Finds the position of the selected build method in Method.values() by comparing
            // toString() forms, then disables the outgroup choice when that method yields a rooted
            // tree.
            int buildMethodIndex = 0;
            for (TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                if(method.toString().equals(getValueAsString("buildMethod"))) {
                    break;
                }
                buildMethodIndex++;
            }

            outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[buildMethodIndex]));
            // Repeats the same lookup whenever the build method changes, so the outgroup's enabled
            // state follows the selection.
            buildMethodOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    int buildMethodIndex = 0;
                    for (TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                        if(method.toString().equals(getValueAsString("buildMethod"))) {
                            break;
                        }
                        buildMethodIndex++;
                    }
                    outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[buildMethodIndex]));
                }
            });
        }
        if (isConsensus) {
            if(sequences != null){
                addDivider("Consensus Tree Options");

                resampleTreeOption = addBooleanOption("resampleTree", "Resample tree", false);
                List<Options.OptionValue> resamplingTypes = new ArrayList<Options.OptionValue>();
                resamplingTypes.add(bootstrapOption);
                resamplingTypes.add(jackknifeOption);
                resamplingMethodOption = addComboBoxOption("resamplingMethod", "Resampling Method:", resamplingTypes.toArray(new OptionValue[0]), resamplingTypes.get(0));
                // Defaults to 100 samples, with at least 1 allowed.
                numberOfSamplesOption = addIntegerOption("numberOfSamples", "Number of samples:", 100, 1, Integer.MAX_VALUE);
                numberOfSamplesOption.setDescription("Number of alignments and trees to generate while resampling");
            }

            OptionValue[] ops = new OptionValue[]{consensusTreeOption, sortTopologiesOption};
            summaryMethodOption = addRadioOption("summaryMethod", "", ops, consensusTreeOption, Alignment.VERTICAL_ALIGN);

            // Both thresholds are percentages from 0 to 100; support defaults to 50 and topology
            // to 0, and refreshEnabledStates enables at most one of them, depending on the summary
            // method.
            supportThresholdOption = addDoubleOption("supportThreshold", "Support Threshold (%):", 50, 0, 100);
            supportThresholdOption.setDescription("Minimum occurrence (in original trees) a clade must have to be included in consensus tree");

            topologyThresholdOption = addDoubleOption("topologyThreshold", "Topology Threshold (%):", 0, 0, 100);
            topologyThresholdOption.setDescription("The percentage of topologies in the original trees which must be represented by the summarizing topologies");
            if (selectedTrees != null) {
                // work out the number of leading consensus, topology and ml trees in the selection
                int iterator = 0;
                // Counts the run of leading names that contain any reserved keyword,
                // case-insensitively, and stops at the first null or ordinary name. The elements
                // must be Strings because of the cast. For example ["Consensus A", "ML_TREE 2",
                // "my tree", "topology x"] gives leadingTreeCount 2 and treeCount 4, since the
                // scan stops at "my tree".
                while (iterator < selectedTrees.size()) {
                    String treeName = (String) selectedTrees.get(iterator);
                    if (null==treeName) {
                        break;
                    }
                    treeName = treeName.toLowerCase();
                    boolean trReserved = false;
                    String[] reservedKeywords = {"consensus", "topology", "ml_tree"};
                    for (String reservedKeyword: reservedKeywords) {
                        if (treeName.contains(reservedKeyword)) {
                            trReserved = true;
                            break;
                        }
                    }
                    if (!trReserved) {
                        break;
                    }
                    iterator++;
                }
                leadingTreeCount = iterator;
                treeCount = selectedTrees.size();
            }

            // One listener serves both controls that affect enabled states.
            final SimpleListener enabledListener = new SimpleListener() {
                public void objectChanged() {
                    refreshEnabledStates(sequences);
                }
            };

            if(sequences != null){
                saveRawTreesOption = addBooleanOption("saveRawTrees", "Save raw trees", false);
                saveRawTreesOption.setDescription("Save all trees created during resampling in the resulting tree document.");
                // resampleTreeOption exists only when sequences were given, so it can be wired
                // only here.
                resampleTreeOption.addChangeListener(enabledListener);
            }

            summaryMethodOption.addChangeListener(enabledListener);

            // Applies the initial enabled states before any listener fires.
            refreshEnabledStates(sequences);

        }
    }

    private void refreshEnabledStates(List sequences) {
        // Without sequences there is no resample checkbox, so resampling counts as on; the
        // short-circuit keeps the null resampleTreeOption from being read.
        boolean resampling = sequences == null || (Boolean) resampleTreeOption.getValue();

        // resamplingMethodOption is non-null exactly when sequences were given, and then
        // numberOfSamplesOption and saveRawTreesOption exist too.
        if (resamplingMethodOption != null) {
            if (resamplingMethodOption.isEnabled() != resampling) {
                resamplingMethodOption.setEnabled(resampling);
            }
            numberOfSamplesOption.setEnabled(resampling);
            saveRawTreesOption.setEnabled(resampling);
        }

        // With resampling on, the summary choice is enabled and exactly one threshold is active:
        // support for consensus trees, topology for sorted topologies. With it off, both
        // thresholds and the summary choice are disabled.
        if (resampling) {
            if(!summaryMethodOption.isEnabled()) {
                summaryMethodOption.setEnabled(true);
            }
            boolean isConsensus = summaryMethodOption.getValue().equals(consensusTreeOption);
            supportThresholdOption.setEnabled(isConsensus);
            topologyThresholdOption.setEnabled(!isConsensus);
        }else {
            if(summaryMethodOption.isEnabled()) {
                summaryMethodOption.setEnabled(false);
            }
            supportThresholdOption.setEnabled(false);
            topologyThresholdOption.setEnabled(false);
        }
    }

    public int getLeadingTreeCount() {
        return leadingTreeCount;
    }

    public int getTreeCount() {
        return treeCount;
    }
    
    /**
     * Returns false when the control was never created, that is, without sequences or outside
     * consensus mode.
     */
    public boolean isSaveRawTrees() {
        if(this.saveRawTreesOption == null) {
            return false;
        }else {
            return saveRawTreesOption.getValue();
        }
    }

    /**
     * Returns false when the checkbox was never created, that is, without sequences or outside
     * consensus mode.
     */
    public boolean isResampleTree() {
        if(resampleTreeOption == null){
            return false;
        }else {
            return resampleTreeOption.getValue();
        }
    }

    /**
     * Works only for an instance built in consensus mode; otherwise summaryMethodOption is null.
     */
    public boolean usesSortTopologies() {
        return summaryMethodOption.getValue().equals(sortTopologiesOption);
    }

    /**
     * Works only in consensus mode, where supportThresholdOption is created.
     */
    public Double getSupportThreshold(){
        return supportThresholdOption.getValue();
    }


    /**
     * Needs both consensus mode and sequences, because only then do the resampling controls exist.
     */
    public boolean isBootstrapResampling(){
        return resamplingMethodOption.getValue().equals(bootstrapOption);
    }


    /**
     * Works only in consensus mode; the boxed option value is unboxed to a primitive double.
     */
    public double getTopologyThreshold(){
        return topologyThresholdOption.getValue();
    }

    /**
     * Needs both consensus mode and sequences, like the other resampling getters.
     */
    public int getNumberOfSamples(){
        return numberOfSamplesOption.getValue();
    }
}
