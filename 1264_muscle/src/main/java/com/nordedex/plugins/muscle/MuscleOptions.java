/*
 * Builds the settings panel for running the external MUSCLE aligner and turns the user's choices
 * into a command line. The constructor creates each option and lays them out in horizontal rows.
 * It records in allOptions the options whose names are themselves MUSCLE flags. Which options
 * appear depends on the input's alphabet, on whether the input is a single existing alignment, and
 * on whether it is pairwise. getCommandLineArgs later emits every enabled flag whose value differs
 * from its default, then appends the flags that are added always or under conditions. Other
 * getters find the executable and lazily create the temp directory, FASTA files and tree files
 * that a run uses.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.f;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ae;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.SequenceType;

final class MuscleOptions extends Options {


    /**
     * Holds the options whose getName() is passed to MUSCLE unchanged as a flag.
     * getCommandLineArgs walks this list in insertion order, so the order options are registered
     * here sets the order of the arguments. Options created without addOption or addPair are not
     * in it and are handled separately.
     */
    private final List<Option> allOptions = new LinkedList<Option>();

    private final IntegerOption maxIterationsOption;

    private final RadioOption sequenceOrderOption;
    private final OptionValue stableValue = new OptionValue("stable", "Preserve sequence order", "Sequences in the resulting alignment will be in the same order as those selected.");
    private final OptionValue groupValue = new OptionValue("group", "Group sequences by similarity", "Sequences in the resulting alignment will be grouped according to their similarity.");

    private final RadioOption<OptionValue> refineRadioOption;
    private final OptionValue refineOnlyValue = new OptionValue("refineOnly", "Refine existing alignment", "Skip first two iterations and begin tree dependent refinement of existing alignment.");
    private final OptionValue realignValue = new OptionValue("realign", "Re-align sequences", "Create a new alignment from the individual sequences in this alignment.");

    private final BooleanOption restrictRuntimeOption;
    private final DoubleOption maxHoursOption;

    private final BooleanOption useCustomLocationOption;
    private final ExecutableFileSelectionOption muscleLocationOption;
    private final IntegerOption maxMemoryOption;
    private StringOption extraOptionsOption;

    private final BooleanOption keepTree1Option;
    private final BooleanOption keepTree2Option;
    private final DoubleOption minBestColScoreOption;
    private final DoubleOption minSmoothScoreOption;

    private final Pair<ComboBoxOption> distanceMeasureOptions;

    /**
     * Temp files for the guide trees of iterations 1 and 2. They are created on first request and
     * then reused, so repeated getters return the same path.
     */
    private File tree1File = null;
    private File tree2File = null;

    /**
     * Upper bound for the integer settings for anchor spacing, diagonal length, diagonal margin
     * and hydrophobicity window.
     */
    private static final int MAX_SEARCH_VALUE = 1000;
    /**
     * Null when no input properties were given. Null causes both the protein and the nucleotide
     * copies of the type-specific settings to be built.
     */
    private SequenceDocument.Alphabet alphabet;
    private File museInputFile;
    private File museOutputFile;

    /**
     * Registers both halves of a pair as advanced MUSCLE flags, in the order first then second.
     */
    @SuppressWarnings({"unchecked"})
    private <OptionType extends Option> Pair<OptionType> addPair(Pair<OptionType> pair) {
        addOption(true, null, pair.first());
        addOption(true, null, pair.second());
        return pair;
    }

    /**
     * The option has already been added to the panel by its addXxxOption call. This records it as
     * a command-line flag and sets its advanced state, and the description only when one is given.
     */
    private <OptionType extends Option> OptionType addOption(boolean advanced, String description, OptionType option) {
        if(description != null) {
            option.setDescription(description);
        }
        allOptions.add(option);
        option.setAdvanced(advanced);
        return option;
    }

    private <OptionType extends Option> OptionType addAdvancedOption(String description, OptionType option) {
        return addOption(true, description, option);
    }

    /**
     * The refine choice exists only when properties describe a single existing alignment. Every
     * later addRefineDependent call depends on this field being set first, which is why it is
     * assigned at the top.
     */
    public MuscleOptions(final AlignmentOperation.InputProperties properties) throws DocumentOperationException {
        super(MuscleOptions.class);

        this.alphabet = properties != null ? properties.getAlphabet() : null;

        if(properties == null || !properties.isSingleAlignment()) {
            refineRadioOption = null;
        }
        else {
            beginAlignHorizontally("", false);
            // Defaults to realignValue. Choosing refineOnlyValue makes isRefineOnly true, which
            // adds -refine and suppresses the tree files.
            refineRadioOption = addRadioOption("-refine", "", new OptionValue[]{realignValue, refineOnlyValue}, realignValue, Options.Alignment.HORIZONTAL_ALIGN);
            endAlignHorizontally();
        }

        //basic options
        maxIterationsOption = addOption(false, "Maximum number of iterations", addIntegerOption("-maxiters", "Maximum number of Iterations:", 8, 1, Integer.MAX_VALUE));

        beginAlignHorizontally(null, false);
        useCustomLocationOption = addBooleanOption("useCustomLocation", "Use custom MUSCLE executable:", false);
        // bundledMuscleExecutablePath throws IllegalStateException when the bundled binary cannot
        // be found, so in that case building the options fails here.
        File file = new File(bundledMuscleExecutablePath());
        muscleLocationOption = addExecutableFileSelectionOption("muscleLocation", "", muscleExecutableName(), file.getAbsolutePath());
        muscleLocationOption.setDisabledValue("");
        muscleLocationOption.setDescription("Location of the " + muscleExecutableName() + " executable if you want to run a different version of MUSCLE than the one bundled with Geneious");
        // Ties the path field to the checkbox. getExecutablePath reads the field only when the
        // checkbox is set and the program is not running as a server.
        useCustomLocationOption.addDependent(muscleLocationOption, true);
        useCustomLocationOption.setDescription(muscleLocationOption.getDescription());
        OperationLocationOptions options = properties != null ? properties.getLocationOptions() : null;
        if(options != null) {
            // Disables the custom path field whenever the run location changes to a
            // GeneiousServerService.
            options.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService service) {
                    muscleLocationOption.setEnabled(!(service instanceof GeneiousServerService));
                }
            });
        }
        endAlignHorizontally();

        //rest of advanced options
        addAdvancedOption("Maximum number of new trees to build in iteration 2", addIntegerOption("-maxtrees", "Maximum number of trees to build:", 1, 1, Integer.MAX_VALUE));

        beginAlignHorizontally("Sequence Order:", false);
        // Made with addRadioOption directly, so it is not in allOptions and no -stable flag is
        // emitted from it. Callers read the choice through isStableOrder.
        sequenceOrderOption = addRadioOption("-stable", "", new OptionValue[]{groupValue, stableValue}, groupValue, Options.Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        beginAlignHorizontally("Optimization:", false);
        addAdvancedOption("Use diagonal optimizations. Faster, especially for closely related sequences, but may be less accurate.", addBooleanOption("-diags", "Diagonal", false));
        // The checkbox defaults to true, so under the default-skipping rule in getCommandLineArgs
        // the -noanchors flag is emitted only when the user unchecks it.
        addAdvancedOption("Use anchor optimization in tree dependent refinement iterations", addBooleanOption("-noanchors", "Anchor", true));
        endAlignHorizontally();

        beginAlignHorizontally("Keep tree from:", false);
        keepTree1Option = addBooleanOption("keepTree1", "Iteration 1", false);
        keepTree1Option.setDescription("Keep tree from first iteration");
        // With a refine choice present, this checkbox follows the realign choice. getTree1File
        // also ignores it in refine-only mode.
        addRefineDependent(keepTree1Option);

        keepTree2Option = addBooleanOption("keepTree2", "Iteration 2", false);
        keepTree2Option.setDescription("Keep tree from second iteration");
        addRefineDependent(keepTree2Option);
        endAlignHorizontally();

        // The sum-of-pairs and center settings are offered only for protein input or an unknown
        // alphabet. Center is made dependent on the -sp checkbox.
        if(alphabet == null || alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            beginAlignHorizontally("Profile score:", true);
            addAdvancedOption("Use sum-of-pairs protein profile score rather than log-expectation.", addBooleanOption("-sp", "Sum of pairs", false)).addDependent(addAdvancedOption("Center parameter.  Should be negative.", addDoubleOption("-center", "Center parameter:", -1.0, -100d, 0d)), false);
            endAlignHorizontally();
        }

        OptionValue[] nucleotideDistanceOptions = {
                new OptionValue("kmer4_6", "kmer4_6"),
                new OptionValue("kmer6_6", "kmer6_6"),
                new OptionValue("kmer20_3", "kmer20_3"),
                new OptionValue("kmer20_4", "kmer20_4"),
                new OptionValue("kbit20_3", "kbit20_3")
        };

        OptionValue[] heavyWeightDistanceOptions;
        if(properties != null && properties.isPairwise()) {
            heavyWeightDistanceOptions = new OptionValue[] {
                new OptionValue("kmer6_6", "kmer6_6"),
                new OptionValue("kmer20_3", "kmer20_3"),
                new OptionValue("kmer20_4", "kmer20_4"),
                new OptionValue("kbit20_3", "kbit20_3"),
                new OptionValue("pctidkimura", "pctid_kimura"),
                new OptionValue("pctidlog", "pctid_log"),
            };
        }
        else {
            heavyWeightDistanceOptions = new OptionValue[]{
                    new OptionValue("pctidkimura", "pctid_kimura"),
                    new OptionValue("pctidlog", "pctid_log"),
            };
        }

        // Both arrays put pctid_kimura at the chosen index: index 4 in the six-entry pairwise
        // list, index 0 in the two-entry list. So the default is pctid_kimura either way.
        OptionValue firstOptimallyLowDistanceDefault = heavyWeightDistanceOptions[properties != null && properties.isPairwise() ? 4 : 0];

        // Anything other than a known nucleotide alphabet, including null, is treated as amino
        // acid.
        SequenceType type = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;

        // With an unknown alphabet the first set is labelled "Protein " and a second nucleotide
        // set follows. Only the first pair is stored in a field, so only it reaches
        // getCommandLineArgs.
        distanceMeasureOptions = addDistanceMeasureOption(alphabet == null ? "Protein " : "", nucleotideDistanceOptions, heavyWeightDistanceOptions, firstOptimallyLowDistanceDefault, type);
        if(alphabet == null) {
            addDistanceMeasureOption("Nucleotide ", nucleotideDistanceOptions, heavyWeightDistanceOptions, firstOptimallyLowDistanceDefault, SequenceType.NUCLEOTIDE);
        }

        OptionValue[] clusteringMethodOptions = {
                new OptionValue("upgma", "UPGMA"),
                new OptionValue("upgmb", "UPGMB"),
                new OptionValue("neighborjoining", "Neighbor joining")
        };
        // Produces the flags -cluster1 and -cluster2, both defaulting to UPGMB (index 1). Because
        // the defaults are skipped, they are sent only when changed.
        addPair(addComboPair("-cluster", "Clustering method:", clusteringMethodOptions, clusteringMethodOptions[1]));

        OptionValue[] rootingMethodOptions = {
                new OptionValue("pseudo", "pseudo"),
                new OptionValue("midlongestspan", "midlongestspan"),
                new OptionValue("minavgleafdist", "minavgleafdist")
        };
        // Produces -root1 and -root2, defaulting to pseudo. The description is shared by both
        // combo boxes.
        addPair(addComboPair("-root", "Tree Rooting method:", rootingMethodOptions, rootingMethodOptions[0],
                "<html>Choose between:<br>" +
                "Using a pseudo-root (last node created)<br>" +
                "Minimizing the average branch weight, as used by CLUSTALW<br>" +
                "Locating the root at the center of the longest span" +
                "</html>"
        ));

        OptionValue[] sequenceWeightingOptions = {
                new OptionValue("none", "none"),
                new OptionValue("henikoff", "Henikoff & Henikoff"),
                new OptionValue("henikoffpb", "PSI-BLAST H & H"),
                new OptionValue("gsc", "GSC"),
                new OptionValue("clustalw", "CLUSTALW"),
                new OptionValue("threeway", "Gotoh threeway")
        };
        // Produces -weight1 and -weight2, defaulting to CLUSTALW (index 4).
        addPair(addComboPair("-weight", "Sequence weighting scheme:", sequenceWeightingOptions, sequenceWeightingOptions[4]));

        OptionValue[] terminalGapOptions = {
                new OptionValue("full", "Full penalty"),
                new OptionValue("half", "Half penalty"),
                new OptionValue("ext", "Gap open score of 0"),
        };

        OptionValue[] objecitveScoreOptions = {
                new OptionValue("sp", "sp"),
                new OptionValue("spf", "spf"),
                new OptionValue("spm", "spm"),
                new OptionValue("dp", "dp"),
                new OptionValue("ps", "ps"),
                new OptionValue("xp", "xp"),
        };

        beginAlignHorizontally("", true);
        addAdvancedOption("<html>" +
                "<b>full penalty:</b> Terminal gaps penalized with full penalty<br>" +
                "<b>half penalty:</b> Terminal gaps penalized with half penalty<br>" +
                "<b>gap extension only:</b> No gap open penalty for terminal gaps (only gap extension)" +
                "<html>", addComboBoxOption("-termgaps", "Terminal gaps", Arrays.asList(terminalGapOptions), terminalGapOptions[1]));
        addAdvancedOption("<html>" +
                "Objective score used by tree dependent refinement:<br>" +
                "Sum-of-pairs score<br>" +
                "Sum-of-pairs score (dimer approximation)<br>" +
                "sp for < 100 sequences, otherwise spf<br>" +
                "Dynamic pogramming score<br>" +
                "Average profile-sequence score<br>" +
                "Cross profile score<br>" +
                "</html>"
                , addComboBoxOption("-objscore", "          Objective score", Arrays.asList(objecitveScoreOptions), objecitveScoreOptions[2]));
        endAlignHorizontally();

        beginAlignHorizontally("", true);
        addAdvancedOption("Minimum spacing between anchor columns", addIntegerOption("-anchorspacing", "Anchor spacing:", 32, 1, MAX_SEARCH_VALUE));
        addAdvancedOption("The gap open score.  Must be negative.", addDoubleOption("-gapopen", "Gap open score:", -1d, -1000.0, 0d));
        endAlignHorizontally();

        beginAlignHorizontally("Diagonals:", true);
        addAdvancedOption("Minimum length of diagonal", addIntegerOption("-diaglength", "Min length:", 24, 1, MAX_SEARCH_VALUE));
        addAdvancedOption("Discard this many positions at ends of diagonal", addIntegerOption("-diagmargin", "Margin:", 5, 1, MAX_SEARCH_VALUE));
        endAlignHorizontally();


        // The two score fields for the main sequence type are kept in fields because
        // getCommandLineArgs re-keys them under the plain MUSCLE flag names.
        beginAlignHorizontally((alphabet == null ? "Protein " : "") + "Minimum column anchor scores:", true);
        minBestColScoreOption = minBestColScore(type);
        minSmoothScoreOption = minSmoothScore(type);
        endAlignHorizontally();

        if(alphabet == null) {
            beginAlignHorizontally("Nucleotide Minimum column anchor scores:", true);
            // The nucleotide copies built for an unknown alphabet are shown in the panel but kept
            // in no field.
            minBestColScore(SequenceType.NUCLEOTIDE);
            minSmoothScore(SequenceType.NUCLEOTIDE);
            endAlignHorizontally();
        }

        beginAlignHorizontally("Hydrophobicity:", true);
        addAdvancedOption("Multiplier for gap open/close penalties in hydrophobic regions", addDoubleOption("-hydrofactor", "Multiplier:", 1.2, 0.0, 1000d));
        addAdvancedOption("Window size for determining whether a region is hydrophbic", addIntegerOption("-hydro", "Window size:", 5, 1, MAX_SEARCH_VALUE));
        endAlignHorizontally();

        // Not in allOptions. getCommandLineArgs always appends -maxmb with this value, even when
        // it equals the default.
        maxMemoryOption = addIntegerOption("-maxmb", "Maximum Memory (MB):", 500, 50, 1000000);
        maxMemoryOption.setDescription("Maximum memory to allocation in MB");
        maxMemoryOption.setAdvanced(true);

        Option label = null;
        // The runtime limit is built only for nucleotide input or an unknown alphabet. For protein
        // input both fields and the label stay null, and getCommandLineArgs checks for that.
        if(alphabet == null || SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
            beginAlignHorizontally("", false);
            restrictRuntimeOption = addBooleanOption("restrictRuntime", "Quit and return best alignment found if not finished after", false);
            maxHoursOption = addDoubleOption("-maxhours", "", 1d, 0.1, Double.MAX_VALUE);
            maxHoursOption.setDescription("Maximum time to run in hours.  The actual time may exceed the requested limit by a few minutes.  Decimals are allowed, so 1.5 means one hour and 30 minutes");
            restrictRuntimeOption.addDependent(maxHoursOption, true);
            label = addLabel("hours");
            endAlignHorizontally();
        }
        else {
            restrictRuntimeOption = null;
            maxHoursOption = null;
        }


        extraOptionsOption = addStringOption("extraOptions", "Extra Options:", "");
        extraOptionsOption.setDescription("Any additional MUSCLE command-line options");

        // Marks as advanced the options made with plain addXxxOption calls, which addOption never
        // touched. The list is a NullIgnoringList because label, restrictRuntimeOption and
        // maxHoursOption can be null here.
        for (Option option : new NullIgnoringList<Option>(useCustomLocationOption, muscleLocationOption, sequenceOrderOption, restrictRuntimeOption, maxHoursOption, label, extraOptionsOption, minBestColScoreOption, minSmoothScoreOption, distanceMeasureOptions.first(), distanceMeasureOptions.second(), sequenceOrderOption, keepTree1Option, keepTree2Option)) {
            option.setAdvanced(true);
        }
    }

    /**
     * The name is prefixed with the sequence type so that the protein and nucleotide copies get
     * distinct option names. The default is 90 for nucleotide and 1 otherwise.
     */
    private DoubleOption minSmoothScore(SequenceType type) {
        DoubleOption minSmoothScoreOption = addDoubleOption(type + "-minsmoothscore", "Min smoothed:", type.equals(SequenceType.NUCLEOTIDE) ? 90.0 : 1.0, 0.0, 1e6);
        minSmoothScoreOption.setDescription("Minimum smoothed score a column must have to be an anchor");
        minSmoothScoreOption.setAdvanced(true);
        return minSmoothScoreOption;
    }

    /**
     * Uses the same naming scheme as minSmoothScore. The default is 90 for nucleotide and 2
     * otherwise.
     */
    private DoubleOption minBestColScore(SequenceType type) {
        DoubleOption minBestColScoreOption = addDoubleOption(type + "-minbestcolscore", "Min best:", type.equals(SequenceType.NUCLEOTIDE) ? 90.0 : 2.0, 0.0, 1e6);
        minBestColScoreOption.setDescription("Minimum score a column must have to be an anchor");
        minBestColScoreOption.setAdvanced(true);
        return minBestColScoreOption;
    }

    /**
     * Builds the iteration 1 and subsequent distance combo boxes with type-prefixed names. The
     * first defaults to kmer4_6 (index 0) for nucleotide and to kmer6_6 (index 1) otherwise. Only
     * the first box follows the refine choice.
     */
    private Pair<ComboBoxOption> addDistanceMeasureOption(String prefix, OptionValue[] firstOptimallyLowDistanceOptions, OptionValue[] firstOptimallyHighDistanceOptions, OptionValue firstOptimallyLowDistanceDefault, SequenceType type) {
        beginAlignHorizontally(prefix + "Distance measure:", true);
        Pair<ComboBoxOption> tempPair = new Pair<ComboBoxOption>(
                addComboBoxOption(type + "-distance1", "Iteration 1:", firstOptimallyLowDistanceOptions, type == SequenceType.NUCLEOTIDE ? firstOptimallyLowDistanceOptions[0] : firstOptimallyLowDistanceOptions[1]),
                addComboBoxOption(type + "-distance2", "Subsequent:", firstOptimallyHighDistanceOptions, firstOptimallyLowDistanceDefault));
        addRefineDependent(tempPair.first());
        tempPair.first.setAdvanced(true);
        tempPair.second.setAdvanced(true);
        endAlignHorizontally();
        return tempPair;
    }

    @Override
    protected JPanel createPanel() {
        // Setting a prototype display value makes each JComboBox size itself to that string's
        // width instead of measuring every entry, so all combo boxes get the same width.
        for (Option option : getOptions()) {
            if(option instanceof ComboBoxOption) {
                ((JComboBox)option.getComponent()).setPrototypeDisplayValue("half penalty");
            }
        }
        return super.createPanel();
    }

    private Pair<ComboBoxOption> addComboPair(String prefix, String label, OptionValue[] comboOptions, OptionValue defaultValue) {
        return addComboPair(prefix, label, comboOptions, defaultValue, null);
    }

    /**
     * Builds two combo boxes named prefix + "1" and prefix + "2" that share the same choices and
     * default. Only the first follows the refine choice.
     */
    private Pair<ComboBoxOption> addComboPair(String prefix, String label, OptionValue[] comboOptions, OptionValue defaultValue, String description) {
        beginAlignHorizontally(label, true);
        ComboBoxOption optionOne = addComboBoxOption(prefix + "1", "Iteration 1 & 2:", comboOptions, defaultValue);
        ComboBoxOption optionTwo = addComboBoxOption(prefix + "2", "Subsequent:", comboOptions, defaultValue);
        optionOne.setAdvanced(true);
        optionTwo.setAdvanced(true);

        if(description != null) {
            optionOne.setDescription(description);
            optionTwo.setDescription(description);
        }
        addRefineDependent(optionOne);
        endAlignHorizontally();

        return new Pair<ComboBoxOption>(optionOne, optionTwo);
    }

    /**
     * Does nothing when no refine choice was built, so the option then stays independent.
     */
    private void addRefineDependent(Option option) {
        if(refineRadioOption != null) {
            refineRadioOption.addDependent(realignValue, option, false);
        }
    }

    private static String muscleExecutableName() {
        return "muscle" + (SystemUtilities.isWindows() ? ".exe" : "");
    }

    /**
     * Looks up the per-platform binary as a resource of this class. On failure it rethrows
     * IllegalStateException, adding a directory listing only when f.a() is true.
     */
    private static String bundledMuscleExecutablePath() {
        String executableName = platformMuscleFileName();
        try {
            return FileUtilities.getResourceForClass(MuscleOptions.class, executableName).getAbsolutePath();
        } catch (IllegalStateException e) {
            if(f.a()) {
                throw new IllegalStateException("MUSCLE executable is missing. " + missingExecutableMessage(executableName));
            }
            else {
                throw new IllegalStateException("MUSCLE executable is missing");
            }
        }
    }

    // describes what the bundled plugin directory contains instead of the expected executable
    private static String missingExecutableMessage(String executableName) {
        String pluginFolder = bundledPluginDirectory();
        File executableFolder = new File(pluginFolder);
        // File.list returns null when the path is not a readable directory, and this branch
        // reports that case as having no files.
        if(executableFolder.exists()) {
            if(executableFolder.list() == null) {
                return "The directory exists but there are no files in it";
            }
            else {
                List<String> files = new ArrayList<String>();
                files.addAll(Arrays.asList(executableFolder.list()));
                return "The directory does not contain " + executableName + " but it does contain " + StringUtilities.humanJoin(files);
            }
        }
        else {
            return "The directory does not exist: " + pluginFolder;
        }
    }

    /**
     * Example: for a plugin class named a.b.C with working directory /w, this gives
     * /w/bundledPlugins/a.b.C/a/b. The loop skips the last segment, which is the simple class
     * name. split takes a regex, hence the escaped dot.
     */
    private static String bundledPluginDirectory() {
        String pluginPath = MusclePlugin.class.getName();
        String[] pathBits = pluginPath.split("\\.");

        String currentDirectory = System.getProperty("user.dir");
        String pluginFolder = currentDirectory + File.separator + "bundledPlugins" + File.separator + pluginPath;
        for (int i = 0; i < pathBits.length - 1; i++) {
            String pathBit = pathBits[i];
            pluginFolder += File.separator + pathBit;
        }
        return pluginFolder;
    }

    private static String platformMuscleFileName() {
        // Chooses the bundled file name by platform. On Linux it also depends on whether the OS is
        // 64-bit, and any other platform gets plain "muscle".
        switch (ae.a()) {
            case Windows:
                return "muscle.exe";
            case MacOS:
                return "muscle_mac";
            case Linux:
                return SystemUtilities.is64BitOS() ? "muscle_linux64" : "muscle_linux";
            default:
                return "muscle";
        }
    }

    String getExecutablePath() {
        // A server always runs the bundled binary, whatever the checkbox says.
        if(Geneious.isServer() || !(Boolean)useCustomLocationOption.getValue()) {
            return bundledMuscleExecutablePath();
        }
        return (String) muscleLocationOption.getValue();
    }

    /**
     * Returns null when no tree is wanted or when refining only. The file is created once and
     * cached, so the two calls in getCommandLineArgs return the same path. IOException is wrapped
     * as DocumentOperationException.
     */
    File getTree1File() throws DocumentOperationException {
        try {
            if(tree1File == null && !isRefineOnly() && (Boolean)keepTree1Option.getValue()) {
                tree1File = FileUtilities.createTempFile("tree1", ".tree", false);
            }
            return tree1File;
        }
        catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    File getTree2File() throws DocumentOperationException {
        try {
            if(tree2File == null && !isRefineOnly() && (Boolean)keepTree2Option.getValue()) {
                tree2File = FileUtilities.createTempFile("tree2", ".tree", false);
            }
            return tree2File;
        }
        catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    boolean isStableOrder() {
        return sequenceOrderOption != null && sequenceOrderOption.getValue().equals(stableValue);
    }

    boolean isRefineOnly() {
        if(refineRadioOption == null) return false;
        return refineRadioOption.getValue().equals(refineOnlyValue);
    }

    /**
     * Builds the arguments in this order: changed flags from allOptions, changed distance and
     * anchor-score flags, -maxhours, -maxmb, -refine, the extra options, then the tree files.
     */
    List<String> getCommandLineArgs() throws DocumentOperationException {
        Map<String, Option> commandLineOptions = new LinkedHashMap<String, Option>();
        for (Option option : allOptions) {
            commandLineOptions.put(option.getName(), option);
        }
        // These options carry type-prefixed names and are not in allOptions, so they are added
        // under the bare MUSCLE flag names.
        commandLineOptions.put("-distance1", distanceMeasureOptions.first());
        commandLineOptions.put("-distance2", distanceMeasureOptions.second());
        commandLineOptions.put("-minbestcolscore", minBestColScoreOption);
        commandLineOptions.put("-minsmoothscore", minSmoothScoreOption);

        List<String> arguments = new ArrayList<String>();
        for (String optionName : commandLineOptions.keySet()) {
            Option option = commandLineOptions.get(optionName);
            // Disabled options, for example those switched off by the refine choice, are skipped.
            // So is any value equal to its default. A changed boolean emits only its flag; any
            // other type emits the flag and its value, so -maxiters set to 16 gives "-maxiters",
            // "16".
            if (option.isEnabled() && !option.getValue().equals(option.getDefaultValue())) {
                arguments.add(optionName);
                if (!(option instanceof BooleanOption)) {
                    arguments.add(option.getValue().toString());
                }
            }
        }

        if(restrictRuntimeOption != null && (Boolean)restrictRuntimeOption.getValue()) {
            // maxHoursOption is not in allOptions, so it is emitted only from here, whenever the
            // checkbox is set, even at its default of 1 hour.
            arguments.addAll(Arrays.asList(maxHoursOption.getName(), Double.toString((Double)maxHoursOption.getValue())));
        }
        arguments.add("-maxmb");
        arguments.add(((Integer)maxMemoryOption.getValue()).toString());

        if(isRefineOnly()) {
            arguments.add(refineRadioOption.getName());
        }

        // Splits on runs of whitespace, so "-log out.txt  -quiet" becomes three arguments.
        if(!((String)extraOptionsOption.getValue()).equals("")) {
            arguments.addAll(Arrays.asList(((String)extraOptionsOption.getValue()).split("\\s+")));
        }

        // Tree output applies only when MUSCLE builds a new alignment, so it is skipped in
        // refine-only mode.
        if(!isRefineOnly()) {
            if(getTree1File() != null) {
                arguments.add("-tree1");
                arguments.add(getTree1File().getAbsolutePath());
            }
            if(getTree2File() != null) {
                arguments.add("-tree2");
                arguments.add(getTree2File().getAbsolutePath());
            }
        }
        return arguments;
    }

    int getMaxIterations() {
        return (Integer)maxIterationsOption.getValue();
    }

    /**
     * Anything other than nucleotide, including an unknown alphabet, is reported as protein.
     */
    public String getAlphabetName() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "dna" : "protein";
    }

    /**
     * Holds the two settings of one kind: the early-iteration option first and the
     * subsequent-iteration option second.
     */
    private static class Pair<T> {
        final T first;
        final T second;

        public Pair(T first, T second) {
            this.first = first;
            this.second = second;
        }

        public T first() {
            return first;
        }

        public T second() {
            return second;
        }
    }

    /**
     * Uses fixed file names inside this instance's private temp directory, created lazily and then
     * cached.
     */
    File getMuscleInputFile() throws IOException {
        if(museInputFile == null) {
            museInputFile = new File(getTempDirectory(), "musclein.fasta");
        }
        return museInputFile;
    }

    File getMuscleOutputFile() throws IOException {
        if(museOutputFile == null) {
            museOutputFile = new File(getTempDirectory(), "muscleout.fasta");
        }
        return museOutputFile;
    }

    private File tempDirectory = null;

    /**
     * Creates a uniquely named temp file, then deletes it and makes a directory at that path,
     * which gives each instance its own directory.
     */
    File getTempDirectory() throws IOException {
        if(tempDirectory == null) {
            tempDirectory = FileUtilities.createTempFile("geneious", "muscle", false);
            tempDirectory.delete();
            tempDirectory.mkdir();
        }
        return tempDirectory;
    }
}
