package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.implementations.PairedReadManager;

/**
 * A list of sequences (reads) in which some are paired with a mate read, usually sequenced from the two
 * ends of one fragment at a known distance apart.
 */
public interface PairedReads {

    /**
     * @return the index of the mate of the sequence at index, or -1 if it has none.
     */
    int getMateIndex(int index);

    /**
     * @return the expected distance from the sequence at index to its mate (0 if it has none).
     */
    int getMateExpectedDistance(int index);

    /**
     * @return an unmodifiable record of all the pairs.
     */
    PairedReadManager getImmutablePairedReadManager();
}
