/*
 * Holds a list of sequence wrappers together with an offsets array and a segment count; the list
 * and array are kept exactly as passed, without copying.
 */
package com.nordedex.plugins.cloning.sharedCloning;

import java.util.List;

public final class SequenceWrapperGroup{

    public final List<? extends CloningSequenceWrapper<? extends CloningOverhang>> wrappers;
    public final int [] offsets;
    final int segmentCount;

    public SequenceWrapperGroup(List<? extends CloningSequenceWrapper<? extends CloningOverhang>> wrappers, int [] offsets, int segmentCount) {
        this.wrappers = wrappers;
        this.offsets = offsets;
        this.segmentCount = segmentCount;
    }

}
