/*
 * Turns annotated sequencing results into clustered tables. PrimaryGroup groups each sequence's
 * value for one annotated field into SingleCluster rows, tallying frequencies, percentage
 * numerators, codon usage, positions and per-cluster RegionStats for the other annotated fields.
 * The stats can be trimmed by limitClusters and labelled by addNameData. buildDocuments then
 * formats them into string columns, discards them, and returns this class as the main cluster
 * table plus diversity, length and codon tables. The summary stores its clusters in a ListOnDisk,
 * serialises to XML, and maps each cluster to typed cells in the column order given by
 * getColumnFields.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.Counter;
import com.nordedex.components.GeneiousAbstractTableModel;
import com.nordedex.components.TableSetup;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.ListOnDisk;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.biologics.BiologicsTableMetaData;
import com.nordedex.geneious.publicapi.components.GTable;
import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.IntList;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.CodonSequence;
import com.nordedex.utilities.MemoryEfficientHashMap;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

import org.agrona.collections.Int2ObjectHashMap;
import org.jdom.Element;

/**
 * Rows follow the order of the clusters list. The table name and the extra column list are kept as
 * document field values ("name", "additionalColumns", "fixedAdditionalColumns"), so they survive
 * the superclass XML round trip.
 */
public class NextgenBiologicsSummary extends AbstractPluginDocument implements SingleTableDocument, BiologicsTableMetaData.Provider {
    public static final String UNKNOWN_VALUE = "Unknown";

    public static final String UNKNOWN_LABEL = UNKNOWN_VALUE;
    public static final String UNKNOWN_NAME = UNKNOWN_VALUE;
    public static final String UNKNOWN_TYPE = UNKNOWN_VALUE;

    private static final String MARKER_PREFIX = "! ";

    /**
     * Text up to the first dash is dropped only when the dash is not at index 0, so cluster labels
     * of the form "id-label" are tested on their label part. For example "12-! Not Found" is
     * tested as "! Not Found" and is a placeholder. CONFLICT is the only marker compared without
     * regard to case.
     */
    public static boolean isPlaceholder(String label) {
        int firstDash = label.indexOf('-');
        if (firstDash > 0) {
            label = label.substring(firstDash + 1);
        }
        return label.equals(UNKNOWN_VALUE) || label.equals(UNKNOWN_LABEL) || label.equals(UNKNOWN_NAME) || label.equals(UNKNOWN_TYPE) ||
                label.equals(ENTIRE_CHAIN_NOT_FOUND) || label.equals(FRAME_SHIFT) || label.equals(TRUNCATED_SEQUENCE) ||
                label.equals(PARTIALLY_FOUND) || label.equals(NOT_FOUND) || label.equals(NOT_PRESENT) || label.equalsIgnoreCase(CONFLICT) || label.equals(LENGTH_NOT_MULTIPLE_OF_3);
    }

    /**
     * Every marker starts with "! ", which separates them from real sequence or gene labels.
     */
    public static final String ENTIRE_CHAIN_NOT_FOUND = MARKER_PREFIX + "Entire Chain Not Found";
    public static final String FRAME_SHIFT = MARKER_PREFIX + "Frame Shift";
    public static final String LENGTH_NOT_MULTIPLE_OF_3 = MARKER_PREFIX + "Length Not Multiple of 3";
    public static final String NOT_PRESENT = MARKER_PREFIX + "Not Present";
    public static final String TRUNCATED_SEQUENCE = MARKER_PREFIX + "Truncated Sequence";
    public static final String PARTIALLY_FOUND = MARKER_PREFIX + "Partially Found";
    public static final String NOT_FOUND = MARKER_PREFIX + "Not Found";
    public static final String CONFLICT = MARKER_PREFIX + "Conflict";
    public static final String NO_DATABASE_MATCH = MARKER_PREFIX + "No Database Match";

    /**
     * Only these two markers count as frame errors; a truncated or partial sequence does not.
     */
    public static boolean isFrameError(String aminoAcids) {
        return aminoAcids.equals(FRAME_SHIFT) || aminoAcids.equals(LENGTH_NOT_MULTIPLE_OF_3);
    }

    /**
     * The list order sets the priority used by firstMarker: a missing chain wins over a conflict,
     * which wins over frame problems, truncation and partial matches.
     */
    private static List<String> PRIORITY_MARKERS = Arrays.asList(ENTIRE_CHAIN_NOT_FOUND, NOT_FOUND, CONFLICT, FRAME_SHIFT, LENGTH_NOT_MULTIPLE_OF_3, TRUNCATED_SEQUENCE, PARTIALLY_FOUND, NOT_PRESENT);

    /**
     * An empty string among the observed names returns "" before any marker is checked. Otherwise
     * the result is the highest-priority marker present, or UNKNOWN_VALUE when none is present,
     * even if the list holds ordinary names.
     */
    public static String firstMarker(List<String> observedNames) {
        if (observedNames.contains("")) {
            return "";
        }
        for (String marker : PRIORITY_MARKERS) {
            if (observedNames.contains(marker)) {
                return marker;
            }
        }
        return UNKNOWN_VALUE;
    }

    /**
     * createTable looks for this text to tell the "(Top 1) %" and "(Top 5) %" columns apart from
     * region and gene columns when it sets widths.
     */
    public static final String TOP_PREFIX = " (Top";
    private static final String TOP_1_PERCENT_SUFFIX = " (Top 1) %";
    private static final String TOP_5_PERCENT_SUFFIX = " (Top 5) %";
    private static final String NUMBER_OF_GENES_SUFFIX = " (Number of Associated Genes)";
    private static final String NUMBER_OF_CLUSTERS_SUFFIX = " (Number of Associated Clusters)";
    private static final String ID_FREQUENCY_SUFFIX = " (Associated ID-Frequency %)";

    public static final String DASH = "-";
    public static final String AND_SEPARATOR = " & ";
    private static Splitter AMPERSAND_SPLITTER = Splitter.on(AND_SEPARATOR);

    /**
     * In a summary built here this is a finished ListOnDisk. After reading old-format XML it is a
     * plain ArrayList, which getVersionSupport handles separately.
     */
    private List<SingleCluster> clusters;

    /**
     * prefix tests are used for the in-frame and stop-codon columns because addPercentColumns may
     * append " (& ...)" to their names. A match makes both the column field and the cell value a
     * double.
     */
    private static boolean isPercentColumn(String column) {
        return column.endsWith(TOP_1_PERCENT_SUFFIX) ||
                column.endsWith(TOP_5_PERCENT_SUFFIX) ||
                column.equals(PERCENT_FULLY_ANNOTATED) ||
                column.startsWith(PERCENT_WITHOUT_STOP_CODONS) ||
                column.startsWith(PERCENT_IN_FRAME) ||
                column.equals("Evenness") ||
                column.equals("Primary Exact Cluster %");
    }

    /**
     * A matching column is typed as an integer field, and its string cell is parsed with
     * parseIntegerCell.
     */
    private static boolean isCountColumn(String column) {
        return column.endsWith(NUMBER_OF_GENES_SUFFIX) ||
                column.endsWith(NUMBER_OF_CLUSTERS_SUFFIX) ||
                column.equals("# Exact Clusters");
    }

    public NextgenBiologicsSummary() {

    }


    /**
     * Denominator for the "Frequency %" column: the sum of every cluster's collapsed frequency,
     * computed in buildDocuments before any truncation.
     */
    private double totalFrequency = 0;
    /**
     * Null means no before-collapsing counts exist. In that case getColumnFields omits the "# of
     * Sequences" and "% of Sequences" columns and rawCellValue shifts the additional columns two
     * places left.
     */
    private Double totalUncollapsedFrequency = null;
    public static final String WITHOUT_STOP_CODONS = "Without Stop Codons";
    public static final String FULLY_ANNOTATED = "Fully Annotated";
    public static final String IN_FRAME = "In Frame";

    /**
     * Composite condition names are built by joining the single conditions with " & ", the same
     * separator AMPERSAND_SPLITTER splits on.
     */
    public static final String IN_FRAME_AND_FULLY_ANNOTATED = IN_FRAME + AND_SEPARATOR + FULLY_ANNOTATED;
    public static final String WITHOUT_STOP_CODONS_IN_FRAME_FULLY_ANNOTATED =
            WITHOUT_STOP_CODONS + AND_SEPARATOR + IN_FRAME + AND_SEPARATOR + FULLY_ANNOTATED;
    private static final String PERCENT_WITHOUT_STOP_CODONS = "% " + WITHOUT_STOP_CODONS;
    private static final String PERCENT_FULLY_ANNOTATED = "% " + FULLY_ANNOTATED;
    private static final String PERCENT_IN_FRAME = "% " + IN_FRAME;

    public NextgenBiologicsSummary(Element clusterElement) throws XMLSerializationException {
        fromXML(clusterElement);
    }

    /**
     * The count is mutable so that computeIfAbsent can return one instance per id and addCount can
     * increase it in place without replacing the map entry.
     */
    private static class Tally {
        double count;

        public Tally(double count) {
            this.count = count;
        }
    }

    private static class LabelledValue {
        final String label;
        final double value;

        public LabelledValue(String label, double value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Frequency of each secondary cluster id within one primary cluster. addCount builds it, and
     * keepTop may trim it. putLabel names it, and the format methods turn it into column text.
     * When useTotalFrequency is set, percentages use the primary cluster's summed contributions
     * rather than its own frequency.
     */
    private static class RegionStats {
        boolean useTotalFrequency;

        // Key -> number of sequences
        Map<Integer, Tally> counts = new Int2ObjectHashMap<>();

        Map<Integer, String> labels = new Int2ObjectHashMap<>();
        /**
         * Set by keepTop to the part of the total frequency not covered by any counted id.
         * formatTopEntries reports it as ENTIRE_CHAIN_NOT_FOUND.
         */
        double unassignedFrequency;

        /**
         * Running total of every percentage that formatTopEntries has written for this region.
         */
        double percentSum;

        public RegionStats(boolean useTotalFrequency) {
            this.useTotalFrequency = useTotalFrequency;
        }

        /**
         * The same id may be added many times; its frequencies are summed.
         */
        public void addCount(int clusterId, double frequency) {
            counts.computeIfAbsent(clusterId, addId -> new Tally(0)).count += frequency;
        }

        /**
         * Labels are stored only for ids that already have a count. When this runs after keepTop,
         * only the retained ids get a label.
         */
        public void putLabel(int clusterId, String label) {
            if (!counts.containsKey(clusterId)) {
                return;
            }
            labels.put(clusterId, label);
        }

        private static class IdFrequency {
            int clusterId;
            double frequency;

            public IdFrequency(int clusterId, double frequency) {
                this.clusterId = clusterId;
                this.frequency = frequency;
            }
        }

        /**
         * The unassigned frequency is worked out from all ids before trimming. For example, a
         * total of 10 with counts {3:6, 7:2, 9:1} and limit 2 gives unassigned 1 and keeps ids 3
         * and 7, so the dropped id 9 does not add to the unassigned share.
         */
        public void keepTop(int limit, double totalFrequency) {
            List<IdFrequency> idFrequencies = new ArrayList<>();
            this.unassignedFrequency = totalFrequency;
            for (Map.Entry<Integer, Tally> entry : counts.entrySet()) {
                int id = entry.getKey();
                double frequency = entry.getValue().count;
                idFrequencies.add(new IdFrequency(id, frequency));
                unassignedFrequency -= frequency;
            }
            // Highest frequency first; equal frequencies are ordered by ascending id, so the
            // trimming does not depend on hash map iteration order.
            idFrequencies.sort((o1, o2) -> {
                int result = (int) Math.signum(o2.frequency - o1.frequency);
                if (result == 0) {
                    result = o1.clusterId - o2.clusterId;
                }
                return result;
            });
            if (idFrequencies.size() > limit) {
                idFrequencies = idFrequencies.subList(0, limit);
            }
            // The retained entries go into a new map, which frees the full tally that the sequence
            // pass built.
            counts = new MemoryEfficientHashMap<>();
            for (IdFrequency idFrequency : idFrequencies) {
                counts.put(idFrequency.clusterId, new Tally(idFrequency.frequency));
            }
        }

        /**
         * Each entry is written as "id-label (percent)", with entries separated by "; ". For
         * example, counts {3:6, 7:2}, unassigned 2 and frequencySum 10 give entries at 60, 20 and
         * 20 percent. The two entries at 20 percent are tied, so compareLabels puts the "! Entire
         * Chain Not Found" placeholder after "7-label".
         */
        public String formatTopEntries(int limit, double frequencySum, String regionName) {
            List<LabelledValue> labelledValues = new ArrayList<>();
            for (Map.Entry<Integer, Tally> tallyForId : counts.entrySet()) {
                int id = tallyForId.getKey();
                double frequency = tallyForId.getValue().count;
                String label = labels.get(id);
                labelledValues.add(new LabelledValue(id + DASH + label, frequency));
            }
            // Only a positive remainder is shown. A zero or negative remainder, such as when
            // counts add up to more than the total, adds no row.
            if (unassignedFrequency > 0) {
                labelledValues.add(new LabelledValue(ENTIRE_CHAIN_NOT_FOUND, unassignedFrequency));
            }
            // Ties on value are settled in this order: placeholders last, then shorter labels
            // first for statistics fields, then by string order.
            labelledValues.sort((o1, o2) -> {
                int result = (int) Math.signum(o2.value - o1.value);
                if (result == 0) {
                    Integer compare = compareLabels(o1.label, o2.label);
                    if (compare != null) {
                        return compare;
                    }
                }
                if (result == 0 && NextgenBiologicsAnnotator.isStatisticsField(regionName)) {
                    result = o1.label.length() - o2.label.length();
                }
                if (result == 0) {
                    result = o1.label.compareTo(o2.label);
                }
                return result;
            });
            if (labelledValues.size() > limit) {
                labelledValues = labelledValues.subList(0, limit);
            }
            StringBuilder text = new StringBuilder();
            for (LabelledValue labelledValue : labelledValues) {
                if (text.length() > 0) {
                    text.append("; ");
                }
                // The percentage is taken against the frequencySum passed in, not against the sum
                // of the listed entries, so the listed percentages can add up to less than 100.
                double roundedFrequency = labelledValue.value * 100.0 / frequencySum;
                percentSum += roundedFrequency;
                text.append(labelledValue.label)
                        .append(" (")
                        .append(ClusterIdAssigner.formatPercent(roundedFrequency, 2))
                        .append(")");
            }
            return text.toString();
        }

        /**
         * Gives the number of ids currently held, which is the top-limited count after keepTop. A
         * zero or negative frequencySum gives an empty cell, which parseIntegerCell reads as null.
         */
        public String formatCount(double frequencySum) {
            return frequencySum > 0 ? counts.size() + "" : "";
        }

        /**
         * Adds up the largest `limit` tallies and gives them as a percentage of frequencySum, with
         * two decimals. For example, tallies 5, 3 and 2 with frequencySum 10 give "50.00" for
         * limit 1 and "100.00" for limit 5.
         */
        public String formatTopPercent(double frequencySum, int limit) {
            List<Double> frequencies = counts.values().stream().map(tally -> tally.count).sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            List<Double> topFrequencies = frequencies.subList(0, frequencies.size() < limit ? frequencies.size() : limit);
            double sum = topFrequencies.stream().mapToDouble(value -> value).sum();
            return String.format("%.2f", sum * 100 / frequencySum);
        }

        /**
         * Builds "id (percent)" strings for the `limit` most frequent ids, separated by "; ". The
         * percentage is taken against totalFrequency, and labels are not used.
         */
        public String formatTopLabels(double totalFrequency, int limit) {
            ArrayList<RankedEntry> rankedEntries = new ArrayList<>();

            for (Map.Entry<Integer, Tally> entry : counts.entrySet()) {
                double count = entry.getValue().count;
                final int id = entry.getKey();
                final Double percent = count * 100 / totalFrequency;
                rankedEntries.add(new RankedEntry(id, percent));
            }

            // List.sort is stable. Sorting by id first and then by percent descending leaves equal
            // percentages in ascending id order.
            rankedEntries.sort(Comparator.comparingInt(o -> o.clusterId)); // Sort by ID first
            rankedEntries.sort((o1, o2) -> Double.compare(o2.percent, o1.percent));

            int top = rankedEntries.size() < limit ? rankedEntries.size() : limit;
            final ArrayList<String> topFractionStrings = new ArrayList<>();
            for (RankedEntry entry : rankedEntries) {
                if (topFractionStrings.size() < top) {
                    final String s = entry.clusterId + " (" + ClusterIdAssigner.formatPercent(entry.percent, 2) + ")";
                    topFractionStrings.add(s);
                }
            }
            return String.join("; ", topFractionStrings);
        }
    }

    private static class RankedEntry {
        final Integer clusterId;
        final Double percent;

        private RankedEntry(Integer clusterId, Double percent) {
            this.clusterId = clusterId;
            this.percent = percent;
        }
    }

    /**
     * Returns null when neither label is a placeholder, which tells the caller to use its own
     * tie-break. A placeholder always sorts after a non-placeholder. Two placeholders are ordered
     * by their numeric "id-" prefix, then by the text after it.
     */
    private static Integer compareLabels(String label1, String label2) {
        if (isPlaceholder(label1) && !isPlaceholder(label2)) {
            return 1;
        }
        if (isPlaceholder(label2) && !isPlaceholder(label1)) {
            return -1;
        }
        if (isPlaceholder(label1) && isPlaceholder(label2)) {
            // Labels with no parseable numeric prefix keep this large default, so they sort after
            // every placeholder that has a normal id prefix.
            int prefix1 = 1073741823;
            int prefix2 = 1073741823;
            int singlePrefix1 = label1.indexOf('-');
            if (singlePrefix1 > 0) {
                try {
                    prefix1 = Integer.parseInt(label1.substring(0, singlePrefix1));
                    // The prefix is removed only when it parsed as a number. A non-numeric part
                    // before the dash stays in the label that is compared.
                    label1 = label1.substring(singlePrefix1 + 1);
                } catch (NumberFormatException e) {
                    // no numeric prefix
                }
            }
            int singlePrefix2 = label2.indexOf('-');
            if (singlePrefix2 > 0) {
                try {
                    prefix2 = Integer.parseInt(label2.substring(0, singlePrefix2));
                    label2 = label2.substring(singlePrefix2 + 1);
                } catch (NumberFormatException e) {
                    // no numeric prefix
                }
            }
            int result = prefix1 - prefix2;
            if (result != 0) {
                return result;
            }
            return label1.compareTo(label2);
        }
        return null;
    }

    /**
     * One row of the cluster table: a primary value with its frequencies and percentage
     * numerators, and the sequence positions it came from. secondaryStats exists while sequences
     * are being added. buildColumns then turns it into the string map columnValues and clears it.
     */
    public static class SingleCluster implements XMLSerializable, XMLSerializable.OldVersionCompatible {
        String aminoAcids;
        double frequency;
        Double uncollapsedFrequency;
        /**
         * These are sums of the same contribution values as totalFrequency, taken only for
         * sequences whose matching latch allowed them. addPercentColumns divides them by
         * getFrequency.
         */
        double fullyAnnotatedFrequency, inFrameFrequency, inFrameAndWithoutStopCodonsFrequency;
        boolean useUncollapsedFrequency;
        double totalFrequency;
        int clusterId;

        /**
         * Holds the codon positions reported for each added sequence, usually the sequence
         * indices. Repeats are allowed here and are removed by getDistinctPositions.
         */
        IntList.Array positions = new IntList.Array(1);

        Map<String, String> columnValues;
        Map<String, RegionStats> secondaryStats;

        /**
         * The frequency starts as given, usually 0. The uncollapsed count starts at 0.0 only when
         * before-collapsing counts exist, and otherwise stays null.
         */
        public SingleCluster(String aminoAcids, long frequency, int clusterId, boolean hasUncollapsedFrequencies, boolean useUncollapsedFrequency) {
            this.aminoAcids = aminoAcids;
            this.frequency = frequency;
            this.clusterId = clusterId;
            this.uncollapsedFrequency = hasUncollapsedFrequencies ? Double.valueOf(0.0) : null;
            this.useUncollapsedFrequency = useUncollapsedFrequency;
        }

        /**
         * Uses the before-collapsing count when useUncollapsedFrequency is set; otherwise uses the
         * collapsed count.
         */
        public double getFrequency() {
            return useUncollapsedFrequency ? uncollapsedFrequency : frequency;
        }

        /**
         * Removes repeated positions but keeps the order in which they first appear; for example
         * [4, 4, 9, 4] gives [4, 9]. Lists of size 0 or 1, and two different values, are returned
         * as the same instance without copying.
         */
        public IntList.Array getDistinctPositions() {
            if (positions == null || positions.size() <= 1) {
                return positions;
            }
            if (positions.size() == 2 && positions.get(0) != positions.get(1)) {
                return positions;
            }
            Set<Integer> seen = new LinkedHashSet<>();
            for (int position : positions.toIntArray()) {
                seen.add(position);
            }
            IntList.Array output = new IntList.Array(seen.size());
            for (int position : seen) {
                output.add(position);
            }
            return output;
        }

        /**
         * Adds this sequence's contribution, scaled by each field's weight, to the RegionStats of
         * every other annotated field. Columns must not have been built yet: once buildColumns has
         * run, secondaryStats is null and columnValues is set, and a further call throws
         * IllegalStateException.
         */
        public void accumulate(BiologicsColumnBuilder options, String primaryName, Map<String, AnnotatedName> annotated, double contribution, ClusterIdAssigner clusterIdAssigner, boolean secondLetter) {
            if (secondaryStats == null) {
                if (columnValues != null) {
                    throw new IllegalStateException();
                }
                secondaryStats = new MemoryEfficientHashMap<>();
            }

            for (Map.Entry<String, AnnotatedName> accumulateEntry : annotated.entrySet()) {
                String field = accumulateEntry.getKey();
                AnnotatedName assignment = accumulateEntry.getValue();
                if (field.equals(primaryName)) {
                    continue;
                }
                // Fields on the other chain take their percentages from the summed contributions
                // when genes are annotated. When secondLetter is set, fields on the same chain are
                // skipped, so a repeated sequence for the same chain is not counted twice.
                boolean inSameChain = options.sameChainAssignment(primaryName, field);
                boolean useTotalFrequency = options.annotateGenes && !inSameChain;
                if (secondLetter && inSameChain) {
                    continue;
                }
                // The useTotalFrequency choice is fixed by the first sequence that creates the
                // stats for this field.
                RegionStats stats = secondaryStats.computeIfAbsent(field, addSecond -> new RegionStats(useTotalFrequency));
                for (String value : assignment.values) {
                    stats.addCount(clusterIdAssigner.getClusterId(field, value), assignment.weight * contribution);
                }
            }
        }

        /**
         * Labels each secondary id with the value that produced it. The ids come from the same
         * ClusterIdAssigner lookup as accumulate, so both refer to the same key.
         */
        public void addNames(String primaryName, Map<String, AnnotatedName> annotated, ClusterIdAssigner clusterIdAssigner) {
            if (secondaryStats == null) {
                return;
            }

            for (Map.Entry<String, AnnotatedName> accumulateEntry : annotated.entrySet()) {
                String field = accumulateEntry.getKey();
                if (field.equals(primaryName)) {
                    continue;
                }
                RegionStats stats = secondaryStats.get(field);
                for (String value : accumulateEntry.getValue().values) {
                    final int id = clusterIdAssigner.getClusterId(field, value);
                    stats.putLabel(id, value);
                }
            }
        }

        /**
         * True only when both names are among the rearranged regions: VDJ Region, VJ Region, Heavy
         * CDR3 and Light CDR3.
         */
        private boolean bothAreRearrangedRegions(String primaryName, String secondaryName) {
            int primaryRearranged = primaryName.equals("VDJ Region") || primaryName.equals("VJ Region") ||
                    primaryName.equals("Heavy CDR3") || primaryName.equals("Light CDR3")
                    ? 1 : 0;
            int secondaryRearranged = secondaryName.equals("VDJ Region") || secondaryName.equals("VJ Region") ||
                    secondaryName.equals("Heavy CDR3") || secondaryName.equals("Light CDR3")
                    ? 1 : 0;
            return primaryRearranged != 0 && secondaryRearranged != 0;
        }



        /**
         * Writes up to three columns for one secondary region. The first is the number of distinct
         * ids ("Number of Associated Clusters" for statistics fields, "Number of Associated Genes"
         * otherwise). An optional top-1 percentage follows, then the top five "id (percent)"
         * entries for special fields.
         */
        private void putRegionSummary(String field, Map.Entry<String, RegionStats> regionStatsEntry, boolean showTop1Percent) {
            String suffix = NextgenBiologicsAnnotator.isStatisticsField(field) ? NUMBER_OF_CLUSTERS_SUFFIX : NUMBER_OF_GENES_SUFFIX;
            RegionStats regionStats = regionStatsEntry.getValue();
            double totalFrequency = frequencyFor(regionStats);
            columnValues.put(field + suffix, regionStats.formatCount(totalFrequency));
            if (showTop1Percent) {
                columnValues.put(field + TOP_1_PERCENT_SUFFIX, regionStats.formatTopPercent(totalFrequency, 1));
            }
            if (NextgenBiologicsAnnotator.isSpecialField(field, true)) {
                columnValues.put(field + ID_FREQUENCY_SUFFIX, regionStats.formatTopLabels(totalFrequency, 5));
            }
        }

        /**
         * Trims every secondary region to its `limit` most frequent ids before the stats are
         * labelled or formatted. Each region's unassigned share is measured against that region's
         * own denominator.
         */
        public void summarizeRegions(int limit) {
            if (secondaryStats == null) {
                return;
            }
            for (RegionStats value : secondaryStats.values()) {
                value.keepTop(limit, frequencyFor(value));
            }
        }

        /**
         * This choice of denominator is used both when trimming and when formatting, so the
         * unassigned share and the percentages agree.
         */
        public double frequencyFor(RegionStats regionStats) {
            return regionStats.useTotalFrequency ? totalFrequency : getFrequency();
        }

        /**
         * Turns the secondary stats into string columns for this row. Top-5 and count columns
         * appear only under the conditions checked below. Every region gets one main column of top
         * entries, whose suffix depends on the field kind.
         */
        public void buildColumns(int limit, boolean showTop1Percent, String primaryName) {
            columnValues = new MemoryEfficientHashMap<>();
            if (secondaryStats == null) {
                return;
            }

            for (Map.Entry<String, RegionStats> entry : secondaryStats.entrySet()) {
                String field = entry.getKey();
                String baseName = field;
                boolean isGeneRegion = NextgenBiologicsAnnotator.isGeneField(field);
                boolean isStatsRegion = NextgenBiologicsAnnotator.isStatisticsField(field);
                boolean isAnnotationRegion = NextgenBiologicsAnnotator.isAnnotationNameField(field);

                // The count and top-1 summary columns appear only when the primary and the
                // secondary are both rearranged regions, for example Heavy CDR3 against VDJ
                // Region.
                if (bothAreRearrangedRegions(primaryName, field)) {
                    putRegionSummary(field, entry, showTop1Percent);
                }

                RegionStats regionStats = entry.getValue();
                double totalFrequency = frequencyFor(regionStats);
                if (NextgenBiologicsAnnotator.isStatisticsField(field)) {
                    if (showTop1Percent) {
                        columnValues.put(field + TOP_5_PERCENT_SUFFIX, regionStats.formatTopPercent(totalFrequency, 5));
                    }
                }

                // Gene fields come first in the suffix choice, then annotation-name fields, then
                // statistics fields. Any other field is treated as a combination.
                String attribute = baseName + (isGeneRegion ? " (PrimaryID-Gene)" :
                        isAnnotationRegion ? " (PrimaryID-Name)" :
                                isStatsRegion ? " (ClusterID-Sequence)" : " (ClusterID-Combination)");
                columnValues.put(attribute, regionStats.formatTopEntries(limit, totalFrequency, field));
            }
            // Dropping the stats frees memory and marks the columns as built. After this,
            // accumulate throws and addNames does nothing.
            secondaryStats = null;
        }

        /**
         * Used for clusters beyond the row limit: they keep an empty, non-null column map, so
         * serialising them and collecting column names still work.
         */
        public void resetColumns() {
            columnValues = new LinkedHashMap<>();
            secondaryStats = null;
        }

        /**
         * A column is added only when its condition was not already required by the clustering
         * settings. Column names mention the earlier conditions that also apply. For example, with
         * fully annotated not required, the in-frame column becomes "% In Frame (& Fully
         * Annotated)".
         */
        public void addPercentColumns(boolean fullyAnnotatedAllowed, boolean inFrameAllowed, boolean noStopCodonsAllowed) {
            if (!fullyAnnotatedAllowed) {
                columnValues.put(PERCENT_FULLY_ANNOTATED, formatPercent(fullyAnnotatedFrequency, getFrequency()));
            }
            if (!inFrameAllowed) {
                columnValues.put(PERCENT_IN_FRAME + (fullyAnnotatedAllowed ? "" : " (& " + FULLY_ANNOTATED + ")"), formatPercent(inFrameFrequency, getFrequency()));
            }
            if (!noStopCodonsAllowed) {
                columnValues.put(PERCENT_WITHOUT_STOP_CODONS + (inFrameAllowed ? "" : " (& " + IN_FRAME + ")"), formatPercent(inFrameAndWithoutStopCodonsFrequency, getFrequency()));
            }
        }

        /**
         * A total of 0 or less gives "0.00" instead of dividing by zero. For example, part 3 of
         * total 8 gives "37.50".
         */
        private static String formatPercent(double part, double total) {
            return String.format("%1.2f", total > 0 ? 100 * part / total : 0.0);
        }

        @Override
        public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
            if (type == VersionSupportType.FormatLastExtended) {
                return Geneious.MajorVersion.Version2024_1;
            }
            return Geneious.MajorVersion.Version11_1;
        }

        @Override
        public void fromXML(Element element) throws XMLSerializationException {
            throw new UnsupportedOperationException("Use the constructor instead");
        }

        public Element toXML() {
            return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
        }

        /**
         * Writes the identity, the collapsed and uncollapsed frequencies and the stop-codon
         * numerator as attributes, and each built column as a subCluster element. The positions,
         * totalFrequency and the other numerators are not written, so a cluster read back has them
         * at default values. columnValues must be non-null here.
         */
        @Override
        public Element toXML(Geneious.MajorVersion version, ProgressListener progressListener) {
            Element root = new Element("XMLSerialisableRootElement");
            root.addContent(new Element("aminoAcids").setText(aminoAcids));
            root.setAttribute("id", clusterId + "");
            root.setAttribute("frequency", frequency + "");
            if (uncollapsedFrequency != null) {
                root.setAttribute("uncollapsedFrequency", uncollapsedFrequency + "");
            }
            if (useUncollapsedFrequency) {
                root.setAttribute("useUncollapsedFrequency", "true");
            }
            root.setAttribute("inFrameAndWithoutStopCodonsFrequency", inFrameAndWithoutStopCodonsFrequency + "");
            for (Map.Entry<String, String> entry : columnValues.entrySet()) {
                Element subclusterElement = new Element("subCluster");
                subclusterElement.setAttribute("region", entry.getKey());
                subclusterElement.addContent(new Element("value").setText(entry.getValue()));
                root.addContent(subclusterElement);
            }

            return root;
        }

        /**
         * Reads the layout written by toXML. A missing id attribute leaves clusterId at 0, and the
         * summary's old-format reader then assigns ids by position. A missing stop-codon attribute
         * leaves that numerator at 0.
         */
        public SingleCluster(Element root) {
            frequency = Double.parseDouble(root.getAttributeValue("frequency"));
            String uncollapsedFrequencyValue = root.getAttributeValue("uncollapsedFrequency");
            if (uncollapsedFrequencyValue != null) {
                this.uncollapsedFrequency = Double.parseDouble(uncollapsedFrequencyValue);
            } else {
                this.uncollapsedFrequency = null;
            }
            useUncollapsedFrequency = "true".equals(root.getAttributeValue("useUncollapsedFrequency"));
            String id = root.getAttributeValue("id");
            if (id != null) {
                clusterId = Integer.parseInt(id);
            }
            String ntsValue = root.getAttributeValue("inFrameAndWithoutStopCodonsFrequency");
            if (ntsValue != null) {
                inFrameAndWithoutStopCodonsFrequency = Double.parseDouble(ntsValue);
            }

            aminoAcids = root.getChildText("aminoAcids");
            columnValues = new MemoryEfficientHashMap<>();
            for (Object childObject : root.getChildren("subCluster")) {
                Element childElement = (Element) childObject;
                String child1 = childElement.getAttributeValue("region");
                String child2 = childElement.getChildText("value");
                columnValues.put(child1, child2);
            }
        }
    }

    /**
     * Collects every distinct value of one annotated field as a SingleCluster, together with
     * per-length codon usage. It then builds the output documents. The shared options object
     * supplies the cluster ids, frequency settings and chain grouping.
     */
    public static class PrimaryGroup {
        private String name;
        private BiologicsTableMetaData.Clusters clusterType;
        BiologicsColumnBuilder options;

        public PrimaryGroup(String name, BiologicsTableMetaData.Clusters clusterType, BiologicsColumnBuilder options) {
            this.name = name;
            this.clusterType = clusterType;
            this.options = options;
        }

        public String getName2() {
            return name;
        }

        /**
         * Keyed by the primary value, with LinkedHashMap keeping first-seen order.
         * lengthCodonCounts is keyed by the raw region length, and becomes null for good once any
         * sequence has no codon details.
         */
        private Map<String, SingleCluster> clustersByAminoAcids = new LinkedHashMap<>();
        private Map<Integer, CodonUsageSet> lengthCodonCounts = new LinkedHashMap<>();

        /**
         * For each cluster, returns the label of the first id held by the named secondary, in map
         * iteration order. This is meaningful when each cluster has one secondary id. Clusters
         * with no stats are skipped. A cluster missing that secondary throws, except the
         * ENTIRE_CHAIN_NOT_FOUND row.
         */
        public Map<String, String> getValuesForSecondary(String secondaryName) {
            Map<String, String> value = new LinkedHashMap<>();
            for (Map.Entry<String, SingleCluster> entry : clustersByAminoAcids.entrySet()) {
                String aminoAcids = entry.getKey();
                SingleCluster single = entry.getValue();
                if (single.secondaryStats == null) {
                    continue;
                }

                RegionStats secondary = single.secondaryStats.get(secondaryName);
                if (secondary == null) {
                    if (ENTIRE_CHAIN_NOT_FOUND.equals(aminoAcids)) {
                        continue;
                    }
                    throw new IllegalStateException("Failed to find secondary cluster " + secondaryName + " for primary cluster " + getName2() + ": " + aminoAcids);
                }
                Set<Integer> ids = secondary.counts.keySet();
                Integer id = ids.iterator().next();
                value.put(aminoAcids, secondary.labels.get(id));
            }
            return value;
        }

        /**
         * Together these remember which chain indexes already contributed in the current run. The
         * map is cleared whenever a different runId arrives.
         */
        private int lastRunId = -1;
        private final Map<Integer, OneShotLatches> countsByIndex = new LinkedHashMap<>();

        /**
         * Adds one annotated sequence to the cluster of each of its values for this field.
         * Sequences that do not have this field are ignored. The steps run in a fixed order: find
         * the latch, add codon usage, work out the contribution, then update each cluster.
         */
        public void addSequenceData(ResultsState resultsState, BiologicsColumnBuilder options, int topLimit) {
            AnnotatedName assignment = resultsState.annotatedNames.get(name);
            if (assignment == null) {
                return;
            }

            OneShotLatches oneShotLatches;
            boolean oncePerContig = false;
            // Latches are shared only within one run. A new runId clears the map, so a chain index
            // from an earlier run does not count as already seen.
            if (resultsState.runId != lastRunId) {
                lastRunId = resultsState.runId;
                countsByIndex.clear();
            }
            // A non-negative chain index found again in the same run reuses its latch and sets
            // oncePerContig. Latches are stored only when runId is non-negative. A negative index
            // always gets a new, unshared latch.
            int index = ClusterIdAssigner.getChainIndex(resultsState, name, options);
            if (index >= 0) {
                oneShotLatches = countsByIndex.get(index);
                if (oneShotLatches != null) {
                    oncePerContig = true;
                } else {
                    oneShotLatches = new OneShotLatches();
                    if (resultsState.runId >= 0) {
                        countsByIndex.put(index, oneShotLatches);
                    }
                }
            } else {
                oneShotLatches = new OneShotLatches();
            }

            // A value of -1 means no second position; only non-negative positions are recorded on
            // the clusters below.
            int position1 = resultsState.codonPositions[0];
            int position2 = -1;
            if (resultsState.codonPositions.length >= 2) {
                position2 = resultsState.codonPositions[1];
            }

            // Codon usage is grouped by the length of the raw region value. The first position is
            // passed to the usage set only when custom settings are in use, and -1 otherwise.
            if (assignment.details != null) {
                CodonSequence details = assignment.details;
                if (details == CodonSequence.UNAVAILABLE) {
                    lengthCodonCounts = null;
                } else if (lengthCodonCounts != null) {
                    String regionSequence = assignment.rawValue;
                    lengthCodonCounts.computeIfAbsent(regionSequence.length(), addLength -> new CodonUsageSet(regionSequence.length())).addSequence(details, options.useCustomSettings ? position1 : -1);
                }
            }

            // The contribution is the sequence weight, or the weight multiplied by the run
            // multiplier when before-collapsing counts are chosen. For example, weight 2 and
            // multiplier 3 contribute 6 in that mode and 2 otherwise.
            double sequenceCount = assignment.weight;
            double sequenceFrequency = sequenceCount * resultsState.multiplier;
            final double contribution = options.useBeforeCollapsingFrequencies ? sequenceFrequency : sequenceCount;

            // These flags are worked out once per sequence, before the value loop. A sequence with
            // several values therefore adds to the numerators of all its clusters in the same way.
            boolean matchFullyAnnotated = oneShotLatches.markFullyAnnotated(resultsState.fullyAnnotated);
            boolean matchInFrame = oneShotLatches.markInFrame(resultsState.inFrame);
            boolean matchWithoutStopCodons = oneShotLatches.markWithoutStopCodons(resultsState.withoutStopCodons);
            for (String acids : assignment.values) {
                SingleCluster summary = clustersByAminoAcids.computeIfAbsent(acids, addAminoAcids -> new SingleCluster(addAminoAcids, 0, options.columnHelper.getClusterId(name, acids), options.beforeCollapsingFrequencies, options.useBeforeCollapsingFrequencies));
                // A repeat sequence for an already-seen chain index does not raise the row
                // frequencies. It still adds to totalFrequency and to the numerators.
                if (!oncePerContig) {
                    summary.frequency += sequenceCount;
                    if (options.beforeCollapsingFrequencies) {
                        summary.uncollapsedFrequency += sequenceFrequency;
                    }
                }
                summary.totalFrequency += contribution;
                if (matchFullyAnnotated) {
                    summary.fullyAnnotatedFrequency += contribution;
                }
                if (matchInFrame) {
                    summary.inFrameFrequency += contribution;
                }
                if (matchWithoutStopCodons) {
                    summary.inFrameAndWithoutStopCodonsFrequency += contribution;
                }
                if (position1 >= 0) {
                    summary.positions.add(position1);
                }
                if (position2 >= 0) {
                    summary.positions.add(position2);
                }

                // Only clusters whose id is no greater than topLimit gather secondary stats, which
                // limits memory for rare clusters. The oncePerContig flag tells accumulate to skip
                // fields on the same chain.
                if (summary.clusterId <= topLimit) {
                    summary.accumulate(options, name, resultsState.annotatedNames, contribution, options.columnHelper, oncePerContig);
                }
            }
        }

        /**
         * Each value must already have a cluster from addSequenceData, since the lookup here does
         * not create one. Only clusters within the limit get labels, matching the clusters that
         * gathered stats.
         */
        public void addNameData(Map<String, AnnotatedName> annotated, ClusterIdAssigner clusterIdAssigner, int limit) {
            AnnotatedName assignment = annotated.get(name);
            if (assignment == null) {
                return;
            }
            for (String acids : assignment.values) {
                SingleCluster summary = clustersByAminoAcids.get(acids);
                if (summary.clusterId <= limit) {
                    summary.addNames(name, annotated, clusterIdAssigner);
                }
            }
        }

        /**
         * Uses the same ordering as compareClusters: highest getFrequency first, then placeholders
         * last, then by label.
         */
        public List<SingleCluster> getSortedClusters() {
            List<SingleCluster> clusters = new ArrayList<>(clustersByAminoAcids.values());
            clusters.sort((o1, o2) -> NextgenBiologicsSummary.compareClusters(name, o1.getFrequency(), o2.getFrequency(), o1.aminoAcids, o2.aminoAcids));
            return clusters;
        }

        public boolean isGeneKind() {
            return NextgenBiologicsAnnotator.isSpecialField(name, true);
        }

        /**
         * Clusters are handled in frequency order. Rows within clusterLimit have their stats
         * trimmed to columnLimit ids; the rest lose their stats and columns.
         */
        public List<SingleCluster> limitClusters(int clusterLimit, int columnLimit) {
            List<SingleCluster> clusters = getSortedClusters();
            for (int i = 0; i < clusters.size(); i++) {
                SingleCluster entry = clusters.get(i);
                if (i >= clusterLimit) {
                    entry.resetColumns();
                } else {
                    entry.summarizeRegions(columnLimit);
                }
            }
            return clusters;
        }

        /**
         * Makes the documents in a fixed order: the main cluster table (when requested), then for
         * gene-kind fields the diversity table, and, unless the name starts with "Heavy-Light ",
         * the length and codon tables. Totals are taken over all clusters before any truncation,
         * so the percentages in a truncated table still use the full total.
         */
        public List<SingleTableDocument> buildDocuments(String baseName, List<SingleCluster> allClusters, ClusterSettings settings, int clusterLimit, boolean allowTruncation, int columnLimit, boolean alwaysShowPerSecondary, boolean alwaysShowFullyAnnotated, boolean alwaysShowInFrame, boolean alwaysShowWithoutStopCodons, boolean storeRegionPositions, boolean storeClusterPositions, GeneticCode geneticCode, boolean includeKeyPositions, boolean includeAllPositions, boolean includePositionCodonSpreadsheet, boolean includeDiversityPlusSingleRegion, Map<Integer, Map<String, String>> extraColumns, String clusterRunUuid, BiologicsColumnBuilder options) throws IOException {
            double totalFrequency = 0;
            double totalWithKnownLength = 0;
            double totalUncollapsedFrequency = 0;
            Counter<Integer> frequenciesByLength = new Counter<>();
            boolean isGeneKind = isGeneKind();
            LengthBuckets lengthBuckets = new LengthBuckets();

            ValueAndFrequencyDistribution diversityStats = new ValueAndFrequencyDistribution();

            Map<Integer, IntList.Array> perLengthIds = storeRegionPositions ? new MemoryEfficientHashMap<>() : null;
            Set<String> includeColumns = new LinkedHashSet<>();

            // Columns are built only for the first clusterLimit clusters in the given order. Later
            // clusters are reset to empty columns but still count towards the totals.
            for (int i = 0; i < allClusters.size(); i++) {
                SingleCluster single = allClusters.get(i);
                if (i >= clusterLimit) {
                    single.resetColumns();
                } else {
                    single.buildColumns(columnLimit, alwaysShowPerSecondary, baseName);
                }
            }
            for (SingleCluster single : allClusters) {
                // Each cluster adds one observation at its rounded-up frequency; for example, a
                // frequency of 2.3 counts as size 3.
                diversityStats.addValue((long) (Math.ceil(single.getFrequency())), 1);
                totalFrequency += single.frequency;
                if (options.beforeCollapsingFrequencies) {
                    totalUncollapsedFrequency += single.uncollapsedFrequency;
                }
                // Length statistics, positions and length buckets are gathered only for gene-kind
                // fields and only for clusters that are not placeholders. The collapsed total is
                // still added for every cluster.
                if (!isGeneKind || isPlaceholder(single.aminoAcids)) {
                    continue;
                }
                int length = single.aminoAcids.length();
                // The frequency is cut to an int here and in lengthBuckets, while
                // totalWithKnownLength keeps the fraction.
                frequenciesByLength.increment(length, (int) single.getFrequency());
                if (storeRegionPositions) {
                    perLengthIds.computeIfAbsent(length, computeLengthId -> new IntList.Array(1)).addAll(single.getDistinctPositions());
                }
                totalWithKnownLength += single.getFrequency();
                String clusterName = single.aminoAcids;
                lengthBuckets.addCluster(clusterName, (int) single.getFrequency(), storeClusterPositions ? single.getDistinctPositions() : null);
            }

            List<SingleTableDocument> result = new ArrayList<>();
            if (includeDiversityPlusSingleRegion) {
                boolean allRowsIncluded = true;
                // When truncation is not allowed, only the first clusterLimit rows go into the
                // table. The table is then not marked with allRowsIncluded.
                if (allClusters.size() > clusterLimit && !allowTruncation) {
                    allClusters = new ArrayList<>(allClusters.subList(0, clusterLimit));
                    allRowsIncluded = false;
                }

                ListOnDisk listOnDisk = storeRegionPositions ? new ListOnDisk() : null;
                for (int i = 0; i < allClusters.size(); i++) {
                    SingleCluster single = allClusters.get(i);
                    if (options.includesPercentColumns()) {
                        single.addPercentColumns(alwaysShowFullyAnnotated, alwaysShowInFrame, alwaysShowWithoutStopCodons);
                    }
                    Map<String, String> additionalValues = extraColumns != null ? extraColumns.get(single.clusterId) : null;
                    if (additionalValues != null) {
                        single.columnValues.putAll(additionalValues);
                        includeColumns.addAll(additionalValues.keySet());
                    }
                    addDatabaseNames(single, includeColumns, options);
                    // One position list is added per row, in row order, so row i of the table
                    // matches entry i of the associated sequences.
                    if (storeRegionPositions) {
                        listOnDisk.append(single.getDistinctPositions());
                    }
                }

                BiologicsTableMetaData metaData = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.Clusters, options.getAnalysisType(), baseName, null, clusterType, options.getSortedNames(), Map.of());
                // The row list is copied to disk inside the constructor, so all column changes
                // made above must be finished before this call.
                NextgenBiologicsSummary summary = new NextgenBiologicsSummary(baseName, metaData, allClusters, totalFrequency, options.beforeCollapsingFrequencies ? totalUncollapsedFrequency : null);
                // The final column order is the extra columns and "Database Name" first, then the
                // columns collected from the rows. The set removes any repeats. Fixing this list
                // stops getAdditionalColumns from recomputing it.
                includeColumns.addAll(summary.getAdditionalColumns());
                summary.setFixedAdditionalColumns(new ArrayList<>(includeColumns));
                if (allRowsIncluded) {
                    summary.setFieldValue("allRowsIncluded", "true");
                }
                if (storeRegionPositions) {
                    listOnDisk.finish();
                    summary.setAssociatedSequences(SingleTableDocument.AssociatedSequences.fromList(listOnDisk));
                }
                if (clusterRunUuid != null) {
                    summary.setFieldValue("clusteringRunUUID", clusterRunUuid);
                }
                result.add(summary);
            }
            if (isGeneKind) {
                result.add(buildDiversityTable(baseName + "#Cluster Diversity", diversityStats, options));
            }
            // Names starting "Heavy-Light " still get a diversity table but no length or codon
            // tables.
            if (isGeneKind && !baseName.startsWith("Heavy-Light ")) {
                if (includeKeyPositions) {
                    result.add(buildLengthTable(baseName + "#Lengths", frequenciesByLength, perLengthIds, (long) totalWithKnownLength, options));
                    result.addAll(lengthBuckets.buildTables(baseName + "#Length ", options));
                }
                result.addAll(buildCodonTables(baseName + "#", storeRegionPositions && storeClusterPositions, geneticCode, includeAllPositions, includePositionCodonSpreadsheet));
            }
            // Every document made here, the main table included, receives the same cluster
            // settings.
            for (SingleTableDocument doc : result) {
                settings.applyTo(doc);
            }
            return result;
        }

        /**
         * Splits the value into chains on " & " and each chain on semicolons. Each part is looked
         * up in the builder's name map, and the names found are joined with "; ", with repeats
         * removed and first-seen order kept. The "Database Name" column is added only when at
         * least one name is found.
         */
        private static void addDatabaseNames(SingleCluster single, Set<String> names, BiologicsColumnBuilder builder) {
            Set<String> theseNames = new LinkedHashSet<>();
            Splitter splitter = AMPERSAND_SPLITTER;
            for (String chain : splitter.split(single.aminoAcids)) {
                for (String ngb : NextgenBiologicsAnnotatorGeneBlast.SEMICOLON_SPLITTER.split(chain)) {
                    String name = builder.nameMap.get(ngb);
                    if (name != null) {
                        theseNames.add(name);
                    }
                }
            }
            if (!theseNames.isEmpty()) {
                names.add("Database Name");
                single.columnValues.put("Database Name", StringUtilities.join("; ", theseNames));
            }
        }

        private List<SingleTableDocument> buildCodonTables(String prefix, boolean storeSequences, GeneticCode geneticCode, boolean includeCodonUsage, boolean includeCodons) throws IOException {
            List<SingleTableDocument> result = new ArrayList<>();
            // Once any sequence lacked codon details, no codon tables are produced.
            if (lengthCodonCounts == null) {
                return Collections.emptyList();
            }

            // Lengths are sorted ascending so that both the per-length columns and the per-length
            // documents appear in length order.
            List<Integer> lengths = new ArrayList<>(lengthCodonCounts.keySet());
            lengths.sort(Integer::compareTo);

            if (includeCodonUsage) {
                CodonUsage codonUsage = new CodonUsage();
                for (CodonUsageSet codonsForLength : lengthCodonCounts.values()) {
                    codonUsage.merge(codonsForLength.codonUsage);
                }
                result.add(buildCodonUsageDocument(prefix + "Codon Usage", storeSequences, codonUsage, lengths, geneticCode));
            }

            // Each length gets its own table with one "% of any AA" column per codon position. The
            // position arrays are read for indices 0 to length-1.
            if (includeCodons) {
                for (int i = 0; i < lengths.size(); i++) {
                    int length = lengths.get(i);
                    CodonUsageSet lengthData = lengthCodonCounts.get(length);
                    List<CodonUsage> columns = new ArrayList<>();
                    columns.add(lengthData.codonUsage);
                    List<String> names = new ArrayList<>(Arrays.asList("Amino Acid", "Codon", "Total", "% of this AA", "% of any AA"));
                    for (int j = 0; j < length; j++) {
                        columns.add(lengthData.perPosition[j]);
                        names.add("% of any AA (Position " + (j + 1) + ")");
                    }
                    result.add(buildCodonTable(prefix + "Length " + length + " Codon Usage", storeSequences, columns, names, geneticCode, true));
                }
            }

            return result;
        }

        /**
         * The first column holds the usage merged over all lengths; one column per length follows,
         * in the order of the lengths list.
         */
        private GeneralTableDocument buildCodonUsageDocument(String name, boolean positions, CodonUsage codonUsage, List<Integer> lengths, GeneticCode geneticCode) throws IOException {
            List<CodonUsage> columns = new ArrayList<>();
            columns.add(codonUsage);

            List<String> names = new ArrayList<>(Arrays.asList("Amino Acid", "Codon", "Total", "% of this AA", "% of any AA"));
            for (Integer length : lengths) {
                names.add("% of any AA (Length " + length + ")");
                columns.add(lengthCodonCounts.get(length).codonUsage);
            }
            return buildCodonTable(name, positions, columns, names, geneticCode, false);
        }

        /**
         * The first usage column adds "Total" and "% of this AA" before its frequency; each later
         * column adds only its frequency. For N later columns this gives 5 + N cells, matching the
         * five fixed names plus N extra names. Positions come from the first column only.
         */
        private GeneralTableDocument buildCodonTable(String name, boolean storePositions, List<CodonUsage> columns, List<String> columnNames, GeneticCode geneticCode, boolean hasPositionColumns) throws IOException {
            List<List<Object>> values = new ArrayList<>();
            ListOnDisk positions = storePositions ? new ListOnDisk() : null;
            // Makes one row per codon state index 0 to 63, labelled with the amino acid the given
            // genetic code assigns to it.
            for (int i = 0; i < 64; i++) {
                List<Object> value = new ArrayList<>();

                CodonState codonState = Codons.getState(i);
                AminoAcidState aminoAcid = geneticCode.getTranslation(codonState);
                String label = aminoAcid.getThreeLetterName();
                // The three-letter name for a stop codon is shown as "Stop".
                if (" * ".equals(label)) {
                    label = "Stop";
                }
                value.add(aminoAcid.toString() + " (" + label + ")");
                value.add(codonState.toString());
                for (int j = 0; j < columns.size(); j++) {
                    CodonUsage columnData = columns.get(j);
                    if (j == 0) {
                        if (positions != null) {
                            positions.append(columnData.getReadIndices(i));
                        }
                        value.add(columnData.getCount(i));
                        value.add(ClusterIdAssigner.formatPercent(100 * columnData.getUsageFraction(geneticCode, i), 2));
                    }
                    value.add(ClusterIdAssigner.formatPercent(100 * columnData.getFrequency(i), 2));
                }
                values.add(value);
            }

            BiologicsTableMetaData.TableContentType contentType =
                    hasPositionColumns ? BiologicsTableMetaData.TableContentType.CodonUsageByPosition :
                            BiologicsTableMetaData.TableContentType.CodonUsage;
            BiologicsTableMetaData metaData =
                    new BiologicsTableMetaData(contentType, options.getAnalysisType(),
                            BiologicsTableMetaData.generateDisplayName(name), name, options.getSortedNames());
            GeneralTableDocument document = new BiologicsGeneralTableDocument(metaData, GeneralTableDocument.createColumnHeaders(columnNames), null, null, 0, values, false);
            if (positions != null) {
                positions.finish();
                document.setAssociatedSequences(SingleTableDocument.AssociatedSequences.fromList(positions));
            }
            return document;
        }
    }

    /**
     * Orders by frequency, highest first. At equal frequency a placeholder goes after a real
     * value. For example, two clusters of frequency 5, "! Not Found" and "CAR", put "CAR" first.
     * Statistics fields then prefer the shorter value, and the string order settles any remaining
     * tie.
     */
    public static int compareClusters(String field, double frequency1, double frequency2, String cluster1, String cluster2) {
        int result = (int) Math.signum(frequency2 - frequency1);
        if (result == 0) {
            Integer value1 = compareLabels(cluster1, cluster2);
            if (value1 != null) {
                return value1;
            }
        }
        if (NextgenBiologicsAnnotator.isStatisticsField(field) && result == 0) {
            result = cluster1.length() - cluster2.length();
        }
        if (result == 0) {
            result = cluster1.compareTo(cluster2);
        }
        return result;
    }

    /**
     * Turns the cluster-size distribution into rows of size, count, percent, cumulative count and
     * cumulative percent. The cumulative values count clusters of this size or larger.
     */
    private static SingleTableDocument buildDiversityTable(String name, ValueAndFrequencyDistribution diversityStats, BiologicsColumnBuilder options) throws IOException {
        List<String> headers = Arrays.asList("Cluster Size", "Count", "Frequency", "Cumulative Count", "Cumulative Frequency");
        List<List<Object>> values = new ArrayList<>();
        diversityStats.finishedAddingValues(ProgressListener.EMPTY);
        long total = diversityStats.getNumberOfValues();

        List<ValueAndFrequencyDistribution.ValueAndFrequency> distribution = Lists.newArrayList(diversityStats.getValues().iterator());
        // The loop walks sizes from the largest down, so the value list is reversed to match that
        // order. Each value is taken only when the loop reaches its size.
        Collections.reverse(distribution);
        Iterator<ValueAndFrequencyDistribution.ValueAndFrequency> iterator = distribution.iterator();

        ValueAndFrequencyDistribution.ValueAndFrequency current = null;
        long cumulativeCount = 0;
        for (long i = diversityStats.getMax(); i >= diversityStats.getMin(); i--) {
            if (current == null && iterator.hasNext()) {
                current = iterator.next();
            }
            long count = 0;
            if (current != null && i == current.getValue()) {
                count = current.getFrequency();
                current = null;
            }
            // Sizes with no clusters appear only up to 10. For example, one cluster of size 40 and
            // three of size 1 give rows for 40 and for 10 down to 1, but nothing for 11 to 39.
            if (count != 0 || i <= 10) {
                cumulativeCount += count;
                double frequency = total > 0 ? count * 100.0 / total : 0;
                double cumulativeFrequency = total > 0 ? cumulativeCount * 100.0 / total : 0.0;
                values.add(Arrays.asList(i, count,
                        ClusterIdAssigner.formatPercent(frequency, 2),
                        cumulativeCount,
                        ClusterIdAssigner.formatPercent(cumulativeFrequency, 2)));
            }
        }
        // The rows were collected from the largest size down, so reversing them shows ascending
        // sizes while each cumulative value still counts that size and all larger sizes.
        Collections.reverse(values);
        BiologicsTableMetaData metaData = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.ClusterDiversity, options.getAnalysisType(), BiologicsTableMetaData.generateDisplayName(name), name, options.getSortedNames());
        return new BiologicsGeneralTableDocument(metaData, GeneralTableDocument.createColumnHeaders(headers), null, null, 0, values, false);
    }

    /**
     * One row per amino acid length, in ascending order. Each row shows the number of sequences
     * and their share of all sequences with a known length. Position lists are added in the same
     * row order so that table rows match associated sequence indices.
     */
    private static SingleTableDocument buildLengthTable(String name, Counter<Integer> frequenciesByLength, Map<Integer, IntList.Array> perLengthIds, long withKnownLength, BiologicsColumnBuilder options) throws IOException {
        List<List<Object>> values = new ArrayList<>();
        Map<Integer, Integer> byLength = frequenciesByLength.toSortedMap(Comparator.naturalOrder());
        ListOnDisk positions = perLengthIds != null ? new ListOnDisk() : null;

        for (Map.Entry<Integer, Integer> entry : byLength.entrySet()) {
            int length = entry.getKey();
            int count = entry.getValue();

            List<Object> row = new ArrayList<>();
            row.add(length + "");
            row.add(count);
            row.add(ClusterIdAssigner.formatPercent(100.0 * count / withKnownLength, 2));
            values.add(row);

            if (perLengthIds != null) {
                positions.append(perLengthIds.get(length));
            }
        }
        List<String> headers = Arrays.asList("Length", "Total", "Frequency");
        List<Boolean> alignRight = Arrays.asList(false, true, true);
        BiologicsTableMetaData metaData = new BiologicsTableMetaData(BiologicsTableMetaData.TableContentType.RegionLengths, options.getAnalysisType(), BiologicsTableMetaData.generateDisplayName(name), name, options.getSortedNames());
        GeneralTableDocument result = new BiologicsGeneralTableDocument(metaData, GeneralTableDocument.createColumnHeaders(headers), null, alignRight, 0, values, false);
        if (perLengthIds != null) {
            positions.finish();
            result.setAssociatedSequences(SingleTableDocument.AssociatedSequences.fromList(positions));
        }
        return result;
    }

    public List<SingleCluster> getClusters() {
        return clusters;
    }

    @Override
    public List<String> getColumnNames() {
        return getColumnFields().stream().map(DocumentField::getName).collect(Collectors.toList());
    }

    private boolean hasUncollapsedFrequencies() {
        return totalUncollapsedFrequency != null;
    }

    /**
     * Without metadata the table is not treated as a clone analysis. It then keeps the "Total" and
     * "Frequency %" headings.
     */
    private boolean isCloneAnalysis() {
        BiologicsTableMetaData metaData = getBiologicsTableMetaData();
        if (metaData == null) {
            return false; // Older data
        }
        BiologicsTableMetaData.AnalysisType analysisType = metaData.getAnalysisType();
        return BiologicsTableMetaData.AnalysisType.NgsAnnotator == analysisType ||
                BiologicsTableMetaData.AnalysisType.SingleClone == analysisType ||
                BiologicsTableMetaData.AnalysisType.NgsGenericAnnotator == analysisType ||
                BiologicsTableMetaData.AnalysisType.SingleCloneGenericAnnotator == analysisType;
    }

    /**
     * Gene-level tables use a double field because gene totals can be fractional weights; region
     * tables use integers.
     */
    private DocumentField totalField() {
        String name = isCloneAnalysis() ? "# of Clones" : "Total";
        String description;
        if (isCloneAnalysis()) {
            description = "The absolute frequency of sequences in this cluster, counting them after the 'collapse sequences' setting has been applied. If the collapse sequences threshold is 100%, this will be the number of unique sequences. If the threshold is under 100%, this value may be less than the number of unique sequences";
        } else {
            description = "The absolute frequency of sequences with this " + (isGeneLevel() ? "gene" : "region");
        }
        return isGeneLevel() ?
                DocumentField.createDoubleField(name, description, "Total") :
                DocumentField.createIntegerField(name, description, "Total");
    }

    private DocumentField totalBeforeCollapsingField() {
        String name = "# of Sequences";
        String description = "The absolute frequency of sequences in this cluster, counting them before the 'collapse sequences' setting has been applied.";
        return isGeneLevel() ?
                DocumentField.createDoubleField(name, description, "Total_Before_Collapsing") :
                DocumentField.createIntegerField(name, description, "Total_Before_Collapsing");
    }

    private DocumentField frequencyPercentField() {
        return DocumentField.createDoubleField(isCloneAnalysis() ? "% of Clones" : "Frequency %",
                isCloneAnalysis() ? "The number of sequences in this cluster, counting them after the 'collapse sequences' setting has been applied, as a percentage of the total number of sequences" :
                        "The number of sequences in this cluster as a percentage of the total number of sequences",
                "Frequency_Percent");
    }

    private DocumentField percentBeforeCollapsingField() {
        return DocumentField.createDoubleField("% of Sequences", "The number of sequences in this cluster, counting them before the 'collapse sequences' setting has been applied as a percentage of the total number of sequences",
                "Frequency_Percent_Before_Collapsing");
    }

    /**
     * The order of the fields must match the index handling in rawCellValue: ID, value, optional
     * Length, total, percent, the optional before-collapsing pair, then the additional columns.
     * Each field code is taken from the display name through toColumnId or the raw column name.
     */
    @Override
    public List<DocumentField> getColumnFields() {
        List<DocumentField> results = new ArrayList<>();
        results.add(DocumentField.createIntegerField(getRegionName() + " ID",
                "", toColumnId(getRegionName()) + "_ID"));
        results.add(DocumentField.createStringField(getRegionName(),
                "", toColumnId(getRegionName())));
        if (hasLengthColumn()) {
            results.add(DocumentField.createIntegerField("Length",
                    "The number of amino acids or nucleotides", "Length"));
        }
        results.add(totalField());
        results.add(frequencyPercentField());
        if (hasUncollapsedFrequencies()) {
            results.add(totalBeforeCollapsingField());
            results.add(percentBeforeCollapsingField());
        }
        for (String column : getAdditionalColumns()) {
            DocumentField field;
            // In clone analyses where rows are counted after collapsing but before-collapsing
            // counts exist, additional column headings gain " (by Clone)". The field code stays
            // the plain column name.
            boolean usingClones = isCloneAnalysis() && !clusters.isEmpty() &&
                    !clusters.get(0).useUncollapsedFrequency && clusters.get(0).uncollapsedFrequency != null;
            String description = GeneVariantAnnotator.addNoCoverageSuffix(column);
            if (description.isEmpty()) {
                description = NextgenBiologicsInexactClusteringOperation.describeColumn(column, usingClones);
            }
            String merged = column;
            if (usingClones) {
                merged += " (by Clone)";
            }
            // The field type set here must agree with what rawCellValue returns for the same
            // column name.
            if (isPercentColumn(column)) {
                field = DocumentField.createDoubleField(merged, description, column);
            } else if (isCountColumn(column)) {
                field = DocumentField.createIntegerField(merged, description, column);
            } else {
                field = DocumentField.createStringField(merged, description, column);
            }
            results.add(field);
        }
        return results;
    }

    /**
     * For example, "Heavy CDR3 %" becomes "Heavy_CDR3_Percent".
     */
    private static String toColumnId(String display) {
        return display.replace(" ", "_").replace("%", "Percent");
    }


    @Override
    public int getRowCount() {
        return clusters.size();
    }

    @Override
    public Iterable<Iterable<Object>> getRows() {
        int columnCount = getColumnNames().size();
        return new AbstractList<Iterable<Object>>() {
            private List<Object> rowAt(int index) {
                SingleCluster single = clusters.get(index);
                List<Object> values = new ArrayList<>();
                for (int i = 0; i < columnCount; i++) {
                    values.add(cellValue(single, i));
                }
                return values;
            }

            @Override
            public int size() {
                return clusters.size();
            }

            @Override
            public List<Object> get(int index) {
                return rowAt(index);
            }
        };
    }

    /**
     * Takes every column key present on any row; rows without a given key get an empty cell later.
     * The order comes from BiologicsConstants.geneOrder, not the order in which keys were found.
     */
    private List<String> collectAdditionalColumns(List<SingleCluster> clusters) {
        Set<String> columns = new HashSet<>();
        for (SingleCluster single : clusters) {
            columns.addAll(single.columnValues.keySet());
        }
        List<String> sorted = new ArrayList<>(columns);
        sorted.sort(BiologicsConstants.geneOrder);
        return sorted;
    }

    private boolean isGeneLevel() {
        return isGeneColumn(getRegionName());
    }

    private Object cellValue(SingleCluster single, int index) {
        return GeneralTableDocument.convertCellValue(this, index, rawCellValue(single, index));
    }

    /**
     * Maps a column index to the value behind it, following the field order of getColumnFields.
     * Any index past the last additional column throws IllegalArgumentException.
     */
    private Object rawCellValue(SingleCluster single, int index) {
        if (index == 0) {
            return single.clusterId;
        }
        if (index == 1) {
            return single.aminoAcids;
        }
        // Without a Length column every later index is shifted up by one. For example, index 2
        // then means the total rather than the length.
        if (!hasLengthColumn()) {
            index++;
        }
        if (index == 2) {
            // Placeholder rows have no length. Dashes are removed before counting, so "CA-R" has
            // length 3.
            if (isPlaceholder(single.aminoAcids)) {
                return null;
            }
            return single.aminoAcids.replace(DASH, "").length();
        }
        if (index == 3) {
            return roundForColumn(single.frequency);
        }
        if (index == 4) {
            // For example, a frequency of 3 out of a total of 8 gives 37.5.
            return roundTo(single.frequency * 100.0 / totalFrequency, 2);
        }
        // Additional columns begin at index 5, or at 7 when the two before-collapsing columns come
        // first.
        int base = 5;
        if (hasUncollapsedFrequencies()) {
            base += 2;
            if (index == 5) {
                return roundForColumn(single.uncollapsedFrequency);
            } else if (index == 6) {
                return roundTo(single.uncollapsedFrequency * 100.0 / totalUncollapsedFrequency, 2);
            }
        }
        List<String> additionalColumns = getAdditionalColumns();
        // A missing value becomes "", which the percent and count parsers turn into a null cell. A
        // text column shows it as empty.
        if (index >= base && index < base + additionalColumns.size()) {
            String columnName = additionalColumns.get(index - base);
            String value = single.columnValues.get(columnName);
            if (value == null) {
                value = "";
            }
            if (isPercentColumn(columnName)) {
                return parseDoubleCell(columnName, value);
            } else if (isCountColumn(columnName)) {
                return parseIntegerCell(columnName, value);
            }
            return value;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Gene-level values within about 0.0005 of a whole number become that whole number. For
     * example, 2.0004 gives round(2000.4) = 2000 = 2 × 1000 and returns 2.0, while 2.37 returns
     * 2.37. Region-level counts return as ints.
     */
    private Object roundForColumn(double input) {
        if (isGeneLevel()) {
            // Avoid display of values like 1.0000000001 being displayed as 1.0000
            if (Math.round(input * 1000.0) == Math.round(input) * 1000L) {
                return (double) Math.round(input);
            }
            return Math.round(input * 100.0) / 100.0;
        }
        return (int) Math.round(input);
    }

    /**
     * An empty value means no data and becomes null. Any other text that is not a number throws,
     * naming the column.
     */
    public static Double parseDoubleCell(String columnName, String value) {
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("column '" + columnName + "' has value of '" + value + "' but expected type double");
        }
    }

    /**
     * Works like parseDoubleCell but for integer columns: empty gives null, and bad text throws
     * IllegalStateException naming the column.
     */
    public static Integer parseIntegerCell(String columnName, String value) {
        if (value.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("column '" + columnName + "' has value of '" + value + "' but expected type integer");
        }
    }

    // Round a number to the given number of decimal places, using more (up to 7) when it would otherwise look like zero or 100
    static double roundTo(double number, int digits) {
        // For example, roundTo(12.3456, 2) gives 12.35, and roundTo(0.004, 2) widens to four
        // places and gives 0.004 instead of 0.
        double factor = Math.pow(10.0, decimalPlaces(number, digits));
        return Math.round(number * factor) / factor;
    }

    /**
     * Starts one place below the number requested and widens while a value under 100 would show as
     * "100." or a positive value would show as all zeros. For example, 99.996 with 2 digits shows
     * "100.0" and then "100.00", then "99.996", so 4 is returned. The result is one more than the
     * place count at which the test stopped.
     */
    private static int decimalPlaces(double number, int digits) {
        digits = Math.max(0, digits - 1);
        for (; ; ) {
            String formatted = String.format("%1." + digits + "f", number);
            if (digits < 6 &&
                    (number < 100 && formatted.startsWith("100.") ||
                            number > 0 && isAllZeros(formatted))) {
                digits++;
            } else {
                return digits + 1;
            }
        }
    }

    /**
     * True when the text is only zeros and dots. A sign or any other digit gives false.
     */
    private static boolean isAllZeros(String string) {
        for (char c : string.toCharArray()) {
            if (c != '0' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a read-only Swing view over a copy of the row list, with the same cells as getRows.
     * Column widths depend on the column name, and header tooltips show each field's description.
     */
    public GTable createTable() {
        List<SingleCluster> rows = new ArrayList<>(clusters);
        final List<String> columnNames = getColumnNames();
        final List<DocumentField> tableColumns = getColumnFields();
        @SuppressWarnings("unchecked") GeneiousAbstractTableModel<SingleCluster> model = new GeneiousAbstractTableModel<SingleCluster>("Results", rows) {
            @Override
            public int getColumnCount() {
                return columnNames.size();
            }

            @Override
            protected Object getValueAt(SingleCluster rowObject, int columnIndex) {
                return cellValue(rowObject, columnIndex);
            }

            @Override
            public int getDefaultSortingColumn() {
                return 0;
            }

            @Override
            public String getColumnName(int column) {
                return (String) columnNames.get(column);
            }

            // No column is sorted in reverse order by default.
            public boolean[] getColumnsToSortReverseByDefault() {
                boolean[] result = new boolean[getColumnCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = false;
                }
                return result;
            }
        };
        GTable result = new GTable(model) {
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    // Shows the name alone when there is no description, and the description alone
                    // when it already starts with the name. Otherwise it shows "name -
                    // description".
                    public String getToolTipText(MouseEvent e) {
                        Point p = e.getPoint();
                        int viewIndex = columnModel.getColumnIndexAtX(p.x);
                        if (viewIndex < 0) {
                            return null;
                        }
                        int modelIndex = columnModel.getColumn(viewIndex).getModelIndex();
                        DocumentField column = tableColumns.get(modelIndex);
                        String description = column.getDescription();
                        if (description == null || description.isEmpty()) {
                            return column.getName();
                        }
                        if (description.startsWith(column.getName())) {
                            return description;
                        }
                        return column.getName() + " - " + description;
                    }
                };
            }
        };
        result.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; result.getColumnCount() > i; i++) {
            TableColumn column = result.getColumnModel().getColumn(i);
            String name = model.getColumnName(i);
            // Top-percentage columns are never treated as region or gene columns. Region columns
            // are those starting with CDR or FR and not ending in ID. The column at index 1, which
            // holds the cluster value, gets a narrower width.
            boolean isSpecialNumberColumn = name.contains(TOP_PREFIX);
            boolean isRegionColumn = !isSpecialNumberColumn && (name.startsWith("CDR") || name.startsWith("FR")) && !name.endsWith("ID");
            boolean isGene = !isSpecialNumberColumn && name.endsWith("Gene");
            if (isRegionColumn) {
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
                // Any other column is sized to its header text plus cell spacing and 10 pixels.
                // The default sort column gets 15 pixels more, and this width is also the minimum,
                // so these columns cannot be made narrower than their header.
                final TableCellRenderer headerRenderer = column.getHeaderRenderer();
                TableCellRenderer renderer = headerRenderer != null ? headerRenderer : result.getDefaultRenderer(result.getColumnClass(i));
                Component comp = renderer.getTableCellRendererComponent(result, column.getHeaderValue(), false, false, 0, i);
                int width = comp.getPreferredSize().width + result.getIntercellSpacing().width * 2 + 10;
                if (i == model.getDefaultSortingColumn()) {
                    width += 15;
                }
                column.setPreferredWidth(width);
                column.setWidth(width);
                column.setMinWidth(width);
            }
        }
        TableSetup.apply(result, null);
        return result;
    }

    /**
     * Only special fields (those that pass isSpecialField with true) have a Length column.
     * rawCellValue and getColumnFields both use this test, so they stay aligned.
     */
    private boolean hasLengthColumn() {
        return NextgenBiologicsAnnotator.isSpecialField(getRegionName(), true);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * The name must be set before setIdName, since getName reads it back. The rows are copied to a
     * ListOnDisk that is finished before it is used, so any later change to the clusters passed in
     * has no effect on this document.
     */
    public NextgenBiologicsSummary(String name, BiologicsTableMetaData metaDataTags, List<SingleCluster> clusters, double totalFrequency, Double totalUncollapsedFrequency) throws IOException {
        this.metaData = metaDataTags;
        setFieldValue("name", name);
        setFieldValue("additionalColumns", collectAdditionalColumns(clusters));
        metaDataTags.setIdName(getName());

        ListOnDisk listOnDisk = new ListOnDisk();
        for (SingleCluster single : clusters) {
            listOnDisk.append(single);
        }
        listOnDisk.finish();
        this.clusters = listOnDisk;
        this.totalFrequency = totalFrequency;
        this.totalUncollapsedFrequency = totalUncollapsedFrequency;
    }

    private BiologicsTableMetaData metaData = null;

    public BiologicsTableMetaData getBiologicsTableMetaData() {
        return metaData;
    }

    /**
     * A fixed list set by buildDocuments always wins. Otherwise the stored list is used, or one is
     * computed from the rows and stored for later calls.
     */
    private List<String> getAdditionalColumns() {
        List<String> result = (List<String>) getFieldValue("fixedAdditionalColumns");
        if (result != null) {
            return result;
        }

        result = (List<String>) getFieldValue("additionalColumns");
        if (result == null) {
            result = collectAdditionalColumns(clusters);
            setFieldValue("additionalColumns", result);
        }
        return result;
    }

    /**
     * The result is the highest version needed by the on-disk row list, the metadata and the
     * superclass. The metadata is left out for OldestVersionSerializableTo. Old-format row lists
     * are logged and skipped.
     */
    @Override
    public Geneious.MajorVersion getVersionSupport(VersionSupportType type) {
        Geneious.MajorVersion min = (type == VersionSupportType.FormatLastExtended) ? Geneious.MajorVersion.Version2023_2 : Geneious.MajorVersion.Version11_0;

        if (clusters instanceof ListOnDisk) {
            min = Geneious.MajorVersion.max(min, ((ListOnDisk) clusters).getVersionSupport(type));
        } else {
            Logs.warning("Ignoring getVersionSupport on old version data");
        }
        if (metaData != null && type != VersionSupportType.OldestVersionSerializableTo) {
            min = Geneious.MajorVersion.max(min, metaData.getVersionSupport(type));
        }
        min = Geneious.MajorVersion.max(min, super.getVersionSupport(type));
        return min;
    }

    /**
     * The totals are written as attributes and the rows as one serialised "clusters" value. The
     * metadata is written only when it can be saved in the target version; otherwise it is left
     * out.
     */
    public Element toXML(Geneious.MajorVersion currentVersion, ProgressListener progressListener) {
        Element root = super.toXML(currentVersion, progressListener);
        root.setAttribute("totalFrequency", totalFrequency + "");
        if (totalUncollapsedFrequency != null) {
            root.setAttribute("totalUncollapsedFrequency", totalUncollapsedFrequency + "");
        }
        root.addContent(XMLSerializer.fieldValueToElement(currentVersion, "clusters", clusters));
        if (metaData != null && metaData.canSerializeToVersion(currentVersion)) {
            root.addContent(metaData.toXML(currentVersion, ProgressListener.EMPTY).setName("metaData"));
        }
        return root;
    }

    public void setFixedAdditionalColumns(List<String> fixedAdditionalColumns) {
        setFieldValue("fixedAdditionalColumns", fixedAdditionalColumns);
    }

    public void setAssociatedSequences(SingleTableDocument.AssociatedSequences associatedSequences) {
        setFieldValue("associatedSequences", associatedSequences);
    }

    @Override
    public SingleTableDocument.AssociatedSequences getAssociatedSequences() {
        return (SingleTableDocument.AssociatedSequences) getFieldValue("associatedSequences");
    }

    /**
     * Reads both the current layout and the old one with one "cluster" element per row. A missing
     * totalFrequency attribute makes parsing fail.
     */
    @Override
    public void fromXML(Element root) throws XMLSerializationException {
        super.fromXML(root);

        totalFrequency = Double.parseDouble(root.getAttributeValue("totalFrequency"));
        String totalUncollapsedFrequencyValue = root.getAttributeValue("totalUncollapsedFrequency");
        totalUncollapsedFrequency = totalUncollapsedFrequencyValue != null ? Double.parseDouble(totalUncollapsedFrequencyValue) : null;
        Element clustersElement = root.getChild("clusters");
        if (clustersElement != null) {
            clusters = (List<SingleCluster>) XMLSerializer.getFieldValue(clustersElement);
        } else {
            // Old individual cluster format
            clusters = new ArrayList<>();
            int clusterId = 1;
            for (Object childObj : root.getChildren("cluster")) {
                Element child = (Element) childObj;
                final SingleCluster e = new SingleCluster(child);
                e.clusterId = clusterId++;
                clusters.add(e);

            }
        }
        // Without a metaData element the table counts as older data, so isCloneAnalysis returns
        // false.
        Element metaDataElement = root.getChild("metaData");
        if (metaDataElement != null) {
            metaData = new BiologicsTableMetaData(metaDataElement);
        } else {
            metaData = null;
        }
    }

    /**
     * When a cluster has no stored positions, its sequence indices come from the associated
     * sequences at row clusterId - 1. This assumes ids are 1-based row numbers in table order.
     */
    public IntList.Array getClusterIds(SingleCluster cluster) {
        if (cluster.positions == null || cluster.positions.isEmpty()) {
            IntList.Array returnArray = new IntList.Array(1);
            int rowIndex = cluster.clusterId - 1;
            int regionId = -1;
            returnArray.addAll(getAssociatedSequences().getSequenceIndices(rowIndex, regionId));
            return returnArray;
        } else {
            return cluster.getDistinctPositions();
        }
    }

    private String getRegionName() {
        return (String) getFieldValue("name");
    }

    /**
     * True when the name contains "V Gene", "D Gene", "J Gene" or "C Gene" anywhere. Such a table
     * then uses double totals and the "#Genes" name suffix.
     */
    public static boolean isGeneColumn(String column) {
        return column.contains("V Gene") || column.contains("D Gene") ||
                column.contains("J Gene") || column.contains("C Gene");
    }

    /**
     * The suffix depends only on whether the region name looks like a gene column.
     */
    @Override
    public String getName() {
        return getRegionName() + (isGeneLevel() ? "#Genes" : "#Clusters");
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
