/*
 * Clusters antibody region sequences by identity or similarity and writes the clusters back into
 * new copies of the annotator documents. performOperation runs clusterDocuments either once over
 * all selected documents or once per document. clusterDocuments first reads each document's
 * overview table and gathers the region of each row that passes the ID check into a
 * RegionCollector. It then clusters the pooled regions once with SequenceClusterer. Finally, for
 * each document, it builds a cluster summary table and a rebuilt overview table that carries
 * cluster ID and cluster region columns. The per-document lists from the first pass are read back
 * by index in the last pass, so both passes must walk the documents in the same order.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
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

import jebl.evolution.align.scores.Blosum62;
import jebl.evolution.align.scores.ScoresFactory;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Document operation that yields one new AntibodyAnnotatorDocument-based output for each input
 * document.
 */
public class NextgenBiologicsInexactClusteringOperation extends DocumentOperation {

    /**
     * Keys of the per-cluster attribute map built in buildSummary; CLUSTERING_RUN_UUID is instead
     * a field name set on each summary.
     */
    public static final String PRIMARY_SEQUENCE_FREQUENCY = "Primary Sequence Frequency %";
    public static final String CLUSTER_CONTENTS_PERCENT = "Cluster Contents %";
    public static final String UNIQUE = "Unique";
    public static final String EVENNESS = "Evenness";
    public static final String CLUSTERING_RUN_UUID = "clusteringRunUUID";

    @Override
    public String getUniqueId() {
        return "BiologicsInexactClustering";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Biologics Similarity Clustering", "", com.nordedex.geneious.common.documents.c.e.documentIcon).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools);
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more AntibodyAnnotatorDocuments, with no upper limit.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(AntibodyAnnotatorDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(DocumentOperationInput documents) {
        // These options are built from the selected documents, while getGeneralOptions builds them
        // with no input.
        return new NextgenBiologicsInexactClusteringOptions(documents.getInputDocumentsArray());
    }

    @Override
    public Options getGeneralOptions() {
        return new NextgenBiologicsInexactClusteringOptions();
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        NextgenBiologicsInexactClusteringOptions opts = (NextgenBiologicsInexactClusteringOptions)options;
        // Cluster-separately mode: each document gets its own clustering run, its own progress
        // subtask and its own run UUID.
        if(opts.isClusterSeparately()) {
            CompositeProgressListener progress = new CompositeProgressListener(progressListener, annotatedPluginDocuments.length);
            List<AnnotatedPluginDocument> output = new ArrayList<>();
            for (AnnotatedPluginDocument annotatedPluginDocument : annotatedPluginDocuments) {
                progress.beginSubtask();
                long start = b.a();
                output.addAll(clusterDocuments(Collections.singletonList(annotatedPluginDocument), opts, progress));
                b.a(start, 0L, "inexactCluster on region " + opts.getRegionName() + " at threshold " + opts.getThreshold() + " identity=" + opts.isIdentity());
            }
            return output;
        }
        // Otherwise the regions of all documents are pooled into a single clustering run that
        // shares one run UUID.
        return clusterDocuments(Arrays.asList(annotatedPluginDocuments), opts, progressListener);
    }

    /**
     * True when the name ends with either the identity label or the similarity label, as
     * percentLabel produces them in the current mode (test or not).
     */
    public static boolean isIdentityOrSimilarityColumn(String name) {
        return name.endsWith(percentLabel(false)) || name.endsWith(percentLabel(true));
    }

    /**
     * Builds the label appended to table names. In tests it is "% Identity"; otherwise the % is
     * replaced, giving " Percent Identity" with a leading space, which supplies the gap after the
     * number in clusterDocuments' names.
     */
    public static String percentLabel(boolean identity) {
        String descriptor = "% " + (identity ? "Identity" : "Similarity");
        if(!TestGeneious.isRunningTest()) {
            descriptor = descriptor.replace("%", " Percent");
        }
        return descriptor;
    }

    /**
     * Gathers, for one document, the region string of each clustered row plus three Yes/No flags
     * from that row; the four lists grow together, so index k refers to the same row in each.
     */
    static class RegionCollector {
        List<String> sequences = new ArrayList<String>();
        List<Boolean> fullyAnnotatedFlags = new ArrayList<Boolean>();
        List<Boolean> inFrameFlags = new ArrayList<Boolean>();
        List<Boolean> noStopCodonFlags = new ArrayList<Boolean>();
        /**
         * Column indices of the flag columns in the overview table, or -1 when the column is
         * absent, in which case isYesAt records false.
         */
        private int fullyAnnotatedIndex;
        private int inFrameIndex;
        private int noStopCodonIndex;

        public RegionCollector(int fullyAnnotatedIndex, int inFrameIndex, int noStopCodonIndex) {
            this.fullyAnnotatedIndex = fullyAnnotatedIndex;
            this.inFrameIndex = inFrameIndex;
            this.noStopCodonIndex = noStopCodonIndex;
        }

        public void addRegion(String region, Iterable<Object> row) {
            sequences.add(region);
            fullyAnnotatedFlags.add(isYesAt(fullyAnnotatedIndex, row));
            inFrameFlags.add(isYesAt(inFrameIndex, row));
            noStopCodonFlags.add(isYesAt(noStopCodonIndex, row));

        }

        /**
         * Case-insensitive match against "Yes"; a negative column short-circuits before getValueAt
         * is reached.
         */
        private static boolean isYesAt(int column, Iterable<Object> row) {
            return column >= 0 && "Yes".equalsIgnoreCase(getValueAt(row, column).toString());
        }
    }

    /* 
        General plan:
          1. Scan amino acid sequences to get list of regions
          2. Cluster
          3. Combine with data in sequence
     */

    private List<AnnotatedPluginDocument> clusterDocuments(List<AnnotatedPluginDocument> documents, NextgenBiologicsInexactClusteringOptions options, ProgressListener progress) throws DocumentOperationException {
        // The percentage and the identity/similarity go into the table name

        String regionType = options.getRegionName();
        boolean identity = options.isIdentity();
        double threshold = options.getThreshold();
        // The threshold is a fraction, turned into a whole percentage for names only: 0.855 rounds
        // to 86.
        int percentage = (int)Math.round(threshold * 100);
        String identityOrSimilarity = percentLabel(identity);

        // With region type R in similarity mode outside tests, name is "R 86 Percent Similarity",
        // the cluster table is "R 86 Percent Similarity#Clusters" and outputColumnName is
        // "R#Clusters", which does not depend on the threshold.
        String name = regionType + " " + percentage + identityOrSimilarity;
        String clusterTableName = name + '#' + "Clusters";
        String outputColumnName = regionType + '#' + "Clusters";

        // regions pools the clustered regions of all documents in document order; regionCollectors
        // and perDocumentSequenceNames hold one entry per document, at the same index as in
        // documents.
        List<String> regions = new ArrayList<>();
        List<RegionCollector> regionCollectors = new ArrayList<>();
        List<List<String>> perDocumentSequenceNames = new ArrayList<>();

        // Progress weights are 20 for loading, 60 for clustering and 20 for saving, matching the
        // three beginSubtask calls below.
        CompositeProgressListener subProgress = new CompositeProgressListener(
                progress, 20.0, 60.0, 20.0
        );

        subProgress.beginSubtask("Loading sequences");
        CompositeProgressListener extractionProgress = new CompositeProgressListener(subProgress, documents.size());
        for (AnnotatedPluginDocument document : documents) {
            extractionProgress.beginSubtask();

            List<String> perSequenceNames = new ArrayList<>();
            perDocumentSequenceNames.add(perSequenceNames);

            AntibodyAnnotatorDocument data = (AntibodyAnnotatorDocument) document.getDocument();
            SingleTableDocument overviewTable = data.a("Overview#All Sequences");
            // Every input must contain the all-sequences overview table, because its region column
            // is what gets clustered.
            if(overviewTable == null) {
                throw new DocumentOperationException("Invalid document." +
                        " It doesn't have a table called Overview#All Sequences Make sure you run the annotator with the option to save all sequences enabled");
            }
            List<String> columnNames = overviewTable.b();
            int column = columnNames.indexOf(regionType);
            // Optional ID column for the region; when it is present, rows with a null or empty ID
            // are left out of clustering.
            int idIndex = columnNames.indexOf(regionType + " ID");

            // When the region column is missing, the error splits the available columns into
            // standard ones and others to help the user pick a valid region.
            if(column < 0) {
                List<String> standardColumnNames = columnNames.stream().filter(columnName -> NextgenBiologicsInexactClusteringOptions.getStandardColumns().contains(columnName)).collect(Collectors.toList());
                List<String> otherColumnNames = columnNames.stream().filter(columnName -> !NextgenBiologicsInexactClusteringOptions.getStandardColumns().contains(columnName)).collect(Collectors.toList());
                throw new DocumentOperationException("Document '" + document.getName() + "' does not have a column called '" + regionType + "'.\n\n"
                        + "Standard available columns are:\n"
                        + standardColumnNames + "\n\n"
                        + "Other columns (which may not be suitable for clustering on) are:\n"
                        + otherColumnNames);
            }
            // Flag columns may be missing; indexOf then gives -1 and RegionCollector records false
            // for them.
            int fullyAnnotatedIndex = columnNames.indexOf("Fully Annotated");
            int inFrameIndex = columnNames.indexOf("In Frame & Fully Annotated");
            int noStopCodonIndex = columnNames.indexOf("Without Stop Codons & In Frame & Fully Annotated");
            RegionCollector regionCollector = new RegionCollector(fullyAnnotatedIndex, inFrameIndex, noStopCodonIndex);

            long start = b.a();
            int rowCount = overviewTable.e() ;
            regionCollectors.add(regionCollector);
            for (Iterable<Object> row : overviewTable.d()) {
                // Progress counts the rows read so far, since perSequenceNames grows by one per
                // row.
                if (extractionProgress.setProgress(perSequenceNames.size(), rowCount)) {
                    throw new DocumentOperationException.Canceled();
                }
                String region = getValueAt(row, column).toString();
                // Every row's region is recorded here, including rows skipped below, so index i in
                // perSequenceNames is row i of the overview table; remapSequences relies on this.
                perSequenceNames.add(region);
                if (idIndex >= 0) {
                    // Rows without an ID are not clustered
                    Object id = getValueAt(row, idIndex);
                    if (id == null || "".equals(id)) {
                        continue;
                    }
                }
                regionCollector.addRegion(region, row);
            }
            // Only rows that pass the ID check reach the pooled list.
            regions.addAll(regionCollector.sequences);
            b.a(start, 0L, "Get " + regionType + " regions from " + perSequenceNames.size() + " sequences. Found " + regionCollector.sequences.size() + " valid regions");
        }

        subProgress.beginSubtask("Clustering");
        // Fails when no row in any document yielded a clusterable region, for example when every
        // ID was empty.
        if(regions.isEmpty()) {
            throw new DocumentOperationException("No " + regionType + " clusters in document");
        }
        long start = b.a();
        // Identity mode scores with the amino acid identity matrix and similarity mode with
        // BLOSUM62; the unrounded fractional threshold is passed, not the rounded percentage.
        SequenceClusterer.ClusteringResult result = SequenceClusterer.cluster(regions, threshold, identity ? ScoresFactory.AMINO_ACID_IDENTITY : new Blosum62(), subProgress);
        b.a(start, 0L, "Cluster " + regions.size() + " sequences into " + result.clusters.size() + " clusters");

        List<AnnotatedPluginDocument> output = new ArrayList<>();

        subProgress.beginSubtask("Saving sequences");
        CompositeProgressListener printProgress = new CompositeProgressListener(subProgress, documents.size());
        // One UUID per clusterDocuments call, stored on every summary made in this run.
        String runUUID = UUID.randomUUID().toString();
        for(int i=0; i<documents.size(); i++) {
            AnnotatedPluginDocument document = documents.get(i);
            printProgress.beginSubtask();
            AntibodyAnnotatorDocument data = (AntibodyAnnotatorDocument) document.getDocument();
            SingleTableDocument clusterList = data.a(outputColumnName);

            ClusterSettings clusterSettings = new ClusterSettings(clusterList, percentage);

            SingleTableDocument oldOverviewTable = data.a("Overview#All Sequences");
            List<String> oldOverviewFields = oldOverviewTable.b();
            List<DocumentField> oldOverviewFieldDetails = oldOverviewTable.c();
            // Recomputed on the same table, so this gives the index already checked for being
            // non-negative in the loading pass.
            int column = oldOverviewFields.indexOf(regionType);

            start = b.a();
            SingleTableDocument.AssociatedSequences associatedSequences = oldOverviewTable.h();

            List<String> sequenceNames = perDocumentSequenceNames.get(i);

            RegionCollector regionCollector = regionCollectors.get(i);
            // The pooled result and this document's collector go to assignRegions, and its result
            // feeds both the summary and the new overview table.
            SequenceClusterer.ClusteringResult forDocument = SequenceClusterer.assignRegions(result, regionCollector);

            NextgenBiologicsSummary clusterTable = buildSummary(forDocument, clusterTableName, associatedSequences, sequenceNames, runUUID);
            clusterSettings.applyToDocument(clusterTable);

            b.a(start, 0L, "Create table " + clusterTableName + " for " + forDocument.clusters.size() + " clusters");

            start = b.a();
            GeneralTableDocument overviewTable = buildAllSequencesTable(oldOverviewTable, name, oldOverviewFields, oldOverviewFieldDetails, column, forDocument, printProgress);
            b.a(start, 0L, "Create new all sequences table for " + sequenceNames.size() + " sequences");

            List<SingleTableDocument> newDocuments = new ArrayList<SingleTableDocument>();
            // Rebuilds the table list in its old order. The overview table is swapped for the
            // rebuilt one, and an old table with the new cluster table's name is dropped so it is
            // replaced. The new cluster table goes right after the first table named
            // outputColumnName.
            for(SingleTableDocument oldTable : data.e()) {
                if(oldTable == oldOverviewTable) {
                    newDocuments.add(overviewTable);
                }
                else {
                    if(!oldTable.getName().equals(clusterTableName)) {
                        newDocuments.add(oldTable);
                    }
                    if(clusterTable != null && oldTable.getName().equals(outputColumnName)) {
                        newDocuments.add(clusterTable);
                        // Cleared so the table is inserted only once, and so the check below
                        // appends it only when no table named outputColumnName was found.
                        clusterTable = null;
                    }
                }
            }
            if(clusterTable != null) {
                newDocuments.add(clusterTable);
            }
            String outputName = document.getName();
            String suffix = " (Reclustered)";
            // Keeps a reclustered document from stacking the suffix when it is clustered again.
            if(!outputName.endsWith(suffix)) {
                outputName = outputName + suffix;
            }
            MultipleTableDocument outputData = new AntibodyAnnotatorDocument(
                    outputName,
                    newDocuments,
                    clusterTableName
            );

            SequenceListDocument sequenceList = data.a();
            if(sequenceList != null) {
                outputData.a(sequenceList);
            }
            // Description and molecule type are copied from the input onto the new document.
            outputData.setFieldValue(DocumentField.DESCRIPTION_FIELD, document.getFieldValue(DocumentField.DESCRIPTION_FIELD));

            AnnotatedPluginDocument newDoc = DocumentUtilities.createAnnotatedPluginDocument(outputData);
            newDoc.setFieldValue(DocumentField.MOLECULE_TYPE_FIELD, document.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD));
            output.add(newDoc);
        }
        return output;
    }

    /**
     * Copies each overview row and adds the region's cluster ID and cluster region; when the
     * region has no cluster, the ID is null and the region is empty. If a column named
     * outputColumnName already exists, its value and the column just before it are overwritten.
     * Otherwise both columns are inserted right after Sequence Length, or at the end if that
     * column is missing.
     */
    private GeneralTableDocument buildAllSequencesTable(SingleTableDocument oldOverviewTable, String outputColumnName, List<String> oldOverviewFields, List<DocumentField> oldOverviewFieldDetails, int column, SequenceClusterer.ClusteringResult forDocument, ProgressListener progress) throws DocumentOperationException {
        int lengthColumn = oldOverviewFields.indexOf("Sequence Length");
        int column1 = lengthColumn >= 0 ? lengthColumn+1 : oldOverviewFieldDetails.size();

        int newColumn = oldOverviewFields.indexOf(outputColumnName);

        ListOnDisk rowData = new ListOnDisk();
        int rowCount = oldOverviewTable.e();
        try {
            for (Iterable<Object> row : oldOverviewTable.d()) {
                if(progress.setProgress(rowData.size(), rowCount)) {
                    throw new DocumentOperationException.Canceled();
                }
                List<Object> newRow = Lists.newArrayList(row);
                String region = getValueAt(row, column).toString();
                SequenceClusterer.Cluster cluster = forDocument.clusterByRegion.get(region);
                Integer clusterId = cluster != null ? cluster.getId() : null;
                String clusterRegion = cluster != null ? cluster.getRegion() : "";
                if(newColumn >= 0) {
                    newRow.set(newColumn-1, clusterId);
                    newRow.set(newColumn, clusterRegion);
                }
                else {
                    // Inserting the region and then the ID at the same index leaves the ID first:
                    // with Sequence Length at 3, column1 is 4, so the ID lands at 4 and the region
                    // at 5.
                    newRow.add(column1, clusterRegion);
                    newRow.add(column1, clusterId);
                }
                rowData.a(newRow);
            }
            rowData.a();
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }

        List<DocumentField> newFieldDetails = new ArrayList<DocumentField>(oldOverviewFieldDetails);
        List<Integer> columnWidths;
        // Column widths are reused from a GeneralTableDocument; any other table kind gets 0 for
        // every existing column.
        if(oldOverviewTable instanceof GeneralTableDocument) {
            columnWidths = new ArrayList<>(((GeneralTableDocument)oldOverviewTable).g());
        }
        else {
            columnWidths = oldOverviewTable.b().stream().map(f -> 0).collect(Collectors.toCollection(ArrayList::new));
        }
        // Field details and widths are inserted at column1 in the same order as the row values, so
        // headers line up with the data; the new columns get width 150.
        if(newColumn < 0) {
            newFieldDetails.add(column1, DocumentField.createStringField(outputColumnName, "", outputColumnName));
            newFieldDetails.add(column1, DocumentField.createIntegerField(outputColumnName + " ID", "", outputColumnName + " ID"));
            columnWidths.add(column1, 150);
            columnWidths.add(column1, 150);
        }

        // The rebuilt table keeps the name Overview#All Sequences, and the old table's associated
        // sequences are carried over when present.
        GeneralTableDocument overviewTable = new GeneralTableDocument("Overview#All Sequences", newFieldDetails, columnWidths, null, 0, rowData, false);
        SingleTableDocument.AssociatedSequences associatedSequences = oldOverviewTable.h();
        if(associatedSequences != null) {
            overviewTable.a(associatedSequences);
        }
        return overviewTable;
    }

    /**
     * Walks the iterator up to the 0-based column, because rows are only Iterable, so the cost is
     * linear in column. A negative column returns the first cell, and a column past the row's end
     * throws NoSuchElementException.
     */
    private static Object getValueAt(Iterable<Object> row, int column) {
        Iterator<Object> iter = row.iterator();
        while(column > 0) {
            iter.next();
            column--;
        }
        return iter.next();
    }

    /**
     * Regroups associated sequences by cluster, using one list per cluster presized to the
     * cluster's size. Each overview row i is looked up by its region in sequenceNames. Cluster IDs
     * act as 1-based positions in result.clusters order, so ID 3 fills the third list. Rows whose
     * region has no cluster contribute nothing.
     */
    private static SingleTableDocument.AssociatedSequences remapSequences(SequenceClusterer.ClusteringResult result, SingleTableDocument.AssociatedSequences associatedSequences, List<String> sequenceNames) {
        List<IntList.Array> newSequences = new ArrayList<>();
        for (SequenceClusterer.Cluster cluster : result.clusters) {
            newSequences.add(new IntList.Array(cluster.getSize()));
        }

        for (int i = 0; i < sequenceNames.size(); i++) {
            String sequenceName = sequenceNames.get(i);
            SequenceClusterer.Cluster cluster = result.clusterByRegion.get(sequenceName);
            if (cluster != null) {
                newSequences.get(cluster.getId() - 1).addAll(associatedSequences.a(i, -1));
            }
        }

        return SingleTableDocument.AssociatedSequences.a(new ArrayList<>(newSequences));
    }

    /**
     * Turns each cluster into a summary row with counts and a fixed set of attributes; the total
     * of all cluster sizes is the denominator for frequencies.
     */
    private static NextgenBiologicsSummary buildSummary(SequenceClusterer.ClusteringResult clusteringResult, String newTableName, SingleTableDocument.AssociatedSequences associatedSequences, List<String> sequenceNames, String clusteringRunUUID) throws DocumentOperationException {
        List<SequenceClusterer.Cluster> clusters = clusteringResult.clusters;
        int totalSequences = 0;
        for (SequenceClusterer.Cluster cluster : clusters) {
            totalSequences += cluster.getSize();
        }
        List<NextgenBiologicsSummary.SingleCluster> converted = new ArrayList<>();
        for (SequenceClusterer.Cluster cluster : clusters) {
            NextgenBiologicsSummary.SingleCluster converted1 = new NextgenBiologicsSummary.SingleCluster(cluster.getRegion(), cluster.getSize(), cluster.getId());
            converted1.inFrameAndWithoutStopCodonsFrequency = cluster.getInFrameAndNoStopFrequency();
            converted1.vdjCount = cluster.getVdjCount();
            converted1.sequenceCount = cluster.getSequenceCount();
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            Integer primarySequenceCount = cluster.getPrimaryCounts().get(cluster.getRegion());
            if(primarySequenceCount == null) {
                primarySequenceCount = 0;
            }
            // Percent of all clustered sequences that match this cluster's own region: 3 of 200
            // gives "1.50".
            attributes.put(PRIMARY_SEQUENCE_FREQUENCY, String.format("%1.2f", (100.0 * primarySequenceCount) / totalSequences));
            attributes.put(UNIQUE, "" + cluster.getUniqueCount());
            attributes.put(EVENNESS, cluster.getEvenness());
            attributes.put(CLUSTER_CONTENTS_PERCENT, cluster.getContents(true));
            attributes.put("Cluster Contents", cluster.getContents(false));
            converted1.attributes = attributes;
            converted1.addPercentages(false, false, false);
            converted.add(converted1);
        }
        NextgenBiologicsSummary summary;
        try {
            // Strips the #Clusters suffix, so "R 86% Identity#Clusters" becomes "R 86% Identity".
            if(newTableName.endsWith("#Clusters")) {
                newTableName = newTableName.substring(0, newTableName.length() - "#Clusters".length());
            }
            summary = new NextgenBiologicsSummary(newTableName, converted, totalSequences);
            if(converted.size() > 0) {
                // Every cluster's attribute map has the same five keys in insertion order, so the
                // first map defines the extra columns; with no clusters, none are set.
                summary.setFixedAdditionalColumns(new ArrayList<>(converted.get(0).attributes.keySet()));
            }
        } catch (IOException e) {
            throw new DocumentOperationException(e);
        }
        // Associated sequences are regrouped per cluster only when the overview table had any.
        if (associatedSequences != null) {
            summary.setAssociatedSequences(remapSequences(clusteringResult, associatedSequences, sequenceNames));
        }
        summary.setFieldValue("allRowsIncluded", "true");
        summary.setFieldValue(CLUSTERING_RUN_UUID, clusteringRunUUID);
        return summary;
    }
}
