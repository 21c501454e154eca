package com.nordedex.jsonimportexport.transfer;

/** Kind of residues a JSON sequence holds. */
public enum SequenceType {
    Nucleotide, AminoAcid
}
