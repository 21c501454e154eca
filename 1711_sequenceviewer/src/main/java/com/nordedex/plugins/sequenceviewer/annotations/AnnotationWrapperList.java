/*
 * Indexes annotation wrappers along a sequence of a given length, which may be circular, so the
 * wrapper at an inclusive start and end range can be found.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import java.util.List;

public class AnnotationWrapperList extends WrapperCollection {

    AnnotationWrapperList(List<SequenceAnnotationWrapper> wrappers, int length_, boolean isCircular_) {
        // The superclass is sized by the wrapper count before each wrapper is added.
        super(wrappers.size(), length_, isCircular_);
        for(SequenceAnnotationWrapper wrapper : wrappers) {
            addWrapper(wrapper);
        }
    }

    public SequenceAnnotationWrapper getWrapperAt(int start_inclusive, int end_inclusive) {
        return findWrapper(
            start_inclusive, end_inclusive, SequenceAnnotationWrapper.DEFAULT_FILTER
        );
    }
    
}
