/*
 * Summarises one annotation across many inputs as a table document with one row per distinct
 * annotation value, plus optional companion tables. ClusterCollector.accumulate is called per
 * input and adds weights to a SingleCluster per value, along with per-length codon statistics. For
 * low-ranked clusters it also tallies co-occurring annotations into AnnotationStats. buildTables
 * then sorts the clusters and turns those tallies into string attributes, dropping the tallies. It
 * wraps the rows in a NextgenBiologicsSummary and adds diversity, length, length-composition and
 * codon-usage tables. The summary document exposes fixed columns followed by columns named by the
 * attribute keys, typing each cell from its column name, and round-trips through XML.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountingMap;
import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.TableSetup;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
 * Rows live in clusters and the column list lives in document fields, so getColumnFields and
 * valueFor must agree on column order and type. Column order is ID, value, an optional Length,
 * Total, Frequency %, then the additional columns.
 */
public class NextgenBiologicsSummary extends AbstractPluginDocument implements SingleTableDocument {
    /**
     * Values that isPlaceholder treats as placeholders; combineProblemLabels falls back to
     * unknownMarkerA when no problem label is present.
     */
    public static final String unknownMarkerA = "Unknown";
    public static final String unknownMarkerB = "Unknown";
    public static final String unknownMarkerC = "Unknown";
    public static final String unknownMarkerD = "Unknown";

    /**
     * Every problem label starts with this prefix; isPlaceholder still matches the full labels,
     * not the prefix alone.
     */
    private static final String prefixMarker = "! ";
    public static final String entireChainNotFound = prefixMarker + "Entire Chain Not Found";
    public static final String frameShift = prefixMarker + "Frame Shift";
    public static final String notPresent = prefixMarker + "Not Present";
    public static final String truncatedSequence = prefixMarker + "Truncated Sequence";
    public static final String partiallyFound = prefixMarker + "Partially Found";
    public static final String notFound = prefixMarker + "Not Found";
    public static final String conflict = prefixMarker + "Conflict";

    /**
     * Priority order for combineProblemLabels: the earliest label in this list that appears in the
     * input wins.
     */
    private static List<String> problemLabels = Arrays.asList(entireChainNotFound, notFound, conflict, frameShift, truncatedSequence, partiallyFound, notPresent);

    /**
     * An empty label anywhere short-circuits to an empty result. Otherwise the input order does
     * not matter, because problemLabels is scanned in its own order. Example: ["! Frame Shift", "!
     * Not Found"] gives "! Not Found", since notFound precedes frameShift in problemLabels. With
     * no problem label at all the result is unknownMarkerA.
     */
    public static String combineProblemLabels(List<String> labels) {
        if(labels.contains("")) {
            return "";
        }
        for(String problemLabel : problemLabels) {
            if(labels.contains(problemLabel)) {
                return problemLabel;
            }
        }
        return unknownMarkerA;
    }

    /**
     * createResultsTable uses this to tell Top-percentage columns apart from region and gene
     * columns; both Top suffixes below begin with it.
     */
    public static final String topPrefix = " (Top";
    private static final String top1Suffix = " (Top 1) %";
    private static final String top5Suffix = " (Top 5) %";
    private static final String genesCountSuffix = " (Number of Associated Genes)";
    private static final String clustersCountSuffix = " (Number of Associated Clusters)";
    private static final String idFrequencySuffix = " (Associated ID-Frequency %)";

    public static final String dashSeparator = "-";
    public static final String ampersandSeparator = " & ";

    public static final String withoutStopCodons = "Without Stop Codons";
    public static final String fullyAnnotated = "Fully Annotated";
    public static final String inFrame = "In Frame";
    public static final String inFrameAndFullyAnnotated = "In Frame & Fully Annotated";
    public static final String withoutStopCodonsInFrameAndFullyAnnotated = "Without Stop Codons & In Frame & Fully Annotated";
    private static final String percentWithoutStopCodons = "% Without Stop Codons";
    private static final String percentFullyAnnotated = "% Fully Annotated";
    private static final String percentInFrame = "% In Frame";

    /**
     * Decides which additional columns are typed as doubles in getColumnFields and parsed with
     * parseDoubleValue in valueFor. The startsWith checks also cover the suffixed names built by
     * addPercentages, such as "% In Frame (& Fully Annotated)".
     */
    private static boolean isPercentColumn(String s) {
        return s.endsWith(top1Suffix) || s.endsWith(top5Suffix) || s.equals(percentFullyAnnotated) || s.startsWith(percentWithoutStopCodons) || s.startsWith(percentInFrame) || s.equals("Evenness");
    }

    /**
     * Columns matched here become integer fields, and their values must parse with
     * Integer.parseInt. countLabel produces either a whole number or an empty string, which
     * parseIntegerValue turns into null.
     */
    private static boolean isCountColumn(String s) {
        return s.endsWith(genesCountSuffix) || s.endsWith(clustersCountSuffix) || s.equals("Unique");
    }

    /**
     * Mutable holder so a tally can be found once with computeIfAbsent and then incremented in
     * place, without putting a new boxed value back into the map.
     */
    private static class Tally {
        double value;
    }

    private static class LabeledWeight {
        final String label;
        final double weight;

        public LabeledWeight(String label, double weight) {
            this.label = label;
            this.weight = weight;
        }
    }

    /**
     * Collects, for one other annotation co-occurring with a cluster, the summed weight of each of
     * that annotation's values. Instances exist only between addAnnotations and computeAttributes.
     */
    private static class AnnotationStats {
        Map<String, Tally> counts = new MemoryEfficientHashMap();
        double totalWeight;

        /**
         * Weights are summed rather than counted, so fractional input frequencies carry through.
         */
        public void addCount(String s, double weight) {
            Tally tally = counts.computeIfAbsent(s, key -> new Tally());
            tally.value += weight;
        }

        /**
         * Builds a "; "-separated string of "rank-label (p%)" entries, at most maxCount long,
         * heaviest first, where p is the weight as a share of sumOfWeights. Weight of the cluster
         * not covered by any value is shown as an entireChainNotFound entry without a rank prefix.
         * Example: sumOfWeights 10 with A=6 (rank 1) and B=3 (rank 2) gives "1-A (60.00%); 2-B
         * (30.00%); ! Entire Chain Not Found (10.00%)".
         */
        public String formatTopEntries(int maxCount, double sumOfWeights, String annotationSetting, ClusterRanker clusterRanker) {
            List<LabeledWeight> labels = new ArrayList<LabeledWeight>();
            double remainingWeight = sumOfWeights;
            for (Map.Entry<String, Tally> entry : this.counts.entrySet()) {
                double weight = entry.getValue().value;
                String label = entry.getKey();
                int rank = clusterRanker.getRank(annotationSetting, label, false);
                labels.add(new LabeledWeight(rank + NextgenBiologicsSummary.dashSeparator + label, weight));
                remainingWeight -= weight;
            }
            // No remainder entry is added when the tallies reach or exceed the total. Exceeding
            // can happen because addAnnotations credits every name of an input with the full
            // weight.
            if (remainingWeight > 0) {
                labels.add(new LabeledWeight(entireChainNotFound, remainingWeight));
            }
            labels.sort((o1, o2) -> {
                // Taking the sign before casting turns any weight difference into -1, 0 or 1, so
                // fractional differences are not truncated to zero; the heavier entry sorts first.
                int result = (int) Math.signum(o2.weight - o1.weight);
                if (result == 0) {
                    // Equal weights fall to compareAnnotations, which puts placeholder labels
                    // after real ones. It only returns null, letting the later tie-breaks run,
                    // when neither label is a placeholder.
                    Integer integerComparison = compareAnnotations(o1.label, o2.label);
                    if (integerComparison != null) {
                        return integerComparison;
                    }
                }
                if (result == 0) {
                    // For cluster annotations, shorter labels win ties before the alphabetical
                    // fallback; for other annotations ties go straight to alphabetical order.
                    if (NextgenBiologicsAnnotator.isClusterAnnotation(annotationSetting)) {
                        result = o1.label.length() - o2.label.length();
                    }
                }
                if (result == 0) {
                    result = o1.label.compareTo(o2.label);
                }
                return result;
            });
            // Truncation happens after sorting, so the remainder entry can be dropped if it ranks
            // beyond maxCount.
            if (labels.size() > maxCount) {
                labels = labels.subList(0, maxCount);
            }
            StringBuilder builder = new StringBuilder();
            for (LabeledWeight labeledWeight : labels) {
                if (builder.length() > 0) {
                    builder.append("; ");
                }
                // Percentages are of sumOfWeights, the cluster's own total frequency, so the
                // entries need not sum to 100 when names overlap or entries are cut.
                double v = (labeledWeight.weight * 100) / sumOfWeights;
                totalWeight += v;
                builder.append(labeledWeight.label).append(" (").append(String.format("%1.2f%%", v)).append(")");
            }
            return builder.toString();
        }

        /**
         * Number of distinct values seen for this annotation. It is empty when the cluster weight
         * is not positive, which becomes a null cell.
         */
        public String countLabel(double sumOfWeights) {
            return sumOfWeights > 0 ? "" + counts.size() : "";
        }

        /**
         * Share of the cluster weight held by its topCount heaviest values, formatted with two
         * decimals. Example: tallies 5, 3 and 2 with sumFrequencies 10 give "50.00" for topCount 1
         * and "100.00" for topCount 5.
         */
        public String topPercent(double sumFrequencies, int topCount) {
            List<Double> frequencies = counts.values().stream()
                    .map(v -> v.value)
                    .sorted(Comparator.reverseOrder())
                    .collect(Collectors.toList());
            // Bounds the sublist by the smaller of the list size and topCount, so fewer values
            // than topCount simply use them all.
            List<Double> topFilteredFrequencies = frequencies.subList(0, frequencies.size() < topCount ? frequencies.size() : topCount);
            double sumTopFilteredFrequencies = topFilteredFrequencies.stream().mapToDouble(f -> f).sum();
            double topFrequenciesPercentageValue = (sumTopFilteredFrequencies * 100) / sumFrequencies;
            return String.format("%.2f", topFrequenciesPercentageValue);
        }

        /**
         * Like formatTopEntries, but lists only the rank of each value with its percentage, as
         * "rank (p%)". There is no remainder entry, and the entries are capped at maxCount.
         */
        public String formatTopIds(double sumOfWeights, int maxCount, String annotationSetting, ClusterRanker clusterRanker) {
            ArrayList<LengthCount> labelWeightMap = new ArrayList<LengthCount>();
            for (Map.Entry<String, Tally> entry : this.counts.entrySet()) {
                String annotationId = entry.getKey();
                double weight = entry.getValue().value;
                int rank = clusterRanker.getRank(annotationSetting, annotationId, false);
                // LengthCount is reused here with its length field holding the rank, not a length.
                labelWeightMap.add(new LengthCount(rank, ((double) weight * 100) / sumOfWeights));
            }
            // The rank sort comes first because List.sort is stable: the following sort by
            // descending percentage keeps equal percentages in rank order. Example: {rank 4: 20%,
            // rank 2: 20%, rank 1: 50%} gives "1 (50.00%); 2 (20.00%); 4 (20.00%)".
            labelWeightMap.sort(Comparator.comparingInt(lengthCount -> lengthCount.length));
            labelWeightMap.sort((lengthCount1, lengthCount2) -> {
                return Double.compare(lengthCount2.frequency, lengthCount1.frequency);
            });

            int max = labelWeightMap.size() < maxCount ? labelWeightMap.size() : maxCount;
            ArrayList<String> labelIdString = new ArrayList<>();
            for (LengthCount lengthCount : labelWeightMap) {
                if (labelIdString.size() < max) {
                    labelIdString.add(lengthCount.length + " (" + String.format("%1.2f%%", lengthCount.frequency) + ")");
                }
            }
            return String.join("; ", labelIdString);
        }
    }

    public List<SingleCluster> getClusters() {
        return clusters;
    }

    /**
     * Holds a ListOnDisk when built by the list constructor, or the deserialised list after
     * fromXML.
     */
    private List<SingleCluster> clusters;

    /**
     * One table row: a distinct annotation value in aminoAcids, its rank in clusterId and its
     * summed weight in frequency. sequenceCount, vdjCount and inFrameAndWithoutStopCodonsFrequency
     * are weights of the subsets flagged by accumulate, and they feed addPercentages.
     * annotationStats is filled during accumulation; attributes replaces it once the row is
     * finalised.
     */
    public static class SingleCluster implements XMLSerializable {
        String aminoAcids;
        double frequency;
        int clusterId;
        double sequenceCount;
        double vdjCount;
        double inFrameAndWithoutStopCodonsFrequency;
        Map<String, AnnotationStats> annotationStats;
        Map<String, String> attributes;
        /**
         * Position ids of the inputs that carried this value. They are gathered into
         * associated-sequence lists by buildTables. toXML does not write them, so getClusterIds
         * falls back to associated sequences after a reload.
         */
        IntList.Array clusterPositions = new IntList.Array(1);

        public SingleCluster(String aminoAcids, long frequency, int clusterId) {
            this.aminoAcids = aminoAcids;
            this.frequency = frequency;
            this.clusterId = clusterId;
        }

        /**
         * Credits every name of every other annotation in this input with that annotation's
         * frequency times the given frequency. Example: another annotation with frequency 1 and a
         * cluster weight of 2 adds 2 to each of its names. The cluster's own annotation is
         * skipped. Once computeAttributes has run, attributes is set and annotationStats is null,
         * so a later call throws IllegalStateException.
         */
        public void addAnnotations(String annotationName, Map<String, NextgenBiologicsAnnotator.AnnotationSetting> annotations, double frequency) {
            if(annotationStats == null) {
                if(attributes != null) {
                    throw new IllegalStateException();
                }
                annotationStats = new MemoryEfficientHashMap<>();
            }
            for (Map.Entry<String, NextgenBiologicsAnnotator.AnnotationSetting> entry : annotations.entrySet()) {
                String key = entry.getKey();
                if(key.equals(annotationName)) {
                    continue;
                }
                AnnotationStats current = annotationStats.computeIfAbsent(key, otherName -> new AnnotationStats());
                for (String value : entry.getValue().names) {
                    current.addCount(value, entry.getValue().frequency * frequency);
                }
            }
        }

        /**
         * True only when both names are among the four region annotations listed.
         */
        private boolean isRegionPair(String name, String otherName) {
            boolean isRegion = name.equals("VDJ Region") || name.equals("VJ Region") || name.equals("Heavy CDR3") || name.equals("Light CDR3");
            boolean isOtherRegion = otherName.equals("VDJ Region") || otherName.equals("VJ Region") || otherName.equals("Heavy CDR3") || otherName.equals("Light CDR3");
            return isRegion && isOtherRegion;
        }

        /**
         * Writes the count column for the co-occurring annotation, with a clusters or genes suffix
         * depending on whether it is a cluster annotation. It also writes the Top 1 % column when
         * percentages are requested and, for ID annotations, the top-five ID-frequency list. All
         * three use this row's frequency as the denominator.
         */
        private void putEntryStats(String annotationName, Map.Entry<String, AnnotationStats> entry, boolean addPercentages, ClusterRanker clusterRanker) {
            String columnSuffix = NextgenBiologicsAnnotator.isClusterAnnotation(annotationName) ? clustersCountSuffix : genesCountSuffix;
            attributes.put(annotationName + columnSuffix, entry.getValue().countLabel(frequency));
            if (addPercentages) {
                attributes.put(annotationName + top1Suffix, entry.getValue().topPercent(frequency, 1));
            }
            if (NextgenBiologicsAnnotator.isIdAnnotation(annotationName)) {
                attributes.put(annotationName + idFrequencySuffix, entry.getValue().formatTopIds(frequency, 5, annotationName, clusterRanker));
            }
        }

        /**
         * Converts annotationStats into display strings keyed by column name, then discards the
         * tallies. annotationName is the summarised annotation, which buildTables supplies as the
         * document name. Each co-occurring annotation always gets a top-entries column, suffixed
         * by whether it is a cluster annotation. Region pairs also get the putEntryStats columns.
         * Cluster annotations also get a Top 5 % column when percentages are requested.
         */
        public void computeAttributes(int maxCount, boolean addPercentages, ClusterRanker clusterRanker, String annotationName) {
            attributes = new MemoryEfficientHashMap<>();
            for (Map.Entry<String, AnnotationStats> entry : annotationStats.entrySet()) {
                String otherName = entry.getKey();
                boolean useIdAnnotation = !NextgenBiologicsAnnotator.isClusterAnnotation(otherName);
                String name = otherName;
                if (isRegionPair(annotationName, otherName)) {
                    putEntryStats(otherName, entry, addPercentages, clusterRanker);
                }

                if (NextgenBiologicsAnnotator.isClusterAnnotation(otherName) && addPercentages) {
                    // Share of the five most frequent clusters
                    attributes.put(otherName + top5Suffix, entry.getValue().topPercent(frequency, 5));
                }

                String delim = useIdAnnotation ? " (PrimaryID-Gene)" : " (ClusterID-Sequence)";
                attributes.put(name + delim, entry.getValue().formatTopEntries(maxCount, frequency, otherName, clusterRanker));
            }
            // Dropping the tallies frees their memory but makes this a one-way step: attributes is
            // now the only source of column values.
            annotationStats = null;
        }

        /**
         * Used for rows past the labelling limit: they keep only the percentage columns added
         * afterwards. An empty attributes map still lets toXML and collectSubClusterKeys iterate
         * it.
         */
        public void clearAttributes() {
            attributes = new LinkedHashMap<>();
            annotationStats = null;
        }

        /**
         * The flags are inverted: true omits a column. Each included column narrows the previous
         * one, which shows in its name. "% In Frame" gains " (& Fully Annotated)" when that column
         * is present, and "% Without Stop Codons" gains " (& In Frame)". Example: frequency 8 and
         * vdjCount 6 give "75.00".
         */
        public void addPercentages(boolean withoutFullyAnnotated, boolean withoutInFrame, boolean withoutStopCodons) {

            if (!withoutFullyAnnotated) {
                attributes.put(percentFullyAnnotated, formatPercent(sequenceCount, frequency));
            }
            if (!withoutInFrame) {
                attributes.put(percentInFrame + (!withoutFullyAnnotated ? " (& " + fullyAnnotated + ")" : ""), formatPercent(vdjCount, frequency));
            }
            if (!withoutStopCodons) {
                attributes.put(percentWithoutStopCodons + (!withoutInFrame ? " (& " + inFrame + ")" : ""),
                        formatPercent(inFrameAndWithoutStopCodonsFrequency, frequency));
            }
        }

        /**
         * A non-positive total yields "0.00" instead of dividing.
         */
        private static String formatPercent(double numerator, double total) {
            return String.format("%1.2f", total > 0 ? (100 * numerator) / total : 0.0);
        }

        /**
         * Serialises the value, id, frequency, the in-frame weight and every attribute as a
         * subCluster element. sequenceCount, vdjCount, positions and tallies are not written, so
         * attributes must already be set.
         */
        @Override
        public Element toXML() {
            Element element = new Element("XMLSerialisableRootElement");
            element.addContent(new Element("aminoAcids").setText(aminoAcids));

            element.setAttribute("id", "" + clusterId);
            element.setAttribute("frequency", "" + frequency);
            element.setAttribute("inFrameAndWithoutStopCodonsFrequency", "" + inFrameAndWithoutStopCodonsFrequency);

            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                Element cluster = new Element("subCluster");
                cluster.setAttribute("region", entry.getKey());
                cluster.addContent(new Element("value").setText(entry.getValue()));
                element.addContent(cluster);
            }

            return element;
        }

        @Override
        public void fromXML(Element xmlElement) throws XMLSerializationException {
            throw new UnsupportedOperationException("Use the constructor instead");
        }

        /**
         * Reads what toXML writes. A missing id or in-frame attribute leaves the field at zero. A
         * missing frequency attribute makes Double.parseDouble throw.
         */
        public SingleCluster(Element element) {
            frequency = Double.parseDouble(element.getAttributeValue("frequency"));
            String idString = element.getAttributeValue("id");
            if(idString != null) {
                clusterId = Integer.parseInt(idString);
            }
            String inFrameFrequencyString = element.getAttributeValue("inFrameAndWithoutStopCodonsFrequency");
            if(inFrameFrequencyString != null) {
                inFrameAndWithoutStopCodonsFrequency = Double.parseDouble(inFrameFrequencyString);
            }
            aminoAcids = element.getChildText("aminoAcids");
            this.attributes = new MemoryEfficientHashMap<>();
            List<Element> cluster = element.getChildren("subCluster");
            for (Element subcluster : cluster) {
                String annotationName = subcluster.getAttributeValue("region");
                String value = subcluster.getChildText("value");
                this.attributes.put(annotationName, value);
            }
        }
    }

    /**
     * Gathers the clusters of the single annotation named here. accumulate is fed one input at a
     * time, and buildTables is called once at the end.
     */
    public static class ClusterCollector {
        private String name;

        public ClusterCollector(String name) {
            this.name = name;
        }

        public String getName2() {
            return name;
        }

        /**
         * Keyed by annotation value; insertion order is kept, but rows are re-sorted by
         * sortedClusters.
         */
        private Map<String, SingleCluster> clusterMap = new LinkedHashMap<>();
        /**
         * Codon statistics bucketed by the length of the annotated sequence; buildCodonTables
         * reads them.
         */
        private Map<Integer, CodonCounter.LengthCodonStats> lengthMap = new LinkedHashMap<>();

        /**
         * Does nothing when this input lacks the collector's annotation. A position id below zero
         * is not recorded. maxClusterId bounds which clusters pay for co-occurrence tallies: only
         * clusters whose rank is at most that value call addAnnotations.
         */
        public void accumulate(Map<String, NextgenBiologicsAnnotator.AnnotationSetting> annotations, boolean countsAsSequence, boolean countsAsVdj, boolean countsAsInFrameAndWithoutStopCodons, int clusterPositionId1, int clusterPositionId2, ClusterRanker clusterRanker, int maxClusterId) {
            NextgenBiologicsAnnotator.AnnotationSetting annotationSetting = annotations.get(name);
            if (annotationSetting == null) {
                return;
            }

            CodonUsage codonUsage = annotationSetting.codonUsage;
            if (codonUsage != null) {
                String realSequence = annotationSetting.sequence;
                // Codon usage is bucketed by the full sequence length, and the bucket is created
                // on first use with that length.
                CodonCounter.LengthCodonStats stats = lengthMap.computeIfAbsent(realSequence.length(), len -> new CodonCounter.LengthCodonStats(realSequence.length()));
                stats.add(codonUsage, clusterPositionId1);
            }

            double frequency = annotationSetting.frequency;
            for (String name : annotationSetting.names) {
                // this.name is the collector's annotation; the loop variable shadows it. A new
                // cluster starts at weight 0 and takes its id from clusterRanker.
                SingleCluster cluster = clusterMap.computeIfAbsent(name, key -> new SingleCluster(key, 0, clusterRanker.getRank(this.name, key, false)));
                cluster.frequency += frequency;
                if (countsAsSequence) {
                    cluster.sequenceCount += frequency;
                }
                if (countsAsVdj) {
                    cluster.vdjCount += frequency;
                }
                if (countsAsInFrameAndWithoutStopCodons) {
                    cluster.inFrameAndWithoutStopCodonsFrequency += frequency;
                }

                if (clusterPositionId1 >= 0) {
                    cluster.clusterPositions.add(clusterPositionId1);
                }
                if (clusterPositionId2 >= 0) {
                    cluster.clusterPositions.add(clusterPositionId2);
                }
                // Clusters ranked above maxClusterId keep a null annotationStats.
                if (cluster.clusterId <= maxClusterId) {
                    cluster.addAnnotations(this.name, annotations, frequency);
                }
            }
        }

        /**
         * Copies the map values and orders them with compareClusters, heaviest first.
         */
        private List<SingleCluster> sortedClusters() {
            List<SingleCluster> clusters = new ArrayList<>(clusterMap.values());
            clusters.sort((cluster1, cluster2) -> compareClusters(name, cluster1.frequency, cluster2.frequency, cluster1.aminoAcids, cluster2.aminoAcids));
            return clusters;
        }

        public boolean hasAnnotationColumns() {
            return NextgenBiologicsAnnotator.isIdAnnotation(name);
        }

        /**
         * Runs in two passes. The first covers every cluster and fills the size distribution, the
         * grand total sum and, for ID annotations, the length statistics from non-placeholder
         * values. Only then is the list cut to clusterLabellingLimit, unless showAllRows is set.
         * The second pass finalises attributes and collects positions in row order. Because sum
         * covers all clusters, Frequency % stays relative to every input even when rows are
         * dropped. Companion tables are added after the summary, and clusterSettings is applied to
         * each.
         */
        public List<SingleTableDocument> buildTables(String documentName, ClusterSettings clusterSettings, int clusterLabellingLimit, boolean showAllRows, int maxSequencesPerCluster, boolean addPercentages, ClusterRanker clusterRanker, boolean noFullyAnnotatedPercent, boolean noInFramePercent, boolean noWithoutStopCodonsPercent, boolean perClusterSequences, boolean showClusterIds, GeneticCode code, boolean addLengthTables, boolean addCodonTable, boolean addLengthCodonTables) throws IOException {
            List<SingleCluster> sortedClusters = sortedClusters();
            double sum = 0;
            double annotatedFrequency = 0;

            CountingMap lengthCounts = new CountingMap();
            boolean annotated = hasAnnotationColumns();
            LengthUsageTable lengthCompositionTable = new LengthUsageTable();
            ValueAndFrequencyDistribution valueAndFrequencyDistribution = new ValueAndFrequencyDistribution();

            Map<Integer, IntList.Array> sequences = perClusterSequences ? new MemoryEfficientHashMap<>() : null;
            for (SingleCluster singleCluster : sortedClusters) {
                // Rounding up puts a cluster of weight 2.3 in size 3, so fractional weights never
                // land in a smaller size.
                valueAndFrequencyDistribution.addValue((long) Math.ceil(singleCluster.frequency), 1L);
                sum += singleCluster.frequency;
                if (annotated && !isPlaceholder(singleCluster.aminoAcids)) {
                    int length = singleCluster.aminoAcids.length();
                    // The cast truncates, so a weight of 2.7 counts as 2 in the length statistics.
                    lengthCounts.add(length, (int) singleCluster.frequency);
                    if (perClusterSequences) {
                        IntList.Array sequence = sequences.computeIfAbsent(length, key -> new IntList.Array(1));
                        sequence.addAll(singleCluster.clusterPositions);
                    }
                    annotatedFrequency += singleCluster.frequency;
                    lengthCompositionTable.add(singleCluster.aminoAcids, (int) singleCluster.frequency, showClusterIds ? singleCluster.clusterPositions : null);
                }
            }
            boolean includesAllRows = true;
            if (sortedClusters.size() > clusterLabellingLimit && !showAllRows) {
                sortedClusters = new ArrayList<>(sortedClusters.subList(0, clusterLabellingLimit));
                includesAllRows = false;
            }

            ListOnDisk clusterMetaData = perClusterSequences ? new ListOnDisk() : null;
            for (int i = 0; i < sortedClusters.size(); i++) {
                SingleCluster cluster = sortedClusters.get(i);
                // Reached only when showAllRows keeps rows past the labelling limit; those rows
                // get cleared attributes.
                if (i >= clusterLabellingLimit) {
                    cluster.clearAttributes();
                } else {
                    cluster.computeAttributes(maxSequencesPerCluster, addPercentages, clusterRanker, documentName);
                }
                // Percentage columns are added to every kept row, after attributes are computed or
                // cleared, so they survive both paths.
                cluster.addPercentages(noFullyAnnotatedPercent, noInFramePercent, noWithoutStopCodonsPercent);
                if (perClusterSequences) {
                    // Positions are appended in row order, so entry i of the associated sequences
                    // belongs to row i.
                    clusterMetaData.append(cluster.clusterPositions);
                }
            }

            // The constructor reads each kept cluster's attributes to build the column list, so
            // all rows must be finalised first.
            NextgenBiologicsSummary document = new NextgenBiologicsSummary(documentName, sortedClusters, sum);
            if (includesAllRows) {
                document.setFieldValue("allRowsIncluded", "true");
            }
            if (perClusterSequences) {
                clusterMetaData.finishAppending();
                document.setAssociatedSequences(AssociatedSequences.fromList(clusterMetaData));
            }

            List<SingleTableDocument> singleTableDocuments = new ArrayList<>();
            singleTableDocuments.add(document);
            if (annotated) {
                singleTableDocuments.add(buildDiversityTable(documentName + "#Cluster Diversity",
                        valueAndFrequencyDistribution));
            }
            // Length and codon tables are skipped for names starting with "Heavy-Light ", and for
            // non-ID annotations.
            if (annotated && !documentName.startsWith("Heavy-Light ")) {

                if(addLengthTables) {
                    singleTableDocuments.add(buildLengthTable(documentName + "#Lengths",
                            lengthCounts, sequences, (long) annotatedFrequency));
                    singleTableDocuments.addAll(lengthCompositionTable.buildTables(documentName + "#Length "));
                }
                singleTableDocuments.addAll(buildCodonTables(documentName + '#', perClusterSequences && showClusterIds, code, addCodonTable, addLengthCodonTables));
            }
            for (SingleTableDocument singleTableDocument : singleTableDocuments) {
                clusterSettings.applyToDocument(singleTableDocument);
            }
            return singleTableDocuments;
        }

        /**
         * Merges every length bucket into one counter for the overall table, whose extra columns
         * follow ascending length. Each per-length table has one column per amino-acid position,
         * taken from that bucket's position counters.
         */
        private List<SingleTableDocument> buildCodonTables(String name, boolean withAssociatedSequences, GeneticCode code, boolean withCodonUsage, boolean withLengthCodonUsage) throws IOException {
            List<SingleTableDocument> codonUsageTables = new ArrayList<>();
            CodonCounter sumLength = new CodonCounter();
            List<Integer> lengths = new ArrayList<>(lengthMap.keySet());
            lengths.sort(Integer::compareTo);

            for (CodonCounter.LengthCodonStats stats : lengthMap.values()) {
                sumLength.add(stats.counter);
            }
            if (withCodonUsage) {
                codonUsageTables.add(buildCodonTable(name + "Codon Usage", withAssociatedSequences, sumLength, lengths, code));
            }
            if (withLengthCodonUsage) {
                for (int i = 0; i < lengths.size(); i++) {
                    int length = lengths.get(i);
                    CodonCounter.LengthCodonStats stats = lengthMap.get(length);
                    List<CodonCounter> counters = new ArrayList<>();
                    counters.add(stats.counter);
                    List<String> columnNames = new ArrayList<>(Arrays.asList("Amino Acid", "Codon", "Total", "% of this AA", "% of any AA"));
                    for (int x = 0; x < length; x++) {
                        counters.add(stats.positionCounters[x]);
                        columnNames.add("% of any AA (Position " + (x + 1) + ")");
                    }
                    codonUsageTables.add(buildCodonTableFromColumns(name + "Length " + length + " " + "Codon Usage", withAssociatedSequences, counters, columnNames, code));
                }
            }

            return codonUsageTables;
        }

        /**
         * The merged counter supplies the Total and within-amino-acid columns. Each length bucket
         * adds one "% of any AA" column in the order of lengths.
         */
        private GeneralTableDocument buildCodonTable(String name, boolean withAssociatedSequences, CodonCounter mergedCounter, List<Integer> lengths, GeneticCode code) throws IOException {
            List<CodonCounter> codonCounters = new ArrayList<>();
            codonCounters.add(mergedCounter);
            List<String> columnNames = new ArrayList<>(Arrays.asList("Amino Acid", "Codon", "Total", "% of this AA", "% of any AA"));
            for (int length : lengths) {
                columnNames.add("% of any AA (Length " + length + ")");
                codonCounters.add(lengthMap.get(length).counter);
            }

            return buildCodonTableFromColumns(name, withAssociatedSequences, codonCounters, columnNames, code);
        }

        /**
         * Emits 64 rows, one per codon index, translated with the given genetic code. The first
         * counter also contributes Total and "% of this AA" ahead of its "% of any AA"; every
         * other counter contributes only "% of any AA". This matches the five leading names plus
         * one per extra counter. Associated sequences, when requested, come from the first
         * counter, one entry per codon row.
         */
        private GeneralTableDocument buildCodonTableFromColumns(String name, boolean withAssociatedSequences, List<CodonCounter> codonCounters, List<String> columnNames, GeneticCode code) throws IOException {
            List<List<Object>> rows = new ArrayList<>();
            ListOnDisk sequences = withAssociatedSequences ? new ListOnDisk() : null;
            for (int i = 0; i < 64; i++) {
                List<Object> row = new ArrayList<>();
                CodonState codonState = Codons.getState(i);
                AminoAcidState aminoAcidState = code.getTranslation(codonState);
                String threeLetterName = aminoAcidState.getThreeLetterName();
                // Stop codons translate to a three-letter name of " * ", which is shown as "Stop".
                if (" * ".equals(threeLetterName)) {
                    threeLetterName = "Stop";
                }
                row.add(aminoAcidState.toString() + " (" + threeLetterName + ")");
                row.add(codonState.toString());
                for (int counterIndex = 0; counterIndex < codonCounters.size(); counterIndex++) {
                    CodonCounter counter = codonCounters.get(counterIndex);
                    if (counterIndex == 0) {
                        if (sequences != null) {
                            sequences.append(counter.codonCountsFor(i));
                        }
                        row.add(counter.totalFor(i));
                        row.add(String.format("%1.2f%%", 100 * counter.fractionOfAA(code, i)));
                    }
                    double v = counter.fractionOfAnyAA(i);
                    row.add(String.format("%1.2f%%", 100 * v));
                }
                rows.add(row);
            }

            GeneralTableDocument generatedDocument = new GeneralTableDocument(name, GeneralTableDocument.columnsFromNames(columnNames), null, null, 0, rows, false);
            if (sequences != null) {
                sequences.finishAppending();
                generatedDocument.setAssociatedSequences(AssociatedSequences.fromList(sequences));
            }
            return generatedDocument;
        }
    }

    /**
     * Placeholders sort after real labels. Two placeholders compare by the number before their
     * first dash, then by the text after it. A label whose prefix does not parse gets
     * Integer.MAX_VALUE / 2 and so follows numbered ones; halving keeps the subtraction in range
     * for non-negative ids. Example: "3-Unknown" before "12-! Not Found". A null result means
     * neither label is a placeholder and the caller must break the tie itself.
     */
    private static Integer compareAnnotations(String label1, String label2) {
        if (isPlaceholder(label1) && !isPlaceholder(label2)) {
            return 1;
        }
        if (isPlaceholder(label2) && !isPlaceholder(label1)) {
            return -1;
        }
        if (isPlaceholder(label1) && isPlaceholder(label2)) {
            int clusterId1 = Integer.MAX_VALUE / 2;
            int clusterId2 = Integer.MAX_VALUE / 2;
            int splitPos1 = label1.indexOf('-');
            if (splitPos1 > 0) {
                try {
                    clusterId1 = Integer.parseInt(label1.substring(0, splitPos1));
                    label1 = label1.substring(splitPos1 + 1);
                } catch (NumberFormatException ignored) {
                }
            }
            int splitPos2 = label2.indexOf('-');
            if (splitPos2 > 0) {
                try {
                    clusterId2 = Integer.parseInt(label2.substring(0, splitPos2));
                    label2 = label2.substring(splitPos2 + 1);
                } catch (NumberFormatException ignored) {
                }
            }

            int i = clusterId1 - clusterId2;
            if (i != 0) {
                return i;
            }
            return label1.compareTo(label2);
        }
        return null;
    }

    /**
     * Row order: heavier first. Equal weights then use the placeholder rules, then shorter value
     * first for cluster annotations, then alphabetical. Example: two cluster rows of weight 5,
     * "CAR" and "CARD", put "CAR" first.
     */
    public static int compareClusters(String name, double frequency1, double frequency2, String amino1, String amino2) {
        int result = (int) Math.signum(frequency2 - frequency1);
        if (result == 0) {
            Integer integerComparison = compareAnnotations(amino1, amino2);
            if (integerComparison != null) {
                return integerComparison;
            }
        }
        if (NextgenBiologicsAnnotator.isClusterAnnotation(name)) {
            if (result == 0) {
                result = amino1.length() - amino2.length();
            }
        }
        if (result == 0) {
            result = amino1.compareTo(amino2);
        }
        return result;
    }

    /**
     * Doubles as a rank-and-percentage pair in formatTopIds.
     */
    private static class LengthCount {
        final Integer length;
        final Double frequency;

        private LengthCount(Integer length, Double frequency) {
            this.length = length;
            this.frequency = frequency;
        }
    }

    /**
     * Walks cluster sizes from the largest down to the smallest, keeping a size if any cluster has
     * it or if it is 10 or less. Small sizes therefore always appear, even with a count of zero.
     * The cumulative count accumulates during the downward walk, so each row counts clusters of
     * that size or larger. Example: four clusters of size 1 and one of size 3 give cumulative
     * counts 1, 1 and 5 for sizes 3, 2 and 1. The rows are then reversed into ascending size.
     */
    private static SingleTableDocument buildDiversityTable(String name, ValueAndFrequencyDistribution valueAndFrequencyDistribution) throws IOException {
        List<String> columnHeadings = Arrays.asList(
                "Cluster Size",
                "Count",
                "Frequency",
                "Cumulative Count",
                "Cumulative Frequency"
        );
        List<List<Object>> rows = new ArrayList<>();
        // The distribution must be finished before its counts, bounds or values are read.
        valueAndFrequencyDistribution.finishedAddingValues(ProgressListener.EMPTY);
        long numberOfValues = valueAndFrequencyDistribution.getNumberOfValues();
        List<ValueAndFrequencyDistribution.ValueAndFrequency> valueAndFrequencies = Lists.newArrayList(valueAndFrequencyDistribution.getValues().iterator());
        // Reversed so the values come in the same descending order as the walk, letting one
        // iterator be consumed in step.
        Collections.reverse(valueAndFrequencies);
        Iterator<ValueAndFrequencyDistribution.ValueAndFrequency> iter = valueAndFrequencies.iterator();
        ValueAndFrequencyDistribution.ValueAndFrequency currentAF = null;
        long cumulativeFrequency = 0;
        for (long i = valueAndFrequencyDistribution.getMax(); i >= valueAndFrequencyDistribution.getMin(); --i) {
            if (currentAF == null && iter.hasNext()) {
                currentAF = iter.next();
            }
            long frequency = 0;
            // A value is consumed only when the walk reaches it; sizes without clusters get a
            // count of zero.
            if (currentAF != null && i == currentAF.getValue()) {
                frequency = currentAF.getFrequency();
                currentAF = null;
            }
            if (frequency != 0 || i <= 10) {
                cumulativeFrequency += frequency;
                rows.add(Arrays.asList(
                        i, // Cluster size
                        frequency, // Cluster size count
                        String.format("%1.2f%%", numberOfValues > 0 ? frequency * 100d / numberOfValues : 0.0), // Count frequency
                        cumulativeFrequency, // Cumulative count
                        String.format("%1.2f%%", numberOfValues > 0 ? cumulativeFrequency * 100d / numberOfValues : 0.0)
                ));
            }
        }
        Collections.reverse(rows);
        return new GeneralTableDocument(name, GeneralTableDocument.columnsFromNames(columnHeadings), null, null, 0, rows, false);
    }


    /**
     * One row per length, in ascending order. Each row holds its summed weight and that weight as
     * a share of annotatedFrequency. Example: 30 out of 120 shows 25.00%. The associated sequences
     * follow the same order, so each entry matches its row.
     */
    private static SingleTableDocument buildLengthTable(String name,
                                                        CountingMap<Integer> lengthCounts,
                                                        Map<Integer, IntList.Array> sequences,
                                                        long annotatedFrequency) throws IOException {
        List<List<Object>> rows = new ArrayList<>();
        Map<Integer, Integer> sorted = lengthCounts.toSortedMap(Comparator.naturalOrder());
        ListOnDisk associatedSequences = sequences != null ? new ListOnDisk() : null;
        for (Map.Entry<Integer, Integer> entry : sorted.entrySet()) {
            int length = entry.getKey();
            int count = entry.getValue();
            List<Object> row = new ArrayList<>();
            row.add("" + length);
            row.add(count);
            row.add(String.format("%1.2f%%", 100 * (double) count / annotatedFrequency));
            rows.add(row);
            if (sequences != null) {
                // The map has the same keys as lengthCounts because buildTables fills both in the
                // same branch.
                associatedSequences.append(sequences.get(length));
            }
        }

        List<String> columnHeadings = Arrays.asList(
                "Length",
                "Total",
                "Frequency"
        );

        // Length is stored as text and flagged non-numeric; the other two columns are numeric.
        List<Boolean> isNumeric = Arrays.asList(
                false,
                true,
                true
        );
        GeneralTableDocument document = new GeneralTableDocument(name, GeneralTableDocument.columnsFromNames(columnHeadings), null, isNumeric, 0, rows, false);
        if (sequences != null) {
            associatedSequences.finishAppending();
            document.setAssociatedSequences(AssociatedSequences.fromList(associatedSequences));
        }
        return document;
    }

    /**
     * Leaves clusters unset and totalFrequency at zero until fromXML fills them.
     */
    public NextgenBiologicsSummary() {

    }

    /**
     * Denominator of the Frequency % column: the summed weight of all clusters, including rows cut
     * by the labelling limit.
     */
    private double totalFrequency = 0;

    public NextgenBiologicsSummary(Element clusterElement) throws XMLSerializationException {
        fromXML(clusterElement);
    }

    public boolean isEditable() {
        return false;
    }

    @Override
    public String getName() {
        // The suffix depends on whether the stored name contains a gene name.
        return getName_Field() + (hasGeneColumns() ? "#Genes" : "#Clusters");
    }

    public String getDescription() {
        return (String) getFieldValue("description");
    }

    @Override
    public String toHTML() {
        return null;
    }

    @Override
    public List<String> getColumnNames() {
        List<String> list = new ArrayList<String>();
        for (DocumentField documentField : getColumnFields()) {
            list.add(documentField.getName());
        }
        return list;
    }

    /**
     * The position of each field here must match the index handled in valueFor. Length appears
     * only for ID annotations. Total is a double for gene rows because their weights can be
     * fractional. Additional columns are typed by the same name tests that valueFor uses to parse
     * them.
     */
    @Override
    public List<DocumentField> getColumnFields() {
        List<DocumentField> docFieldList = new ArrayList<DocumentField>();
        docFieldList.add(DocumentField.createIntegerField(getName_Field() + " ID", "", toUnderscoredName(getName_Field()) + "_ID"));
        docFieldList.add(DocumentField.createStringField(getName_Field(), "", toUnderscoredName(getName_Field())));
        if (hasLengthColumn()) {
            docFieldList.add(DocumentField.createIntegerField("Length", "The number of amino acids or nucleotides", "Length"));
        }
        docFieldList.add(hasGeneColumns() ? DocumentField.createDoubleField("Total", "The number of sequences with this gene", "Total") : DocumentField.createIntegerField("Total", "The number of sequences with this region", "Total"));
        docFieldList.add(DocumentField.createDoubleField("Frequency %", "The number of sequences with this region as a % of the total number of sequences", "Frequency_Percent"));
        for (String annotationSubCluster : getAdditionalColumns()) {
            DocumentField field;
            if(isPercentColumn(annotationSubCluster)) {
                field = DocumentField.createDoubleField(annotationSubCluster, "", annotationSubCluster);
            } else if(isCountColumn(annotationSubCluster)) {
                field = DocumentField.createIntegerField(annotationSubCluster, "", annotationSubCluster);
            } else {
                field = DocumentField.createStringField(annotationSubCluster, "", annotationSubCluster);
            }
            docFieldList.add(field);
        }
        return docFieldList;
    }

    /**
     * Example: "Frequency %" becomes "Frequency_Percent".
     */
    private static String toUnderscoredName(String itemName) {
        String curatedName = itemName.replace(" ", "_");
        curatedName = curatedName.replace("%", "Percent");
        return curatedName;
    }

    @Override
    public int getRowCount() {
        return clusters.size();
    }

    /**
     * A lazy view that builds each row on request through the same cellValue path as the results
     * table. The column count is fixed when this is called.
     */
    @Override
    public Iterable<Iterable<Object>> getRows() {
        final int columnCount = getColumnNames().size();
        return new AbstractList<Iterable<Object>>() {
            private List<Object> rowFor(int i) {
                SingleCluster clusterInfo = clusters.get(i);
                List<Object> row = new ArrayList<Object>();
                for (int j = 0; j < columnCount; j++) {
                    row.add(cellValue(clusterInfo, j));
                }
                return row;
            }

            @Override
            public int size() {
                return clusters.size();
            }

            @Override
            public Iterable<Object> get(int index) {
                return rowFor(index);
            }
        };
    }

    /**
     * The union of every row's attribute keys, ordered by CLUSTER_NAME_ORDER. Every cluster must
     * have non-null attributes.
     */
    private List<String> collectSubClusterKeys(List<SingleCluster> clusters) {
        Set<String> keys = new HashSet<String>();
        for(SingleCluster cluster : clusters) {
            keys.addAll(cluster.attributes.keySet());
        }
        List<String> ret = new ArrayList<String>(keys);
        ret.sort(NextgenBiologicsAnnotator.CLUSTER_NAME_ORDER);

        return ret;
    }

    private boolean hasGeneColumns() {
        return isGeneName(getName_Field());
    }


    private Object cellValue(SingleCluster singleCluster, int columnIndex) {
        return GeneralTableDocument.toDisplayValue(this, columnIndex, valueFor(singleCluster, columnIndex));
    }

    /**
     * Without a Length column, every index from 2 on is shifted up by one, so the fixed cases
     * below line up. Example: column 2 is handled as 3 (Total), and the first additional column,
     * 4, is handled as 5.
     */
    private Object valueFor(SingleCluster clusterInfo, int columnIndex) {
        if (columnIndex == 0) {
            return clusterInfo.clusterId;
        }
        if (columnIndex == 1) {
            return clusterInfo.aminoAcids;
        }
        if (!hasLengthColumn()) {
            columnIndex++;
        }

        if (columnIndex == 2) {
            if(isPlaceholder(clusterInfo.aminoAcids)) {
                return null;
            } else {
                // Dashes are excluded from the length; placeholder values have no length.
                return clusterInfo.aminoAcids.replace("-", "").length();
            }
        }
        if (columnIndex == 3) {
            if (hasGeneColumns()) {
                // True when the weight rounds to a whole number at three decimals: 3.0004 shows as
                // 3.0. Otherwise it keeps two decimals, so 2.456 shows as 2.46.
                if (Math.round(clusterInfo.frequency * 1000) == Math.round(clusterInfo.frequency) * 1000) {
                    return (double) Math.round(clusterInfo.frequency);
                }
                return (double) Math.round((clusterInfo.frequency) * 100) / 100;
            }
            return (int) Math.round(clusterInfo.frequency);
        }

        if (columnIndex == 4) {
            // Rounded with roundTo, which adds decimals when two would show a small share as zero.
            return roundTo((clusterInfo.frequency * 100) / totalFrequency, 2);
        }
        List<String> additionalColumns = getAdditionalColumns();
        if(columnIndex >= 5 && columnIndex < (5+additionalColumns.size())) {
            String columnName = additionalColumns.get(columnIndex - 5);
            String value = clusterInfo.attributes.get(columnName);
            // A row with no value for this column gets an empty string, which the parsers turn
            // into a null cell.
            if(value == null) {
                value = "";
            }
            if(isPercentColumn(columnName)) {
                return parseDoubleValue(columnName, value);
            } else if(isCountColumn(columnName)) {
                return parseIntegerValue(columnName, value);
            } else {
                return value;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Empty text means no value. Text that is not a number fails loudly with the column name.
     */
    public static Double parseDoubleValue(String columnName, String value) {
        if(value.isEmpty()) {
            return null;
        }

        try {
            return Double.parseDouble(value);
        } catch(NumberFormatException ex) {
            throw new IllegalStateException("column '" + columnName + "' has value of '" + value + "' but expected type double");
        }
    }

    public static Integer parseIntegerValue(String columnName, String value) {
        if(value.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch(NumberFormatException ex) {
            throw new IllegalStateException("column '" + columnName + "' has value of '" + value + "' but expected type integer");
        }
    }

    /**
     * Rounds to the number of places decimalPlaces chooses. Example: 0.004 keeps four places and
     * stays 0.004, instead of rounding to 0.
     */
    static double roundTo(double value, int significantDecimalPlaces) {
        double multiplier = Math.pow(10, decimalPlaces(value, significantDecimalPlaces));
        return (double) (Math.round(value * multiplier)) / multiplier;
    }

    static String formatSignificant(double value, int significantDecimalPlaces) {
        int places = decimalPlaces(value, significantDecimalPlaces);
        return String.format("%1." + places + "f", value);
    }

    // Adds decimal places (up to a limit) while the value would otherwise show as 100 or as zero
    private static int decimalPlaces(double value, int significantDecimalPlaces) {
        // The search starts one below the requested count, and the return value adds that one
        // back. Example: 0.004 with 2 starts at 1: "0.0" and "0.00" are all zeros, "0.004" is not,
        // so dec stops at 3 and 4 is returned. The check stops once dec reaches 6, so at most 7 is
        // returned.
        int dec = significantDecimalPlaces - 1;
        dec = Math.max(0, dec);
        while(true) {
            String valueString = String.format("%1." + dec + "f", value);
            if(dec < 6 && (((value < 100.0) && valueString.startsWith("100.")) || ((value > 0) && isAllZeros(valueString)))) {
                dec++;
            } else {
                break;
            }
        }
        return dec + 1;
    }

    /**
     * Only digits zero and the decimal point count; any sign or other digit makes this false.
     */
    private static boolean isAllZeros(String valueString) {
        for(char character : valueString.toCharArray()) {
            if(character != '0' && character != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Swing table over a copy of the rows, with cells from the same cellValue path as
     * getRows, sorted by the ID column by default. Region columns (names starting CDR or FR, not
     * ending ID) and gene columns (names ending Gene) get fixed widths, narrower in the value
     * column. Top-percentage columns are excluded from both groups. Every other column is sized
     * from its header's preferred width.
     */
    public GTable createResultsTable() {
        List<SingleCluster> rows = new ArrayList<SingleCluster>(clusters);
        List<String> columnNames = getColumnNames();
        GeneiousAbstractTableModel<SingleCluster> model = new GeneiousAbstractTableModel<SingleCluster>("Results", rows) {
            public int getColumnCount() {
                return columnNames.size();
            }

            @Override
            protected Object getValueAt(SingleCluster singleCluster, int columnIndex) {
                return cellValue(singleCluster, columnIndex);
            }

            @Override
            public int getDefaultSortingColumn() {
                return 0;
            }

            @Override
            public String getColumnName(int column) {
                return columnNames.get(column);
            }

            // No column is reversed when first sorted.
            public boolean[] getColumnsToSortReverseByDefault() {
                boolean[] parent = new boolean[getColumnCount()];
                for (int i = 0; i < parent.length; i++) {
                    parent[i] = false;
                }
                return parent;
            }
        };
        GTable table = new GTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            String columnName = model.getColumnName(i);
            boolean isTopColumn = columnName.contains(topPrefix);
            boolean isRegion = !isTopColumn && (columnName.startsWith("CDR") || columnName.startsWith("FR")) && !columnName.endsWith("ID");
            boolean isGene = !isTopColumn && columnName.endsWith("Gene");
            if (isRegion) {

                column.setMinWidth(100);
                int width = i == 1 ? 150 : 200;
                column.setWidth(width);
                column.setPreferredWidth(width);
            } else if (isGene) {
                column.setMinWidth(100);
                int width = i == 1 ? 120 : 180;
                column.setWidth(width);
                column.setPreferredWidth(width);
            } else {
                TableCellRenderer renderer = column.getHeaderRenderer();
                if (renderer == null) {
                    renderer = table.getDefaultRenderer(table.getColumnClass(i));
                }
                Component component = renderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, i);
                // Header width plus both intercell gaps plus 10 pixels. Example: an 80-pixel
                // header with 1-pixel spacing gives 92, or 107 for the default sorting column.
                int preferredWidth = component.getPreferredSize().width + table.getIntercellSpacing().width * 2 + 10;
                if (i == model.getDefaultSortingColumn()) {
                    preferredWidth += 15;
                }
                column.setPreferredWidth(preferredWidth);
                column.setWidth(preferredWidth);
                column.setMinWidth(preferredWidth);
            }
        }
        TableSetup.setUp(table, null);
        return table;
    }

    private boolean hasLengthColumn() {
        return NextgenBiologicsAnnotator.isIdAnnotation(getName_Field());
    }


    /**
     * Column names are collected while the clusters are still in memory, so every cluster needs
     * attributes. The rows are then written to a ListOnDisk, which must be finished before it is
     * read through clusters.
     */
    public NextgenBiologicsSummary(String annotationName, List<SingleCluster> clusters, double totalFrequency) throws IOException {
        setFieldValue("name", annotationName);
        setFieldValue("additionalColumns", collectSubClusterKeys(clusters));
        ListOnDisk virtualList = new ListOnDisk();
        for(SingleCluster cluster : clusters) {
            virtualList.append(cluster);
        }
        virtualList.finishAppending();
        this.clusters = virtualList;
        this.totalFrequency = totalFrequency;
    }

    /**
     * An explicit fixed list takes precedence. Otherwise the stored list is used, and when none is
     * stored it is rebuilt from the rows and stored for later calls.
     */
    private List<String> getAdditionalColumns() {
        List<String> fixed = (List<String>) getFieldValue("fixedAdditionalColumns");
        if(fixed != null) {
            return fixed;
        }
        List<String> ret = (List<String>) getFieldValue("additionalColumns");
        if(ret == null) {
            ret = collectSubClusterKeys(clusters);
            setFieldValue("additionalColumns", ret);
        }
        return ret;
    }

    /**
     * Reports at least the Version11_0 major version, or the superclass's answer if that is
     * higher.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType type) {
        return Geneious.MajorVersion.max(new Geneious.MajorVersion[]{Geneious.MajorVersion.Version11_0, super.getVersionSupport(type)});
    }

    /**
     * Adds the total weight and the serialised cluster list to the element written by the
     * superclass.
     */
    @Override
    public Element toXML(Geneious.MajorVersion version, ProgressListener progress) {
        Element element = super.toXML(version, progress);
        element.setAttribute("totalFrequency", "" + totalFrequency);
        element.addContent(XMLSerializer.fieldValueToElement("clusters", clusters));
        return element;
    }

    /**
     * Overrides the column list for getColumnFields and valueFor. A column missing from a row's
     * attributes shows as empty.
     */
    public void setFixedAdditionalColumns(List<String> columns) {
        setFieldValue("fixedAdditionalColumns", columns);
    }

    public void setAssociatedSequences(AssociatedSequences associatedSequences) {
        setFieldValue("associatedSequences", associatedSequences);
    }

    @Override
    public AssociatedSequences getAssociatedSequences() {
        return (AssociatedSequences) getFieldValue("associatedSequences");
    }

    /**
     * totalFrequency must be present, or parsing throws. A "clusters" child is read as a
     * serialised list. Otherwise each "cluster" child becomes a row whose id is its position
     * counting from 1, replacing any id it carried.
     */
    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        totalFrequency = Double.parseDouble(element.getAttributeValue("totalFrequency"));
        Element clustersElement = element.getChild("clusters");
        if(clustersElement != null) {
            clusters = (List<SingleCluster>) XMLSerializer.getFieldValue(clustersElement);
        } else {
            clusters = new ArrayList<SingleCluster>();
            int index = 1;
            List<Element> cluster = element.getChildren("cluster");
            for (Element subcluster : cluster) {
                SingleCluster clusterObj = new SingleCluster(subcluster);
                clusterObj.clusterId = index++;
                clusters.add(clusterObj);
            }
        }
    }

    /**
     * Positions held in memory are returned as they are. Otherwise, as for rows read back from
     * XML, they are looked up in the associated sequences at index clusterId - 1.
     */
    public IntList.Array getClusterIds(SingleCluster cluster) {
        if(cluster.clusterPositions != null && !cluster.clusterPositions.isEmpty()) {
            return cluster.clusterPositions;
        }

        IntList.Array ret = new IntList.Array(1);
        ret.addAll(getAssociatedSequences().getIndices(cluster.clusterId - 1, -1));
        return ret;
    }

    private String getName_Field() {
        return (String) getFieldValue("name");
    }

    /**
     * Substring tests, so any name containing one of the four gene words counts.
     */
    public static boolean isGeneName(String name) {
        return name.contains("V Gene") || name.contains("D Gene") || name.contains("J Gene") || name.contains("C Gene");
    }

    /**
     * Text up to the first dash is ignored when the dash is not the first character, so ranked
     * labels such as "7-Unknown" or "12-! Frame Shift" still count. Conflict alone is matched
     * without regard to case.
     */
    public static boolean isPlaceholder(String candidate) {
        final int dash = candidate.indexOf('-');
        if(dash > 0) {
            candidate = candidate.substring(dash + 1);
        }
        return candidate.equals(unknownMarkerA) ||
                candidate.equals(unknownMarkerB) ||
                candidate.equals(unknownMarkerC) ||
                candidate.equals(unknownMarkerD) ||
                candidate.equals(entireChainNotFound) ||
                candidate.equals(frameShift) ||
                candidate.equals(truncatedSequence) ||
                candidate.equals(partiallyFound) ||
                candidate.equals(notFound) ||
                candidate.equals(notPresent) ||
                candidate.equalsIgnoreCase(conflict);
    }

}
