/*
 * Builds the option panel for one tree-building run and offers typed getters over the chosen
 * values. The constructor adds controls conditionally: distance model, build method and outgroup
 * only when sequences are given; resampling controls only when consensus options are allowed and
 * sequences are given; summary method and thresholds whenever consensus options are allowed;
 * burn-in only when tree names come without sequences. Fields for controls never added stay null,
 * so some getters fall back to defaults while others need their control to exist. A change
 * listener keeps the outgroup control enabled only while the selected build method is not rooted
 * per TreeBuilderFactory.isRootedMethod.
 */
package com.nordedex.plugins.TreeBuilder;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.trees.TreeBuilderFactory;

import org.virion.jam.util.SimpleListener;

class TreeBuilderOptions extends Options {

    /**
     * At or above this many sequences the outgroup list gets no names: 9999 sequences are all
     * listed, 10000 give a single disabled "Too many sequences" entry.
     */
    public static final int MAX_TAXA = 10000;

    /**
     * Keys under which chosen values are stored; getValueAsString later reads the build method and
     * distance model back by these keys.
     */
    public static final String OPTION_DISTANCE_MODEL = "distanceModel";
    public static final String OPTION_BUILD_METHOD = "buildMethod";
    public static final String OPTION_OUTGROUP = "outgroup";
    public static final String OPTION_RESAMPLE_TREE = "resampleTree";
    public static final String OPTION_RESAMPLING_METHOD = "resamplingMethod";
    public static final String OPTION_NUMBER_OF_SAMPLES = "numberOfSamples";

    public static final String OPTION_SUMMARY_METHOD = "summaryMethod";
    public static final String OPTION_SUPPORT_THRESHOLD = "supportThreshold";
    public static final String OPTION_TOPOLOGY_THRESHOLD = "topologyThreshold";
    public static final String OPTION_SAVE_RAW_TREES = "saveRawTrees";
    public static final String OPTION_RANDOM_SEED = "randomSeed";

    /**
     * Summary and resampling choices; the getters compare the current selection against these
     * instances.
     */
    private static final OptionValue CONSENSUS_TREE_VALUE = new OptionValue("consensusTree", "Create Consensus Tree", "Produce a tree which summarises the most common groupings in the resampled trees");
    private static final OptionValue SORT_TOPOLOGIES_VALUE = new OptionValue("sortTopologies", "Sort Topologies", "Produce a list of the most common topologies whose total frequency is greater than the threshold.");
    private static final OptionValue BOOTSTRAP_VALUE = new OptionValue("Bootstrap", "Bootstrap");
    private static final OptionValue JACKKNIFE_VALUE = new OptionValue("Jackknife", "Jackknife");

    /**
     * Set only when consensus options are allowed and tree names are supplied; otherwise both stay
     * zero.
     */
    private int summaryTreeCount = 0;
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

    /**
     * First entry and default of the outgroup list; getOutgroup turns it into null.
     */
    private static final OptionValue NO_OUTGROUP_VALUE = new OptionValue("none", "No Outgroup");

    public TreeBuilderOptions(SequenceDocument.Alphabet alphabet, List<? extends SequenceDocument> sequences, boolean allowShowConsensusTreeOptions, List<String> treeNames) {
        super(TreeBuilderPlugin.class);

        // Nucleotides get three models and other alphabets only Jukes-Cantor; the default is the
        // last entry, so Tamura-Nei for nucleotides and Jukes-Cantor otherwise.
        List<OptionValue> distanceModels = new ArrayList<OptionValue>();
        if (sequences != null) {
            distanceModels.add(new OptionValue("Jukes-Cantor", "Jukes-Cantor"));

            if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
                distanceModels.add(new OptionValue("HKY", "HKY"));
                distanceModels.add(new OptionValue("Tamura-Nei", "Tamura-Nei"));
            }
            distanceModelOption = addComboBoxOption(OPTION_DISTANCE_MODEL, "Genetic Distance Model:",
                    distanceModels.toArray(new OptionValue[distanceModels.size()]), distanceModels.get(distanceModels.size() - 1));

            // One entry per TreeBuilderFactory.Method with toString as both value and label,
            // defaulting to the first constant; the outgroup logic maps selections back to
            // constants by this same string.
            List<OptionValue> buildMethods = new ArrayList<OptionValue>();
            for (TreeBuilderFactory.Method m : TreeBuilderFactory.Method.values()) {
                buildMethods.add(new OptionValue(m.toString(), m.toString()));
            }
            buildMethodOption = addComboBoxOption(OPTION_BUILD_METHOD, "Tree Build Method:", buildMethods.toArray(new OptionValue[buildMethods.size()]), buildMethods.get(0));

            List<OptionValue> outgroupValues = new ArrayList<OptionValue>();
            outgroupValues.add(NO_OUTGROUP_VALUE);

            if (sequences.size() < MAX_TAXA) {
                for (SequenceDocument sd : sequences) {
                    OptionValue option = new OptionValue(sd.getName(), sd.getName());
                    // When contains finds an equal entry already present, that entry is removed
                    // and a disabled "(duplicate taxon)" entry is appended at the end instead, so
                    // a repeated name cannot be chosen. With names A, B, A the list becomes no
                    // outgroup, B, then disabled A.
                    if (outgroupValues.contains(option)) {
                        outgroupValues.remove(option);
                        outgroupValues.add(new OptionValue(sd.getName(), sd.getName() + " (duplicate taxon)", null, false));
                    } else {
                        outgroupValues.add(option);
                    }
                }
            } else {
                outgroupValues.add(new OptionValue("tooManyTaxa", "Too many sequences", null, false));
            }
            // With no sequences the outgroup becomes a free text option defaulted to the
            // no-outgroup value's string, rather than a combo holding only that one entry.
            if (sequences.isEmpty()) {
                outgroupOption = addStringOption(OPTION_OUTGROUP, "Outgroup:", NO_OUTGROUP_VALUE.toString());
            } else {
                outgroupOption = addComboBoxOption(OPTION_OUTGROUP, "Outgroup:", outgroupValues.toArray(new OptionValue[outgroupValues.size()]), outgroupValues.get(0));
            }


            // Finds the enum position whose toString equals the stored build method so
            // isRootedMethod can be asked; this sets the starting enabled state, and the listener
            // repeats the same lookup on every change.
            int index = 0;
            for (TreeBuilderFactory.Method m : TreeBuilderFactory.Method.values()) {
                if (m.toString().equals(getValueAsString(OPTION_BUILD_METHOD))) {
                    break;
                }
                index++;
            }
            outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[index]));

            buildMethodOption.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    int index = 0;
                    for (TreeBuilderFactory.Method m : TreeBuilderFactory.Method.values()) {
                        if (m.toString().equals(getValueAsString(OPTION_BUILD_METHOD))) {
                            break;
                        }
                        index++;
                    }
                    outgroupOption.setEnabled(!TreeBuilderFactory.isRootedMethod(TreeBuilderFactory.Method.values()[index]));
                }
            });
        }


        if (allowShowConsensusTreeOptions) {
            if (sequences != null) {
                addLabel("<html><span style=\"color:" + GuiUtilities.getColorAsHtml(UI.General.getTextSecondaryColor()) + "; font-size: 90%;\">" +
                        "Pairwise distances will be obtained from the multiple sequence alignment.<br>This may reduce accuracy slightly but will produce results faster." +
                        "</span></html>", true, true);

                addDivider("Consensus Tree Options");

                resampleTreeOption = addBooleanOption(OPTION_RESAMPLE_TREE, "Resample tree", false);

                List<OptionValue> resamplingMethods = new ArrayList<OptionValue>();
                resamplingMethods.add(BOOTSTRAP_VALUE);
                resamplingMethods.add(JACKKNIFE_VALUE);
                resamplingMethodOption = addComboBoxOption(OPTION_RESAMPLING_METHOD, "Resampling Method:", resamplingMethods.toArray(new OptionValue[resamplingMethods.size()]), resamplingMethods.get(0));

                // A fresh default in the range 0 to 999998 each time the options are built;
                // setValue right after creation makes it the current value.
                int seed = (int) (999999 * Math.random());
                randomSeedOption = addIntegerOption(OPTION_RANDOM_SEED, "Random Seed:", seed, 0, Integer.MAX_VALUE);
                randomSeedOption.setValue(seed);

                // Defaults to 100 replicates with a minimum of 1.
                numberOfSamplesOption = addIntegerOption(OPTION_NUMBER_OF_SAMPLES, "Number of Replicates:", 100, 1, Integer.MAX_VALUE);
                numberOfSamplesOption.setDescription("Number of alignments and trees to generate while resampling");

                // Method, replicate count and seed are registered as dependents of the resample
                // checkbox.
                resampleTreeOption.addDependent(resamplingMethodOption, true);
                resampleTreeOption.addDependent(numberOfSamplesOption, true);
                resampleTreeOption.addDependent(randomSeedOption, true);
            }

            // Defaults to the consensus tree; the radio choice picks which threshold below is tied
            // to it.
            summaryMethodOption = addRadioOption(OPTION_SUMMARY_METHOD, "", new OptionValue[]{
                    CONSENSUS_TREE_VALUE,
                    SORT_TOPOLOGIES_VALUE
            }, CONSENSUS_TREE_VALUE, Alignment.VERTICAL_ALIGN);


            // Both thresholds are percentages from 0 to 100; support defaults to 50 and topology
            // to 0.
            supportThresholdOption = addDoubleOption(OPTION_SUPPORT_THRESHOLD, "Support Threshold %:", 50d, 0, 100);
            supportThresholdOption.setDescription("Minimum occurrence (in original trees) a clade must have to be included in consensus tree");
            topologyThresholdOption = addDoubleOption(OPTION_TOPOLOGY_THRESHOLD, "Topology Threshold %:", 0d, 0, 100);
            topologyThresholdOption.setDescription(SORT_TOPOLOGIES_VALUE.getDescription());

            summaryMethodOption.addDependent(CONSENSUS_TREE_VALUE, supportThresholdOption, false);
            summaryMethodOption.addDependent(SORT_TOPOLOGIES_VALUE, topologyThresholdOption, false);


            // Burn-in is offered only for tree input without sequences; with sequences the summary
            // counts below are still computed.
            if (treeNames != null) {
                if (sequences == null) {
                    burnInOption = addIntegerOption("burnInPercentage", "Burn-in % (discard trees):", 0, 0, 99);
                    burnInOption.setDescription("Discard the first x percent of trees.");
                }

                // count leading trees that are likely summary trees
                summaryTreeCount = 0;
                // Stops at the first null or the first name whose lowercase form lacks
                // "consensus", "topology" and "ml_tree". Names Consensus tree, ML_tree, tree_1,
                // consensus give 2, since counting ends at tree_1.
                for (; summaryTreeCount < treeNames.size(); summaryTreeCount++) {
                    String s = treeNames.get(summaryTreeCount);
                    if (s == null) {
                        break;
                    }
                    s = s.toLowerCase();
                    if (s.contains("consensus") || s.contains("topology") || s.contains("ml_tree"))
                        continue;
                    break;
                }

                // Counts every supplied name, the leading summary trees included.
                treeCount = treeNames.size();
            }

            if (sequences != null) {
                saveRawTreesOption = addBooleanOption(OPTION_SAVE_RAW_TREES, "Save raw trees", false);
                saveRawTreesOption.setDescription("Save all trees created during resampling in the resulting tree document.");
                // Resample tree also governs saving raw trees, the summary method and both
                // thresholds, but only with sequences; with trees alone those controls do not
                // depend on it.
                resampleTreeOption.addDependent(saveRawTreesOption, true);
                resampleTreeOption.addDependent(summaryMethodOption, true);
                resampleTreeOption.addDependent(supportThresholdOption, true);
                resampleTreeOption.addDependent(topologyThresholdOption, true);
            }

        }


    }

    /**
     * Number of leading tree names taken as summary trees, computed in the constructor.
     */
    public int getSummaryTreeCount() {
        return summaryTreeCount;
    }

    /**
     * @return the number of tree names supplied
     */
    public int getTreeCount() {
        return treeCount;
    }

    /**
     * Returns 0 when no burn-in control was added, i.e. whenever sequences were supplied or tree
     * names were not.
     */
    public int getBurnInPercentage() {
        if (burnInOption == null) {
            return 0;
        }
        return (Integer) burnInOption.getValue();
    }

    /**
     * False when the control was never added, as with tree-only input.
     */
    public boolean getSaveRawTrees() {
        if (saveRawTreesOption == null) {
            return false;
        }
        return (Boolean) saveRawTreesOption.getValue();
    }

    /**
     * False when the resample checkbox was never added, as with tree-only input or consensus
     * options off.
     */
    public boolean getResampleTree() {
        if (resampleTreeOption == null) {
            return false;
        }
        return (Boolean) resampleTreeOption.getValue();
    }

    /**
     * These getters read their controls directly, so they need the consensus section built, and
     * the resampling ones also need sequences.
     */
    public boolean isTopologySummaryMethod() {
        return summaryMethodOption.getValue().equals(SORT_TOPOLOGIES_VALUE);
    }

    public Double getSupportThreshold() {
        return (Double) supportThresholdOption.getValue();
    }

    public boolean isBootstrapResampling() {
        return resamplingMethodOption.getValue().equals(BOOTSTRAP_VALUE);
    }

    public double getTopologyThreshold() {
        return (Double) topologyThresholdOption.getValue();
    }

    public int getRandomSeed() {
        return (Integer) randomSeedOption.getValue();
    }

    public int getNumberOfSamples() {
        return (Integer) numberOfSamplesOption.getValue();
    }

    /**
     * Null when the control is absent, disabled because the build method is rooted, or set to the
     * no-outgroup entry; otherwise the selected value's string form.
     */
    public String getOutgroup() {
        if (outgroupOption == null || !outgroupOption.isEnabled()) {
            return null;
        }

        Object outgroupValue = outgroupOption.getValue();

        if (outgroupValue.equals(NO_OUTGROUP_VALUE)) {
            return null;
        }
        return outgroupValue.toString();
    }

    /**
     * Maps the stored model name back to the TreeBuilderFactory enum by exact string match against
     * the names offered in the constructor.
     */
    public TreeBuilderFactory.DistanceModel getDistanceModel() {
        String distanceModel = getValueAsString(OPTION_DISTANCE_MODEL);
        if (distanceModel.equals("Jukes-Cantor")) {
            return TreeBuilderFactory.DistanceModel.JukesCantor;
        } else if (distanceModel.equals("HKY")) {
            return TreeBuilderFactory.DistanceModel.HKY;
        } else if (distanceModel.equals("Tamura-Nei")) {
            return TreeBuilderFactory.DistanceModel.TamuraNei;
        }
        throw new IllegalStateException("Unknown distance model selected");
    }
}
