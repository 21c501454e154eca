/*
 * Builds the option panel for a MUSCLE run and turns the chosen values into a command-line
 * argument list. The constructor inspects the selection to tell alignment, list and multi-document
 * input apart and to choose nucleotide or protein, then adds options whose names are mostly MUSCLE
 * flags. Options registered through standardOption are kept in standardOptions, which getArguments
 * walks to emit each enabled flag whose value differs from its default. Memory, runtime, order,
 * refinement, extra text and tree files are outside that list and are appended by hand afterwards.
 * Tree files are created lazily by their getters and cached in fields, so repeated calls return
 * the same path.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

/**
 * Defines Options for MUSCLE
 *
 */
final class MuscleOptions extends Options {

    /**
     * Options whose own name is emitted as a flag by getArguments; insertion order fixes the order
     * of those flags.
     */
    private final List<Option> standardOptions = new LinkedList<Option>();

    private final IntegerOption maxIters;
    private final RadioOption stableOrder;
    private final OptionValue stableOrderValue = new OptionValue("stable", "Preserve sequence order", "Sequences in the resulting alignment will be in the same order as those selected.");
    private final OptionValue groupOrderValue = new OptionValue("group", "Group sequences by similarity", "Sequences in the resulting alignment will be grouped according to their similarity.");
    /**
     * Present only for a single alignment input and null otherwise, which makes isRefinementOnly
     * false and addNotJustRefinementDependent do nothing.
     */
    private final RadioOption<OptionValue> refinementOnly;
    private final OptionValue refineValue = new OptionValue("refineOnly", "Refine existing alignment",
            "Skip first two iterations and begin tree dependent refinement of existing alignment.");
    private final OptionValue refineNotValue = new OptionValue("realign", "Re-align sequences",
            "Create a new alignment from the individual sequences in this alignment.");

    /**
     * Not in standardOptions: getArguments adds -maxhours itself whenever this box is ticked.
     */
    private final BooleanOption restrictRuntimeOption;
    private final DoubleOption maxRuntimeHoursOption;

    private final ExecutableFileSelectionOption executableLocation;
    /**
     * Always emitted as -maxmb with its value, even at the 500 MB default.
     */
    private final Options.IntegerOption memoryOption;

    /**
     * Free text that getArguments appends as one argument when it is not empty.
     */
    private StringOption extraOptions;

    /**
     * Not passed as flags; these only decide whether getTree1File and getTree2File create
     * temporary tree files.
     */
    private final BooleanOption keepTree1;
    private final BooleanOption keepTree2;

    /**
     * Their names carry a sequence type prefix, so getArguments maps them to the bare
     * -minbestcolscore and -minsmoothscore flags.
     */
    private final DoubleOption minBestColScore;
    private final DoubleOption minSmoothScore;

    // distance settings for the first iteration and for subsequent iterations
    private final OptionPair<ComboBoxOption> distance;

    // ****************** file options ********************
    private File tree1 = null;
    /**
     * Like tree1, this stays null until its getter first creates it, and is reused after that.
     */
    private File tree2 = null;

    // ******************* defaults *********************
    private static final int DEFAULT_MAX_VALUE = 1000;

    /**
     * Registers both combos of a pair as advanced standard options, so flags such as -cluster1 and
     * -cluster2 can reach the command line.
     */
    private <OptionType extends Option> OptionPair<OptionType> standardOptionPair(OptionPair<OptionType> pair) {
        standardOption(true, null, pair.first());
        standardOption(true, null, pair.second());
        return pair;
    }

    /**
     * Sets the description when one is given, marks the option advanced or not and adds it to
     * standardOptions; it returns the option so it can wrap an add call inline.
     */
    private <OptionType extends Option> OptionType standardOption(boolean isAdvanced, String description, OptionType option) {
        if (description != null) {
            option.setDescription(description);
        }
        standardOptions.add(option);
        option.setAdvanced(isAdvanced);
        return option;
    }

    /**
     * Shortcut that always marks the option advanced.
     */
    private <OptionType extends Option> OptionType standardOption(String description, OptionType option) {
        return standardOption(true, description, option);
    }

    public MuscleOptions(AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        super(MuscleOptions.class);

        // Set defaults depending on input docs
        boolean alignmentInput = annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass());
        // A single document that is not an alignment is treated as a sequence list, the only other
        // single-document selection allowed; the cast below depends on that.
        boolean sequenceListInput = !alignmentInput && annotatedDocuments.length == 1;
        SequenceType sequenceType;
        if (alignmentInput) {
            AnnotatedPluginDocument pluginDocument = annotatedDocuments[0];
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument.getDocument();
            // The type of the whole alignment is taken from its first sequence.
            sequenceType = alignment.getSequence(0) instanceof NucleotideSequenceDocument ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        } else if (sequenceListInput) {
            SequenceListDocument list = (SequenceListDocument)annotatedDocuments[0].getDocument();
            // A kind needs more than one sequence to count as present. For example, 3 nucleotide
            // and 1 protein sequence gives NUCLEOTIDE without error, while 3 and 2 throws.
            if(list.getNucleotideSequences().size() > 1) {
                sequenceType = SequenceType.NUCLEOTIDE;
                if(list.getAminoAcidSequences().size() > 1) {
                    throw new DocumentOperationException("You need to select a list of either nucleotide or protein sequences, not a mixture of both");
                }
            }
            else {
                sequenceType = SequenceType.AMINO_ACID;
                if(list.getNucleotideSequences().size() > 1) {
                    throw new DocumentOperationException("You need to select a list of either nucleotide or protein sequences, not a mixture of both");
                }
            }

        } else {
            // With several documents, the first document's class decides the type for all of them.
            sequenceType = NucleotideSequenceDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        }

        // refinementOnly is assigned here, before any addNotJustRefinementDependent call. A call
        // made earlier would read it as null and link nothing.
        if (alignmentInput) {
            beginAlignHorizontally("", false);
            refinementOnly = addRadioOption("-refine", "", new OptionValue[]{refineNotValue, refineValue}, refineNotValue, Alignment.HORIZONTAL_ALIGN);
            endAlignHorizontally();
        } else {
            refinementOnly = null;
        }
        // Shown outside the advanced section, with a minimum of 1 and a default of 8. It is
        // emitted as -maxiters only when changed and is read back by getMaxNumberOfIterations.
        maxIters = standardOption(false, "Maximum number of iterations", addIntegerOption("-maxiters", "Maximum number of Iterations:", 8, 1, Integer.MAX_VALUE));
        // The default location is the platform-specific bundled executable, resolved to an
        // absolute path.
        final File executableFile = new File(getMuscleExecutableBundeledWithGeneiousName());
        executableLocation = addExecutableFileSelectionOption("muscleLocation", "MUSCLE executable location:",
                getMuscleExecutableName(), executableFile.getAbsolutePath());
        executableLocation.setDescription("Location of the " + getMuscleExecutableName() + " executable");

        standardOption("Maximum number of new trees to build in iteration 2",
                addIntegerOption("-maxtrees", "Maximum number of trees to build:", 1, 1, Integer.MAX_VALUE));

        // sequences
        beginAlignHorizontally("Sequence Order:", false);
        // Defaults to grouping; only the stable choice adds -stable, and it is added by hand in
        // getArguments.
        stableOrder = addRadioOption("-stable", "", new OptionValue[]{groupOrderValue, stableOrderValue}, groupOrderValue, Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        // iteration options
        beginAlignHorizontally("Optimization:", false);
        standardOption("Use diagonal optimizations. Faster, especially for closely related sequences, but may be less accurate.",
                addBooleanOption("-diags", "Diagonal", false));
        // This box is checked by default, so it is left out at the default. Unchecking it emits
        // -noanchors, because a boolean option emits only its name when it differs from its
        // default.
        standardOption("Use anchor optimization in tree dependent refinement iterations",
                addBooleanOption("-noanchors", "Anchor", true));
        endAlignHorizontally();

        beginAlignHorizontally("Keep tree from:", false);
        // These names have no dash; the options are not in standardOptions, so the flag loop never
        // sees them.
        keepTree1 = addBooleanOption("keepTree1", "1st Iteration", false);
        keepTree1.setDescription("Keep tree from first iteration");
        addNotJustRefinementDependent(keepTree1);
        keepTree2 = addBooleanOption("keepTree2", "2nd Iteration", false);
        keepTree2.setDescription("Keep tree from second iteration");
        addNotJustRefinementDependent(keepTree2);
        endAlignHorizontally();

        // DP alignment settings
        if (sequenceType.equals(SequenceType.AMINO_ACID)) {
            beginAlignHorizontally("Profile score:", true);
            BooleanOption spOption = standardOption("Use sum-of-pairs protein profile score rather than log-expectation.",
                    addBooleanOption("-sp", "Sum of pairs", false
                    ));
            // Links the center value to the sum-of-pairs box through addDependent.
            spOption.addDependent(standardOption("Center parameter.  Should be negative.",
                    addDoubleOption("-center", "Center parameter:", -1.0, -100.0, 0.0)), false);
            endAlignHorizontally();
        }

        // shared starting tree
        final OptionValue[] distance1Values = new OptionValue[]{
                new OptionValue("kmer4_6", "kmer4_6"),
                new OptionValue("kmer6_6", "kmer6_6"),
                new OptionValue("kmer20_3", "kmer20_3"),
                new OptionValue("kmer20_4", "kmer20_4"),
                new OptionValue("kbit20_3", "kbit20_3"),
        };


        // True when exactly two documents are selected or a single alignment holds two sequences;
        // a list of two sequences does not count.
        final boolean twoSequences = (annotatedDocuments.length == 2 || (alignmentInput && ((SequenceAlignmentDocument) annotatedDocuments[0].getDocument()).getSequences().size() == 2));
        final OptionValue[] distance2Values;
        // With two sequences, the second-distance choices also include the kmer measures; larger
        // inputs get only the two pctid measures.
        if (twoSequences) {
            distance2Values = new OptionValue[]{
                    new OptionValue("kmer6_6", "kmer6_6"),
                    new OptionValue("kmer20_3", "kmer20_3"),
                    new OptionValue("kmer20_4", "kmer20_4"),
                    new OptionValue("kbit20_3", "kbit20_3"),
                    new OptionValue("pctidkimura", "pctid_kimura"),
                    new OptionValue("pctidlog", "pctid_log"),
            };
        } else {
            distance2Values = new OptionValue[]{
                    new OptionValue("pctidkimura", "pctid_kimura"),
                    new OptionValue("pctidlog", "pctid_log"),
            };
        }

        beginAlignHorizontally("Distance measure:", true);
        // Both names get the sequence type as a prefix. The first default is kmer4_6 for
        // nucleotides and kmer6_6 for proteins. The second default is pctidkimura either way:
        // index 4 of the six values or index 0 of the two.
        distance = new OptionPair<ComboBoxOption>(
                addComboBoxOption(sequenceType + "-distance1", "1st Iteration:", distance1Values, sequenceType == SequenceType.NUCLEOTIDE ? distance1Values[0] : distance1Values[1]),
                addComboBoxOption(sequenceType + "-distance2", "Subsequent iterations:", distance2Values, distance2Values[twoSequences ? 4 : 0]));
        // Only the first distance is tied to the re-align choice, as the combo helper also does
        // for its pairs.
        addNotJustRefinementDependent(distance.first());
        endAlignHorizontally();

        final OptionValue[] clusterMethodValues = new OptionValue[]{
                new OptionValue("upgma", "UPGMA"),
                new OptionValue("upgmb", "UPGMB"),
                new OptionValue("neighborjoining", "Neighbor joining"),
        };

        // Produces -cluster1 and -cluster2, both defaulting to UPGMB, index 1.
        standardOptionPair(addFirstTwoAndSubsequentCombos("-cluster",
                "Clustering method:",
                clusterMethodValues, clusterMethodValues[1]));

        // root option
        final OptionValue[] rootingSpanningValues = new OptionValue[]{
                new OptionValue("pseudo", "pseudo"),
                new OptionValue("midlongestspan", "midlongestspan"),
                new OptionValue("minavgleafdist", "minavgleafdist"),
        };
        // Produces -root1 and -root2, both defaulting to pseudo and sharing the HTML description.
        standardOptionPair(addFirstTwoAndSubsequentCombos("-root",
                "Tree Rooting method:", rootingSpanningValues, rootingSpanningValues[0],
                "<html>Choose between:" +
                        "<br>Using a pseudo-root (last node created)" +
                        "<br>Minimizing the average branch weight, as used by CLUSTALW" +
                        "<br>Locating the root at the center of the longest span" +
                        "</html>"
        ));

        final OptionValue[] weightOptionValues = new OptionValue[]{
                new OptionValue("none", "none"),
                new OptionValue("henikoff", "Henikoff & Henikoff"),
                new OptionValue("henikoffpb", "PSI-BLAST H & H"),
                new OptionValue("gsc", "GSC"),
                new OptionValue("clustalw", "CLUSTALW"),
                new OptionValue("threeway", "Gotoh threeway"),
        };
        // Both weighting combos default to CLUSTALW, index 4.
        standardOptionPair(addFirstTwoAndSubsequentCombos("-weight", "Sequence weighting scheme:",
                weightOptionValues, weightOptionValues[4]));

        final OptionValue[] termgapOptionValues = new OptionValue[]{
                new OptionValue("full", "Full penalty"),
                new OptionValue("half", "Half penalty"),
                new OptionValue("ext", "Gap open score of 0"),
        };

        // tree dependent refinement options
        final OptionValue[] tdrOptionValues = new OptionValue[]{
                new OptionValue("sp", "sp"),
                new OptionValue("spf", "spf"),
                new OptionValue("spm", "spm"),
                new OptionValue("dp", "dp"),
                new OptionValue("ps", "ps"),
                new OptionValue("xp", "xp"),
        };

        beginAlignHorizontally("", true);

        // Half penalty is the default, so -termgaps is emitted only for full or ext.
        standardOption(
                "<html><b>full penalty:</b> Terminal gaps penalized with full penalty" +
                        "<br><b>half penalty:</b> Terminal gaps penalized with half penalty" +
                        "<br><b>gap extension only:</b> No gap open penalty for terminal gaps (only gap extension)" +
                        "<html>"
                , addComboBoxOption("-termgaps", "Terminal gaps", Arrays.asList(termgapOptionValues), termgapOptionValues[1]));
        // The objective score defaults to spm, index 2.
        standardOption(
                "<html>Objective score used by tree dependent refinement:" +
                        "<br>Sum-of-pairs score" +
                        "<br>Sum-of-pairs score (dimer approximation)" +
                        "<br>sp for < 100 sequences, otherwise spf" +
                        "<br>Dynamic pogramming score" +
                        "<br>Average profile-sequence score" +
                        "<br>Cross profile score" +
                        "<br></html>", addComboBoxOption("-objscore", "          Objective score", Arrays.asList(tdrOptionValues), tdrOptionValues[2]));
        endAlignHorizontally();

        beginAlignHorizontally("", true);
        // Range 1 to 1000 with a default of 32; like every standard option, it is emitted only
        // when changed.
        standardOption("Minimum spacing between anchor columns", addIntegerOption("-anchorspacing", "Anchor spacing:", 32, 1, 1000));
        standardOption("The gap open score.  Must be negative.",
                addDoubleOption("-gapopen", "Gap open score:", -1.0, -1000.0, 0.0));
        endAlignHorizontally();

        beginAlignHorizontally("Diagonals:", true);
        standardOption("Minimum length of diagonal", addIntegerOption("-diaglength", "Minimum length:", 24, 1, 1000));

        standardOption("Discard this many positions at ends of diagonal", addIntegerOption("-diagmargin", "Margin:", 5, 1, 1000));
        endAlignHorizontally();

        // min best, and min smooth score
        beginAlignHorizontally("Minimum column anchor scores:", true);
        // Defaults are 90 for nucleotides and 2 for proteins; the smoothed score below defaults to
        // 90 and 1.
        minBestColScore = addDoubleOption(sequenceType + "-minbestcolscore", "Minimum best:", (sequenceType).equals(SequenceType.NUCLEOTIDE) ? 90.0 : 2.0, 0.0, 1000000.0);
        minBestColScore.setDescription("Minimum score a column must have to be an anchor");
        minSmoothScore = addDoubleOption(sequenceType + "-minsmoothscore", "Minimum smoothed:", (sequenceType).equals(SequenceType.NUCLEOTIDE) ? 90.0 : 1.0, 0.0, 1000000.0);
        minSmoothScore.setDescription("Minimum smoothed score a column must have to be an anchor");
        endAlignHorizontally();

        // hydropobicity
        beginAlignHorizontally("Hydrophobicity:", true);
        standardOption("Multiplier for gap open/close penalties in hydrophobic regions",
                addDoubleOption("-hydrofactor", "Multiplier:", 1.2, 0.0, 1000.0));
        standardOption("Window size for determining whether a region is hydrophbic", addIntegerOption("-hydro", "Window size:", 5, 1, 1000));
        endAlignHorizontally();

        // The lower bound is 50 MB; this is not a standard option and is added explicitly in
        // getArguments.
        memoryOption = addIntegerOption("-maxmb", "Maximum Memory (MB):", 500, 50, 1000000);
        memoryOption.setDescription("Maximum memory to allocation in MB");
        memoryOption.setAdvanced(true);

        // add in the "not perform more than x time"
        beginAlignHorizontally("", false);
        restrictRuntimeOption = addBooleanOption("restrictRuntime", "Quit and return best alignment found if not finished after", false);
        // Minimum of 0.1 hours; the option's name is reused as the flag in getArguments.
        maxRuntimeHoursOption = addDoubleOption("-maxhours", "", 1.0, 0.1, Double.MAX_VALUE);
        maxRuntimeHoursOption.setDescription("Maximum time to run in hours.  The actual time may exceed the requested limit by a few minutes.  Decimals are allowed, so 1.5 means one hour and 30 minutes");
        // Links the hours field to the checkbox through addDependent.
        restrictRuntimeOption.addDependent(maxRuntimeHoursOption, true);
        Option hoursLabel = addLabel("hours");
        endAlignHorizontally();
        extraOptions = addStringOption("extraOptions", "Extra Options:", "");
        extraOptions.setDescription("Any additional MUSCLE command-line options");

        // Moves these non-standard options into the advanced section as well; null entries are
        // skipped.
        Option[] toHide = new Option[] {executableLocation, stableOrder, restrictRuntimeOption, maxRuntimeHoursOption, hoursLabel, extraOptions, minBestColScore, minSmoothScore, distance.first(), distance.second(), stableOrder, keepTree1, keepTree2};
        for (Option option : toHide) {
            if(option != null) {
                option.setAdvanced(true);
            }
        }
    }

    /**
     * Variant with no description.
     */
    private OptionPair<ComboBoxOption> addFirstTwoAndSubsequentCombos(String name, String label, OptionValue[] values, OptionValue value) {
        return addFirstTwoAndSubsequentCombos(name, label, values, value, null);
    }

    /**
     * Adds two combos named name+"1" and name+"2" with the same values and default. Only the
     * first, used for iterations 1 and 2, is tied to the re-align choice.
     */
    private OptionPair<ComboBoxOption> addFirstTwoAndSubsequentCombos(String name, String label, OptionValue[] values, OptionValue value, String description) {
        beginAlignHorizontally(label, true);
        ComboBoxOption option1 = addComboBoxOption(name + "1", "1st and 2nd Iterations:", values, value);
        ComboBoxOption option2 = addComboBoxOption(name + "2", "Subsequent iterations:", values, value);
        option1.setAdvanced(true);
        option2.setAdvanced(true);
        if (description != null) {
            option1.setDescription(description);
            option2.setDescription(description);
        }
        addNotJustRefinementDependent(option1);
        endAlignHorizontally();
        return new OptionPair<ComboBoxOption>(option1, option2);
    }

    /**
     * Ties the option to the re-align value of the refinement radio; when there is no radio,
     * nothing is linked.
     */
    private void addNotJustRefinementDependent(Option option) {
        if (refinementOnly != null) {
            refinementOnly.addDependent(refineNotValue, option, false);
        }
    }

    /**
     * Plain file name for the executable chooser: muscle.exe on Windows and muscle elsewhere.
     */
    private static String getMuscleExecutableName() {
        return "muscle" + (SystemUtilities.isWindows() ? ".exe" : "");
    }

    /**
     * Joins the directory from MusclePlugin.a with a per-platform file name; on Linux, for
     * example, the path ends in muscle_linux. An unlisted platform gets a bare muscle with no
     * directory.
     */
    private static String getMuscleExecutableBundeledWithGeneiousName() {
        String eName = MusclePlugin.a.getAbsolutePath() + File.separator;
        switch (Utils.getPlatform()) {
            case WINDOWS:
                return eName + "muscle.exe";
            case MAC:
                return eName + "muscle_mac";
            case SOLARIS_X86:
                return eName + "muscle_solaris_x86";
            case SOLARIS_SPARC:
                return eName + "muscle_solaris_sparc";
            case LINUX:
                return eName + "muscle_linux";
            default:
                return "muscle";
        }
    }

    /**
     * The path chosen in the executable chooser, cast to String.
     */
    String getExecutableLocation() {
        return (String) executableLocation.getValue();
    }

    /**
     * Creates the temporary file only on first need, when the run is not refinement only and the
     * first-iteration box is ticked, and caches it so later calls return the same file. Otherwise
     * it returns the cached file or null; an IOException is rethrown as
     * DocumentOperationException.
     */
    File getTree1File() throws DocumentOperationException {
        try {
            if (tree1 == null && !isRefinementOnly() && (Boolean) this.keepTree1.getValue()) {
                tree1 = File.createTempFile("tree1", ".tree");
                tree1.deleteOnExit();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        return tree1;
    }

    /**
     * Same rules as getTree1File, applied to the second-iteration tree.
     */
    File getTree2File() throws DocumentOperationException {
        try {
            if (tree2 == null && !isRefinementOnly() && (Boolean) this.keepTree2.getValue()) {
                tree2 = File.createTempFile("tree2", ".tree");
                tree2.deleteOnExit();
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        return tree2;
    }


    /**
     * False when there is no radio or when grouping is chosen.
     */
    boolean isStableOrder() {
        return stableOrder != null && stableOrder.getValue().equals(stableOrderValue);
    }

    /**
     * Only alignment input has this radio, so all other input is never refinement only.
     */
    boolean isRefinementOnly() {
        if (refinementOnly == null) {
            return false;
        } else {
            return refinementOnly.getValue().equals(refineValue);
        }
    }

    /**
     * Converts the user selected options into a list of arguments for the local muscle binary
     *
     * @return the arguments, each option name followed by its value where it has one
     * @throws DocumentOperationException Occurs if a temporary tree file cannot be created
     */
    List<String> getArguments() throws DocumentOperationException {
        // LinkedHashMap keeps registration order. Keys are flags, so a later put with the same key
        // replaces the earlier option.
        Map<String, Option> optionMap = new LinkedHashMap<String, Option>();
        for (Option option : standardOptions) {
            optionMap.put(option.getName(), option);
        }
        // These options have type-prefixed names, so here they are keyed by their bare flags
        // instead.
        optionMap.put("-distance1", distance.first());
        optionMap.put("-distance2", distance.second());
        optionMap.put("-minbestcolscore", minBestColScore);
        optionMap.put("-minsmoothscore", minSmoothScore);

        List<String> optionList = new ArrayList<String>();
        for (String key : optionMap.keySet()) {
            Option option = optionMap.get(key);
            // Disabled options and options at their default are skipped. For example, maxiters
            // changed to 16 adds -maxiters and 16, while leaving it at 8 adds nothing; a boolean
            // adds only its flag.
            if (option.isEnabled() && !option.getValue().equals(option.getDefaultValue())) {
                optionList.add(key);
                if (!(option instanceof BooleanOption)) {
                    optionList.add(option.getValue().toString());
                }
            }

        }

        // Emitted whenever the box is ticked, even at the 1.0 default; 1.5 hours gives -maxhours
        // and 1.5.
        if ((Boolean) restrictRuntimeOption.getValue()) {
            optionList.addAll(Arrays.asList(maxRuntimeHoursOption.getName(), Double.toString((Double) maxRuntimeHoursOption.getValue())));
        }

        optionList.add("-maxmb");
        optionList.add(memoryOption.getValue().toString());

        if (isRefinementOnly()) {
            // Adds the radio's own name, -refine, as a bare flag.
            optionList.add(refinementOnly.getName());
        }
        if (isStableOrder()) {
            optionList.add(stableOrder.getName());
        }

        // The whole text is added as one element and is not split on spaces.
        if (!extraOptions.getValue().equals("")) {
            optionList.add(extraOptions.getValue());
        }

        // file arg pairs
        if (!isRefinementOnly()) {
            // Refinement runs request no tree files. Each getter is called twice here, but the
            // second call returns the cached file.
            if (getTree1File() != null) {
                optionList.add("-tree1");
                optionList.add(getTree1File().getAbsolutePath());
            }
            if (getTree2File() != null) {
                optionList.add("-tree2");
                optionList.add(getTree2File().getAbsolutePath());
            }
        }

        return optionList;
    }

    /**
     * Unboxes maxIters, which the option's bounds keep at 1 or more.
     */
    int getMaxNumberOfIterations() {
        return (Integer) maxIters.getValue();
    }

    /**
     * Immutable holder for the first-iteration option and the subsequent-iteration option of one
     * setting.
     */
    private static class OptionPair<T> {
        final T first;
        final T second;

        public OptionPair(T first, T second) {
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
}
