/*
 * Collects the settings for a single-cell V(D)J pipeline (read filtering, primer trimming,
 * assembly, region trimming, clustering and significance thresholds) and hands them to the
 * pipeline through getters. The constructor builds the options in display order, ties value fields
 * to their checkboxes, and nests three sub-panels: antibody annotator settings, a file naming
 * scheme and a developer-only group. Region order is delegated to a FullyAnnotatedRegionOptions
 * built on this instance, and both the CDR3 length floor and validation read from it. Several
 * getters turn raw values into what the pipeline uses, such as a fraction, an assembler
 * sensitivity word or an unbounded read limit.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NextgenBiologicsSingleCellOptions extends Options {

    private final BooleanOption trimPrimers;
    private final BooleanOption keepUnmerged;
    private final BooleanOption saveMappings;
    private final BooleanOption saveIntermediateDocuments;
    private final BooleanOption assemblyHighSensitivitySlow;
    private final BooleanOption deNovoAssemblyRequired;
    private final BooleanOption associateDominantChains;
    private final IntegerOption startingStep;
    private final IntegerOption minLength;
    private final BooleanOption onlyUseLongest;
    private final IntegerOption onlyUseLongestLength;
    private final DoubleOption minimumSignificantOfCellPercent;
    private final IntegerOption minimumSignificantReadCount;
    private final DoubleOption minimumVariantSupport;
    private final DoubleOption strictMinimumVariantSupport;
    private final DocumentSelectionOption primerSelection;
    private final DocumentSelectionOption antibodyDatabase;
    private final BooleanOption createTableResult;
    private final BooleanOption useNamingScheme;
    private final NamingSchemeOptions namingSchemeOptions;
    private final BooleanOption retainUpstream;
    private final IntegerOption retainUpstreamLength;
    private final BooleanOption retainDownstream;
    private final IntegerOption retainDownstreamLength;

    private final BooleanOption clusterVdj;
    private final DoubleOption clusterVdjThresholdPercent;

    private final BooleanOption includeLiabilities;
    private final BooleanOption includeGermlines;

    private final NextgenBiologicsAnnotatorOptions annotatorOptions;

    /**
     * Holds the chosen region order; getRegionOrder, the CDR3 checks and verifyOptionsAreValid all
     * read from it.
     */
    private final FullyAnnotatedRegionOptions regionOrder;

    public NextgenBiologicsSingleCellOptions() {
        trimPrimers = addBooleanOption("trimPrimers", "Trim Primers", true);
        // The primer picker starts empty and is enabled only while trimPrimers is ticked.
        primerSelection = addPrimerSelectionOption("primers", "", DocumentSelectionOption.FolderOrDocuments.EMPTY, true, Collections.emptyList());
        trimPrimers.addDependent(primerSelection, true, true);
        keepUnmerged = addBooleanOption("keepUnmerged", "Keep unmerged reads", true);
        keepUnmerged.setDescription("Specifies that paired reads which failed to merge should be used in the next step of the pipeline. In use cases where pairs are expected to overlap, discarding unmerged pairs is recommended in order to improve assembly accuracy");

        minLength = addIntegerOption("minLength", "Discard sequences shorter than", 150, 1, 999999);
        minLength.setUnits("bp");

        onlyUseLongest = addBooleanOption("onlyUseLongest", "Only use longest", false);
        // The per-list read limit has a minimum of 2. While the checkbox is unticked,
        // getOnlyUseLongestLength ignores this field.
        onlyUseLongestLength = addIntegerOption("onlyUseLongestLength", "", 500, 2, 1000000);
        onlyUseLongestLength.setUnits("reads from each list (to improve performance)");
        onlyUseLongest.addDependent(onlyUseLongestLength, true, true);

        // LinkedHashSet keeps the two nucleotide types in the given order, so the picker accepts
        // single sequences and sequence lists.
        Set<DocumentType> nucSeqTypes = new LinkedHashSet<>(Arrays.asList(DocumentType.NUCLEOTIDE_SEQUENCE_LIST_TYPE, DocumentType.NUCLEOTIDE_SEQUENCE_TYPE));
        antibodyDatabase = addDocumentSelectionOption("antibodyDatabase", "Antibody Annotator Database:", DocumentSelectionOption.FolderOrDocuments.EMPTY, nucSeqTypes, null, null, Arrays.asList(DocumentField.DESCRIPTION_FIELD, DocumentField.SEQUENCE_COUNT), false, Collections.emptyList());
        antibodyDatabase.setDescription("The database used for annotating the consensus sequences in order to determine the V(D)J region");

        // Built at this point with this instance, between the antibody database and the retain
        // settings.
        regionOrder = new FullyAnnotatedRegionOptions(this);

        retainUpstream = addBooleanOption("retainUpstream", "Retain upstream of fully annotated region", false);
        retainUpstreamLength = addIntegerOption("retainUpstreamLength", "", 10, 0, 1000);
        retainUpstreamLength.setUnits("bp");
        retainUpstream.addDependent(retainUpstreamLength, true, true);
        // While unticked, the field reports 0, which getEffectiveUpstreamLength raises to 15 when
        // the regions start at CDR3.
        retainUpstreamLength.setDisabledValue(0);
        retainDownstream = addBooleanOption("retainDownstream", "Retain downstream of fully annotated region", false);
        retainDownstreamLength = addIntegerOption("retainDownstreamLength", "", 30, 0, 1000);
        retainDownstreamLength.setUnits("bp");
        retainDownstream.addDependent(retainDownstreamLength, true, true);
        retainDownstreamLength.setDisabledValue(0);

        // One HTML description is shared by all four retain controls, so the help is the same for
        // each checkbox and its field.
        String retainDescription = "<html><p width=600>Retains the specified number of nucleotides upstream or downstream of the " +
                "fully annotated region when trimming the ends of contigs in order to identify duplicates when ignoring " +
                "incorrect contig ends. If a contig is not long enough to cover the specified range, it will be excluded from " +
                "the next step in the pipeline</p></html>";
        retainUpstream.setDescription(retainDescription);
        retainUpstreamLength.setDescription(retainDescription);
        retainDownstream.setDescription(retainDescription);
        retainDownstreamLength.setDescription(retainDescription);

        deNovoAssemblyRequired = addBooleanOption("deNovoAssemblyRequired", "De Novo Assembly Required", true);
        deNovoAssemblyRequired.setDescription("Perform de novo assembly if reads are fully annotated region fragments. Otherwise reads are grouped via fully annotated region annotation");

        clusterVdj = addBooleanOption("clusterVDJ", "Cluster regions at least ", true);
        clusterVdjThresholdPercent = addDoubleOption("clusterVDJthresholdPercent", "", 97.0, 0, 100.0);
        clusterVdjThresholdPercent.setUnits("% identical");
        clusterVdj.addDependent(clusterVdjThresholdPercent, true, true);
        // With clustering off, the threshold reports 100%, which getClusterVdjThresholdFraction
        // turns into 1.0.
        clusterVdjThresholdPercent.setDisabledValue(100.0);
        clusterVdjThresholdPercent.setIncrement(0.5);
        clusterVdj.setDescription("After assembly or grouping, regions are further clustered to merge sequences which differ due to sequencing errors");

        // There are three separate significance thresholds: a share of the cell's reads, an
        // absolute read count, and a share of the dominant region of the same chain. This class
        // only returns them.
        minimumSignificantOfCellPercent = addDoubleOption("minimumSignificantOfCellPercent","Significant regions have at least ", 1.0, 0, 100.0);
        minimumSignificantOfCellPercent.setUnits("% of the read count of the cell");

        minimumSignificantReadCount = addIntegerOption("minimumSignificantReadCount","Significant regions have at least ", 10, 1, 1000000);
        minimumSignificantReadCount.setUnits("reads");

        minimumVariantSupport = addDoubleOption("minimumVariantSupport","Significant regions have at least ", 20.0, 0, 100.0);
        minimumVariantSupport.setUnits("% of the read count of the dominant same chain region");

        // Strict support is a second percentage of the dominant region, and
        // getEffectiveVariantSupport uses the smaller of it and minimumVariantSupport.
        strictMinimumVariantSupport = addDoubleOption("strictMinimumVariantSupport","Only keep regions with at least ", 5.0, 0, 100.0);
        strictMinimumVariantSupport.setUnits("% of the read count of the dominant same chain region");
        strictMinimumVariantSupport.setIncrement(0.5);

        includeLiabilities = addBooleanOption("includeLiabilities", "Annotate liabilities", true);
        includeGermlines = addBooleanOption("includeGermlines", "Annotate germline differences", true);
        annotatorOptions = new NextgenBiologicsAnnotatorOptions();
        // Unused annotator options are hidden before the panel is attached. The panel can then be
        // reached both as a child group and through the More Options button.
        annotatorOptions.hideUnusedOptions();
        addChildOptions("antibodyAnnotator", "Antibody Annotator Options", "", annotatorOptions);
        addButtonOption("antibodyAnnotatorOptionsButton","Antibody Annotator:","More Options").addDependentChildOptions(annotatorOptions, "Antibody Annotator Options");

        associateDominantChains = addBooleanOption("associateDominantSignificantHeavyLightChains","Associate significant dominant heavy and light pair",false);

        saveMappings = addBooleanOption("saveMappings", "Save reads aligned to results", false);

        useNamingScheme = addBooleanOption("useNamingScheme","Use File Naming Scheme", false);
        namingSchemeOptions = new NamingSchemeOptions();
        addChildOptions("namingScheme", "File Naming Scheme", "", namingSchemeOptions);
        // The naming scheme panel is enabled only while useNamingScheme is ticked.
        useNamingScheme.addChildOptionsDependent(namingSchemeOptions, true, true);

        // Developer settings have their own group: assembler sensitivity, intermediate documents,
        // the starting step (1 to 100) and the table result toggle.
        final Options debugOptions = new Options(this.getClass());
        assemblyHighSensitivitySlow = debugOptions.addBooleanOption("assemblyHighSensitivitySlow", "De Novo High sensitivity (slower)", true);
        saveIntermediateDocuments = debugOptions.addBooleanOption("saveIntermediateDocuments", "Save intermediate documents", false);
        startingStep = debugOptions.addIntegerOption("startingStep", "Starting step", 1, 1, 100);
        createTableResult = debugOptions.addBooleanOption("createTableResultDocument", "Create Antibody Annotator Table Result Document", true);
        addChildOptions("devOptions", "Dev-Only Options", "", debugOptions);
    }

    public void setTrimPrimers(boolean value) {
        trimPrimers.setValue(value);
    }

    public void setRetainLengths(int upstream, int downstream) {
        // A positive value ticks the checkbox and stores the length. Zero or a negative value only
        // clears the checkbox and leaves the stored length as it was. Example: (0, 30) turns off
        // upstream retention and retains 30 bp downstream.
        retainUpstream.setValue(upstream > 0);
        if(upstream > 0) {
            retainUpstreamLength.setValue(upstream);
        }
        retainDownstream.setValue(downstream > 0);
        if(downstream > 0) {
            retainDownstreamLength.setValue(downstream);
        }
    }

    public void setAntibodyDatabase(DocumentSelectionOption.FolderOrDocuments value) {
        antibodyDatabase.setValue(value);
    }

    public boolean getCreateTableResult() {
        return createTableResult.getValue();
    }

    public boolean getIncludeGermlines() {
        return includeGermlines.getValue();
    }

    public boolean getIncludeLiabilities() {
        return includeLiabilities.getValue();
    }

    private boolean startsWithCdr3() {
        // Requires a non-empty region list, since get(0) throws on an empty one.
        return getRegionOrder().get(0).equals("CDR3");
    }

    private boolean endsWithCdr3() {
        // Has the same precondition as startsWithCdr3; here the last entry is compared with CDR3.
        return getRegionOrder().get(getRegionOrder().size() - 1).equals("CDR3");
    }

    // At least 15 bp are retained when the region boundary is CDR3
    public int getEffectiveUpstreamLength() {
        // Example: with retain upstream unticked the field gives 0, and a region order starting at
        // CDR3 lifts it to 15. A typed 30 stays 30 because max keeps the larger value.
        return Math.max(retainUpstreamLength.getValue(), startsWithCdr3() ? 15 : 0);
    }

    public int getEffectiveDownstreamLength() {
        // Applies the same rule at the other end, keyed on the last region being CDR3.
        return Math.max(retainDownstreamLength.getValue(), endsWithCdr3() ? 15 : 0);
    }

    public String getOptionsHelp() {
        // The help text splices in the display names of the dominant-percentage and significant
        // fields from NextgenBiologicsSingleCell, so renaming those fields changes this text.
        return "<html>Identifies the VDJ and VJ regions present from sequencing of a single cell.<br><br>Input: A sequence list of sequences to be analyzed per chain in a single cell. This may consist of paired reads, in which case they must have been already paired (but not merged). Optionally select multiple sequence lists which will be analyzed independently, but summarised together in the final result table.<br><br>Output: A list consisting of the annotated V(D)J regions most frequently seen in the data. Optionally a map to reference of reads to each of these V(D)J regions.<br><br>Method<br><ol><li>Paired reads (if present) are merged using the Geneious de novo assembler.</li><li>Primers are trimmed.</li><li>Short reads are discarded (as these are often incorrect sequences not relevant to the target).</li><li>Remaining reads are de novo assembled using the Geneious de novo assembler at default medium sensitivity settings.</li><li>Consensus sequences from the assembly are annotated using the Antibody Annotator.</li><li>Consensus sequences which do not have a fully annotated V(D)J region are discarded.</li><li>V(D)J regions are extracted from the consensus sequences and duplicates are collapsed.</li><li>The reads from the contigs which contributed to the remaining consensus sequences are mapped to the consensus sequences.</li><li>These mappings are used to provide sequence count, minimum coverage, and maximum coverage of the V(D)J regions.</li><li>V(D)J consensus sequences are sorted by decreasing sequence count.</li><li>Each consensus sequence is assigned a '" + NextgenBiologicsSingleCell.dominantPercentageField.getName() + "' property, which is its sequence count as a fraction of the sequence count in the highest ranked consensus sequence from chain in the same input document.</li><li>Consensus sequences which meet the minimum threshold for '" + NextgenBiologicsSingleCell.dominantPercentageField.getName() + "' specified in the options are flagged as '"+NextgenBiologicsSingleCell.significantField.getName()+"'.</li></ol></html>";
    }

    public boolean getSaveMappings() {
        return saveMappings.getValue();
    }

    public int getStartingStep() {
        return startingStep.getValue();
    }

    public boolean getKeepUnmerged() {
        return keepUnmerged.getValue();
    }

    public boolean getTrimPrimers() {
        return trimPrimers.getValue();
    }

    public double getMinimumSignificantOfCellPercent() {
        return minimumSignificantOfCellPercent.getValue();
    }

    public int getMinimumSignificantReadCount() {
        return minimumSignificantReadCount.getValue();
    }

    public double getMinimumVariantSupport() {
        return minimumVariantSupport.getValue();
    }

    public double getEffectiveVariantSupport() {
        // Takes the smaller of the two percentages, so with the defaults of 20 and 5 the effective
        // support is 5. Raising the strict value above the other has no effect.
        return Math.min(getMinimumVariantSupport(), strictMinimumVariantSupport.getValue());
    }

    public DocumentSelectionOption.FolderOrDocuments getAntibodyDatabase() {
        return antibodyDatabase.getValue();
    }

    public DocumentSelectionOption.FolderOrDocuments getPrimerSelection() {
        return primerSelection.getValue();
    }

    public boolean getSaveIntermediateDocuments() {
        return saveIntermediateDocuments.getValue();
    }

    public int getMinLength() {
        return minLength.getValue();
    }

    public Options.BooleanOption getUseNamingScheme() {
        // Returns the option object rather than its value, so callers can read or change the
        // checkbox directly.
        return useNamingScheme;
    }

    public NamingSchemeOptions getNamingSchemeOptions() {
        return namingSchemeOptions;
    }

    public boolean getDeNovoAssemblyRequired() {
        return deNovoAssemblyRequired.getValue();
    }

    public String getAssemblySensitivity() {
        // Maps the high-sensitivity checkbox to assembler sensitivity names: ticked gives medium,
        // unticked gives low.
        return assemblyHighSensitivitySlow.getValue() ? "medium" : "low";
    }

    public double getClusterVdjThresholdFraction() {
        // Converts a percent to a fraction; for example, the default 97.0 becomes 0.97.
        return clusterVdjThresholdPercent.getValue() / 100.0;
    }

    public int getOnlyUseLongestLength() {
        // With the limit unticked, Integer.MAX_VALUE is returned, so no list size reaches it.
        // Ticked with the default value, it returns 500.
        return onlyUseLongest.getValue() ? onlyUseLongestLength.getValue() : Integer.MAX_VALUE;
    }

    public boolean getAssociateDominantChains() {
        return associateDominantChains.getValue();
    }

    public List<String> getRegionOrder() {
        return regionOrder.getRegionNames();
    }

    public String getRegionOrderDescription() {
        return regionOrder.describe();
    }

    public String verifyOptionsAreValid() {
        // Returns whatever the region options report. No other setting is checked here.
        return regionOrder.verifyOptionsAreValid();
    }

    public void addRegionOrderEntry(String start, String end) {
        // Forwards the start and end region names to the region options' setSelection.
        regionOrder.setSelection(start, end);
    }


    public NextgenBiologicsAnnotatorOptions getAnnotatorOptions() {
        return annotatorOptions;
    }
}
