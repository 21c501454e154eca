/*
 * Picks out the row-ordered documents that carry nucleotide graphs and wraps each one in a
 * CachedNucleotideGraph. graphIndexForRow maps each row to its graph's position in that cached
 * list. Row lookups, label and value edits, and row reordering all go through this mapping. The
 * constructor also records whether every row is a graph document and the enabled state of each
 * graph from viewer preferences.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.ArrayUtilities;

import java.util.ArrayList;
import java.util.List;

public final class SequenceViewerNucleotideGraphs {
    /**
     * Holds one CachedNucleotideGraph per entry of graphDocuments, in the same order.
     */
    private List cachedGraphs = new ArrayList();
    private List graphDocuments = new ArrayList();
    /**
     * Gives each row's index into cachedGraphs, or -1 if the row has none. It is null when no
     * document has graphs, and every row-based method checks for that first.
     */
    private int[] graphIndexForRow = null;
    private final SequenceViewerPreferences preferences;
    private boolean[] graphEnabled = null;
    /**
     * Reads includeQualities, so it can run only after that final field is assigned, which the
     * constructor does first.
     */
    private void rebuildCachedGraphs() {
        cachedGraphs.clear();
        for (NucleotideGraphSequenceDocument document : (List<NucleotideGraphSequenceDocument>) graphDocuments) {
            cachedGraphs.add(new CachedNucleotideGraph(document, includeQualities));
        }
    }

    public SequenceViewerNucleotideGraphs(SequenceDocument[] documents, SequenceViewerPreferences viewerPreferences, boolean includeQualities) {
        this.includeQualities = includeQualities;
        NucleotideGraphSequenceDocument[] docs = null;
        int nucleotideDocCount = 0;
        for (int i = 0, count = documents.length; i < count; i++) {
            SequenceDocument document = documents[i];
            if (document instanceof NucleotideGraphSequenceDocument) {
                // Allocated on the first graph document, at full length, so each graph document
                // keeps its row index and other rows stay null.
                if(docs == null)  docs = new NucleotideGraphSequenceDocument[documents.length];
                docs[i] = (NucleotideGraphSequenceDocument) document;
                ++nucleotideDocCount;
            }
        }

        // An empty documents array also counts as all-nucleotide, since 0 == 0.
        allNucleotide = nucleotideDocCount == documents.length;

        preferences = viewerPreferences;
        if (docs != null) {
            // For example, rows [graph, plain, graph] give graphIndexForRow {0, -1, 1}.
            int sequenceIndex = 0;
            graphIndexForRow = new int[docs.length];
            for (int i = 0; i < docs.length; i++) {
                if (docs[i] != null) {
                    graphDocuments.add(docs[i]);
                    graphIndexForRow[i] = sequenceIndex++;
                } else {
                    graphIndexForRow[i] = -1;
                }
            }
            graphEnabled = new boolean[graphDocuments.size()];
            for (int i = 0; i < graphEnabled.length; i++) {
                NucleotideGraphSequenceDocument sequenceDocument = (NucleotideGraphSequenceDocument) graphDocuments.get(i);
                String category = sequenceDocument.getGraphCategory();
                final boolean categoryEnabled = isCategoryEnabled(category);
                // The per-graph key uses the graph index, not the row index. Both it and the
                // category setting default to true.
                final boolean graphShown = viewerPreferences.preferences.getBoolean(category + "_" + i, true);
                graphEnabled[i] = categoryEnabled && graphShown;
            }
        }        
        rebuildCachedGraphs();
    }

    private boolean allNucleotide;

    public boolean isAllNucleotide() {
        return allNucleotide;
    }

    public List getCachedGraphs() {
        return cachedGraphs;
    }
    public boolean hasGraphs() {
        return cachedGraphs.size() > 0;
    }

    public boolean isCategoryEnabled(String name) {
        return preferences.preferences.getBoolean(name, true);
    }

    public boolean hasGraphAt(int row) {
        return false;
    }


    public int getGraphHeight(int row) {
        return hasGraphAt(row) ? preferences.multiGraphHeight : 0;
    }


    public boolean isSupported() {
        return true;
    }


    private final boolean includeQualities;

    /**
     * When the mapping exists, row must be below the number of documents it was built from.
     */
    public NucleotideGraph getGraphForRow(int row) {
        if(row < 0) return null;
        if(graphIndexForRow == null)return null;
        int graphIndex = graphIndexForRow[row];
        return graphIndex >= 0 ? (NucleotideGraph)cachedGraphs.get(graphIndex) : null;
    }
    /**
     * Applies a label to the cached graph of each row from startRow to endRow that has one.
     * @param startRow first row
     * @param endRow last row
     * @param index index in the cached graph
     * @param label the label
     */
    public void applyGraphLabel(int startRow, int endRow, int index, String label) {
        // A negative startRow is clamped to 0, endRow is inclusive, and rows without a graph are
        // skipped.
        if(graphIndexForRow == null)return;
        if(startRow < 0) startRow = 0;
        for(int i = startRow; i <= endRow; i++) {
            int graphIdx = graphIndexForRow[i];
            if(graphIdx < 0) continue;
            ((CachedNucleotideGraph)cachedGraphs.get(graphIdx)).applyLabel(index, label);
        }
    }

    public void applyGraphValue(int startRow, int endRow, int index, int value) {
        // Follows the same row rules as applyGraphLabel, but sets a value instead of a label.
        if(graphIndexForRow == null)return;
        if(startRow < 0) startRow = 0;
        for(int i = startRow; i <= endRow; i++) {
            int graphIdx = graphIndexForRow[i];
            if(graphIdx < 0) continue;
            ((CachedNucleotideGraph)cachedGraphs.get(graphIdx)).applyValue(index, value);
        }        
    }

    /**
     * Moves entries of the row mapping so that lookups follow reordered rows. The cached graph
     * list itself is not reordered.
     */
    public void shiftGraphIndices(int from, int to, int shift) {
        if(graphIndexForRow == null)return;
        ArrayUtilities.shift(graphIndexForRow, from, to, shift);
    }

    /**
     * Rows without a graph give null entries in the result.
     */
    public NucleotideGraph[] getGraphsForRows(int length) {
        NucleotideGraph[] result = new NucleotideGraph[length];
        for (int j = 0; j < result.length; j++) {
            result[j] = getGraphForRow(j);
        }
        return result;
    }

    /**
     * Returns true when there are no cached graphs.
     */
    public boolean allQualitiesLoaded() {        
        for (CachedNucleotideGraph cachedNucleotideGraph : (List<CachedNucleotideGraph>)cachedGraphs) {
            if(cachedNucleotideGraph.getGraphQualities() == null) {
                return false;
            }
        }
        return true;
    }
}
