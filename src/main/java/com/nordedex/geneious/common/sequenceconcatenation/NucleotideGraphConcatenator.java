/*
 * Merges the chromatogram data of an ordered list of sequences into one DefaultNucleotideGraph for
 * their concatenation. Each helper walks the documents in the same order:
 * NucleotideGraphSequenceDocument entries contribute their trace samples, residue qualities and
 * peak positions. Any other sequence contributes residues with quality 0, no trace samples, and
 * peak positions pinned to the end of the trace so far. Peak positions of each graph are offset by
 * the total trace length of the graphs before it, so they index into the merged trace.
 */
package com.nordedex.geneious.common.sequenceconcatenation;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

class NucleotideGraphConcatenator {
    static DefaultNucleotideGraph toNucleotideGraph(SequenceDocument[] sequenceDocuments) {
        int[][] chromatogramValuesPerChannel = chromatogramValuesPerChannel(sequenceDocuments);
        int[] positions = chromatogramPositions(sequenceDocuments);
        int[] sequenceQuality = sequenceQualities(sequenceDocuments);
        // Residue and trace lengths are summed separately, since plain sequences add residues but
        // no trace samples.
        int sequenceLength = totalSequenceLength(sequenceDocuments);
        int chromatogramLength = totalChromatogramLength(sequenceDocuments);
        return new DefaultNucleotideGraph(chromatogramValuesPerChannel, positions, sequenceQuality, sequenceLength, chromatogramLength);
    }

    private static int totalSequenceLength(SequenceDocument[] sequenceDocuments) {
        int totalLength = 0;
        for (SequenceDocument sequence : sequenceDocuments) {
            totalLength += sequence.getSequenceLength();
        }
        return totalLength;
    }

    private static int totalChromatogramLength(SequenceDocument[] nucleotideGraphSequenceDocuments) {
        int totalChromatogramLength = 0;
        for (SequenceDocument sequenceDocument : nucleotideGraphSequenceDocuments) {
            // A plain sequence adds nothing here, which keeps this total equal to the length each
            // channel array is filled to.
            totalChromatogramLength += sequenceDocument instanceof NucleotideGraphSequenceDocument ? ((NucleotideGraphSequenceDocument)sequenceDocument).getChromatogramLength() : 0;
        }
        return totalChromatogramLength;
    }

    /**
     * Example: a graph of 3 residues followed by a plain sequence of 2 gives [q0, q1, q2, 0, 0].
     */
    private static int[] sequenceQualities(SequenceDocument[] nucleotideGraphSequenceDocuments) {
        int totalSequenceLength = totalSequenceLength(nucleotideGraphSequenceDocuments);
        int[] sequenceQuality = new int[totalSequenceLength];
        int position = 0;
        for (SequenceDocument sequenceDocument : nucleotideGraphSequenceDocuments) {
            int sequenceLength = sequenceDocument.getSequenceLength();
            if (sequenceDocument instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument ngsd = (NucleotideGraphSequenceDocument)sequenceDocument;
                for (int sequencePosition = 0; sequencePosition < sequenceLength; sequencePosition++) {
                    sequenceQuality[position] = ngsd.getSequenceQuality(sequencePosition);
                    position++;
                }
            } else {
                for (int sequencePosition = 0; sequencePosition < sequenceLength; sequencePosition++) {
                    sequenceQuality[position] = 0;
                    position++;
                }
            }

        }
        return sequenceQuality;
    }

    /**
     * Plain sequences are skipped, so the array is filled exactly to totalChromatogramLength.
     */
    private static int[] chromatogramValues(SequenceDocument[] nucleotideGraphSequenceDocuments, int channel) {
        int[] chromatogramValues = new int[totalChromatogramLength(nucleotideGraphSequenceDocuments)];
        int position = 0;
        for (SequenceDocument nucleotideGraphSequenceDocument : nucleotideGraphSequenceDocuments) {
            if (nucleotideGraphSequenceDocument instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument ngsd = (NucleotideGraphSequenceDocument)nucleotideGraphSequenceDocument;
                int chromatogramLength = ngsd.getChromatogramLength();
                for (int val = 0; val < chromatogramLength; val++) {
                    chromatogramValues[position] = ngsd.getChromatogramValue(channel, val);
                    position++;
                }
            }
        }
        return chromatogramValues;
    }

    public static int[][] chromatogramValuesPerChannel(SequenceDocument[] sequenceDocuments) {
        // Always four channels, indexed 0 to 3, each read with getChromatogramValue.
        int[][] chromatogramValues = new int[4][];
        for (int i = 0; i < 4; i++) {
            chromatogramValues[i] = chromatogramValues(sequenceDocuments, i);
        }
        return chromatogramValues;
    }

    public static int[] chromatogramPositions(SequenceDocument[] nucleotideGraphSequenceDocuments) {
        int[] chromatogramPositions = new int[totalSequenceLength(nucleotideGraphSequenceDocuments)];
        int nextStartPosition = 0;
        int position = 0;
        for (SequenceDocument sequenceDocument : nucleotideGraphSequenceDocuments) {
            int sequenceLength = sequenceDocument.getSequenceLength();
            if (sequenceDocument instanceof NucleotideGraphSequenceDocument) {
                NucleotideGraphSequenceDocument ngsd = (NucleotideGraphSequenceDocument)sequenceDocument;
                for (int sequencePosition = 0; sequencePosition < sequenceLength; sequencePosition++) {
                    int positionForResidue = ngsd.getChromatogramPositionForResidue(sequencePosition);
                    // Integer.MIN_VALUE is kept unshifted so a residue without a peak keeps that
                    // marker instead of turning into some other negative number.
                    if (positionForResidue != Integer.MIN_VALUE) {
                        positionForResidue += nextStartPosition;
                    }
                    chromatogramPositions[position] = positionForResidue;
                    position++;
                }
                // The offset grows only by graph trace lengths: graph A with trace length 100 and
                // peaks 10 and 50, then a plain sequence of 2 residues, then graph C with a peak
                // at 5 gives 10, 50, 99, 99, 105.
                nextStartPosition += ngsd.getChromatogramLength();
            } else {
                for (int sequencePosition = 0; sequencePosition < sequenceLength; sequencePosition++) {
                    // A plain residue points at the last sample of the trace so far, or at 0
                    // before any graph has contributed.
                    chromatogramPositions[position] = nextStartPosition == 0 ? 0 : nextStartPosition - 1;
                    position++;
                }
            }
        }
        return chromatogramPositions;
    }
}
