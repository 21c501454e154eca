/*
 * Builds the settings form for the tree builder, and the constructor arguments decide which
 * options exist. With sequences it offers a distance model, a build method and an outgroup.
 * Aligned input adds resampling and consensus or topology summary options. Getters for options
 * that may be absent fall back to defaults, while the threshold, bootstrap, seed and sample
 * getters assume their option was created. A listener keeps the outgroup enabled only for unrooted
 * build methods. When seqNames is given, it also computes the range of tree indices to use.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.trees.TreeBuilderFactory;

import org.virion.jam.util.SimpleListener;

/**
 * Option class which has the code required to add options to the Tree Builder plugin.
 */

public class TreeBuilderOptions extends Options {
    /**
     * Option names; DISTANCE and BUILD are also read by TreeBuilderDocument to record the settings
     * used.
     */
    public static final String DISTANCE = "distanceModel";
    public static final String BUILD = "buildMethod";
    public static final String OUTGROUP = "outgroup";
    public static final String RESAMPLE_TREE = "resampleTree";
    public static final String RESAMPLING = "resamplingMethod";
    public static final String NUM_SAMPLES = "numberOfSamples";
    public static final String SUMMARY_METHOD = "summaryMethod";
    public static final String SUPPORT = "supportThreshold";
    public static final String TOPOLOGY_THRESHOLD = "topologyThreshold";
    public static final String SAVE_TREES = "saveRawTrees";
    public static final String RANDOM_SEED = "randomSeed";

    /**
     * The two summary choices for the radio option; isSortTopologies compares the selection
     * against SORT_TOPOLOGIES_METHOD.
     */
    private static final OptionValue CONSENSUS_TREE_METHOD = new OptionValue("consensusTree",
            "Create Consensus Tree",
            "Produce a tree which summarises the most common groupings in the resampled trees");
    private static final OptionValue SORT_TOPOLOGIES_METHOD = new OptionValue("sortTopologies",
            "Sort Topologies",
            "Produce trees which summarise the most common topologies in the resampled trees");

    private static final OptionValue BOOTSTRAP = new OptionValue("Bootstrap", "Bootstrap");
    private static final OptionValue JACKKNIFE = new OptionValue("Jackknife", "Jackknife");

    /**
     * Index range into seqNames; both stay 0 unless aligned input comes with seqNames.
     */
    private int nTreeStart = 0;
    private int nTreeStop = 0;

    private BooleanOption resampleOption;
    private RadioOption<OptionValue> summaryMethodOption;
    private IntegerOption samplesOption;
    private DoubleOption supportThresholdOption;
    private DoubleOption topologyThresholdOption;
    private ComboBoxOption resamplingMethodOption;
    private IntegerOption burninAmountOption;
    private IntegerOption randomSeedOption;
    private ComboBoxOption outgroupOption;
    private BooleanOption saveTreesOption;
    private ComboBoxOption<OptionValue> distanceModelOption;
    private ComboBoxOption<OptionValue> buildOption;

    /**
     * First outgroup entry, which getOutgroupName maps to null.
     */
    private static final OptionValue VALUE_NO_OUTGROUP = new OptionValue("none", "No Outgroup");

    public TreeBuilderOptions(List<Sequence> sequences, boolean aligned, List<String> seqNames) {
        super(TreeBuilderPlugin.class);

        List<OptionValue> models = new ArrayList<OptionValue>();
        if (sequences != null) {
            OptionValue jukesCantor = new OptionValue("Jukes-Cantor", "Jukes-Cantor");
            models.add(jukesCantor);
            // Only the first sequence's type decides the list, so at least one sequence is needed:
            // a 4-state alphabet adds HKY and Tamura-Nei, otherwise only Jukes-Cantor is offered.
            if (sequences.get(0).getSequenceType().getCanonicalStateCount() == 4) {
                models.add(new OptionValue("HKY", "HKY"));
                models.add(new OptionValue("Tamura-Nei", "Tamura-Nei"));
            }
            // The default is the last model: Tamura-Nei for 4-state sequences, Jukes-Cantor
            // otherwise.
            distanceModelOption = addComboBoxOption(DISTANCE, "Genetic Distance Model:", models.toArray(new OptionValue[0]), models.get(models.size()-1));

            List<OptionValue> buildMethods = new ArrayList<OptionValue>();
            // Choices use each method's toString, so the lookup loops below can find the selected
            // method by string comparison.
            for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                buildMethods.add(new OptionValue(method.toString(), method.toString()));
            }
            buildOption = addComboBoxOption(BUILD, "Tree build Method:", buildMethods.toArray(new OptionValue[0]), buildMethods.get(0));


            List<OptionValue> outgroups = new ArrayList<OptionValue>();
            outgroups.add(VALUE_NO_OUTGROUP);
            // One outgroup choice per sequence, named after its taxon.
            for (Sequence sequence : sequences) {
                outgroups.add(new OptionValue(sequence.getTaxon().getName(), sequence.getTaxon().getName()));
            }

            outgroupOption = addComboBoxOption(OUTGROUP, "Outgroup:", outgroups.toArray(new OptionValue[0]), outgroups.get(0));

            // Finds the position of the selected build method in Method.values(). It relies on the
            // selection matching one method's name, which holds because the choices were built
            // from those same names.
            int i=0;
            for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                if(method.toString().equals(getValueAsString(BUILD))) {
                    break;
                }
                i++;
            }
            // A rooted build method already places the root, so the outgroup choice is disabled
            // for it.
            outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[i]));

            // Repeats the same lookup on every build-method change so the outgroup's enabled state
            // follows the selection.
            buildOption.addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    int i=0;
                    for(TreeBuilderFactory.Method method : TreeBuilderFactory.Method.values()) {
                        if(method.toString().equals(getValueAsString(BUILD))) {
                            break;
                        }
                        i++;
                    }
                    outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[i]));
                }
            });
       }


        // With aligned input but no sequences, only the summary, threshold and tree-range parts
        // below are set up.
        if (aligned) {
            if (sequences != null) {
                addLabel("<html><span style=\"color:#404040; font-size: 90%;\">Pairwise distances will be obtained from the multiple sequence alignment.<br>This may reduce accuracy slightly but will produce results faster.</span></html>", true, true);
                addDivider("Consensus Tree Options");

                resampleOption = addBooleanOption(RESAMPLE_TREE, "Resample tree", false);

                List<OptionValue> resamplingMethods = new ArrayList<OptionValue>();
                resamplingMethods.add(BOOTSTRAP);
                resamplingMethods.add(JACKKNIFE);
                resamplingMethodOption = addComboBoxOption(RESAMPLING, "Resampling Method:", resamplingMethods.toArray(new OptionValue[0]), resamplingMethods.get(0));


                // The seed is random in 0 to 999998 and can be edited, so a resampling run can be
                // repeated.
                int seed = (int)(999999*Math.random());
                randomSeedOption = addIntegerOption(RANDOM_SEED, "Random Seed:", seed, 0, Integer.MAX_VALUE);
                randomSeedOption.setValue(seed);

                samplesOption = addIntegerOption(NUM_SAMPLES, "Number of samples:", 100, 1, Integer.MAX_VALUE);
                samplesOption.setDescription("Number of alignments and trees to generate while resampling");

                // Ties the resampling method, sample count and seed to the resample checkbox.
                resampleOption.addDependent(resamplingMethodOption, true);
                resampleOption.addDependent(samplesOption, true);
                resampleOption.addDependent(randomSeedOption, true);
            }

            summaryMethodOption = addRadioOption(SUMMARY_METHOD, "",
                    new OptionValue[]{TreeBuilderOptions.CONSENSUS_TREE_METHOD, TreeBuilderOptions.SORT_TOPOLOGIES_METHOD},
                    TreeBuilderOptions.CONSENSUS_TREE_METHOD, Alignment.VERTICAL_ALIGN);
            supportThresholdOption = addDoubleOption(SUPPORT, "Support Threshold %:", 50.0, 0.0, 100.0);
            supportThresholdOption.setDescription("Minimum occurrence (in original trees) a clade must have to be included in consensus tree");

            topologyThresholdOption = addDoubleOption(TOPOLOGY_THRESHOLD, "Topology Threshold %:", 0.0, 0.0, 100.0);
            topologyThresholdOption.setDescription("The percentage of topologies in the original trees which must be represented by the summarizing topologies");

            // Each threshold is tied to its own summary method being selected.
            summaryMethodOption.addDependent(TreeBuilderOptions.CONSENSUS_TREE_METHOD, supportThresholdOption, false);
            summaryMethodOption.addDependent(TreeBuilderOptions.SORT_TOPOLOGIES_METHOD, topologyThresholdOption, false);

            if (seqNames != null) {
                if (sequences == null) {
                    // Burn-in is offered only when working from tree names without sequences;
                    // otherwise getBurninPercentage returns 0.
                    burninAmountOption = addIntegerOption("burnInPercentage", "Burn-in % (discard trees):", 0, 0, 99);
                    burninAmountOption.setDescription("Discard the first x percent of trees.");

                }
                // Skips leading names that contain "consensus", "topology" or "ml_tree", ignoring
                // case, and stops at the first null or non-matching name. Example: names
                // ["Consensus tree", "Tree 1", "Tree 2"] give nTreeStart 1 and nTreeStop 3.
                nTreeStart=0;
                while(nTreeStart<seqNames.size()) {
                    String name = seqNames.get(nTreeStart);
                    if(name==null) break;
                    name = name.toLowerCase();
                    boolean ok = false;
                    for(String token : new String[] { "consensus", "topology", "ml_tree" }) {
                        if(name.contains(token)) {
                            ok = true;
                            break;
                        }
                    }
                    if(!ok) break;
                    nTreeStart++;
                }
                nTreeStop=seqNames.size();
            }

            // resampleOption exists here because this branch needs both aligned input and
            // sequences.
            if(sequences!=null) {
                saveTreesOption = addBooleanOption(SAVE_TREES, "Save raw trees", false);
                saveTreesOption.setDescription("Save all trees created during resampling in the resulting tree document.");

                resampleOption.addDependent(saveTreesOption, true);
                // The summary options depend on resampling only when sequences exist; with trees
                // alone they stay independent of it.
                resampleOption.addDependent(summaryMethodOption, true);
                resampleOption.addDependent(supportThresholdOption, true);
                resampleOption.addDependent(topologyThresholdOption, true);
            }

        }

    }

    public int getNTreeStart() {
        return nTreeStart;
    }

    public int getNTreeStop() {
        return nTreeStop;
    }

    public int getBurninPercentage() {
        if (burninAmountOption == null) return 0;
        return (Integer) burninAmountOption.getValue();
    }

    public boolean isSaveRawTrees() {
        if (saveTreesOption == null) return false;
        return (Boolean) saveTreesOption.getValue();
    }


    public boolean isResampling() {
        if (resampleOption == null) return false;
        return (Boolean) resampleOption.getValue();
    }

    /**
     * Requires aligned input, since summaryMethodOption is created only then.
     */
    public boolean isSortTopologies() {
        return ((Options.OptionValue)summaryMethodOption.getValue()).equals(SORT_TOPOLOGIES_METHOD);
    }

    public Double getSupportThreshold() {
        return (Double) supportThresholdOption.getValue();
    }

    /**
     * There are only two resampling choices, so false means jackknife.
     */
    public boolean isBootstrap() {
        return resamplingMethodOption.getValue().equals(BOOTSTRAP);
    }

    public double getTopologyThreshold() {
        return (Double) topologyThresholdOption.getValue();
    }

    public int getRandomSeed() {
        return (Integer) randomSeedOption.getValue();
    }

    public int getNumberOfSamples() {
        return (Integer) samplesOption.getValue();
    }

    /**
     * Null means no outgroup, either because the option is absent or disabled for a rooted method,
     * or because "No Outgroup" is chosen.
     */
    public String getOutgroupName() {
        if (outgroupOption == null || !outgroupOption.isEnabled()) {
            return null;
        } else {
            Object value = outgroupOption.getValue();
            if (value.equals(VALUE_NO_OUTGROUP)) {
                return null;
            } else {
                return value.toString();
            }
        }
    }

    /**
     * Maps the selected display string back to the factory enum; any other string throws
     * IllegalStateException.
     */
    public TreeBuilderFactory.DistanceModel getDistanceModel() {
        String val = getValueAsString(DISTANCE);
        if (val.equals("Jukes-Cantor")) {
            return TreeBuilderFactory.DistanceModel.JukesCantor;
        } else if (val.equals("HKY")) {
            return TreeBuilderFactory.DistanceModel.HKY;
        } else if (val.equals("Tamura-Nei")) {
            return TreeBuilderFactory.DistanceModel.TamuraNei;
        } else {
            throw new IllegalStateException("Unkown distance model selected");
        }
    }
}
