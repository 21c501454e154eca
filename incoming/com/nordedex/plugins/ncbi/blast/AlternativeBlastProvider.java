package com.nordedex.plugins.ncbi.blast;

/**
 * Marks a BLAST service that searches a user-configured BLAST server instead of NCBI's.
 */
public interface AlternativeBlastProvider {
}
