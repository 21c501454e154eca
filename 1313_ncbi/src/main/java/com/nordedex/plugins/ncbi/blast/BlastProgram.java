/*
 * Lists the five BLAST programs with the sequence type of the query, of the database searched and
 * of the summary shown, plus display text built from those types. The summary type is amino acid
 * whenever translation is involved, so tblastx compares nucleotide with nucleotide yet summarises
 * as protein.
 */
package com.nordedex.plugins.ncbi.blast;

import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

public enum BlastProgram {
    BLASTP("blastp", SequenceType.AMINO_ACID, SequenceType.AMINO_ACID, SequenceType.AMINO_ACID, "compares a protein query sequence against a protein sequence database."),
    BLASTN("blastn", SequenceType.NUCLEOTIDE, SequenceType.NUCLEOTIDE, SequenceType.NUCLEOTIDE, "compares a nucleotide query sequence against a nucleotide sequence database."),
    BLASTX("blastx", SequenceType.NUCLEOTIDE, SequenceType.AMINO_ACID, SequenceType.AMINO_ACID, "compares a nucleotide query sequence translated in all reading frames against a protein sequence database. You could use this option to find potential translation products of an unknown nucleotide sequence."),
    TBLASTN("tblastn", SequenceType.AMINO_ACID, SequenceType.NUCLEOTIDE, SequenceType.AMINO_ACID, "compares a protein query sequence against a nucleotide sequence database dynamically translated in all reading frames."),
    TBLASTX("tblastx", SequenceType.NUCLEOTIDE, SequenceType.NUCLEOTIDE, SequenceType.AMINO_ACID, "compares the six-frame translations of a nucleotide query sequence against the six-frame translations of a nucleotide sequence database.");

    public final String programName;
    public final SequenceType querySequenceType;
    public final SequenceType databaseSequenceType;
    public final SequenceType summarySequenceType;
    public final String description;

    BlastProgram(String program, SequenceType querySequenceType, SequenceType databaseSequenceType, SequenceType summarySequenceType, String description) {
        this.programName = program;
        this.querySequenceType = querySequenceType;
        this.databaseSequenceType = databaseSequenceType;
        this.summarySequenceType = summarySequenceType;
        this.description = description;
    }

    /**
     * Any type other than NUCLEOTIDE, null included, reads as "protein".
     */
    public static String sequenceTypeToString(SequenceType sequenceType) {
        if(sequenceType == SequenceType.NUCLEOTIDE) {
            return "nucleotide";
        }
        return "protein";
    }

    /**
     * Example: TBLASTN gives "tblastn (protein query, nucleotide database)".
     */
    public String getNiceName() {
        return programName + " (" + sequenceTypeToString(querySequenceType) + " query, " + sequenceTypeToString(databaseSequenceType) + " database)";
    }

    @Override
    public String toString() {
        return "Blast program [" + getNiceName() + ']';
    }

    /**
     * Returns a fixed-size list in declaration order: BLASTP, BLASTN, BLASTX, TBLASTN, TBLASTX.
     */
    public static List<BlastProgram> getPrograms() {
        return Arrays.asList(BlastProgram.values());
    }
}
