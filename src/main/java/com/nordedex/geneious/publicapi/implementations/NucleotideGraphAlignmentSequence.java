/*
 * Nucleotide alignment row that also exposes chromatogram traces, per-residue qualities and
 * leading and trailing gap lengths. Each of these accessors follows the same order: it calls
 * rebuildCacheIfNecessary first, then forwards the call with its arguments unchanged to the stored
 * sequence obtained through getStoredSequence, which casts the superclass's stored sequence to
 * DefaultNucleotideGraphSequence. The class holds no state of its own; every answer comes from
 * that stored sequence, so its values and index ranges govern what these methods return.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;

import org.jdom.Element;

class NucleotideGraphAlignmentSequence extends NucleotideAlignmentSequence implements ExtendedNucleotideGraph, NucleotideGraphSequenceDocument {
    public NucleotideGraphAlignmentSequence(DefaultNucleotideGraphSequence sequence, URN referencedDocumentUrn, int referencedDocumentRevisionNumber, boolean referencedDocumentReversed, int referencedDocumentIndex) {
        super(sequence, referencedDocumentUrn, referencedDocumentRevisionNumber, referencedDocumentReversed, referencedDocumentIndex);
    }

    public NucleotideGraphAlignmentSequence(Element xml) throws XMLSerializationException {
        super(xml);
    }

    /**
     * The cast throws ClassCastException if the stored sequence is not a
     * DefaultNucleotideGraphSequence; the first constructor passes one to the superclass.
     */
    private DefaultNucleotideGraphSequence getStoredSequence() {
        return (DefaultNucleotideGraphSequence) getSequenceStoredInAlignmentDocument();
    }

    public int getChromatogramLength() {
        // Runs before the stored sequence is fetched, as in every accessor below.
        rebuildCacheIfNecessary();
        return getStoredSequence().getChromatogramLength();
    }

    public boolean hasChromatogramValues(int channel) {
        rebuildCacheIfNecessary();
        return getStoredSequence().hasChromatogramValues(channel);
    }

    /**
     * Both indices are passed straight through, so their valid ranges are those of the stored
     * sequence.
     */
    public int getChromatogramValue(int chromotogramIndex, int channelIndex) {
        rebuildCacheIfNecessary();
        return getStoredSequence().getChromatogramValue(chromotogramIndex, channelIndex);
    }

    public boolean hasChromatogramPositionsForResidues() {
        rebuildCacheIfNecessary();
        return getStoredSequence().hasChromatogramPositionsForResidues();
    }

    public int getChromatogramPositionForResidue(int offset) {
        rebuildCacheIfNecessary();
        return getStoredSequence().getChromatogramPositionForResidue(offset);
    }

    public boolean hasSequenceQualities() {
        rebuildCacheIfNecessary();
        return getStoredSequence().hasSequenceQualities();
    }

    public int getSequenceQuality(int index) {
        rebuildCacheIfNecessary();
        return getStoredSequence().getSequenceQuality(index);
    }

    /**
     * Gap lengths come from the stored sequence, not from any calculation here.
     */
    public int getLeadingGapsLength() {
        rebuildCacheIfNecessary();
        return getStoredSequence().getLeadingGapsLength();
    }

    public int getTrailingGapsLength() {
        rebuildCacheIfNecessary();
        return getStoredSequence().getTrailingGapsLength();
    }
}
