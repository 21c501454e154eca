/*
 * Compares cluster counts for each shared region across two or more clustered antibody analysis
 * documents and builds one multi-table comparison document. performOperation checks that the
 * inputs share one alphabet and bundles their sequences. It can then recluster, and it asks
 * findComparableRegions which regions come from a single clustering run, reclustering the rest by
 * replacing entries of the input list. For each region, compareRegion loads per-sample cluster
 * statistics with loadClusters, builds and normalizes a ComparisonRow per cluster, and hands the
 * rows to createTable, which adjusts P-values and writes cells in the column order that
 * comparisonFields defines. One row per region, laid out by regionFields, forms the summary table
 * placed first in the result.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.WeightedCounter;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.common.documents.types.AnnotatorDocumentType;
import com.nordedex.geneious.common.documents.types.ComparisonDocumentType;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.expressionAnalysis.CountStatistics;
import com.nordedex.plugins.expressionAnalysis.DifferentialExpression;
import com.nordedex.plugins.nextgenBiologics.NextgenBiologicsFrequencyComparisonOptions.NormalizationMethod;
import com.google.common.collect.Sets;
import com.textutil.sort.StringOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.mutable.MutableDouble;

/**
 * Has no instance fields. Every intermediate list, map and progress listener lives in locals of
 * performOperation and the helpers it calls, and the helpers pass them along as arguments.
 */
public class NextgenBiologicsFrequencyComparison extends DocumentOperation {
    // Lower bound applied to P-values before they are adjusted and displayed
    private static final double MIN_P_VALUE = 1e-30;

    /**
     * Each field helper uses the column name as both the field code and the display name, with an
     * empty description, so renaming a column also changes its code.
     */
    private static DocumentField stringField(String name) {
        return DocumentField.createStringField(name, "", name);
    }

    private static DocumentField integerField(String name) {
        return DocumentField.createIntegerField(name, "", name);
    }

    private static DocumentField doubleField(String name) {
        return DocumentField.createDoubleField(name, "", name);
    }

    /**
     * Returns the fields to define the general summary page of an antibody comparison document
     *
     * @param samples The name of each sample in the comparison, used to create field names for each sample's statistics.
     * @param normalizationScaleSelectable True to include the "Total Clusters before filtering" column.
     * @return A list of fields for the summary table of an antibody comparison document.
     */
    static List<DocumentField> regionFields(List<String> samples, boolean normalizationScaleSelectable) {
        // The column order here must match the order in which performOperation appends summary
        // cells: region, the optional pre-filter total, total clusters, clusters per sample,
        // shared clusters, totals per sample, then the ratios or scales. For samples A and B
        // without the optional column that gives 1 + 1 + 2 + 1 + 2 + 3 = 10 fields.
        List<DocumentField> fields = new ArrayList<>();
        fields.add(stringField("Region"));
        if (normalizationScaleSelectable) {
            fields.add(integerField("Total Clusters before filtering"));
        }
        fields.add(integerField("Total Clusters"));
        for (String sample : samples) {
            fields.add(integerField("Clusters in " + sample));
        }
        fields.add(integerField(samples.size() == 2 ? "Clusters in Both Samples" : "Clusters in All Samples"));
        for (String sample : samples) {
            fields.add(integerField("Total in " + sample));
        }
        // Two samples get three ratio columns, one per normalization method. More samples get one
        // scale column per sample, which lines up with the length of
        // ComparisonResult.normalizationScales.
        if (samples.size() == 2) {
            fields.addAll(Arrays.asList(
                    doubleField("Total Count Excluding Upper Quartile Normalization Ratio"),
                    doubleField("Median Frequency Normalization Ratio"),
                    doubleField("Frequency % (Total Count) Normalization Ratio")
            ));
        } else {
            for (String sample : samples) {
                fields.add(doubleField("Normalization scale of " + sample));
            }
        }
        return fields;
    }

    public String getUniqueId() {
        return "NextgenBiologicsFrequencyComparison";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Registers the operation in the Tools main menu under the comparison document icon.
        return new GeneiousActionOptions("Biologics - Antibody Comparison", "Compare", ComparisonDocumentType.documentIcon).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return "Select two or more " + AnnotatorDocumentType.humanReadableName  + " documents to run this operation";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Needs at least two antibody annotator documents, which compareRegion relies on when it
        // reduces over the first sample's cluster set. There is no upper bound.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(AntibodyAnnotatorDocument.class, 2, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        // Options built from the selected documents, so the option panel can depend on what is
        // selected. getGeneralOptions below builds them without documents.
        return new NextgenBiologicsFrequencyComparisonOptions(documents);
    }

    public Options getGeneralOptions() {
        return new NextgenBiologicsFrequencyComparisonOptions();
    }

    /**
     * Returns the regions that can be compared after at most one round of automatic reclustering.
     * Each region that needs reclustering gets its own progress subtask. If a region name does not
     * parse into reclustering options, that region is skipped, and it drops out at the second
     * partition because it still needs reclustering.
     */
    private Set<String> findComparableRegions(List<MultipleTableDocument> documents, ProgressListener progressListener) throws DocumentOperationException {
        Set<String> compatibleRegionNames = new LinkedHashSet<>();
        Set<String> regionsToRecluster = new LinkedHashSet<>();
        partitionRegions(documents, compatibleRegionNames, regionsToRecluster);
        if (!regionsToRecluster.isEmpty()) {
            CompositeProgressListener clusterProgress = new CompositeProgressListener(progressListener, regionsToRecluster.size());
            for (String regionName : regionsToRecluster) {
                clusterProgress.beginSubtask();
                NextgenBiologicsInexactClusteringOptions options = parseReclusterOptions(regionName);
                if (options != null) {
                    // recluster replaces the entries of documents, so the second partition below
                    // reads the newly clustered summary tables.
                    recluster(documents, options, clusterProgress);
                }
            }
        }

        // Partitioning is redone from scratch because reclustering adds new summary tables.
        // Regions that still mix runs land in a throwaway set and are left out of the result.
        compatibleRegionNames.clear();
        partitionRegions(documents, compatibleRegionNames, new LinkedHashSet<>());

        return compatibleRegionNames;
    }

    /**
     * Splits the region names found in the documents into those whose clusters all come from one shared clustering
     * run (or carry no run ids at all) and those that need reclustering before they can be compared.
     * Only regions present in every document are kept.
     *
     * @param documents The documents to classify.
     * @param compatibleRegionNames The set to which regions that can be compared directly are added.
     * @param regionsToRecluster The set to which regions that need reclustering before comparison are added.
     */
    private void partitionRegions(
            List<MultipleTableDocument> documents, Set<String> compatibleRegionNames, Set<String> regionsToRecluster) {
        // Maps each region name to the union of clustering run ids seen for it across all
        // documents, in first-seen order.
        Map<String, Set<String>> regionSummaries = collectClusteringRuns(documents);
        for (Map.Entry<String, Set<String>> entry : regionSummaries.entrySet()) {
            String regionName = entry.getKey();
            Set<String> clusterRunIds = entry.getValue();

            if (clusterRunIds.isEmpty()) {
                // No clustering run ids recorded, treat the region as comparable
                compatibleRegionNames.add(regionName);
            } else if (clusterRunIds.size() > 1) {
                regionsToRecluster.add(regionName);
            } else {
                // A single id overall still needs a per-document check. A document that lacks the
                // region gives null, and one that has the region but no id gives an empty set, and
                // either fails. Example: A and B both list run R for CDR3, so it is comparable. If
                // B holds CDR3 without an id, R is still the only id overall, but B's set is
                // empty, so CDR3 goes to reclustering.
                String targetUuid = clusterRunIds.iterator().next();
                boolean valid = true;
                for (MultipleTableDocument document : documents) {
                    Map<String, Set<String>> docSummary = collectClusteringRuns(Collections.singletonList(document));
                    Set<String> docRunIds = docSummary.get(regionName);
                    if (docRunIds == null || docRunIds.size() != 1 || !docRunIds.contains(targetUuid)) {
                        valid = false;
                    }
                }
                if (valid) {
                    compatibleRegionNames.add(regionName);
                } else {
                    regionsToRecluster.add(regionName);
                }
            }
        }
        // Restrict to regions present in all documents
        for (MultipleTableDocument document : documents) {
            // Regions missing from any document are removed from both sets, whichever branch
            // classified them above.
            Set<String> docRegions = collectClusteringRuns(List.of(document)).keySet();
            compatibleRegionNames.retainAll(docRegions);
            regionsToRecluster.retainAll(docRegions);
        }
    }

    /**
     * Merges the region-to-run-id map of every document into one LinkedHashMap. A region's set is
     * therefore the union over all documents, and regions keep the order in which they were first
     * seen.
     */
    private Map<String, Set<String>> collectClusteringRuns(List<MultipleTableDocument> documents) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (MultipleTableDocument document : documents) {
            collectRunUuids(document, map);
        }
        return map;
    }

    private static void collectRunUuids(MultipleTableDocument document, Map<String, Set<String>> map) {
        // The raw cast treats every table of the document as a SingleTableDocument; the instanceof
        // check below then selects summaries.
        for (SingleTableDocument table : (List<SingleTableDocument>) (List) document.getTables()) {
            String name = table.getName();
            // Only summary tables whose names end in "#Clusters" or "#Genes" count. The region
            // name is the text before the last '#', so "CDR3#Clusters" gives "CDR3", and any
            // earlier '#' stays in the name.
            if (table instanceof NextgenBiologicsSummary && (name.endsWith("#Clusters") || name.endsWith("#Genes"))) {
                name = name.substring(0, name.lastIndexOf('#'));
                // Summaries from the same clustering run share a run UUID
                String clusteringRunUuid = (String) table.getFieldValue("clusteringRunUUID");
                // The region is registered even when the table carries no run id. That produces
                // the empty set which partitionRegions treats as comparable.
                Set<String> runOccurrences = map.computeIfAbsent(name, k -> new LinkedHashSet<>());
                if (clusteringRunUuid != null) {
                    runOccurrences.add(clusteringRunUuid);
                }
            }
        }
    }

    /**
     * Turns a region name back into inexact clustering options. The name must end with one of six
     * method suffixes, and the integer between the last separator and that suffix is the
     * threshold. If no suffix or separator matches, the method logs a warning and returns null,
     * and findComparableRegions then skips the region.
     */
    private NextgenBiologicsInexactClusteringOptions parseReclusterOptions(String regionName) {
        String identityCountSuffix = NextgenBiologicsInexactClusteringOperation.methodSuffix(InexactClusteringMethod.ByIdentityCount, false, false);
        String stringCountDefSuffix = NextgenBiologicsInexactClusteringOperation.methodSuffix(InexactClusteringMethod.ByIdentityCount, false, true);
        String identityPercentSuffix = NextgenBiologicsInexactClusteringOperation.methodSuffix(InexactClusteringMethod.ByIdentityPercent, false, false);
        String similarityPercentSuffix = NextgenBiologicsInexactClusteringOperation.methodSuffix(InexactClusteringMethod.BySimilarityPercent, false, false);
        String identityPercentSerumSuffix = NextgenBiologicsInexactClusteringOperation.methodSuffix(InexactClusteringMethod.ByIdentityPercent, true, false);
        String similarityPercentSerumSuffix = NextgenBiologicsInexactClusteringOperation.methodSuffix(InexactClusteringMethod.BySimilarityPercent, true, false);
        InexactClusteringMethod method;
        String methodSuffix;
        boolean serum;
        // Suffixes are tested in this order and the first match wins. Both count suffixes map to
        // ByIdentityCount; they differ only in the third flag passed to methodSuffix.
        if (regionName.endsWith(identityPercentSuffix)) {
            method = InexactClusteringMethod.ByIdentityPercent;
            methodSuffix = identityPercentSuffix;
            serum = false;
        } else if (regionName.endsWith(similarityPercentSuffix)) {
            method = InexactClusteringMethod.BySimilarityPercent;
            methodSuffix = similarityPercentSuffix;
            serum = false;
        } else if (regionName.endsWith(identityCountSuffix)) {
            method = InexactClusteringMethod.ByIdentityCount;
            methodSuffix = identityCountSuffix;
            serum = false;
        } else if (regionName.endsWith(stringCountDefSuffix)) {
            method = InexactClusteringMethod.ByIdentityCount;
            methodSuffix = stringCountDefSuffix;
            serum = false;
        } else if (regionName.endsWith(identityPercentSerumSuffix)) {
            method = InexactClusteringMethod.ByIdentityPercent;
            methodSuffix = identityPercentSerumSuffix;
            serum = true;
        } else if (regionName.endsWith(similarityPercentSerumSuffix)) {
            method = InexactClusteringMethod.BySimilarityPercent;
            methodSuffix = similarityPercentSerumSuffix;
            serum = true;
        } else {
            Logs.warning("Skipping comparison on invalid region: " + regionName + " expected suffix " + identityPercentSuffix + " or " + similarityPercentSuffix);
            return null;
        }
        // Example: a name built as base + separator + "95" + suffix yields threshold 95 and region
        // base. The last occurrence of the separator is used, so a separator inside the base name
        // does no harm.
        String withoutSuffix = regionName.substring(0, regionName.length() - methodSuffix.length());
        String separator = NextgenBiologicsInexactClusteringOperation.suffixSeparator(serum);
        int lastHash = withoutSuffix.lastIndexOf(separator);
        if (lastHash < 0) {
            Logs.warning("Skipping comparison on invalid region: " + regionName);
            return null;
        }
        // The text after the separator must be a plain integer; anything else makes
        // Integer.parseInt throw NumberFormatException, which ends the operation.
        int identity = Integer.parseInt(withoutSuffix.substring(lastHash + separator.length()));
        String baseRegionName = withoutSuffix.substring(0, lastHash);
        GeneralUtilities.println("automatic recluster: " + regionName + " for " + baseRegionName + " at " + identity + " id=" + method);


        // Only the threshold, base region and method are set. The serum flag serves only to choose
        // the suffix and the separator while parsing.
        NextgenBiologicsInexactClusteringOptions options = new NextgenBiologicsInexactClusteringOptions();
        options.setThreshold(identity);
        options.setRegionName(baseRegionName);
        options.setMethod(method);
        return options;
    }

    /**
     * Wraps each input in a new annotated document, runs inexact clustering on all of them in one
     * call, and stores output i back at index i. The list must be mutable, and outputs are paired
     * with inputs by position. A different number of outputs throws IllegalStateException.
     */
    private void recluster(List<MultipleTableDocument> documents, NextgenBiologicsInexactClusteringOptions options, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> annotatedDocuments = new ArrayList<>();
        for (MultipleTableDocument document : documents) {
            annotatedDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(document));
        }

        DocumentOperation operation = new NextgenBiologicsInexactClusteringOperation();
        List<AnnotatedPluginDocument> clusteredDocuments = operation.performOperation(
                annotatedDocuments, progressListener, options);

        if (clusteredDocuments.size() != documents.size()) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < clusteredDocuments.size(); i++) {
            documents.set(i, (MultipleTableDocument) clusteredDocuments.get(i).getDocument());
        }
    }

    /**
     * One summary per document in document order, so index i means the same sample in every
     * per-sample list built later. getSummary throws if any document lacks the region.
     */
    private List<NextgenBiologicsSummary> getSummaries(List<MultipleTableDocument> documents, String regionName) throws DocumentOperationException {
        List<NextgenBiologicsSummary> result = new ArrayList<>();
        for (MultipleTableDocument document : documents) {
            result.add(getSummary(regionName, document));
        }
        return result;
    }

    /**
     * Returns the first summary table named region + "#Clusters" or region + "#Genes". Its
     * allRowsIncluded field must be exactly the string "true"; any other value, null included,
     * stops the operation, because the comparison needs every cluster rather than only the stored
     * top rows.
     */
    private NextgenBiologicsSummary getSummary(String regionName, MultipleTableDocument document) throws DocumentOperationException {
        for (SingleTableDocument documentWithTable : (List<SingleTableDocument>) (List) document.getTables()) {
            if(documentWithTable instanceof NextgenBiologicsSummary && (
                    documentWithTable.getName().equals(regionName + "#Clusters") ||
                    documentWithTable.getName().equals(regionName + "#Genes"))) {
                NextgenBiologicsSummary nextgenBiologicsSummary = (NextgenBiologicsSummary) documentWithTable;
                if(!"true".equals(nextgenBiologicsSummary.getFieldValue("allRowsIncluded"))) {
                    throw new DocumentOperationException("Document '" + document.getName() + "' does not include all clusters which is essential when " +
                            "comparing results. Turn on the 'Store limited information for all clusters for later comparison' setting and re-run clustering. Turn on " +
                            "Biologics.showDevOnlyOptions to see this option.");
                }
                return nextgenBiologicsSummary;
            }
        }
        throw new IllegalStateException("Can't find " + regionName + " in " + document.getName());
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options _options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        NextgenBiologicsFrequencyComparisonOptions options = (NextgenBiologicsFrequencyComparisonOptions) _options;
        // minCount is used only as the minimum per-sample count a cluster needs to count towards
        // the median frequency ratio.
        int minCount = options.getMinimumCount();

        List<MultipleTableDocument> inputs = new ArrayList<>(annotatedDocuments.length);
        // The first document fixes the alphabet. Any molecule type other than "AA", null included,
        // counts as DNA, and every input must resolve to the same value.
        String alphabet = "AA".equals(annotatedDocuments[0].getFieldValue(DocumentField.MOLECULE_TYPE_FIELD)) ? "AA" : "DNA";
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            inputs.add((MultipleTableDocument) annotatedDocument.getDocument());
            String inputAlphabet = "AA".equals(annotatedDocument.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD)) ? "AA" : "DNA";
            if (!alphabet.equals(inputAlphabet)) {
                throw new DocumentOperationException("Input documents are a mixture of protein- and nucleotide-based analyses. Please select all protein or all nucleotide inputs.");
            }
        }
        NextgenBiologicsInexactClusteringOptions reclusterOptions = options.getReclusterOptions();

        CompositeProgressListener progress;
        // Progress weights are 5 for extracting sequences, then 40 for reclustering and 45 for
        // comparing when manual reclustering is requested, or 95 for comparing otherwise.
        if (reclusterOptions != null)  {
            progress = new CompositeProgressListener(progressListener,
                    new double[] { 5, 40, 45 });
        } else {
            progress = new CompositeProgressListener(progressListener,
                    new double[] { 5, 95});
        }
        progress.beginSubtask("Extracting sequences");
        // Sequences are extracted before any reclustering, from the documents as selected. The
        // combined list is shared by every region and attached to the final document.
        SequenceBundle associatedSequences = extractSequences(inputs, alphabet.equals("AA"), progress);

        if (reclusterOptions != null) {
            GeneralUtilities.println("manual recluster on " + reclusterOptions.getRegionName());
            progress.beginSubtask("Reclustering");
            // Manual reclustering replaces entries of inputs, so region discovery and every
            // comparison below read the reclustered documents.
            recluster(inputs, reclusterOptions, progress);
        }
        progress.beginSubtask("Comparing");
        progressListener = progress;

        // Comparison progress is split 1:3 between finding regions, including any automatic
        // reclustering, and comparing them.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener,
                new double[] { 1, 3});
        Set<String> regionNames = findComparableRegions(inputs, subProgress);
        subProgress.beginNextSubtask();

        List<String> sampleNames = new ArrayList<>();
        for (MultipleTableDocument document : inputs) {
            // Sample names are document names with the annotation suffix removed. Two inputs that
            // reduce to the same name are rejected, because column names are built from sample
            // names and would repeat.
            String sampleName = stripAnnotationSuffix(document);
            if (!sampleNames.contains(sampleName)) {
                sampleNames.add(sampleName);
            } else {
                throw new DocumentOperationException("Two or more input documents have the same name: " + sampleName);
            }
        }
        int sampleCount = sampleNames.size();

        if (regionNames.isEmpty()) {
            throw new DocumentOperationException("No comparable regions found in " + StringUtilities.humanJoin(sampleNames));
        }

        List<SingleTableDocument> documents = new ArrayList<>();
        // One subtask per region, plus one each for "Creating Results" and "Saving Results".
        CompositeProgressListener progressListener2 = new CompositeProgressListener(subProgress, regionNames.size() + 2);
        // One row per compared region in the top-level table.
        List<List<Object>> summaryRows = new ArrayList<>();
        // filterCounts holds the show-unrounded option here. It keeps the summary ratios at full
        // precision and reaches compareRegion as its last argument, where it controls cell
        // rounding.
        boolean filterCounts = options.isShowUnroundedValues();
        boolean filterRepeatedCdr3sAcrossSamples = options.isFilterRepeatedCdr3sAcrossSamples();
        NormalizationMethod normalizationMethod = options.getNormalizationMethod();
        double seroSpecificityThreshold = options.isSeroSpecificityThresholdEnabled() ? options.getSeroSpecificityThreshold() : 0;
        // The pre-filter column appears when either option can drop clusters: repeated CDR3
        // filtering, or a positive sero-specificity threshold. A disabled threshold is 0, which
        // loadClusters treats as no filtering.
        boolean normalizationScaleSelectable = filterRepeatedCdr3sAcrossSamples || seroSpecificityThreshold > 0;
        Set<String> annotationFields = new LinkedHashSet<>();
        for (String regionName : regionNames) {
            progressListener2.beginSubtask(regionName);

            // Summaries are fetched per region from the current inputs, after any reclustering has
            // replaced them.
            ComparisonResult comparisonDocuments = compareRegion(sampleNames, regionName, getSummaries(inputs, regionName),
                    filterRepeatedCdr3sAcrossSamples, seroSpecificityThreshold, normalizationMethod, minCount,
                    options.getCrossResponseThreshold(), options.getDeltaXThreshold(), options.getTopResponderThreshold(),
                    filterCounts, associatedSequences, progressListener2);
            if (progressListener2.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }

            // Cells are appended in the column order of regionFields(sampleNames,
            // normalizationScaleSelectable), which builds the header after this loop from the same
            // flags.
            List<Object> mainTableResultRow = new ArrayList<>();
            mainTableResultRow.add(regionName);
            if (normalizationScaleSelectable) {
                mainTableResultRow.add(comparisonDocuments.totalClustersBeforeFiltering);
            }
            mainTableResultRow.add(comparisonDocuments.totalClusters);
            mainTableResultRow.addAll(comparisonDocuments.sampleTotals);
            mainTableResultRow.add(comparisonDocuments.clustersInAllSamples);
            for (DifferentialExpression.SampleSummary count : comparisonDocuments.frequencies) {
                // Null summaries come only from ComparisonResult.empty, for a region where no
                // sample had clusters, and show as 0. Other totals are rounded to whole numbers.
                mainTableResultRow.add(count != null ? (int) Math.round(count.getTotal()) : 0);
            }
            // This branch matches the samples.size() == 2 branch of regionFields. With more
            // samples there is one scale cell per sample.
            if (sampleCount == 2) {
                mainTableResultRow.add(roundValue(comparisonDocuments.upperQuartileRatio, filterCounts));
                mainTableResultRow.add(roundValue(comparisonDocuments.medianRatio, filterCounts));
                mainTableResultRow.add(roundValue(comparisonDocuments.totalCountRatio, filterCounts));
            } else {
                for (int i = 0; i < comparisonDocuments.normalizationScales.length; i++) {
                    mainTableResultRow.add(roundValue(comparisonDocuments.normalizationScales[i], filterCounts));
                }
            }

            documents.addAll(comparisonDocuments.documents);
            summaryRows.add(mainTableResultRow);

            annotationFields.addAll(comparisonDocuments.chainNames);
        }
        // compareRegion returns no tables only through ComparisonResult.empty, so this fires when
        // every region had no clusters in any sample.
        if(documents.isEmpty()) {
            // Regions were found but none of them contained any clusters.
            throw new DocumentOperationException("<html>There are no valid clusters for any region. Try turning off '<b>Only use sequences that are fully annotated, " +
                    "in frame, and without stop codons</b>' in the comparison options, or changing '<b>A fully annotated region is between...</b>' prior to clustering.");
        }
        progressListener2.beginSubtask("Creating Results");

        // Column widths are 100 for the first column and 0 for the rest, as padInts builds them.
        List<DocumentField> mainTableFields = regionFields(sampleNames, normalizationScaleSelectable);
        BiologicsTableMetaData biologicsTableMetaData = new BiologicsTableMetaData(
                BiologicsTableMetaData.TableContentType.ComparisonSummary, BiologicsTableMetaData.AnalysisType.Comparisons,
                "Summary", "Summary", new ArrayList<>(annotationFields));
        // The summary goes in at index 0, so it is the first table and its name is the one passed
        // to AntibodyComparisonDocument.
        documents.add(0, new BiologicsGeneralTableDocument(biologicsTableMetaData, mainTableFields,
                padInts(mainTableFields.size(), 100),
                null, -1, summaryRows, false));

        String comparisonDocumentName = describeComparison(sampleNames);
        MultipleTableDocument groupByClusterDocument = new AntibodyComparisonDocument(comparisonDocumentName, documents, documents.get(0).getName(), "Region", null);
        // Attaches the combined sequence list. The per-row index lists built in compareRegion hold
        // positions in this list.
        groupByClusterDocument.setSequenceList(associatedSequences.sequences);
        AnnotatedPluginDocument annotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(groupByClusterDocument, progressListener2);
        annotatedDocument.setFieldValue(DocumentField.MOLECULE_TYPE_FIELD, alphabet);
        annotatedDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, options.getDescription());
        if (progressListener2.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        progressListener2.beginSubtask("Saving Results");
        callback.addDocument(annotatedDocument, false, progressListener2);
    }

    private static Double roundValue(double value, boolean filterCounts) {
        // With filterCounts true the value is returned unchanged. Otherwise it is rounded to three
        // decimals by formatting: 1.23456 becomes "1.235" and then 1.235.
        return filterCounts ? boxDouble(value) : Double.parseDouble(String.format("%1.3f", value));
    }

    /**
     * Example: padInts(4, 100) gives [100, 0, 0, 0]. All given values are kept, so the list can be
     * longer than targetSize.
     */
    private static List<Integer> padInts(int targetSize, int... values) {
        List<Integer> intList = new ArrayList<>(targetSize);
        for (int value : values) {
            intList.add(value);
        }
        while(intList.size() < targetSize) {
            intList.add(0);
        }
        return intList;
    }

    /**
     * Example: padBooleans(4, false, true) gives [false, true, false, false].
     */
    private static List<Boolean> padBooleans(int targetSize, boolean... values) {
        List<Boolean> booleanList = new ArrayList<>(targetSize);
        for (boolean value : values) {
            booleanList.add(value);
        }
        while(booleanList.size() < targetSize) {
            booleanList.add(false);
        }
        return booleanList;
    }

    private static String describeComparison(List<String> sampleNames) {
        // Example: ["A", "B"] gives "Comparison of A, B".
        return "Comparison of " + StringUtilities.join(", ", sampleNames);
    }

    /**
     * Removes the first " Annotated & Clustered" only when it does not start the name. "Mouse1
     * Annotated & Clustered 2" becomes "Mouse1 2", while a name that begins with the phrase is
     * returned unchanged.
     */
    private static String stripAnnotationSuffix(MultipleTableDocument document) {
        String name = document.getName();
        int stripIndex = name.indexOf(" Annotated & Clustered");
        return stripIndex > 0 ? name.substring(0, stripIndex) + name.substring(stripIndex + " Annotated & Clustered".length()) : name;
    }

    /**
     * One sample's data for one cluster. As loadClusters fills it, count may be the filtered
     * count, while frequency is always the cluster's full count.
     */
    private static class ClusterStats {
        final double count;
        final double frequency;
        /**
         * Shown in the "Cluster ID" columns; the synthetic stats in length-table rows use -1.
         */
        final int clusterId;
        // Value of the cluster's "Cluster Contents % (Top 100)" field
        private final String contentsPercent;
        /** Sequence indices within the sample's own sequence list */
        final IntList.Array clusterIndices;

        /**
         * fields must not be null. A map without the contents key yields "".
         */
        public ClusterStats(double count, double frequency, int clusterId, Map<String, String> fields, IntList.Array clusterIndices) {
            this.count = count;
            this.frequency = frequency;
            this.clusterId = clusterId;
            this.contentsPercent = fields.getOrDefault("Cluster Contents % (Top 100)", "");
            this.clusterIndices = clusterIndices;
        }
    }

    /**
     * What compareRegion reports to performOperation for one region: the cells of its summary row
     * plus the tables it built.
     */
    private static class ComparisonResult {
        /**
         * Number of clusters with a positive count in every sample.
         */
        private final int clustersInAllSamples;
        /**
         * Number of clusters with a positive count in at least one sample, which is also the
         * number of rows in the main table.
         */
        private final int totalClusters;
        /**
         * Like totalClusters, but also counting clusters that only have a zero count or were moved
         * out by the sero-specificity filter.
         */
        private final int totalClustersBeforeFiltering;
        private final List<SingleTableDocument> documents;
        private final List<Integer> sampleTotals;
        /**
         * The three ratios are second-sample scale over first-sample scale; they are 0 when there
         * are more than two samples and 1 for an empty region.
         */
        private final double medianRatio;
        private final double upperQuartileRatio;
        private final double totalCountRatio;
        private final List<DifferentialExpression.SampleSummary> frequencies;
        private final double[] normalizationScales;
        private List<String> chainNames;

        public ComparisonResult(List<SingleTableDocument> documents, List<Integer> sampleTotals, int clustersInAllSamples,
                                int totalClusters, int totalClustersBeforeFiltering, double medianRatio, double upperQuartileRatio, double totalCountRatio,
                                List<DifferentialExpression.SampleSummary> frequencies, double[] normalizationScales,
                                List<String> chainNames) {
            this.documents = documents;
            this.sampleTotals = sampleTotals;
            this.clustersInAllSamples = clustersInAllSamples;
            this.totalClusters = totalClusters;
            this.totalClustersBeforeFiltering = totalClustersBeforeFiltering;
            this.medianRatio = medianRatio;
            this.upperQuartileRatio = upperQuartileRatio;
            this.totalCountRatio = totalCountRatio;
            this.frequencies = frequencies;
            this.normalizationScales = normalizationScales;
            this.chainNames = chainNames;
        }

        /**
         * Result for a region where no sample had clusters: no tables, ratios and scales of 1, and
         * one null summary per sample, so loops by sample index still see sampleCount entries.
         */
        public static ComparisonResult empty(int sampleCount, List<Integer> sampleTotals) {
            double[] normalizationScales = new double[sampleCount];
            Arrays.fill(normalizationScales, 1);
            List<DifferentialExpression.SampleSummary> nullFrequencies = new ArrayList<>();
            for (int i = 0; i < sampleCount; i++) {
                nullFrequencies.add(null);
            }
            return new ComparisonResult(Collections.emptyList(), sampleTotals, 0, 0, 0, 1, 1, 1,
                    nullFrequencies, normalizationScales, Collections.emptyList());
        }
    }

    /**
     * One output row. key is a cluster name String in the main table or an Integer length in the
     * length table. counts feed the comparison, and normalizedCounts feed the "Count before
     * filtering" columns.
     */
    private static class ComparisonRow {
        private final Object key;
        private final double[] counts;
        private final double[] normalizedCounts;
        private final ClusterStats[] clusterStats;
        private DifferentialExpression.NormalizationResult totalCountNormalization;
        private DifferentialExpression.NormalizationResult medianNormalization;
        private DifferentialExpression.NormalizationResult upperQuartileNormalization;
        private DifferentialExpression.NormalizationResult selectedNormalization;
        /**
         * pValue is the raw value from the selected normalization, and clampedPValue applies
         * MIN_P_VALUE. adjustedPValue is filled in later by createTable, after sorting.
         */
        private double pValue;
        private double clampedPValue;
        private double adjustedPValue;
        /**
         * Positions in the combined sequence list of every sequence behind this row, across all
         * samples.
         */
        private IntList.Array clusterIds;

        public ComparisonRow(Object key, int sampleCount) {
            this.key = key;
            this.counts = new double[sampleCount];
            this.normalizedCounts = new double[sampleCount];
            this.clusterStats = new ClusterStats[sampleCount];
            // Starts with capacity 1 and grows as compareRegion adds the positions of each
            // sample's sequences.
            this.clusterIds = new IntList.Array(1);
        }

        /**
         * i is the sample index. It must be below the sampleCount the row was created with.
         */
        public void setCluster(int i, double count, double normalizedCount, ClusterStats clusterStats) {
            this.counts[i] = count;
            this.normalizedCounts[i] = normalizedCount;
            this.clusterStats[i] = clusterStats;
        }

        /**
         * Computes all three normalizations for every row and keeps the chosen one. The
         * pseudocount argument receives crossResponseThreshold from compareRegion. Median
         * normalization exists only for two samples, and compareRegion rejects
         * MedianOfFrequencyRatios for more samples before building rows, so selectedNormalization
         * is set whenever compareRegion calls this method.
         */
        public void normalize(NormalizationMethod normalizationMethod, double pseudocount,
                              List<DifferentialExpression.SampleSummary> frequencies, boolean twoSamples, double[] totals,
                              double[] totalCountScales, double[] upperQuartileScales, double medianRatio) {
            totalCountNormalization = DifferentialExpression.normalizeWithScales(
                    counts, totalCountScales, totals, pseudocount);
            medianNormalization = twoSamples ? DifferentialExpression.normalizeWithMedianRatio(
                    counts[0], frequencies.get(0), counts[1], frequencies.get(1), medianRatio, pseudocount) : null;
            upperQuartileNormalization = DifferentialExpression.normalizeWithScales(
                    counts, upperQuartileScales, totals, pseudocount);
            // A normalization method without a case here throws IllegalStateException.
            switch (normalizationMethod) {
                case TotalCount:
                    selectedNormalization = totalCountNormalization;
                    break;
                case MedianOfFrequencyRatios:
                    selectedNormalization = medianNormalization;
                    break;
                case TotalCountExcludingUpperQuartile:
                    selectedNormalization = upperQuartileNormalization;
                    break;
                default:
                    throw new IllegalStateException();
            }
            pValue = selectedNormalization.getPValue();
            // Example: a raw value of 1e-45 is stored as 1e-30, while 0.02 stays 0.02.
            clampedPValue = Math.max(pValue, MIN_P_VALUE);
        }
    }

    /**
     * @param samples A list of sample names for which to generate data
     * @param keyField The name of the first column
     * @param includeNormalizedCounts True if the table has "Count before filtering" columns
     * @param includeClusterContents True if the table should include a "Cluster Contents % (Top 100)" field
     * @param keyFieldIsNumeric True if items in the first column are numbers, not strings
     * @return A list of document fields for a multi-sample comparison table
     */
    private List<DocumentField> comparisonFields(List<String> samples, String keyField, boolean includeNormalizedCounts,
                                                 boolean includeClusterContents, boolean keyFieldIsNumeric) {
        // The field order must match the order in which createTable appends cells. Example for
        // samples A and B, not detailed, an inexact region and a string key: key, two Counts, two
        // Normalized Counts, two Frequencies, one fold change, one log2 fold change, Score,
        // P-Value, Adjusted, two Contents, two Cluster IDs, which is 16 fields.
        List<DocumentField> result = new ArrayList<>();
        result.add(keyFieldIsNumeric ? integerField(keyField) : stringField(keyField));
        if (includeNormalizedCounts) {
            for (String sampleName : samples) {
                result.add(doubleField("Count before filtering " + sampleName));
            }
        }
        for (String sampleName : samples) {
            result.add(doubleField("Count " + sampleName));
        }
        for (String sampleName : samples) {
            result.add(doubleField("Normalized Count " + sampleName));
        }
        for (String sampleName : samples) {
            result.add(doubleField("Frequency % " + sampleName));
        }
        // Fold changes compare each later sample with the first, so n samples give n - 1 columns
        // of each kind.
        for (int i = 1; i < samples.size(); i++) {
            result.add(doubleField("Fold Change (FC) Norm. Count " + samples.get(i) + " / " + samples.get(0)));
        }
        for (int i = 1; i < samples.size(); i++) {
            result.add(doubleField("Log2 Fold Change (FC) Norm. Count " + samples.get(i) + " / " + samples.get(0)));
        }
        result.add(doubleField("Score"));
        result.add(doubleField("P-Value"));
        result.add(doubleField("Adjusted P-Value"));
        // Mirrors createTable's isSimple && !isDetailed, so the contents columns appear only when
        // no pre-filter columns do.
        if (includeClusterContents && !includeNormalizedCounts) {
            for (String sampleName : samples) {
                result.add(stringField("Cluster Contents % (Top 100) " + sampleName));
            }
        }
        // Numeric keys are used only for the length table, which has no cluster IDs. This mirrors
        // the !isLength check in createTable.
        if (!keyFieldIsNumeric) {
            for (String sampleName : samples) {
                result.add(integerField("Cluster ID " + sampleName));
            }
        }
        return result;
    }

    /**
     * Compares one region across samples. filterCounts receives the repeated-CDR3 option and
     * selects filtered counts in loadClusters. normalize receives the show-unrounded option and
     * reaches createTable as isUnfiltered. When any sample has clusters, the result holds the main
     * table, plus a length table for nucleotide regions.
     */
    private ComparisonResult compareRegion(List<String> sampleNames, String regionName, List<NextgenBiologicsSummary> inputs,
                                           boolean filterCounts, double seroSpecificityThreshold, NormalizationMethod normalizationMethod,
                                           int minCount, double crossResponseThreshold, double deltaXThreshold, int topResponderThreshold,
                                           boolean normalize, SequenceBundle associatedSequences, ProgressListener progressListener) throws
            DocumentOperationException {
        // A length table is built only for sequence regions that are not inexact cluster regions.
        boolean isNucleotide = NextgenBiologicsAnnotator.isSequenceRegion(regionName) && !NextgenBiologicsInexactClusteringOperation.isInexactClusterRegion(regionName);
        BiologicsTableMetaData.Clusters clustersMetadata = null;
        Set<String> chainNames = new LinkedHashSet<>();

        String lengthTableName = regionName + " Length";

        int sampleCount = inputs.size();
        List<Map<String, ClusterStats>> mainTableClusterDatas = new ArrayList<>();
        List<Set<String>> mainTableClusters = new ArrayList<>();
        List<Map<String, ClusterStats>> lengthTableClusterDatas = new ArrayList<>();
        List<Set<String>> lengthTableClusters = new ArrayList<>();
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, new double[] {1, 9});

        // loadClusters appends one entry per sample, in input order, to each of the four lists.
        loadClusters(inputs, filterCounts, seroSpecificityThreshold, mainTableClusterDatas, mainTableClusters,
                lengthTableClusterDatas, lengthTableClusters, subProgress);

        subProgress.beginNextSubtask("Comparing Samples");

        // Per-sample cluster totals count clusters with a positive count, after any
        // sero-specificity move.
        List<Integer> sampleTotals = mainTableClusters.stream().map(Set::size).collect(Collectors.toList());

        List<Integer> uniqueTotals = lengthTableClusters.stream().map(Set::size).collect(Collectors.toList());
        // When every sample is empty, the method returns before the reductions below, which need
        // at least one set and which start from the first sample's set.
        if (mainTableClusters.stream().allMatch(Set::isEmpty)) {
            return ComparisonResult.empty(sampleCount, sampleTotals);
        }
        // Guava's Sets.union and Sets.intersection return views, so each reduction chains views.
        // The union iterates the first sample's clusters first and then each later sample's new
        // ones, and that order fixes the row index order used below.
        Set<String> usedClusters = mainTableClusters.stream().reduce(Collections.emptySet(), Sets::union);
        Set<String> totalClusters = Stream.concat(lengthTableClusters.stream(), mainTableClusters.stream()).reduce(Collections.emptySet(), Sets::union);
        // Example: A has {x, y} and B has {y, z}, so usedClusters is {x, y, z} and
        // clustersInAllSamples is {y}. totalClusters also adds names found only in the secondary
        // sets.
        Set<String> clustersInAllSamples = mainTableClusters.stream().reduce(mainTableClusters.get(0), Sets::intersection);

        // Each sample's statistics cover only the counts of its own clusters within usedClusters.
        List<DifferentialExpression.SampleSummary> sampleFrequencies = mainTableClusterDatas.stream().map(m -> summarizeFrequencies(m, usedClusters)).collect(Collectors.toList());

        boolean twoSamples = sampleCount == 2;

        // Checked before any rows are built, so ComparisonRow.normalize never has to select a
        // missing median normalization.
        if (!twoSamples && normalizationMethod == NormalizationMethod.MedianOfFrequencyRatios) {
            throw new DocumentOperationException("Normalization method 'Median of frequency ratios' is not supported when comparing more than two samples");
        }

        // isDetailed follows the same rule as normalizationScaleSelectable in performOperation, so
        // the summary and the region tables agree on the extra columns. isSimple marks inexact
        // cluster regions, which get the contents columns.
        boolean isDetailed = filterCounts || seroSpecificityThreshold > 0;
        boolean isSimple = NextgenBiologicsInexactClusteringOperation.isInexactClusterRegion(regionName);
        List<DocumentField> mainTableFieldList = comparisonFields(sampleNames, regionName, isDetailed, isSimple, false);
        List<DocumentField> uniqueTableFieldList = comparisonFields(sampleNames, lengthTableName, isDetailed, isSimple, true);

        // totals holds each sample's summed counts. totalCounts holds each sample's sum excluding
        // the upper quartile.
        double[] totals = new double[sampleCount];
        double[] totalCounts = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            DifferentialExpression.SampleSummary frequency = sampleFrequencies.get(i);
            totals[i] = frequency.getTotal();
            totalCounts[i] = frequency.getTotalExcludingUpperQuartile();
        }
        double[] countTotalScales = DifferentialExpression.computeScales(totals);
        double[] totalCountScales = DifferentialExpression.computeScales(totalCounts);
        // Displayed scales follow the TotalCount choice. Every other method, median included,
        // displays the scales that exclude the upper quartile.
        double[] normalizationScales = normalizationMethod == NormalizationMethod.TotalCount ? countTotalScales : totalCountScales;

        // A minCount of 0 or less falls back to 5. With more than two samples the median ratio
        // stays 0, since median normalization is rejected there.
        double medianRatio = twoSamples ? averageRatio(usedClusters, mainTableClusterDatas.get(0),
                mainTableClusterDatas.get(1), minCount > 0 ? minCount : 5) : 0;
        double totalCountRatio = twoSamples ? countTotalScales[1] / countTotalScales[0] : 0;
        double upperQuartileRatio = twoSamples ? totalCountScales[1] / totalCountScales[0] : 0;

        // Budgets two progress steps per used cluster, one to build its row and one to write it,
        // and four for nucleotide regions, whose length table has at most as many rows as there
        // are clusters.
        CompositeProgressListener mainTableProgressListener =
                new CompositeProgressListener(subProgress, usedClusters.size() * (isNucleotide ? 4 : 2));

        // The first sample's metadata is the reference, and each input, the first included, must
        // be compatible with it. The first non-null cluster metadata found is the one attached to
        // the main table.
        AssociatedSequencesMetadata recordedMetadata = new AssociatedSequencesMetadata(inputs.get(0));

        for (NextgenBiologicsSummary input : inputs) {
            if (!recordedMetadata.isCompatibleWith(new AssociatedSequencesMetadata(input))) {
                throw new DocumentOperationException("Clusters for the region " + regionName +
                        " do not have compatible properties. Please check that your custom clusters of the same name have the same regions.");
            } else {
                BiologicsTableMetaData metaData = BiologicsTableMetaData.getMetaData(input);
                if (metaData != null && clustersMetadata == null) {
                    clustersMetadata = metaData.getClusters();
                }
                if (metaData != null) {
                    chainNames.addAll(metaData.getChainNamesPossiblyPresent());
                }
            }
        }

        List<String> chainNamesList = new ArrayList<>(chainNames);
        List<SingleTableDocument> allTables = new ArrayList<>();
        List<ComparisonRow> mainTableRows = new ArrayList<>();
        Set<Integer> uniqueLengths = new LinkedHashSet<>();

        // Offsets are running sums of the per-input sizes. With sizes [100, 50, 30] they are [0,
        // 100, 150], so index 7 in the second sample becomes position 107.
        List<Integer> sequenceOffsets = new ArrayList<>(associatedSequences.sizes.size());
        int offset = 0;
        List<WeightedCounter> summedHistograms = new ArrayList<>();
        for (int i = 0; i < sampleCount; i++) {
            summedHistograms.add(new WeightedCounter());
            sequenceOffsets.add(offset);
            offset += associatedSequences.sizes.get(i);
        }

        // One index list is appended per row in rowIndex order. Length-table rows fetch lists by
        // that index, which stays valid after createTable sorts mainTableRows in place.
        ListOnDisk clusterIdArrays = new ListOnDisk();
        Map<Integer, IntList.Array> uniqueIndices = new HashMap<>();

        try {
            int rowIndex = 0;
            // Iteration over usedClusters sets rowIndex, so exactly one list must be appended per
            // cluster to keep positions matched.
            for (String clusterName : usedClusters) {
                // The length key is the character length of the cluster name.
                int defLength = clusterName.length();
                uniqueLengths.add(defLength);

                mainTableProgressListener.beginSubtask();
                if (mainTableProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                ComparisonRow row = new ComparisonRow(clusterName, sampleCount);

                for (int i = 0; i < sampleCount; i++) {
                    Map<String, ClusterStats> mainTableDataForInput = mainTableClusterDatas.get(i);
                    Map<String, ClusterStats> lengthTableDataForInput = lengthTableClusterDatas.get(i);
                    ClusterStats clusterData = mainTableDataForInput.get(clusterName);
                    // A sample without the cluster contributes count 0 and null stats, which show
                    // as empty cells later.
                    double count = clusterData != null ? clusterData.count : 0;
                    double frequency = clusterData != null ? clusterData.frequency : 0;
                    if (clusterData != null) {
                        for (int j = 0; j < clusterData.clusterIndices.size(); j++) {
                            row.clusterIds.add(clusterData.clusterIndices.get(j) + sequenceOffsets.get(i));
                        }
                    }
                    ClusterStats lengthClusterData = lengthTableDataForInput.get(clusterName);

                    // The second value is the main-table full count plus the full count of the
                    // same name in the secondary map. loadClusters puts each name in at most one
                    // of the two maps per sample, so only one term is non-zero.
                    row.setCluster(i, count, frequency + (lengthClusterData != null ? lengthClusterData.frequency : 0), clusterData);
                    // Histograms are weighted by count. Two clusters of length 12 with counts 5
                    // and 3 in a sample give 8 at length 12 for that sample.
                    if (count > 0) {
                        summedHistograms.get(i).add(defLength, count);
                    }
                }

                // Records which rows share each length, so a length row can collect their
                // sequences.
                uniqueIndices.putIfAbsent(defLength, new IntList.Array(1));
                uniqueIndices.get(defLength).add(rowIndex);

                clusterIdArrays.append(row.clusterIds);

                row.normalize(normalizationMethod, crossResponseThreshold, sampleFrequencies, twoSamples, totals,
                        countTotalScales, totalCountScales, medianRatio);
                mainTableRows.add(row);
                rowIndex++;
            }
            // Appending has to be finished before the length loop reads lists back by index.
            clusterIdArrays.finishAppending();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        subProgress.setMessageOrThrow("Saving results");
        // createTable sorts mainTableRows by P-value in place and numbers the rows' sequence lists
        // in that order.
        GeneralTableDocument mainTableDocument = createTable(BiologicsTableMetaData.TableContentType.ComparisonCluster,
                regionName, clustersMetadata, chainNamesList, deltaXThreshold, topResponderThreshold, sampleCount,
                sampleFrequencies, mainTableFieldList, isSimple, mainTableRows, false, isDetailed, mainTableProgressListener,
                countTotalScales, normalizationScales, normalize);

        recordedMetadata.applyTo(mainTableDocument);

        allTables.add(mainTableDocument);

        if (isNucleotide) {
            subProgress.setMessageOrThrow("Comparing lengths");
            List<Integer> uniqueLengthsList = new ArrayList<>(uniqueLengths);
            Collections.sort(uniqueLengthsList);
            List<ComparisonRow> uniqueTableRows = new ArrayList<>();

            // Lengths are built in ascending order. createTable later sorts these rows by P-value
            // and then re-sorts the displayed cells by key.
            for (int uniqueLength : uniqueLengthsList) {
                mainTableProgressListener.beginSubtask();
                if (mainTableProgressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                ComparisonRow row = new ComparisonRow(uniqueLength, sampleCount);
                for (int i = 0; i < sampleCount; i++) {
                    double nbClusters = summedHistograms.get(i).get(uniqueLength);

                    // A length row compares the summed counts per sample, so the same value fills
                    // both the count and the pre-filter column. Its synthetic stats carry id -1
                    // and no contents.
                    row.setCluster(i, nbClusters, nbClusters,
                            new ClusterStats(nbClusters, nbClusters, -1, Collections.emptyMap(), new IntList.Array(0)));
                }
                // Collects the sequence positions of every cluster row with this length, looked up
                // by pre-sort row index.
                for (int rowIndex : uniqueIndices.get(uniqueLength).toIntArray()) {
                    row.clusterIds.addAll((IntList) clusterIdArrays.get(rowIndex));
                }
                row.normalize(normalizationMethod, crossResponseThreshold, sampleFrequencies, twoSamples, totals,
                        countTotalScales, totalCountScales, medianRatio);
                uniqueTableRows.add(row);
            }
            subProgress.setMessageOrThrow("Saving lengths");
            GeneralTableDocument uniqueTableDocument = createTable(
                    BiologicsTableMetaData.TableContentType.ComparisonLengths, lengthTableName, null, chainNamesList,
                    deltaXThreshold, topResponderThreshold, sampleCount, sampleFrequencies, uniqueTableFieldList,
                    isSimple, uniqueTableRows, true, isDetailed, mainTableProgressListener, countTotalScales,
                    normalizationScales, normalize);
            recordedMetadata.applyTo(uniqueTableDocument);
            allTables.add(uniqueTableDocument);
        }

        subProgress.setMessageOrThrow("Saving results");

        // totalClusters is the size of usedClusters, while totalClustersBeforeFiltering is the
        // larger union that also covers the secondary sets.
        return new ComparisonResult(allTables, sampleTotals, clustersInAllSamples.size(), usedClusters.size(), totalClusters.size(),
                medianRatio, upperQuartileRatio, totalCountRatio, sampleFrequencies, normalizationScales, chainNamesList);
    }

    /**
     * Builds one comparison table from rows that have already been normalized. isUnfiltered keeps
     * every number at full precision. displayedNormalizationScales supplies the thresholds for the
     * fold-change columns. isLength selects key-text ordering and drops the cluster ID columns.
     */
    private GeneralTableDocument createTable(BiologicsTableMetaData.TableContentType type, String region,
                                             BiologicsTableMetaData.Clusters clustersMetadata, List<String> chainNames, double deltaXThreshold, int topResponderThreshold,
                                             int sampleCount, List<DifferentialExpression.SampleSummary> sampleFrequencies, List<DocumentField> tableFieldList, boolean isSimple,
                                             List<ComparisonRow> tableRows, boolean isLength, boolean isDetailed, CompositeProgressListener progressListener,
                                             double[] normalizationScales, double[] displayedNormalizationScales, boolean isUnfiltered) throws DocumentOperationException {
        try {
            ListOnDisk rowStrings = new ListOnDisk();
            // The in-place sort by raw P-value orders the array passed to adjustPValues, and the
            // adjusted values are written back by position. The sort is stable, so ties keep their
            // earlier order.
            tableRows.sort(Comparator.comparingDouble(r -> r.pValue));
            double[] pValues = new double[tableRows.size()];
            for (int i = 0; i < tableRows.size(); i++) {
                pValues[i] = tableRows.get(i).clampedPValue;
            }
            double[] adjustedPValues = DifferentialExpression.adjustPValues(pValues);
            for (int i = 0; i < tableRows.size(); i++) {
                tableRows.get(i).adjustedPValue = adjustedPValues[i];
            }

            ListOnDisk clusterIds = new ListOnDisk();
            for (ComparisonRow row : tableRows) {
                progressListener.beginSubtask();
                if (progressListener.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                List<Object> vals = new ArrayList<>();
                vals.add(row.key);
                // Spread compares the samples with the lowest and highest normalized counts, using
                // deltaXThreshold as the floor in computeRatio.
                double spread = computeSpread(row.selectedNormalization, deltaXThreshold);

                // Cell blocks follow comparisonFields: pre-filter counts, counts, normalized
                // counts, frequencies, fold changes, log2 fold changes, score and the P-values.
                if (isDetailed) {
                    for (int i = 0; i < sampleCount; i++) {
                        vals.add(formatFrequency(row.normalizedCounts[i], 1, isUnfiltered));
                    }
                }
                for (int i = 0; i < sampleCount; i++) {
                    vals.add(formatFrequency(row.counts[i], 1, isUnfiltered));
                }
                for (int i = 0; i < sampleCount; i++) {
                    vals.add(formatFrequency(row.selectedNormalization.getNormalizedCount(i), 2, isUnfiltered));
                }
                for (int i = 0; i < sampleCount; i++) {
                    // Frequency % is the raw count over the sample's summed count, capped at 100
                    // by percentOf.
                    vals.add(percentOf(row.counts[i], sampleFrequencies.get(i).getTotal(), isUnfiltered));
                }
                for (int i = 1; i < sampleCount; i++) {
                    // Fold change of sample i over sample 0 uses normalized counts, with the
                    // displayed scales as computeRatio thresholds. Normalized counts of 4 and 8
                    // with scales of 1 give deltaX 0, so the ratio is 2.0.
                    vals.add(formatFoldChange(computeRatio(row.selectedNormalization.getNormalizedCount(0), row.selectedNormalization.getNormalizedCount(i), displayedNormalizationScales[0], displayedNormalizationScales[i]), isUnfiltered));
                }
                for (int i = 1; i < sampleCount; i++) {
                    // Log2 of the same ratio to two decimals, so a ratio of 2.0 gives 1.0.
                    vals.add(formatDecimals(Math.log(computeRatio(row.selectedNormalization.getNormalizedCount(0), row.selectedNormalization.getNormalizedCount(i), displayedNormalizationScales[0], displayedNormalizationScales[i])) / Math.log(2), 2, isUnfiltered));
                }
                // The score uses the raw P-value, while the displayed P-value is the clamped one.
                vals.add(computeScore(row.pValue, spread, topResponderThreshold, isUnfiltered));
                vals.add(formatPValue(row.clampedPValue, isUnfiltered));
                vals.add(formatPValue(row.adjustedPValue, isUnfiltered));
                if (isSimple && !isDetailed) {
                    for (int i = 0; i < sampleCount; i++) {
                        vals.add(row.clusterStats[i] != null ? (row.clusterStats[i]).contentsPercent : "");
                    }
                }
                if (!isLength) {
                    for (int i = 0; i < sampleCount; i++) {
                        // A sample without the cluster gets "" instead of an id.
                        vals.add(row.clusterStats[i] != null ? (row.clusterStats[i]).clusterId : "");
                    }
                }
                // Index lists are appended in row order, so list i belongs to row i of rowStrings.
                clusterIds.append(row.clusterIds);
                rowStrings.append(vals);
            }
            clusterIds.finishAppending();
            rowStrings.finishAppending();

            List<List<Object>> sortedTable;
            // Length tables are re-sorted by the text of their key using StringOrder, while the
            // main table keeps its P-value order.
            if (isLength) {
                sortedTable = new ArrayList<>(rowStrings);
                sortedTable.sort((o1, o2) -> StringOrder.compare(o1.get(0).toString(), o2.get(0).toString()));
            } else {
                sortedTable = rowStrings;
            }

            BiologicsTableMetaData biologicsTableMetaData = new BiologicsTableMetaData(
                    type,
                    BiologicsTableMetaData.AnalysisType.Comparisons, region, region, clustersMetadata, chainNames, Map.of());
            // The first column is 150 wide and the rest 0. The boolean list has only its second
            // entry true. The last int argument is 0 for length tables and 1 otherwise.
            GeneralTableDocument document = new BiologicsGeneralTableDocument(
                    biologicsTableMetaData, tableFieldList, padInts(tableFieldList.size(), 150),
                    padBooleans(tableFieldList.size(), false, true), isLength ? 0 : 1, sortedTable, false);
            // Each row's list of positions becomes that row's associated sequences.
            document.setAssociatedSequences(SingleTableDocument.AssociatedSequences.fromIndexLists(clusterIds));
            return document;
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Finds the samples with the lowest and highest normalized counts, ties going to the first
     * index, and returns their ratio in sample order. Counts [10, 2, 40] with deltaX 5 pick
     * indices 1 and 2, and computeRatio(2, 40, 5, 5) shifts both by 3, giving 43/5 = 8.6. Counts
     * [40, 2] give 5/43, about 0.116. The score takes abs(log2), so the direction does not matter
     * there.
     */
    private static double computeSpread(DifferentialExpression.NormalizationResult result, double deltaXThreshold) {
        int left = 0;
        int right = 0;
        for (int i = 1; i < result.getSampleCount(); i++) {
            if (result.getNormalizedCount(i) < result.getNormalizedCount(left)) {
                left = i;
            }
            if (result.getNormalizedCount(i) > result.getNormalizedCount(right)) {
                right = i;
            }
        }
        if (left < right) {
            return computeRatio(result.getNormalizedCount(left), result.getNormalizedCount(right), deltaXThreshold, deltaXThreshold);
        } else {
            return computeRatio(result.getNormalizedCount(right), result.getNormalizedCount(left), deltaXThreshold, deltaXThreshold);
        }
    }

    /**
     * A value within a millionth of a whole number shows as that whole number, e.g. 3.0000004
     * becomes 3.0. Otherwise it is formatted to personCount decimals: 2.5 gives 2500000 against
     * 3000000, so it is formatted and not treated as whole.
     */
    private static Object formatFrequency(double frequency, int personCount, boolean isUnfiltered) {
        // Whole numbers are shown without decimals unless unrounded values are requested
        if (Math.round(frequency * 1000000) == Math.round(frequency) * 1000000 && !isUnfiltered) {
            return (double)Math.round(frequency);
        } else {
            return formatDecimals(frequency, personCount, isUnfiltered);
        }
    }

    private static Object formatDecimals(double frequency, int personCount, boolean isUnfiltered) {
        // personCount is the number of decimals, so 3.14159 with 2 gives 3.14.
        return isUnfiltered ? boxDouble(frequency) : Double.parseDouble(String.format("%1." + personCount + "f", frequency));
    }

    /**
     * Median of count2 / count1 over clusters where both samples reach minCount. With zero
     * thresholds, computeRatio reduces to a plain division. Example with minCount 5: clusters (10,
     * 20), (6, 6) and (3, 100) give ratios 2 and 1, and the third is skipped because 3 < 5.
     * Returns 1 when no cluster qualifies.
     */
    private static double averageRatio(Set<String> usedClusters, Map<String, ClusterStats> map1, Map<String, ClusterStats> map2, int minCount) {
        CountStatistics localStats = new CountStatistics();
        for (String cluster : usedClusters) {
            ClusterStats md1 = map1.get(cluster);
            ClusterStats md2 = map2.get(cluster);
            double count1 = md1 != null ? md1.count : 0;
            double count2 = md2 != null ? md2.count : 0;
            if(count1 >= minCount && count2 >= minCount) {
                localStats.add(computeRatio(count1, count2, 0, 0));
            }
        }
        if(localStats.getCount() == 0) {
            return 1;
        }
        return localStats.getMedian();
    }

    private static Double formatFoldChange(double result, boolean isUnfiltered) {
        // Precision depends on size: 0.0456 becomes 0.046, 12.34 becomes 12.3, and 1.234 becomes
        // 1.23. Unrounded output skips formatting.
        if(isUnfiltered) {
            return boxDouble(result);
        } else if (result < (1.0 / 10))
            return Double.parseDouble(String.format("%1.3f", result));
        else if (result >= 10) {
            return Double.parseDouble(String.format("%1.1f", result));
        } else {
            return Double.parseDouble(String.format("%1.2f", result));
        }
    }



    /**
     * The combined sequence list, plus how many sequences each input contributed, in input order.
     */
    private static class SequenceBundle {
        public final DefaultSequenceListDocument sequences;
        public final List<Integer> sizes;

        public SequenceBundle(DefaultSequenceListDocument document, List<Integer> sizes) {
            this.sequences = document;
            this.sizes = sizes;
        }
    }

    /**
     * Groups the sequences of all inputs into one sequence list, tagging each sequence with the name of the
     * input it comes from, and records how many sequences each input contributed.
     */
    private static SequenceBundle extractSequences(
            List<MultipleTableDocument> input, boolean isProtein, ProgressListener progressListener)
            throws DocumentOperationException {
        // One subtask per input, plus one for grouping.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, input.size() + 1);
        List<Integer> sizes = new ArrayList<>(input.size());
        List<AnnotatedPluginDocument> sequences = new ArrayList<>(input.size());
        for (MultipleTableDocument multipleTable : input) {
            progress.beginSubtask();
            // Copies each sequence as an editable document and sets a "Sample Name" field, coded
            // bxSampleName, to the input's full name. The copy leaves the input's own sequences
            // untouched.
            class SampleNameAdder extends SequenceDocument.Transformer {
                private final String name;
                private final DocumentField sampleNameField = new DocumentField(
                        "Sample Name", "Analysis document that this sequence originally comes from",
                        "bxSampleName", String.class, true, false);

                public SampleNameAdder(String name) {
                    this.name = name;
                }

                @Override
                public SequenceDocument transformSequence(SequenceDocument sequenceDocument) {
                    DefaultSequenceDocument result = SequenceUtilities.createSequenceCopyEditable(sequenceDocument);
                    result.setFieldValue(sampleNameField, name);
                    return result;
                }
            }
            // Uses the document's full name, not the stripped sample name used for columns.
            SequenceDocument.Transformer transformer = new SampleNameAdder(multipleTable.getName());
            DefaultSequenceListDocument fastaCopy = DefaultSequenceListDocument.createNewDocumentByTransformingSequences(
                    multipleTable.getSequenceList(), isProtein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, transformer, progress, true);
            sequences.add(DocumentUtilities.createAnnotatedPluginDocument(fastaCopy));
            // The size is counted from the input's own list for the chosen alphabet. compareRegion
            // turns these sizes into offsets into the combined list.
            sizes.add((isProtein ? multipleTable.getSequenceList().getAminoAcidSequences() : multipleTable.getSequenceList().getNucleotideSequences()).size());
        }
        progress.beginSubtask();
        // Looks up the group-sequences operation by its id and runs it with its default options.
        // It must return exactly one document holding a DefaultSequenceListDocument, or an
        // IllegalStateException is thrown.
        DocumentOperation groupSequences = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation");
        List<AnnotatedPluginDocument> bundledSequenceList = groupSequences.performOperation(sequences, progress, groupSequences.getOptions(sequences));
        if (bundledSequenceList.size() != 1 || !DefaultSequenceListDocument.class.isAssignableFrom(bundledSequenceList.get(0).getDocumentClass())) {
            throw new IllegalStateException("Failed to retrieve associated sequences from input documents");
        }
        return new SequenceBundle((DefaultSequenceListDocument)bundledSequenceList.get(0).getDocument(), sizes);
    }

    private static Double boxDouble(double result) {
        // Autoboxes to Double, so callers can return either boxed or parsed values.
        return result;
    }

    /**
     * Adds the same shift to both counts, just enough to lift whichever is furthest below its
     * threshold up to that threshold. computeRatio(2, 40, 5, 5) gives deltaX 3 and (40 + 3) / (2 +
     * 3) = 8.6. With thresholds 0 and positive counts it is simply count2 / count1.
     */
    private static double computeRatio(double count1, double count2, double deltaXThreshold1, double deltaXThreshold2) {
        double deltaX = Math.max(0, Math.max(deltaXThreshold1 - count1, deltaXThreshold2 - count2));
        return (count2 + deltaX) / (count1 + deltaX);
    }

	private static Double percentOf(double count1, double count2, boolean isUnfiltered) {
        // Clamping caps the result at 100, and a zero total gives 0. Example: 30 of 200 gives
        // 15.0, and 250 of 200 gives 100.0, rounded to two decimals unless unrounded.
        count1 = count1 > count2 ? count2 : count1;
		double result = count2 == 0 ? 0 : count1 * 100 / count2;
		return isUnfiltered ? boxDouble(result) : NextgenBiologicsSummary.roundTo(result, 2);
	}

    /**
     * Precision depends on size: values above 0.99999 show as 1.0, 0.456 as 0.46, 0.0456 as 0.046,
     * 0.00456 as 0.0046, and 0.0004321 is formatted as "4.3e-04", read back as 4.3E-4.
     */
    private static Object formatPValue(double pValue, boolean isUnfiltered) {
        if (isUnfiltered) {
            return boxDouble(pValue);
        } else if (pValue > 0.99999) {
            return 1.0;
        } else if (pValue >= 0.1) {
            return Double.parseDouble(String.format("%1.2f", pValue));
        } else if (pValue >= 0.01) {
            return Double.parseDouble(String.format("%1.3f", pValue));
        } else if (pValue >= 0.001) {
            return Double.parseDouble(String.format("%1.4f", pValue));
        } else {
            return Double.parseDouble(String.format("%1.1e", pValue));
        }
    }

    /**
     * Example with topFactor 10, a P-value of 1e-5 and spread 8: log2 gives 3, significance is 5 /
     * 10 = 0.5, and the score is 1.5. A P-value of 1e-40 is capped at 1e-10, so its significance
     * is 1.
     */
    private Double computeScore(double pvalue, double spread, int topFactor, boolean isUnfiltered) {
        // Score is the absolute log2 spread scaled by the significance, which is normalized to [0, 1]
        double logFactor = Math.abs(Math.log(spread) / Math.log(2));

        // Flooring the P-value at 10^-topFactor keeps significance at most 1, and for P-values up
        // to 1 it is at least 0.
        double maxSignificance = -1 * Math.log(Math.max(Math.pow(10, -topFactor), pvalue)) / Math.log(10);
        double significance = maxSignificance / topFactor;
        assert(significance >= 0 && significance <= 1);

        double result = logFactor * significance;
        // keep values non-negative
        if(result <= 0) result = 0;

        if(isUnfiltered) {
            return result;
        }
        // Rounds to two decimals unless unrounded values were requested.
        return Math.round(result * 100.) / 100.;
    }

    /**
     * Summarizes the counts of clusters present in both the sample's map and presentSets. Clusters
     * the sample lacks are skipped rather than counted as zero, so total, median and the total
     * excluding the upper quartile describe only the sample's own clusters.
     */
    private DifferentialExpression.SampleSummary summarizeFrequencies(Map<String, ClusterStats> data, Set<String> presentSets) {
        CountStatistics localStats = new CountStatistics();
        for (String cluster : presentSets) {
            ClusterStats md = data.get(cluster);
            if (md != null) {
                localStats.add(md.count);
            }
        }
        return new DifferentialExpression.SampleSummary(localStats.getTotal(), localStats.getTotalExcludingUpperQuartile(), localStats.getMedian(), "", Collections.emptyList());
    }

    /**
     * @param summaryDocs Outputs from the Summary Stage of Analysis
     * @param isUnfiltered True to use each cluster's filtered count instead of its full count
     * @param seroSpecificityThreshold Clusters whose count summed over all samples is below this are moved to allRegionData
     * @param regionData A list to which a map of data for each cluster with a positive count in the matching summaryDoc will be added
     * @param presentLocalSets A list to which the set of clusters with a positive count in the matching summaryDoc will be added
     * @param allRegionData A list to which a map of data for the remaining clusters that still have sequences will be added. For comparing region length.
     * @param allPresentLocalSets A list to which the set of those remaining clusters will be added
     * @param progressListener A progress listener for updating on the status of loading the summary documents.
     * @throws DocumentOperationException.Canceled Thrown if the user cancels loading summaries.
     */
    private void loadClusters(List<NextgenBiologicsSummary> summaryDocs, boolean isUnfiltered, double seroSpecificityThreshold,
                              List<Map<String, ClusterStats>> regionData, List<Set<String>> presentLocalSets,
                              List<Map<String, ClusterStats>> allRegionData, List<Set<String>> allPresentLocalSets,
                              ProgressListener progressListener)
            throws DocumentOperationException.Canceled {
        // clusterCounts sums each cluster's count over all samples, so the sero-specificity filter
        // can run only after every sample is loaded.
        CompositeProgressListener subProgress = new CompositeProgressListener(progressListener, summaryDocs.size());
        Map<String, MutableDouble> clusterCounts = new LinkedHashMap<>();
        for (int i = 0; i < summaryDocs.size(); i++) {
            NextgenBiologicsSummary summaryDoc = summaryDocs.get(i);
            subProgress.beginSubtask("Loading Sample " + (i + 1) + " of " + summaryDocs.size());

            Map<String, ClusterStats> localClusters = new LinkedHashMap<>();
            Set<String> presentLocalClusters = new LinkedHashSet<>();
            Map<String, ClusterStats> localClusters2 = new LinkedHashMap<>();
            Set<String> presentLocalClusters2 = new LinkedHashSet<>();

            int sumIndices = 0;
            int totalNumberClusters = summaryDoc.getClusterCount();
            for (NextgenBiologicsSummary.SingleCluster cluster : summaryDoc.getClusters()) {
                subProgress.setProgressOrThrow(sumIndices++, totalNumberClusters);
                double frequency = cluster.getCount();
                // count is the filtered count when isUnfiltered is true and the full count
                // otherwise. frequency is always the full count.
                double count = isUnfiltered ? cluster.filteredCount : cluster.getCount();
                IntList.Array clusterArray = summaryDoc.getSequenceIndices(cluster);
                // A positive count puts a cluster in the main data. A zero count with a positive
                // full count puts it in the secondary data used for lengths. Clusters where both
                // are zero are dropped.
                if (count > 0) {
                    localClusters.put(cluster.name, new ClusterStats(count, frequency, cluster.clusterId, cluster.fields, clusterArray));
                    // Excluded names are stored in the map but kept out of the present set and the
                    // cross-sample sums, so they never become rows or add to any total.
                    if (!NextgenBiologicsSummary.isExcludedFromComparison(cluster.name)) {
                        clusterCounts.computeIfAbsent(cluster.name, k -> new MutableDouble(0)).add(count);
                        presentLocalClusters.add(cluster.name);
                    }
                } else if (frequency > 0) {
                    localClusters2.put(cluster.name, new ClusterStats(count, frequency, cluster.clusterId, cluster.fields, clusterArray));
                    if (!NextgenBiologicsSummary.isExcludedFromComparison(cluster.name)) {
                        presentLocalClusters2.add(cluster.name);
                    }
                }
            }
            regionData.add(localClusters);
            presentLocalSets.add(presentLocalClusters);
            allRegionData.add(localClusters2);
            allPresentLocalSets.add(presentLocalClusters2);
        }
        // Clusters whose count summed over all samples is below the threshold move from the main
        // data to the secondary data in every sample that had them. With threshold 10, counts of 3
        // in A and 4 in B sum to 7, so the cluster moves in both samples.
        if (seroSpecificityThreshold > 0) {
            Set<String> filteredClusters = clusterCounts.entrySet().stream().filter(c -> c.getValue().doubleValue() < seroSpecificityThreshold).map(Map.Entry::getKey).collect(Collectors.toSet());
            for (int i = 0; i < summaryDocs.size(); i++) {
                Map<String, ClusterStats> localClusters = regionData.get(i);
                Set<String> presentLocalClusters = presentLocalSets.get(i);
                Map<String, ClusterStats> localClusters2 = allRegionData.get(i);
                Set<String> presentLocalClusters2 = allPresentLocalSets.get(i);
                for (String cluster : filteredClusters) {
                    // remove returns null for samples that had the cluster only in secondary data
                    // or not at all, and those samples are left unchanged.
                    ClusterStats value = localClusters.remove(cluster);
                    if (value != null) {
                        localClusters2.put(cluster, value);
                        presentLocalClusters.remove(cluster);
                        presentLocalClusters2.add(cluster);
                    }
                }
            }
        }
    }
}
