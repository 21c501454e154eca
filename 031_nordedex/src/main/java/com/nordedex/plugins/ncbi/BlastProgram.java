package com.nordedex.plugins.ncbi;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * All the different programs you can run online
 */
public class BlastProgram {
    /**
     * The name is used as the service name, and it is passed to Blast.search as the program name.
     */
    public String name;
    public boolean isProteinQuery;
    public boolean isProteinDatabase;
    public boolean resultIsProtein;
    public String description;

    public BlastProgram(String name, boolean isProteinQuery, boolean isProteinDatabase, boolean resultIsProtein, String description) {
        this.name = name;
        this.isProteinQuery = isProteinQuery;
        this.isProteinDatabase = isProteinDatabase;
        this.resultIsProtein = resultIsProtein;
        this.description = description;
    }

    /**
     * Equality depends on this string, so two programs match when they have the same name and the
     * same query and database types. The description and resultIsProtein are ignored.
     */
    public String getDescriptiveName() {
        return name + " (" + (isProteinQuery ? "protein query" : "nucleotide query") + ", " +
                (isProteinDatabase ? "protein database" : "nucleotide database") + ")";
    }

    /**
     * hashCode is not overridden, so instances that are equal by this method can still hash
     * differently in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof BlastProgram)) {
            return false;
        }

        BlastProgram prog = (BlastProgram)o;
        return getDescriptiveName().equals(prog.getDescriptiveName());
    }

    @Override
    public String toString() {
        return "Blast program [" + getDescriptiveName() + "]";
    }

    /**
     * BLAST Program: blastp
     * Query type: Protein
     * Database type: Protein
     * Comments: compares an amino acid query sequence against a protein sequence database
     */
    public static BlastProgram BLASTP = new BlastProgram("blastp", true, true, true,
            "compares an amino acid query sequence against a protein sequence database");

/**
 * BLAST Program: blastn
 * Query type: Nucleotide
 * Database type: Nucleotide
 * Comments: compares a nucleotide query sequence against a nucleotide sequence database.
 */
    public static BlastProgram BLASTN = new BlastProgram("blastn", false, false, false,
    	        "compares a nucleotide query sequence against a nucleotide sequence database.");


    /**  BLAST Program: blastx
     * Query type: Nucleotide
     * Database type: Protein
     * Comments: compares a nucleotide query sequence translated in all reading frames
     * against a protein sequence database. You could use this option to find potential
     * translation products of an unknown nucleotide sequence.
     */
    public static BlastProgram BLASTX = new BlastProgram("blastx", false, true, true,
    		"compares a nucleotide query sequence translated in all reading frames " +
    		"against a protein sequence database. You could use this option to find "+
    		"potential translation products of an unknown nucleotide sequence.");



    /**  BLAST Program: tblastn
     * Query type: Protein
     * Database type: Nucleotide
     * Comments: compares a protein query sequence against a nucleotide sequence database dynamically translated in all reading frames.
     */
    public static BlastProgram TBLASTN = new BlastProgram("tblastn", true, false, true,
    		"compares a protein query sequence against a nucleotide sequence " +
    		"database dynamically translated in all reading frames.");



    /**  BLAST Program: tblastx
     * Query type: Nucleotide
     * Database type: Nucleotide
     * Comments: compares the six-frame translations of a nucleotide query sequence
     * against the six-frame translations of a nucleotide sequence database.
    */
    public static BlastProgram TBLASTX = new BlastProgram("tblastx", false, false, true,
    		"compares the six-frame translations of a nucleotide query sequence " +
    		"against the six-frame translations of a nucleotide sequence database.");

    /**
     * Returns a new list on each call, in a fixed order with BLASTP first. Callers may change it
     * without affecting the shared constants.
     */
    public static List getAllPrograms() {
        List progs = new ArrayList();
        progs.add(BLASTP);
        progs.add(BLASTN);
        progs.add(BLASTX);
        progs.add(TBLASTN);
        progs.add(TBLASTX);
        return progs;
    }
}
