/*
 * Defines the antibody annotator's settings as a tree of option groups and translates their values
 * into the enums, numbers, lists and flags the annotator reads. The constructor builds four child
 * groups (database, sequences, genes and liabilities, results) plus top-level options, and wires
 * enable/visibility dependencies between them. Bundled databases are found as resource files in
 * one directory, loaded lazily, and cached in static maps shared by every instance; one named
 * document per database can stand for it in a document selection. verifyOptionsAreValid and
 * getCombinationRules parse the cluster settings and check them against any existing result
 * document. loadFromXml must run before validation for the saved chain check to apply.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.EnumComboBoxOption;
import com.nordedex.utilities.GeneticCodeOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.JDOMException;

/**
 * Options for NextgenBiologicsAnnotator
 */
public class NextgenBiologicsAnnotatorOptions extends BiologicsMultiAlgorithmAnnotator.GenericIgAnnotatorOptions implements BiologicsCompareNumberingAnnotator.NumberingComparer {

    /**
     * Sequence count up to which the one-row-per-sequence table is always allowed; above it the
     * table needs oneRowPerSequenceOption. For example 10000 sequences pass without the option and
     * 10001 do not. The label of that option shows the same number.
     */
    private static final int SEQUENCE_COUNT_LIMIT = 10000;
    public static final String ALL_ROWS_INCLUDED = "allRowsIncluded";
    /**
     * Public so other code can use the same text; here it is the label of storeLimitedOption.
     */
    public static final String STORE_LIMITED_DESCRIPTION = "Store limited information for all clusters for later comparison";
    private final Options.RadioOption<Options.OptionValue> annotationStyleOption;
    private final Options.MultipleLineStringOption clusterCombosOption;
    private final DocumentSelectionOption featureDatabaseOption;
    private final com.nordedex.geneious.publicapi.plugin.Options.IntegerOption featureMismatchesOption;
    private final Options.IntegerOption featureGapSizeOption;
    private final Options.BooleanOption analyseListsIndependentlyOption;
    private final Options.BooleanOption findAdditionalFeaturesOption;
    private final Options.BooleanOption showBeforeAfterOption;
    private final Options.BooleanOption useBeforeCollapsingOption;
    private final Options.ComboBoxOption<GeneticCodeOption> queryGeneticCodeOption;
    private final Options.ComboBoxOption<GeneticCodeOption> databaseGeneticCodeOption;
    private final Options.BooleanOption addNumberingOption;
    private final Options.BooleanOption truncateVJMismatchesOption;
    private final Options.BooleanOption includeNucleotideColumnsOption;

    private final Options.BooleanOption includeNucleotideTablesOption;
    private final Options.BooleanOption includeBasicLengthsOption;
    private final Options.BooleanOption includeCodonUsageOption;
    private final Options.BooleanOption includeCodonUsageLengthOption;
    private final Options.BooleanOption mergePairedReadsOption;
    private final Options.BooleanOption replaceAmbiguitiesOption;
    private final Options.BooleanOption appendGeneNamesOption;
    private final Options.BooleanOption applyOnlyClusterTablesOption;
    private final Options.MultipleLineStringOption onlyClusterTablesOption;
    private final Options.BooleanOption useExistingOption;

    /**
     * The two choices of geneSourceOption, which getNameSource and setNameSource map to and from
     * NameSource.
     */
    private final com.nordedex.geneious.publicapi.plugin.Options.OptionValue sequenceNameValue = new OptionValue("sequenceName", "Sequence Name");
    private final OptionValue sequenceListNameValue = new OptionValue("sequenceListName", "Sequence List Name");
    private final com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption<OptionValue> geneSourceOption;
    private final Options.BooleanOption nonGeneDatabaseOption;
    private final Options.BooleanOption alsoUseGenesOption;
    /**
     * Choices of threeOrMoreOption; isCreateAllCombinations compares the current value with
     * CREATE_ALL_COMBINATIONS_VALUE, and verifyOptionsAreValid requires an associated chain
     * setting when it is chosen.
     */
    private final static Options.OptionValue LEAVE_UNPAIRED_VALUE = new Options.OptionValue("leaveSequencesUnpaired", "Leave sequences unpaired");
    private final static Options.OptionValue CREATE_ALL_COMBINATIONS_VALUE = new Options.OptionValue("createAllCombinations", "Show all possible heavy/light combinations");
    private final Options.RadioOption<Options.OptionValue> threeOrMoreOption;
    private final Options.BooleanOption fullChainPairingOption;
    private final Options.IntegerOption fullChainPairingPercentOption;
    private final DocumentSelectionOption linkerDatabaseOption;
    private final Options.IntegerOption linkerMismatchesOption;
    private final Options.BooleanOption alwaysAnnotateLinkerOption;
    private final EnumComboBoxOption<NextgenBiologicsAnnotationOperationType> operationTypeOption;
    private final EnumComboBoxOption<NextgenBiologicsAnnotationStage> stageOption;
    private final Options.IntegerOption maxCodonUsageLengthOption;
    private final Options.IntegerOption minimumMillisecondsOption;
    /**
     * Kept so toSanitizedXml can build a fresh copy that hides and resets the same options as this
     * instance.
     */
    private boolean forAnnotationGenerator;
    private final DocumentSelectionOption customDatabaseOption;
    private final Options.BooleanOption multiThreadedOption;
    private final Options.BooleanOption compareExistingOption;
    private final Options.IntegerOption mutationsPerMotifOption;
    private final Options.BooleanOption annotateSequencesOption;
    private final Options.BooleanOption trimSequencesOption;
    private final Options.IntegerOption trimLengthOption;
    private final Options.BooleanOption createSummaryOption;
    private final Options.IntegerOption maxSummaryRowsOption;
    private final Options.BooleanOption identifyGenesOption;
    private final Options.BooleanOption germlineGeneDifferencesOption;
    private final Options.BooleanOption aminoAcidDifferencesOnlyOption;
    private final Options.IntegerOption vGeneWordSizeOption;
    private final Options.IntegerOption dGeneWordSizeOption;
    private final Options.IntegerOption jGeneWordSizeOption;
    private final Options.IntegerOption cGeneWordSizeOption;
    private final Options.IntegerOption vGeneMismatchesOption;
    private final Options.IntegerOption dGeneMismatchesOption;
    private final Options.IntegerOption jGeneMismatchesOption;
    private final Options.IntegerOption cGeneMismatchesOption;
    private final Options.BooleanOption largeVGapsOption;
    private final Options.BooleanOption oneRowPerSequenceOption;

    /**
     * Lets callers select any chain choice directly, bypassing the paired-read and linker setters
     * below.
     */
    public void setChainOption(OptionValue chainOptionValue) {
        chainOption.setValue(chainOptionValue);
    }

    public boolean isFullChainPairing() {
        return fullChainPairingOption.getValue();
    }

    public int getFullChainPairingPercent() {
        return fullChainPairingPercentOption.getValue();
    }

    /**
     * The option holds an int; the value is widened to long for use as a millisecond duration.
     */
    public long getMinimumMilliseconds() {
        return minimumMillisecondsOption.getValue();
    }

    /**
     * One constant per ambiguous-gene combo choice; getAmbiguousGeneHandling and
     * setAmbiguousGeneHandling translate between these and the three option values below.
     */
    public enum AmbiguousGeneHandling {PartialFrequency, GroupAll, Unknown}

    /**
     * The third constructor argument of each value is the explanatory text shown beside the
     * choice.
     */
    private final com.nordedex.geneious.publicapi.plugin.Options.OptionValue partialFrequencyValue = new Options.OptionValue("partialFrequency", "Each gene with partial frequency",
            "e.g. each of two matching genes will be assigned a frequency of 0.5");
    private final com.nordedex.geneious.publicapi.plugin.Options.OptionValue groupOfGenesValue = new Options.OptionValue("groupOfGenes", "Group of genes",
            "e.g. assigned to a cluster called IGHD1-26/IGHD2-15");
    private final com.nordedex.geneious.publicapi.plugin.Options.OptionValue unknownValue = new Options.OptionValue("unknown", "Unknown", "treat it the same as if it didn't match any gene");

    private final com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption<OptionValue> ambiguousGenesOption;
    private final com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption<OptionValue> chainOption;
    private final com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption<OptionValue> summaryFilterOption;
    private final Options.BooleanOption applySummaryFilterOption;
    /**
     * Owns the start and end region options added to the results group; validate and describe are
     * used by verifyOptionsAreValid and getChainDescription, and its two options are exposed
     * through getHideableOptions.
     */
    private final ChainAnnotationState chainAnnotationState;
    private final Options.BooleanOption storeSummaryLinksOption;
    private final Options.BooleanOption storeAminoAcidLinksOption;
    /**
     * Selects between the bundled and custom database; getDatabaseDocuments and isCustomDatabase
     * branch on its value.
     */
    private final Options.RadioOption<Options.OptionValue> databaseTypeOption;
    private final Options.ComboBoxOption<OptionValue> bundledDatabaseOption;
    private final com.nordedex.geneious.publicapi.plugin.Options.BooleanOption topNColumnOption;
    private final com.nordedex.geneious.publicapi.plugin.Options.BooleanOption includeSummaryPropertiesOption;
    private final Options.BooleanOption databaseCreationModeOption;
    private final Options.BooleanOption nameSourceOption;
    private final Options.IntegerOption pseudoGeneWeightOption;
    private final Options.BooleanOption useChainAnnotationsOption;
    private final Options.StringOption annotationPrefixOption;
    private final Options.BooleanOption includePseudoGenesOption;
    private final Options.BooleanOption includeOrfGenesOption;
    private final Options.BooleanOption truncateVGenesOption;
    private final Options.BooleanOption findLiabilitiesOption;
    private final Options.MultipleLineStringOption liabilitiesTextOption;
    private final Options.BooleanOption applyScoreFilterOption;
    private final Options.IntegerOption summaryScoreThresholdOption;
    /**
     * Stored in a plain field rather than an option, so it is not among the values written by
     * valuesToXML or restored by loadFromXml.
     */
    private final Options.BooleanOption storeLimitedOption;
    private final Options.IntegerOption maxElementsOption;
    private boolean summaryPropertiesPending;

    /**
     * Read and written only through isAllowAuto and setAllowAuto; like summaryPropertiesPending it
     * is not an option value.
     */
    private boolean defaultEnabled = true;

    private final Options.OptionValue bundledDatabaseValue = new Options.OptionValue("bundledDatabase", "Bundled Database:");
    private final Options.OptionValue customDatabaseValue = new Options.OptionValue("customDatabase", "Custom Database:");

    private final Options.BooleanOption clusteringOption;
    private final Options.BooleanOption proteinStatisticsOption;
    private final EnumComboBoxOption<BiologicsProteinStatisticsRegion> proteinStatisticsRegionOption;
    
    /**
     * Eight entries per chain in the order FR1 start, FR1 end, FR2 start, and so on to FR4 end;
     * setAdjustment and toIntArray rely on this order.
     */
    private List<Options.IntegerOption> heavyAdjustments;

    private List<Options.IntegerOption> lightAdjustments;

    /**
     * An option value whose internal name and label are the same string; the constants below are
     * the choices of annotationStyleOption and are matched with equals in getAnnotationStyle.
     */
    public static class NumberingScheme extends OptionValue {
        public NumberingScheme(String name) {
            super(name, name);
        }

        public static final NumberingScheme IMGT = new NumberingScheme("IMGT");
        public static final NumberingScheme KABAT = new NumberingScheme("Kabat");
        public static final NumberingScheme CHOTHIA = new NumberingScheme("Chothia");
        public static final NumberingScheme MARTIN = new NumberingScheme("Martin");
        public static final NumberingScheme AHO = new NumberingScheme("AHo");
        public static final NumberingScheme FROM_DATABASE = new NumberingScheme("From Database");
    }

    /**
     * Finds one known bundled resource and returns its parent, so every bundled database must sit
     * in the same directory as that file.
     */
    private static File getBundledDirectory() {
        File resourceForClass = FileUtilities.getResourceForClass(NextgenBiologicsAnnotatorOptions.class, "Human Immunoglobulin.geneious");
        return resourceForClass.getParentFile();
    }

    /**
     * Each file ending in ".geneious" becomes one choice named by stripping the suffix, so "Mouse
     * TCR.geneious" gives "Mouse TCR"; other files are ignored. The order follows File.listFiles,
     * which does not promise any sorting.
     */
    private static List<OptionValue> listBundledDatabases() {
        File directory = getBundledDirectory();
        File[] files = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, which is turned into
        // an exception reporting whether it exists.
        if (files == null) {
            throw new IllegalStateException("Failed ot list contents of " + directory + " exists=" + FileUtilities.exists(directory));
        }
        List<OptionValue> result = new ArrayList<OptionValue>();
        for(File f : files) {
            String name = f.getName();
            String suffix = ".geneious";
            if(name.endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                result.add(new OptionValue(name, name));
            }
        }
        return result;
    }

    /**
     * Returns the first name containing "Human", unless one particular human release name appears,
     * which is returned at once wherever it is. With no human name the first entry is used; an
     * empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private OptionValue defaultBundledDatabase(List<OptionValue> values) {
        OptionValue result = null;
        for (OptionValue value : values) {
            if(result == null && value.getName().contains("Human")) {
                result = value;
            }
            if(value.getName().contains("Human Ig 2022 July 6")) {
                return value;
            }
        }
        if(result == null) {
            result = values.get(0);
        }
        return result;
    }

    /**
     * The order of the add calls below fixes both layout and which group each option belongs to;
     * the last two blocks hide options and restore their defaults so hidden options cannot carry
     * stored preferences into a run.
     */
    public NextgenBiologicsAnnotatorOptions(boolean forAnnotationGenerator) {
        this.forAnnotationGenerator = forAnnotationGenerator;

        // This group becomes the "database" child options once the linker row is finished.
        Options customTables = new Options(this.getClass());
        customTables.beginAlignHorizontally();
        databaseTypeOption = customTables.addRadioOption("databaseType", "", Arrays.asList(bundledDatabaseValue, customDatabaseValue), bundledDatabaseValue,
                Options.Alignment.VERTICAL_ALIGN);
        customTables.endAlignHorizontally();

        // One shared set of accepted document types for the custom, feature and linker database
        // selectors.
        Set<DocumentType<?>> documentTypes = getDocumentTypes();

        this.customDatabaseOption = customTables.addDocumentSelectionOption("customDatabase", "", DocumentSelectionOption.FolderOrDocuments.EMPTY,
                documentTypes,
                null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        customDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        customDatabaseOption.setHelp("<html>Specify a database containing CDR and FR annotations. And optionally V-REGION, D-REGION, and J-REGION annotations for identifying gene names.<br><br>" +
                NextgenBiologicsDatabase.DATABASE_HELP + "</html>");
        // The custom selector is enabled only while the custom radio choice is selected; the
        // bundled combo is tied to the bundled choice the same way below.
        databaseTypeOption.addDependent(customDatabaseValue, customDatabaseOption, true);

        // getDatabaseType also treats a database as non-gene when its documents say so, so this
        // option only forces the non-gene case, never the gene case.
        nonGeneDatabaseOption = customTables.addBooleanOption("isNonGeneDatabase", "Non-gene database", false);
        nonGeneDatabaseOption.setDisabledValue(false);
        nonGeneDatabaseOption.setDescription(
                "<html>A non-gene (target) database is a database where the sequences are full V(D)J(C) sequences " +
                        "annotated by a previous antibody annotator run. Variants on results are relative to the " +
                        "sequences in the database instead of relative to genes in the database." +
                        "<br><br>Normally a non-gene database is determined based on the presence of a isNonGeneDatabase " +
                        "field on the database document. This setting forces the database to be treated as a non-gene " +
                        "database even if that field is not present.");
        databaseTypeOption.addDependent(customDatabaseValue, nonGeneDatabaseOption, true);

        alsoUseGenesOption = customTables.addBooleanOption("annotateGenesFromNonGeneDatabase", "Also use genes", false);
        alsoUseGenesOption.setDescription("For a non-gene database, also use annotate gene annotations on the query sequences based on the gene " +
                "annotations from the database");
        alsoUseGenesOption.setDisabledValue(false);
        // Also use genes is enabled only while the non-gene box is ticked, and its layout follows
        // the custom database choice.
        nonGeneDatabaseOption.addDependent(alsoUseGenesOption, true);
        databaseTypeOption.addLayoutDependent(customDatabaseValue, alsoUseGenesOption);

        // The bundled list is read from disk once per options instance, at construction.
        List<OptionValue> bundledDatabases = listBundledDatabases();
        bundledDatabaseOption = customTables.addComboBoxOption("bundledDatabase", "", bundledDatabases, defaultBundledDatabase(bundledDatabases));
        bundledDatabaseOption.setFillHorizontalSpace(true);
        databaseTypeOption.addDependent(bundledDatabaseValue, bundledDatabaseOption, true);

        databaseTypeOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);

        int digitWidth = 4;
        customTables.beginAlignHorizontally();
        // Default 2, accepted range 0 to 4, read through getMutationsPerMotif.
        mutationsPerMotifOption = customTables.addIntegerOption("mutationsPerMotif", "Maximum amino acid differences at the end of each FR:", 2, 0, 4);
        mutationsPerMotifOption.setPreferredWidthForNumberOfDigits(digitWidth);

        // Entered as a percentage and divided by 100 in getPseudoGeneWeight, so the default 25
        // becomes 0.25.
        pseudoGeneWeightOption = customTables.addIntegerOption("databasePseudoGeneWeight", "Database Pseudo Gene Weight:", 25);
        pseudoGeneWeightOption.setUnits("%");
        pseudoGeneWeightOption.setPreferredWidthForNumberOfDigits(digitWidth);
        customTables.endAlignHorizontally();

        customTables.beginAlignHorizontally();
        // When off, getFeatureDocuments returns an empty list whatever is selected, and the three
        // feature settings are disabled by the dependencies registered below.
        findAdditionalFeaturesOption = customTables.addBooleanOption("findAdditionalFeatures", "Additional Features:", false);
        featureDatabaseOption = customTables.addDocumentSelectionOption("featureDatabase", "", DocumentSelectionOption.FolderOrDocuments.EMPTY,
                documentTypes,
                null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        featureDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);

        featureMismatchesOption = customTables.addIntegerOption("featureDatabaseMismatches", "Maximum Mismatches:", 10, 0, 60);
        featureMismatchesOption.setUnits("%");
        featureMismatchesOption.setPreferredWidthForNumberOfDigits(3);

        featureGapSizeOption = customTables.addIntegerOption("featureDatabaseGapSize", "Maximum Gap Size:", 3, 0, 99);
        featureGapSizeOption.setPreferredWidthForNumberOfDigits(3);
        customTables.addHelpButton("Additional Features", "<html>Specifies custom nucleotide features that are annotated on each sequence.</html>");

        findAdditionalFeaturesOption.addDependent(featureDatabaseOption, true);
        findAdditionalFeaturesOption.addDependent(featureMismatchesOption, true);
        findAdditionalFeaturesOption.addDependent(featureGapSizeOption, true);

        customTables.endAlignHorizontally();


        customTables.beginAlignHorizontally();
        // Unlike the feature database, the linker selection has no enabling checkbox, so
        // getLinkerDocuments returns whatever is selected.
        linkerDatabaseOption = customTables.addDocumentSelectionOption("linkerDatabase", "Linker Database:", DocumentSelectionOption.FolderOrDocuments.EMPTY,
                documentTypes,
                null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        linkerDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        linkerMismatchesOption = customTables.addIntegerOption("linkerDatabaseMismatches", "Maximum Mismatches:", 20, 0, 60);
        linkerMismatchesOption.setUnits("%");
        linkerMismatchesOption.setPreferredWidthForNumberOfDigits(3);


        alwaysAnnotateLinkerOption = customTables.addBooleanOption("alwaysAnnotateLinker", "Annotate linker when no database match found", false);

        customTables.endAlignHorizontally();
        addChildOptions("database", "Database", "", customTables);

        // Second group, added as the "sequences" child once the genetic code rows are built.
        Options options = new Options(this.getClass());

        options.beginAlignHorizontally();
        analyseListsIndependentlyOption = options.addBooleanOption("analyseSequenceListsIndependently", "Analyse each sequence list independently", false);

        useExistingOption = options.addBooleanOption("useExistingAnnotations", "Use existing annotations instead of annotating", false);

        options.endAlignHorizontally();


        final String splitChainNote = "The database is split into light and heavy sections. By specifying the expected chain, only the appropriate database section is used, improving performance and potentially accuracy too.";

        options.beginAlignHorizontally();
        // Default is the unknown chain choice; most chain queries in this class compare against
        // the ChainOptionValues instances offered here.
        chainOption = options.addComboBoxOption("chain", "Sequences are:", ChainOptionValues.getOptionValues(true), ChainOptionValues.unknownChainOption);
        options.endAlignHorizontally();


        options.beginAlignHorizontally();
        // Only meaningful with an associated chain setting; verifyOptionsAreValid rejects creating
        // all combinations otherwise.
        threeOrMoreOption = options.addRadioOption("whenThreeOrMoreSequencesInGroup",
                "If there are three or more sequences in a name scheme group:",
                List.of(LEAVE_UNPAIRED_VALUE, CREATE_ALL_COMBINATIONS_VALUE),
                LEAVE_UNPAIRED_VALUE, Options.Alignment.HORIZONTAL_ALIGN);
        options.endAlignHorizontally();

        chainOption.setHelp("<html>The database is split into light and heavy sections. If the apporiate chain is specified for a sequence, only the appropriate database section is used, improving performance and potentially accuracy too.</html>");

        options.beginAlignHorizontally();
        mergePairedReadsOption = options.addBooleanOption("mergePairedReadsFromSameChain", "Merge paired reads from same chain", true);
        options.endAlignHorizontally();

        options.beginAlignHorizontally();
        // The percentage field, default 97, is enabled only while the checkbox is ticked; ticking
        // it also lets the chain setting differ from the one loaded by loadFromXml.
        fullChainPairingOption = options.addBooleanOption("fullChainPairingFromPartialCrossChains", "Full chain pairing from partial cross chains at", false);
        fullChainPairingPercentOption = options.addIntegerOption("fullChainPairingFromPartialCrossChainsPercent", "", 97);
        fullChainPairingOption.addDependent(fullChainPairingPercentOption, true);
        fullChainPairingPercentOption.setUnits("% identity");
        options.endAlignHorizontally();

        options.beginAlignHorizontally();
        // Six numbering schemes with IMGT as default; getAnnotationStyle maps them to
        // AnnotationStyle values, and generic non-antibody sequences ignore this setting.
        annotationStyleOption = options.addRadioOption("annotationStyle",
                "Antibody Numbering:", Arrays.asList(NumberingScheme.IMGT, NumberingScheme.KABAT, NumberingScheme.CHOTHIA, NumberingScheme.MARTIN, NumberingScheme.AHO, NumberingScheme.FROM_DATABASE),
                NumberingScheme.IMGT, Options.Alignment.HORIZONTAL_ALIGN);
        addNumberingOption = options.addBooleanOption("addNumberingAnnotations", "Annotate Numbers", false);
        options.addHelpButton("Annotation Style", "<html>FR/CDR regions are annotated by identifying common motifs around boundary positions over the entire database. The database is assumed to contain IMGT style annotations. Kabat style results are produced by adjusting the IMGT CDR boundary positions." +
                "<br><br>Numbering annotations are produced by transferring from closest germline sequence, with follow up adjustments so that" +
                "<br><br>1. CDR regions are numbered according to the annotation style rules. When a CDR contains a frameshift and the set of numbers transferred from the closest germline does not match the annotation style rules, then just the two end points in the CDR annotation are numbered since it isn't possible to identify exactly where the frameshift in numbering should be positioned." +
                "<br><br>2. Insertions in FR regions relative to the closest germline are filled in using numbering scheme rules." +
                "<br><br>3. When the set of numbers in an FR region of a specified length does not match the set of numbers of any FR region of that length in the database, then the FR is renumbered according to the most common database sequence numbering set of that length, unless the region contains a frameshift, in which case just the end points are numbered. This provides more consistent numbering when the exact position of FR insertions could be ambiguously placed. " +
                "<br><br>4. When a CDR annotation is truncated because the other end is at or near the end of the sequence and if the numbering transferred from the closest germline indicates the full length CDR is probably present, then the CDR/FR annotations produced prior to germline annotation are tweaked to take the germline alignment into account." +
                "<br><br>5. For CDR annotations which are still truncated, CDR numbering from the closest germline is excluded apart from the first position on the non-truncated end of the CDR." +
                "</html>");
        addNumberingOption.setDisabledValue(false);
        options.endAlignHorizontally();

        // Sixteen FR boundary adjustments in total, eight per chain, consumed by
        // getChainAdjustments.
        heavyAdjustments = addAdjustments(options, "Heavy");
        lightAdjustments = addAdjustments(options, "Light");

        options.beginAlignHorizontally();
        queryGeneticCodeOption = GeneticCodeOption.a(options, "queryGeneticCode",
                "Query Sequences Genetic Code:");

        options.endAlignHorizontally();

        options.beginAlignHorizontally();
        databaseGeneticCodeOption = GeneticCodeOption.a(options, "databaseSequenceGeneticCode",
                "Database Genetic Code:");
        options.endAlignHorizontally();

        // From here options are added to this object itself rather than to a child group.
        addChildOptions("sequences", "Sequences", "", options);
        beginAlignHorizontally();
        // While on, getNameSource reports where gene names come from; the same box is registered
        // as dependent owner of the liabilities, summary and annotated-list options further down.
        nameSourceOption = addBooleanOption("annotateSequencesAsGenesForNewDatabase",
                "Annotate sequences as genes for new database using names from", false);
        geneSourceOption = addComboBoxOption("geneSourceName", "",
                List.of(sequenceNameValue, sequenceListNameValue), sequenceNameValue);
        nameSourceOption.addDependent(geneSourceOption, true);
        geneSourceOption.setHelp("Names must be prefixed with IGH, IGK, or IGL to indicate their chain, followed by V or D or J or C. For sequence names, if the 4th letter is anything else, it is treated as a C gene. For sequence names, if the name is only 4 letters long (after removing an optional allele suffix) and ends with D, it is treated as a constant gene.");
        endAlignHorizontally();

        // Enables or disables the whole genes child group through addChildOptionsDependent below;
        // needsGeneIdentification also reads it.
        identifyGenesOption = addBooleanOption("identifyGenes", "Identify genes too (slower)", true);

        Options genesOptions = new Options(this.getClass());
        genesOptions.beginAlignHorizontally();
        ambiguousGenesOption = genesOptions.addComboBoxOption("ambiguousGenesStrategy",
                "When multiple genes are equally close to sequence, record in summary as:",
                Arrays.asList(partialFrequencyValue, groupOfGenesValue, unknownValue), partialFrequencyValue);
        ambiguousGenesOption.setHelp("<html>When multiple genes are equally close to a query sequence there are three possible ways we can handle it with regards to the list of the number of sequences that match each gene." +
                "<br><br>1. Assign that sequence to all matching genes with partial frequency. For example if it is equally close to IGHD1-26 and IGHD2-15, then in the summary of the number of sequences that match IGHD1-26, this sequence will add 0.5 to it's total and 0.5 to IGHD2-15's total." +
                "<br><br>2. Create a separate entry in the list of genes that represents this combination of genes. In the above example, then it will contribute 0 towards the total for each of IGHD2-15 and IGHD1-26, and instead add 1 to the total for a gene called \"IGHD1-26/IGHD2-15\".<br>" +
                "<br>3. Treat is as an unknown gene. In the example, above, will add nothing to the totals of IGHD1-26 and IGHD2-15." +
                "</html>");
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        // Pseudo genes default to included and ORF genes to excluded; isExcludePseudoGenes and
        // isExcludeOrfGenes return the negation of these boxes.
        includePseudoGenesOption = genesOptions.addBooleanOption("includePseudoGenes", "Include pseudo genes from database", true);
        includeOrfGenesOption = genesOptions.addBooleanOption("includeOrfGenes", "Include ORF genes from database", false);
        genesOptions.addHelpButtonOption("Pseudo and ORF Genes", "The database may contain a number of genes which are non-functional such as pseudo and ORF genes. Mutations in these might be corrected prior to expression. If these are not included, then each sequence will be classified according to the most closely related functional gene in the database.");
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        germlineGeneDifferencesOption = genesOptions.addBooleanOption("annotateGermlineGeneDifferences", "Annotate germline gene differences", false);
        aminoAcidDifferencesOnlyOption = genesOptions.addBooleanOption("onlyAnnotateAminoAcidDifferences", "Annotate amino acid differences only", false);
        truncateVJMismatchesOption = genesOptions.addBooleanOption("truncatedVJMismatchesOutsideCDR3",
                "Truncate V and J mismatching ends outside CDR3", true);
        truncateVJMismatchesOption.setDescription("Truncate mismatching 3' end of V and 5' end of J genes");
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        replaceAmbiguitiesOption = genesOptions.addBooleanOption("replaceAmbiguitiesWithGermlineNucleotides", "Replace ambiguities with nucleotides from closest germline gene", false);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        appendGeneNamesOption = genesOptions.addBooleanOption("appendGeneNamesToSequenceNames", "Append V and J Gene names to sequence names", false);
        genesOptions.endAlignHorizontally();


        genesOptions.beginAlignHorizontally();
        // Kmer index sizes and mismatch limits per gene type. Defaults and ranges are V 13 (6 to
        // 15), D 4 (4 to 15), J 10 (5 to 15), C 11 (6 to 15); mismatch percentages default to 40,
        // 30, 45 and 20, each limited to 0 to 100.
        vGeneWordSizeOption = genesOptions.addIntegerOption("vGeneWordSize", "V gene index kmer size: ", 13, 6, 15);
        vGeneWordSizeOption.setPreferredWidthForNumberOfDigits(digitWidth);
        vGeneMismatchesOption = genesOptions.addIntegerOption("vGeneMaxMismatches", "Maximum mismatches: ", 40, 0, 100);
        vGeneMismatchesOption.setUnits("%");
        vGeneMismatchesOption.setPreferredWidthForNumberOfDigits(digitWidth);


        // Read as a percentage by getLargeVGapsPercent, which returns 100 when ticked and 0
        // otherwise.
        largeVGapsOption = genesOptions.addBooleanOption("largeVGaps", "Allow large gaps (e.g. for custom feature insertions)", false);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        dGeneWordSizeOption = genesOptions.addIntegerOption("dGeneWordSize", "D gene index kmer size: ", 4, 4, 15);
        dGeneWordSizeOption.setPreferredWidthForNumberOfDigits(digitWidth);
        dGeneMismatchesOption = genesOptions.addIntegerOption("dGeneMaxMismatches", "Maximum mismatches: ", 30, 0, 100);
        dGeneMismatchesOption.setUnits("%");
        dGeneMismatchesOption.setPreferredWidthForNumberOfDigits(digitWidth);

        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        jGeneWordSizeOption = genesOptions.addIntegerOption("jGeneWordSize", "J gene index kmer size: ", 10, 5, 15);
        jGeneWordSizeOption.setPreferredWidthForNumberOfDigits(digitWidth);
        jGeneMismatchesOption = genesOptions.addIntegerOption("jGeneMaxMismatches", "Maximum mismatches: ", 45, 0, 100);
        jGeneMismatchesOption.setUnits("%");
        jGeneMismatchesOption.setPreferredWidthForNumberOfDigits(digitWidth);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        cGeneWordSizeOption = genesOptions.addIntegerOption("cGeneWordSize", "C gene index kmer size: ", 11, 6, 15);
        cGeneWordSizeOption.setPreferredWidthForNumberOfDigits(digitWidth);
        cGeneMismatchesOption = genesOptions.addIntegerOption("cGeneMaxMismatches", "Maximum mismatches: ", 20, 0, 100);
        cGeneMismatchesOption.setUnits("%");
        cGeneMismatchesOption.setPreferredWidthForNumberOfDigits(digitWidth);
        genesOptions.endAlignHorizontally();


        truncateVGenesOption = genesOptions.addBooleanOption("truncateVGenes", "Truncate database V genes that start before FR1", true);
        truncateVGenesOption.setDescription("<html>The purpose of this setting is to ignore the region that matches before the start of FR1 when identifying the best gene.<br>If this region is included a few lucky matches in that region might make the wrong gene appear the most similar.</html>");


        // The genes group has no title; it is enabled only while gene identification is on.
        addChildOptions("genes", "", "", genesOptions);
        identifyGenesOption.addChildOptionsDependent(genesOptions, true, true);


        // The liabilities text box sits in its own untitled child group that is enabled only while
        // this box is ticked.
        findLiabilitiesOption = addBooleanOption("findLiabilities", "Find Liabilities & Assets", true);
        findLiabilitiesOption.setDisabledValue(false);
        Options liabilitiesOptions = new Options(this.getClass());
        liabilitiesTextOption = liabilitiesOptions.addMultipleLineStringOption("liabilitiesText", "",
                NextgenBiologicsLiabilities.DEFAULT_SETTINGS, 6, false);
        liabilitiesTextOption.setHelp(NextgenBiologicsLiabilities.getHelpText());
        liabilitiesTextOption.setFillHorizontalSpace(true);
        liabilitiesTextOption.setSpanningComponent(true);
        addChildOptions("liabilities", "", "", liabilitiesOptions);
        findLiabilitiesOption.addChildOptionsDependent(liabilitiesOptions, true, true);
        // isCreateSummary feeds verifyOptionsAreValid, isStoreSummaryLinks and
        // isOneRowPerSequenceAllowed.
        createSummaryOption = addBooleanOption("createSummary", "Create summary", true);
        createSummaryOption.setDisabledValue(false);

        // The "results" child group, covering summary tables, clustering and links.
        Options resultDetails = new Options(this.getClass());
        resultDetails.beginAlignHorizontally();
        // isUseBeforeCollapsing needs both boxes ticked, so the second has no effect alone.
        showBeforeAfterOption = resultDetails.addBooleanOption("showBeforeAndAfterCollapsingFrequencies", "Show before and after collapsing frequencies", false);
        useBeforeCollapsingOption = resultDetails.addBooleanOption("useBeforeCollapsingFrequencies", "Use before collapsing frequencies", false);
        
        resultDetails.endAlignHorizontally();

        resultDetails.beginAlignHorizontally();
        // getTrimLength returns this length only while the checkbox is ticked and -1 otherwise;
        // the length ranges from 0 to 99999.
        trimSequencesOption = resultDetails.addBooleanOption("trimSequences", "Trim sequences so that at most", false);
        trimLengthOption = resultDetails.addIntegerOption("trimSequencesLength", "", 10, 0, 99999);
        trimLengthOption.setPreferredWidthForNumberOfDigits(4);
        trimSequencesOption.addDependent(trimLengthOption, true);
        resultDetails.addLabel("bp are outside of fully annotated region.");
        resultDetails.addHelpButtonOption("Trimming", "<html>For single chain sequences, the start is trimmed if the start of FR1 is untruncated. But if the V-Gene starts before FR1, trimming starts outside of the V-Gene. Similar rules are applied for FR4." +
                "<br><br>For scfv data, this applies to the first FR1 and the last FR4.</html>");
        resultDetails.endAlignHorizontally();


        resultDetails.beginAlignHorizontally();
        // Default text comes from the annotator's summary header; getClusterCombinations parses it
        // into rules when no existing document is given.
        clusterCombosOption = resultDetails.addMultipleLineStringOption("clusterCombos", "Cluster Combinations:", NextgenBiologicsAnnotator.getSummaryHeader(), 5, false);
        String clusterComboHelp = "<html>Each line specifies a set of two or more genes and/or regions that should be clustered together.<br>Syntax is a name followed by a colon followed by a comma separated list of genes or regions to combine." +
                " Valid genes and regions are:<br><i>" + StringUtilities.join("<br>", NextgenBiologicsAnnotator.getAllFieldNames()) + "</i><br>" +
                "If the 'Only produce cluster tables for' setting is on, then only heat map tables will be prodcued for the listed combinations (unless the combinations are also specified in that setting too)</html>";
        clusterCombosOption.setHelp(clusterComboHelp);
        resultDetails.endAlignHorizontally();

        resultDetails.beginAlignHorizontally();
        // When off, getCombinationRules returns null for a new run and refuses to add clusters to
        // an existing document.
        applyOnlyClusterTablesOption = resultDetails.addBooleanOption("applyOnlyClusterTablesFor", "Only produce cluster tables for:", false);

        onlyClusterTablesOption = resultDetails.addMultipleLineStringOption("onlyClusterTablesFor", "", NextgenBiologicsAnnotator.getDefaultColumnNames(), 5, false);
        applyOnlyClusterTablesOption.addDependent(onlyClusterTablesOption, true);
        onlyClusterTablesOption.setHelp("Limits the clustering tables produced to be only for the listed types (if present in the data being analyzed) plus any custom feature tables which will always be produced."
                + "<br>Additionally, combination, similarity and identity clusters will be produced if listed here. e.g."
                + "<br>Heavy CDR3 (90% Similarity)"
                + "<br>Light FR4 (85% Identity)<br>");
        resultDetails.endAlignHorizontally();

        resultDetails.beginAlignHorizontally();
        // The threshold ranges from -1000000 to 10001000, default -10; getScoreThreshold returns
        // Integer.MIN_VALUE while the checkbox is off, which lets every score through.
        applyScoreFilterOption = resultDetails.addBooleanOption("applySummaryScoreFilter", "Only cluster results with asset & liability score of at least", false);
        summaryScoreThresholdOption = resultDetails.addIntegerOption("summaryScoreThreshold", "", -10, -1000000, 10001000);
        summaryScoreThresholdOption.setPreferredWidthForNumberOfDigits(5);
        applyScoreFilterOption.addDependent(summaryScoreThresholdOption, true, false);
        resultDetails.endAlignHorizontally();

        // Three filters of increasing strictness; isSummaryFilterNonDefault and
        // isSummaryFilterStrict compare against the first and last of them.
        applySummaryFilterOption = resultDetails.addBooleanOption("applySummaryFilter", "Only cluster results which are", false);
        summaryFilterOption = resultDetails.addComboBoxOption("summaryFilter", "",
                Arrays.asList(fullyAnnotatedValue, inFrameValue, withoutStopCodonsValue), fullyAnnotatedValue);
        applySummaryFilterOption.addDependent(summaryFilterOption, true, true);

        // Constructed here so its start and end options are laid out in the results group between
        // the filter and the nucleotide rows.
        chainAnnotationState = new ChainAnnotationState(resultDetails);
        resultDetails.beginAlignHorizontally();
        // Nucleotide tables are enabled only while nucleotide columns are included.
        includeNucleotideColumnsOption = resultDetails.addBooleanOption("includeNucleotideColumns", "Include nucleotide columns in summary", true);
        includeNucleotideTablesOption = resultDetails.addBooleanOption("includeNucleotideTables", "Include nucleotide tables in summary", false);
        includeNucleotideColumnsOption.addDependent(includeNucleotideTablesOption, true);
        resultDetails.endAlignHorizontally();

        resultDetails.beginAlignHorizontally();
        includeBasicLengthsOption = resultDetails.addBooleanOption("includeBasicLengthsTables", "Include basic length tables", false);
        includeCodonUsageOption = resultDetails.addBooleanOption("includeCodonUsageTables", "Include codon usage tables", false);
        includeCodonUsageLengthOption = resultDetails.addBooleanOption("includeCodonUsageLengthTables", "Include codon usage length tables", true);

        // Limit in amino acids, default 1000; a region longer than this in any sequence gets no
        // codon usage tables.
        maxCodonUsageLengthOption = resultDetails.addIntegerOption("maximumAminoAcidLengthForCodonUsageTables", "Max length for codon usage tables", 1000);
        maxCodonUsageLengthOption.setUnits("AA");
        maxCodonUsageLengthOption.setDescription("If any sequence has a region exceeding this length, then no codon usage tables for that region will be calculated");
        resultDetails.endAlignHorizontally();

        resultDetails.beginAlignHorizontally();
        clusteringOption = resultDetails.addBooleanOption("clustering", "Produce clustering information", true);
        proteinStatisticsOption = resultDetails.addBooleanOption("calculateProteinStatistics", "Calculate protein statistics", false);
        // The raw EnumComboBoxOption is cast to its generic type; the default region is VDJ_OR_VJ.
        proteinStatisticsRegionOption = (EnumComboBoxOption<BiologicsProteinStatisticsRegion>) resultDetails.addCustomOption(new EnumComboBoxOption("proteinStatisticsRegion",
                "", BiologicsProteinStatisticsRegion.class, BiologicsProteinStatisticsRegion.VDJ_OR_VJ));
        resultDetails.endAlignHorizontally();

        // Upper bound is Integer.MAX_VALUE - 1 and lower bound 1, so at least one row per region
        // is kept.
        maxSummaryRowsOption = resultDetails.addIntegerOption("maxSummaryRows", "Maximum unique cluster rows per region in summary table", 1000, 1, Integer.MAX_VALUE - 1);


        storeLimitedOption = resultDetails.addBooleanOption("storeLimitedInformationForAllClustersForLaterComparison",
                STORE_LIMITED_DESCRIPTION, true);


        resultDetails.beginAlignHorizontally();
        maxElementsOption = resultDetails.addIntegerOption("maxElementsPerSecondaryCluster", "Maximum values per secondary cluster:", 5, 0, 1000);
        topNColumnOption = resultDetails.addBooleanOption("includeTopNColumn", "Include top-N frequency column per secondary cluster", true);
        resultDetails.endAlignHorizontally();


        resultDetails.beginAlignHorizontally();
        // isStoreSummaryLinks also requires createSummary; amino acid links are enabled only while
        // summary links are on, and are off when disabled.
        storeSummaryLinksOption = resultDetails.addBooleanOption("storeSummaryLinks", "Store links to annotated sequences from summary table (makes summary document much larger)", true);
        resultDetails.endAlignHorizontally();

        resultDetails.beginAlignHorizontally();
        storeAminoAcidLinksOption = resultDetails.addBooleanOption("storeAminoAcidTableLinks", "Store links from amino acid tables to annotated sequences (makes summary document much larger)", false);
        storeAminoAcidLinksOption.setDescription("Store links from amino acid tables and codon usage tables to annotated sequences (makes summary document much larger)");
        storeAminoAcidLinksOption.setDisabledValue(false);
        resultDetails.endAlignHorizontally();

        storeSummaryLinksOption.addDependent(storeAminoAcidLinksOption, true);

        resultDetails.beginAlignHorizontally();
        // The label embeds SEQUENCE_COUNT_LIMIT with thousands separators so the text stays in
        // step with the constant.
        oneRowPerSequenceOption = resultDetails.addBooleanOption("createOneRowPerSequenceTable",
                "Create table with one row per sequence when over " + StringUtilities.commaFormat(SEQUENCE_COUNT_LIMIT) +
                        " sequences (makes summary document much larger)", false);
        oneRowPerSequenceOption.setDisabledValue(false);
        resultDetails.endAlignHorizontally();

        // A user preference, false when absent, decides whether the developer-only options at the
        // end stay visible.
        boolean showDevOptions = UserEditablePreferences.getBooleanSettingIfNotPresent("Biologics.showDevOnlyOptions", false);
        addChildOptions("results", "Results", "", resultDetails);
        // Only in developer mode is the results group enabled by the create summary box; otherwise
        // createSummaryOption is hidden and reset below and the group stays enabled.
        if (showDevOptions) {
            createSummaryOption.addChildOptionsDependent(resultDetails, true, true);
        }

        // includeSummaryProperties is enabled only while annotated sequences are requested.
        annotateSequencesOption = addBooleanOption("annotateSequences", "Create list containing all annotated sequences", false);
        includeSummaryPropertiesOption = addBooleanOption("annotateSequencesIncludeSummaryProperties", "Include properties/annotations required for later summary generation", false);
        includeSummaryPropertiesOption.setDescription("<html>This option must be on if you want to be able to re-run clustering/summary generation from the results without needing to re-annotate them.<br>This produces additional annotations and properties on the document.</html>");
        annotateSequencesOption.addDependent(includeSummaryPropertiesOption, true, true);
        annotateSequencesOption.setDisabledValue(true);
        compareExistingOption = addBooleanOption("compareWithExistingAnnotations", "Compare with existing annotations", false);
        compareExistingOption.setDescription("Compares with existing annotations on the input sequences, adding -different and -novel tags to annotations produced");
        multiThreadedOption = addBooleanOption("multiThreaded", "Use multiple threads", true);
        // Stored as an int number of milliseconds, default 1000; getMinimumMilliseconds returns it
        // as a long.
        minimumMillisecondsOption = addIntegerOption("minimumMillisecondsForPerformanceInsights", "Minimum duration for performance insights", 1000);
        minimumMillisecondsOption.setDescription("The minimum number of milliseconds for any step to take before it is recorded in insights");
        minimumMillisecondsOption.setUnits("ms");

        databaseCreationModeOption = addBooleanOption("isDatabaseCreationMode", "Is database creation mode", false);
        annotationPrefixOption = addStringOption("annotationPrefix:", "Annotation Prefix", "");
        useChainAnnotationsOption = addBooleanOption("useChainAnnotationsOnQuerySequences", "Use chain annotations on query sequences", false);

        // Registered with false, the opposite sense of the other dependencies here, tying these
        // three options to the gene-name box.
        nameSourceOption.addDependent(findLiabilitiesOption, false);
        nameSourceOption.addDependent(createSummaryOption, false);
        nameSourceOption.addDependent(annotateSequencesOption, false);

        // Hidden and excluded from restored preferences, so these two values come only from
        // callers through setOperation or from loaded XML.
        operationTypeOption = (EnumComboBoxOption<NextgenBiologicsAnnotationOperationType>) addCustomOption(new EnumComboBoxOption("annotationOperation", "Annotation Operation", NextgenBiologicsAnnotationOperationType.class, NextgenBiologicsAnnotationOperationType.AntibodyAnnotator));
        operationTypeOption.setVisible(false);
        operationTypeOption.setRestorePreferenceApplies(false);

        stageOption = (EnumComboBoxOption<NextgenBiologicsAnnotationStage>) addCustomOption(new EnumComboBoxOption("annotationStage", "Stage", NextgenBiologicsAnnotationStage.class, NextgenBiologicsAnnotationStage.Normal));
        stageOption.setVisible(false);
        stageOption.setRestorePreferenceApplies(false);

        // In annotation-generator mode the whole results group and several workflow options are
        // hidden and reset to defaults, so earlier stored values do not change what the generator
        // does.
        if (forAnnotationGenerator) {
            resultDetails.setVisible(false);
            resultDetails.restoreDefaults();
            for (Options.Option option : Arrays.asList(mergePairedReadsOption, analyseListsIndependentlyOption,
                    annotateSequencesOption, includeSummaryPropertiesOption, compareExistingOption, databaseCreationModeOption, nameSourceOption)) {
                option.setVisible(false);
                option.restoreDefault();
            }
        }

        // Unless developer options are enabled these are hidden and reset; this includes
        // createSummary (default true) and annotateSequences (default false), which fixes the
        // output mode for normal users.
        List<Options.Option> devOnlyOptions = Arrays.asList(multiThreadedOption, compareExistingOption,
                databaseCreationModeOption, useChainAnnotationsOption, annotationPrefixOption, includeSummaryPropertiesOption,
                oneRowPerSequenceOption, truncateVGenesOption, maxSummaryRowsOption, storeLimitedOption, maxElementsOption,
                topNColumnOption, storeSummaryLinksOption, storeAminoAcidLinksOption,
                annotateSequencesOption, createSummaryOption);
        if (!showDevOptions) {
            for (Options.Option option : devOnlyOptions) {
                option.setVisible(false);
                option.restoreDefault();
            }
        }
    }

    /**
     * A LinkedHashSet keeps the four types in the listed order; the same set is used for all three
     * database selectors.
     */
    public static Set<DocumentType<?>> getDocumentTypes() {
        return new LinkedHashSet<DocumentType<?>>(Arrays.asList(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE,
                DocumentType.NUCLEOTIDE_SEQUENCE_TYPE, DocumentType.PROTEIN_SEQUENCE_LIST_TYPE, DocumentType.AMINO_ACID_SEQUENCE_TYPE));
    }

    public BiologicsChain getChain() {
        return ChainOptionValues.chainOf(chainOption.getValue());
    }

    public boolean isNonGeneDatabase() {
        return nonGeneDatabaseOption.getValue();
    }

    /**
     * Template when sequences are generic, when the non-gene box is ticked, or when the database
     * documents are non-gene; otherwise Gene. It calls getDatabaseDocuments, so a bundled database
     * may be loaded from disk here.
     */
    public NextgenBiologicsDatabase.DatabaseType getDatabaseType() throws DocumentOperationException {
        return (isGenericNonAntibody() || isNonGeneDatabase() || NextgenBiologicsDatabase.hasNonGeneDatabase(getDatabaseDocuments())) ? NextgenBiologicsDatabase.DatabaseType.Template : NextgenBiologicsDatabase.DatabaseType.Gene;
    }

    public boolean isAlsoUseGenes() {
        return alsoUseGenesOption.getValue();
    }

    public void setNonGeneDatabase(boolean nonGeneDatabase) {
        nonGeneDatabaseOption.setValue(nonGeneDatabase);
    }

    /**
     * True for the three single-chain choices (unknown, heavy, light); isCompatible uses it to
     * reject combinations spanning more than one chain.
     */
    public boolean isChainFixed() {
        OptionValue chainValue = chainOption.getValue();
        return chainValue.equals(ChainOptionValues.unknownChainOption) || chainValue.equals(ChainOptionValues.heavyChainOption) || chainValue.equals(ChainOptionValues.lightChainOption);
    }

    /**
     * Picks between the linker and no-linker choices for sequences carrying both chains;
     * setTwoHeavyLinker does the same for two heavy chains.
     */
    public void setWithLinker(boolean withLinker) {
        chainOption.setValue(withLinker ? ChainOptionValues.linkerOption : ChainOptionValues.noLinkerOption);
    }

    public void setTwoHeavyLinker(boolean withLinker) {
        chainOption.setValue(withLinker ? ChainOptionValues.twoHeavyLinkerOption : ChainOptionValues.twoHeavyNoLinkerOption);
    }

    public void setChainHeavyLight(Boolean heavySelection) {
        chainOption.setValue(heavySelection == null ? ChainOptionValues.unknownChainOption :
                heavySelection ? ChainOptionValues.lightChainOption : ChainOptionValues.heavyChainOption);
    }

    /**
     * Builds one labelled row of four FR start/end pairs and returns them in FR1 start, FR1 end,
     * ..., FR4 end order.
     */
    private List<Options.IntegerOption> addAdjustments(Options options, String heavyOrLight) {
        List<Options.IntegerOption> adjustments = new ArrayList<Options.IntegerOption>();
        options.beginAlignHorizontally(heavyOrLight + " Adjustments:", false);
        addAdjustmentRow(options, adjustments, heavyOrLight, "FR1");
        addAdjustmentRow(options, adjustments, heavyOrLight, "FR2");
        addAdjustmentRow(options, adjustments, heavyOrLight, "FR3");
        addAdjustmentRow(options, adjustments, heavyOrLight, "FR4");
        options.endAlignHorizontally();
        return adjustments;
    }

    /**
     * Option names combine chain, region and end, for example "HeavyFR2Start", so each of the
     * sixteen values is saved separately; each ranges from -99 to 99 and defaults to 0.
     */
    private static void addAdjustmentRow(Options options, List<Options.IntegerOption> adjustments, String heavyLight, String region) {
        final String description = "Adjusted the start and/or end positions of an FR annotation by the specified number of amino acids";
        options.addLabel(region + ":").setDescription(description);
        final Options.IntegerOption start = options.addIntegerOption(heavyLight + region + "Start", "", 0, -99, 99);
        start.setDescription(description);
        options.addLabel("-").setDescription(description);
        final Options.IntegerOption end = options.addIntegerOption(heavyLight + region + "End", "", 0, -99, 99);
        end.setDescription(description);
        start.setPreferredWidthForNumberOfDigits(3);
        end.setPreferredWidthForNumberOfDigits(3);
        adjustments.add(start);
        adjustments.add(end);
    }

    /**
     * Combines the numbering set of the current annotation style with the FR adjustments, which
     * may be null.
     */
    public ColumnStyle getColumnStyle() {
        return new ColumnStyle(NumberingRules.getNumberingSet(getAnnotationStyle()), getChainAdjustments());
    }

    /**
     * Returns null when all sixteen values are 0; if any one is set, both chains' full arrays are
     * passed on, including an all-zero one.
     */
    private ChainAdjustments getChainAdjustments() {
        if (!hasAdjustment(heavyAdjustments) && !hasAdjustment(lightAdjustments)) {
            return null;
        }
        ChainAdjustments.NumberingParams heavyParams = new ChainAdjustments.NumberingParams(toIntArray(heavyAdjustments));
        ChainAdjustments.NumberingParams lightParams = new ChainAdjustments.NumberingParams(toIntArray(lightAdjustments));
        return new ChainAdjustments(heavyParams, lightParams);
    }

    private static boolean hasAdjustment(List<Options.IntegerOption> adjustments) {
        for(Options.IntegerOption option : adjustments) {
            if(option.getValue() != 0) {
                return true;
            }
        }
        return false;
    }

    private int[] toIntArray(List<Options.IntegerOption> options) {
        int[] result = new int[options.size()];
        for(int i = 0; i < options.size(); ++i) {
            result[i] = options.get(i).getValue();
        }
        return result;
    }

    /**
     * Index is (fr - 1) * 2 plus 1 for an end; for example heavy FR3 end gives 2 * 2 + 1 = 5. fr
     * outside 1 to 4 throws IndexOutOfBoundsException from the list.
     */
    public void setAdjustment(boolean heavyChain, int fr, boolean end, int amount) {
        int index = (fr - 1) * 2 + (end ? 1 : 0);
        (heavyChain ? heavyAdjustments : lightAdjustments).get(index).setValue(amount);
    }

    /**
     * The three summary filter choices; shared by all instances, and the third description is the
     * strictest filter.
     */
    private static final OptionValue fullyAnnotatedValue = new OptionValue("fullyAnnotated", "Fully Annotated", "all regions could be annotated without truncation");

    private static final OptionValue inFrameValue = new OptionValue("inFrame", "Fully Annotated & In Frame",
            "all regions are touching and a multiple of 3 in length");

    private static final OptionValue withoutStopCodonsValue = new OptionValue("withoutStopCodons", "Fully Annotated & In Frame & Without Stop Codons",
            "all regions are touching and a multiple of 3 in length and there are no stop codons within the translation");

    public static final String COMPARE_WITH_EXISTING_RESULTS = "CompareWithExistingResults";

    public void setMutationsPerMotif(int mutationsPerMotif) {
        mutationsPerMotifOption.setValue(mutationsPerMotif);
    }

    /**
     * A negative maxMismatches leaves the limits unchanged; otherwise the V, D and J percentages
     * are all set to the same value while C is left as is.
     */
    public void setGeneIdentification(final boolean isGeneIdentification, final int maxMismatches) {
        identifyGenesOption.setValue(isGeneIdentification);
        if (maxMismatches >= 0) {
            dGeneMismatchesOption.setValue(maxMismatches);
            jGeneMismatchesOption.setValue(maxMismatches);
            vGeneMismatchesOption.setValue(maxMismatches);
        }
    }

    public int getMutationsPerMotif() {
        return mutationsPerMotifOption.getValue();
    }

    public boolean isMultiThreaded() {
        return multiThreadedOption.getValue();
    }

    public void setMultiThreaded(boolean multiThreaded) {
        multiThreadedOption.setValue(multiThreaded);
    }

    public boolean isCompareWithExisting() {
        return compareExistingOption.getValue();
    }

    public void setCompareWithExisting(boolean compareWithExisting) {
        compareExistingOption.setValue(compareWithExisting);
    }

    /**
     * Custom returns the current selection; bundled loads or reuses the cached documents for the
     * chosen name, which may import files on first use.
     */
    public List<AnnotatedPluginDocument> getDatabaseDocuments() {
        if (isCustomDatabase()) {
            return customDatabaseOption.getDocuments();
        } else {
            if (databaseTypeOption.getValue().equals(bundledDatabaseValue)) {
                String name = bundledDatabaseOption.getValue().getName();
                return loadBundledDocuments(name);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    public List<AnnotatedPluginDocument> getFeatureDocuments() {
        final Boolean findFeatures = findAdditionalFeaturesOption.getValue();
        return findFeatures ? featureDatabaseOption.getDocuments() : Collections.<AnnotatedPluginDocument>emptyList();
    }

    public List<AnnotatedPluginDocument> getLinkerDocuments() {
        return linkerDatabaseOption.getDocuments();
    }

    public int getFeatureMismatches() {
        return featureMismatchesOption.getValue();
    }

    public int getLinkerMismatches() {
        return linkerMismatchesOption.getValue();
    }

    public boolean isAlwaysAnnotateLinker() {
        return alwaysAnnotateLinkerOption.getValue();
    }

    public void setAlwaysAnnotateLinker(boolean alwaysAnnotateLinker) {
        this.alwaysAnnotateLinkerOption.setValue(alwaysAnnotateLinker);
    }

    public int getFeatureGapSize() {
        return featureGapSizeOption.getValue();
    }

    /**
     * Compares by equals with the custom choice; getDatabaseDocuments treats every other value as
     * bundled or invalid.
     */
    private boolean isCustomDatabase() {
        return databaseTypeOption.getValue().equals(customDatabaseValue);
    }


    /**
     * Static caches keyed by bundled database name, shared by all instances and read and written
     * only inside the synchronized static methods below.
     */
    private static Map<String, List<AnnotatedPluginDocument>> bundledDocuments = new LinkedHashMap<String, List<AnnotatedPluginDocument>>();
    private static Map<String, AnnotatedPluginDocument> bundledDocumentPlaceholders = new LinkedHashMap<String, AnnotatedPluginDocument>();

    /**
     * Creates a named ReferenceDocument wrapper once per name and returns the same object
     * afterwards, which getPlaceholderName relies on.
     */
    private static synchronized AnnotatedPluginDocument getPlaceholder(String name) {
        AnnotatedPluginDocument result = bundledDocumentPlaceholders.computeIfAbsent(name, name1 -> {
            AnnotatedPluginDocument options = DocumentUtilities.createAnnotatedPluginDocument(new ReferenceDocument());
            options.setName(name1);
            return options;
        });
        return result;
    }

    /**
     * Checks identity, not just the name, so a user document that happens to share a bundled name
     * returns null.
     */
    private static synchronized String getPlaceholderName(AnnotatedPluginDocument apd) {
        return bundledDocumentPlaceholders.get(apd.getName()) == apd ? apd.getName() : null;
    }

    /**
     * Reads the bundled directory afresh and returns one shared named document per database, for
     * use as selectable entries.
     */
    public static List<AnnotatedPluginDocument> getBundledPlaceholders() {
        return listBundledDatabases().stream().map(option -> getPlaceholder(option.getName())).collect(Collectors.toList());
    }
    
    /**
     * Only a selection of exactly one document that is one of the shared named documents is
     * replaced by the loaded bundled documents; any other selection, including empty, is returned
     * unchanged.
     */
    public static synchronized List<AnnotatedPluginDocument> resolveDocuments(DocumentSelectionOption.FolderOrDocuments options) {
        List<AnnotatedPluginDocument> documents = options.getDocuments();
        if(documents.size() == 1) {
            String name = getPlaceholderName(documents.get(0));
            if(name != null) {
                return loadBundledDocuments(name);
            }
        }
        return documents;
    }

    /**
     * The first call per name imports the resource file and caches the list; later calls return
     * the cached list. A failed import caches nothing and is rethrown unchecked with the path and
     * existence check.
     */
    static synchronized List<AnnotatedPluginDocument> loadBundledDocuments(String name) {
        List<AnnotatedPluginDocument> docs = bundledDocuments.get(name);
        if (docs == null) {
            String resourceName = name + ".geneious";
            File resourceFile = FileUtilities.getResourceForClass(NextgenBiologicsAnnotatorOptions.class, resourceName);
            try {
                docs = PluginUtilities.importDocuments(resourceFile, ProgressListener.EMPTY);
                bundledDocuments.put(name, docs);
            } catch (IOException | DocumentImportException e) {
                throw new IllegalStateException("Should not fail to load bundled file name=" + name + " resourceForClass=" + resourceFile + " exists=" + FileUtilities.exists(resourceFile) + " message=" + e.getMessage(), e);
            }
        }
        return docs;
    }

    /**
     * Also switches the database type to custom, so the selection takes effect; setCustomDatabases
     * does the same for several documents.
     */
    public void setCustomDatabase(final AnnotatedPluginDocument database) {
        databaseTypeOption.setValue(customDatabaseValue);
        customDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(database));
    }

    public void setCustomDatabases(List<AnnotatedPluginDocument> databases) {
        databaseTypeOption.setValue(customDatabaseValue);
        final DocumentSelectionOption.FolderOrDocuments documents = new DocumentSelectionOption.FolderOrDocuments(databases);
        customDatabaseOption.setValue(documents);
    }

    /**
     * Builds a bundled database name from the species name and a suffix chosen by version code and
     * chain type. For example setBundledVersion("Mouse", defaultTcrVersion, true) with the default
     * code gives "Mouse TCR". For some codes the immunoglobulin case adds no suffix, leaving the
     * bare species name. One code is checked for alpaca only by an assert, which runs only with
     * assertions enabled. Unknown codes throw; the resulting name is then checked by
     * setBundledDatabase.
     */
    public void setBundledVersion(String name, int version, boolean isTcr) throws DocumentOperationException {
        String newValue = name;
        if (version == 2019) {
            if (isTcr) {
                newValue += " TCR";
            } else {
                newValue += " Immunoglobulin";
            }
        }
        else if (version == 2021) {
            if (isTcr) {
                newValue += " TCR 2021 V3";
            }
            else {
                newValue += " Ig 2022 Feb 28";
            }
        }
        else if (version == 2022) {
            if (isTcr) {
                newValue += " TCR 2022 April 27";
            }
            else {
                newValue += name.equalsIgnoreCase("human") ? " Ig 2022 July 6" : " Ig 2022 July 6";
            }
        }
        else if (version == 2023) {
            assert newValue.equalsIgnoreCase("alpaca");
            newValue += " Ig 2023 August 16";
        }
        else if (version == 2024) {
            if (isTcr) {
                newValue += " TCR 2024 May 8";
            }
        }
        else if (version == 2025) {
            if (name.equalsIgnoreCase("alpaca")) {
                newValue += " Ig 2025 July 1";
            } else {
                newValue += " Ig 2025 February 11";
            }
        }
        else {
            throw new DocumentOperationException("Unknown bundled database version '" + version + "'");
        }
        setBundledDatabase(newValue);
    }

    /**
     * After setting the combo from the string, the name is read back; if it does not match exactly
     * the call throws with the list of valid choices.
     */
    public void setBundledDatabase(String newValue) throws DocumentOperationException {
        bundledDatabaseOption.setValueFromString(newValue);
        if(!bundledDatabaseOption.getValue().getName().equals(newValue)) {
            throw new DocumentOperationException("Failed to find bundled database '" + newValue + "' Valid bundled databases are: " + bundledDatabaseOption.getPossibleValues());
        }
    }

    /**
     * Mutable static defaults read by setDefaultIgDatabase and setDefaultTcrDatabase, so changing
     * them affects every instance afterwards.
     */
    public static int defaultIgVersion = 2019;
    public static int defaultTcrVersion = 2019;

    public void setDefaultIgDatabase(String name) throws DocumentOperationException {
        setBundledVersion(name, defaultIgVersion, false);
    }

    public void setDefaultTcrDatabase(String name) throws DocumentOperationException {
        setBundledVersion(name, defaultTcrVersion, true);
    }

    public boolean isCreateSummary() {
        return createSummaryOption.getValue();
    }

    public int getMaxSummaryRows() {
        return maxSummaryRowsOption.getValue();
    }

    public void setMaxSummaryRows(int maxRows) {
        maxSummaryRowsOption.setValue(maxRows);
    }

    public boolean isStoreLimitedInformation() {
        return storeLimitedOption.getValue();
    }

    public int getMaxElementsPerSecondaryCluster() {
        return maxElementsOption.getValue();
    }

    public boolean isAnnotateSequences() {
        return annotateSequencesOption.getValue();
    }

    public boolean isIncludeSummaryProperties() {
        return includeSummaryPropertiesOption.getValue();
    }

    public void setIncludeSummaryProperties(boolean include) {
        includeSummaryPropertiesOption.setValue(include);
    }
    public void setAnnotateSequences(boolean annotateSequences) {
        annotateSequencesOption.setValue(annotateSequences);
    }

    /**
     * Sets both values directly; isStoreSummaryLinks still reports false whenever createSummary is
     * false.
     */
    public void setSummaryOptions(boolean createSummary, boolean storeLinksInSummary) {
        createSummaryOption.setValue(createSummary);
        storeSummaryLinksOption.setValue(storeLinksInSummary);
    }

    /**
     * Checks run in order and the first failure's message is returned: missing custom database, no
     * output requested, cluster setting errors, full sequence regions with paired or multi-chain
     * settings, all-combinations without an associated chain, and a changed chain setting. The
     * chain annotation state's result is returned last.
     */
    public String verifyOptionsAreValid() {
        if (isCustomDatabase() && getDatabaseDocuments().isEmpty() && !isGenericNonAntibody()) {
            return "The options you selected aren't valid. Please choose a database or set sequences to generic non-antibody sequences.";
        }
        if (!isCreateSummary() && !isAnnotateSequences()) {
            return "The options you selected aren't valid. This will do nothing unless you turn on create summary or annotate sequences";
        }
        try {
            // Both calls are made only to surface parsing and compatibility errors; their results
            // are discarded.
            getCombinationRules(null, false, false);
            getClusterCombinations(null, false);
            if (hasFullSequenceAnnotation()) {
                if (isAssociatedChain()) {
                    return "Sorry, creating Full Sequence regions on associated sequence pairs is not yet supported. Please let us know if you'd like us to add support for this";
                }
                if (getChain().isMultipleChainsInSameSequence()) {
                    return "Sorry, creating Full Sequence regions when multple chains are in the same sequence is not yet supported. Please let us know if you'd like us to add support for this";
                }
            }
        }
        catch (DocumentOperationException e) {
            return e.getMessage();
        }
        if (isCreateAllCombinations() && !isAssociatedChain()) {
            return "Associated heavy light chain pairs must be selected when creating all heavy light pairs";
        }
        // savedChainValue is set by loadFromXml, so the check is skipped for options never loaded
        // from XML and whenever full chain pairing is on.
        if (!isFullChainPairing() && savedChainValue != null && !chainOption.getValue().equals(savedChainValue)) {
            return "'Sequences are' setting can't be changed from original value. Was: '" + savedChainValue + "' now: '" + chainOption.getValue() + "'";
        }

        return chainAnnotationState.validate(getChain());
    }

    /**
     * Gene identification is also needed for generic non-antibody sequences when a database is
     * present, even if the box is off.
     */
    public boolean needsGeneIdentification() {
        return identifyGenesOption.getValue() || (isGenericNonAntibody() && !getDatabaseDocuments().isEmpty());
    }

    /**
     * Annotation needs gene identification and either a gene database or the also-use-genes
     * setting; for example a template database with also-use-genes off gives false.
     */
    public boolean needsAnnotation() throws DocumentOperationException {
        boolean needsGeneIdentification = needsGeneIdentification();
        boolean needsAnnotation = needsGeneIdentification && (getDatabaseType() != NextgenBiologicsDatabase.DatabaseType.Template || isAlsoUseGenes());
        return needsAnnotation;
    }

    public NextgenBiologicsAnnotationOperationType getOperationType() {
        return operationTypeOption.b();
    }

    public NextgenBiologicsAnnotationStage getStage() {
        return stageOption.b();
    }

    public void setOperation(NextgenBiologicsAnnotationOperationType operationType, NextgenBiologicsAnnotationStage stage) {
        operationTypeOption.a(operationType);
        stageOption.a(stage);
    }

    public int getVGeneWordSize() {
        return vGeneWordSizeOption.getValue();
    }

    public int getDGeneWordSize() {
        return dGeneWordSizeOption.getValue();
    }

    public int getJGeneWordSize() {
        return jGeneWordSizeOption.getValue();
    }

    public int getCGeneWordSize() {
        return cGeneWordSizeOption.getValue();
    }

    public int getVGeneMismatches() {
        return vGeneMismatchesOption.getValue();
    }

    public int getDGeneMismatches() {
        return dGeneMismatchesOption.getValue();
    }

    public int getJGeneMismatches() {
        return jGeneMismatchesOption.getValue();
    }

    public int getCGeneMismatches() {
        return cGeneMismatchesOption.getValue();
    }

    /**
     * Sets V, C and J to 8, which lies within each of their ranges; the D size is left unchanged.
     */
    public void resetWordSizes() {
        vGeneWordSizeOption.setValue(8);
        cGeneWordSizeOption.setValue(8);
        jGeneWordSizeOption.setValue(8);
    }

    public int getLargeVGapsPercent() {
        return largeVGapsOption.getValue() ? 100 : 0;
    }

    public void setLargeVGaps(boolean largeVGaps) {
        largeVGapsOption.setValue(largeVGaps);
    }

    public void setVGeneWordSize(int wordSize) {
        vGeneWordSizeOption.setValue(wordSize);
    }

    /**
     * False whenever no summary is made; otherwise true if the option is on or the count is at
     * most the limit, so 12000 sequences need the option.
     */
    public boolean isOneRowPerSequenceAllowed(final int sequenceCount) {
        return isCreateSummary() && (oneRowPerSequenceOption.getValue() || sequenceCount <= SEQUENCE_COUNT_LIMIT);
    }

    public void setOneRowPerSequence(final boolean oneRowPerSequence) {
        oneRowPerSequenceOption.setValue(oneRowPerSequence);
    }

    /**
     * Fixed single chains return that chain for both calls; associated pairs return the chain for
     * the requested position; every other setting gives Unknown.
     */
    public BiologicsChain getChainFor(boolean firstChain) {
        OptionValue chainValue = chainOption.getValue();
        if (chainValue.equals(ChainOptionValues.heavyChainOption)) {
            return BiologicsChain.Heavy;
        }
        if (chainValue.equals(ChainOptionValues.lightChainOption)) {
            return BiologicsChain.Light;
        }
        if (chainValue.equals(ChainOptionValues.associatedHeavyFirstOption)) {
            return firstChain ? BiologicsChain.Heavy : BiologicsChain.Light;
        }
        if (chainValue.equals(ChainOptionValues.associatedLightFirstOption)) {
            return firstChain ? BiologicsChain.Light : BiologicsChain.Heavy;
        }
        return BiologicsChain.Unknown;
    }

    /**
     * Two-heavy settings give Heavy 1 and Heavy 2; both-chain or associated settings give Heavy
     * and Light; a single chain gives that chain. For an unknown chain the list holds Heavy and
     * Light only when forDatabase is true, and is empty otherwise.
     */
    public List<ChainKey> getChainKeys(boolean forDatabase) {
        BiologicsChain chain = getChain();
        List<ChainKey> result = new ArrayList<ChainKey>();
        if(chain == BiologicsChain.TwoHeavyNoLinker || chain == BiologicsChain.TwoHeavyWithLinker) {
            result.add(new ChainKey(BiologicsChain.Heavy, 1));
            result.add(new ChainKey(BiologicsChain.Heavy, 2));
        } else if (chain.isBothChains() || isAssociatedChain()) {
                result.add(new ChainKey(BiologicsChain.Heavy));
                result.add(new ChainKey(BiologicsChain.Light));
        }
        else if(chain.isHeavy()) {
            result.add(new ChainKey(BiologicsChain.Heavy));
        } else if(chain.isLight()) {
            result.add(new ChainKey(BiologicsChain.Light));
        } else if(forDatabase) {
                result.add(new ChainKey(BiologicsChain.Heavy));
                result.add(new ChainKey(BiologicsChain.Light));
        }
        return result;
    }

    /**
     * Uses the database view of the keys and collapses them by chain, so two-heavy settings yield
     * just Heavy.
     */
    public Set<BiologicsChain> getChains() {
        Set<BiologicsChain> result = new LinkedHashSet<BiologicsChain>();
        for(ChainKey key : getChainKeys(true)) {
            result.add(key.chain);
        }
        return result;
    }

    /**
     * Unknown on either side always matches; with associated chains both must be the same chain,
     * otherwise they must differ, so Heavy with Light passes only for non-associated settings.
     */
    public boolean isCompatiblePair(BiologicsChain chainA, BiologicsChain chainB) {
        if (chainA == BiologicsChain.Unknown || chainB == BiologicsChain.Unknown) {
            return true;
        }
        if (isAssociatedChain()) {
            return chainA == chainB;
        }
        return chainA != chainB;
    }

    public boolean isCreateAllCombinations() {
        return threeOrMoreOption.getValue().equals(CREATE_ALL_COMBINATIONS_VALUE);
    }

    public void setCreateAllCombinations() {
        threeOrMoreOption.setValue(CREATE_ALL_COMBINATIONS_VALUE);
    }

    public void setChainFromPairing(Boolean heavyFirst) {
        chainOption.setValue(heavyFirst == null ? ChainOptionValues.associatedUnknownOrderOption :
                heavyFirst ? ChainOptionValues.associatedHeavyFirstOption :
                ChainOptionValues.associatedLightFirstOption);
    }

    public void resetChain() {
        chainOption.setValue(ChainOptionValues.unknownChainOption);
    }

    /**
     * Compares by identity with the shared ChainOptionValues instances, including the
     * unknown-order choice that isAssociatedPair leaves out.
     */
    public boolean isAssociatedChain() {
        OptionValue chain = chainOption.getValue();
        return chain == ChainOptionValues.associatedUnknownOrderOption ||
                chain == ChainOptionValues.associatedHeavyFirstOption ||
                chain == ChainOptionValues.associatedLightFirstOption;
    }

    public boolean isTwoHeavyChain() {
        OptionValue chain = chainOption.getValue();
        return chain == ChainOptionValues.twoHeavyNoLinkerOption ||
                chain == ChainOptionValues.twoHeavyLinkerOption;
    }

    /**
     * True only when the heavy/light order is known.
     */
    public boolean isAssociatedPair() {
        OptionValue chain = chainOption.getValue();
        return chain == ChainOptionValues.associatedHeavyFirstOption ||
                chain == ChainOptionValues.associatedLightFirstOption;
    }

    public boolean isSingleChain() {
        OptionValue chain = chainOption.getValue();
        return chain == ChainOptionValues.heavyChainOption ||
                chain == ChainOptionValues.lightChainOption ||
                chain == ChainOptionValues.unknownChainOption;
    }

    public boolean isMergePairedReads() {
        return mergePairedReadsOption.getValue();
    }

    public void setMergePairedReads(boolean mergePairedReads) {
        this.mergePairedReadsOption.setValue(mergePairedReads);
    }

    /**
     * Generic sequences get a fixed label; otherwise the chain annotation state describes its
     * start and end selection.
     */
    public String getChainDescription() {
        return isGenericNonAntibody() ? "Complete Template Region" :
                chainAnnotationState.describe();
    }

    /**
     * For generic sequences the style suffix is empty, so the result ends with a comma and a
     * space.
     */
    public String getFullDescription() {
        return getChainDescription() + ", " + getStyleSuffix();
    }

    public String getStyleSuffix() {
        return isGenericNonAntibody() ? "" : getAnnotationStyle().toString();
    }

    public void setChainSelection(String startRegion, String endRegion) {
        chainAnnotationState.setSelection(startRegion, endRegion);
    }

    public boolean isSummaryFilterApplied() {
        return applySummaryFilterOption.getValue();
    }

    /**
     * True only when the filter is on and set to something stricter than fully annotated.
     */
    public boolean isSummaryFilterNonDefault() {
        return applySummaryFilterOption.getValue() && !summaryFilterOption.getValue().equals(fullyAnnotatedValue);
    }

    public boolean isSummaryFilterStrict() {
        return applySummaryFilterOption.getValue() && summaryFilterOption.getValue().equals(withoutStopCodonsValue);
    }

    /**
     * Requires both the summary itself and the links option.
     */
    public boolean isStoreSummaryLinks() {
        return isCreateSummary() && storeSummaryLinksOption.getValue();
    }

    public boolean isStoreAminoAcidLinks() {
        return storeAminoAcidLinksOption.getValue();
    }

    public boolean isIncludeTopN() {
        return topNColumnOption.getValue();
    }

    public boolean isSummaryPropertiesPending() {
        return summaryPropertiesPending;
    }

    public void setSummaryPropertiesPending(boolean pending) {
        summaryPropertiesPending = pending;
    }

    public void setDatabaseCreationMode(boolean databaseCreationMode) {
        databaseCreationModeOption.setValue(databaseCreationMode);
    }

    /**
     * Sets the annotation prefix to a fixed string; the prefix is empty by default.
     */
    public void useGeneiousPrefix() {
        annotationPrefixOption.setValue("Geneious-");
    }

    public boolean isDatabaseCreationMode() {
        return databaseCreationModeOption.getValue();
    }

    public enum NameSource {SequenceName, SequenceListName}

    /**
     * Returns null while the gene-name box is off; otherwise maps the combo value, with anything
     * other than the sequence name choice read as the list name.
     */
    public NameSource getNameSource() {
        if (nameSourceOption.getValue()) {
            if (geneSourceOption.getValue().equals(sequenceNameValue)) {
                return NameSource.SequenceName;
            } else {
                return NameSource.SequenceListName;
            }

        }
        return null;
    }

    /**
     * Turns the box on as well; null or SequenceName both select sequence names.
     */
    public void setNameSource(NameSource nameSource) {
        nameSourceOption.setValue(true);
        geneSourceOption.setValue(nameSource == NameSource.SequenceListName ? sequenceListNameValue : sequenceNameValue);
    }

    public String getAnnotationPrefix() {
        return annotationPrefixOption.getValue();
    }

    public double getPseudoGeneWeight() {
        return pseudoGeneWeightOption.getValue() / 100.0;
    }

    public boolean isExcludePseudoGenes() {
        return !includePseudoGenesOption.getValue();
    }

    public void setIncludePseudoGenes(boolean includePseudoGenes) {
        includePseudoGenesOption.setValue(includePseudoGenes);
    }
    public void setIncludeOrfGenes(boolean includeOrfGenes) { includeOrfGenesOption.setValue(includeOrfGenes);}

    public boolean isExcludeOrfGenes() {
        return !includeOrfGenesOption.getValue();
    }

    public boolean isTruncateVGenes() {
        return truncateVGenesOption.getValue();
    }

    public void setPseudoGeneWeight(int weight) {
        pseudoGeneWeightOption.setValue(weight);
    }

    public boolean isUseChainAnnotations() {
        return useChainAnnotationsOption.getValue();
    }

    public void setUseChainAnnotations(boolean useChainAnnotations) {
        useChainAnnotationsOption.setValue(useChainAnnotations);
    }

    public String getLiabilitiesText() {
        return liabilitiesTextOption.getValue();
    }

    public boolean isFindLiabilities() {
        return findLiabilitiesOption.getValue();
    }

    /**
     * Integer.MIN_VALUE when the filter is off, so any score meets the threshold.
     */
    public int getScoreThreshold() {
        return applyScoreFilterOption.getValue() ? summaryScoreThresholdOption.getValue() : Integer.MIN_VALUE;
    }

    public void setScoreThreshold(int scoreThreshold) {
        applyScoreFilterOption.setValue(true);
        summaryScoreThresholdOption.setValue(scoreThreshold);
    }

    /**
     * Maps by equals against the three values held by this instance; any other value throws
     * IllegalStateException.
     */
    public AmbiguousGeneHandling getAmbiguousGeneHandling() {
        OptionValue handlingValue = ambiguousGenesOption.getValue();
        if (handlingValue.equals(partialFrequencyValue)) {
            return AmbiguousGeneHandling.PartialFrequency;
        } else if (handlingValue.equals(groupOfGenesValue)) {
            return AmbiguousGeneHandling.GroupAll;
        } else if (handlingValue.equals(unknownValue)) {
            return AmbiguousGeneHandling.Unknown;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * A null argument matches no branch and throws IllegalArgumentException.
     */
    public void setAmbiguousGeneHandling(AmbiguousGeneHandling handling) {
        OptionValue optionValue;
        if (handling == AmbiguousGeneHandling.Unknown) {
            optionValue = unknownValue;
        } else if (handling == AmbiguousGeneHandling.PartialFrequency) {
            optionValue = partialFrequencyValue;
        } else if (handling == AmbiguousGeneHandling.GroupAll) {
            optionValue = groupOfGenesValue;
        } else {
            throw new IllegalArgumentException();
        }
        ambiguousGenesOption.setValue(optionValue);
    }

    public int getTrimLength() {
        return trimSequencesOption.getValue() ? trimLengthOption.getValue() : -1;
    }

    public void setFindLiabilities(boolean value) {
        findLiabilitiesOption.setValue(value);
    }

    /**
     * Setting the text also turns liability finding on; setFindLiabilities alone leaves the text
     * unchanged.
     */
    public void setLiabilitiesText(String text) {
        findLiabilitiesOption.setValue(true);
        liabilitiesTextOption.setValue(text);
    }

    public boolean isAllowAuto() {
        return defaultEnabled;
    }

    public void setAllowAuto(boolean value) {
        defaultEnabled = value;
    }

    /**
     * Generic non-antibody sequences always get Simple regardless of the radio choice; an
     * unrecognised value throws.
     */
    public AnnotationStyle getAnnotationStyle() {
        if (isGenericNonAntibody()) {
            return AnnotationStyle.Simple;
        }
        Options.OptionValue value = annotationStyleOption.getValue();
        if (value.equals(NumberingScheme.KABAT)) {
            return AnnotationStyle.Kabat;
        } else if (value.equals(NumberingScheme.MARTIN)) {
            return AnnotationStyle.Martin;
        } else if (value.equals(NumberingScheme.CHOTHIA)) {
            return AnnotationStyle.Chothia;
        } else if (value.equals(NumberingScheme.IMGT)) {
            return AnnotationStyle.IMGT;
        } else if (value.equals(NumberingScheme.AHO)) {
            return AnnotationStyle.AHo;
        } else if (value.equals(NumberingScheme.FROM_DATABASE)) {
            return AnnotationStyle.FromDatabase;
        } else {
            throw new IllegalStateException("Unknown value: " + value);
        }
    }

    public boolean isAddNumbering() {
        return addNumberingOption.getValue();
    }

    public void setAddNumbering(boolean addNumbering) {
        addNumberingOption.setValue(addNumbering);
    }

    public boolean isIncludeNucleotideColumns() {
        return includeNucleotideColumnsOption.getValue();
    }

    public boolean isIncludeNucleotideTables() {
        return includeNucleotideTablesOption.getValue();
    }

    public void setIncludeNucleotideColumns(boolean includeNucleotideColumns) {
        includeNucleotideColumnsOption.setValue(includeNucleotideColumns);
    }

    /**
     * Only the six schemes offered by the radio can be set; any other style, such as Simple,
     * throws UnsupportedOperationException.
     */
    public void setAnnotationStyle(AnnotationStyle value) {
        if (value == AnnotationStyle.Kabat) {
            annotationStyleOption.setValue(NumberingScheme.KABAT);
        } else if (value == AnnotationStyle.IMGT) {
            annotationStyleOption.setValue(NumberingScheme.IMGT);
        } else if (value == AnnotationStyle.Chothia) {
            annotationStyleOption.setValue(NumberingScheme.CHOTHIA);
        } else if (value == AnnotationStyle.Martin) {
            annotationStyleOption.setValue(NumberingScheme.MARTIN);
        } else if (value == AnnotationStyle.AHo) {
            annotationStyleOption.setValue(NumberingScheme.AHO);
        } else if (value == AnnotationStyle.FromDatabase) {
            annotationStyleOption.setValue(NumberingScheme.FROM_DATABASE);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Reads the value back after setting it and reports whether it now equals the requested
     * scheme.
     */
    @Override
    public boolean setNumberingScheme(NumberingScheme name) {
        annotationStyleOption.setValue(name);
        return annotationStyleOption.getValue().equals(name);
    }

    /**
     * Starts from the only-cluster-tables rules, if enabled. For a new run on antibody sequences
     * the cluster combinations text is parsed too, and a combination is added only if its combined
     * cluster name is not already present, so the earlier source wins. Everything is then filtered
     * by isCompatible.
     */
    public List<ClusterCombination> getClusterCombinations(AntibodyAnnotatorDocument apd, boolean addMissing) throws DocumentOperationException {
        List<ClusterCombination> result = new ArrayList<ClusterCombination>();
        CombinationRules cr = getCombinationRules(apd, addMissing, false);
        if (cr != null) {
            result.addAll(cr.rules);
        }
        if (apd == null && !isGenericNonAntibody()) {
            Set<String> names = new HashSet<String>();
            for (ClusterCombination combination : result) {
                names.add(combination.combinedCluster.getName());
            }
            CombinationRules adhoCombinationRules = new CombinationRules(clusterCombosOption.getValue(), false, getChainKeys(true));
            for (ClusterCombination combination : adhoCombinationRules.rules) {
                if (names.add(combination.combinedCluster.getName())) {
                    result.add(combination);
                }
            }
        }
        return filterCompatible(result);
    }

    private List<ClusterCombination> filterCompatible(List<ClusterCombination> input) {
        return input.stream().filter(combination -> isCompatible(combination)).collect(Collectors.toList());
    }

    /**
     * A combination fails if it selects a chain key the current setting does not produce, or if it
     * selects more than one key while the chain is fixed. For example with the chain set to Heavy
     * the keys are just Heavy, so any Light selection is dropped.
     */
    private boolean isCompatible(ClusterCombination combination) {
        List<ChainKey> chains = getChainKeys(true);
        for(ChainKey chainKey : combination.getChainSelections()) {
            if(!chains.contains(chainKey)) {
                return false;
            }
        }
        if(isChainFixed() && combination.getChainSelections().size() > 1) {
            return false;
        }
        return true;
    }


    /**
     * A table matches when its name splits at the first '#' into the cluster name and a suffix of
     * exactly "#Clusters" or "#Genes"; for example "Heavy CDR3#Clusters" matches "Heavy CDR3".
     * Names starting with '#' are ignored. A match whose stored cluster properties differ throws
     * instead of returning true.
     */
    private boolean hasClusterTable(AntibodyAnnotatorDocument apd, String clusterName, BiologicsTableMetaData.Clusters clusters) throws DocumentOperationException {
        if (apd == null) {
            return false;
        }
        for (SingleTableDocument table : apd.getTables()) { //look for clusters
            String tableName = table.getName();
            int hashIndex = tableName.indexOf('#');
            if (hashIndex > 0) {
                String prefix = tableName.substring(0, hashIndex);
                String suffix = tableName.substring(hashIndex);
                if ((suffix.equals("#Clusters") || suffix.equals("#Genes")) && prefix.equals(clusterName)) {
                    BiologicsTableMetaData metaData = BiologicsTableMetaData.getMetaData(table);
                    if (metaData != null && metaData.getClusters() != null && !metaData.getClusters().equals(clusters)) {
                        throw new DocumentOperationException("Cluster " + prefix + " is already present on this document but with different properties");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the only-cluster-tables list is off and no document is given. With a
     * document, rules and standalone clusters whose tables already exist are removed; addMissing
     * keeps exact rules anyway, and addMissingInexact keeps inexact clusters still used by a
     * remaining rule.
     */
    public CombinationRules getCombinationRules(AntibodyAnnotatorDocument apd, boolean addMissing, boolean addMissingInexact) throws DocumentOperationException {
        if (!applyOnlyClusterTablesOption.getValue()) {
            if (apd != null) {
                // Headless runs throw an unchecked exception here, while interactive runs get a
                // DocumentOperationException whose message names the setting to turn on.
                if (Geneious.isHeadless()) {
                    throw new RuntimeException("When adding clusters to an existing document, a list of cluster tables to add must be specified. The biologics UI should have set the applyOnlyClusterTablesFor to true");
                }
                throw new DocumentOperationException("When adding clusters to an existing document, a list of cluster tables to add must be specified by turning on the 'Only produce cluster tables for' setting");
            }
            return null;
        }
        CombinationRules adhocCombinationRules = new CombinationRules(onlyClusterTablesOption.getValue(), true, getChainKeys(true));
        // Carries a checked exception out of the removeIf lambdas; an item whose check fails is
        // removed, the last failure is kept, and it is thrown once both passes finish.
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>();

        // With addMissing, exact combinations are kept even when their table exists; everything
        // else is removed only when hasClusterTable finds it, which is never for a null document.
        adhocCombinationRules.rules.removeIf(combination -> {
            if (addMissing && combination.isExact()) {
                return false;
            }
            try {
                return hasClusterTable(apd, combination.combinedCluster.getName(), combination.toClusters(isUseBeforeCollapsing()));
            } catch (DocumentOperationException e1) {
                exception.set(e1);
                return true;
            }
        });

        // Runs after rule removal, so only rules still present can keep an inexact cluster.
        adhocCombinationRules.standaloneClusters.removeIf(cluster -> {
            try {
                if (addMissingInexact && cluster.isInexact()) {
                    for (ClusterCombination combination : adhocCombinationRules.rules) {
                        for (Cluster c : combination.clusters) {
                            if (c.equals(cluster)) {
                                return false;
                            }
                        }
                    }
                }
                return hasClusterTable(apd, cluster.getName(), cluster.toClusters(isUseBeforeCollapsing()));
            } catch (DocumentOperationException e) {
                exception.set(e);
                return true;
            }
        });

        if (exception.get() != null) {
            throw exception.get();
        }
        // With a document, having nothing left to add is an error rather than an empty result.
        if (apd != null && adhocCombinationRules.standaloneClusters.isEmpty() && adhocCombinationRules.rules.isEmpty()) {
            throw new DocumentOperationException("All the specified cluster tables are already present on this document");
        }
        return adhocCombinationRules;
    }

    public String getOnlyClusterTablesFor() {
        return onlyClusterTablesOption.getValue();
    }

    /**
     * Also turns the list on, so the given text becomes active immediately.
     */
    public void setOnlyClusterTablesFor(String onlyClusterTablesFor) {
        applyOnlyClusterTablesOption.setValue(true);
        onlyClusterTablesOption.setValue(onlyClusterTablesFor);
    }

    public boolean isAnnotateGermlineDifferences() {
        return germlineGeneDifferencesOption.getValue();
    }

    public void setAnnotateGermlineDifferences(boolean value) {
        germlineGeneDifferencesOption.setValue(value);
    }

    public boolean isAminoAcidOnly() {
        return aminoAcidDifferencesOnlyOption.getValue();
    }

    public void setAminoAcidOnly(boolean value) {
        aminoAcidDifferencesOnlyOption.setValue(value);
    }


    /**
     * Also turns additional features on, otherwise getFeatureDocuments would ignore the selection.
     */
    public void setFeatureDocuments(List<AnnotatedPluginDocument> features) {
        findAdditionalFeaturesOption.setValue(true);
        featureDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(features));
    }

    public void setLinkerDocuments(List<AnnotatedPluginDocument> linkers) {
        linkerDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(linkers));
    }


    public boolean isAnalyseListsIndependently() {
        return analyseListsIndependentlyOption.getValue();
    }


    public GeneticCode getDatabaseGeneticCode() {
        return databaseGeneticCodeOption.getValue().a();
    }

    public GeneticCode getQueryGeneticCode() {
        return queryGeneticCodeOption.getValue().a();
    }

    public boolean isTruncateVJMismatches() {
        return truncateVJMismatchesOption.getValue();
    }

    public boolean isIncludeBasicLengths() {
        return includeBasicLengthsOption.getValue();
    }

    public boolean isIncludeCodonUsage() {
        return includeCodonUsageOption.getValue();
    }

    public boolean isIncludeCodonUsageLength() {
        return includeCodonUsageLengthOption.getValue();
    }

    public void setIncludeBasicLengths(boolean includeBasicLengths) {
        includeBasicLengthsOption.setValue(includeBasicLengths);
    }


    public void setIncludeCodonUsageLength(boolean includeCodonUsageLength) {
        includeCodonUsageLengthOption.setValue(includeCodonUsageLength);
    }

    public void setIncludeCodonUsage(boolean includeCodonUsage) {
        includeCodonUsageOption.setValue(includeCodonUsage);
    }

    public void setClusterCombinations(String clusterCombinations) {
        clusterCombosOption.setValue(clusterCombinations);
    }


    public boolean isReplaceAmbiguities() {
        return replaceAmbiguitiesOption.getValue();
    }

    public boolean isAppendGeneNames() {
        return appendGeneNamesOption.getValue();
    }

    public void setAppendGeneNames(boolean appendGeneNames) {
        appendGeneNamesOption.setValue(appendGeneNames);
    }

    public boolean isClustering() {
        return clusteringOption.getValue();
    }

    public void setClustering(boolean value) {
        clusteringOption.setValue(value);
    }

    public boolean isProteinStatistics() {
        return proteinStatisticsOption.getValue();
    }

    /**
     * Null while protein statistics are off, whatever region is selected.
     */
    public BiologicsProteinStatisticsRegion getProteinStatisticsRegion() {
        return !isProteinStatistics() ? null : proteinStatisticsRegionOption.b();
    }

    /**
     * Selecting a region also turns protein statistics on.
     */
    public void setProteinStatisticsRegion(BiologicsProteinStatisticsRegion region) {
        setProteinStatistics(true);
        proteinStatisticsRegionOption.a(region);
    }

    public void setProteinStatistics(boolean value) {
        proteinStatisticsOption.setValue(value);
    }

    /**
     * The options a caller may hide when it sets these values itself; hideSummaryOptions hides
     * every one of them.
     */
    public List<Options.Option> getHideableOptions() {
        List<Options.Option> result = new ArrayList<Options.Option>();
        result.addAll(Arrays.asList(databaseTypeOption, bundledDatabaseOption, findLiabilitiesOption, germlineGeneDifferencesOption));
        result.addAll(Arrays.asList(identifyGenesOption, analyseListsIndependentlyOption, chainOption,
                mergePairedReadsOption, appendGeneNamesOption, createSummaryOption));
        result.addAll(Arrays.asList(chainAnnotationState.startOption, chainAnnotationState.endOption));
        result.add(showBeforeAfterOption);
        return result;
    }

    public void hideSummaryOptions() {
        for(Option option : getHideableOptions()) {
            option.setVisible(false);
        }
    }

    /**
     * Fixed code identifying this annotator among the multi-algorithm annotators.
     */
    @Override
    public String getAnnotatorCode() {
        return "GEN";
    }

    /**
     * Only human and mouse are handled, by choosing the bundled database for the given year and
     * chain type. A missing database is logged and reported as false, the same result as any other
     * species.
     */
    @Override
    public boolean applySpecies(BiologicsMultiAlgorithmAnnotator.Species species, boolean isTcr, int year) {
        try {
            if (species == BiologicsMultiAlgorithmAnnotator.Species.HUMAN) {
                setBundledVersion("Human", year, isTcr);
                return true;

            } else if (species == BiologicsMultiAlgorithmAnnotator.Species.MOUSE) {
                setBundledVersion("Mouse", year, isTcr);
                return true;
            }
        } catch (DocumentOperationException e) {
            Logs.info(e.getMessage());
        }
        return false;
    }

    public boolean isUseExisting() {
        return useExistingOption.getValue();
    }

    public void setUseExisting(boolean value) {
        useExistingOption.setValue(value);
    }

    /**
     * Copies every value into a fresh instance by an XML round trip, then clears the custom,
     * feature and linker selections and forces the bundled database. The returned text therefore
     * refers to no user documents, and this instance is left unchanged.
     */
    public String toSanitizedXml() {
        NextgenBiologicsAnnotatorOptions sanitizedOptions = new NextgenBiologicsAnnotatorOptions(forAnnotationGenerator);
        sanitizedOptions.valuesFromXML(this.valuesToXML("options"));
        sanitizedOptions.customDatabaseOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
        sanitizedOptions.databaseTypeOption.setValue(bundledDatabaseValue);
        sanitizedOptions.featureDatabaseOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
        sanitizedOptions.linkerDatabaseOption.setValue(DocumentSelectionOption.FolderOrDocuments.EMPTY);
        return StringUtilities.formatElement(sanitizedOptions.valuesToXML("options"));
    }

    /**
     * Chain setting as loaded by loadFromXml; null until then, which disables the chain-change
     * check in verifyOptionsAreValid.
     */
    private OptionValue savedChainValue = null;

    /**
     * A null string is ignored. Malformed XML is rethrown unchecked before savedChainValue is
     * recorded, so the chain check stays as it was.
     */
    public void loadFromXml(String value) {
        if (value == null) {
            return;
        }
        try {
            this.valuesFromXML(StringUtilities.parseElement(value));
            refreshOptions(this);
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        }
        savedChainValue = chainOption.getValue();
    }

    /**
     * Sets each option's value to itself through setValue, recursing into every child group. The
     * three document selection options are skipped, so their loaded selections are not set again.
     */
    private void refreshOptions(Options options) {
        for (Options.Option option : options.getOptions()) {
            if (option != featureDatabaseOption && option != customDatabaseOption && option != linkerDatabaseOption) {
                option.setValue(option.getValue());
            }
        }
        for (Options c : options.getChildOptions().values()) {
            refreshOptions(c);
        }
    }

    public ChainAnnotationState getChainAnnotationState() {
        return chainAnnotationState;
    }

    /**
     * Parses the only-cluster-tables rules and looks for a standalone cluster whose display name
     * starts with "Full Sequence"; with the list off the answer is false.
     */
    public boolean hasFullSequenceAnnotation() throws DocumentOperationException {
        CombinationRules combinationRules = getCombinationRules(null, false, false);
        if (combinationRules != null) {
            for (Cluster cluster : combinationRules.standaloneClusters) {
                if (cluster.getDisplayName().startsWith("Full Sequence")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares with equals, while the associated and two-heavy checks above compare by identity.
     */
    public boolean isGenericNonAntibody() {
        return chainOption.getValue().equals(ChainOptionValues.genericOption);
    }

    public void setGenericNonAntibody() {
        chainOption.setValue(ChainOptionValues.genericOption);
    }

    public boolean isShowBeforeAfterFrequencies() {
        return showBeforeAfterOption.getValue();
    }

    public void setShowBeforeAfterFrequencies(boolean showBeforeAfter) {
        showBeforeAfterOption.setValue(showBeforeAfter);
    }

    /**
     * True only when before/after frequencies are shown and the use-before box is also ticked.
     */
    public boolean isUseBeforeCollapsing() {
        return isShowBeforeAfterFrequencies() && useBeforeCollapsingOption.getValue();
    }

    public void setUseBeforeCollapsing(boolean useBeforeCollapsing) {
        this.useBeforeCollapsingOption.setValue(useBeforeCollapsing);
    }

    public void setMaxCodonUsageLength(int value) {
        maxCodonUsageLengthOption.setValue(value);
    }

    public int getMaxCodonUsageLength() {
        return maxCodonUsageLengthOption.getValue();
    }
}
