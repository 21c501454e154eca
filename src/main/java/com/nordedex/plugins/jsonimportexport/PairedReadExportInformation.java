/*
 * Pairs a sequence index with a PairedReadManager in two final public fields; the class adds no
 * behaviour of its own.
 */
package com.nordedex.plugins.jsonimportexport;

import com.nordedex.geneious.publicapi.implementations.PairedReadManager;

public class PairedReadExportInformation {
    public final int sequenceIndex;
    public final PairedReadManager manager;

    public PairedReadExportInformation(int sequenceIndex, PairedReadManager manager) {
        this.sequenceIndex = sequenceIndex;
        this.manager = manager;
    }
}
