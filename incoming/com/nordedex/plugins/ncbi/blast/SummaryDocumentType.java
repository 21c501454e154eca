package com.nordedex.plugins.ncbi.blast;

/**
 * The kind of sequence the summary documents of a BLAST database hold.
 */
public enum SummaryDocumentType {
    NUCLEOTIDE, RNA, AMINO_ACID;

    /**
     * Reads a value written by toString() (case ignored).
     *
     * @return the type, or null for null
     * @throws IllegalArgumentException if the text names no type
     */
    public static SummaryDocumentType fromString(String text) {
        if (text == null) {
            return null;
        }
        return valueOf(text.trim().toUpperCase());
    }
}
