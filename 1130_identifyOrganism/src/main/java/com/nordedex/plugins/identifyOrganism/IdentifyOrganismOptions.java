/*
 * Holds the settings for an organism identification run, which pairwise aligns query nucleotide
 * sequences against a database folder, classifies each query by identity and optional taxonomy,
 * and can save tables, alignments and trees. The constructor builds four child panels: searching,
 * classification, multiple loci and results. It links them with dependencies and change listeners,
 * so some fields must be assigned before others are read. A sensitivity preset sets seed length,
 * gap size and overlap identity, and two listeners keep overlap identity at or below the green
 * highlighting minimum. The run then reads the typed getters, asks createSearchSettings and
 * createAligner for search parameters, and calls retrieveSequences to load database sequences.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ConcatenatedList;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import jebl.evolution.align.scores.NucleotideScores;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

import unnamed.SeedPatterns;
import unnamed.PairwiseAligner;
import unnamed.ResourceLinks;

/**
 * Options for the Identify Organism plugin.
 */
@SuppressWarnings({"MagicConstant"})
public class IdentifyOrganismOptions extends Options {

    // The five taxonomy-field choices. The constructor offers them in the order name, description,
    // taxonomy, organism, taxonomy + organism. getTaxonomyFieldName returns the selected value's
    // name, for example "organism".
    public static final Options.OptionValue nameValue = new Options.OptionValue("name", "Database sequence name");
    public static final Options.OptionValue descriptionValue = new Options.OptionValue("description", "Database sequence description");
    public static final Options.OptionValue taxonomyValue = new Options.OptionValue("taxonomy", "Database sequence taxonomy field");
    public static final Options.OptionValue taxonomyAndOrganismValue = new Options.OptionValue("taxonomyAndOrganism", "Database sequence taxonomy + organism fields");
    public static final Options.OptionValue organismValue = new Options.OptionValue("organism", "Database sequence organism field");
    // Plain-text highlighting explanation that getHelpText uses after removing its <br> tags. The
    // constructor and the per-locus panel repeat the same sentences inline inside <html> tags for
    // tooltips and labels.
    public static final String highlightingHelp = "Results that exceed the highlighting minimum overlap identity will be colored in green. Those below will be colored in red.<br>" +
            "When multiple loci are used, green results will instead be colored orange if all loci for that OTU are not green. However, the<br>" +
            "concatenated result will always be colored red if none of the loci exceed their green threshold no matter what the concatenated<br>" +
            "green threshold is.";
    // Used in two places: as the option label with a colon appended, and inside two sentences of
    // getHelpText. The help text therefore always quotes the label exactly.
    public static final String minimumHigherLabel = "Minimum % identity higher than next best result to classify";
    // The database folder picked by the user. retrieveSequences loads from it, and
    // verifyOptionsAreValid rejects a null folder or one named "Select a Folder".
    private final Option<WritableDatabaseService, JComponent> databaseFolderOption;
    // Top-level multiple loci toggle. Listeners enable the orange-results option, the
    // concatenated-trees option and the per-locus button from its value. getNameSeparator and
    // getPerLociMinimums also consult it.
    private final BooleanOption multipleLociOption;
    // Only returned by getNameSeparator while multiple loci is on, and in that case
    // verifyOptionsAreValid requires it to be non-empty.
    private final StringOption nameSplitterOption;
    // Parent of the pairwise-saving, green-highlighting and multiple-alignment options, which the
    // constructor registers as its dependents.
    private final BooleanOption produceTableOption;

    // Seven sensitivity choices. updateSensitivityControls maps each of the first six to fixed
    // seed length, gap size and identity values, while the custom value leaves those three
    // editable and untouched.
    public static final Options.OptionValue highestSensitivityValue = new Options.OptionValue("highestNew", "Highest Sensitivity / Very Slow", "Pairwise aligns every query sequence against every database sequence.");
    public static final Options.OptionValue veryHighSensitivityValue = new Options.OptionValue("highest", "Very High Sensitivity / Slow", "Suitable for finding distantly related matches");

    public static final Options.OptionValue highSensitivityValue = new Options.OptionValue("high", "High Sensitivity / Medium", "Suitable for finding matches with over 80% identity");
    public static final Options.OptionValue mediumSensitivityValue = new Options.OptionValue("medium", "Medium Sensitivity / Fast", "Suitable for finding matches with over 90% identity");
    public static final Options.OptionValue mediumLowSensitivityValue = new Options.OptionValue("mediumLow", "Medium-Low Sensitivity / Fast", "Suitable for finding matches with over 95% identity");
    public static final Options.OptionValue lowSensitivityValue = new Options.OptionValue("low", "Low Sensitivity / Fastest", "Suitable for finding matches with over 98% identity");
    public static final Options.OptionValue customSensitivityValue = new Options.OptionValue("custom", "Custom Sensitivity", "Choose your own combination of sensitivity settings");
    // The selected preset. Its change listener calls updateSensitivityControls(true), so choosing
    // a preset overwrites the three dependent values.
    private final Options.ComboBoxOption<Options.OptionValue> sensitivityOption;
    // Minimum overlap in bases, at least 2. createBaseSettings copies it into every search
    // settings object, and getMinimumOverlap returns it.
    private final Options.IntegerOption minimumOverlapOption;
    // Minimum overlap identity in percent, from 40 to 100. Listeners set up in
    // addGreenMinimumOptions keep it no higher than the green minimum, and createSearchSettings
    // turns it into a mismatch budget.
    private final Options.DoubleOption minimumOverlapIdentityOption;
    // When this is off, getTaxonomyFieldName returns null and verifyOptionsAreValid skips the
    // level checks. The field, separator and level options are registered as its dependents.
    private final Options.BooleanOption identifyTaxonomyOption;
    private final Options.ComboBoxOption<Options.OptionValue> taxonomyFieldOption;
    // Tie margin in percent, from 0 to 100 with a default of 0.2, returned by getMinimumHigher.
    private final Options.DoubleOption minimumHigherOption;
    private final Options.BooleanOption saveAllPairwiseOption;
    private final Options.BooleanOption saveMultipleAlignmentsOption;
    // Looked up by id in the constructor. Both the pairwise and the multiple alignment option sets
    // are obtained from this same operation.
    private final DocumentOperation alignmentOperation;
    private final Options alignmentOptions;
    private final BooleanOption saveTreesOption;
    private final DocumentOperation treeOperation;
    private final Options treeOptions;
    private final BooleanOption alignmentsInSubFolderOption;
    private final StringOption alignmentsSubFolderOption;
    private static final String documentNamePlaceholder = "{Document Name}";
    private final StringOption pairwiseSubFolderOption;
    private final BooleanOption countLongGapsOption;
    private final BooleanOption replaceEndGapsOption;
    // Per-level identity minimums in the order they were added: species, genus, family. The
    // insertion count also forms each option's name; see addMinimumLevelOption.
    private final List<DoubleOption> minimumLevelOptions = new ArrayList<DoubleOption>();
    private final BooleanOption includeOrangeOption;
    private final BooleanOption includeRedOption;
    // Seed length from 4 to 20. createAligner folds lengths above 12 into a seed pattern of at
    // most 13 plus an offset.
    private final Options.IntegerOption indexSeedLengthOption;
    // Largest single gap allowed. A value of zero also sets the main pass to zero gaps and skips
    // the two-mismatch pass in createSearchSettings.
    private final Options.IntegerOption maximumGapSizeOption;
    // Choices come from ClassificationUtils. getTaxonomicSeparator maps the selected value back to
    // its Separator constant.
    private final ComboBoxOption<OptionValue> taxonomicSeparatorOption;
    // Lower bound that verifyOptionsAreValid requires every taxonomic level minimum to meet while
    // taxonomy classification is on.
    private final DoubleOption minimumToClassifyOption;
    // The constructor's multiple loci listener enables this only while multiple loci is on.
    private final BooleanOption buildTreesConcatenatedOption;
    // Pairwise alignment settings shown under the searching panel and returned by
    // getPairwiseAlignmentOptions.
    private final Options pairwiseAlignmentOptions;
    // updateSensitivityControls shows this button only while the highest preset is selected.
    private final Options.ButtonOption alignmentOptionsButton;

    // assigned in addGreenMinimumOptions rather than directly in the constructor
    private BooleanOption doGreenMinimumOption;
    // Green highlight threshold from 40 to 100, default 95. The listeners never let it stay below
    // the minimum overlap identity.
    private DoubleOption greenMinimumIdentityOption;
    // Repeating locus and minimum rows that getPerLociMinimums reads.
    private MultipleOptions perLociMinimumOptions;
    // The two default sub-folder names. updateAlignmentsSubFolder switches only between these
    // exact strings as saving trees is toggled, so any other text the user types is left as is.
    private static final String alignmentsFolderName = documentNamePlaceholder + " Alignments";
    private static final String alignmentsAndTreesFolderName = documentNamePlaceholder + " Alignments & Trees";

    // These defaults equal the medium preset (90%, 10 bp gap, 12 bp seed), which is also the
    // default sensitivity. Fresh options therefore agree with the selected preset, even though the
    // constructor's updateSensitivityControls(false) call does not write values.
    private static final double DEFAULT_OVERLAP_IDENTITY = 90;
    private static final int DEFAULT_MAXIMUM_GAP_SIZE = 10;
    private static final int DEFAULT_INDEX_SEED_LENGTH = 12;

    // Builds the option tree. The documents only decide whether the table option and the multiple
    // loci option start enabled. Throws DocumentOperationException if the alignment or
    // tree-building operation cannot be found. Assignment order matters: identifyTaxonomyOption
    // must exist before the level options, multipleLociOption before addGreenMinimumOptions, and
    // the green options before the tooltip and dependency calls that use them.
    public IdentifyOrganismOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Searching panel: database folder, sensitivity, overlap, identity, seed length, gap size
        // and pairwise alignment settings.
        Options databaseOptions = new Options(this.getClass());
        databaseOptions.beginAlignHorizontally(null, false);
        databaseFolderOption = databaseOptions.addServiceOption("service", "Database Folder:", null);
        databaseFolderOption.setDescription("The folder which contains the database of sequences to be used for identification. This may contain stand-alone sequences or sequence lists.");

        databaseFolderOption.setRestoreDefaultApplies(false);
        databaseOptions.addLabel(" ").setFillHorizontalSpace(true);
        databaseOptions.endAlignHorizontally();

        databaseOptions.beginAlignHorizontally(null, false);
        // Defaults to medium, which matches the DEFAULT_ constants used for the three dependent
        // options below.
        sensitivityOption = databaseOptions.addComboBoxOption("sensitivity", "Sensitivity:", Arrays.asList(highestSensitivityValue, veryHighSensitivityValue, highSensitivityValue, mediumSensitivityValue, mediumLowSensitivityValue, lowSensitivityValue, customSensitivityValue), mediumSensitivityValue);
        sensitivityOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateSensitivityControls(true);
            }
        });
        sensitivityOption.setDescription("Specified a trade-off between how fast the search runs versus how sensitive it is to finding distantly related matches");

        // Lower bound 2 bases, upper bound Integer.MAX_VALUE.
        minimumOverlapOption = databaseOptions.addIntegerOption("minimumOverlap", "   Minimum Overlap:", 50, 2, Integer.MAX_VALUE);
        minimumOverlapOption.setUnits("bp.");
        minimumOverlapOption.setPreferredWidth(50);
        minimumOverlapOption.setDescription("<html>The minimum number of bases in the overlap region between the query sequence and database sequence to accept it.<br>" +
                "Only some of these bases in the overlap region actually need to match as specified by the 'minimum overlap identity' setting</html>");

        databaseOptions.addLabel(" ").setFillHorizontalSpace(true);
        databaseOptions.endAlignHorizontally();

        databaseOptions.beginAlignHorizontally(null, false);
        // Range 40 to 100 in steps of 0.1. The same 40 floor is the value the highest preset
        // writes.
        minimumOverlapIdentityOption = databaseOptions.addDoubleOption("minimumOverlapIdentity", "Minimum Overlap Identity:", DEFAULT_OVERLAP_IDENTITY, 40.0, 100.0);
        minimumOverlapIdentityOption.setDescription("<html>The minimum percentage of bases in the overlap region between the query sequence and database sequence that must be the same</html>");
        minimumOverlapIdentityOption.setIncrement(0.1);
        minimumOverlapIdentityOption.setPreferredWidth(50);
        minimumOverlapIdentityOption.setUnits("%.");

        databaseOptions.addLabel(" ");

        // Range 4 to 20. The low preset's 17 is the highest value any preset writes.
        indexSeedLengthOption = databaseOptions.addIntegerOption("indexSeedLength", "Index Seed Length:", DEFAULT_INDEX_SEED_LENGTH, 4, 20);
        indexSeedLengthOption.setDescription("A number of consecutive bases that the database sequence and query sequence must have in common in order to find a match");
        indexSeedLengthOption.setUnits("bp.");

        databaseOptions.addLabel(" ");

        // Range 0 to 999. The highest and very high presets write 200.
        maximumGapSizeOption = databaseOptions.addIntegerOption("maximumGapSize", "Maximum Gap Size:", DEFAULT_MAXIMUM_GAP_SIZE, 0, 999);
        maximumGapSizeOption.setPreferredWidth(50);
        maximumGapSizeOption.setUnits("bp.");
        maximumGapSizeOption.setDescription(
                "<html>The maximum size of any gap introduced in the alignment between the database sequence and query sequence.<br>" +
                        "The maximum number of gaps introduced (where a 2bp gap counts as 2 gaps) is equal to half the maximum number<br>" +
                        "of mismatches allowed by the 'minimum overlap identity' setting</html>");

        indexSeedLengthOption.setPreferredWidth(50);

        // Looked up once and reused for the multiple-alignment options in the results panel. If no
        // such operation exists, construction stops with an exception.
        alignmentOperation = PluginUtilities.getDocumentOperation("Category_Operation_Alignment");
        if(alignmentOperation == null) {
            throw new DocumentOperationException("Can't find alignment operation");
        }
        alignmentOptionsButton = databaseOptions.addButtonOption("alignmentOptionsChooser", "", "Pairwise Alignment Options");

        // Attached as a child of this panel and opened through the button above, so these options
        // share the button's visibility.
        pairwiseAlignmentOptions = createPairwiseAlignmentOptions(alignmentOperation);
        databaseOptions.addChildOptions("pairwiseAlignmentOptions", "Options", "", pairwiseAlignmentOptions);
        alignmentOptionsButton.addDependentChildOptions(pairwiseAlignmentOptions, "Pairwise Alignment Options");

        databaseOptions.addLabel(" ").setFillHorizontalSpace(true);
        databaseOptions.endAlignHorizontally();
        addChildOptions("searching", "Searching", "", databaseOptions);

        // Classification panel: classify threshold, tie margin, taxonomy source and separator,
        // per-level minimums and gap counting.
        Options classificationOptions = new Options(this.getClass());
        classificationOptions.beginAlignHorizontally(null, false);
        // Default 75, range 0 to 100. Every level minimum must be at least this value for
        // validation to pass.
        minimumToClassifyOption = classificationOptions.addDoubleOption("minimumToClassify", "Minimum overlap identity to classify:", 75.0, 0.0, 100.0);
        minimumToClassifyOption.setIncrement(0.1);
        minimumToClassifyOption.setUnits("%");
        minimumToClassifyOption.setDescription("<html>If the overlap identity between the query sequence and the closest database sequence is less than this, then the query sequence will not be classified");

        classificationOptions.addLabel(" ").setFillHorizontalSpace(true);
        classificationOptions.endAlignHorizontally();

        classificationOptions.beginAlignHorizontally(null, false);
        minimumHigherOption = classificationOptions.addDoubleOption("minimumHigher", minimumHigherLabel + ":", 0.2, 0, 100);
        minimumHigherOption.setIncrement(0.1);
        minimumHigherOption.setUnits("%");
        minimumHigherOption.setDescription("<html>If any other database sequences have an overlap identity to the query sequence within this value of the identity<br>" +
                "of the closest match, then they will be considered to be equally good matches to the query. In this instance, if<br>" +
                "'Classify using taxonomy' is off, then 'Multiple matches' will be returned as the classification. If<br>" +
                "'Classify using taxonomy' is on, then the query sequence will be classified to the taxonomic level that these<br>" +
                "database sequences have in common.</html>");

        classificationOptions.addLabel(" ").setFillHorizontalSpace(true);
        classificationOptions.endAlignHorizontally();

        classificationOptions.beginAlignHorizontally(null, false);
        identifyTaxonomyOption = classificationOptions.addBooleanOption("identifyTaxonomy", "Classify using taxonomy from", true);
        identifyTaxonomyOption.setDescription("Classifies using structured taxonomic levels rather than just the sequence name");
        List<OptionValue> taxonomyFieldValues = new ArrayList<OptionValue>();
        taxonomyFieldValues.add(nameValue);
        taxonomyFieldValues.add(descriptionValue);
        taxonomyFieldValues.add(taxonomyValue);
        taxonomyFieldValues.add(organismValue);
        taxonomyFieldValues.add(taxonomyAndOrganismValue);
        // The default is entry 1 of the list, the description field.
        taxonomyFieldOption = classificationOptions.addComboBoxOption("taxonomyField", "", taxonomyFieldValues, taxonomyFieldValues.get(1));
        classificationOptions.addLabel(" ").setFillHorizontalSpace(true);
        classificationOptions.endAlignHorizontally();

        // The taxonomy field picker is enabled only while taxonomy classification is on; the
        // separator and level options are linked the same way below.
        identifyTaxonomyOption.addDependent(taxonomyFieldOption, true);

        classificationOptions.beginAlignHorizontally(null, false);
        classificationOptions.addLabel("      ");
        // Semicolon is the default separator.
        taxonomicSeparatorOption = classificationOptions.addComboBoxOption("taxonomicSeparator",
                "Taxonomic Level Separator:", ClassificationUtils.getSeparatorOptionValues(), ClassificationUtils.Separator.semicolon.getOptionValue());
        taxonomicSeparatorOption.setDescription("<html>If a query sequence matches multiple database sequences with different taxonomies, then the<br>" +
                "taxonomies are split via this character. The sequence is classified based on the split sections of<br>" +
                "the taxonomies that are in common, up to the point where they first differ.</html>");
        classificationOptions.addLabel(" ").setFillHorizontalSpace(true);
        classificationOptions.endAlignHorizontally();

        // Three calls in species, genus, family order create minimumLevel1 to minimumLevel3 with
        // defaults 99, 95 and 90. These already descend as verifyOptionsAreValid requires, and all
        // exceed the 75% classify minimum.
        addMinimumLevelOption(classificationOptions, "Minimum overlap identity to classify at lowest taxonomic level (e.g. species):", 99.0,
                "<html>If the best result has an overlap identity with the query sequence lower than this threshold, it will not be classified<br>" +
                        "at the lowest taxonomic level (e.g. species). Instead it will only be classified at the second lowest taxonomic level.</html>");
        addMinimumLevelOption(classificationOptions, "Minimum overlap identity to classify at second lowest taxonomic level (e.g. genus):", 95.0,
                "<html>If the best result has an overlap identity with the query sequence lower than this threshold, it will not be classified<br>" +
                        "at the second lowest taxonomic level. Instead it will only be classified at the third lowest taxonomic level.</html>");
        // No description is passed here, so addMinimumLevelOption sets no tooltip for the family
        // level.
        addMinimumLevelOption(classificationOptions, "Minimum overlap identity to classify at third lowest taxonomic level (e.g. family):", 90.0, null);

        identifyTaxonomyOption.addDependent(taxonomicSeparatorOption, true);

        classificationOptions.beginAlignHorizontally(null, false);

        // Off by default. When on, the tooltip says a 3 bp gap counts as one mismatch instead of
        // three.
        countLongGapsOption = classificationOptions.addBooleanOption("countLongGapsAsSingleMismatch", "Treat gaps longer than a single base as a single mismatch", false);
        countLongGapsOption.setDescription("If this is on, then for example a 3bp gap will count as 1 mismatch rather than 3 mismatches when calculating the percentage identical");
        classificationOptions.addLabel(" ").setFillHorizontalSpace(true);
        classificationOptions.endAlignHorizontally();

        addChildOptions("classification", "Classification", "", classificationOptions);

        // Added to the top level rather than to a child panel. It is created before
        // addGreenMinimumOptions and the results listeners, which read it.
        multipleLociOption = addBooleanOption("multipleGenes", "Use Multiple Loci", false);

        Options multipleLociChildOptions = new Options(this.getClass());
        multipleLociChildOptions.beginAlignHorizontally(null, false);

        // Defaults to a hyphen. getNameSeparator hands it out only while multiple loci is on.
        nameSplitterOption = multipleLociChildOptions.addStringOption("nameSplitter", "  Sequence names that are identical prior to the first ", "-");
        multipleLociChildOptions.addLabel("are considered to be the same organism");
        nameSplitterOption.setNumberOfColumns(4);
        multipleLociChildOptions.addLabel(" ").setFillHorizontalSpace(true);
        multipleLociChildOptions.endAlignHorizontally();

        multipleLociChildOptions.beginAlignHorizontally(null, false);
        // On by default; read through isReplaceEndGaps.
        replaceEndGapsOption = multipleLociChildOptions.addBooleanOption("replaceEndGapsWithQuestionMarks", "Replace end gaps with '?' characters when concatenating alignments", true);

        multipleLociChildOptions.addLabel(" ").setFillHorizontalSpace(true);
        multipleLociChildOptions.endAlignHorizontally();

        addChildOptions("multipleLociOptions", "Multiple Loci", "", multipleLociChildOptions);
        // Shows or enables the multiple loci panel according to the checkbox.
        multipleLociOption.addChildOptionsDependent(multipleLociChildOptions, true, true);

        // Results panel: table, pairwise saving, green highlighting, multiple alignments, trees
        // and output sub-folder.
        Options resultOptions = new Options(this.getClass());
        resultOptions.beginAlignHorizontally(null, false);
        produceTableOption = resultOptions.addBooleanOption("produceTableOfAllHitsForEachQuerySequence", "Create table of all hit similarities for each query sequence", true);
        // The disabled value is set to true first. With exactly one nucleotide sequence among the
        // documents, the option is then disabled.
        produceTableOption.setDisabledValue(true);
        if(SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE) == 1) {
            produceTableOption.setEnabled(false);
        }
        resultOptions.addLabel(" ").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        saveAllPairwiseOption = resultOptions.addBooleanOption("saveAllPairwiseAlignments", "Save all pairwise alignments.", false);
        // The default name contains the placeholder, which getPairwiseAlignmentsFolder replaces
        // with the query document's name.
        pairwiseSubFolderOption = resultOptions.addStringOption("pairwiseAlignmentsSubFolder", " Sub-folder: ", "{Document Name} Pairwise Alignments");
        saveAllPairwiseOption.addDependent(pairwiseSubFolderOption, true);
        saveAllPairwiseOption.setDisabledValue(false);
        // Saving pairwise alignments can be enabled only through the table option, which acts as
        // the parent.
        produceTableOption.addDependent(saveAllPairwiseOption, true);
        resultOptions.addLabel(" ").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        // Must run at this point. It assigns doGreenMinimumOption and greenMinimumIdentityOption,
        // which the tooltip and dependency calls below dereference. It also needs
        // produceTableOption, multipleLociOption and minimumOverlapIdentityOption to exist
        // already.
        addGreenMinimumOptions(resultOptions);

        resultOptions.beginAlignHorizontally(null, false);
        saveMultipleAlignmentsOption = resultOptions.addBooleanOption("saveMultipleAlignments", "Save multiple alignment of all hits per query", false);
        Options.ButtonOption alignmentsButton = resultOptions.addButtonOption("alignmentOptionsChooser", "", "Alignment Options");

        resultOptions.addLabel("").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        // Options come from the same alignment operation as the pairwise set, but are requested
        // for a three-sequence list.
        alignmentOptions = createAlignmentOptions(alignmentOperation);
        resultOptions.addChildOptions("alignmentOptions", "Options", "", alignmentOptions);
        alignmentsButton.addDependentChildOptions(alignmentOptions, "Alignment Options");

        resultOptions.beginAlignHorizontally(null, false);
        resultOptions.addLabel("   ");
        includeRedOption = resultOptions.addBooleanOption("includeRedResultsInMultipleAlignments", "Include red results in multiple alignments", false);
        resultOptions.addLabel(" ").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        resultOptions.beginAlignHorizontally(null, false);
        resultOptions.addLabel("   ");
        includeOrangeOption = resultOptions.addBooleanOption("includeOrangeResultsInConcatenatedMultipleAlignments", "Include orange results in concatenated multiple alignments", false);
        includeOrangeOption.setDisabledValue(true);
        includeRedOption.addDependent(includeOrangeOption, false);
        resultOptions.addLabel(" ").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        // Same sentences as highlightingHelp but wrapped in html tags, applied as the tooltip of
        // all four highlighting options.
        String highlightingText = "<html>" +
                "Results that exceed the highlighting minimum overlap identity will be colored in green. Those below will be colored in red.<br>" +
                "When multiple loci are used, green results will instead be colored orange if all loci for that OTU are not green. However, the<br>" +
                "concatenated result will always be colored red if none of the loci exceed their green threshold no matter what the concatenated<br>" +
                "green threshold is." +
                "</html>";
        includeRedOption.setDescription(highlightingText);
        includeOrangeOption.setDescription(highlightingText);
        doGreenMinimumOption.setDescription(highlightingText);
        greenMinimumIdentityOption.setDescription(highlightingText);

        // Both include options depend on saving multiple alignments and also, below, on green
        // highlighting.
        saveMultipleAlignmentsOption.addDependent(includeRedOption, true);
        saveMultipleAlignmentsOption.addDependent(includeOrangeOption, true);

        doGreenMinimumOption.addDependent(includeRedOption, true);
        doGreenMinimumOption.addDependent(includeOrangeOption, true);

        // Reads buildTreesConcatenatedOption, which is assigned further down. For that reason it
        // is run by hand only after that assignment.
        SimpleListener multipleLociListener = new SimpleListener() {
            public void objectChanged() {
                includeOrangeOption.setEnabled((Boolean) multipleLociOption.getValue());
                buildTreesConcatenatedOption.setEnabled((Boolean) multipleLociOption.getValue());
            }
        };
        multipleLociOption.addChangeListener(multipleLociListener);

        resultOptions.beginAlignHorizontally(null, false);
        saveTreesOption = resultOptions.addBooleanOption("saveTrees", "Save tree of all hits per query", false);
        Options.ButtonOption treeOptionsButton = resultOptions.addButtonOption("treeOptionsChooser", "", "Tree Options");

        resultOptions.addLabel("").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();
        // Looked up like the alignment operation. A missing tree-building operation aborts
        // construction.
        treeOperation = PluginUtilities.getDocumentOperation("Category_Operation_TreeBuilding");
        if(treeOperation == null) {
            throw new DocumentOperationException("Can't find tree operation");
        }
        // The tree operation's options and the concatenated-only flag share one child panel, so
        // the Tree Options button opens both.
        treeOptions = createTreeOptions(treeOperation);
        Options treeChildOptions = new Options(this.getClass());
        treeChildOptions.addChildOptions("treeOptions", "", "", treeOptions);
        buildTreesConcatenatedOption = treeChildOptions.addBooleanOption("buildTreesForConcatenatedLociOnly", "When using multiple loci, build tree from concatenated alignment only", false);
        buildTreesConcatenatedOption.setDescription("If this is off, trees are built for all the individual loci as well as from the concatenated alignment. If this is on, trees are only built from the concatenated alignment");
        // First sync of the orange and concatenated-tree enablement with the starting multiple
        // loci value.
        multipleLociListener.objectChanged();

        resultOptions.addChildOptions("treeOptions", "Options", "", treeChildOptions);
        treeOptionsButton.addDependentChildOptions(treeChildOptions, "Tree Options");

        resultOptions.beginAlignHorizontally(null, false);
        // On by default. The default sub-folder names both alignments and trees even though saving
        // trees starts off. updateAlignmentsSubFolder renames it to the alignments-only default
        // the first time either save option changes.
        alignmentsInSubFolderOption = resultOptions.addBooleanOption("alignmentsInSubFolder", "Save alignments and trees in sub-folder: ", true);
        alignmentsSubFolderOption = resultOptions.addStringOption("alignmentsSubFolder", "", alignmentsAndTreesFolderName);
        alignmentsSubFolderOption.setFillHorizontalSpace(true);
        alignmentsInSubFolderOption.addDependent(alignmentsSubFolderOption, true);
        alignmentsInSubFolderOption.setDisabledValue(false);
        resultOptions.endAlignHorizontally();

        // The sub-folder, trees and alignment-options button all depend on saving multiple
        // alignments, which itself depends on the table option.
        saveMultipleAlignmentsOption.addDependent(alignmentsInSubFolderOption, true);
        saveMultipleAlignmentsOption.addDependent(saveTreesOption, true);
        saveMultipleAlignmentsOption.addDependent(alignmentsButton, true);

        saveTreesOption.setDisabledValue(false);
        saveTreesOption.addDependent(treeOptionsButton, true);

        produceTableOption.addDependent(saveMultipleAlignmentsOption, true);
        saveMultipleAlignmentsOption.setDisabledValue(false);

        addChildOptions("resultOptions", "Results", "", resultOptions);

        // Multiple loci needs more than one nucleotide sequence, but it stays enabled when no
        // documents are passed at all.
        long numberOfSequences = SequenceUtilities.getNumberOfSequences(Arrays.asList(documents), SequenceDocument.Alphabet.NUCLEOTIDE);
        multipleLociOption.setDisabledValue(false);
        multipleLociOption.setEnabled(numberOfSequences > 1 || documents.length == 0);

        // Passing false sets enablement and visibility for the current preset without overwriting
        // the seed, gap and identity values.
        updateSensitivityControls(false);

        // One listener watches both save options because the folder name depends on
        // saveTreesOption. The saveMultipleAlignments trigger covers the case where the tree
        // option changes only through its dependency.
        SimpleListener subfolderListener = new SimpleListener() {
            public void objectChanged() {
                updateAlignmentsSubFolder();
            }
        };
        saveMultipleAlignmentsOption.addChangeListener(subfolderListener);
        saveTreesOption.addChangeListener(subfolderListener);
    }

    // Adds one indented per-level identity row, from 0 to 100 in 0.1 steps. It also appends the
    // option to minimumLevelOptions and makes it depend on taxonomy classification. The call order
    // therefore fixes both the option names and the level order used by verifyOptionsAreValid and
    // getMinimumLevels.
    private DoubleOption addMinimumLevelOption(Options restOptions, String namePrefix, double defaultVal, String description) {
        restOptions.beginAlignHorizontally(null, false);
        restOptions.addLabel("      "); // Visual indent
        // The name uses the count so far plus one: the first call yields minimumLevel1, then
        // minimumLevel2 and minimumLevel3.
        DoubleOption option = restOptions.addDoubleOption("minimumLevel" + (minimumLevelOptions.size() + 1), namePrefix, defaultVal, 0.0, 100.0);
        option.setIncrement(0.1);
        option.setUnits("%");
        if (description != null) {
            option.setDescription(description);
        }
        minimumLevelOptions.add(option);
        identifyTaxonomyOption.addDependent(option, true);
        restOptions.addLabel(" ").setFillHorizontalSpace(true);
        restOptions.endAlignHorizontally();
        return option;
    }

    // Swaps only between the two default names. Example: "{Document Name} Alignments" with trees
    // on becomes "{Document Name} Alignments & Trees", and turning trees off reverses it. Any
    // other value is left unchanged.
    private void updateAlignmentsSubFolder() {
        String currentValue = alignmentsSubFolderOption.getValue();
        if(currentValue.equals(alignmentsFolderName) && (Boolean)saveTreesOption.getValue()) {
            alignmentsSubFolderOption.setValue(alignmentsAndTreesFolderName);
        }
        else if(currentValue.equals(alignmentsAndTreesFolderName) && !(Boolean)saveTreesOption.getValue()) {
            alignmentsSubFolderOption.setValue(alignmentsFolderName);
        }
    }

    // Package-visible way to preselect the database folder without user input.
    void setDatabaseService(WritableDatabaseService database) {
        databaseFolderOption.setValue(database);
    }

    // Builds the green highlighting row and the per-locus minimum panel. It also wires the two
    // listeners that keep green minimum ≥ overlap identity in whichever direction the user edits.
    // It assigns the doGreenMinimumOption, greenMinimumIdentityOption and perLociMinimumOptions
    // fields.
    private void addGreenMinimumOptions(Options resultOptions) {
        resultOptions.beginAlignHorizontally(null, false);

        doGreenMinimumOption = resultOptions.addBooleanOption("doGreenMinimumIdentity", "Highlight results in green with minimum overlap identity:", true);
        greenMinimumIdentityOption = resultOptions.addDoubleOption("greenMinimumIdentity", "", 95, 40, 100);
        greenMinimumIdentityOption.setIncrement(0.1);
        greenMinimumIdentityOption.setUnits("%");
        Options.ButtonOption perLociButton = resultOptions.addButtonOption("perLociMinimum", "", "Per Locus Minimums");
        resultOptions.addLabel(" ").setFillHorizontalSpace(true);
        resultOptions.endAlignHorizontally();

        doGreenMinimumOption.setDisabledValue(false);
        // Highlighting, like the other results options, can be enabled only through the table
        // option.
        produceTableOption.addDependent(doGreenMinimumOption, true);
        doGreenMinimumOption.addDependent(greenMinimumIdentityOption, true);
        doGreenMinimumOption.addDependent(perLociButton, true);

        // Raises green to meet identity. Example: the low preset writes 98% identity while green
        // is 95, so green becomes 98.
        SimpleListener raiseGreenMinimum = new SimpleListener() {
            public void objectChanged() {
                if(greenMinimumIdentityOption.getValue() < minimumOverlapIdentityOption.getValue()) {
                    greenMinimumIdentityOption.setValue(minimumOverlapIdentityOption.getValue());
                }
            }
        };

        // Lowers identity to meet green. Example: green lowered to 85 while identity is 90 sets
        // identity to 85. The setValue fires raiseGreenMinimum, which finds the two values equal
        // and stops the chain.
        SimpleListener lowerOverlapIdentity = new SimpleListener() {
            public void objectChanged() {
                if(minimumOverlapIdentityOption.getValue() > greenMinimumIdentityOption.getValue()) {
                    minimumOverlapIdentityOption.setValue(greenMinimumIdentityOption.getValue());
                }
            }
        };

        // The per-locus button is only meaningful with multiple loci, so it follows that toggle
        // and is synced once right away.
        SimpleListener perLociEnabler = new SimpleListener() {
            public void objectChanged() {
                perLociButton.setEnabled((Boolean) multipleLociOption.getValue());
            }
        };
        multipleLociOption.addChangeListener(perLociEnabler);
        perLociEnabler.objectChanged();

        minimumOverlapIdentityOption.addChangeListener(raiseGreenMinimum);
        greenMinimumIdentityOption.addChangeListener(lowerOverlapIdentity);
        // Run once at build time. With the defaults of 90 and 95, neither listener changes
        // anything.
        raiseGreenMinimum.objectChanged();
        lowerOverlapIdentity.objectChanged();

        Options perLociOptions = new Options(this.getClass());
        perLociOptions.addLabel("<html>" +
                "Results that exceed the highlighting minimum overlap identity will be colored in green. Those below will be colored in red.<br>" +
                "When multiple loci are used, green results will instead be colored orange if all loci for that OTU are not green. However, the<br>" +
                "concatenated result will always be colored red if none of the loci exceed their green threshold no matter what the concatenated<br>" +
                "green threshold is. The minimum green identity specified outside these options is applied to the concatenated alignment." +
                "</html>");

        // Uses a PerLociMinimumIdentityOptions instance as the template for each row.
        perLociMinimumOptions = perLociOptions.addMultipleOptions("values", new PerLociMinimumIdentityOptions(), false);
        resultOptions.addChildOptions("perLociMinimums", "", "", perLociOptions, true);
        perLociButton.addDependentChildOptions(perLociOptions, "Per Locus Minimum Identity");
    }

    public void setMinimumOverlap(int minimumOverlap) {
        minimumOverlapOption.setValue(minimumOverlap);
    }

    public void setIncludeOrangeResults(boolean include) {
        includeOrangeOption.setValue(include);
    }

    // Compares with equals against the highest preset, unlike the reference check in
    // updateSensitivityControls.
    public boolean isHighestSensitivity() {
        return sensitivityOption.getValue().equals(highestSensitivityValue);
    }

    // One row of the per-locus panel: a locus name and a minimum identity from 50 to 100, default
    // 95. Values are stored under the keys "loci" and "minimum", which the accessors below read
    // back.
    private static class PerLociMinimumIdentityOptions extends Options {
        private PerLociMinimumIdentityOptions() {
            beginAlignHorizontally(null, false);
            addStringOption("loci", "Locus:", "");
            final DoubleOption minimum = addDoubleOption("minimum", "Minimum Identity:", 95.0, 50.0, 100.0);
            minimum.setIncrement(0.1);
            minimum.setUnits("%");
            endAlignHorizontally();
        }

        /**
         * Writes both stored values by key, used by setPerLociMinimum.
         */
        public void setLocusMinimum(String locus, double minimumIdentity) {
            setValue("loci", locus);
            setValue("minimum", minimumIdentity);
        }

        /**
         * An empty locus name makes getPerLociMinimums skip the row.
         */
        public String getLocus() {
            return getValueAsString("loci");
        }

        /**
         * Casts the stored value to Double and unboxes it.
         */
        public double getMinimumIdentity() {
            return (Double)getValue("minimum");
        }

        /**
         * Rebuilds a row from its XML element, so saved per-locus rows can be restored.
         */
        public PerLociMinimumIdentityOptions(Element element) throws XMLSerializationException {
            super(element);
        }
    }

    // Asks the alignment operation for its options on a three-sequence nucleotide list built here.
    // createPairwiseAlignmentOptions differs only in passing two sequences.
    private static Options createAlignmentOptions(DocumentOperation alignmentOperation) throws DocumentOperationException {
        List<SequenceDocument> fakeSequences = new ArrayList<SequenceDocument>();
        fakeSequences.add(new DefaultNucleotideSequence("A", "GATTACA"));
        fakeSequences.add(new DefaultNucleotideSequence("B", "GATTAGA"));
        fakeSequences.add(new DefaultNucleotideSequence("C", "GATTAGT"));
        DefaultSequenceListDocument fakeDocument = DefaultSequenceListDocument.forNucleotideSequences(fakeSequences);
        return alignmentOperation.getOptions(DocumentUtilities.createAnnotatedPluginDocument(fakeDocument));
    }

    // Same as createAlignmentOptions but with two sequences, giving the option set stored as
    // pairwiseAlignmentOptions.
    private static Options createPairwiseAlignmentOptions(DocumentOperation alignmentOperation) throws DocumentOperationException {
        List<SequenceDocument> fakeSequences = new ArrayList<SequenceDocument>();
        fakeSequences.add(new DefaultNucleotideSequence("A", "GATTACA"));
        fakeSequences.add(new DefaultNucleotideSequence("B", "GATTAGA"));
        DefaultSequenceListDocument fakeDocument = DefaultSequenceListDocument.forNucleotideSequences(fakeSequences);
        return alignmentOperation.getOptions(DocumentUtilities.createAnnotatedPluginDocument(fakeDocument));
    }

    // Asks the tree operation for its options on a four-sequence alignment document named "a",
    // built from the sequences listed here.
    private static Options createTreeOptions(DocumentOperation treeOperation) throws DocumentOperationException {
        List<SequenceDocument> fakeSequences = new ArrayList<SequenceDocument>();
        fakeSequences.add(new DefaultNucleotideSequence("A", "GATTACA"));
        fakeSequences.add(new DefaultNucleotideSequence("B", "GATTAGA"));
        fakeSequences.add(new DefaultNucleotideSequence("C", "GATTAGT"));
        fakeSequences.add(new DefaultNucleotideSequence("D", "TATTAGT"));
        DefaultAlignmentDocument fakeAlignment = new DefaultAlignmentDocument("a", fakeSequences.toArray(new SequenceDocument[fakeSequences.size()]));
        return treeOperation.getOptions(DocumentUtilities.createAnnotatedPluginDocument(fakeAlignment));
    }


    // Returns the nucleotide sequences found in the chosen folder and its subfolders, or an empty
    // list when no folder is set. Retrieval takes 90% of the progress and sequence collection the
    // remaining 10%.
    List<? extends SequenceDocument> retrieveSequences(ProgressListener progress) throws DocumentOperationException {
        WritableDatabaseService folder = (WritableDatabaseService) databaseFolderOption.getValue();
        if(folder == null) {
            return Collections.emptyList();
        }
        final boolean includeSubfolders = true;
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, 0.90, 0.10);

        subProgress.beginSubtask();
        final List<AnnotatedPluginDocument> documents = retrieveDocuments(folder, includeSubfolders, subProgress);
        subProgress.beginSubtask();
        return collectSequences(documents.toArray(new AnnotatedPluginDocument[documents.size()]), SequenceDocument.Alphabet.NUCLEOTIDE, subProgress);

    }

    // Retrieves every document matching the subfolder query and rethrows DatabaseServiceException
    // as a DocumentOperationException, so callers deal with a single exception type.
    private List<AnnotatedPluginDocument> retrieveDocuments(DatabaseService folder, boolean includeSubfolders, ProgressListener progress)
            throws DocumentOperationException {
        final List<AnnotatedPluginDocument> documents;
        try {
            documents = folder.retrieve(createSubfolderQuery(includeSubfolders), progress);
        }
        catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        return documents;
    }

    // Builds an extended query with empty text and one "includeSubfolders" entry. It is protected
    // and takes Object so subclasses can alter the query.
    protected Query createSubfolderQuery(Object includeSubfolders) {
        return Query.Factory.createExtendedQuery("",
                Collections.singletonMap("includeSubfolders", includeSubfolders));
    }

    // Loads each document that is a single sequence or a sequence list and keeps only sequences of
    // the requested alphabet. Alignments and other document types are skipped. Returns one list
    // built from the per-document lists by ConcatenatedList.create. An empty input returns an
    // empty list before any progress subdivision.
    private static List<? extends SequenceDocument> collectSequences(AnnotatedPluginDocument[] queries, SequenceDocument.Alphabet alphabet, ProgressListener progress) throws DocumentOperationException {
        List<List<? extends SequenceDocument>> sequences = new ArrayList<List<? extends SequenceDocument>>();

        if(queries.length == 0) {
            return Collections.emptyList();
        }

        // One progress subtask per document, started even for documents that are then skipped, so
        // progress advances evenly.
        CompositeProgressListener subProgress = new CompositeProgressListener(progress, queries.length);

        for(AnnotatedPluginDocument queryDoc : queries) {
            subProgress.beginSubtask();
            // Alignments are excluded even though they contain sequences, along with anything that
            // is neither a sequence nor a sequence list.
            if(DocumentType.isAlignment(queryDoc) || !(DocumentType.isSequence(queryDoc) || DocumentType.isSequenceList(queryDoc))) {
                continue;
            }
            // Cancellation is checked before and after loading, so a cancel during a slow load
            // stops before the next document.
            if(subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            PluginDocument pluginDocument = queryDoc.getDocumentOrThrow(true, subProgress, DocumentOperationException.class);
            if(subProgress.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(DocumentType.isSequence(pluginDocument)) {
                SequenceDocument sequence = (SequenceDocument) pluginDocument;
                // A single sequence of another alphabet is dropped. Lists are filtered by
                // getSequencesForAlphabet instead.
                if(SequenceUtilities.getAlphabet(sequence) != alphabet) {
                    continue;
                }
                sequences.add(Collections.singletonList(sequence));
            }
            else if(DocumentType.isSequenceList(pluginDocument)) {
                SequenceListDocument list = (SequenceListDocument) pluginDocument;
                sequences.add(getSequencesForAlphabet(list, alphabet));
            }
        }
        return ConcatenatedList.create(sequences);
    }

    // Any alphabet other than NUCLEOTIDE returns the list's amino acid sequences.
    private static List<? extends SequenceDocument> getSequencesForAlphabet(SequenceListDocument list, SequenceDocument.Alphabet alphabet) {
        return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? list.getNucleotideSequences() : list.getAminoAcidSequences();
    }

    // Sets enablement and visibility for the selected preset and, when updateValues is true and
    // the preset is not custom, writes its three fixed values. Identity is editable only for
    // custom or highest. Seed and gap size are editable only for custom and hidden under highest,
    // while the alignment options button is shown only under highest.
    private void updateSensitivityControls(boolean updateValues) {
        OptionValue sensitivityValue = sensitivityOption.getValue();
        boolean notHighest = sensitivityValue != highestSensitivityValue;
        boolean custom = sensitivityValue.equals(customSensitivityValue);

        minimumOverlapIdentityOption.setEnabled(custom || !notHighest);
        indexSeedLengthOption.setEnabled(custom);
        maximumGapSizeOption.setEnabled(custom);
        indexSeedLengthOption.setVisible(notHighest);
        maximumGapSizeOption.setVisible(notHighest);
        alignmentOptionsButton.setVisible(!notHighest);

        // Custom keeps the user's values. The constructor's false call also stops here so that
        // existing values survive.
        if(sensitivityValue == customSensitivityValue || !updateValues) {
            return;
        }
        int seedLength;
        int maxGapSize;
        double minimumOverlapIdentity;
        // Preset table (identity %, max gap, seed): highest 40/200/8, very high 50/200/8, high
        // 80/30/10, medium 90/10/12, medium-low 95/3/14, low 98/3/17.
        if(sensitivityValue == highestSensitivityValue) {
            minimumOverlapIdentity = 40;
            maxGapSize = 200;
            seedLength = 8;
        }
        else if(sensitivityValue == veryHighSensitivityValue) {
            minimumOverlapIdentity = 50;
            maxGapSize = 200;
            seedLength = 8;
        }
        else if(sensitivityValue == highSensitivityValue) {
            minimumOverlapIdentity = 80;
            maxGapSize = 30;
            seedLength = 10;
        }
        else if(sensitivityValue == mediumSensitivityValue) {
            minimumOverlapIdentity = 90;
            maxGapSize = 10;
            seedLength = 12;
        }
        else if(sensitivityValue == mediumLowSensitivityValue) {
            minimumOverlapIdentity = 95;
            maxGapSize = 3;
            seedLength = 14;
        }
        else if(sensitivityValue == lowSensitivityValue) {
            minimumOverlapIdentity = 98;
            maxGapSize = 3;
            seedLength = 17;
        }
        else {
            // Reached for any value that is not one of the six presets or custom.
            throw new IllegalStateException();
        }

        // Identity is set last and fires raiseGreenMinimum, so a preset can raise the green
        // threshold; for example, low lifts a 95 green minimum to 98.
        indexSeedLengthOption.setValue(seedLength);
        maximumGapSizeOption.setValue(maxGapSize);
        minimumOverlapIdentityOption.setValue(minimumOverlapIdentity);
    }

    // Returns the passes in order from strictest to loosest: exact with no gaps, two mismatches
    // with no gaps when gaps are allowed at all, then the main pass derived from the options. With
    // onlyCustom set, only the main pass is returned.
    public List<PairwiseAligner.AlignmentSettings> createSearchSettings(boolean onlyCustom) {
        List<PairwiseAligner.AlignmentSettings> settings = new ArrayList<PairwiseAligner.AlignmentSettings>();
        if(!onlyCustom) {
            // Identity is forced to 100, with no mismatches and no gaps.
            PairwiseAligner.AlignmentSettings zeroMismatches = createBaseSettings();
            zeroMismatches.setMaxMismatches(0);
            zeroMismatches.setMaxGaps(0);
            zeroMismatches.setMinimumIdentity(100.0);
            settings.add(zeroMismatches);
        }
        int maximumGapSize = maximumGapSizeOption.getValue();
        if(maximumGapSize > 0 && !onlyCustom) {
            PairwiseAligner.AlignmentSettings twoMismatches = createBaseSettings();
            twoMismatches.setMaxGaps(0);
            twoMismatches.setMaxMismatches(2);
            twoMismatches.setMaxGapLength(0);
            settings.add(twoMismatches);
        }

        PairwiseAligner.AlignmentSettings mainSettings = createBaseSettings();
        // The floor makes whole percents: 90% gives 10 mismatches and 5 gaps, while 99.5% gives 1
        // mismatch and 0 gaps, which is raised to 1.
        int maxMismatches = 100 - (int) Math.floor(minimumOverlapIdentityOption.getValue());
        int maxGaps = maxMismatches / 2;
        // At least one gap is allowed even at high identity. A maximum gap size of zero overrides
        // this and allows none.
        if(maxGaps < 1) {
            maxGaps = 1;
        }
        if(maximumGapSize == 0) {
            maxGaps = 0;
        }
        mainSettings.setMaxGaps(maxGaps);
        mainSettings.setMaxMismatches(maxMismatches);
        mainSettings.setMaxGapLength(maximumGapSize);
        settings.add(mainSettings);

        return settings;
    }

    // Every pass starts enabled with the current minimum overlap and overlap identity. The exact
    // pass then overrides the identity to 100.
    private PairwiseAligner.AlignmentSettings createBaseSettings() {
        PairwiseAligner.AlignmentSettings settings = new PairwiseAligner.AlignmentSettings();
        settings.setEnabled(true);
        settings.setMinimumOverlap(minimumOverlapOption.getValue());
        settings.setMinimumIdentity(minimumOverlapIdentityOption.getValue());
        return settings;
    }

    // Seeds of 12 or less are used as they are with offset 0. A 13 becomes a 12 seed with offset
    // 1. A length of 14 or more becomes a 13 seed with offset length − 13, so 17 gives seed 13 and
    // offset 4. Scores are fixed at 5 and −4, and maxGaps comes from the caller.
    public PairwiseAligner createAligner(int maxGaps) throws DocumentOperationException {
        int seedLength = indexSeedLengthOption.getValue();
        int offset = 0;
        if(seedLength == 13) {
            seedLength = 12;
            offset = 1;
        }
        if(seedLength >= 14) {
            offset = seedLength - 13;
            seedLength = 13;
        }
        PairwiseAligner aligner = new PairwiseAligner(SeedPatterns.forLength(seedLength), new NucleotideScores((float) 5.0, (float) -4.0), maxGaps);
        aligner.setOffset(offset);
        return aligner;
    }

    public boolean isProduceTableOfAllHits() {
        return produceTableOption.getValue();
    }

    // Returns null when taxonomy classification is off. Otherwise it returns the selected field's
    // name, "description" by default.
    public String getTaxonomyFieldName() {
        if(!identifyTaxonomyOption.getValue()) {
            return null;
        }
        return taxonomyFieldOption.getValue().getName();
    }

    public boolean isMultipleLoci() {
        return multipleLociOption.getValue();
    }

    // Returns an empty string when multiple loci is off, whatever the splitter field holds.
    public String getNameSeparator() {
        return isMultipleLoci() ? nameSplitterOption.getValue() : "";
    }

    // Returns null when valid, otherwise the first failing message. Checks run in order: name
    // separator, database folder, then the taxonomy levels. Only the first problem is reported.
    public String verifyOptionsAreValid() {
        if(isMultipleLoci() && getNameSeparator().isEmpty()) {
            return "Name separator must not be empty";
        }
        if(databaseFolderOption.getValue() == null || databaseFolderOption.getValue().getName().equals("Select a Folder")) {
            return "You must select a database folder";
        }
        if (identifyTaxonomyOption.getValue()) {
            // Each level must be at least the classify minimum and at least the next, coarser
            // level. Example: species 99 with genus raised to 99.5 fails with "species can't be
            // less than genus".
            for (int i=0; i  < minimumLevelOptions.size(); i++) {
                DoubleOption level = minimumLevelOptions.get(i);
                if (level.getValue() < minimumToClassifyOption.getValue()) {
                    return  "'" + level.getLabel() + "' can't be less than '" + minimumToClassifyOption.getLabel() + "'";
                }
                if (i + 1 < minimumLevelOptions.size()) {
                    DoubleOption lowerLevel = minimumLevelOptions.get(i + 1);
                    if (level.getValue() < lowerLevel.getValue()) {
                        return  "'" + level.getLabel() + "' can't be less than '" + lowerLevel.getLabel() + "'";
                    }
                }
            }
        }
        return null;
    }

    public int getMinimumOverlap() {
        return minimumOverlapOption.getValue();
    }

    public double getMinimumHigher() {
        return minimumHigherOption.getValue();
    }

    public boolean isSaveAllPairwiseAlignments() {
        return saveAllPairwiseOption.getValue();
    }

    // Substitutes the document name into the sub-folder text. Example: the default with "Run1"
    // gives "Run1 Pairwise Alignments".
    public String getPairwiseAlignmentsFolder(String originalDocumentName) {
        return pairwiseSubFolderOption.getValue().replace(documentNamePlaceholder, originalDocumentName);
    }

    public boolean isSaveMultipleAlignments() {
        return saveMultipleAlignmentsOption.getValue();
    }

    public Options getAlignmentOptions() {
        return alignmentOptions;
    }

    public Options getPairwiseAlignmentOptions() {
        return pairwiseAlignmentOptions;
    }

    public DocumentOperation getAlignmentOperation() {
        return alignmentOperation;
    }

    public boolean isSaveTrees() {
        return saveTreesOption.getValue();
    }

    public Options getTreeOptions() {
        return treeOptions;
    }

    public DocumentOperation getTreeOperation() {
        return treeOperation;
    }

    public double getMinimumOverlapIdentity() {
        return minimumOverlapIdentityOption.getValue();
    }

    // Returns null when alignments are not saved in a sub-folder. Otherwise it returns the
    // sub-folder text with the placeholder replaced.
    public String getAlignmentsFolder(String originalDocumentName) {
        return alignmentsInSubFolderOption.getValue() ? alignmentsSubFolderOption.getValue().replace(documentNamePlaceholder, originalDocumentName) : null;
    }

    // Same result as getAlignmentsFolder.
    public String getAlignmentsSubFolder(String originalDocumentName) {
        return getAlignmentsFolder(originalDocumentName);
    }

    public boolean isCountLongGapsAsSingleMismatch() {
        return countLongGapsOption.getValue();
    }

    public boolean isReplaceEndGaps() {
        return replaceEndGapsOption.getValue();
    }

    // Returns null when highlighting is off, so callers can tell no threshold was set.
    public Double getGreenMinimumIdentity() {
        return doGreenMinimumOption.getValue() ? greenMinimumIdentityOption.getValue() : null;
    }

    // Empty unless both highlighting and multiple loci are on. Rows with an empty locus name are
    // skipped. A repeated locus keeps its first position, but its value comes from the last row.
    public Map<String, Double> getPerLociMinimums() {
        Map<String, Double> perLociMinimums = new LinkedHashMap<String, Double>();
        if(!doGreenMinimumOption.getValue() || !isMultipleLoci()) {
            return perLociMinimums;
        }
        for(Options options : perLociMinimumOptions.getValues()) {
            PerLociMinimumIdentityOptions perLociOptions = (PerLociMinimumIdentityOptions) options;
            if(!perLociOptions.getLocus().isEmpty()) {
                perLociMinimums.put(perLociOptions.getLocus(), perLociOptions.getMinimumIdentity());
            }
        }
        return perLociMinimums;
    }

    public void setSaveMultipleAlignments(boolean saveMultipleAlignments) {
        saveMultipleAlignmentsOption.setValue(saveMultipleAlignments);
    }

    public void setHighestSensitivity() {
        sensitivityOption.setValue(highestSensitivityValue);
    }

    public void setVeryHighSensitivity() {
        sensitivityOption.setValue(veryHighSensitivityValue);
    }

    public void setMinimumOverlapIdentity(double minimumOverlapIdentity) {
        minimumOverlapIdentityOption.setValue(minimumOverlapIdentity);
    }

    public void setMultipleLoci(boolean multipleLoci) {
        multipleLociOption.setValue(multipleLoci);
    }

    public double getMinimumToClassify() {
        return minimumToClassifyOption.getValue();
    }

    // Also turns on saving multiple alignments and highlighting, so the threshold has an effect.
    // Through the listener, setting green below overlap identity also lowers the identity.
    public void setGreenMinimumIdentity(double minimumIdentity) {
        saveMultipleAlignmentsOption.setValue(true);
        doGreenMinimumOption.setValue(true);
        greenMinimumIdentityOption.setValue(minimumIdentity);
    }

    // Writes only into the first per-locus row returned by getValues.
    public void setPerLociMinimum(String locus, double minimumIdentity) {
        ((PerLociMinimumIdentityOptions)perLociMinimumOptions.getValues().get(0)).setLocusMinimum(locus, minimumIdentity);
    }

    /**
     * Returns minimum overlap identity levels.
     * 
     * @return Minimum overlap identity levels in order from species, genus then family.
     */
    public List<Double> getMinimumLevels() {
        // Builds a new list from current values on each call, so later changes to the options are
        // not reflected in lists already returned.
        List<Double> minimumLevels = new ArrayList<Double>();
        for (DoubleOption o : minimumLevelOptions) {
            minimumLevels.add(o.getValue());
        }
        return minimumLevels;
    }

    public boolean isIncludeRedResults() {
        return includeRedOption.getValue();
    }

    public boolean isIncludeOrangeResults() {
        return includeOrangeOption.getValue();
    }

    // Builds the HTML help, taking the manual link from ResourceLinks under
    // "SEQUENCE_CLASSIFIER_MANUAL" and inserting minimumHigherLabel and highlightingHelp. The
    // highlighting text has its <br> tags removed so it flows inside a paragraph.
    public static String getHelpText() {
        String manualUrl = ResourceLinks.getInstance().getLink("SEQUENCE_CLASSIFIER_MANUAL");
        return "<html>" +
                "Identifies the organism of each query sequence by aligning it against all sequences in the specified database using a BLAST-like global alignment with free end gaps algorithm." +
                "<br><br>" +
                "More detailed help is available online in the <a href=\"" + manualUrl + "\">Sequence Classifier Manual</a>." +

                "<h4>Classification</h4>" +
                "From each pairwise alignment, an 'Overlap Identity' percentage is calculated for the region in common between two sequences, " +
                "where data in end gap regions is ignored. A 'Query Identity' percentage is calculated based on identity over " +
                "the entire length of the query sequence, where regions from the query that do not align to or are not covered by the database sequences are " +
                "counted as mismatches." +
                "<br><br>" +

                "The overlap identity is used to classify sequences by picking the database sequence with the highest overlap identity to the" +
                " query sequence. " +
                "If other database sequences have overlap identity within '" + minimumHigherLabel + "' of the closest matching database sequence, " +
                "the query sequence will only be classified to the taxonomic level that these database sequences have in common. " +
                "Finally, if the overlap identity of the best result is lower than the minimum species or genus level, then the result will be classified at a higher taxonomic level " +
                "if it hasn't already been when applying the '" + minimumHigherLabel + "' setting." +

                "<h4>Multiple Loci</h4>" +
                "When each organism in the database and each query sequence have multiple loci to assist in identification, " +
                "the separate loci from each organism need to be set up as separate sequences in both the database and query sequences. " +
                "Geneious will use prefixes of the database and query sequence names to group sequences from the same organism together.<br><br>" +

                "For example your 4 database sequences might be named Acmopyle pancheri-matK', 'Acmopyle pancheri-rbcL', 'Acmopyle sahniana-matK', 'Acmopyle sahniana-rbcL'." +
                "Your query sequences could be named 'Query1-matK' and 'Query1-rbcL'. With multiple loci, this is treated as a database containing 2 sequences called 'Acmopyle pancheri' and 'Acmopyle sahniana' " +
                "and a single query sequence called 'Query1'." +
                "<br><br>" +

                "The combined 'Overlap Identity' for multiple loci results is a weighted average over the constituent loci, weighted according " +
                "to the overlap length from each contributing locus. Loci that could not be aligned to the corresponding database sequence " +
                "are assumed to have a completely mismatching overlap of length equal to the minimum overlap setting.<br><br>" +

                "If the database and query sequences do not contain some loci, these loci are excluded from the weighted overlap identity without assuming " +
                "there is a completely mismatching region. Missing database sequence loci still cause the concatenated 'Query Identity' percentage to be lowered " +
                "in keeping with how unmatched query sequence sections are treated for a single locus (see above).<br><br>" +

                "Per Locus Minimums: If any locus has an overlap identity below the cut-off (or no match can be found with its corresponding database " +
                "sequence), all loci for that sequence are excluded from the concatenated alignment and tree unless the option to include orange results " +
                "is turned on. After building the concatenated alignment, " +
                "any concatenated sequence which has a combined weighted overlap identity below the general 'minimum overlap for multiple alignments' " +
                "will also be excluded." +

                "<h4>Results</h4>" +
                "If none of the results options are selected, Geneious will produce two tables. One table shows the classification of each query sequence " +
                "along with its identity to the closest database sequence. The other table is a summary table showing for each database sequence, how many query sequences were classified " +
                "as being closest to that database sequence.<br><br>" +
                "When there are many query sequences, additional selected options can cause the result document to become quite large and/or produce many" +
                " result documents, which can impact performance.<br><br>" +
                "When viewing the results for a single query sequence, double click a row from the table to display the pairwise alignment for that result (as long as the option to save pairwise alignments was checked in the operation options).<br><br>" +

                "Highlighting: " +
                highlightingHelp.replace("<br>", "") +"<br><br>"+
                "Multiple Loci Results: " +
                "When identifying using multiple loci, the 'Loci Matched' column of the results may list for example '1 of 2/3 matched'. In this case, the 2 refers to the number of query sequences that could have potentially matched and the 3 refers to the number of database sequences that could have potentially matched." +
                "</html>";
    }

    // Returns the same text as the static getHelpText, so both ways of showing help stay
    // identical.
    public String getOptionsHelp() {
        return getHelpText();
    }

    // Converts the selected option value back to a Separator through ClassificationUtils.
    public ClassificationUtils.Separator getTaxonomicSeparator() {
        return ClassificationUtils.Separator.forOptionValue(taxonomicSeparatorOption.getValue());
    }

    public void setIdentifyTaxonomy(boolean identifyTaxonomy) {
        identifyTaxonomyOption.setValue(identifyTaxonomy);
    }

    public boolean isBuildTreesConcatenatedOnly() {
        return buildTreesConcatenatedOption.getValue();
    }
}
