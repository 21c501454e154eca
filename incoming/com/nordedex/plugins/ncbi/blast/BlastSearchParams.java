package com.nordedex.plugins.ncbi.blast;

/**
 * The settings of one BLAST search (program parameters), as built from a query by a {@link BlastFileManager.ParamsFactory}.
 */
public interface BlastSearchParams {
}
