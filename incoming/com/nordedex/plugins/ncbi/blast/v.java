package com.nordedex.plugins.ncbi.blast;

/**
 * Molecule type of a server BLAST database: a amino acid, b DNA, c RNA.
 */
public enum v {
    a, b, c
}
