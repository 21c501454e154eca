/*
 * Reclusters the region sequences of antibody annotation documents by similarity or identity and
 * returns reclustered copies of those documents. performOperation either passes every selected
 * document to clusterDocuments at once, so all of them share one clustering and one run UUID, or
 * calls it once per document. clusterDocuments reads each document's all-sequences rows into a
 * ClusterAccumulator and clusters the pooled regions with SequenceClusterer. For each document it
 * then adapts the shared ClusterSet and builds three things: cluster metadata
 * (buildClusterMetaData, mergeClusterGroups), a summary table (buildSummary, describeCluster,
 * buildAssociatedSequences) and a widened all-sequences table (buildAllSequencesTable). The static
 * suffix helpers define the names of the generated tables and columns.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData.AnalysisType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Performs clustering for a "Biologics - Similarity Clustering" option.
 */
@SuppressWarnings({"WeakerAccess", "unchecked"})
public class NextgenBiologicsInexactClusteringOperation extends DocumentOperation {
    // Keys of the map describeCluster builds for each cluster, in the order its LinkedHashMap
    // stores them; describeColumn gives each of these keys its help text.
    public static final String PRIMARY_CLUSTER_PERCENT = "Primary Exact Cluster %";
    public static final String CLUSTER_CONTENTS_PERCENT_TOP_100 = "Cluster Contents % (Top 100)"; // percent of top 100
    public static final String CLUSTER_CONTENTS_TOP_100 = "Cluster Contents (Top 100)";
    public static final String NUMBER_OF_EXACT_CLUSTERS = "# Exact Clusters"; // count of distinct sequences
    public static final String EVENNESS = "Evenness";
    // Appended to an output document name at most once, because clusterDocuments checks endsWith
    // before adding it.
    public static final String RECLUSTERED_SUFFIX = " (Reclustered)";

    // Returns the help text for one of the summary column names above, or an empty string for any
    // other name. The flag only switches the wording between clones and sequences:
    // PRIMARY_CLUSTER_PERCENT with true ends in "% of total clones in the inexact cluster".
    public static String describeColumn(String columnName, boolean summarySheetHasRelativeAbundanceValues) {
        String clonesOrSequences = summarySheetHasRelativeAbundanceValues ? "clones" : "sequences";
        if (columnName.equals(PRIMARY_CLUSTER_PERCENT)) {
            return "The frequency of the most common exact cluster from within the inexact cluster, shown as a % of total " + clonesOrSequences + " in the inexact cluster";
        } else if (columnName.equals(EVENNESS)) {
            return "This describes how even the cluster is. The value is calculated using Pielou's evenness index, which goes" +
                    " from 0 (uneven) to 1 (even). A cluster heavily skewed towards a dominant representative sequence will have a score " +
                    "closer to 0, while a cluster where each sequence within the cluster is found at similar abundances would have a value closer to 1.";
        } else if (columnName.equals(NUMBER_OF_EXACT_CLUSTERS)) {
            return "This column gives the number of unique sequences that are included in the inexact cluster.";
        } else if (columnName.equals(CLUSTER_CONTENTS_TOP_100)) {
            return "This column lists the different amino acid sequences that make up an inexact cluster and the count for " +
                    "each of these sequences.";
        } else if (columnName.equals(CLUSTER_CONTENTS_PERCENT_TOP_100)) {
            return "This column lists the different nucleotide or amino acid sequences that make up an inexact cluster and the " +
                    "percentage each unique sequence makes up of the cluster as a % of total " + clonesOrSequences + " in the inexact cluster";
        } else {
            return "";
        }
    }

    public String getUniqueId() {
        return "BiologicsInexactClustering";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics - Similarity Clustering", "", com.nordedex.geneious.common.documents.c.e.documentIcon)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    public String getHelp() {
        return "";
    }

    // Accepts one or more AntibodyAnnotatorDocument inputs; clusterDocuments casts each input's
    // getDocument() to that class without a check, relying on this signature.
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(AntibodyAnnotatorDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(DocumentOperationInput documentOperationInput) {
        return new NextgenBiologicsInexactClusteringOptions(documentOperationInput.getInputDocumentsArray());
    }

    public Options getGeneralOptions() {
        return new NextgenBiologicsInexactClusteringOptions();
    }

    public List<AnnotatedPluginDocument> performOperation(
            AnnotatedPluginDocument[] annotatedDocuments,
            ProgressListener progressListener,
            Options _options) throws DocumentOperationException {
        // The cast holds because getOptions and getGeneralOptions both return this options type.
        NextgenBiologicsInexactClusteringOptions options = (NextgenBiologicsInexactClusteringOptions) _options;
        // Separate mode calls clusterDocuments once per document, so each document is clustered
        // only against its own rows and gets its own run UUID; otherwise all documents are pooled
        // into one clustering.
        if (options.isClusterDocumentsSeparately()) {
            // One equal-weight subtask per document; each clusterDocuments call reports into the
            // subtask begun just before it.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, annotatedDocuments.length);
            List<AnnotatedPluginDocument> results = new ArrayList<>();
            for (AnnotatedPluginDocument document : annotatedDocuments) {
                compositeProgress.beginSubtask();
                long start = Logs.start();
                results.addAll(clusterDocuments(Collections.singletonList(document), options, compositeProgress));
                Logs.duration(start, 0, "inexactCluster on region " + options.getRegionName() + " at threshold " + options.getThreshold() + " identity=" + options.getClusteringMethod());
            }
            return results;
        } else {
            return clusterDocuments(Arrays.asList(annotatedDocuments), options, progressListener);
        }
    }

    // Reports whether a table name ends with any suffix methodSuffix can produce, trying each
    // method with both values of the style flag and of the count flag. The identity-by-count
    // method is skipped in the relative-abundance style because methodSuffix throws for that pair.
    // In that style the generated suffix depends on whether a test is running, so only the suffix
    // of the current mode is recognised.
    public static boolean hasMethodSuffix(String tableName) {
        for (InexactClusteringMethod inexactClusteringMethod : InexactClusteringMethod.values()) {
            for (boolean disableClones : new boolean[] {false, true}) {
                if (disableClones && inexactClusteringMethod == InexactClusteringMethod.ByIdentityCount) {
                    continue;
                }

                for (boolean plural : new boolean[] {false, true}) {
                    if (tableName.endsWith(methodSuffix(inexactClusteringMethod, disableClones, plural))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Builds the ending of a clustering table name. In the older style (flag false) a by-count
    // method gives " Mismatch)" when singular is true and " Mismatches)" otherwise, and a percent
    // method gives "% Identity)" or "% Similarity)". In the relative-abundance style the
    // parenthesis is dropped, singular is ignored, and outside tests "%" becomes " Percent",
    // giving " Percent Identity".
    public static String methodSuffix(InexactClusteringMethod inexactClusteringMethod, boolean summarySheetHasRelativeAbundanceValues, boolean singular) {
        // This pair is rejected with an IllegalArgumentException, and hasMethodSuffix skips it so
        // it never reaches this point.
        if (summarySheetHasRelativeAbundanceValues && inexactClusteringMethod == InexactClusteringMethod.ByIdentityCount) {
            throw new IllegalArgumentException("Identity by count was introduced after we switched style");
        }

        if (summarySheetHasRelativeAbundanceValues) {
            String result = "% " + (inexactClusteringMethod.isIdentity() ? "Identity" : "Similarity");
            if (!TestGeneious.isRunningTest()) {
                result = result.replace("%", " Percent");
            }
            return result;
        } else if (inexactClusteringMethod.isByCount()) {
            return singular ? " Mismatch)" : " Mismatches)";
        } else {
            return "% " + (inexactClusteringMethod.isIdentity() ? "Identity" : "Similarity") + ")";
        }
    }

    // Goes between the region name and the threshold. In the older style, region CDR3 with
    // threshold 2 and a by-count method becomes "CDR3 (2 Mismatches)". In the relative-abundance
    // style, 90 with identity becomes "CDR3 90 Percent Identity" outside tests.
    public static String suffixSeparator(boolean summarySheetHasRelativeAbundanceValues) {
        return summarySheetHasRelativeAbundanceValues ? " " : " (";
    }

    // Collects, for one document, the region text and cell count of every clustered row plus three
    // per-row flags. The four lists are parallel: position k in each refers to the k-th row passed
    // to addRow, so they must only grow together through addRow.
    static class ClusterAccumulator {

        List<NamedIndex> clusters = new ArrayList<>();
        List<Boolean> hasFullyAnnotated = new ArrayList<>();
        List<Boolean> hasInFrameFullyAnnotated = new ArrayList<>();
        List<Boolean> hasWithoutStopCodon = new ArrayList<>();
        /**
         * True when the all-sequences table has the cell-count field; clusterDocuments later uses
         * it to decide whether clone totals are offered in the summary.
         */
        public final boolean hasCellCounts;
        /**
         * These three hold row positions of the flag columns, or -1 when the table lacks that
         * column, in which case the flag is recorded as false for every row.
         */
        private int fullyAnnotatedColumn;
        private int inFrameFullyAnnotated;
        private int musStopCodonInFrameFullyAnnotated;


        public ClusterAccumulator(int fullyAnnotatedColumn, int inFrameFullyAnnotated, int musStopCodonInFrameFullyAnnotated, boolean hasCellCounts) {
            this.fullyAnnotatedColumn = fullyAnnotatedColumn;
            this.inFrameFullyAnnotated = inFrameFullyAnnotated;
            this.musStopCodonInFrameFullyAnnotated = musStopCodonInFrameFullyAnnotated;
            this.hasCellCounts = hasCellCounts;
        }

        /**
         * Records one row: the region text with its cell count (1 when the table has no cell
         * counts), and whether each of the three flag columns holds "Yes".
         */
        public void addRow(String region, Iterable<Object> row, int cellCount) {
            clusters.add(new NamedIndex(region,cellCount));
            hasFullyAnnotated.add(isColumnYes(fullyAnnotatedColumn, row));
            hasInFrameFullyAnnotated.add(isColumnYes(inFrameFullyAnnotated, row));
            hasWithoutStopCodon.add(isColumnYes(musStopCodonInFrameFullyAnnotated, row));
        }

        /**
         * A negative index means the column is absent, so the flag is false without reading the
         * row. Otherwise the cell's toString is compared to "Yes" ignoring case, so "YES" counts
         * and "No" does not; the cell must be non-null for toString to be called.
         */
        private static boolean isColumnYes(int flagIndex, Iterable<Object> row) {
            return flagIndex >= 0 && "Yes".equalsIgnoreCase(getValueAt(row, flagIndex).toString());
        }
    }

    /**
     * Clusters the region sequences of all given documents together, then builds a reclustered copy of each document
     * with a new cluster summary table and an updated all sequences table.
     */
    private List<AnnotatedPluginDocument> clusterDocuments(List<AnnotatedPluginDocument> documents,
                                                           final NextgenBiologicsInexactClusteringOptions options,
                                                           ProgressListener progressListener)
            throws DocumentOperationException {
        final String regionName = options.getRegionName();

        final InexactClusteringMethod inexactClusteringMethod = options.getClusteringMethod();
        final int cellFilterMinimum = options.getThresholdAsInteger();
        // Fixed to the older naming style here, so table names use " (" and a closing parenthesis,
        // and methodSuffix cannot throw for the identity-by-count method.
        final boolean disableClones = false;

        // The count flag is true only for a threshold of 1, giving the singular " Mismatch)" for
        // by-count methods; percent suffixes ignore it.
        String identitySuffix = methodSuffix(options.getClusteringMethod(), disableClones, cellFilterMinimum == 1);
        String clusteringSheetTableName = regionName + suffixSeparator(disableClones) + cellFilterMinimum + identitySuffix;
        // The summary of this run gets the new name. The table named region + "#Clusters" supplies
        // settings and metadata and marks where the new summary is placed.
        final String newClusterTableName = clusteringSheetTableName + "#Clusters";
        final String oldClusterTableName = regionName + "#Clusters";

        List<AnnotatedPluginDocument> results = new ArrayList<>();
        // Pooled region entries of all documents, clustered together in the second phase.
        List<NamedIndex> allClusters = new ArrayList<>();

        // Index-aligned with documents: entry i belongs to documents.get(i) and is read back in
        // the saving loop by the same index.
        List<ClusterAccumulator> documentRegions = new ArrayList<>();
        List<List<String>> documentsRows = new ArrayList<>();

        // Three phases weighted 20/60/20: loading, clustering and saving.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, new double[]{20, 60, 20});
        compositeProgress.beginSubtask("Loading sequences");
        CompositeProgressListener readProgress = new CompositeProgressListener(compositeProgress, documents.size());

        for (final AnnotatedPluginDocument documentAnnotations : documents) {
            readProgress.beginSubtask();
            List<String> documentRows = new ArrayList<>();
            // Region texts are kept for every row, including rows left out of clustering, so
            // position i matches row i of the all-sequences table; buildAssociatedSequences relies
            // on that alignment.
            documentsRows.add(documentRows);
            AntibodyAnnotatorDocument antibodyAnnotatorDocument = (AntibodyAnnotatorDocument) documentAnnotations.getDocument();

            SingleTableDocument allSequencesTable = antibodyAnnotatorDocument.a("Overview#All Sequences");
            // Without this table nothing can be clustered, so the whole operation aborts rather
            // than skipping the document.
            if(allSequencesTable == null) {
                throw new DocumentOperationException("Invalid document." +
                        " It doesn't have a table called Overview#All Sequences" +
                        " Make sure you run the annotator with the option to save all sequences enabled");
            }
            final List<String> sheetFieldNamesList = allSequencesTable.b();
            // The region column and the optional " ID" column are positions in the list from b();
            // a missing ID column (-1) means no row is skipped.
            final int regionColumn = sheetFieldNamesList.indexOf(regionName);
            final int accessionColumn = sheetFieldNamesList.indexOf(regionName + " ID");

            List<String> validCodes = allSequencesTable.c().stream()
                    .map(field -> field.getCode())
                    .collect(Collectors.toList());
            // Cell counts are detected by field code rather than by name, and their value is later
            // read at the position of that same code.
            final boolean hasCellCount = validCodes.indexOf(NextgenBiologicsSingleCell.CELL_COUNT_FIELD.getCode()) >= 0;

            // A missing region column aborts the whole operation. The error lists the document's
            // columns split into standard names and the rest, to help choose another region.
            if (regionColumn < 0) {
                List<String> availableFieldNames = sheetFieldNamesList.stream().filter(name -> NextgenBiologicsInexactClusteringOptions.getStandardColumnNames().contains(name)).collect(Collectors.toList());
                List<String> unavailableNames = sheetFieldNamesList.stream().filter(name -> !(NextgenBiologicsInexactClusteringOptions.getStandardColumnNames().contains(name))).collect(Collectors.toList());
                throw new DocumentOperationException("Document '" + documentAnnotations.getName() + "' does not have a column called '" + regionName + "'.\n\n" +
                        "Standard available columns are:\n" + availableFieldNames + "\n\n" +
                        "Other columns (which may not be suitable for clustering on) are:\n" + unavailableNames);
            }

            // Flag columns may be absent; their -1 positions make ClusterAccumulator record false
            // for that flag.
            int fullyAnnotated = sheetFieldNamesList.indexOf("Fully Annotated");
            int inFrameFullyAnnotated = sheetFieldNamesList.indexOf("In Frame & Fully Annotated");
            int musStopCodonInFrameFullyAnnotated = sheetFieldNamesList.indexOf("Without Stop Codons & In Frame & Fully Annotated");
            ClusterAccumulator documentRegion = new ClusterAccumulator(fullyAnnotated, 
                    inFrameFullyAnnotated, musStopCodonInFrameFullyAnnotated, hasCellCount);

            final long start = Logs.start();
            final int numSequences = allSequencesTable.e();
            // Added once per document, keeping documentRegions aligned with documents and
            // documentsRows.
            documentRegions.add(documentRegion);
            for (Iterable<Object> row : allSequencesTable.d()) {
                // Progress is the number of rows read so far over numSequences.
                readProgress.setProgressOrThrow(documentRows.size(), numSequences);
                String regionText = getValueAt(row, regionColumn).toString();
                documentRows.add(regionText);

                // A row whose region ID is null or empty is left out of clustering but still
                // stored in documentRows; without an ID column every row is clustered.
                if(accessionColumn >= 0) {
                    Object accession = getValueAt(row, accessionColumn);
                    if(accession == null || "".equals(accession)) {
                        continue;   // rows without a region ID are not clustered
                    }
                }
                // The cell-count value is cast to Integer, so that column must hold integers;
                // without cell counts each row weighs 1.
                documentRegion.addRow(regionText, row, hasCellCount ? (Integer) getValueAt(row, validCodes.indexOf(NextgenBiologicsSingleCell.CELL_COUNT_FIELD.getCode())) : 1);
            }
            allClusters.addAll(documentRegion.clusters);
            Logs.duration(start, 0, "Get " + regionName + " regions from " + documentRows.size() + " sequences. Found " + documentRegion.clusters.size() + " valid regions");
        }
        compositeProgress.beginSubtask("Clustering");
        // Checked only after all documents are read, so the error means that no document had a
        // clusterable row.
        if (allClusters.isEmpty()) {
            throw new DocumentOperationException("No " + regionName  + " clusters in document");
        }

        long start = Logs.start();
        // One clustering over the pooled entries of every document, so with several documents,
        // similar regions from different documents can fall into shared clusters.
        ClusterSet allSequenceTableClusters = SequenceClusterer.clusterSequenceCounts(allClusters, options.getThreshold(), SequenceClusterer.getScores(inexactClusteringMethod), compositeProgress);
        Logs.duration(start, 0, "Cluster " + allClusters.size() + " sequences into " + allSequenceTableClusters.clusters.size() + " clusters");
        compositeProgress.beginSubtask("Saving sequences");
        CompositeProgressListener com = new CompositeProgressListener(compositeProgress, documents.size());
        // One UUID for every document of this call. It is stored on each summary under
        // CLUSTERING_RUN_UUID_KEY, so summaries from the same call carry the same value.
        final String clusteringRunUUID = UUID.randomUUID().toString();
        for (int i = 0; i < documents.size(); i++) {
            AnnotatedPluginDocument document = documents.get(i);
            com.beginSubtask();
            AntibodyAnnotatorDocument antibodyAnnotatorDocument = (AntibodyAnnotatorDocument) document.getDocument();
            AnalysisType analysisType = AnalysisType.AntibodyAnnotator;
            // Scans the tables from e(); when several carry metadata, the last one wins for both
            // oldStyle and analysisType. Without any metadata the defaults are new style and
            // AntibodyAnnotator.
            boolean oldStyle = false;
            for (SingleTableDocument table : antibodyAnnotatorDocument.e()) {
                BiologicsTableMetaData biologicsTableMetaData = BiologicsTableMetaData.getMetaData(table);
                if (biologicsTableMetaData != null  &&  biologicsTableMetaData.getClusters() != null) {
                    oldStyle = biologicsTableMetaData.getClusters().isUsedBeforeCollapsingFrequencies();
                }
                if(biologicsTableMetaData != null) {
                    analysisType = biologicsTableMetaData.getAnalysisType();
                }
            }
            boolean hasCellCount = documentRegions.get(i).hasCellCounts;



            // The old cluster table is passed to SequenceSettings and buildClusterMetaData, which
            // read its settings and metadata for the new summary.
            SingleTableDocument clusterTable = antibodyAnnotatorDocument.a(oldClusterTableName);
            final SequenceSettings sequenceSettings = new SequenceSettings(clusterTable, cellFilterMinimum);
            SingleTableDocument.AssociatedSequences associatedSequences;

            SingleTableDocument allSequencesTable = antibodyAnnotatorDocument.a("Overview#All Sequences");
            final List<String> fieldNames = allSequencesTable.b();
            final List<DocumentField> fields = allSequencesTable.c();
            // Same lookup as in the loading phase, giving the region column for
            // buildAllSequencesTable.
            final int index = fieldNames.indexOf(regionName);

            start = Logs.start();
            associatedSequences = allSequencesTable.j();
            final List<String> documentRows = documentsRows.get(i);
            final ClusterAccumulator clusterAccumulator = documentRegions.get(i);

            BiologicsTableMetaData clusterMetaData = buildClusterMetaData(clusterTable,
                    clusteringSheetTableName,
                    inexactClusteringMethod,
                    cellFilterMinimum,
                    oldClusterTableName, oldStyle, analysisType);

            // Recomputed from the built metadata. When buildClusterMetaData produced no clusters
            // entry, the rest of this document is handled as new style even if a table had said
            // otherwise.
            oldStyle = clusterMetaData.getClusters()  !=  null  &&  clusterMetaData.getClusters().isUsedBeforeCollapsingFrequencies();

            // The shared clustering is adapted for this document using its own accumulator and
            // style flag.
            ClusterSet clusters = SequenceClusterer.applyClusteringOptions(allSequenceTableClusters, clusterAccumulator, oldStyle);



            NextgenBiologicsSummary summary = buildSummary(clusters, clusterMetaData,
                    associatedSequences, documentRows, clusteringRunUUID, hasCellCount || oldStyle);
            sequenceSettings.applyTo(summary);
            Logs.duration(start, 0, "Create table " + newClusterTableName +
                            " for " + clusters.clusters.size() + " clusters");

            start = Logs.start();
            // Adds or refreshes the cluster ID and cluster sequence columns on a copy of the
            // all-sequences rows.
            GeneralTableDocument newAllSequencesTable = buildAllSequencesTable(allSequencesTable, clusteringSheetTableName, fieldNames, fields, index, clusters, com);
            Logs.duration(start, 0, "Create new all sequences table for " + documentRows.size() + " sequences");

            // Rebuilds the child list from e() in order. The all-sequences table is replaced in
            // place, and any table already named like the new summary is dropped so a repeat run
            // replaces it. The new summary goes right after the old cluster table, or at the end
            // if there is none.
            List<SingleTableDocument> newChildren = new ArrayList<SingleTableDocument>();
            for (SingleTableDocument table : antibodyAnnotatorDocument.e()) {
                if (table == allSequencesTable) {
                    newChildren.add(newAllSequencesTable);
                    continue;
                } else if (!table.getName().equals(newClusterTableName)){
                    newChildren.add(table);
                }
                if (summary != null  &&  table.getName().equals(oldClusterTableName)) {
                    newChildren.add(summary);
                    // Cleared so the summary is inserted only once and not appended again below.
                    summary = null;
                }
            }
            if (summary != null) {
                newChildren.add(summary);
            }

            String name = document.getName();
            // The suffix is added only when the option is set and the name does not already end
            // with it, so reclustering a reclustered document keeps a single suffix.
            if (!name.endsWith(RECLUSTERED_SUFFIX)) {
                if (options.isAddReclusteredSuffix()) {
                    name = name + RECLUSTERED_SUFFIX;
                }
            }
            MultipleTableDocument newDocument = new AntibodyAnnotatorDocument(name, newChildren, newClusterTableName);
            SequenceListDocument original = antibodyAnnotatorDocument.a();
            if (original != null) {
                newDocument.a(original);
            }
            newDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, document.getFieldValue(DocumentField.DESCRIPTION_FIELD));
            AnnotatedPluginDocument result = DocumentUtilities.createAnnotatedPluginDocument(newDocument);
            result.setFieldValue(DocumentField.MOLECULE_TYPE_FIELD, document.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD));

            results.add(result);
        }
        return results;
    }

    // Builds the metadata for the new summary table. Analysis type comes from the old cluster
    // table's metadata when set, else from the caller, else AntibodyAnnotator. Existing clusters
    // and chain names come from that metadata; without metadata, clusters are reconstructed from
    // the old table name. The clusters are then reduced to one group and rewritten with the chosen
    // method, the threshold as percentage and this run's table name.
    private static BiologicsTableMetaData buildClusterMetaData(SingleTableDocument clusterTable,
                                                               String clusteringSheetTableName,
                                                               InexactClusteringMethod method, int cellFilterMinimum, String oldClusterTableName, boolean oldStyle, AnalysisType analysisType) {
        BiologicsTableMetaData clustersSheetMetaData = BiologicsTableMetaData.getMetaData(clusterTable);
        AnalysisType docType = analysisType != null ? analysisType : AnalysisType.AntibodyAnnotator;
        List<String> chainNamesPossiblyPresent = Collections.emptyList();
        BiologicsTableMetaData.Clusters clusters = null;
        if(clustersSheetMetaData != null) {
            if (clustersSheetMetaData.getAnalysisType() != null) {
                docType = clustersSheetMetaData.getAnalysisType();
            }
            BiologicsTableMetaData.Clusters existingClusters = clustersSheetMetaData.getClusters();
            if(existingClusters != null) {
                clusters = existingClusters;
            }
            
            chainNamesPossiblyPresent = clustersSheetMetaData.getChainNamesPossiblyPresent();
        } else {
            // migrate from old to new
            int underscoreIndex = oldClusterTableName.indexOf("#");
            // Only a "#" after the first character is used: for "CDR3#Clusters" the spec text is
            // "CDR3", while a missing or leading "#" leaves clusters null.
            if(underscoreIndex > 0) {
                try {
                    clusters = new ClusterSpec(oldClusterTableName.substring(0,underscoreIndex), true).toClusters(oldStyle);
                } catch(DocumentOperationException e) {
                    // Ignored: the old table name may not describe valid clusters.
                }
            }
        }

        BiologicsTableMetaData.Clusters newStyleClusters = null;
        if(clusters != null) {
            BiologicsTableMetaData.ClusterGroup mergedOldClusterGroups = 
                    mergeClusterGroups(clusters.getClusterGroups());
            if(mergedOldClusterGroups != null) {
                // The first region or gene decides the data type; any type other than nucleotide
                // or amino acid yields no clusters entry.
                BiologicsTableMetaData.DataType dataType = mergedOldClusterGroups.getRegionOrGenes().get(0).getDataType();
                if (dataType == BiologicsTableMetaData.DataType.Nucleotide || dataType == BiologicsTableMetaData.DataType.AminoAcid) {
                    
                    BiologicsTableMetaData.ClusterMethod clusterMethod = null;
                    // Identity by count and identity by percent each pick the nucleotide or amino
                    // acid variant. Any other method maps to similarity, which exists only for
                    // amino acids, so nucleotide similarity leaves newStyleClusters null.
                    if(method == InexactClusteringMethod.ByIdentityCount) {
                        clusterMethod = dataType == BiologicsTableMetaData.DataType.Nucleotide ? BiologicsTableMetaData.ClusterMethod.IdentityNucleotideByCount : BiologicsTableMetaData.ClusterMethod.IdentityAminoAcidByCount;
                    } else if (method == InexactClusteringMethod.ByIdentityPercent) {
                        clusterMethod = dataType == BiologicsTableMetaData.DataType.Nucleotide ? BiologicsTableMetaData.ClusterMethod.IdentityNucleotide : BiologicsTableMetaData.ClusterMethod.IdentityAminoAcid;
                    } else if (dataType == BiologicsTableMetaData.DataType.AminoAcid) {
                        clusterMethod = BiologicsTableMetaData.ClusterMethod.SimilarityAminoAcid;
                    }                                                             
                    if(clusterMethod != null) {
                        BiologicsTableMetaData.ClusterGroup oldClusterGroup = new BiologicsTableMetaData.ClusterGroup(
                                clusterMethod, cellFilterMinimum, mergedOldClusterGroups.getRegionOrGenes());
                        // The used-before-collapsing flag of the existing clusters is carried
                        // over; clusterDocuments reads it back to recompute oldStyle.
                        newStyleClusters = new BiologicsTableMetaData.Clusters(clusteringSheetTableName, List.of(oldClusterGroup), clusters.isUsedBeforeCollapsingFrequencies());
                    }
                }

            }
        }

        // The summary's table name is the sheet name plus "#Clusters", the same string
        // clusterDocuments uses as newClusterTableName.
        return new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.Clusters, docType, clusteringSheetTableName, clusteringSheetTableName + "#Clusters", newStyleClusters, chainNamesPossiblyPresent, Map.of());
    }

    // Collapses the groups of existing clusters into one. A single group is returned unchanged
    // whatever its method. Several groups merge only when all share the first group's method and
    // that method is none of the three excluded below; their regions or genes are then
    // concatenated in order under the first group's method and percentage. Any other case returns
    // null, so buildClusterMetaData omits the clusters entry.
    private static BiologicsTableMetaData.ClusterGroup mergeClusterGroups(List<BiologicsTableMetaData.ClusterGroup> oldClusterGroups) {
        if(oldClusterGroups.size() == 1) {
            return oldClusterGroups.get(0);
        } else {
            List<BiologicsTableMetaData.RegionOrGene> mergedRegionsOrGenes = new ArrayList<>();
            // merge clusters
            BiologicsTableMetaData.ClusterGroup first = oldClusterGroups.get(0);
            for(BiologicsTableMetaData.ClusterGroup clusterGroup : oldClusterGroups) {
                if(clusterGroup.getClusterMethod() != first.getClusterMethod()) {
                    return null;
                }
                // groups using these methods are not merged
                if(!(clusterGroup.getClusterMethod() == BiologicsTableMetaData.ClusterMethod.SimilarityAminoAcid ||
                        clusterGroup.getClusterMethod() == BiologicsTableMetaData.ClusterMethod.IdentityAminoAcid ||
                        clusterGroup.getClusterMethod() == BiologicsTableMetaData.ClusterMethod.IdentityNucleotide)) {
                    mergedRegionsOrGenes.addAll(clusterGroup.getRegionOrGenes());                            
                } else {
                    return null;
                }
            }
            return new BiologicsTableMetaData.ClusterGroup(first.getClusterMethod(), first.getPercentage(), mergedRegionsOrGenes);                    
        }
    }

    // Copies every row with a cluster ID (the one-based rank, or null when the row's region is in
    // no cluster) and the cluster's sequence ("" when none). On a first run the two columns are
    // inserted after "Sequence Length", or at the end without it. When a column with the sheet's
    // name already exists, the values overwrite it and the column before it, so a rerun with the
    // same settings adds no columns.
    private GeneralTableDocument buildAllSequencesTable(SingleTableDocument allSequencesTable, String clusteringSheetTableName, List<String> allSequenceFieldNames, List<DocumentField> allSequenceFields, int index, ClusterSet clusters, ProgressListener progressListener) throws DocumentOperationException {
        int sequenceLengthIndex = allSequenceFieldNames.indexOf("Sequence Length");
        // With "Sequence Length" at index 3, the ID lands at 4 and the sequence at 5.
        int insertIndex = sequenceLengthIndex >= 0 ? sequenceLengthIndex+1 : allSequenceFields.size();
        int clusterSequenceIndex = allSequenceFieldNames.indexOf(clusteringSheetTableName);
        int total = allSequencesTable.e();
        ListOnDisk newRows = new ListOnDisk();
        try {
            for (Iterable<Object> row : allSequencesTable.d()) {
                progressListener.setProgressOrThrow(newRows.size(), total);
                List<Object> newRow = Lists.newArrayList(row);
                String sequence = getValueAt(row, index).toString();
                Cluster cluster = clusters.clustersBySequence.get(sequence);
                Integer clusterNumber = cluster != null ? cluster.getRank() : null; // getRank is one-based
                String clusterSequence = cluster != null ? cluster.getSequence() : "";
                if (clusterSequenceIndex >= 0) {
                    // Relies on the ID column sitting just before the sequence column, the layout
                    // the insert branch creates.
                    newRow.set(clusterSequenceIndex - 1, clusterNumber);
                    newRow.set(clusterSequenceIndex, clusterSequence);
                } else {
                    // The sequence is inserted first and the ID second at the same position, which
                    // shifts the sequence one place right so the ID comes first.
                    newRow.add(insertIndex, clusterSequence);
                    newRow.add(insertIndex, clusterNumber);
                }
                newRows.a(newRow);
            }
            newRows.a();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        List<DocumentField> fields = new ArrayList<>(allSequenceFields);
        List<Integer> widthTmp;
        if (allSequencesTable instanceof GeneralTableDocument) {
            widthTmp = new ArrayList<>(((GeneralTableDocument)allSequencesTable).i());
        } else {
            // Otherwise a zero width is listed for each element of allSequencesTable.b().
            widthTmp = allSequencesTable.b().stream().map(s -> Integer.valueOf(0)).collect(Collectors.toCollection(ArrayList::new));
        }

        // Fields and widths follow the same insert order as the row values, ID before sequence and
        // each 150 wide; when the columns already exist, the fields and widths are kept as they
        // are.
        if (clusterSequenceIndex < 0) {
            fields.add(insertIndex, DocumentField.createStringField(clusteringSheetTableName, "", clusteringSheetTableName));
            fields.add(insertIndex, DocumentField.createIntegerField(clusteringSheetTableName + " ID","", clusteringSheetTableName + " ID"));
            widthTmp.add(insertIndex, 150);
            widthTmp.add(insertIndex, 150);
        }

        AnalysisType docType = getAnalysisType(allSequencesTable);

        List<String> chainNames = getChainNames(allSequencesTable);
        // The new table keeps the source's analysis type and chain names, which default to
        // AntibodyAnnotator and an empty list when the source has no metadata.
        BiologicsTableMetaData allSequencesMetaData = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.AllSequences, docType, "All Sequences", "Overview#All Sequences", chainNames);
        GeneralTableDocument newAllSequencesTable = new BiologicsGeneralTableDocument(allSequencesMetaData, fields, widthTmp, null, 0, newRows, false);
        SingleTableDocument.AssociatedSequences associatedSequences = allSequencesTable.j();
        if (associatedSequences != null) {
            newAllSequencesTable.a(associatedSequences);
        }

        return newAllSequencesTable;
    }

    private static AnalysisType getAnalysisType(SingleTableDocument table) {
        BiologicsTableMetaData biologicsTableMetaData = BiologicsTableMetaData.getMetaData(table);
        return biologicsTableMetaData != null ? biologicsTableMetaData.getAnalysisType() : AnalysisType.AntibodyAnnotator;
    }

    public static List<String> getChainNames(SingleTableDocument table) {
        BiologicsTableMetaData biologicsTableMetaData = BiologicsTableMetaData.getMetaData(table);
        return biologicsTableMetaData!=null ? biologicsTableMetaData.getChainNamesPossiblyPresent() : Collections.emptyList();
    }

    // Reads element number index of a row by stepping an iterator, so each call costs index steps.
    // Index 0 gives the first element, and an index past the end of the row throws
    // NoSuchElementException from Iterator.next.
    private static Object getValueAt(Iterable<Object> row, int index) {
        Iterator<Object> iterator = row.iterator();
        while (index > 0) {
            iterator.next();
            index--;
        }
        return iterator.next();
    }
    
    // Builds one list per cluster at position rank - 1, since ranks are one-based, so the ranks
    // must run from 1 up to the number of clusters. Each row i whose region text is in a cluster
    // adds allAssociated.a(i, -1) to that cluster's list, so allSequenceSequences must be in table
    // row order.
    private static SingleTableDocument.AssociatedSequences buildAssociatedSequences(ClusterSet clusters, SingleTableDocument.AssociatedSequences allAssociated, List<String> allSequenceSequences) {
        List<IntList.Array> associations = new ArrayList<>();
        for (Cluster cluster : clusters.clusters) {
            associations.add(new IntList.Array(cluster.getCount()));
        }
        for (int i = 0; i < allSequenceSequences.size(); i++) {
            String sequence = allSequenceSequences.get(i);
            Cluster cluster = clusters.clustersBySequence.get(sequence);
            if (cluster != null) {
                associations.get(cluster.getRank() - 1).addAll(allAssociated.a(i, -1));
            }
        }
        return SingleTableDocument.AssociatedSequences.a(new ArrayList<IntList>(associations));
    }

    // Builds the summary table with one SingleCluster per cluster, carrying its sequence, count,
    // rank, three flag counts and the extra columns from describeCluster. clusterTotal sums
    // getCount and numClones sums getTotalCount. The clone sum becomes the uncollapsed total, and
    // each totalCount is set, only when the toggle is offered.
    private static NextgenBiologicsSummary buildSummary(final ClusterSet clusters,
                                                        final BiologicsTableMetaData clusterTableMetaData,
                                                        SingleTableDocument.AssociatedSequences associatedSequences, List<String> allSequences,
                                                        String clusteringRunUUID,
                                              boolean offerCloneBeforeCollapsibleToggle)
            throws DocumentOperationException {
        List<Cluster> clusterList = clusters.clusters;
        int clusterTotal = countSequences(clusterList, false);
        int numClones = countSequences(clusterList, true);
        boolean isPreMAS17;

        // True only when the metadata has a clusters entry marked as used before collapsing
        // frequencies; the same value is passed to every SingleCluster.
        isPreMAS17 = clusterTableMetaData != null  &&  clusterTableMetaData.getClusters() != null &&
                clusterTableMetaData.getClusters().isUsedBeforeCollapsingFrequencies();

        List<NextgenBiologicsSummary.SingleCluster> clusterListOD = new ArrayList<>();
        for (Cluster cluster : clusterList) {
            NextgenBiologicsSummary.SingleCluster v = new NextgenBiologicsSummary.SingleCluster(cluster.getSequence(), cluster.getCount(), cluster.getRank(),

                    offerCloneBeforeCollapsibleToggle, isPreMAS17);
            if (offerCloneBeforeCollapsibleToggle) {
                v.totalCount = (double)cluster.getTotalCount();
            }
            v.thirdFlagCount = cluster.getThirdFlagCount();
            v.secondFlagCount = cluster.getSecondFlagCount();
            v.firstFlagCount = cluster.getFirstFlagCount();
            v.extraColumns = describeCluster(cluster);
            v.prepareColumns(false, false, false);
            clusterListOD.add(v);
        }
        NextgenBiologicsSummary ret;
        try {
            Double totalClonesNotCollapsed = offerCloneBeforeCollapsibleToggle ? Double.valueOf(numClones) : null;
            ret = new NextgenBiologicsSummary(clusterTableMetaData.getDisplayName(), clusterTableMetaData, clusterListOD, clusterTotal, totalClonesNotCollapsed);
            // Column order is taken from the first cluster's map; describeCluster inserts the same
            // five keys in the same order for each cluster, so that order fits all of them. With
            // no clusters this step is skipped.
            if(clusterListOD.size() > 0) {
                ret.b(new ArrayList<>(clusterListOD.get(0).extraColumns.keySet()));
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Associations are built only when the source all-sequences table has them.
        if (associatedSequences != null) {
            ret.a(buildAssociatedSequences(clusters, associatedSequences, allSequences));
        }
        final String TRUE = "true";
        ret.setFieldValue("allRowsIncluded", TRUE);
        ret.setFieldValue(CLUSTERING_RUN_UUID_KEY, clusteringRunUUID);
        return ret;
    }
    public static final String CLUSTERING_RUN_UUID_KEY = "clusteringRunUUID";

    // Sums totals in clone style and counts otherwise: clusters with counts 3 and 2 and totals 10
    // and 4 give 5, or 14 in clone style.
    public static int countSequences(List<Cluster> clusterList, boolean cloneStyle) {
        int ret = 0;
        for (Cluster cluster : clusterList) {
            ret += cloneStyle ? cluster.getTotalCount() : cluster.getCount();
        }
        return ret;
    }

    // Builds the five extra columns for one cluster. The primary percent is the representative
    // sequence's count over the sum of all per-sequence counts, with two decimals: counts {A:6,
    // B:3, C:1} with representative A give 100*6/10 = "60.00". A representative missing from the
    // map counts as 0, giving "0.00".
    public static LinkedHashMap<String, String> describeCluster(Cluster cluster) {
        LinkedHashMap<String, String> desiredColumns = new LinkedHashMap<String, String>();
        Integer representativeSequenceCount = cluster.getSequenceCounts().get(cluster.getSequence());
        int clusterSize = 0;
        for (Integer integer : cluster.getSequenceCounts().values()) {
            clusterSize += integer;
        }
        if (representativeSequenceCount == null) {
            representativeSequenceCount = 0;
        }
        desiredColumns.put(PRIMARY_CLUSTER_PERCENT, String.format("%1.2f",100.0*representativeSequenceCount/clusterSize));
        desiredColumns.put(NUMBER_OF_EXACT_CLUSTERS, "" + cluster.getDistinctCount());
        desiredColumns.put(EVENNESS, cluster.formatEntropy());
        desiredColumns.put(CLUSTER_CONTENTS_PERCENT_TOP_100, cluster.formatDistribution(true));
        desiredColumns.put(CLUSTER_CONTENTS_TOP_100, cluster.formatDistribution(false));
        return desiredColumns;
    }
}
