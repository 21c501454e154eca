/*
 * Holds the bases and quality string of one read and turns them into a nucleotide sequence
 * document. When the bases contain '=' or '-', a remapped copy is made first. The quality string
 * is read as FASTQ characters and becomes a quality graph, unless it equals the unmapped reference
 * marker, in which case the document has no graph.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

class ReadSequence {
    private CharSequence bases;
    private String qualities;

    ReadSequence(CharSequence bases, String qualities) {
        // The copy is only made when one of these characters is found; otherwise the given
        // CharSequence is kept as it is.
        if (CharSequenceUtilities.contains(bases, '=') || CharSequenceUtilities.contains(bases, '-')) {
            bases = replaceSpecialBases(bases);
        }
        this.bases = bases;
        this.qualities = qualities;
    }

    boolean isUnmapped() {
        return SamRecordImporter2.UNMAPPED_REFERENCE_NAME.equals(bases);
    }

    private StringBuilder replaceSpecialBases(CharSequence bases) {
        StringBuilder builder;
        int end = bases.length();
        builder = new StringBuilder(end);
        for (int i = 0; i < end; i++) {
            builder.append(mapBase(bases.charAt(i)));
        }
        return builder;
    }

    /**
     * '=' becomes '?' and '.' becomes 'N'; every other character, '-' included, passes through
     * unchanged.
     */
    private char mapBase(char base) {
        if (base == '=') {
            return '?';
        }
        if (base == '.') {
            return 'N';
        }
        return base;
    }

    EditableSequenceDocument createDocument(String urn) {
        // A quality string equal to the marker means the read has no qualities, so a plain
        // sequence without a quality graph is built.
        if (SamRecordImporter2.UNMAPPED_REFERENCE_NAME.equals(qualities)) {
            return new DefaultNucleotideSequence(urn, "", bases, null);
        }
        return new DefaultNucleotideGraphSequence(urn, "", bases, null, new CompactQualityOnlyGraph(toQualityScores(qualities)));
    }

    private static byte[] toQualityScores(String fastqQualities) {
        byte[] qualities = new byte[fastqQualities.length()];
        for (int i = 0; i < fastqQualities.length(); i++) {
            // Each character minus 33 gives the Phred score, as in FASTQ: 'I' (73) gives 40 and
            // '5' (53) gives 20; a result below zero is raised to 0.
            qualities[i] = (byte) (fastqQualities.charAt(i) - 33);
            if (qualities[i] < 0) {
                qualities[i] = 0;
            }
        }
        return qualities;
    }
}
