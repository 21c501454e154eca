/*
 * Turns a SAM read string and its quality string into a nucleotide document, with a quality graph
 * only when qualities are present. Both strings are compared with ReadImporter.UNKNOWN to detect a
 * missing read or missing qualities.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.CompactQualityOnlyGraph;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

class SequenceBuilder {

    private CharSequence sequence;
    private String qualityString;

    SequenceBuilder(CharSequence sequence, String qualityString) {
        // Cleaning runs only when the read contains '=' or '-'; it maps '=' to '?' and '.' to 'N'
        // and keeps every other character.
        if (CharSequenceUtilities.contains(sequence, '=') || CharSequenceUtilities.contains(sequence, '-')) {
            sequence = cleanSequence(sequence);
        }
        this.sequence = sequence;
        this.qualityString = qualityString;
    }

    /**
     * True when the read string equals UNKNOWN; ReadDocumentImporter then tries color space data.
     */
    boolean isBlank() {
        return com.nordedex.plugins.fileimportexport.samimporter.ReadImporter.UNKNOWN.equals(sequence);
    }

    private StringBuilder cleanSequence(CharSequence sequence) {
        int length = sequence.length();
        StringBuilder builder = new StringBuilder(length);
        for(int i = 0; i < length; i++) {
            builder.append(replaceChar(sequence.charAt(i)));
        }
        return builder;
    }

    private char replaceChar(char letter) {
        if(letter == '=') {
            return '?';
        }
        if(letter == '.') {
            return 'N';
        }
        return letter;
    }

    EditableSequenceDocument toDocument(String name) {
        // Missing qualities yield a plain sequence; otherwise each quality character becomes one
        // byte of the graph.
        if(com.nordedex.plugins.fileimportexport.samimporter.ReadImporter.UNKNOWN.equals(qualityString)) {
            return new DefaultNucleotideSequence(name, "", sequence, null);
        }
        return new DefaultNucleotideGraphSequence(name, "", sequence, null,
                new CompactQualityOnlyGraph(toQualityBytes(qualityString)));
    }

    private static byte[] toQualityBytes(String qualityString) {
        byte[] qualityBytes = new byte[qualityString.length()];
        for(int i = 0; i < qualityString.length(); i++) {
            // Phred+33 decoding: 'I' (73) gives 40 and '5' (53) gives 20; characters below '!'
            // would go negative and are clamped to 0.
            qualityBytes[i] = (byte)(qualityString.charAt(i) - 33);
            if(qualityBytes[i] < 0) {
                qualityBytes[i] = 0;
            }
        }
        return qualityBytes;
    }

}
