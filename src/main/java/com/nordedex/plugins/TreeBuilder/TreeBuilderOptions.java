/*
 * Builds the tree-building dialog options and reads the chosen values back. Distance model, build
 * method and outgroup are added only when a sequence list is given. Summary and threshold options
 * are added only when resampling is allowed, and burn-in only for imported trees without
 * sequences. The build method keeps the outgroup enabled only for unrooted methods, and
 * getOutgroup ignores a disabled outgroup. Getters for options that were never added either fall
 * back to a default or need the matching constructor arguments.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.trees.TreeBuilderFactory;

import org.virion.jam.util.SimpleListener;

/**
 * Options for TreeBuilder.
 */
class TreeBuilderOptions extends Options {

    /**
     * Outgroup names are listed only when there are fewer sequences than this.
     */
    public static final int MAX_TAXA = 10000;

    /**
     * Keys under which the options are stored, also used for lookups such as getValueAsString.
     */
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

    private static final OptionValue CONSENSUS_TREE_OPTION = new OptionValue("consensusTree", "Create Consensus Tree", "Produce a tree which summarises the most common groupings in the resampled trees");
    private static final OptionValue SORT_TOPOLOGIES_OPTION = new OptionValue("sortTopologies", "Sort Topologies", "Produce a list of the most common topologies whose total frequency is greater than the threshold.");
    private static final OptionValue BOOTSTRAP_OPTION = new OptionValue("Bootstrap", "Bootstrap");
    private static final OptionValue JACKKNIFE_OPTION = new OptionValue("Jackknife", "Jackknife");

    /**
     * Number of leading imported names that match the known tree prefixes; set in the burn-in
     * section of the constructor.
     */
    private int recognisedTreeCount = 0;
    /**
     * Size of the imported name list, left at zero when none is given.
     */
    private int treeCount = 0;

    private BooleanOption resampleTreeOption;
    private RadioOption<OptionValue> summaryMethodOption;
    private IntegerOption numberOfSamplesOption;
    private DoubleOption supportThresholdOption;
    private DoubleOption topologyThresholdOption;
    private ComboBoxOption resamplingMethodOption;
    private IntegerOption burnInOption;
    private IntegerOption randomSeedOption;
    private Option outgroupOption;
    private BooleanOption saveRawTreesOption;
    private ComboBoxOption<OptionValue> distanceModelOption;
    private ComboBoxOption<OptionValue> buildMethodOption;

    private static final OptionValue NO_OUTGROUP_OPTION = new OptionValue("none", "No Outgroup");

    public TreeBuilderOptions(SequenceDocument.Alphabet alphabet, List<? extends SequenceDocument> sequences, boolean allowResampling, List<String> imported) {
        super(TreeBuilderPlugin.class);

        // Jukes-Cantor is always offered, while HKY and Tamura-Nei are offered only for
        // nucleotides.
        List<OptionValue> distanceModels = new ArrayList<OptionValue>();
        if (sequences != null) {
            distanceModels.add(new OptionValue("Jukes-Cantor", "Jukes-Cantor"));
            if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                distanceModels.add(new OptionValue("HKY", "HKY"));
                distanceModels.add(new OptionValue("Tamura-Nei", "Tamura-Nei"));
            }
            // The default is the last model added: Tamura-Nei for nucleotides, Jukes-Cantor
            // otherwise.
            distanceModelOption = addComboBoxOption(DISTANCE_MODEL, "Genetic Distance Model:", distanceModels.toArray(new OptionValue[distanceModels.size()]), distanceModels.get(distanceModels.size()-1));
    
            List<OptionValue> buildMethods = new ArrayList<OptionValue>();
            for (TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                buildMethods.add(new OptionValue(method.toString(), method.toString()));
            }
            // The default is the factory's first method.
            buildMethodOption = addComboBoxOption(BUILD_METHOD, "Tree Build Method:", buildMethods.toArray(new OptionValue[buildMethods.size()]), buildMethods.get(0));
    
            List<OptionValue> outgroups = new ArrayList<OptionValue>();
            outgroups.add(NO_OUTGROUP_OPTION);
            if (sequences.size() < MAX_TAXA) {
                for (SequenceDocument seq : sequences) {
                    OptionValue newValue = new OptionValue(seq.getName(), seq.getName());
                    // A name seen before loses its plain entry, which is replaced by one labelled
                    // as a duplicate taxon, so an ambiguous name is not offered as an ordinary
                    // choice.
                    if(outgroups.contains(newValue)) {
                        outgroups.remove(newValue);
                        outgroups.add(new OptionValue(seq.getName(), seq.getName() + " (duplicate taxon)", null, false));
                    }else {
                        outgroups.add(newValue);
                    }
                }
            } else {
                // With MAX_TAXA or more sequences, only this placeholder follows the no-outgroup
                // entry.
                outgroups.add(new OptionValue("tooManyTaxa", "Too many sequences", null, false));
            }
            // With no sequences there is nothing to choose, so a text option holding the
            // no-outgroup value's string form is used instead.
            if (sequences.isEmpty()) {
                outgroupOption = addStringOption(OUTGROUP, "Outgroup:", NO_OUTGROUP_OPTION.toString());
            } else {
                outgroupOption = addComboBoxOption(OUTGROUP, "Outgroup:", outgroups.toArray(new OptionValue[outgroups.size()]), outgroups.get(0));
            }
            // Finds the position of the selected build method among the factory's methods so it
            // can be tested for rootedness. The outgroup is disabled for rooted methods.
            int i = 0;
            for(TreeBuilderFactory.Method m : TreeBuilderFactory.Method.values()) {
                if(m.toString().equals(getValueAsString(BUILD_METHOD))) {
                    break;
                }
                i++;
            }
            outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[i]));
    
            // Repeats the same check whenever the build method changes.
            buildMethodOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    int i = 0;
                    for(TreeBuilderFactory.Method m : TreeBuilderFactory.Method.values()) {
                        if(m.toString().equals(getValueAsString(BUILD_METHOD))) {
                            break;
                        }
                        i++;
                    }
                    outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[i]));
                }
            });
        }

        if (allowResampling) {
            if(sequences != null) {
                // The note and the resampling controls need sequences. Without sequences, only the
                // summary and threshold options below are added.
                addLabel("<html><span style=\"color:#404040; font-size: 90%;\">Pairwise distances will be obtained from the multiple sequence alignment." +
                        "<br>This may reduce accuracy slightly but will produce results faster.</span></html>", true, true);

                addDivider("Consensus Tree Options");

                resampleTreeOption = addBooleanOption(RESAMPLE_TREE, "Resample tree", false);

                final List<OptionValue> resamplingOptions = new ArrayList<OptionValue>();
                resamplingOptions.add(BOOTSTRAP_OPTION);
                resamplingOptions.add(JACKKNIFE_OPTION);
                resamplingMethodOption = addComboBoxOption(RESAMPLING_METHOD, "Resampling Method:", resamplingOptions.toArray(new OptionValue[resamplingOptions.size()]), resamplingOptions.get(0));

                // Random seed in the range 0 to 999998.
                int randomNumber = ((int)(Math.random() * 999999));
                randomSeedOption = addIntegerOption(TreeBuilderOptions.RANDOM_SEED, "Random Seed:", randomNumber, 0, Integer.MAX_VALUE);
                // Applies the drawn number as the current value, not only as the default.
                randomSeedOption.setValue(randomNumber);
                numberOfSamplesOption = addIntegerOption(NUMBER_OF_SAMPLES, "Number of Replicates:", 100, 1, Integer.MAX_VALUE);
                numberOfSamplesOption.setDescription("Number of alignments and trees to generate while resampling");

                // Resampling method, replicate count and seed hang off the Resample tree checkbox.
                resampleTreeOption.addDependent(resamplingMethodOption, true);
                resampleTreeOption.addDependent(numberOfSamplesOption, true);
                resampleTreeOption.addDependent(randomSeedOption, true);
            }

            // Consensus Options
            summaryMethodOption = addRadioOption(SUMMARY_METHOD, "", new OptionValue[]{CONSENSUS_TREE_OPTION, SORT_TOPOLOGIES_OPTION}, CONSENSUS_TREE_OPTION,Alignment.VERTICAL_ALIGN);

            // Consensus Trees Options
            supportThresholdOption = addDoubleOption(SUPPORT_THRESHOLD, "Support Threshold %:", 50d, 0d, 100d);
            supportThresholdOption.setDescription("Minimum occurrence (in original trees) a clade must have to be included in consensus tree");

            // Sort Topologies Options
            topologyThresholdOption = addDoubleOption(TOPOLOGY_THRESHOLD, "Topology Threshold %:", 0d, 0d, 100d);
            topologyThresholdOption.setDescription(SORT_TOPOLOGIES_OPTION.getDescription());

            // Each threshold is tied to its own summary choice, so only the threshold for the
            // selected summary applies.
            summaryMethodOption.addDependent(CONSENSUS_TREE_OPTION, supportThresholdOption, false);
            summaryMethodOption.addDependent(SORT_TOPOLOGIES_OPTION, topologyThresholdOption, false);

            // Burn-in
            if (imported != null) {
                // Burn-in is offered only when trees come in without sequences.
                if (sequences == null) {
                    burnInOption = addIntegerOption("burnInPercentage", "Burn-in % (discard trees):", 0, 0, 99);
                    burnInOption.setDescription("Discard the first x percent of trees.");
                }
                // Counts names from the start of the list that contain consensus, topology or
                // ml_tree, ignoring case, and stops at the first null or unmatched name. Example:
                // "Consensus tree", "ML_tree", "tree 3" gives 2, with a tree count of 3.
                recognisedTreeCount = 0;
                for (String name : imported) {
                    if (name == null)
                        break;
                    name = name.toLowerCase();
                    boolean recognised = false;
                    for (String prefix : new String[]{"consensus", "topology", "ml_tree"}) {
                        if (name.contains(prefix)) {
                            recognised = true;
                            break;
                        }
                    }
                    if (!recognised)
                        break;
                    recognisedTreeCount++;
                }
                treeCount = imported.size();
            }
            // The raw-tree and summary options are linked to Resample tree, which exists only when
            // sequences were given.
            if(sequences != null) {
                // Save raw trees
                saveRawTreesOption = addBooleanOption(SAVE_RAW_TREES, "Save raw trees", false);
                saveRawTreesOption.setDescription("Save all trees created during resampling in the resulting tree document.");

                resampleTreeOption.addDependent(saveRawTreesOption, true);
                resampleTreeOption.addDependent(summaryMethodOption, true);
                resampleTreeOption.addDependent(supportThresholdOption, true);
                resampleTreeOption.addDependent(topologyThresholdOption, true);
            }
        }
    }

    public int getRecognisedTreeCount() {
        return recognisedTreeCount;
    }

    public int getTreeCount() {
        return treeCount;
    }

    /**
     * Returns 0 when no burn-in option was added, so no trees are discarded.
     */
    public int getBurnInPercentage() {
        if (burnInOption == null)
            return 0;
        return burnInOption.getValue();
    }

    /**
     * False when the option was never added.
     */
    public boolean isSaveRawTrees() {
        if(saveRawTreesOption == null) {
            return false;
        }
        return (Boolean)saveRawTreesOption.getValue();
    }

    /**
     * False when there were no sequences or resampling is not allowed, since the checkbox is then
     * absent.
     */
    public boolean isResampleTree() {
        if(resampleTreeOption == null) {
            return false;
        }
        return (Boolean)resampleTreeOption.getValue();
    }

    /**
     * Needs allowResampling, because summaryMethodOption is null otherwise; the same holds for
     * both threshold getters.
     */
    public boolean isSortTopologies() {
        return summaryMethodOption.getValue().equals(SORT_TOPOLOGIES_OPTION);
    }

    public Double getSupportThreshold() {
        return (Double)supportThresholdOption.getValue();
    }
    
    /**
     * Needs both allowResampling and a sequence list; the same holds for the seed and replicate
     * getters.
     */
    public boolean isBootstrap() {
        return resamplingMethodOption.getValue().equals(BOOTSTRAP_OPTION);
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

    /**
     * Returns null when the outgroup option is absent, disabled for a rooted method, or set to No
     * Outgroup. Otherwise returns the chosen value's string form.
     */
    public String getOutgroup() {
        if(outgroupOption != null && outgroupOption.isEnabled()) {
            Object outgroup = outgroupOption.getValue();
            if(outgroup.equals(NO_OUTGROUP_OPTION)) {
                return null;
            }
            return outgroup.toString();
        }
        return null;
    }

    public TreeBuilderFactory.DistanceModel getDistanceModel() {
        // Maps the stored text back to a model; any other text throws IllegalStateException.
        String model = getValueAsString(DISTANCE_MODEL);
        if(model.equals("Jukes-Cantor")) {
            return TreeBuilderFactory.DistanceModel.JukesCantor;
        }
        else if(model.equals("HKY")) {
            return TreeBuilderFactory.DistanceModel.HKY;
        }
        else if(model.equals("Tamura-Nei")) {
            return TreeBuilderFactory.DistanceModel.TamuraNei;
        }
        throw new IllegalStateException("Unknown distance model selected");
    }
}
