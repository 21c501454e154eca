/*
 * Compares the clustering results of two or more antibody annotation documents region by region.
 * It produces one multi-table result: a summary table, plus for each comparable region a table of
 * per-cluster counts, normalized counts, frequencies, fold changes, scores and p-values.
 * performOperation first pools each sample's associated sequences and optionally reclusters. It
 * then keeps only regions whose summaries share a single clustering run in every document,
 * reclustering automatically where they do not. For each region, compareRegion loads the filtered
 * clusters, derives sample statistics and normalization scales, and builds one ComparisonRow per
 * cluster name and, for sequence regions, per name length; createTableDocument then sorts, adjusts
 * and formats those rows. Each column builder and its matching row builder must emit values in the
 * same order.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountMap;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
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
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.expressionAnalysis.ExpressionStatistics;
import com.nordedex.plugins.expressionAnalysis.ValueStatistics;
import com.google.common.collect.Sets;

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

public class NextgenBiologicsFrequencyComparison extends DocumentOperation {
    /**
     * Lower bound applied to every p-value before it is shown or passed to p-value adjustment, so
     * a computed p-value of 0 becomes 1e-30 there; the unclamped value is still used for sorting
     * rows and for the score.
     */
    private static final double MIN_FREQUENCY = 1e-30;

    /**
     * Uses the given name both as the field's name and as its code, with an empty description; the
     * integer and double variants below follow the same pattern.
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
     * Builds the Summary table's columns; their order must match the order in which
     * performOperation appends values to each summary row. Example with samples A and B and no
     * filtering: Region, Total Clusters, Clusters in A, Clusters in B, Clusters in Both Samples,
     * Total in A, Total in B, then the three ratio columns. With three or more samples the ratio
     * columns are replaced by one normalization scale per sample.
     */
    static List<DocumentField> summaryColumns(List<String> docNames, boolean includeTotalBeforeFiltering) {
        List<DocumentField> columns = new ArrayList<>();
        columns.add(stringField("Region"));
        // Present only when out-of-frame exclusion or a frequency threshold is active, matching
        // the conditional value that performOperation adds to each row.
        if(includeTotalBeforeFiltering) {
            columns.add(integerField("Total Clusters before filtering"));
        }
        columns.add(integerField("Total Clusters"));
        for (String doc : docNames) {
            columns.add(integerField("Clusters in " + doc));
        }
        columns.add(integerField(docNames.size() == 2 ? "Clusters in Both Samples" : "Clusters in All Samples"));
        for (String doc : docNames)  {
            columns.add(integerField("Total in " + doc));
        }
        // Two samples get three pairwise ratios, one per normalization method. More samples cannot
        // be reduced to a single ratio, so each sample's own scale is listed instead.
        if(docNames.size() == 2) {
            columns.addAll(Arrays.asList(
                doubleField("Total Count Excluding Upper Quartile Normalization Ratio"),
                doubleField("Median Frequency Normalization Ratio"),
                doubleField("Frequency % (Total Count) Normalization Ratio")
            ));
        }
        else {
            for (String doc : docNames) {
                columns.add(doubleField("Normalization scale of " + doc));
            }
        }


        return columns;
    }

    @Override
    public String getUniqueId() {
        return "NextgenBiologicsFrequencyComparison";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions(
                "Biologics Antibody Comparison",
                "Compare",
                com.nordedex.geneious.common.documents.DocumentTypes.ANTIBODY_COMPARISON.documentIcon).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return String.format("Select two or more %s documents to run this operation", com.nordedex.geneious.common.documents.DocumentTypes.ANTIBODY_ANNOTATION.humanReadableName);
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(AntibodyAnnotatorDocument.class, 2, Integer.MAX_VALUE)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... documents) {
        return new NextgenBiologicsFrequencyComparisonOptions(documents);
    }

    public Options getGeneralOptions() {
        return new NextgenBiologicsFrequencyComparisonOptions();
    }

    /**
     * Returns the regions that can be compared directly. Regions that first classify as needing
     * reclustering are reclustered one at a time, each run replacing entries of documents in
     * place. Every region is then classified again, and only regions comparable after that second
     * pass are returned, so a region that is still inconsistent is left out of the comparison.
     */
    private Set<String> findComparableRegions(List<MultipleTableDocument> documents, ProgressListener progressListener) throws DocumentOperationException {
        Set<String> comparable = new LinkedHashSet<>();
        Set<String> needsRecluster = new LinkedHashSet<>();
        classifyRegions(documents, comparable, needsRecluster);

        if(!needsRecluster.isEmpty()) {
            // One progress subtask per region that must be reclustered.
            CompositeProgressListener progressThunker = new CompositeProgressListener(progressListener, needsRecluster.size());
            for (String region : needsRecluster) {
                progressThunker.beginSubtask();
                NextgenBiologicsInexactClusteringOptions reclusterOptions = createReclusterOptions(region);
                reclusterDocuments(documents, reclusterOptions, progressThunker);
            }
        }

        // The first pass result is discarded because reclustering has replaced the documents and
        // may have changed which regions share a run; the second pass's needs-reclustering set is
        // not used.
        comparable.clear();
        classifyRegions(documents, comparable, new LinkedHashSet<>());
        return comparable;
    }

    /**
     * Sorts each region into one of two sets. A region with no recorded clustering run is
     * comparable, and runs that differ across documents need reclustering. A single run makes the
     * region comparable only when every document records exactly that one run for it. Example:
     * documents A and B both record run r1 for CDR3, so CDR3 is comparable; if B has no CDR3
     * table, its lookup is null and CDR3 needs reclustering.
     */
    private void classifyRegions(List<MultipleTableDocument> documents, Set<String> comparable, Set<String> needsReclustering) {
        for(Map.Entry<String, Set<String>> regionClusteringRuns : collectClusteringRuns(documents).entrySet()) {
            String region = regionClusteringRuns.getKey();
            Set<String> clusteringRuns = regionClusteringRuns.getValue();
            if(clusteringRuns.isEmpty()) {
                comparable.add(region);
            }
            else if(clusteringRuns.size() > 1) {
                needsReclustering.add(region);
            } else {
                String clusteringRun = clusteringRuns.iterator().next();
                boolean allDocumentsHaveThisClusteringRun = true;
                for (MultipleTableDocument document : documents) {
                    // Recomputed for each document and each single-run region, rescanning all of
                    // that document's tables every time.
                    Map<String, Set<String>> documentRegionClusteringRuns = collectClusteringRuns(Collections.singletonList(document));
                    Set<String> runsForThisDocument = documentRegionClusteringRuns.get(region);
                    if(runsForThisDocument == null || runsForThisDocument.size() != 1 || !runsForThisDocument.contains(clusteringRun)) {
                        allDocumentsHaveThisClusteringRun = false;
                    }
                }
                if(allDocumentsHaveThisClusteringRun) {
                    comparable.add(region);
                }
                else {
                    needsReclustering.add(region);
                }
            }
        }
    }

    /**
     * Maps each region to the distinct clustering run identifiers found across all given
     * documents, in first-seen order for both regions and runs.
     */
    private Map<String, Set<String>> collectClusteringRuns(List<MultipleTableDocument> documents) {
        Map<String, Set<String>> seqRegionClusteringRuns = new LinkedHashMap<>();
        for (MultipleTableDocument document : documents) {
            addClusteringRuns(document, seqRegionClusteringRuns);
        }
        return seqRegionClusteringRuns;
    }

    /**
     * Only summary tables whose names end in "#Clusters" or "#Genes" count, and the region is the
     * text before the last '#', so "CDR3#Clusters" gives "CDR3". A table without a run identifier
     * still registers its region, with an empty run set.
     */
    private static void addClusteringRuns(MultipleTableDocument doc, Map<String, Set<String>> seqRegionClusteringRuns) {
        for (SingleTableDocument table : doc.getTables()) {
            String name = table.getName();
            if (table instanceof NextgenBiologicsSummary && (name.endsWith("#Clusters") || name.endsWith("#Genes"))) {
                int hash = name.lastIndexOf('#');
                String region = name.substring(0, hash);
                String clusteringRun = (String)table.getFieldValue("clusteringRunUUID");
                Set<String> runs = seqRegionClusteringRuns.computeIfAbsent(region, k -> new LinkedHashSet<>());
                if (clusteringRun != null) {
                    runs.add(clusteringRun);
                }
            }
        }
    }

    /**
     * Parses a region name of the form "<sequence region> <threshold><suffix>", where the suffix
     * marks identity or similarity clustering, into options for a recluster run. Example: "CDR3
     * 90" followed by the identity suffix yields region "CDR3", threshold 90 and identity true. A
     * missing suffix or space raises IllegalStateException, and a non-numeric threshold makes
     * Integer.parseInt throw NumberFormatException.
     */
    private NextgenBiologicsInexactClusteringOptions createReclusterOptions(String region) {
        String identitySuffix = NextgenBiologicsInexactClusteringOperation.getRegionSuffix(true);
        String similaritySuffix = NextgenBiologicsInexactClusteringOperation.getRegionSuffix(false);

        String regionLessSuffix;
        boolean identical;
        if(region.endsWith(identitySuffix)) {
            identical = true;
            regionLessSuffix = identitySuffix;
        }
        else if(region.endsWith(similaritySuffix)) {
            identical = false;
            regionLessSuffix = similaritySuffix;
        }
        else {
            throw new IllegalStateException("Invalid region: " + region + " expected suffix " + identitySuffix + " or " + similaritySuffix);
        }

        // Strips the matched suffix so that the threshold is the last space-separated token.
        String regionWithoutSuffix = region.substring(0, region.length() - regionLessSuffix.length());

        int space = regionWithoutSuffix.lastIndexOf(' ');
        if(space < 0) {
            throw new IllegalStateException("Invalid region: " + region);
        }

        int id = Integer.parseInt(regionWithoutSuffix.substring(space + 1));
        String seqRegion = regionWithoutSuffix.substring(0, space);
        GeneralUtilities.println("automatic recluster: " + region + " for " + seqRegion + " at " + id + " id=" + identical);
        NextgenBiologicsInexactClusteringOptions reclusterOptions = new NextgenBiologicsInexactClusteringOptions();
        reclusterOptions.setThreshold(id);
        reclusterOptions.setRegion(seqRegion);
        reclusterOptions.setIdentity(identical);
        return reclusterOptions;
    }

    /**
     * Runs inexact clustering over all documents together and replaces each list entry with the
     * output at the same index, so callers holding the list see the reclustered documents. The
     * output count must equal the input count; otherwise IllegalStateException is thrown.
     */
    private void reclusterDocuments(List<MultipleTableDocument> documents, NextgenBiologicsInexactClusteringOptions reclusterOptions, ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> input = new ArrayList<>();
        for (MultipleTableDocument document : documents) {
            input.add(DocumentUtilities.createAnnotatedPluginDocument(document));
        }

        List<AnnotatedPluginDocument> output = new NextgenBiologicsInexactClusteringOperation().performOperation(input, progressListener, reclusterOptions);
        if(output.size() != documents.size()) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < output.size(); i++) {
            documents.set(i, (MultipleTableDocument)output.get(i).getDocument());
        }
    }

    /**
     * One summary per document, in document order, so summary index i always refers to sample i.
     */
    private List<NextgenBiologicsSummary> getSummaries(List<MultipleTableDocument> documents, String region) throws DocumentOperationException {
        List<NextgenBiologicsSummary> summaries = new ArrayList<>();
        for (MultipleTableDocument document : documents) {
            summaries.add(getSummary(region, document));
        }
        return summaries;
    }

    /**
     * Finds the region's summary table in one document. A summary stored without all of its rows
     * is rejected, because the counts missing from it would skew the comparison. A document
     * without the region gets an empty summary with a zero total, so it contributes no clusters
     * instead of failing.
     */
    private NextgenBiologicsSummary getSummary(String region, MultipleTableDocument document) throws DocumentOperationException {
        for(SingleTableDocument table : document.getTables()) {
            if(table instanceof NextgenBiologicsSummary && (table.getName().equals(region + "#Clusters") || table.getName().equals(region + "#Genes"))) {
                NextgenBiologicsSummary summary = (NextgenBiologicsSummary)table;
                // Only the exact string "true" passes; any other value, including null, rejects
                // the document.
                if(!"true".equals(summary.getFieldValue("allRowsIncluded"))) {
                    throw new DocumentOperationException("Document '" + document.getName() + "' does not include all clusters which is essential when comparing results. Turn on the '" + "Store limited information for all clusters for later comparison" + "' setting and re-run clustering.");
                }
                return summary;
            }
        }
        try {
            return new NextgenBiologicsSummary(region, Collections.emptyList(), 0.0);
        }
        catch(IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Validates the inputs, pools their sequences, optionally reclusters, then compares every
     * comparable region and assembles the summary table and region tables into one result document
     * passed to the callback. Cancellation is checked after each region and again before saving.
     */
    @Override
    public void performOperation(AnnotatedPluginDocument[] selectedDocuments, ProgressListener progressListener, Options _options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        NextgenBiologicsFrequencyComparisonOptions options = (NextgenBiologicsFrequencyComparisonOptions)_options;
        // A value of zero or less is replaced by 5 when compareRegion computes the median ratio.
        final int MIN_SIZE = options.getMinimumCountForMedianRatio();

        List<MultipleTableDocument> documents = new ArrayList<>(selectedDocuments.length);
        // The alphabet comes from the first document, and anything other than "AA" counts as DNA;
        // every document must resolve to the same value.
        String ALPHABET = "AA".equals(selectedDocuments[0].getFieldValue(DocumentField.MOLECULE_TYPE_FIELD)) ? "AA" : "DNA";
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            documents.add((MultipleTableDocument)doc.getDocument());

            String type = "AA".equals(doc.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD)) ? "AA" : "DNA";
            if(!ALPHABET.equals(type)) {
                throw new DocumentOperationException("Input documents are a mixture of protein- and nucleotide-based analyses. Please select all protein or all nucleotide inputs.");
            }
        }

        NextgenBiologicsInexactClusteringOptions reclusterOptions = options.getReclusterOptions();

        CompositeProgressListener progressThunker;
        // Progress weights are 5 for sequence extraction, 40 for a requested manual recluster, and
        // the remainder for comparison.
        if(reclusterOptions != null) {
            progressThunker = new CompositeProgressListener(progressListener, 5.0, 40.0, 45.0);
        }
        else {
            progressThunker = new CompositeProgressListener(progressListener, 5.0, 95.0);
        }

        progressThunker.beginSubtask("Extracting sequences");

        // Sequences are pooled from the documents as they were selected, before any reclustering
        // replaces list entries.
        SequenceBundle associatedSequences = groupAssociatedSequences(documents, ALPHABET.equals("AA"), progressThunker);

        if(reclusterOptions != null) {
            GeneralUtilities.println("manual recluster on " + reclusterOptions.getRegion());
            progressThunker.beginSubtask("Reclustering");
            reclusterDocuments(documents, reclusterOptions, progressThunker);
        }
        progressThunker.beginSubtask("Comparing");
        progressListener = progressThunker;
        // The comparison phase is split 1:3 between finding comparable regions, which may
        // recluster, and comparing them.
        progressThunker = new CompositeProgressListener(progressListener, 1.0, 3.0);
        Set<String> regions = findComparableRegions(documents, progressThunker);

        progressThunker.beginNextSubtask();

        // Base names label every per-sample column, so two inputs that reduce to the same name
        // would produce duplicate columns and are rejected.
        List<String> docNames = new ArrayList<>();
        for(MultipleTableDocument doc : documents) {
            String name = getDocumentBaseName(doc);
            if(!docNames.contains(name)) {
                docNames.add(name);
            }
            else {
                throw new DocumentOperationException("Two or more input documents have the same name: " + name);
            }
        }

        int numSamples = docNames.size();

        if(regions.isEmpty()) {
            throw new DocumentOperationException("No comparable regions found in " + StringUtilities.humanJoin(docNames));
        }

        List<SingleTableDocument> tableDocs = new ArrayList<>();
        // One subtask per region, plus "Creating Results" and "Saving Results".
        CompositeProgressListener subThunker = new CompositeProgressListener(progressThunker, regions.size() + 2);
        List<List<Object>> rows = new ArrayList<>();

        // When true, the formatting helpers return values unrounded; when false, they round to a
        // fixed number of decimals.
        boolean ROUND_TO_INTEGERS = options.isFullPrecision();

        boolean excludeOutOfFrameSequences = options.isExcludeOutOfFrameSequences();
        NextgenBiologicsFrequencyComparisonOptions.NormalizationMethod normalizationMethod = options.getNormalizationMethod();
        // A disabled threshold is represented as 0, which every later check treats as no
        // threshold.
        double excludeFrequencyBelow = options.isExcludeFrequencyBelow() ? options.getExcludeFrequencyBelow() : 0;
        // Must be computed the same way as in compareRegion, since it decides both the extra
        // summary column and the extra per-sample table columns.
        boolean hasCountBeforeFiltering = excludeOutOfFrameSequences || excludeFrequencyBelow > 0;
        for(String region : regions) {
            subThunker.beginSubtask(region);
            RegionResult regionResult = compareRegion(docNames, region, getSummaries(documents, region), excludeOutOfFrameSequences, excludeFrequencyBelow, normalizationMethod, MIN_SIZE, options.getNormalizationPseudoCount(), options.getFrequencyPseudoCount(), options.getScorePrecision(), ROUND_TO_INTEGERS, associatedSequences, subThunker);
            if(subThunker.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // Values are appended in exactly the order of summaryColumns, so changing one requires
            // changing the other.
            List<Object> summaryRow = new ArrayList<>();
            summaryRow.add(region);
            if(hasCountBeforeFiltering) {
                summaryRow.add(regionResult.numClustersBeforeFiltering);
            }
            summaryRow.add(regionResult.numClusters);
            // Per-sample counts of cluster names kept after filtering.
            summaryRow.addAll(regionResult.totalWithFilteredClusters);
            summaryRow.add(regionResult.clusterInAllSamples);
            for (ExpressionStatistics.SampleStatistics stats : regionResult.sampleStats) {
                // Empty regions carry null statistics, which are shown as a total of 0.
                summaryRow.add(stats != null ? (int)Math.round(stats.getTotal()) : 0);
            }
            if(numSamples == 2) {
                summaryRow.add(formatDoubleWithScale(regionResult.upperQuartileScale, ROUND_TO_INTEGERS));
                summaryRow.add(formatDoubleWithScale(regionResult.medianFrequencyScale, ROUND_TO_INTEGERS));
                summaryRow.add(formatDoubleWithScale(regionResult.totalCountScale, ROUND_TO_INTEGERS));
            }
            else {
                for (int i = 0; i < regionResult.sampleNormalizationScales.length; i++) {
                    summaryRow.add(formatDoubleWithScale(regionResult.sampleNormalizationScales[i], ROUND_TO_INTEGERS));
                }
            }

            tableDocs.addAll(regionResult.tableDocs);
            rows.add(summaryRow);
        }
        // Reached only when every region came back empty, because a non-empty region always adds
        // at least its main table.
        if(tableDocs.isEmpty()) {
            throw new DocumentOperationException("<html>There are no valid clusters for any region. Try turning off '<b>Only use sequences that are fully annotated, in frame, and without stop codons</b>' in the comparison options, or changing '<b>A fully annotated region is between...</b>' prior to clustering.");
        }
        subThunker.beginSubtask("Creating Results");

        List<DocumentField> summaryColumns = summaryColumns(docNames, hasCountBeforeFiltering);
        // The summary table goes first, so its name is the one passed to the result document.
        tableDocs.add(0, new GeneralTableDocument("Summary", summaryColumns, intListOf(summaryColumns.size(), 100), null, -1, rows, false));


        String name = describeComparison(docNames);
        MultipleTableDocument resultDocument = new AntibodyComparisonDocument(name, tableDocs, tableDocs.get(0).getName(), "Region", null);
        // The pooled sequences are what the sequence indices stored in each table refer to.
        resultDocument.setAssociatedSequences(associatedSequences.sequences);
        AnnotatedPluginDocument annotatedResult = DocumentUtilities.createAnnotatedPluginDocument(resultDocument, subThunker);
        annotatedResult.setFieldValue(DocumentField.MOLECULE_TYPE_FIELD, ALPHABET);
        annotatedResult.setFieldValue(DocumentField.DESCRIPTION_FIELD, options.getResultDescription());

        if (subThunker.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        subThunker.beginSubtask("Saving Results");
        callback.addDocument(annotatedResult, false, subThunker);
    }

    /**
     * When halfDecimal is true the value passes through unchanged; otherwise it is rounded to
     * three decimals by formatting and re-parsing, e.g. 1.23456 becomes 1.235.
     */
    private static Double formatDoubleWithScale(double d, boolean halfDecimal) {
        return halfDecimal ? boxDouble(d) : Double.parseDouble(String.format("%1.3f", d));
    }

    /**
     * Returns the given values followed by zeros up to numSamples entries; intListOf(4, 100) gives
     * [100, 0, 0, 0]. Callers pass the column count as numSamples.
     */
    private static List<Integer> intListOf(int numSamples, int ... values) {
        List<Integer> list = new ArrayList<>(numSamples);
        for (int value : values) {
            list.add(value);
        }
        while(list.size() < numSamples) {
            list.add(0);
        }
        return list;
    }

    /**
     * Same padding with false: booleanListOf(4, false, true) gives [false, true, false, false].
     */
    private static List<Boolean> booleanListOf(int numSamples, boolean ... values) {
        List<Boolean> list = new ArrayList<>(numSamples);
        for (boolean value : values) {
            list.add(value);
        }
        while(list.size() < numSamples) {
            list.add(false);
        }
        return list;
    }

    private static String describeComparison(List<String> docNames) {
        return "Comparison of " + StringUtilities.join(", ", docNames);
    }

    /**
     * Removes the first occurrence of " Annotated & Clustered" unless it starts the name, so "S1
     * Annotated & Clustered copy" becomes "S1 copy".
     */
    private static String getDocumentBaseName(MultipleTableDocument document) {
        String docName = document.getName();
        int markerIndex = docName.indexOf(" Annotated & Clustered");
        if(markerIndex > 0) {
            docName = docName.substring(0, markerIndex) +  docName.substring(markerIndex + " Annotated & Clustered".length());
        }
        return docName;
    }


    /**
     * Per-sample figures for one cluster name. count is the read count used for comparison (the
     * clean count when out-of-frame sequences are excluded), and frequency is the cluster's full
     * count. sequenceIndexes are the sample-local indices of the cluster's sequences.
     */
    private static class ClusterStats {
        final double count;
        final double frequency;
        final int clusterId;
        private final String primarySequenceFrequency;
        private final String clusterContents;
        final IntList.Array sequenceIndexes;

        public ClusterStats(double count, double frequency, int clusterID, Map<String, String> tableFields, IntList.Array sequenceIndexes) {
            this.count = count;
            this.frequency = frequency;
            this.clusterId = clusterID;
            // Missing table values default to an empty string, so table cells built from them are
            // never null.
            this.primarySequenceFrequency = tableFields.getOrDefault("Primary Sequence Frequency %", "");
            this.clusterContents = tableFields.getOrDefault("Cluster Contents %", "");
            this.sequenceIndexes = sequenceIndexes;
        }
    }

    /**
     * Holds everything performOperation needs to write one summary row and append a region's
     * tables.
     */
    private static class RegionResult {
        private final int clusterInAllSamples;
        private final int numClusters;
        private final int numClustersBeforeFiltering;
        private final List<SingleTableDocument> tableDocs;
        private final List<Integer> totalWithFilteredClusters;
        private final double medianFrequencyScale;
        private final double upperQuartileScale;
        private final double totalCountScale;
        private final List<ExpressionStatistics.SampleStatistics> sampleStats;
        private final double[] sampleNormalizationScales;

        public RegionResult(List<SingleTableDocument> tableDocs, List<Integer> totalWithFilteredClusters, int clusterInAllSamples, int numClusters, int numClustersBeforeFiltering, double medianFrequencyScale, double upperQuartileScale, double totalCountScale, List<ExpressionStatistics.SampleStatistics> sampleStats, double[] sampleNormalizationScales) {
            this.tableDocs = tableDocs;
            this.totalWithFilteredClusters = totalWithFilteredClusters;

            this.clusterInAllSamples = clusterInAllSamples;
            this.numClusters = numClusters;
            this.numClustersBeforeFiltering = numClustersBeforeFiltering;
            this.medianFrequencyScale = medianFrequencyScale;
            this.upperQuartileScale = upperQuartileScale;
            this.totalCountScale = totalCountScale;

            this.sampleStats = sampleStats;
            this.sampleNormalizationScales = sampleNormalizationScales;
        }

        /**
         * Used when no sample keeps any cluster for the region. It gives no tables, zero cluster
         * counts, neutral scales of 1.0, and one null statistics entry per sample, so the summary
         * still gets one total per sample.
         */
        public static RegionResult emptyResult(int numSamples, List<Integer> totalWithFilteredClusters) {
            double[] normalizationScales = new double[numSamples];
            Arrays.fill(normalizationScales, 1.0);
            List<ExpressionStatistics.SampleStatistics> emptyStats = new ArrayList<>();
            for (int i = 0; i < numSamples; i++) {
                emptyStats.add(null);
            }
            return new RegionResult(Collections.<SingleTableDocument>emptyList(), totalWithFilteredClusters, 0, 0, 0, 1.0, 1.0, 1.0, emptyStats, normalizationScales);
        }
    }

    /**
     * One output row, either a cluster name or a length, with each sample's values at that
     * sample's document index. All three comparison results are computed for every row, and
     * normalizedResult points at the one chosen in the options.
     */
    private static class ComparisonRow {
        private final String name;
        private final double[] counts;
        private final double[] countsBeforeFiltering;
        private final ClusterStats[] stats;
        private ExpressionStatistics.ComparisonResult totalCountResult;
        private ExpressionStatistics.ComparisonResult medianRatios;
        private ExpressionStatistics.ComparisonResult upperQuartileResult;
        private ExpressionStatistics.ComparisonResult normalizedResult;
        private double pValue;
        private double clampedPValue;
        private double adjustedPValue;
        private IntList.Array sequenceIndices;

        public ComparisonRow(String seq, int numTables) {
            this.name = seq;
            counts = new double[numTables];
            countsBeforeFiltering = new double[numTables];
            stats = new ClusterStats[numTables];
            sequenceIndices = new IntList.Array(1);
        }

        /**
         * total is the compared count and effectiveTotal the count before filtering; clusterStats
         * is null when the sample lacks the name.
         */
        public void setValues(int table, double total, double effectiveTotal, ClusterStats clusterStats) {
            counts[table] = total;
            countsBeforeFiltering[table] = effectiveTotal;
            stats[table] = clusterStats;
        }

        /**
         * Computes every comparison for the row. The median-ratio result exists only for two
         * samples. compareRegion rejects median-ratio normalization with more samples before any
         * row is normalized, so normalizedResult is not left null on that path. The chosen
         * result's p-value is stored both raw and clamped to MIN_FREQUENCY.
         */
        public void normalize(NextgenBiologicsFrequencyComparisonOptions.NormalizationMethod normalizationMethod, double pseudoCount, List<ExpressionStatistics.SampleStatistics> sampleStats, boolean is2Samples, double[] sampleTotalsBeforeFiltering, double[] sampleNormalizationScales, double[] upperQuartileScales, double medianFrequencyRatio) {
            totalCountResult = ExpressionStatistics.compareCounts(counts, sampleNormalizationScales, sampleTotalsBeforeFiltering, pseudoCount);
            medianRatios = is2Samples ? ExpressionStatistics.compareByMedianRatio(counts[0], sampleStats.get(0), counts[1], sampleStats.get(1), medianFrequencyRatio, pseudoCount) : null;
            upperQuartileResult = ExpressionStatistics.compareCounts(counts, upperQuartileScales, sampleTotalsBeforeFiltering, pseudoCount);
            switch (normalizationMethod) {
                case TotalCount:
                    normalizedResult = totalCountResult;
                    break;
                case MedianOfFrequencyRatios:
                    normalizedResult = medianRatios;
                    break;
                case TotalCountExcludingUpperQuartile:
                    normalizedResult = upperQuartileResult;
                    break;
                default:
                    throw new IllegalStateException();
            }
            pValue = normalizedResult.getPValue();
            clampedPValue = Math.max(pValue, MIN_FREQUENCY);
        }
    }

    /**
     * Columns of a region or length table, in the same order as the values createTableDocument
     * appends. Fold-change columns compare each later sample with the first; for A, B, C they are
     * "B / A" and "C / A". Cluster-contents columns appear only at cluster level without
     * filtering, and cluster-ID columns are left out of length tables.
     */
    private List<DocumentField> buildComparisonColumns(List<String> docNames, String region, boolean hasCountBeforeFiltering, boolean isClusterLevel, boolean isLengthRegion) {
        List<DocumentField> columns = new ArrayList<>();

        columns.add(stringField(region));
        if(hasCountBeforeFiltering) {
            for (String doc : docNames) {
                columns.add(doubleField("Count before filtering " + doc));
            }
        }
        for (String doc : docNames) {
            columns.add(doubleField("Count " + doc));
        }
        for (String doc : docNames) {
            columns.add(doubleField("Normalized Count " + doc));
        }
        for (String doc : docNames) {
            columns.add(doubleField("Frequency % " + doc));
        }
        for (int i = 1; i < docNames.size(); i++) {
            columns.add(doubleField("Fold Change (FC) Norm. Count " + docNames.get(i) + " / " + docNames.get(0)));
        }
        for (int i = 1; i < docNames.size(); i++) {
            columns.add(doubleField("Log2 Fold Change (FC) Norm. Count " + docNames.get(i) + " / " + docNames.get(0)));
        }
        columns.add(doubleField("Score"));
        columns.add(doubleField("P-Value"));
        columns.add(doubleField("Adjusted P-Value"));

        if(isClusterLevel && !hasCountBeforeFiltering) {
            for (String doc : docNames) {
                columns.add(stringField("Cluster Contents % " + doc));
            }
        }

        if(!isLengthRegion) {
            for (String doc : docNames) {
                columns.add(integerField("Cluster ID " + doc));
            }
        }
        return columns;
    }

    /**
     * Compares one region across samples. It loads and filters clusters, then derives per-sample
     * statistics and normalization scales from the kept counts. It builds a ComparisonRow per
     * cluster name, and for sequence regions that are not cluster regions also one per name
     * length. It returns the tables plus the counts and scales needed for the summary row.
     */
    private RegionResult compareRegion(List<String> docNames, String region, List<NextgenBiologicsSummary> summaries, boolean excludeOutOfFrameSequences, double excludeFrequencyBelow, NextgenBiologicsFrequencyComparisonOptions.NormalizationMethod normalizationMethod, int MIN_SIZE_FOR_MEDIAN_RATIO, double normalizationPseudoCount, double frequencyPseudoScale, int scorePrecision, boolean ROUND_TO_INTEGERS, SequenceBundle associatedSequences, ProgressListener progressListener) throws DocumentOperationException {
        // Length comparison applies only to sequence regions, where the cluster name is the
        // sequence itself, so its length is meaningful.
        boolean compareLengths = NextgenBiologicsAnnotator.isSequenceRegion(region) && !NextgenBiologicsInexactClusteringOperation.isClusterRegion(region);
        String lengthRegion = region + " Length";

        int numSamples = summaries.size();
        List<Map<String, ClusterStats>> sampleToNameToClusterStats = new ArrayList<>();
        List<Set<String>> sampleToClusterSeqs = new ArrayList<>();

        List<Map<String, ClusterStats>> sampleToNameToFilteredClusterStats = new ArrayList<>();
        List<Set<String>> sampleToFilteredClusterSeqs = new ArrayList<>();

        // Progress is split 1:9 between loading clusters and comparing.
        CompositeProgressListener thunker = new CompositeProgressListener(progressListener, 1.0, 9.0);

        loadSampleClusters(summaries, excludeOutOfFrameSequences, excludeFrequencyBelow, sampleToNameToClusterStats, sampleToClusterSeqs, sampleToNameToFilteredClusterStats, sampleToFilteredClusterSeqs, thunker);

        thunker.beginNextSubtask("Comparing Samples");

        List<Integer> clustersPerSample = sampleToClusterSeqs.stream().map(Set::size).collect(Collectors.toList());
        List<Integer> filteredClustersPerSample = sampleToFilteredClusterSeqs.stream().map(Set::size).collect(Collectors.toList());

        // Checked on the kept name sets only, so a region whose clusters were all filtered out is
        // also reported as empty.
        boolean allSamplesAreEmpty = sampleToClusterSeqs.stream().allMatch(Set::isEmpty);
        if(allSamplesAreEmpty) {
            return RegionResult.emptyResult(numSamples, clustersPerSample);
        }

        // Union of kept names in sample order. Guava's union view iterates the first set, then the
        // second set's new elements, so row order follows first appearance. Special clusters never
        // appear here, because loadSampleClusters keeps them out of the name sets.
        Set<String> allClusterNames = sampleToClusterSeqs.stream().reduce(Collections.emptySet(), Sets::union);

        // Adds names present only among filtered-out clusters, giving the "before filtering"
        // cluster count.
        Set<String> allClusterNamesBeforeFilter = Stream.concat(sampleToFilteredClusterSeqs.stream(), sampleToClusterSeqs.stream()).reduce(Collections.emptySet(), Sets::union);

        // Names kept in every sample, found by intersecting from sample 0's set.
        Set<String> clusterNamesInAllSamples = sampleToClusterSeqs.stream().reduce(sampleToClusterSeqs.get(0), Sets::intersection);

        // Statistics come from kept counts only, so the totals exclude filtered reads.
        List<ExpressionStatistics.SampleStatistics> sampleStats = sampleToNameToClusterStats.stream().map(stringStatsMap -> aggregateStats(stringStatsMap, allClusterNames)).collect(Collectors.toList());

        boolean is2Samples = numSamples == 2;
        if(!is2Samples && normalizationMethod == NextgenBiologicsFrequencyComparisonOptions.NormalizationMethod.MedianOfFrequencyRatios) {
            throw new DocumentOperationException("Normalization method 'Median of frequency ratios' is not supported when comparing more than two samples");
        }
        boolean hasCountBeforeFiltering = excludeOutOfFrameSequences || excludeFrequencyBelow > 0;

        boolean isClusterLevel = NextgenBiologicsInexactClusteringOperation.isClusterRegion(region);
        List<DocumentField> comparisonColumns = buildComparisonColumns(docNames, region, hasCountBeforeFiltering, isClusterLevel, false);
        List<DocumentField> lengthComparisonColumns = buildComparisonColumns(docNames, lengthRegion, hasCountBeforeFiltering, isClusterLevel, true);

        double[] sampleTotalsBeforeFiltering = new double[numSamples];
        double[] sampleUpperQuartileBeforeFiltering = new double[numSamples];

        for (int i = 0; i < numSamples; i++) {
            ExpressionStatistics.SampleStatistics stat = sampleStats.get(i);
            sampleTotalsBeforeFiltering[i] = stat.getTotal();
            sampleUpperQuartileBeforeFiltering[i] = stat.getTotalExcludingUpperQuartile();
        }

        double[] totalCountNormScales = ExpressionStatistics.normalizationScales(sampleTotalsBeforeFiltering);
        double[] normFactorUpperQ = ExpressionStatistics.normalizationScales(sampleUpperQuartileBeforeFiltering);
        // Total-count scales are used when that method is chosen, and both other methods use the
        // upper-quartile scales here. These scales are the fold-change floors and the per-sample
        // scales reported in the summary.
        double[] sampleNormalizationScales = normalizationMethod == NextgenBiologicsFrequencyComparisonOptions.NormalizationMethod.TotalCount ? totalCountNormScales : normFactorUpperQ;

        // Ratios are the second sample's value over the first's and exist only for two samples.
        // With more samples they are 0 and never shown, because the summary then lists per-sample
        // scales.
        double medianFrequencyRatio = is2Samples ? computeMedianRatio(allClusterNames, sampleToNameToClusterStats.get(0), sampleToNameToClusterStats.get(1), MIN_SIZE_FOR_MEDIAN_RATIO > 0 ? MIN_SIZE_FOR_MEDIAN_RATIO : 5) : 0;
        double totalCountRatio = is2Samples ? totalCountNormScales[1] / totalCountNormScales[0] : 0;
        double upperQuartileScale = is2Samples ? normFactorUpperQ[1] / normFactorUpperQ[0] : 0;

        // Budgets two subtasks per name (building the row, then writing it), doubled when lengths
        // are compared; there are never more distinct lengths than names, so this is an upper
        // bound.
        CompositeProgressListener thunker2 = new CompositeProgressListener(thunker, allClusterNames.size() * (compareLengths ? 4 : 2));

        // All samples must share the first summary's cluster settings, which are then applied to
        // each output table.
        ClusterSettings clusterSettings = new ClusterSettings(summaries.get(0));
        for (NextgenBiologicsSummary summary : summaries) {
            if(!clusterSettings.isCompatibleWith(new ClusterSettings(summary))) {
                throw new DocumentOperationException("Clusters for the region " + region + " do not have compatible properties. Please check that your custom clusters of the same name have the same regions.");
            }
        }

        List<SingleTableDocument> tableDocs = new ArrayList<>();
        List<ComparisonRow> rows = new ArrayList<>();
        Set<Integer> lengths = new LinkedHashSet<>();
        List<Integer> associatedSequenceOffsets = new ArrayList<>(associatedSequences.sampleSequenceCounts.size());

        // Offsets shift each sample's local sequence indices past the sequences of earlier
        // samples. Example: sample counts [100, 50, 80] give offsets [0, 100, 150], so index 7 in
        // the third sample becomes 157.
        int offset = 0;
        List<CountMap> sampleLengthDistributions = new ArrayList<>();
        for (int i = 0; i < numSamples; i++) {
            sampleLengthDistributions.add(new CountMap());
            associatedSequenceOffsets.add(offset);
            offset += associatedSequences.sampleSequenceCounts.get(i);
        }
        // Per-row sequence indices stored in insertion order and looked up by rowIndex when
        // building length rows; createTableDocument later reorders rows but not this list.
        ListOnDisk rowSequenceIndices = new ListOnDisk();
        Map<Integer, IntList.Array> rowIndicesSharingLengths = new HashMap<>();
        try {
            int rowIndex = 0;
            for (String name : allClusterNames) {
                // The length is the length of the cluster name string.
                int len = name.length();
                lengths.add(len);

                thunker2.beginSubtask();

                if (thunker2.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                ComparisonRow row = new ComparisonRow(name, numSamples);
                for (int i = 0; i < numSamples; i++) {
                    Map<String, ClusterStats> nameToStats = sampleToNameToClusterStats.get(i);
                    Map<String, ClusterStats> nameToClusterStatsBeforeFiltering = sampleToNameToFilteredClusterStats.get(i);

                    ClusterStats stats = nameToStats.get(name);
                    double numReads = stats != null ? stats.count : 0;
                    double freq = stats != null ? stats.frequency : 0;
                    if(stats != null) {
                        for (int j = 0; j < stats.sequenceIndexes.size(); j++) {
                            row.sequenceIndices.add(stats.sequenceIndexes.get(j) + associatedSequenceOffsets.get(i));
                        }
                    }
                    ClusterStats filteredClusterStats = nameToClusterStatsBeforeFiltering.get(name);
                    // Adds the full count of the name's filtered entry, if any. A filtered name
                    // therefore still shows its count before filtering, while its compared count
                    // stays 0.
                    freq += filteredClusterStats != null ? filteredClusterStats.frequency : 0;
                    row.setValues(i, numReads, freq, stats);
                    // Only kept reads feed the length distribution.
                    if(numReads > 0) {
                        final CountMap sampleLengthDistribution = sampleLengthDistributions.get(i);
                        sampleLengthDistribution.add(len, numReads);
                    }
                }
                rowIndicesSharingLengths.putIfAbsent(len, new IntList.Array(1));
                rowIndicesSharingLengths.get(len).add(rowIndex);
                rowSequenceIndices.append(row.sequenceIndices);

                // Total-count scales go to the total-count comparison and upper-quartile scales to
                // the upper-quartile one, whichever method is chosen.
                row.normalize(normalizationMethod, normalizationPseudoCount, sampleStats, is2Samples, sampleTotalsBeforeFiltering, totalCountNormScales, normFactorUpperQ, medianFrequencyRatio);
                rows.add(row);
                ++rowIndex;
            }
            rowSequenceIndices.finishAppending();
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        thunker.setMessage("Saving results");
        GeneralTableDocument mainTable = createTableDocument(region, frequencyPseudoScale, scorePrecision, numSamples, sampleStats, comparisonColumns, isClusterLevel, rows, false, hasCountBeforeFiltering, thunker2, totalCountNormScales, sampleNormalizationScales, ROUND_TO_INTEGERS);
        clusterSettings.applyToDocument(mainTable);
        tableDocs.add(mainTable);

        if(compareLengths) {
            thunker.setMessage("Comparing lengths");
            List<Integer> orderedLengths = new ArrayList<>(lengths);
            Collections.sort(orderedLengths);

            rows = new ArrayList<>();
            for (int rawLenInt : orderedLengths) {
                thunker2.beginSubtask();

                if (thunker2.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }
                // Length rows use the same value for count and count before filtering. They carry
                // cluster id -1 and no table values, so any cluster-contents cells are blank.
                ComparisonRow lengthRow = new ComparisonRow(rawLenInt + "", numSamples);
                for (int i = 0; i < numSamples; i++) {
                    double numReads = sampleLengthDistributions.get(i).getCount(rawLenInt);
                    lengthRow.setValues(i, numReads, numReads, new ClusterStats(numReads, numReads, -1, Collections.<String, String>emptyMap(), new IntList.Array(0)));
                }
                // Every length in orderedLengths came from a name, so its entry in
                // rowIndicesSharingLengths exists; the length row gathers the sequences of all
                // clusters with that length.
                for (int rowIndexThisLen : rowIndicesSharingLengths.get(rawLenInt).toIntArray()) {
                    lengthRow.sequenceIndices.addAll((IntList)rowSequenceIndices.get(rowIndexThisLen));
                }
                lengthRow.normalize(normalizationMethod, normalizationPseudoCount, sampleStats, is2Samples, sampleTotalsBeforeFiltering, totalCountNormScales, normFactorUpperQ, medianFrequencyRatio);
                rows.add(lengthRow);
            }
            thunker.setMessage("Saving lengths");
            GeneralTableDocument lengthTable = createTableDocument(lengthRegion, frequencyPseudoScale, scorePrecision, numSamples, sampleStats, lengthComparisonColumns, isClusterLevel, rows, true, hasCountBeforeFiltering, thunker2, totalCountNormScales, sampleNormalizationScales, ROUND_TO_INTEGERS);
            clusterSettings.applyToDocument(lengthTable);
            tableDocs.add(lengthTable);
        }
        thunker.setMessage("Saving results");
        // totalWithFilteredClusters receives the per-sample kept-name counts. numClusters receives
        // the kept union, and numClustersBeforeFiltering the union that also includes filtered
        // names.
        return new RegionResult(tableDocs, clustersPerSample, clusterNamesInAllSamples.size(), allClusterNames.size(), allClusterNamesBeforeFilter.size(), medianFrequencyRatio, upperQuartileScale, totalCountRatio, sampleStats, sampleNormalizationScales);
    }

    /**
     * Turns rows into a disk-backed table. Rows are sorted by raw p-value ascending, which
     * reorders the caller's list. The clamped p-values are adjusted in that order and written back
     * by position, so the sort must come first.
     */
    private GeneralTableDocument createTableDocument(String region, double frequencyPseudoScale, int scorePrecision, int numSamples, List<ExpressionStatistics.SampleStatistics> sampleStats, List<DocumentField> comparisonColumns, boolean isClusterLevel, List<ComparisonRow> rows, boolean isLengthTable, boolean hasCountBeforeFiltering, CompositeProgressListener thunker2, double[] totalCountNormScales, double[] sampleNormalizationScales, boolean ROUND_TO_INTEGERS) throws DocumentOperationException {
        try {
            ListOnDisk tableLines = new ListOnDisk();
            rows.sort(Comparator.comparingDouble(comparisonRow -> ((ComparisonRow) comparisonRow).pValue));
            double[] pvals = new double[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                ComparisonRow row = rows.get(i);
                pvals[i] = row.clampedPValue;
            }
            double[] adjustedPvals = ExpressionStatistics.adjustPValues(pvals);
            for (int i = 0; i < rows.size(); i++) {
                ComparisonRow row = rows.get(i);
                row.adjustedPValue = adjustedPvals[i];
            }
            ListOnDisk sequenceIndices = new ListOnDisk();
            for (ComparisonRow row : rows) {
                thunker2.beginSubtask();

                if (thunker2.isCanceled()) {
                    throw new DocumentOperationException.Canceled();
                }

                List<Object> tableRow = new ArrayList<>();
                tableRow.add(row.name);

                // Ratio between the largest and smallest normalized counts, used only for the
                // score.
                double freqRatio = minMaxRatio(row.normalizedResult, frequencyPseudoScale);

                if(hasCountBeforeFiltering) {
                    for (int i = 0; i < numSamples; i++) {
                        tableRow.add(formatValue(row.countsBeforeFiltering[i], 1, ROUND_TO_INTEGERS));
                    }
                }
                for (int i = 0; i < numSamples; i++) {
                    tableRow.add(formatValue(row.counts[i], 1, ROUND_TO_INTEGERS));
                }
                for (int i = 0; i < numSamples; i++) {
                    tableRow.add(formatValue(row.normalizedResult.getNormalizedCount(i), 2, ROUND_TO_INTEGERS));
                }
                for (int i = 0; i < numSamples; i++) {
                    tableRow.add(percentOf(row.counts[i], sampleStats.get(i).getTotal(), ROUND_TO_INTEGERS));
                }
                for (int i = 1; i < numSamples; i++) {
                    // Fold change of each later sample against the first, with each sample's
                    // normalization scale as its floor in adjustedRatio. Example: normalized
                    // counts 0 and 4 with scales 1.2 and 0.8 give (4 + 1.2) / (0 + 1.2), about
                    // 4.33.
                    tableRow.add(formatFrequency(adjustedRatio(row.normalizedResult.getNormalizedCount(0), row.normalizedResult.getNormalizedCount(i), sampleNormalizationScales[0], sampleNormalizationScales[i]), ROUND_TO_INTEGERS));
                }
                for (int i = 1; i < numSamples; i++) {
                    // Log2 of the same ratio, computed as natural log divided by ln 2; 4.33 gives
                    // about 2.11.
                    tableRow.add(formatDecimals(Math.log(adjustedRatio(row.normalizedResult.getNormalizedCount(0), row.normalizedResult.getNormalizedCount(i), sampleNormalizationScales[0], sampleNormalizationScales[i])) / Math.log(2), 2, ROUND_TO_INTEGERS));
                }
                tableRow.add(computeScore(row.pValue, freqRatio, scorePrecision, ROUND_TO_INTEGERS));
                tableRow.add(formatPValue(row.clampedPValue, ROUND_TO_INTEGERS));
                tableRow.add(formatPValue(row.adjustedPValue, ROUND_TO_INTEGERS));
                if (isClusterLevel && !hasCountBeforeFiltering) {
                    for (int i = 0; i < numSamples; i++) {
                        // Blank when the sample lacks the cluster.
                        tableRow.add(row.stats[i] != null ? row.stats[i].clusterContents : "");
                    }
                }
                if (!isLengthTable) {
                    for (int i = 0; i < numSamples; i++) {
                        tableRow.add(row.stats[i] != null ? row.stats[i].clusterId : "");
                    }
                }
                // Sequence indices and table lines are appended in the same iteration, one entry
                // each per row.
                sequenceIndices.append(row.sequenceIndices);
                tableLines.append(tableRow);
            }
            sequenceIndices.finishAppending();
            tableLines.finishAppending();
            List results;
            // Length tables are copied into memory and reordered by natural string order of their
            // first column, so "9" sorts before "10"; region tables keep p-value order.
            if (isLengthTable) {
                results = new ArrayList<>(tableLines);
                Collections.sort(results, (Comparator<List>) (l1, l2) -> com.natural.sorting.NaturalOrder.compareStrings(((l1).get(0)).toString(), ((l2).get(0)).toString()));
            } else {
                results = tableLines;
            }
            GeneralTableDocument table = new GeneralTableDocument(region, comparisonColumns, intListOf(comparisonColumns.size(), 150), booleanListOf(comparisonColumns.size(), false, true), isLengthTable ? 0 : 1, results, false);
            table.setSequenceAssociations(SingleTableDocument.AssociatedSequences.fromSequenceIndices(sequenceIndices));
            return table;
        }
        catch(IOException e2) {
            throw new DocumentOperationException(e2);
        }
    }

    /**
     * Finds the samples with the lowest and highest normalized count, the first index winning
     * ties, and returns their ratio with the pseudo count as floor. When the minimum comes from an
     * earlier sample the ratio is max over min, otherwise min over max; computeScore takes the
     * absolute log, so only the magnitude matters there. With all counts equal and positive, both
     * indices are 0 and the ratio is 1.
     */
    private static double minMaxRatio(ExpressionStatistics.ComparisonResult data, double pseudoCount) {
        int minIndex = 0, maxIndex = 0;
        for (int i = 1; i < data.getSampleCount(); i++) {
            if(data.getNormalizedCount(i) < data.getNormalizedCount(minIndex)) {
                minIndex = i;
            }
            if(data.getNormalizedCount(i) > data.getNormalizedCount(maxIndex)) {
                maxIndex = i;
            }
        }
        double freqRatio;
        if(minIndex < maxIndex) {
            freqRatio = adjustedRatio(data.getNormalizedCount(minIndex), data.getNormalizedCount(maxIndex), pseudoCount, pseudoCount);
        }
        else {
            freqRatio = adjustedRatio(data.getNormalizedCount(maxIndex), data.getNormalizedCount(minIndex), pseudoCount, pseudoCount);
        }
        return freqRatio;
    }

    /**
     * Without full precision, a value within 1e-6 of an integer is returned as that integer, e.g.
     * 3.0000001 becomes 3.0. Other values are rounded by formatDecimals, e.g. 2.46 with precision
     * 1 becomes 2.5. With full precision the value passes through formatDecimals unchanged.
     */
    private static Object formatValue(double d, int defaultPrecision, boolean ROUND_TO_INTEGERS) {
        if(Math.round(d * 1e6) == Math.round(d) * 1000000 && !ROUND_TO_INTEGERS) {
            return (double) Math.round(d);
        }
        else {
            return formatDecimals(d, defaultPrecision, ROUND_TO_INTEGERS);
        }
    }

    /**
     * Rounds by formatting to the given number of decimals and parsing the text back.
     */
    private static Object formatDecimals(double d, int decimals, boolean ROUND_TO_INTEGERS) {
        return ROUND_TO_INTEGERS ? boxDouble(d) : Double.parseDouble(String.format("%1." + decimals + "f", d));
    }



    /**
     * Takes, for each cluster counted at least minClusterSize in both samples, the plain ratio of
     * sample-two count over sample-one count, and returns the median of those ratios. Example with
     * minimum 5: counts (10, 20), (6, 6), (8, 4), (3, 100) give ratios 2, 1 and 0.5, so the median
     * is 1; the last pair is skipped. If no cluster qualifies the ratio is 1.
     */
    private static double computeMedianRatio(Set<String> allClusterNames, Map<String, ClusterStats> sample1Map, Map<String, ClusterStats> sample2Map, int minClusterSize) {
        ValueStatistics allCounts = new ValueStatistics();
        for (String clusterName : allClusterNames) {
            ClusterStats stats1 = sample1Map.get(clusterName);
            ClusterStats stats2 = sample2Map.get(clusterName);
            double count1 = stats1 != null ? stats1.count : 0;
            double count2 = stats2 != null ? stats2.count : 0;
            if (count1 >= minClusterSize && count2 >= minClusterSize) {
                allCounts.add(adjustedRatio(count1, count2, 0, 0));
            }
        }

        double medianFrequencyRatio = allCounts.size() == 0 ? 1 : allCounts.median();
        return medianFrequencyRatio;
    }

    /**
     * The number of decimals depends on magnitude: three below 0.1, one at 10 or more, two
     * otherwise. Examples: 0.04567 becomes 0.046, 3.14159 becomes 3.14, and 12.36 becomes 12.4.
     */
    private static Double formatFrequency(double d, boolean ROUND_TO_INTEGERS) {
        if (ROUND_TO_INTEGERS) {
            return boxDouble(d);
        } else if (d < 0.1) {
            return Double.parseDouble(String.format("%1.3f", d));
        } else if (d >= 10) {
            return Double.parseDouble(String.format("%1.1f", d));
        } else {
            return Double.parseDouble(String.format("%1.2f", d));
        }
    }

    /**
     * Pooled sequences plus each sample's sequence count in input order, which compareRegion turns
     * into index offsets.
     */
    private static class SequenceBundle {
        public final DefaultSequenceListDocument sequences;
        public final List<Integer> sampleSequenceCounts;

        public SequenceBundle(DefaultSequenceListDocument document, List<Integer> sampleSequenceCounts) {
            this.sequences = document;
            this.sampleSequenceCounts = sampleSequenceCounts;
        }
    }

    /**
     * Copies each document's associated sequences, tagging every copy with a "Sample Name" field
     * set to the document's full name. It then merges all tagged lists with the group-sequences
     * operation looked up by its identifier. The count recorded per sample is the number of
     * amino-acid or nucleotide sequences, matching the requested alphabet. Exactly one
     * sequence-list result is required; anything else raises IllegalStateException.
     */
    private static NextgenBiologicsFrequencyComparison.SequenceBundle groupAssociatedSequences(List<MultipleTableDocument> documents, boolean isProtein, ProgressListener listener) throws DocumentOperationException {
        // One subtask per document, plus one for the grouping step.
        CompositeProgressListener aggListener = new CompositeProgressListener(listener, documents.size() + 1);
        List<AnnotatedPluginDocument> taggedDocuments = new ArrayList<>(documents.size());

        List<Integer> sampleSequenceCounts = new ArrayList<>(documents.size());

        for (MultipleTableDocument doc : documents) {
            aggListener.beginSubtask();

            final String docName = doc.getName();
            SequenceDocument.Transformer tagSampleName = new SequenceDocument.Transformer() {
                private final String sampleName = docName;
                private final DocumentField sampleNameField = new DocumentField("Sample Name", "Analysis document that this sequence originally comes from", "bxSampleName", String.class, true, false);

                @Override
                public SequenceDocument transformSequence(SequenceDocument sequence) {
                    DefaultSequenceDocument sampleSequence = SequenceUtilities.createSequenceCopyEditable(sequence);
                    sampleSequence.setFieldValue(this.sampleNameField, this.sampleName);
                    return sampleSequence;
                }
            };
            AnnotatedPluginDocument taggedDocument = DocumentUtilities.createAnnotatedPluginDocument(
                    DefaultSequenceListDocument.createNewDocumentByTransformingSequences(doc.getAssociatedSequences(), isProtein ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, tagSampleName, aggListener, true));
            taggedDocuments.add(taggedDocument);

            sampleSequenceCounts.add((isProtein ? doc.getAssociatedSequences().getAminoAcidSequences() : doc.getAssociatedSequences().getNucleotideSequences()).size());
        }

        aggListener.beginSubtask();
        DocumentOperation groupSeqs = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.GroupSequencesDocumentOperation");
        Options options = groupSeqs.getOptions(taggedDocuments);
        List<AnnotatedPluginDocument> result = groupSeqs.performOperation(taggedDocuments, aggListener, options);
        if(result.size() != 1 || !DefaultSequenceListDocument.class.isAssignableFrom(result.get(0).getDocumentClass())) {
            throw new IllegalStateException("Failed to retrieve associated sequences from input documents");
        }
        DefaultSequenceListDocument associatedSequences = (DefaultSequenceListDocument) result.get(0).getDocument();
        return new NextgenBiologicsFrequencyComparison.SequenceBundle(associatedSequences, sampleSequenceCounts);
    }

    /**
     * Autoboxes the value unchanged; the full-precision branches of the formatters use it.
     */
    private static Double boxDouble(double d) {
        return d;
    }

    /**
     * Returns val2 over val1 after adding the smallest non-negative pseudo count that lifts val1
     * to at least pseudoMin and val2 to at least pseudoDelta. Example: val1 = 0 and val2 = 5 with
     * floors 1 and 1 give a pseudo count of 1 and (5 + 1) / (0 + 1) = 6. val1 = 3 and val2 = 6
     * with the same floors need none and give 2. With floors of 0 it is a plain ratio.
     */
    private static double adjustedRatio(double val1, double val2, double pseudoMin, double pseudoDelta) {
        double diff1 = pseudoMin - val1;
        double diff2 = pseudoDelta - val2;
        double pseudoCount = Math.max(0, Math.max(diff1, diff2));
        return (val2+pseudoCount) / (val1+pseudoCount);
    }

    /**
     * Caps num at total, so the percentage never exceeds 100, and returns 0 when total is 0.
     * Otherwise the result is rounded to two decimals unless full precision is kept; 25 of 200
     * gives 12.5.
     */
    private static Double percentOf(double num, double total, boolean ROUND_TO_INTEGERS) {
        if(num > total) {
            num = total;
        }
        double percent = total == 0 ? 0 : (num * 100) / total;
        if(ROUND_TO_INTEGERS) {
            return boxDouble(percent);
        }
        else {
            return NextgenBiologicsSummary.round(percent, 2);
        }
    }

    /**
     * Shows more digits as p shrinks. Values above 0.99999 become 1.0; from 0.1 up keep two
     * decimals, from 0.01 three, from 0.001 four. Smaller values keep two significant digits in
     * scientific form, e.g. 0.0456 becomes 0.046 and 0.000123 becomes 1.2E-4.
     */
    private static Object formatPValue(double p, boolean ROUND_TO_INTEGERS) {
        if (ROUND_TO_INTEGERS) {
            return boxDouble(p);
        } else if (p > .99999) {
            return 1.0;
        } else if (p >= 0.1) {
            return Double.parseDouble(String.format("%1.2f", p));
        } else if (p >= 0.01) {
            return Double.parseDouble(String.format("%1.3f", p));
        } else if (p >= 0.001) {
            return Double.parseDouble(String.format("%1.4f", p));
        } else {
            return Double.parseDouble(String.format("%1.1e", p));
        }
    }

    /**
     * The first parameter is the row's raw p-value. Example: with scorePrecision 3, p = 0.001
     * gives a weight of -log10(0.001) / 3 = 1, and a ratio of 4 gives log2 = 2, so the score is
     * 2.0. Any p-value below 10^-scorePrecision is floored there, capping the weight at 1, and p =
     * 1 gives weight 0. Without full precision the score is rounded to two decimals.
     */
    private Double computeScore(double score, double freqRatio, int scorePrecision, boolean ROUND_TO_INTEGERS) {
        // absolute log2 frequency change, weighted by how improbable the p-value is on a 0..1 scale
        double DesiredChange = Math.abs(Math.log(freqRatio) / Math.log(2));
        double improbabilityofobtaining = -Math.log(Math.max(Math.pow(10, -scorePrecision), score)) / Math.log(10) / scorePrecision;
        assert improbabilityofobtaining >= 0 && improbabilityofobtaining <= 1;
        double rawScore = DesiredChange * improbabilityofobtaining;
        if(rawScore <= 0) {
            rawScore = 0.0;
        }
        return ROUND_TO_INTEGERS ? rawScore : (Math.round(rawScore * 100.0) / 100.0);
    }

    /**
     * Computes the total, the total excluding the upper quartile, and the median over this
     * sample's kept counts for names in allClusterNames. Names the sample lacks are skipped rather
     * than counted as zero, so the median covers present clusters only.
     */
    private ExpressionStatistics.SampleStatistics aggregateStats(Map<String, ClusterStats> sampleStats, Set<String> allClusterNames) {
        ValueStatistics allCounts = new ValueStatistics();
        for (String clusterName : allClusterNames) {
            ClusterStats stats = sampleStats.get(clusterName);
            if(stats != null) {
                allCounts.add(stats.count);
            }
        }
        double total = allCounts.total();
        double totalExcludingUpperQuartile = allCounts.totalExcludingUpperQuartile();
        double median = allCounts.median();
        return new ExpressionStatistics.SampleStatistics(total, totalExcludingUpperQuartile, median, "", Collections.emptyList());
    }

    /**
     * Fills each of the four output lists with one entry per summary, in summary order. A cluster
     * is kept when its compared count is positive, or recorded as filtered when only its full
     * count is. With out-of-frame exclusion the compared count is the clean count, so a cluster
     * whose reads are all out of frame lands among the filtered ones. Special cluster names are
     * stored in the maps but never in the name sets.
     */
    private void loadSampleClusters(List<NextgenBiologicsSummary> summaries, boolean excludeOutOfFrameSequences, double excludeFrequencyBelow, List<Map<String, ClusterStats>> sampleToNameToClusterStats, List<Set<String>> sampleToClusterSeqs, List<Map<String, ClusterStats>> sampleToNameToFilteredClusterStats, List<Set<String>> sampleToFilteredClusterSeqs, ProgressListener progressListener) throws DocumentOperationException.Canceled {
        final CompositeProgressListener thunker = new CompositeProgressListener(progressListener, summaries.size());

        Map<String, MutableDouble> clusterFrequencyAcrossSamples = new LinkedHashMap<>();

        for (int sampleIndex = 0; sampleIndex < summaries.size(); sampleIndex++) {
            NextgenBiologicsSummary summary = summaries.get(sampleIndex);
            thunker.beginSubtask("Loading Sample " + (sampleIndex + 1) + " of " + summaries.size());
            Map<String, ClusterStats> clusterStats = new LinkedHashMap<>();
            Set<String> clusterSeqs = new LinkedHashSet<>();

            Map<String, ClusterStats> filteredClusterStats = new LinkedHashMap<>();
            Set<String> filteredClusterSeqs = new LinkedHashSet<>();

            int totalClusters = summary.getClusterCount();
            int completed = 0;
            for (NextgenBiologicsSummary.SingleCluster cluster : summary.getClusters()) {
                // A true return from setProgress means cancellation was requested.
                if(thunker.setProgress(completed++, totalClusters)) {
                    throw new DocumentOperationException.Canceled();
                }

                double effectiveTotal = cluster.count;
                double numReads = excludeOutOfFrameSequences ? cluster.cleanCount : cluster.count;
                IntList.Array clusterIndices = summary.getSequenceIndices(cluster);

                if(numReads > 0) {
                    clusterStats.put(cluster.sequence, new ClusterStats(numReads, effectiveTotal, cluster.clusterId, cluster.tableValues, clusterIndices));
                    if (!NextgenBiologicsSummary.isSpecialClusterName(cluster.sequence)) {
                        // Running cross-sample totals of compared counts, used by the frequency
                        // threshold below.
                        MutableDouble clusterTotal = clusterFrequencyAcrossSamples.computeIfAbsent(cluster.sequence, (s) -> new MutableDouble(0.0));
                        clusterTotal.add(numReads);
                        clusterSeqs.add(cluster.sequence);
                    }
                }
                else if(effectiveTotal > 0) {
                    filteredClusterStats.put(cluster.sequence, new ClusterStats(numReads, effectiveTotal, cluster.clusterId, cluster.tableValues, clusterIndices));
                    if (!NextgenBiologicsSummary.isSpecialClusterName(cluster.sequence)) {
                        filteredClusterSeqs.add(cluster.sequence);
                    }
                }
            }
            sampleToNameToClusterStats.add(clusterStats);
            sampleToClusterSeqs.add(clusterSeqs);

            sampleToNameToFilteredClusterStats.add(filteredClusterStats);
            sampleToFilteredClusterSeqs.add(filteredClusterSeqs);
        }

        // A cluster whose compared counts, summed over all samples, fall below the threshold is
        // moved from kept to filtered in every sample that kept it. Example: threshold 10 with 4
        // reads in A and 3 in B gives 7, so the cluster is filtered in both. Special names are
        // never summed, so they are never moved.
        if(excludeFrequencyBelow > 0) {
            Set<String> clustersBelowFreqThresh = clusterFrequencyAcrossSamples.entrySet().stream().filter(e -> e.getValue().doubleValue() < excludeFrequencyBelow).map(e -> e.getKey()).collect(Collectors.toSet());
            for (int sampleIndex = 0; sampleIndex < summaries.size(); sampleIndex++) {
                Map<String, ClusterStats> clusterStats = sampleToNameToClusterStats.get(sampleIndex);
                Set<String> clusterNames = sampleToClusterSeqs.get(sampleIndex);

                Map<String, ClusterStats> filteredClusterStats = sampleToNameToFilteredClusterStats.get(sampleIndex);
                Set<String> filteredClusterNames = sampleToFilteredClusterSeqs.get(sampleIndex);
                for (String cluster : clustersBelowFreqThresh) {
                    ClusterStats stats = clusterStats.remove(cluster);
                    if(stats != null) {
                        filteredClusterStats.put(cluster, stats);
                        clusterNames.remove(cluster);
                        filteredClusterNames.add(cluster);
                    }
                }
            }
        }
    }
}
