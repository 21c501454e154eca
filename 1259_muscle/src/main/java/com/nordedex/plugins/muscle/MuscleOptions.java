/*
 * Builds the settings for a MUSCLE alignment run and turns the user's choices into a command-line
 * argument list, an executable path and temporary file locations. The constructor adds options in
 * panel order. Most of them are also registered in allOptions, and several are made to depend on
 * the refine radio button when the input is one existing alignment. buildCommandLine walks
 * allOptions plus the per-alphabet options under their generic flag names, then appends memory,
 * runtime, refine, extra-option and tree-file arguments. Tree files, input/output files and the
 * temp directory are created on first request and cached in fields, so later calls return the same
 * paths.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.DeveloperMode;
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
import com.nordedex.utilities.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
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
     * Options whose own names are used as MUSCLE flags by the generic loop in buildCommandLine,
     * kept in insertion order. Options created by addXxxOption without going through addOption,
     * addAdvancedOption or addOptionPair are not in this list, and that loop never emits them.
     */
    private final List<Option> allOptions = new LinkedList<Option>();
    private final IntegerOption maxIterations;
    private final RadioOption sequenceOrder;
    private final OptionValue stableValue = new OptionValue("stable", "Preserve sequence order", "Sequences in the resulting alignment will be in the same order as those selected.");
    private final OptionValue groupValue = new OptionValue("group", "Group sequences by similarity", "Sequences in the resulting alignment will be grouped according to their similarity.");
    /**
     * Null unless the input is a single alignment; addRefineDependent and isRefineOnly both check
     * for that.
     */
    private final RadioOption<OptionValue> refineOption;
    private final OptionValue refineOnlyValue = new OptionValue("refineOnly", "Refine existing alignment", "Skip first two iterations and begin tree dependent refinement of existing alignment.");
    private final OptionValue realignValue = new OptionValue("realign", "Re-align sequences", "Create a new alignment from the individual sequences in this alignment.");
    private final BooleanOption restrictRuntime;
    /**
     * restrictRuntime and maxHours exist only for nucleotide input and are null otherwise, which
     * buildCommandLine guards against.
     */
    private final DoubleOption maxHours;
    private final BooleanOption useCustomLocation;
    private final ExecutableFileSelectionOption muscleLocation;
    private final IntegerOption maxMemory;
    /**
     * Free text that buildCommandLine appends as one extra argument when it is not empty.
     */
    private StringOption extraOptions;
    private final BooleanOption keepTree1;
    private final BooleanOption keepTree2;
    private final DoubleOption minBestColScore;
    private final DoubleOption minSmoothScore;
    /**
     * Their option names carry a sequence-type prefix, so nucleotide and protein choices are
     * stored apart; buildCommandLine maps them back to -distance1 and -distance2.
     */
    private final OptionPair<ComboBoxOption> distanceMeasures;

    /**
     * Created on first request by getTree1File/getTree2File and reused afterwards.
     */
    private File tree1File = null;
    private File tree2File = null;

    private SequenceDocument.Alphabet alphabet;

    /**
     * Registers both halves of a pair as advanced options in allOptions, leaving their existing
     * descriptions untouched.
     */
    private <OptionType extends Option> OptionPair<OptionType> addOptionPair(OptionPair<OptionType> pair) {
        addOption(true, null, pair.getFirst());
        addOption(true, null, pair.getSecond());
        return pair;
    }


    /**
     * A null description keeps whatever description the option already has. The advanced flag is
     * set on every call, so it replaces any earlier setting.
     */
    private <OptionType extends Option> OptionType addOption(boolean advanced, String description, OptionType option) {
        if (description != null) {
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
     * The beginAlignHorizontally/endAlignHorizontally calls must pair up around each row. The
     * constructor fails with IllegalStateException when the bundled executable cannot be found,
     * because bundledExecutablePath is resolved here.
     */
    public MuscleOptions(AlignmentOperation.InputProperties properties) throws DocumentOperationException {
        super(MuscleOptions.class);
        alphabet = properties.getAlphabet();
        if(properties.isSingleAlignment()) {
            beginAlignHorizontally("", false);
            // Defaults to re-aligning; options passed to addRefineDependent are enabled only while
            // realignValue is selected.
            refineOption = addRadioOption("-refine", "", new OptionValue[]{realignValue, refineOnlyValue}, realignValue, Alignment.HORIZONTAL_ALIGN);
            endAlignHorizontally();
        }
        else {
            refineOption = null;
        }
        // Not advanced, so it shows in the basic panel; with default 8, -maxiters is emitted only
        // when the user picks another value.
        maxIterations = addOption(false, "Maximum number of iterations", addIntegerOption("-maxiters", "Maximum number of Iterations:", 8, 1, Integer.MAX_VALUE));

        beginAlignHorizontally(null, false);
        useCustomLocation = addBooleanOption("useCustomLocation", "Use custom MUSCLE executable:", false);
        File bundledExecutable = new File(bundledExecutablePath());
        // The custom-location chooser starts out with the bundled executable's absolute path.
        muscleLocation = addExecutableFileSelectionOption("muscleLocation", "", muscleExecutableName(), bundledExecutable.getAbsolutePath());
        muscleLocation.setDisabledValue("");
        muscleLocation.setDescription("Location of the " + muscleExecutableName() + " executable if you want to run a different version of MUSCLE than the one bundled with Geneious");
        useCustomLocation.addDependent(muscleLocation, true);
        useCustomLocation.setDescription(muscleLocation.getDescription());

        OperationLocationOptions locationOptions = properties.getLocationOptions();
        if (locationOptions != null) {
            // When the run location changes, the custom path is disabled for a server service and
            // enabled for any other service.
            locationOptions.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                public void locationChanged(GeneiousService geneiousService) {
                    muscleLocation.setEnabled(!(geneiousService instanceof GeneiousServerService));
                }
            });
        }
        endAlignHorizontally();

        // Registered under the flag -maxtrees, so it is emitted only when changed from 1.
        addAdvancedOption("Maximum number of new trees to build in iteration 2",
                addIntegerOption("-maxtrees", "Maximum number of trees to build:", 1, 1, Integer.MAX_VALUE));

        beginAlignHorizontally("Sequence Order:", false);
        // Not added to allOptions, so -stable is never emitted by the generic loop; the choice is
        // read through isStableOrder.
        sequenceOrder = addRadioOption("-stable", "", new OptionValue[]{groupValue, stableValue}, groupValue, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        beginAlignHorizontally("Optimization:", false);
        addAdvancedOption("Use diagonal optimizations. Faster, especially for closely related sequences, but may be less accurate.",
                addBooleanOption("-diags", "Diagonal", false));
        // The box reads "Anchor" and defaults to ticked, but its flag is -noanchors. Since only
        // non-default values are emitted, unticking it produces a bare "-noanchors" argument.
        addAdvancedOption("Use anchor optimization in tree dependent refinement iterations",
                addBooleanOption("-noanchors", "Anchor", true));
        endAlignHorizontally();

        beginAlignHorizontally("Keep tree from:", false);
        // The keep-tree boxes are not in allOptions; they only decide whether
        // getTree1File/getTree2File create files.
        keepTree1 = addBooleanOption("keepTree1", "Iteration 1", false);
        keepTree1.setDescription("Keep tree from first iteration");
        addRefineDependent(keepTree1);
        keepTree2 = addBooleanOption("keepTree2", "Iteration 2", false);
        keepTree2.setDescription("Keep tree from second iteration");
        addRefineDependent(keepTree2);
        endAlignHorizontally();


        // Sum-of-pairs scoring and the -center parameter are offered only for protein input, with
        // -center made a dependent of -sp.
        if (alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            beginAlignHorizontally("Profile score:", true);
            ((BooleanOption)addAdvancedOption("Use sum-of-pairs protein profile score rather than log-expectation.",
                    addBooleanOption("-sp", "Sum of pairs", false))).
                    addDependent((DoubleOption) addAdvancedOption("Center parameter.  Should be negative.",
                            addDoubleOption("-center", "Center parameter:", -1.0, -100.0, 0.0)), false);
            endAlignHorizontally();
        }

        // First-stage distance choices. The default is index 0 (kmer4_6) for nucleotide input and
        // index 1 (kmer6_6) otherwise.
        OptionValue[] allDistanceMeasures = new OptionValue[]{
                new OptionValue("kmer4_6", "kmer4_6"),
                new OptionValue("kmer6_6", "kmer6_6"),
                new OptionValue("kmer20_3", "kmer20_3"),
                new OptionValue("kmer20_4", "kmer20_4"),
                new OptionValue("kbit20_3", "kbit20_3")
        };

        OptionValue[] distMeasures;
        // Pairwise input also offers k-mer measures for later iterations; other input offers only
        // the two percent-identity measures.
        if (properties.isPairwise()) {
            distMeasures = new OptionValue[]{
                new OptionValue("kmer6_6", "kmer6_6"),
                new OptionValue("kmer20_3", "kmer20_3"),
                new OptionValue("kmer20_4", "kmer20_4"),
                new OptionValue("kbit20_3", "kbit20_3"),
                new OptionValue("pctidkimura", "pctid_kimura"),
                new OptionValue("pctidlog", "pctid_log")
            };
        }
        else {
            distMeasures = new OptionValue[] {
                    new OptionValue("pctidkimura", "pctid_kimura"),
                    new OptionValue("pctidlog", "pctid_log")
            };
        }

        beginAlignHorizontally("Distance measure:", true);
        // Any alphabet other than nucleotide is treated as amino acid here.
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;

        // Both defaults for the subsequent stage resolve to pctidkimura: index 4 in the six-entry
        // pairwise array, index 0 in the two-entry array.
        distanceMeasures = new OptionPair<ComboBoxOption>(
                addComboBoxOption(sequenceType+"-distance1",
                        "Iteration 1:",
                        allDistanceMeasures,
                        sequenceType == SequenceType.NUCLEOTIDE ? allDistanceMeasures[0] : allDistanceMeasures[1]),

                addComboBoxOption(sequenceType + "-distance2",
                        "Subsequent:",
                        distMeasures,
                        distMeasures[properties.isPairwise() ? 4 : 0]));


        // Only the first-stage distance follows the refine choice; the subsequent one stays
        // enabled in refine-only mode.
        addRefineDependent(distanceMeasures.getFirst());
        endAlignHorizontally();

        OptionValue[] clusterMethods = new OptionValue[] {
                new OptionValue("upgma", "UPGMA"),
                new OptionValue("upgmb", "UPGMB"),
                new OptionValue("neighborjoining", "Neighbor joining")
        };
        // addComboPair only creates the combos, so addOptionPair is needed to put -cluster1 and
        // -cluster2 into allOptions. The default is UPGMB for both.
        OptionPair<ComboBoxOption> clusterOptions = addComboPair("-cluster", "Clustering method:", clusterMethods, clusterMethods[1]);
        addOptionPair(clusterOptions);

        OptionValue[] rootMethods = new OptionValue[] {
                new OptionValue("pseudo", "pseudo"),
                new OptionValue("midlongestspan", "midlongestspan"),
                new OptionValue("minavgleafdist", "minavgleafdist")
        };
        // The default is pseudo for both stages, so -root1/-root2 appear only when changed.
        OptionPair<ComboBoxOption> rootOptions = addComboPair("-root", "Tree Rooting method:", rootMethods, rootMethods[0],
                "<html>Choose between:" +
                "<br>Using a pseudo-root (last node created)" +
                "<br>Minimizing the average branch weight, as used by CLUSTALW" +
                "<br>Locating the root at the center of the longest span</html>");
        addOptionPair(rootOptions);


        OptionValue[] weightSchemes = new OptionValue[] {
                new OptionValue("none", "none"),
                new OptionValue("henikoff", "Henikoff & Henikoff"),
                new OptionValue("henikoffpb", "PSI-BLAST H & H"),
                new OptionValue("gsc", "GSC"),
                new OptionValue("clustalw", "CLUSTALW"),
                new OptionValue("threeway", "Gotoh threeway")
        };
        // Defaults to the CLUSTALW scheme at index 4.
        OptionPair<ComboBoxOption> weightingSchemeOptions =
                addComboPair("-weight", "Sequence weighting scheme:", weightSchemes, weightSchemes[4]);
        addOptionPair(weightingSchemeOptions);

        OptionValue[] terminalGapOptions = new OptionValue[] {
                new OptionValue("full", "Full penalty"),
                new OptionValue("half", "Half penalty"),
                new OptionValue("ext", "Gap open score of 0")
        };


        OptionValue[] scoreOptions = new OptionValue[] {
                new OptionValue("sp", "sp"),
                new OptionValue("spf", "spf"),
                new OptionValue("spm", "spm"),
                new OptionValue("dp", "dp"),
                new OptionValue("ps", "ps"),
                new OptionValue("xp", "xp")
        };
        // Terminal gaps default to half penalty (index 1) and the objective score defaults to spm
        // (index 2).
        beginAlignHorizontally("", true);
        addAdvancedOption("<html><b>full penalty:</b> Terminal gaps penalized with full penalty<br>" +
                "<b>half penalty:</b> Terminal gaps penalized with half penalty<br>" +
                "<b>gap extension only:</b> No gap open penalty for terminal gaps (only gap extension)" +
                "<html>",
                addComboBoxOption("-termgaps", "Terminal gaps", Arrays.asList(terminalGapOptions), terminalGapOptions[1]));
        addAdvancedOption( "<html>Objective score used by tree dependent refinement:" +
                "<br>Sum-of-pairs score" +
                "<br>Sum-of-pairs score (dimer approximation)" +
                "<br>sp for < 100 sequences, otherwise spf" +
                "<br>Dynamic pogramming score" +
                "<br>Average profile-sequence score" +
                "<br>Cross profile score" +
                "<br></html>",
                addComboBoxOption("-objscore", "          Objective score", Arrays.asList(scoreOptions), scoreOptions[2]));
        endAlignHorizontally();

        beginAlignHorizontally("", true);
        // Anchor spacing is limited to 1..1000 and gap open to -1000..0, with defaults 32 and
        // -1.0.
        addAdvancedOption( "Minimum spacing between anchor columns",
                addIntegerOption("-anchorspacing", "Anchor spacing:", 32, 1, 1000));
        addAdvancedOption("The gap open score.  Must be negative.",
                addDoubleOption("-gapopen", "Gap open score:", -1.0, -1000.0, 0.0));
        endAlignHorizontally();

        beginAlignHorizontally("Diagonals:", true);
        addAdvancedOption( "Minimum length of diagonal",
                addIntegerOption("-diaglength", "Min length:", 24, 1, 1000));
        addAdvancedOption("Discard this many positions at ends of diagonal",
                addIntegerOption("-diagmargin", "Margin:", 5, 1, 1000));
        endAlignHorizontally();
        beginAlignHorizontally("Minimum column anchor scores:", true);
        // The defaults depend on the alphabet: 90.0 for nucleotide, 2.0 otherwise. These options
        // are left out of allOptions and are added in buildCommandLine under the plain flag name.
        minBestColScore = addDoubleOption(sequenceType + "-minbestcolscore",
                                          "Min best:",
                                          sequenceType.equals(SequenceType.NUCLEOTIDE) ? 90.0 : 2.0,
                                          0.0,
                                          1000000.0);
        minBestColScore.setDescription("Minimum score a column must have to be an anchor");

        // Defaults to 90.0 for nucleotide and 1.0 otherwise; it is renamed to -minsmoothscore in
        // buildCommandLine.
        minSmoothScore = addDoubleOption(sequenceType + "-minsmoothscore",
                                         "Min smoothed:",
                                         sequenceType.equals(SequenceType.NUCLEOTIDE) ? 90.0 : 1.0,
                                         0.0,
                                         1000000.0);
        minSmoothScore.setDescription("Minimum smoothed score a column must have to be an anchor");
        endAlignHorizontally();

        beginAlignHorizontally("Hydrophobicity:", true);
        addAdvancedOption("Multiplier for gap open/close penalties in hydrophobic regions",
                addDoubleOption( "-hydrofactor", "Multiplier:", 1.2, 0.0, 1000.0));
        addAdvancedOption("Window size for determining whether a region is hydrophbic",
                addIntegerOption("-hydro", "Window size:", 5, 1, 1000));
        endAlignHorizontally();

        // Not in allOptions; buildCommandLine always emits -maxmb with this value, even at the
        // default of 500.
        maxMemory = addIntegerOption("-maxmb", "Maximum Memory (MB):", 500, 50, 1000000);
        maxMemory.setDescription("Maximum memory to allocation in MB");
        maxMemory.setAdvanced(true);

        Option hoursLabel = null;
        // The runtime limit and its trailing "hours" label are built only for nucleotide input.
        if (SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
            beginAlignHorizontally("", false);
            restrictRuntime = addBooleanOption("restrictRuntime", "Quit and return best alignment found if not finished after", false);
            // maxHours is not in allOptions; buildCommandLine emits it only while restrictRuntime
            // is ticked.
            maxHours = addDoubleOption("-maxhours", "", 1.0, 0.1, Double.MAX_VALUE);
            maxHours.setDescription("Maximum time to run in hours.  The actual time may exceed the requested limit by a few minutes.  Decimals are allowed, so 1.5 means one hour and 30 minutes");
            restrictRuntime.addDependent(maxHours, true);

            hoursLabel = addLabel("hours");

            endAlignHorizontally();
        }
        else {
            restrictRuntime = null;
            maxHours = null;
        }


        this.extraOptions = addStringOption("extraOptions", "Extra Options:", "");
        extraOptions.setDescription("Any additional MUSCLE command-line options");

        // Forces these options into the advanced section after they were added. restrictRuntime,
        // maxHours and hoursLabel are null for non-nucleotide input.
        for (Option option : new NullIgnoringList<Option>(
                useCustomLocation, muscleLocation,
                sequenceOrder,
                restrictRuntime, maxHours, hoursLabel,
                extraOptions,
                minBestColScore, minSmoothScore,
                distanceMeasures.getFirst(), distanceMeasures.getSecond(),
                sequenceOrder,
                keepTree1, keepTree2
                )) {
            option.setAdvanced(true);
        }
    }

    @Override
    protected JPanel createPanel() {
        for(Option o : getOptions()) {
            if(o instanceof ComboBoxOption) {
                JComboBox comboBox = (JComboBox)o.getComponent();
                comboBox.setPrototypeDisplayValue("half penalty");
            }
        }

        return super.createPanel();
    }

    private OptionPair<ComboBoxOption> addComboPair(String namePrefix, String label, OptionValue[] values, OptionValue defaultValue) {
        return addComboPair(namePrefix, label, values, defaultValue, null);
    }

    /**
     * Creates two combos named namePrefix+"1" and namePrefix+"2" that share the values and
     * default, placed in one row. Only the first is tied to the refine choice. The pair is not put
     * in allOptions here, so callers must pass it to addOptionPair.
     */
    private OptionPair<ComboBoxOption> addComboPair(String namePrefix,
                                                    String label,
                                                    OptionValue[] values,
                                                    OptionValue defaultValue,
                                                    String description) {
        beginAlignHorizontally(label, true);
        ComboBoxOption first = addComboBoxOption(namePrefix + "1", "Iteration 1 & 2:", values, defaultValue);
        ComboBoxOption second = addComboBoxOption(namePrefix + "2", "Subsequent:", values, defaultValue);
        first.setAdvanced(true);
        second.setAdvanced(true);
        if (description != null) {
            first.setDescription(description);
            second.setDescription(description);
        }
        addRefineDependent(first);
        endAlignHorizontally();
        return new OptionPair<ComboBoxOption>(first, second);
    }

    /**
     * Does nothing without a refine option. Otherwise the option is enabled only while re-align is
     * selected, so in refine-only mode buildCommandLine skips it through its isEnabled check.
     */
    private void addRefineDependent(Option option) {
        if (refineOption != null) {
            refineOption.addDependent(realignValue, option, false);
        }
    }

    private static String muscleExecutableName() {
        return "muscle" + (SystemUtilities.isWindows() ? ".exe" : "");
    }

    /**
     * Looks up the platform-specific binary as a class resource. The URL's file part has "%20"
     * turned back into spaces before the absolute path is built. When the resource is absent, the
     * exception message gains a directory diagnosis only in developer mode.
     */
    private static String bundledExecutablePath() {
        String execFileName = platformExecutableName();
        URL executable = MuscleOptions.class.getResource(execFileName);
        if (executable != null) {
            return new File(executable.getFile().replace("%20", " ")).getAbsolutePath();
        }
        else {
            if (DeveloperMode.isEnabled()) {
                throw new IllegalStateException("MUSCLE executable is missing. " + missingExecutableMessage(execFileName));
            }
            else {
                throw new IllegalStateException("MUSCLE executable is missing");
            }
        }
    }

    /**
     * File.list returns null for a path that is not a listable directory, so that case gets its
     * own message before the contents are joined.
     */
    private static String missingExecutableMessage(String executableName) {
        String pluginsDirectory = bundledPluginsDir();
        File file = new File(pluginsDirectory);
        if (file.exists()) {
            if (file.list() == null) {
                return "The directory exists but there are no files in it";
            }
            else {
                List<String> fileList = new ArrayList<String>();
                fileList.addAll(Arrays.asList(file.list()));
                return "The directory does not contain " + executableName + " but it does contain " + StringUtilities.humanJoin(fileList);
            }
        }
        else {
            return "The directory does not exist: " + pluginsDirectory;
        }
    }

    /**
     * The path is user.dir/bundledPlugins/<full class name> followed by each package segment, and
     * the loop stops before the class name. Example: class x.y.Z gives
     * user.dir/bundledPlugins/x.y.Z/x/y.
     */
    private static String bundledPluginsDir() {
        String pluginPackage = MusclePlugin.class.getName();
        String[] pieces = pluginPackage.split("\\.");
        String path = System.getProperty("user.dir") + File.separator + "bundledPlugins" + File.separator + pluginPackage;
        for (int i = 0; i < pieces.length - 1; i++) {
            path += File.separator + pieces[i];
        }
        return path;
    }

    /**
     * Resource name of the bundled binary for the detected platform; any unlisted platform falls
     * back to "muscle".
     */
    private static String platformExecutableName() {
        switch (PlatformDetector.getPlatform()) {
            case Linux:
                return "muscle_linux";
            case MacOS:
                return "muscle_mac";
            case SolarisSparc:
                return "muscle_solaris_sparc";
            case SolarisX86:
                return "muscle_solaris_x86";
            case Windows:
                return "muscle.exe";
            default:
                return "muscle";
        }
    }

    /**
     * On a server the bundled binary is always used and the custom location is ignored; elsewhere
     * the custom path is used only when its box is ticked.
     */
    String getExecutablePath() {
        if (Geneious.isServer()) {
            return bundledExecutablePath();
        }
        else {
            if (useCustomLocation.getValue()) {
                return muscleLocation.getValue();
            }
            else {
                return bundledExecutablePath();
            }
        }
    }

    /**
     * Returns null in refine-only mode or when the tree is not kept. Otherwise it creates a temp
     * file once, marks it for deletion at JVM exit and caches it, so repeated calls give the same
     * file.
     */
    File getTree1File() throws DocumentOperationException {
        try {
            if (tree1File == null) {
                if (!isRefineOnly() && keepTree1.getValue()) {
                    tree1File = File.createTempFile("tree1", ".tree");
                    tree1File.deleteOnExit();
                }
            }
            return tree1File;
        }
        catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    File getTree2File() throws DocumentOperationException {
        try {
            if (tree2File == null) {
                if (!isRefineOnly() && keepTree2.getValue()) {
                    tree2File = File.createTempFile("tree2", ".tree");
                    tree2File.deleteOnExit();
                }
            }
            return tree2File;
        }
        catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    boolean isStableOrder() {
        // True only when the stable value is selected.
        return sequenceOrder != null && sequenceOrder.getValue().equals(stableValue);
    }

    boolean isRefineOnly() {
        // Without a refine option the input is not one alignment, so refinement-only is never
        // reported.
        if(refineOption == null) {
            return false;
        }
        return refineOption.getValue().equals(refineOnlyValue);
    }

    List<String> buildCommandLine() throws DocumentOperationException {
        // Keyed by flag name, in allOptions order; the four entries put after the loop add the
        // per-alphabet options under their generic flags.
        Map<String, Option> options = new LinkedHashMap<String, Option>();
        for(Option option : allOptions) {
            options.put(option.getName(), option);
        }

        options.put("-distance1", distanceMeasures.getFirst());
        options.put("-distance2", distanceMeasures.getSecond());
        options.put("-minbestcolscore", minBestColScore);
        options.put("-minsmoothscore", minSmoothScore);

        List<String> commandLine = new ArrayList<String>();
        for (String optionName : options.keySet()) {
            Option option = options.get(optionName);
            // Only enabled options whose value differs from the default are emitted. A
            // BooleanOption becomes a bare flag; any other option adds its value's toString.
            // Example: -maxiters set to 16 gives "-maxiters", "16", while the default 8 gives
            // nothing.
            if (option.isEnabled() && !option.getValue().equals(option.getDefaultValue())) {
                commandLine.add(optionName);
                if (!(option instanceof BooleanOption)) {
                    commandLine.add(option.getValue().toString());
                }
            }
        }
        if ( restrictRuntime != null && restrictRuntime.getValue() ) {
            // The value goes through Double.toString, so 1.5 hours gives "-maxhours", "1.5".
            commandLine.addAll(Arrays.asList(maxHours.getName(), Double.toString(maxHours.getValue())));
        }
        commandLine.add("-maxmb");
        commandLine.add(maxMemory.getValue().toString());
        if (isRefineOnly()) {
            // The refine radio's name, -refine, is passed as a bare flag.
            commandLine.add(refineOption.getName());
        }

        if (!extraOptions.getValue().equals("")) {
            // The whole text is added as one list element, without splitting on spaces.
            commandLine.add(extraOptions.getValue());
        }

        // Tree output is requested only when not refining. The second getTree1File/getTree2File
        // call returns the file cached by the first.
        if (!isRefineOnly()) {
            if (getTree1File() != null) {
                commandLine.add("-tree1");
                commandLine.add(getTree1File().getAbsolutePath());
            }
            if (getTree2File() != null) {
                commandLine.add("-tree2");
                commandLine.add(getTree2File().getAbsolutePath());
            }
        }
        return commandLine;
    }

    int getMaxIterations() {
        return maxIterations.getValue();
    }

    /**
     * Immutable holder for the first-stage and subsequent-stage versions of one setting.
     */
    private static class OptionPair<T> {
        final T first;
        final T second;

        public OptionPair(T first, T second) {
            this.first = first;
            this.second = second;
        }

        public T getFirst() {
            return first;
        }

        public T getSecond() {
            return second;
        }
    }

    public String getAlphabetName() {
        // Every alphabet other than nucleotide maps to "protein".
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "dna" : "protein";
    }

    /**
     * Fixed file names inside the shared temp directory, resolved once and cached.
     */
    private File inputFile;
    private File outputFile;

    File getInputFile() throws IOException {
        if(inputFile == null) {
            inputFile = new File(getTempDir(), "musclein.fasta");
        }
        return inputFile;
    }

    File getOutputFile() throws IOException {
        if(outputFile == null) {
            outputFile = new File(getTempDir(), "muscleout.fasta");
        }
        return outputFile;
    }

    private File tempDir = null;

    /**
     * Creates a uniquely named temp file, then deletes it and makes a directory at the same path.
     * The result is cached, so the input and output files share one directory.
     */
    File getTempDir() throws IOException {
        if (tempDir == null) {
            tempDir = FileUtilities.createTempFile("geneious", "muscle", false);
            tempDir.delete();
            tempDir.mkdir();
        }
        return tempDir;
    }

}
