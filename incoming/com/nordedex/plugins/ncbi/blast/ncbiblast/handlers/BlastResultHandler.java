package com.nordedex.plugins.ncbi.blast.ncbiblast.handlers;

import org.xml.sax.ContentHandler;

/**
 * Reads the XML of fetched NCBI results as it streams in.
 */
public interface BlastResultHandler extends ContentHandler {
}
