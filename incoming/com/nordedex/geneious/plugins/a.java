package com.nordedex.geneious.plugins;

/**
 * Obfuscated name of a {@link RangeProgressListener} used by the NCBI retrievers.
 */
public interface a extends RangeProgressListener {
}
