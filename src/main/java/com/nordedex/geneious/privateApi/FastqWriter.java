package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;

import java.io.IOException;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

/**
 * Writes nucleotide sequences as FASTQ records.
 */
public class FastqWriter {

    /** Quality written for residues without a known quality. */
    private static final int DEFAULT_QUALITY = 0;

    private FastqWriter() {
    }

    /**
     * Writes one four-line FASTQ record for the document.
     *
     * @param sangerScores true to encode qualities as phred + 33 (Sanger), false for phred + 64 (Illumina 1.3)
     */
    public static void writeFastqSequence(SafePrintWriter writer, NucleotideSequenceDocument document, ProgressListener progress, boolean sangerScores) throws IOException {
        String sequence = document.getSequenceString();
        progress.setMessage("Writing " + document.getName());
        writer.print("@");
        writer.println(document.getName());
        writer.println(sequence);
        writer.println("+");
        int offset = sangerScores ? 33 : 64;
        NucleotideGraph graph = document instanceof NucleotideGraph && ((NucleotideGraph) document).hasSequenceQualities() ? (NucleotideGraph) document : null;
        StringBuilder qualities = new StringBuilder(sequence.length());
        for (int i = 0; i < sequence.length(); i++) {
            int quality = graph == null ? DEFAULT_QUALITY : graph.getSequenceQuality(i);
            if (quality == Integer.MIN_VALUE) {
                quality = DEFAULT_QUALITY;
            }
            qualities.append((char) (Math.max(0, Math.min(quality, '~' - offset)) + offset));
        }
        writer.println(qualities.toString());
    }
}
