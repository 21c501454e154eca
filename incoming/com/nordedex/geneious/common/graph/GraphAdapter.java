package com.nordedex.geneious.common.graph;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;

/**
 * A nucleotide graph that passes every call on to another graph, so that a graph made on the fly (such as
 * the qualities of a consensus) can be handed out as a graph object of its own.
 */
public class GraphAdapter implements ExtendedNucleotideGraph {
    private final ExtendedNucleotideGraph graph;

    public GraphAdapter(ExtendedNucleotideGraph graph) {
        this.graph = graph;
    }

    public int getSequenceLength() {
        return graph.getSequenceLength();
    }

    public boolean hasSequenceQualities() {
        return graph.hasSequenceQualities();
    }

    public int getSequenceQuality(int residueIndex) {
        return graph.getSequenceQuality(residueIndex);
    }

    public int getChromatogramLength() {
        return graph.getChromatogramLength();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        return graph.hasChromatogramValues(nucleotideStateNumber);
    }

    public int getChromatogramValue(int nucleotideStateNumber, int chromatogramPosition) {
        return graph.getChromatogramValue(nucleotideStateNumber, chromatogramPosition);
    }

    public boolean hasChromatogramPositionsForResidues() {
        return graph.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        return graph.getChromatogramPositionForResidue(residueIndex);
    }

    public int getLeadingGapsLength() {
        return graph.getLeadingGapsLength();
    }

    public int getTrailingGapsLength() {
        return graph.getTrailingGapsLength();
    }
}
