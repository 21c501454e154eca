/*
 * Keeps CachedNucleotideGraph copies for a viewer's sequences and finds the nucleotide graph for
 * any row, with -1 meaning the consensus. indexMap turns a row into a position in the documents
 * and graphs lists, or -1 when the row has no cached graph, and row 0 may use firstGraph instead.
 * Rows with no cached graph fall back to the host model's loaded residues or its sequence
 * documents. Edits and range updates go through the cached graphs and are checked against the
 * host's residues, while shiftIndices and reorder keep indexMap in step when rows move.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.graph.CachedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.sequenceviewer.editing.RegionSelection;
import com.nordedex.utilities.ArrayUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds a separate nucleotide graph for each sequence document that has one, and maps sequence indices
 * (consensus = -1) to these graphs. Graphs that are not held here are retrieved through the
 * {@link SequenceViewerModel}.
 */
public final class SequenceGraphCache {

    /**
     * Built from documents in the same order by rebuildGraphs and extended together with it by
     * setDocument.
     */
    private List<CachedNucleotideGraph> graphs = new ArrayList<CachedNucleotideGraph>();

    private List<NucleotideGraphSequenceDocument> documents = new ArrayList<NucleotideGraphSequenceDocument>();

    //maps indices (like selectedIndex or consensus = -1) to indices local to this class
    private int[] indexMap = null;
    private SequenceViewerModel host;


    /**
     * With a summary, true when the graph count equals the sequence count; otherwise it turns
     * false as soon as a document other than the one at firstDocIndex has no nucleotide graph.
     */
    private boolean allNucleotide;


    /**
     * Also true when construction found graph documents that were never cached, such as immutable
     * ones or those counted only in the summary.
     */
    public boolean hasAnyGraphs() {
        return graphs.size() > 0 || firstGraph != null || hasGraphs;
    }

    private boolean hasGraphs;

    //just this graph -- the graph that corresponds to the first document
    private CachedNucleotideGraph firstGraph;

    /**
     * Replaces all cached graphs with fresh ones for documents. The second argument is true for
     * the first eleven, because size is at most 10 when each of them is added.
     */
    private void rebuildGraphs(boolean calc) {
        this.graphs.clear();
        for (NucleotideGraphSequenceDocument doc : documents) {
            graphs.add(new CachedNucleotideGraph(doc, graphs.size() <= 10, calc));
        }
    }

    /**
     * With a sequence-list summary, the flags come from its counts, and only document 0 can be
     * cached (as firstGraph, when firstDocIndex is 0); documents and indexMap stay empty. Without
     * a summary each document is scanned. ImmutableSequence graph documents are not copied, since
     * getGraphForSequence serves them from the host, and other graph documents get a slot in
     * indexMap.
     */
    SequenceGraphCache(List<SequenceDocument> documents, int firstDocIndex, boolean calc, SequenceViewerModel host) {
        this.host = host;

        NucleotideGraphSequenceDocument[] docs = null;
        final int size = documents.size();
        allNucleotide = true;
        SequenceListSummary summary = host.getSequenceListSummary();
        if(summary != null) {
            hasQualities = summary.getNumberOfSequencesWithQuality() > 0;
            hasGraphs = summary.getNumberOfNucleotideGraphs() > 0;
            allNucleotide = summary.getNumberOfNucleotideGraphs() == summary.getNumberOfSequences();
            if(firstDocIndex == 0 && documents.get(0) instanceof NucleotideGraphSequenceDocument) {
                firstGraph = new CachedNucleotideGraph((NucleotideGraphSequenceDocument)documents.get(0), true, true);
            }
        } else {
            for(int i=0; i<size; i++) {
                SequenceDocument doc = documents.get(i);
                if(doc instanceof NucleotideGraphSequenceDocument) {
                    hasGraphs = true;
                    if(!hasQualities && ((NucleotideGraphSequenceDocument) doc).hasSequenceQualities()) {
                        hasQualities = true;
                    }
                    if (doc instanceof ImmutableSequence) {
                        //don't bother making another graph, just use this
                    } else {
                        if(docs == null) {
                            docs = new NucleotideGraphSequenceDocument[size];
                        }
                        docs[i] = (NucleotideGraphSequenceDocument) doc;
                    }
                } else {
                    if(i != firstDocIndex) {
                        allNucleotide = false;
                    }
                }
            }
            // Example: A mutable with a graph, B without, C mutable with a graph gives documents
            // [A, C] and indexMap [0, -1, 1]. If no document needed copying, indexMap stays null
            // and only the consensus is found through getCachedGraph.
            if(docs != null) {
                int idx = 0;
                indexMap = new int[docs.length];

                for(int i=0; i<docs.length; i++) {
                    if(docs[i] != null) {
                        this.documents.add(docs[i]);
                        indexMap[i] = idx++;
                    } else {
                        //null in this case means it does not have a graph
                        indexMap[i] = -1;
                    }
                }
            }
        }
        rebuildGraphs(calc);
    }

    public boolean isAllNucleotide() {
        return allNucleotide;
    }

    /**
     * Debug text: the number of cached graphs, followed by each mapped row when there are fewer
     * than 10 graphs and a map exists. Example: indexMap [0, -1, 1] with two graphs gives
     * "2:0->0,2->1".
     */
    public String describeIndexMap() {
        String s = ""+graphs.size();
        if(graphs.size() < 10 && indexMap != null) {
            StringBuilder sb = new StringBuilder();
            for(int i=0; i<indexMap.length; i++) {
                if(indexMap[i] >= 0) {
                    sb.append(sb.length() > 0 ? "," : ":");
                    sb.append(i).append("->").append(indexMap[i]);
                }
            }
            s += sb;
        }
        return s;
    }

    /**
     * Returns the graph that a cached entry wraps rather than the cache object; uncached rows use
     * the same fallback as getGraphForSequence.
     */
    public ExtendedNucleotideGraph getGraph(int index) {
        CachedNucleotideGraph cached = getCachedGraph(index);
        if(cached != null) {
            return cached.getUnderlyingGraph();
        }
        return getGraphForSequence(index);
    }
    /**
     * Prefers the cache object itself. Otherwise, for a row whose residues are loaded, only a
     * residue sequence that is both immutable and a graph is returned; for an unloaded row, the
     * host's document is returned if it is a graph. Negative rows not served by the cache give
     * null.
     */
    public ExtendedNucleotideGraph getGraphForSequence(int idx) {
        CachedNucleotideGraph cached = getCachedGraph(idx);
        if(cached != null) {
            return cached;
        }

        if(idx >= 0) {
            if(host.residues.isLoaded(idx)) {
                SequenceCharSequence seq = host.residues.getSequence(idx);
                if(seq instanceof ImmutableSequence && seq instanceof ExtendedNucleotideGraph) {
                    return (ExtendedNucleotideGraph)seq;
                }
            } else {
                SequenceDocument seq = host.getSequenceDocument(idx);
                if(seq instanceof ExtendedNucleotideGraph) {
                    return (ExtendedNucleotideGraph)seq;
                }
            }
        }
        return null;
    }

    /**
     * Row -1 always asks the host's consensus, and row 0 prefers firstGraph over indexMap. Any
     * other row needs indexMap, and rows mapped to -1 or negative rows other than -1 return null.
     */
    public CachedNucleotideGraph getCachedGraph(int idx) {
        // -1 is the consensus
        if(idx == -1) {
            return host.consensus.getNucleotideGraph();
        }

        if(idx == 0 && firstGraph != null) {
            return firstGraph;
        } else if(idx >= 0 && indexMap != null) {
            int e = indexMap[idx];
            if(e >= 0) {
                return graphs.get(e);
            }
        }
        return null;
    }



    /**
     * Updates each cached graph from the selection's trackIndex, clamped to 0, through row
     * inclusive. Each graph is then checked against the host's residues for that row, which throws
     * if they disagree. Does nothing while indexMap is null.
     */
    public void applyEdit(RegionSelection selection) {
        if(indexMap == null) return;

        int start = selection.trackIndex;
        if(start < 0) start = 0;
        for(int i=start; i<=selection.row; i++) {
            int e = indexMap[i];
            if(e >= 0) {
                graphs.get(e).applyEdit(selection.start, selection.sequence);
                checkGapsMatch(graphs.get(e), host.residues.getSequence(i));
            }
        }
    }

    /**
     * Creates indexMap on first use, sized to the host's sequence count and filled with -1, so
     * only this row becomes mapped. An unmapped row gets a new graph appended at the end, built
     * with calc false; a mapped row keeps its graph and swaps in the new document.
     */
    public void setDocument(int index, NucleotideGraphSequenceDocument doc) {
        if(indexMap == null) {
            indexMap = new int[host.getSequenceCount()];
            Arrays.fill(indexMap, -1);
        }
        int e = indexMap[index];
        if(e < 0) {
            indexMap[index] = graphs.size();
            documents.add(doc);
            graphs.add(new CachedNucleotideGraph(doc, graphs.size() <= 10, false));
        } else {
            graphs.get(e).setDocument(doc);
        }
    }

    /**
     * Walks rows start, clamped to 0, through end inclusive, passing index and len to each cached
     * graph with the row's current residues, then checks the result as applyEdit does.
     */
    public void updateRange(int start, int end, int index, int len) {
        if(indexMap == null) return;
        if(start < 0) start = 0;
        for(int s=start; s<=end; s++) {
            int e = indexMap[s];
            if(e >= 0) {
                graphs.get(e).updateRange(index, len, host.residues.getSequence(s));
                checkGapsMatch(graphs.get(e), host.residues.getSequence(s));
            }
        }
    }

    /**
     * Throws RuntimeException when leading gaps, trailing gaps or length differ, reporting each
     * pair as graph/sequence.
     */
    private void checkGapsMatch(ExtendedNucleotideGraph newGraph, SequenceCharSequence seq) {
        if(newGraph.getLeadingGapsLength() != seq.getLeadingGapsLength() || newGraph.getTrailingGapsLength() != seq.getTrailingGapsLength() || newGraph.getSequenceLength() != seq.length()) {
            throw new RuntimeException("newGraph has leadingGaps"+newGraph.getLeadingGapsLength()+"/"+seq.getLeadingGapsLength()+" and trailingGaps="+newGraph.getTrailingGapsLength()+"/"+seq.getTrailingGapsLength()+" and length="+newGraph.getSequenceLength()+"/"+seq.length());
        }
    }

    /**
     * Moves indexMap entries when rows move, so rows keep pointing at the same graphs; the graphs
     * list itself is unchanged.
     */
    public void shiftIndices(int row, int count, int by) {
        ArrayUtilities.shift(indexMap, row, count, by);
    }

    /**
     * Permutes indexMap only, so cached graphs follow their rows to new positions.
     */
    public void reorder(int[] reordering) {
        GeneralUtilities.reorder(indexMap, reordering);
    }


    /**
     * Read-only view of size entries that looks up each graph through getGraphForSequence on every
     * get, so it follows later cache changes and may hold nulls.
     */
    public List<NucleotideGraph> getGraphList(final int size) {
        return new AbstractList() {
            public NucleotideGraph graphAt(int index) {
                return getGraphForSequence(index);
            }
            public int size() {
                return size;
            }
            public Object get(int index) {
                return graphAt(index);
            }
        };
    }

    /**
     * Checks only cached graphs and firstGraph, returning true when there are none; graphs served
     * from the host are not checked.
     */
    public boolean allHaveQualities() {
        for(CachedNucleotideGraph graph : graphs) {
            if (!graph.hasSequenceQualities()) {
                return false;
            }
        }
        if(firstGraph != null && !firstGraph.hasSequenceQualities()) {
            return false;
        }
        return true;
    }

    /**
     * Set during construction from the summary or the document scan, and trusted by
     * anyHaveQualities before it scans.
     */
    private boolean hasQualities;

    public boolean anyHaveQualities() {
        if(firstGraph != null && firstGraph.hasSequenceQualities()) {
            return true;
        } else if(hasQualities) {
            return true;
        }
        for(CachedNucleotideGraph graph : graphs) {
            if (graph.hasSequenceQualities()) {
                return true;
            }
        }
        return false;
    }

}
