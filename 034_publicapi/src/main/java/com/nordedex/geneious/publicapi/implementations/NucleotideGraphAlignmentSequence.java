/*
 * Alignment row for a nucleotide sequence that carries chromatogram traces and quality values,
 * reporting them through a graph built against the row's gapped alignment characters. When the
 * superclass builds its cache, buildCacheFrom also derives gappedGraph from the source document
 * and alignmentSequence. Every graph accessor calls rebuildCacheIfNecessary before delegating to
 * gappedGraph, so callers need no set-up call first. The constructors add nothing to the
 * nucleotide parent's except requiring a DefaultNucleotideGraphSequence as the stored sequence.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;

import org.jdom.Element;

class NucleotideGraphAlignmentSequence extends NucleotideAlignmentSequence implements NucleotideGraphSequenceDocument, ExtendedNucleotideGraph {
    /**
     * Null until buildCacheFrom first runs, and replaced on each later call, so it always matches
     * the last cache build.
     */
    private ExtendedNucleotideGraph gappedGraph;

    public NucleotideGraphAlignmentSequence(DefaultNucleotideGraphSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, boolean isReferencingDocumentReversed, int sequenceIndexInReferencedSequenceListDocument) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence, referencedDocumentUrn, referencedDocumentRevisionNumberThatStoredSequenceIsCopiedFrom, isReferencingDocumentReversed, sequenceIndexInReferencedSequenceListDocument);
    }

    public NucleotideGraphAlignmentSequence(DefaultNucleotideGraphSequence sequenceStoredInAlignmentDocument, CharSequence alignmentSequence) {
        super(sequenceStoredInAlignmentDocument, alignmentSequence);
    }

    public NucleotideGraphAlignmentSequence(Element e) throws XMLSerializationException {
        super(e);
    }

    @Override
    protected void buildCacheFrom(SequenceDocument sequenceDocument) {
        // The superclass cache is built first, then the graph from the same document; the cast
        // throws ClassCastException if the document is not a NucleotideGraphSequenceDocument.
        super.buildCacheFrom(sequenceDocument);
        NucleotideGraphSequenceDocument sequence = (NucleotideGraphSequenceDocument)sequenceDocument;
        gappedGraph = DefaultNucleotideGraph.createNucleotideGraphAdjustedForGapInsertion(sequence, alignmentSequence);
    }

    public int getChromatogramLength() {
        // Checking the cache before each read keeps gappedGraph in step with the current source;
        // the same two-step pattern repeats in every accessor below.
        rebuildCacheIfNecessary();
        return gappedGraph.getChromatogramLength();
    }

    public boolean hasChromatogramValues(int nucleotideStateNumber) {
        rebuildCacheIfNecessary();
        return gappedGraph.hasChromatogramValues(nucleotideStateNumber);
    }

    public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) {
        rebuildCacheIfNecessary();
        return gappedGraph.getChromatogramValue(nucleotideStateNumber, graphPosition);
    }

    public boolean hasChromatogramPositionsForResidues() {
        rebuildCacheIfNecessary();
        return gappedGraph.hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int residueIndex) {
        rebuildCacheIfNecessary();
        return gappedGraph.getChromatogramPositionForResidue(residueIndex);
    }

    public boolean hasSequenceQualities() {
        rebuildCacheIfNecessary();
        return gappedGraph.hasSequenceQualities();
    }

    public int getSequenceQuality(int residueIndex) {
        rebuildCacheIfNecessary();
        return gappedGraph.getSequenceQuality(residueIndex);
    }

    /**
     * Gap lengths come from gappedGraph as well, so they reflect the alignmentSequence used at the
     * last cache build.
     */
    public int getLeadingGapsLength() {
        rebuildCacheIfNecessary();
        return gappedGraph.getLeadingGapsLength();
    }

    public int getTrailingGapsLength() {
        rebuildCacheIfNecessary();
        return gappedGraph.getTrailingGapsLength();
    }
}
