/*
 * Groups sequences into clusters of identical amino-acid translations for one region, and turns
 * those clusters into table documents. Each region has a ClusterCollector, and addSequence feeds
 * it one sequence at a time. That call updates the matching Cluster's counters, the collector's
 * codon tallies and the cluster's per-region value tallies. After every collector has been fed,
 * assignRanks must run on all of them before any createTables call, because summarizing a
 * cluster's other regions asks the other regions' collectors for ranks. createTables builds this
 * summary document plus diversity, length and codon usage tables; the summary is shown as a GTable
 * and its clusters round-trip through XML.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.k;
import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.bP;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Table document whose rows are Cluster objects in rank order. Its extra columns are the union of
 * the keys in every row's subClusterValues.
 */
public class NextgenBiologicsSummary extends AbstractPluginDocument implements SingleTableDocument {
    /**
     * Used both for the share of a cluster that no recorded value covers and for a cluster whose
     * translation is this text. Among equal frequencies it sorts last, and it is kept out of the
     * length tallies.
     */
    public static final String UNKNOWN_LABEL = "Unknown";

    /**
     * Held in rank order, so position i holds rank i+1; fromXML relies on this to restore ranks.
     */
    private List<Cluster> clusters;

    /**
     * Leaves clusters unset, so fromXML has to run before a() or toXML.
     */
    public NextgenBiologicsSummary() {
    }

    /**
     * Denominator of the Frequency column: the summed frequency of every collected cluster,
     * including those dropped by the maxClusters cut.
     */
    private long totalFrequency = 0;

    public NextgenBiologicsSummary(Element e) throws XMLSerializationException {
        fromXML(e);
    }

    /**
     * Mutable holder, so a map entry can be incremented in place.
     */
    private static class Count {
        long count;
    }

    private static class LabelledCount {
        String name;
        long frequency;

        public LabelledCount(String name, long frequency) {
            this.name = name;
            this.frequency = frequency;
        }
    }

    /**
     * For one cluster and one other region, tallies how often each translation of that region
     * occurred among the cluster's sequences.
     */
    private static class ClusterValueStats {
        Map<String, Count> counts = new HashMap<>();
        /**
         * Summed by summarize over the entries it keeps, so it holds the share of the cluster
         * covered by the top N values.
         */
        double topPercentage;

        public void increment(String value) {
            counts.computeIfAbsent(value, (v) -> new Count()).count++;
        }

        /**
         * Example: totalClusterSize 10 with counts {A:6, B:3} gives A 6, B 3 and Unknown 1. With
         * topCount 2 the result is "rA-A (60.00%); rB-B (30.00%)", where rA and rB are the ranks
         * from the region's collector, and topPercentage gains 90.
         */
        public String summarize(int topCount, long totalClusterSize, ClusterCollector clusterCollector) {
            List<LabelledCount> labelledCounts = new ArrayList<>();
            // Anything not counted under a value becomes the Unknown entry, so the percentages add
            // up to the whole cluster.
            long unaccountedFor = totalClusterSize;
            for (Map.Entry<String, Count> entry : counts.entrySet()) {
                long count = entry.getValue().count;
                String key = entry.getKey();
                // getRank throws if the other region's collector never saw this translation.
                int rank = clusterCollector.getRank(key);
                labelledCounts.add(new LabelledCount(rank + "-" + key, count));
                unaccountedFor -= count;
            }
            if (unaccountedFor > 0) {
                labelledCounts.add(new LabelledCount(NextgenBiologicsSummary.UNKNOWN_LABEL, unaccountedFor));
            }
            // Highest frequency first; among equal frequencies "Unknown" goes last
            labelledCounts.sort((o1, o2) -> {
                // Taking the signum of the long difference avoids the overflow a direct int cast
                // of a large difference could cause.
                int diff = (int) Math.signum(o2.frequency - o1.frequency);
                if (diff == 0) {
                    if (o1.name.equals(NextgenBiologicsSummary.UNKNOWN_LABEL)) {
                        return 1;
                    } else if (o2.name.equals(NextgenBiologicsSummary.UNKNOWN_LABEL)) {
                        return -1;
                    }
                }
                // For sequence regions, a shorter name wins the tie. For gene regions, ties fall
                // straight to alphabetical order.
                if (diff == 0 && !clusterCollector.isGeneBased()) {
                    diff = o1.name.length() - o2.name.length();
                }
                if (diff == 0) {
                    diff = o1.name.compareTo(o2.name);
                }
                return diff;
            });
            // Keeps only the topCount most frequent entries, so topPercentage covers just those.
            if (labelledCounts.size() > topCount) {
                labelledCounts = labelledCounts.subList(0, topCount);
            }
            StringBuilder topVsRest = new StringBuilder();
            for (LabelledCount count : labelledCounts) {
                if (topVsRest.length() > 0) {
                    topVsRest.append("; ");
                }
                // A share of this cluster's size, not of all sequences.
                double percent = (count.frequency * 100.0) / totalClusterSize;
                topPercentage += percent;
                topVsRest.append(count.name).append(" (").append(String.format("%1.2f%%", percent)).append(")");
            }
            return topVsRest.toString();
        }
    }

    public boolean isGeneBased() {
        return false;
    }

    /**
     * Marks the columns that hold the summed top-N percentage; a() uses it to size those columns
     * differently from sequence and gene columns.
     */
    public static final String TOP_PREFIX = " Top-";

    /**
     * The region name is stored as the document's name field and later read back as the grouping
     * name. The list is copied into a new ArrayList.
     */
    public NextgenBiologicsSummary(String region, List<Cluster> clusters, long totalFrequency) {
        setFieldValue("name", region);
        this.clusters = new ArrayList<>(clusters);
        this.totalFrequency = totalFrequency;
    }

    /**
     * One distinct translation of the collector's region, with counts of how many sequences had it
     * and met each quality flag.
     */
    public static class Cluster {
        String aminoAcids;
        long frequency;
        /**
         * One-based position after sorting by frequency. assignRanks sets it for collected
         * clusters, and fromXML sets it for deserialized ones.
         */
        int rank;
        long annotatedCount;
        long inFrameCount;
        long withoutStopCount;
        /**
         * Per other region, the value tallies. Filled by recordRegions and turned into text by
         * buildSubClusters.
         */
        Map<String, ClusterValueStats> subStats;
        /**
         * Column header to display text. Only this map is serialized; the raw counts are not.
         */
        Map<String, String> subClusterValues;
        /**
         * Only positions that are zero or more are added.
         */
        IntList.Array positions = new IntList.Array(1);

        public Cluster(String aminoAcids, long frequency) {
            this.aminoAcids = aminoAcids;
            this.frequency = frequency;
        }

        /**
         * Lazily creates subStats, then adds one vote for each other region's translation of the
         * same sequence.
         */
        public void recordRegions(String thisClusterName, Map<String, NextgenBiologicsAnnotator.RegionTranslation> regionsToAminoAcids) {
            if (subStats == null) {
                subStats = new HashMap<>();
            }
            for (Map.Entry<String, NextgenBiologicsAnnotator.RegionTranslation> entry : regionsToAminoAcids.entrySet()) {
                String region = entry.getKey();
                // The cluster's own region is its key, so tallying it would only repeat the
                // cluster itself.
                if (region.equals(thisClusterName)) {
                    continue;
                }
                ClusterValueStats clusterValueStats = subStats.computeIfAbsent(region, (s) -> new ClusterValueStats());
                NextgenBiologicsAnnotator.RegionTranslation value = entry.getValue();
                clusterValueStats.increment(value.translation);
            }
        }

        /**
         * Needs subStats to be non-null, so recordRegions must have run at least once, as
         * addSequence ensures. Each region's collector has to be ranked already, because summarize
         * reads ranks from it.
         */
        public void buildSubClusters(int topCount, boolean addTopCountSummary, boolean geneBased, Map<String, ClusterCollector> clusterCollectors) {
            subClusterValues = new HashMap<>();
            for (Map.Entry<String, ClusterValueStats> entry : subStats.entrySet()) {
                String key = entry.getKey();
                ClusterCollector clusterCollector = clusterCollectors.get(key);
                if (clusterCollector == null) {
                    // Falls back to the chain-labelled form of the region name when the plain name
                    // has no collector.
                    clusterCollector = clusterCollectors.get(NextgenBiologicsAnnotator.toChainLabel(key, geneBased));
                }
                if (clusterCollector == null) {
                    throw new IllegalStateException("Can't find " + key + " for " + geneBased + " keys=" + clusterCollectors.keySet());
                }
                String optionName;
                // V, D and J gene regions get a different header suffix from sequence regions.
                if (NextgenBiologicsSummary.isGeneRegion(key)) {
                    optionName = key + " (PrimaryID-Gene)";
                } else {
                    optionName = key + " (ClusterID-Sequence)";
                }
                subClusterValues.put(optionName, entry.getValue().summarize(topCount, frequency, clusterCollector));
                if (addTopCountSummary) {
                    // Header is the region name plus " Top-N", for example "CDR3 Top-3". This
                    // matches TOP_PREFIX, which a() uses to spot these columns.
                    subClusterValues.put(entry.getKey() + TOP_PREFIX + topCount, String.format("%1.2f%%", entry.getValue().topPercentage));
                }
            }
        }

        /**
         * Must run after buildSubClusters, which creates the subClusterValues map these entries go
         * into.
         */
        private void addSummaryFlags(boolean skipFullyAnnotated, boolean skipInFrame, boolean skipWithoutStopCodons) {
            if (!skipFullyAnnotated) {
                subClusterValues.put(FULLY_ANNOTATED, formatPercent(this.annotatedCount, frequency));
            }

            if (!skipInFrame) {
                // The header notes the Fully Annotated column only when that column is shown. The
                // value is always this cluster's own inFrameCount.
                subClusterValues.put(IN_FRAME + (skipFullyAnnotated ? "" : " (& Fully Annotated)"), formatPercent(this.inFrameCount, frequency));
            }
            if (!skipWithoutStopCodons) {
                subClusterValues.put(WITHOUT_STOP_CODONS + (skipInFrame ? "" : " (& In Frame)"), formatPercent(this.withoutStopCount, frequency));
            }
        }

        private static String formatPercent(long count, long total) {
            // As a share of the cluster's size; for example, 3 of 4 gives "75.00%".
            final double percent = 100.0 * count / total;
            return String.format("%1.2f%%", percent);
        }

        /**
         * Rank is not written; the reader recovers it from element order.
         */
        public Element toElement() {
            Element element = new Element("cluster");
            element.addContent(new Element("aminoAcids").setText(aminoAcids));
            element.setAttribute("frequency", frequency + "");
            for (Map.Entry<String, String> entry : subClusterValues.entrySet()) {
                Element subElement = new Element("subCluster");
                subElement.setAttribute("region", entry.getKey());
                subElement.addContent(new Element("value").setText(entry.getValue()));
                element.addContent(subElement);
            }
            return element;
        }

        /**
         * Rebuilds only the translation, frequency and display strings; counters and positions
         * stay at their defaults.
         */
        public Cluster(Element element) {
            frequency = Long.parseLong(element.getAttributeValue("frequency"));
            aminoAcids = element.getChildText("aminoAcids");
            subClusterValues = new HashMap<>();
            List<Element> subCL = element.getChildren("subCluster");
            for (Element subElement : subCL) {
                String region = subElement.getAttributeValue("region");
                String value = subElement.getChildText("value");
                subClusterValues.put(region, value);
            }
        }
    }

    public static final String WITHOUT_STOP_CODONS = "Without Stop Codons";
    public static final String FULLY_ANNOTATED = "Fully Annotated";
    public static final String IN_FRAME = "In Frame";

    /**
     * Collects every sequence's translation of one region, called groupName, and later builds that
     * region's tables.
     */
    public static class ClusterCollector {
        private String groupName;
        private boolean geneBased;

        public ClusterCollector(String groupName, boolean geneBased) {
            this.groupName = groupName;
            this.geneBased = geneBased;
        }

        /**
         * Keyed by translation text, so identical translations merge into one Cluster.
         */
        private Map<String, Cluster> clustersByName = new LinkedHashMap<>();
        /**
         * Codon tallies grouped by translation length, with separate counts for each position.
         */
        private Map<Integer, CodonCounts.PositionalCodonCounts> codonUsageByLength = new LinkedHashMap<>();

        /**
         * The map must hold an entry for thisClusterName, since its translation is read without a
         * check. A negative position adds no entry to positions, but it is still passed to
         * addCodonSet.
         */
        public void addSequence(String thisClusterName, Map<String, NextgenBiologicsAnnotator.RegionTranslation> regionsToAminoAcids, boolean isFullyAnnotated, boolean isInFrame, boolean hasNoStopCodons, int position) {
            NextgenBiologicsAnnotator.RegionTranslation regionTranslation = regionsToAminoAcids.get(thisClusterName);
            String aminoAcids = regionTranslation.translation;
            CodonIndexList codons = regionTranslation.codonUsage;
            if(codons != null) {
                // Only sequences that carry codon usage add to the codon tables; clustering still
                // counts the rest.
                codonUsageByLength.computeIfAbsent(aminoAcids.length(), (l) -> new CodonCounts.PositionalCodonCounts(aminoAcids.length())).addCodonSet(codons, position);
            }
            // A new cluster starts at frequency 0 and is counted by the increment that follows.
            Cluster cluster = clustersByName.computeIfAbsent(aminoAcids, (aas) -> new Cluster(aas, 0));
            cluster.frequency++;
            if (isFullyAnnotated) {
                cluster.annotatedCount++;
            }
            if (isInFrame) {
                cluster.inFrameCount++;
            }
            if (hasNoStopCodons) {
                cluster.withoutStopCount++;
            }
            if(position >= 0) {
                cluster.positions.add(position);
            }
            cluster.recordRegions(thisClusterName, regionsToAminoAcids);
        }

        /**
         * Orders by frequency, largest first; the tie-breaks match the ones in summarize. The
         * order of clustersByName itself is left alone.
         */
        private List<Cluster> sortedClusters() {
            List<Cluster> sortedClusters = new ArrayList<>(clustersByName.values());
            sortedClusters.sort((c1, c2) -> {
                int diff = (int) Math.signum(c2.frequency - c1.frequency);
                if (diff == 0) {
                    if (c1.aminoAcids.equals(UNKNOWN_LABEL)) {
                        return 1;
                    } else if (c2.aminoAcids.equals(UNKNOWN_LABEL)) {
                        return -1;
                    }
                }
                if (!isGeneBased() && diff == 0) {
                    diff = c1.aminoAcids.length() - c2.aminoAcids.length();
                }
                if (diff == 0) {
                    diff = c1.aminoAcids.compareTo(c2.aminoAcids);
                }
                return diff;
            });
            return sortedClusters;
        }

        public boolean isGeneBased() {
            return NextgenBiologicsSummary.isGeneRegion(groupName);
        }

        /**
         * Numbers clusters from 1 in sorted order. Every collector must be ranked before any
         * createTables call.
         */
        public void assignRanks() {
            List<Cluster> sortedClusters = sortedClusters();
            for (int i = 0; i < sortedClusters.size(); i++) {
                Cluster c = sortedClusters.get(i);
                c.rank = i + 1;
            }
        }

        /**
         * Throws for a translation this collector never collected.
         */
        public int getRank(String key) {
            Cluster cluster = clustersByName.get(key);
            if (cluster == null) {
                throw new IllegalStateException("Can't find " + key);
            }
            return cluster.rank;
        }

        /**
         * Returns the summary first. Sequence regions then get the diversity, lengths, per-length
         * and codon tables; gene regions get only the summary.
         */
        public List<SingleTableDocument> createTables(String groupingName, int maxClusters, int topCount, boolean addTopCountSummary, Map<String, ClusterCollector> clusterCollectors, boolean skipFullyAnnotated, boolean skipInFrame, boolean skipWithoutStopCodons, boolean attachSequences, boolean addCodonPositionInfo) throws IOException {
            List<Cluster> sortedClusters = sortedClusters();
            // The length and diversity tallies cover all clusters, and they are computed before
            // the list is cut to maxClusters.
            long totalCount = 0;
            long lengthTotal = 0;
            k<Integer> lengthCounts = new k<>();
            boolean addLengthsTable = !isGeneBased();
            CountsByLength countsByLength = new CountsByLength();
            ValueAndFrequencyDistribution distribution = new ValueAndFrequencyDistribution();
            Map<Integer, IntList.Array> lengthAssociatedSequences = attachSequences ? new HashMap<>() : null;
            for (Cluster sortedCluster : sortedClusters) {
                // Each cluster adds its size once, so the distribution counts clusters per size.
                distribution.addValue(sortedCluster.frequency, 1);
                totalCount += sortedCluster.frequency;
                // Clusters labelled Unknown are left out of the length tallies, so lengthTotal can
                // be smaller than totalCount.
                if (addLengthsTable && !sortedCluster.aminoAcids.equals(UNKNOWN_LABEL)) {
                    int length = sortedCluster.aminoAcids.length();
                    lengthCounts.a(length, (int) sortedCluster.frequency);
                    if (attachSequences) {
                        lengthAssociatedSequences.computeIfAbsent(length, (l) -> new IntList.Array(1)).addAll(sortedCluster.positions);
                    }
                    lengthTotal += sortedCluster.frequency;
                    countsByLength.add(sortedCluster.aminoAcids, (int) sortedCluster.frequency, addCodonPositionInfo ? sortedCluster.positions : null);
                }
            }
            // Only the top maxClusters clusters get sub-cluster columns and become rows.
            // totalCount still includes the clusters that were dropped.
            if (sortedClusters.size() > maxClusters) {
                sortedClusters = new ArrayList<>(sortedClusters.subList(0, maxClusters));
            }

            // One position list per shown row, in row order.
            List<IntList.Array> associatedSequences = attachSequences ?  new ArrayList<IntList.Array>() : null;
            for (Cluster sortedCluster : sortedClusters) {
                sortedCluster.buildSubClusters(topCount, addTopCountSummary, geneBased, clusterCollectors);
                sortedCluster.addSummaryFlags(skipFullyAnnotated, skipInFrame, skipWithoutStopCodons);
                if(attachSequences) {
                    associatedSequences.add(sortedCluster.positions);
                }
            }
            NextgenBiologicsSummary summary = new NextgenBiologicsSummary(groupingName, sortedClusters, totalCount);
            if(attachSequences) {
                summary.setAssociatedSequences(AssociatedSequences.a(associatedSequences));
            }
            List<SingleTableDocument> tables = new ArrayList<>();
            tables.add(summary);
            if (!isGeneBased()) {
                tables.add(createDiversityTable(groupingName + "#Cluster Diversity", distribution));
            }
            if (addLengthsTable) {
                tables.add(createLengthTable(groupingName + "#Lengths", lengthCounts, lengthAssociatedSequences, lengthTotal));
                tables.addAll(countsByLength.toTableDocuments(groupingName + "#Length "));
                // Positions go to the codon tables only when both flags are set.
                tables.addAll(createCodonTables(groupingName + '#', attachSequences && addCodonPositionInfo));
            }
            return tables;
        }

        /**
         * Builds one combined table across all lengths, then one table per length in ascending
         * order. The per-length tables have a column for each amino-acid position.
         */
        private List<SingleTableDocument> createCodonTables(String namePrefix, boolean attachSequences) {
            List<SingleTableDocument> codonTables = new ArrayList<>();
            CodonCounts allCounts = new CodonCounts();
            List<Integer> lengths = new ArrayList<>(codonUsageByLength.keySet());
            lengths.sort(Integer::compareTo);
            // allCounts is the merge of every length's totals.
            for (CodonCounts.PositionalCodonCounts value : codonUsageByLength.values()) {
                allCounts.merge(value.total);
            }
            codonTables.add(createCombinedCodonTable(namePrefix + "Codon Usage", attachSequences, allCounts, lengths));
            for (int i = 0; i < lengths.size(); i++) {
                int length = lengths.get(i);
                CodonCounts.PositionalCodonCounts value = codonUsageByLength.get(length);
                List<CodonCounts> counts = new ArrayList<>();
                counts.add(value.total);
                List<String> columns = new ArrayList<>(Arrays.asList("Amino Acid", "Codon", "Total", "% of this AA", "% of any AA"));
                // For a length-12 translation, this adds twelve position columns after the five
                // base columns.
                for (int j = 0; j < length; j++) {
                    counts.add(value.positionCodonCounts[j]);
                    columns.add("% of any AA (Position " + (j + 1) + ")");
                }
                codonTables.add(buildCodonTable(namePrefix + "Length " + length + " " + "Codon Usage", attachSequences, counts, columns));
            }
            return codonTables;
        }

        /**
         * The first column group comes from the merged counts; each further column is the "% of
         * any AA" share for one length.
         */
        private GeneralTableDocument createCombinedCodonTable(String name, boolean attachSequences, CodonCounts allCounts, List<Integer> lengths) {
            List<CodonCounts> counts = new ArrayList<>();
            counts.add(allCounts);
            List<String> columns = new ArrayList<>(Arrays.asList("Amino Acid", "Codon", "Total", "% of this AA", "% of any AA"));
            for (Integer length : lengths) {
                columns.add("% of any AA (Length " + length + ")");
                counts.add(codonUsageByLength.get(length).total);
            }
            return buildCodonTable(name, attachSequences, counts, columns);
        }

        /**
         * counts.get(0) fills the Total, "% of this AA" and "% of any AA" columns; each later
         * entry adds one more "% of any AA" column. So columns must list five headers plus one per
         * extra entry.
         */
        private GeneralTableDocument buildCodonTable(String name, boolean attachSequences, List<CodonCounts> counts, List<String> columns) {
            List<List<?>> data = new ArrayList<>();
            List<IntList.Array> sequences = attachSequences ? new ArrayList<>() : null;
            // One row per codon of the 64 canonical codons
            for (int i = 0; i < 64; i++) {
                List<Object> row = new ArrayList<>();
                CodonState codonState = Codons.getState(i);
                AminoAcidState aminoAcid = GeneticCode.UNIVERSAL.getTranslation(codonState);
                String aminoAcid3Letter = aminoAcid.getThreeLetterName();
                // Stop codons come back with the three-letter name " * ", which is shown as
                // "Stop".
                if (" * ".equals(aminoAcid3Letter)) {
                    aminoAcid3Letter = "Stop";
                }
                String combinedName = aminoAcid.toString() + " (" + aminoAcid3Letter + ")";
                row.add(combinedName);
                row.add(codonState.toString());
                for (int j = 0; j < counts.size(); j++) {
                    CodonCounts count = counts.get(j);
                    if (j == 0) {
                        // Positions come only from the first counts entry, giving one list per
                        // codon row.
                        if(sequences != null) {
                            sequences.add(count.getSequences(i));
                        }
                        row.add(count.getCount(i));
                        row.add(String.format("%1.2f%%", 100.0 * count.getSynonymousFrequency(GeneticCode.UNIVERSAL, i)));
                    }
                    double frequency = count.getFrequency(i);
                    row.add(String.format("%1.2f%%", 100.0 * frequency));
                }
                data.add(row);
            }
            GeneralTableDocument result = new GeneralTableDocument(name, columns, null, null, 0, data, false);
            if (sequences != null) {
                result.a(AssociatedSequences.a(sequences));
            }
            return result;
        }
    }

    /**
     * Lists, for each cluster size, how many clusters have it, along with running totals taken
     * from the largest size downward. Example: sizes {1, 1, 3, 12} give rows for 12, for 10 down
     * to 1, and a cumulative count of 4 at size 1. Size 11 is skipped.
     */
    private static SingleTableDocument createDiversityTable(String name, ValueAndFrequencyDistribution distribution) throws IOException {
        List<String> headers = Arrays.asList("Cluster Size", "Count", "Frequency", "Cumulative Count", "Cumulative Frequency");
        List<List<?>> data = new ArrayList<>();
        // The distribution has to be finalized before its values, min and max are read.
        distribution.finishedAddingValues(ProgressListener.EMPTY);
        long numberOfValues = distribution.getNumberOfValues();
        List<ValueAndFrequencyDistribution.ValueAndFrequency> values = Lists.newArrayList(distribution.getValues().iterator());
        // The reversed list is expected to give values from largest to smallest, matching the
        // loop, which counts down from the maximum.
        Collections.reverse(values);
        Iterator<ValueAndFrequencyDistribution.ValueAndFrequency> iterator = values.iterator();

        ValueAndFrequencyDistribution.ValueAndFrequency next = null;
        long cumulativeFrequency = 0;
        final long maxSize = 10;

        // Sizes up to maxSize are always listed; larger sizes only when some cluster has that size
        for (long i = distribution.getMax(); i >= distribution.getMin(); i--) {
            // One value is held until the loop reaches its size. Sizes with no clusters leave next
            // in place.
            if (next == null && iterator.hasNext()) {
                next = iterator.next();
            }
            long frequency = 0;
            if (next != null) {
                if (i == next.getValue()) {
                    frequency = next.getFrequency();
                    next = null;
                }
            }
            if (frequency == 0 && i > maxSize) {
                continue;
            }
            // Because the loop runs downward, the cumulative count at size s is the number of
            // clusters of size s or larger.
            cumulativeFrequency += frequency;
            double percent = numberOfValues > 0 ? (100.0 * frequency) / numberOfValues : 0;
            double cumulativePercent = numberOfValues > 0 ? (100.0 * cumulativeFrequency) / numberOfValues : 0;

            List<Object> row = Arrays.asList(i, frequency, String.format("%1.2f%%", percent), cumulativeFrequency, String.format("%1.2f%%", cumulativePercent));
            data.add(row);
        }

        // Puts the rows back into ascending size order.
        Collections.reverse(data);

        return new GeneralTableDocument(name, headers, null, null, 0, data, false);
    }

    /**
     * One row per translation length, in ascending order. The percentages are of lengthTotal,
     * which leaves out clusters labelled Unknown.
     */
    private static SingleTableDocument createLengthTable(String name, k<Integer> lengthCounts, Map<Integer, IntList.Array> lengthSequences, long lengthTotal) {
        List<List<?>> data = new ArrayList<>();
        Map<Integer, Integer> sortedCounts = lengthCounts.a(Comparator.naturalOrder());
        List<IntList.Array> sequences = lengthSequences != null ? new ArrayList<>() : null;
        for (Map.Entry<Integer, Integer> entry : sortedCounts.entrySet()) {
            int length = entry.getKey();
            int count = entry.getValue();
            List<Object> row = new ArrayList<>();
            row.add(length + "");
            row.add(count);
            row.add(String.format("%1.2f%%", (100.0 * count) / lengthTotal));
            data.add(row);
            // One position list per row, in row order.
            if(lengthSequences != null) {
                sequences.add(lengthSequences.get(length));
            }
        }
        List<String> headers = Arrays.asList("Length", "Total", "Frequency");
        // The Total and Frequency columns sort largest-first by default.
        List<Boolean> reverseSortColumns = Arrays.asList(false, true, true);
        GeneralTableDocument result = new GeneralTableDocument(name, headers, null, reverseSortColumns, 0, data, false);
        if(sequences != null) {
            result.a(AssociatedSequences.a(sequences));
        }
        return result;
    }

    /**
     * Builds the displayed table from clusters, adding one extra column for each subClusterValues
     * key found in any row.
     */
    @Override
    public GTable a() {
        Set<String> additionalColumnSet = new HashSet<>();
        // Each cluster's subClusterValues must be set, either by createTables or by fromXML.
        for (Cluster cluster : clusters) {
            additionalColumnSet.addAll(cluster.subClusterValues.keySet());
        }

        final List<String> additionalColumns = new ArrayList<>(additionalColumnSet);
        additionalColumns.sort(NextgenBiologicsAnnotator.COLUMN_COMPARATOR);
        // Gene regions have no Length column.
        final boolean showLength = !isGeneRegion(this.getGroupingName());
        GeneiousAbstractTableModel<Cluster> model = new GeneiousAbstractTableModel<Cluster>("Results", clusters) {
            @Override
            public int getColumnCount() {
                return 4 + (showLength ? 1 : 0) + additionalColumns.size();
            }

            @Override
            protected Object getValueAt(Cluster row, int columnIndex) {
                if (columnIndex == 0) {
                    return row.rank;
                } else if (columnIndex == 1) {
                    return row.aminoAcids;
                }
                // Without the Length column, every index from 2 onward is shifted up by one so the
                // same cases apply. For example, visible column 2 becomes Total.
                if (!showLength) {
                    columnIndex++;
                }
                if (columnIndex == 2) {
                    if (row.aminoAcids.equals(UNKNOWN_LABEL)) {
                        return "";
                    }
                    return row.aminoAcids.length();
                } else if (columnIndex == 3) {
                    return row.frequency;
                } else if (columnIndex == 4) {
                    // Relies on totalFrequency, which counts all sequences, so shares are out of
                    // everything collected.
                    double percent = (row.frequency * 100.0) / totalFrequency;
                    return String.format("%1.2f%%", percent);
                } else if (columnIndex >= 5 && columnIndex < 5 + additionalColumns.size()) {
                    String additionalColumn = additionalColumns.get(columnIndex - 5);
                    String value = row.subClusterValues.get(additionalColumn);
                    // A cluster without a given header shows an empty cell.
                    return value != null ? value : "";
                } else {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public int getDefaultSortingColumn() {
                return 0;
            }

            @Override
            public String getColumnName(int columnIndex) {
                if (columnIndex == 0) {
                    // Columns 0 and 1 take their names from the grouping name, for example "CDR3
                    // ID" and "CDR3".
                    return NextgenBiologicsSummary.this.getGroupingName() + " ID";
                } else if (columnIndex == 1) {
                    return NextgenBiologicsSummary.this.getGroupingName();

                } else {
                    if (!showLength) {
                        columnIndex++;
                    }
                    if (columnIndex == 2) {
                        return "Length";
                    } else if (columnIndex == 3) {
                        return "Total";
                    } else if (columnIndex == 4) {
                        return "Frequency";
                    } else if (columnIndex >= 5 && columnIndex < 5 + additionalColumns.size()) {
                        return additionalColumns.get(columnIndex - 5);
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            }

            // No column sorts in reverse by default.
            public boolean[] getColumnsToSortReverseByDefault() {
                boolean[] result = new boolean[getColumnCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = false;
                }
                return result;
            }
        };
        GTable table = new GTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Sequence and gene columns get fixed widths. Every other column is fitted to its header.
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            String name = model.getColumnName(i);
            boolean isPercentCol = name.contains(TOP_PREFIX);
            // Sequence columns are spotted by a CDR or FR prefix. Headers ending in "ID" and top-N
            // percentage columns are excluded.
            boolean isAASequence = !isPercentCol && (name.startsWith("CDR") || name.startsWith("FR")) && !name.endsWith("ID");
            boolean isGeneName = !isPercentCol && name.endsWith("Gene");
            if (isAASequence) {
                column.setMinWidth(100);
                int width = (i == 1 ? 150 : 200);
                column.setWidth(width);
                column.setPreferredWidth(width);
            } else {
                if (isGeneName) {
                    column.setMinWidth(100);
                    int width = (i == 1 ? 120 : 180);
                    column.setWidth(width);
                    column.setPreferredWidth(width);
                } else {
                    // Fit the column to its header
                    TableCellRenderer headerRenderer = column.getHeaderRenderer();
                    if (headerRenderer == null) {
                        headerRenderer = table.getDefaultRenderer(table.getColumnClass(i));
                    }
                    // Header width plus spacing on both sides and 10 pixels of padding.
                    int width = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, i).getPreferredSize().width + table.getIntercellSpacing().width * 2 + 10;
                    // The sort column gets extra room for the sort indicator.
                    if (i == model.getDefaultSortingColumn()) {
                        width += 15;
                    }
                    column.setPreferredWidth(width);
                    column.setWidth(width);
                    column.setMinWidth(width);
                }

            }
        }
        bP.a(table, null);
        return table;
    }

    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.max(Geneious.MajorVersion.Version11_0, super.getVersionSupport(versionSupportType));
    }

    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
        Element xml = super.toXML(version, progressListener);
        for (Cluster cluster : clusters) {
            xml.addContent(cluster.toElement());
        }
        xml.setAttribute("totalFrequency", this.totalFrequency + "");
        return xml;
    }

    public void setAssociatedSequences(AssociatedSequences associatedSequences) {
        setFieldValue("associatedSequences", associatedSequences);
    }

    public AssociatedSequences getAssociatedSequences() {
        return (AssociatedSequences)getFieldValue("associatedSequences");
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        totalFrequency = Long.parseLong(element.getAttributeValue("totalFrequency"));
        this.clusters = new ArrayList<>();
        // Ranks are given again from 1 in element order, because Cluster elements do not store
        // them.
        int rank = 1;
        for (Element clusterE : (List<Element>) element.getChildren("cluster")) {
            Cluster cluster = new Cluster(clusterE);
            cluster.rank = rank++;
            this.clusters.add(cluster);
        }
    }

    private String getGroupingName() {
        return (String) getFieldValue("name");
    }

    /**
     * A region is gene-based when its name contains "V Gene", "D Gene" or "J Gene".
     */
    public static boolean isGeneRegion(String groupingName) {
        return groupingName.contains("V Gene") || groupingName.contains("D Gene") || groupingName.contains("J Gene");
    }

    @Override
    public String getName() {
        return getGroupingName() + (isGeneRegion(this.getGroupingName()) ? "#Genes" : "#Clusters");
    }

    @Override
    public String getDescription() {
        return (String) getFieldValue("description");
    }

    @Override
    public String toHTML() {
        return null;
    }
}
