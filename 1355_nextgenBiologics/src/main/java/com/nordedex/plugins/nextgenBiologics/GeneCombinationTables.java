/*
 * Counts how often pairs of gene values occur together and turns each pairing into a heat-map
 * table. The constructor chooses which column pairs to track, each as a CombinationGroup with its
 * own CombinationStore. addSamples routes each result row to the groups whose chain matches and
 * records the pair of values, plus any sequence indices. createTables then builds one table per
 * group. In each table, rows are keyed by the first value and columns by the sorted second values.
 * When geneSummary is false no groups are created, and createTables returns an empty list.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.k;
import com.nordedex.geneious.common.documents.tables.GeneralTableDocument;
import com.nordedex.geneious.common.documents.tables.SingleTableDocument;
import com.nordedex.geneious.privateApi.NullIgnoringList;
import com.nordedex.geneious.publicapi.utilities.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneCombinationTables {
    private List<CombinationGroup> groups = new ArrayList<>();

    /**
     * Chain.Both forces separate mode. In that mode both chain-specific VJ groups and the two
     * heavy-light groups are added.
     */
    public GeneCombinationTables(boolean separate, NextgenBiologicsAnnotator.Chain chain, boolean geneSummary) {
        if(chain == NextgenBiologicsAnnotator.Chain.Both) {
            separate = true;
        }
        if(geneSummary) {
            if (separate || chain != NextgenBiologicsAnnotator.Chain.Heavy) {
                groups.add(new CombinationGroup("Light VJ Gene", true, NextgenBiologicsAnnotator.lightColumn("V Gene"), NextgenBiologicsAnnotator.lightColumn("J Gene")));
            }
            if (separate || chain != NextgenBiologicsAnnotator.Chain.Light) {
                groups.add(new CombinationGroup("Heavy VJ Gene", false, NextgenBiologicsAnnotator.heavyColumn("V Gene"), NextgenBiologicsAnnotator.heavyColumn("J Gene")));
            }
            if(separate) {
                groups.add(new CombinationGroup("Heavy-Light V Gene", null, NextgenBiologicsAnnotator.heavyColumn("V Gene"), NextgenBiologicsAnnotator.lightColumn("V Gene")));
                groups.add(new CombinationGroup("Heavy-Light J Gene", null, NextgenBiologicsAnnotator.heavyColumn("J Gene"), NextgenBiologicsAnnotator.lightColumn("J Gene")));
            }
        }
    }

    /**
     * An empty row is ignored. A group is skipped only when both it and the sample have a chain
     * flag and the two differ, so groups with a null flag and samples with a null flag reach every
     * applicable group.
     */
    public void addSamples(Map<String, String> row, IntList rows, Boolean isLight) {
        if(row.isEmpty()) {
            return;
        }
        for (CombinationGroup group : groups) {
            if(group.chainFlag != null && isLight != null) {
                if(group.chainFlag != isLight) {
                    continue;
                }
            }

            group.addSample(row, rows);
        }
    }

    public List<SingleTableDocument> createTables(boolean includeSequences) {
        List<SingleTableDocument> tables = new NullIgnoringList<>();

        for (CombinationGroup group : groups) {
            String name = group.name + " Combinations#";
            tables.add(buildTable(name + "Heat Map", group.combinations, includeSequences));
        }

        return tables;
    }

    /**
     * Both maps are keyed by the first gene value. One holds sequence indices for each second
     * value, and the other holds the counts.
     */
    private static class CombinationStore {
        private Map<String, Map<String, IntList.Array>> listsByFirstKey = new HashMap<>();
        private Map<String, k<String>> countsByFirstKey =  new HashMap<>();
    }

    private static class CombinationGroup {
        private String name;
        private Boolean chainFlag;

        String firstGeneKey;
        String secondGeneKey;

        CombinationStore combinations = new CombinationStore();

        public CombinationGroup(String name, Boolean chainFlag, String g1, String g2) {
            this.name = name;
            this.chainFlag = chainFlag;
            firstGeneKey = g1;
            secondGeneKey = g2;
        }

        /**
         * A missing column is recorded as "Unknown", so a sample is never dropped. The index lists
         * are only filled when rows is non-null.
         */
        public void addSample(Map<String, String> row, IntList rows) {
            String first = row.get(firstGeneKey);
            String second = row.get(secondGeneKey);
            if(first == null) {
                first = "Unknown";
            }
            if(second == null) {
                second = "Unknown";
            }
            if(rows != null) {
                combinations.listsByFirstKey.computeIfAbsent(first, k -> new HashMap<>()).computeIfAbsent(second, k -> new IntList.Array(1)).addAll(rows);
            }
            combinations.countsByFirstKey.computeIfAbsent(first, k -> new k<>()).a(second);
        }
    }

    /**
     * Returns null when the group recorded nothing. Columns are the union of second values, taken
     * from the index lists when sequences are included and from the counts otherwise.
     */
    private static SingleTableDocument buildTable(String name, CombinationStore store, boolean includeSequences) {
        if(store.countsByFirstKey.isEmpty() && store.listsByFirstKey.isEmpty()) {
            return null;
        }
        Set<String> allKeys = new HashSet<>();
        if(includeSequences) {
            for (Map<String, IntList.Array> l : store.listsByFirstKey.values()) {
                allKeys.addAll(l.keySet());
            }
        } else {
            for (k<String> t : store.countsByFirstKey.values()) {
                allKeys.addAll(t.a());
            }
        }

        List<String> keys = new ArrayList<>(allKeys);

        // Case-insensitive sorting gives a stable column order. Row order follows the HashMap and
        // is not sorted.
        keys.sort(String::compareToIgnoreCase);

        List<List<Object>> rows = new ArrayList<>();
        List<List<IntList>> associatedSequences = null;

        if(includeSequences) {
            associatedSequences = new ArrayList<>();
        }
        
        for (Map.Entry<String, k<String>> entry : store.countsByFirstKey.entrySet()) {
            List<Object> row = new ArrayList<>();
            row.add(entry.getKey());

            k<String> counts = entry.getValue();
            List<IntList> rowSequences = new ArrayList<>();
            if(includeSequences) {
                associatedSequences.add(rowSequences);
                // The first sequence list belongs to the row-label column, so it is always empty.
                // This keeps each row's lists aligned with its cells.
                rowSequences.add(IntList.EMPTY);
            }
            
            for (String key : keys) {
                row.add(counts.b(key));
                if(includeSequences) {
                    IntList entries = store.listsByFirstKey.get(entry.getKey()).get(key);
                    if(entries == null) {
                        entries = IntList.EMPTY;
                    }
                    rowSequences.add(entries);
                }
            }

            rows.add(row);
        }

        // The blank header for the label column is inserted only after the cells are built, so the
        // loop above iterates over data columns only.
        keys.add(0, "");
        GeneralTableDocument ret =  new GeneralTableDocument(name, keys, null, null, 0, rows, true);
        if(associatedSequences != null) {
            ret.a(SingleTableDocument.AssociatedSequences.b(associatedSequences));
        }
        return ret;
    }
}
