package com.nordedex.plugins.ncbi.blast;

import jebl.evolution.sequences.SequenceType;

/**
 * The kind of residues in a BLAST database or sequence.
 */
public enum DatabaseType {
    DNA, RNA, AMINO_ACID;

    /** A nucleotide sequence of unknown kind is treated as DNA. */
    public static final DatabaseType NUCLEOTIDE = DNA;
    /** Type of a hit whose summary sequence is protein. */
    public static final DatabaseType AMINO_ACID_SUMMARY = AMINO_ACID;
    /** Type of a hit from a protein database. */
    public static final DatabaseType AMINO_ACID_DATABASE = AMINO_ACID;

    public SequenceType toSequenceType() {
        return this == AMINO_ACID ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
    }

    /**
     * @return AMINO_ACID for protein, DNA for nucleotide, null for null
     */
    public static DatabaseType fromSequenceType(SequenceType sequenceType) {
        if (sequenceType == null) {
            return null;
        }
        return sequenceType == SequenceType.AMINO_ACID ? AMINO_ACID : DNA;
    }

    /**
     * Reads a value written by toString() (case ignored); "NUCLEOTIDE" gives DNA.
     *
     * @return the type, or null for null
     * @throws IllegalArgumentException if the text names no type
     */
    public static DatabaseType fromString(String text) {
        if (text == null) {
            return null;
        }
        String name = text.trim().toUpperCase();
        if (name.equals("NUCLEOTIDE")) {
            return DNA;
        }
        return valueOf(name);
    }
}
