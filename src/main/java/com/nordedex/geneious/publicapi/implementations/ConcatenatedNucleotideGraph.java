package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Several nucleotide graphs joined end to end: residues and chromatogram points follow each other in
 * the order of the graphs, and trace positions are shifted by the chromatogram lengths of the graphs
 * before. A graph without some kind of data contributes Integer.MIN_VALUE positions and qualities
 * (meaning none) and zero trace values.
 */
class ConcatenatedNucleotideGraph implements NucleotideGraph {

    private final List<NucleotideGraph> graphs;
    /** residueStarts[i] is the index of the first residue of graph i; the last entry is the total length. */
    private final int[] residueStarts;
    /** chromatogramStarts[i] is the first chromatogram point of graph i; the last entry is the total length. */
    private final int[] chromatogramStarts;

    ConcatenatedNucleotideGraph(List<? extends NucleotideGraph> graphs) {
        this.graphs = new ArrayList<NucleotideGraph>(graphs);
        residueStarts = new int[graphs.size() + 1];
        chromatogramStarts = new int[graphs.size() + 1];
        for (int i = 0; i < graphs.size(); i++) {
            residueStarts[i + 1] = residueStarts[i] + graphs.get(i).getSequenceLength();
            chromatogramStarts[i + 1] = chromatogramStarts[i] + graphs.get(i).getChromatogramLength();
        }
    }

    /**
     * @return the index of the graph that holds the given index, given the start indices
     */
    private int graphIndex(int[] starts, int index) {
        if (index < 0 || index >= starts[starts.length - 1]) {
            throw new IndexOutOfBoundsException("index=" + index + " out of range. Expected in range 0<=index<" + starts[starts.length - 1]);
        }
        int graph = 0;
        while (index >= starts[graph + 1]) {
            graph++;
        }
        return graph;
    }

    public int getChromatogramLength() {
        return chromatogramStarts[graphs.size()];
    }

    public int getSequenceLength() {
        return residueStarts[graphs.size()];
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        for (NucleotideGraph graph : graphs) {
            if (graph.hasChromatogramValues(nucleotideStateNumber)) {
                return true;
            }
        }
        return false;
    }

    public int getChromatogramValue(int nucleotideStateNumber, int position) {
        int i = graphIndex(chromatogramStarts, position);
        NucleotideGraph graph = graphs.get(i);
        return graph.hasChromatogramValues(nucleotideStateNumber) ? graph.getChromatogramValue(nucleotideStateNumber, position - chromatogramStarts[i]) : 0;
    }

    public boolean hasChromatogramPositionsForResidues() {
        for (NucleotideGraph graph : graphs) {
            if (graph.hasChromatogramPositionsForResidues()) {
                return true;
            }
        }
        return false;
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        int i = graphIndex(residueStarts, residueIndex);
        NucleotideGraph graph = graphs.get(i);
        if (!graph.hasChromatogramPositionsForResidues()) {
            return Integer.MIN_VALUE;
        }
        int position = graph.getChromatogramPositionForResidue(residueIndex - residueStarts[i]);
        return position == Integer.MIN_VALUE ? Integer.MIN_VALUE : position + chromatogramStarts[i];
    }

    public boolean hasSequenceQualities() {
        for (NucleotideGraph graph : graphs) {
            if (graph.hasSequenceQualities()) {
                return true;
            }
        }
        return false;
    }

    public int getSequenceQuality(int residueIndex) {
        int i = graphIndex(residueStarts, residueIndex);
        NucleotideGraph graph = graphs.get(i);
        return graph.hasSequenceQualities() ? graph.getSequenceQuality(residueIndex - residueStarts[i]) : Integer.MIN_VALUE;
    }
}
