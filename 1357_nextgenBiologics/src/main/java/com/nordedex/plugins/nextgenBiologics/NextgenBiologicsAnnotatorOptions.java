/*
 * Collects every setting for a run that annotates antibody and T-cell receptor sequences and then
 * builds cluster summaries. The constructor builds nested option groups (database, sequences,
 * genes, liabilities, results, naming scheme) under top-level switches, then wires up which
 * options depend on which. Typed getters and setters turn the stored option values into the enums
 * and numbers the annotator reads, such as BiologicsChain, AnnotationStyle, StyleLayout,
 * AmbiguousGeneHandling and NoGeneNameBehaviour. Bundled databases are found as ".geneious"
 * resource files and imported on demand into a static cache that every instance shares. Unless a
 * user preference is set, a list of developer-only options is hidden and reset to defaults when
 * the object is built.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.GeneticCodeOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * An Options subclass. All option objects are created once in the constructor and held in final
 * fields, so any getter or setter may be called as soon as construction finishes.
 */
public class NextgenBiologicsAnnotatorOptions extends Options {

        /**
         * Row-count threshold for the one-row-per-sequence table. isOneRowPerSequenceTableEnabled
         * produces the table up to this many rows whenever a summary is made, and above it only
         * when the user forces it. The same number is shown, comma formatted, in that option's
         * label.
         */
        private static final int MAX_SEQUENCES_FOR_ONE_ROW_TABLE = 10000;

        /**
         * Mirrors the three choices of ambiguousGenesStrategyOption. getAmbiguousGeneHandling and
         * setAmbiguousGeneHandling map each constant to exactly one OptionValue.
         */
        public enum AmbiguousGeneHandling {
        PartialFrequency,
        GroupAll,
        Unknown
    }
    public static final String allRowsIncludedKey = "allRowsIncluded";
    /**
     * Also used as the label of storeLimitedInfoOption, so the public constant and the on-screen
     * text always match.
     */
    public static final String storeLimitedInfoDescription = "Store limited information for all clusters for later comparison";
    /**
     * Holds either imgtStyleValue or kabatStyleValue. getAnnotationStyle treats anything other
     * than the Kabat value as IMGT.
     */
    private final Options.RadioOption<Options.OptionValue> annotationStyleOption;
    private final Options.MultipleLineStringOption clusterCombosOption;
    private final DocumentSelectionOption featureDatabaseOption;
    private final Options.IntegerOption featureDatabaseMismatchesOption;
    private final Options.IntegerOption featureDatabaseGapSizeOption;
    private final Options.BooleanOption analyseSequenceListsIndependentlyOption;
    private final Options.BooleanOption findAdditionalFeaturesOption;
    private final Options.ComboBoxOption<GeneticCodeOption> queryGeneticCodeOption;
    private final Options.ComboBoxOption<GeneticCodeOption> databaseGeneticCodeOption;
    private final Options.BooleanOption addNumberingAnnotationsOption;
    private final Options.BooleanOption truncateVJMismatchesOption;
    private final Options.BooleanOption includeNucleotideColumnsOption;
    private final Options.BooleanOption includeNucleotideTablesOption;
    private final Options.BooleanOption includeBasicLengthsTablesOption;
    private final Options.BooleanOption includeCodonUsageTablesOption;
    private final Options.BooleanOption includeCodonUsageLengthTablesOption;
    private final Options.BooleanOption mergePairedReadsOption;
    private final Options.BooleanOption replaceAmbiguitiesOption;
    private final Options.BooleanOption appendGeneNamesOption;
    private final DocumentSelectionOption customDatabaseOption;
    private final Options.BooleanOption multiThreadedOption;
    private final Options.BooleanOption compareWithExistingAnnotationsOption;
    private final Options.IntegerOption mutationsPerMotifOption;
    private final Options.BooleanOption annotateSequencesOption;
    private final Options.BooleanOption trimSequencesOption;
    private final Options.IntegerOption trimSequencesLengthOption;
    private final Options.BooleanOption createSummaryOption;
    private final Options.IntegerOption maxSummaryRowsOption;
    private final Options.IntegerOption maxElementsPerSecondaryClusterOption;
    private final Options.BooleanOption identifyGenesOption;
    private final Options.BooleanOption annotateGermlineGeneDifferencesOption;
    private final Options.IntegerOption vGeneWordSizeOption;
    private final Options.IntegerOption dGeneWordSizeOption;
    private final Options.IntegerOption jGeneWordSizeOption;
    private final Options.IntegerOption cGeneWordSizeOption;
    private final Options.IntegerOption vGeneMaxMismatchesOption;
    private final Options.IntegerOption dGeneMaxMismatchesOption;
    private final Options.IntegerOption jGeneMaxMismatchesOption;
    private final Options.IntegerOption cGeneMaxMismatchesOption;
    private final Options.BooleanOption largeVGapsOption;
    private final Options.BooleanOption createOneRowPerSequenceOption;

    /**
     * The eight chain choices offered by chainOption. getSequenceChain and
     * getChainForSequenceOrder compare them with equals. isAssociatedChains and isSingleChain
     * compare by reference, which depends on the option handing back these same instances.
     */
    private final Options.OptionValue singleUnknownChainValue = new Options.OptionValue("singleUnknownChain", "Single chain (either heavy or light)");
    private final Options.OptionValue lightChainValue = new Options.OptionValue("lightChain", "Light chain");
    private final Options.OptionValue heavyChainValue = new Options.OptionValue("heavyChain", "Heavy chain");
    private final OptionValue bothChainsNoLinkerValue = new OptionValue("bothChainsNoLinker", "Both chains in single sequence");
    private final OptionValue bothChainsWithLinkerValue = new OptionValue("bothChainsWithLinker", "Both chains with linker (scFv)");
    /**
     * The three associated-chain values describe heavy and light chains stored as separate, linked
     * sequences. The suffix records whether the order inside each pair is unknown, heavy first or
     * light first.
     */
    private final OptionValue associatedChainsUnknownOrderValue = new OptionValue("bothChainsAssociatedSequencesUnknownOrder", "Associated heavy and light chain sequences");
    private final OptionValue associatedChainsHeavyFirstValue = new OptionValue("bothChainsAssociatedSequencesHeavyThenLight", "Associated heavy and light chain sequences (heavy first)");
    private final OptionValue associatedChainsLightFirstValue = new OptionValue("bothChainsAssociatedSequencesLightThenHeavy", "Associated heavy and light chain sequences (light first)");


    /**
     * The choices for ambiguousGenesStrategyOption. Each value's third argument is a worked
     * example shown to the user.
     */
    private final OptionValue partialFrequencyValue = new OptionValue("partialFrequency", "Each gene with partial frequency", "e.g. each of two matching genes will be assigned a frequency of 0.5");
    private final OptionValue groupOfGenesValue = new OptionValue("groupOfGenes", "Group of genes", "e.g. assigned to a cluster called IGHD1-26/IGHD2-15");
    private final OptionValue unknownGeneValue = new OptionValue("unknown", "Unknown", "treat it the same as if it didn't match any gene");

    /**
     * The option that holds one of the three ambiguity values above; the combo's default is
     * partialFrequencyValue.
     */
    private final Options.ComboBoxOption<Options.OptionValue> ambiguousGenesStrategyOption;
    private final Options.ComboBoxOption<Options.OptionValue> chainOption;
    private final Options.ComboBoxOption<Options.OptionValue> summaryFilterOption;
    private final Options.BooleanOption applySummaryFilterOption;

    /**
     * Wraps the results group that the constructor builds. It supplies the summary filter
     * description, the labels, validation and the start and end options that hideUnusedOptions
     * hides.
     */
    private final FullyAnnotatedRegionOptions summaryOptions;
    private final Options.BooleanOption storeSummaryLinksOption;
    private final Options.BooleanOption storeAminoAcidTableLinksOption;
    private final Options.RadioOption<Options.OptionValue> databaseTypeOption;
    private final Options.ComboBoxOption<Options.OptionValue> bundledDatabaseOption;
    private final BooleanOption includeTopNColumnOption;
    private final BooleanOption annotateSequencesSummaryPropertiesOption;
    private final BooleanOption databaseCreationModeOption;
    private final Options.IntegerOption databasePseudoGeneWeightOption;
    private final BooleanOption useChainAnnotationsOption;
    private final StringOption annotationPrefixOption;
    private final BooleanOption includePseudoGenesOption;
    private final BooleanOption includeOrfGenesOption;
    private final BooleanOption truncateVGenesOption;
    private final BooleanOption findLiabilitiesOption;
    private final MultipleLineStringOption liabilitiesTextOption;
    private final BooleanOption applySummaryScoreFilterOption;
    private final IntegerOption summaryScoreThresholdOption;
    private final BooleanOption storeLimitedInfoOption;
    private final BooleanOption useNamingSchemeOption;
    private final NamingSchemeOptions namingSchemeOptions;

    /**
     * A plain field, not a registered option. It is only written and read through
     * setReannotationRequested and isReannotationRequested.
     */
    private boolean reannotationRequested;
    /**
     * Also a plain field rather than an option, and it starts enabled. It is changed only through
     * setSummaryScoringEnabled.
     */
    private boolean summaryScoringEnabled = true;

    /**
     * Package-private policy for a database gene annotation that has no gene-name qualifier. It
     * maps one-to-one onto the three noGeneName values below.
     */
    enum NoGeneNameBehaviour {
        DontUse,
        Use,
        Fail
    }

    private final OptionValue noGeneNameIgnoreValue = new OptionValue("noGeneNameIgnore", "Don't use it");
    private final OptionValue noGeneNameUseValue = new OptionValue("noGeneNameUse", "Use it");
    private final OptionValue noGeneNameFailValue = new OptionValue("noGeneNameFail", "Fail with error message");
    /**
     * Its default is noGeneNameFailValue, so a database gene annotation without a gene name stops
     * the run unless the user picks something else.
     */
    private final Options.ComboBoxOption<Options.OptionValue> noGeneNameOption;

    /**
     * The two choices of databaseTypeOption. Each one has its own dependent chooser: the bundled
     * combo or the custom document selector.
     */
    private final OptionValue bundledDatabaseValue = new Options.OptionValue("bundledDatabase", "Bundled Database:");
    private final OptionValue customDatabaseValue = new Options.OptionValue("customDatabase", "Custom Database:");

    /**
     * The two choices of annotationStyleOption. Kabat results are derived from IMGT boundaries, as
     * the help text in the constructor explains.
     */
    private final OptionValue imgtStyleValue = new Options.OptionValue("IMGT", "IMGT");
    private final OptionValue kabatStyleValue = new Options.OptionValue("Kabat", "Kabat");

    /**
     * Finds the folder of bundled databases by resolving one known bundled file and taking its
     * parent directory. Every other bundled ".geneious" file must sit in that same folder to be
     * listed.
     */
    private File getBundledDatabaseDirectory() {
        return FileUtilities.getResourceForClass(getClass(), "Human Immunoglobulin.geneious").getParentFile();
    }

    /**
     * Builds the combo entries for bundled databases. Each file in the directory whose name ends
     * in ".geneious" becomes one value whose name and label are the file name without that suffix.
     * File.listFiles gives no ordering guarantee, so the entry order, and therefore the default
     * picked in the constructor, follows the file system.
     */
    private List<Options.OptionValue> listBundledDatabaseOptions() {
        File bundledDatabaseDirectory = getBundledDatabaseDirectory();
        File[] files = bundledDatabaseDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory. The exists flag in the
        // message tells a missing folder apart from one that could not be read.
        if(files == null) {
            throw new IllegalStateException("Failed ot list contents of " + bundledDatabaseDirectory + " exists=" + bundledDatabaseDirectory.exists());
        }
        List<Options.OptionValue> result = new ArrayList<Options.OptionValue>();
        for (File file : files) {
            String name = file.getName();
            String suffix = ".geneious";
            if(name.endsWith(suffix)) {
                // Drops the nine-character suffix; for example, "Human Immunoglobulin.geneious"
                // becomes "Human Immunoglobulin".
                String s = name.substring(0, name.length() - suffix.length());
                result.add(new OptionValue(s, s));
            }
        }
        return result;
    }

    /**
     * Eight integer options per chain, in the order FR1 start, FR1 end, FR2 start, and so on to
     * FR4 end. setAdjustment computes its index from this order, and toIntArray passes values to
     * withAdjustments in this order.
     */
    private List<Options.IntegerOption> heavyAdjustmentOptions;
    private List<Options.IntegerOption> lightAdjustmentOptions;

    /**
     * Builds the groups in display order and registers each one as a child. Dependent links are
     * added only after both the controlling option and the dependent option exist.
     */
    public NextgenBiologicsAnnotatorOptions() {
        final Options databaseOptions = new Options(this.getClass());

        databaseOptions.beginAlignHorizontally();
        // A vertical radio choice between bundled and custom databases. Each choice gets its
        // chooser as a dependent, and the choosers are positioned to the right of the radio
        // buttons below.
        databaseTypeOption = databaseOptions.addRadioOption("databaseType", "", Arrays.asList(bundledDatabaseValue, customDatabaseValue), bundledDatabaseValue, Options.Alignment.VERTICAL_ALIGN);
        databaseOptions.endAlignHorizontally();
        // LinkedHashSet keeps the document types in insertion order. The custom database selector
        // and the feature database selector both accept this same set of nucleotide sequence or
        // sequence list types.
        Set<DocumentType> databaseDocumentTypes = new LinkedHashSet<DocumentType>(Arrays.asList(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE));
        customDatabaseOption = databaseOptions.addDocumentSelectionOption("customDatabase", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, databaseDocumentTypes, null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        customDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        customDatabaseOption.setHelp("<html>Specify a database containing CDR and FR annotations. And optionally V-REGION, D-REGION, and J-REGION annotations for identifying gene names.<br><br>" + MotifBuilder.CUSTOM_DB_HELP + "</html>");
        databaseTypeOption.addDependent(customDatabaseValue, customDatabaseOption, true);

        // The default bundled choice is the first listed file. get(0) throws
        // IndexOutOfBoundsException if the directory holds no ".geneious" files, so construction
        // fails in that case.
        List<Options.OptionValue> bundledDatabaseOptions = listBundledDatabaseOptions();
        bundledDatabaseOption = databaseOptions.addComboBoxOption("bundledDatabase", "", bundledDatabaseOptions, bundledDatabaseOptions.get(0));
        bundledDatabaseOption.setFillHorizontalSpace(true);
        databaseTypeOption.addDependent(bundledDatabaseValue, bundledDatabaseOption, true);
        databaseTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        int mutationsPerMotifWidth = 4;
        databaseOptions.beginAlignHorizontally();
        // Defaults to 2 amino acid differences, allowed range 0 to 4.
        mutationsPerMotifOption = databaseOptions.addIntegerOption("mutationsPerMotif", "Maximum amino acid differences at the end of each FR:", 2, 0, 4);
        mutationsPerMotifOption.setPreferredWidthForNumberOfDigits(mutationsPerMotifWidth);

        // An integer percentage with no explicit bounds. getDatabasePseudoGeneWeight turns it into
        // a fraction; for example, the default 25 becomes 0.25.
        databasePseudoGeneWeightOption = databaseOptions.addIntegerOption("databasePseudoGeneWeight", "Database Pseudo Gene Weight:", 25);
        databasePseudoGeneWeightOption.setUnits("%");
        databasePseudoGeneWeightOption.setPreferredWidthForNumberOfDigits(mutationsPerMotifWidth);
        databaseOptions.endAlignHorizontally();

        databaseOptions.beginAlignHorizontally();
        // Turns on the custom feature annotation pass. The feature database selector, the mismatch
        // percentage and the gap size below are all registered as its dependents.
        findAdditionalFeaturesOption = databaseOptions.addBooleanOption("findAdditionalFeatures", "Additional Features:", false);

        featureDatabaseOption = databaseOptions.addDocumentSelectionOption("featureDatabase", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, databaseDocumentTypes, null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        featureDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);

        final int maxMismatchesWidth = 3;
        // Default 10%, range 0 to 60. The gap size beside it defaults to 3, range 0 to 99.
        featureDatabaseMismatchesOption = databaseOptions.addIntegerOption("featureDatabaseMismatches", "Maximum Mismatches:", 10, 0, 60);
        featureDatabaseMismatchesOption.setUnits("%");
        featureDatabaseMismatchesOption.setPreferredWidthForNumberOfDigits(maxMismatchesWidth);
        featureDatabaseGapSizeOption = databaseOptions.addIntegerOption("featureDatabaseGapSize", "Maximum Gap Size:", 3, 0, 99);
        featureDatabaseGapSizeOption.setPreferredWidthForNumberOfDigits(maxMismatchesWidth);
        databaseOptions.addHelpButton("Additional Features", "<html>Specifies custom nucleotide features that are annotated on each sequence.</html>");
        findAdditionalFeaturesOption.addDependent(featureDatabaseOption, true);
        findAdditionalFeaturesOption.addDependent(featureDatabaseMismatchesOption, true);
        findAdditionalFeaturesOption.addDependent(featureDatabaseGapSizeOption, true);
        databaseOptions.endAlignHorizontally();

        // Registers the finished database group under the key "database" and the title "Database".
        addChildOptions("database", "Database", "", databaseOptions);

        final Options sequenceOptions = new Options(this.getClass());
        sequenceOptions.beginAlignHorizontally();
        analyseSequenceListsIndependentlyOption = sequenceOptions.addBooleanOption("analyseSequenceListsIndependently", "Analyse each sequence list independently", false);
        sequenceOptions.endAlignHorizontally();

        final String heavyLightHelp = "The database is split into light and heavy sections. By specifying the expected chain, only the appropriate database section is used, improving performance and potentially accuracy too.";

        sequenceOptions.beginAlignHorizontally();
        // Defaults to single chain of unknown type. That default makes getSequenceChain return
        // Unknown, and areChainsCompatible accept any pair.
        chainOption = sequenceOptions.addComboBoxOption("chain", "Sequences are:", Arrays.asList(singleUnknownChainValue, heavyChainValue, lightChainValue, bothChainsNoLinkerValue, bothChainsWithLinkerValue, associatedChainsUnknownOrderValue, associatedChainsHeavyFirstValue, associatedChainsLightFirstValue), singleUnknownChainValue);
        sequenceOptions.endAlignHorizontally();

        chainOption.setHelp("<html>The database is split into light and heavy sections. If the apporiate chain is specified for a sequence, only the appropriate database section is used, improving performance and potentially accuracy too.</html>");

        sequenceOptions.beginAlignHorizontally();
        mergePairedReadsOption = sequenceOptions.addBooleanOption("mergePairedReadsFromSameChain", "Merge paired reads from same chain", true);
        sequenceOptions.endAlignHorizontally();

        sequenceOptions.beginAlignHorizontally();
        // The label that follows states that IMGT input is assumed, because Kabat output is
        // produced by adjusting IMGT boundaries.
        annotationStyleOption = sequenceOptions.addRadioOption("annotationStyle", "Results Annotation Style", Arrays.asList(imgtStyleValue, kabatStyleValue), imgtStyleValue, Options.Alignment.HORIZONTAL_ALIGN);
        sequenceOptions.addLabel("(assumes database is IMGT)");
        addNumberingAnnotationsOption = sequenceOptions.addBooleanOption("addNumberingAnnotations", "Add numbering annotations", false);
        sequenceOptions.addHelpButton("Annotation Style", "<html>FR/CDR regions are annotated by identifying common motifs around boundary positions over the entire database. The database is assumed to contain IMGT style annotations. Kabat style results are produced by adjusting the IMGT CDR boundary positions.<br><br>Numbering annotations are produced by transferring from closest germline sequence, with follow up adjustments so that<br><br>1. CDR regions are numbered according to the annotation style rules. When a CDR contains a frameshift and the set of numbers transferred from the closest germline does not match the annotation style rules, then just the two end points in the CDR annotation are numbered since it isn't possible to identify exactly where the frameshift in numbering should be positioned.<br><br>2. Insertions in FR regions relative to the closest germline are filled in using numbering scheme rules.<br><br>3. When the set of numbers in an FR region of a specified length does not match the set of numbers of any FR region of that length in the database, then the FR is renumbered according to the most common database sequence numbering set of that length, unless the region contains a frameshift, in which case just the end points are numbered. This provides more consistent numbering when the exact position of FR insertions could be ambiguously placed. <br><br>4. When a CDR annotation is truncated because the other end is at or near the end of the sequence and if the numbering transferred from the closest germline indicates the full length CDR is probably present, then the CDR/FR annotations produced prior to germline annotation are tweaked to take the germline alignment into account.<br><br>5. For CDR annotations which are still truncated, CDR numbering from the closest germline is excluded apart from the first position on the non-truncated end of the CDR.</html>");
        addNumberingAnnotationsOption.setDisabledValue(false);
        sequenceOptions.endAlignHorizontally();

        // Adds two rows, "Heavy Adjustments:" and "Light Adjustments:". Each row has a start and
        // an end field for FR1 to FR4, and all fields default to 0.
        heavyAdjustmentOptions = createAdjustmentOptions(sequenceOptions, "Heavy");
        lightAdjustmentOptions = createAdjustmentOptions(sequenceOptions, "Light");

        sequenceOptions.beginAlignHorizontally();
        // The query and database genetic codes are separate combos. getQueryGeneticCode and
        // getDatabaseGeneticCode read them independently.
        queryGeneticCodeOption = GeneticCodeOption.a(sequenceOptions, "queryGeneticCode", "Query Sequences Genetic Code:");
        sequenceOptions.endAlignHorizontally();

        sequenceOptions.beginAlignHorizontally();
        databaseGeneticCodeOption = GeneticCodeOption.a(sequenceOptions, "databaseSequenceGeneticCode", "Database Genetic Code:");
        sequenceOptions.endAlignHorizontally();

        addChildOptions("sequences", "Sequences", "", sequenceOptions);

        // A top-level switch, on by default. The whole genes group built below is made its
        // dependent once that group is complete.
        this.identifyGenesOption = addBooleanOption("identifyGenes", "Identify genes too (slower)", true);

        final Options genesOptions = new Options(this.getClass());

        genesOptions.beginAlignHorizontally();
        // Decides how a sequence that matches several genes equally well is counted in the
        // summary. The help text walks through the 0.5 / 0.5 split, the combined
        // "IGHD1-26/IGHD2-15" entry and the unknown case.
        this.ambiguousGenesStrategyOption = genesOptions.addComboBoxOption("ambiguousGenesStrategy",
                "When multiple genes are equally close to sequence, record in summary as:",
                    Arrays.asList(partialFrequencyValue, groupOfGenesValue, unknownGeneValue),
                    partialFrequencyValue);
        ambiguousGenesStrategyOption.setHelp("<html>When multiple genes are equally close to a query sequence there are three possible ways we can handle it with regards to the list of the number of sequences that match each gene.<br><br>1. Assign that sequence to all matching genes with partial frequency. For example if it is equally close to IGHD1-26 and IGHD2-15, then in the summary of the number of sequences that match IGHD1-26, this sequence will add 0.5 to it's total and 0.5 to IGHD2-15's total.<br><br>2. Create a separate entry in the list of genes that represents this combination of genes. In the above example, then it will contribute 0 towards the total for each of IGHD2-15 and IGHD1-26, and instead add 1 to the total for a gene called \"IGHD1-26/IGHD2-15\".<br><br>3. Treat is as an unknown gene. In the example, above, will add nothing to the totals of IGHD1-26 and IGHD2-15.</html>");
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        // Pseudo genes are included by default and ORF genes are not. Their getters invert these
        // values and report "exclude" flags instead.
        includePseudoGenesOption = genesOptions.addBooleanOption("includePseudoGenes", "Include pseudo genes from database", true);
        includeOrfGenesOption = genesOptions.addBooleanOption("includeOrfGenes", "Include ORF genes from database", false);
        genesOptions.addHelpButtonOption("Pseudo and ORF Genes", "The database may contain a number of genes which are non-functional such as pseudo and ORF genes. Mutations in these might be corrected prior to expression. If these are not included, then each sequence will be classified according to the most closely related functional gene in the database.");
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        annotateGermlineGeneDifferencesOption = genesOptions.addBooleanOption("annotateGermlineGeneDifferences", "Annotate germline gene differences", false);
        // The stored key "truncatedVJMismatchesOutsideCDR3" differs from the field name. It is the
        // key that identifies this option.
        truncateVJMismatchesOption = genesOptions.addBooleanOption("truncatedVJMismatchesOutsideCDR3", "Truncate V and J mismatching ends outside CDR3", true);
        truncateVJMismatchesOption.setDescription("Truncate mismatching 3' end of V and 5' end of J genes");
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        replaceAmbiguitiesOption = genesOptions.addBooleanOption("replaceAmbiguitiesWithGermlineNucleotides", "Replace ambiguities with nucleotides from closest germline gene", false);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        appendGeneNamesOption = genesOptions.addBooleanOption("appendGeneNamesToSequenceNames", "Append V and J Gene names to sequence names", false);
        genesOptions.endAlignHorizontally();

        // The gene index rows below share one layout. V defaults to k-mer size 13 (range 6 to 15)
        // with 40% mismatches, D to 4 (4 to 15) with 30%, J to 10 (5 to 15) with 45%, and C to 11
        // (6 to 15) with 20%. All mismatch fields allow 0 to 100.
        final int geneMaxMismatchesWidth = 4;
        int geneOffsetWidth = 4;
        genesOptions.beginAlignHorizontally();
        vGeneWordSizeOption = genesOptions.addIntegerOption("vGeneWordSize", "V gene index kmer size: ", 13, 6, 15);
        vGeneWordSizeOption.setPreferredWidthForNumberOfDigits(geneOffsetWidth);
        vGeneMaxMismatchesOption = genesOptions.addIntegerOption("vGeneMaxMismatches", "Maximum mismatches: ", 40, 0, 100);
        vGeneMaxMismatchesOption.setUnits("%");
        vGeneMaxMismatchesOption.setPreferredWidthForNumberOfDigits(geneMaxMismatchesWidth);
        // getMaxVGap turns this boolean into a gap limit of 100 when on and 0 when off.
        largeVGapsOption = genesOptions.addBooleanOption("largeVGaps", "Allow large gaps (e.g. for custom feature insertions)", false);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        dGeneWordSizeOption = genesOptions.addIntegerOption("dGeneWordSize", "D gene index kmer size: ", 4, 4, 15);
        dGeneWordSizeOption.setPreferredWidthForNumberOfDigits(geneOffsetWidth);
        dGeneMaxMismatchesOption = genesOptions.addIntegerOption("dGeneMaxMismatches", "Maximum mismatches: ", 30, 0, 100);
        dGeneMaxMismatchesOption.setUnits("%");
        dGeneMaxMismatchesOption.setPreferredWidthForNumberOfDigits(geneMaxMismatchesWidth);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        jGeneWordSizeOption = genesOptions.addIntegerOption("jGeneWordSize", "J gene index kmer size: ", 10, 5, 15);
        jGeneWordSizeOption.setPreferredWidthForNumberOfDigits(geneOffsetWidth);
        jGeneMaxMismatchesOption = genesOptions.addIntegerOption("jGeneMaxMismatches", "Maximum mismatches: ", 45, 0, 100);
        jGeneMaxMismatchesOption.setUnits("%");
        jGeneMaxMismatchesOption.setPreferredWidthForNumberOfDigits(geneMaxMismatchesWidth);
        genesOptions.endAlignHorizontally();
        
        genesOptions.beginAlignHorizontally();
        cGeneWordSizeOption = genesOptions.addIntegerOption("cGeneWordSize", "C gene index kmer size: ", 11, 6, 15);
        cGeneWordSizeOption.setPreferredWidthForNumberOfDigits(geneOffsetWidth);
        cGeneMaxMismatchesOption = genesOptions.addIntegerOption("cGeneMaxMismatches", "Maximum mismatches: ", 20, 0, 100);
        cGeneMaxMismatchesOption.setUnits("%");
        cGeneMaxMismatchesOption.setPreferredWidthForNumberOfDigits(geneMaxMismatchesWidth);
        genesOptions.endAlignHorizontally();

        genesOptions.beginAlignHorizontally();
        // The list order is Use, Don't use, Fail, but the default is the last entry, Fail.
        noGeneNameOption = genesOptions.addComboBoxOption("noGeneName", "If a database gene annotation has no gene name qualifier:", Arrays.asList(noGeneNameUseValue, noGeneNameIgnoreValue, noGeneNameFailValue), noGeneNameFailValue);
        noGeneNameOption.setHelp("Each gene annotation should be named V-REGION or D-REGION or J-REGION or C-REGION and should have a qualifier name which contains gene to indicate the gene name. This setting specifies what to do if no gene name qualifier is found.");
        genesOptions.endAlignHorizontally();

        // On by default. It sits outside any horizontal row, so it gets a line of its own in the
        // genes group.
        truncateVGenesOption = genesOptions.addBooleanOption("truncateVGenes", "Truncate database V genes that start before FR1", true);
        truncateVGenesOption.setDescription("<html>The purpose of this setting is to ignore the region that matches before the start of FR1 when identifying the best gene.<br>If this region is included a few lucky matches in that region might make the wrong gene appear the most similar.</html>");

        addChildOptions("genes", "", "", genesOptions);
        // Registers the genes group as a dependent of identifyGenesOption, so the group follows
        // that switch.
        identifyGenesOption.addChildOptionsDependent(genesOptions, true, true);

        // On by default. The motif text defaults to NextgenBiologicsLiabilities.DEFAULT_SETTINGS,
        // and its help text comes from the same class.
        findLiabilitiesOption = addBooleanOption("findLiabilities", "Find Liabilities & Assets", true);
        final Options liabilitiesOptions = new Options(this.getClass());
        liabilitiesTextOption = liabilitiesOptions.addMultipleLineStringOption("liabilitiesText", "Motifs:", NextgenBiologicsLiabilities.DEFAULT_SETTINGS, 6, false);
        liabilitiesTextOption.setHelp(NextgenBiologicsLiabilities.getHelpText());

        addChildOptions("liabilities", "", "", liabilitiesOptions);
        findLiabilitiesOption.addChildOptionsDependent(liabilitiesOptions, true, true);

        // On by default. verifyOptionsAreValid rejects the case where this and annotateSequences
        // are both off.
        createSummaryOption = addBooleanOption("createSummary", "Create summary", true);

        // This local variable shadows the summaryOptions field, which is a
        // FullyAnnotatedRegionOptions. Below, the field is set explicitly through
        // this.summaryOptions.
        final Options summaryOptions = new Options(this.getClass());

        summaryOptions.beginAlignHorizontally();
        // The checkbox, the integer field and the trailing label read as one sentence.
        // getTrimLength returns this length only when the checkbox is on, and -1 otherwise.
        trimSequencesOption = summaryOptions.addBooleanOption("trimSequences", "Trim sequences so that at most", false);
        trimSequencesLengthOption = summaryOptions.addIntegerOption("trimSequencesLength", "", 10, 0, 99999);
        trimSequencesLengthOption.setPreferredWidthForNumberOfDigits(4);
        trimSequencesOption.addDependent(trimSequencesLengthOption, true);
        summaryOptions.addLabel("bp are outside of fully annotated region.");
        summaryOptions.addHelpButtonOption("Trimming", "<html>For single chain sequences, the start is trimmed if the start of FR1 is untruncated. But if the V-Gene starts before FR1, trimming starts outside of the V-Gene. Similar rules are applied for FR4.<br><br>For scfv data, this applies to the first FR1 and the last FR4.</html>");
        summaryOptions.endAlignHorizontally();

        summaryOptions.beginAlignHorizontally();
        // Defaults to NextgenBiologicsAnnotator.getDefaultClusterCombos(). The help text lists
        // every valid gene or region name, one per line.
        clusterCombosOption = summaryOptions.addMultipleLineStringOption("clusterCombos", "Cluster Combinations:", NextgenBiologicsAnnotator.getDefaultClusterCombos(), 5, false);
        final String clusterHelp = "<html>Each line specifies a set of two or more genes and/or regions that should be clustered together.<br>Syntax is a name followed by a colon followed by a comma separated list of genes or regions to combine. Valid genes and regions are:<br><i>" + StringUtilities.join("<br>", NextgenBiologicsAnnotator.getValidClusterNames()) + "</i></html>";
        clusterCombosOption.setHelp(clusterHelp);
        summaryOptions.endAlignHorizontally();

        summaryOptions.beginAlignHorizontally();
        // Defaults to -10, range -1000000 to 10001000. When the checkbox is off,
        // getSummaryScoreThreshold returns Integer.MIN_VALUE instead of the stored value.
        applySummaryScoreFilterOption = summaryOptions.addBooleanOption("applySummaryScoreFilter", "Only cluster results with asset & liability score of at least", false);
        summaryScoreThresholdOption = summaryOptions.addIntegerOption("summaryScoreThreshold", "", -10, -1000000, 10001000);
        summaryScoreThresholdOption.setPreferredWidthForNumberOfDigits(5);
        applySummaryScoreFilterOption.addDependent(summaryScoreThresholdOption, true, false);
        summaryOptions.endAlignHorizontally();

        applySummaryFilterOption = summaryOptions.addBooleanOption("applySummaryFilter", "Only cluster results which are", false);
        // Uses the static filter values declared further down. Static finals are initialised when
        // the class loads, before any constructor runs, so they are already set here.
        summaryFilterOption = summaryOptions.addComboBoxOption("summaryFilter", "", Arrays.asList(fullyAnnotatedValue, inFrameValue, withoutStopCodonsValue), fullyAnnotatedValue);
        applySummaryFilterOption.addDependent(summaryFilterOption, true, true);

        // Built at this point in the sequence, after the score and region filters and before the
        // table settings. It assigns the field, not the local group of the same name.
        this.summaryOptions = new FullyAnnotatedRegionOptions(summaryOptions);

        summaryOptions.beginAlignHorizontally();
        // The nucleotide tables option is a dependent of the nucleotide columns option, so tables
        // are tied to columns being included.
        includeNucleotideColumnsOption = summaryOptions.addBooleanOption("includeNucleotideColumns", "Include nucleotide columns in summary", true);
        includeNucleotideTablesOption = summaryOptions.addBooleanOption("includeNucleotideTables", "Include nucleotide tables in summary", false);
        includeNucleotideColumnsOption.addDependent(includeNucleotideTablesOption, true);
        summaryOptions.endAlignHorizontally();

        summaryOptions.beginAlignHorizontally();
        includeBasicLengthsTablesOption = summaryOptions.addBooleanOption("includeBasicLengthsTables", "Include basic length tables", false);
        includeCodonUsageTablesOption = summaryOptions.addBooleanOption("includeCodonUsageTables", "Include codon usage tables", false);
        includeCodonUsageLengthTablesOption = summaryOptions.addBooleanOption("includeCodonUsageLengthTables", "Include codon usage length tables", true);
        summaryOptions.endAlignHorizontally();


        // Defaults to 1000, range 1 to Integer.MAX_VALUE - 1.
        maxSummaryRowsOption = summaryOptions.addIntegerOption("maxSummaryRows", "Maximum unique cluster rows per region in summary table", 1000, 1, Integer.MAX_VALUE - 1);
        storeLimitedInfoOption = summaryOptions.addBooleanOption("storeLimitedInformationForAllClustersForLaterComparison", storeLimitedInfoDescription, false);

        summaryOptions.beginAlignHorizontally();
        // Defaults to 5 values per secondary cluster, range 0 to 1000.
        maxElementsPerSecondaryClusterOption = summaryOptions.addIntegerOption("maxElementsPerSecondaryCluster", "Maximum values per secondary cluster:", 5, 0, 1000);
        includeTopNColumnOption = summaryOptions.addBooleanOption("includeTopNColumn", "Include top-N frequency column per secondary cluster", true);
        summaryOptions.endAlignHorizontally();

        summaryOptions.beginAlignHorizontally();
        storeSummaryLinksOption = summaryOptions.addBooleanOption("storeSummaryLinks", "Store links to annotated sequences from summary table (makes summary document much larger)", true);
        summaryOptions.endAlignHorizontally();
        summaryOptions.beginAlignHorizontally();
        storeAminoAcidTableLinksOption = summaryOptions.addBooleanOption("storeAminoAcidTableLinks", "Store links from amino acid tables to annotated sequences (makes summary document much larger)", false);
        storeAminoAcidTableLinksOption.setDescription("Store links from amino acid tables and codon usage tables to annotated sequences (makes summary document much larger)");
        storeAminoAcidTableLinksOption.setDisabledValue(false);
        summaryOptions.endAlignHorizontally();
        // Amino acid table links are a dependent of summary links. isStoreSummaryLinks
        // additionally requires createSummary to be on.
        storeSummaryLinksOption.addDependent(storeAminoAcidTableLinksOption, true);

        summaryOptions.beginAlignHorizontally();
        createOneRowPerSequenceOption = summaryOptions.addBooleanOption("createOneRowPerSequenceTable", "Create table with one row per sequence when over " + StringUtilities.commaFormat(MAX_SEQUENCES_FOR_ONE_ROW_TABLE) + " sequences (makes summary document much larger)", false);
        createOneRowPerSequenceOption.setDisabledValue(false);
        summaryOptions.endAlignHorizontally();


        // Reads a boolean user preference that defaults to false. Despite the variable name, it
        // decides whether the developer-only options listed below stay visible, and whether the
        // results group is tied to createSummary.
        final boolean includeRelativeFrequencyScaling = UserEditablePreferences.getBooleanSettingIfNotPresent("Biologics.showDevOnlyOptions", false);

        addChildOptions("results", "Results", "", summaryOptions);

        // Only in developer mode does the results group become a dependent of createSummary.
        // Otherwise createSummary is hidden and reset to its default of true.
        if(includeRelativeFrequencyScaling) {
            createSummaryOption.addChildOptionsDependent(summaryOptions, true, true);
        }

        // The default is on only in an interactive session that is not a test run. A headless or
        // test run starts with no annotated sequence list.
        this.annotateSequencesOption = addBooleanOption("annotateSequences", "Create list containing all annotated sequences", !Geneious.isHeadless() && !TestGeneious.isRunningTest());
        annotateSequencesSummaryPropertiesOption = addBooleanOption("annotateSequencesIncludeSummaryProperties", "Include properties/annotations required for later summary generation", false);
        annotateSequencesSummaryPropertiesOption.setDescription("<html>This option must be on if you want to be able to re-run clustering/summary generation from the results without needing to re-annotate them.<br>This produces additional annotations and properties on the document.</html>");
        // The summary-properties option is a dependent of annotateSequences, because those extra
        // properties only matter on the produced sequence list.
        annotateSequencesOption.addDependent(annotateSequencesSummaryPropertiesOption, true, true);

        this.compareWithExistingAnnotationsOption = addBooleanOption("compareWithExistingAnnotations", "Compare with existing annotations", false);

        compareWithExistingAnnotationsOption.setDescription("Compares with existing annotations on the input sequences, adding -different and -novel tags to annotations produced");

        this.multiThreadedOption = addBooleanOption("multiThreaded", "Use multiple threads", true);


        databaseCreationModeOption = addBooleanOption("isDatabaseCreationMode", "Is database creation mode", false);

        // The stored key includes a trailing colon and the default prefix is empty.
        // resetAnnotationPrefix sets a fixed non-empty prefix instead.
        annotationPrefixOption = addStringOption("annotationPrefix:", "Annotation Prefix", "");
        useChainAnnotationsOption = addBooleanOption("useChainAnnotationsOnQuerySequences", "Use chain annotations on query sequences", false);

        // Off by default. namingSchemeOptions is registered as a child group and made its
        // dependent.
        useNamingSchemeOption = addBooleanOption("useNamingScheme", "Use File Naming Scheme", false);
        namingSchemeOptions = new NamingSchemeOptions();
        addChildOptions("namingScheme", "File Naming Scheme", "", namingSchemeOptions);
        useNamingSchemeOption.addChildOptionsDependent(namingSchemeOptions, true, true);

        // Options shown only in developer mode. In normal mode each one is both hidden and
        // restored to its default, so a user cannot change it.
        List<Options.Option> devOnlyOptions = Arrays.asList(
                multiThreadedOption,
                compareWithExistingAnnotationsOption,
                databaseCreationModeOption,
                useChainAnnotationsOption,
                annotationPrefixOption,
                annotateSequencesSummaryPropertiesOption,
                createOneRowPerSequenceOption,
                truncateVGenesOption,
                noGeneNameOption,

                maxSummaryRowsOption,
                storeLimitedInfoOption,
                maxElementsPerSecondaryClusterOption,
                includeTopNColumnOption,
                storeSummaryLinksOption,
                storeAminoAcidTableLinksOption,
                annotateSequencesOption,
                createSummaryOption
        );
        // Without the dev-only preference these options are hidden and kept at their defaults
        if(!includeRelativeFrequencyScaling) {
            // restoreDefault runs after setVisible(false), so a hidden option ends up at its
            // default value, not at a value set earlier.
            for (Options.Option option : devOnlyOptions) {
                option.setVisible(false);
                option.restoreDefault();
            }
        }
    }

    /**
     * Maps chainOption onto BiologicsChain. The three associated-chain values fall through to
     * Unknown; getChainForSequenceOrder handles those using the sequence's position in its pair.
     */
    public BiologicsChain getSequenceChain() {
        Options.OptionValue chain = chainOption.getValue();
        if(chain.equals(singleUnknownChainValue)) {
            return BiologicsChain.Unknown;
        }
        else if(chain.equals(heavyChainValue)) {
            return BiologicsChain.Heavy;
        }
        else if(chain.equals(lightChainValue)) {
            return BiologicsChain.Light;
        }
        else if(chain.equals(bothChainsNoLinkerValue)) {
            return BiologicsChain.BothNoLinker;
        }
        else if(chain.equals(bothChainsWithLinkerValue)) {
            return BiologicsChain.BothWithLinker;
        }
        else {
            return BiologicsChain.Unknown;
        }
    }
    
    /**
     * True only for the two values that hold both chains in one sequence, with or without a
     * linker. Associated chains do not count.
     */
    public boolean isBothChains() {
        Options.OptionValue chain = chainOption.getValue();
        return chain.equals(bothChainsWithLinkerValue) || chain.equals(bothChainsNoLinkerValue);
    }

    /**
     * Either branch selects a both-chains value: true picks the scFv linker value, false the
     * no-linker value. A single chain is set through setLightChain or setSingleUnknownChain.
     */
    public void setBothChains(boolean bothChains) {
        this.chainOption.setValue(bothChains ? bothChainsWithLinkerValue : bothChainsNoLinkerValue);
    }

    /**
     * Three-way input: null selects single unknown chain, true light, false heavy.
     */
    public void setLightChain(Boolean lightChain) {
        this.chainOption.setValue(lightChain == null ? singleUnknownChainValue : (lightChain ? lightChainValue : heavyChainValue));
    }

    /**
     * Adds one labelled horizontal row and returns its eight integer options in FR1 to FR4,
     * start-then-end order. The prefix becomes part of both the row label and each option key.
     */
    private List<Options.IntegerOption> createAdjustmentOptions(Options sequenceOptions, String prefix) {
        List<Options.IntegerOption> result = new ArrayList<Options.IntegerOption>();
        sequenceOptions.beginAlignHorizontally(prefix + " Adjustments:", false);
        addFrAdjustmentOptions(sequenceOptions, result, prefix, "FR1");
        addFrAdjustmentOptions(sequenceOptions, result, prefix, "FR2");
        addFrAdjustmentOptions(sequenceOptions, result, prefix, "FR3");
        addFrAdjustmentOptions(sequenceOptions, result, prefix, "FR4");
        sequenceOptions.endAlignHorizontally();
        return result;
    }

    /**
     * Adds a label, a start field, a "-" label and an end field, all with the same tooltip. Keys
     * join the prefix, the FR name and the side; for example, "Heavy", "FR2" and the end side give
     * "HeavyFR2End". Values range from -99 to 99 and default to 0.
     */
    private static void addFrAdjustmentOptions(Options sequenceOptions, List<Options.IntegerOption> result, String prefix, String frName) {
        String description = "Adjusted the start and/or end positions of an FR annotation by the specified number of amino acids";
        sequenceOptions.addLabel(frName + ":").setDescription(description);
        Options.IntegerOption fr1StartOption = sequenceOptions.addIntegerOption(prefix + frName + "Start", "", 0, -99, 99);
        fr1StartOption.setDescription(description);
        sequenceOptions.addLabel("-").setDescription(description);
        Options.IntegerOption fr1EndOption = sequenceOptions.addIntegerOption(prefix + frName + "End", "", 0, -99, 99);
        fr1EndOption.setDescription(description);
        int width = 3;
        fr1StartOption.setPreferredWidthForNumberOfDigits(width);
        fr1EndOption.setPreferredWidthForNumberOfDigits(width);
        result.add(fr1StartOption);
        result.add(fr1EndOption);
    }

    /**
     * Picks the Kabat or IMGT base layout from the annotation style. It then applies the user's
     * eight heavy and eight light adjustments to the matching chain layout and builds a new
     * StyleLayout from the two results.
     */
    public StyleLayout getAdjustmentSettings() {
        StyleLayout styleLayout = getAnnotationStyle().equals(AnnotationStyle.Kabat) ? StyleLayout.KABAT : StyleLayout.IMGT;
        StyleLayout.ChainLayout heavyAdjustments = styleLayout.getHeavyLayout().withAdjustments(toIntArray(heavyAdjustmentOptions));
        StyleLayout.ChainLayout lightAdjustments = styleLayout.getLightLayout().withAdjustments(toIntArray(lightAdjustmentOptions));
        return new StyleLayout(heavyAdjustments, lightAdjustments);
    }

    /**
     * Copies the current option values into an array in list order, so index 0 is the FR1 start
     * and index 7 the FR4 end.
     */
    private int[] toIntArray(List<Options.IntegerOption> options) {
        int[] result = new int[options.size()];
        for (int i = 0; i < options.size(); i++) {
            result[i] = options.get(i).getValue();
        }
        return result;
    }

    /**
     * Locates one adjustment option by FR number and side.
     */
    public void setAdjustment(boolean isHeavy, int frNumber, boolean isEnd, int adjustment) {
        // Each FR contributes a start option followed by an end option
        int index = (frNumber - 1) * 2 + (isEnd ? 1 : 0);
        List<Options.IntegerOption> adjustmentOptions = isHeavy ? heavyAdjustmentOptions : lightAdjustmentOptions;
        adjustmentOptions.get(index).setValue(adjustment);
    }

    /**
     * Static choices for summaryFilterOption. The third argument of each is the criterion text
     * shown to the user.
     */
    private static final Options.OptionValue fullyAnnotatedValue = new Options.OptionValue("fullyAnnotated", "Fully Annotated", "all regions could be annotated without truncation");
    private static final Options.OptionValue inFrameValue = new Options.OptionValue("inFrame", "Fully Annotated & In Frame", "all regions are touching and a multiple of 3 in length");
    private static final Options.OptionValue withoutStopCodonsValue = new Options.OptionValue("withoutStopCodons", "Fully Annotated & In Frame & Without Stop Codons", "all regions are touching and a multiple of 3 in length and there are no stop codons within the translation");

    public void setMutationsPerMotif(int mutationsPerMotif) {
        mutationsPerMotifOption.setValue(mutationsPerMotif);
    }

    /**
     * Always sets the gene identification switch. A negative maxMismatches leaves the percentages
     * unchanged; otherwise the same value goes to the D, J and V options, and the C gene option is
     * not touched.
     */
    public void setIdentifyGenesAndMismatches(boolean identifyGenes, int maxMismatches) {
        this.identifyGenesOption.setValue(identifyGenes);
        if(maxMismatches >= 0) {
            dGeneMaxMismatchesOption.setValue(maxMismatches);
            jGeneMaxMismatchesOption.setValue(maxMismatches);
            vGeneMaxMismatchesOption.setValue(maxMismatches);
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

    public boolean isCompareWithExistingAnnotations() {
        return compareWithExistingAnnotationsOption.getValue();
    }

    public void setCompareWithExistingAnnotations(boolean compareWithExistingAnnotations) {
        this.compareWithExistingAnnotationsOption.setValue(compareWithExistingAnnotations);
    }

    /**
     * For a custom database, returns the selected documents. For a bundled one, imports or fetches
     * from cache the file named by the combo. Any other database type throws
     * IllegalStateException.
     */
    public List<AnnotatedPluginDocument> getDatabaseDocuments() {
        if(isCustomDatabase()) {
            return customDatabaseOption.getDocuments();
        }
        else if(databaseTypeOption.getValue().equals(bundledDatabaseValue)) {
            return loadBundledDatabase(bundledDatabaseOption.getValue().getName());
        }
        throw new IllegalStateException();
    }

    /**
     * When the additional features switch is off, returns an empty list even if documents are
     * still selected.
     */
    public List<AnnotatedPluginDocument> getFeatureDocuments() {
        if(findAdditionalFeaturesOption.getValue()) {
            return featureDatabaseOption.getDocuments();
        }
        return Collections.emptyList();
    }

    public int getFeatureDatabaseMismatches() 
    {
        return this.featureDatabaseMismatchesOption.getValue();
    }
    public int getFeatureDatabaseGapSize()
    {
        return this.featureDatabaseGapSizeOption.getValue();
    }

    private boolean isCustomDatabase() {
        return databaseTypeOption.getValue().equals(customDatabaseValue);
    }

    /**
     * Shared by every instance and keyed by bundled database name, as in "Human Immunoglobulin".
     * Entries are never removed. Access in this class goes only through the synchronized
     * loadBundledDatabase.
     */
    private static Map<String, List<AnnotatedPluginDocument>> bundledDocumentCache = new LinkedHashMap<String, List<AnnotatedPluginDocument>>();

    /**
     * Synchronized on the class, so concurrent first requests for the same name import the file
     * only once. Only a successful import is cached; a failed one throws and is tried again on the
     * next call.
     */
    static synchronized List<AnnotatedPluginDocument> loadBundledDatabase(String name) {
        List<AnnotatedPluginDocument> cachedResult = bundledDocumentCache.get(name);
        if(cachedResult == null) {
            String fileName = name + ".geneious";
            File resourceForClass = FileUtilities.getResourceForClass(NextgenBiologicsAnnotatorOptions.class, fileName);
            try {
                cachedResult = PluginUtilities.importDocuments(resourceForClass, ProgressListener.EMPTY);
                bundledDocumentCache.put(name, cachedResult);
            }
            catch (IOException e) {
                // Both checked exceptions are wrapped in IllegalStateException with the name, the
                // resolved file and whether it exists, so callers do not need to handle import
                // failures.
                throw new IllegalStateException("Should not fail to load bundled file name=" + name + " resourceForClass=" + resourceForClass + " exists=" + resourceForClass.exists() + " message=" + e.getMessage(), e);
            }
            catch (DocumentImportException e) {
                throw new IllegalStateException("Should not fail to load bundled file name=" + name + " resourceForClass=" + resourceForClass + " exists=" + resourceForClass.exists() + " message=" + e.getMessage(), e);
            }
        }
        
        return cachedResult;
    }

    /**
     * Switches to custom mode first, so a later getDatabaseDocuments returns this document instead
     * of the bundled one.
     */
    public void setCustomDatabase(AnnotatedPluginDocument document) {
        databaseTypeOption.setValue(customDatabaseValue);
        customDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(document));        
    }
    public void setCustomDatabaseDocuments(List<AnnotatedPluginDocument> documents) {
        databaseTypeOption.setValue(customDatabaseValue);
        customDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(documents));
    }

    /**
     * Builds the name from the given code; for example, "Human" gives "Human Immunoglobulin". It
     * then compares the combo's resulting value with that name and throws IllegalArgumentException
     * if they differ, so a name with no matching bundled file is reported here.
     */
    public void setBundledIgDatabase(String iso2Code) {
        String name = iso2Code + " Immunoglobulin";
        databaseTypeOption.setValue(bundledDatabaseValue);
        bundledDatabaseOption.setValueFromString(name);
        if(!bundledDatabaseOption.getValue().getName().equals(name)) {
            throw new IllegalArgumentException("Failed to find bundled database '" + name + "'"); 
        }
    }

    /**
     * Same lookup as setBundledIgDatabase, with the suffix " TCR" instead of " Immunoglobulin".
     */
    public void setBundledTcrDatabase(String iso2Code) {
        String name = iso2Code + " TCR";
        databaseTypeOption.setValue(bundledDatabaseValue);
        bundledDatabaseOption.setValueFromString(name);
        if(!bundledDatabaseOption.getValue().getName().equals(name)) {
            throw new IllegalArgumentException("Failed to find bundled database '" + name + "'"); 
        }
    }
    public boolean isCreateSummary() {
        return (Boolean)createSummaryOption.getValue();
    }

    public int getMaxSummaryRows() {
        return (Integer)maxSummaryRowsOption.getValue();
    }

    public boolean isStoreLimitedInfo() {
        return storeLimitedInfoOption.getValue();
    }

    public int getMaxElementsPerSecondaryCluster() {
        return maxElementsPerSecondaryClusterOption.getValue();
    }

    public boolean isAnnotateSequences() {
        return annotateSequencesOption.getValue();
    }

    public boolean isAnnotateSequencesSummaryProperties() {
        return annotateSequencesSummaryPropertiesOption.getValue();
    }

    public void setAnnotateSequencesSummaryProperties(boolean annotateSequencesAndCreateSummaryProperties) {
        this.annotateSequencesSummaryPropertiesOption.setValue(annotateSequencesAndCreateSummaryProperties);
    }

    public void setAnnotateSequences(boolean annotateSequences) {
        this.annotateSequencesOption.setValue(annotateSequences);
    }

    /**
     * Sets both switches together. isStoreSummaryLinks still reports false while createSummary is
     * off, whatever storeLinks was.
     */
    public void setCreateSummaryAndStoreLinks(boolean createSummary, boolean storeLinks) {
        createSummaryOption.setValue(createSummary);
        storeSummaryLinksOption.setValue(storeLinks);
    }

    /**
     * Returns an error message, or whatever summaryOptions.validate() returns once the two local
     * checks pass. The custom database check runs first, and getDatabaseDocuments is only reached
     * on the custom path, so no bundled file is imported here.
     */
    public String verifyOptionsAreValid() {
        if(isCustomDatabase() && getDatabaseDocuments().isEmpty()) {
            return "The options you selected aren't valid. Please choose a database";
        }
        if(!isCreateSummary() && !isAnnotateSequences()) {
            return "The options you selected aren't valid. This will do nothing unless you turn on create summary or annotate sequences";
        }
        return summaryOptions.validate();
    }

    public boolean isIdentifyGenes() {
        return identifyGenesOption.getValue();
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

    public int getVGeneMaxMismatches() {
        return vGeneMaxMismatchesOption.getValue();
    }
    public int getDGeneMaxMismatches() {
        return dGeneMaxMismatchesOption.getValue();
    }
    public int getJGeneMaxMismatches() {
        return jGeneMaxMismatchesOption.getValue();
    }
    public int getCGeneMaxMismatches() {
        return cGeneMaxMismatchesOption.getValue();
    }

    /**
     * Converts the large-gaps checkbox into a gap limit: 100 when it is on, 0 when it is off.
     */
    public int getMaxVGap() {
        return( largeVGapsOption.getValue() ) ? 100 : 0;
    }
    public void setLargeVGaps(final boolean newVal)
    {
        this.largeVGapsOption.setValue(newVal);
    }

    public void setCreateOneRowPerSequenceTable(boolean value) {
        createOneRowPerSequenceOption.setValue(value);
    }

    /**
     * Worked example: with a summary being created, 5000 rows gives true, while 20000 rows gives
     * true only if the one-row-per-sequence option is on. Without a summary it is always false.
     */
    public boolean isOneRowPerSequenceTableEnabled(int totalRowCount) {
        return isCreateSummary() && (createOneRowPerSequenceOption.getValue() || totalRowCount <= MAX_SEQUENCES_FOR_ONE_ROW_TABLE);
    }

    /**
     * Heavy and light mode return their chain for every sequence. The ordered associated modes
     * alternate by position; for example, heavy first makes the first sequence Heavy and the
     * second Light. Every other mode, including associated with unknown order, returns Unknown.
     */
    public BiologicsChain getChainForSequenceOrder(boolean isFirstSequence) {
        Options.OptionValue chain = chainOption.getValue();
        if(chain.equals(heavyChainValue)) {
            return BiologicsChain.Heavy;
        }
        else if(chain.equals(lightChainValue)) {
            return BiologicsChain.Light;
        }
        if(chain.equals(associatedChainsHeavyFirstValue)) {
            return isFirstSequence ? BiologicsChain.Heavy : BiologicsChain.Light;
        }
        if(chain.equals(associatedChainsLightFirstValue)) {
            return isFirstSequence ? BiologicsChain.Light : BiologicsChain.Heavy;
        }
        return BiologicsChain.Unknown;
    }

    /**
     * Unknown on either side is always compatible. In associated mode the two chains must be
     * equal; otherwise they must differ, so Heavy with Heavy passes in associated mode and fails
     * in both-chains mode.
     */
    public boolean areChainsCompatible(BiologicsChain chain1, BiologicsChain chain2) {
        boolean result;
        if(chain1 == BiologicsChain.Unknown || chain2 == BiologicsChain.Unknown) {
            result = true;
        }
        else if(isAssociatedChains()) {
            result = chain1 == chain2;
        }
        else {
            result = chain1 != chain2;
        }
        return result;
    }
    /**
     * Null selects associated with unknown order, true heavy first, false light first.
     */
    public void setAssociatedChainOrder(Boolean isHeavyFirst) {
        this.chainOption.setValue(isHeavyFirst == null ? associatedChainsUnknownOrderValue : (isHeavyFirst ? associatedChainsHeavyFirstValue : associatedChainsLightFirstValue));
    }

    public void setSingleUnknownChain() {
        this.chainOption.setValue(singleUnknownChainValue);
    }
    /**
     * Uses reference comparison against the three associated-chain instances.
     */
    public boolean isAssociatedChains() {
        Options.OptionValue selected = chainOption.getValue();
        return selected == associatedChainsUnknownOrderValue || selected == associatedChainsHeavyFirstValue || selected == associatedChainsLightFirstValue;
    }

    /**
     * True for heavy, light or single unknown chain. It is false for both associated and
     * both-in-one-sequence modes.
     */
    public boolean isSingleChain() {
        Options.OptionValue selected = chainOption.getValue();
        return selected == heavyChainValue || selected == lightChainValue || selected == singleUnknownChainValue;
    }

    public boolean isMergePairedReads() {
        return mergePairedReadsOption.getValue();
    }

    public void setMergePairedReads(boolean mergePairedReads) {
        this.mergePairedReadsOption.setValue(mergePairedReads);
    }

    public String getSummaryFilterText() {
        return summaryOptions.getDescription();
    }

    /**
     * Joins the summary filter description and the annotation style's toString with ", ".
     */
    public String getFullSummaryLabel() {
        return getSummaryFilterText() + ", " + getAnnotationStyleName();
    }

    public String getAnnotationStyleName() {
        return getAnnotationStyle().toString();
    }

    public List<String> getSummaryLabels() {
        return summaryOptions.getLabels();
    }

    public void setSummaryFilter(String label, String value) {
        this.summaryOptions.setValues(label, value);
    }

    public boolean isApplySummaryFilter() {
        return (Boolean)applySummaryFilterOption.getValue();
    }

    /**
     * True only when the region filter is on and set to the in-frame or without-stop-codons
     * choice. An active "Fully Annotated" filter gives false.
     */
    public boolean isSummaryFilterNotFullyAnnotated() {
        return (Boolean)applySummaryFilterOption.getValue() && !summaryFilterOption.getValue().equals(fullyAnnotatedValue);
    }

    /**
     * True only when the region filter is on and set to its strictest choice.
     */
    public boolean isWithoutStopCodonsFilter() {
        return (Boolean)applySummaryFilterOption.getValue() && summaryFilterOption.getValue().equals(withoutStopCodonsValue);
    }

    /**
     * Requires both createSummary and the links option, so links are never reported while no
     * summary is made.
     */
    public boolean isStoreSummaryLinks() {
        return isCreateSummary() && (Boolean)storeSummaryLinksOption.getValue();
    }

    /**
     * Maps the selected value back to the enum. A value outside the three known ones throws
     * IllegalStateException.
     */
    public NoGeneNameBehaviour getNoGeneNameBehaviour() {
        if(noGeneNameOption.getValue().equals(noGeneNameFailValue)) {
            return NoGeneNameBehaviour.Fail;
        }
        else if(noGeneNameOption.getValue().equals(noGeneNameIgnoreValue)) {
            return NoGeneNameBehaviour.DontUse;
        }
        else if(noGeneNameOption.getValue().equals(noGeneNameUseValue)) {
            return NoGeneNameBehaviour.Use;
        }
        throw new IllegalStateException();
    }

    /**
     * The reverse mapping of getNoGeneNameBehaviour. A null argument matches no branch and throws
     * IllegalStateException.
     */
    public void setNoGeneNameBehaviour(NoGeneNameBehaviour noGeneName) {
        if(noGeneName == NoGeneNameBehaviour.DontUse) {
            noGeneNameOption.setValue(noGeneNameIgnoreValue);
        }
        else if(noGeneName == NoGeneNameBehaviour.Fail) {
            noGeneNameOption.setValue(noGeneNameFailValue);
        }
        else if(noGeneName == NoGeneNameBehaviour.Use) {
            noGeneNameOption.setValue(noGeneNameUseValue);
        }
        else {
            throw new IllegalStateException();
        }
    }

    public boolean isStoreAminoAcidTableLinks() {
        return (Boolean)storeAminoAcidTableLinksOption.getValue();
    }

    public boolean isIncludeTopNColumn() {
        return (Boolean)includeTopNColumnOption.getValue();
    }

    public boolean isReannotationRequested() {
        return reannotationRequested;
    }

    public void setReannotationRequested(boolean reannotateIfNecessary) {
        this.reannotationRequested = reannotateIfNecessary;
    }

    public void setDatabaseCreationMode(boolean databaseAnnotationMode) {
        this.databaseCreationModeOption.setValue(databaseAnnotationMode);
    }

    /**
     * Replaces whatever prefix is set, including the empty default, with a fixed non-empty prefix.
     */
    public void resetAnnotationPrefix() {
        this.annotationPrefixOption.setValue("Geneious-");
    }
    
    public boolean isDatabaseCreationMode() {
        return databaseCreationModeOption.getValue();
    }

    public String getAnnotationPrefix() {
        return annotationPrefixOption.getValue();
    }

    /**
     * Converts the stored percentage to a fraction; for example, 25 becomes 0.25 and 100 becomes
     * 1.0.
     */
    public double getDatabasePseudoGeneWeight() {
        return databasePseudoGeneWeightOption.getValue() / 100.0;
    }

    /**
     * Reports the inverse of the include checkbox. setIncludePseudoGenes, however, takes the
     * include sense.
     */
    public boolean isExcludePseudoGenes() {
        return !includePseudoGenesOption.getValue();
    }
    public void setIncludePseudoGenes(boolean includePseudoGenes) {
        this.includePseudoGenesOption.setValue(includePseudoGenes);
    }
    public void setIncludeOrfGenes(boolean includeOrfGenes) {
        this.includeOrfGenesOption.setValue(includeOrfGenes);
    }
    public boolean isExcludeOrfGenes() {
        return !includeOrfGenesOption.getValue();
    }

    public boolean isTruncateVGenes() {
        return truncateVGenesOption.getValue();
    }

    public void setDatabasePseudoGeneWeight(int databasePseudoGeneWeight) {
        this.databasePseudoGeneWeightOption.setValue(databasePseudoGeneWeight);
    }

    public boolean isUseChainAnnotations() {
        return useChainAnnotationsOption.getValue();
    }

    public void setUseChainAnnotations(boolean useChainAnnotations) {
        this.useChainAnnotationsOption.setValue(useChainAnnotations);
    }

    public String getLiabilitiesText() {
        return liabilitiesTextOption.getValue();
    }

    public boolean isFindLiabilities() {
        return findLiabilitiesOption.getValue();
    }
    /**
     * Returns Integer.MIN_VALUE when the score filter is off, so callers always receive a
     * threshold number.
     */
    public int getSummaryScoreThreshold() {
        return applySummaryScoreFilterOption.getValue() ? summaryScoreThresholdOption.getValue() : Integer.MIN_VALUE;
    }

    /**
     * Also turns the score filter on, so the given threshold takes effect.
     */
    public void setSummaryScoreThreshold(int summaryScoreThreshold) {
        this.applySummaryScoreFilterOption.setValue(true);
        this.summaryScoreThresholdOption.setValue(summaryScoreThreshold);
    }

    /**
     * A value that matches none of the three choices throws IllegalStateException.
     */
    public AmbiguousGeneHandling getAmbiguousGeneHandling() {
        final Options.OptionValue ambiguousGeneStrategyValue = ambiguousGenesStrategyOption.getValue();
        if(ambiguousGeneStrategyValue.equals(partialFrequencyValue)) {
            return AmbiguousGeneHandling.PartialFrequency;
        }
        else if(ambiguousGeneStrategyValue.equals(groupOfGenesValue)) {
            return AmbiguousGeneHandling.GroupAll;
        }
        else if(ambiguousGeneStrategyValue.equals(unknownGeneValue)) {
            return AmbiguousGeneHandling.Unknown;
        }
        throw new IllegalStateException();
    }

    /**
     * A null argument matches no branch and throws IllegalArgumentException before the option is
     * changed.
     */
    public void setAmbiguousGeneHandling(AmbiguousGeneHandling handling) {
        final OptionValue value;
        if(handling == AmbiguousGeneHandling.Unknown) {
            value = unknownGeneValue;
        }
        else if(handling == AmbiguousGeneHandling.PartialFrequency) {
            value = partialFrequencyValue;
        }
        else if(handling == AmbiguousGeneHandling.GroupAll) {
            value = groupOfGenesValue;
        }
        else {
            throw new IllegalArgumentException();
        }
        ambiguousGenesStrategyOption.setValue(value);
    }

    /**
     * Returns -1 when trimming is off. Otherwise it returns the allowed number of bases outside
     * the fully annotated region, 0 to 99999.
     */
    public int getTrimLength() {
        return trimSequencesOption.getValue() ? trimSequencesLengthOption.getValue() : -1;
    }

    /**
     * Despite the name, this only sets the liabilities switch to the given value. It hides
     * nothing.
     */
    public void setHideUnusedOptionsLiabilities(boolean findLiabilities) {
        this.findLiabilitiesOption.setValue(findLiabilities);
    }

    /**
     * Also turns liability finding on, so the given motifs are used.
     */
    public void setLiabilitiesText(String liabilitiesText) {
        this.findLiabilitiesOption.setValue(true);
        this.liabilitiesTextOption.setValue(liabilitiesText);
    }

    public boolean isSummaryScoringEnabled() {
        return summaryScoringEnabled;
    }

    public void setSummaryScoringEnabled(boolean summaryScoringEnabled) {
        this.summaryScoringEnabled = summaryScoringEnabled;
    }

    /**
     * Kabat only when kabatStyleValue is selected; any other value gives IMGT.
     */
    public AnnotationStyle getAnnotationStyle() {
        return annotationStyleOption.getValue().equals(kabatStyleValue) ? AnnotationStyle.Kabat : AnnotationStyle.IMGT;
    }

    public boolean isAddNumberingAnnotations() {
        return addNumberingAnnotationsOption.getValue();
    }

    public void setAddNumberingAnnotations(boolean addNumberingAnnotations) {
        this.addNumberingAnnotationsOption.setValue(addNumberingAnnotations);
    }

    public boolean isIncludeNucleotideColumns() {
        return includeNucleotideColumnsOption.getValue();
    }
    public boolean isIncludeNucleotideTables() {
        return includeNucleotideTablesOption.getValue();
    }

    public void setIncludeNucleotideColumns(boolean includeNucleotideColumns) {
        this.includeNucleotideColumnsOption.setValue(includeNucleotideColumns);
    }

    /**
     * A null style matches neither branch and throws UnsupportedOperationException.
     */
    public void setAnnotationStyle(AnnotationStyle style) {
        if(style == AnnotationStyle.Kabat) {
            annotationStyleOption.setValue(kabatStyleValue);
        }
        else if(style == AnnotationStyle.IMGT) {
            annotationStyleOption.setValue(imgtStyleValue);
        }
        else {
            throw new UnsupportedOperationException();
        }
    }

    public String getClusterCombos() {
        return clusterCombosOption.getValue();
    }

    public boolean isAnnotateGermlineGeneDifferences() {
        return annotateGermlineGeneDifferencesOption.getValue();
    }

    public void setAnnotateGermlineGeneDifferences(boolean annotateGermlineGeneDifferences) {
        this.annotateGermlineGeneDifferencesOption.setValue(annotateGermlineGeneDifferences);
    }

    /**
     * Also switches additional features on; otherwise getFeatureDocuments would ignore the
     * selection and return an empty list.
     */
    public void setFeatureDatabaseDocuments(List<AnnotatedPluginDocument> featureDatabase) {
        findAdditionalFeaturesOption.setValue(true);
        featureDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(featureDatabase));
    }

    public boolean isAnalyseSequenceListsIndependently() {
        return analyseSequenceListsIndependentlyOption.getValue();
    }

    public GeneticCode getDatabaseGeneticCode() {
        return databaseGeneticCodeOption.getValue().a();
    }

    public GeneticCode getQueryGeneticCode() {
        return queryGeneticCodeOption.getValue().a();
    }
    public boolean isTruncateVJMismatchesOutsideCDR3() {
        return truncateVJMismatchesOption.getValue();
    }

    public NamingSchemeOptions getNamingSchemeOptions() {
        return namingSchemeOptions;
    }

    public void setNamingScheme(NamingScheme namingScheme) {
        namingSchemeOptions.setNamingScheme(namingScheme);
    }

    public BooleanOption getUseNamingSchemeOption() {
        return useNamingSchemeOption;
    }

    public void setUseNamingScheme(boolean useNamingScheme) {
        this.useNamingSchemeOption.setValue(useNamingScheme);
    }

    public boolean isIncludeBasicLengthsTables() {
        return includeBasicLengthsTablesOption.getValue();
    }
    public boolean isIncludeCodonUsageTables() {
        return includeCodonUsageTablesOption.getValue();
    }
    public boolean isIncludeCodonUsageLengthTables() { return includeCodonUsageLengthTablesOption.getValue();}

    public void setIncludeCodonUsageTables(boolean includeCodonUsageTables) {
        this.includeCodonUsageTablesOption.setValue(includeCodonUsageTables);
    }

    public void setIncludeBasicLengthsTables(boolean basicLengthsTables) {
        this.includeBasicLengthsTablesOption.setValue(basicLengthsTables);
    }

    public void setIncludeCodonUsageLengthTables(boolean includeCodonUsageLengthTables) {
        this.includeCodonUsageLengthTablesOption.setValue(includeCodonUsageLengthTables);
    }

    public void setClusterCombos(String clusterCombos) {
        this.clusterCombosOption.setValue(clusterCombos);
    }

    public boolean isReplaceAmbiguities() {
        return replaceAmbiguitiesOption.getValue();
    }

    public boolean isAppendGeneNames() {
        return this.appendGeneNamesOption.getValue();
    }

    public void setAppendGeneNames(boolean value) {
        this.appendGeneNamesOption.setValue(value);
    }

    /**
     * Hides a fixed set of options: database type, bundled database, liabilities, germline
     * differences, gene identification, list handling, chain, merging, gene-name appending,
     * createSummary, the summary start and end options and the naming scheme group. Unlike the
     * developer-only path in the constructor, their values are not reset, so the current settings
     * still apply.
     */
    public void hideUnusedOptions() {
        List<Options.Option> options = new ArrayList<Options.Option>();

        options.addAll(Arrays.asList(this.databaseTypeOption, this.bundledDatabaseOption, this.findLiabilitiesOption, this.annotateGermlineGeneDifferencesOption));
        this.namingSchemeOptions.setVisible(false);
        options.addAll(Arrays.asList(identifyGenesOption, analyseSequenceListsIndependentlyOption, chainOption, mergePairedReadsOption, appendGeneNamesOption, createSummaryOption));
        // Uses the summaryOptions field, the FullyAnnotatedRegionOptions, for its start and end
        // options.
        options.addAll(Arrays.asList(summaryOptions.startOption, summaryOptions.endOption));

        for (Options.Option option : options)
            option.setVisible(false);
    }
}
