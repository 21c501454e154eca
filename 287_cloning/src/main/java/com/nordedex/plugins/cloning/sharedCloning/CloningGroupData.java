/*
 * Holds a list of sequence wrappers, an int offsets array and a group count, keeping the exact
 * references passed to the constructor.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import java.util.List;

public final class CloningGroupData {

    public final List<CloningSequenceWrapper> sequences;
    public final int[] offsets;
    final int count;

    public CloningGroupData(List<CloningSequenceWrapper> sequences, int[] offsets, int groupCount) {
        this.sequences = sequences;
        this.offsets = offsets;
        this.count = groupCount;
    }

}
