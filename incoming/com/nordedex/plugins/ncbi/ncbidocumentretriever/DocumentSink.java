package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.plugins.ncbi.SequenceRange;

/**
 * Receives the records to fetch: each by URN, with the part of its sequence wanted.
 */
public interface DocumentSink {
    void accept(String urn, SequenceRange range);
}
