/*
 * Wraps the nucleotide-graph documents among a viewer's sequences as EditableNucleotideGraph
 * objects and finds them by document index. The constructor records which document slots hold
 * graphs and builds documentToGraphIndex, which maps each slot to a position in graphs. It then
 * calls rebuildGraphs to wrap each graph document in slot order. Later edits arrive by document
 * index: residue insertions and deletions go to the graphs in a slot range, replaceGraph swaps one
 * graph's data, and moveGraphs reorders only the mapping. With no graphs the mapping stays null,
 * so getGraph returns null and the range and move methods do nothing.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.utilities.ArrayUtilities;

import java.util.ArrayList;
import java.util.List;

public final class GraphCollection
{
    private List<EditableNucleotideGraph> graphs = new ArrayList<EditableNucleotideGraph>();
    private List<NucleotideGraphSequenceDocument> graphDocuments = new ArrayList<NucleotideGraphSequenceDocument>();

    /** Maps a document index to its index in graphs, or -1 if that document is not a graph. */
    private int[] documentToGraphIndex = null;
    private final SequenceViewerPreferences settings;

    /**
     * True when every sequence is a graph; with no sequences at all it is also true, because 0 ==
     * 0.
     */
    private boolean allGraphs;
    /**
     * True when every sequence that is not a graph sits at editingSequenceIndex.
     */
    private boolean onlyGraphsOrIndexed;
    private final boolean isPrimary;

    /**
     * Refills graphs from graphDocuments in order, so graphs.get(k) wraps graphDocuments.get(k)
     * and the positions in documentToGraphIndex stay valid. graphs.size() is read before each add,
     * so it equals the position of the graph being built.
     */
    private void rebuildGraphs()
    {
        graphs.clear();
        for (NucleotideGraphSequenceDocument nucleotideGraph : graphDocuments)
        {
            // the last flag is only set for the first eleven graphs
            graphs.add(new EditableNucleotideGraph(nucleotideGraph, isPrimary, graphs.size() <= 10));
        }
    }

    GraphCollection(SequenceDocument[] sequences, SequenceViewerPreferences settings, boolean isPrimary, int editingSequenceIndex)
    {
        this.isPrimary = isPrimary;
        NucleotideGraphSequenceDocument[] graphSeqs = null;
        int count = sequences.length;
        int graphCount = 0;
        onlyGraphsOrIndexed = true;
        for(int i = 0; i < count; i++)
        {
            SequenceDocument wrappedSequence = sequences[i];
            if(wrappedSequence instanceof NucleotideGraphSequenceDocument)
            {
                // Sized to all sequences and created only when the first graph turns up, so
                // graphSeqs, and later documentToGraphIndex, stay null when there are no graphs.
                if(graphSeqs == null)
                    graphSeqs = new NucleotideGraphSequenceDocument[count];
                graphSeqs[i] = (NucleotideGraphSequenceDocument)wrappedSequence;
                graphCount++;
            }
            else
            {
                if(i != editingSequenceIndex)
                    onlyGraphsOrIndexed = false;
            }
        }
        allGraphs = graphCount == count;
        this.settings = settings;

        if(graphSeqs != null)
        {
            // The second pass packs the graphs in slot order: for sequences [graph, plain, graph]
            // the mapping becomes [0, -1, 1] and graphDocuments gets the two graphs.
            graphCount = 0;
            documentToGraphIndex = new int[graphSeqs.length];
            for(int i = 0; i < graphSeqs.length; i++)
            {
                if(graphSeqs[i] != null)
                {
                    graphDocuments.add(graphSeqs[i]);
                    documentToGraphIndex[i] = graphCount++;
                }
                else
                    documentToGraphIndex[i] = -1;
            }
        }
        rebuildGraphs();
    }

    public boolean isAllGraphs()
    {
        return allGraphs;
    }

    public boolean isOnlyGraphsOrIndexed()
    {
        return onlyGraphsOrIndexed;
    }

    public List<EditableNucleotideGraph> getGraphs()
    {
        return graphs;
    }

    public boolean hasGraphs()
    {
        return graphs.size() > 0;
    }

    /**
     * A negative index or a collection without graphs gives null; a docIndex at or past the
     * sequence count is not checked and throws once any graph exists.
     */
    public NucleotideGraph getGraph(int docIndex)
    {
        if(docIndex < 0 || documentToGraphIndex == null)
            return null;
        int index = documentToGraphIndex[docIndex];
        return index < 0 ? null : graphs.get(index);
    }

    /**
     * Inserts residues at insertionPointLocation in each graph among documents
     * firstIndex..lastIndex inclusive and skips slots that hold no graph. A negative firstIndex is
     * raised to 0, but lastIndex must be below the sequence count.
     */
    public void updateGraphs(int firstIndex, int lastIndex, int insertionPointLocation, String residues)
    {
        if(documentToGraphIndex == null)
            return;

        if(firstIndex < 0)
            firstIndex = 0;
        for(int i = firstIndex; i <= lastIndex; i++)
        {
            int index = documentToGraphIndex[i];
            if(index >= 0)
            {
                EditableNucleotideGraph graph = graphs.get(index);
                graph.insertResidues(insertionPointLocation, residues);
            }
        }
    }

    /**
     * Replaces the graph at a particular index.
     *
     * @param index the index of the graph to replace
     * @param newGraph the new graph to use.
     * @throws RuntimeException if the sequence at the index to be replaced is not a graph!
     */
    public void replaceGraph(int index, NucleotideGraphSequenceDocument newGraph) {
        int replacementIndex = documentToGraphIndex[index];
        if (replacementIndex < 0) {
            throw new RuntimeException("Graph at index " + index + " cannot be replaced because it is not a graph!");
        }
        // The existing EditableNucleotideGraph is kept and given the new data, so neither graphs
        // nor the mapping changes.
        EditableNucleotideGraph graph = graphs.get(replacementIndex);
        graph.replaceGraph(newGraph);
    }

    /**
     * Same range walk as updateGraphs, but removes residueCount residues at deletionPointLocation
     * from each graph in the range.
     */
    public void updateGraphValues(int firstIndex, int lastIndex, int deletionPointLocation, int residueCount)
    {
        if(documentToGraphIndex == null)
            return;

        if(firstIndex < 0)
            firstIndex = 0;
        for(int i = firstIndex; i <= lastIndex; i++)
        {
            int index = documentToGraphIndex[i];
            if(index >= 0)
            {
                EditableNucleotideGraph graph = graphs.get(index);
                graph.deleteResidues(deletionPointLocation, residueCount);
            }
        }
    }

    /**
     * Only the slot-to-graph mapping is passed to ArrayUtilities.move; graphs and graphDocuments
     * keep their order, so a graph is reached through whichever slot now holds its index.
     */
    public void moveGraphs(int firstIndex, int lastIndex, int newFirstIndex)
    {
        if(documentToGraphIndex == null)
            return;
        ArrayUtilities.move(documentToGraphIndex, firstIndex, lastIndex, newFirstIndex);
    }

    /**
     * One entry per slot for the first size slots, null where a slot has no graph; without any
     * graphs every entry is null.
     */
    public NucleotideGraph[] getGraphArray(int size)
    {
        NucleotideGraph[] result = new NucleotideGraph[size];
        for(int i = 0; i < size; i++)
        {
            result[i] = getGraph(i);
        }
        return result;
    }

    /**
     * With no graphs this returns true, while anyHaveSequenceQualities returns false.
     */
    public boolean allHaveSequenceQualities()
    {
        for(EditableNucleotideGraph graph : graphs)
        {
            if(!graph.hasSequenceQualities())
                return false;
        }
        return true;
    }

    public boolean anyHaveSequenceQualities()
    {
        for(EditableNucleotideGraph graph : graphs)
        {
            if(graph.hasSequenceQualities())
                return true;
        }
        return false;
    }

}
