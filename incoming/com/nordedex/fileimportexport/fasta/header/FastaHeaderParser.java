package com.nordedex.fileimportexport.fasta.header;

/**
 * Splits a FASTA header line (">name description") into its parts.
 */
public class FastaHeaderParser {

    private final String header;

    /**
     * @param headerLine the header line, with or without its leading '>'
     */
    public FastaHeaderParser(String headerLine) {
        String text = headerLine.startsWith(">") ? headerLine.substring(1) : headerLine;
        header = text.trim();
    }

    /**
     * @return the sequence name: the header up to the first white space
     */
    public String parseName() {
        for (int i = 0; i < header.length(); i++) {
            if (Character.isWhitespace(header.charAt(i))) {
                return header.substring(0, i);
            }
        }
        return header;
    }
}
