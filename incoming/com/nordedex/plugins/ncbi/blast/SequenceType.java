package com.nordedex.plugins.ncbi.blast;

/**
 * The molecule type of a local BLAST database, as stored by name.
 */
public enum SequenceType {
    Dna, Rna, AminoAcid
}
