/*
 * Gathers annotation statistics one sequence at a time and then turns them into summary tables.
 * Each recordSequence call updates counters, per-name counting bags, sets of distinct values per
 * key, and V-J pairing bags, with light and heavy chains kept apart. createTables then reads all
 * of this shared state to build an overall rate table, a gene table, a cluster table and one V-J
 * combination table per chain. Nothing is ever reset, so the tables reflect every call made before
 * createTables. Builders that find no data return null, and those nulls are passed to a
 * NullIgnoringList.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.CountingBag;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnnotationRateReport {
    public static final String ANNOTATION_RATES_NAME = "Annotation Rates";

    /**
     * Incremented on every recordSequence call, whether or not the sequence has annotations, and
     * used as the denominator for every percentage in the summary table.
     */
    private long sequenceCount;
    private long annotatedCount;
    private long fullyAnnotatedCount;
    private long inFrameAnnotatedCount;
    private long noStopCodonCount;
    /**
     * Per-chain counters only count sequences that have at least one annotation, split by
     * task.isLight.
     */
    private long lightAnnotatedCount;
    private long lightFullyAnnotatedCount;
    private long lightInFrameCount;
    private long lightNoStopCount;
    private long heavyAnnotatedCount;
    private long heavyFullyAnnotatedCount;
    private long heavyInFrameCount;
    private long heavyNoStopCount;
    /**
     * Maps a V gene name to a bag of the J gene names seen with it, filled only for sequences
     * recorded with hasCDR set.
     */
    private Map<String, CountingBag<String>> lightChainVJ = new HashMap<String, CountingBag<String>>();
    private Map<String, CountingBag<String>> heavyChainVJ = new HashMap<String, CountingBag<String>>();
    /**
     * Bags of annotation names per chain and per flag, with one add for each annotation on a
     * sequence; addChainRows reads counts from them by segment name.
     */
    private CountingBag<String> heavyAnnotatedNames = new CountingBag<String>();
    private CountingBag<String> heavyFullyAnnotatedNames = new CountingBag<String>();

    private CountingBag<String> heavyInFrameNames = new CountingBag<String>();
    private CountingBag<String> heavyNoStopNames = new CountingBag<String>();
    private CountingBag<String> lightAnnotatedNames = new CountingBag<String>();
    private CountingBag<String> lightFullyAnnotatedNames = new CountingBag<String>();
    private CountingBag<String> lightInFrameNames = new CountingBag<String>();
    private CountingBag<String> lightNoStopNames = new CountingBag<String>();

    /**
     * Maps an annotation value key to the distinct values seen for it, so the size of a set is the
     * number of different genes or clusters; each flag has its own map holding the subset of
     * sequences with that flag.
     */
    private Map<String, Set<String>> lightChainValues = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> heavyChainValues = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> lightChainValuesFullyAnnotated = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> heavyChainValuesFullyAnnotated= new HashMap<String, Set<String>>();
    private Map<String, Set<String>> lightChainValuesInFrame = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> heavyChainValuesInFrame = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> lightChainValuesNoStop = new HashMap<String, Set<String>>();
    private Map<String, Set<String>> heavyChainValuesNoStop= new HashMap<String, Set<String>>();

    /**
     * Folds one sequence into every accumulator; the three flags are counted independently of each
     * other here.
     */
    public void recordSequence(NextgenBiologicsAnnotator.AnnotationTask task, boolean fullyAnnotated, boolean inFrame, boolean noStop, boolean hasCDR) {
        sequenceCount++;

        // Chain-specific flag counters are only touched when the task carries annotations.
        if(!task.annotations.isEmpty()) {
            annotatedCount++;
            if(task.isLight) {
                lightAnnotatedCount++;
                if(fullyAnnotated) {
                    lightFullyAnnotatedCount++;
                }
                if(inFrame) {
                    lightInFrameCount++;
                }
                if(noStop) {
                    lightNoStopCount++;
                }
            } else {
                heavyAnnotatedCount++;
                if(fullyAnnotated) {
                    heavyFullyAnnotatedCount++;
                }
                if(inFrame) {
                    heavyInFrameCount++;
                }
                if(noStop) {
                    heavyNoStopCount++;
                }
            }
        }

        // Each annotation name is added to the chain's bag once per flag that is set, so a fully
        // annotated in-frame sequence adds each of its names to three bags.
        for (SequenceAnnotation annotation : task.annotations) {
            (task.isLight.booleanValue() ? lightAnnotatedNames : heavyAnnotatedNames).add(annotation.getName());
            if (fullyAnnotated) {
                (task.isLight.booleanValue() ? lightFullyAnnotatedNames : heavyFullyAnnotatedNames).add(annotation.getName());
            }
            if (inFrame) {
                (task.isLight.booleanValue() ? lightInFrameNames : heavyInFrameNames).add(annotation.getName());
            }
            if (noStop) {
                (task.isLight.booleanValue() ? lightNoStopNames : heavyNoStopNames).add(annotation.getName());
            }
        }

        // Picks the chain's four value maps once, so the loop below does not repeat the
        // light/heavy choice.
        Map<String, Set<String>> values = task.isLight.booleanValue() ? lightChainValues : heavyChainValues;
        Map<String, Set<String>> fullyAnnotatedValues = task.isLight.booleanValue() ? lightChainValuesFullyAnnotated : heavyChainValuesFullyAnnotated;
        Map<String, Set<String>> inFrameValues = task.isLight.booleanValue() ? lightChainValuesInFrame : heavyChainValuesInFrame;
        Map<String, Set<String>> noStopValues = task.isLight.booleanValue() ? lightChainValuesNoStop : heavyChainValuesNoStop;

        for(Map.Entry<String, String> entry : task.annotationValues.entrySet()) {
            String value = entry.getValue();
            // Skipping "Unknown" keeps placeholder values from counting as a distinct gene or
            // cluster.
            if (value.equals("Unknown")) continue;
            values.computeIfAbsent(entry.getKey(), k -> new HashSet<String>()).add(value);
            if(fullyAnnotated) {
                fullyAnnotatedValues.computeIfAbsent(entry.getKey(), k-> new HashSet<String>()).add(value);
            }
            if(inFrame) {
                inFrameValues.computeIfAbsent(entry.getKey(), k-> new HashSet<String>()).add(value);
            }
            if(noStop) {
                noStopValues.computeIfAbsent(entry.getKey(), k-> new HashSet<String>()).add(value);
            }
        }

        // The overall flag counts are incremented even when the task has no annotations, unlike
        // the per-chain counts above.
        if(fullyAnnotated) {
            fullyAnnotatedCount++;
        }
        if(inFrame) {
            inFrameAnnotatedCount++;
        }
        if(noStop) {
            noStopCodonCount++;
        }

        // Missing genes become "Unknown": with vGene "V1" and a null jGene, the chain's bag under
        // "V1" gains one "Unknown".
        if(hasCDR) {
            String v = task.vGene;
            String j = task.jGene;
            if(v == null) {
                v = "Unknown";
            }
            if(j == null) {
                j = "Unknown";
            }

            (task.isLight.booleanValue() ? lightChainVJ : heavyChainVJ).computeIfAbsent(v, vjKey -> new CountingBag<String>()).add(j);
        }
    }

    /**
     * Tables come back in a fixed order: rates, genes, clusters, light V-J, then heavy V-J.
     */
    public List<SingleTableDocument> createTables(String tablePrefix, String fullyAnnotatedLabel) {
        List<SingleTableDocument> tables = new NullIgnoringList<SingleTableDocument>();
        tables.add(createSummaryTable(tablePrefix, fullyAnnotatedLabel));
        tables.add(createFeatureTable(tablePrefix, true));
        tables.add(createFeatureTable(tablePrefix, false));
        tables.add(createCombinationTable(tablePrefix + "Light Chain V-J", lightChainVJ));
        tables.add(createCombinationTable(tablePrefix + "Heavy Chain V-J", heavyChainVJ));
        return tables;
    }
    /**
     * Builds one row per value key whose gene-level status matches the genes flag, with light rows
     * before heavy rows. Within a chain, row order follows HashMap iteration order. Each cell is
     * the count of distinct values for that key in the matching map.
     */
    private SingleTableDocument createFeatureTable(String tablePrefix, boolean genes) {
        String type = genes ? "Genes" : "Clusters";

        List<String> columnNames = new ArrayList<String>(Arrays.asList("", "Number of " + type));
        columnNames.add(type + " Fully Annotated");
        columnNames.add(type + " In Frame & Fully Annotated");
        columnNames.add(type + " Without Stop Codons & In Frame & Fully Annotated");

        List<List<Object>> data = new ArrayList<List<Object>>();
        for (Map.Entry<String, Set<String>> entry: lightChainValues.entrySet()) {
            String name = entry.getKey();
            if(NextgenBiologicsSummary.isGeneLevel(name) != genes) {
                continue;
            }
            int count = entry.getValue().size();
            int fullyAnnotatedCount = countValues(lightChainValuesFullyAnnotated, name);
            int inFrameCount = countValues(lightChainValuesInFrame, name);
            int noStopCount = countValues(lightChainValuesNoStop, name);
            data.add(Arrays.asList("Light Chain " + name, count, fullyAnnotatedCount, inFrameCount, noStopCount));
        }
        for (Map.Entry<String, Set<String>> entry: heavyChainValues.entrySet()) {
            String name = entry.getKey();
            if(NextgenBiologicsSummary.isGeneLevel(name) != genes) {
                continue;
            }
            int count = entry.getValue().size();

            int fullyAnnotatedCount = countValues(heavyChainValuesFullyAnnotated, name);
            int inFrameCount = countValues(heavyChainValuesInFrame, name);
            int noStopCount = countValues(heavyChainValuesNoStop, name);
            data.add(Arrays.asList("Heavy Chain " + name, count, fullyAnnotatedCount, inFrameCount, noStopCount));
        }

        // Returns null when no key matched, so no empty table is produced.
        if(data.isEmpty()) {
            return null;
        }
        return new GeneralTableDocument(tablePrefix + type, columnNames, null, null, 0, data);

    }

    /**
     * A key never seen under a flag gives 0 rather than failing, since the flag maps can hold
     * fewer keys than the all-sequence map.
     */
    private static int countValues(Map<String, Set<String>> valuesMap, String name) {
        Set<String> values = valuesMap.get(name);
        return values != null ? values.size() : 0;
    }

    /**
     * Lays out one row per V gene and one column per J gene, using the union of J names from all
     * bags sorted case-insensitively. For example, {V1:{J2 x3}, V2:{J1 x1}} gives columns J1 and
     * J2, and each cell is bag.getCount for that J.
     */
    private static SingleTableDocument createCombinationTable(String name, Map<String, CountingBag<String>> map) {

        if (map.isEmpty()) {
            return null;
        }
        // All J Segment names
        Set<String> jAp = new HashSet<String>();
        for (CountingBag<String> concurrentHashBag : map.values()) {
            jAp.addAll(concurrentHashBag.getElements());
        }
        List<String> jSegments = new ArrayList<String>(jAp);
        jSegments.sort(String::compareToIgnoreCase);

        List<List<Object>> rows = new ArrayList<List<Object>>();

        for (Map.Entry<String, CountingBag<String>> entry : map.entrySet()) {
            List<Object> row = new ArrayList<Object>();
            row.add(entry.getKey());
            CountingBag<String> bag = entry.getValue();
            for (String jSegment : jSegments) {
                row.add(bag.getCount(jSegment));
            }
            rows.add(row);
        }

        // The blank header for the V-name column is inserted only after the rows are built, so the
        // per-row loop over jSegments does not see it.
        jSegments.add(0, "");

        return new GeneralTableDocument(name + " Combinations", jSegments, null, null, 0, rows);
    }

    /**
     * Three headline rows are followed by per-segment rows for each chain that has annotations.
     * Every percentage uses sequenceCount as its total. The Boolean list has one entry per column,
     * ten in all, with false only for the name column.
     */
    private SingleTableDocument createSummaryTable(String prefix, String fullyAnnotatedLabel) {
        List<String> columnNames = Arrays.asList("", "Annotated", "Fully Annotated (" + fullyAnnotatedLabel + ")", "In Frame & Fully Annotated", "Without Stop Codons & In Frame & Fully Annotated",
                "% Annotated", "% Fully Annotated (" + fullyAnnotatedLabel + ")", "% In Frame & Fully Annotated", "% Without Stop Codons & In Frame & Fully Annotated", "As % Of");

        List<List<Object>> rows = new ArrayList<List<Object>>();

        rows.add(createRow("Sequences", annotatedCount, fullyAnnotatedCount, inFrameAnnotatedCount, noStopCodonCount, sequenceCount));
        rows.add(createRow("Identified as Light Chain", lightAnnotatedCount, lightFullyAnnotatedCount, lightInFrameCount, lightNoStopCount, sequenceCount));
        rows.add(createRow("Identified as Heavy Chain", heavyAnnotatedCount, heavyFullyAnnotatedCount, heavyInFrameCount, heavyNoStopCount, sequenceCount));

        addChainRows(rows, lightAnnotatedNames, lightFullyAnnotatedNames, lightInFrameNames, lightNoStopNames, true, sequenceCount);
        addChainRows(rows, heavyAnnotatedNames, heavyFullyAnnotatedNames, heavyInFrameNames, heavyNoStopNames, false, sequenceCount);

        return new GeneralTableDocument(prefix + ANNOTATION_RATES_NAME, columnNames, null,
                Arrays.asList(new Boolean[] { false, true, true, true, true, true, true, true, true, true }), -1, rows);
    }

    /**
     * Despite the parameter names, this serves both chains, and lightChain only sets the row label
     * and the D-REGION skip. Nothing is added when the chain's annotated-name bag is empty.
     */
    private static void addChainRows(List<List<Object>> rows, CountingBag<String> lightAnnotatedNames, CountingBag<String> lightFullyAnnotatedNames, CountingBag<String> lightInFrameNames, CountingBag<String> lightNoStopNames, boolean lightChain, long total) {
        if(lightAnnotatedNames.getElements().isEmpty()) {
            return;
        }
        String name = lightChain ? "Light Chain " : "Heavy Chain ";

        for(String vj : NextgenBiologicsAnnotator.vjSegments) {
            rows.add(createRow(name + vj, lightAnnotatedNames.getCount(vj), lightFullyAnnotatedNames.getCount(vj),
                    lightInFrameNames.getCount(vj), lightNoStopNames.getCount(vj), total));
        }
        // D-REGION rows are left out of the light chain only.
        for(String name2 : NextgenBiologicsAnnotator.allSegments) {
            if(lightChain && name2.equals("D-REGION")) {
                continue;
            }
            rows.add(createRow(name + name2, lightAnnotatedNames.getCount(name2), lightFullyAnnotatedNames.getCount(name2),
                    lightInFrameNames.getCount(name2), lightNoStopNames.getCount(name2), total));
        }
    }

    /**
     * Rows have ten cells to match the summary header: the name, four counts, four percentages of
     * total, and total itself.
     */
    private static List<Object> createRow(String name, long annotations, long fullyAnnotations, long inFrameAnnotations, long noStopCodonCount, long total) {
        List<Object> row = new ArrayList<Object>();
        row.add(name);
        row.add(annotations);
        row.add(fullyAnnotations);
        row.add(inFrameAnnotations);
        row.add(noStopCodonCount);
        addPercentage(row, annotations, total);
        addPercentage(row, fullyAnnotations, total);
        addPercentage(row, inFrameAnnotations, total);
        addPercentage(row, noStopCodonCount, total);
        row.add(total);
        return row;
    }

    private static void addPercentage(List<Object> row, double v, long total) {
        // A zero total yields 0.00% instead of dividing by zero; for example, 25 of 200 gives
        // 0.125 and prints "12.50%" (the decimal separator follows the default locale).
        double f = total == 0 ? 0 : (double)v / total;
        row.add(String.format("%1.2f%%", f * 100));
    }
}
