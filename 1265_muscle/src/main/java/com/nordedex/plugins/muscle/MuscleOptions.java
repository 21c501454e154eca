/*
 * Builds the MUSCLE alignment settings form and turns the chosen values into a command line for
 * the MUSCLE program. The constructor lays out the controls and shapes them to the input: it adds
 * the refine radio only for a single alignment, the protein profile score only for protein or
 * unknown alphabets, and the runtime limit only for nucleotide or unknown alphabets. Ordinary
 * options go into allOptions and are passed only when enabled and changed from their default.
 * Profile-dependent options go into dependentOptions, are tied to useDefaultsOption, and are
 * passed whenever enabled. Temp input, output and tree files are created lazily and cached, so
 * repeated calls in one run share one working directory.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.F;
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
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import jebl.evolution.sequences.SequenceType;

/**
 * A set of options for running MUSCLE.
 * Note that most default values here are just for display purposes; such options are only passed
 * to MUSCLE when a value is changed, so MUSCLE's own defaults are used otherwise.
 */
final class MuscleOptions extends Options {

    /**
     * Immutable holder for two related options, such as the first-iteration and later-iteration
     * controls of one setting.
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

    /**
     * Every option registered through addOption, in registration order; getCommandLineArgs emits
     * flags in this order.
     */
    private final List<Option> allOptions = new LinkedList<Option>();
    /**
     * Options tied to useDefaultsOption; getCommandLineArgs emits these whenever they are enabled,
     * even if unchanged.
     */
    private final List<Option> dependentOptions = new LinkedList<Option>();
		
    /**
     * Checked by default; its change listeners swap the hint text on every dependent option.
     */
    private final BooleanOption useDefaultsOption;

    private static final String UNCHECK_HINT = "Uncheck \"Optimize profile-dependent parameters\" to set";

    /**
     * Registers both options of a pair as advanced with no description, so both can reach the
     * command line.
     */
    private <OptionType extends Option> OptionPair<OptionType> addPair(OptionPair<OptionType> pair) {
        addOption(true, null, pair.getFirst());
        addOption(true, null, pair.getSecond());
        return pair;
    }

    /**
     * Only options passed through an addOption overload land in allOptions; options built with
     * addXxxOption alone never reach the command line through the general loop.
     */
    private <OptionType extends Option> OptionType addOption(boolean advanced, String description, OptionType option) {
        if(description != null) {
            option.setDescription(description);
        }

        allOptions.add(option);
        option.setAdvanced(advanced);
        return option;
    }

    private <OptionType extends Option> OptionType addOption(String description, OptionType option) {
        return addOption(true, description, option);
    }

    /**
     * The option is not put into allOptions, so getCommandLineArgs emits it only through the
     * dependentOptions loop, whose flag name may be remapped through optionNameMap.
     */
    private <OptionType extends Option> OptionType addDependentOption(final String description, OptionType option) {
        option.setAdvanced(true);
        if(description != null) {
            // useDefaultsOption starts checked, so the initial description already carries the
            // uncheck hint.
            option.setDescription(htmlDescription(description));
            // Keeps the hint only while the parameters are being optimized; unchecking shows the
            // plain description again.
            useDefaultsOption.addChangeListener(() -> {
                if (useDefaultsOption.getValue()) {
                    option.setDescription(htmlDescription(description));
                } else {
                    option.setDescription(description);
                }
            });
        }
        useDefaultsOption.addDependent(option, false, false);
        dependentOptions.add(option);
        return option;
    }

    /**
     * Example: "Center parameter." becomes "<html>Center parameter.<br>Uncheck ...</html>". When
     * FileUtils.a accepts the text, existing html tags are stripped first, so the result has only
     * one wrapper.
     */
    private String htmlDescription(String description) {
        if(FileUtils.a(description)) {
            description = description.replaceAll("</?html>", "");
        }
        return "<html>" + description + "<br>" + UNCHECK_HINT + "</html>";
    }

    /**
     * Matched by isPreserveOrder to tell whether output should keep the input order.
     */
    private final Options.OptionValue preserveOrderValue = new Options.OptionValue("stable", "Preserve sequence order", "Sequences in the resulting alignment will be in the same order as those selected.");
    /**
     * Null unless the input is a single alignment, so every use checks for null first.
     */
    private final RadioOption<OptionValue> refineOption;

    private final OptionValue refineOnlyValue = new OptionValue("refineOnly", "Refine existing alignment", "Skip first two iterations and begin tree dependent refinement of existing alignment.");
    private final OptionValue realignValue = new OptionValue("realign", "Re-align sequences", "Create a new alignment from the individual sequences in this alignment.");

    private final BooleanOption restrictRuntimeOption;
    private final DoubleOption maxHoursOption;


    private final BooleanOption customLocationOption;
    private final ExecutableFileSelectionOption executableOption;

    private final IntegerOption maxItersOption;
    private final RadioOption sequenceOrderOption;
    private final IntegerOption maxMemoryOption;

    /**
     * Shown only in the heading label and never passed to the program.
     */
    private final String version = "3.8.425";
    private StringOption extraOptionsOption;
    private final BooleanOption keepTree1Option;
    private final BooleanOption keepTree2Option;
    private final DoubleOption minBestScoreOption;
    private final DoubleOption minSmoothScoreOption;
    private final OptionPair<ComboBoxOption> distanceOptions;

    /**
     * Created on first request and reused, so repeated getCommandLineArgs calls name the same tree
     * file.
     */
    private File tree1File = null;
    private File tree2File = null;
    /**
     * Upper bound for the spacing, diagonal and hydrophobic window integer options.
     */
    private static final int MAX_LENGTH = 1000;
    /**
     * Null when no input properties were given; several sections then offer both protein and
     * nucleotide variants.
     */
    private SequenceDocument.Alphabet alphabet;

    /**
     * Maps sequence-type-prefixed option names back to the plain MUSCLE flag, so the protein and
     * nucleotide variants of a setting can coexist under unique names.
     */
    private Map<String, String> optionNameMap = new HashMap<String, String>();

    public MuscleOptions(AlignmentOperation.InputProperties inputProperties) throws DocumentOperationException {
        super(MuscleOptions.class);

        beginAlignHorizontally();

        addLabel(String.format("<html><i><a href=\"http://www.drive5.com/muscle/\">Muscle</a> %s by Robert C. Edgar</i></html>", version));

        endAlignHorizontally();

        beginAlignHorizontally();

        // Not registered through addOption, so this flag is never emitted; it only turns the
        // dependent options on or off.
        useDefaultsOption = addBooleanOption("useDefaults", "Optimize profile-dependent parameters", true);
        useDefaultsOption.setDescription("Recommended. By default, Muscle optimizes certain values based on the profile scoring function.");
        useDefaultsOption.setHelp("<html><b>Optimizing profile-dependent parameters is usually recommended.</b>" +
                "<br><br>When this option is selected, muscle optimizes values for gap open score, center, min smoothed, min best, and terminal gaps parameters, based on the profile scoring function.  " +
                "These options will be disabled when <b>Optimize profile-dependent parameters</b> is selected and the values shown for these settings may not reflect the values that were used by Muscle." +
                "<br><br>For more information, see the <a href=\"http://www.drive5.com/muscle/manual/\">Muscle documentation</a>.</html>");
        useDefaultsOption.setAdvanced(true);
        endAlignHorizontally();

        // A null inputProperties leaves alphabet null and skips the refine radio.
        alphabet = inputProperties != null ? inputProperties.getAlphabet() : null;
        if (inputProperties != null && inputProperties.isSingleAlignment()) {
            beginAlignHorizontally("", false);

            refineOption = addRadioOption("-refine", "", new OptionValue[] {realignValue, refineOnlyValue}, realignValue, Options.Alignment.HORIZONTAL_ALIGN);
            
            endAlignHorizontally();
        } else {
            refineOption = null;
        }
        beginAlignHorizontally();
        // Passed only when changed from 8; getMaxIterations exposes the value separately.
        maxItersOption = addOption(false, "Maximum number of iterations", addIntegerOption("-maxiters", "Maximum number of Iterations:", 8, 1, Integer.MAX_VALUE));
        endAlignHorizontally();
        beginAlignHorizontally(null, false);
        customLocationOption = addBooleanOption("useCustomLocation", "Use custom MUSCLE executable:", false);

        // Resolving the bundled path here throws IllegalStateException when the bundled binary is
        // absent, which stops the whole form from being built.
        File file = new File(bundledExecutablePath());
        executableOption = addExecutableFileSelectionOption("muscleLocation", "", executableName(), file.getAbsolutePath());

        // Presumably the value reported while the selector is disabled; getExecutablePath ignores
        // it unless the custom checkbox is checked.
        executableOption.setDisabledValue("");
        executableOption.setDescription("Location of the " + executableName() + " executable if you want to run a different version of MUSCLE than the one bundled with Geneious");

        customLocationOption.addDependent(executableOption, true);
        customLocationOption.setDescription(executableOption.getDescription());

        OperationLocationOptions options = inputProperties != null ? inputProperties.getLocationOptions() : null;
        if(options != null) {
            // Turns the custom executable selector off when the operation is moved to a server
            // service, because on a server getExecutablePath always returns the bundled binary.
            options.addLocationChangedListener(new OperationLocationOptions.LocationChangedListener() {
                @Override
                public void locationChanged(GeneiousService newLocation) {
                    executableOption.setEnabled(!(newLocation instanceof GeneiousServerService));
                }
            });
        }

        endAlignHorizontally();
        // Example: choosing 3 emits "-maxtrees" followed by the value text; leaving it at 1 emits
        // nothing.
        addOption("Maximum number of new trees to build in iteration 2",
                addIntegerOption("-maxtrees", "Maximum number of trees to build:", 1, 1, Integer.MAX_VALUE));


        beginAlignHorizontally("Sequence Order:", false);

        OptionValue value = new OptionValue("group", "Group sequences by similarity", "Sequences in the resulting alignment will be grouped according to their similarity.");
        // The radio's own name "-stable" is emitted, followed by the value text, only when
        // Preserve order is chosen over the default grouping.
        sequenceOrderOption = addRadioOption("-stable", "", new OptionValue[]{value, preserveOrderValue}, value, Options.Alignment.HORIZONTAL_ALIGN);
        endAlignHorizontally();

        beginAlignHorizontally("Optimization:", false);
        addOption("Use diagonal optimizations. Faster, especially for closely related sequences, but may be less accurate.",
                addBooleanOption("-diags", "Diagonal", false));
        // Defaults to true, so unchecking it makes the value differ from the default, and the bare
        // flag "-noanchors" is emitted.
        addOption("Use anchor optimization in tree dependent refinement iterations",
                addBooleanOption("-noanchors", "Anchor", true));
        endAlignHorizontally();

        beginAlignHorizontally("Keep tree from:", false);
        // The keep-tree checkboxes have no MUSCLE flag; getTree1File and getTree2File read them to
        // decide whether to pass -tree1 and -tree2.
        keepTree1Option = addBooleanOption("keepTree1", "Iteration 1", false);
        keepTree1Option.setDescription("Keep tree from first iteration");
        addRefineDependent(keepTree1Option);

        keepTree2Option = addBooleanOption("keepTree2", "Iteration 2", false);
        keepTree2Option.setDescription("Keep tree from second iteration");
        addRefineDependent(keepTree2Option);
        endAlignHorizontally();

        // Sum-of-pairs protein scoring only makes sense for protein, so this row is skipped for
        // nucleotide input. The center option is made dependent on both useDefaultsOption and the
        // -sp checkbox.
        if(alphabet == null || alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            beginAlignHorizontally("Profile score:", true);
            ((BooleanOption)addOption("Use sum-of-pairs protein profile score rather than log-expectation.",
                    addBooleanOption("-sp", "Sum of pairs", false))).addDependent(
                        (DoubleOption)addDependentOption("Center parameter.  Should be negative.",
                    addDoubleOption("-center", "Center parameter:", -1.0, -100.0, 0.0)), false);
            endAlignHorizontally();
        }

        Options.OptionValue[] distanceMeasures1 = new OptionValue[]{
                new OptionValue("kmer4_6", "kmer4_6"),
                new OptionValue("kmer6_6", "kmer6_6"),
                new OptionValue("kmer20_3", "kmer20_3"),
                new OptionValue("kmer20_4", "kmer20_4"),
                new OptionValue("kbit20_3", "kbit20_3"),
        };
        // Pairwise input offers the k-mer measures for later iterations too; other input offers
        // only the two percent-identity measures.
        final OptionValue[] distanceMeasures2;
        if (inputProperties != null && inputProperties.isPairwise()) {
            distanceMeasures2 = new Options.OptionValue[]{
                    new OptionValue("kmer6_6", "kmer6_6"),
                    new OptionValue("kmer20_3", "kmer20_3"),
                    new OptionValue("kmer20_4", "kmer20_4"),
                    new OptionValue("kbit20_3", "kbit20_3"),
                    new OptionValue("pctidkimura", "pctid_kimura"),
                    new OptionValue("pctidlog", "pctid_log"),
            };
        } else {
            distanceMeasures2 = new Options.OptionValue[]{
                    new OptionValue("pctidkimura", "pctid_kimura"),
                    new OptionValue("pctidlog", "pctid_log"),
            };
        }
        // Both branches choose pctidkimura: it is index 4 of the six-entry pairwise list and index
        // 0 of the two-entry list.
        OptionValue defaultSecondDistanceMeasure = distanceMeasures2[inputProperties != null && inputProperties.isPairwise() ? 4 : 0];

        // A null alphabet counts as amino acid here, so the main distance and anchor score options
        // take protein defaults.
        SequenceType sequenceType = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        // With an unknown alphabet, a second, nucleotide set of distance controls is added, but
        // only the first pair is kept in distanceOptions for the command line.
        distanceOptions = distanceMeasureOptions(alphabet == null ? "Protein " : "", distanceMeasures1, distanceMeasures2, defaultSecondDistanceMeasure, sequenceType);
        if(alphabet == null) {
            distanceMeasureOptions("Nucleotide ", distanceMeasures1, distanceMeasures2, defaultSecondDistanceMeasure, SequenceType.NUCLEOTIDE);
        }

        Options.OptionValue[] clusteringValues = {
                new OptionValue("upgma", "UPGMA"),
                new OptionValue("upgmb", "UPGMB"),
                new OptionValue("neighborjoining", "Neighbor joining"),
        };
        // Creates "-cluster1" and "-cluster2", both defaulting to UPGMB; only the first is tied to
        // the refine radio.
        addPair(addComboPair("-cluster", "Clustering method:", clusteringValues, clusteringValues[1]));


        Options.OptionValue[] rootingValues = {
                new OptionValue("pseudo", "pseudo"),
                new OptionValue("midlongestspan", "midlongestspan"),
                new OptionValue("minavgleafdist", "minavgleafdist"),
        };
        addPair(addComboPair("-root", "Tree Rooting method:", rootingValues, rootingValues[0], "<html>Choose between:<br>" +
                "Using a pseudo-root (last node created)<br>" +
                "Minimizing the average branch weight, as used by CLUSTALW<br>" +
                "Locating the root at the center of the longest span</html>"));

        Options.OptionValue[] weightValues = new OptionValue[]{
                new OptionValue("none","none"),
                new OptionValue("henikoff","Henikoff & Henikoff"),
                new OptionValue("henikoffpb","PSI-BLAST H & H"),
                new OptionValue("gsc","GSC"),
                new OptionValue("clustalw","CLUSTALW"),
                new OptionValue("threeway","Gotoh threeway"),
        };
        // Both weighting combos default to CLUSTALW, so they are emitted only when changed.
        addPair(addComboPair("-weight", "Sequence weighting scheme:", weightValues, weightValues[4]));

        Options.OptionValue[] termGapsValues = {
                new OptionValue("full", "Full penalty"),
                new OptionValue("half", "Half penalty"),
                new OptionValue("ext", "Gap open score of 0")
        };

        OptionValue[] objScoreValues = {
                new OptionValue("sp", "sp"),
                new OptionValue("spf", "spf"),
                new OptionValue("spm", "spm"),
                new OptionValue("dp", "dp"),
                new OptionValue("ps", "ps"),
                new OptionValue("xp", "xp"),
        };

        beginAlignHorizontally("", true);
        // Terminal gaps is profile-dependent, so it is emitted with its current value, half
        // penalty by default, whenever the defaults checkbox is unchecked.
        addDependentOption("<html>" +
                "<b>full penalty:</b> Terminal gaps penalized with full penalty<br>" +
                "<b>half penalty:</b> Terminal gaps penalized with half penalty<br>" +
                "<b>gap extension only:</b> No gap open penalty for terminal gaps (only gap extension)<html>",
                addComboBoxOption("-termgaps", "Terminal gaps", Arrays.asList(termGapsValues), termGapsValues[1]));

        // Defaults to spm; it is a normal option, so it is emitted only when changed.
        addOption("<html>Objective score used by tree dependent refinement:<br>" +
                "Sum-of-pairs score<br>" +
                "Sum-of-pairs score (dimer approximation)<br>" +
                "sp for < 100 sequences, otherwise spf<br>" +
                "Dynamic pogramming score<br>" +
                "Average profile-sequence score<br>" +
                "Cross profile score" +
                "<br></html>",
                addComboBoxOption("-objscore", "          Objective score", Arrays.asList(objScoreValues), objScoreValues[2]));
        endAlignHorizontally();
		
        beginAlignHorizontally("", true);
        addOption("Minimum spacing between anchor columns",
                addIntegerOption("-anchorspacing", "Anchor spacing:", 32, 1, MAX_LENGTH));

        // Dependent option: emitted as "-gapopen" with its value, -1.0 unless edited, once
        // optimization is turned off.
        addDependentOption("The gap open score.  Must be negative.",
                addDoubleOption("-gapopen", "Gap open score:", -1.0, -1000.0, 0.0));

        endAlignHorizontally();

        beginAlignHorizontally("Diagonals:", true);
        addOption("Minimum length of diagonal",
                addIntegerOption("-diaglength", "Min length:", 24, 1, MAX_LENGTH));
        addOption("Discard this many positions at ends of diagonal",
                addIntegerOption("-diagmargin", "Margin:", 5, 1, MAX_LENGTH));
        endAlignHorizontally();

        beginAlignHorizontally((alphabet == null ? "Protein " : "") + "Minimum column anchor scores:", true);
        // The field keeps the main variant; when the alphabet is unknown, the nucleotide variant
        // below is still a dependent option and is also emitted under the same plain flag.
        minBestScoreOption = minBestScoreOption(sequenceType);
        minSmoothScoreOption = minSmoothScoreOption(sequenceType);

        endAlignHorizontally();
        if(alphabet == null) {
            beginAlignHorizontally("Nucleotide Minimum column anchor scores:", true);
            minBestScoreOption(SequenceType.NUCLEOTIDE);
            minSmoothScoreOption(SequenceType.NUCLEOTIDE);
            endAlignHorizontally();
        }

        beginAlignHorizontally("Hydrophobicity:", true);
        addOption("Multiplier for gap open/close penalties in hydrophobic regions",
                addDoubleOption("-hydrofactor", "Multiplier:", 1.2, 0.0, 1000.0));
        addOption("Window size for determining whether a region is hydrophbic",
                addIntegerOption("-hydro", "Window size:", 5, 1, MAX_LENGTH));
        endAlignHorizontally();

        // Not put in allOptions; getCommandLineArgs always emits -maxmb with this value, even at
        // the 500 default.
        maxMemoryOption = addIntegerOption("-maxmb", "Maximum Memory (MB):", 500, 50, 1000000);
        maxMemoryOption.setDescription("Maximum memory to allocation in MB");
        maxMemoryOption.setAdvanced(true);

        Option hours = null;
        // The runtime limit controls exist only for nucleotide or unknown input; for protein, both
        // fields and the hours label stay null.
        if(alphabet == null || SequenceDocument.Alphabet.NUCLEOTIDE == alphabet) {
            beginAlignHorizontally("", false);
            restrictRuntimeOption = addBooleanOption("restrictRuntime", "Quit and return best alignment found if not finished after", false);

            // Never emitted on its own; getCommandLineArgs adds "-maxhours" only while
            // restrictRuntimeOption is checked. Example: 1.5 gives "-maxhours 1.5".
            maxHoursOption = addDoubleOption("-maxhours", "", 1.0, .1, Double.MAX_VALUE);
            maxHoursOption.setDescription("Maximum time to run in hours.  The actual time may exceed the requested limit by a few minutes.  Decimals are allowed, so 1.5 means one hour and 30 minutes");
            restrictRuntimeOption.addDependent(maxHoursOption, true);

            hours = addLabel("hours");
            endAlignHorizontally();
        } else {
            restrictRuntimeOption = null;
            maxHoursOption = null;
        }


        extraOptionsOption = addStringOption("extraOptions", "Extra Options:", "");
        extraOptionsOption.setDescription("Any additional MUSCLE command-line options");


        // Some entries may be null, as shown above for protein input; sequenceOrderOption appears
        // twice, which just sets the same flag again.
        Iterator iterator = new NullIgnoringList(customLocationOption, executableOption, sequenceOrderOption, restrictRuntimeOption, maxHoursOption, hours, extraOptionsOption, minBestScoreOption, minSmoothScoreOption, distanceOptions.getFirst(), distanceOptions.getSecond(), sequenceOrderOption, keepTree1Option, keepTree2Option);
        while (iterator.hasNext()) {
			// these options are only shown among the advanced options
            ((Option)iterator.next()).setAdvanced(true);
        }
    }

    /**
     * The registered name is the sequence type's string form followed by "-minsmoothscore",
     * recorded in optionNameMap so that the plain flag is emitted. Nucleotide defaults to 90.0,
     * every other type to 1.0.
     */
    private Options.DoubleOption minSmoothScoreOption(SequenceType sequenceType) {
        String optionName = sequenceType + "-minsmoothscore";
        optionNameMap.put(optionName, "-minsmoothscore");
        return addDependentOption("Minimum smoothed score a column must have to be an anchor",
                addDoubleOption(optionName,
                        "Min smoothed:", sequenceType.equals(SequenceType.NUCLEOTIDE) ? 90.0 : 1.0, 0.0, 1000000.0));
    }

    /**
     * Same scheme as minSmoothScoreOption, with the plain flag -minbestcolscore; nucleotide
     * defaults to 90.0, every other type to 2.0.
     */
    private Options.DoubleOption minBestScoreOption(SequenceType sequenceType) {
        String optionName = sequenceType + "-minbestcolscore";
        optionNameMap.put(optionName, "-minbestcolscore");
        return addDependentOption("Minimum score a column must have to be an anchor",
                addDoubleOption(optionName,
                        "Min best:", sequenceType.equals(SequenceType.NUCLEOTIDE) ? 90.0 : 2.0, 0.0, 1000000.0));
    }

    /**
     * Option names carry the sequence type as a prefix so that two calls can coexist. The
     * first-iteration default is kmer4_6 (index 0) for nucleotide and kmer6_6 (index 1) otherwise.
     * Only the first combo is tied to the refine radio.
     */
    private OptionPair<ComboBoxOption> distanceMeasureOptions(String name, OptionValue[] values, OptionValue[] values2, OptionValue defaultSecondIteration, SequenceType sequenceType) {
        beginAlignHorizontally(name + "Distance measure:", true);
        OptionPair<ComboBoxOption> pair = new OptionPair<ComboBoxOption>(
            addComboBoxOption(sequenceType + "-distance1", "Iteration 1:", values, sequenceType == SequenceType.NUCLEOTIDE ? values[0] : values[1]),
            addComboBoxOption(sequenceType + "-distance2", "Subsequent:", values2, defaultSecondIteration));
        addRefineDependent(pair.getFirst());
        pair.getFirst().setAdvanced(true);
        pair.getSecond().setAdvanced(true);
        endAlignHorizontally();
        return pair;
    }

    @Override
    protected JPanel createPanel() {
        // Giving every combo box the same prototype text sizes each one from that string instead
        // of its longest entry, so the columns line up; this has to happen before
        // super.createPanel lays them out.
        for (Option option : getOptions()) {
            if (option instanceof ComboBoxOption) {
                @SuppressWarnings({"unchecked"}) ComboBoxOption<OptionValue> comboBoxOption = (ComboBoxOption<OptionValue>) option;
                JComboBox component = (JComboBox) comboBoxOption.getComponent();
                component.setPrototypeDisplayValue("half penalty");
            }
        }
        return super.createPanel();
    }

    private OptionPair<ComboBoxOption> addComboPair(String name, String label, OptionValue[] values, OptionValue defaultValue) {
        return addComboPair(name, label, values, defaultValue, null);
    }
	
    /**
     * Example: name "-root" yields combos "-root1" and "-root2" that share the value list, default
     * and description, and each is emitted on its own when it differs from the default.
     */
    private OptionPair<ComboBoxOption> addComboPair(String name, String label, OptionValue[] values, OptionValue defaultValue, String description) {
        beginAlignHorizontally(label, true);
        ComboBoxOption boxOption1 = addComboBoxOption(name + "1", "Iteration 1 & 2:", values, defaultValue);
        ComboBoxOption boxOption2 = addComboBoxOption(name + "2", "Subsequent:", values, defaultValue);
        boxOption1.setAdvanced(true);
        boxOption2.setAdvanced(true);
        if(description != null) {
            boxOption1.setDescription(description);
            boxOption2.setDescription(description);
        }
        addRefineDependent(boxOption1);
        endAlignHorizontally();
        return new OptionPair<ComboBoxOption>(boxOption1, boxOption2);
    }

    /**
     * Ties the option to the realign choice, so controls for early iterations follow the refine
     * radio; without that radio the option is left unconstrained.
     */
    private void addRefineDependent(Option option) {
		if(refineOption != null) {
            refineOption.addDependent(realignValue, option, false);
        }
	}
	
    /**
     * Name shown for the file chooser; it differs from executableFileName, which picks the
     * platform-specific bundled binary.
     */
    private static String executableName() {
        return "muscle" + (SystemUtilities.isWindows() ? ".exe" : "");
    }

    private static String bundledExecutablePath() {
        String executableFileName = executableFileName();
        try {
            return FileUtilities.getResourceForClass(MuscleOptions.class, executableFileName).getAbsolutePath();
        } catch(IllegalStateException e) {
            // When F.a() returns true, the error adds a description of the bundled directory from
            // missingExecutableMessage; otherwise the message is short.
            if (F.a()) {
                throw new IllegalStateException("MUSCLE executable is missing. " + missingExecutableMessage(executableFileName));
            }
            throw new IllegalStateException("MUSCLE executable is missing");
        }
    }

    private static String missingExecutableMessage(String executableFileName) {
        String bundledDirectory = bundledDirectory();
        File bundled = new File(bundledDirectory);
        if (bundled.exists()) {
            // File.list returns null on an I/O error, which is reported separately from a missing
            // file.
            String[] files = bundled.list();
            if (files == null) {
                return "The directory exists but there was an error trying to list the contents of it";
            } else {
                List<String> contents = new ArrayList<String>();
                contents.addAll(Arrays.asList(files));
                return "The directory does not contain " + executableFileName + " but it does contain " + StringUtilities.humanJoin(contents);
            }
        } else {
            return "The directory does not exist: " + bundledDirectory;
        }
    }

    /**
     * Example: com.nordedex.plugins.muscle.MusclePlugin gives
     * user.dir/bundledPlugins/com.nordedex.plugins.muscle.MusclePlugin/com/nordedex/plugins/muscle;
     * the loop stops before the last part, the simple class name.
     */
    private static String bundledDirectory() {
        String className = MusclePlugin.class.getName();
        String[] packageParts = className.split("\\.");
        List<String> path = new LinkedList<String>();
        path.add(System.getProperty("user.dir"));
        path.add("bundledPlugins");
        path.add(className);
        for (int i = 0; i < packageParts.length - 1; i++) {
            path.add(packageParts[i]);
        }
        return String.join(File.separator, path);
    }

    private static String executableFileName() {
        String executableFileName;
        // Each case chooses the bundled binary name; any other value of Utils.a() falls back to a
        // plain "muscle".
        switch (Utils.a()) {
            case Windows:
                executableFileName = "muscle.exe";
                break;
            case MacOS:
                executableFileName = "muscle_mac";
                break;
            case Linux:
                executableFileName = "muscle_linux64";
                break;
            default:
                executableFileName = "muscle";
        }
        return executableFileName;
    }

    String getExecutablePath() {
        // On a server the custom path is ignored and the bundled binary is always used.
        if(!Geneious.isServer() && customLocationOption.getValue()) {
            return executableOption.getValue();
        } else {
            return bundledExecutablePath();
        }
    }
    File getTree1File() throws DocumentOperationException {
        try {
            // In refine-only mode no tree file is created, which matches the refine-only branch in
            // getCommandLineArgs.
            if(tree1File == null && !isRefineOnly() && keepTree1Option.getValue()) {
                tree1File = FileUtilities.createTempFile("tree1", ".tree", false);
            }
            return tree1File;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    File getTree2File() throws DocumentOperationException {
        try {
            if(tree2File == null && !isRefineOnly() && keepTree2Option.getValue()) {
                tree2File = FileUtilities.createTempFile("tree2", ".tree", false);
            }
            return tree2File;
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    /**
     * False when the order radio is missing, which the constructor never allows since it always
     * creates it.
     */
    boolean isPreserveOrder() {
		return sequenceOrderOption != null && sequenceOrderOption.getValue().equals(preserveOrderValue);
	}
	
    boolean isRefineOnly() {
		if(refineOption == null) {
            return false;
        }
		return refineOption.getValue().equals(refineOnlyValue);
	}
	
    List<String> getCommandLineArgs() throws DocumentOperationException {
        // LinkedHashMap keeps registration order, and a repeated name replaces the earlier option
        // in the same position. The distance pair is keyed by the plain flags because its
        // registered names carry a sequence type prefix.
        Map<String, Option> optionMap = new LinkedHashMap<String, Option>();
        for (Option option : allOptions) {
            optionMap.put(option.getName(), option);
        }
        optionMap.put("-distance1", distanceOptions.getFirst());
        optionMap.put("-distance2", distanceOptions.getSecond());

        List<String> args = new ArrayList<String>();
        for (String name : optionMap.keySet()) {
            Option option = optionMap.get(name);
            // A flag is emitted only when its option is enabled and changed; boolean options emit
            // the bare flag, others add the value's text. Example: maxiters changed to 2 gives
            // "-maxiters", "2".
            if (option.isEnabled() && !option.getValue().equals(option.getDefaultValue())) {
                args.add(name);
                if (!(option instanceof BooleanOption)) {
                    args.add(option.getValue().toString());
                }
            }
        }
        // Dependent options skip the default check: once optimization is off, every enabled one is
        // emitted, using the plain flag from optionNameMap when one was recorded.
        for (Option option : dependentOptions) {
            if (option.isEnabled()) {
                String optionName = optionNameMap.get(option.getName());
                if(optionName != null) {
                    args.add(optionName);
                } else {
                    args.add(option.getName());
                }

                if (!(option instanceof BooleanOption)) {
                    args.add(option.getValue().toString());
                }
            }
        }

        if(restrictRuntimeOption != null && restrictRuntimeOption.getValue()) {
            args.addAll(Arrays.asList(maxHoursOption.getName(), Double.toString(maxHoursOption.getValue())));
        }
        args.add("-maxmb");
        args.add(maxMemoryOption.getValue().toString());

        // Refine-only mode adds the radio's name, "-refine", as a bare flag.
        if(isRefineOnly()) {
            args.add(refineOption.getName());
        }

        // The extra text is split on runs of whitespace and appended last, after the generated
        // flags. Example: "-quiet -log x" adds three arguments.
        if(!extraOptionsOption.getValue().equals("")) {
            args.addAll(Arrays.asList(extraOptionsOption.getValue().split("\\s+")));
        }
        // can't use tree1 flag if we're refining
        if(!isRefineOnly()) {
            if(getTree1File() != null) {
                args.add("-tree1");
                args.add(getTree1File().getAbsolutePath());
            }

            if(getTree2File() != null) {
                args.add("-tree2");
                args.add(getTree2File().getAbsolutePath());
            }
        }
        return args;
    }

    int getMaxIterations() {
        return maxItersOption.getValue();
    }

    /**
     * A null or protein alphabet both give "protein".
     */
    public String getAlphabetName() {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "dna" : "protein";
    }

    private File inputFile;
    private File outputFile;
    /**
     * The input and output files share one lazily created temp directory, so their names stay
     * fixed within a run.
     */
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
    File getTempDir() throws IOException {
        if(tempDir == null) {
            // Creating a temp file, deleting it and reusing its path as a directory gives a unique
            // directory name; the mkdir result is not checked.
            tempDir = FileUtilities.createTempFile("geneious", "muscle", false);
            tempDir.delete();
            tempDir.mkdir();
        }
        return tempDir;
    }
}
