/*
 * Builds the option set for tree building and reads the user's choices back from it. With a
 * sequence list it adds distance model, build method and outgroup choices, and keeps the outgroup
 * disabled while a rooted build method is selected. With the consensus flag it adds resampling and
 * summary options, plus burn-in when no sequences are given, and scans selected tree names to
 * count leading summary trees. Options exist only on some paths, so several getters fall back to
 * defaults when theirs was never created, while others assume it was.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.trees.TreeBuilderFactory;

import org.virion.jam.util.SimpleListener;

class TreeBuilderOptions extends Options {

    /**
     * At this many sequences or more, the outgroup list gets a single "Too many sequences" entry
     * instead of one entry per sequence.
     */
    public static final int MAX_TAXA = 10000;

    public static final String DISTANCE_MODEL = "distanceModel";
    public static final String BUILD_METHOD = "buildMethod";
    public static final String OUTGROUP = "outgroup";
    public static final String RESAMPLE_TREE = "resampleTree";
    public static final String RESAMPLING_METHOD = "resamplingMethod";
    public static final String NUMBER_OF_SAMPLES = "numberOfSamples";
    public static final String SUMMARY_METHOD = "summaryMethod";
    public static final String SUPPORT_THRESHOLD = "supportThreshold";
    public static final String TOPOLOGY_THRESHOLD = "topologyThreshold";
    public static final String SAVE_RAW_TREES = "saveRawTrees";
    public static final String RANDOM_SEED = "randomSeed";

    private static final OptionValue CONSENSUS_TREE_VALUE = new OptionValue("consensusTree", "Create Consensus Tree", "Produce a tree which summarises the most common groupings in the resampled trees");
    private static final OptionValue SORT_TOPOLOGIES_VALUE = new OptionValue("sortTopologies", "Sort Topologies", "Produce trees which summarise the most common topologies in the resampled trees");

    private static final OptionValue BOOTSTRAP_VALUE = new OptionValue("Bootstrap", "Bootstrap");
    private static final OptionValue JACKKNIFE_VALUE = new OptionValue("Jackknife", "Jackknife");

    /**
     * Number of leading entries in selectedTreeNames whose lowercased name contains "consensus",
     * "topology" or "ml_tree"; stays 0 when no names are given.
     */
    private int summaryTreeCount = 0;
    private int inputTreeCount = 0;

    private BooleanOption resampleTreeOption;
    private RadioOption<OptionValue> summaryMethodOption;
    private IntegerOption numberOfSamplesOption;
    private DoubleOption supportThresholdOption;
    private DoubleOption topologyThresholdOption;
    private ComboBoxOption resamplingMethodOption;
    private IntegerOption burnInOption;
    private IntegerOption randomSeedOption;
    private ComboBoxOption outgroupOption;
    private BooleanOption saveRawTreesOption;
    private ComboBoxOption<OptionValue> distanceModelOption;
    private ComboBoxOption<OptionValue> buildMethodOption;

    /**
     * sequences may be null, which skips every sequence-based option; when given it must be
     * non-empty because its first element decides the models offered. selectedTreeNames is read
     * only when showConsensusTreeSupportedOptions is true.
     */
    public TreeBuilderOptions(List<? extends SequenceDocument> sequences, boolean showConsensusTreeSupportedOptions, final List<String> selectedTreeNames) {
        super(TreeBuilderPlugin.class);

        List<OptionValue> options = new ArrayList<OptionValue>();
        if (sequences != null) {
            options.add(new OptionValue("Jukes-Cantor", "Jukes-Cantor"));
            // Only the first sequence is checked; nucleotide input adds HKY and Tamura-Nei, so the
            // default below, the last entry, is Tamura-Nei for nucleotides and Jukes-Cantor
            // otherwise.
            if (sequences.get(0) instanceof NucleotideSequenceDocument) {
                options.add(new OptionValue("HKY", "HKY"));
                options.add(new OptionValue("Tamura-Nei", "Tamura-Nei"));
            }

            distanceModelOption = addComboBoxOption(DISTANCE_MODEL, "Genetic Distance Model:", options.toArray(new OptionValue[options.size()]), options.get(options.size() - 1));

            options.clear();
            TreeBuilderFactory.Method[] methods = TreeBuilderFactory.Method.values();
            for (TreeBuilderFactory.Method method : methods) {
                options.add(new OptionValue(method.toString(), method.toString()));
            }

            // Defaults to the first TreeBuilderFactory.Method constant; value names are the
            // constants' toString(), which the index lookups below depend on.
            buildMethodOption = addComboBoxOption(BUILD_METHOD, "Tree build Method:", options.toArray(new OptionValue[options.size()]), options.get(0));

            ArrayList<OptionValue> outgroupOptions = new ArrayList<OptionValue>();

            // "No Outgroup" comes first and is the default, so getOutgroup returns null until a
            // sequence name is chosen.
            outgroupOptions.add(NO_OUTGROUP_VALUE);
            if (sequences.size() < MAX_TAXA) {
                for (SequenceDocument sequence : sequences) {
                    String name = sequence.getName();
                    outgroupOptions.add(new OptionValue(name, name));
                }
            } else {
                outgroupOptions.add(new OptionValue("tooManyTaxa", "Too many sequences", null, false));
            }
            outgroupOption = addComboBoxOption(OUTGROUP, "Outgroup:",  outgroupOptions.toArray(new OptionValue[outgroupOptions.size()]), outgroupOptions.get(0));

            // Finds the selected method's position in Method.values() by matching toString()
            // against the stored value, relying on that value being one of the names listed above.
            int selectedIndex = 0;
            for (TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                if (method.toString().equals(getValueAsString(BUILD_METHOD))) {
                    break;
                }
                selectedIndex++;
            }

            // The outgroup choice is enabled only for methods TreeBuilderFactory does not report
            // as rooted; while disabled, getOutgroup returns null.
            outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[selectedIndex]));
            // Repeats the same lookup on each build method change so the outgroup's enabled state
            // follows the selection.
            buildMethodOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    int selectedIndex = 0;
                    for (TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                        if (method.toString().equals(getValueAsString(BUILD_METHOD))) {
                            break;
                        }
                        selectedIndex++;
                    }

                    outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[selectedIndex]));
                }
            });
        }

        if (showConsensusTreeSupportedOptions) {
            // The resampling controls and the note about pairwise distances appear only with
            // sequences; from trees alone only the summary options are shown.
            if (sequences != null) {
                addLabel("<html><span style=\"color:#404040; font-size: 90%;\">"+
                        "Pairwise distances will be obtained from the multiple sequence alignment.<br>" +
                        "This may reduce accuracy slightly but will produce results faster.</span></html>",
                        true, true);
                addDivider("Consensus Tree Options");
                resampleTreeOption = addBooleanOption(RESAMPLE_TREE, "Resample tree", false);

                options.clear();
                options.add(BOOTSTRAP_VALUE);
                options.add(JACKKNIFE_VALUE);
                resamplingMethodOption = addComboBoxOption(RESAMPLING_METHOD, "Resampling Method:", options.toArray(new OptionValue[options.size()]), options.get(0));

                // Seed drawn from 0 to 999998, while the option itself accepts any non-negative
                // int.
                int randomSeed = (int)(999999.0 * Math.random());
                randomSeedOption = addIntegerOption(RANDOM_SEED, "Random Seed:", randomSeed, 0, Integer.MAX_VALUE);
                randomSeedOption.setValue(randomSeed);

                numberOfSamplesOption = addIntegerOption(NUMBER_OF_SAMPLES, "Number of replicates:", 100, 1, Integer.MAX_VALUE);
                numberOfSamplesOption.setDescription("Number of alignments and trees to generate while resampling");

                // These options are tied to the resample checkbox, as are the save and summary
                // options added near the end.
                resampleTreeOption.addDependent(resamplingMethodOption, true);
                resampleTreeOption.addDependent(numberOfSamplesOption, true);
                resampleTreeOption.addDependent(randomSeedOption, true);

            }

            // Consensus tree is the default; below, each threshold option is tied to its own radio
            // choice.
            summaryMethodOption = addRadioOption(SUMMARY_METHOD, "", new OptionValue[]{CONSENSUS_TREE_VALUE, SORT_TOPOLOGIES_VALUE}, CONSENSUS_TREE_VALUE, Alignment.VERTICAL_ALIGN);

            supportThresholdOption = addDoubleOption(SUPPORT_THRESHOLD, "Support Threshold %:", 50.0, 0.0, 100.0);
            supportThresholdOption.setDescription("Minimum occurrence (in original trees) a clade must have to be included in consensus tree");

            topologyThresholdOption = addDoubleOption(TOPOLOGY_THRESHOLD, "Topology Threshold %:", 0.0, 0.0, 100.0);
            topologyThresholdOption.setDescription("The percentage of topologies in the original trees which must be represented by the summarizing topologies");

            summaryMethodOption.addDependent(CONSENSUS_TREE_VALUE, supportThresholdOption, false);
            summaryMethodOption.addDependent(SORT_TOPOLOGIES_VALUE, topologyThresholdOption, false);

            // Burn-in, from 0 to 99 percent, is offered only when building from existing trees,
            // that is with no sequences.
            if (selectedTreeNames != null) {
                if (sequences == null) {
                    burnInOption = addIntegerOption("burnInPercentage", "Burn-in % (discard trees):", 0, 0, 99);
                    burnInOption.setDescription("Discard the first x percent of trees.");
                }
                // Count the leading trees whose names mark them as summary trees
                for (summaryTreeCount = 0; summaryTreeCount < selectedTreeNames.size(); summaryTreeCount++) {
                    String treeName = selectedTreeNames.get(summaryTreeCount);
                    // A null name ends the count like a non-matching one. Example: "Consensus
                    // Tree", "tree1", "ML_tree" give summaryTreeCount 1, since the scan stops at
                    // "tree1" and later names are not counted.
                    if (treeName == null) break;
                    treeName = treeName.toLowerCase();

                    boolean isBootStrapped = false;
                    for (String name : new String[]{ "consensus", "topology", "ml_tree"}) {
                        if (treeName.contains(name)) {
                            isBootStrapped = true;
                            break;
                        }
                    }

                    if (!isBootStrapped) {
                        break;
                    }
                }
                inputTreeCount = selectedTreeNames.size();
            }

            if (sequences != null) {
                // Created under the same sequences check as resampleTreeOption, so
                // resampleTreeOption is non-null here.
                saveRawTreesOption = addBooleanOption(SAVE_RAW_TREES, "Save raw trees", false);
                saveRawTreesOption.setDescription("Save all trees created during resampling in the resulting tree document.");

                resampleTreeOption.addDependent(saveRawTreesOption, true);
                resampleTreeOption.addDependent(summaryMethodOption, true);
                resampleTreeOption.addDependent(supportThresholdOption, true);
                resampleTreeOption.addDependent(topologyThresholdOption, true);
            }
        }
    }

    public int getSummaryTreeCount() {
        return summaryTreeCount;
    }

    public int getInputTreeCount() {
        return inputTreeCount;
    }

    /**
     * Returns 0 whenever the burn-in option was not created: sequences given, no tree names, or no
     * consensus options.
     */
    public int getBurnInPercentage() {
        if (burnInOption == null) {
            return 0;
        }
        return (Integer) burnInOption.getValue();
    }

    /**
     * Both this and isResampleTree return false when sequences were null or the consensus options
     * were not shown.
     */
    public boolean isSaveRawTrees() {
        if (saveRawTreesOption == null) {
            return false;
        }
        return (Boolean)saveRawTreesOption.getValue();
    }

    public boolean isResampleTree() {
        if (resampleTreeOption == null) {
            return false;
        }
        return (Boolean)resampleTreeOption.getValue();
    }

    /**
     * These getters read their options without a null check: isSortTopologies and the two
     * threshold getters need showConsensusTreeSupportedOptions, while isBootstrap, getRandomSeed
     * and getNumberOfSamples also need a non-null sequence list.
     */
    public boolean isSortTopologies() {
        return summaryMethodOption.getValue().equals(SORT_TOPOLOGIES_VALUE);
    }

    public Double getSupportThreshold() {
        return (Double)supportThresholdOption.getValue();
    }

    public boolean isBootstrap() {
        return resamplingMethodOption.getValue().equals(BOOTSTRAP_VALUE);
    }

    public double getTopologyThreshold() {
        return (Double)topologyThresholdOption.getValue();
    }

    public int getRandomSeed() {
        return (Integer)randomSeedOption.getValue();
    }

    public int getNumberOfSamples() {
        return (Integer)numberOfSamplesOption.getValue();
    }

    public String getOutgroup() {
        // Null when there is no outgroup option, when a rooted method has disabled it, or when "No
        // Outgroup" is chosen; otherwise the chosen value's toString().
        if (outgroupOption == null || !outgroupOption.isEnabled()) {
            return null;
        } else {
            Object outgroup = outgroupOption.getValue();
            if (outgroup.equals(NO_OUTGROUP_VALUE)) {
                return null;
            } else {
                return outgroup.toString();
            }
        }
    }

    /**
     * Static, so it is set when the class loads, before any constructor uses it, despite being
     * declared here.
     */
    private static final OptionValue NO_OUTGROUP_VALUE = new OptionValue("none", "No Outgroup");

    /**
     * Maps the selection back by the same strings used when the list was built; if they differ,
     * this throws IllegalStateException.
     */
    public TreeBuilderFactory.DistanceModel getDistanceModel() {
        String distanceModel = getValueAsString(DISTANCE_MODEL);
        if (distanceModel.equals("Jukes-Cantor")) {
            return TreeBuilderFactory.DistanceModel.JukesCantor;
        }
        if (distanceModel.equals("HKY")) {
            return TreeBuilderFactory.DistanceModel.HKY;
        }
        if (distanceModel.equals("Tamura-Nei")) {
            return TreeBuilderFactory.DistanceModel.TamuraNei;
        }
        throw new IllegalStateException("Unkown distance model selected");
    }

}
