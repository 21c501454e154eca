/*
 * Keeps an editable nucleotide graph for each mutable graph-bearing sequence row and keeps those
 * graphs in step with residue insertions and removals. The constructor splits the input documents
 * into two kinds. Immutable graph sequences are later served straight from the viewer's sequence
 * store. Mutable ones each get an EditableNucleotideGraph in graphs. graphIndexes maps a sequence
 * row to a position in graphs and documents, so row moves and reorders only permute that array.
 * Each edit callback updates the affected graphs and then checks that each graph's gaps and length
 * still match its sequence, throwing on a mismatch.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.utilities.ArrayUtilities;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Maintains the list of editable nucleotide graphs that keep track of edits to the underlying sequences.
 */
public final class EditableGraphManager
{
    /**
     * graphs and documents are parallel: the graph at position k was built from the document at
     * position k, and every graphIndexes value points into both.
     */
    private List<EditableNucleotideGraph> graphs = new ArrayList<EditableNucleotideGraph>();
    private List<NucleotideGraphSequenceDocument> documents = new ArrayList<NucleotideGraphSequenceDocument>();
    /**
     * An array which maps from sequence index to an index into the graphs list.
     * A value of -1 will occur when there is no editable graph applied to this sequence.
     */
    private int[] graphIndexes = null;

    private SequenceViewerController viewer;
    private boolean allNucleotide;
    private boolean onlyIndexNucleotide;
    /**
     * Set only by the constructor. anyHaveQualities relies on it because immutable graph sequences
     * never get an entry in graphs.
     */
    private boolean immutableHasQualities;

    private void rebuildGraphs(boolean preloadIfShort)
    {
        graphs.clear();
        for(NucleotideGraphSequenceDocument seq : documents)
        {
            // The second argument is true for the first eleven graphs built (list sizes 0 through
            // 10 at creation time); every graph also receives preloadIfShort.
            graphs.add(new EditableNucleotideGraph(seq, (graphs.size() <= 10), preloadIfShort));
        }
    }

    EditableGraphManager(List<SequenceDocument> unwrapped, int onlyIndexOfNucleotide, boolean loadIfShort, SequenceViewerController viewer)
    {
        this.viewer = viewer;
        NucleotideGraphSequenceDocument[] toApply = null;
        int nc = 0;
        // Stays true unless a sequence that is not a nucleotide graph document sits at an index
        // other than onlyIndexOfNucleotide.
        onlyIndexNucleotide = true;
        immutableHasQualities = false;

        for(int i = 0, len = unwrapped.size(); i < len; i++)
        {
            SequenceDocument seq = unwrapped.get(i);
            if(seq instanceof NucleotideGraphSequenceDocument )
            {
                // Immutable graph sequences are counted and checked for qualities but get no
                // editable graph and no slot in documents.
                if(seq instanceof ImmutableSequence)
                {
                    if(!immutableHasQualities && ((NucleotideGraphSequenceDocument)seq).hasSequenceQualities()) {
                        immutableHasQualities = true;
                    }
                    nc++;
                }
                else
                {
                    if(toApply == null) {
                        //sized to the whole list so it can be indexed by sequence
                        toApply = new NucleotideGraphSequenceDocument[len];
                    }
                    toApply[i] = (NucleotideGraphSequenceDocument)seq;
                    nc++;
                }
            }
            else if(i != onlyIndexOfNucleotide)
            {
                onlyIndexNucleotide = false;
            }
        }

        allNucleotide = nc == unwrapped.size();

        // graphIndexes stays null when no mutable graph document was found, which makes
        // getEditableGraph and the edit callbacks skip every row. Example: [mutable A, immutable
        // B, mutable C] gives graphIndexes [0, -1, 1] and documents [A, C].
        if(toApply != null)
        {
            int index = 0;
            graphIndexes = new int[toApply.length];
            for(int i = 0; i < toApply.length; i++)
            {
                if(toApply[i] != null)
                {
                    documents.add(toApply[i]);
                    graphIndexes[i] = index;
                    index++;

                }
                else
                {
                    graphIndexes[i] = -1;
                }
            }
        }

        rebuildGraphs(loadIfShort);
    }

    public boolean isOnlyIndexNucleotide()
    {
        return onlyIndexNucleotide;
    }

    /**
     * @return true iff there is at least one graph applied to the sequences in question.
     */
    public boolean hasGraphs()
    {
        return graphs.size() > 0;
    }

    /**
     * For a row with an editable graph, returns what DefaultNucleotideGraph.createNucleotideGraph
     * builds from it, not the live graph that getGraphOrImmutable returns; otherwise falls back to
     * the immutable sequence or null.
     */
    public ExtendedNucleotideGraph getGraph(int which)
    {
        EditableNucleotideGraph g = getEditableGraph(which);
        if(g != null) {
            return (ExtendedNucleotideGraph) DefaultNucleotideGraph.createNucleotideGraph(g);
        }
        return getGraphOrImmutable(which);
    }

    /**
     * Lookup order: the editable graph (including the consensus at -1), then the stored sequence
     * when it is both immutable and an extended graph, else null.
     */
    public ExtendedNucleotideGraph getGraphOrImmutable(int which)
    {
        EditableNucleotideGraph g = getEditableGraph(which);
        if(g != null) {
            return g;
        }
        if(which >= 0)
        {
            SequenceCharSequence g2 = viewer.sequenceStore.getSequence(which);
            if(g2 instanceof ImmutableSequence && g2 instanceof ExtendedNucleotideGraph) {
                return (ExtendedNucleotideGraph)g2;
            }
        }
        return null;
    }

    public EditableNucleotideGraph getEditableGraph(int which)
    {
        //-1 is the consensus
        if(which == -1) {
            return viewer.consensus.getConsensusGraph();
        }
        else if(which >= 0 && graphIndexes != null)
        {
            int index = graphIndexes[which];
            if(index >= 0)
            {
                return graphs.get(index);
            }
        }
        return null;
    }

    public void onResiduesInserted(int firstSequence, int lastSequence, int firstResidue, String residueStr)
    {
        if(graphIndexes == null) {
            return;
        }

        // A negative start is clamped to 0, so rows above the first sequence, such as the
        // consensus at -1, are not updated here.
        if(firstSequence < 0) {
            firstSequence = 0;
        }

        for(int i = firstSequence; i <= lastSequence; i ++)
        {
            int index = graphIndexes[i];
            if(index >= 0)
            {
                graphs.get(index).insertResidues(firstResidue, residueStr);
                // The check runs after every graph edit, so a graph that disagrees with the
                // sequence store fails immediately.
                checkGraphMatches(graphs.get(index), viewer.sequenceStore.getSequence(i));
            }
        }
    }

    public void setDocument(int which, NucleotideGraphSequenceDocument doc)
    {
        if(graphIndexes == null)
        {
            // Created lazily when the constructor found no mutable graph document, sized to the
            // current sequence count with every row unmapped.
            graphIndexes = new int[viewer.getSequenceCount()];
            Arrays.fill(graphIndexes, -1);
        }
        int index = graphIndexes[which];
        if(index < 0)
        {
            // The new graph's position is graphs.size() before the add, and documents and graphs
            // grow together to stay parallel. A row that already has a graph has its data replaced
            // in place instead.
            graphIndexes[which] = graphs.size();
            documents.add(doc);
            graphs.add(new EditableNucleotideGraph(doc, graphs.size() <= 10, false));
        }
        else
        {
            graphs.get(index).replaceGraph(doc);
        }
    }

    /**
     * Inform the graphs that residues are being removed.
     */
    public void onResiduesRemoved(final int firstSequence, final int lastSequence, final int firstResidue, final int residueCount)
    {
        if(graphIndexes == null) {
            return;
        }

        final int firstSeq = (firstSequence < 0) ? 0 : firstSequence;

        for(int i = firstSeq; i <= lastSequence; i ++)
        {
            int index = graphIndexes[i];
            if(index >= 0)
            {
                graphs.get(index).residuesRemoved(firstResidue, residueCount, viewer.sequenceStore.getSequence(i));
                checkGraphMatches(graphs.get(index), viewer.sequenceStore.getSequence(i));
            }
        }
    }

    //make sure the graph and sequence match.
    private void checkGraphMatches(ExtendedNucleotideGraph graph, SequenceCharSequence sequence)
    {
        // Throws when leading gaps, trailing gaps or length differ, reporting each pair as
        // graph/sequence.
        if(!(graph.getLeadingGapsLength() == sequence.getLeadingGapsLength() &&
            graph.getTrailingGapsLength() == sequence.getTrailingGapsLength() &&
            graph.getSequenceLength() == sequence.length()))
        {
            throw new RuntimeException("newGraph has leadingGaps" + graph.getLeadingGapsLength() + "/" + sequence.getLeadingGapsLength() + " and trailingGaps=" + graph.getTrailingGapsLength() + "/" + sequence.getTrailingGapsLength() + " and length=" + graph.getSequenceLength() + "/" + sequence.length());
        }
    }


    public void moveGraphs(int start, int to, int size)
    {
        // Only the row-to-graph mapping moves. graphs and documents keep their order, so each
        // graph stays attached to its sequence.
        ArrayUtilities.move(graphIndexes, start, to, size);
    }


    public void reorderGraphs(int[] mapping)
    {
        GeneralUtilities.reorder(graphIndexes, mapping);
    }

    
    public List<NucleotideGraph> asGraphList(final int size)
    {
        // A live view: each get looks the graph up at call time, so entries reflect later edits
        // and may be null. The size is whatever the caller passes.
        return new AbstractList<NucleotideGraph>()
        {
            @Override
            public NucleotideGraph get(int index)
            {
                return getGraphOrImmutable(index);
            }

            @Override
            public int size()
            {
                return size;
            }
        };
    }

    /**
     * Looks only at editable graphs, so it returns true when there are none, whatever the
     * immutable sequences hold.
     */
    public boolean allHaveQualities() {
        for(EditableNucleotideGraph graph : graphs) {
            if(!graph.hasSequenceQualities()) {
                return false;
            }
        }
        return true;
    }

    public boolean anyHaveQualities()
    {
        // Immutable sequences are covered by the flag from the constructor, and editable graphs by
        // scanning them.
        if(immutableHasQualities) {
            return true;
        }

        for(EditableNucleotideGraph graph : graphs) {
            if(graph.hasSequenceQualities()) {
                return true;
            }
        }

        return false;
    }
}
