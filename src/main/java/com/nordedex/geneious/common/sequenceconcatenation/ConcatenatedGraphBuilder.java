/*
 * Merges the nucleotide graph data of consecutive sequences into one graph: the four chromatogram
 * channels, per-residue chromatogram positions and per-residue qualities. The constructor computes
 * everything eagerly. The first document's leading gaps and the last document's trailing gaps are
 * excluded from the per-residue arrays through ranges, and build adds them back as end gaps. Each
 * kind of data is concatenated only if at least one document has it, and stays null otherwise.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class ConcatenatedGraphBuilder {
    private final int leadingGaps;
    private final int trailingGaps;
    private final int length;
    private final int[][] chromatogramValues;
    private final int[] chromatogramPositions;
    private final int[] qualities;
    private final int chromatogramLength;
    private final SequenceDocument[] documents;
    /**
     * Each entry is a half-open [from, to) span of residue indices copied from one document. For
     * example, lengths 10 and 8 with 2 leading and 3 trailing gaps give [2,10] and [0,5], and a
     * total length of 18-5=13.
     */
    private final int[][] ranges;

    ConcatenatedGraphBuilder(SequenceDocument[] documents) {
        this.documents = documents;
        // The documents must be stored before the gap counts are read, and both counts must exist
        // before the ranges loop uses them. With one document, both trims apply to the same span.
        this.leadingGaps = leadingGaps();
        this.trailingGaps = trailingGaps();

        ranges = new int[documents.length][];
        boolean hasChromatograms = false;
        boolean hasQualities = false;
        boolean hasPositions = false;
        for (int i = 0; i < documents.length; i++) {
            ranges[i] = new int[] {
                    i == 0 ? leadingGaps : 0,
                    documents[i].getSequenceLength() - (i == (documents.length - 1) ? trailingGaps : 0)
            };
            if(documents[i] instanceof NucleotideGraph) {
                NucleotideGraph graph = (NucleotideGraph) documents[i];
                // The flags are OR-ed, so a single document carrying a kind of data turns on that
                // array for the whole result.
                hasChromatograms |= hasChromatogramValues(graph);
                hasPositions |= graph.hasChromatogramPositionsForResidues();
                hasQualities |= graph.hasSequenceQualities();
            }
        }

        // chromatogramLength sizes the channel arrays and length sizes the per-residue arrays, so
        // both must be set before the concatenation calls below.
        chromatogramLength = totalChromatogramLength();
        length = totalLength() - leadingGaps - trailingGaps;
        chromatogramValues = hasChromatograms ? concatenateAllChromatogramValues() : null;
        chromatogramPositions = hasPositions ? concatenateChromatogramPositions() : null;
        qualities = hasQualities ? concatenateQualities() : null;
    }

    private static boolean hasChromatogramValues(NucleotideGraph graph) {
        // The channels are indexed 0 to 3, one per base.
        for (int i = 0; i < 4; i++) {
            if(graph.hasChromatogramValues(i)) return true;
        }
        return false;
    }

    NucleotideGraph build() {
        NucleotideGraph graph = DefaultNucleotideGraph.createNucleotideGraph(
                chromatogramValues, chromatogramPositions, qualities, length, chromatogramLength);

        // The gap counts trimmed from the residue arrays are restored at both ends of the merged
        // graph.
        return DefaultNucleotideGraph.createGraphWithAdjustedEndGaps((ExtendedNucleotideGraph) graph, leadingGaps, trailingGaps);
    }

    private int leadingGaps() {
        SequenceDocument document = documents[0];
        SequenceCharSequence charSequence = document.getCharSequence();
        // The gap count comes from the character sequence whenever it is non-null. Otherwise it
        // comes from an extended graph document, and otherwise it is 0.
        if (charSequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) charSequence).getLeadingGapsLength();
        }
        if (document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
            if (graphDocument instanceof ExtendedNucleotideGraph) {
                ExtendedNucleotideGraph extendedGraph = (ExtendedNucleotideGraph) graphDocument;
                return extendedGraph.getLeadingGapsLength();
            }
        }

        return 0;
    }

    private int trailingGaps() {
        SequenceDocument document = documents[documents.length - 1];
        SequenceCharSequence charSequence = document.getCharSequence();
        if (charSequence instanceof SequenceCharSequence) {
            return ((SequenceCharSequence) charSequence).getTrailingGapsLength();
        }
        if (document instanceof NucleotideGraphSequenceDocument) {
            NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
            if (graphDocument instanceof ExtendedNucleotideGraph) {
                ExtendedNucleotideGraph extendedGraph = (ExtendedNucleotideGraph) graphDocument;
                return extendedGraph.getTrailingGapsLength();
            }
        }
        return 0;
    }

    private int totalLength() {
        int totalLength = 0;
        for (SequenceDocument document : documents) {
            totalLength += document.getSequenceLength();
        }
        return totalLength;
    }



    /**
     * Documents without a graph contribute no chromatogram samples.
     */
    private int totalChromatogramLength() {
        int total = 0;
        for (SequenceDocument document : documents) {
            if (document instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
                total += graphDocument.getChromatogramLength();
            }
            else {
                total += 0;
            }
        }
        return total;
    }

    private int[] concatenateQualities() {
        // residuesIndex advances only while copying from documents that have qualities. Slots that
        // are never written stay 0.
        int[] qualities = new int[length];
        int residuesIndex = 0;

        for (int i = 0; i < documents.length; i++) {
            SequenceDocument document = documents[i];
            if (hasSequenceQualities(document)) {
                NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;

                for (int residue = ranges[i][0]; residue < ranges[i][1]; residue++, residuesIndex++) {
                    int quality = graphDocument.getSequenceQuality(residue);
                    qualities[residuesIndex] = quality;
                }
            }
        }
        return qualities;
    }

    private static boolean hasSequenceQualities(SequenceDocument document) {
        if(!(document instanceof NucleotideGraphSequenceDocument)) return false;
        NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
        return graphDocument.hasSequenceQualities();
    }

    /**
     * One channel's traces are laid end to end. A document without this channel writes nothing, so
     * the next trace starts where the last written one ended, and unwritten tail slots stay 0.
     */
    private int[] concatenateChromatogramValues(int baseValue) {
        int[] chromatogramValues = new int[chromatogramLength];
        int totalIndex = 0;

        for (SequenceDocument document : documents) {
            if (!(document instanceof NucleotideGraphSequenceDocument)) {
                continue;
            }

            NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
            if (graphDocument.hasChromatogramValues(baseValue)) {
                int chromatogramLength = graphDocument.getChromatogramLength();
                for (int i = 0; i < chromatogramLength; i++, totalIndex++) {
                    int seqValue = graphDocument.getChromatogramValue(baseValue, i);
                    chromatogramValues[totalIndex] = seqValue;
                }
            }
        }
        return chromatogramValues;
    }

    private int[][] concatenateAllChromatogramValues() {
        int[][] chromatograms = new int[4][];
        for (int baseValue = 0; baseValue < 4; baseValue++) {
            chromatograms[baseValue] = concatenateChromatogramValues(baseValue);
        }

        return chromatograms;
    }

    int[] concatenateChromatogramPositions() {
        int residuesIndex = 0;
        // offset is the summed chromatogram length of the earlier graph documents, so positions
        // point into the merged trace. For example, after a 500-sample trace, a residue at
        // position 12 maps to 512.
        int offset = 0;

        int[] positions = new int[length];
        for (int i = 0; i < documents.length; i++) {
            SequenceDocument document = documents[i];
            if(document instanceof NucleotideGraphSequenceDocument
                    && ((NucleotideGraphSequenceDocument) document).hasChromatogramPositionsForResidues()) {

                NucleotideGraphSequenceDocument graphDocument = (NucleotideGraphSequenceDocument) document;
                for (int base = ranges[i][0]; base < ranges[i][1]; residuesIndex++, base++) {
                    int chromatPosition = graphDocument.getChromatogramPositionForResidue(base);
                    // Integer.MIN_VALUE marks a residue with no trace position and is kept
                    // unshifted.
                    if (chromatPosition != Integer.MIN_VALUE) {
                        chromatPosition += offset;
                    }
                    positions[residuesIndex] = chromatPosition;
                }
                offset += graphDocument.getChromatogramLength();
            } else {
                // Residues without graph data point at the last sample so far (offset 500 gives
                // 499), or at 0 when there is none. Gap characters get Integer.MIN_VALUE.
                int positionValue = offset == 0 ? 0 : offset - 1;
                for (int base = ranges[i][0]; base < ranges[i][1]; residuesIndex++, base++) {
                    char charAt = document.getCharSequence().charAt(base);
                    positions[residuesIndex] = charAt == '-' ? Integer.MIN_VALUE : positionValue;
                }
            }
        }
        return positions;
    }
}
