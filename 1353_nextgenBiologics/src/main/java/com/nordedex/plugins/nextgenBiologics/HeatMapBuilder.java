/*
 * Builds gene-pairing heat map tables from a clustering document. The constructor chooses which
 * pairs of gene columns get a heat map. addHits is then called once per input record to add
 * weighted counts, and optionally hit lists, to each pair's Table. buildHeatMaps turns every pair
 * into a table document at the end. Each PairScores owns its own Table, so all scoring state lives
 * in the pairs list and must be filled before the tables are built.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.DoubleCounter;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.text.order.TextOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeatMapBuilder {
    public static final String HEAT_MAP_NAME = "Heat Map";
    private final ClusteringDocument source;

    /**
     * One heat map: the two gene column names that supply its rows and columns, and the strand it
     * accepts in addHits, where null accepts either strand.
     */
    private static class PairScores {
        private String name;
        private Boolean reverseFlag;
        String chainA;
        String chainB;
        Table scores = new Table();

        public PairScores(String name, Boolean reverseFlag, String chainA, String chainB) {
            this.name = name;
            this.reverseFlag = reverseFlag;
            this.chainA = chainA;
            this.chainB = chainB;
        }

        /**
         * For every combination of the two chains' alternate names, adds the product of the two
         * weights to that row/column count and, when hits is non-null, appends the hits to that
         * cell. A chain missing from annotatedNames, or a null alternate name, is counted under
         * the placeholder label with weight 1.0. For example, chain A with values [x, y] and
         * weight 0.5 and chain B with [z] and weight 2.0 adds 1.0 to both x/z and y/z.
         */
        public void addScores(Map<String, AnnotatedName> annotatedNames, IntList hits) {
            AnnotatedName annotatedNameA = annotatedNames.get(chainA);
            AnnotatedName annotatedNameB = annotatedNames.get(chainB);
            List<String> alternateNamesA = annotatedNameA != null ? annotatedNameA.values : Collections.singletonList("! Entire Chain Not Found");
            List<String> alternateNamesB = annotatedNameB != null ? annotatedNameB.values : Collections.singletonList("! Entire Chain Not Found");
            double weight = (annotatedNameA != null ? annotatedNameA.weight : 1.0) * (annotatedNameB != null ? annotatedNameB.weight : 1.0);
            for (String nameA : alternateNamesA) {
                for (String nameB : alternateNamesB) {
                    if (nameA == null) {
                        nameA = "! Entire Chain Not Found";
                    }
                    if (nameB == null) {
                        nameB = "! Entire Chain Not Found";
                    }
                    if (hits != null) {
                        scores.cells.computeIfAbsent(nameA, n -> new MemoryEfficientHashMap()).computeIfAbsent(
                                nameB, n -> new IntList.Array(1)).addAll(hits);
                    }
                    scores.distances.computeIfAbsent(nameA, n -> new DoubleCounter<>()).add(nameB, weight);
                }
            }
        }
    }

    /**
     * cells maps row name to column name to the accumulated hit list; distances maps row name to a
     * counter of summed weights per column name, using the same row and column keys.
     */
    private static class Table {
        private Map<String, Map<String, IntList.Array>> cells = new MemoryEfficientHashMap<String, Map<String, IntList.Array>>();
        private Map<String, DoubleCounter<String>> distances = new MemoryEfficientHashMap<String, DoubleCounter<String>>();
    }

    private List<PairScores> pairs = new ArrayList<>();

    /**
     * Creates pairs only for forward combinations of exactly two exact clusters whose names are
     * both gene columns, and none at all unless the clustering found genes.
     */
    public HeatMapBuilder(boolean twoChains, BiologicsChain chain, ClusteringDocument geneClustering) {
        this.source = geneClustering;
        // Choosing both chains has the same effect as passing twoChains.
        if (chain != null && chain.isBothChains()) {
            twoChains = true;
        }

        if (geneClustering.findGenes) {
            for (ClusterCombination combination : geneClustering.forwardClusters) {
                if (combination.clusters.size() != 2 || combination.combinedCluster.isInexact()) {
                    continue;
                }
                String heatmapName = combination.combinedCluster.getName();
                ClusterSpec clusterA = combination.clusters.get(0);
                ClusterSpec clusterB = combination.clusters.get(1);
                if (clusterA.isInexact() || clusterB.isInexact()) {
                    continue;
                }
                String nameA = clusterA.getName();
                String nameB = clusterB.getName();
                if (!NextgenBiologicsSummary.isGeneColumn(nameA) || !NextgenBiologicsSummary.isGeneColumn(nameB)) {
                    continue;
                }
                // A heavy/light pair takes either strand and needs two chains. A heavy/heavy pair
                // is flagged non-reverse and a light/light pair reverse, and each is skipped when
                // only the other single chain is selected.
                boolean chainAIsHeavy = nameA.startsWith("Heavy ");
                boolean chainBIsHeavy = nameB.startsWith("Heavy ");
                if (chainAIsHeavy != chainBIsHeavy && twoChains) {
                    pairs.add(new PairScores(heatmapName, null, nameA, nameB));
                }
                if (chainAIsHeavy && chainBIsHeavy && (twoChains || chain != BiologicsChain.Light)) {
                    pairs.add(new PairScores(heatmapName, false, nameA, nameB));
                }
                if (!chainAIsHeavy && !chainBIsHeavy && (twoChains || chain != BiologicsChain.Heavy)) {
                    pairs.add(new PairScores(heatmapName, true, nameA, nameB));
                }
            }
        }
    }

    /**
     * An empty name map adds nothing. A pair is skipped only when both its flag and isReverse are
     * set and they differ, so a null on either side lets the hits through.
     */
    public void addHits(Map<String, AnnotatedName> annotatedNames, IntList hits, Boolean isReverse) {
        if (annotatedNames.isEmpty()) {
            return;
        }
        for (PairScores pair : pairs) {
            if (pair.reverseFlag != null && isReverse != null && pair.reverseFlag != isReverse) {
                continue;
            }
            pair.addScores(annotatedNames, hits);
        }
    }

    /**
     * Each table is named from the pair name, "#" and HEAT_MAP_NAME. A pair that received no data
     * yields null from buildTable, and that null is passed to the NullIgnoringList.
     */
    public List<SingleTableDocument> buildHeatMaps(boolean useSequences, List<String> dataSetTypes) throws IOException {
        List<SingleTableDocument> docs = new NullIgnoringList<>();
        for (PairScores pair : pairs) {
            String tableName = pair.name + "#";
            tableName += HEAT_MAP_NAME;
            docs.add(buildTable(tableName, pair.scores, useSequences, dataSetTypes));
        }
        return docs;
    }

    private SingleTableDocument buildTable(String tableName, Table table, boolean useSequences, List<String> dataSetTypes) throws IOException {
        if (table.distances.isEmpty() && table.cells.isEmpty()) {
            return null;
        }
        // Column names come from the hit cells when sequences are attached and from the weighted
        // counts otherwise. They are merged over all rows and sorted ignoring case.
        Set<String> nameSet = new HashSet<>();
        if (useSequences) {
            for (Map<String, IntList.Array> distances : table.cells.values()) {
                nameSet.addAll(distances.keySet());
            }
        } else {
            for (DoubleCounter<String> distances : table.distances.values()) {
                nameSet.addAll(distances.keys());
            }
        }
        List<String> nameList = new ArrayList<>(nameSet);
        Collections.sort(nameList, String::compareToIgnoreCase);
        List<List<Object>> rows = new ArrayList<>();
        List<ListOnDisk> lists = useSequences ? new ArrayList<>() : null;
        List<Map.Entry<String, DoubleCounter<String>>> entries = new ArrayList<>(table.distances.entrySet());
        // Rows are the row names of the weighted counts, ordered with TextOrder rather than the
        // case-insensitive order used for the columns.
        Collections.sort(entries, (e1, e2) -> TextOrder.compare(e1.getKey(), e2.getKey()));
        for (Map.Entry<String, DoubleCounter<String>> entry : entries) {
            List<Object> row = new ArrayList<>();
            row.add(entry.getKey());
            DoubleCounter<String> distances = entry.getValue();
            ListOnDisk l = new ListOnDisk();
            if (useSequences) {
                lists.add(l);
                // The leading empty entry matches the blank row-label column added at index 0 of
                // nameList below, so each row's positions stay aligned with its columns.
                l.add(IntList.EMPTY);
            }
            for (String name : nameList) {
                double score = distances.getCount(name);
                // A score within rounding of a whole number is stored as a long, and anything else
                // as a double rounded to two places. For example, 3.0 and 2.0004 give 3 and 2,
                // while 2.5 gives 2.5 because 3000 differs from 2500.
                if (Math.round(score) * 1000L == Math.round(score * 1000.0)) {
                    row.add(Math.round(score));
                } else {
                    row.add(Math.round(score * 100.0) / 100.0);
                }
                if (useSequences) {
                    IntList.Array positions = table.cells.get(entry.getKey()).get(name);
                    l.add(positions != null ? positions : IntList.EMPTY);
                }
            }
            if (useSequences) {
                l.finish();
            }
            rows.add(row);
        }
        nameList.add(0, "");
        BiologicsTableMetaData metaData = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.GeneHeatMap, source.getAnalysisType(),
                BiologicsTableMetaData.generateDisplayName(tableName), tableName, dataSetTypes);

        // The table has a leading blank column for row labels followed by one column per name.
        // Associated sequences are built from the per-row lists only when useSequences is set.
        GeneralTableDocument document = new BiologicsGeneralTableDocument(metaData, GeneralTableDocument.createColumns(nameList), null, null, 0, rows, true);
        if (useSequences) {
            document.setAssociatedSequences(SingleTableDocument.AssociatedSequences.fromLists(lists));
        }
        return document;
    }
}
