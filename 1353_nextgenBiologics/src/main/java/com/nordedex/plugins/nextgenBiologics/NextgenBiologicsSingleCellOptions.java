/*
 * Holds the settings of a single-cell antibody pipeline as an Options subclass. The constructor
 * registers each option in display order, links checkboxes to the fields they enable, adds change
 * listeners, and nests development-only settings in a child Options. Getters turn raw values into
 * what the pipeline consumes: disabled thresholds become neutral values, percentages become
 * fractions, and the database selection becomes a k-mer read filter. A ChainAnnotationState owns
 * the chosen first and second region names, which drive CDR-aware end retention and validation.
 * The deprecated isNGSAnnotator flag overrides the method combo box when choosing the annotation
 * operation type.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.WordMatcher;
import com.nordedex.blast.WordSettings;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.options.EnumComboBoxOption;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class NextgenBiologicsSingleCellOptions extends Options {
    private final ComboBoxOption<OptionValue> chainOption;
    private final BooleanOption filterNonDatabaseMatches;
    private final IntegerOption filterNonDatabaseMatchesLength;
    /**
     * Field initializers run before the constructor body, so this combo box is registered ahead of
     * every option added in the constructor and appears first. It defaults to SingleClone.
     */
    private final EnumComboBoxOption<NextgenBiologicsAnnotationOperationType> annotatorMethod = addCustomOption(new EnumComboBoxOption<>("annotatorMethod",
            "Method:", NextgenBiologicsAnnotationOperationType.class, NextgenBiologicsAnnotationOperationType.SingleClone));
    private final BooleanOption discardWithChanceOfError;
    private final DoubleOption discardThresholdPercent;
    private NextgenBiologicsAnnotatorOptions annotatorOptions;
    private final BooleanOption trimPrimers;
    private final DocumentSelectionOption primerSelection;
    final BooleanOption keepUnmerged;
    private final BooleanOption saveIntermediateDocuments;
    private final IntegerOption minLength;
    final DocumentSelectionOption antibodyDatabase;
    private final DoubleOption minimumVariantSupport;
    private final IntegerOption startingStep;
    private final BooleanOption saveMappings;
    private final BooleanOption retainUpstream;
    private final IntegerOption retainUpstreamLength;
    private final BooleanOption retainDownstream;
    private final IntegerOption retainDownstreamLength;
    private final BooleanOption createTableResultDocument;
    private final BooleanOption includeLiabilities;
    private final BooleanOption includeGermlines;
    private final BooleanOption calculateProteinStatistics;
    private final BooleanOption deNovoAssemblyRequired;
    private final BooleanOption clusterVDJ;
    private final DoubleOption clusterVDJthresholdPercent;
    private final DoubleOption minimumSignificantOfCellPercent;
    private final IntegerOption minimumSignificantReadCount;
    private final BooleanOption assemblyHighSensitivitySlow;
    private final BooleanOption onlyUseLongest;
    private final IntegerOption onlyUseLongestLength;
    private final BooleanOption associateDominantSignificantHeavyLightChains;

    private final DoubleOption strictMinimumVariantSupport;

    private final ChainAnnotationState annotationState;
    private final StringOption fileNameScheme;
    private final BooleanOption isNGSAnnotator;

    public NextgenBiologicsSingleCellOptions() {
        // Value shown while the combo is disabled; this pairs with the dependency on the
        // deprecated isNGSAnnotator flag registered at the end of the constructor.
        annotatorMethod.setDisabledValue(new EnumComboBoxOption.EnumOptionValue(NextgenBiologicsAnnotationOperationType.NgsAnnotator));
        annotatorMethod.setDescription("If this is disabled, turn off the deprecated 'Use single cell as NGS Annotator' option at the end of options");

        beginAlignHorizontally();
        // The default is the unknown-chain option; the listener registered below uses the chain
        // mapped from this value to decide whether heavy/light pairing can be switched on.
        chainOption = addComboBoxOption("chain", "Sequences are:", ChainOptions.getOptionValues(false), ChainOptions.unknownChainOption);
        endAlignHorizontally();

        // Hidden and empty by default, so a value can only come from code or from stored option
        // values; getFileNameScheme returns the raw string.
        fileNameScheme = addStringOption("fileNameScheme", "Name Scheme JSON", "");
        fileNameScheme.setVisible(false);

        trimPrimers = addBooleanOption("trimPrimers", "Trim Primers", true);
        primerSelection = addPrimerSelectionOption("primers", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, true,
                Collections.emptyList());
        // The primer selection is enabled only while primer trimming is checked.
        trimPrimers.addDependent(primerSelection, true, true);

        keepUnmerged = addBooleanOption("keepUnmerged", "Keep unmerged reads", true);
        keepUnmerged.setDescription("Specifies that paired reads which failed to merge should be used in the next step of the pipeline. In use cases where pairs are expected to overlap, discarding unmerged pairs is recommended in order to improve assembly accuracy");

        // Accepted range is 1 to 999999 bp, default 150.
        minLength = addIntegerOption("minLength", "Discard sequences shorter than", 150, 1, 999999);
        minLength.setUnits("bp");

        filterNonDatabaseMatches = addBooleanOption("filterNonDatabaseMatches", "Only use reads with a ", false);
        filterNonDatabaseMatches.setDescription("Only use reads which have a short subsequence of the specified length in common with any database sequence, allowing up to 1 mismatch");
        // Word length for the database filter built in buildBlastFilter, limited to 8 to 15 bp
        // with a default of 14.
        filterNonDatabaseMatchesLength = addIntegerOption("filterNonDatabaseMatchesLength", "", 14, 8, 15);
        filterNonDatabaseMatchesLength.setUnits("bp region similar to a database sequence");
        filterNonDatabaseMatches.addDependent(filterNonDatabaseMatchesLength, true, true);

        onlyUseLongest = addBooleanOption("onlyUseLongest", "Only use longest", false);
        // Default 500 with a minimum of 2; the value only applies while onlyUseLongest is checked
        // (see getOnlyUseLongestCount).
        onlyUseLongestLength = addIntegerOption("onlyUseLongestLength", "", 500, 2, 1000000);
        onlyUseLongestLength.setUnits("reads from each list (to improve performance)");
        onlyUseLongest.addDependent(onlyUseLongestLength, true, true);

        discardWithChanceOfError = addBooleanOption("discardWithChanceOfError", "Discard sequences with chance of error over ", false);
        // Percent threshold from 0 to 100, default 50; getDiscardThresholdPercent substitutes 100
        // whenever the checkbox is off.
        discardThresholdPercent = addDoubleOption("discardWithChanceOfErrorOver", "", 50.0, 0.0, 100.0);
        discardThresholdPercent.setUnits("%");
        discardWithChanceOfError.addDependent(discardThresholdPercent, true, true);

        // Raw Set of the document types accepted as annotation databases, passed to the selection
        // option below.
        Set databaseTypes = NextgenBiologicsAnnotatorOptions.getDatabaseDocumentTypes();

        antibodyDatabase = addDocumentSelectionOption("antibodyDatabase", "Antibody Annotator Database:",
                DocumentSelectionOption.FolderOrDocuments.EMPTY, databaseTypes, null, null,
                Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT),
                false, NextgenBiologicsAnnotatorOptions.includeNucleotideTables());
        antibodyDatabase.setDescription("The database used for annotating the consensus sequences in order to determine the V(D)J region");

        // Built partway through the constructor with this options object, so it is created after
        // the antibody database option but before every option added below.
        annotationState = new ChainAnnotationState(this);

        retainUpstream = addBooleanOption("retainUpstream", "Retain upstream of fully annotated region", false);
        retainUpstreamLength = addIntegerOption("retainUpstreamLength", "", 10, 0, 1000);
        retainUpstreamLength.setUnits("bp");
        retainUpstream.addDependent(retainUpstreamLength, true, true);
        // While retention is unchecked the length reports 0, so only the CDR minimum in
        // getUpstreamRetentionLength can raise it.
        retainUpstreamLength.setDisabledValue(0);

        retainDownstream = addBooleanOption("retainDownstream", "Retain downstream of fully annotated region", false);
        retainDownstreamLength = addIntegerOption("retainDownstreamLength", "", 30, 0, 1000);
        retainDownstreamLength.setUnits("bp");
        retainDownstream.addDependent(retainDownstreamLength, true, true);
        // Same as upstream: with retention off the downstream length reports 0 rather than the
        // stored default of 30.
        retainDownstreamLength.setDisabledValue(0);

        String helpText = "<html><p width=600>Retains the specified number of nucleotides upstream or downstream of the fully annotated region when trimming the ends of contigs in order to identify duplicates when ignoring incorrect contig ends. If a contig is not long enough to cover the specified range, it will be excluded from the next step in the pipeline</p></html>";
        retainUpstream.setDescription(helpText);
        retainUpstreamLength.setDescription(helpText);
        retainDownstream.setDescription(helpText);
        retainDownstreamLength.setDescription(helpText);

        deNovoAssemblyRequired = addBooleanOption("deNovoAssemblyRequired", "De Novo Assembly Required", true);
        deNovoAssemblyRequired.setDescription("Perform de novo assembly if reads are fully annotated region fragments. Otherwise reads are grouped via fully annotated region annotation");

        clusterVDJ = addBooleanOption("clusterVDJ", "Cluster fully annotated regions at least ", true);
        clusterVDJthresholdPercent = addDoubleOption("clusterVDJthresholdPercent", "", 97.0, 0.0, 100.0);
        clusterVDJthresholdPercent.setUnits("% identical");
        clusterVDJ.addDependent(clusterVDJthresholdPercent, true, true);
        // With clustering unchecked the threshold reports 100%, so getClusterThresholdFraction
        // returns 1.0, meaning only identical regions group. The spinner steps by 0.5.
        clusterVDJthresholdPercent.setDisabledValue(100.0);
        clusterVDJthresholdPercent.setIncrement(0.5);
        clusterVDJ.setDescription("After assembly or grouping, regions are further clustered to merge sequences which differ due to sequencing errors");

        // This and the next option are two separate cut-offs for a significant region: a share of
        // the cell's reads (default 1%) and an absolute read count (default 10, minimum 1).
        minimumSignificantOfCellPercent = addDoubleOption("minimumSignificantOfCellPercent", "Significant regions have at least ", 1.0, 0.0, 100.0);
        minimumSignificantOfCellPercent.setUnits("% of the read count of the cell");
        minimumSignificantReadCount = addIntegerOption("minimumSignificantReadCount", "Significant regions have at least ", 10, 1, 1000000);
        minimumSignificantReadCount.setUnits("reads");

        // Relative cut-off against the dominant region of the same chain, default 20%;
        // getEffectiveVariantSupport combines it with the strict threshold below.
        minimumVariantSupport = addDoubleOption("minimumVariantSupport", "Significant regions have at least ", 20.0, 0.0, 100.0);
        minimumVariantSupport.setUnits("% of the read count of the dominant same chain region");

        // Default 5%. Because getEffectiveVariantSupport takes the smaller of this and
        // minimumVariantSupport, the defaults 20 and 5 give an effective value of 5.
        strictMinimumVariantSupport = addDoubleOption("strictMinimumVariantSupport", "Only keep regions with at least ", 5.0, 0.0, 100.0);
        strictMinimumVariantSupport.setUnits("% of the read count of the dominant same chain region");
        strictMinimumVariantSupport.setIncrement(0.5);
        strictMinimumVariantSupport.setDescription("Result sequences are discarded from the results if their read count is lower than this threshold. If this percentage is greater than 0, sequences with a read count of 1 are also discarded when the dominant sequence read count is greater than 10 to prevent overloading the results with too many sequences.");

        includeLiabilities = addBooleanOption("includeLiabilities", "Annotate liabilities", true);
        includeGermlines = addBooleanOption("includeGermlines", "Annotate germline differences", true);
        calculateProteinStatistics = addBooleanOption("calculateProteinStatistics", "Calculate protein statistics", false);

        // The annotator options are embedded as a child and opened through the More Options button
        // rather than shown inline.
        annotatorOptions = new NextgenBiologicsAnnotatorOptions(false);
        annotatorOptions.prepareAsChildOptions();
        addChildOptions("antibodyAnnotator", "Antibody Annotator Options", "", annotatorOptions);
        addButtonOption("antibodyAnnotatorOptionsButton", "Antibody Annotator:", "More Options")
                .addDependentChildOptions(annotatorOptions, "Antibody Annotator Options");
        // Copies the initial liabilities setting once, because the listener below only fires on
        // later changes.
        annotatorOptions.setIncludeLiabilities(includeLiabilities.getValue());

        includeLiabilities.addChangeListener(() ->
                annotatorOptions.setIncludeLiabilities(includeLiabilities.getValue())
        );

        associateDominantSignificantHeavyLightChains = addBooleanOption("associateDominantSignificantHeavyLightChains", "Associate significant heavy and light pairs", false);
        // While disabled, the pairing option reads as false even if its stored value is true.
        associateDominantSignificantHeavyLightChains.setDisabledValue(false);
        SimpleListener listener = () -> {
            BiologicsChain chain = ChainOptions.chainOf(chainOption.getValue());
            associateDominantSignificantHeavyLightChains.setEnabled(chain == BiologicsChain.Unknown);
        };
        // Runs the listener once so the enabled state matches the chain value set above; it was
        // assigned before the listener was attached.
        listener.objectChanged();
        chainOption.addChangeListener(listener);

        saveMappings = addBooleanOption("saveMappings", "Save reads aligned to results", false);

        // Development-only settings live in a separate Options keyed by this class and are
        // attached as the devOptions child. Their fields still point at options inside that child.
        Options options = new Options(getClass());

        assemblyHighSensitivitySlow = options.addBooleanOption("assemblyHighSensitivitySlow", "De Novo High sensitivity (slower)", true);

        saveIntermediateDocuments = options.addBooleanOption("saveIntermediateDocuments", "Save intermediate documents", false);
        startingStep = options.addIntegerOption("startingStep", "Starting step", 1, 1, 100);
        createTableResultDocument = options.addBooleanOption("createTableResultDocument",
                "Create Antibody Annotator Table Result Document", true);
        addChildOptions("devOptions", "Dev-Only Options", "", options);
        // Deprecated flag, added last. The combo box is enabled only while this is false and
        // otherwise shows its NgsAnnotator disabled value.
        isNGSAnnotator = addBooleanOption("isNGSAnnotator", "Use Single Cell Annotator as NGS Annotator", false);
        isNGSAnnotator.addDependent(annotatorMethod, false);
    }

    public double getDiscardThresholdPercent() {
        // With the checkbox off this returns 100 whatever the stored value is; for example, stored
        // 50 with discarding off gives 100.
        return isDiscardWithChanceOfError() ? discardThresholdPercent.getValue() : 100;
    }

    public boolean isDiscardWithChanceOfError() {
        return discardWithChanceOfError.getValue();
    }

    /**
     * Turns discarding on before setting the threshold, so the new value is the one reported by
     * getDiscardThresholdPercent.
     */
    public void enableDiscardWithChanceOfError(double threshold) {
        discardWithChanceOfError.setValue(true);
        discardThresholdPercent.setValue(threshold);
    }

    public OptionValue getChainOptionValue() {
        return chainOption.getValue();
    }

    public BiologicsChain getChain() {
        return ChainOptions.chainOf(chainOption.getValue());
    }

    public boolean isUnspecifiedChain() {
        // Compares the raw option value with the generic option directly instead of going through
        // the chain mapping used by getChain.
        return chainOption.getValue().equals(ChainOptions.genericOption);
    }

    public String getFileNameScheme() {
        return fileNameScheme.getValue();
    }

    public void setTrimPrimers(boolean enabled) {
        trimPrimers.setValue(enabled);
    }

    public void setPrimerSelection(DocumentSelectionOption.FolderOrDocuments documents) {
        // Turns trimming on as well, because the primer selection is only enabled while trimming
        // is checked.
        trimPrimers.setValue(true);
        primerSelection.setValue(documents);
    }

    /**
     * A length of zero or less unchecks that side and leaves its stored length unchanged. For
     * example, (0, 40) turns upstream off and sets downstream on with 40 bp.
     */
    public void setRetainLengths(final int upstream, final int downstream) {
        retainUpstream.setValue(upstream > 0);
        if (upstream > 0) {
            retainUpstreamLength.setValue(upstream);
        }
        retainDownstream.setValue(downstream > 0);
        if (downstream > 0) {
            retainDownstreamLength.setValue(downstream);
        }
    }

    public void setAntibodyDatabase(DocumentSelectionOption.FolderOrDocuments documents) {
        antibodyDatabase.setValue(documents);
    }

    public boolean isCreateTableResultDocument() {
        return createTableResultDocument.getValue();
    }

    public boolean isIncludeGermlines() {
        return includeGermlines.getValue();
    }

    public boolean isIncludeLiabilities() {
        return includeLiabilities.getValue();
    }

    public boolean isCalculateProteinStatistics() {
        return calculateProteinStatistics.getValue();
    }

    private boolean firstRegionIsCdr() {
        // Takes the region name from the shared annotation state; a name counts as a CDR when it
        // starts with "CDR".
        return getAnnotationHelper().getFirstRegionName().startsWith("CDR");
    }

    private boolean secondRegionIsCdr() {
        return getAnnotationHelper().getSecondRegionName().startsWith("CDR");
    }

    // an end that falls on a CDR always keeps at least 15 bp
    public int getUpstreamRetentionLength(final TwoChainsInSameChainOrientation orientation) {
        // For OutwardFacing the upstream end checks the second region; any other orientation
        // checks the first. For example, a retain length of 10 on a CDR end gives max(10, 15) =
        // 15, and 30 gives 30.
        final boolean cdr = orientation == TwoChainsInSameChainOrientation.OutwardFacing ? secondRegionIsCdr() : firstRegionIsCdr();
        return Math.max(retainUpstreamLength.getValue(), cdr ? 15 : 0);
    }

    public int getDownstreamRetentionLength(final TwoChainsInSameChainOrientation orientation) {
        // For InwardFacing the downstream end checks the first region; any other orientation
        // checks the second. When retention is off the length reads 0, so a CDR end still returns
        // 15 and a non-CDR end returns 0.
        final boolean cdr = orientation == TwoChainsInSameChainOrientation.InwardFacing ? firstRegionIsCdr() : secondRegionIsCdr();
        return Math.max(retainDownstreamLength.getValue(), cdr ? 15 : 0);
    }

    @Override
    public String getOptionsHelp() {
        // Delegates to the static builder so the same text is available without an instance.
        return buildHelpText();
    }

    public static String buildHelpText() {
        // HTML help whose quoted property names are read from the field definitions of
        // NextgenBiologicsSingleCell, so renaming those fields updates the text.
        return "<html>Identifies the VDJ and VJ regions present from sequencing of a single cell.<br><br>" +
                "Input: A sequence list of sequences to be analyzed per chain in a single cell. This may consist of paired reads, " +
                "in which case they must have been already paired (but not merged). Optionally select multiple sequence lists which " +
                "will be analyzed independently, but summarised together in the final result table.<br><br>" +
                "Output: A list consisting of the annotated V(D)J regions most frequently seen in the data. Optionally a map to reference of reads to each of these V(D)J regions.<br><br>" +
                "Method<br>" +
                "<ol>" +
                "<li>Paired reads (if present) are merged using the Geneious de novo assembler.</li>" +
                "<li>Primers are trimmed.</li>" +
                "<li>Short reads are discarded (as these are often incorrect sequences not relevant to the target).</li>" +
                "<li>Remaining reads are de novo assembled using the Geneious de novo assembler at default medium sensitivity settings.</li>" +
                "<li>Consensus sequences from the assembly are annotated using the Antibody Annotator.</li>" +
                "<li>Consensus sequences which do not have a fully annotated V(D)J region are discarded.</li>" +
                "<li>V(D)J regions are extracted from the consensus sequences and duplicates are collapsed.</li>" +
                "<li>The reads from the contigs which contributed to the remaining consensus sequences are mapped to the consensus sequences.</li>" +
                "<li>These mappings are used to provide sequence count, minimum coverage, and maximum coverage of the V(D)J regions.</li>" +
                "<li>V(D)J consensus sequences are sorted by decreasing sequence count.</li>" +
                "<li>Each consensus sequence is assigned a '" + NextgenBiologicsSingleCell.sameChainDominantField.getName() + "' " +
                "property, which is its sequence count as a fraction of the sequence count in the highest ranked consensus sequence from chain in the same input document.</li>" +
                "<li>Consensus sequences which meet the minimum threshold for '" + NextgenBiologicsSingleCell.sameChainDominantField.getName() + "' specified in the options " +
                "are flagged as '" + NextgenBiologicsSingleCell.significantField.getName() + "'.</li>" +
                "</ol>" +
                "</html>";
    }

    public boolean isSaveMappings() {
        return saveMappings.getValue();
    }

    public int getStartingStep() {
        return startingStep.getValue();
    }

    public boolean isKeepUnmerged() {
        return keepUnmerged.getValue();
    }

    public void setKeepUnmerged(boolean keep) {
        keepUnmerged.setValue(keep);
    }

    public boolean isTrimPrimers() {
        return trimPrimers.getValue();
    }

    public double getMinimumSignificantOfCellPercent() {
        return minimumSignificantOfCellPercent.getValue();
    }

    public int getMinimumSignificantReadCount() {
        return minimumSignificantReadCount.getValue();
    }

    public void setMinimumSignificantReadCount(int count) {
        minimumSignificantReadCount.setValue(count);
    }

    public void setMinimumSignificantOfCellPercent(double percent) {
        minimumSignificantOfCellPercent.setValue(percent);
    }

    public double getMinimumVariantSupport() {
        return minimumVariantSupport.getValue();
    }

    public void setMinimumVariantSupport(double support) {
        minimumVariantSupport.setValue(support);
    }

    public double getEffectiveVariantSupport() {
        // Returns the smaller of the two support thresholds, so whichever of them is more
        // permissive applies.
        return Math.min(getMinimumVariantSupport(), strictMinimumVariantSupport.getValue());
    }

    public List<AnnotatedPluginDocument> getAntibodyDatabaseDocuments() {
        // Resolves the folder-or-documents selection into documents through the annotator options
        // helper.
        return NextgenBiologicsAnnotatorOptions.getDatabaseDocuments(antibodyDatabase.getValue());
    }

    public List<AnnotatedPluginDocument> getPrimerDocuments() {
        return primerSelection.getDocuments();
    }

    public DocumentSelectionOption.FolderOrDocuments getPrimerSelection() {
        // Casts the option's generic value to the folder-or-documents type it was created with.
        return (DocumentSelectionOption.FolderOrDocuments) primerSelection.getValue();
    }

    public boolean isSaveIntermediateDocuments() {
        return saveIntermediateDocuments.getValue();
    }

    public int getMinLength() {
        return minLength.getValue();
    }

    public void setMinLength(int length) {
        minLength.setValue(length);
    }

    public boolean isDeNovoAssemblyRequired() {
        return deNovoAssemblyRequired.getValue();
    }

    public void setDeNovoAssemblyRequired(boolean required) {
        deNovoAssemblyRequired.setValue(required);
    }

    public String getAssemblySensitivity() {
        // Checked gives "medium" and unchecked gives "low".
        return assemblyHighSensitivitySlow.getValue() ? "medium" : "low";
    }

    public double getClusterThresholdFraction() {
        // Converts percent to a fraction: the default 97 becomes 0.97.
        return clusterVDJthresholdPercent.getValue() / 100.0;
    }

    public int getOnlyUseLongestCount() {
        // When the limit is off this returns Integer.MAX_VALUE, so a take-the-first-N cut never
        // removes anything.
        return isOnlyUseLongest() ? onlyUseLongestLength.getValue() : Integer.MAX_VALUE;
    }

    public boolean isOnlyUseLongest() {
        return onlyUseLongest.getValue();
    }


    public boolean isFilterNonDatabaseMatches() {
        return filterNonDatabaseMatches.getValue();
    }

    public WordMatcher buildBlastFilter(ProgressListener progress) throws DocumentOperationException {
        // Returns null when filtering is off, so callers must check for null before using the
        // matcher.
        if (!isFilterNonDatabaseMatches()) {
            return null;
        }
        // Only nucleotide sequences from the database documents are collected, and progress for
        // this loading step is not reported to the caller.
        List<SequenceDocument> sequences = SequenceUtilities.getSequences(getAntibodyDatabaseDocuments(), SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY);
        // The word length comes from the user's 8 to 15 bp option; the constructor's boolean is
        // passed as true.
        WordMatcher blast = new WordMatcher(WordSettings.create(filterNonDatabaseMatchesLength.getValue(), 16), true);
        for (int i = 0; i < sequences.size(); i++) {
            progress.setProgressOrThrow(i, sequences.size());
            SequenceDocument document = sequences.get(i);
            // Each database sequence is added with its circular flag; build must run only after
            // every sequence has been added.
            blast.addSequence(document.getCharSequence(), document.isCircular());
        }
        blast.build();
        return blast;
    }

    public boolean isAssociateDominantSignificantHeavyLightChains() {
        return associateDominantSignificantHeavyLightChains.getValue();
    }

    public void setAssociateDominantSignificantHeavyLightChains(boolean associate) {
        associateDominantSignificantHeavyLightChains.setValue(associate);
    }

    public String getAnnotationStatus() {
        return annotationState.describe();
    }

    /**
     * @return an error message describing a problem with the options,
     * or null if the options are valid
     */
    public String verifyOptionsAreValid() {
        // Validation is delegated to the annotation state and checked against the currently
        // selected chain.
        return annotationState.validate(getChain());
    }

    public void setAnnotationPair(final String first, final String second) {
        // Stores the region-name pair in the shared state, which also changes the CDR checks used
        // by the retention length getters.
        annotationState.setSelection(first, second);
    }

    public ChainAnnotationState getAnnotationHelper() {
        return annotationState;
    }

    public NextgenBiologicsAnnotatorOptions getAntibodyAnnotatorOptions() {
        return annotatorOptions;
    }

    public void selectLinkerChainOption() {
        chainOption.setValue(ChainOptions.linkerOption);
    }

    public void selectTwoHeavyNoLinkerChainOption() {
        chainOption.setValue(ChainOptions.twoHeavyNoLinkerOption);
    }

    public void setChainOptionValue(OptionValue value) {
        this.chainOption.setValue(value);
    }

    public boolean isNgsAnnotatorMode() {
        // True if either the deprecated flag is set or the combo box selects NgsAnnotator.
        return isNGSAnnotator.getValue() || annotatorMethod.getSelectedValue() == NextgenBiologicsAnnotationOperationType.NgsAnnotator;
    }

    public NextgenBiologicsAnnotationOperationType getAnnotationOperationType() {
        // The deprecated flag takes precedence over whatever the combo box holds.
        if (isNGSAnnotator.getValue()) {
            return NextgenBiologicsAnnotationOperationType.NgsAnnotator;
        }
        return annotatorMethod.getSelectedValue();
    }

    public void setAnnotationOperationType(NextgenBiologicsAnnotationOperationType type) {
        // Clears the deprecated flag first; otherwise getAnnotationOperationType would keep
        // returning NgsAnnotator and ignore the chosen type.
        isNGSAnnotator.setValue(false);
        annotatorMethod.setSelectedValue(type);
    }

    public void setNgsAnnotatorMode(boolean ngs) {
        // Keeps the combo box and the deprecated flag in agreement. Switching off always selects
        // SingleClone rather than restoring an earlier choice.
        if (ngs) {
            annotatorMethod.setSelectedValue(NextgenBiologicsAnnotationOperationType.NgsAnnotator);
        } else {
            annotatorMethod.setSelectedValue(NextgenBiologicsAnnotationOperationType.SingleClone);
        }
        isNGSAnnotator.setValue(ngs);
    }

    public void setClusterThresholdPercent(double value) {
        // Turns clustering on first; with it off the threshold would report its disabled value of
        // 100.
        clusterVDJ.setValue(true);
        clusterVDJthresholdPercent.setValue(value);
    }
}
