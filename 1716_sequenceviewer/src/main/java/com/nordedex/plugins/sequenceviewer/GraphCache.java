/*
 * Keeps editable wrappers for the nucleotide-graph documents in a viewer's sequence list, mapped
 * from row index to graph, so sequence edits can be mirrored in the graph data. The constructor
 * either trusts the viewer's list summary, caching at most row 0 as firstGraph, or scans the
 * documents, caching mutable graph documents and building indexMap from row to slot (-1 for none).
 * getCachedGraph resolves row -1 to the header row, row 0 to firstGraph, and other rows through
 * indexMap; getGraphOrSequence falls back to the row's sequence or document when nothing is
 * cached. Text and range edits update each cached graph in the edited rows and then check its gaps
 * and length against the row's sequence, while moves and reorders rearrange only indexMap.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.EditableNucleotideGraph;

/**
 * Cache graphs from the document list.
 * @noinspection TypeMayBeWeakened, AssignmentToCollectionOrArrayFieldFromParameter
 */
public final class GraphCache {
    /**
     * Parallel to documents: graphs.get(k) wraps documents.get(k), and indexMap values are
     * positions in both lists.
     */
    private List<EditableNucleotideGraph> graphs = new ArrayList<EditableNucleotideGraph>();

    private List<NucleotideGraphSequenceDocument> documents = new ArrayList<NucleotideGraphSequenceDocument>();
    /** docList index -> graph index */
    private int[] indexMap = null;
    private SequenceViewer viewer;
    /**
     * From the summary this is true only when every sequence is a graph; from the scan, any
     * non-graph row other than firstVisibleSeq clears it.
     */
    private boolean allGraphs;
    /**
     * Records qualities for rows that are not cached, namely immutable graph rows or everything
     * counted by the summary.
     */
    private boolean hasQualities;  

    /**
     * Set only on the summary path when firstVisibleSeq is 0 and row 0 is a graph document; row 0
     * checks it before indexMap.
     */
    private EditableNucleotideGraph firstGraph;

    private void rebuildGraphs(boolean paintAnnotations) {
        graphs.clear();
        for (NucleotideGraphSequenceDocument document : documents) {
            // The size test runs before each add, so the flag is true for slots 0 through 10 and
            // false after.
            graphs.add(new EditableNucleotideGraph(document, graphs.size() <= 10, paintAnnotations));
        }
    }

    GraphCache(List<SequenceDocument> docs, int firstVisibleSeq, boolean paintAnnotations, SequenceViewer viewer) {
        this.viewer = viewer;

        NucleotideGraphSequenceDocument[] allDocs = null;
        int length = docs.size();
        allGraphs = true;
        hasQualities = false;

        SequenceListSummary summary = viewer.getSequenceListSummary();
        if(summary != null) {
            hasQualities = summary.getNumberOfSequencesWithQuality() > 0;
            allGraphs = summary.getNumberOfNucleotideGraphs() == summary.getNumberOfSequences();
            // docs.get(0) is reached only when firstVisibleSeq is 0, because the && short-circuits
            // otherwise.
            if(firstVisibleSeq == 0 && docs.get(0) instanceof NucleotideGraphSequenceDocument) {
                firstGraph = new EditableNucleotideGraph((NucleotideGraphSequenceDocument)docs.get(0), true, true);
            }
        } else {
            // Scan path: mutable graph documents are kept in a sparse array at their row position,
            // allocated on the first one found.
            for(int i=0; i < length; i++) {
                SequenceDocument doc = docs.get(i);

                if(doc instanceof NucleotideGraphSequenceDocument) {
                    if(!(doc instanceof ImmutableSequence)) {
                        if(allDocs == null) {
                            allDocs = new NucleotideGraphSequenceDocument[length];
                        }
                        allDocs[i] = (NucleotideGraphSequenceDocument)doc;
                    } else {
                        // immutable graph documents are not cached; only whether they have qualities is recorded
                        if(!hasQualities) {
                            hasQualities = ((NucleotideGraphSequenceDocument)doc).hasSequenceQualities();
                        }
                    }
                } else if(i != firstVisibleSeq) {
                    // not a graph
                    allGraphs = false;
                }
            }
            if(allDocs != null) {
                // Compacts the sparse array: rows [graph, plain, graph] give two documents and
                // indexMap [0, -1, 1]. With no mutable graphs, indexMap stays null.
                int count = 0;
                indexMap = new int[allDocs.length];
                for(int i=0; i < allDocs.length; i++) {
                    if(allDocs[i] != null) {
                        documents.add(allDocs[i]);
                        indexMap[i] = count++;
                    } else {
                        indexMap[i] = -1;
                    }
                }
            }
        }
        // On the summary path documents is empty, so no slot wrappers are built there.
        rebuildGraphs(paintAnnotations);
    }

    /**
     * @noinspection PublicMethodWithoutLogging, UnusedDeclaration
     */
    public boolean isAllGraphs() {
        return allGraphs;
    }

    /**
     * @noinspection PublicMethodWithoutLogging, UnusedDeclaration
     */
    public boolean hasGraphs() {
        return graphs.size() > 0 || firstGraph != null;
    }

    public ExtendedNucleotideGraph getGraph(int index) {
        // A cached wrapper is unwrapped to its underlying graph; otherwise this returns the same
        // as getGraphOrSequence.
        EditableNucleotideGraph graph = getCachedGraph(index);
        if(graph != null) {
            return graph.getGraph();
        } else {
            return getGraphOrSequence(index);
        }
    }

    /**
     * If there is a graph available it will be returned. Otherwise the sequence that the graph represents might be
     * returned instead.
     * Note: this method can return a different type at different calls for the same index depending on whether a graph
     * is cached or not.
     * @param index The index into the alignment
     * @return An ExtendedNucleotideGraph appropriate for the index
     */
    public ExtendedNucleotideGraph getGraphOrSequence(int index) {
        EditableNucleotideGraph graph = getCachedGraph(index);
        if(graph != null) {
            return graph;
        } else if(index < 0) {
            return null;
        } else {
            // Without a cached wrapper, the row's sequence is used only if it is both immutable
            // and a graph; if the row has no sequence, its document is used when it is a graph.
            if(viewer.sequences.hasSequence(index)) {
                SequenceCharSequence sequence = viewer.sequences.getSequence(index);
                return (sequence instanceof ImmutableSequence && sequence instanceof ExtendedNucleotideGraph) ? (ExtendedNucleotideGraph)sequence : null;
            } else {
                SequenceDocument doc = viewer.getDocument(index);
                return doc instanceof ExtendedNucleotideGraph ? (ExtendedNucleotideGraph)doc : null;
            }
        }
    }


    /**
     * @return The cached graph for the given alignment index. If the alignment index is not represented by a graph or
     *         has not been cached the it will return null.
     * @see #getGraphOrSequence(int)
     */
    public EditableNucleotideGraph getCachedGraph(int index) {
        // Row -1 is the header row, whose graph comes from the viewer rather than this cache.
        if(index == -1) {
            return viewer.headerRow.getGraph();
        } else if(index == 0 && firstGraph != null) {
            return firstGraph;
        } else if(index >= 0 && indexMap != null) {
            // The index must be below indexMap's length; slot -1 means the row has no cached
            // graph.
            int graphIndex = indexMap[index];
            if(graphIndex >= 0) {
                return graphs.get(graphIndex);
            }
        }
        return null;
    }

                                        
    public void applyTextEdit(int start, int end, int rangeStart, String newSequenceString) {
        // With no indexMap nothing is cached, so there is nothing to update.
        if(indexMap == null) return;
        if(start < 0) start = 0;

        // Rows start to end inclusive; each cached graph gets the same text at rangeStart, and
        // rows without a graph are skipped.
        for(int i = start; i <= end; i++) {
            int graphIndex = indexMap[i];

            if(graphIndex >= 0) {
                EditableNucleotideGraph graph = graphs.get(graphIndex);
                graph.applyTextEdit(rangeStart, newSequenceString);
                checkGapsMatch(graph, viewer.sequences.getSequence(i));
            }
        }
    }

    public void setDocument(int index, NucleotideGraphSequenceDocument nucGraphDoc) {
        if(indexMap == null) {
            // Built lazily on the first call, sized to the viewer's row count with every row set
            // to no graph.
            indexMap = new int[viewer.getSequenceCount()];
            Arrays.fill(indexMap, -1);
        }

        int i = indexMap[index];
        if(i < 0) {
            // An uncached row gets a new slot at the end of both lists; a cached row keeps its
            // slot and swaps its document.
            indexMap[index] = graphs.size();
            documents.add(nucGraphDoc);
            graphs.add(new EditableNucleotideGraph(nucGraphDoc, graphs.size() <= 10, false));
        } else {
            graphs.get(i).setDocument(nucGraphDoc);
        }
    }

    public void applyRangeEdit(int start,
                               int end,
                               int rangeStart,
                               int rangeEnd)
    {
        if(indexMap == null) return;
        if(start < 0) start = 0;

        for(int i = start; i <= end; i++) {
            int graphIndex = indexMap[i];

            if(graphIndex >= 0) {
                EditableNucleotideGraph graph = graphs.get(graphIndex);
                // Each graph receives its row's current sequence along with the range, then is
                // checked against it.
                graph.applyRangeEdit(rangeStart, rangeEnd, viewer.sequences.getSequence(i));
                checkGapsMatch(graph, viewer.sequences.getSequence(i));
            }
        }
    }

    private void checkGapsMatch(ExtendedNucleotideGraph newGraph, SequenceCharSequence sequence) {
        // Throws if the leading gaps, trailing gaps or length differ; the message lists each
        // graph/sequence pair.
        if(newGraph.getLeadingGapsLength() != sequence.getLeadingGapsLength() ||
                newGraph.getTrailingGapsLength() != sequence.getTrailingGapsLength() ||
                newGraph.getSequenceLength() != sequence.length())
        {
            throw new RuntimeException("newGraph has leadingGaps" + newGraph.getLeadingGapsLength() + "/" + sequence.getLeadingGapsLength() +
                    " and trailingGaps=" + newGraph.getTrailingGapsLength() + "/" + sequence.getTrailingGapsLength() +
                    " and length=" + newGraph.getSequenceLength() + "/" + sequence.length());
        }
    }

    /**
     * Move values from one index to another updating indexMap
     */
    @SuppressWarnings({"ReuseOfLocalVariable"})
    public void shiftIndices(int min, int max, int newIndex) {
        // Moves the map entries for rows min..max to newIndex; the graphs list is untouched
        // because entries still point to the same slots.
        com.nordedex.utilities.IndexArrays.move(indexMap, min, max, newIndex);
    }

    public void reorderTo(final int[] newOrder) {
        // Only the row-to-slot map is reordered; slots keep their positions in graphs and
        // documents.
        GeneralUtilities.reorder(indexMap, newOrder);
    }

    public List<NucleotideGraph> asGraphList(final int size) {
        // Lazy view: each get recomputes, so the element type for a row can change once it is
        // cached, and the size is fixed by the caller.
        return new java.util.AbstractList<NucleotideGraph>() {
            public NucleotideGraph get(int index) {
                return getGraphOrSequence(index);
            }

            public int size() {
                return size;
            }
        };
    }

    /**
     * @return True if all graphs in the cache have quality information
     */
    public boolean allHaveQualities() {
        // Checks only cached wrappers and firstGraph, not the hasQualities flag; an empty cache
        // gives true.
        for(EditableNucleotideGraph graph : graphs) {
            if(!graph.hasSequenceQualities()) return false;
        }

        if(firstGraph != null && !firstGraph.hasSequenceQualities()) return false;

        return true;
    }

    public boolean anyHasQualities() {
        // Unlike allHaveQualities, this also uses the flag recorded for uncached rows or from the
        // summary.
        if(firstGraph != null && firstGraph.hasSequenceQualities()) return true;
        if(hasQualities) return true;

        for(EditableNucleotideGraph graph : graphs) {
            if(graph.hasSequenceQualities()) return true;
        }

        return false;
    }
}
