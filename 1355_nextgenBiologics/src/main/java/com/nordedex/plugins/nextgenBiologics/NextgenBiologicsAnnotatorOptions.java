/*
 * Holds the settings for an antibody sequence annotation run. They cover which reference database
 * to use, how paired and unpaired reads map to heavy and light chains, gene identification
 * thresholds, and which summary and sequence outputs to produce. The reference database is either
 * a bundled .geneious file found beside a known resource or documents the user picks. The
 * constructor registers every option in display order, nests the gene and summary settings in
 * child option groups switched on by checkboxes, and hides and resets six options when F.b()
 * returns false. Setters let callers configure a run in code, and getters turn radio and combo
 * selections into enums, Booleans, region lists or fractions; verifyOptionsAreValid returns null
 * or the first error message.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Each add...Option call in the constructor registers an entry in this Options panel, and the
 * final fields keep handles to those entries so the getters and setters can read and write them
 * later.
 */
public class NextgenBiologicsAnnotatorOptions extends Options {

    private final DocumentSelectionOption customDatabaseOption;
    private final BooleanOption multiThreadedOption;
    private final BooleanOption compareWithExistingAnnotationsOption;
    public final BooleanOption findCdr3Option;
    private final IntegerOption mutationsPerMotifOption;
    private final BooleanOption annotateSequencesOption;
    private final BooleanOption createSummaryOption;
    private final IntegerOption maxSummaryRowsOption;
    private final IntegerOption maxElementsPerSecondaryClusterOption;
    private final BooleanOption identifyGenesOption;
    private final IntegerOption vGeneWordSizeOption;
    private final IntegerOption dGeneWordSizeOption;
    private final IntegerOption jGeneWordSizeOption;
    private final IntegerOption vGeneMaxMismatchesOption;
    private final IntegerOption dGeneMaxMismatchesOption;
    private final IntegerOption jGeneMaxMismatchesOption;
    private final BooleanOption createOneRowPerSequenceTableOption;
    private final BooleanOption lightHeavyPairsOption;
    /**
     * These instance initializers run before the constructor body, so the constructor can already
     * pass these values to addRadioOption; getLightHeavyOrder maps them to true, false and null.
     */
    private final OptionValue unknownChainOrderValue = new OptionValue("unknownChainOrder", "Unknown order");
    private final OptionValue heavyThenLightValue = new OptionValue("heavyThenLight", "Heavy then light order");
    private final OptionValue lightThenHeavyValue = new OptionValue("lightThenHeavy", "Light then heavy order");
    /**
     * The four choices for unpaired reads, translated into NextgenBiologicsAnnotator.Chain values
     * by getChain.
     */
    private final OptionValue unknownChainValue = new OptionValue("unknownChain", "Unknown chain");
    private final OptionValue lightChainValue = new OptionValue("lightChain", "Light chain");
    private final OptionValue heavyChainValue = new OptionValue("heavyChain", "Heavy chain");
    private final OptionValue bothChainsValue = new OptionValue("bothChains", "Both chains (scFv)");
    private final RadioOption<OptionValue> lightHeavyOrderOption;
    private final ComboBoxOption<OptionValue> summaryFilterOption;
    private final BooleanOption applySummaryFilterOption;
    private final ComboBoxOption<OptionValue> fullyAnnotatedStartOption;
    private final ComboBoxOption<OptionValue> fullyAnnotatedEndOption;
    private final RadioOption<OptionValue> unpairedChainOption;
    private final BooleanOption storeSummaryLinksOption;
    private final BooleanOption storeAminoAcidTableLinksOption;
    private final RadioOption<OptionValue> databaseTypeOption;
    private final ComboBoxOption<OptionValue> bundledDatabaseOption;
    private final BooleanOption includeTopNColumnOption;
    private final BooleanOption annotateSequencesIncludeSummaryPropertiesOption;
    private final BooleanOption databaseCreationModeOption;
    private final IntegerOption databasePseudoGeneWeightOption;
    private final BooleanOption useChainAnnotationsOption;
    private final StringOption annotationPrefixOption;

    /**
     * A plain flag kept outside the option entries, so it is not part of the panel; only
     * setAnnotating and isAnnotating touch it.
     */
    private boolean annotating;

    /**
     * Result of getNoGeneNameBehaviour, mapped one-to-one from the three noGeneName combo values
     * below.
     */
    static enum NoGeneNameBehaviour {
        DontUse,
        Use,
        Fail
    }

    private final OptionValue noGeneNameIgnoreValue = new OptionValue("noGeneNameIgnore", "Don't use it");
    private final OptionValue noGeneNameUseValue = new OptionValue("noGeneNameUse", "Use it");
    private final OptionValue noGeneNameFailValue = new OptionValue("noGeneNameFail", "Fail with error message");
    private final ComboBoxOption<OptionValue> noGeneNameOption;
    /**
     * The two databaseType radio choices; the selected one decides whether getDatabaseDocuments
     * reads the document chooser or imports a bundled file.
     */
    private final OptionValue bundledDatabaseValue = new OptionValue("bundledDatabase", "Bundled Database:");
    private final OptionValue customDatabaseValue = new OptionValue("customDatabase", "Custom Database:");

    /**
     * The bundled databases are found by resolving one known resource and taking its parent
     * folder, so every bundled database must sit in that same folder.
     */
    private File getDatabaseFolder() {
        return FileUtilities.getResourceForClass(getClass(), "Human Immunoglobulin.geneious").getParentFile();
    }

    private List<OptionValue> listBundledDatabases() {
        File folder = getDatabaseFolder();
        // listFiles returns null when the path is not a readable directory; the message includes
        // exists so the two causes can be told apart.
        File[] files = folder.listFiles();
        if(files == null) {
            throw new IllegalStateException("Failed ot list contents of " + folder + " exists=" + folder.exists());
        }
        List<OptionValue> result = new ArrayList<>();

        // Each file ending in .geneious becomes one choice whose name and label are the file name
        // without the ending, e.g. "Human Immunoglobulin.geneious" gives "Human Immunoglobulin";
        // other files are skipped, and the order follows listFiles, which guarantees none.
        for(File file : files) {
            String name = file.getName();
            String ending = ".geneious";
            if(name.endsWith(ending)) {
                String dbName = name.substring(0, name.length() - ending.length());
                result.add(new OptionValue(dbName, dbName));
            }
        }
        return result;
    }

    public NextgenBiologicsAnnotatorOptions() {
        // The radio sits in a horizontal block, and setDependentPosition below places each
        // database selector to the right of its radio button.
        beginAlignHorizontally();
        databaseTypeOption = addRadioOption("databaseType", "", Arrays.asList(bundledDatabaseValue, customDatabaseValue), bundledDatabaseValue, Alignment.VERTICAL_ALIGN);
        endAlignHorizontally();

        customDatabaseOption = addDocumentSelectionOption(
                "customDatabase", "", DocumentSelectionOption.FolderOrDocuments.EMPTY,
                DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        // Several documents may be chosen at once, and getDatabaseDocuments returns all of them,
        // so databases for different chains can be combined.
        customDatabaseOption.setAllowMultipleSelectionOnSingleChooserStyleInterface(true);
        customDatabaseOption.setHelp("<html>Specify a database containing CDR and FR annotations. And optionally V-REGION, D-REGION, and J-REGION annotations for identifying gene names.<br><br>" +
                "Each database sequence must be identifiable as either a heavy or light chain sequence.<br><br>" +
                "Each sequence may contain an annotation named v-d-j-region or VDJ-REGION (for heavy chain) or v-j-region or VJ-REGION (for light chain). This annotation is only used to identify which chain the sequence is from.<br><br>" +
                "Or each sequence may contain an annotation named D-REGION (for heavy chain) or a V-REGION or J-REGION annotation with a gene name property starting with IGH (for heavy chain) or IGL or IGK (for light chain).<br><br>" +
                "If no annotation is present, then the database name must contain Heavy-Chain or Light-Chain to identify the chain of all sequences in that database.<br><br>" +
                "Note that multiple databases may be simultaneously used, each of which may be from a different chain.</html>");
        // The document chooser is enabled only while Custom Database is the selected radio value.
        databaseTypeOption.addDependent(customDatabaseValue, customDatabaseOption, true);

        List<OptionValue> bundledDatabases = listBundledDatabases();
        // The first listed database is the default; an empty folder makes get(0) throw, so at
        // least one .geneious file must be present for construction to succeed.
        bundledDatabaseOption = addComboBoxOption("bundledDatabase", "", bundledDatabases, bundledDatabases.get(0));
        bundledDatabaseOption.setFillHorizontalSpace(true);
        databaseTypeOption.addDependent(bundledDatabaseValue, bundledDatabaseOption, true);

        databaseTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

        // Allowed range is 0 to 4 mutations, default 2.
        mutationsPerMotifOption = addIntegerOption("mutationsPerMotif", "Maximum mutations per motif", 2, 0, 4);

        lightHeavyPairsOption = addBooleanOption("lightHeavyPairs", "Paired reads are heavy/light chain pairs with ", true);
        lightHeavyOrderOption = addRadioOption("lightHeavyOrder", "", Arrays.asList(unknownChainOrderValue, heavyThenLightValue, lightThenHeavyValue), unknownChainOrderValue, Alignment.HORIZONTAL_ALIGN);
        // The order radio is enabled only while the pairs checkbox is on, but getLightHeavyOrder
        // returns its value either way, so callers must read isLightHeavyPairs separately.
        lightHeavyPairsOption.addDependent(lightHeavyOrderOption, true, true);
        String helpText = "The database is split into light and heavy sections. By specifying the expected chain, only the appropriate database section is used, improving performance and potentially accuracy too.";
        lightHeavyOrderOption.setHelp(helpText);

        // Shares the help text of the order option, since both narrow the database section
        // searched.
        unpairedChainOption = addRadioOption("unpairedChain", "Unpaired reads are", Arrays.asList(unknownChainValue, heavyChainValue, lightChainValue, bothChainsValue), unknownChainValue, Alignment.HORIZONTAL_ALIGN);
        unpairedChainOption.setHelp(helpText);

        identifyGenesOption = addBooleanOption("identifyGenes", "Identify genes too (slower)", true);

        // Gene settings live in their own Options group, attached as child options and enabled
        // only when identifyGenes is checked; each row pairs a kmer size with a maximum mismatch
        // percentage.
        final Options geneOptions = new Options(getClass());
        geneOptions.beginAlignHorizontally();
        // kmer ranges and defaults: V 6 to 15 (13), D 4 to 15 (4), J 5 to 15 (10); every mismatch
        // option allows 0 to 100 percent.
        vGeneWordSizeOption = geneOptions.addIntegerOption("vGeneWordSize", "V gene index kmer size: ", 13, 6, 15);
        vGeneMaxMismatchesOption = geneOptions.addIntegerOption("vGeneMaxMismatches", "Maximum mismatches: ", 20, 0, 100);
        vGeneMaxMismatchesOption.setUnits("%");
        geneOptions.endAlignHorizontally();
        geneOptions.beginAlignHorizontally();
        dGeneWordSizeOption = geneOptions.addIntegerOption("dGeneWordSize", "D gene index kmer size: ", 4, 4, 15);
        dGeneMaxMismatchesOption = geneOptions.addIntegerOption("dGeneMaxMismatches", "Maximum mismatches: ", 30, 0, 100);
        dGeneMaxMismatchesOption.setUnits("%");
        geneOptions.endAlignHorizontally();
        geneOptions.beginAlignHorizontally();
        jGeneWordSizeOption = geneOptions.addIntegerOption("jGeneWordSize", "J gene index kmer size: ", 10, 5, 15);
        jGeneMaxMismatchesOption = geneOptions.addIntegerOption("jGeneMaxMismatches", "Maximum mismatches: ", 30, 0, 100);
        jGeneMaxMismatchesOption.setUnits("%");
        geneOptions.endAlignHorizontally();

        geneOptions.beginAlignHorizontally();
        // The list shows Use first, but the default is Don't use.
        noGeneNameOption = geneOptions.addComboBoxOption("noGeneName", "If a database gene annotation has no gene name qualifier:",
                Arrays.asList(noGeneNameUseValue, noGeneNameIgnoreValue, noGeneNameFailValue), noGeneNameIgnoreValue);
        noGeneNameOption.setHelp("Each gene annotation should be named V-REGION or D-REGION or J-REGION and should have a qualifier name which contains gene to indicate the gene name. This setting specifies what to do if no gene name qualifier is found.");
        geneOptions.endAlignHorizontally();

        addChildOptions("geneOptions", "", "", geneOptions);
        identifyGenesOption.addChildOptionsDependent(geneOptions, true, true);

        createSummaryOption = addBooleanOption("createSummary", "Create summary", true);

        final Options summaryOptions = new Options(getClass());
        applySummaryFilterOption = summaryOptions.addBooleanOption("applySummaryFilter", "Only include results which are", false);
        // The three filter choices are static fields ordered from least to most strict; this works
        // here because static initializers run before any instance is built.
        summaryFilterOption = summaryOptions.addComboBoxOption("summaryFilter", "", Arrays.asList(fullyAnnotatedValue, inFrameValue, withoutStopCodonsValue), fullyAnnotatedValue);

        summaryOptions.beginAlignHorizontally();
        List<OptionValue> regionNames = getRegionNames();
        // Both combos offer the regions in FR_CDR_REGIONS_ORDERED order, and the defaults of first
        // and last region make the default range cover every region;
        // getFullyAnnotatedRegionsInRange relies on both combos using that same order.
        fullyAnnotatedStartOption = summaryOptions.addComboBoxOption("fullyAnnotatedStart", "A fully annotated region is between", regionNames, regionNames.get(0));
        fullyAnnotatedEndOption = summaryOptions.addComboBoxOption("fullyAnnotatedEnd", "and", regionNames, regionNames.get(regionNames.size() - 1));
        summaryOptions.addLabel("inclusive");
        summaryOptions.endAlignHorizontally();

        applySummaryFilterOption.addDependent(summaryFilterOption, true, true);

        // Range 1 to 9999999 rows per region, default 1000.
        maxSummaryRowsOption = summaryOptions.addIntegerOption("maxSummaryRows", "Maximum unique cluster rows per region in summary table:", 1000, 1, 9999999);

        summaryOptions.beginAlignHorizontally();
        // Range 0 to 1000 values, default 5.
        maxElementsPerSecondaryClusterOption = summaryOptions.addIntegerOption("maxElementsPerSecondaryCluster", "Maximum values per secondary cluster:", 5, 0, 1000);
        includeTopNColumnOption = summaryOptions.addBooleanOption("includeTopNColumn", "Include top-N frequency column per secondary cluster", true);
        summaryOptions.endAlignHorizontally();

        summaryOptions.beginAlignHorizontally();
        storeSummaryLinksOption = summaryOptions.addBooleanOption("storeSummaryLinks", "Store links to annotated sequences from summary table (makes summary document much larger)", false);
        summaryOptions.endAlignHorizontally();

        summaryOptions.beginAlignHorizontally();
        storeAminoAcidTableLinksOption = summaryOptions.addBooleanOption("storeAminoAcidTableLinks", "Store links from amino acid tables to annotated sequences (makes summary document much larger)", false);
        storeAminoAcidTableLinksOption.setDescription("Store links from amino acid tables and codon usage tables to annotated sequences (makes summary document much larger)");
        storeAminoAcidTableLinksOption.setDisabledValue(false);
        summaryOptions.endAlignHorizontally();

        // The amino acid link option is enabled only while summary links are stored.
        storeSummaryLinksOption.addDependent(storeAminoAcidTableLinksOption, true);

        summaryOptions.beginAlignHorizontally();
        createOneRowPerSequenceTableOption = summaryOptions.addBooleanOption("createOneRowPerSequenceTable", "Create table with one row per sequence (makes summary document much larger)", false);
        createOneRowPerSequenceTableOption.setDisabledValue(false);
        summaryOptions.endAlignHorizontally();

        addChildOptions("summaryOptions", "", "", summaryOptions);
        // The whole summary group is enabled only when createSummary is checked;
        // isStoreSummaryLinks and isCreateOneRowPerSequenceTable also AND with isCreateSummary, so
        // a value left checked in the disabled group reads as false.
        createSummaryOption.addChildOptionsDependent(summaryOptions, true, true);

        annotateSequencesOption = addBooleanOption("annotateSequences", "Create list containing all annotated sequences", false);

        annotateSequencesIncludeSummaryPropertiesOption = addBooleanOption("annotateSequencesIncludeSummaryProperties", "Include properties/annotations required for later summary generation", false);
        annotateSequencesIncludeSummaryPropertiesOption.setDescription("<html>This option must be on if you want to be able to re-run clustering/summary generation from the results without needing to re-annotate them.<br>" +
                "This produces additional annotations and properties on the document.</html>");
        // The summary-properties option is enabled only while the annotated sequence list is being
        // created.
        annotateSequencesOption.addDependent(annotateSequencesIncludeSummaryPropertiesOption, true, true);

        findCdr3Option = addBooleanOption("findCDR3", "Find Just CDR3 (faster, and may generate slightly different CDR3 results)", false);

        compareWithExistingAnnotationsOption = addBooleanOption("compareWithExistingAnnotations", "Compare with existing annotations", false);
        compareWithExistingAnnotationsOption.setDescription("Compares with existing annotations on the input sequences, adding -different and -novel tags to annotations produced");

        multiThreadedOption = addBooleanOption("multiThreaded", "Use multiple threads", true);
        databaseCreationModeOption = addBooleanOption("isDatabaseCreationMode", "Is database creation mode", false);
        annotationPrefixOption = addStringOption("annotationPrefix:", "Annotation Prefix", "");
        useChainAnnotationsOption = addBooleanOption("useChainAnnotationsOnQuerySequences", "Use chain annotations on query sequences", false);
        // No bounds are given; the value is stored as a percentage and read back as a fraction by
        // getDatabasePseudoGeneWeight.
        databasePseudoGeneWeightOption = addIntegerOption("databasePseudoGeneWeight", "Database Pseudo Gene Weight", 25);
        databasePseudoGeneWeightOption.setUnits("%");

        // When F.b() returns false, six options are hidden and restoreDefault sets each back to
        // its default, so a hidden option holds its default when construction ends; the setters
        // below can still change them afterwards.
        if(!F.b()) {
            multiThreadedOption.setVisible(false);
            multiThreadedOption.restoreDefault();

            compareWithExistingAnnotationsOption.setVisible(false);
            compareWithExistingAnnotationsOption.restoreDefault();

            findCdr3Option.setVisible(false);
            findCdr3Option.restoreDefault();

            databaseCreationModeOption.setVisible(false);
            databaseCreationModeOption.restoreDefault();

            useChainAnnotationsOption.setVisible(false);
            useChainAnnotationsOption.restoreDefault();

            annotationPrefixOption.setVisible(false);
            annotationPrefixOption.restoreDefault();
        }
    }

    /**
     * The else branch is reached only if the radio holds a value other than the four chain values.
     */
    public NextgenBiologicsAnnotator.Chain getChain() {
        OptionValue value = unpairedChainOption.getValue();
        if(value.equals(unknownChainValue)) {
            return NextgenBiologicsAnnotator.Chain.Unknown;
        }
        else if(value.equals(heavyChainValue)) {
            return NextgenBiologicsAnnotator.Chain.Heavy;
        }
        else if(value.equals(lightChainValue)) {
            return NextgenBiologicsAnnotator.Chain.Light;
        }
        else if(value.equals(bothChainsValue)) {
            return NextgenBiologicsAnnotator.Chain.Both;
        }
        else {
            throw new IllegalStateException();
        }
    }

    public void setBothChains() {
        unpairedChainOption.setValue(bothChainsValue);
    }

    /**
     * null selects unknown, true selects light and false selects heavy; setLightHeavyOrder uses
     * the opposite sense, where true means heavy first.
     */
    public void setUnpairedChain(Boolean chain) {
        unpairedChainOption.setValue(chain == null ? unknownChainValue : chain ? lightChainValue : heavyChainValue);
    }

    /**
     * One OptionValue per region, each using the region string as both name and label, in
     * FR_CDR_REGIONS_ORDERED order.
     */
    private List<OptionValue> getRegionNames() {
        List<OptionValue> result = new ArrayList<>();
        for(String name : NextgenBiologicsAnnotator.FR_CDR_REGIONS_ORDERED) {
            result.add(new OptionValue(name, name));
        }
        return result;
    }


    private static final OptionValue fullyAnnotatedValue = new OptionValue("fullyAnnotated", "Fully Annotated", "all regions could be annotated without truncation");
    private static final OptionValue inFrameValue = new OptionValue("inFrame", "Fully Annotated & In Frame", "all regions are touching and a multiple of 3 in length");
    private static final OptionValue withoutStopCodonsValue = new OptionValue("withoutStopCodons", "Fully Annotated & In Frame & Without Stop Codons", "all regions are touching and a multiple of 3 in length and there are no stop codons within the translation");

    public void setMutationsPerMotif(int mutations) {
        mutationsPerMotifOption.setValue(mutations);
    }

    /**
     * A negative maxMismatches leaves all three percentages unchanged, e.g. (true, -1) keeps the
     * defaults 20, 30 and 30; any other value sets V, D and J to the same percentage, e.g. 15 sets
     * all three to 15.
     */
    public void setIdentifyGenesAndMismatches(boolean identifyGenes, int maxMismatches) {
        identifyGenesOption.setValue(identifyGenes);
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

    public void setCompareWithExistingAnnotations(boolean compare) {
        compareWithExistingAnnotationsOption.setValue(compare);
    }

    /**
     * A custom database returns the chooser's documents; a bundled database is imported from disk
     * on each call, so repeated calls repeat the import.
     */
    public List<AnnotatedPluginDocument> getDatabaseDocuments() {
        if(isCustomDatabase()) {
            return customDatabaseOption.getDocuments();
        }
        else if(databaseTypeOption.getValue().equals(bundledDatabaseValue)) {
            return loadBundledDatabase(bundledDatabaseOption.getValue().getName());
        }
        else {
            throw new IllegalStateException();
        }
    }

    private boolean isCustomDatabase() {
        return databaseTypeOption.getValue().equals(customDatabaseValue);
    }

    /**
     * The resource name is the option name plus ".geneious", the reverse of the stripping done in
     * listBundledDatabases.
     */
    private List<AnnotatedPluginDocument> loadBundledDatabase(String name) {
        String fileName = name + ".geneious";
        File file = FileUtilities.getResourceForClass(getClass(), fileName);
        try {
            return PluginUtilities.importDocuments(file, ProgressListener.EMPTY);
        }
        catch(IOException | DocumentImportException e) {
            // Both checked exceptions become an IllegalStateException carrying the name, resolved
            // file, whether it exists and the original message, with the original exception kept
            // as the cause.
            throw new IllegalStateException("Should not fail to load bundled file name=" + name + " resourceForClass=" + file + " exists=" + file.exists() + " message=" + e.getMessage() , e);
        }
    }

    /**
     * Switches the radio to Custom Database and selects just this one document.
     */
    public void setCustomDatabase(AnnotatedPluginDocument doc) {
        databaseTypeOption.setValue(customDatabaseValue);
        customDatabaseOption.setValue(new DocumentSelectionOption.FolderOrDocuments(doc));
    }

    public void setBundledDatabase(String name) {
        // e.g. "Human" becomes "Human Immunoglobulin", the option name listBundledDatabases
        // derives from "Human Immunoglobulin.geneious".
        String wholeName = name + " Immunoglobulin";
        databaseTypeOption.setValue(bundledDatabaseValue);
        bundledDatabaseOption.setValueFromString(wholeName);
        // Reading the value back detects a name that matched no bundled option; the radio stays
        // switched to bundled even when the exception is thrown.
        if(!bundledDatabaseOption.getValue().getName().equals(wholeName)) {
            throw new IllegalArgumentException("Failed to find bundled database '" + wholeName + "'");
        }
    }

    public boolean isCreateSummary() {
        return createSummaryOption.getValue();
    }

    public int getMaxSummaryRows() {
        return maxSummaryRowsOption.getValue();
    }

    public int getMaxElementsPerSecondaryCluster() {
        return maxElementsPerSecondaryClusterOption.getValue();
    }

    public boolean isAnnotateSequences() {
        return annotateSequencesOption.getValue();
    }

    public boolean isAnnotateSequencesIncludeSummaryProperties() {
        return annotateSequencesIncludeSummaryPropertiesOption.getValue();
    }

    public void setAnnotateSequencesIncludeSummaryProperties(boolean on) {
        annotateSequencesIncludeSummaryPropertiesOption.setValue(on);
    }

    public void setAnnotateSequences(boolean on) {
        annotateSequencesOption.setValue(on);
    }

    /**
     * Sets both checkboxes together; the stored links only take effect through isStoreSummaryLinks
     * while createSummary is true.
     */
    public void setCreateSummaryAndStoreLinks(boolean createSummary, boolean storeLinks) {
        createSummaryOption.setValue(createSummary);
        storeSummaryLinksOption.setValue(storeLinks);
    }

    /**
     * The checks run in order and the first failure's message is returned. The && short-circuit
     * means getDatabaseDocuments is called only for a custom database, so validation never imports
     * a bundled file.
     */
    public String verifyOptionsAreValid() {
        if(isCustomDatabase() && getDatabaseDocuments().isEmpty()) {
            return "Please choose a database";
        }
        if(!isCreateSummary() && !isAnnotateSequences()) {
            return "This will do nothing unless you turn on create summary or annotate sequences";
        }
        // An empty range happens only when the chosen end region comes before the chosen start in
        // the ordered list.
        if(getFullyAnnotatedRegionsInRange().isEmpty()) {
            return "The second fully annotated regions must not be before the first one";
        }
        return null;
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

    public int getVGeneMaxMismatches() {
        return vGeneMaxMismatchesOption.getValue();
    }

    public int getDGeneMaxMismatches() {
        return dGeneMaxMismatchesOption.getValue();
    }

    public int getJGeneMaxMismatches() {
        return jGeneMaxMismatchesOption.getValue();
    }

    /**
     * Reads false whenever the summary is off, whatever the checkbox holds.
     */
    public boolean isCreateOneRowPerSequenceTable() {
        return isCreateSummary() && createOneRowPerSequenceTableOption.getValue();
    }

    public void setCreateOneRowPerSequenceTable(boolean create) {
        createOneRowPerSequenceTableOption.setValue(create);
    }

    public boolean isLightHeavyPairs() {
        return lightHeavyPairsOption.getValue();
    }

    /**
     * Three-state result: true for heavy first, false for light first, null when the order is
     * unknown; the else branch is reached only for a value outside the three.
     */
    public Boolean getLightHeavyOrder() {
        if(lightHeavyOrderOption.getValue().equals(heavyThenLightValue)) {
            return true;
        }
        else if(lightHeavyOrderOption.getValue().equals(lightThenHeavyValue)) {
            return false;
        }
        else if(lightHeavyOrderOption.getValue().equals(unknownChainOrderValue)) {
            return null;
        }
        else {
            throw new IllegalStateException();
        }
    }

    public void setLightHeavyOrder(Boolean lightHeavyAnalysis) {
        lightHeavyOrderOption.setValue(lightHeavyAnalysis == null ? unknownChainOrderValue : lightHeavyAnalysis ? heavyThenLightValue : lightThenHeavyValue);
    }

    /**
     * Gives "<start> -> <end>" using the region names selected in the two combos.
     */
    public String getFullyAnnotatedRangeDescription() {
        return fullyAnnotatedStartOption.getValue().getName() + " -> " + fullyAnnotatedEndOption.getValue().getName();
    }

    // Regions from the chosen start through the chosen end; empty when the end comes before the start
    public List<String> getFullyAnnotatedRegionsInRange() {
        String start = fullyAnnotatedStartOption.getValue().getName();
        String end = fullyAnnotatedEndOption.getValue().getName();
        List<String> result = new ArrayList<>();
        // Regions are collected once the start is seen. For example, with an ordered list R1, R2,
        // R3, R4, start R2 and end R3 give [R2, R3].
        boolean foundStart = false;
        for(String name : NextgenBiologicsAnnotator.FR_CDR_REGIONS_ORDERED) {
            if(name.equals(start)) {
                foundStart = true;
            }
            if(foundStart) {
                result.add(name);
            }
            // The end check comes after the add, so the end region is included. If the end
            // precedes the start, e.g. start R3 and end R2, the loop breaks at R2 before the start
            // is found and returns an empty list; start equal to end returns one region.
            if(name.equals(end)) {
                break;
            }
        }
        return result;
    }

    public boolean isApplySummaryFilter() {
        return applySummaryFilterOption.getValue();
    }

    /**
     * True only when the filter is on and the choice is one of the two stricter values; plain
     * Fully Annotated counts as not restrictive.
     */
    public boolean isSummaryFilterRestrictive() {
        return applySummaryFilterOption.getValue() && !summaryFilterOption.getValue().equals(fullyAnnotatedValue);
    }

    /**
     * True only for the strictest choice, and only while the filter checkbox is on.
     */
    public boolean isSummaryFilterWithoutStopCodons() {
        return applySummaryFilterOption.getValue() && summaryFilterOption.getValue().equals(withoutStopCodonsValue);
    }

    public boolean isStoreSummaryLinks() {
        return isCreateSummary() && storeSummaryLinksOption.getValue();
    }

    /**
     * Fail, Don't use and Use map to Fail, DontUse and Use; the else branch is reached only for a
     * value outside the three.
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
        else {
            throw new IllegalStateException();
        }
    }

    /**
     * Unlike isStoreSummaryLinks, this does not AND with isCreateSummary and returns the option's
     * own value.
     */
    public boolean isStoreAminoAcidTableLinks() {
        return storeAminoAcidTableLinksOption.getValue();
    }

    public boolean isIncludeTopNColumn() {
        return includeTopNColumnOption.getValue();
    }

    public boolean isAnnotating() {
        return annotating;
    }

    public void setAnnotating(boolean annotating) {
        this.annotating = annotating;
    }

    /**
     * Enabling also sets the annotation prefix to "Geneious-"; disabling leaves whatever prefix is
     * already set.
     */
    public void setDatabaseCreationMode(boolean enabled) {
        databaseCreationModeOption.setValue(enabled);
        if(enabled) {
            annotationPrefixOption.setValue("Geneious-");
        }
    }

    public boolean isDatabaseCreationMode() {
        return databaseCreationModeOption.getValue();
    }

    public String getAnnotationPrefix() {
        return annotationPrefixOption.getValue();
    }

    /**
     * Converts the stored percentage to a fraction, e.g. the default 25 gives 0.25.
     */
    public double getDatabasePseudoGeneWeight() {
        return databasePseudoGeneWeightOption.getValue() / 100.0;
    }

    /**
     * Takes a percentage, the same unit the option stores, not the fraction the getter returns.
     */
    public void setDatabasePseudoGeneWeight(int percent) {
        databasePseudoGeneWeightOption.setValue(percent);
    }

    public boolean isUseChainAnnotationsOnQuerySequences() {
        return useChainAnnotationsOption.getValue();
    }

    public void setUseChainAnnotationsOnQuerySequences(boolean value) {
        useChainAnnotationsOption.setValue(value);
    }
}
