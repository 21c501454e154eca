/*
 * Wraps an ExtendedNucleotideGraph and answers every query by calling the same method on the
 * wrapped graph with the same arguments, returning its result unchanged. The wrapped graph is
 * fixed at construction, and no other state is kept.
 */
package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;

/**
 * A graph that passes every query on to another graph, so that the underlying graph (which may
 * be an anonymous class or be replaced) is hidden from the graph's users.
 */
public class NucleotideGraphAdapter implements ExtendedNucleotideGraph {

    /**
     * Final, so every query goes to the graph given at construction; a null graph makes each query
     * throw NullPointerException.
     */
    private final ExtendedNucleotideGraph graph;

    public NucleotideGraphAdapter(ExtendedNucleotideGraph graph) {
        this.graph = graph;
    }

    public int getLeadingGapsLength() {
        return graph.getLeadingGapsLength();
    }

    public int getTrailingGapsLength() {
        return graph.getTrailingGapsLength();
    }

    public int getSequenceLength() {
        return graph.getSequenceLength();
    }

    public boolean hasSequenceQualities() {
        return graph.hasSequenceQualities();
    }

    /**
     * residueIndex is passed through unchecked, so its valid range and what happens out of range
     * depend on the wrapped graph.
     */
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
}
