package com.nordedex.geneious.plugins;

/**
 * Follows the progress of a download of documents and can cancel it.
 */
public interface DocumentCallback extends RangeProgressListener {
}
